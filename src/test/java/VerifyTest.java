/*
 * Clears the loaded texts, then expects the integrity check to end the MIDlet.
 */
import org.junit.Test;

public class VerifyTest
{
	@Test
	public void textsMissingAfterALanguageLoadEndTheProgram()
	{
		Phone.startAtMainMenu();
		GameCanvas.stringTable = null;
		Integrity.verify( MainGame.class );
		Phone.waitForEnd();
	}
}
