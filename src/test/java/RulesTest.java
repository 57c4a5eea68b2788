/*
 * Builds GameSession objects on a 176 by 176 field and steps them frame by frame, and calls the
 * static helpers of GameCanvas, SoundPlayer and Settings directly. After each test cheatsOff
 * clears the static cheat flag, so it can't leak into another test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;

// The game's rules, checked without the emulator
public class RulesTest
{
	private static GameSession session( int level )
	{
		// Set before start(), so the session starts on the 176-pixel field that the edge test
		// expects.
		GameCanvas.SCREEN_WIDTH = 176;
		GameCanvas.SCREEN_HEIGHT = 176;
		GameSession session = new GameSession();
		session.start( level );
		return session;
	}

	// Drops a star from the top, over the basket or clear of it, and runs frames until it lands;
	// true when the game has ended
	private static boolean land( GameSession session, boolean onBasket )
	{
		session.starX = onBasket ? session.basketX : 0;
		session.starY = 0;
		// step() returns true when the game ends; starY back at 0 after a step means the star
		// landed and a new one starts. After 200 frames the test fails.
		for ( int i = 0; i < 200; i++ )
		{
			if ( session.step() )
				return true;
			if ( session.starY == 0 )
				return false;
		}
		throw new AssertionError( "the star never landed" );
	}

	@After
	public void cheatsOff()
	{
		GameSession.cheatsOn = false;
	}

	@Test
	public void catchesScoreByLevelAndMissesCostLives()
	{
		GameSession session = session( 1 );
		assertFalse( land( session, true ) );
		// One catch at level 1 scores 10 × (1 + 1) = 20, and lives stay at 3.
		assertEquals( 20, session.score );
		assertEquals( 1, session.caught );
		assertEquals( 3, session.lives );

		assertFalse( land( session, false ) );
		assertEquals( 2, session.lives );
		assertEquals( 20, session.score );

		GameSession.cheatsOn = true;
		// With cheats on, a miss keeps lives at 2.
		assertFalse( land( session, false ) );
		assertEquals( 2, session.lives );
	}

	@Test
	public void levelCompletesAfterItsCatchesAndThreeMissesEndTheGame()
	{
		GameSession session = session( 1 );
		// Level 1 needs 15 catches: the first 14 return false, and the 15th ends the game with
		// result 8.
		assertEquals( 15, session.target() );
		for ( int i = 1; i < 15; i++ )
			assertFalse( land( session, true ) );
		assertTrue( land( session, true ) );
		assertEquals( 8, GameSession.result );
		assertFalse( GameSession.active );

		session = session( 0 );
		// A level 0 session starts with three lives, so the third miss ends it with a result other
		// than 8.
		assertFalse( land( session, false ) );
		assertFalse( land( session, false ) );
		assertTrue( land( session, false ) );
		assertNotEquals( 8, GameSession.result );
		assertFalse( GameSession.active );
	}

	@Test
	public void starsFallFasterOnLaterLevels()
	{
		assertTrue( session( 2 ).speed > session( 0 ).speed );
	}

	@Test
	public void keysMoveTheBasketWhileHeldAndItStopsAtTheEdges()
	{
		GameSession session = session( 0 );
		// Each pair is a key code and the direction it sets: '7', '4' and LEFT give -1, and '9',
		// '6' and RIGHT give 1. Each release sets 0 again.
		int[][] keys = { { '7', -1 }, { '4', -1 }, { -3, -1 }, { '9', 1 }, { '6', 1 }, { -4, 1 } };
		for ( int[] key : keys )
		{
			session.keyPressed( key[0] );
			assertEquals( key[1], session.direction );
			session.keyReleased( key[0] );
			assertEquals( 0, session.direction );
		}
		session.keyPressed( '9' );
		// Sixty frames held right must stop at 176 - BASKET_WIDTH, not past the edge.
		for ( int i = 0; i < 60; i++ )
			session.step();
		assertEquals( 176 - GameSession.BASKET_WIDTH, session.basketX );
	}

	@Test
	public void topScoresStayInOrderAndKeepFive()
	{
		GameCanvas.topScores = new int[5];
		GameCanvas.topScoreNames = new String[5];
		// The first score, 30, goes in with name "A"; the later entries push it down to index 3
		// with its name, and 10, 5 and 0 fall off the five.
		GameCanvas.enterScore( 30 );
		GameCanvas.topScoreNames[0] = "A";
		int[] scores = { 50, 10, 40, 20, 60, 5, 0 };
		for ( int score : scores )
			GameCanvas.enterScore( score );
		assertArrayEquals( new int[]{ 60, 50, 40, 30, 20 }, GameCanvas.topScores );
		assertEquals( "A", GameCanvas.topScoreNames[3] );
	}

	// A tone entry (type 5) has no player, but its ids and closing short are read, so the entry
	// after it still maps its ids
	@Test
	public void soundTableReadsPastAToneEntry() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		// The table holds two entries, and getSoundIndex maps each listed id to its entry's
		// position, so id 3 gives 0 and id 5 gives 1.
		out.writeShort( 2 );
		out.writeByte( 5 );
		out.writeByte( 60 );
		out.writeShort( 200 );
		out.writeByte( 100 );
		out.writeShort( 1 );
		out.writeByte( 3 );
		out.writeShort( 0 );
		// A sound of one byte whose mime type index (99) is unknown, so it gets no player either
		out.writeByte( 4 );
		out.writeShort( 1 );
		out.write( new byte[]{ 0, 99 } );
		out.writeShort( 1 );
		out.writeByte( 5 );
		out.writeShort( 0 );
		SoundPlayer.detectPlatform();
		SoundPlayer.loadSounds( new DataInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ) );
		assertEquals( 0, SoundPlayer.getSoundIndex()[3] );
		assertEquals( 1, SoundPlayer.getSoundIndex()[5] );
	}

	@Test
	public void communityUrlCarriesTheValuesAsQueryParameters()
	{
		Settings.communityURL = null;
		// With no base URL there is no community URL.
		assertNull( Settings.getCommunityUrl( 3, "en" ) );

		Settings.createdAt = 1234567890123L;
		Settings.firstKeyTime = -5;
		Settings.keyRandom = 42;
		Settings.communityURL = "http://community.example/play";
		// Values follow in a fixed order; the language is form-encoded, so its space becomes + and
		// its slash %2F, and -5 keeps its sign.
		assertEquals( "http://community.example/play?count=3&lang=zh+TW%2F2&created=1234567890123&first=-5&key=42",
			Settings.getCommunityUrl( 3, "zh TW/2" ) );
		Settings.communityURL = "http://community.example/play?from=game";
		// A base that already has a query gets the values joined with & instead of ?.
		assertTrue( Settings.getCommunityUrl( 0, "en" ).startsWith( "http://community.example/play?from=game&count=0&" ) );
	}
}
