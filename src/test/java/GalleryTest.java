import static org.junit.Assert.*;

import org.junit.Test;

public class GalleryTest
{
    @Test
    public void pagesWrapsShowsLockedEntriesAndScrollsALargePicture() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        // as after the first campaign level: two of the five entries unlocked
        GameCanvas.unlockedCount = 2;
        Game.choose(66);
        Game.waitForState(113);
        assertEquals(0, GameCanvas.galleryPosition);
        assertEquals(30, GameCanvas.selectedPictureSprite);
        assertFalse(GameCanvas.pictureScrollable);
        assertNotNull(GameMidlet.spriteImages[30]);

        // entry 2 is 240 x 300: fire opens it in the scrolling viewport
        Game.press(Game.RIGHT);
        Game.waitForState(113);
        assertEquals(31, GameCanvas.selectedPictureSprite);
        assertTrue(GameCanvas.pictureScrollable);
        Game.press(Game.FIRE);
        Game.waitForState(115);
        Game.press('8');
        Game.press('6');
        assertEquals(24, GameCanvas.scrollOffset);
        assertEquals(24, GameCanvas.scrollXOffset);
        Game.press(Game.FIRE);
        Game.waitForState(113);
        assertEquals(0, GameCanvas.scrollOffset);

        // entry 3 is locked: no picture to open
        Game.press(Game.RIGHT);
        assertEquals(2, GameCanvas.galleryPosition);
        assertFalse(GameCanvas.pictureScrollable);
        Game.press(Game.FIRE);
        assertEquals(113, GameMidlet.gameCanvas.state);
        // left from the first entry wraps to the last
        Game.press(Game.LEFT);
        Game.waitForState(113);
        Game.press(Game.LEFT);
        Game.waitForState(113);
        Game.press(Game.LEFT);
        assertEquals(4, GameCanvas.galleryPosition);
        Game.press(Game.BACK);
        Game.waitForMenu(0);
        assertEquals(2, GameMidlet.menuSelected);
    }
}
