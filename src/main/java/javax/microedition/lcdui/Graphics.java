/*
 * Emulates a MIDP drawing context on an off-screen AWT image the size of the Displayable's panel.
 * Every drawing call goes to that buffer's Graphics, and flush copies the whole buffer onto the
 * panel at (0,0). The clip rectangle is kept in fields so the getClip methods can report it, and
 * it starts as the full buffer. It has to be built after the panel has a real size, because the
 * buffer takes the panel's width and height at that moment.
 */
package javax.microedition.lcdui;

import java.awt.Color;

public class Graphics {
    /**
     * Anchors are bit flags combined with |; TOP and LEFT cause no shift in drawImage.
     */
    public static int TOP = 1;
    public static int LEFT = 2;
    public static int HCENTER = 4;
    public static int VCENTER = 8;

    private Displayable    displayable;
    private java.awt.Graphics g;
    private java.awt.Image    buffer;
    private Color          color;
    private int cx;
    private int cy;
    private int cw;
    private int ch;

    public Graphics(Displayable d) {
        displayable = d;
        // The result is ignored: if the buffer can't be made, g stays null and every drawing call
        // throws NullPointerException.
        isInternalReady();
    }


    public void setColor(int rgb) {
        // Color(int) ignores the top byte, so any alpha in rgb is dropped.
        g.setColor(new Color(rgb));
    }

    public void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor) {
        int mx = x;
        int my = y;

        // Worked example: a 32x16 image drawn at (100,50) with HCENTER|VCENTER has its top-left
        // corner at (84,42).
        if ((anchor & VCENTER) != 0)
            my -= img.getHeight() / 2;
        if ((anchor & HCENTER) != 0)
            mx -= img.getWidth() / 2;

        g.drawImage(img.getInternal(), mx, my, null);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public int getClipX() {
        return cx;
    }

    public int getClipY() {
        return cy;
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
        g.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void setClip(int x, int y, int w, int h) {
        cx = x;
        cy = y;
        cw = w;
        ch = h;
        g.setClip(x, y, w, h);
    }
    public int getClipWidth() {
        return cw;
    }
    public int getClipHeight() {
        return ch;
    }

    /**
     * Can be called again to rebuild the buffer at the panel's current size; this discards earlier
     * drawing and resets the clip to the whole buffer. It returns false if an exception occurs.
     */
    public boolean isInternalReady(){
        try {
            buffer = displayable.getContent().createImage(displayable.getContent().getWidth(), displayable.getContent().getHeight());
            g = buffer.getGraphics();
            cx = 0;
            cy = 0;
            cw = buffer.getWidth(null);
            ch = buffer.getHeight(null);
        } catch(Exception e) {
            return false;
        }
        return buffer != null;
    }
    public void flush(){
        // The panel gives no Graphics while it isn't displayable, and then flush does nothing.
        java.awt.Graphics g = displayable.content.getGraphics();
        if (g != null) {
            g.drawImage(this.buffer, 0, 0, null);
            g.dispose();
        }
    }

    public void drawImage(Image img, int dx1, int dy1, int dx2, int dy2, 
        int sx1, int sy1, int sx2, int sy2){
            // These are destination and source corner pairs, not widths, and AWT scales the image
            // if the two rectangles differ in size.
            g.drawImage(img.getInternal(), dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
    }

}
