import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/* Which sounds playAction lets through for each sound setting; the game as a phone loads it. */
public class SoundRulesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startLoaded();
        Game.waitForMenu(13);
    }

    /** Plays the entry from a quiet table and tells whether it was started or asked for. */
    static boolean plays(int setting, int entry) throws Exception
    {
        Game.call("GameMidlet", "setSetting", setting, 1);
        Game.call("GameMidlet", "releaseAllSounds");
        byte[] status = (byte[])Game.get("GameMidlet", "soundStatus");
        status[entry] = 1;
        Game.call("GameMidlet", "playAction", entry);
        return status[entry] == 0 || status[entry] == 4;
    }

    @Test
    public void musicNeedsMusicOrBothEffectsNeedEffectsOrBothAndOffStopsAll() throws Exception
    {
        // entry 4 is music (flag bit 3), entry 3 an effect, entry 0 the first of the table
        boolean[][] expected = {
            // setting: music 4, effect 3, entry 0
            {false, false, false}, // 0: off
            {true, false, true}, // 1: music
            {false, true, true}, // 2: effects
            {true, true, true}}; // 3: both
        for(int setting = 0; setting < 4; setting++)
        {
            assertEquals("setting " + setting, expected[setting][0], plays(setting, 4));
            assertEquals("setting " + setting, expected[setting][1], plays(setting, 3));
            assertEquals("setting " + setting, expected[setting][2], plays(setting, 0));
        }
    }

    @Test
    public void findSoundIndexPrefersTheLoadedSlotsThenTheTable() throws Exception
    {
        int[][] state = (int[][])Game.get("GameMidlet", "soundState");
        int[] saved = state[5].clone();
        try
        {
            assertEquals(7, Game.call("GameMidlet", "findSoundIndex", 7));
            // slot 5 holding entry 7's player is found first
            state[5][0] = 7;
            assertEquals(5, Game.call("GameMidlet", "findSoundIndex", 7));
            assertEquals(-1, Game.call("GameMidlet", "findSoundIndex", 42));
        } finally
        {
            state[5] = saved;
        }
    }
}
