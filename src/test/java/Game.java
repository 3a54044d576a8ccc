import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/* Runs the game the way a player does: MicroEmulator (needs an X display) loads NarniaMIDlet through its own
   class loader from target/classes, so the game's statics are read through that loader. */
final class Game
{
    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6;
    static final int FIRE = Canvas.KEY_NUM5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static ClassLoader loader;

    static synchronized void start() throws Exception
    {
        // Start only once. Later calls reuse the loader, even after the MIDlet has quit.
        if (loader != null)
        {
            return; // the game's classes stay loaded after it quits: the rule tests drive them
        }
        org.microemu.app.Main.main(new String[] {"--resizableDevice", "320", "240", "--appclasspath", "target/classes",
                "--quiet", "--rms", "memory", "--propertiesjad", "narnia3.jad", "NarniaMIDlet"});
        // Waits at most 200 × 50 ms = 10 s for the MIDlet to appear.
        for (int i = 0; i < 200 && !isRunning(); i++)
        {
            Thread.sleep(50);
        }
        // Game classes must be resolved through this loader. The same names on the test class path
        // would be separate classes with separate statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    private static boolean stopped;

    /* For the rule tests: stops the game's own frame loop (after its boot) so that the test drives the frames
       (frame()) with nothing running beside it. resumeLoop() starts the game thread again (it boots anew). */
    static void stopLoop() throws Exception
    {
        start();
        // currentState stays below 0 until the boot has set a screen.
        while (state() < 0)
        {
            Thread.sleep(20);
        }
        // Already stopped: the stopped flag is left as it was.
        if (!(Boolean) get("GameWorld", "running"))
        {
            return;
        }
        set("GameWorld", "running", false);
        // running is cleared first, so the thread in GameWorld.run leaves its loop. Joining it
        // means no frame runs beside the test's frames.
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            for (StackTraceElement e : t.getStackTrace())
            {
                if (e.getClassName().equals("GameWorld") && e.getMethodName().equals("run"))
                {
                    t.join();
                    break;
                }
            }
        }
        stopped = true;
    }

    static void resumeLoop() throws Exception
    {
        if (stopped && isRunning())
        {
            set("GameWorld", "currentState", -1); // as before the first boot; boot() ends on screen 4
            // The canvas is the Runnable whose run drives the loop, so a new thread on it restarts
            // the game.
            new Thread((Runnable) get("GameWorld", "canvas")).start();
            while (state() < 0)
            {
                Thread.sleep(20);
            }
        }
        // Cleared even when the MIDlet has gone, so a later resume does nothing.
        stopped = false;
    }

    /* One frame of the game, 60 ms after the last one. */
    static void frame() throws Exception
    {
        // Each frame is told 60 ms have passed, whatever the wall clock says.
        call("GameWorld", "frame", (Long) get("GameWorld", "lastFrameTime") + 60);
    }

    /* Frames until the current screen is s (false after 3000 frames). */
    static boolean frameUntil(int s) throws Exception
    {
        // 3000 frames are 180 s of game time.
        for (int i = 0; i < 3000 && state() != s; i++)
        {
            frame();
        }
        return state() == s;
    }

    /* The main menu, loaded as after the start (loop stopped). */
    static void loadMenu() throws Exception
    {
        stopLoop();
        call("GameManager", "startMenu");
        if (!frameUntil(5))
        {
            throw new AssertionError("menu not loaded");
        }
    }

    /* From the main menu, level 1 as a level-select replay (nothing reaches the record store), loop stopped. */
    static void loadLevel() throws Exception
    {
        loadMenu();
        set("GameWorld", "playMode", 1);
        set("GameWorld", "currentLevel", 0);
        set("GameWorld", "continueGame", false);
        call("GameManager", "startGame");
        if (!frameUntil(9))
        {
            throw new AssertionError("level not loaded");
        }
    }

    static boolean isRunning()
    {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m != null && m.getClass().getName().equals("NarniaMIDlet");
    }

    static Field field(String cls, String name) throws Exception
    {
        // Walks up the superclasses, so fields declared in a base class such as Actor are found.
        Class c = Class.forName(cls, true, loader);
        while (true)
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
                c = c.getSuperclass();
                if (c == null)
                {
                    throw e;
                }
            }
        }
    }

    static Object get(String cls, String name) throws Exception
    {
        return field(cls, name).get(null);
    }

    static int getInt(String cls, String name) throws Exception
    {
        return ((Number) get(cls, name)).intValue();
    }

    static Object member(Object o, String name) throws Exception
    {
        // Only the object's own class is searched. Fields declared in a superclass need field().
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(String cls, String name, Object v) throws Exception
    {
        field(cls, name).set(null, v);
    }

    static Object call(String cls, String name, Object... args) throws Exception
    {
        return run(Class.forName(cls, true, loader), null, name, args);
    }

    static Object invoke(Object o, String name, Object... args) throws Exception
    {
        return run(o.getClass(), o, name, args);
    }

    /* Through a method handle: Method.invoke's generated accessors cannot load in MicroEmulator's class loader. */
    private static Object run(Class c, Object target, String name, Object[] args) throws Exception
    {
        for (Method m : c.getDeclaredMethods())
        {
            // Matched by name and argument count only, so the first declared overload of that
            // count is used.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                try
                {
                    return target == null ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
                }
                catch (Exception | Error e)
                {
                    // Exceptions and errors, assertion failures included, keep their type. Any
                    // other Throwable is wrapped.
                    throw e;
                }
                catch (Throwable t)
                {
                    throw new RuntimeException(t);
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    static int state() throws Exception
    {
        return getInt("GameWorld", "currentState");
    }

    /* Waits until the current screen is s; false after the timeout. */
    static boolean waitState(int s, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (state() != s && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        return state() == s;
    }

    static Object player() throws Exception
    {
        return get("GameWorld", "player");
    }

    static Object actor(int id) throws Exception
    {
        return ((Object[]) get("GameWorld", "objects"))[id];
    }

    /* A copy of the actor's x, y. */
    static int[] pos(Object actor) throws Exception
    {
        int[] p = (int[]) member(actor, "position");
        // A copy, so later moves do not change a position the caller holds.
        return new int[] {p[0], p[1]};
    }

    static int intOf(Object actor, String name) throws Exception
    {
        return ((Number) member(actor, name)).intValue();
    }

    /* Puts the player at x, y and the camera on it, as a level load does (only where the job is not walking). */
    static void place(int x, int y) throws Exception
    {
        invoke(player(), "setPosition", x, y, false);
        call("ScreenController", "updateCamera", false);
    }

    static void keyEvent(String name, int code) throws Exception
    {
        invoke(get("GameWorld", "canvas"), name, code);
    }

    /* Holds a key for ms milliseconds (at least a few frames). */
    static void hold(int code, long ms) throws Exception
    {
        keyEvent("keyPressed", code);
        Thread.sleep(ms);
        keyEvent("keyReleased", code);
        // The pause after release lets the game's frames see the release before the next key.
        Thread.sleep(150);
    }

    static void press(int code) throws Exception
    {
        hold(code, 150);
    }

    /* Moves the menu cursor to the item whose text id is id, then confirms it. */
    static void choose(int id) throws Exception
    {
        for (int i = 0; i < 20; i++)
        {
            int[] items = (int[]) get("GameWorld", "menuItemIds");
            int sel = getInt("GameWorld", "menuSelection");
            // Only the low 28 bits of an item are compared with the id.
            if (sel >= 0 && sel < items.length && (items[sel] & 0xFFFFFFF) == id)
            {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("menu item " + id + " not found");
    }
}
