/*
 * Wraps a single MIDI Player. load creates it from the track at index MainCanvas.musicTrack, but
 * only when sound is on and no player exists, then prefetches it and makes it loop. start and stop
 * drive playback. release frees the player and clears the field, so the next load builds a new
 * one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer
{

	private Player player = null;
	
	/** MIDI tracks, selected by MainCanvas.musicTrack. */
	private String[] tracks = {"7s_Background.mid", "1.mid", "2.mid", "3.mid"};
	
	public MusicPlayer(){}
	
	/** Loads the selected MIDI track and sets it to loop. */
	public final void load()
	{
		if (MainCanvas.soundOn && player == null)
		try
		{
			player = Manager.createPlayer(
			this.getClass().getResourceAsStream(tracks[MainCanvas.musicTrack]), "audio/midi");
			player.realize();
			player.prefetch();
			
			Thread.sleep(40);
			// A loop count of -1 repeats indefinitely.
			player.setLoopCount(-1);
			player.setMediaTime(0);
		}
		catch (Exception e) {
			System.out.println("playMusic not loaded amr" + e);
			if (player != null)
			{
				player.close();
				player = null;
			}
		}
	}

	/** Free resources. */
	public final void release()
	{
		if (player != null)
		try
		{
			player.deallocate();
			player.close();
			player = null;
        }
		catch (Exception e)
		{
            System.out.println("playMusic exception " + e);
        }
    }

	/** Stops playback. */
	public final void stop()
	{
		try
		{
			player.stop();
        }
        catch (Exception e){}
    }

	/** Starts playback. */
    public final void start()
    {
        try
        {
            player.start();
        }
        catch (Exception e){}
    }
}
