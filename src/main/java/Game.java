/*
 * The game's canvas: holds the game state that GameScreen reads, the soft-key label table, and
 * draws the soft-key bar's labels.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Game extends GameScreen
{
    public static int state;
    public static byte optionValue;
    public static final String SOFT_KEY_LABELS[] =
    {
        "Menu", "Back", "Ok"
    };

    public Game(MIDlet owner)
    {
        super(owner);
    }

    /**
     * The soft-key bar is one line of text high.
     */
    public void initGame()
        throws IOException
    {
        super.initGame();
        softKeyHeight = getFontHeight(0);
    }

    public String getSoftKeyLabel(int i)
    {
        return SOFT_KEY_LABELS[ i ];
    }

    /**
     * The left label starts at the bar's left edge and the right label ends at its right edge,
     * both centred in the bar's height and drawn in black.
     */
    public void drawSoftKeyLabels(DrawSurface surface, int x, int y, int width, int height, String left, String right)
    {
        int centreY = y + height / 2;
        if(null != left)
            drawText(surface, left, 0, x, centreY, Graphics.LEFT | Graphics.VCENTER, 0);
        if(null != right)
            drawText(surface, right, 0, x + width, centreY, Graphics.RIGHT | Graphics.VCENTER, 0);
    }
}
