import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A menu screen: a column of components, some of them selectable, with a focus that the keys
// move and two soft keys.
public final class Panel
{
	// The canvas: it paints the hint beside the focused item
	public static GameCanvas canvas;

	// The panel that has the keys; null during play
	public static Panel focused;

	public int flags;

	public Vector items = new Vector();

	// The panel's id
	public int id;

	public int width;
	public int height;

	// Where the items are drawn from, and the anchor they are drawn with
	public int anchorX;
	public int anchorY;
	public int align = Graphics.TOP | Graphics.LEFT;

	public int columns;

	// The lowest y, from anchorY, the items may use before scrolling; 0 leaves room for the soft
	// keys
	public int maxY;

	// Soft-key labels; a content that is a Panel is shown after the key is reported
	public Component leftKey;
	public Component rightKey;

	public GameCanvas listener;

	// The item that gets the focus first, among the selectable ones; -1 for none
	private final int firstFocus;

	// Index in items of the focused item, -1 for none
	private int focus = -1;

	// Pixels the items are scrolled up by
	private int scroll;

	// width and height of the panel; firstFocus as above; top is anchorY, -1 for the default
	public Panel( int width, int height, int firstFocus, int top, int id )
	{
		this.width = width;
		this.height = height;
		this.firstFocus = firstFocus;
		// The width the screen gives up is the left margin
		anchorX = GameCanvas.SCREEN_WIDTH - width;
		anchorY = top < 0 ? 10 : top;
		this.id = id;
	}

	// A text block of stringTable[ref]; content, when given, holds its lines instead
	public Component addEntry( int font, int ref, Object content )
	{
		return addText( font, content != null ? content : wrap( font, GameCanvas.stringTable[ref] ) );
	}

	// A text block wrapped to the panel's width; '|' breaks a line
	public Component addLine( int font, String text )
	{
		return addText( font, wrap( font, text ) );
	}

	private Component addText( int font, Object lines )
	{
		Component component = new Component( 8, -1, lines );
		component.font = font;
		addComponent( component );
		return component;
	}

	// A selectable item; extra is its action
	public void addItem( Component component, int extra )
	{
		component.extra = extra;
		component.marker = 0;
		addComponent( component );
	}

	// A component that is not selectable
	public void addComponent( Component component )
	{
		component.owner = this;
		items.addElement( component );
	}

	// A selectable picture
	public Component addPicture( int font, Image picture )
	{
		Component component = new Component( 0, -1, picture );
		component.font = font;
		addItem( component, 0 );
		return component;
	}

	// Lays the items out from the top, with the focus on the first selectable item
	public void build()
	{
		focus = -1;
		scroll = 0;
		focusFirst();
	}

	// Gives this panel the keys; a focus already set stays
	public void show()
	{
		focused = this;
		if ( focus < 0 || focus >= items.size() || !isSelectable( focus ) )
			focusFirst();
	}

	private void focusFirst()
	{
		focus = -1;
		if ( firstFocus < 0 )
			return;
		for ( int i = 0, n = 0; i < items.size(); i++ )
			if ( isSelectable( i ) && n++ >= firstFocus )
			{
				focus = i;
				return;
			}
	}

	private boolean isSelectable( int i )
	{
		return ( ( Component ) items.elementAt( i ) ).marker >= 0;
	}

	public Component getFocused()
	{
		return focus < 0 ? null : ( Component ) items.elementAt( focus );
	}

	public void handleKey( int keyCode )
	{
		Component item = getFocused();
		switch ( keyCode )
		{
			case -1:
			case '2':
				moveFocus( -1 );
				break;

			case -2:
			case '8':
				moveFocus( 1 );
				break;

			case -3:
			case '4':
				stepChoice( item, -1 );
				break;

			case -4:
			case '6':
				stepChoice( item, 1 );
				break;

			case -5:
			case '5':
				if ( item != null && listener != null )
					listener.onMenuAction( item, this );
				break;

			case -6:
				pressSoftKey( leftKey );
				break;

			case -7:
				pressSoftKey( rightKey );
				break;

			default:
		}
	}

	// Moves the focus to the next selectable item, wrapping at the ends; a panel without one
	// scrolls by a line
	private void moveFocus( int step )
	{
		if ( focus < 0 )
		{
			int most = Math.max( 0, heightOf( items.size() ) - visibleHeight() );
			scroll = Math.max( 0, Math.min( most, scroll + step * Integrity.lineHeight() ) );
			return;
		}
		int n = items.size();
		for ( int i = ( focus + step + n ) % n; i != focus; i = ( i + step + n ) % n )
			if ( isSelectable( i ) )
			{
				focus = i;
				return;
			}
	}

	// Steps a choice item (one with several texts) through them, wrapping, and reports it
	private void stepChoice( Component item, int step )
	{
		if ( item == null || item.refs == null || item.refs.length < 2 )
			return;
		int n = item.refs.length;
		item.setIndex( ( item.getIndex() + step + n ) % n );
		if ( listener != null )
			listener.onMenuAction( item, this );
	}

	private void pressSoftKey( Component key )
	{
		if ( key == null )
			return;
		if ( listener != null )
			listener.onMenuAction( key, this );
		// Shown only when the action left this panel on screen
		if ( key.content instanceof Panel && canvas.currentScreen == this )
			canvas.setScreen( ( Panel ) key.content );
	}

	// The height of the first count items, gaps included
	private int heightOf( int count )
	{
		int h = 0;
		for ( int i = 0; i < count; i++ )
		{
			Component c = ( Component ) items.elementAt( i );
			h += c.top + c.getHeight();
		}
		return h;
	}

	private int visibleHeight()
	{
		return maxY > 0 ? maxY : height - anchorY - Integrity.lineHeight() - 4;
	}

	public void paint( Graphics g )
	{
		int limit = visibleHeight();

		// Scroll so that the focused item stays within maxY
		if ( focus >= 0 )
		{
			int y = heightOf( focus );
			int bottom = heightOf( focus + 1 );
			if ( bottom - scroll > limit )
				scroll = bottom - limit;
			if ( y - scroll < 0 )
				scroll = y;
		}

		g.setClip( 0, anchorY, GameCanvas.SCREEN_WIDTH, limit );
		g.translate( anchorX, anchorY - scroll );
		for ( int i = 0; i < items.size(); i++ )
		{
			Component c = ( Component ) items.elementAt( i );
			if ( i == focus )
			{
				g.setColor( 0xffe700 );
				g.fillRect( -anchorX, c.top - 1, GameCanvas.SCREEN_WIDTH, c.getHeight() + 2 );
				canvas.paintItemHint( g, align, this, c, true );
			}
			c.paint( g, align );
		}
		g.translate( -g.getTranslateX(), -g.getTranslateY() );
		g.setClip( 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT );

		paintSoftKey( leftKey, 2, Graphics.LEFT );
		paintSoftKey( rightKey, GameCanvas.SCREEN_WIDTH - 2, Graphics.RIGHT );
	}

	private void paintSoftKey( Component key, int x, int anchor )
	{
		if ( key == null )
			return;
		int y = height - 2;
		if ( key.content instanceof Image )
			GameHost.drawImage( ( Image ) key.content, x, y, anchor | Graphics.BOTTOM );
		else if ( key.refs != null )
			Integrity.drawText( 1, GameCanvas.stringTable[key.refs[0]], x, y, anchor | Graphics.BOTTOM );
	}

	// Splits text at '|' and wraps each part to the panel's width, at spaces where there are any
	private String[] wrap( int font, String text )
	{
		Font f = Integrity.getFont( font );
		Vector lines = new Vector();
		int start = 0;
		while ( start <= text.length() )
		{
			int bar = text.indexOf( '|', start );
			String part = text.substring( start, bar < 0 ? text.length() : bar );
			do
			{
				int end = part.length();
				while ( end > 1 && f.stringWidth( part.substring( 0, end ) ) > width )
					end--;
				int space = part.lastIndexOf( ' ', end );
				if ( end < part.length() && space > 0 )
					end = space;
				lines.addElement( part.substring( 0, end ) );
				part = part.substring( end ).trim();
			}
			while ( part.length() > 0 );
			if ( bar < 0 )
				break;
			start = bar + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto( result );
		return result;
	}
}
