import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of an AnimationResource frame by frame. anim stays -1 until select is
 * called.
 */
public final class Cursor
{
    private final AnimationResource res;
    private int anim = -1;
    private int frame;
    private int time;
    private boolean playing;
    private boolean loop;
    private boolean reverse;

    public Cursor( AnimationResource res )
    {
        this.res = res;
    }

    /**
     * Selecting the same animation without restart keeps its frame and time; only loop changes and
     * playback resumes. Call setReverse first if a restart should begin on the last frame.
     */
    public void select( int anim, boolean restart, boolean loop )
    {
        if ( restart || anim != this.anim ) {
            this.anim = anim;
            frame = reverse ? res.getFrameCount( anim ) - 1 : 0;
            time = 0;
        }
        this.loop = loop;
        playing = true;
    }

    public boolean isPlaying()
    {
        return playing;
    }

    /**
     * Leftover time carries over frame boundaries, so one call can step several frames. Example:
     * with 100 ms frames, tick(250) advances two frames and keeps 50 ms.
     */
    public void tick( int ms )
    {
        if ( !playing ) {
            return;
        }
        time += ms;
        int last = res.getFrameCount( anim ) - 1;
        int duration;
        while ( playing && time >= (duration = res.getFrameDuration( anim, frame )) ) {
            time -= duration;
            if ( reverse ? frame > 0 : frame < last ) {
                frame += reverse ? -1 : 1;
            }
            else if ( loop ) {
                frame = reverse ? last : 0;
            }
            else {
                playing = false;
            }
        }
    }

    public void draw( Graphics g, int x, int y )
    {
        res.drawAnimation( g, anim, frame, x, y );
    }

    public int getIndex()
    {
        return anim;
    }

    public int getFrame()
    {
        return frame;
    }

    public int getFrameCount()
    {
        // 0 until an animation has been selected.
        return anim < 0 ? 0 : res.getFrameCount( anim );
    }

    public void setFrame( int frame )
    {
        this.frame = frame;
        time = 0;
    }

    public void setReverse( boolean reverse )
    {
        this.reverse = reverse;
    }

    public void setPlaying( boolean playing )
    {
        this.playing = playing;
    }

    public boolean getFrameBox( int[] out )
    {
        return res.getFrameBox( out, anim, frame );
    }

    public boolean getFirePoint( int[] out, int index )
    {
        return res.getFirePoint( out, anim, frame, index );
    }
}
