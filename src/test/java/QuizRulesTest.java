import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/* The quiz's data rules, run on the shipped cfg and packs while the game waits at its sound prompt. */
public class QuizRulesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
        Game.waitForMenu(13);
        GameCanvas.answerTextIds = new int[16];
    }

    @Test
    public void readConfigFillsTheFieldsInOrderAndOneRowPerLevel()
    {
        assertEquals(600, GameCanvas.quickGameTime);
        assertEquals(3, GameCanvas.quickGameQuestions);
        assertEquals(600, GameCanvas.multiplayerTime);
        assertEquals(2, GameCanvas.multiplayerQuestions);
        assertEquals(3, GameCanvas.levelCount);
        assertTrue(GameCanvas.campaignEnabled);
        assertArrayEquals(new short[] {60, 2, 1}, GameCanvas.packConfig[0]);
        assertArrayEquals(new short[] {60, 3, 2}, GameCanvas.packConfig[2]);
        assertArrayEquals(new short[] {0, 0, 0}, GameCanvas.packConfig[3]);
        assertTrue(GameCanvas.multiplayerEnabled && GameCanvas.quickGameEnabled && GameCanvas.highScoreFlag && GameCanvas.unlockFlag);
        // every value of the unlock field, less one, and only those
        assertArrayEquals(new short[] {100, 101, 102, 200, 201, 0}, java.util.Arrays.copyOf(GameCanvas.unlockList, 6));
        assertTrue(GameCanvas.characterEnabled && GameCanvas.useIcons);
        assertEquals(1, GameCanvas.answerMode);
        assertEquals(1, GameCanvas.hintMode);
        assertEquals(2, GameCanvas.hintLevel);
        assertEquals(3, GameCanvas.introCount);
    }

    @Test
    public void loadPackKeepsTheSectionsAndMasksTheRightAnswers()
    {
        assertArrayEquals(new byte[] {4, 3, 3}, GameCanvas.packSizes);
        // question, picture, answers, then the mask of the right answers
        assertArrayEquals(new short[] {500, 500, 500, 501, 502, 1}, GameCanvas.questionTable[0][0]);
        assertArrayEquals(new short[] {501, -1, 503, 504, 505, 506, 5}, GameCanvas.questionTable[0][1]);
        assertArrayEquals(new short[] {1002, 1001, 1005, 1006, 1007, 5}, GameCanvas.questionTable[1][2]);
        assertNull(GameCanvas.questionTable[2][3]);
    }

    @Test
    public void hasMultipleAnswersCountsTheMaskBits()
    {
        assertFalse(GameCanvas.hasMultipleAnswers((short)0, (short)0));
        assertTrue(GameCanvas.hasMultipleAnswers((short)0, (short)1));
        assertFalse(GameCanvas.hasMultipleAnswers((short)2, (short)1));
    }

    @Test
    public void pickQuestionSkipsSeenQuestionsAndClearsThemAtThreeQuarters()
    {
        GameCanvas.clearSeenBits();
        // seven of ten seen: an unseen one is picked and the bits stay
        for(int item = 0; item < 4; item++)
            GameCanvas.markSeen((byte)0, (byte)item);
        for(int item = 0; item < 3; item++)
            GameCanvas.markSeen((byte)1, (byte)item);
        GameCanvas.pickQuestion();
        assertEquals(2, GameCanvas.packIndex);
        assertEquals(8, seen());
        // the pack 3 band: text ids in packet 3 from index 160, answers from 0
        assertEquals(0x30000 + 160 + GameCanvas.questionTable[2][GameCanvas.questionIndex][0] - 1500, GameCanvas.questionTextId);
        assertEquals(0x30000 + GameCanvas.questionTable[2][GameCanvas.questionIndex][2] - 1500, GameCanvas.answerTextIds[0]);
        assertFalse(GameCanvas.hasItem);
        // eight of ten seen: all are cleared first, then the pick is marked
        GameCanvas.pickQuestion();
        assertEquals(1, seen());
        assertTrue(GameCanvas.isSeen((byte)GameCanvas.packIndex, (byte)GameCanvas.questionIndex));
    }

    static int seen()
    {
        int count = 0;
        for(int pack = 0; pack < 3; pack++)
        {
            for(int item = 0; item < GameCanvas.packSizes[pack]; item++)
                count += GameCanvas.isSeen((byte)pack, (byte)item) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void checkAnswerNeedsTheWholeMaskInModeOneAndAnyRightAnswerInModeZero()
    {
        // pack 1, question 2: answers 0 and 2 are right
        GameCanvas.packIndex = 0;
        GameCanvas.questionIndex = 1;
        GameCanvas.score = 0;
        GameCanvas.selectedMask = 1;
        assertFalse(GameCanvas.checkAnswer());
        assertEquals(0, GameCanvas.score);
        GameCanvas.selectedMask = 5;
        assertTrue(GameCanvas.checkAnswer());
        assertEquals(1, GameCanvas.score);
        try
        {
            GameCanvas.answerMode = 0;
            GameCanvas.selectedMask = 3;
            assertTrue(GameCanvas.checkAnswer());
            GameCanvas.selectedMask = 2;
            assertFalse(GameCanvas.checkAnswer());
            assertEquals(2, GameCanvas.score);
            // without hints an exact match counts but is not reported in mode 1
            GameCanvas.answerMode = 1;
            GameCanvas.hintLevel = 0;
            GameCanvas.selectedMask = 5;
            assertFalse(GameCanvas.checkAnswer());
            assertEquals(3, GameCanvas.score);
        } finally
        {
            GameCanvas.answerMode = 1;
            GameCanvas.hintLevel = 2;
        }
    }
}
