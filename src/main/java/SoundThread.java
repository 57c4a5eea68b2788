import javax.microedition.media.Player;

// Switches the sound: stops the one playing, makes the player of the id current with its loop
// count, and has the display's thread start it.
public final class SoundThread extends Thread
{
	private final int soundId;

	public SoundThread( int soundId )
	{
		this.soundId = soundId;
	}

	public void run()
	{
		try
		{
			int pi = SoundPlayer.getSoundIndex()[soundId];
			Player player = SoundPlayer.loadSound( pi );
			SoundPlayer.stopSound( SoundPlayer.currentPlayer );
			if ( player == null )
			{
				SoundPlayer.busy = false;
				return;
			}

			SoundPlayer.previousPlayer = SoundPlayer.currentPlayer;
			SoundPlayer.currentPlayer = pi;
			SoundPlayer.applyLoop( player, soundId );

			// A sound that plays once starts from its beginning
			if ( soundId != 0 && soundId != GameCanvas.loopSoundId )
				player.setMediaTime( 0 );

			// The menu music is on only when it is the sound started
			SoundPlayer.ready = soundId == 0;

			// SoundTask plays the current player and clears busy
			SoundPlayer.runSerially();
		}
		catch ( Exception e )
		{
			SoundPlayer.busy = false;
		}
	}
}
