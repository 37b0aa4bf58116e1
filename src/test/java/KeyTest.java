/*
 * Drives GameScreen's key handling through keyPressed and keyReleased. It covers presses that show
 * for one frame, held keys and game actions, codes mapped, dropped or refused by Game.state, the
 * four slots of heldKeys, and which held key sets the direction angle.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class KeyTest
{
    private Game game;

    /**
     * The game is paused so that its loop leaves the key arrays to the test, which starts each
     * case with none held.
     */
    @Before
    public void start()
        throws Exception
    {
        game = Emulator.startGame();
        game.pauseGame();
        Emulator.settle();
        game.clearAllKeys();
        Game.state = 0;
    }

    @Test
    public void pressesLastOneFrame()
    {
        int up = game.getKeyCode(Canvas.UP);
        game.keyPressed(Canvas.KEY_NUM1);
        game.keyPressed(up);
        assertTrue(game.isKeyHeld(Canvas.KEY_NUM1));
        assertFalse(game.wasKeyPressed(Canvas.KEY_NUM1));
        // A press shows through wasKeyPressed only after the next endKeyFrame and is gone after
        // the one after that, while isKeyHeld lasts until release.
        game.endKeyFrame();
        assertTrue(game.wasKeyPressed(Canvas.KEY_NUM1));
        assertTrue(game.wasGameActionPressed(Canvas.UP));
        game.endKeyFrame();
        assertFalse(game.wasKeyPressed(Canvas.KEY_NUM1));
        assertFalse(game.wasGameActionPressed(Canvas.UP));
        assertTrue(game.isGameActionHeld(Canvas.UP));
        game.keyReleased(up);
        assertFalse(game.isGameActionHeld(Canvas.UP));
    }

    @Test
    public void keyCodesThatAreMappedDroppedOrRefused()
    {
        // In state 0, key 5 is stored as code -5; in state 20 it is stored as itself.
        game.keyPressed(Canvas.KEY_NUM5);
        assertTrue(game.isKeyHeld(-5));
        game.keyReleased(Canvas.KEY_NUM5);
        assertFalse(game.isKeyHeld(-5));
        Game.state = 20;
        game.keyPressed(Canvas.KEY_NUM5);
        assertTrue(game.isKeyHeld(Canvas.KEY_NUM5));
        // Codes -8, -10 and 0 are not stored at all.
        game.keyPressed(-8);
        game.keyPressed(-10);
        game.keyPressed(0);
        assertArrayEquals(new int[] { Canvas.KEY_NUM5, 0, 0, 0 }, game.heldKeys);
        game.keyPressed(Canvas.KEY_NUM1);
        game.keyPressed(Canvas.KEY_NUM3);
        game.keyPressed(Canvas.KEY_NUM7);
        // Four codes fill heldKeys, so a fifth is refused until a release frees a slot.
        game.keyPressed(Canvas.KEY_NUM9);
        assertFalse(game.isKeyHeld(Canvas.KEY_NUM9));
        game.keyReleased(Canvas.KEY_NUM1);
        game.keyPressed(Canvas.KEY_NUM9);
        assertTrue(game.isKeyHeld(Canvas.KEY_NUM9));
    }

    @Test
    public void directionPrefersNumericKeys()
    {
        assertEquals(0x80000000, game.getDirectionAngle());
        game.keyPressed(game.getKeyCode(Canvas.UP));
        // UP alone gives 3 * 102944 (three FixedMathTest QUARTERs). Adding key 4 gives 2 * 102944,
        // so a numeric key wins over the held UP.
        assertEquals(308832, game.getDirectionAngle());
        game.keyPressed(Canvas.KEY_NUM4);
        assertEquals(205888, game.getDirectionAngle());
    }
}
