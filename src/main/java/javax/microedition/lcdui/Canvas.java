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

    // Game actions as GameScreen reads them: 0 left, 1 right, 2 up, 3 down, 5 fire; -1 for any other key
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM4: return 0;
            case KEY_NUM6: return 1;
            case KEY_NUM2: return 2;
            case KEY_NUM8: return 3;
            case KEY_NUM5: return 5;
            default: return -1;
        }
    }

    public int getWidth() {
        return content.getWidth();
    }

    public int getHeight() {
        return content.getHeight();
    }

    public boolean isShown() {
        return display != null && display.getCurrent() == this;
    }

    public void setFullScreenMode(boolean mode) {
    }

    public abstract void paint(Graphics g);
}
