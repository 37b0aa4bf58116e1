/*
 * Bitmap-font text: one glyph image per style, with the glyphs side by side in the order of the
 * characters the font covers. load reads the font and makes it current.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class BitmapFont
{
    public static BitmapFont current;
    public int height;
    /**
     * The characters the font covers; a character's index here is its index in widths and
     * offsets, and characters not covered have no width and draw nothing.
     */
    public String chars;
    public byte widths[];
    public int offsets[];
    public Image images[];

    /**
     * Reads a short height, the UTF string of covered characters, a byte width for each, then one
     * int-prefixed glyph image for each of the styles.
     */
    public static BitmapFont load(InputStream stream, int styles)
        throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        BitmapFont font = new BitmapFont();
        font.height = in.readShort();
        font.chars = in.readUTF();
        font.widths = new byte[ font.chars.length() ];
        font.offsets = new int[ font.chars.length() ];
        int x = 0;
        for(int i = 0; i < font.widths.length; i++)
        {
            font.widths[ i ] = in.readByte();
            font.offsets[ i ] = x;
            x += font.widths[ i ];
        }

        font.images = new Image[ styles ];
        for(int i = 0; i < styles; i++)
        {
            byte data[] = GameScreen.readByteArray(in);
            font.images[ i ] = Image.createImage(data, 0, data.length);
        }

        in.close();
        current = font;
        return font;
    }

    public int getHeight()
    {
        return height;
    }

    public int charWidth(char c)
    {
        int i = chars.indexOf(c);
        return i < 0 ? 0 : widths[ i ];
    }

    public int charsWidth(char text[], int offset, int length)
    {
        int w = 0;
        for(int i = offset; i < offset + length; i++)
            w += charWidth(text[ i ]);

        return w;
    }

    /**
     * Draws each glyph from the style's image with the text's top-left at x, y; anchor is always
     * top-left from its caller and is not read.
     */
    public void drawString(int style, DrawSurface surface, String s, int offset, int length, int x, int y,
            int anchor)
    {
        for(int i = offset; i < offset + length; i++)
        {
            int j = chars.indexOf(s.charAt(i));
            if(j < 0)
                continue;
            surface.drawRegion(images[ style ], offsets[ j ], 0, widths[ j ], height, x, y, false, false, null);
            x += widths[ j ];
        }

    }
}
