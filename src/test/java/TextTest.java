/*
 * Tests the text helpers on font 0, which is 10 pixels high. It covers text widths, wrapping into
 * a Vector of lines, drawText at different anchors, styles and colours, and drawTextLines aligning
 * a two-line block to its anchor.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest
{
    @BeforeClass
    public static void start()
        throws Exception
    {
        Emulator.startGame();
    }

    private static Vector lines(String s[])
    {
        Vector vector = new Vector();
        for(int i = 0; i < s.length; i++)
            vector.addElement(s[ i ]);
        return vector;
    }

    @Test
    public void widthsAndWrapping()
    {
        assertEquals(10, GameScreen.getFontHeight(0));
        assertEquals(48, GameScreen.getTextWidth(0, "aaa bbb c"));
        // Wrapping moves a word that does not fit whole to the next line and splits a word wider
        // than the width. It also breaks at each newline and gives one empty line for empty text.
        assertEquals(lines(new String[] { "aaa bbb", "ccc" }), GameScreen.wrapText("aaa bbb ccc", 0, 45));
        assertEquals(lines(new String[] { "abcde", "fgh" }), GameScreen.wrapText("abcdefgh", 0, 30));
        assertEquals(lines(new String[] { "ab", "cd" }), GameScreen.wrapText("ab\ncd", 0, 100));
        assertEquals(lines(new String[] { "" }), GameScreen.wrapText("", 0, 100));
    }

    @Test
    public void drawTextAnchorsAndStyles()
    {
        Image image = Image.createImage(128, 160);
        DrawSurface surface = Emulator.surface(image);
        GameScreen.drawText(surface, "Hi", 0, 64, 80, Graphics.HCENTER | Graphics.VCENTER, 0);
        // Centred at 64, 80, "Hi" fills x 58 to 69 and y 75 to 84. That is 12 by 10 pixels, so the
        // text starts at 64 - 6 and 80 - 5.
        assertEquals(0, Emulator.pixel(image, 58, 75));
        assertEquals(0, Emulator.pixel(image, 69, 84));
        assertEquals(0xffffff, Emulator.pixel(image, 57, 75));
        assertEquals(0xffffff, Emulator.pixel(image, 70, 84));
        assertEquals(0xffffff, Emulator.pixel(image, 58, 74));
        GameScreen.drawText(surface, "Hi", 0, 64, 40, Graphics.RIGHT | Graphics.BOTTOM, 0xffcc66);
        // With RIGHT and BOTTOM the anchor point lies just outside the text, which ends at x 63
        // and y 39.
        assertEquals(0xffcc66, Emulator.pixel(image, 52, 30));
        assertEquals(0xffcc66, Emulator.pixel(image, 63, 39));
        assertEquals(0xffffff, Emulator.pixel(image, 64, 39));
        assertEquals(0xffffff, Emulator.pixel(image, 63, 40));
        GameScreen.drawText(surface, "Hi", 0, 0, 0, Graphics.TOP | Graphics.LEFT, 0x123456);
        // At the top-left corner, style 0 with 0x123456 leaves the pixel white, while style 1
        // gives 0xffcc66. Style 1 with 0xffffff leaves it white, so the colour argument alone does
        // not decide the pixel.
        assertEquals(0xffffff, Emulator.pixel(image, 0, 0));
        GameScreen.drawText(surface, "Hi", 1, 0, 0, Graphics.TOP | Graphics.LEFT, 0x123456);
        assertEquals(0xffcc66, Emulator.pixel(image, 0, 0));
        GameScreen.drawText(surface, "Hi", 1, 0, 0, Graphics.TOP | Graphics.LEFT, 0xffffff);
        assertEquals(0xffffff, Emulator.pixel(image, 0, 0));
    }

    @Test
    public void drawTextLinesAlignsTheBlock()
    {
        Vector two = lines(new String[] { "a", "b" });
        int anchors[] = { Graphics.TOP | Graphics.LEFT, Graphics.VCENTER | Graphics.LEFT, Graphics.BOTTOM | Graphics.LEFT };
        // Two 10-pixel lines make a 20-row block. Its top is at y 80 for TOP, 80 - 10 for VCENTER
        // and 80 - 20 for BOTTOM.
        int tops[] = { 80, 70, 60 };
        for(int i = 0; i < anchors.length; i++)
        {
            Image image = Image.createImage(128, 160);
            GameScreen.drawTextLines(Emulator.surface(image), two, 0, 10, 80, anchors[ i ], 0);
            assertEquals(0xffffff, Emulator.pixel(image, 10, tops[ i ] - 1));
            assertEquals(0, Emulator.pixel(image, 10, tops[ i ]));
            assertEquals(0, Emulator.pixel(image, 10, tops[ i ] + 19));
            assertEquals(0xffffff, Emulator.pixel(image, 10, tops[ i ] + 20));
        }
    }
}
