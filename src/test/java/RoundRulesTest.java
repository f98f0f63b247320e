/*
 * Sets fields directly and calls the round's entry points to check what startQuiz takes from the
 * cfg for each mode, how nextQuestion records and ranks multiplayer pages, and how the result
 * screen picks its sprite and text.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/* How a round starts, how the pages of a multiplayer pass rank, and how a result is counted up. */
public class RoundRulesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
        Game.waitForMenu(13);
    }

    static void startQuiz(int mode) throws Exception
    {
        GameCanvas.gameMode = (byte)mode;
        GameCanvas.startQuiz();
        Game.waitForState(97);
    }

    @Test
    public void startQuizTakesEachModesCountTargetAndTime() throws Exception
    {
        // Mode 3 takes the quick game's three questions and 600 ticks, with no target and no
        // review.
        startQuiz(3);
        assertEquals(3, GameCanvas.maxItems);
        assertEquals(0, GameCanvas.targetScore);
        assertEquals(600, GameCanvas.timeLeft);
        assertFalse(GameCanvas.inReview);

        GameCanvas.pageTotal = 3;
        // Mode 4 uses multiplayerQuestions, starts on page 1 of pageTotal, and marks page 3 in
        // play through its third column.
        startQuiz(4);
        assertEquals(2, GameCanvas.maxItems);
        assertEquals(1, GameCanvas.currentPage);
        assertEquals(3, GameCanvas.pagesLeft);
        assertEquals(1, GameCanvas.pageScores[3][2]);
        assertTrue(GameCanvas.inReview);

        GameCanvas.currentLevel = 2;
        // Mode 1 restarts the campaign at level 0, taking count 2 and target 1 from packConfig[0],
        // {60, 2, 1}.
        startQuiz(1);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(2, GameCanvas.maxItems);
        assertEquals(1, GameCanvas.targetScore);

        // mode 2 continues mode 1 at currentLevel
        GameCanvas.currentLevel = 2;
        // Level 2 gives count 3 and target 2 from packConfig[2], while score and questionsAsked
        // start again from 0.
        startQuiz(2);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(2, GameCanvas.currentLevel);
        assertEquals(3, GameCanvas.maxItems);
        assertEquals(2, GameCanvas.targetScore);
        assertEquals(0, GameCanvas.score);
        assertEquals(0, GameCanvas.questionsAsked);
    }

    @Test
    public void nextQuestionRanksThePagesStillInPlay() throws Exception
    {
        GameCanvas.gameMode = 4;
        // Each page row is {score, time left, in play}; pages 0 and 4 are out of play and page 3
        // is the one being finished.
        short[][] pages = {{0, 0, 0}, {5, 300, 1}, {5, 420, 1}, {0, 0, 1}, {0, 0, 0}};
        for(int attempt = 0; attempt < 2; attempt++)
        {
            for(int page = 0; page < 5; page++)
                GameCanvas.pageScores[page] = pages[page].clone();
            // the second time page 2 has been dropped
            if(attempt == 1)
                GameCanvas.pageScores[2][2] = 0;
            GameCanvas.currentPage = 3;
            GameCanvas.score = 2;
            GameCanvas.timeLeft = 500;
            GameCanvas.questionsAsked = GameCanvas.maxItems = 2;
            // With questionsAsked at maxItems the page ends and its score and time go into its
            // row; pages 1 and 2 tie at 5, and 420 beats 300.
            GameCanvas.nextQuestion();
            assertArrayEquals(new short[] {2, 500, 1}, GameCanvas.pageScores[3]);
            // ties go to more time left for the best, to less for the worst
            assertEquals(attempt == 0 ? 2 : 1, GameCanvas.bestPage);
            assertEquals(3, GameCanvas.worstPage);
            Game.waitForState(97);
        }
    }

    @Test
    public void theCountUpShowsTheOutcomeBand() throws Exception
    {
        // quick game of three: thirds 0, 1, 2 to 3
        int[][] bands = {{0, 19, 147}, {1, 17, 149}, {3, 18, 155}};
        // Text ids follow 147 + score * 8 / questions: 0 gives 147, 1 gives 147 + 8 / 3 = 149, and
        // 3 gives 155.
        for(int[] band : bands)
        {
            result(3, 3, 0, band[0]);
            assertEquals(band[1], GameCanvas.buttonIcon);
            assertTrue(((String)((java.util.Vector)GameCanvas.bodyBox[1]).elementAt(0)).startsWith(GameMidlet.getText(band[2]).split(" ")[0]));
        }
        // campaign: below the target fails the level
        result(1, 2, 1, 0);
        assertEquals(19, GameCanvas.buttonIcon);
        assertEquals(GameMidlet.getText(9), GameCanvas.bodyText);
        result(1, 2, 1, 2);
        assertEquals(18, GameCanvas.buttonIcon);
        assertEquals(2, GameCanvas.displayedScore);
    }

    /**
     * Puts in the fields a finished round leaves, enters screen 96, then waits for state 97 and a
     * positive delayTicks, when the outcome is set.
     */
    static void result(int mode, int questions, int target, int score) throws Exception
    {
        GameCanvas.gameMode = (byte)mode;
        GameCanvas.maxItems = (short)questions;
        GameCanvas.targetScore = (short)target;
        GameCanvas.currentLevel = 0;
        GameCanvas.score = (short)score;
        GameCanvas.timeLeft = 300;
        GameCanvas.inQuestion = true;
        GameCanvas.enterScreen(96);
        Game.waitForState(97);
        Game.waitFor("the outcome", new Game.Condition()
        {
            public boolean holds()
            {
                return GameCanvas.delayTicks > 0;
            }
        });
    }
}
