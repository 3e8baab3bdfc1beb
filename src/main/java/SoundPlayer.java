import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final public class SoundPlayer implements PlayerListener {

    // logging is disabled
    private final void log(String msg) {
    }


    private final static String[] mime = new String[] {
        "audio/amr", "audio/mpeg", "audio/vnd.qcelp", "audio/midi"};

    private ResourceLoader resourceLoader;


    private boolean   soundEnabled = false;
    private int       sndt = -1;
    private int[]     sndloop;
    private Player[] p;

    private int usingMemory = 0;

    public SoundPlayer(ResourceLoader loader) {
        this.resourceLoader = loader;
        int n = SoundTable.resourceIds.length;
        sndloop = new int[n];
        p = new Player[n];
    }

    public synchronized void playerUpdate(Player player, String event, Object eventData) {

        log("sound event: " + event);

        if (event.equals(PlayerListener.END_OF_MEDIA) ||
            event.equals(PlayerListener.STOPPED) ||
            event.equals("stoppedAtTime")) {

            log("sound finished");

            sndt = -1;
        }
    }


    public boolean loadSound2 (int sound, int soundt,
                         int snds)
    {
        log("loadSound(" + sound + ")");

        int retcode = 0;
            if (sound < 0 ||
            sound >= p.length ) {
                retcode |= 1;
            } else if ( p[sound]!=null ) {
                retcode |= 2;
            }

            if ( retcode!=0 ) {
                log("loadSound(" + sound + ") returned early: " + retcode);
            return (retcode & 1) == 0;
        }


        log("loading... " + sound);
        try {

            int resourceId = SoundTable.resourceIds[sound];
            int nx = SoundTable.mimeTypeIndexes[sound];
            String mm = mime[nx];
             InputStream spriteManager = resourceLoader.openStream(resourceId); 
            p[sound] = Manager.createPlayer(spriteManager, mm);
            p[sound].addPlayerListener(this);
            p[sound].prefetch();
            sndloop[sound] = snds;
            GameCanvas.collectGarbage();
            log("load success");
        } catch (Exception e) {
            if (p[sound] != null) {
                p[sound].close();
            }
            p[sound] = null;
            log("loadSound(" + sound + ") failed");
            log(e.toString());
            return false;
        }
        return true;
    }

    public void unloadSound(int sound) {
        if (p == null) return;
        if ( sound < 0 ||
            sound >= p.length  ) {
            return;
        }
        if ( p[sound]==null ) {
           return;
        }
        stopSound(sound);
        if ( p[sound]==null ) {
           return;
        }
        p[sound].deallocate();
        p[sound].removePlayerListener(this);
        p[sound].close();
        p[sound] = null;

        GameCanvas.collectGarbage();
    }

    public void unloadAll() {
        for (int i=0; i<p.length; i++)
            unloadSound(i);
    }

    public synchronized void playSound2(int sound){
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
            sound >= p.length ) {
            retcode |= 4;
         } else if ( p[sound]==null ) {
            retcode |= 8;
        }
        // only one sound plays at a time
        if ( sndt!=-1 ) {
            retcode |= 16;
            return;
        }

        if ( retcode!=0 ) {
            log("playSound(" + sound + ") returned early: " + retcode);
            return;
        }


        log("playing... " + sound);

        try {
            sndt = sound;
            VolumeControl vc = (VolumeControl) p[sound].getControl("VolumeControl");
            if(vc!=null) vc.setLevel(100);
            p[sound].realize();
            p[sound].start();

        } catch (Throwable th) {
            log("snd-play: "+th.toString());
            sndt = -1;
        }

    }

    public synchronized void stopSound(int sound) {
        log("stopSound: " + sound);

        try {
            if ( sound < 0 ||
            sound >= p.length  ) {
                return;
            }
            if ( p[sound]==null ) {
              return;
            }
            log("stopping...");
          p[sound].stop();
        } catch (Throwable th) {
            log("snd-stop: "+th.toString());
        }

        if ( sound==sndt ) {
            sndt = -1;
        }

    } // stopSound(int)

    private int resumeSound = -1;
    public synchronized void onResume() {
        log("appResume:");
        if(resumeSound != -1)
            loadSound2(resumeSound, 1, 0);
    }


    public synchronized void stopAll()
    {
        for (int i=0; i<p.length; i++)
            stopSound(i);
        sndt = -1;
    }

    public boolean isPlayingSound(int sound) {
        if ( sound < 0 ||
            sound >= p.length ) {
           return false;
        }
        if ( p[sound]==null ) {
           return false;
        }
        return (p[sound].getState() == Player.STARTED);
    }
    public void setSoundEnabled(boolean flag) {

        if ( soundEnabled && !flag ) {
            stopAll();
        }
        soundEnabled = flag;
    }
    public boolean isSoundEnabled() {
        return soundEnabled;
    }
} // class SoundPlayer
