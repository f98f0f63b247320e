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
        Game.closeDialog();
        Game.waitForMenu(0);
    }
}
