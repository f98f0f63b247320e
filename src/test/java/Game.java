import org.microemu.app.Headless;

/*
 * Test helper: starts the MIDlet once in MicroEmulator's headless host in this JVM (the game's
 * classes are the test's own, through --appclassloader system) and sends it keys as a player would.
 */
public class Game
{
    public static final int OK = -6, BACK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static boolean started = false;

    public interface Condition
    {
        boolean holds();
    }

    public static synchronized void start() throws Exception
    {
        if(started)
            return;
        started = true;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        waitFor("the MIDlet to start", new Condition()
        {
            public boolean holds()
            {
                return GameMidlet.gameCanvas != null;
            }
        });
    }

    /** Waits up to 15 s for the condition, checking every 20 ms. */
    public static void waitFor(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while(!condition.holds())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + GameMidlet.gameCanvas.state
                        + ", menu " + GameMidlet.menuId + ", input " + GameMidlet.inputEnabled + ")");
            Thread.sleep(20);
        }
    }

    /** Presses a key, holds it for one input pass of the game thread, then releases it. */
    public static void press(int keyCode) throws Exception
    {
        GameMidlet.gameCanvas.keyPressed(keyCode);
        waitFor("key " + keyCode + " to be read", new Condition()
        {
            public boolean holds()
            {
                for(int i = 0; i < GameCanvas.keyStates.length; i++)
                {
                    if(GameCanvas.keyStates[i] == 20)
                        return false;
                }
                return true;
            }
        });
        GameMidlet.gameCanvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    public static void waitForMenu(final int menu) throws Exception
    {
        waitFor("menu " + menu, new Condition()
        {
            public boolean holds()
            {
                return GameMidlet.inputEnabled && GameMidlet.menuId == menu && GameCanvas.dialog == null;
            }
        });
    }

    public static void waitForState(final int state) throws Exception
    {
        waitFor("state " + state, new Condition()
        {
            public boolean holds()
            {
                return GameMidlet.gameCanvas.state == state && GameCanvas.dialog == null;
            }
        });
    }
}
