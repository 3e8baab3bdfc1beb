import javax.microedition.lcdui.Graphics;

/**
 * Base of the actors on the game screen (Projectile and Fighter).
 */
public abstract class Widget
{
    Cursor cursor;
    GameScreen screen;
    int posX;              // 16.16 world px
    int posY;
    short stateCode;       // type
    int currentState;
    int stateTime;         // ms
    int velX;              // 16.16 px per ms
    int velY;
    int acceptFlags;       // attack flags accepted
    int attackFlags;       // attack flags carried by own hits
    int[] tmpCoords;
    int hitPoints;
    int boxX;              // hit box (px, relative to the origin)
    int boxY;
    int boxWidth;
    int boxHeight;
    int trigger;           // spawn parameter (trigger index, -1 = none)
    boolean visible;
    boolean inUse;
    int behaviorFlags;
    int stageMask;
    int spawnIndex;
    int variant;
    byte kind;
    int slot;

    public Widget( AnimationResource res )
    {
        cursor = new Cursor( res );
        tmpCoords = new int[8];
        // -1 means no trigger.
        trigger = -1;
    }

    public abstract void setType( int type );

    public abstract void update( int delta );

    public abstract void onHit( int damage, Widget attacker );

    public abstract boolean acceptsAttack( int flags );

    public abstract boolean isDying();

    public abstract boolean isHurt();

    public void setScreen( GameScreen screen )
    {
        this.screen = screen;
    }

    public void setSlot( int slot )
    {
        this.slot = slot;
    }

    public int getSlot()
    {
        return slot;
    }

    public boolean isInUse()
    {
        return inUse;
    }

    public boolean hasFlag( int flag )
    {
        return (behaviorFlags & flag) != 0;
    }

    public int getX()
    {
        return posX;
    }

    public int getY()
    {
        return posY;
    }

    public void setX( int x )
    {
        posX = x;
    }

    public void setY( int y )
    {
        posY = y;
    }

    public int getBoxX()
    {
        return boxX;
    }

    public int getBoxY()
    {
        return boxY;
    }

    public int getBoxWidth()
    {
        return boxWidth;
    }

    public int getBoxHeight()
    {
        return boxHeight;
    }

    public int getType()
    {
        return stateCode;
    }

    public void paint( Graphics g )
    {
        // posX and posY are converted to screen pixels plus the screen offset.
        cursor.draw( g, screen.getScreenOffsetX() + screen.toPixelsX( posX ), screen.getScreenOffsetY() + screen.toPixelsY( posY ) );
    }

    public void paintBackLayer( Graphics g )
    {
        // The shadow sits under the hit box at its bottom edge; (boxY + boxHeight) is shifted into
        // 16.16.
        paintShadow( g, posX + (boxX << 16), boxWidth << 16, posY + (boxY + boxHeight << 16) );
    }

    public void paintShadow( Graphics g, int left, int width, int bottom )
    {
        int w = width >> 16;
        // The ellipse is a quarter as high as it is wide and centred on the bottom edge: width 32
        // gives 8 px high, starting 4 px above it.
        int h = w >> 2;
        g.setColor( 0 );
        g.fillArc( screen.getScreenOffsetX() + screen.toPixelsX( left ), screen.getScreenOffsetY() + screen.toPixelsY( bottom ) - (h >> 1), w, h, 0, 360 );
    }

    public boolean isBlocking()
    {
        return false;
    }

    public int getTeam()
    {
        return 0;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible( boolean visible )
    {
        this.visible = visible;
    }

    /**
     * Returns the widget to the free state. Position, type and slot are kept; trigger and
     * spawnIndex go back to -1.
     */
    public void reset()
    {
        inUse = false;
        visible = false;
        behaviorFlags = acceptFlags = attackFlags = velX = velY = stateTime = currentState = hitPoints = 0;
        boxX = boxY = boxWidth = boxHeight = 0;
        stageMask = variant = kind = 0;
        trigger = -1;
        spawnIndex = -1;
        cursor.setPlaying( false );
    }

    public void setTrigger( int trigger )
    {
        this.trigger = trigger;
    }

    public void setStageMask( int mask )
    {
        stageMask = mask;
    }

    public int getStageMask()
    {
        return stageMask;
    }

    public void setSpawnIndex( int index )
    {
        spawnIndex = index;
    }

    public void setVariant( int variant )
    {
        this.variant = variant;
    }

    public Cursor getSprite()
    {
        return cursor;
    }

    public void setBounds( int x, int y, int w, int h )
    {
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
    }

    public void setKind( byte kind )
    {
        this.kind = kind;
    }

    public void setVelX( int velX )
    {
        this.velX = velX;
    }

    public void setVelY( int velY )
    {
        this.velY = velY;
    }

    public void setAcceptFlags( int acceptFlags )
    {
        this.acceptFlags = acceptFlags;
    }

    // reference point (the player) minus this origin, 16.16
    public int getRelativeX()
    {
        // Needs setScreen called first, with a player on that screen.
        return screen.getPlayer().getX() - posX;
    }

    public int getRelativeY()
    {
        return screen.getPlayer().getY() - posY;
    }

    // debris prop type spawned when an object of this type breaks
    public static byte getDebrisType( int type )
    {
        switch ( type ) {
        case -21:
        case -20:
            return -27;
        case -8:
        case -7:
        case 1:
        case 2:
        case 27:
        case 28:
        case 29:
        case 76:
        case 77:
        case 78:
        case 79:
        case 80:
        case 81:
        case 82:
        case 83:
        case 84:
        case 85:
            return -26;
        case 89:
        case 90:
        case 91:
            return -25;
        case 75:
        case 98:
        case 99:
        case 100:
        case 101:
            return -22;
        case 87:
            return -19;
        default:
            return 0;
        }
    }

    /**
     * Type 87 gives 10 pieces, other types with debris give 4, and all others give 0.
     */
    public static byte getDebrisCount( int type )
    {
        if ( type == 87 ) {
            return 10;
        }
        return getDebrisType( type ) != 0 ? (byte) 4 : 0;
    }

    // Fighter types; all others are Projectile types
    public static boolean isFighterType( int type )
    {
        switch ( type ) {
        case -5:
        case -2:
        case -1:
        case 3:
        case 4:
        case 5:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 25:
        case 26:
            return true;
        default:
            return false;
        }
    }
}
