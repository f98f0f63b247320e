/*
 * Covers record storage on the emulator's record stores: reads from a missing store, replacing
 * writes, the space check before a write, and the stream helpers.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/* One record per store, RECSTR<n>: how writeRecord, readRecord and the stream helpers keep it. */
public class RecordRulesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
        Game.waitForMenu(13);
    }

    @Test
    public void writeReplacesTheOneRecordAndReadGivesItBack() throws Exception
    {
        // A missing store reads as null and sets recordStatus to -1 without creating the store.
        assertNull(GameMidlet.readRecord(8));
        assertEquals(-1, GameMidlet.recordStatus);
        assertFalse(GameMidlet.recordStoreExists(8));
        // Both writes return 0; the second replaces the first, and the store keeps a single
        // record.
        assertEquals(0, GameMidlet.writeRecord(8, new byte[] {1, 2, 3}));
        assertEquals(0, GameMidlet.writeRecord(8, new byte[] {4, 5, 6, 7}));
        assertArrayEquals(new byte[] {4, 5, 6, 7}, GameMidlet.readRecord(8));
        assertEquals(1, RecordStore.openRecordStore("RECSTR8", false).getNumRecords());
        GameMidlet.deleteRecordStore(8);
        assertFalse(GameMidlet.recordStoreExists(8));
    }

    @Test
    public void aWriteWithoutRoomForTwiceTheDataLeavesNoStoreBehind() throws Exception
    {
        // The free space of an empty store is measured and the store removed, so a write one byte
        // over half of that fails with -2 and leaves no store.
        RecordStore store = RecordStore.openRecordStore("RECSTR9", true);
        int available = store.getSizeAvailable();
        store.closeRecordStore();
        RecordStore.deleteRecordStore("RECSTR9");
        assertEquals(-2, GameMidlet.writeRecord(9, new byte[available / 2 + 1]));
        assertFalse(GameMidlet.recordStoreExists(9));
    }

    @Test
    public void theStreamsWriteAndReadARecord() throws Exception
    {
        // resetOutput starts an empty buffer, flushOutput writes it as store 7's record, and
        // openInput reads it back into inStream.
        GameMidlet.resetOutput();
        GameMidlet.outStream.writeInt(0x01020304);
        GameMidlet.flushOutput(7);
        GameMidlet.openInput(7);
        assertEquals(0x01020304, GameMidlet.inStream.readInt());
        // nothing written: no record
        GameMidlet.resetOutput();
        GameMidlet.flushOutput(6);
        assertFalse(GameMidlet.recordStoreExists(6));
    }
}
