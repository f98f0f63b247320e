/*
 * Checks the midlet's text helpers against a game loaded once: wrapping text by measured pixel
 * width, reading strings from a packet byte layout, looking up texts by id, and choosing a
 * language by mode. Tests that change shared static fields (packet data, flags, strings, language)
 * put them back in finally blocks, so later tests still see the loaded game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRulesTest
{
    /**
     * Runs once for the class; waiting for menu 13, the sound prompt, makes sure fonts and packets
     * are loaded before any test reads them.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
        Game.waitForMenu(13);
    }

    /**
     * Always wraps with font 2; width and indent are handed to wrapText unchanged.
     */
    static String[] wrap(String text, int width, int indent)
    {
        return GameMidlet.wrapText(text, GameCanvas.fonts[2], width, indent);
    }

    @Test
    public void wrapTextBreaksAtNewlinesSpacesMarksOrAnywhere()
    {
        assertArrayEquals(new String[] {"alpha", "beta"}, wrap("alpha\nbeta", 1000, 0));
        assertArrayEquals(new String[] {"a", "", "b"}, wrap("a\n\nb", 1000, 0));
        assertArrayEquals(new String[] {"alpha", "beta", "gamma", "delta"}, wrap("alpha beta gamma delta", 60, 0));
        assertArrayEquals(new String[] {"  alpha beta"}, wrap("alpha beta", 1000, 2));
        // a word wider than the line: at a dash (kept on the line), a comma, or where it is full
        assertArrayEquals(new String[] {"walkie-", "talkie"}, wrap("walkie-talkie", 50, 0));
        assertArrayEquals(new String[] {"one,", "two,", "three,", "four"}, wrap("one,two,three,four", 50, 0));
        String[] cut = wrap("abcdefghijklmnop", 40, 0);
        assertEquals("abcdefghijklmnop", String.join("", cut));
        for(String row : cut)
            assertTrue(row, GameMidlet.measureText(row, GameCanvas.fonts[2]) <= 40);
        // a word whose letters fit the line, but not with the 2 pixels measureText adds
        int letters = GameMidlet.measureText("abcdefghij", GameCanvas.fonts[2]) - 2;
        assertEquals("abcdefghij", String.join("", wrap("abcdefghij", letters + 1, 0)));
    }

    static String[] packet(int encoding, byte[]... strings)
    {
        // Builds a packet as byte 0 encoding, byte 1 count, then little-endian 16-bit offsets from
        // byte 3, one per string plus an end offset. With "ab" and "c\rd": start = 3 + 2 * 3 = 9,
        // and the offsets are 9, 11 and 14.
        int start = 3 + 2 * (strings.length + 1);
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        byte[] head = new byte[start];
        head[0] = (byte)encoding;
        head[1] = (byte)strings.length;
        int offset = start;
        // Runs one step past the last string to write the offset where it ends.
        for(int k = 0; k <= strings.length; k++)
        {
            head[3 + 2 * k] = (byte)offset;
            head[4 + 2 * k] = (byte)(offset >> 8);
            if(k < strings.length)
                offset += strings[k].length;
        }
        data.write(head, 0, head.length);
        for(byte[] string : strings)
            data.write(string, 0, string.length);
        // getString reads from this static field, so the field is cleared again once every string
        // has been read.
        GameMidlet.packetData = data.toByteArray();
        String[] result = new String[strings.length];
        for(int k = 0; k < strings.length; k++)
            result[k] = GameMidlet.getString(k);
        GameMidlet.packetData = null;
        return result;
    }

    @Test
    public void getStringReadsEachEncodingAndTurnsReturnsIntoNewlines() throws Exception
    {
        // Encodings 0, 1 and 2 are read as ISO-8859-1, UTF-16LE and UTF-8, and each return becomes
        // a newline.
        assertArrayEquals(new String[] {"ab", "c\nd"}, packet(0, "ab".getBytes("ISO-8859-1"), "c\rd".getBytes("ISO-8859-1")));
        assertArrayEquals(new String[] {"\u00e9t\u00e9", ""}, packet(1, "\u00e9t\u00e9".getBytes("UTF-16LE"), new byte[0]));
        assertArrayEquals(new String[] {"\u00e9\n"}, packet(2, "\u00e9\r".getBytes("UTF-8")));
    }

    @Test
    public void getTextFindsThePacketAndIndexInTheId()
    {
        // An id holds the packet above its low 16 bits and the index in them: 0x010000 + 200 is
        // string 200 of packet 1.
        assertEquals("Play", GameMidlet.getText(71));
        assertEquals("Which shape has three sides?", GameMidlet.getText(0x010000 + 200));
        assertEquals("Cat", GameMidlet.getText(0x020000));
        // past a packet's end, a packet not loaded, a packet that does not exist
        assertEquals("", GameMidlet.getText(0x010000 + 999));
        assertEquals("", GameMidlet.getText(0x050000));
        assertEquals("", GameMidlet.getText(0x7f0000));
        // a packet flagged 4 loads on its first use
        String[] loaded = GameMidlet.packetStrings[3];
        try
        {
            GameMidlet.packetStrings[3] = null;
            GameMidlet.packetFlags[3] = 4;
            assertEquals("How many days are in a week?", GameMidlet.getText(0x030000 + 160));
            assertNotNull(GameMidlet.packetStrings[3]);
        } finally
        {
            GameMidlet.packetFlags[3] = 1;
            GameMidlet.packetStrings[3] = loaded;
        }
    }

    @Test
    public void selectLanguageFollowsTheLanguageMode()
    {
        try
        {
            // In mode 3, "FR" gives "EN", the second entry of the row starting "FR"; "IT" is not
            // in the table, so the language stays "EN". Mode 2 takes "DE" as given, and mode 0
            // returns -1 and changes nothing.
            GameMidlet.langMode = 3;
            GameMidlet.langTable = new String[][] {{"DE", "GE"}, {"FR", "EN"}};
            GameMidlet.selectLanguage("FR");
            assertEquals("EN", GameMidlet.currentLang);
            GameMidlet.selectLanguage("IT");
            assertEquals("EN", GameMidlet.currentLang);
            GameMidlet.langMode = 2;
            GameMidlet.selectLanguage("DE");
            assertEquals("DE", GameMidlet.currentLang);
            GameMidlet.langMode = 0;
            assertEquals(-1, GameMidlet.selectLanguage("FR"));
            assertEquals("DE", GameMidlet.currentLang);
        } finally
        {
            GameMidlet.langMode = 1;
            GameMidlet.currentLang = "EN";
        }
    }
}
