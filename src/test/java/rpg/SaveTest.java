/*
 * Saves by To menu and restores by Continue. The hero's tile, the potion, the equipped sword, the
 * gold, the script flag and the picked-up item events must all come back.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SaveTest extends GameDriver {
    @Test
    public void toMenuSavesAndContinueRestoresTheGame() {
        launch(true);
        newGame(1);
        walk(LEFT, 2);
        walk(RIGHT, 4);
        press(FIRE);
        press(STAR);
        press(RIGHT);
        press(FIRE);
        press(FIRE);    // the sword in hand
        press(POUND);
        walk(RIGHT, 1);
        touch(RIGHT);   // the old man's greeting
        press(FIRE);
        waitFor(() -> Main.eventer.scriptId == -1);
        // The hero ends at tile 8,6, and the gold read here is the amount that Continue must
        // restore.
        walk(DOWN, 1);
        int gold = Main.chara.gold;

        press(POUND);
        press(DOWN);
        press(FIRE);    // To menu
        waitScene(Main.menu, 1);
        assertNull(Main.chara);
        press(FIRE);    // Continue
        waitScene(Main.gameScreen, 0);
        assertEquals(8, tileX());
        assertEquals(6, tileY());
        assertSame(Item.getItem(POTION), Main.chara.inventory[0]);
        assertSame(Item.getItem(SWORD), Main.chara.equip[Chara.E_WEAP]);
        assertEquals(gold, Main.chara.gold);
        assertEquals(1, Main.eventer.scriptFlags[0]);
        // Both item tiles, 3,5 and 7,5, were walked over, so their events stay disabled.
        assertEquals(ET_DISABLED, eventAt(3, 5)[0]);
        assertEquals(ET_DISABLED, eventAt(7, 5)[0]);
    }
}
