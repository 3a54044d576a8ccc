import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/* All tests in one order: the rule tests first (they stop the game's loop and start it again, which boots the game
   anew), then the jobs played as a player does, ending with quitting the application. */
@RunWith(Suite.class)
@Suite.SuiteClasses({FixedPointAndGeometryRules.class, ConditionScriptRules.class, ScreenStackRules.class,
        SaveLayoutRules.class, ActorRules.class, GameJobs.class})
public class AllTest
{
}
