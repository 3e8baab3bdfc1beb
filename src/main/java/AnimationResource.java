/*
 * Stores frame-based animations read from binary resources and draws and measures them. The parts
 * are a part table of image regions, per-animation frames of drawing instructions with durations,
 * an RGB palette, and reference-counted images. Each instruction is a short array whose element 0
 * is an opcode. drawAnimation blits image parts itself and hands the other opcodes to drawElement,
 * while the measuring methods scan the same arrays for bounds, fire points and frame boxes. A pool
 * of 55 Cursor objects plays animations: startPlayer claims one, tickPlayers advances them all,
 * and drawAnimationById draws whichever pooled cursor shows a given animation.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationResource
{
	/**
	 * Part table of 772 rows of 5 shorts: [0] is an image slot index into images, and [1] to [4]
	 * are the source x, y, width and height passed to drawRegion.
	 */
	private short[][] boxes;
    /**
     * Indexed as frames[animation][frame][instruction][field], where field 0 is the opcode and the
     * remaining fields depend on it, as laid out in loadAnimations.
     */
    private short[][][][] frames;
    /**
     * One duration per frame, so each row's length is also that animation's frame count.
     */
    private short[][] frameDurations;
    /**
     * Three bytes per colour, indexed by applyPaletteColor.
     */
    private byte[] palette;
    /**
     * 128 slots that line up with ItemIdTable.imageIds, and part table rows select a slot through
     * box[0].
     */
    private Image[] images;
    /**
     * A slot's image is loaded when its count leaves 0 and dropped when it returns to 0.
     */
    private short[] refCounts;// counts references to images

    /**
     * startPlayer, tickPlayers and drawAnimationById all loop over a hardcoded 55, matching the
     * pool size set in the constructor.
     */
    private Cursor[] players;
	
	public AnimationResource()
	{
        // Every pooled cursor is bound to this resource, so it can be drawn through drawAnimation.
        Cursor[] pool = new Cursor[55];
        Image[] imgs	= new Image[128];
        short[] refs	= new short[128];

        short i = 0;
        while( i < pool.length )
     {
    	 pool[i++] = new Cursor(this);
     }

        i = 0;
		while( i < imgs.length )
		{
			imgs[i] = null;
			refs[i++] = 0;
		}
		this.players	= pool;
		this.images		= imgs;
		this.refCounts	= refs;
	}

    public final boolean loadPalette(ResourceLoader engine)
    {
       	// Resource 13 is opened outside the try, so an exception from openStream is not turned
       	// into a false return.
       	DataInputStream dis = new DataInputStream(engine.openStream(13));

    	// The buffer is sized to the whole resource, and readFully fails unless exactly that many
    	// bytes arrive.
    	palette = new byte[ ResourceLoader.getSize(13) ];

        try
        {
        	dis.readFully(palette);
    	    dis.close();
        }
        catch( Throwable e){ return false; }
        return true;
    }

    // each palette entry is three bytes: red, green, blue
    public final void applyPaletteColor(Graphics g, int colorIndex)
    {
   	    // Converts a colour number to its byte offset, for example colour 2 reads bytes 6, 7 and
   	    // 8, and & 0xff maps each signed byte to 0–255.
   	    colorIndex *= 3;
   	    g.setColor( palette[colorIndex] & 0xff, palette[++colorIndex] & 0xff, palette[++colorIndex] & 0xff );
    }
    
    public final boolean loadPartTable(ResourceLoader engine)
    {
    	try
    	{
    		// Each record takes 9 bytes in the stream: one unsigned byte for the image slot, then
    		// four signed shorts.
    		final short[][] output = new short[772][5];
        	final DataInputStream dis  = new DataInputStream(engine.openStream(36));
		   
			for(int i = 0; i < output.length; i++)
	        {
				final short[] box = output[i];
			 
		        box[0]	= (short)dis.readUnsignedByte();
		        box[1]	= dis.readShort();
		        box[2]	= dis.readShort();
		        box[3]	= dis.readShort();
		        box[4]	= dis.readShort();
	        }
			dis.close();
		    boxes = output;
		    return true;
		}
		catch( IOException i ){  }
		
		// On a read failure the part table is cleared rather than left partly filled.
		boxes = null;
		return false;
    }

    public final boolean loadAnimations(ResourceLoader engine)
    {
        try
        {
            // Stream layout for each of the 425 animations: a byte frame count, then per frame a
            // short duration, a byte instruction count, and instructions that each start with a
            // type byte.
            final short[][] durations		= new short[ 425 ][];
            final short[][][][] frames	= new short[ 425 ][][][];

            short animID = 0;
            byte type;

    	    final DataInputStream dis = new DataInputStream(engine.openStream(0));

            while( animID != 425 )
            {
                // readByte is signed, so a count above 127 gives a negative size and
                // NegativeArraySizeException, which the outer catch turns into false.
                final short[][][] animFrames	= new short[ dis.readByte() ][][];
                final short[] animDurations			= new short[ animFrames.length ];
                durations[ animID ] = animDurations;
                frames[	animID	] = animFrames;

                int i = 0;
                while( i < animFrames.length )
                {
	                animDurations[ i ] = dis.readShort();
	
	                final short[][] frame	= new short[ dis.readByte() ][];
	                animFrames[ i++ ]		= frame;
	                short a = 0;
	                while( a < frame.length )
	                {

	                	short[] instruction = null;

	                	type = dis.readByte();
	
	                    switch(type)
	                    {
	                        case 0: // image box
	                        case 11: // mirrored image box
	                        {
	                            // For these types the stream gives the part id first, but it is
	                            // stored at [3] so x and y sit at [1] and [2] like the other
	                            // types.
	                            instruction	    = new short[4];
	                            instruction[3]	= dis.readShort(); // box ID
	                            instruction[1]	= dis.readShort(); // x
	                            instruction[2]	= dis.readShort(); // y
	                            break;
	                        }
	
	                        case 1:
	                        case 2:
	                        case 3:
	                        case 4:
	                        case 5:
	                        case 6:
	                        {
	                            instruction	    = new short[5];
	                            instruction[1]	= dis.readShort();
	                            instruction[2]	= dis.readShort();
	                            instruction[3]	= dis.readShort();
	                            instruction[4]	= dis.readShort();
	                            break;
	                        }

	                        case 7: // fire point
	                        {
	                            instruction	    = new short[3];
	                            instruction[1]	= dis.readShort(); // x
	                            instruction[2]	= dis.readShort(); // y
	                            break;
	                        }
	                        
	                        case 8: // line
	                        {
	                            instruction	    = new short[5];
	                            instruction[1]	= dis.readShort();
	                            instruction[2]	= dis.readShort();
	                            instruction[3]	= dis.readShort();
	                            instruction[4]	= dis.readShort();
	                            break;
	                        }
	                        
	                        case 10: // palette color
	                        {
	                  	    	// The colour number is read as a signed byte.
	                  	    	instruction	    = new short[ 2 ];
	                  	    	instruction[1]	= dis.readByte();
	                  	         break;
	                  	     }

	                        default:
	                            break;
	                    }
	                    
	                    // Types without a case, including 9, leave instruction null, so this line
	                    // throws and the whole load returns false.
	                    instruction[0]			= type;
                		frame[a++]				= instruction;
	                }
                }

                animID++;
            }
            dis.close();
            // Fields are replaced only after every animation has been read, so a failed load keeps
            // any earlier data.
            this.frameDurations = durations;
            this.frames = frames;
            return true;
        }
        catch( Exception e ) {}

        return false;
    }
    
    public final boolean acquireImage(ResourceLoader engine, int iid)
    {
        int iIndex = 0;
        // Linear search of the 128 known image ids, and an id not in the table returns false with
        // no change.
        while( iIndex < 128 )
        {
            if( iid == ItemIdTable.imageIds[ iIndex ] ) break;
            iIndex++;
        }

        if( 128 == iIndex ) { return false; }
        
        short[] refs = refCounts;

        // Only the first acquire loads the image, and a failed load returns false before the count
        // is raised, so the slot stays at 0.
        if( refs[ iIndex ] == 0 )
        {
        	images[ iIndex ] =  engine.loadImage(iid);
        	
            if( null == images[ iIndex ] )
            {
            	return false;
            }
        }
    
        // Each successful acquire needs a matching releaseImage before the image is dropped.
        refs[ iIndex ]++;
        
        return true;      
    }

    public final boolean releaseImage(int iid)
    {
        int iIndex = 0;
        
        while( iIndex < 128 )
        {
            if( iid == ItemIdTable.imageIds[ iIndex ] )
            break;
            iIndex++;
        }

        if( 128 == iIndex ) return false;

        short[] refs = refCounts;

        short rc;
        // A release at count 0 leaves the slot alone yet still returns true, and false comes only
        // for an unknown id.
        if( (rc = refs[ iIndex ]) > 0 )
        {
            if( 0 == --rc )
            {
                images[ iIndex ] = null;
            }
            refs[ iIndex ] = rc;
        }

        return true;
    }

    public final Cursor createPlayer()
    {
        // The new cursor is outside the pool, so tickPlayers never advances it, and the caller
        // must tick it and draw it through drawPlayer.
        return new Cursor(this);
    }

    /* = Drawing */
   
    public final void drawAnimation(Graphics g, int animID, int frameIndex, int worldX, int worldY)
    { 
    	// A negative id draws nothing, while other bad ids fail inside the try below.
    	if( animID < 0 ) 
		{
			return;
    	}

    	
        // Saved because clip instructions narrow the clip, and it is restored after the
        // instruction loop.
        final int stX	= g.getClipX();
        final int stY	= g.getClipY();
        final int w		= g.getClipWidth();
        final int h		= g.getClipHeight();

		try
		{
         final short[][] boxesLocal		= boxes;
         final Image[] imagesLocal		= images;
         final short[][] instructions	= frames[ animID ][ frameIndex ];
 
         short[] instr                          ;
         short op                               ;
         short[] box                            ;
         Image img                              ;
         int len = instructions.length;
          
        for( int i = 0; i != len; i++)
        {
        	instr	= instructions[ i ];
        	op		= instr[ 0 ];
        	
        	switch( op )
            {
        		case 0: // image box
                case 11: // mirrored image box
        	    {
        	      // Instruction coordinates are offsets from the world position.
        	      final int x	= worldX + instr[1];
        	      final int y	= worldY + instr[2];
        	      box			= boxesLocal[ instr[3] ];

        	      // & 0xffff reads the slot as unsigned, and a slot with no acquired image is
        	      // skipped without drawing.
        	      img = imagesLocal[ box[0] & 0xffff ];

        	     if( img != null )
        	      {
        	           // Transform 0 draws as stored, and 2, Sprite.TRANS_MIRROR, mirrors the part
        	           // for opcode 11.
        	           g.drawRegion(  img,
        	    		   				  box[ 1 ],
							   			  box[ 2 ],
							   			  box[ 3 ],
							   			  box[ 4 ],
							   			  (op == 0 ? 0 : 2 ),
								             x,
								             y,
								             Graphics.LEFT | Graphics.TOP );
        	      }
        	    }
        	    break;

                // These carry data read only by getFrameBox and getFirePoint.
                case 2: // frame box, not drawn
                case 7: // fire point, not drawn
                    break;

                default:
                    // Instructions run in frame order, so a colour or clip set here affects the
                    // instructions that follow it.
                    drawElement(g, worldX, worldY, instr);

                    break;
            }
        }
		g.setClip(stX, stY, w, h);
		}
		catch(Exception e)
		{
			  // Any exception, such as an out-of-range frame, is printed and the rest of the frame
			  // is abandoned.
			  System.out.println("lang.ArrayIndexOutOfBoundsException ################- "+ frameIndex + ", animID: "+animID);
		}
    }

    private final void drawElement(Graphics g, int x, int y, short[] instr)
    {
	try{
        switch( instr[0] )
        {
		    case 1: // clip
                // clipRect intersects with the current clip, so within a frame the clip can only
                // shrink.
                g.clipRect( x + instr[1],
							y	+ instr[2],
							       instr[3],
							       instr[4]
						  );
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            {
                x		+= instr[1];
                y		+= instr[2];

                final int w		= instr[3]; 
                final int h		= instr[4];

                switch( instr[0] )
                {
                    case 3:
                        // Width and height are reduced by one because the outline extends one
                        // pixel past its size, so w=10 covers x to x+9.
                        g.drawRect( x, y, w - 1, h - 1 ); 
                        break;

                    case 4:
                        g.fillRect( x, y, w, h );
                        break;

                    case 5:
                        // Reduced by one as with the rectangle, so the outline fits the same w by
                        // h area as the filled arc.
                        g.drawArc( x, y, w - 1, h - 1, 0, 360 ); 
                        break;

                    case 6:
                        g.fillArc( x, y, w, h, 0, 360 );
                        break;
                }
                
                break;
            }

            case 8:
                g.drawLine( x + instr[1],
								   y + instr[2],
								   x + instr[3],
								   y + instr[4] );
                break;

            case 10:
            	applyPaletteColor( g, instr[1]);
                break;
                
            default:
            	 break;
        }
      
		}
		catch(Exception e)
		{
			System.out.println("Roger in ################################");
		}
    }

    // Public read methods

    public final int getFrameCount( int animationID )
    {
        // The duration row has one entry per frame, so its length is the frame count.
        return frameDurations[ animationID ].length;
    }

    public final short getFrameDuration( int animID, int frameID )
    {
        return frameDurations[ animID ][ frameID ];
    }

    private final int getMinX(short[] instr)
    {
        switch(instr[0])
        {
            // A line's left edge is the smaller of its two endpoint x values.
            case 8:
                final short ax = instr[1];
                final short bx = instr[3];
                return ax < bx ? ax : bx;

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 11:
                // Opcode 10 falls to the return 0 below, but the frame scanners skip it before
                // calling.
                return instr[1];
            default:
        }

        return 0;
    }

    private final int getMinY(short[] instr)
    {
        switch(instr[0])
        {
        	case 8:
                final short ay = instr[2];
                final short by = instr[4];
                return ay < by ? ay : by;

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 11:
                return instr[2];
        }
        
        return 0;

    }

    private final int getExtentX(short[] instr)
    {
        switch(instr[0])
        {
            case 0:
            case 11:
                // Image parts take their width from the part table row, with & 0xffff reading the
                // part id as unsigned.
                return boxes[ instr[3] & 0xffff ][3];

            case 8: return Math.abs( instr[1] - instr[3] );
            
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return instr[3];

            // Fire points fall to default and also give 0, so like type 9 they count as a single
            // point.
            case 9: return 0;
            default:
        }

        return 0;
    }

    private final int getExtentY(short[] instr)
    {
        switch(instr[0])
        {
            case 0:
            case 11:
                return boxes[ instr[3] & 0xffff ][4];

            case 8: return Math.abs( instr[2] - instr[4] );

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return instr[4];

            case 9: return 0;
            default:
        }

        return 0;
    }

    /**
     * The minimum over all non-colour instructions, with an empty frame giving 0 and a frame of
     * only colour instructions giving Integer.MAX_VALUE.
     */
    public final int getFrameMinX( final int animID, final int frameID )
    {
        final short[][] frame = frames[ animID ][ frameID ];
        final int fl = frame.length;

        if( fl == 0 ) return 0;

        int rv	= Integer.MAX_VALUE;
        short[] instruction;
        int t				= 0;
        while( t != fl )
        {
        	instruction = frame[t];

            if( instruction[0] != 10 )
            {
                final int val = getMinX( instruction );
                if( val < rv ) rv = val;
            }

            t++;
        }

        return rv;
    }

    public final int getFrameMinY( final int animID, final int frameID )
    {
        final short[][] frame = frames[ animID ][ frameID ];
        final int fl		= frame.length;

        if( fl == 0 ) return 0;

        int rv	= Integer.MAX_VALUE;
        short[] instruction;
        int t				= 0;

        while( t != fl )
        {
        	instruction = frame[t];

            if( instruction[0] != 10 )
            {
                final int val = getMinY( instruction );
                if( val < rv ) rv = val;
            }

            t++;
        }

        return rv;
    }

    /**
     * For example an image part at x=-5 with width 20 and a line from x=3 to x=30 give minX=-5 and
     * maxX=max(15, 30)=30, so the width is 35.
     */
    public final int getFrameWidth( final int animID, final int frameID )
    {
        final short[][] frame = frames[ animID ][ frameID ];
        final int fl = frame.length;

        if( fl == 0 ) return 0;

        int minX		= Integer.MAX_VALUE;
        int maxX		= Integer.MIN_VALUE;
        int t		= 0;
        short[] instruction;
        while( t != fl )
        {
        	instruction = frame[t];

            if( instruction[0] != 10 )
            {
                final int left		= getMinX( instruction );
                // Frame boxes and fire points take part in the bounds too, since only opcode 10 is
                // skipped.
                final int right		= left + getExtentX( instruction );

                if( left < minX ) minX = left;
                if( right  > maxX ) maxX = right;
            }

            t++;
        }

        return maxX - minX;
    }

    public final int getFrameHeight( final int animID, final int frameID )
    {
        final short[][] frame = frames[ animID ][ frameID ];
        final int fl = frame.length;

        if( fl == 0 ) return 0;

        int minY		= Integer.MAX_VALUE;
        int maxY		= Integer.MIN_VALUE;
        int t		= 0;
        short[] instruction;
        while( t != fl )
        {
        	instruction = frame[t];

            if( instruction[0] != 10 )
            {
                final int top		= getMinY( instruction );
                final int bottom		= top + getExtentY( instruction );

                if( top < minY ) minY = top;
                if( bottom  > maxY ) maxY = bottom;
            }

            t++;
        }

        return maxY - minY;
    }

    /**
     * Counts type-7 instructions, and scanning from the end does not change the total.
     */
    public final int countFirePoints(final int animID, final int frameID )
    {
        final short[][] frame = frames[ animID ][ frameID ];

        int rv = 0;
        int i  = frame.length - 1;

        while( i != -1 )
        {
            if( frame[i][0] == 7 ) rv++;
            i--;
        }

        return rv;
    }

    public final boolean getFirePoint(int result[], final int animID, final int frameID, final int firePointID )
    {
		try
		{

        final short[][] frame = frames[ animID ][ frameID ];

        int a = 0;

        // firePointID numbers the fire points from 0 in frame order, skipping other instructions.
        for( int i = 0, len = frame.length; i != len; i++ )
        {
            if( frame[i][0] != 7 ) continue;
            if( a == firePointID )
            {
                result[ 0 ] = frame[i][1];
                result[ 1 ] = frame[i][2];
                return true;
            }
            a++;
        }

        // When the id is past the last fire point, result is zeroed and false is returned.
        result[0] = 0;
        result[1] = 0;
		System.out.println( "result= " + result + "animID=" + animID +
			"frameID =" + frameID + "firePointID= " + firePointID );
		}
	catch(Exception e)
	{
		// After an exception, such as a bad id, result may be left unchanged and false is
		// returned.
		System.out.println( "~~~~~result= " + result + "~~~~animID=" + animID + "~~~~~~~~frameID =" + frameID + "~~~~~~~~firePointID= " + firePointID );
	}
        return false;
    }

    public final boolean getFrameBox(int[] result, final int animID, final int frameID )
    {
        final short[][] frame = frames[ animID ][ frameID ];

        // The scan runs from the end, so the last type-2 instruction in the frame wins, and result
        // gets its x, y, width and height.
        for( int i = frame.length - 1; i != -1; i-- )
        {
            if(frame[i][0] == 2 )
            {
                result[0] = frame[i][1];
                result[1] = frame[i][2];
                result[2] = frame[i][3];
                result[3] = frame[i][4];
                return true;
            }
        }
        result[0] = 0;
        result[1] = 0;
        result[2] = 0;
        result[3] = 0;

        return false;
    }

    // Player pool interface

    public final boolean startPlayer(int anim, boolean restart, boolean loop)
    {
		try{
		Cursor player;

        final Cursor[] players = this.players;

        // The scan stops at the first idle cursor, so only playing cursors before it are checked
        // for this animation.
        int i = 0;

        do
        {
            player = players[i++];
            if( !player.isPlaying() ) break;
            // A cursor already playing this animation is kept as it is, even when restart is true.
            if( player.getIndex() == anim ) return true;
        }
        while( i < 55 );

		// All 55 cursors are busy, so nothing is started.
		if( i == 55 && player.isPlaying() )
        {
			return false ;
		}
        player.select( anim, restart, loop );
        player.setReverse( false );
		}
		catch(Exception e)
	{
		System.out.println("ANIMPLAYER_POOLSIZE overFlow ##################################################");

	}
        return true;
    }

    public final void tickPlayers( int interval )
    {
		Cursor[] players;
		
		players = this.players;
        int i = 55;
         
   	    do
        {
   	    	// Every pooled cursor is ticked, from index 54 down, whether or not it is playing.
   	    	players[ --i ].tick(interval);
        }
        while( 0 != i );
    }
    
    // = Default player interface
    public final boolean drawAnimationById( Graphics g, int animID, int worldX, int worldY )
    {
		Cursor[] players;
		Cursor player;

		players = this.players;

        int i = 55;
         
        do
        {
            player = players[ --i ];
            // The highest-index cursor whose index matches is drawn, and isPlaying is not checked.
            if( player.getIndex() != animID ) continue;
            drawAnimation( g, animID, player.getFrame(), worldX, worldY );
            return true;
        }
        while( 0 != i );

        return false;
    }

    public final void drawPlayer( Graphics g, Cursor player, int worldX, int worldY )
    {
        // Works for any cursor, including those made by createPlayer.
        drawAnimation( g, player.getIndex(), player.getFrame(), worldX, worldY );
    }

}
