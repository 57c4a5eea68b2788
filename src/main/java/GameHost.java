import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The resources handed to the game canvas: the shared graphics and display, the pictures,
// the reading of pictures and string lists, and the end of the program.
public final class GameHost
{
	// Graphics of the paint in progress; everything draws through it
	public static Graphics graphics;

	public static Display display;

	// 0 the title, 3 the sound prompt picture, 5 the language screen's footer, 41 its soft key
	public static Image[] images = new Image[42];

	// True when the sound pack gave at least one player
	public static boolean audioAvailable;

	public static void drawImage( Image image, int x, int y, int anchor )
	{
		if ( image != null )
			graphics.drawImage( image, x, y, anchor );
	}

	// Draws picture images[id] whole
	public static void drawBar( int id, int x, int y, int anchor )
	{
		drawImage( images[id], x, y, anchor );
	}

	// Draws strip 'strip' of the 'strips' equal strips of picture images[id], 'width' pixels of
	// it (the whole strip when width is 0 or less)
	public static void drawBar( int id, int x, int y, int anchor, int strips, int strip, int width )
	{
		Image image = images[id];
		if ( image == null )
			return;
		int h = image.getHeight() / strips;
		int w = ( width > 0 && width < image.getWidth() ) ? width : image.getWidth();
		graphics.drawRegion( image, 0, strip * h, w, h, 0, x, y, anchor );
	}

	public static int barHeight( int id )
	{
		return getImageHeight( id );
	}

	public static int getImageHeight( int id )
	{
		return images[id] == null ? 0 : images[id].getHeight();
	}

	// Reads a whole PNG from the stream; a slot of 0 or more keeps it in images[]
	public static Image loadImage( DataInputStream dis, int slot ) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ( ( n = dis.read( buffer ) ) > 0 )
			bytes.write( buffer, 0, n );

		Image image = Image.createImage( bytes.toByteArray(), 0, bytes.size() );
		if ( slot >= 0 )
			images[slot] = image;
		return image;
	}

	// A language picture
	public static Image loadPicture( DataInputStream dis ) throws IOException
	{
		return loadImage( dis, -1 );
	}

	// The language list: a short count, then that many UTF strings, as in the text tables
	public static String[] readStrings( DataInputStream dis ) throws IOException
	{
		return GameCanvas.readStringArray( dis );
	}

	// Ends the game loop; its cleanup stops the sound and destroys the MIDlet
	public static void quit()
	{
		GameCanvas.instance.loopState = -1;
	}

	public void finish()
	{
		quit();
	}
}
