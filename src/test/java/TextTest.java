/*
 * Check TextWrapper, EscapeParser, MenuModel and TextLayout against the emulator's default font.
 * Widths are built from charWidth, so the expected lines hold for any font size. Tags are written
 * as a backslash and a name, and each is registered on an EscapeParser as a ColorTag or an
 * ImageTag. Two tests carry timeouts, so a wrap or paging loop that never advances fails instead
 * of hanging.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text panels and dialogs: wrapping, inline tags and pages. */
public class TextTest {

    private static Font font;

    /**
     * Starts the emulator once for the class and takes the default font that every test measures
     * with.
     */
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
        font = Font.getDefaultFont();
    }

    @Test
    public void wrapsAtTheWidthAndAtNewlines() {
        // The width fits exactly three 'a's, so seven letters wrap into lines of 3, 3 and 1.
        int width = font.charWidth('a') * 3;
        assertArrayEquals(new String[] {"aaa", "aaa", "a"}, TextWrapper.wrapText("aaaaaaa", width, font, 0));
        // Here the width fits both halves, so the newline alone splits them.
        assertArrayEquals(new String[] {"aa", "aa"}, TextWrapper.wrapText("aa\naa", 100, font, 0));
    }

    @Test
    public void keepsATagWholeAndMeasuresAnIconByItsWidth() {
        EscapeParser parser = new EscapeParser();
        parser.add(new ImageTag("hp", 0, 0, 0, 40, 20));
        // The line has room for 'a' plus the 40 px icon, so the tag stays whole on the first line
        // and 'b' moves on; the tag's letters are not measured as text.
        int width = font.charWidth('a') + 40;
        assertArrayEquals(new String[] {"a\\hp", "b"}, TextWrapper.wrapText("a\\hpb", width, font, 0, parser));
    }

    @Test(timeout = 5000)
    public void aGlyphWiderThanTheLineStandsAlone() {
        EscapeParser parser = new EscapeParser();
        parser.add(new ImageTag("hp", 0, 0, 0, 100, 20));
        // A 100 px icon in a 50 px line, or a 'W' in a 1 px line, gets a line of its own, and
        // wrapping still moves on to the next character.
        assertArrayEquals(new String[] {"\\hp", "a"}, TextWrapper.wrapText("\\hpa", 50, font, 0, parser));
        assertArrayEquals(new String[] {"W", "W"}, TextWrapper.wrapText("WW", 1, font, 0));
    }

    @Test
    public void theFirstTagAddedWins() {
        EscapeParser parser = new EscapeParser();
        ColorTag colour = new ColorTag("c1", 0xFF0000, (byte) 0);
        ImageTag coin = new ImageTag("c", 3, 0, 0, 12, 13);
        parser.add(colour);
        parser.add(coin);
        // The offset points just past the backslash; "c1" and "c" both match there, and the colour
        // tag wins because it was added first, while an unregistered name gives null.
        assertSame(colour, parser.parse("x\\c1y", 2));
        assertSame(coin, parser.parse("\\c", 1));
        assertEquals(null, parser.parse("\\q", 1));
    }

    @Test(timeout = 5000)
    public void aDialogTurnsItsPagesAndAnUnknownOneIsEmpty() {
        MenuModel dialog = new MenuModel();
        TextWrapper wrapper = new TextWrapper(null, font, 0, 2);
        // A page is four 'a's wide and two lines tall plus 2 px.
        dialog.setup(wrapper, font.charWidth('a') * 4, font.getHeight() * 2 + 2);
        dialog.addEntry(new String[] {"aaaaaaaaaaaaaaaaaaaa", "bb"});
        dialog.open(0);
        int pages = 1;
        while (dialog.hasMorePages()) {
            dialog.nextPage();
            pages++;
        }
        // 20 letters give 5 lines of 4, that is 3 pages of 2 lines; "bb" starts a page of its own.
        assertEquals(4, pages);
        assertEquals("bb", dialog.currentLayout().getText(0));
        // An index of -1 names no entry, which gives an empty layout with no further pages.
        dialog.open(-1);
        assertFalse(dialog.hasMorePages());
        assertEquals(0, dialog.currentLayout().getCount());
        // A line taller than the page still gets a page.
        dialog.setup(wrapper, font.charWidth('a') * 4, font.getHeight() - 1);
        dialog.open(0);
        // The page's first line is the first wrapped line, so paging never stalls on an empty
        // page.
        assertEquals("aaaa", dialog.currentLayout().getText(0));
    }

    @Test
    public void measuresTagsAsTheirIcons() {
        EscapeParser parser = new EscapeParser();
        parser.add(new ColorTag("c1", 0xFF0000, (byte) 0));
        parser.add(new ImageTag("hp", 0, 0, 0, 16, 30));
        // The width is 'a' plus 16 for the icon, with the colour tag adding nothing, and the
        // height is the icon's 30, which must exceed the font's line height.
        Point size = TextLayout.measure("\\c1a\\hp", font, 0, parser);
        assertEquals(font.charWidth('a') + 16, size.x);
        assertEquals(30, size.y);
    }
}
