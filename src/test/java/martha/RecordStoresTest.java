/*
 * Checks the two record stores outside the game's screens: HighScoreTable keeps the three best
 * scores with their names, sorted and persisted, and NameRecordStore keeps one name in each of
 * three slots. Each check writes through one instance and then reads back through a new instance
 * opened on the same store name. This proves that the values were stored in the record store and
 * not just kept in memory.
 */
package martha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the local high-score table (martha3) and of the saved names (martha4).
 */
public class RecordStoresTest {

    /**
     * Runs once for the class, and the "--rms memory" option keeps the stores in memory, so they
     * start out empty in each JVM.
     */
    @BeforeClass
    public static void startEmulator() throws Exception {
        // record stores need a running MIDlet
        Emulator.start("martha.MCMartha");
    }

    @Test
    public void highScoreTableRanksAndShiftsEntriesDown() throws Exception {
        HighScoreTable table = new HighScoreTable("ranking");
        table.open();
        table.close();
        // Ranks are zero-based: 2000 would be placed second among the defaults, while 500 is below
        // all of them and gives -1.
        assertEquals(1, table.rankOf(2000));
        assertEquals(-1, table.rankOf(500));

        // Inserting shifts the lower entries down one place, and the lowest entry falls off the
        // end of the three.
        table.addScore(2000, "SECOND");
        assertArrayEquals(new int[] {3000, 2000, 1500}, table.getScores());
        assertArrayEquals(new String[] {"MARTHA", "SECOND", "BETTY"}, table.getNames());
        table.addScore(4000, "FIRST");
        assertArrayEquals(new int[] {4000, 3000, 2000}, table.getScores());
        table.addScore(2500, "THIRD");
        assertArrayEquals(new String[] {"FIRST", "MARTHA", "THIRD"}, table.getNames());
        // A score below the lowest entry leaves the table unchanged.
        table.addScore(100, "LOW");
        assertArrayEquals(new int[] {4000, 3000, 2500}, table.getScores());

        HighScoreTable reloaded = new HighScoreTable("ranking");
        reloaded.open();
        reloaded.close();
        assertArrayEquals(new int[] {4000, 3000, 2500}, reloaded.getScores());
        assertArrayEquals(new String[] {"FIRST", "MARTHA", "THIRD"}, reloaded.getNames());
    }

    @Test
    public void nameRecordStoreKeepsEachSlotApart() throws Exception {
        NameRecordStore names = new NameRecordStore("slots");
        // setName works without an explicit open, and slots are indexed 0 to 2.
        names.setName(2, "LAST");
        names.setName(0, "7");

        NameRecordStore reloaded = new NameRecordStore("slots");
        reloaded.open();
        reloaded.close();
        // Slot 1 was never written, so it keeps its default.
        assertArrayEquals(new String[] {"7", "AAA", "LAST"}, reloaded.getNames());

        // a store whose records were all deleted gets its defaults in slots 1 to 3 again
        RecordStore emptied = RecordStore.openRecordStore("emptied", true);
        // Adding a record and then deleting it leaves a store that exists but holds no records.
        emptied.deleteRecord(emptied.addRecord(new byte[1], 0, 1));
        emptied.closeRecordStore();
        new NameRecordStore("emptied").setName(2, "LAST");
        NameRecordStore refilled = new NameRecordStore("emptied");
        refilled.open();
        refilled.close();
        assertArrayEquals(new String[] {"1", "AAA", "LAST"}, refilled.getNames());
    }
}
