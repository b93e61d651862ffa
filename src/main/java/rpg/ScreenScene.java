/*
 * Callbacks a GameScreen makes on a scene's show, draw and key press, passing the scene id.
 */
package rpg;

import javax.microedition.lcdui.Graphics;

public interface ScreenScene {

    public void showScene(GameScreen screen, int id);

    public void drawScene(GameScreen screen, Graphics g, int id);

    public void keyPressed(GameScreen screen, int key, int id);

}
