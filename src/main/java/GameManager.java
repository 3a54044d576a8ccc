import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameManager implements GameConstants {

    public static void tickCounter() {
        GameWorld.counter++;
    }

    public static void setPopWithTransition() {
        GameWorld.stateFlags[GameWorld.currentState][1] |= 2;
    }

    public static void setFlag4() {
        GameWorld.stateFlags[GameWorld.currentState][1] |= 4;
    }

    public static boolean isFlag4Set() {
        if (GameWorld.currentState < 0) {
            return false;
        }
        if ((GameWorld.stateFlags[GameWorld.currentState][1] & 4) == 4) {
            return true;
        }
        return false;
    }

    public static void loadPopWithTransition() {
        if (GameWorld.currentState < 0) {
            return;
        }
        GameWorld.popWithTransition = GameWorld.currentState >= 0 && (GameWorld.stateFlags[GameWorld.currentState][1] & 2) == 2;
        GameWorld.counter = 0;
    }

    public static void loadFlag1State() {
        if (GameWorld.currentState < 0) {
            return;
        }
        GameWorld.flag1Set = GameWorld.currentState >= 0 && (GameWorld.stateFlags[GameWorld.currentState][1] & 1) == 1;
        GameWorld.counter = 0;
    }

    public static void popSlot() {
        byte temp = GameWorld.stateStackTop;
        int slot = GameWorld.stateStackTop == 0 ? -1 : GameWorld.stateStack[GameWorld.stateStackTop];
        if (slot == -1) {
            return;
        }
        GameWorld.stateStackTop--;
        ScreenController.handleScreenEvent(slot, 8);
        ScreenController.handleScreenEvent(slot, 5);
        GameWorld.stateStackTop = temp;
    }

    public static void resetState() {
        GameWorld.state = 2;
        GameWorld.pendingRestart = true;
        loadPopWithTransition();
    }

    public static void releaseCurrent() {
        ScreenController.handleScreenEvent(GameWorld.currentState, 3);
        ScreenController.handleScreenEvent(GameWorld.currentState, 1);
        GameWorld.currentState = GameWorld.stateStack[GameWorld.stateStackTop];
        ScreenController.handleScreenEvent(GameWorld.currentState, 2);
        GameWorld.stateStackTop--;
    }

    public static void enableFlags() {
        GameWorld.interrupted = true;
        GameWorld.pendingB = true;
        GameWorld.pendingC = true;
    }

    public static void clearFlags() {
        ResourceLoader.closeStream();
        GameWorld.frameCounter = 0;
        GameWorld.interrupted = false;
        GameWorld.pendingB = false;
        GameWorld.pendingC = false;
    }

    public static void processFlagTransition() {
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
        clearStackCounters();
        GameWorld.setScriptVar(0, 5);
        GameWorld.setScriptVar(1, GameWorld.levelTable[GameWorld.currentLevel]);
        GameWorld.setScriptVar(3, 9);
        GameWorld.needsRedraw = true;
        GameWorld.setState(0);
    }

    public static void loadCurrentEntity() {
        if (GameWorld.player == null) {
            return;
        }
        EntityBehaviors.updateZoneOwner(GameWorld.player);
        GameWorld.cameraBounds = GameWorld.objects[GameWorld.player.areaIndex];
    }

    public static void copyPlayerPosition() {
        GameWorld.hasTarget = true;
        Actor.targetPos[1] = GameWorld.player.position[1];
        Actor.targetPos[0] = GameWorld.player.position[0];
    }

    public static void clampCamera() {
        if (GameWorld.cameraBounds != null) {
            int cx = GameWorld.cameraX;
            int cy = GameWorld.cameraY;
            int maxX = GameWorld.cameraBounds.position[0] + GameWorld.cameraBounds.getWidth();
            int maxY = GameWorld.cameraBounds.position[1] + GameWorld.cameraBounds.getHeight();
            if (cx < GameWorld.cameraBounds.position[0]) {
                cx = GameWorld.cameraBounds.position[0];
            }
            if (cx + 320 > maxX) {
                cx = maxX - 320;
            }
            if (cy < GameWorld.cameraBounds.position[1]) {
                cy = GameWorld.cameraBounds.position[1];
            }
            if (cy + 204 > maxY) {
                cy = maxY - 204;
            }
            if (cx != GameWorld.cameraX || cy != GameWorld.cameraY) {
                ScreenController.setCamera(cx, cy, false);
            }
        }
    }

    public static void updateAllSprites() {
        if (GameWorld.layers == null) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            GameWorld.layers[i].clear();
        }
        GameWorld.objectsUpdated = false;
    }

    public static void updateAndRender() {
        if (!GameWorld.objectsUpdated) {
            Actor[] actors2 = GameWorld.objects;
            int length = actors2.length;
            Actor.dirtyFlag = false;
            Actor.specialCount = 0;
            Actor.pendingCount = 0;
            for (int i = 0; i < length; i++) {
                if (actors2[i] != null && EntityBehaviors.isInDrawRange(actors2[i])) {
                    Actor actor = actors2[i];
                    int type = actor.layer;
                    if (ActorRegistry.isOfKind(actor.typeId, 30)) {
                        EntityBehaviors.advanceAnimation(actor);
                    }
                    if (actor.typeId == 120) {
                        StateHandlers.handleAction(actor.typeId, 2, actor);
                    }
                    if (type != 11 && type != 17 && type != 18) {
                        GameWorld.layers[actor.layer].add(actor);
                        if (actor.typeId == 35) {
                            Actor.pendingIds[Actor.pendingCount++] = actor.id;
                        }
                    } else {
                        // layer 18 is drawn together with layer 17
                        if (type == 18) {
                            ScreenController.insertSorted(17, actor);
                        } else {
                            ScreenController.insertSorted(type, actor);
                        }
                        if (actor.typeId == 82) {
                            Actor.specialIds[Actor.specialCount++] = actor.id;
                        }
                    }
                }
            }
            ActorRegistry.rebuildIndex();
            int size = Actor.queuedEntities.count;
            for (int i2 = 0; i2 < size; i2++) {
                Actor actor2 = (Actor) Actor.queuedEntities.get(i2);
                int type2 = actor2.layer;
                if (actor2.typeId == 31) {
                    TypeBehaviors.handleType31(2, actor2);
                    EntityBehaviors.advanceAnimation(actor2);
                }
                if (EntityBehaviors.isInDrawRange(actor2)) {
                    if (type2 != 11 && type2 != 17 && type2 != 18) {
                        GameWorld.layers[actor2.layer].add(actor2);
                    } else if (type2 == 18) {
                        ScreenController.insertSorted(17, actor2);
                    } else {
                        ScreenController.insertSorted(type2, actor2);
                    }
                }
            }
        }
        GameWorld.savedGraphics = GameWorld.graphics;
        for (int i6 = 2; i6 < 20; i6++) {
            if (i6 != 17 && i6 != 18) {
                if (i6 == 19) {
                    if (!GameWorld.hudDrawn) {
                        GameWorld.hudDrawn = true;
                        int health = (40 * (6 - GameWorld.hudSlide)) / 6;
                        int healthW = (69 * GameWorld.player.health) / 100;
                        int staminaW = (69 * GameWorld.player.stats[5]) / 3;
                        if (GameWorld.graphics != null) {
                            clearScreen();
                            GameWorld.resetOverlay();
                            GameWorld.setClip(GameWorld.graphics, 0, 0, 320, 32);
                            GameWorld.graphics.setColor(0);
                            GameWorld.fillRectOn(GameWorld.graphics, 0, 0, 320, 32);
                            GameWorld.graphics.setColor(56576);
                            GameWorld.fillRectOn(GameWorld.graphics, 33, 10 - health, healthW, 6);
                            GameWorld.graphics.setColor(255);
                            GameWorld.fillRectOn(GameWorld.graphics, 33, 20 - health, staminaW, 6);
                            GameWorld.drawSpriteAnim(120, 1, GameWorld.currentTime, GameWorld.hudX, GameWorld.hudY - health, 0);
                            clearScreen();
                        }
                    }
                    if (Actor.trackedId != -1) {
                        Actor lb3 = ActorRegistry.getActor(Actor.trackedId);
                        short maxHealth = (short) lb3.stats[8];
                        int healthW2 = (220 * lb3.health) / maxHealth;
                        GameWorld.fillRect(50, 231, 220, 6, 1447446);
                        GameWorld.fillRect(50, 231, healthW2, 6, 56576);
                        GameWorld.drawRect(50, 231, 220, 6, 16776960);
                    }
                }
                if (i6 == 4) {
                    Actor.updateRenderState();
                }
                if (Actor.pendingCount > 0 && i6 == 15) {
                    for (int j = 0; j < GameWorld.layers[11].count; j++) {
                        Actor lb4 = (Actor) GameWorld.layers[11].get(j);
                        int spyHeight = lb4.getHeightOffset();
                        if (spyHeight > 0) {
                            lb4.copyBounds(Actor.trackBounds, 0);
                            lb4.setBounds(Actor.boundsOut);
                            int diff = Actor.boundsOut[1] - Actor.trackBounds[1];
                            if (lb4.typeId == 95 && lb4.state == 74) {
                                diff = lb4.position[1] - Actor.trackBounds[1];
                            }
                            if (diff > spyHeight) {
                                boolean drawerIsPlayer = lb4 == GameWorld.player;
                                int drawX = GameWorld.toScreenX(GameWorld.player.position[0]);
                                int drawY = GameWorld.toScreenY(GameWorld.player.position[1]);
                                if (drawerIsPlayer) {
                                    GameWorld.drawSpriteAnim(85, 8, GameWorld.currentTime, drawX, drawY - spyHeight, 0);
                                }
                                GameWorld.setClip(GameWorld.graphics, 0, 0, 320, GameWorld.toScreenY(Actor.trackBounds[3]) - spyHeight);
                                if (lb4.typeId == 95 && lb4.state == 74) {
                                    GameWorld.setClip(GameWorld.graphics, 0, 0, 320, GameWorld.toScreenY(lb4.position[1]) - spyHeight);
                                }
                                lb4.update(3);
                                clearScreen();
                                if (drawerIsPlayer) {
                                    GameWorld.drawSpriteAnim(85, 9, GameWorld.currentTime, drawX, drawY - spyHeight, 0);
                                }
                            }
                        }
                    }
                }
                for (int j2 = 0; j2 < GameWorld.layers[i6].count; j2++) {
                    Actor lb5 = (Actor) GameWorld.layers[i6].get(j2);
                    if (lb5.layer == 17 || lb5.layer == 18) {
                        int fillX = GameWorld.toScreenX(lb5.bounds[0]);
                        int fillY = GameWorld.toScreenY(lb5.bounds[1]);
                        int fillW = lb5.bounds[2] - lb5.bounds[0];
                        int fillH = lb5.bounds[3] - lb5.bounds[1];
                        GameWorld.setClip(GameWorld.graphics, fillX, fillY, fillW, fillH);
                        lb5.update(3);
                        clearScreen();
                    } else {
                        lb5.update(3);
                    }
                }
            }
        }
    }

    public static void setCounterIfActive(int val) {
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
        ScreenController.resetSelection();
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
        Actor.actorPool = new ObjectList();
        for (int i = 0; i < 64; i++) {
            Actor lb = new Actor();
            lb.id = i + 10000;
            Actor.actorPool.add(lb);
        }
        Actor.queuedEntities = new ObjectList();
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

    public static void decrementDelay() {
        if (--GameWorld.hudSlide < 0) {
            GameWorld.hudSlide = 0;
        }
    }

    public static boolean hasQueuedItems() {
        if (GameWorld.objectQueue == null || GameWorld.objectQueue.count <= 0) {
            return false;
        }
        return true;
    }

    public static Actor pollQueuedEntity() {
        Actor lb = (Actor) GameWorld.objectQueue.get(0);
        GameWorld.currentCutscene = lb;
        GameWorld.selectedLevel = lb.stats[3];
        GameWorld.selectedPower = lb.stats[4];
        GameWorld.selectedStamina = lb.stats[5];
        GameWorld.objectQueue.removeAt(0);
        return lb;
    }

    public static void restartLevel() {
        GameWorld.cachedImages[GameWorld.cacheIndex] = null;
        Actor.restartPending = true;
        Actor.gameOver = false;
        Actor.deathTimer = 0;
        GameWorld.needsRedraw = true;
        Actor.screenGraphics.setClip(0, 0, 320, 240);
        startGame();
    }

    public static void startMenu() {
        clearStackCounters();
        GameWorld.setScriptVar(0, 4);
        GameWorld.setScriptVar(3, 5);
        if (GameWorld.inGame) {
            GameWorld.setScriptVar(2, 1);
        }
        GameWorld.setState(0);
    }

    public static void initStatArrays() {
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

    public static void clearScreen() {
        GameWorld.setClip(GameWorld.graphics, 0, 0, 320, 240);
    }

    public static void loadResourceInfo() throws IOException {
        InputStream stream = "/ResInfo.bin".getClass().getResourceAsStream("/ResInfo.bin");
        GameWorld.resourceTable = new byte[2480];
        stream.read(GameWorld.resourceTable);
        stream.close();
        // records are 10 bytes each: type id, index within type, ...
        int[] numEntries = new int[25];
        for (int i = 0; i < GameWorld.resourceTable.length; i += 10) {
            numEntries[GameWorld.resourceTable[i]]++;
        }
        for (int i3 = 0; i3 < GameWorld.resourceTable.length; i3 += 10) {
            byte typeId = GameWorld.resourceTable[i3];
            int index = GameWorld.resourceTable[i3 + 1] & 255;
            int resIndex = i3 / 10;
            if (GameWorld.resIndex[typeId] == null) {
                GameWorld.resIndex[typeId] = new short[numEntries[typeId]];
            }
            GameWorld.resIndex[typeId][index] = (short) resIndex;
        }
    }

    public static void loadConditionExpressions() throws IOException {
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
        for (int i = 0; i < GameWorld.scriptVars.length; i++) {
            GameWorld.scriptVars[i] = 0;
        }
    }

    public static boolean isSpecialState() {
        if (GameWorld.scriptVars[3] == 9) {
            return true;
        }
        return false;
    }

    public static int popValue() {
        GameWorld.valueStackTop--;
        return GameWorld.valueStack[GameWorld.valueStackTop];
    }

    public static void runPendingActions() {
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
        ByteGeometryUtil.setData(GameWorld.saveData);
        if (ByteGeometryUtil.readUnsignedByte() > 0) {
            return true;
        }
        return false;
    }

    public static void resetSaveData() {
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
        writeSaveData(1);
    }

    public static void nextLevel() {
        GameWorld.finishLevel();
        if (GameWorld.playMode == 0) {
            if ((GameWorld.unlockedLevel = (byte) (GameWorld.currentLevel + 1)) >= 8) {
                GameWorld.unlockedLevel = 7;
            }
            if (GameWorld.currentLevel < 7) {
                GameWorld.currentLevel++;
                writeSaveData(2);
                GameWorld.currentLevel--;
            } else {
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
        int i = GameWorld.objects.length;
        for (int m = 0; m < i; m++) {
            Actor lb = GameWorld.objects[m];
            if (lb != null && !lb.hasFlag(8)) {
                int flags = lb.persistent ? 1 : 0;
                if (lb.enabled) {
                    flags |= 2;
                }
                ByteGeometryUtil.writeByte((byte) (flags | (lb.layer << 2)));
                boolean large = false;
                if (ActorRegistry.isOfKind(lb.typeId, 37) || ActorRegistry.isOfKind(lb.typeId, 95) || ActorRegistry.isOfKind(lb.typeId, 60) || ActorRegistry.isOfKind(lb.typeId, 46)) {
                    large = true;
                }
                if (large) {
                    ByteGeometryUtil.writeShort((short) lb.position[0]);
                    ByteGeometryUtil.writeShort((short) lb.position[1]);
                    ByteGeometryUtil.writeShort((short) lb.state);
                    ByteGeometryUtil.writeByte((byte) lb.health);
                }
                if (large) {
                    ByteGeometryUtil.writeByte((byte) lb.animFrame);
                }
                if (lb.typeId == 20) {
                    ByteGeometryUtil.writeByte((byte) lb.stats[3]);
                }
                if (lb.typeId == 115) {
                    ByteGeometryUtil.writeByte((byte) lb.stats[3]);
                }
                ByteGeometryUtil.writeByte((byte) (GameWorld.worldFlag ? 1 : 0));
                ByteGeometryUtil.writeShort((short) GameWorld.checkpoint);
                StateHandlers.handleAction(lb.typeId, 4, lb);
            }
        }
        if (GameWorld.statValues != null) {
            for (int m2 = 0; m2 < GameWorld.statValues.length; m2++) {
                ByteGeometryUtil.writeShort((short) GameWorld.statValues[m2]);
                ByteGeometryUtil.writeShort((short) GameWorld.statAux[m2]);
            }
        }
        ByteGeometryUtil.writeByte((byte) Actor.removedCount);
        for (int m3 = 0; m3 < Actor.removedCount; m3++) {
            short deadId = Actor.removedIds[m3];
            ByteGeometryUtil.writeShort((short) deadId);
            ByteGeometryUtil.writeByte((byte) ActorRegistry.getActor(deadId).removalState);
        }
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
        ByteGeometryUtil.setData(GameWorld.saveData);
        if (ByteGeometryUtil.readUnsignedByte() == 2) {
            return true;
        }
        return false;
    }

    public static void writeProgress(boolean saveNow) {
        ByteGeometryUtil.setData(GameWorld.saveData);
        ByteGeometryUtil.skip(2800);
        ByteGeometryUtil.writeByte((byte) (GameWorld.soundEnabled ? 1 : 0));
        if (GameWorld.playMode == 0) {
            ByteGeometryUtil.writeByte(GameWorld.unlockedLevel);
        } else {
            ByteGeometryUtil.skip(1);
        }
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
        if (saveNow) {
            GameWorld.writeRecord("NARNIA3_GAME", GameWorld.saveData);
        }
    }

    public static void readProgress() {
        ByteGeometryUtil.setData(GameWorld.saveData);
        ByteGeometryUtil.skip(2800);
        GameWorld.soundEnabled = ByteGeometryUtil.readUnsignedByte() == 1;
        GameWorld.unlockedLevel = (byte) ByteGeometryUtil.readUnsignedByte();
        for (int i2 = 0; i2 < GameWorld.levelCount; i2++) {
            GameWorld.levelRanks[i2] = (byte) ByteGeometryUtil.readUnsignedByte();
            GameWorld.levelScores[i2] = ByteGeometryUtil.readInt();
            GameWorld.levelCleared[i2] = ByteGeometryUtil.readUnsignedByte() == 1;
            GameWorld.levelPerfect[i2] = ByteGeometryUtil.readUnsignedByte() == 1;
        }
        GameWorld.setMusicLevel(ByteGeometryUtil.readUnsignedByte());
        GameWorld.setSoundLevel(ByteGeometryUtil.readUnsignedByte());
        GameWorld.vibrationEnabled = ByteGeometryUtil.readUnsignedByte() == 1;
        GameWorld.completedCount = ByteGeometryUtil.readUnsignedByte();
    }

    public static void loadGameState() {
        initializeWorld();
        ByteGeometryUtil.setData(GameWorld.saveData);
        ByteGeometryUtil.readUnsignedByte();
        ByteGeometryUtil.readUnsignedByte();
        ByteGeometryUtil.readUnsignedByte();
        int wPrevID = ByteGeometryUtil.readUnsignedShort();
        int cID = ByteGeometryUtil.readShort();
        int i = GameWorld.objects.length;
        for (int m = 0; m < i; m++) {
            Actor lb2 = GameWorld.objects[m];
            if (lb2 != null) {
                lb2.position[2] = 0;
                if (!lb2.hasFlag(8)) {
                    int flags = ByteGeometryUtil.readUnsignedByte();
                    lb2.persistent = (flags & 1) != 0;
                    lb2.enabled = (flags & 2) != 0;
                    lb2.layer = (flags >> 2) & 255;
                    boolean large = false;
                    if (ActorRegistry.isOfKind(lb2.typeId, 37) || ActorRegistry.isOfKind(lb2.typeId, 95) || ActorRegistry.isOfKind(lb2.typeId, 60) || ActorRegistry.isOfKind(lb2.typeId, 46)) {
                        large = true;
                    }
                    if (large) {
                        lb2.setPosition(ByteGeometryUtil.readShort(), ByteGeometryUtil.readShort(), false);
                        lb2.setZ(ByteGeometryUtil.readShort());
                        lb2.health = ByteGeometryUtil.readUnsignedByte();
                    }
                    if (large) {
                        lb2.setAnimFrame(ByteGeometryUtil.readUnsignedByte());
                    }
                    if (lb2.typeId == 20) {
                        lb2.stats[3] = (byte) ByteGeometryUtil.readUnsignedByte();
                    }
                    if (lb2.typeId == 115) {
                        lb2.stats[3] = (byte) ByteGeometryUtil.readUnsignedByte();
                    }
                    GameWorld.worldFlag = ByteGeometryUtil.readUnsignedByte() == 1;
                    GameWorld.checkpoint = ByteGeometryUtil.readUnsignedShort();
                    StateHandlers.handleAction(lb2.typeId, 5, lb2);
                    lb2.alpha = 255;
                    lb2.flashTimer = 0;
                }
            }
        }
        if (GameWorld.statValues != null) {
            for (int m2 = 0; m2 < GameWorld.statValues.length; m2++) {
                GameWorld.statValues[m2] = ByteGeometryUtil.readUnsignedShort();
                GameWorld.statAux[m2] = ByteGeometryUtil.readUnsignedShort();
            }
        }
        int wDeadCount = ByteGeometryUtil.readUnsignedByte();
        for (int m3 = 0; m3 < wDeadCount; m3++) {
            int deadId = ByteGeometryUtil.readShort();
            if (GameWorld.objects[deadId] != null) {
                Actor lb = ActorRegistry.getActor(deadId);
                boolean wasClone = lb.persistent;
                ActorRegistry.removeActor(deadId);
                lb.persistent = wasClone;
                lb.removalState = ByteGeometryUtil.readUnsignedByte();
            }
        }
        GameWorld.player = ActorRegistry.getActor(wPrevID);
        if (cID != -1) {
            GameWorld.partner = ActorRegistry.getActor(cID);
        } else {
            GameWorld.partner = null;
        }
        loadCurrentEntity();
        ScreenController.updateCamera(false);
        GameWorld.stepCounter = 0;
        resetCounters();
        GameWorld.stateSaved = true;
        readProgress();
    }

    public static void drawOverlayImage() {
        if (GameWorld.overlayIcon == null) {
            return;
        }
        GameWorld.setFontColor(0, 1);
        GameWorld.drawItemIcon(0, GameWorld.overlayIcon, GameWorld.overlayFrame, 53, 24);
    }

    public static void renderToBuffer() {
        if (GameWorld.bufferImage == null) {
            ScreenController.createBackBuffer();
        }
        Graphics prev = GameWorld.graphics;
        GameWorld.graphics = GameWorld.bufferGraphics;
        GameWorld.drawFrame(127, 0, 160, 120);
        GameWorld.graphics = prev;
    }

    public static void drawCachedImage() {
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
        return false;
    }

    public static void prepareLoading() {
        updateAllSprites();
        System.gc();
    }

    public static void finishPreload() {
        runPendingActions();
    }

    public static void prepareExtraMode() {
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
        GameWorld.lastFrameTime = System.currentTimeMillis();
        GameWorld.timeDelta = 0;
    }

    public static void setHudMode(int mode) {
        GameWorld.setHud(mode, 0);
    }

    public static void drawWorld() {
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
        GameWorld.shakeDuration = 0;
        GameWorld.stopChannel(5);
    }

}
