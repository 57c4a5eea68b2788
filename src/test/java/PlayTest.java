/*
 * Drives whole games through the headless emulator, which all tests share along with its static
 * state. Each test starts at the main menu, and play() fires the item with action 12, then waits
 * for loop state 5 with an active session. quit() leaves through the pause menu and checks that
 * the session was cleared. Every test ends back on the main menu, so the next one can start from
 * there.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest
{
	/**
	 * The wait makes sure the static session exists and play has begun before the caller reads or
	 * changes its fields.
	 */
	private static GameSession play( MainGame game )
	{
		Phone.choose( 12 );
		Phone.waitFor( "play", () -> game.loopState == 5 && GameSession.active );
		return GameCanvas.session;
	}

	// Pauses and leaves the game through the pause menu's Main menu and its confirmation
	private static void quit( MainGame game )
	{
		Phone.press( Phone.LEFT_SOFT );
		Phone.waitFor( "the pause menu", () -> Phone.screen().id == 6 );
		// Action 5 opens screen 2, the confirmation, whose left soft key ends the game.
		Phone.choose( 5 );
		assertEquals( 2, Phone.screen().id );
		Phone.press( Phone.LEFT_SOFT );
		assertSame( game.mainMenu, Phone.screen() );
		assertNull( GameCanvas.session );
	}

	/**
	 * Turns a sound id into the player index loaded for it, which is the value currentPlayer holds
	 * while that sound plays.
	 */
	private static int sound( int id )
	{
		return SoundPlayer.getSoundIndex()[id];
	}

	// Puts the star just above the bottom, over the basket or clear of it
	private static void drop( GameSession session, boolean onBasket )
	{
		// Clear of the basket means the side away from it: a basket right of x 80 puts the star at
		// 0, otherwise at SCREEN_WIDTH - 8, which is 168 on a 176-pixel screen.
		session.starX = onBasket ? session.basketX : ( session.basketX > 80 ? 0 : GameCanvas.SCREEN_WIDTH - 8 );
		// Forty pixels above the bottom, the star lands soon, so the waits stay short.
		session.starY = GameCanvas.SCREEN_HEIGHT - 40;
	}

	@Test
	public void playMovesTheBasketScoresAndSounds()
	{
		MainGame game = Phone.startAtMainMenu();
		GameSession session = play( game );
		assertEquals( 1, game.state );
		assertEquals( GameCanvas.savedLevel, session.level );
		Phone.waitFor( "the game music", () -> SoundPlayer.currentPlayer == sound( GameCanvas.GAME_MUSIC ) );

		int x = session.basketX;
		// Holding '9' moves the basket right and LEFT moves it left, so the waits need more than 8
		// pixels right and then any step left of the start.
		game.keyPressed( '9' );
		Phone.waitFor( "the basket to move right", () -> session.basketX > x + 8 );
		game.keyReleased( '9' );
		game.keyPressed( Phone.LEFT );
		Phone.waitFor( "the basket to move left", () -> session.basketX < x );
		game.keyReleased( Phone.LEFT );
		int stopped = session.basketX;
		// The basket must not move for 200 ms, so releasing the key stops it.
		Phone.sleep( 200 );
		assertEquals( stopped, session.basketX );

		drop( session, true );
		// A catch adds 10 × (level + 1), so one catch at level 1 scores 20.
		Phone.waitFor( "a catch", () -> session.score == 10 * ( session.level + 1 ) );
		Phone.waitFor( "the catch effect", () -> SoundPlayer.currentPlayer == sound( GameSession.SOUND_CATCH ) );
		quit( game );
	}

	@Test
	public void cheatCodeTogglesCheatsAndAWrongKeyStartsOver()
	{
		MainGame game = Phone.startAtMainMenu();
		// The sequence *#003 toggles cheats; '1' breaks it after *#0, and matching starts over, so
		// the keys after it leave cheats off.
		Phone.press( '*', '#', '0', '1', '0', '0', '3' );
		assertFalse( GameSession.cheatsOn );
		Phone.press( '*', '#', '0', '0', '3' );
		assertTrue( GameSession.cheatsOn );

		// A miss costs no life while cheats are on
		GameSession session = play( game );
		drop( session, false );
		// A star back near the top means the missed one has landed; the three starting lives must
		// all remain.
		Phone.waitFor( "a miss", () -> session.starY < 20 );
		assertEquals( 3, session.lives );
		Phone.press( '*', '#', '0', '0', '3' );
		assertFalse( GameSession.cheatsOn );
		quit( game );
	}

	@Test
	public void pauseMenuResumesRestartsAndEndsTheGame()
	{
		MainGame game = Phone.startAtMainMenu();
		GameSession session = play( game );

		// Key code -11 must bring up the pause menu (screen 6) in menu loop state 3, with focus on
		// action 16, which resumes play on FIRE.
		game.keyPressed( -11 );
		Phone.waitFor( "the pause menu", () -> game.loopState == 3 && Phone.screen().id == 6 );
		assertEquals( 16, Phone.screen().getFocused().extra );
		Phone.press( Phone.FIRE );
		Phone.waitFor( "play again", () -> game.loopState == 5 && game.state == 1 );
		Phone.waitFor( "the game music", () -> SoundPlayer.currentPlayer == sound( GameCanvas.GAME_MUSIC ) );

		// Hidden and shown again
		game.hideNotify();
		// Hiding and then showing the canvas must pause the game again, not let it run on.
		game.showNotify();
		Phone.waitFor( "the pause menu", () -> game.loopState == 3 && Phone.screen().id == 6 );

		// Action 17 starts a new session object at the same level, not the same one resumed.
		Phone.choose( 17 );
		Phone.waitFor( "a new game", () -> game.loopState == 5 && GameCanvas.session != session );
		assertEquals( session.level, GameCanvas.session.level );

		quit( game );
	}

	@Test
	public void gameEndsShowTheirResultAndKeepTheScore() throws Exception
	{
		MainGame game = Phone.startAtMainMenu();
		int level = GameCanvas.savedLevel;
		GameSession session = play( game );
		// One catch short of the target, so the next catch completes the level and leaves result
		// 8.
		session.caught = session.target() - 1;
		drop( session, true );
		Phone.waitFor( "the level result", () -> Phone.screen().id == 75 );
		assertEquals( 8, GameSession.result );
		assertFalse( GameSession.active );
		assertEquals( level + 1, GameCanvas.savedLevel );
		assertEquals( session.score, GameCanvas.topScores[0] );
		// Reading record 1 of store "op" checks that the new level was written at byte 7, not only
		// kept in memory.
		RecordStore store = RecordStore.openRecordStore( "op", false );
		byte[] record = store.getRecord( 1 );
		store.closeRecordStore();
		assertEquals( level + 1, record[7] );
		Phone.press( Phone.RIGHT_SOFT );
		assertSame( game.mainMenu, Phone.screen() );

		GameSession next = play( game );
		assertEquals( level + 1, next.level );
		// With one life, a single miss ends the game on screen 68, and the saved level stays as it
		// was.
		next.lives = 1;
		drop( next, false );
		Phone.waitFor( "game over", () -> Phone.screen().id == 68 );
		assertNotEquals( 8, GameSession.result );
		assertEquals( level + 1, GameCanvas.savedLevel );
		Phone.press( Phone.RIGHT_SOFT );
		assertSame( game.mainMenu, Phone.screen() );
	}

	/**
	 * Waiting before and after the call means the assertions see this sound's finished result, not
	 * one still on the thread.
	 */
	private static void playSound( int id )
	{
		Phone.waitFor( "the sound to be free", () -> !SoundPlayer.busy );
		SoundPlayer.playSound( id );
		Phone.waitFor( "the sound thread", () -> !SoundPlayer.busy );
	}

	@Test
	public void volumeAndSoundModeGateWhatPlays()
	{
		Phone.startAtMainMenu();
		Phone.waitFor( "the menu music", () -> SoundPlayer.currentPlayer == sound( 0 ) && SoundPlayer.ready );
		// Action 7 opens the settings: UP and DOWN pick the row, LEFT and RIGHT change it, and
		// save byte 1 holds the volume and byte 2 the sound mode.
		Phone.choose( 7 );

		// Effects only: the music stops and only ids over 7 play
		Phone.press( Phone.DOWN, Phone.LEFT );
		assertEquals( 1, GameCanvas.getSaveByte( 2 ) );
		assertEquals( -1, SoundPlayer.currentPlayer );
		playSound( 0 );
		assertEquals( -1, SoundPlayer.currentPlayer );
		playSound( GameSession.SOUND_CATCH );
		assertEquals( sound( GameSession.SOUND_CATCH ), SoundPlayer.currentPlayer );
		// ready stays false after an effect.
		assertFalse( SoundPlayer.ready );

		// Both: the menu music comes back and the effect is the previous player
		Phone.press( Phone.RIGHT );
		Phone.waitFor( "the menu music", () -> SoundPlayer.currentPlayer == sound( 0 ) && SoundPlayer.ready );
		// The caught effect is kept as previousPlayer once the music takes over.
		assertEquals( sound( GameSession.SOUND_CATCH ), SoundPlayer.previousPlayer );

		// Music only: an effect is dropped
		Phone.press( Phone.RIGHT );
		assertEquals( 0, GameCanvas.getSaveByte( 2 ) );
		playSound( GameSession.SOUND_MISS );
		// In music-only mode the miss effect is dropped, and the menu music stays current.
		assertEquals( sound( 0 ), SoundPlayer.currentPlayer );

		// Volume off stops the sound and holds every id
		Phone.press( Phone.UP, Phone.LEFT );
		assertEquals( 0, GameCanvas.getSaveByte( 1 ) );
		assertEquals( -1, SoundPlayer.currentPlayer );
		playSound( 0 );
		assertEquals( -1, SoundPlayer.currentPlayer );
		Phone.press( Phone.RIGHT );
		Phone.waitFor( "the menu music", () -> SoundPlayer.currentPlayer == sound( 0 ) );

		// A sound without a player frees the thread all the same
		Object player = SoundPlayer.players[sound( 0 )];
		SoundPlayer.players[sound( 0 )] = null;
		playSound( 0 );
		SoundPlayer.players[sound( 0 )] = player;
		// The right soft key leaves the settings, so the next test starts on the main menu.
		Phone.press( Phone.RIGHT_SOFT );
	}
}
