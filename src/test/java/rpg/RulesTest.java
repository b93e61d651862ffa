/*
 * Tests engine rules without the game window. It covers the record store's persistence,
 * SpriteFont's paging in textOutRect, and the script engine's arithmetic and branch commands. Each
 * script runs alone in a fresh Eventer.
 */
package rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RulesTest {
    /**
     * This bit makes a script parameter name a register instead of a literal. R | 2 is register 2,
     * and R alone is register 0.
     */
    static final int R = 0x8000;

    @Test
    public void recordStoreKeepsRecordsAcrossReopening() throws IOException {
        RecordStore.deleteRecordStore("rules");
        RecordStore rs = RecordStore.openRecordStore("rules", true);
        // Record IDs start at 1, and the second record keeps only the 3 bytes from offset 1.
        assertEquals(1, rs.addRecord(null, 0, 0));
        assertEquals(2, rs.addRecord(new byte[] {9, 1, 2, 3}, 1, 3));
        rs.setRecord(1, new byte[] {7}, 0, 1);
        // A record set to null still counts and reads back as null after reopening.
        rs.setRecord(2, null, 0, 0);
        rs.closeRecordStore();

        rs = RecordStore.openRecordStore("rules", false);
        assertEquals(2, rs.getNumRecords());
        assertEquals(3, rs.getNextRecordID());
        assertArrayEquals(new byte[] {7}, rs.getRecord(1));
        assertNull(rs.getRecord(2));
        rs.closeRecordStore();

        RecordStore.deleteRecordStore("rules");
        try {
            RecordStore.openRecordStore("rules", false);
            fail("a missing store opens only with create");
        } catch (IOException expected) {
        }
    }

    @Test
    public void textOutRectWrapsAndTellsWhereThePageEnds() throws IOException {
        new Main();
        SpriteFont f = new SpriteFont(602);
        f.addFont(GameScreen.FONT_NORM, 601);
        int h = f.getCharHeight(), w = f.getTextWidth("aaa bbb");
        // w fits exactly "aaa bbb", and h is one line. The return is the index where the next page
        // starts, which is the text length when all of it fits.
        assertEquals("all fits", 11, f.textOutRect(null, 0, 0, w, 3 * h, "aaa bbb ccc"));
        assertEquals("the next page starts at the wrapped word", 8, f.textOutRect(null, 0, 0, w, h, "aaa bbb ccc"));
        // The line break ends the page, and the next page starts after it, at index 4.
        assertEquals("and after a line break", 4, f.textOutRect(null, 0, 0, w, h, "aaa\nbbb"));
        assertEquals("a word wider than the line breaks inside", 4,
            f.textOutRect(null, 0, 0, f.getTextWidth("abcd"), 2 * h, "abcdefgh"));
    }

    @Test
    public void scriptRegistersCompute() throws Exception {
        int[] reg = run(new int[][] {
            {37, R | 1, 7}, {38, R | 1, 5}, {39, R | 1, 2}, {40, R | 1, 3}, {41, R | 1, 4}, {42, R | 1, 4},
            {37, R | 2, 12}, {43, R | 2, 10}, {44, R | 2, 3}, {45, R | 2, 2}, {46, R | 2, 3},
            {37, R | 3, 5}, {47, R | 3}, {37, R | 4, R | 2}});
        // Traced: 7 + 5 = 12, then - 2 = 10, * 3 = 30, / 4 = 7 and % 4 = 3. Likewise (12 & 10) | 3
        // = 11, << 2 = 44 and >> 3 = 5.
        assertEquals("7 + 5 - 2, * 3, / 4, % 4", 3, reg[1]);
        assertEquals("12 & 10 | 3, << 2, >> 3", 5, reg[2]);
        assertEquals(~5, reg[3]);
        assertEquals("a register as parameter", 5, reg[4]);
    }

    @Test
    public void scriptBranchesOnEveryComparison() throws Exception {
        int[][] pairs = {{1, 2}, {2, 2}, {3, 2}};
        for (int op = 0; op < 6; op++) {
            for (int[] p : pairs) {
                // op indexes the six comparisons in this order: ==, !=, >, <, >=, <=.
                boolean expected = new boolean[] {p[0] == p[1], p[0] != p[1], p[0] > p[1], p[0] < p[1],
                    p[0] >= p[1], p[0] <= p[1]}[op];
                for (int cmd = 50; cmd <= 51; cmd++) {
                    // Register 0 ends at 1 exactly when command 50's comparison holds or command
                    // 51's fails, so the two commands act on opposite outcomes.
                    int[] reg = run(new int[][] {{37, R | 2, p[1]}, {cmd, p[0], op, R | 2, 1}, {37, R, 0}, {49, 2},
                        {48, 1}, {37, R, 1}, {48, 2}});
                    assertEquals(cmd + " " + p[0] + " op" + op + " " + p[1], expected == (cmd == 50) ? 1 : 0, reg[0]);
                }
            }
        }
        assertEquals("an unknown comparison never jumps", 0,
            run(new int[][] {{37, R, 0}, {50, 1, 9, 1, 1}, {49, 2}, {48, 1}, {37, R, 1}, {48, 2}})[0]);
    }

    /** Runs one script in the script engine and returns its registers. */
    static int[] run(int[][] script) throws Exception {
        new Main();
        Eventer e = new Eventer();
        Field scripts = Eventer.class.getDeclaredField("scripts");
        scripts.setAccessible(true);
        scripts.set(e, new int[][][] {script});
        e.scriptRun(0);
        // scriptId -1 shows that the script ran to its end within this one call.
        assertEquals("the script has ended", -1, e.scriptId);
        return (int[]) GameDriver.field(e, "scriptReg");
    }
}
