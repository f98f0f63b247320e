import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
    @Test
    public void zeroPausesAndResumesBackOpensTheInGameMenuAndQuitIsConfirmed() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.quickGame();
        Game.closeDialog();
        Game.waitFor("a question", new Game.Condition()
        {
            public boolean holds()
            {
                return GameMidlet.gameCanvas.state == 81 || GameMidlet.gameCanvas.state == 83;
            }
        });
        Game.press('0');
        assertTrue(GameMidlet.gameCanvas.paused);
        int time = GameCanvas.timeLeft;
        Thread.sleep(500);
        assertEquals(time, GameCanvas.timeLeft);
        Game.press('0');
        assertFalse(GameMidlet.gameCanvas.paused);

        // the right soft key from pause opens the in-game menu; Continue goes back to the game
        Game.press('0');
        Game.press(Game.BACK);
        Game.waitForMenu(12);
        assertFalse(GameMidlet.gameCanvas.paused);
        Game.choose(67);
        assertFalse(GameMidlet.inputEnabled);

        // the MIDlet's pauseApp pauses too
        GameMidlet.midlet.pauseApp();
        assertTrue(GameMidlet.gameCanvas.paused);
        Game.press('0');

        // back during play: the in-game menu, then Quit and its confirmation
        Game.press(Game.BACK);
        Game.waitForMenu(12);
        Game.choose(60);
        Game.waitForMenu(15);
        Game.press(Game.OK);
        Game.waitForMenu(0);
        assertEquals(4, GameMidlet.gameCanvas.state);
    }
}
