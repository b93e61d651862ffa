/*
 * Builds the game's resource files from tables written into this code. It draws flat-colour images
 * with java.awt and encodes them as PNG, and writes maps, items, monsters, scripts, strings,
 * autotile and font data as big-endian records into byte arrays. pack then writes each file as its
 * entries in the order passed, so an entry's position in the call is its index. Content strings
 * join the shared texts list through text, and their returned indices go into the later records.
 * The list is written into l.dat only after every text call has run.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the seven packed resource files that rpg.Main.getFile reads.
 * Run from the project root: java tools/MakeData.java src/main/resources
 * Each layout is the one its reader in package rpg dictates. The art is a placeholder: flat colour boxes.
 */
public class MakeData {
    /**
     * REG is a high bit ORed into script arguments, as in REG | 1. NONE is the all-ones unsigned
     * short that an event stores in place of a script index.
     */
    static final int REG = 0x8000, NONE = 65535;
    /**
     * Property codes, written as the first byte of each property triple in item.
     */
    static final int IP_MONEY = 0, IP_DMGPHYS = 1, IP_DEF = 6, IP_MINSTR = 9, IP_MINLVL = 12, IP_RUNSCRIPT = 15, IP_INFOTEXT = 16;
    /**
     * Event type codes sit in the low five bits of an event's first byte and trigger codes sit
     * from bit 5 up (see map).
     */
    static final int ET_ITEM = 0, ET_MONSTER = 1, ET_SCRIPT = 2, EC_ENTER = 0, EC_TOUCH = 1;
    /**
     * Item, monster and upper-tile indices follow the order in which the records and image frames
     * are written below, e.g. TREE 0 is the first upper frame and SHIELD 3 the fourth item.
     */
    static final int SWORD = 0, COINS = 1, POTION = 2, SHIELD = 3;
    static final int RAT = 0, MAGE = 1, OLD_MAN = 2;
    static final int TREE = 0, ARCH = 1, SIGN = 2, CHEST = 3, INVISIBLE = 4;
    /**
     * Used twice in script 2, once in the gold check and once in the amount taken.
     */
    static final int POTION_PRICE = 10;

    // strings 0-83: the interface, one per constant in rpg.Main
    static final List<String> texts = new ArrayList<>(List.of(
        " Str ", " HP ", "MP ", " Def ", " Mag ",
        "New game", "Continue", "Exit", "Save", "Hero", "Back", "",
        "Language", "Czech", "English", "Level up!", "New character", "Free points", "To menu",
        "There is no saved game to continue.",
        "A new game deletes the saved game.",
        "Strength", "Magic", "Defence", "Loading...", "Character", "Inventory", "Equipment",
        "Life", "Mana", "Damage", "Magic damage", "Experience", "Level", "Gold",
        "Item", " gold)", "One-handed weapon", "Two-handed weapon", "Shield", "Armour", "Helmet",
        "Potion", "Ring", "Amulet", "Scroll",
        "Damage", "Magic damage", "To hit", "Strength", "Magic", "Defence", "Life", "Mana",
        "Min. strength", "Min. magic", "Min. defence", "Min. level", "Speed", "Magic resist",
        "Script", "Info", "Armour",
        "Item", "Use", "To backpack", "Info",
        "Attack", "Cast spell", "Use item", "Flee", "Fight",
        "You attack.", "You cast a spell.", "You use an item.", "You flee.", "The enemy attacks.",
        "The fight is over.", "Lvl ",
        "You have died. Continue from the menu to return to your last save.",
        "Missed!", "Hit for ", "Next", "Finish"));

    /**
     * Appends without looking for an equal string, so repeated text gets a new index. The first
     * call returns the size of the fixed list.
     */
    static int text(String s) {
        texts.add(s);
        return texts.size() - 1;
    }

    public static void main(String[] args) throws IOException {
        // Defaults to src/main/resources; mkdirs does nothing if the folder exists.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();

        // r.dat: 0 logo, 1 hero, 2 equipment picture, 3 item images, 4 experience table and equipment slots
        int[][] slots = {{6, 2}, {34, 2}, {6, 22}, {34, 22}, {6, 42}, {34, 42}};
        // The six darker 16x16 squares are drawn at the slot coordinates that are also written
        // after the experience table, so the stored positions line up with the picture.
        BufferedImage equip = box(56, 62, 1, 0x606060);
        for (int[] s : slots) fill(equip, s[0], s[1], 16, 16, 0x303030);
        ByteArrayOutputStream expTable = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(expTable);
        int[] exp = {10, 40, 100, 200, 400, 700, 1100, 1600, 2200, 3000};
        // write keeps only the low 8 bits, so the count byte allows at most 255 thresholds; each
        // threshold follows as a 4-byte int.
        d.write(exp.length);
        for (int e : exp) d.writeInt(e);
        for (int[] s : slots) {
            d.writeShort(s[0]);
            d.writeShort(s[1]);
        }
        // Hero is 12 frames of 24x32, one 288x32 strip; the four 16x16 item frames follow the
        // SWORD..SHIELD order used as each item's image index.
        pack(dir, "r.dat", png(box(120, 60, 1, 0x8060a0)), png(box(24, 32, 12, 0xf0d000)), png(equip),
            png(boxes(16, 16, 0xd0d0e0, 0xffc000, 0xff3030, 0x905020)), expTable.toByteArray());

        // t.dat: 100 lower tileset (grass, floor, rock, then the water autotile block), 101 upper tileset
        BufferedImage lower = new BufferedImage(48, 80, BufferedImage.TYPE_INT_ARGB);
        // The 48x80 sheet holds 3x5 tiles of 16 px. Row 0 is grass, floor and rock (tiles 0-2),
        // and rows 1-4 are all water, the block that starts at tile 3. These tile numbers are the
        // positions of '.', ',', '#' and '~' in map.
        fill(lower, 0, 0, 16, 16, 0x40a040);
        fill(lower, 16, 0, 16, 16, 0xc0a070);
        fill(lower, 32, 0, 16, 16, 0x707070);
        fill(lower, 0, 16, 48, 64, 0x3060e0);
        // The -1 frame stays fully transparent for INVISIBLE. The arch keeps only its top 6 pixel
        // rows after the next line.
        BufferedImage upper = boxes(16, 16, 0x105010, 0x804020, 0xe0c080, 0xe08000, -1);
        fill(upper, 16, 6, 16, 10, -1);     // the arch is a lintel: the hero shows below it
        pack(dir, "t.dat", png(lower), png(upper));

        // strings for the content below
        int sSword = text("Sword"), sCoins = text("Gold coins"), sPotion = text("Healing potion"), sShield = text("Wooden shield");
        int sPotionInfo = text("Heals 10 life.");
        int sRat = text("Rat"), sMage = text("Cave mage"), sOldMan = text("Old man");
        int sVillage = text("Oakvale");
        int sIntro = text("You wake up in the village of Oakvale. Read the sign to the west, "
            + "talk to the old man to the east, and keep away from the cave in the south-east until you are ready.");
        int sGreet = text("Welcome, traveller! Rats have been eating my corn. Come back to me when you need potions.");
        int sShop = text("Would you like a healing potion?");
        int sBuy = text("Buy a potion"), sNo = text("No, thanks");
        int sThanks = text("Here you are. Use it well.");
        int sNoGold = text("You do not have enough gold.");
        int sSignTitle = text("Sign");
        int sSignText = text("OAKVALE - A GUIDE FOR TRAVELLERS\n\n"
            + "Walk with the arrow keys or the keypad keys 2, 4, 6 and 8.\n"
            + "Hold a key to keep walking.\n\n"
            + "Walk into things to use them:\n"
            + "- items and gold are picked up,\n"
            + "- people talk to you,\n"
            + "- monsters fight you.\n\n"
            + "In a fight choose Attack, Cast spell,\n"
            + "Use item or Flee, then press Enter.\n"
            + "A win gives experience, and enough\n"
            + "experience gives a new level with a\n"
            + "free point to spend.\n\n"
            + "Enter or Space opens your character.\n"
            + "Space again shows the inventory,\n"
            + "then the equipment.\n"
            + "In the inventory Enter picks an item:\n"
            + "Use equips a weapon or a shield,\n"
            + "or drinks a potion.\n"
            + "Escape goes back.\n\n"
            + "Escape on the map opens the menu,\n"
            + "where To menu saves the game.\n\n"
            + "The keys 1 and 3 zoom the view.\n\n"
            + "The old man sells potions for gold.\n"
            + "The cave lies beyond the stone arch.\n"
            + "Its mage has killed many a hero.\n\n"
            + "Good luck!");
        int sChest = text("Chest"), sFarewell = text("You open the chest and find the lost crown of Oakvale. "
            + "Your quest is over. Thank you for playing!");

        // m.dat: 200 the village, 201 the cave
        // letters: . grass  , floor  # rock  ~ water  T tree  @ the start (grass)
        // events: p potion  s sword  c coins  r rat  n old man  i sign  d door to the cave (floor under the arch)
        //         m cave mage  x chest  b door back to the village
        String village =
              "TTTTTTTTTTTTTTTTTTTTTTTT"
            + "T......................T"
            + "T......................T"
            + "T....T.........TT......T"
            + "T..............TT......T"
            + "Ti.p.@.s.n.............T"
            + "T..................T...T"
            + "T....c.................T"
            + "T........T.............T"
            + "T....r.................T"
            + "T......................T"
            + "T..........###.........T"
            + "T.....,,,,,,d#.........T"
            + "T..........###.........T"
            + "T......................T"
            + "T...T..................T"
            + "T..............~~~.....T"
            + "T.............~~~~~....T"
            + "T.............~~~~~~...T"
            + "T..............~~~~....T"
            + "T...............~......T"
            + "T......................T"
            + "T......T...........T...T"
            + "T......................T"
            + "T.............###......T"
            + "T.............#~#......T"
            + "T..T...........~.......T"
            + "T...............~~.....T"
            + "T......................T"
            + "TTTTTTTTTTTTTTTTTTTTTTTT";
        // Each map string is row-major with no separators. The door scripts put the hero next to
        // the target door rather than on it: d is at (12,12) in the village and script 5 returns
        // to (11,12), while b is at (7,18) here and script 4 arrives at (7,17).
        String cave =
              "###############"
            + "#,,,,,,,,,,,,,#"
            + "#,,###,,,,,,,,#"
            + "#,,###,,,,,~~,#"
            + "#,,,,,,,,,,~~,#"
            + "#,,,,,,,,,,,,,#"
            + "#,,,,,,,,##,,,#"
            + "#,,,,,,,,##,,,#"
            + "#,,,,,,,,,,,,,#"
            + "#,,~~,,,,,,,,,#"
            + "#,,~~,,,,,,,,,#"
            + "#,,,,,,,,,,,,,#"
            + "#,,,,,,m,,,,,,#"
            + "#,,,,,,,,,,,,,#"
            + "#,,,,,,,,,,,,,#"
            + "#,,,#,,,,,,#,,#"
            + "#,,,#,,,,,,#,,#"
            + "#,,,x,,,,,,,,,#"
            + "#,,,,,,b,,,,,,#"
            + "###############";
        // A character's position in this string picks its row in eventInfo, whose fields are type,
        // trigger, object (item, monster or upper frame) and script index or NONE. For example,
        // 'n' is at index 3, which gives the monster OLD_MAN with script 2.
        String events = "psrncidmxb";
        int[][] eventInfo = {
            {ET_ITEM, EC_TOUCH, POTION, NONE}, {ET_ITEM, EC_TOUCH, SWORD, NONE}, {ET_MONSTER, EC_TOUCH, RAT, NONE},
            {ET_MONSTER, EC_TOUCH, OLD_MAN, 2}, {ET_ITEM, EC_TOUCH, COINS, NONE}, {ET_SCRIPT, EC_TOUCH, SIGN, 3},
            {ET_SCRIPT, EC_ENTER, INVISIBLE, 4}, {ET_MONSTER, EC_TOUCH, MAGE, NONE}, {ET_SCRIPT, EC_TOUCH, CHEST, 6},
            {ET_SCRIPT, EC_ENTER, INVISIBLE, 5}};
        // Height comes from length / width: 720 / 24 = 30 rows for the village and 300 / 15 = 20
        // for the cave. Map 0 must be the village because scripts 0 and 5 target map 0.
        pack(dir, "m.dat", map(village, 24, events, eventInfo), map(cave, 15, events, eventInfo));

        // g.dat: 300 tileset table, 301 items, 302 monsters, 303 scripts
        ByteArrayOutputStream tilesets = new ByteArrayOutputStream();
        d = new DataOutputStream(tilesets);
        // Two tilesets, each an image index byte, a tile count short, then one byte per tile. Each
        // byte array's length must equal the count written before it: 15 for the 3x5 lower sheet
        // and 5 for the upper strip.
        d.write(2);
        d.write(0);     // lower: 3x5 tiles; grass, floor, rock, then water at tile 3 with its 3x4-tile block
        d.writeShort(15);
        d.write(new byte[] {15, 15, 0, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        d.write(1);     // upper: tree, arch, sign, chest, invisible
        d.writeShort(5);
        d.write(new byte[] {0, 0x1f, 0, 0, 15});

        ByteArrayOutputStream items = new ByteArrayOutputStream();
        d = new DataOutputStream(items);
        // Four records, written in the SWORD..SHIELD order the constants index. Each property is a
        // code plus two shorts, e.g. coins {IP_MONEY, 12, 18}. The potion's IP_RUNSCRIPT value 1
        // selects script 1, and its IP_INFOTEXT value is a string index.
        d.write(4);
        item(d, sSword, 2, 0, new int[][] {{IP_DMGPHYS, 1, 3}, {IP_MINSTR, 2, 2}});
        item(d, sCoins, 1, 1, new int[][] {{IP_MONEY, 12, 18}});
        item(d, sPotion, 7, 2, new int[][] {{IP_RUNSCRIPT, 1, 1}, {IP_INFOTEXT, sPotionInfo, 0}});
        item(d, sShield, 4, 3, new int[][] {{IP_DEF, 1, 1}, {IP_MINLVL, 2, 2}});

        ByteArrayOutputStream monsters = new ByteArrayOutputStream();
        d = new DataOutputStream(monsters);
        // Three records, in the RAT, MAGE, OLD_MAN order; image 0-2 selects a frame of the o.dat
        // strip.
        d.write(3);
        // name, image, strength, physical and magic defence, speed, damage, experience, loot, fighter, life
        monster(d, sRat, 0, 0, 0, 0, 1, 1, 1, 10, SHIELD, 0, 2);
        monster(d, sMage, 1, 5, 3, 3, 20, 5, 8, 50, 255, 1, 30);
        monster(d, sOldMan, 2, 0, 0, 0, 0, 0, 0, 0, 255, 2, 10);

        int[][][] scripts = {
            // 0: a new game places the hero and greets him
            {{31, 0, 5, 5, 2}, {32, sVillage}, {34, sIntro}, {36}},
            // 1: the healing potion
            {{0, 10}},
            // 2: the old man greets the hero once (flag 0), then sells potions
            {{17, 0, REG | 1}, {33, OLD_MAN}, {50, REG | 1, 1, 0, 1},
                {18, 0, 1}, {34, sGreet}, {36}, {53},
                {48, 1}, {34, sShop}, {35, 0, sBuy, 0}, {60, 0, POTION_PRICE}, {35, 1, sNo, 1}, {36},
                {50, REG, 1, 0, 2}, {7, POTION_PRICE}, {50, REG, 0, 0, 3},
                {27, POTION}, {34, sThanks}, {36}, {53},
                {48, 3}, {34, sNoGold}, {36}, {53},
                {48, 2}},
            // 3: the sign
            {{32, sSignTitle}, {34, sSignText}, {36}},
            // 4: the door to the cave; 5: the door back
            {{31, 1, 7, 17, 0}},
            {{31, 0, 11, 12, 3}},
            // 6: the chest ends the game
            {{32, sChest}, {34, sFarewell}, {36}, {54}}};
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        d = new DataOutputStream(code);
        // Scripts are counted by a short and commands by a byte. Each command is an opcode byte
        // followed by its arguments as shorts, and no argument count is stored, so the reader must
        // know each opcode's arity.
        d.writeShort(scripts.length);
        for (int[][] script : scripts) {
            d.write(script.length);
            for (int[] cmd : script) {
                d.write(cmd[0]);
                // writeShort keeps the low 16 bits, which holds NONE and REG | 1 = 0x8001
                // unchanged.
                for (int i = 1; i < cmd.length; i++) d.writeShort(cmd[i]);
            }
        }
        pack(dir, "g.dat", tilesets.toByteArray(), items.toByteArray(), monsters.toByteArray(), code.toByteArray());

        // l.dat: 400 autotile table (every neighbour mask shows the block's first tile), 401 strings
        byte[] surround = new byte[256 * 4];
        // One 4-byte record for each of the 256 possible 8-bit masks, all holding the same four
        // tile numbers.
        for (int i = 0; i < surround.length; i += 4) {
            surround[i] = 1;
            surround[i + 1] = 2;
            surround[i + 2] = 7;
            surround[i + 3] = 8;
        }
        ByteArrayOutputStream lang = new ByteArrayOutputStream();
        d = new DataOutputStream(lang);
        // Must follow every text call above. writeUTF stores a 2-byte length and modified UTF-8,
        // and throws if a string encodes to more than 65535 bytes.
        d.writeShort(texts.size());
        for (String s : texts) d.writeUTF(s);
        pack(dir, "l.dat", surround, lang.toByteArray());

        // o.dat: 500 monster images: rat, cave mage, old man
        pack(dir, "o.dat", png(boxes(24, 32, 0xa08060, 0xc040ff, 0x40e0e0)));

        // f.dat: 600 highlighted glyphs, 601 normal glyphs, 602 metrics; printable ASCII, '?' for any other
        Font font = new Font("DejaVu Sans", Font.PLAIN, 9);
        // The 1x1 image only supplies a graphics context for measuring; widths depend on the fonts
        // installed where this runs.
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        int cw = 9, ch = 10;
        ByteArrayOutputStream metrics = new ByteArrayOutputStream();
        d = new DataOutputStream(metrics);
        // Layout: cell width, cell height, the fallback glyph index ('?' - 32 = 31), then 95 pairs
        // of char and glyph index, then 95 advance widths.
        d.write(cw);
        d.write(ch);
        d.write('?' - 32);
        d.writeInt(95);
        for (int c = 32; c < 127; c++) {
            d.writeChar(c);
            d.write(c - 32);
        }
        d.write(95);
        // Each width is the font's width plus one pixel of spacing, capped at the 9 px cell, e.g.
        // a 5 px glyph gets 6 and an 8 or wider one gets 9.
        for (int c = 32; c < 127; c++) d.write(Math.min(cw, fm.charWidth(c) + 1));
        pack(dir, "f.dat", png(glyphs(font, cw, ch, 0xffff40)), png(glyphs(font, cw, ch, 0xffffff)), metrics.toByteArray());
    }

    /**
     * Header: bytes 0 and 1, int 0, then width and height as single bytes, so neither may exceed
     * 255. A plain cell is one byte below 0x80 holding its lower tile. A marked cell starts with
     * 0x80, plus 0x40 if it has an upper tile and 0x20 if it has an event, followed by the lower
     * tile, the upper tile if any and the event number if any. The event table comes after the
     * cells.
     */
    static byte[] map(String rows, int width, String events, int[][] eventInfo) throws IOException {
        int height = rows.length() / width;
        List<int[]> used = new ArrayList<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(0);
        d.write(1);
        d.writeInt(0);
        d.write(width);
        d.write(height);
        for (int i = 0; i < rows.length(); i++) {
            char c = rows.charAt(i);
            int lower = ".,#~".indexOf(c), upper = c == 'T' ? TREE : c == 'd' ? ARCH : -1, event = events.indexOf(c);
            // Letters that are not tile letters stand on grass, except d, b, m and x, which stand
            // on floor. For example, '@' and 'n' give lower tile 0.
            if (lower == -1) lower = c == 'd' || c == 'b' || c == 'm' || c == 'x' ? 1 : 0;
            if (upper == -1 && event == -1) {
                d.write(lower);
                continue;
            }
            // For example, 'd' gives 0xE0, then floor 1, ARCH 1 and its event number, and 'T'
            // gives 0xC0, 0, 0.
            d.write(0x80 | (upper != -1 ? 0x40 : 0) | (event != -1 ? 0x20 : 0));
            d.write(lower);
            if (upper != -1) d.write(upper);
            if (event != -1) {
                // Events are numbered per map in reading order, and both the numbers and the count
                // are single bytes.
                d.write(used.size());
                used.add(eventInfo[event]);
            }
        }
        d.write(used.size());
        for (int[] e : used) {
            // For example, the sign is ET_SCRIPT 2 | EC_TOUCH 1 << 5 = 34 and the cave door is 2 |
            // 0 = 2.
            d.write(e[0] | e[1] << 5);
            d.write(e[2]);
            d.writeShort(e[3]);
        }
        return bytes.toByteArray();
    }

    /**
     * Record: name string index short, type byte, image byte, property count byte, then code byte
     * and two shorts per property.
     */
    static void item(DataOutputStream d, int name, int type, int image, int[][] props) throws IOException {
        d.writeShort(name);
        d.write(type);
        d.write(image);
        d.write(props.length);
        for (int[] p : props) {
            d.write(p[0]);
            d.writeShort(p[1]);
            d.writeShort(p[2]);
        }
    }

    /**
     * Bytes except name, dmgMin, dmgMax and life (shorts) and exp (int); the write order is the
     * record layout.
     */
    static void monster(DataOutputStream d, int name, int image, int str, int defPhys, int defMag, int speed,
            int dmgMin, int dmgMax, int exp, int item, int fighter, int life) throws IOException {
        d.writeShort(name);
        d.write(image);
        d.write(str);
        d.write(defPhys);
        d.write(defMag);
        d.write(speed);
        d.writeShort(dmgMin);
        d.writeShort(dmgMax);
        d.writeInt(exp);
        d.write(item);
        d.write(fighter);
        d.writeShort(life);
    }

    static BufferedImage glyphs(Font font, int cw, int ch, int rgb) {
        // 16 cells across and 6 down give 96 cells for 95 characters. Character c goes to cell c -
        // 32, e.g. 'A' is cell 33, column 1 and row 2, at (9, 20).
        BufferedImage img = new BufferedImage(16 * cw, 6 * ch, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(font);
        g.setColor(new Color(rgb));
        int ascent = g.getFontMetrics().getAscent();
        for (int c = 32; c < 127; c++) {
            int i = c - 32;
            // The clip stops a wide glyph from bleeding into its neighbour's cell.
            g.setClip(i % 16 * cw, i / 16 * ch, cw, ch);
            // The baseline is capped at ch - 2, 8 px, so descenders keep two rows inside the cell.
            g.drawString(String.valueOf((char) c), i % 16 * cw, i / 16 * ch + Math.min(ascent, ch - 2));
        }
        return img;
    }

    // frames of w x h in a row, each a flat box of its colour (-1: transparent)
    static BufferedImage boxes(int w, int h, int... colours) {
        // Strip width is w times the frame count, e.g. four 16 px frames give 64.
        BufferedImage img = new BufferedImage(w * colours.length, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < colours.length; i++) fill(img, i * w, 0, w, h, colours[i]);
        return img;
    }

    /**
     * count identical frames, e.g. the hero's 12 frames of 24x32 become a 288x32 strip.
     */
    static BufferedImage box(int w, int h, int count, int colour) {
        int[] colours = new int[count];
        java.util.Arrays.fill(colours, colour);
        return boxes(w, h, colours);
    }

    static void fill(BufferedImage img, int x, int y, int w, int h, int colour) {
        for (int ix = x; ix < x + w; ix++)
            for (int iy = y; iy < y + h; iy++) img.setRGB(ix, iy, colour == -1 ? 0 : 0xff000000 | colour);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // entries as Main.getFile reads them: length ^ 0xaaaa as an unsigned short, then the bytes ^ 0xaa
    static void pack(File dir, String name, byte[]... entries) throws IOException {
        // Entries are written back to back with no count, so the reader must know how many a file
        // holds. Each length must fit in 16 bits.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)))) {
            for (byte[] e : entries) {
                out.writeShort(e.length ^ 0xaaaa);
                for (byte b : e) out.write(b ^ 0xaa);
            }
        }
    }
}
