import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest
{
    static volatile String shown = "";

    @Test
    public void theMainMenuEntryOpensTheLinkWithPlatformRequest() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        // MicroEmulator tells of a platformRequest in a message
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable throwable)
            {
                shown += text;
            }
        });
        // the entry from /mi, after Gallery (text 66)
        assertEquals(3, GameMidlet.indexOfItem(0, 32000));
        assertEquals("More games", GameMidlet.getItemText(0, 3));
        Game.choose(32000);
        Game.waitFor("the platform request", new Game.Condition()
        {
            public boolean holds()
            {
                return shown.contains("http://localhost/");
            }
        });
        // the host does not open links: the game stays at its menu
        Game.waitForMenu(0);

        // a /mi table (mode 2) draws its link menu 11 with the icon strip: on its Back row
        // (argument 1), or with no row selected, there is no link and so no left key
        GameMidlet.softKeyIcons = Image.createImage(60, 10);
        GameMidlet.menuId = 11;
        for(int selected : new int[] {2, -1})
        {
            GameMidlet.menuSelected = selected;
            GameMidlet.leftSoftKeyId = 1;
            GameMidlet.drawSoftKeyBar(Image.createImage(240, 320).getGraphics());
            assertEquals(-1, GameMidlet.leftSoftKeyId);
        }
    }
}
