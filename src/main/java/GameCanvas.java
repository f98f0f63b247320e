/*
 * Runs a picture quiz on a MIDP canvas as one state machine: enterScreen swaps the int state,
 * initScreen prepares each screen's layout and content, tickScreen advances timers and animations,
 * paintState draws, and handleInput turns decoded key actions into moves between screens. The run
 * loop drives all of it at frames of at least 100 ms, so every timer and counter here is counted
 * in those frame ticks. Questions come from pack resources parsed into questionTable, settings
 * come from a cfg resource, and unlocks, high scores and seen-question bits are saved to record 3.
 * Nearly all state is static and shared between these methods, and sprite sizes are read from
 * GameMidlet.spriteData in blocks of ten shorts per sprite.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is also the body of the game thread: run holds the frame loop that calls handleInput,
 * tickScreen and the repaint in that order.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Owning MIDlet; in this class it is used only to reach its Display for vibration.
     */
    GameMidlet midlet;
    /**
     * Keeps run looping; once it turns false the loop ends, and any action still marked as a fresh
     * press is downgraded to held.
     */
    boolean running = true;
    /**
     * True while the pause overlay is up; run skips tickScreen, and handleInput only listens for
     * resume, leaving to the menu, and typed digits.
     */
    boolean paused = false;
    /**
     * Start time of the previous frame, which run uses to sleep out the rest of a 100 ms frame.
     */
    long lastFrameMillis;
    Thread thread = null;
    /**
     * Screen size read after switching to full screen and updated by sizeChanged; every layout
     * below is computed from these two values.
     */
    static int width = 0;
    static int height = 0;
    /**
     * Palette looked up by fixed slot numbers throughout painting, e.g. slot 24 for question text
     * and slot 25 for the selected answer.
     */
    static int[] colors;
    /**
     * Fonts indexed by the font id that style[3] and drawText take; id 2 is used for almost all
     * body text.
     */
    static Font[] fonts;
    /**
     * Packed per-font values; addTextItem reads bits 16 to 23 as the font's line height.
     */
    static int[] fontStyles;
    /**
     * Time the current splash image was loaded; 0 means the next image loads on the next tick,
     * which is how a key press skips ahead.
     */
    static long lastLoadMillis = 0L;
    static Image image = null;
    /**
     * Number of the next splash image to load; painting also uses it to pick the background colour
     * colors[16 + imageIndex - 1].
     */
    static int imageIndex = 0;
    static boolean imageLoaded = false;
    /**
     * Loader shown by state 9; its mode picks the loading layout and its progress fills the bar,
     * clamped at 100.
     */
    static Loader dialog;
    /**
     * Current screen number; change it only through enterScreen so that leaveScreen and initScreen
     * run around the switch.
     */
    int state = -1;
    // action id, 15 if holding the key repeats the action, then the key slots that trigger it
    static final byte[][] keyMap = {{15, 0, 0, 7}, {20, 0, 3, 13}, {25, 0, 1, 9}, {30, 0, 2, 11}, {35, 0, 4, 10},
            {36, 15, 1, 9}, {37, 15, 2, 11}, {38, 15, 0, 7}, {39, 15, 3, 13}, {50, 0, 17}, {45, 0, 18}, {40, 0, 17},
            {51, 15, 0, 7}, {52, 15, 3, 13}, {55, 0, 0, 7}, {56, 0, 3, 13}, {57, 0, 1, 9}, {58, 0, 2, 11},
            {65, 0, 4, 10}, {85, 0, 17}, {80, 0, 18}, {90, 0, 5},
            {99, 0, 18, 17, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 4, 15, 16}};
    /**
     * Number of action rows; actionStates has one entry per row in the same order as keyMap.
     */
    static int keyMapCount = keyMap.length;
    /**
     * Per action row: 5 when one of its keys went down since the last update, 10 while one is
     * held, 0 otherwise, as written by updateKeys.
     */
    static byte[] actionStates = new byte[keyMapCount];
    /**
     * Per key slot: 20 just pressed, 30 held (promoted by updateKeys), 10 released.
     */
    static byte[] keyStates = new byte[22];
    /**
     * Per key slot release marker: keyReleased and resetKeys write 10, and updateKeys then returns
     * the slot to state 10 and clears the marker to 0.
     */
    static byte[] keyTimers = new byte[22];
    /**
     * Ten shorts per layout slot: x, y, width, height, layout flags, the visible flag, then four
     * values stored by setLayout.
     */
    short[] layoutData = new short[100];
    /**
     * Three shorts per layout slot: horizontal speed, vertical speed and the current scroll
     * position.
     */
    short[] scrollData = new short[30];
    /**
     * One entry per layout slot, set by drawStringLines while bouncing text is held at its lower
     * limit (1) or at 0 (2).
     */
    short[] flags = new short[10];
    /**
     * Reused one-element array, so unwrapped text needs no new array on every draw.
     */
    String[] singleText = new String[1];
    /**
     * Round time in frame ticks; the HUD shows t / 600 as minutes and t % 600 / 10 as seconds, so
     * 600 ticks display as one minute.
     */
    public static short questionTime = 600;
    /**
     * Ticks left in the round; state 81 counts it down, and at 0 the round is ended.
     */
    public static short timeLeft = 600;
    /**
     * While positive the character sprite plays its talking frames; it is set to half the question
     * length and counts down before any idle animation runs.
     */
    public static short talkTimer = 0;
    /**
     * Ticks until the next random item flash; each new flash resets it to 40 to 80 ticks.
     */
    public static short spawnTimer = 0;
    /**
     * Counts down from flashDuration while the picked item sprite animates.
     */
    public static short flashTimer = 0;
    public static short flashDuration = 0;
    public static boolean blinkOn;
    /**
     * Random item number drawn for a flash and the sprite it maps to: 0 to 4 become sprites 10 to
     * 14.
     */
    public static short pickedValue;
    public static short pickedSprite;
    /**
     * Questions asked so far in the round; the HUD shows it over maxItems, and nextQuestion ends
     * the round once it reaches maxItems.
     */
    public static short questionsAsked;
    /**
     * Correct answers in the current round, incremented by checkAnswer.
     */
    public static short score;
    public static short answerIndex;
    /**
     * Bit i set means answer i is chosen; checkAnswer compares it with the correct-answer mask
     * stored last in the question row.
     */
    public static short selectedMask;
    /**
     * Questions per round, taken from the config by startQuiz or loadSetup.
     */
    public static short maxItems;
    /**
     * Score needed to pass the round; in modes 4 and 5 the page intro overwrites it with the best
     * page score so far.
     */
    public static short targetScore;
    /**
     * Levels cleared in mode 1; it selects the packConfig row and the level name text 132 +
     * currentLevel - 1.
     */
    public static short currentLevel;
    /**
     * Scale ratio for all pixel spacing, written as n * scaleBase / scaleDivisor; with 3 and 2 a
     * spacing of 2 becomes 3 pixels and 16 becomes 24.
     */
    public static short scaleDivisor = 2;
    public static short scaleBase = 3;
    /**
     * questionIndex is the question row inside pack packIndex, and itemIndex is the sprite number of
     * that question's picture.
     */
    public static short questionIndex;
    public static short packIndex;
    public static short itemIndex;
    /**
     * Text id of the current question, passed to GameMidlet.getText.
     */
    public static int questionTextId;
    public static String questionText;
    /**
     * Text ids of the current answers in row order; sized 16 by state 80.
     */
    public static int[] answerTextIds;
    /**
     * Number of answers in the current question: the question row length minus 3.
     */
    public static short choiceCount;
    /**
     * Offset and height of the inline picture inside the scrolled column; the height is 0 when the
     * picture is not shown inline.
     */
    public static short headerY;
    public static short headerHeight;
    /**
     * Offset in the scrolled column where the question text area starts, below the picture and
     * padding.
     */
    public static short contentHeight;
    /**
     * Height of the wrapped question text plus its frame, with 5 more added once paging is
     * decided.
     */
    public static short textHeight;
    public static short padding;
    public static short iconWidth;
    /**
     * Offset in the scrolled column where the answer rows begin.
     */
    public static short contentEnd;
    /**
     * Height of one answer row including the gap below it.
     */
    public static short rowHeight;
    public static short marginX;
    public static short gap;
    /**
     * Offset just past the last answer row; contentBottom adds the confirm row when multiAnswer.
     */
    public static short scrollMax;
    public static short extraRowHeight;
    public static short contentBottom;
    public static short topBarHeight;
    public static short bottomBarHeight;
    public static boolean hasItem;
    public static boolean multiAnswer = false;
    public static boolean scrollPending;
    /**
     * Number of selectable rows: the inline picture row if any, the extra text pages, the answers
     * and the confirm row in multiple choice.
     */
    public static short rowCount;
    /**
     * Extra rows needed to step through question text that is taller than the screen.
     */
    public static short textPages = 0;
    /**
     * Row under the cursor; tickScreen and paintState add one when there is no picture, so both
     * layouts share the same numbering.
     */
    public static short selectedRow;
    /**
     * scrollOffset and scrollXOffset are scroll targets; scrollCurrent and scrollXCurrent ease
     * toward them by half the remaining gap each tick and are what painting uses.
     */
    public static short scrollOffset;
    public static short scrollCurrent;
    public static short scrollXOffset;
    public static short scrollXCurrent;
    public static short visibleHeight;
    /**
     * A text box is an Object[3]: an int[13] header, a Vector of items and a Vector of per-item
     * style arrays, as built by createTextBox.
     */
    public static Object[] textBox;
    public static int textBoxHeight;
    public static int textBoxWidth;
    public static int textBoxX;
    public static int textBoxY;
    /**
     * Item style: [0] alignment flags, [1] and [2] item width and height filled in by addTextItem,
     * [3] font id, [4] effect, [5] and [6] the two colours passed to drawText.
     */
    public static int[] textBoxStyle;
    public static Object[] listBox;
    public static int listHeight;
    public static int listWidth;
    public static int listY;
    public static int[] listStyle;
    public String listText;
    /**
     * Ticks since the answer was given; the verdict marks appear after 8, and the star animation
     * plays from tick 8.
     */
    public static short animFrame;
    public static boolean answered;
    public static short itemCount;
    /**
     * In state 97: 0 while the score is still counting up, 1 once the outcome is shown and then
     * climbing to 100; screens with nothing to count start at 100.
     */
    public static short delayTicks;
    public static short marginY;
    public static short titleY;
    public static short sectionTop;
    public static short buttonY;
    public static short topHeight;
    public static short leftX;
    public static short backY;
    public static short middleHeight;
    public static short bodyY;
    public static short bodyHeight;
    public static short freeHeight;
    public static short usedHeight;
    public static short sliceGap;
    public static short sectionCount;
    /**
     * Which dialog sections state 98 lays out and state 97 draws: the counter block, the blinking
     * continue sprite, and the body text.
     */
    public static boolean showButtons;
    public static boolean showBack;
    public static boolean showBody;
    public static String dialogTitle;
    public static String bodyText;
    /**
     * True when the dialog shows a finished round whose score must be counted up from 0.
     */
    public static boolean dialogOk;
    /**
     * Adds the name of the next level below the dialog body text.
     */
    public static boolean dialogHint;
    public static short displayedScore;
    /**
     * Ticks to wait before the next step of the score count-up.
     */
    public static short countdown;
    /**
     * Ticks left of the star animation drawn over a counter after each increment.
     */
    public static short flashCount;
    /**
     * Set when a mode 1 result reaches its target; the level was then already counted and saved.
     */
    public static boolean levelPassed;
    /**
     * Set by a confirm press during the count-up so the remaining waits are skipped.
     */
    public static boolean pendingContinue;
    /**
     * Counter type for each of the two rows: 0 time, 3 score over maxItems, 1 target, 2 target
     * over maxItems, 4 maxItems alone.
     */
    public static short[] buttonKindList;
    /**
     * Sprite drawn left of the counters; the outcome code swaps it to 17, 18 or 19.
     */
    public static short buttonIcon;
    public static short timeDisplay;
    public static short blinkPhase;
    public static Object[] bodyBox;
    public static int bodyBoxHeight;
    public static int bodyWidth;
    public static int bodyPad;
    public static int[] bodyStyle;
    public static int[] spacerStyle;
    public static int[] iconStyle;
    public static IconLabel bulletLabel;
    /**
     * True when the selected gallery picture is unlocked and larger than the screen, so it can
     * open in the scrolling viewport of state 115.
     */
    public static boolean pictureScrollable;
    public static boolean playEnterSound;
    public static short galleryPosition;
    public static short selectedPictureSprite;
    /**
     * Picture sprite of gallery entry 0, whose size frames the placeholder drawn for locked
     * entries.
     */
    public static short lockedPictureSprite;
    /**
     * Sub-screen of states 130 to 132: 0 name entry, 1 score lists, 2 reset prompt.
     */
    public static short subState = 0;
    public static short panelHeight;
    /**
     * 1 when the score lists follow a finished game, 0 when they were opened for viewing.
     */
    public static short subMode = 0;
    public static short keyboardY;
    public static short keyboardHeight;
    public static short keyboardWidth;
    public static short keyboardX;
    public static short dotsY;
    public static short dotsHeight;
    public static short dotsX;
    public static short resetPromptHeight;
    public static short hintBoxY;
    public static short hintBoxHeight;
    public static short hintBoxWidth;
    public static short hintBoxX;
    public static short scoreRowY;
    public static short scoreRowHeightA;
    public static short scoreRowEnd;
    public static short scoreRowStep;
    /**
     * Ranked slots at the start of topScores and topScoreTimes; the maxScores slots after them
     * hold the name history.
     */
    public static short topScoreCount = 5;
    public static short historyRowY;
    public static short historyRowHeight;
    public static short historyRowStart;
    public static short historyRowStep;
    public static short maxScores = 5;
    public static short historyCount;
    public static short listEnd;
    /**
     * Frame of each decorative sprite 29 across the name entry; each advances every tick and wraps
     * at spriteData[291].
     */
    public static short[] packDotsState;
    public static short packDotCount;
    public static short keyboardRow;
    /**
     * Letter codes 0 to 26 being entered; only the first three are edited and drawn.
     */
    public static short[] nameChars;
    /**
     * Score in the high 16 bits and whole seconds left in the low bits, so one int comparison
     * ranks by score and then by time.
     */
    public static int newScoreValue;
    /**
     * Ranked slot the new score takes, or topScoreCount + 1 when it does not place.
     */
    public static int newScoreSlot;
    /**
     * 1 inserts the name into the ranking, 0 only records it in the history.
     */
    public static int newScoreFlag;
    public static boolean showDots;
    public static boolean showHintBox;
    /**
     * Modes 4 and 5: pageTotal pages exist, pagesLeft are still in play, and pageCursor counts how
     * many have played this pass.
     */
    public static byte pageTotal;
    public static byte pagesLeft;
    public static byte pageCursor;
    /**
     * Indexed by page from 1: [0] score, [1] time left, [2] 1 while the page is still in play.
     */
    public static short[][] pageScores;
    public static byte currentPage;
    /**
     * Best and worst pages of the current pass, found by nextQuestion and ranked by score, then
     * time left.
     */
    public static short bestPage;
    public static short bestScore;
    public static short bestTime;
    public static short worstScore;
    public static short worstTime;
    public static short worstPage;
    /**
     * Pass counter for mode 5; passes continue while it is below pageTotal - 1.
     */
    public static byte pageNumber;
    /**
     * 1 runs levels from packConfig, 2 resumes them and becomes 1, 3 plays one round, 4 and 5 play
     * page rounds, 6 shows an unlock notice and 7 the final notice.
     */
    public static byte gameMode;
    /**
     * 0 shows the picture inline, 1 zooms only pictures larger than the screen, any other value
     * always zooms.
     */
    public static byte hintMode = 1;
    /**
     * 0 means single answer where any overlap scores; 1 uses multiple choice only when the
     * question has more than one correct answer; 2 always uses it. Non-zero modes need an exact
     * match.
     */
    public static byte answerMode = 1;
    /**
     * Screen size recorded at question setup and used to decide whether a picture fits.
     */
    public static int fitWidth;
    public static int fitHeight;
    /**
     * Viewport for a zoomed picture: 20 pixels narrower than the screen and 40 pixels less than
     * the space between the bars.
     */
    public static int dialogWidth;
    public static int dialogHeight;
    /**
     * Number of question packs, read from resources q1 upward.
     */
    public static byte packLimit = 3;
    /**
     * Row capacity per pack; the seen-bit numbering also reserves 100 items per pack.
     */
    public static byte questionsPerPack = 100;
    /**
     * HUD text row before scaling.
     */
    public static short headerRow = 2;
    /**
     * questionTable[pack][item] holds the question reference, the picture reference, the answer
     * references and, last, the correct-answer bitmask.
     */
    public static short[][][] questionTable;
    public static byte[] packSizes;
    /**
     * Seen flags, five items per byte, as markSeen lays them out.
     */
    public static byte[] seenBits;
    /**
     * Raw unlock list from the config; countGallery copies the entries from 100 to 399 into
     * galleryPictures.
     */
    public static short[] unlockList;
    /**
     * Picture references of the gallery entries in order; getGallerySprite turns one into a sprite
     * number.
     */
    public static short[] galleryPictures;
    public static short galleryCount;
    /**
     * Gallery entries the player may view; saved with progress and raised by the unlock checks.
     */
    public static short unlockedCount = 0;
    /**
     * Number of mode 1 levels from the config; a value of 0 also clears campaignEnabled.
     */
    public static short levelCount = 15;
    /**
     * Bit 30 gates the pause overlay; pause, resume, show and loading set every bit.
     */
    public static int paintFlags = 0;
    public static byte loadedResources = 0;
    /**
     * Digits typed while paused, four bits each, newest in the lowest bits.
     */
    public static long cheatCode = 0L;
    public static boolean inQuestion;
    public static boolean inReview;
    public static boolean reviewPending;
    /**
     * Saved mode 1 progress, copied from currentLevel when a level is cleared and reset to 0 after
     * the final level.
     */
    public static short progressLevel;
    /**
     * Ten slots each: packed three-letter names and their packed score values; see topScoreCount
     * for the split.
     */
    public static int[] topScores;
    public static int[] topScoreTimes;
    /**
     * Config values: mode 3 time in ticks and question count, then the time in ticks and question
     * count for modes 4 and 5.
     */
    public static short quickGameTime;
    public static short quickGameQuestions;
    public static short multiplayerTime;
    public static short multiplayerQuestions;
    /**
     * One row per mode 1 level: [0] time in seconds, [1] questions, [2] score needed, as loadSetup
     * reads it.
     */
    public static short[][] packConfig;
    public static boolean multiplayerEnabled;
    public static boolean quickGameEnabled;
    /**
     * True when the config has a non-zero level count; it shows the name history list and blocks
     * the unlock checks in modes 3 to 5.
     */
    public static boolean campaignEnabled;
    public static boolean unlockFlag;
    public static boolean highScoreFlag;
    public static boolean characterEnabled;
    public static boolean useIcons;
    public static boolean spareFlag;
    /**
     * 0 moves on 8 ticks after an answer without right or wrong sounds; non-zero waits 40 ticks
     * and plays them, and 2 also marks missed correct answers.
     */
    public static short hintLevel;
    /**
     * Number of alternative intro texts the mode 1 intro picks from.
     */
    public static short introCount;
    /**
     * Set after a name is saved, so leaving the score lists goes to menu 0 instead of the previous
     * menu.
     */
    public static boolean resumeFlag = false;
    /**
     * cheatStopClock stops the clock, cheatShowAnswers marks correct answers, cheatPack and cheatPackBack step
     * through questions in order, and cheatPackShow overlays reference numbers.
     */
    public static boolean cheatStopClock;
    public static boolean cheatShowAnswers;
    public static boolean cheatPack;
    public static boolean cheatPackBack;
    public static boolean cheatPackShow;
    /**
     * Frames of white flashing on the pause screen that confirm an accepted code.
     */
    public static short cheatDisplayFrames;
    public static short cheatPackIndex;
    public static short cheatItemIndex;

    /**
     * Moves the canvas to a new state: leaveScreen runs for the old one, the number is stored,
     * then initScreen sets up the new one. initScreen cases often call this again, so one call can
     * pass through several states, e.g. 98 lays out the dialog and then enters 97.
     */
    public static void enterScreen(int newState)
    {
        GameMidlet.gameCanvas.leaveScreen();
        GameMidlet.gameCanvas.state = newState;
        GameMidlet.gameCanvas.initScreen();
    }

    /**
     * Prepares the screen just entered. Setup states (80, 82, 96, 98, 112, 114, 116, 128, 131)
     * compute content or layout and then either start a Loader or enter the state that is painted;
     * the painted states mostly only start their sound.
     */
    public void initScreen()
    {
        switch(state)
        {
        // First splash series: clears the image and timer so the next tick loads the first image
        // at once.
        case 1:
            GameMidlet.splashImage = null;
            image = null;
            lastLoadMillis = 0L;
            break;

        // Later splash series continues from the next image number.
        case 2:
            image = null;
            GameMidlet.splashImage = null;
            lastLoadMillis = 0L;
            imageIndex++;
            break;

        // Starts a question: picks it, clears the selection and both scroll axes, records the
        // screen size for the fit test in 82, and sets the first item flash to half the usual 40
        // to 80 tick wait.
        case 80:
            answerTextIds = new int[16];
            pickQuestion();
            selectedRow = 0;
            selectedMask = 0;
            scrollCurrent = 0;
            scrollOffset = 0;
            scrollXCurrent = 0;
            scrollXOffset = 0;
            fitWidth = width;
            fitHeight = height;
            // With scaleBase 3 and scaleDivisor 2 each of these spacings is 3 pixels.
            gap = (short)(2 * scaleBase / scaleDivisor);
            marginX = (short)(2 * scaleBase / scaleDivisor);
            padding = (short)(2 * scaleBase / scaleDivisor);
            flashDuration = 12;
            spawnTimer = (short)(GameMidlet.randomRange(40, 80) / 2);
            talkTimer = 0;
            animFrame = 0;
            answered = false;
            // Passes step 2, the case in loadResources that marks the question screen's sprite
            // groups and the picture itemIndex.
            new Loader(GameMidlet.gameCanvas, 2, -1);
            break;

        case 81:
            // Question music: when questionsAsked % 3 is 1 (questions 1, 4, 7 and so on) sounds 4 and 3
            // start, otherwise sound 5.
            GameMidlet.releaseAllSounds();
            if(questionsAsked % 3 == 1)
            {
                GameMidlet.playAction(4);
                GameMidlet.playAction(3);
                break;
            }
            GameMidlet.playAction(5);
            break;

        // Lays out the question screen: picture, question text box and answer rows stacked in one
        // column that scrolls between the top and bottom bars.
        case 82:
        {
            textPages = 0;
            // The top bar is sprites 93 and 92 stacked as paintHud draws them, and the bottom bar
            // is sprite 94; spriteData[n * 10 + 5] is sprite n's height.
            topBarHeight = (short)(GameMidlet.spriteData[935] + GameMidlet.spriteData[925]);
            bottomBarHeight = GameMidlet.spriteData[945];
            visibleHeight = (short)(height - topBarHeight - bottomBarHeight);
            // A picture whose sprite did not load is treated as no picture.
            if(GameMidlet.spriteImages[itemIndex] == null)
                hasItem = false;
            boolean zoomed;
            // Zoom test from hintMode; spriteData[n * 10 + 4] is sprite n's width. E.g. with
            // hintMode 1 on a 320 pixel tall screen, a 300 pixel picture stays inline and a 400
            // pixel one opens zoomed.
            if(hintMode != 0 && (hintMode != 1 || GameMidlet.spriteData[itemIndex * 10 + 5] > fitHeight || GameMidlet.spriteData[itemIndex * 10 + 4] > fitWidth))
            {
                zoomed = true;
                dialogWidth = width - 40;
                dialogHeight = height - 40 - bottomBarHeight - topBarHeight;
            } else
            {
                zoomed = false;
            }
            // A zoomed picture has its own screen, so it takes no row in this column.
            if(hasItem && !zoomed)
            {
                headerY = (short)(3 * scaleBase / scaleDivisor);
                headerHeight = GameMidlet.spriteData[itemIndex * 10 + 5];
                rowCount = 1;
            } else
            {
                headerY = (short)(3 * scaleBase / scaleDivisor);
                headerHeight = 0;
                rowCount = 0;
            }
            // Reserves space left of the text for the character, sprite 9, plus one scaled pixel.
            if(characterEnabled)
                iconWidth = (short)(GameMidlet.spriteData[94] + 1 * scaleBase / scaleDivisor);
            else
                iconWidth = 0;
            // Question text style: font 2, effect 0, and colour 24 for both colour arguments.
            textBoxStyle = new int[7];
            textBoxStyle[0] = 4;
            textBoxStyle[4] = 0;
            textBoxStyle[3] = 2;
            textBoxStyle[5] = colors[24];
            textBoxStyle[6] = colors[24];
            // Text width left after the frame border of sprite 5 and the character column.
            textBoxWidth = (short)(width - GameMidlet.spriteData[54] - iconWidth);
            questionText = GameMidlet.getText(questionTextId);
            // Debug overlay appends the question reference split into band and number: ref / 500
            // and ref % 500 + 1.
            if(cheatPackShow)
                questionText = questionText + " >>> Pack:" + questionTable[packIndex][questionIndex][0] / 500
                        + " No:" + (questionTable[packIndex][questionIndex][0] % 500 + 1);
            String[] lines = GameMidlet.wrapText(questionText, fonts[textBoxStyle[3]], textBoxWidth, 0);
            // Talking lasts one tick per two characters, e.g. a 60-character question talks for 30
            // ticks.
            talkTimer = (short)(questionText.length() / 2);
            contentHeight = (short)(headerY + headerHeight + 3 * scaleBase / scaleDivisor + padding);
            textHeight = (short)(lines.length * GameMidlet.fontHeight(2) + GameMidlet.spriteData[55]);
            // Splits text taller than the free screen into pages. E.g. visibleHeight 200,
            // rowHeight 20 and gap 3 give a limit of 177; a textHeight of 420 steps to 220 and
            // then 20, so textPages is 2.
            if(textHeight > visibleHeight - rowHeight - gap)
            {
                int remaining = textHeight;
                while(remaining > visibleHeight - rowHeight - gap)
                {
                    remaining -= visibleHeight;
                    textPages++;
                }
            }
            textHeight += 5;
            // Style for the selected answer's ticker: font 2, effect 0, colour 25.
            listStyle = new int[7];
            listStyle[0] = 4;
            listStyle[4] = 0;
            listStyle[3] = 2;
            listStyle[5] = colors[25];
            listStyle[6] = colors[25];
            listHeight = GameMidlet.fontHeight(2);
            // Row text width after four margins, the mark sprite 8 and the frame border of the row
            // sprite.
            listWidth = (short)(width - 4 * marginX - GameMidlet.spriteData[84] - GameMidlet.spriteData[64]);
            contentEnd = (short)(contentHeight + textHeight + gap);
            // E.g. font height 14, a border of 6 and a gap of 3 give 23 pixels per row.
            rowHeight = (short)(GameMidlet.fontHeight(2) + GameMidlet.spriteData[65] + gap);
            listY = (short)(contentEnd + GameMidlet.spriteData[65] / 2);
            rowCount += choiceCount;
            rowCount += textPages;
            scrollMax = (short)(contentEnd + rowHeight * choiceCount);
            // answerMode 1 asks hasMultipleAnswers, so a question with one correct answer gets no
            // confirm row.
            if(answerMode == 0)
                multiAnswer = false;
            if(answerMode == 2)
                multiAnswer = true;
            if(answerMode == 1)
                multiAnswer = hasMultipleAnswers(packIndex, questionIndex);
            // Multiple choice adds a confirm row below the answers, which widens the scrolled
            // content by one row.
            if(multiAnswer)
            {
                extraRowHeight = rowHeight;
                rowCount++;
            } else
            {
                extraRowHeight = 0;
            }
            contentBottom = (short)(scrollMax + extraRowHeight);
            textBoxHeight = textHeight;
            textBoxX = (short)(GameMidlet.spriteData[54] / 2 + iconWidth);
            textBoxY = (short)(contentHeight + GameMidlet.spriteData[55] / 2);
            // Question text box of fixed height holding every wrapped line; paging scrolls the
            // whole screen, not the box.
            textBox = null;
            textBox = createTextBox(textBoxWidth, textBoxHeight, 0, 0);
            addTextItem(textBox, questionText, textBoxStyle);
            // Flag 5 lays the box out as a single horizontal strip, so a long answer can run as a
            // ticker; it starts with the first answer.
            listBox = createTextBox(listWidth, listHeight, 5, 0);
            listText = GameMidlet.getText(answerTextIds[0]);
            if(cheatPackShow)
                listText = listText + " >>> Pack:" + questionTable[packIndex][questionIndex][2] / 500
                        + " No:" + (questionTable[packIndex][questionIndex][2] % 500 + 1);
            // Trailing spaces separate the end of a too-wide answer from its repeat once it
            // scrolls.
            if(fonts[2].stringWidth(listText) > listWidth)
                listText = listText + "   ";
            addTextItem(listBox, listText, listStyle);
            // Switches to the painted screen first; the item count below still runs after that
            // call returns.
            if(zoomed)
                enterScreen(83);
            else
                enterScreen(81);
            // itemCount is one past the highest of sprites 10 to 14 that loaded, which bounds the
            // random flash pick.
            itemCount = 0;
            for(int slot = 0; slot < 5; slot++)
            {
                if(GameMidlet.spriteImages[10 + slot] != null)
                    itemCount = (short)(slot + 1);
            }
            break;
        }

        // Fills the result dialog for the current mode and phase: inQuestion is false before a
        // round (intro) and true after it (result). Then loadResources step 3 marks the dialog
        // sprites.
        case 96:
            dialogHint = false;
            pendingContinue = false;
            blinkPhase = 0;
            // Intros start the round at score 0; results keep the score so it can be counted up.
            if(!inQuestion)
                score = 0;
            // Mode 3 result: time and score counters, with the count-up starting after a 6-tick
            // wait.
            if(gameMode == 3 && inQuestion)
            {
                showButtons = true;
                buttonKindList[0] = 0;
                buttonKindList[1] = 3;
                showBack = false;
                showBody = true;
                dialogTitle = GameMidlet.getText(103);
                bodyText = GameMidlet.getText(7);
                dialogOk = true;
                countdown = 6;
                flashCount = 0;
                buttonIcon = 20;
                timeDisplay = timeLeft;
                delayTicks = 0;
            }
            // Mode 3 intro shows the question count and the round time; delayTicks 100 means
            // nothing is counted.
            if(gameMode == 3 && !inQuestion)
            {
                showButtons = true;
                buttonKindList[0] = 4;
                buttonKindList[1] = 0;
                showBack = false;
                showBody = true;
                dialogTitle = GameMidlet.getText(103);
                bodyText = GameMidlet.getText(36);
                if(highScoreFlag)
                    bodyText = bodyText + " " + GameMidlet.getText(37);
                dialogOk = false;
                delayTicks = 100;
                buttonIcon = 21;
                timeDisplay = timeLeft;
            }
            // Style for the level name under intro text: flags 1 (centred), font 2, effect 3,
            // colours 29 and 30.
            if(gameMode == 1)
            {
                iconStyle = new int[9];
                iconStyle[0] = 1;
                iconStyle[4] = 3;
                iconStyle[3] = 2;
                iconStyle[5] = colors[29];
                iconStyle[6] = colors[30];
                iconStyle[7] = 0;
                iconStyle[8] = 0;
            }
            // Mode 1 result: wait 14 ticks, plus 6 more for each point the target is below 4, e.g.
            // a target of 1 waits 14 + 18 = 32 ticks.
            if(gameMode == 1 && inQuestion)
            {
                showButtons = true;
                buttonKindList[0] = 2;
                buttonKindList[1] = 3;
                showBack = false;
                showBody = true;
                dialogTitle = GameMidlet.getText(8);
                bodyText = GameMidlet.getText(7);
                dialogOk = true;
                countdown = 14;
                if(targetScore < 4)
                    countdown += (4 - targetScore) * 6;
                flashCount = 0;
                buttonIcon = 20;
                delayTicks = 0;
                pendingContinue = false;
                // Reaching the target clears the level here, before the count-up shows it, and
                // saves at once with progressLevel equal to the new currentLevel.
                if(score >= targetScore)
                {
                    levelPassed = true;
                    currentLevel++;
                    progressLevel = currentLevel;
                    saveProgress();
                } else
                {
                    levelPassed = false;
                }
            }
            // Mode 1 intro: the first level shows text 35; later levels combine text 13, a random
            // text from 14 upward, text 22 and the level name.
            if(gameMode == 1 && !inQuestion)
            {
                showButtons = true;
                buttonKindList[0] = 2;
                buttonKindList[1] = 0;
                showBack = false;
                showBody = true;
                dialogTitle = GameMidlet.getText(8);
                if(currentLevel == 0)
                {
                    bodyText = GameMidlet.getText(35);
                } else
                {
                    bodyText = GameMidlet.getText(13) + " " + GameMidlet.getText(14 + GameMidlet.randomInt(introCount)) + " "
                            + GameMidlet.getText(22);
                    dialogHint = true;
                }
                dialogOk = false;
                delayTicks = 100;
                buttonIcon = 21;
                timeDisplay = timeLeft;
            }
            // Modes 4 and 5 before a page's round: announce the page number and show only the
            // blinking continue sprite.
            if((gameMode == 4 || gameMode == 5) && !inQuestion && inReview)
            {
                showButtons = false;
                showBack = true;
                showBody = true;
                dialogTitle = GameMidlet.getText(32);
                bodyText = GameMidlet.getText(34) + " " + currentPage + ":\n\n" + GameMidlet.getText(131);
                dialogOk = false;
                delayTicks = 100;
                timeDisplay = timeLeft;
            }
            // At the start of a pass (pageCursor 1) every page's score and time are cleared; later
            // pages show the best so far by reusing targetScore and timeDisplay.
            if((gameMode == 4 || gameMode == 5) && !inQuestion && !inReview)
            {
                showButtons = true;
                if(pageCursor == 1)
                {
                    buttonKindList[0] = 4;
                    buttonKindList[1] = 0;
                    bodyText = GameMidlet.getText(129);
                    for(short page = 1; page <= pageTotal; page++)
                    {
                        pageScores[page][0] = 0;
                        pageScores[page][1] = 0;
                    }
                    timeDisplay = timeLeft;
                } else
                {
                    buttonKindList[0] = 2;
                    buttonKindList[1] = 0;
                    bodyText = GameMidlet.getText(123);
                    targetScore = bestScore;
                    timeDisplay = bestTime;
                }
                // Appends text 1 while mode 5 still has passes to drop pages.
                if(gameMode == 5 && pageNumber < pageTotal - 1)
                    bodyText = bodyText + " " + GameMidlet.getText(1);
                showBack = false;
                showBody = true;
                dialogTitle = GameMidlet.getText(32);
                dialogOk = false;
                delayTicks = 100;
                buttonIcon = 21;
            }
            // After a page's round: reviewPending shows the pass summary, otherwise the counted
            // result of this page.
            if((gameMode == 4 || gameMode == 5) && inQuestion)
            {
                if(reviewPending)
                {
                    showButtons = false;
                    showBack = true;
                    showBody = true;
                    dialogOk = false;
                    delayTicks = 100;
                    // Mode 4, or the last pass of mode 5, ends with the best page; with unlocks
                    // on, a stored page score can unlock the next gallery entry once it reaches
                    // multiplayerQuestions * unlockedCount / galleryCount, e.g. 20 * 3 / 10 = 6.
                    if(gameMode == 4 || gameMode == 5 && pageNumber == pageTotal - 1)
                    {
                        dialogTitle = GameMidlet.getText(32);
                        bodyText = GameMidlet.getText(119) + "\n\n" + GameMidlet.getText(34) + " " + bestPage;
                        if(!campaignEnabled && unlockFlag && galleryCount > unlockedCount && pageScores[bestPage][0] >= multiplayerQuestions * unlockedCount / galleryCount)
                        {
                            bodyText = bodyText + "\n\n" + GameMidlet.getText(23);
                            unlockedCount++;
                            saveProgress();
                        }
                    }
                    // Earlier mode 5 passes name the worst page, which is dropped when the player
                    // continues.
                    if(gameMode == 5 && pageNumber < pageTotal - 1)
                    {
                        dialogTitle = GameMidlet.getText(32);
                        bodyText = GameMidlet.getText(4) + "\n\n" + GameMidlet.getText(34) + " " + worstPage + "\n\n"
                                + GameMidlet.getText(3);
                    }
                } else
                {
                    // Page result: the first page counts time and score like mode 3, later pages
                    // show the target (best so far) and the score; small targets on the first page
                    // wait longer, as in mode 1.
                    showButtons = true;
                    countdown = 6;
                    if(pageCursor > 1)
                    {
                        buttonKindList[0] = 2;
                        buttonKindList[1] = 3;
                    } else
                    {
                        buttonKindList[0] = 0;
                        buttonKindList[1] = 3;
                        if(targetScore < 4)
                            countdown += (4 - targetScore) * 6;
                    }
                    showBack = false;
                    showBody = true;
                    dialogTitle = GameMidlet.getText(32);
                    bodyText = GameMidlet.getText(7);
                    dialogOk = true;
                    flashCount = 0;
                    buttonIcon = 20;
                    timeDisplay = timeLeft;
                    delayTicks = 0;
                    pendingContinue = false;
                }
            }
            // Unlock notice; confirming it returns to mode 1 and its next intro.
            if(gameMode == 6)
            {
                showButtons = false;
                showBack = true;
                showBody = true;
                dialogOk = false;
                delayTicks = 100;
                dialogTitle = GameMidlet.getText(24);
                bodyText = GameMidlet.getText(25);
                dialogHint = false;
            }
            // Final notice after the last level, with text 11 added when high scores are on.
            if(gameMode == 7)
            {
                showButtons = false;
                showBack = true;
                showBody = true;
                dialogOk = false;
                delayTicks = 100;
                dialogTitle = GameMidlet.getText(8);
                bodyText = GameMidlet.getText(10);
                if(highScoreFlag)
                    bodyText = bodyText + " " + GameMidlet.getText(11);
                dialogHint = false;
            }
            // Counted results start from 0; other dialogs show the score at once.
            if(dialogOk)
                displayedScore = 0;
            else
                displayedScore = score;
            new Loader(GameMidlet.gameCanvas, 3, -1);
            break;

        case 97:
            GameMidlet.releaseAllSounds();
            GameMidlet.playAction(2);
            break;

        // Lays out the dialog top to bottom: title band, counter block, continue sprite and body
        // box, with leftover height split into gaps.
        case 98:
            titleY = 0;
            topHeight = 0;
            middleHeight = 0;
            bodyHeight = 0;
            bottomBarHeight = 0;
            sectionCount = 0;
            titleY = (short)(GameMidlet.fontHeight(2) + 1 * scaleBase / scaleDivisor + GameMidlet.spriteData[925]);
            bottomBarHeight = GameMidlet.spriteData[945];
            if(showButtons)
            {
                topHeight = GameMidlet.spriteData[175];
                // Centres the counter block: the icon, the counter sprite, five digit widths of
                // sprite 100 and 12 scaled pixels of spacing.
                leftX = (short)((width - GameMidlet.spriteData[174] - GameMidlet.spriteData[974] - 5 * GameMidlet.spriteData[1004] - 12 * scaleBase / scaleDivisor) / 2);
                sectionCount++;
            }
            if(showBack)
            {
                middleHeight = GameMidlet.spriteData[225];
                sectionCount++;
            }
            if(showBody)
            {
                bodyHeight = (short)(GameMidlet.fontHeight(2) + GameMidlet.spriteData[165]);
                spacerStyle = new int[3];
                bodyStyle = new int[7];
                bodyStyle[0] = 1;
                bodyStyle[4] = 0;
                bodyStyle[3] = 2;
                bodyStyle[5] = colors[23];
                bodyStyle[6] = colors[23];
                bodyPad = (short)(2 * scaleBase / scaleDivisor);
                bodyWidth = (short)(width - GameMidlet.spriteData[164] - 2 * bodyPad);
                bodyBoxHeight = GameMidlet.fontHeight(2);
            }
            // Height between the title band and the bottom bar, minus the sections' own heights.
            freeHeight = (short)(height - titleY - bottomBarHeight);
            usedHeight = (short)(0 + topHeight + middleHeight + bodyHeight + 0);
            freeHeight -= usedHeight;
            // The body takes 5/6 of what is left and the rest becomes gaps. E.g. 200 spare pixels
            // add 166 to the body and leave 34; with two sections the gap is 34 / 3 = 11.
            if(showBody)
            {
                if(freeHeight > 0)
                {
                    bodyHeight += freeHeight * 5 / 6;
                    bodyBoxHeight += freeHeight * 5 / 6;
                    freeHeight -= (short)(freeHeight * 5 / 6);
                }
                bodyBox = null;
                // Arrow sprite 99 reserves room for scroll arrows in the body box.
                bodyBox = createTextBox(bodyWidth, bodyBoxHeight, 0, 99);
                addTextItem(bodyBox, bodyText, bodyStyle);
                if(dialogHint)
                {
                    // A spacer item puts the level name 6 pixels below the text at the default
                    // scale.
                    byte spacing = (byte)(4 * scaleBase / scaleDivisor);
                    addTextItem(bodyBox, new Byte(spacing), spacerStyle);
                    // dialogHint is only set for a non-zero currentLevel, so the text id stays at 132
                    // or above.
                    String levelName = GameMidlet.getText(132 + currentLevel - 1);
                    if(useIcons)
                    {
                        bulletLabel = new IconLabel((short)25, levelName);
                        addTextItem(bodyBox, bulletLabel, iconStyle);
                    } else
                    {
                        addTextItem(bodyBox, levelName, bodyStyle);
                    }
                }
            }
            // One gap above each shown section plus one below the last.
            sliceGap = (short)(freeHeight / (sectionCount + 1));
            marginY = (short)(1 * scaleBase / scaleDivisor);
            sectionTop = (short)(marginY + titleY);
            buttonY = (short)(sectionTop + 0);
            if(showButtons)
                buttonY += sliceGap;
            backY = (short)(buttonY + topHeight);
            if(showBack)
                backY += sliceGap;
            bodyY = (short)(backY + middleHeight);
            // Layout done; the painted dialog state takes over.
            enterScreen(97);
            break;

        // Opens the gallery on galleryPosition, resetting both scroll axes; loadResources step 4
        // marks the gallery sprites and the selected picture.
        case 112:
            scrollCurrent = 0;
            scrollOffset = 0;
            scrollXCurrent = 0;
            scrollXOffset = 0;
            playEnterSound = true;
            fitWidth = width;
            fitHeight = height;
            selectedPictureSprite = getGallerySprite(galleryPosition);
            lockedPictureSprite = getGallerySprite((short)0);
            new Loader(GameMidlet.gameCanvas, 4, -1);
            break;

        // playEnterSound is true only when the gallery was opened through 112, so paging through
        // 116 keeps the music running.
        case 113:
            if(playEnterSound)
                GameMidlet.releaseAllSounds();
            if(playEnterSound)
                GameMidlet.playAction(6);
            break;

        // The scrolling viewport is needed only for an unlocked picture larger than the screen on
        // either axis; otherwise the picture is centred.
        case 114:
            topBarHeight = (short)(GameMidlet.spriteData[935] + GameMidlet.spriteData[925]);
            bottomBarHeight = GameMidlet.spriteData[945];
            visibleHeight = (short)(height - topBarHeight - bottomBarHeight);
            if(GameMidlet.spriteData[selectedPictureSprite * 10 + 5] <= fitHeight && GameMidlet.spriteData[selectedPictureSprite * 10 + 4] <= fitWidth || galleryPosition >= unlockedCount)
            {
                pictureScrollable = false;
            } else
            {
                pictureScrollable = true;
                dialogWidth = width - 40;
                dialogHeight = height - 40 - bottomBarHeight - topBarHeight;
            }
            if(!pictureScrollable)
            {
                headerY = (short)(3 * scaleBase / scaleDivisor);
                headerHeight = GameMidlet.spriteData[selectedPictureSprite * 10 + 5];
            }
            enterScreen(113);
            break;

        // Paging to another gallery picture: same reset as 112 but without restarting music;
        // loadResources step 5 marks the new picture.
        case 116:
            scrollCurrent = 0;
            scrollOffset = 0;
            scrollXCurrent = 0;
            scrollXOffset = 0;
            playEnterSound = false;
            fitWidth = width;
            fitHeight = height;
            selectedPictureSprite = getGallerySprite(galleryPosition);
            new Loader(GameMidlet.gameCanvas, 5, -1);
            break;

        // High-score screen setup: reset scroll, then loadResources step 6.
        case 128:
            scrollCurrent = 0;
            scrollOffset = 0;
            scrollXCurrent = 0;
            scrollXOffset = 0;
            new Loader(GameMidlet.gameCanvas, 6, -1);
            break;

        // Lays out the name entry (subState 0) or the score lists (subState 1) inside the panel
        // between the bars.
        case 131:
            topBarHeight = (short)(GameMidlet.fontHeight(2) + 1 * scaleBase / scaleDivisor + GameMidlet.spriteData[925]);
            bottomBarHeight = GameMidlet.spriteData[945];
            panelHeight = (short)(height - topBarHeight - bottomBarHeight);
            bodyHeight = (short)(GameMidlet.fontHeight(2) + GameMidlet.spriteData[165]);
            bodyStyle = new int[7];
            bodyStyle[0] = 1;
            bodyStyle[4] = 0;
            bodyStyle[3] = 2;
            bodyStyle[5] = colors[23];
            bodyStyle[6] = colors[23];
            if(subState == 0)
            {
                // Four codes are allocated but only three letters are edited and drawn.
                nameChars = new short[4];
                // As many sprite 29 dots as fit across the width, each starting at a random frame
                // so they animate out of step; dotsX centres the row.
                packDotCount = (short)(width / GameMidlet.spriteData[294]);
                packDotsState = new short[packDotCount];
                for(short dot = 0; dot < packDotCount; dot++)
                    packDotsState[dot] = (short)GameMidlet.randomInt(GameMidlet.spriteData[291]);
                dotsX = (short)((width - packDotCount * GameMidlet.spriteData[294]) / 2);
                // Letter block: three sprite 28 widths plus the frame border and two sprite 99
                // arrows; its height adds an arrow above and below.
                keyboardHeight = (short)(GameMidlet.spriteData[285] + 2 * GameMidlet.spriteData[995] + GameMidlet.spriteData[165]);
                keyboardWidth = (short)(3 * GameMidlet.spriteData[284] + GameMidlet.spriteData[164] + 2 * GameMidlet.spriteData[994]);
                keyboardX = (short)((width - keyboardWidth) / 2);
                dotsHeight = GameMidlet.spriteData[295];
                hintBoxX = (short)(4 * scaleBase / scaleDivisor);
                hintBoxWidth = (short)(width - 2 * hintBoxX);
                bodyText = GameMidlet.getText(29);
                // A ranking score adds its place, slot + 1, to the prompt.
                if(newScoreFlag == 1)
                    bodyText = bodyText + " " + GameMidlet.getText(30) + " " + (newScoreSlot + 1);
                hintBoxHeight = (short)(GameMidlet.wrapText(bodyText, fonts[bodyStyle[3]], hintBoxWidth - GameMidlet.spriteData[164], 0).length * GameMidlet.fontHeight(2) + GameMidlet.spriteData[165]);
                bodyBox = null;
                bodyBox = createTextBox(hintBoxWidth - GameMidlet.spriteData[164], hintBoxHeight, 0, 0);
                addTextItem(bodyBox, bodyText, bodyStyle);
                // Fit test for dots, letters, a 6-pixel gap and the hint box. If they overflow,
                // the dots are dropped; if they still overflow, the hint box goes too. Spare
                // height becomes 4, 3 or 2 gaps, e.g. 40 spare pixels with everything shown gives
                // gaps of 10.
                usedHeight = (short)(keyboardHeight + 4 * scaleBase / scaleDivisor + dotsHeight + hintBoxHeight);
                freeHeight = (short)(panelHeight - usedHeight);
                showDots = true;
                showHintBox = true;
                if(freeHeight < 0)
                {
                    showDots = false;
                    dotsHeight = 0;
                    usedHeight = (short)(keyboardHeight + 4 * scaleBase / scaleDivisor + dotsHeight + hintBoxHeight);
                    freeHeight = (short)(panelHeight - usedHeight);
                    if(freeHeight < 0)
                    {
                        showHintBox = false;
                        hintBoxHeight = 0;
                        usedHeight = (short)(keyboardHeight + 4 * scaleBase / scaleDivisor + dotsHeight + hintBoxHeight);
                        freeHeight = (short)(panelHeight - usedHeight);
                        sliceGap = (short)(freeHeight / 2);
                        dotsY = topBarHeight;
                        keyboardY = (short)(dotsY + dotsHeight + sliceGap);
                        hintBoxY = (short)(keyboardY + keyboardHeight + 2 * scaleBase / scaleDivisor);
                    } else
                    {
                        sliceGap = (short)(freeHeight / 3);
                        dotsY = topBarHeight;
                        keyboardY = (short)(dotsY + dotsHeight + sliceGap);
                        hintBoxY = (short)(keyboardY + keyboardHeight + 2 * scaleBase / scaleDivisor + sliceGap);
                    }
                } else
                {
                    sliceGap = (short)(freeHeight / 4);
                    dotsY = (short)(sliceGap + topBarHeight);
                    keyboardY = (short)(dotsY + dotsHeight + sliceGap);
                    hintBoxY = (short)(keyboardY + keyboardHeight + 2 * scaleBase / scaleDivisor + sliceGap);
                }
                keyboardRow = 0;
            }
            // Score lists: history block first, ranked block below; a block that is switched off
            // gets a negative header height and zero row step so it takes almost no room.
            if(subState == 1)
            {
                // historyCount is one past the last history slot in use, and at least 1.
                historyCount = 1;
                for(short slot = 0; slot < maxScores; slot++)
                {
                    if(topScoreTimes[slot + topScoreCount] != 0)
                        historyCount = (short)(slot + 1);
                }
                if(quickGameEnabled)
                {
                    scoreRowHeightA = (short)(GameMidlet.fontHeight(2) + GameMidlet.spriteData[165]);
                    scoreRowStep = (short)(GameMidlet.spriteData[285] + GameMidlet.spriteData[955] + 3 * scaleBase / scaleDivisor);
                } else
                {
                    scoreRowHeightA = (short)(-2 * scaleBase / scaleDivisor);
                    scoreRowStep = 0;
                }
                if(campaignEnabled)
                {
                    historyRowHeight = (short)(GameMidlet.fontHeight(2) + GameMidlet.spriteData[165]);
                    historyRowStep = (short)(GameMidlet.spriteData[285] + 2 * scaleBase / scaleDivisor);
                } else
                {
                    historyRowHeight = (short)(-2 * scaleBase / scaleDivisor);
                    historyRowStep = 0;
                }
                // Stacks history header, history rows, ranked header and ranked rows with 3-pixel
                // gaps; listEnd is the total content height used for scrolling.
                historyRowY = (short)(2 * scaleBase / scaleDivisor);
                historyRowStart = (short)(historyRowY + historyRowHeight + 2 * scaleBase / scaleDivisor);
                scoreRowY = (short)(historyRowStart + historyCount * historyRowStep + 2 * scaleBase / scaleDivisor);
                scoreRowEnd = (short)(scoreRowY + scoreRowHeightA + 2 * scaleBase / scaleDivisor);
                listEnd = (short)(scoreRowEnd + topScoreCount * scoreRowStep + 2 * scaleBase / scaleDivisor);
            }
            enterScreen(132);
            break;

        case 132:
            GameMidlet.releaseAllSounds();
            GameMidlet.playAction(6);
            break;

        default:
            break;
        }
    }

    /**
     * Hook run before every state change; every state falls to the default and returns.
     */
    public void leaveScreen()
    {
        switch(state)
        {
        default:
            return;
        }
    }

    /**
     * Advances the current state by one tick; run calls it only while not paused and while no menu
     * is open, unless the menu flags allow it with bit 1.
     */
    public void tickScreen()
    {
        switch(state)
        {
        // Loads one splash image every 3 seconds, or at once when lastLoadMillis is 0. Images 0 to
        // 2 are /s00.png to /s02.png; at index 3 the series ends, no image is left on screen and
        // Loader step 1 starts.
        case 1:
            if(System.currentTimeMillis() < lastLoadMillis + 3000L && lastLoadMillis != 0L)
                break;
            lastLoadMillis = System.currentTimeMillis();
            try
            {
                if(imageIndex == 3)
                {
                    new Loader(GameMidlet.gameCanvas, 1, 516);
                    image = null;
                    imageLoaded = true;
                    break;
                }
                if(imageIndex < 3)
                {
                    image = Image.createImage("/s0" + imageIndex + "." + "png");
                    imageLoaded = true;
                } else
                {
                    image = Image.createImage("/s" + imageIndex + "." + "png");
                    imageLoaded = true;
                }
                imageIndex++;
            }
            catch(Exception e)
            {
                // A failed image is skipped: the number still advances and the timer is cleared so
                // the next one is tried on the next tick.
                imageIndex++;
                imageLoaded = false;
                image = null;
                lastLoadMillis = 0L;
            }
            break;

        // Second splash series; numbers below 10 get a leading zero. A failed load beyond image 6
        // leaves for state 4 and opens menu 13.
        case 2:
            if(System.currentTimeMillis() < lastLoadMillis + 3000L && lastLoadMillis != 0L)
                break;
            lastLoadMillis = System.currentTimeMillis();
            try
            {
                if(imageIndex < 10)
                    image = Image.createImage("/s0" + imageIndex + "." + "png");
                else
                    image = Image.createImage("/s" + imageIndex + "." + "png");
                imageIndex++;
            }
            catch(Exception e)
            {
                imageIndex++;
                imageLoaded = false;
                image = null;
                lastLoadMillis = 0L;
                if(imageIndex > 6)
                {
                    enterScreen(4);
                    GameMidlet.enterMenu(13);
                    GameMidlet.enableInput();
                }
            }
            break;

        // Exit state: closes the MIDlet on its first tick.
        case 3:
            GameMidlet.midlet.destroyApp(false);
            break;

        // Question setup hands over to the question screen on the first tick.
        case 80:
            enterScreen(81);
            break;

        // Question tick: talking comes first, then idle blinks and item flashes; the clock, the
        // post-answer delay and list scrolling run every tick.
        case 81:
        {
            if(talkTimer > 0)
            {
                talkTimer--;
            } else
            {
                // About one tick in ten shows the blink frame.
                if(GameMidlet.randomInt(10) == 0)
                    blinkOn = true;
                else
                    blinkOn = false;
                if(flashTimer > 0)
                    flashTimer--;
                if(itemCount > 0)
                {
                    if(spawnTimer > 0)
                    {
                        spawnTimer--;
                    } else
                    {
                        // New flash: the next one comes in 40 to 80 ticks, and one of the loaded
                        // item sprites is picked.
                        spawnTimer = (short)GameMidlet.randomRange(40, 80);
                        flashTimer = flashDuration;
                        pickedValue = (short)GameMidlet.randomInt(itemCount);
                        if(pickedValue == 0)
                            pickedSprite = 10;
                        if(pickedValue == 1)
                            pickedSprite = 11;
                        if(pickedValue == 2)
                            pickedSprite = 12;
                        if(pickedValue == 3)
                            pickedSprite = 13;
                        if(pickedValue == 4)
                            pickedSprite = 14;
                    }
                }
            }
            // The clock stops once answered or with cheatStopClock; at 0 the asked count is set to
            // maxItems so nextQuestion ends the round.
            if(timeLeft > 0)
            {
                if(!answered && !cheatStopClock)
                    timeLeft--;
            } else
            {
                questionsAsked = maxItems;
                nextQuestion();
            }
            // With hintLevel 0 the next question follows 8 ticks after answering; otherwise 40
            // ticks leave time for the marks and the star animation.
            if(answered)
            {
                animFrame++;
                if(animFrame > 8 && hintLevel == 0)
                    nextQuestion();
                if(animFrame > 40 && hintLevel != 0)
                    nextQuestion();
            }
            // When the cursor moved onto an answer row, the ticker box is rebuilt with that
            // answer, or text 39 for the confirm row, and set to move 4 pixels per paint. Rows at
            // or above the text pages leave the box as it was.
            short row = selectedRow;
            if(!hasItem)
                row++;
            if(scrollPending && row > 0)
            {
                short answerRow = (short)(row - textPages);
                if(answerRow > 0)
                {
                    listBox = null;
                    listBox = createTextBox(listWidth, listHeight, 5, 0);
                    if(answerRow <= choiceCount)
                    {
                        listText = GameMidlet.getText(answerTextIds[answerRow - 1]);
                        if(cheatPackShow)
                            listText = listText + " >>> Pack:" + questionTable[packIndex][questionIndex][2 + answerRow - 1] / 500
                                    + " No:" + (questionTable[packIndex][questionIndex][2 + answerRow - 1] % 500 + 1);
                    } else
                    {
                        listText = GameMidlet.getText(39);
                    }
                    if(fonts[2].stringWidth(listText) > listWidth)
                        listText = listText + "   ";
                    addTextItem(listBox, listText, listStyle);
                    scrollPending = false;
                    setTextOffset(listBox, 4, 0);
                }
            }
            // Scroll target by row: 0 the top, 1 the question text, each further text page one
            // screen lower but capped at contentEnd on the last, and answer rows one rowHeight
            // each past contentEnd. E.g. contentEnd 180, rowHeight 23, no text pages and row 3
            // give 180 + 23 * 2 = 226.
            short visibleRow = selectedRow;
            if(!hasItem)
                visibleRow++;
            if(visibleRow == 0)
                scrollOffset = 0;
            if(visibleRow == 1)
                scrollOffset = (short)(contentHeight - padding);
            if(visibleRow <= 1 + textPages && textPages > 0)
            {
                scrollOffset = (short)(contentHeight - padding + visibleHeight * (visibleRow - 1));
                if(visibleRow == 1 + textPages && scrollOffset > contentEnd)
                    scrollOffset = contentEnd;
            }
            if(visibleRow > 1 + textPages)
                scrollOffset = (short)(contentEnd + rowHeight * (visibleRow - 1 - textPages));
            // Clamped so the view never passes the bottom of the content or goes above the top.
            if(scrollOffset > contentBottom - visibleHeight)
                scrollOffset = (short)(contentBottom - visibleHeight);
            if(scrollOffset < 0)
                scrollOffset = 0;
            // Eases halfway each tick with integer division, e.g. from 0 toward 40 the view moves
            // 20, 30, 35, 37, 38, 39.
            if(scrollOffset < scrollCurrent)
                scrollCurrent += (scrollOffset - scrollCurrent) / 2;
            if(scrollOffset > scrollCurrent)
                scrollCurrent += (scrollOffset - scrollCurrent) / 2;
            break;
        }

        // Zoomed picture: both axes ease toward the offsets handleInput sets.
        case 83:
            if(scrollOffset < scrollCurrent)
                scrollCurrent += (scrollOffset - scrollCurrent) / 2;
            if(scrollOffset > scrollCurrent)
                scrollCurrent += (scrollOffset - scrollCurrent) / 2;
            if(scrollXOffset < scrollXCurrent)
                scrollXCurrent += (scrollXOffset - scrollXCurrent) / 2;
            if(scrollXOffset > scrollXCurrent)
                scrollXCurrent += (scrollXOffset - scrollXCurrent) / 2;
            break;

        // Dialog setup hands over to the painted dialog after one tick.
        case 96:
            enterScreen(97);
            break;

        // Result dialog: blink the continue sprite, advance the delay, then run the score
        // count-up.
        case 97:
            if(showBack)
            {
                blinkPhase++;
                // blinkPhase runs 0 to 2 * spriteData[221] - 1, and painting shows frame
                // blinkPhase / 2, so each frame of sprite 22 holds two ticks.
                if(blinkPhase == GameMidlet.spriteData[221] * 2)
                    blinkPhase = 0;
            }
            if(delayTicks > 0)
            {
                // A shown outcome climbs from 1 to 100 and stays there; the count-up below runs
                // only while it is 0.
                if(delayTicks < 100)
                    delayTicks++;
                if(delayTicks == 20)
                {
                }
            }
            if(flashCount > 0)
                flashCount--;
            // Count-up: wait countdown ticks, then raise displayedScore by one. Waits stretch near
            // the target: 6 normally, a random 6 to 14 three below it, 14 minus up to 6 two below,
            // and 14 one below.
            if(delayTicks == 0 && showButtons && dialogOk)
            {
                if(pendingContinue)
                    countdown = 0;
                if(countdown > 0)
                {
                    countdown--;
                    break;
                }
                // Once displayedScore equals score, the branches below show the outcome once and
                // set delayTicks to 1, which stops the count-up.
                if(displayedScore <= score)
                {
                    if(displayedScore < score)
                    {
                        displayedScore++;
                        if(displayedScore == 1)
                            GameMidlet.playAction(7);
                        countdown = 6;
                        if(displayedScore == targetScore - 3)
                            countdown = (short)GameMidlet.randomRange(6, 14);
                        if(displayedScore == targetScore - 2)
                            countdown = (short)(14 - GameMidlet.randomInt(6));
                        if(displayedScore == targetScore - 1)
                            countdown = 14;
                        flashCount = GameMidlet.spriteData[241];
                    }
                    // Mode 3 outcome by thirds of maxItems: below a third sprite 19, sound 11 and
                    // vibration; below two thirds sprite 17; otherwise sprite 18. E.g. with 12
                    // questions the bands are 0 to 3, 4 to 7 and 8 to 12.
                    if(gameMode == 3 && displayedScore == score)
                    {
                        if(displayedScore < maxItems / 3)
                        {
                            buttonIcon = 19;
                            GameMidlet.playAction(11);
                            if(GameMidlet.isSettingOn(4))
                                Display.getDisplay(midlet).vibrate(750);
                        }
                        if(displayedScore >= maxItems / 3 && displayedScore < maxItems * 2 / 3)
                        {
                            buttonIcon = 17;
                            GameMidlet.playAction(10);
                        }
                        if(displayedScore >= maxItems * 2 / 3)
                        {
                            buttonIcon = 18;
                            GameMidlet.playAction(9);
                        }
                        // One of nine texts from 147 by score share, e.g. 7 of 10 gives 147 + 56 /
                        // 10 = 152 and 10 of 10 gives 155.
                        bodyText = GameMidlet.getText(147 + displayedScore * 8 / maxItems);
                        // The unlock bar rises with each unlock: with 20 questions, 3 of 10
                        // entries unlocked, the score must reach 20 * 3 / 10 = 6.
                        if(!campaignEnabled && unlockFlag && galleryCount > unlockedCount && score >= quickGameQuestions * unlockedCount / galleryCount)
                        {
                            bodyText = bodyText + "\n\n" + GameMidlet.getText(23);
                            unlockedCount++;
                            saveProgress();
                        }
                        bodyBox = null;
                        bodyBox = createTextBox(bodyWidth, bodyBoxHeight, 0, 99);
                        addTextItem(bodyBox, bodyText, bodyStyle);
                        // E.g. score 9 with 754 ticks left packs as 9 << 16 plus 75 seconds.
                        newScoreValue = (score << 16) + timeLeft / 10;
                        if(newScoreValue > topScoreTimes[topScoreCount - 1] && highScoreFlag)
                        {
                            // Scans from the last ranked slot upward, so newScoreSlot ends at the
                            // highest rank the value beats; with packed values ranked 50, 40, 30,
                            // 20, 10, a new 35 lands in slot 2.
                            for(short slot = (short)(topScoreCount - 1); slot >= 0; slot--)
                            {
                                if(newScoreValue > topScoreTimes[slot])
                                    newScoreSlot = slot;
                            }
                            newScoreFlag = 1;
                            bodyText = "\n" + GameMidlet.getText(31);
                            addTextItem(bodyBox, bodyText, bodyStyle);
                        } else
                        {
                            // Out of range, so the confirm handler skips name entry.
                            newScoreSlot = topScoreCount + 1;
                        }
                        delayTicks = 1;
                    }
                    // Mode 1 outcome: ending below the target shows failure; passing the target
                    // shows the cleared text and the new level name.
                    if(gameMode == 1)
                    {
                        if(displayedScore == score && score < targetScore)
                        {
                            buttonIcon = 19;
                            delayTicks = 1;
                            bodyText = GameMidlet.getText(9);
                            bodyBox = null;
                            bodyBox = createTextBox(bodyWidth, bodyBoxHeight, 0, 99);
                            addTextItem(bodyBox, bodyText, bodyStyle);
                            GameMidlet.playAction(11);
                            if(GameMidlet.isSettingOn(4))
                                Display.getDisplay(midlet).vibrate(1000);
                        }
                        // Fires as the count passes the target even if the score is higher; the
                        // last check then stops the count at the score.
                        if(displayedScore == targetScore)
                        {
                            buttonIcon = 18;
                            bodyText = GameMidlet.getText(12) + " " + GameMidlet.getText(33);
                            bodyBox = null;
                            bodyBox = createTextBox(bodyWidth, bodyBoxHeight, 0, 99);
                            addTextItem(bodyBox, bodyText, bodyStyle);
                            byte spacing = (byte)(4 * scaleBase / scaleDivisor);
                            addTextItem(bodyBox, new Byte(spacing), spacerStyle);
                            String levelName = GameMidlet.getText(132 + currentLevel - 1);
                            if(useIcons)
                            {
                                bulletLabel = new IconLabel((short)25, levelName);
                                addTextItem(bodyBox, bulletLabel, iconStyle);
                            } else
                            {
                                addTextItem(bodyBox, levelName, bodyStyle);
                            }
                            GameMidlet.playAction(9);
                        }
                        if(displayedScore == score && score >= targetScore)
                            delayTicks = 1;
                    }
                    // The rest of the outcome code is for modes 4 and 5 only.
                    if(gameMode != 4 && gameMode != 5)
                        break;
                    // First page of a pass always succeeds: text 124, or 125 + page - 1 for later
                    // pages, and it becomes bestPage.
                    if(pageCursor == 1)
                    {
                        if(displayedScore == score)
                        {
                            buttonIcon = 18;
                            if(currentPage == 1)
                                bodyText = GameMidlet.getText(124);
                            else
                                bodyText = GameMidlet.getText(125 + (currentPage - 1));
                            bodyBox = null;
                            bodyBox = createTextBox(bodyWidth, bodyBoxHeight, 0, 99);
                            addTextItem(bodyBox, bodyText, bodyStyle);
                            delayTicks = 1;
                            bestPage = currentPage;
                            GameMidlet.playAction(9);
                        }
                        break;
                    }
                    // A later page below the best: in mode 5 a page that is not the worst survives
                    // with sprite 17 and text 2; otherwise it fails with sprite 19, sound 11 and
                    // vibration.
                    if(displayedScore == score && score < targetScore)
                    {
                        bodyText = GameMidlet.getText(120) + " " + GameMidlet.getText(125 + bestPage - 1);
                        if(gameMode == 5 && currentPage != worstPage)
                        {
                            buttonIcon = 17;
                            bodyText = bodyText + " " + GameMidlet.getText(2);
                            GameMidlet.playAction(10);
                        } else
                        {
                            buttonIcon = 19;
                            GameMidlet.playAction(11);
                            if(GameMidlet.isSettingOn(4))
                                Display.getDisplay(midlet).vibrate(1000);
                        }
                        bodyBox = null;
                        bodyBox = createTextBox(bodyWidth, bodyBoxHeight, 0, 99);
                        delayTicks = 1;
                        addTextItem(bodyBox, bodyText, bodyStyle);
                    }
                    // Tying the best score (or reaching 1 when the best is 0): slower than the
                    // best shows text 130, otherwise text 122.
                    if(displayedScore == targetScore || displayedScore == 1 && targetScore == 0)
                    {
                        if(bestTime > timeLeft && score <= targetScore)
                        {
                            buttonIcon = 17;
                            bodyText = GameMidlet.getText(130) + " " + GameMidlet.getText(125 + bestPage - 1);
                            GameMidlet.playAction(10);
                        } else
                        {
                            buttonIcon = 18;
                            bodyText = GameMidlet.getText(122);
                            GameMidlet.playAction(9);
                        }
                        bodyBox = null;
                        bodyBox = createTextBox(bodyWidth, bodyBoxHeight, 0, 99);
                        addTextItem(bodyBox, bodyText, bodyStyle);
                    }
                    if(displayedScore == score && score >= targetScore)
                        delayTicks = 1;
                }
            }
            break;

        // Gallery viewport eases like the zoomed picture.
        case 115:
            if(scrollOffset < scrollCurrent)
                scrollCurrent += (scrollOffset - scrollCurrent) / 2;
            if(scrollOffset > scrollCurrent)
                scrollCurrent += (scrollOffset - scrollCurrent) / 2;
            if(scrollXOffset < scrollXCurrent)
                scrollXCurrent += (scrollXOffset - scrollXCurrent) / 2;
            if(scrollXOffset > scrollXCurrent)
                scrollXCurrent += (scrollXOffset - scrollXCurrent) / 2;
            break;

        case 132:
            // Name entry only animates its dots; the score lists ease their scroll instead.
            if(subState == 0)
            {
                for(short dot = 0; dot < packDotCount; dot++)
                {
                    packDotsState[dot]++;
                    if(packDotsState[dot] == GameMidlet.spriteData[291])
                        packDotsState[dot] = 0;
                }
                break;
            }
            if(scrollOffset < scrollCurrent)
                scrollCurrent += (scrollOffset - scrollCurrent) / 2;
            if(scrollOffset > scrollCurrent)
                scrollCurrent += (scrollOffset - scrollCurrent) / 2;
            if(scrollXOffset < scrollXCurrent)
                scrollXCurrent += (scrollXOffset - scrollXCurrent) / 2;
            if(scrollXOffset > scrollXCurrent)
                scrollXCurrent += (scrollXOffset - scrollXCurrent) / 2;
            break;

        default:
            break;
        }
    }

    /**
     * Draws either the pause overlay or the current state, then any open menu on top; a state
     * stays visible under a menu only when the menu flags have bit 2 set.
     */
    public void paintScreen(Graphics graphics)
    {
        GameMidlet.setClipRect(graphics, 0, 0, width, height);
        if(paused && dialog == null)
        {
            paintFlags |= 0x40000000;
            if((paintFlags & 0x40000000) != 0)
            {
                graphics.setColor(colors[0]);
                graphics.fillRect(0, 0, width, height);
                GameMidlet.drawText(graphics, width / 2, height / 2 - GameMidlet.fontHeight(1) / 2, GameMidlet.getText(95), 1, 1, 0, colors[10], 0);
                GameMidlet.drawText(graphics, width / 2, height / 2 + GameMidlet.fontHeight(1) / 2,
                        GameMidlet.getText(115) + " " + GameMidlet.getText(45), 1, 1, 0, colors[10], 0);
                // After an accepted code, odd values of cheatDisplayFrames fill the screen white,
                // so the overlay flashes for a few frames.
                if(cheatDisplayFrames > 0)
                {
                    cheatDisplayFrames--;
                    if(cheatDisplayFrames % 2 == 1)
                    {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(0, 0, width, height);
                    }
                }
                paintFlags &= 0xbfffffff;
            }
        } else
        {
            // Without a menu (menuId -1 or inactive) the state is always painted.
            if(!GameMidlet.inputEnabled || GameMidlet.menuId == -1 || (GameMidlet.menuFlags & 2) != 0)
                paintState(graphics, state);
            if(GameMidlet.inputEnabled && GameMidlet.menuId != -1)
                GameMidlet.drawBackground(graphics, GameMidlet.menuId);
        }
    }

    /**
     * Paints one state's whole frame. Most screens fill a background colour, tile sprite 15 over
     * it, draw their content, then draw the bars and corner buttons on top.
     */
    public void paintState(Graphics graphics, int screen)
    {
        switch(screen)
        {
        case 1:
        case 2:
            // Nothing is drawn until a splash image has loaded; the background comes from a
            // palette slot per image, with a fallback colour when that slot is out of range.
            if(imageLoaded)
            {
                try
                {
                    graphics.setColor(colors[16 + imageIndex - 1]);
                }
                catch(Exception e)
                {
                    graphics.setColor(16777215);
                }
                graphics.fillRect(0, 0, width, height);
                if(image != null)
                    graphics.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;

        // Fixed background with sprite 0 centred.
        case 5:
            graphics.setColor(8521746);
            graphics.fillRect(0, 0, width, height);
            GameMidlet.drawSprite(graphics, width >> 1, height >> 1, 0, 0);
            break;

        // Loading screen for the Loader in dialog.
        case 9:
            if(dialog != null)
            {
                int centerX = width >> 1;
                int y = height >> 1;
                switch(dialog.mode)
                {
                // Mode 1 stacks image /q6, text 112 and the bar around the centre. available is
                // the room from the image top to the screen bottom; if the stack needs more, it
                // moves up by the shortfall, else half the spare widens the gaps. E.g. height 320,
                // image 100 and 14-pixel lines: available 210, needed 158, spacing grows by 26.
                case 1:
                {
                    int lineHeight = fonts[1].getHeight();
                    int imageHeight = 0;
                    int halfImage = 0;
                    int spacing = lineHeight;
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, width, height);
                    graphics.setColor(6916527);
                    try
                    {
                        if(image == null)
                            image = Image.createImage("/q6");
                    }
                    catch(Exception e) { }
                    if(image != null)
                    {
                        imageHeight = image.getHeight();
                        halfImage = image.getHeight() / 2;
                    }
                    int available = halfImage + (height >> 1);
                    int needed = imageHeight + (lineHeight + spacing * 2 + 8 + 4 + 4);
                    if(needed > available)
                        y -= needed - available;
                    else
                        spacing += (available - needed) / 2;
                    if(image != null)
                    {
                        graphics.drawImage(image, centerX, y, Graphics.HCENTER | Graphics.VCENTER);
                        y = y + image.getHeight() / 2 + spacing;
                    }
                    graphics.setColor(0);
                    String message = GameMidlet.getText(112);
                    try
                    {
                        graphics.drawString(message, centerX, y, Graphics.HCENTER | Graphics.TOP);
                        y += lineHeight;
                    }
                    catch(Exception e) { }
                    y += 4;
                    break;
                }

                default:
                {
                    int lineHeight = fonts[1].getHeight();
                    // Other modes fill the screen, except mode 5 which draws only a banner strip
                    // with a line above and below.
                    if(dialog.mode != 5)
                    {
                        graphics.setColor(colors[14]);
                        graphics.fillRect(0, 0, width, height);
                    } else
                    {
                        graphics.setColor(colors[14]);
                        graphics.fillRect(0, y - lineHeight - 0, width, lineHeight + 8 + 0 + 4 + 4);
                        graphics.setColor(colors[32]);
                        graphics.drawLine(0, y - lineHeight - 0, width, y - lineHeight - 0);
                        graphics.drawLine(0, y + 8 + 4 + 3, width, y + 8 + 4 + 3);
                    }
                    try
                    {
                        GameMidlet.drawText(graphics, centerX, y - lineHeight, GameMidlet.getText(112), 1, 1, 1, colors[10], colors[6]);
                    }
                    catch(Exception e) { }
                    y += 4;
                    graphics.setColor(colors[10]);
                    break;
                }
                }
                // The bar is half the screen wide and centred; its fill is (barWidth - 3) *
                // progress / 100, e.g. a 240 pixel screen at 50 gives 117 * 50 / 100 = 58 pixels.
                int progress = dialog.progress;
                if(progress > 100)
                    progress = 100;
                graphics.drawRect(centerX - (width >> 1) / 2, y, width >> 1, 8);
                graphics.fillRect(centerX + 2 - (width >> 1) / 2, y + 2, ((width >> 1) - 3) * progress / 100, 5);
            }
            break;

        // Question screen, drawn in column coordinates shifted by topBarHeight - scrollCurrent.
        case 81:
        {
            GameMidlet.setClipRect(graphics, 0, 0, width, height);
            graphics.setColor(colors[33]);
            graphics.fillRect(0, 0, width, height);
            // Background tiles are drawn only down to the text area, where a solid panel starts.
            for(short column = 0; column <= width / GameMidlet.spriteData[154]; column++)
            {
                for(short tileRow = 0; tileRow <= contentHeight / GameMidlet.spriteData[154]; tileRow++)
                    GameMidlet.drawSprite(graphics, column * GameMidlet.spriteData[154], tileRow * GameMidlet.spriteData[154] + topBarHeight - scrollCurrent, 15, 0);
            }
            if(hasItem)
            {
                GameMidlet.drawSprite(graphics, (width - GameMidlet.spriteData[itemIndex * 10 + 4]) / 2, headerY + topBarHeight - scrollCurrent, itemIndex, 0);
                // Debug overlay shows the picture reference split into band and number over the
                // picture.
                if(cheatPackShow)
                {
                    GameMidlet.applyClip(graphics);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect((width - GameMidlet.spriteData[itemIndex * 10 + 4]) / 2, headerY + topBarHeight - scrollCurrent, GameMidlet.spriteData[itemIndex * 10 + 4], GameMidlet.fontHeight(2));
                    GameMidlet.drawText(graphics, (width - GameMidlet.spriteData[itemIndex * 10 + 4]) / 2 + 2, headerY + topBarHeight - scrollCurrent,
                            "Pack: " + questionTable[packIndex][questionIndex][1] / 500 + " No: "
                            + (questionTable[packIndex][questionIndex][1] % 500 + 1), 2, 0, 1, colors[26], colors[27]);
                }
            }
            graphics.setColor(colors[31]);
            GameMidlet.applyClip(graphics);
            // Panel from the text area down; once scrolled past its top it covers the whole
            // screen.
            if(contentHeight + topBarHeight - scrollCurrent - padding > 0)
                graphics.fillRect(0, contentHeight + topBarHeight - scrollCurrent - padding, width, height + contentHeight + topBarHeight - scrollCurrent - padding);
            else
                graphics.fillRect(0, 0, width, height);
            graphics.setColor(colors[32]);
            graphics.drawLine(0, contentHeight + topBarHeight - scrollCurrent - padding, width, contentHeight + topBarHeight - scrollCurrent - padding);
            GameMidlet.applyClip(graphics);
            // Frame sprite 5 around the text box, widened left to include the character.
            drawTiledArea(graphics, 5, (short)(textBoxX - iconWidth - GameMidlet.spriteData[54] / 2), (short)(contentHeight + topBarHeight - scrollCurrent),
                    (short)(textBoxX + textBoxWidth + GameMidlet.spriteData[54] / 2), (short)(contentHeight + topBarHeight - scrollCurrent + textBoxHeight));
            GameMidlet.applyClip(graphics);
            drawTextBox(graphics, textBox, textBoxX, textBoxY + topBarHeight - scrollCurrent, 20);
            // Character sprite 9 at the text's lower left: while talking, even talkTimer values
            // show frame 2 or 3 (switching every three ticks) and odd ones frame 0; then a flash
            // of the picked item, the blink frame 1, or rest frame 0.
            if(characterEnabled)
            {
                if(talkTimer > 0)
                {
                    if(talkTimer % 2 == 0)
                        GameMidlet.drawSprite(graphics, textBoxX - iconWidth, contentHeight + topBarHeight - scrollCurrent + textBoxHeight - GameMidlet.spriteData[95], 9, 2 + talkTimer / 3 % 2);
                    else
                        GameMidlet.drawSprite(graphics, textBoxX - iconWidth, contentHeight + topBarHeight - scrollCurrent + textBoxHeight - GameMidlet.spriteData[95], 9, 0);
                } else if(flashTimer > 0)
                {
                    // The first and last tick of a flash show frame 0; between them frames 1 and 2
                    // alternate.
                    if(flashTimer != flashDuration && flashTimer != 1)
                        GameMidlet.drawSprite(graphics, textBoxX - iconWidth, contentHeight + topBarHeight - scrollCurrent + textBoxHeight - GameMidlet.spriteData[95], pickedSprite, 1 + flashTimer % 2);
                    else
                        GameMidlet.drawSprite(graphics, textBoxX - iconWidth, contentHeight + topBarHeight - scrollCurrent + textBoxHeight - GameMidlet.spriteData[95], pickedSprite, 0);
                } else if(blinkOn)
                {
                    GameMidlet.drawSprite(graphics, textBoxX - iconWidth, contentHeight + topBarHeight - scrollCurrent + textBoxHeight - GameMidlet.spriteData[95], 9, 1);
                } else
                {
                    GameMidlet.drawSprite(graphics, textBoxX - iconWidth, contentHeight + topBarHeight - scrollCurrent + textBoxHeight - GameMidlet.spriteData[95], 9, 0);
                }
            }
            int extraRows = 0;
            if(multiAnswer)
                extraRows = 1;
            // Answer rows plus the confirm row in multiple choice; selectIndex is the selectedRow
            // value that points at this row.
            for(short row = 0; row < choiceCount + extraRows; row++)
            {
                short rowIndex = row;
                if(hasItem)
                    rowIndex++;
                short selectIndex = (short)(rowIndex + textPages);
                if(row < choiceCount)
                {
                    // Mark frame for sprite 8: 1 for a chosen answer while still answering; after
                    // the reveal 3 for right and chosen, 2 for wrong and chosen, and 4 for a
                    // missed right answer when hintLevel is 2.
                    int mark = 0;
                    if(animFrame <= 8)
                    {
                        if((selectedMask & 1 << row) == 1 << row)
                            mark = 1;
                    } else
                    {
                        if((selectedMask & 1 << row) == 1 << row && (questionTable[packIndex][questionIndex][questionTable[packIndex][questionIndex].length - 1] & 1 << row) == 1 << row)
                            mark = 3;
                        if((selectedMask & 1 << row) == 1 << row && (questionTable[packIndex][questionIndex][questionTable[packIndex][questionIndex].length - 1] & 1 << row) != 1 << row)
                            mark = 2;
                        if((selectedMask & 1 << row) != 1 << row && (questionTable[packIndex][questionIndex][questionTable[packIndex][questionIndex].length - 1] & 1 << row) == 1 << row
                                && hintLevel == 2)
                            mark = 4;
                    }
                    // cheatShowAnswers shows every correct answer as marked right.
                    if(cheatShowAnswers && (questionTable[packIndex][questionIndex][questionTable[packIndex][questionIndex].length - 1] & 1 << row) == 1 << row)
                        mark = 3;
                    GameMidlet.drawSprite(graphics, marginX, listY + topBarHeight + row * rowHeight - scrollCurrent - (GameMidlet.spriteData[85] - (rowHeight - gap)) / 2 - gap, 8, mark);
                    // A star animation plays over right marks for spriteData[241] ticks after the
                    // reveal.
                    if(mark == 3 && animFrame >= 8 && animFrame < 8 + GameMidlet.spriteData[241])
                        GameMidlet.drawSprite(graphics, marginX - (GameMidlet.spriteData[244] - GameMidlet.spriteData[84]) / 2,
                                listY + topBarHeight + row * rowHeight - scrollCurrent - (GameMidlet.spriteData[245] - GameMidlet.spriteData[85]) / 2, 24, animFrame - 8);
                }
                // The selected row uses frame sprite 7 and the ticker box; others use sprite 6 and
                // plain text clipped at the row's right edge.
                if(selectedRow == selectIndex)
                {
                    GameMidlet.applyClip(graphics);
                    drawTiledArea(graphics, 7, (short)(marginX * 2 + GameMidlet.spriteData[84]), (short)(contentEnd + topBarHeight + row * rowHeight - scrollCurrent),
                            (short)(marginX * 2 + listWidth + GameMidlet.spriteData[64] + GameMidlet.spriteData[84]),
                            (short)(contentEnd + topBarHeight + row * rowHeight - scrollCurrent + rowHeight - gap));
                    GameMidlet.applyClip(graphics);
                    drawTextBox(graphics, listBox, marginX * 2 + GameMidlet.spriteData[84] + GameMidlet.spriteData[64] / 2, listY + topBarHeight + row * rowHeight - scrollCurrent, 20);
                } else
                {
                    GameMidlet.applyClip(graphics);
                    drawTiledArea(graphics, 6, (short)(marginX * 2 + GameMidlet.spriteData[84]), (short)(contentEnd + topBarHeight + row * rowHeight - scrollCurrent),
                            (short)(marginX * 2 + listWidth + GameMidlet.spriteData[64] + GameMidlet.spriteData[84]),
                            (short)(contentEnd + topBarHeight + row * rowHeight - scrollCurrent + rowHeight - gap));
                    GameMidlet.applyClip(graphics);
                    graphics.setClip(0, 0, marginX * 2 + listWidth + GameMidlet.spriteData[64] / 2 + GameMidlet.spriteData[84], height);
                    if(row < choiceCount)
                    {
                        if(cheatPackShow)
                            GameMidlet.drawText(graphics, marginX * 2 + GameMidlet.spriteData[84] + GameMidlet.spriteData[64] / 2, listY + topBarHeight + row * rowHeight - scrollCurrent,
                                    GameMidlet.getText(answerTextIds[row]) + " >>> Pack:" + questionTable[packIndex][questionIndex][2 + row] / 500
                                    + " No:" + (questionTable[packIndex][questionIndex][2 + row] % 500 + 1), 2, 0, 1, colors[26], colors[27]);
                        else
                            GameMidlet.drawText(graphics, marginX * 2 + GameMidlet.spriteData[84] + GameMidlet.spriteData[64] / 2, listY + topBarHeight + row * rowHeight - scrollCurrent,
                                    GameMidlet.getText(answerTextIds[row]), 2, 0, 1, colors[26], colors[27]);
                    } else
                    {
                        GameMidlet.drawText(graphics, marginX * 2 + GameMidlet.spriteData[84] + GameMidlet.spriteData[64] / 2, listY + topBarHeight + row * rowHeight - scrollCurrent,
                                GameMidlet.getText(39), 2, 0, 1, colors[26], colors[27]);
                    }
                    GameMidlet.applyClip(graphics);
                }
            }
            paintHud(graphics, true, true, false);
            drawFooter(graphics);
            drawBackButton(graphics);
            drawHelpButton(graphics);
            // Move hints (sprite 99 frames 0 and 1) show only before answering, and only toward
            // rows that exist.
            if(animFrame == 0)
            {
                if(selectedRow > 0)
                    GameMidlet.drawSprite(graphics, width / 2 - GameMidlet.spriteData[994], height - (bottomBarHeight + GameMidlet.spriteData[995]) / 2, 99, 0);
                if(selectedRow < rowCount - 1)
                    GameMidlet.drawSprite(graphics, width / 2, height - (bottomBarHeight + GameMidlet.spriteData[995]) / 2, 99, 1);
            }
            // Debug banner with the pack and item number of the question.
            if(cheatPackShow)
            {
                GameMidlet.applyClip(graphics);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, width, GameMidlet.fontHeight(2));
                GameMidlet.drawText(graphics, 2, 0, "Item from Pack: " + (packIndex + 1) + " No: " + (questionIndex + 1), 2, 0, 1, colors[26], colors[27]);
            }
            break;
        }

        // Zoomed picture in the dialogWidth by dialogHeight viewport: an axis on which the picture
        // is larger follows its scroll offset, a smaller one is centred.
        case 83:
            GameMidlet.setClipRect(graphics, 0, 0, width, height);
            graphics.setColor(colors[33]);
            graphics.fillRect(0, 0, width, height);
            for(short column = 0; column <= width / GameMidlet.spriteData[154]; column++)
            {
                for(short tileRow = 0; tileRow <= height / GameMidlet.spriteData[154]; tileRow++)
                    GameMidlet.drawSprite(graphics, column * GameMidlet.spriteData[154], tileRow * GameMidlet.spriteData[154] + topBarHeight, 15, 0);
            }
            GameMidlet.setClipRect(graphics, (width - dialogWidth) / 2, (height - dialogHeight + topBarHeight - bottomBarHeight) / 2, dialogWidth, dialogHeight);
            if(GameMidlet.spriteData[itemIndex * 10 + 5] - dialogHeight > 0 && GameMidlet.spriteData[itemIndex * 10 + 4] - dialogWidth > 0)
                GameMidlet.drawSprite(graphics, (width - dialogWidth) / 2 - scrollXCurrent, (height - dialogHeight + topBarHeight - bottomBarHeight) / 2 - scrollCurrent, itemIndex, 0);
            if(GameMidlet.spriteData[itemIndex * 10 + 5] - dialogHeight > 0 && GameMidlet.spriteData[itemIndex * 10 + 4] - dialogWidth <= 0)
                GameMidlet.drawSprite(graphics, (width - GameMidlet.spriteData[itemIndex * 10 + 4]) / 2, (height - dialogHeight + topBarHeight - bottomBarHeight) / 2 - scrollCurrent, itemIndex, 0);
            if(GameMidlet.spriteData[itemIndex * 10 + 5] - dialogHeight <= 0 && GameMidlet.spriteData[itemIndex * 10 + 4] - dialogWidth > 0)
                GameMidlet.drawSprite(graphics, (width - dialogWidth) / 2 - scrollXCurrent, (height - GameMidlet.spriteData[itemIndex * 10 + 5] + topBarHeight - bottomBarHeight) / 2, itemIndex, 0);
            if(GameMidlet.spriteData[itemIndex * 10 + 5] - dialogHeight <= 0 && GameMidlet.spriteData[itemIndex * 10 + 4] - dialogWidth <= 0)
                GameMidlet.drawSprite(graphics, (width - GameMidlet.spriteData[itemIndex * 10 + 4]) / 2, (height - GameMidlet.spriteData[itemIndex * 10 + 5] + topBarHeight - bottomBarHeight) / 2, itemIndex, 0);
            GameMidlet.setClipRect(graphics, 0, 0, width, height);
            // Arrows point toward picture still hidden in each direction: frame 0 up, 1 down, 2
            // left, 3 right.
            if(scrollOffset < GameMidlet.spriteData[itemIndex * 10 + 5] - dialogHeight)
                GameMidlet.drawSprite(graphics, (width - GameMidlet.spriteData[994]) / 2, height - bottomBarHeight - GameMidlet.spriteData[995], 99, 1);
            if(scrollXOffset < GameMidlet.spriteData[itemIndex * 10 + 4] - dialogWidth)
                GameMidlet.drawSprite(graphics, width - GameMidlet.spriteData[994], (height - GameMidlet.spriteData[995]) / 2, 99, 3);
            if(scrollOffset > 0)
                GameMidlet.drawSprite(graphics, (width - GameMidlet.spriteData[994]) / 2, topBarHeight, 99, 0);
            if(scrollXOffset > 0)
                GameMidlet.drawSprite(graphics, 0, (height - GameMidlet.spriteData[995]) / 2, 99, 2);
            paintHud(graphics, true, true, false);
            drawFooter(graphics);
            drawBackButton(graphics);
            drawHelpButton(graphics);
            break;

        // Result dialog.
        case 97:
            GameMidlet.setClipRect(graphics, 0, 0, width, height);
            graphics.setColor(colors[34]);
            graphics.fillRect(0, 0, width, height);
            for(short column = 0; column <= width / GameMidlet.spriteData[154]; column++)
            {
                for(short tileRow = 0; tileRow <= height / GameMidlet.spriteData[154]; tileRow++)
                    GameMidlet.drawSprite(graphics, column * GameMidlet.spriteData[154], tileRow * GameMidlet.spriteData[154], 15, 0);
            }
            // Counter rows right of the icon. Kind 0 draws the time as minutes, separator and
            // two-digit seconds, e.g. 754 ticks as 1 and 15, and 605 as 1 and 00; kind 3 the
            // counted score over maxItems; kinds 1 and 2 the target; kind 4 maxItems alone.
            if(showButtons)
            {
                GameMidlet.drawSprite(graphics, leftX, buttonY, buttonIcon, 0);
                short rowY = buttonY;
                for(short button = 0; button < 2; button++)
                {
                    short x = (short)(leftX + GameMidlet.spriteData[buttonIcon * 10 + 4] + 6 * scaleBase / scaleDivisor);
                    if(buttonKindList[button] == 0)
                    {
                        GameMidlet.drawSprite(graphics, x, rowY, 95, 0);
                        GameMidlet.applyClip(graphics);
                        GameMidlet.drawText(graphics, x + GameMidlet.spriteData[954] + 6 * scaleBase / scaleDivisor, rowY + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1005]) / 2,
                                "" + timeDisplay / 600, 99, 0, 100, 0, 0);
                        GameMidlet.drawSprite(graphics, x + GameMidlet.spriteData[954] + 6 * scaleBase / scaleDivisor + GameMidlet.spriteData[1004],
                                rowY + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1015]) / 2, 101, 1);
                        GameMidlet.applyClip(graphics);
                        if(timeDisplay % 600 < 100)
                            GameMidlet.drawText(graphics, x + GameMidlet.spriteData[954] + 6 * scaleBase / scaleDivisor + GameMidlet.spriteData[1004] + GameMidlet.spriteData[1014],
                                    rowY + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1005]) / 2,
                                    "0" + timeDisplay % 600 / 10, 99, 0, 100, 0, 0);
                        else
                            GameMidlet.drawText(graphics, x + GameMidlet.spriteData[954] + 6 * scaleBase / scaleDivisor + GameMidlet.spriteData[1004] + GameMidlet.spriteData[1014],
                                    rowY + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1005]) / 2,
                                    "" + timeDisplay % 600 / 10, 99, 0, 100, 0, 0);
                    }
                    if(buttonKindList[button] == 3)
                    {
                        GameMidlet.drawSprite(graphics, x, rowY, 97, 0);
                        GameMidlet.applyClip(graphics);
                        GameMidlet.drawText(graphics, x + GameMidlet.spriteData[954] + 6 * scaleBase / scaleDivisor, rowY + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1005]) / 2,
                                "" + displayedScore, 99, 0, 100, 0, 0);
                        if(flashCount > 0)
                            GameMidlet.drawSprite(graphics, (GameMidlet.spriteData[1004] - GameMidlet.spriteData[244]) / 2 + x + GameMidlet.spriteData[954] + 6 * scaleBase / scaleDivisor,
                                    (GameMidlet.spriteData[1005] - GameMidlet.spriteData[245]) / 2 + rowY + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1005]) / 2, 24,
                                    GameMidlet.spriteData[241] - flashCount);
                        // The separator follows the score's digits: one digit width for 0 to 9,
                        // two for 10 to 99.
                        GameMidlet.drawSprite(graphics, x + GameMidlet.spriteData[954] + 6 * scaleBase / scaleDivisor + (displayedScore / 10 + 1) * GameMidlet.spriteData[1004],
                                rowY + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1015]) / 2, 101, 0);
                        GameMidlet.applyClip(graphics);
                        GameMidlet.drawText(graphics, x + GameMidlet.spriteData[954] + 6 * scaleBase / scaleDivisor + (displayedScore / 10 + 1) * GameMidlet.spriteData[1004] + GameMidlet.spriteData[1014],
                                rowY + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1005]) / 2,
                                "" + maxItems, 99, 0, 100, 0, 0);
                    }
                    if(buttonKindList[button] == 1 || buttonKindList[button] == 2)
                    {
                        GameMidlet.drawSprite(graphics, x, rowY, 98, 0);
                        GameMidlet.applyClip(graphics);
                        GameMidlet.drawText(graphics, x + GameMidlet.spriteData[984] + 6 * scaleBase / scaleDivisor, rowY + (GameMidlet.spriteData[985] - GameMidlet.spriteData[1005]) / 2,
                                "" + targetScore, 99, 0, 100, 0, 0);
                        if(flashCount > 0 && displayedScore == targetScore)
                            GameMidlet.drawSprite(graphics, (GameMidlet.spriteData[1004] - GameMidlet.spriteData[244]) / 2 + x + GameMidlet.spriteData[984] + 6 * scaleBase / scaleDivisor,
                                    (GameMidlet.spriteData[1005] - GameMidlet.spriteData[245]) / 2 + rowY + (GameMidlet.spriteData[985] - GameMidlet.spriteData[1005]) / 2, 24,
                                    GameMidlet.spriteData[241] - flashCount);
                    }
                    if(buttonKindList[button] == 4)
                    {
                        GameMidlet.drawSprite(graphics, x, rowY, 96, 0);
                        GameMidlet.applyClip(graphics);
                        GameMidlet.drawText(graphics, x + GameMidlet.spriteData[964] + 6 * scaleBase / scaleDivisor, rowY + (GameMidlet.spriteData[965] - GameMidlet.spriteData[1005]) / 2,
                                "" + maxItems, 99, 0, 100, 0, 0);
                    }
                    if(buttonKindList[button] == 2)
                    {
                        GameMidlet.drawSprite(graphics, x + GameMidlet.spriteData[984] + 6 * scaleBase / scaleDivisor + (targetScore / 10 + 1) * GameMidlet.spriteData[1004],
                                rowY + (GameMidlet.spriteData[985] - GameMidlet.spriteData[1015]) / 2, 101, 0);
                        GameMidlet.applyClip(graphics);
                        GameMidlet.drawText(graphics, x + GameMidlet.spriteData[984] + 6 * scaleBase / scaleDivisor + (targetScore / 10 + 1) * GameMidlet.spriteData[1004] + GameMidlet.spriteData[1014],
                                rowY + (GameMidlet.spriteData[985] - GameMidlet.spriteData[1005]) / 2,
                                "" + maxItems, 99, 0, 100, 0, 0);
                    }
                    rowY += GameMidlet.spriteData[985] + 4 * scaleBase / scaleDivisor;
                }
            }
            if(showBody)
            {
                GameMidlet.applyClip(graphics);
                drawTiledArea(graphics, 16, (short)bodyPad, bodyY, (short)(width - bodyPad), (short)(bodyY + bodyHeight));
                GameMidlet.applyClip(graphics);
                drawTextBox(graphics, bodyBox, GameMidlet.spriteData[164] / 2 + bodyPad, bodyY + GameMidlet.spriteData[165] / 2, 20);
            }
            // Continue sprite 22 blinks with blinkPhase.
            if(showBack)
                GameMidlet.drawSprite(graphics, width / 2, backY, 22, blinkPhase / 2);
            drawHeader(graphics, dialogTitle);
            drawFooter(graphics);
            drawBackButton(graphics);
            drawHelpButton(graphics);
            break;

        // Gallery: unlocked pictures are drawn centred or in the scroll viewport; locked entries
        // get a filled box the size of entry 0's picture with lock sprite 26.
        case 113:
        case 115:
            GameMidlet.setClipRect(graphics, 0, 0, width, height);
            graphics.setColor(colors[35]);
            graphics.fillRect(0, 0, width, height);
            for(short column = 0; column <= width / GameMidlet.spriteData[154]; column++)
            {
                for(short tileRow = 0; tileRow <= height / GameMidlet.spriteData[154]; tileRow++)
                    GameMidlet.drawSprite(graphics, column * GameMidlet.spriteData[154], tileRow * GameMidlet.spriteData[154] + topBarHeight, 15, 0);
            }
            if(galleryPosition < unlockedCount)
            {
                if(pictureScrollable)
                {
                    GameMidlet.setClipRect(graphics, (width - dialogWidth) / 2, (height - dialogHeight + topBarHeight - bottomBarHeight) / 2, dialogWidth, dialogHeight);
                    if(GameMidlet.spriteData[selectedPictureSprite * 10 + 5] - dialogHeight > 0 && GameMidlet.spriteData[selectedPictureSprite * 10 + 4] - dialogWidth > 0)
                        GameMidlet.drawSprite(graphics, (width - dialogWidth) / 2 - scrollXCurrent, (height - dialogHeight + topBarHeight - bottomBarHeight) / 2 - scrollCurrent, selectedPictureSprite, 0);
                    if(GameMidlet.spriteData[selectedPictureSprite * 10 + 5] - dialogHeight > 0 && GameMidlet.spriteData[selectedPictureSprite * 10 + 4] - dialogWidth <= 0)
                        GameMidlet.drawSprite(graphics, (width - GameMidlet.spriteData[selectedPictureSprite * 10 + 4]) / 2, (height - dialogHeight + topBarHeight - bottomBarHeight) / 2 - scrollCurrent, selectedPictureSprite, 0);
                    if(GameMidlet.spriteData[selectedPictureSprite * 10 + 5] - dialogHeight <= 0 && GameMidlet.spriteData[selectedPictureSprite * 10 + 4] - dialogWidth > 0)
                        GameMidlet.drawSprite(graphics, (width - dialogWidth) / 2 - scrollXCurrent, (height - GameMidlet.spriteData[selectedPictureSprite * 10 + 5] + topBarHeight - bottomBarHeight) / 2, selectedPictureSprite, 0);
                    if(GameMidlet.spriteData[selectedPictureSprite * 10 + 5] - dialogHeight <= 0 && GameMidlet.spriteData[selectedPictureSprite * 10 + 4] - dialogWidth <= 0)
                        GameMidlet.drawSprite(graphics, (width - GameMidlet.spriteData[selectedPictureSprite * 10 + 4]) / 2, (height - GameMidlet.spriteData[selectedPictureSprite * 10 + 5] + topBarHeight - bottomBarHeight) / 2, selectedPictureSprite, 0);
                } else
                {
                    GameMidlet.drawSprite(graphics, (width - GameMidlet.spriteData[selectedPictureSprite * 10 + 4]) / 2, (height - GameMidlet.spriteData[selectedPictureSprite * 10 + 5] + topBarHeight - bottomBarHeight) / 2, selectedPictureSprite, 0);
                }
                GameMidlet.setClipRect(graphics, 0, 0, width, height);
                // Scroll arrows only in the viewport state 115.
                if(screen == 115)
                {
                    if(scrollOffset < GameMidlet.spriteData[selectedPictureSprite * 10 + 5] - dialogHeight)
                        GameMidlet.drawSprite(graphics, (width - GameMidlet.spriteData[994]) / 2, height - bottomBarHeight - GameMidlet.spriteData[995], 99, 1);
                    if(scrollXOffset < GameMidlet.spriteData[selectedPictureSprite * 10 + 4] - dialogWidth)
                        GameMidlet.drawSprite(graphics, width - GameMidlet.spriteData[994], (height - GameMidlet.spriteData[995]) / 2, 99, 3);
                    if(scrollOffset > 0)
                        GameMidlet.drawSprite(graphics, (width - GameMidlet.spriteData[994]) / 2, topBarHeight, 99, 0);
                    if(scrollXOffset > 0)
                        GameMidlet.drawSprite(graphics, 0, (height - GameMidlet.spriteData[995]) / 2, 99, 2);
                }
            } else
            {
                GameMidlet.applyClip(graphics);
                graphics.setColor(colors[37]);
                graphics.fillRect((width - GameMidlet.spriteData[lockedPictureSprite * 10 + 4]) / 2, (height - GameMidlet.spriteData[lockedPictureSprite * 10 + 5] + topBarHeight - bottomBarHeight) / 2,
                        GameMidlet.spriteData[lockedPictureSprite * 10 + 4], GameMidlet.spriteData[lockedPictureSprite * 10 + 5]);
                graphics.setColor(colors[38]);
                graphics.drawRect((width - GameMidlet.spriteData[lockedPictureSprite * 10 + 4]) / 2, (height - GameMidlet.spriteData[lockedPictureSprite * 10 + 5] + topBarHeight - bottomBarHeight) / 2,
                        GameMidlet.spriteData[lockedPictureSprite * 10 + 4], GameMidlet.spriteData[lockedPictureSprite * 10 + 5]);
                GameMidlet.drawSprite(graphics, width / 2, height / 2, 26, 0);
            }
            // The HUD shows the gallery position here instead of question count and time.
            paintHud(graphics, false, false, true);
            drawFooter(graphics);
            // In 113 the left and right hints page the gallery, and sprite 27 frame 0 appears only
            // when the picture can open in 115; in 115 frame 1 is shown.
            if(screen == 113)
            {
                GameMidlet.drawSprite(graphics, width / 2 - GameMidlet.spriteData[994], height - (bottomBarHeight + GameMidlet.spriteData[995]) / 2, 99, 2);
                GameMidlet.drawSprite(graphics, width / 2, height - (bottomBarHeight + GameMidlet.spriteData[995]) / 2, 99, 3);
                if(pictureScrollable)
                    drawBottomBar(graphics, (short)0);
            } else
            {
                drawBottomBar(graphics, (short)1);
            }
            drawHelpButton(graphics);
            break;

        // Name entry and score lists.
        case 130:
        case 132:
            GameMidlet.setClipRect(graphics, 0, 0, width, height);
            graphics.setColor(colors[35]);
            graphics.fillRect(0, 0, width, height);
            for(short column = 0; column <= width / GameMidlet.spriteData[154]; column++)
            {
                for(short tileRow = 0; tileRow <= height / GameMidlet.spriteData[154]; tileRow++)
                    GameMidlet.drawSprite(graphics, column * GameMidlet.spriteData[154], tileRow * GameMidlet.spriteData[154], 15, 0);
            }
            if(subState == 0)
            {
                if(showDots)
                {
                    for(short dot = 0; dot < packDotCount; dot++)
                        GameMidlet.drawSprite(graphics, dotsX + dot * GameMidlet.spriteData[294], dotsY, 29, packDotsState[dot]);
                }
                GameMidlet.applyClip(graphics);
                drawTiledArea(graphics, 16, keyboardX, keyboardY, (short)(keyboardX + keyboardWidth), (short)(keyboardY + keyboardHeight));
                // Left arrow when a letter lies to the left, right arrow before the last letter,
                // and up and down arrows over the letter under the cursor.
                if(keyboardRow > 0)
                    GameMidlet.drawSprite(graphics, keyboardX + GameMidlet.spriteData[164] / 2,
                            keyboardY + GameMidlet.spriteData[165] / 2 + GameMidlet.spriteData[995] + (GameMidlet.spriteData[285] - GameMidlet.spriteData[995]) / 2, 99, 2);
                if(keyboardRow < 2)
                    GameMidlet.drawSprite(graphics, keyboardX + GameMidlet.spriteData[994] + GameMidlet.spriteData[164] / 2 + 3 * GameMidlet.spriteData[284],
                            keyboardY + GameMidlet.spriteData[165] / 2 + GameMidlet.spriteData[995] + (GameMidlet.spriteData[285] - GameMidlet.spriteData[995]) / 2, 99, 3);
                GameMidlet.drawSprite(graphics, keyboardX + (GameMidlet.spriteData[284] - GameMidlet.spriteData[994]) / 2 + GameMidlet.spriteData[994] + GameMidlet.spriteData[164] / 2 + keyboardRow * GameMidlet.spriteData[284],
                        keyboardY + GameMidlet.spriteData[165] / 2, 99, 0);
                GameMidlet.drawSprite(graphics, keyboardX + (GameMidlet.spriteData[284] - GameMidlet.spriteData[994]) / 2 + GameMidlet.spriteData[994] + GameMidlet.spriteData[164] / 2 + keyboardRow * GameMidlet.spriteData[284],
                        keyboardY + GameMidlet.spriteData[995] + GameMidlet.spriteData[285] + GameMidlet.spriteData[165] / 2, 99, 1);
                // Letter sprite 28 frame: column c % 7 in the low bits and row c / 7 shifted left
                // by 4, e.g. code 10 gives 3 | 16 = 19.
                for(short letter = 0; letter < 3; letter++)
                    GameMidlet.drawSprite(graphics, keyboardX + GameMidlet.spriteData[994] + GameMidlet.spriteData[164] / 2 + letter * GameMidlet.spriteData[284],
                            keyboardY + GameMidlet.spriteData[995] + GameMidlet.spriteData[165] / 2, 28, nameChars[letter] % 7 << 0 | nameChars[letter] / 7 << 4);
                if(showHintBox)
                {
                    GameMidlet.applyClip(graphics);
                    drawTiledArea(graphics, 16, (short)(hintBoxX - scaleBase * 2 / scaleDivisor), (short)(hintBoxY - scaleBase * 2 / scaleDivisor),
                            (short)(hintBoxX + hintBoxWidth + scaleBase * 2 / scaleDivisor), (short)(hintBoxY + hintBoxHeight + scaleBase * 2 / scaleDivisor));
                    GameMidlet.applyClip(graphics);
                    drawTextBox(graphics, bodyBox, GameMidlet.spriteData[164] / 2 + hintBoxX, hintBoxY + GameMidlet.spriteData[165] / 2, 20);
                }
                drawHeader(graphics, GameMidlet.getText(26));
                drawFooter(graphics);
                drawBackButton(graphics);
                drawHelpButton(graphics);
            }
            if(subState == 1)
            {
                // Ranked rows: three name letters read from the low byte upward, then the score,
                // then the stored seconds shown as minutes and two-digit seconds.
                if(quickGameEnabled)
                {
                    GameMidlet.applyClip(graphics);
                    drawTiledArea(graphics, 16, (short)0, (short)(topBarHeight - scrollCurrent + scoreRowY), (short)width, (short)(topBarHeight - scrollCurrent + scoreRowY + scoreRowHeightA));
                    GameMidlet.applyClip(graphics);
                    GameMidlet.drawText(graphics, width / 2, (short)(topBarHeight - scrollCurrent + scoreRowY + GameMidlet.spriteData[165] / 2), GameMidlet.getText(27), 2, 1, 0, colors[28], colors[28]);
                    for(short slot = 0; slot < topScoreCount; slot++)
                    {
                        int nameCode = topScores[slot];
                        int rowY = topBarHeight - scrollCurrent + scoreRowEnd + scoreRowStep * slot;
                        for(short letter = 0; letter < 3; letter++)
                        {
                            short character = (short)(nameCode & 0xff);
                            GameMidlet.drawSprite(graphics, (width - 3 * GameMidlet.spriteData[284]) / 2 + letter * GameMidlet.spriteData[284], rowY, 28,
                                    character % 7 << 0 | character / 7 << 4);
                            nameCode = (short)(nameCode >> 8);
                        }
                        int points = topScoreTimes[slot] >> 16;
                        // Row width used for centring: score digits plus three more digit widths,
                        // the separator, two counter sprites and spacing.
                        short rowWidth = (short)((points / 10 + 4) * GameMidlet.spriteData[1004] + GameMidlet.spriteData[1014] + 2 * GameMidlet.spriteData[954] + 6 * scaleBase / scaleDivisor);
                        GameMidlet.drawSprite(graphics, (width - rowWidth) / 2, rowY + GameMidlet.spriteData[285], 97, 0);
                        GameMidlet.applyClip(graphics);
                        GameMidlet.drawText(graphics, (width - rowWidth) / 2 + 2 * scaleBase / scaleDivisor + GameMidlet.spriteData[974],
                                rowY + GameMidlet.spriteData[285] - (GameMidlet.spriteData[1005] - GameMidlet.spriteData[975]) / 2,
                                "" + points, 99, 0, 100, 0, 0);
                        short pointsWidth = (short)((points / 10 + 1) * GameMidlet.spriteData[1004]);
                        short time = (short)(topScoreTimes[slot] & 0xffff);
                        GameMidlet.drawSprite(graphics, (width - rowWidth) / 2 + GameMidlet.spriteData[974] + 4 * scaleBase / scaleDivisor + pointsWidth, rowY + GameMidlet.spriteData[285], 95, 0);
                        GameMidlet.applyClip(graphics);
                        GameMidlet.drawText(graphics, (width - rowWidth) / 2 + GameMidlet.spriteData[974] + 6 * scaleBase / scaleDivisor + pointsWidth + GameMidlet.spriteData[954],
                                rowY + GameMidlet.spriteData[285] - (GameMidlet.spriteData[1005] - GameMidlet.spriteData[975]) / 2,
                                "" + time / 60, 99, 0, 100, 0, 0);
                        GameMidlet.drawSprite(graphics, (width - rowWidth) / 2 + GameMidlet.spriteData[974] + 6 * scaleBase / scaleDivisor + pointsWidth + GameMidlet.spriteData[954] + GameMidlet.spriteData[1004],
                                rowY + GameMidlet.spriteData[285] - (GameMidlet.spriteData[1015] - GameMidlet.spriteData[975]) / 2, 101, 1);
                        GameMidlet.applyClip(graphics);
                        if(time % 60 < 10)
                            GameMidlet.drawText(graphics,
                                    (width - rowWidth) / 2 + GameMidlet.spriteData[974] + 6 * scaleBase / scaleDivisor + pointsWidth + GameMidlet.spriteData[954] + GameMidlet.spriteData[1014]
                                    + GameMidlet.spriteData[1004], rowY + GameMidlet.spriteData[285] - (GameMidlet.spriteData[1015] - GameMidlet.spriteData[975]) / 2,
                                    "0" + time % 60, 99, 0, 100, 0, 0);
                        else
                            GameMidlet.drawText(graphics,
                                    (width - rowWidth) / 2 + GameMidlet.spriteData[974] + 6 * scaleBase / scaleDivisor + pointsWidth + GameMidlet.spriteData[954] + GameMidlet.spriteData[1014]
                                    + GameMidlet.spriteData[1004], rowY + GameMidlet.spriteData[285] - (GameMidlet.spriteData[1015] - GameMidlet.spriteData[975]) / 2,
                                    "" + time % 60, 99, 0, 100, 0, 0);
                    }
                }
                // History list: names only, newest first.
                if(campaignEnabled)
                {
                    GameMidlet.applyClip(graphics);
                    drawTiledArea(graphics, 16, (short)0, (short)(topBarHeight - scrollCurrent + historyRowY), (short)width, (short)(topBarHeight - scrollCurrent + historyRowY + historyRowHeight));
                    GameMidlet.applyClip(graphics);
                    GameMidlet.drawText(graphics, width / 2, (short)(topBarHeight - scrollCurrent + historyRowY + GameMidlet.spriteData[165] / 2), GameMidlet.getText(28), 2, 1, 0, colors[28], colors[28]);
                    for(short slot = 0; slot < historyCount; slot++)
                    {
                        int nameCode = topScores[slot + topScoreCount];
                        for(short letter = 0; letter < 3; letter++)
                        {
                            short character = (short)(nameCode & 0xff);
                            GameMidlet.drawSprite(graphics, (width - 3 * GameMidlet.spriteData[284]) / 2 + letter * GameMidlet.spriteData[284], topBarHeight - scrollCurrent + historyRowStart + historyRowStep * slot, 28,
                                    character % 7 << 0 | character / 7 << 4);
                            nameCode = (short)(nameCode >> 8);
                        }
                    }
                }
                drawHeader(graphics, GameMidlet.getText(26));
                drawFooter(graphics);
                // Viewed from the menu, sprite 3 frame 3 appears in the back corner only when
                // there are scores, which is when action 45 opens the reset prompt; after a game
                // the back button is shown.
                if(subMode == 0)
                {
                    if(!allRatingsZero())
                        drawBackButtonDisabled(graphics);
                    drawHelpButton(graphics);
                }
                if(subMode == 1)
                    drawBackButton(graphics);
                if(scrollOffset > 0)
                    GameMidlet.drawSprite(graphics, width / 2 - GameMidlet.spriteData[994], height - (bottomBarHeight + GameMidlet.spriteData[995]) / 2, 99, 0);
                if(scrollOffset < listEnd - panelHeight)
                    GameMidlet.drawSprite(graphics, width / 2, height - (bottomBarHeight + GameMidlet.spriteData[995]) / 2, 99, 1);
            }
            // Reset confirmation prompt.
            if(subState == 2)
            {
                GameMidlet.applyClip(graphics);
                drawTiledArea(graphics, 16, (short)0, (short)(topBarHeight + 2 * scaleBase / scaleDivisor), (short)width, (short)(topBarHeight + resetPromptHeight + 2 * scaleBase / scaleDivisor));
                GameMidlet.applyClip(graphics);
                drawTextBox(graphics, bodyBox, GameMidlet.spriteData[164] / 2, topBarHeight + GameMidlet.spriteData[165] / 2 + 2 * scaleBase / scaleDivisor, 20);
                drawHeader(graphics, GameMidlet.getText(26));
                drawFooter(graphics);
                drawBackButton(graphics);
                drawHelpButton(graphics);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Maps a key code to a slot and marks it pressed. All slots are released first (resetKeys then
     * updateKeys), so only the latest key counts. Codes 35 and 42 are '#' and '*', 48 to 57 are
     * '0' to '9', and the negative codes fill slots 0 to 4, 17 and 18.
     */
    protected void keyPressed(int keyCode)
    {
        resetKeys();
        updateKeys();
        int key = -1;
        switch(keyCode)
        {
        case -7:
            key = 17;
            break;

        case -6:
            key = 18;
            break;

        case -5:
            key = 4;
            break;

        case -4:
            key = 2;
            break;

        case -3:
            key = 1;
            break;

        case -2:
            key = 3;
            break;

        case -1:
            key = 0;
            break;

        case KEY_POUND:
            key = 15;
            break;

        case KEY_STAR:
            key = 16;
            break;

        case KEY_NUM0:
            key = 5;
            break;

        case KEY_NUM1:
            key = 6;
            break;

        case KEY_NUM2:
            key = 7;
            break;

        case KEY_NUM3:
            key = 8;
            break;

        case KEY_NUM4:
            key = 9;
            break;

        case KEY_NUM5:
            key = 10;
            break;

        case KEY_NUM6:
            key = 11;
            break;

        case KEY_NUM7:
            key = 12;
            break;

        case KEY_NUM8:
            key = 13;
            break;

        case KEY_NUM9:
            key = 14;
            break;

        default:
            break;
        }
        if(key >= 0)
        {
            // On the splash screens any key only skips to the next image.
            if(state != 2 && state != 1)
            {
                keyStates[key] = 20;
                keyTimers[key] = 0;
            } else
            {
                lastLoadMillis = 0L;
            }
        }
    }

    /**
     * Holding is handled by the key states instead: actions marked 15 in keyMap fire every frame
     * while held.
     */
    protected void keyRepeated(int keyCode)
    {
    }

    /**
     * Marks the slot released; the next updateKeys returns it to the released state.
     */
    protected void keyReleased(int keyCode)
    {
        switch(keyCode)
        {
        case -7:
            keyTimers[17] = 10;
            break;

        case -6:
            keyTimers[18] = 10;
            break;

        case -5:
            keyTimers[4] = 10;
            break;

        case -4:
            keyTimers[2] = 10;
            break;

        case -3:
            keyTimers[1] = 10;
            break;

        case -2:
            keyTimers[3] = 10;
            break;

        case -1:
            keyTimers[0] = 10;
            break;

        case KEY_POUND:
            keyTimers[15] = 10;
            break;

        case KEY_STAR:
            keyTimers[16] = 10;
            break;

        case KEY_NUM0:
            keyTimers[5] = 10;
            break;

        case KEY_NUM1:
            keyTimers[6] = 10;
            break;

        case KEY_NUM2:
            keyTimers[7] = 10;
            break;

        case KEY_NUM3:
            keyTimers[8] = 10;
            break;

        case KEY_NUM4:
            keyTimers[9] = 10;
            break;

        case KEY_NUM5:
            keyTimers[10] = 10;
            break;

        case KEY_NUM6:
            keyTimers[11] = 10;
            break;

        case KEY_NUM7:
            keyTimers[12] = 10;
            break;

        case KEY_NUM8:
            keyTimers[13] = 10;
            break;

        case KEY_NUM9:
            keyTimers[14] = 10;
            break;

        default:
            break;
        }
    }

    /**
     * Marks every slot released, so the next updateKeys clears all of them.
     */
    static void resetKeys()
    {
        for(int i = 0; i < 22; i++)
            keyTimers[i] = 10;
    }

    /**
     * Derives action states from key slots, then ages the keys: pressed becomes held and released
     * slots return to 10. It runs after keyPressed's reset and at the end of every handleInput, so
     * a press reads as 5 for one input pass and as 10 after that until released.
     */
    static void updateKeys()
    {
        for(int i = 0; i < keyMapCount; i++)
        {
            byte[] mapping = keyMap[i];
            int action = findActionIndex(mapping[0]);
            int length = mapping.length;
            boolean held = false;
            boolean pressed = false;
            for(int k = 2; k < length; k++)
            {
                byte key = mapping[k];
                if(keyStates[key] == 20)
                    pressed = true;
                else if(keyStates[key] == 30)
                    held = true;
            }
            if(pressed)
                actionStates[action] = 5;
            else if(held)
                actionStates[action] = 10;
            else
                actionStates[action] = 0;
        }
        // Promotion happens after the actions are computed, so the action sees the fresh press
        // before it turns into a hold.
        for(int i = 0; i < 22; i++)
        {
            if(keyStates[i] == 20)
                keyStates[i] = 30;
            if(keyTimers[i] == 10 || keyTimers[i] == 40)
            {
                keyStates[i] = 10;
                keyTimers[i] = 0;
            }
        }
    }

    /**
     * Linear search from the end of keyMap; returns -1 when the action id is not listed.
     */
    static int findActionIndex(int action)
    {
        int index = -1;
        for(int k = keyMapCount - 1; k >= 0; k--)
        {
            if(action == keyMap[k][0])
            {
                index = k;
                break;
            }
        }
        return index;
    }

    /**
     * True for a fresh press, or every frame while held when the action's second keyMap byte is
     * 15.
     */
    static boolean isActionPressed(int action)
    {
        boolean pressed = false;
        int index = findActionIndex(action);
        if(index >= 0)
        {
            pressed = actionStates[index] == 5;
            if(!pressed)
            {
                byte[] mapping = keyMap[index];
                if(actionStates[index] == 10)
                    pressed = mapping[1] == 15;
            }
        }
        return pressed;
    }

    /**
     * Zeroes every action state, so nothing counts as pressed until keys change again.
     */
    static void clearActionStates()
    {
        int length = actionStates.length;
        for(int i = 0; i < length; i++)
            actionStates[i] = 0;
    }

    /**
     * Builds a text box. Header slots: 0 flags, 1 arrow sprite (0 none), 2 and 3 visible width and
     * height, 4 scroll mode, 5 and 6 x and y offsets, 8 target y, 9 and 10 x and y speeds, 11 and
     * 12 content width and height. Flag 1 keeps strings unwrapped, 5 lays items in a row, 2 wraps
     * offsets, 8 bounces.
     */
    public static Object[] createTextBox(int boxWidth, int boxHeight, int boxFlags, int arrowSprite)
    {
        Object[] box = new Object[3];
        int[] header = new int[13];
        header[0] = boxFlags;
        header[2] = boxWidth;
        // Arrow room of 6 scaled pixels, 9 at the default scale, comes off the usable width.
        if(arrowSprite != 0)
            header[2] -= 6 * scaleBase / scaleDivisor;
        header[3] = boxHeight;
        header[1] = arrowSprite;
        header[8] = 0;
        Vector items = new Vector();
        Vector styles = new Vector();
        box[0] = header;
        box[1] = items;
        box[2] = styles;
        return box;
    }

    /**
     * Appends an item and grows the box's content size in header[11] and header[12]. Each call
     * writes the item's size into style[1] and style[2], so items added with the same style array
     * share those values. Strings, Byte spacers, Integer sprite numbers and IconLabel entries are
     * handled; other types are ignored.
     */
    public static void addTextItem(Object[] box, Object item, int[] style)
    {
        synchronized(box)
        {
            int[] header = (int[])box[0];
            Vector items = (Vector)box[1];
            Vector styles = (Vector)box[2];
            if(item instanceof String)
            {
                byte lineHeight = (byte)(fontStyles[style[3]] >> 16 & 0xff);
                // Flag 1 keeps the string as one item: in a row box (flags 5) widths add and
                // height is the tallest; otherwise width is the widest and heights add.
                if((header[0] & 1) == 1)
                {
                    items.addElement(item);
                    styles.addElement(style);
                    int stringWidth = fonts[style[3]].stringWidth((String)item);
                    style[1] = stringWidth;
                    style[2] = lineHeight;
                    if((header[0] & 5) == 5)
                    {
                        header[11] += stringWidth;
                        header[12] = Math.max(header[12], lineHeight);
                    } else
                    {
                        header[11] = Math.max(header[11], stringWidth);
                        header[12] += lineHeight;
                    }
                } else
                {
                    // Without flag 1 the string is wrapped to the box width and every line becomes
                    // an item of full box width.
                    String[] lines = GameMidlet.wrapText((String)item, fonts[style[3]], header[2], 0);
                    int lineWidth;
                    style[1] = lineWidth = header[2];
                    style[2] = lineHeight;
                    for(int line = 0; line < lines.length; line++)
                    {
                        items.addElement(lines[line]);
                        styles.addElement(style);
                        header[12] += lineHeight;
                    }
                    header[11] = Math.max(header[11], lineWidth);
                }
            }
            // A Byte adds blank vertical space of that many pixels.
            if(item instanceof Byte)
            {
                byte spacing = ((Byte)item).byteValue();
                style[1] = 0;
                style[2] = spacing;
                header[12] += spacing;
                items.addElement(item);
                styles.addElement(style);
            }
            // An Integer adds a sprite item sized from its spriteData entry.
            if(item instanceof Integer)
            {
                short sprite = ((Integer)item).shortValue();
                short spriteHeight = GameMidlet.spriteData[sprite * 10 + 5];
                style[1] = GameMidlet.spriteData[sprite * 10 + 4];
                style[2] = spriteHeight;
                header[12] += spriteHeight;
                items.addElement(item);
                styles.addElement(style);
            }
            // An IconLabel is as tall as the larger of its sprite and a text line, and as wide as
            // the sprite plus the text.
            if(item instanceof IconLabel)
            {
                IconLabel label = (IconLabel)item;
                short sprite = label.sprite;
                String text = label.text;
                short spriteHeight = GameMidlet.spriteData[sprite * 10 + 5];
                byte lineHeight = (byte)(fontStyles[style[3]] >> 16 & 0xff);
                short itemHeight;
                if(lineHeight > spriteHeight)
                    itemHeight = lineHeight;
                else
                    itemHeight = spriteHeight;
                style[1] = GameMidlet.spriteData[sprite * 10 + 4] + fonts[style[3]].stringWidth(text);
                style[2] = itemHeight;
                header[12] += itemHeight;
                items.addElement(item);
                styles.addElement(style);
            }
        }
    }

    /**
     * Draws a text box at x, y with an anchor, advancing its scroll offsets on each unpaused call.
     * The flags then keep the offsets in range, drawing is clipped to the box, and items are laid
     * out top to bottom when the x speed is 0 or left to right otherwise. The caller's clip is
     * restored at the end.
     */
    public static void drawTextBox(Graphics graphics, Object[] box, int x, int y, int anchor)
    {
        synchronized(box)
        {
            int[] header = (int[])box[0];
            // An empty box draws nothing and leaves its offsets unchanged.
            if(header[11] == 0 || header[12] == 0)
                return;
            // When the content fits and arrows are configured, the text shifts right by half the
            // arrow room so it stays centred.
            if(header[3] >= header[12] && header[1] != 0)
                x += 6 * scaleBase / (scaleDivisor * 2);
            Vector items = (Vector)box[1];
            Vector styles = (Vector)box[2];
            // Anchor bits: 1 centre and 8 right horizontally, 2 centre and 32 bottom vertically;
            // 20, as callers pass it, leaves the top-left at x, y.
            if(anchor != 0)
            {
                if((anchor & 1) == 1)
                    x -= header[2] / 2;
                else if((anchor & 8) == 8)
                    x -= header[2];
                if((anchor & 2) == 2)
                    y -= header[3] / 2;
                else if((anchor & 0x20) == 32)
                    y -= header[3];
            }
            // Mode 0 adds the speeds to the offsets on each draw; mode 1, set by scrollTextBox,
            // eases the y offset halfway toward header[8].
            if(!GameMidlet.gameCanvas.paused)
            {
                if(header[4] == 0)
                {
                    header[5] += header[9];
                    header[6] += header[10];
                }
                if(header[4] == 1)
                {
                    if(header[8] < header[6])
                        header[6] -= (header[6] - header[8]) / 2;
                    if(header[8] > header[6])
                        header[6] += (header[8] - header[6]) / 2;
                }
            }
            // Wrap mode keeps offsets within the content size, adding the size back to negatives,
            // e.g. -5 in a content of 100 becomes 95.
            if((header[0] & 2) == 2)
            {
                header[5] %= header[11];
                header[6] %= header[12];
                if(header[5] < 0)
                    header[5] += header[11];
                if(header[6] < 0)
                    header[6] += header[12];
            } else if((header[0] & 5) == 5)
            {
                // Row boxes wider than their area loop the x offset; a row that fits is held
                // still.
                if(header[11] > header[2])
                {
                    header[5] %= header[11];
                } else
                {
                    header[5] = 0;
                    header[9] = 0;
                }
            } else if((header[0] & 8) == 8)
            {
                // Bounce mode reverses a speed when its offset leaves the range 0 to content minus
                // area.
                if(header[5] > header[11] - header[2] || header[5] < 0)
                    header[9] *= -1;
                if(header[6] > header[12] - header[3] || header[6] < 0)
                    header[10] *= -1;
            } else
            {
                // Default: clamp both offsets to content minus area and keep the target in that
                // range; content shorter than the box pins y at 0 and stops vertical movement.
                header[5] = clampValue(header[5], 0, header[11] - header[2]);
                if(header[12] > header[3])
                {
                    header[6] = clampValue(header[6], 0, header[12] - header[3]);
                } else
                {
                    header[6] = 0;
                    header[10] = 0;
                }
                if(header[8] < 0)
                    header[8] = 0;
                if(header[8] > header[12] - header[3])
                    header[8] = header[12] - header[3];
            }
            // The drawn area is the box cut down to the current clip.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipHeight = graphics.getClipHeight();
            int clipWidth = graphics.getClipWidth();
            int left = Math.max(clipX, x);
            int top = Math.max(clipY, y);
            int boxWidth = Math.min(clipX - x + clipWidth, header[2]);
            int boxHeight = Math.min(clipY - y + clipHeight, header[3]);
            if(boxWidth <= 0 || boxHeight <= 0)
                return;
            GameMidlet.setClipRect(graphics, left - 0, top, boxWidth + 0, boxHeight);
            GameMidlet.applyClip(graphics);
            if(top >= y && y < 0)
                top = y;
            if(left >= x && x < 0)
                left = x;
            // Vertical layout: items above the offset are skipped, each item is drawn from its
            // top, and the loop stops once past the bottom.
            if(header[9] == 0)
            {
                int offset = header[6];
                int bottom = offset + header[3];
                int lineY = -offset;
                for(int index = 0; index < items.size(); index++)
                {
                    Object item = items.elementAt(index);
                    int[] style = (int[])styles.elementAt(index);
                    if(lineY + style[2] < 0)
                    {
                        lineY += style[2];
                    } else
                    {
                        int drawY = lineY + top;
                        if(item instanceof String)
                        {
                            int drawX;
                            int textAnchor;
                            // style[0] bits 1 and 8 choose centre or right alignment inside the
                            // box; anything else is left-aligned.
                            switch(style[0] & 0xd)
                            {
                            case 1:
                                drawX = left + boxWidth / 2;
                                textAnchor = 1;
                                break;

                            case 8:
                                drawX = left + boxWidth;
                                textAnchor = 2;
                                break;

                            default:
                                drawX = left;
                                textAnchor = 0;
                                break;
                            }
                            GameMidlet.applyClip(graphics);
                            GameMidlet.drawText(graphics, drawX, drawY, (String)item, style[3], textAnchor, style[4], style[5], style[6]);
                        }
                        if(item instanceof Integer)
                        {
                            short sprite = ((Integer)item).shortValue();
                            int drawX;
                            switch(style[0] & 0xd)
                            {
                            case 1:
                                drawX = left + (boxWidth - style[1]) / 2;
                                break;

                            case 8:
                                drawX = left + boxWidth - style[1];
                                break;

                            default:
                                drawX = left;
                                break;
                            }
                            GameMidlet.drawSprite(graphics, drawX, drawY, sprite, 0);
                        }
                        if(item instanceof IconLabel)
                        {
                            IconLabel label = (IconLabel)item;
                            short sprite = label.sprite;
                            String text = label.text;
                            short spriteOffset = (short)((style[2] - GameMidlet.spriteData[sprite * 10 + 5]) / 2);
                            short textOffset = (short)((style[2] - fonts[style[3]].getHeight()) / 2);
                            int drawX;
                            switch(style[0] & 0xd)
                            {
                            case 1:
                                drawX = left + (boxWidth - style[1]) / 2;
                                break;

                            case 8:
                                drawX = left + boxWidth - style[1];
                                break;

                            default:
                                drawX = left;
                                break;
                            }
                            GameMidlet.drawSprite(graphics, drawX, drawY + spriteOffset, sprite, 0);
                            int textX = drawX + GameMidlet.spriteData[sprite * 10 + 4];
                            GameMidlet.applyClip(graphics);
                            GameMidlet.drawText(graphics, textX, drawY + textOffset, text, style[3], 0, style[4], style[5], style[6]);
                        }
                        lineY += style[2];
                        if(lineY > bottom)
                            break;
                    }
                }
            } else
            {
                // Horizontal layout: items sit side by side from -offset, strings are drawn
                // repeated so a looping ticker has text after its end, and style[0] bits 2 and 16
                // place them vertically.
                int offset = header[5];
                int right = offset + header[2];
                int columnX = -offset;
                for(int index = 0; index < items.size(); index++)
                {
                    Object item = items.elementAt(index);
                    int[] style = (int[])styles.elementAt(index);
                    if(columnX + style[1] < 0)
                    {
                        columnX += style[1];
                    } else
                    {
                        int drawX = columnX + left;
                        if(item instanceof String)
                        {
                            int drawY;
                            int textAnchor;
                            switch(style[0] & 0x32)
                            {
                            case 2:
                                drawY = top + boxHeight / 2;
                                textAnchor = 16;
                                break;

                            case 16:
                                drawY = top;
                                textAnchor = 0;
                                break;

                            default:
                                drawY = top + boxHeight;
                                textAnchor = 32;
                                break;
                            }
                            String text = (String)item;
                            if(header[9] == 0)
                                text = text + text;
                            GameMidlet.applyClip(graphics);
                            GameMidlet.drawText(graphics, drawX, drawY, text + text, style[3], textAnchor,
                                    style[4], style[5], style[6]);
                        }
                        columnX += style[1];
                        if(columnX > right)
                            break;
                    }
                }
            }
            // Scroll arrows are drawn outside the box clip: frame 0 at the top when scrolled down,
            // frame 1 at the bottom when content remains below.
            GameMidlet.setClipRect(graphics, 0, 0, width, height);
            GameMidlet.applyClip(graphics);
            if(header[1] != 0)
            {
                short arrowHeight = GameMidlet.spriteData[header[1] * 10 + 5];
                if(header[6] > 0)
                    GameMidlet.drawSprite(graphics, left + boxWidth - 1, top, header[1], 0);
                if(header[3] < header[12] - header[6])
                    GameMidlet.drawSprite(graphics, left + boxWidth - 1, top + boxHeight - arrowHeight, header[1], 1);
            }
            GameMidlet.setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
            GameMidlet.applyClip(graphics);
            return;
        }
    }

    /**
     * Bounds value to the range min to max, e.g. clampValue(120, 0, 80) is 80.
     */
    private static final int clampValue(int value, int min, int max)
    {
        if(value < min)
            return min;
        if(value > max)
            return max;
        return value;
    }

    /**
     * Sets the per-draw x and y speeds used while the box is in scroll mode 0.
     */
    public static void setTextOffset(Object[] box, int speedX, int speedY)
    {
        synchronized(box)
        {
            int[] header = (int[])box[0];
            header[9] = speedX;
            header[10] = speedY;
        }
    }

    /**
     * Switches the box to eased mode and moves its target y by amount; drawTextBox later keeps the
     * target inside the content.
     */
    public static void scrollTextBox(Object[] box, int amount)
    {
        int[] header = (int[])box[0];
        header[4] = 1;
        header[8] += amount;
    }

    /**
     * Visible flag of a layout slot; drawStringItem and drawStringLines draw nothing while it is
     * 0.
     */
    public void setFlag(int slot, boolean visible)
    {
        if(visible)
            layoutData[slot * 10 + 5] = 1;
        else
            layoutData[slot * 10 + 5] = 0;
    }

    /**
     * Stores the four extra values of a slot in layoutData offsets 6 to 9.
     */
    public void setLayout(int slot, int value6, int value7, int value8, int value9)
    {
        layoutData[slot * 10 + 6] = (short)value6;
        layoutData[slot * 10 + 7] = (short)value7;
        layoutData[slot * 10 + 8] = (short)value8;
        layoutData[slot * 10 + 9] = (short)value9;
    }

    /**
     * Stores a slot's area and layout flags and makes it visible.
     */
    public void setLayoutAndShow(int slot, int x, int y, int areaWidth, int areaHeight, int layoutFlags)
    {
        layoutData[slot * 10 + 0] = (short)x;
        layoutData[slot * 10 + 1] = (short)y;
        layoutData[slot * 10 + 2] = (short)areaWidth;
        layoutData[slot * 10 + 3] = (short)areaHeight;
        layoutData[slot * 10 + 4] = (short)layoutFlags;
        setFlag(slot, true);
    }

    /**
     * Sets a slot's scroll speeds and restarts its position at 0.
     */
    public void setScrollRange(int slot, int speedX, int speedY)
    {
        scrollData[slot * 3 + 0] = (short)speedX;
        scrollData[slot * 3 + 1] = (short)speedY;
        scrollData[slot * 3 + 2] = 0;
    }

    /**
     * Draws text into a visible slot, wrapping it to the slot width when layout flag 0x20 is set;
     * unwrapped text goes through singleText, so the lines array is overwritten on the next call.
     */
    public void drawStringItem(String text, int slot, int font, Graphics graphics, int effect, int color, int outlineColor)
    {
        if(layoutData[slot * 10 + 5] == 1)
        {
            String[] lines;
            if((layoutData[slot * 10 + 4] & 0x20) == 32)
            {
                lines = GameMidlet.wrapText(text, fonts[font], layoutData[slot * 10 + 2], 0);
            } else
            {
                lines = singleText;
                lines[0] = text;
            }
            drawStringLines(lines, slot, font, graphics, effect, color, outlineColor);
        }
    }

    /**
     * Draws lines in a slot with alignment and optional scrolling. Flags: 1 left, 2 right, 4
     * centre, 8 centres the first line vertically, 0x10 scrolls, 0x40 bounces. Outside bounce mode
     * the stored position advances by the slot speed after each draw.
     */
    public void drawStringLines(String[] lines, int slot, int font, Graphics graphics, int effect, int color, int outlineColor)
    {
        if(layoutData[slot * 10 + 5] == 1)
        {
            short layoutFlags = layoutData[slot * 10 + 4];
            short left = layoutData[slot * 10 + 0];
            int top = layoutData[slot * 10 + 1];
            short areaWidth = layoutData[slot * 10 + 2];
            short areaHeight = layoutData[slot * 10 + 3];
            int lineHeight = GameMidlet.fontHeight(font);
            if((layoutFlags & 8) == 8)
                top += (areaHeight - lineHeight) / 2;
            int totalHeight = lines.length * lineHeight;
            int firstWidth = fonts[font].stringWidth(lines[0]);
            boolean alignLeft = (layoutFlags & 1) == 1;
            boolean alignRight = (layoutFlags & 2) == 2;
            boolean alignCenter = (layoutFlags & 4) == 4;
            boolean scrolls = (layoutFlags & 0x10) == 16;
            boolean bounce = (layoutFlags & 0x40) == 64;
            int drawX = 0;
            boolean horizontal = scrollData[slot * 3 + 0] != 0;
            int widest = 0;
            short speedX = scrollData[slot * 3 + 0];
            short speedY = scrollData[slot * 3 + 1];
            boolean moving = false;
            int repeatGap = -1;
            // Plain scrolling: a first line wider than the area becomes a ticker with a second
            // copy firstWidth + 20 pixels to the right. With a positive speedY the text keeps
            // moving and the position jumps to areaHeight once it has travelled the text height;
            // otherwise it resets at limit.
            if(!bounce)
            {
                if(scrolls)
                {
                    int limit = 2 * firstWidth - areaWidth + 40;
                    int travelled = scrollData[slot * 3 + 2];
                    if(travelled < 0)
                        travelled = -travelled;
                    if(firstWidth > areaWidth)
                    {
                        moving = true;
                        repeatGap = firstWidth + 20;
                    } else if(speedY == 0)
                    {
                        scrollData[slot * 3 + 2] = 0;
                    }
                    if(speedY > 0)
                    {
                        moving = true;
                        if(totalHeight <= travelled)
                            scrollData[slot * 3 + 2] = areaHeight;
                    } else
                    {
                        if(speedX == 0)
                            scrollData[slot * 3 + 2] = 0;
                        if(travelled >= limit)
                            scrollData[slot * 3 + 2] = 0;
                    }
                }
            } else if(scrolls)
            {
                // Bounce mode moves only while the text overflows its area on either axis.
                if(firstWidth > areaWidth)
                    moving = true;
                else if(speedY == 0)
                    scrollData[slot * 3 + 2] = 0;
                if(totalHeight > areaHeight)
                    moving = true;
                else if(speedX == 0)
                    scrollData[slot * 3 + 2] = 0;
            }
            // Bounce keeps the position between areaHeight - totalHeight and 0 and records in
            // flags which end it hit; this method does not advance it.
            if(bounce && moving)
            {
                short position = scrollData[slot * 3 + 2];
                int minPosition = areaHeight - totalHeight;
                flags[slot * 1 + 0] = 0;
                if(position < minPosition)
                {
                    scrollData[slot * 3 + 2] = (short)minPosition;
                    flags[slot * 1 + 0] = 1;
                }
                if(position > 0)
                {
                    scrollData[slot * 3 + 2] = 0;
                    flags[slot * 1 + 0] = 2;
                }
            }
            for(int line = 0; line < lines.length; line++)
            {
                int lineWidth = fonts[font].stringWidth(lines[line]);
                if(lineWidth > widest)
                    widest = lineWidth;
                if(alignLeft)
                {
                    drawX = left;
                } else if(alignRight)
                {
                    drawX = left + (areaWidth - lineWidth);
                } else if(alignCenter)
                {
                    // Centred lines never start left of the slot's x, so lines wider than the slot
                    // are left-aligned.
                    drawX = left + (areaWidth - lineWidth >> 1);
                    if(drawX < layoutData[slot * 10 + 0])
                        drawX = layoutData[slot * 10 + 0];
                }
                int drawY = top;
                if(horizontal)
                {
                    speedX = scrollData[slot * 3 + 0];
                    if(speedX != 0)
                    {
                        drawX += scrollData[slot * 3 + 2];
                        // Once the first copy has moved a whole repeat gap left of the slot, the
                        // position resets, so the ticker loops.
                        if(lineWidth > areaWidth && drawX + repeatGap <= layoutData[slot * 10 + 0] && repeatGap != -1)
                            scrollData[slot * 3 + 2] = 0;
                    }
                } else
                {
                    drawY += scrollData[slot * 3 + 2];
                }
                GameMidlet.drawText(graphics, drawX, drawY + line * lineHeight, lines[line], font, 0, effect, color, outlineColor);
                if(repeatGap > 0)
                    GameMidlet.drawText(graphics, drawX + repeatGap, drawY + line * lineHeight, lines[line], font, 0, effect, color, outlineColor);
            }
            if(moving)
            {
                fonts[font].stringWidth(lines[0]);
                if(!bounce)
                {
                    if(speedX != 0)
                        scrollData[slot * 3 + 2] += speedX;
                    else
                        scrollData[slot * 3 + 2] += speedY;
                }
            }
        }
    }

    /**
     * True when all ten ranked and history slots have a stored value of 0, meaning nothing to show
     * or reset.
     */
    public static boolean allRatingsZero()
    {
        boolean empty = true;
        for(int i = 0; i < 10; i++)
        {
            if(topScoreTimes[i] != 0)
                empty = false;
        }
        return empty;
    }

    /**
     * Writes record 3: unlocked count as a short, progress level as a byte, ten name and score int
     * pairs, then the seen-bit bytes. loadProgress reads the same order, so both must change
     * together. Any exception abandons the save silently.
     */
    public static void saveProgress()
    {
        try
        {
            GameMidlet.resetOutput();
            GameMidlet.outStream.writeShort(unlockedCount);
            GameMidlet.outStream.writeByte(progressLevel);
            for(short slot = 0; slot < 10; slot++)
            {
                GameMidlet.outStream.writeInt(topScores[slot]);
                GameMidlet.outStream.writeInt(topScoreTimes[slot]);
            }
            // packLimit * 100 / 5 bytes: 100 item numbers per pack, five per byte, so 60 bytes for
            // 3 packs.
            for(short index = 0; index < packLimit * 100 / 5; index++)
                GameMidlet.outStream.writeByte(seenBits[index]);
            GameMidlet.flushOutput(3);
            GameMidlet.outBuffer = null;
            GameMidlet.outStream = null;
            GameMidlet.inBuffer = null;
            GameMidlet.inStream = null;
        }
        catch(Exception e) { }
    }

    /**
     * Reads what saveProgress wrote; without the record, progress starts at zero and every score
     * slot gets the default name code with a stored value of 0. Read errors leave whatever was
     * read so far.
     */
    public static void loadProgress()
    {
        try
        {
            if(GameMidlet.recordStoreExists(3))
            {
                GameMidlet.openInput(3);
                unlockedCount = GameMidlet.inStream.readShort();
                progressLevel = GameMidlet.inStream.readByte();
                for(short slot = 0; slot < 10; slot++)
                {
                    topScores[slot] = GameMidlet.inStream.readInt();
                    topScoreTimes[slot] = GameMidlet.inStream.readInt();
                }
                for(short index = 0; index < packLimit * 100 / 5; index++)
                    seenBits[index] = GameMidlet.inStream.readByte();
                GameMidlet.outBuffer = null;
                GameMidlet.outStream = null;
                GameMidlet.inBuffer = null;
                GameMidlet.inStream = null;
            } else
            {
                unlockedCount = 0;
                progressLevel = 0;
                for(short slot = 0; slot < 10; slot++)
                {
                    topScores[slot] = 1710618;
                    topScoreTimes[slot] = 0;
                }
            }
        }
        catch(Exception e) { }
    }

    /**
     * pageScores is indexed by page from 1, so rows 1 to 4 are usable; packConfig has room for 50
     * levels.
     */
    public static void initArrays()
    {
        pageScores = new short[5][3];
        buttonKindList = new short[2];
        topScores = new int[10];
        topScoreTimes = new int[10];
        packConfig = new short[50][3];
    }

    /**
     * Parses resource q<pack + 1> into questionTable[pack]. It is a stream of shorts: bit 0x2000
     * opens the next section, bit 0x4000 ends the item, and the low 12 bits minus 1 are a
     * reference. Sections 1 to 3 append the question, picture and answer references; section 4
     * turns each correct answer into a bit in the slot after the last reference.
     */
    public static void loadPack(short pack)
    {
        short count = 0;
        short section = 0;
        short itemNo = 0;
        short length = 0;
        short value = 0;
        short[] buffer = new short[20];
        boolean done = false;
        try
        {
            DataInputStream stream = new DataInputStream(GameMidlet.openResource("q" + (pack + 1)));
            while(!done)
            {
                try
                {
                    // The first failed read, normally the end of the stream, ends parsing; a
                    // resource that cannot be opened leaves the pack with no items.
                    value = stream.readShort();
                }
                catch(IOException e)
                {
                    done = true;
                }
                if(!done)
                {
                    count++;
                    if((value & 0x2000) == 8192)
                    {
                        section++;
                        // The mask slot is cleared when the correct-answer section opens.
                        if(section == 4)
                            buffer[length] = 0;
                    }
                    if(section == 1)
                    {
                        buffer[length] = (short)((value & 0xfff) - 1);
                        length++;
                        // References are banded by 500 per pack; one at or beyond (pack + 2) * 500
                        // only prints a warning.
                        if(buffer[length - 1] >= (pack + 2) * 500)
                            System.out.println("-->>>> PARSER WARNING: Can not refer to higher packages than self for questions! Item: "
                                    + itemNo + " in package: " + pack);
                    }
                    if(section == 2)
                    {
                        buffer[length] = (short)((value & 0xfff) - 1);
                        length++;
                        if(buffer[length - 1] >= (pack + 2) * 500)
                            System.out.println("-->>>> PARSER WARNING: Can not refer to higher packages than self for pictures! Item: "
                                    + itemNo + " in package: " + pack);
                    }
                    if(section == 3)
                    {
                        buffer[length] = (short)((value & 0xfff) - 1);
                        length++;
                        if(buffer[length - 1] >= (pack + 2) * 500)
                            System.out.println("-->>>> PARSER WARNING: Can not refer to higher packages than self for answers! Item: "
                                    + itemNo + " in package: " + pack);
                    }
                    if(section == 4)
                    {
                        short mask = 0;
                        // Matches the value against the answer references from buffer[2] upward;
                        // e.g. answers 1200, 1201, 1202 with 1201 correct set bit 1, a mask of 2.
                        for(short answer = 2; answer < length; answer++)
                        {
                            if(buffer[answer] == (short)((value & 0xfff) - 1))
                            {
                                mask = (short)(byte)(1 << answer - 2);
                                buffer[length] |= mask;
                            }
                        }
                        if(mask == 0)
                            System.out.println("-->>>> PARSER WARNING: Correct answer is not part of the current choise! Item: "
                                    + itemNo + " in package: " + pack);
                    }
                    // Copies the references and the mask, length + 1 shorts, into a new row and
                    // resets for the next item.
                    if((value & 0x4000) == 16384)
                    {
                        questionTable[pack][itemNo] = new short[length + 1];
                        for(short index = 0; index <= length; index++)
                            questionTable[pack][itemNo][index] = buffer[index];
                        itemNo++;
                        section = 0;
                        length = 0;
                    }
                }
            }
            // The number of complete items becomes the pack size used by pickQuestion.
            packSizes[pack] = (byte)itemNo;
            try
            {
                stream.close();
            }
            catch(Exception e) { }
        }
        catch(Exception e) { }
    }

    /**
     * Allocates the tables, reads cfg, loads every pack, then builds the gallery list. High scores
     * are turned off when the config enables neither the history nor the name entry.
     */
    public static void loadConfig()
    {
        questionTable = new short[packLimit][questionsPerPack][];
        packSizes = new byte[packLimit];
        seenBits = new byte[packLimit * 100 / 5];
        unlockList = new short[50];
        galleryPictures = new short[50];
        initArrays();
        readConfig();
        for(short pack = 0; pack < packLimit; pack++)
            loadPack(pack);
        if(!campaignEnabled && !quickGameEnabled)
            highScoreFlag = false;
        galleryCount = countGallery();
    }

    /**
     * Chooses the next question: clears the seen bits once 75 % or more are seen, starts at a
     * random pack and item, and steps forward past seen items, wrapping to the next pack and back
     * to pack 0. After the reset fewer than 75 % are seen, so the walk reaches an unseen item.
     * Cheat walking overrides the choice with an in-order counter.
     */
    public static void pickQuestion()
    {
        short seen = 0;
        short total = 0;
        for(short packNo = 0; packNo < packLimit; packNo++)
        {
            for(short itemNo = 0; itemNo < packSizes[packNo]; itemNo++)
            {
                if(isSeen((byte)packNo, (byte)itemNo))
                    seen++;
                total++;
            }
        }
        // E.g. 150 of 200 seen is 75, so everything becomes unseen again.
        if((short)(seen * 100 / total) >= 75)
            clearSeenBits();
        short pack = (short)GameMidlet.randomInt(packLimit);
        short item = (short)GameMidlet.randomInt(packSizes[pack]);
        while(isSeen((byte)pack, (byte)item))
        {
            item++;
            if(item >= packSizes[pack])
            {
                item = 0;
                pack++;
                if(pack >= packLimit)
                    pack = 0;
            }
        }
        // The cheat counter is 1-based: it names the question to show and then steps to the next
        // one, wrapping across packs in either direction.
        if(cheatPack || cheatPackBack)
        {
            pack = (short)(cheatPackIndex - 1);
            item = (short)(cheatItemIndex - 1);
            if(cheatPack)
            {
                cheatItemIndex++;
                if(cheatItemIndex > packSizes[cheatPackIndex - 1])
                {
                    cheatItemIndex = 1;
                    cheatPackIndex++;
                    if(cheatPackIndex > packLimit)
                        cheatPackIndex = 1;
                }
            }
            if(cheatPackBack)
            {
                cheatItemIndex--;
                if(cheatItemIndex <= 0)
                {
                    cheatPackIndex--;
                    if(cheatPackIndex <= 0)
                        cheatPackIndex = packLimit;
                    cheatItemIndex = packSizes[cheatPackIndex - 1];
                }
            }
        }
        packIndex = pack;
        questionIndex = item;
        // A stored picture value of 0 parses to -1, meaning no picture.
        if(questionTable[packIndex][questionIndex][1] >= 0)
        {
            itemIndex = getPictureSprite(packIndex, questionIndex);
            hasItem = true;
        } else
        {
            itemIndex = 0;
            hasItem = false;
        }
        // Turns the question reference into a text id: the bands 500 to 999, 1000 to 1499 and 1500
        // to 1999 each add the offset inside the band to their own fixed base.
        short question = questionTable[packIndex][questionIndex][0];
        if(question >= 500 && question < 1000)
            questionTextId = 65736 + question - 500;
        if(question >= 1000 && question < 1500)
            questionTextId = 131232 + question - 1000;
        if(question >= 1500 && question < 2000)
            questionTextId = 196768 + question - 1500;
        // Row layout is question, picture, answers, mask, so a row of 7 shorts holds 4 answers.
        choiceCount = (short)(questionTable[packIndex][questionIndex].length - 3);
        for(short choice = 0; choice < choiceCount; choice++)
        {
            short answer = questionTable[packIndex][questionIndex][2 + choice];
            if(answer >= 500 && answer < 1000)
                answerTextIds[choice] = 65536 + answer - 500;
            if(answer >= 1000 && answer < 1500)
                answerTextIds[choice] = 131072 + answer - 1000;
            if(answer >= 1500 && answer < 2000)
                answerTextIds[choice] = 196608 + answer - 1500;
        }
        // Marked as seen at once, so the same question is not picked again until the next reset.
        markSeen((byte)packIndex, (byte)questionIndex);
    }

    public static void clearSeenBits()
    {
        for(short index = 0; index < seenBits.length; index++)
            seenBits[index] = 0;
    }

    // each byte keeps five items, one bit per item
    public static void markSeen(byte pack, byte item)
    {
        // E.g. pack 1 item 7 is position 107, which is byte 21, bit 2.
        short position = (short)(pack * 100 + item);
        short index = (short)(position / 5);
        short bit = (short)(position % 5);
        seenBits[index] |= 1 << bit;
    }

    /**
     * Uses the same numbering as markSeen, so both must agree on 100 items per pack and five per
     * byte.
     */
    public static boolean isSeen(byte pack, byte item)
    {
        boolean seen = false;
        short position = (short)(pack * 100 + item);
        short index = (short)(position / 5);
        short bit = (short)(position % 5);
        if((seenBits[index] >> bit & 1) == 1)
            seen = true;
        return seen;
    }

    /**
     * Counts the set bits of the correct-answer mask by shifting right and checking whether a 1
     * fell off; e.g. 5, binary 101, counts 2 and gives true. A mask of 0 or below counts none.
     */
    public static boolean hasMultipleAnswers(short pack, short item)
    {
        boolean multiple = false;
        short count = 0;
        short bits = questionTable[pack][item][questionTable[pack][item].length - 1];
        while(bits > 0)
        {
            short previous = bits;
            bits >>= 1;
            if(bits * 2 != previous)
                count++;
        }
        if(count > 1)
            multiple = true;
        return multiple;
    }

    /**
     * Scores the current selectedMask. answerMode 0 accepts any overlap with the correct mask;
     * other modes need an exact match. A correct answer adds one to score, and sounds 7 and 8 play
     * only when hintLevel is non-zero. In exact-match modes the returned flag is true only when
     * hintLevel is non-zero as well.
     */
    public static boolean checkAnswer()
    {
        boolean correct = false;
        if(answerMode != 0)
        {
            if(selectedMask == questionTable[packIndex][questionIndex][questionTable[packIndex][questionIndex].length - 1])
            {
                score++;
                if(hintLevel != 0)
                {
                    GameMidlet.playAction(7);
                    correct = true;
                }
            } else if(hintLevel != 0)
            {
                GameMidlet.playAction(8);
            }
        } else if((selectedMask & questionTable[packIndex][questionIndex][questionTable[packIndex][questionIndex].length - 1]) != 0)
        {
            score++;
            if(hintLevel != 0)
                GameMidlet.playAction(7);
            correct = true;
        } else if(hintLevel != 0)
        {
            GameMidlet.playAction(8);
        }
        return correct;
    }

    /**
     * Sets the round size, target and time for gameMode, resets the round counters and opens the
     * intro dialog; the dialog's confirm later starts the first question.
     */
    public static void startQuiz()
    {
        if(gameMode == 3)
        {
            maxItems = quickGameQuestions;
            targetScore = 0;
            questionTime = quickGameTime;
            inReview = false;
        }
        if(gameMode == 4 || gameMode == 5)
        {
            maxItems = multiplayerQuestions;
            targetScore = 0;
            questionTime = multiplayerTime;
            currentPage = 1;
            pageCursor = 1;
            pagesLeft = pageTotal;
            // Every page starts the game in play.
            for(short page = 1; page <= pageTotal; page++)
                pageScores[page][2] = 1;
            inReview = true;
        }
        if(gameMode == 1)
        {
            currentLevel = 0;
            loadSetup(currentLevel);
            inReview = false;
        }
        // Mode 2 turns into mode 1 and resumes at currentLevel.
        if(gameMode == 2)
        {
            gameMode = 1;
            loadSetup(currentLevel);
            inReview = false;
        }
        bestPage = 0;
        score = 0;
        pageNumber = 1;
        timeLeft = questionTime;
        questionsAsked = 0;
        inQuestion = false;
        reviewPending = false;
        enterScreen(96);
    }

    /**
     * Asks another question while the count is below maxItems; cheat walking leaves the count
     * unchanged, so the round then never ends this way. Otherwise the round is over: modes 4 and 5
     * store this page's score and time and rank the pages in play, then the result dialog opens.
     */
    public static void nextQuestion()
    {
        if(questionsAsked < maxItems)
        {
            if(!cheatPack && !cheatPackBack)
                questionsAsked++;
            enterScreen(80);
        } else
        {
            inQuestion = true;
            if(gameMode == 4 || gameMode == 5)
            {
                pageScores[currentPage][0] = score;
                pageScores[currentPage][1] = timeLeft;
                bestScore = 0;
                bestTime = 0;
                bestPage = 0;
                worstScore = 99;
                worstTime = 9999;
                worstPage = 0;
                // Best is the higher score, ties going to more time left; worst is the lower
                // score, ties going to less time. E.g. pages at (5, 300) and (5, 420): page 2 is
                // best and page 1 worst.
                for(short page = 1; page <= currentPage; page++)
                {
                    if(pageScores[page][2] != 0)
                    {
                        if(pageScores[page][0] > bestScore || pageScores[page][0] == bestScore && pageScores[page][1] > bestTime)
                        {
                            bestScore = pageScores[page][0];
                            bestTime = pageScores[page][1];
                            bestPage = page;
                        }
                        if(pageScores[page][0] < worstScore || pageScores[page][0] == worstScore && pageScores[page][1] < worstTime)
                        {
                            worstScore = pageScores[page][0];
                            worstTime = pageScores[page][1];
                            worstPage = page;
                        }
                    }
                }
            }
            enterScreen(96);
        }
    }

    /**
     * Reads one level row: questions, target, and time converted from seconds to ticks, e.g. 45
     * becomes 450.
     */
    public static void loadSetup(short level)
    {
        maxItems = packConfig[level][1];
        targetScore = packConfig[level][2];
        questionTime = (short)(packConfig[level][0] * 10);
    }

    /**
     * Maps a picture reference to a sprite number: band 1 (500 to 999) counts from sprite 30, band
     * 2 from 50, band 3 from 70, e.g. 1003 gives 53. References below 500 are used as the sprite
     * number directly.
     */
    public static short getPictureSprite(short pack, short item)
    {
        int base = 0;
        short picture = questionTable[pack][item][1];
        switch((short)(picture / 500))
        {
        case 1:
            base = 30;
            picture -= 500;
            break;

        case 2:
            base = 50;
            picture -= 1000;
            break;

        case 3:
            base = 70;
            picture -= 1500;
            break;

        default:
            break;
        }
        return (short)(base + picture);
    }

    /**
     * Same mapping for gallery entries banded by 100, e.g. 207 gives sprite 57.
     */
    public static short getGallerySprite(short pack)
    {
        int base = 0;
        short picture = galleryPictures[pack];
        switch((short)(picture / 100))
        {
        case 1:
            base = 30;
            picture -= 100;
            break;

        case 2:
            base = 50;
            picture -= 200;
            break;

        case 3:
            base = 70;
            picture -= 300;
            break;

        default:
            break;
        }
        return (short)(base + picture);
    }

    /**
     * Copies the gallery entries (values 100 to 399) from unlockList to galleryPictures in order and
     * returns how many there are; other values, including unused zeros, are skipped.
     */
    public static short countGallery()
    {
        short count = 0;
        for(short index = 0; index < unlockList.length; index++)
        {
            if(unlockList[index] >= 100 && unlockList[index] < 200)
            {
                galleryPictures[count] = unlockList[index];
                count++;
            }
            if(unlockList[index] >= 200 && unlockList[index] < 300)
            {
                galleryPictures[count] = unlockList[index];
                count++;
            }
            if(unlockList[index] >= 300 && unlockList[index] < 400)
            {
                galleryPictures[count] = unlockList[index];
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a new array in which each byte is XORed with ((length ^ i) * (i + 1)) & 0xff; the
     * key depends only on length and position, so applying it twice gives the input back. E.g. in
     * a 4-byte array, byte 1 uses (4 ^ 1) * 2 = 10.
     */
    public byte[] decryptBytes(byte[] data)
    {
        byte[] result = new byte[data.length];
        for(int i = 0; i < data.length; i++)
        {
            byte key = (byte)((data.length ^ i) * (i + 1) & 0xff);
            result[i] = (byte)((data[i] ^ key) & 0xff);
        }
        return result;
    }

    // reads the config values in order; a value with bit 0x4000 set ends the current field
    public static void readConfig()
    {
        short count = 0;
        short field = 1;
        short unlockIndex = 0;
        short value = 0;
        boolean done = false;
        try
        {
            DataInputStream stream = new DataInputStream(GameMidlet.openResource("cfg"));
            while(!done)
            {
                try
                {
                    value = stream.readShort();
                }
                catch(IOException e)
                {
                    done = true;
                }
                if(!done)
                {
                    count++;
                    // Fields 1 to 4: mode 3 time (seconds to ticks) and questions, then modes 4
                    // and 5 time and questions.
                    if(field == 1)
                        quickGameTime = (short)((value & 0xfff) * 10);
                    if(field == 2)
                        quickGameQuestions = (short)(value & 0xfff);
                    if(field == 3)
                        multiplayerTime = (short)((value & 0xfff) * 10);
                    if(field == 4)
                        multiplayerQuestions = (short)(value & 0xfff);
                    if(field == 5)
                    {
                        levelCount = (short)(value & 0xfff);
                        if(levelCount == 0)
                            campaignEnabled = false;
                        else
                            campaignEnabled = true;
                    }
                    // Three fields per level: field 6 + 3 * level + column, e.g. field 20 is level
                    // 4, column 2.
                    if(field > 5 && field < 6 + levelCount * 3)
                    {
                        short level = (short)((field - 6) / 3);
                        short column = (short)((field - 6) % 3);
                        packConfig[level][column] = (short)(value & 0xfff);
                    }
                    // Flags and modes follow the level rows; with 15 levels they are fields 51 to
                    // 60.
                    if(field == 6 + levelCount * 3)
                    {
                        if((value & 0xfff) == 1)
                            multiplayerEnabled = true;
                        else
                            multiplayerEnabled = false;
                    }
                    if(field == 7 + levelCount * 3)
                    {
                        if((value & 0xfff) == 1)
                            quickGameEnabled = true;
                        else
                            quickGameEnabled = false;
                    }
                    if(field == 8 + levelCount * 3)
                    {
                        if((value & 0xfff) == 1)
                            highScoreFlag = true;
                        else
                            highScoreFlag = false;
                    }
                    // Every value in the unlock field appends value - 1 to unlockList; a 0 turns
                    // unlocks off.
                    if(field == 9 + levelCount * 3)
                    {
                        if((value & 0xfff) == 0)
                        {
                            unlockFlag = false;
                        } else
                        {
                            unlockFlag = true;
                            unlockList[unlockIndex] = (short)(value - 1 & 0xfff);
                            unlockIndex++;
                        }
                    }
                    if(field == 10 + levelCount * 3)
                    {
                        if((value & 0xfff) == 1)
                            characterEnabled = true;
                        else
                            characterEnabled = false;
                    }
                    if(field == 11 + levelCount * 3)
                    {
                        if((value & 0xfff) == 1)
                            useIcons = true;
                        else
                            useIcons = false;
                    }
                    if(field == 12 + levelCount * 3)
                        answerMode = (byte)(value & 0xfff);
                    if(field == 13 + levelCount * 3)
                        hintMode = (byte)(value & 0xfff);
                    if(field == 14 + levelCount * 3)
                        hintLevel = (short)(byte)(value & 0xfff);
                    if(field == 15 + levelCount * 3)
                        introCount = (short)(byte)(value & 0xfff);
                    if((value & 0x4000) == 16384)
                        field++;
                }
            }
            try
            {
                stream.close();
            }
            catch(Exception e) { }
        }
        catch(Exception e) { }
    }

    /**
     * Draws the top bar: sprite 93 corners with repeated middle tiles, a second row of sprites 90,
     * 92 and 91 below, then optional counters: questions asked over maxItems at the left, time at
     * the right, and the gallery position in the middle.
     */
    public static void paintHud(Graphics graphics, boolean showQuestions, boolean showTime, boolean showPosition)
    {
        GameMidlet.drawSprite(graphics, 0, 0, 93, 0);
        short middleWidth = (short)(width - GameMidlet.spriteData[934] * 2);
        // ceil(middleWidth / tile) tiles, centred; e.g. 200 pixels with 16-pixel tiles gives 13
        // tiles from x = 12, overlapping each corner by 4 pixels.
        short tiles = (short)((middleWidth - 1) / GameMidlet.spriteData[934] + 1);
        short startX = (short)((middleWidth - tiles * GameMidlet.spriteData[934]) / 2 + GameMidlet.spriteData[934]);
        for(int i = 0; i < tiles; i++)
            GameMidlet.drawSprite(graphics, startX + i * GameMidlet.spriteData[934], 0, 93, 1);
        GameMidlet.drawSprite(graphics, width - GameMidlet.spriteData[934], 0, 93, 2);
        int barY = 0 + GameMidlet.spriteData[935];
        GameMidlet.drawSprite(graphics, 0, barY, 90, 0);
        short barWidth = (short)(width - (GameMidlet.spriteData[904] + GameMidlet.spriteData[914]));
        short barTiles = (short)((barWidth - 1) / GameMidlet.spriteData[924] + 1);
        short barX = (short)((barWidth - barTiles * GameMidlet.spriteData[924]) / 2 + GameMidlet.spriteData[904]);
        for(int i = 0; i < barTiles; i++)
            GameMidlet.drawSprite(graphics, barX + i * GameMidlet.spriteData[924], barY, 92, 0);
        GameMidlet.drawSprite(graphics, width - GameMidlet.spriteData[914], barY, 91, 0);
        if(showQuestions)
        {
            GameMidlet.drawSprite(graphics, 2 * scaleBase / scaleDivisor, headerRow * scaleBase / scaleDivisor, 96, 0);
            GameMidlet.drawText(graphics, 4 * scaleBase / scaleDivisor + GameMidlet.spriteData[964], headerRow * scaleBase / scaleDivisor + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1005]) / 2,
                    "" + questionsAsked, 99, 0, 100, 0, 0);
            // The separator follows one digit width for 0 to 9 and two for 10 to 109.
            GameMidlet.drawSprite(graphics, 4 * scaleBase / scaleDivisor + GameMidlet.spriteData[964] + ((questionsAsked + 90) / 100 + 1) * GameMidlet.spriteData[1004],
                    headerRow * scaleBase / scaleDivisor + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1015]) / 2, 101, 0);
            GameMidlet.drawText(graphics, 4 * scaleBase / scaleDivisor + GameMidlet.spriteData[964] + ((questionsAsked + 90) / 100 + 1) * GameMidlet.spriteData[1004] + GameMidlet.spriteData[1014],
                    headerRow * scaleBase / scaleDivisor + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1005]) / 2, "" + maxItems,
                    99, 0, 100, 0, 0);
        }
        if(showTime)
        {
            GameMidlet.drawSprite(graphics, width - 4 * scaleBase / scaleDivisor - 3 * GameMidlet.spriteData[1004] - GameMidlet.spriteData[1014] - GameMidlet.spriteData[954], headerRow * scaleBase / scaleDivisor, 95, 0);
            // In the last 100 ticks the time hides for 4 ticks of every 10, so it blinks; the zoom
            // screen always shows it.
            if(timeLeft % 10 < 6 || timeLeft > 100 || GameMidlet.gameCanvas.state == 83)
            {
                GameMidlet.drawText(graphics, width - 2 * scaleBase / scaleDivisor - 3 * GameMidlet.spriteData[1004] - GameMidlet.spriteData[1014],
                        headerRow * scaleBase / scaleDivisor + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1005]) / 2,
                        "" + timeLeft / 600, 99, 0, 100, 0, 0);
                GameMidlet.drawSprite(graphics, width - 2 * scaleBase / scaleDivisor - 2 * GameMidlet.spriteData[1004] - GameMidlet.spriteData[1014],
                        headerRow * scaleBase / scaleDivisor + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1015]) / 2, 101, 1);
                if(timeLeft % 600 < 100)
                    GameMidlet.drawText(graphics, width - 2 * scaleBase / scaleDivisor - 2 * GameMidlet.spriteData[1004], headerRow * scaleBase / scaleDivisor + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1005]) / 2,
                            "0" + timeLeft % 600 / 10, 99, 0, 100, 0, 0);
                else
                    GameMidlet.drawText(graphics, width - 2 * scaleBase / scaleDivisor - 2 * GameMidlet.spriteData[1004], headerRow * scaleBase / scaleDivisor + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1005]) / 2,
                            "" + timeLeft % 600 / 10, 99, 0, 100, 0, 0);
            }
        }
        if(showPosition)
        {
            // Centres "position / total", using one or two digit widths for each number.
            short halfWidth = (short)(((galleryPosition + 91) / 100 + 1 + ((galleryCount + 91) / 100 + 1) + 1) * GameMidlet.spriteData[1004] / 2);
            GameMidlet.drawText(graphics, width / 2 - halfWidth, headerRow * scaleBase / scaleDivisor + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1005]) / 2,
                    "" + (galleryPosition + 1), 99, 0, 100, 0, 0);
            GameMidlet.drawSprite(graphics, width / 2 - halfWidth + ((galleryPosition + 91) / 100 + 1) * GameMidlet.spriteData[1004],
                    headerRow * scaleBase / scaleDivisor + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1015]) / 2, 101, 0);
            GameMidlet.drawText(graphics, width / 2 - halfWidth + ((galleryPosition + 91) / 100 + 1) * GameMidlet.spriteData[1004] + GameMidlet.spriteData[1014],
                    headerRow * scaleBase / scaleDivisor + (GameMidlet.spriteData[955] - GameMidlet.spriteData[1005]) / 2, "" + galleryCount,
                    99, 0, 100, 0, 0);
        }
    }

    /**
     * Fills the title band with rows of sprite 23, aligned so the last row (frames 16 to 18) sits
     * just below the band, then centres the title. E.g. a band of 20 pixels with 8-pixel rows
     * draws rows at -4, 4, 12 and 20.
     */
    public static void drawHeader(Graphics graphics, String title)
    {
        int rows = 1;
        int remaining = GameMidlet.fontHeight(2) + 1 * scaleBase / scaleDivisor;
        int rowY = remaining % GameMidlet.spriteData[235];
        if(rowY != 0)
            rowY -= GameMidlet.spriteData[235];
        while(remaining > 0)
        {
            remaining -= GameMidlet.spriteData[235];
            rows++;
        }
        int frame = 0;
        for(int row = 0; row < rows; row++)
        {
            if(row == rows - 1)
                frame = 16;
            GameMidlet.drawSprite(graphics, 0, rowY, 23, frame);
            short middleWidth = (short)(width - GameMidlet.spriteData[234] * 2);
            short tiles = (short)((middleWidth - 1) / GameMidlet.spriteData[234] + 1);
            short startX = (short)((middleWidth - tiles * GameMidlet.spriteData[234]) / 2 + GameMidlet.spriteData[234]);
            for(int i = 0; i < tiles; i++)
                GameMidlet.drawSprite(graphics, startX + i * GameMidlet.spriteData[234], rowY, 23, frame + 1);
            GameMidlet.drawSprite(graphics, width - GameMidlet.spriteData[234], rowY, 23, frame + 2);
            rowY += GameMidlet.spriteData[235];
        }
        GameMidlet.applyClip(graphics);
        GameMidlet.drawText(graphics, width / 2, scaleBase / scaleDivisor, title, 2, 1, 0, colors[28], colors[28]);
    }

    /**
     * Bottom bar: sprite 94 left end, centred middle tiles and right end.
     */
    public static void drawFooter(Graphics graphics)
    {
        short footerY = (short)(height - GameMidlet.spriteData[945] + 0);
        GameMidlet.drawSprite(graphics, 0, footerY, 94, 0);
        short middleWidth = (short)(width - GameMidlet.spriteData[944] * 2);
        short tiles = (short)((middleWidth - 1) / GameMidlet.spriteData[944] + 1);
        short startX = (short)((middleWidth - tiles * GameMidlet.spriteData[944]) / 2 + GameMidlet.spriteData[944]);
        for(short i = 0; i < tiles; i++)
            GameMidlet.drawSprite(graphics, startX + i * GameMidlet.spriteData[944], footerY, 94, 1);
        GameMidlet.drawSprite(graphics, width - GameMidlet.spriteData[944], footerY, 94, 2);
    }

    /**
     * Sprite 3 frame 0 in the bottom-left corner.
     */
    public static void drawBackButton(Graphics graphics)
    {
        GameMidlet.drawSprite(graphics, 2, height - GameMidlet.spriteData[35] + 0, 3, 0);
    }

    /**
     * Sprite 3 frame 3 in the same corner as the back button.
     */
    public static void drawBackButtonDisabled(Graphics graphics)
    {
        GameMidlet.drawSprite(graphics, 2, height - GameMidlet.spriteData[35] + 0, 3, 3);
    }

    /**
     * Sprite 27 in the bottom-left corner with the given frame.
     */
    public static void drawBottomBar(Graphics graphics, short frame)
    {
        GameMidlet.drawSprite(graphics, 2, height - GameMidlet.spriteData[275] + 0, 27, frame);
    }

    /**
     * Sprite 3 frame 2 in the bottom-right corner.
     */
    public static void drawHelpButton(Graphics graphics)
    {
        GameMidlet.drawSprite(graphics, width - 1 - GameMidlet.spriteData[34], height - GameMidlet.spriteData[35] + 0, 3, 2);
    }

    /**
     * Fills a rectangle with a nine-part sprite: frame 0, 1 or 2 for left, middle and right
     * columns, plus 16 for middle rows and 32 for the last row. The partial tile is placed second,
     * so the last tile ends exactly at the right or bottom edge; e.g. 50 pixels with 16-pixel
     * tiles gives columns at 0, 16, 18 and 34.
     */
    public static void drawTiledArea(Graphics graphics, int sprite, short left, short top, short right, short bottom)
    {
        short areaWidth = (short)(right - left);
        short areaHeight = (short)(bottom - top);
        short restX = (short)(areaWidth % GameMidlet.spriteData[sprite * 10 + 4]);
        short restY = (short)(areaHeight % GameMidlet.spriteData[sprite * 10 + 5]);
        short columns = (short)(areaWidth / GameMidlet.spriteData[sprite * 10 + 4]);
        short rows = (short)(areaHeight / GameMidlet.spriteData[sprite * 10 + 5]);
        if(restX != 0)
            columns++;
        else
            restX = GameMidlet.spriteData[sprite * 10 + 4];
        if(restY != 0)
            rows++;
        else
            restY = GameMidlet.spriteData[sprite * 10 + 5];
        short y = top;
        for(short row = 0; row < rows; row++)
        {
            short x = left;
            for(short column = 0; column < columns; column++)
            {
                short frame = 0;
                if(column > 0 && column < columns - 1)
                    frame = 1;
                if(column == columns - 1)
                    frame = 2;
                if(row > 0 && row < rows - 1)
                    frame += 16;
                if(row == rows - 1)
                    frame += 32;
                GameMidlet.drawSprite(graphics, x, y, sprite, frame);
                if(column != 1)
                    x += GameMidlet.spriteData[sprite * 10 + 4];
                else
                    x += restX;
            }
            if(row != 1)
                y += GameMidlet.spriteData[sprite * 10 + 5];
            else
                y += restY;
        }
    }

    /**
     * Switches to full screen before reading the size, so width and height cover the whole
     * display.
     */
    public GameCanvas(GameMidlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
    }

    public void paint(Graphics graphics)
    {
        paintScreen(graphics);
    }

    /**
     * Runs once per frame before the tick. Paused: resume, leave to menu 12, or collect digits.
     * Otherwise: pause, menu navigation, back, or the current state's controls. It ends with
     * updateKeys so this frame's presses become holds.
     */
    void handleInput()
    {
        if(paused)
        {
            int digit = -1;
            // Action 90 is the '0' key, which both pauses and resumes.
            if(isActionPressed(90))
            {
                resumeGame();
            } else if(isActionPressed(85) && (state > 9 || GameMidlet.inputEnabled && GameMidlet.menuId != -1))
            {
                // Leaving from the pause screen is allowed past the startup states or over an open
                // menu; over menu 14 the menu position is pushed so it can be restored, and over
                // other menus nothing happens.
                boolean leave = true;
                if(GameMidlet.inputEnabled && GameMidlet.menuId != -1)
                {
                    switch(GameMidlet.menuId)
                    {
                    case 14:
                        GameMidlet.menuStack.push(new Integer(GameMidlet.menuId));
                        GameMidlet.menuStack.push(new Integer(GameMidlet.menuSelected));
                        GameMidlet.menuStack.push(new Integer(GameMidlet.scrollOffset));
                        leave = true;
                        break;

                    default:
                        leave = false;
                        break;
                    }
                } else
                {
                    GameMidlet.menuStack.removeAllElements();
                }
                if(leave)
                {
                    paused = false;
                    resumeGame();
                    GameMidlet.enterMenu(12);
                    GameMidlet.enableInput();
                }
            } else if(keyStates[16] == 20)
            {
                // '*' (slot 16) types 0 because '0' is the pause key; slots 6 to 14 are '1' to
                // '9'.
                digit = 0;
            } else if(keyStates[6] == 20)
            {
                digit = 1;
            } else if(keyStates[7] == 20)
            {
                digit = 2;
            } else if(keyStates[8] == 20)
            {
                digit = 3;
            } else if(keyStates[9] == 20)
            {
                digit = 4;
            } else if(keyStates[10] == 20)
            {
                digit = 5;
            } else if(keyStates[11] == 20)
            {
                digit = 6;
            } else if(keyStates[12] == 20)
            {
                digit = 7;
            } else if(keyStates[13] == 20)
            {
                digit = 8;
            } else if(keyStates[14] == 20)
            {
                digit = 9;
            }
            // digits typed while paused are collected into a cheat code
            if(digit > -1)
            {
                // Each digit shifts the code four bits left, so the latest digits make up the
                // value compared below; a match clears the code, sets its flags and starts the
                // white flash.
                boolean matched = true;
                cheatCode <<= 4;
                cheatCode |= digit;
                if(cheatCode == 4490339L)
                {
                    cheatStopClock = true;
                    cheatDisplayFrames = 10;
                    cheatCode = 0L;
                } else if(cheatCode == 1143372087L)
                {
                    cheatShowAnswers = true;
                    cheatDisplayFrames = 10;
                    cheatCode = 0L;
                } else if(cheatCode == 71770705L)
                {
                    cheatPack = true;
                    cheatPackBack = false;
                    cheatPackIndex = 1;
                    cheatItemIndex = 1;
                    cheatDisplayFrames = 10;
                    cheatCode = 0L;
                } else if(cheatCode == 71770706L)
                {
                    cheatPack = true;
                    cheatPackBack = false;
                    cheatPackIndex = 2;
                    cheatItemIndex = 1;
                    cheatDisplayFrames = 10;
                    cheatCode = 0L;
                } else if(cheatCode == 71770707L)
                {
                    cheatPack = true;
                    cheatPackBack = false;
                    cheatPackIndex = 3;
                    cheatItemIndex = 1;
                    cheatDisplayFrames = 10;
                    cheatCode = 0L;
                } else if(cheatCode == 71770708L)
                {
                    cheatPack = true;
                    cheatPackBack = false;
                    cheatPackIndex = 4;
                    cheatItemIndex = 1;
                    cheatDisplayFrames = 10;
                    cheatCode = 0L;
                } else if(cheatCode == 71770709L)
                {
                    cheatPack = true;
                    cheatPackBack = false;
                    cheatPackIndex = 5;
                    cheatItemIndex = 1;
                    cheatDisplayFrames = 10;
                    cheatCode = 0L;
                } else if(cheatCode == 4465189L)
                {
                    cheatPack = false;
                    cheatPackBack = true;
                    cheatDisplayFrames = 10;
                    cheatCode = 0L;
                } else if(cheatCode == 1144420723L)
                {
                    cheatPack = true;
                    cheatPackBack = false;
                    cheatDisplayFrames = 10;
                    cheatCode = 0L;
                } else if(cheatCode == 4486249L)
                {
                    cheatPackShow = true;
                    cheatDisplayFrames = 10;
                    cheatCode = 0L;
                } else if(cheatCode == 71451429L)
                {
                    cheatStopClock = true;
                    cheatShowAnswers = true;
                    cheatPack = true;
                    cheatPackBack = false;
                    cheatPackShow = true;
                    cheatDisplayFrames = 20;
                    cheatCode = 0L;
                    cheatPackIndex = 1;
                    cheatItemIndex = 1;
                } else if(cheatCode == 280115L)
                {
                    cheatStopClock = false;
                    cheatShowAnswers = false;
                    cheatPack = false;
                    cheatPackBack = false;
                    cheatPackShow = false;
                    cheatDisplayFrames = 10;
                    cheatCode = 0L;
                } else
                {
                    matched = false;
                }
                if(matched && GameMidlet.isSettingOn(4))
                    Display.getDisplay(midlet).vibrate(100);
            }
        } else if(isActionPressed(90))
        {
            // Pausing from play keeps the current state untouched; tickScreen is skipped until
            // resume.
            pauseGame();
        } else if(GameMidlet.inputEnabled && GameMidlet.menuId != -1)
        {
            // Menu navigation: 56 and 55 move, 80 and 65 open their soft-key target or activate
            // the item, and 85 opens its target or returns from the menu.
            if(isActionPressed(56))
                GameMidlet.moveDown();
            if(isActionPressed(55))
                GameMidlet.moveUp();
            if(isActionPressed(80))
            {
                if(GameMidlet.leftSoftKeyId >= 0)
                    GameMidlet.handleCommand(GameMidlet.leftSoftKeyId, 0);
                else
                    GameMidlet.activateItem();
            }
            if(isActionPressed(65))
            {
                if(GameMidlet.sideIconIndex >= 0)
                    GameMidlet.handleCommand(GameMidlet.sideIconIndex, 0);
                else
                    GameMidlet.activateItem();
            }
            if(isActionPressed(85))
            {
                if(GameMidlet.rightSoftKeyId >= 0)
                    GameMidlet.handleCommand(GameMidlet.rightSoftKeyId, 0);
                else
                    GameMidlet.popMenu();
            }
        } else if(isActionPressed(85) && state > 9)
        {
            // Back outside the startup states: from the score lists viewed from the menu, or from
            // the gallery, it returns to the menu and restarts its music; from the reset prompt it
            // returns to the lists; elsewhere it opens menu 12, except on the lists after a game.
            paused = false;
            GameMidlet.menuStack.removeAllElements();
            if(state == 132 && subState == 1 && subMode == 0 || state == 113 || state == 115)
            {
                if(resumeFlag)
                    GameMidlet.enterMenu(0);
                else
                    GameMidlet.popMenu();
                resumeFlag = false;
                GameMidlet.releaseAllSounds();
                loadedResources = -1;
                GameMidlet.playAction(1);
                GameMidlet.enableInput();
            } else if(state == 132 && subState == 2)
            {
                subState = 1;
            } else if(state != 132 || subState != 1 || subMode != 1)
            {
                GameMidlet.enterMenu(12);
                GameMidlet.enableInput();
            }
        } else
        {
            // Action 99 fires for any mapped key; on state 5 it clears the actions and resets the
            // timer.
            if(isActionPressed(99))
            {
                switch(state)
                {
                case 5:
                    clearActionStates();
                    lastLoadMillis = 0L;
                    break;

                default:
                    break;
                }
            }
            switch(state)
            {
            // Question controls: 20 moves down, 15 up, and confirm (35 or 45) acts on the row. On
            // the picture or a text page it moves down; on an answer it answers (single) or
            // toggles that answer (multiple); on the confirm row it checks the mask. After
            // answering, confirm skips the wait.
            case 81:
                if(!answered)
                {
                    if(isActionPressed(20) && selectedRow < rowCount - 1)
                    {
                        selectedRow++;
                        scrollPending = true;
                    }
                    if(isActionPressed(15) && selectedRow > 0)
                    {
                        selectedRow--;
                        scrollPending = true;
                    }
                    isActionPressed(25);
                    isActionPressed(30);
                    if(!isActionPressed(35) && !isActionPressed(45))
                        break;
                    if(selectedRow == 0 && hasItem)
                    {
                        selectedRow = 1;
                        scrollPending = true;
                        break;
                    }
                    // Text page rows are 1 to textPages below a picture row, 0 to textPages - 1
                    // without one, as answerIndex below counts them.
                    if(selectedRow < textPages + (hasItem ? 1 : 0))
                    {
                        selectedRow++;
                        scrollPending = true;
                        break;
                    }
                    if(hintLevel == 0)
                        GameMidlet.playAction(8);
                    if(!multiAnswer)
                    {
                        // answerIndex is the row minus the text pages and the picture row, e.g.
                        // with a picture and one text page, selectedRow 3 is answer 1.
                        answerIndex = (short)(selectedRow - textPages);
                        if(hasItem)
                            answerIndex--;
                        selectedMask = (short)(1 << answerIndex);
                        if(!checkAnswer() && hintLevel != 0 && GameMidlet.isSettingOn(4))
                            Display.getDisplay(midlet).vibrate(500);
                        answered = true;
                        break;
                    }
                    if(selectedRow == rowCount - 1)
                    {
                        if(!checkAnswer() && GameMidlet.isSettingOn(4))
                            Display.getDisplay(midlet).vibrate(500);
                        answered = true;
                        // Starting the animation at 8 shows the verdict marks at once.
                        animFrame = 8;
                        break;
                    }
                    answerIndex = (short)(selectedRow - textPages);
                    if(hasItem)
                        answerIndex--;
                    if((selectedMask & 1 << answerIndex) == 1 << answerIndex)
                    {
                        selectedMask -= 1 << answerIndex;
                        break;
                    }
                    selectedMask |= 1 << answerIndex;
                    break;
                }
                if(!isActionPressed(35) && !isActionPressed(45))
                    break;
                // 40 makes either hintLevel branch move on at the next tick.
                animFrame = 40;
                break;

            // Zoom controls: while held, the '8' and '2' side actions move the view 24 pixels per
            // frame down and up, '4' and '6' left and right, within the picture; confirm or 80
            // returns to the question without the inline picture.
            case 83:
                if(isActionPressed(39) && GameMidlet.spriteData[itemIndex * 10 + 5] - dialogHeight > 0)
                {
                    scrollOffset += 16 * scaleBase / scaleDivisor;
                    if(scrollOffset > GameMidlet.spriteData[itemIndex * 10 + 5] - dialogHeight)
                        scrollOffset = (short)(GameMidlet.spriteData[itemIndex * 10 + 5] - dialogHeight);
                }
                if(isActionPressed(38))
                {
                    scrollOffset -= 16 * scaleBase / scaleDivisor;
                    if(scrollOffset < 0)
                        scrollOffset = 0;
                }
                if(isActionPressed(36))
                {
                    scrollXOffset -= 16 * scaleBase / scaleDivisor;
                    if(scrollXOffset < 0)
                        scrollXOffset = 0;
                }
                if(isActionPressed(37) && GameMidlet.spriteData[itemIndex * 10 + 4] - dialogWidth > 0)
                {
                    scrollXOffset += 16 * scaleBase / scaleDivisor;
                    if(scrollXOffset > GameMidlet.spriteData[itemIndex * 10 + 4] - dialogWidth)
                        scrollXOffset = (short)(GameMidlet.spriteData[itemIndex * 10 + 4] - dialogWidth);
                }
                if(!isActionPressed(35) && !isActionPressed(80))
                    break;
                hasItem = false;
                scrollXCurrent = 0;
                scrollCurrent = 0;
                enterScreen(81);
                break;

            // Dialog controls: 51 and 52 scroll the body by a line; confirm continues. The checks
            // run in order: final and unlock notices, page intro, round intro, skipping the
            // count-up, then the mode's next step.
            case 97:
                if(isActionPressed(51) && showBody)
                    scrollTextBox(bodyBox, -GameMidlet.fontHeight(2));
                if(isActionPressed(52) && showBody)
                    scrollTextBox(bodyBox, GameMidlet.fontHeight(2));
                if(!isActionPressed(35) && !isActionPressed(45))
                    break;
                // After the last level: reset progress, then name entry for the history when high
                // scores are on, otherwise back to the main menu.
                if(gameMode == 7)
                {
                    progressLevel = 0;
                    saveProgress();
                    if(highScoreFlag)
                    {
                        newScoreValue = 1;
                        newScoreSlot = 0;
                        newScoreFlag = 0;
                        subState = 0;
                        subMode = 1;
                        enterScreen(128);
                        break;
                    }
                    GameMidlet.releaseAllSounds();
                    loadedResources = -1;
                    GameMidlet.playAction(1);
                    GameMidlet.menuStack.removeAllElements();
                    GameMidlet.enterMenu(0);
                    GameMidlet.enableInput();
                    break;
                }
                if(gameMode == 6)
                {
                    gameMode = 1;
                    enterScreen(96);
                    break;
                }
                if(inReview)
                {
                    inReview = false;
                    enterScreen(96);
                    break;
                }
                if(!inQuestion)
                {
                    questionsAsked = 1;
                    enterScreen(80);
                    break;
                }
                if(delayTicks == 0)
                {
                    pendingContinue = true;
                    break;
                }
                // Mode 1 continues with the next level or repeats the same one; crossing an unlock
                // step first shows the unlock notice, and the last level shows the final notice.
                // E.g. currentLevel 3 of 15 levels with 10 entries unlocks 3 * 10 / 15 = 2.
                if(gameMode == 1)
                {
                    if(levelPassed)
                    {
                        loadSetup(currentLevel);
                        timeLeft = questionTime;
                        inQuestion = false;
                        if(currentLevel * galleryCount / levelCount > unlockedCount)
                        {
                            gameMode = 6;
                            unlockedCount = (short)(currentLevel * galleryCount / levelCount);
                        }
                        if(currentLevel == levelCount)
                            gameMode = 7;
                        enterScreen(96);
                    } else
                    {
                        loadSetup(currentLevel);
                        timeLeft = questionTime;
                        inQuestion = false;
                        enterScreen(96);
                    }
                }
                // Mode 3 goes to name entry when the score ranked and high scores are on;
                // otherwise to the main menu.
                if(gameMode == 3)
                {
                    if(newScoreSlot < topScoreCount && highScoreFlag)
                    {
                        subState = 0;
                        subMode = 1;
                        enterScreen(128);
                    } else
                    {
                        GameMidlet.releaseAllSounds();
                        loadedResources = -1;
                        GameMidlet.playAction(1);
                        GameMidlet.menuStack.removeAllElements();
                        GameMidlet.enterMenu(0);
                        GameMidlet.enableInput();
                    }
                }
                if(gameMode != 4 && gameMode != 5)
                    break;
                // Modes 4 and 5 play the next page still in play, then the pass summary; after it,
                // mode 5 drops the worst page and starts another pass while pageNumber < pageTotal
                // - 1, e.g. four pages give three passes with two pages in the last.
                if(pageCursor < pagesLeft)
                {
                    pageCursor++;
                    currentPage++;
                    // Skips dropped pages.
                    while(pageScores[currentPage][2] == 0)
                        currentPage++;
                    inQuestion = false;
                    inReview = true;
                    score = 0;
                    timeLeft = questionTime;
                    questionsAsked = 0;
                    enterScreen(96);
                    break;
                }
                if(reviewPending)
                {
                    reviewPending = false;
                    if(gameMode == 4 || gameMode == 5 && pageNumber == pageTotal - 1)
                    {
                        GameMidlet.releaseAllSounds();
                        loadedResources = -1;
                        GameMidlet.playAction(1);
                        GameMidlet.menuStack.removeAllElements();
                        GameMidlet.enterMenu(0);
                        GameMidlet.enableInput();
                    }
                    if(gameMode == 5 && pageNumber < pageTotal - 1)
                    {
                        pageScores[worstPage][2] = 0;
                        currentPage = 1;
                        pageCursor = 1;
                        pagesLeft--;
                        pageNumber++;
                        while(pageScores[currentPage][2] == 0)
                            currentPage++;
                        inQuestion = false;
                        inReview = true;
                        score = 0;
                        timeLeft = questionTime;
                        questionsAsked = 0;
                        enterScreen(96);
                    }
                    break;
                }
                reviewPending = true;
                enterScreen(96);
                break;

            // Gallery: 25 and 30 step left and right with wrap-around; unlocked entries reload
            // through state 116, locked ones switch to the placeholder.
            case 113:
                if(isActionPressed(25))
                {
                    if(galleryPosition > 0)
                        galleryPosition--;
                    else
                        galleryPosition = (short)(galleryCount - 1);
                    if(galleryPosition < unlockedCount)
                        enterScreen(116);
                    else
                        pictureScrollable = false;
                }
                if(isActionPressed(30))
                {
                    if(galleryPosition < galleryCount - 1)
                        galleryPosition++;
                    else
                        galleryPosition = 0;
                    if(galleryPosition < unlockedCount)
                        enterScreen(116);
                    else
                        pictureScrollable = false;
                }
                // Confirm opens the scroll viewport only when the picture needs it.
                if(!isActionPressed(35) && !isActionPressed(45) || !pictureScrollable)
                    break;
                enterScreen(115);
                break;

            // Gallery viewport uses the same controls as the zoomed picture; confirm clears both
            // offsets and returns to the gallery.
            case 115:
                if(isActionPressed(39) && GameMidlet.spriteData[selectedPictureSprite * 10 + 5] - dialogHeight > 0)
                {
                    scrollOffset += 16 * scaleBase / scaleDivisor;
                    if(scrollOffset > GameMidlet.spriteData[selectedPictureSprite * 10 + 5] - dialogHeight)
                        scrollOffset = (short)(GameMidlet.spriteData[selectedPictureSprite * 10 + 5] - dialogHeight);
                }
                if(isActionPressed(38))
                {
                    scrollOffset -= 16 * scaleBase / scaleDivisor;
                    if(scrollOffset < 0)
                        scrollOffset = 0;
                }
                if(isActionPressed(36))
                {
                    scrollXOffset -= 16 * scaleBase / scaleDivisor;
                    if(scrollXOffset < 0)
                        scrollXOffset = 0;
                }
                if(isActionPressed(37) && GameMidlet.spriteData[selectedPictureSprite * 10 + 4] - dialogWidth > 0)
                {
                    scrollXOffset += 16 * scaleBase / scaleDivisor;
                    if(scrollXOffset > GameMidlet.spriteData[selectedPictureSprite * 10 + 4] - dialogWidth)
                        scrollXOffset = (short)(GameMidlet.spriteData[selectedPictureSprite * 10 + 4] - dialogWidth);
                }
                if(!isActionPressed(35) && !isActionPressed(45))
                    break;
                scrollXCurrent = 0;
                scrollCurrent = 0;
                scrollXOffset = 0;
                scrollOffset = 0;
                enterScreen(113);
                break;

            // Name entry: 25 and 30 move the cursor, 15 and 20 step the letter through 27 codes
            // with wrap-around (adding 26 steps back one); confirm moves right, and on the last
            // letter or with action 80 saves.
            case 132:
                if(subState == 0)
                {
                    if(isActionPressed(25) && keyboardRow > 0)
                        keyboardRow--;
                    if(isActionPressed(30) && keyboardRow < 2)
                        keyboardRow++;
                    if(isActionPressed(15) && keyboardRow < 3)
                        nameChars[keyboardRow] = (short)((nameChars[keyboardRow] + 1) % 27);
                    if(isActionPressed(20) && keyboardRow < 3)
                        nameChars[keyboardRow] = (short)((nameChars[keyboardRow] + 26) % 27);
                    if(!isActionPressed(35) && !isActionPressed(45))
                        break;
                    if(keyboardRow < 2 && !isActionPressed(80))
                    {
                        keyboardRow++;
                        break;
                    }
                    // History insert: slots 5 to 8 move down one, dropping the oldest, and the
                    // name goes into slot 5 with value 1 so the slot counts as used.
                    if(newScoreFlag == 0)
                    {
                        for(short slot = (short)(topScoreCount + maxScores - 2); slot >= topScoreCount; slot--)
                        {
                            topScores[slot + 1] = topScores[slot];
                            topScoreTimes[slot + 1] = topScoreTimes[slot];
                        }
                        topScores[topScoreCount] = nameChars[0] + (nameChars[1] << 8) + (nameChars[2] << 16);
                        topScoreTimes[topScoreCount] = 1;
                    }
                    // Ranked insert: slots from topScoreCount - 2 down to newScoreSlot move one
                    // place lower, dropping the last, e.g. for slot 1 they move 3 to 4, 2 to 3 and
                    // 1 to 2.
                    if(newScoreFlag == 1)
                    {
                        for(short slot = (short)(topScoreCount - 2); slot >= newScoreSlot; slot--)
                        {
                            topScores[slot + 1] = topScores[slot];
                            topScoreTimes[slot + 1] = topScoreTimes[slot];
                        }
                        topScores[newScoreSlot] = nameChars[0] + (nameChars[1] << 8) + (nameChars[2] << 16);
                        topScoreTimes[newScoreSlot] = newScoreValue;
                    }
                    saveProgress();
                    subState = 1;
                    resumeFlag = true;
                    subMode = 1;
                    enterScreen(128);
                    break;
                }
                // Score lists: 39 and 38 scroll by 24 pixels within listEnd - panelHeight; 45
                // leaves after a game, or opens the reset prompt when viewed from the menu with
                // scores present.
                if(subState == 1)
                {
                    if(isActionPressed(39) && listEnd - panelHeight > 0)
                    {
                        scrollOffset += 16 * scaleBase / scaleDivisor;
                        if(scrollOffset > listEnd - panelHeight)
                            scrollOffset = (short)(listEnd - panelHeight);
                    }
                    if(isActionPressed(38))
                    {
                        scrollOffset -= 16 * scaleBase / scaleDivisor;
                        if(scrollOffset < 0)
                            scrollOffset = 0;
                    }
                    if(isActionPressed(45) && subMode == 1)
                    {
                        resumeFlag = false;
                        GameMidlet.releaseAllSounds();
                        loadedResources = -1;
                        GameMidlet.playAction(1);
                        GameMidlet.menuStack.removeAllElements();
                        GameMidlet.enterMenu(0);
                        GameMidlet.enableInput();
                    }
                    if(isActionPressed(45) && !allRatingsZero() && subMode == 0)
                    {
                        subState = 2;
                        bodyBox = null;
                        bodyText = GameMidlet.getText(79);
                        resetPromptHeight = (short)(GameMidlet.wrapText(bodyText, fonts[bodyStyle[3]], width - GameMidlet.spriteData[164], 0).length * GameMidlet.fontHeight(2) + GameMidlet.spriteData[165]);
                        bodyBox = createTextBox(width - GameMidlet.spriteData[164], height - GameMidlet.spriteData[165], 0, 0);
                        addTextItem(bodyBox, bodyText, bodyStyle);
                        scrollOffset = 0;
                        scrollCurrent = 0;
                    }
                    break;
                }
                // Reset confirmed: every slot gets the default name and value 0, the history
                // layout shrinks to one row, and the cleared table is saved.
                if(subState == 2 && isActionPressed(45))
                {
                    for(short slot = 0; slot < 10; slot++)
                    {
                        topScores[slot] = 1710618;
                        topScoreTimes[slot] = 0;
                    }
                    if(campaignEnabled)
                    {
                        historyCount = 1;
                        historyRowY = (short)(2 * scaleBase / scaleDivisor);
                        historyRowStart = (short)(historyRowY + historyRowHeight + 2 * scaleBase / scaleDivisor);
                        scoreRowY = (short)(historyRowStart + historyCount * historyRowStep + 2 * scaleBase / scaleDivisor);
                        scoreRowEnd = (short)(scoreRowY + scoreRowHeightA + 2 * scaleBase / scaleDivisor);
                        listEnd = (short)(scoreRowEnd + topScoreCount * scoreRowStep + 2 * scaleBase / scaleDivisor);
                    }
                    saveProgress();
                    subState = 1;
                }
                break;

            default:
                break;
            }
        }
        updateKeys();
    }

    /**
     * Called when the canvas is hidden; pausing stops the clock because tickScreen no longer runs.
     */
    public void hideNotify()
    {
        pauseGame();
    }

    /**
     * Sets every paint flag, including the bit that gates the pause overlay.
     */
    public void showNotify()
    {
        paintFlags = Integer.MAX_VALUE;
    }

    /**
     * Clears pause, resumes sound, and clears all key and action states so the key that resumed
     * does not also act in the game.
     */
    public void resumeGame()
    {
        paused = false;
        GameMidlet.resumeSounds();
        paintFlags = Integer.MAX_VALUE;
        resetKeys();
        clearActionStates();
        updateKeys();
    }

    /**
     * Pauses and drops any partly typed code; sound pauses when option 1 is on and stops
     * otherwise, and the startup states without a menu leave sound alone.
     */
    public void pauseGame()
    {
        paintFlags = Integer.MAX_VALUE;
        paused = true;
        cheatCode = 0L;
        if(state > 9 || GameMidlet.inputEnabled && GameMidlet.menuId != -1)
        {
            if(GameMidlet.isSettingOn(1))
                GameMidlet.pauseSounds();
            else
                GameMidlet.releaseAllSounds();
        }
    }

    /**
     * Main loop: input, tick, pending update, a synchronous repaint, then sleep to fill a 100 ms
     * frame. A slow frame is not slept, so the game slows down rather than skipping ticks.
     */
    public void run()
    {
        while(running)
        {
            handleInput();
            if((!GameMidlet.inputEnabled || GameMidlet.menuId == -1 || (GameMidlet.menuFlags & 1) != 0) && !paused)
                tickScreen();
            if(GameMidlet.pendingUpdate)
                GameMidlet.handlePendingUpdate();
            try
            {
                repaint();
                serviceRepaints();
            }
            catch(Exception e) { }
            long elapsed = System.currentTimeMillis() - lastFrameMillis;
            if(elapsed < 100L)
            {
                try
                {
                    Thread.sleep(100L - elapsed);
                }
                catch(Exception e) { }
            }
            lastFrameMillis = System.currentTimeMillis();
        }
        // On exit, fresh presses become held so they do not fire again as new presses.
        for(int i = 0; i < keyMapCount; i++)
        {
            int action = findActionIndex(keyMap[i][0]);
            if(actionStates[action] == 5)
                actionStates[action] = 10;
        }
    }

    /**
     * Only stores the size; layouts already computed by initScreen keep the old values until their
     * screens are set up again.
     */
    public void sizeChanged(int newWidth, int newHeight)
    {
        width = newWidth;
        height = newHeight;
    }

    /**
     * Runs one loading step: step 1 also initialises, sets the upper-cased locale, and reads the
     * config and progress. Steps 2 to 6 clear every sprite's load flag and mark the groups a
     * screen needs, then GameMidlet loads and rendering resumes.
     */
    public void loadResources(int step)
    {
        paused = false;
        Runtime.getRuntime();
        if(step == 1)
        {
            GameMidlet.loadLanguageFile();
            GameMidlet.initSounds();
            // The locale property may be absent, in which case setLocale receives null.
            String locale = System.getProperty("microedition.locale");
            if(locale != null)
                locale = locale.toUpperCase();
            GameMidlet.selectLanguage(locale);
            loadConfig();
        }
        // slot 9 of each sprite entry marks it for loading, slot 8 holds its group
        switch(step)
        {
        // Step 1 marks only group 2, restores progress and shows a quarter-full bar.
        case 1:
        {
            lastLoadMillis = System.currentTimeMillis();
            GameMidlet.loadStartup();
            int index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 2)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            loadProgress();
            dialog.progress = 25;
            Thread.yield();
            break;
        }

        // Question screen: groups 2 and 9, sprite 24 for the star animation when hintLevel is on,
        // and the question's picture.
        case 2:
        {
            int index = GameMidlet.spriteImages.length;
            while(--index >= 0)
                GameMidlet.spriteData[index * 10 + 9] = 0;
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 2)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 9)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 2)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            if(hintLevel != 0)
                GameMidlet.spriteData[249] = 1;
            GameMidlet.spriteData[itemIndex * 10 + 9] = 1;
            dialog.command = 20996;
            loadedResources = 32;
            break;
        }

        // Dialog: groups 2, 3 and 9 plus sprites 16, 94 and 15.
        case 3:
        {
            int index = GameMidlet.spriteImages.length;
            while(--index >= 0)
                GameMidlet.spriteData[index * 10 + 9] = 0;
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 2)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 3)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 9)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            GameMidlet.spriteData[169] = 1;
            GameMidlet.spriteData[949] = 1;
            GameMidlet.spriteData[159] = 1;
            dialog.command = 25092;
            loadedResources = 48;
            break;
        }

        // Gallery on entry and step 5 on paging: groups 2, 9 and 4 plus the selected picture.
        case 4:
        {
            int index = GameMidlet.spriteImages.length;
            while(--index >= 0)
                GameMidlet.spriteData[index * 10 + 9] = 0;
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 2)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 9)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 4)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 2)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            GameMidlet.spriteData[selectedPictureSprite * 10 + 9] = 1;
            dialog.command = 29188;
            loadedResources = 64;
            break;
        }

        case 5:
        {
            int index = GameMidlet.spriteImages.length;
            while(--index >= 0)
                GameMidlet.spriteData[index * 10 + 9] = 0;
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 2)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 9)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 4)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 2)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            GameMidlet.spriteData[selectedPictureSprite * 10 + 9] = 1;
            dialog.command = 29188;
            loadedResources = 64;
            break;
        }

        // Score screen: groups 2, 9 and 5 plus sprites 16, 94, 23 and 15.
        case 6:
        {
            int index = GameMidlet.spriteImages.length;
            while(--index >= 0)
                GameMidlet.spriteData[index * 10 + 9] = 0;
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 2)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 9)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            index = GameMidlet.spriteImages.length;
            while(--index >= 0)
            {
                if(GameMidlet.spriteData[index * 10 + 8] == 5)
                    GameMidlet.spriteData[index * 10 + 9] = 1;
            }
            GameMidlet.spriteData[169] = 1;
            GameMidlet.spriteData[949] = 1;
            GameMidlet.spriteData[239] = 1;
            GameMidlet.spriteData[159] = 1;
            dialog.command = 33540;
            loadedResources = 80;
            break;
        }

        default:
            break;
        }
        // Forces a full repaint after loading, including the pause overlay bit.
        paintFlags = Integer.MAX_VALUE;
        GameMidlet.loadSprites();
        GameMidlet.finishLoading();
    }
}
