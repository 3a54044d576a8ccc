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
        if (loader != null && isRunning())
        {
            return;
        }
        org.microemu.app.Main.main(new String[] {"--resizableDevice", "320", "240", "--appclasspath", "target/classes",
                "--quiet", "--rms", "memory", "--propertiesjad", "narnia3.jad", "NarniaMIDlet"});
        for (int i = 0; i < 200 && !isRunning(); i++)
        {
            Thread.sleep(50);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static boolean isRunning()
    {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m != null && m.getClass().getName().equals("NarniaMIDlet");
    }

    static Field field(String cls, String name) throws Exception
    {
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
        for (Method m : Class.forName(cls, true, loader).getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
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

    static void keyEvent(String name, int code) throws Exception
    {
        Object canvas = get("GameWorld", "canvas");
        Method m = canvas.getClass().getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(canvas, code);
    }

    /* Holds a key for ms milliseconds (at least a few frames). */
    static void hold(int code, long ms) throws Exception
    {
        keyEvent("keyPressed", code);
        Thread.sleep(ms);
        keyEvent("keyReleased", code);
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
