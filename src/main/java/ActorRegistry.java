// Id lookup, creation and removal of actors, type kinds, tile solidity and small rectangle/line helpers.
public final class ActorRegistry
{
    // type of the actors made by spawn(): always updated while active (EntityBehaviors.isOnScreen)
    static final int PROJECTILE_TYPE = 5;

    /**
     * Returns null while the object table is not loaded and for ids outside it. An entry inside
     * the table may itself be null.
     */
    public static Actor getActor(int id) {
        if (GameWorld.objects == null || id < 0 || id >= GameWorld.objects.length) {
            return null;
        }
        return GameWorld.objects[id];
    }

    // a new dynamic actor of the given type; the caller runs its init (phase 0)
    public static Actor create(int type) {
        // The id is -1, so getActor() never finds this actor. It lives only in Actor.projectiles
        // until it is removed.
        Actor a = new Actor();
        a.typeId = type;
        a.id = -1;
        a.active = true;
        a.visible = true;
        // The actor belongs to the tile layer that is current when it is created.
        a.groupId = GameWorld.tileMap.id;
        Actor.projectiles.add(a);
        return a;
    }

    // a projectile of the given kind, sprite and animation at x, y
    public static Actor spawn(int kind, int graphicsId, int animation, int x, int y) {
        Actor a = create(PROJECTILE_TYPE);
        // Init (phase 0) runs before kind, sprite, animation and position are set, so these four
        // values override whatever init leaves in them.
        StateHandlers.handleAction(PROJECTILE_TYPE, 0, a);
        a.kind = kind;
        a.graphicsId = graphicsId;
        a.setAnimation(animation);
        a.setPosition(x, y, false);
        return a;
    }

    public static void remove(Actor a) {
        // Clearing active makes rebuildIndex skip the actor even if a pass over the list is still
        // under way.
        a.active = false;
        Actor.projectiles.remove(a);
    }

    // deactivates the actor and records its id among the removed ones (saved with the game)
    public static void removeActor(int id) {
        Actor a = getActor(id);
        // The actor is hidden on every call. The id is recorded only once, so a repeated removal
        // leaves removedCount unchanged.
        a.active = false;
        a.visible = false;
        for (int i = 0; i < Actor.removedCount; i++) {
            if (Actor.removedIds[i] == id) {
                return;
            }
        }
        // Ids are stored as shorts.
        Actor.removedIds[Actor.removedCount++] = (short) id;
    }

    // after the level's actors are sorted into the layers: the dynamic actors join the update list and the layers
    public static void rebuildIndex() {
        // Inactive actors are skipped but stay in the list until remove() or reset().
        for (int i = 0; i < Actor.projectiles.count; i++) {
            Actor a = (Actor) Actor.projectiles.get(i);
            if (!a.active) {
                continue;
            }
            // The identity check keeps an actor from entering the update list twice when this runs
            // again before visibleObjects is emptied.
            if (!contains(GameWorld.visibleObjects, a)) {
                GameWorld.visibleObjects.add(a);
            }
            if (EntityBehaviors.isInDrawRange(a)) {
                // Layers 11, 17 and 18 are inserted in sorted order, and layer 18 shares list 17.
                // All other layers are appended in list order.
                if (a.layer == 11 || a.layer == 17 || a.layer == 18) {
                    ScreenController.insertSorted(a.layer == 18 ? 17 : a.layer, a);
                } else {
                    GameWorld.layers[a.layer].add(a);
                }
            }
        }
    }

    /**
     * Compares references with ==, not equals().
     */
    private static boolean contains(ObjectList list, Object o) {
        for (int i = 0; i < list.count; i++) {
            if (list.get(i) == o) {
                return true;
            }
        }
        return false;
    }

    // drops the dynamic actors and the frame's layer lists
    public static void reset() {
        Actor.projectiles.clear();
        for (int i = 0; i < GameWorld.layers.length; i++) {
            GameWorld.layers[i].clear();
        }
        // The update list has to be rebuilt after this.
        GameWorld.objectsUpdated = false;
    }

    // true when type t is, or derives from, kind k (Actor.typeKinds row t, 0xFF = pad)
    public static boolean isOfKind(int type, int kind) {
        // A type outside the table has no kinds.
        if (type < 0 || type >= Actor.typeKinds.length) {
            return false;
        }
        byte[] kinds = Actor.typeKinds[type];
        for (int i = 0; i < kinds.length; i++) {
            // The & 0xFF reads the byte unsigned, so kinds 128..255 can match. Only a kind of 255
            // matches the pad.
            if ((kinds[i] & 0xFF) == kind) {
                return true;
            }
        }
        return false;
    }

    // solid tile values: 1 wall, 16 blocked (also marks cells under solid actors), 18-20 edges, climbable walls
    public static boolean isBlockingTile(int tile) {
        return tile == 1 || tile == 16 || tile >= 18 && tile <= 20 || Actor.isWallTile(tile);
    }

    /**
     * y on the line through p1 and p2 at x. A vertical segment gives p1's y. Example: p1 (0, 0),
     * p2 (10, 5), x 3 gives 3 * 5 / 10 = 1, because integer division truncates.
     */
    public static int interpolateY(int x, int[] p1, int[] p2) {
        if (p2[0] == p1[0]) {
            return p1[1];
        }
        return p1[1] + (x - p1[0]) * (p2[1] - p1[1]) / (p2[0] - p1[0]);
    }

    /**
     * The same formula with the axes swapped. A horizontal segment gives p1's x.
     */
    public static int lineXAt(int y, int[] p1, int[] p2) {
        if (p2[1] == p1[1]) {
            return p1[0];
        }
        return p1[0] + (y - p1[1]) * (p2[0] - p1[0]) / (p2[1] - p1[1]);
    }

    // puts back the tiles EntityBehaviors.traceEscapeSide marked as blocked (row, col, old value triples)
    public static void restorePath(Actor map) {
        for (int i = 0; i < Actor.pathCount; i++) {
            map.setTile(Actor.pathBuffer[3 * i + 1], Actor.pathBuffer[3 * i], Actor.pathBuffer[3 * i + 2]);
        }
        // Emptied so the next trace starts on a clean buffer and the same tiles are not restored
        // twice.
        Actor.pathCount = 0;
    }

    public static void triggerEffect(int soundId) {
        GameWorld.playSound(soundId);
    }

    // key direction (4 right, 15 down-right, 2 down, 13 down-left, 3 left, 7 up-left, 1 up, 9 up-right) -> facing 0..7
    public static int facingForDirection(int key) {
        // Keys not in the table give -1, and callers must check for it.
        switch (key) {
            case 4: return 0;
            case 15: return 1;
            case 2: return 2;
            case 13: return 3;
            case 3: return 4;
            case 7: return 5;
            case 1: return 6;
            case 9: return 7;
        }
        return -1;
    }

    /**
     * Fills r as (left, top, right, bottom) of the 320x240 view, with right and bottom one past
     * the last pixel. r needs at least 4 slots.
     */
    public static void getViewRect(int[] r) {
        r[0] = GameWorld.cameraX;
        r[1] = GameWorld.cameraY;
        r[2] = GameWorld.cameraX + 320;
        r[3] = GameWorld.cameraY + 240;
    }

    /**
     * Moves both corners, so the size stays the same.
     */
    public static void offsetRect(int[] r, int dx, int dy) {
        r[0] += dx;
        r[1] += dy;
        r[2] += dx;
        r[3] += dy;
    }
}
