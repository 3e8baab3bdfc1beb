/*
 * Runs many kinds of map props from one class, chosen by the type code passed to setType:
 * short-lived debris and sparks, flying and lobbed projectiles, breakable objects that hold a
 * creature or another prop, staged traps, swinging chains, spawners, sliding blocks, breakable
 * columns and camera-focus zones. setType picks the animation, the hit box, behaviorFlags,
 * hitPoints and the six-slot stats array, whose slots mean different things for each type. update
 * runs once per frame. It advances the animations and stateTime, then hands off by flag: 8 to
 * updatePendulum, 8192 to updateAttack, 128 to updateSpawner, and otherwise to a switch on
 * stateCode. setAnimState is the shared state machine: state 1 reacts to a hit, 2 and 3 store the
 * start of an arc in groundY, 4 plays a dying animation, 5 removes, and 10 hides. Positions and
 * velocities are 16.16 fixed point, so a value shifted right by 16 gives pixels.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Projectile sprite type.
 */
public final class Projectile
extends Widget
implements SpriteIdTable
{
    /**
     * Set once the current strike or burst has dealt its damage, so strike and the type-67 burst
     * hit at most once per strike stage. updateAttack clears it on entering stage 2, and deflect
     * sets it.
     */
    private boolean hitLanded;
    /**
     * A second animation drawn at the same point on top of the main cursor and ticked with it.
     * Only types 76 to 79 set it, for the creature; setType and state 5 clear it.
     */
    private Cursor overlay;
    /**
     * Reference Y for the arc formulas, stored by setAnimState on entering states 2 and 3, and for
     * some types on entering state 4. Types 80 to 85 store an X anchor here instead, from posX.
     */
    private int groundY;

    /**
     * Fixed-point Y at which the falling type 75 stops and breaks; setType finds it with a
     * downward map probe.
     */
    private int stopY;
    /**
     * For types 80 to 85, the fixed-point distance a slider travels from its anchor before it
     * turns. It is 4, 6 or 8 tile widths.
     */
    private int slideDist;
    /**
     * For types 89 to 91, the fixed-point Y beyond which the falling object is removed, read from
     * the stage data row.
     */
    private int dropLimitY;
    /**
     * Widget last created by spawnNext. Spawners of types 70 to 73 wait for it to become
     * invisible, unless spawnsOnLoop is set. Types 89 to 91 carry it along below themselves and
     * reset it when they reach state 5.
     */
    private Widget lastSpawned;
    /**
     * Read only by the spawner branch that handles types other than 18, 19, 93 and 94. When true,
     * the next spawn does not wait for the previous one to disappear.
     */
    private boolean spawnsOnLoop;
    /**
     * Animation ids indexed by stage for staged types. [0] is idle, [1] starts the wind-up in
     * advanceStage, [2] loops during wind-up (or plays the fall for 74/102), [3] starts the
     * strike, [4] loops during the strike and gives the hit box in setType, and [5] is the regain
     * animation.
     */
    private short[] animSequence;

    /**
     * Triples of (distance from pivot, x, y) for each chain link of pendulum types 59 to 62.
     * setType fills in the distances once; updatePendulum rewrites x and y every frame, and paint
     * draws them.
     */
    private int[] chainLinks;

    /**
     * Six type-specific slots. Staged traps use [0] as the stage timer, [1]..[3] as wind-up,
     * strike and regain times (-1 means wait for the animation to end), [4] as the advance count
     * and [5] as the stage. Spawners use [0] as elapsed time, [1] as the spawned type, [2] as the
     * spawns left, [3] as the interval, [4] as the trigger distance and [5] as the live count.
     * Pendulums use [0] as amplitude, [1] as length, [2] as rate, [3] as period, and [4],[5] as
     * the chain end.
     */
    private final int[] stats = new int[6];

    /**
     * Horizontal shake added only when painting, so it never moves the hit box. setSway starts it;
     * updateSway flips its sign each period until the count runs out.
     */
    private int swayAmplitude;
    private int swayPeriod;
    private int swayOffset;
    private int swayTimer;
    private int swayCount;

    /**
     * Returns stats[4], so the meaning depends on the type. It is the chain end X for pendulums,
     * the trigger distance for spawners, or the number of stage advances for staged traps. setType
     * zeroes it before configuring.
     */
    public int getTargetX()
    {
        return stats[4];
    }

    /**
     * The instance stays unconfigured until setType gives it a type.
     */
    public Projectile( AnimationResource cache )
    {
        super( cache );
    }

    /**
     * Reconfigures this pooled instance as the given type. It first clears the per-instance links
     * (overlay, lastSpawned, sway, hitLanded, stats[4]) and marks it in use and visible. The
     * switch then fills local flags, animState and a collision array in setBounds order [minX,
     * minY, width, height] in pixels, and sets velocities, stats and hitPoints directly. Stats
     * slots a case does not write keep their earlier values. The prop must already be placed,
     * because several cases read or move posX and posY. The final setAnimState runs the entry
     * actions of the start state and zeroes stateTime.
     */
    public final void setType( int type )
    {
        GameCanvas canvas = GameCanvas.getInstance();
        AnimationResource cache = canvas.getCache();

        overlay = null;
        lastSpawned = null;
        // update and setAnimState both branch on this stored type code.
        stateCode = (short) type;
        inUse = true;
        visible = true;
        swayTimer = 0;
        hitLanded = false;

        stats[4] = 0;

        // Cases that never write this array leave a zero-sized box, as with -29, -28, -6, 23, 24,
        // 88, 93 and 94.
        final int[] collision = new int[4];
        int flags = 0;
        int animId = 0;
        int animState = 0;
        switch ( type ) {
        case -29:
            flags = 32;
            cursor.select( 15, true, false );
            break;

        // A random frame of animation 19 drifting with a random velocity. update moves it in a
        // straight line and resets it once stateTime passes a lifetime drawn between 4000 and
        // 8000.
        case -28: {
            cursor.select( 19, true, true );
            int max = cursor.getFrameCount() - 1;
            cursor.setFrame( canvas.randomInRange( 0, max ) );
            velX = canvas.randomInRange( -400, 400 );
            // A positive velY moves down the screen; the fall terms in update add positive amounts
            // to posY, so Y grows downward.
            velY = canvas.randomInRange( 800, 2000 );
            break;
        }

        // Shrapnel. Each type draws from its own shape table, and -24 and -23 share the dust
        // shapes. The inner default only traces, because the outer case list already limits the
        // type, and then falls into the debris shapes.
        case -27:
        case -26:
        case -25:
        case -24:
        case -23:
        case -22: {
            flags = 32;
            short[] shapes;
            switch ( type ) {
            case -27:
                shapes = SPARK_FRAMES;
                break;
            case -26:
                shapes = CHIP_FRAMES;
                break;
            case -25:
                shapes = CHUNK_FRAMES;
                break;
            case -24:
            case -23:
                shapes = DUST_FRAMES;
                break;
            default:
                GameCanvas.trace( false, "invalid shrapnel type" );
                // fall through
            case -22:
                shapes = DEBRIS_FRAMES;
                break;
            }
            // An index from 0 to length - 1 into the chosen table. The same id selects the
            // animation and gives the hit box.
            short shapeId = shapes[ canvas.randomInRange( 0, shapes.length - 1 ) ];
            cursor.select( shapeId, true, true );
            readHitbox( cache, shapeId, 0, collision );
            int velMin = -10000;
            int velMax = 10000;
            int dy = 13000;
            int minOffsetX = -1600000;
            int maxOffsetX = 1600000;
            int minOffsetY = -800000;
            int maxOffsetY = 800000;
            velX = canvas.randomInRange( velMin, velMax );
            // Starts as an upward speed between 0 and 13000.
            velY = -canvas.randomInRange( 0, dy );

            // Type -24 divides by -3, so it drifts slowly downward between 0 and about 4333. Its
            // sideways speed drops to at most 1000, and its start is scattered by up to about 24
            // pixels sideways and 12 vertically.
            if ( type == -24 ) {
                // Simulate wind.
                velY /= -3;
                velX /= 10;
                posX += canvas.randomInRange( minOffsetX, maxOffsetX );
                posY += canvas.randomInRange( minOffsetY, maxOffsetY );
            }
            else {
                // Every other shrapnel type ends between -26000 and -13000. For example, a random
                // 5000 gives -5000 - 13000 = -18000.
                velY -= dy; // bias upward
            }

            // Sparks fly faster and burn out after a random time.
            if ( type == -27 ) {
                // Sparks get four times the sideways speed and twice the vertical speed. update
                // then damps both by 0.7 each frame and removes the spark once stateTime passes
                // the burn time stored in stats[3].
                velX <<= 2;
                velY <<= 1;
                stats[3] = canvas.randomInRange( 300, 1000 );
            }
            break;
        }

        // A lobbed projectile that starts in state 2, arcing up from groundY with velY -10240 and
        // a sideways speed whose sign depends on the type. stats[0] is a fuse of 2000 that update
        // counts down before fighter 20 can set it off.
        case -21:
        case -20:
            flags = 1;
            animState = 2;
            cursor.select( 299, true, true );
            collision[0] = -7;
            collision[1] = -7;
            collision[2] = 15;
            collision[3] = 15;
            stats[0] = 2000;
            acceptFlags = 1;
            velX = (type == -20) ? -3072 : 3072;
            velY = -10240;
            break;

        // Tossed in state 3 with a random velocity. update applies doubled gravity and lands it
        // with the map's moveBox; once its non-looping animation 74 ends, it goes to state 5.
        case -19:
            flags = 38;
            animState = 3;
            cursor.select( 74, true, false );
            readHitbox( cache, 74, 0, collision );
            velX = canvas.randomInRange( -10000, 10000 );
            velY = canvas.randomInRange( -26000, -13000 );
            break;

        case -18:
            cursor.select( 18, true, false );
            break;

        case -17:
            cursor.select( 17, true, false );
            break;

        // Even types in this range show animation 298 and odd ones 297. The velocity is not set
        // here: the thrower types 68 and 69 set it with setVelX and setVelY right after spawning
        // types -11 and -12.
        case -16:
        case -15:
        case -14:
        case -13:
        case -12:
        case -11:
            attackFlags = 2;
            switch ( type ) {
            case -16:
            case -14:
            case -12:
                animId = 298;
                break;
            case -15:
            case -13:
            case -11:
                animId = 297;
                break;
            default:
                break;
            }
            cursor.select( animId, true, true );
            break;

        // Horizontal fliers moving at 8192 to the left (-9) or right (-10) with no vertical speed.
        // The box is 110 by 10 pixels, centred on the origin.
        case -10:
        case -9:
            flags = 2049;
            attackFlags = 10;
            acceptFlags = 1;
            if ( type == -9 ) {
                animId = 266;
                velX = -8192;
            }
            else {
                animId = 267;
                velX = 8192;
            }
            velY = 0;
            cursor.select( animId, true, true );
            collision[0] = -55;
            collision[1] = -5;
            collision[2] = 110;
            collision[3] = 10;
            break;

        // Type -7 shows 132 and -8 shows 133, but both take their box from animation 133 frame 0.
        // update moves them at a fixed 5120 per unit of delta.
        case -8:
        case -7:
            flags = 3;
            animId = (type == -7) ? 132 : 133;
            cursor.select( animId, true, true );
            acceptFlags = 1;
            attackFlags = 2;
            cache.getFrameBox( collision, 133, 0 );
            break;

        case -6:
            flags = 32;
            cursor.select( 20, true, false );
            break;

        // Flag 512 makes setAnimState(1) spawn a type -17 prop at this spot before the type's own
        // break handling runs.
        case 1: {
            flags = 513;
            animSequence = PICKUP_FRAMES;
            short firstFrame = animSequence[0];
            cursor.select( firstFrame, true, true );
            acceptFlags = 1;
            readHitbox( cache, firstFrame, 0, collision );
            break;
        }

        // When hit, this spawns a type-33 prop 10 pixels higher in its pop-up state 2, and hands
        // it this prop's spawnIndex.
        case 2: {
            flags = 515;
            animSequence = CHEST_FRAMES;
            short firstFrame = animSequence[0];
            cursor.select( firstFrame, true, true );
            acceptFlags = 1;
            readHitbox( cache, firstFrame, 0, collision );
            break;
        }

        // The first update already passes the interval, because elapsed time starts huge. With a
        // count of 1, spawnNext resets this spawner right after its only spawn.
        case 18:
        case 19: {
            flags = 128;
            stats[1] = type == 18 ? 16 : 17; // spawned type
            stats[0] = 1073741823; // elapsed time (starts past the interval)
            stats[2] = 1; // spawn count
            stats[3] = 300; // spawn interval

            spawnsOnLoop = true;
            stats[5] = 0; // live spawns
            visible = false;
            // Multiplication runs before the shift, so this is (tileW * 10) << 16. A 16-pixel tile
            // gives 160 pixels, or 10485760.
            stats[4] = FlagUtil.tileW() * 10 << 16; // trigger distance (fixed point)

            int[] boxes = GameData.boxData;
            collision[0] = boxes[18];
            collision[1] = boxes[19];
            collision[2] = boxes[20];
            collision[3] = boxes[21];
            break;
        }

        // State 10 hides the prop and pauses its animation. update exempts state 10 from removal
        // when the animation ends, so the prop stays alive while hidden.
        case 23:
        case 24:
            animState = 10;
            break;

        // stats[1] is the prop type released when the prop is broken from state 0: 30 for types 27
        // and 29, 34 for type 28. Type 29 also gets flag 0x40, then falls into the case for 27.
        case 27:
        case 28:
        case 29:
            flags = 515;
            animId = type == 29 ? 70 : 78;
            cursor.select( animId, true, true );
            cache.getFrameBox( collision, animId, 0 );
            switch ( type ) {
            case 29:
                flags |= 0x40;
                // fall through
            case 27:
                stats[1] = 30;
                break;
            case 28:
                stats[1] = 34;
                break;
            default:
                break;
            }
            acceptFlags = 1;
            break;

        // The animation depends on whether the current level's player type is -2. update arcs
        // props 30, 33 and 34 in state 2 from groundY until they are back at it.
        case 30:
            flags = 38;
            if ( screen.getCurrentLevelPlayerType() == -2 ) {
                animId = 77;
            }
            else {
                animId = 71;
            }
            cursor.select( animId, true, true );
            readHitbox( cache, animId, 0, collision );
            break;

        case 33:
            flags = 38;
            animId = 79;
            cursor.select( animId, true, true );
            readHitbox( cache, animId, 0, collision );
            break;

        case 34:
            flags = 38;
            animId = 76;
            cursor.select( animId, true, true );
            readHitbox( cache, animId, 0, collision );
            break;

        // Staged traps. Each sequence comes in three regain times (stats[3]) except the last two.
        // Types 35 to 45 start idle in stage 0. Types 46 to 56 start in stage 3 on the non-looping
        // regain frame, so they begin cycling without a trigger; for example, 48 waits 4000 and
        // then advances.
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56: {
            flags = 12288;
            switch ( type ) {
            case 35:
            case 46:
                stats[3] = 2000;
                animSequence = SPIKE_SEQUENCE;
                break;
            case 36:
            case 47:
                stats[3] = 1000;
                animSequence = SPIKE_SEQUENCE;
                break;
            case 37:
            case 48:
                stats[3] = 4000;
                animSequence = SPIKE_SEQUENCE;
                break;
            case 38:
            case 49:
                stats[3] = 2000;
                animSequence = BLADE_SEQUENCE;
                break;
            case 39:
            case 50:
                stats[3] = 1000;
                animSequence = BLADE_SEQUENCE;
                break;
            case 40:
            case 51:
                stats[3] = 4000;
                animSequence = BLADE_SEQUENCE;
                break;
            case 41:
            case 52:
                stats[3] = 2000;
                animSequence = HAMMER_SEQUENCE;
                break;
            case 42:
            case 53:
                stats[3] = 1000;
                animSequence = HAMMER_SEQUENCE;
                break;
            case 43:
            case 54:
                stats[3] = 4000;
                animSequence = HAMMER_SEQUENCE;
                break;
            case 44:
            case 55:
                stats[3] = 1000;
                animSequence = FLAME_SEQUENCE;
                break;
            case 45:
            case 56:
                stats[3] = 1000;
                animSequence = CRUSHER_SEQUENCE;
                break;
            default:
                break;
            }
            boolean repeat = true;
            short firstFrame;
            if ( type < 46 ) {
                stats[5] = 0;
                firstFrame = animSequence[0];
            }
            else {
                // Start in the retracted stage.
                stats[5] = 3;
                firstFrame = animSequence[5];
                repeat = false;
            }
            // Stage timer, wind-up time and strike time shared by every trap in this range. The
            // hit box comes from the strike-loop animation [4].
            stats[0] = 0;
            stats[1] = 1000;
            stats[2] = 2000;
            attackFlags = 2;
            cursor.select( firstFrame, true, repeat );
            cache.getFrameBox( collision, animSequence[4], 0 );
            break;
        }

        // Works like the traps above with a regain time of 1000. Type 58 starts in stage 3, and in
        // stage 2 it hits through strike instead of registering a box.
        case 57:
        case 58: {
            flags = 12288;
            animSequence = SNAP_SEQUENCE;
            boolean repeat = true;
            short firstFrame;
            if ( type == 58 ) {
                stats[5] = 3;
                firstFrame = animSequence[5];
                repeat = false;
            }
            else {
                stats[5] = 0;
                firstFrame = animSequence[0];
            }
            stats[0] = 0;
            stats[1] = 1000;
            stats[2] = 2000;
            stats[3] = 1000;
            cursor.select( firstFrame, true, repeat );
            cache.getFrameBox( collision, animSequence[4], 0 );
            break;
        }

        // Swinging chains. Types 61 and 62 get the larger amplitude. Types 59 and 61 get length
        // 8388608 (128 pixels) with 14 links; 60 and 62 get 6291456 (96 pixels) with 10 links.
        case 59:
        case 60:
        case 61:
        case 62: {
            flags = 10;
            int pointCount = 14;
            if ( type != 59 && type != 60 ) {
                stats[0] = 68629;
            }
            else {
                stats[0] = 51472;
            }
            if ( type != 59 && type != 61 ) {
                pointCount = 10;
                stats[1] = 6291456;
            }
            else {
                stats[1] = 8388608;
            }
            // The rate is the square root of 4194304 (64 << 16, the same 64 used as gravity in
            // update) divided by the length. For a length of 128 pixels this is the square root of
            // 0.5, about 0.707 in fixed point.
            stats[2] = FixedMath.sqrt( FixedMath.div( 4194304, stats[1] ) );
            // updatePendulum wraps stateTime back to zero at this period. It uses the same 128
            // scale it applies to stateTime inside the cosine.
            stats[3] = FixedMath.div( 411775, stats[2] ) * 128;

            int length = stats[1]; // chain length
            chainLinks = new int[ pointCount * 3 ];
            for ( int i = 0; i < pointCount; i++ ) {
                // Spaces the links evenly from the tip toward the pivot. With 14 links of length
                // 8388608, link 0 sits at 8388608 - 8388608/15 = 7829368 and link 13 at about
                // 559241. The product (i + 1) * length stays near 1.2e8, well within int range.
                chainLinks[i*3] = length - (i + 1) * length / (pointCount + 1);
            }

            attackFlags = 2;
            cursor.select( 135, true, true );
            cache.getFrameBox( collision, 134, 0 );
            break;
        }

        // Same swing parameters as 59 to 62. Flag 16 makes paint draw a straight line to a
        // weighted end instead of links, and updatePendulum skips chainLinks, which is why no link
        // array is made here.
        case 63:
        case 64:
        case 65:
        case 66:
            flags = 26;
            if ( type != 63 && type != 64 ) {
                stats[0] = 68629;
            }
            else {
                stats[0] = 51472;
            }
            if ( type != 63 && type != 65 ) {
                stats[1] = 6291456;
            }
            else {
                stats[1] = 8388608;
            }
            stats[2] = FixedMath.sqrt( FixedMath.div( 4194304, stats[1] ) );
            stats[3] = FixedMath.div( 411775, stats[2] ) * 128;
            attackFlags = 2;
            cursor.select( 135, true, true );
            cache.getFrameBox( collision, 136, 0 );
            break;

        // Every stage length is -1, so each stage ends with its animation. A stats[3] of -1 also
        // resets the prop as soon as its single strike, a 50-pixel burst, is done.
        case 67: {
            flags = 8192;
            stats[5] = 0;
            stats[0] = 0;
            stats[1] = -1;
            stats[2] = -1;
            stats[3] = -1;
            attackFlags = 4;
            animSequence = WALL_SEQUENCE;
            short firstFrame = animSequence[0];
            cursor.select( firstFrame, true, true );
            collision[0] = -26;
            collision[1] = -28;
            collision[2] = 48;
            collision[3] = 46;
            break;
        }

        // On the first stage-1 advance, advanceStage sets stats[3] to -1. After the throw and the
        // 300-long strike stage, the prop therefore spawns type 22 and resets instead of
        // recovering.
        case 68:
        case 69: {
            flags = 8192;
            attackFlags = 2;
            stats[5] = 0; // stage
            stats[0] = 0; // action timer
            stats[1] = 800; // wind-up time
            stats[2] = 300; // strike time
            stats[3] = 200; // recovery time
            if ( type == 68 ) {
                animSequence = LEFT_THROWER_SEQUENCE;
            }
            else {
                animSequence = RIGHT_THROWER_SEQUENCE;
            }
            short firstFrame = animSequence[0];
            cursor.select( firstFrame, true, true );
            break;
        }

        // One-shot spawners of type -7 or -8, triggered by their trigger or by the player coming
        // within 12 tiles. The interval is 3500 or 2000, and a count of 1 makes spawnNext reset
        // them after the first spawn.
        case 70:
        case 71:
        case 72:
        case 73:
            flags = 128;
            switch ( type ) {
            case 70:
            case 72:
                stats[1] = -7;
                break;
            case 71:
            case 73:
                stats[1] = -8;
                break;
            default:
                break;
            }
            switch ( type ) {
            case 70:
            case 71:
                stats[3] = 3500;
                break;
            case 72:
            case 73:
                stats[3] = 2000;
                break;
            default:
                break;
            }
            stats[0] = 1073741823; // elapsed time (starts past the interval)
            stats[2] = 1; // spawn count
            visible = false;
            spawnsOnLoop = false;
            stats[4] = FlagUtil.tileW() * 12 << 16; // trigger distance (fixed point)
            cache.getFrameBox( collision, 133, 0 );
            break;

        // A block or ledge that falls when triggered. Type 102 triggers on being stood on, type 74
        // on its trigger or a grab. The wind-up lasts 1000, the strike waits for its animation
        // (-1), and the vanish time never elapses.
        case 74:
        case 102: {
            flags = 8256;
            stats[5] = 0;
            stats[0] = 0;
            stats[1] = 1000;
            stats[2] = -1;
            stats[3] = Integer.MAX_VALUE; // time to vanish (never)
            int span;
            if ( type == 74 ) {
                animSequence = DROP_BLOCK_SEQUENCE;
                span = 3;
            }
            else {
                animSequence = DROP_LEDGE_SEQUENCE;
                span = 4;
            }
            short firstFrame = animSequence[0];
            cursor.select( firstFrame, true, true );
            readHitbox( cache, firstFrame, 0, collision );
            // Extends the top edge up by one pixel while keeping the bottom edge where it was.
            collision[1]--;
            collision[3]++;
            if ( type == 74 ) {
                // Keep only the lower half.
                collision[1] += collision[3] >> 1;
                // For example, minY -33 and height 33 become minY -17 and height 16.
                collision[3] >>= 1;
            }
            // ORs bit value 12 into span tiles on the origin row. updateAttack clears bits 5 from
            // the same tiles when the drop starts.
            addTileFlags( 12, span );
            break;
        }

        // The box is pushed 96 pixels down while the prop is lifted 96 pixels, so the box stays
        // where it was placed and the sprite is drawn higher. Entering state 2 or 3 moves boxY
        // back up by 96.
        case 75: {
            animId = 95;
            cursor.select( animId, true, true );
            readHitbox( cache, animId, 0, collision );
            collision[1] += 96;
            attackFlags = 3;
            posY -= 6291456;
            int left = posX + (boxX << 16);
            int boxW = boxWidth << 16;
            int bottom = posY + (boxY + boxHeight << 16);
            int[] path = tmpCoords;
            // Find the ground below to know where the fall ends.
            screen.getMap().moveBox( path, left, bottom + 7864320, left, bottom, 0, 0, boxW >> 16, 1, 4 );
            stopY = path[1];
            stats[2] = 3; // debris bursts
            // The bursts spread over 600: with 3 bursts, one type -24 burst every 200 of state-9
            // time.
            stats[3] = 600 / stats[2]; // burst interval
            stats[1] = -24; // debris type
            stats[0] = 0; // burst timer
            break;
        }

        // A breakable holder with a creature drawn as the overlay. The hit box comes from the
        // creature animation: 102 for 76 and 78, 103 for 77 and 79.
        case 76:
        case 77:
        case 78:
        case 79: {
            flags = 3;
            acceptFlags = 1;
            attackFlags = 2;
            int creatureId = -1;
            // Types 78 and 79 use holder 108 and need three hits. Type 76 uses 106 and 77 uses
            // 107, and both need two hits.
            if ( type != 76 && type != 77 ) {
                hitPoints = 3; // hits to break
                animId = 108;
                creatureId = type == 78 ? 102 : 103;
            }
            else {
                hitPoints = 2; // hits to break
                if ( type == 76 ) {
                    animId = 106;
                    creatureId = 102;
                }
                else if ( type == 77 ) {
                    animId = 107;
                    creatureId = 103;
                }
            }

            // Set cage.
            cursor.select( animId, true, true );

            // Set creature.
            Cursor creature = cache.createPlayer();
            creature.select(
                creatureId,
                true,
                true
            );
            overlay = creature;

            cache.getFrameBox( collision, type == 76 || type == 78 ? 102 : 103, 0 );
            break;
        }

        // Sliding hazards with two hits. Even types use animation 100 with a box starting at -20;
        // odd types use 101 starting at -19.
        case 80:
        case 81:
        case 82:
        case 83:
        case 84:
        case 85: {
            flags = 3;
            acceptFlags = 1;
            attackFlags = 2;
            hitPoints = 2;
            switch ( type ) {
            case 80:
            case 82:
            case 84:
                animId = 100;
                collision[0] = -20;
                collision[1] = -35;
                collision[2] = 40;
                collision[3] = 30;
                break;
            case 81:
            case 83:
            case 85:
                animId = 101;
                collision[0] = -19;
                collision[1] = -35;
                collision[2] = 40;
                collision[3] = 30;
                break;
            default:
                break;
            }
            int range = FlagUtil.tileW();
            switch ( type ) {
            case 80:
            case 81:
                range *= 4;
                break;
            case 82:
            case 83:
                range *= 6;
                break;
            case 84:
            case 85:
                range *= 8;
                break;
            default:
                break;
            }
            // For a 16-pixel tile, types 82 and 83 get 96 pixels, or 6291456.
            slideDist = range << 16;
            cursor.select( animId, true, true );
            break;
        }

        // Takes three hits. Only stats[5] is read later, as the count of finished hurt animations
        // in state 9.
        case 86:
            flags = 3;
            acceptFlags = 1;
            attackFlags = 2;
            hitPoints = 3;
            stats[5] = 0;
            stats[0] = 0;
            stats[1] = 400;
            stats[2] = 400;
            stats[3] = 100;
            animId = 163;
            cursor.select( animId, true, true );
            readHitbox( cache, animId, 0, collision );
            break;

        // Five hits. setAnimState(0) at the end of setType selects idle animation 73.
        case 87:
            flags = 65;
            hitPoints = 5;
            readHitbox( cache, 73, 0, collision );
            break;

        case 88:
            visible = false;
            break;

        // Falling objects. Start state 3 makes setAnimState show animation 166 or 167. velY acts
        // as a speed multiplier in update (64 for 91, 0 for 89 and 90), so only 91 moves unless a
        // spawner copies in another value.
        case 89:
        case 90:
        case 91: {
            flags = 1089;
            animState = 3;
            if ( type == 91 ) {
                animId = 167;
            }
            else {
                animId = 166;
            }
            cache.getFrameBox( collision, animId, 0 );
            lastSpawned = null;
            acceptFlags = 4;

            final short[] shapes = screen.getMap().getStageData();
            int shapeId = 0;
            // Stage data holds 10 shorts per stage. Entry 3 is read as a pixel row and shifted
            // into fixed point.
            dropLimitY = shapes[screen.getStageIndex() * 10 + 3] << 16;

            velY = type == 91 ? 64 : 0;

            screen.registerActor( this );
            break;
        }

        case 92:
            flags = 1024;
            animId = 166;
            readHitbox( cache, animId, 0, collision );
            cursor.select( animId, true, true );
            break;

        // Hidden droppers that spawn a type 91 every 3000 and give it their velY of 80 or 64.
        case 93:
        case 94:
            setVisible( false );
            flags = 128;
            if ( type == 93 ) {
                velY = 80;
            }
            else {
                velY = 64;
            }
            stats[0] = 0;
            stats[3] = 3000; // drop interval
            break;

        // Camera-focus zones. sides starts as bits 1|2; type 95 drops bit 2 and type 96 drops bit
        // 1. Without a trigger, focus is taken at once; with one, update takes and releases focus
        // as the player enters and leaves.
        case 95:
        case 96:
        case 97:
            if ( trigger == -1 ) {
                int sides = 3;
                if ( type == 95 ) {
                    sides &= ~2;
                }
                if ( type == 96 ) {
                    sides &= ~1;
                }
                screen.setCameraFocus( this, sides );
            }
            animState = 10;
            break;

        // Breakable columns 5 (98 and 101), 6 (99) or 7 (100) tiles tall that take three hits. The
        // box is one tile wide, centred on the origin, and rises rows tiles above it. For example,
        // a 16-pixel tile and 6 rows give minY -96 and height 96.
        case 98:
        case 99:
        case 100:
        case 101: {
            flags = 65;
            animId = 157;
            int rows = 5;
            if ( type == 99 ) {
                animId = 159;
                rows = 6;
            }
            else if ( type == 100 ) {
                animId = 161;
                rows = 7;
            }
            acceptFlags = 3;
            hitPoints = 3; // hits to break
            cursor.select( animId, true, true );
            int tileW = FlagUtil.tileW();
            int tileH = FlagUtil.tileH();
            collision[0] = -(tileW >> 1);
            collision[1] = tileH * -rows;
            collision[2] = tileW;
            collision[3] = -collision[1];
            // Marks the origin tile and the rows - 1 tiles above it with bit 1. The break in
            // setAnimState clears them with clearTileFlagsDown.
            addTileFlagsDown( 1, rows );
            break;
        }

        case 103:
            flags = 3;
            animId = 68;
            cursor.select( animId, true, true );
            cache.getFrameBox( collision, animId, 0 );
            acceptFlags = 1;
            break;

        default:
            break;
        }

        // Applied after the switch, so cases that read boxX, boxY, boxWidth or boxHeight above
        // still see the previous box.
        behaviorFlags = flags;
        setBounds(
            collision[0],
            collision[1],
            collision[2],
            collision[3]
        );

        setAnimState( animState );
    }

    /**
     * After the base move, an origin inside a tile with bit 1 is lifted to one pixel above the top
     * of the tile under the box bottom. The subtraction runs before << 16.
     */
    public void setY( int value )
    {
        super.setY( value );
        FlagUtil map = screen.getMap();
        // Snap up onto the tile top when placed inside a solid tile.
        if ( (map.tileFlags( posX >> 16 + FlagUtil.tileShiftX(), posY >> 16 + FlagUtil.tileShiftY() ) & 1) != 0 ) {
            posY = map.tileTopY( (posY >> 16) + boxY + boxHeight ) - 1 << 16;
        }
    }

    /**
     * Clearing the trigger on a prop with flag 4096 (the staged traps 35 to 58) starts the wind-up
     * at once.
     */
    public void setTrigger( int value )
    {
        super.setTrigger( value );
        if ( value == -1 && hasFlag( 4096 ) ) {
            advanceStage();
        }
    }

    /**
     * Writes the frame box in the same [minX, minY, width, height] order that setBounds takes.
     */
    private final void readHitbox( AnimationResource cache, int animId, int frame, int[] box )
    {
        box[0] = cache.getFrameMinX( animId, frame );
        box[1] = cache.getFrameMinY( animId, frame );
        box[2] = cache.getFrameWidth( animId, frame );
        box[3] = cache.getFrameHeight( animId, frame );
    }

    /**
     * ORs flags into count tiles on the origin row, starting count >> 1 columns left of the origin
     * column. Count 3 covers c-1..c+1; count 4 covers c-2..c+1.
     */
    private final void addTileFlags( int flags, int count )
    {
        FlagUtil map = screen.getMap();
        int column = (posX >> 16 + FlagUtil.tileShiftX()) - (count >> 1);
        int row = posY >> 16 + FlagUtil.tileShiftY();
        for ( int i = 0; i < count; i++ ) {
            int tile = map.getTileIndex( column + i, row );
            map.setTileFlags( tile, map.getTileFlags( tile ) | flags );
        }
    }

    /**
     * Despite the name, steps from the origin row upward (row - i) within the origin column.
     */
    private final void addTileFlagsDown( int flags, int count )
    {
        FlagUtil map = screen.getMap();
        int column = posX >> 16 + FlagUtil.tileShiftX();
        int row = posY >> 16 + FlagUtil.tileShiftY();
        for ( int i = 0; i < count; i++ ) {
            int tile = map.getTileIndex( column, row - i );
            map.setTileFlags( tile, map.getTileFlags( tile ) | flags );
        }
    }

    /**
     * Clears the same tiles addTileFlags marked, as long as the prop has not moved. updateAttack
     * calls it before the fall changes posY.
     */
    private final void clearTileFlags( int flags, int count )
    {
        FlagUtil map = screen.getMap();
        int column = (posX >> 16 + FlagUtil.tileShiftX()) - (count >> 1);
        int row = posY >> 16 + FlagUtil.tileShiftY();
        for ( int i = 0; i < count; i++ ) {
            int tile = map.getTileIndex( column + i, row );
            map.setTileFlags( tile, map.getTileFlags( tile ) & ~flags );
        }
    }

    /**
     * Undoes addTileFlagsDown over the same column and rows.
     */
    private final void clearTileFlagsDown( int flags, int count )
    {
        FlagUtil map = screen.getMap();
        int column = posX >> 16 + FlagUtil.tileShiftX();
        int row = posY >> 16 + FlagUtil.tileShiftY();
        for ( int i = 0; i < count; i++ ) {
            int tile = map.getTileIndex( column, row - i );
            map.setTileFlags( tile, map.getTileFlags( tile ) & ~flags );
        }
    }

    /**
     * Empty, so the messages from update and updateAttack have no effect.
     */
    private final void logEvent( String message ) {}

    private final void logState( String message ) {}

    /**
     * Advances the main and overlay animations and stateTime, then runs one behaviour. Flags 8,
     * 8192 and 128 are checked in that order before the per-type switch. Afterwards it applies
     * sway and the end-of-animation rule: a state-4 animation that finishes moves to state 5. Any
     * other non-spawner whose animation has stopped, outside state 10, is hidden and reset, so
     * props with non-looping animations such as -17 vanish when they end.
     */
    public final void update( int delta )
    {
        cursor.tick( delta );
        if ( overlay != null ) {
            overlay.tick( delta );
        }
        stateTime += delta;
        if ( hasFlag( 8 ) ) {
            updatePendulum();
        }
        else if ( hasFlag( 8192 ) ) {
            updateAttack( delta );
        }
        else if ( hasFlag( 128 ) ) {
            updateSpawner( delta );
        }
        else {
            switch ( stateCode ) {
            case -28: {
                // Drawn anew each frame from 4000 to 8000, so the removal point varies from frame
                // to frame.
                int lifetime = 4000 + GameCanvas.getInstance().randomInRange( 0, 4000 );
                posX += velX * delta;
                posY += velY * delta;
                if ( stateTime > lifetime ) {
                    reset();
                }
                break;
            }

            case -27:
            case -26:
            case -25:
            case -24:
            case -23:
            case -22: {
                // The step uses velX before spark damping. Gravity adds 64 * delta to velY every
                // frame for all shrapnel.
                int dx = velX * delta;
                velY += 64 * delta;
                if ( stateCode == -27 ) {
                    velX = (int) (velX * 0.7F);
                    velY = (int) (velY * 0.7F);
                    if ( stateTime > stats[3] ) {
                        reset();
                        break;
                    }
                }
                posX += dx;
                posY += velY * delta;
                // The bottom edge of the box, in fixed point, is compared with the stage bottom.
                if ( screen.isBelowStage( posY + (boxY + boxHeight << 16) ) ) {
                    reset();
                    break;
                }
                FlagUtil map = screen.getMap();
                // For the first 1000 of stateTime, pieces pass through tiles. After that, landing
                // on a tile with bit 1 or 4 at the origin removes them.
                if ( stateTime > 1000 && (map.tileFlags( map.tileColumn( posX ), map.tileRow( posY ) ) & 5) != 0 ) {
                    reset();
                }
                break;
            }

            case -21:
            case -20:
                switch ( currentState ) {
                case 2: {
                    // posY = groundY + velY*t + 12*t*t. With velY -10240, the apex comes once 24*t
                    // exceeds 10240, at t = 427. State 3 then restarts from the apex because
                    // setAnimState(3) stores groundY.
                    int rise = velY * stateTime;
                    int fall = 24 * stateTime * stateTime >> 1;
                    posY = groundY + rise + fall;
                    if ( velY + 24 * stateTime > 0 ) {
                        setAnimState( 3 );
                    }
                    break;
                }
                case 3: {
                    int nextY;
                    // For the first 400 after the apex, it falls with the same gravity. Then it
                    // drops at a fixed 5120 per unit of delta and loses its sideways speed.
                    if ( stateTime < 400 ) {
                        int fall = 24 * stateTime * stateTime >> 1;
                        nextY = groundY + fall;
                    }
                    else {
                        nextY = posY + delta * 5120;
                        velX = 0;
                    }

                    int tempX = (getX() >> 16) + boxX;
                    int tempY = (nextY >> 16) + boxY;
                    FlagUtil map = screen.getMap();
                    // Landing or leaving the stage both set off the explosion in state 4; the
                    // landing also snaps the origin onto the tile top found here.
                    if ( map.hitsSolid( tempX, tempY, boxWidth, boxHeight, 4 ) ) {
                        nextY = map.tileTopY( tempY + boxHeight ) + boxY << 16;
                        logEvent( "hit ground" );
                        setAnimState( 4 );
                        velX = 0;
                    }
                    else if ( !map.isInStage( screen.getStageIndex(), getX() >> 16, getY() >> 16 ) ) {
                        logEvent( "off stage" );
                        setAnimState( 4 );
                        velX = 0;
                    }
                    posY = nextY;
                    break;
                }
                case 4:
                    if ( !cursor.isPlaying() ) {
                        logEvent( "dead" );
                        reset();
                        return;
                    }
                    break;
                default:
                    break;
                }
                if ( velX != 0 ) {
                    posX += velX * delta;
                }
                // The fuse counts down from 2000 outside state 4. Once it goes negative, touching
                // fighter 20 sets the explosion off.
                if ( currentState != 4 ) {
                    if ( stats[0] < 0 ) {
                        Fighter target = screen.findFighter( 20 );
                        if ( target != null && canTouch( target ) ) {
                            logEvent( "pop" );
                            setAnimState( 4 );
                        }
                    }
                    else {
                        stats[0] -= delta;
                    }
                }
                break;

            case -19:
                if ( currentState == 3 ) {
                    int dx = velX * delta;
                    // Gravity here is 128 * delta, twice the rate used elsewhere.
                    velY += 64 * delta << 1;
                    int dy = velY * delta;
                    // moveBox returns true on landing and leaves the resolved Y in tmpCoords[1],
                    // which becomes posY either way.
                    if ( screen.getMap().moveBox( tmpCoords, posX, posY + dy, posX, posY, boxX, boxY, boxWidth, boxHeight, 4 ) ) {
                        setAnimState( 0 );
                    }
                    posX += dx;
                    posY = tmpCoords[1];
                }
                // Goes to state 5, and so to a reset, only when the prop is in state 0 or 3 and
                // its animation has ended.
                if ( currentState != 0 && currentState != 3 || cursor.isPlaying() ) {
                    break;
                }
                setAnimState( 5 );
                break;

            case -16:
            case -15:
            case -14:
            case -13:
            case -12:
            case -11:
            case -10:
            case -9: {
                // State 4, entered by -9 and -10 when hit, drops from the groundY stored on entry.
                // It ends in state 5 once the prop is more than a screen height from its relative
                // origin.
                if ( currentState == 4 ) {
                    int fall = 64 * stateTime * stateTime >> 1;
                    posY = groundY + fall;
                    if ( Math.abs( getRelativeY() >> 16 ) > GameCanvas.getInstance().getHeight() ) {
                        setAnimState( 5 );
                    }
                    break;
                }
                int dx = velX * delta;
                posX += dx;
                posY += velY * delta;
                // Registers the current frame's box as an attack every moving frame.
                applyFrameHit();
                int relX = getRelativeX();
                // Remove once it flies off screen away from the view.
                if ( (relX < 0 && dx > 0 || relX > 0 && dx < 0)
                  && Math.abs( relX ) >> 16 > GameCanvas.getInstance().getWidth() ) {
                    reset();
                }
                break;
            }

            case -8:
            case -7: {
                int state = currentState;
                Fighter player = screen.getPlayer();
                // Acts only in states 0, 2 and 3.
                if ( state != 3 && state != 2 && state != 0 ) {
                    break;
                }
                // On contact, both sides take one damage. This prop's own onHit leads to state 1,
                // which spawns debris and resets it.
                if ( canHitTarget( player ) ) {
                    onHit( 1, this );
                    player.onHit( 1, this );
                    break;
                }
                int dx = stateCode == -7 ? -5120 : 5120;
                posX += dx * delta;
                int relX = getRelativeX();
                if ( (relX < 0 && dx > 0 || relX > 0 && dx < 0)
                  && Math.abs( relX ) >> 16 > GameCanvas.getInstance().getWidth() ) {
                    reset();
                }
                break;
            }

            case 30:
            case 33:
            case 34:
                // Pop-up arc with rise -10240*t and fall 32*t*t. It peaks at t = 160 and returns
                // to groundY after t = 320, where it settles in state 0.
                if ( currentState == 2 ) {
                    int rise = -10240 * stateTime;
                    int fall = 64 * stateTime * stateTime >> 1;
                    posY = groundY + rise + fall;
                    if ( posY > groundY ) {
                        posY = groundY;
                        setAnimState( 0 );
                    }
                    break;
                }
                if ( currentState == 3 ) {
                    int rise = -10240 * stateTime;
                    int fall = 64 * stateTime * stateTime >> 1;
                    posY = groundY + rise + fall;
                    int dx = velX * delta;
                    posX += dx;
                    FlagUtil map = screen.getMap();
                    int left = (posX >> 16) + boxX;
                    int top = (posY >> 16) + boxY;
                    // A wall hit undoes the step and reverses the sideways speed at half strength;
                    // 8000 becomes -4000.
                    if ( map.hitsWall( left, top, boxWidth, boxHeight, 1 ) ) {
                        // Bounce off the wall.
                        posX -= dx;
                        velX = -(velX >> 1);
                    }
                    // Landing on a tile with bit 1 or 4 snaps the origin to that tile's top and
                    // stops the prop.
                    if ( map.hitsSolid( left, top, boxWidth, boxHeight, 5 ) ) {
                        posY = map.tileTopY( posY >> 16 ) << 16;
                        velX = 0;
                        setAnimState( 0 );
                    }
                }
                break;

            case 75:
                switch ( currentState ) {
                // Without a trigger, it falls once the player can grab it. With one, it shakes in
                // state 9 on the non-looping animation 96 once the trigger is used.
                case 0:
                    if ( trigger == -1 ) {
                        if ( screen.getPlayer().canGrab( this ) ) {
                            setAnimState( 3 );
                        }
                        break;
                    }
                    if ( screen.getMap().isTriggerUsed( trigger ) ) {
                        setAnimState( 9 );
                        cursor.select( 96, true, false );
                    }
                    break;
                case 3: {
                    // Reaching stopY damages itself. setAnimState(1) then spawns debris and moves
                    // to state 4.
                    if ( posY >= stopY ) {
                        onHit( 1, this );
                        break;
                    }
                    applyFrameHit();
                    int oldY = posY;
                    int fall = 64 * stateTime * stateTime >> 1;
                    posY = groundY + fall;
                    // Caps a single frame's drop at maxFallStep. Each frame recomputes from
                    // groundY, so the cap limits only sudden jumps.
                    if ( posY - oldY > GameData.maxFallStep ) {
                        posY = oldY + GameData.maxFallStep;
                    }
                    break;
                }
                case 9:
                    // When the shake animation ends, the falling animation 95 loops and state 3
                    // starts the drop.
                    if ( !cursor.isPlaying() ) {
                        cursor.select( 95, true, true );
                        setAnimState( 3 );
                    }
                    // Counts down the debris bursts while shaking: stats[2] bursts of type
                    // stats[1], one every stats[3].
                    if ( stats[2] > 0 ) {
                        stats[0] += delta;
                        if ( stats[0] >= stats[3] ) {
                            stats[2]--;
                            screen.spawnProp( stats[1], posX, posY );
                            stats[0] = 0;
                        }
                    }
                    break;
                default:
                    break;
                }
                break;

            // Types 76 and 77 register their frame box as an attack; 78 and 79 fall through
            // without one.
            case 76:
            case 77:
                applyFrameHit();
                // fall through
            case 78:
            case 79:
                // Once the creature's non-looping hurt animation ends, its idle loop is restored.
                if ( !overlay.isPlaying() ) {
                    int creatureId = stateCode != 76 && stateCode != 78 ? 103 : 102;
                    overlay.select( creatureId, true, true );
                }
                break;

            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
                // States 4 and 5 skip the motion entirely.
                if ( currentState != 5 && currentState != 4 ) {
                    FlagUtil map = screen.getMap();
                    int oldX = posX;
                    // The first frame picks a direction from the type parity and stores posX as
                    // the anchor in groundY.
                    if ( currentState == 0 ) {
                        if ( stateCode != 80 && stateCode != 82 && stateCode != 84 ) {
                            setAnimState( 8 );
                        }
                        else {
                            setAnimState( 7 );
                        }
                        groundY = posX;
                    }
                    else if ( currentState == 7 ) {
                        posX -= delta * 1792;
                        // Turns after moving more than slideDist left of the anchor, or when the
                        // box's left edge column has bit 1. Shifting the anchor by slideDist keeps
                        // the slider between anchor - slideDist and the original anchor.
                        if ( groundY - posX > slideDist
                          || (map.tileFlags( (posX >> 16) + boxX >> FlagUtil.tileShiftX(), posY >> 16 + FlagUtil.tileShiftY() ) & 1) != 0 ) {
                            setAnimState( 8 );
                            groundY -= slideDist;
                        }
                    }
                    else if ( currentState == 8 ) {
                        posX += delta * 1792;
                        if ( posX - groundY > slideDist
                          || (map.tileFlags( (posX >> 16) + boxX + boxWidth >> FlagUtil.tileShiftX(), posY >> 16 + FlagUtil.tileShiftY() ) & 1) != 0 ) {
                            setAnimState( 7 );
                            groundY += slideDist;
                        }
                    }
                    boolean touching = canTouch( screen.getPlayer() );
                    boolean hitApplied = applyFrameHit();
                    // When the player touches the slider, it steps back. If its frame box also
                    // registered an attack, it turns around and moves its anchor, just as with a
                    // wall.
                    if ( touching ) {
                        // Blocked by the player: step back and turn around.
                        posX = oldX;
                        if ( hitApplied ) {
                            if ( currentState == 7 ) {
                                setAnimState( 8 );
                                groundY -= slideDist;
                            }
                            else {
                                setAnimState( 7 );
                                groundY += slideDist;
                            }
                        }
                    }
                }
                break;

            case 86:
                // In state 9, the hurt animations alternate between 164 and 165 and register hits
                // while playing. When the second has finished (stats[5] reaches 2), the prop
                // returns to idle 163 in state 0.
                if ( currentState == 9 ) {
                    Cursor anim = cursor;
                    if ( anim.isPlaying() ) {
                        applyFrameHit();
                        break;
                    }
                    stats[5]++;
                    if ( stats[5] == 2 ) {
                        anim.select( 163, true, true );
                        setAnimState( 0 );
                        break;
                    }
                    int next;
                    if ( anim.getIndex() == 165 ) {
                        next = 164;
                    }
                    else {
                        next = 165;
                    }
                    anim.select( next, true, false );
                    break;
                }
                // Touching the player in state 0 starts the same hurt sequence through
                // setAnimState(1) without any loss of hit points.
                if ( currentState == 0 && canTouch( screen.getPlayer() ) ) {
                    setAnimState( 1 );
                    break;
                }
                // Knocked away: it rises at -12800 until 64*t passes 12800 at t = 200, then falls
                // from that apex with stateTime restarted. It is reset once it is more than a
                // screen height away.
                if ( currentState == 4 ) {
                    int rise = 0;
                    int fall = 64 * stateTime * stateTime >> 1;
                    if ( velY != 0 ) {
                        if ( -12800 + 64 * stateTime > 0 ) {
                            // Apex reached: fall from here.
                            velY = 0;
                            groundY = posY;
                            stateTime = 0;
                            fall = 0;
                        }
                        else {
                            rise = -12800 * stateTime;
                        }
                    }
                    posY = groundY + rise + fall;
                    posX += delta * velX;
                    if ( Math.abs( getRelativeY() >> 16 ) > GameCanvas.getInstance().getHeight() ) {
                        reset();
                    }
                }
                break;

            case 87:
                // The hit reaction lasts 100. State 9 then sets acceptFlags back to 1.
                if ( currentState == 1 && stateTime > 100 ) {
                    setAnimState( 9 );
                }
                // While the prop still has hit points, idle 73 returns after the non-looping hurt
                // animation 72.
                if ( hitPoints > 0 && !cursor.isPlaying() ) {
                    cursor.select( 73, true, true );
                }
                break;

            case 89:
            case 90:
            case 91:
                // velY works as a multiplier here: with velY 64 and delta 16, the step is 64*16*64
                // = 65536, one pixel per frame.
                posY += 64 * delta * velY;
                // Passing dropLimitY tells the screen first, then state 5 resets this prop and its
                // lastSpawned.
                if ( posY > dropLimitY ) {
                    screen.onStalactiteRemoved( this );
                    setAnimState( 5 );
                    break;
                }
                if ( lastSpawned != null ) {
                    if ( lastSpawned.isVisible() ) {
                        // Keeps the linked widget half a box height below the origin; boxHeight <<
                        // 15 is half the height in fixed point.
                        lastSpawned.setY( posY + (boxHeight << 15) );
                    }
                    else {
                        lastSpawned = null;
                    }
                }
                break;

            case 95:
            case 96:
            case 97:
                // Takes focus only when no focus is set and the player is inside the trigger.
                // Releases it only if this prop holds it.
                if ( trigger != -1 ) {
                    if ( screen.isInTrigger( screen.getPlayer(), trigger ) ) {
                        int sides = 3;
                        if ( stateCode == 95 ) {
                            sides &= ~2;
                        }
                        if ( stateCode == 96 ) {
                            sides &= ~1;
                        }
                        if ( screen.getCameraFocus() == null ) {
                            screen.setCameraFocus( this, sides );
                        }
                    }
                    else if ( screen.getCameraFocus() == this ) {
                        screen.setCameraFocus( null, 0 );
                    }
                }
                break;

            case 103:
                // State 4, entered when the prop is touched, shows animation 69 for 10000 before
                // returning to idle 68.
                if ( currentState == 4 && stateTime >= 10000 ) {
                    cursor.select( 68, true, true );
                    setAnimState( 0 );
                }
                break;

            default:
                break;
            }
        }

        if ( swayTimer > 0 ) {
            updateSway( delta );
        }
        // State 5 entered here resets the listed types at once. The others are removed on the next
        // frame by the branch below, once their animation has stopped.
        if ( currentState == 4 && !cursor.isPlaying() ) {
            setAnimState( 5 );
        }
        else if ( !cursor.isPlaying() && !hasFlag( 128 ) && currentState != 10 ) {
            setVisible( false );
            reset();
        }
    }

    /**
     * stateTime wraps at the period in stats[3]. The swing angle is amplitude times the cosine of
     * rate * stateTime * 128. With Y growing downward, angle 0 hangs straight below the pivot, and
     * each point is the pivot plus (sin, cos) times its distance.
     */
    private final void updatePendulum()
    {
        final int[] stats = this.stats;
        if ( stateTime > stats[3] ) {
            stateTime = 0;
        }
        // Swing angle oscillates over time.
        int angle = FixedMath.mul(
            stats[0], // amplitude
            FixedMath.cos(
                FixedMath.mul(
                    stats[2], // angular velocity
                    stateTime * 128
                )
            )
        );
        int length = stats[1];
        int originX = posX;
        int originY = posY;
        int sinV = FixedMath.sin( angle );
        int cosV = FixedMath.cos( angle );

        // Store the chain end.
        stats[4] = originX + FixedMath.mul( length, sinV );
        stats[5] = originY + FixedMath.mul( length, cosV );

        // Update the chain links.
        if ( !hasFlag( 16 ) ) {
            int[] pts = chainLinks;
            for ( int i = 0; i < pts.length; i += 3 ) {
                int distance = pts[i+0];
                pts[i+1] = originX + FixedMath.mul( distance, sinV );
                pts[i+2] = originY + FixedMath.mul( distance, cosV );
            }
        }

        // Center the hit box on the chain end.
        boxX = (stats[4] - originX >> 16) - (boxWidth >> 1);
        boxY = (stats[5] - originY >> 16) - (boxHeight >> 1);

        // The end box in absolute pixels is registered as an attack every frame.
        int[] collision = tmpCoords;
        collision[0] = (stats[4] >> 16) - (boxWidth >> 1);
        collision[1] = (stats[5] >> 16) - (boxHeight >> 1);
        collision[2] = boxWidth;
        collision[3] = boxHeight;

        screen.registerAttack( collision, attackFlags, 1, this );
    }

    /**
     * Runs the staged cycle kept in stats[5]: 0 waits for a trigger, 1 winds up, 2 strikes, 3
     * regains, and 4 (type 102 only) plays the breakaway animation. States 4 and 5 freeze it.
     */
    private final void updateAttack( int delta )
    {
        if ( currentState == 5 || currentState == 4 ) {
            return;
        }
        final int[] stats = this.stats;
        switch ( stats[5] ) {
        case 0:
            // Check trigger.
            if ( stateCode != 102 && stateCode != 67 ) {
                if ( trigger == -1 ) {
                    if ( screen.getPlayer().canGrab( this ) ) {
                        advanceStage();
                    }
                    break;
                }
                if ( screen.getMap().isTriggerUsed( trigger ) ) {
                    advanceStage();
                }
                break;
            }
            if ( !screen.getPlayer().isAirborne() && screen.getPlayer().canGrab( this ) ) {
                advanceStage();
            }
            break;

        case 1: {
            stats[0] += delta;
            boolean isElapsed;
            // A wind-up time of -1 waits for the animation to end. Otherwise the timer decides,
            // and animation [2] loops after [1] has played.
            if ( stats[1] == -1 ) {
                isElapsed = !cursor.isPlaying();
            }
            else {
                isElapsed = stats[0] >= stats[1];
                if ( !cursor.isPlaying() ) {
                    cursor.select( animSequence[2], true, true );
                }
            }
            // Entering the strike clears hitLanded and plays [3] once. Then per type: 67 waits for
            // stage 2, 68 and 69 throw, 74 and 102 release, and every other type tries one strike
            // at once.
            if ( isElapsed ) {
                hitLanded = false;
                stats[5] = 2;
                stats[0] = 0;
                cursor.select( animSequence[3], true, false );
                switch ( stateCode ) {
                case 67:
                    break;
                case 68:
                case 69: {
                    logState( "Throwing" );
                    int type;
                    int angle;
                    if ( stateCode == 68 ) {
                        // The thrown prop gets angles of opposite sign, so its sideways speed is
                        // mirrored between 68 and 69 while its vertical speed is the same.
                        type = -11;
                        angle = -51472;
                    }
                    else {
                        type = -12;
                        angle = 51472;
                    }
                    // The thrower's fire point, in pixels relative to the origin, becomes the
                    // spawn position in fixed point.
                    cursor.getFirePoint( tmpCoords, 0 );
                    int id = screen.spawnProp(
                        type,
                        (tmpCoords[0] << 16) + posX,
                        (tmpCoords[1] << 16) + posY
                    );
                    GameCanvas.trace( id >= 0, "Couldn't create shuriken." );
                    if ( id >= 0 ) {
                        Projectile prop = screen.getProps()[id];
                        prop.setVelX(
                            FixedMath.mul( FixedMath.sin( angle ), 8960 ) );
                        prop.setVelY(
                            FixedMath.mul( FixedMath.cos( angle ), 8960 ) );
                    }
                    break;
                }
                case 74:
                case 102: {
                    int span = 3;
                    boolean useLoop = true;
                    // Type 74 drops in stage 2 with a looping fall animation. Type 102 goes to
                    // stage 4 and plays [2] once before resetting.
                    if ( stateCode == 102 ) {
                        useLoop = false;
                        span = 4;
                    }
                    stats[5] = stateCode == 74 ? 2 : 4;
                    stateTime = 0;
                    groundY = posY; // start fall from here
                    cursor.select( animSequence[2], true, useLoop );
                    // Clears bits 5 from the tiles setType marked, before the fall moves the prop.
                    clearTileFlags( 5, span );
                    break;
                }
                default:
                    strike( screen.getPlayer() );
                    break;
                }
            }
            break;
        }

        case 2: { // strike
            stats[0] += delta;
            switch ( stateCode ) {
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            // Registers the live frame box in pixels as an attack every strike frame.
            case 56: {
                int[] collision = tmpCoords;
                cursor.getFrameBox( collision );
                collision[0] += posX >> 16;
                collision[1] += posY >> 16;
                screen.registerAttack( collision, attackFlags, 1, this );
                break;
            }
            case 57:
            case 58:
                // Tries a direct strike on the player while the strike animation plays; hitLanded
                // limits it to one hit.
                if ( cursor.isPlaying() ) {
                    strike( screen.getPlayer() );
                }
                break;
            case 67:
                // A single 50-by-50 pixel attack centred on the origin, once per strike.
                if ( cursor.isPlaying() && !hitLanded ) {
                    int[] actorCollision = tmpCoords;
                    hitLanded = true;
                    actorCollision[0] = (posX >> 16) - 25;
                    actorCollision[1] = (posY >> 16) - 25;
                    actorCollision[2] = 50;
                    actorCollision[3] = 50;
                    screen.registerAttack( actorCollision, attackFlags, 1, this );
                }
                break;
            case 74:
            case 102: {
                // Falls from groundY with 64 gravity, and each frame's drop is capped at
                // maxFallStep.
                int oldY = posY;
                int fall = 64 * stateTime * stateTime >> 1;
                posY = groundY + fall;
                if ( posY - oldY > GameData.maxFallStep ) {
                    posY = oldY + GameData.maxFallStep;
                }
                break;
            }
            default:
                break;
            }
            boolean finished;
            // A strike time of -1 waits for the animation to end. Otherwise the timer decides, and
            // [4] loops.
            if ( stats[2] == -1 ) {
                finished = !cursor.isPlaying();
            }
            else {
                finished = stats[0] >= stats[2];
                if ( !cursor.isPlaying() ) {
                    cursor.select( animSequence[4], true, true );
                }
            }
            if ( finished ) {
                // A regain time of -1 ends the prop. 68 and 69 first spawn a type 22 with this
                // prop's stageMask and variant.
                if ( stats[3] == -1 ) {
                    // Die immediately.
                    if ( stateCode == 68 || stateCode == 69 ) {
                        Widget p = screen.spawn(
                            22,
                            posX,
                            posY,
                            stageMask,
                            -1,
                            -1
                        );
                        if ( p != null ) {
                            p.setVariant( variant );
                        }
                    }
                    reset();
                    break;
                }
                // Types 35 to 56 move into regain and have their box zeroed, so the retracted trap
                // cannot hit. 74 and 102 reset. Every other type returns here without touching its
                // bounds.
                stats[5] = 3;
                stats[0] = 0;
                cursor.select( animSequence[5], true, false );
                switch ( stateCode ) {
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                    break;
                case 74:
                case 102:
                    reset();
                    break;
                default:
                    return;
                }
                setBounds( 0, 0, 0, 0 );
            }
            break;
        }

        case 3: // regain
            // After the regain time, advanceStage starts the next wind-up, and the idle loop [0]
            // replaces [5] once it ends.
            stats[0] += delta;
            if ( stats[0] >= stats[3] ) {
                advanceStage();
            }
            if ( !cursor.isPlaying() ) {
                cursor.select( animSequence[0], true, true );
            }
            break;

        case 4:
            if ( stateCode == 102 && !cursor.isPlaying() ) {
                reset();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Three spawner kinds. Most types build up time while triggered and call spawnNext. 93 and 94
     * drop a type 91 on a fixed interval. 18 and 19 spawn while spawns remain and none of their
     * fighters is alive.
     */
    private final void updateSpawner( int delta )
    {
        final int[] stats = this.stats;
        short type = stateCode;
        if ( type != 18 && type != 19 ) {
            if ( type != 93 && type != 94 ) {
                // Count up while the player is near or the linked target is active.
                boolean triggered = false;
                if ( trigger == -1 ) {
                    // Both sides are in fixed point: the relative X is checked against the trigger
                    // distance from setType.
                    if ( Math.abs( getRelativeX() ) < stats[4] ) {
                        triggered = true;
                    }
                }
                else if ( screen.getMap().isTriggerUsed( trigger ) ) {
                    triggered = true;
                }

                if ( triggered ) {
                    stats[0] += delta;
                    if ( lastSpawned != null && !lastSpawned.isVisible() ) {
                        lastSpawned = null;
                    }
                    // Spawns after the interval, but only if spawnsOnLoop is set or the previous
                    // spawn is gone. The timer restarts even if spawnNext spawned nothing.
                    if ( stats[0] > stats[3]
                      && (spawnsOnLoop || lastSpawned == null || !lastSpawned.isVisible()) ) {
                        spawnNext();
                        stats[0] = 0;
                    }
                }
            }
            else {
                stats[0] += delta;
                if ( stats[0] >= stats[3] ) {
                    // Subtracting keeps the overshoot: 3010 elapsed with an interval of 3000
                    // leaves 10 toward the next drop.
                    stats[0] -= stats[3];
                    Widget drop = screen.spawn(
                        91,
                        posX,
                        posY,
                        255,
                        -1, -1
                    );
                    if ( drop != null ) {
                        // Copies this prop's velY into the dropped object, where update for 89 to
                        // 91 uses it as the fall multiplier.
                        drop.setVelY( velY );
                    }
                }
            }
        }
        else if ( stats[2] > 0 ) {
            stats[0] += delta;
            // Waits until the live count, lowered by onSpawnRemoved, is below 1.
            if ( stats[5] < 1 && stats[0] > stats[3] ) {
                spawnNext();
                stats[0] = 0;
            }
        }
    }

    /**
     * Sway lasts count periods. For setSway(6, 50, 65536) the offset runs +1, +1, -1, +1, -1, +1
     * pixel for 50 each, then returns to 0.
     */
    private final void setSway( int count, int period, int amplitude )
    {
        swayCount = count;
        swayPeriod = period;
        swayTimer = period;
        swayAmplitude = amplitude;
        swayOffset = amplitude; // starts at +amplitude
    }

    private final void updateSway( int delta )
    {
        swayTimer -= delta;
        if ( swayTimer <= 0 ) {
            swayCount--;
            if ( swayCount > 0 ) {
                swayTimer = swayPeriod;
                // Even counts go negative and odd counts positive, so after the first period the
                // sign alternates.
                int dir = ((swayCount&1)==0) ?-1:1;
                swayOffset = dir * swayAmplitude;
            }
            else {
                swayOffset = 0;
            }
        }
    }

    /**
     * Draws the shadow from the fixed-point box left, width and bottom. It is skipped only in
     * state 4 or 5 for props with flag 4.
     */
    public final void paintBackLayer( Graphics g )
    {
        // Avoid drawing after disappearing.
        if ( currentState != 5 && currentState != 4 || !hasFlag( 4 ) ) {
            paintShadow( g, posX + (boxX << 16), boxWidth << 16, posY + (boxY + boxHeight << 16) );
        }
    }

    /**
     * Draws the sprite with its overlay and its chain or trail points.
     */
    public final void paint( Graphics gfx )
    {
        GameScreen s = screen;
        // swayOffset is added in fixed point before the pixel conversion, and only to X.
        int x = s.getScreenOffsetX() + s.toPixelsX( posX + swayOffset );
        int y = s.getScreenOffsetY() + s.toPixelsY( posY );
        cursor.draw( gfx, x, y );
        if ( overlay != null ) {
            overlay.draw( gfx, x, y );
        }
        // Flag 16 draws a straight line in palette colour 44 from the origin to the chain end,
        // with animation 136 there. Plain flag 8 draws each link with 135 and the tip with 134.
        if ( hasFlag( 16 ) ) {
            int centerX = s.getScreenOffsetX() + s.toPixelsX( stats[4] );
            int centerY = s.getScreenOffsetY() + s.toPixelsY( stats[5] );

            // Draw chain.
            AnimationResource cache = GameCanvas.getInstance().getCache();
            cache.applyPaletteColor( gfx, 44 );
            gfx.drawLine( x, y, centerX, centerY );

            // Draw end.
            cache.drawAnimation( gfx, 136, 0, centerX, centerY );
        }
        else if ( hasFlag( 8 ) ) {
            AnimationResource cache = GameCanvas.getInstance().getCache();
            int[] pts = chainLinks;
            for ( int i = 0; i < pts.length; i += 3 ) {
                cache.drawAnimation(
                    gfx,
                    135, 0,
                    s.getScreenOffsetX() + s.toPixelsX( pts[i+1] ),
                    s.getScreenOffsetY() + s.toPixelsY( pts[i+2] )
                );
            }
            // Draw tip.
            cache.drawAnimation(
                gfx,
                134, 0,
                s.getScreenOffsetX() + s.toPixelsX( stats[4] ),
                s.getScreenOffsetY() + s.toPixelsY( stats[5] )
            );
        }
    }

    /**
     * Runs the entry actions for animState, then zeroes stateTime and stores the new state. Cases
     * that enter another state through a nested call return before the end of the method, so the
     * inner state is kept. Cases that break finish in the state that was asked for.
     */
    public final void setAnimState( int animState )
    {
        switch ( animState ) {
        case 0:
            if ( stateCode == 87 ) {
                cursor.select( 73, false, true );
                acceptFlags = 0;
                break;
            }
            if ( stateCode == 86 ) {
                stats[5] = 0;
            }
            break;

        case 1:
            // Any prop with flag 512 spawns a type -17 prop here on every state-1 entry.
            if ( hasFlag( 512 ) ) {
                screen.spawnProp( -17, getX(), getY() );
            }
            switch ( stateCode ) {
            case -21:
            case -20: {
                logEvent( "hit" );
                Widget target = screen.findFighter( 20 );
                GameCanvas.trace( target != null, "couldn't find tai lung" );
                // The time to the top of the arc: velY times 2730/65536, about velY / 24. For velY
                // -10240 this is about 427.
                int flightTime = -FixedMath.mul( velY, 2730 );
                // The sideways speed covers the horizontal distance to fighter 20 over that time,
                // clamped to 2048..7680. For a gap of 10 pixels, 655360 / 427 is about 1534, which
                // becomes 2048.
                int speed = Math.min( 7680, Math.max( 2048, Math.abs( getX() - target.getX() ) / flightTime ) );
                // The bounce heads away from the player's side. The new launch speed of -20480
                // makes the next flight time about 853.
                velX = screen.getPlayer().getX() > getX() ? -speed : speed;
                velY = -20480;
                setAnimState( 2 );
                return;
            }
            case -19:
                // Collected only from state 0 or 3. It counts a kill and plays the non-looping
                // animation 81 in state 4, which leads to state 5 when that animation ends.
                if ( currentState == 0 || currentState == 3 ) {
                    screen.addKill();
                    cursor.select( 81, true, false );
                    setAnimState( 4 );
                }
                return;
            case -10:
            case -9:
                setAnimState( 4 );
                return;
            case -8:
            case -7:
                screen.spawnDebris( this );
                reset();
                return;
            case 1:
                screen.spawnDebris( this );
                reset();
                return;
            case 2: {
                int id = screen.spawnProp( 33, getX(), getY() - 655360 );
                Projectile[] props = screen.getProps();
                // spawnProp returns a negative id when nothing was created, so the id is checked
                // before indexing.
                if ( id >= 0 && id < props.length ) {
                    props[id].setAnimState( 2 );
                    props[id].setSpawnIndex( spawnIndex );
                }
                screen.spawnDebris( this );
                reset();
                return;
            }
            case 27:
            case 28:
            case 29:
                // The stored prop type is released only when the prop breaks from state 0; debris
                // and the reset happen in any state.
                if ( currentState == 0 ) {
                    int id = screen.spawnProp( stats[1], getX(), getY() );
                    Projectile[] props = screen.getProps();
                    if ( id >= 0 && id < props.length ) {
                        props[id].setAnimState( 2 );
                    }
                }
                screen.spawnDebris( this );
                reset();
                return;
            case 30:
                if ( currentState == 0 ) {
                    Fighter player = screen.getPlayer();
                    int playerState = player.getState();
                    // A dying or dead player is not healed, and the prop stays in place.
                    if ( playerState != Fighter.DYING && playerState != Fighter.DEAD ) {
                        player.addHealth( 1 );
                        screen.invalidateHud();
                        cursor.select( 81, true, false );
                        setAnimState( 4 );
                    }
                }
                return;
            case 31:
            case 32:
                return;
            case 33:
                if ( currentState == 0 ) {
                    screen.markCollected( spawnIndex );
                    cursor.select( 81, true, false );
                    setAnimState( 4 );
                }
                return;
            case 34:
                if ( currentState == 0 ) {
                    screen.getPlayer().powerUp();
                    cursor.select( 81, true, false );
                    setAnimState( 4 );
                }
                return;
            case 75:
                // Stops the fall animation, spawns debris, and lets state 4 lead to removal.
                cursor.setPlaying( false );
                screen.spawnDebris( this );
                setAnimState( 4 );
                return;
            case 76:
            case 77:
            case 78:
            case 79:
                if ( hitPoints <= 0 ) {
                    // Once hit points are gone, the debris uses the creature's remains id: 102 for
                    // 76 and 78, 103 for the others.
                    int remainsId = stateCode != 76 && stateCode != 78 ? 103 : 102;
                    screen.spawnDebris( this, remainsId, 0 );
                    setAnimState( 5 );
                }
                else {
                    // Otherwise the creature plays its hurt animation once; update restores its
                    // idle loop.
                    int hurtId = stateCode != 76 && stateCode != 78 ? 105 : 104;
                    overlay.select( hurtId, true, false );
                }
                return;
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
                // Only the break is handled; a hit that leaves hit points stays in state 1.
                if ( hitPoints <= 0 ) {
                    screen.spawnDebris( this, cursor.getIndex(), 0 );
                    setAnimState( 5 );
                }
                return;
            case 86: {
                if ( hitPoints <= 0 ) {
                    // Knocked away.
                    setAnimState( 4 );
                    cursor.select( 163, true, true );
                    // Pushed to the side opposite its relative X, with the same upward speed that
                    // update uses for the rise.
                    velX = getRelativeX() < 0 ? 5120 : -5120;
                    velY = -12800;
                    return;
                }
                // kind, set in onHit, is 1 when the hit came from the left of this prop.
                int hurtId = kind == 1 ? 165 : 164;
                cursor.select( hurtId, true, false );
                stats[5] = 0;
                setAnimState( 9 );
                return;
            }
            case 87:
                if ( hitPoints <= 0 ) {
                    screen.spawnDebris( this );
                    reset();
                    break;
                }
                cursor.select( 72, true, false );
                acceptFlags = 0;
                break;
            case 89:
            case 90:
            case 91:
                screen.spawnDebris( this );
                setAnimState( 5 );
                return;
            case 98:
            case 99:
            case 100:
            case 101: {
                int brokenId = 158;
                short type = stateCode;
                int rows = 5;
                if ( type == 99 ) {
                    brokenId = 160;
                    rows = 6;
                }
                else if ( type == 100 ) {
                    brokenId = 162;
                    rows = 7;
                }
                // Starting from 3, the first hit leaves 2, so the cracked animation appears from
                // the first hit on.
                if ( hitPoints <= 2 ) {
                    cursor.select( brokenId, true, true );
                }
                if ( hitPoints > 0 ) {
                    GameCanvas canvas = GameCanvas.getInstance();
                    for ( int i = 0; i < 4; i++ ) {
                        // + binds tighter than <<, so a random pixel inside the box becomes a
                        // fixed-point offset.
                        int offX = boxX + canvas.randomInRange( 0, boxWidth ) << 16;
                        int offY = boxY + canvas.randomInRange( 0, boxHeight ) << 16;
                        screen.spawnProp( -17, getX() + offX, getY() + offY );
                    }
                    // Four type -17 props at random points in the box, a sway of 6 periods of 50
                    // at 1 pixel, then back to state 0.
                    setSway( 6, 50, 65536 );
                    setAnimState( 0 );
                    return;
                }
                // When the column breaks, the tiles marked in setType lose bit 1.
                clearTileFlagsDown( 1, rows );
                screen.spawnDebris( this, brokenId, 0 );
                reset();
                return;
            }
            case 103:
                screen.getPlayer().powerUp();
                setAnimState( 4 );
                return;
            default:
                break;
            }
            break;

        case 2:
        case 3:
            // Both states start an arc or fall from the current Y.
            groundY = posY;
            switch ( stateCode ) {
            case 75:
                // The box moves back up the 96 pixels setType pushed it down, lining it up with
                // the sprite for the fall.
                behaviorFlags = 2;
                boxY -= 96;
                break;
            case 89:
            case 90:
            case 92:
                cursor.select( 166, true, true );
                setVisible( true );
                break;
            case 91:
                cursor.select( 167, true, true );
                setVisible( true );
                break;
            default:
                break;
            }
            break;

        case 4: {
            short type = stateCode;
            // Types -9, -10 and 86 only store groundY for their fall; 103 switches to animation
            // 69. -20 and -21 explode below.
            if ( type != -20 && type != -21 ) {
                if ( type != -9 && type != -10 && type != 86 ) {
                    if ( type == 103 ) {
                        cursor.select( 69, true, true );
                    }
                    break;
                }
                groundY = posY;
                break;
            }
            // Explode.
            velX = 0;
            cursor.select( 110, true, false );
            // The explosion is a 50-by-50 pixel attack with flags 3, centred on the origin, plus
            // sound 12 and debris.
            tmpCoords[0] = -25 + (posX >> 16);
            tmpCoords[1] = -25 + (posY >> 16);
            tmpCoords[2] = 50;
            tmpCoords[3] = 50;
            screen.registerAttack( tmpCoords, 3, 1, this );
            GameCanvas.getInstance().getSoundPlayer().playSound( 12 );
            if ( type != -20 && type != -21 ) {
                break;
            }
            screen.spawnDebris( this );
            break;
        }

        case 5:
            // These types reset on entry. 89 to 91 also reset their linked widget. Other types
            // wait for update to remove them once their animation stops.
            switch ( stateCode ) {
            case -19:
            case -10:
            case -9:
            case -8:
            case -7:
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
                reset();
                break;
            case 89:
            case 90:
            case 91:
                if ( lastSpawned != null ) {
                    lastSpawned.reset();
                    lastSpawned = null;
                }
                reset();
                break;
            default:
                break;
            }
            // The overlay is dropped for every type, so a later hit cannot reach a creature
            // overlay.
            overlay = null;
            break;

        case 7:
            // The slide direction sets the animation: 100 for state 7, moving left, and 101 for
            // state 8, moving right.
            cursor.select( 100, true, true );
            break;

        case 8:
            cursor.select( 101, true, true );
            break;

        case 9:
            if ( stateCode != 75 ) {
                // Re-enables attacks with flag 1 for every type except 75, whose shake state must
                // not take hits.
                acceptFlags = 1;
            }
            break;

        case 10:
            // Hidden and paused; update exempts state 10 from removal when the animation ends.
            cursor.setPlaying( false );
            setVisible( false );
            break;

        default:
            break;
        }

        // Reset counters.
        stateTime = 0;
        // Stored last, so entry code above can still test the previous state, as the pickups'
        // currentState == 0 checks do.
        currentState = animState;
    }

    public final boolean isHurt()
    {
        // True only in state 5, which resets many types on entry.
        return currentState == 5;
    }

    public final boolean isDying()
    {
        return currentState == 4;
    }

    public final boolean acceptsAttack( int flags )
    {
        // Refuses attacks during the hit reaction and while dying or gone. For example,
        // acceptFlags 3 against flags 2 accepts, while type 87 after a hit has acceptFlags 0 and
        // refuses everything.
        if ( currentState != 1
          && currentState != 5
          && currentState != 4
          && (acceptFlags&flags) != 0 ) {
            return true;
        }
        return false;
    }

    public final void onHit( int damage, Widget source )
    {
        // hitPoints can go below zero; the state-1 handlers test for <= 0.
        hitPoints -= damage;
        if ( stateCode == 86 ) {
            // Type 86 records which side the hit came from before reacting.
            setKind( (source.getX() < posX) ? (byte) 1 : (byte) 2 );
            setAnimState( 1 );
        }
        else if ( stateCode != -20 && stateCode != -21 ) {
            setAnimState( 1 );
        }
        else if ( source.getType() != -20 && source.getType() != -21 ) {
            setAnimState( 1 );
        }
    }

    private final void spawnNext()
    {
        // Spawn only when no live fighter overlaps this spawner.
        Fighter[] fighters = screen.getFighters();
        int i;
        // Stops at the first live fighter that overlaps this spawner; i reaches fighters.length
        // only when none does.
        for ( i = 0; i < fighters.length && (!fighters[i].isAlive() || !fighters[i].canTouch( this )); i++ ) {}
        if ( i == fighters.length ) {
            final int[] stats = this.stats;
            lastSpawned = screen.spawn( stats[1], posX, posY, stageMask, -1, -1 );
            if ( lastSpawned != null ) {
                // Fighters from 18 and 19 are linked back here and counted in stats[5].
                // onSpawnRemoved lowers the count again.
                if ( (stateCode == 18 || stateCode == 19) && lastSpawned instanceof Fighter ) {
                    ((Fighter) lastSpawned).setSpawner( this );
                    stats[5]++;
                }
                // A count of 0 means unlimited and is never decremented. Otherwise, reaching zero
                // resets the spawner after its last spawn.
                if ( stats[2] != 0 ) {
                    stats[2]--;
                    if ( stats[2] == 0 ) {
                        reset();
                    }
                }
            }
        }
    }

    public void onSpawnRemoved()
    {
        // Lowers the live-spawn count that updateSpawner compares with 1 for types 18 and 19.
        stats[5]--;
    }

    public final void advanceStage()
    {
        final int[] stats = this.stats;
        // stats[4] counts advances. For 68 and 69 the first advance already sets the regain time
        // to -1, so they end after one throw.
        stats[4]++;
        if ( (stateCode == 68 || stateCode == 69) && stats[4] >= 1 ) {
            stats[3] = -1;
        }
        // Every advance enters the wind-up stage with a fresh timer and plays [1] once.
        stats[5] = 1;
        stats[0] = 0;
        cursor.select( animSequence[1], true, false );
    }

    public final boolean isIdle()
    {
        // Stage 0 means waiting for a trigger; only staged types keep a stage in stats[5].
        return stats[5] == 0;
    }

    public final void strike( Fighter target )
    {
        // Hits only during the strike stage, at most once per strike, and only when the target
        // touches this prop and accepts flag 2.
        if ( stats[5] == 2 && !hitLanded && canHitTarget( target ) ) {
            target.onHit( 1, this );
            hitLanded = true;
        }
    }

    private final boolean applyFrameHit()
    {
        int[] collision = tmpCoords;
        // Returns false, with no attack, when the current frame has no box; otherwise the box is
        // moved to absolute pixels.
        if ( cursor.getFrameBox( collision ) ) {
            collision[0] += posX >> 16;
            collision[1] += posY >> 16;
            screen.registerAttack( collision, attackFlags, 1, this );
            return true;
        }
        return false;
    }

    public final int deflect()
    {
        // Types -11 to -16 vanish at once. 75, -9 and -10 take one damage of their own. Others are
        // only marked as having landed their hit. The result is always -1.
        hitLanded = true;
        short type = stateCode;
        if ( type != -11 && type != -12 && type != -13 && type != -14 && type != -15 && type != -16 ) {
            if ( type == 75 || type == -9 || type == -10 ) {
                onHit( 1, this );
            }
        }
        else {
            reset();
        }
        return -1;
    }

    public final boolean canTouch( Fighter other )
    {
        // Both checks run from the fighter's side: its touch test and its reach test against this
        // prop.
        return other.canTouch( this ) && other.isInReach( this );
    }

    public final boolean canHitTarget( Fighter other )
    {
        // Adds the fighter's own acceptance of attack flag 2 to the touch test.
        return canTouch( other ) && other.acceptsAttack( 2 );
    }
}
