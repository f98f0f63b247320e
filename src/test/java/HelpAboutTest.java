/*
 * Opens the help keys page and the about page from the main menu. It checks where the wrapped keys
 * text starts, that the gallery keys are listed, that DOWN scrolls the page, and that the about
 * text ends with the title and then the version.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAboutTest
{
    @Test
    public void keysPageAndAboutWithTheVersion() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.choose(72);
        Game.waitForMenu(7);
        Game.choose(73);
        Game.waitForMenu(9);
        String keys = String.join("\n", GameMidlet.wrappedTexts[0]);
        assertTrue(keys, keys.startsWith("Up, 2: move up"));
        // the gallery's keys are listed while it has entries
        assertTrue(keys, keys.contains("Gallery:"));
        Game.press(Game.DOWN);
        // DOWN moves the text up, so scrollOffset goes below zero.
        assertTrue(GameMidlet.scrollOffset < 0);
        Game.press(Game.BACK);
        Game.press(Game.BACK);
        Game.waitForMenu(0);

        Game.choose(81);
        Game.waitForMenu(6);
        String[] about = GameMidlet.wrappedTexts[1];
        assertEquals("1.0.0", about[about.length - 1]);
        assertEquals("Picture Quiz", about[about.length - 2]);
    }
}
