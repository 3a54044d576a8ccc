public final class StateHandlers implements GameConstants
{
    /**
     * Runs the behaviour of an actor state for one phase:
     * 0 enter, 1 leave, 2 update, 3 draw.
     */
    public static void handleState(int state, int phase, final Actor self) {
        switch (state) {
            case 0: {
                if (phase == 0) {
                    self.setAnimation(130);
                    self.stats[2] = 3;
                    self.stats[5] = Actor.player.params[8];
                    self.setTimer(0, 1000 * self.stats[5]);
                }
                if (phase == 1) {
                    self.stats[3] = 0;
                }
                if (phase == 2) {
                    if (self.isTimerExpired(0)) {
                        self.setState(11);
                    }
                    self.stats[6] = Actor.player.pos[0];
                    self.stats[7] = Actor.player.pos[1];
                    self.moveTo(GameUtil.approach(self.pos[0], 2, self.stats[6]), GameUtil.approach(self.pos[1], 2, self.stats[7]), false);
                    // Count alternating left/right key presses
                    if (self.stats[4] == 0) {
                        if (GameWorld.isKeyHeld(3)) {
                            self.stats[4] = 3;
                            ++self.stats[3];
                        }
                        if (GameWorld.isKeyHeld(4)) {
                            self.stats[4] = 4;
                            ++self.stats[3];
                        }
                    }
                    else if (self.stats[4] == 3) {
                        if (GameWorld.isKeyHeld(4)) {
                            self.stats[4] = 4;
                            ++self.stats[3];
                        }
                    }
                    else if (self.stats[4] == 4 && GameWorld.isKeyHeld(3)) {
                        self.stats[4] = 3;
                        ++self.stats[3];
                    }
                    if (self.stats[3] == self.stats[2]) {
                        Actor.player.setState(178);
                        Actor.player = null;
                        self.setState(2);
                    }
                }
                if (phase == 3) {
                    GameWorld.drawSprite(33, 3, GameWorld.spriteSheet, GameWorld.toScreenX(self.pos[0]) - 26, self.pos[1] - 15, 0);
                    GameWorld.drawSprite(33, 5, GameWorld.spriteSheet, GameWorld.toScreenX(self.pos[0]) + 26, self.pos[1] - 15, 0);
                }
                return;
            }
            case 1: {
                if (GameWorld.inputQueue == null) {
                    if (phase == 0) {
                        self.setAnimation(104);
                        self.setVelocity(0, 0);
                    }
                    if (phase == 2) {
                        if (self.isDying()) {
                            GameWorld.requestScene(10);
                            return;
                        }
                        if (Actor.isAnyBlocking()) {
                            self.setState(2);
                        }
                    }
                }
                return;
            }
            case 2: {
                StateBehaviors.handleState2(phase, self);
                return;
            }
            case 6: {
                if (phase == 2) {
                    self.setState(1);
                }
                return;
            }
            case 10: {
                if (phase == 0) {
                    self.attachTo(Actor.anchorActor, Actor.anchorIndex);
                    GameWorld.setMode(12);
                    self.setMood(146);
                }
                if (phase == 2) {
                    EntityBehaviors.snapToGrid(self);
                    if (self.isAnimDone()) {
                        if (self.isDying()) {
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
                if (phase == 0) {
                    self.setMood(109);
                }
                if (phase == 2 && self.isAnimDone()) {
                    self.active = false;
                    GameWorld.setMode(10);
                    GameWorld.requestScene(10);
                }
                return;
            }
            case 14: {
                if (phase == 0) {
                    Actor.swayOffset = 0;
                    Actor.swayStep = (GameWorld.randomRange(0, 10000) > 5000) ? 5 : -5;
                    Actor.swayTotal = 0;
                    Actor.swayDone = false;
                    self.setAnimFrame(9);
                    Actor.swayLimit = ((self.facing == 0) ? 450 : -450);
                }
                if (phase == 2) {
                    if (!Actor.swayDone) {
                        if (GameWorld.isKeyHeld(3)) {
                            Actor.swayStep = -5;
                        }
                        else if (GameWorld.isKeyHeld(4)) {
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
                        Actor.swayDone = (Actor.swayTotal > 1000 || Actor.swayTotal < -1000);
                    }
                    self.setVelocity(Actor.swayLimit, 0);
                    if (Actor.swayDone) {
                        self.finishStep();
                    }
                }
                return;
            }
            case 15: {
                if (phase == 0) {
                    self.setMood(107);
                }
                if (phase == 2 && self.isAnimDone()) {
                    self.setState(self.argValue);
                }
                if (phase == 3) {
                    self.fillRect(Actor.tmpRect);
                    final Actor actor2 = GameWorld.actors[Actor.selfIndex];
                    GameWorld.drawSprite(actor2.spriteId, actor2.spriteFrame, GameWorld.spriteSheet, GameWorld.toScreenX(self.pos[0]), GameWorld.toScreenY(self.pos[1]) - 70, 0);
                }
                return;
            }
            case 16: {
                return;
            }
            case 30: {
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
                if (phase == 0) {
                    self.attachTo(Actor.anchorActor, Actor.anchorIndex);
                    self.setAnimation(self.params[3] + 1);
                }
                if (phase == 2) {
                    EntityBehaviors.snapToGrid(self);
                    EntityBehaviors.notifyLinked(self);
                    EntityBehaviors.moveWithCollision(self);
                }
                return;
            }
            case 33: {
                if (phase == 0) {
                    self.setVelocity(0, 0);
                    self.busy = false;
                    if (Actor.inBattle || Actor.inTrial) {
                        self.setAnimFrame(6);
                    }
                    if (self.subType == 46) {
                        self.setState(1);
                    }
                    Actor.resetSelection();
                }
                if (phase == 2) {
                    if (self.isDying()) {
                        GameWorld.requestScene(10);
                        return;
                    }
                    if (GameWorld.isKeyPressed(4) || GameWorld.isKeyPressed(3) || GameWorld.isKeyPressed(1) || GameWorld.isKeyPressed(2) || GameWorld.isKeyPressed(15) || GameWorld.isKeyPressed(13) || GameWorld.isKeyPressed(7) || GameWorld.isKeyPressed(9)) {
                        self.setState(35);
                        if (GameWorld.isKeyPressed(3) && self.facing != 4) {
                            self.setDirection(4);
                        }
                        else if (GameWorld.isKeyPressed(4) && self.facing != 0) {
                            self.setDirection(0);
                        }
                        else if (GameWorld.isKeyPressed(1) && self.facing != 6) {
                            self.setDirection(6);
                        }
                        else if (GameWorld.isKeyPressed(2) && self.facing != 2) {
                            self.setDirection(2);
                        }
                        else {
                            self.setState(35);
                        }
                        if (Actor.inBattle || Actor.inTrial) {
                            self.setAnimFrame(6);
                        }
                    }
                    if (self.params[11] == 1 && GameWorld.isKeyHeld(5) && !Actor.inBattle) {
                        self.setState(36);
                    }
                    EntityBehaviors.tryUseItem(self);
                }
                return;
            }
            case 34: {
                if (phase == 0) {
                    if (!Actor.skipExit && self.subType != 45) {
                        GameWorld.setMode(8);
                    }
                    Actor.skipExit = false;
                }
                if (phase == 1) {
                    GameWorld.dialogOpen = false;
                }
                if (phase == 2) {
                    EntityBehaviors.snapToGrid(self);
                    if (self.isAnimDone()) {
                        if (self.isDying()) {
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
                if (phase == 0) {
                    Actor.levelKind = 0;
                }
                if (phase == 2) {
                    int dx = 0;
                    int dy = 0;
                    int dir;
                    if (GameWorld.isKeyPressed(4)) {
                        dx = GameConstants.WALK_SPEED;
                        dir = 4;
                    }
                    else if (GameWorld.isKeyPressed(3)) {
                        dx = -GameConstants.WALK_SPEED;
                        dir = 3;
                    }
                    else if (GameWorld.isKeyPressed(1)) {
                        dy = -GameConstants.WALK_SPEED;
                        dir = 1;
                    }
                    else if (GameWorld.isKeyPressed(2)) {
                        dy = GameConstants.WALK_SPEED;
                        dir = 2;
                    }
                    else if (GameWorld.isKeyPressed(7)) {
                        dx = -900;
                        dy = -900;
                        dir = 7;
                    }
                    else if (GameWorld.isKeyPressed(9)) {
                        dx = 900;
                        dy = -900;
                        dir = 9;
                    }
                    else if (GameWorld.isKeyPressed(13)) {
                        dx = -900;
                        dy = 900;
                        dir = 13;
                    }
                    else {
                        if (!GameWorld.isKeyPressed(15)) {
                            self.setState(33);
                            return;
                        }
                        dx = 900;
                        dy = 900;
                        dir = 15;
                    }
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
                        if (Actor.inBattle) {
                            final int newFacing = ActorRegistry.facingForDirection(dir);
                            if (newFacing != -1) {
                                self.facing = newFacing;
                            }
                            self.setFacing(self.facing);
                            self.setAnimFrame(83);
                        }
                        else if (self.params[1] != 10) {
                            self.setDirectionState(dir);
                        }
                    }
                    if (EntityBehaviors.tryInteract(self)) {
                        EntityBehaviors.lockOnBoss(self);
                        return;
                    }
                    EntityBehaviors.snapToWallEdge(self);
                }
                return;
            }
            case 36: {
                if (phase == 0) {
                    final short maxPulse = self.params[9];
                    if (self.isTimerExpired(4)) {
                        Actor.pulseIndex = 0;
                    }
                    final int animFrame = 15 + Actor.pulseIndex * 3;
                    Actor target = null;
                    int bestDistance = Integer.MAX_VALUE;
                    for (int i = 0, size = GameWorld.actorList.size(); i < size; ++i) {
                        final Actor other = (Actor) GameWorld.actorList.get(i);
                        if (other != self && other.hasFlagBit(4) && !other.isDying() && (other.subType != 107 || other.state < 166 || other.state > 168)) {
                            final int diffX = self.pos[0] - other.pos[0];
                            final int diffY = self.pos[1] - other.pos[1];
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
                    if (Actor.pulseIndex >= maxPulse) {
                        Actor.pulseIndex = 0;
                    }
                }
                if (phase == 1 && ++Actor.pulseIndex >= 3) {
                    Actor.pulseIndex = 0;
                }
                if (phase == 2) {
                    if (EntityBehaviors.tryUseItem(self)) {
                        self.setState(37);
                        return;
                    }
                    final int[] directionOffset = EntityBehaviors.getDirectionOffset(self.facing, GameUtil.toFixed(GameConstants.DASH_SPEED));
                    self.setVelocity(directionOffset[0], directionOffset[1]);
                    if (self.isAnimDone()) {
                        self.setTimer(4, 800);
                        self.setState(33);
                    }
                    if (EntityBehaviors.activateNearbyEntities(GameWorld.baseIndex + GameWorld.mapWidth * GameWorld.mapHeight, self)) {
                        GameWorld.setMode(11);
                    }
                }
                return;
            }
            case 37: {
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
                    if (self.isAnimDone()) {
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
                        self.visibleFlag = false;
                    }
                    EntityBehaviors.activateNearbyEntities(self.params[7], self);
                }
                if (phase == 3 && Actor.bounceCount == 1) {
                    GameWorld.drawSprite(57, 0, GameWorld.spriteSheet, GameWorld.toScreenX(self.pos[0]), GameWorld.toScreenY(self.pos[1]), 0);
                }
                return;
            }
            case 38: {
                if (phase == 0) {
                    int dir = -1;
                    if (Actor.targetX < self.pos[0]) {
                        dir = 4;
                    }
                    if (Actor.targetX > self.pos[0]) {
                        dir = 0;
                    }
                    if (dir == -1) {
                        int nextState;
                        if (GameWorld.player.subType == 45 && Actor.levelKind == 25 && Actor.hasKey) {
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
                    if (self.blocked) {
                        self.setState(33);
                        return;
                    }
                    if ((self.velocity[0] > 0 && self.pos[0] >= Actor.targetX) || (self.velocity[0] < 0 && self.pos[0] <= Actor.targetX)) {
                        self.moveTo(Actor.targetX, self.pos[1], false);
                        int nextState;
                        if (GameWorld.player.subType == 45 && Actor.levelKind == 25 && Actor.hasKey) {
                            nextState = 52;
                        }
                        else {
                            nextState = Actor.hasKey ? 39 : 41;
                        }
                        self.setState(nextState);
                        return;
                    }
                    self.setVelocity(GameUtil.toSubpixel((self.pos[0] < Actor.targetX) ? 4 : -4), 0);
                }
                return;
            }
            case 39: {
                if (phase == 0) {
                    self.resetAnim();
                    if (Actor.levelKind == 27) {
                        if (GameWorld.player.subType == 45) {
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
                    if (GameWorld.player.subType == 45 && Actor.levelKind == 25 && Actor.hasKey) {
                        self.setState(52);
                    }
                    self.isMoving = true;
                    Actor.resetMoveState();
                }
                if (phase == 1) {
                    self.isMoving = false;
                }
                if (phase == 2) {
                    if (self.isDying()) {
                        self.setState(57);
                        return;
                    }
                    int dx = 0;
                    int dy = 0;
                    int dir = -1;
                    if (GameWorld.isKeyPressed(1)) {
                        dy = -4;
                        dir = 1;
                    }
                    else if (GameWorld.isKeyPressed(2)) {
                        dy = 4;
                        dir = 2;
                    }
                    if (Actor.levelKind != 27) {
                        if (GameWorld.isKeyPressed(3)) {
                            dx = -4;
                            dir = 3;
                        }
                        else if (GameWorld.isKeyPressed(4)) {
                            dx = 4;
                            dir = 4;
                        }
                    }
                    if (dir != -1) {
                        EntityBehaviors.advanceAnimation(self);
                    }
                    if (Actor.levelKind == 25 && GameWorld.player.subType == 45) {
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
                    self.setVelocity(GameUtil.toSubpixel(dx), GameUtil.toSubpixel(dy));
                    EntityBehaviors.tryInteract(self);
                    final int spriteFrame = self.spriteFrame;
                    self.spriteFrame = 60;
                    self.getBodyRect(Actor.tmpRect, 0);
                    self.spriteFrame = spriteFrame;
                    int tileColumn = GameWorld.tileMap.tileColumn(self.pos[0]);
                    final int tileRow = GameWorld.tileMap.tileRow(Actor.tmpRect[1] + 16);
                    final int tileAt = GameWorld.tileMap.tileAt(tileColumn, tileRow);
                    if (tileAt == 3) {
                        self.setState(57);
                    }
                    // Climbing down: leave the ladder when standing on solid ground
                    if (GameWorld.isKeyPressed(2)) {
                        self.fillBounds(Actor.tmpRect);
                        tileColumn = GameWorld.tileMap.tileColumn(self.pos[0]);
                        int row = GameWorld.tileMap.tileRow(Actor.tmpRect[1]);
                        row--;
                        int tile;
                        for (; (tile = GameWorld.tileMap.tileAt(tileColumn, row)) != 16 && tile != -1 && tile != 3; row--) {
                            final int tileFlag = GameWorld.tileMap.tileFlag(tileColumn, row);
                            if (Actor.isSolidTile(tile)) {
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
                    if (GameWorld.isKeyPressed(1)) {
                        self.getBodyRect(Actor.tmpRect, 0);
                        final int top = Actor.tmpRect[1];
                        tileColumn = GameWorld.tileMap.tileColumn(self.pos[0]);
                        int row = GameWorld.tileMap.tileRow(top);
                        row++;
                        int tile;
                        for (; (tile = GameWorld.tileMap.tileAt(tileColumn, row)) != 16 && tile != -1 && tile != 3; row++) {
                            final int tileFlag = GameWorld.tileMap.tileFlag(tileColumn, row);
                            if (Actor.isSolidTile(tile)) {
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
                if (phase == 0) {
                    self.setAnimation(62);
                    GameManager.refreshView();
                }
                if (phase == 2) {
                    self.stepAnim();
                    if (self.isAnimDone()) {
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
                if (phase == 0) {
                    self.setAnimation(63);
                    self.resetAnim();
                    GameManager.refreshView();
                }
                if (phase == 2) {
                    self.moveStep();
                    if (self.isAnimDone()) {
                        self.setState(39);
                        self.restart();
                    }
                    GameManager.refreshView();
                }
                return;
            }
            case 42: {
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
                    if (GameWorld.isKeyPressed(1)) {
                        dy = -4;
                        dir = 1;
                    }
                    else if (GameWorld.isKeyPressed(2)) {
                        dy = 4;
                        dir = 2;
                    }
                    else if (GameWorld.isKeyPressed(4)) {
                        dx = 4;
                        dir = 4;
                    }
                    else if (GameWorld.isKeyPressed(3)) {
                        dx = -4;
                        dir = 3;
                    }
                    if (dir != -1) {
                        EntityBehaviors.advanceAnimation(self);
                    }
                    self.setVelocity(dx, dy);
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
                    if (dx > 0) {
                        for (int step = 1; step <= dx; step++) {
                            final int column = GameWorld.tileMap.tileColumn(Actor.tmpRect[2] + step + 2);
                            if (column != right) {
                                for (int row = top; row <= bottom; row++) {
                                    final int tile = GameWorld.tileMap.tileAt(column, row);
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
                        for (int step = 1; step <= -dx; step++) {
                            final int column = GameWorld.tileMap.tileColumn(Actor.tmpRect[0] - step - 2);
                            if (column != left) {
                                for (int row = top; row <= bottom; row++) {
                                    final int tile = GameWorld.tileMap.tileAt(column, row);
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
                    if (dy > 0) {
                        for (int step = 1; step <= dy; step++) {
                            final int row = GameWorld.tileMap.tileRow(Actor.tmpRect[3] + step + 2);
                            if (row != bottom) {
                                for (int column = left; column <= right; column++) {
                                    final int tile = GameWorld.tileMap.tileAt(column, row);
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
                                    final int tile = GameWorld.tileMap.tileAt(column, row);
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
                    self.moveBy(moveX, moveY, false);
                }
                return;
            }
            case 43: {
                if (phase == 0) {
                    Actor.panStartX = Actor.linkedSlot;
                    Actor.panOriginX = self.pos[0];
                    Actor.panOriginY = self.pos[1];
                    self.panStep = 0;
                    Actor.inCutscene = true;
                    EntityBehaviors.updateDistanceToTarget();
                    Actor.panPhase = 0;
                    self.setAction(73, self.facing);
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
                        if (self.isAnimDone()) {
                            Actor.panPhase = 1;
                            self.setAction(76, self.facing);
                            if (Actor.sceneKind == 5) {
                                self.setAnimation((Actor.panTargetX > Actor.panOriginX) ? 126 : 127);
                            }
                            self.visibleFlag = false;
                            if (Actor.panOriginX != self.pos[0]) {
                                Actor.panTargetX += self.pos[0] - Actor.panOriginX;
                                Actor.panOriginX = self.pos[0];
                            }
                            if (Actor.panOriginY != self.pos[1]) {
                                Actor.panTargetY += self.pos[1] - Actor.panOriginY;
                                Actor.panOriginY = self.pos[1];
                            }
                        }
                        self.panStep = 0;
                        return;
                    }
                    if (Actor.panPhase == 1) {
                        final int x = Actor.panOriginX + (Actor.panTargetX - Actor.panOriginX) * self.panStep / Actor.panDuration;
                        final int y = Actor.panOriginY + (Actor.panTargetY - Actor.panOriginY) * self.panStep / Actor.panDuration;
                        final int angle = GameUtil.fullCircle * self.panStep / Actor.panDuration;
                        self.pos[2] = GameUtil.cosScaled(angle, Actor.panAmp) / 4;
                        if ((Actor.sceneKind == 1 || Actor.sceneKind == 2 || Actor.sceneKind == 4) && (!Actor.panLoop || self.panStep == Actor.panDuration / 2)) {
                            self.layer = 13;
                        }
                        if ((Actor.sceneKind == 3 || Actor.sceneKind == 0 || Actor.sceneKind == 5) && self.panStep == Actor.panDuration / 2) {
                            if (Actor.panLoop) {
                                self.layer = 11;
                            }
                            Actor.linkedSlot = -1;
                        }
                        self.moveTo(x, y, false);
                        if (self.panStep == Actor.panDuration) {
                            if (Actor.sceneKind == 4) {
                                final Actor linked = ActorRegistry.get(Actor.linkedSlot);
                                linked.getBoundsRect(Actor.tmpRect);
                                if (!GameUtil.isPointInRect(self.pos[0], self.pos[1], Actor.tmpRect)) {
                                    Actor.linkedSlot = -1;
                                    Actor.grabbing = false;
                                    Actor.inCutscene = false;
                                    self.damage(linked, self.linkedTo, 0);
                                    return;
                                }
                            }
                            Actor.panPhase = 2;
                            self.setAction(79, self.facing);
                            if (Actor.sceneKind == 5) {
                                self.setAnimation((Actor.panTargetX > Actor.panOriginX) ? 128 : 129);
                                return;
                            }
                        }
                        return;
                    }
                    if (Actor.panPhase == 2) {
                        if (self.isAnimDone()) {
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
                StateBehaviors.handleState44(phase, self);
                return;
            }
            case 45: {
                if (phase == 0) {
                    self.setAnimFrame(45);
                }
                if (phase == 2 && self.isAnimDone()) {
                    self.setState(33);
                }
                return;
            }
            case 46: {
                return;
            }
            case 47: {
                StateBehaviors.handleState47(phase, self);
                return;
            }
            case 48: {
                StateBehaviors.handleState48(phase, self);
                return;
            }
            case 49: {
                if (phase == 0) {
                    self.getFootRect(Actor.footRect);
                    Actor.player = ActorRegistry.get(Actor.grabTargetId);
                    self.setAnimFrame(15);
                }
                if (phase == 2 && GameWorld.player.isAnimDone()) {
                    self.setState(33);
                }
                return;
            }
            case 50: {
                StateBehaviors.handleState50(phase, self);
                return;
            }
            case 51: {
                StateBehaviors.handleState51(phase, self);
                return;
            }
            case 54: {
                if (phase == 2 && self.isAnimDone()) {
                    self.setState(55);
                }
                return;
            }
            case 55: {
                if (phase == 0) {
                    GameWorld.requestScene(10);
                }
                if (phase == 2) {
                    GameWorld.requestScene(10);
                }
                return;
            }
            case 56: {
                StateBehaviors.handleState56(phase, self);
                return;
            }
            case 57: {
                StateBehaviors.handleState57(phase, self);
                return;
            }
            case 58: {
                StateBehaviors.handleState58(phase, self);
                return;
            }
            case 59: {
                StateBehaviors.handleState59(phase, self);
                return;
            }
            case 60: {
                StateBehaviors.handleState60(phase, self);
                return;
            }
            case 64: {
                StateBehaviors.handleState64(phase, self);
                return;
            }
            case 65: {
                StateBehaviors.handleState65(phase, self);
                return;
            }
            case 66: {
                StateBehaviors.handleState66(phase, self);
                return;
            }
            case 68: {
                StateBehaviors.handleState68(phase, self);
                return;
            }
            case 69: {
                StateBehaviors.handleState69(phase, self);
                return;
            }
            case 70: {
                StateBehaviors.handleState70(phase, self);
                return;
            }
            case 71: {
                StateBehaviors.handleState71(phase, self);
                return;
            }
            case 72: {
                StateBehaviors.handleState72(phase, self);
                return;
            }
            case 73: {
                StateBehaviors.handleState73(phase, self);
                return;
            }
            case 74: {
                StateBehaviors.handleState74(phase, self);
                return;
            }
            case 75: {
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
                StateBehaviors.handleState76(phase, self);
                return;
            }
            case 77: {
                StateBehaviors.handleState77(phase, self);
                return;
            }
            case 78: {
                StateBehaviors.handleState78(phase, self);
                return;
            }
            case 79: {
                StateBehaviors.handleState79(phase, self);
                return;
            }
            case 80: {
                StateBehaviors.handleState80(phase, self);
                return;
            }
            case 83: {
                StateBehaviors.handleState83(phase, self);
                return;
            }
            case 84: {
                StateBehaviors.handleState84(phase, self);
                return;
            }
            case 85: {
                StateBehaviors.handleState85(phase, self);
                return;
            }
            case 86: {
                StateBehaviors.handleState86(phase, self);
                return;
            }
            case 87: {
                StateBehaviors.handleState87(phase, self);
                return;
            }
            case 88: {
                StateBehaviors.handleState88(phase, self);
                return;
            }
            case 89: {
                StateBehaviors.handleState89(phase, self);
                return;
            }
            case 90: {
                StateBehaviors.handleState90(phase, self);
                return;
            }
            case 91: {
                StateBehaviors.handleState91(phase, self);
                return;
            }
            case 95: {
                StateBehaviors.handleState95(phase, self);
                return;
            }
            case 96: {
                StateBehaviors.handleState96(phase, self);
                return;
            }
            case 97: {
                StateBehaviors.handleState97(phase, self);
                return;
            }
            case 98: {
                StateBehaviors.handleState98(phase, self);
                return;
            }
            case 99: {
                StateBehaviors.handleState99(phase, self);
                return;
            }
            case 100: {
                StateBehaviors.handleState100(phase, self);
                return;
            }
            case 101: {
                StateBehaviors.handleState101(phase, self);
                return;
            }
            case 102: {
                StateBehaviors.handleState102(phase, self);
                return;
            }
            case 103: {
                return;
            }
            case 104: {
                return;
            }
            case 105: {
                StateBehaviors.handleState105(phase, self);
                return;
            }
            case 106: {
                StateBehaviors.handleState106(phase, self);
                return;
            }
            case 107: {
                StateBehaviors.handleState107(phase, self);
                return;
            }
            case 108: {
                StateBehaviors.handleState108(phase, self);
                return;
            }
            case 109: {
                StateBehaviors.handleState109(phase, self);
                return;
            }
            case 110: {
                StateBehaviors.handleState110(phase, self);
                return;
            }
            case 111: {
                StateBehaviors.handleState111(phase, self);
                return;
            }
            case 112: {
                StateBehaviors.handleState112(phase, self);
                return;
            }
            case 138: {
                StateBehaviors.handleState138(phase, self);
                return;
            }
            case 139: {
                StateBehaviors.handleState139(phase, self);
                return;
            }
            case 140: {
                StateBehaviors.handleState140(phase, self);
                return;
            }
            case 141: {
                StateBehaviors.handleState141(phase, self);
                return;
            }
            case 142: {
                StateBehaviors.handleState142(phase, self);
                return;
            }
            case 143: {
                StateBehaviors.handleState143(phase, self);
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
                StateBehaviors.handleState159(phase, self);
                return;
            }
            case 160: {
                StateBehaviors.handleState160(phase, self);
                return;
            }
            case 172: {
                StateBehaviors.handleState172(phase, self);
                return;
            }
            case 173: {
                StateBehaviors.handleState173(phase, self);
                return;
            }
            case 174: {
                StateBehaviors.handleState174(phase, self);
                return;
            }
            case 175: {
                StateBehaviors.handleState175(phase, self);
                return;
            }
            case 176: {
                return;
            }
            case 177: {
                StateBehaviors.handleState177(phase, self);
                return;
            }
            case 178: {
                return;
            }
            case 179: {
                StateBehaviors.handleState179(phase, self);
                return;
            }
            case 180: {
                StateBehaviors.handleState180(phase, self);
                return;
            }
            case 181: {
                StateBehaviors.handleState181(phase, self);
                return;
            }
            case 182: {
                StateBehaviors.handleState182(phase, self);
                return;
            }
            case 183: {
                StateBehaviors.handleState183(phase, self);
                return;
            }
            case 188: {
                StateBehaviors.handleState188(phase, self);
                return;
            }
            case 189: {
                StateBehaviors.handleState189(phase, self);
                return;
            }
            case 195: {
                StateBehaviors.handleState195(phase, self);
                return;
            }
            case 196: {
                StateBehaviors.handleState196(phase, self);
                return;
            }
            case 197: {
                StateBehaviors.handleState197(phase, self);
                return;
            }
            case 198: {
                StateBehaviors.handleState198(phase, self);
                return;
            }
            case 199: {
                StateBehaviors.handleState199(phase, self);
                return;
            }
            case 200: {
                StateBehaviors.handleState200(phase, self);
                return;
            }
            case 201: {
                StateBehaviors.handleState201(phase, self);
                return;
            }
            case 202: {
                StateBehaviors.handleState202(phase, self);
                return;
            }
            case 203: {
                StateBehaviors.handleState203(phase, self);
                return;
            }
            case 204: {
                StateBehaviors.handleState204(phase, self);
                return;
            }
            case 205: {
                StateBehaviors.handleState205(phase, self);
                return;
            }
            case 206: {
                StateBehaviors.handleState206(phase, self);
                return;
            }
            case 207: {
                StateBehaviors.handleState207(phase, self);
                return;
            }
            case 208: {
                StateBehaviors.handleState208(phase, self);
                return;
            }
            case 209: {
                return;
            }
            case 210: {
                return;
            }
            case 215: {
                StateBehaviors.handleState215(phase, self);
                return;
            }
            case 216: {
                StateBehaviors.handleState216(phase, self);
                return;
            }
            case 217: {
                StateBehaviors.handleState217(phase, self);
                return;
            }
            case 218: {
                StateBehaviors.handleState218(phase, self);
                return;
            }
            case 219: {
                StateBehaviors.handleState219(phase, self);
                return;
            }
            case 220: {
                StateBehaviors.handleState220(phase, self);
                return;
            }
            case 221: {
                StateBehaviors.handleState221(phase, self);
                return;
            }
            case 278: {
                StateBehaviors.handleState278(phase, self);
                return;
            }
            case 279: {
                StateBehaviors.handleState279(phase, self);
                return;
            }
            case 280: {
                StateBehaviors.handleState280(phase, self);
                return;
            }
            case 281: {
                StateBehaviors.handleState281(phase, self);
                return;
            }
            case 282: {
                StateBehaviors.handleState282(phase, self);
                return;
            }
            case 283: {
                StateBehaviors.handleState283(phase, self);
                return;
            }
            case 284: {
                StateBehaviors.handleState284(phase, self);
                return;
            }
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
        switch (type) {
            case 0: {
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
                if (phase == 0) {
                    final short left = self.params[0];
                    final short top = self.params[1];
                    self.setBounds(left, top, self.params[2] + left, self.params[3] + top);
                }
                if (phase == 2 && GameWorld.player != null) {
                    GameWorld.player.getBounds(Actor.tmpRect);
                    self.getBounds(Actor.tmpRectB);
                    short targetId;
                    if (GameUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRectB) && (targetId = self.params[4]) > 0) {
                        GameWorld.doorTarget = GameWorld.actors[targetId];
                        GameWorld.requestScene(14);
                    }
                }
                return;
            }
            case 22: {
                if (phase == 0) {
                    self.handleDefault(type, 0);
                    boolean hasBounds = false;
                    // -128 marks an unset bounds entry
                    final byte left = Actor.typeBounds[self.subType][4];
                    final byte top = Actor.typeBounds[self.subType][5];
                    final byte width = Actor.typeBounds[self.subType][6];
                    final byte height = Actor.typeBounds[self.subType][7];
                    if (left != -128 && top != -128 && width != -128 && height != -128) {
                        self.setBounds(left, top, left + width, top + height);
                        hasBounds = true;
                    }
                    if (!hasBounds && ActorRegistry.isKindOf(self.subType, 47)) {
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
                    self.handleDefault(type, 0);
                    GameWorld.showIcon(1, self.spriteId);
                }
                return;
            }
            case 30: {
                if (phase == 0) {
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
                    self.spriteId = self.params[1];
                    self.spriteFrame = self.params[3];
                }
                return;
            }
            case 34: {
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
                if (phase == 2) {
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
                        if (Actor.panStartX != -1) {
                            ActorRegistry.get(Actor.panStartX).getBoundsRect(Actor.tmpRectC);
                            self.moveTo(Actor.tmpRectC[0] + Actor.tmpRectC[2] >> 1, Actor.tmpRectC[1] + Actor.tmpRectC[3] >> 1, false);
                        }
                        else {
                            self.moveTo(Actor.panOriginX, Actor.panOriginY, false);
                        }
                        self.damage(self, 20, 0);
                    }
                    handleState(self.state, 2, self);
                    grab: {
                        if (self.state != 43 && (Actor.grabbing && Actor.linkedSlot != -1)) {
                            final Actor holder = GameWorld.actors[Actor.linkedSlot];
                            final boolean isType63 = holder.subType == 63;
                            final boolean isType67or69 = holder.subType == 67 || holder.subType == 69;
                            release: {
                                if (isType63 || isType67or69 || !EntityBehaviors.tryInteract(self)) {
                                    final boolean keepsGrip = holder.subType == 63 && holder.state != 129;
                                    final int savedX = self.pos[0];
                                    final int savedY = self.pos[1];
                                    self.pos[0] = Actor.grabPos[0];
                                    self.pos[1] = Actor.grabPos[1];
                                    // Probe the tiles in the push direction for a blocking tile
                                    boolean blocked = false;
                                    if (Actor.grabbing) {
                                        Actor.probeCount = 0;
                                        EntityBehaviors.computePushDirection(self);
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
                                        int startColumn;
                                        int endColumn = startColumn = GameWorld.tileMap.tileColumn(self.pos[0]);
                                        int startRow;
                                        int endRow = startRow = GameWorld.tileMap.tileRow(self.pos[1]);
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
                                                final int tile = GameWorld.tileMap.tileAt(column, row);
                                                Actor.probeTiles[Actor.probeCount] = (byte) tile;
                                                Actor.probeCoords[Actor.probeCount << 1] = (short) column;
                                                Actor.probeCoords[(Actor.probeCount << 1) + 1] = (short) row;
                                                Actor.probeCount++;
                                            }
                                        }
                                        if (Actor.probeCount != 0) {
                                            for (int n = 0; n < Actor.probeCount; n++) {
                                                if (Actor.probeTiles[n] == 1) {
                                                    blocked = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    self.pos[0] = savedX;
                                    self.pos[1] = savedY;
                                    if (blocked && !keepsGrip) {
                                        holder.getBoundsRect(Actor.tmpRect);
                                        if (!GameUtil.isPointInRect(self.pos[0], self.pos[1], Actor.tmpRect)) {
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
                                    if (self.pos[0] < Actor.tmpRect[0] + 4) {
                                        self.pos[0] = Actor.tmpRect[0] + 4;
                                        fromRow = toRow = GameWorld.tileMap.tileRow(self.pos[1]);
                                        toColumn = (fromColumn = GameWorld.tileMap.tileColumn(Actor.tmpRect[0] + 8)) - 1;
                                        pushing = GameWorld.isKeyPressed(3);
                                        dirX = -1;
                                    }
                                    if (self.pos[0] > Actor.tmpRect[2] - 4) {
                                        self.pos[0] = Actor.tmpRect[2] - 4;
                                        fromRow = toRow = GameWorld.tileMap.tileRow(self.pos[1]);
                                        toColumn = (fromColumn = GameWorld.tileMap.tileColumn(Actor.tmpRect[2] - 8)) + 1;
                                        pushing = GameWorld.isKeyPressed(4);
                                        dirX = 1;
                                    }
                                    Actor.panLoop = false;
                                    if (self.pos[1] < Actor.tmpRect[1] + 4) {
                                        self.pos[1] = Actor.tmpRect[1] + 4;
                                        fromColumn = toColumn = GameWorld.tileMap.tileColumn(self.pos[0]);
                                        toRow = (fromRow = GameWorld.tileMap.tileRow(Actor.tmpRect[1] + 8)) - 1;
                                        pushing = GameWorld.isKeyPressed(1);
                                        dirY = -1;
                                        Actor.panLoop = true;
                                    }
                                    if (self.pos[1] > Actor.tmpRect[3] - 4) {
                                        self.pos[1] = Actor.tmpRect[3] - 4;
                                        fromColumn = toColumn = GameWorld.tileMap.tileColumn(self.pos[0]);
                                        toRow = (fromRow = GameWorld.tileMap.tileRow(Actor.tmpRect[3] - 8)) + 1;
                                        pushing = GameWorld.isKeyPressed(2);
                                        dirY = 1;
                                    }
                                    if (blocked || isType63) {
                                        pushing = false;
                                    }
                                    self.moveTo(self.pos[0], self.pos[1], false);
                                    if (self.state != 43 && pushing && (holder.subType == 67 || holder.subType == 69)) {
                                        Actor.panTargetX = self.pos[0] + (dirX << 6);
                                        Actor.panTargetY = self.pos[1] + (dirY << 6);
                                        Actor.grabTileX = GameWorld.tileMap.tileColumn(self.pos[0]);
                                        Actor.grabTileY = GameWorld.tileMap.tileRow(self.pos[1]);
                                        if (!self.canMoveDir(dirX, dirY) && holder.subType != 67) {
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
                                        int landY = self.pos[1] + heightDiff;
                                        int landX = 0;
                                        if (fromRow == toRow) {
                                            landY = Actor.tmpRectB[3] + Actor.tmpRectB[1] >> 1;
                                            if (fromColumn < toColumn) {
                                                landX = Actor.tmpRectB[2] + 1 + (self.pos[0] - Actor.tmpRectC[0]) + 16;
                                            }
                                            else {
                                                landX = Actor.tmpRectB[0] - 1 - (Actor.tmpRectC[2] - self.pos[0]) - 16;
                                            }
                                        }
                                        else if (fromColumn == toColumn) {
                                            landX = self.pos[0];
                                            if (fromRow < toRow) {
                                                landY = Actor.tmpRectB[3] + 1 + (self.pos[1] - Actor.tmpRectC[1]) + 16;
                                            }
                                            else {
                                                landY = Actor.tmpRectB[1] - 1 - (Actor.tmpRectC[3] - self.pos[1]) - 16;
                                            }
                                        }
                                        GameWorld.player.getBounds(Actor.tmpRect);
                                        ActorRegistry.offsetRect(Actor.tmpRect, landX - GameWorld.player.pos[0], landY - GameWorld.player.pos[1]);
                                        final int left = GameWorld.tileMap.tileColumn(Actor.tmpRect[0] - 2);
                                        final int right = GameWorld.tileMap.tileColumn(Actor.tmpRect[2] + 2);
                                        final int top = GameWorld.tileMap.tileRow(Actor.tmpRect[1] - 2);
                                        final int bottom = GameWorld.tileMap.tileRow(Actor.tmpRect[3] + 2);
                                        boolean clear = true;
                                        scan:
                                        for (int row = top; row <= bottom; row++) {
                                            for (int column = left; column <= right; column++) {
                                                if (ActorRegistry.isBlockingTile(GameWorld.tileMap.tileAt(column, row))) {
                                                    clear = false;
                                                    break scan;
                                                }
                                            }
                                        }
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
                    final int column = GameWorld.tileMap.tileColumn(self.pos[0]);
                    final int row = GameWorld.tileMap.tileRow(self.pos[1]);
                    int platformState;
                    platform: {
                        if (GameWorld.tileMap.tileAt(column, row) != 7) {
                            platformState = 0;
                        }
                        else {
                            final int count = GameWorld.actorList.size();
                            self.getBounds(Actor.tmpRectB);
                            for (int n = 0; n < count; n++) {
                                final Actor other = (Actor) GameWorld.actorList.get(n);
                                if (ActorRegistry.isKindOf(other.subType, 65)) {
                                    other.getBounds(Actor.tmpRect);
                                    if (GameUtil.rectsOverlap(Actor.tmpRectB, Actor.tmpRect)) {
                                        Actor.overlapPlatformId = other.id;
                                        if (GameUtil.isPointInRect(self.pos[0], self.pos[1], Actor.tmpRect)) {
                                            platformState = 2;
                                            break platform;
                                        }
                                    }
                                }
                            }
                            platformState = 4;
                        }
                    }
                    if (platformState == 4) {
                        if (Actor.onPlatform == 0) {
                            self.moveTo(Actor.platformOffsetX, Actor.platformOffsetY, false);
                        }
                        else {
                            ActorRegistry.get(Actor.platformId).getBounds(Actor.tmpRect);
                            if (self.pos[0] <= Actor.tmpRect[0]) {
                                self.pos[0] = Actor.tmpRect[0] + 1;
                            }
                            if (self.pos[0] >= Actor.tmpRect[2]) {
                                self.pos[0] = Actor.tmpRect[2] - 1;
                            }
                            if (self.pos[1] <= Actor.tmpRect[1]) {
                                self.pos[1] = Actor.tmpRect[1] + 1;
                            }
                            if (self.pos[1] >= Actor.tmpRect[3]) {
                                self.pos[1] = Actor.tmpRect[3] - 1;
                            }
                            self.moveTo(self.pos[0], self.pos[1], false);
                        }
                    }
                    else if (platformState == 0) {
                        Actor.onPlatform = 0;
                        Actor.platformOffsetX = self.pos[0];
                        Actor.platformOffsetY = self.pos[1];
                    }
                    else if (platformState == 2) {
                        Actor.onPlatform = 1;
                        final Actor platformActor = ActorRegistry.get(Actor.platformId = Actor.overlapPlatformId);
                        Actor.platformOffsetX = self.pos[0] - platformActor.pos[0];
                        Actor.platformOffsetY = self.pos[1] - platformActor.pos[1];
                    }
                }
                if (phase == 3) {
                    if (39 != self.state && 40 != self.state && 41 != self.state && 58 != self.state && 25 != self.state) {
                        self.drawShadow(0);
                    }
                    if (self.invincibleTime > 0 && GameWorld.isKeyTapped(11)) {
                        self.invincibleTime = 0;
                    }
                    if (self.invincibleTime > 0 && GameWorld.spriteSheet % 4 < 2 && self.subType != 46) {
                        self.alpha = 0;
                    }
                    if ((Actor.inBattle || Actor.inTrial) && (self.state == 33 || self.state == 35 || self.state == 46)
                            && (Actor.footState = self.getFootRect(Actor.footRect)) == 1) {
                        final int centerX = Actor.footRect[0] + (Actor.footRect[2] - Actor.footRect[0] >> 1);
                        final int centerY = Actor.footRect[1] + (Actor.footRect[3] - Actor.footRect[1] >> 1);
                        int frame = self.frameFor(6);
                        if (self.state == 33) {
                            frame = 7;
                        }
                        final int flags = (self.isFlippedX() ? 1 : 0) | (self.isFlippedY() ? 2 : 0);
                        GameWorld.drawSprite(Actor.shadowStyle == 0 ? 35 : 36, frame, GameWorld.spriteSheet, GameWorld.toScreenX(centerX), GameWorld.toScreenY(centerY), flags);
                    }
                    self.draw();
                    self.alpha = 255;
                    handleState(self.state, 3, self);
                    if (self.state == 33 || self.state == 35) {
                        Actor.footState = self.getFootRect(Actor.footRect);
                        final int centerX = Actor.footRect[0] + (Actor.footRect[2] - Actor.footRect[0] >> 1);
                        final int centerY = Actor.footRect[1] + (Actor.footRect[3] - Actor.footRect[1] >> 1);
                        if (Actor.footState == 1 && Actor.inTrial) {
                            final int flags = (self.isFlippedX() ? 1 : 0) | (self.isFlippedY() ? 2 : 0);
                            final int frame = self.frameFor(4);
                            if (self.facing == 2) {
                                GameWorld.drawSprite(43, frame, GameWorld.spriteSheet, GameWorld.toScreenX(centerX), GameWorld.toScreenY(centerY), flags);
                            }
                            if (self.state == 33 || self.state == 35) {
                                GameWorld.drawSprite(43, 0, GameWorld.spriteSheet, GameWorld.toScreenX(centerX), GameWorld.toScreenY(centerY), 0);
                            }
                        }
                    }
                }
                if (phase == 0) {
                    self.handleDefault(type, 0);
                    GameWorld.player = self;
                    if (self.subType == 46) {
                        self.setState(1);
                    }
                    else {
                        self.setState(33);
                    }
                    self.linkedTo = self.params[4];
                    if (self.linkedTo == -1) {
                        self.linkedTo = Integer.MAX_VALUE;
                    }
                }
                if (phase == 4) {
                    GameUtil.writeByte((byte) self.params[5]);
                    Actor focus;
                    if (GameWorld.focusId != -1 && (!(focus = ActorRegistry.get(GameWorld.focusId)).alive || !focus.active)) {
                        GameWorld.focusId = -1;
                    }
                    GameUtil.writeShort((short) GameWorld.focusId);
                    GameUtil.writeByte((byte) (Actor.inBattle ? 1 : 0));
                }
                if (phase == 5) {
                    self.params[5] = (short) GameUtil.readByte();
                    GameWorld.focusId = GameUtil.readShort();
                    Actor.inBattle = GameUtil.readByte() == 1;
                    self.setState(33);
                }
                if (phase == 13) {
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
                    GameWorld.cameraX = self.pos[0];
                }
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
                if (phase == 0) {
                    self.handleDefault(type, phase);
                    self.linkedTo = self.params[9];
                }
                if (phase == 2) {
                    final short hitFrame = self.params[3];
                    if (self.spriteFrame == hitFrame && Actor.heldActorId != 0) {
                        final Actor held = ActorRegistry.get(Actor.heldActorId);
                        held.getBounds(Actor.tmpRect);
                        self.getBounds(Actor.tmpRectB);
                        if (GameUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRectB)) {
                            held.damage(self, self.params[8], 0);
                            self.setState(32);
                            return;
                        }
                    }
                    if (self.spriteFrame == hitFrame + 1 && self.isAnimDone()) {
                        self.setStyle(7);
                        self.activate();
                    }
                    handleState(self.state, 2, self);
                }
                if (phase == 14 || phase == 13) {
                    if (Actor.anchorIndex >= GameConstants.ANCHOR_LIMIT) {
                        self.setState(32);
                        return;
                    }
                    if (self.linkedTo <= 0) {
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
                    GameUtil.writeShort((short) self.state);
                }
                if (phase == 5) {
                    self.setState(GameUtil.readShort());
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
                if (phase == 0) {
                    self.handleDefault(type, phase);
                    self.setState(64);
                    self.linkedTo = self.params[8];
                    final short linkedId;
                    if ((linkedId = self.params[14]) > 0) {
                        GameWorld.actors[linkedId].activate();
                    }
                    self.setFlagBit(11);
                    self.stats[0] = self.pos[0];
                    self.stats[1] = self.pos[1];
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
                    if (self.state != 79 && self.state != 80) {
                        self.setState(65);
                    }
                    if (Actor.anchorActor.subType == 38) {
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
                    if (Actor.anchorActor.subType == 38) {
                        self.flash(20);
                    }
                    else {
                        self.flash(10);
                    }
                    if (self.stats[9] != 0) {
                        self.setState(self.linkedTo <= 0 ? 73 : 78);
                    }
                    else {
                        self.setState(self.linkedTo <= 0 ? 73 : 65);
                    }
                }
                if (phase == 14) {
                    self.handleDefault(type, phase);
                }
                if (phase == 12) {
                    self.handleDefault(type, phase);
                }
                if (phase == 4) {
                    GameUtil.writeShort((short) self.stats[9]);
                }
                if (phase == 5) {
                    self.stats[9] = (short) GameUtil.readShort();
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
                    if (self.spriteFrame != 67 || self.spriteId != 3) {
                        self.drawShadow(0);
                    }
                    self.draw();
                    // Show the linked actors' icons when the player is near
                    if (self.linkedIds != null) {
                        final int length = self.linkedIds.length;
                        final int diffX = GameWorld.player.pos[0] - self.pos[0];
                        final int diffY = GameWorld.player.pos[1] - self.pos[1];
                        if (diffX * diffX + diffY * diffY <= 3600) {
                            for (int i = 0; i < length; i++) {
                                final Actor linked = GameWorld.actors[self.linkedIds[i]];
                                if (linked.alive && linked.params[3] != -1) {
                                    self.getBodyRect(Actor.tmpRect, 0);
                                    GameWorld.drawSprite(118, linked.params[3], GameWorld.spriteSheet, GameWorld.toScreenX(self.pos[0]), GameWorld.toScreenY(Actor.tmpRect[1]), 0);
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
                    GameUtil.writeShort((short) self.pos[0]);
                    GameUtil.writeShort((short) self.pos[1]);
                    GameUtil.writeShort((short) self.spriteFrame);
                }
                if (phase == 5) {
                    self.moveTo(GameUtil.readShort(), GameUtil.readShort(), false);
                    self.setAnimation(GameUtil.readShort());
                }
                return;
            }
            case 110: {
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
                    GameUtil.writeByte((byte) self.spriteFrame);
                    GameUtil.writeShort((short) self.pos[0]);
                    GameUtil.writeShort((short) self.pos[1]);
                }
                if (phase == 5) {
                    self.spriteFrame = GameUtil.readByte();
                    self.setAnimation(self.spriteFrame);
                    self.moveTo(GameUtil.readShort(), GameUtil.readShort(), false);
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
                    if ((columns = self.params[4]) == 0) {
                        columns = 1;
                    }
                    short rows;
                    if ((rows = self.params[5]) == 0) {
                        rows = 1;
                    }
                    final short stepX = self.params[6];
                    final short stepY = self.params[7];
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
                    GameWorld.fillScreenRect(GameWorld.screenBuffer, clipX, clipY, clipWidth, clipHeight);
                    self.fillRect(Actor.tmpRect);
                    final int rectTop = Actor.tmpRect[1];
                    final int rectBottom = Actor.tmpRect[3];
                    final int startX = self.pos[0];
                    final int startY = self.pos[1];
                    for (int j = 0; j < columns; ++j) {
                        self.pos[1] = startY;
                        Actor.tmpRect[1] = rectTop;
                        Actor.tmpRect[3] = rectBottom;
                        for (int k = 0; k < rows; ++k) {
                            if (GameUtil.rectsOverlap(Actor.tmpRect, Actor.tmpRectB)) {
                                GameWorld.drawSprite(self.spriteId, self.spriteFrame, GameWorld.spriteSheet, GameWorld.toScreenX(self.pos[0]), GameWorld.toScreenY(self.pos[1]), 0);
                            }
                            Actor.tmpRect[1] += stepY;
                            Actor.tmpRect[3] += stepY;
                            self.pos[1] += stepY;
                        }
                        self.pos[0] += stepX;
                        Actor.tmpRect[0] += stepX;
                        Actor.tmpRect[2] += stepX;
                    }
                    self.pos[0] = startX;
                    self.pos[1] = startY;
                    GameManager.resetClip();
                }
                if (phase == 7) {
                    self.getBounds(Actor.tmpRectC);
                    ActorRegistry.getViewRect(Actor.tmpRectB);
                    if (GameUtil.rectsOverlap(Actor.tmpRectC, Actor.tmpRectB)) {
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
            case 137: {
                return;
            }
            default: {
                return;
            }
        }
    }
}
