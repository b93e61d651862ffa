/*
 * Plays two fights with keypad input on a fresh save. Beating the rat below the start gives
 * experience, drops a shield and grants a level-up point. The cave mage kills the hero, and its
 * death screen leads back to the main menu with no character.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class FightTest extends GameDriver {
    @Before
    public void start() {
        launch(true);
        newGame(1);
    }

    @Test
    public void winGivesExperienceLootAndALevel() {
        walk(DOWN, 3);
        touch(DOWN);
        fight();
        assertTrue("the rat is beaten", at(Main.menu, 6));
        assertEquals(10, Main.chara.exp);
        int[] loot = eventAt(5, 9);
        assertEquals(ET_ITEM, loot[0]);
        assertEquals(SHIELD, loot[2]);

        // The point is spent on the level-up screen: RIGHT raises the first property, and DOWN 3
        // then FIRE confirm. props[0] goes from 2 after newGame(1) to 3.
        assertEquals(1, Main.chara.bonus);
        press(RIGHT);
        press(DOWN, 3);
        press(FIRE);
        waitScene(Main.gameScreen, 0);
        assertEquals(2, field(Main.chara, "level"));
        assertEquals(3, Main.chara.props[0]);
        assertEquals(Main.chara.lifeMax, Main.chara.life);

        // The drop lies on the rat's tile, 5,9, so one step down puts the shield into the empty
        // first slot.
        walk(DOWN, 1);
        assertSame(Item.getItem(SHIELD), Main.chara.inventory[0]);
    }

    @Test
    public void deathShowsTheDeathScreenThenTheMenu() {
        toCave();
        walk(UP, 4);
        touch(UP);
        fight();
        assertTrue("the cave mage wins", at(Main.menu, 3));
        assertEquals(0, Main.chara.life);
        press(FIRE);
        waitScene(Main.menu, 1);
        assertNull(Main.chara);
    }
}
