/*
 * A MIDP-style drawing screen: the keypad constants hold their keys' character codes ('0' is 48,
 * '*' 42, '#' 35), and getGameAction turns the 2, 4, 6, 8 and 5 keys into UP, LEFT, RIGHT, DOWN
 * and FIRE. Subclasses supply paint, and the size comes from the inherited content.
 */
package javax.microedition.lcdui;

public abstract class Canvas extends Displayable {
    public static final int KEY_NUM0 = 48;
    public static final int KEY_NUM1 = 49;
    public static final int KEY_NUM2 = 50;
    public static final int KEY_NUM3 = 51;
    public static final int KEY_NUM4 = 52;
    public static final int KEY_NUM5 = 53;
    public static final int KEY_NUM6 = 54;
    public static final int KEY_NUM7 = 55;
    public static final int KEY_NUM8 = 56;
    public static final int KEY_NUM9 = 57;
    public static final int KEY_STAR = 42;
    public static final int KEY_POUND = 35;
    public static final int UP = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 5;
    public static final int DOWN = 6;
    public static final int FIRE = 8;

    // The keypad's 2, 4, 6, 8 and 5 are the game actions; 0 for any other key
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2: return UP;
            case KEY_NUM4: return LEFT;
            case KEY_NUM6: return RIGHT;
            case KEY_NUM8: return DOWN;
            case KEY_NUM5: return FIRE;
            default: return 0;
        }
    }

    /**
     * The size is read from the inherited content on each call; this class stores none of its own.
     */
    public int getWidth() {
        return content.getWidth();
    }

    public int getHeight() {
        return content.getHeight();
    }

    /**
     * True only while this canvas is the one its display currently shows, so a canvas with no
     * display is never shown.
     */
    public boolean isShown() {
        return display != null && display.getCurrent() == this;
    }

    public void setFullScreenMode(boolean mode) {
    }

    public abstract void paint(Graphics g);
}
