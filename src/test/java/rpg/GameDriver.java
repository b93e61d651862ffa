package rpg;

import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;

/** Drives the game as a player does: rpg.Main started, keypad codes fed to GameScreen. */
abstract class GameDriver {
    /**
     * The game keys are the keypad digits that Canvas.getGameAction() maps to the actions.
     */
    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6;
    static final int FIRE = Canvas.KEY_NUM5, STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;
    /**
     * Item ids as Item.getItem() takes them, and event types as found at index 0 of an event's
     * info.
     */
    static final int SWORD = 0, POTION = 2, SHIELD = 3, ET_ITEM = 0, ET_DISABLED = 3;

    /** Starts the program with no saves, or with the ones the last run left; stops at the main menu. */
    static void launch(boolean clean) {
        // Close any earlier run first, so its save is written before the files go.
        close();
        if (clean) {
            new File(Main.gameRmsName).delete();
            new File(Main.optionsRmsName).delete();
        }
        new Main().startApp();
        // Keys are fed only once the screen has been laid out.
        waitFor(() -> Main.gameScreen.height > 0);
        press(FIRE);
        waitScene(Main.menu, 1);
    }

    /** Closes the window as a player does; the program saves as it closes. */
    static void close() {
        // Before the first launch there is no screen, so nothing is closed.
        Display d = Main.gameScreen == null ? null : Main.gameScreen.getDisplay();
        if (d != null && d.isDisplayable())
            d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
    }

    @After
    public void closeGame() {
        close();
    }

    /** A new game from the main menu, the free points spent on strength and defence, the intro closed. */
    static void newGame(int str) {
        // Pressing UP as often as the cursor's index puts it on the first entry, New game.
        press(UP, Main.menu.select);
        press(FIRE);
        // With a save present, scene 10 warns first; FIRE confirms.
        if (at(Main.menu, 10))
            press(FIRE);
        waitScene(Main.menu, 5);
        // Three free points: str on the first row, then two rows down the rest, e.g. str 1 leaves
        // 2.
        press(RIGHT, str);
        press(DOWN, 2);
        press(RIGHT, 3 - str);
        press(DOWN);
        press(FIRE);
        waitScene(Main.eventer, 2);
        sleep(200);     // the loading thread opens the intro without the lock that keys take
        press(FIRE);
        waitScene(Main.gameScreen, 0);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++)
            press(key);
    }

    static void press(int key) {
        Main.gameScreen.keyPressed(key);
        Main.gameScreen.keyReleased(key);
    }

    static int dir(int key) {
        // 1 up, 2 right, 3 down, 4 left; any other key counts as left.
        return key == UP ? 1 : key == RIGHT ? 2 : key == DOWN ? 3 : 4;
    }

    /** Walks tile by tile: each step holds the key until the hero sets off. */
    static void walk(int key, int tiles) {
        for (int i = 0; i < tiles; i++) {
            Main.gameScreen.keyPressed(key);
            // getPosDir() is minus the direction while the hero is between tiles, so releasing
            // only then moves exactly one tile.
            waitFor(() -> Main.chara.getPosDir() == -dir(key));
            Main.gameScreen.keyReleased(key);
            waitFor(() -> Main.chara.getPosDir() == dir(key));
        }
    }

    /** Walks into the next tile, which holds a person, a monster or a sign: holds the key until the scene changes. */
    static void touch(int key) {
        Main.gameScreen.keyPressed(key);
        waitFor(() -> !at(Main.gameScreen, 0));
        Main.gameScreen.keyReleased(key);
    }

    /** Attacks until the fight ends. */
    static void fight() {
        waitScene(Main.eventer, 0);
        while (true) {
            // Checking the scene and pressing under the game's lock keeps a press from landing
            // after the fight has ended.
            synchronized (Main.syncLock) {
                if (!at(Main.eventer, 0))
                    return;
                press(FIRE);
            }
            // The sleep is outside the lock so the game can play the round.
            sleep(100);
        }
    }

    /** From the start, to the village's door and through it to the cave. */
    static void toCave() {
        walk(RIGHT, 1);
        walk(DOWN, 7);
        walk(RIGHT, 6);
        waitFor(() -> Main.map != null && Main.map.getId() == 1 && at(Main.gameScreen, 0));
    }

    static int tileX() {
        // Tiles are 16 pixels, so a position of 80 is tile 5.
        return Main.chara.getPosX() / 16;
    }

    static int tileY() {
        return Main.chara.getPosY() / 16;
    }

    static int[] eventAt(int x, int y) {
        return ((int[][]) field(Main.eventer, "eventInfo"))[Main.map.getEventId(x, y)];
    }

    static boolean at(Object scene, int id) {
        return field(Main.gameScreen, "activeScene") == scene && (int) field(Main.gameScreen, "activeSceneId") == id;
    }

    static void waitScene(Object scene, int id) {
        waitFor(() -> at(scene, id));
    }

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of going unnoticed.
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // One minute before the test fails.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
