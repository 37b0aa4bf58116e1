/*
 * The surface the engine draws through: it holds the MIDP Graphics of the frame between begin and
 * end, keeps the clip to its own width and height, and draws image regions mirrored as asked.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DrawSurface
{
    public int width;
    public int height;
    public Graphics graphics;

    public DrawSurface(int i, int j)
    {
        width = i;
        height = j;
    }

    public boolean begin(Graphics g)
    {
        graphics = g;
        graphics.setClip(0, 0, width, height);
        return width > 0 && height > 0;
    }

    public void end()
    {
        graphics = null;
    }

    public int getClipX()
    {
        return graphics.getClipX();
    }

    public int getClipY()
    {
        return graphics.getClipY();
    }

    public int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    public int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    public void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    public void clipRect(int x, int y, int w, int h)
    {
        graphics.clipRect(x, y, w, h);
    }

    /**
     * Draws the w by h region at srcX, srcY of the image with its top-left at x, y; flipX mirrors
     * it left to right, flipY top to bottom, and both turn it half a turn. The last argument is
     * not used.
     */
    public void drawRegion(Image image, int srcX, int srcY, int w, int h, int x, int y, boolean flipX,
            boolean flipY, Object last)
    {
        int transform = Sprite.TRANS_NONE;
        if(flipX && flipY)
            transform = Sprite.TRANS_ROT180;
        else
        if(flipX)
            transform = Sprite.TRANS_MIRROR;
        else
        if(flipY)
            transform = Sprite.TRANS_MIRROR_ROT180;
        graphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
