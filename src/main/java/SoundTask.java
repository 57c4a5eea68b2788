import javax.microedition.media.Player;

// Run on the display's thread: plays the current player, then lets new sounds in.
public final class SoundTask implements Runnable
{
	public void run()
	{
		try
		{
			int pi = SoundPlayer.currentPlayer;
			if ( pi >= 0 )
				SoundPlayer.play( ( Player ) SoundPlayer.players[pi] );
		}
		finally
		{
			SoundPlayer.busy = false;
		}
	}
}
