// Stand-in for the maker's "more games" promotion service, which is not part of this project:
// it offers no promotion, shows a plain screen saying so and leaves on any key.
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SoundPlayer
{
    private static boolean running;

    // 0: the main menu shows the "more games" item (text 1038); -1 would hide it
    public static int getSetting() {
        return 0;
    }

    public static void start() {
        running = true;
    }

    // keys: the keys pressed this frame as a bitmask; true when the player leaves
    public static boolean update(int keys) {
        if (running && keys != 0) {
            running = false;
            return true;
        }
        return false;
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.drawString("No promotion is available.", 160, 100, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Press any key", 160, 130, Graphics.TOP | Graphics.HCENTER);
    }

    public static boolean isRunning() {
        return running;
    }
}
