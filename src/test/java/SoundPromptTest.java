/*
 * Answers the start-up sound prompt, menu 13, with Back and then, after a restart, with OK,
 * checking the setting and record 1 each time through Game.call by class and method name.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundPromptTest
{
    @Test
    public void noTurnsSoundOffYesTurnsMusicOnAndTheChoiceIsReadAtTheNextStart() throws Exception
    {
        Game.startLoaded();
        Game.waitForMenu(13);
        Game.press(Game.BACK);
        Game.waitForMenu(0);
        assertEquals(Boolean.TRUE, Game.call("GameMidlet", "isSettingOn", 0));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 0, 0}, (byte[])Game.call("GameMidlet", "readRecord", 1));

        Game.restart();
        Game.waitForMenu(13);
        // the saved choice is back: all sound off
        assertEquals(Boolean.TRUE, Game.call("GameMidlet", "isSettingOn", 0));
        // OK turns music on, setting 1, and sets byte 1 of the record.
        Game.press(Game.OK);
        Game.waitForMenu(0);
        assertEquals(Boolean.TRUE, Game.call("GameMidlet", "isSettingOn", 1));
        assertArrayEquals(new byte[] {0, 1, 0, 0, 1, 0, 0}, (byte[])Game.call("GameMidlet", "readRecord", 1));
    }
}
