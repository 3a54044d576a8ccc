/*
 * Holds one game entity's state and doubles as the level tile map when it serves as
 * GameWorld.tileMap, with per-type defaults looked up in byte tables loaded from /Types.bin. Each
 * tick, update(phase) does the shared bookkeeping and then hands control to
 * StateHandlers.handleAction, which may call back into handleDefault, setState and the movement,
 * collision and animation helpers here. Position is kept twice, as 8.8 fixed point in fixedPos and
 * as whole pixels in position; syncFixed reconciles the two when position was written directly.
 * Collision checks read the tile map and GameWorld.visibleObjects. Results pass through static
 * scratch arrays such as tempBox, tmpRect2, attackBox and hurtBox, which every actor shares, so a
 * result must be read before the next call overwrites it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A game entity: position, state machine, animation, timers, damage. The level's tile map is an Actor too
// (GameWorld.tileMap: vars[1] = map index into GameWorld.mapHeaders/mapTiles/mapFlags, position = map origin).
public final class Actor
{
    // ---- per-type tables, loaded from /Types.bin (formats.md "Type table columns") ----
    public static byte[][] typeInfo;
    /**
     * Column 0 equal to 1 marks a type whose actors are shadowed (initFromType).
     */
    public static byte[][] typeProperties;
    /**
     * Four columns per type, read by initFromType as left, top, width and height of the collision
     * box relative to the position.
     */
    public static byte[][] typeBounds;
    /**
     * Column 1 names a parent type whose behaviour handleDefault runs in place of the generic one.
     */
    public static byte[][] typeKinds;
    /**
     * Set by loadTypeTables to the same array as typeInfo, so both names read one table.
     */
    public static byte[][] typeData;

    // direction 0..7 (0 right, 2 down, 4 left, 6 up) -> unit step
    private static final int[] DIR_X = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DIR_Y = {0, 1, 1, 1, 0, -1, -1, -1};
    // animation offset per direction inside a group of three (0 down, 1 up, 2 side)
    // type of the effect actors made by spawnParticles (a type with the generic behaviour only)
    private static final int PARTICLE_TYPE = 4;
    /**
     * Row 0 maps a direction to an offset inside a down/up/side animation group: right (0) and
     * left (4) give 2, directions 1 to 3 give 0 and 5 to 7 give 1. Left is told apart from right
     * only by flipX, which setDirection sets. For example setAction(10, 6) plays animation 11.
     */
    public static final int[][] directionOffsets = {{2, 0, 0, 0, 2, 1, 1, 1}};

    // ---- actor references and ids ----
    public static Actor heldActor;
    public static Actor indicator;
    public static Actor lastAttacker;
    public static Actor excludeActor;
    public static int grabTargetId;
    public static int heldActorId;
    public static int lastHitForce;
    public static int focusId;
    public static int hoveredId;
    public static int linkedId;
    public static int linkedSlot;
    public static int selfIndex;
    public static int ballId;
    public static int bridgeId;
    public static int carriedId;
    public static int trackedId;
    public static int lockTargetId;
    public static int lockedTargetId;
    public static int lastHitId;
    public static int pickupOwner;
    public static int pickupSlot;
    public static int platformId;
    public static int overlapPlatformId;

    // ---- lists and counters ----
    public static ObjectList actorPool;
    public static ObjectList queuedEntities;
    /**
     * Created at their declaration because the static block further down calls resetStatics, which
     * clears them; Java runs static initialisers in textual order, so both lists exist by then.
     */
    public static ObjectList projectiles = new ObjectList();
    public static ObjectList effects = new ObjectList();
    /**
     * Fixed-capacity id buffers, each paired with a count of the entries in use.
     */
    public static int[] pendingIds = new int[64];
    public static int pendingCount;
    public static short[] removedIds = new short[16];
    public static int removedCount;
    public static int[] markedIds = new int[16];
    public static int markedCount;
    public static int[] specialIds = new int[64];
    public static int specialCount;
    public static int[] overlayIds = new int[16];
    public static int overlayCount;
    public static int enemyCount;
    public static int itemCount;

    // ---- scratch rectangles and points (allocated once) ----
    public static int[] tmpRect = new int[4];
    public static int[] tmpRect2 = new int[4];
    public static int[] tmpRectB = new int[4];
    public static int[] tmpRectC = new int[4];
    public static int[] tempBox = new int[4];
    public static int[] boxA = new int[4];
    public static int[] boxB = new int[4];
    public static int[] attackBox = new int[4];
    public static int[] hurtBox = new int[4];
    public static int[] footRect = new int[4];
    public static int[] probeRect = new int[4];
    public static int[] trackBounds = new int[4];
    public static int[] boundsOut = new int[4];
    public static int[] sweepRect = new int[4];
    public static int[] otherRect = new int[4];
    public static int[] tmpPoint = new int[4];
    public static int[] tmpPoint2 = new int[4];
    public static int[] edgeSegments = new int[8];
    /**
     * The same array as edgeSegments, so a write through either name shows through the other.
     */
    public static int[] corners = edgeSegments;
    public static int[] savedVelocity = new int[2];
    public static int[] lastPosition = new int[2];
    public static int[] lastPlayerPos = new int[2];
    public static int[] targetPos = new int[2];
    public static int[] grabPos = new int[2];
    public static int[] pushDir = new int[2];
    public static int attackBoxCount;
    public static int hurtBoxCount;
    public static int footState;

    // ---- movement scratch shared with EntityBehaviors ----
    public static int moveDelta, edgeX, edgeY, ledgeDeltaX, ledgeDeltaY, slopeX, slopeY, spanWidth;
    public static int targetX, dist, scaledDist, reachRadius, targetHasBox;
    public static int segmentCount, refX, refY, pushSteps, pathCount, cooldown, frameTick;
    /**
     * 1083 ints (3 x 19 x 19), allocated once.
     */
    public static int[] pathBuffer = new int[3 * 19 * 19];
    public static int[] cooldownTable = {6, 8, 10};
    public static boolean noMove, locked, queueNext, pendingDone, bossAlert;

    // ---- scene state (StateHandlers) ----
    public static int panOriginX, panOriginY, panTargetX, panTargetY, panDuration, panAmp, swayStep, swayLimit;
    public static int grabTileX, grabTileY, platformOffsetX, platformOffsetY;
    public static int panPhase, panStartX, swayOffset, swayTotal, probeCount, onPlatform, bounceCount, pulseIndex;
    public static int sceneKind, levelKind, shadowStyle;
    public static int[] probeTiles = new int[16];
    public static int[] probeCoords = new int[32];
    public static boolean panLoop, swayDone, grabbing, onLadder, flashOn, hasKey, hasPendingHint, inBattle, inTrial;
    public static boolean inCutscene, skipExit, anyVisible;

    // ---- script state (ActorScripts) ----
    public static int slideStartX, slideStartY, slideEndX, slideEndY;
    public static int hideCooldown, effectId, effectTime, maxHealth;
    public static boolean controlLocked, inputFrozen, chaseStarted, hideSpotNear;

    // ---- global flags and buffers ----
    public static boolean dirtyFlag, gameOver, victory, dialogOpen, scriptRunning, fadeActive, flashActive;
    public static boolean shakeActive, overlayActive, restartPending, forceRedraw, cameraLocked, hideEffects;
    public static boolean hudVisible, inputEnabled, interactionFound, attackHit, playerHidden;
    public static int deathTimer;
    public static Graphics screenGraphics;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Object tileCache;

    static {
        resetStatics();
    }

    // ---- identity ----
    public int id;
    /**
     * Default draw layer. spawnParticles puts particles on 16, and initFromType copies the layer
     * into kind.
     */
    public int layer = 19;
    public int team;
    public int areaIndex;
    public boolean persistent;
    public boolean enabled;
    public int removalState;
    public int typeId;
    public int kind;
    public int groupId;
    public int linkedIndex = -1;
    public int[] linkedIds;

    // ---- position and motion (velocity and fixedPos in 8.8 fixed point) ----
    public int[] position = new int[3];
    public int[] velocity = new int[2];
    /**
     * The 8.8 copy of x and y; position[0..1] always equals fixedPos >> 8 after setPosition or
     * moveBy.
     */
    public int[] fixedPos = new int[2];
    public int[] homePosition;
    /**
     * Starts as the same array as position, so until it is reassigned it reads the actor's live
     * position.
     */
    public int[] waypoint = position;
    public int direction;
    public int angle;
    public boolean isMoving;
    public boolean blocked;
    public boolean blockedAny;
    public boolean blockedX;
    public boolean blockedY;
    /**
     * Left, top, right, bottom relative to position; null makes the actor a point for getBounds
     * and leaves it out of solid-actor and support checks.
     */
    public int[] box;
    public int[] bodyBox;
    /**
     * World rectangle of the box, refreshed by syncBounds whenever the position changes through
     * the methods here.
     */
    public int[] bounds = new int[4];

    // ---- state ----
    public int state = -1;
    public int stateTime;
    public int argValue;
    public int stance;
    public int panStep;
    public boolean interruptible = true;
    public boolean busy;
    public int actionTimer;
    public int invincibleTime;
    public int health = 100;

    // ---- status ----
    public boolean active = true;
    public boolean alive = true;
    public boolean visible = true;
    public boolean visibleFlag = true;
    public boolean forceVisible;
    public boolean skipNext;
    public boolean paused;
    public boolean scripted;
    public boolean collidable = true;
    public boolean special;
    public boolean shadowed;
    public boolean overlay;
    public boolean spriteLocked;

    // ---- animation and drawing ----
    public int animation = -1;
    public int animFrame;
    public int frame;
    public int prevFrame;
    public int animIndex = -1;
    /**
     * Runs at 100 per animation frame: playAnimation(id, f) sets f * 100 and stepAnim ends the
     * animation at 100 * (frame count + 1).
     */
    public int animTicks;
    public boolean animating;
    public boolean animEnded;
    public boolean loops;
    public int graphicsId = -1;
    public int spriteFrame;
    public int alpha = 255;
    public int tint;
    public int flashTimer;
    /**
     * When set, its products give the size: width = [0] * [2], height = [1] * [3], taking
     * precedence over the box.
     */
    public int[] frameData;

    // ---- data ----
    public short[] params;
    /**
     * initFromType copies up to 16 params into here; for the tile-map actor vars[1] is the map
     * index.
     */
    public int[] vars = new int[16];
    public int[] stats = new int[16];
    /**
     * Five slots of {duration, counter}; setTimer starts the counter at -duration, and the slot
     * counts as expired once the counter reaches 0.
     */
    public int[][] timers = new int[5][2];
    public int[] trackHeaders;
    public int power;
    public byte[][][] tracks;

    /**
     * Bits 0 to 6 come from typeInfo column 6 and bits 8 to 14 from column 7; bit 4 marks the
     * actor as pickable for findPickup.
     */
    private int flags;
    private boolean flipX;
    private boolean flipY;
    private int blinkTime;
    /**
     * Set only by spawnParticles; update removes such an actor once its blink time runs out.
     */
    private boolean particle;
    /**
     * The point set by setTarget(x, y), measured against by distanceLeft.
     */
    private int[] targetPoint = new int[2];
    /**
     * While set, update(2) turns the actor toward it every tick.
     */
    private Actor focus;

    // ================= type tables =================

    // reads /Types.bin: typeInfo, typeProperties, typeBounds, typeKinds (u8 rows, u8 cols, rows*cols bytes each)
    public static void loadTypeTables() {
        // An exception ends loading in the catch; tables read before the failure keep their new
        // values and the rest stay as they were. Tables that stay null make typeValue return -128,
        // so init falls back to its defaults.
        try {
            InputStream in = Actor.class.getResourceAsStream("/Types.bin");
            DataInputStream data = new DataInputStream(in);
            typeInfo = readTable(data);
            typeProperties = readTable(data);
            typeBounds = readTable(data);
            typeKinds = readTable(data);
            typeData = typeInfo;
            data.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[][] readTable(DataInputStream in) throws java.io.IOException {
        // Rows and columns are single unsigned bytes, so each is at most 255; readFully throws
        // EOFException when the stream ends short, which loadTypeTables catches.
        int rows = in.readUnsignedByte();
        int cols = in.readUnsignedByte();
        byte[][] table = new byte[rows][cols];
        for (int r = 0; r < rows; r++) {
            in.readFully(table[r]);
        }
        return table;
    }

    // table[type][col], -128 when absent
    private static int typeValue(byte[][] table, int type, int col) {
        // Table bytes are signed, so a stored value lies in -128..127, and a stored -128 looks the
        // same as a missing entry. Callers that mask with 0xFF read the byte as 0..255.
        if (table == null || type < 0 || type >= table.length || col >= table[type].length) {
            return -128;
        }
        return table[type][col];
    }

    // ================= statics =================

    public static void resetStatics() {
        // Puts the shared globals back to their starting values. Unlike most ids, panStartX starts
        // at -1, maxHealth at 100, and hudVisible and inputEnabled start true.
        heldActor = null;
        indicator = null;
        lastAttacker = null;
        excludeActor = null;
        grabTargetId = heldActorId = lastHitForce = carriedId = 0;
        focusId = hoveredId = linkedId = linkedSlot = selfIndex = -1;
        ballId = 0;
        bridgeId = trackedId = lockTargetId = lockedTargetId = lastHitId = -1;
        pickupOwner = pickupSlot = platformId = overlapPlatformId = -1;
        pendingCount = specialCount = overlayCount = enemyCount = itemCount = 0;
        attackBoxCount = hurtBoxCount = footState = 0;
        pathCount = cooldown = frameTick = pushSteps = segmentCount = 0;
        noMove = locked = queueNext = pendingDone = bossAlert = false;
        panPhase = probeCount = onPlatform = bounceCount = pulseIndex = sceneKind = levelKind = shadowStyle = 0;
        panStartX = -1;
        panLoop = swayDone = grabbing = onLadder = flashOn = hasKey = hasPendingHint = false;
        inBattle = inTrial = inCutscene = skipExit = anyVisible = false;
        hideCooldown = effectId = effectTime = 0;
        maxHealth = 100;
        controlLocked = inputFrozen = chaseStarted = hideSpotNear = false;
        hideEffects = forceRedraw = cameraLocked = attackHit = interactionFound = playerHidden = false;
        hudVisible = inputEnabled = true;
        projectiles.clear();
        effects.clear();
    }

    // called once per frame before layer 4 is drawn: per-frame counters
    public static void updateRenderState() {
        // frameTick only ever grows, while the two cooldowns count down and stop at 0.
        frameTick++;
        if (cooldown > 0) {
            cooldown--;
        }
        if (hideCooldown > 0) {
            hideCooldown--;
        }
    }

    public static void resetMoveState() {
        // Clears the per-move scratch that the movement code in EntityBehaviors shares through
        // these statics.
        pushSteps = 0;
        pendingDone = false;
        noMove = false;
    }

    public static void resetSelection() {
        // Drops the current lock target, grab and linked slot together so none of them is left
        // half set.
        lockTargetId = -1;
        grabbing = false;
        linkedSlot = -1;
    }

    // 8-way direction of the vector (dx, dy): 0 right, 2 down, 4 left, 6 up
    public static int getDirection(int dx, int dy) {
        // A zero vector has no direction and falls back to 0 (right).
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // A ratio of 5/12 (about 22.6 degrees) separates straight from diagonal: (10, 3) gives 36
        // < 50 and so direction 0, while (10, 5) passes neither test and, with dx and dy both
        // positive, gives 1.
        if (ay * 12 < ax * 5) {
            return dx < 0 ? 4 : 0;
        }
        if (ax * 12 < ay * 5) {
            return dy < 0 ? 6 : 2;
        }
        if (dx > 0) {
            return dy > 0 ? 1 : 7;
        }
        return dy > 0 ? 3 : 5;
    }

    // angle (ByteGeometryUtil.fullCircle units, y down) -> direction 0..7
    public static int toDirection(int angle) {
        int full = ByteGeometryUtil.fullCircle;
        // Adding a sixteenth of a circle centres each of the eight sectors on its direction; the
        // final % 8 folds the sector just below a full turn back to 0.
        return ((ByteGeometryUtil.wrapAngle(angle) + full / 16) * 8 / full) % 8;
    }

    // wall/ladder tiles (climbable)
    public static boolean isWallTile(int tile) {
        // Tiles 17 and 25, 26, 27.
        return tile == 17 || tile >= 25 && tile <= 27;
    }

    // the circle (tmpPoint2 centre, reachRadius radius) touches the rectangle tmpPoint (targetHasBox != 0)
    public static boolean canHit() {
        if (reachRadius <= 0 || targetHasBox == 0) {
            return false;
        }
        // Clamps the circle centre into the rectangle (tmpPoint as l, t, r, b) to find its nearest
        // point. For example, rectangle 0..10 x 0..10 with centre (14, 5) and radius 5 gives
        // nearest point (10, 5) and distance squared 16 <= 25, so it hits.
        int cx = Math.max(tmpPoint[0], Math.min(tmpPoint2[0], tmpPoint[2]));
        int cy = Math.max(tmpPoint[1], Math.min(tmpPoint2[1], tmpPoint[3]));
        int dx = tmpPoint2[0] - cx;
        int dy = tmpPoint2[1] - cy;
        return dx * dx + dy * dy <= reachRadius * reachRadius;
    }

    // the jump target (panTargetX, panTargetY) is on free ground
    public static boolean canPushTo(int dx, int dy) {
        // Reads the target that a successful tryStep stored in panTargetX and panTargetY.
        return isFreeGround(panTargetX, panTargetY);
    }

    // the point (x, y) is inside the tile map on a tile that does not block
    private static boolean isFreeGround(int x, int y) {
        // tileAtPoint returns -1 outside the map, and that counts as not free.
        int tile = GameWorld.tileMap.tileAtPoint(x, y);
        return tile != -1 && !ActorRegistry.isBlockingTile(tile);
    }

    // true when a blocking tile lies on the line from..to (the tile value 'pass' does not block)
    public static boolean lineBlocked(int[] from, int[] to, int pass) {
        Actor map = GameWorld.tileMap;
        if (map == null) {
            return false;
        }
        int dx = to[0] - from[0];
        int dy = to[1] - from[1];
        // Takes steps + 1 samples about 8 px apart, both ends included. From (0,0) to (20,0):
        // steps = 20 / 8 + 1 = 3, so x = 0, 6, 13, 20 are tested.
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 8 + 1;
        for (int i = 0; i <= steps; i++) {
            int x = from[0] + dx * i / steps;
            int y = from[1] + dy * i / steps;
            int tile = map.tileAtPoint(x, y);
            if (tile != pass && ActorRegistry.isBlockingTile(tile)) {
                return true;
            }
        }
        return false;
    }

    // a direction key is held
    public static boolean isDirectionKeyHeld() {
        // Key codes 1 to 4 are the straight directions and 7, 9, 13, 15 the diagonals, the same
        // codes that setDirectionState takes.
        return GameWorld.isKeyHeld(1) || GameWorld.isKeyHeld(2) || GameWorld.isKeyHeld(3) || GameWorld.isKeyHeld(4)
                || GameWorld.isKeyHeld(7) || GameWorld.isKeyHeld(9) || GameWorld.isKeyHeld(13) || GameWorld.isKeyHeld(15);
    }

    // one of the attackBoxCount attack boxes overlaps one of the hurtBoxCount hurt boxes
    public static boolean boxesOverlap() {
        // Only the single rectangle in each of attackBox and hurtBox is compared; the counts only
        // decide whether there is anything to compare.
        return attackBoxCount > 0 && hurtBoxCount > 0 && ByteGeometryUtil.rectsOverlap(attackBox, hurtBox);
    }

    // opens (phase 10) or closes (phase 11) a linked actor
    public static void setSwitchState(Actor a, boolean on) {
        if (a == null) {
            return;
        }
        // Stores the on/off value in params[9] when the actor has that many params; the handler
        // runs for phase 10 or 11 either way.
        if (a.params != null && a.params.length > 9) {
            a.params[9] = (short) (on ? 1 : 0);
        }
        StateHandlers.handleAction(a.typeId, on ? 10 : 11, a);
    }

    // count short-lived effect actors (a plain type) of sprite gfx, animation anim around (x, y) within radius, living ms
    public static void spawnParticles(int gfx, int anim, int x, int y, int count, int radius, int ms) {
        // Each particle runs its type's init (phase 0) first, so the graphics, animation, layer
        // and lifetime set afterwards override what init chose. The lifetime set by setBlink is
        // what update(2) counts down before it removes the particle.
        for (int i = 0; i < count; i++) {
            Actor p = ActorRegistry.create(PARTICLE_TYPE);
            StateHandlers.handleAction(PARTICLE_TYPE, 0, p);
            p.particle = true;
            p.layer = 16;
            p.graphicsId = gfx;
            p.playAnimation(anim);
            p.setPosition(x + GameWorld.randomRange(-radius, radius + 1), y + GameWorld.randomRange(-radius, radius + 1), false);
            p.setBlink(ms);
        }
    }

    // ================= construction, dispatch =================

    // leaves the current state (phase 1), enters newState (phase 0)
    public void setState(int newState) {
        // The leave handler runs while state still holds the old value. stateTime is zeroed before
        // the enter handler runs, so that handler sees 0.
        StateHandlers.handleState(state, 1, this);
        state = newState;
        stateTime = 0;
        StateHandlers.handleState(newState, 0, this);
    }

    // plays the directional animation group base (three animations: down, up, side) once, facing f
    public void setAction(int base, int f) {
        // The direction has to be set first because the animation offset is looked up from it.
        setDirection(f);
        playAnimation(base + directionOffsets[0][direction]);
    }

    // restores the saved state without leave/enter
    public void restoreState(int savedState) {
        // Neither leave nor enter handlers run, and stateTime is kept.
        state = savedState;
    }

    // runs the type behaviour for one phase (0 init, 2 update, 3 draw, ...)
    public void update(int phase) {
        // Before the type behaviour: syncFixed takes in any direct write to position, and the
        // invincibility and flash counters drop by one tick while blink time drops by the elapsed
        // milliseconds.
        if (phase == 2) {
            syncFixed();
            if (focus != null) {
                lookAt(focus);
            }
            if (invincibleTime > 0) {
                invincibleTime--;
            }
            if (flashTimer > 0) {
                flashTimer--;
            }
            if (blinkTime > 0) {
                blinkTime -= GameWorld.timeDelta;
            }
        }
        StateHandlers.handleAction(typeId, phase, this);
        // After the behaviour: blocked takes the collision result of this tick, stateTime counts
        // the tick, the animation steps, and a particle whose blink time is spent is removed.
        if (phase == 2) {
            blocked = blockedAny;
            stateTime++;
            stepAnim();
            if (particle && blinkTime <= 0) {
                ActorRegistry.remove(this);
            }
        }
    }

    // generic per-type behaviour; runs the parent kind's behaviour when the type has one (typeKinds[t][1])
    public void handleDefault(int type, int phase) {
        // A type with a parent is handled entirely by the parent's behaviour.
        int parent = typeValue(typeKinds, type, 1) & 0xFF;
        if (parent != 0xFF && parent != type) {
            StateHandlers.handleAction(parent, phase, this);
            return;
        }
        switch (phase) {
            case 0: {
                initFromType(type);
                break;
            }
            case 2: {
                // The state handler runs first, so any velocity it sets moves the actor in the
                // same tick. Only an actor with a box and a non-zero velocity moves, and linked
                // actors are told before the move happens.
                StateHandlers.handleState(state, 2, this);
                if (box != null && (velocity[0] != 0 || velocity[1] != 0)) {
                    EntityBehaviors.notifyLinked(this);
                    EntityBehaviors.moveWithCollision(this);
                }
                break;
            }
            case 3: {
                // The sprite is drawn before the state's own draw step, so whatever that step
                // draws lands on top.
                draw();
                StateHandlers.handleState(state, 3, this);
                break;
            }
            case 4: {
                // Save record of 7 bytes: a status byte (bit 0 active, bit 1 visible), then x, y
                // and state as shorts. Phase 5 must read in the same order. Coordinates outside
                // the short range do not survive the cast.
                ByteGeometryUtil.writeByte((byte) ((active ? 1 : 0) | (visible ? 2 : 0)));
                ByteGeometryUtil.writeShort((short) position[0]);
                ByteGeometryUtil.writeShort((short) position[1]);
                ByteGeometryUtil.writeShort((short) state);
                break;
            }
            case 5: {
                // Load goes through setPosition and setState, so fixedPos and bounds are rebuilt
                // and the leave and enter handlers run for the loaded state.
                int status = ByteGeometryUtil.readUnsignedByte();
                active = (status & 1) != 0;
                visible = (status & 2) != 0;
                setPosition(ByteGeometryUtil.readShort(), ByteGeometryUtil.readShort(), false);
                setState(ByteGeometryUtil.readShort());
                break;
            }
            case 12:
            case 13:
            case 14: {
                StateHandlers.handleState(state, phase, this);
                break;
            }
            default:
                break;
        }
    }

    // animation k of the actor's group (params[3] = first animation)
    public void initParams(int k) {
        // With three or fewer params the group starts at animation 0.
        setAnimation((params != null && params.length > 3 ? params[3] : 0) + k);
    }

    // default init of type t from the level parameters and the type tables
    private void initFromType(int t) {
        int v;
        // The level params win over the type table: params[1] over typeInfo column 4 for graphics,
        // and params[3] over column 8 for the animation.
        if (params != null && params.length > 1) {
            graphicsId = params[1];
        } else if ((v = typeValue(typeInfo, t, 4)) != -128) {
            graphicsId = v;
        }
        if (params != null && params.length > 3) {
            setAnimation(params[3]);
        } else if ((v = typeValue(typeInfo, t, 8)) != -128) {
            setAnimation(v);
        }
        // A box is taken from typeBounds only when all four values are present. For example left
        // -8, top -16, width 16, height 16 gives (-8, -16, 8, 0). Otherwise a 20 x 20 box centred
        // on the position is used, and only when the actor has no box yet.
        int left = typeValue(typeBounds, t, 0);
        int top = typeValue(typeBounds, t, 1);
        int w = typeValue(typeBounds, t, 2);
        int h = typeValue(typeBounds, t, 3);
        if (left != -128 && top != -128 && w != -128 && h != -128) {
            setBounds(left, top, left + w, top + h);
        } else if (box == null) {
            setBounds(-10, -10, 10, 10);
        }
        // Health comes from typeInfo column 5, or 100 when that entry is missing.
        health = (v = typeValue(typeInfo, t, 5)) != -128 ? v : 100;
        alive = true;
        flags = (typeValue(typeInfo, t, 6) & 0x7F) | (typeValue(typeInfo, t, 7) & 0x7F) << 8;
        shadowed = typeValue(typeProperties, t, 0) == 1;
        // kind starts as the layer; for a tile layer (type 28) params[4] replaces it.
        kind = layer;
        if (params != null) {
            for (int i = 0; i < params.length && i < vars.length; i++) {
                vars[i] = params[i];
            }
            // a tile layer's params[4] says what it is (2 main layer, 8 zone)
            if (t == 28 && params.length > 4) {
                kind = params[4];
            }
        }
        // Brings fixedPos and bounds in line with the position the params may have set.
        syncFixed();
    }

    // ================= position and motion =================

    // fixedPos follows position when a caller wrote position directly
    private void syncFixed() {
        for (int i = 0; i < 2; i++) {
            // Only the whole-pixel part is compared, so a fraction survives as long as position
            // was not changed behind it. For example fixedPos 0x0A80 (10.5) with position 10 is
            // kept, but with position set to 12 it becomes 0x0C00 and the half pixel is dropped.
            if (fixedPos[i] >> 8 != position[i]) {
                fixedPos[i] = position[i] << 8;
            }
        }
        syncBounds();
    }

    private void syncBounds() {
        getBounds(bounds);
    }

    public void setPosition(int x, int y, boolean fixed) {
        // With fixed, x and y are already 8.8; for example x = 0x0A80 puts position[0] at 10 and
        // keeps the half pixel.
        if (fixed) {
            fixedPos[0] = x;
            fixedPos[1] = y;
        } else {
            fixedPos[0] = x << 8;
            fixedPos[1] = y << 8;
        }
        position[0] = fixedPos[0] >> 8;
        position[1] = fixedPos[1] >> 8;
        syncBounds();
    }

    // relative move; fixed = deltas in 8.8
    public void moveBy(int dx, int dy, boolean fixed) {
        // syncFixed runs first so that a direct write to position is not undone by adding the
        // delta to a stale fixedPos.
        syncFixed();
        if (!fixed) {
            dx <<= 8;
            dy <<= 8;
        }
        fixedPos[0] += dx;
        fixedPos[1] += dy;
        position[0] = fixedPos[0] >> 8;
        position[1] = fixedPos[1] >> 8;
        syncBounds();
    }

    // places this actor beside the target actor, one step out in direction dir
    public void moveTo(Actor target, int dir) {
        // Places the actor's position, not its box centre, at the target's box centre plus half of
        // both sizes plus a 4 px gap along the direction. For example a 20 px wide target centred
        // at x = 100, a 10 px wide mover and direction 0 give halfW = 10 + 5 + 4 = 19, so x = 119.
        target.getBounds(tmpRect);
        int d = dir & 7;
        int halfW = (tmpRect[2] - tmpRect[0]) / 2 + getWidth() / 2 + 4;
        int halfH = (tmpRect[3] - tmpRect[1]) / 2 + getHeight() / 2 + 4;
        setPosition((tmpRect[0] + tmpRect[2]) / 2 + DIR_X[d] * halfW, (tmpRect[1] + tmpRect[3]) / 2 + DIR_Y[d] * halfH, false);
        setDirection(d);
    }

    /**
     * Velocity is in 8.8 per tick; the movement code applies it, not this setter.
     */
    public void setVelocity(int vx, int vy) {
        velocity[0] = vx;
        velocity[1] = vy;
    }

    public void stopMovement() {
        setVelocity(0, 0);
    }

    // moves toward point p by speed (8.8) per call; true once there
    public boolean moveToward(int[] p, int speed) {
        // Distances are compared squared in 8.8 using long, because the square of an 8.8 delta
        // overflows int after about 181 px. Within one step the actor snaps onto p exactly, so it
        // never overshoots. Otherwise the step vector is built from the whole-pixel delta.
        syncFixed();
        int dx = (p[0] << 8) - fixedPos[0];
        int dy = (p[1] << 8) - fixedPos[1];
        long d2 = (long) dx * dx + (long) dy * dy;
        if (d2 <= (long) speed * speed) {
            setPosition(p[0], p[1], false);
            return true;
        }
        int[] v = ByteGeometryUtil.makeScaledVector(dx >> 8, dy >> 8, false, speed);
        moveBy(v[0], v[1], true);
        setDirection(getDirection(dx, dy));
        return false;
    }

    // walks toward the target at speed (8.8); false when the way is blocked
    public boolean approach(Actor target, int speed, boolean stopClose) {
        // Only sets the velocity and facing; the actual move happens later, in handleDefault phase
        // 2. Standing on the target's position stops the actor and counts as success.
        int dx = target.position[0] - position[0];
        int dy = target.position[1] - position[1];
        if (dx == 0 && dy == 0) {
            stopMovement();
            return true;
        }
        int[] v = ByteGeometryUtil.makeScaledVector(dx, dy, false, speed);
        setVelocity(v[0], v[1]);
        setDirection(getDirection(dx, dy));
        return !wouldCollide(v);
    }

    public void advance(int dx, int dy) {
        moveBy(dx, dy, false);
    }

    // the next node of a path (params[0] = next node id, -1 = end)
    public Actor nextNode() {
        // The path continues through the actor whose id is in params[0]; a negative value or
        // missing params ends it.
        if (params == null || params.length == 0 || params[0] < 0) {
            return null;
        }
        return ActorRegistry.getActor(params[0]);
    }

    // a one-unit step along dir (8.8 vector) would hit a blocking tile or solid actor; sets blockedX/blockedY
    public boolean wouldCollide(int[] dir) {
        syncFixed();
        blockedX = blockedY = false;
        // Each axis is tested one pixel ahead on its own, so a diagonal blocked on one side
        // reports which axis is blocked. The size of the velocity plays no part.
        int sx = dir[0] > 0 ? 1 : dir[0] < 0 ? -1 : 0;
        int sy = dir[1] > 0 ? 1 : dir[1] < 0 ? -1 : 0;
        if (sx != 0) {
            blockedX = blockedAt(sx, 0);
        }
        if (sy != 0) {
            blockedY = blockedAt(0, sy);
        }
        return blockedX || blockedY;
    }

    // the box moved by (dx, dy) pixels overlaps a blocking tile or a solid actor
    private boolean blockedAt(int dx, int dy) {
        // Fills the shared tempBox, which blockedAt and the callers of getBounds(tempBox)
        // overwrite in turn.
        getBounds(tempBox);
        tempBox[0] += dx;
        tempBox[2] += dx;
        tempBox[1] += dy;
        tempBox[3] += dy;
        Actor map = GameWorld.tileMap;
        if (map != null) {
            // Tests every tile cell the shifted box spans, edges included.
            int c1 = map.tileColumn(tempBox[0]);
            int c2 = map.tileColumn(tempBox[2]);
            int r1 = map.tileRow(tempBox[1]);
            int r2 = map.tileRow(tempBox[3]);
            for (int r = r1; r <= r2; r++) {
                for (int c = c1; c <= c2; c++) {
                    if (ActorRegistry.isBlockingTile(map.tileValue(c, r))) {
                        return true;
                    }
                }
            }
        }
        for (int i = 0; GameWorld.visibleObjects != null && i < GameWorld.visibleObjects.count; i++) {
            Actor other = (Actor) GameWorld.visibleObjects.get(i);
            // An actor counts as solid when typeInfo column 0 is above 0 or it is special
            // (setPhysicsMode). A missing column reads -128, so such an actor is not solid unless
            // special.
            if (other != this && other.active && other.box != null
                    && (typeValue(typeInfo, other.typeId, 0) > 0 || other.special)) {
                other.getBounds(tmpRect2);
                if (ByteGeometryUtil.rectsOverlap(tempBox, tmpRect2)) {
                    return true;
                }
            }
        }
        return false;
    }

    // a step of 32 px in (dx, dy) is free: it becomes the jump target
    public boolean tryStep(int dx, int dy) {
        // One unit is 32 px (dx << 5). The jump target is written only on success, so a failed try
        // leaves the previous one in place.
        int x = position[0] + (dx << 5);
        int y = position[1] + (dy << 5);
        if (!isFreeGround(x, y)) {
            return false;
        }
        panTargetX = x;
        panTargetY = y;
        return true;
    }

    // the tile one step away in (dx, dy) does not block
    public boolean canMoveDir(int dx, int dy) {
        getBounds(tempBox);
        // The probe sits one pixel outside the box edge on each moving axis and at the position on
        // a still axis, so a diagonal tests the single corner point.
        int x = dx > 0 ? tempBox[2] + 1 : dx < 0 ? tempBox[0] - 1 : position[0];
        int y = dy > 0 ? tempBox[3] + 1 : dy < 0 ? tempBox[1] - 1 : position[1];
        return !touchesTile(x, y);
    }

    private boolean touchesTile(int x, int y) {
        // Needs GameWorld.tileMap to be loaded; points outside the map read as tile -1.
        return ActorRegistry.isBlockingTile(GameWorld.tileMap.tileAtPoint(x, y));
    }

    /**
     * Each of these four probes one pixel past one edge of the box, level with the actor's
     * position on the other axis.
     */
    public boolean touchesLeft() {
        getBounds(tempBox);
        return touchesTile(tempBox[0] - 1, position[1]);
    }

    public boolean touchesRight() {
        getBounds(tempBox);
        return touchesTile(tempBox[2] + 1, position[1]);
    }

    public boolean touchesTop() {
        getBounds(tempBox);
        return touchesTile(position[0], tempBox[1] - 1);
    }

    public boolean touchesBottom() {
        getBounds(tempBox);
        return touchesTile(position[0], tempBox[3] + 1);
    }

    // the tile under the actor's position
    public int groundTile() {
        // The actor's own x and y are used, not its box, and the height in position[2] is ignored.
        return GameWorld.tileMap.tileAtPoint(position[0], position[1]);
    }

    // the solid actor this one stands on (overlapping its position), or null
    public Actor findSupport() {
        // Returns the first match in visibleObjects order; only the actor's position point is
        // tested, not its box, and height plays no part.
        for (int i = 0; i < GameWorld.visibleObjects.count; i++) {
            Actor other = (Actor) GameWorld.visibleObjects.get(i);
            if (other != this && other.active && other.box != null) {
                other.getBounds(tmpRect2);
                if (ByteGeometryUtil.isPointInRect(position[0], position[1], tmpRect2)) {
                    return other;
                }
            }
        }
        return null;
    }

    // id of an active pickable actor (flag 4) overlapping this one; 0 = none
    public int findPickup() {
        // The player is never returned, and the first overlapping actor with flag 4 wins.
        getBounds(tempBox);
        for (int i = 0; i < GameWorld.visibleObjects.count; i++) {
            Actor other = (Actor) GameWorld.visibleObjects.get(i);
            if (other != this && other != GameWorld.player && other.active && other.hasFlag(4)) {
                other.getBounds(tmpRect2);
                if (ByteGeometryUtil.rectsOverlap(tempBox, tmpRect2)) {
                    return other.id;
                }
            }
        }
        return 0;
    }

    /**
     * The target must exist, be active and have health above 0.
     */
    public boolean canReach(Actor target) {
        return target != null && target.active && target.health > 0;
    }

    /**
     * Takes over the target's position and group; later moves of the target are not followed.
     */
    public void attachTo(Actor target) {
        setPosition(target.position[0], target.position[1], false);
        groupId = target.groupId;
    }

    // knock-back away from src with the given force (px per tick)
    public void knockBackFrom(Actor src, int force) {
        if (src == null || src == this) {
            return;
        }
        // When both stand on the same spot, the push goes opposite the actor's facing. The force
        // is capped at 16 px per tick before it becomes 8.8; force 20 pushes at 16.
        int dx = position[0] - src.position[0];
        int dy = position[1] - src.position[1];
        if (dx == 0 && dy == 0) {
            dx = -DIR_X[direction & 7];
            dy = -DIR_Y[direction & 7];
        }
        int[] v = ByteGeometryUtil.makeScaledVector(dx, dy, false, ByteGeometryUtil.toFixed(Math.min(force, 16)));
        setVelocity(v[0], v[1]);
    }

    /**
     * Any non-zero mode makes the actor special, which blockedAt treats as solid.
     */
    public void setPhysicsMode(int mode) {
        special = mode != 0;
    }

    /**
     * A height of 0 counts as standing on the ground.
     */
    public boolean isGrounded() {
        return position[2] == 0;
    }

    public boolean isMovingUp() {
        return velocity[1] < 0;
    }

    public boolean isMovingDown() {
        return velocity[1] > 0;
    }

    public boolean isMovingLeft() {
        return velocity[0] < 0;
    }

    public boolean isMovingRight() {
        return velocity[0] > 0;
    }

    // ================= direction =================

    public void setDirection(int d) {
        // flipX is on for directions 3, 4 and 5, the left half, so side and diagonal frames are
        // drawn mirrored.
        direction = d & 7;
        flipX = direction >= 3 && direction <= 5;
    }

    public void face(int d) {
        setDirection(d);
        // Re-picks the animation from the stored group base animFrame, and only when an animation
        // has been set.
        if (animation >= 0) {
            setAnimation(animFrame + directionOffsets[0][direction]);
        }
    }

    // facing f with the directional animation of the current base (animFrame)
    public void setFacing(int f) {
        setDirection(f);
        // Unlike face, it sets the animation even when none has been set before.
        setAnimation(animFrame + directionOffsets[0][direction]);
    }

    // key code (1 up, 2 down, 3 left, 4 right, 7/9/13/15 diagonals) -> facing
    public void setDirectionState(int key) {
        // facingForDirection returns -1 for a code that is not a direction, and the facing stays
        // as it was.
        int f = ActorRegistry.facingForDirection(key);
        if (f != -1) {
            setFacing(f);
        }
    }

    public void setAimDirection(int key) {
        setDirectionState(key);
    }

    /**
     * The facing is snapped to the nearest of eight directions, with 0 (right) when both stand on
     * the same point.
     */
    public void lookAt(Actor target) {
        setDirection(getDirection(target.position[0] - position[0], target.position[1] - position[1]));
    }

    /**
     * The focus stays until clearFocus, and update turns toward it every tick.
     */
    public void focusOn(Actor target) {
        focus = target;
        lookAt(target);
    }

    public void clearFocus() {
        focus = null;
    }

    public void setTarget(Actor target) {
        // Also sets the focus, so the actor keeps facing the target actor after the point is set.
        focus = target;
        setTarget(target.position[0], target.position[1]);
    }

    // target point; a still actor starts toward it
    public void setTarget(int x, int y) {
        targetPoint[0] = x;
        targetPoint[1] = y;
        lookAt(x - position[0], y - position[1]);
        // Only a still actor is started, at 4 px per tick; an actor already moving keeps its
        // velocity and only turns.
        if (velocity[0] == 0 && velocity[1] == 0 && (x != position[0] || y != position[1])) {
            int[] v = ByteGeometryUtil.makeScaledVector(x - position[0], y - position[1], false, ByteGeometryUtil.toFixed(4));
            setVelocity(v[0], v[1]);
        }
    }

    private void lookAt(int dx, int dy) {
        setDirection(getDirection(dx, dy));
    }

    // pixels left to the target point
    public int distanceLeft() {
        // Rounds through GameWorld.isqrt of the squared pixel distance.
        int dx = targetPoint[0] - position[0];
        int dy = targetPoint[1] - position[1];
        return GameWorld.isqrt(dx * dx + dy * dy);
    }

    public int[] getFacingVector() {
        // Returns a new array on each call.
        return new int[] {DIR_X[direction & 7], DIR_Y[direction & 7]};
    }

    // p = this actor's position; returns its reach radius (typeInfo[10], else 48)
    public int getReach(int[] p) {
        p[0] = position[0];
        p[1] = position[1];
        // Writes the position into p and returns the reach, which falls back to 48 when the table
        // has no column 10.
        int reach = typeValue(typeInfo, typeId, 10);
        return reach != -128 ? reach : 48;
    }

    // r = this actor's bounds; 1 when it has a box
    public int getBoxBounds(int[] r) {
        getBounds(r);
        // The count is 0 for an actor without a box, while r still gets its point bounds.
        return box != null ? 1 : 0;
    }

    // ================= rectangles =================

    // world l,t,r,b of the collision box
    public void getBounds(int[] r) {
        // Without a box the rectangle shrinks to the position point.
        if (box == null) {
            r[0] = r[2] = position[0];
            r[1] = r[3] = position[1];
            return;
        }
        r[0] = position[0] + box[0];
        r[1] = position[1] + box[1];
        r[2] = position[0] + box[2];
        r[3] = position[1] + box[3];
    }

    /**
     * Each of these alternate names fills r with the same collision rectangle as getBounds.
     */
    public void getBoundsRect(int[] r) {
        getBounds(r);
    }

    public void getHitBounds(int[] r) {
        getBounds(r);
    }

    public void getTriggerBounds(int[] r) {
        getBounds(r);
    }

    public void getBodyBox(int[] r) {
        getBounds(r);
    }

    public void getBodyRect(int[] r, int part) {
        getBounds(r);
    }

    public void fillBounds(int[] r) {
        getBounds(r);
    }

    public void fillRect(int[] r) {
        getBounds(r);
    }

    // r = the feet strip of the box; 1 = on the ground
    public int getFootRect(int[] r) {
        getBounds(r);
        // A 4 px strip at the bottom of the box: a box from 10 to 30 gives 26 to 30.
        r[1] = r[3] - 4;
        return position[2] == 0 ? 1 : 0;
    }

    public void copyBounds(int[] r, int mode) {
        getBounds(r);
    }

    // r = the drawn bounds (the box raised by the height)
    public void setBounds(int[] r) {
        // The collision box moved up by the height, the way draw lifts the sprite.
        getBounds(r);
        r[1] -= position[2];
        r[3] -= position[2];
    }

    public void setBounds(int left, int top, int right, int bottom) {
        // The box array is made once and then written in place, and bodyBox is the same array.
        if (box == null) {
            box = new int[4];
        }
        box[0] = left;
        box[1] = top;
        box[2] = right;
        box[3] = bottom;
        bodyBox = box;
        syncBounds();
    }

    public void setBox(int left, int top, int right, int bottom) {
        setBounds(left, top, right, bottom);
    }

    public int getWidth() {
        // frameData, when present, wins over the box.
        if (frameData != null) {
            return frameData[0] * frameData[2];
        }
        return box == null ? 0 : box[2] - box[0];
    }

    public int getHeight() {
        if (frameData != null) {
            return frameData[1] * frameData[3];
        }
        return box == null ? 0 : box[3] - box[1];
    }

    /**
     * Always 0 here.
     */
    public int getHeightOffset() {
        return 0;
    }

    // the box one width ahead in the facing direction; returns the count (0 = none)
    public int getAttackBoxes(int[] r) {
        if (box == null) {
            return 0;
        }
        // Moves the box by one full width and height times the facing step; a box from x = 100 to
        // 120 facing right becomes 120 to 140, and a diagonal moves on both axes.
        getBounds(r);
        int d = direction & 7;
        int w = (r[2] - r[0]) * DIR_X[d];
        int h = (r[3] - r[1]) * DIR_Y[d];
        r[0] += w;
        r[2] += w;
        r[1] += h;
        r[3] += h;
        return 1;
    }

    /**
     * Always the actor's own collision box, or 0 without one.
     */
    public int getHurtBoxes(int[] r) {
        if (box == null) {
            return 0;
        }
        getBounds(r);
        return 1;
    }

    // ================= combat =================

    // hit by src: health -= amount, phase 13 (hit), and 14 (death) and 12 (drop) when health runs out
    public void takeHit(Actor src, int amount, int force) {
        // Hits during invincibility or after death are ignored.
        if (invincibleTime > 0 || !alive) {
            return;
        }
        // The attacker, force and id are stored before any handler runs, so the hit handler (phase
        // 13) can read them.
        lastAttacker = src;
        lastHitForce = force;
        if (src != null) {
            lastHitId = src.id;
        }
        health -= amount;
        if (health < 0) {
            health = 0;
        }
        StateHandlers.handleAction(typeId, 13, this);
        // Only the player gets 30 ticks of invincibility after a hit, and only when it survives
        // it.
        if (this == GameWorld.player && health > 0) {
            invincibleTime = 30;
        }
        if (health <= 0) {
            // alive is cleared before the death (14) and drop (12) handlers run, so any hit they
            // trigger is ignored.
            alive = false;
            StateHandlers.handleAction(typeId, 14, this);
            StateHandlers.handleAction(typeId, 12, this);
        }
    }

    public boolean isDead() {
        return health <= 0;
    }

    public boolean isInvulnerable() {
        return invincibleTime > 0;
    }

    /**
     * An actor that cannot be interrupted counts as busy too.
     */
    public boolean isBusy() {
        return busy || !interruptible;
    }

    public boolean canAttack() {
        return EntityBehaviors.isNearPlayer(false, this);
    }

    // while attacking: hits the player when the attack box touches it
    public void updateAttack(int amount) {
        if (GameWorld.player == null || GameWorld.player == this) {
            return;
        }
        // The attack and hurt boxes go into the shared attackBox and hurtBox along with their
        // counts, and any hit is dealt with force 0.
        attackBoxCount = getAttackBoxes(attackBox);
        hurtBoxCount = GameWorld.player.getHurtBoxes(hurtBox);
        if (boxesOverlap()) {
            GameWorld.player.takeHit(this, amount, 0);
        }
    }

    public void setPower(int n) {
        power = n;
    }

    // flashes for ms
    public void startEffect(int effect, int ms) {
        // Turns milliseconds into ticks, rounding up past whole frames: for example 100 ms at a 50
        // ms frame gives 3 ticks of flashing.
        flash(ms / GameWorld.FRAME_MS + 1);
    }

    public void flash(int ticks) {
        flashTimer = ticks;
    }

    /**
     * In milliseconds, counted down by GameWorld.timeDelta in update.
     */
    public void setBlink(int ms) {
        blinkTime = ms;
    }

    public boolean blinkFinished() {
        return blinkTime <= 0;
    }

    public void dropItem(int type) {
        // A type of 0 or less means no drop; the item gets this actor's layer and position before
        // its init runs.
        if (type <= 0) {
            return;
        }
        Actor item = ActorRegistry.create(type);
        item.layer = layer;
        item.setPosition(position[0], position[1], false);
        StateHandlers.handleAction(type, 0, item);
    }

    // ================= lifecycle =================

    public void activate() {
        active = true;
        visible = true;
    }

    /**
     * Unlike destroy, it keeps the velocity and the projectile list entry.
     */
    public void kill() {
        active = false;
        visible = false;
        alive = false;
    }

    /**
     * The actor is taken out of the projectile list only when that list is not empty.
     */
    public void destroy() {
        active = false;
        visible = false;
        alive = false;
        stopMovement();
        if (projectiles.count > 0) {
            projectiles.remove(this);
        }
    }

    // released when its object set is unloaded
    public void destroy(int mode) {
        // Also drops the frame data and the focus reference.
        destroy();
        frameData = null;
        focus = null;
    }

    // clears motion, timers and effects; keeps the state
    public void reset() {
        // Clears the height before syncFixed, so the whole-pixel position and bounds stay
        // consistent, while the state and health are left as they were.
        stopMovement();
        for (int i = 0; i < 5; i++) {
            timers[i][0] = 0;
            timers[i][1] = 0;
        }
        position[2] = 0;
        syncFixed();
        active = true;
        visible = true;
        alpha = 255;
        flashTimer = 0;
        invincibleTime = 0;
        blinkTime = 0;
        focus = null;
    }

    // retry from the checkpoint: the level is loaded again and the checkpoint's save restored, as Continue does
    public void respawn() {
        // The flag is set before GameManager.startGame runs, so that run starts from the
        // checkpoint.
        GameWorld.continueGame = true;
        GameManager.startGame();
    }

    /**
     * Replays the current animation from its first frame.
     */
    public void restart() {
        resetAnim();
    }

    // fires event e of this actor: queues the level's active cutscene triggers (type 1) whose params[1] == id
    public boolean raiseEvent(int e) {
        // Every matching trigger is queued, so one event can start several cutscenes; a trigger
        // without trackHeaders is skipped. The result says whether any was queued.
        if (GameWorld.objects == null || GameWorld.objectQueue == null) {
            return false;
        }
        boolean queued = false;
        for (int i = 0; i < GameWorld.objects.length; i++) {
            Actor t = GameWorld.objects[i];
            if (t != null && t.typeId == 1 && t.active && t.params != null && t.params.length > 1 && t.params[1] == id
                    && t.trackHeaders != null) {
                GameWorld.objectQueue.add(t);
                queued = true;
            }
        }
        return queued;
    }

    /**
     * Touching raises the same cutscene triggers as raiseEvent.
     */
    public void onTouched(Actor other) {
        raiseEvent(1);
    }

    // the linked actor moved: move along with it
    public void onNotified(Actor other) {
        // The other actor's velocity is 8.8, so it is applied with fixed set: 0x0180 moves this
        // actor 1.5 px.
        if (other.velocity[0] != 0 || other.velocity[1] != 0) {
            moveBy(other.velocity[0], other.velocity[1], true);
        }
    }

    // ================= timers and flags =================

    // slot 0..4 runs for ms milliseconds (EntityBehaviors.tickTimers adds GameWorld.timeDelta to [1])
    public void setTimer(int slot, int ms) {
        // For example ms = 500 starts the counter at -500, and the slot expires once at least 500
        // ms of timeDelta have been added. Slots outside 0..4 throw.
        timers[slot][0] = ms;
        timers[slot][1] = -ms;
    }

    public void startTimer(int slot, int ms) {
        setTimer(slot, ms);
    }

    /**
     * A slot that was never set holds 0 and so reads as expired at once.
     */
    public boolean isTimerExpired(int slot) {
        return timers[slot][1] >= 0;
    }

    /**
     * Bits 0 to 6 come from typeInfo column 6 and bits 8 to 14 from column 7.
     */
    public boolean hasFlag(int bit) {
        return (flags & 1 << bit) != 0;
    }

    public void setFlagBit(int bit) {
        flags |= 1 << bit;
    }

    // flag 4: marked as target/pickable
    public void setMarked(boolean on) {
        if (on) {
            flags |= 1 << 4;
        } else {
            flags &= ~(1 << 4);
        }
    }

    // ================= animation =================

    // loops animation id (not restarted when already running)
    public void setAnimation(int id) {
        // A running looping animation with the same id is left alone; a one-shot of the same id is
        // restarted as a loop.
        if (id == animation && animating && loops) {
            return;
        }
        startAnimation(id, true);
    }

    // plays animation id once (animationDone() afterwards)
    public void playAnimation(int id) {
        startAnimation(id, false);
    }

    // plays animation id once from animation frame f
    public void playAnimation(int id, int f) {
        startAnimation(id, false);
        // Moves the tick count to frame f on the same 100-per-frame scale that stepAnim uses.
        animTicks = f * 100;
        frame = GameWorld.animFrameAt(sprite(), id, f);
    }

    /**
     * The animation, its index and the sprite frame are all set to the same id; the first frame is
     * looked up from the sprite, which may be null.
     */
    private void startAnimation(int id, boolean loop) {
        animation = id;
        animIndex = id;
        spriteFrame = id;
        loops = loop;
        animating = true;
        animEnded = false;
        animTicks = 0;
        frame = GameWorld.animFrameAt(sprite(), id, 0);
    }

    /**
     * Null when the graphics id is out of range or no sprites are loaded.
     */
    private TextRenderer sprite() {
        if (graphicsId < 0 || GameWorld.sprites == null || graphicsId >= GameWorld.sprites.length) {
            return null;
        }
        return GameWorld.sprites[graphicsId];
    }

    // one animation step (EntityBehaviors.advanceAnimation); ends/loops once the last frame was shown
    public void stepAnim() {
        EntityBehaviors.advanceAnimation(this);
        TextRenderer s = sprite();
        // Ends once the tick count passes one frame beyond the last: with 4 frames, at 500 ticks.
        // A loop starts over from 0, but animEnded stays set until the next start.
        if (animating && s != null && animTicks >= 100 * (GameWorld.animFrameCount(s, animIndex) + 1)) {
            animEnded = true;
            if (loops) {
                animTicks = 0;
            }
        }
    }

    // ends a forced move (sway): stand again
    public void finishStep() {
        stopMovement();
        // State 33 is entered after the move stops, so its enter handler sees a still actor.
        setState(33);
    }

    public void moveStep() {
        EntityBehaviors.moveWithCollision(this);
    }

    /**
     * An actor without a sprite counts as done, so a wait on its animation still ends.
     */
    public boolean animationDone() {
        return animEnded || sprite() == null;
    }

    /**
     * The current animation keeps its loop setting.
     */
    public void resetAnim() {
        animTicks = 0;
        animEnded = false;
        animating = true;
        frame = GameWorld.animFrameAt(sprite(), animIndex, 0);
    }

    // base animation of a directional group: base + offset of the facing
    public void setAnimFrame(int base) {
        // The base is stored so face and setFacing can pick again from the same group later: base
        // 20 facing up (6) plays 21.
        animFrame = base;
        setAnimation(base + directionOffsets[0][direction & 7]);
    }

    public void setPose(int base) {
        setAnimFrame(base);
    }

    /**
     * Works out the id without changing the animation.
     */
    public int frameFor(int base) {
        return base + directionOffsets[0][direction & 7];
    }

    public void setMood(int id) {
        playAnimation(id);
    }

    public void setStyle(int id) {
        setAnimation(id);
    }

    public void setFrame(int id) {
        playAnimation(id);
    }

    public void setSprite(int gfx, int anim) {
        graphicsId = gfx;
        setAnimation(anim);
    }

    // the animation id of a group for the current facing
    public int resolveAnimation(int base) {
        return base + directionOffsets[0][direction & 7];
    }

    /**
     * These setters override flipX only until the next setDirection.
     */
    public void setFlipped(boolean on) {
        flipX = on;
    }

    public void setFacingLeft(boolean on) {
        flipX = on;
    }

    public boolean isFacingLeft() {
        return flipX;
    }

    public boolean isFlippedX() {
        return flipX;
    }

    public boolean isFlippedY() {
        return flipY;
    }

    // ================= drawing =================

    // the current frame at the screen position, flipped; hidden while alpha is 0 and on blink/flash off-ticks
    public void draw() {
        // With visibleFlag off the actor is hidden for the first 100 ms of every 200 ms.
        if (alpha <= 0 || graphicsId < 0 || !visibleFlag && GameWorld.currentTime % 200 < 100) {
            return;
        }
        // While flashing or blinking, it is skipped on every other frame period.
        if ((flashTimer > 0 || blinkTime > 0) && (GameWorld.currentTime / GameWorld.FRAME_MS & 1) == 0) {
            return;
        }
        int flipFlags = (flipX ? 1 : 0) | (flipY ? 2 : 0);
        // The screen y is lifted by the height so the sprite stands above its ground point.
        GameWorld.drawFrame(graphicsId, frame, GameWorld.graphics, GameWorld.toScreenX(position[0]),
                GameWorld.toScreenY(position[1] - position[2]), flipFlags);
    }

    public void drawSprite(int mode) {
        draw();
    }

    // a dark ellipse under the actor
    public void drawShadow(int style) {
        Graphics g = GameWorld.graphics;
        if (g == null) {
            return;
        }
        // At least 12 px wide and 6 px tall, centred on the ground point; the height is ignored,
        // so the shadow stays on the ground under a raised actor.
        int w = Math.max(getWidth(), 12);
        int x = GameWorld.toScreenX(position[0]);
        int y = GameWorld.toScreenY(position[1]);
        g.setColor(style == 0 ? 0x202020 : 0x404040);
        g.fillArc(x - w / 2, y - 3, w, 6, 0, 360);
    }

    // animation anim of this actor's sprite at screen (x, y)
    public void drawMarker(int x, int y, int anim) {
        // Runs the animation on GameWorld.currentTime, not on this actor's own tick count.
        GameWorld.drawSpriteAnim(graphicsId, anim, GameWorld.currentTime, x, y, 0);
    }

    // ================= tile map role (GameWorld.tileMap) =================

    private int mapIndex() {
        // Only valid on the tile-map actor, whose vars[1] indexes the map arrays.
        return vars[1];
    }

    public int tileWidth() {
        // In each header, [1] is the column count, [2] the row count, [3] the tile width and [4]
        // the tile height.
        return GameWorld.mapHeaders[mapIndex()][3];
    }

    public int tileHeight() {
        return GameWorld.mapHeaders[mapIndex()][4];
    }

    private int floorDiv(int v, int d) {
        // Rounds toward negative infinity, so points left of or above the origin get negative
        // indices and fall outside the map: -1 / 16 gives -1, not 0.
        return v >= 0 ? v / d : -((-v + d - 1) / d);
    }

    /**
     * Measured from the map origin, which is this actor's position.
     */
    public int tileColumn(int x) {
        return floorDiv(x - position[0], tileWidth());
    }

    public int tileRow(int y) {
        return floorDiv(y - position[1], tileHeight());
    }

    // cell index, -1 outside the map
    private int cell(int col, int row) {
        short[] h = GameWorld.mapHeaders[mapIndex()];
        // Row-major: with 10 columns, cell (3, 2) is index 23.
        if (col < 0 || row < 0 || col >= h[1] || row >= h[2]) {
            return -1;
        }
        return row * h[1] + col;
    }

    public int tileValue(int col, int row) {
        int i = cell(col, row);
        // Tiles are read as unsigned 0..255, which keeps -1 free to mean outside.
        return i < 0 ? -1 : GameWorld.mapTiles[mapIndex()][i] & 0xFF;
    }

    // tile at the world point (x, y), -1 outside the map
    public int tileAtPoint(int x, int y) {
        return tileValue(tileColumn(x), tileRow(y));
    }

    /**
     * Outside the map the flags read 0.
     */
    public int tileFlags(int col, int row) {
        int i = cell(col, row);
        return i < 0 ? 0 : GameWorld.mapFlags[mapIndex()][i] & 0xFF;
    }

    /**
     * Writes outside the map are ignored, and the value is cut to a byte.
     */
    public void setTile(int col, int row, int value) {
        int i = cell(col, row);
        if (i >= 0) {
            GameWorld.mapTiles[mapIndex()][i] = (byte) value;
        }
    }

    /**
     * Pixel x of the column's left edge: origin 0 and width 16 put column 2 at 32.
     */
    public int colLeft(int col) {
        return position[0] + col * tileWidth();
    }

    /**
     * Inclusive last pixel: column 2 of 16 px tiles ends at 47.
     */
    public int colRight(int col) {
        return colLeft(col) + tileWidth() - 1;
    }

    /**
     * Pixel y of the row's top edge, measured like colLeft.
     */
    public int rowTop(int row) {
        return position[1] + row * tileHeight();
    }

    public int rowBottom(int row) {
        return rowTop(row) + tileHeight() - 1;
    }

    /**
     * These edge names return the same inclusive bounds as colLeft, colRight, rowTop and
     * rowBottom.
     */
    public int colLeftEdge(int col) {
        return colLeft(col);
    }

    public int colRightEdge(int col) {
        return colRight(col);
    }

    public int rowTopEdge(int row) {
        return rowTop(row);
    }

    public int rowBottomEdge(int row) {
        return rowBottom(row);
    }
}
