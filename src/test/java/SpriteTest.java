/*
 * Tests sprite geometry and drawing against the data GameMIDlet loads. Bounds are x0, y0, x1, y1
 * corners for a sprite placed at a point, and images load by reference count. drawSprite must
 * paint exactly the bounds it reports, and setRect and setRectSize map rectangles onto the surface
 * clip.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest
{
    private static final int RED = 0xff0000;

    @BeforeClass
    public static void start()
        throws Exception
    {
        Emulator.startGame();
    }

    private static int[] bounds(int id, int x, int y)
    {
        int bounds[] = new int[ 4 ];
        GameScreen.getSpriteBounds(id, x, y, bounds);
        return bounds;
    }

    @Test
    public void boundsOfFramesFlipsAndComposites()
    {
        // Sprite 0x0000 covers 16 by 16 from its point, 0x0001 covers 8 by 8 starting 6 pixels
        // left of it, and 0x0002 covers 32 by 16.
        assertArrayEquals(new int[] { 10, 20, 26, 36 }, bounds(0x0000, 10, 20));
        assertArrayEquals(new int[] { 4, 20, 12, 28 }, bounds(0x0001, 10, 20));
        assertArrayEquals(new int[] { 10, 20, 42, 36 }, bounds(0x0002, 10, 20));
        assertEquals(11, GameScreen.getSpriteWidth(0x0300));
        assertEquals(8, GameScreen.getSpriteHeight(0x0300));
    }

    @Test
    public void imagesLoadWhileReferenced()
    {
        // An image loads only on refreshImages and stays while any reference remains. Each release
        // lowers the count, which stops at 0 instead of going negative.
        GameScreen.addImageRef(5);
        GameScreen.addImageRef(5);
        GameScreen.refreshImages(false, 0, 0);
        assertEquals(13, GameScreen.images[ 5 ].getWidth());
        GameScreen.releaseImageRef(5);
        assertNotNull(GameScreen.images[ 5 ]);
        GameScreen.releaseImageRef(5);
        assertNull(GameScreen.images[ 5 ]);
        GameScreen.releaseImageRef(5);
        assertEquals(0, GameScreen.imageRefCounts[ 5 ]);
    }

    @Test
    public void drawSpriteFillsItsBoundsOnly()
    {
        // Sheet 0 must be referenced and refreshed before drawSprite can paint from it.
        GameScreen.addImageRef(0);
        GameScreen.refreshImages(false, 0, 0);
        Image image = Image.createImage(128, 160);
        DrawSurface surface = Emulator.surface(image);
        GameScreen.drawSprite(surface, 0x0000, 10, 20);
        assertEquals(RED, Emulator.pixel(image, 10, 20));
        assertEquals(RED, Emulator.pixel(image, 25, 35));
        // Right and bottom bounds are exclusive: x 10 + 16 = 26 and y 20 + 16 = 36 stay white.
        assertEquals(0xffffff, Emulator.pixel(image, 26, 35));
        assertEquals(0xffffff, Emulator.pixel(image, 10, 36));
        GameScreen.drawSprite(surface, 0x0001, 100, 100);
        // 100 - 6 = 94 is the first painted column of 0x0001; for 0x0002, 40 + 32 = 72 is the
        // first white column.
        assertEquals(RED, Emulator.pixel(image, 94, 100));
        assertEquals(0xffffff, Emulator.pixel(image, 93, 100));
        GameScreen.drawSprite(surface, 0x0002, 40, 60);
        assertEquals(RED, Emulator.pixel(image, 40, 60));
        assertEquals(RED, Emulator.pixel(image, 71, 75));
        assertEquals(0xffffff, Emulator.pixel(image, 72, 75));
        GameScreen.releaseImageRef(0);
        // With no image to draw from, only a sprite that misses the clip returns quietly.
        surface.setClip(0, 0, 5, 5);
        GameScreen.drawSprite(surface, 0x0002, 10, 0);
        try
        {
            GameScreen.drawSprite(surface, 0x0002, 0, 0);
            fail();
        }
        catch(NullPointerException e) { }
    }

    @Test
    public void rectsMapToTheClip()
    {
        DrawSurface surface = Emulator.surface(Image.createImage(128, 160));
        int rect[] = new int[ 4 ];
        GameScreen.setRect(surface, new int[] { 10, 20, 50, 60 });
        GameScreen.getRect(surface, rect);
        assertArrayEquals(new int[] { 10, 20, 50, 60 }, rect);
        // setRect puts the corners into the clip, and setRectSize then narrows it by intersection:
        // max(10, 30) = 30, max(20, 0) = 20, min(50, 100) = 50, min(60, 40) = 40.
        GameScreen.setRectSize(surface, new int[] { 30, 0, 100, 40 });
        GameScreen.getRect(surface, rect);
        assertArrayEquals(new int[] { 30, 20, 50, 40 }, rect);
    }
}
