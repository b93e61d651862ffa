/*
 * Drives the main and in-game menus. Pointer taps on a 3x3 grid act as keys, and Continue without
 * a save leads to a no-save screen. New game over a save asks first, and character creation holds
 * Continue back until every point is spent. Zoom settings survive Exit, which is checked in a
 * child JVM.
 */
package rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.swing.JPanel;

import org.junit.Test;

public class MenuTest extends GameDriver {
    @Test
    public void continueWithoutSaveShowsNoSaveScreen() {
        launch(true);
        Main.gameScreen.pointerPressed(120, 300);   // the bottom middle of the 3x3 grid: down
        assertEquals(1, Main.menu.select);
        Main.gameScreen.pointerPressed(120, 160);   // the middle: fire
        // Scene 9 is the no-save screen, and its second entry returns to the main menu.
        waitScene(Main.menu, 9);
        press(DOWN);
        press(FIRE);
        waitScene(Main.menu, 1);
    }

    @Test
    public void newGameWithSaveWarnsFirst() {
        launch(true);
        newGame(1);
        // POUND opens the in-game menu, whose second entry leads back to the main menu.
        press(POUND);
        press(DOWN);
        press(FIRE);    // To menu
        waitScene(Main.menu, 1);
        assertEquals("Continue is preselected", 1, Main.menu.select);
        press(UP);
        press(FIRE);
        // Scene 10 warns that a save exists. Its second entry goes back, and its first starts the
        // new game.
        waitScene(Main.menu, 10);
        press(DOWN);
        press(FIRE);    // Back
        waitScene(Main.menu, 1);
        press(UP, Main.menu.select);
        press(FIRE);
        waitScene(Main.menu, 10);
        press(FIRE);    // New game
        waitScene(Main.menu, 5);
    }

    @Test
    public void characterCreationSpendsThePointsBeforeContinue() {
        launch(true);
        press(FIRE);
        waitScene(Main.menu, 5);
        Chara ch = Main.chara;
        press(LEFT);
        // The first property starts at 1 with 3 points to spend, and LEFT cannot take it below
        // that.
        assertEquals("no point below the base", 1, ch.propsLevelUp[0]);
        assertEquals(3, ch.bonus);
        press(DOWN, 3);
        // Three DOWNs from 0 come back to 0, so while points are left the cursor cycles over rows
        // 0 to 2 only. The fourth RIGHT below is ignored, since 1 plus 3 points gives 4.
        assertEquals("Continue is skipped while points are left", 0, Main.menu.select);
        press(RIGHT, 4);
        assertEquals(4, ch.propsLevelUp[0]);
        assertEquals(0, ch.bonus);
        press(LEFT);
        assertEquals(1, ch.bonus);
        press(RIGHT);
        press(UP);
        // Once the points are spent, UP from row 0 wraps to Continue at row 3.
        assertEquals("Continue once the points are spent", 3, Main.menu.select);
        press(LEFT);
        press(RIGHT);
        assertEquals("Continue holds no points", 0, ch.bonus);
        press(FIRE);
        waitScene(Main.eventer, 2);
        assertEquals(4, Main.chara.props[0]);
        assertEquals(Main.chara.lifeMax, Main.chara.life);
        assertTrue(new File(Main.gameRmsName).exists());
    }

    @Test
    public void zoomKeysChangeTheViewAndExitSavesIt() throws Exception {
        launch(true);
        newGame(1);
        GameScreen s = Main.gameScreen;
        // Each zoom step changes the width by 32, and 240 is the widest. NUM3 and the desktop 3
        // key take it to 208 and then 176, and NUM1 brings it back to 208.
        assertEquals(240, s.viewWidth);
        press(Canvas.KEY_NUM1);
        assertEquals("already the whole screen", 240, s.viewWidth);
        press(Canvas.KEY_NUM3);
        JPanel panel = s.getContent();  // the desktop digit key 3
        panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_3, '3'));
        assertEquals(176, s.viewWidth);
        assertEquals(256, s.viewHeight);
        press(Canvas.KEY_NUM1);
        assertEquals(208, s.viewWidth);
        // Closing saves the 208 width and the game that the child process continues.
        close();

        // Exit ends the JVM, so it runs in a process of its own
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), ExitFromMenu.class.getName()).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Status 0 shows that Exit ended the JVM; had Exit returned, the child's System.exit(1)
        // would fail this check.
        assertEquals(0, p.waitFor());
        RecordStore options = RecordStore.openRecordStore(Main.optionsRmsName, false);
        assertArrayEquals(new byte[] {11, 16, 1}, options.getRecord(1));
        options.closeRecordStore();

        // The child zoomed out to 176 before Exit, so the saved options give that width on this
        // start.
        launch(false);
        assertEquals(176, Main.gameScreen.viewWidth);
        assertEquals("Continue is preselected", 1, Main.menu.select);
    }

    /** Continues the saved game, zooms out once more and leaves by Exit in the in-game menu. */
    static class ExitFromMenu {
        public static void main(String[] args) {
            launch(false);
            assertEquals(208, Main.gameScreen.viewWidth);
            press(FIRE);
            waitScene(Main.gameScreen, 0);
            press(Canvas.KEY_NUM3);
            press(POUND);
            press(DOWN, 2);
            press(FIRE);
            System.exit(1);
        }
    }
}
