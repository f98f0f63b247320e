import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/*
 * Test helper: starts the MIDlet in MicroEmulator's headless host in this JVM and sends it keys as
 * a player would. start() gives the game the test's own classes (--appclassloader system), so a
 * test can read its statics directly; startLoaded() lets MicroEmulator load it as a phone would
 * (its resources, sounds included, and fresh classes at each restart), and the game is then
 * reached through get, set and call, which work in both cases.
 */
public class Game
{
    public static final int OK = -6, BACK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** The running MIDlet, whose class loader holds the game's classes. */
    static MIDlet midlet;

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    public static void start() throws Exception
    {
        start(true);
    }

    public static void startLoaded() throws Exception
    {
        start(false);
    }

    static void start(boolean system) throws Exception
    {
        if(system)
            Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "quiz.jad", "--appclassloader", "system", "GameMidlet"});
        else
            Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "quiz.jad", "GameMidlet"});
        waitStarted(null);
    }

    /** Closes the MIDlet and starts it again in the same host, so its record stores stay. */
    public static void restart() throws Exception
    {
        MIDlet old = midlet;
        MIDletBridge.getMIDletAccess(old).destroyApp(true);
        field("GameCanvas", "running").set(get("GameMidlet", "gameCanvas"), Boolean.FALSE);
        Method instance = Common.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        Method init = Common.class.getDeclaredMethod("initMIDlet", boolean.class);
        init.setAccessible(true);
        init.invoke(instance.invoke(null), Boolean.TRUE);
        waitStarted(old);
    }

    static void waitStarted(final MIDlet old) throws Exception
    {
        waitFor("the MIDlet to start", new Condition()
        {
            public boolean holds() throws Exception
            {
                MIDlet current = MIDletBridge.getCurrentMIDlet();
                if(current == null || current == old || !current.getClass().getName().equals("GameMidlet"))
                    return false;
                midlet = current;
                return get("GameMidlet", "gameCanvas") != null;
            }
        });
        // record stores and resources are the MIDlet's when the test thread asks for them too
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
    }

    public static Class<?> cls(String name) throws Exception
    {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    static Field field(String className, String name) throws Exception
    {
        Field field = cls(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A static field of the game's class, or an instance field of the canvas. */
    public static Object get(String className, String name) throws Exception
    {
        Field field = field(className, name);
        return field.get(className.equals("GameCanvas") && !java.lang.reflect.Modifier.isStatic(field.getModifiers())
                ? get("GameMidlet", "gameCanvas") : null);
    }

    public static int num(String className, String name) throws Exception
    {
        return ((Number)get(className, name)).intValue();
    }

    public static boolean is(String className, String name) throws Exception
    {
        return ((Boolean)get(className, name)).booleanValue();
    }

    public static void set(String className, String name, Object value) throws Exception
    {
        field(className, name).set(null, value);
    }

    /** Calls a static method of the game by name, the first one with as many parameters. */
    public static Object call(String className, String name, Object... args) throws Exception
    {
        for(Method method : cls(className).getDeclaredMethods())
        {
            if(method.getName().equals(name) && method.getParameterTypes().length == args.length)
            {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + name);
    }

    static int state() throws Exception
    {
        return num("GameCanvas", "state");
    }

    static boolean loading() throws Exception
    {
        return get("GameCanvas", "dialog") != null;
    }

    /** Waits up to 20 s for the condition, checking every 20 ms. */
    public static void waitFor(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while(!condition.holds())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ", menu "
                        + num("GameMidlet", "menuId") + ", input " + is("GameMidlet", "inputEnabled") + ")");
            Thread.sleep(20);
        }
    }

    static void key(String method, int keyCode) throws Exception
    {
        Method key = cls("GameCanvas").getDeclaredMethod(method, int.class);
        key.setAccessible(true);
        key.invoke(get("GameMidlet", "gameCanvas"), keyCode);
    }

    /**
     * Presses and releases a key before the game thread reads it, so that the next input pass sees
     * it pressed and the one after acts on it once; returns when that pass is over.
     */
    public static void press(int keyCode) throws Exception
    {
        key("keyPressed", keyCode);
        key("keyReleased", keyCode);
        final Object keys = get("GameCanvas", "keyStates");
        final Object actions = get("GameCanvas", "actionStates");
        waitFor("key " + keyCode + " to be read", new Condition()
        {
            public boolean holds()
            {
                for(int i = 0; i < Array.getLength(keys); i++)
                {
                    if(Array.getByte(keys, i) == 20)
                        return false;
                }
                return true;
            }
        });
        waitFor("key " + keyCode + " to act", new Condition()
        {
            public boolean holds()
            {
                for(int i = 0; i < Array.getLength(actions); i++)
                {
                    if(Array.getByte(actions, i) != 0)
                        return false;
                }
                return true;
            }
        });
    }

    public static void waitForMenu(final int menu) throws Exception
    {
        waitFor("menu " + menu, new Condition()
        {
            public boolean holds() throws Exception
            {
                return is("GameMidlet", "inputEnabled") && num("GameMidlet", "menuId") == menu && !loading();
            }
        });
        waitForPass();
    }

    /** Waits for the end of the game thread's pass, which may still be setting up what it entered. */
    static void waitForPass() throws Exception
    {
        final Object frame = get("GameCanvas", "lastFrameMillis");
        waitFor("the pass to end", new Condition()
        {
            public boolean holds() throws Exception
            {
                return !get("GameCanvas", "lastFrameMillis").equals(frame);
            }
        });
    }

    public static void waitForState(final int state) throws Exception
    {
        waitFor("state " + state, new Condition()
        {
            public boolean holds() throws Exception
            {
                return state() == state && !loading();
            }
        });
        waitForPass();
    }

    /** From the sound prompt, Yes: music on and the main menu. */
    public static void toMainMenu() throws Exception
    {
        waitForMenu(13);
        press(OK);
        waitForMenu(0);
    }

    /** Moves the selection of the open menu to the row showing text id, then chooses it with fire. */
    public static void choose(int textId) throws Exception
    {
        int[] items = ((int[][])get("GameMidlet", "menuData"))[num("GameMidlet", "menuId")];
        int row = -1;
        for(int k = items.length / 4 - 1; k >= 0; k--)
        {
            if(items[k * 4] == textId && items[k * 4 + 2] > 99 && items[k * 4 + 2] < 200)
                row = k;
        }
        for(int i = 0; i < 20 && row >= 0 && num("GameMidlet", "menuSelected") != row; i++)
            press(DOWN);
        if(row < 0 || num("GameMidlet", "menuSelected") != row)
            throw new AssertionError("no row " + textId + " to choose in menu " + num("GameMidlet", "menuId"));
        press(FIRE);
    }

    /** Waits for the question screen (closing a zoomed picture first) and answers it. */
    public static void answer(boolean right) throws Exception
    {
        waitFor("a question", new Condition()
        {
            public boolean holds() throws Exception
            {
                return !loading() && (state() == 83 || state() == 81 && !is("GameCanvas", "answered"));
            }
        });
        if(state() == 83)
        {
            press(FIRE);
            waitForState(81);
        }
        short[] row = ((short[][][])get("GameCanvas", "questionTable"))[num("GameCanvas", "packIndex")][num("GameCanvas", "questionIndex")];
        int mask = row[row.length - 1];
        int choices = num("GameCanvas", "choiceCount");
        if(is("GameCanvas", "multiAnswer"))
        {
            for(int i = 0; i < choices; i++)
            {
                if(((mask >> i & 1) == 1) == right)
                {
                    goToRow(i);
                    press(FIRE);
                }
            }
            goToRow(choices);
        } else
        {
            int choice = 0;
            while(((mask >> choice & 1) == 1) != right)
                choice++;
            goToRow(choice);
        }
        press(FIRE);
        waitFor("the answer", new Condition()
        {
            public boolean holds() throws Exception
            {
                return is("GameCanvas", "answered");
            }
        });
        // OK after answering skips the wait
        press(FIRE);
    }

    /** Moves the question screen's cursor to answer row n (n == choiceCount is the confirm row). */
    static void goToRow(int answer) throws Exception
    {
        int target = answer + (is("GameCanvas", "hasItem") ? 1 : 0) + num("GameCanvas", "textPages");
        while(num("GameCanvas", "selectedRow") < target)
            press(DOWN);
        while(num("GameCanvas", "selectedRow") > target)
            press(UP);
    }

    /** Waits for the dialog (state 97) to show its outcome, then continues with OK. */
    public static void closeDialog() throws Exception
    {
        waitForState(97);
        if(is("GameCanvas", "dialogOk"))
        {
            waitFor("the count-up", new Condition()
            {
                public boolean holds() throws Exception
                {
                    return num("GameCanvas", "delayTicks") > 0;
                }
            });
        }
        press(OK);
    }

    /** From the main menu: Play, Single player, Quick game, up to its intro. */
    public static void quickGame() throws Exception
    {
        choose(71);
        choose(101);
        choose(103);
        waitForState(97);
    }

    /** From the main menu: Play, Single player, Play (a new campaign, or its confirmation). */
    public static void campaign() throws Exception
    {
        choose(71);
        choose(101);
        waitForMenu(1);
        choose(71);
    }

    /** Waits for the score lists shown after a name is saved. */
    public static void waitForScoreLists() throws Exception
    {
        waitFor("the score lists", new Condition()
        {
            public boolean holds() throws Exception
            {
                return num("GameCanvas", "subState") == 1 && state() == 132;
            }
        });
    }

    /** Questions then come in order from this one, as the code typed while paused walks them. */
    public static void askInOrder(int pack, int question) throws Exception
    {
        set("GameCanvas", "cheatPack", Boolean.TRUE);
        set("GameCanvas", "cheatPackIndex", Short.valueOf((short)pack));
        set("GameCanvas", "cheatItemIndex", Short.valueOf((short)question));
    }
}
