import static org.junit.Assert.*;

import org.junit.Test;

public class MultiplayerTest
{
    @Test
    public void everyPlayerPlaysARoundThenTheBestIsNamed() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.choose(71);
        Game.choose(83);
        Game.waitForMenu(18);
        Game.choose(104);
        Game.waitForState(97);
        assertEquals(4, GameCanvas.gameMode);
        assertEquals(2, GameCanvas.pageTotal);
        // as with a cfg without campaign levels, where the best round unlocks the next entry:
        // 3 of 5 unlocked needs 2 * 3 / 5 = 1 right answer
        GameCanvas.campaignEnabled = false;
        GameCanvas.unlockedCount = 3;
        // player 1: two right; player 2: none
        for(int player = 1; player <= 2; player++)
        {
            assertEquals(player, GameCanvas.currentPage);
            Game.closeDialog();
            Game.closeDialog();
            Game.answer(player == 1);
            Game.answer(player == 1);
            Game.closeDialog();
        }
        Game.waitForState(97);
        assertTrue(GameCanvas.reviewPending);
        assertEquals(1, GameCanvas.bestPage);
        assertEquals(2, GameCanvas.worstPage);
        assertEquals(4, GameCanvas.unlockedCount);
        Game.closeDialog();
        Game.waitForMenu(0);
    }
}
