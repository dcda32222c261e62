/*
 * Checks start-up. From the title, any key (here the 1 key) opens the main menu. A fresh record
 * store holds one 30-byte record in which the seven score totals are zero and the last two bytes,
 * the option flags, are 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.title();
    }

    @Test
    public void splashLoadsIntoTitleAndAnyKeyOpensTheMenu() {
        Phone.key(49);
        Phone.waitState(game, 12);
    }

    @Test
    public void newPhoneGetsOneRecordOfSevenZeroTotalsAndBothFlagsOn() throws Exception {
        // With createIfNecessary false, the open fails if the game did not create the store
        // itself.
        RecordStore store = RecordStore.openRecordStore("lordladder", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = new byte[30];
        record[28] = 1;
        record[29] = 1;
        assertArrayEquals(record, store.getRecord(1));
        store.closeRecordStore();
    }
}
