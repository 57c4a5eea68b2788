/*
 * Drives the menus through Phone key presses, starting from the main menu. It checks that screens
 * open and back returns, that the focus wraps and choices step, that options apply at once and are
 * saved in record store "op", and that records come back after a reload. It also checks the high
 * score rows, help pages, picture heights, the size hold and the text check.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenusTest
{
	// The lines of a text block, joined again where they were wrapped
	private static String text( Panel panel, int item )
	{
		// Panel.wrap breaks at spaces and trims, so joining with single spaces restores text that
		// had single spaces.
		return String.join( " ", ( String[] ) ( ( Component ) panel.items.elementAt( item ) ).content );
	}

	@Test
	public void mainMenuItemsOpenTheirScreensAndBackReturns()
	{
		MainGame game = Phone.startAtMainMenu();
		// High scores, More games, Options, Help, About, Exit
		int[][] actions = { { 3, 9 }, { 18, 8 }, { 7, 3 }, { 13, MainGame.HELP_LIST }, { 14, 1024 }, { 202, 77 } };
		// Each pair is an action and the id of the screen it must open.
		for ( int[] action : actions )
		{
			Phone.choose( action[0] );
			assertEquals( action[1], Phone.screen().id );
			Phone.press( Phone.RIGHT_SOFT );
			assertSame( game.mainMenu, Phone.screen() );
		}
	}

	@Test
	public void panelKeysWrapTheFocusStepChoicesAndFollowSoftKeys()
	{
		MainGame game = Phone.startAtMainMenu();
		Panel menu = game.mainMenu;
		// build puts the focus back on the first item, Play (12).
		menu.build();
		// Up from the first item wraps to the last one, Exit (202).
		Phone.press( Phone.UP );
		assertEquals( 202, menu.getFocused().extra );
		Phone.press( Phone.DOWN );
		assertEquals( 12, menu.getFocused().extra );

		// A soft key without a panel reports its action and stays
		game.setScreen( game.createScreen( 1, menu ) );
		// The left key holds no panel, so screen 1 stays shown.
		Phone.press( Phone.LEFT_SOFT );
		assertEquals( 1, Phone.screen().id );
		Phone.press( Phone.RIGHT_SOFT );
		assertSame( menu, Phone.screen() );

		// Choices step both ways and wrap: the sound mode goes music, effects, both
		Phone.choose( 7 );
		// Down moves to the item whose steps change save byte 2.
		Phone.press( Phone.DOWN );
		int mode = GameCanvas.getSaveByte( 2 );
		Phone.press( Phone.RIGHT );
		// Stepping wraps: for example, mode 2 goes to 0.
		assertEquals( ( mode + 1 ) % 3, GameCanvas.getSaveByte( 2 ) );
		// Two steps left from mode + 1 give mode + 2 modulo 3; for example, from mode 0: 1, then
		// 0, then 2.
		Phone.press( Phone.LEFT, Phone.LEFT );
		assertEquals( ( mode + 2 ) % 3, GameCanvas.getSaveByte( 2 ) );
		Phone.press( Phone.RIGHT_SOFT );
	}

	@Test
	public void optionsApplyAtOnceAndBackSaves() throws Exception
	{
		MainGame game = Phone.startAtMainMenu();
		Phone.choose( 7 );
		Panel options = Phone.screen();
		assertEquals( 3, options.items.size() );
		// Left on the first item sets save byte 1 to 0, and no player is left current.
		Phone.press( Phone.LEFT );
		assertEquals( 0, GameCanvas.getSaveByte( 1 ) );
		assertEquals( -1, SoundPlayer.currentPlayer );

		// The third item steps the language; the texts reload at once while the screen stays.
		Phone.press( Phone.DOWN, Phone.DOWN, Phone.RIGHT );
		assertEquals( "zh", GameCanvas.languageTable[GameCanvas.languageIndex] );
		assertEquals( "\u8bbe\u7f6e", GameCanvas.stringTable[3] );
		assertSame( options, Phone.screen() );

		Phone.press( Phone.RIGHT_SOFT );
		assertSame( game.mainMenu, Phone.screen() );
		RecordStore store = RecordStore.openRecordStore( "op", false );
		byte[] record = store.getRecord( 1 );
		store.closeRecordStore();
		// Record byte 1 holds the left press's 0, and byte 3 holds language index 1, "zh".
		assertEquals( 0, record[1] );
		assertEquals( 1, record[3] );

		// The language item is offered outside a game only
		GameCanvas.session = new GameSession();
		assertEquals( 2, game.createScreen( 3, game.mainMenu ).items.size() );
		// The session is cleared so later tests start outside a game.
		GameCanvas.session = null;
	}

	@Test
	public void highScoresShowFiveRowsAndIgnoreFire()
	{
		MainGame game = Phone.startAtMainMenu();
		GameCanvas.enterScore( 70 );
		Phone.choose( 3 );
		Panel scores = Phone.screen();
		assertEquals( 9, scores.id );
		// One header plus five rows gives six items; the entered 70 heads the list.
		assertEquals( 6, scores.items.size() );
		Component first = ( Component ) scores.items.elementAt( 1 );
		assertEquals( 9, first.type );
		assertEquals( "70", ( ( String[] ) first.content )[1] );
		// The index holds the score's right edge, which is positive.
		assertTrue( first.getIndex() > 0 );

		// No item is focused, so fire and the 5, 4 and 6 keys change nothing.
		Phone.press( Phone.FIRE, '5', '4', '6' );
		assertSame( scores, Phone.screen() );
		Phone.press( Phone.RIGHT_SOFT );
		assertSame( game.mainMenu, Phone.screen() );
	}

	@Test
	public void helpListsFourPagesAndAboutShowsTheStudio()
	{
		MainGame game = Phone.startAtMainMenu();
		String[] firstLines = { "Catch the falling stars with your basket.", "Controls:",
			"Each star scores 10 points times the level number.", "Stars fall faster on every level." };
		GameCanvas.languageIndex = 0;
		// Language 0 is loaded so the first lines compare in English.
		GameCanvas.loadTexts();
		Phone.choose( 13 );
		Panel help = Phone.screen();
		for ( int page = 0; page < 4; page++ )
		{
			// HELP_PAGE + page opens screen 14 + page, each built with id 1024.
			Phone.choose( MainGame.HELP_PAGE + page );
			assertEquals( "page " + page, 1024, Phone.screen().id );
			assertEquals( firstLines[page], text( Phone.screen(), 0 ) );
			Phone.press( Phone.RIGHT_SOFT );
			assertSame( help, Phone.screen() );
		}
		// The Chinese page, with the line the code puts in
		GameCanvas.languageIndex = 1;
		GameCanvas.loadTexts();
		Phone.choose( MainGame.HELP_PAGE + 1 );
		assertEquals( "79\u952e\u53ef\u79fb\u52a8\u3002", text( Phone.screen(), 1 ) );
		// Two backs: from the page to the help list, then to the main menu.
		Phone.press( Phone.RIGHT_SOFT, Phone.RIGHT_SOFT );

		Phone.choose( 14 );
		assertTrue( text( Phone.screen(), 0 ).contains( "support@mail.example" ) );
		Phone.press( Phone.RIGHT_SOFT );
		assertSame( game.mainMenu, Phone.screen() );
	}

	// A header line adds to a picture item's height as it does to a text's
	@Test
	public void headerAddsItsLineToAPictureItem()
	{
		Phone.start();
		Image picture = Image.createImage( 10, 20 );
		for ( int type = 0; type <= 4; type += 4 )
		{
			Component item = new Component( type, null, picture );
			item.header = 4;
			// For example, a line height of 16 gives 16 + 2 + 20 = 38.
			assertEquals( "type " + type, Integrity.lineHeight() + 2 + 20, item.getHeight() );
		}
	}

	@Test
	public void landscapeWarningHoldsTheLoopUntilAnotherSize()
	{
		MainGame game = Phone.startAtMainMenu();
		game.mainMenu.build();
		// At 176 by 240 the loop holds: the key stays pending and the focus stays on Play.
		game.sizeChanged( 176, 240 );
		game.keyPressed( Phone.DOWN );
		Phone.sleep( 300 );
		assertEquals( Phone.DOWN, game.pendingKeyCode );
		assertEquals( 12, game.mainMenu.getFocused().extra );

		// Square again, the loop takes the pending key and down moves the focus to high scores
		// (3).
		game.sizeChanged( 176, 176 );
		Phone.waitFor( "the key to be taken", () -> game.pendingKeyCode == 0 );
		// Gives the loop time to apply the taken key.
		Phone.sleep( 150 );
		assertEquals( 3, game.mainMenu.getFocused().extra );
	}

	@Test
	public void recordsComeBackAfterARestart()
	{
		MainGame game = Phone.startAtMainMenu();
		GameCanvas.enterScore( 90 );
		GameCanvas.savedLevel = 4;
		long createdAt = Settings.createdAt;
		int firstKeyTime = Settings.firstKeyTime, keyRandom = Settings.keyRandom;
		byte language = GameCanvas.languageIndex;
		game.saveGame();

		// Clearing the values shows that loadRecords puts them back.
		GameCanvas.topScores[0] = 0;
		GameCanvas.savedLevel = 0;
		Settings.createdAt = Settings.firstKeyTime = Settings.keyRandom = 0;
		GameCanvas.languageIndex = -1;
		game.loadRecords();
		assertEquals( 90, GameCanvas.topScores[0] );
		assertEquals( 4, GameCanvas.savedLevel );
		assertEquals( createdAt, Settings.createdAt );
		assertEquals( firstKeyTime, Settings.firstKeyTime );
		assertEquals( keyRandom, Settings.keyRandom );
		assertEquals( language, GameCanvas.languageIndex );

		// The volume waits for the sound prompt, as on a later start
		game.setScreen( game.createScreen( 10, game.mainMenu ) );
		// The left soft key answers the sound prompt on screen 10.
		Phone.press( Phone.LEFT_SOFT );
	}

	@Test
	public void integrityPassesWithTheTextsLoaded()
	{
		MainGame game = Phone.startAtMainMenu();
		Integrity.verify( MainGame.class );
		// verify found the texts, so it did not call GameHost.quit, which would set loopState to
		// -1.
		assertEquals( 3, game.loopState );
	}
}
