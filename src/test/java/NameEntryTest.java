/*
 * Plays a quick game with no right answer into name entry, then checks how the arrow keys edit the
 * three letters and where the name ranks and is saved. The stored name packs letter codes one per
 * byte, first letter lowest, as the expected value below shows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NameEntryTest
{
    @Test
    public void lettersWrapAndTheNameTakesItsRankedPlace() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        // The high 16 bits of a time entry hold its score, so slots 0 and 1 rank above the coming
        // zero.
        GameCanvas.topScoreTimes[0] = 5 << 16;
        GameCanvas.topScoreTimes[1] = 1 << 16;
        GameCanvas.topScores[1] = 0x020100;
        // a quick game with no right answer still ranks, below the two scores
        Game.quickGame();
        Game.closeDialog();
        for(int question = 0; question < 3; question++)
            Game.answer(false);
        Game.closeDialog();
        Game.waitForState(132);
        assertEquals(2, GameCanvas.newScoreSlot);

        // Letters start at 0: two UPs give 2, DOWN on a fresh 0 wraps to 26, and RIGHT past the
        // third letter stays on it.
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals(2, GameCanvas.nameChars[0]);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        assertEquals(26, GameCanvas.nameChars[1]);
        Game.press(Game.LEFT);
        Game.press(Game.DOWN);
        assertEquals(1, GameCanvas.nameChars[0]);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals(2, GameCanvas.keyboardRow);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitForScoreLists();
        int name = 1 + (26 << 8) + (1 << 16);
        assertEquals(name, GameCanvas.topScores[2]);
        assertEquals(0, GameCanvas.topScoreTimes[2] >> 16);
        // the lower entries moved down one place
        assertEquals(0x020100, GameCanvas.topScores[1]);
        assertEquals(1710618, GameCanvas.topScores[3]);
        // and the record holds the new list
        GameCanvas.topScores[2] = 0;
        GameCanvas.loadProgress();
        assertEquals(name, GameCanvas.topScores[2]);
    }
}
