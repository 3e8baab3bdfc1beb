import javax.microedition.lcdui.Graphics;

/**
 * The player (types -1, -2, -5), the enemies and the ally (flag 256): walking, jumping, attacking, taking hits.
 */
public final class Fighter extends Widget
{
    // states (getState): GameScreen reads 4 jumping, 8 dying, 9 dead
    static final int STAND = 0;
    static final int WALK = 1;
    static final int LOOK = 2;
    static final int ATTACK = 3;
    static final int JUMP = 4;
    static final int FALL = 5;
    static final int HURT = 6;
    static final int CLIMB = 7;
    static final int DYING = 8;
    static final int DEAD = 9;
    static final int ACTION = 10;

    // action of each state in the animation tables (24 actions x 2 facings); -1 keeps the current one
    private static final int[] STATE_ACTIONS = { 0, 1, 5, 9, 16, 17, 2, 7, 18, -1, 0 };
    private static final int A_HURT_BEHIND = 3;
    private static final int A_BONUS_ATTACK = 14;
    private static final int A_AIR_ATTACK = 15;
    private static final int A_DIE_ALT = 20;

    // GameCanvas key bits: arrows and 4/6/2/8/5
    private static final int KEY_LEFT = 0x8010;
    private static final int KEY_RIGHT = 0x10040;
    private static final int KEY_UP = 0x2004;
    private static final int KEY_DOWN = 0x4100;
    private static final int KEY_FIRE = 0x1020;

    // 16.16 px per ms (and per ms squared)
    private static final int GRAVITY = 112;
    /**
     * 39321/65536 is about 0.6 px per ms. Jump is 0.4, walk 0.1, AI walk 0.05, and knockback 0.15
     * across and 0.2 up. Gravity of 112 stops a rise from JUMP_SPEED after about 234 ms.
     */
    private static final int MAX_FALL = 39321;
    private static final int JUMP_SPEED = 26214;
    private static final int WALK_SPEED = 6554;
    private static final int AI_SPEED = 3277;
    private static final int KNOCK_SPEED = 9830;
    private static final int KNOCK_LIFT = 13107;

    private static final int REACH = 24;          // attack box depth, px
    private static final int SIGHT = 160;         // AI notices a target this close, px
    private static final int HIT_TIME = 120;      // ms into an attack when its box is registered

    private short[] table;
    private int team;
    private int maxHealth;
    private int flash;
    private int bonusTime;
    private int timer;            // player: combo window; others: attack cooldown
    private int combo;
    private int damage;
    private boolean hitDone;
    private boolean onGround;
    private int jumpY = Integer.MIN_VALUE;
    private int hitFromX;
    private int heldKeys;
    private int pendingKeys;
    private int action;
    private boolean looping;
    private byte animFacing;
    private Widget support;
    private Projectile spawner;

    public Fighter( AnimationResource res )
    {
        super( res );
    }

    /**
     * Rebuilds the fighter for a type. Negative types and 25 are team -2, others team 2. Health is
     * 6, 8 for type 25, 3 for enemies and 5 for type 26. The fighter starts in FALL, so move()
     * settles it onto the ground.
     */
    public void setType( int type )
    {
        stateCode = (short) type;
        inUse = true;
        visible = true;
        setBounds( -10, -40, 20, 40 );
        velX = velY = 0;
        flash = bonusTime = timer = combo = 0;
        heldKeys = pendingKeys = 0;
        jumpY = Integer.MIN_VALUE;
        support = null;
        spawner = null;
        onGround = false;
        // kind is the facing, 1 for left and 2 for right, and 0 would pick neither.
        if ( kind == 0 ) {
            kind = 1;
        }
        int health = 3;
        if ( type < 0 || type == 25 ) {
            team = -2;
            acceptFlags = 2;
            attackFlags = 1;
            behaviorFlags = type == 25 ? 1 | 2 | 256 | 65536 : 1 | 2;
            health = type == 25 ? 8 : 6;
        }
        else {
            team = 2;
            acceptFlags = 1;
            attackFlags = 2;
            behaviorFlags = 1 | 2 | 32768;
            if ( type == 26 ) {
                health = 5;
            }
        }
        hitPoints = maxHealth = health;
        switch ( type ) {
        case -1: table = SpriteIdTable.idTableA; break;
        case -2: table = SpriteIdTable.idTableC; break;
        case -5: table = SpriteIdTable.idTableB; break;
        case 3: table = SpriteIdTable.idTableL; break;
        case 4: table = SpriteIdTable.idTableM; break;
        case 5: table = SpriteIdTable.idTableD; break;
        case 16: table = SpriteIdTable.idTableG; break;
        case 17: table = SpriteIdTable.idTableH; break;
        case 20: table = SpriteIdTable.idTableI; break;
        case 21: table = SpriteIdTable.idTableJ; break;
        case 22: table = SpriteIdTable.idTableE; break;
        case 25: table = SpriteIdTable.idTableF; break;
        default: table = SpriteIdTable.idTableK; break;
        }
        setState( FALL );
    }

    /**
     * Tells the spawner before the base reset; spawner is then cleared so it is told only once.
     */
    public void reset()
    {
        if ( spawner != null ) {
            spawner.onSpawnRemoved();
            spawner = null;
        }
        support = null;
        super.reset();
    }

    public void setSpawner( Projectile spawner )
    {
        this.spawner = spawner;
    }

    // ---- animation and states

    private void play( int action, boolean loop )
    {
        short[] t = table;
        int f = kind == 2 ? 1 : 0;
        int anim = t[action * 2 + f];
        if ( anim < 0 && action == STATE_ACTIONS[DYING] ) {
            anim = t[A_DIE_ALT * 2 + f];
        }
        if ( anim < 0 ) {
            anim = t[f];
        }
        for ( int i = f; anim < 0 && i < t.length; i += 2 ) {
            anim = t[i];
        }
        this.action = action;
        looping = loop;
        // Kept so update() can replay the action when the facing changes.
        animFacing = kind;
        cursor.select( anim, true, loop );
    }

    private void setState( int state, int action )
    {
        currentState = state;
        stateTime = 0;
        hitDone = false;
        // An action of -1 (DEAD) keeps the dying animation where it ended.
        if ( action >= 0 ) {
            // Only stand, walk, look, jump and fall loop; attacks, hurt and the rest play once.
            play( action, state <= LOOK || state == JUMP || state == FALL );
        }
    }

    private void setState( int state )
    {
        setState( state, STATE_ACTIONS[state] );
    }

    // enters a looping state unless already in it
    private void go( int state )
    {
        // Stops a looping animation from restarting every frame.
        if ( currentState != state ) {
            setState( state );
        }
    }

    private void endBusy()
    {
        setState( onGround ? STAND : FALL );
    }

    public void playAction( int action )
    {
        velX = 0;
        setState( ACTION, action );
    }

    // ---- input (player)

    public void onKeyPressed( int key )
    {
        pendingKeys |= key;
    }

    public void handleKey( int keys )
    {
        // A key counts as pressed when it is down now and either was up at the last call or was
        // reported through onKeyPressed. A release and re-press between two calls still counts.
        int pressed = keys & (pendingKeys | ~heldKeys);
        pendingKeys = 0;
        heldKeys = keys;
        int state = currentState;
        // Held keys are still recorded, so a key kept down through hurt or climbing does not fire
        // afterwards.
        if ( state == HURT || state == CLIMB || state >= DYING ) {
            return;
        }
        // Facing is locked during an attack, and movement stops on the ground.
        if ( state == ATTACK ) {
            if ( onGround ) {
                velX = 0;
            }
            return;
        }
        // Left wins if both directions are held; dir doubles as the facing value.
        int dir = (keys & KEY_LEFT) != 0 ? 1 : (keys & KEY_RIGHT) != 0 ? 2 : 0;
        if ( dir != 0 ) {
            kind = (byte) dir;
        }
        velX = dir == 0 ? 0 : dir == 1 ? -WALK_SPEED : WALK_SPEED;
        if ( (pressed & KEY_FIRE) != 0 ) {
            attack();
        }
        else if ( state == JUMP || state == FALL ) {
            return;
        }
        else if ( (pressed & KEY_UP) != 0 ) {
            jump();
        }
        else if ( (keys & KEY_DOWN) != 0 && dir == 0 ) {
            go( LOOK );
        }
        else {
            go( dir != 0 ? WALK : STAND );
        }
    }

    private void jump()
    {
        velY = -JUMP_SPEED;
        // The take-off height is kept for isVerticalLocked until landing.
        jumpY = posY;
        onGround = false;
        support = null;
        setState( JUMP );
    }

    private void attack()
    {
        // Damage is 1, or 2 on the ground with the bonus. Ground attacks by the player cycle
        // actions 9, 10 and 11 while the combo timer runs; a fourth hit in time wraps back to 9.
        int action = STATE_ACTIONS[ATTACK];
        damage = 1;
        if ( !onGround ) {
            action = A_AIR_ATTACK;
        }
        else {
            velX = 0;
            if ( bonusTime > 0 ) {
                action = A_BONUS_ATTACK;
                damage = 2;
            }
            else if ( stateCode < 0 ) {
                combo = timer > 0 ? (combo + 1) % 3 : 0;
                action += combo;
            }
        }
        setState( ATTACK, action );
    }

    public void stopMovement()
    {
        velX = 0;
        heldKeys = pendingKeys = 0;
        if ( currentState == WALK || currentState == LOOK ) {
            setState( STAND );
        }
    }

    public void resetState()
    {
        velX = velY = 0;
        heldKeys = pendingKeys = 0;
        support = null;
        jumpY = Integer.MIN_VALUE;
        setState( STAND );
    }

    /**
     * Facing is set before resetState, so STAND plays in that facing.
     */
    public void respawn( int x, int y, int health, byte facing )
    {
        posX = x;
        posY = y;
        hitPoints = health;
        kind = facing;
        flash = 0;
        visible = true;
        resetState();
    }

    // ---- enemies and ally

    private void think()
    {
        // Picks the nearest living opponent (team -team) within SIGHT px across and under 64 px of
        // height difference. The type-25 fighter with no target walks back toward the player once
        // it is over 48 px away.
        Fighter player = screen.getPlayer();
        Fighter[] all = screen.getFighters();
        Fighter target = null;
        int best = SIGHT;
        for ( int i = all.length - 1; i >= 0; i-- ) {
            Fighter f = all[i];
            if ( f.team == -team && f.isAlive() && Math.abs( f.posY - posY ) >> 16 < 64 ) {
                int d = Math.abs( f.posX - posX ) >> 16;
                if ( d < best ) {
                    best = d;
                    target = f;
                }
            }
        }
        int dx = 0;
        if ( target != null ) {
            dx = target.posX - posX;
        }
        else if ( team < 0 && Math.abs( player.posX - posX ) >> 16 > 48 ) {
            dx = player.posX - posX;
        }
        if ( dx != 0 ) {
            kind = dx < 0 ? (byte) 1 : (byte) 2;
        }
        // In range when the centres are at most half the summed widths plus REACH - 8 apart. Two
        // 20 px boxes give 36 px.
        if ( target != null && best <= (boxWidth + target.boxWidth >> 1) + REACH - 8 ) {
            velX = 0;
            // Attacks only on the ground once the cooldown has run out; otherwise it waits in
            // place.
            if ( timer <= 0 && onGround ) {
                attack();
                return;
            }
            go( STAND );
        }
        else if ( dx != 0 && groundAhead() ) {
            velX = kind == 1 ? -AI_SPEED : AI_SPEED;
            go( WALK );
        }
        else {
            velX = 0;
            go( STAND );
        }
    }

    private boolean groundAhead()
    {
        int left = (posX >> 16) + boxX;
        int x = kind == 2 ? left + boxWidth : left - 1;
        // Tests the 1x1 px just beyond the front edge at foot height.
        return screen.getMap().hitsSolid( x, posY >> 16, 1, 1, 5 );
    }

    // ---- per frame

    public void update( int delta )
    {
        // Order matters: timers, AI and movement come first, then the state checks that rely on
        // onGround as set by move().
        stateTime += delta;
        cursor.tick( delta );
        if ( flash > 0 ) {
            flash -= delta;
        }
        if ( timer > 0 ) {
            timer -= delta;
        }
        if ( bonusTime > 0 ) {
            bonusTime -= delta;
            if ( bonusTime <= 0 ) {
                screen.invalidateHud();
            }
        }
        if ( stateCode >= 0 && (currentState == STAND || currentState == WALK) ) {
            think();
        }
        move( delta );
        // When the facing changes, the same action is replayed so the other facing's animation is
        // used.
        if ( animFacing != kind && currentState != DEAD ) {
            play( action, looping );
        }
        switch ( currentState ) {
        case STAND:
        case WALK:
        case LOOK:
            if ( !onGround ) {
                setState( FALL );
            }
            break;
        case JUMP:
            if ( velY >= 0 ) {
                setState( FALL );
            }
            break;
        case FALL:
            if ( onGround ) {
                setState( velX != 0 ? WALK : STAND );
            }
            break;
        case ATTACK:
            // The hit box is sent once per attack, HIT_TIME ms in. It is REACH px deep from 4 px
            // inside the front edge, inset 4 px at top and bottom.
            if ( !hitDone && stateTime >= HIT_TIME ) {
                hitDone = true;
                int[] box = tmpCoords;
                int left = (posX >> 16) + boxX;
                box[0] = kind == 2 ? left + boxWidth - 4 : left + 4 - REACH;
                box[1] = (posY >> 16) + boxY + 4;
                box[2] = REACH;
                box[3] = boxHeight - 8;
                screen.registerAttack( box, attackFlags, damage, this );
            }
            // The attack ends after 250 ms once the animation stops, or at 700 ms regardless. The
            // cooldown is then 400 ms for the player (the combo window) and 1000 ms for others.
            if ( stateTime >= 250 && !cursor.isPlaying() || stateTime >= 700 ) {
                timer = stateCode < 0 ? 400 : 1000;
                endBusy();
            }
            break;
        case HURT:
            // Sliding continues for at least 150 ms before stopping on the ground; HURT ends at
            // 400 ms.
            if ( onGround && stateTime >= 150 ) {
                velX = 0;
                if ( stateTime >= 400 ) {
                    endBusy();
                }
            }
            break;
        case CLIMB:
        case ACTION:
            if ( stateTime >= 300 && !cursor.isPlaying() ) {
                endBusy();
            }
            break;
        case DYING:
            if ( onGround ) {
                velX = 0;
            }
            if ( stateTime >= 800 && !cursor.isPlaying() ) {
                setState( DEAD );
                // Non-player fighters blink for 600 ms and are then reset in DEAD; the player
                // stays DEAD.
                if ( stateCode >= 0 ) {
                    flash = 600;
                }
            }
            break;
        case DEAD:
            if ( stateCode >= 0 && stateTime >= 600 ) {
                reset();
            }
            break;
        }
    }

    private void move( int delta )
    {
        FlagUtil map = screen.getMap();
        int[] out = tmpCoords;
        if ( velX != 0 ) {
            boolean blocked = map.moveBox( out, posX + velX * delta, posY, posX, posY, boxX, boxY, boxWidth, boxHeight, 1 );
            posX = out[0];
            // Only the player tries a ledge when blocked, and only while falling or at the top of
            // a jump.
            if ( blocked && !onGround && stateCode < 0 && velY >= 0 ) {
                climbLedge( map );
            }
        }
        // Keeps the box inside the map. The player is also held within the stage's x range (10
        // shorts per stage: 0 left, 2 right) and may cross the right edge only when the stage
        // allows it.
        int low = -boxX << 16;
        int high = map.getColumns() * FlagUtil.tileW() - boxWidth - boxX << 16;
        if ( stateCode < 0 ) {
            short[] stages = map.getStageData();
            int stage = screen.getStageIndex();
            low = stages[stage * 10] - boxX << 16;
            if ( !map.canLeaveStage( stage ) ) {
                high = stages[stage * 10 + 2] - boxWidth - boxX << 16;
            }
        }
        if ( posX < low ) {
            posX = low;
        }
        else if ( posX > high ) {
            posX = high;
        }
        // While supported by a prop, the fighter follows its y and skips gravity. Leaving its
        // span, rising, or the prop going out of use drops the support.
        if ( support != null ) {
            if ( velY >= 0 && support.isInUse() && isStandingOn( support ) ) {
                posY = support.getY();
                velY = 0;
                onGround = true;
                return;
            }
            support = null;
        }
        velY += GRAVITY * delta;
        if ( velY > MAX_FALL ) {
            velY = MAX_FALL;
        }
        int dy = velY * delta;
        // Caps the step for one call, so a long frame moves at most GameData.maxFallStep.
        if ( dy > GameData.maxFallStep ) {
            dy = GameData.maxFallStep;
        }
        // Falling tests mask 5 and rising tests only mask 1, so mask-4 tiles stop a fall but not a
        // jump.
        if ( map.moveBox( out, posX, posY + dy, posX, posY, boxX, boxY, boxWidth, boxHeight, velY > 0 ? 5 : 1 ) ) {
            velY = 0;
        }
        posY = out[1];
        int py = posY >> 16;
        int left = (posX >> 16) + boxX;
        // Grounded on a solid row just below, or on a mask-4 tile only when exactly at its top.
        onGround = velY >= 0 && (map.hitsSolid( left, py, boxWidth, 1, 1 )
          || py == map.tileTopY( py ) && map.hitsSolid( left, py, boxWidth, 1, 4 ));
        if ( onGround ) {
            velY = 0;
            // Drops the fraction, so a standing fighter sits on a whole pixel.
            posY = py << 16;
            jumpY = Integer.MIN_VALUE;
        }
    }

    // pulls the player up onto the ledge in front when the hands reach its top
    private void climbLedge( FlagUtil map )
    {
        int left = (posX >> 16) + boxX;
        int front = kind == 2 ? left + boxWidth : left - 1;
        int top = map.tileTopY( (posY >> 16) + boxY + (boxHeight >> 2) );
        int x = left + (kind == 2 ? boxWidth >> 1 : -(boxWidth >> 1));
        // Needs solid ground in front at the ledge top and a free box above it. The fighter is
        // then moved half a width onto the ledge.
        if ( map.hitsSolid( front, top, 1, 1, 1 ) && !map.hitsSolid( x, top - boxHeight, boxWidth, boxHeight, 1 ) ) {
            posX = x - boxX << 16;
            posY = top << 16;
            velY = velX = 0;
            onGround = true;
            setState( CLIMB );
        }
    }

    public void paint( Graphics g )
    {
        // Blinks while flash runs: drawn for 80 ms, hidden for 80 ms.
        if ( flash <= 0 || (flash / 80 & 1) == 0 ) {
            super.paint( g );
        }
    }

    // ---- damage

    public boolean acceptsAttack( int flags )
    {
        // Team -2 cannot be hit during its flash, but team 2 can.
        return (acceptFlags & flags) != 0 && isAlive() && (flash <= 0 || team > 0);
    }

    public void onHit( int damage, Widget attacker )
    {
        if ( !isAlive() ) {
            return;
        }
        hitPoints -= damage;
        hitFromX = attacker.getX();
        support = null;
        if ( team < 0 ) {
            screen.invalidateHud();
        }
        if ( hitPoints <= 0 ) {
            hitPoints = 0;
            velX = 0;
            flash = 0;
            setState( DYING );
            return;
        }
        // Flash time after a hit is 1500 ms for the player, 1000 for the rest of team -2 and 300
        // for enemies.
        flash = stateCode < 0 ? 1500 : team < 0 ? 1000 : 300;
        velX = 0;
        // A hit from behind uses its own hurt action; an attacker at the same x counts as in
        // front.
        boolean behind = hitFromX < posX ? kind == 2 : kind == 1;
        setState( HURT, behind && hitFromX != posX ? A_HURT_BEHIND : STATE_ACTIONS[HURT] );
    }

    public void knockback()
    {
        // Pushed away from the attacker; at equal x the push goes right.
        velX = hitFromX <= posX ? KNOCK_SPEED : -KNOCK_SPEED;
        velY = -KNOCK_LIFT;
        onGround = false;
        support = null;
    }

    // ---- stalactites and other props the player stands on

    public boolean isStandingOn( Widget w )
    {
        int left = (posX >> 16) + boxX;
        int wLeft = (w.getX() >> 16) + w.getBoxX();
        return left < wLeft + w.getBoxWidth() && wLeft < left + boxWidth;
    }

    public boolean canGrab( Widget w )
    {
        return touches( w, 2 );
    }

    public void land()
    {
        // Takes as support the first in-use prop with flag 1024 that is under the fighter and
        // touching within 2 px.
        velY = 0;
        onGround = true;
        Projectile[] props = screen.getProps();
        for ( int i = 0; i < props.length; i++ ) {
            Projectile p = props[i];
            if ( p.hasFlag( 1024 ) && p.isInUse() && isStandingOn( p ) && canGrab( p ) ) {
                support = p;
                break;
            }
        }
        if ( currentState == JUMP || currentState == FALL ) {
            setState( velX != 0 ? WALK : STAND );
        }
    }

    public void climbOnto( Widget w )
    {
        support = w;
        posY = w.getY();
        velY = velX = 0;
        onGround = true;
        setState( CLIMB );
    }

    // ---- geometry

    private boolean touches( Widget w, int margin )
    {
        int left = (posX >> 16) + boxX;
        int top = (posY >> 16) + boxY;
        int wLeft = (w.getX() >> 16) + w.getBoxX();
        int wTop = (w.getY() >> 16) + w.getBoxY();
        return left - margin < wLeft + w.getBoxWidth() && wLeft < left + boxWidth + margin
          && top - margin < wTop + w.getBoxHeight() && wTop < top + boxHeight + margin;
    }

    public boolean overlaps( Widget w )
    {
        return touches( w, 0 );
    }

    public boolean canTouch( Widget w )
    {
        return touches( w, 0 );
    }

    // the centre of this fighter is over the other's box
    public boolean isInReach( Widget w )
    {
        int x = posX >> 16;
        int wLeft = (w.getX() >> 16) + w.getBoxX();
        return x >= wLeft && x < wLeft + w.getBoxWidth();
    }

    public boolean intersects( int left, int top, int w, int h )
    {
        int x = (posX >> 16) + boxX;
        int y = (posY >> 16) + boxY;
        return x < left + w && left < x + boxWidth && y < top + h && top < y + boxHeight;
    }

    public boolean isNear( Fighter f )
    {
        return Math.abs( f.posX - posX ) >> 16 < 48 && Math.abs( f.posY - posY ) >> 16 < 48;
    }

    public int getHeadOffset()
    {
        // Distance from the feet to the top of the box, in 16.16.
        return -boxY << 16;
    }

    // ---- queries

    public int getState()
    {
        return currentState;
    }

    public boolean isAirborne()
    {
        return !onGround;
    }

    public boolean isAlive()
    {
        return inUse && currentState != DYING && currentState != DEAD;
    }

    public boolean isDying()
    {
        return currentState == DYING || currentState == DEAD;
    }

    public boolean isHurt()
    {
        return currentState == HURT;
    }

    public boolean isHarmless()
    {
        return team < 0 || !isAlive();
    }

    public boolean isInCutscene()
    {
        return currentState == ACTION;
    }

    public boolean isLookingDown()
    {
        return currentState == LOOK;
    }

    // the camera keeps its height while the player is above the point he jumped from
    public boolean isVerticalLocked()
    {
        return posY < jumpY;
    }

    public int getTeam()
    {
        return team;
    }

    public byte getDirection()
    {
        return kind;
    }

    public void setDirection( byte direction )
    {
        kind = direction;
    }

    public int getHealth()
    {
        return hitPoints;
    }

    public void setHealth( int health )
    {
        hitPoints = health;
    }

    public int getMaxHealth()
    {
        return maxHealth;
    }

    public void addHealth( int amount )
    {
        // Capped at maxHealth; no lower bound is applied.
        hitPoints = Math.min( hitPoints + amount, maxHealth );
    }

    public void setFlash( int ms )
    {
        flash = ms;
    }

    public void powerUp()
    {
        bonusTime = 10000;
        screen.invalidateHud();
    }

    public boolean hasBonus()
    {
        return bonusTime > 0;
    }
}
