/*
 * Loads item definitions once from a packed resource into a static table indexed by item id, plus
 * a shared 16x16 icon sprite sheet. Each item holds a text id for its name, a type, an icon frame
 * and a list of (code, min, max) properties. getItemProp looks a property up by code. drawItemInfo
 * renders either a brief requirement line or the full property list through GameScreen's text
 * helpers. loadItems must run before getItem or any drawing.
 */
package rpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Item {
        private int globalId;
        private int name;
        private int type;
        private int imageIndex;

        /**
         * One row per property: code, min, max, in file order.
         */
        private int[][] props = null;

        private static Sprite itemSprite;
        private static Item[] items;

        /**
         * The first byte is the item count, so at most 255 items, followed by one record per item.
         * The icon image is cut into 16x16 frames, which imageIndex selects.
         */
        public static void loadItems() throws IOException {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Main.getFile(301)));
                items = new Item[dis.read()];
                for(int i=0; i<items.length; i++) {
                        items[i] = new Item(dis, i);
                }
                dis.close();
                dis = null;

                byte[] dat = Main.getFile(3);
                Image img = Image.createImage(dat, 0, dat.length);
                itemSprite = new Sprite(img, 16, 16);
                dat = null;
        }

        /**
         * Record layout is an unsigned short name id, a type byte, an icon byte and a property
         * count byte. Each property then has a code byte and two signed shorts. The stream must
         * sit at the start of a record.
         */
        private Item(DataInputStream dis, int globalId) throws IOException {
                this.globalId = globalId;

                name = dis.readUnsignedShort();
                type = dis.read();
                imageIndex = dis.read();
                
                int propsCount = dis.read();
                props = new int[propsCount][3];
                for(int i=0; i<propsCount; i++) {
                        props[i][0] = dis.read();
                        props[i][1] = dis.readShort(); // min
                        props[i][2] = dis.readShort(); // max
                }
        }

        public int getId() {
                return globalId;
        }

        public void drawItem(Graphics g, int x, int y) {
                itemSprite.setPosition(x, y);
                itemSprite.setFrame(imageIndex);
                itemSprite.paint(g);
        }

        /**
         * y is an absolute pixel row here and is passed negated to the helpers. The full view puts
         * the icon beside the name and advances 16 pixels, while the brief view advances one text
         * line.
         */
        public void drawItemInfo(GameScreen screen, Graphics g, int y, boolean brief) {
                int fh = screen.font.getCharHeight();

                screen.drawTextCenter(g, getName(), -y, -1);
               	if(!brief) {
                        drawItem(g, 10, y);
                        y += 16;
                } else {
                        y += fh;
                }
                screen.drawTextCenter(g, Main.get(Main.ITM_BASE + getType()), -y, -2);
                y += fh + 4;

                // Joins a label and value for each minimum requirement the item has (level,
                // strength, magic, defense) into one centred line.
                if(brief) {
                        StringBuffer str = new StringBuffer();
                        int prop = getItemProp(Chara.IP_MINLVL, 1, -1);
                        if(prop != -1) {
                                str.append(Main.get(Main.IP_MINLEVSHORT));
                                str.append(prop);
                        }
                        prop = getItemProp(Chara.IP_MINSTR, 1, -1);
                        if(prop != -1) {
                                str.append(Main.get(Main.SWORD));
                                str.append(prop);
                        }
                        prop = getItemProp(Chara.IP_MINMAG, 1, -1);
                        if(prop != -1) {
                                str.append(Main.get(Main.MAGIC));
                                str.append(prop);
                        }
                        prop = getItemProp(Chara.IP_MINDEF, 1, -1);
                        if(prop != -1) {
                                str.append(Main.get(Main.SHIELD));
                                str.append(prop);
                        }
                        screen.drawTextCenter(g, str.toString(), -y, -2);
                } else {
                        // Walks the codes from IP_DMGPHYS to IP_PHYSDEF and skips absent ones
                        // through the -100 default. Damage codes up to IP_DMGMAG show "min-max".
                        // IP_INFOTEXT's min is a text id shown centred, and other codes show
                        // "label value".
                        for(int i=Chara.IP_DMGPHYS; i<=Chara.IP_PHYSDEF; i++) {
                                if(i == Chara.IP_RUNSCRIPT) // not listed
                                        continue;
                                int prop = getItemProp(i, 1, -100);
                                if(prop != -100) {
                                        if(i <= Chara.IP_DMGMAG) {
                                                int prop2 = getItemProp(i, 2, -100);
                                                screen.drawProp(g, Main.get(Main.IP_BASE + i), prop+"-"+prop2, false, -y);
                                        } else {
                                                if(i == Chara.IP_INFOTEXT)
                                                        screen.drawTextCenter(g, Main.get(prop), -y, -2);
                                                else
                                                        screen.drawProp(g, Main.get(Main.IP_BASE + i), prop+"", false, -y);
                                        }
                                        y += fh;
                                }
                        }
                }        }

        /**
         * id 0 returns the code, 1 the min and 2 the max, while a larger id delegates to
         * Main.range with min and max. The first row with a matching code wins, and def is
         * returned when none matches.
         */
        public int getItemProp(int code, int id, int def) {
                for(int i=0; i<props.length; i++) {
                        if(props[i][0] == code) {
                                if(id > 2) {
                                        return Main.range(props[i][1], props[i][2]);
                                } else {
                                        return props[i][id];
                                }
                        }
                }
                return def;
        }

        public int getItemProp(int code, int id) {
                return getItemProp(code, id, 0);
        }

        /**
         * Returns the min, or 0 when the item lacks the code.
         */
        public int getItemProp(int code) {
                return getItemProp(code, 1, 0);
        }

        public int getType() {
                return type;
        }

        public String getName() {
                return Main.get(name);
        }

        /**
         * Out-of-range ids give null instead of an array exception.
         */
        public static Item getItem(int id) {
                if(id < 0 || id >= items.length)
                        return null;
                return items[id];
        }

}
