import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A sprite (frames and animations) and, for the font slots, a text renderer.
// The art is missing: every frame is a plain box of its size and colour, and text is drawn with the phone's font.
public final class TextRenderer
{
    public static int lastTextWidth;

    public int frameCount;
    public int paletteCount = 3;
    public int[][] palettes = { { 0xFFFFFF }, { 0xFFFF00 }, { 0x808080 } };
    public boolean hasExtraPalette;

    // per frame: width, height, x offset, y offset, rgb
    private int[] frameW;
    private int[] frameH;
    private int[] frameX;
    private int[] frameY;
    private int[] frameRgb;
    // per animation: frame indexes and ticks of its steps
    private byte[][] animFrames;
    private byte[][] animTicks;
    private int palette;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    // u8 frameCount, per frame u16 w, u16 h, s16 offX, s16 offY, u8 r, u8 g, u8 b (big-endian);
    // u8 animCount, per anim u8 n, n x (u8 frame, u8 ticks)
    public void parse(byte[] data, int off) {
        frameCount = data[off++] & 0xFF;
        frameW = new int[frameCount];
        frameH = new int[frameCount];
        frameX = new int[frameCount];
        frameY = new int[frameCount];
        frameRgb = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frameW[i] = (data[off] & 0xFF) << 8 | data[off + 1] & 0xFF;
            frameH[i] = (data[off + 2] & 0xFF) << 8 | data[off + 3] & 0xFF;
            frameX[i] = data[off + 4] << 8 | data[off + 5] & 0xFF;
            frameY[i] = data[off + 6] << 8 | data[off + 7] & 0xFF;
            frameRgb[i] = (data[off + 8] & 0xFF) << 16 | (data[off + 9] & 0xFF) << 8 | data[off + 10] & 0xFF;
            off += 11;
        }
        int animCount = data[off++] & 0xFF;
        animFrames = new byte[animCount][];
        animTicks = new byte[animCount][];
        for (int a = 0; a < animCount; a++) {
            int n = data[off++] & 0xFF;
            animFrames[a] = new byte[n];
            animTicks[a] = new byte[n];
            for (int i = 0; i < n; i++) {
                animFrames[a][i] = data[off++];
                animTicks[a][i] = data[off++];
            }
        }
    }

    public int frameCount() {
        return frameCount;
    }

    // steps of animation anim
    public int frameCount(int anim) {
        return animLength(anim);
    }

    public int spriteCount() {
        return frameCount;
    }

    public int getModuleCount() {
        return frameCount;
    }

    public int animCount() {
        return animFrames.length;
    }

    public int animLength(int anim) {
        return animFrames[anim].length;
    }

    public int animFrame(int anim, int i) {
        return animFrames[anim][i] & 0xFF;
    }

    public int animTicks(int anim, int i) {
        return animTicks[anim][i] & 0xFF;
    }

    public int frameFlags(int frame) {
        return 0;
    }

    // frame f as a filled box; flags bit 0 mirrors it horizontally, bit 1 vertically
    public void drawFrame(Graphics g, int f, int x, int y, int flags, int unused1, int unused2) {
        if (f < 0 || f >= frameCount) {
            return;
        }
        int w = frameW[f];
        int h = frameH[f];
        int left = (flags & 1) != 0 ? x - frameX[f] - w : x + frameX[f];
        int top = (flags & 2) != 0 ? y - frameY[f] - h : y + frameY[f];
        g.setColor(frameRgb[f]);
        g.fillRect(left, top, w, h);
    }

    public void draw(Graphics g, int f, int x, int y, int flags) {
        drawFrame(g, f, x, y, flags, 0, 0);
    }

    public void draw(Graphics g, int f, int x, int y, int flags, int unused1, int unused2) {
        drawFrame(g, f, x, y, flags, unused1, unused2);
    }

    // box sprites have no palettes, modules or raw data to build, cache or release
    public void buildPalette(int palette, int a, int b, int c) {
    }

    public void cacheModules(int palette, int first, int last, boolean flipped) {
    }

    public void setFlip(boolean flip) {
    }

    public void releaseData(boolean keepPalettes) {
    }

    public void dispose() {
    }

    // font colour: 0 white, 1 yellow, 2 grey
    public void selectPalette(int p) {
        palette = p;
    }

    // the phone's font needs no character map
    public void setCharMap(short[] map) {
    }

    public int getLineHeight() {
        return font.getHeight();
    }

    public int getSpacing() {
        return 2;
    }

    public void measureString(String s, Object unused) {
        int width = 0;
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            width = Math.max(width, font.substringWidth(s, start, end - start));
            start = end + 1;
        }
        lastTextWidth = width;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawSubstring(g, s, x, y, anchor, 0, s.length());
    }

    // the characters from..to of s, '\n' breaking lines; anchor as in Graphics (HCENTER, VCENTER, RIGHT, BOTTOM)
    public void drawSubstring(Graphics g, String s, int x, int y, int anchor, int from, int to) {
        s = s.substring(from, to);
        int lines = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        int lineHeight = font.getHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines * lineHeight / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines * lineHeight;
        }
        g.setFont(font);
        g.setColor(palettes[palette][0]);
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            int width = font.substringWidth(s, start, end - start);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= width / 2;
            }
            else if ((anchor & Graphics.RIGHT) != 0) {
                left -= width;
            }
            g.drawSubstring(s, start, end - start, left, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
            start = end + 1;
        }
    }
}
