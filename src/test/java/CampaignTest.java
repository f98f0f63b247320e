/*
 * Drives a campaign from the main menu to the winners list through the headless MIDlet. It first
 * misses level 1 to show that the level repeats, then answers every question right for three
 * levels. After each level it checks both the in-memory level and the level saved in record store
 * 3, read by savedLevel. It also checks the unlock notices and the next intros, and that the final
 * notice leads to name entry with the saved progress reset.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class CampaignTest
{
    @Test
    public void playsEveryLevelToTheWinnersList() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.campaign();
        Game.closeDialog();
        // level 1 (two questions, target 1) missed: the same level again
        Game.answer(false);
        Game.answer(false);
        Game.closeDialog();
        Game.waitForState(97);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(1, GameCanvas.gameMode);
        Game.closeDialog();

        String[] levelNames = {"Explorer", "Master"};
        for(int level = 0; level < 3; level++)
        {
            // maxItems is read again on each pass, because each level sets its own question count.
            for(int question = 0; question < GameCanvas.maxItems; question++)
                Game.answer(true);
            Game.closeDialog();
            assertEquals(level + 1, GameCanvas.currentLevel);
            // The saved level matching currentLevel shows that progress is written as each level
            // ends, not only at the finish.
            assertEquals(level + 1, savedLevel());
            Game.waitForState(97);
            if(level < 2)
            {
                // crossing an unlock step shows the unlock notice, then the next level's intro
                assertEquals(6, GameCanvas.gameMode);
                Game.closeDialog();
                Game.waitForState(97);
                assertEquals(1, GameCanvas.gameMode);
                assertTrue(GameCanvas.dialogHint);
                // The name's text id is 132 plus the new level minus 1: after level 0 it is 132,
                // "Explorer", and after level 1 it is 133, "Master".
                assertEquals(levelNames[level], GameMidlet.getText(132 + GameCanvas.currentLevel - 1));
                Game.closeDialog();
            }
        }
        // the final notice, then name entry for the winners list, with progress reset
        assertEquals(7, GameCanvas.gameMode);
        Game.closeDialog();
        Game.waitForState(132);
        assertEquals(0, GameCanvas.subState);
        // Finishing the last level writes level 0 back to the record before the name entry.
        assertEquals(0, savedLevel());
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitForScoreLists();
        // Slot 5 is where HighScoresTest places its first winner, so the new name lands at the
        // head of the winners list.
        assertEquals(1, GameCanvas.topScores[5]);
        assertEquals(1, GameCanvas.topScoreTimes[5]);
    }

    static int savedLevel() throws Exception
    {
        // The record starts with a short that is skipped, then holds the level as one byte.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameMidlet.readRecord(3)));
        in.readShort();
        return in.readByte();
    }
}
