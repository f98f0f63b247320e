import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageTest
{
    @Test
    public void theLanguageFromLdfGivesEveryText() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        assertEquals(1, GameMidlet.langMode);
        assertEquals("EN", GameMidlet.currentLang);
        // every menu row's text
        for(int menu = 0; menu < GameMidlet.menuData.length; menu++)
        {
            for(int row = 0; row < GameMidlet.menuData[menu].length / 4; row++)
            {
                if(GameMidlet.menuData[menu][row * 4] >= 0)
                    assertFalse(menu + "/" + row, GameMidlet.getItemText(menu, row).isEmpty());
            }
        }
        // every question and answer of the packs, through the bands pickQuestion reads them in
        GameCanvas.answerTextIds = new int[16];
        Game.askInOrder(1, 1);
        for(int question = 0; question < 10; question++)
        {
            GameCanvas.pickQuestion();
            assertFalse(GameMidlet.getText(GameCanvas.questionTextId).isEmpty());
            for(int answer = 0; answer < GameCanvas.choiceCount; answer++)
                assertFalse(GameMidlet.getText(GameCanvas.answerTextIds[answer]).isEmpty());
        }
        // the outcome texts and the names of the levels after the first
        for(int id = 147; id <= 155; id++)
            assertFalse(GameMidlet.getText(id).isEmpty());
        assertEquals("Master", GameMidlet.getText(132 + 2 - 1));
    }
}
