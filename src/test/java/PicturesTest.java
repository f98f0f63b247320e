import static org.junit.Assert.*;

import org.junit.Test;

public class PicturesTest
{
    @Test
    public void largePictureZoomsAndScrollsLongTextPagesInlinePictureShows() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        // pack 1, question 3: a 240 x 300 picture and a long question
        Game.askInOrder(1, 3);
        Game.quickGame();
        Game.closeDialog();

        Game.waitForState(83);
        Game.press('8');
        assertEquals(24, GameCanvas.scrollOffset);
        Game.press('6');
        assertEquals(24, GameCanvas.scrollXOffset);
        Game.press('2');
        assertEquals(0, GameCanvas.scrollOffset);
        Game.press('4');
        assertEquals(0, GameCanvas.scrollXOffset);
        Game.press(Game.OK);
        Game.waitForState(81);
        assertFalse(GameCanvas.hasItem);

        // the text is taller than the screen: OK on a text page turns to the next one
        assertTrue(GameCanvas.textPages > 0);
        assertEquals(GameCanvas.textPages + 2, GameCanvas.rowCount);
        Thread.sleep(300);
        int top = GameCanvas.scrollOffset;
        Game.press(Game.FIRE);
        assertEquals(1, GameCanvas.selectedRow);
        assertFalse(GameCanvas.answered);
        Thread.sleep(300);
        assertTrue(GameCanvas.scrollOffset > top);

        // pack 1, question 4: a 100 x 100 picture in a row above the question
        Game.answer(true);
        Game.waitForState(81);
        assertTrue(GameCanvas.hasItem);
        assertEquals(32, GameCanvas.itemIndex);
        assertEquals(100, GameCanvas.headerHeight);
    }
}
