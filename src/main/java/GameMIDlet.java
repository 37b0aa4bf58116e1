/*
 * The MIDlet the host starts: the first startApp creates and starts the game, later ones resume
 * it.
 */
import java.io.IOException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A later startApp, such as one after pauseApp, resumes the game already built instead of making
 * another.
 */
public class GameMIDlet extends MIDlet
{
    public Game game;

    protected void startApp()
        throws MIDletStateChangeException
    {
        if(null != game)
        {
            game.resumeGame();
            return;
        }
        game = new Game(this);
        try
        {
            game.initGame();
            GameScreen.loadSpriteData(getClass().getResourceAsStream("/Sprites.bin"));
        }
        catch(IOException e)
        {
            // An IOException from initGame or from reading the sprite data becomes
            // MIDletStateChangeException, which refuses the start.
            throw new MIDletStateChangeException(e.toString());
        }
        GameScreen.loadSounds();
        // Soft keys start as entries 0 and 1 of Game.SOFT_KEY_LABELS, and the frame thread starts
        // only after data and sounds are loaded.
        game.setSoftKeys(0, 1);
        game.startGameThread();
    }

    protected void pauseApp()
    {
        game.pauseGame();
    }

    protected void destroyApp(boolean unconditional)
    {
        GameScreen.releaseGame();
    }
}
