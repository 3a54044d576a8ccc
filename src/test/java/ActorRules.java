/*
 * Checks how the actors of the loaded level move against walls, change state, react to a waiting
 * script and take damage. The game's own frame loop is stopped the whole time, so each test calls
 * the game's methods directly with nothing running beside it. The level is loaded once for the
 * class and the loop is started again afterwards, so the classes after it in the suite find a
 * running game. All tests share that one level and leave their changes on the actors; player and
 * enemy are fetched again before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* Actors in the shipped level: moves against the tile map, the state machine, damage and death.
   Map: 16 px tiles, walls on the border (column 0 is x 0-15, row 29 is y 464-479) and row 12 (y 192-207). */
public class ActorRules
{
    /**
     * Set by actors() before every test; no test reads them before that.
     */
    static Object player, enemy;

    @BeforeClass
    public static void level() throws Exception
    {
        // loadLevel stops the loop, passes through the main menu and frames until screen 9, so the
        // actors exist before any test.
        Game.loadLevel();
    }

    @AfterClass
    public static void resume() throws Exception
    {
        // Starts the game thread again, which boots the game anew, so GameJobs runs on a live
        // game.
        Game.resumeLoop();
    }

    @Before
    public void actors() throws Exception
    {
        player = Game.player();
        // Slot 3 of the game's objects array, the same enemy that GameJobs fights.
        enemy = Game.actor(GameJobs.ENEMY);
    }

    /* One collision move of the player from x, y with velocity vx, vy (px per tick); returns the new position. */
    static int[] move(int x, int y, int vx, int vy) throws Exception
    {
        Game.invoke(player, "setPosition", x, y, false);
        // Velocity is stored in 8.8 fixed point: 10 px per tick becomes 10 << 8 = 2560.
        Game.invoke(player, "setVelocity", vx << 8, vy << 8);
        // A single call applies the velocity once, so the returned position is one tick later.
        Game.call("EntityBehaviors", "moveWithCollision", player);
        return Game.pos(player);
    }

    static boolean blocked() throws Exception
    {
        return (Boolean) Game.member(player, "blockedAny");
    }

    @Test
    public void aMoveStopsFlushAgainstAWallTile() throws Exception
    {
        // From x 40, moving 10 px right on open floor gives x 50 and leaves blockedAny false.
        int[] p = move(40, 400, 10, 0);
        assertEquals("free", 50, p[0]);
        assertFalse(blocked());
        // Moving 10 px left from 28 would put the box's left edge at 18 - 7 = 11, inside column 0
        // (x 0-15); the move stops with that edge on x 16, so x is 23.
        p = move(28, 400, -10, 0);
        assertEquals("box left (-7) on the wall's right edge", 16 + 7, p[0]);
        assertTrue(blocked());
        // Moving 10 px down from 458 would reach 468, inside row 29 (y 464-479); the box bottom is
        // the position itself, so y stops at 463.
        p = move(100, 458, 0, 10);
        assertEquals("box bottom (0) above the floor wall", 463, p[1]);
    }

    @Test
    public void aFastMoveDoesNotPassThroughAWallAndSlidesAlongIt() throws Exception
    {
        // A 40 px step up from 240 would carry the box top (y - 10) to 190, right past row 12 (y
        // 192-207); it stops with the top on 208, so y is 218.
        int[] p = move(100, 240, 0, -40);
        assertEquals("box top (-10) below row 12", 208 + 10, p[1]);
        // Diagonal move: x is held at 23 by the wall while y still gains its full 10, from 300 to
        // 310.
        p = move(28, 300, -10, 10);
        assertEquals(23, p[0]);
        assertEquals("slides along the wall", 310, p[1]);
    }

    @Test
    public void changingStateLeavesTheOldStateBeforeEnteringTheNew() throws Exception
    {
        // state 42 sets isMoving on entry and clears it on leaving
        Game.invoke(player, "setState", 42);
        // Setting 42 while already in 42 leaves it and enters it again; isMoving stays true only
        // if leaving (which clears it) runs before entering (which sets it).
        Game.invoke(player, "setState", 42);
        assertTrue((Boolean) Game.member(player, "isMoving"));
        // Leaving 42 clears isMoving, and entering 33 does not set it again.
        Game.invoke(player, "setState", 33);
        assertFalse((Boolean) Game.member(player, "isMoving"));
        assertEquals(33, Game.intOf(player, "state"));
    }

    @Test
    public void anActorWaitingForItsSignalReleasesThePlayerAfterItsSecondAnimation() throws Exception
    {
        Game.invoke(player, "setState", 42);
        Game.invoke(enemy, "setState", 58);
        // Each round steps the enemy's animation once and then runs its wait script; the loop ends
        // as soon as the player reaches state 33, or after 100 rounds.
        for (int i = 0; i < 100 && Game.intOf(player, "state") != 33; i++)
        {
            Game.invoke(enemy, "stepAnim");
            Game.call("ActorScripts", "waitForSignal", 2, enemy);
        }
        assertEquals(104, Game.intOf(enemy, "animation"));
        assertEquals("released", 33, Game.intOf(player, "state"));
    }

    @Test
    public void anActorListRemovesPastAnEmptySlot()
    {
        // The null in slot 0 is kept; removing "a" from behind it leaves one entry.
        ObjectList list = new ObjectList();
        list.add(null);
        list.add("a");
        list.remove("a");
        assertEquals(1, list.size());
    }

    @Test
    public void hitsTakeHealthAndTheLastOneKills() throws Exception
    {
        // A hit of 10 leaves 20, so the enemy starts at 30 and, still alive, switches to the hurt
        // state 65.
        Game.invoke(enemy, "takeHit", player, 10, 0);
        assertEquals(20, Game.intOf(enemy, "health"));
        assertTrue((Boolean) Game.member(enemy, "alive"));
        assertEquals("hurt", 65, Game.intOf(enemy, "state"));
        // 20 - 25 would be -5; health stops at 0, alive turns false and the state becomes 73.
        Game.invoke(enemy, "takeHit", player, 25, 0);
        assertEquals("not below zero", 0, Game.intOf(enemy, "health"));
        assertFalse((Boolean) Game.member(enemy, "alive"));
        assertEquals("dying", 73, Game.intOf(enemy, "state"));
        // A hit on a dead enemy leaves state 73 unchanged.
        Game.invoke(enemy, "takeHit", player, 10, 0);
        assertEquals("the dead take no more hits", 73, Game.intOf(enemy, "state"));
    }

    @Test
    public void thePlayerIsSparedRightAfterAHitAndDyingEndsInTheDeathScreen() throws Exception
    {
        // The first hit takes the player from 100 to 90; the second falls inside the invincible
        // time and takes nothing.
        Game.invoke(player, "takeHit", enemy, 10, 0);
        Game.invoke(player, "takeHit", enemy, 10, 0);
        assertEquals("one hit while invulnerable", 90, Game.intOf(player, "health"));
        // invincibleTime is looked up on Actor through Game.field; setting it to 0 ends the grace
        // period, so the next hit of 90 brings health to 0.
        Game.field("Actor", "invincibleTime").set(player, 0);
        Game.invoke(player, "takeHit", enemy, 90, 0);
        assertFalse((Boolean) Game.member(player, "alive"));
        // Runs up to 3000 frames, 60 ms of game time each, until screen 10 shows.
        assertTrue("death screen", Game.frameUntil(10));
    }
}
