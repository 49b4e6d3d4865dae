import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer
{
	Player player;
	String resourcePath;
	//============================================================
	public MusicPlayer()
	{
		player = null;
		resourcePath = "/theme.mid";
	}
	//============================================================
	public final void stopMusic()
	{
		// Calling this with no player loaded throws inside the try and is ignored.
		try
		{
			player.stop();
			player.close();
			player = null;
			System.gc();
		}
		catch(Exception e) { }
	}
	//============================================================
	public final void loadMusic()
	{
		//check resource loaded correctly
		InputStream in = null;
		try
		{
			if(null == (in = this.getClass().getResourceAsStream(resourcePath))) { return; }

			// Loading failures leave player null; the input stream is handed to the player, and
			// closed here only if no player takes it.
			player = Manager.createPlayer(in, "audio/midi");
		}
		catch(Exception e) { try { in.close(); } catch(Exception e2) { } }
	}
	//============================================================
	public final void playMusic()
	{
		try
		{
			if(null == player) { loadMusic(); }
			// If loading failed, player is still null and start throws, which is swallowed, so
			// music simply does not play.
			player.start();
		}
		catch(Exception e) { }
	}
	//============================================================
}
