/*
 * Plays the jobs end to end on the running emulator, the way a player does: key presses with real
 * sleeps, then checks the screen number in currentState and the game's statics. NAME_ASCENDING
 * runs the tests in name order, so each job starts on the screen the one before it left;
 * job04TheDoor... therefore runs before job04TheEnemy.... Where a job is not about walking,
 * Game.place moves the player directly. Only job01 starts at the boot prompts, and job13 ends the
 * run by quitting the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* One test a job of PLAN.md, played in order on one running game, as a player would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobs
{
    /**
     * Where the player starts in level 0, and the indexes of the actors in the game's objects
     * array.
     */
    static final int PLAYER_START_X = 80, PLAYER_START_Y = 400, ENEMY = 3, OLD_MAN = 4, PICKUP = 7, EXIT = 9;

    @BeforeClass
    public static void boot() throws Exception
    {
        // Returns at once if the game's classes are already loaded, as they are after the rule
        // classes.
        Game.start();
    }

    /* The level is in play (state 9 for 0.6 s): skips the cutscenes that run. */
    static void play() throws Exception
    {
        // The deadline is 20 s. since is reset on every poll that is not on screen 9, so the loop
        // ends only after 600 ms in a row on 9.
        long end = System.currentTimeMillis() + 20000, since = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && (Game.state() != 9 || System.currentTimeMillis() - since < 600))
        {
            if (Game.state() != 9)
            {
                since = System.currentTimeMillis();
            }
            if (Game.state() == 11)
            {
                // Screen 11 is a cutscene; the left soft key skips it.
                Game.press(Game.SOFT_LEFT);
            }
            Thread.sleep(50);
        }
        assertEquals("gameplay", 9, Game.state());
    }

    static void toMainMenu() throws Exception
    {
        if (Game.state() != 5)
        {
            play();
            Game.press(Game.SOFT_LEFT);
            // Pause is screen 13; items 3 and then 1100 are chosen to reach the main menu (5).
            assertTrue("pause", Game.waitState(13, 3000));
            Game.choose(3);
            Game.choose(1100);
            assertTrue("main menu", Game.waitState(5, 10000));
        }
    }

    static byte[] record() throws Exception
    {
        // Offsets used by the jobs: 0 for the checkpoint save, 2801 for the unlocked level, and
        // 2858 and 2859 for music and sound.
        return (byte[]) Game.call("GameWorld", "readRecord", "NARNIA3_GAME");
    }

    @Test
    public void job01StartReachesMainMenu() throws Exception
    {
        // The 15 s wait covers the boot up to the sound prompt (6); title is 3 and main menu 5.
        assertTrue("sound prompt", Game.waitState(6, 15000));
        Game.press(Game.FIRE);
        assertTrue("title", Game.waitState(3, 5000));
        Game.press(Game.FIRE);
        assertTrue("main menu", Game.waitState(5, 5000));
    }

    @Test
    public void job02NewGameReachesPlay() throws Exception
    {
        // Item 1030 starts a new game; the player must stand at the level-0 start.
        Game.choose(1030);
        play();
        assertEquals(0, Game.getInt("GameWorld", "currentLevel"));
        int[] p = Game.pos(Game.player());
        assertEquals(PLAYER_START_X, p[0]);
        assertEquals(PLAYER_START_Y, p[1]);
    }

    @Test
    public void job03DirectionKeysMoveThePlayerAndWallsStopIt() throws Exception
    {
        int[] start = Game.pos(Game.player());
        // 400 ms to the right moves the player right while y stays the same.
        Game.hold(Game.RIGHT, 400);
        int[] p = Game.pos(Game.player());
        assertTrue("moved right", p[0] > start[0]);
        assertEquals("no drift", start[1], p[1]);
        // 2500 ms is long enough to reach the left wall; the further 500 ms shows x stays at 23,
        // as in ActorRules.
        Game.hold(Game.LEFT, 2500);
        int x = Game.pos(Game.player())[0];
        Game.hold(Game.LEFT, 500);
        assertEquals("the wall holds", x, Game.pos(Game.player())[0]);
        assertEquals("flush with the wall (tile column 0, box left -7)", 16 + 7, x);
    }

    @Test
    public void job04TheEnemyIsHitAndDies() throws Exception
    {
        Object enemy = Game.actor(ENEMY);
        int[] e = Game.pos(enemy);
        // the job is fighting, not walking: the player is put within reach of the enemy
        Game.place(e[0] - 40, e[1]);
        Thread.sleep(300);
        Game.press(Game.FIRE);
        // Polls for up to 3 s until the enemy is no longer active.
        for (int i = 0; i < 30 && (Boolean) Game.member(enemy, "active"); i++)
        {
            Thread.sleep(100);
        }
        assertEquals("hit", 0, Game.intOf(enemy, "health"));
        assertFalse("dead", (Boolean) Game.member(enemy, "alive"));
        assertFalse("gone", (Boolean) Game.member(enemy, "active"));
    }

    @Test
    public void job04TheDoorLeadsIntoTheNorthRoom() throws Exception
    {
        // the player is put below the door (the area by the middle wall at 320,240) and walks up into it
        Game.place(320, 300);
        // Holding up for 1 s walks the player into the door; play() then waits out any cutscene.
        Game.hold(Game.UP, 1000);
        play();
        int[] p = Game.pos(Game.player());
        // Row 12 is the wall at y 192-207, so y below 192 means the player is past it.
        assertTrue("above the middle wall", p[1] < 192);
        Game.hold(Game.DOWN, 300);
        assertTrue("and plays on", Game.pos(Game.player())[1] > p[1]);
    }

    @Test
    public void job04TheIntroCutsceneIsSkippedWithTheLeftSoftKey() throws Exception
    {
        toMainMenu();
        // Item 1025 opens level select (screen 8, as in job09), and FIRE starts the level with its
        // intro cutscene (11).
        Game.choose(1025);
        Game.press(Game.FIRE);
        assertTrue("intro cutscene", Game.waitState(11, 15000));
        long start = System.currentTimeMillis();
        Game.press(Game.SOFT_LEFT);
        assertTrue("skipped", Game.waitState(9, 500));
        // The cutscene lasts 2.7 s, so reaching 9 in under 1 s shows the key skipped it.
        assertTrue("well before its end (2.7 s)", System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void job04TheOldManTalks() throws Exception
    {
        // the player is put right of the old man and turns to him
        int[] m = Game.pos(Game.actor(OLD_MAN));
        // 24 px right of the old man; LEFT turns the player to face him before FIRE.
        Game.place(m[0] + 24, m[1]);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertTrue("dialogue", Game.waitState(12, 3000));
        // lines is not fetched again, so the second-line check sees the new text only if the game
        // writes it into this same array.
        String[] lines = (String[]) Game.get("GameWorld", "textLines");
        assertTrue("his first line", lines[0].startsWith("Hello, traveller."));
        Game.press(Game.FIRE);
        assertTrue("his second line", lines[0].startsWith("Walk into the door"));
        assertEquals(12, Game.state());
        Game.press(Game.FIRE);
        assertTrue("the level plays again", Game.waitState(9, 3000));
    }

    @Test
    public void job04ThePickupHeals() throws Exception
    {
        Object player = Game.player(), pickup = Game.actor(PICKUP);
        // A hit of 40 with no attacker; the check only needs health to be at most 75.
        Game.invoke(player, "takeHit", null, 40, 0);
        int health = Game.intOf(player, "health");
        assertTrue("hit", health <= 75);
        // the job is healing, not walking: the player is put on the pickup
        int[] p = Game.pos(pickup);
        Game.place(p[0], p[1]);
        Thread.sleep(500);
        // Standing on the pickup for 500 ms adds exactly 25 and deactivates it.
        assertEquals("healed by 25", health + 25, Game.intOf(player, "health"));
        assertFalse("gone", (Boolean) Game.member(pickup, "active"));
    }

    @Test
    public void job05PauseAndResume() throws Exception
    {
        play();
        Game.press(Game.SOFT_LEFT);
        assertTrue("pause", Game.waitState(13, 3000));
        int[] p = Game.pos(Game.player());
        Game.hold(Game.LEFT, 400);
        // While paused, holding LEFT must not move the player.
        assertEquals("the level stands still", p[0], Game.pos(Game.player())[0]);
        Game.choose(2);
        assertTrue("resumed", Game.waitState(9, 3000));
        // Item 2 resumes the game, and stateStackTop 0 shows the pause screen has been popped.
        assertEquals(0, Game.getInt("GameWorld", "stateStackTop"));
        Game.hold(Game.LEFT, 400);
        assertTrue("and plays on", Game.pos(Game.player())[0] < p[0]);
    }

    @Test
    public void job06OptionsTogglesPersist() throws Exception
    {
        toMainMenu();
        Game.choose(1027);
        assertTrue("options", Game.waitState(24, 3000));
        boolean music = (Boolean) Game.get("GameWorld", "musicEnabled");
        boolean sound = (Boolean) Game.get("GameWorld", "soundEnabled");
        // Items 64 and 65 toggle music and sound; two rounds return both to their starting values.
        // After each toggle, bytes 2858 and 2859 of the record hold them as 1 or 0.
        for (int i = 0; i < 2; i++)
        {
            Game.choose(64);
            Game.choose(65);
            music = !music;
            sound = !sound;
            assertEquals(music, Game.get("GameWorld", "musicEnabled"));
            assertEquals(sound, Game.get("GameWorld", "soundEnabled"));
            byte[] r = record();
            assertEquals("music in the record store", music ? 1 : 0, r[2858]);
            assertEquals("sound in the record store", sound ? 1 : 0, r[2859]);
        }
        Game.press(Game.SOFT_RIGHT);
        assertTrue("back", Game.waitState(5, 3000));
    }

    @Test
    public void job07HelpAndAbout() throws Exception
    {
        Game.choose(1033);
        assertTrue("help", Game.waitState(37, 3000));
        Game.press(Game.RIGHT);
        // RIGHT turns help to page 1, and two LEFTs go 1 → 0 → 7, wrapping round the eight pages.
        assertEquals(1, Game.getInt("GameWorld", "pageIndex"));
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals("wraps to the last of eight pages", 7, Game.getInt("GameWorld", "pageIndex"));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("back from help", Game.waitState(5, 3000));
        Game.choose(1034);
        assertTrue("about", Game.waitState(36, 3000));
        // The About text must contain the version string 1.0.0.
        assertTrue("version from the jad", ((String) Game.get("GameWorld", "aboutText")).contains("1.0.0"));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("back from about", Game.waitState(5, 3000));
    }

    @Test
    public void job08SaveThenContinueRestoresTheLevel() throws Exception
    {
        Game.choose(1030);
        Game.choose(1100);
        play();
        // the job is saving, not walking: the player is put on the checkpoint (200,150)
        Game.place(200, 150);
        // Waits up to 5 s for the checkpoint to set byte 0 of the record.
        for (int i = 0; i < 50 && record()[0] != 1; i++)
        {
            Thread.sleep(100);
        }
        assertEquals("checkpoint saved", 1, record()[0]);
        int[] saved = Game.pos(Game.player());
        toMainMenu();
        // Item 1029 continues from the save, which must restore level 0 and the saved position.
        Game.choose(1029);
        play();
        assertEquals(0, Game.getInt("GameWorld", "currentLevel"));
        int[] p = Game.pos(Game.player());
        assertEquals(saved[0], p[0]);
        assertEquals(saved[1], p[1]);
    }

    @Test
    public void job09LevelSelect() throws Exception
    {
        toMainMenu();
        Game.choose(1025);
        assertTrue("level select", Game.waitState(8, 3000));
        Game.press(Game.DOWN);
        // DOWN leaves the selection on 0; playMode 1 marks a level-select replay.
        assertEquals("locked levels are skipped", 0, Game.getInt("GameWorld", "menuSelection"));
        Game.press(Game.FIRE);
        play();
        assertEquals(1, Game.getInt("GameWorld", "playMode"));
        assertEquals(0, Game.getInt("GameWorld", "currentLevel"));
    }

    @Test
    public void job10DeathGameOverRetry() throws Exception
    {
        // the job is dying, not walking: the player touches the checkpoint, then is put beside the enemy, weak
        Game.place(200, 150);
        Thread.sleep(1500);
        play();
        int[] check = Game.pos(Game.player());
        int[] e = Game.pos(Game.actor(ENEMY));
        Game.place(e[0] - 24, e[1]);
        // Health lives on Actor, hence Game.field; with 1 left, the enemy's attack kills the
        // player within 15 s.
        Game.field("Actor", "health").set(Game.player(), 1);
        assertTrue("death", Game.waitState(10, 15000));
        // Death is screen 10, then game over 28; item 46 retries and returns to play.
        assertTrue("game over", Game.waitState(28, 5000));
        Game.choose(46);
        assertTrue("retry", Game.waitState(9, 5000));
        Object player = Game.player();
        assertTrue((Boolean) Game.member(player, "alive"));
        assertTrue(Game.intOf(player, "health") > 1);
        int[] p = Game.pos(player);
        // Retry brings the player back alive, with more than 1 health, at the checkpoint position
        // recorded above.
        assertEquals("back at the checkpoint", check[0], p[0]);
        assertEquals("back at the checkpoint", check[1], p[1]);
    }

    @Test
    public void job11FinishingALevelShowsResultsAndUnlocksTheNext() throws Exception
    {
        toMainMenu();
        Game.choose(1029);
        play();
        // the job is finishing, not walking: the player is put in the exit
        int[] exit = Game.pos(Game.actor(EXIT));
        Game.place(exit[0], exit[1]);
        assertTrue("results", Game.waitState(22, 10000));
        // Reaching the exit shows results (22), raises unlockedLevel to 1 and stores that value in
        // byte 2801.
        assertEquals(1, Game.getInt("GameWorld", "unlockedLevel"));
        assertEquals("kept in the record store", 1, record()[2801]);
        Game.press(Game.FIRE);
        play();
        assertEquals("next level", 1, Game.getInt("GameWorld", "currentLevel"));
    }

    @Test
    public void job11FinishingTheLastLevelEndsTheGame() throws Exception
    {
        // the job is the end of the game, not playing eight levels: the level in play is made the last one
        play();
        // Level index 7 with playMode 0 makes the level in play count as the last of eight in a
        // normal game.
        Game.set("GameWorld", "currentLevel", 7);
        Game.set("GameWorld", "playMode", 0);
        int[] exit = Game.pos(Game.actor(EXIT));
        Game.place(exit[0], exit[1]);
        assertTrue("results", Game.waitState(22, 10000));
        Game.press(Game.FIRE);
        // The first FIRE on results moves statsStep to 1, the ending text; the next FIRE leads to
        // About (36).
        assertEquals("the ending text", 1, Game.getInt("GameWorld", "statsStep"));
        Game.press(Game.FIRE);
        assertTrue("about", Game.waitState(36, 10000));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("main menu", Game.waitState(5, 10000));
        Game.choose(1030);
        // Once a game is completed, a new game (1030) goes through the difficulty screen (34)
        // first.
        assertTrue("difficulty, once a game is completed", Game.waitState(34, 3000));
        Game.press(Game.FIRE);
        play();
    }

    @Test
    public void job12MoreGamesReturns() throws Exception
    {
        toMainMenu();
        // Item 1038 opens screen 38, and FIRE returns to the main menu.
        Game.choose(1038);
        assertTrue("more games", Game.waitState(38, 3000));
        Game.press(Game.FIRE);
        assertTrue("back to the menu", Game.waitState(5, 10000));
    }

    @Test
    public void job13QuitCallsNotifyDestroyed() throws Exception
    {
        // Item 1028 and then 1100 quit; within 5 s the emulator must no longer hold a
        // NarniaMIDlet.
        Game.choose(1028);
        Game.choose(1100);
        for (int i = 0; i < 50 && Game.isRunning(); i++)
        {
            Thread.sleep(100);
        }
        assertFalse("the MIDlet is gone", Game.isRunning());
    }
}
