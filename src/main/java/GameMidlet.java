/*
 * Runs a table-driven mobile game shell: the constructor builds the canvas, colours, fonts and
 * settings, and starts the canvas thread. Menus are int arrays in menuData. enterMenu rebuilds the
 * texts, wrapped lines and check states for the current menu. layoutItems measures the items,
 * drawItems paints them and works out the scroll targets, and handleCommand turns item activations
 * into menu pushes, screen changes or game starts. Localized text comes from packet resources
 * decoded by loadPacket and getString and is looked up with getText. Sounds are MIDP Players kept
 * in parallel static arrays and gated by priority, group and settings. Sprites, clipping and
 * settings persistence are static helpers that share the same global state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameMidlet extends MIDlet implements CommandListener, PlayerListener {

  /**
   * Characters that end a piece in wrapText; each piece keeps its separator, so a newline piece
   * can force a line break.
   */
  public static char[] wrapSpaces = {'\n', ' '};
  /**
   * First-choice break points when one piece is wider than the line; the break falls just after
   * the character, so the dash stays on the upper line.
   */
  public static char[] wrapDashes = {'-', ':', '/', '.'};
  /**
   * Second-choice break points, tried only when no wrapDashes character fits on the line.
   */
  public static char[] wrapPunctuation = {',', '?', ';', '!'};
  /**
   * Shared generator for randomRange and randomInt; the sound group picks in playAction and
   * onSoundEnded use it too.
   */
  public static final Random random = new Random();
  /**
   * Six packed ints read big-endian from "/mi" only when linkMode is 2; drawMenu reads entries 0
   * to 2 and item type 104 reads 3 to 5.
   */
  public static int[] colorTable;
  public static String appUrl;
  /**
   * Slot 0 is the title, action triples start at slot 1, and extra pairs follow them; a menu text
   * id or argument of 32000 + n refers to infoStrings[n].
   */
  public static String[] infoStrings;
  /**
   * Stays -1 unless "/mi" parses. 0 means appUrl is stored in the file, 1 means it comes from a
   * MIDlet property named in the file, and 2 means several actions with their own strings and
   * colours.
   */
  public static int linkMode;
  public static int actionCount = 0;
  public static int linkCount = 0;
  public static int extraCount = 0;
  public static Image splashImage = null;
  public static Image softKeyIcons = null;
  /**
   * Number of colours read by loadColors; stays -1 if the "c" resource cannot be opened.
   */
  int colorCount = -1;
  /**
   * Result of the last readRecord or writeRecord: 0 for success, -1 for a general failure, -2 when
   * the store is missing or lacks space.
   */
  static int recordStatus = 0;
  static ByteArrayOutputStream outBuffer;
  static DataOutputStream outStream;
  static ByteArrayInputStream inBuffer;
  static DataInputStream inStream;
  /**
   * Packet names form part of each language resource path, and a packet's array index is the value
   * held in bits 16 to 23 of a getText id.
   */
  static String[] packetNames = new String[]{"MAIN", "PACKET_01", "PACKET_02", "PACKET_03", "PACKET_04", "PACKET_05"};
  /**
   * Per-packet load policy: 1 is loaded by loadAllPacks, 4 is loaded lazily by getText on first
   * use, 0 is never loaded.
   */
  static byte[] packetFlags = new byte[]{1, 1, 1, 1, 1, 1};
  static boolean[] packetLoaded = new boolean[packetNames.length];
  /**
   * Decoded strings per packet; null until loaded, an empty array after a short read.
   */
  static String[][] packetStrings = new String[packetNames.length][];
  /**
   * Raw bytes of the packet being decoded, set only inside loadPacket so that getString can read
   * it, then cleared in its finally block.
   */
  static byte[] packetData;
  /**
   * Read from "/ldf": 0 means no strings (getString returns a placeholder), 1 uses defaultLang, 2
   * uses the caller's code, 3 maps the code through langTable.
   */
  static byte langMode = 0;
  static String defaultLang = "";
  static String[][] langTable = null;
  static String currentLang = "";
  /**
   * Built by buildSoundTable, eight ints per row: entry id, file number, extension index,
   * priority, flag bits, group (-1 for none), follow-up entry id, and a final value. Flag bit 0
   * preloads, bit 1 keeps the player after a stop, bit 2 routes through EventPump, bit 3 marks
   * music, bit 4 limits stopping to the same kind, and bit 5 selects musicVolume.
   */
  public static int[][] soundEntries = null;
  /**
   * Players indexed by sound slot. A slot can stay null when it borrows another slot's player
   * through soundState column 2.
   */
  public static Object[] soundPlayers;
  /**
   * Per slot: entry id now bound, file number loaded, and the slot whose player is used; -1 in
   * each means unloaded.
   */
  public static int[][] soundState;
  /**
   * Per slot: -1 idle or unloaded, 0 playing, 1 stopped, 2 ended, 3 paused by pauseSounds, 4
   * requested but not yet started.
   */
  public static byte[] soundStatus;
  /**
   * Entry id each paused slot should replay when resumeSounds runs.
   */
  public static int[] soundSavedIndex;
  public static long[] soundTimes;
  /**
   * Scaled by 255/125 before VolumeControl.setLevel, so 100 gives level 204.
   */
  public static short sfxVolume = 100;
  public static short musicVolume = 100;
  /**
   * Parallel to soundMimeTypes and indexed by soundEntries column 2; the extension builds the
   * resource name and the MIME type goes to Manager.createPlayer.
   */
  public static final String[] soundExtensions = {".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf", ".wav"};
  public static final String[] soundMimeTypes = {"audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", "", "audio/x-wav"};
  public static int soundCount = 0;
  public static EventPump soundThread;
  /**
   * When true, a sound may interrupt or stop sounds of equal priority; when false it needs
   * strictly higher priority.
   */
  static boolean interruptEqualPriority = true;
  /**
   * Counts reload retries across every loadSoundPlayer call; the recursive retry stops once the
   * count passes 2.
   */
  static int soundRetryCount = 0;
  /**
   * Guards the three-attempt loop in playSound and is reset to 0 after each call.
   */
  public static int soundPlayAttempts = 0;
  static boolean soundsReady = false;
  static int menuCursorStart = -1;
  /**
   * While set, playerUpdate ignores player events and playSoundIfEnabled plays nothing.
   */
  static boolean soundsPaused = false;
  // Set by the loader thread when loading ends; the game thread then runs the loader's command.
  static volatile boolean pendingUpdate = false;
  // Menu entries are four ints each: text id, parameter, item type, argument.
  static int[][] menuData = new int[][]{
      {0, -1, 11, -1, 71, 17, 101, -1, 66, 67, 102, -1, 78, 70, 102, -1, 85, 5, 101, -1, 72, 7, 101, -1, 81, 6, 101, -1, 64, 11, 102, -1},
      {71, -1, 10, -1, 67, 41, 102, -1, 71, 2, 101, -1, 103, 68, 102, -1},
      {71, -1, 10, -1, 84, -1, 151, -1, -1, 64, 1, 0, -1, 2, 2, 1},
      {78, -1, 10, -1, -1, 3, 153, 0, -1, 1027, 1, 3},
      {78, -1, 10, -1, 79, -1, 151, 0, -1, 53, 1, 0, -1, 2, 2, 1},
      {85, -1, 10, -1, 87, -1, 50, -1, 90, 0, 103, 1, 88, 1, 103, 1, 89, 2, 103, 1, 92, -1, 50, -1, 111, 3, 103, 2, 109, 4, 103, 2, -1, 15, 1, 0, -1, 16, 2, 2},
      {81, -1, 10, -1, 81, -1, 151, -1, -1, 1, 153, 0, -1, -1, 155, 10},
      {72, -1, 10, -1, 74, 8, 101, -1, 73, 9, 101, -1, 76, 10, 101, -1},
      {74, -1, 10, -1, 75, -1, 151, -1, -1, -1, 155, 20},
      {73, -1, 10, -1, -1, 2, 153, -1, -1, -1, 155, 20},
      {76, -1, 10, -1, 77, -1, 151, -1, -1, -1, 155, 10},
      {-1, -1, 151, -1, 110, 14, 1, 0, 59, 19, 2, 1},
      {-1, -1, 10, -1, 67, 7, 102, -1, 60, 15, 101, -1, 85, 5, 101, -1, 72, 7, 101, -1, 67, 7, 2, -1},
      {0, -1, 10, -1, 63, -1, 151, -1, 117, 17, 1, 0, 108, 18, 2, 1},
      {-1, -1, 12, -1, 0, -1, 151, 12, -1, 12, 1, -1, -1, 12, 3, -1, -1, 3075, 2, -1},
      {97, -1, 11, -1, 98, -1, 151, -1, -1, 13, 1, 0, -1, 2, 2, 1},
      {110, 14, 1, 0, 59, 19, 2, 1},
      {101, 1, 101, -1, 83, 18, 101, -1},
      {83, -1, 10, -1, 104, 65, 102, -1, 102, 19, 101, 3, 65, 19, 101, 4},
      {83, -1, 10, -1, 96, 65, 102, -1, 61, 66, 102, -1}};
  /**
   * When false, handleCommand 3 clears the menu stack instead of pushing the current menu, so a
   * menu entered from a game screen starts a fresh history.
   */
  static boolean inputEnabled = true;
  /**
   * Row of menuData now shown, or -1 before the first menu; drawItems returns at once on -1.
   */
  static int menuId = -1;
  static int menuSelected = 0;
  /**
   * Item indices of the first and last selectable items (types 100 to 199), set by clearMenuSetup;
   * they drive the arrow hints in menus with links.
   */
  static int firstSelectable = 0;
  static int lastSelectable = 0;
  /**
   * Set when the selection wraps around; the next clampScroll then jumps straight to the target
   * instead of easing halfway.
   */
  static boolean scrollAnimating = false;
  static int menuFlags = 0;
  /**
   * Holds triples pushed as menu id, selection, scroll offset; popMenu pops them in reverse order.
   */
  static Stack menuStack = new Stack();
  static String[] itemTexts = null;
  /**
   * One wrapped line array per text-type item (50 and 151 to 153), in item order; drawItem reaches
   * it through a running text index.
   */
  static String[][] wrappedTexts = null;
  static int itemCount = 0;
  /**
   * One byte per check item (type 103) in item order: 1 means checked, 2 means unchecked, matching
   * the values checkFlag returns.
   */
  static byte[] itemChecked;
  /**
   * Always between -(contentHeight - textHeight) and 0 after clampScroll or scrollBy; items are
   * drawn at textY + scrollOffset.
   */
  static int scrollOffset = 0;
  static int contentHeight = 0;
  /**
   * Outer menu rectangle; clearMenuSetup pads it into the text rectangle (textX, textY, textWidth,
   * textHeight) that drawing and clipping use.
   */
  static int menuTop = 0;
  static int menuLeft = 0;
  static int menuRight = 0;
  static int menuBottom = 0;
  static int textX = 0;
  static int textY = 0;
  static int textWidth = 0;
  static int textHeight = 0;
  static int sideIconIndex = -1;
  /**
   * Soft key command ids, -1 when the key is hidden; icons are frame indices and the texts are
   * used when sprite 3 is not loaded.
   */
  static int leftSoftKeyId = -1;
  static int rightSoftKeyId = -1;
  static int leftSoftKeyIcon = -1;
  static int rightSoftKeyIcon = -1;
  static String leftSoftKeyText = null;
  static String rightSoftKeyText = null;
  /**
   * Recomputed on each drawItems pass: whether a selectable item lies beyond or before a scrolling
   * text block, and which item that is, for moveDown and moveUp.
   */
  static boolean hasNextSelectable = false;
  static boolean hasPrevSelectable = false;
  static boolean hasActionBefore = false;
  static int lastActionDrawn = 0;
  static int nextSelectableIndex = -1;
  static int prevSelectableIndex = -1;
  /**
   * Seven bytes persisted in record store 1. Flags 1 to 3 are exclusive (setSetting keeps at most
   * one on), and setting 0 is derived as all three off.
   */
  private static byte[] settingFlags = new byte[7];
  /**
   * Logical clip rectangle set by setClipRect; drawSprite culls and trims frames against it.
   */
  public static int clipY;
  public static int clipX;
  public static int clipRight;
  public static int clipBottom;
  public static int clipWidth;
  public static int clipHeight;
  public static boolean clipFullScreen = false;
  /**
   * Rectangle last passed to Graphics.setClip by setClipRegion, used by isInClip.
   */
  public static int clipSetY;
  public static int clipSetX;
  public static int clipSetRight;
  public static int clipSetBottom;
  public static boolean clipActive = false;
  // Ten shorts per sprite: resource id, columns, rows, anchor, frame width, frame height,
  // x offset, y offset, group, load flag.
  public static short[] spriteData = new short[]{0, 1, 1, 17, 0, 0, 0, 0, 2, 0, 1, 1, 1, 33, 0, 0, 0, 0, 2, 0, 2, 4, 1, 20, 0, 0, 0, 0,
      2, 0, 3, 5, 1, 20, 0, 0, 0, 0, 2, 0, 4, 4, 1, 3, 0, 0, 0, 0, 2, 0, 100, 3, 3, 20, 0, 0, 0, 0, 2, 0, 101, 3,
      3, 20, 0, 0, 0, 0, 2, 0, 102, 3, 3, 20, 0, 0, 0, 0, 2, 0, 103, 5, 1, 20, 0, 0, 0, 0, 2, 0, 104, 4, 1, 20, 0,
      0, 0, 0, 2, 0, 105, 3, 1, 20, 0, 0, 0, 0, 2, 0, 106, 3, 1, 20, 0, 0, 0, 0, 2, 0, 107, 3, 1, 20, 0, 0, 0, 0,
      2, 0, 108, 3, 1, 20, 0, 0, 0, 0, 2, 0, 109, 3, 1, 20, 0, 0, 0, 0, 2, 0, 110, 1, 1, 20, 0, 0, 0, 0, 2, 0,
      200, 3, 3, 20, 0, 0, 0, 0, 3, 0, 201, 1, 1, 20, 0, 0, 0, 0, 3, 0, 202, 1, 1, 20, 0, 0, 0, 0, 3, 0, 203, 1,
      1, 20, 0, 0, 0, 0, 3, 0, 204, 1, 1, 20, 0, 0, 0, 0, 3, 0, 205, 1, 1, 20, 0, 0, 0, 0, 3, 0, 206, 4, 1, 17, 0,
      0, 0, 0, 3, 0, 207, 3, 2, 20, 0, 0, 0, 0, 3, 0, 208, 6, 1, 20, 0, 0, 0, 0, 3, 0, 209, 1, 1, 20, 0, 0, 0, 0,
      3, 0, 300, 1, 1, 3, 0, 0, 0, 0, 4, 0, 301, 2, 1, 20, 0, 0, 0, 0, 4, 0, 350, 7, 4, 20, 0, 0, 0, 0, 5, 0, 351,
      4, 1, 20, 0, 0, 0, 0, 5, 0, 500, 1, 1, 20, 0, 0, 0, 0, 6, 0, 501, 1, 1, 20, 0, 0, 0, 0, 6, 0, 502, 1, 1, 20,
      0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0,
      6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1,
      1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0,
      0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0,
      -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1, 20, 0, 0, 0, 0, 6, 0, -1, 1, 1,
      20, 0, 0, 0, 0, 6, 0, 550, 1, 1, 20, 0, 0, 0, 0, 7, 0, 551, 1, 1, 20, 0, 0, 0, 0, 7, 0, -1, 1, 1, 20, 0, 0,
      0, 0, 7, 0, -1, 1, 1, 20, 0, 0, 0, 0, 7, 0, -1, 1, 1, 20, 0, 0, 0, 0, 7, 0, -1, 1, 1, 20, 0, 0, 0, 0, 7, 0,
      -1, 1, 1, 20, 0, 0, 0, 0, 7, 0, -1, 1, 1, 20, 0, 0, 0, 0, 7, 0, -1, 1, 1, 20, 0, 0, 0, 0, 7, 0, -1, 1, 1,
      20, 0, 0, 0, 0, 7, 0, -1, 1, 1, 20, 0, 0, 0, 0, 7, 0, -1, 1, 1, 20, 0, 0, 0, 0, 7, 0, -1, 1, 1, 20, 0, 0, 0,
      0, 7, 0, -1, 1, 1, 20, 0, 0, 0, 0, 7, 0, -1, 1, 1, 20, 0, 0, 0, 0, 7, 0, -1, 1, 1, 20, 0, 0, 0, 0, 7, 0, -1,
      1, 1, 20, 0, 0, 0, 0, 7, 0, -1, 1, 1, 20, 0, 0, 0, 0, 7, 0, -1, 1, 1, 20, 0, 0, 0, 0, 7, 0, -1, 1, 1, 20, 0,
      0, 0, 0, 7, 0, -1, 1, 1, 20, 0, 0, 0, 0, 8, 0, -1, 1, 1, 20, 0, 0, 0, 0, 8, 0, -1, 1, 1, 20, 0, 0, 0, 0, 8,
      0, -1, 1, 1, 20, 0, 0, 0, 0, 8, 0, -1, 1, 1, 20, 0, 0, 0, 0, 8, 0, -1, 1, 1, 20, 0, 0, 0, 0, 8, 0, -1, 1, 1,
      20, 0, 0, 0, 0, 8, 0, -1, 1, 1, 20, 0, 0, 0, 0, 8, 0, -1, 1, 1, 20, 0, 0, 0, 0, 8, 0, -1, 1, 1, 20, 0, 0, 0,
      0, 8, 0, -1, 1, 1, 20, 0, 0, 0, 0, 8, 0, -1, 1, 1, 20, 0, 0, 0, 0, 8, 0, -1, 1, 1, 20, 0, 0, 0, 0, 8, 0, -1,
      1, 1, 20, 0, 0, 0, 0, 8, 0, -1, 1, 1, 20, 0, 0, 0, 0, 8, 0, -1, 1, 1, 20, 0, 0, 0, 0, 8, 0, -1, 1, 1, 20, 0,
      0, 0, 0, 8, 0, -1, 1, 1, 20, 0, 0, 0, 0, 8, 0, -1, 1, 1, 20, 0, 0, 0, 0, 8, 0, -1, 1, 1, 20, 0, 0, 0, 0, 8,
      0, 900, 1, 1, 20, 0, 0, 0, 0, 9, 0, 901, 1, 1, 20, 0, 0, 0, 0, 9, 0, 902, 1, 1, 20, 0, 0, 0, 0, 9, 0, 903, 3,
      1, 20, 0, 0, 0, 0, 9, 0, 904, 3, 1, 20, 0, 0, 0, 0, 9, 0, 905, 1, 1, 20, 0, 0, 0, 0, 9, 0, 906, 1, 1, 20, 0,
      0, 0, 0, 9, 0, 907, 1, 1, 20, 0, 0, 0, 0, 9, 0, 908, 1, 1, 20, 0, 0, 0, 0, 9, 0, 909, 4, 1, 20, 0, 0, 0, 0,
      9, 0, 910, 10, 1, 20, 0, 0, 0, 0, 9, 0, 911, 2, 1, 20, 0, 0, 0, 0, 9, 0};
  /**
   * One image slot per ten-short spriteData row; loadSprites fills the slots and overwrites each
   * row's frame width and height from the loaded image.
   */
  public static Image[] spriteImages = new Image[spriteData.length / 10];
  /**
   * Set once by the constructor; nearly every static method reaches the canvas and the MIDlet
   * through these two fields.
   */
  static GameCanvas gameCanvas = null;
  static GameMidlet midlet = null;

  /**
   * Wraps getResourceAsStream and turns both a missing resource and any lookup exception into a
   * NullPointerException, so loadColors and loadFonts can fall back by catching it.
   */
  public static DataInputStream openResource(String path) throws NullPointerException {
    DataInputStream stream = null;
    try {
      InputStream resource = midlet.getClass().getResourceAsStream(path);
      if(resource != null) {
        stream = new DataInputStream(resource);
      }
    } catch(Exception ex) {
    }
    if(stream == null) {
      throw new NullPointerException();
    } else {
      return stream;
    }
  }

  /**
   * Splits text into lines that fit maxWidth after reserving indent spaces. Pieces end at the
   * first newline or space and are appended while they fit; a trailing newline flushes the line,
   * and a piece wider than the whole line is cut at a dash, then at punctuation, then wherever the
   * width runs out. Lines collect in one newline-separated string while outputLines counts them,
   * and are then split into an array of outputLines + 1 trimmed, indented rows.
   */
  public static String[] wrapText(String text, Font font, int maxWidth, int indent) {
    int lineCount = 0;
    int outputLines = 0;
    String line = "";
    String output = "";
    if(indent > 0) {
      // Example: indent 2 with a 5-pixel space leaves maxWidth - 10 for the text; the spaces are
      // added back as a prefix at the end.
      maxWidth -= indent * font.charWidth(' ');
    }
    while(text.length() > 0) {
      // spacePos starts at text.length(), so it stays there when neither separator occurs and the
      // rest of the text becomes one piece.
      int spacePos = text.length();
      String piece = null;
      for(int k = 0; k < wrapSpaces.length; ++k) {
        int index = text.indexOf(wrapSpaces[k]);
        if(index < spacePos && index != -1) {
          spacePos = index;
        }
      }
      if(spacePos == text.length()) {
        piece = text.substring(0, spacePos);
        text = "";
      } else {
        // The separator stays at the end of the piece, so a newline piece can flush the line below
        // and a trailing space keeps words apart.
        piece = text.substring(0, spacePos + 1);
        text = text.substring(spacePos + 1, text.length());
      }
      int pieceWidth;
      if(piece.length() <= 1) {
        pieceWidth = measureText(piece, font);
      } else {
        pieceWidth = measureText(piece, font);
      }
      int spaceWidth = 0;
      // A piece with surrounding whitespace (its separator) adds one more space width to the
      // running width, on top of what measureText counted.
      if(piece.trim().length() != piece.length()) {
        spaceWidth = font.charWidth(' ');
      }
      // A piece joins the line only if it fits and the line holds no pending newline; otherwise
      // the else branch starts a new line.
      if(lineCount + pieceWidth < maxWidth && line.indexOf('\n') == -1) {
        line = new StringBuffer().append(line).append(piece).toString();
        lineCount += pieceWidth + spaceWidth;
        if(piece.indexOf('\n') == piece.length() - 1) {
          output = new StringBuffer().append(output).append(line).toString();
          line = "";
          ++outputLines;
          lineCount = 0;
        }
      } else {
        int breakIndex = 0;
        // Only pieces wider than a whole line are split; the loop emits full lines until the
        // remainder fits.
        if(pieceWidth > maxWidth) {
          while(0 < piece.length() - 1) {
            int savedWidth = lineCount;
            boolean found = false;
            for(int idx = 0; idx < piece.length() && lineCount + font.charWidth(piece.charAt(idx)) < maxWidth; ++idx) {
              lineCount += font.charWidth(piece.charAt(idx));
              for(int j = 0; j < wrapDashes.length; ++j) {
                if(wrapDashes[j] == piece.charAt(idx)) {
                  // breakIndex is one past the character after the dash, so substring(0,
                  // breakIndex - 1) keeps the dash on the upper line. For "ab-cd" the dash is at
                  // 2, breakIndex is 4, the line gets "ab-" and the piece becomes "cd".
                  breakIndex = idx + 2;
                  found = true;
                }
              }
            }
            if(!found) {
              int widthSum = savedWidth;
              for(int j = breakIndex; j < piece.length() && widthSum + font.charWidth(piece.charAt(j)) < maxWidth; ++j) {
                widthSum += font.charWidth(piece.charAt(j));
                for(int m = 0; m < wrapPunctuation.length; ++m) {
                  if(wrapPunctuation[m] == piece.charAt(j)) {
                    breakIndex = j + 2;
                    found = true;
                  }
                }
              }
            }
            if(!found) {
              // Hard cut: breakIndex advances to the first character that would overflow, starting
              // from any earlier break.
              for(int widthSum = savedWidth; breakIndex < piece.length() && widthSum + font.charWidth(piece.charAt(breakIndex)) < maxWidth; ++breakIndex) {
                widthSum += font.charWidth(piece.charAt(breakIndex));
              }
            }
            // A break after the first character means at least one character moved to the line;
            // the remainder is measured again.
            if(breakIndex > 1) {
              line = new StringBuffer().append(line).append(piece.substring(0, breakIndex - 1)).toString();
              piece = piece.substring(breakIndex - 1, piece.length());
              pieceWidth = measureText(piece, font);
            }
            // The remainder fits on a fresh line: flush the current line, carry the remainder
            // over, and leave the splitting loop.
            if(pieceWidth < maxWidth) {
              if(line.indexOf('\n') == 0) {
                ++outputLines;
              }
              output = new StringBuffer().append(output).append(line).toString();
              if(line.indexOf('\n') == -1 || line.indexOf('\n') == 0) {
                output = new StringBuffer().append(output).append('\n').toString();
              }
              line = piece;
              lineCount = pieceWidth + spaceWidth;
              ++outputLines;
              break;
            }
            // The remainder is still too wide: flush what was gathered and loop again with an
            // empty line.
            if(line.indexOf('\n') == 0) {
              ++outputLines;
            }
            output = new StringBuffer().append(output).append(line).toString();
            if(line.indexOf("\n") == -1 || line.indexOf('\n') == 0) {
              output = new StringBuffer().append(output).append('\n').toString();
            }
            line = "";
            ++outputLines;
            lineCount = 0;
            breakIndex = 0;
          }
        } else {
          // The piece fits a line by itself but not the current one: flush the current line
          // (adding a newline unless one is already there) and start over with the piece.
          if(line.length() > 0) {
            output = new StringBuffer().append(output).append(line).toString();
            if(line.indexOf('\n') == -1 && piece.indexOf('\n') != 0) {
              output = new StringBuffer().append(output).append('\n').toString();
            }
            if(piece.indexOf('\n') != 0 || (text.indexOf('\n') == 0 && piece.indexOf('\n') == 0) || line.indexOf('\n') != -1) {
              ++outputLines;
            }
          }
          line = piece;
          lineCount = pieceWidth + spaceWidth;
        }
      }
      // When the text runs out, the open line goes into the output without a trailing newline.
      if(text.length() == 0 && piece.length() > 0) {
        output = new StringBuffer().append(output).append(line).toString();
      }
    }
    // One slot per counted newline plus the final line; the rows are filled by splitting the
    // output string.
    String[] result = new String[outputLines + 1];
    String indentStr = "";
    if(indent > 0) {
      for(int k = 0; k < indent; ++k) {
        indentStr = new StringBuffer().append(indentStr).append(' ').toString();
      }
    }
    int newlinePos = 0;
    int row;
    for(row = 0; newlinePos != -1 && (outputLines + 1 != row); ++row) {
      newlinePos = output.indexOf("\n");
      String rowText;
      if(newlinePos == -1) {
        rowText = output.substring(0, output.length());
      } else {
        rowText = output.substring(0, newlinePos);
      }
      result[row] = rowText.trim();
      if(indent > 0) {
        result[row] = new StringBuffer().append(indentStr).append(result[row]).toString();
      }
      if(newlinePos >= output.length() || newlinePos == -1) {
        output = "";
        break;
      } else {
        output = output.substring(newlinePos + 1, output.length());
      }
    }
    if(outputLines > 0 && output.length() > 0) {
      if(indent > 0) {
        result[row] = new StringBuffer().append(indentStr).append(output).toString();
      } else {
        result[row] = output;
      }
    }
    return result;
  }

  /**
   * Sums each character's width and adds 2 pixels; "ab" in a font with 6-pixel characters measures
   * 14. A null string measures 0.
   */
  public static int measureText(String text, Font font) {
    int textLength = 0;
    if(text == null) {
      return 0;
    } else {
      for(int k = 0; k < text.length(); ++k) {
        textLength += font.charWidth(text.charAt(k));
      }
      textLength += 2;
      return textLength;
    }
  }

  /**
   * Returns a value in [lo, hi] inclusive, swapping reversed bounds. Masking the sign bit keeps
   * the remainder non-negative; for lo 3 and hi 5 the result is 3 plus a remainder mod 3, so 3, 4
   * or 5.
   */
  public static final int randomRange(int lo, int hi) {
    if(hi == lo) {
      return lo;
    } else {
      if(hi < lo) {
        int swap = lo;
        lo = hi;
        hi = swap;
      }
      return lo + (random.nextInt() & Integer.MAX_VALUE) % ((hi - lo) + 1);
    }
  }

  /**
   * Returns a value in [0, bound), or 0 for a bound of zero or less, which protects the modulo
   * from division by zero.
   */
  public static final int randomInt(int bound) {
    if(bound <= 0) {
      return 0;
    } else {
      return (random.nextInt() & Integer.MAX_VALUE) % bound;
    }
  }

  /**
   * Reads a two-byte big-endian length and then that many bytes, decoded with the platform default
   * charset. Bytes 0x00 0x05 read a 5-byte string. A null stream, length 0, a short read or any
   * exception gives null.
   */
  public static String readString(InputStream stream) {
    String s = null;
    if(stream == null) {
      return null;
    } else {
      try {
        byte[] lengthBytes = new byte[2];
        stream.read(lengthBytes);
        int length = ((lengthBytes[0] & 255) << 8) | (lengthBytes[1] & 255);
        if(length > 0) {
          byte[] textBytes = new byte[length];
          if(stream.read(textBytes) == length) {
            s = new String(textBytes);
          }
        }
      } catch(Exception ex) {
        s = null;
      }
      return s;
    }
  }

  /**
   * Reads the "/mi" resource: the title string, one ASCII digit for linkMode, then data for that
   * mode (a URL string, a property key, or action triples, extra pairs and six colours). Next it
   * loads the soft key icon strip and patches menuData with items that point at the loaded
   * strings. Mode 2 also lays out canvas layer 4, so gameCanvas must already exist.
   */
  public static void loadStartup() {
    InputStream stream = null;
    appUrl = null;
    infoStrings = new String[767];
    linkMode = -1;
    extraCount = 0;
    try {
      stream = midlet.getClass().getResourceAsStream("/mi");
      if(stream == null) {
        return;
      }
      infoStrings[0] = readString(stream);
      if(infoStrings[0] == null) {
        // A missing or empty title falls back to localized text 118.
        infoStrings[0] = getText(118);
      }
      byte[] modeBytes = new byte[1];
      stream.read(modeBytes);
      // The mode is a single ASCII digit; a non-digit byte throws before the assignment, so
      // linkMode stays -1 and the outer catch ends parsing.
      linkMode = Integer.parseInt(new String(modeBytes));
      switch(linkMode) {
      case 0: // '\0'
      case 1: // '\001'
        if(linkMode == 0) {
          appUrl = readString(stream);
        } else if(linkMode == 1) {
          String key = readString(stream);
          appUrl = midlet.getAppProperty(key);
        }
        break;

      case 2: // '\002'
        byte[] actionBytes = new byte[1];
        stream.read(actionBytes);
        actionCount = actionBytes[0] & 255;
        // Action k occupies infoStrings[1 + 3k] to infoStrings[3 + 3k].
        int infoIndex = 1;
        for(int n = 0; n < actionCount; ++n) {
          infoStrings[infoIndex + 0] = readString(stream);
          infoStrings[infoIndex + 1] = readString(stream);
          infoStrings[infoIndex + 2] = readString(stream);
          infoIndex += 3;
        }
        byte[] linkBytes = new byte[1];
        stream.read(linkBytes);
        extraCount = linkBytes[0] & 255;
        if(extraCount != 0) {
          // Extras follow the triples: with actionCount 2 the first extra pair is at slots 7 and
          // 8.
          int extraIndex = 1 + actionCount * 3;
          for(int n = 0; n < extraCount; ++n) {
            infoStrings[extraIndex + 0] = readString(stream);
            infoStrings[extraIndex + 1] = readString(stream);
            extraIndex += 2;
          }
        }
        colorTable = new int[6];
        for(int n = 0; n < 6; ++n) {
          byte[] colorBytes = new byte[4];
          stream.read(colorBytes);
          // Each colour is four big-endian bytes; bytes 0x00 0x11 0x22 0x33 give 0x00112233.
          colorTable[n] = ((colorBytes[0] & 255) << 24) | ((colorBytes[1] & 255) << 16) | ((colorBytes[2] & 255) << 8) | (colorBytes[3] & 255);
        }
        break;

      default:
        break;
      }
    } catch(Exception ex) {
    } finally {
      try {
        // Also runs after the early return for a missing resource; the NullPointerException from a
        // null stream is swallowed here.
        stream.close();
      } catch(Exception ex) {
      }
    }
    try {
      softKeyIcons = Image.createImage("/mg/softkeyicons.png");
    } catch(Exception ex) {
      softKeyIcons = null;
    }
    if(infoStrings[0] != null) {
      // The new item goes after the menu 0 item whose text id is 66, or after the last item when
      // that id is absent. Text id 32000 shows infoStrings[0].
      int index = indexOfItem(0, 66);
      if(index == -1) {
        index = menuData[0].length / 4 - 1;
      }
      if(linkMode == 2) {
        // Param 2309 is 9 * 256 + 5, so activating the item runs handleCommand case 5 (start a
        // Loader) with argument 9. Param 14 instead opens the platform link.
        insertItem(0, index + 1, 32000, 2309, 102, -1);
      } else {
        insertItem(0, index + 1, 32000, 14, 102, -1);
      }
    }
    if(linkMode == 2) {
      int index = firstActionIndex(11);
      // The first action item of menu 11 is relabelled with infoStrings[3] and gets argument
      // 32002, so openPlatformLink uses infoStrings[2], the second string of the first action
      // triple.
      menuData[11][(index << 2) + 0] = 32003;
      menuData[11][(index << 2) + 3] = 32002;
      gameCanvas.setLayoutAndShow(4, 0, GameCanvas.height >> 1, GameCanvas.width, GameCanvas.height >> 1, 52);
      gameCanvas.setFlag(4, true);
      gameCanvas.setScrollRange(4, 0, -2);
    }
    if(extraCount != 0) {
      for(int index = 0; index < extraCount; ++index) {
        // Each extra becomes a link item (type 104, command 14) in menu 16. With actionCount 1,
        // extra 0 gets text 32004 and argument 32005, so infoStrings[4] is shown and
        // infoStrings[5] is opened.
        insertItem(16, index, (short)(32001 + actionCount * 3 + index * 2 + 0), 14, 104, (short)(32001 + actionCount * 3 + index * 2 + 1));
      }
    }
  }

  /**
   * In mode 2 the selected item's argument minus 32000 picks which infoStrings entry to open, and
   * appUrl is updated to it. Returns what platformRequest returns: true means the MIDlet must exit
   * first, which handleCommand 14 does. Exceptions give false.
   */
  public static boolean openPlatformLink() {
    boolean opened = false;
    try {
      if(linkMode == 2) {
        int index = menuData[menuId][(menuSelected << 2) + 3] - 32000;
        appUrl = infoStrings[index];
        opened = midlet.platformRequest(appUrl);
      } else {
        opened = midlet.platformRequest(appUrl);
      }
    } catch(Exception ex) {
    }
    return opened;
  }

  /**
   * Draws the promotional screens. Menu 16 shows the splash at the top, then its items and the
   * soft key bar. Other menus show the splash and the text of their first action item in canvas
   * layer 4. When the icon strip exists, frames 5 and 4 are then drawn at the left and right
   * edges.
   */
  static void drawMenu(Graphics graphics) {
    graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    if(menuId == 16) {
      graphics.setColor(colorTable[2]);
    } else {
      graphics.setColor(colorTable[0]);
    }
    graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
    int bottomY = 0;
    switch(menuId) {
    case 16: // '\020'
      {
        int centerX = GameCanvas.width >> 1;
        graphics.drawImage(splashImage, centerX, 10, Graphics.HCENTER | Graphics.TOP);
        // Calls whose results are discarded have no effect on drawing.
        splashImage.getHeight();
        setClipRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height);
        drawItems(graphics);
        drawSoftKeyBar(graphics);
        break;
      }

    default:
      {
        if(splashImage == null) {
          break;
        }
        try {
          int centerX = GameCanvas.width >> 1;
          // The splash's top margin is a third of the horizontal free space: a 240-pixel screen
          // and a 180-pixel splash give 20, and bottomY becomes 20 + 20 + splash height.
          bottomY = (GameCanvas.width - splashImage.getWidth()) / 3;
          graphics.drawImage(splashImage, centerX, bottomY, Graphics.HCENTER | Graphics.TOP);
          bottomY += bottomY + splashImage.getHeight();
        } catch(Exception ex) {
        }
        int index = firstActionIndex(menuId);
        Font font = GameCanvas.fonts[2];
        font.getHeight();
        graphics.setFont(font);
        int barHeight = drawSoftKeyBar(graphics);
        setClipRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height);
        // The text area runs from below the splash to above the soft key bar, whose height
        // drawSoftKeyBar returns while it draws.
        graphics.setClip(0, bottomY, GameCanvas.width, (GameCanvas.height - bottomY) - barHeight);
        gameCanvas.setLayoutAndShow(4, 0, bottomY, GameCanvas.width, (GameCanvas.height - bottomY) - barHeight, 52);
        gameCanvas.drawStringItem(getItemText(menuId, index), 4, 2, graphics, 52, colorTable[1], 0);
        break;
      }
    }
    if(softKeyIcons != null) {
      int centerY = GameCanvas.height >> 1;
      // The strip holds six equal frames side by side; clipping to one frame's width and shifting
      // the image left by n frame widths shows frame n.
      int iconWidth = softKeyIcons.getWidth() / 6;
      graphics.setClip(0, 0, iconWidth, GameCanvas.height);
      graphics.drawImage(softKeyIcons, 0 - (iconWidth * 5), centerY, Graphics.VCENTER | Graphics.LEFT);
      graphics.setClip(GameCanvas.width - iconWidth, 0, iconWidth, GameCanvas.height);
      graphics.drawImage(softKeyIcons, (GameCanvas.width - iconWidth) - (iconWidth * 4), centerY, Graphics.VCENTER | Graphics.LEFT);
    }
  }

  /**
   * Reads resource "c": an int count followed by that many ints. Returns null if the resource is
   * missing; an exception mid-read returns the partly filled array.
   */
  public int[] loadColors() {
    int[] colors = null;
    try {
      DataInputStream stream = new DataInputStream(openResource("c"));
      colorCount = stream.readInt();
      colors = new int[colorCount];
      for(int k = 0; k < colorCount; ++k) {
        colors[k] = stream.readInt();
      }
      stream.close();
    } catch(Exception ex) {
    }
    return colors;
  }

  /**
   * Starts from three default fonts and overwrites them in order from resource "f" (a short count,
   * then one short of flag bits per font). Flags 0x44 (bits 2 and 6) give proportional, medium
   * (size 0), bold. A failure keeps the defaults for the rest, and a count above 3 stops at the
   * array bound through the catch.
   */
  public static Font[] loadFonts() {
    Font[] fonts = new Font[3];
    for(int k = 0; k < 3; ++k) {
      fonts[k] = Font.getDefaultFont();
    }
    try {
      DataInputStream stream = new DataInputStream(openResource("f"));
      short fontCount = stream.readShort();
      for(int k = 0; k < fontCount; ++k) {
        short flagBits = stream.readShort();
        int face = 0;
        int size = 0;
        int style = 0;
        // Bit 0 selects the monospace face and bit 2 the proportional face. Bits 4 and 5 select the
        // small and large sizes. Bits 6, 7 and 8 add bold, italic and underlined.
        if(((flagBits >> 0) & 1) == 1) {
          face = Font.FACE_MONOSPACE;
        } else if(((flagBits >> 2) & 1) == 1) {
          face = Font.FACE_PROPORTIONAL;
        }
        if(((flagBits >> 4) & 1) == 1) {
          size = Font.SIZE_SMALL;
        } else if(((flagBits >> 5) & 1) == 1) {
          size = Font.SIZE_LARGE;
        }
        if(((flagBits >> 6) & 1) == 1) {
          style = Font.STYLE_BOLD;
        }
        if(((flagBits >> 7) & 1) == 1) {
          style |= Font.STYLE_ITALIC;
        }
        if(((flagBits >> 8) & 1) == 1) {
          style |= Font.STYLE_UNDERLINED;
        }
        fonts[k] = Font.getFont(face, style, size);
      }
      stream.close();
    } catch(Exception ex) {
    }
    return fonts;
  }

  /**
   * Stores are named "RECSTR" followed by the id, so settings live in "RECSTR1". Opening without
   * creating throws when the store is absent, which gives false.
   */
  public static final boolean recordStoreExists(int recordId) {
    RecordStore store;
    try {
      store = RecordStore.openRecordStore(new StringBuffer().append("RECSTR").append(recordId).toString(), false);
    } catch(Exception ex) {
      return false;
    }
    if(store != null) {
      try {
        store.closeRecordStore();
      } catch(Exception ex) {
      }
    }
    return true;
  }

  /**
   * Deletes record 1 when it is the only record, then removes the whole store; failures are
   * ignored.
   */
  public static final void deleteRecordStore(int recordId) {
    if(!recordStoreExists(recordId)) {
      return;
    }
    try {
      RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("RECSTR").append(recordId).toString(), false);
      if(store.getNumRecords() == 1) {
        store.deleteRecord(1);
      }
      store.closeRecordStore();
      RecordStore.deleteRecordStore(new StringBuffer().append("RECSTR").append(recordId).toString());
    } catch(Exception ex) {
    }
  }

  /**
   * Returns record 1 of the store, or null with recordStatus -1 when the store or record is
   * missing.
   */
  public static final byte[] readRecord(int recordId) {
    recordStatus = -1;
    RecordStore store = null;
    byte[] record;
    try {
      store = RecordStore.openRecordStore(new StringBuffer().append("RECSTR").append(recordId).toString(), false);
      record = store.getRecord(1);
      recordStatus = 0;
    } catch(Exception ex) {
      record = null;
      recordStatus = -1;
    }
    if(store != null) {
      try {
        store.closeRecordStore();
      } catch(Exception ex) {
      }
    }
    return record;
  }

  /**
   * Saves data as record 1, creating the store when needed. A new store first gets a one-byte
   * placeholder so that record 1 exists for setRecord. The store must have at least twice
   * data.length bytes free (14 for the 7-byte settings), otherwise recordStatus is -2 and nothing
   * is replaced.
   */
  public static final int writeRecord(int recordId, byte[] data) {
    recordStatus = 0;
    RecordStore store = null;
    boolean created = false;
    try {
      store = RecordStore.openRecordStore(new StringBuffer().append("RECSTR").append(recordId).toString(), true);
      if(store.getNumRecords() < 1) {
        store.addRecord(data, 0, 1);
        created = true;
      }
      if(store.getSizeAvailable() < data.length * 2) {
        recordStatus = -2;
      } else {
        store.setRecord(1, data, 0, data.length);
        created = false;
      }
    } catch(RecordStoreNotFoundException ex) {
      // A store that cannot be found or created is reported like a lack of space.
      recordStatus = -2;
    } catch(Exception ex) {
      recordStatus = -1;
    }
    if(store != null) {
      try {
        store.closeRecordStore();
        // created is still true only when this call added the placeholder and the real data was
        // never written, so the new store is removed again instead of keeping a one-byte record.
        if(created) {
          deleteRecordStore(recordId);
        }
      } catch(Exception ex) {
      }
    }
    return recordStatus;
  }

  /**
   * Reuses one buffer; outStream is created once over it, so it stays bound to the same buffer
   * across resets.
   */
  public static void resetOutput() {
    if(outBuffer == null) {
      outBuffer = new ByteArrayOutputStream();
    } else {
      outBuffer.reset();
    }
    if(outStream == null) {
      outStream = new DataOutputStream(outBuffer);
    }
  }

  /**
   * Writes the bytes gathered through outStream as record recordId; an empty buffer writes
   * nothing.
   */
  public static void flushOutput(int recordId) {
    if(outBuffer != null) {
      byte[] data = outBuffer.toByteArray();
      if(data.length > 0) {
        writeRecord(recordId, data);
      }
    }
  }

  /**
   * Resets the output buffer and wraps the stored record for reading through inStream; with no
   * record, inStream keeps its earlier value.
   */
  public static void openInput(int recordId) {
    resetOutput();
    byte[] data = readRecord(recordId);
    if(data != null) {
      inBuffer = new ByteArrayInputStream(data);
      inStream = new DataInputStream(inBuffer);
    }
  }

  /**
   * Parses "/ldf": one skipped byte, the mode byte, a length-prefixed default language code and,
   * for mode 3, a count followed by length-prefixed key and value pairs. Lengths are signed bytes,
   * so a length of 128 or more becomes negative, throws, and gives -1. Returns 0 on success.
   */
  public static int loadLanguageFile() {
    InputStream resourceAsStream;
    try {
      resourceAsStream = midlet.getClass().getResourceAsStream("/ldf");
    } catch(Exception ex) {
      return -1;
    }
    if(resourceAsStream == null) {
      return -1;
    }
    try {
      resourceAsStream.read();
      langMode = (byte) resourceAsStream.read();
      byte length = (byte) resourceAsStream.read();
      byte[] defaultBytes = new byte[length];
      resourceAsStream.read(defaultBytes);
      defaultLang = new String(defaultBytes);
      if(langMode == 3) {
        // Pair count is also a signed byte, so at most 127 pairs can be read.
        byte pairCount = (byte) resourceAsStream.read();
        langTable = new String[pairCount][2];
        for(int k = 0; k < pairCount; ++k) {
          length = (byte) resourceAsStream.read();
          byte[] keyBytes = new byte[length];
          resourceAsStream.read(keyBytes);
          langTable[k][0] = new String(keyBytes);
          length = (byte) resourceAsStream.read();
          byte[] valueBytes = new byte[length];
          resourceAsStream.read(valueBytes);
          langTable[k][1] = new String(valueBytes);
        }
      }
    } catch(Exception ex) {
      return -1;
    } finally {
      try {
        resourceAsStream.close();
      } catch(Exception ex) {
        return -1;
      }
    }
    return 0;
  }

  /**
   * Chooses currentLang by langMode and then loads the packets. In mode 3 a code with no match
   * leaves currentLang unchanged, and mode 0 returns -1 without loading anything. Needs
   * loadLanguageFile first, since mode 3 reads langTable.
   */
  public static int selectLanguage(String lang) {
    int result = 0;
    switch(langMode) {
    case 0: // '\0'
      result = -1;
      break;

    case 1: // '\001'
      currentLang = defaultLang;
      break;

    case 2: // '\002'
      currentLang = lang;
      break;

    case 3: // '\003'
      boolean searching = true;
      for(int k = 0; k < langTable.length && searching; ++k) {
        if(langTable[k][0].compareTo(lang) == 0) {
          currentLang = langTable[k][1];
          searching = false;
        }
      }
      break;
    }
    if(result != -1) {
      result = loadAllPacks();
    }
    return result;
  }

  /**
   * Loads every packet without strings whose flag is 1, or whose flag is non-zero and which is
   * marked in packetLoaded. Drops the strings of loaded packets that are neither. With the initial
   * flags all 1, every packet is loaded. Returns -1 at the first packet that fails.
   */
  public static int loadAllPacks() {
    int result = 0;
    for(int p = 0; p < packetNames.length; ++p) {
      if(packetStrings[p] == null) {
        if(packetFlags[p] == 1 || ((packetFlags[p] != 0) && packetLoaded[p])) {
          if(loadPacket(p) == -1) {
            return -1;
          }
        }
      } else if(packetFlags[p] != 1 && !packetLoaded[p]) {
        packetStrings[p] = null;
      }
    }
    return result;
  }

  public static int loadPacket(int packetId) {
    InputStream stream = null;
    try {
      if(currentLang == null) {
        currentLang = defaultLang;
      }
      // Builds "/" + language + "." + packet name + ".lng", so language "xx" and packet 0 give
      // "/xx.MAIN.lng".
      String path = new StringBuffer().append("/").append(currentLang).append(".").append(packetNames[packetId]).append(".").append("lng").toString();
      stream = midlet.getClass().getResourceAsStream(path);
      if(stream == null) {
        return -1;
      } else {
        byte[] headerBytes = new byte[2];
        stream.read(headerBytes, 0, 2);
        // The header is the total length, little-endian, counting its own two bytes: header bytes
        // 0x10 0x00 leave 14 data bytes.
        int dataLength = (((headerBytes[1] & 255) << 8) | (headerBytes[0] & 255)) - 2;
        if(dataLength < 0) {
          return -1;
        } else {
          byte[] packetBytes = new byte[dataLength];
          // A short read stores an empty array, so getText returns "" for this packet instead of
          // loading it again.
          if(stream.read(packetBytes) != dataLength) {
            packetStrings[packetId] = new String[0];
            return -1;
          } else {
            // Data byte 0 is the encoding and bytes 1 and 2 hold the string count, little-endian;
            // getString reads the offset table after them.
            int count = ((packetBytes[2] & 255) << 8) | (packetBytes[1] & 255);
            packetData = packetBytes;
            packetStrings[packetId] = new String[count];
            for(int k = 0; k < count; ++k) {
              packetStrings[packetId][k] = getString(k);
            }
            return 0;
          }
        }
      }
    } catch(Exception ex) {
    } finally {
      try {
        stream.close();
      } catch(Exception ex) {
      }
      packetData = null;
    }
    return 0;
  }

  /**
   * Decodes string index from packetData, so it is valid only during loadPacket. For index 0,
   * offsetPos is 2: start comes from bytes 3 and 4 and end from bytes 5 and 6, both little-endian,
   * so each string ends where the next one starts. Byte 0 picks the encoding: 0 default charset, 1
   * UTF-16 little-endian pairs, 2 modified UTF-8. Carriage returns become newlines for wrapText.
   */
  public static String getString(int index) {
    String result = "";
    if(langMode == 0) {
      return "null_3";
    } else {
      index++;
      int offsetPos = index * 2;
      if(offsetPos < 0 || offsetPos >= packetData.length) {
        return "";
      }
      int end = ((packetData[offsetPos + 4] & 255) << 8) | (packetData[offsetPos + 3] & 255);
      int start = ((packetData[offsetPos + 2] & 255) << 8) | (packetData[offsetPos + 1] & 255);
      if(start >= packetData.length) {
        return "";
      } else {
        byte[] bytes = new byte[end - start];
        System.arraycopy(packetData, start, bytes, 0, bytes.length);
        switch(packetData[0]) {
        case 0: // '\0'
          result = new String(bytes, 0, bytes.length).replace('\r', '\n');
          break;

        case 1: // '\001'
          StringBuffer buffer = new StringBuffer(bytes.length / 2);
          for(int k = 0; k < (bytes.length - 1); k += 2) {
            buffer.append((char) (((bytes[k + 1] & 255) << 8) | (bytes[k] & 255)));
          }
          result = buffer.toString().replace('\r', '\n');
          break;

        case 2: // '\002'
          byte[] utfBytes = new byte[bytes.length + 2];
          // readUTF needs a big-endian length prefix, so one is built: 300 bytes give prefix bytes
          // 0x01 and 0x2C.
          utfBytes[0] = (byte) (bytes.length >>> 8);
          utfBytes[1] = (byte) bytes.length;
          System.arraycopy(bytes, 0, utfBytes, 2, bytes.length);
          try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(utfBytes));
            result = stream.readUTF().replace('\r', '\n');
          } catch(Exception ex) {
          }
          break;
        }
      }
    }
    return result;
  }

  /**
   * An id carries the packet in bits 16 to 23 and the string index in the low 16 bits, so
   * 0x00020005 means packet 2, index 5 and plain small ids read packet 0. A flag-4 packet that is
   * not yet loaded is loaded here and the lookup repeats once. Anything missing yields "".
   */
  public static String getText(int id) {
    String result = "";
    int index = id & 65535;
    int packet = (id & 0xff0000) >> 16;
    if(packetStrings != null && packet >= 0 && packet < packetStrings.length) {
      if(packetStrings[packet] == null) {
        if(packetFlags[packet] == 4) {
          loadPacket(packet);
          if(packetStrings[packet] != null) {
            result = getText(id);
          }
        }
      } else if(index >= 0 && index < packetStrings[packet].length && packetStrings[packet][index] != null) {
        result = packetStrings[packet][index];
      }
    }
    return result;
  }

  /**
   * Makes sure slot i has a player. A slot that already has a file number is left alone. A slot
   * whose file another slot has loaded borrows it through soundState column 2. Otherwise the file
   * is opened, realized, prefetched and given the MIDlet as listener, each step in its own try. If
   * no player results, every slot tied to that file is reset and the load is retried while
   * soundRetryCount stays at most 2.
   */
  public static void loadSoundPlayer(int i) {
    if(i >= 0) {
      int entryId = soundEntries[i][0];
      int soundNumber = soundEntries[i][1];
      int extIndex = soundEntries[i][2];
      boolean needLoad = true;
      if(soundState[i][1] != -1) {
        needLoad = false;
      }
      if(needLoad) {
        for(int k = 0; k < soundCount; ++k) {
          if(soundState[k][1] == soundNumber) {
            needLoad = false;
            soundState[i][0] = entryId;
            soundState[i][1] = soundState[k][1];
            soundState[i][2] = k;
            break;
          }
        }
      }
      if(needLoad) {
        String prefix = "";
        // File numbers below 10 get a leading zero: number 3 with extension index 0 opens
        // "/03.mid"; number 10 opens "/10.mid".
        if(soundNumber < 10) {
          prefix = "0";
        }
        String fileName = new StringBuffer().append("/").append(prefix).append(soundNumber).append(soundExtensions[extIndex]).toString();
        String mimeType = soundMimeTypes[extIndex];
        InputStream stream = null;
        try {
          stream = midlet.getClass().getResourceAsStream(fileName);
        } catch(Exception ex) {
        }
        try {
          stream.available();
          soundPlayers[i] = Manager.createPlayer(stream, mimeType);
        } catch(Exception ex) {
        }
        Player player = (Player) soundPlayers[i];
        try {
          player.realize();
        } catch(Exception ex) {
        }
        try {
          player.prefetch();
        } catch(Exception ex) {
        }
        try {
          player.addPlayerListener(midlet);
        } catch(Exception ex) {
        }
        soundPlayers[i] = player;
        soundState[i][0] = entryId;
        soundState[i][2] = i;
        soundState[i][1] = soundNumber;
        try {
          stream.close();
        } catch(Exception ex) {
        }
      }
      // Checks the player in the slot this entry uses, which is its own slot or the one it borrows
      // from.
      if(soundPlayers[soundState[i][2]] == null) {
        for(int k = 0; k < soundCount; ++k) {
          if(soundState[k][1] == soundState[i][1]) {
            soundState[k][2] = -1;
            soundState[k][1] = -1;
            soundState[k][0] = -1;
          }
        }
        soundRetryCount++;
        if(soundRetryCount <= 2) {
          loadSoundPlayer(i);
        }
      }
    }
  }

  /**
   * Plays an entry only if its priority reaches the highest priority among playing slots (status
   * 0). With a priority-2 sound playing, a priority-1 request is refused and a priority-2 request
   * passes only when interruptEqualPriority is set. It then stops the sounds it outranks, obtains
   * a prefetched player, starts it once and sets its volume.
   */
  public static void playSound(int entryId) {
    Player player = null;
    int soundIndex = findSoundIndex(entryId);
    int bestPriority = Integer.MIN_VALUE;
    if(soundIndex >= 0) {
      for(int k = 0; k < soundCount; ++k) {
        if(soundStatus[k] == 0) {
          int priority = soundEntries[k][3];
          if(bestPriority < priority) {
            bestPriority = priority;
          }
        }
      }
      boolean canPlay = false;
      if(soundIndex >= 0) {
        int priority = soundEntries[soundIndex][3];
        // With interruptEqualPriority set, a sound may interrupt one of equal priority. Otherwise it needs
        // strictly higher priority.
        if(interruptEqualPriority) {
          canPlay = priority >= bestPriority;
        } else {
          canPlay = priority > bestPriority;
        }
      }
      if(canPlay) {
        stopMatchingSounds(entryId);
        // A playerIndex of -1 means the slot has no player yet, so the loop below loads one first.
        int playerIndex = soundState[soundIndex][2];
        boolean ready = false;
        // Up to three attempts are made to get a prefetched player. Each failure
        // releases all sounds to free resources, and the counter is reset afterwards.
        while(!ready && soundPlayAttempts < 3) {
          if(playerIndex < 0) {
            loadSoundPlayer(soundIndex);
            playerIndex = soundState[soundIndex][2];
          }
          if(playerIndex >= 0 && soundPlayers[playerIndex] != null) {
            player = (Player) soundPlayers[playerIndex];
            ready = player.getState() == Player.PREFETCHED;
            if(!ready) {
              releaseAllSounds();
            }
          }
          soundPlayAttempts++;
        }
        soundPlayAttempts = 0;
        if(ready) {
          try {
            int state = player.getState();
            if(state != Player.PREFETCHED && state != Player.CLOSED) {
              player.prefetch();
            }
          } catch(Exception ex) {
            return;
          }
          try {
            // One loop means a single playback, so END_OF_MEDIA reaches playerUpdate and
            // onSoundEnded can chain the next sound.
            player.setLoopCount(1);
            player.start();
            // Status 0 makes later priority checks count this sound and lets playerUpdate match
            // its events.
            soundStatus[soundIndex] = 0;
          } catch(Exception ex) {
          }
          try {
            VolumeControl control = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            // Flag bit 5 picks the music volume; at 100 either setting gives level 255 * 100 / 125
            // = 204.
            boolean useMusicVolume = ((soundEntries[soundIndex][4] >> 5) & 1) == 1;
            if(useMusicVolume) {
              control.setLevel(0 + (255 * musicVolume) / 125);
            } else {
              control.setLevel(0 + (255 * sfxVolume) / 125);
            }
          } catch(Exception ex) {
          }
        }
      }
    }
  }

  /**
   * Stops the entry's player. Unless flag bit 1 is set, it then deallocates and closes the player
   * and resets the slot to unloaded, so the next play reloads the file. With bit 1 the player
   * stays prefetched for reuse.
   */
  public static void stopSound(int entryId) {
    if(entryId >= 0) {
      int soundIndex = findSoundIndex(entryId);
      int playerIndex = soundState[soundIndex][2];
      if(playerIndex >= 0) {
        Player player = (Player) soundPlayers[playerIndex];
        try {
          if(player.getState() != Player.CLOSED) {
            player.stop();
          }
        } catch(Exception ex) {
        }
        soundStatus[soundIndex] = 1;
        if(((soundEntries[soundIndex][4] >> 1) & 1) != 1) {
          try {
            if(player.getState() == Player.PREFETCHED) {
              player.deallocate();
            }
            if(player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
              player.close();
            }
          } catch(Exception ex) {
          }
          soundPlayers[soundIndex] = null;
          soundState[soundIndex][0] = -1;
          soundState[soundIndex][1] = -1;
          soundState[soundIndex][2] = -1;
          soundStatus[soundIndex] = -1;
        }
      }
    }
  }

  /**
   * Called by the media system for player events. The player is mapped to its slot, then to the
   * playing entry that uses that slot. STOPPED just releases the entry. END_OF_MEDIA releases it,
   * marks it ended and lets onSoundEnded chain a follow-up. Events are compared by reference with
   * the PlayerListener constants.
   */
  public void playerUpdate(Player player, String event, Object eventData) {
    if(!soundsPaused) {
      int playerIndex = -1;
      for(int k = 0; k < soundCount; ++k) {
        if(player == soundPlayers[k]) {
          playerIndex = k;
          break;
        }
      }
      int entryId = -1;
      int soundIndex = -1;
      for(int k = 0; k < soundCount; ++k) {
        if(playerIndex == soundState[k][2] && soundStatus[k] == 0) {
          entryId = soundState[k][0];
          soundIndex = findSoundIndex(entryId);
          break;
        }
      }
      if(soundIndex >= 0) {
        if(event == PlayerListener.STOPPED) {
          releaseSound(entryId);
          return;
        }
        if(event == PlayerListener.END_OF_MEDIA) {
          releaseSound(entryId);
          soundStatus[soundIndex] = 2;
          onSoundEnded(soundIndex);
          return;
        }
      }
    }
  }

  /**
   * Builds the table of present sound files, allocates the per-slot arrays on the first call only,
   * resets every slot, and preloads entries with flag bit 0. It starts the EventPump thread once
   * when any entry has the streaming bit.
   */
  public static void initSounds() {
    buildSoundTable();
    soundCount = soundEntries.length;
    if(soundPlayers == null) {
      soundPlayers = new Object[soundCount];
      soundState = new int[soundCount][4];
      soundStatus = new byte[soundCount];
      soundSavedIndex = new int[soundCount];
      soundTimes = new long[soundCount];
    }
    for(int k = 0; k < soundCount; ++k) {
      soundState[k][0] = -1;
      soundState[k][1] = -1;
      soundState[k][2] = -1;
      soundStatus[k] = -1;
      soundSavedIndex[k] = -1;
      soundTimes[k] = -1L;
      soundPlayers[k] = null;
    }
    // Requests garbage collection after dropping the old players, before preloading new ones.
    System.gc();
    boolean needsThread = false;
    for(int k = 0; k < soundCount; ++k) {
      int flags = soundEntries[k][4];
      boolean streaming = ((flags >> 2) & 1) == 1;
      boolean shouldPreload = ((flags >> 0) & 1) == 1;
      if(shouldPreload && soundPlayers[k] == null) {
        loadSoundPlayer(k);
      }
      if(streaming) {
        needsThread = true;
      }
    }
    if(needsThread && soundThread == null) {
      soundThread = new EventPump();
      soundThread.start();
    }
    soundsReady = true;
  }

  /**
   * Main entry for triggering a sound by id. Music entries (bit 3) need setting 1 or 3; others
   * need setting 2 or 3 or sit at slot 0; entry 0 is always allowed. When every sound setting is
   * off (setting 0), nothing plays. A grouped entry is swapped for a random member of its group,
   * and streaming entries go through EventPump while the rest play directly.
   */
  public static void playAction(int entryId) {
    if(entryId >= 0) {
      int soundIndex = findSoundIndex(entryId);
      if(soundIndex >= 0) {
        int flags = soundEntries[soundIndex][4];
        boolean allowed = false;
        if(((flags >> 3) & 1) == 1) {
          // The outer check already excludes negative ids, so entryId <= 0 admits only entry 0.
          allowed = isSettingOn(1) || isSettingOn(3) || entryId <= 0;
        } else {
          allowed = isSettingOn(2) || soundIndex == 0 || isSettingOn(3) || entryId <= 0;
        }
        if(isSettingOn(0)) {
          allowed = false;
        }
        if(allowed) {
          boolean streaming = ((flags >> 2) & 1) == 1;
          int chosenId = entryId;
          if(soundEntries[soundIndex][5] >= 0) {
            Vector candidates = new Vector(1, 1);
            int group = soundEntries[soundIndex][5];
            for(int k = 0; k < soundCount; ++k) {
              if(soundEntries[soundIndex][5] >= 0 && soundEntries[k][5] == group) {
                candidates.addElement(new Integer(soundEntries[k][0]));
              }
            }
            int size = candidates.size();
            if(size > 1) {
              // The candidates include this entry itself, so a group of three picks any of the
              // three with randomInt(3).
              chosenId = ((Integer) candidates.elementAt(randomInt(size))).intValue();
            }
          }
          int finalId = chosenId;
          if(streaming) {
            // Restarts the pump if its thread has stopped, so queued ids are still handled.
            if(!EventPump.running) {
              soundThread = new EventPump();
              soundThread.start();
            }
            EventPump.enqueue(finalId);
          } else {
            playSoundIfEnabled(finalId);
          }
          // Marks the slot as requested unless it is already playing, so stopMatchingSounds and
          // pauseSounds treat it as active.
          if(soundStatus[soundIndex] != 0) {
            soundStatus[soundIndex] = 4;
          }
        }
      }
    }
  }

  /**
   * Before a sound starts, releases the sounds it outranks. For example, incoming priority 2 stops
   * a playing priority-1 sound and, with interruptEqualPriority, priority-2 ones too. A slot whose
   * flag bit 4 is set is stopped only when its music bit equals the incoming one, so music and
   * effects can overlap.
   */
  public static void stopMatchingSounds(int incomingId) {
    int soundIndex = findSoundIndex(incomingId);
    if(soundIndex >= 0) {
      int priorityLevel = soundEntries[soundIndex][3];
      boolean incomingMusic = ((soundEntries[soundIndex][4] >> 3) & 1) == 1;
      for(int k = 0; k < soundCount; ++k) {
        boolean match;
        if(interruptEqualPriority) {
          match = soundEntries[k][3] <= priorityLevel;
        } else {
          match = soundEntries[k][3] < priorityLevel;
        }
        // Only sounds that are playing or pending are considered, plus any that have ended. Among
        // them, those of lower priority (or equal, when interruptEqualPriority is set) are stopped.
        if(soundStatus[k] != 0 && soundStatus[k] != 4) {
          match = false;
        }
        if(soundStatus[k] == 2) {
          match = true;
        }
        if(match) {
          int entryId = soundState[k][0];
          int otherFlags = soundEntries[k][4];
          boolean otherMusic = ((otherFlags >> 3) & 1) == 1;
          boolean otherCheck = ((otherFlags >> 4) & 1) == 1;
          boolean stop = false;
          if(otherCheck) {
            if((otherMusic && incomingMusic) || (!otherMusic && !incomingMusic)) {
              stop = true;
            }
          } else {
            stop = true;
          }
          if(stop) {
            markSoundStopped(entryId, incomingId);
          }
        }
      }
    }
  }

  /**
   * The second parameter is not read. Only slots above index 0 are marked stopped and released, so
   * the sound at slot 0 is never stopped through this path.
   */
  public static void markSoundStopped(int entryId, int unused) {
    int soundIndex = findSoundIndex(entryId);
    if(soundIndex > 0) {
      soundStatus[soundIndex] = 1;
      releaseSound(entryId);
    }
  }

  /**
   * Negative ids (unused slots hold -1) are ignored; streaming entries are handed to
   * EventPump.dispatch and the rest are stopped directly.
   */
  public static void releaseSound(int entryId) {
    if(entryId >= 0) {
      int soundIndex = findSoundIndex(entryId);
      boolean streaming = ((soundEntries[soundIndex][4] >> 2) & 1) == 1;
      if(streaming) {
        EventPump.dispatch(entryId);
      } else {
        stopSound(entryId);
      }
    }
  }

  /**
   * Chains what plays after a sound ends. A positive follow-up id wins: in the built-in table
   * entry 0 is followed by entry 1 and entry 4 by entry 5. Otherwise an ended music entry in a
   * group plays a different member picked at random, and a music entry without such a choice
   * replays itself. Returns true when something was chained.
   */
  public static boolean onSoundEnded(int soundIndex) {
    boolean handled = false;
    int entryId = soundState[soundIndex][0];
    if(soundIndex >= 0) {
      boolean music = ((soundEntries[soundIndex][4] >> 3) & 1) == 1;
      boolean ended = soundStatus[soundIndex] == 2;
      if(soundEntries[soundIndex][6] > 0) {
        soundStatus[soundIndex] = 2;
        playAction(soundEntries[soundIndex][6]);
        return true;
      }
      if(music && ended) {
        int nextId = entryId;
        if(soundEntries[soundIndex][5] >= 0) {
          int group = soundEntries[soundIndex][5];
          Vector candidates = new Vector(1, 1);
          for(int k = 0; k < soundCount; ++k) {
            if(soundEntries[soundIndex][5] >= 0 && soundEntries[k][5] == group && entryId != soundEntries[k][0]) {
              candidates.addElement(new Integer(soundEntries[k][0]));
            }
          }
          int size = candidates.size();
          // The candidates already exclude the ending entry, so any pick differs; with only one
          // other member the size test fails and the entry replays itself.
          if(size > 1) {
            while(nextId == entryId) {
              nextId = ((Integer) candidates.elementAt(randomInt(size))).intValue();
            }
          }
        }
        if(nextId < 0) {
          nextId = soundEntries[soundIndex][0];
        }
        soundStatus[soundIndex] = 2;
        playAction(nextId);
        handled = true;
      }
    }
    return handled;
  }

  /**
   * Goes through soundState ids, so unloaded slots (-1) are skipped by releaseSound.
   */
  public static void releaseAllSounds() {
    for(int k = 0; k < soundCount; ++k) {
      releaseSound(soundState[k][0]);
    }
  }

  public static void playSoundIfEnabled(int entryId) {
    if(!soundsPaused) {
      playSound(entryId);
      findSoundIndex(menuCursorStart);
    }
  }

  /**
   * Releases every playing or requested sound, remembering its entry id and marking it 3, so
   * resumeSounds can replay it.
   */
  public static void pauseSounds() {
    if(!soundsPaused) {
      System.currentTimeMillis();
    }
    soundsPaused = true;
    for(int k = 0; k < soundCount; ++k) {
      if(soundStatus[k] == 0 || soundStatus[k] == 4) {
        int entryId = soundState[k][0];
        soundSavedIndex[k] = entryId;
        releaseSound(entryId);
        soundStatus[k] = 3;
      }
    }
  }

  /**
   * Replays through playAction, so the current sound settings and group picks apply again.
   */
  public static void resumeSounds() {
    soundsPaused = false;
    for(int k = 0; k < soundCount; ++k) {
      if(soundStatus[k] == 3) {
        playAction(soundSavedIndex[k]);
      }
    }
  }

  /**
   * Maps an entry id to its slot, first through the ids bound in soundState and then through the
   * static table; -1 if neither holds it.
   */
  public static int findSoundIndex(int entryId) {
    int index = -1;
    for(int k = 0; k < soundCount; ++k) {
      if(soundState[k][0] == entryId) {
        index = k;
        break;
      }
    }
    if(index == -1) {
      for(int k = 0; k < soundCount; ++k) {
        if(soundEntries[k][0] == entryId) {
          return k;
        }
      }
      return index;
    } else {
      return index;
    }
  }

  /**
   * Probes each built-in entry's resource and copies the rows whose file exists, in order, into
   * soundEntries. If one file is missing, the later rows move up a slot, so slot index and entry
   * id can differ and lookups go through findSoundIndex.
   */
  private static void buildSoundTable() {
    int available = 0;
    int[][] table = new int[][]{{0,0,0,1,3,-1,1,8722},{1,1,0,1,11,-1,-1,57267},{2,2,0,1,11,-1,-1,35995},{3,3,0,1,3,-1,-1,3171},{4,3,0,1,11,-1,5,3171},{5,4,0,1,11,-1,-1,23329},{6,5,0,1,11,-1,-1,43772},{7,6,0,2,3,-1,-1,701},{8,7,0,1,3,-1,-1,371},{9,10,0,3,3,-1,-1,10359},{10,11,0,3,3,-1,-1,10317},{11,12,0,3,3,-1,-1,10904}};
    int[] present = new int[table.length];
    for(int k = 0; k < table.length; ++k) {
      String path;
      if(table[k][1] < 10) {
        path = new StringBuffer().append("/0").append(table[k][1]).append(soundExtensions[table[k][2]]).toString();
      } else {
        path = new StringBuffer().append("/").append(table[k][1]).append(soundExtensions[table[k][2]]).toString();
      }
      InputStream probe = "".getClass().getResourceAsStream(path);
      if(probe == null) {
        present[k] = 0;
      } else {
        present[k] = 1;
        ++available;
        try {
          probe.close();
        } catch(Exception ex) {
        }
      }
    }
    soundEntries = new int[available][8];
    int outIndex = 0;
    for(int k = 0; k < table.length; ++k) {
      if(present[k] == 1) {
        System.arraycopy(table[k], 0, soundEntries[outIndex], 0, table[k].length);
        ++outIndex;
      }
    }
  }

  /**
   * Sets default menu bounds from sprite sizes and screen scale, then edits menuData rows in place
   * for the given menu. In a row, index 4k + 1 is item k's param and 4k + 2 its type. Setting a
   * type to -1 hides the item, because drawItems skips negative types and the selection and count
   * helpers ignore them.
   */
  public static void applyMenuLayout(int mode) {
    // spriteData[5] is the frame height of sprite 0, drawn at the top by drawBackground; the list
    // starts 20 pixels below it.
    menuTop = spriteData[5];
    menuTop += 20;
    menuLeft = (5 * GameCanvas.scaleBase) / GameCanvas.scaleDivisor;
    menuRight = GameCanvas.width - (5 * GameCanvas.scaleBase) / GameCanvas.scaleDivisor;
    menuBottom = GameCanvas.height;
    // spriteData[35] is the frame height of sprite 3, the soft key sprite, which is reserved at
    // the bottom.
    menuBottom -= spriteData[35] + 2;
    switch(mode) {
    case 0: // '\0'
      if(!GameCanvas.unlockFlag) {
        // Hides item 2 of the main menu.
        menuData[0][10] = -1;
      }
      if(!GameCanvas.highScoreFlag || (!GameCanvas.quickGameEnabled && !GameCanvas.campaignEnabled)) {
        menuData[0][14] = -1;
      }
      if(!GameCanvas.multiplayerEnabled) {
        // Item 1 normally opens submenu 1. When only one game mode exists it becomes a direct
        // command (type 102): 68 for the quick game, 64 for a fresh campaign. A campaign with
        // progress keeps the submenu and hides item 3 of menu 1.
        menuData[0][5] = 1;
        if(GameCanvas.quickGameEnabled && !GameCanvas.campaignEnabled) {
          menuData[0][6] = 102;
          menuData[0][5] = 68;
        }
        if(!GameCanvas.quickGameEnabled && GameCanvas.campaignEnabled) {
          if(GameCanvas.progressLevel == 0) {
            menuData[0][6] = 102;
            menuData[0][5] = 64;
          } else {
            menuData[0][6] = 101;
            menuData[0][5] = 1;
            menuData[1][14] = -1;
          }
        }
        if(!GameCanvas.quickGameEnabled && !GameCanvas.campaignEnabled) {
          menuData[0][6] = -1;
        }
      } else if(!GameCanvas.quickGameEnabled && !GameCanvas.campaignEnabled) {
        menuData[0][5] = 18;
      }
      break;

    case 1: // '\001'
      // With no progress, item 1 is hidden and item 2 starts a new game with command 64; otherwise
      // item 1 is a command and item 2 opens submenu 2.
      if(GameCanvas.progressLevel == 0) {
        menuData[1][6] = -1;
        menuData[1][10] = 102;
        menuData[1][9] = 64;
      } else {
        menuData[1][6] = 102;
        menuData[1][10] = 101;
        menuData[1][9] = 2;
      }
      break;

    case 16: // '\020'
      try {
        splashImage = Image.createImage("/mg/mgsplash.png");
      } catch(Exception ex) {
        splashImage = null;
      }
      textX = 10;
      textY = 20 + splashImage.getHeight();
      textWidth = GameCanvas.width - 20;
      textHeight = (GameCanvas.height - 20 - textY) - drawSoftKeyBar(null);
      menuTop = textY;
      menuLeft = textX;
      menuRight = textWidth;
      menuBottom = GameCanvas.height - drawSoftKeyBar(null);
      // Content height is one measured link row times the number of selectable items; when it is
      // shorter than the space, the block is centred vertically. Example: 60 pixels of content on
      // a 320-pixel screen give a menuTop of 130.
      int contentSize = drawItem(null, 102, null, 4, 0, false, 0, 0) * countActions(menuId);
      if(contentSize < menuBottom - menuTop) {
        menuTop = (GameCanvas.height >> 1) - (contentSize >> 1);
      }
      gameCanvas.setLayout(2, menuLeft, 2, menuRight - menuLeft, menuTop);
      gameCanvas.setLayout(0, textX, textY, textWidth, textHeight);
      gameCanvas.setLayout(1, textX, textY, textWidth, textHeight);
      break;

    case 17: // '\021'
      if(GameCanvas.quickGameEnabled && !GameCanvas.campaignEnabled) {
        menuData[17][2] = 102;
        menuData[17][1] = 68;
      }
      if(!GameCanvas.quickGameEnabled && GameCanvas.campaignEnabled) {
        if(GameCanvas.progressLevel == 0) {
          menuData[17][2] = 102;
          menuData[17][1] = 64;
        } else {
          menuData[17][2] = 101;
          menuData[17][1] = 1;
          menuData[1][14] = -1;
        }
      }
      break;

    case 18: // '\022'
      GameCanvas.pageTotal = 2;
      break;

    case 19: // '\023'
      // The page count comes from the argument of the selected item in menu 18.
      GameCanvas.pageTotal = (byte) menuData[18][(menuSelected << 2) + 3];
      break;
    }
  }

  /**
   * Menus 16 and 11 are the promotional screens drawn by drawMenu; every other menu gets a plain
   * fill, sprite 0 centred near the top, its items and its soft keys.
   */
  public static void drawBackground(Graphics graphics, int mode) {
    setClipRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height);
    switch(mode) {
    case 16: // '\020'
    case 11: // '\013'
      setClipRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height);
      drawMenu(graphics);
      break;

    default:
      setClipRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height);
      graphics.setColor(GameCanvas.colors[0]);
      graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
      drawSprite(graphics, GameCanvas.width / 2, 10, 0, 0);
      drawItems(graphics);
      drawSoftKeys(graphics, false, true);
      break;
    }
  }

  /**
   * Measures an item when graphics is null and draws it otherwise; both paths return the same
   * height, most types adding a 5-pixel gap. Types 12 and 13 only set the clip, 50 and 151 to 153
   * draw wrapped lines, 100 to 103 draw buttons, 104 a link row, 154 the sprite named by flags,
   * and 155 a spacer of arg pixels. index is the item's slot in wrappedTexts or itemChecked.
   */
  public static int drawItem(Graphics graphics, int type, String text, int index, int y, boolean selected, int flags, int arg) {
    int size = 0;
    switch(type) {
    case 12: // '\f'
      if(graphics != null) {
        setClipRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height);
        setClipRect(graphics, textX, textY, textWidth, textHeight);
      }
      break;

    case 13: // '\r'
      if(graphics != null) {
        setClipRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height);
        setClipRect(graphics, textX, textY, textWidth, textHeight);
      }
      break;

    case 50: // '2'
      String[] lines = wrappedTexts[index];
      if(lines != null) {
        int length = lines.length;
        int lineHeight = fontHeight(2);
        size = lineHeight * length + 5;
        if(graphics != null) {
          for(int k = 0; k < length; ++k) {
            // Only lines that overlap the text area are drawn, but every line adds to y and to the
            // height.
            if(y + lineHeight > textY && y < textY + textHeight) {
              drawText(graphics, textX + 1, y, lines[k], 2, 0, 3, GameCanvas.colors[2], GameCanvas.colors[3]);
            }
            y += lineHeight;
          }
        }
      }
      break;

    case 100: // 'd'
    case 101: // 'e'
    case 102: // 'f'
    case 103: // 'g'
      int itemHeight = fontHeight(1);
      if(spriteImages[2] != null) {
        // When sprite 2 (the selection bar) is loaded, rows are as tall as its frame so the bar
        // fills them; otherwise a font-1 line.
        size = spriteData[25];
      } else {
        size = itemHeight;
      }
      if(graphics != null) {
        int align = 3;
        int bgColor = 0;
        int textColor = GameCanvas.colors[selected ? 6 : 4];
        int borderColor = GameCanvas.colors[selected ? 7 : 5];
        int itemY = y + ((size - itemHeight) >> 1);
        int extra = 1;
        // The selected row shows a pressed state while action 65 is held.
        boolean pressed = selected && GameCanvas.isActionPressed(65);
        // Items whose param is command 14 (the platform link) use colours 44 and 45.
        if(flags == 14) {
          textColor = GameCanvas.colors[44];
          borderColor = GameCanvas.colors[45];
        }
        switch(type) {
        case 100: // 'd'
          if(selected) {
            textColor = GameCanvas.colors[6];
          } else {
            textColor = GameCanvas.colors[8];
          }
          bgColor = 1;
          align = 0;
          break;

        case 101: // 'e'
        case 102: // 'f'
          bgColor = 1;
          align = selected ? 3 : 1;
          if(flags == 14) {
            align = 3;
          }
          break;

        case 103: // 'g'
          // Check items indent their text by the frame width of sprite 2 plus 4 pixels, leaving
          // room for the box.
          extra = spriteData[24] + 4;
          align = selected ? 3 : 1;
          break;
        }
        int frame;
        if(bgColor == 1) {
          frame = 276;
        } else {
          frame = 273;
        }
        if(selected) {
          setClipRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height);
          setClipRect(graphics, textX, textY, textWidth, textHeight);
          short stepWidth = spriteData[24];
          // The selected row tiles frame 3 of sprite 2 across the full width behind the text.
          for(int px = 0; px < GameCanvas.width; px += stepWidth) {
            drawSprite(graphics, px, y, 2, 3);
          }
          if(extra != 1) {
            setClipRect(graphics, (textX + extra) - 1, textY, (textWidth - extra) + 1, textHeight);
          } else {
            setClipRect(graphics, (textX + extra) - 1, textY, (textWidth - extra) + 1, textHeight);
          }
          gameCanvas.setLayoutAndShow(1, textX + extra, itemY, textWidth - extra, size, frame);
          gameCanvas.drawStringItem(text, 1, 1, graphics, align, textColor, pressed ? 16776960 : borderColor);
        } else {
          gameCanvas.setLayoutAndShow(0, textX + extra, itemY, textWidth - extra, size, frame);
          gameCanvas.drawStringItem(text, 0, 1, graphics, align, textColor, borderColor);
        }
        switch(type) {
        case 103: // 'g'
          setClipRect(graphics, textX, textY, textWidth, textHeight);
          if(selected) {
            drawSprite(graphics, textX, y, 2, 0);
          }
          // Frames 0, 1 and 2 of sprite 2 draw the selection box, the check mark and the pressed
          // overlay.
          if(itemChecked[index] == 1) {
            drawSprite(graphics, textX, y, 2, 1);
          }
          if(pressed) {
            drawSprite(graphics, textX, y, 2, 2);
          }
          break;
        }
      }
      size += 5;
      break;

    case 104: // 'h'
      itemHeight = fontHeight(1);
      size = itemHeight;
      if(graphics != null) {
        int align = selected ? 3 : 0;
        int textColor = colorTable[selected ? 4 : 3];
        // This row type takes its colours from colorTable rather than GameCanvas.colors.
        int borderColor = colorTable[selected ? 5 : 5];
        int itemY = y + ((size - itemHeight) >> 1);
        if(selected && GameCanvas.isActionPressed(65)) {
        }
        if(selected) {
          setClipRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height);
          setClipRect(graphics, textX, textY, textWidth, textHeight);
          gameCanvas.setLayoutAndShow(1, textX + 1, itemY, textWidth - 1, size, 276);
          gameCanvas.drawStringItem(text, 1, 1, graphics, align, textColor, borderColor);
        } else {
          gameCanvas.setLayoutAndShow(0, textX + 1, itemY, textWidth - 1, size, 276);
          gameCanvas.drawStringItem(text, 0, 1, graphics, align, textColor, borderColor);
        }
      }
      size += 5;
      break;

    case 151: // '\227'
    case 152: // '\230'
    case 153: // '\231'
      if(wrappedTexts != null) {
        lines = wrappedTexts[index];
        if(lines != null) {
          int length = lines.length;
          int lineHeight = fontHeight(2);
          size = lineHeight * length + 5;
          if(graphics != null) {
            int color = GameCanvas.colors[10];
            int lineMode = 0;
            int lineX = textX;
            if(arg == 12) {
              color = GameCanvas.colors[12];
              lineMode = 1;
              lineX = textX + (textWidth >> 1);
            }
            // All three types reaching here centre their lines, so the centring chosen for arg 12
            // applies to every one.
            if(type == 152 || type == 153 || type == 151) {
              lineMode = 1;
              lineX = textX + (textWidth >> 1);
            }
            for(int k = 0; k < length; ++k) {
              if(y + lineHeight > textY && y < textY + textHeight) {
                drawText(graphics, lineX, y, lines[k], 2, lineMode, 0, color, 0);
              }
              y += lineHeight;
            }
          }
        }
      }
      break;

    case 154: // '\232'
      // flags names a spriteData row; the height is that sprite's frame height, and the frame is
      // centred horizontally in the text area.
      size = spriteData[((flags * 10) + 5)];
      if(graphics != null) {
        drawSprite(graphics, textX + ((textWidth - spriteData[((flags * 10) + 4)]) / 2), y, flags, 0);
      }
      break;

    case 155: // '\233'
      size = arg;
      break;
    }
    return size;
  }

  /**
   * Draws soft keys and scroll arrows and returns the height reserved for them. With sprite 3
   * loaded, the icons overlay the content and 0 is returned; otherwise a font-1 text bar is
   * reserved. Menus with links take the arrows from the selection position; the others take them
   * from the scroll position, so content 300 high in a 200-pixel area shows a down arrow while
   * scrollOffset is above -100.
   */
  public static int drawSoftKeys(Graphics graphics, boolean selected, boolean showArrows) {
    boolean hasPrev = false;
    boolean hasNext = false;
    if(countLinks(menuId) > 0) {
      if(menuSelected > firstSelectable) {
        hasPrev = true;
      }
      if(menuSelected < lastSelectable) {
        hasNext = true;
      }
    } else {
      if(scrollOffset > -(contentHeight - textHeight)) {
        hasNext = true;
      }
      if(scrollOffset < 0) {
        hasPrev = true;
      }
    }
    int barHeight;
    if(spriteImages[3] != null) {
      int barY = spriteData[35] + 0;
      int barTop = (GameCanvas.height - barY) + 0;
      barHeight = 0;
      if(graphics != null) {
        short rightX = spriteData[34];
        if(leftSoftKeyId != -1 && leftSoftKeyIcon != -1) {
          drawSprite(graphics, 60, barTop + 0, 3, leftSoftKeyIcon);
        }
        if(rightSoftKeyId != -1 && rightSoftKeyIcon != -1) {
          drawSprite(graphics, (GameCanvas.width - rightX) - 60, barTop + 0, 3, rightSoftKeyIcon);
        }
        if(showArrows) {
          // spriteData[45] is the frame height of sprite 4, the arrow sprite, placed midway
          // between the text area's right edge and the screen edge.
          short arrowSize = spriteData[45];
          int arrowRight = textX + textWidth;
          int arrowX = arrowRight + ((GameCanvas.width - arrowRight) >> 1);
          int arrowY = textY + (textHeight >> 1);
          if(hasPrev) {
            // Frames 0 and 1 are the up and down arrows, and 2 and 3 their pressed forms while
            // actions 55 or 56 are held.
            drawSprite(graphics, arrowX, (arrowY - (arrowSize >> 1)) - 1, 4, GameCanvas.isActionPressed(55) ? 2 : 0);
          }
          if(hasNext) {
            drawSprite(graphics, arrowX, arrowY + (arrowSize >> 1) + 1, 4, GameCanvas.isActionPressed(56) ? 3 : 1);
          }
        }
      }
    } else {
      barHeight = fontHeight(1);
      int barY = GameCanvas.height - barHeight;
      if(graphics != null) {
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        graphics.setColor(GameCanvas.colors[0]);
        graphics.fillRect(0, barY, GameCanvas.width, barHeight);
        if(leftSoftKeyId != -1 && leftSoftKeyText != null) {
          drawText(graphics, 0, barY, leftSoftKeyText, 1, 0, 3, GameCanvas.colors[2], GameCanvas.colors[3]);
        }
        if(rightSoftKeyId != -1 && rightSoftKeyText != null) {
          drawText(graphics, GameCanvas.width, barY, rightSoftKeyText, 1, 2, 3, GameCanvas.colors[2], GameCanvas.colors[3]);
        }
      }
    }
    return barHeight;
  }

  /**
   * Soft key bar for the promotional screens, drawn from the six-frame icon strip: frame 0 left
   * key, 1 right key, 2 up arrow, 3 down arrow. Returns the strip height even when only measuring,
   * so it requires softKeyIcons to be loaded.
   */
  public static int drawSoftKeyBar(Graphics graphics) {
    boolean hasPrev = false;
    boolean hasNext = false;
    if(countLinks(menuId) > 0) {
      if(menuSelected > firstSelectable) {
        hasPrev = true;
      }
      if(menuSelected < lastSelectable) {
        hasNext = true;
      }
    } else {
      if(scrollOffset > -(contentHeight - textHeight)) {
        hasNext = true;
      }
      if(scrollOffset < 0) {
        hasPrev = true;
      }
    }
    int iconHeight = softKeyIcons.getHeight();
    if(graphics != null) {
      // The left key is only shown when an item is selected and its argument, minus 32000, names an
      // info string that exists.
      int actionId = menuSelected < 0 ? -1 : menuData[menuId][(menuSelected << 2) + 3] - 32000;
      if(actionId < 0 || infoStrings[actionId] == null) {
        leftSoftKeyId = -1;
      } else {
        leftSoftKeyId = 1;
      }
      int barY = GameCanvas.height;
      if(leftSoftKeyId != -1 && leftSoftKeyIcon != -1) {
        int iconW = softKeyIcons.getWidth() / 6;
        softKeyIcons.getHeight();
        graphics.setClip(0, 0, iconW, barY);
        // The icons sit on the bottom of the screen.
        graphics.drawImage(softKeyIcons, 0 - iconW * 0, barY, Graphics.BOTTOM | Graphics.LEFT);
      }
      if(rightSoftKeyId != -1 && rightSoftKeyIcon != -1) {
        int iconW = softKeyIcons.getWidth() / 6;
        softKeyIcons.getHeight();
        graphics.setClip((GameCanvas.width - iconW) - 0, 0, iconW, barY);
        graphics.drawImage(softKeyIcons, (GameCanvas.width - iconW) - 0 - iconW * 1, barY, Graphics.BOTTOM | Graphics.LEFT);
      }
      int iconW = softKeyIcons.getWidth() / 6;
      softKeyIcons.getHeight();
      int centerX = GameCanvas.width >> 1;
      if(hasPrev) {
        // The up arrow sits just left of centre and the down arrow just right of it, each one
        // frame wide.
        int clipX0 = (centerX - (iconW >> 1)) - iconW;
        graphics.setClip(clipX0, 0, iconW, barY);
        graphics.drawImage(softKeyIcons, clipX0 - iconW * 2, barY, Graphics.BOTTOM | Graphics.LEFT);
      }
      if(hasNext) {
        int clipX0 = centerX + (iconW >> 1);
        graphics.setClip(clipX0, 0, iconW, barY);
        graphics.drawImage(softKeyIcons, clipX0 - iconW * 3, barY, Graphics.BOTTOM | Graphics.LEFT);
      }
    }
    return iconHeight;
  }

  /**
   * Runs a command whose low byte is the command number and whose next byte is an argument for
   * cases 3, 4 and 5. Param 1027 is 4 * 256 + 3, which enters menu 4; 3075 enters menu 12.
   * Activations, soft keys and finished loaders all arrive here.
   */
  static void handleCommand(int command, int arg) {
    switch(command & 255) {
    case 1: // '\001'
      activateItem();
      break;

    case 2: // '\002'
      popMenu();
      break;

    case 3: // '\003'
      // Pushing the current menu only while input is enabled means a menu opened from a game
      // screen starts with an empty history.
      if(inputEnabled && menuId != -1) {
        menuStack.push(new Integer(menuId));
        menuStack.push(new Integer(menuSelected));
        menuStack.push(new Integer(scrollOffset));
      } else {
        menuStack.removeAllElements();
        enableInput();
      }
      enterMenu(command >> 8 & 255);
      break;

    case 4: // '\004'
      disableInput();
      GameCanvas.enterScreen(command >> 8 & 255);
      break;

    case 5: // '\005'
      // The Loader runs with input disabled; when it ends, finishLoading sets pendingUpdate and
      // handlePendingUpdate runs the dialog's command on the game thread.
      new Loader(gameCanvas, command >> 8 & 255, -1);
      disableInput();
      break;

    case 6: // '\006'
      releaseAllSounds();
      menuStack.removeAllElements();
      enableInput();
      enterMenu(0);
      break;

    case 7: // '\007'
      // Back: returns to the previous menu when there is one, otherwise resumes the game through
      // command 12.
      if(menuStack.size() > 0) {
        handleCommand(2, 0);
        break;
      }
      handleCommand(12, 0);
      break;

    case 10: // '\n'
      if(gameCanvas.paused) {
        gameCanvas.resumeGame();
      }
      disableInput();
      break;

    case 11: // '\013'
      GameCanvas.enterScreen(3);
      midlet.destroyApp(false);
      break;

    case 12: // '\f'
      gameCanvas.resumeGame();
      disableInput();
      break;

    case 13: // '\r'
      GameCanvas.enterScreen(4);
      releaseAllSounds();
      // Resetting loadedResources to -1 makes case 15 pick entry 1 when it later restarts music.
      GameCanvas.loadedResources = -1;
      playAction(1);
      menuStack.removeAllElements();
      enterMenu(0);
      break;

    case 14: // '\016'
      if(!openPlatformLink()) {
        // A link that could not be opened rebuilds the current menu; a link that needs the MIDlet
        // to exit ends the application.
        enterMenu(menuId);
        break;
      }
      midlet.destroyApp(false);
      break;

    case 15: // '\017'
      saveSettings();
      popMenu();
      if(isSettingOn(1)) {
        releaseAllSounds();
        // Restarts music that fits what is loaded: 32 plays entry 4, 48 plays entry 2, anything
        // else entry 1.
        switch(GameCanvas.loadedResources) {
        case 32: // ' '
          playAction(4);
          return;

        case 48: // '0'
          playAction(2);
          return;

        default:
          playAction(1);
          return;
        }
      }
      releaseAllSounds();
      break;

    case 16: // '\020'
      // Reloading from the record store discards unsaved changes made in the settings menu.
      loadSettings();
      popMenu();
      break;

    case 17: // '\021'
      // Turns music on (setting 1) only if every sound setting was off, then saves; case 18
      // instead turns every sound setting off.
      if(isSettingOn(0)) {
        setSetting(1, 1);
        saveSettings();
      }
      enterMenu(0);
      playAction(0);
      GameCanvas.clearActionStates();
      break;

    case 18: // '\022'
      setSetting(0, 1);
      saveSettings();
      enterMenu(0);
      GameCanvas.clearActionStates();
      break;

    case 19: // '\023'
      splashImage = null;
      menuStack.removeAllElements();
      enterMenu(0);
      break;

    case 41: // ')'
      GameCanvas.loadProgress();
      GameCanvas.gameMode = 2;
      GameCanvas.pageTotal = 1;
      GameCanvas.currentLevel = GameCanvas.progressLevel;
      disableInput();
      GameCanvas.startQuiz();
      break;

    case 51: // '3'
      GameCanvas.enterScreen(4);
      handleCommand(13, 0);
      break;

    case 52: // '4'
      GameCanvas.enterScreen(4);
      break;

    case 53: // '5'
      for(short k = 0; k < 10; ++k) {
        // Each of the ten score slots gets the same fixed value and a zero time.
        GameCanvas.topScores[k] = 1710618;
        GameCanvas.topScoreTimes[k] = 0;
      }
      popMenu();
      break;

    case 64: // '@'
      GameCanvas.gameMode = 1;
      GameCanvas.pageTotal = 1;
      disableInput();
      GameCanvas.startQuiz();
      break;

    case 65: // 'A'
      GameCanvas.gameMode = 4;
      disableInput();
      GameCanvas.startQuiz();
      break;

    case 66: // 'B'
      GameCanvas.gameMode = 5;
      disableInput();
      GameCanvas.startQuiz();
      break;

    case 67: // 'C'
      disableInput();
      GameCanvas.galleryPosition = 0;
      GameCanvas.enterScreen(112);
      break;

    case 68: // 'D'
      GameCanvas.gameMode = 3;
      GameCanvas.pageTotal = 1;
      disableInput();
      GameCanvas.startQuiz();
      break;

    case 70: // 'F'
      disableInput();
      GameCanvas.subState = 1;
      GameCanvas.subMode = 0;
      GameCanvas.enterScreen(128);
      break;
    }
  }

  /**
   * Only sets a volatile flag; the game thread notices it and calls handlePendingUpdate, so the
   * command runs on that thread.
   */
  public static void finishLoading() {
    pendingUpdate = true;
  }

  /**
   * Clears the flag and the dialog before running the command, so a command that opens a new
   * loader is not lost.
   */
  public static void handlePendingUpdate() {
    pendingUpdate = false;
    int command = GameCanvas.dialog.command;
    GameCanvas.dialog = null;
    handleCommand(command, 0);
  }

  public static void resetLayers() {
    gameCanvas.setScrollRange(0, 0, 0);
    gameCanvas.setScrollRange(1, -2, 0);
  }

  /**
   * Builds the wrapped lines for a type-153 text item whose param names the page: 1 is the about
   * text, 2 the text assembled from the help strings, 3 a short fixed text. Other pages return
   * null.
   */
  public static String[] buildMessage(int page, Font font, int width) {
    String[] result = null;
    switch(page) {
    case 1: // '\001'
      char[] dateChars = new String("25-06-2008").toCharArray();
      // Characters 8 and 9 of the fixed string complete the year after "(c) 20"; the
      // MIDlet-Version attribute ends the text.
      result = wrapText(new StringBuffer().append("(c) 20").append(dateChars[8]).append(dateChars[9]).append(",\n").append(getText(82)).append("\n").append(getText(0)).append("\n").append(midlet.getAppProperty("MIDlet-Version")).toString(), font, width, 0);
      break;

    case 2: // '\002'
      String s = new StringBuffer().append(getText(44)).append(", ").append(getText(47)).append(": ").append(getText(105)).append("\n\n").append(getText(41)).append(", ").append(getText(53)).append(": ").append(getText(62)).append("\n\n").append(getText(40)).append(", ").append(getText(50)).append(": ").append(getText(100)).append("\n\n").append(getText(45)).append(": ").append(getText(70)).toString();
      if(GameCanvas.unlockFlag) {
        // The extra section is added only when unlockFlag is set.
        s = new StringBuffer().append(s).append("\n\n").append(getText(66)).append(":\n\n").append(getText(43)).append(", ").append(getText(51)).append(": ").append(getText(6)).append("\n\n").append(getText(42)).append(", ").append(getText(49)).append(": ").append(getText(5)).toString();
      }
      result = wrapText(s, font, width, 0);
      break;

    case 3: // '\003'
      result = wrapText(new StringBuffer().append(getText(78)).append("\n$ 0\n\n").toString(), font, width, 0);
      break;
    }
    return result;
  }

  public static void enableInput() {
    if(!inputEnabled) {
      inputEnabled = true;
    }
  }

  public static void disableInput() {
    if(inputEnabled) {
      inputEnabled = false;
    }
  }

  public static void noop() {
  }

  /**
   * Maps a check item's flag id to the setting it shows, returning 1 for on and 2 for off as
   * stored in itemChecked. Flags 3 and 4 read setting 4 with opposite senses, so exactly one of
   * the pair shows checked; unhandled ids report 2.
   */
  public static byte checkFlag(int flag) {
    int result = 2;
    switch(flag) {
    case 0: // '\0'
      if(isSettingOn(0)) {
        result = 1;
      }
      break;

    case 1: // '\001'
      if(isSettingOn(1)) {
        result = 1;
      }
      break;

    case 2: // '\002'
      if(isSettingOn(2)) {
        result = 1;
      }
      break;

    case 3: // '\003'
      if(isSettingOn(4)) {
        result = 1;
      }
      break;

    case 4: // '\004'
      if(!isSettingOn(4)) {
        result = 1;
      }
      break;

    case 7: // '\007'
      if(isSettingOn(3)) {
        result = 1;
      }
      break;
    }
    return (byte) result;
  }

  /**
   * Only value 1 changes anything. Flags 0 to 2 turn on the matching exclusive sound setting, flag
   * 3 turns setting 4 on and flag 4 turns it off, so the 3/4 pair works as two radio buttons.
   */
  public static void setFlag(int flag, int value) {
    switch(flag) {
    case 0: // '\0'
      if(value == 1) {
        setSetting(0, 1);
      }
      break;

    case 1: // '\001'
      if(value == 1) {
        setSetting(1, 1);
      }
      break;

    case 2: // '\002'
      if(value == 1) {
        setSetting(2, 1);
      }
      break;

    case 3: // '\003'
      if(value == 1) {
        setSetting(4, 1);
      }
      break;

    case 4: // '\004'
      if(value == 1) {
        setSetting(4, 0);
      }
      break;
    }
  }

  /**
   * Equals items.length / 4, hidden items included.
   */
  static int countItems(int menu) {
    int count = 0;
    int[] items = menuData[menu];
    int length = items.length / 4;
    for(int k = 0, offset = 0; k < length; ++k) {
      offset += 4;
      count++;
    }
    return count;
  }

  /**
   * Selectable items are types 100 to 199, which covers the scrolling text types 151 to 155;
   * hidden items (-1) are not counted.
   */
  static int countActions(int menu) {
    int count = 0;
    int[] items = menuData[menu];
    int length = items.length / 4;
    for(int k = 0, offset = 0; k < length; ++k) {
      int type = items[offset + 2];
      offset += 4;
      if(type > 99 && type < 200) {
        count++;
      }
    }
    return count;
  }

  /**
   * Counts only activatable types 100 to 149, leaving out the text types.
   */
  static int countLinks(int menu) {
    int count = 0;
    int[] items = menuData[menu];
    int length = items.length / 4;
    for(int k = 0, offset = 0; k < length; ++k) {
      int type = items[offset + 2];
      offset += 4;
      if(type > 99 && type < 150) {
        count++;
      }
    }
    return count;
  }

  /**
   * Text ids 32000 to 65535 read infoStrings, other non-negative ids go through getText, and
   * negative ids give "".
   */
  static String getItemText(int menu, int item) {
    String result = "";
    int id = menuData[menu][(item << 2) + 0];
    if(id >= 0) {
      if(id >= 32000 && id < 65536) {
        if(id - 32000 >= 0 && id - 32000 < infoStrings.length) {
          result = infoStrings[id - 32000];
        }
      } else {
        result = getText(id);
      }
    }
    return result;
  }

  static int firstActionIndex(int menu) {
    int result = -1;
    // The count is computed and discarded.
    countItems(menu);
    int[] items = menuData[menu];
    boolean done = false;
    // Returns the first item of type 100 to 199, or -1 when none is found.
    for(int k = 0; !done; ++k) {
      int offset = (k << 2) + 2;
      if(offset <= items.length) {
        int type = items[offset];
        if(type > 99 && type < 200) {
          result = k;
          done = true;
        }
      } else {
        done = true;
      }
    }
    return result;
  }

  static int lastActionIndex(int menu) {
    int result = -1;
    int[] items = menuData[menu];
    for(int k = items.length / 4 - 1; k >= 0; k--) {
      int type = items[(k << 2) + 2];
      if(type > 99 && type < 200) {
        result = k;
        break;
      }
    }
    return result;
  }

  /**
   * Searches the text id column and returns the item index, or -1.
   */
  static int indexOfItem(int menu, int id) {
    if(menu >= 0 && menu < menuData.length) {
      int[] items = menuData[menu];
      for(int k = 0; k < items.length; k += 4) {
        if(items[k + 0] == id) {
          return k / 4;
        }
      }
      return -1;
    } else {
      return -1;
    }
  }

  /**
   * Inserts one four-int record at item position index, shifting later items down; index may equal
   * the item count to append. Out-of-range menus or positions are ignored. Inserting at 2 in a
   * three-item row copies items 0 and 1, writes the new record, and then copies item 2 after it.
   */
  static void insertItem(int menu, int index, int id, int param, int type, int arg) {
    if(menu >= 0 && menu < menuData.length) {
      int[] items = menuData[menu];
      int offset = index * 4;
      if(offset >= 0 && offset <= items.length) {
        int[] grown = new int[items.length + 4];
        if(offset == 0) {
          System.arraycopy(items, 0, grown, 4, items.length);
        } else if(offset == items.length) {
          System.arraycopy(items, 0, grown, 0, items.length);
        } else {
          System.arraycopy(items, 0, grown, 0, offset);
          System.arraycopy(items, offset, grown, offset + 4, items.length - offset);
        }
        grown[offset + 0] = id;
        grown[offset + 1] = param;
        grown[offset + 2] = type;
        grown[offset + 3] = arg;
        menuData[menu] = grown;
      }
    }
  }

  /**
   * Moves the selection down. On a scrolling text item it first scrolls one font-2 line and only
   * jumps to the next selectable item once drawItems has seen one below. Past the last item it
   * wraps to item 0 with the scroll reset at once, and it recurses past non-selectable types.
   */
  static void moveDown() {
    boolean hasActions = countActions(menuId) > 0;
    if(hasActions) {
      int[] items = menuData[menuId];
      int type = items[menuSelected * 4 + 2];
      int itemCount = items.length / 4;
      if(type == 151 || type == 153 || type == 154 || type == 155) {
        scrollBy(scrollOffset - GameCanvas.fonts[2].getHeight());
        if(hasNextSelectable) {
          if(nextSelectableIndex >= 0) {
            menuSelected = nextSelectableIndex;
          } else {
            ++menuSelected;
          }
        }
        return;
      }
      ++menuSelected;
      if(menuSelected >= itemCount) {
        menuSelected = 0;
        scrollOffset = 0;
        scrollAnimating = true;
      }
      type = items[menuSelected * 4 + 2];
      // The recursion ends because countActions was above 0, so at least one selectable item
      // exists.
      if(type <= 99 || type >= 200) {
        moveDown();
      }
    } else {
      noop();
    }
    resetLayers();
    layoutItems(menuId);
  }

  /**
   * Mirror of moveDown. On a scrolling text item it scrolls up a line until the top, then steps
   * back. Below the first selectable item it wraps to the last and resets the scroll, and it
   * recurses past non-selectable types.
   */
  static void moveUp() {
    boolean hasActions = countActions(menuId) > 0;
    int oldSelected = menuSelected;
    if(hasActions) {
      int[] items = menuData[menuId];
      int type = items[menuSelected * 4 + 2];
      if(type == 151 || type == 153 || type == 154 || type == 155) {
        if(scrollOffset < 0) {
          scrollBy(scrollOffset + GameCanvas.fonts[2].getHeight());
        } else {
          --menuSelected;
        }
        // At the top of a text block, with a selectable item above it, the selection leaves the
        // block in the same key press.
        if(hasPrevSelectable && oldSelected == menuSelected) {
          --menuSelected;
        }
      } else if(prevSelectableIndex >= 0 && prevSelectableIndex < menuSelected) {
        menuSelected = prevSelectableIndex;
      } else {
        --menuSelected;
      }
      int firstIndex = firstActionIndex(menuId);
      int lastIndex = lastActionIndex(menuId);
      if(menuSelected < firstIndex) {
        menuSelected = lastIndex;
        scrollOffset = 0;
        scrollAnimating = true;
      }
      type = items[menuSelected * 4 + 2];
      if(type <= 99 || type >= 200) {
        moveUp();
      }
    } else {
      noop();
    }
    layoutItems(menuId);
  }

  /**
   * Activates the selected item: type 101 pushes the current menu and opens submenu param, type
   * 102 runs command param with its argument, and type 103 checks the item. Checking resets every
   * check item in the same arg group to 2 and then sets this one to 1.
   */
  static void activateItem() {
    int itemCount = menuData[menuId].length / 4;
    if(menuSelected >= 0 && menuSelected < itemCount) {
      int[] items = menuData[menuId];
      int offset = menuSelected * 4;
      int param = items[offset + 1];
      int arg = items[offset + 3];
      switch(items[offset + 2]) {
      case 101: // 'e'
        menuStack.push(new Integer(menuId));
        menuStack.push(new Integer(menuSelected));
        menuStack.push(new Integer(scrollOffset));
        enterMenu(param);
        break;

      case 102: // 'f'
        handleCommand(param, arg);
        break;

      case 103: // 'g'
        int checkIndex = -1;
        // checkIndex becomes this item's ordinal among check items. In menu 5 the item with text
        // 88 is the second check, so it gets ordinal 1 and setFlag(1, 1) runs.
        for(int k = 0; k <= menuSelected; ++k) {
          if(menuData[menuId][(k << 2) + 2] == 103) {
            ++checkIndex;
          }
        }
        int total = countItems(menuId);
        if(arg >= 0) {
          int position = 0;
          for(int k = 0; k < total; ++k) {
            if(items[(k << 2) + 2] == 103) {
              if(items[(k << 2) + 3] == arg) {
                itemChecked[position] = 2;
              }
              ++position;
            }
          }
        }
        itemChecked[checkIndex] = 1;
        setFlag(param, 1);
        break;
      }
    }
    GameCanvas.clearActionStates();
  }

  /**
   * Rebuilds all derived state for a menu: bounds, soft keys and flags from control items (types 1
   * to 7), item texts, check states and wrapped texts, then the total height and the first
   * selection. items is read through menuId, so this requires menuId == menu, which enterMenu
   * ensures.
   */
  static void clearMenuSetup(int menu) {
    int[] items = menuData[menuId];
    itemCount = countItems(menu);
    if(itemTexts == null || itemTexts.length != itemCount) {
      itemTexts = new String[itemCount];
    }
    int textsSeen = 0;
    int checksSeen = 0;
    boolean linksSeen = false;
    lastSelectable = -1;
    firstSelectable = -1;
    menuFlags = 8;
    menuTop = 0;
    menuLeft = 0;
    menuRight = GameCanvas.width;
    menuBottom = GameCanvas.height;
    contentHeight = 0;
    sideIconIndex = -1;
    rightSoftKeyId = -1;
    leftSoftKeyId = -1;
    rightSoftKeyIcon = -1;
    leftSoftKeyIcon = -1;
    rightSoftKeyText = null;
    leftSoftKeyText = null;
    applyMenuLayout(menu);
    scrollOffset = 0;
    // Bottom space for the soft keys is reserved before the text rectangle is derived.
    menuBottom -= drawSoftKeys(null, false, true);
    // 10 pixels of side padding and 2 at the top and bottom: menuLeft 5 and menuRight 235 give
    // textWidth 210.
    textX = menuLeft + 10;
    textY = menuTop + 2;
    textWidth = menuRight - menuLeft - 10 - 10;
    textHeight = (menuBottom - menuTop - 2) - 2;
    for(int k = 0; k < itemCount; ++k) {
      int type = menuData[menu][(k << 2) + 2];
      int param = menuData[menu][(k << 2) + 1];
      switch(type) {
      case 1: // '\001'
        leftSoftKeyId = param;
        leftSoftKeyText = getText(items[(k << 2) + 0]);
        leftSoftKeyIcon = items[(k << 2) + 3];
        break;

      case 2: // '\002'
        rightSoftKeyId = param;
        rightSoftKeyText = getText(items[(k << 2) + 0]);
        rightSoftKeyIcon = items[(k << 2) + 3];
        break;

      case 3: // '\003'
        sideIconIndex = param;
        break;

      case 5: // '\005'
        menuFlags = param;
        break;

      case 6: // '\006'
        menuFlags |= param;
        break;

      case 7: // '\007'
        menuFlags &= ~param;
        break;

      case 50: // '2'
      case 151: // '\227'
      case 152: // '\230'
      case 153: // '\231'
        textsSeen++;
        break;

      case 103: // 'g'
        checksSeen++;
        // fall through

      default:
        // Every type not handled above, check items included through the fall-through, gets its
        // display text here; text types are wrapped separately below.
        itemTexts[k] = getItemText(menu, k);
        break;
      }
      if(type > 99 && type < 200) {
        if(firstSelectable == -1) {
          firstSelectable = k;
        }
        lastSelectable = k;
        if(type > 99 && type < 150) {
          linksSeen = true;
        }
      }
    }
    if(checksSeen > 0) {
      // Reallocated only when the number of check items changes.
      if(itemChecked == null || itemChecked.length != checksSeen) {
        itemChecked = new byte[checksSeen];
      }
      int checkSlot = 0;
      for(int k = 0; k < itemCount; ++k) {
        if(items[(k << 2) + 2] == 103) {
          int flagId = items[(k << 2) + 1];
          itemChecked[checkSlot] = checkFlag(flagId);
          ++checkSlot;
        }
      }
    }
    if(textsSeen > 0) {
      wrappedTexts = new String[textsSeen][];
      int wrapSlot = 0;
      for(int k = 0; k < itemCount; ++k) {
        switch(items[(k << 2) + 2]) {
        case 50: // '2'
        case 151: // '\227'
        case 152: // '\230'
          wrappedTexts[wrapSlot] = wrapText(getItemText(menu, k), GameCanvas.fonts[2], textWidth, 0);
          ++wrapSlot;
          break;

        case 153: // '\231'
          int page = items[(k << 2) + 1];
          wrappedTexts[wrapSlot] = buildMessage(page, GameCanvas.fonts[2], textWidth);
          ++wrapSlot;
          break;
        }
      }
    }
    // Measures with a null Graphics so the scroll limits are known before the first draw.
    contentHeight = layoutItems(menu);
    resetLayers();
    gameCanvas.setScrollRange(2, -2, 0);
    gameCanvas.setLayout(0, textX, textY, textWidth, textHeight);
    gameCanvas.setLayout(1, textX, textY, textWidth, textHeight);
    menuSelected = firstActionIndex(menu);
    // Menus without their own soft keys get a select key (text 110, icon 0) when they have links,
    // and a back key (text 59, icon 2) when there is somewhere to go back to.
    if(leftSoftKeyId == -1 && linksSeen) {
      leftSoftKeyId = 1;
      leftSoftKeyText = getText(110);
      leftSoftKeyIcon = 0;
    }
    if(rightSoftKeyId == -1 && menuStack.size() > 0) {
      rightSoftKeyId = 2;
      rightSoftKeyText = getText(59);
      rightSoftKeyIcon = 2;
    }
  }

  static void clearMenu(int menu) {
    itemTexts = null;
    wrappedTexts = null;
    itemCount = 0;
  }

  /**
   * Measures the menu's total height. The text and check counters advance as they do in drawItems,
   * so each item reaches the same wrappedTexts or itemChecked slot in both passes.
   */
  static int layoutItems(int menu) {
    int totalHeight = 0;
    int[] items = menuData[menu];
    itemCount = countItems(menu);
    for(int textIndex = 0, checkIndex = 0, index = 0, k = 0; k < itemCount; ++k) {
      if(itemTexts != null && itemTexts[k] != null) {
      }
      int type = items[(k << 2) + 2];
      switch(type) {
      case 50: // '2'
      case 151: // '\227'
      case 152: // '\230'
      case 153: // '\231'
        index = textIndex++;
        break;

      case 103: // 'g'
        index = checkIndex++;
        break;
      }
      totalHeight += drawItem(null, type, itemTexts[k], index, totalHeight, k == menuSelected, items[(k << 2) + 1], items[(k << 2) + 3]);
    }
    return totalHeight;
  }

  /**
   * Draws items from textY + scrollOffset. Each item is measured first and drawn only if it
   * overlaps the text area, is selected, or is a non-selectable control type such as a clip
   * setter. Along the way it keeps the selected item scrolled into view and records where
   * selectable items lie around scrolling text blocks.
   */
  static void drawItems(Graphics graphics) {
    if(menuId == -1) {
      return;
    }
    int[] items = menuData[menuId];
    int y = textY + scrollOffset;
    int textIndex = 0;
    int checkIndex = 0;
    int index = 0;
    hasNextSelectable = false;
    hasPrevSelectable = false;
    boolean scrollTextSeen = false;
    hasActionBefore = false;
    nextSelectableIndex = -1;
    prevSelectableIndex = -1;
    setClipRect(graphics, textX, textY, textWidth, textHeight);
    for(int k = 0; k < itemCount; ++k) {
      int type = items[(k << 2) + 2];
      if(type >= 0) {
        boolean selected = k == menuSelected;
        applyClip(graphics);
        switch(type) {
        case 50: // '2'
        case 151: // '\227'
        case 152: // '\230'
        case 153: // '\231'
          index = textIndex++;
          break;

        case 103: // 'g'
          index = checkIndex++;
          break;
        }
        int height = drawItem(null, type, itemTexts[k], index, y, selected, items[(k << 2) + 1], items[(k << 2) + 3]);
        int itemBottom = y + height;
        int visibleBottom = textY + textHeight;
        // Types outside 100 to 199 are always passed to drawItem, which lets clip types 12 and 13
        // take effect.
        if((itemBottom > textY && y < visibleBottom) || selected || type <= 99 || type >= 200) {
          height = drawItem(graphics, type, itemTexts[k], index, y, selected, items[(k << 2) + 1], items[(k << 2) + 3]);
          if(type != 151 && type != 153 && type != 154 && type != 155) {
            if(type > 99 && type < 200) {
              if(selected) {
                // Moves the scroll position a step toward centring the selected item on every
                // frame it is drawn.
                scrollToItem(y, height, menuSelected);
              }
              if(scrollTextSeen && k > menuSelected) {
                hasNextSelectable = true;
                if(nextSelectableIndex < 0) {
                  nextSelectableIndex = k;
                }
              }
              hasActionBefore = true;
              lastActionDrawn = k;
            }
          } else {
            scrollTextSeen = true;
            // A text block after the last drawn action item and before the selection marks a way
            // back up for moveUp.
            if(hasActionBefore && lastActionDrawn < menuSelected) {
              hasPrevSelectable = true;
              prevSelectableIndex = k;
            }
          }
        }
        y += height;
      }
    }
    setClipRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height);
  }

  /**
   * Computes the offset that centres the item in the text area and eases toward it through
   * clampScroll; the third parameter is not read.
   */
  public static void scrollToItem(int y, int height, int unused) {
    int itemTop = (y - menuTop) + (height >> 1);
    int half = textHeight >> 1;
    if(clampScroll((scrollOffset + half) - itemTop) != 0) {
    }
  }

  /**
   * Clamps offset to [-(contentHeight - textHeight), 0], which is always 0 when the content fits,
   * then moves half the remaining distance. From 0 toward -40 it goes to -20, then -30. A pending
   * scrollAnimating jump moves the whole way at once.
   */
  static int clampScroll(int offset) {
    int maxScroll = contentHeight - textHeight;
    if(offset < -maxScroll) {
      offset = -maxScroll;
    }
    if(offset > 0) {
      offset = 0;
    }
    int delta = scrollOffset - offset;
    if(!scrollAnimating) {
      if(delta > 1) {
        delta >>= 1;
      }
      if(delta < -1) {
        delta >>= 1;
      }
    } else {
      scrollAnimating = false;
    }
    scrollOffset -= delta;
    return delta;
  }

  /**
   * Same clamping as clampScroll, but jumps straight to the target; moveDown and moveUp use it for
   * line scrolling.
   */
  static int scrollBy(int offset) {
    int maxScroll = contentHeight - textHeight;
    if(offset < -maxScroll) {
      offset = -maxScroll;
    }
    if(offset > 0) {
      offset = 0;
    }
    int delta = scrollOffset - offset;
    scrollOffset -= delta;
    return delta;
  }

  /**
   * enterMenu resets selection and scroll, so the saved values are put back after it.
   */
  static void popMenu() {
    if(!menuStack.empty()) {
      int savedScroll = ((Integer) menuStack.pop()).intValue();
      int savedSelected = ((Integer) menuStack.pop()).intValue();
      enterMenu(((Integer) menuStack.pop()).intValue());
      menuSelected = savedSelected;
      scrollOffset = savedScroll;
    }
  }

  /**
   * Clears key and action state first, so a key that opened this menu does not also act on it.
   */
  static void enterMenu(int menu) {
    GameCanvas.resetKeys();
    GameCanvas.clearActionStates();
    GameCanvas.updateKeys();
    clearMenu(menuId);
    menuId = menu;
    clearMenuSetup(menu);
  }

  /**
   * Loads the seven settings from record 1, replacing a record of the wrong length with all zeros,
   * which means every sound setting is off. With no record, it saves defaults with music (setting
   * 1) and setting 4 on.
   */
  public static void loadSettings() {
    if(recordStoreExists(1)) {
      settingFlags = readRecord(1);
      if(settingFlags.length != 7) {
        settingFlags = new byte[7];
      }
    } else {
      settingFlags[0] = 0;
      settingFlags[1] = 1;
      settingFlags[2] = 0;
      settingFlags[3] = 0;
      settingFlags[4] = 1;
      settingFlags[5] = 0;
      saveSettings();
    }
  }

  public static void saveSettings() {
    writeRecord(1, settingFlags);
  }

  /**
   * Settings 1, 2 and 3 are exclusive: turning one on clears the other two. Turning on setting 0
   * clears all three, which isSettingOn(0) then reports as true. Other indices, and value 0, are
   * stored as given.
   */
  public static void setSetting(int index, int value) {
    if(index >= -1 && index < settingFlags.length && (value == 0 || value == 1)) {
      if(index == 1 && value == 1) {
        settingFlags[1] = 1;
        settingFlags[2] = 0;
        settingFlags[3] = 0;
      } else if(index == 2 && value == 1) {
        settingFlags[1] = 0;
        settingFlags[2] = 1;
        settingFlags[3] = 0;
      } else if(index == 0 && value == 1) {
        settingFlags[1] = 0;
        settingFlags[2] = 0;
        settingFlags[3] = 0;
      } else if(index == 3 && value == 1) {
        settingFlags[1] = 0;
        settingFlags[2] = 0;
        settingFlags[3] = 1;
      } else {
        settingFlags[index] = (byte) value;
      }
    }
  }

  /**
   * Setting 0 is not stored but derived: it is on exactly when flags 1, 2 and 3 are all off.
   */
  public static boolean isSettingOn(int index) {
    if(index >= -1 && index < settingFlags.length) {
      if(index == 0) {
        if(settingFlags[1] == 0 && settingFlags[2] == 0 && settingFlags[3] == 0) {
          return true;
        } else {
          return false;
        }
      } else if(settingFlags[index] == 1) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Records the logical clip that drawSprite culls and trims against, and notes whether it covers
   * the whole screen so trimming can be skipped.
   */
  public static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
    clipY = y;
    clipX = x;
    clipRight = x + width;
    clipBottom = y + height;
    clipWidth = width;
    clipHeight = height;
    clipFullScreen = x == 0 && y == 0 && width == GameCanvas.width && height == GameCanvas.height;
    applyClip(graphics);
  }

  /**
   * Applies a clip to the Graphics and remembers it for isInClip.
   */
  public static void setClipRegion(Graphics graphics, int x, int y, int width, int height) {
    clipSetX = x;
    clipSetY = y;
    graphics.setClip(x, y, width, height);
    clipSetRight = x + width;
    clipSetBottom = y + height;
    clipActive = true;
  }

  public static boolean isInClip(int x, int y, int width, int height) {
    return x >= clipSetX && y >= clipSetY && x + width <= clipSetRight && y + height <= clipSetBottom;
  }

  public static void applyClip(Graphics graphics) {
    // Clears clipActive right after setClipRegion sets it, so it stays true only after a direct
    // setClipRegion call.
    setClipRegion(graphics, clipX, clipY, clipWidth, clipHeight);
    clipActive = false;
  }

  public static int fontHeight(int fontIndex) {
    return GameCanvas.fonts[fontIndex].getHeight();
  }

  /**
   * Draws text at an anchor. Alignment's low nibble is 0 left, 1 centre, 2 right, and its high
   * nibble 16 middle or 32 bottom. Font index 99 draws digits from sprite spriteIndex, one frame
   * per character '0' to '9', falling back to font 0 when that sprite is not loaded.
   * Right-aligning "123" with 8-pixel digits shifts x left by 24.
   */
  public static void drawText(Graphics graphics, int x, int y, String text, int fontIndex, int align, int spriteIndex, int color, int unused) {
    if(text == null) {
      return;
    }
    if(fontIndex == 99 && spriteImages[spriteIndex] == null) {
      fontIndex = 0;
    }
    if(fontIndex == 99) {
      short spriteWidth = spriteData[spriteIndex * 10 + 4];
      int length = text.length();
      switch(align & 0xf0) {
      case 16: // '\020'
        y -= spriteData[spriteIndex * 10 + 5] >> 1;
        break;

      case 32: // ' '
        y -= spriteData[spriteIndex * 10 + 5];
        break;

      default:
        break;
      }
      switch(align & 0xf) {
      case 1: // '\001'
        x -= (spriteWidth * length) >> 1;
        break;

      case 2: // '\002'
        x -= spriteWidth * length;
        break;

      default:
        break;
      }
      for(int k = 0; k < length; ++k) {
        int digit = text.charAt(k) - 48;
        // Characters outside the digit range, or beyond the sprite's column count, leave a gap of
        // one frame width.
        if(digit >= 0 && digit < spriteData[spriteIndex * 10 + 1]) {
          drawSprite(graphics, x, y, spriteIndex, digit << 0 | 0);
        }
        x += spriteWidth;
      }
    } else {
      switch(align & 0xf0) {
      case 16: // '\020'
        y -= fontHeight(fontIndex) >> 1;
        break;

      case 32: // ' '
        y -= fontHeight(fontIndex);
        break;

      default:
        break;
      }
      Font font = GameCanvas.fonts[fontIndex];
      graphics.setFont(font);
      switch(align & 0xf) {
      case 1: // '\001'
        x -= measureText(text, font) >> 1;
        break;

      case 2: // '\002'
        x -= measureText(text, font);
        break;

      default:
        break;
      }
      switch(spriteIndex) {
      default:
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        break;
      }
    }
  }

  /**
   * Reads sprite images from resource "/i", a sequence of short id, int length and data records in
   * ascending id order. One forward pass therefore serves the wanted rows as long as their ids
   * also ascend in spriteData. Rows with load flag 0 are released and rows with flag 1 are loaded
   * if empty. Dialog progress moves from its starting value to 100, so a start of 20 reads 60
   * halfway through.
   */
  public static void loadSprites() {
    int startProgress = GameCanvas.dialog.progress;
    int dataLength = 0;
    short currentId = -1;
    DataInputStream stream;
    int k;
    try {
      stream = new DataInputStream(spriteImages.getClass().getResourceAsStream("/i"));
      k = 0;
    } catch(Exception ex) {
      ex.printStackTrace();
      return;
    }
    for(; k < spriteImages.length; ++k) {
      if(spriteData[k * 10 + 9] == 0) {
        spriteImages[k] = null;
      }
    }
    for(int i = 0; i < spriteImages.length; ++i) {
      if(spriteData[i * 10 + 9] == 1 && spriteImages[i] == null) {
        short wantedId = spriteData[i * 10 + 0];
        if(wantedId != -1) {
          try {
            Image image = null;
            // Records before the wanted id are skipped; if the stream is already past it, the ids
            // do not match and the image stays null.
            while(currentId < wantedId) {
              currentId = stream.readShort();
              dataLength = stream.readInt();
              if(currentId < wantedId) {
                stream.skip(dataLength);
              }
            }
            if(currentId == wantedId) {
              byte[] bytes = new byte[dataLength];
              dataLength = stream.read(bytes, 0, dataLength);
              // The stored bytes go through gameCanvas.decryptBytes before they are decoded as an
              // image.
              image = Image.createImage(gameCanvas.decryptBytes(bytes), 0, dataLength);
            }
            spriteImages[i] = image;
            if(image != null) {
              if(spriteData[i * 10 + 4] == 0) {
              }
              // Frame size is derived from the image: a 64-pixel-wide image with 4 columns gives
              // 16-pixel frames.
              spriteData[i * 10 + 4] = (short) (image.getWidth() / spriteData[i * 10 + 1]);
              spriteData[i * 10 + 5] = (short) (image.getHeight() / spriteData[i * 10 + 2]);
            }
          } catch(Exception ex) {
            ex.printStackTrace();
          }
        }
      }
      GameCanvas.dialog.progress = (100 - startProgress) * i / spriteImages.length + startProgress;
      Thread.yield();
    }
    try {
      stream.close();
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Draws one frame of a sprite sheet. frameCode bits 0 to 3 pick the column, bits 4 to 7 the row,
   * and bits 8 to 15 the transform passed to drawRegion, so 0x12 is column 2, row 1. Anchor bits
   * follow the Graphics constants: 20 (TOP | LEFT) draws at the point, 17 centres horizontally, 33
   * also lifts the frame by its height, and 3 centres both ways.
   */
  public static void drawSprite(Graphics graphics, int x, int y, int spriteIndex, int frameCode) {
    if(spriteIndex == -1) {
      return;
    }
    Image image = spriteImages[spriteIndex];
    if(image == null || frameCode == -1) {
      return;
    }
    int base = spriteIndex * 10;
    short anchor = spriteData[base + 3];
    int frameCol = (frameCode >> 0) & 15;
    int frameRow = (frameCode >> 4) & 15;
    int flip = (frameCode >> 8) & 255;
    int frameW = spriteData[base + 4];
    int frameH = spriteData[base + 5];
    int srcX = frameW * frameCol;
    int srcY = frameH * frameRow;
    if(anchor != 0) {
      if((anchor & 1) != 0) {
        x -= frameW >> 1;
      } else if((anchor & 8) != 0) {
        x -= frameW;
      }
      if((anchor & 2) != 0) {
        y -= frameH >> 1;
      } else if((anchor & 32) != 0) {
        y -= frameH;
      }
    }
    int drawX = x + spriteData[base + 6];
    int drawY = y + spriteData[base + 7];
    int right;
    int bottom;
    // Frames wholly outside the logical clip are skipped; right and bottom are assigned inside
    // this test and are set whenever it fails.
    if(drawX > clipRight || drawY > clipBottom || (right = drawX + frameW) < clipX || (bottom = drawY + frameH) < clipY) {
      return;
    }
    int srcX2 = srcX;
    int srcY2 = srcY;
    int dstX = drawX;
    int dstY = drawY;
    if(!clipFullScreen) {
      // Trims the part of the frame outside the clip: drawX 5 with clipX 10 narrows the frame by
      // 5, shifts the source 5 to the right and draws at x 10.
      if(drawX < clipX) {
        frameW += drawX - clipX;
        srcX2 -= drawX - clipX;
        dstX = clipX;
      }
      if(right > clipRight) {
        frameW -= right - clipRight;
      }
      if(drawY < clipY) {
        frameH += drawY - clipY;
        srcY2 -= drawY - clipY;
        dstY = clipY;
      }
      if(bottom > clipBottom) {
        frameH -= bottom - clipBottom;
      }
      if(frameW < 0 || frameH < 0) {
        return;
      }
    }
    if(clipActive && !isInClip(srcX2, srcY2, frameW, frameH)) {
      applyClip(graphics);
    }
    graphics.drawRegion(image, srcX2, srcY2, frameW, frameH, flip, dstX, dstY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Startup runs here rather than in startApp: it records the singleton, builds the canvas,
   * colours and fonts, shows the canvas, starts its thread, loads settings and enters screen 1
   * with input disabled. The null check keeps a second construction from building another canvas.
   */
  public GameMidlet() {
    midlet = this;
    if(gameCanvas == null) {
      gameCanvas = new GameCanvas(this);
      GameCanvas.colors = loadColors();
      GameCanvas.fonts = loadFonts();
      // addTextItem reads each font's line height from bits 16 to 23.
      GameCanvas.fontStyles = new int[GameCanvas.fonts.length];
      for(int k = 0; k < GameCanvas.fonts.length; ++k) {
        GameCanvas.fontStyles[k] = (GameCanvas.fonts[k].getHeight() & 255) << 16;
      }
      Display.getDisplay(this).setCurrent(gameCanvas);
      gameCanvas.thread = new Thread(gameCanvas);
      gameCanvas.thread.start();
      loadSettings();
      disableInput();
      GameCanvas.enterScreen(1);
    }
  }

  /**
   * Ends the MIDlet at once without releasing sounds or saving; commands 11 and 14 call it
   * directly.
   */
  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

  public void pauseApp() {
    if(gameCanvas != null) {
      gameCanvas.pauseGame();
    }
  }

  /**
   * Left empty because all setup happens in the constructor.
   */
  protected void startApp() {
  }

  public void commandAction(Command command, Displayable displayable) {
  }
}
