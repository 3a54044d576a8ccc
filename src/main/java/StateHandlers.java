/**
 * Runs per-actor behaviour through two integer-keyed dispatchers: handleState switches on an
 * actor's state code and handleAction on its type code, and each receives a phase code that
 * chooses which part runs. Many codes forward unchanged to ActorScripts or TypeBehaviors; the rest
 * are written inline and work by changing the actor and static fields of Actor and GameWorld.
 * Several type handlers call handleState with the actor's current state from their update or draw
 * phase, so a type's per-frame work surrounds the state's work. Static fields on Actor, such as
 * the sway, pan, grab and platform values, carry data from one phase or update to the next and are
 * shared by every actor that reaches that code.
 */
public final class StateHandlers implements GameConstants
{
    /**
     * Runs the behaviour of an actor state for one phase:
     * 0 enter, 1 leave, 2 update, 3 draw.
     */
    public static void handleState(int state, int phase, final Actor self) {
        // Each case returns, so no case falls into the next; state codes with no case, and cases
        // with an empty body, ignore every phase. Within a case the phase tests are separate ifs,
        // so a state change made inside one phase does not stop the rest of that call from
        // running.
        switch (state) {
            // State 0 makes this actor follow Actor.heldActor while keys 3 and 4 are alternated:
            // stats[3] counts valid presses, stats[4] holds the last key counted, stats[2] is the
            // goal and timer 0 limits the time.
            case 0: {
                if (phase == 0) {
                    self.setAnimation(130);
                    // The goal is fixed at three presses, and the time limit comes from the held
                    // actor's params[8] multiplied by 1000 for timer 0, so params[8] of 4 gives a
                    // timer of 4000. Actor.heldActor must be set before this state is entered,
                    // since both enter and update read it.
                    self.stats[2] = 3;
                    self.stats[5] = Actor.heldActor.params[8];
                    self.setTimer(0, 1000 * self.stats[5]);
                }
                if (phase == 1) {
                    // Clearing the counter on leave makes each new entry start counting from zero.
                    self.stats[3] = 0;
                }
                if (phase == 2) {
                    // Timer expiry changes to state 11, yet the remainder of this update still
                    // runs because there is no return, so a press counted in the same update can
                    // still complete the sequence and switch to state 2.
                    if (self.isTimerExpired(0)) {
                        self.setState(11);
                    }
                    // The held actor's position is copied into stats[6] and stats[7] on each
                    // update, and both axes then move toward it through ByteGeometryUtil.approach
                    // with a step argument of 2.
                    self.stats[6] = Actor.heldActor.position[0];
                    self.stats[7] = Actor.heldActor.position[1];
                    self.setPosition(ByteGeometryUtil.approach(self.position[0], 2, self.stats[6]), ByteGeometryUtil.approach(self.position[1], 2, self.stats[7]), false);
                    // Count alternating left/right key presses
                    if (self.stats[4] == 0) {
                        // From stats[4] of 0 either key counts; after that only the opposite key
                        // counts, so repeating one key adds nothing, and the sequence 3, 3, 4, 3
                        // counts three presses. Both tests here are plain ifs, so pressing 3 and 4
                        // together from the start counts two at once.
                        if (GameWorld.isKeyPressed(3)) {
                            self.stats[4] = 3;
                            ++self.stats[3];
                        }
                        if (GameWorld.isKeyPressed(4)) {
                            self.stats[4] = 4;
                            ++self.stats[3];
                        }
                    }
                    else if (self.stats[4] == 3) {
                        if (GameWorld.isKeyPressed(4)) {
                            self.stats[4] = 4;
                            ++self.stats[3];
                        }
                    }
                    else if (self.stats[4] == 4 && GameWorld.isKeyPressed(3)) {
                        self.stats[4] = 3;
                        ++self.stats[3];
                    }
                    // Reaching the goal sends the held actor to state 178 before Actor.heldActor
                    // is cleared, because that field is the only handle on it here; this actor
                    // then moves to state 2.
                    if (self.stats[3] == self.stats[2]) {
                        Actor.heldActor.setState(178);
                        Actor.heldActor = null;
                        self.setState(2);
                    }
                }
                if (phase == 3) {
                    // Graphic 33 is drawn twice, with second arguments 3 and 5, placed 26 screen
                    // units left and right of the actor and 15 above it.
                    GameWorld.drawSpriteAnim(33, 3, GameWorld.currentTime, GameWorld.toScreenX(self.position[0]) - 26, GameWorld.toScreenY(self.position[1]) - 15, 0);
                    GameWorld.drawSpriteAnim(33, 5, GameWorld.currentTime, GameWorld.toScreenX(self.position[0]) + 26, GameWorld.toScreenY(self.position[1]) - 15, 0);
                }
                return;
            }
            case 1: {
                // While GameWorld.inputQueue is non-null every phase of state 1 is skipped,
                // including enter, so the animation and the stop are applied only if the queue is
                // empty when the state begins.
                if (GameWorld.inputQueue == null) {
                    if (phase == 0) {
                        self.setAnimation(104);
                        self.setVelocity(0, 0);
                    }
                    if (phase == 2) {
                        // A dead actor opens screen 10 and returns before the direction check, so
                        // it cannot start moving again from here.
                        if (self.isDead()) {
                            GameWorld.openScreen(10);
                            return;
                        }
                        if (Actor.isDirectionKeyHeld()) {
                            self.setState(2);
                        }
                    }
                }
                return;
            }
            case 2: {
                // State 2 hands every phase to ActorScripts.steerPlayerMove; state 0 switches here
                // once its key sequence is complete.
                ActorScripts.steerPlayerMove(phase, self);
                return;
            }
            case 6: {
                // State 6 moves to state 1 on its first update and does nothing else.
                if (phase == 2) {
                    self.setState(1);
                }
                return;
            }
            // State 10 reacts to a hit: Actor.lastAttacker and Actor.lastHitForce must be set
            // before entry, since enter applies the knockback from them. Each update applies
            // friction until the animation ends, then picks state 11 for a dead actor or state 1
            // otherwise.
            case 10: {
                if (phase == 0) {
                    self.knockBackFrom(Actor.lastAttacker, Actor.lastHitForce);
                    GameWorld.playSound(12);
                    self.setMood(146);
                }
                if (phase == 2) {
                    EntityBehaviors.applyFriction(self);
                    if (self.animationDone()) {
                        if (self.isDead()) {
                            self.setState(11);
                        }
                        else {
                            self.setState(1);
                        }
                    }
                }
                return;
            }
            case 11: {
                // State 11 sets mood 109 and, once its animation ends, clears active, plays sound
                // 10 and opens screen 10.
                if (phase == 0) {
                    self.setMood(109);
                }
                if (phase == 2 && self.animationDone()) {
                    self.active = false;
                    GameWorld.playSound(10);
                    GameWorld.openScreen(10);
                }
                return;
            }
            // State 14 accumulates a sway value until it passes a limit: enter zeroes swayOffset
            // and swayTotal, picks a starting swayStep of +5 or -5 by comparing a random value in
            // 0..10000 with 5000, and sets swayLimit to 450 when facing direction 0 or -450
            // otherwise.
            case 14: {
                if (phase == 0) {
                    Actor.swayOffset = 0;
                    Actor.swayStep = (GameWorld.randomRange(0, 10000) > 5000) ? 5 : -5;
                    Actor.swayTotal = 0;
                    Actor.swayDone = false;
                    self.setAnimFrame(9);
                    Actor.swayLimit = ((self.direction == 0) ? 450 : -450);
                }
                if (phase == 2) {
                    if (!Actor.swayDone) {
                        // Key 3 sets the step to -5 and key 4 to +5; with neither held the
                        // previous step continues. The offset is clamped to -50..50 and added to
                        // the total on each update. Starting at step +5 with no keys, offsets run
                        // 5, 10 up to 50, the total is 275 after ten updates, and adding 50 per
                        // update passes 1000 at 1025 after 25 updates.
                        if (GameWorld.isKeyPressed(3)) {
                            Actor.swayStep = -5;
                        }
                        else if (GameWorld.isKeyPressed(4)) {
                            Actor.swayStep = 5;
                        }
                        Actor.swayOffset += Actor.swayStep;
                        if (Actor.swayOffset > 50) {
                            Actor.swayOffset = 50;
                        }
                        else if (Actor.swayOffset < -50) {
                            Actor.swayOffset = -50;
                        }
                        Actor.swayTotal += Actor.swayOffset;
                        // Once the total leaves -1000..1000 swayDone stays true, because this
                        // block is then skipped and nothing else in this state clears it.
                        Actor.swayDone = (Actor.swayTotal > 1000 || Actor.swayTotal < -1000);
                    }
                    // The horizontal velocity is set to swayLimit on every update, before and
                    // after the sway ends, and finishStep is called on each update once swayDone
                    // is true.
                    self.setVelocity(Actor.swayLimit, 0);
                    if (Actor.swayDone) {
                        self.finishStep();
                    }
                }
                return;
            }
            case 15: {
                // State 15 waits for mood 107 to finish and then switches to the state stored in
                // argValue, which must be set before entry.
                if (phase == 0) {
                    self.setMood(107);
                }
                if (phase == 2 && self.animationDone()) {
                    self.setState(self.argValue);
                }
                if (phase == 3) {
                    // The draw phase fills Actor.tmpRect from this actor and draws the current
                    // graphic and sprite frame of GameWorld.objects[Actor.selfIndex] 70 screen
                    // units above this actor's position.
                    self.fillRect(Actor.tmpRect);
                    final Actor shownActor = GameWorld.objects[Actor.selfIndex];
                    GameWorld.drawSpriteAnim(shownActor.graphicsId, shownActor.spriteFrame, GameWorld.currentTime, GameWorld.toScreenX(self.position[0]), GameWorld.toScreenY(self.position[1]) - 70, 0);
                }
                return;
            }
            case 16: {
                return;
            }
            case 30: {
                // States 30 and 31 fill tiles once on enter, using params[8] and params[9]
                // respectively, and do nothing in later phases; type 64 assigns state 30 directly
                // at init.
                if (phase == 0) {
                    EntityBehaviors.fillTiles(self.params[8], self);
                }
                return;
            }
            case 31: {
                if (phase == 0) {
                    EntityBehaviors.fillTiles(self.params[9], self);
                }
                return;
            }
            case 32: {
                // State 32 uses the same knockback inputs as state 10 and plays animation
                // params[3] + 1; its update applies friction, notifies linked actors and moves
                // with collision, and this case makes no transition out of the state.
                if (phase == 0) {
                    self.knockBackFrom(Actor.lastAttacker, Actor.lastHitForce);
                    self.setAnimation(self.params[3] + 1);
                }
                if (phase == 2) {
                    EntityBehaviors.applyFriction(self);
                    EntityBehaviors.notifyLinked(self);
                    EntityBehaviors.moveWithCollision(self);
                }
                return;
            }
            case 33: {
                // State 33 is the standing state of the type that registers itself as
                // GameWorld.player: enter stops movement, clears busy, uses frame 6 during battle
                // or trial and resets the selection. Type 46 is redirected to state 1, and
                // resetSelection still runs after that redirect.
                if (phase == 0) {
                    self.setVelocity(0, 0);
                    self.busy = false;
                    if (Actor.inBattle || Actor.inTrial) {
                        self.setAnimFrame(6);
                    }
                    if (self.typeId == 46) {
                        self.setState(1);
                    }
                    Actor.resetSelection();
                }
                if (phase == 2) {
                    if (self.isDead()) {
                        GameWorld.openScreen(10);
                        return;
                    }
                    // Any of the eight movement keys starts state 35. The branches below then only
                    // change facing: key 3 faces 4, key 4 faces 0, key 1 faces 6 and key 2 faces
                    // 2, each only if not already facing that way; the final else covers diagonal
                    // keys and an unchanged facing by setting state 35 again.
                    if (GameWorld.isKeyHeld(4) || GameWorld.isKeyHeld(3) || GameWorld.isKeyHeld(1) || GameWorld.isKeyHeld(2) || GameWorld.isKeyHeld(15) || GameWorld.isKeyHeld(13) || GameWorld.isKeyHeld(7) || GameWorld.isKeyHeld(9)) {
                        self.setState(35);
                        if (GameWorld.isKeyHeld(3) && self.direction != 4) {
                            self.setDirection(4);
                        }
                        else if (GameWorld.isKeyHeld(4) && self.direction != 0) {
                            self.setDirection(0);
                        }
                        else if (GameWorld.isKeyHeld(1) && self.direction != 6) {
                            self.setDirection(6);
                        }
                        else if (GameWorld.isKeyHeld(2) && self.direction != 2) {
                            self.setDirection(2);
                        }
                        else {
                            self.setState(35);
                        }
                        if (Actor.inBattle || Actor.inTrial) {
                            self.setAnimFrame(6);
                        }
                    }
                    // Key 5 starts state 36 only when params[11] is 1 and no battle is running;
                    // tryUseItem is still called afterwards on each update that reaches this
                    // point.
                    if (self.params[11] == 1 && GameWorld.isKeyPressed(5) && !Actor.inBattle) {
                        self.setState(36);
                    }
                    EntityBehaviors.tryUseItem(self);
                }
                return;
            }
            case 34: {
                // State 34 follows damage: sound 8 plays on entry unless Actor.skipExit is set or
                // the type is 45, and skipExit is cleared on every entry, so it silences one entry
                // at most.
                if (phase == 0) {
                    if (!Actor.skipExit && self.typeId != 45) {
                        GameWorld.playSound(8);
                    }
                    Actor.skipExit = false;
                }
                if (phase == 1) {
                    // Leaving closes any open dialog by clearing GameWorld.dialogOpen.
                    GameWorld.dialogOpen = false;
                }
                if (phase == 2) {
                    // Friction slows the knockback until the animation finishes, then a dead actor
                    // goes to state 54 and a living one back to state 33.
                    EntityBehaviors.applyFriction(self);
                    if (self.animationDone()) {
                        if (self.isDead()) {
                            self.setState(54);
                        }
                        else {
                            self.setState(33);
                        }
                    }
                }
                return;
            }
            case 35: {
                // Entering the walk state clears Actor.levelKind, which states 38 and 39 later
                // test.
                if (phase == 0) {
                    Actor.levelKind = 0;
                }
                if (phase == 2) {
                    int dx = 0;
                    int dy = 0;
                    int dir;
                    // One key is honoured per update, tested in the order 4, 3, 1, 2, 7, 9, 13,
                    // 15: cardinal keys move one axis at GameConstants.WALK_SPEED and diagonal
                    // keys move 900 on both axes, so holding 4 and 1 together moves right only.
                    // With none held the actor returns to state 33 and the rest of the update is
                    // skipped.
                    if (GameWorld.isKeyHeld(4)) {
                        dx = GameConstants.WALK_SPEED;
                        dir = 4;
                    }
                    else if (GameWorld.isKeyHeld(3)) {
                        dx = -GameConstants.WALK_SPEED;
                        dir = 3;
                    }
                    else if (GameWorld.isKeyHeld(1)) {
                        dy = -GameConstants.WALK_SPEED;
                        dir = 1;
                    }
                    else if (GameWorld.isKeyHeld(2)) {
                        dy = GameConstants.WALK_SPEED;
                        dir = 2;
                    }
                    else if (GameWorld.isKeyHeld(7)) {
                        dx = -900;
                        dy = -900;
                        dir = 7;
                    }
                    else if (GameWorld.isKeyHeld(9)) {
                        dx = 900;
                        dy = -900;
                        dir = 9;
                    }
                    else if (GameWorld.isKeyHeld(13)) {
                        dx = -900;
                        dy = 900;
                        dir = 13;
                    }
                    else {
                        if (!GameWorld.isKeyHeld(15)) {
                            self.setState(33);
                            return;
                        }
                        dx = 900;
                        dy = 900;
                        dir = 15;
                    }
                    // The animation frame is chosen on each update before moving: 83 during
                    // battle, 9 otherwise.
                    if (Actor.inBattle) {
                        self.setAnimFrame(83);
                    }
                    else {
                        self.setAnimFrame(9);
                    }
                    if (dir != -1) {
                        // Diagonal movement uses the same speed on both axes
                        if (dx != 0 && dy != 0) {
                            dx = dx > 0 ? 900 : -900;
                            dy = dy > 0 ? 900 : -900;
                        }
                        self.setVelocity(dx, dy);
                        // In battle the direction key maps through
                        // ActorRegistry.facingForDirection, and a result of -1 keeps the old
                        // facing. Outside battle the direction state is updated unless params[1]
                        // is 10, the value type 46 sets at init.
                        if (Actor.inBattle) {
                            final int newFacing = ActorRegistry.facingForDirection(dir);
                            if (newFacing != -1) {
                                self.direction = newFacing;
                            }
                            self.setFacing(self.direction);
                            self.setAnimFrame(83);
                        }
                        else if (self.params[1] != 10) {
                            self.setDirectionState(dir);
                        }
                    }
                    // A successful interaction locks on through lockOnBoss and returns before
                    // snapToWallEdge, so the actor is not snapped on that update.
                    if (EntityBehaviors.tryInteract(self)) {
                        EntityBehaviors.lockOnBoss(self);
                        return;
                    }
                    EntityBehaviors.snapToWallEdge(self);
                }
                return;
            }
            case 36: {
                // State 36 is a chained move: Actor.pulseIndex selects the frame as 15 + 3 ×
                // index, giving 15, 18 and 21 for indexes 0, 1 and 2. If timer 4 has expired the
                // chain restarts at index 0; the update sets timer 4 to 800 when the animation
                // ends, so re-entering before it expires continues the chain.
                if (phase == 0) {
                    final short maxPulse = self.params[9];
                    if (self.isTimerExpired(4)) {
                        Actor.pulseIndex = 0;
                    }
                    final int animFrame = 15 + Actor.pulseIndex * 3;
                    Actor target = null;
                    int bestDistance = Integer.MAX_VALUE;
                    // The target is the nearest visible actor other than this one that has flag 4
                    // and is alive, skipping type 107 while in states 166 to 168. Squared
                    // distances are compared, so the 2500 limit means under 50 units; an actor 30
                    // across and 40 down gives exactly 2500 and is not chosen.
                    for (int i = 0, size = GameWorld.visibleObjects.size(); i < size; ++i) {
                        final Actor other = (Actor) GameWorld.visibleObjects.get(i);
                        if (other != self && other.hasFlag(4) && !other.isDead() && (other.typeId != 107 || other.state < 166 || other.state > 168)) {
                            final int diffX = self.position[0] - other.position[0];
                            final int diffY = self.position[1] - other.position[1];
                            final int distance = diffX * diffX + diffY * diffY;
                            if (distance < bestDistance && distance < 2500) {
                                bestDistance = distance;
                                target = other;
                            }
                        }
                    }
                    if (target != null) {
                        self.setTarget(target);
                    }
                    self.setAnimFrame(animFrame);
                    // The reset against params[9] happens after the frame is chosen, so this entry
                    // keeps its frame and only the index carried to the leave phase changes.
                    if (Actor.pulseIndex >= maxPulse) {
                        Actor.pulseIndex = 0;
                    }
                }
                // Leaving advances the index and wraps it to 0 at 3, so with no other reset three
                // entries give frames 15, 18 and 21 and the fourth gives 15 again.
                if (phase == 1 && ++Actor.pulseIndex >= 3) {
                    Actor.pulseIndex = 0;
                }
                if (phase == 2) {
                    // If tryUseItem succeeds the actor moves to state 37 and returns before the
                    // velocity is set.
                    if (EntityBehaviors.tryUseItem(self)) {
                        self.setState(37);
                        return;
                    }
                    // Velocity points along the current facing, scaled from
                    // GameConstants.DASH_SPEED through ByteGeometryUtil.fromFixed, and is
                    // re-applied on every update.
                    final int[] directionOffset = EntityBehaviors.getDirectionOffset(self.direction, ByteGeometryUtil.fromFixed(GameConstants.DASH_SPEED));
                    self.setVelocity(directionOffset[0], directionOffset[1]);
                    if (self.animationDone()) {
                        self.setTimer(4, 800);
                        self.setState(33);
                    }
                    // activateNearbyEntities receives GameWorld.baseIndex plus the map's width
                    // times its height; sound 11 plays whenever it returns true.
                    if (EntityBehaviors.activateNearbyEntities(GameWorld.baseIndex + GameWorld.mapWidth * GameWorld.mapHeight, self)) {
                        GameWorld.playSound(11);
                    }
                }
                return;
            }
            case 37: {
                // State 37 counts finished animations in Actor.bounceCount. Enter sets frame 27,
                // raises flashOn and hides the actor; leave stops effects, lowers flashOn and
                // shows the actor again.
                if (phase == 0) {
                    Actor.bounceCount = 0;
                    self.setAnimFrame(27);
                    Actor.flashOn = true;
                    self.visibleFlag = false;
                }
                if (phase == 1) {
                    GameManager.stopEffects();
                    Actor.flashOn = false;
                    self.visibleFlag = true;
                }
                if (phase == 2) {
                    if (self.animationDone()) {
                        // Each finished animation increments the count and sets frame 27 + 3 ×
                        // count, so counts 1 to 5 give frames 30, 33, 36, 39 and 42. Count 1
                        // vibrates, 2 plays effect 5, 3 starts a shake with (5, 30), and from 3 on
                        // flashOn is off; at 5 the actor returns to state 33 after frame 42 was
                        // already set.
                        ++Actor.bounceCount;
                        self.setAnimFrame(27 + Actor.bounceCount * 3);
                        if (Actor.bounceCount > 4) {
                            self.setState(33);
                        }
                        if (Actor.bounceCount >= 3) {
                            Actor.flashOn = false;
                        }
                        if (Actor.bounceCount == 3) {
                            GameWorld.startShake(5, 30);
                        }
                        if (Actor.bounceCount == 1) {
                            GameWorld.vibrate(2);
                        }
                        if (Actor.bounceCount == 2) {
                            GameManager.playEffect(5);
                        }
                        // The actor is hidden again after every finished animation, and
                        // activateNearbyEntities with params[7] runs on each update whether or not
                        // the animation finished.
                        self.visibleFlag = false;
                    }
                    EntityBehaviors.activateNearbyEntities(self.params[7], self);
                }
                // The extra graphic 57 is drawn only while the count is exactly 1.
                if (phase == 3 && Actor.bounceCount == 1) {
                    GameWorld.drawSpriteAnim(57, 0, GameWorld.currentTime, GameWorld.toScreenX(self.position[0]), GameWorld.toScreenY(self.position[1]), 0);
                }
                return;
            }
            case 38: {
                // State 38 walks horizontally to Actor.targetX. Only dir's value of -1 matters: it
                // means the actor already stands on targetX, and the next state is then chosen at
                // once and the rest of enter is skipped.
                if (phase == 0) {
                    int dir = -1;
                    if (Actor.targetX < self.position[0]) {
                        dir = 4;
                    }
                    if (Actor.targetX > self.position[0]) {
                        dir = 0;
                    }
                    if (dir == -1) {
                        int nextState;
                        // Player type 45 on level kind 25 with Actor.hasKey set goes to state 52;
                        // otherwise hasKey alone picks state 39 or 41.
                        if (GameWorld.player.typeId == 45 && Actor.levelKind == 25 && Actor.hasKey) {
                            nextState = 52;
                        }
                        else {
                            nextState = Actor.hasKey ? 39 : 41;
                        }
                        self.setState(nextState);
                        return;
                    }
                    self.setAnimFrame(9);
                }
                if (phase == 2) {
                    // A blocked actor gives up and returns to state 33.
                    if (self.blocked) {
                        self.setState(33);
                        return;
                    }
                    // Arrival is detected from the velocity sign, so passing targetX in one step
                    // still counts and the position is snapped back onto it. With zero horizontal
                    // velocity neither test passes, and the update only sets the velocity.
                    if ((self.velocity[0] > 0 && self.position[0] >= Actor.targetX) || (self.velocity[0] < 0 && self.position[0] <= Actor.targetX)) {
                        self.setPosition(Actor.targetX, self.position[1], false);
                        int nextState;
                        if (GameWorld.player.typeId == 45 && Actor.levelKind == 25 && Actor.hasKey) {
                            nextState = 52;
                        }
                        else {
                            nextState = Actor.hasKey ? 39 : 41;
                        }
                        self.setState(nextState);
                        return;
                    }
                    // The speed is 4 toward the target, converted with ByteGeometryUtil.toFixed.
                    self.setVelocity(ByteGeometryUtil.toFixed((self.position[0] < Actor.targetX) ? 4 : -4), 0);
                }
                return;
            }
            case 39: {
                // State 39 moves along a ladder. Enter restarts the animation and picks it by
                // level kind: 27 uses 120 for player type 45 and 130 otherwise, 26 uses 120, and
                // any other kind uses 60. isMoving stays true until leave clears it.
                if (phase == 0) {
                    self.resetAnim();
                    if (Actor.levelKind == 27) {
                        if (GameWorld.player.typeId == 45) {
                            self.setAnimation(120);
                        }
                        else {
                            self.setAnimation(130);
                        }
                    }
                    else if (Actor.levelKind == 26) {
                        self.setAnimation(120);
                    }
                    else {
                        self.setAnimation(60);
                    }
                    // The same hasKey condition as in state 38 moves straight on to state 52 after
                    // the animation has been chosen.
                    if (GameWorld.player.typeId == 45 && Actor.levelKind == 25 && Actor.hasKey) {
                        self.setState(52);
                    }
                    self.isMoving = true;
                    Actor.resetMoveState();
                }
                if (phase == 1) {
                    self.isMoving = false;
                }
                if (phase == 2) {
                    // A dead actor leaves for state 57 before any input is read.
                    if (self.isDead()) {
                        self.setState(57);
                        return;
                    }
                    int dx = 0;
                    int dy = 0;
                    int dir = -1;
                    // Up and down set dy to -4 or 4. Left and right are read only when the level
                    // kind is not 27 and, when held with a vertical key, add dx and take over dir;
                    // keys 1 and 4 together give dy -4, dx 4 and dir 4.
                    if (GameWorld.isKeyHeld(1)) {
                        dy = -4;
                        dir = 1;
                    }
                    else if (GameWorld.isKeyHeld(2)) {
                        dy = 4;
                        dir = 2;
                    }
                    if (Actor.levelKind != 27) {
                        if (GameWorld.isKeyHeld(3)) {
                            dx = -4;
                            dir = 3;
                        }
                        else if (GameWorld.isKeyHeld(4)) {
                            dx = 4;
                            dir = 4;
                        }
                    }
                    // The animation advances only while some key is held, so a still actor keeps
                    // its frame.
                    if (dir != -1) {
                        EntityBehaviors.advanceAnimation(self);
                    }
                    // On level kind 25 with player type 45 the animation follows dir: 119 for 3,
                    // 118 for 4, 60 for 1 and 61 for 2; with no key held the current animation
                    // stays.
                    if (Actor.levelKind == 25 && GameWorld.player.typeId == 45) {
                        if (dir == 3) {
                            self.setAnimation(119);
                        }
                        else if (dir == 4) {
                            self.setAnimation(118);
                        }
                        else if (dir == 1) {
                            self.setAnimation(60);
                        }
                        else if (dir == 2) {
                            self.setAnimation(61);
                        }
                    }
                    // Unlike state 42, this state converts the step with toFixed before setting
                    // the velocity.
                    self.setVelocity(ByteGeometryUtil.toFixed(dx), ByteGeometryUtil.toFixed(dy));
                    EntityBehaviors.tryInteract(self);
                    // spriteFrame is switched to 60 only while getBodyRect reads the body
                    // rectangle and is restored straight after, so the probe uses that frame's
                    // rectangle whatever is showing. The tile at the actor's column and at the
                    // rectangle's top plus 16 ends the climb into state 57 when its value is 3.
                    final int spriteFrame = self.spriteFrame;
                    self.spriteFrame = 60;
                    self.getBodyRect(Actor.tmpRect, 0);
                    self.spriteFrame = spriteFrame;
                    int tileColumn = GameWorld.tileMap.tileColumn(self.position[0]);
                    final int tileRow = GameWorld.tileMap.tileRow(Actor.tmpRect[1] + 16);
                    final int tileAt = GameWorld.tileMap.tileValue(tileColumn, tileRow);
                    if (tileAt == 3) {
                        self.setState(57);
                    }
                    // Climbing down: leave the ladder when standing on solid ground
                    if (GameWorld.isKeyHeld(2)) {
                        // The search starts one row before the row of the bounds' top and steps to
                        // lower row indexes. It stops at tile 16, 3 or -1, or at the first
                        // blocking tile; that tile ends the climb only when its flags are 0, and
                        // then onLadder is cleared, the selection reset and layer 11 restored.
                        self.fillBounds(Actor.tmpRect);
                        tileColumn = GameWorld.tileMap.tileColumn(self.position[0]);
                        int row = GameWorld.tileMap.tileRow(Actor.tmpRect[1]);
                        row--;
                        int tile;
                        for (; (tile = GameWorld.tileMap.tileValue(tileColumn, row)) != 16 && tile != -1 && tile != 3; row--) {
                            final int tileFlag = GameWorld.tileMap.tileFlags(tileColumn, row);
                            if (ActorRegistry.isBlockingTile(tile)) {
                                if (tileFlag == 0) {
                                    self.setState(33);
                                    Actor.onLadder = false;
                                    Actor.resetSelection();
                                    self.layer = 11;
                                }
                                break;
                            }
                        }
                    }
                    // Climbing up: switch to the climb-over state at the top
                    if (GameWorld.isKeyHeld(1)) {
                        // The search starts one row after the row of the body rectangle's top and
                        // steps to higher row indexes, with the same stopping tiles. The first
                        // blocking tile moves the actor to state 40 only when its flags are
                        // non-zero; either way the update ends there.
                        self.getBodyRect(Actor.tmpRect, 0);
                        tileColumn = GameWorld.tileMap.tileColumn(self.position[0]);
                        int row = GameWorld.tileMap.tileRow(Actor.tmpRect[1]);
                        row++;
                        int tile;
                        for (; (tile = GameWorld.tileMap.tileValue(tileColumn, row)) != 16 && tile != -1 && tile != 3; row++) {
                            final int tileFlag = GameWorld.tileMap.tileFlags(tileColumn, row);
                            if (ActorRegistry.isBlockingTile(tile)) {
                                if (tileFlag != 0) {
                                    self.setState(40);
                                }
                                return;
                            }
                        }
                        return;
                    }
                }
                return;
            }
            case 40: {
                // State 40 plays animation 62 and refreshes the view on entry and on each update;
                // when the animation ends the actor goes back to state 33 with onLadder cleared,
                // the selection reset, layer 11 and a reset.
                if (phase == 0) {
                    self.setAnimation(62);
                    GameManager.refreshView();
                }
                if (phase == 2) {
                    self.stepAnim();
                    if (self.animationDone()) {
                        self.setState(33);
                        Actor.onLadder = false;
                        Actor.resetSelection();
                        self.layer = 11;
                        self.reset();
                    }
                    GameManager.refreshView();
                }
                return;
            }
            case 41: {
                // State 41 plays animation 63 with moveStep on each update, then returns to state
                // 39 and calls restart after the state change.
                if (phase == 0) {
                    self.setAnimation(63);
                    self.resetAnim();
                    GameManager.refreshView();
                }
                if (phase == 2) {
                    self.moveStep();
                    if (self.animationDone()) {
                        self.setState(39);
                        self.restart();
                    }
                    GameManager.refreshView();
                }
                return;
            }
            case 42: {
                // State 42 sets inCutscene and layer 13 on entry and clears inCutscene on leave.
                // One key is honoured per update, in the order 1, 2, 4, 3, moving 4 units on one
                // axis, and the velocity takes the raw step.
                if (phase == 0) {
                    self.resetAnim();
                    Actor.inCutscene = true;
                    self.setAnimation(60);
                    self.isMoving = true;
                    self.layer = 13;
                }
                if (phase == 1) {
                    self.isMoving = false;
                    Actor.inCutscene = false;
                }
                if (phase == 2) {
                    int dx = 0;
                    int dy = 0;
                    int dir = -1;
                    if (GameWorld.isKeyHeld(1)) {
                        dy = -4;
                        dir = 1;
                    }
                    else if (GameWorld.isKeyHeld(2)) {
                        dy = 4;
                        dir = 2;
                    }
                    else if (GameWorld.isKeyHeld(4)) {
                        dx = 4;
                        dir = 4;
                    }
                    else if (GameWorld.isKeyHeld(3)) {
                        dx = -4;
                        dir = 3;
                    }
                    if (dir != -1) {
                        EntityBehaviors.advanceAnimation(self);
                    }
                    self.setVelocity(dx, dy);
                    // A successful interaction locks on and skips this update's tile clipping and
                    // move.
                    if (EntityBehaviors.tryInteract(self)) {
                        EntityBehaviors.lockOnBoss(self);
                        return;
                    }
                    // Clip the step against blocking tiles on each axis
                    self.getBounds(Actor.tmpRect);
                    final int left = GameWorld.tileMap.tileColumn(Actor.tmpRect[0]);
                    final int right = GameWorld.tileMap.tileColumn(Actor.tmpRect[2]);
                    final int top = GameWorld.tileMap.tileRow(Actor.tmpRect[1]);
                    final int bottom = GameWorld.tileMap.tileRow(Actor.tmpRect[3]);
                    int moveX = dx;
                    int moveY = dy;
                    boolean hitX = false;
                    // Each unit step from 1 to dx tests the column two units beyond the right
                    // edge, skipping steps that land in the current right column. The first column
                    // holding tile 16 or 18 to 20 in any row of the bounds cuts the move to the
                    // last free step, so a hit at step 3 gives moveX 2.
                    if (dx > 0) {
                        for (int step = 1; step <= dx; step++) {
                            final int column = GameWorld.tileMap.tileColumn(Actor.tmpRect[2] + step + 2);
                            if (column != right) {
                                for (int row = top; row <= bottom; row++) {
                                    final int tile = GameWorld.tileMap.tileValue(column, row);
                                    if (tile == 16 || tile >= 18 && tile <= 20) {
                                        moveX = step - 1;
                                        hitX = true;
                                        break;
                                    }
                                }
                                if (hitX) {
                                    break;
                                }
                            }
                        }
                    }
                    else if (dx < 0) {
                        // The left side mirrors it with the left edge, and a hit at step 3 gives
                        // moveX 1 - 3 = -2.
                        for (int step = 1; step <= -dx; step++) {
                            final int column = GameWorld.tileMap.tileColumn(Actor.tmpRect[0] - step - 2);
                            if (column != left) {
                                for (int row = top; row <= bottom; row++) {
                                    final int tile = GameWorld.tileMap.tileValue(column, row);
                                    if (tile == 16 || tile >= 18 && tile <= 20) {
                                        moveX = 1 - step;
                                        hitX = true;
                                        break;
                                    }
                                }
                                if (hitX) {
                                    break;
                                }
                            }
                        }
                    }
                    boolean hitY = false;
                    // The vertical tests repeat the same pattern on rows, checking every column
                    // from left to right; the two axes are clipped separately, each against the
                    // bounds from before the move.
                    if (dy > 0) {
                        for (int step = 1; step <= dy; step++) {
                            final int row = GameWorld.tileMap.tileRow(Actor.tmpRect[3] + step + 2);
                            if (row != bottom) {
                                for (int column = left; column <= right; column++) {
                                    final int tile = GameWorld.tileMap.tileValue(column, row);
                                    if (tile == 16 || tile >= 18 && tile <= 20) {
                                        moveY = step - 1;
                                        hitY = true;
                                        break;
                                    }
                                }
                                if (hitY) {
                                    break;
                                }
                            }
                        }
                    }
                    else if (dy < 0) {
                        for (int step = 1; step <= -dy; step++) {
                            final int row = GameWorld.tileMap.tileRow(Actor.tmpRect[1] - step - 2);
                            if (row != top) {
                                for (int column = left; column <= right; column++) {
                                    final int tile = GameWorld.tileMap.tileValue(column, row);
                                    if (tile == 16 || tile >= 18 && tile <= 20) {
                                        moveY = 1 - step;
                                        hitY = true;
                                        break;
                                    }
                                }
                                if (hitY) {
                                    break;
                                }
                            }
                        }
                    }
                    // The clipped amounts are applied with moveBy, and a direction with no hit
                    // keeps the full dx or dy.
                    self.moveBy(moveX, moveY, false);
                }
                return;
            }
            case 43: {
                // State 43 moves the actor from the pan origin to the pan target in three parts
                // kept in Actor.panPhase: 0 waits for a start animation, 1 travels, 2 waits for a
                // landing animation. Enter saves the old linked slot in panStartX for the tile-24
                // return in type 37, records the origin and sets action 73; scene kind 5 picks
                // animations 124 or 125 by travel direction, and later 126 or 127 and 128 or 129.
                if (phase == 0) {
                    Actor.panStartX = Actor.linkedSlot;
                    Actor.panOriginX = self.position[0];
                    Actor.panOriginY = self.position[1];
                    self.panStep = 0;
                    Actor.inCutscene = true;
                    EntityBehaviors.updateDistanceToTarget();
                    Actor.panPhase = 0;
                    self.setAction(73, self.direction);
                    if (Actor.sceneKind == 5) {
                        self.setAnimation((Actor.panTargetX > Actor.panOriginX) ? 124 : 125);
                    }
                    self.resetAnim();
                }
                if (phase == 1) {
                    Actor.inCutscene = false;
                }
                if (phase == 2) {
                    if (Actor.panPhase == 0) {
                        // Until the start animation ends panStep is held at 0. At its end action
                        // 76 starts and the actor is hidden; if it moved during that wait, the
                        // target is shifted by the same amount and the origin updated, so the
                        // travel vector keeps its length and direction.
                        if (self.animationDone()) {
                            Actor.panPhase = 1;
                            self.setAction(76, self.direction);
                            if (Actor.sceneKind == 5) {
                                self.setAnimation((Actor.panTargetX > Actor.panOriginX) ? 126 : 127);
                            }
                            self.visibleFlag = false;
                            if (Actor.panOriginX != self.position[0]) {
                                Actor.panTargetX += self.position[0] - Actor.panOriginX;
                                Actor.panOriginX = self.position[0];
                            }
                            if (Actor.panOriginY != self.position[1]) {
                                Actor.panTargetY += self.position[1] - Actor.panOriginY;
                                Actor.panOriginY = self.position[1];
                            }
                        }
                        self.panStep = 0;
                        return;
                    }
                    if (Actor.panPhase == 1) {
                        // The position is a linear blend, the origin plus the difference times
                        // panStep / panDuration, and panDuration must be non-zero here. Origin
                        // 100, target 164, duration 8 and step 2 give 116. position[2] follows
                        // ByteGeometryUtil.cosScaled over one full circle with amplitude panAmp,
                        // divided by 4.
                        final int x = Actor.panOriginX + (Actor.panTargetX - Actor.panOriginX) * self.panStep / Actor.panDuration;
                        final int y = Actor.panOriginY + (Actor.panTargetY - Actor.panOriginY) * self.panStep / Actor.panDuration;
                        final int angle = ByteGeometryUtil.fullCircle * self.panStep / Actor.panDuration;
                        self.position[2] = ByteGeometryUtil.cosScaled(angle, Actor.panAmp) / 4;
                        // Scene kinds 1, 2 and 4 move to layer 13 on every step when panLoop is
                        // false and at the midpoint otherwise. Kinds 3, 0 and 5 drop the link at
                        // the midpoint and go to layer 11 there only when panLoop is set. The
                        // midpoint is panDuration / 2, so a duration of 9 uses step 4.
                        if ((Actor.sceneKind == 1 || Actor.sceneKind == 2 || Actor.sceneKind == 4) && (!Actor.panLoop || self.panStep == Actor.panDuration / 2)) {
                            self.layer = 13;
                        }
                        if ((Actor.sceneKind == 3 || Actor.sceneKind == 0 || Actor.sceneKind == 5) && self.panStep == Actor.panDuration / 2) {
                            if (Actor.panLoop) {
                                self.layer = 11;
                            }
                            Actor.linkedSlot = -1;
                        }
                        self.setPosition(x, y, false);
                        // The end is panStep equal to panDuration exactly. For scene kind 4 the
                        // link is still held, and a landing point outside the linked actor's
                        // bounds drops the grab and calls takeHit from that actor with this
                        // actor's health as the amount, leaving panPhase at 1.
                        if (self.panStep == Actor.panDuration) {
                            if (Actor.sceneKind == 4) {
                                final Actor linked = ActorRegistry.getActor(Actor.linkedSlot);
                                linked.getBoundsRect(Actor.tmpRect);
                                if (!ByteGeometryUtil.isPointInRect(self.position[0], self.position[1], Actor.tmpRect)) {
                                    Actor.linkedSlot = -1;
                                    Actor.grabbing = false;
                                    Actor.inCutscene = false;
                                    self.takeHit(linked, self.health, 0);
                                    return;
                                }
                            }
                            Actor.panPhase = 2;
                            self.setAction(79, self.direction);
                            if (Actor.sceneKind == 5) {
                                self.setAnimation((Actor.panTargetX > Actor.panOriginX) ? 128 : 129);
                                return;
                            }
                        }
                        return;
                    }
                    if (Actor.panPhase == 2) {
                        // While the landing animation runs panStep stays pinned to panDuration.
                        // When it ends the actor returns to state 33: kinds 1, 2 and 4 keep the
                        // grab and cutscene on, while kinds 3, 0 and 5 release everything and may
                        // redirect the player, with a pending hint's state 39 set after, and so
                        // replacing, state 50.
                        if (self.animationDone()) {
                            self.setState(33);
                            if (Actor.sceneKind == 1 || Actor.sceneKind == 2 || Actor.sceneKind == 4) {
                                Actor.inCutscene = true;
                                Actor.grabbing = true;
                            }
                            if (Actor.sceneKind == 3 || Actor.sceneKind == 0 || Actor.sceneKind == 5) {
                                Actor.grabbing = false;
                                Actor.inCutscene = false;
                                Actor.linkedSlot = -1;
                                if (Actor.heldActorId != 0) {
                                    GameWorld.player.setState(50);
                                }
                                if (Actor.hasPendingHint) {
                                    GameWorld.player.setState(39);
                                    Actor.hasPendingHint = false;
                                }
                            }
                        }
                        else {
                            self.panStep = Actor.panDuration;
                        }
                    }
                }
                return;
            }
            case 44: {
                // State 44 forwards every phase unchanged, and the other single-call cases below
                // do the same, adding nothing in this switch.
                ActorScripts.pushLinked(phase, self);
                return;
            }
            case 45: {
                // State 45 shows frame 45 and returns to state 33 when the animation ends.
                if (phase == 0) {
                    self.setAnimFrame(45);
                }
                if (phase == 2 && self.animationDone()) {
                    self.setState(33);
                }
                return;
            }
            case 46: {
                return;
            }
            case 47: {
                ActorScripts.liftHeld(phase, self);
                return;
            }
            case 48: {
                ActorScripts.aimShot(phase, self);
                return;
            }
            case 49: {
                // State 49 stores the foot rectangle and resolves Actor.heldActor from
                // Actor.grabTargetId on entry; it waits for the player's animation, not its own,
                // before returning to state 33.
                if (phase == 0) {
                    self.getFootRect(Actor.footRect);
                    Actor.heldActor = ActorRegistry.getActor(Actor.grabTargetId);
                    self.setAnimFrame(15);
                }
                if (phase == 2 && GameWorld.player.animationDone()) {
                    self.setState(33);
                }
                return;
            }
            case 50: {
                ActorScripts.handleLaunch(phase, self);
                return;
            }
            case 51: {
                ActorScripts.slideToSpot(phase, self);
                return;
            }
            case 54: {
                // State 54 waits for its animation and then moves to state 55, which opens screen
                // 10 on entry and again on each update.
                if (phase == 2 && self.animationDone()) {
                    self.setState(55);
                }
                return;
            }
            case 55: {
                if (phase == 0) {
                    GameWorld.openScreen(10);
                }
                if (phase == 2) {
                    GameWorld.openScreen(10);
                }
                return;
            }
            case 56: {
                ActorScripts.sinkUntilTimer(phase, self);
                return;
            }
            case 57: {
                ActorScripts.chaseTarget(phase, self);
                return;
            }
            case 58: {
                ActorScripts.waitForSignal(phase, self);
                return;
            }
            case 59: {
                ActorScripts.dodgeStep(phase, self);
                return;
            }
            case 60: {
                ActorScripts.patrolAround(phase, self);
                return;
            }
            case 64: {
                ActorScripts.guardPosition(phase, self);
                return;
            }
            case 65: {
                ActorScripts.shootWhileNear(phase, self);
                return;
            }
            case 66: {
                ActorScripts.attackNear(phase, self);
                return;
            }
            case 68: {
                ActorScripts.wanderRandom(phase, self);
                return;
            }
            case 69: {
                ActorScripts.idleAnimation(phase, self);
                return;
            }
            case 70: {
                ActorScripts.approachPlayer(phase, self);
                return;
            }
            case 71: {
                ActorScripts.flankPlayer(phase, self);
                return;
            }
            case 72: {
                ActorScripts.standBy(phase, self);
                return;
            }
            case 73: {
                ActorScripts.enterArea(phase, self);
                return;
            }
            case 74: {
                ActorScripts.fadeOutAndDestroy(phase, self);
                return;
            }
            case 75: {
                // State 75 holds frame 0 for 2000 on timer 2 and then moves to state 64, the state
                // type 95 starts in.
                if (phase == 0) {
                    self.setTimer(2, 2000);
                    self.setAnimFrame(0);
                }
                if (phase == 2 && self.isTimerExpired(2)) {
                    self.setState(64);
                }
                return;
            }
            case 76: {
                ActorScripts.spawnBullet(phase, self);
                return;
            }
            case 77: {
                ActorScripts.spawnEffect(phase, self);
                return;
            }
            case 78: {
                ActorScripts.watchAndReact(phase, self);
                return;
            }
            case 79: {
                ActorScripts.arcJump(phase, self);
                return;
            }
            case 80: {
                ActorScripts.finishJump(phase, self);
                return;
            }
            case 83: {
                ActorScripts.reactToPlayer(phase, self);
                return;
            }
            case 84: {
                ActorScripts.waitFinish(phase, self);
                return;
            }
            case 85: {
                ActorScripts.raiseStance(phase, self);
                return;
            }
            case 86: {
                ActorScripts.lowerStance(phase, self);
                return;
            }
            case 87: {
                ActorScripts.fallDown(phase, self);
                return;
            }
            case 88: {
                ActorScripts.throwHeld(phase, self);
                return;
            }
            case 89: {
                ActorScripts.prepareBattle(phase, self);
                return;
            }
            case 90: {
                ActorScripts.slideTowardsExit(phase, self);
                return;
            }
            case 91: {
                ActorScripts.startStrike(phase, self);
                return;
            }
            case 95: {
                ActorScripts.setFacingRight(phase, self);
                return;
            }
            case 96: {
                ActorScripts.setFacingLeft(phase, self);
                return;
            }
            case 97: {
                ActorScripts.chargeAnim(phase, self);
                return;
            }
            case 98: {
                ActorScripts.hopAway(phase, self);
                return;
            }
            case 99: {
                ActorScripts.checkWeaponRange(phase, self);
                return;
            }
            case 100: {
                ActorScripts.bubbleUp(phase, self);
                return;
            }
            case 101: {
                ActorScripts.followLinked(phase, self);
                return;
            }
            case 102: {
                ActorScripts.followChain(phase, self);
                return;
            }
            // States 103 and 104, like 16, 46, 156 to 158, 176, 178, 209 and 210, have empty
            // bodies, so an actor in them keeps its state and nothing runs here; state 178 is
            // where state 0 places the released held actor.
            case 103: {
                return;
            }
            case 104: {
                return;
            }
            case 105: {
                ActorScripts.holdAndWait(phase, self);
                return;
            }
            case 106: {
                ActorScripts.countHits(phase, self);
                return;
            }
            case 107: {
                ActorScripts.pounceAttack(phase, self);
                return;
            }
            case 108: {
                ActorScripts.ambushWait(phase, self);
                return;
            }
            case 109: {
                ActorScripts.detectPlayerAlarm(phase, self);
                return;
            }
            case 110: {
                ActorScripts.detectPlayerAlert(phase, self);
                return;
            }
            case 111: {
                ActorScripts.switchDirOn(phase, self);
                return;
            }
            case 112: {
                ActorScripts.switchDirOff(phase, self);
                return;
            }
            case 138: {
                ActorScripts.waitForTimer(phase, self);
                return;
            }
            case 139: {
                ActorScripts.grabTarget(phase, self);
                return;
            }
            case 140: {
                ActorScripts.idleStart(phase, self);
                return;
            }
            case 141: {
                ActorScripts.releaseGrab(phase, self);
                return;
            }
            case 142: {
                ActorScripts.alertNearby(phase, self);
                return;
            }
            case 143: {
                ActorScripts.pickUpItem(phase, self);
                return;
            }
            case 156: {
                return;
            }
            case 157: {
                return;
            }
            case 158: {
                return;
            }
            case 159: {
                ActorScripts.sayLine(phase, self);
                return;
            }
            case 160: {
                ActorScripts.moveOnGrid(phase, self);
                return;
            }
            case 172: {
                ActorScripts.facePlayerAndWait(phase, self);
                return;
            }
            case 173: {
                ActorScripts.throwBomb(phase, self);
                return;
            }
            case 174: {
                ActorScripts.waitThenAdvance(phase, self);
                return;
            }
            case 175: {
                ActorScripts.pushBlock(phase, self);
                return;
            }
            case 176: {
                return;
            }
            case 177: {
                ActorScripts.followOwner(phase, self);
                return;
            }
            case 178: {
                return;
            }
            case 179: {
                ActorScripts.waitAndDrop(phase, self);
                return;
            }
            case 180: {
                ActorScripts.turnTowardPlayer(phase, self);
                return;
            }
            case 181: {
                ActorScripts.turnAndShoot(phase, self);
                return;
            }
            case 182: {
                ActorScripts.resetState(phase, self);
                return;
            }
            case 183: {
                ActorScripts.cornerCheck(phase, self);
                return;
            }
            case 188: {
                ActorScripts.setInactive(phase, self);
                return;
            }
            case 189: {
                ActorScripts.setActive(phase, self);
                return;
            }
            case 195: {
                ActorScripts.flashLight(phase, self);
                return;
            }
            case 196: {
                ActorScripts.recoilAndReturn(phase, self);
                return;
            }
            case 197: {
                ActorScripts.fixGroundY(phase, self);
                return;
            }
            case 198: {
                ActorScripts.stunSelf(phase, self);
                return;
            }
            case 199: {
                ActorScripts.shakeScreen(phase, self);
                return;
            }
            case 200: {
                ActorScripts.spawnIndicator(phase, self);
                return;
            }
            case 201: {
                ActorScripts.fireVolley(phase, self);
                return;
            }
            case 202: {
                ActorScripts.pulseWait(phase, self);
                return;
            }
            case 203: {
                ActorScripts.waitRecover(phase, self);
                return;
            }
            case 204: {
                ActorScripts.dropFromAir(phase, self);
                return;
            }
            case 205: {
                ActorScripts.fadeOut(phase, self);
                return;
            }
            case 206: {
                ActorScripts.spawnRain(phase, self);
                return;
            }
            case 207: {
                ActorScripts.trackPlayerLocation(phase, self);
                return;
            }
            case 208: {
                ActorScripts.dashToTarget(phase, self);
                return;
            }
            case 209: {
                return;
            }
            case 210: {
                return;
            }
            case 215: {
                ActorScripts.endGuard(phase, self);
                return;
            }
            case 216: {
                ActorScripts.endFight(phase, self);
                return;
            }
            case 217: {
                ActorScripts.finishSequence(phase, self);
                return;
            }
            case 218: {
                ActorScripts.blastBurst(phase, self);
                return;
            }
            case 219: {
                ActorScripts.endSpin(phase, self);
                return;
            }
            case 220: {
                ActorScripts.rageLoop(phase, self);
                return;
            }
            case 221: {
                ActorScripts.deathWait(phase, self);
                return;
            }
            case 278: {
                ActorScripts.chaseAndTag(phase, self);
                return;
            }
            case 279: {
                ActorScripts.stepBack(phase, self);
                return;
            }
            case 280: {
                ActorScripts.exitFrame(phase, self);
                return;
            }
            case 281: {
                ActorScripts.countdownTimer(phase, self);
                return;
            }
            case 282: {
                ActorScripts.drainHealth(phase, self);
                return;
            }
            case 283: {
                ActorScripts.nextFrame(phase, self);
                return;
            }
            case 284: {
                ActorScripts.destroyOnEnter(phase, self);
                return;
            }
            // Unlisted state codes fall here and ignore every phase.
            default: {
                return;
            }
        }
    }

    /**
     * Runs the behaviour of an actor type for one phase:
     * 0 init, 2 update, 3 draw, 4 save, 5 load; other phases are events.
     */
    public static void handleAction(int type, int phase, final Actor self) {
        // Where a type writes values in phase 4 and reads them in phase 5, both lists must match
        // in order and width. Phases 7 and 10 to 14 are handled by only some types, and types that
        // forward to handleDefault leave each phase to it.
        switch (type) {
            case 0: {
                // Type 0 only runs default init; every other phase is ignored.
                if (phase == 0) {
                    self.handleDefault(type, 0);
                }
                return;
            }
            case 2: {
                TypeBehaviors.handleType2(phase, self);
                return;
            }
            case 3: {
                TypeBehaviors.handleType3(phase, self);
                return;
            }
            case 4: {
                TypeBehaviors.handleType4(phase, self);
                return;
            }
            case 5: {
                TypeBehaviors.handleType5(phase, self);
                return;
            }
            case 9: {
                TypeBehaviors.handleType9(type, phase, self);
                return;
            }
            case 10: {
                TypeBehaviors.handleType10(type, phase, self);
                return;
            }
            case 11: {
                TypeBehaviors.handleType11(phase, self);
                return;
            }
            case 12: {
                TypeBehaviors.handleType12(phase, self);
                return;
            }
            case 13: {
                TypeBehaviors.handleType13(phase, self);
                return;
            }
            case 14: {
                TypeBehaviors.handleType14(phase, self);
                return;
            }
            case 16: {
                TypeBehaviors.handleType16(type, phase, self);
                return;
            }
            case 17: {
                TypeBehaviors.handleType17(phase, self);
                return;
            }
            case 18: {
                TypeBehaviors.handleType18(phase, self);
                return;
            }
            case 19: {
                TypeBehaviors.handleType19(phase, self);
                return;
            }
            case 21: {
                // Type 21 is a rectangle with params[0] and params[1] as the corner and params[2]
                // and params[3] as width and height, so params 10, 20, 30, 40 give 10, 20 to 40,
                // 60.
                if (phase == 0) {
                    final short left = self.params[0];
                    final short top = self.params[1];
                    self.setBounds(left, top, self.params[2] + left, self.params[3] + top);
                }
                // On each update while the player's bounds overlap this rectangle and params[4] is
                // positive, that value indexes GameWorld.objects to set the warp target and screen
                // 14 opens; the test repeats on every overlapping update.
                if (phase == 2 && GameWorld.player != null) {
                    GameWorld.player.getBounds(Actor.tmpRect);
                    self.getBounds(Actor.tmpRectB);
                    short targetId;
                    if (ByteGeometryUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRectB) && (targetId = self.params[4]) > 0) {
                        GameWorld.warpTarget = GameWorld.objects[targetId];
                        GameWorld.openScreen(14);
                    }
                }
                return;
            }
            case 22: {
                if (phase == 0) {
                    // Bounds come from the first source that is set: entries 4 to 7 of this type's
                    // row in Actor.typeBounds, then params[4] to params[7] for types of kind 47,
                    // then a 20 by 20 square centred on the actor.
                    self.handleDefault(type, 0);
                    boolean hasBounds = false;
                    // -128 marks an unset bounds entry
                    final byte left = Actor.typeBounds[self.typeId][4];
                    final byte top = Actor.typeBounds[self.typeId][5];
                    final byte width = Actor.typeBounds[self.typeId][6];
                    final byte height = Actor.typeBounds[self.typeId][7];
                    if (left != -128 && top != -128 && width != -128 && height != -128) {
                        self.setBounds(left, top, left + width, top + height);
                        hasBounds = true;
                    }
                    if (!hasBounds && ActorRegistry.isOfKind(self.typeId, 47)) {
                        final short paramLeft = self.params[4];
                        final short paramTop = self.params[5];
                        self.setBounds(paramLeft, paramTop, paramLeft + self.params[6], paramTop + self.params[7]);
                        hasBounds = true;
                    }
                    if (!hasBounds) {
                        self.setBounds(-10, -10, 10, 10);
                    }
                }
                return;
            }
            case 28: {
                TypeBehaviors.handleType28(type, phase, self);
                return;
            }
            case 29: {
                if (phase == 0) {
                    // Type 29 runs default init and then calls showIcon with 1 and its graphicsId.
                    self.handleDefault(type, 0);
                    GameWorld.showIcon(1, self.graphicsId);
                }
                return;
            }
            case 30: {
                if (phase == 0) {
                    // The sprite is set from params[1] and params[3] and spriteLocked raised
                    // before default init runs, while type 33 assigns the same params after
                    // default init.
                    self.setSprite(self.params[1], self.params[3]);
                    self.spriteLocked = true;
                    self.handleDefault(type, 0);
                }
                return;
            }
            case 31: {
                TypeBehaviors.handleType31(phase, self);
                return;
            }
            case 33: {
                if (phase == 0) {
                    self.handleDefault(type, 0);
                    self.graphicsId = self.params[1];
                    self.spriteFrame = self.params[3];
                }
                return;
            }
            case 34: {
                // Type 34 forwards only phases 0, 2 and 3 to handleDefault; the order of the tests
                // has no effect, since one phase arrives per call.
                if (phase == 2) {
                    self.handleDefault(type, phase);
                }
                if (phase == 3) {
                    self.handleDefault(type, phase);
                }
                if (phase == 0) {
                    self.handleDefault(type, phase);
                }
                return;
            }
            case 37: {
                // The update runs in this order: movement, the tile-24 check, the state's own
                // update, grab handling, then the tile-7 platform check, so grab and platform
                // checks see the position after both the move and the state update.
                if (phase == 2) {
                    // Outside a cutscene the actor moves with collision; inside one,
                    // computePushDirection fills Actor.pushDir and moveBy applies it with its
                    // third argument true.
                    if (!Actor.inCutscene) {
                        EntityBehaviors.notifyLinked(self);
                        EntityBehaviors.moveWithCollision(self);
                    }
                    else {
                        EntityBehaviors.notifyLinked(self);
                        EntityBehaviors.computePushDirection(self);
                        self.moveBy(Actor.pushDir[0], Actor.pushDir[1], true);
                    }
                    // Standing on tile 24: return to the previous spot and take damage
                    if (Actor.linkedSlot == -1 && (self.state != 43 || Actor.panPhase == 2) && self.groundTile() == 24) {
                        // The tile-24 check runs only when unlinked and not in state 43 before its
                        // landing part. The actor returns to the centre of the actor in slot
                        // panStartX when one is recorded, or else to the last pan origin, and
                        // takes 20 from itself. The centre is (left + right) >> 1, since + binds
                        // tighter than >>; a rectangle 100, 40, 140, 80 gives 120, 60.
                        if (Actor.panStartX != -1) {
                            ActorRegistry.getActor(Actor.panStartX).getBoundsRect(Actor.tmpRectC);
                            self.setPosition(Actor.tmpRectC[0] + Actor.tmpRectC[2] >> 1, Actor.tmpRectC[1] + Actor.tmpRectC[3] >> 1, false);
                        }
                        else {
                            self.setPosition(Actor.panOriginX, Actor.panOriginY, false);
                        }
                        self.takeHit(self, 20, 0);
                    }
                    // The state's own update runs here, after movement, so states such as 33 and
                    // 35 read the position this update already produced.
                    handleState(self.state, 2, self);
                    grab: {
                        // Grab handling runs while grabbing with a valid linked slot outside state
                        // 43. Leaving with break grab keeps the grab; breaking out of release, or
                        // skipping its body, reaches the two lines that drop it.
                        if (self.state != 43 && (Actor.grabbing && Actor.linkedSlot != -1)) {
                            final Actor holder = GameWorld.objects[Actor.linkedSlot];
                            final boolean isType63 = holder.typeId == 63;
                            final boolean isType67or69 = holder.typeId == 67 || holder.typeId == 69;
                            release: {
                                // The body runs for holders of type 63, 67 or 69, or when
                                // tryInteract fails; for another holder a successful interaction
                                // drops the grab. keepsGrip is true for a type 63 holder in any
                                // state but 129.
                                if (isType63 || isType67or69 || !EntityBehaviors.tryInteract(self)) {
                                    final boolean keepsGrip = holder.typeId == 63 && holder.state != 129;
                                    // The position is swapped for Actor.grabPos while the push
                                    // direction and probe tiles are computed and restored
                                    // afterwards, so the probe looks from the grab point.
                                    final int savedX = self.position[0];
                                    final int savedY = self.position[1];
                                    self.position[0] = Actor.grabPos[0];
                                    self.position[1] = Actor.grabPos[1];
                                    // Probe the tiles in the push direction for a blocking tile
                                    boolean blocked = false;
                                    if (Actor.grabbing) {
                                        Actor.probeCount = 0;
                                        EntityBehaviors.computePushDirection(self);
                                        // With no push direction the touched edges choose one;
                                        // later tests win, so touching both left and right gives 1
                                        // on x, and touching both top and bottom gives 1 on y.
                                        if (Actor.pushDir[0] == 0 && Actor.pushDir[1] == 0) {
                                            if (self.touchesLeft()) {
                                                Actor.pushDir[0] = -1;
                                            }
                                            if (self.touchesRight()) {
                                                Actor.pushDir[0] = 1;
                                            }
                                            if (self.touchesTop()) {
                                                Actor.pushDir[1] = -1;
                                            }
                                            if (self.touchesBottom()) {
                                                Actor.pushDir[1] = 1;
                                            }
                                        }
                                        // The probe starts at the actor's own tile. A push
                                        // direction replaces that axis with the row or column of
                                        // the bounds edge and the one beyond it, and the swaps
                                        // keep the loops ascending, so at most two rows and two
                                        // columns, four tiles, are recorded. A push of (1, 0)
                                        // probes the right-edge column and the next column in the
                                        // actor's row.
                                        int startColumn;
                                        int endColumn = startColumn = GameWorld.tileMap.tileColumn(self.position[0]);
                                        int startRow;
                                        int endRow = startRow = GameWorld.tileMap.tileRow(self.position[1]);
                                        self.getBounds(Actor.probeRect);
                                        if (Actor.pushDir[1] < 0) {
                                            endRow = (startRow = GameWorld.tileMap.tileRow(Actor.probeRect[1])) - 1;
                                        }
                                        if (Actor.pushDir[1] > 0) {
                                            endRow = (startRow = GameWorld.tileMap.tileRow(Actor.probeRect[3])) + 1;
                                        }
                                        if (Actor.pushDir[0] < 0) {
                                            endColumn = (startColumn = GameWorld.tileMap.tileColumn(Actor.probeRect[0])) - 1;
                                        }
                                        if (Actor.pushDir[0] > 0) {
                                            endColumn = (startColumn = GameWorld.tileMap.tileColumn(Actor.probeRect[2])) + 1;
                                        }
                                        Actor.probeCount = 0;
                                        if (startRow > endRow) {
                                            final int swap = startRow;
                                            startRow = endRow;
                                            endRow = swap;
                                        }
                                        if (startColumn > endColumn) {
                                            final int swap = startColumn;
                                            startColumn = endColumn;
                                            endColumn = swap;
                                        }
                                        for (int row = startRow; row <= endRow; row++) {
                                            for (int column = startColumn; column <= endColumn; column++) {
                                                final int tile = GameWorld.tileMap.tileValue(column, row);
                                                Actor.probeTiles[Actor.probeCount] = (byte) tile;
                                                Actor.probeCoords[Actor.probeCount << 1] = (short) column;
                                                Actor.probeCoords[(Actor.probeCount << 1) + 1] = (short) row;
                                                Actor.probeCount++;
                                            }
                                        }
                                        // A probed tile value of 1 marks the way as blocked.
                                        if (Actor.probeCount != 0) {
                                            for (int n = 0; n < Actor.probeCount; n++) {
                                                if (Actor.probeTiles[n] == 1) {
                                                    blocked = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    self.position[0] = savedX;
                                    self.position[1] = savedY;
                                    // When blocked and the grip is not kept, an actor still inside
                                    // the holder's rectangle keeps the grab. Outside it,
                                    // findSupport supplies a new holder slot, or with none the
                                    // grab, cutscene and link are cleared and layer 11 restored;
                                    // either way grab handling ends here without the shared
                                    // release.
                                    if (blocked && !keepsGrip) {
                                        holder.getBoundsRect(Actor.tmpRect);
                                        if (!ByteGeometryUtil.isPointInRect(self.position[0], self.position[1], Actor.tmpRect)) {
                                            final Actor support = self.findSupport();
                                            if (support == null) {
                                                Actor.inCutscene = false;
                                                Actor.grabbing = false;
                                                Actor.linkedSlot = -1;
                                                self.layer = 11;
                                            }
                                            else {
                                                Actor.linkedSlot = support.id;
                                            }
                                        }
                                        break grab;
                                    }
                                    // Keep the player inside the holder's bounds
                                    holder.getBoundsRect(Actor.tmpRect);
                                    boolean pushing = false;
                                    int fromRow = 0;
                                    int fromColumn = 0;
                                    int toRow = 0;
                                    int toColumn = 0;
                                    int dirX = 0;
                                    int dirY = 0;
                                    // Each side clamps the position 4 units inside the holder's
                                    // rectangle and records a one-tile step from the tile 8 units
                                    // inside that edge to the tile beyond it, whether the matching
                                    // key is held, and the direction sign. Vertical clamps run
                                    // after horizontal ones and replace their rows and columns,
                                    // and panLoop is set only by the top edge.
                                    if (self.position[0] < Actor.tmpRect[0] + 4) {
                                        self.position[0] = Actor.tmpRect[0] + 4;
                                        fromRow = toRow = GameWorld.tileMap.tileRow(self.position[1]);
                                        toColumn = (fromColumn = GameWorld.tileMap.tileColumn(Actor.tmpRect[0] + 8)) - 1;
                                        pushing = GameWorld.isKeyHeld(3);
                                        dirX = -1;
                                    }
                                    if (self.position[0] > Actor.tmpRect[2] - 4) {
                                        self.position[0] = Actor.tmpRect[2] - 4;
                                        fromRow = toRow = GameWorld.tileMap.tileRow(self.position[1]);
                                        toColumn = (fromColumn = GameWorld.tileMap.tileColumn(Actor.tmpRect[2] - 8)) + 1;
                                        pushing = GameWorld.isKeyHeld(4);
                                        dirX = 1;
                                    }
                                    Actor.panLoop = false;
                                    if (self.position[1] < Actor.tmpRect[1] + 4) {
                                        self.position[1] = Actor.tmpRect[1] + 4;
                                        fromColumn = toColumn = GameWorld.tileMap.tileColumn(self.position[0]);
                                        toRow = (fromRow = GameWorld.tileMap.tileRow(Actor.tmpRect[1] + 8)) - 1;
                                        pushing = GameWorld.isKeyHeld(1);
                                        dirY = -1;
                                        Actor.panLoop = true;
                                    }
                                    if (self.position[1] > Actor.tmpRect[3] - 4) {
                                        self.position[1] = Actor.tmpRect[3] - 4;
                                        fromColumn = toColumn = GameWorld.tileMap.tileColumn(self.position[0]);
                                        toRow = (fromRow = GameWorld.tileMap.tileRow(Actor.tmpRect[3] - 8)) + 1;
                                        pushing = GameWorld.isKeyHeld(2);
                                        dirY = 1;
                                    }
                                    // Blocked probes and type 63 holders never push.
                                    if (blocked || isType63) {
                                        pushing = false;
                                    }
                                    self.setPosition(self.position[0], self.position[1], false);
                                    // Pushing against the edge of a type 67 or 69 holder aims 64
                                    // units onward through dir << 6 and records the grab tile;
                                    // dirX 1 gives panTargetX = x + 64. Type 69 also needs
                                    // canMoveDir to allow the move while type 67 does not, and
                                    // starting the jump keeps the grab.
                                    if (self.state != 43 && pushing && (holder.typeId == 67 || holder.typeId == 69)) {
                                        Actor.panTargetX = self.position[0] + (dirX << 6);
                                        Actor.panTargetY = self.position[1] + (dirY << 6);
                                        Actor.grabTileX = GameWorld.tileMap.tileColumn(self.position[0]);
                                        Actor.grabTileY = GameWorld.tileMap.tileRow(self.position[1]);
                                        if (!self.canMoveDir(dirX, dirY) && holder.typeId != 67) {
                                            break grab;
                                        }
                                        ActorRegistry.triggerEffect(3);
                                        self.setState(43);
                                        break grab;
                                    }
                                    if (self.state != 43 && pushing) {
                                        // Jump off the holder if the landing spot is free
                                        holder.getBounds(Actor.tmpRectB);
                                        final int heightDiff = Actor.tmpRectB[3] - Actor.tmpRect[3];
                                        self.getBounds(Actor.tmpRectC);
                                        int landY = self.position[1] + heightDiff;
                                        int landX = 0;
                                        if (fromRow == toRow) {
                                            landY = Actor.tmpRectB[3] + Actor.tmpRectB[1] >> 1;
                                            if (fromColumn < toColumn) {
                                                landX = Actor.tmpRectB[2] + 1 + (self.position[0] - Actor.tmpRectC[0]) + 16;
                                            }
                                            else {
                                                landX = Actor.tmpRectB[0] - 1 - (Actor.tmpRectC[2] - self.position[0]) - 16;
                                            }
                                        }
                                        else if (fromColumn == toColumn) {
                                            landX = self.position[0];
                                            if (fromRow < toRow) {
                                                landY = Actor.tmpRectB[3] + 1 + (self.position[1] - Actor.tmpRectC[1]) + 16;
                                            }
                                            else {
                                                landY = Actor.tmpRectB[1] - 1 - (Actor.tmpRectC[3] - self.position[1]) - 16;
                                            }
                                        }
                                        // The player's bounds are moved to the landing point and
                                        // widened by 2 units on each side before the tile lookup,
                                        // and every tile they cover must be non-blocking; type 37
                                        // init stores its actor in GameWorld.player.
                                        GameWorld.player.getBounds(Actor.tmpRect);
                                        ActorRegistry.offsetRect(Actor.tmpRect, landX - GameWorld.player.position[0], landY - GameWorld.player.position[1]);
                                        final int left = GameWorld.tileMap.tileColumn(Actor.tmpRect[0] - 2);
                                        final int right = GameWorld.tileMap.tileColumn(Actor.tmpRect[2] + 2);
                                        final int top = GameWorld.tileMap.tileRow(Actor.tmpRect[1] - 2);
                                        final int bottom = GameWorld.tileMap.tileRow(Actor.tmpRect[3] + 2);
                                        boolean clear = true;
                                        scan:
                                        for (int row = top; row <= bottom; row++) {
                                            for (int column = left; column <= right; column++) {
                                                if (ActorRegistry.isBlockingTile(GameWorld.tileMap.tileValue(column, row))) {
                                                    clear = false;
                                                    break scan;
                                                }
                                            }
                                        }
                                        // A clear landing starts state 43 toward it with a
                                        // duration of at least 8 and an amplitude of at least four
                                        // times the height difference. When lockOnBoss returns
                                        // false the code breaks out of release and the grab is
                                        // dropped; when it returns true, or the landing is not
                                        // clear, the grab is kept.
                                        if (clear) {
                                            self.setState(43);
                                            Actor.panTargetX = landX;
                                            Actor.panTargetY = landY;
                                            ActorRegistry.triggerEffect(3);
                                            EntityBehaviors.updateDistanceToTarget();
                                            Actor.panDuration = Math.max(8, Actor.panDuration);
                                            Actor.panAmp = Math.max(Actor.panAmp, Math.abs(heightDiff << 2));
                                            if (!EntityBehaviors.lockOnBoss(self)) {
                                                break release;
                                            }
                                        }
                                    }
                                    break grab;
                                }
                            }
                            Actor.grabbing = false;
                            Actor.linkedSlot = -1;
                        }
                    }
                    // On tile 7 the player must stand on a platform of kind 65, else is put back
                    final int column = GameWorld.tileMap.tileColumn(self.position[0]);
                    final int row = GameWorld.tileMap.tileRow(self.position[1]);
                    int platformState;
                    platform: {
                        if (GameWorld.tileMap.tileValue(column, row) != 7) {
                            platformState = 0;
                        }
                        else {
                            final int count = GameWorld.visibleObjects.size();
                            self.getBounds(Actor.tmpRectB);
                            for (int n = 0; n < count; n++) {
                                final Actor other = (Actor) GameWorld.visibleObjects.get(n);
                                if (ActorRegistry.isOfKind(other.typeId, 65)) {
                                    other.getBounds(Actor.tmpRect);
                                    if (ByteGeometryUtil.rectsOverlap(Actor.tmpRectB, Actor.tmpRect)) {
                                        Actor.overlapPlatformId = other.id;
                                        if (ByteGeometryUtil.isPointInRect(self.position[0], self.position[1], Actor.tmpRect)) {
                                            platformState = 2;
                                            break platform;
                                        }
                                    }
                                }
                            }
                            platformState = 4;
                        }
                    }
                    // platformOffsetX and platformOffsetY hold the last ground position while
                    // onPlatform is 0 and an offset from the platform while it is 1. Result 4 with
                    // no platform sends the player back to that ground position; with a platform
                    // it clamps the position one unit inside the platform's bounds.
                    if (platformState == 4) {
                        if (Actor.onPlatform == 0) {
                            self.setPosition(Actor.platformOffsetX, Actor.platformOffsetY, false);
                        }
                        else {
                            ActorRegistry.getActor(Actor.platformId).getBounds(Actor.tmpRect);
                            if (self.position[0] <= Actor.tmpRect[0]) {
                                self.position[0] = Actor.tmpRect[0] + 1;
                            }
                            if (self.position[0] >= Actor.tmpRect[2]) {
                                self.position[0] = Actor.tmpRect[2] - 1;
                            }
                            if (self.position[1] <= Actor.tmpRect[1]) {
                                self.position[1] = Actor.tmpRect[1] + 1;
                            }
                            if (self.position[1] >= Actor.tmpRect[3]) {
                                self.position[1] = Actor.tmpRect[3] - 1;
                            }
                            self.setPosition(self.position[0], self.position[1], false);
                        }
                    }
                    else if (platformState == 0) {
                        // Ordinary ground records the current position as the one to return to.
                        Actor.onPlatform = 0;
                        Actor.platformOffsetX = self.position[0];
                        Actor.platformOffsetY = self.position[1];
                    }
                    else if (platformState == 2) {
                        // Standing inside a platform adopts it and stores the offset from its
                        // position, so later clamping uses this platform.
                        Actor.onPlatform = 1;
                        final Actor platformActor = ActorRegistry.getActor(Actor.platformId = Actor.overlapPlatformId);
                        Actor.platformOffsetX = self.position[0] - platformActor.position[0];
                        Actor.platformOffsetY = self.position[1] - platformActor.position[1];
                    }
                }
                if (phase == 3) {
                    // No shadow is drawn in states 39, 40, 41, 58 and 25.
                    if (39 != self.state && 40 != self.state && 41 != self.state && 58 != self.state && 25 != self.state) {
                        self.drawShadow(0);
                    }
                    // Typing key 11 ends invincibility at once. While invincible, except for type
                    // 46, alpha is 0 when currentTime % 4 is 0 or 1, so the actor shows for two of
                    // every four time units; alpha returns to 255 after draw.
                    if (self.invincibleTime > 0 && GameWorld.isKeyTyped(11)) {
                        self.invincibleTime = 0;
                    }
                    if (self.invincibleTime > 0 && GameWorld.currentTime % 4 < 2 && self.typeId != 46) {
                        self.alpha = 0;
                    }
                    // In battle or trial and in states 33, 35 or 46, a foot rectangle with state 1
                    // gets a marker from graphic 35 or 36 chosen by Actor.shadowStyle. footState
                    // is assigned only when the earlier conditions pass, and the flags put
                    // horizontal flip in bit 0 and vertical flip in bit 1.
                    if ((Actor.inBattle || Actor.inTrial) && (self.state == 33 || self.state == 35 || self.state == 46)
                            && (Actor.footState = self.getFootRect(Actor.footRect)) == 1) {
                        // The centre is left + ((right - left) >> 1), since - binds tighter than
                        // >>; 10 and 31 give 10 + 10 = 20.
                        final int centerX = Actor.footRect[0] + (Actor.footRect[2] - Actor.footRect[0] >> 1);
                        final int centerY = Actor.footRect[1] + (Actor.footRect[3] - Actor.footRect[1] >> 1);
                        int frame = self.frameFor(6);
                        if (self.state == 33) {
                            frame = 7;
                        }
                        final int flags = (self.isFlippedX() ? 1 : 0) | (self.isFlippedY() ? 2 : 0);
                        GameWorld.drawSpriteAnim(Actor.shadowStyle == 0 ? 35 : 36, frame, GameWorld.currentTime, GameWorld.toScreenX(centerX), GameWorld.toScreenY(centerY), flags);
                    }
                    self.draw();
                    self.alpha = 255;
                    // The state's draw runs after the actor's own draw, so its graphics appear
                    // over the sprite.
                    handleState(self.state, 3, self);
                    if (self.state == 33 || self.state == 35) {
                        Actor.footState = self.getFootRect(Actor.footRect);
                        final int centerX = Actor.footRect[0] + (Actor.footRect[2] - Actor.footRect[0] >> 1);
                        final int centerY = Actor.footRect[1] + (Actor.footRect[3] - Actor.footRect[1] >> 1);
                        // During a trial with foot state 1, facing 2 adds graphic 43 with
                        // frameFor(4), and graphic 43 frame 0 is then drawn at the foot centre in
                        // either state.
                        if (Actor.footState == 1 && Actor.inTrial) {
                            final int flags = (self.isFlippedX() ? 1 : 0) | (self.isFlippedY() ? 2 : 0);
                            final int frame = self.frameFor(4);
                            if (self.direction == 2) {
                                GameWorld.drawSpriteAnim(43, frame, GameWorld.currentTime, GameWorld.toScreenX(centerX), GameWorld.toScreenY(centerY), flags);
                            }
                            if (self.state == 33 || self.state == 35) {
                                GameWorld.drawSpriteAnim(43, 0, GameWorld.currentTime, GameWorld.toScreenX(centerX), GameWorld.toScreenY(centerY), 0);
                            }
                        }
                    }
                }
                if (phase == 0) {
                    // Init registers this actor as GameWorld.player and starts type 46 in state 1
                    // and others in 33. Health comes from params[4], where -1 means
                    // Integer.MAX_VALUE.
                    self.handleDefault(type, 0);
                    GameWorld.player = self;
                    if (self.typeId == 46) {
                        self.setState(1);
                    }
                    else {
                        self.setState(33);
                    }
                    self.health = self.params[4];
                    if (self.health == -1) {
                        self.health = Integer.MAX_VALUE;
                    }
                }
                if (phase == 4) {
                    // Save writes params[5] as a byte, the focus id as a short and the battle flag
                    // as a byte, first clearing a focus on a dead or inactive actor to -1. Load
                    // reads the same three in that order and restarts in state 33.
                    ByteGeometryUtil.writeByte((byte) self.params[5]);
                    Actor focus;
                    if (GameWorld.focusId != -1 && (!(focus = ActorRegistry.getActor(GameWorld.focusId)).alive || !focus.active)) {
                        GameWorld.focusId = -1;
                    }
                    ByteGeometryUtil.writeShort((short) GameWorld.focusId);
                    ByteGeometryUtil.writeByte((byte) (Actor.inBattle ? 1 : 0));
                }
                if (phase == 5) {
                    self.params[5] = (short) ByteGeometryUtil.readByte();
                    GameWorld.focusId = ByteGeometryUtil.readShort();
                    Actor.inBattle = ByteGeometryUtil.readByte() == 1;
                    self.setState(33);
                }
                if (phase == 13) {
                    // Phase 13 cancels the action in states 50 and 37, is ignored while
                    // invulnerable or with a pending hint, and otherwise starts state 34; phase 14
                    // starts state 54.
                    if (self.state == 50 || self.state == 37) {
                        EntityBehaviors.cancelAction(self);
                        return;
                    }
                    if (self.isInvulnerable() || Actor.hasPendingHint) {
                        return;
                    }
                    self.setState(34);
                }
                if (phase == 14) {
                    self.setState(54);
                }
                return;
            }
            case 38: {
                TypeBehaviors.handleType38(phase, self);
                return;
            }
            case 39: {
                TypeBehaviors.handleType39(type, phase, self);
                return;
            }
            case 40: {
                TypeBehaviors.handleType40(type, phase, self);
                return;
            }
            case 42: {
                if (phase == 2) {
                    self.handleDefault(type, phase);
                }
                if (phase == 3) {
                    self.handleDefault(type, phase);
                }
                if (phase == 0) {
                    // Type 42 forwards every phase it handles to handleDefault, forcing params[1]
                    // to 4 before default init.
                    self.params[1] = 4;
                    self.handleDefault(type, phase);
                }
                if (phase == 4) {
                    self.handleDefault(type, phase);
                }
                if (phase == 5) {
                    self.handleDefault(type, phase);
                }
                if (phase == 13) {
                    self.handleDefault(type, phase);
                }
                if (phase == 14) {
                    self.handleDefault(type, phase);
                }
                return;
            }
            case 44: {
                if (phase == 0) {
                    self.handleDefault(type, phase);
                }
                if (phase == 3) {
                    self.handleDefault(type, phase);
                }
                return;
            }
            case 46: {
                // Type 46 forwards update and draw and then draws its state. Init sets flag bit
                // 11, state 1, params[1] 10 so that state 35 skips setDirectionState, and
                // animation 104. Load returns to state 1, zeroes stats[0] and moves
                // GameWorld.cameraX to the actor.
                if (phase == 2) {
                    self.handleDefault(type, phase);
                }
                if (phase == 3) {
                    self.handleDefault(type, phase);
                    handleState(self.state, 3, self);
                }
                if (phase == 0) {
                    self.handleDefault(type, phase);
                    self.setFlagBit(11);
                    self.setState(1);
                    self.params[1] = 10;
                    self.setAnimation(104);
                }
                if (phase == 4) {
                    self.handleDefault(type, phase);
                }
                if (phase == 5) {
                    self.handleDefault(type, phase);
                    self.setState(1);
                    self.stats[0] = 0;
                    GameWorld.cameraX = self.position[0];
                }
                // Phase 13 outside states 11 and 0 moves to state 10 and then passes phase 13 to
                // that state's handler; phase 14 goes to the current state's handler.
                if (phase == 13 && self.state != 11 && self.state != 0) {
                    self.setState(10);
                    handleState(self.state, 13, self);
                }
                if (phase == 14) {
                    handleState(self.state, 14, self);
                }
                return;
            }
            case 47: {
                if (phase == 2) {
                    self.handleDefault(type, phase);
                }
                if (phase == 3) {
                    self.handleDefault(type, phase);
                }
                if (phase == 0) {
                    self.handleDefault(type, phase);
                }
                return;
            }
            case 48: {
                TypeBehaviors.handleType48(type, phase, self);
                return;
            }
            case 49: {
                TypeBehaviors.handleType49(phase, self);
                return;
            }
            case 50: {
                TypeBehaviors.handleType50(type, phase, self);
                return;
            }
            case 51: {
                TypeBehaviors.handleType51(type, phase, self);
                return;
            }
            case 52: {
                TypeBehaviors.handleType52(type, phase, self);
                return;
            }
            case 53: {
                if (phase == 0) {
                    self.handleDefault(type, phase);
                }
                return;
            }
            case 54: {
                TypeBehaviors.handleType54(type, phase, self);
                return;
            }
            case 55: {
                TypeBehaviors.handleType55(type, phase, self);
                return;
            }
            case 56: {
                // Type 56 takes health from params[9]. On frame params[3], with Actor.heldActorId
                // set, an overlapping held actor is hit for params[8] and this actor moves to
                // state 32, returning before its state update.
                if (phase == 0) {
                    self.handleDefault(type, phase);
                    self.health = self.params[9];
                }
                if (phase == 2) {
                    final short hitFrame = self.params[3];
                    if (self.spriteFrame == hitFrame && Actor.heldActorId != 0) {
                        final Actor held = ActorRegistry.getActor(Actor.heldActorId);
                        held.getBounds(Actor.tmpRect);
                        self.getBounds(Actor.tmpRectB);
                        if (ByteGeometryUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRectB)) {
                            held.takeHit(self, self.params[8], 0);
                            self.setState(32);
                            return;
                        }
                    }
                    // When frame params[3] + 1 finishes, style 7 is set and the actor activated;
                    // the state update below runs only when the hit check above did not return.
                    if (self.spriteFrame == hitFrame + 1 && self.animationDone()) {
                        self.setStyle(7);
                        self.activate();
                    }
                    handleState(self.state, 2, self);
                }
                if (phase == 14 || phase == 13) {
                    // Phases 13 and 14 send a hit of at least GameConstants.HEAVY_HIT_FORCE to
                    // state 32; otherwise zero health shows animation params[3] + 1, the same one
                    // state 32 uses.
                    if (Actor.lastHitForce >= GameConstants.HEAVY_HIT_FORCE) {
                        self.setState(32);
                        return;
                    }
                    if (self.health <= 0) {
                        self.setAnimation(self.params[3] + 1);
                    }
                }
                if (phase == 3) {
                    self.draw();
                }
                return;
            }
            case 57: {
                TypeBehaviors.handleType57(type, phase, self);
                return;
            }
            case 59: {
                TypeBehaviors.handleType59(type, phase, self);
                return;
            }
            case 60: {
                TypeBehaviors.handleType60(type, phase, self);
                return;
            }
            case 61: {
                TypeBehaviors.handleType61(type, phase, self);
                return;
            }
            case 62: {
                TypeBehaviors.handleType62(type, phase, self);
                return;
            }
            case 64: {
                // Type 64 takes bounds from params[4] to params[7] as corner and size and assigns
                // state 30 directly rather than through setState. Update only runs the state
                // handler, save writes the state as a short, and load applies it with setState.
                if (phase == 0) {
                    final short left = self.params[4];
                    final short top = self.params[5];
                    self.setBounds(left, top, self.params[6] + left, self.params[7] + top);
                    self.state = 30;
                }
                if (phase == 2) {
                    handleState(self.state, 2, self);
                }
                if (phase == 4) {
                    ByteGeometryUtil.writeShort((short) self.state);
                }
                if (phase == 5) {
                    self.setState(ByteGeometryUtil.readShort());
                }
                return;
            }
            case 70: {
                TypeBehaviors.handleType70(type, phase, self);
                return;
            }
            case 77: {
                TypeBehaviors.handleType77(type, phase, self);
                return;
            }
            case 78: {
                TypeBehaviors.handleType78(type, phase, self);
                return;
            }
            case 79: {
                TypeBehaviors.handleType79(type, phase, self);
                return;
            }
            case 81: {
                TypeBehaviors.handleType81(type, phase, self);
                return;
            }
            case 82: {
                TypeBehaviors.handleType82(type, phase, self);
                return;
            }
            case 83: {
                TypeBehaviors.handleType83(type, phase, self);
                return;
            }
            case 85: {
                TypeBehaviors.handleType85(type, phase, self);
                return;
            }
            case 95: {
                // Type 95 starts in state 64 with health params[8], activates the object at
                // params[14] when positive, stores its start position in stats[0] and stats[1],
                // and uses physics mode 1; each update moves before running the state.
                if (phase == 0) {
                    self.handleDefault(type, phase);
                    self.setState(64);
                    self.health = self.params[8];
                    final short linkedId;
                    if ((linkedId = self.params[14]) > 0) {
                        GameWorld.objects[linkedId].activate();
                    }
                    self.setFlagBit(11);
                    self.stats[0] = self.position[0];
                    self.stats[1] = self.position[1];
                    self.setPhysicsMode(1);
                    GameWorld.setHud(2, 1);
                }
                if (phase == 2) {
                    EntityBehaviors.notifyLinked(self);
                    EntityBehaviors.moveWithCollision(self);
                    handleState(self.state, 2, self);
                }
                if (phase == 3) {
                    self.drawShadow(0);
                    self.draw();
                }
                if (phase == 13) {
                    // A hit outside states 79 and 80 starts state 65, and the flash lasts 20 for
                    // an attacker of type 38 and 10 otherwise whatever the state. Phase 14 starts
                    // state 73 and phase 12 drops item params[9].
                    if (self.state != 79 && self.state != 80) {
                        self.setState(65);
                    }
                    if (Actor.lastAttacker.typeId == 38) {
                        self.flash(20);
                    }
                    else {
                        self.flash(10);
                    }
                }
                if (phase == 14) {
                    self.setState(73);
                }
                if (phase == 12) {
                    self.dropItem(self.params[9]);
                }
                return;
            }
            case 96: {
                TypeBehaviors.handleType96(type, phase, self);
                return;
            }
            case 100: {
                // Type 100 starts in state 84 with alpha 255 and forwards the other listed phases.
                if (phase == 0) {
                    self.handleDefault(type, phase);
                    self.setState(84);
                    self.alpha = 255;
                }
                if (phase == 2) {
                    self.handleDefault(type, phase);
                }
                if (phase == 3) {
                    self.handleDefault(type, phase);
                }
                if (phase == 13) {
                    self.handleDefault(type, phase);
                }
                if (phase == 14) {
                    self.handleDefault(type, phase);
                }
                return;
            }
            case 104: {
                if (phase == 0) {
                    self.handleDefault(type, phase);
                    // Type 104 copies params[20] into stats[9], which it also saves and loads. A
                    // hit goes to state 73 when health is 0 or below, and otherwise to 78 when
                    // stats[9] is non-zero or 65 when it is zero.
                    self.stats[9] = self.params[20];
                    self.setState(78);
                    self.setPhysicsMode(1);
                }
                if (phase == 2) {
                    self.handleDefault(type, phase);
                }
                if (phase == 3) {
                    self.drawShadow(0);
                    self.draw();
                    handleState(self.state, 3, self);
                }
                if (phase == 13) {
                    if (Actor.lastAttacker.typeId == 38) {
                        self.flash(20);
                    }
                    else {
                        self.flash(10);
                    }
                    if (self.stats[9] != 0) {
                        self.setState(self.health <= 0 ? 73 : 78);
                    }
                    else {
                        self.setState(self.health <= 0 ? 73 : 65);
                    }
                }
                if (phase == 14) {
                    self.handleDefault(type, phase);
                }
                if (phase == 12) {
                    self.handleDefault(type, phase);
                }
                if (phase == 4) {
                    ByteGeometryUtil.writeShort((short) self.stats[9]);
                }
                if (phase == 5) {
                    self.stats[9] = (short) ByteGeometryUtil.readShort();
                }
                return;
            }
            case 109: {
                if (phase == 2) {
                    EntityBehaviors.notifyLinked(self);
                    EntityBehaviors.moveWithCollision(self);
                    handleState(self.state, 2, self);
                }
                if (phase == 3) {
                    // The shadow is skipped only for graphic 3 at frame 67.
                    if (self.spriteFrame != 67 || self.graphicsId != 3) {
                        self.drawShadow(0);
                    }
                    self.draw();
                    // Show the linked actors' icons when the player is near
                    if (self.linkedIds != null) {
                        // With the player within squared distance 3600, so at most 60 units, each
                        // alive linked actor whose params[3] is not -1 has graphic 118 at that
                        // frame drawn at this actor's x and body top; all of them are drawn at the
                        // same spot.
                        final int length = self.linkedIds.length;
                        final int diffX = GameWorld.player.position[0] - self.position[0];
                        final int diffY = GameWorld.player.position[1] - self.position[1];
                        if (diffX * diffX + diffY * diffY <= 3600) {
                            for (int i = 0; i < length; i++) {
                                final Actor linked = GameWorld.objects[self.linkedIds[i]];
                                if (linked.alive && linked.params[3] != -1) {
                                    self.getBodyRect(Actor.tmpRect, 0);
                                    GameWorld.drawSpriteAnim(118, linked.params[3], GameWorld.currentTime, GameWorld.toScreenX(self.position[0]), GameWorld.toScreenY(Actor.tmpRect[1]), 0);
                                }
                            }
                        }
                    }
                }
                if (phase == 0) {
                    self.handleDefault(type, phase);
                    self.setState(59);
                    self.setSprite(self.params[1], self.params[3]);
                }
                if (phase == 4) {
                    // Save writes x, y and sprite frame as shorts; load reads them back in that
                    // order, relying on Java's left-to-right evaluation of arguments, and applies
                    // the frame through setAnimation.
                    ByteGeometryUtil.writeShort((short) self.position[0]);
                    ByteGeometryUtil.writeShort((short) self.position[1]);
                    ByteGeometryUtil.writeShort((short) self.spriteFrame);
                }
                if (phase == 5) {
                    self.setPosition(ByteGeometryUtil.readShort(), ByteGeometryUtil.readShort(), false);
                    self.setAnimation(ByteGeometryUtil.readShort());
                }
                return;
            }
            case 110: {
                // Type 110 advances its animation on each update, and phases 10 and 11 only print
                // a line to standard output.
                if (phase == 0) {
                    self.handleDefault(type, 0);
                }
                if (phase == 2) {
                    EntityBehaviors.advanceAnimation(self);
                }
                if (phase == 3) {
                    self.draw();
                }
                if (phase == 10) {
                    System.out.println("open...");
                }
                if (phase == 11) {
                    System.out.println("close...");
                }
                if (phase == 4) {
                    // Save writes the frame as a byte before x and y as shorts, and load reads
                    // them in the same order, again relying on left-to-right argument evaluation
                    // for x and y.
                    ByteGeometryUtil.writeByte((byte) self.spriteFrame);
                    ByteGeometryUtil.writeShort((short) self.position[0]);
                    ByteGeometryUtil.writeShort((short) self.position[1]);
                }
                if (phase == 5) {
                    self.spriteFrame = ByteGeometryUtil.readByte();
                    self.setAnimation(self.spriteFrame);
                    self.setPosition(ByteGeometryUtil.readShort(), ByteGeometryUtil.readShort(), false);
                }
                return;
            }
            case 111: {
                TypeBehaviors.handleType111(type, phase, self);
                return;
            }
            case 112: {
                TypeBehaviors.handleType112(type, phase, self);
                return;
            }
            case 113: {
                TypeBehaviors.handleType113(type, phase, self);
                return;
            }
            case 114: {
                if (phase == 0) {
                    self.handleDefault(type, phase);
                }
                if (phase == 3) {
                    self.draw();
                }
                return;
            }
            case 115: {
                TypeBehaviors.handleType115(type, phase, self);
                return;
            }
            case 116: {
                TypeBehaviors.handleType116(type, phase, self);
                return;
            }
            case 118: {
                TypeBehaviors.handleType118(type, phase, self);
                return;
            }
            case 119: {
                TypeBehaviors.handleType119(type, phase, self);
                return;
            }
            case 121: {
                TypeBehaviors.handleType121(type, phase, self);
                return;
            }
            case 122: {
                TypeBehaviors.handleType122(type, phase, self);
                return;
            }
            case 123: {
                // The bounds are computed from params[8] to params[11], as corner and size, before
                // the phase test and applied with setBounds only at init.
                final short left = self.params[8];
                final short top = self.params[9];
                final int right = self.params[10] + left;
                final int bottom = self.params[11] + top;
                if (phase == 0) {
                    self.handleDefault(type, phase);
                    self.setBounds(left, top, right, bottom);
                }
                if (phase == 3) {
                    // Draw the sprite tiled over a grid, clipped to the visible part
                    short columns;
                    // A column or row count of 0 is treated as 1, and params[6] and params[7] are
                    // the spacing between copies.
                    if ((columns = self.params[4]) == 0) {
                        columns = 1;
                    }
                    short rows;
                    if ((rows = self.params[5]) == 0) {
                        rows = 1;
                    }
                    final short stepX = self.params[6];
                    final short stepY = self.params[7];
                    // The clip is the intersection of a 320 by 240 view at the camera with this
                    // actor's bounds, converted to screen coordinates.
                    Actor.tmpRectB[0] = GameWorld.cameraX;
                    Actor.tmpRectB[1] = GameWorld.cameraY;
                    Actor.tmpRectB[2] = GameWorld.cameraX + 320;
                    Actor.tmpRectB[3] = GameWorld.cameraY + 240;
                    self.getBounds(Actor.tmpRectC);
                    Actor.tmpRectB[0] = Math.max(Actor.tmpRectB[0], Actor.tmpRectC[0]);
                    Actor.tmpRectB[1] = Math.max(Actor.tmpRectB[1], Actor.tmpRectC[1]);
                    Actor.tmpRectB[2] = Math.min(Actor.tmpRectB[2], Actor.tmpRectC[2]);
                    Actor.tmpRectB[3] = Math.min(Actor.tmpRectB[3], Actor.tmpRectC[3]);
                    final int clipX = GameWorld.toScreenX(Actor.tmpRectB[0]);
                    final int clipY = GameWorld.toScreenY(Actor.tmpRectB[1]);
                    final int clipWidth = Actor.tmpRectB[2] - Actor.tmpRectB[0];
                    final int clipHeight = Actor.tmpRectB[3] - Actor.tmpRectB[1];
                    GameWorld.setClip(GameWorld.graphics, clipX, clipY, clipWidth, clipHeight);
                    // fillRect gives the first copy's rectangle. Position and rectangle advance by
                    // the spacing for each copy and only copies overlapping the clip are drawn; y
                    // and the rectangle's vertical edges are reset at each new column, and the
                    // position is restored afterwards. Three columns, two rows and a step of 16
                    // across give six copies at x, x + 16 and x + 32.
                    self.fillRect(Actor.tmpRect);
                    final int rectTop = Actor.tmpRect[1];
                    final int rectBottom = Actor.tmpRect[3];
                    final int startX = self.position[0];
                    final int startY = self.position[1];
                    for (int column = 0; column < columns; ++column) {
                        self.position[1] = startY;
                        Actor.tmpRect[1] = rectTop;
                        Actor.tmpRect[3] = rectBottom;
                        for (int row = 0; row < rows; ++row) {
                            if (ByteGeometryUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRectB)) {
                                GameWorld.drawSpriteAnim(self.graphicsId, self.spriteFrame, GameWorld.currentTime, GameWorld.toScreenX(self.position[0]), GameWorld.toScreenY(self.position[1]), 0);
                            }
                            Actor.tmpRect[1] += stepY;
                            Actor.tmpRect[3] += stepY;
                            self.position[1] += stepY;
                        }
                        self.position[0] += stepX;
                        Actor.tmpRect[0] += stepX;
                        Actor.tmpRect[2] += stepX;
                    }
                    self.position[0] = startX;
                    self.position[1] = startY;
                    GameManager.resetClip();
                }
                if (phase == 7) {
                    // Phase 7 sets Actor.anyVisible when the bounds overlap the view rectangle;
                    // this case only ever sets it to true.
                    self.getBounds(Actor.tmpRectC);
                    ActorRegistry.getViewRect(Actor.tmpRectB);
                    if (ByteGeometryUtil.rectsOverlap(Actor.tmpRectC, Actor.tmpRectB)) {
                        Actor.anyVisible = true;
                    }
                }
                return;
            }
            case 124: {
                TypeBehaviors.handleType124(phase, self);
                return;
            }
            case 126: {
                TypeBehaviors.handleType126(type, phase, self);
                return;
            }
            case 127: {
                TypeBehaviors.handleType127(type, phase, self);
                return;
            }
            case 128: {
                TypeBehaviors.handleType128(type, phase, self);
                return;
            }
            case 130: {
                TypeBehaviors.handleType130(type, phase, self);
                return;
            }
            case 131: {
                TypeBehaviors.handleType131(type, phase, self);
                return;
            }
            case 132: {
                TypeBehaviors.handleType132(type, phase, self);
                return;
            }
            case 133: {
                TypeBehaviors.handleType133(type, phase, self);
                return;
            }
            case 134: {
                TypeBehaviors.handleType134(type, phase, self);
                return;
            }
            // Type 137 ignores every phase, as do unlisted types.
            case 137: {
                return;
            }
            default: {
                return;
            }
        }
    }
}
