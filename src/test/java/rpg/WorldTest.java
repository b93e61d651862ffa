/*
 * Walks the first map in a fresh game from tile 5,5. It covers blocked tiles, item and money
 * pickups, paged sign text, and the old man's greeting and shop. It also checks a script called
 * from another, the door to the cave and back, and the chest that ends the game.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class WorldTest extends GameDriver {
    @Before
    public void start() {
        launch(true);
        newGame(1);
    }

    @Test
    public void walkingEntersFreeTilesAndStopsAtATree() {
        assertEquals(5, tileX());
        assertEquals(5, tileY());
        walk(DOWN, 1);
        assertEquals(6, tileY());
        Main.gameScreen.keyPressed(UP);
        // Holding UP for half a second after reaching tile 4 shows that the tree stops the hero at
        // y 64.
        waitFor(() -> tileY() == 4 && Main.chara.getPosDir() == 1);
        sleep(500);
        Main.gameScreen.keyReleased(UP);
        assertEquals("the tree at 5,3 blocks", 4 * 16, Main.chara.getPosY());
    }

    @Test
    public void itemsGoToTheInventoryAndMoneyToGold() {
        walk(LEFT, 2);
        assertSame(Item.getItem(POTION), Main.chara.inventory[0]);
        assertEquals(ET_DISABLED, eventAt(3, 5)[0]);
        walk(RIGHT, 2);
        walk(DOWN, 2);
        // The money tile gives 12 to 18 gold, and the money goes to gold, leaving inventory slot 1
        // empty.
        assertTrue(Main.chara.gold >= 12 && Main.chara.gold <= 18);
        assertNull(Main.chara.inventory[1]);
    }

    @Test
    public void signShowsItsTextPageByPage() {
        walk(LEFT, 3);
        touch(LEFT);
        waitScene(Main.eventer, 2);
        String first = (String) field(Main.eventer, "dialogText");
        press(FIRE);
        String second = (String) field(Main.eventer, "dialogText");
        assertTrue(at(Main.eventer, 2));
        // The second page is the tail of the first, because dialogText holds the text from the
        // current page to the end.
        assertTrue(second.length() > 0 && second.length() < first.length() && first.endsWith(second));
        press(FIRE);
        assertTrue(at(Main.gameScreen, 0));
        assertEquals("the sign blocks", 2, tileX());
    }

    @Test
    public void oldManGreetsOnceThenSellsPotions() {
        walk(RIGHT, 3);
        touch(RIGHT);
        // The greeting flag is set as soon as the old man is touched, before his text is closed.
        assertEquals(1, Main.eventer.scriptFlags[0]);
        press(FIRE);
        waitFor(() -> Main.eventer.scriptId == -1);

        touch(RIGHT);   // the shop, with no gold
        assertEquals(2, field(Main.eventer, "dialogAnswersCount"));
        assertTrue(((String[]) field(Main.eventer, "dialogAnswers"))[0].endsWith(" (10 gold)"));
        press(FIRE);
        waitScene(Main.eventer, 2);
        assertEquals("You do not have enough gold.", field(Main.eventer, "dialogText"));
        press(FIRE);
        waitFor(() -> Main.eventer.scriptId == -1);
        // On the way, the sword at 7,5 went into slot 0, so a bought potion would land in slot 1.
        assertNull(Main.chara.inventory[1]);

        touch(RIGHT);   // '#' refuses
        press(POUND);
        waitFor(() -> Main.eventer.scriptId == -1);
        assertTrue(at(Main.gameScreen, 0));

        walk(LEFT, 3);
        // The money at 5,7 pays for the potion.
        walk(DOWN, 2);
        int gold = Main.chara.gold;
        walk(UP, 2);
        walk(RIGHT, 3);
        touch(RIGHT);
        press(FIRE);
        waitScene(Main.eventer, 2);
        press(FIRE);
        waitFor(() -> Main.eventer.scriptId == -1);
        assertEquals(gold - 10, Main.chara.gold);
        assertSame(Item.getItem(POTION), Main.chara.inventory[1]);
    }

    @Test
    public void aCalledScriptHoldsItsCallerWhileItsDialogIsOpen() {
        Main.eventer.scriptFlags[0] = 1;    // the old man has greeted: his script opens the shop
        int[] reg = (int[]) field(Main.eventer, "scriptReg");
        ((int[][][]) field(Main.eventer, "scripts"))[1] = new int[][] {{52, 2}, {37, RulesTest.R | 5, 5}};
        // Script 1, replaced above, calls another script and then sets register 5 to 5. It runs
        // under the same lock that key handling takes.
        synchronized (Main.syncLock) {
            Main.eventer.scriptRun(1);
        }
        assertEquals("the shop's question stays", "Would you like a healing potion?", field(Main.eventer, "dialogText"));
        // scriptRun returned while the shop's question waits, so the caller's second command has
        // not run yet.
        assertEquals(0, reg[5]);
        press(POUND);
        waitFor(() -> Main.eventer.scriptId == -1);
        assertEquals("the caller goes on once the called script ends", 5, reg[5]);
    }

    @Test
    public void doorLeadsToTheCaveAndBackKeepingTheVillage() {
        walk(LEFT, 2);
        walk(RIGHT, 2);
        toCave();
        assertEquals(7, tileX());
        assertEquals(17, tileY());
        walk(DOWN, 1);
        waitFor(() -> Main.map.getId() == 0 && at(Main.gameScreen, 0));
        assertEquals(11, tileX());
        assertEquals(12, tileY());
        assertEquals("the potion stays picked up", ET_DISABLED, eventAt(3, 5)[0]);
        // toCave's route never crosses 7,5, so the sword there is still an item.
        assertEquals(ET_ITEM, eventAt(7, 5)[0]);
    }

    @Test
    public void chestEndsTheGameAndDeletesTheSave() {
        toCave();
        walk(LEFT, 2);
        touch(LEFT);
        waitScene(Main.eventer, 2);
        press(FIRE);
        waitScene(Main.menu, 1);
        // Ending the game deletes the save file, so Continue is no longer offered and no map stays
        // loaded.
        assertFalse(new File(Main.gameRmsName).exists());
        assertFalse(Main.gameCanContinue());
        assertNull(Main.map);
    }
}
