/*
 * Shared static behaviours for actors: turning held keys and velocity into actions such as using
 * an item, gripping a wall run, or sliding and pushing on marked tiles; sweeping a move through
 * the tile map and other actors; deciding whether an actor is on screen or in draw range of a 320
 * x 240 camera rectangle; and pickups, timers, animation and tile-layer drawing. Methods pass
 * results through static scratch fields on Actor (tmpRect, tmpRect2, panTargetX/Y, pushSteps,
 * moveDelta, levelKind) and the shared GameWorld tile map and visibleObjects list. A caller must
 * read those fields before the next call overwrites them.
 */
import javax.microedition.lcdui.Image;

/**
 * Only static methods live here; implementing GameConstants is what brings ACTION_TOUCH, FRICTION,
 * NEAR_RANGE and FAR_RANGE into scope unqualified.
 */
public final class EntityBehaviors
implements GameConstants {

    /**
     * Refuses with no change while Actor.locked is set or a lock target is held (lockTargetId
     * other than -1, which lockOnBoss sets). Otherwise it needs vars[11] equal to 1, item 6
     * present and vars[5] above zero; then it enters state 37, closes the dialog and spends one
     * charge. Example: vars[5] of 2 drops to 1 and true is returned; at 0 nothing changes and
     * false is returned. For the player, vars[5] is the counter that applyPickup kind 1 refills up
     * to 3.
     */
    public static boolean tryUseItem(Actor a) {
        if (Actor.locked || Actor.lockTargetId != -1) return false;
        boolean hasBottle = a.vars[11] == 1;
        if (hasBottle && GameWorld.hasItem(6) && a.vars[5] > 0) {
            a.setState(37);
            GameWorld.dialogOpen = false;
            a.vars[5]--;
            return true;
        }
        return false;
    }

    public static void snapToWallEdge(Actor a) {
        // Grip is decided from input or motion: gripLeft stays true while key 1 is held or
        // velocity[1] is negative, gripRight while key 2 is held or velocity[1] is positive. With
        // neither, the method returns before touching any shared field.
        boolean gripLeft = true;
        if (!GameWorld.isKeyHeld(1) && a.velocity[1] >= 0) {
            gripLeft = false;
        }
        boolean gripRight = true;
        if (!GameWorld.isKeyHeld(2) && a.velocity[1] <= 0) {
            gripRight = false;
        }
        if (!gripLeft && !gripRight) {
            return;
        }
        a.getBounds(Actor.tmpRect);
        int wallCol = GameWorld.tileMap.tileColumn(a.position[0]);
        // The probe row lies 2 px outside the bounds: above the top when gripLeft is set,
        // otherwise below the bottom, so gripLeft wins when both are set. The column is the one
        // under the actor's x, and a negative row ends the method.
        int topRow = GameWorld.tileMap.tileRow(gripLeft ? (Actor.tmpRect[1] - 2) : (Actor.tmpRect[3] + 2));
        if (topRow < 0) {
            return;
        }
        int startVal = GameWorld.tileMap.tileValue(wallCol, topRow);
        if (!Actor.isWallTile(startVal)) {
            return;
        }
        // From here on levelKind holds the starting wall tile value, which later branches test (17
        // or 27 here, 26 in tryInteract); it is written even when the locked branch ends the
        // method early.
        Actor.levelKind = startVal;
        int startFlags = GameWorld.tileMap.tileFlags(wallCol, topRow);
        int leftEdge = 0;
        int col = 0;
        int check = startVal;
        // Each pass records the outer edge of the current wall column before stepping, so when the
        // next tile is no longer a wall, leftEdge is the left pixel of the leftmost column of the
        // run; the loop below gives rightEdge as the right pixel of the rightmost.
        while (Actor.isWallTile(check)) {
            leftEdge = GameWorld.tileMap.colLeft(wallCol + col);
            col--;
            check = GameWorld.tileMap.tileValue(wallCol + col, topRow);
        }
        int rightEdge = 0;
        col = 0;
        check = startVal;
        while (Actor.isWallTile(check)) {
            rightEdge = GameWorld.tileMap.colRight(wallCol + col);
            col++;
            check = GameWorld.tileMap.tileValue(wallCol + col, topRow);
        }
        // The default target is the middle of the run: edges 64 and 127 give (127 + 64) >> 1 = 95,
        // since + binds tighter than >>. hasKey is true only when the starting tile has no flags.
        Actor.targetX = rightEdge + leftEdge >> 1;
        Actor.hasKey = startFlags == 0;
        // When locked, only targetX, hasKey and levelKind are updated before state 33; spanWidth
        // keeps its previous value.
        if (Actor.locked) {
            a.setState(33);
            return;
        }
        Actor.spanWidth = rightEdge - leftEdge;
        if (Actor.levelKind == 17 || Actor.levelKind == 27) {
            a.setState(38);
            return;
        }
        int distLeft = Math.abs(leftEdge - a.position[0]);
        int distRight = Math.abs(rightEdge - a.position[0]);
        // Near an end of the run the target is pulled 16 px inside the nearer edge. Example: edges
        // 64 and 127 with x at 70 give distances 6 and 57; since 57 > 6 the target becomes 80 and
        // state 38 is set. On equal distances the right edge is used.
        if (distLeft < 16 || distRight < 16) {
            if (distRight > distLeft) {
                Actor.targetX = leftEdge + 16;
            } else {
                Actor.targetX = rightEdge - 16;
            }
            a.setState(38);
            return;
        }
        // Away from both ends the state depends only on the start tile's flags: 39 when they are
        // zero, 41 otherwise. moveWithCollision lets the player pass wall tiles while in state 39.
        if (startFlags == 0) {
            a.setState(39);
        } else {
            a.setState(41);
        }
    }

    /**
     * Returns true only when a sliding block tile (values 18 to 20) yields a landing spot; push
     * tiles (21 to 23) and every refusal return false. It needs Actor unlocked, a nonzero velocity
     * (copied into savedVelocity first) and one of keys 1 to 4 held. Results go out through
     * grabTileX/Y, panTargetX/Y, pushSteps and the actor's state.
     */
    public static boolean tryInteract(Actor a) {
        if (Actor.locked) return false;
        saveVelocity(a);
        a.getBounds(Actor.tmpRect);
        if (Actor.savedVelocity[0] == 0 && Actor.savedVelocity[1] == 0) {
            return false;
        }
        if (!GameWorld.isKeyHeld(3) && !GameWorld.isKeyHeld(4) && !GameWorld.isKeyHeld(1) && !GameWorld.isKeyHeld(2)) {
            return false;
        }
        // The scan starts as every tile under the bounds; each axis with motion then collapses to
        // the single row or column 8 px past the leading edge. Example: moving right with right
        // edge 100, only column tileColumn(108) is scanned over the full height; moving diagonally
        // leaves a single tile.
        int firstRow = GameWorld.tileMap.tileRow(Actor.tmpRect[1]);
        int lastRow = GameWorld.tileMap.tileRow(Actor.tmpRect[3]);
        int firstCol = GameWorld.tileMap.tileColumn(Actor.tmpRect[0]);
        int lastCol = GameWorld.tileMap.tileColumn(Actor.tmpRect[2]);
        if (Actor.savedVelocity[0] < 0) {
            firstCol = lastCol = GameWorld.tileMap.tileColumn((Actor.tmpRect[0] - 8));
        }
        if (Actor.savedVelocity[0] > 0) {
            firstCol = lastCol = GameWorld.tileMap.tileColumn((Actor.tmpRect[2] + 8));
        }
        if (Actor.savedVelocity[1] < 0) {
            firstRow = lastRow = GameWorld.tileMap.tileRow((Actor.tmpRect[1] - 8));
        }
        if (Actor.savedVelocity[1] > 0) {
            firstRow = lastRow = GameWorld.tileMap.tileRow((Actor.tmpRect[3] + 8));
        }
        for (int ty = firstRow; ty <= lastRow; ty++) {
            for (int tx = firstCol; tx <= lastCol; tx++) {
                int tile = GameWorld.tileMap.tileValue(tx, ty);
                // The first push tile ends the scan whatever happens: a zero direction from
                // getTileDirection, meaning the actor is not moving along the tile's direction,
                // still returns false without looking further.
                boolean isPushTile = tile >= 21 && tile <= 23;
                if (isPushTile) {
                    Actor.grabTileY = ty;
                    Actor.grabTileX = tx;
                    int[] dir = getTileDirection(a);
                    int dirX = dir[0];
                    int dirY = dir[1];
                    if (dirX != 0 || dirY != 0) {
                        // dirX << 6 puts the target 64 px away along the tile's direction.
                        // pushSteps is 0, or 5 while levelKind is 26. State 43 is set before
                        // canPushTo and tryStep are tried, and is replaced by 33 only when both
                        // refuse.
                        Actor.panTargetX = a.position[0] + (dirX << 6);
                        Actor.panTargetY = a.position[1] + (dirY << 6);
                        Actor.pushSteps = 0;
                        if (Actor.levelKind == 26) {
                            Actor.pushSteps = 5;
                        }
                        a.setState(43);
                        if (Actor.canPushTo(dirX, dirY)) {
                            return false;
                        }
                        if (a.tryStep(dirX, dirY)) {
                            return false;
                        }
                        a.setState(33);
                    }
                    return false;
                }
                boolean isBlockTile = tile >= 18 && tile <= 20;
                // Block tiles with a zero direction are skipped and scanning goes on, unlike push
                // tiles.
                if (!isBlockTile) continue;
                Actor.grabTileY = ty;
                Actor.grabTileX = tx;
                int[] dir = getTileDirection(a);
                int dirX = dir[0];
                int dirY = dir[1];
                if (dirX == 0 && dirY == 0) {
                    continue;
                }
                int tileRow = Actor.grabTileY;
                int tileCol = Actor.grabTileX;
                // searchCount limits comparisons: 4 along one axis, 5 diagonally. The first step
                // only records firstVal and is not counted, so up to 4 (or 5) further tiles are
                // compared, reaching 5 (or 6) tiles from the block.
                int searchCount = 4;
                if (dirY != 0 && dirX != 0) {
                    searchCount = 5;
                }
                int firstVal = -1;
                boolean found = false;
                // walk along the slide direction until solidity changes
                while (true) {
                    if (dirY == -1) {
                        tileRow--;
                    }
                    if (dirY == 1) {
                        tileRow++;
                    }
                    if (dirX == -1) {
                        tileCol--;
                    }
                    if (dirX == 1) {
                        tileCol++;
                    }
                    int currentVal = GameWorld.tileMap.tileValue(tileCol, tileRow);
                    if (firstVal == -1) {
                        firstVal = currentVal;
                        continue;
                    }
                    boolean changed = ActorRegistry.isBlockingTile(firstVal) != ActorRegistry.isBlockingTile(currentVal);
                    if (changed) {
                        // On a change from blocking to open, the cursor steps back so it rests on
                        // the last blocking tile; on a change from open to blocking it stays on
                        // the blocking one. Without any change the cursor is left on the last tile
                        // examined and found stays false.
                        boolean isOpen = !ActorRegistry.isBlockingTile(currentVal);
                        if (isOpen) {
                            if (dirY == -1) {
                                tileRow++;
                            }
                            if (dirY == 1) {
                                tileRow--;
                            }
                            if (dirX == -1) {
                                tileCol++;
                            }
                            if (dirX == 1) {
                                tileCol--;
                            }
                        }
                        found = true;
                        break;
                    }
                    if (--searchCount == 0) {
                        break;
                    }
                }
                // The target puts the bounds 1 px past the cursor tile on each moving axis,
                // shifting the position by the same amount as the edge. Example: dirX 1, colRight
                // 159, bounds left 100 and position 108 give 160 - 100 + 108 = 168, so the new
                // left edge is 160. A non-moving axis keeps the current coordinate.
                if (dirY == -1) {
                    Actor.panTargetY = (GameWorld.tileMap.rowTop(tileRow) - 1) - Actor.tmpRect[3] + a.position[1];
                }
                if (dirY == 1) {
                    Actor.panTargetY = (GameWorld.tileMap.rowBottom(tileRow) + 1) - Actor.tmpRect[1] + a.position[1];
                }
                if (dirX == -1) {
                    Actor.panTargetX = (GameWorld.tileMap.colLeft(tileCol) - 1) - Actor.tmpRect[2] + a.position[0];
                }
                if (dirX == 1) {
                    Actor.panTargetX = (GameWorld.tileMap.colRight(tileCol) + 1) - Actor.tmpRect[0] + a.position[0];
                }
                if (dirY == 0) {
                    Actor.panTargetY = a.position[1];
                }
                if (dirX == 0) {
                    Actor.panTargetX = a.position[0];
                }
                // Only a found boundary can end the method; otherwise panTargetX/Y are still
                // overwritten and the scan moves on to the next tile.
                if (found) {
                    // Bounds at the target are needed in tmpRect, so the actor is moved there for
                    // getBounds and put straight back; nothing runs in between, so the temporary
                    // position is never seen elsewhere.
                    int savedX = a.position[0];
                    int savedY = a.position[1];
                    a.position[0] = Actor.panTargetX;
                    a.position[1] = Actor.panTargetY;
                    a.getBounds(Actor.tmpRect);
                    a.position[0] = savedX;
                    a.position[1] = savedY;
                    boolean clearPath = true;
                    int iter = 0;
                    int iterCount = GameWorld.visibleObjects.count;
                    // Any visible actor of type 60 overlapping the landing bounds cancels the
                    // slide, but true is still returned, so the caller treats the input as
                    // consumed either way.
                    while (iter < iterCount) {
                        Actor other = (Actor)GameWorld.visibleObjects.get(iter);
                        if (other.typeId == 60) {
                            other.getBounds(Actor.tmpRect2);
                            if (ByteGeometryUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRect2)) {
                                clearPath = false;
                                break;
                            }
                        }
                        iter++;
                    }
                    if (clearPath) {
                        // resolveWallCollision nudges panTargetX/Y out of blocking tiles before
                        // the slide state starts. pendingDone is tested against the state on
                        // entry, since state 43 is only set afterwards.
                        resolveWallCollision(a);
                        if (a.state == 39) {
                            Actor.pendingDone = true;
                        }
                        Actor.pushSteps = 0;
                        if (Actor.levelKind == 26) {
                            Actor.pushSteps = 5;
                        }
                        a.setState(43);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Treats panTargetX/Y as a proposed destination and pushes it out of blocking tiles one side
     * at a time: left, right, top, bottom. The actor is moved to the target to measure bounds and
     * restored at the end, so only panTargetX/Y and tmpRect (bounds at the adjusted target)
     * change. The probe column and row come from the first target and are not recomputed after a
     * shift.
     */
    public static void resolveWallCollision(Actor a) {
        int origX = a.position[0];
        int origY = a.position[1];
        a.position[0] = Actor.panTargetX;
        a.position[1] = Actor.panTargetY;
        int startTargetX = Actor.panTargetX;
        int startTargetY = Actor.panTargetY;
        a.getBounds(Actor.tmpRect);
        int tileCol = GameWorld.tileMap.tileColumn(a.position[0]);
        int tileRow = GameWorld.tileMap.tileRow(a.position[1]);
        boolean leftBlocked = false;
        int leftCol = GameWorld.tileMap.tileColumn(Actor.tmpRect[0]);
        int leftTile = GameWorld.tileMap.tileValue(leftCol, tileRow);
        // A blocking tile under the left edge moves the target right until the left edge sits 2 px
        // past that tile's right pixel. Example: left edge 62 inside a tile whose colRight is 63
        // adds 65 - 62 = 3.
        if (ActorRegistry.isBlockingTile(leftTile)) {
            int rightBound = GameWorld.tileMap.colRight(leftCol);
            Actor.panTargetX += (rightBound + 2) - Actor.tmpRect[0];
            a.position[0] = Actor.panTargetX;
            a.position[1] = Actor.panTargetY;
            a.getBounds(Actor.tmpRect);
            leftBlocked = true;
        }
        int rightCol = GameWorld.tileMap.tileColumn(Actor.tmpRect[2]);
        int rightTile = GameWorld.tileMap.tileValue(rightCol, tileRow);
        if (ActorRegistry.isBlockingTile(rightTile)) {
            int leftBound = GameWorld.tileMap.colLeft(rightCol);
            Actor.panTargetX += (leftBound - 2) - Actor.tmpRect[2];
            // Blocked on both sides means no x fits, so x falls back to the starting target
            // instead of keeping the two opposite shifts.
            if (leftBlocked) {
                Actor.panTargetX = startTargetX;
            }
            a.position[0] = Actor.panTargetX;
            a.position[1] = Actor.panTargetY;
            a.getBounds(Actor.tmpRect);
        }
        boolean topBlocked = false;
        int topRow = GameWorld.tileMap.tileRow(Actor.tmpRect[1]);
        int topTile = GameWorld.tileMap.tileValue(tileCol, topRow);
        // The vertical pass mirrors the horizontal one on the fixed column: a blocked top moves
        // the target down to 2 px below rowBottom, a blocked bottom moves it up to 2 px above
        // rowTop, and both blocked reverts y to the start.
        if (ActorRegistry.isBlockingTile(topTile)) {
            int bottomBound = GameWorld.tileMap.rowBottom(topRow);
            Actor.panTargetY += (bottomBound + 2) - Actor.tmpRect[1];
            a.position[0] = Actor.panTargetX;
            a.position[1] = Actor.panTargetY;
            a.getBounds(Actor.tmpRect);
            topBlocked = true;
        }
        int belowRow = GameWorld.tileMap.tileRow(Actor.tmpRect[3]);
        int belowTile = GameWorld.tileMap.tileValue(tileCol, belowRow);
        if (ActorRegistry.isBlockingTile(belowTile)) {
            int topBound = GameWorld.tileMap.rowTop(belowRow);
            Actor.panTargetY += (topBound - 2) - Actor.tmpRect[3];
            if (topBlocked) {
                Actor.panTargetY = startTargetY;
            }
            a.position[0] = Actor.panTargetX;
            a.position[1] = Actor.panTargetY;
            a.getBounds(Actor.tmpRect);
        }
        a.position[0] = origX;
        a.position[1] = origY;
    }

    /**
     * Returns -1 or 1 for the side, lower or higher row or column, to sidestep toward when blocked
     * ahead, or 0 when both sides are walled. map serves as a tile map with its own world offset;
     * horizontal says the mover travels in x. Tiles under other solid actors within 9 tiles are
     * first set to 16 and recorded in pathBuffer, and each of the three exits passes map to
     * ActorRegistry.restorePath before returning.
     */
    public static int traceEscapeSide(Actor map, boolean horizontal, Actor mover) {
        int centerTileX = map.tileColumn(mover.position[0]);
        int centerTileY = map.tileRow(mover.position[1]);
        // excludeActor keeps the mover's own tiles out of the marking and stays set to the mover
        // after return.
        Actor.excludeActor = mover;
        int maxTileY = centerTileY + 9;
        int maxTileX = centerTileX + 9;
        int minTileY = centerTileY - 9;
        int minTileX = centerTileX - 9;
        int actorCount = GameWorld.visibleObjects.count;
        Actor.pathCount = 0;
        // temporarily mark tiles under other solid actors as blocked, remembering the old values
        for (int i = 0; i < actorCount; i++) {
            Actor scan = (Actor)GameWorld.visibleObjects.get(i);
            // Marked actors share map's group, are not the mover, are solid by typeInfo column 0
            // (type 28 never counts that way) or flagged special, are not of types 2 or 124, and
            // are not of kind 0.
            if (scan.groupId == map.id && scan != Actor.excludeActor && scan != null
                    && (scan.typeId != 28 && Actor.typeInfo[scan.typeId][0] != 0 || scan.special) && scan.typeId != 2 && scan.typeId != 124
                    && !ActorRegistry.isOfKind(scan.typeId, 0)) {
                scan.getBounds(Actor.tmpRect);
                // Bounds are made map-local by subtracting map.position before dividing by the
                // tile size, then clamped to the 9-tile window on each side of the mover.
                Actor.tmpRect[0] -= map.position[0];
                Actor.tmpRect[2] -= map.position[0];
                Actor.tmpRect[1] -= map.position[1];
                Actor.tmpRect[3] -= map.position[1];
                int startCol = Actor.tmpRect[0] / map.tileWidth();
                int endCol = Actor.tmpRect[2] / map.tileWidth();
                int startRow = Actor.tmpRect[1] / map.tileHeight();
                int endRow = Actor.tmpRect[3] / map.tileHeight();
                int minCol = Math.max(startCol, minTileX);
                int maxCol = Math.min(endCol, maxTileX);
                int minRow = Math.max(startRow, minTileY);
                int maxRow = Math.min(endRow, maxTileY);
                for (int row = minRow; row <= maxRow; row++) {
                    for (int col = minCol; col <= maxCol; col++) {
                        // Entries are three shorts each: row, column and previous value. A tile
                        // already 16 is neither written nor recorded, so pathCount counts only
                        // real changes.
                        int positionSlot = Actor.pathCount * 3;
                        int tile = map.tileValue(col, row);
                        if (tile != 16) {
                            map.setTile(col, row, 16);
                            Actor.pathBuffer[positionSlot] = (short)row;
                            Actor.pathBuffer[positionSlot + 1] = (short)col;
                            Actor.pathBuffer[positionSlot + 2] = (short)tile;
                            Actor.pathCount++;
                        }
                    }
                }
            }
        }
        int stride = 1;
        mover.getBounds(Actor.tmpRect);
        boolean hitLeft = false;
        boolean hitRight = false;
        while (true) {
            int aheadLow;
            int aheadHigh;
            int besideLow;
            int besideHigh;
            // Along the motion axis the probe sits 4 px past the leading edge. If the tile
            // straight ahead is open but a neighbour across the axis is blocking, the probe line
            // shifts one tile toward it; if the mover's own tile is blocking, both probe positions
            // back off one tile against the motion.
            if (horizontal) {
                int col = map.tileColumn(mover.position[0]);
                int aheadCol = mover.velocity[0] < 0 ? map.tileColumn(Actor.tmpRect[0] - 4) : map.tileColumn(Actor.tmpRect[2] + 4);
                int row = map.tileRow(mover.position[1]);
                if (!ActorRegistry.isBlockingTile(map.tileValue(aheadCol, row))) {
                    if (ActorRegistry.isBlockingTile(map.tileValue(aheadCol, row + 1))) {
                        row++;
                    } else if (ActorRegistry.isBlockingTile(map.tileValue(aheadCol, row - 1))) {
                        row--;
                    }
                }
                if (ActorRegistry.isBlockingTile(map.tileValue(col, row))) {
                    if (mover.velocity[0] < 0) {
                        col++;
                        aheadCol++;
                    } else {
                        col--;
                        aheadCol--;
                    }
                }
                aheadLow = map.tileValue(aheadCol, row - stride);
                aheadHigh = map.tileValue(aheadCol, row + stride);
                besideLow = map.tileValue(col, row - stride);
                besideHigh = map.tileValue(col, row + stride);
            } else {
                int row = map.tileRow(mover.position[1]);
                int col = map.tileColumn(mover.position[0]);
                int aheadRow = mover.velocity[1] < 0 ? map.tileRow(Actor.tmpRect[1] - 4) : map.tileRow(Actor.tmpRect[3] + 4);
                if (!ActorRegistry.isBlockingTile(map.tileValue(col, aheadRow))) {
                    if (ActorRegistry.isBlockingTile(map.tileValue(col + 1, aheadRow))) {
                        col++;
                    } else if (ActorRegistry.isBlockingTile(map.tileValue(col - 1, aheadRow))) {
                        col--;
                    }
                }
                if (ActorRegistry.isBlockingTile(map.tileValue(col, row))) {
                    if (mover.velocity[1] < 0) {
                        row++;
                        aheadRow++;
                    } else {
                        row--;
                        aheadRow--;
                    }
                }
                aheadLow = map.tileValue(col - stride, aheadRow);
                aheadHigh = map.tileValue(col + stride, aheadRow);
                besideLow = map.tileValue(col - stride, row);
                besideHigh = map.tileValue(col + stride, row);
            }
            // hitLeft and hitRight are sticky: once a tile beside the mover on a side is blocking
            // at some stride, that side is out for good. A side wins when, at the current stride,
            // both its tile ahead and its tile beside are open; the low side is tested first and
            // wins ties. Example at stride 1: row - 1 blocked beside sets hitLeft, and row + 1
            // open ahead and beside returns 1. Otherwise stride grows by one tile.
            hitLeft |= ActorRegistry.isBlockingTile(besideLow);
            hitRight |= ActorRegistry.isBlockingTile(besideHigh);
            if (!hitLeft && !ActorRegistry.isBlockingTile(aheadLow) && !ActorRegistry.isBlockingTile(besideLow)) {
                ActorRegistry.restorePath(map);
                return -1;
            }
            if (!hitRight && !ActorRegistry.isBlockingTile(aheadHigh) && !ActorRegistry.isBlockingTile(besideHigh)) {
                ActorRegistry.restorePath(map);
                return 1;
            }
            if (hitLeft && hitRight) {
                ActorRegistry.restorePath(map);
                return 0;
            }
            stride++;
        }
    }

    /**
     * Passes damage to takeHit for each visible actor in reach of a, and reports whether any hit
     * target is of kind 95, of types 106 to 108, or of type 128. A reach of zero or less returns
     * false before any target is looked at. Candidates are actors other than a that have flag 2 or
     * are type 55; canHit takes no arguments and runs right after reachRadius, tmpPoint2, tmpPoint
     * and targetHasBox are filled, so that order must stay.
     */
    public static boolean activateNearbyEntities(int damage, Actor a) {
        boolean shockwave = false;
        int count = GameWorld.visibleObjects.count;
        Actor.reachRadius = a.getReach(Actor.tmpPoint2);
        if (Actor.reachRadius <= 0) {
            return false;
        }
        boolean bossHit = false;
        for (int i = 0; i < count; i++) {
            Actor other = (Actor)GameWorld.visibleObjects.get(i);
            if (other == a) continue;
            boolean isDamageable = other.hasFlag(2);
            if (!isDamageable && other.typeId != 55) continue;
            Actor.targetHasBox = other.getBoxBounds(Actor.tmpPoint);
            if (Actor.canHit()) {
                // The shared cooldown is armed only when it has run out and the target is neither
                // busy nor off the ground: 10 in state 37, the state tryUseItem enters, else
                // cooldownTable[frameTick % 3]. It is armed even for type 136, which then takes no
                // hit.
                if (!other.isBusy() && other.isGrounded() && Actor.cooldown <= 0) {
                    if (a.state == 37) {
                        Actor.cooldown = 10;
                    } else {
                        Actor.cooldown = Actor.cooldownTable[Actor.frameTick % 3];
                    }
                }
                if (other.typeId != 136) {
                    other.takeHit(a, damage, ACTION_TOUCH);
                    if (ActorRegistry.isOfKind(other.typeId, 95) || other.typeId >= 106 && other.typeId <= 108 || other.typeId == 128) {
                        shockwave = true;
                    }
                    // A type-55 hit gets state 279 and sound 11 at once, while bossAlert is raised
                    // only after the loop, once however many such actors were hit.
                    if (other.typeId == 55) {
                        bossHit = true;
                        other.setState(279);
                        GameWorld.playSound(11);
                    }
                }
            }
        }
        if (bossHit) {
            Actor.bossAlert = true;
        }
        return shockwave;
    }

    /**
     * Reads the grabbed tile at grabTileX/Y and returns {dirX, dirY} in a new array. Tiles 18 and
     * 21 move in x (flag bit 1 set gives -1), 19 and 22 in y (bit 2 set gives -1), 20 and 23
     * diagonally with the y sense inverted (bit 2 clear gives -1). The pair is zeroed unless the
     * velocity has a positive component along the direction on some axis. Example: direction (1,
     * 0) with velocity (-3, 0) gives (0, 0); velocity (2, 5) keeps (1, 0).
     */
    private static int[] getTileDirection(Actor a) {
        int[] result = new int[2];
        int tile = GameWorld.tileMap.tileValue(Actor.grabTileX, Actor.grabTileY);
        int flags = GameWorld.tileMap.tileFlags(Actor.grabTileX, Actor.grabTileY);
        int dirX = 0;
        int dirY = 0;
        if (tile == 19 || tile == 22) {
            dirY = (flags & 2) == 0 ? 1 : -1;
        }
        if (tile == 18 || tile == 21) {
            dirX = (flags & 1) == 0 ? 1 : -1;
        }
        if (tile == 20 || tile == 23) {
            dirY = (flags & 2) == 0 ? -1 : 1;
            dirX = (flags & 1) == 0 ? 1 : -1;
        }
        result[0] = dirX;
        result[1] = dirY;
        if (a.velocity[1] * dirY <= 0 && a.velocity[0] * dirX <= 0) {
            result[0] = 0;
            result[1] = 0;
        }
        return result;
    }

    /**
     * dist is the integer square root of the squared distance from refX/refY to the pan target,
     * and scaledDist is 12/80 of dist with integer division. Example: a dist of 50 gives
     * scaledDist 600 / 80 = 7.
     */
    public static void updateDistanceToTarget() {
        int dx = Actor.panTargetX - Actor.refX;
        int dy = Actor.panTargetY - Actor.refY;
        Actor.dist = GameWorld.isqrt(dx * dx + dy * dy);
        Actor.scaledDist = 12 * Actor.dist / 80;
    }

    /**
     * Tests the player against a circle of radius range (typeInfo column 10) centred ahead of the
     * actor: the centre lies range / 2 px along the facing (range << 6 >> 7 halves it, so 40 gives
     * 20) and 20 px above the position. Squared distances are compared, so no square root is
     * needed. With checkLineOfSight, the line runs from the actor's own position, not the circle
     * centre, to the player.
     */
    public static boolean isNearPlayer(boolean checkLineOfSight, Actor a) {
        byte range = Actor.typeInfo[a.typeId][10];
        int reach = range << 6 >> 7;
        int tableIdx = a.direction * ByteGeometryUtil.halfTableSize;
        int offsetY = ByteGeometryUtil.sinScaled(tableIdx, reach);
        int offsetX = ByteGeometryUtil.cosScaled(tableIdx, reach);
        int castX = a.position[0] + offsetX;
        int castY = a.position[1] + offsetY - 20;
        int dx = GameWorld.player.position[0] - castX;
        int dy = GameWorld.player.position[1] - castY;
        int distSq = dx * dx + dy * dy;
        if (distSq <= range * range) {
            if (checkLineOfSight) {
                boolean blocked = Actor.lineBlocked(a.position, GameWorld.player.position, -1);
                if (!blocked) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    public static void applyFriction(Actor a) {
        // After ByteGeometryUtil.subtract is applied with FRICTION, a velocity whose two
        // components are both under one unit in magnitude is set to zero, so a tiny leftover does
        // not keep the actor drifting.
        ByteGeometryUtil.subtract(a.velocity, FRICTION);
        if (Math.abs(a.velocity[0]) < ByteGeometryUtil.unit && Math.abs(a.velocity[1]) < ByteGeometryUtil.unit) {
            a.setVelocity(0, 0);
        }
    }

    /**
     * Sets self.groupId to the id of the first zone of kind 8 whose rectangle overlaps self; with
     * no overlap groupId keeps its old value. Zones without frameData go through initTileLayer
     * first, before getWidth and getHeight are read. Self is measured by its bounds, by the
     * repeated-cell grid for type 121, or by position and size for type 28; actors of kind 30 get
     * a second test with their hit bounds.
     */
    public static void updateZoneOwner(Actor self) {
        int[] hitRect = new int[4];
        for (int i = 0; i < GameWorld.zones.count; i++) {
            Actor zone = (Actor)GameWorld.zones.get(i);
            if (zone == null || zone.kind != 8) continue;
            if (zone.frameData == null) {
                initTileLayer(zone);
            }
            Actor.tmpRect[0] = zone.position[0];
            Actor.tmpRect[1] = zone.position[1];
            Actor.tmpRect[2] = zone.position[0] + zone.getWidth();
            Actor.tmpRect[3] = zone.position[1] + zone.getHeight();
            self.getBounds(Actor.tmpRect2);
            if (self.typeId == 121) {
                computeHitbox(Actor.tmpRect2, self);
            }
            if (self.typeId == 28) {
                if (self.frameData == null) {
                    initTileLayer(self);
                }
                Actor.tmpRect2[0] = self.position[0];
                Actor.tmpRect2[1] = self.position[1];
                Actor.tmpRect2[2] = self.position[0] + self.getWidth();
                Actor.tmpRect2[3] = self.position[1] + self.getHeight();
            }
            if (ByteGeometryUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRect2)) {
                self.groupId = zone.id;
                return;
            }
            if (!ActorRegistry.isOfKind(self.typeId, 30)) continue;
            self.getHitBounds(hitRect);
            if (!ByteGeometryUtil.rectsOverlap(Actor.tmpRect, hitRect)) continue;
            self.groupId = zone.id;
            return;
        }
    }

    /**
     * Looks for a type-62 actor, other than the current lock target, whose trigger bounds overlap
     * a 32 x 64 box centred on the pan target. The first match becomes the lock: pushSteps 2,
     * lockTargetId set, pan target moved to the trigger centre and distance recomputed. scaledDist
     * is raised to at least 8 and dist to at least four times the gap dy between the bottoms of
     * bounds and trigger, so a gap of 10 makes dist at least 40. While locked, tryUseItem refuses.
     */
    public static boolean lockOnBoss(Actor a) {
        int count = GameWorld.visibleObjects.count;
        Actor.tmpRect2[0] = Actor.panTargetX - 16;
        Actor.tmpRect2[2] = Actor.panTargetX + 16;
        Actor.tmpRect2[1] = Actor.panTargetY - 32;
        Actor.tmpRect2[3] = Actor.panTargetY + 32;
        for (int i = 0; i < count; i++) {
            Actor other = (Actor)GameWorld.visibleObjects.get(i);
            if (other.typeId != 62 || other.id == Actor.lockTargetId) continue;
            other.getTriggerBounds(Actor.tmpRect);
            if (!ByteGeometryUtil.rectsOverlap(Actor.tmpRect2, Actor.tmpRect)) continue;
            // tmpRect2 is reused for the match's bounds only after the overlap test, and the
            // method returns straight away, so the search box is not needed again.
            other.getBounds(Actor.tmpRect2);
            int dy = Actor.tmpRect2[3] - Actor.tmpRect[3];
            Actor.pushSteps = 2;
            Actor.lockTargetId = other.id;
            Actor.panTargetX = Actor.tmpRect[0] + Actor.tmpRect[2] >> 1;
            Actor.panTargetY = Actor.tmpRect[1] + Actor.tmpRect[3] >> 1;
            updateDistanceToTarget();
            Actor.scaledDist = Math.max(8, Actor.scaledDist);
            Actor.dist = Math.max(Actor.dist, Math.abs(dy << 2));
            return true;
        }
        return false;
    }

    /**
     * Returns false outright when the player is type 45. Otherwise canHit gets the inputs
     * activateNearbyEntities prepares, with the player as the one reaching (reachRadius,
     * tmpPoint2) and self's bounds in tmpRect and tmpPoint with targetHasBox 1.
     */
    public static boolean isVisibleToPlayer(Actor self) {
        if (GameWorld.player.typeId == 45) {
            return false;
        }
        Actor.reachRadius = GameWorld.player.getReach(Actor.tmpPoint2);
        self.getBounds(Actor.tmpRect);
        Actor.targetHasBox = 1;
        self.getBounds(Actor.tmpPoint);
        return Actor.canHit();
    }

    /**
     * True when self touches the player's bounds grown 2 px on every side and the direction from
     * the player's centre to self's centre is the player's facing or one of its two neighbours
     * among the 8 directions. Example: facing 0 accepts 7, 0 and 1; + 7 modulo 8 gives the lower
     * neighbour without going negative.
     */
    public static boolean isPlayerFacing(Actor self) {
        Actor player = GameWorld.player;
        player.getBounds(Actor.tmpRect2);
        Actor.tmpRect2[0] -= 2;
        Actor.tmpRect2[1] -= 2;
        Actor.tmpRect2[2] += 2;
        Actor.tmpRect2[3] += 2;
        self.getBounds(Actor.tmpRect);
        if (ByteGeometryUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRect2)) {
            int actorCx = Actor.tmpRect[0] + Actor.tmpRect[2] >> 1;
            int actorCy = Actor.tmpRect[1] + Actor.tmpRect[3] >> 1;
            int targetCx = Actor.tmpRect2[0] + Actor.tmpRect2[2] >> 1;
            int targetCy = Actor.tmpRect2[1] + Actor.tmpRect2[3] >> 1;
            int dir = Actor.getDirection(actorCx - targetCx, actorCy - targetCy);
            if (dir == player.direction) {
                return true;
            }
            if (dir == (player.direction + 1) % 8) {
                return true;
            }
            if (dir == (player.direction + 7) % 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * False without a player; otherwise the player's bounds are left in tmpRect and a's in
     * tmpRect2 for the caller.
     */
    public static boolean overlapsPlayer(Actor a) {
        if (GameWorld.player == null) return false;
        GameWorld.player.getBounds(Actor.tmpRect);
        a.getBounds(Actor.tmpRect2);
        return ByteGeometryUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRect2);
    }

    /**
     * vars[4] holds the anchor's index in GameWorld.objects, -1 meaning none, and vars[5] and
     * vars[6] the offset kept from it. Example: an anchor at (100, 50) with offset (8, -4) places
     * the actor at (108, 46).
     */
    public static void followAnchor(Actor a) {
        short anchorId = (short) a.vars[4];
        if (anchorId == -1) return;
        Actor anchor = GameWorld.objects[anchorId];
        a.setPosition(anchor.position[0] + a.vars[5], anchor.position[1] + a.vars[6], false);
    }

    /**
     * Sets timer 0 to 400 and frame 3, then applies the effect chosen by vars[4] with amount
     * vars[5]: kind 1 adds to the player's vars[5] capped at 3, kind 0 adds health capped at 100,
     * kinds 2 and 6 grant item 1 with amounts 1 and 10, kind 16 drops the head of queuedEntities
     * when queueNext is set. Each plays sound 6; other kinds give no effect or sound. Example:
     * health 90 plus 25 is clamped to 100.
     */
    public static void applyPickup(Actor a) {
        a.setTimer(0, 400);
        a.setFrame(3);
        short kind = (short) a.vars[4];
        if (kind == 1) {
            GameWorld.player.vars[5] += a.vars[5];
            if (GameWorld.player.vars[5] > 3) {
                GameWorld.player.vars[5] = 3;
            }
            GameWorld.dialogOpen = false;
            GameWorld.playSound(6);
        }
        if (kind == 0) {
            GameWorld.player.health += a.vars[5];
            if (GameWorld.player.health > 100) {
                GameWorld.player.health = 100;
            }
            GameWorld.dialogOpen = false;
            GameWorld.playSound(6);
        }
        if (kind == 2) {
            GameWorld.grantItem(1, 1);
            GameWorld.playSound(6);
        }
        if (kind == 6) {
            GameWorld.grantItem(1, 10);
            GameWorld.playSound(6);
        }
        if (kind == 16) {
            if (Actor.queueNext) {
                Actor.queuedEntities.removeAt(0);
                Actor.pickupSlot = 0;
            }
            GameWorld.playSound(6);
        }
        // A nonzero vars[7] also makes a the pickupOwner and puts the player in state 15, after
        // any effect above.
        if (a.vars[7] != 0) {
            Actor.pickupOwner = a.id;
            GameWorld.player.setState(15);
        }
    }

    /**
     * Builds a four-corner outline from vars[1] to vars[6]: P0 (x0, y0), P1 (x1, y1), P3 (x3, y3),
     * and a derived P2 at (x1, y1 + y3 - y0), so P1 to P2 repeats the vertical drop from P0 to P3.
     * Example: P0 (0, 0), P1 (10, 5) and P3 (0, 20) give P2 (10, 25). moveWithCollision reads the
     * corners pairwise from edgeSegments as edges.
     */
    public static void computeCorners(Actor a) {
        int x0 = a.vars[1];
        int y0 = a.vars[2];
        int x1 = a.vars[3];
        int y1 = a.vars[4];
        int x3 = a.vars[5];
        int y3 = a.vars[6];
        int y2 = y3 - y0 + y1;
        Actor.segmentCount = 4;
        Actor.edgeSegments[0] = x0;
        Actor.edgeSegments[1] = y0;
        Actor.edgeSegments[2] = x1;
        Actor.edgeSegments[3] = y1;
        Actor.edgeSegments[4] = x1;
        Actor.edgeSegments[5] = y2;
        Actor.edgeSegments[6] = x3;
        Actor.edgeSegments[7] = y3;
    }

    /**
     * True when a held key matches the player's facing: key 1 with 6, key 4 with 0, key 3 with 4,
     * key 2 with 2. By getDirectionOffset those facings point along -y, +x, -x and +y.
     */
    public static boolean isPlayerFacingDirection() {
        if (GameWorld.isKeyHeld(1) && GameWorld.player.direction == 6) {
            return true;
        }
        if (GameWorld.isKeyHeld(4) && GameWorld.player.direction == 0) {
            return true;
        }
        if (GameWorld.isKeyHeld(3) && GameWorld.player.direction == 4) {
            return true;
        }
        if (GameWorld.isKeyHeld(2) && GameWorld.player.direction == 2) {
            return true;
        }
        return false;
    }

    /**
     * Tests for tile value 1 exactly, not for ActorRegistry.isBlockingTile as the collision code
     * does.
     */
    public static boolean isSolidTileAt(int worldX, int worldY) {
        int tx = GameWorld.tileMap.tileColumn(worldX);
        int ty = GameWorld.tileMap.tileRow(worldY);
        int tile = GameWorld.tileMap.tileValue(tx, ty);
        return tile == 1;
    }

    /**
     * Treats timers[0][0] as the full amount and timers[0][1] as the amount used; nothing is drawn
     * before any is used or once none remains. The fill is 130 px scaled by what is left: 400 and
     * 100 give 300 * 130 / 400 = 97. Bar and icon go to fixed screen positions, not
     * camera-relative ones.
     */
    public static void drawHealthBar(int id, Actor a) {
        if (a.timers[0][1] == 0) return;
        int maxHp = a.timers[0][0];
        int curDmg = a.timers[0][1];
        int barW = (maxHp - curDmg) * 130 / maxHp;
        if (barW <= 0) return;
        GameWorld.fillRect(118, 204, 130, 10, 0x161616);
        GameWorld.fillRect(118, 204, barW, 10, 255);
        GameWorld.drawRect(118, 204, 130, 10, 0xFFFF00);
        GameWorld.drawSpriteAnim(78, 0, GameWorld.currentTime, 39, 201, 0);
    }

    /**
     * Overwrites every tile whose cell holds a point of the bounds inset by 8 px: tile 0 when
     * collidable is true, tile 16 when false, the value traceEscapeSide writes under actors.
     * Example: bounds x from 100 to 140 cover the columns of 108 to 132. Previous values are not
     * kept.
     */
    public static void setTilesCollidable(boolean collidable, Actor a) {
        a.getBounds(Actor.tmpRect);
        int left = GameWorld.tileMap.tileColumn(Actor.tmpRect[0] + 8);
        int right = GameWorld.tileMap.tileColumn(Actor.tmpRect[2] - 8);
        int top = GameWorld.tileMap.tileRow(Actor.tmpRect[1] + 8);
        int bottom = GameWorld.tileMap.tileRow(Actor.tmpRect[3] - 8);
        int tx = left;
        while (tx <= right) {
            int ty = top;
            while (ty <= bottom) {
                if (collidable) {
                    GameWorld.tileMap.setTile(tx, ty, 0);
                } else {
                    GameWorld.tileMap.setTile(tx, ty, 16);
                }
                ++ty;
            }
            ++tx;
        }
    }

    /**
     * Uses the same inset rectangle as setTilesCollidable but writes any given value, and does
     * nothing when no tile map is loaded.
     */
    public static void fillTiles(int tileVal, Actor a) {
        if (GameWorld.tileMap == null) return;
        a.getBounds(Actor.tmpRect);
        int left = GameWorld.tileMap.tileColumn(Actor.tmpRect[0] + 8);
        int right = GameWorld.tileMap.tileColumn(Actor.tmpRect[2] - 8);
        int top = GameWorld.tileMap.tileRow(Actor.tmpRect[1] + 8);
        int bottom = GameWorld.tileMap.tileRow(Actor.tmpRect[3] - 8);
        int tx = left;
        while (tx <= right) {
            int ty = top;
            while (ty <= bottom) {
                GameWorld.tileMap.setTile(tx, ty, tileVal);
                ++ty;
            }
            ++tx;
        }
    }

    /**
     * Same test and the same scratch outputs as overlapsPlayer.
     */
    public static boolean isOverlappingPlayer(Actor a) {
        if (GameWorld.player == null) return false;
        GameWorld.player.getBounds(Actor.tmpRect);
        a.getBounds(Actor.tmpRect2);
        return ByteGeometryUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRect2);
    }

    /**
     * Decides whether self counts as on screen, checking in a fixed order where the first match
     * wins: a pending skipNext is consumed and gives false once; an active type 5 is true even
     * outside the current map group; then a wrong group, an inactive actor or typeInfo column 1
     * equal to 1 give false, while column 3 equal to 1 or forceVisible give true. What remains is
     * an overlap test against the 320 x 240 camera rectangle.
     */
    public static boolean isOnScreen(Actor self) {
        if (self.skipNext) {
            self.skipNext = false;
            return false;
        }
        if (self.active && self.typeId == 5) {
            return true;
        }
        if (GameWorld.tileMap.id != self.groupId) {
            return false;
        }
        if (!self.active) {
            return false;
        }
        if (Actor.typeInfo[self.typeId][1] == 1) {
            return false;
        }
        if (Actor.typeInfo[self.typeId][3] == 1) {
            return true;
        }
        if (self.forceVisible) {
            return true;
        }
        // anyVisible is cleared before the type handler runs with action 6, so only a handler that
        // sets it can make the actor visible by that route.
        Actor.anyVisible = false;
        Actor.tmpRect2[0] = GameWorld.cameraX;
        Actor.tmpRect2[1] = GameWorld.cameraY;
        Actor.tmpRect2[2] = GameWorld.cameraX + 320;
        Actor.tmpRect2[3] = GameWorld.cameraY + 240;
        // A type-28 layer counts as visible until it has frameData; after that its whole rectangle
        // from getWidth and getHeight is tested.
        if (self.typeId == 28) {
            if (self.frameData == null) {
                return true;
            }
            Actor.tmpRect[0] = self.position[0];
            Actor.tmpRect[1] = self.position[1];
            Actor.tmpRect[2] = self.position[0] + self.getWidth();
            Actor.tmpRect[3] = self.position[1] + self.getHeight();
            return ByteGeometryUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRect2);
        }
        if (!Actor.anyVisible) {
            StateHandlers.handleAction(self.typeId, 6, self);
            if (Actor.anyVisible) {
                return true;
            }
        }
        byte zoomRange;
        // A typeInfo column 12 other than -128 gives a square of that half-size around the
        // position; -128 falls through to NEAR_RANGE, or FAR_RANGE for type 111. Example: a
        // half-size of 40 at x 500 covers 460 to 540.
        if (!Actor.anyVisible && (zoomRange = Actor.typeInfo[self.typeId][12]) != -128) {
            Actor.tmpRect[0] = self.position[0] - zoomRange;
            Actor.tmpRect[1] = self.position[1] - zoomRange;
            Actor.tmpRect[2] = self.position[0] + zoomRange;
            Actor.tmpRect[3] = self.position[1] + zoomRange;
            return ByteGeometryUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRect2);
        }
        if (!Actor.anyVisible) {
            int range = NEAR_RANGE;
            if (self.typeId == 111) {
                range = FAR_RANGE;
            }
            Actor.tmpRect[0] = self.position[0] - range;
            Actor.tmpRect[1] = self.position[1] - range;
            Actor.tmpRect[2] = self.position[0] + range;
            Actor.tmpRect[3] = self.position[1] + range;
            return ByteGeometryUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRect2);
        }
        return false;
    }

    // stretches the hit bounds over a grid of repeated cells
    private static void computeHitbox(int[] rect, Actor a) {
        a.getHitBounds(rect);
        // vars[4] and vars[5] are the column and row counts, with 0 read as 1, and vars[6] and
        // vars[7] the gaps between cells. Only the right and bottom edges move; the top-left stays
        // at the hit bounds. Example: a 16 px cell, 3 columns and gap 4 give 16 * 3 + 4 * 2 = 56
        // px.
        short cols = (short) a.vars[4];
        if (cols == 0) {
            cols = 1;
        }
        short rows = (short) a.vars[5];
        if (rows == 0) {
            rows = 1;
        }
        short gapX = (short) a.vars[6];
        short gapY = (short) a.vars[7];
        int cellW = rect[2] - rect[0];
        int cellH = rect[3] - rect[1];
        int totalW = cellW * cols + gapX * (cols - 1);
        int totalH = cellH * rows + gapY * (rows - 1);
        rect[2] = rect[0] + totalW;
        rect[3] = rect[1] + totalH;
    }

    /**
     * The drawing counterpart of isOnScreen: a wrong map group (checked only when a tile map
     * exists) or an invisible actor gives false, then the type handler gets action 7 and may set
     * anyVisible. Otherwise a test rectangle chosen by type or kind is overlapped with the 320 x
     * 240 camera rectangle.
     */
    public static boolean isInDrawRange(Actor self) {
        if (GameWorld.tileMap != null && GameWorld.tileMap.id != self.groupId) {
            return false;
        }
        if (!self.visible) {
            return false;
        }
        Actor.tmpRect2[0] = GameWorld.cameraX;
        Actor.tmpRect2[1] = GameWorld.cameraY;
        Actor.tmpRect2[2] = GameWorld.cameraX + 320;
        Actor.tmpRect2[3] = GameWorld.cameraY + 240;
        Actor.anyVisible = false;
        StateHandlers.handleAction(self.typeId, 7, self);
        if (Actor.anyVisible) {
            return true;
        }
        if (!Actor.anyVisible) {
            // Types 78 (vars[8] equal to 1) and 81 (vars[10] equal to 1) widen the NEAR_RANGE
            // square by a further 320 px to the left, so they stay in range while up to that much
            // further right of the view.
            boolean extendsLeft = false;
            if (self.typeId == 78) {
                extendsLeft = self.vars[8] == 1;
            } else if (self.typeId == 81) {
                extendsLeft = self.vars[10] == 1;
            }
            if (extendsLeft) {
                Actor.tmpRect[0] = self.position[0] - NEAR_RANGE - 320;
                Actor.tmpRect[1] = self.position[1] - NEAR_RANGE;
                Actor.tmpRect[2] = self.position[0] + NEAR_RANGE;
                Actor.tmpRect[3] = self.position[1] + NEAR_RANGE;
                return ByteGeometryUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRect2);
            }
        }
        // Kind 30 actors are out while their sprite is not loaded. Apart from type 121, which uses
        // the repeated-cell grid, they are also out when more than 480 px from the camera centre
        // (160, 120 into the view) on either axis. Kinds 17 and 18 get 16 px of padding.
        if (ActorRegistry.isOfKind(self.typeId, 30)) {
            if (self.graphicsId >= 0 && GameWorld.sprites[self.graphicsId] == null) {
                return false;
            }
            if (self.typeId == 121) {
                computeHitbox(Actor.tmpRect, self);
            } else {
                int centerX = GameWorld.cameraX + 160;
                int centerY = GameWorld.cameraY + 120;
                if (Math.abs(centerX - self.position[0]) > 480 || Math.abs(centerY - self.position[1]) > 480) {
                    return false;
                }
                self.getHitBounds(Actor.tmpRect);
            }
            if (self.kind == 17 || self.kind == 18) {
                Actor.tmpRect[0] -= 16;
                Actor.tmpRect[1] -= 16;
                Actor.tmpRect[2] += 16;
                Actor.tmpRect[3] += 16;
            }
            return ByteGeometryUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRect2);
        }
        if (ActorRegistry.isOfKind(self.typeId, 33)) {
            self.getHitBounds(Actor.tmpRect);
            return ByteGeometryUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRect2);
        }
        // A type-28 layer is always in range when it wraps (vars[3] equal to 1) or has no
        // frameData yet; otherwise its full rectangle is tested.
        if (self.typeId == 28) {
            boolean wrap = self.vars[3] == 1;
            if (wrap) {
                return true;
            }
            if (self.frameData == null) {
                return true;
            }
            Actor.tmpRect[0] = self.position[0];
            Actor.tmpRect[1] = self.position[1];
            Actor.tmpRect[2] = self.position[0] + self.getWidth();
            Actor.tmpRect[3] = self.position[1] + self.getHeight();
            return ByteGeometryUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRect2);
        }
        self.getBounds(Actor.tmpRect);
        return ByteGeometryUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRect2);
    }

    /**
     * Restores health to the shared Actor.maxHealth, not to a per-actor value.
     */
    public static void resetHealth(Actor a) {
        a.health = Actor.maxHealth;
    }

    /**
     * Fills the shared savedVelocity that tryInteract and moveWithCollision read right after
     * calling this; a call for another actor overwrites it.
     */
    public static void saveVelocity(Actor a) {
        Actor.savedVelocity[0] = a.velocity[0];
        Actor.savedVelocity[1] = a.velocity[1];
    }

    /**
     * Copies the velocity into the shared pushDir as is; no direction is derived here.
     */
    public static void computePushDirection(Actor a) {
        Actor.pushDir[0] = a.velocity[0];
        Actor.pushDir[1] = a.velocity[1];
    }

    /**
     * In state 50 the actor found through ActorRegistry.getActor(Actor.ballId) goes to state 90
     * and a moves to 51; any other state drops to 33.
     */
    public static void cancelAction(Actor a) {
        if (a.state == 50) {
            ActorRegistry.getActor(Actor.ballId).setState(90);
            a.setState(51);
            return;
        }
        a.setState(33);
    }

    /**
     * Moves a by its fixed-point velocity one axis at a time, y first: each axis clamps the move
     * to the nearest blocking tile, then to the nearest solid actor, then applies it with moveBy.
     * Because y is applied before the x sweep, the x checks start from the new position.
     * blockedAny reports any contact; with noMove set the sweeps and flags still run but the
     * position is left alone.
     */
    public static void moveWithCollision(Actor a) {
        saveVelocity(a);
        a.blockedAny = false;
        a.blockedX = false;
        a.blockedY = false;
        int dx = Actor.savedVelocity[0];
        int dy = Actor.savedVelocity[1];
        if (dx == 0 && dy == 0) return;
        if (dy != 0) {
            // solid tiles crossed by the vertical move
            boolean tileHit;
            tileSweepY: {
                int step;
                if (dy < 0) {
                    // The (unit - 1) bias rounds the fixed-point move away from zero when
                    // fromFixed converts it, so a fractional move still probes the next pixel in
                    // its direction.
                    step = ByteGeometryUtil.fromFixed(dy - ByteGeometryUtil.unit + 1);
                } else {
                    step = ByteGeometryUtil.fromFixed(dy + ByteGeometryUtil.unit - 1);
                }
                int edge;
                if (step > 0) {
                    edge = a.position[1] + a.box[3];
                } else {
                    edge = a.position[1] + a.box[1];
                }
                int left = a.position[0] + a.box[0];
                int right = a.position[0] + a.box[2];
                int firstCol = GameWorld.tileMap.tileColumn(left);
                int lastCol = GameWorld.tileMap.tileColumn(right);
                int row = GameWorld.tileMap.tileRow(edge);
                int endRow = GameWorld.tileMap.tileRow(edge + step);
                int hitRow = -1;
                boolean found = false;
                boolean isPlayer = a == GameWorld.player;
                // Rows are scanned from the leading edge to the edge after the move, and the first
                // row with any blocking tile across the box width stops the scan. The player in
                // state 39, which snapToWallEdge sets, passes wall tiles.
                while (true) {
                    for (int col = firstCol; col <= lastCol; col++) {
                        int tile = GameWorld.tileMap.tileValue(col, row);
                        if (ActorRegistry.isBlockingTile(tile)
                                && !(isPlayer && Actor.isWallTile(tile) && GameWorld.player.state == 39)) {
                            hitRow = row;
                            found = true;
                            break;
                        }
                    }
                    if (row != endRow && hitRow == -1) {
                        row += step > 0 ? 1 : -1;
                        continue;
                    }
                    if (found) {
                        if (step < 0) {
                            Actor.edgeY = GameWorld.tileMap.rowBottomEdge(hitRow);
                        } else {
                            Actor.edgeY = GameWorld.tileMap.rowTopEdge(hitRow);
                        }
                        tileHit = true;
                        break tileSweepY;
                    }
                    break;
                }
                tileHit = false;
            }
            a.blockedAny |= tileHit;
            a.blockedX |= tileHit;
            // On a hit dy becomes the fixed-point distance that leaves the box edge 1 px clear of
            // the tile edge: the target position toFixed(edgeY ± 1) minus the box offset, less the
            // current fixedPos. Example in whole pixels: box top offset -20 and a tile bottom edge
            // at 63 give a target y of 84, putting the top at 64.
            if (tileHit) {
                if (dy < 0) {
                    dy = ByteGeometryUtil.toFixed(Actor.edgeY + 1) - ByteGeometryUtil.toFixed(a.box[1]) - a.fixedPos[1];
                } else {
                    dy = ByteGeometryUtil.toFixed(Actor.edgeY - 1) - ByteGeometryUtil.toFixed(a.box[3]) - a.fixedPos[1];
                }
            }
            // other actors crossed by the vertical move
            boolean actorHit;
            if (dy == 0) {
                actorHit = false;
            } else {
                // The sweep rectangle is the box at the current position stretched by the possibly
                // shortened step on the moving side. moveDelta starts at the full step and only
                // ever shrinks in magnitude, so the nearest obstacle wins.
                Actor.sweepRect[0] = a.box[0] + a.position[0];
                int sweepTop = Actor.sweepRect[1] = a.box[1] + a.position[1];
                Actor.sweepRect[2] = a.box[2] + a.position[0];
                int sweepBottom = Actor.sweepRect[3] = a.box[3] + a.position[1];
                int step;
                if (dy < 0) {
                    step = ByteGeometryUtil.fromFixed(dy - ByteGeometryUtil.unit + 1);
                    Actor.sweepRect[1] += step;
                } else {
                    step = ByteGeometryUtil.fromFixed(dy + ByteGeometryUtil.unit - 1);
                    Actor.sweepRect[3] += step;
                }
                actorHit = false;
                int count = GameWorld.visibleObjects.count;
                Actor.moveDelta = step;
                for (int i = 0; i < count; i++) {
                    Actor other = (Actor)GameWorld.visibleObjects.get(i);
                    // Candidates are solid by typeInfo column 0 or special, not a itself, active,
                    // and either without flag 2, not busy, or type 54.
                    if ((Actor.typeInfo[other.typeId][0] != 0 || other.special) && other != a
                            && (!other.hasFlag(2) || !other.isBusy() || other.typeId == 54) && other.active) {
                        // A type-2 actor works the other way round: while touching, a is kept
                        // inside its rectangle, whose top is lowered by 50 and bottom raised by 2,
                        // stopping 1 px before the trimmed edge it would cross. Example: bottom
                        // 200 trimmed to 198, with a's bottom at 190 moving down 10, gives a delta
                        // of 7.
                        if (other.typeId == 2) {
                            a.getBounds(Actor.tmpRect);
                            other.getBounds(Actor.tmpRect2);
                            boolean ledgeHit;
                            if (ByteGeometryUtil.rectsTouch(Actor.tmpRect, Actor.tmpRect2)) {
                                Actor.tmpRect2[1] += 50;
                                Actor.tmpRect2[3] -= 2;
                                if (step > 0 && Actor.tmpRect[3] + step >= Actor.tmpRect2[3]) {
                                    Actor.ledgeDeltaY = Actor.tmpRect2[3] - Actor.tmpRect[3] - 1;
                                    ledgeHit = true;
                                } else if (step < 0 && Actor.tmpRect[1] + step <= Actor.tmpRect2[1]) {
                                    Actor.ledgeDeltaY = Actor.tmpRect2[1] - Actor.tmpRect[1] + 1;
                                    ledgeHit = true;
                                } else {
                                    ledgeHit = false;
                                }
                            } else {
                                ledgeHit = false;
                            }
                            if (ledgeHit) {
                                if (Math.abs(Actor.ledgeDeltaY) < Math.abs(Actor.moveDelta)) {
                                    Actor.moveDelta = Actor.ledgeDeltaY;
                                }
                                actorHit = true;
                            }
                        } else if (other.typeId == 124) {
                            // Type 124 affects only the player: a 100 px probe from its position
                            // along the move is tested against edges P0-P1 and P2-P3 from
                            // computeCorners, and the crossing y, 3 px back toward the player,
                            // counts only if it lies within this step. onTouched runs whenever the
                            // player is checked against it, hit or not.
                            if (a == GameWorld.player) {
                                int probe = step > 0 ? 100 : -100;
                                int[] from = a.position;
                                computeCorners(other);
                                int[] to = {from[0], from[1] + probe};
                                int[] p1 = {Actor.edgeSegments[0], Actor.edgeSegments[1]};
                                int[] p2 = {Actor.edgeSegments[2], Actor.edgeSegments[3]};
                                boolean slopeHit;
                                if (ByteGeometryUtil.segmentsIntersect(from, to, p1, p2)) {
                                    Actor.slopeY = ActorRegistry.interpolateY(from[0], p1, p2);
                                    if (probe > 0) {
                                        Actor.slopeY -= 3;
                                    }
                                    if (probe < 0) {
                                        Actor.slopeY += 3;
                                    }
                                    slopeHit = true;
                                } else {
                                    int[] p3 = {Actor.edgeSegments[4], Actor.edgeSegments[5]};
                                    int[] p4 = {Actor.edgeSegments[6], Actor.edgeSegments[7]};
                                    if (ByteGeometryUtil.segmentsIntersect(from, to, p3, p4)) {
                                        Actor.slopeY = ActorRegistry.interpolateY(from[0], p3, p4);
                                        if (probe > 0) {
                                            Actor.slopeY -= 3;
                                        }
                                        if (probe < 0) {
                                            Actor.slopeY += 3;
                                        }
                                        slopeHit = true;
                                    } else {
                                        slopeHit = false;
                                    }
                                }
                                if (slopeHit) {
                                    int delta = Actor.slopeY - a.position[1];
                                    if (Math.abs(delta) <= Math.abs(step)) {
                                        if (Math.abs(delta) < Math.abs(Actor.moveDelta)) {
                                            Actor.moveDelta = delta;
                                        }
                                        actorHit = true;
                                    }
                                }
                                other.onTouched(a);
                            }
                        } else if (other.box != null) {
                            Actor.otherRect[0] = other.box[0] + other.position[0];
                            Actor.otherRect[1] = other.box[1] + other.position[1];
                            Actor.otherRect[2] = other.box[2] + other.position[0];
                            Actor.otherRect[3] = other.box[3] + other.position[1];
                            // For other boxed actors the stop leaves a 1 px gap before the other's
                            // near edge, measured from a's unstretched edge. Example: moving down
                            // 6 with bottom 100 into a top at 104 gives 104 - 1 - 100 = 3. A delta
                            // of the opposite sign is not applied but still counts as a hit.
                            if (ByteGeometryUtil.rectsOverlap(Actor.sweepRect, Actor.otherRect)) {
                                int delta;
                                if (step < 0) {
                                    delta = Actor.otherRect[3] + 1 - sweepTop;
                                } else {
                                    delta = Actor.otherRect[1] - 1 - sweepBottom;
                                }
                                if (Math.abs(delta) < Math.abs(Actor.moveDelta) && delta * step >= 0) {
                                    Actor.moveDelta = delta;
                                }
                                actorHit = true;
                            }
                        }
                    }
                }
            }
            a.blockedAny |= actorHit;
            a.blockedX |= actorHit;
            // moveDelta is in whole pixels, so the clamped dy carries no fraction.
            if (actorHit) {
                dy = ByteGeometryUtil.toFixed(Actor.moveDelta);
            }
        }
        if (!Actor.noMove) {
            a.moveBy(0, dy, true);
        }
        // The horizontal pass repeats the vertical one on the other axis, from the position left
        // by the vertical move.
        if (dx != 0) {
            // solid tiles crossed by the horizontal move
            boolean tileHit;
            tileSweepX: {
                int step;
                if (dx < 0) {
                    step = ByteGeometryUtil.fromFixed(dx - ByteGeometryUtil.unit + 1);
                } else {
                    step = ByteGeometryUtil.fromFixed(dx + ByteGeometryUtil.unit - 1);
                }
                int edge;
                if (step > 0) {
                    edge = a.position[0] + a.box[2];
                } else {
                    edge = a.position[0] + a.box[0];
                }
                int top = a.position[1] + a.box[1];
                int bottom = a.position[1] + a.box[3];
                int col = GameWorld.tileMap.tileColumn(edge);
                int endCol = GameWorld.tileMap.tileColumn(edge + step);
                int firstRow = GameWorld.tileMap.tileRow(top);
                int lastRow = GameWorld.tileMap.tileRow(bottom);
                int hitCol = -1;
                boolean found = false;
                boolean isPlayer = a == GameWorld.player;
                while (true) {
                    for (int row = firstRow; row <= lastRow; row++) {
                        int tile = GameWorld.tileMap.tileValue(col, row);
                        if (ActorRegistry.isBlockingTile(tile)
                                && !(isPlayer && Actor.isWallTile(tile) && GameWorld.player.state == 39)) {
                            hitCol = col;
                            found = true;
                            break;
                        }
                    }
                    if (col != endCol && hitCol == -1) {
                        col += step < 0 ? -1 : 1;
                        continue;
                    }
                    if (found) {
                        if (step < 0) {
                            Actor.edgeX = GameWorld.tileMap.colRightEdge(hitCol);
                        } else {
                            Actor.edgeX = GameWorld.tileMap.colLeftEdge(hitCol);
                        }
                        tileHit = true;
                        break tileSweepX;
                    }
                    break;
                }
                tileHit = false;
            }
            a.blockedAny |= tileHit;
            a.blockedY |= tileHit;
            if (tileHit) {
                if (dx < 0) {
                    dx = ByteGeometryUtil.toFixed(Actor.edgeX + 1) - ByteGeometryUtil.toFixed(a.box[0]) - a.fixedPos[0];
                } else {
                    dx = ByteGeometryUtil.toFixed(Actor.edgeX - 1) - ByteGeometryUtil.toFixed(a.box[2]) - a.fixedPos[0];
                }
            }
            // other actors crossed by the horizontal move
            boolean actorHit;
            if (dx == 0) {
                actorHit = false;
            } else {
                int sweepLeft = Actor.sweepRect[0] = a.box[0] + a.position[0];
                Actor.sweepRect[1] = a.box[1] + a.position[1];
                int sweepRight = Actor.sweepRect[2] = a.box[2] + a.position[0];
                Actor.sweepRect[3] = a.box[3] + a.position[1];
                int step;
                if (dx < 0) {
                    step = ByteGeometryUtil.fromFixed(dx - ByteGeometryUtil.unit + 1);
                    Actor.sweepRect[0] += step;
                } else {
                    step = ByteGeometryUtil.fromFixed(dx + ByteGeometryUtil.unit - 1);
                    Actor.sweepRect[2] += step;
                }
                actorHit = false;
                int count = GameWorld.visibleObjects.count;
                Actor.moveDelta = step;
                for (int i = 0; i < count; i++) {
                    Actor other = (Actor)GameWorld.visibleObjects.get(i);
                    if ((Actor.typeInfo[other.typeId][0] != 0 || other.special) && (!other.hasFlag(2) || !other.isBusy() || other.typeId == 54) && other.active
                            && other != a) {
                        // On this axis the type-2 rectangle is trimmed by 2 px on each side
                        // instead.
                        if (other.typeId == 2) {
                            a.getBounds(Actor.tmpRect);
                            other.getBounds(Actor.tmpRect2);
                            boolean ledgeHit;
                            if (ByteGeometryUtil.rectsTouch(Actor.tmpRect, Actor.tmpRect2)) {
                                Actor.tmpRect2[0] += 2;
                                Actor.tmpRect2[2] -= 2;
                                if (step > 0 && Actor.tmpRect[2] + step >= Actor.tmpRect2[2]) {
                                    Actor.ledgeDeltaX = Actor.tmpRect2[2] - Actor.tmpRect[2] - 1;
                                    ledgeHit = true;
                                } else if (step < 0 && Actor.tmpRect[0] + step <= Actor.tmpRect2[0]) {
                                    Actor.ledgeDeltaX = Actor.tmpRect2[0] - Actor.tmpRect[0] + 1;
                                    ledgeHit = true;
                                } else {
                                    ledgeHit = false;
                                }
                            } else {
                                ledgeHit = false;
                            }
                            if (ledgeHit) {
                                if (Math.abs(Actor.ledgeDeltaX) < Math.abs(Actor.moveDelta)) {
                                    Actor.moveDelta = Actor.ledgeDeltaX;
                                }
                                actorHit = true;
                            }
                        } else if (other.typeId == 124) {
                            // The horizontal probe runs 100 px in x; a crossing x on edge P0-P1 or
                            // P2-P3, 3 px back toward the player, counts as a stop only if it lies
                            // within the step.
                            if (a == GameWorld.player) {
                                int probe = step > 0 ? 100 : -100;
                                int[] from = a.position;
                                computeCorners(other);
                                int[] to = {from[0] + probe, from[1]};
                                int[] p1 = {Actor.edgeSegments[0], Actor.edgeSegments[1]};
                                int[] p2 = {Actor.edgeSegments[2], Actor.edgeSegments[3]};
                                boolean slopeHit;
                                if (ByteGeometryUtil.segmentsIntersect(from, to, p1, p2)) {
                                    Actor.slopeX = ActorRegistry.lineXAt(from[1], p1, p2);
                                    if (probe > 0) {
                                        Actor.slopeX -= 3;
                                    }
                                    if (probe < 0) {
                                        Actor.slopeX += 3;
                                    }
                                    slopeHit = true;
                                } else {
                                    int[] p3 = {Actor.edgeSegments[4], Actor.edgeSegments[5]};
                                    int[] p4 = {Actor.edgeSegments[6], Actor.edgeSegments[7]};
                                    if (ByteGeometryUtil.segmentsIntersect(from, to, p3, p4)) {
                                        Actor.slopeX = ActorRegistry.lineXAt(from[1], p3, p4);
                                        if (probe > 0) {
                                            Actor.slopeX -= 3;
                                        }
                                        if (probe < 0) {
                                            Actor.slopeX += 3;
                                        }
                                        slopeHit = true;
                                    } else {
                                        int[] p5 = {Actor.edgeSegments[2], Actor.edgeSegments[3]};
                                        int[] p6 = {Actor.edgeSegments[4], Actor.edgeSegments[5]};
                                        if (ByteGeometryUtil.segmentsIntersect(from, to, p5, p6)) {
                                            Actor.slopeX = ActorRegistry.lineXAt(from[1], p5, p6);
                                        }
                                        int[] p7 = {Actor.edgeSegments[6], Actor.edgeSegments[7]};
                                        int[] p8 = {Actor.edgeSegments[0], Actor.edgeSegments[1]};
                                        if (ByteGeometryUtil.segmentsIntersect(from, to, p7, p8)) {
                                            Actor.slopeX = ActorRegistry.lineXAt(from[1], p7, p8);
                                        }
                                        slopeHit = false;
                                    }
                                }
                                if (slopeHit) {
                                    int delta = Actor.slopeX - a.position[0];
                                    if (Math.abs(delta) <= Math.abs(step)) {
                                        if (Math.abs(delta) < Math.abs(Actor.moveDelta)) {
                                            Actor.moveDelta = delta;
                                        }
                                        actorHit = true;
                                    }
                                }
                                other.onTouched(a);
                            }
                        } else if (other.box != null) {
                            Actor.otherRect[0] = other.box[0] + other.position[0];
                            Actor.otherRect[1] = other.box[1] + other.position[1];
                            Actor.otherRect[2] = other.box[2] + other.position[0];
                            Actor.otherRect[3] = other.box[3] + other.position[1];
                            if (ByteGeometryUtil.rectsOverlap(Actor.sweepRect, Actor.otherRect)) {
                                int delta;
                                if (step < 0) {
                                    delta = Actor.otherRect[2] + 1 - sweepLeft;
                                } else {
                                    delta = Actor.otherRect[0] - 1 - sweepRight;
                                }
                                if (Math.abs(delta) < Math.abs(Actor.moveDelta) && delta * step >= 0) {
                                    Actor.moveDelta = delta;
                                }
                                actorHit = true;
                            }
                        }
                    }
                }
            }
            a.blockedAny |= actorHit;
            a.blockedY |= actorHit;
            if (actorHit) {
                dx = ByteGeometryUtil.toFixed(Actor.moveDelta);
            }
        }
        if (!Actor.noMove) {
            a.moveBy(dx, 0, true);
        }
    }

    /**
     * linkedIndex -1 means no link; otherwise the actor at that index in GameWorld.objects gets
     * onNotified with a as the source.
     */
    public static void notifyLinked(Actor a) {
        if (a.linkedIndex == -1) {
            return;
        }
        Actor target = GameWorld.objects[a.linkedIndex];
        target.onNotified(a);
    }

    /**
     * Turns one of 8 directions into a fixed-point offset of baseDistance: 0 +x, 1 +x+y, 2 +y, 3
     * -x+y, 4 -x, 5 -x-y, 6 -y, 7 +x-y; any other value gives (0, 0). Diagonals replace both
     * components with diag, the scaled length divided by isqrt(2 << 16) through
     * FixedMath.fixedDiv, keeping each sign. A new array is returned on each call.
     */
    public static int[] getDirectionOffset(int direction, int baseDistance) {
        int[] result = new int[2];
        int scaled = ByteGeometryUtil.toFixed(baseDistance);
        int diag = FixedMath.fixedDiv(scaled, GameWorld.isqrt(2 << 16));
        if (direction == 0) {
            result[0] = scaled;
        } else if (direction == 4) {
            result[0] = -scaled;
        } else if (direction == 6) {
            result[1] = -scaled;
        } else if (direction == 2) {
            result[1] = scaled;
        } else if (direction == 5) {
            result[0] = -scaled;
            result[1] = -scaled;
        } else if (direction == 7) {
            result[0] = scaled;
            result[1] = -scaled;
        } else if (direction == 3) {
            result[0] = -scaled;
            result[1] = scaled;
        } else if (direction == 1) {
            result[0] = scaled;
            result[1] = scaled;
        }
        if (result[0] != 0 && result[1] != 0) {
            result[0] = result[0] > 0 ? diag : -diag;
            result[1] = result[1] > 0 ? diag : -diag;
        }
        return result;
    }

    /**
     * Each of the five timers with a positive [i][0] advances [i][1] by timeDelta; one still at or
     * below zero is set to Integer.MAX_VALUE when pendingCount is positive. Timers whose [i][0] is
     * zero or less are untouched. Example: [i][1] of -50 with timeDelta 20 becomes -30, which
     * turns into MAX_VALUE only while pendingCount is positive.
     */
    public static void tickTimers(Actor a) {
        if (a.timers == null) return;
        for (int i = 0; i < 5; i++) {
            if (a.timers[i][0] <= 0) continue;
            a.timers[i][1] += GameWorld.timeDelta;
            if (a.timers[i][1] > 0) continue;
            if (GameWorld.pendingCount <= 0) continue;
            a.timers[i][1] = Integer.MAX_VALUE;
        }
    }

    /**
     * Steps one sequence position per call: animTicks / 100 picks the position, clamped to
     * animFrameCount, animFrameAt turns it into a frame, and animTicks then grows by 100. Example:
     * animTicks 250 picks position 2. When the frame reaches the sprite's frameCount, a looping
     * animation restarts at frame 0 with animTicks reset, otherwise it holds the last frame;
     * animEnded is raised in both cases, and prevFrame keeps the frame from before the call.
     */
    public static void advanceAnimation(Actor a) {
        if (a.graphicsId < 0 || GameWorld.sprites[a.graphicsId] == null) {
            return;
        }
        if (!a.animating) return;
        a.prevFrame = a.frame;
        a.animEnded = false;
        int maxFrame = GameWorld.animFrameCount(GameWorld.sprites[a.graphicsId], a.animIndex);
        int frameIdx = a.animTicks / 100;
        if (frameIdx > maxFrame) {
            frameIdx = maxFrame;
        }
        a.frame = GameWorld.animFrameAt(GameWorld.sprites[a.graphicsId], a.animIndex, frameIdx);
        a.animTicks += 100;
        int total = GameWorld.sprites[a.graphicsId].frameCount(a.animIndex);
        if (a.frame >= total) {
            a.frame = a.loops ? 0 : total - 1;
            if (a.loops) {
                a.animTicks = 0;
            }
            a.animEnded = true;
        }
    }

    /**
     * Fills frameData from the map header chosen by vars[1]: [0] and [1] are the layer's tile
     * columns and rows and [2] and [3] the tile size, as drawTile reads them; [5] and [6] the
     * tiles needed to cover GameWorld.mapWidth and mapHeight, rounded up; [7] and [8] one more
     * each; [9] and [10] those counts in pixels. Example: mapWidth 320 with 16 px tiles gives 20,
     * 21 and 336.
     */
    public static void initTileLayer(Actor a) {
        a.frameData = new int[19];
        int mapIndex = a.vars[1];
        a.frameData[0] = GameWorld.mapHeaders[mapIndex][1];
        a.frameData[1] = GameWorld.mapHeaders[mapIndex][2];
        a.frameData[2] = GameWorld.mapHeaders[mapIndex][3];
        a.frameData[3] = GameWorld.mapHeaders[mapIndex][4];
        a.frameData[5] = (GameWorld.mapWidth + a.frameData[2] - 1) / a.frameData[2];
        a.frameData[6] = (GameWorld.mapHeight + a.frameData[3] - 1) / a.frameData[3];
        a.frameData[7] = a.frameData[5] + 1;
        a.frameData[8] = a.frameData[6] + 1;
        a.frameData[9] = a.frameData[7] * a.frameData[2];
        a.frameData[10] = a.frameData[8] * a.frameData[3];
        a.frameData[17] = 0;
        // Only kind-2 layers need the 352 x 208 back buffer. Its first creation does not set
        // GameWorld.bufferImage; a narrower existing buffer has all four references dropped and
        // System.gc run before the new image is made, and then GameWorld.bufferImage and
        // bufferGraphics point at it. Only width is compared, so a buffer at least 352 wide is
        // kept whatever its height.
        if (a.kind != 2) return;
        if (Actor.backBuffer == null) {
            System.gc();
            Actor.backBuffer = Image.createImage(352, 208);
            Actor.backGraphics = Actor.backBuffer.getGraphics();
            return;
        }
        if (Actor.backBuffer.getWidth() >= 352) return;
        Actor.backBuffer = null;
        Actor.backGraphics = null;
        GameWorld.bufferImage = null;
        GameWorld.bufferGraphics = null;
        System.gc();
        Actor.backBuffer = Image.createImage(352, 208);
        Actor.backGraphics = Actor.backBuffer.getGraphics();
        GameWorld.bufferImage = Actor.backBuffer;
        GameWorld.bufferGraphics = Actor.backGraphics;
    }

    /**
     * Draws map tile (tileX, tileY) of the layer into back-buffer cell (cellX, cellY), a cell
     * being frameData[2] x frameData[3] px. Wrapping layers skip negative rows and take larger
     * indices modulo the layer size; other layers paint out-of-range cells with colour 0. Example:
     * with 20 tiles per row, tile (3, 2) is entry 43 of mapTiles and mapFlags.
     */
    public static void drawTile(int cellX, int cellY, int tileX, int tileY, Actor a) {
        short mapIndex = (short) a.vars[1];
        int tilesPerRow = a.frameData[0];
        int rows = a.frameData[1];
        boolean wrap = a.vars[3] == 1;
        if (wrap) {
            if (tileY < 0) {
                return;
            }
            if (tileY >= rows) {
                tileY %= rows;
            }
            if (tileX >= tilesPerRow) {
                tileX %= tilesPerRow;
            }
        } else if (tileY < 0 || tileX < 0 || tileY >= rows || tileX >= tilesPerRow) {
            GameWorld.fillRect(cellX * a.frameData[2], cellY * a.frameData[3], a.frameData[2], a.frameData[3], 0);
            return;
        }
        short setId = (short) a.vars[2];
        TextRenderer tileset = GameWorld.tilesets[setId];
        int tileIndex = tileY * tilesPerRow + tileX;
        int frame = GameWorld.mapTiles[mapIndex][tileIndex] & 0xFF;
        int flags = GameWorld.mapFlags[mapIndex][tileIndex] & 0xFF;
        // Header value [5] picks the drawing mode: 0 draws frames 1 to frameCount - 1 with their
        // flags and fills frame 0 or any larger frame with colour 0; 1 is handled below; any other
        // value leaves the cell untouched.
        if (0 == GameWorld.mapHeaders[mapIndex][5]) {
            if (frame < tileset.frameCount && frame > 0) {
                tileset.draw(Actor.backGraphics, frame, cellX * a.frameData[2], cellY * a.frameData[3], flags);
                return;
            }
            GameWorld.fillRect(cellX * a.frameData[2], cellY * a.frameData[3], a.frameData[2], a.frameData[3], 0);
            return;
        }
        if (1 != GameWorld.mapHeaders[mapIndex][5]) {
            return;
        }
        int drawX = cellX * a.frameData[2];
        int drawY = cellY * a.frameData[3];
        if (frame < tileset.spriteCount() && frame > 0) {
            // In mode 1, flag bit 1 moves the draw point one tile right and bit 2 one tile down,
            // except when flags is 255; the cell is cleared first either way, then the frame is
            // drawn with the seven-argument draw.
            if (flags != 255) {
                if ((flags & 1) != 0) {
                    drawX += a.frameData[2];
                }
                if ((flags & 2) != 0) {
                    drawY += a.frameData[3];
                }
            }
            GameWorld.fillRect(cellX * a.frameData[2], cellY * a.frameData[3], a.frameData[2], a.frameData[3], 0);
            tileset.draw(Actor.backGraphics, frame, drawX, drawY, flags, 0, 0);
        } else {
            GameWorld.fillRect(cellX * a.frameData[2], cellY * a.frameData[3], a.frameData[2], a.frameData[3], 0);
        }
    }
}
