/*
 * Sets GameWorld's static midlet reference on every start, creates the canvas and starts its
 * thread only on the first start, and destroyApp clears the static GameWorld.running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/* Starts the game: the one GameWorld canvas, full screen, and its frame-loop thread. */
public final class NarniaMIDlet extends MIDlet
{
    private GameWorld canvas;

    protected void startApp()
    {
        GameWorld.midlet = this;
        // A later startApp after a pause reuses the existing canvas, so no second thread is
        // started.
        if (canvas == null)
        {
            canvas = new GameWorld();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
        else
        {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        GameWorld.running = false;
    }
}
