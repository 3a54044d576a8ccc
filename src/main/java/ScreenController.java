/*
 * Routes the per-frame events of the numbered screen states to their handling code and supplies
 * what those screens depend on: staged resource loading and unloading driven by condition scripts,
 * object updates with y-sorted layers, camera following, clamping and shake, the cutscene track
 * interpreter, and layout of dialog and cutscene text. handleScreenEvent takes a screen number and
 * an event code and either handles the event inline or forwards it to a private handler. All state
 * lives in static fields of GameWorld, Actor and GameManager, so call order matters. The cutscene,
 * object and map parsers all reuse the single ByteGeometryUtil read cursor.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds only static methods and no fields of its own; implementing GameConstants brings in
 * constants such as CAMERA_SNAP_SPEED, which the camera code uses.
 */
public final class ScreenController implements GameConstants
{
    /**
     * The pause screen calls this both for its back action (19) and for menu item 2.
     */
    private static void resetLevelState()
    {
        GameManager.resetState();
        GameManager.releaseCurrent();
        // The active transition flags and frame are copied back from their default copies, so the
        // next transition starts from the configured values rather than whatever a screen's event
        // 6 or 7 handler last left. skipRequested is cleared so a pending cutscene skip does not
        // carry over.
        GameWorld.transitionInActive = GameWorld.defaultTransitionIn;
        GameWorld.transitionOutActive = GameWorld.defaultTransitionOut;
        GameWorld.transitionFrame = GameWorld.defaultTransitionFrame;
        GameWorld.skipRequested = false;
    }

    /**
     * A locked key reads as not pressed even when GameWorld reports a press; this is public so
     * other classes can apply the same lock rule.
     */
    public static boolean isPressed(int key)
    {
        return GameWorld.isKeyLocked(key) ? false : GameWorld.isKeyPressed(key);
    }

    /**
     * This is the held-key form of the same lock rule; the scrolling text screen uses it so that
     * scrolling continues while a key stays down.
     */
    private static boolean isHeld(int key)
    {
        return GameWorld.isKeyLocked(key) ? false : GameWorld.isKeyHeld(key);
    }

    /**
     * The event codes handled here are 0 enter, 1 exit, 2 init, 4 update and 5 paint, plus 6 and
     * 7, which set transitionInActive and transitionOutActive from transitionFrame. Screen numbers
     * with no case, such as 16, 17, 19 or 23, fall to the default and do nothing, and screens 7
     * and 31 return at once. Each inline case tests the event with separate ifs, so it reacts only
     * to the codes it names.
     */
    public static void handleScreenEvent(int screen, int event)
    {
        switch (screen)
        {
            case 0:
            {
                if (event == 0) /* EVT_ENTER */
                {
                    // Screen 0 is the staged loader. loadStep goes from -2 (just entered) to -1
                    // (plan on the next update), then from 0 up to loadTotal as resources load.
                    // Starting at -2 makes the first update only switch to -1 and set a
                    // placeholder total of 100, so paint can divide by loadTotal before the real
                    // count exists.
                    GameWorld.loadStep = -2;
                    GameWorld.stopAllSounds(0);
                }
                if (event == 4) /* EVT_UPDATE */
                {
                    // An exception from any step ends the update. loadStep and loadIndex are
                    // incremented only after loadResource returns, so the next update tries the
                    // same entry again.
                    try
                    {
                        if (GameWorld.loadStep == -2)
                        {
                            GameWorld.loadStep = -1;
                            GameWorld.loadTotal = 100;
                        }
                        else if (GameWorld.loadStep != -1)
                        {
                            // The loop makes a single pass (n runs from 0 to 0 only), so each
                            // update loads at most one resource and the screen repaints between
                            // loads.
                            for (int n = 0; n <= 0; ++n)
                            {
                                // While needed resources remain, the scan skips unflagged entries
                                // from loadIndex on, loads the first flagged one and leaves
                                // loadIndex just past it, so the next update resumes there.
                                // loadTotal equals the number of flagged entries, so the scan
                                // always finds one. Example: with flags set only at 3 and 7,
                                // loadTotal is 2; the first update loads 3, and the next skips 4
                                // to 6 and loads 7.
                                if (GameWorld.loadStep < GameWorld.loadTotal)
                                {
                                    while ( !GameWorld.resourceNeeded[ GameWorld.loadIndex ] )
                                    {
                                        GameWorld.loadIndex++;
                                    }
                                    ScreenController.loadResource( GameWorld.loadIndex );
                                    GameWorld.loadStep++;
                                    GameWorld.loadIndex++;
                                }
                                else
                                {
                                    GameWorld.loadStep++;
                                }
                                if ( GameWorld.loadStep >= GameWorld.loadTotal - 2 )
                                {
                                    break;
                                }
                            }
                            // On completion the shared stream is closed, loading is reported done
                            // and the state stored in scriptVars[3] is entered. Screen 1, for
                            // example, stores 2 there, so its load ends in state 2.
                            if (GameWorld.loadStep >= GameWorld.loadTotal)
                            {
                                ByteGeometryUtil.closeStream();
                                GameWorld.onLoadingComplete();
                                GameWorld.startupMode = 0;
                                GameWorld.setState(GameWorld.scriptVars[3]);
                                // tileUsage and tilesetSlots exist only from planning until this
                                // point. loadResource reads both for map (type 6) and tileset
                                // (type 15) entries, so those entry types can load only inside
                                // this window.
                                GameWorld.tileUsage = null;
                                GameWorld.tilesetSlots = null;
                                GameWorld.shakeDuration = 0;
                                // scriptVars[0] chooses what follows the load. Screens 1 and 38
                                // store 4, which returns to the front end with the in-game,
                                // continue and new-game flags cleared; 5 enters gameplay.
                                if (GameWorld.scriptVars[0] == 4)
                                {
                                    GameWorld.inGame = false;
                                    GameWorld.continueGame = false;
                                    GameWorld.newGame = false;
                                }
                                if (GameWorld.scriptVars[0] == 5)
                                {
                                    GameWorld.inGame = true;
                                    // Starting gameplay updates the zone owner of every loaded
                                    // object and sets startupMode to 8.
                                    ScreenController.updateZoneOwners();
                                    GameWorld.startupMode = 8;
                                    if ( GameWorld.continueGame )
                                    {
                                        // A continued game restores from storage only when stored
                                        // data exists and hasTwoRecords is false, the same test
                                        // screen 28 uses for item 46. restoringSave is set around
                                        // the reload, and afterwards the current cutscene and the
                                        // object queue are cleared. In the other cases only the
                                        // camera bounds are recomputed.
                                        if ( !GameManager.hasTwoRecords() && GameManager.hasStoredData() )
                                        {
                                            GameWorld.restoringSave = true;
                                            ScreenController.loadSaveData();
                                            GameManager.loadGameState();
                                            GameWorld.restoringSave = false;
                                            GameWorld.currentCutscene = null;
                                            GameWorld.objectQueue.clear();
                                        }
                                        else
                                        {
                                            GameManager.updateCameraBounds();
                                        }
                                        // continueGame is cleared here, after the restore has been
                                        // handled.
                                        GameWorld.continueGame = false;
                                    }
                                    else
                                    {
                                        // A fresh game recomputes the camera bounds and then calls
                                        // writeSaveData with argument 2.
                                        GameManager.updateCameraBounds();
                                        GameManager.writeSaveData( 2 );
                                    }
                                }
                                // frameCounter restarts at zero for the state just entered.
                                GameWorld.frameCounter = 0;
                            }
                            // A garbage collection is requested after every loading update and
                            // after the planning update below.
                            System.gc();
                        }
                        else
                        {
                            // Planning runs on the update where loadStep is -1. Counters reset,
                            // all 34 condition scripts are evaluated afresh, and each of the 248
                            // resource-table entries is marked needed when the script named by
                            // byte 2 of its 10-byte entry evaluates above zero. Example: entry 5
                            // spans bytes 50 to 59; if byte 52 holds 7 and script 7 yields 1,
                            // entry 5 is needed and loadTotal grows by one.
                            GameWorld.loadTotal = 0;
                            GameWorld.loadStep = 0;
                            GameWorld.loadIndex = 0;
                            GameWorld.resourceNeeded = new boolean[248];
                            GameWorld.scriptEvaluated = new boolean[34];
                            // Results and flags must be cleared before any evaluation.
                            // evaluateScript returns the cached result once scriptEvaluated is
                            // set, and scripts call each other through opcode 6, so stale entries
                            // would leak into this load.
                            for (int script = 0; script < 34; ++script)
                            {
                                GameWorld.scriptResults[script] = 0;
                                GameWorld.scriptEvaluated[script] = false;
                            }
                            for (int script = 0; script < 34; ++script)
                            {
                                ScreenController.evaluateScript( script );
                            }
                            for (int resource = 0; resource < 248; ++resource)
                            {
                                GameWorld.resourceNeeded[resource] = GameWorld.scriptResults[GameWorld.resourceTable[resource * 10 + 2]] > 0;
                                if (GameWorld.resourceNeeded[resource])
                                {
                                    GameWorld.loadTotal++;
                                }
                            }
                            GameManager.prepareLoading();
                            // Every entry not needed is unloaded, and so are 153 and 98 even when
                            // needed. Needed entries are loaded again by the update steps that
                            // follow, so those two always come back freshly loaded. prepareLoading
                            // runs before this unloading and finishPreload after it.
                            for (int resource = 0; resource < 248; ++resource)
                            {
                                if ( !GameWorld.resourceNeeded[resource] || resource == 153 || resource == 98 )
                                {
                                    unloadResource( resource );
                                }
                            }
                            // Entries 231 through 241 are unloaded on every planning pass; those
                            // flagged needed are loaded again by the following steps.
                            for (int resource = 231; resource <= 241; ++resource)
                            {
                                unloadResource( resource );
                            }
                            GameWorld.preloadPending = false;
                            GameManager.finishPreload();
                            // The eight usage rows match the eight tileset slots that loadResource
                            // type 15 allocates, and map entries fill each row on first use.
                            // tilesetSlots maps a map slot to its tileset slot and is read when
                            // type 6 entries load.
                            GameWorld.tileUsage = new byte[8][];
                            GameWorld.tilesetSlots = new Hashtable<>();
                            System.gc();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (event == 5) /* EVT_PAINT */
                {
                    // Paint has two forms. The full form draws the background, frame 117, a level
                    // caption and an animated marker. The plain bar is used when simpleLoadingBar
                    // is set; screen 38 sets it before its load and screen 5 clears it on entry.
                    if ( !GameWorld.simpleLoadingBar )
                    {
                        GameManager.drawLoadingBackground();
                        GameWorld.drawFrame(117, 1, 160, 120);
                        // Non-wide screens show title text 63 near the top; wide screens instead
                        // draw the level strings further down.
                        if ( !GameManager.isWideScreen() )
                        {
                            GameWorld.fonts[0].selectPalette( 0 );
                            GameWorld.drawTitleText(0, 63, 160, 36, 3);
                        }
                        // loadStep is -2 or -1 until planning has run, so it is clamped to 0 and
                        // the bar stays empty until then.
                        int loaded = GameWorld.loadStep < 0 ? 0 : GameWorld.loadStep;
                        // progress scales the loaded steps to 0 to 320 (25 of 100 gives 80) and
                        // becomes the x position of the second sprite-121 animation.
                        int progress = loaded * 320 / GameWorld.loadTotal;
                        GameWorld.drawSpriteAnim(121, 3, GameWorld.currentTime, 0, 210, 0);
                        // The marker moves up and down: rotatedSine is sampled at gameTicks/6,
                        // multiplied by 30, shifted right by 14 and added to y 210.
                        int wave = 30 * ByteGeometryUtil.rotatedSine( GameWorld.gameTicks / 6, GameWorld.sineScale ) >> 14;
                        GameWorld.drawSpriteAnim(121, 4, GameWorld.currentTime, progress, 210 + wave, 0);
                        // On wide screens currentLevel picks two upper-cased strings and one
                        // wrapped text. For level 2 these are strings 1048 and 1056 and text 69.
                        if ( GameManager.isWideScreen() )
                        {
                            GameWorld.fonts[0].selectPalette( 0 );
                            GameWorld.drawString(0, GameWorld.getString(1046 + GameWorld.currentLevel).toUpperCase(), 160, 20, 3);
                            GameWorld.drawString(0, GameWorld.getString(GameWorld.currentLevel + 1054).toUpperCase(), 160, 36, 3);
                            ScreenController.drawCenteredText(0, GameWorld.currentLevel + 67, 160, 120, 310, 3);
                        }
                        // When every step is done the frame is cleared to black, so the last
                        // loading paint shows an empty screen.
                        if (loaded == GameWorld.loadTotal)
                        {
                            GameWorld.clearScreen(0);
                        }
                    }
                    else
                    {
                        // The plain bar is a 292x11 box at (14,224) outlined in white and filled
                        // in red up to 288 pixels wide; 50 of 100 steps gives a 144-pixel fill.
                        GameWorld.clearScreen(0);
                        GameWorld.fillRect(14, 224, 292, 11, 0);
                        GameWorld.drawRect(14, 224, 292, 11, 0xFFFFFF);
                        int loaded = GameWorld.loadStep < 0 ? 0 : GameWorld.loadStep;
                        GameWorld.fillRect(16, 226, loaded * 288 / GameWorld.loadTotal, 7, 0xFF0000);
                    }
                }
                return;
            }
            // Screen 1 runs timer 0 with 3000 while preloading. When the timer expires it stores 4
            // and 2 in scriptVars 0 and 3 and enters the loader, which therefore finishes in state
            // 2.
            case 1:
            {
                if (event == 0) /* EVT_ENTER */
                {
                    GameWorld.titleFrame = 0;
                    GameWorld.startTimer(0, 3000);
                    try
                    {
                        // These eight entries are loaded directly rather than through the
                        // script-driven plan, and 243 is the only one unloaded again on exit. An
                        // exception from any of them skips the remaining loads and the image
                        // creation.
                        ScreenController.loadResource(243);
                        ScreenController.loadResource(215);
                        ScreenController.loadResource(211);
                        ScreenController.loadResource(79);
                        ScreenController.loadResource(20);
                        ScreenController.loadResource(24);
                        ScreenController.loadResource(219);
                        ScreenController.loadResource(220);
                        System.gc();
                        GameWorld.newImage = Image.createImage("/new.png");
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                if (event == 1) /* EVT_EXIT */
                {
                    ScreenController.unloadResource(243);
                }
                if (event == 4) /* EVT_UPDATE */
                {
                    // clearStackCounters runs before the script variables are set and state 0 is
                    // entered.
                    if ( GameWorld.timerExpired(0) )
                    {
                        GameManager.clearStackCounters();
                        GameWorld.setScriptVar(0, 4);
                        GameWorld.setScriptVar(3, 2);
                        GameWorld.setState(0);
                    }
                }
                if (event == 5) /* EVT_PAINT */
                {
                    GameWorld.clearScreen(0);
                    GameWorld.drawFrame(126, 0, 160, 120);
                }
                return;
            }
            case 2:
            {
                // Screen 2 only opens dialog 5 on entry and ignores every other event.
                if (event == 0) /* EVT_ENTER */
                {
                    GameWorld.openDialog(5);
                }
                return;
            }
            case 3:
            {
                // Screen 3 renders into the buffer and plays sound 0 on entry, then waits for key
                // 5 to move to state 5. Each paint redraws the cached image with a blinking prompt
                // and frame 127.
                if (event == 0) /* EVT_ENTER */
                {
                    GameManager.renderToBuffer();
                    GameWorld.playSound(0);
                }
                if (event == 4 /* EVT_UPDATE */ && isPressed(5))
                {
                    GameWorld.setState(5);
                }
                if (event == 5) /* EVT_PAINT */
                {
                    GameManager.drawCachedImage();
                    GameWorld.drawBlinkingPrompt(10, 160, 190, 3, 0, 0, 0);
                    GameWorld.drawFrame(127, 1, 160, 220);
                }
                return;
            }
            case 4:
            {
                // Screen 4 shows a startup image until timer 0 with 3000 expires, then moves to
                // state 1. The image is created only if none is held yet and is dropped on exit. A
                // failed load is ignored, and paint then shows only a black screen.
                if (event == 0) /* EVT_ENTER */
                {
                    try
                    {
                        if (GameWorld.logoImage == null)
                        {
                            GameWorld.logoImage = Image.createImage("/gameloft.png");
                        }
                    }
                    catch (Exception ex) {}
                    GameWorld.startTimer(0, 3000);
                }
                if (event == 1) /* EVT_EXIT */
                {
                    GameWorld.logoImage = null;
                }
                if (event == 4 /* EVT_UPDATE */ && GameWorld.timerExpired(0))
                {
                    GameWorld.setState(1);
                }
                if (event == 5) /* EVT_PAINT */
                {
                    GameWorld.clearScreen(0);
                    if (GameWorld.logoImage != null)
                    {
                        GameWorld.graphics.drawImage(GameWorld.logoImage, 167, 120, 3);
                    }
                }
                return;
            }
            case 5:
            {
                // Screen 5 builds its menu on init and acts on confirm actions in update. Entry
                // turns the simple loading bar off, so later loads use the full loading screen.
                if (event == 0) /* EVT_ENTER */
                {
                    GameManager.renderToBuffer();
                    if (GameWorld.simpleLoadingBar)
                    {
                        GameWorld.simpleLoadingBar = false;
                    }
                }
                if (event == 2) /* EVT_INIT */
                {
                    GameWorld.clearMenu();
                    GameWorld.playSound(0);
                    GameWorld.setupMenu(0, GameWorld.mainMenuItems, 4);
                    GameWorld.setSoftkeys(17, -1, false);
                    // Menu item 1038 follows SoundPlayer.getSetting(). -1 disables the item, 0, 1
                    // and 2 each pick a different label id, and any other value leaves it as
                    // built.
                    switch (SoundPlayer.getSetting())
                    {
                        case -1:
                            GameWorld.setMenuItemDisabled(1038, true);
                            break;
                        case 0:
                            GameWorld.setMenuItemLabel(1038, 1073742862);
                            break;
                        case 1:
                            GameWorld.setMenuItemLabel(1038, 1073742863);
                            break;
                        case 2:
                            GameWorld.setMenuItemLabel(1038, 1073742861);
                            break;
                        default:
                            break;
                    }
                }
                if (event == 4) /* EVT_UPDATE */
                {
                    GameWorld.updateMenu();
                    int action;
                    // The menu action is read once; 18, 5 and 11 all confirm the highlighted item.
                    // Ids are compared after masking with 0xFFFFFFF, which drops the top four
                    // bits, so ids that differ only in those bits reach the same branch.
                    if ((action = GameWorld.getMenuAction()) == 18 || action == 5 || action == 11)
                    {
                        GameWorld.playSound(6);
                        // Id 1026 starts a new game at level 0 with difficulty 0 and sets newGame.
                        if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 1026)
                        {
                            GameWorld.playMode = 0;
                            GameWorld.continueGame = false;
                            GameWorld.newGame = true;
                            GameWorld.currentLevel = 0;
                            GameWorld.difficulty = 0;
                            GameManager.startGame();
                        }
                        else if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 1030)
                        {
                            if ( GameManager.hasSavedData() )
                            {
                                GameWorld.openDialog(24);
                            }
                            else if (GameWorld.completedCount == 0)
                            {
                                GameWorld.difficulty = 0;
                                GameWorld.playMode = 0;
                                GameWorld.continueGame = false;
                                GameWorld.currentLevel = 0;
                                GameManager.startGame();
                            }
                            else
                            {
                                GameWorld.playMode = 0;
                                GameWorld.continueGame = false;
                                GameWorld.currentLevel = 0;
                                GameWorld.openScreen(34);
                            }
                        }
                        else if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 1029)
                        {
                            if (GameWorld.completedCount == 0)
                            {
                                GameWorld.difficulty = 0;
                            }
                            else
                            {
                                GameWorld.difficulty = 1;
                            }
                            GameWorld.playMode = 0;
                            GameWorld.continueGame = true;
                            GameWorld.currentLevel = GameWorld.maxUnlockedLevel();
                            GameManager.startGame();
                        }
                        else if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 1025)
                        {
                            GameWorld.playMode = 1;
                            GameWorld.continueGame = false;
                            GameWorld.openScreen(8);
                        }
                        else if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 1027)
                        {
                            GameWorld.openScreen(24);
                        }
                        else if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 1033)
                        {
                            GameWorld.openScreen(37);
                        }
                        else if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 1034)
                        {
                            GameWorld.openScreen(36);
                        }
                        else if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 1028)
                        {
                            GameWorld.openDialog(4);
                        }
                        else if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 1038)
                        {
                            GameWorld.setState(38);
                            GameWorld.extraModeActive = true;
                            GameManager.prepareExtraMode();
                        }
                        else if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 1099)
                        {
                            SoundPlayer.start();
                            SoundPlayer.update(0);
                            SoundPlayer.paint(GameWorld.graphics);
                        }
                    }
                }
                if (event == 5) /* EVT_PAINT */
                {
                    // The menu is drawn centred around 160 and the softkeys are drawn over it.
                    GameWorld.drawMenu(160);
                    GameWorld.drawSoftkeys();
                }
                return;
            }
            // Screen 6 is a general menu built from menuTitle and menuItemCount, with update and
            // paint handed to GameWorld.
            case 6:
            {
                if (event == 2) /* EVT_INIT */
                {
                    GameWorld.initMenu(GameWorld.menuTitle, GameWorld.menuItemCount);
                }
                if (event == 4) /* EVT_UPDATE */
                {
                    GameWorld.updateMenuScreen();
                }
                if (event == 5) /* EVT_PAINT */
                {
                    GameWorld.drawMenuScreen(70);
                }
                return;
            }
            case 7:
                return;
            case 8:
                handleLevelSelectEvent( event );
                return;
            case 9:
                handleGameEvent( event );
                return;
            case 10:
                ScreenController.handleGameOverEvent(event);
                return;
            case 11:
                handleCutsceneEvent( event );
                return;
            // Screen 12 is the dialog box. It shows two lines from textLines at a time, reveals
            // four characters per update, and on key 5 either lays out the next pair or closes
            // once the lines run out.
            case 12:
            {
                int yOffset = 0;
                // For player type 46 the whole text block is drawn 127 pixels higher.
                if (GameWorld.player.typeId == 46)
                {
                    yOffset = -127;
                }
                if (event == 0) /* EVT_ENTER */
                {
                    GameWorld.textLineIndex = 0;
                    ScreenController.layoutTextLines();
                    GameWorld.textOffsetY = 0;
                    if (!GameWorld.dialogFresh)
                    {
                        GameWorld.textOffsetY = 0;
                    }
                    GameManager.resetTimers();
                }
                if (event == 1) /* EVT_EXIT */
                {
                    GameWorld.partialRedraw = false;
                }
                if (event == 4) /* EVT_UPDATE */
                {
                    GameWorld.dialogFresh = false;
                    // A box with no lines, or no characters in its current pair, closes on its
                    // first update.
                    if (GameWorld.textLineCount == 0 || GameWorld.textLength <= 0)
                    {
                        GameManager.resetState();
                    }
                    // If textLineIndex is at or past textLineCount when key 5 is typed, the last
                    // pair was already shown and the box closes. Otherwise the next two non-empty
                    // lines are laid out and the reveal restarts from zero.
                    if (GameWorld.isKeyTyped(5))
                    {
                        if (GameWorld.textLineIndex >= GameWorld.textLineCount)
                        {
                            GameManager.resetState();
                        }
                        else
                        {
                            ScreenController.layoutTextLines();
                        }
                    }
                    // The reveal grows by four characters per update, capped at textLength: with
                    // 10 characters it goes 4, 8, 10.
                    GameWorld.textRevealed = ((GameWorld.textRevealed += 4) > GameWorld.textLength) ? GameWorld.textLength : GameWorld.textRevealed;
                }
                if (event == 5) /* EVT_PAINT */
                {
                    // popSlot runs before anything is drawn. Outside state 9 the clip is reset to
                    // the full 320x240 screen.
                    GameManager.popSlot();
                    GameWorld.setFontColor(0, 0);
                    if (GameWorld.currentState != 9)
                    {
                        GameWorld.setClip(GameWorld.graphics, 0, 0, 320, 240);
                    }
                    if (GameWorld.textLength > 0)
                    {
                        // percent is the revealed share of the two lines. For example, 8 of 10
                        // characters gives 80, and drawTextLines turns it back into 80*10/100 = 8
                        // visible characters.
                        int percent = GameWorld.textRevealed * 100 / GameWorld.textLength;
                        int textY = GameWorld.textOffsetY + yOffset;
                        if (!GameWorld.textDrawn)
                        {
                            GameWorld.textDrawn = true;
                        }
                        int lineHeight;
                        // boxOffset is the font's line height plus 6, and the box sprite is drawn
                        // that far above dialogY.
                        int boxOffset = (lineHeight = GameWorld.fonts[0].getLineHeight()) + 6;
                        GameWorld.dialogX = 120;
                        GameWorld.dialogY = 18;
                        GameWorld.drawSpriteAnim(117, 0, 0L, GameWorld.dialogX, GameWorld.dialogY - boxOffset, 0);
                        GameWorld.graphics.setColor(0);
                        // The 309x70 black rectangle at (6,6) is filled after the box sprite and
                        // before the lines are drawn.
                        GameWorld.fillRectOn(GameWorld.graphics, 6, 6, 309, 70);
                        int linePadding = lineHeight / 5;
                        int spacing = GameWorld.fonts[0].getSpacing();
                        textY += 16;
                        // Nothing is drawn at zero percent. Anchor 20 sets none of the bits
                        // drawTextLines tests (0x20, 0x2, 0x8, 0x1), so lines start at x 12 with
                        // no alignment shift. lineHeight -1 takes the font's own line height, and
                        // scroll -1 turns off timed line gating.
                        if (percent != 0)
                        {
                            ScreenController.drawTextLines(0, GameWorld.visibleLines, 2, 12, textY + 2 + linePadding, 20, -1, spacing, percent, -1);
                        }
                        GameWorld.drawArrow(290, 66, 32, 0xFF9F60);
                        // When speakerId is above zero, the speaker object's graphics id is mapped
                        // to a name id. The name is drawn with a trailing colon at (12,6) in
                        // colour 1.
                        if (GameWorld.speakerId > 0)
                        {
                            int nameId = GameWorld.getNameId(GameWorld.objects[GameWorld.speakerId].graphicsId);
                            GameWorld.setFontColor(0, 1);
                            GameWorld.drawString(0, new StringBuffer().append(GameWorld.getText(nameId)).append(":").toString(), 12, 6, 0);
                        }
                    }
                }
                // Event 6 keeps the incoming transition active only while transitionFrame is 0 or
                // 1 and keeps the text at its base offset.
                if (event == 6)
                {
                    GameWorld.transitionInActive = (GameWorld.transitionFrame < 2);
                    GameWorld.textOffsetY = 0;
                }
                // Event 7 does the same for the outgoing transition.
                if (event == 7)
                {
                    GameWorld.transitionOutActive = (GameWorld.transitionFrame < 2);
                    GameWorld.textOffsetY = 0;
                }
                return;
            }
            // Screen 13 is the pause menu. All sounds stop on entry, and exit clears partialRedraw
            // and the softkeys.
            case 13:
            {
                if (event == 0) /* EVT_ENTER */
                {
                    GameWorld.stopAllSounds(0);
                }
                if (event == 1) /* EVT_EXIT */
                {
                    GameWorld.partialRedraw = false;
                    GameWorld.setSoftkeys(-1, -1, false);
                }
                if (event == 2 /* EVT_INIT */)
                {
                    GameWorld.clearMenu();
                    GameWorld.setupMenu(3, GameWorld.pauseMenuItems, 5);
                    GameWorld.setSoftkeys(17, 18, false);
                    GameWorld.menuSelection = 0;
                    if (GameWorld.menuReopened)
                    {
                        GameWorld.menuReopened = false;
                    }
                    GameWorld.setSoftkeys(17, 18, false);
                }
                if (event == 4) /* EVT_UPDATE */
                {
                    // While ResourceLoader.getPlayerState(0) reports 5 or less, all sounds are
                    // stopped again on every update.
                    if ( ResourceLoader.getPlayerState( 0 ) <= 5 )
                    {
                        GameWorld.stopAllSounds(0);
                    }
                    GameWorld.updateMenu();
                    int action;
                    // Action 19 leaves through resetLevelState, skips the next gameplay paint and
                    // zeroes keyStates[3], so that key entry starts from zero when play resumes.
                    if ((action = GameWorld.getMenuAction()) == 19)
                    {
                        resetLevelState();
                        GameWorld.skipPaint = true;
                        GameWorld.keyStates[3] = 0;
                    }
                    else if (action == 18 || action == 5 || action == 11)
                    {
                        if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 2)
                        {
                            resetLevelState();
                        }
                        if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 3)
                        {
                            GameWorld.openDialog(21);
                        }
                        if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 1028)
                        {
                            GameWorld.openDialog(4);
                        }
                        if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 1024)
                        {
                            GameWorld.openDialog(6);
                        }
                        if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 1027)
                        {
                            GameWorld.openScreen(24);
                        }
                        if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 1033)
                        {
                            GameWorld.openScreen(37);
                        }
                        if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 9)
                        {
                            GameManager.exitGame();
                        }
                        GameWorld.playSound(6);
                    }
                }
                if (event == 5) /* EVT_PAINT */
                {
                    GameWorld.drawMenu(120);
                    GameWorld.drawSoftkeys();
                }
                return;
            }
            case 14:
                handleWarpEvent( event );
                return;
            // Screen 15 does its work on its first update: cutscene playback is reset and the
            // level held in nextLevel starts.
            case 15:
            {
                if (event == 4) /* EVT_UPDATE */
                {
                    resetCutscenePlayback();
                    GameWorld.currentLevel = GameWorld.nextLevel;
                    GameManager.startGame();
                }
                return;
            }
            case 18:
                GameWorld.handleBlankScreen(event);
                return;
            case 20:
                handleCutsceneSkipEvent( event );
                return;
            case 21:
                handleAreaChangeEvent( event );
                return;
            // Screen 22 shows level statistics and decides where play continues. statsStep 0 waits
            // for key 5, step 1 shows a text page, steps 2 and 3 each pass one update, and step 4
            // returns to the menu.
            case 22:
            {
                if (event == 0) /* EVT_ENTER */
                {
                    GameWorld.statsStep = 0;
                    // nextLevel is computed from currentLevel after GameManager.nextLevel has run.
                    // The checks below override single levelGoals entries for levels 0 to 3 and 5
                    // to 7; level 4 keeps the values already stored.
                    GameManager.nextLevel();
                    GameWorld.nextLevel = GameWorld.currentLevel + 1;
                    if (GameWorld.currentLevel == 0)
                    {
                        GameWorld.levelGoals[2] = 11;
                    }
                    if (GameWorld.currentLevel == 1)
                    {
                        GameWorld.levelGoals[1] = 62;
                        GameWorld.levelGoals[2] = 32;
                        GameWorld.levelGoals[3] = 2;
                    }
                    if (GameWorld.currentLevel == 2)
                    {
                        GameWorld.levelGoals[1] = 8;
                        GameWorld.levelGoals[2] = 7;
                        GameWorld.levelGoals[3] = 1;
                    }
                    if (GameWorld.currentLevel == 3)
                    {
                        GameWorld.levelGoals[1] = 15;
                        GameWorld.levelGoals[2] = 12;
                        GameWorld.levelGoals[3] = 3;
                    }
                    if (GameWorld.currentLevel == 5)
                    {
                        GameWorld.levelGoals[1] = 55;
                    }
                    if (GameWorld.currentLevel == 6)
                    {
                        GameWorld.levelGoals[2] = 9;
                    }
                    if (GameWorld.currentLevel == 7)
                    {
                        GameWorld.levelGoals[2] = 13;
                        GameWorld.levelGoals[3] = 2;
                    }
                }
                if (event == 4) /* EVT_UPDATE */
                {
                    switch (GameWorld.statsStep)
                    {
                        case 0:
                        {
                            // Key 5 is ignored while the incoming transition is still running.
                            if (ScreenController.isPressed(5) && ! GameWorld.transitionInActive)
                            {
                                // Level-select play (playMode 1) continues up to the last playable
                                // level, which is maxUnlockedLevel, or 8 after any completion.
                                // Example: with lastLevel 8, finishing level 6 starts level 7, but
                                // finishing level 7 is not below 7 and returns to the menu.
                                if (GameWorld.playMode == 1)
                                {
                                    int lastLevel = GameWorld.maxUnlockedLevel();
                                    if (GameWorld.completedCount > 0)
                                    {
                                        lastLevel = 8;
                                    }
                                    if (GameWorld.currentLevel < lastLevel - 1)
                                    {
                                        resetCutscenePlayback();
                                        GameWorld.currentLevel = GameWorld.nextLevel;
                                        GameManager.startGame();
                                    }
                                    else
                                    {
                                        GameManager.startMenu();
                                    }
                                }
                                else
                                {
                                    // In other play, level 7 ends the run. The text page at step 1
                                    // appears only when allLevelsDone is set and completedCount is
                                    // at most 1; otherwise the menu returns. Finishing any other
                                    // level starts the next one.
                                    if (GameWorld.currentLevel == 7)
                                    {
                                        if (GameWorld.allLevelsDone && GameWorld.completedCount <= 1)
                                        {
                                            GameWorld.statsStep = 1;
                                        }
                                        else
                                        {
                                            GameManager.startMenu();
                                        }
                                    }
                                    else
                                    {
                                        resetCutscenePlayback();
                                        GameWorld.currentLevel = GameWorld.nextLevel;
                                        GameManager.startGame();
                                    }
                                }
                            }
                            break;
                        }
                        case 1:
                        {
                            // Key 5 at step 1 sets up a load through state 0 that ends in state
                            // 36, with scriptVars[2] set to 1 when in game.
                            if (ScreenController.isPressed(5))
                            {
                                GameWorld.statsStep++;
                                GameManager.clearStackCounters();
                                GameWorld.setScriptVar(0, 0);
                                GameWorld.setScriptVar(3, 36);
                                if (GameWorld.inGame)
                                {
                                    GameWorld.setScriptVar(2, 1);
                                }
                                GameWorld.setState(0);
                            }
                            break;
                        }
                        // Steps 2 and 3 each use up one update before step 4 returns to the menu.
                        case 2:
                        {
                            GameWorld.statsStep++;
                            break;
                        }
                        case 3:
                        {
                            GameWorld.statsStep++;
                            break;
                        }
                        case 4:
                        {
                            GameManager.startMenu();
                            break;
                        }
                        default:
                            break;
                    }
                }
                if (event == 5) /* EVT_PAINT */
                {
                    switch (GameWorld.statsStep)
                    {
                        // Step 0 paints the time from levelStats[0], the count from levelStats[1]
                        // formatted by formatNumber, and the tier string numbered 57 plus
                        // GameManager.getStatTier().
                        case 0:
                        {
                            GameWorld.setClip(GameWorld.graphics, 0, 0, 320, 240);
                            GameWorld.drawFrame(117, 1, 160, 120);
                            GameWorld.drawTitleText(0, 27, 160, 36, 3);
                            GameWorld.drawString(0, GameWorld.getString(55), 80, 110, 6);
                            GameWorld.drawString(0, GameWorld.formatTime(GameWorld.levelStats[0]), 210, 110, 6);
                            GameWorld.drawString(0, GameWorld.getString(1084).toUpperCase(), 80, 140, 6);
                            GameWorld.drawString(0, ScreenController.formatNumber(GameWorld.levelStats[1]), 210, 140, 6);
                            GameWorld.drawString(0, GameWorld.getString(56), 80, 190, 6);
                            GameWorld.drawString(0, GameWorld.getString(57 + GameManager.getStatTier()), 210, 190, 6);
                            GameWorld.drawBlinkingPrompt(10, 160, 220, 3, 0, 0, 0);
                            return;
                        }
                        // Step 1 paints text 1043 centred on black with a blinking prompt; later
                        // steps draw nothing here.
                        case 1:
                        {
                            GameWorld.clearScreen(0);
                            ScreenController.drawCenteredText(0, 1043, 160, 120, 290, 3);
                            GameWorld.drawBlinkingPrompt(10, 160, 200, 3, 0, 0, 0);
                            break;
                        }
                        default:
                            break;
                    }
                }
                return;
            }
            // Screen 24 toggles music and sound and offers item 1076, which is disabled in game
            // and whenever no saved data exists.
            case 24:
            {
                if (event == 2) /* EVT_INIT */
                {
                    GameWorld.clearMenu();
                    GameWorld.setupMenu(1, GameWorld.optionsMenuItems, 4);
                    GameWorld.setSoftkeys(17, 18, false);
                    if (GameWorld.inGame)
                    {
                        GameWorld.setMenuItemDisabled(1076, true);
                    }
                    else if ( !GameManager.hasSavedData() )
                    {
                        GameWorld.setMenuItemDisabled(1076, true);
                    }
                }
                if (event == 4) /* EVT_UPDATE */
                {
                    GameWorld.updateMenu();
                    int action;
                    if ((action = GameWorld.getMenuAction()) == 18 || action == 5 || action == 11)
                    {
                        if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 9)
                        {
                            GameManager.exitGame();
                        }
                        // Turning music or sound off stops all sounds at once. Turning either on
                        // only sets soundSettingsChanged.
                        if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 64)
                        {
                            if (GameWorld.musicEnabled)
                            {
                                GameWorld.stopAllSounds(0);
                                GameWorld.musicEnabled = false;
                            }
                            else
                            {
                                GameWorld.soundSettingsChanged = true;
                                GameWorld.musicEnabled = true;
                            }
                        }
                        if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 65)
                        {
                            if (GameWorld.soundEnabled)
                            {
                                GameWorld.stopAllSounds(0);
                                GameWorld.soundEnabled = false;
                            }
                            else
                            {
                                GameWorld.soundSettingsChanged = true;
                                GameWorld.soundEnabled = true;
                            }
                        }
                        if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 1076)
                        {
                            GameWorld.openDialog(23);
                        }
                        // Sound 6 confirms every choice except exit id 9.
                        if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) != 9)
                        {
                            GameWorld.playSound(6);
                        }
                    }
                    // Key 19 leaves through GameManager.resetState whatever the menu did this
                    // update.
                    if (ScreenController.isPressed(19))
                    {
                        GameManager.resetState();
                    }
                }
                if (event == 5) /* EVT_PAINT */
                {
                    // The menu is drawn at 180 when the state at stateStackTop is 13, and at 160
                    // otherwise.
                    if (GameWorld.stateStack[GameWorld.stateStackTop] == 13)
                    {
                        GameWorld.drawMenu(180);
                    }
                    else
                    {
                        GameWorld.drawMenu(160);
                    }
                    GameWorld.drawSoftkeys();
                }
                return;
            }
            // Screen 28 is the menu that game-over screen 10 opens on its first update.
            case 28:
            {
                // When entered while state 10 is active, the game-over paint runs once with
                // GameWorld.graphics pointed at the back buffer, so its darkened frame is drawn
                // into bufferGraphics. The screen's Graphics is put back right after, and the
                // actor registry is reset.
                if (event == 0 && GameWorld.isInState(10))
                {
                    Graphics screenGraphics;
                    screenGraphics = GameWorld.graphics;
                    GameWorld.graphics = GameWorld.bufferGraphics;
                    ScreenController.handleGameOverEvent(5);
                    GameWorld.graphics = screenGraphics;
                    ActorRegistry.reset();
                }
                if (event == 2) /* EVT_INIT */
                {
                    GameWorld.clearMenu();
                    GameWorld.setupMenu(8, GameWorld.quitMenuItems, 4);
                    // With stored data and hasTwoRecords false, item index 1 starts highlighted;
                    // otherwise item 46 is disabled.
                    if (GameManager.hasStoredData() && !GameManager.hasTwoRecords())
                    {
                        GameWorld.menuSelection = 1;
                    }
                    else
                    {
                        GameWorld.setMenuItemDisabled(46, true);
                    }
                    GameWorld.setSoftkeys(17, -1, false);
                }
                if (event == 4) /* EVT_UPDATE */
                {
                    GameWorld.updateMenu();
                    int action;
                    if ((action = GameWorld.getMenuAction()) == 18 || action == 5 || action == 11)
                    {
                        if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 3)
                        {
                            GameManager.startMenu();
                        }
                        if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 46)
                        {
                            // Item 46 reloads the stored bytes and resumes state 9 with the player
                            // respawned and level music requested, but only when a checkpoint was
                            // reached. Without one it returns to the main menu.
                            if ( GameManager.hasStoredData() && GameWorld.checkpointReached )
                            {
                                ScreenController.loadSaveData();
                                GameWorld.playLevelMusic = true;
                                GameWorld.setState(9);
                                GameWorld.player.respawn();
                            }
                            else
                            {
                                GameManager.startMenu();
                            }
                        }
                        if ((GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) == 1024)
                        {
                            GameWorld.openDialog(6);
                        }
                    }
                }
                if (event == 5) /* EVT_PAINT */
                {
                    GameWorld.clearScreen(0);
                    GameWorld.drawMenu(120);
                    GameWorld.drawSoftkeys();
                }
                return;
            }
            // Screen 29 sets forceRedraw on entry, resets the actor registry on exit and leaves on
            // key 19.
            case 29:
            {
                if (event == 0) /* EVT_ENTER */
                {
                    Actor.forceRedraw = true;
                }
                if (event == 1) /* EVT_EXIT */
                {
                    ActorRegistry.reset();
                }
                if (event == 4 /* EVT_UPDATE */ && ScreenController.isPressed(19))
                {
                    GameManager.resetState();
                }
                if (event == 5) /* EVT_PAINT */
                {
                    int spriteId = GameWorld.player.graphicsId;
                    // frameCount() - 1 selects the last frame of whichever sprite the player
                    // currently uses; it is drawn at (50,100) with frame 1 of sprite 120 beside
                    // it.
                    GameWorld.drawSpriteAnim(spriteId, GameWorld.sprites[spriteId].frameCount() - 1, GameWorld.currentTime, 50, 100, 0);
                    GameWorld.drawSpriteAnim(120, 1, GameWorld.currentTime, -20, 149, 0);
                }
                return;
            }
            case 31:
                return;
            // Screen 34 picks the difficulty: the highlighted index becomes the difficulty value,
            // so the order of the items defines the values. loadResource later keeps only kind-22
            // objects whose params[0] does not exceed it.
            case 34:
            {
                if (event == 2) /* EVT_INIT */
                {
                    GameWorld.clearMenu();
                    GameWorld.setupMenu(7, GameWorld.difficultyMenuItems, 4);
                    GameWorld.setSoftkeys(17, 18, false);
                }
                if (event == 4) /* EVT_UPDATE */
                {
                    GameWorld.updateMenu();
                    int action;
                    if ((action = GameWorld.getMenuAction()) == 18 || action == 5 || action == 11)
                    {
                        GameWorld.playSound(6);
                        GameWorld.difficulty = GameWorld.menuSelection;
                        GameManager.startGame();
                    }
                    if (ScreenController.isPressed(19))
                    {
                        GameManager.resetState();
                    }
                }
                if (event == 5) /* EVT_PAINT */
                {
                    GameWorld.drawMenu(170);
                    GameWorld.drawSoftkeys();
                }
                return;
            }
            // Screen 36 scrolls a wrapped text upward inside a clip covering y 65 to 200.
            case 36:
            {
                if (event == 0) /* EVT_ENTER */
                {
                    GameWorld.scrollY = 200;
                    GameWorld.aboutText = GameWorld.getString(1071);
                    String appProperty;
                    int index;
                    // If the application property MIDlet-Version exists and the text contains
                    // X.X.X, those five characters are replaced by the property value; index + 5
                    // skips exactly the placeholder.
                    if ((appProperty = ((MIDlet)GameWorld.midlet).getAppProperty("MIDlet-Version")) != null && (index = GameWorld.aboutText.indexOf("X.X.X")) >= 0)
                    {
                        GameWorld.aboutText = new StringBuffer().append(GameWorld.aboutText.substring(0, index)).append(appProperty).append(GameWorld.aboutText.substring(index + 5)).toString();
                    }
                    // The text is wrapped to 310 pixels once on entry, and aboutLineCount gives
                    // the height used to detect when it has scrolled out.
                    GameWorld.aboutText = GameWorld.wrapString(GameWorld.fonts[0], GameWorld.aboutText, 310);
                    GameWorld.aboutLineCount = GameWorld.countLines(GameWorld.aboutText);
                    GameWorld.setSoftkeys(-1, 18, false);
                }
                if (event == 4) /* EVT_UPDATE */
                {
                    if (ScreenController.isPressed(19))
                    {
                        // Key 19 in game enters state 18 while SoundPlayer is running and
                        // otherwise returns to the main menu; outside a game, resetState leaves
                        // instead.
                        if (GameWorld.inGame)
                        {
                            if (SoundPlayer.isRunning())
                            {
                                GameWorld.setState(18);
                            }
                            else
                            {
                                GameManager.startMenu();
                            }
                            return;
                        }
                        GameManager.resetState();
                    }
                    else
                    {
                        int textHeight = GameWorld.getTextHeight(0, GameWorld.aboutLineCount);
                        // Key 1 pushes the text down 4 pixels, key 2 moves it up 4, and with
                        // neither held it drifts up 1 pixel per update.
                        if (ScreenController.isHeld(1))
                        {
                            GameWorld.scrollY += 4;
                        }
                        else if (ScreenController.isHeld(2))
                        {
                            GameWorld.scrollY -= 4;
                        }
                        else
                        {
                            --GameWorld.scrollY;
                        }
                        // scrollY never exceeds 200, the bottom of the clip. Once the text's
                        // bottom edge rises above y 65 it jumps back to 200; with textHeight 300,
                        // scrollY -236 gives 64 and the scroll starts over.
                        if (GameWorld.scrollY > 200)
                        {
                            GameWorld.scrollY = 200;
                        }
                        else if (GameWorld.scrollY + textHeight < 65)
                        {
                            GameWorld.scrollY = 200;
                        }
                    }
                }
                if (event == 5) /* EVT_PAINT */
                {
                    GameWorld.drawFrame(117, 1, 160, 120);
                    GameWorld.drawSoftkeys();
                    GameWorld.drawArrow(160, 60, 16, 0xFF0000);
                    GameWorld.drawArrow(160, 205, 32, 0xFF0000);
                    GameWorld.drawTitleText(0, 1034, 160, 36, 3);
                    GameWorld.setClip(GameWorld.graphics, 0, 65, 320, 135);
                    GameWorld.setFontColor(0, 0);
                    GameWorld.fonts[0].drawSubstring(GameWorld.graphics, GameWorld.aboutText, 160, GameWorld.scrollY, 17, 0, GameWorld.aboutText.length());
                }
                return;
            }
            // Screen 37 pages through eight texts, 1062 to 1069, using keys 3 and 4.
            case 37:
            {
                if (event == 0) /* EVT_ENTER */
                {
                    GameWorld.pageIndex = 0;
                    GameWorld.setSoftkeys(-1, 18, false);
                    GameWorld.scrollY = -8;
                }
                if (event == 4) /* EVT_UPDATE */
                {
                    if (ScreenController.isPressed(19))
                    {
                        GameManager.resetState();
                    }
                    else
                    {
                        if (ScreenController.isPressed(3))
                        {
                            GameWorld.pageIndex--;
                        }
                        else if (ScreenController.isPressed(4))
                        {
                            GameWorld.pageIndex++;
                        }
                        // pageIndex wraps in both directions: -1 becomes 7 and 8 becomes 0. Only
                        // one step happens per update, so these two tests cover every case.
                        if (GameWorld.pageIndex < 0)
                        {
                            GameWorld.pageIndex += 8;
                        }
                        if (GameWorld.pageIndex >= 8)
                        {
                            GameWorld.pageIndex %= 8;
                        }
                    }
                }
                if (event == 5) /* EVT_PAINT */
                {
                    GameWorld.setClip(GameWorld.graphics, 0, 0, 320, 240);
                    GameWorld.drawFrame(117, 1, 160, 120);
                    GameWorld.setFontColor(0, 0);
                    GameWorld.drawTitleText(0, 1033, 160, 36, 3);
                    ScreenController.drawCenteredText(0, 1062 + GameWorld.pageIndex, 160, 128, 310, 3);
                    // The page counter is one-based, so index 0 shows 1/8.
                    GameWorld.drawString(0, new StringBuffer().append(1 + GameWorld.pageIndex).append("/").append(8).toString(), 160, 220, 3);
                    GameWorld.drawSoftkeys();
                    GameWorld.drawArrow(130, 220, 4, 0x00F0F0);
                    GameWorld.drawArrow(190, 220, 8, 0x00F0F0);
                }
                return;
            }
            // Screen 38 hands input to SoundPlayer until SoundPlayer.update returns true. It then
            // loads back to state 5 with the simple loading bar.
            case 38:
            {
                if (event == 0) /* EVT_ENTER */
                {
                    GameWorld.startExtraMode();
                }
                if (event == 4 /* EVT_UPDATE */ && SoundPlayer.update(GameWorld.getKeyState()))
                {
                    GameManager.clearStackCounters();
                    GameWorld.setScriptVar(0, 4);
                    GameWorld.setScriptVar(3, 5);
                    GameWorld.setState(0);
                    GameWorld.simpleLoadingBar = true;
                }
                if (event == 5 /* EVT_PAINT */)
                {
                    SoundPlayer.paint(GameWorld.graphics);
                }
                // This case ends with break, which leaves the method just as the returns in the
                // other cases do.
                break;
            }
            default:
                break;
        }
    }

    /**
     * Screen 8 lists the levels. Menu item index k is level k with id k + 1054, and only levels
     * below the unlocked count stay enabled.
     */
    private static void handleLevelSelectEvent(int event)
    {
        if (event == 2) /* EVT_INIT */
        {
            GameWorld.clearMenu();
            GameWorld.setupMenu(6, GameWorld.levelMenuItems, 4);
            GameWorld.setSoftkeys(17, 18, false);
            // unlocked is maxUnlockedLevel, or 11 after any completion. Item 0 is never disabled;
            // index k is disabled when k is at least unlocked, so unlocked 3 leaves levels 0, 1
            // and 2 selectable.
            int unlocked = GameWorld.maxUnlockedLevel();
            if (GameWorld.completedCount > 0)
            {
                unlocked = 11;
            }
            for (int level = 1; level < GameWorld.levelMenuItems.length; ++level)
            {
                if (unlocked <= level)
                {
                    GameWorld.setMenuItemDisabled(level + 1054, true);
                }
            }
        }
        if (event == 4) /* EVT_UPDATE */
        {
            GameWorld.updateMenu();
            int action;
            if ((action = GameWorld.getMenuAction()) == 19)
            {
                GameManager.resetState();
            }
            if (action == 18 || action == 5 || action == 11)
            {
                GameWorld.playSound(6);
                // The level is recovered from the masked menu id: id 1057 gives level 3.
                GameWorld.currentLevel = (GameWorld.menuItemIds[GameWorld.menuSelection] & 0xFFFFFFF) - 1054;
                // After a completion the player picks a difficulty on screen 34; before any
                // completion the level starts directly at difficulty 0.
                if (GameWorld.completedCount > 0)
                {
                    GameWorld.openScreen(34);
                }
                else
                {
                    GameWorld.difficulty = 0;
                    GameManager.startGame();
                }
            }
            if (ScreenController.isPressed(19))
            {
                GameManager.resetState();
            }
        }
        if (event == 5) /* EVT_PAINT */
        {
            GameWorld.drawMenu(160);
            GameWorld.drawSoftkeys();
        }
    }

    /**
     * Runs EntityBehaviors.updateZoneOwner on each non-null slot of the current object array. The
     * loader calls it once when gameplay starts.
     */
    private static void updateZoneOwners()
    {
        for (Actor actor : GameWorld.objects)
        {
            if (actor != null)
            {
                EntityBehaviors.updateZoneOwner( actor );
            }
        }
    }

    /**
     * Runs one object pass per update: visibleObjects is rebuilt, objects in range are filed into
     * GameWorld.layers, visible objects other than the player are updated, and the player is
     * updated last. The player's position is saved first in Actor.lastPlayerPos. handleGameEvent
     * calls updateCamera before this, so the camera compares the player's position with the one
     * saved during the previous pass.
     */
    private static void updateObjects()
    {
        Actor[] objects = GameWorld.objects;
        GameWorld.visibleObjects.clear();
        int count = objects.length;
        // Per-pass Actor counters and flags are reset before any object update can set them again.
        Actor.interactionFound = false;
        Actor.attackHit = false;
        Actor.enemyCount = 0;
        Actor.specialCount = 0;
        Actor.itemCount = 0;
        Actor.playerHidden = false;
        Actor.lastPlayerPos[0] = GameWorld.player.position[0];
        Actor.lastPlayerPos[1] = GameWorld.player.position[1];
        for (int i = 0; i < count; ++i)
        {
            Actor actor = objects[i];
            if (objects[i] != null)
            {
                int z = actor.layer;
                boolean onScreen;
                // Objects on screen join visibleObjects. Objects in draw range, and on-screen
                // objects of type 11, are filed into a layer; those among them that are off screen
                // only advance their animation.
                if (onScreen = EntityBehaviors.isOnScreen( actor ))
                {
                    GameWorld.visibleObjects.add(actor);
                }
                if ((onScreen && actor.typeId == 11) || EntityBehaviors.isInDrawRange( actor ))
                {
                    if ( !onScreen )
                    {
                        EntityBehaviors.advanceAnimation( actor );
                    }
                    // Layers 11, 17 and 18 are kept sorted through insertSorted, with 18 merged
                    // into 17. Other layers are appended in the order of the objects array. The
                    // ids of type-82 objects in the sorted layers are recorded in
                    // Actor.specialIds.
                    if (z == 11 || z == 17 || z == 18)
                    {
                        if (z == 18)
                        {
                            insertSorted(17, actor);
                        }
                        else
                        {
                            insertSorted(z, actor);
                        }
                        if (actor.typeId == 82)
                        {
                            Actor.specialIds[Actor.specialCount++] = actor.id;
                        }
                    }
                    else
                    {
                        GameWorld.layers[actor.layer].add(actor);
                    }
                }
            }
        }
        ActorRegistry.rebuildIndex();
        int visibleCount = GameWorld.visibleObjects.count;
        // With hideEffects on, objects that have flag 4 or are of type 73 or 41 are removed from
        // visibleObjects. The scan runs backwards so that removeAt does not shift entries still
        // waiting to be checked.
        if (Actor.hideEffects)
        {
            for (int k = visibleCount - 1; k >= 0; --k)
            {
                Actor actor;
                if ((actor = (Actor) GameWorld.visibleObjects.get(k)).hasFlag(4) || actor.typeId == 73 || actor.typeId == 41)
                {
                    GameWorld.visibleObjects.removeAt(k);
                }
            }
        }
        int remaining = GameWorld.visibleObjects.count;
        for (int l = 0; l < remaining; ++l)
        {
            Actor actor;
            // Every visible object except the player gets update(2) here, while tickTimers runs
            // for each visible object, the player included.
            if ((actor = (Actor) GameWorld.visibleObjects.get(l)).id != GameWorld.player.id)
            {
                actor.update(2);
            }
            EntityBehaviors.tickTimers(actor);
        }
        // In scroll mode the player is held inside a box relative to the camera: x from cameraX+30
        // to cameraX+290 and y from cameraY+80 to cameraY+152. setPosition then applies the
        // clamped coordinates.
        if (GameWorld.scrollMode)
        {
            if (GameWorld.player.position[0] <= GameWorld.cameraX + 30)
            {
                GameWorld.player.position[0] = GameWorld.cameraX + 30;
            }
            if (GameWorld.player.position[1] <= GameWorld.cameraY + 80)
            {
                GameWorld.player.position[1] = GameWorld.cameraY + 80;
            }
            if (GameWorld.player.position[1] >= GameWorld.cameraY + 208 - 56)
            {
                GameWorld.player.position[1] = GameWorld.cameraY + 208 - 56;
            }
            if (GameWorld.player.position[0] >= GameWorld.cameraX + 320 - 30)
            {
                GameWorld.player.position[0] = GameWorld.cameraX + 320 - 30;
            }
            GameWorld.player.setPosition( GameWorld.player.position[0], GameWorld.player.position[1], false);
        }
        // The player gets update(2) once per pass, after the scroll clamp and whether it is
        // visible or not.
        GameWorld.player.update(2);
        EntityBehaviors.tickTimers( GameWorld.player);
        // redrawCounter restarts, and objectsUpdated records that this pass ran.
        GameWorld.redrawCounter = 0;
        GameWorld.objectsUpdated = true;
    }

    /* Inserts the object into the layer list, kept ordered by y and then by x. */
    public static void insertSorted(int z, Actor e)
    {
        ObjectList list = GameWorld.layers[z];
        // An empty list takes the actor directly, because the search below needs at least one
        // element.
        if (list.count == 0)
        {
            list.add(e);
            return;
        }
        int y = e.position[1];
        int low = 0;
        int high = list.count - 1;
        int mid;
        int midY;
        // This is a binary search on y. low and high move to mid itself rather than mid±1, so the
        // loop stops when mid has the same y or when low and high are adjacent or equal. mid
        // starts at high >> 1 and afterwards is (low + high) >> 1.
        for (mid = high >> 1; (midY = ((Actor) list.get(mid)).position[1]) != y && Math.abs(low - high) > 1; mid = low + high >> 1)
        {
            if (midY < y)
            {
                low = mid;
            }
            else
            {
                high = mid;
            }
        }
        // index is the exact match, or otherwise low if low's y is not below the new y, else high.
        // Example: with ys 5 and 9, a new y of 7 gives index 1 and an insert before 9. A new y of
        // 12 also gives index 1, but 12 > 9, so the actor is appended.
        int index = midY == y ? mid : (((Actor) list.get(low)).position[1] >= y ? low : high);
        int indexY = ((Actor) list.get(index)).position[1];
        int newY;
        if ((newY = e.position[1]) < indexY)
        {
            list.insert(e, index);
            return;
        }
        // On equal y only the element at index is compared: an actor with larger x goes before it,
        // otherwise right after it, or at the end when that element is last. Example: with an
        // element at (40,50), a new one at (60,50) is placed before it.
        if (newY == indexY)
        {
            int indexX = ((Actor) list.get(index)).position[0];
            if (e.position[0] > indexX)
            {
                list.insert(e, index);
                return;
            }
            if (index == list.count - 1)
            {
                list.add(e);
                return;
            }
            list.insert(e, index + 1);
            return;
        }
        list.add(e);
    }

    /**
     * During cutscene state 11, moves the camera so the focused track's object sits at screen
     * point (160,102); without a focus target nothing happens. smoothFocus chooses between an
     * immediate jump and a speed-limited step, and clampCamera runs after either.
     */
    private static void aimAtTarget()
    {
        if (!GameWorld.isInState(11))
        {
            return;
        }
        if (GameWorld.focusTarget == -1)
        {
            return;
        }
        // Each track has four header ints, so focusTarget << 2 is the first of them. The low 16
        // bits of that int, read as a short, are the target object id.
        short targetId = (short) GameWorld.currentCutscene.trackHeaders[GameWorld.focusTarget << 2];
        Actor target;
        int mapX = (target = GameWorld.objects[targetId]).position[0];
        int mapY = target.position[1];
        mapX -= 160;
        mapY -= 102;
        if (!GameWorld.smoothFocus)
        {
            ScreenController.setCamera(mapX, mapY, false);
        }
        else
        {
            int[] src = ByteGeometryUtil.makePoint(mapX, mapY, false);
            int[] dst = ByteGeometryUtil.makePoint(GameWorld.cameraFixedX, GameWorld.cameraFixedY, true);
            // The step speed depends on the squared distance in pixels. Beyond 3600 (60 pixels) it
            // is the maximum of 15; closer it blends linearly up from 4. Example: a distance of 30
            // gives 900, a quarter of 3600, so the speed is the minimum plus a quarter of the gap
            // to the maximum.
            int dist2 = (mapX - GameWorld.cameraX) * (mapX - GameWorld.cameraX)
                      + (mapY - GameWorld.cameraY) * (mapY - GameWorld.cameraY);
            int maxSpeed = ByteGeometryUtil.toFixed(15);
            int minSpeed = ByteGeometryUtil.toFixed(4);
            int speed;
            if (dist2 > 3600)
            {
                speed = maxSpeed;
            }
            else
            {
                speed = minSpeed + (maxSpeed - minSpeed) * dist2 / 3600;
            }
            // moveTowards advances the fixed-point camera point towards the target. Only the
            // difference is passed to moveCamera, which updates the fixed-point and integer
            // coordinates together.
            ByteGeometryUtil.moveTowards(dst, speed, src);
            ScreenController.moveCamera(dst[0] - GameWorld.cameraFixedX, dst[1] - GameWorld.cameraFixedY, true);
        }
        GameManager.clampCamera();
    }

    /* Clamps the camera position to the bounds object; returns true when it had to move. */
    private static boolean clampToCameraBounds(int targetX, int targetY)
    {
        // Without a bounds object, or with an inactive one, nothing is clamped.
        if (GameWorld.cameraBounds == null || !GameWorld.cameraBounds.active)
        {
            return false;
        }
        // The bounds rectangle starts at the bounds object's position plus params[0] and
        // params[1], with width params[2] and height params[3]. The view it must fit is 320x204.
        int left = GameWorld.cameraBounds.position[0] + GameWorld.cameraBounds.params[0];
        int top = GameWorld.cameraBounds.position[1] + GameWorld.cameraBounds.params[1];
        int right = GameWorld.cameraBounds.params[2] + left;
        int bottom = GameWorld.cameraBounds.params[3] + top;
        int x = targetX;
        int y = targetY;
        if (targetX < left)
        {
            x = left;
        }
        // Right and bottom are checked after left and top, so an area narrower than the view ends
        // up aligned to its right edge. Example: left 100, right 380 and target 90 first give 100,
        // then 100+320 > 380 moves it to 60.
        if (x + 320 > right)
        {
            x = right - 320;
        }
        if (targetY < top)
        {
            y = top;
        }
        if (y + 204 > bottom)
        {
            y = bottom - 204;
        }
        // Returns false when nothing changed; otherwise the corrected values are left in clampedX
        // and clampedY for the caller.
        if (x == targetX && y == targetY)
        {
            return false;
        }
        GameWorld.clampedX = x;
        GameWorld.clampedY = y;
        return true;
    }

    /**
     * Moves the camera once per update. A positive cameraDelay holds the camera still, and on the
     * update where it reaches zero cameraSpeed is reset to 1 in fixed point. Scroll mode advances
     * by scrollSpeed with optional zone offsets. Otherwise the camera follows the player with a
     * lead offset and moves there immediately or in a speed-limited step, depending on smooth.
     */
    public static void updateCamera(boolean smooth)
    {
        if (GameWorld.cameraDelay > 0)
        {
            if (--GameWorld.cameraDelay == 0)
            {
                GameWorld.cameraSpeed = ByteGeometryUtil.toFixed(1);
            }
            return;
        }
        // The shake offset is cleared here; when a shake is running, updateShake sets it again
        // later in the same update.
        GameWorld.setShakeOffset(0, 0);
        if (GameWorld.scrollMode)
        {
            int oldCameraX = GameWorld.cameraX;
            int baseX = GameWorld.cameraX + GameWorld.scrollSpeed;
            int baseY = 100;
            int targetX;
            int targetY;
            // A camera zone sets the offset for each axis. When params[5] (for x) or params[7]
            // (for y) is 0, params[4] or params[6] is added as a fixed offset; any other mode
            // makes that amount lead in the direction the player moves. camEaseStep restarts at 0,
            // so once the zone is left the offsets start easing back slowly.
            if (GameWorld.cameraZone != null)
            {
                GameWorld.camEaseStep = 0;
                short xMode = GameWorld.cameraZone.params[5];
                short yMode = GameWorld.cameraZone.params[7];
                if (xMode == 0)
                {
                    baseX += GameWorld.cameraZone.params[4];
                }
                else
                {
                    int leadX = Math.abs(GameWorld.cameraZone.params[4]);
                    if (GameWorld.player.isMovingLeft())
                    {
                        GameWorld.camOffsetX = -leadX;
                    }
                    if (GameWorld.player.isMovingRight())
                    {
                        GameWorld.camOffsetX = leadX;
                    }
                }
                if (yMode == 0)
                {
                    baseY = 100 + GameWorld.cameraZone.params[6];
                }
                else
                {
                    int leadY = Math.abs(GameWorld.cameraZone.params[6]);
                    if (GameWorld.player.isMovingDown())
                    {
                        GameWorld.camOffsetY = leadY;
                    }
                    if (GameWorld.player.isMovingUp())
                    {
                        GameWorld.camOffsetY = -leadY;
                    }
                }
                targetX = baseX + GameWorld.camOffsetX;
                targetY = baseY + GameWorld.camOffsetY;
            }
            else
            {
                // Without a zone, an offset is dropped at once when it does not point the same way
                // as the scroll; for x that is scrollSpeed (baseX minus cameraX), for y it is 100
                // minus cameraY. Otherwise the offset shrinks towards zero by camEaseStep, which
                // grows each update, so the return speeds up.
                if ((baseX - GameWorld.cameraX) * GameWorld.camOffsetX <= 0 && GameWorld.camOffsetX != 0)
                {
                    GameWorld.camOffsetX = 0;
                }
                if ((100 - GameWorld.cameraY) * GameWorld.camOffsetY <= 0 && GameWorld.camOffsetY != 0)
                {
                    GameWorld.camOffsetY = 0;
                }
                GameWorld.camOffsetX = ByteGeometryUtil.approach(GameWorld.camOffsetX, GameWorld.camEaseStep, 0);
                GameWorld.camOffsetY = ByteGeometryUtil.approach(GameWorld.camOffsetY, GameWorld.camEaseStep, 0);
                ++GameWorld.camEaseStep;
                targetX = baseX + GameWorld.camOffsetX;
                targetY = 100 + GameWorld.camOffsetY;
            }
            if (clampToCameraBounds(targetX, targetY))
            {
                targetX = GameWorld.clampedX;
                targetY = GameWorld.clampedY;
            }
            // The camera jumps to the target, and the player's x moves by the same amount the
            // camera moved, so the player is carried along with the scroll.
            setCamera(targetX, targetY, false);
            GameManager.clampCamera();
            GameWorld.player.setPosition(GameWorld.player.position[0] + GameWorld.cameraX - oldCameraX, GameWorld.player.position[1], false);
            return;
        }
        // Actor.cameraLocked stops free following entirely; the shake offset has already been
        // reset above.
        if (Actor.cameraLocked)
        {
            return;
        }
        // Free following aims to put the player at screen point (160,127), from the 25-pixel raise
        // plus the 102 centre line. A player at (500,300) gives a base target of (340,173).
        int playerX = GameWorld.player.position[0];
        int centerY = GameWorld.player.position[1] - 25;
        int centerX = playerX - 160;
        centerY -= 102;
        int moved = 0;
        // Leading is switched off in player states 33, 36 and 37. dx and dy are the player's
        // movement since the last object pass.
        int canLead = (GameWorld.player.state != 33 && GameWorld.player.state != 36 && GameWorld.player.state != 37) ? 1 : 0;
        int dy = GameWorld.player.position[1] - Actor.lastPlayerPos[1];
        int dx = GameWorld.player.position[0] - Actor.lastPlayerPos[0];
        // Each direction of movement pushes the offset 8 pixels further, up to 30; moving right
        // for four updates gives 8, 16, 24, 30. moved records that a lead offset changed.
        if (canLead != 0 && dx < 0)
        {
            if ((GameWorld.camOffsetX -= 8) < -30)
            {
                GameWorld.camOffsetX = -30;
            }
            moved = 1;
        }
        if (canLead != 0 && dx > 0)
        {
            if ((GameWorld.camOffsetX += 8) > 30)
            {
                GameWorld.camOffsetX = 30;
            }
            moved = 1;
        }
        if (canLead != 0 && dy < 0)
        {
            if ((GameWorld.camOffsetY -= 8) < -30)
            {
                GameWorld.camOffsetY = -30;
            }
            moved = 1;
        }
        if (canLead != 0 && dy > 0)
        {
            if ((GameWorld.camOffsetY += 8) > 30)
            {
                GameWorld.camOffsetY = 30;
            }
            moved = 1;
        }
        // Moving on only one axis eases the other axis's offset back towards zero by 2 per update.
        if (dy == 0 && dx != 0)
        {
            GameWorld.camOffsetY = ByteGeometryUtil.approach(GameWorld.camOffsetY, 2, 0);
        }
        if (dx == 0 && dy != 0)
        {
            GameWorld.camOffsetX = ByteGeometryUtil.approach(GameWorld.camOffsetX, 2, 0);
        }
        int targetX = centerX + GameWorld.camOffsetX;
        int targetY = centerY + GameWorld.camOffsetY;
        int clamped = 0;
        if (clampToCameraBounds(targetX, targetY))
        {
            targetX = GameWorld.clampedX;
            targetY = GameWorld.clampedY;
            clamped = 1;
        }
        // maxSpeed uses the speed from before this update's increase. cameraSpeed then rises by 1
        // per update up to 14, so after a delay reset it climbs from 1 to 14.
        int speedCap = ByteGeometryUtil.toFixed(14);
        int maxSpeed = Math.min(GameWorld.cameraSpeed, speedCap);
        if ((GameWorld.cameraSpeed += ByteGeometryUtil.toFixed(1)) >= ByteGeometryUtil.toFixed(14))
        {
            GameWorld.cameraSpeed = ByteGeometryUtil.toFixed(14);
        }
        // While cameraShifting is set (a cutscene's exit sets it), an unclamped smooth follow
        // moves only on updates where a lead offset changed, at speed 10, and shifting ends after
        // 40 such moves. An update without a lead change returns before clampCamera.
        if (GameWorld.cameraShifting && smooth && clamped == 0)
        {
            if (moved == 0)
            {
                return;
            }
            maxSpeed = ByteGeometryUtil.toFixed(10);
            if (++GameWorld.shiftCounter >= 40)
            {
                GameWorld.cameraShifting = false;
                GameWorld.shiftCounter = 0;
            }
        }
        // When clamping changed the target, smooth movement uses CAMERA_SNAP_SPEED instead.
        if (smooth && clamped != 0)
        {
            maxSpeed = GameConstants.CAMERA_SNAP_SPEED;
        }
        if ( !smooth )
        {
            setCamera(targetX, targetY, false);
        }
        else
        {
            // The smooth step uses the same distance blend as aimAtTarget, but between 6 and
            // maxSpeed. Example: a squared distance of 1800 gives the minimum plus half the gap.
            int[] src = ByteGeometryUtil.makePoint(targetX, targetY, false);
            int[] dst = ByteGeometryUtil.makePoint(GameWorld.cameraFixedX, GameWorld.cameraFixedY, true);
            int dist2 = (targetX - GameWorld.cameraX) * (targetX - GameWorld.cameraX) + (targetY - GameWorld.cameraY) * (targetY - GameWorld.cameraY);
            int minSpeed = ByteGeometryUtil.toFixed(6);
            int speed;
            if (dist2 > 3600)
            {
                speed = maxSpeed;
            }
            else
            {
                speed = minSpeed + (maxSpeed - minSpeed) * dist2 / 3600;
            }
            ByteGeometryUtil.moveTowards(dst, speed, src);
            moveCamera(dst[0] - GameWorld.cameraFixedX, dst[1] - GameWorld.cameraFixedY, true);
        }
        GameManager.clampCamera();
    }

    /**
     * Applies one frame of screen shake per call. Mode 0 scales the amplitude through cosScaled
     * over the run and stops at the end; other modes keep the full amplitude and repeat until
     * shakeDuration is set to 0.
     */
    private static void updateShake()
    {
        if (GameWorld.shakeDuration == 0)
        {
            GameWorld.setShakeOffset(0, 0);
            return;
        }
        boolean decaying = GameWorld.shakeMode == 0;
        int offset = GameWorld.shakeAmplitude;
        if (decaying)
        {
            // angle runs from shakePeriod at frame 0 down to 0 at the last frame. With period 8
            // and duration 4, frames 0 to 4 give 8, 6, 4, 2, 0.
            int angle = GameWorld.shakePeriod * (GameWorld.shakeDuration - GameWorld.shakeFrame) / GameWorld.shakeDuration;
            offset = Math.abs(ByteGeometryUtil.cosScaled(angle, GameWorld.shakeAmplitude));
        }
        // Odd frames flip the sign, so the horizontal offset alternates sides; the vertical offset
        // comes from randomRange(-2, 2).
        if (GameWorld.shakeFrame % 2 == 1)
        {
            offset = -offset;
        }
        GameWorld.setShakeOffset(offset, GameWorld.randomRange(-2, 2));
        // Frames 0 through shakeDuration are all applied, so a duration of 4 shakes for five
        // updates before mode 0 clears it.
        if (++GameWorld.shakeFrame > GameWorld.shakeDuration)
        {
            if (decaying)
            {
                GameWorld.shakeDuration = 0;
                return;
            }
            GameWorld.shakeFrame = 0;
        }
    }

    /**
     * Handles gameplay state 9. Update runs in a fixed order: camera, objects, banner, then either
     * a queued cutscene or the shake. Paint draws the world, overlay bars and letterbox unless
     * skipPaint suppresses them for one paint.
     */
    private static void handleGameEvent(int event)
    {
        if (event == 0) /* EVT_ENTER */
        {
            GameWorld.setSoftkeys(-1, -1, false);
            GameManager.resetTimers();
            // The 20 layer lists are created once and reused on later entries.
            if (GameWorld.layers == null)
            {
                GameWorld.layers = new ObjectList[20];
                for (int i = 0; i < 20; ++i)
                {
                    GameWorld.layers[i] = new ObjectList();
                }
            }
            GameWorld.partialRedraw = false;
            // startupFrames makes the next ten paints use the full-screen clip even if
            // partialRedraw has been set.
            GameWorld.startupFrames = 10;
        }
        if (event == 2) /* EVT_INIT */
        {
            GameWorld.partialRedraw = false;
        }
        if (event == 4) /* EVT_UPDATE */
        {
            // Level music starts on the first update after playLevelMusic is set; levelMusic gives
            // an index for the current level, which musicIds turns into a sound id.
            if (GameWorld.playLevelMusic)
            {
                GameWorld.playSound(GameWorld.musicIds[GameWorld.levelMusic[GameWorld.currentLevel]]);
                GameWorld.playLevelMusic = false;
            }
            updateCamera(true);
            updateObjects();
            updateBanner();
            // When items are queued and no skip is pending, one is taken and cutscene state 11
            // begins; the shake step is skipped for that update.
            if (GameManager.hasQueuedItems() && !GameWorld.skipRequested)
            {
                GameManager.pollQueuedEntity();
                GameWorld.setState(11);
                return;
            }
            ScreenController.updateShake();
        }
        if (event == 5) /* EVT_PAINT */
        {
            if (GameWorld.startupFrames > 0)
            {
                --GameWorld.startupFrames;
                GameWorld.partialRedraw = false;
            }
            // partialRedraw limits drawing to rows 32 to 223.
            if (GameWorld.partialRedraw)
            {
                GameWorld.setClip(GameWorld.graphics, 0, 32, 320, 192);
            }
            else
            {
                GameWorld.setClip(GameWorld.graphics, 0, 0, 320, 240);
            }
            if (!GameWorld.skipPaint)
            {
                GameManager.drawWorld();
                GameManager.updateAndRender();
                if (GameWorld.player != null)
                {
                    int barY = 50;
                    // An overlay actor gets a bar when its params[5] is 0 and params[4] is above
                    // 1, and it is active or not in animation 2. Bars are stacked 16 pixels apart
                    // starting at y 50.
                    for (int i = 0; i < Actor.overlayCount; ++i)
                    {
                        Actor actor;
                        if (((actor = GameWorld.objects[Actor.overlayIds[i]]).active || actor.animation != 2) && actor.params[5] == 0 && actor.params[4] > 1)
                        {
                            GameWorld.drawObjectBar(barY, actor);
                            barY += 16;
                        }
                    }
                }
                // barFrames counts paints up to 6, and cutscene entry resets it to 0.
                if (++GameWorld.barFrames > 6)
                {
                    GameWorld.barFrames = 6;
                }
                ScreenController.updateLetterbox(true);
            }
            // The overlay image and softkeys are drawn even on a paint whose world drawing was
            // skipped, and skipPaint is cleared for the next paint.
            GameManager.drawOverlayImage();
            GameWorld.skipPaint = false;
            GameWorld.drawSoftkeys();
        }
    }

    /**
     * Handles game-over state 10. Its first update opens screen 28 at once. Paint darkens the
     * frame with fadeAlpha, which event 6 raises over 40 transition frames.
     */
    private static void handleGameOverEvent(int event)
    {
        if (event == 0) /* EVT_ENTER */
        {
            GameWorld.player.actionTimer = 0;
            GameWorld.stopAllSounds(0);
            GameWorld.playSound(1);
        }
        if (event == 4) /* EVT_UPDATE */
        {
            GameWorld.openScreen(28);
        }
        if (event == 5) /* EVT_PAINT */
        {
            if (GameWorld.graphics == null)
            {
                return;
            }
            GameManager.popSlot();
            GameWorld.setClip(GameWorld.graphics, 0, 0, 320, 240);
            // fadeAlpha goes into the top byte of an ARGB colour whose RGB part is black;
            // fadeAlpha 128 gives 0x80000000.
            GameWorld.fillAlphaRect(0, 0, 320, 240, GameWorld.fadeAlpha << 24);
            GameWorld.player.update(3);
        }
        // The assignment inside the test updates transitionInActive on every event 6, but the fade
        // is recomputed only while transitionFrame is at most 40. Frame 20 gives 127 and frame 40
        // gives 255.
        if (event == 6 && (GameWorld.transitionInActive = (GameWorld.transitionFrame <= 40)))
        {
            GameWorld.fadeAlpha = 255 * GameWorld.transitionFrame / 40;
        }
    }

    /**
     * Finds the block whose first two bytes, read as a little-endian number, equal targetId; bytes
     * 0x2C, 0x01 give 300. Blocks are expected in ascending order, so the scan stops at the first
     * larger id, and null is returned when none matches.
     */
    private static byte[] findBlockById(byte[][] data, int targetId)
    {
        int length = data.length;
        for (int i = 0; i < length; ++i)
        {
            byte[] block;
            int blockId;
            if ((blockId = ((block = data[i])[0] & 0xFF) + ((block[1] & 0xFF) << 8)) == targetId)
            {
                return block;
            }
            if (blockId > targetId)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Clears the cutscene text, focus and time, and sets the command cursor to track 0 at offset
     * 2, the first command byte after a block's two-byte time.
     */
    public static void resetCutscenePlayback()
    {
        GameWorld.cutsceneTextId = -1;
        GameWorld.focusTarget = -1;
        GameWorld.cutsceneTime = 0;
        GameWorld.trackIndex = 0;
        GameWorld.trackOffset = 2;
    }

    /**
     * Draws top and bottom bars at the current height, then moves barHeight one step towards 6
     * when barsVisible is set or towards 0 otherwise, so the change shows on the next paint.
     * Heights 0 to 6 map to 0 to 24 pixels; barHeight 3 draws 12-pixel bars.
     */
    private static void updateLetterbox(boolean b)
    {
        if (GameWorld.barHeight > 0)
        {
            int topHeight = 24 * GameWorld.barHeight / 6;
            int bottomHeight = 24 * GameWorld.barHeight / 6;
            GameWorld.fillRect(0, 0, 320, topHeight, 0);
            GameWorld.fillRect(0, 240 - bottomHeight, 320, bottomHeight, 0);
        }
        if (GameWorld.barsVisible)
        {
            ++GameWorld.barHeight;
            if (6 <= GameWorld.barHeight)
            {
                GameWorld.barHeight = 6;
                return;
            }
        }
        else if (--GameWorld.barHeight < 0)
        {
            GameWorld.barHeight = 0;
        }
    }

    /* Runs the current cutscene: interpolated track values plus the command blocks of the current time. */
    private static void handleCutsceneEvent(int event)
    {
        // Every event is ignored while there is no current cutscene.
        if (GameWorld.currentCutscene == null)
        {
            return;
        }
        int[] headers = GameWorld.currentCutscene.trackHeaders;
        // Entry resets playback and sets each track's starting state. A track header holds the
        // kind in its upper 16 bits and a signed target id in its lower 16. State is kept in
        // value/time pairs: slot k uses entries 2k and 2k+1, and -1 means unset.
        if (event == 0) /* EVT_ENTER */
        {
            GameWorld.dialogFresh = true;
            GameWorld.focusTarget = -1;
            GameWorld.cutsceneTime = 0;
            GameWorld.trackIndex = 0;
            GameWorld.trackOffset = 2;
            // noCameraTrack stays true only when no track is of kind 1 and no kind-2 track targets
            // the player.
            int trackCount = headers.length / 4;
            GameWorld.noCameraTrack = true;
            for (int i = 0; i < trackCount; ++i)
            {
                for (int j = 0; j < GameWorld.trackState[i].length; ++j)
                {
                    GameWorld.trackState[i][j] = -1;
                }
            }
            for (int i = 0; i < trackCount; ++i)
            {
                int header;
                int kind;
                if ((kind = (header = headers[i << 2]) >> 16 & 0xffff) == 1)
                {
                    GameWorld.noCameraTrack = false;
                }
                short targetId = (short) header;
                if (kind == 2 && GameWorld.player != null && targetId == GameWorld.player.id)
                {
                    GameWorld.noCameraTrack = false;
                }
                // A negative target means the camera. A kind-1 track starts from the current
                // camera position in slots 0 and 1, the current fadeLevel in slot 6 and zero in
                // slots 2 to 5, all at time 0.
                if (targetId < 0)
                {
                    if (kind == 1)
                    {
                        GameWorld.trackState[i][ 0] = GameWorld.cameraX;
                        GameWorld.trackState[i][ 1] = 0;
                        GameWorld.trackState[i][ 2] = GameWorld.cameraY;
                        GameWorld.trackState[i][ 3] = 0;
                        GameWorld.trackState[i][12] = GameWorld.fadeLevel;
                        GameWorld.trackState[i][13] = 0;
                        GameWorld.trackState[i][ 4] = 0;
                        GameWorld.trackState[i][ 5] = 0;
                        GameWorld.trackState[i][ 6] = 0;
                        GameWorld.trackState[i][ 7] = 0;
                        GameWorld.trackState[i][ 8] = 0;
                        GameWorld.trackState[i][ 9] = 0;
                        GameWorld.trackState[i][10] = 0;
                        GameWorld.trackState[i][11] = 0;
                    }
                }
                else
                {
                    // An object track starts from the object's position in slots 0 and 1, its
                    // alpha in slot 7 and its tint in slot 8.
                    Actor trackActor = GameWorld.objects[targetId];
                    GameWorld.trackState[i][ 0] = trackActor.position[0];
                    GameWorld.trackState[i][ 1] = 0;
                    GameWorld.trackState[i][ 2] = trackActor.position[1];
                    GameWorld.trackState[i][ 3] = 0;
                    GameWorld.trackState[i][16] = trackActor.tint;
                    GameWorld.trackState[i][17] = 0;
                    GameWorld.trackState[i][14] = trackActor.alpha;
                    GameWorld.trackState[i][15] = 0;
                }
            }
            GameWorld.barsVisible = true;
            GameWorld.barsEnabled = true;
            GameWorld.waitDisabled = false;
            GameWorld.barHeight = 0;
            GameWorld.player.stopMovement();
            int[] trackHeaders = GameWorld.currentCutscene.trackHeaders;
            byte[][][] tracks = GameWorld.currentCutscene.tracks;
            int count = trackHeaders.length / 4;
            // maxTime is the latest key time over all tracks; a cutscene whose keys end at time 1
            // or earlier counts as static.
            int maxTime = 0;
            for (int i = 0; i < count; ++i)
            {
                maxTime = Math.max(maxTime, GameWorld.getMaxTime(tracks[i]));
            }
            // A non-static cutscene with a camera track or a player track shows letterbox bars,
            // restarts barFrames, resets input and puts the player in state 33 unless its type is
            // 46. Otherwise the bars are turned off and the world keeps updating during the
            // cutscene.
            if ( !(GameWorld.cutsceneStatic = (maxTime <= 1)) && !GameWorld.noCameraTrack)
            {
                GameManager.stepHudSlide();
                GameWorld.barFrames = 0;
                if (GameWorld.player.typeId != 46)
                {
                    GameWorld.player.setState(33);
                }
                GameWorld.resetInput();
            }
            else
            {
                GameWorld.barsVisible = false;
                GameWorld.barsEnabled = false;
            }
            GameManager.resetTimers();
        }
        // Exit sets cameraShifting, so updateCamera moves back to the player at speed 10.
        if (event == 1) /* EVT_EXIT */
        {
            GameWorld.currentCutscene = null;
            GameWorld.barsVisible = false;
            GameWorld.cameraShifting = true;
        }
        // Update has two phases: key interpolation for every enabled track, then execution of the
        // commands in the blocks for the current time. If a command waits, the update returns
        // early and time does not advance.
        if (event == 4) /* EVT_UPDATE */
        {
            ScreenController.aimAtTarget();
            if (!GameWorld.cutsceneStatic && !GameWorld.noCameraTrack)
            {
                GameManager.stepHudSlide();
            }
            int[] trackHeaders = GameWorld.currentCutscene.trackHeaders;
            byte[][][] tracks = GameWorld.currentCutscene.tracks;
            int trackCount = trackHeaders.length / 4;
            int finished = 1;
            for (int track = 0; track < trackCount; ++track)
            {
                int base = track << 2;
                boolean enabled = trackHeaders[base + 2] == 1;
                int header;
                int kind = (header = trackHeaders[base]) >> 16 & 0xffff;
                short targetId = (short) header;
                // Kind-2 targets are flagged as scripted unless they are of type 111, and an
                // out-of-range target of kind 30 keeps advancing its animation.
                if (kind == 2)
                {
                    Actor target;
                    if ((target = ActorRegistry.getActor(targetId)).typeId != 111)
                    {
                        target.scripted = true;
                    }
                    if (!EntityBehaviors.isInDrawRange(target) && ActorRegistry.isOfKind(target.typeId, 30))
                    {
                        EntityBehaviors.advanceAnimation(target);
                    }
                }
                // An enabled track (header entry 2 equal to 1) finds, for each slot, the first key
                // at or after the current time. Each block starts with a two-byte time, and blocks
                // earlier than now are skipped. A slot is filled only while it is still -1, so the
                // earliest later block wins, provided the blocks are in ascending time.
                if (enabled)
                {
                    byte[][] blocks = tracks[track];
                    int time = GameWorld.cutsceneTime;
                    try
                    {
                        for (int t = 0; t < GameWorld.trackTargets.length; ++t)
                        {
                            GameWorld.trackTargets[t] = -1;
                        }
                        for (byte[] block : blocks)
                        {
                            ByteGeometryUtil.setData(block);
                            int blockTime;
                            if ((blockTime = ByteGeometryUtil.readUnsignedShortLE()) >= time && !ByteGeometryUtil.isEndOfData())
                            {
                                do
                                {
                                    int command;
                                    switch (command = ByteGeometryUtil.readUnsignedByte())
                                    {
                                        // Commands 11, 21 and 41 key an absolute position. Command
                                        // 12 keys a camera position that centres the given point
                                        // by subtracting 160 and 102.
                                        case 11:
                                        case 21:
                                        case 41:
                                        {
                                            int x = ByteGeometryUtil.readShortLE();
                                            int y = ByteGeometryUtil.readShortLE();
                                            if (GameWorld.trackTargets[0] == -1)
                                            {
                                                GameWorld.trackTargets[0] = x;
                                                GameWorld.trackTargets[1] = blockTime;
                                                GameWorld.trackTargets[2] = y;
                                                GameWorld.trackTargets[3] = blockTime;
                                            }
                                            break;
                                        }
                                        case 12:
                                        {
                                            int x = ByteGeometryUtil.readShortLE();
                                            int y = ByteGeometryUtil.readShortLE();
                                            int camX = x - 160;
                                            y -= 102;
                                            if (GameWorld.trackTargets[0] == -1)
                                            {
                                                GameWorld.trackTargets[0] = camX;
                                                GameWorld.trackTargets[1] = blockTime;
                                                GameWorld.trackTargets[2] = y;
                                                GameWorld.trackTargets[3] = blockTime;
                                            }
                                            break;
                                        }
                                        // Command 169 keys the track's current start position,
                                        // which holds it in place until that time.
                                        case 169:
                                        {
                                            if (GameWorld.trackTargets[0] == -1)
                                            {
                                                GameWorld.trackTargets[0] = GameWorld.trackState[track][0];
                                                GameWorld.trackTargets[1] = blockTime;
                                                GameWorld.trackTargets[2] = GameWorld.trackState[track][2];
                                                GameWorld.trackTargets[3] = blockTime;
                                            }
                                            break;
                                        }
                                        case 170:
                                        {
                                            int value = ByteGeometryUtil.readShortLE();
                                            if (GameWorld.trackTargets[16] == -1)
                                            {
                                                GameWorld.trackTargets[16] = value;
                                                GameWorld.trackTargets[17] = blockTime;
                                            }
                                            break;
                                        }
                                        // Command 171 keys a position relative to the track's
                                        // start: a start of (100,50) with offsets 10 and -5 gives
                                        // (110,45).
                                        case 171:
                                        {
                                            int startX = GameWorld.trackState[track][0];
                                            int startY = GameWorld.trackState[track][2];
                                            int x = startX + ByteGeometryUtil.readShortLE();
                                            int y = startY + ByteGeometryUtil.readShortLE();
                                            if (GameWorld.trackTargets[0] == -1)
                                            {
                                                GameWorld.trackTargets[0] = x;
                                                GameWorld.trackTargets[1] = blockTime;
                                                GameWorld.trackTargets[2] = y;
                                                GameWorld.trackTargets[3] = blockTime;
                                            }
                                            break;
                                        }
                                        case 172:
                                        {
                                            int value = ByteGeometryUtil.readUnsignedByte();
                                            if (GameWorld.trackTargets[14] == -1)
                                            {
                                                GameWorld.trackTargets[14] = value;
                                                GameWorld.trackTargets[15] = blockTime;
                                            }
                                            break;
                                        }
                                        case 173:
                                        {
                                            int value = ByteGeometryUtil.readUnsignedByte();
                                            if (GameWorld.trackTargets[12] == -1)
                                            {
                                                GameWorld.trackTargets[12] = value;
                                                GameWorld.trackTargets[13] = blockTime;
                                            }
                                            break;
                                        }
                                        // Command 175 keys the camera on the player's current
                                        // position and 176 on the current camera position.
                                        // Commands 178, 181 and 182 key the text position, text
                                        // reveal and text scroll, while 170, 172 and 173 key tint,
                                        // alpha and fade.
                                        case 175:
                                        {
                                            int x = GameWorld.player.position[0];
                                            int y = GameWorld.player.position[1];
                                            int camX = x - 160;
                                            y -= 102;
                                            if (GameWorld.trackTargets[0] == -1)
                                            {
                                                GameWorld.trackTargets[0] = camX;
                                                GameWorld.trackTargets[1] = blockTime;
                                                GameWorld.trackTargets[2] = y;
                                                GameWorld.trackTargets[3] = blockTime;
                                            }
                                            break;
                                        }
                                        case 176:
                                        {
                                            if (GameWorld.trackTargets[0] == -1)
                                            {
                                                GameWorld.trackTargets[0] = GameWorld.cameraX;
                                                GameWorld.trackTargets[1] = blockTime;
                                                GameWorld.trackTargets[2] = GameWorld.cameraY;
                                                GameWorld.trackTargets[3] = blockTime;
                                            }
                                            break;
                                        }
                                        case 178:
                                        {
                                            int x = ByteGeometryUtil.readShortLE();
                                            int y = ByteGeometryUtil.readShortLE();
                                            if (GameWorld.trackTargets[8] == -1)
                                            {
                                                GameWorld.trackTargets[8] = x;
                                                GameWorld.trackTargets[9] = blockTime;
                                                GameWorld.trackTargets[10] = y;
                                                GameWorld.trackTargets[11] = blockTime;
                                            }
                                            break;
                                        }
                                        case 181:
                                        {
                                            int value = ByteGeometryUtil.readUnsignedByte();
                                            if (GameWorld.trackTargets[4] == -1)
                                            {
                                                GameWorld.trackTargets[4] = value;
                                                GameWorld.trackTargets[5] = blockTime;
                                            }
                                            break;
                                        }
                                        case 182:
                                        {
                                            int value = ByteGeometryUtil.readUnsignedByte();
                                            if (GameWorld.trackTargets[6] == -1)
                                            {
                                                GameWorld.trackTargets[6] = value;
                                                GameWorld.trackTargets[7] = blockTime;
                                            }
                                            break;
                                        }
                                        // Other commands are skipped by their argument length, so
                                        // the cursor stays on the next command byte.
                                        default:
                                            ByteGeometryUtil.skip(GameWorld.getCommandLength(command));
                                            break;
                                    }
                                } while ( !ByteGeometryUtil.isEndOfData() );
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    // finished stays 1 only when every enabled track's last key time is at or
                    // before the current time.
                    if (GameWorld.getMaxTime(tracks[track]) > GameWorld.cutsceneTime)
                    {
                        finished = 0;
                    }
                    int trackHeader = trackHeaders[base];
                    int[] state = GameWorld.trackState[track];
                    int[] targets = GameWorld.trackTargets;
                    int now = GameWorld.cutsceneTime;
                    Actor trackActor = null;
                    int trackKind = trackHeader >> 16 & 0xffff;
                    short trackTarget;
                    if ((trackTarget = (short) trackHeader) >= 0)
                    {
                        trackActor = GameWorld.objects[trackTarget];
                    }
                    // Nine slots are interpolated. Slots 0 and 1 move the target object (kind 2)
                    // or the camera (kind 1); slots 2 to 5 drive the cutscene text; slot 6 is the
                    // fade; slots 7 and 8 are the object's alpha and tint. A slot without a target
                    // key keeps its current value.
                    int pairCount = state.length / 2;
                    for (int slot = 0; slot < pairCount; ++slot)
                    {
                        int index = slot << 1;
                        int fromTime = state[index + 1];
                        int toTime = targets[index + 1];
                        int fromValue = state[index];
                        int toValue = targets[index];
                        boolean hasTarget = toTime != -1;
                        switch (slot)
                        {
                            case 0:
                                if (hasTarget)
                                {
                                    int value = GameWorld.interpolate(fromValue, fromTime, toValue, toTime, now);
                                    if (trackKind == 2)
                                    {
                                        trackActor.setPosition(value, trackActor.position[1], false);
                                        break;
                                    }
                                    if (trackKind == 1)
                                    {
                                        ScreenController.setCamera(value, GameWorld.cameraY, false);
                                    }
                                }
                                break;
                            case 1:
                                if (hasTarget)
                                {
                                    int value = GameWorld.interpolate(fromValue, fromTime, toValue, toTime, now);
                                    if (trackKind == 2)
                                    {
                                        trackActor.setPosition(trackActor.position[0], value, false);
                                        break;
                                    }
                                    if (trackKind == 1)
                                    {
                                        ScreenController.setCamera(GameWorld.cameraX, value, false);
                                    }
                                }
                                break;
                            case 2:
                                if (hasTarget)
                                {
                                    GameWorld.textRevealPercent = GameWorld.interpolate(fromValue, fromTime, toValue, toTime, now);
                                }
                                break;
                            case 3:
                                if (hasTarget)
                                {
                                    // Slot 3 packs the key span into the upper 16 bits and the
                                    // interpolated value into the lower 16. From time 10 to 50
                                    // with value 30 this gives (40 << 16) + 30, which
                                    // drawTextLines reads back as duration and progress.
                                    GameWorld.textScroll = (toTime - fromTime << 16) + GameWorld.interpolate(fromValue, fromTime, toValue, toTime, now);
                                }
                                break;
                            case 4:
                                if (hasTarget)
                                {
                                    GameWorld.textX = GameWorld.interpolate(fromValue, fromTime, toValue, toTime, now);
                                }
                                break;
                            case 5:
                                if (hasTarget)
                                {
                                    GameWorld.textY = GameWorld.interpolate(fromValue, fromTime, toValue, toTime, now);
                                }
                                break;
                            case 6:
                                if (hasTarget)
                                {
                                    GameWorld.fadeLevel = GameWorld.interpolate(fromValue, fromTime, toValue, toTime, now);
                                }
                                break;
                            case 7:
                                if (hasTarget)
                                {
                                    trackActor.alpha = GameWorld.interpolate(fromValue, fromTime, toValue, toTime, now);
                                }
                                break;
                            case 8:
                                if (hasTarget)
                                {
                                    trackActor.tint = GameWorld.interpolate(fromValue, fromTime, toValue, toTime, now);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // keys that are reached at this time become the new starting values
                    int[] current = GameWorld.trackState[track];
                    // A slot whose key time is exactly now replaces its start pair, so the next
                    // segment begins from that key. Example: with keys at 10 and 30 and a start
                    // time of 0, the key at 10 becomes the start at time 10, and from time 11 the
                    // block at 30 is the target.
                    int[] reached = GameWorld.trackTargets;
                    int reachedTime = GameWorld.cutsceneTime;
                    int currentPairs = current.length / 2;
                    for (int slot = 0; slot < currentPairs; ++slot)
                    {
                        int index = slot << 1;
                        int keyTime;
                        if ((keyTime = reached[index + 1]) != -1 && keyTime == reachedTime)
                        {
                            current[index] = reached[index];
                            current[index + 1] = reached[index + 1];
                        }
                    }
                }
            }
            // In the command phase, trackIndex and trackOffset form a cursor over the blocks for
            // the current time. Tracks that are disabled, or have no block whose id equals
            // cutsceneTime, are skipped and the offset is reset to 2.
            int waiting = 0;
            while (GameWorld.trackIndex <= tracks.length - 1)
            {
                if (trackHeaders[(GameWorld.trackIndex << 2) + 2] != 1)
                {
                    GameWorld.trackIndex++;
                    GameWorld.trackOffset = 2;
                    continue;
                }
                byte[] block;
                if ((block = findBlockById(tracks[GameWorld.trackIndex], GameWorld.cutsceneTime)) == null)
                {
                    do
                    {
                        GameWorld.trackIndex++;
                        GameWorld.trackOffset = 2;
                    }
                    while (GameWorld.trackIndex <= tracks.length - 1 && (block = findBlockById(tracks[GameWorld.trackIndex], GameWorld.cutsceneTime)) == null);
                }
                if (block == null)
                {
                    break;
                }
                int trackHeader = trackHeaders[GameWorld.trackIndex << 2];
                int offset = GameWorld.trackOffset;
                // The block is read from the saved offset, so after a command stopped the previous
                // update, reading continues with the command after it instead of running it again.
                ByteGeometryUtil.setData(block);
                ByteGeometryUtil.skip(offset);
                Actor trackActor = null;
                short trackTarget;
                if ((trackTarget = (short) trackHeader) >= 0)
                {
                    trackActor = GameWorld.objects[trackTarget];
                }
                int stopped;
                commands:
                {
                    if (!ByteGeometryUtil.isEndOfData())
                    {
                        do
                        {
                            int command = ByteGeometryUtil.readUnsignedByte();
                            // trackOffset moves past the opcode and its arguments before the
                            // command runs. A stopping command is therefore resumed after on the
                            // next update.
                            GameWorld.trackOffset += GameWorld.getCommandLength(command) + 1;
                            int wait = 0;
                            int leave = 0;
                            switch (command)
                            {
                                // Command 13 moves the camera to the focused track's target at
                                // once, with smoothFocus off; command 174 further down does the
                                // same with smooth movement. The two coordinates after the id are
                                // read and discarded.
                                case 13:
                                {
                                    GameWorld.focusTarget = ByteGeometryUtil.readUnsignedByte();
                                    ByteGeometryUtil.readShortLE();
                                    ByteGeometryUtil.readShortLE();
                                    GameWorld.smoothFocus = false;
                                    ScreenController.aimAtTarget();
                                    break;
                                }
                                case 22:
                                    trackActor.setAnimation(ByteGeometryUtil.readUnsignedByte());
                                    break;
                                case 23:
                                {
                                    int flags;
                                    // Commands 23 and 24 read a 32-bit flag word. Value 1 marks or
                                    // unmarks the track object, and 0x800000 turns its collision
                                    // off or back on.
                                    if (ByteGeometryUtil.hasFlag(flags = ByteGeometryUtil.readIntLE(), 1))
                                    {
                                        trackActor.setMarked(true);
                                    }
                                    if (ByteGeometryUtil.hasFlag(flags, 0x800000))
                                    {
                                        trackActor.collidable = false;
                                    }
                                    break;
                                }
                                case 24:
                                {
                                    int flags;
                                    if (ByteGeometryUtil.hasFlag(flags = ByteGeometryUtil.readIntLE(), 1))
                                    {
                                        trackActor.setMarked(false);
                                    }
                                    if (ByteGeometryUtil.hasFlag(flags, 0x800000))
                                    {
                                        trackActor.collidable = true;
                                    }
                                    break;
                                }
                                // Command 100 starts dialogue with the object given by id, or with
                                // none when the id is 0, and waits. Command 151 does the same with
                                // the track's own object.
                                case 100:
                                {
                                    int objectId = ByteGeometryUtil.readUnsignedShortLE();
                                    int actionData = ByteGeometryUtil.readIntLE();
                                    GameWorld.startDialogue(objectId > 0 ? GameWorld.objects[objectId] : null, actionData);
                                    wait = 1;
                                    break;
                                }
                                case 101:
                                    GameWorld.dialogFresh = true;
                                    break;
                                case 102:
                                    GameWorld.playSound(ByteGeometryUtil.readShortLE());
                                    break;
                                // Command 103 attaches the player to another object, puts the
                                // player in state 33, recomputes the bounds, moves the camera
                                // straight to its target and then clears cameraBounds.
                                case 103:
                                {
                                    Actor other;
                                    if ((other = ActorRegistry.getActor(ByteGeometryUtil.readShortLE())) != null)
                                    {
                                        GameWorld.player.attachTo(other);
                                        GameWorld.player.setState(33);
                                        GameManager.updateCameraBounds();
                                        updateCamera(false);
                                        Actor.forceRedraw = true;
                                        GameWorld.cameraBounds = null;
                                    }
                                    break;
                                }
                                case 104:
                                {
                                    int objectId = ByteGeometryUtil.readUnsignedShortLE();
                                    int animation = ByteGeometryUtil.readShortLE();
                                    int frame = ByteGeometryUtil.readShortLE();
                                    GameWorld.objects[objectId].playAnimation(animation, (short) frame);
                                    break;
                                }
                                case 105:
                                {
                                    int objectId = ByteGeometryUtil.readUnsignedShortLE();
                                    Actor other = GameWorld.objects[objectId];
                                    int direction = Actor.getDirection(GameWorld.player.position[0] - other.position[0], GameWorld.player.position[1] - other.position[1]);
                                    other.setAnimation(other.animation + Actor.directionOffsets[0][direction]);
                                    other.setDirection(direction);
                                    break;
                                }
                                case 106:
                                {
                                    Actor other;
                                    (other = GameWorld.objects[ByteGeometryUtil.readShortLE()]).reset();
                                    if (other.typeId == 11)
                                    {
                                        StateHandlers.handleAction(other.typeId, 0, other);
                                    }
                                    break;
                                }
                                // Commands 107 and 133 save the shared reader's data array and
                                // position around the save calls and restore them afterwards, so
                                // the rest of the block is still read from the right place.
                                case 107:
                                {
                                    byte[] savedBuffer = ByteGeometryUtil.data;
                                    int savedOffset = ByteGeometryUtil.position;
                                    GameManager.writeProgress(false);
                                    GameManager.writeSaveData(1);
                                    GameWorld.showNotification(GameWorld.getString(43));
                                    GameWorld.playSound(7);
                                    ByteGeometryUtil.data = savedBuffer;
                                    ByteGeometryUtil.position = savedOffset;
                                    break;
                                }
                                case 108:
                                {
                                    int objectId = ByteGeometryUtil.readShortLE();
                                    int action = ByteGeometryUtil.readShortLE();
                                    Actor other;
                                    (other = ActorRegistry.getActor(objectId)).state = -1;
                                    other.setState(action);
                                    break;
                                }
                                // Command 109 kills an object; if that object is the current
                                // bounds object, cameraShifting is turned on.
                                case 109:
                                {
                                    Actor other;
                                    if ((other = GameWorld.objects[ByteGeometryUtil.readShortLE()]) != null)
                                    {
                                        other.kill();
                                        if (GameWorld.cameraBounds != null && other == GameWorld.cameraBounds)
                                        {
                                            GameWorld.cameraShifting = true;
                                        }
                                    }
                                    break;
                                }
                                case 110:
                                    GameWorld.objects[ByteGeometryUtil.readShortLE()].active = true;
                                    break;
                                case 111:
                                {
                                    Actor other;
                                    (other = GameWorld.objects[ByteGeometryUtil.readShortLE()]).active = false;
                                    if (other.typeId == 78)
                                    {
                                        other.setState(97);
                                    }
                                    break;
                                }
                                case 112:
                                    GameWorld.objects[ByteGeometryUtil.readShortLE()].collidable = true;
                                    break;
                                case 113:
                                    GameWorld.objects[ByteGeometryUtil.readShortLE()].collidable = false;
                                    break;
                                case 114:
                                {
                                    int objectId = ByteGeometryUtil.readShortLE();
                                    GameWorld.objects[objectId].layer = ByteGeometryUtil.readUnsignedByte();
                                    break;
                                }
                                case 115:
                                    Actor.inputEnabled = false;
                                    break;
                                case 116:
                                    GameWorld.focusOn(GameWorld.objects[ByteGeometryUtil.readShortLE()]);
                                    break;
                                // Commands 117 and 118 end the level by entering state 22 and
                                // stopping the block; 118 first sets nextLevel from its byte.
                                case 117:
                                    GameWorld.setState(22);
                                    wait = 1;
                                    leave = 1;
                                    break;
                                case 118:
                                    GameWorld.nextLevel = ByteGeometryUtil.readUnsignedByte();
                                    GameWorld.setState(22);
                                    leave = 1;
                                    wait = 1;
                                    break;
                                case 119:
                                    GameWorld.barsVisible = false;
                                    break;
                                case 120:
                                    GameWorld.barsVisible = true;
                                    break;
                                // Command 121 removes an object and, when its params[5] is 0,
                                // stores its id in lastOpenedId and reports progress. It stops the
                                // block in every case.
                                case 121:
                                {
                                    int objectId = ByteGeometryUtil.readUnsignedShortLE();
                                    ActorRegistry.removeActor(objectId);
                                    if (ActorRegistry.getActor(objectId).params[5] == 0)
                                    {
                                        GameWorld.lastOpenedId = objectId;
                                        GameWorld.notifyProgress(true);
                                    }
                                    wait = 1;
                                    leave = 1;
                                    break;
                                }
                                // Command 122 counts params[3] up. When it reaches params[4], the
                                // object enters state 4, reports progress if its params[5] is 0,
                                // stops the block and is killed. Example: params[4] of 3 completes
                                // on the third call.
                                case 122:
                                {
                                    int objectId = ByteGeometryUtil.readUnsignedShortLE();
                                    Actor other;
                                    (other = GameWorld.objects[objectId]).params[3]++;
                                    if (other.params[3] == other.params[4])
                                    {
                                        other.setState(4);
                                        if (other.params[5] == 0)
                                        {
                                            GameWorld.lastCompletedId = objectId;
                                            GameWorld.notifyProgress(false);
                                        }
                                        wait = 1;
                                        leave = 1;
                                        other.kill();
                                    }
                                    break;
                                }
                                case 124:
                                    ByteGeometryUtil.readUnsignedByte();
                                    break;
                                // Command 128 switches to another object set. The last object of
                                // type 1 in the target set, or null if there is none, is passed to
                                // startAreaTransition.
                                case 128:
                                {
                                    GameWorld.targetObjectSet = ByteGeometryUtil.readUnsignedByte();
                                    GameWorld.previousObjectSet = GameWorld.currentObjectSet;
                                    Actor[] set = GameWorld.objectSets[GameWorld.targetObjectSet];
                                    int length = set.length;
                                    Actor entry = null;
                                    for (int i = 0; i < length; ++i)
                                    {
                                        if (set[i] != null && set[i].typeId == 1)
                                        {
                                            entry = set[i];
                                        }
                                    }
                                    GameWorld.startAreaTransition(entry);
                                    break;
                                }
                                // These commands have no effect in the command phase.
                                case 129:
                                case 130:
                                case 131:
                                case 145:
                                case 152:
                                case 153:
                                    break;
                                case 132:
                                    GameWorld.scriptDelay = ByteGeometryUtil.readShortLE();
                                    break;
                                case 133:
                                {
                                    byte[] savedBuffer = ByteGeometryUtil.data;
                                    int savedOffset = ByteGeometryUtil.position;
                                    GameManager.saveGame();
                                    ByteGeometryUtil.data = savedBuffer;
                                    ByteGeometryUtil.position = savedOffset;
                                    break;
                                }
                                case 134:
                                    GameWorld.setFadeColor(ByteGeometryUtil.readUnsignedByte(), ByteGeometryUtil.readUnsignedByte());
                                    break;
                                case 135:
                                    GameWorld.cutsceneShake(ByteGeometryUtil.readUnsignedByte());
                                    break;
                                case 136:
                                    GameManager.setHudMode(ByteGeometryUtil.readUnsignedByte());
                                    break;
                                case 137:
                                    EntityBehaviors.applyPickup(ActorRegistry.getActor(ByteGeometryUtil.readShortLE()));
                                    break;
                                case 138:
                                {
                                    // Command 138 hands control to another object: the old player
                                    // becomes inactive, and the new one becomes the player and is
                                    // reset.
                                    Actor other = ActorRegistry.getActor(ByteGeometryUtil.readShortLE());
                                    GameWorld.player.active = false;
                                    GameWorld.player = other;
                                    other.reset();
                                    break;
                                }
                                case 139:
                                {
                                    Actor other;
                                    // Command 139 runs action 0 of the object's type, resets the
                                    // object, makes it fully opaque and sets position[2] to 0.
                                    StateHandlers.handleAction((other = ActorRegistry.getActor(ByteGeometryUtil.readShortLE())).typeId, 0, other);
                                    other.reset();
                                    other.alpha = 255;
                                    other.position[2] = 0;
                                    break;
                                }
                                case 140:
                                {
                                    int objectId = ByteGeometryUtil.readShortLE();
                                    int x = ByteGeometryUtil.readShortLE();
                                    int y = ByteGeometryUtil.readShortLE();
                                    ActorRegistry.getActor(objectId).setPosition(x, y, false);
                                    break;
                                }
                                case 141:
                                    Actor.hudVisible = false;
                                    break;
                                case 142:
                                    GameWorld.player.health = 0;
                                    break;
                                case 143:
                                    // Command 143 turns scroll mode on only for the value 1;
                                    // command 144 sets the scroll speed that updateCamera uses.
                                    GameWorld.scrollMode = ByteGeometryUtil.readUnsignedByte() == 1;
                                    break;
                                case 144:
                                    GameWorld.scrollSpeed = ByteGeometryUtil.readShortLE();
                                    break;
                                case 146:
                                {
                                    Actor other = ActorRegistry.getActor(ByteGeometryUtil.readShortLE());
                                    GameWorld.anchorPoint[0] = other.position[0];
                                    GameWorld.anchorPoint[1] = other.position[1];
                                    break;
                                }
                                case 147:
                                    GameWorld.anchorPoint[0] = 0;
                                    GameWorld.anchorPoint[1] = 0;
                                    break;
                                case 148:
                                    GameWorld.stopAllSounds(0);
                                    break;
                                case 149:
                                    GameWorld.playLevelMusic = ByteGeometryUtil.readUnsignedByte() == 1;
                                    break;
                                case 150:
                                    Actor.inputEnabled = ByteGeometryUtil.readUnsignedByte() == 1;
                                    break;
                                case 151:
                                    GameWorld.startDialogue(trackActor, ByteGeometryUtil.readIntLE());
                                    wait = 1;
                                    break;
                                case 154:
                                    ByteGeometryUtil.readUnsignedByte();
                                    ByteGeometryUtil.readUnsignedByte();
                                    break;
                                // Command 155 removes projectiles with graphics id 119 whose
                                // params[5] equals the track object's id. It scans backwards so a
                                // removal does not skip any entries.
                                case 155:
                                {
                                    for (int i = Actor.projectiles.count - 1; i >= 0; i--)
                                    {
                                        Actor other;
                                        if ((other = (Actor) Actor.projectiles.get(i)).graphicsId == 119 && other.params[5] == trackActor.id)
                                        {
                                            ActorRegistry.remove(other);
                                        }
                                    }
                                    break;
                                }
                                // Command 156 turns the track object towards the player: the
                                // direction adds an offset to its current animation and sets its
                                // facing.
                                case 156:
                                {
                                    int direction = Actor.getDirection(GameWorld.player.position[0] - trackActor.position[0], GameWorld.player.position[1] - trackActor.position[1]);
                                    trackActor.setAnimation(trackActor.animation + Actor.directionOffsets[0][direction]);
                                    trackActor.setDirection(direction);
                                    break;
                                }
                                case 157:
                                {
                                    int targetX = ByteGeometryUtil.readUnsignedShortLE();
                                    int targetY = ByteGeometryUtil.readUnsignedShortLE();
                                    trackActor.face(Actor.getDirection(targetX - trackActor.position[0], targetY - trackActor.position[1]));
                                    break;
                                }
                                case 158:
                                    trackActor.playAnimation(ByteGeometryUtil.readShortLE(), (short) ByteGeometryUtil.readShortLE());
                                    break;
                                case 159:
                                    trackActor.reset();
                                    break;
                                case 160:
                                    trackActor.kill();
                                    break;
                                case 161:
                                    trackActor.active = true;
                                    break;
                                case 162:
                                    trackActor.paused = false;
                                    break;
                                case 163:
                                    trackActor.paused = true;
                                    break;
                                case 164:
                                    trackActor.active = false;
                                    if (trackActor.typeId == 78)
                                    {
                                        trackActor.setState(97);
                                    }
                                    break;
                                case 165:
                                    trackActor.collidable = true;
                                    break;
                                case 166:
                                    trackActor.collidable = false;
                                    break;
                                case 167:
                                    trackActor.layer = ByteGeometryUtil.readUnsignedByte();
                                    break;
                                case 168:
                                {
                                    int action = ByteGeometryUtil.readUnsignedShortLE();
                                    trackActor.state = -1;
                                    trackActor.setState(action);
                                    break;
                                }
                                case 174:
                                {
                                    GameWorld.focusTarget = ByteGeometryUtil.readShortLE();
                                    ByteGeometryUtil.readShortLE();
                                    ByteGeometryUtil.readShortLE();
                                    GameWorld.smoothFocus = true;
                                    ScreenController.aimAtTarget();
                                    break;
                                }
                                case 177:
                                    // Command 177 packs three bytes as red, green and blue; 255,
                                    // 128 and 0 give 0xFF8000.
                                    GameWorld.fadeColor = ByteGeometryUtil.readUnsignedByte() << 16 | ByteGeometryUtil.readUnsignedByte() << 8 | ByteGeometryUtil.readUnsignedByte();
                                    break;
                                case 178:
                                    GameWorld.textX = ByteGeometryUtil.readUnsignedShortLE();
                                    GameWorld.textY = ByteGeometryUtil.readUnsignedShortLE();
                                    break;
                                // Command 179 sets up cutscene text: font, colour, wrap width, an
                                // anchor made by OR-ing two bytes, and the text id, which is
                                // wrapped into textLines immediately.
                                case 179:
                                    GameWorld.textFont = ByteGeometryUtil.readUnsignedByte();
                                    GameWorld.textColor = ByteGeometryUtil.readUnsignedByte();
                                    GameWorld.textWidth = ByteGeometryUtil.readShortLE();
                                    GameWorld.textAnchor = ByteGeometryUtil.readUnsignedByte() | ByteGeometryUtil.readUnsignedByte();
                                    GameWorld.cutsceneTextId = ByteGeometryUtil.readIntLE();
                                    ScreenController.wrapText(GameWorld.textFont, GameWorld.cutsceneTextId, GameWorld.textWidth);
                                    break;
                                case 180:
                                    GameWorld.cutsceneTextId = -1;
                                    break;
                                case 181:
                                    GameWorld.textRevealPercent = ByteGeometryUtil.readUnsignedByte();
                                    break;
                                case 182:
                                    ByteGeometryUtil.readUnsignedByte();
                                    break;
                                default:
                                    ByteGeometryUtil.skip(GameWorld.getCommandLength(command));
                                    break;
                            }
                            // While waitDisabled is set, a pending skip request is cleared by
                            // every command that does not force a stop.
                            if (GameWorld.skipRequested && GameWorld.waitDisabled && leave == 0)
                            {
                                GameWorld.skipRequested = false;
                            }
                            // The block stops on leave, and on wait unless waits are disabled.
                            // stopped tells the outer loop to keep the cursor where it is and end
                            // the update.
                            if (!GameWorld.waitDisabled && wait != 0 || leave != 0)
                            {
                                stopped = 1;
                                break commands;
                            }
                        } while (!ByteGeometryUtil.isEndOfData());
                        stopped = 0;
                    }
                    else
                    {
                        stopped = 0;
                    }
                }
                waiting = stopped;
                if (stopped != 0)
                {
                    finished = 0;
                    break;
                }
                GameWorld.trackIndex++;
                GameWorld.trackOffset = 2;
            }
            ScreenController.updateShake();
            updateBanner();
            // Static cutscenes, and those without a camera or player track, keep the camera and
            // objects running as in gameplay.
            if (GameWorld.cutsceneStatic || GameWorld.noCameraTrack)
            {
                updateCamera(true);
                updateObjects();
            }
            if (waiting != 0)
            {
                return;
            }
            // At the end the cutscene is deactivated. If more items are queued, the next cutscene
            // starts in place: bar and wait state is saved, entry runs for the new cutscene, the
            // saved values are put back, and playback resumes from the new one's params[3] time,
            // params[4] track and params[5] offset.
            if (finished != 0)
            {
                resetCutscenePlayback();
                GameWorld.currentCutscene.active = false;
                if (GameManager.hasQueuedItems())
                {
                    GameWorld.savedBarsVisible = GameWorld.barsVisible;
                    GameWorld.savedBarsEnabled = GameWorld.barsEnabled;
                    GameWorld.savedWaitDisabled = GameWorld.waitDisabled;
                    GameWorld.savedBarHeight = GameWorld.barHeight;
                    GameWorld.savedStatic = GameWorld.cutsceneStatic;
                    GameWorld.savedBarFrames = GameWorld.barFrames;
                    // If params[6] is 1 on either the old or the new cutscene, waitDisabled is
                    // kept; when both are 0, waits are enabled again.
                    boolean keepWaitBefore = GameWorld.currentCutscene.params[6] == 1;
                    GameManager.pollQueuedEntity();
                    short setIndex = GameWorld.currentCutscene.params[2];
                    Actor[] set;
                    // When the new cutscene belongs to another object set (params[2]), that set
                    // becomes current. A set other than currentObjectSet drops the background
                    // cache; otherwise, if the cache is missing, the camera bounds are recomputed.
                    if ((set = GameWorld.objectSets[setIndex]) != GameWorld.objects)
                    {
                        GameWorld.objects = set;
                        if (setIndex != GameWorld.currentObjectSet)
                        {
                            GameWorld.backgroundCache = null;
                        }
                        else if (GameWorld.backgroundCache == null)
                        {
                            GameManager.updateCameraBounds();
                        }
                    }
                    handleCutsceneEvent(0);
                    boolean keepWaitAfter = GameWorld.currentCutscene.params[6] == 1;
                    GameWorld.cutsceneTime = GameWorld.currentCutscene.params[3];
                    GameWorld.trackIndex = GameWorld.currentCutscene.params[4];
                    GameWorld.trackOffset = GameWorld.currentCutscene.params[5];
                    GameWorld.barsVisible = GameWorld.savedBarsVisible;
                    // barsEnabled is OR-ed and cutsceneStatic is AND-ed, so bars stay enabled if
                    // either cutscene enabled them, and the result counts as static only if both
                    // are.
                    GameWorld.barsEnabled |= GameWorld.savedBarsEnabled;
                    GameWorld.waitDisabled = GameWorld.savedWaitDisabled;
                    GameWorld.barHeight = GameWorld.savedBarHeight;
                    GameWorld.cutsceneStatic &= GameWorld.savedStatic;
                    GameWorld.barFrames = GameWorld.savedBarFrames;
                    if (!keepWaitBefore && !keepWaitAfter)
                    {
                        GameWorld.waitDisabled = false;
                    }
                    return;
                }
                // With nothing queued, play returns to state 9.
                GameWorld.setState(9);
            }
            // Time advances one unit per completed update, and the command cursor restarts at the
            // first track.
            GameWorld.cutsceneTime++;
            GameWorld.trackIndex = 0;
            GameWorld.trackOffset = 2;
        }
        if (event == 5) /* EVT_PAINT */
        {
            GameWorld.partialRedraw = false;
            // Static cutscenes paint exactly like gameplay. Others draw the world, the cutscene
            // text while a text id is set, the fade grid, the letterbox and the overlay image.
            if (GameWorld.cutsceneStatic)
            {
                handleGameEvent(5);
                return;
            }
            GameManager.drawWorld();
            GameManager.updateAndRender();
            if (GameWorld.cutsceneTextId >= 0)
            {
                GameWorld.setFontColor(GameWorld.textFont, GameWorld.textColor);
                drawTextLines(GameWorld.textFont, GameWorld.textLines, GameWorld.textLineCount, GameWorld.textX, GameWorld.textY, GameWorld.textAnchor, -1, 4, GameWorld.textRevealPercent, GameWorld.textScroll);
            }
            drawFade();
            ScreenController.updateLetterbox(true);
            GameManager.drawOverlayImage();
        }
    }

    /**
     * Fills the two visibleLines from textLines, skipping empty lines, and resets the reveal.
     * Example: lines A, empty, BC, D give A and BC with textLineIndex 3; the next call gives D and
     * an empty line with index 5, which the dialog screen treats as the end.
     */
    private static int layoutTextLines()
    {
        for (int i = 0; i < 2; ++i)
        {
            GameWorld.visibleLines[i] = "";
            while (GameWorld.textLineIndex < GameWorld.textLineCount && GameWorld.textLines[GameWorld.textLineIndex].length() == 0)
            {
                GameWorld.textLineIndex++;
            }
            if (GameWorld.textLineIndex < GameWorld.textLineCount)
            {
                GameWorld.visibleLines[i] = GameWorld.textLines[GameWorld.textLineIndex];
            }
            // The index advances even when no line is left, so it ends past textLineCount and the
            // dialog screen closes on the next key 5.
            GameWorld.textLineIndex++;
        }
        int totalLength = 0;
        for (int i = 0; i < 2; ++i)
        {
            totalLength += GameWorld.visibleLines[i].length();
        }
        GameWorld.textLength = totalLength;
        GameWorld.textRevealed = 0;
        return totalLength;
    }

    /**
     * Handles warp state 14. Entry puts the player in state 33, stops its movement and prepares a
     * white fade. The first update moves the player to warpTarget, recomputes the bounds, moves
     * the camera straight to the player before and after updating the active type-2 objects, and
     * leaves.
     */
    private static void handleWarpEvent(int event)
    {
        if (event == 0) /* EVT_ENTER */
        {
            GameManager.setPopWithTransition();
            GameWorld.fadeColor = 0xFFFFFF;
            GameWorld.fadeLevel = 0;
            GameWorld.player.setState(33);
            GameWorld.player.stopMovement();
        }
        if (event == 4) /* EVT_UPDATE */
        {
            GameWorld.cameraBounds = null;
            short direction = GameWorld.warpTarget.params[5];
            // warpTarget.params[5] supplies the direction, which both turns the player and is
            // passed to moveTo.
            GameWorld.player.face(direction);
            GameWorld.player.moveTo(GameWorld.warpTarget, direction);
            GameWorld.player.setState(33);
            GameManager.updateCameraBounds();
            ScreenController.updateCamera(false);
            Actor.forceRedraw = true;
            int count = GameWorld.visibleObjects.count;
            for (int i = 0; i < count; ++i)
            {
                Actor actor;
                if ((actor = (Actor) GameWorld.visibleObjects.get(i)).active && actor.typeId == 2)
                {
                    actor.update(2);
                }
            }
            ScreenController.updateCamera(false);
            GameManager.resetState();
        }
        if (event == 5) /* EVT_PAINT */
        {
            GameManager.popSlot();
            GameWorld.setClip(GameWorld.graphics, 0, 32, 320, 192);
            drawFade();
        }
        // Events 6 and 7 run the fade over 8 frames. Going in, frame 4 gives 127; going out, frame
        // 4 gives (8-4)*255/8 = 127 and frame 8 gives 0.
        if (event == 6)
        {
            GameWorld.transitionInActive = (GameWorld.transitionFrame < 8);
            GameWorld.fadeLevel = GameWorld.transitionFrame * 255 / 8;
        }
        if (event == 7)
        {
            GameWorld.transitionOutActive = (GameWorld.transitionFrame < 8);
            GameWorld.fadeLevel = (8 - GameWorld.transitionFrame) * 255 / 8;
        }
    }

    /**
     * Fast-forwards the current cutscene by running its update repeatedly within one frame until
     * it hands back to gameplay.
     */
    private static void handleCutsceneSkipEvent(int event)
    {
        if (event == 0) /* EVT_ENTER */
        {
            // Entry clears bit 2 of the second flag word of the current state.
            GameWorld.stateFlags[GameWorld.currentState][1] &= ~2;
        }
        if (event == 1) /* EVT_EXIT */
        {
            GameWorld.cameraShifting = true;
        }
        if (event == 4) /* EVT_UPDATE */
        {
            // The loop repeats while a transition is pending or the target state is not 9. It
            // hands over to normal playback in state 11 when a different cutscene has taken over
            // and neither cutscene has params[6] set, and it calls skipCutscene when a skip is
            // requested while the target is not 9.
            do
            {
                Actor previous = GameWorld.currentCutscene;
                handleCutsceneEvent(4);
                Actor current;
                if ((current = GameWorld.currentCutscene) != null && previous != current && previous.params[6] == 0 && current.params[6] == 0)
                {
                    GameManager.setPopWithTransition();
                    GameWorld.setState(11);
                    return;
                }
                if (GameWorld.skipRequested && GameWorld.targetState != 9)
                {
                    GameWorld.skipCutscene();
                    return;
                }
            }
            while (GameWorld.pendingTransition != 0 || GameWorld.targetState != 9);
            // After the loop, state 9 is entered if it is not already the target and the cutscene
            // is cleared. One gameplay update and an immediate camera move then bring the view up
            // to date.
            if (GameWorld.targetState != 9)
            {
                GameManager.setPopWithTransition();
                GameWorld.setState(9);
            }
            GameWorld.currentCutscene = null;
            GameWorld.barsVisible = false;
            handleGameEvent(4);
            updateCamera(false);
        }
        if (event == 5) /* EVT_PAINT */
        {
            GameWorld.clearScreen(0);
        }
        // The transition takes a single step: frame 0 keeps it active with fadeAlpha 0, and frame
        // 1 ends it with 255. Event 7 runs the reverse.
        if (event == 6)
        {
            GameWorld.transitionInActive = (GameWorld.transitionFrame <= 0);
            GameWorld.fadeAlpha = GameWorld.transitionFrame * 255;
        }
        if (event == 7)
        {
            GameWorld.transitionOutActive = (GameWorld.transitionFrame <= 0);
            GameWorld.fadeAlpha = (1 - GameWorld.transitionFrame) * 255;
        }
    }

    /**
     * Handles area-change state 21. Entry switches GameWorld.objects to the target set, drops the
     * background cache and passes the last type-1 object, or null, to completeAreaTransition. The
     * first update leaves.
     */
    private static void handleAreaChangeEvent(int event)
    {
        if (event == 0) /* EVT_ENTER */
        {
            GameWorld.previousObjectSet = GameWorld.currentObjectSet;
            GameWorld.objects = GameWorld.objectSets[GameWorld.targetObjectSet];
            GameWorld.backgroundCache = null;
            int length = GameWorld.objects.length;
            Actor entry = null;
            for (int i = 0; i < length; ++i)
            {
                if (GameWorld.objects[i] != null && GameWorld.objects[i].typeId == 1)
                {
                    entry = GameWorld.objects[i];
                }
            }
            GameWorld.completeAreaTransition(entry);
        }
        if (event == 4) /* EVT_UPDATE */
        {
            GameManager.resetState();
        }
    }

    /**
     * Wraps text id to width and draws it with font 0 at x 160 and the given y, using anchor 3; id
     * 5 is upper-cased first.
     */
    public static void drawCenteredText(int font, int id, int x, int y, int width, int align)
    {
        if (id == 5)
        {
            drawText( 0, GameWorld.getText(id).toUpperCase(), 160, y, width, 3);
            return;
        }
        drawText( 0, GameWorld.getText(id), 160, y, width, 3);
    }

    /**
     * Wraps text id to maxWidth and splits the result at newline characters into textLines,
     * leaving the number of lines in textLineCount. Missing or empty text leaves the count at 0.
     * Example: AB, newline, C gives the lines AB and C and a count of 2.
     */
    public static void wrapText(int font, int id, int maxWidth)
    {
        GameWorld.textLineCount = 0;
        String text;
        if ((text = GameWorld.getText(id)) != null && text.length() > 0)
        {
            String wrapped;
            if ((wrapped = GameWorld.wrapString(GameWorld.fonts[font], text, maxWidth)).length() == 0)
            {
                return;
            }
            GameWorld.textLineCount = 0;
            GameWorld.textLines[GameWorld.textLineCount] = "";
            for (int k = 0; k < wrapped.length(); ++k)
            {
                char ch;
                if ((ch = wrapped.charAt(k)) == '\n')
                {
                    // textLineCount indexes the line being built, and the increment after the loop
                    // turns that index into a count.
                    GameWorld.textLineCount++;
                    GameWorld.textLines[GameWorld.textLineCount] = "";
                }
                else
                {
                    GameWorld.textLines[GameWorld.textLineCount] = new StringBuffer().append(GameWorld.textLines[GameWorld.textLineCount]).append(ch).toString();
                }
            }
            for (int n2 = GameWorld.textLineCount - 1; n2 >= 0 && GameWorld.textLines[GameWorld.textLineCount].length() <= 0; --n2)
            {
                GameWorld.textLineCount--;
            }
            GameWorld.textLineCount++;
        }
    }

    /**
     * Draws lines placed by anchor bits, limited to a character budget taken from percent, with
     * optional timed appearance taken from scroll. Bits 0x20 and 0x2 move the block up by all or
     * half of its height; bits 0x8 and 0x1 shift each line left by all or half of its width.
     */
    private static void drawTextLines(int font, String[] lines, int count, int x, int y, int anchor, int lineHeight, int spacing, int percent, int scroll)
    {
        int totalLength = 0;
        for (int j = 0; j < count; ++j)
        {
            totalLength += lines[j].length();
        }
        if (lineHeight == -1)
        {
            lineHeight = GameWorld.fonts[font].getLineHeight();
        }
        if (spacing == -1)
        {
            spacing = GameWorld.fonts[font].getLineHeight();
        }
        // Example: two lines of height 10 with spacing 4 make a 24-pixel block, and bit 0x2 moves
        // y up by 12.
        int blockHeight = lineHeight * count + (count - 1) * spacing;
        if ((anchor & 0x20) != 0)
        {
            y -= blockHeight;
        }
        if ((anchor & 0x2) != 0)
        {
            y -= blockHeight / 2;
        }
        // visibleChars spreads the percentage over all lines together. 50 percent of 3 + 5
        // characters is 4, so the first line shows in full and the second shows one character.
        int visibleChars = percent * totalLength / 100;
        int drawn = 0;
        // scroll packs the duration into the upper 16 bits and the progress, 0 to 100, into the
        // lower 16. Line j waits until elapsed reaches j * step, where step is the duration minus
        // 20, divided by the line count. Example: duration 60 and progress 50 with two lines give
        // step 20 and elapsed 30, so both lines show. Progress 100 turns gating off.
        int duration = scroll >> 16;
        int progress = scroll & 0xFFFF;
        int span;
        if ((span = duration - 20) < 0)
        {
            span = 0;
        }
        int step = span / count;
        int elapsed = duration * progress / 100;
        if (progress == 100)
        {
            scroll = -1;
        }
        for (int j = 0; j < count; ++j)
        {
            String line = lines[j];
            // measureString must run before lastTextWidth is read, because that static field holds
            // the width of the last measured string.
            GameWorld.fonts[font].measureString(line, null);
            if (scroll != -1)
            {
                int start = j * step;
                if (elapsed < start)
                {
                    GameWorld.restoreFont(font);
                    return;
                }
                GameWorld.restoreFont(font);
            }
            int textWidth = TextRenderer.lastTextWidth;
            int lineX = x;
            if ((anchor & 0x8) != 0)
            {
                lineX = x - textWidth;
            }
            if ((anchor & 0x1) != 0)
            {
                lineX -= textWidth / 2;
            }
            // A cut that would end on a backslash takes one more character, so the backslash and
            // the character after it stay together.
            if (drawn + line.length() > visibleChars)
            {
                int cut = visibleChars - drawn;
                String shown;
                if ((shown = line.substring(0, cut)).length() > 0 && shown.charAt(shown.length() - 1) == '\\')
                {
                    shown = line.substring(0, cut + 1);
                }
                line = shown;
            }
            GameWorld.fonts[font].drawString(GameWorld.graphics, line, lineX, y + j * (lineHeight + spacing), 20);
            // Drawing stops once the budget is used up, and restoreFont is called on every way
            // out.
            if ((drawn += line.length()) >= visibleChars)
            {
                GameWorld.restoreFont(font);
                return;
            }
        }
        GameWorld.restoreFont(font);
    }

    /**
     * Wraps text to width with the given font and draws the whole wrapped string at (x, y) with
     * anchor align.
     */
    private static void drawText(int font, String text, int x, int y, int width, int align)
    {
        String wrapped = GameWorld.wrapString(GameWorld.fonts[font], text, width);
        GameWorld.fonts[font].drawSubstring(GameWorld.graphics, wrapped, x, y, align, 0, wrapped.length());
    }

    /* Evaluates a stack-based condition script, caching its result. */
    private static int evaluateScript(int script)
    {
        // A cached result is returned at once, so each script runs at most once per planning pass
        // even when other scripts reference it through opcode 6.
        if (GameWorld.scriptEvaluated[script])
        {
            return GameWorld.scriptResults[script];
        }
        int pos = 0;
        byte[] code;
        int length = (code = GameWorld.conditionExprs[script]).length;
        while (pos < length)
        {
            // Operands follow their opcode as 4-byte big-endian ints, and binary operators pop the
            // right operand first. Example: opcode 2 with 3, opcode 4 with 1, then 16 pushes 3,
            // pushes scriptVars[1], and yields 1 when 3 is below that variable.
            byte op = code[pos];
            pos++;
            switch (op)
            {
                case 2:
                {
                    int value = ByteGeometryUtil.readInt32BE(code, pos);
                    pos += 4;
                    GameWorld.pushValue(value);
                    continue;
                }
                case 4:
                {
                    int index = ByteGeometryUtil.readInt32BE(code, pos);
                    pos += 4;
                    GameWorld.pushValue(GameWorld.scriptVars[index]);
                    continue;
                }
                case 6:
                {
                    int scriptIndex = ByteGeometryUtil.readInt32BE(code, pos);
                    pos += 4;
                    GameWorld.pushValue(evaluateScript(scriptIndex));
                    continue;
                }
                // Opcode 7 selects a value: it pops the else value, then the then value, then the
                // condition, and pushes the then value when the condition is above zero.
                case 7:
                {
                    int elseValue = GameManager.popValue();
                    int thenValue = GameManager.popValue();
                    if (GameManager.popValue() > 0)
                    {
                        GameWorld.pushValue(thenValue);
                        continue;
                    }
                    GameWorld.pushValue(elseValue);
                    continue;
                }
                // Opcodes 9 and 10 are logical or and and, treating values above zero as true; 11
                // to 13 are bitwise or, xor and and.
                case 9:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() <= 0 && right <= 0 ? 0 : 1);
                    continue;
                }
                case 10:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() > 0 && right > 0 ? 1 : 0);
                    continue;
                }
                case 11:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() | right);
                    continue;
                }
                case 12:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() ^ right);
                    continue;
                }
                case 13:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() & right);
                    continue;
                }
                // Opcodes 14 to 19 compare left with right and push 1 or 0; 20 to 27 are shifts
                // and arithmetic; 28 is logical not, 29 bitwise not and 30 negation; 31 pops the
                // top value and pushes it back.
                case 14:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() == right ? 1 : 0);
                    continue;
                }
                case 15:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() != right ? 1 : 0);
                    continue;
                }
                case 16:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() < right ? 1 : 0);
                    continue;
                }
                case 17:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() > right ? 1 : 0);
                    continue;
                }
                case 18:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() <= right ? 1 : 0);
                    continue;
                }
                case 19:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() >= right ? 1 : 0);
                    continue;
                }
                case 20:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() << right);
                    continue;
                }
                case 21:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() >> right);
                    continue;
                }
                case 22:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() + right);
                    continue;
                }
                case 23:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() - right);
                    continue;
                }
                case 24:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() * right);
                    continue;
                }
                case 26:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() / right);
                    continue;
                }
                case 27:
                {
                    int right = GameManager.popValue();
                    GameWorld.pushValue(GameManager.popValue() % right);
                    continue;
                }
                case 28:
                {
                    GameWorld.pushValue((GameManager.popValue() > 0) ? 0 : 1);
                    continue;
                }
                case 29:
                {
                    GameWorld.pushValue(~GameManager.popValue());
                    continue;
                }
                case 30:
                {
                    GameWorld.pushValue(-GameManager.popValue());
                    continue;
                }
                case 31:
                {
                    GameWorld.pushValue(GameManager.popValue());
                    continue;
                }
                // Unknown opcodes are skipped as a single byte, with no operand.
                default:
                    continue;
            }
        }
        // The value left on top of the stack is the result, and it is cached for the rest of the
        // pass.
        int result = GameManager.popValue();
        GameWorld.scriptEvaluated[script] = true;
        GameWorld.scriptResults[script] = result;
        return result;
    }

    /**
     * Parses a sprite into sprites[slot] when the slot is empty, then prepares it according to
     * flags. loadIdx -1 re-prepares a sprite that is already loaded; with any other index the
     * method returns at once when the slot is filled.
     */
    private static void loadSprite(TextRenderer[] sprites, int loadIdx, int slot, int flags, int resourceId)
    {
        if (sprites[slot] != null && loadIdx != -1)
        {
            return;
        }
        TextRenderer sprite;
        if (sprites[slot] == null)
        {
            sprite = new TextRenderer();
            byte[] data;
            // Empty data leaves the slot empty and nothing else is done.
            if ((data = GameWorld.loadData(loadIdx)).length <= 0)
            {
                return;
            }
            GameWorld.parseSprite(sprite, data, 0);
            sprites[slot] = sprite;
        }
        else
        {
            sprite = sprites[slot];
        }
        // Flags of 0 stop right after parsing, keeping the raw data.
        if (flags == 0)
        {
            return;
        }
        // Flag layout: 0x200000 adds an extra palette, the low 4 bits are the mode, bits 4 to 19
        // select palettes (bit 4 + k for palette k), and 0x100000 keeps the raw data. A zero mask,
        // or mode 7, means all palettes. Example: 0x31 is mode 1 with palettes 0 and 1.
        boolean extraPalette = (flags & 0x200000) != 0;
        GameWorld.prepareSprite(sprite);
        if (extraPalette)
        {
            GameWorld.addExtraPalette(sprite);
            sprite.hasExtraPalette = true;
        }
        int mode = flags & 0xF;
        int paletteMask = flags & 0xFFFF0;
        boolean allPalettes = (paletteMask == 0) | (mode == 7);
        // If a cached sprite already exists for this resource id, all palette work and the data
        // release are skipped.
        if (GameWorld.isSpriteCached(sprite, resourceId))
        {
            return;
        }
        if (mode == 1 || mode == 5 || mode == 2 || mode == 3 || mode == 7)
        {
            int paletteCount = sprite.paletteCount;
            for (int k = 0; k < paletteCount; ++k)
            {
                // The extra palette, which is the last one, is not processed. Modes 1 and 7 build
                // palettes, mode 3 builds them flipped, mode 2 caches modules and mode 5 caches
                // them flipped.
                if ((!extraPalette || k != paletteCount - 1) && (allPalettes || (paletteMask & 16 << k) != 0))
                {
                    if (mode == 1 || mode == 7)
                    {
                        sprite.buildPalette(k, 0, -1, -1);
                    }
                    if (mode == 5)
                    {
                        sprite.setFlip(true);
                        sprite.cacheModules(k, 0, -1, false);
                    }
                    if (mode == 2)
                    {
                        sprite.cacheModules(k, 0, -1, false);
                    }
                    if (mode == 3)
                    {
                        sprite.setFlip(true);
                        sprite.buildPalette(k, 0, -1, -1);
                    }
                    sprite.selectPalette(k);
                }
            }
        }
        // Mode 4 keeps the raw data. Otherwise the data is released unless 0x100000 is set, and
        // modes 6 and 7 keep the palette arrays across the release.
        if (mode == 4)
        {
            return;
        }
        if ((flags & 0x100000) == 0)
        {
            if (mode == 6 || mode == 7)
            {
                int[][] palettes = sprite.palettes;
                sprite.releaseData(true);
                sprite.palettes = palettes;
                return;
            }
            sprite.releaseData(true);
        }
    }

    /**
     * Loads resource-table entry num. Each entry is 10 bytes: type, slot, condition script, a
     * big-endian 32-bit flag word, pack number, and a big-endian 16-bit index within the pack.
     * Most types leave an entry alone when it is already present.
     */
    public static void loadResource(int num)
    {
        int entryBase = num * 10;
        byte type = GameWorld.resourceTable[entryBase];
        int slot = GameWorld.resourceTable[entryBase + 1] & 0xFF;
        int pack = GameWorld.resourceTable[entryBase + 7] & 0xFF;
        // Example: bytes 8 and 9 holding 1 and 2 give index 258.
        int indexInPack = (GameWorld.resourceTable[entryBase + 8 + 1] & 0xFF) + ((GameWorld.resourceTable[entryBase + 8] & 0xFF) << 8);
        int flagsBase = entryBase + 3;
        int flags = (GameWorld.resourceTable[flagsBase + 3] & 0xFF) + ((GameWorld.resourceTable[flagsBase + 2] & 0xFF) << 8) + ((GameWorld.resourceTable[flagsBase + 1] & 0xFF) << 16)
                + ((GameWorld.resourceTable[flagsBase] & 0xFF) << 24);
        String packName = new StringBuffer().append("/").append(pack).toString();
        // Pack 255 opens no pack; any other number opens the pack named by a slash and the number,
        // such as /12, before loading.
        if (pack != 255)
        {
            GameWorld.openPack(packName);
        }
        switch (type)
        {
            case 1:
            {
                // Sprites use 129 slots created on first use, and a filled slot returns before the
                // final collection request.
                if (GameWorld.sprites == null)
                {
                    GameWorld.sprites = new TextRenderer[129];
                }
                if (GameWorld.sprites[slot] != null)
                {
                    return;
                }
                // Entries 0 and 4 of pack 26 are not loaded here; the pack name and index are
                // printed instead.
                if (pack == 26 && indexInPack == 0)
                {
                    System.out.println(new StringBuffer().append("packName = ").append(packName).toString());
                    System.out.println(new StringBuffer().append("iIdxInPkg = ").append(indexInPack).toString());
                    break;
                }
                if (pack == 26 && indexInPack == 4)
                {
                    System.out.println(new StringBuffer().append("packName = ").append(packName).toString());
                    System.out.println(new StringBuffer().append("iIdxInPkg = ").append(indexInPack).toString());
                    break;
                }
                ScreenController.loadSprite(GameWorld.sprites, indexInPack, slot, flags, num);
                break;
            }
            // Fonts use three slots. After loading, each font is registered and given the charMap
            // currently held.
            case 2:
            {
                if (GameWorld.fonts == null)
                {
                    GameWorld.fonts = new TextRenderer[3];
                }
                if (GameWorld.fonts[slot] != null)
                {
                    return;
                }
                ScreenController.loadSprite(GameWorld.fonts, indexInPack, slot, flags, num);
                GameWorld.registerFont(GameWorld.fonts[slot], slot);
                GameWorld.fonts[slot].setCharMap(GameWorld.charMap);
                break;
            }
            case 3:
            {
                if (GameWorld.isPackEntryLoaded(indexInPack))
                {
                    return;
                }
                GameWorld.loadPackEntry(packName, indexInPack);
                break;
            }
            // Type 4 calls loadPackRange with 0 and 1 once, guarded by packLoaded.
            case 4:
            {
                if (GameWorld.packLoaded)
                {
                    return;
                }
                GameWorld.loadPackRange(packName, 0, 1);
                GameWorld.packLoaded = true;
                break;
            }
            // Type 5 builds an object set. Slots 0 to 9 are level sets: they reset the object
            // queue and the world and become the current object array. Higher slots load without
            // becoming current.
            case 5:
            {
                if (slot <= 9)
                {
                    if (GameWorld.objectQueue != null)
                    {
                        GameWorld.objectQueue.clear();
                        GameWorld.objectQueue = null;
                    }
                    GameWorld.objectQueue = new ObjectList();
                    GameManager.initializeWorld();
                }
                // The cutscene arrays, 32 tracks of 18 values plus one shared target row, are
                // created once and shared by all sets.
                if (GameWorld.trackState == null)
                {
                    GameWorld.trackState = new int[32][18];
                    GameWorld.trackTargets = new int[18];
                }
                if (GameWorld.objectSets == null)
                {
                    GameWorld.objectSets = new Actor[10][];
                }
                GameWorld.objectSets[slot] = null;
                if (GameWorld.objectSets[slot] != null)
                {
                    return;
                }
                ObjectList list = new ObjectList();
                ByteGeometryUtil.setData(GameWorld.loadData(indexInPack));
                int maxId = 0;
                // An object record is a size byte counting the 16-bit fields after it, then type,
                // id, x and y (signed), then parameters. That leaves size minus 4 parameters, one
                // fewer for kind 0 (active flag) and two fewer for kind 22 (collision flag and
                // layer). Example: size 7 for a kind-0 object leaves two parameters.
                while (!ByteGeometryUtil.isEndOfData())
                {
                    Actor actor = new Actor();
                    int size = ByteGeometryUtil.readUnsignedByte();
                    actor.typeId = ByteGeometryUtil.readUnsignedShortLE();
                    actor.id = ByteGeometryUtil.readUnsignedShortLE();
                    maxId = Math.max(maxId, actor.id);
                    actor.position[0] = (short) ByteGeometryUtil.readShortLE();
                    actor.position[1] = (short) ByteGeometryUtil.readShortLE();
                    actor.setPosition(actor.position[0], actor.position[1], false);
                    int paramCount = size - 4;
                    if (ActorRegistry.isOfKind(actor.typeId, 0))
                    {
                        actor.active = ByteGeometryUtil.readUnsignedShortLE() == 1;
                        paramCount--;
                    }
                    actor.collidable = true;
                    // Objects default to collidable on layer 19; only kind-22 records carry their
                    // own values.
                    actor.layer = 19;
                    if (ActorRegistry.isOfKind(actor.typeId, 22))
                    {
                        actor.collidable = ByteGeometryUtil.readUnsignedShortLE() == 1;
                        actor.layer = ByteGeometryUtil.readUnsignedShortLE();
                        paramCount -= 2;
                    }
                    actor.params = new short[paramCount];
                    for (int i = 0; i < paramCount; i++)
                    {
                        actor.params[i] = (short) ByteGeometryUtil.readUnsignedShortLE();
                    }
                    // In level sets, kind-22 objects whose params[0] is above the difficulty are
                    // left out.
                    if (ActorRegistry.isOfKind(actor.typeId, 22) && slot <= 9)
                    {
                        if (actor.params[0] <= GameWorld.difficulty)
                        {
                            list.add(actor);
                        }
                        continue;
                    }
                    list.add(actor);
                }
                // The next pack entry holds the triggers: a count byte, then for each trigger its
                // id, track count and a parameter. params[2] records the owning set, which the
                // cutscene chaining code reads.
                ByteGeometryUtil.setData(GameWorld.loadData(indexInPack + 1));
                int triggerCount = ByteGeometryUtil.readUnsignedByte();
                for (int t = 0; t < triggerCount; t++)
                {
                    int triggerId = ByteGeometryUtil.readUnsignedShortLE();
                    maxId = Math.max(maxId, triggerId);
                    Actor trigger;
                    (trigger = new Actor()).id = triggerId;
                    trigger.typeId = 1;
                    trigger.active = true;
                    list.add(trigger);
                    int trackCount = ByteGeometryUtil.readUnsignedByte();
                    int triggerParam = ByteGeometryUtil.readUnsignedShortLE();
                    trigger.params = new short[7];
                    trigger.params[0] = (short) trackCount;
                    trigger.params[1] = (short) triggerParam;
                    trigger.params[2] = (short) slot;
                    // Each track header packs kind << 16 with the target's low 16 bits; kinds 0
                    // and 1 use target -1. Entry 3 holds the target and entry 2 marks the track as
                    // enabled.
                    trigger.trackHeaders = new int[trackCount << 2];
                    trigger.tracks = new byte[trackCount][][];
                    byte[] scratch = new byte[1024];
                    for (int track = 0; track < trackCount; track++)
                    {
                        int kind = ByteGeometryUtil.readUnsignedByte();
                        ByteGeometryUtil.readUnsignedByte();
                        int target = -1;
                        if (kind >= 2)
                        {
                            target = ByteGeometryUtil.readUnsignedShortLE();
                        }
                        int base = track << 2;
                        trigger.trackHeaders[base] = kind << 16 | target & 0xffff;
                        trigger.trackHeaders[base + 3] = (short) target;
                        trigger.trackHeaders[base + 2] = 1;
                        int blockCount = ByteGeometryUtil.readUnsignedShortLE();
                        trigger.tracks[track] = new byte[blockCount][];
                        // A block is copied into scratch as its two time bytes followed by each
                        // opcode and its argument bytes; the command-count byte is read but not
                        // stored. This is why playback starts commands at offset 2 and stops at
                        // the end of the block's data.
                        for (int block = 0; block < blockCount; block++)
                        {
                            int length = 0;
                            length++;
                            scratch[0] = ByteGeometryUtil.peekByte(0);
                            length++;
                            scratch[1] = ByteGeometryUtil.peekByte(1);
                            ByteGeometryUtil.readUnsignedShortLE();
                            int commandCount = ByteGeometryUtil.readUnsignedByte();
                            for (int c = 0; c < commandCount; c++)
                            {
                                scratch[length++] = ByteGeometryUtil.peekByte(0);
                                int argCount = GameWorld.getCommandLength(ByteGeometryUtil.readUnsignedByte());
                                for (int a = 0; a < argCount; a++)
                                {
                                    scratch[length++] = ByteGeometryUtil.peekByte(0);
                                    ByteGeometryUtil.readUnsignedByte();
                                }
                            }
                            trigger.tracks[track][block] = new byte[length];
                            System.arraycopy(scratch, 0, trigger.tracks[track][block], 0, length);
                        }
                    }
                }
                if (slot <= 9)
                {
                    GameWorld.backgroundCache = null;
                    GameWorld.player = null;
                }
                // The set array is sized by the largest id seen among objects and triggers, and
                // each object is stored at the index of its id.
                GameWorld.objectSets[slot] = new Actor[maxId + 1];
                if (slot <= 9)
                {
                    GameWorld.objects = null;
                    GameWorld.currentObjectSet = -1;
                    GameWorld.objects = GameWorld.objectSets[slot];
                    GameWorld.currentObjectSet = slot;
                }
                int listCount = list.count;
                for (int i = 0; i < listCount; i++)
                {
                    Actor actor = (Actor) list.get(i);
                    GameWorld.objectSets[slot][actor.id] = actor;
                }
                Actor zoneOwner = null;
                try
                {
                    for (int i = 0; i < listCount; i++)
                    {
                        Actor actor = (Actor) list.get(i);
                        // With objectLimitEnabled, the method returns before preparing the eighth
                        // object, which also skips the zone owner update and the final collection
                        // request.
                        if (GameWorld.objectLimitEnabled && i == 7)
                        {
                            return;
                        }
                        // A type-17 object whose params[2] is -1 or the current level becomes
                        // zoneOwner, the last such object winning, and it is updated after all the
                        // others.
                        if (actor.typeId == 17)
                        {
                            short zoneLevel;
                            if ((zoneLevel = actor.params[2]) == -1 || zoneLevel == GameWorld.currentLevel)
                            {
                                zoneOwner = actor;
                            }
                        }
                        else
                        {
                            byte defaultParam;
                            // Kind-30 types copy a default from typeProperties into params[1]
                            // unless that default holds -128.
                            if (ActorRegistry.isOfKind(actor.typeId, 30) && (defaultParam = Actor.typeProperties[actor.typeId][8]) != -128)
                            {
                                actor.params[1] = defaultParam;
                            }
                            actor.update(0);
                            actor.alpha = 255;
                            actor.shadowed = Actor.typeProperties[actor.typeId][0] == 1;
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                if (zoneOwner != null)
                {
                    zoneOwner.update(0);
                }
                // When loading for gameplay, entry 209 is taken off the needed list and loadTotal
                // drops by one, so the loading screen's count stays consistent.
                if (GameWorld.scriptVars[0] == 5 && GameWorld.resourceNeeded[209])
                {
                    GameWorld.resourceNeeded[209] = false;
                    --GameWorld.loadTotal;
                }
                break;
            }
            // Type 6 reads a map: six header shorts (width in 1, height in 2), then one 16-bit
            // cell per tile, row by row. The low byte is the tile index and the high byte its
            // flags, so 0x0305 gives tile 5 with flags 3. Each tile index is marked in the usage
            // row of the map's tileset slot.
            case 6:
            {
                if (GameWorld.mapTiles == null)
                {
                    GameWorld.mapHeaders = new short[52][];
                    GameWorld.mapTiles = new byte[52][];
                    GameWorld.mapFlags = new byte[52][];
                }
                GameWorld.mapTiles[slot] = null;
                if (GameWorld.mapTiles[slot] != null)
                {
                    return;
                }
                GameWorld.mapHeaders[slot] = new short[6];
                ByteGeometryUtil.setData(GameWorld.loadData(indexInPack));
                short[] header = GameWorld.mapHeaders[slot];
                for (int i = 0; i < 6; ++i)
                {
                    header[i] = (short) ByteGeometryUtil.readUnsignedShort();
                }
                short width = header[1];
                short height = header[2];
                // tilesetSlots must already map this slot, or unboxing the missing value fails.
                // The usage row is created with 300 entries on first use.
                int tilesetSlot = (Integer) GameWorld.tilesetSlots.get(new Integer(slot));
                if (GameWorld.tileUsage[tilesetSlot] == null)
                {
                    GameWorld.tileUsage[tilesetSlot] = new byte[300];
                }
                byte[] tiles = GameWorld.mapTiles[slot] = new byte[height * width];
                byte[] tileFlags = GameWorld.mapFlags[slot] = new byte[height * width];
                for (int row = 0; row < height; ++row)
                {
                    int rowStart = row * width;
                    for (int col = 0; col < width; ++col)
                    {
                        int value = ByteGeometryUtil.readUnsignedShort();
                        tiles[rowStart + col] = (byte) value;
                        GameWorld.tileUsage[tilesetSlot][tiles[rowStart + col] & 0xFF] = 1;
                        tileFlags[rowStart + col] = (byte) (value >> 8);
                    }
                }
                break;
            }
            // Type 15 fills one of eight tileset slots; for slot 2 the slot is cleared and nothing
            // is loaded.
            case 15:
            {
                if (GameWorld.tilesets == null)
                {
                    GameWorld.tilesets = new TextRenderer[8];
                }
                GameWorld.tilesets[slot] = null;
                if (slot == 2)
                {
                    return;
                }
                // Flags of 1 load the tileset unprocessed. Except for the listed resource numbers,
                // only modules marked in tileUsage are then cached and the raw data released, so a
                // tileset's maps must load before it in the same pass.
                if (flags == 1)
                {
                    ScreenController.loadSprite(GameWorld.tilesets, indexInPack, slot, 0, num);
                    if (num != 233 && num != 149 && num != 150 && num != 151 && num != 218 && num != 152 && num != 212 && num != 210
                            && num != 216 && num != 209)
                    {
                        byte[] used = GameWorld.tileUsage[slot];
                        int moduleCount = GameWorld.tilesets[slot].getModuleCount();
                        for (int moduleIndex = 0; moduleIndex < moduleCount; ++moduleIndex)
                        {
                            if (used[moduleIndex] == 1)
                            {
                                GameWorld.tilesets[slot].cacheModules(0, moduleIndex, moduleIndex, false);
                            }
                        }
                        GameWorld.tilesets[slot].releaseData(true);
                        break;
                    }
                    return;
                }
                ScreenController.loadSprite(GameWorld.tilesets, indexInPack, slot, flags, num);
                break;
            }
            case 16:
            {
                if (GameWorld.charMap != null)
                {
                    return;
                }
                GameWorld.charMap = (short[]) GameWorld.loadObject(indexInPack);
                break;
            }
            // Type 18 re-prepares an entry loaded earlier. Its index field names another table
            // entry, and the sprite or tileset slot of that entry is processed with this entry's
            // flags without reloading any data.
            case 18:
            {
                int refBase = indexInPack * 10;
                int[] ref = new int[5];
                ref[0] = GameWorld.resourceTable[refBase];
                ref[1] = GameWorld.resourceTable[refBase + 1] & 0xFF;
                ref[2] = GameWorld.resourceTable[refBase + 7] & 0xFF;
                ref[3] = (GameWorld.resourceTable[refBase + 8 + 1] & 0xFF) + ((GameWorld.resourceTable[refBase + 8] & 0xFF) << 8);
                int refFlags = refBase + 3;
                ref[4] = (GameWorld.resourceTable[refFlags + 3] & 0xFF) + ((GameWorld.resourceTable[refFlags + 2] & 0xFF) << 8) + ((GameWorld.resourceTable[refFlags + 1] & 0xFF) << 16)
                        + ((GameWorld.resourceTable[refFlags] & 0xFF) << 24);
                int refKind;
                if ((refKind = ref[0]) == 1)
                {
                    ScreenController.loadSprite(GameWorld.sprites, -1, ref[1], flags, num);
                }
                if (refKind == 15)
                {
                    ScreenController.loadSprite(GameWorld.tilesets, -1, ref[1], flags, num);
                }
                break;
            }
            // A sound entry is unloaded first, then loaded from its pack data unless
            // ResourceLoader still reports the slot as loaded. When flag bit 0x10000 is clear,
            // loadSound receives true. soundFlags has 13 entries and keeps each sound's flags by
            // its index in the pack.
            case 19:
            {
                unloadResource(num);
                if (ResourceLoader.isSoundLoaded(slot))
                {
                    return;
                }
                if (GameWorld.soundFlags == null)
                {
                    GameWorld.soundFlags = new int[13];
                }
                ResourceLoader.loadSound(GameWorld.loadData(indexInPack), GameWorld.audioContext, slot, (flags & 0x10000) == 0);
                GameWorld.soundFlags[indexInPack] = flags;
                break;
            }
            case 20:
            {
                loadSaveData();
                GameManager.loadGameState();
                break;
            }
            // Type 21 loads the text pack /0 once and sets up 13 sound entries.
            case 21:
            {
                if (GameWorld.textData != null)
                {
                    return;
                }
                GameWorld.loadTextPack("/0");
                ResourceLoader.initSounds(13);
                break;
            }
            // Type 22 drops any existing back buffer and creates a new one.
            case 22:
            {
                Actor.backBuffer = null;
                Actor.backGraphics = null;
                GameWorld.bufferImage = null;
                GameWorld.bufferGraphics = null;
                createBackBuffer();
                break;
            }
            default:
                break;
        }
        // A collection is requested after most loads, but the early returns skip it.
        System.gc();
    }

    /**
     * Releases what loadResource created for entry num, according to its type. Types 4 and 18, and
     * other types without a case, keep their data.
     */
    private static void unloadResource(int num)
    {
        int entryBase = num * 10;
        byte type = GameWorld.resourceTable[entryBase];
        int slot = GameWorld.resourceTable[entryBase + 1] & 0xFF;
        int indexInPack = (GameWorld.resourceTable[entryBase + 8 + 1] & 0xFF) + ((GameWorld.resourceTable[entryBase + 8] & 0xFF) << 8);
        switch (type)
        {
            case 1:
            {
                if (GameWorld.sprites[slot] != null)
                {
                    GameWorld.sprites[slot].releaseData(true);
                    GameWorld.sprites[slot].dispose();
                }
                GameWorld.sprites[slot] = null;
                return;
            }
            case 2:
            {
                GameWorld.fonts[slot] = null;
                return;
            }
            case 3:
            {
                GameWorld.unloadPackEntry(indexInPack);
                return;
            }
            case 5:
            {
                // Unloading an object set also clears the effects, projectiles, current object
                // array, cutscene and player, then destroys every object in that set.
                GameWorld.effectList.clear();
                GameWorld.backgroundCache = null;
                if (Actor.effects != null)
                {
                    Actor.effects.clear();
                }
                if (Actor.projectiles != null)
                {
                    Actor.projectiles.clear();
                }
                GameWorld.objects = null;
                GameWorld.currentCutscene = null;
                GameWorld.player = null;
                GameWorld.backgroundCache = null;
                if (GameWorld.objectSets != null && GameWorld.objectSets[slot] != null)
                {
                    for (int i = 0; i < GameWorld.objectSets[slot].length; ++i)
                    {
                        if (GameWorld.objectSets[slot][i] != null)
                        {
                            GameWorld.objectSets[slot][i].destroy(1);
                            GameWorld.objectSets[slot][i] = null;
                        }
                    }
                    GameWorld.objectSets[slot] = null;
                }
                break;
            }
            case 6:
            {
                if (GameWorld.mapHeaders != null)
                {
                    GameWorld.mapHeaders[slot] = null;
                    GameWorld.mapTiles[slot] = null;
                    GameWorld.mapFlags[slot] = null;
                    return;
                }
                break;
            }
            case 15:
            {
                if (GameWorld.tilesets == null)
                {
                    return;
                }
                if (GameWorld.tilesets[slot] != null)
                {
                    GameWorld.tilesets[slot].releaseData(true);
                    GameWorld.tilesets[slot].dispose();
                }
                GameWorld.tilesets[slot] = null;
                return;
            }
            case 16:
            {
                GameWorld.charMap = null;
                return;
            }
            case 17:
                return;
            case 19:
            {
                // Errors while unloading a sound are ignored.
                try
                {
                    if (ResourceLoader.isSoundLoaded(slot))
                    {
                        GameWorld.stopChannel(slot);
                        ResourceLoader.unloadSound(slot);
                    }
                    return;
                }
                catch (Exception ex)
                {
                    return;
                }
            }
            case 20:
            case 21:
                return;
            case 22:
            {
                Actor.backBuffer = null;
                Actor.backGraphics = null;
                GameWorld.bufferImage = null;
                GameWorld.bufferGraphics = null;
                System.gc();
                return;
            }
            case 23:
            {
                Actor.tileCache = null;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Covers the screen with a 20 by 14 grid of 16x17 cells, each holding a centred rectangle that
     * grows with fadeLevel. Example: fadeLevel 128 gives 8x8 rectangles set 4 pixels into each
     * cell, and 255 fills the cells completely.
     */
    private static void drawFade()
    {
        if (GameWorld.fadeLevel == 0)
        {
            return;
        }
        int height = 17 * GameWorld.fadeLevel / 255;
        int width = 16 * GameWorld.fadeLevel / 255;
        int color = GameWorld.fadeColor;
        GameWorld.graphics.setColor(color);
        for (int i = 0; i < 14; ++i)
        {
            for (int j = 0; j < 20; ++j)
            {
                int cellX = (j << 4) + (16 - width) / 2;
                int cellY = i * 17 + (17 - height) / 2;
                GameWorld.fillRectOn(GameWorld.graphics, cellX, cellY, width, height);
            }
        }
    }

    /**
     * Adds a fixed-point delta and derives the integer coordinates again, so fractional steps add
     * up over several updates.
     */
    private static void moveCamera(int dx, int dy, boolean b3)
    {
        GameWorld.cameraFixedX += dx;
        GameWorld.cameraFixedY += dy;
        GameWorld.cameraX = ByteGeometryUtil.fixedToInt( GameWorld.cameraFixedX );
        GameWorld.cameraY = ByteGeometryUtil.fixedToInt( GameWorld.cameraFixedY );
    }

    /**
     * Sets the integer and fixed-point camera coordinates together. The smooth paths read the
     * fixed-point values, so both must change at the same time.
     */
    public static void setCamera(int x, int y, boolean b)
    {
        GameWorld.cameraX = x;
        GameWorld.cameraY = y;
        GameWorld.cameraFixedY = ByteGeometryUtil.toFixed( y );
        GameWorld.cameraFixedX = ByteGeometryUtil.toFixed( GameWorld.cameraX );
    }

    /**
     * Copies the stored record into the 3072-byte saveData buffer, creating the buffer on first
     * use. When no record exists yet, the current buffer is written to create one.
     */
    public static void loadSaveData()
    {
        if (GameWorld.saveData == null)
        {
            GameWorld.saveData = new byte[3072];
        }
        byte[] record;
        if ((record = GameWorld.readRecord("NARNIA3_GAME")) == null)
        {
            GameWorld.writeRecord("NARNIA3_GAME", GameWorld.saveData);
        }
        else
        {
            System.arraycopy(record, 0, GameWorld.saveData, 0, record.length);
        }
    }

    /**
     * Times the banner over 29 updates. Its width is refreshed on each update, and when
     * bannerFrame reaches 28 the text is cleared and the frame restarts at 0, then is incremented
     * to 1.
     */
    private static void updateBanner()
    {
        if (GameWorld.bannerText == null)
        {
            return;
        }
        int width = GameWorld.getStringWidth(0, GameWorld.bannerText) + 4;
        if (GameWorld.bannerFrame <= 4)
        {
            GameWorld.bannerWidth = width;
        }
        else if (GameWorld.bannerFrame <= 24)
        {
            GameWorld.bannerWidth = width;
        }
        else if (GameWorld.bannerFrame <= 28)
        {
            if (GameWorld.bannerFrame - 4 - 20 == 4)
            {
                GameWorld.bannerText = null;
                GameWorld.bannerFrame = 0;
            }
            GameWorld.bannerWidth = width;
        }
        else
        {
            GameWorld.bannerText = null;
        }
        ++GameWorld.bannerFrame;
    }

    /**
     * Creates the shared back buffer once, 352x208 on wide screens and 320x240 otherwise, and
     * points GameWorld's buffer fields at it. On non-wide screens, frame 0 of sprite 127 is drawn
     * centred into it when that sprite is loaded.
     */
    public static void createBackBuffer()
    {
        if (Actor.backBuffer == null)
        {
            System.gc();
            if (GameManager.isWideScreen())
            {
                Actor.backBuffer = Image.createImage(352, 208);
            }
            else
            {
                Actor.backBuffer = Image.createImage(320, 240);
            }
            Actor.backGraphics = Actor.backBuffer.getGraphics();
        }
        GameWorld.bufferImage = Actor.backBuffer;
        GameWorld.bufferGraphics = Actor.backGraphics;
        if (!GameManager.isWideScreen() && GameWorld.sprites[127] != null)
        {
            GameWorld.sprites[127].drawFrame(GameWorld.bufferGraphics, 0, 160, 120, 0, 0, 0);
        }
    }

    /**
     * Groups digits in threes according to text 45. Its first character is the digit count from
     * which grouping applies, and its second is the separator, a space if absent. Example: text 4
     * followed by a comma, with 12345, gives 12,345, while 999 stays 999.
     */
    private static String formatNumber(int num)
    {
        final String format = GameWorld.getText(45);
        // Subtracting 48 turns the ASCII digit into its numeric value.
        final int minDigits = format.charAt(0) - 48;
        char separator = ' ';
        if (format.length() >= 2)
        {
            separator = format.charAt(1);
        }
        String plain;
        if ((plain = new StringBuffer().append("").append(num).toString()).length() < minDigits)
        {
            return plain;
        }
        String grouped = "";
        int groupDigits = 0;
        // Digits are taken from the right, and a separator is added after each full group of
        // three. Negative numbers never enter the loop and are returned unchanged.
        while (num >= 10)
        {
            grouped = new StringBuffer().append(num % 10).append(grouped).toString();
            num /= 10;
            if (++groupDigits == 3)
            {
                grouped = new StringBuffer().append("").append(separator).append(grouped).toString();
                groupDigits = 0;
            }
        }
        return new StringBuffer().append("").append(num).append(grouped).toString();
    }
}
