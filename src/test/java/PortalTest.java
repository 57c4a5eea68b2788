/*
 * Chooses more games, confirms with the left soft key, then waits for the portal request and the
 * MIDlet's end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PortalTest
{
	@Test
	public void moreGamesConfirmsThenOpensThePortalAndEnds()
	{
		MainGame game = Phone.startAtMainMenu();
		Phone.choose( 18 );
		assertEquals( 8, Phone.screen().id );
		game.keyPressed( Phone.LEFT_SOFT );
		Phone.waitForRequest( "http://portal.example/gamecms/go/jpgd" );
		Phone.waitForEnd();
	}
}
