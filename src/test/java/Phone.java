import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// Starts the MIDlet suite headless in this JVM, the way the emulator runs it, and presses the
// phone's keys on the game canvas.
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	// What the emulator reported, among it the addresses the MIDlet asked the platform to open
	static final Vector<String> messages = new Vector<>();

	static
	{
		Message.addListener( ( level, title, text, error ) -> messages.add( title + " " + text ) );
	}

	static MainGame start()
	{
		if ( GameCanvas.instance == null )
			Headless.main( new String[]{ "--rms", "memory", "--appclassloader", "system", "AppHost" } );
		waitFor( "the first screen", () -> GameCanvas.instance != null && GameCanvas.instance.currentScreen != null );
		return ( MainGame ) GameCanvas.instance;
	}

	// Starts the game and picks the first language when the language screen shows
	static MainGame startAtMainMenu()
	{
		MainGame game = start();
		if ( screen().id == 7 )
			press( FIRE );
		// A test that failed midway may have left another screen
		if ( screen() != game.mainMenu )
			game.setScreen( game.mainMenu );
		return game;
	}

	// The loop ends, the sound stops and the MIDlet is destroyed
	static void waitForEnd()
	{
		waitFor( "the end of the loop", () -> GameCanvas.instance.loopState == -1 );
		waitFor( "the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext( AppHost.instance ) == null );
		if ( SoundPlayer.currentPlayer != -1 )
			throw new AssertionError( "the sound plays on" );
	}

	static void waitForRequest( String url )
	{
		waitFor( "a platform request for " + url, () -> messages.toString().contains( url ) );
	}

	static Panel screen()
	{
		return GameCanvas.instance.currentScreen;
	}

	static void press( int... keys )
	{
		GameCanvas canvas = GameCanvas.instance;
		for ( int key : keys )
		{
			canvas.keyPressed( key );
			canvas.keyReleased( key );
			waitFor( "the key to be taken", () -> canvas.pendingKeyCode == 0 );
			if ( canvas.loopState == 3 )
			{
				// A code no screen handles: once the menu loop takes it, the key's pass is over
				canvas.pendingKeyCode = 1;
				waitFor( "the next pass", () -> canvas.pendingKeyCode != 1 || canvas.loopState != 3 );
			}
		}
	}

	// Moves the focus down to the item with that action and fires it
	static void choose( int extra )
	{
		for ( int i = 0; i < 12 && screen().getFocused().extra != extra; i++ )
			press( DOWN );
		if ( screen().getFocused().extra != extra )
			throw new AssertionError( "no item with action " + extra );
		press( FIRE );
	}

	static void waitFor( String what, BooleanSupplier condition )
	{
		long end = System.currentTimeMillis() + 15000;
		while ( !condition.getAsBoolean() )
		{
			if ( System.currentTimeMillis() > end )
				throw new AssertionError( "timed out waiting for " + what );
			sleep( 20 );
		}
	}

	static void sleep( long ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch ( InterruptedException e )
		{
			throw new RuntimeException( e );
		}
	}
}
