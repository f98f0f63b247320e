/*
 * Starts one MIDlet for all three tests and checks menu rules directly on GameMidlet's statics.
 * The tests cover settings 1 to 3 excluding each other, vibration as a setting of its own, up and
 * down passing rows whose action is -1, and checkFlag showing each setting as radio rows with 1
 * for on and 2 for off.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
        Game.toMainMenu();
    }

    @Test
    public void musicEffectsAndBothExcludeEachOtherAndNoneOfThemIsSettingZero()
    {
        // Each case gives the setting turned on, then whether settings 1, 2 and 3 should be on.
        // For example, {2, 0, 1, 0} leaves only setting 2 on, and {0, 0, 0, 0} turns all three off
        // while setting 0 reads as on.
        int[][] cases = {{1, 1, 0, 0}, {2, 0, 1, 0}, {3, 0, 0, 1}, {0, 0, 0, 0}};
        for(int[] c : cases)
        {
            GameMidlet.setSetting(c[0], 1);
            for(int setting = 1; setting <= 3; setting++)
                assertEquals(c[setting] == 1, GameMidlet.isSettingOn(setting));
            assertEquals(c[0] == 0, GameMidlet.isSettingOn(0));
        }
        // vibration stands apart; values other than 0 and 1 and unknown settings change nothing
        GameMidlet.setSetting(2, 1);
        // Turning setting 4 off leaves setting 2, chosen just before, untouched.
        GameMidlet.setSetting(4, 0);
        assertFalse(GameMidlet.isSettingOn(4));
        assertTrue(GameMidlet.isSettingOn(2));
        GameMidlet.setSetting(4, 2);
        GameMidlet.setSetting(7, 1);
        assertFalse(GameMidlet.isSettingOn(4));
        assertFalse(GameMidlet.isSettingOn(7));
    }

    @Test
    public void moveDownAndUpPassRowsThatCannotBeChosen() throws Exception
    {
        // A menu row is four ints, and the third, at row * 4 + 2, is its action; -1 marks a row
        // that cannot be chosen.
        int[] items = GameMidlet.menuData[0];
        // Gallery (2) and More games (3) hidden, and Exit (8), the last row
        items[2 * 4 + 2] = -1;
        items[3 * 4 + 2] = -1;
        items[8 * 4 + 2] = -1;
        // Starting from row 1, DOWN passes the hidden rows 2 and 3 and stops at 4, and UP returns
        // to 1.
        Game.press(Game.DOWN);
        assertEquals(4, GameMidlet.menuSelected);
        Game.press(Game.UP);
        assertEquals(1, GameMidlet.menuSelected);
        // UP from row 1 wraps to the bottom, passes the hidden row 8 and stops at 7.
        Game.press(Game.UP);
        assertEquals(7, GameMidlet.menuSelected);
        // past the last row that can be chosen, down wraps to the top
        Game.press(Game.DOWN);
        assertEquals(1, GameMidlet.menuSelected);
    }

    @Test
    public void checkFlagAndSetFlagShowTheSettingsAsRadioRows()
    {
        // Turning setting 2 on shows flag 2 as on (1) and flags 0 and 1 as off (2).
        GameMidlet.setFlag(2, 1);
        assertEquals(2, GameMidlet.checkFlag(1));
        assertEquals(1, GameMidlet.checkFlag(2));
        assertEquals(2, GameMidlet.checkFlag(0));
        GameMidlet.setFlag(0, 1);
        assertEquals(1, GameMidlet.checkFlag(0));
        assertEquals(2, GameMidlet.checkFlag(2));
        // vibration: flag 3 on, flag 4 off, two views of setting 4
        GameMidlet.setFlag(4, 1);
        assertEquals(2, GameMidlet.checkFlag(3));
        assertEquals(1, GameMidlet.checkFlag(4));
        GameMidlet.setFlag(3, 1);
        assertEquals(1, GameMidlet.checkFlag(3));
        assertEquals(2, GameMidlet.checkFlag(4));
        // a value other than 1 sets nothing
        GameMidlet.setFlag(4, 0);
        assertEquals(1, GameMidlet.checkFlag(3));
        // Setting 3 turned on shows as on through flag 7.
        GameMidlet.setSetting(3, 1);
        assertEquals(1, GameMidlet.checkFlag(7));
    }
}
