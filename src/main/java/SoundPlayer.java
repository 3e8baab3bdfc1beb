import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds one Player per SoundTable entry, indexed by sound id. currentSound allows at most one
 * sound to play at a time; -1 means none is playing.
 */
final public class SoundPlayer implements PlayerListener {

    // logging is disabled
    private final void log(String msg) {
    }


    private final static String[] mime = new String[] {
        "audio/amr", "audio/mpeg", "audio/vnd.qcelp", "audio/midi"};

    private ResourceLoader resourceLoader;


    private boolean   soundEnabled = false;
    private int       currentSound = -1;
    private int[]     sndloop;
    private Player[] players;

    private int usingMemory = 0;

    public SoundPlayer(ResourceLoader loader) {
        this.resourceLoader = loader;
        int n = SoundTable.resourceIds.length;
        sndloop = new int[n];
        players = new Player[n];
    }

    public synchronized void playerUpdate(Player player, String event, Object eventData) {

        log("sound event: " + event);

        // Any of these events clears currentSound, whichever player sent it, so the next playSound
        // is let through.
        if (event.equals(PlayerListener.END_OF_MEDIA) ||
            event.equals(PlayerListener.STOPPED) ||
            event.equals("stoppedAtTime")) {

            log("sound finished");

            currentSound = -1;
        }
    }


    /**
     * Returns true when the sound was already loaded. Returns false only for a bad index or a
     * failed load.
     */
    public boolean loadSound (int sound, int soundt,
                         int snds)
    {
        log("loadSound(" + sound + ")");

        int retcode = 0;
            if (sound < 0 ||
            sound >= players.length ) {
                retcode |= 1;
            } else if ( players[sound]!=null ) {
                retcode |= 2;
            }

            if ( retcode!=0 ) {
                log("loadSound(" + sound + ") returned early: " + retcode);
            // Bit 1 marks a bad index and bit 2 an occupied slot. Only a bad index makes this
            // return false.
            return (retcode & 1) == 0;
        }


        log("loading... " + sound);
        try {

            int resourceId = SoundTable.resourceIds[sound];
            int mimeIndex = SoundTable.mimeTypeIndexes[sound];
            String mimeType = mime[mimeIndex];
             InputStream stream = resourceLoader.openStream(resourceId); 
            players[sound] = Manager.createPlayer(stream, mimeType);
            players[sound].addPlayerListener(this);
            players[sound].prefetch();
            sndloop[sound] = snds;
            GameCanvas.collectGarbage();
            log("load success");
        } catch (Exception e) {
            // Close any half-built player and clear the slot so a later call can try the load
            // again.
            if (players[sound] != null) {
                players[sound].close();
            }
            players[sound] = null;
            log("loadSound(" + sound + ") failed");
            log(e.toString());
            return false;
        }
        return true;
    }

    public void unloadSound(int sound) {
        if (players == null) return;
        if ( sound < 0 ||
            sound >= players.length  ) {
            return;
        }
        if ( players[sound]==null ) {
           return;
        }
        stopSound(sound);
        if ( players[sound]==null ) {
           return;
        }
        // The player is released, detached from this listener and closed before the slot is
        // cleared, so no stale events reach currentSound.
        players[sound].deallocate();
        players[sound].removePlayerListener(this);
        players[sound].close();
        players[sound] = null;

        GameCanvas.collectGarbage();
    }

    public void unloadAll() {
        for (int i=0; i<players.length; i++)
            unloadSound(i);
    }

    /**
     * Ignored when sound is off, memory is in use, the index is bad or empty, or another sound is
     * current.
     */
    public synchronized void playSound(int sound){
        log("playSound(" + sound + ")");

        int retcode = 0;
        if (usingMemory > 0) {
            retcode |= 1;
        }
        if ( !soundEnabled ) {
            retcode |= 2;
            return;
        }
        if (sound < 0 ||
            sound >= players.length ) {
            retcode |= 4;
         } else if ( players[sound]==null ) {
            retcode |= 8;
        }
        // only one sound plays at a time
        if ( currentSound!=-1 ) {
            retcode |= 16;
            return;
        }

        if ( retcode!=0 ) {
            log("playSound(" + sound + ") returned early: " + retcode);
            return;
        }


        log("playing... " + sound);

        try {
            // Set before start so other calls are refused while this one plays. It is reset on any
            // failure so one broken sound does not block all later ones.
            currentSound = sound;
            VolumeControl vc = (VolumeControl) players[sound].getControl("VolumeControl");
            if(vc!=null) vc.setLevel(100);
            players[sound].realize();
            players[sound].start();

        } catch (Throwable th) {
            log("snd-play: "+th.toString());
            currentSound = -1;
        }

    }

    public synchronized void stopSound(int sound) {
        log("stopSound: " + sound);

        try {
            if ( sound < 0 ||
            sound >= players.length  ) {
                return;
            }
            if ( players[sound]==null ) {
              return;
            }
            log("stopping...");
          players[sound].stop();
        } catch (Throwable th) {
            log("snd-stop: "+th.toString());
        }

        // Cleared even when stop threw, so a player that failed to stop cannot block later sounds.
        if ( sound==currentSound ) {
            currentSound = -1;
        }

    } // stopSound(int)

    private int resumeSound = -1;
    public synchronized void onResume() {
        log("appResume:");
        if(resumeSound != -1)
            loadSound(resumeSound, 1, 0);
    }


    public synchronized void stopAll()
    {
        for (int i=0; i<players.length; i++)
            stopSound(i);
        // Reset even if currentSound was not one of the stopped indexes.
        currentSound = -1;
    }

    public boolean isPlayingSound(int sound) {
        if ( sound < 0 ||
            sound >= players.length ) {
           return false;
        }
        if ( players[sound]==null ) {
           return false;
        }
        // A loaded but prefetched player counts as not playing; only STARTED does.
        return (players[sound].getState() == Player.STARTED);
    }
    public void setSoundEnabled(boolean flag) {

        // Turning sound off stops everything first. Turning it on starts nothing.
        if ( soundEnabled && !flag ) {
            stopAll();
        }
        soundEnabled = flag;
    }
    public boolean isSoundEnabled() {
        return soundEnabled;
    }
} // class SoundPlayer
