/*
 * Tests GameScreen's binary data helpers. It opens one entry of an indexed resource file,
 * round-trips string arrays, int arrays and int matrices through a DataOutputStream, and reads
 * sprite frames from shorts. The first and last cases need the emulated game running, which
 * Emulator.startGame provides.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class DataFileTest
{
    @Test
    public void openResourceOpensWhatTheIndexNames()
        throws Exception
    {
        Emulator.startGame();
        DataInputStream in = GameScreen.openResource("/Images.bin", 3);
        // The stream comes back positioned at entry 3, and opening it also fills resourceNames
        // from the index.
        assertEquals(0x89504e47, in.readInt());
        assertEquals("/sheet3.png", GameScreen.resourceNames[ 3 ]);
    }

    @Test
    public void arraysAndMatricesRoundTrip()
        throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        GameScreen.writeStringArray(out, new String[] { "a", "" });
        // 70000 is outside short range, so the round trip shows ints are kept whole; the empty
        // string and the empty row cover zero lengths.
        GameScreen.writeIntArray(out, new int[] { -1, 70000 });
        GameScreen.writeIntMatrix(out, new int[][] { { 1 }, { } });
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new String[] { "a", "" }, GameScreen.readStringArray(in));
        assertArrayEquals(new int[] { -1, 70000 }, GameScreen.readIntArray(in));
        assertArrayEquals(new int[][] { { 1 }, { } }, GameScreen.readIntMatrix(in));
        // Reaching end of stream shows each reader consumed exactly what its writer produced.
        assertEquals(-1, in.read());
    }

    @Test
    public void loadSpritesReadsAShortCube()
        throws Exception
    {
        Game game = Emulator.startGame();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The expected result fits count-prefixed shorts: 2 sprites, sprite 0 with 1 frame of 2
        // values (5 and -6), and sprite 1 with 0 frames.
        short cube[] = { 2, 1, 2, 5, -6, 0 };
        for(int i = 0; i < cube.length; i++)
            out.writeShort(cube[ i ]);
        game.loadSprites(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(new short[][] { { 5, -6 } }, game.getSpriteFrames(0));
        assertEquals(0, game.getSpriteFrames(1).length);
    }
}
