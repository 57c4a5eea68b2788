import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable
{
	public static GameCanvas instance = null;

	// Time after which the menu music is started again
	// (set one second after the canvas is shown again)
	private long menuMusicTime = Long.MAX_VALUE;

	public static GameHost resources;

	public static Graphics g;

	public static GameSession session;

	// MIDlet context
	private	Display	display;

	// Store the current splash image
	private	Image	splashImage;

	// Current index of the splash images to display
	protected byte	splashIndex;

	
	// Width of the current screen
	static int SCREEN_WIDTH;
	
	// Height of the current screen
	static int SCREEN_HEIGHT;

	// Music played when returning to the game
	public static int GAME_MUSIC	= 1;

	// Sound id that loops besides the menu music
	public static int loopSoundId = GAME_MUSIC;

	//===========================================================================
	// Variables for splash images
	//===========================================================================

	// Logo image to be displayed
	private static Image	logo = null;	

	// Delay time to stay on the logo
	private static int		LOGO_TIME	= 1500;

	// State for the splash screen
	private static int		SPLASH_INIT	= -100;

	// Current state of the game canvas.
	protected int state = SPLASH_INIT;
	
	// The state of the main game loop
	public int loopState = 1;
	
	// Main thread of the game
	private static Thread gameThread;
	
	// Last keyCode that was pressed. Will be resetted to 0 after processing.
	public int pendingKeyCode;
	
	// Time when the MIDlet is shown.
	private long shownAt;
	
	// Time when the MIDlet it hidden.
	private long hiddenAt;

	// Lock held while painting panels drawn into the shared buffer
	private final Object paintLock = new Object();
	
	/**
	 * Used only for timed waits in the menu loop and in handleResume.
	 */
	private final Object sleepLock = new Object();

	//===========================================================================
	// Variables for game logic.
	//===========================================================================

	// Passed on when building the community link
	static int			transitionCount;

	// Level passed to the session when a game starts
	static int			savedLevel;

	// Current screen being displayed
	Panel					currentScreen;

	// Main menu
	Panel					mainMenu;
	
	// Menu shown when the game is paused
	private Panel				pauseMenu;

	// Saved settings; [1] is the sound volume, [2] the sound mode
	private static byte[]		settings = { 0, 0, 2 };

	// Volume level backup
	private static byte			settingsBak = -1;

	// String array for all the menu strings
	public static String[]			stringTable;

	// Total number of languages in the language table
	private static byte				numLanguages;

	// Language table index of current language
	public static byte				languageIndex;

	public static String[]			languageTable;
	
	/**
	 * When null, the main menu gets no entry for it.
	 */
	private static String portalURL;

	//===========================================================================
	// Variables for high scores
	//===========================================================================
	
	static int		topScores[];
	/**
	 * Five parallel entries, allocated by loadRecords.
	 */
	static String	topScoreNames[];

	//===========================================================================
	// Variables for the item hint
	//===========================================================================
	
	// The animation beside the focused item
	private Control				hintAnimation = null;

	// Boolean to suppress the rendering of the main thread
	private boolean suppressMainThreadRendering = false;

	// Set while the landscape warning is shown
	private boolean showingMessage;

	// Set when the whole canvas has to be repainted
	private boolean needRepaint;

	// Lines of the landscape warning
	private String[] messages;

	// Label strings read after the menu strings
	public static String[] labels;

	// Individual string tables
	public static String[][] tables;
	
	// Constructor
	public GameCanvas( GameHost resources )
	{
		// Set references to resources
		GameCanvas.resources =	resources;
		display	=				AppHost.getDisplay();
		instance	=			this;
		Panel.canvas	=			this;

		// Set default language to -1 to force reading from language list file.
		languageIndex = -1;

		try
		{
			logo = Image.createImage( "/logo.png" );
		}
		catch( Exception e )
		{
			// A 1x1 image keeps the logo drawing in paint working when the resource is missing.
			logo = Image.createImage( 1, 1 );
		}
                
		// Remember when the canvas was created
		Settings.createdAt = System.currentTimeMillis(); 
	}

	public final void startLoop()
	{
		run();
	}

	public final void paint( Graphics g )
	{
		if ( suppressMainThreadRendering )
			return;

		// The Graphics passed to paint is valid only during this call, so the shared references
		// are refreshed every time.
		GameCanvas.g = g;
		GameHost.graphics	 = g;

		// Update the graphics context for the GameSession
		GameSession.graphics = g;

		if ( showingMessage )
		{
			drawCenteredText( messages );
			return;
		}

		// Show splash screen
		if ( state == SPLASH_INIT )
		{
			GameHost.graphics.setColor( 0xffffff );
			GameHost.graphics.fillRect( 0, 0, SCREEN_WIDTH , SCREEN_HEIGHT );
			GameHost.graphics.drawImage( logo,	SCREEN_WIDTH	/ 2,
										( SCREEN_HEIGHT	/ 2 ) - ( logo.getHeight()	/ 2 ), Graphics.HCENTER | Graphics.TOP );
		}
		// Carry on game play
		else if ( state == 1 )
		{
			session.paint();
		}
		else if ( state == -3 )
		{
			paintSplash();
		}
		else if ( state == -1 )
		{
			paintLoading();
		}
		else if ( currentScreen != null )
		{
			clearBackground();

			// Panels flagged 0x2000 are painted under the paint lock
			if ( ( currentScreen.flags & 0x2000 ) != 0 )
			{
				synchronized ( paintLock )
				{
					currentScreen.paint( GameHost.graphics );
				}
			}
			else
			{
				currentScreen.paint( GameCanvas.g );
			}

			paintOverlay();
		}

		if ( GameSession.cheatsOn )
		{
			// Reset translation and clip
			g.translate( -g.getTranslateX(), -g.getTranslateY() );
			g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
			g.drawString( "CHEATS ON!", SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.HCENTER | Graphics.TOP );
		}
	}

	//===========================================================================
	// Paints the track control beside an item of an overlay panel
	//===========================================================================

	void paintItemHint( Graphics g, int anchor, Panel currentPanel, Component item, boolean focused )
	{
		// Only panels flagged 0x10000, such as the language screen, show the track.
		if ( ( currentPanel.flags & 0x10000 ) != 0 && focused )
		{
			int ofsX = 0;

			if ( ( anchor & Graphics.HCENTER ) != 0 )
			{
				// With a centred anchor the origin is the middle of the screen, so this moves the
				// hint to the left edge, for example -120 on a 240 px screen, and then 4 px in.
				ofsX = -( SCREEN_WIDTH >> 1 );
			}

			// Paint the item hint
			if ( hintAnimation != null )
			{
				hintAnimation.setPosition( ofsX + 4, item.top );

				hintAnimation.render();
			}
		}
	}

	//===========================================================================
	// User defined paint methods
	//===========================================================================

	protected void paintSplash()
	{
		int screenSizeX = getWidth();
		int screenSizeY = getHeight();

		g.setColor( 0xffffff );
		g.setClip( 0, 0, screenSizeX, screenSizeY );
		g.fillRect( 0, 0, screenSizeX, screenSizeY );

		int x = screenSizeX / 2;
		int y = screenSizeY / 2;

		if ( splashImage != null )
		{
			g.drawImage( splashImage, x,
			y, Graphics.HCENTER | Graphics.VCENTER );
		}
	}

	protected void paintLoading()
	{

	}

	protected void clearBackground()
	{
		GameHost.graphics.setColor( 0xFFFFFF );
		GameHost.graphics.fillRect( 0, 0, SCREEN_WIDTH , SCREEN_HEIGHT );
	}

	protected void paintOverlay()
	{
		// Override this
	}

	protected final void loadSplashImage()
	{
		try
		{
			DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( "/br" + splashIndex ) );
			splashImage = GameHost.loadImage( dis, -1 );
			dis.close();
		}
		catch ( Exception e )
		{}
	}

	protected final boolean advanceSplash( long msTime )
	{
		int flag = 0;
		msTime = System.currentTimeMillis() - msTime;
		// msTime is the start time. The limit grows with splashIndex: 1500 ms for the first image,
		// then 3000 ms for the loading state once the index is 1.
		int imageSplashTime = ( splashIndex + 1 ) * 1500;

		if ( state == -3 && msTime > imageSplashTime )
		{
			splashIndex++;

			// Only one splash image is used, so the first advance moves straight to loading.
			if ( splashIndex >= 1 )
			{
				// Display the main menu now
				state = -1;

				// Free up some more resources
				splashImage = null;
			}
			else
			{
				// Load the next splash image
				loadSplashImage();
			}

			// Repaint the screen to reflect the splash changes
			repaintNow();
		}
		else if ( state == -1 && msTime > imageSplashTime )
		{
			// Without a main menu the state stays -1, yet true is still returned.
			if ( mainMenu != null )
			{
				state = 2;
			}

			// in either case return
			flag = 1;
		}
			
		return ( flag != 0 );
	}

	protected void onGameStart()
	{
		// Sublasses should override this and perform the necessary game
		// initializations here
	}

	//===========================================================================
	// Life cycle methods
	//===========================================================================

	// Triggered by Canvas when this MIDlet gains focus.
	public void showNotify()
	{
		shownAt = System.currentTimeMillis();
	}

	// Triggered by Canvas when this MIDlet is made invisible.
	public void hideNotify()
	{
		hiddenAt = System.currentTimeMillis();

		// Cleared so handleResume waits for the next showNotify. Any pending menu music restart is
		// cancelled as well.
		shownAt = 0;
		menuMusicTime = Long.MAX_VALUE;
		SoundPlayer.stop();

		if ( session != null ) session.pause();
	}

	//===========================================================================
	// Helpers
	//===========================================================================

	public final void repaintNow()
	{
		// Repaint the screen
		repaint();

		// Force the screen to be repainted immediately
		serviceRepaints();
	}

	// Game loop
	
	// Trigger from MIDlet startup
	public final void run()
	{
		SCREEN_WIDTH	= getWidth();
		SCREEN_HEIGHT	= getHeight();

	while (loopState != -1)
	{
		// needRepaint is set by sizeChanged. While the landscape message shows, no state is run
		// here and only the message is redrawn every 70 ms. The loops of states 3 and 5 make their
		// own checks.
		if( needRepaint )
		{
			needRepaint = false;
			// Set the entire canvas to repaint
			repaintNow();
		}
		else
		if ( showingMessage )
		{
				// Set the entire canvas to repaint
				repaintNow();

				try
				{
					Thread.sleep(70);
				}
				catch( Exception e )
				{
				}
			continue;
		}

		switch (loopState)
		{
			case -100:
				{
				// Paint the logo
				repaintNow();

				if ( LOGO_TIME <= 0 )
				{
					// Delay by 1.5 seconds
					try
					{
						Thread.sleep(1500);
					}
					catch(Exception e)
					{}
					
					// Set image to null for garbage collector
					logo = null;

					System.gc();

					// Continue with the game initialization
					loopState = 2;
	
					// Show the splash images
					state = -3;
				}
				// The first pass only paints the logo, and the second pass takes the branch above.
				// With the starting 1500, the logo stays up for one pass plus a 1500 ms sleep.
				LOGO_TIME = 0;
			}
			break;

			// Only the first call, from startLoop on the caller's thread, sees state 1. It shows
			// the canvas, starts a new thread on this same run method in the logo state, and
			// returns at once, so the cleanup at the end of this method runs only on the game
			// thread.
			case 1:
				{
				// Set the display context if not set
				if ( display.getCurrent() != this )
				{
					display.setCurrent( this );
				}

				// Start with the logo
				loopState = -100;

				// Run the game loop
				gameThread = new Thread( this );
				gameThread.start();
				return;
			}

			case 2: 
				{
				// Run the game initialization method
				onGameStart();
				loopState = 3;
			}
			break;
			
			case 3:
				{
				// Menu loop
				while( loopState == 3 )
				{
					// Resume the game from hidden state, if necessary
					handleResume();
					long currentTime = System.currentTimeMillis();

					// menuMusicTime stays at Long.MAX_VALUE until onMenuAction, outside a
					// game, sets it to now, or handleResume sets it to one second after showing.
					// The first pass after that time restarts the menu music once.
					if ( currentTime > menuMusicTime )
					{
						// The minimum duration has passed
						menuMusicTime = Long.MAX_VALUE;
						
						if ( !SoundPlayer.ready && session == null )
							SoundPlayer.playSound( 0 );
					}

					// Do not process input events when the message is showing
					if ( !showingMessage )
					{
						// Only one key is queued; a key pressed before the previous one was read
						// replaces it.
						int keyCode = pendingKeyCode;
						pendingKeyCode = 0;

						if ( keyCode != 0 && currentScreen != null )
						{
							if ( currentScreen.id != 9 || ( keyCode != -5 && keyCode != '5' && keyCode != '4' && keyCode != '6' ) )
							{
								// Fire and the keys 4, 5 and 6 are ignored on
								// panel 9
								currentScreen.handleKey( keyCode );
							}
						}
					}

					repaintNow();
					// This is the time the pass took so far. The wait below pads each pass to
					// about 70 ms; for example, a 20 ms pass waits 50 ms.
					long sleepTime = System.currentTimeMillis() - currentTime;

					Thread.yield();
					
					// A pass that took 70 ms or longer goes on without waiting. Waiting on
					// sleepLock lets a notify on it end the wait early.
					if ( sleepTime < 70 )
					synchronized ( sleepLock )
					{
						try
						{
							// Do fine sleep
							sleepLock.wait( 70 - sleepTime );
						}
						catch ( InterruptedException e )
						{
							// do nothing
						}
					}
				} 
			}
			break;
			
			case 4:
			{
				// session must exist before loopState is set to 4.
				GameSession.active = true;

				// Start a new game
				session.start( savedLevel );

				loopState = 5;
			}
			break;
			
			case 5:
			{
				while ( loopState == 5 )
				{
				
					// Resume the game from hidden state, if necessary
					boolean isResumed = handleResume();

					// Do not process input events when the message is showing
					if ( showingMessage )
					{
						repaintNow();
						try
						{
							Thread.sleep(70);
						}
						catch( Exception e )
						{
						}
					continue;
					}

					// -6 is the pause key. keyPressed queues it instead of passing it to the
					// session, and maps -11 to it while loopState is 5. A pending -6, or a return
					// from the hidden state, leaves gameplay for the pause menu.
					if ( !isResumed && pendingKeyCode != -6 )
					{
						// A true result ends the game. The result panel is built before the
						// session is disposed, while GameSession.result still holds the outcome: 8
						// selects screen 75, anything else 68.
						if ( session.update() )
						{
							// The game has ended: show the result screen
							Panel resultScreen = createScreen( GameSession.result == 8 ? 75 : 68, null );
							// A non-null panel moves state off 1, so paint and keyPressed stop
							// calling into the session before it is disposed and set to null
							// below.
							setScreen( createScreen( 66, null ) );
							enterScore( session.score );
							saveGame();
							loopState = 3;
							setScreen( resultScreen );
							session.dispose();
							session = null;
							onReset();
							// Drops any key pressed during the last update so the result screen
							// does not receive it.
							pendingKeyCode = 0;
							break;
						}
						continue;
					}

					// Pause was hit or the canvas was hidden
					pendingKeyCode = 0;
					loopState = 3;
	
					session.pause();
					// pauseMenu is created together with the main menu, so createScreen(4) must
					// have run before a game can be paused.
					pauseMenu.build();
	
					// Reset the music state
					SoundPlayer.ready = false;
					
					// Show the pause menu
					setScreen( pauseMenu );
					
					// After a hide, hideNotify has already stopped the sound.
					if ( !isResumed )
						SoundPlayer.stop();
						
					break;
				}
			}
			break;
		}
	}
		//==========================================================================
		// Cleanup resources
		//==========================================================================
		{
			// Reached only once loopState is -1, which ends the outer loop on the game thread.
			SoundPlayer.stop();
			AppHost.shutdown();
		}
	}

	public void onReset()
	{
	}
	
	//===========================================================================
	// Input Keys
	//===========================================================================

	// Called by canvas when a key is pressed.
	public final void keyPressed( int keyCode )
	{
		// Map key -11 to the pause or back key
		if ( keyCode == -11 )
		{
			// -11 pauses during gameplay (loopState 5) and acts as -7 everywhere else.
			if ( loopState == 5 )
				keyCode = -6;
			else keyCode = -7;
		}

		// Record the first key press
		if ( Settings.firstKeyTime == 0 )
		{
			// Recorded once. The cast keeps only the low 32 bits of the clock, so the value can be
			// negative. Both values are saved with the record.
			Settings.firstKeyTime = ( int ) System.currentTimeMillis();
			Settings.keyRandom = Settings.nextRandom( 32 );
		}

		// Track the cheat key sequence
		if ( ( keyCode == ToneCodes.sequence[ ToneCodes.position ] ) )
		{
			// Alternate to next code
			ToneCodes.position++;

			// A full match toggles cheats and starts over. A wrong key resets to the start without
			// being tested as the first key of a new match.
			if ( ToneCodes.position >= ToneCodes.sequence.length )
			{
				// Restart the sequence
				ToneCodes.position = 0;

				// Toggle the value of the cheat trigger status
				GameSession.cheatsOn = !GameSession.cheatsOn;
			}
		}
		else
		{
			// Reset on any wrong key press
			ToneCodes.position = 0;
		}

		// During gameplay, every key except the pause key goes straight to the session on the
		// calling thread. All other keys are queued for the loop thread.
		if (state == 1 && keyCode != -6 )
		{
			session.keyPressed( keyCode );
		}
		else
			pendingKeyCode = keyCode;
	}
	
	// Forwards key releases during gameplay
	public final void keyReleased( int keyCode )
	{
		// Key released operation during gameplay
		if ( state == 1 )
			session.keyReleased( keyCode );
	}

	protected void writeState( DataOutputStream dos )
	{
		// Subclasses should override this
	}

	//==========================================================================
	// Read the string tables following the menu strings.
	//==========================================================================

	private static void loadTextTables( DataInputStream dis ) throws IOException
	{
		// The volume labels 43 to 45, shown after 22 on the options screen, are the same fixed
		// strings in every language.
		GameCanvas.stringTable[ 43 ] = "II";
		GameCanvas.stringTable[ 44 ] = "IIII";
		GameCanvas.stringTable[ 45 ] = "IIIIII";

		// Must follow the table read. 55 is built from 47 and 56 of the same language; the three
		// together are the sound mode choices on the options screen.
		GameCanvas.stringTable[ 55 ] = GameCanvas.stringTable[ 47 ] + " + " + GameCanvas.stringTable[ 56 ];

		// Label strings
		GameCanvas.labels	=	GameCanvas.readStringArray( dis );

		// Read the individual string tables
		tables	=	new String[ 26 ][];
		for ( int i = 0; i < 26; i ++ )
			GameCanvas.tables[i]	=	GameCanvas.readStringArray( dis );

		// Update the second main menu item with the new string.
		if ( instance.mainMenu != null )
		{
			// Needs a main menu with at least two items, which createScreen(4) always adds.
			Component item = ( Component ) instance.mainMenu.items.elementAt( 1 );
			item.content = labels[ 29 ];
		}

		// Reload the title image
		GameHost.images[0] = ( ( MainGame ) instance ).loadLocalizedImage( "/title__" );
	}

	//===========================================================================
	// Save settings, language and records.
	//===========================================================================

	final void saveGame()
	{
		// Record layout, read back in the same order by loadRecords: 3 settings bytes, the
		// language byte, the writeState data, then createdAt, firstKeyTime, keyRandom and five
		// score/name pairs from writeRecord. readState must consume exactly what writeState
		// writes. Any exception drops the save silently.
		try
		{
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream( 150 );
			DataOutputStream	dos = new DataOutputStream( byteArrayOutputStream );

			// Save the current settings
			dos.write( settings );

			// Save the current language
			dos.writeByte( languageIndex );
	
			// Call the method for saving the child state
			writeState( dos );

			// loadRecords must have run first, because writeRecord reads the score arrays it
			// allocates.
			writeRecord( dos, byteArrayOutputStream, true );
		}
		catch ( Exception ioe )
		{
		}
	}

	// Enters a score into the five top scores, which stay in descending order
	static void enterScore( int score )
	{
		for ( int i = 0; i < 5; i ++ )
		{
			if ( score > topScores[i] )
			{
				System.arraycopy( topScores, i, topScores, i + 1, 4 - i );
				System.arraycopy( topScoreNames, i, topScoreNames, i + 1, 4 - i );
				topScores[i] = score;
				topScoreNames[i] = null;
				return;
			}
		}
	}

	public static final byte getSaveByte( int index )
	{
		return settings[index];
	}

	//===========================================================================
	// Save settings.
	//===========================================================================

	private static void setSaveByte( int index, int value )
	{
		// Saves the previous value
		byte prevValue = settings[index];

		// Write the new value
		settings[index] = ( byte ) value;

		// Immediately update the settings
		if ( index == 1 )
		{
			// Volume 0 stops the sound. Raising it from 0 outside a game restarts the menu music.
			if ( value == 0 )
			{
				SoundPlayer.stop();
			}
			else
			{
				SoundPlayer.setVolume( value );
				if ( session == null && prevValue == 0 )
					SoundPlayer.playSound( 0 );
			}
		}

		// Sound mode changes act only while the volume is above 0. Entering mode 1 stops the
		// music; leaving it for 0 or 2 replays the menu music outside a game.
		if ( index == 2 && settings[1] > 0 )
		{
			if ( prevValue == 1 &&
				 ( value == 0 || value == 2 ) )
			{
				// Re-play the menu music
				if ( session == null ) SoundPlayer.playSound( 0 );
			}
			
			// Stopping the music immediately
			if ( value == 1 &&
			   ( prevValue == 0 || prevValue == 2 ) )
			{
				SoundPlayer.stop();
			}
		}
	}

	//===========================================================================
	// Shows the language screen, or checks and applies the settings
	//===========================================================================

	protected final void onExit( boolean askLanguage )
	{
		// With more than one language, the language screen comes first; picking a language there
		// leads back to applySettings.
		if ( askLanguage && numLanguages > 1 )
		{
			setScreen( createScreen( 7, null ) );
			
			return;
		}

		Integrity.verify( this.getClass() );

		applySettings();
	}

	//==========================================================================
	// Apply the settings of the player.
	//==========================================================================

	private void applySettings()
	{
		// A settingsBak of 0 or below falls back to volume 1, and a negative sound mode falls back
		// to 2.
		if ( GameHost.audioAvailable )
		{
			// Restore the sound volume
			if ( settingsBak > 0  )
				setSaveByte( 1, settingsBak );
			else setSaveByte( 1, 1 );

			if ( settings[2] < 0 )
				setSaveByte( 2, 2 );
		}

		// Return to the main menu
		setScreen( mainMenu );

		GameHost.images[3] = null;
	}

	public Panel
		createScreen( int id, Panel from )
	{
		Panel panel = null;

		// Ids 14 to 17 map to text tables 28 to 31, so 14 gives 28. The switch below has no case
		// for them.
		if ( id >= 14 && id < 18 )
		{
			// Text screens 28 to 31
			panel = createTextScreen( id + 14, from );


			panel.anchorX += 14;
			panel.anchorY += 5;
		}

		switch ( id )
		{
			case 1:
			{
				panel = new Panel( getWidth() - 15,
						getHeight(), 0, -1, id );
				panel.align = Graphics.HCENTER | Graphics.TOP;		// anchor
				panel.anchorX = panel.width / 2;
				panel.anchorY += 5;
				panel.addEntry( 2, 30, null );
				panel.leftKey = new Component( 0, 23 );

				// Back to the previous screen
				panel.rightKey = new Component( 3, 24, from );

				panel.listener = this;

				// Create the panel
				panel.build();
				return panel;
			}

			case 2:
			{
				panel = new Panel( getWidth() - 15,
						getHeight(), 0, -1, id );
				panel.align = Graphics.HCENTER | Graphics.TOP;		// anchor
				panel.anchorX = panel.width / 2;
				panel.anchorY += 5;

				panel.addLine( 2, stringTable[ 40 ] );

				// Confirm: back to the main menu
				Component component = new Component( 0, 23, mainMenu );
				component.extra = 6;
				panel.leftKey = component;

				// Back to the pause menu
				panel.rightKey = new Component( 3, 24, pauseMenu );

				panel.listener = this;

				// Create the panel
				panel.build();
				return panel;
			}

			case 3: // OPTIONS
			{
				panel = new Panel( getWidth() - 15,
						getHeight(), 0, -1, id );
				panel.columns = 1;

				// Sound volume
				int[] array = new int[]{ 22, 43, 44, 45	};
				Component volumeItem = new Component( 0, array, null );
				volumeItem.align = 57;
				volumeItem.extra = 20;
				volumeItem.setIndex( settings[1] );
				panel.addItem( volumeItem, volumeItem.extra );

				// Sound mode
				array = new int[]{ 47, 56, 55 };
				Component modeItem = new Component( 0, array, null );
				modeItem.align = Graphics.TOP | Graphics.VCENTER;
				modeItem.extra = 8;
				modeItem.setIndex( settings[ 2 ] );
				panel.addItem( modeItem, modeItem.extra );
					
				// The language choice is offered only outside a game and only when there is more
				// than one language.
				if ( session == null )
				{
					if ( numLanguages > 1 )
					{
						int[] languageTexts = new int[numLanguages];
						for ( int i = 0; i < numLanguages; i++ )
						{
							languageTexts[i] = 12;
						}

						// Language
						Component languageItem = new Component( 0, languageTexts, null );
						languageItem.align = Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER;
						languageItem.extra = 10;
			
						languageItem.setIndex( languageIndex );
						languageItem.top = 5;		// item spacing
						panel.addItem( languageItem, languageItem.extra );
					
						// Panels with this flag are painted under paintLock.
						panel.flags |= 0x2000;
					}
					
				}

				// Back button
				Component backKey = new Component( 3, 14, from );
				backKey.extra = 11;
				panel.rightKey = backKey;

				panel.listener = this;

				// Create the panel
				panel.build();
				return panel;
			}

			case 4: // Main menu
			{
				panel = mainMenu = new Panel( getWidth() - 15,
						getHeight(), 0, -1, id );
				panel.flags |= 1;

				panel.align = Graphics.TOP | Graphics.LEFT;

				panel.addItem( new Component( 0, 4 ), 12 );

				panel.addItem( new Component( 0, 28 ), 3 );

				//Menu item for more games
				if ( portalURL != null )
				{
					panel.addItem( new Component( 0, 41 ), 18 );
				}

				// Community link
				if ( Settings.communityURL != null )
				{
					panel.addItem( new Component( 0, 75 ), 59 );
				}

				// Options
				panel.addItem( new Component( 0, 3 ), 7 );

				panel.addItem( new Component( 0, 7 ), 13 );

				panel.addItem( new Component( 0, 8 ), 14 );

				panel.addItem( new Component( 0, 1 ), 202 );

				// Create the panel
				panel.build();
				panel.listener = this;

				// Create the pause menu as well
				createScreen( 6, null );
				return panel;
			}

			case 6:	// Pause menu
			{
				panel = pauseMenu = new Panel(
						getWidth() - 15, getHeight(), 0, -1, id );
				panel.flags |= 1;

				// Resume the game
				panel.addItem( new Component( 0, 17 ), 16 );

				panel.addItem( new Component( 0, 5 ), 17 );

				// Options
				panel.addItem( new Component( 0, 3 ), 7 );

				panel.addItem( new Component( 0, 7 ), 13 );

				// Back to the main menu
				panel.addItem( new Component( 0, 13 ), 5 );

				panel.build();
				panel.listener = this;
				return panel;
			}

			case 7:	// Language screen
			{
				panel = new Panel(
						getWidth() - 15, getHeight(), 0, -1, id );
				panel.align = Graphics.HCENTER | Graphics.TOP;		// anchor
				// Needs the main menu to exist; this panel is centred on it and shifted 7 px.
				panel.anchorX = ( mainMenu.width >> 1 ) + 7;

				panel.flags |= 0x10000;
				panel.maxY = SCREEN_HEIGHT - panel.anchorY
								- 36 - GameHost.getImageHeight( 5 ) - 10;

				Component component;
				
				// One picture per language
				for ( int i = 0; i < numLanguages; i ++ )
				{
					DataInputStream dis = null;

					try
					{
						component	= panel.addPicture( 0,
							GameHost.loadPicture( dis = new DataInputStream( getClass().getResourceAsStream( "/lp__".concat( languageTable[i] ) ) ) ));

						// onMenuAction treats extras 25 to 45 as language choices, so only the
						// first 21 pictures select a language.
						component.extra		=	i + 25;
					}
					catch ( Exception e )
					{
						System.out.println( "language picture read error:" + languageTable[i]);
					}
					finally
					{
						if ( dis != null )
						try
						{
							dis.close();
						}
						catch ( Exception e )
						{
						}
					}
				}

				component = new Component( 4, null, GameHost.images[41] );
				component.align = 0;

				panel.leftKey = component;

				panel.build();
				panel.listener = this;

				if ( MainGame.trackIndex >= 0 )
				{
					hintAnimation = new Control( Control.sources[ MainGame.trackIndex ] );

					hintAnimation.reset();

					Control.select( MainGame.trackIndex, 0 );

					Control.startAll();

					// Turn on loop for this animation
					hintAnimation.setLooping( true );

					hintAnimation.setFlags( Graphics.LEFT );
				}
			}
			break;
			
			case 21: // Community link
			{
				panel = new Panel( SCREEN_WIDTH - 15, SCREEN_HEIGHT, 0, -1, -1 );
				panel.flags = 256;
				panel.align = Graphics.HCENTER | Graphics.TOP;		// anchor
				panel.anchorX = SCREEN_WIDTH >> 1;
				panel.anchorY += 5;

				panel.addEntry( 2, 59, null );

				// Command for opening the community link
				panel.leftKey = new Component( 0, 23 );
				panel.leftKey.extra = 60;

				// Back to the previous screen
				panel.rightKey = new Component( 3, 24, from );

				panel.build();
				panel.listener = this;
			}
			break;

			case 8: // Open the portal
			{
				panel = new Panel( getWidth() - 15, getHeight(), 0, -1, id );
				panel.align = Graphics.HCENTER | Graphics.TOP;		// anchor
				panel.anchorX = ( mainMenu.width >> 1 ) + 7;

				panel.addLine( 2, stringTable[ 42 ] );

				// Confirm: open the portal
				panel.leftKey = new Component( 0, 23, mainMenu );
				panel.leftKey.extra = 19;
				
				// Back to the main menu
				panel.rightKey = new Component( 3, 24, mainMenu );

				panel.build();
				panel.listener = this;
			}
			break;
			
			case 10: // Settings confirmation
			{
				panel = new Panel(
						getWidth() - 15, getHeight(), -1, -1, id );
				panel.align = Graphics.HCENTER | Graphics.TOP;		// anchor
				panel.anchorX = panel.width / 2;
				// Centres the image, the header and 40 px of text vertically.
				panel.anchorY = ( panel.height - GameHost.getImageHeight( 3 )- Integrity.getHeaderHeight() - 40 ) / 2;

				Component component = new Component( 4, null, GameHost.images[3] );
				panel.addComponent( component );

				component = new Component( 1, 46, null );
				component.font = 1;
				component.top = 20;
				panel.addComponent( component );

				// Accept the settings
				component = new Component( 0, 23 );
				component.extra = 21;
				panel.leftKey = component;

				// Discard the settings
				component = new Component( 3, 24, from );
				component.extra = 22;
				panel.rightKey = component;

				panel.listener = this;

				// Create the panel
				panel.build();
			}
			break;
			
			case 13: // About screen
			{
				panel = createTextScreen( 33, from );
				panel.anchorY += 5;
			}
			break;

			case 77: // Exit confirmation
			{
				panel = new Panel( getWidth() - 15,
						getHeight(), 0, -1, id );
				panel.align = Graphics.HCENTER | Graphics.TOP;		// anchor
				panel.anchorX = panel.width / 2;
				panel.anchorY += 5;

				panel.addLine( 2, stringTable[ 58 ] );

				// Confirm: quit
				Component component = new Component( 0, 23, null );
				component.extra = 4;
				panel.leftKey = component;

				// Back to the main menu
				panel.rightKey = new Component( 3, 24, mainMenu );

				panel.listener = this;

				// Create the panel
				panel.build();
			}
			break;

			default:
			}

		// Ids with no case here return null, apart from 14 to 17.
		return panel;
	}

	public void
		onMenuAction( Component component, Panel panel )
	{
		// Every menu action outside a game, even one with no component, marks the music as not
		// ready and sets the restart time to now. The menu loop then starts the menu music on its
		// next pass.
		if ( session == null )
		{
			// The music needs to be reloaded
			SoundPlayer.ready = false;
			menuMusicTime = System.currentTimeMillis();
		}

		if ( component == null )
			return;

		switch (component.extra)
		{
			case 3:
			{
				setScreen( createScreen( 9, panel ) );
			}
				break;

			case 4: // Quit
			{
				GameHost.quit();
			}
			break;

			case 5:
			{
				setScreen( createScreen( 2, panel ) );
			}
			break;

			case 6: // End the game and return to the main menu
			{
				setScreen( mainMenu );
				if ( session != null )
					session.dispose();
				session = null;
				onReset();
			}
			break;
			
			case 7: // Options
			{
				setScreen( createScreen( 3, panel ) );
			}
			break;
			
			case 8: // Sound mode
			{
				setSaveByte( 2, component.getIndex() );
			}
			break;
			
			case 10: // Language
			{
				// Reload the text strings if more than one language is in use
				if ( numLanguages > 1 )
				{
					// Record the index of the currently selected language
					languageIndex = ( byte ) component.getIndex();

					// loadTexts replaces stringTable, so paint is skipped until the panel has been
					// shown again with the new strings.
					suppressMainThreadRendering = true;

					// Load the strings from another language
					loadTexts( );

					Integrity.verify( this.getClass() );

					// Show the panel again with the new strings
					currentScreen.show();

					suppressMainThreadRendering = false;
				}
			}

			break;

			case 11: // Back from the options
			{
				saveGame();
			}
			break;
			
			case 14:
			{
				setScreen( createScreen( 13, panel ) );
			}
			break;

			case 16: // Resume the game
			{
				// A null panel returns to gameplay, which needs a live session.
				setScreen( null );

				// Set the state to game mode
				loopState = 5;

				SoundPlayer.playSound( GAME_MUSIC );
			}
			break;

			case 18:
			{
				setScreen(createScreen(8, panel));
			}
			break;
			
			case 19:
			{
				// openUrl does nothing for a null URL, for example when a jad: property is
				// missing. The app quits either way.
				openUrl(portalURL);
				GameHost.quit();
			}
			break;

			case 20: // Sound volume
			{
				setSaveByte( 1, component.getIndex() );
			}
			break;
			
			case 21: // Accept the settings
			{
				if ( settingsBak > 0  )
					setSaveByte( 1, settingsBak );
				else setSaveByte( 1, 1 );

				if ( settings[2] < 0 )
					setSaveByte( 2, 2 );
				
				// Set the main menu as the current screen
				setScreen( mainMenu );
				
				GameHost.images[3] = null;
				mainMenu.build();
			}
			break;

			case 22: // Discard the settings
			{
				GameHost.images[3] = null;
				mainMenu.build();
			}
			break;

			case 59:
			{
				setScreen(createScreen(21, mainMenu ) );
			}
			break;
			
			case 60:
			{
				openUrl( Settings.getCommunityUrl( transitionCount, languageTable[languageIndex] ) );
			}
			break;

			case 202:
			{
				setScreen( createScreen( 77, panel ) );
			}
			break;
							
			default:
			{
				// Language pictures
				if ( component.extra >= 25 && component.extra <= 45 && numLanguages > 1 )
				{
					languageIndex = ( byte ) ( component.extra - 25 );

					// Load the texts of the language
					loadTexts();

					Integrity.verify( this.getClass() );

					// Save the selected language
					saveGame( );

					// Then update the options
					applySettings( );
				}
			}
			break;
		}
	}

	public final void
		setScreen( Panel panel )
	{
		if (panel != null)
		{
			currentScreen	= panel;

			// Switches to menu state 2 when leaving gameplay, or when the loading state reaches
			// the main menu. In the splash states, other panels leave the state unchanged.
			if ( ( state == -1 && panel == mainMenu ) ||
												state == 1 )
			{
				// Change to the main states
				state = 2;
			}

			currentScreen.show();
			
			// Menu music starts with the main menu unless it is already marked ready.
			if ( panel == mainMenu && !SoundPlayer.ready )
			{
				SoundPlayer.playSound( 0 );
			}
		}
		else
		{
			Panel.focused = null;
			state = 1;
			session.resume();
		}
	}
	
	// Returns whether the canvas was hidden and has been shown again.
	private boolean handleResume( )
	{
		boolean returnValue = false;
		
		// hiddenAt is non-zero only after hideNotify. The calling loop thread then blocks, polling
		// every 100 ms, until showNotify sets shownAt again; hideNotify resets it to 0.
		if ( hiddenAt > 0 )
		{
			// Reset the hidden flag
			hiddenAt = 0;

			if ( state == 1 )
				SoundPlayer.ready = true;

			// Wait until the canvas is shown again
			while ( shownAt <= 0 )
			{
				synchronized ( sleepLock )
				{
					try
					{
						sleepLock.wait( 100 );
					}
					catch ( InterruptedException e )
					{
					}
				}
			}

			// Restart the menu music one second after the canvas is shown again
			if ( state == 2 && session == null )
					menuMusicTime = shownAt + 1000;

			// True sends the gameplay loop to the pause menu.
			returnValue = true;
		}
		
		return returnValue;
	}

	static String[] readStringArray ( DataInputStream dis ) throws IOException
	{
		// A short count followed by that many readUTF strings.
		String[] table = new String[dis.readShort()];

		for ( int i = 0; i < table.length; i++ )
		{
			table[i] = dis.readUTF();
		}

		return table;
	}

	public static final synchronized void loadTexts( )
	{
		try
		{
			DataInputStream dis = new DataInputStream ( (instance).getClass().
							getResourceAsStream ( "/text__" + languageTable[ languageIndex ] + ".txt" ) );
			// Set to null before reading; if the load with language 0 fails, it stays null.
			stringTable = null;

			// Reload the strings from the new language
			stringTable	=	GameCanvas.readStringArray( dis );
			
			// Entries 41 and 42 are overwritten after every load, whatever the language file
			// holds.
			stringTable[ 41 ] = "\u66f4\u591a\u6e38\u620f";
			stringTable[ 42 ] = "\u9000\u51fa\u6e38\u620f,\u6253\u5f00\u6d4f\u89c8\u5668?";
			
			// Load the string tables
			loadTextTables( dis );
			dis.close();
		}
		catch ( Exception e )
		{
			// Fall back to the first language
			if ( languageIndex != 0 )
			{
				languageIndex = 0;
	
				loadTexts();
				return;
			}
		}
	}

	//===========================================================================
	// Load the language list and the portal links
	//===========================================================================

	protected final boolean loadLanguages( )
	{
		DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( "/lang" ) );

		try
		{
			// Load in the language list file
			languageTable	= GameHost.readStrings( dis );

			numLanguages = 0;
			DataInputStream textStream = null;
			for ( int i = 0; i < languageTable.length; i ++ )
			{
				try
				{
					// A missing file gives a null stream, and close() then throws, which drops
					// that language.
					textStream = new DataInputStream  ( getClass()
						.getResourceAsStream ( "/text__" + languageTable[i] + ".txt" ) );

					// Close off the input stream and do a gargabe collection
					textStream.close();
					System.gc();
				}
				catch ( Exception e )
				{
					languageTable[ i ] = null;

					continue;
				}

				// Keep only the languages with a text file
				languageTable[ numLanguages ] = languageTable[i];
				numLanguages	++;
			}

			// Read the key/value entries until the end of the file
			while ( true )
			{
				// The loop ends only through an exception, normally end of file, so the catch
				// below is the usual exit and the only return.
				String tableName = dis.readUTF();

				// Names other than these three are read without their value, so that value is
				// taken as the next name.
				if ( "portalJadURL".equals( tableName ) || "portalURL".equals( tableName ) )
				{
					// The fixed address replaces this value at the end of the same pass.
					portalURL =	resolveJadUrl( dis.readUTF() );
				}

				if ( "communityURL".equals( tableName ) )
				{
					Settings.communityURL = resolveJadUrl( dis.readUTF() );
				}

				// Always replaced by the fixed portal address
				portalURL =	"http://portal.example/gamecms/go/jpgd";
			}
		}
		catch ( Exception e )
		{
			// Returns true only when languageIndex was still negative, telling the caller the
			// texts still need loading.
			boolean loadStringTable = false;
			
			// Language has not been set yet
			if ( languageIndex < 0 )
			{
				// Pick the language from the device locale
				String prop = System.getProperty( "microedition.locale" );

				if ( prop == null )
				{
					languageIndex = 0;
				}
				else
				{
					// Find the language to use
					languageIndex = 0;
					// The first language code that prefixes the locale wins; for example, "en"
					// matches "en-US". If none matches, language 0 is used.
					while ( languageIndex < numLanguages
							&& !prop.startsWith ( languageTable[languageIndex] ) )
						languageIndex++;

					if ( languageIndex >= numLanguages )
						languageIndex	=	0;
				}

				loadStringTable = true;
			}

			return	loadStringTable;
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch ( Exception ex )
			{
			}
		}
	}


	private static String resolveJadUrl( String url )
	{
		// Values starting with "jad:" name a JAD property. "jad:P|Q" yields Q, then "&url=", then
		// the encoded value of P. With no bar, or only blanks after the last bar, the property
		// value is returned as it is. A missing property gives null.
		if ( !url.startsWith( "jad:" ) )
			return url;

		String queryString = url.substring( 4 );
		int lastBar = queryString.lastIndexOf( '|' );
		String propertyName;
		String appendPortion = null;
					
		if ( lastBar != -1 && queryString.substring( lastBar + 1 ).trim().length() != 0 )
		{
			propertyName	=	queryString.substring( 0, lastBar );
			appendPortion		=	queryString.substring( lastBar + 1 );
		}
		else
		{
			// Use entire string as the JAD property name
			propertyName	=	( lastBar == -1 )? queryString: queryString.substring( 0, lastBar );
		}

		// Read the URL from the JAD property
		url = AppHost.instance.getAppProperty( propertyName );
		if ( url == null )
			return null;

		if ( appendPortion != null )
		{
			// The part after the bar is followed by the encoded JAD URL
			String linkURL = appendPortion + "&url=" + urlEncode ( url );

			// Fall back if the string is exceedingly long
			if ( linkURL.length() > 128 )
				return url;

			// Links over 128 characters fall back to the plain property value.
			return linkURL;
		}

					
		return url;
	}
	
	static String urlEncode ( String src )
	{
		StringBuffer encoded = new StringBuffer();

		for ( int i = 0; i < src.length(); i ++ )
		{
			char ch = src.charAt ( i );

			if ( ch == ' ' )
			{
				// Convert URL encoding for SPACE
				encoded.append ( "+" );
			}
			else if ( ( ch >= '0' && ch <= '9' ) || ( ch >= 'A' && ch <= 'Z' )
				|| ( ch >= 'a' && ch <= 'z' ) )
			{
				// Append directly where the URL allows
				encoded.append( ch );
			}
			else if ( ch == '-' || ch == '_' || ch == '.' )
			{
				// Special cases for which no encoding needs to be done
				encoded.append( ch );
			}
			else
			{
				// Any other character becomes % followed by its code in uppercase hex, so '/'
				// gives %2F. Codes under 0x10 give a single digit.
				encoded.append ( "%" );
				encoded.append ( Integer.toHexString ( ch ).toUpperCase() );
			}
		}

		return encoded.toString();
	}

	public final Panel
		createTextScreen( int	index, Panel from )
	{
		Panel p = null;

		DataInputStream dis;
			
		try
		{
			// The text file is a run of tables, each a short count followed by readUTF strings;
			// table 0 is the main stringTable.
			dis = new DataInputStream
						( getClass().getResourceAsStream (
						"/text__" + languageTable[languageIndex] + ".txt" ) );

			// Character area of the screen
			int delta = 0;
			if ( index == 33 )
				delta = -10;
			// On a 240 px wide screen, the panel is 210 px wide and, left-anchored at 15, leaves
			// 15 px on each side. The about screen is 10 px narrower and centred.
			p = new Panel( getWidth() - 30 + delta, getHeight(), 0, -1, 1024 );
			p.flags = 256;

			if ( index == 33 )
			{
				p.align = Graphics.HCENTER | Graphics.TOP;		// anchor
				p.anchorX = SCREEN_WIDTH >> 1;
			}
			else
			{
				p.align = Graphics.TOP | Graphics.LEFT;		// anchor
				p.anchorX = 15;
			}

			// Skip unneeded screen data from the text stream
			for ( int i = 0; i < index; i ++ )
			{
				short l = dis.readShort();
	
				// Each string has a variable length
				for ( int j = 0; j < l; j ++ )
				{
					// Each UTF string starts with its short byte length, so skipping that many
					// bytes keeps the stream aligned for readUTF. For index 33, tables 0 to 32 are
					// skipped.
					dis.skipBytes( dis.readShort() );
				}
			}
			
			short stringCount = dis.readShort();

			for ( int i = 0; i < stringCount; i ++ )
			{
				String string = dis.readUTF();

				// Line 1 of screen 29 is replaced by a fixed line; the string read for it is still
				// consumed.
				if ( index == 29 && i == 1 )
				{
					// Replaced line of screen 29
					p.addLine( 2, "79\u952e\u53ef\u79fb\u52a8\u3002" );
				}
				else
				{
					p.addLine( 2, string );
				}
			}
			
			dis.close();
			
			if ( index == 33 )
			{
				String versionText = GameCanvas.stringTable[25] + ": ";
				String versionValue = AppHost.instance.getAppProperty( "MIDlet-Version" );
				p.addLine( 1, versionText + versionValue );
				// Clears every line added so far, the version line included, before the single
				// fixed line below is added.
				p.items.removeAllElements();
				p.addLine( 2,
					"\u7248\u672c\uff1a1.0||"+
					"\u793a\u4f8b\u6e38\u620f|\u5de5\u4f5c\u5ba4||"+
					"\u5ba2\u670d\u90ae\u7bb1:|"+
					"support@mail.example||"+
					"\u5ba2\u670d\u7535\u8bdd:|"+
					"4000000000"
				);
			}

			p.rightKey = new Component( 3, 14, from );
			
			p.build();
		}
		catch ( Exception ioe )
		{
		}

		// Null when the text file or the table could not be read.
		return p;
	}

	//===========================================================================
	// Write the save data to the record store
	//===========================================================================

	private static void writeRecord( final DataOutputStream dos, final ByteArrayOutputStream byteArrayOutputStream, boolean reset ) throws IOException
	{
		dos.writeLong( Settings.createdAt );
		dos.writeInt( Settings.firstKeyTime );
		dos.writeInt( Settings.keyRandom );

		for ( int i = 0; i < 5; i ++ )
		{
			dos.writeInt( topScores[i] );
			// A missing name is stored as an empty string, so after reloading the entry is empty
			// rather than null.
			if ( topScoreNames[i] != null )
				dos.writeUTF( topScoreNames[i]	);
			else dos.writeUTF( "" );
		}

		byteArrayOutputStream.close();
		dos.close();

		// Taken after dos is closed, so every byte written through it is included.
		byte[] data = byteArrayOutputStream.toByteArray();
		RecordStore recordStore = null;

		try
		{
			// Create the store if needed and write its single record
			recordStore = RecordStore.openRecordStore( "op", true );

			// The store keeps one record: the first save adds it and later saves overwrite record
			// 1. Errors are ignored, and the store is still closed.
			if ( recordStore.getNumRecords() == 0 )
			{
				recordStore.addRecord( data, 0, data.length );
			}
			else
			{
				recordStore.setRecord( 1, data, 0, data.length );
			}
		}
		catch ( Exception e )
		{
		}
		finally
		{
			try
			{
				// Close the store record when the update completes
				if ( recordStore != null )
					recordStore.closeRecordStore( );
			}
			catch ( Exception e )
			{
			}
		}
	}

	//===========================================================================
	// Restore the game's settings and records.
	//===========================================================================

	protected void readState( DataInputStream dis )
	{
		// Subclasses can override this
	}

	final void loadRecords()
	{
		DataInputStream dis = null;
		RecordStore recordStore = null;
		
		// null means this suite has no record stores yet, so the defaults are kept.
		if ( RecordStore.listRecordStores() != null )
		{
			try
			{
				recordStore = RecordStore.openRecordStore( "op", false );
				// getRecord returns a copy, so the stream stays readable after the store is closed
				// in finally.
				ByteArrayInputStream bais = new ByteArrayInputStream ( recordStore.getRecord ( 1 ) );
				dis = new DataInputStream ( bais );
			}
			catch ( Exception e )
			{
				try
				{
					if ( recordStore != null )
						recordStore.closeRecordStore();
				}
				catch ( Exception ex )
				{
				}
				recordStore = null;
			
				// Remove the unreadable store
				try
				{
					// A store whose record 1 cannot be read is deleted, so the next save creates
					// it anew.
					RecordStore.deleteRecordStore( "op" );
				}
				catch ( Exception ex )
				{
				}
			}
			finally
			{
				try
				{
					if ( recordStore != null )
						recordStore.closeRecordStore();
				}
				catch ( Exception ex )
				{
				}
			}
		}

		// Allocated even without save data, so writeRecord always finds five entries.
		topScores = new int[5];

		topScoreNames = new String[5];

		if ( dis != null )
		{
			// Try to load the save data, if unexpected, the save is not loaded
			try
			{
				// Load the content from the data stream.
				dis.readFully( settings );
				// The saved volume waits in settingsBak until applySettings or the sound prompt
				settingsBak = settings[1];
				settings[1] = 0;
	
				languageIndex = dis.readByte();
				readState( dis );

				Settings.createdAt = dis.readLong();
				Settings.firstKeyTime = dis.readInt();
				Settings.keyRandom = dis.readInt();

				// Read in the top scores and names
				for ( int i = 0; i < 5; i ++ )
				{
					topScores[i] = dis.readInt();
					topScoreNames[i] = dis.readUTF();
				}
			}
			catch ( Exception e )
			{
				// Assume the save data is wrong, reset the global high score table
				for ( int i = 0; i < 5; i ++ )
				{
					// Values read into settings, languageIndex and Settings before the failure are
					// kept.
					topScores[i] = 0;
					topScoreNames[i] = null;
				}
			}
			finally
			{
				try
				{
					dis.close();
				}
				catch ( IOException ioe )
				{
				}
			}
		}
	}

	private static void openUrl(	String url )
	{
		if ( url == null )
			return;

		try
		{
			AppHost.requestPlatform( url );
		}
		catch ( Exception e )
		{
		}

		// Finishes the app even when the platform request failed.
		resources.finish();
	}

	/**
	 - Draws a centered text on the screen. This method also handles multiple
	 - lines.
	 *
	 - @param lines String array containing the lines of the text
	 */
	private void drawCenteredText( String[] lines )
	{
		g.setColor( 0 );
		g.fillRect( 0, 0, this.getWidth(), this.getHeight() );
		g.setColor( 0xffffff );

		Font font = g.getFont();
		int space = 4;

		int lineSpacing = font.getHeight() + space;
		// Centres within a fixed 240 px height. For example, a font height of 16 gives 20 px
		// lines, and three lines start at (240 - 60) / 2 = 90.
		int top = ( 240 - ( lineSpacing * lines.length ) ) / 2;
		int x = this.getWidth() / 2;

		for ( int i = 0; i < lines.length; i++ )
		{
			g.drawString( lines[i], x, top, Graphics.HCENTER | Graphics.TOP );
			top += lineSpacing;
		}
	}
	
	/**
	 * A height of exactly 240 shows the warning and holds the game loop; any other size clears it.
	 * needRepaint makes the loop redraw once in either case.
	 */
	protected void sizeChanged( int w, int h )
	{
		// A height of 240 means landscape view
		if ( h == 240 )
		{
			String infoStr = null;

			if ( stringTable != null )
				if ( stringTable[ 65 ] != null )
					infoStr = stringTable[ 65 ];
				else infoStr = "Please close the slide to continue the game - it may not work properly in landscape view";
			else infoStr = "Please close the slide to continue the game - it may not work properly in landscape view";

			Font font = GameHost.graphics.getFont();

			if ( font.stringWidth( infoStr) > 240 )
			{
				String[] infoStrLines = null;
				Vector v = new Vector();
				int begin = 0, last = 1, i = 1;

				int lineWidth = 240;
				// Word wrap: i steps from space to space and last keeps the previous break. When
				// begin..i is too wide, last steps back until begin..last fits; that line is
				// stored without a trailing space and the next one starts after it.
				while ( begin < i )
				{
					if ( font.stringWidth( infoStr.substring( begin, i ) ) >= lineWidth )
					{
						// Line too long: go back to a break that fits
						while ( font.stringWidth( infoStr.substring( begin, last ) ) >= lineWidth )
							last--;

						if ( infoStr.charAt( last ) == ' ' )
							v.addElement( infoStr.substring( begin, last ) );
						else v.addElement( infoStr.substring( begin, last + 1 ) );

						begin = last + 1;
					}
					else if ( i == infoStr.length() )
					{
						// Last item
						v.addElement( infoStr.substring( begin, i ) );
						break;
					}

					last = i;
					i = infoStr.indexOf( ' ', i + 1 );

					if ( i == -1 )
						i = infoStr.length();
				}

				infoStrLines = new String[v.size()];
				v.copyInto( infoStrLines );
				messages = infoStrLines;
			}
			else
			{
				messages = new String[] { infoStr };
			}

			showingMessage = true;
		}
		else
		{
			showingMessage = false;
		}

		needRepaint = true;
	}
}
