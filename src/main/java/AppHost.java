import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts (MIDlet-1), and the static facade the game calls for its
// display, its JAD properties, platform requests and its end.
public class AppHost extends MIDlet
{
	// The running MIDlet; its getAppProperty answers the JAD properties
	public static AppHost instance;

	// The game, created by the first startApp
	private static MainGame game;

	public AppHost()
	{
		instance = this;
	}

	protected void startApp()
	{
		// A startApp after pauseApp finds the game running and changes nothing
		if ( game != null )
			return;

		GameHost resources = new GameHost();
		GameHost.display = getDisplay();
		game = new MainGame( resources );
		game.startLoop();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
		SoundPlayer.stop();
	}

	public static Display getDisplay()
	{
		return Display.getDisplay( instance );
	}

	public static void requestPlatform( String url ) throws Exception
	{
		instance.platformRequest( url );
	}

	public static void shutdown()
	{
		instance.notifyDestroyed();
	}
}
