import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* One test a job of PLAN.md, played in order on one running game, as a player would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        Game.start();
    }

    @Test
    public void job01StartReachesMainMenu() throws Exception
    {
        assertTrue("sound prompt", Game.waitState(6, 15000));
        Game.press(Game.FIRE);
        assertTrue("title", Game.waitState(3, 5000));
        Game.press(Game.FIRE);
        assertTrue("main menu", Game.waitState(5, 5000));
    }
}
