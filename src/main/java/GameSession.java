import java.util.Random;

import javax.microedition.lcdui.Graphics;

// The game: a basket moves along the bottom of the screen and catches the stars that fall from
// the top. A caught star scores, a missed one costs one of three lives; the level is complete
// after 10 + 5 x level catches.
public final class GameSession
{
	// Graphics of the paint in progress
	public static Graphics graphics;

	public static boolean cheatsOn;

	// True while a game runs
	public static boolean active;

	// How the last game ended: 8 for a completed level, 0 for game over
	public static int result;

	// Effects of a catch and a miss
	static final int SOUND_CATCH = 8;
	static final int SOUND_MISS = 9;

	// Time of one frame
	static final int FRAME_TIME = 50;

	static final int BASKET_WIDTH = 30;
	static final int BASKET_HEIGHT = 8;
	static final int STAR_SIZE = 8;

	private final Random random = new Random();

	int level;
	int score;
	int lives;
	int caught;

	// Left edge of the basket, and its step per frame: -1, 0 or 1
	int basketX;
	int direction;

	// The falling star: its left edge, its top and its speed in pixels per frame
	int starX;
	int starY;
	int speed;

	// When the current frame began; 0 while paused
	private long frameStart;

	public void start( int level )
	{
		this.level = level;
		score = 0;
		lives = 3;
		caught = 0;
		direction = 0;
		basketX = ( GameCanvas.SCREEN_WIDTH - BASKET_WIDTH ) / 2;
		speed = 3 + level;
		dropStar();
		active = true;
		frameStart = System.currentTimeMillis();
		SoundPlayer.playSound( GameCanvas.GAME_MUSIC );
	}

	// Catches needed to complete the level
	int target()
	{
		return 10 + 5 * level;
	}

	private void dropStar()
	{
		starX = random.nextInt( GameCanvas.SCREEN_WIDTH - STAR_SIZE );
		starY = 0;
	}

	// One frame; true when the game has ended
	public boolean update()
	{
		if ( step() )
			return true;

		GameCanvas.instance.repaintNow();

		// Wait out the rest of the frame
		long wait = FRAME_TIME - ( System.currentTimeMillis() - frameStart );
		if ( wait > 0 )
		{
			try
			{
				Thread.sleep( wait );
			}
			catch ( InterruptedException e )
			{
			}
		}
		frameStart = System.currentTimeMillis();
		return false;
	}

	// Moves the basket and the star and settles a catch or a miss; true when the game has ended
	boolean step()
	{
		basketX = Math.max( 0, Math.min( GameCanvas.SCREEN_WIDTH - BASKET_WIDTH, basketX + direction * 4 ) );
		starY += speed;

		int basketY = GameCanvas.SCREEN_HEIGHT - BASKET_HEIGHT - 4;
		if ( starY + STAR_SIZE < basketY )
			return false;

		if ( starX + STAR_SIZE > basketX && starX < basketX + BASKET_WIDTH )
		{
			score += 10 * ( level + 1 );
			caught++;
			SoundPlayer.playSound( SOUND_CATCH );
			if ( caught >= target() )
				return end( 8 );
		}
		else
		{
			SoundPlayer.playSound( SOUND_MISS );
			if ( !cheatsOn && --lives <= 0 )
				return end( 0 );
		}
		dropStar();
		return false;
	}

	private boolean end( int result )
	{
		GameSession.result = result;
		active = false;
		return true;
	}

	public void paint()
	{
		Graphics g = graphics;
		g.setColor( 0x000030 );
		g.fillRect( 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT );

		g.setColor( 0xffe700 );
		g.fillRect( starX, starY, STAR_SIZE, STAR_SIZE );

		g.setColor( 0xc08040 );
		g.fillRect( basketX, GameCanvas.SCREEN_HEIGHT - BASKET_HEIGHT - 4, BASKET_WIDTH, BASKET_HEIGHT );

		g.setColor( 0xffffff );
		g.setFont( Integrity.getFont( 2 ) );
		String[] texts = GameCanvas.stringTable;
		g.drawString( texts[72] + " " + score, 2, 2, Graphics.TOP | Graphics.LEFT );
		g.drawString( texts[76] + " " + lives, GameCanvas.SCREEN_WIDTH - 2, 2, Graphics.TOP | Graphics.RIGHT );
		g.drawString( texts[73] + " " + ( level + 1 ), GameCanvas.SCREEN_WIDTH >> 1, 2, Graphics.TOP | Graphics.HCENTER );
	}

	public void keyPressed( int keyCode )
	{
		if ( keyCode == '7' || keyCode == '4' || keyCode == -3 )
			direction = -1;
		else if ( keyCode == '9' || keyCode == '6' || keyCode == -4 )
			direction = 1;
	}

	public void keyReleased( int keyCode )
	{
		direction = 0;
	}

	// Stops the frame clock
	public void pause()
	{
		direction = 0;
		frameStart = 0;
	}

	// Starts the frame clock again
	public void resume()
	{
		frameStart = System.currentTimeMillis();
	}

	public void dispose()
	{
		active = false;
	}
}
