import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{

	public final void startApp()
	{
		// Called on every resume, so activate must handle being called more than once.
		game.activate();
	}

	public final void destroyApp( boolean unconditional )
	{
		notifyDestroyed();
	}

	public final void pauseApp() {}

	public cMIDlet()
	{
		instance = this;
		game = new GameCanvas();
	}

	static GameCanvas game;
	static cMIDlet instance;
}
