/*
 * Checks item use through the inventory screens and the rule behind them. A potion heals, and a
 * sword moves between backpack and hand. canUseItem, called by reflection, answers a slot index or
 * a negative refusal.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

public class InventoryTest extends GameDriver {
    @Before
    public void start() {
        launch(true);
    }

    @Test
    public void potionHealsAndTheSwordGoesToTheHandAndBack() {
        newGame(1);
        // Left 2 picks up the potion at 3,5 into slot 0, and right 4 picks up the sword at 7,5
        // into slot 1. newGame(1) makes strength 2, which is enough for the sword.
        walk(LEFT, 2);
        walk(RIGHT, 4);
        Chara ch = Main.chara;
        ch.life = 1;
        press(FIRE);
        press(STAR);
        waitScene(ch, 1);
        press(FIRE);
        press(FIRE);    // Use the potion
        // From life 1 the potion heals 10, capped at lifeMax.
        assertEquals(Math.min(11, ch.lifeMax), ch.life);
        assertNull(ch.inventory[0]);

        press(RIGHT);
        press(FIRE);
        press(FIRE);    // Use the sword
        assertSame(Item.getItem(SWORD), ch.equip[Chara.E_WEAP]);
        assertNull(ch.inventory[1]);
        assertEquals(3, ch.dmg[1]);

        press(STAR);
        waitScene(ch, 2);
        press(FIRE);
        press(FIRE);    // To backpack
        assertNull(ch.equip[Chara.E_WEAP]);
        // Back in the backpack, the sword takes the first free slot, the one the potion left.
        assertSame(Item.getItem(SWORD), ch.inventory[0]);
        press(POUND);
        waitScene(Main.gameScreen, 0);
    }

    @Test
    public void itemsAskForTheirStrengthLevelAndSlot() throws Exception {
        newGame(0);
        Chara ch = Main.chara;
        Method canUse = Chara.class.getDeclaredMethod("canUseItem", Item.class);
        canUse.setAccessible(true);
        Item sword = Item.getItem(SWORD), shield = Item.getItem(SHIELD);
        // newGame(0) leaves strength 1. -1 means an unmet need or no equipment at all, and -2
        // means an item that is consumed.
        assertEquals("strength 1 of 2", -1, canUse.invoke(ch, sword));
        assertEquals("used up", -2, canUse.invoke(ch, Item.getItem(POTION)));
        assertEquals("money is no equipment", -1, canUse.invoke(ch, Item.getItem(1)));
        ch.propsBase[Chara.P_STR] = 2;
        // recount carries the raised base into the values that canUseItem compares.
        ch.recount();
        assertEquals(Chara.E_WEAP, canUse.invoke(ch, sword));
        ch.equip[Chara.E_WEAP] = sword;
        assertEquals("a second sword may take the first one's place", Chara.E_WEAP, canUse.invoke(ch, sword));
        assertEquals("level 1 of 2", -1, canUse.invoke(ch, shield));
        // 10 experience lifts the hero to level 2, which is what the shield needs.
        ch.gainExp(10);
        assertEquals(Chara.E_SHIELD, canUse.invoke(ch, shield));
    }
}
