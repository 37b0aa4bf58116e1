/*
 * Checks that the frame loop advances frameCount and that the soft-key bar is one 10-pixel text
 * line high. It also checks that releaseGame stops the loop for good and sets stopped.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FrameLoopTest
{
    @Test
    public void loopRunsUntilReleaseGame()
        throws Exception
    {
        Game game = Emulator.startGame();
        int frames = game.frameCount;
        for(int i = 0; i < 500 && game.frameCount <= frames; i++)
            Thread.sleep(10L);
        assertTrue(game.frameCount > frames);
        assertEquals(10, game.softKeyHeight);
        GameScreen.releaseGame();
        Thread.sleep(200L);
        frames = game.frameCount;
        Thread.sleep(200L);
        assertEquals(frames, game.frameCount);
        assertTrue(GameScreen.stopped);
    }
}
