import java.util.Random;

// First-use values kept with the record, and the community link built from them.
public final class Settings
{
	// When the game was first created
	public static long createdAt;

	// Low 32 bits of the clock at the first key press, and a random number drawn then
	public static int firstKeyTime;
	public static int keyRandom;

	// Community address from /lang, null when there is none
	public static String communityURL;

	private static final Random random = new Random();

	// A random number of the given number of bits (1 to 32)
	public static int nextRandom( int bits )
	{
		return random.nextInt() >>> ( 32 - bits );
	}

	public static String getCommunityUrl( int transitionCount, String language )
	{
		if ( communityURL == null )
			return null;

		return communityURL + ( communityURL.indexOf( '?' ) < 0 ? '?' : '&' )
			+ "count=" + transitionCount
			+ "&lang=" + GameCanvas.urlEncode( language )
			+ "&created=" + createdAt
			+ "&first=" + firstKeyTime
			+ "&key=" + keyRandom;
	}
}
