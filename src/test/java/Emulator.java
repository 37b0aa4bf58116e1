import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's Headless, as a phone would, once per test JVM.
 */
public class Emulator
{
    public static Game startGame()
        throws InterruptedException
    {
        if(null == GameScreen.instance)
            Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
        long end = System.currentTimeMillis() + 10000L;
        while((null == GameScreen.instance || GameScreen.instance.frameCount == 0) && System.currentTimeMillis() < end)
            Thread.sleep(10L);
        return (Game)GameScreen.instance;
    }

    /**
     * Waits until the frame loop has acted on the current pause state.
     */
    public static void settle()
        throws InterruptedException
    {
        for(int i = 0; i < 500 && GameScreen.lastPaused != GameScreen.paused; i++)
            Thread.sleep(10L);
        Thread.sleep(150L);
    }

    /**
     * A DrawSurface begun over the Graphics of a mutable image.
     */
    public static DrawSurface surface(Image image)
    {
        DrawSurface surface = new DrawSurface(image.getWidth(), image.getHeight());
        surface.begin(image.getGraphics());
        return surface;
    }

    public static int pixel(Image image, int x, int y)
    {
        int rgb[] = new int[ 1 ];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[ 0 ] & 0xffffff;
    }
}
