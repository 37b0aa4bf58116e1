/*
 * Checks that soft-key labels come from Game's label table and that push and pop save and restore
 * them. It also checks where drawSoftKeys draws them on a 128 by 160 image.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SoftKeyTest
{
    @Test
    public void labelsComeFromGameAndDrawAtBothEndsOfTheBar()
        throws Exception
    {
        Game game = Emulator.startGame();
        // An index of -1 leaves that side without a label. Popping with nothing saved returns null
        // and resets the labels to null and the codes to -1.
        game.setSoftKeys(0, -1);
        assertArrayEquals(new String[] { "Menu", null }, game.softKeyLabels);
        game.setRightSoftKey(1, 2);
        assertArrayEquals(new String[] { "Menu", "Ok" }, game.softKeyLabels);
        assertArrayEquals(new int[] { 0, 2 }, game.softKeyCodes);
        game.pushSoftKeys(1, 0);
        assertArrayEquals(new String[] { "Back", "Menu" }, game.softKeyLabels);
        Image image = Image.createImage(128, 160);
        game.drawSoftKeys(Emulator.surface(image));
        // The bar is the bottom 10 rows: at row 155 the labels reach both edges, while the middle
        // of the bar and row 149 above it stay white.
        assertEquals(0, Emulator.pixel(image, 1, 155));
        assertEquals(0, Emulator.pixel(image, 126, 155));
        assertEquals(0xffffff, Emulator.pixel(image, 64, 155));
        assertEquals(0xffffff, Emulator.pixel(image, 1, 149));
        game.popSoftKeys();
        assertArrayEquals(new String[] { "Menu", "Ok" }, game.softKeyLabels);
        assertNull(game.popSoftKeys());
        assertArrayEquals(new String[] { null, null }, game.softKeyLabels);
        assertArrayEquals(new int[] { -1, -1 }, game.softKeyCodes);
        image = Image.createImage(128, 160);
        game.drawSoftKeys(Emulator.surface(image));
        assertEquals(0xffffff, Emulator.pixel(image, 1, 155));
    }
}
