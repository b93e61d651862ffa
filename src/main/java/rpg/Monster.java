/*
 * Loads a static table of monster definitions and a shared sprite sheet, then serves entries by
 * index. loadMonsters must run before get or drawMonster; it cuts file 500 into 24 by 32 frames
 * and reads from file 302 a count byte followed by that many records, each parsed by the private
 * constructor.
 */
package rpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Monster {

    private int imgId;
    private int str;
    private int defPhys;
    private int defMag;
    private int speed;
    private int dmgMin;
    private int dmgMax;
    private int exp;
    private int item;
    private int fighter;
    private int life;
    private int nameId;
    public static final int MF_PHYS = 0;
    public static final int MF_MAG = 1;
    public static final int MF_NPC = 2;

    /**
     * Reads one 19-byte record: name id (unsigned 16 bits), image frame, strength, physical and
     * magic defence, speed (a byte each), minimum and maximum damage (signed 16 bits), experience
     * (32 bits), item and fighter type (bytes), life (signed 16 bits).
     */
    private Monster(DataInputStream dis) throws IOException {
        nameId = dis.readUnsignedShort();
        imgId = dis.read();
        str = dis.read();
        defPhys = dis.read();
        defMag = dis.read();
        speed = dis.read();
        dmgMin = dis.readShort();
        dmgMax = dis.readShort();
        exp = dis.readInt();
        item = dis.read();
        // 255 marks a monster without an item
        if (item == 255) {
            item = -1;
        }

        fighter = dis.read();
        life = dis.readShort();
    }
    private static Monster[] monsters;

    public static void loadMonsters() throws IOException {
        byte[] dat = Main.getFile(500);
        Image img = Image.createImage(dat, 0, dat.length);
        monsterSprite = new Sprite(img, 24, 32);
        dat = null;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Main.getFile(302)));
        int count = dis.read();
        monsters = new Monster[count];
        for (int i = 0; i < count; i++) {
            monsters[i] = new Monster(dis);
        }

        dis.close();
        dis = null;
    }
    private static Sprite monsterSprite;

    /**
     * Draws monster mon using its image frame, with x and y as the sprite's top-left corner.
     */
    public static void drawMonster(Graphics g, int x, int y, int mon) {
        monsterSprite.setFrame(monsters[mon].getImgId());
        monsterSprite.setPosition(x, y);
        monsterSprite.paint(g);
    }

    static Monster get(int i) {
        return monsters[i];
    }

    public int getFighter() {
        return fighter;
    }

    public boolean isNPC() {
        return fighter == Monster.MF_NPC;
    }

    public int getLife() {
        return life;
    }

    public String getName() {
        return Main.get(nameId);
    }

    public int getSpeed() {
        return speed;
    }

    /**
     * Item index, or -1 when the record held 255.
     */
    public int getItem() {
        return item;
    }

    public int getExp() {
        return exp;
    }

    public int getStr() {
        return str;
    }

    public int getDmgMin() {
        return dmgMin;
    }

    public int getDmgMax() {
        return dmgMax;
    }

    public int getDefPhys() {
        return defPhys;
    }

    public int getDefMag() {
        return defMag;
    }

    private int getImgId() {
        return imgId;
    }
}
