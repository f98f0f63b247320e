/*
 * Seeds three ranked quick games and two winners, saves them, and opens the high-score lists. It
 * checks scrolling, then checks that the reset question keeps the lists on BACK and clears them on
 * OK. Loading afterwards confirms that the cleared lists were also saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HighScoresTest
{
    @Test
    public void showsScrollsAndResetsTheListsOnlyWhenConfirmed() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        // three ranked quick games and two winners
        for(int slot = 0; slot < 3; slot++)
            GameCanvas.topScoreTimes[slot] = (3 - slot) << 16;
        GameCanvas.topScoreTimes[5] = 1;
        GameCanvas.topScoreTimes[6] = 1;
        // Saving here gives the later loadProgress stored lists to read back.
        GameCanvas.saveProgress();
        Game.choose(78);
        Game.waitForState(132);
        assertEquals(1, GameCanvas.subState);
        assertEquals(0, GameCanvas.subMode);
        assertEquals(2, GameCanvas.historyCount);
        // The list is taller than the panel, so '8' scrolls down by 24 and '2' scrolls back to 0.
        assertTrue(GameCanvas.listEnd > GameCanvas.panelHeight);
        Game.press('8');
        assertEquals(24, GameCanvas.scrollOffset);
        Game.press('2');
        assertEquals(0, GameCanvas.scrollOffset);

        // the left soft key asks; back keeps the lists
        Game.press(Game.OK);
        assertEquals(2, GameCanvas.subState);
        Game.press(Game.BACK);
        assertEquals(1, GameCanvas.subState);
        assertEquals(2 << 16, GameCanvas.topScoreTimes[1]);
        // asked again and confirmed: cleared and saved
        Game.press(Game.OK);
        Game.press(Game.OK);
        assertEquals(1, GameCanvas.subState);
        assertTrue(GameCanvas.allRatingsZero());
        // A nonzero value is set and then overwritten by loadProgress, which shows the stored
        // lists are now zero as well.
        GameCanvas.topScoreTimes[0] = 7;
        GameCanvas.loadProgress();
        assertTrue(GameCanvas.allRatingsZero());
        Game.press(Game.BACK);
        Game.waitForMenu(0);
    }
}
