/*
 * Static game-flow helpers working on shared GameWorld and Actor fields: they move through the
 * screen state stack, fill and draw the per-frame layer lists with the HUD, reset the world, and
 * store game state and progress in the single saveData buffer. The buffer has two regions: a game
 * block from offset 0, written by writeSaveData and read back by loadGameState in the same field
 * order, and a progress block at offset 2800 handled by writeProgress and readProgress. The
 * buffer's first byte is the save type, which hasSavedData, hasStoredData and hasTwoRecords
 * inspect. clearLayers resets objectsUpdated so updateAndRender fills the layer lists again from
 * GameWorld.objects and the queued entities before it draws layers 2 to 19. Resource tables are
 * read from bundled binary files by loadResourceInfo and loadConditionExpressions.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Has no fields of its own; every method reads or writes static fields of GameWorld, Actor and
 * helper classes, so the order of calls matters rather than instances.
 */
public final class GameManager implements GameConstants {

    public static void tickCounter() {
        GameWorld.counter++;
    }

    /**
     * Sets bit 2 in the second flag word of the current screen state, which loadPopWithTransition
     * later turns into popWithTransition. Reads currentState without checking its sign, so callers
     * must have a screen state selected.
     */
    public static void setPopWithTransition() {
        GameWorld.stateFlags[GameWorld.currentState][1] |= 2;
    }

    /**
     * Sets bit 4 of the flag word that isFlag4Set tests; like setPopWithTransition, it needs
     * currentState to be zero or more.
     */
    public static void setFlag4() {
        GameWorld.stateFlags[GameWorld.currentState][1] |= 4;
    }

    public static boolean isFlag4Set() {
        // A negative currentState means no screen state is active, so the answer is false instead
        // of indexing the flag table.
        if (GameWorld.currentState < 0) {
            return false;
        }
        if ((GameWorld.stateFlags[GameWorld.currentState][1] & 4) == 4) {
            return true;
        }
        return false;
    }

    public static void loadPopWithTransition() {
        // With no active state the method returns before touching popWithTransition or counter, so
        // both keep their previous values.
        if (GameWorld.currentState < 0) {
            return;
        }
        // Example: a flag word of 6 has bit 2 set, so popWithTransition becomes true; a word of 5
        // gives false.
        GameWorld.popWithTransition = GameWorld.currentState >= 0 && (GameWorld.stateFlags[GameWorld.currentState][1] & 2) == 2;
        // counter restarts from zero, so tickCounter counts calls from this load.
        GameWorld.counter = 0;
    }

    public static void loadFlag1State() {
        if (GameWorld.currentState < 0) {
            return;
        }
        // Same pattern for bit 1: a flag word of 3 sets flag1Set, a word of 6 clears it, and
        // counter is reset as well.
        GameWorld.flag1Set = GameWorld.currentState >= 0 && (GameWorld.stateFlags[GameWorld.currentState][1] & 1) == 1;
        GameWorld.counter = 0;
    }

    public static void popSlot() {
        // A top index of 0 stands for an empty stack, which gives slot -1 and an early return.
        byte savedTop = GameWorld.stateStackTop;
        int slot = GameWorld.stateStackTop == 0 ? -1 : GameWorld.stateStack[GameWorld.stateStackTop];
        if (slot == -1) {
            return;
        }
        // Top is lowered only while events 8 and 5 are sent, so the handlers see the stack without
        // this slot. Restoring savedTop afterwards leaves the slot on the stack.
        GameWorld.stateStackTop--;
        ScreenController.handleScreenEvent(slot, 8);
        ScreenController.handleScreenEvent(slot, 5);
        GameWorld.stateStackTop = savedTop;
    }

    public static void resetState() {
        // Sets state 2 and marks a restart as pending, then refreshes popWithTransition from bit 2
        // of the current state and zeroes counter.
        GameWorld.state = 2;
        GameWorld.pendingRestart = true;
        loadPopWithTransition();
    }

    public static void releaseCurrent() {
        // The outgoing state gets event 3 and then event 1 before currentState changes. The entry
        // at the stack top then becomes current and gets event 2. The top is lowered only
        // afterwards, so during event 2 stateStackTop still points at the new current state's
        // entry.
        ScreenController.handleScreenEvent(GameWorld.currentState, 3);
        ScreenController.handleScreenEvent(GameWorld.currentState, 1);
        GameWorld.currentState = GameWorld.stateStack[GameWorld.stateStackTop];
        ScreenController.handleScreenEvent(GameWorld.currentState, 2);
        GameWorld.stateStackTop--;
    }

    public static void enableFlags() {
        // Raises the three flags that processFlagTransition and clearFlags switch as a group.
        GameWorld.interrupted = true;
        GameWorld.pendingB = true;
        GameWorld.pendingC = true;
    }

    public static void clearFlags() {
        // Closes the shared resource stream and zeroes frameCounter together with the three flags,
        // undoing enableFlags.
        ResourceLoader.closeStream();
        GameWorld.frameCounter = 0;
        GameWorld.interrupted = false;
        GameWorld.pendingB = false;
        GameWorld.pendingC = false;
    }

    public static void processFlagTransition() {
        // Works as a toggle: when interrupted is already set, everything is cleared. Otherwise the
        // flags are raised and a sound is chosen by the second stack entry: sound 0 when it holds
        // 5, else sound 6 plus a redraw request.
        if (GameWorld.interrupted) {
            clearFlags();
            return;
        }
        enableFlags();
        if (GameWorld.stateStack[1] == 5) {
            GameWorld.playSound(0);
            return;
        }
        GameWorld.playSound(6);
        GameWorld.needsRedraw = true;
    }

    public static void startGame() {
        // scriptVars are zeroed first, so only entries 0, 1 and 3 carry values. Entry 1 takes the
        // level table value for currentLevel, and entry 3 becomes 9, which is the value
        // isSpecialState tests, before state 0 is entered.
        clearStackCounters();
        GameWorld.setScriptVar(0, 5);
        GameWorld.setScriptVar(1, GameWorld.levelTable[GameWorld.currentLevel]);
        GameWorld.setScriptVar(3, 9);
        GameWorld.needsRedraw = true;
        GameWorld.setState(0);
    }

    public static void updateCameraBounds() {
        // With no player the previous cameraBounds stay. Otherwise the player's zone is refreshed
        // first, so areaIndex is current when it selects the bounding object from
        // GameWorld.objects.
        if (GameWorld.player == null) {
            return;
        }
        EntityBehaviors.updateZoneOwner(GameWorld.player);
        GameWorld.cameraBounds = GameWorld.objects[GameWorld.player.areaIndex];
    }

    public static void copyPlayerPosition() {
        // Needs a non-null player. Copies x and y into the shared Actor.targetPos and marks that a
        // target exists.
        GameWorld.hasTarget = true;
        Actor.targetPos[1] = GameWorld.player.position[1];
        Actor.targetPos[0] = GameWorld.player.position[0];
    }

    public static void clampCamera() {
        // The 320 by 204 camera rectangle is kept inside the bounds object's rectangle. Example:
        // bounds at x 100 with width 500 give maxX 600; cx 350 would end at 670, so it becomes
        // 280.
        if (GameWorld.cameraBounds != null) {
            int cx = GameWorld.cameraX;
            int cy = GameWorld.cameraY;
            int maxX = GameWorld.cameraBounds.position[0] + GameWorld.cameraBounds.getWidth();
            int maxY = GameWorld.cameraBounds.position[1] + GameWorld.cameraBounds.getHeight();
            if (cx < GameWorld.cameraBounds.position[0]) {
                cx = GameWorld.cameraBounds.position[0];
            }
            // The right and bottom checks run after the left and top ones, so for an area smaller
            // than the view they win and the camera starts before the area's origin.
            if (cx + 320 > maxX) {
                cx = maxX - 320;
            }
            if (cy < GameWorld.cameraBounds.position[1]) {
                cy = GameWorld.cameraBounds.position[1];
            }
            if (cy + 204 > maxY) {
                cy = maxY - 204;
            }
            // setCamera runs only when a clamp changed a coordinate, so a camera already in range
            // triggers no update.
            if (cx != GameWorld.cameraX || cy != GameWorld.cameraY) {
                ScreenController.setCamera(cx, cy, false);
            }
        }
    }

    public static void clearLayers() {
        // Empties all 20 layer lists and clears objectsUpdated, so updateAndRender fills them
        // again before drawing. Does nothing while layers is still null.
        if (GameWorld.layers == null) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            GameWorld.layers[i].clear();
        }
        GameWorld.objectsUpdated = false;
    }

    public static void updateAndRender() {
        // The list-building pass runs only while objectsUpdated is false; otherwise the existing
        // layer lists are drawn as they are.
        if (!GameWorld.objectsUpdated) {
            int length = GameWorld.objects.length;
            // The per-pass counters restart at zero because the fill below appends ids at
            // pendingCount and specialCount.
            Actor.dirtyFlag = false;
            Actor.specialCount = 0;
            Actor.pendingCount = 0;
            for (int i = 0; i < length; i++) {
                // Only objects in draw range are animated, handled or sorted into layers; all
                // others are skipped for this pass.
                if (GameWorld.objects[i] != null && EntityBehaviors.isInDrawRange(GameWorld.objects[i])) {
                    Actor actor = GameWorld.objects[i];
                    int layer = actor.layer;
                    if (ActorRegistry.isOfKind(actor.typeId, 30)) {
                        EntityBehaviors.advanceAnimation(actor);
                    }
                    if (actor.typeId == 120) {
                        StateHandlers.handleAction(actor.typeId, 2, actor);
                    }
                    // Layers 11, 17 and 18 go through insertSorted instead of a plain append, so
                    // their order comes from ScreenController rather than from array order.
                    if (layer != 11 && layer != 17 && layer != 18) {
                        GameWorld.layers[actor.layer].add(actor);
                        // Ids of type 35 actors on plain layers are recorded; a non-zero
                        // pendingCount later enables the extra layer 11 pass at layer 15.
                        if (actor.typeId == 35) {
                            Actor.pendingIds[Actor.pendingCount++] = actor.id;
                        }
                    } else {
                        // layer 18 is drawn together with layer 17
                        if (layer == 18) {
                            ScreenController.insertSorted(17, actor);
                        } else {
                            ScreenController.insertSorted(layer, actor);
                        }
                        // Type 82 actors on the sorted layers have their ids collected in
                        // specialIds.
                        if (actor.typeId == 82) {
                            Actor.specialIds[Actor.specialCount++] = actor.id;
                        }
                    }
                }
            }
            // The index is rebuilt after the level objects are sorted and before queued entities
            // join the layers. Queued entities use the same layer routing but record no ids.
            ActorRegistry.rebuildIndex();
            int size = Actor.queuedEntities.count;
            for (int i = 0; i < size; i++) {
                Actor actor = (Actor) Actor.queuedEntities.get(i);
                int layer = actor.layer;
                // Type 31 queued entities are handled and animated before the range check, so they
                // advance even when out of draw range.
                if (actor.typeId == 31) {
                    TypeBehaviors.handleType31(2, actor);
                    EntityBehaviors.advanceAnimation(actor);
                }
                if (EntityBehaviors.isInDrawRange(actor)) {
                    if (layer != 11 && layer != 17 && layer != 18) {
                        GameWorld.layers[actor.layer].add(actor);
                    } else if (layer == 18) {
                        ScreenController.insertSorted(17, actor);
                    } else {
                        ScreenController.insertSorted(layer, actor);
                    }
                }
            }
        }
        // The current Graphics is kept in savedGraphics before any layer is drawn.
        GameWorld.savedGraphics = GameWorld.graphics;
        // Layers 2 to 19 are drawn in order. The lists for 17 and 18 are skipped here, and this
        // loop never draws layers 0 and 1.
        for (int layer = 2; layer < 20; layer++) {
            if (layer != 17 && layer != 18) {
                // Layer 19 carries the HUD strip, which is drawn only while hudDrawn is false;
                // drawing it sets hudDrawn.
                if (layer == 19) {
                    if (!GameWorld.hudDrawn) {
                        GameWorld.hudDrawn = true;
                        // slideOffset lifts the bars as hudSlide falls: hudSlide 6 gives 0, 3
                        // gives 20 and 0 gives 40. Bar widths scale to 69 pixels, so health 50 of
                        // 100 gives 34, and stats[5] of 2 out of 3 gives 46.
                        int slideOffset = (40 * (6 - GameWorld.hudSlide)) / 6;
                        int healthW = (69 * GameWorld.player.health) / 100;
                        int staminaW = (69 * GameWorld.player.stats[5]) / 3;
                        if (GameWorld.graphics != null) {
                            // Drawing is clipped to the top 320 by 32 pixels, and the full-screen
                            // clip is restored afterwards, so the strip stays within its band.
                            resetClip();
                            GameWorld.resetOverlay();
                            GameWorld.setClip(GameWorld.graphics, 0, 0, 320, 32);
                            GameWorld.graphics.setColor(0);
                            GameWorld.fillRectOn(GameWorld.graphics, 0, 0, 320, 32);
                            GameWorld.graphics.setColor(0x00DD00);
                            GameWorld.fillRectOn(GameWorld.graphics, 33, 10 - slideOffset, healthW, 6);
                            GameWorld.graphics.setColor(0x0000FF);
                            GameWorld.fillRectOn(GameWorld.graphics, 33, 20 - slideOffset, staminaW, 6);
                            GameWorld.drawSpriteAnim(120, 1, GameWorld.currentTime, GameWorld.hudX, GameWorld.hudY - slideOffset, 0);
                            resetClip();
                        }
                    }
                    // A tracked actor gets a 220 pixel bar near the bottom. Health 30 with
                    // stats[8] of 60 fills 110 pixels over a dark background, with a yellow frame.
                    if (Actor.trackedId != -1) {
                        Actor tracked = ActorRegistry.getActor(Actor.trackedId);
                        short maxHealth = (short) tracked.stats[8];
                        int trackedHealthW = (220 * tracked.health) / maxHealth;
                        GameWorld.fillRect(50, 231, 220, 6, 0x161616);
                        GameWorld.fillRect(50, 231, trackedHealthW, 6, 0x00DD00);
                        GameWorld.drawRect(50, 231, 220, 6, 0xFFFF00);
                    }
                }
                // updateRenderState runs when layer 4 is reached, after layers 2 and 3 and before
                // layer 4's own actors are drawn.
                if (layer == 4) {
                    Actor.updateRenderState();
                }
                // Before layer 15's own actors, layer 11 actors with a positive height offset may
                // be drawn a second time, clipped to a height of the screen y of trackBounds[3]
                // minus that offset.
                if (Actor.pendingCount > 0 && layer == 15) {
                    for (int j = 0; j < GameWorld.layers[11].count; j++) {
                        Actor actor = (Actor) GameWorld.layers[11].get(j);
                        int heightOffset = actor.getHeightOffset();
                        if (heightOffset > 0) {
                            actor.copyBounds(Actor.trackBounds, 0);
                            actor.setBounds(Actor.boundsOut);
                            // diff compares boundsOut[1] with trackBounds[1], but a type 95 actor
                            // in state 74 uses its own position y instead. The redraw happens only
                            // when diff exceeds the offset; an offset of 8 needs a diff of 9 or
                            // more.
                            int diff = Actor.boundsOut[1] - Actor.trackBounds[1];
                            if (actor.typeId == 95 && actor.state == 74) {
                                diff = actor.position[1] - Actor.trackBounds[1];
                            }
                            if (diff > heightOffset) {
                                // When the redrawn actor is the player, sprite 85 frames 8 and 9
                                // are drawn before and after it, at the player's screen position
                                // lifted by the offset.
                                boolean drawerIsPlayer = actor == GameWorld.player;
                                int drawX = GameWorld.toScreenX(GameWorld.player.position[0]);
                                int drawY = GameWorld.toScreenY(GameWorld.player.position[1]);
                                if (drawerIsPlayer) {
                                    GameWorld.drawSpriteAnim(85, 8, GameWorld.currentTime, drawX, drawY - heightOffset, 0);
                                }
                                GameWorld.setClip(GameWorld.graphics, 0, 0, 320, GameWorld.toScreenY(Actor.trackBounds[3]) - heightOffset);
                                if (actor.typeId == 95 && actor.state == 74) {
                                    GameWorld.setClip(GameWorld.graphics, 0, 0, 320, GameWorld.toScreenY(actor.position[1]) - heightOffset);
                                }
                                actor.update(3);
                                resetClip();
                                if (drawerIsPlayer) {
                                    GameWorld.drawSpriteAnim(85, 9, GameWorld.currentTime, drawX, drawY - heightOffset, 0);
                                }
                            }
                        }
                    }
                }
                for (int j = 0; j < GameWorld.layers[layer].count; j++) {
                    Actor actor = (Actor) GameWorld.layers[layer].get(j);
                    // Actors whose own layer is 17 or 18 are clipped to their bounds, converted to
                    // screen coordinates, while they draw, and the clip is reset after each one.
                    if (actor.layer == 17 || actor.layer == 18) {
                        int fillX = GameWorld.toScreenX(actor.bounds[0]);
                        int fillY = GameWorld.toScreenY(actor.bounds[1]);
                        int fillW = actor.bounds[2] - actor.bounds[0];
                        int fillH = actor.bounds[3] - actor.bounds[1];
                        GameWorld.setClip(GameWorld.graphics, fillX, fillY, fillW, fillH);
                        actor.update(3);
                        resetClip();
                    } else {
                        actor.update(3);
                    }
                }
            }
        }
    }

    public static void setCounterIfActive(int val) {
        // Acts only while a count is active: it stops the count, zeroes counterB and stores val.
        // With counterActive at 0 nothing changes.
        if (GameWorld.counterActive != 0) {
            GameWorld.counterActive = 0;
            GameWorld.counterB = 0;
            GameWorld.counterValue = val;
        }
    }

    public static void resetCounters() {
        GameWorld.counterActive = 0;
        GameWorld.counterB = 0;
        GameWorld.counterValue = 0;
    }

    public static void initializeWorld() {
        // Stops cutscene playback, clears queued objects, replaces the actor pool and entity list
        // with new ones, and zeroes the static Actor and GameWorld state. loadGameState calls this
        // first, so restored values are written over a clean world.
        ScreenController.resetCutscenePlayback();
        GameWorld.currentCutscene = null;
        if (GameWorld.objectQueue != null) {
            GameWorld.objectQueue.clear();
        }
        GameWorld.stepCounter = 0;
        if (Actor.actorPool != null) {
            Actor.actorPool.clear();
            Actor.actorPool = null;
        }
        if (Actor.queuedEntities != null) {
            Actor.queuedEntities.clear();
            Actor.queuedEntities = null;
        }
        // The new pool holds 64 new actors numbered 10000 to 10063.
        Actor.actorPool = new ObjectList();
        for (int i = 0; i < 64; i++) {
            Actor actor = new Actor();
            actor.id = i + 10000;
            Actor.actorPool.add(actor);
        }
        Actor.queuedEntities = new ObjectList();
        // removedIds and markedIds get 16 slots each, with their counts at zero; writeSaveData
        // later stores removedCount and the ids up to that count.
        Actor.removedIds = new short[16];
        Actor.removedCount = 0;
        Actor.markedIds = new int[16];
        Actor.markedCount = 0;
        Actor.scriptRunning = false;
        Actor.dialogOpen = false;
        resetCounters();
        GameWorld.stateSaved = false;
        GameWorld.worldFlag = false;
        GameWorld.partner = null;
        Actor.resetStatics();
        Actor.shakeActive = false;
        Actor.fadeActive = false;
        Actor.flashActive = false;
        Actor.overlayActive = false;
        GameWorld.overlayIcon = null;
        Actor.lockedTargetId = -1;
        GameWorld.selectedIndex = -1;
        // initStatArrays keeps arrays that already exist and only zeroes them, so stats from
        // earlier play are cleared here.
        initStatArrays();
        Actor.dialogOpen = false;
        Actor.trackedId = -1;
        GameWorld.pickupCount = 0;
        GameWorld.checkpoint = 0;
        GameWorld.resetView();
        Actor.gameOver = false;
        Actor.victory = false;
        Actor.deathTimer = 0;
        GameWorld.allLevelsDone = false;
        Actor.lastHitId = -1;
    }

    public static void stepHudSlide() {
        // Counts hudSlide down and stops at zero, which raises updateAndRender's slideOffset
        // toward 40.
        if (--GameWorld.hudSlide < 0) {
            GameWorld.hudSlide = 0;
        }
    }

    public static boolean hasQueuedItems() {
        // Returns false for a missing queue as well as an empty one; callers check this before
        // pollQueuedEntity.
        if (GameWorld.objectQueue == null || GameWorld.objectQueue.count <= 0) {
            return false;
        }
        return true;
    }

    public static Actor pollQueuedEntity() {
        // Takes the oldest entry at index 0 and makes it the current cutscene. Its stats 3 to 5
        // are copied into the selected level, power and stamina before the entry is removed.
        Actor entity = (Actor) GameWorld.objectQueue.get(0);
        GameWorld.currentCutscene = entity;
        GameWorld.selectedLevel = entity.stats[3];
        GameWorld.selectedPower = entity.stats[4];
        GameWorld.selectedStamina = entity.stats[5];
        GameWorld.objectQueue.removeAt(0);
        return entity;
    }

    public static void restartLevel() {
        // Drops the cached image at cacheIndex, clears game over and the death timer, and sets the
        // screen clip to the full 320 by 240. The level then restarts through startGame.
        GameWorld.cachedImages[GameWorld.cacheIndex] = null;
        Actor.restartPending = true;
        Actor.gameOver = false;
        Actor.deathTimer = 0;
        GameWorld.needsRedraw = true;
        Actor.screenGraphics.setClip(0, 0, 320, 240);
        startGame();
    }

    public static void startMenu() {
        // Same reset as startGame, but entry 0 is set to 4 and entry 3 to 5, so isSpecialState
        // reports false. Entry 2 becomes 1 only when the menu is opened from inside a game.
        clearStackCounters();
        GameWorld.setScriptVar(0, 4);
        GameWorld.setScriptVar(3, 5);
        if (GameWorld.inGame) {
            GameWorld.setScriptVar(2, 1);
        }
        GameWorld.setState(0);
    }

    public static void initStatArrays() {
        // Each array is created with 4 entries only when it is missing; every call then zeroes
        // both.
        if (GameWorld.statValues == null) {
            GameWorld.statValues = new int[4];
        }
        if (GameWorld.statAux == null) {
            GameWorld.statAux = new int[4];
        }
        for (int i = 0; i < GameWorld.statValues.length; i++) {
            GameWorld.statValues[i] = 0;
            GameWorld.statAux[i] = 0;
        }
    }

    public static int getStatTier() {
        // Maps statValues[1] inversely to a tier: 4 or more gives 0, 3 gives 1, 2 gives 2, and
        // anything lower, including 1, 0 or negative, gives 3.
        if (GameWorld.statValues[1] >= 4) {
            return 0;
        }
        if (GameWorld.statValues[1] == 3) {
            return 1;
        }
        if (GameWorld.statValues[1] == 2) {
            return 2;
        }
        return 3;
    }

    public static void resetClip() {
        // Full 320 by 240 screen clip, used in this class after each narrowed clip.
        GameWorld.setClip(GameWorld.graphics, 0, 0, 320, 240);
    }

    public static void loadResourceInfo() throws IOException {
        // Reads 2480 bytes, which is 248 ten-byte records, into resourceTable with a single read
        // call.
        InputStream stream = "/ResInfo.bin".getClass().getResourceAsStream("/ResInfo.bin");
        GameWorld.resourceTable = new byte[2480];
        stream.read(GameWorld.resourceTable);
        stream.close();
        // records are 10 bytes each: type id, index within type, ...
        int[] numEntries = new int[25];
        // The first pass counts records per type byte, so each type's index array gets exactly
        // that size. Type bytes must lie from 0 to 24.
        for (int i = 0; i < GameWorld.resourceTable.length; i += 10) {
            numEntries[GameWorld.resourceTable[i]]++;
        }
        // The second pass stores each record's number under its type and index. Example: the
        // record at byte 30 is record 3; with type byte 4 and index byte 2, resIndex[4][2] becomes
        // 3. The index byte is read unsigned, the type byte signed.
        for (int i = 0; i < GameWorld.resourceTable.length; i += 10) {
            byte typeId = GameWorld.resourceTable[i];
            int index = GameWorld.resourceTable[i + 1] & 255;
            int resIndex = i / 10;
            if (GameWorld.resIndex[typeId] == null) {
                GameWorld.resIndex[typeId] = new short[numEntries[typeId]];
            }
            GameWorld.resIndex[typeId][index] = (short) resIndex;
        }
    }

    public static void loadConditionExpressions() throws IOException {
        // Uses the shared stream in ByteGeometryUtil. A leading int is read and discarded, then 34
        // blobs follow, each an int length and then that many bytes. Afterwards the stream is
        // closed and the shared field set to null.
        ByteGeometryUtil.input = "/ConditionExpr.bin".getClass().getResourceAsStream("/ConditionExpr.bin");
        GameWorld.conditionExprs = new byte[34][];
        ByteGeometryUtil.readStreamInt();
        for (int i = 0; i < 34; i++) {
            int len = ByteGeometryUtil.readStreamInt();
            GameWorld.conditionExprs[i] = new byte[len];
            ByteGeometryUtil.readStream(GameWorld.conditionExprs[i]);
        }
        ByteGeometryUtil.input.close();
        ByteGeometryUtil.input = null;
    }

    public static void clearStackCounters() {
        // Zeroes every script variable; startGame and startMenu call this before setting their own
        // values.
        for (int i = 0; i < GameWorld.scriptVars.length; i++) {
            GameWorld.scriptVars[i] = 0;
        }
    }

    public static boolean isSpecialState() {
        // True after startGame, which sets entry 3 to 9; startMenu puts 5 there.
        if (GameWorld.scriptVars[3] == 9) {
            return true;
        }
        return false;
    }

    public static int popValue() {
        // valueStackTop counts the stored values and points one past the top, so it is lowered
        // before the read. Popping with a top of 2 returns valueStack[1].
        GameWorld.valueStackTop--;
        return GameWorld.valueStack[GameWorld.valueStackTop];
    }

    public static void runPendingActions() {
        // Loads each of the 18 resources whose pending flag is set, with loadingResource raised
        // around the call. Exceptions are caught and discarded, so the loop goes on to the next
        // index. The pending flags are not cleared here.
        for (int i = 0; i < 18; i++) {
            if (GameWorld.pendingResources[i]) {
                try {
                    GameWorld.loadingResource = true;
                    ScreenController.loadResource(i);
                    GameWorld.loadingResource = false;
                } catch (Exception e) {
                }
            }
        }
    }

    public static boolean hasSavedData() {
        // The first byte of saveData is the save type written by writeSaveData; any non-zero type
        // counts as saved data.
        ByteGeometryUtil.setData(GameWorld.saveData);
        if (ByteGeometryUtil.readUnsignedByte() > 0) {
            return true;
        }
        return false;
    }

    public static void resetSaveData() {
        // A type byte of 0 makes hasSavedData and hasStoredData report nothing saved. Settings and
        // per-level results are reset, and the progress block is rewritten and stored at once.
        ByteGeometryUtil.setData(GameWorld.saveData);
        ByteGeometryUtil.writeByte((byte) 0);
        GameWorld.playMode = 0;
        GameWorld.unlockedLevel = 0;
        GameWorld.setMusicLevel(0);
        GameWorld.setSoundLevel(0);
        for (int i = 0; i < GameWorld.levelCount; i++) {
            GameWorld.levelCleared[i] = false;
            GameWorld.levelPerfect[i] = false;
        }
        GameWorld.sessionScore = 0;
        writeProgress(true);
    }

    public static void saveGame() {
        // Writes save type 1, which hasTwoRecords does not match.
        writeSaveData(1);
    }

    public static void nextLevel() {
        // Only play mode 0 updates the unlocked level and the saved game; other modes reload
        // through ScreenController. In every mode the progress block is written and stored at the
        // end.
        GameWorld.finishLevel();
        if (GameWorld.playMode == 0) {
            // unlockedLevel becomes the next level, capped at 7: finishing level 3 unlocks 4, and
            // finishing level 7 gives 8, which is cut to 7.
            if ((GameWorld.unlockedLevel = (byte) (GameWorld.currentLevel + 1)) >= 8) {
                GameWorld.unlockedLevel = 7;
            }
            if (GameWorld.currentLevel < 7) {
                // currentLevel is raised only for the write, so the saved game records the next
                // level with type 2; it is then put back.
                GameWorld.currentLevel++;
                writeSaveData(2);
                GameWorld.currentLevel--;
            } else {
                // After the last level the completion count grows, and a type 0 save is written,
                // so hasSavedData then reports nothing saved. unlockedLevel returns to 0 before
                // the progress write.
                GameWorld.completedCount++;
                GameWorld.allLevelsDone = true;
                writeSaveData(0);
                GameWorld.unlockedLevel = 0;
            }
        } else {
            ScreenController.loadSaveData();
        }
        writeProgress(true);
    }

    public static void saveProgress() {
        writeProgress(true);
    }

    /**
     * The layout from offset 0 must keep the order in which loadGameState reads it: type,
     * completedCount, currentLevel, player id, partner id or -1, one block per object, the stat
     * pairs, then the removed actors.
     */
    public static void writeSaveData(int type) {
        ByteGeometryUtil.setData(GameWorld.saveData);
        ByteGeometryUtil.writeByte((byte) type);
        ByteGeometryUtil.writeByte((byte) GameWorld.completedCount);
        ByteGeometryUtil.writeByte((byte) GameWorld.currentLevel);
        ByteGeometryUtil.writeShort((short) GameWorld.player.id);
        if (GameWorld.partner != null) {
            ByteGeometryUtil.writeShort((short) GameWorld.partner.id);
        } else {
            ByteGeometryUtil.writeShort((short) -1);
        }
        int count = GameWorld.objects.length;
        for (int i = 0; i < count; i++) {
            Actor actor = GameWorld.objects[i];
            // Objects with flag 8 are left out on both sides, so the set of such objects must
            // match between save and load.
            if (actor != null && !actor.hasFlag(8)) {
                int flags = actor.persistent ? 1 : 0;
                if (actor.enabled) {
                    flags |= 2;
                }
                // Bit 0 holds persistent, bit 1 enabled, and the layer starts at bit 2:
                // persistent, enabled and layer 5 give 1 + 2 + 20 = 23. A layer above 63 would not
                // fit in the byte.
                ByteGeometryUtil.writeByte((byte) (flags | (actor.layer << 2)));
                boolean large = false;
                // Actors of kind 37, 95, 60 or 46 also store position, state, health and animation
                // frame, each cut to a short or a byte.
                if (ActorRegistry.isOfKind(actor.typeId, 37) || ActorRegistry.isOfKind(actor.typeId, 95) || ActorRegistry.isOfKind(actor.typeId, 60) || ActorRegistry.isOfKind(actor.typeId, 46)) {
                    large = true;
                }
                if (large) {
                    ByteGeometryUtil.writeShort((short) actor.position[0]);
                    ByteGeometryUtil.writeShort((short) actor.position[1]);
                    ByteGeometryUtil.writeShort((short) actor.state);
                    ByteGeometryUtil.writeByte((byte) actor.health);
                }
                if (large) {
                    ByteGeometryUtil.writeByte((byte) actor.animFrame);
                }
                if (actor.typeId == 20) {
                    ByteGeometryUtil.writeByte((byte) actor.stats[3]);
                }
                if (actor.typeId == 115) {
                    ByteGeometryUtil.writeByte((byte) actor.stats[3]);
                }
                // worldFlag and checkpoint are written after every object, so loading ends with
                // the values read from the last block.
                ByteGeometryUtil.writeByte((byte) (GameWorld.worldFlag ? 1 : 0));
                ByteGeometryUtil.writeShort((short) GameWorld.checkpoint);
                // Action 4 lets the type's handler append its own fields; action 5 in
                // loadGameState must read back the same amount.
                StateHandlers.handleAction(actor.typeId, 4, actor);
            }
        }
        if (GameWorld.statValues != null) {
            for (int i = 0; i < GameWorld.statValues.length; i++) {
                ByteGeometryUtil.writeShort((short) GameWorld.statValues[i]);
                ByteGeometryUtil.writeShort((short) GameWorld.statAux[i]);
            }
        }
        // The count of removed actors takes one byte, and each removed actor stores its id and
        // removalState.
        ByteGeometryUtil.writeByte((byte) Actor.removedCount);
        for (int i = 0; i < Actor.removedCount; i++) {
            short deadId = Actor.removedIds[i];
            ByteGeometryUtil.writeShort(deadId);
            ByteGeometryUtil.writeByte((byte) ActorRegistry.getActor(deadId).removalState);
        }
        // The record store is written only in play mode 0; in other modes only the buffer changes.
        if (GameWorld.playMode == 0) {
            GameWorld.writeRecord("NARNIA3_GAME", GameWorld.saveData);
        }
        GameWorld.stateSaved = true;
    }

    public static boolean hasStoredData() {
        ByteGeometryUtil.setData(GameWorld.saveData);
        if (ByteGeometryUtil.readUnsignedByte() > 0) {
            return true;
        }
        return false;
    }

    public static boolean hasTwoRecords() {
        // Matches only save type 2, which nextLevel writes while levels remain.
        ByteGeometryUtil.setData(GameWorld.saveData);
        if (ByteGeometryUtil.readUnsignedByte() == 2) {
            return true;
        }
        return false;
    }

    public static void writeProgress(boolean saveNow) {
        // The progress block starts at offset 2800, after the game block, so writing it leaves the
        // saved game intact. readProgress reads the same fields in this order.
        ByteGeometryUtil.setData(GameWorld.saveData);
        ByteGeometryUtil.skip(2800);
        ByteGeometryUtil.writeByte((byte) (GameWorld.soundEnabled ? 1 : 0));
        // Outside play mode 0 the unlocked-level byte is skipped. This keeps the offsets of the
        // later fields and leaves the stored value as it was.
        if (GameWorld.playMode == 0) {
            ByteGeometryUtil.writeByte(GameWorld.unlockedLevel);
        } else {
            ByteGeometryUtil.skip(1);
        }
        // Each level stores rank, score, cleared and perfect; levelCount must be the same at write
        // and read.
        for (int i = 0; i < GameWorld.levelCount; i++) {
            ByteGeometryUtil.writeByte(GameWorld.levelRanks[i]);
            ByteGeometryUtil.writeInt(GameWorld.levelScores[i]);
            ByteGeometryUtil.writeByte((byte) (GameWorld.levelCleared[i] ? 1 : 0));
            ByteGeometryUtil.writeByte((byte) (GameWorld.levelPerfect[i] ? 1 : 0));
        }
        ByteGeometryUtil.writeByte((byte) GameWorld.musicLevel);
        ByteGeometryUtil.writeByte((byte) GameWorld.soundLevel);
        ByteGeometryUtil.writeByte((byte) (GameWorld.vibrationEnabled ? 1 : 0));
        ByteGeometryUtil.writeByte((byte) GameWorld.completedCount);
        // With saveNow false only the in-memory buffer changes.
        if (saveNow) {
            GameWorld.writeRecord("NARNIA3_GAME", GameWorld.saveData);
        }
    }

    public static void readProgress() {
        // The unlocked-level byte is always read, even in play modes where writeProgress skips it.
        ByteGeometryUtil.setData(GameWorld.saveData);
        ByteGeometryUtil.skip(2800);
        GameWorld.soundEnabled = ByteGeometryUtil.readUnsignedByte() == 1;
        GameWorld.unlockedLevel = (byte) ByteGeometryUtil.readUnsignedByte();
        for (int i = 0; i < GameWorld.levelCount; i++) {
            GameWorld.levelRanks[i] = (byte) ByteGeometryUtil.readUnsignedByte();
            GameWorld.levelScores[i] = ByteGeometryUtil.readInt();
            GameWorld.levelCleared[i] = ByteGeometryUtil.readUnsignedByte() == 1;
            GameWorld.levelPerfect[i] = ByteGeometryUtil.readUnsignedByte() == 1;
        }
        // Music and sound levels go through their setters rather than being stored directly.
        GameWorld.setMusicLevel(ByteGeometryUtil.readUnsignedByte());
        GameWorld.setSoundLevel(ByteGeometryUtil.readUnsignedByte());
        GameWorld.vibrationEnabled = ByteGeometryUtil.readUnsignedByte() == 1;
        GameWorld.completedCount = ByteGeometryUtil.readUnsignedByte();
    }

    public static void loadGameState() {
        // Starts from initializeWorld so no state from the current session stays behind, then
        // skips the type, count and level bytes.
        initializeWorld();
        ByteGeometryUtil.setData(GameWorld.saveData);
        ByteGeometryUtil.readUnsignedByte();
        ByteGeometryUtil.readUnsignedByte();
        ByteGeometryUtil.readUnsignedByte();
        int playerId = ByteGeometryUtil.readUnsignedShort();
        // The partner id is read signed, so the -1 written when there is no partner comes back as
        // -1.
        int partnerId = ByteGeometryUtil.readShort();
        int count = GameWorld.objects.length;
        for (int i = 0; i < count; i++) {
            Actor actor = GameWorld.objects[i];
            if (actor != null) {
                // Every object gets position[2] reset, including those with flag 8 that have no
                // saved block.
                actor.position[2] = 0;
                if (!actor.hasFlag(8)) {
                    int flags = ByteGeometryUtil.readUnsignedByte();
                    actor.persistent = (flags & 1) != 0;
                    actor.enabled = (flags & 2) != 0;
                    actor.layer = (flags >> 2) & 255;
                    boolean large = false;
                    if (ActorRegistry.isOfKind(actor.typeId, 37) || ActorRegistry.isOfKind(actor.typeId, 95) || ActorRegistry.isOfKind(actor.typeId, 60) || ActorRegistry.isOfKind(actor.typeId, 46)) {
                        large = true;
                    }
                    if (large) {
                        // Reads must follow the write order exactly: x, y, state, health, then
                        // frame, with each block ending in worldFlag and checkpoint.
                        actor.setPosition(ByteGeometryUtil.readShort(), ByteGeometryUtil.readShort(), false);
                        actor.restoreState(ByteGeometryUtil.readShort());
                        actor.health = ByteGeometryUtil.readUnsignedByte();
                    }
                    if (large) {
                        actor.setAnimFrame(ByteGeometryUtil.readUnsignedByte());
                    }
                    if (actor.typeId == 20) {
                        actor.stats[3] = (byte) ByteGeometryUtil.readUnsignedByte();
                    }
                    if (actor.typeId == 115) {
                        actor.stats[3] = (byte) ByteGeometryUtil.readUnsignedByte();
                    }
                    GameWorld.worldFlag = ByteGeometryUtil.readUnsignedByte() == 1;
                    GameWorld.checkpoint = ByteGeometryUtil.readUnsignedShort();
                    // Action 5 reads the type's own fields; alpha and the flash timer are then
                    // reset, so no fade or flash carries over.
                    StateHandlers.handleAction(actor.typeId, 5, actor);
                    actor.alpha = 255;
                    actor.flashTimer = 0;
                }
            }
        }
        if (GameWorld.statValues != null) {
            for (int i = 0; i < GameWorld.statValues.length; i++) {
                GameWorld.statValues[i] = ByteGeometryUtil.readUnsignedShort();
                GameWorld.statAux[i] = ByteGeometryUtil.readUnsignedShort();
            }
        }
        int deadCount = ByteGeometryUtil.readUnsignedByte();
        for (int i = 0; i < deadCount; i++) {
            int deadId = ByteGeometryUtil.readShort();
            // persistent is taken before removeActor and put back after it, so the flag loaded
            // above is kept after removal.
            if (GameWorld.objects[deadId] != null) {
                Actor deadActor = ActorRegistry.getActor(deadId);
                boolean wasPersistent = deadActor.persistent;
                ActorRegistry.removeActor(deadId);
                deadActor.persistent = wasPersistent;
                deadActor.removalState = ByteGeometryUtil.readUnsignedByte();
            }
        }
        // Player and partner are looked up only after the removals. Camera bounds and camera then
        // follow the restored player, and the progress block is read last.
        GameWorld.player = ActorRegistry.getActor(playerId);
        if (partnerId != -1) {
            GameWorld.partner = ActorRegistry.getActor(partnerId);
        } else {
            GameWorld.partner = null;
        }
        updateCameraBounds();
        ScreenController.updateCamera(false);
        GameWorld.stepCounter = 0;
        resetCounters();
        GameWorld.stateSaved = true;
        readProgress();
    }

    public static void drawOverlayImage() {
        // Nothing is drawn until an overlay icon is set; initializeWorld clears it.
        if (GameWorld.overlayIcon == null) {
            return;
        }
        GameWorld.setFontColor(0, 1);
        GameWorld.drawItemIcon(0, GameWorld.overlayIcon, GameWorld.overlayFrame, 53, 24);
    }

    public static void renderToBuffer() {
        // Creates the back buffer on first use. GameWorld.graphics points at the buffer only while
        // frame 127 is drawn at 160, 120, and the previous target is restored afterwards, so later
        // draws go to it again.
        if (GameWorld.bufferImage == null) {
            ScreenController.createBackBuffer();
        }
        Graphics prev = GameWorld.graphics;
        GameWorld.graphics = GameWorld.bufferGraphics;
        GameWorld.drawFrame(127, 0, 160, 120);
        GameWorld.graphics = prev;
    }

    public static void drawCachedImage() {
        // In game, frame 117 is drawn directly. Outside a game, the buffer filled by
        // renderToBuffer is copied to 0, 0 if it exists.
        if (GameWorld.inGame) {
            GameWorld.drawFrame(117, 1, 160, 120);
            return;
        }
        if (GameWorld.bufferImage == null) {
            return;
        }
        GameWorld.graphics.drawImage(GameWorld.bufferImage, 0, 0, 0);
    }

    public static void drawLoadingBackground() {
        GameWorld.clearScreen(0);
    }

    public static boolean isWideScreen() {
        // Always false here.
        return false;
    }

    public static void prepareLoading() {
        // Empties the layer lists before asking for garbage collection, so those lists no longer
        // refer to their actors.
        clearLayers();
        System.gc();
    }

    public static void finishPreload() {
        runPendingActions();
    }

    public static void prepareExtraMode() {
        // Drops both back buffers and their graphics. renderToBuffer creates a new buffer on its
        // next call because bufferImage is null.
        GameWorld.bufferImage = null;
        GameWorld.bufferGraphics = null;
        Actor.backBuffer = null;
        Actor.backGraphics = null;
        System.gc();
    }

    public static void exitGame() {
        GameWorld.quit();
    }

    public static void resetTimers() {
        // Restarts timing from the current clock with a zero delta.
        GameWorld.lastFrameTime = System.currentTimeMillis();
        GameWorld.timeDelta = 0;
    }

    public static void setHudMode(int mode) {
        GameWorld.setHud(mode, 0);
    }

    public static void drawWorld() {
        // Clears the full screen to black before the tile map draws; the screen stays black when
        // there is no tile map.
        GameWorld.graphics.setColor(0);
        GameWorld.graphics.fillRect(0, 0, 320, 240);
        if (GameWorld.tileMap != null) {
            GameWorld.tileMap.update(3);
        }
    }

    public static void refreshView() {
        GameWorld.partialRedraw = false;
    }

    public static void playEffect(int id) {
        GameWorld.playSound(id);
    }

    public static void stopEffects() {
        // Ends any screen shake and stops channel 5.
        GameWorld.shakeDuration = 0;
        GameWorld.stopChannel(5);
    }

}
