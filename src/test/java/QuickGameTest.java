/*
 * Plays a quick game through: three questions with two right, the count-up, then name entry into
 * the first rank and the saved lists.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuickGameTest
{
    @Test
    public void oneRoundCountedUpRankedAndNamed() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.quickGame();
        // the cfg's quick game: three questions, 60 seconds
        assertEquals(3, GameCanvas.maxItems);
        assertEquals(600, GameCanvas.timeLeft);
        Game.closeDialog();
        Game.answer(true);
        Game.answer(false);
        Game.answer(true);
        Game.waitForState(97);
        Game.waitFor("the outcome", new Game.Condition()
        {
            public boolean holds()
            {
                return GameCanvas.delayTicks > 0;
            }
        });
        assertEquals(2, GameCanvas.displayedScore);
        // two of three is the top third: sprite 18 and text 147 + 2 * 8 / 3
        assertEquals(18, GameCanvas.buttonIcon);
        // A score of 2 ranks first, slot 0, and newScoreFlag 1 sends OK on to name entry.
        assertEquals(0, GameCanvas.newScoreSlot);
        assertEquals(1, GameCanvas.newScoreFlag);
        Game.press(Game.OK);
        Game.waitForState(132);
        assertEquals(0, GameCanvas.subState);
        // Three FIREs confirm the letters unchanged, so the saved name is 0 and the high half of
        // the time entry holds the score 2.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitForScoreLists();
        assertEquals(2, GameCanvas.topScoreTimes[0] >> 16);
        assertEquals(0, GameCanvas.topScores[0]);
        Game.press(Game.OK);
        Game.waitForMenu(0);
    }
}
