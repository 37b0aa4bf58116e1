/*
 * Tests GameScreen's sound control. A sound starts only 700 ms after the previous start, and
 * nothing plays while paused, disabled, with a key-0 release pending or for ids 25 and -1.
 * Disabling, toggling off and updateSound(true) stop the player, and the sound flag round-trips
 * through saveSettings and loadSettings.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

public class SoundTest
{
    private Game game;

    /**
     * Starts from silence, past the 700 ms that startSound keeps between sounds.
     */
    @Before
    public void start()
        throws Exception
    {
        game = Emulator.startGame();
        GameScreen.stopSound(true);
        Thread.sleep(750L);
    }

    @Test
    public void soundsPlayAtMostOnceIn700Milliseconds()
        throws Exception
    {
        GameScreen.playSound(1);
        assertTrue(GameScreen.isSoundPlaying(1));
        GameScreen.stopSound(true);
        assertFalse(GameScreen.isSoundPlaying(1));
        GameScreen.playSound(2);
        // Sound 2 comes less than 700 ms after sound 1 started and is dropped, even though sound 1
        // was stopped.
        assertFalse(GameScreen.isSoundPlaying(2));
        Thread.sleep(750L);
        GameScreen.playSound(2);
        assertTrue(GameScreen.isSoundPlaying(2));
    }

    @Test
    public void nothingPlaysWhenRefused()
        throws Exception
    {
        game.pauseGame();
        GameScreen.playSound(1);
        assertFalse(GameScreen.isSoundPlaying(1));
        game.resumeGame();
        Emulator.settle();
        GameScreen.setSoundEnabled(false);
        GameScreen.playSound(1);
        assertFalse(GameScreen.isSoundPlaying(1));
        GameScreen.setSoundEnabled(true);
        // The first release of key 0 blocks playing until the next release of key 0 undoes it.
        game.keyReleased(0);
        GameScreen.playSound(1);
        assertFalse(GameScreen.isSoundPlaying(1));
        game.keyReleased(0);
        GameScreen.stopSound(true);
        Thread.sleep(750L);
        GameScreen.playSound(25);
        GameScreen.playSound(-1);
        assertFalse(GameScreen.isSoundPlaying(1));
        // 24 plays right after the refused 25 and -1 with no wait, so refused ids do not restart
        // the 700 ms gap.
        GameScreen.playSound(24);
        assertTrue(GameScreen.isSoundPlaying(24));
    }

    @Test
    public void disablingTogglingAndUpdateStopThePlayer()
        throws Exception
    {
        GameScreen.playSound(3);
        // Each of setSoundEnabled(false), toggleSound to off and updateSound(true) stops a sound
        // already playing.
        GameScreen.setSoundEnabled(false);
        assertFalse(GameScreen.isSoundPlaying(3));
        GameScreen.setSoundEnabled(true);
        Thread.sleep(750L);
        GameScreen.playSound(3);
        GameScreen.toggleSound();
        assertFalse(GameScreen.isSoundEnabled());
        assertFalse(GameScreen.isSoundPlaying(3));
        GameScreen.toggleSound();
        Thread.sleep(750L);
        GameScreen.playSound(3);
        assertTrue(GameScreen.isSoundPlaying(3));
        GameScreen.updateSound(true);
        assertFalse(GameScreen.isSoundPlaying(3));
    }

    @Test
    public void settingsRoundTripTheSoundFlag()
        throws Exception
    {
        GameScreen.setSoundEnabled(false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        GameScreen.saveSettings(out);
        out.writeInt(1234);
        GameScreen.setSoundEnabled(true);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        GameScreen.loadSettings(in);
        assertFalse(GameScreen.isSoundEnabled());
        // The int written after the settings comes back next, so loadSettings reads exactly what
        // saveSettings wrote; sound is then switched back on for later cases.
        assertEquals(1234, in.readInt());
        GameScreen.setSoundEnabled(true);
    }
}
