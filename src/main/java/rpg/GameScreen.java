/*
 * Full-screen canvas that runs its own render loop, turns keys and 3x3 touch regions into codes
 * 0-16, and forwards each press to the active scene. About every 50 ms the loop calls the active
 * scene's drawScene under Main.syncLock and then flushes. Key and pointer presses take the same
 * lock, so scene input and drawing are serialized. The canvas is also a scene itself: its
 * drawScene runs a pending map load or a paused script, or draws the map viewport around the
 * character. Text helpers place strings with a sprite font that toggles between a normal and a
 * highlighted face.
 */
package rpg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final public class GameScreen extends GameCanvas implements Runnable,ScreenScene {

        public Graphics g             =  null;
        private ScreenScene activeScene   =  null;
        private int activeSceneId         = 0;
        /**
         * Indexed by the codes from getNumFromKey and getNumFromPos: digits use 0-9 and the K_
         * constants use 10-16, hence 17 slots.
         */
        private boolean[] keyState        =  new boolean[17];
        public SpriteFont font            =  null;
        public int width                  = -1;
        public int height                 = -1;
        /**
         * Half the screen size, refreshed together with width and height in recountSizes.
         */
        public int width2;
        public int height2;
        /**
         * Size of the map viewport in pixels, kept to multiples of 16 so it shows whole 16-pixel
         * map cells.
         */
        public int viewWidth;
        public int viewHeight;
        /**
         * -1 means nothing pending, -2 asks drawScene to end the game, and any other value is a
         * map id to load on the next frame.
         */
        private int reqMapId              = -1;
        
        public Thread t                   =  null;
        private boolean terminated        =  false;
        private boolean fullScreen        =  false;
        
        public static final int K_UP      = 10;
        public static final int K_DOWN    = 11;
        public static final int K_LEFT    = 12;
        public static final int K_RIGHT   = 13;
        public static final int K_FIRE    = 14;
        public static final int K_STAR    = 15;
        public static final int K_POUND   = 16;

        public static final String FONT_NORM = "f_norm";
        public static final String FONT_HI   = "f_hi";

        /**
         * Loads the two font faces and makes the menu the active scene with id 0. A font failure
         * is swallowed, so construction still completes.
         */
        public GameScreen() {
                super(false);

                try {
                        font = new SpriteFont(602);
                        font.addFont(FONT_HI  , 600);
                        font.addFont(FONT_NORM, 601);
                } catch (Exception e) {
                }

                setScene(Main.menu, 0);
        }

        /**
         * Called from run whenever the stored size differs from the canvas, which includes the
         * first frame because width and height start at -1. The viewport is rounded down to 16
         * pixels, e.g. a 250x300 screen gives 240x288.
         */
        private void recountSizes() {
                width = getWidth();
                height = getHeight();
                width2 = width/2;
                height2 = height/2;
                if (viewWidth == 0) { // keep the view size that Main.loadOptions restored
                        viewWidth = width / 16 * 16;
                        viewHeight = height / 16 * 16;
                }
        }

        /**
         * A second call is ignored while a thread reference is held. killThread clears that
         * reference, so a later call can start a fresh loop.
         */
        public void startThread() {
                if (t != null)
                        return;

                t = new Thread(this);
                terminated = false;
                t.start();
        }

        /**
         * The loop notices terminated at the top of its next iteration and exits.
         */
        public void killThread() {
                terminated = true;
                t = null;
        }

        /**
         * Game actions are checked before digits, so a key that is both a game action and a digit
         * yields the action code. Digits map to 0-9 by their offset from KEY_NUM0, and -1 tells
         * callers to ignore the key.
         */
        private int getNumFromKey(int keyCode) {
                switch(getGameAction(keyCode)) {
                        case Canvas.LEFT: return K_LEFT;
                        case Canvas.RIGHT: return K_RIGHT;
                        case Canvas.UP: return K_UP;
                        case Canvas.DOWN: return K_DOWN;
                        case Canvas.FIRE: return K_FIRE;
                }

                if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
                        return keyCode - Canvas.KEY_NUM0;

                if(keyCode == Canvas.KEY_STAR)
                        return K_STAR;

                if(keyCode == Canvas.KEY_POUND)
                        return K_POUND;

                return -1;
        }

        /**
         * Cell index is column plus three times row on a 3x3 grid. For example, on 240x320 a touch
         * at (200,50) gives 200/80=2 and 50/106=0, so cell 2, which is K_STAR. Bottom corners (6,
         * 8) return -1.
         */
        private int getNumFromPos(int x, int y) {
                int code = x / (getWidth() / 3) + (y / (getHeight() / 3)) * 3;
                switch(code) {
                        case 0: return K_POUND;
                        case 1: return K_UP;
                        case 2: return K_STAR;
                        case 3: return K_LEFT;
                        case 4: return K_FIRE;
                        case 5: return K_RIGHT;
                        case 7: return K_DOWN;
                }
                return -1;
        }

        public void drawOutline(Graphics g) {
                g.setColor(0x000080);
                g.fillRect(0,0, width, height);
                g.setColor(0x000080);
                g.fillRect(8,8, width-14, height-14);
                g.setColor(0xFFFFFF);
                g.drawRoundRect(5,5, width-11, height-11, 7,7);
                g.drawRoundRect(7,7, width-11, height-11, 7,7);

                font.setCurrentFont(FONT_NORM);
        }

        /**
         * A negative y is an absolute pixel row, while y of 0 or more is a percent of screen
         * height (50 on a 320-high screen gives 160). sel matching the menu selection, or -3,
         * draws highlighted with "> <" markers. -1 draws highlighted without markers, and other
         * values such as -2 draw in the normal face. The normal face is restored only after
         * highlighted text, so callers are expected to enter with the normal face set.
         */
        public void drawTextCenter(Graphics g, String s, int y, int sel) {
                if(Main.menu.select == sel || sel == -3) {
                        font.setCurrentFont(FONT_HI);
                        s = "> ".concat(s).concat(" <");
                } else if(sel == -1) {
                        font.setCurrentFont(FONT_HI);
                }
                font.textOut(g, (width - font.getTextWidth(s)) / 2, y<0?-y:((height * y) / 100), s);
                if((Main.menu.select == sel) | (sel == -1) | (sel == -3))
                        font.setCurrentFont(FONT_NORM);
        }

        /**
         * Label goes at x 15 and the value is right-aligned 10 pixels from the right edge, using
         * the same y convention as drawTextCenter.
         */
        public void drawProp(Graphics g, String s, String prop, boolean hi, int y) {
                font.textOut(g, 15, y<0?-y:((height * y) / 100), s);
                if(hi)
                        font.setCurrentFont(FONT_HI);
                font.textOut(g, width - font.getTextWidth(prop) - 10, y<0?-y:((height * y) / 100), prop);
                if(hi)
                        font.setCurrentFont(FONT_NORM);
        }

        /**
         * The fill width is proportional to p/max inside a 2-pixel inset. For example, w 50, p 30,
         * max 60 gives (47*30)/60 = 23 pixels. The early return keeps max 0 out of the division
         * and leaves just the outline.
         */
        public void drawBar(Graphics g, int x, int y, int w, int h, int p, int max, int col) {
                g.setColor(0xFFFFFF);
                g.drawRect(x, y, w, h);
                if(p < 1 | max < 1)
                        return;
                g.setColor(col);
                g.fillRect(x + 2, y + 2, ((w-3) * p) / max, h - 3);
        }

        public boolean getKeyState(int key) {
                return keyState[key];
        }

        /**
         * Returns the previous scene so a caller can restore it later. A null scene leaves presses
         * only updating keyState and frames only flushing.
         */
        public ScreenScene setScene(ScreenScene newOne, int id) {
                ScreenScene old = activeScene;
                activeScene = newOne;
                activeSceneId = id;
                if(newOne != null)
                        newOne.showScene(this, id);
                return old;
        }

        /**
         * Presses update keyState and notify the scene under the lock. Releases below only clear
         * keyState and do not notify the scene.
         */
        public void pointerPressed(int x, int y) {
                synchronized (Main.syncLock) {
                        int key = getNumFromPos(x, y);
                        if(key == -1)
                                return;
                        keyState[key] = true;
                        if(activeScene != null)
                                activeScene.keyPressed(this, key, activeSceneId);
                }
        }

        public void keyPressed(int keyCode) {
                synchronized (Main.syncLock) {
                        int i = getNumFromKey(keyCode);
                        if(i == -1)
                                return;
                        keyState[i] = true;
                        if(activeScene != null)
                                activeScene.keyPressed(this, i, activeSceneId);
                }
        }

        public void pointerReleased(int x, int y) {
                int key = getNumFromPos(x, y);
                if(key == -1)
                        return;
                keyState[key] = false;
        }

        public void keyReleased(int keyCode) {
                int i = getNumFromKey(keyCode);
                if(i == -1)
                        return;
                keyState[i] = false;
        }

        /**
         * Each pass sleeps a fixed 50 ms before drawing, so frames come no faster than about 20
         * per second. The loop ends when terminated is set, when Main.instance is null, or when a
         * scene throws while drawing.
         */
        public void run() {
                int frames = 0;
                int fps = 0;
                long lastTick = 0;
                long currentTick = 0;
                long delay;
                long frameTime = 0;

                g = getGraphics();
                while (true) {
                        if (terminated)
                                break;

                        // While hidden, lastTick is reset after each 100 ms nap so the hidden time
                        // is not counted in delay once drawing resumes.
                        if (!isShown()) {
                                try {  Thread.sleep(100); } catch (Exception e) {}
                                lastTick = System.currentTimeMillis();
                                continue;
                        }
                        // Checked every frame so any size change, such as after paint switches to
                        // full-screen mode, updates the sizes before drawing.
                        if (width != getWidth() || height != getHeight())
                                recountSizes();

                        currentTick = System.currentTimeMillis();
                        if (currentTick > frameTime) {
                                frameTime = currentTick + 1000;
                                fps = frames;
                                frames = 0;
                        }

                        if(lastTick == 0) {
                                lastTick = currentTick;
                        }
                        delay = currentTick - lastTick;
                        lastTick = currentTick;

                        try {
                                Thread.sleep(50);
                        } catch (InterruptedException ex) {
                                ex.printStackTrace();
                        }
                        
                        if(Main.instance == null)
                                break;

                        if(activeScene != null) {
                                try {
                                        synchronized (Main.syncLock) {
                                                activeScene.drawScene(this, g, activeSceneId);
                                        }
                                } catch (Exception e) {
                                        e.printStackTrace();
                                        break;
                                }
                        }
                        flushGraphics();
                        frames++;
                }
        }

        /**
         * The game view needs no setup when it becomes active.
         */
        public void showScene(GameScreen screen, int id) {
        }

        /**
         * A pending map request or a running script takes the whole frame instead of the map. Both
         * run here on the render thread inside Main.syncLock.
         */
        public void drawScene(GameScreen screen, Graphics g, int id) {
                if(reqMapId != -1) {
                        if(reqMapId == -2)
                                Main.gameEnd(true, true, false);
                        else
                                Main.startMapLoading(reqMapId);
                        reqMapId = -1;
                        return;
                }

                if(Main.eventer.scriptId != -1) {
                        Main.eventer.scriptResume();
                        return;
                }
                
                g.setColor(0x0); // clear the whole screen
                g.fillRect(0, 0, width, height);

                // Centres the viewport on screen. For example, a 240x320 screen with a 208x288
                // view clips at (16,16).
                g.setClip((width-viewWidth)/2, (height-viewHeight)/2, viewWidth, viewHeight);
                
                // plx and ply are the player's offset inside the view, and x and y are the view's
                // top-left in map pixels. When the view would cross a map edge, it is pinned and
                // the player's offset shifts instead. For example, with a 240-wide view, a
                // 480-wide map and the character at 450: x is 330, 330+240 > 480, so plx becomes
                // 120+90 = 210 and x becomes 240.
                int plx = viewWidth / 2;
                int ply = viewHeight / 2;

                int x = Main.chara.getPosX() - plx;
                int y = Main.chara.getPosY() - ply;

                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                int mw = Main.map.getWidth() * 16;
                int mh = Main.map.getHeight() * 16;

                if(x < 0) {
                        plx += x;
                        x = 0;
                }
                if(y < 0) {
                        ply += y;
                        y = 0;
                }
                if(x + cw > mw) {
                        plx += x + cw - mw;
                        x = mw - cw;
                }
                if(y + ch > mh) {
                        ply += y + ch - mh;
                        y = mh - ch;
                }
		
                // Lower layer, then events, then upper layer, so upper-layer cells cover sprites.
                // The full-screen clip is restored afterwards for later drawing.
                Main.map.drawLower(g, x, y);
                Main.eventer.drawEvents(g, x, y, plx, ply);
                Main.map.drawUpper(g, x, y);
                g.setClip(0, 0, width, height);
        }

        /**
         * Acts only for scene id 0. Digit 1 grows the view by one 16-pixel cell on each side while
         * it still fits the screen. Digit 3 shrinks it while both sides exceed 80, so 96 shrinks
         * to 64 and stops. Pound opens the menu with id 8.
         */
        public void keyPressed(GameScreen screen, int key, int id) {
                if(id != 0)
                        return;
                switch(key) {
                        case 1:
                                if(viewWidth + 16*2 <= width && viewHeight + 16*2 <= height) {
                                        viewWidth += 16*2;
                                        viewHeight += 16*2;
                                }
                                break;

                        case 3:
                                if(viewWidth > 10*8 && viewHeight > 10*8) {
                                        viewWidth -= 16*2;
                                        viewHeight -= 16*2;
                                }
                                break;

                        case K_FIRE:
                        case K_STAR:
                                Main.chara.show(false, false);
                                break;

                        case K_POUND:
                                screen.setScene(Main.menu, 8);
                                break;
                }
        }

        /**
         * Loading is deferred to the next drawScene so it runs on the render thread under
         * Main.syncLock.
         */
        public void requireMapLoad(int id) {
                reqMapId = id;
        }
        
        /**
         * Full-screen mode is requested on the first paint only, and the flag prevents asking
         * again.
         */
        public void paint(Graphics g) {
                if (!fullScreen) {
                        setFullScreenMode(true);
                        fullScreen = true;
                }
                super.paint(g);
        }
}
