/*
 * Routes each actor type's per-phase call to its behaviour. Most handlers just forward to
 * Actor.handleDefault with a type number, either fixed in the handler or passed through from the
 * caller. The phase number picks the work: in the handlers shown, phase 0 sets up, phase 2 moves
 * and checks contact, and phase 3 draws. Special cases either call handleDefault and then override
 * a field it may have set (layer, state), or skip it for a phase and do that phase themselves.
 * Shared state comes from GameWorld (player, camera, graphics) and the scratch rectangle
 * Actor.tmpRect.
 */
import javax.microedition.lcdui.Graphics;

// The type handlers StateHandlers.handleAction delegates to. Types without a meaning of their own run the
// behaviour of their parent kind (Actor.handleDefault).
public final class TypeBehaviors
{
    static void handleType2(int phase, Actor self) {
        self.handleDefault(2, phase);
    }

    static void handleType3(int phase, Actor self) {
        self.handleDefault(3, phase);
    }

    static void handleType4(int phase, Actor self) {
        self.handleDefault(4, phase);
    }

    // a projectile made by ActorRegistry.spawn: flies with its velocity, hurts the player on contact,
    // goes when it hits a wall or is far off screen
    static void handleType5(int phase, Actor self) {
        // Only setup goes through the default handler. Phases 2 and 3 never reach handleDefault,
        // so all of the projectile's movement and drawing happens here.
        if (phase == 0) {
            self.handleDefault(5, phase);
        }
        if (phase == 2) {
            EntityBehaviors.moveWithCollision(self);
            // The hit test runs after the move, so contact is judged at the new position. The
            // if/else chain means remove is called at most once per tick.
            if (EntityBehaviors.overlapsPlayer(self)) {
                GameWorld.player.takeHit(self, self.power, 0);
                ActorRegistry.remove(self);
            }
            else if (self.blockedAny
                    || Math.abs(self.position[0] - GameWorld.cameraX - 160) > 480
                    || Math.abs(self.position[1] - GameWorld.cameraY - 120) > 480) {
                ActorRegistry.remove(self);
            }
        }
        if (phase == 3) {
            self.draw();
        }
    }

    /**
     * The caller's type is passed through unchanged, so one handler can serve several type
     * numbers.
     */
    static void handleType9(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType10(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType11(int phase, Actor self) {
        self.handleDefault(11, phase);
    }

    // pickup (12), checkpoint (13), level exit (14): the player touching it raises its event 1 (a cutscene) once
    static void handleType12(int phase, Actor self) {
        // Only the pickup hides itself. The checkpoint and the exit stay visible after being
        // touched.
        if (touchedOnce(12, phase, self)) {
            self.visible = false;
        }
    }

    static void handleType13(int phase, Actor self) {
        touchedOnce(13, phase, self);
    }

    static void handleType14(int phase, Actor self) {
        touchedOnce(14, phase, self);
    }

    /**
     * Runs the default behaviour for every phase first. It returns true only on the update tick
     * when the player overlaps the actor; that tick also raises event 1 and clears active.
     */
    private static boolean touchedOnce(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
        if (phase == 2 && EntityBehaviors.overlapsPlayer(self)) {
            self.raiseEvent(1);
            self.active = false;
            return true;
        }
        return false;
    }

    static void handleType16(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType17(int phase, Actor self) {
        self.handleDefault(17, phase);
    }

    static void handleType18(int phase, Actor self) {
        self.handleDefault(18, phase);
    }

    static void handleType19(int phase, Actor self) {
        self.handleDefault(19, phase);
    }

    // tile layer: vars[1] map, vars[2] tileset, vars[3] == 1 wraps; draws the cells on screen with EntityBehaviors.drawTile.
    // GameManager.drawWorld draws it before the actors, so it stays on layer 0, which the layer pass does not draw
    static void handleType28(int type, int phase, Actor self) {
        if (phase == 0) {
            // The layer is set after the default init so that nothing handleDefault assigns can
            // move the layer off 0.
            self.handleDefault(type, phase);
            self.layer = 0;
        }
        if (phase == 3) {
            // The tile data is built lazily on the first draw. After that, frameData[2] and
            // frameData[3] are read as the tile width and height.
            if (self.frameData == null) {
                EntityBehaviors.initTileLayer(self);
            }
            int tileW = self.frameData[2];
            int tileH = self.frameData[3];
            // Negating the layer origin's screen position gives how far past that origin the
            // screen's left and top edges lie.
            int left = -GameWorld.toScreenX(self.position[0]);
            int top = -GameWorld.toScreenY(self.position[1]);
            // Java division truncates toward zero, so negative offsets are rounded down by hand.
            // For example, left = -5 with tileW = 16 gives (-5 - 16 + 1) / 16 = -1, the tile the
            // edge falls in.
            int firstCol = left >= 0 ? left / tileW : (left - tileW + 1) / tileW;
            int firstRow = top >= 0 ? top / tileH : (top - tileH + 1) / tileH;
            // dx and dy lie in (-tile size, 0]. For example, left = 37 with tileW = 16 gives
            // firstCol = 2 and dx = 32 - 37 = -5, so the first column starts 5 pixels off screen.
            int dx = firstCol * tileW - left;
            int dy = firstRow * tileH - top;
            Graphics g = GameWorld.graphics;
            // backGraphics points at the screen graphics only while the cells draw. Its previous
            // value is restored afterwards.
            Graphics saved = Actor.backGraphics;
            Actor.backGraphics = g;
            // With this translation, each cell can be drawn at col * tileW and row * tileH.
            g.translate(dx, dy);
            // Rows and columns are added until the next one would start past the 240-pixel height
            // and 320-pixel width. A partly visible last cell is still drawn.
            for (int row = 0; row * tileH + dy < 240; row++) {
                for (int col = 0; col * tileW + dx < 320; col++) {
                    EntityBehaviors.drawTile(col, row, firstCol + col, firstRow + row, self);
                }
            }
            // The translation is undone, so drawing that follows is not shifted.
            g.translate(-dx, -dy);
            Actor.backGraphics = saved;
        }
    }

    static void handleType31(int phase, Actor self) {
        self.handleDefault(31, phase);
    }

    static void handleType38(int phase, Actor self) {
        self.handleDefault(38, phase);
    }

    static void handleType39(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType40(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType48(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType49(int phase, Actor self) {
        self.handleDefault(49, phase);
    }

    static void handleType50(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType51(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType52(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType54(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    // hit by the player's shockwave it goes to 279 (EntityBehaviors); idles in 278
    static void handleType55(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
        // The state is set after the default init, so it overrides any state handleDefault chose
        // and the actor starts idle.
        if (phase == 0) {
            self.setState(278);
        }
    }

    static void handleType57(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType59(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType60(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType61(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType62(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType70(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType77(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    // turret: 98 opens, 99 waits, 100 fires, 97 closes; reopens once closed while active
    static void handleType78(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
        // It starts in the closing state, so it is closed when placed and opens once that
        // animation has finished.
        if (phase == 0) {
            self.setState(97);
        }
        if (phase == 2 && self.state == 97 && self.animationDone()) {
            self.setState(98);
        }
    }

    static void handleType79(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType81(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType82(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType83(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType85(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    // enemy: its parent kind 95 (Types.bin typeKinds[96][1]) gives it the enemy behaviour from state 64;
    // ActorScripts sends it to its bomb states 172-174
    static void handleType96(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType111(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType112(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType113(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType115(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType116(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType118(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType119(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    // its cell repeated vars[4] x vars[5] times, vars[6] / vars[7] apart (EntityBehaviors.computeHitbox)
    static void handleType121(int type, int phase, Actor self) {
        // Every phase except drawing keeps the default behaviour, so movement and collisions use
        // the single actor at its own position.
        if (phase != 3) {
            self.handleDefault(type, phase);
            return;
        }
        // Math.max makes counts of zero or below still draw one copy.
        int columns = Math.max(1, self.vars[4]);
        int rows = Math.max(1, self.vars[5]);
        self.getHitBounds(Actor.tmpRect);
        // tmpRect holds left, top, right, bottom, so each step is the hitbox size plus the gap.
        // For example, a 16-wide box with vars[6] = 4 and three columns draws at startX, +20 and
        // +40.
        int stepX = Actor.tmpRect[2] - Actor.tmpRect[0] + self.vars[6];
        int stepY = Actor.tmpRect[3] - Actor.tmpRect[1] + self.vars[7];
        int startX = self.position[0];
        int startY = self.position[1];
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                self.position[0] = startX + col * stepX;
                self.position[1] = startY + row * stepY;
                self.draw();
            }
        }
        // The position is restored because draw reads it. Leaving it at the last copy would move
        // the actor itself.
        self.position[0] = startX;
        self.position[1] = startY;
    }

    static void handleType122(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType124(int phase, Actor self) {
        self.handleDefault(124, phase);
    }

    static void handleType126(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType127(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType128(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType130(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType131(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    // lane indicator: ActorScripts.spawnIndicator runs this init before the actor has params, so phase 0 reads nothing
    static void handleType132(int type, int phase, Actor self) {
        // Phase 0 is skipped entirely. Every later phase still runs the default behaviour.
        if (phase != 0) {
            self.handleDefault(type, phase);
        }
    }

    static void handleType133(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }

    static void handleType134(int type, int phase, Actor self) {
        self.handleDefault(type, phase);
    }
}
