/*
 * Runs the first start on an empty in-memory record store, then later starts on the saved record.
 * NAME_ASCENDING runs firstStart… before soundPrompt…, so the second test sees what the first one
 * wrote.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The first start must come first: the record does not exist yet
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class StartTest
{
	@Test
	public void firstStartShowsTheLanguagesAndAPickShowsTheMainMenuWithItsMusic() throws Exception
	{
		MainGame game = Phone.start();
		Panel languages = Phone.screen();
		// The first start shows the language screen (7) with two items, focused on the first.
		assertEquals( 7, languages.id );
		assertEquals( 2, languages.items.size() );
		assertSame( languages.items.elementAt( 0 ), languages.getFocused() );
		assertEquals( 0, MainGame.trackIndex );

		Phone.press( Phone.DOWN );
		assertSame( languages.items.elementAt( 1 ), languages.getFocused() );
		Phone.press( Phone.FIRE );

		assertSame( game.mainMenu, Phone.screen() );
		assertEquals( "zh", GameCanvas.languageTable[GameCanvas.languageIndex] );
		assertEquals( "\u5f00\u59cb\u6e38\u620f", GameCanvas.stringTable[4] );
		RecordStore store = RecordStore.openRecordStore( "op", false );
		// The picked language's index, 1, is written at byte 3 of record 1.
		assertEquals( 1, store.getRecord( 1 )[3] );
		store.closeRecordStore();

		Phone.waitFor( "the menu music", () -> SoundPlayer.ready
			&& SoundPlayer.currentPlayer == SoundPlayer.getSoundIndex()[0] );
		// The menu music's player must be started, not only chosen.
		assertEquals( Player.STARTED, ( ( Player ) SoundPlayer.players[SoundPlayer.currentPlayer] ).getState() );
	}

	// A later start, as run() makes it after the logo: the record is there, so the sound prompt
	private static void restart( MainGame game )
	{
		game.state = -3;
		game.onGameStart();
		assertEquals( 10, Phone.screen().id );
		// While the prompt shows, the volume reads 0; OK brings back the saved 3, and Back keeps
		// 0.
		assertEquals( 0, GameCanvas.getSaveByte( 1 ) );
	}

	@Test
	public void soundPromptOkRestoresTheSavedVolumeAndBackLeavesItOff()
	{
		MainGame game = Phone.startAtMainMenu();
		Phone.choose( 7 );
		// Volume up by two steps from 1, then Back saves
		Phone.press( Phone.RIGHT, Phone.RIGHT, Phone.RIGHT_SOFT );
		assertEquals( 3, GameCanvas.getSaveByte( 1 ) );

		restart( game );
		Phone.press( Phone.LEFT_SOFT );
		assertSame( game.mainMenu, Phone.screen() );
		assertEquals( 3, GameCanvas.getSaveByte( 1 ) );

		restart( game );
		Phone.press( Phone.RIGHT_SOFT );
		assertSame( game.mainMenu, Phone.screen() );
		assertEquals( 0, GameCanvas.getSaveByte( 1 ) );
		assertNull( GameHost.images[3] );
	}
}
