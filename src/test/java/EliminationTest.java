/*
 * Plays a three-player elimination game in which each player plays a two-question round per pass.
 * After each pass the player with the lowest score is reported in worstPage and dropped, until the
 * last pass names bestPage and returns to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EliminationTest
{
    @Test
    public void theWorstPlayerDropsOutAfterEachPass() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.choose(71);
        Game.choose(83);
        Game.waitForMenu(18);
        Game.choose(102);
        Game.waitForMenu(19);
        Game.choose(61);
        Game.waitForState(97);
        assertEquals(5, GameCanvas.gameMode);
        assertEquals(3, GameCanvas.pageTotal);
        // first pass: player 2 answers nothing right
        for(int player = 1; player <= 3; player++)
            playRound(player != 2);
        Game.waitForState(97);
        assertEquals(2, GameCanvas.worstPage);
        Game.closeDialog();
        Game.waitForState(97);
        assertEquals(0, GameCanvas.pageScores[2][2]);
        assertEquals(2, GameCanvas.pageNumber);
        // last pass: players 1 and 3; player 3 answers nothing right
        assertEquals(1, GameCanvas.currentPage);
        playRound(true);
        // After player 1's round the turn goes straight to player 3, passing the dropped player 2.
        assertEquals(3, GameCanvas.currentPage);
        playRound(false);
        Game.waitForState(97);
        assertTrue(GameCanvas.reviewPending);
        assertEquals(1, GameCanvas.bestPage);
        Game.closeDialog();
        Game.waitForMenu(0);
    }

    static void playRound(boolean right) throws Exception
    {
        // Each round opens with two dialogs and ends with one, which are closed before and after
        // the answers.
        Game.closeDialog();
        Game.closeDialog();
        Game.answer(right);
        Game.answer(right);
        Game.closeDialog();
    }
}
