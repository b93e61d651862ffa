/*
 * Holds the player character's stats, backpack, equipment and map position, and drives the stats,
 * inventory, equipment and item-info screens. recount folds base stats (propsBase) and equipped
 * item bonuses into effective stats, damage ranges, speed, defence and life/mana maxima; equipment
 * changes made here and loading are followed by a recount. A level-up copies the effective stats
 * into propsLevelUp, lets the menu spend bonus points through levelUpIncProp, and applies them in
 * levelUpEndNotify. On the map, drawPlayer runs each frame: it advances a walk in progress, polls
 * keys and calls testKeyDir, which checks tile exit flags and asks the eventer before a step
 * starts. Positions set from outside, or loaded, are staged in the rpos fields and take effect
 * only on setPos.
 */
package rpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Scene ids used with setScene on this object: 0 stats, 1 inventory grid, 2 equipment, 3 item
 * info.
 */
public final class Chara implements ScreenScene {

    public int propsBase[] = {1,1,1};
    public int propsLevelUp[] = new int[3];
    public int props[] = new int[3];
    /**
     * Damage values: 0-1 physical min/max from items plus STR, 2-3 magical min/max derived from
     * MAG alone, 4-5 magical damage summed from items; only 0..3 are clamped to at least 1 and
     * shown on the stats page.
     */
    public int dmg[] = new int[6];
    public Item equip[] = new Item[6];
    /**
     * 24 slots drawn as a 6-wide, 4-row grid; null is an empty slot and findInv(null) returns the
     * first one.
     */
    public Item inventory[] = new Item[24];
    public int speed, cth, magdef, physdef, life, mana;
    public int lifeMax, manaMax = 0;
    /**
     * Starts at 0; the constructor's levelUp raises it to 1, and EXP_TABLE[level - 1] must exist
     * for gainExp and the stats page.
     */
    private int level = 0;
    public int exp = 0, gold = 0;
    private boolean fromFight;
    /**
     * Unspent level-up points; levelUpIncProp moves them into propsLevelUp and back.
     */
    public int bonus;

    /**
     * Shared by all instances and built in the static block; it stays null if the sprite sheet
     * cannot be loaded.
     */
    private static Sprite player = null;

    // a negative posDir means the player is currently walking in direction -posDir
    private int posX, posY, posDir, posSpeed = 4;
    /**
     * Staged position and facing, filled by the setters and by loadFromStream and copied into
     * posX/posY/posDir by setPos.
     */
    private int rposX = 0, rposY = 0, rposDir = 3;
    /**
     * Last shown of scenes 0..2; show cycles it and showScene records it, while the info scene 3
     * never overwrites it.
     */
    private int sceneId = 0;
    /**
     * Makes drawPlayer reapply the frame sequence on its next call even when posDir has not
     * changed.
     */
    public boolean frameReset = false;

    private static Image equipImg = null;
    /**
     * Menu state: [0] inventory cursor 0..23, [1] equipment cursor 0..5, [2] and [3] the action
     * menu choice for scenes 1 and 2 (-1 closed, 0 use or unequip, 1 info, 2 back), [4] item id
     * for the info scene, [5] scene to return to from it. For scene id 1 or 2, select[id-1] is its
     * cursor and select[id+1] its menu.
     */
    private int select[] = {0, 0, -1, -1, 0, 0};

    public static final int IP_MONEY = 0;
    public static final int IP_DMGPHYS = 1;
    public static final int IP_DMGMAG = 2;
    public static final int IP_CTH = 3;
    public static final int IP_STR = 4;
    public static final int IP_MAG = 5;
    public static final int IP_DEF = 6;
    public static final int IP_LIFE = 7;
    public static final int IP_MANA = 8;
    public static final int IP_MINSTR = 9;
    public static final int IP_MINMAG = 10;
    public static final int IP_MINDEF = 11;
    public static final int IP_MINLVL = 12;
    public static final int IP_SPEED = 13;
    public static final int IP_MAGRESIST = 14;
    public static final int IP_RUNSCRIPT = 15;
    public static final int IP_INFOTEXT = 16;
    public static final int IP_PHYSDEF = 17;
    public static final int IP_PRICE = 18;

    public static final int IT_UNSPEC = 0;
    public static final int IT_MONEY = 1;
    public static final int IT_WEAPONE = 2;
    public static final int IT_WEAPTWO = 3;
    public static final int IT_SHIELD = 4;
    public static final int IT_ARMOR = 5;
    public static final int IT_HELMET = 6;
    public static final int IT_POTION = 7;
    public static final int IT_RING = 8;
    public static final int IT_AMULET = 9;
    public static final int IT_SCROLL = 10;

    public static final int E_WEAP = 0;
    public static final int E_SHIELD = 1;
    public static final int E_ARMOR = 2;
    public static final int E_HELMET = 3;
    public static final int E_RING = 4;
    public static final int E_AMULET = 5;

    /**
     * Cumulative experience thresholds; reaching EXP_TABLE[level - 1] triggers the next level.
     */
    public static int EXP_TABLE[] = null;
    /**
     * Pixel offsets (x, y) of each equip slot's 16x16 cell inside equipImg, indexed by E_* slot.
     */
    public static int EQUIP_IMGS[][] = null;
    // equip slot per item type; -1 not usable, -2 used up (runs script)
    public static final int[] EQUIP_POS = {-1, -1, 0, 0, 1, 2, 3, -2, 4, 5, -2};

    public static final int P_STR = 0;
    public static final int P_MAG = 1;
    public static final int P_DEF = 2;

    /**
     * Step sign per direction, indexed by direction - 1: 1 up, 2 right, 3 down, 4 left.
     */
    private static final int[] DIR_X_SGN = {0, 1, 0, -1};
    private static final int[] DIR_Y_SGN = {-1, 0, 1, 0};
    /**
     * Indexed by posDir + 4: rows 0..3 are the walking animations for posDir -4..-1, rows 5..8 the
     * single standing frame for posDir 1..4, and each walk starts on that direction's standing
     * image. At speed 4 one tile takes four frames, so an 8-entry cycle spans two tiles.
     */
    private static final int[][] FRAME_SEQ = {
        {10,10,11,11,10,10,9,9}
        ,{7,7,8,8,7,7,6,6}
        ,{4,4,5,5,4,4,3,3}
        ,{1,1,2,2,1,1,0,0}
        ,{-1}
        ,{1}
        ,{4}
        ,{7}
        ,{10}
    };
    /**
     * Exit bits per direction (index direction - 1): the bit the current tile needs to be left
     * that way, and the bit the target tile needs to be entered from the opposite side; moving up
     * needs 1 on the current tile and 4 (the down bit) on the one above.
     */
    public static final int[][] DIR_FLAGS = {
        {1,4}, {2,8}, {4,1}, {8,2}
    };
   /**
    * Cursor offsets per arrow key (key - K_UP) for the inventory grid, 6 wide, and the equipment
    * screen, 2 wide: the first two entries move a row, the last two one slot.
    */
   private static final int[][] MENU_DIRS = {
        {-6,6,-1,1}, {-2,2,-1,1}
    };
    /**
     * Title string per scene id 0..3.
     */
    private static final int[] SCENE_TITLES = {Main.GAME_CHARA, Main.GAME_INV, Main.GAME_EQUIP, Main.GAME_ITEM};

    static {
        // File 4 holds a one-byte count, that many int experience thresholds, then six (x, y)
        // unsigned-short pairs for the equip slots; a read error is swallowed and leaves the
        // tables not yet filled unset.
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Main.getFile(4)));
            EXP_TABLE = new int[dis.read()];
            for(int i = 0; i < EXP_TABLE.length; i ++) {
                EXP_TABLE[i] = dis.readInt();
            }
            EQUIP_IMGS = new int[6][2];
            for(int i = 0; i < EQUIP_IMGS.length; i ++) {
                for(int j = 0; j < EQUIP_IMGS[i].length; j ++) {
                    EQUIP_IMGS[i][j] = dis.readUnsignedShort();
                }
            }
            dis.close();
        } catch(Exception e) {}
        // File 2 is the equipment screen background, file 1 the player sheet cut into 24x32
        // frames.
        try {
            byte dat[] = Main.getFile(2);
            equipImg = Image.createImage(dat, 0, dat.length);
            dat = Main.getFile(1);
            Image i = Image.createImage(dat, 0, dat.length);
            dat = null;
            player = new Sprite(i, 24, 32);
        } catch(Exception e) {}
    }

    /**
     * A new character starts empty at level 0; levelUp at once raises it to level 1 with 3 bonus
     * points and opens the first level-up menu, so Main.gameScreen and Main.menu must already
     * exist.
     */
    public Chara() {
        resetSprite();
        for (int i = 0; i < inventory.length; i ++) {
            inventory[i] = null;
        }
        for (int i = 0; i < 6; i ++) {
            equip[i] = null;
        }
        levelUp();
    }

    /**
     * Restores a saved character and rethrows any read failure unchecked; the restored position
     * lands in the staged rpos fields, so setPos is still needed.
     */
    public Chara(DataInputStream dis) {
        resetSprite();
        try {
            loadFromStream(dis);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds every derived value from scratch: base stats, then item bonuses, then formulas on
     * the effective stats, so it can be called any number of times with the same result.
     */
    public void recount() {
        lifeMax = 0; manaMax = 0;
        props[P_STR] = propsBase[P_STR];
        props[P_MAG] = propsBase[P_MAG];
        props[P_DEF] = propsBase[P_DEF];
        for (int i = 0; i < dmg.length; i ++) {
            dmg[i] = 0;
        }
        speed = 0; cth = 0; magdef = 0; physdef = 0;
        // Item bonuses are only added once Main.eventer exists; before that the stats come from
        // the base values alone.
        if (Main.eventer != null) {
            for(int i = 0; i < 6; i ++) {
                Item itm = equip[i];
                if (itm != null) {
                    props[P_STR] += itm.getItemProp(IP_STR);
                    props[P_MAG] += itm.getItemProp(IP_MAG);
                    props[P_DEF] += itm.getItemProp(IP_DEF);
                    dmg[0] += itm.getItemProp(IP_DMGPHYS);
                    dmg[1] += itm.getItemProp(IP_DMGPHYS, 2);
                    dmg[4] += itm.getItemProp(IP_DMGMAG);
                    dmg[5] += itm.getItemProp(IP_DMGMAG, 2);
                    lifeMax += itm.getItemProp(IP_LIFE);
                    manaMax += itm.getItemProp(IP_MANA);
                    speed += itm.getItemProp(IP_SPEED);
                    cth += itm.getItemProp(IP_CTH);
                    magdef += itm.getItemProp(IP_MAGRESIST);
                    physdef += itm.getItemProp(IP_PHYSDEF);
                }
            }
        }
        // Clamping after the item bonuses keeps a negative item modifier from dropping a stat
        // below 1.
        for(int i = 0; i < 3; i ++) {
            if (props[i] < 1) {
                props[i] = 1;
            }
        }
        // Example: STR 10 adds 10/5 = 2 to the minimum and 10/3 = 3 to the maximum physical damage
        // on top of item damage.
        dmg[0] += props[P_STR] / 5;
        dmg[1] += props[P_STR] / 3;
        // Assigned, not added, so magic damage depends on MAG only; MAG 7 gives 3-7. Item magic
        // damage stays in dmg[4..5].
        dmg[2] = props[P_MAG] / 2;
        dmg[3] = props[P_MAG];
        speed += 3 + (props[P_DEF] / 2);
        if (speed < 1) {
            speed = 1;
        }
        for(int i = 0; i < 4; i ++) {
            if (dmg[i] < 1) {
                dmg[i] = 1;
            }
        }
        physdef += props[P_DEF];
        // Example at level 1 with DEF 4, MAG 7 and no items: lifeMax 3 + 2 + 8 = 13, manaMax 3 + 3
        // + 21 = 27.
        lifeMax += 3 + level*2 + props[P_DEF]*2;
        manaMax += 3 + level*3 + props[P_MAG]*3;
        // Only lowers current life and mana to fit a smaller maximum; a larger maximum does not
        // refill them.
        if (life > lifeMax) {
            life = lifeMax;
        }
        if (mana > manaMax) {
            mana = manaMax;
        }
    }

    /**
     * recount runs before level is incremented, so the maxima still use the old level until
     * levelUpEndNotify recounts. The first level grants 3 points and opens menu scene 5, later
     * ones grant 1 and open scene 6.
     */
    public void levelUp() {
        recount();
        level ++;
        bonus = 1;
        if (level == 1) {
            bonus = 3;
        }
        // Copy of the effective stats including items; the menu edits this copy and
        // levelUpEndNotify adds only the difference to the base.
        propsLevelUp[P_STR] = props[P_STR];
        propsLevelUp[P_MAG] = props[P_MAG];
        propsLevelUp[P_DEF] = props[P_DEF];
        Main.gameScreen.setScene(Main.menu, level==1?5:6);
    }

    public void levelUpEndNotify() {
        // Example: effective STR 12 from base 9 plus 3 from a sword; one point spent makes
        // propsLevelUp 13, so the base becomes 10 and recount gives 13.
        propsBase[P_STR] += propsLevelUp[P_STR] - props[P_STR];
        propsBase[P_MAG] += propsLevelUp[P_MAG] - props[P_MAG];
        propsBase[P_DEF] += propsLevelUp[P_DEF] - props[P_DEF];
        recount();
        life = lifeMax;
        mana = manaMax;
        // The first level-up ends character creation: experience and gold start at 0 and the game
        // proper begins.
        if (level == 1) {
            exp = 0;
            gold = 0;
            Main.gameBegin();
        } else {
            Main.gameScreen.setScene(Main.gameScreen, 0);
        }
    }

    /**
     * dir is +1 to spend a point or -1 to take one back; a value never drops below the copy, so
     * only points spent in this level-up can be returned. With bonus 1: +1 on STR gives bonus 0
     * and blocks further +1, -1 restores bonus 1, another -1 is clamped and leaves bonus
     * unchanged.
     */
    public void levelUpIncProp(int prop, int dir) {
        if (prop >= propsLevelUp.length) {
            return;
        }
        if (bonus == 0 && dir > 0) {
            return;
        }
        propsLevelUp[prop] += dir;
        if (propsLevelUp[prop] < props[prop]) {
            propsLevelUp[prop] = props[prop];
            return;
        }
        // Subtracting dir keeps bonus plus the points spent constant.
        bonus -= dir;
    }

    /**
     * Called only while standing (posDir 1..4).
     */
    public void testKeyDir(int dir) {
        if (dir == posDir) {
            // Positions are pixels on 16-pixel tiles, so shifting by 4 gives the tile.
            int bx1 = posX>>4;
            int by1 = posY>>4;
            // A flag counts only if both the lower and the upper map layer set it.
            int p1 = Main.map.getFlagsLower(bx1, by1) & Main.map.getFlagsUpper(bx1, by1);
            int bx2 = bx1 + DIR_X_SGN[posDir-1];
            int by2 = by1 + DIR_Y_SGN[posDir-1];
            int p2 = Main.map.getFlagsLower(bx2, by2) & Main.map.getFlagsUpper(bx2, by2);
            if ((p1&DIR_FLAGS[posDir-1][0])!=0 && (p2&DIR_FLAGS[posDir-1][1])!=0) {
                // The step starts only if both events allow it; && skips the touch event on the
                // target when the leave event refuses.
                if (Main.eventer.triggerSector(bx1, by1, Eventer.EC_LEAVE)
                    && Main.eventer.triggerSector(bx2, by2, Eventer.EC_TOUCHSUCC)) {
                    // Negating posDir starts the walk; drawPlayer moves the pixels.
                    posDir = -posDir;
                }
            } else {
                // A blocked step still fires the unsuccessful-touch event on the tile in front.
                Main.eventer.triggerSector(bx2, by2, Eventer.EC_TOUCHUNSUCC);
            }
        } else {
            // A key for another direction only turns the player; moving needs that key again, or
            // held, while facing that way.
            posDir = dir;
        }
    }

    public void drawPlayer(Graphics g, int x, int y) {
        int origDir = posDir;
        if (posDir < 0) {
            posX += posSpeed*DIR_X_SGN[-posDir-1];
            posY += posSpeed*DIR_Y_SGN[-posDir-1];
            // A step ends when the coordinate along the movement axis is back on a tile boundary:
            // at speed 4, posY 32 goes 28, 24, 20, 16 and stops after four frames.
            if ((DIR_X_SGN[-posDir-1]==0 && posY%16==0) || (DIR_Y_SGN[-posDir-1]==0 && posX%16==0)) {
                posDir = -posDir;
                // The enter event fires on the tile just reached, after posDir is standing again.
                Main.eventer.triggerSector(posX>>4, posY>>4, Eventer.EC_ENTER);
            }
        }
        // Standing, including a step that ended this frame, polls keys in fixed priority up,
        // right, down, left; a new step moves pixels only from the next frame.
        if (posDir > 0) {
            if (Main.gameScreen.getKeyState(GameScreen.K_UP)) {
                testKeyDir(1);
            } else if (Main.gameScreen.getKeyState(GameScreen.K_RIGHT)) {
                testKeyDir(2);
            } else if (Main.gameScreen.getKeyState(GameScreen.K_DOWN)) {
                testKeyDir(3);
            } else if (Main.gameScreen.getKeyState(GameScreen.K_LEFT)) {
                testKeyDir(4);
            }
        }
        // Comparing with the direction at the start of the frame catches both turning and starting
        // or ending a walk.
        if (origDir != posDir || frameReset) {
            player.setFrameSequence(FRAME_SEQ[posDir+4]);
            frameReset = false;
        }
        // The 24x32 sprite sits over a 16x16 tile: 4 pixels left to centre it and 16 up so its
        // feet stand on the tile, offset by the clip origin.
        player.setPosition(x - 4 + g.getClipX(), y - 16 + g.getClipY());
        player.nextFrame();
        player.paint(g);
    }

    /**
     * Draws image frame 7, the first entry of FRAME_SEQ[1] and the same image as standing with
     * posDir 3, at (x, y) without the clip offset.
     */
    public void drawPlayerStanding(Graphics g, int x, int y) {
        player.setPosition(x, y);
        player.setFrameSequence(FRAME_SEQ[1]);
        player.setFrame(0);
        player.paint(g);
    }

    /**
     * Reads fields in exactly the order saveToStream writes them.
     */
    public void loadFromStream(DataInputStream dis) throws IOException {
        propsBase[P_STR] = dis.read();
        propsBase[P_MAG] = dis.read();
        propsBase[P_DEF] = dis.read();
        // Stats and level are single unsigned bytes, so they only round-trip within 0..255.
        level = dis.read();
        exp = dis.readInt();
        life = dis.readInt();
        mana = dis.readInt();
        // The position goes to the staged fields and is applied by setPos.
        rposX = dis.readInt();
        rposY = dis.readInt();
        rposDir = dis.readInt();
        for (int i = 0; i < inventory.length; i ++) {
            inventory[i] = Item.getItem(dis.readInt());
        }
        for (int i = 0; i < 6; i ++) {
            equip[i] = Item.getItem(dis.readInt());
        }
        gold = dis.readInt();
        // Derived stats are not stored, so they are rebuilt from base values and equipment.
        recount();
    }

    public void saveToStream(DataOutputStream dos) throws IOException {
        // recount first clamps life and mana to the current maxima before they are written.
        recount();
        dos.write(propsBase[P_STR]);
        dos.write(propsBase[P_MAG]);
        dos.write(propsBase[P_DEF]);
        dos.write(level);
        dos.writeInt(exp);
        dos.writeInt(life);
        dos.writeInt(mana);
        // The live position is written here and read back into rposX/rposY/rposDir.
        dos.writeInt(posX);
        dos.writeInt(posY);
        dos.writeInt(posDir);
        for (int i = 0; i < inventory.length; i ++) {
            // -1 marks an empty slot; other slots store the item id.
            dos.writeInt(inventory[i] == null ? -1 : inventory[i].getId());
        }
        for (int i = 0; i < 6; i ++) {
            dos.writeInt(equip[i] == null ? -1 : equip[i].getId());
        }
        dos.writeInt(gold);
    }

    /**
     * With inc the scene cycles 0, 1, 2, 0 (the star key); a call from a fight always shows the
     * inventory, so cycling has no effect there.
     */
    public void show(boolean inc, boolean fromFight) {
        if (inc) {
            sceneId ++;
        }
        if (sceneId == 3) {
            sceneId = 0;
        }
        this.fromFight = fromFight;
        if (fromFight) {
            sceneId = 1;
        }
        Main.gameScreen.setScene(this, sceneId);
    }

    /**
     * Called when a scene becomes active: ids 0..2 are remembered for cycling, and entering scene
     * 1 or 2 closes its action menu so the cursor moves again.
     */
    public void showScene(GameScreen screen, int id) {
        if (id >= 0 && id <= 2) {
            sceneId = id;
        }
        if (id == 1 || id == 2) {
            select[id + 1] = -1;
        }
    }

    public void drawScene(GameScreen screen, Graphics g, int id) {
        screen.drawOutline(g);
        screen.drawTextCenter(g, Main.get(SCENE_TITLES[id]), -11, -1);
        int w, h;
        switch(id) {
            case 0:
                screen.drawTextCenter(g, Main.get(Main.MENU_CHARNAME), 15, -1);
                screen.drawProp(g, Main.get(Main.PROP_LVL), "" + level, false, 23);
                // Shows current experience with the threshold for the next level in parentheses.
                screen.drawProp(g, Main.get(Main.PROP_EXP), exp + "(" + EXP_TABLE[level - 1] + ")", false, 30);
                // The flag marks a stat that equipment changes from its base value.
                screen.drawProp(g, Main.get(Main.PROP_STR), "" + props[P_STR], props[P_STR] != propsBase[P_STR], 38);
                screen.drawProp(g, Main.get(Main.PROP_MAG), "" + props[P_MAG], props[P_MAG] != propsBase[P_MAG], 45);
                screen.drawProp(g, Main.get(Main.PROP_DEF), props[P_DEF] + "(" + physdef + ")", props[P_DEF] != propsBase[P_DEF], 52);
                screen.drawProp(g, Main.get(Main.PROP_LIFE), life + "/" + lifeMax, false, 60);
                screen.drawProp(g, Main.get(Main.PROP_MANA), mana + "/" + manaMax, false, 67);
                screen.drawProp(g, Main.get(Main.PROP_DMGPHYS), dmg[0] + "-" + dmg[1], false, 74);
                screen.drawProp(g, Main.get(Main.PROP_DMGMAG), dmg[2] + "-" + dmg[3], false, 81);
                screen.drawProp(g, Main.get(Main.PROP_MONEY), "" + gold, false, 89);
            break;
            case 1:
                g.setColor(0xffffff);
                // The grid is 6 cells of 17 pixels wide (102) and 4 high (68), centred on width2
                // and moved down by half the height beyond 120 pixels.
                w = screen.width2 - 51;
                h = 20 + ((screen.height - 120) >> 1);
                for (int i = 0; i < 7; i ++) {
                    g.drawLine(w + i*17, h, w + i*17, h + 68);
                }
                for (int i = 0; i < 5; i ++) {
                    g.drawLine(w, h + i*17, w + 102, h + i*17);
                }
                g.setColor(0x00c000);
                // Cell i is column i%6, row i/6; index 13 is column 1, row 2.
                g.fillRect(w + (select[0]%6)*17 + 1, h + 1 + (select[0]/6)*17, 16, 16);
                for (int i = 0; i < inventory.length; i ++) {
                    if (inventory[i] != null) {
                        // Items that cannot be used or equipped now get a red background, brighter
                        // under the cursor.
                        if (canUseItem(inventory[i]) == -1) {
                            if (select[0] == i) {
                                g.setColor(0xff0000);
                            } else {
                                g.setColor(0xa00000);
                            }
                            g.fillRect(w + (i%6)*17 + 1, h + 1 + (i/6)*17, 16, 16);
                        }
                        inventory[i].drawItem(g, w + (i%6)*17 + 1, h + 1 + (i/6)*17);
                    }
                }
                // With no action menu open, the selected item's info is shown below the grid;
                // otherwise the three actions, the chosen one drawn with style -3.
                if (select[2] == -1) {
                    Item item = inventory[select[0]];
                    if (item != null) {
                        item.drawItemInfo(screen, g, h + 70, true);
                    }
                } else {
                    screen.drawTextCenter(g, Main.get(Main.MENU_ITM_USE), -(h + 70), select[2]==0?-3:-2);
                    screen.drawTextCenter(g, Main.get(Main.MENU_ITM_INFO), -(h + 80), select[2]==1?-3:-2);
                    screen.drawTextCenter(g, Main.get(Main.MENU_BACK), -(h + 90), select[2]==2?-3:-2);
                }
            break;
            case 2:
                w = screen.width2 - (equipImg.getWidth()>>1);
                h = 20 + ((screen.height - 120) >> 1);
                g.drawImage(equipImg, w, h, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x00c000);
                g.fillRect(w + EQUIP_IMGS[select[1]][0], h + EQUIP_IMGS[select[1]][1], 16, 16);
                for (int i = 0; i < equip.length; i ++) {
                    if (equip[i] != null) {
                        equip[i].drawItem(g, w + EQUIP_IMGS[i][0], h + EQUIP_IMGS[i][1]);
                    }
                }
                if (select[3] == -1) {
                    Item item = equip[select[1]];
                    if (item != null) {
                        item.drawItemInfo(screen, g, h + 62, true);
                    }
                } else {
                    screen.drawTextCenter(g, Main.get(Main.MENU_ITM_TOBACKPACK), -(h + 64), select[3]==0?-3:-2);
                    screen.drawTextCenter(g, Main.get(Main.MENU_ITM_INFO), -(h + 74), select[3]==1?-3:-2);
                    screen.drawTextCenter(g, Main.get(Main.MENU_BACK), -(h + 84), select[3]==2?-3:-2);
                }
            break;
            case 3:
                // Shows the item whose id keyPressed stored in select[4].
                Item.getItem(select[4]).drawItemInfo(screen, g, 20, false);
            break;
        }
    }

    public void keyPressed(GameScreen screen, int key, int id) {
        // The info scene only reacts to pound and fire, both returning to the scene saved in
        // select[5].
        if (id == 3) {
            if (key == GameScreen.K_POUND) {
                screen.setScene(this, select[5]);
            }
        } else if (key == GameScreen.K_POUND) {
            // Leaving returns to the eventer's scene 1 when opened from a fight, otherwise to the
            // map.
            if (fromFight) {
                screen.setScene(Main.eventer, 1);
            } else {
                screen.setScene(Main.gameScreen, 0);
            }
        } else if (key == GameScreen.K_STAR) {
            show(true, fromFight);
        }
        if (key == GameScreen.K_FIRE) {
            if (id==3) {
                screen.setScene(this, select[5]);
            } else if (id==1 || id==2) {
                switch(select[id+1]) {
                    case -1:
                        // The action menu opens only on an occupied slot.
                        if ((id==1 && inventory[select[id-1]] != null) || (id==2 && equip[select[id-1]] != null)) {
                            select[id + 1] = 0;
                        }
                    break;
                    case 0:
                        if (id==1) {
                            // A successful use closes the menu and, during a fight, returns to it
                            // at once.
                            if (useItem(select[0])) {
                                select[2] = -1;
                                if (fromFight) {
                                    screen.setScene(Main.eventer, 1);
                                }
                            }
                        } else {
                            // Unequipping needs a free inventory slot; with a full backpack
                            // nothing happens and the menu stays open.
                            int f = findInv(null);
                            if (f != -1) {
                                inventory[f] = equip[select[1]];
                                equip[select[1]] = null;
                                select[3] = -1;
                                recount();
                            }
                        }
                    break;
                    case 1:
                        if (id==1) {
                            select[4] = inventory[select[0]].getId();
                        } else {
                            select[4] = equip[select[1]].getId();
                        }
                        if (select[4] != -1) {
                            // The scene to come back to is saved before switching to the info
                            // scene.
                            select[5] = id;
                            screen.setScene(this, 3);
                        }
                    break;
                    case 2:
                        select[id+1] = -1;
                    break;
                }
            }
        }
        // keys 10..13 move the selection in the grid or in the action menu
        if (id >= 1 && id <= 2 && key >= GameScreen.K_UP && key <= GameScreen.K_RIGHT) {
            if (select[id + 1] == -1) {
                // Only the overall range is checked, so a horizontal move at a row edge continues
                // on the neighbouring row: inventory index 5 plus 1 gives 6.
                int ns = MENU_DIRS[id-1][key - GameScreen.K_UP] + select[id - 1];
                if (ns >= 0 && ns < (id==1 ? inventory : equip).length) {
                    select[id - 1] = ns;
                }
            } else {
                // In the action menu the four keys map to -1, +1, -1, +1 by (k % 2) * 2 - 1: index
                // 3 gives 1*2-1 = +1, index 2 gives -1.
                int ns = (key - GameScreen.K_UP) % 2 * 2 - 1 + select[id + 1];
                if (ns >= 0 && ns < 3) {
                    select[id + 1] = ns;
                }
            }
        }
    }

    /**
     * Compares by reference; findInv(null) gives the first free slot, -1 if none.
     */
    private int findInv(Item item) {
        for (int i = 0; i < inventory.length; i ++) {
            if (inventory[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Money goes straight to gold and is not stored; other items take the first free slot, and
     * false means the backpack is full and the item was not taken.
     */
    public boolean pickupItem(Item item) {
        if (item.getType() == IT_MONEY) {
            gold += item.getItemProp(Chara.IP_MONEY, 3);
            return true;
        }
        int free = findInv(null);
        if (free == -1) {
            return false;
        }
        inventory[free] = item;
        return true;
    }

    /**
     * Matches by reference in the inventory, then in the equipment. With all false it stops at the
     * first match and returns 1, removing only that one if remove is set; with all true it counts
     * and optionally removes every match. Stats are not recounted here.
     */
    public int countItem(Item item, boolean all, boolean remove) {
        int cnt = 0;
        for (int i = 0; i < inventory.length; i ++) {
            if (inventory[i] == item) {
                if (remove) {
                    inventory[i] = null;
                }
                if (!all) {
                    return 1;
                } else {
                    cnt ++;
                }
            }
        }
        for (int i = 0; i < equip.length; i ++) {
            if (equip[i] == item) {
                if (remove) {
                    equip[i] = null;
                }
                if (!all) {
                    return 1;
                } else {
                    cnt ++;
                }
            }
        }
        return cnt;
    }

    /**
     * Returns the equip slot 0..5 the item would go to, -2 for a consumable, or -1 if it cannot be
     * used now.
     */
    private int canUseItem(Item item) {
        if (item == null) {
            return -1;
        }
        int it = item.getType();
        int equipPos = EQUIP_POS[it];
        if (equipPos == -1) {
            return -1;
        }
        Item oit = null;
        if (equipPos >= 0) {
            oit = this.equip[equipPos];
        }
        // requirements are checked against stats without the item currently in that slot
        int modProps[] = new int[props.length];
        // IP_STR..IP_DEF and P_STR..P_DEF are consecutive, so IP_STR + i picks the bonus for stat
        // i. Example: STR 12 with a weapon giving +3 counts as 9, so a new weapon needing 10 STR
        // is refused.
        for (int i = 0; i < modProps.length; i ++) {
            modProps[P_STR + i] = props[P_STR + i];
            if (oit != null) {
                modProps[P_STR + i] -= oit.getItemProp(IP_STR + i, 1, 0);
            }
        }
        for (int i = 0; i < modProps.length; i ++) {
            // IP_MINSTR..IP_MINDEF are consecutive as well, one minimum per stat.
            if (item.getItemProp(IP_MINSTR + i, 1, 0) > modProps[P_STR + i]) {
                return -1;
            }
        }
        if (item.getItemProp(IP_MINLVL, 1, 0) > level) {
            return -1;
        }
        // Consumables pass the stat and level checks but skip the slot rules.
        if (equipPos == -2) {
            return -2;
        }
        switch(equipPos) {
            case E_WEAP:
                // A two-handed weapon needs the shield slot empty, and a shield cannot join a
                // two-handed weapon.
                if (it == IT_WEAPONE || (it == IT_WEAPTWO && this.equip[E_SHIELD] == null)) {
                    return E_WEAP;
                }
            break;
            case E_SHIELD:
                if (it == IT_SHIELD && (this.equip[E_WEAP] == null || this.equip[E_WEAP].getType() != IT_WEAPTWO)) {
                    return E_SHIELD;
                }
            break;
            case E_ARMOR:
                if (it == IT_ARMOR) {
                    return E_ARMOR;
                }
            break;
            case E_HELMET:
                if (it == IT_HELMET) {
                    return E_HELMET;
                }
            break;
            case E_RING:
                if (it == IT_RING) {
                    return E_RING;
                }
            break;
            case E_AMULET:
                if (it == IT_AMULET) {
                    return E_AMULET;
                }
            break;
        }
        return -1;
    }

    /**
     * Consumables run their script and only potions are removed, so a scroll stays in the
     * backpack. Equippable items swap with the slot's current item, which lands in the same
     * inventory cell or leaves it empty.
     */
    private boolean useItem(int invId) {
        Item item = inventory[invId];
        if (item == null) {
            return false;
        }
        int equipPos = canUseItem(item);
        if (equipPos == -1) {
            return false;
        }
        if (equipPos == -2) {
            if (item.getType() == IT_POTION) {
                inventory[invId] = null;
            }
            Main.eventer.scriptRun(item.getItemProp(IP_RUNSCRIPT, 1, 0xffff));
        } else {
            inventory[invId] = equip[equipPos];
            equip[equipPos] = item;
        }
        recount();
        return true;
    }

    /**
     * Negative damage heals; life is clamped to 0..lifeMax and true means life reached 0.
     */
    public boolean hit(int dmg) {
        life -= dmg;
        if (life < 0) {
            life = 0;
        }
        if (life > lifeMax) {
            life = lifeMax;
        }
        return life == 0;
    }

    /**
     * Negative amounts restore mana up to manaMax and always succeed; positive ones succeed only
     * with enough mana, so mana 5 and m 6 return false with mana unchanged.
     */
    public boolean spendMana(int m) {
        if (m < 0) {
            mana -= m;
            if (mana > manaMax) {
                mana = manaMax;
            }
            return true;
        } else if (mana - m >= 0) {
            mana -= m;
            return true;
        }
        return false;
    }

    /**
     * exp is cumulative and not reduced on a level-up. One call raises at most one level: with
     * threshold 100, exp 90 plus 20 gives 110 and a single levelUp.
     */
    public void gainExp(int exp) {
        this.exp += exp;
        if (this.exp >= EXP_TABLE[level - 1]) {
            levelUp();
        }
    }

    /**
     * Negative amounts add gold with no cap; positive ones need enough gold, otherwise false with
     * gold unchanged.
     */
    public boolean spendGold(int amount) {
        if (amount < 0) {
            gold -= amount;
            return true;
        } else if (gold - amount >= 0) {
            gold -= amount;
            return true;
        }
        return false;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public int getPosDir() {
        return posDir;
    }

    /**
     * The setters only stage a position; nothing moves until setPos.
     */
    public void setPosX(int x) {
        rposX = x;
    }

    public void setPosY(int y) {
        rposY = y;
    }

    public void setPosDir(int dir) {
        rposDir = dir;
    }

    /**
     * Commits the staged position and makes the next drawPlayer refresh the sprite's frame
     * sequence.
     */
    public void setPos() {
        posX = rposX;
        posY = rposY;
        posDir = rposDir;
        frameReset = true;
    }

    /**
     * frameReset makes the next drawPlayer reapply the sequence from FRAME_SEQ[posDir + 4].
     */
    private void resetSprite() {
        player.setFrameSequence(FRAME_SEQ[posDir]);
        frameReset = true;
    }
}
