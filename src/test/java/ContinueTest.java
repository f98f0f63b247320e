/*
 * Finishes campaign level 1 in a MIDlet loaded as a phone would load it, then restarts it in the
 * same host so its record stores survive. It checks that the single-player menu then selects the
 * Continue row, and that this row opens level 2's intro with its own question count.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest
{
    @Test
    public void resumesTheCampaignAtTheSavedLevelAfterARestart() throws Exception
    {
        // startLoaded gives fresh classes at the restart, so statics are read through Game.num and
        // Game.is.
        Game.startLoaded();
        Game.toMainMenu();
        Game.campaign();
        Game.closeDialog();
        Game.answer(true);
        Game.answer(true);
        Game.closeDialog();
        Game.waitForState(97);

        Game.restart();
        Game.toMainMenu();
        Game.choose(71);
        Game.choose(101);
        Game.waitForMenu(1);
        // the saved level shows the Continue row
        assertEquals(1, Game.num("GameMidlet", "menuSelected"));
        Game.choose(67);
        Game.waitForState(97);
        assertEquals(1, Game.num("GameCanvas", "gameMode"));
        assertEquals(1, Game.num("GameCanvas", "currentLevel"));
        assertFalse(Game.is("GameCanvas", "inQuestion"));
        // level 2 of the cfg: two questions, target 1
        assertEquals(2, Game.num("GameCanvas", "maxItems"));
        Game.closeDialog();
        Game.answer(true);
        // One right answer out of two does not end the level, so currentLevel stays at 1.
        assertEquals(1, Game.num("GameCanvas", "currentLevel"));
    }
}
