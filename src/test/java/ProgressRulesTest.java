/*
 * Checks that a new campaign winner pushes the oldest entry off the winner list, that saveProgress
 * and loadProgress round-trip record 3, and how the unlock table is filtered into the gallery.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/* Record 3 (unlocks, level, score lists, seen questions) and the gallery's entries. */
public class ProgressRulesTest
{
    /**
     * One game is started for the whole class, so changes one test makes stay visible to the next.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
        Game.toMainMenu();
    }

    @Test
    public void aNewWinnerGoesFirstAndTheOldestDropsOut() throws Exception
    {
        // Slots 5 to 9 get scores 5 to 9 so their shift can be followed.
        for(int slot = 5; slot < 10; slot++)
        {
            GameCanvas.topScores[slot] = slot;
            GameCanvas.topScoreTimes[slot] = 1;
        }
        // name entry as the final notice of the campaign opens it
        GameMidlet.disableInput();
        // These fields are what the campaign's end leaves behind; screen 128 then moves on to name
        // entry, state 132.
        GameCanvas.newScoreValue = 1;
        GameCanvas.newScoreSlot = 0;
        GameCanvas.newScoreFlag = 0;
        GameCanvas.subState = 0;
        GameCanvas.subMode = 1;
        GameCanvas.enterScreen(128);
        Game.waitForState(132);
        // DOWN wraps the first letter to 26 and the FIREs confirm the letters, so the name packs
        // to 26.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor("the lists", new Game.Condition()
        {
            public boolean holds()
            {
                return GameCanvas.subState == 1 && GameCanvas.historyCount == 5;
            }
        });
        // The winner takes slot 5, the old entries move down one, and the entry holding 9 drops
        // out.
        assertArrayEquals(new int[] {26, 5, 6, 7, 8}, java.util.Arrays.copyOfRange(GameCanvas.topScores, 5, 10));
        Game.press(Game.OK);
        Game.waitForMenu(0);
    }

    @Test
    public void saveProgressAndLoadProgressKeepEveryField()
    {
        GameCanvas.unlockedCount = 3;
        GameCanvas.progressLevel = 2;
        GameCanvas.topScores[4] = 0x030201;
        GameCanvas.topScoreTimes[4] = (4 << 16) + 30;
        GameCanvas.seenBits[59] = 31;
        GameCanvas.saveProgress();
        GameCanvas.unlockedCount = 0;
        GameCanvas.progressLevel = 0;
        GameCanvas.topScores[4] = 0;
        GameCanvas.topScoreTimes[4] = 0;
        GameCanvas.seenBits[59] = 0;
        GameCanvas.loadProgress();
        assertEquals(3, GameCanvas.unlockedCount);
        assertEquals(2, GameCanvas.progressLevel);
        assertEquals(0x030201, GameCanvas.topScores[4]);
        assertEquals((4 << 16) + 30, GameCanvas.topScoreTimes[4]);
        assertEquals(31, GameCanvas.seenBits[59]);
        // without the record: nothing unlocked, level 0, default names and empty scores
        GameMidlet.deleteRecordStore(3);
        GameCanvas.loadProgress();
        assertEquals(0, GameCanvas.unlockedCount);
        assertEquals(0, GameCanvas.progressLevel);
        assertEquals(1710618, GameCanvas.topScores[4]);
        assertTrue(GameCanvas.allRatingsZero());
    }

    @Test
    public void countPacksKeepsTheGalleryBandsAndGetPackIndexMapsThemToSprites()
    {
        // The unlock table is cloned and put back in finally, and countGallery runs again so later
        // tests see the shipped gallery.
        short[] table = GameCanvas.unlockList.clone();
        try
        {
            short[] values = {99, 150, 0, 207, 399, 400, 100};
            System.arraycopy(values, 0, GameCanvas.unlockList, 0, values.length);
            // Only values from 100 to 399 are kept, in order, so 99, 0 and 400 are dropped.
            assertEquals(4, GameCanvas.countGallery());
            assertArrayEquals(new short[] {150, 207, 399, 100}, java.util.Arrays.copyOf(GameCanvas.galleryPictures, 4));
            assertEquals(80, GameCanvas.getGallerySprite((short)0));
            assertEquals(57, GameCanvas.getGallerySprite((short)1));
            assertEquals(169, GameCanvas.getGallerySprite((short)2));
            assertEquals(30, GameCanvas.getGallerySprite((short)3));
        } finally
        {
            GameCanvas.unlockList = table;
            GameCanvas.countGallery();
        }
    }
}
