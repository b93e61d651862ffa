/*
 * Draws text with bitmap fonts: characters map to glyph frames in fixed-size sprite sheets, and
 * each glyph advances the pen by its own width. The constructor reads the mapping and widths
 * shared by all sheets, addFont registers sheets by name, and setCurrentFont picks the one textOut
 * and textOutRect use. A null Graphics makes textOut measure instead of draw; textOutRect
 * word-wraps inside a box through drawBuffer.
 */
package rpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteFont {

    /**
     * Character to glyph frame index; unmapped characters use defChar.
     */
    private Hashtable mapping = null;
    private int defChar = -1;
    private int[] charWidths;
    private int maxCharWidth;
    private int charHeight;
    private Sprite currentFont = null;
    private Hashtable fonts = null;

    /**
     * Reads maximum glyph width, glyph height and default glyph as bytes, a 32-bit entry count,
     * entries of a 16-bit char and a byte frame, then a byte count of widths and one byte per
     * width. Each mapped frame and defChar must stay below that count.
     */
    public SpriteFont(int fileId) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(Main.getFile(fileId));
        DataInputStream dis = new DataInputStream(is);
        mapping = new Hashtable(80);
        fonts = new Hashtable(3);
        maxCharWidth = dis.read();
        charHeight = dis.read();
        defChar = dis.read();

        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            char key = dis.readChar();
            int value = dis.read();
            mapping.put(new Character(key), new Integer(value));
        }

        charWidths = new int[dis.read()];

        for (int i = 0; i < charWidths.length; i++) {
            charWidths[i] = dis.read();

        }
        dis.close();
        dis = null;
        is = null;
    }

    /**
     * Cuts the image into maxCharWidth by charHeight frames; the first font added becomes current,
     * and reusing a name replaces its sheet.
     */
    public void addFont(String name, int id) throws IOException {
        byte[] sb = Main.getFile(id);
        Image img = Image.createImage(sb, 0, sb.length);
        sb = null;
        Sprite spr = new Sprite(img, maxCharWidth, charHeight);
        fonts.put(name, spr);
        if (currentFont == null) {
            setCurrentFont(name);
        }
    }

    /**
     * Returns the x just past the last glyph, so calls can be chained.
     */
    public int textOut(Graphics g, int x, int y, String text) {

        if (currentFont == null) {
            return x;
        }

        if (text == null) {
            return x;
        }

        for (int i = 0; i < text.length(); i++) {

            Integer map = (Integer) mapping.get(new Character(text.charAt(i)));
            int id = map == null ? defChar : map.intValue();
            if (g != null) {
                currentFont.setFrame(id);
                currentFont.setPosition(x, y);
                currentFont.paint(g);
            }
            x += charWidths[id];
        }
        return x;
    }

    public int getTextWidth(String text) {
        return textOut(null, 0, 0, text);
    }

    /**
     * Draws count buffered glyphs from x, y, starting a new row at the same x when the next glyph
     * would pass w. Returns end x, end y and the number drawn; if a new row would reach h - 1 it
     * stops with -1 for both positions and the partial count.
     */
    private int[] drawBuffer(
            Graphics g, int[] buffer, int w, int h, int count, int x, int y) {
        int[] result = new int[3];
        result[0] = -1;
        result[1] = -1;
        result[2] = 0;
        int t, u;
        t = 0;
        u = 0;

        for (int i = 0; i < count; i++) {
            if (t + charWidths[buffer[i]] > w) {
                t = 0;
                u += charHeight;
                if (u >= h - 1) {
                    return result;
                }
            }
            if (g != null) {
                currentFont.setFrame(buffer[i]);
                currentFont.setPosition(x + t, y + u);
                currentFont.paint(g);
            }

            t += charWidths[buffer[i]];
            result[2]++;
        }

        result[0] = x + t;
        result[1] = y + u;
        return result;
    }

    /**
     * Returns the index of the first character not drawn, or the text length when all of it fit.
     */
    public int textOutRect(
            Graphics g, int x, int y, int w, int h, String text) {

        if (currentFont == null) {
            return y;
        }

        // The added newline flushes the last word through the '\n' case.
        text = text + "\n";
        int[] buffer = new int[text.length()];
        int[] db = null;
        int ax, ay;
        ax = x;
        ay = y;
        int wordWidth = 0;
        int lastWidth = 0;
        int bufPos = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\n':

                    if (ax + wordWidth > x + w) {
                        // draw current buffer on next line
                        ax = x;
                        ay += charHeight;
                        if (ay >= y + h) {
                            return i - bufPos;
                        }
                    }

                    db = drawBuffer(g, buffer, w, h - (ay - y), bufPos, ax, ay);
                    if (db[1] == -1) {
                        return i - (bufPos - db[2]);
                    }

                    ay = db[1];
                    bufPos = 0;
                    wordWidth = 0;
                    ax = x;
                    ay += charHeight;
                    if (ay >= y + h) {
                        return i + 1;
                    }
                    break;
                case '\r':
                    break;
                default:
                    Integer map = (Integer) mapping.get(new Character(c));
                    int id = map == null ? defChar : map.intValue();
                    lastWidth = charWidths[id];
                    wordWidth += lastWidth;
                    buffer[bufPos] = id;
                    bufPos++;
                    // The space is buffered with its word but left out of the fit test, so it may
                    // overhang: at ax 80 in a box 100 wide, a 22-pixel word with a 4-pixel space
                    // gives 98 and stays on the line.
                    if (c == ' ') {
                        // on word end
                        if (ax + wordWidth - lastWidth > x + w) {
                            // draw current buffer on next line
                            ax = x;
                            ay += charHeight;
                            if (ay >= y + h) {
                                return i - bufPos + 1;
                            }
                        }
                        db = drawBuffer(g, buffer, w, h - (ay - y), bufPos, ax, ay);
                        // Running out of height mid-word returns the index just after the last
                        // glyph drawn.
                        if (db[0] == -1) {
                            return i - (bufPos - db[2] - 1);
                        }

                        ax = db[0];
                        ay = db[1];
                        wordWidth = 0;
                        bufPos = 0;
                    }
                    break;
            }
        }
        // Everything drawn: the original length, without the appended newline.
        return text.length() - "\n".length();
    }

    public int getCharHeight() {
        return charHeight;
    }

    public int getMaxCharWidth() {
        return maxCharWidth;
    }

    public boolean setCurrentFont(String name) {
        Sprite s = (Sprite) fonts.get(name);
        if (s == null) {
            return false;
        } else {
            currentFont = s;
        }

        return true;
    }
}
