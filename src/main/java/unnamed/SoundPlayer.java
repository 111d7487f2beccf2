/*
 * Plays MIDI tracks loaded from resources named after their index and remembers the last track and
 * loop count so that resume can restart them. It stores a two-byte sound setting, on/off and
 * volume, in a record store. The muted flag is static and is shared by every instance. Each new
 * instance replaces the static one that is registered as listener on new players.
 */
package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class SoundPlayer implements javax.microedition.media.PlayerListener
{

	private Player player = null;
	private VolumeControl volumeControl = null;

	private static final String[] soundTypes = new String[] {
		"audio/midi",
		"audio/midi",
		"audio/midi" ,
		"audio/midi" ,
		"audio/midi" ,
		"audio/midi" ,
		"audio/midi"};

	private static SoundPlayer instance; 

	private int track, volume, loops;
	private static boolean muted;

	public SoundPlayer()
	{
	       	instance=this;
		 volume=100;
		 track=-1;
		 loops=-1;		
		 muted=false;
	}

	/**
	 * Steps the player down from started to prefetched, then closes it; any error is ignored and
	 * leaves player as it was.
	 */
	public final void stop()
	{
		try 
		{
			if(player != null)
			{  
				if(player.getState() == Player.STARTED)
					player.stop();

				if(player.getState() == Player.PREFETCHED)
					player.deallocate();

				player.close();
				player = null;
				volumeControl=null;
			}
		} 
		catch(Exception e) {}
	}
	
	public final void resetVolume()
	{
		volume=100;
		if (volumeControl != null) volumeControl.setLevel(volume);
	}	

	/**
	 * track and loops are stored even when index is -1 or sound is muted, so a later resume can
	 * use them. Index 3 loads "/3.mid". The volume is applied only after the player has started.
	 */
	public final void play(int index, int loops)
	{
		track=index;
		this.loops=loops;
		if (index == -1) return;
		if(muted) return;

		stop();

		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream("/" + index + ".mid"),"audio/midi");
			  
			if(player.getState() == Player.UNREALIZED) player.realize();
			if(player.getState() == Player.REALIZED) player.prefetch();
			player.addPlayerListener(instance);
			player.setLoopCount(loops);
			player.start();
			volumeControl=null;
			volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
			volumeControl.setLevel(volume);
		} 
		catch(Exception e) 
		{
			System.out.println("sound:"+e.toString());
		}
	}

	public final void playerUpdate(Player p, String event, Object arg) {}

	public final void setMuted(boolean value) 
	{
		muted = value;
		if(muted) stop();
	}
	
	public final void reset()
	{
		track=-1;
		loops=-1;
		stop();
	}
	
	public final void resume()
	{
       		// Only a track playing in an endless loop, with loop count -1, is restarted; after
       		// reset, track is -1 and play returns early.
       		if (loops == -1) play(track,loops);
	}
  
    /**
     * Reads record 1 when write is false and the store already holds a record. Otherwise the store
     * is deleted, recreated and given one two-byte record. The finally block applies whatever
     * settings holds, even when the store fails. A first byte of 1 turns sound on with the stored
     * volume; any other value mutes it and sets the volume to 0.
     */
    public final void syncSettings(boolean write, int soundSetting)
    {
        byte settings[] = {0,0};
	// For example, soundSetting -1 gives {1, 5} unless a record is read over it.
	if (soundSetting == -1) {settings[0]=1; settings[1]=5;}
	else { settings[0]=(byte)soundSetting; settings[1]=(byte)volume;}

	try
	{
		String name = "setting";

		RecordStore recordStore = null; 
	
		recordStore = RecordStore.openRecordStore(name, true);

		// On a store with no records the next ID is 1, so nextRecordID - 1 == 0 means the store is
		// empty.
		int nextRecordID = recordStore.getNextRecordID();
		
		if (!write && nextRecordID-1 != 0) 
		{
			recordStore.getRecord(1, settings, 0);
			recordStore.closeRecordStore();
		} 
		else 
		{
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore(name);
			recordStore = RecordStore.openRecordStore(name, true);

			// On a fresh store the default {1, 100} is written, whatever soundSetting was.
			if (nextRecordID-1==0) 
			{ 
			settings[0]=1;
			settings[1]=100;
			}

			recordStore.addRecord(settings, 0, 2);
			recordStore.closeRecordStore();
		}
	} 	
	
	catch (Exception e) 
	{
	}
        finally 
	{ 
		if (settings[0] == 1) { setMuted(false); volume=settings[1];}
		else {setMuted(true); volume=0; settings[1]=0;}
 	}
    } 

}
