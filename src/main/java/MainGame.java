/*
 * Starts the game and adds its own screens and actions to the canvas. onGameStart paints the
 * splash, then loads the records, languages, texts, pictures and sounds, waits for the splash to
 * finish, and opens either onExit (on a first start or with no sound) or screen 10. createScreen
 * and onMenuAction each run the superclass first and only add to it. writeState and readState keep
 * savedLevel in the record.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's canvas: its start-up, its own screens and actions, and its state in the record.
public class MainGame extends GameCanvas
{
	// Track of Control.sources shown beside the focused language; -1 for none
	public static int trackIndex = -1;

	// Screen ids of the help list and the help pages' actions
	static final int HELP_LIST = 12;
	static final int HELP_PAGE = 46;

	public MainGame( GameHost resources )
	{
		super( resources );
	}

	// The picture prefix + the current language code; null when missing
	public Image loadLocalizedImage( String prefix )
	{
		// Slot -1 keeps the picture out of GameHost.images; for example, prefix "/flag_" with code
		// "zh" reads "/flag_zh".
		return loadImage( prefix + languageTable[languageIndex], -1 );
	}

	private Image loadImage( String name, int slot )
	{
		// A missing resource comes back as null here, and so does the picture.
		InputStream in = getClass().getResourceAsStream( name );
		if ( in == null )
			return null;
		try
		{
			// A slot of 0 or more also stores the picture in GameHost.images[slot].
			return GameHost.loadImage( new DataInputStream( in ), slot );
		}
		catch ( IOException e )
		{
			return null;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch ( IOException e )
			{
			}
		}
	}

	protected void onGameStart()
	{
		// The splash start time is passed to advanceSplash, so the loading time counts toward the
		// time the splash is shown.
		long splashStart = System.currentTimeMillis();
		loadSplashImage();
		// The splash is painted before the slower loading begins.
		repaintNow();

		// Records come first, so the language index they restore is in place for loadLanguages and
		// loadTexts.
		loadRecords();
		boolean first = loadLanguages();
		loadTexts();

		loadImage( "/img3.png", 3 );
		loadImage( "/img5.png", 5 );
		loadImage( "/img41.png", 41 );
		// trackIndex is set only when the marker loaded, so with no marker no track is shown.
		Control.sources[0] = loadImage( "/marker.png", -1 );
		if ( Control.sources[0] != null )
			trackIndex = 0;

		SoundPlayer.detectPlatform();
		DataInputStream sounds = new DataInputStream( getClass().getResourceAsStream( "/snd" ) );
		SoundPlayer.loadSounds( sounds );
		try
		{
			sounds.close();
		}
		catch ( IOException e )
		{
		}
		// One non-null player is enough to turn audio on.
		for ( int i = 0; i < SoundPlayer.players.length; i++ )
			if ( SoundPlayer.players[i] != null )
				GameHost.audioAvailable = true;

		createScreen( 4, null );

		// Polls every 50 ms until advanceSplash reports that the splash is done.
		while ( !advanceSplash( splashStart ) )
		{
			try
			{
				Thread.sleep( 50 );
			}
			catch ( InterruptedException e )
			{
			}
		}

		// loadLanguages' result picks the path: the first start, or no sound, goes through onExit.
		if ( first || !GameHost.audioAvailable )
			onExit( first );
		else
			setScreen( createScreen( 10, mainMenu ) );
	}

	public Panel createScreen( int id, Panel from )
	{
		Panel panel = super.createScreen( id, from );
		// Screen 4 comes from the superclass and only gets moved down.
		if ( id == 4 )
		{
			// The items start below the title
			panel.anchorY += GameHost.getImageHeight( 0 );
			return panel;
		}
		// A screen the superclass builds wins over the cases below.
		if ( panel != null )
			return panel;

		switch ( id )
		{
			case 9: // High scores
			{
				// firstFocus -1 leaves no item focused, so up and down scroll and fire does
				// nothing. When getWidth equals SCREEN_WIDTH the left margin is 15.
				panel = new Panel( getWidth() - 15, getHeight(), -1, -1, id );
				panel.addLine( 1, stringTable[28] );
				for ( int i = 0; i < 5; i++ )
				{
					String name = topScoreNames[i] == null ? "" : topScoreNames[i];
					Component row = new Component( 9, -1, new String[]{ ( i + 1 ) + ". " + name, String.valueOf( topScores[i] ) } );
					// The score's right edge
					row.setIndex( panel.width - panel.anchorX - 15 );
					panel.addComponent( row );
				}
				// A soft key holding a panel shows that panel after reporting, so back returns to
				// from.
				panel.rightKey = new Component( 3, 14, from );
			}
			break;

			case HELP_LIST:
			{
				panel = new Panel( getWidth() - 15, getHeight(), 0, -1, id );
				for ( int i = 0; i < 4; i++ )
					panel.addItem( new Component( 0, 66 + i ), HELP_PAGE + i );
				panel.rightKey = new Component( 3, 14, from );
			}
			break;

			case 66: // Wait
			{
				panel = new Panel( getWidth() - 15, getHeight(), -1, -1, id );
				panel.align = Graphics.HCENTER | Graphics.TOP;
				panel.anchorX = SCREEN_WIDTH >> 1;
				panel.addLine( 2, stringTable[74] );
			}
			break;

			case 75: // Level complete
			case 68: // Game over
			{
				panel = new Panel( getWidth() - 15, getHeight(), -1, -1, id );
				panel.align = Graphics.HCENTER | Graphics.TOP;
				panel.anchorX = SCREEN_WIDTH >> 1;
				// Text 70 on level complete, 71 on game over; the level is shown counting from 1.
				panel.addLine( 1, stringTable[id == 75 ? 70 : 71] );
				panel.addLine( 2, stringTable[73] + " " + ( session.level + 1 ) );
				panel.addLine( 2, stringTable[72] + " " + session.score );
				panel.rightKey = new Component( 3, 23, mainMenu );
				// Each build of screen 75 raises savedLevel by one.
				if ( id == 75 )
					savedLevel++;
			}
			break;

			default:
				// Null tells the caller there is no screen of this id.
				return null;
		}

		// The listener receives the panel's key actions, and build resets the focus and scroll.
		panel.listener = this;
		panel.build();
		return panel;
	}

	public void onMenuAction( Component component, Panel panel )
	{
		super.onMenuAction( component, panel );
		if ( component == null )
			return;

		switch ( component.extra )
		{
			case 12: // Play
			case 17: // Restart the level
			{
				// The old session is disposed first, so active is false until start runs again.
				if ( session != null )
					session.dispose();
				session = new GameSession();
				loopState = 4;
				// No screen is shown during play.
				setScreen( null );
			}
			break;

			case 13: // Help
			{
				// The current panel is passed as from, so back on the list returns to it.
				setScreen( createScreen( HELP_LIST, panel ) );
			}
			break;

			case HELP_PAGE:
			case HELP_PAGE + 1:
			case HELP_PAGE + 2:
			case HELP_PAGE + 3:
			{
				// Maps the actions onto screens 14 to 17; for example, 47 opens screen 15.
				setScreen( createScreen( 14 + component.extra - HELP_PAGE, panel ) );
			}
			break;

			default:
		}
	}

	protected void writeState( DataOutputStream dos )
	{
		try
		{
			// On a failing write, the state is left as far as it got.
			dos.writeInt( savedLevel );
		}
		catch ( IOException e )
		{
		}
	}

	protected void readState( DataInputStream dis )
	{
		try
		{
			// On a failing read, savedLevel keeps the value it had.
			savedLevel = dis.readInt();
		}
		catch ( IOException e )
		{
		}
	}

	protected void paintOverlay()
	{
		// The title is drawn over the main menu only, centred 4 px from the top; screen 4's items
		// were moved down by its height.
		if ( currentScreen == mainMenu && GameHost.images[0] != null )
			GameHost.drawImage( GameHost.images[0], SCREEN_WIDTH >> 1, 4, Graphics.HCENTER | Graphics.TOP );
	}
}
