/*
 * Turns Swing key and mouse events into MIDP-style callbacks. A double-buffered JPanel is the
 * drawing surface and sends its AWT events to this object. Keys are converted to keypad codes and
 * passed to keyPressed/keyReleased(int), and mouse presses and releases become
 * pointerPressed/pointerReleased with panel-relative coordinates. Subclasses override those
 * int-based hooks. Display sets the display link when it shows the panel and clears it when
 * another screen replaces it.
 */
package javax.microedition.lcdui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class Displayable implements KeyListener, MouseListener {
    protected JPanel content;
    protected Display display = null;

    public Displayable() {
        content = new JPanel();
        content.setDoubleBuffered(true);
        content.addKeyListener(this);
        content.addMouseListener(this);
    }

    public JPanel getContent() { return content; }

    public Display getDisplay() {
        return display;
    }

    public void setDisplay(Display display){
        this.display = display;
    }

    /**
     * These hooks have empty bodies for subclasses to override; a key arrives already converted,
     * with -1 for any key that has no keypad meaning.
     */
    public void keyPressed(int key) {}
    public void keyReleased(int key) {}
    public void pointerPressed(int x, int y) {}
    public void pointerReleased(int x, int y) {}

    @Override
    public void keyTyped(KeyEvent e) {

    }

    // Maps desktop keys to phone keypad codes ('5', '2', '8', '4', '6', '*', '#', digits '0'-'9')
    private int convertCode(int keyCode) {
        // VK_0 to VK_9 equal the characters '0' to '9' (48 to 57), so digit keys already are
        // keypad codes and pass through unchanged.
        if (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9)
            return keyCode;
        switch(keyCode) {
            // For example, the Up arrow gives 50, the character '2', and Enter gives 53, the
            // centre key '5'.
            case KeyEvent.VK_ENTER: return 53;
            case KeyEvent.VK_UP: return 50;
            case KeyEvent.VK_DOWN: return 56;
            case KeyEvent.VK_LEFT: return 52;
            case KeyEvent.VK_RIGHT: return 54;
            case KeyEvent.VK_SPACE: return 42;
            case KeyEvent.VK_ESCAPE: return 35;
            default: return -1;
        }
    }
    @Override
    public void keyPressed(KeyEvent e) {
        // Unmapped keys still reach the hook, with -1, so overriders must ignore codes they don't
        // handle.
        keyPressed(convertCode(e.getKeyCode()));
    }
    @Override
    public void keyReleased(KeyEvent e) {
        keyReleased(convertCode(e.getKeyCode()));
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Only press and release are forwarded; clicks, enter and exit events are dropped.
        pointerPressed(e.getX(), e.getY());
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        pointerReleased(e.getX(), e.getY());
    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }
}
