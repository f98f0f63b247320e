import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void loadsAndReachesTheSoundPrompt() throws Exception
    {
        Game.start();
        Game.waitForMenu(13);
        assertEquals(4, GameMidlet.gameCanvas.state);
        // texts from the MAIN packet: the title row and the prompt's wrapped text
        assertEquals("Picture Quiz", GameMidlet.itemTexts[0]);
        assertEquals("Turn the sound on?", String.join(" ", GameMidlet.wrappedTexts[0]).trim());
        assertEquals("Yes", GameMidlet.leftSoftKeyText);
        assertEquals("No", GameMidlet.rightSoftKeyText);
        // the question packs, the config and the sprites of group 2 are loaded
        assertEquals(4, GameCanvas.packSizes[0]);
        assertEquals(3, GameCanvas.levelCount);
        assertEquals(5, GameCanvas.galleryCount);
        assertNotNull(GameMidlet.spriteImages[3]);
        assertEquals(20, GameMidlet.spriteData[34]);
        // the /mi link joined the main menu
        assertEquals("More games", GameMidlet.infoStrings[0]);
    }
}
