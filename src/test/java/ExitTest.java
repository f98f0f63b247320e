import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitClosesTheMidlet() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.choose(64);
        // the test thread stops speaking for the MIDlet, to see which one MicroEmulator runs now
        MIDletBridge.setThreadMIDletContext(null);
        // the MIDlet is destroyed and MicroEmulator's launcher takes its place
        Game.waitFor("the exit", new Game.Condition()
        {
            public boolean holds()
            {
                return MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet;
            }
        });
        assertEquals(3, GameMidlet.gameCanvas.state);
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
