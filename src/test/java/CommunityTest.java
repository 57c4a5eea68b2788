/*
 * Sets a community address, then checks that item 59 opens a screen with flags 256, that back
 * returns to the main menu, and that the left soft key requests the built link and ends the
 * program.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CommunityTest
{
	@Test
	public void communityItemShowsItsScreenAndOkOpensTheLink()
	{
		MainGame game = Phone.startAtMainMenu();
		// The headless start has no JAD to name the address
		assertNull( Settings.communityURL );
		Settings.communityURL = "http://community.example/play";
		game.setScreen( game.createScreen( 4, null ) );

		Phone.choose( 59 );
		assertEquals( 256, Phone.screen().flags );
		Phone.press( Phone.RIGHT_SOFT );
		assertSame( game.mainMenu, Phone.screen() );
		Phone.choose( 59 );
		game.keyPressed( Phone.LEFT_SOFT );
		Phone.waitForRequest( "http://community.example/play?count=0&lang=en&created=" + Settings.createdAt );
		Phone.waitForEnd();
	}
}
