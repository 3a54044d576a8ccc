/**
 * Actor state scripts. Each script receives an event code and the actor it drives.
 */
public final class ActorScripts
implements GameConstants
{


    /**
     * Steers the actor from the direction keys, keeps it inside a margin of the camera view, then
     * lets it slide along a blocking edge. recoilAndReturn also calls it for the player with event
     * 2. Keys are tested as an else-if chain, so right wins over left, left over up, and up over
     * down. With no key held the actor is sent to state 6, and its velocity is not touched here.
     */
    public static void steerPlayerMove (int eventType, Actor a)
    {
        if (eventType == 0)
        {
            // Running event 2 on entry makes the first tick of the state steer exactly like every
            // later tick.
            steerPlayerMove (2, a);
        }
        if (eventType == 2)
        {
            int spX = 0; //speedX
            int spY = 0; //speedY
            int lastdir = -1;
            if (GameWorld.isKeyHeld (4))
            { //right
                a.setAnimation (106);
                // The right barrier is 30 short of cameraX + 320. With cameraX 100, horizontal
                // speed is zeroed once x reaches 290 + 100 = 390. The walking animation is still
                // set while the actor is held at the barrier.
                if (GameWorld.player.position[0] >= GameWorld.cameraX + 320 - 30)
                {
                    // edge barrier
                    spX = 0;
                }
                else
                {
                    // Rightward speed is WALK_SPEED. Leftward speed below comes from toFixed(10)
                    // rather than this constant.
                    spX = GameConstants.WALK_SPEED;
                }
                lastdir = 4;
            }
            else if (GameWorld.isKeyHeld (3))
            { //left
                a.setAnimation (105);
                // The left barrier sits 30 inside cameraX, mirroring the right one.
                if (GameWorld.player.position[0] <= GameWorld.cameraX + 30)
                {
                    // edge barrier
                    spX = 0;
                }
                else
                {
                    spX = -ByteGeometryUtil.toFixed (10);
                }
                lastdir = 3;
            }
            else if (GameWorld.isKeyHeld (1))
            { //up
                a.setAnimation (108);
                // The vertical band runs from cameraY + 80 down to cameraY + 152 (208 minus 56).
                // With cameraY 0, upward motion stops at y 80 and downward motion at y 152.
                if (GameWorld.player.position[1] <= GameWorld.cameraY + 80)
                {
                    // edge barrier
                    spY = 0;
                }
                else
                {
                    spY = -GameConstants.WALK_SPEED;
                }
                lastdir = 1;
            }
            else if (GameWorld.isKeyHeld (2))
            { //down
                a.setAnimation (107);
                if (GameWorld.player.position[1] >= GameWorld.cameraY + 208 - 56)
                {
                    // edge barrier
                    spY = 0;
                }
                else
                {
                    spY = GameConstants.WALK_SPEED;
                }
                lastdir = 2;
            }
            else
            {
                // With no direction held, lastdir stays -1. Velocity and vars[8..9] keep their
                // previous values for this tick, and the slip step below still runs.
                a.setState (6);
            }
            if (lastdir != -1)
            {
                if (spX != 0 && spY != 0)
                {
                    //diagonal steering
                    spX = spX > 0 ? 900 : -900;
                    spY = spY > 0 ? 900 : -900;
                }
                // vars[8] and vars[9] keep the steering speed itself, while velocity may still be
                // changed below by the slip step.
                a.setVelocity (spX, spY);
                a.vars[8] = spX;
                a.vars[9] = spY;
            }
            // Slipping is skipped while either of the two global lock flags is set; chaseTarget
            // sets controlLocked for its whole run.
            if (!Actor.controlLocked && !Actor.inputFrozen)
            {
                // Builds a one-unit probe per moving axis from the velocity sign alone. Velocity
                // (v, 0) with v > 0 gives (unit, 0), so the probe length does not depend on speed.
                int[] dir = new int[2];
                if (a.velocity[0] != 0)
                {
                    dir[0] = a.velocity[0] > 0
                    ? ByteGeometryUtil.unit : -ByteGeometryUtil.unit;
                }
                if (a.velocity[1] != 0)
                {
                    dir[1] = a.velocity[1] > 0
                    ? ByteGeometryUtil.unit : -ByteGeometryUtil.unit;
                }

                // After the probe, the blockedX and blockedY flags decide which axis gets a slip
                // speed.
                if (a.wouldCollide (dir))
                {
                    // when a step would collide, let the player
                    // slip sideways around the edge
                    Actor map = GameWorld.tileMap;
                    int verticalDist = 0;
                    int horizDist = 0;
                    // Blocked horizontally: the sign from traceEscapeSide picks the vertical slip.
                    // Negative gives -SLIP_SPEED on y, positive gives +SLIP_SPEED, and zero gives
                    // no slip.
                    if (a.blockedX)
                    {
                        int side;
                        if ((side = EntityBehaviors.traceEscapeSide
                            (map, true, a)) < 0)
                        {
                            verticalDist = -GameConstants.SLIP_SPEED;
                        }
                        else if (side > 0)
                        {
                            verticalDist = GameConstants.SLIP_SPEED;
                        }
                    }
                    // Blocked vertically: the same sign rule picks a horizontal slip of plus or
                    // minus SLIP_SPEED.
                    if (a.blockedY)
                    {
                        int side;
                        if ((side = EntityBehaviors.traceEscapeSide
                            (map, false, a)) < 0)
                        {
                            horizDist = -GameConstants.SLIP_SPEED;
                        }
                        else if (side > 0)
                        {
                            horizDist = GameConstants.SLIP_SPEED;
                        }
                    }
                    // Slip only fills an axis whose velocity is zero, so it never overrides the
                    // steered axis. Walking right into a wall with velocity (v, 0) keeps v on x
                    // and adds the vertical slip on y.
                    if (horizDist != 0 || verticalDist != 0)
                    {
                        if (a.velocity[0] == 0)
                        {
                            a.velocity[0] = horizDist;
                        }
                        if (a.velocity[1] == 0)
                        {
                            a.velocity[1] = verticalDist;
                        }
                    }
                }
            }
            // Runs on every event 2 tick, whether or not a key was held or a slip was applied.
            EntityBehaviors.snapToWallEdge (a);
        }
    }



    /**
     * Drags the actor whose id is in Actor.linkedId along with this one. Event 1 activates it.
     * Event 2 moves it by the part of this actor's displacement that its own velocity does not
     * explain. It then nudges this actor by at most one pixel per tick so its centre lines up with
     * the linked actor across its direction. hoveredId is reset to -1 on every event 2 tick. A
     * linkedId of -1 skips everything else.
     */
    public static void pushLinked (int eventCode, Actor a)
    {
        if (eventCode == 1)
        {
            if (Actor.linkedId != -1)
            {
                Actor linkedActor = ActorRegistry.getActor (Actor.linkedId);
                linkedActor.activate ();
            }
        }
        if (eventCode == 2)
        {
            Actor.hoveredId = -1;
            if (Actor.linkedId != -1)
            {
                // toFixed of the pixel displacement since Actor.lastPosition, minus the actor's
                // velocity. If the actor moved by exactly its velocity, dx and dy are 0 and the
                // linked actor is not moved.
                int dx = ByteGeometryUtil.toFixed (
                    a.position[0] - Actor.lastPosition[0]
                ) - a.velocity[0];
                int dy = ByteGeometryUtil.toFixed (
                    a.position[1] - Actor.lastPosition[1]
                ) - a.velocity[1];
                Actor linkedActor = ActorRegistry.getActor (
                    Actor.linkedId
                );
                linkedActor.active = true;
                if (dx != 0 || dy != 0)
                {
                    linkedActor.moveBy (
                        dx, dy, true
                    );
                }
                // boxB receives this actor's bounds and boxA the linked actor's. Both are static
                // buffers that other scripts in this class also overwrite, so they are read
                // straight away.
                a.getBounds (Actor.boxB);
                linkedActor.getBounds (Actor.boxA);
                // Directions 4 and 0 align on the vertical centres, and directions 6 and 2 on the
                // horizontal centres. Any other direction value aligns nothing.
                if (
                    a.direction == 4 ||
                    a.direction == 0
                )
                {
                    // align vertically with the linked actor
                    int srcCenter, destCenter;
                    int diff;
                    // Centres average indices 1 and 3 (top and bottom). Top 10 and bottom 30 give
                    // a centre of 20.
                    srcCenter = (Actor.boxB[1] + Actor.boxB[3]) / 2;
                    destCenter = (Actor.boxA[1] + Actor.boxA[3]) / 2;
                    // Example: linked centre 27 and own centre 20 give a diff of 7, clamped to 1.
                    // The actor steps one pixel, in fixed point, toward the linked centre, and the
                    // gap closes over several ticks.
                    if ((diff = destCenter - srcCenter) != 0)
                    {
                        // clamp
                        if (diff > 1)
                        {
                            diff = 1;
                        }
                        else if (diff < -1)
                        {
                            diff = -1;
                        }
                        a.setVelocity (
                            0, ByteGeometryUtil.toFixed (diff)
                        );
                        // notifyLinked runs before moveWithCollision, the same order used by every
                        // script here that moves with collision.
                        EntityBehaviors.notifyLinked (a);
                        EntityBehaviors.moveWithCollision (a);
                    }
                }
                else if (
                    a.direction == 6 ||
                    a.direction == 2
                )
                {
                    int srcCenter, destCenter;
                    int diff;
                    // Same one-pixel clamp, applied to the x centres from indices 0 and 2.
                    srcCenter = (Actor.boxB[0] + Actor.boxB[2]) / 2;
                    destCenter = (Actor.boxA[0] + Actor.boxA[2]) / 2;
                    if ((diff = destCenter - srcCenter) != 0)
                    {
                        // clamp
                        if (diff > 1)
                        {
                            diff = 1;
                        }
                        else if (diff < -1)
                        {
                            diff = -1;
                        }
                        a.setVelocity (
                            ByteGeometryUtil.toFixed (diff), 0
                        );
                        EntityBehaviors.notifyLinked (a);
                        EntityBehaviors.moveWithCollision (a);
                    }
                }
            }
        }
    }



    /**
     * Lifts the actor at Actor.grabTargetId and stores it in Actor.heldActor, which aimShot keeps
     * using afterward. Event 0 adjusts its layer from the lifter's facing and sets animation 25.
     * Event 2 keeps it over the player's attack box. Lifting ends, with state 48, when the
     * player's animation is done.
     */
    public static void liftHeld (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            Actor.heldActor = ActorRegistry.getActor (
                Actor.grabTargetId
            );
            int[] facing = a.getFacingVector ();
            // Facing down (y component 1) raises the held actor's own layer by one. Facing up (-1)
            // gives it the lifter's layer. Horizontal facing leaves its layer as it was.
            if (facing[1] == 1)
            {
                Actor.heldActor.layer++;
            }
            if (facing[1] == -1)
            {
                Actor.heldActor.layer = a.layer;
            }
            Actor.heldActor.setAnimation (25);
        }
        if (eventCode == 2)
        {
            // Placement happens only when the player reports a non-zero box count. x is the
            // midpoint of indices 0 and 2, and y is index 3. A box (100, 40, 120, 60) puts the
            // held actor at (110, 60).
            if (GameWorld.player.getAttackBoxes (
                Actor.attackBox
            ) != 0)
            {
                Actor.heldActor.position[0] = (
                    Actor.attackBox[0] + Actor.attackBox[2]
                ) / 2;
                Actor.heldActor.position[1] = Actor.attackBox[3];
                Actor.heldActor.setPosition (
                    Actor.heldActor.position[0],
                    Actor.heldActor.position[1],
                    false
                );
            }
            // The player's animation, not the lifter's, decides when lifting ends.
            if (GameWorld.player.animationDone ())
            {
                a.setState (48);
            }
        }
    }



    /**
     * Carries Actor.heldActor overhead while walking, using pose 121 when moving and 124 when
     * still, and throws it on key 5. Event 0 raises the held actor one layer and gives it the
     * player's bodyBox as its box. Event 2 re-places it at the bottom centre of the player's
     * attack box each tick.
     */
    public static void aimShot (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setPose (124);
            Actor.heldActor.layer++;
            Actor.heldActor.setBox (
                GameWorld.player.bodyBox[0],
                GameWorld.player.bodyBox[1],
                GameWorld.player.bodyBox[2],
                GameWorld.player.bodyBox[3]
            );
        }
        if (eventCode == 2)
        {
            // The box count is not checked here, unlike liftHeld. Placement uses whatever
            // attackBox holds after the call.
            GameWorld.player.getAttackBoxes (
                Actor.attackBox
            );
            Actor.heldActor.position[0] = (
                Actor.attackBox[0] + Actor.attackBox[2]
            ) / 2;
            Actor.heldActor.position[1] = Actor.attackBox[3];
            Actor.heldActor.setPosition (
                Actor.heldActor.position[0],
                Actor.heldActor.position[1],
                false
            );
            int speedY = 0;
            int speedX = 0;
            int lastdir = -1;
            // Same key priority as steerPlayerMove, but with WALK_SPEED in all four directions and
            // no camera barrier.
            if (GameWorld.isKeyHeld (4))
            { //right
                speedX = GameConstants.WALK_SPEED;
                lastdir = 4;
            }
            else if (GameWorld.isKeyHeld (3))
            { //left
                speedX = -GameConstants.WALK_SPEED;
                lastdir = 3;
            }
            else if (GameWorld.isKeyHeld (1))
            { //up
                speedY = -GameConstants.WALK_SPEED;
                lastdir = 1;
            }
            else if (GameWorld.isKeyHeld (2))
            { //down
                speedY = GameConstants.WALK_SPEED;
                lastdir = 2;
            }
            else
            {
                a.setPose (124);
                a.stopMovement ();
            }
            // setAimDirection receives the key code itself (1 to 4), not a velocity.
            if (lastdir != -1)
            {
                a.setPose (121);
                a.setVelocity (speedX, speedY);
                a.setAimDirection (lastdir);
            }
            // Key 5 ends carrying in one tick: the carrier goes to state 49 and the held actor to
            // state 88.
            if (GameWorld.isKeyPressed (5))
            {
                a.setState (49);
                Actor.heldActor.setState (88);
            }
        }
    }



    /**
     * Drives the ball at Actor.ballId across a sloped strip outlined by the border actor in
     * ball.params[4], with the player placed 30 pixels above it. Each event 2 tick does the
     * following in order: checks health, ramps in the horizontal speed, derives vertical speed and
     * upper and lower limits from the strip's corners, and hits overlapping targets. It then adds
     * up and down steering, moves, clamps to the limits, and ends once the ball passes the x
     * stored in params[5].
     */
    public static void handleLaunch (
        int eventCode,
        Actor a
    )
    {
        if (eventCode == 0)
        {
            // An actor still held in GameWorld.attachedActor is destroyed before the ball takes
            // over.
            if (GameWorld.attachedActor != null)
            {
                GameWorld.attachedActor.destroy ();
            }
            Actor ball;
            ball = ActorRegistry.getActor (
                Actor.ballId
            );
            ball.setAnimation (1);
            a.raiseEvent (12);
        }
        if (eventCode == 2)
        {
            Actor ball;
            ball = ActorRegistry.getActor (
                Actor.ballId
            );
            // A ball at zero or less health ends the launch before any movement this tick: the
            // ball goes to 90 and the driver to 51.
            if (ball.health <= 0)
            {
                ball.setState (90);
                a.setState (51);
                return;
            }
            a.setAnimation (72);
            // The speed's sign follows the ball's facing, so a left-facing ball uses -BALL_SPEED.
            int speedX = ball.isFacingLeft ()
                ? -GameConstants.BALL_SPEED : GameConstants.BALL_SPEED;
            // Example: at stateTime 40 the angle argument is tableSize * 40 / 80, which is half of
            // tableSize. From tick 80 on, the full speed is used unchanged.
            if (a.stateTime < 80)
            {
                // ramp the launch speed up over the first frames
                speedX = ByteGeometryUtil.sinScaled (
                    ByteGeometryUtil.tableSize * a.stateTime / 80,
                    speedX
                );
            }
            // limit the ball to the slope area described by the
            // corners of its border actor
            EntityBehaviors.computeCorners (
                ActorRegistry.getActor (ball.params[4])
            );
            // corners holds four (x, y) points. Indices 0..3 are the ends of the upper edge and
            // 4..7 the ends of the lower edge, matching the interpolation below. y2 and y3 are the
            // heights of the lower edge's points.
            int x0 = Actor.corners[0];
            int x1 = Actor.corners[2];
            int y0 = Actor.corners[1];
            int y1 = Actor.corners[3];
            int y2 = Actor.corners[5];
            int y3 = Actor.corners[7];
            int newUpperCorner = 0;
            int newLowerCorner = 0;
            // Outside the strip's x range, the limits come from the vertical spans (y0, y3) and
            // (y1, y2). If the ball's y lies in both spans, the second test wins. If it lies in
            // neither, both limits stay 0.
            if (ByteGeometryUtil.isBetween (ball.position[1], y0, y3))
            {
                newUpperCorner = Math.min (y0, y3);
                newLowerCorner = Math.max (y0, y3);
            }
            if (ByteGeometryUtil.isBetween (ball.position[1], y1, y2))
            {
                newUpperCorner = Math.min (y1, y2);
                newLowerCorner = Math.max (y1, y2);
            }
            int speedY = 0;
            if (ByteGeometryUtil.isBetween (ball.position[0], x0, x1))
            {
                // Vertical speed follows the upper edge's slope and is never negative. Example:
                // speedX 3000, rise 20 and run 100 give 600. Up and down keys below add their
                // steering on top.
                speedY = Math.abs (speedX * (y1 - y0) / (x1 - x0));
                int[] lineStart = new int[] {
                    Actor.corners[0],
                    Actor.corners[1]
                };
                int[] lineEnd = new int[] {
                    Actor.corners[2],
                    Actor.corners[3]
                };
                // Inside the x range, the limits become the heights of the two edges at the ball's
                // x, replacing any values set by the span tests.
                newUpperCorner = ActorRegistry.interpolateY (
                    ball.position[0],
                    lineStart,
                    lineEnd
                );
                lineStart = new int[] {
                    Actor.corners[4],
                    Actor.corners[5]
                };
                lineEnd = new int[] {
                    Actor.corners[6],
                    Actor.corners[7]
                };
                newLowerCorner = ActorRegistry.interpolateY (
                    ball.position[0],
                    lineStart,
                    lineEnd
                );
            }
            int force = GameConstants.BALL_FORCE;
            int count = GameWorld.visibleObjects.count;
            ball.getBounds (
                Actor.attackBox
            );
            // The ball's bounds are the single attack box that boxesOverlap compares against each
            // target's hurt boxes.
            Actor.attackBoxCount = 1;
            for (int i = 0;
                i < count;
                ++i
            )
            {
                Actor target;
                // Only visible actors that are neither the ball nor the player and that carry flag
                // 2 are tested. Each overlap calls takeHit with 255 and BALL_FORCE.
                if ((target = (Actor) GameWorld.visibleObjects.get (i)) != ball
                    && target != GameWorld.player
                    && target.hasFlag (2))
                {
                    Actor.hurtBoxCount = target.getHurtBoxes (
                        Actor.hurtBox
                    );
                    if (Actor.boxesOverlap ())
                    {
                        target.takeHit (ball, 255, force);
                    }
                }
            }
            // The upper limit is lowered by 30, so the ball may rise 30 pixels above the top edge.
            newUpperCorner -= 30;
            if (GameWorld.isKeyHeld (1))
            { //up
                speedY -= GameConstants.BALL_STEER;
            }
            if (GameWorld.isKeyHeld (2))
            { //down
                speedY += GameConstants.BALL_STEER;
            }
            // Steering is added after the slope speed. Holding up subtracts BALL_STEER, which
            // turns a downward slope speed upward when BALL_STEER is larger.
            ball.moveBy (
                speedX,
                speedY,
                true
            );
            // Both corrections use the bounds measured once after the move. A bottom of 210
            // against a lower limit of 200 moves the ball up 10. A top above the upper limit moves
            // it down by the overshoot.
            ball.getBounds (
                Actor.tempBox
            );
            if (Actor.tempBox[3] > newLowerCorner)
            {
                ball.moveBy (
                    0, newLowerCorner - Actor.tempBox[3],
                    false
                );
            }
            if (Actor.tempBox[1] < newUpperCorner)
            {
                ball.moveBy (
                    0, newUpperCorner - Actor.tempBox[1],
                    false
                );
            }
            // The player is set 30 pixels above the ball's position on every tick, after the
            // ball's own corrections.
            GameWorld.player.setPosition (
                ball.position[0],
                ball.position[1] - 30,
                false
            );
            // params[5] is the end x. A left-facing ball ends once x < endX, a right-facing one
            // once x > endX, and both then take the same states as the zero-health exit.
            short endX = ball.params[5];
            if ((ball.isFacingLeft () && ball.position[0] < endX) ||
                (!ball.isFacingLeft () && ball.position[0] > endX))
            {
                ball.setState (90);
                a.setState (51);
            }
        }
    }

    /**
     * Hops the actor over 20 ticks from its spot to the ball's row, lifting it on a sine arc
     * through position[2]. Event 0 fixes the start and end points and moves the end y out of
     * blocking tiles. Event 1 restores interruptible and clears the height. Event 2 interpolates
     * until tick 20, then holds on animation 67 and moves to state 33 when it ends.
     */
    public static void slideToSpot (int eventCode, Actor a)
    {
        Actor ball = ActorRegistry.getActor (
            Actor.ballId
        );
        if (eventCode == 0)
        {
            Actor.slideStartX = a.position[0];
            Actor.slideStartY = a.position[1];
            // The end keeps the actor's own x and takes only the ball's y.
            Actor.slideEndX = a.position[0];
            Actor.slideEndY = ball.position[1];
            int savedX, savedY;
            savedX = a.position[0];
            savedY = a.position[1];
            // position is moved to the end point only to measure bounds there. savedX and savedY
            // put it back after both tile checks.
            a.position[0] = Actor.slideEndX;
            a.position[1] = Actor.slideEndY;
            a.getBounds (
                Actor.boxA
            );
            // push the landing point down out of solid tiles above it
            int topCol = GameWorld.tileMap.tileColumn (
                a.position[0]
            );
            // Probes the tile row 4 pixels above the bounds top. Each blocking tile moves the end
            // 16 pixels down and the probe one row down, so two solid rows push the end down 32.
            int topRow = GameWorld.tileMap.tileRow (
                Actor.boxA[1] - 4
            );
            for (
                int tile = GameWorld.tileMap.tileValue (topCol, topRow);
                ActorRegistry.isBlockingTile (tile);
                tile = GameWorld.tileMap.tileValue (topCol, topRow)
            )
            {
                Actor.slideEndY += 16;
                topRow++;
            }

            // then pull it back up out of solid tiles below it
            a.position[0] = Actor.slideEndX;
            a.position[1] = Actor.slideEndY;
            // Bounds are remeasured at the adjusted end before probing below it.
            a.getBounds (
                Actor.boxA
            );
            int bottomCol = GameWorld.tileMap.tileColumn (
                a.position[0]
            );
            // Probes 4 pixels below the bounds bottom, pulling the end up 16 pixels and the probe
            // up one row for each blocking tile.
            int bottomRow = GameWorld.tileMap.tileRow (
                Actor.boxA[3] + 4
            );
            for (
                int tile = GameWorld.tileMap.tileValue (bottomCol, bottomRow);
                ActorRegistry.isBlockingTile (tile);
                tile = GameWorld.tileMap.tileValue (bottomCol, bottomRow)
            )
            {
                Actor.slideEndY -= 16;
                bottomRow--;
            }
            a.position[0] = savedX;
            a.position[1] = savedY;
            // With the original position restored, wall overlap at the start point is resolved
            // before the hop begins.
            EntityBehaviors.resolveWallCollision (
                a
            );
            // The actor faces the opposite way to the ball.
            a.setFacingLeft (
                !ball.isFacingLeft ()
            );
            a.setAnimation (65);
            a.interruptible = false;
        }
        if (eventCode == 1)
        {
            a.interruptible = true;
            // Clearing the height on exit leaves the actor on the ground even if the hop was cut
            // short.
            a.position[2] = 0;
        }
        if (eventCode == 2)
        {
            // stateTime is pinned at 20 so the final pose holds while animation 67 plays.
            // Actor.ballId is reset to 0 only once that animation finishes.
            if (a.stateTime >= 20)
            {
                a.stateTime = 20;
                a.setAnimation (67);
                if (a.animationDone ())
                {
                    a.setState (33);
                    a.setDirection (0);
                    Actor.ballId = 0;
                }
                return;
            }
            int slideX, slideY;
            // Linear interpolation with integer division. Start y 100 and end y 160 at tick 5 give
            // 100 + 60 * 5 / 20 = 115.
            slideX = Actor.slideStartX +
                (Actor.slideEndX - Actor.slideStartX) *
                a.stateTime / 20;
            slideY = Actor.slideStartY +
                (Actor.slideEndY - Actor.slideStartY) *
                a.stateTime / 20;
            // height follows a half sine arc of at most 60
            int height = ByteGeometryUtil.sinScaled (
                ByteGeometryUtil.halfCircle * a.stateTime / 20,
                60
            );
            // Height goes into position[2], separate from x and y, and setPosition then receives
            // the ground-level point.
            a.position[2] = height;
            a.setPosition (
                slideX,
                slideY,
                false
            );
        }
    }

    /**
     * Sinks the actor by toFixed(3) per tick with collision while timer 0, started at 1000, runs,
     * then goes to state 33.
     */
    public static void sinkUntilTimer (int eventCode, Actor a)
    {

        if (eventCode == 0)
        {
            a.startTimer (
                0,
                1000
            );
        }
        if (eventCode == 2)
        {
            a.setVelocity (
                0, ByteGeometryUtil.toFixed (3)
            );
            EntityBehaviors.notifyLinked (a);
            EntityBehaviors.moveWithCollision (a);
            if (a.isTimerExpired (0))
            {
                a.setState (33);
            }
        }
    }

    /**
     * Moves the actor down each tick for up to 1500 on timer 4, with Actor.controlLocked set so
     * steerPlayerMove skips its slip step. It ends when the timer expires or distanceLeft reports
     * 0, then goes to 54 and clears both the lock and Actor.bridgeId.
     */
    public static void chaseTarget (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.startTimer (
                4,
                1500
            );
            Actor.controlLocked = true;
            a.setAnimation (60);
            Actor.chaseStarted = true;
        }
        if (eventCode == 2)
        {
            // Key state is released on every tick of the chase.
            GameWorld.releaseKeys (0);
            short moveSpeed = 10;
            // use the speed of the segment the actor stands on
            if (Actor.bridgeId != -1)
            {
                Actor bridge = ActorRegistry.getActor (
                    Actor.bridgeId
                );
                // The segment index is the x offset from the bridge's left edge divided by segment
                // width params[9]. x 130, edge 100 and width 10 give segment 3. With params[10]
                // equal to 1 the count runs from the far end, so with params[8] of 8 segments it
                // becomes 8 - 3 - 1 = 4.
                int segment = (
                    a.position[0] -
                    (
                    bridge.bodyBox[0] +
                    bridge.position[0]
                    )
                    ) / bridge.params[9];
                if (bridge.params[10] == 1)
                {
                    segment = bridge.params[8] -
                        segment - 1;
                }
                short segmentSpeed = bridge.params[12];
                // A segment whose entry vars[segment + 1] is 0 gets at least 10. Otherwise the
                // bridge's params[12] is used, even when it is below 10.
                if (bridge.vars[segment + 1] == 0 &&
                    10 > segmentSpeed)
                {
                    moveSpeed = 10;
                }
                else
                {
                    moveSpeed = segmentSpeed;
                }
            }
            a.moveBy (
                0,
                moveSpeed,
                false
            );
            int chaseDist = a.distanceLeft ();
            if (a.isTimerExpired (4) ||
                chaseDist == 0)
            {
                a.setState (54);
                Actor.controlLocked = false;
                Actor.bridgeId = -1;
            }
        }
    }

    /**
     * Plays animation 103, then 104. On every tick that 104 is finished, it sends the player to
     * state 33.
     */
    public static void waitForSignal (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.playAnimation (103);
        }
        if (eventCode == 2
            && a.animationDone ()
        )
        {

            if (a.animation == 103)
            {
                a.setAnimation (104);
            }
            else if (a.animation == 104)
            {
                GameWorld.player.setState (33);
            }
        }
    }

    /**
     * Holds the actor still. On event 2, params[8] equal to 1 sends it to state 60. A key 5 press
     * while the player faces it, when raiseEvent(0) returns true, sends the player to 33.
     */
    public static void dodgeStep (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.stopMovement ();
        }
        if (eventCode == 2)
        {
            if (a.params[8] == 1)
            {
                a.setState (60);
            }
            // raiseEvent is evaluated last, so it only runs when the key is pressed and the player
            // faces the actor.
            if (GameWorld.isKeyPressed (5)
                && EntityBehaviors.isPlayerFacing (a)
                && a.raiseEvent (0))
            {
                GameWorld.player.setState (33);
                // Key 5 is consumed only when the interaction succeeds.
                GameWorld.consumeKey (5);
            }
        }
    }

    /**
     * Wanders around the point where the state began. Event 0 records that home point, picks a
     * random angle and starts 1000 on timer 1. Each expiry picks a new angle. Whenever x or y is
     * more than 64 from home, the angle is pointed home instead. Speed is a third of the direction
     * offset for WALK_SPEED in whole units.
     */
    public static void patrolAround (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            if (a.homePosition == null)
            {
                // homePosition is allocated once and overwritten on later entries.
                a.homePosition = new int[2];
            }
            a.homePosition[0] = a.position[0];
            a.homePosition[1] = a.position[1];
            a.angle = GameWorld.randomRange (
                0,
                8
            );
            a.startTimer (
                1,
                1000
            );
        }
        if (eventCode == 2)
        {
            if (a.isTimerExpired (1))
            {
                // switch directions
                a.angle = GameWorld.randomRange (
                    0,
                    8
                );
                a.startTimer (
                    1,
                    1000
                );
            }
            // The range is a square, not a circle. An offset of (64, 64) stays in range; (65, 0)
            // does not.
            if (Math.abs (a.position[0] -
                a.homePosition[0]) > 64
                ||
                Math.abs (a.position[1] -
                a.homePosition[1]) > 64
            )
            {
                // out of range, head back home
                a.angle = Actor.getDirection (
                    a.homePosition[0] - a.position[0],
                    a.homePosition[1] - a.position[1]
                );
            }
            // fromFixed turns WALK_SPEED into whole units before getDirectionOffset uses it. Each
            // component is then divided by 3, so a component of 9 becomes 3.
            int[] movVector = EntityBehaviors.getDirectionOffset
                (a.angle, ByteGeometryUtil.fromFixed (GameConstants.WALK_SPEED));
            a.setVelocity (
                movVector[0] / 3, movVector[1] / 3
            );
            // The same value feeds setDirection, so angle here is on the scale that getDirection
            // returns.
            a.setDirection (a.angle);
        }
    }

    /**
     * Picks the next state for a standing guard, checking in this order. Dead goes to 73. While
     * timer 3 runs it waits. If the player is near or vars[8] is 1, it goes to 72, 71 or 66 as
     * explained below. Otherwise it goes to 68.
     */
    public static void guardPosition (int eventCode, Actor a)
    {

        if (eventCode == 0)
        {
            a.stopMovement ();
        }
        if (eventCode == 2)
        {
            if (a.isDead ())
            {
                a.setState (73);
                return;
            }
            if (!a.isTimerExpired (3))
            {
                return;
            }
            if (EntityBehaviors.isNearPlayer (true, a) ||
                a.vars[8] == 1
            )
            {
                // vars[8] of 0 with the player near goes to 72. With vars[8] of 1, a running timer
                // 0 goes to 71 and an expired one to 66. shootWhileNear sets vars[8] to 1, and
                // wanderRandom clears it.
                if (a.vars[8] == 0)
                {
                    a.setState (72);
                    return;
                }
                if (!a.isTimerExpired (0))
                {
                    a.setState (71);
                    return;
                }
                a.setState (66);
            }
            else
            {
                a.setState (68);
            }
        }
    }



    /**
     * Marks vars[8], starts the Actor.effectId effect, and stays uninterruptible. After the
     * animation it sets timer 0 from params[10] and goes to 64 if alive or 73 if not.
     */
    public static void shootWhileNear (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.vars[8] = 1;
            // A dead actor's effect lasts at least DEATH_EFFECT_TIME. With effectTime 300 and that
            // constant 800, the effect gets 800.
            int duration = Actor.effectTime;
            if (a.health <= 0)
            {
                duration = Math.max (Actor.effectTime, GameConstants.DEATH_EFFECT_TIME);
            }
            a.startEffect (
                Actor.effectId,
                duration
            );
            a.interruptible = false;
        }
        if (eventCode == 1)
        {
            a.interruptible = true;
        }

        if (eventCode == 2)
        {
            // Friction slows the actor on every tick while the animation plays.
            EntityBehaviors.applyFriction (a);
            if (a.animationDone ())
            {
                // Timer 0 set here is the one guardPosition and attackNear test before attacking
                // again.
                a.setTimer (
                    0,
                    a.params[10]
                );
                int nextState = 73;
                if (a.health > 0)
                {
                    nextState = 64;
                }
                a.setState (nextState);
            }
        }
    }

    /**
     * Chases the player at params[13] speed, checking exits in this order. Type 96 first tests a
     * distance ring. Then canAttack is tested. Then a failed approach goes to 67. Finally, the
     * 2000 on timer 2 expiring goes to 64.
     */
    public static void attackNear (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.startTimer (
                2,
                2000
            );
        }
        if (eventCode == 2)
        {
            if (a.typeId == 96)
            {
                // player inside the ring between range and range + 48
                short range = a.params[16];
                int maxRange = range + 48;
                // Squared distance avoids a square root. A player 30 to the right and 40 below
                // gives 900 + 1600 = 2500.
                int distSq = (GameWorld.player.position[0] -
                    a.position[0])
                    *
                (GameWorld.player.position[0] -
                a.position[0]) +
                (GameWorld.player.position[1] -
                        a.position[1])
                    *
                (GameWorld.player.position[1] -
                a.position[1])
                ;

                // range 100 gives maxRange 148, so a distSq from 10000 to 21904 inclusive is
                // inside the ring. 2500 is not.
                boolean inRing = range * range <=
                distSq &&
                maxRange * maxRange >=
                distSq;
                if (inRing)
                {
                    a.setState (172);
                    return;
                }

            }
            if (a.canAttack ())
            {
                // In reach, timer 0 decides: still running goes to 71, expired goes to 69.
                if (!a.isTimerExpired (0))
                {
                    a.setState (71);
                    return;
                }
                a.setState (69);
                return;
            }
            // approach gets params[13] in fixed point. A false result ends the chase with state
            // 67.
            if (!a.approach (
                GameWorld.player,
                ByteGeometryUtil.toFixed (
                a.params[13]
                ),
                false
            )
            )
            {
                a.setState (67);
                return;
            }
            if (a.isTimerExpired (2))
            {
                a.setState (64);
            }
        }
    }


    /**
     * Walks toward a point 48 pixels away in one of eight directions. Event 0 picks the point,
     * turns past blocked directions, and stores the goal in vars[2..3] and the heading angle in
     * vars[4]. Event 2 moves along that heading at params[13] speed. It stops when the player is
     * near, when the actor is blocked, or when the goal falls into another direction bucket.
     */
    public static void wanderRandom (
        int eventCode, Actor a
    )
    {
        if (eventCode == 0)
        {
            if (!a.isTimerExpired (1))
            {
                a.setState (64);
            }
            // Clears vars[8], the flag guardPosition reads and shootWhileNear sets.
            a.vars[8] = 0;
            int startX = a.position[0];
            int startY = a.position[1];
            // pick one of 8 directions and a point 48 away
            int dirIndex = GameWorld.randomRange (
                0,
                7
            );
            // dirIndex times halfTableSize gives the angle. cosScaled and sinScaled with 48 give
            // the offset from the start point.
            a.vars[2] = ByteGeometryUtil.cosScaled (
                    dirIndex * ByteGeometryUtil.halfTableSize,
                    48
                ) + startX;
            a.vars[3] = ByteGeometryUtil.sinScaled (
                    dirIndex * ByteGeometryUtil.halfTableSize,
                    48
                ) + startY;
            // rotate to the next direction while the way is blocked
            boolean wayBlocked;
            // At most nine checks, as tries runs 0..8, stopping at the first clear way. If every
            // check fails, the last point and angle computed stay in vars.
            int tries = 0;
            do
            {
                int endX = a.vars[2];
                int endY = a.vars[3];
                int endAngle = GameWorld.angleTo (
                    endX - a.position[0], endY - a.position[1]
                );
                a.vars[4] = endAngle;

                // The probe is the whole vector to the goal, not a unit step. vars[4] is stored
                // before the test, so it always matches the point being tested.
                if (wayBlocked = a.wouldCollide (new int[] {endX - a.position[0], endY - a.position[1]}))
                {
                    // Rotating to the next index, with 7 wrapping to 0, recomputes the goal from
                    // the original start, not from the previous goal.
                    dirIndex++;
                    dirIndex %= 8;

                    a.vars[2] = ByteGeometryUtil.cosScaled (
                            dirIndex * ByteGeometryUtil.halfTableSize,
                            48
                        ) + startX;
                    a.vars[3] = ByteGeometryUtil.sinScaled (
                            dirIndex * ByteGeometryUtil.halfTableSize,
                            48
                        ) + startY;
                }
            }
            while (++tries <= 8 && wayBlocked);
        }
        if (eventCode == 2)
        {
            if (
                EntityBehaviors.isNearPlayer (true, a)
            )
            {
                a.setState (72);
                return;
            }
            // When blocked, timer 1 gets 2000, the state becomes 64, and direction turns by four
            // steps: 1 becomes 5, 6 becomes 2.
            if (a.blocked)
            {
                a.setTimer (
                    1, 2000
                );
                a.setState (64);
                a.setDirection (
                    (a.direction + 4) % 8
                );
                return;
            }
            int moveSpeed = ByteGeometryUtil.toFixed (a.params[13]);
            int moveAngle = a.vars[4];

            int endX = a.vars[2];
            int endY = a.vars[3];
            int endAngle = GameWorld.angleTo (
                endX - a.position[0], endY - a.position[1]
            );
            int endDir = Actor.toDirection (endAngle);
            int moveDir = Actor.toDirection (moveAngle);
            // Arrival is detected by overshoot. Once the goal lies in a different direction bucket
            // from the heading, the actor has reached or passed it.
            if (endDir != moveDir)
            {
                // reached destination
                a.setTimer (
                    1, 2000
                );
                a.setState (64);
                return;
            }
            // Velocity is recomputed each tick from the stored heading, not from the goal, so the
            // path stays straight.
            a.setVelocity (
                ByteGeometryUtil.cosScaled (moveAngle, moveSpeed),
                ByteGeometryUtil.sinScaled (moveAngle, moveSpeed)
            );
            a.setDirection (moveDir);
        }
    }

    /**
     * Keeps the actor uninterruptible for two ticks, then goes to state 70.
     */
    public static void idleAnimation (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.interruptible = false;
        }
        if (eventCode == 1)
        {
            a.interruptible = true;
        }
        if (eventCode == 2)
        {
            // stateTime 0 and 1 return early; the switch happens at 2.
            if (a.stateTime < 2)
            {
                return;
            }
            a.setState (70);
        }
    }

    /**
     * On entry it stops, faces the player only for kinds matching 95, and sets timer 0 to
     * params[12] * 1000, so 3 gives 3000. Each tick then attacks with params[9] until the
     * animation ends, when it goes to 64.
     */
    public static void approachPlayer (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.stopMovement ();
            int dir = Actor.getDirection (
                GameWorld.player.position[0] - a.position[0],
                GameWorld.player.position[1] - a.position[1]
            );
            if (ActorRegistry.isOfKind (a.typeId, 95))
            {
                a.setDirection (dir);
            }
            a.setTimer (
                0,
                a.params[12] *
                1000
            );
        }
        if (eventCode == 2)
        {
            // updateAttack runs before the end check, so the final frame still attacks.
            a.updateAttack (a.params[9]);

            if (a.animationDone ())
            {
                a.setState (
                    64
                );
            }
            // sound cue on frames flagged in the sprite data
            int frame = GameWorld.animFrameAt (
                GameWorld.sprites[a.graphicsId],
                a.animation,
                a.frame
            );
            // Bit 1 of the current frame's flags plays sound 5. The check still runs on the tick
            // the state changes.
            int flags = GameWorld.frameFlags (
                GameWorld.sprites[a.graphicsId],
                frame
            );
            if (ByteGeometryUtil.hasFlag (flags, 1))
            {
                GameWorld.playSound (5, 20);
            }
        }
    }

    /**
     * Picks a point beside the player and runs to it in a straight line. Event 0 offsets the
     * player-to-actor angle by halfTableSize, first to a random side and then the other, and keeps
     * the first point with a clear line. Event 2 moves at FLANK_SPEED until blocked or past the
     * goal. It then sets 1000 on timer 3, goes to 64 and faces the player.
     */
    public static void flankPlayer (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            // The angle points from the player toward the actor, so the two offsets land to either
            // side of that line.
            int ang = GameWorld.angleTo (
                a.position[0] -
                GameWorld.player.position[0],
                a.position[1] -
                GameWorld.player.position[1]
            );
            // try one side first, the other side second
            int flip = GameWorld.randomRange (0, 100) < 50
                ? ByteGeometryUtil.halfTableSize : -ByteGeometryUtil.halfTableSize;
            int i = 0;
            do
            {
                // i 0 uses ang + flip and i 1 uses ang - flip. The loop runs at most twice.
                int sideAngle = ang +
                    flip;
                if (i ==
                    1)
                {
                    sideAngle = ang -
                        flip;
                }
                sideAngle = ByteGeometryUtil.wrapAngle (
                    sideAngle
                );

                // The distance from the player is the type's data entry 11 plus 70, so 30 gives
                // 100.
                int pushOut = Actor.typeData[
                    a.typeId
                ][11] + 70;

                int dx, dy;
                dx = ByteGeometryUtil.cosScaled (
                    sideAngle,
                    pushOut
                );
                dy = ByteGeometryUtil.sinScaled (
                    sideAngle,
                    pushOut
                );
                // Goal and origin are written to vars even when a try fails. If both sides are
                // blocked, the second side's values remain and event 2 still heads there.
                int goalX = a.vars[2] =
                    GameWorld.player.position[0] + dx;
                int goalY = a.vars[3] =
                    GameWorld.player.position[1] + dy;
                int fromX = a.vars[6] = a.position[0];
                int fromY = a.vars[7] = a.position[1];

                // take the first side with a clear line
                if (!Actor.lineBlocked (
                    new int[] {fromX, fromY}, new int[] {goalX, goalY}, 6
                ))
                {
                    a.lookAt (
                        GameWorld.player
                    );
                    break;
                }
            }
            while (++i <= 1);
        }
        if (eventCode == 2)
        {
            if (a.blocked)
            {
                // end state of flank, go back to
                // chasing player
                a.startTimer (3, 1000);
                a.setState (64);
                a.lookAt (
                    GameWorld.player
                );
                return;
            }
            // The origin-to-goal vector is scaled to FLANK_SPEED. Origin and goal stay fixed, so
            // the velocity is the same on every tick.
            int[] velocity =
            ByteGeometryUtil.makeScaledVector (
                a.vars[2] -
                a.vars[6],
                a.vars[3] -
                a.vars[7],
                false,
                GameConstants.FLANK_SPEED
            );
            a.setVelocity (
                velocity[0],
                velocity[1]
            );

            // Leaving the span between origin and goal on either axis ends the flank. With origin
            // x 100 and goal x 200, an x of 203 ends it.
            if (
                !ByteGeometryUtil.isBetween (
                    a.position[0],
                    a.vars[2],
                    a.vars[6]
                )
                ||
                !ByteGeometryUtil.isBetween (
                a.position[1],
                a.vars[3],
                a.vars[7]
                )
            )
            {
                // end state of flank, go back to
                // chasing player
                a.startTimer (3, 1000);
                a.setState (64);
                a.lookAt (
                    GameWorld.player
                );
            }
        }
    }

    /**
     * Sets vars[8] to 1 only if it was 0 and sets pose 0, then goes to 64 on the first update
     * tick.
     */
    public static void standBy (
        int eventCode,
        Actor a
    )
    {
        if (eventCode == 0)
        {
            if (a.vars[8] == 0)
            {
                a.vars[8] = 1;
            }
            a.setPose (
                0
            );
        }
        if (eventCode == 2)
        {
            a.setState (
                64
            );
        }
    }

    /**
     * Plays sound 10 unless GameWorld.cueLocked is set, and may point a cue actor at this one. It
     * stays uninterruptible until it leaves, and goes to 74 when the animation ends.
     */
    public static void enterArea (
        int eventCode,
        Actor a
    )
    {
        if (eventCode == 0)
        {
            if (!GameWorld.cueLocked)
            {
                GameWorld.playSound (10);
            }
            short cue;
            // params[14] above 0 indexes GameWorld.objects. The cue is focused on this actor and
            // activated, then refocused on the player if a ball id is set, or cleared otherwise.
            if ((cue = a.params[14]) > 0)
            {
                Actor cueActor =
                GameWorld.objects[cue];
                cueActor.focusOn (
                    a
                );
                cueActor.activate ();
                if (Actor.ballId != 0)
                {
                    cueActor.focusOn (
                        GameWorld.player
                    );
                }
                else
                {
                    cueActor.clearFocus ();
                }
            }
            a.interruptible = false;
        }
        if (eventCode == 1)
        {
            a.interruptible = true;
        }
        if (eventCode == 2)
        {
            // Type 100 refreshes the shared attack boxes on every tick.
            if (a.typeId == 100)
            {
                Actor.attackBoxCount = a.getAttackBoxes (
                    Actor.attackBox
                );
            }

            if (a.animationDone ())
            {
                a.setState (
                    74
                );
            }
        }
    }

    /**
     * Lowers alpha by 12 each tick. At 0 or below it clamps to 0, destroys the actor, raises event
     * 2 and sets checkpoint 2 to 1. Starting from 255, that takes 22 ticks, since 255 - 12 * 21 =
     * 3.
     */
    public static void fadeOutAndDestroy (
        int eventCode,
        Actor a
    )
    {
        if (eventCode == 2)
        {
            a.alpha -= 12;
            if (a.alpha <= 0)
            {
                a.alpha = 0;
                a.destroy ();
                a.raiseEvent (
                    2
                );
                GameWorld.setCheckpoint (
                    2,
                    1
                );
            }
        }
    }

    /**
     * Fires a projectile of type params[19] at the player from the actor's position, then goes to
     * 78 when the animation ends.
     */
    public static void spawnBullet (
        int eventCode,
        Actor hitEnt
    )
    {
        if (eventCode == 0)
        {
            hitEnt.setAnimation (105);
            short projID = hitEnt.params[19];
            // vars[5] is a vertical spawn offset, so y 100 with offset 20 spawns at 120.
            int offsetY = hitEnt.vars[5];
            int spawnY = hitEnt.position[1] + offsetY;
            Actor bullet = ActorRegistry.spawn (
                    0,
                    projID, 1,
                    hitEnt.position[0],
                    spawnY
                );
            bullet.layer = 16;
            bullet.setTarget (
                GameWorld.player.position[0],
                GameWorld.player.position[1]
            );
            bullet.setPower (
                hitEnt.params[9]
            );
            // The bullet gets vars[5] = offset + 40 and vars[6] = a third of its distance to the
            // player, at least 40. A distance of 90 gives 40; 300 gives 100.
            int spawnOffset = offsetY + 40;
            int dist = ByteGeometryUtil.distance (
                hitEnt.position[0],
                spawnY,
                GameWorld.player.position[0],
                GameWorld.player.position[1]
            );
            bullet.vars[5] = spawnOffset;
            bullet.vars[6] = dist / 3;
            if (bullet.vars[6] <
                40)
            {
                bullet.vars[6] = 40;
            }
            // vars[9] counts down by one per shot and stops at 0. finishJump also resets it to 0.
            if (hitEnt.vars[9] > 0)
            {
                hitEnt.vars[9]--;
            }
        }
        if (eventCode == 2)
        {
            if (!hitEnt.animationDone ())
            {
                return;
            }
            hitEnt.setState (
                78
            );
        }
    }

    /**
     * Plays animation 104 and goes to 76 when it ends. Event 3 draws sprite params[19] at the
     * centre of the current attack box.
     */
    public static void spawnEffect (int eventCode, Actor hitEnt)
    {

        if (eventCode == 0)
        {
            hitEnt.setAnimation (104);
        }
        if (eventCode == 2)
        {
            if (hitEnt.animationDone ())
            {
                hitEnt.setState (76);
            }
        }
        if (eventCode == 3)
        {
            // draw the effect at the centre of the attack box
            short sprite = hitEnt.params[19];
            Actor.attackBoxCount = hitEnt.getAttackBoxes (
                Actor.attackBox
            );
            // The box (100, 40, 140, 80) gives centre (120, 60), which toScreenX and toScreenY
            // then convert for drawing.
            int coordX = (Actor.attackBox[2] +
                Actor.attackBox[0]) / 2;
            int coordY = (Actor.attackBox[3] +
                Actor.attackBox[1]) / 2;
            GameWorld.drawFrame (
                sprite,
                3,
                GameWorld.graphics,
                GameWorld.toScreenX (coordX),
                GameWorld.toScreenY (coordY),
                0
            );
        }
    }

    /**
     * Watches for the player. vars[8] follows isNearPlayer(false) on each tick. While the player
     * is near, params[9] of 0 sends the actor to 79. Otherwise the end of the params[18] wait on
     * timer 2 sends it to 77.
     */
    public static void watchAndReact (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setDirection (2);
            a.setPose (
                0
            );
            a.startTimer (
                2, a.params[18]
            );
        }
        if (eventCode == 2)
        {
            // The two tests update vars[8] in both directions within the same tick, so it follows
            // the current proximity check.
            if (a.vars[8] == 0 &&
                EntityBehaviors.isNearPlayer (false, a))
            {
                a.vars[8] = 1;
            }
            if (a.vars[8] == 1 &&
                !EntityBehaviors.isNearPlayer (false, a))
            {
                a.vars[8] = 0;
            }
            if (a.vars[8] == 0)
            {
                return;
            }
            if (a.params[9] == 0)
            {
                a.setState (79);
                return;
            }
            if (a.isTimerExpired (2))
            {
                a.setState (77);
            }

        }
    }

    /**
     * Jumps on a sine arc from the current position to (vars[6], vars[7]). Event 0 stores the
     * start in vars[2..3] and packs duration and height into vars[4]. Event 2 interpolates x and
     * y, lifts by the arc, switches animation 132 to 133 when it ends, and goes to 80 at the tick
     * equal to the duration.
     */
    public static void arcJump (
        int eventCode,
        Actor hitEnt
    )
    {
        if (eventCode == 0)
        {
            hitEnt.vars[2] = hitEnt.position[0];
            hitEnt.vars[3] = hitEnt.position[1];

            int dist = ByteGeometryUtil.distance (
                hitEnt.vars[6],
                hitEnt.vars[7],
                hitEnt.vars[2],
                hitEnt.vars[3]
            );
            // Duration is distance / 8, at least 30, and height is half the distance. Distance 400
            // gives duration 50 and height 200, packed as (50 << 16) + 200 = 3277000. Distance 100
            // gives 30 and 50. The height must stay below 65536 to keep the two halves apart.
            int duration = (dist / 8);
            if (duration < 30)
            {
                duration = 30;
            }
            // duration in the high half, arc height in the low half
            int arcTime =
                (duration << 16) +
            (dist >> 1);
            hitEnt.vars[4] = arcTime;
            hitEnt.setAnimation (132);
        }
        if (eventCode == 2)
        {
            if (132 == hitEnt.animation &&
                hitEnt.animationDone ()
            )
            {
                hitEnt.setAnimation (133);
            }
            int startX = hitEnt.vars[2];
            int startY = hitEnt.vars[3];
            int dx = hitEnt.vars[6] -
                startX;
            int dy = hitEnt.vars[7] -
                startY;

            // Unpacking 3277000: shifting right by 16 and masking gives 50, and masking the low
            // half gives 200.
            int duration = hitEnt.vars[4] >> 16 &
                0xFFFF;
            int arcHeight = hitEnt.vars[4] & 0xFFFF;

            // Halfway through, x is halfway too. Start 100 and target 300 at stateTime 25 of 50
            // give 200.
            int newX = startX + dx *
                hitEnt.stateTime / duration;
            int newY = startY + dy *
                hitEnt.stateTime / duration;
            int jumpHeight =
                ByteGeometryUtil.sinScaled (
                ByteGeometryUtil.halfCircle *
                hitEnt.stateTime / duration,
                arcHeight
                );

            // Height is subtracted from y, so a positive arc raises the actor on screen.
            hitEnt.setPosition (newX, newY - jumpHeight,
                      false);
            if (hitEnt.stateTime > duration)
            {
                hitEnt.layer = 11;
            }
            if (hitEnt.stateTime == duration)
            {
                hitEnt.setState (80);
            }
        }
    }

    /**
     * Plays animation 134. When it ends, restores layer 11, clears the shot counter vars[9] and
     * returns to 64.
     */
    public static void finishJump (int eventCode, Actor hitEnt)
    {
        if (eventCode == 0)
        {
            hitEnt.setAnimation (134);
        }
        if (eventCode == 2)
        {
            if (hitEnt.animationDone ())
            {
                hitEnt.layer = 11;
                hitEnt.vars[9] = 0;
                hitEnt.setState (64);
            }
        }
    }

    /**
     * Plays 57 while the player is near. When that animation is finished, goes to 72.
     */
    public static void reactToPlayer (int eventCode, Actor hitEnt)
    {
        if (eventCode == 2)
        {
            if (EntityBehaviors.isNearPlayer
                (true, hitEnt))
            {
                hitEnt.playAnimation (57);
            }
            if (hitEnt.animation == 57 &&
                hitEnt.animationDone ())
            {
                hitEnt.setState (72);
            }

        }
    }

    /**
     * Returns to state 64 once the current animation finishes.
     */
    public static void waitFinish (int eventCode, Actor a)
    {
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setState (64);
            }
        }
    }

    /**
     * Switches to graphics 21, raises params[13] by 2, and starts 10000 on timer 0. Stance goes
     * from 0 to 1, and from any other value to 3. params[13] is the move speed that wanderRandom
     * and attackNear read, so this speeds the actor up by 2 units. lowerStance takes the 2 back.
     */
    public static void raiseStance (int eventCode, Actor hitEnt)
    {
        if (eventCode == 0)
        {
            if (hitEnt.stance == 0)
            {
                hitEnt.stance = 1;
            }
            else
            {
                hitEnt.stance = 3;
            }
            hitEnt.graphicsId = 21;
            hitEnt.params[13] += 2;
            hitEnt.startTimer (
                0,
                10000
            );
        }
        if (eventCode == 2)
        {
            if (hitEnt.animationDone ())
            {
                hitEnt.setState (64);
            }
        }
    }

    /**
     * Lowers stance 1 to 2 and 3 to 4, leaving other values as they are, and takes 2 off
     * params[13] at entry. Graphics 20 comes back only when the animation ends and the actor
     * returns to 64.
     */
    public static void lowerStance (
        int eventCode,
        Actor hitEnt
    )
    {
        if (eventCode == 0)
        {
            if (hitEnt.stance == 1)
            {
                hitEnt.stance = 2;
            }
            else if (hitEnt.stance == 3)
            {
                hitEnt.stance = 4;
            }
            hitEnt.params[13] -= 2;
        }
        if (eventCode == 2)
        {
            if (hitEnt.animationDone ())
            {
                hitEnt.setState (64);
                hitEnt.graphicsId = 20;
            }
        }
    }

    /**
     * Starts 500 on timer 0 and a blink of 1000. When the blink finishes it stops blinking and
     * writes state -8 straight into the field instead of calling setState.
     */
    public static void fallDown (int eventCode, Actor hitEnt)
    {
        if (eventCode == 0)
        {
            hitEnt.startTimer (
                0,
                500
            );
            hitEnt.setBlink (
                1000
            );
        }
        if (eventCode == 2)
        {
            if (hitEnt.blinkFinished ())
            {
                hitEnt.setBlink (0);
                hitEnt.state = -8;
            }
        }
    }

    /**
     * Throws the actor from above the player, timed by fallTime = stateTime - 10. For ticks 0 to 9
     * it rides the player's attack box. At tick 10 it takes the player's position, its height
     * above it, the player's facing and 10 units of speed. For ticks 11 to 16 it falls on a sine
     * curve and hits what lies under it. Tick 16 ends it with self-damage and state 87. Event 13
     * ends it the same way at once.
     */
    public static void throwHeld (
        int eventCode,
        Actor a
    )
    {
        if (eventCode == 0)
        {
            a.initParams (3);
        }
        if (eventCode == 2)
        {
            int fallTime =
            a.stateTime -
            10;
            if (fallTime < 0)
            {
                // ride along with the player for the first 10 ticks
                if (GameWorld.player.getAttackBoxes (Actor.attackBox)
                    ==
                    1
                )
                {
                    // Only an exact count of one box moves it. It sits at the box's bottom centre
                    // with height 0 while carried.
                    a.position[0] = (
                        Actor.attackBox[0] + Actor.attackBox[2]) / 2;
                    a.position[1] = Actor.attackBox[3];
                    a.position[2] = 0;
                    a.setPosition (a.position[0],
                               a.position[1], false);
                }
            }
            else if (fallTime == 0)
            {
                GameWorld.player.getAttackBoxes (Actor.attackBox);
                a.position[0] = GameWorld.player.position[0];
                a.position[1] = GameWorld.player.position[1];
                // Height is the gap between the player's y and the box bottom. y 200 and a bottom
                // of 160 give 40, kept in vars[2] as the fall's amplitude.
                a.position[2] = GameWorld.player.position[1] -
                    Actor.attackBox[3];
                a.getBounds (
                    Actor.hurtBox
                );
                a.setPosition (
                    a.position[0],
                    a.position[1],
                    false
                );
                a.vars[2] =
                    a.position[2];
                int[] facing =
                    GameWorld.player.getFacingVector ();
                a.vars[0] =
                    facing[0];
                a.vars[1] =
                    facing[1];
                // Facing (1, 0) gives velocity (toFixed(10), 0). The facing is kept in vars[0..1].
                a.velocity[0] = ByteGeometryUtil.toFixed (
                    10 * a.vars[0]);
                a.velocity[1] = ByteGeometryUtil.toFixed (
                    10 * a.vars[1]);
                // The thrown actor drops one layer for the flight.
                a.layer--;
            }
            else if (fallTime > 0)
            {
                // The angle starts at tableSize plus one sixth of it per tick, reaching twice
                // tableSize at fallTime 6, with vars[2] as amplitude.
                a.position[2] =
                    ByteGeometryUtil.sinScaled (
                    ByteGeometryUtil.tableSize +
                    fallTime * ByteGeometryUtil.tableSize / 6,
                    a.vars[2]
                );
                // The player's active flag is cleared only around this move and set again right
                // after it.
                GameWorld.player.active = false;
                EntityBehaviors.notifyLinked (a);
                EntityBehaviors.moveWithCollision (a);
                GameWorld.player.active = true;

                // hit everything under the falling actor
                int firePower = 1;
                int count = GameWorld.visibleObjects.count;
                Actor other;

                // Each hit uses damage 1 and DROP_FORCE against every visible actor other than
                // this one that has flag 2. Unlike handleLaunch, the player is not excluded.
                if ((Actor.attackBoxCount = a.getAttackBoxes (
                    Actor.attackBox)) > 0)
                {
                    for (int i = 0;
                        i < count;
                        ++i
                    )
                    {
                        if ((other = (Actor)
                            GameWorld.visibleObjects.get (i)) !=
                            a
                            && other.hasFlag (2))
                        {
                            Actor.hurtBoxCount =
                            other.getHurtBoxes (
                                Actor.hurtBox
                            );
                            if (Actor.boxesOverlap ())
                            {
                                other.takeHit (a, firePower,
                                        GameConstants.DROP_FORCE);
                            }
                        }
                    }
                }
            }
            // At fallTime 6 the height is zeroed, the actor hits itself for 10 with no force, and
            // it goes to 87. This runs after that tick's fall step and hits.
            if (fallTime >= 6)
            {
                a.position[2] = 0;
                a.takeHit (a, 10, 0);
                a.setState (
                    87
                );
            }
        }
        if (eventCode == 13)
        {
            a.takeHit (a, 10, 0);
            a.setState (
                87
            );
        }
    }

    /**
     * Plays sound 9, starts the Actor.effectId effect, and plays animation params[3] + 1. Each
     * tick it then slows by friction and moves with collision.
     */
    public static void prepareBattle (
        int eventCode,
        Actor a
    )
    {
        if (eventCode == 0)
        {
            GameWorld.playSound (9);
            a.startEffect (
                Actor.effectId,
                Actor.effectTime
            );
            a.setAnimation (
                a.params[3] + 1
            );
        }
        if (eventCode == 2)
        {
            EntityBehaviors.applyFriction (a);
            EntityBehaviors.notifyLinked (a);
            EntityBehaviors.moveWithCollision (a);
        }
    }

    /**
     * Plays animation 3 and slides the actor along the upper slope of the border actor in
     * params[4] until the animation ends, then destroys it. Vertical speed uses the same slope
     * formula as handleLaunch, with no limits and no hits.
     */
    public static void slideTowardsExit (
        int eventCode, Actor a
    )
    {
        if (eventCode == 0)
        {

            if (a.health <= 0)
            {
                a.setAnimation (3);
            }
            a.setAnimation (3);
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.destroy ();
                return;
            }
            int speedX = a.isFacingLeft ()
                ? -GameConstants.BALL_SPEED : GameConstants.BALL_SPEED;
            EntityBehaviors.computeCorners (
                ActorRegistry.getActor (a.params[4])
            );
            int leftX = Actor.corners[0];
            int rightX = Actor.corners[2];
            int y0 = Actor.corners[1];
            int y1 = Actor.corners[3];
            int movY = 0;
            if (ByteGeometryUtil.isBetween (
                a.position[0],
                leftX,
                rightX
            ))
            {
                movY = Math.abs (speedX * (y1 - y0)
                    / (rightX - leftX));
            }
            a.moveBy (
                speedX,
                movY,
                true
            );
        }
    }

    /**
     * Plays animation 2. When it finishes, plays 1 and writes -1 straight into state.
     */
    public static void startStrike (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setAnimation (
                2
            );
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setAnimation (1);
                a.state = -1;
            }
        }
    }

    /**
     * Calls setFlipped(true) on entry; setFacingLeft below passes false.
     */
    public static void setFacingRight (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setFlipped (true);
        }
    }

    /**
     * Calls setFlipped(false) on entry.
     */
    public static void setFacingLeft (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setFlipped (false);
        }
    }

    /**
     * params[3] is the base animation for these scripts, which play it with offsets 0 to 3. This
     * one plays base + 3 on entry.
     */
    public static void chargeAnim (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setAnimation (
                a.params[3] + 3
            );
        }
    }

    /**
     * Plays base + 1 and goes to 99 when it finishes.
     */
    public static void hopAway (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setAnimation (
                a.params[3] + 1
            );
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setState (99);
            }
        }
    }

    /**
     * Plays the base animation. Once stateTime reaches the delay in params[7] and params[5] is
     * above 0, goes to 100. With params[5] at 0 or below, it stays.
     */
    public static void checkWeaponRange (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setAnimation (
                a.params[3]
            );
        }
        if (eventCode == 2)
        {
            short delay = a.params[7];
            short ammo = a.params[5];
            if (a.stateTime >= delay &&
                ammo > 0)
            {
                a.setState (100);
            }
        }
    }

    /**
     * Plays base + 2 and goes to 97 when it finishes.
     */
    public static void bubbleUp (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setAnimation (
                a.params[3] + 2
            );
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setState (97);
            }
        }
    }

    // follow the linked actor until the timer runs out

    public static void followLinked (
        int eventCode, Actor a
    )
    {
        short link;
        // params[8] indexes GameWorld.objects; 0 or less turns every event into a no-op. Timer 0
        // gets the target's params[1]. Until it expires, each tick copies the target's position,
        // and then the state becomes 102.
        if ((link = a.params[8]) <= 0)
        {
            return;
        }
        Actor target = GameWorld.objects[link];
        if (eventCode == 0)
        {
            a.startTimer (
                0,
                target.params[1]
            );
        }
        if (eventCode == 2)
        {
            a.setPosition (
                target.position[0],
                target.position[1],
                false
            );
            if (a.isTimerExpired (0))
            {
                a.setState (102);
            }
        }
    }

    /**
     * Follows a chain of nodes in GameWorld.objects. params[8] is the current node; each node's
     * params[0] is the next node, with -1 ending the chain, and its params[3] is the speed toward
     * the next node's waypoint. advance(params[9], 0) runs first on every event 2 tick, even with
     * no chain.
     */
    public static void followChain (int eventCode, Actor a)
    {
        if (eventCode == 2)
        {
            a.advance (
                a.params[9],
                0
            );
            short current;
            if ((current = a.params[8]) <= 0)
            {
                return;
            }
            Actor node = GameWorld.objects[current];
            short next;
            if ((next =
                node.params[0]) ==
                -1)
            {
                // At the last node, event 9 is raised and the state becomes 103.
                a.raiseEvent (9);
                a.setState (103);
                return;
            }

            Actor target = GameWorld.objects[next];
            short speed = node.params[3];
            // moveToward returns true on arrival, which moves params[8] to the next node so the
            // following tick heads for the node after it.
            if (a.moveToward (
                target.waypoint,
                ByteGeometryUtil.toFixed (
                speed
                )
            ))
            {
                a.params[8] = next;
            }
        }
    }

    /**
     * Brakes by FRICTION each tick. Once both velocity components are under one unit, it zeroes
     * the velocity. Then, when the animation is done, a dead actor is destroyed and raises event
     * 2, while a live one goes to 94 with animation resolveAnimation(9).
     */
    public static void holdAndWait (
        int eventCode,
        Actor a
    )
    {
        if (eventCode == 2)
        {
            ByteGeometryUtil.subtract (a.velocity,
                                          GameConstants.FRICTION);
            // Both components must be smaller than unit in size, so (unit - 1, 1 - unit) already
            // counts as stopped.
            if (Math.abs (a.velocity[0]) <
                ByteGeometryUtil.unit &&
                Math.abs (a.velocity[1]) <
                ByteGeometryUtil.unit
            )
            {
                a.setVelocity (0, 0);
                // Until the animation ends, the velocity is zeroed each tick and the state is
                // kept.
                if (a.animationDone ())
                {
                    if (a.isDead ())
                    {
                        a.destroy ();
                        a.raiseEvent (
                            2
                        );
                    }
                    else
                    {
                        a.setState (94);
                        a.setAnimation (
                            a.resolveAnimation (9)
                        );
                    }
                }
            }
        }
    }

    /**
     * Plays base + 1 and counts key 5 presses in vars[0] while the player faces it. Reaching 5
     * goes to 107; the player looking away goes to 108. ambushWait lowers the same vars[0] by one
     * each time its 1000 on timer 0 runs out.
     */
    public static void countHits (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setAnimation (
                a.params[3] + 1
            );
        }
        if (eventCode == 2)
        {
            if (
                EntityBehaviors.isPlayerFacing (a)
            )
            {
                if (GameWorld.isKeyPressed (5))
                {
                    a.vars[0]++;
                    // The >= test means a count already above 5 also leads to 107.
                    if (a.vars[0] >=
                        5)
                    {
                        a.setState (107);
                    }
                }
            }
            else
            {
                a.setState (108);
            }
        }
    }

    /**
     * Plays base + 2. When it finishes, goes to 104 and then raises event 15.
     */
    public static void pounceAttack (
        int eventCode,
        Actor a
    )
    {
        if (eventCode == 0)
        {
            a.setAnimation (
                a.params[3] + 2
            );
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setState (104);
                a.raiseEvent (15);
            }
        }
    }

    /**
     * Plays the base animation and starts 1000 on timer 0. A key 5 press while the player faces it
     * goes to 106.
     */
    public static void ambushWait (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setAnimation (
                a.params[3]
            );
            a.startTimer (
                0,
                1000
            );
        }
        if (eventCode == 2)
        {
            if (GameWorld.isKeyPressed (5)
            )
            {
                if (EntityBehaviors.isPlayerFacing (a))
                {
                    a.setState (106);
                }
            }
            // While vars[0] is above 0 it drops by one at each expiry and the timer restarts, so 3
            // reaches 0 after three expiries.
            if (a.vars[0] > 0)
            {
                if (a.isTimerExpired (0))
                {
                    a.vars[0]--;
                    a.startTimer (0, 1000);
                }
            }
        }
    }

    /**
     * Goes to 111 when the player presses key 5 while facing it, or when it is visible to the
     * player. This is skipped while the player is in state 48. A player of type 45 is put in state
     * 45 first.
     */
    public static void detectPlayerAlarm (int eventCode, Actor a)
    {
        if (eventCode != 2)
        {
            return;
        }
        if (GameWorld.player.state ==
            48)
        {
            return;
        }
        boolean charFace =
        EntityBehaviors.isPlayerFacing (a)
            && GameWorld.isKeyPressed (5);
        if (charFace
            ||
            EntityBehaviors.isVisibleToPlayer (a)
        )
        {
            // A nearby hide spot with zero cooldown suppresses the alarm for that tick.
            if (Actor.hideSpotNear &&
                Actor.hideCooldown == 0
            )
            {
                return;
            }
            if (GameWorld.player.typeId ==
                45)
            {
                GameWorld.player.setState (45);
            }
            a.setState (111);
        }
    }

    /**
     * Works like detectPlayerAlarm, but without the hide-spot exception, and goes to 112.
     */
    public static void detectPlayerAlert (int eventCode, Actor a)
    {
        if (eventCode != 2)
        {
            return;
        }
        if (GameWorld.player.state ==
            48)
        {
            return;
        }
        boolean charFace =
        EntityBehaviors.isPlayerFacing (a)
            && GameWorld.isKeyPressed (5);
        if (charFace
            ||
            EntityBehaviors.isVisibleToPlayer (a)
        )
        {
            if (GameWorld.player.typeId ==
                45)
            {
                GameWorld.player.setState (45);
            }
            a.setState (112);
        }
    }

    /**
     * Plays sound 3 on entry. When the animation ends, records on in params[9], goes to 110, and
     * turns on the actor at objects[params[8]] unless that id is -1.
     */
    public static void switchDirOn (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            GameWorld.playSound (3, 20);
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.params[9] = 1;
                a.setState (110);
                // pass the switch on to the linked actor
                short siblingId;
                if ((siblingId =
                    a.params[8]) !=
                    -1)
                {
                    Actor sib =
                    GameWorld.objects[siblingId];
                    Actor.setSwitchState (sib, true);
                }
            }
        }
    }

    /**
     * Mirrors switchDirOn with params[9] set to 0, state 109, and the sibling switched off.
     */
    public static void switchDirOff (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            GameWorld.playSound (3, 20);
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.params[9] = 0;
                a.setState (109);
                // pass the switch on to the linked actor
                short siblingId;
                if ((siblingId =
                    a.params[8]) !=
                    -1)
                {
                    Actor sib =
                    GameWorld.objects[siblingId];
                    Actor.setSwitchState (sib, false);
                }
            }
        }
    }

    /**
     * Waits for params[9] on timer 0, then goes to 139.
     */
    public static void waitForTimer (
        int eventCode,
        Actor a
    )
    {
        if (eventCode == 0)
        {

            a.startTimer (
                0,
                a.params[9]
            );
        }
        if (eventCode == 2)
        {
            if (a.isTimerExpired (0))
            {
                a.setState (139);
            }
        }
    }

    /**
     * Moves toward the node after the one whose id is in vars[0], at params[10] speed. On arrival
     * it stores that node's id in vars[0] and goes to 138. When no actor matches vars[0], each
     * tick does nothing.
     */
    public static void grabTarget (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setAnimation (
                2
            );
        }
        if (eventCode == 2)
        {
            Actor node, next;
            if ((node = ActorRegistry.getActor (
                a.vars[0]
            )) == null)
            {
                return;
            }
            next = node.nextNode ();
            short speed = a.params[10];
            int oldX = a.position[0];
            int oldY = a.position[1];
            if (a.moveToward (
                next.waypoint, ByteGeometryUtil.toFixed (
                    speed
            )))
            {
                a.vars[0] = (short) next.id;
                a.setState (
                    138
                );
            }
            // carry the held actor along
            if (Actor.carriedId > 0)
            {
                // carriedId above 0 names the carried actor. It gets the exact pixel delta of this
                // tick's move, without collision.
                Actor carried =
                    ActorRegistry.getActor (
                        Actor.carriedId);
                carried.moveBy (a.position[0] - oldX,
                             a.position[1] - oldY, false);
            }
        }
    }

    /**
     * Sets animation 2 on entry.
     */
    public static void idleStart (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {

            a.setAnimation (
                2
            );
        }
    }

    /**
     * On entry, if the actor sits exactly on the node in vars[0], it plays animation 0, drops a
     * carried actor by writing state -9 to it, resets carriedId to -1, and makes tiles collidable.
     * Away from the node it goes to 140. After the animation it goes to 142.
     */
    public static void releaseGrab (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            Actor target;
            if ((target = ActorRegistry.getActor (
                a.vars[0]
            )) == null)
            {
                return;
            }
            // Exact equality is required: one pixel off counts as not arrived.
            if (a.position[0] ==
                target.position[0] &&
                a.position[1] ==
                target.position[1]
            )
            {
                a.playAnimation (0);
                if (Actor.carriedId > 0)
                {
                    ActorRegistry.getActor (
                        Actor.carriedId).state =
                    -9;
                    Actor.carriedId = -1;
                }
                EntityBehaviors.setTilesCollidable (true, a
                );
            }
            else
            {
                a.setState (
                    140
                );
            }
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setState (
                    142
                );
            }
        }
    }

    /**
     * For each visible type 60 actor with graphics 99, swaps its animation by overlap with this
     * actor. Overlapping without being fully inside turns 1 into 3 and 2 into 4; anything else
     * turns 3 back to 1 and 4 back to 2.
     */
    public static void alertNearby (int eventCode, Actor self)
    {
        if (eventCode == 0)
        {
            self.setAnimation (0);
        }
        if (eventCode == 2)
        {
            int count = GameWorld.visibleObjects.count;
            Actor a;
            for (int i = 0;
                i < count;
                ++i
            )
            {
                self.getBounds (Actor.boxA);
                if ((a = (Actor) GameWorld.visibleObjects.get (i)).typeId ==
                    60
                )
                {
                    a.getBounds (Actor.boxB);
                    if (a.graphicsId ==
                        99
                    )
                    {
                        // overlapping but not fully inside
                        boolean samePlane =
                        ByteGeometryUtil.rectsOverlap (Actor.boxA, Actor.boxB) &&
                            !ByteGeometryUtil.contains (
                            Actor.boxB, Actor.boxA);

                        // Other animation values are left unchanged in both branches.
                        if (samePlane)
                        {
                            if (a.animation == 1)
                            {
                                a.setAnimation (
                                    3
                                );
                            }
                            else if (a.animation == 2)
                            {
                                a.setAnimation (
                                    4
                                );
                            }
                        }
                        else
                        {
                            if (a.animation == 3)
                            {
                                a.setAnimation (
                                    1
                                );
                            }
                            else if (a.animation == 4)
                            {
                                a.setAnimation (
                                    2
                                );
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * At the node in vars[0], asks findPickup and stores the result in Actor.carriedId. Away from
     * the node, state 140 moves to 139. After the animation it goes to 139.
     */
    public static void pickUpItem (
        int eventCode,
        Actor a
    )
    {
        if (eventCode == 0)
        {
            Actor target;
            if ((target = ActorRegistry.getActor (
                a.vars[0]
            )) == null)
            {
                return;
            }
            if (a.position[0] ==
                target.position[0] &&
                a.position[1] ==
                target.position[1]
            )
            {
                // 0 or -2 means nothing to pick up: state 142 and carriedId -1. A positive id puts
                // that actor in state -7, plays 2 and makes tiles non-collidable. Other negative
                // results only make tiles non-collidable.
                if ((Actor.carriedId = a.findPickup ()) == 0 ||
                    Actor.carriedId == -2
                )
                {
                    a.setState (
                        142
                    );
                    Actor.carriedId = -1;
                }
                else
                {
                    if (Actor.carriedId > 0)
                    {
                        ActorRegistry.getActor
                            (Actor.carriedId).state =
                        -7;
                        a.playAnimation
                            (2);
                        EntityBehaviors.setTilesCollidable (false,
                            a
                        );
                    }
                    else
                    {
                        EntityBehaviors.setTilesCollidable (false,
                            a
                        );
                    }
                }
            }
            else
            {
                if (a.state ==
                    140
                )
                {
                    a.setState (
                        139
                    );
                }
            }
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setState (
                    139
                );
            }
        }
    }

    /**
     * On the first update tick goes to 160 and sets animation 0.
     */
    public static void sayLine (int eventCode, Actor a)
    {
        if (eventCode != 2)
        {
            return;
        }
        a.setState (
            160
        );
        a.setAnimation (
            0
        );
    }




    /**
     * Moves the actor with the direction keys inside the rectangle in vars[0..3], only while the
     * player is in state 35. If the player's bounds stop overlapping that rectangle, the actor
     * goes to 159 with animation 1.
     */
    public static void moveOnGrid (
        int eventCode,
        Actor a
    )
    {

        if (eventCode == 2)
        {
            if (GameWorld.player.state != 35)
            {
                return;
            }
            int speedX = 0,
                speedY = 0;
            int lastdir = -1;
            // the movement area is stored in vars[0..3]
            Actor.boxA[0] = a.vars[0];
            Actor.boxA[1] = a.vars[1];
            Actor.boxA[2] = a.vars[2];
            Actor.boxA[3] = a.vars[3];
            // boxA holds the area as (left, top, right, bottom) from vars[0..3], and boxB the
            // player's bounds.
            GameWorld.player.getBounds (
                Actor.boxB
            );
            if (ByteGeometryUtil.rectsOverlap (Actor.boxA,
                Actor.boxB
            ))
            {
                if (GameWorld.isKeyHeld (4))
                { //right
                    speedX = GameConstants.WALK_SPEED;
                    lastdir = 4;
                }
                else if (GameWorld.isKeyHeld (3))
                { //left
                    speedX = -GameConstants.WALK_SPEED;
                    lastdir = 3;
                }
                else if (GameWorld.isKeyHeld (1))
                { //up
                    speedY = -GameConstants.WALK_SPEED;
                    lastdir = 1;
                }
                else if (GameWorld.isKeyHeld (2))
                { //down
                    speedY = GameConstants.WALK_SPEED;
                    lastdir = 2;
                }
                // Same key priority as steerPlayerMove, at WALK_SPEED.
                if (lastdir != -1)
                {
                    if (speedX != 0 || speedY != 0)
                    {
                        a.setVelocity (
                            speedX, speedY
                        );
                        EntityBehaviors.notifyLinked (a);
                        EntityBehaviors.moveWithCollision (
                            a);
                    }
                    // Clamps the moved axis to the area. With vars[0] 50 and vars[2] 200, an x of
                    // 210 goes back to 200. The clamp uses the actor's position, while the overlap
                    // test above used the player's bounds.
                    if (speedX != 0)
                    {
                        int min = a.vars[0],
                            max = a.vars[2];
                        if (a.position[0] <
                            min)
                        {
                            a.setPosition (
                                min,
                                a.position[1],
                                false
                            );
                        }
                        else if (a.position[0] >
                            max)
                        {
                            a.setPosition (
                                max,
                                a.position[1],
                                false
                            );
                        }
                    }
                    if (speedY != 0)
                    {
                        int min = a.vars[1],
                            max = a.vars[3];
                        if (a.position[1] <
                            min)
                        {
                            a.setPosition (
                                a.position[0],
                                min,
                                false
                            );
                        }
                        else if (a.position[1] >
                            max)
                        {
                            a.setPosition (
                                a.position[0],
                                max,
                                false
                            );
                        }
                    }
                }
            }
            else
            {
                a.setState (
                    159
                );
                a.setAnimation (
                    1
                );
            }
        }
    }

    /**
     * Faces the player on entry and goes to 173 after 25 ticks, staying uninterruptible until it
     * leaves.
     */
    public static void facePlayerAndWait (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.lookAt (
                GameWorld.player
            );
            a.interruptible = false;
        }
        if (eventCode == 1)
        {
            a.interruptible = true;
        }
        if (eventCode == 2)
        {
            int dur = 25;
            if (a.stateTime >= dur)
            {
                a.setState (
                    173
                );
            }
        }
    }

    /**
     * Sets timer 0 to params[12] * 1000 and throws one bomb from 16 pixels above itself, aimed at
     * the player at THROW_SPEED, with its own team and power params[9]. Goes to 174 when the
     * animation ends.
     */
    public static void throwBomb (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.interruptible = false;
            a.setTimer (
                0,
                a.params[12] *
                1000
            );
            int throwX =
            a.position[0];
            int throwY =
            a.position[1];
            throwY -= 16;
            Actor bomb = ActorRegistry.spawn (
                1,
                a.graphicsId,
                116,

                throwX,
                throwY
            );
            bomb.setTarget (
                GameWorld.player.position[0],
                GameWorld.player.position[1]
            );
            bomb.setPower (
                a.params[9]
            );
            bomb.team =
            a.team;
            bomb.layer = 11;

            // The direction is taken from the spawn point, not from the actor's own position, so
            // it aims from where the bomb actually starts.
            int[] velocity =
            ByteGeometryUtil.makeScaledVector (
                GameWorld.player.position[0] -
                throwX, GameWorld.player.position[1] -
                throwY,
                false,
                GameConstants.THROW_SPEED
            );
            bomb.setVelocity (
                velocity[0], velocity[1]
            );

        }
        if (eventCode == 1)
        {
            a.interruptible = true;
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setState (
                    174
                );
            }
        }
    }

    /**
     * Goes to 64 once stateTime exceeds 60, that is, at tick 61.
     */
    public static void waitThenAdvance (
        int eventCode,
        Actor a
    )
    {
        if (eventCode == 2)
        {
            if (a.stateTime >
                60)
            {
                a.setState (64);
            }
        }
    }


    /**
     * While the player's bounds overlap this actor, each tick shifts the player in the direction
     * held in params[8]. 6 moves y up by params[10], 2 moves it down, 0 moves x right by
     * params[9], and 4 moves it left. Other values shift nothing, though setPosition still runs.
     */
    public static void pushBlock (
        int eventCode,
        Actor a
    )
    {
        if (eventCode == 2)
        {
            short dir = a.params[8],
                distX = a.params[9],
                distY = a.params[10];
            GameWorld.player.getBounds (Actor.boxA);
            a.getBounds (Actor.boxB);
            if (ByteGeometryUtil.rectsOverlap (Actor.boxA, Actor.boxB
            )
            )
            {
                // push the player in the configured direction
                if (dir == 6)
                {
                    GameWorld.player.position[1] -= distY;
                }
                else if (dir == 2)
                {
                    GameWorld.player.position[1] += distY;
                }
                else if (dir == 0)
                {
                    GameWorld.player.position[0] += distX;
                }
                else if (dir == 4)
                {
                    GameWorld.player.position[0] -= distX;
                }
                GameWorld.player.setPosition (
                    GameWorld.player.position[0],
                    GameWorld.player.position[1],
                    false
                );
            }
        }
    }

    /**
     * Travels a node path stored in params[9], at each node's params[3] speed. When the player
     * touches it while not in state 11, it becomes Actor.heldActor, puts the player in state 0 and
     * records its screen x in vars[1]. While held, with the player still in state 0, it holds that
     * screen x as the camera moves.
     */
    public static void followOwner (int eventCode, Actor a)
    {
        Actor target;
        if (eventCode == 0)
        {
            a.initParams (
                4
            );
            a.vars[0] = a.params[8];
        }
        if (eventCode == 2)
        {
            GameWorld.player.getBounds (Actor.boxA);
            a.getBounds (Actor.boxB);
            // Example while held: vars[1] 100, cameraX 400 and box width 20 give x = 100 + 400 -
            // 10 = 490.
            if (GameWorld.player.state == 0 &&
                Actor.heldActor == a)
            {
                // keep the same screen offset
                a.setPosition (
                    a.vars[1] +
                    GameWorld.cameraX - (
                    Actor.boxB[2] -
                    Actor.boxB[0]) /
                2,
                a.position[1],
                false
            );
            }
            else if (
                ByteGeometryUtil.rectsOverlap (Actor.boxA, Actor.boxB)
                && GameWorld.player.state != 11
            )
            {
                Actor.heldActor = a;
                GameWorld.player.setState (
                    0
                );
                // Screen x at pickup: x 500 with cameraX 400 stores 100.
                a.vars[1] =
                a.position[0] - GameWorld.cameraX;
            }
            else
            {
                if ((target = ActorRegistry.getActor (
                    a.params[9])) == null)
                {
                    return;
                }
                Actor next = target.nextNode ();
                short speed = target.params[3];
                // A null next node stops movement. Arrival stores the next node's id in params[9].
                if (next != null
                    &&
                    a.moveToward (
                    next.waypoint, ByteGeometryUtil.toFixed
                        (
                    speed
                    )))
                {
                    a.params[9] =
                    (short) next.id;
                }
            }

        }
    }

    /**
     * Keeps animation 104 set and attacks with params[9] on every tick; this script itself never
     * changes state.
     */
    public static void waitAndDrop (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setAnimation (
                104
            );
        }
        if (eventCode == 2)
        {
            a.setAnimation (
                104
            );

            a.updateAttack (
                a.params[9]
            );
        }
    }


    /**
     * Picks a turn animation from where the player is: 124 if the player is right of the bounds,
     * otherwise 132 if the player is above the actor, otherwise 128. Goes to 181 when it ends.
     * turnAndShoot uses 126, 134 and 130 for the same cases.
     */
    public static void turnTowardPlayer (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.getBounds (Actor.boxA);
            if (Actor.boxA[2] < GameWorld.player.position[0]
            )
            {
                a.playAnimation (
                    124
                );
            }
            else if (a.position[1] > GameWorld.player.position[1]
            )
            {
                a.playAnimation (
                    132
                );
            }
            else
            {
                a.playAnimation (
                    128
                );
            }
        }
        if (eventCode == 1)
        {
            a.interruptible = true;
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setState (181);
            }
        }
    }

    /**
     * Uses the same cases as turnTowardPlayer with animations 126, 134 and 130, attacks with
     * params[9] each tick, and goes to 179 when the animation ends.
     */
    public static void turnAndShoot (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {

            a.getBounds (Actor.boxA);
            if (Actor.boxA[2] < GameWorld.player.position[0]
            )
            {
                a.playAnimation (
                    126
                );
            }
            else if (a.position[1] > GameWorld.player.position[1]
            )
            {
                a.playAnimation (
                    134
                );
            }
            else
            {
                a.playAnimation (
                    130
                );
            }
        }
        if (eventCode == 1)
        {
            a.interruptible = true;
        }
        if (eventCode == 2)
        {
            a.updateAttack (
                a.params[9]
            );
            if (a.animationDone ())
            {
                a.setState (
                    179
                );
            }
        }
    }

    /**
     * On entry resets player vars[0] and vars[10] to 0 and vars[1] to -1, then plays 114. When it
     * ends, plays sound 10 and makes this actor invisible and inactive.
     */
    public static void resetState (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            GameWorld.player.vars[
                0
            ] = 0;
            GameWorld.player.vars[
                10
            ] = 0;
            GameWorld.player.vars[
                1
            ] = -1;
            a.playAnimation (
                114
            );
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                GameWorld.playSound (10);
                a.visible = false;
                a.active = false;
            }
        }
    }

    /**
     * Plays 137 if the player is above the actor, or 138 otherwise. At the end it goes to 182 if
     * dead, or 179 if not.
     */
    public static void cornerCheck (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            if (a.position[1] > GameWorld.player.position[1]
            )
            {
                a.playAnimation (
                    137
                );
            }
            else
            {
                a.playAnimation (
                    138
                );
            }
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                if (a.isDead ())
                {
                    a.setState (182);
                }
                else
                {
                    a.setState (179
                    );
                }
            }
        }
    }

    /**
     * Deactivates the actor and plays base + 1 on entry; setActive below reverses both.
     */
    public static void setInactive (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.active = false;
            a.setAnimation (
                a.params[3] + 1
            );
        }
    }

    /**
     * Activates the actor and plays the base animation on entry.
     */
    public static void setActive (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.active = true;
            a.setAnimation (
                a.params[3]
            );
        }
    }

    /**
     * Plays 21, waits 1000 on timer 0, then goes to 204.
     */
    public static void flashLight (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.playAnimation (21);
            a.startTimer (0, 1000);
        }
        if (eventCode == 2)
        {
            if (a.isTimerExpired (0))
            {
                a.setState (204);
            }
        }
    }

    /**
     * Plays 7 and, while 4000 on timer 0 runs, pushes the player left by params[17] in fixed
     * point. After the timer it goes to 199.
     */
    public static void recoilAndReturn (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.playAnimation (7);
            a.startTimer (0, 4000);
        }
        if (eventCode == 2)
        {

            Actor player = GameWorld.player;
            int pushX = 0;
            int pushY = 0;
            if (a.isTimerExpired (0))
            {
                a.setState (199);
            }
            else
            {
                // push the player back while the timer runs
                player.setVelocity (
                    -ByteGeometryUtil.toFixed
                        (a.params[17]),
                    0
                        );
                    pushX = player.velocity[0];
                    pushY = player.velocity[1];
            }
            // steerPlayerMove runs for the player, then the push is added to the velocity it
            // leaves. Push -p with steering v gives v - p. After expiry the push is 0.
            steerPlayerMove (2, player);
            int valueX = player.velocity[0] + pushX;
            int valueY = player.velocity[1] + pushY;

            player.setVelocity (valueX, valueY);
        }
    }

    /**
     * Fixes y at 230 on entry.
     */
    public static void fixGroundY (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.position[1] = 230;
        }
    }

    /**
     * Plays 0 and goes to 202 when it ends.
     */
    public static void stunSelf (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.playAnimation (0);
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setState (202);
            }
        }
    }

    /**
     * Plays 4 and goes to 200 when it ends.
     */
    public static void shakeScreen (int eventCode, Actor a)
    {

        if (eventCode == 0)
        {
            a.playAnimation (4);
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setState (200);
            }
        }
        if (eventCode == 3)
        {
            // Drawn at a fixed (60, 200) with no toScreen conversion, unlike spawnEffect.
            GameWorld.drawFrame (23, 11, GameWorld.graphics,
                                      60, 200, 0);
        }
    }

    /**
     * Creates an indicator actor and picks the lanes for the next volley. vars[3] holds the lane
     * pattern and vars[0] the mode. Event 2 keeps the indicator 60 right and 72 above the actor
     * and goes to 201 when its animation ends. Event 3 draws a warning on each chosen lane.
     */
    public static void spawnIndicator (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.playAnimation (4);
            Actor indicator = Actor.indicator =
            ActorRegistry.create (132);
            // handleAction runs type 132's event 0 on the new actor before the lines below
            // override its position, params, layer and graphics.
            StateHandlers.handleAction (132, 0,
                Actor.indicator);
            indicator.setPosition (a.position[0] + 60, a.position[1] -
                40, false);
            // A fresh 5-entry params array replaces the one create gave.
            indicator.params = new short[5];

            indicator.groupId = GameWorld.tileMap.id;
            indicator.layer = 13;
            indicator.overlay = true;
            indicator.graphicsId = 23;
            indicator.params[1] = 23;
            // choose which lanes to attack
            if (a.vars[1] == 0)
            {
                // vars[3] codes 0, 1 and 2 each mean one lane. 3 means lanes 0 and 1, 4 means
                // lanes 0 and 2, and 5 means lanes 1 and 2, as the draw code and fireVolley decode
                // it.
                a.vars[3] = (short)
                    GameWorld.randomRange (
                    0,
                    2
                );
            }
            else if (a.vars[1] == 1)
            {
                if (a.vars[2] == 0)
                {
                    a.vars[3] = (short)
                        GameWorld.randomRange (
                        0,
                        5
                    );
                    // vars[2] of 1 marks that the random pick was made. pulseWait clears it to 0.
                    a.vars[2] = 1;
                }
                else if (a.vars[2] == 1)
                {
                    // 5 - vars[3] gives the complement: 0 (lane 0) becomes 5 (lanes 1 and 2), 1
                    // becomes 4, and 3 becomes 2. The second volley covers exactly the lanes the
                    // first one spared.
                    a.vars[3] = (short) (5 -
                    a.vars[3]
                    );
                }
            }
            // vars[0] is 0 in mode vars[1] 0 and 1 otherwise. It chooses indicator animation 16 +
            // vars[3] or 11, and in fireVolley it chooses the flame animation and power.
            if (a.vars[1] == 0)
            {
                a.vars[0] = 0;
            }
            else
            {
                a.vars[0] = 1;
            }
            if (a.vars[0] == 0)
            {
                indicator.playAnimation (16 +
                    a.vars[3]);
            }
            else
            {
                indicator.playAnimation (11);
            }

        }
        if (eventCode == 1)
        {
            // Event 2 reads Actor.indicator without a null check, so it relies on event 0 having
            // set it and event 1 not having run since.
            Actor.indicator = null;
        }
        if (eventCode == 2)
        {
            Actor indicator;
            indicator = Actor.indicator;
            // Entry places the indicator 40 above the actor; updates keep it 72 above.
            indicator.setPosition (a.position[0] + 60, a.position[1] -
                40 - 32, false);
            if (indicator.animationDone ())
            {
                indicator.visible = false;
                a.setState (201);
            }
        }
        if (eventCode == 3)
        {
            // Each lane in the pattern gets a warning at x 130 and that lane's y minus 90.
            if (a.vars[3] == 0 ||
                a.vars[3] == 3 ||
                a.vars[3] == 4)
            {
                GameWorld.drawFrame (33, 60,
                               GameWorld.graphics,
                                          130, GameConstants.LANE_Y[0] - 90,
                                          0);
            }
            if (a.vars[3] == 1 ||
                a.vars[3] == 3 ||
                a.vars[3] == 5)
            {
                GameWorld.drawFrame (33, 60,
                               GameWorld.graphics,
                                          130, GameConstants.LANE_Y[1] - 90,
                                          0);
            }
            if (a.vars[3] == 2 ||
                a.vars[3] == 4 ||
                a.vars[3] == 5)
            {
                GameWorld.drawFrame (33, 60,
                               GameWorld.graphics,
                                          130, GameConstants.LANE_Y[2] - 90,
                                          0);
            }
        }
    }

    /**
     * Fires flames along the lanes spawnIndicator chose. Each chosen lane gets a flame 80 right of
     * the actor at that lane's y, moving right at params[11] toward x + 960. Event 1 advances the
     * cycle in vars[1]. Event 2 picks the next state once the animation ends. Event 3 draws on the
     * spared lanes in mode 1. Event 13 goes to 198.
     */
    public static void fireVolley (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.playAnimation (5);
            // lanes selected by vars[3]
            boolean[] lanes = {
                false, false, false
            };
            if (a.vars[3] == 0 ||
                a.vars[3] == 3 ||
                a.vars[3] == 4)
            {
                lanes[0] = true;
            }
            if (a.vars[3] == 1 ||
                a.vars[3] == 3 ||
                a.vars[3] == 5)
            {
                lanes[1] = true;
            }
            if (a.vars[3] == 2 ||
                a.vars[3] == 4 ||
                a.vars[3] == 5)
            {
                lanes[2] = true;
            }

            // Mode vars[0] 0 uses animation 19 and power params[9]; mode 1 uses 14 and params[10].
            int flameAnim = a.vars[0] == 0 ? 19 : 14;
            int spawnX = a.position[0] + 80;
            for (int i = 0;
                i < 3;
                ++i
            )
            {
                if (lanes[i])
                {
                    int flameY = GameConstants.LANE_Y[i];
                    Actor flame = ActorRegistry.spawn (
                        5, 23,
                        flameAnim, spawnX, flameY
                    );
                    flame.layer = 11;
                    // Each flame keeps the shooter's id in vars[9].
                    flame.vars[9] = a.id;
                    flame.setTarget (
                        a.position[0] + 960,
                        flameY
                    );
                    flame.setPower (
                        a.vars[0] == 0
                        ? a.params[9]
                        : a.params[10]
                    );
                    flame.team =
                    a.team;
                    // The vector (320, 0) only sets the direction; its length becomes
                    // toFixed(params[11]).
                    int[] movVector =
                        ByteGeometryUtil.makeScaledVector (
                        320, 0, false,
                        ByteGeometryUtil.toFixed (a.params[11]));
                    flame.setVelocity (movVector[0], movVector[1]);
                }
            }
        }
        if (eventCode == 1)
        {
            // Cycle on exit: vars[1] 0 becomes 1. vars[1] 1 returns to 0 only once vars[2] is 1,
            // meaning the random pick was made.
            if (a.vars[1] == 0)
            {
                a.vars[1] = 1;
            }
            else if (a.vars[1] == 1)
            {
                if (a.vars[2] == 1)
                {
                    a.vars[1] = 0;
                }
            }
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                // vars[1] 0 goes to 203. vars[1] 1 goes to 200 with vars[2] 0, or to 203 with
                // vars[2] 1.
                if (a.vars[1] == 0)
                {
                    a.setState (203);
                }
                else if (a.vars[1] == 1)
                {
                    if (a.vars[2] == 0)
                    {
                        a.setState (200);
                    }
                    else if (a.vars[2] == 1)
                    {
                        a.setState (203);
                    }

                }
            }
        }
        if (eventCode == 3)
        {
            boolean[] lanes = {
                false, false, false
            };
            if (a.vars[3] == 0 ||
                a.vars[3] == 3 ||
                a.vars[3] == 4)
            {
                lanes[0] = true;
            }
            if (a.vars[3] == 1 ||
                a.vars[3] == 3 ||
                a.vars[3] == 5)
            {
                lanes[1] = true;
            }
            if (a.vars[3] == 2 ||
                a.vars[3] == 4 ||
                a.vars[3] == 5)
            {
                lanes[2] = true;
            }
            // fire on the lanes that are not attacked
            if (a.vars[0] ==
                1)
            {
                for (int lane = 0;
                    lane < 3;
                    ++lane
                    )
                {
                    if (!lanes[lane])
                    {
                        int laneY =
                        GameConstants.LANE_Y[lane];
                        GameWorld.drawSpriteAnim (
                            23, 12,
                            a.stateTime, 60, laneY, 0
                        );
                    }
                }
            }
        }
        if (eventCode == 13)
        {
            a.setState (198);
        }

    }

    /**
     * Clears vars[2] so the next spawnIndicator cycle makes a fresh random pick. Plays 10 and goes
     * to 205 after params[13] on timer 0.
     */
    public static void pulseWait (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.vars[2] = 0;
            a.playAnimation (10);
            a.startTimer (
                0,
                a.params[13]
            );
        }
        if (eventCode == 2)
        {
            if (a.isTimerExpired (0))
            {
                a.setState (205);
            }
        }
    }

    /**
     * Sets animation 0, waits params[15] on timer 0, then goes to 199.
     */
    public static void waitRecover (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setAnimation (0);
            a.startTimer (
                0,
                a.params[15]
            );
        }
        if (eventCode == 2)
        {
            if (a.isTimerExpired (0))
            {
                a.setState (199);
            }
        }
    }

    /**
     * Fixes y at 230, plays 2, and goes to 196 when it ends.
     */
    public static void dropFromAir (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.position[1] = 230;
            a.playAnimation (2);
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setState (196);
            }
        }
    }

    /**
     * Plays 1 and goes to 206 when it ends.
     */
    public static void fadeOut (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.playAnimation (1);
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setState (206);
            }
        }
    }

    /**
     * Stores randomRange(2, 4) in vars[6], the count that dashToTarget decrements. Waits
     * params[16] on timer 0, then goes to 207. Event 7 sets Actor.anyVisible.
     */
    public static void spawnRain (int eventCode, Actor a)
    {

        if (eventCode == 0)
        {
            a.setAnimation (21);
            a.startTimer (0,
                       a.params[16]);
            a.vars[6] =
            GameWorld.randomRange (2, 4);
        }
        if (eventCode == 2)
        {
            if (a.isTimerExpired (0))
            {
                a.setState (207);
            }
        }
        if (eventCode == 7)
        {
            Actor.anyVisible = true;
        }
    }

    /**
     * Records the player's grid cell in vars[7] and vars[8] on entry, waits 3000 on timer 0, then
     * goes to 208. Event 3 draws a marker at that cell and drawFrame(33, 60) 30 to the right and
     * 40 above it. Event 7 sets Actor.anyVisible.
     */
    public static void trackPlayerLocation (
        int eventCode,
        Actor a
    )
    {

        if (eventCode == 0)
        {
            a.vars[7] =
            GameWorld.toGridX (GameWorld.player.position[0]);
            a.vars[8] =
            GameWorld.toGridY (GameWorld.player.position[1]);
            a.setAnimation (21);
            a.startTimer (0,
                       3000);
        }
        if (eventCode == 2)
        {
            if (a.isTimerExpired (0))
            {
                a.setState (208);
            }
        }
        if (eventCode == 3)
        {
            a.drawMarker (a.vars[7],
                       a.vars[8],
                       2);
            GameWorld.drawFrame (33, 60, GameWorld.graphics,
                                      a.vars[7] +
                30, a.vars[8] - 40, 0);
        }
        if (eventCode == 7)
        {
            Actor.anyVisible = true;
        }
    }

    /**
     * Decrements vars[6] on entry, stands on the grid cell from vars[7..8] and attacks with 30
     * each tick. When the animation ends it goes to 207 while vars[6] is above 0, or to 204
     * otherwise. With vars[6] 2, the first entry leaves 1 and ends in 207; a second entry here
     * leaves 0 and ends in 204.
     */
    public static void dashToTarget (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {

            a.vars[6]--;
            a.setPosition (GameWorld.fromGridX (a.vars[7]),
                          GameWorld.fromGridY (a.vars[8]),
                          false);
            a.playAnimation (74);
        }
        if (eventCode == 2)
        {
            // The cell position is set again on every tick, not only on entry.
            a.setPosition (GameWorld.fromGridX (a.vars[7]),
                          GameWorld.fromGridY (a.vars[8]),
                          false);
            a.updateAttack (30);
            if (a.animationDone ())
            {
                if (a.vars[6] > 0)
                {
                    a.setState (207);
                }
                else
                {
                    a.setState (204);
                }
            }
        }
    }

    /**
     * Plays 31. When it ends, goes to 216 with vars[0] at 0, which endFight reads as the 217
     * branch.
     */
    public static void endGuard (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.playAnimation (31);
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setState (216);
                a.vars[0] = 0;
            }
        }
        // Event 13, which rageLoop treats as the player's hit, refills health to Actor.maxHealth
        // here, so health stays full through this state.
        if (eventCode == 13)
        {
            a.health = Actor.maxHealth;
        }
    }

    /**
     * Waits 1000 on timer 0, then goes to 218 if vars[0] is 1 (set by finishSequence) or to 217
     * otherwise (vars[0] is reset to 0 by endGuard, endSpin and rageLoop). Event 13 refills
     * health.
     */
    public static void endFight (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setAnimation (31);
            a.startTimer (0, 1000);
        }
        if (eventCode == 2)
        {
            if (a.isTimerExpired (0))
            {
                if (a.vars[0] ==
                    1)
                {
                    a.setState (218);
                }
                else
                {
                    a.setState (217);
                }

            }
        }
        if (eventCode == 13)
        {
            a.health = Actor.maxHealth;
        }
    }

    /**
     * Plays 32, then 33 with sound 5. When 33 ends, goes to 216 with vars[0] set to 1. Event 13
     * refills health.
     */
    public static void finishSequence (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.playAnimation (32);
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                if (a.animation == 32)
                {
                    a.playAnimation (33);
                    GameWorld.playSound (5, 20);
                    // wake the linked actors that are still inactive
                    Actor linked;
                    short linkId;
                    if ((linkId =
                        a.params[11]) >
                        0
                    )
                    {
                        if (!(linked = GameWorld.objects[
                                linkId]).active)
                        {
                            // An inactive linked actor, from params[11] and then params[12], gets
                            // its type's event 0 handler before activate, as spawnIndicator does
                            // for a new actor. Ids of 0 or below are skipped.
                            StateHandlers.handleAction (linked.typeId, 0, linked
                                                       );
                            linked.activate ();
                        }

                    }
                    if ((linkId =
                        a.params[12]) >
                    0)
                    {
                        if (!(linked =
                                GameWorld.objects[linkId]).
                            active)
                        {
                            StateHandlers.handleAction (linked.typeId, 0, linked
                                                       );
                            linked.activate ();
                        }

                    }
                }
                else
                {
                    a.setState (216);
                    a.vars[0] = 1;
                }
            }
        }
        if (eventCode == 13)
        {
            a.health = Actor.maxHealth;
        }
    }

    /**
     * Plays 34. When it ends, spawns 11 particle bursts: one at the player, then 2, 5 and 3 at
     * random points with x 832 to 1071 in three y bands from 768 to 1022. It then plays 35 and
     * goes to 220 when that ends. Event 13 refills health.
     */
    public static void blastBurst (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.playAnimation (34);
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                if (a.animation == 34)
                {
                    // explosion at the player, then scattered across the area
                    Actor.spawnParticles (24, 0,
                              GameWorld.player.position[0],
                              GameWorld.player.position[1],
                              10, 20, 1000);
                    for (int i = 0;
                        i <
                    2;
                        ++i
                    )
                    {
                        Actor.spawnParticles (24, 0,
                                  GameWorld.randomRange (
                            832, 1071),
                                  GameWorld.randomRange (
                            768, 853),
                                  10, 20, 1000);
                    }
                    for (int i = 0;
                        i <
                    5;
                        ++i
                    )
                    {
                        Actor.spawnParticles (24, 0,
                                  GameWorld.randomRange (
                            832, 1071),
                                  GameWorld.randomRange (
                            853, 937),
                                  10, 20, 1000);
                    }
                    for (int i = 0;
                        i <
                    3;
                        ++i
                    )
                    {
                        Actor.spawnParticles (24, 0,
                                  GameWorld.randomRange (
                            832, 1071),
                                  GameWorld.randomRange (
                            937,
                            1022),
                                  10, 20, 1000);
                    }
                    a.playAnimation (35);
                }
                else
                {
                    a.setState (220);
                }

            }
        }
        if (eventCode == 13)
        {
            a.health = Actor.maxHealth;
        }
    }

    public static void endSpin (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.playAnimation (38);
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setState (216);
                a.vars[0] = 0;
            }
        }
        if (eventCode == 13)
        {
            a.health = Actor.maxHealth;
        }
    }

    /**
     * Plays 79 and then loops 41, with timer 1 set from params[10] limiting the loop. After expiry
     * it plays 80, and the end of 80 goes to 216. Event 13 subtracts the player's params[6] from
     * health. Each surviving hit plays 38, blinks for 20 and counts in vars[3]. The fifth hit, or
     * death via 221, ends the loop.
     */
    public static void rageLoop (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.playAnimation (79);
            a.startTimer (1, a.params[10]);
            a.vars[3] =
            0;
        }
        if (eventCode == 2)
        {
            if (a.isTimerExpired (1))
            {
                a.playAnimation (80);
            }
            if (a.animationDone ())
            {
                if (a.animation == 79)
                {
                    a.setAnimation (41);
                }
                else if (a.animation == 38)
                {
                    // After a hit animation 38, the loop resumes with 41 unless timer 1 has run
                    // out.
                    if (a.isTimerExpired (1))
                    {
                        a.setState (216);
                    }
                    else
                    {
                        a.setAnimation (41);
                    }
                }
                else if (a.animation == 80)
                {
                    a.setState (216);
                }
            }
        }
        if (eventCode == 13)
        {
            // take damage from the player's attack
            a.health -= GameWorld.player.params[
                6];
            GameWorld.playSound (11);
            if (a.health > 0)
            {
                a.vars[3]++;
                a.playAnimation (38);
                a.setBlink (20);
                // Example: health 50 and player power 8 leave 42, 34, 26, 18 and 10. The fifth hit
                // brings vars[3] to 5, and the actor goes to 216 while still alive.
                if (a.vars[3] >=
                    5)
                {
                    a.setState (216);
                }
                // vars[0] 0 sends endFight to 217.
                a.vars[0] = 0;
            }
            else
            {
                a.setState (221);
            }

        }
    }

    /**
     * Sets animation 39. When it ends, raises event 2 and destroys the actor. Event 1 clears
     * Actor.focusId.
     */
    public static void deathWait (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {

            a.setAnimation (
                39);
        }
        if (eventCode == 1)
        {
            Actor.focusId = -1;
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.raiseEvent (2);
                a.destroy ();
            }
        }
    }

    /**
     * Plays the base animation. While the player faces it, a key 5 press with a hide spot near and
     * zero cooldown is consumed and puts the player in 46. When the player's 46 animation
     * finishes, the player goes to 33 and this actor to 280.
     */
    public static void chaseAndTag (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setAnimation (
                a.params[3]
            );
        }
        if (eventCode == 2)
        {
            if
            (EntityBehaviors.isPlayerFacing (a)
            )
            {
                if (GameWorld.isKeyPressed (5) &&
                    Actor.hideSpotNear && Actor.hideCooldown ==
                    0)
                {
                    GameWorld.consumeKey (5);
                    if (46 !=
                        GameWorld.player.state)
                    {
                        GameWorld.player.setState (
                            46
                        );
                    }
                }
                if (46 ==
                    GameWorld.player.state
                    &&
                    GameWorld.player.animationDone ())
                {
                    GameWorld.player.setState (33
                    );
                    a.setState (280
                    );
                }
            }
        }
    }

    /**
     * Plays 6 if the current animation is 0, or 7 if it is 2, and leaves any other unchanged. Goes
     * to 278 when the animation ends.
     */
    public static void stepBack (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            if (a.animation == 0)
            {
                a.playAnimation (6);
            }
            if (a.animation == 2)
            {
                a.playAnimation (7);
            }
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setState (
                    278
                );
            }
        }
    }

    /**
     * Plays base + 1. When it ends, raises event 7 and then destroys the actor.
     */
    public static void exitFrame (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.setAnimation (
                a.params[3] + 1
            );
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.raiseEvent (
                    7
                );
                a.destroy ();
            }
        }
    }

    /**
     * Waits on timer 0 for the duration held in vars[3], then goes to 282. Event 3 draws sprite 0.
     */
    public static void countdownTimer (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {

            a.startTimer (
                0,
                a.vars[3]
            );
        }
        if (eventCode == 2)
        {
            if (a.isTimerExpired (0))
            {
                a.setState (
                    282
                );
            }
        }
        if (eventCode == 3)
        {
            a.drawSprite (0);
        }
    }

    /**
     * Shrinks vars[0] by vars[1] per tick, stopping at 0 and going to 283 there. While the actor
     * can reach the player, its attack box is raised by vars[0], and an overlap with the player's
     * body box hits the player for params[4] with DRAIN_FORCE. vars[0] 30 with vars[1] 4 reaches 0
     * after 8 ticks.
     */
    public static void drainHealth (int eventCode, Actor a)
    {
        if (eventCode == 2)
        {
            a.vars[0] -= a.vars[1];
            if (a.vars[0] < 0)
            {
                a.vars[0] =
                0;
            }
            if (a.vars[0] == 0)
            {
                a.setState (
                    283
                );
            }
            if (a.canReach (GameWorld.player))
            {
                GameWorld.player.getBodyBox (Actor.boxA);
                a.getAttackBoxes (Actor.boxB);
                // Subtracting vars[0] raises the box by that many pixels, so as vars[0] shrinks,
                // the box moves down toward its unshifted place.
                Actor.boxB[1] -= a.vars[0];
                Actor.boxB[3] -= a.vars[0];
                if (ByteGeometryUtil.rectsOverlap (Actor.boxA,
                                               Actor.boxB))
                {
                    GameWorld.player.takeHit (a,
                                                  a.params[4],
                                                  GameConstants.DRAIN_FORCE);
                }
            }
        }
        if (eventCode == 3)
        {
            a.drawSprite (0);
        }
    }

    /**
     * Plays the animation numbered one after the current one and goes to 284 when it ends.
     */
    public static void nextFrame (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.playAnimation (
                a.animation + 1
            );
        }
        if (eventCode == 2)
        {
            if (a.animationDone ())
            {
                a.setState (
                    284
                );
            }
        }
    }

    /**
     * Destroys the actor as soon as the state is entered.
     */
    public static void destroyOnEnter (int eventCode, Actor a)
    {
        if (eventCode == 0)
        {
            a.destroy ();
        }
    }


}
