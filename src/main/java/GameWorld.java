/*
 * Runs the game on one Canvas: run() boots the shared state, then calls frame() about every 60 ms
 * until quit() clears running. Each frame updates the clock, latches the keys that the UI thread's
 * key events collected under a lock on keyStates, and sends the current screen its events through
 * ScreenController.handleScreenEvent: 0 and 2 on entry, 1 on exit, 6 and 7 while the in and out
 * transitions run, 4 for the update and 5 for the draw. A screen is replaced at once (setState),
 * but a push (openScreen) or a pop (pendingRestart) waits until the update has run. Drawing goes
 * into a 320x240 offscreen image, which paint() only copies to the display; menus, text, packs,
 * the record store and sound are helpers that the screens call.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/* The engine core: the game Canvas, the frame loop, the screen stack, input, drawing, text, menus,
   packs, the record store and the shared game state. One instance (the Canvas); everything else is static. */
public final class GameWorld extends Canvas implements Runnable
{
    // ---- start, frame loop ----
    public static Object midlet;
    /**
     * The single instance, set by the constructor; frame() uses it to repaint.
     */
    static GameWorld canvas;
    /**
     * Loop condition of run(); quit() clears it, and the thread ends after the frame that is
     * running.
     */
    static boolean running;
    /**
     * Target frame period in ms; animFrameAtTime also uses it to turn milliseconds into animation
     * ticks.
     */
    static final int FRAME_MS = 60;
    /**
     * Fixed 320x240 target of all drawing, whatever the real display size; paint() draws it at the
     * top-left corner.
     */
    static Image screenImage;
    static Graphics screenGraphics;
    /**
     * Target of the draw helpers; render() points it at screenGraphics and sets it back to null,
     * so it is non-null only while a frame is being drawn.
     */
    public static Graphics graphics;
    public static Graphics savedGraphics;
    /**
     * Sum of real frame deltas in ms; the timers and the menu blink compare against this and
     * gameTicks.
     */
    public static int currentTime;
    public static int gameTicks;
    /**
     * Real ms since the previous frame, not FRAME_MS: a slow frame gives a larger delta.
     */
    public static int timeDelta;
    /**
     * Set to 0 by enterState, so it counts the frames of the current screen.
     */
    public static int frameCounter;
    static long lastFrameTime;
    /**
     * End times of four timers, in currentTime ms, written by startTimer and tested by
     * timerExpired.
     */
    static int[] timerEnds = new int[4];
    /**
     * Ms counted only while screen 9 or 11 is current; onLoadingComplete sets it to 0 and
     * setState(22) stores it in whole seconds.
     */
    static int levelTime;

    // ---- screens ----
    public static int currentState = -1;
    /**
     * Screens under the current one; pushes pre-increment stateStackTop, so slots 1..stateStackTop
     * are used and slot 0 never is.
     */
    public static int[] stateStack;
    public static byte stateStackTop;
    public static int[][] stateFlags;
    public static int state;
    public static boolean pendingRestart;
    /**
     * Screen that openScreen asks for, pushed at the end of the frame's update; -1 means none, and
     * a second request in the same frame replaces the first.
     */
    public static int pendingScreen = -1;
    /**
     * Set when a pop must first play the out transition; the pop happens once event 7 stops
     * setting transitionOutActive again.
     */
    static boolean popOutTransition;
    /**
     * True from enterState until a frame whose update leaves the screen current; render() is
     * skipped while it is set.
     */
    static boolean fresh;
    /**
     * Last screen that render() drew; a change makes it clear to black first.
     */
    static int renderedState = -1;
    public static int targetState;
    public static int pendingTransition;
    public static int transitionFrame;
    /**
     * Cleared before each event 6; the screen's handler sets it again to make its in transition go
     * on for one more frame.
     */
    public static boolean transitionInActive;
    /**
     * Cleared before each event 7; a handler that does not set it again ends the out transition.
     */
    public static boolean transitionOutActive;
    public static int defaultTransitionFrame;
    public static boolean defaultTransitionIn;
    public static boolean defaultTransitionOut;
    public static boolean flag1Set;
    public static boolean popWithTransition;
    public static int counter;
    public static int counterActive;
    public static int counterB;
    public static int counterValue;
    public static boolean interrupted;
    public static boolean pendingB;
    public static boolean pendingC;
    public static boolean needsRedraw;
    public static int startupMode;
    public static int startupFrames;
    public static boolean partialRedraw;
    public static boolean skipPaint;
    public static int redrawCounter;
    public static int titleFrame;

    // ---- input ----
    // keyStates: [0] down, [1] pressed since the last frame (from the key events), [2] locked, [3] pressed this frame
    public static int[] keyStates = new int[4];

    // ---- loader, scripts, resources ----
    public static int[] scriptVars;
    public static int[] scriptResults;
    public static boolean[] scriptEvaluated;
    public static byte[][] conditionExprs;
    public static int[] valueStack;
    public static int valueStackTop;
    public static byte[] resourceTable;
    public static short[][] resIndex;
    public static boolean[] resourceNeeded;
    public static boolean[] pendingResources;
    public static boolean loadingResource;
    public static int loadStep;
    public static int loadTotal;
    public static int loadIndex;
    public static boolean preloadPending;
    public static boolean simpleLoadingBar;
    public static boolean packLoaded;
    public static Object textData;
    /**
     * Strings by text id, from loadTextPack; ids with no entry stay null and getString turns them
     * into "".
     */
    static String[] texts;
    static String packName;
    /**
     * Whole bytes of the pack named packName, or null when it could not be read.
     */
    static byte[] packData;
    /**
     * Start of each entry in packData, computed from the lengths in the header.
     */
    static int[] packOffsets;
    static int[] packLengths;
    /**
     * Entries copied by loadPackEntry and keyed by their index alone; loadData returns them before
     * it looks in the open pack.
     */
    static Hashtable keptEntries = new Hashtable();
    public static Object audioContext;
    public static int[] soundFlags;

    // ---- graphics resources ----
    public static TextRenderer[] sprites;
    public static TextRenderer[] tilesets;
    public static TextRenderer[] fonts;
    public static short[] charMap;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Image[] cachedImages;
    public static int cacheIndex;
    public static Object backgroundCache;
    public static Image logoImage;
    public static Image newImage;
    public static byte[][] tileUsage;
    public static Hashtable tilesetSlots;
    public static short[][] mapHeaders;
    public static byte[][] mapTiles;
    public static byte[][] mapFlags;
    public static int mapWidth = 320;
    public static int mapHeight = 204;
    /**
     * The zone holding the player, chosen by collectZones; ActorRegistry.create gives new actors
     * its id as their group.
     */
    public static Actor tileMap;

    // ---- world ----
    public static Actor[] objects;
    public static Actor[][] objectSets;
    public static int currentObjectSet = -1;
    public static int previousObjectSet;
    public static int targetObjectSet;
    public static ObjectList[] layers;
    public static ObjectList visibleObjects;
    public static ObjectList effectList;
    /**
     * Triggers waiting to run; completeAreaTransition queues the new area's entry here.
     */
    public static ObjectList objectQueue;
    /**
     * Kind-8 actors of the current objects array, refilled by collectZones.
     */
    public static ObjectList zones;
    public static boolean objectsUpdated;
    public static boolean objectLimitEnabled;
    public static Actor player;
    public static Actor partner;
    public static Actor attachedActor;
    public static Actor warpTarget;
    public static Actor currentCutscene;
    public static Actor cameraBounds;
    public static Actor cameraZone;
    public static int selectedIndex = -1;
    public static int selectedLevel;
    public static int selectedPower;
    public static int selectedStamina;
    public static int focusId = -1;
    public static int baseIndex;
    public static int pendingCount;
    public static Object inputQueue;
    public static boolean hasTarget;
    public static boolean dialogOpen;
    public static int speakerId;
    public static int pickupCount;
    public static int stepCounter;
    public static int checkpoint;
    public static boolean checkpointReached;
    public static boolean worldFlag;
    public static boolean stateSaved;
    public static int[] statValues;
    public static int[] statAux;
    /**
     * Counts per item id, 16 slots, changed by grantItem and tested by hasItem.
     */
    static int[] items = new int[16];

    // ---- camera ----
    public static int cameraX;
    public static int cameraY;
    public static int cameraFixedX;
    public static int cameraFixedY;
    public static int cameraSpeed;
    public static int cameraDelay;
    public static boolean cameraShifting;
    public static int shiftCounter;
    public static int camOffsetX;
    public static int camOffsetY;
    public static int camEaseStep;
    public static int clampedX;
    public static int clampedY;
    public static boolean scrollMode;
    public static int scrollSpeed;
    public static boolean smoothFocus;
    public static int focusTarget = -1;
    public static int shakeAmplitude;
    public static int shakeDuration;
    public static int shakeFrame;
    public static int shakeMode;
    public static int shakePeriod;
    /**
     * Shake offset added by toScreenX/toScreenY but not by the grid conversions.
     */
    static int shakeX;
    static int shakeY;

    // ---- HUD, overlays, fades ----
    public static boolean hudDrawn;
    public static int hudSlide;
    public static int hudX = 16;
    public static int hudY = 16;
    static int hudMode;
    static int hudValue;
    public static Object overlayIcon;
    public static int overlayFrame;
    /**
     * Text of the notification banner; render() draws it in screens 9 and 11 while it is non-null.
     */
    public static String bannerText;
    public static int bannerFrame;
    public static int bannerWidth;
    public static int fadeAlpha;
    public static int fadeColor;
    public static int fadeLevel;
    public static int barFrames;
    public static int barHeight;
    public static boolean barsEnabled;
    public static boolean barsVisible;
    public static int sineScale = 4096;

    // ---- cutscenes ----
    public static int cutsceneTime;
    public static boolean cutsceneStatic;
    public static int cutsceneTextId = -1;
    public static boolean noCameraTrack;
    public static boolean waitDisabled;
    public static boolean skipRequested;
    public static int scriptDelay;
    public static int trackIndex;
    public static int trackOffset = 2;
    public static int[][] trackState;
    public static int[] trackTargets;
    public static int[] anchorPoint;
    public static int savedBarFrames;
    public static int savedBarHeight;
    public static boolean savedBarsEnabled;
    public static boolean savedBarsVisible;
    public static boolean savedStatic;
    public static boolean savedWaitDisabled;
    public static int lastCompletedId;
    public static int lastOpenedId;
    public static boolean cueLocked;

    // ---- text ----
    public static String[] textLines;
    public static int textLineCount;
    public static int textLineIndex;
    public static String[] visibleLines;
    public static int textLength;
    public static int textRevealed;
    public static int textRevealPercent;
    public static int textScroll;
    public static int textOffsetY;
    public static boolean textDrawn;
    public static int textFont;
    public static int textColor;
    public static int textAnchor;
    public static int textWidth;
    public static int textX;
    public static int textY;
    public static boolean dialogFresh;
    public static int dialogX;
    public static int dialogY;
    public static String aboutText;
    public static int aboutLineCount;
    public static int scrollY;
    public static int pageIndex;

    // ---- menus ----
    public static int[] menuItemIds = new int[0];
    /**
     * One flag per menu row, parallel to menuItemIds; the two arrays are always replaced together.
     */
    static boolean[] menuDisabled = new boolean[0];
    public static int menuItemCount;
    public static int menuSelection;
    public static int menuTitle;
    /**
     * Most rows drawMenu shows at once; setupMenu sets it.
     */
    static int menuRows = 4;
    /**
     * Yes/no question that openDialog asked; initMenu and updateMenuScreen branch on it.
     */
    static int dialogId;
    public static boolean menuReopened;
    /**
     * Text ids of the soft key labels; -1 hides a label.
     */
    static int softLeft = -1;
    static int softRight = -1;
    public static int[] mainMenuItems = { 1030, 1029, 1025, 1027, 1033, 1034, 1038, 1028 };
    public static int[] pauseMenuItems = { 2, 3, 1024, 1027, 1033, 1028 };
    public static int[] optionsMenuItems = { 64, 65, 1076 };
    public static int[] quitMenuItems = { 3, 46, 1024 };
    public static int[] levelMenuItems = { 1054, 1055, 1056, 1057, 1058, 1059, 1060, 1061 };
    public static int[] difficultyMenuItems = { 1104, 1105 };

    // ---- game progress ----
    public static int currentLevel;
    public static int nextLevel;
    public static int levelCount = 8;
    public static int[] levelTable = { 0, 1, 2, 3, 4, 5, 6, 7 };
    public static int[] levelMusic = { 0, 1, 2, 0, 1, 2, 0, 1 };
    /**
     * Sound ids that isMusic treats as looping music, together with 0.
     */
    public static int[] musicIds = { 2, 3, 4 };
    public static boolean[] levelCleared;
    public static boolean[] levelPerfect;
    public static byte[] levelRanks;
    public static int[] levelScores;
    public static int[] levelGoals;
    public static int[] levelStats;
    public static byte unlockedLevel;
    public static int completedCount;
    public static boolean allLevelsDone;
    public static int sessionScore;
    public static int difficulty;
    public static int playMode;
    public static boolean inGame;
    public static boolean newGame;
    public static boolean continueGame;
    public static boolean restoringSave;
    public static boolean playLevelMusic;
    public static boolean extraModeActive;
    public static int statsStep;
    public static byte[] saveData;

    // ---- sound ----
    public static boolean musicEnabled = true;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled;
    public static boolean soundSettingsChanged;
    /**
     * Music toggle as last saved (1 on, 0 off); saveOptions compares musicEnabled against it.
     */
    public static int musicLevel;
    public static int soundLevel;
    /**
     * Music now playing, or -1; playSound uses it so that only one piece of music plays.
     */
    static int currentMusic = -1;

    static Random random = new Random();

    // =====================================================================================
    // Canvas and frame loop
    // =====================================================================================

    public GameWorld()
    {
        canvas = this;
        setFullScreenMode(true);
    }

    /* Boot steps, then one frame every FRAME_MS until quit(). */
    public void run()
    {
        running = true;
        boot();
        // Starts the clock at boot's end, so the first frame's delta does not include the time
        // spent booting.
        lastFrameTime = System.currentTimeMillis();
        while (running)
        {
            long start = System.currentTimeMillis();
            // An exception in one frame is printed and the loop goes on, so a single failing frame
            // does not end the game thread.
            try
            {
                frame(start);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Sleeps for what is left of the 60 ms; a 45 ms frame sleeps 15 ms, and a frame of 55
            // ms or more still sleeps 5 ms, leaving time for the key events and the repaint.
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 5 ? wait : 5);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    static void boot()
    {
        // The screen image and the stack, script and text tables must exist before any screen
        // event runs, so they are made first.
        screenImage = Image.createImage(320, 240);
        screenGraphics = screenImage.getGraphics();
        Actor.screenGraphics = screenGraphics;
        stateStack = new int[16];
        stateFlags = new int[40][2];
        scriptVars = new int[4];
        scriptResults = new int[34];
        scriptEvaluated = new boolean[34];
        valueStack = new int[64];
        resIndex = new short[25][];
        pendingResources = new boolean[18];
        textLines = new String[64];
        visibleLines = new String[] { "", "" };
        anchorPoint = new int[2];
        levelGoals = new int[4];
        levelStats = new int[2];
        levelCleared = new boolean[levelCount];
        levelPerfect = new boolean[levelCount];
        levelRanks = new byte[levelCount];
        levelScores = new int[levelCount];
        cachedImages = new Image[1];
        visibleObjects = new ObjectList();
        effectList = new ObjectList();
        objectQueue = new ObjectList();
        zones = new ObjectList();
        // A failure in the table loads below is printed, and boot still loads the save and enters
        // the first screen.
        GameManager.initStatArrays();
        try
        {
            Actor.loadTypeTables();
            GameManager.loadResourceInfo();
            GameManager.loadConditionExpressions();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The save is read before the options toggles are set from musicLevel and soundLevel,
        // which it fills.
        ScreenController.loadSaveData();
        GameManager.readProgress();
        // the options' toggles as saved (a new record has both off: the sound prompt's Yes turns them on)
        musicEnabled = musicLevel != 0;
        soundEnabled = soundLevel != 0;
        simpleLoadingBar = true;
        // The first screen; the stack is still empty, so there is no exit event.
        setState(4);
    }

    static void frame(long now)
    {
        // The delta comes from the real clock, so timers and levelTime follow real time even when
        // frames run late.
        timeDelta = (int) (now - lastFrameTime);
        lastFrameTime = now;
        currentTime += timeDelta;
        gameTicks++;
        frameCounter++;
        // Only screens 9 and 11 add to the level time; a pause or menu screen over them stops it.
        if (currentState == 9 || currentState == 11)
        {
            levelTime += timeDelta;
        }
        synchronized (keyStates)
        {
            // Presses collected since the last frame become this frame's presses, and the event
            // buffer starts over; a tap released before the frame is still seen once.
            keyStates[3] = keyStates[1];
            keyStates[1] = 0;
            // Lock bits survive only while the key is still down; once it is released, the next
            // frame drops its lock.
            keyStates[2] &= keyStates[0];
        }
        // Soft keys 18 and 19 act as pause in screen 9 and as skip in screen 11, before the
        // screen's own update sees them.
        if ((currentState == 9 || currentState == 11) && (isKeyPressed(18) || isKeyPressed(19)))
        {
            // Screen 13 is pushed at the end of this frame, over the level.
            if (currentState == 9)
            {
                openScreen(13);
            }
            else if (!cutsceneStatic)
            {
                // the exit of screen 11 drops the cutscene: screen 20 runs the same one on
                Actor cutscene = currentCutscene;
                skipRequested = true;
                setState(20);
                currentCutscene = cutscene;
            }
            // Clears the press, so the update that follows in this frame does not act on the same
            // soft key again.
            keyStates[3] = 0;
        }
        // Snapshot used after the update to tell whether it changed the screen or the stack.
        int before = currentState;
        int beforeTop = stateStackTop;
        if (transitionInActive)
        {
            // An in transition takes the frame instead of the update; event 6 runs once per frame
            // for as long as the handler keeps setting the flag.
            transitionInActive = false;
            ScreenController.handleScreenEvent(currentState, 6);
            transitionFrame++;
        }
        // no update while the screen's in-transition runs
        if (!transitionInActive && popOutTransition)
        {
            // Out transition of a pending pop: event 7 once per frame, and the pop when the
            // handler stops setting transitionOutActive.
            transitionOutActive = false;
            ScreenController.handleScreenEvent(currentState, 7);
            transitionFrame++;
            if (!transitionOutActive)
            {
                popOutTransition = false;
                popScreen();
            }
        }
        else if (!transitionInActive)
        {
            // The normal update, only when neither transition is running.
            ScreenController.handleScreenEvent(currentState, 4);
        }
        // A screen that changed to another one during its update stays fresh, so the new screen is
        // drawn only after its own first update.
        if (currentState == before)
        {
            fresh = false;
        }
        // Screen 0 fills the empty slot table that the loader made, once per loader pass: the
        // table is no longer empty after the first fill.
        if (currentState == 0 && tilesetSlots != null && tilesetSlots.isEmpty())
        {
            fillTilesetSlots();
        }
        // A pop request is dropped when the update already changed the screen or the stack, or
        // when nothing lies under the current screen (top 0).
        if (pendingRestart)
        {
            pendingRestart = false;
            state = 0;
            if (currentState == before && stateStackTop == beforeTop && stateStackTop > 0)
            {
                // With popWithTransition the pop waits for the out transition of the following
                // frames.
                if (popWithTransition)
                {
                    popOutTransition = true;
                    transitionOutActive = true;
                    transitionFrame = 0;
                }
                else
                {
                    popScreen();
                }
            }
        }
        // Deferred push: the current screen is stored under the new one without an exit event,
        // unlike setState, and the new one gets its entry events now.
        if (pendingScreen >= 0)
        {
            int s = pendingScreen;
            pendingScreen = -1;
            stateStack[++stateStackTop] = currentState;
            enterState(s);
        }
        // Only a change into screen 9 asks for the level music, not every frame spent in it.
        if (currentState == 9 && before != 9)
        {
            playLevelMusic = true;
        }
        // hudSlide counts the first 6 frames of screen 9 (resetView sets it back to 0).
        if (currentState == 9 && hudSlide < 6)
        {
            hudSlide++;
        }
        saveOptions();
        // A fresh screen is not drawn this frame, and the last picture stays in the screen image.
        if (!fresh)
        {
            // A full redraw marks the HUD as not drawn; with partialRedraw the flag is kept as it
            // is.
            if (!partialRedraw)
            {
                hudDrawn = false;
            }
            render();
        }
        // serviceRepaints waits until paint() has shown the image, so the next frame does not draw
        // into it while it is shown.
        canvas.repaint();
        canvas.serviceRepaints();
        // The frame's layer lists are emptied after the draw.
        GameManager.clearLayers();
    }

    /* Event 5 into the offscreen screen image, on the game thread (paint() only shows the image).
       A screen is painted once it has had its first update. */
    static void render()
    {
        graphics = screenGraphics;
        if (currentState != renderedState)
        {
            // a new screen starts on black (screens that paint only part of it leave no old picture)
            renderedState = currentState;
            clearScreen(0);
        }
        // Resets the clip that a previous draw may have narrowed, before the screen draws.
        graphics.setClip(0, 0, 320, 240);
        try
        {
            ScreenController.handleScreenEvent(currentState, 5);
            // Drawn after the screen's own draw, so the banner lies on top of it; only screens 9
            // and 11 show it.
            if (bannerText != null && (currentState == 9 || currentState == 11))
            {
                drawBanner();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Drawing helpers called outside render() find graphics null from here on.
        graphics = null;
    }

    /* The notification banner (showNotification) under the HUD; SC animates bannerFrame and drops the text. */
    static void drawBanner()
    {
        graphics.setClip(0, 0, 320, 240);
        // Box one text line plus 4 pixels high, centred on x 160: a bannerWidth of 200 spans x 60
        // to 260.
        int h = fonts[0].getLineHeight() + 4;
        fillRect(160 - bannerWidth / 2, 36, bannerWidth, h, 0);
        drawRect(160 - bannerWidth / 2, 36, bannerWidth, h, 0xFFD000);
        setFontColor(0, 1);
        drawString(0, bannerText, 160, 38, Graphics.TOP | Graphics.HCENTER);
        setFontColor(0, 0);
    }

    static void popScreen()
    {
        // A key held through the pop stays locked, so it does not act at once on the screen below.
        lockHeldKeys();
        // popScreen changes no stack field itself; it only resets the transition state and asks
        // for a redraw.
        GameManager.releaseCurrent();
        transitionInActive = false;
        transitionOutActive = false;
        transitionFrame = 0;
        needsRedraw = true;
    }

    /* Writes the music and sound toggles to the record store when they changed. */
    static void saveOptions()
    {
        // A toggle changed outside a level plays sound 0 as feedback; isMusic counts id 0 as
        // music, so it starts only with music on and not already current.
        if (soundSettingsChanged)
        {
            soundSettingsChanged = false;
            if (!inGame)
            {
                playSound(0);
            }
        }
        // Written only when a toggle differs from the saved value, so the store is not written on
        // every frame.
        int music = musicEnabled ? 1 : 0;
        int sound = soundEnabled ? 1 : 0;
        if (music != musicLevel || sound != soundLevel)
        {
            musicLevel = music;
            soundLevel = sound;
            GameManager.saveProgress();
        }
    }

    protected void paint(Graphics g)
    {
        // The display may ask for a paint before boot has made the image.
        if (screenImage == null)
        {
            return;
        }
        // The full canvas, since the image is copied at 0, 0 whatever the canvas size.
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify()
    {
        // On losing the display, sound stops and a running level gets the pause screen, pushed at
        // the next frame's end.
        GameManager.enableFlags();
        stopAllSounds(0);
        if (currentState == 9)
        {
            openScreen(13);
        }
    }

    protected void showNotify()
    {
        if (interrupted)
        {
            GameManager.processFlagTransition();
        }
        // Asks for a redraw when the display comes back.
        needsRedraw = true;
    }

    /* Leaves the application. */
    public static void quit()
    {
        // Stops the sound first, then ends the loop and the MIDlet.
        stopAllSounds(0);
        running = false;
        ((MIDlet) midlet).notifyDestroyed();
    }

    // =====================================================================================
    // Screen stack
    // =====================================================================================

    /* Replaces the current screen (and empties the stack): exit to the old one, enter and activate the new one. */
    public static void setState(int s)
    {
        // The exit event goes only to the screen being left; screens under it on the stack get
        // none.
        if (currentState >= 0)
        {
            ScreenController.handleScreenEvent(currentState, 1);
        }
        // The stack is emptied by setting its top to 0; the covered screens are forgotten.
        stateStackTop = 0;
        targetState = s;
        // Entering screen 22 keeps the level time in whole seconds and the session score: a
        // levelTime of 83450 ms gives 83; finishLevel later reads levelStats[1].
        if (s == 22)
        {
            levelStats[0] = levelTime / 1000;
            levelStats[1] = sessionScore;
        }
        enterState(s);
    }

    static void enterState(int s)
    {
        // Keys down at the change are locked and this frame's presses are dropped, so the press
        // that chose the new screen does not also act in it.
        lockHeldKeys();
        fresh = true;
        currentState = s;
        frameCounter = 0;
        transitionFrame = 0;
        transitionInActive = true;
        transitionOutActive = false;
        needsRedraw = true;
        // Event 0 and then event 2, in that order, before the first update of the screen.
        ScreenController.handleScreenEvent(s, 0);
        ScreenController.handleScreenEvent(s, 2);
    }

    /* Pushes screen s over the current one at the end of this update. */
    public static void openScreen(int s)
    {
        pendingScreen = s;
    }

    public static boolean isInState(int s)
    {
        if (currentState == s)
        {
            return true;
        }
        // Starts at 1, since the slots in use start there.
        for (int i = 1; i <= stateStackTop; i++)
        {
            if (stateStack[i] == s)
            {
                return true;
            }
        }
        return false;
    }

    public static void setScriptVar(int i, int v)
    {
        scriptVars[i] = v;
    }

    public static void pushValue(int v)
    {
        // valueStackTop is the next free slot of the 64-value stack.
        valueStack[valueStackTop++] = v;
    }

    public static void startTimer(int id, int ms)
    {
        // Timers are relative to currentTime: startTimer(0, 500) at 10000 ms expires once
        // currentTime reaches 10500.
        timerEnds[id] = currentTime + ms;
    }

    public static boolean timerExpired(int id)
    {
        return currentTime >= timerEnds[id];
    }

    /* Called by the loader when the last resource is in. */
    public static void onLoadingComplete()
    {
        // The level setup below runs only when scriptVars[0] is 5.
        if (scriptVars[0] == 5)
        {
            collectZones();
            // the level starts with the camera on the player, not where the last level left it
            GameManager.updateCameraBounds();
            ScreenController.updateCamera(false);
            levelTime = 0;
            checkpointReached = true;
            bannerText = null;
            playLevelMusic = true;
        }
    }

    /* zones = the tile-layer zones (kind 8) of the object set in use; tileMap = the one holding the player. */
    static void collectZones()
    {
        // tileMap is set to null first, so it stays null when the objects array has no kind-8
        // actor.
        zones.clear();
        tileMap = null;
        for (int i = 0; objects != null && i < objects.length; i++)
        {
            Actor a = objects[i];
            if (a == null || a.kind != 8)
            {
                continue;
            }
            zones.add(a);
            // The first zone is taken as a fallback and a later one replaces it when it holds the
            // player's position; with several holding it, the last wins, and with no player the
            // first stays.
            if (tileMap == null || player != null && player.position[0] >= a.position[0] && player.position[1] >= a.position[1]
                    && player.position[0] < a.position[0] + a.getWidth() && player.position[1] < a.position[1] + a.getHeight())
            {
                tileMap = a;
            }
        }
    }

    /* The loader allocates tilesetSlots empty before the first map: each needed map record (type 6) names its
       tileset slot in its flags. */
    static void fillTilesetSlots()
    {
        // resourceTable holds 248 records of 10 bytes: byte 0 the type, byte 1 the slot key, bytes
        // 3 to 6 a big-endian flags word.
        for (int res = 0; res < 248; res++)
        {
            int offset = res * 10;
            if (resourceTable[offset] == 6 && resourceNeeded[res])
            {
                // The key is masked to 0..255, so a byte above 127 does not give a negative key.
                int flags = ByteGeometryUtil.readInt32BE(resourceTable, offset + 3);
                tilesetSlots.put(new Integer(resourceTable[offset + 1] & 0xFF), new Integer(flags));
            }
        }
    }

    public static void handleBlankScreen(int event)
    {
        // Screen that waits for SoundPlayer to stop before it opens the menu, painting black
        // meanwhile.
        if (event == 4 && !SoundPlayer.isRunning())
        {
            GameManager.startMenu();
        }
        if (event == 5)
        {
            clearScreen(0);
        }
    }

    public static void startExtraMode()
    {
        stopAllSounds(0);
        extraModeActive = true;
        SoundPlayer.start();
    }

    public static void finishLevel()
    {
        levelCleared[currentLevel] = true;
        // Keeps the best score: a stored 1200 stays when the new score is 900, while the rank is
        // always overwritten.
        if (levelStats[1] > levelScores[currentLevel])
        {
            levelScores[currentLevel] = levelStats[1];
        }
        levelRanks[currentLevel] = (byte) GameManager.getStatTier();
    }

    public static int maxUnlockedLevel()
    {
        return unlockedLevel;
    }

    // =====================================================================================
    // Input
    // =====================================================================================

    protected void keyPressed(int keyCode)
    {
        int mask = keyMask(keyCode);
        synchronized (keyStates)
        {
            // Runs on the UI thread; the lock is the one frame() takes to latch the keys, so a
            // press is never lost between its two writes.
            keyStates[0] |= mask;
            keyStates[1] |= mask;
        }
    }

    protected void keyReleased(int keyCode)
    {
        int mask = keyMask(keyCode);
        synchronized (keyStates)
        {
            // Only the down bit is cleared; the press stays in keyStates[1] until the next frame
            // reads it.
            keyStates[0] &= ~mask;
        }
    }

    /* Key bits (1 << code) of a MIDP key code: 1 up, 2 down, 3 left, 4 right, 5 fire, 6+d digit d, 16 '*', 17 '#',
       18 left soft key, 19 right soft key. */
    int keyMask(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            // A digit sets its own bit 6 plus d and, for 2, 8, 4, 6 and 5, the direction or fire
            // bit too: key 2 gives 1 << 8 | 1 << 1.
            int d = keyCode - KEY_NUM0;
            int mask = 1 << (6 + d);
            if (d == 2)
            {
                mask |= 1 << 1;
            }
            if (d == 8)
            {
                mask |= 1 << 2;
            }
            if (d == 4)
            {
                mask |= 1 << 3;
            }
            if (d == 6)
            {
                mask |= 1 << 4;
            }
            if (d == 5)
            {
                mask |= 1 << 5;
            }
            return mask;
        }
        switch (keyCode)
        {
            case KEY_STAR:
                return 1 << 16;
            case KEY_POUND:
                return 1 << 17;
            // These codes give bit 18, the next four bit 19, and 10, 13 and 32 give fire.
            case -6:
            case -21:
                return 1 << 18;
            case -7:
            case -22:
            case 27:
            case 8:
                return 1 << 19;
            case 10:
            case 13:
            case 32:
                return 1 << 5;
            default:
                break;
        }
        // Other keys go through the device's game actions; getGameAction throws on a code it does
        // not know, and that key then gives no bit.
        int action = 0;
        try
        {
            action = getGameAction(keyCode);
        }
        catch (Exception e)
        {
        }
        switch (action)
        {
            case UP:
                return 1 << 1;
            case DOWN:
                return 1 << 2;
            case LEFT:
                return 1 << 3;
            case RIGHT:
                return 1 << 4;
            case FIRE:
                return 1 << 5;
            default:
                return 0;
        }
    }

    /* Key is down (or went down since the last frame). */
    public static boolean isKeyHeld(int key)
    {
        // Adding this frame's presses makes a tap shorter than a frame count as held for one
        // frame.
        return ((keyStates[0] | keyStates[3]) & (1 << key)) != 0;
    }

    /* Key went down this frame. */
    public static boolean isKeyPressed(int key)
    {
        // Presses of this frame only; lockHeldKeys and consumeKey remove them.
        return (keyStates[3] & (1 << key)) != 0;
    }

    public static boolean isKeyTyped(int key)
    {
        return isKeyPressed(key);
    }

    /* Key was down when the screen changed and has not been released since. */
    public static boolean isKeyLocked(int key)
    {
        return (keyStates[2] & (1 << key)) != 0;
    }

    public static void consumeKey(int key)
    {
        // Later checks in the same frame no longer see the press; the down bit is left.
        keyStates[3] &= ~(1 << key);
    }

    /* Forgets every key but those of mask. */
    public static void releaseKeys(int mask)
    {
        // The mask says which keys to keep: releaseKeys(1 << 5) keeps only fire; the lock bits are
        // left as they are.
        synchronized (keyStates)
        {
            keyStates[0] &= mask;
            keyStates[1] &= mask;
            keyStates[3] &= mask;
        }
    }

    public static void resetInput()
    {
        synchronized (keyStates)
        {
            keyStates[0] = 0;
            keyStates[1] = 0;
            keyStates[2] = 0;
            keyStates[3] = 0;
        }
    }

    static void lockHeldKeys()
    {
        // Not under the lock; it runs on the game thread, from enterState and popScreen.
        keyStates[2] = keyStates[0];
        keyStates[3] = 0;
    }

    /* Keys pressed this frame, as a bitmask (1 << code). */
    public static int getKeyState()
    {
        return keyStates[3];
    }

    /* The key that acted on a menu this frame: 18, 5 or 11 select (not on a disabled item), 19 back; 0 none. */
    public static int getMenuAction()
    {
        // Back works even on a disabled item, and is checked first, so it wins over a select in
        // the same frame.
        if (ScreenController.isPressed(19))
        {
            return 19;
        }
        // Also false when the selection lies past the flag array, as after openDialog, which sets
        // no flags.
        boolean enabled = menuSelection < menuDisabled.length && !menuDisabled[menuSelection];
        if (enabled && ScreenController.isPressed(18))
        {
            return 18;
        }
        if (enabled && ScreenController.isPressed(11))
        {
            return 11;
        }
        if (enabled && ScreenController.isPressed(5))
        {
            return 5;
        }
        return 0;
    }

    // =====================================================================================
    // Drawing
    // =====================================================================================

    public static void clearScreen(int rgb)
    {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(rgb);
        graphics.fillRect(0, 0, 320, 240);
    }

    public static void fillRect(int x, int y, int w, int h, int rgb)
    {
        graphics.setColor(rgb);
        graphics.fillRect(x, y, w, h);
    }

    public static void drawRect(int x, int y, int w, int h, int rgb)
    {
        graphics.setColor(rgb);
        // MIDP's drawRect covers one pixel more than its width and height, so the outline spans
        // exactly w by h.
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    /* Fills in the current colour of g. */
    public static void fillRectOn(Graphics g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    /* Translucent fill: argb's alpha blends the colour over what is drawn. */
    public static void fillAlphaRect(int x, int y, int w, int h, int argb)
    {
        // Nothing is drawn for zero alpha or an empty size; otherwise a w by h pixel array is made
        // on each call, 76800 ints for the full screen.
        if ((argb >>> 24) == 0 || w <= 0 || h <= 0)
        {
            return;
        }
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++)
        {
            pixels[i] = argb;
        }
        graphics.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /* A small filled triangle pointing to dir (Graphics.LEFT, RIGHT, TOP or BOTTOM). */
    public static void drawArrow(int x, int y, int dir, int rgb)
    {
        graphics.setColor(rgb);
        // Triangle 12 pixels across around x, y; any dir other than LEFT, RIGHT and TOP points
        // down.
        int s = 6;
        if (dir == Graphics.LEFT)
        {
            graphics.fillTriangle(x - s, y, x + s, y - s, x + s, y + s);
        }
        else if (dir == Graphics.RIGHT)
        {
            graphics.fillTriangle(x + s, y, x - s, y - s, x - s, y + s);
        }
        else if (dir == Graphics.TOP)
        {
            graphics.fillTriangle(x, y - s, x - s, y + s, x + s, y + s);
        }
        else
        {
            graphics.fillTriangle(x, y + s, x - s, y - s, x + s, y - s);
        }
    }

    public static void drawFrame(int spr, int frame, int x, int y)
    {
        drawFrame(spr, frame, graphics, x, y, 0);
    }

    public static void drawFrame(int spr, int frame, Graphics g, int x, int y, int flags)
    {
        if (sprites == null || sprites[spr] == null || g == null)
        {
            return;
        }
        sprites[spr].drawFrame(g, frame, x, y, flags, 0, 0);
    }

    /* Paints animation anim of sprite spr as it is at time t (ms). */
    public static void drawSpriteAnim(int spr, int anim, long t, int x, int y, int flags)
    {
        if (sprites == null || sprites[spr] == null || graphics == null)
        {
            return;
        }
        TextRenderer s = sprites[spr];
        s.drawFrame(graphics, animFrameAtTime(s, anim, t), x, y, flags, 0, 0);
    }

    static int animFrameAtTime(TextRenderer s, int anim, long t)
    {
        if (anim < 0 || anim >= s.animCount())
        {
            return 0;
        }
        // Sums the tick lengths of the animation's frames, to loop the time over one cycle.
        int n = s.animLength(anim);
        int total = 0;
        for (int i = 0; i < n; i++)
        {
            total += s.animTicks(anim, i);
        }
        if (n == 0)
        {
            return 0;
        }
        if (total <= 0)
        {
            return s.animFrame(anim, 0);
        }
        // Ms become ticks and wrap: with frame lengths 2 and 3 and t = 240, tick 4 of 5; 4 - 2 =
        // 2, then 2 - 3 < 0 gives frame index 1.
        int tick = (int) ((t / FRAME_MS) % total);
        for (int i = 0; i < n; i++)
        {
            tick -= s.animTicks(anim, i);
            if (tick < 0)
            {
                return s.animFrame(anim, i);
            }
        }
        return s.animFrame(anim, n - 1);
    }

    public static int animFrameAt(TextRenderer s, int anim, int i)
    {
        if (s == null || anim < 0 || anim >= s.animCount() || s.animLength(anim) == 0)
        {
            return 0;
        }
        if (i >= s.animLength(anim))
        {
            // Indexes past the end give the last frame and negative ones the first.
            i = s.animLength(anim) - 1;
        }
        return s.animFrame(anim, i < 0 ? 0 : i);
    }

    /* Index of the last animation frame of anim. */
    public static int animFrameCount(TextRenderer s, int anim)
    {
        if (s == null || anim < 0 || anim >= s.animCount())
        {
            return 0;
        }
        // A one-frame animation gives 0, an empty one -1.
        return s.animLength(anim) - 1;
    }

    public static int frameFlags(TextRenderer s, int frame)
    {
        return s == null ? 0 : s.frameFlags(frame);
    }

    public static void drawItemIcon(int a, Object icon, int frame, int x, int y)
    {
        if (icon instanceof TextRenderer)
        {
            ((TextRenderer) icon).drawFrame(graphics, frame, x, y, 0, 0, 0);
        }
    }

    public static void showIcon(int slot, int spriteId)
    {
        overlayIcon = sprites == null ? null : sprites[spriteId];
        overlayFrame = slot;
    }

    public static void resetOverlay()
    {
        graphics.setClip(0, 0, 320, 240);
        shakeX = 0;
        shakeY = 0;
    }

    public static void setHud(int mode, int value)
    {
        hudMode = mode;
        hudValue = value;
    }

    /* Objective bar: params[3] of params[4] done. */
    public static void drawObjectBar(int y, Actor a)
    {
        // The bar is 96 pixels wide: 3 of 8 done gives 36 pixels, and a goal of 0 or less leaves
        // it empty.
        int done = a.params[4] <= 0 ? 0 : 96 * a.params[3] / a.params[4];
        fillRect(214, y, 96, 8, 0x161616);
        fillRect(214, y, done, 8, 0x00DD00);
        drawRect(214, y, 96, 8, 0xFFFF00);
    }

    /* The blinking prompt (text id) shown on title and result screens. */
    public static void drawBlinkingPrompt(int textId, int x, int y, int anchor, int b, int c, int d)
    {
        // gameTicks counts frames, so the prompt shows for 8 frames and hides for 8.
        if ((gameTicks / 8) % 2 == 0)
        {
            drawTitleText(0, textId, x, y, anchor);
        }
    }

    public static void setShakeOffset(int dx, int dy)
    {
        shakeX = dx;
        shakeY = dy;
    }

    public static void startShake(int amplitude, int frames)
    {
        shakeAmplitude = amplitude;
        shakeDuration = frames;
        shakeFrame = 0;
        shakeMode = 0;
        shakePeriod = 720;
    }

    public static void resetView()
    {
        shakeDuration = 0;
        shakeX = 0;
        shakeY = 0;
        cameraBounds = null;
        cameraZone = null;
        camOffsetX = 0;
        camOffsetY = 0;
        cameraDelay = 0;
        cameraSpeed = ByteGeometryUtil.toFixed(1);
        scrollMode = false;
        barsVisible = false;
        barHeight = 0;
        fadeLevel = 0;
        hudSlide = 0;
    }

    public static int toScreenX(int x)
    {
        // Screen positions include the shake offset; the grid conversions below do not.
        return x - cameraX + shakeX;
    }

    public static int toScreenY(int y)
    {
        return y - cameraY + shakeY;
    }

    public static int toGridX(int x)
    {
        return x - cameraX;
    }

    public static int toGridY(int y)
    {
        return y - cameraY;
    }

    public static int fromGridX(int v)
    {
        return v + cameraX;
    }

    public static int fromGridY(int v)
    {
        return v + cameraY;
    }

    public static void setFadeColor(int a, int b)
    {
        fadeColor = a == 0 ? 0x000000 : 0xFFFFFF;
    }

    /* Cutscene command 135: a screen shake of strength e. */
    public static void cutsceneShake(int e)
    {
        startShake(e, 30);
    }

    public static void focusOn(Actor a)
    {
        if (a != null)
        {
            // Puts a 160 pixels right of and 102 below the camera's corner, centred across the
            // 320-pixel width.
            ScreenController.setCamera(a.position[0] - 160, a.position[1] - 102, false);
        }
    }

    // =====================================================================================
    // Text
    // =====================================================================================

    public static String getString(int id)
    {
        // Missing or out-of-range ids give "", so callers can draw or measure the result without a
        // null test.
        if (texts == null || id < 0 || id >= texts.length || texts[id] == null)
        {
            return "";
        }
        return texts[id];
    }

    public static String getText(int id)
    {
        return getString(id);
    }

    public static void drawString(int font, String s, int x, int y, int anchor)
    {
        // Without a loaded font, text is silently not drawn.
        if (fonts == null || fonts[font] == null)
        {
            return;
        }
        fonts[font].drawString(graphics, s, x, y, anchor);
    }

    public static void drawTitleText(int font, int textId, int x, int y, int anchor)
    {
        drawString(font, getText(textId), x, y, anchor);
    }

    public static void setFontColor(int font, int palette)
    {
        if (fonts != null && fonts[font] != null)
        {
            fonts[font].selectPalette(palette);
        }
    }

    /* Our fonts keep no temporary drawing state: nothing to restore after a draw. */
    public static void restoreFont(int font)
    {
    }

    public static void registerFont(TextRenderer f, int slot)
    {
        fonts[slot] = f;
    }

    public static int getStringWidth(int font, String s)
    {
        return measure(fonts[font], s);
    }

    public static int getTextHeight(int font, int lines)
    {
        return lines * fonts[font].getLineHeight();
    }

    static int measure(TextRenderer f, String s)
    {
        // The width comes back through the static TextRenderer.lastTextWidth, so the read must
        // follow the call at once.
        f.measureString(s, null);
        return TextRenderer.lastTextWidth;
    }

    /* Breaks s with '\n' so that no line is wider than width (existing line breaks are kept). */
    public static String wrapString(TextRenderer f, String s, int width)
    {
        StringBuffer out = new StringBuffer();
        int start = 0;
        // Goes on while start equals the length, so a text ending in '\n' keeps its last, empty
        // line.
        while (start <= s.length())
        {
            int end = s.indexOf('\n', start);
            if (end < 0)
            {
                end = s.length();
            }
            String line = "";
            int i = start;
            // Adds words one at a time; when adding one makes the line wider than width, the line
            // ends before that word.
            while (i < end)
            {
                int space = s.indexOf(' ', i);
                if (space < 0 || space > end)
                {
                    space = end;
                }
                String word = s.substring(i, space);
                String candidate = line.length() == 0 ? word : line + " " + word;
                // The test skips empty lines, so a word wider than width alone is kept whole on
                // its own line.
                if (line.length() > 0 && measure(f, candidate) > width)
                {
                    out.append(line).append('\n');
                    line = word;
                }
                else
                {
                    line = candidate;
                }
                i = space + 1;
            }
            out.append(line);
            if (end < s.length())
            {
                out.append('\n');
            }
            start = end + 1;
        }
        return out.toString();
    }

    public static int countLines(String s)
    {
        // One more line than there are '\n' characters; "" counts as one line.
        int lines = 1;
        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) == '\n')
            {
                lines++;
            }
        }
        return lines;
    }

    public static String formatTime(int seconds)
    {
        // Minutes and zero-padded seconds: 125 gives "2:05".
        int s = seconds % 60;
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }

    public static void showNotification(String s)
    {
        bannerText = s;
        bannerFrame = 0;
    }

    /* An objective was opened (true) or completed (false). */
    public static void notifyProgress(boolean opened)
    {
        showNotification(getString(opened ? 1106 : 1107));
        playSound(7);
    }

    /* Speaker name text id of a sprite. */
    public static int getNameId(int spriteId)
    {
        // Speaker names are the text ids that follow 1200 in sprite order.
        return 1200 + spriteId;
    }

    /* Cutscene command 100/151: object a says text textId (dialogue box, screen 12). */
    public static void startDialogue(Actor a, int textId)
    {
        // No dialogue box while screen 20 runs, so a skip goes through the cutscene without
        // stopping.
        if (currentState == 20)
        {
            return;
        }
        speakerId = a == null ? 0 : a.id;
        // Lines are wrapped at 290 pixels for the box.
        ScreenController.wrapText(0, textId, 290);
        openScreen(12);
    }

    // =====================================================================================
    // Menus and dialogs
    // =====================================================================================

    public static void clearMenu()
    {
        menuItemIds = new int[0];
        menuDisabled = new boolean[0];
        menuItemCount = 0;
        menuSelection = 0;
    }

    /* Builds the menu of screen menuId from items; rows items are visible at once. */
    public static void setupMenu(int menuId, int[] items, int rows)
    {
        // The item ids are copied, so the shared arrays such as mainMenuItems are not changed by
        // setMenuItemLabel; menuId is not kept.
        menuItemIds = new int[items.length];
        System.arraycopy(items, 0, menuItemIds, 0, items.length);
        menuDisabled = new boolean[items.length];
        menuItemCount = items.length;
        menuSelection = 0;
        menuRows = rows;
    }

    static int findItem(int id)
    {
        for (int i = 0; i < menuItemIds.length; i++)
        {
            // Only the low 28 bits are compared, so flag bits above them do not stop a match.
            if ((menuItemIds[i] & 0xFFFFFFF) == id)
            {
                return i;
            }
        }
        return -1;
    }

    public static void setMenuItemDisabled(int id, boolean disabled)
    {
        int i = findItem(id);
        if (i >= 0)
        {
            menuDisabled[i] = disabled;
            // A selection on an item that becomes disabled moves to the next enabled one.
            if (disabled && menuSelection == i)
            {
                moveSelection(1);
            }
        }
    }

    public static void setMenuItemLabel(int id, int label)
    {
        int i = findItem(id);
        if (i >= 0)
        {
            // Replaces the whole entry, flag bits included, with the new label id.
            menuItemIds[i] = label;
        }
    }

    static void moveSelection(int step)
    {
        int n = menuItemIds.length;
        // Tries at most n steps; with all items disabled, n steps of 1 bring the selection back
        // where it started.
        for (int k = 0; k < n; k++)
        {
            // Adding n keeps the modulo positive going up: selection 0 of 6 with step -1 gives 5.
            menuSelection = (menuSelection + step + n) % n;
            if (!menuDisabled[menuSelection])
            {
                return;
            }
        }
    }

    /* Up/down move the selection over the enabled items. */
    public static void updateMenu()
    {
        if (menuItemIds.length == 0)
        {
            return;
        }
        // A selection left on a disabled item moves before the keys are read.
        if (menuDisabled[menuSelection])
        {
            moveSelection(1);
        }
        if (ScreenController.isPressed(1))
        {
            moveSelection(-1);
        }
        if (ScreenController.isPressed(2))
        {
            moveSelection(1);
        }
    }

    static String itemText(int i)
    {
        int id = menuItemIds[i] & 0xFFFFFFF;
        String s = getText(id);
        if (id == 64)
        {
            // Options items 64 and 65 get the on or off label (1102 or 1103) of their toggle.
            s = s + " " + getText(musicEnabled ? 1102 : 1103);
        }
        if (id == 65)
        {
            s = s + " " + getText(soundEnabled ? 1102 : 1103);
        }
        return s;
    }

    /* The picture behind a menu: the game (dimmed) in a level, the menu background elsewhere. */
    static void drawMenuBackground()
    {
        if (inGame && player != null && objects != null)
        {
            // In a level the level screen draws its picture (event 5) under the menu, then a dark
            // layer of alpha 0x90 covers it.
            ScreenController.handleScreenEvent(9, 5);
            graphics.setClip(0, 0, 320, 240);
            fillAlphaRect(0, 0, 320, 240, 0x90000000);
        }
        else
        {
            clearScreen(0);
            GameManager.drawCachedImage();
        }
    }

    /* Paints the current menu, its rows centred on y. */
    public static void drawMenu(int y)
    {
        drawMenuBackground();
        graphics.setClip(0, 0, 320, 240);
        int n = menuItemIds.length;
        int rows = n < menuRows ? n : menuRows;
        int rowHeight = (fonts == null || fonts[0] == null ? 16 : fonts[0].getLineHeight()) + 6;
        // The visible window keeps the selection near its middle, clamped to the list: with 8
        // items, 4 rows and selection 7, first goes to 5, is clamped to 4, and rows 4 to 7 show.
        int first = menuSelection - rows / 2;
        if (first > n - rows)
        {
            first = n - rows;
        }
        if (first < 0)
        {
            first = 0;
        }
        int top = y - rows * rowHeight / 2;
        fillAlphaRect(40, top - 4, 240, rows * rowHeight + 8, 0xA0000000);
        for (int r = 0; r < rows; r++)
        {
            int i = first + r;
            int rowY = top + r * rowHeight;
            if (i == menuSelection)
            {
                fillRect(44, rowY, 232, rowHeight, 0x603010);
                drawArrow(52, rowY + rowHeight / 2, Graphics.RIGHT, 0xFFD000);
                drawArrow(268, rowY + rowHeight / 2, Graphics.LEFT, 0xFFD000);
            }
            // Font palette 2 for disabled rows, 1 for the selected one, 0 for the rest.
            setFontColor(0, menuDisabled[i] ? 2 : (i == menuSelection ? 1 : 0));
            drawString(0, itemText(i), 160, rowY + 3, Graphics.TOP | Graphics.HCENTER);
        }
        setFontColor(0, 0);
        // The arrows show that rows lie above or below the window.
        if (first > 0)
        {
            drawArrow(160, top - 10, Graphics.TOP, 0xFFD000);
        }
        if (first + rows < n)
        {
            drawArrow(160, top + rows * rowHeight + 10, Graphics.BOTTOM, 0xFFD000);
        }
    }

    public static void setSoftkeys(int left, int right, boolean b)
    {
        softLeft = left;
        softRight = right;
    }

    public static void drawSoftkeys()
    {
        graphics.setClip(0, 0, 320, 240);
        setFontColor(0, 0);
        int h = fonts == null || fonts[0] == null ? 16 : fonts[0].getLineHeight();
        if (softLeft >= 0)
        {
            // Each label sits on a black box just wider than its text, 2 pixels above the bottom
            // edge.
            fillRect(0, 238 - h, getStringWidth(0, getText(softLeft)) + 8, h + 2, 0);
            drawTitleText(0, softLeft, 4, 238, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (softRight >= 0)
        {
            int w = getStringWidth(0, getText(softRight)) + 8;
            fillRect(320 - w, 238 - h, w, h + 2, 0);
            drawTitleText(0, softRight, 316, 238, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /* Asks the yes/no question of dialog id over the current screen (generic menu screen 6). */
    public static void openDialog(int id)
    {
        dialogId = id;
        // The question's text id follows 1110 in dialog order; initMenu later builds the two
        // answers.
        menuTitle = 1110 + id;
        menuItemCount = 2;
        openScreen(6);
    }

    public static void initMenu(int title, int count)
    {
        clearMenu();
        // Two answers, text 1100 first; row 0 is Yes in updateMenuScreen.
        setupMenu(9, new int[] { 1100, 1101 }, count);
        menuTitle = title;
        // The second answer is selected first, except in dialog 5, which starts on the first.
        menuSelection = dialogId == 5 ? 0 : 1;
        setSoftkeys(17, 18, false);
    }

    public static void updateMenuScreen()
    {
        updateMenu();
        int action = getMenuAction();
        if (action == 0)
        {
            return;
        }
        // Back counts as No, whatever row is selected.
        boolean yes = action != 19 && menuSelection == 0;
        playSound(6);
        if (dialogId == 5)
        {
            // Yes keeps the toggles saved by the options (or turns both on when both are off), No turns both off
            if (!yes || !musicEnabled && !soundEnabled)
            {
                // A No in dialog 5 turns both toggles off; a Yes turns them on only when both are
                // off.
                soundEnabled = yes;
                musicEnabled = yes;
            }
            vibrationEnabled = yes;
            setState(3);
            return;
        }
        // A No to any other dialog only calls GameManager.resetState.
        if (!yes)
        {
            GameManager.resetState();
            return;
        }
        switch (dialogId)
        {
            case 4:
                quit();
                break;
            case 6:
                GameManager.restartLevel();
                break;
            case 21:
                GameManager.startMenu();
                break;
            case 23:
                GameManager.resetSaveData();
                GameManager.resetState();
                break;
            case 24:
                // The first save byte is cleared and written, then play starts at level 0: at once
                // when no level is done, otherwise through screen 34.
                saveData[0] = 0;
                writeRecord("NARNIA3_GAME", saveData);
                playMode = 0;
                continueGame = false;
                newGame = true;
                currentLevel = 0;
                difficulty = 0;
                if (completedCount == 0)
                {
                    GameManager.startGame();
                }
                else
                {
                    GameManager.resetState();
                    openScreen(34);
                }
                break;
            default:
                GameManager.resetState();
                break;
        }
    }

    /* Paints the dialog box over the screen below it. */
    public static void drawMenuScreen(int y)
    {
        if (stateStackTop > 0)
        {
            // With a screen under the dialog, GameManager.popSlot runs before the box is drawn
            // over it.
            GameManager.popSlot();
        }
        graphics.setClip(0, 0, 320, 240);
        fillAlphaRect(0, 0, 320, 240, 0x80000000);
        fillRect(20, y - 10, 280, 130, 0x202040);
        drawRect(20, y - 10, 280, 130, 0xFFD000);
        setFontColor(0, 0);
        if (fonts != null && fonts[0] != null)
        {
            // The question is wrapped at 260 pixels to fit the 280-pixel box.
            String q = wrapString(fonts[0], getText(menuTitle), 260);
            fonts[0].drawSubstring(graphics, q, 160, y, Graphics.TOP | Graphics.HCENTER, 0, q.length());
        }
        for (int i = 0; i < menuItemIds.length; i++)
        {
            // Answers start 70 pixels below the question and lie 22 pixels apart.
            int rowY = y + 70 + i * 22;
            if (i == menuSelection)
            {
                fillRect(100, rowY - 2, 120, 20, 0x603010);
            }
            setFontColor(0, i == menuSelection ? 1 : 0);
            drawString(0, itemText(i), 160, rowY, Graphics.TOP | Graphics.HCENTER);
        }
        setFontColor(0, 0);
        drawSoftkeys();
    }

    // =====================================================================================
    // Packs and resources ("/n": u16 count, count x u32 length, then the entries)
    // =====================================================================================

    static byte[] readResource(String name)
    {
        try
        {
            InputStream in = name.getClass().getResourceAsStream(name);
            if (in == null)
            {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads the whole stream in 4 KB pieces; any failure gives null, like a missing
            // resource.
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void openPack(String name)
    {
        // The same pack name is not read again, so repeated loadPackEntry calls on one pack cost
        // nothing; this also holds after a failed read.
        if (name.equals(packName))
        {
            return;
        }
        packName = name;
        packData = readResource(name);
        if (packData == null)
        {
            // A missing pack leaves empty tables, so loadData returns byte[0] for every index it
            // has not kept.
            packOffsets = new int[0];
            packLengths = new int[0];
            return;
        }
        // Big-endian count, then one length per entry; entries start after this header.
        int count = ((packData[0] & 0xFF) << 8) | (packData[1] & 0xFF);
        packOffsets = new int[count];
        packLengths = new int[count];
        // Offsets add up the lengths: count 3 with lengths 10, 20 and 5 gives offsets 14, 24 and
        // 44.
        int offset = 2 + 4 * count;
        for (int i = 0; i < count; i++)
        {
            packLengths[i] = ByteGeometryUtil.readInt32BE(packData, 2 + 4 * i);
            packOffsets[i] = offset;
            offset += packLengths[i];
        }
    }

    /* Entry i of the open pack (a byte[0] when absent). */
    public static byte[] loadData(int i)
    {
        // Kept entries are keyed by index alone, so a kept entry i is returned whichever pack is
        // open.
        byte[] kept = (byte[]) keptEntries.get(new Integer(i));
        if (kept != null)
        {
            return kept;
        }
        if (packData == null || i < 0 || i >= packOffsets.length)
        {
            return new byte[0];
        }
        // Each call copies the entry into a new array.
        byte[] d = new byte[packLengths[i]];
        System.arraycopy(packData, packOffsets[i], d, 0, d.length);
        return d;
    }

    /* Entry i as u16 n, n x s16: a short[] (null when absent). */
    public static Object loadObject(int i)
    {
        byte[] d = loadData(i);
        if (d.length < 2)
        {
            return null;
        }
        // Reads through the shared cursor of ByteGeometryUtil, so the count must be read before
        // the values.
        ByteGeometryUtil.setData(d);
        short[] v = new short[ByteGeometryUtil.readUnsignedShort()];
        for (int k = 0; k < v.length; k++)
        {
            v[k] = (short) ByteGeometryUtil.readShort();
        }
        return v;
    }

    public static void loadPackEntry(String pack, int i)
    {
        openPack(pack);
        // The entry stays in memory after its pack is replaced, until unloadPackEntry drops it.
        keptEntries.put(new Integer(i), loadData(i));
    }

    public static void loadPackRange(String pack, int from, int to)
    {
        for (int i = from; i < to; i++)
        {
            loadPackEntry(pack, i);
        }
    }

    public static boolean isPackEntryLoaded(int i)
    {
        return keptEntries.containsKey(new Integer(i));
    }

    public static void unloadPackEntry(int i)
    {
        keptEntries.remove(new Integer(i));
    }

    /* Text pack entry 0: u16 count, count x (u16 id, u16 length, UTF-8 bytes). */
    public static void loadTextPack(String pack)
    {
        openPack(pack);
        byte[] d = loadData(0);
        texts = new String[0];
        if (d.length >= 2)
        {
            ByteGeometryUtil.setData(d);
            // Ids may be sparse and unsorted; the table is sized by the largest id, and unused ids
            // stay null.
            int count = ByteGeometryUtil.readUnsignedShort();
            int[] ids = new int[count];
            String[] strings = new String[count];
            int max = -1;
            for (int k = 0; k < count; k++)
            {
                ids[k] = ByteGeometryUtil.readUnsignedShort();
                int len = ByteGeometryUtil.readUnsignedShort();
                try
                {
                    strings[k] = new String(d, ByteGeometryUtil.position, len, "UTF-8");
                }
                catch (Exception e)
                {
                    strings[k] = "";
                }
                // The cursor moves past the bytes even when decoding failed and gave "".
                ByteGeometryUtil.skip(len);
                max = Math.max(max, ids[k]);
            }
            // With a count of 0, max stays -1 and the table is empty.
            texts = new String[max + 1];
            for (int k = 0; k < count; k++)
            {
                texts[ids[k]] = strings[k];
            }
        }
        textData = texts;
    }

    public static void parseSprite(TextRenderer s, byte[] data, int offset)
    {
        s.parse(data, offset);
    }

    /* Placeholder sprites are drawn straight from their frame boxes: no palette to build, nothing to cache. */
    public static void prepareSprite(TextRenderer s)
    {
        s.selectPalette(0);
    }

    public static void addExtraPalette(TextRenderer s)
    {
        s.selectPalette(0);
    }

    public static boolean isSpriteCached(TextRenderer s, int res)
    {
        return true;
    }

    /* Argument bytes of cutscene command cmd. */
    public static int getCommandLength(int cmd)
    {
        switch (cmd)
        {
            case 22: case 118: case 124: case 128: case 135: case 136: case 143: case 149: case 150:
            case 167: case 172: case 173: case 181: case 182:
                return 1;
            case 102: case 103: case 105: case 106: case 109: case 110: case 111: case 112: case 113:
            case 116: case 121: case 122: case 132: case 134: case 137: case 138: case 139: case 144:
            case 146: case 154: case 168: case 170:
                return 2;
            case 114: case 177:
                return 3;
            case 11: case 12: case 21: case 23: case 24: case 41: case 108: case 151: case 157: case 158:
            case 171: case 178:
                return 4;
            case 13:
                return 5;
            case 100: case 104: case 140: case 174:
                return 6;
            case 179:
                return 10;
            default:
                // Commands not listed take no argument bytes.
                return 0;
        }
    }

    // =====================================================================================
    // Record store
    // =====================================================================================

    /* The first record of the store, or null when there is none. */
    public static byte[] readRecord(String name)
    {
        try
        {
            // The store is not created when it is missing: opening it throws, and the result is
            // null.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // The first record of a store has id 1.
            byte[] d = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return d;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void writeRecord(String name, byte[] d)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(name, true);
            // The first write adds the record, which gets id 1; later writes replace record 1.
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(d, 0, d.length);
            }
            else
            {
                rs.setRecord(1, d, 0, d.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // On a failed write the store is still closed if it was opened; the error is only
            // printed.
            e.printStackTrace();
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception closed)
            {
            }
        }
    }

    // =====================================================================================
    // Sound (ResourceLoader plays; music ids loop)
    // =====================================================================================

    static boolean isMusic(int id)
    {
        if (id == 0)
        {
            return true;
        }
        for (int i = 0; i < musicIds.length; i++)
        {
            if (musicIds[i] == id)
            {
                return true;
            }
        }
        return false;
    }

    public static void playSound(int id)
    {
        if (id < 0 || !ResourceLoader.isSoundLoaded(id))
        {
            return;
        }
        // Music plays one piece at a time: asking again for the current piece does nothing, and a
        // new piece stops the old one.
        if (isMusic(id))
        {
            if (!musicEnabled || id == currentMusic)
            {
                return;
            }
            if (currentMusic >= 0)
            {
                ResourceLoader.stopSound(currentMusic);
            }
            currentMusic = id;
        }
        else if (!soundEnabled)
        {
            // Effects play only with sound on; music is gated by musicEnabled.
            return;
        }
        ResourceLoader.playSound(id);
    }

    public static void playSound(int id, int priority)
    {
        playSound(id);
    }

    /* Stops all sound. */
    public static void stopAllSounds(int channel)
    {
        // Setting currentMusic to -1 lets the next playSound of the same music start it again.
        currentMusic = -1;
        ResourceLoader.stopAll();
    }

    public static void stopChannel(int id)
    {
        // Stopping the current music also clears currentMusic, so it can be started again.
        if (id == currentMusic)
        {
            currentMusic = -1;
        }
        ResourceLoader.stopSound(id);
    }

    public static void setMusicLevel(int v)
    {
        musicLevel = v;
    }

    public static void setSoundLevel(int v)
    {
        soundLevel = v;
    }

    public static void vibrate(int v)
    {
        if (vibrationEnabled && midlet != null)
        {
            // v is in tenths of a second: vibrate(3) gives 300 ms.
            Display.getDisplay((MIDlet) midlet).vibrate(v * 100);
        }
    }

    // =====================================================================================
    // Game helpers
    // =====================================================================================

    public static int randomRange(int lo, int hi)
    {
        // hi is exclusive: (3, 7) gives 3 to 6, and hi at or below lo gives lo.
        return hi > lo ? lo + random.nextInt(hi - lo) : lo;
    }

    public static int isqrt(int v)
    {
        return v <= 0 ? 0 : FixedMath.sqrt(v);
    }

    /* Angle of (dx, dy) in degrees, 0..359 (cos along x, sin along y). */
    public static int angleTo(int dx, int dy)
    {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // Steps a up from 0 while sin a times |dx| is below cos a times |dy|, to find the angle in
        // the first quarter; the sign of dx mirrors it to the second, that of dy to the lower
        // half. (0, 0) gives 0 and (-1, 0) a half turn.
        int a = 0;
        while (a < FixedMath.quarterTurn && FixedMath.sin(a) * ax < FixedMath.sin(FixedMath.quarterTurn - a) * ay)
        {
            a++;
        }
        if (dx < 0)
        {
            a = FixedMath.halfTurn - a;
        }
        if (dy < 0)
        {
            a = FixedMath.fullTurn - a;
        }
        return a % FixedMath.fullTurn;
    }

    /* Linear interpolation of v0 (at t0) to v1 (at t1). */
    public static int interpolate(int v0, int t0, int v1, int t1, int t)
    {
        // Clamped to the ends: from 0 at t 0 to 100 at t 10, t 3 gives 30, t 12 gives 100.
        if (t >= t1 || t1 == t0)
        {
            return v1;
        }
        if (t <= t0)
        {
            return v0;
        }
        return v0 + (v1 - v0) * (t - t0) / (t1 - t0);
    }

    /* Time of the last block of a track (blocks are sorted). */
    public static int getMaxTime(byte[][] blocks)
    {
        int max = 0;
        for (int i = 0; i < blocks.length; i++)
        {
            // The time is the block's first two bytes, low byte first (0x2C then 0x01 gives 300);
            // the maximum is taken over every block.
            max = Math.max(max, (blocks[i][0] & 0xFF) | (blocks[i][1] & 0xFF) << 8);
        }
        return max;
    }

    public static void grantItem(int item, int count)
    {
        items[item] += count;
    }

    public static boolean hasItem(int item)
    {
        return items[item] > 0;
    }

    public static void setCheckpoint(int id, int reached)
    {
        checkpoint = id;
        checkpointReached = reached != 0;
    }

    /* Cutscene command 128: switch to object set targetObjectSet (screen 21). */
    public static void startAreaTransition(Actor entry)
    {
        openScreen(21);
    }

    /* Screen 21: the new object set is in place; the player joins it and its entry trigger runs next. */
    public static void completeAreaTransition(Actor entry)
    {
        currentObjectSet = targetObjectSet;
        // The player is placed in its id slot of the new objects array when that slot is empty.
        if (player != null && player.id < objects.length && objects[player.id] == null)
        {
            objects[player.id] = player;
        }
        collectZones();
        // The entry trigger is queued unless it is the cutscene already running.
        if (entry != null && entry != currentCutscene)
        {
            objectQueue.add(entry);
        }
        GameManager.updateCameraBounds();
        ScreenController.updateCamera(false);
    }

    /* Screen 20: runs the rest of the cutscene at once. */
    public static void skipCutscene()
    {
        // Runs screen 11's update up to 10000 times while screen 20 stays current and a cutscene
        // remains, which bounds the loop for a cutscene that does not end.
        for (int i = 0; i < 10000 && currentState == 20 && currentCutscene != null; i++)
        {
            ScreenController.handleScreenEvent(11, 4);
        }
        skipRequested = false;
        // Unless the cutscene led back to screen 11, it is dropped and the bars are hidden.
        if (currentState != 11)
        {
            currentCutscene = null;
            barsVisible = false;
        }
    }
}
