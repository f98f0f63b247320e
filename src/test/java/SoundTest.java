import static org.junit.Assert.*;

import org.junit.Test;

/* MicroEmulator loads the game as a phone does, so the sound files load; the null ALSA device of
   stubs/ lets its MIDI players start and end. */
public class SoundTest
{
    static byte status(int entry) throws Exception
    {
        return ((byte[])Game.get("GameMidlet", "soundStatus"))[entry];
    }

    static void waitForStatus(final int entry, final int status) throws Exception
    {
        Game.waitFor("sound " + entry + " in status " + status, new Game.Condition()
        {
            public boolean holds() throws Exception
            {
                return status(entry) == status;
            }
        });
    }

    @Test
    public void musicFollowsUpPausesResumesAndEachScreenPlaysPerSetting() throws Exception
    {
        Game.startLoaded();
        Game.waitForMenu(13);
        assertEquals(12, Game.num("GameMidlet", "soundCount"));
        // Yes: the menu music, then its follow-up when it ends
        Game.press(Game.OK);
        Game.waitForMenu(0);
        waitForStatus(0, 0);
        waitForStatus(1, 0);
        assertEquals(2, status(0));

        Game.press('0');
        assertTrue(Game.is("GameMidlet", "soundsPaused"));
        assertEquals(3, status(1));
        Game.press('0');
        assertFalse(Game.is("GameMidlet", "soundsPaused"));
        assertTrue(status(1) == 0 || status(1) == 4);

        // with effects only, a question plays its effect (3) and not its music (4)
        Game.choose(85);
        Game.waitForMenu(5);
        Game.choose(89);
        Game.press(Game.OK);
        Game.waitForMenu(0);
        // pack 3 has no pictures: the question screen opens at once
        Game.askInOrder(3, 1);
        Game.quickGame();
        Game.closeDialog();
        waitForStatus(3, 0);
        assertTrue(status(4) != 0);
    }
}
