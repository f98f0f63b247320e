/*
 * Opens the options menu and moves two radio rows, then checks that Back restores the earlier
 * settings while OK keeps the new ones and writes record 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void radioRowsChooseBackDropsTheChangesAndTheLeftSoftKeySaves() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.choose(85);
        Game.waitForMenu(5);
        // Off, Music, Effects; vibration On, Off
        assertArrayEquals(new byte[] {2, 1, 2, 1, 2}, GameMidlet.itemChecked);
        // Choosing rows 89 and 109 moves each group's check and applies setting 2 at once.
        Game.choose(89);
        Game.choose(109);
        assertArrayEquals(new byte[] {2, 2, 1, 2, 1}, GameMidlet.itemChecked);
        assertTrue(GameMidlet.isSettingOn(2));
        Game.press(Game.BACK);
        Game.waitForMenu(0);
        assertTrue(GameMidlet.isSettingOn(1));
        assertTrue(GameMidlet.isSettingOn(4));

        Game.choose(85);
        Game.waitForMenu(5);
        Game.choose(90);
        Game.choose(109);
        // OK keeps row 90's choice, setting 0, and saves the record.
        Game.press(Game.OK);
        Game.waitForMenu(0);
        assertTrue(GameMidlet.isSettingOn(0));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0}, GameMidlet.readRecord(1));
    }
}
