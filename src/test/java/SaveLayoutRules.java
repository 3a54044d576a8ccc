/*
 * Tests that saved game data round-trips through the save buffer. The first test saves a level
 * with type 1, changes the player, the enemy and a pickup, then reloads and expects the saved
 * values back. The second test writes progress and options, then makes a level save, and expects
 * readProgress to restore every progress value. Both tests share one level, set up once before
 * them and resumed once after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* The save buffer (record "NARNIA3_GAME"): the level below byte 2800, progress and options from 2800 on. */
public class SaveLayoutRules
{
    /**
     * Runs once before the tests, so the second test starts from whatever state the first test
     * left behind.
     */
    @BeforeClass
    public static void level() throws Exception
    {
        Game.loadLevel();
    }

    @AfterClass
    public static void resume() throws Exception
    {
        Game.resumeLoop();
    }

    @Test
    public void theLevelComesBackAsItWasSaved() throws Exception
    {
        Object player = Game.player(), enemy = Game.actor(GameJobs.ENEMY), pickup = Game.actor(7);
        Game.invoke(player, "setPosition", 300, 350, false);
        Game.invoke(enemy, "setPosition", 500, 120, false);
        Game.field("Actor", "health").set(enemy, 20);
        Game.call("ActorRegistry", "removeActor", 7);
        Game.call("GameManager", "writeSaveData", 1);
        byte[] save = (byte[]) Game.get("GameWorld", "saveData");
        // The first byte of the buffer holds the save type passed to writeSaveData, which is 1
        // here.
        assertEquals("save type", 1, save[0]);
        // Each value set here differs from the saved one (x 80 against 300, health 30 against 20),
        // so a load that restored nothing would fail the assertions.
        Game.invoke(player, "setPosition", 80, 400, false);
        Game.invoke(enemy, "setPosition", 480, 110, false);
        Game.field("Actor", "health").set(enemy, 30);
        Game.invoke(pickup, "activate");
        Game.call("GameManager", "loadGameState");
        // assertSame expects the load to keep the same player object rather than create a new one.
        assertSame(player, Game.player());
        assertEquals(300, Game.pos(player)[0]);
        assertEquals(350, Game.pos(player)[1]);
        assertEquals(500, Game.pos(enemy)[0]);
        assertEquals(120, Game.pos(enemy)[1]);
        assertEquals(20, Game.intOf(enemy, "health"));
        assertFalse("removed stays removed", (Boolean) Game.member(pickup, "active"));
    }

    @Test
    public void progressComesBackAndTheLevelSaveLeavesItAlone() throws Exception
    {
        Game.set("GameWorld", "playMode", 0);
        Game.set("GameWorld", "unlockedLevel", (byte) 3);
        ((int[]) Game.get("GameWorld", "levelScores"))[5] = 123456;
        ((boolean[]) Game.get("GameWorld", "levelCleared"))[2] = true;
        ((byte[]) Game.get("GameWorld", "levelRanks"))[1] = 2;
        Game.set("GameWorld", "musicLevel", 1);
        Game.set("GameWorld", "soundLevel", 0);
        Game.set("GameWorld", "completedCount", 1);
        Game.call("GameManager", "writeProgress", false);
        Game.set("GameWorld", "playMode", 1);
        Game.call("GameManager", "writeSaveData", 1);
        // Every field is reset to a different value, so readProgress must restore each one; for
        // example unlockedLevel goes from 0 back to 3 and the score from 0 back to 123456.
        Game.set("GameWorld", "unlockedLevel", (byte) 0);
        ((int[]) Game.get("GameWorld", "levelScores"))[5] = 0;
        ((boolean[]) Game.get("GameWorld", "levelCleared"))[2] = false;
        ((byte[]) Game.get("GameWorld", "levelRanks"))[1] = 0;
        Game.set("GameWorld", "musicLevel", 0);
        Game.set("GameWorld", "soundLevel", 1);
        Game.set("GameWorld", "completedCount", 0);
        Game.call("GameManager", "readProgress");
        assertEquals(3, Game.getInt("GameWorld", "unlockedLevel"));
        assertEquals(123456, ((int[]) Game.get("GameWorld", "levelScores"))[5]);
        assertTrue(((boolean[]) Game.get("GameWorld", "levelCleared"))[2]);
        assertEquals(2, ((byte[]) Game.get("GameWorld", "levelRanks"))[1]);
        assertEquals(1, Game.getInt("GameWorld", "musicLevel"));
        assertEquals(0, Game.getInt("GameWorld", "soundLevel"));
        assertEquals(1, Game.getInt("GameWorld", "completedCount"));
    }
}
