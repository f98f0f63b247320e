import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void movesWrapsSkipsScrollsOpensAndGoesBack() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        // main menu: Play is the first row that can be chosen, Exit the last
        assertEquals(1, GameMidlet.menuSelected);
        assertEquals("OK", GameMidlet.leftSoftKeyText);
        Game.press(Game.UP);
        assertEquals(8, GameMidlet.menuSelected);
        Game.press(Game.DOWN);
        assertEquals(1, GameMidlet.menuSelected);

        // Play, single player: without a saved level the Continue row (1) cannot be chosen
        Game.choose(71);
        Game.waitForMenu(17);
        assertEquals("Back", GameMidlet.rightSoftKeyText);
        Game.choose(101);
        Game.waitForMenu(1);
        assertEquals(2, GameMidlet.menuSelected);
        Game.press(Game.UP);
        assertEquals(3, GameMidlet.menuSelected);
        Game.press(Game.DOWN);
        assertEquals(2, GameMidlet.menuSelected);
        Game.press(Game.BACK);
        Game.waitForMenu(17);
        Game.press(Game.BACK);
        Game.waitForMenu(0);

        // Help, How to play: the long text scrolls; back restores each menu's selection
        Game.choose(72);
        Game.waitForMenu(7);
        Game.choose(74);
        Game.waitForMenu(8);
        assertTrue(GameMidlet.contentHeight > GameMidlet.textHeight);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(-2 * GameCanvas.fonts[2].getHeight(), GameMidlet.scrollOffset);
        Game.press(Game.BACK);
        Game.waitForMenu(7);
        assertEquals(1, GameMidlet.menuSelected);
        Game.press(Game.BACK);
        Game.waitForMenu(0);
        assertEquals(6, GameMidlet.menuSelected);
    }
}
