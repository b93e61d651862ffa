/*
 * Gives the canvas a Graphics bound to it, which getGraphics builds and polls every 20 ms until
 * ready; flushGraphics, also reached through paint, pushes it out, so getGraphics must run first.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
    private Graphics graphics;

    public GameCanvas(boolean suppressKeyEvents) {
    }

    // Waits until the panel is on screen and has its size
    public Graphics getGraphics() {
        graphics = new Graphics(this);
        while (!graphics.isInternalReady()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and returns a Graphics that may not be ready
                // yet.
                return graphics;
            }
        }
        return graphics;
    }

    public void flushGraphics() {
        graphics.flush();
    }

    @Override
    public void paint(Graphics g) {
        flushGraphics();
    }
}
