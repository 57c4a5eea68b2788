/*
 * Checks that Exit (action 202) opens confirmation screen 77 and that its left soft key ends the
 * program.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitAsksForConfirmationThenEndsTheProgram()
	{
		MainGame game = Phone.startAtMainMenu();
		Phone.choose( 202 );
		assertEquals( 77, Phone.screen().id );
		game.keyPressed( Phone.LEFT_SOFT );
		Phone.waitForEnd();
	}
}
