/*
 * Tests pausing: hideNotify and showNotify, and the frame loop clearing held keys when it acts on
 * a pause or a resume. It also covers the key-0 release that pauses in state 39 and elsewhere
 * flips zeroKeyPending, and MIDlet pauseApp and startApp resuming the same game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class PauseTest
{
    private Game game;

    @Before
    public void start()
        throws Exception
    {
        game = Emulator.startGame();
    }

    @Test
    public void hideAndShowNotify()
        throws Exception
    {
        game.hideNotify();
        assertTrue(GameScreen.paused);
        // Hiding sets 3 frames to skip, and rendering while paused keeps them. Once the game is
        // shown, the running loop counts them down to 0.
        assertEquals(3, game.skipFrames);
        game.renderFrame();
        assertEquals(3, game.skipFrames);
        game.showNotify();
        assertFalse(GameScreen.paused);
        Emulator.settle();
        assertEquals(0, game.skipFrames);
    }

    @Test
    public void theLoopClearsKeysOnEachTransition()
        throws Exception
    {
        game.keyPressed(Canvas.KEY_NUM1);
        game.pauseGame();
        Emulator.settle();
        assertFalse(game.isKeyHeld(Canvas.KEY_NUM1));
        game.keyPressed(Canvas.KEY_NUM1);
        game.resumeGame();
        Emulator.settle();
        assertFalse(game.isKeyHeld(Canvas.KEY_NUM1));
    }

    @Test
    public void zeroKeyReleaseInState39()
        throws Exception
    {
        Game.state = 39;
        // In state 39 releasing key 0 pauses, and the next release of any key resumes with
        // zeroKeyPending clear.
        game.keyReleased(0);
        assertTrue(GameScreen.paused);
        game.keyReleased(Canvas.KEY_NUM1);
        assertFalse(GameScreen.paused);
        assertFalse(GameScreen.zeroKeyPending);
        Game.state = 0;
        // Outside state 39 each release of key 0 flips zeroKeyPending without pausing.
        game.keyReleased(0);
        assertFalse(GameScreen.paused);
        assertTrue(GameScreen.zeroKeyPending);
        game.keyReleased(0);
        assertFalse(GameScreen.zeroKeyPending);
    }

    @Test
    public void pauseAppAndStartApp()
        throws Exception
    {
        GameMIDlet midlet = (GameMIDlet)GameScreen.midlet;
        midlet.pauseApp();
        assertTrue(GameScreen.paused);
        midlet.startApp();
        assertFalse(GameScreen.paused);
        // startApp on the running MIDlet resumes the existing instance, and frames advance again.
        assertSame(game, GameScreen.instance);
        Emulator.settle();
        int frames = game.frameCount;
        Thread.sleep(100L);
        assertTrue(game.frameCount > frames);
    }
}
