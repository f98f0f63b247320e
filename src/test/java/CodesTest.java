/*
 * Types codes as digit keys while a quick game is paused and checks the cheat flags each one sets
 * or clears. It also checks that a digit matching no code is only recorded in cheatCode, and that
 * pausing again starts a new code. Then it seeds a backward pack walk by hand and checks both the
 * question order and the stopped clock. type sends every '0' inside a code as '*', while the pause
 * itself is the plain '0' key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CodesTest
{
    static void type(String code) throws Exception
    {
        for(int i = 0; i < code.length(); i++)
            Game.press(code.charAt(i) == '0' ? '*' : code.charAt(i));
    }

    @Test
    public void codesTypedWhilePausedTurnTheirAidsOnAndOff() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        Game.quickGame();
        // The plain '0' key pauses the game, and codes are read only while it is paused.
        Game.press('0');
        type("448463");
        assertTrue(GameCanvas.cheatStopClock);
        assertTrue(GameCanvas.cheatDisplayFrames > 0);
        type("44267937");
        assertTrue(GameCanvas.cheatShowAnswers);
        type("4472252");
        assertTrue(GameCanvas.cheatPack);
        assertEquals(2, GameCanvas.cheatPackIndex);
        type("442225");
        // Turning the backward walk on clears the forward walk, so the two never run together.
        assertTrue(GameCanvas.cheatPackBack);
        assertFalse(GameCanvas.cheatPack);
        type("447469");
        assertTrue(GameCanvas.cheatPackShow);
        // a digit that makes no code changes nothing; pausing again starts a new code
        type("1");
        // cheatCode keeps the digit typed so far, while the flags set earlier stay as they were.
        assertEquals(1, GameCanvas.cheatCode);
        assertTrue(GameCanvas.cheatPackShow);
        // The first '0' resumes and the second pauses again, so the typing that follows starts
        // from an empty code.
        Game.press('0');
        Game.press('0');
        type("44633");
        assertFalse(GameCanvas.cheatStopClock || GameCanvas.cheatShowAnswers || GameCanvas.cheatPack || GameCanvas.cheatPackBack || GameCanvas.cheatPackShow);
        type("4424325");
        assertTrue(GameCanvas.cheatStopClock && GameCanvas.cheatShowAnswers && GameCanvas.cheatPack && GameCanvas.cheatPackShow);

        // walking backward from pack 2, question 1: pack 2's first question, then pack 1's last
        Game.press('0');
        // The fields are set directly, so the walk starts at pack 2, question 1, counted from 1.
        GameCanvas.cheatPack = false;
        GameCanvas.cheatPackBack = true;
        GameCanvas.cheatPackIndex = 2;
        GameCanvas.cheatItemIndex = 1;
        Game.closeDialog();
        Game.waitForState(81);
        // Pack 2, question 1 in the walk's counting is packIndex 1 and questionIndex 0, both
        // counted from 0.
        assertEquals(1, GameCanvas.packIndex);
        assertEquals(0, GameCanvas.questionIndex);
        // the stopped clock
        int time = GameCanvas.timeLeft;
        // With the clock stopped, 400 ms pass without timeLeft changing.
        Thread.sleep(400);
        assertEquals(time, GameCanvas.timeLeft);
        Game.answer(true);
        Game.waitFor("the next question", new Game.Condition()
        {
            public boolean holds()
            {
                // State 83 also counts as the next question, since Game.answer treats it as a
                // zoomed picture shown before the question screen.
                return GameCanvas.dialog == null && (GameMidlet.gameCanvas.state == 81 || GameMidlet.gameCanvas.state == 83);
            }
        });
        // Stepping back from the first question of pack 2 reaches packIndex 0, questionIndex 3,
        // which is the last question of pack 1.
        assertEquals(0, GameCanvas.packIndex);
        assertEquals(3, GameCanvas.questionIndex);
    }
}
