import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* The screen stack of GameWorld: pushes at the end of an update, pops (now or pending), replacing a screen. */
public class ScreenStackRules
{
    @BeforeClass
    public static void menu() throws Exception
    {
        Game.loadMenu();
    }

    @AfterClass
    public static void resume() throws Exception
    {
        Game.resumeLoop();
    }

    @Before
    public void onMainMenu() throws Exception
    {
        // Each test starts on screen 5 with an empty stack, because setState empties it.
        Game.call("GameWorld", "setState", 5);
        Game.frame();
    }

    static int top() throws Exception
    {
        // This is 0 with only the current screen, and each push adds one.
        return Game.getInt("GameWorld", "stateStackTop");
    }

    /* The menu's text ids (without the label flags in the high bits). */
    static int[] items() throws Exception
    {
        int[] ids = ((int[]) Game.get("GameWorld", "menuItemIds")).clone();
        for (int i = 0; i < ids.length; i++)
        {
            // This keeps the low 28 bits, where the text id sits. For example, 0x10000405 becomes
            // 0x405.
            ids[i] &= 0xFFFFFFF;
        }
        return ids;
    }

    static void push(int s) throws Exception
    {
        Game.call("GameWorld", "openScreen", s);
        // A push only takes effect at the end of an update, so the frame is needed.
        Game.frame();
    }

    @Test
    public void aPushWaitsForTheEndOfTheUpdateThenCoversTheScreen() throws Exception
    {
        // openScreen is called directly, without push(), so the screen can be checked before the
        // frame.
        Game.call("GameWorld", "openScreen", 24);
        assertEquals("not before the frame", 5, Game.state());
        Game.frame();
        assertEquals(24, Game.state());
        assertEquals(1, top());
        // With the stack top at 1, the covered screen sits at index 1.
        assertEquals("the covered screen", 5, ((int[]) Game.get("GameWorld", "stateStack"))[1]);
        assertArrayEquals("options menu built", (int[]) Game.get("GameWorld", "optionsMenuItems"), items());
    }

    @Test
    public void aPendingPopUncoversTheScreenBeneathAndRebuildsIt() throws Exception
    {
        push(24);
        // resetState only asks for a pop; the pop happens at the end of the frame.
        Game.call("GameManager", "resetState");
        assertEquals("pending until the end of the frame", 24, Game.state());
        Game.frame();
        assertEquals(5, Game.state());
        assertEquals(0, top());
        assertArrayEquals("main menu built again", (int[]) Game.get("GameWorld", "mainMenuItems"), items());
    }

    @Test
    public void aPendingPopIsDroppedWhenTheUpdateAlreadyPopped() throws Exception
    {
        push(24);
        push(13);
        assertEquals(2, top());
        // "Resume" on the pause menu pops at once and also asks for a pending pop
        Game.keyEvent("keyPressed", Game.FIRE);
        Game.frame();
        Game.keyEvent("keyReleased", Game.FIRE);
        // Only screen 13 comes off: the pending pop is dropped because the update already popped.
        assertEquals("one screen off, not two", 24, Game.state());
        assertEquals(1, top());
    }

    @Test
    public void setStateLeavesTheOldScreenBeforeEnteringTheNewAndEmptiesTheStack() throws Exception
    {
        push(13);
        // the pause menu's exit clears the soft keys, the help screen's entry sets "Back"
        Game.call("GameWorld", "setState", 37);
        assertEquals(37, Game.state());
        assertEquals(0, top());
        // Soft key 18 survives only if the old screen's exit ran before the new screen's entry.
        assertEquals("Back soft key kept", 18, Game.getInt("GameWorld", "softRight"));
    }
}
