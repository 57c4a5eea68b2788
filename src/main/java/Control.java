import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A small animation: a track is a strip of square frames side by side, played from a start
// frame at a fixed rate.
public final class Control
{
	// Font id of headers
	public static int defaultFont = 1;

	// The animation strips, by track
	public static Image[] sources = new Image[1];

	// The frame each track starts from
	private static int[] startFrames = new int[1];

	// When the animations were started
	private static long startTime;

	// Time a frame is shown
	private static final int FRAME_TIME = 120;

	private final Image source;
	private int firstFrame;
	private boolean looping;
	private int flags;
	private int x, y;

	// Set when the animation needs to be painted again
	public boolean dirty;

	public Control( Image source )
	{
		this.source = source;
	}

	public static void select( int track, int frame )
	{
		startFrames[track] = frame;
	}

	public static void startAll()
	{
		startTime = System.currentTimeMillis();
	}

	public void reset()
	{
		firstFrame = 0;
		for ( int i = 0; i < sources.length; i++ )
			if ( sources[i] == source )
				firstFrame = startFrames[i];
		dirty = true;
	}

	public void setLooping( boolean looping )
	{
		this.looping = looping;
	}

	// The horizontal anchor (Graphics.LEFT, HCENTER or RIGHT) the frames are drawn with
	public void setFlags( int flags )
	{
		this.flags = flags;
	}

	public void setPosition( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	public void render()
	{
		layout( x, y );
	}

	// Draws the current frame at x, y
	public void layout( int x, int y )
	{
		if ( source == null )
			return;
		int size = source.getHeight();
		int frames = Math.max( 1, source.getWidth() / size );
		int frame = firstFrame + ( int ) ( ( System.currentTimeMillis() - startTime ) / FRAME_TIME );
		frame = looping ? frame % frames : Math.min( frame, frames - 1 );
		int anchor = ( flags & ( Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT ) ) | Graphics.TOP;
		if ( anchor == Graphics.TOP )
			anchor |= Graphics.LEFT;
		GameHost.graphics.drawRegion( source, frame * size, 0, size, size, 0, x, y, anchor );
		dirty = false;
	}

	public int contentHeight()
	{
		return source == null ? 0 : source.getHeight();
	}

	// The gap below the frames
	public int footerHeight()
	{
		return 2;
	}
}
