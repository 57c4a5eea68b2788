import javax.microedition.lcdui.Font;

// Text drawing with the game's fonts, and the check made after a language's texts load.
public final class Integrity
{
	// Font ids: 0 menu items, 1 bold lines and headers, 2 body text
	private static final Font[] fonts = {
		Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM ),
		Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM ),
		Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL )
	};

	public static Font getFont( int id )
	{
		return fonts[id];
	}

	public static void drawText( int font, String text, int x, int y, int anchor )
	{
		if ( text == null )
			return;
		GameHost.graphics.setColor( 0 );
		GameHost.graphics.setFont( fonts[font] );
		GameHost.graphics.drawString( text, x, y, anchor );
	}

	// The height of one line of any of the fonts
	public static int lineHeight()
	{
		return fonts[1].getHeight();
	}

	// A header is one bold line
	public static int getHeaderHeight()
	{
		return lineHeight();
	}

	// Ends the program unless the texts of the owner's current language were loaded
	public static void verify( Class owner )
	{
		if ( GameCanvas.stringTable == null || owner.getResourceAsStream(
				"/text__" + GameCanvas.languageTable[GameCanvas.languageIndex] + ".txt" ) == null )
			GameHost.quit();
	}
}
