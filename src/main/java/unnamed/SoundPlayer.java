/*
 * Wraps one MMAPI Player at a time. load releases any previous player, creates one from a class
 * resource as MIDI, WAV or AMR, realizes and prefetches it, and fetches its volume control. play
 * applies the stored volume and loop count and starts it; release stops, closes and drops it.
 * Errors are swallowed, and a failed create turns playback off until a later load succeeds.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

//
//  Class  SoundPlayer
//  Manages sound- or music playback
//  Types: 0 == MIDI, 1 == WAV, 2 == AMR


public final class SoundPlayer {
    
	public VolumeControl volumeControl;
	/**
	 * Level from 0 to 100, applied on each play; 50 at construction, then replaced by load's
	 * per-type default while volumeSet is false.
	 */
	private int volume;
    private boolean volumeSet = false;
    private boolean enabled = true;
    private Player player;


    public SoundPlayer() {
    volume = 50;
    	}


    public final void load(String resource, byte type) {

        if (player != null)
        	{
        	release(); // sounds geladen
        	}

        try 
        	{
        		switch (type) 
        		{

        		case 0:
        			if (!volumeSet)
        				volume = 40;
        			// A type other than 0, 1 or 2 creates no player, so the null check below
        			// returns early.
        			player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
        			break;

        		case 1:
        			if (!volumeSet)
        				volume = 100;
        			player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/x-wav");
        			break;

        		case 2:
        			if (!volumeSet)
        				volume = 100;
        			player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/amr");
        			break;

        		} // switch
        		enabled = true;

        	} // try 
        
        catch (Exception e) 
        {
        	enabled = false;
        } // catch

        // nothing was loaded
        if (player == null)
        	return;

        try 
	        { player.realize(); // realize() and prefetch is some work in some phones:
	        }
        	catch (MediaException exmp) 
        	{ }
        
        try 
        	{ player.prefetch(); // try to removde lag by prefetching the sound
	        }
        	catch (MediaException exmp)
	        { }
        	
        // Stays null if the player offers no volume control; play checks for this.
        volumeControl = (VolumeControl) player.getControl("VolumeControl");

    } // end 	load(String, byte)





    public final boolean isPrefetched() {
        // Needs a loaded player, because player is read without a null check.
        if (player.getState() == Player.PREFETCHED)
            return true;
        return false;
    }




    public final void play(int loops) {
        if (!enabled)
            return;
        if (player == null)
            return;
        try 
        	{ 
	            if (volumeControl != null)
	                volumeControl.setLevel(volume);
	            // Under MMAPI, -1 loops forever and 0 is rejected with an exception, which the
	            // catch below swallows.
	            player.setLoopCount(loops);
	            player.start();
	    	} 
        catch (Exception e) 
        	{ }

    }


    
    private void stopAndDeallocate() {
        if (!enabled)
            return;
        if (player == null)
            return;

        // Only a started player is stopped and deallocated; one that is merely prefetched is left
        // for close in release.
        if (player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch (Exception e) { }
            try {
                player.deallocate();
            } catch (Exception e) {
            }
        }
    }




    public final void release() {
        if (player != null) {

            try {
                stopAndDeallocate();
            } catch (Exception e) { }

        				// wait until the player has stopped
        				while(player.getState() == Player.STARTED){
        					
        				}

            
            try {player.close();} // closes and deallocates resources
            catch (Exception e) { }

            player = null;

       } // if player



    } // End release()







} // end class
