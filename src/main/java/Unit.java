/**
 * Keeps every game entity in one shared static array, moves each one either towards a fixed point
 * or along a direction with a changing speed, and picks per-type behaviour from a single integer
 * type code. The constructor registers each new unit at instances[instanceCount], and updateAll
 * then calls update on every slot in that order. Movement works in hundredths: setTarget and
 * setVelocity store a direction scaled to a length of about 100 and set the flag bits that update
 * reads. addMovement turns amounts into an accumulated total whose whole steps form the state,
 * which selects the sprite sequence and ends the unit at state 8. The static reaches and bounceOff
 * treat unit 0 as a moving body, test its path against another unit and reflect its direction,
 * writing the nearest hit into World fields.
 */
public class Unit {
    // This class represents a game entity (a "unit") - that is, something in the game that can be displayed on-screen, has a position,
    // can move, has animation states and sometimes has behavior (update logic), only defined per type

    public static int instanceCount = 0; // Keeps track of how many Units have been created
    public static int ticks         = 0;

    /**
     * Must be allocated before the first constructor call and be large enough for every unit; each
     * unit's index equals its slot, and update reaches other units through fixed slots such as 0,
     * 3, pendingTarget and targetIndex.
     */
    public static Unit[] instances; // Stores all current Unit instances!

    /**
     * Picks the branches taken in update, addMovement, setState, canPerform and isAlive: every
     * value below 10 shares one rule set, while 11 to 20 and 100 have their own cases.
     */
    public int type;
    protected int posX, posY;                 // The position
    /**
     * startX/startY is where the current move began, deltaX/deltaY the whole offset to cover, and
     * unitX/unitY that offset's direction scaled to a length of about 100.
     */
    private int startX, startY, deltaX, deltaY, unitX, unitY; // Movement start, offset and unit vector
    private int targetX, targetY;
    /**
     * Bit 1 marks a move in progress, bit 16 a move to a fixed point (setTarget sets 17) and bit
     * 32 a move along a direction (setVelocity sets 33); 0 means still.
     */
    private int flags, progress;          // flags = state flags, progress = distance travelled along the unit vector
    protected int radius;
    protected int speed;                  // speed = velocity (in fixed-point %)
    /**
     * Added to speed after every direction step, so a negative value slows the move until it ends.
     */
    private int accel;                    // accel = acceleration (in % per update)
    private int spriteId;
    public Sprite sprite;
    /**
     * Copied into sprite.tileOffset on every paint.
     */
    private byte  animSpeed;
    protected int targetIndex;
    /**
     * accumulated is the running movement total, minAccumulated the floor that setState puts under
     * it, and pendingAmount the part of a large amount still waiting to be released.
     */
    private int accumulated, minAccumulated, pendingAmount;
    /**
     * Counts down the 4 ticks between released slices of pendingAmount.
     */
    private int tickTimer;
    protected int state;
    protected Painter painter;
    private int savedIndex;
    protected int index;
    /**
     * rawStep is the value given to setStepLength and stepSize the amount that raises state by
     * one; stepSize stays 100 until setStepLength runs.
     */
    private int rawStep, stepSize;
    public boolean reverse;

    /**
     * 180 direction pairs, x at even and y at odd indices, each scaled by 100; built once by the
     * first constructor.
     */
    public static int[] sinCosTable;
    /**
     * Above -1, the current waypoint id of a unit that rides along with instances[3] while walking
     * its own route.
     */
    public int linkedTarget   = -1;
    /**
     * Speed handed to setSpeed each time a type 20 unit heads for its next waypoint.
     */
    public int routeSpeed   = 4;

    /**
     * Last position of a type 20 unit, kept so moveDeltaX/moveDeltaY hold how far it moved in the
     * latest tick.
     */
    private int prevX, prevY;
    private int moveDeltaX, moveDeltaY;

    /**
     * While nonzero, update adds this amount as movement to an ordinary unit every tick;
     * setPushTimer sets it to 10.
     */
    private int pushTimer;
    protected int counter;
    public int range;
    private int attackPower;
    /**
     * For type 19, rank+1 is how many of its own steps a blast adds to each ordinary unit in
     * range, and multiplier how many it adds to each other type 19 unit.
     */
    public int rank, multiplier;

    /**
     * targetState is the state an ordinary unit climbs to, one state every 10 ticks counted by
     * stateTimer; -1 means no climbing.
     */
    private int targetState, stateTimer;
    /**
     * hitTimer and its position drive the effect drawn with shared effect unit 0, hitTimer2 and
     * its position the one drawn with unit 1; -1 means off, otherwise the value is the effect's
     * age in ticks.
     */
    private int hitTimer, hitX, hitY;
    private int hitTimer2, hitX2, hitY2;

    /**
     * Set the first time the unit reaches state 8, so the second hit effect starts only once.
     */
    private boolean marked;

    /**
     * All start at -1; selectedIndex receives a random ConstantTable.unitSpriteSlots entry when a
     * dead unit is launched, pendingTarget is the slot a type 15 unit fires, waitTimer counts down
     * to hide a unit, and lastSpawn of -1 allows a spawn at state 8.
     */
    public int selectedIndex, pendingTarget, waitTimer,lastSpawn;

    /**
     * An inactive unit skips update and paint and is never alive; the spawn step in addMovement
     * sets it back to true.
     */
    public boolean active;

    public Unit(int type, int posX, int posY, int radius, int spriteId, int animSpeed) {
        this.type = type;
        this.posX = posX;
        this.posY = posY;
        // Every movement and state field starts at 0, so a new unit is still, in state 0, with
        // nothing queued.
        startX = startY = deltaX = deltaY = unitX = unitY = targetX = targetY = flags = accel = progress = speed = accumulated = minAccumulated = state = pushTimer = counter = range = attackPower = hitX = hitY = hitX2 = hitY2 = rank = multiplier = pendingAmount = 0;
        routeSpeed  = 4;
        // -1 marks "none" for these indices and timers; the hit timers stay off until reaches or
        // addMovement set them to 0.
        lastSpawn = selectedIndex = pendingTarget = linkedTarget = targetIndex = rawStep = savedIndex = targetState = stateTimer = hitTimer = hitTimer2 = -1;
        waitTimer  = tickTimer = -1;
        stepSize   = 100;

        this.radius   = radius;
        this.spriteId = spriteId;
        this.animSpeed   = (byte) animSpeed;
        reverse       = marked = false;

        active = true;

        // The direction table is shared, so only the first unit builds it.
        if (sinCosTable == null) initSinCos();
        // Seeds the previous position so a type 20 unit's first move delta is measured from where
        // it starts.
        if (this.type == 20) {
            prevX          = posX;
            prevY          = this.posY;
            moveDeltaX     = 0;
            moveDeltaY     = 0;
        }
        if (this.spriteId >= 0) {
            sprite = new Sprite(spriteId);
            sprite.enabled = true;
            if (this.animSpeed > 0) sprite.tileOffset = this.animSpeed;
            sprite.setSequence(0);
            // Units below type 10 begin sequence 0 on a random frame between 0 and
            // getFrameCount(0) - 1.
            if (this.type < 10) sprite.selectVariant(0, GlyphLoader.randomInt(0, sprite.getFrameCount(0) - 1));
            Sprite.acquire(this.spriteId);
            Sprite.flushTiles();
        }

        // This slot number is what instances[index] and the index checks in update compare
        // against.
        index = instanceCount; // Assign this unit's index
        instances[instanceCount] = this; // Register ourselves into the array of current instances.

        instanceCount++; // Now Unit No.2 will have index 1, etc.
    }

    public static void updateAll() {
        // Slots run in creation order, so a unit with a higher index already sees the current
        // tick's position and move delta of lower slots such as instances[3].
        for (int i = 0; i < instanceCount; i++) {
            instances[i].update();
        }
    }

    protected void update() {
        // An inactive unit does nothing this tick, not even animate or age its hit effects.
        if (!active) return;
        if (sprite!=null) sprite.advance();
        if ((hasFlag(flags, 1))) {
            if (hasFlag(flags, 16)) // Determinate
            {
                // progress grows by speed and the offset is rebuilt from the start point, so
                // rounding does not add up: with direction (60, 80) and speed 5, after 4 ticks
                // progress is 20 and the offset (12, 16).
                progress += this.speed;

                int nudgeX = (int) (unitX * progress / 100);
                int nudgeY = (int) (unitY * progress / 100);

                // Snap very small distances directly
                if (Math.abs(deltaX) < 2) nudgeX = deltaX;
                if (Math.abs(deltaY) < 2) nudgeY = deltaY;

                // Arrival needs both axes at or past their offset; for delta (30, 40), direction
                // (60, 80) and speed 5 that happens on tick 10, when progress is 50 and the offset
                // (30, 40).
                if (Math.abs(nudgeX) >= Math.abs(deltaX) &&
                    Math.abs(nudgeY) >= Math.abs(deltaY)) {
                    // Arrived
                    posX = targetX;
                    posY = targetY;
                    // With flags 0 isMoving reports false, which is what lets a routed unit pick
                    // its next waypoint.
                    flags = 0;
                } else {
                    // nudge
                    if (Math.abs(nudgeX) >= Math.abs(deltaX))
                        posX = targetX;
                    else
                        posX = startX + nudgeX;
                    // Each axis is held at its target on its own, so an axis that finishes early
                    // stays put while the other keeps going.
                    if (Math.abs(nudgeY) >= Math.abs(deltaY))
                        posY = targetY;
                    else
                        posY = startY + nudgeY;
                }
                // Only moves to a fixed point refresh a type 20 unit's move delta; it is left as
                // is during direction moves and zeroed below when the unit is still.
                if (type == 20) {
                    moveDeltaX     = posX - prevX;
                    moveDeltaY     = posY - prevY;
                    prevX      = posX;
                    prevY      = posY;
                }

            } else if (hasFlag(flags, 32)) // Ballistic
            {
                moveStep();
            }
        }
        else {
            // A still unit reports no movement, so anything riding on instances[3] stops with it.
            moveDeltaX = 0;
            moveDeltaY = 0;
        }

        // A type 12 unit in state -1 is hidden once its animation has played out.
        if ((type == 12) && (state == -1) && (!sprite.isRunning())) sprite.enabled = false;


        // Releases queued movement in slices of stepSize every 4 ticks while state is 0 to 7: with
        // stepSize 25 and 35 queued, 25 goes in, then the last 10 four ticks later. Slices go in
        // as user calls, so World.locked and the queueing in addMovement don't apply to them.
        if (((type < 10) || (type == 19)) && (state < 8) && (state >= 0) && (pendingAmount != 0)) {
            tickTimer--;
            if (tickTimer == 0) {
                tickTimer = 4;
                if (pendingAmount > stepSize) {
                    addMovement(stepSize, true);
                    pendingAmount -= stepSize;
                }
                else {
                    addMovement(pendingAmount, true);
                    pendingAmount = 0;
                }
            }
        }

        // Adds pushTimer every tick while an ordinary unit is alive and its sprite sequence is 8
        // or lower.
        if(type<10&&pushTimer!=0&&isAlive()&&sprite.sequence<=8) addMovement(pushTimer,false);

        // A type 100 unit counts a positive waitTimer down; at 0 it drops to state 0, stops and is
        // hidden, and paint then skips it because its state is not above 0.
        if (type == 100) {
            if (waitTimer > 0) {
                waitTimer--;
                if (waitTimer == 0) {
                    state = 0;
                    flags = 0;
                    sprite.enabled = false;
                }
            }
        }
        // In state 10 the sprite is hidden once the animation ends, or earlier if a positive
        // waitTimer runs out first.
        if ((type < 10) && (state == 10)&&(!sprite.isRunning())) {
            sprite.enabled = false;
        }
        else if ((type < 10) && (state == 10)&&(sprite.isRunning())) {
            if (waitTimer > 0) {
                waitTimer--;
                if (waitTimer == 0) {
                    flags = 0;
                    sprite.enabled = false;
                }
            }
        }

        // A type 13 unit armed with setState(1) counts 30 ticks, then in state 2 pushes every
        // other live ordinary unit in states 0 to 7 whose box meets the square of half-width range
        // around it by attackPower each tick; these are not user calls, so amounts above the
        // target's stepSize are queued.
        if (type == 13) {
            if (state == 1) {
                counter++;
                if (counter >= 30) setState(2);
            } else if (state == 2) {
                for (int i = 0; i < World.unitCount; i++)
                {
                    if (((instances[World.firstUnit + i].state <= 7) && (instances[World.firstUnit + i].state >= 0)) && (instances[World.firstUnit + i].isAlive()) && (instances[World.firstUnit + i].index != index)) {
                        if ((instances[World.firstUnit + i].type < 10) && collides(World.firstUnit + i, -range, -range, range, range)) instances[World.firstUnit + i].addMovement(attackPower, false);
                    }
                }
            }
        }
        if (type == 19) {
            // Fires once: state 6 makes isAlive false, so this branch cannot repeat. Each fire
            // also advances World.bombCount.
            if ((state == 5) && (isAlive()) && (!sprite.isRunning())) {
                sprite.enabled = false;
                state          = 6;
                World.bombCount++;
                for (int i = 0; i < World.unitCount; i++) {
                    if ((instances[World.firstUnit + i].isAlive()) && (instances[World.firstUnit + i].index != index) && (instances[World.firstUnit + i].state >= 0)) {
                        if (((instances[World.firstUnit + i].type < 10) || (instances[World.firstUnit + i].type == 19)) && collides(World.firstUnit + i, -range, -range, range, range)) {
                            // Other type 19 units in range get multiplier whole steps; with
                            // multiplier 1 that raises their state by one, and once they reach 5
                            // and their animation ends they go off in turn.
                            if (instances[World.firstUnit + i].type == 19) {
                                instances[World.firstUnit + i].addMovement(multiplier * ((instances[World.firstUnit + i]).stepSize), false);
                            } else {
                                // Ordinary units get rank+1 of their own steps; anything above one
                                // step is queued by addMovement.
                                instances[World.firstUnit + i].addMovement((rank + 1) * ((instances[World.firstUnit + i]).stepSize), false);
                                // A unit not already moving is also knocked directly away from the
                                // blast at speed 3 with accel -1 and reverse set: for direction
                                // (100, 0) it moves 3, 2 and 1, turns round, moves 3, 2 and 1 back
                                // and stops where it started.
                                if (!instances[World.firstUnit + i].isMoving()) {
                                    instances[World.firstUnit + i].setVelocity(instances[World.firstUnit + i].posX - posX, instances[World.firstUnit + i].posY - posY);
                                    instances[World.firstUnit + i].setSpeed(3, -1);
                                    instances[World.firstUnit + i].reverse = true;
                                }
                            }
                        }
                    }
                }
            }

        }
        // A type 18 unit always uses a range of 12.
        if (type == 18) {
            range = 12;
            // After a pull, counter climbs from 25 to 34 and resets to 0, giving 9 ticks before
            // unit 0 can be pulled again.
            if (counter > 24) {
                counter++;
                if (counter >= 34) counter = 0;
            }
            // Pull unit 0 towards this unit when it comes within range
            else if (collides(0, -range, -range, range, range)) {
                counter = 25;
                // The new direction is unit 0's current direction, scaled to 100, plus the offset
                // towards this unit: direction (100, 0) and offset (4, -6) give (104, -6); unit 0
                // keeps its speed.
                int velX = instances[0].unitX;
                int velY = instances[0].unitY;
                int diffX = posX - instances[0].posX;
                int diffY = posY - instances[0].posY;
                instances[0].setVelocity(diffX + velX, diffY + velY);
            }
        }

        // pendingTarget must hold a valid slot before a type 15 unit's first update, because the
        // else branch reads that unit even in state 0.
        if (type == 15) {
            // While switched on (state 1) and its projectile is idle (state 0), the unit waits 20
            // ticks and then fires it.
            if ((state == 1) && (instances[pendingTarget].state == 0)) {
                if (counter > 0) {

                    counter--;
                } else {
                    counter                              = 20;
                    instances[pendingTarget].posX        = posX;
                    instances[pendingTarget].posY        = posY;
                    instances[pendingTarget].setSpeed(3, 0);
                    instances[pendingTarget].state               = 1;
                    instances[pendingTarget].sprite.setSequence(0);
                    instances[pendingTarget].sprite.enabled      = true;

                    // One of eight straight or diagonal directions is picked, and this unit shows
                    // the matching sequence 1 to 8.
                    switch (GlyphLoader.randomInt(0, 7)) {

                        case 0:
                            instances[pendingTarget].setVelocity(0, 1);

                            sprite.setSequence(1);
                            break;
                        case 1:
                            instances[pendingTarget].setVelocity(-1, 0);
                            sprite.setSequence(2);
                            break;
                        case 2:
                            instances[pendingTarget].setVelocity(0, -1);
                            sprite.setSequence(3);
                            break;
                        case 3:
                            instances[pendingTarget].setVelocity(1, 0);
                            sprite.setSequence(4);
                            break;
                        case 4:
                            instances[pendingTarget].setVelocity(-1, 1);
                            sprite.setSequence(5);
                            break;
                        case 5:
                            instances[pendingTarget].setVelocity(1, 1);
                            sprite.setSequence(6);
                            break;
                        case 6:
                            instances[pendingTarget].setVelocity(-1, -1);
                            sprite.setSequence(7);
                            break;
                        case 7:
                            instances[pendingTarget].setVelocity(1, -1);
                            sprite.setSequence(8);
                            break;
                        default:
                            break;
                    }
                    // Two immediate steps at speed 3 carry the projectile away from this unit's
                    // position.
                    instances[pendingTarget].moveStep();
                    instances[pendingTarget].moveStep();
                }
            } else if ((instances[pendingTarget].state == 2) && (!instances[pendingTarget].sprite.isRunning())) {
                instances[pendingTarget].state = 0;
            }
        }
        if (type == 16) {
            if (targetIndex != -1) {
                // Follows targetIndex only while ability bit 262144 (id 18, timed) is set. Once it
                // is cleared, this unit is disabled and made not alive (state -1).
                if (World.hasAbility(262144)) {

                    posX = instances[targetIndex].posX;
                    posY = instances[targetIndex].posY;
                }
                else
                {
                    sprite.enabled = false;
                    targetIndex    = -1;
                    state          = -1;
                }
            }
        }
        // A type 20 unit keeps its current waypoint id in state; whenever it is still it heads at
        // routeSpeed for the first next waypoint in World.routes, whose rows hold x at [1] and y
        // at [2], and it stops when the route entry is null.
        if ((type == 20) && (!isMoving()) && (World.routes[state] != null)) {

            int m = World.routes[state][0];

            setTarget(World.waypoints[m][1], World.waypoints[m][2]);
            setSpeed(routeSpeed, 0);

            state = m;
        }

        if (linkedTarget > -1) {
            // Rides along with instances[3] by adding the distance that unit moved in its latest
            // tick, which is 0 while it is still.
            posX += ((instances[3]).moveDeltaX);
            posY += ((instances[3]).moveDeltaY);
            // The linked unit also walks its own route at speed 5, with linkedTarget holding its
            // current waypoint id.
            if ((!isMoving()) && (World.routes[linkedTarget] != null)) {

                int m = World.routes[linkedTarget][0];
                setTarget(World.waypoints[m][1], World.waypoints[m][2]);
                setSpeed(5, 0);
                linkedTarget = m;
            }
        }

        // A dead ordinary unit whose last animation has finished is either launched or retired.
        if ((type < 10) && (state == -1)&&(sprite!=null)&&(!sprite.isRunning())) {
            Sprite spr;
            short seq;
            // Only a unit that died showing sequence 8 is launched, in state 9: along (0, 1) when
            // World.platform is 0, otherwise along a random one of the 180 table directions, at
            // speed 4. Any other sequence leads to state 10.
            if ((seq = (spr=sprite).sequence) == 8) {

                int b = GlyphLoader.randomInt(0, ConstantTable.unitSpriteSlots.length - 1);
                state = 9;
                sprite.setSequence(state);
                selectedIndex = ConstantTable.unitSpriteSlots[b];
                if(World.platform==0)
                {
                    setVelocity(0,1);
                    setSpeed(4,0);
                }
                else
                {
                    int b1 = GlyphLoader.randomInt(0,179);
                    setVelocity(sinCosTable[b1 << 1], sinCosTable[(b1 << 1) + 1]);
                    setSpeed(4,0);
                }
            } else {
                state = 10;


            }
        }

        // Raises state by one every 10 ticks until it equals targetState, updating the sprite
        // sequence each time; state 2 with target 4 reaches 3 after 10 ticks and 4 after 20. If
        // state is 8 when the 10 ticks are up, the unit dies (state -1) and the early return also
        // skips this tick's hit timer ageing.
        if ((type < 10) && (targetState != -1)) {

            stateTimer++;
            if (stateTimer >= 10) {
                if(state==8)
                {
                    state = -1;
                    targetState = -1;
                    return;
                }
                stateTimer = 0;
                state++;

                sprite.setSequence(state);

                System.out.println("State        : " + state);
                System.out.println("Target state : " + targetState);
                if (state == targetState) targetState = -1;
            }


        }

        // Running hit effects age by one tick; paint switches each off once its age is past the
        // effect's length.
        if (hitTimer != -1) {

            hitTimer++;

        }
        if (hitTimer2 != -1) {

            hitTimer2++;

        }
    }

    /**
     * Returns the new unit, which the constructor has already put into instances.
     */
    public static Unit create(int type, int posX, int posY, int radius, int spriteId, int animSpeed) {
        return new Unit(type, posX, posY, radius, spriteId, animSpeed);
    }

    /**
     * Starts a move to the absolute point (targetX, targetY); a zero-length move returns before
     * the direction, progress and flags are set.
     */
    private void setTarget(int targetX, int targetY) {

        this.targetX = targetX;
        this.targetY = targetY;
        startX       = posX;
        startY       = posY;
        deltaX       = this.targetX - posX;
        deltaY       = this.targetY - posY;
        int length;
        if ((length = GlyphLoader.vectorLength(deltaX, deltaY)) == 0) return;
        // Delta (30, -40) with a length of 50 gives direction (60, -80).
        unitX = deltaX * 100 / length;
        unitY = deltaY * 100 / length;
        progress = 0;
        flags = 17;
    }

    /**
     * Starts an open-ended move along (velX, velY); only the direction counts, as the step size
     * comes from speed and accel set separately.
     */
    public final void setVelocity(int velX, int velY) {

        startX = posX;
        startY = posY;
        deltaX = velX;
        deltaY = velY;
        int length;
        if ((length = GlyphLoader.vectorLength(deltaX, deltaY)) == 0) return;
        // the "unit" vector: 1 * position in fixed precision of 100
        unitX = deltaX * 100 / length;
        unitY = deltaY * 100 / length;
        flags = 33;
    }

    public final void stop() {
        flags = 0;
    }

    public final boolean isMoving() {
        return hasFlag(flags, 1);
    }

    /**
     * Applies one direction step and then changes speed by accel; the move ends once speed reaches
     * 0 or less, unless reverse is set, in which case it turns round once and carries on at speed
     * 3.
     */
    private void moveStep() {
        // Get nudge vector
        int nudgeX = unitX * speed / 100;
        int nudgeY = unitY * speed / 100;

        posX += nudgeX;
        posY += nudgeY;
        speed += accel;
        if (speed <= 0) {
            if (reverse) {
                reverse = false;
                speed = 3;
                deltaX = -deltaX;
                deltaY = -deltaY;
                unitX = -unitX;
                unitY = -unitY;
                return;
            }
            speed = 0;
            flags = 0;
        }
    }

    protected void paint() {
        if (!active) return;
        // A type 100 unit is drawn only while its state is above 0.
        if ((sprite != null)&&((type!=100)||(state>0))) {
            sprite.tileOffset = animSpeed;
            sprite.draw(posX, posY);
        }
        // The hit effect reuses the shared screen unit 0 (and unit 1 for the second effect). It
        // repositions that unit and draws it until updateAge returns 0 for the elapsed ticks.
        if (hitTimer != -1) {
            World.instance.sprites[0].posX = hitX;
            World.instance.sprites[0].posY = hitY;
            if (World.instance.sprites[0].updateAge(hitTimer) != 0) {
                World.instance.sprites[0].paint();
            } else hitTimer = -1;
        }
        if (hitTimer2 != -1) {
            World.instance.sprites[1].posX = hitX2;
            World.instance.sprites[1].posY = hitY2;
            if (World.instance.sprites[1].updateAge(hitTimer2) != 0) {
                World.instance.sprites[1].paint();
            } else hitTimer2 = -1;
        }
    }

    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }

    /**
     * Returns the direction scaled to 100, not the per-tick step; getOffsetX/getOffsetY give the
     * step.
     */
    public final int getVelX() {
        return unitX;
    }

    public final int getVelY() {
        return unitY;
    }

    /**
     * startX/startY are left as they are, so during a move to a fixed point the next update places
     * the unit back on its path.
     */
    public final void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * dS is the distance per tick along the direction, since a direction of length 100 times speed
     * over 100 is about speed; dA is added after each direction step.
     */
    public final void setSpeed(int dS, int dA) {
        speed = dS;
        accel = dA;
    }

    /**
     * For type 13 the first call while range is 0 sets range instead of state; type 20 jumps to
     * waypoint dS; any other type takes dS as state and puts the movement total and its floor at
     * dS steps, so later movement cannot fall below that state.
     */
    public final void setState(int dS) {
        if ((type == 13) && (range == 0)) {
            range = dS;
        } else if(type == 20) {
            state = dS;

            posX = World.waypoints[state][1];
            posY = World.waypoints[state][2];
            prevX          = posX;
            prevY          = posY;
        }
        else {
            state = dS;
            // With stepSize 25, setState(3) puts both accumulated and minAccumulated at 75.
            minAccumulated = (accumulated = dS * stepSize);
            sprite.setSequence(state);

            // State 8 shows its sequence and then becomes -1, which isAlive treats as dead.
            if (state == 8) state = -1;
        }
    }

    /**
     * dS 200 gives stepSize 40 for type 19 and 25 for other types; a type 13 unit also takes dS /
     * 100 = 2 as attackPower when none is set yet.
     */
    public final void setStepLength(int dS) {
        if ((type == 13) && (attackPower == 0)) {

            attackPower = (int) (dS / 100);
        }
        if (type == 19) {
            rawStep  = dS;
            stepSize = rawStep / 5;

        } else {
            rawStep = dS;
            stepSize = (int) (rawStep / 8);
        }
    }

    /**
     * Set 1 is true except for the listed busy or finished cases, set 0 is true only in the listed
     * ready cases, and any other set or any type 20 unit gives false.
     */
    protected final boolean canPerform(int set) {
        if (type == 20) return false;
        if (set == 1) {
            if ((type < 10) && (state > 8)) return false;
            if ((type == 12) && (state > 0)) return false;
            if (type == 100) return false;
            if ((type == 19) && (state >= 5)) return false;
            return true;
        } else if (set == 0) {
            if ((type == 12) && (state == 2)) return true;
            if ((type < 10) && (state > 8)) return true;
            if ((type == 100) && (state == 1)) return true;
            return false;
        }
        return false;
    }

    /**
     * True when data shares a set bit with the mask.
     */
    private static boolean hasFlag(int data, int flags) {
        if ((data & flags) > 0) return true;
        else return false;
    }


    public final int getState()
    {
        return state;
    }

    /**
     * Makes update add 10 movement per tick while this is a live ordinary unit whose sprite
     * sequence is 8 or lower.
     */
    public final void setPushTimer(int set)
    {
        pushTimer=10;
    }

    /**
     * The step the next moveStep would apply: direction 60 and speed 5 give 3.
     */
    public final int getOffsetX()
    {
        return (int)(unitX*speed/100);
    }

    public final int getOffsetY()
    {
        return (int)(unitY*speed/100);
    }

    static public boolean reaches(int maxDist, int bullet, boolean recordBest) {
        // Everything below is in FixedMath fixed point; unit 0 is the moving body, bullet the unit
        // tested against it, and velX/velY unit 0's direction brought back to a length of about 1.
        int x0 = FixedMath.toFixed(instances[0].posX);
        int y0 = FixedMath.toFixed(instances[0].posY);
        int x1 = FixedMath.toFixed(instances[bullet].posX);
        int y1 = FixedMath.toFixed(instances[bullet].posY);
        int r0 = FixedMath.toFixed(instances[0].radius);
        int r1 = FixedMath.toFixed(instances[bullet].radius);
        int velX = FixedMath.divide(FixedMath.toFixed(instances[0].unitX), FixedMath.toFixed(100));
        int velY = FixedMath.divide(FixedMath.toFixed(instances[0].unitY), FixedMath.toFixed(100));
        int dist = FixedMath.sqrt(FixedMath.multiply(x0 - x1, x0 - x1) + FixedMath.multiply(y0 - y1, y0 - y1));
        // Sum of both radii; a hit needs unit 0's path to pass within this of the other centre.
        int rSquared = r0 + r1;
        // A type 10 unit is hit only by being within 10 of unit 0, whatever unit 0's direction.
        if (instances[bullet].type == 10) {
            if (dist < FixedMath.toFixed(10)) {
                return true;
            } else return false;
        }
        // Length of one step, speed times a direction of length about 1; gap below is the distance
        // between the two circles' edges.
        int reach = distance(FixedMath.multiply(velX, FixedMath.toFixed(instances[0].speed)), FixedMath.multiply(velY, FixedMath.toFixed(instances[0].speed)));
        int gap = dist - rSquared;
        if (reach < gap) return false; // Too far away to reach with the current speed
        // If the previous criteria succeed, the line may still not intersect -
        // we first determine the shortest distance between the object position and the line.
        int toX = x1 - x0;
        int toY = y1 - y0;
        int dot0c, dot1c;
        // dot0c is how far along unit 0's direction the other centre lies.
        dot0c = dot(toX, toY, velX, velY);
        if (dot0c <= FixedMath.toFixed(0)) return false; // Destination is behind bullet

        int lengthC = distance(toX, toY);
        // dot1c is the squared distance from the other centre to unit 0's line of travel.
        dot1c = FixedMath.multiply(lengthC, lengthC) - FixedMath.multiply(dot0c, dot0c);
        int radiusSquared = FixedMath.multiply(rSquared, rSquared);
        if (dot1c >= radiusSquared) return false;
        // Because v is normalized, a2 is 1, so we don't need to divide by a2.
        int remainder;
        if ((remainder = radiusSquared - dot1c) < 0) return false;
        // Distance along the path to first contact. Unit 0 at (0, 0), direction (100, 0), speed 10
        // and the other at (8, 3) with radii 2 and 2: dist about 8.54, gap about 4.54 under reach
        // 10, dot0c 8, dot1c 73 - 64 = 9 under 16, remainder 7, contact at 8 - 2.65 = 5.35 within
        // 10, so it is a hit near (5, 0).
        int distanceBullet = dot0c - FixedMath.sqrt(remainder);
        if (reach < distanceBullet) return false; // Impact lies beyond the reach
        // Only calculate if this hit is the shortest, or this is the first hit
        if (recordBest && ((gap < World.bestDist) || (World.bestDist == -1))) {
            World.bestDist = gap;
            World.bestIndex = bullet;
            int offsetX = FixedMath.multiply(velX, distanceBullet);
            int offsetY = FixedMath.multiply(velY, distanceBullet);
            World.bestX = (instances[0].posX + (FixedMath.fromFixed(offsetX)));
            World.bestY = (instances[0].posY + (FixedMath.fromFixed(offsetY)));
        }
        // Any accepted hit starts the other unit's hit effect halfway between the two centres,
        // whether or not it became the best hit.
        instances[bullet].hitTimer = 0;
        instances[bullet].hitX = instances[bullet].posX + (instances[0].posX - instances[bullet].posX) / 2;
        instances[bullet].hitY = instances[bullet].posY + (instances[0].posY - instances[bullet].posY) / 2;
        return true;
    }

    static public void bounceOff(int maxDist, int bullet) {
        int x0 = FixedMath.toFixed(instances[0].posX);
        int y0 = FixedMath.toFixed(instances[0].posY);
        // The other centre is moved by a small random amount, which tilts the normal and so the
        // bounce a little each time.
        int x1 = FixedMath.toFixed(instances[bullet].posX + GlyphLoader.randomInt(0, 2));

        int y1 = FixedMath.toFixed(instances[bullet].posY + GlyphLoader.randomInt(0, 2));
        // The normal points from the other unit to unit 0 and is scaled to length 1.
        int normalX = x0 - x1;
        int normalY = y0 - y1;
        int lengthN = distance(normalX, normalY);
        normalX = FixedMath.divide(normalX, lengthN);
        normalY = FixedMath.divide(normalY, lengthN);
        int velX = FixedMath.divide(FixedMath.toFixed(instances[0].unitX), FixedMath.toFixed(100));
        int velY = FixedMath.divide(FixedMath.toFixed(instances[0].unitY), FixedMath.toFixed(100));
        // The direction is scaled by speed and then normalised again, so only its direction is
        // left.
        velX = FixedMath.multiply(velX, FixedMath.toFixed(instances[0].speed));
        velY = FixedMath.multiply(velY, FixedMath.toFixed(instances[0].speed));
        int lengthV = distance(velX, velY);
        velX = FixedMath.divide(velX, lengthV);
        velY = FixedMath.divide(velY, lengthV);

        // Reflect the velocity on the normal
        int dot0nv = dot(velX, velY, normalX, normalY);
        // Dot product of a zero vector, so it is 0 and tempResult is twice the dot of velocity and
        // normal.
        int dot0n0 = dot(FixedMath.toFixed(0),FixedMath.toFixed(0), normalX, normalY);
        int tempResult = FixedMath.multiply(dot0nv - dot0n0, FixedMath.toFixed(2));
        // Reflection v - 2(v·n)n scaled to 100: v (1, 0) against n (-1, 0) gives (-1, 0) and the
        // new direction (-100, 0); setVelocity leaves speed unchanged.
        velX = (FixedMath.multiply((velX - FixedMath.multiply(tempResult,normalX)),FixedMath.toFixed(100)));
        velY = (FixedMath.multiply((velY - FixedMath.multiply(tempResult,normalY)),FixedMath.toFixed(100)));
        instances[0].setVelocity(FixedMath.fromFixed(velX), FixedMath.fromFixed(velY));
    }

    /**
     * Length of a fixed-point vector.
     */
    private static int distance(int xi, int yi) {
        return FixedMath.sqrt(FixedMath.multiply(xi, xi) + FixedMath.multiply(yi, yi));
    }

    private static int dot(int p0x, int p0y, int p1x, int p1y) {
        return FixedMath.multiply(p0x, p1x) + FixedMath.multiply(p0y, p1y);
    }

    /**
     * With offsets (-12, -12, 12, 12) this unit's box is the square from its position minus 12 to
     * plus 12, tested against the other unit's box built from World.boundsMin/Max around that
     * unit's position.
     */
    protected final boolean collides(int otherUnitID, int offsetXA, int offsetYA, int offsetXB, int offsetYB) {
        return GlyphLoader.boxesOverlap(posX + offsetXA, posY + offsetYA, posX + offsetXB, posY + offsetYB, instances[otherUnitID].posX + World.boundsMinX, instances[otherUnitID].posY + World.boundsMinY, instances[otherUnitID].posX + World.boundsMaxX, instances[otherUnitID].posY + World.boundsMaxY);
    }

    protected static void initSinCos() {

        int rotationStep = FixedMath.parseFixed("0.035");
        int initialDirection = FixedMath.toFixed(0);
        int x = FixedMath.toFixed(0);
        int y = FixedMath.toFixed(1);
        int angle = initialDirection;
        sinCosTable = new int[360];
        for (int i = 0; i < 180; i++) {
            int sin = FixedMath.sin(angle);
            int cos = FixedMath.cos(angle);
            // Turning (0, 1) by the angle gives (-sin, cos); entry 0 is (0, 100) and each later
            // entry turns 0.035 further, the last at 179 × 0.035 = 6.265.
            int tempX = FixedMath.multiply(x, cos) - FixedMath.multiply(y, sin);
            int tempY = FixedMath.multiply(x, sin) + FixedMath.multiply(y, cos);
            tempX = FixedMath.multiply(tempX, FixedMath.toFixed(100));
            tempY = FixedMath.multiply(tempY, FixedMath.toFixed(100));
            tempX = FixedMath.fromFixed(tempX);
            tempY = FixedMath.fromFixed(tempY);
            sinCosTable[i << 1] = tempX;
            sinCosTable[(i << 1) + 1] = tempY;
            angle += rotationStep;
        }
    }

    public final void addMovement(int dS, boolean userCall) {
        // Types 11, 12, 13, 15, 16, 17 and 18 treat any call as a trigger for their own state
        // change and ignore dS; the stepped total below applies to every other type.
        if (type == 11) {
            setState(1);
            return;
        } else if (type == 12) {

            // In state 0 a type 12 unit sets off towards the aim point (only along y when
            // World.platform is 0) at speed 3 and moves to state 2; in any other state it goes to
            // state 3.
            if (state == 0) {
                if(World.platform == 0)
                    setVelocity(0, World.instance.getAimY() - posY);
                else
                    setVelocity(World.instance.getAimX() - posX, World.instance.getAimY() - posY);
                setSpeed(3, 0);
                setState(2);
            } else {
                setState(3);
            }
            return;
        } else if (type == 13) {
            // States 0 and 3 arm the unit again with setState(1), any other state sets it to 3.
            if ((state == 0) || (state == 3)) {
                setState(1);
            } else {
                if (state != 3) setState(3);
            }
            return;
        } else if (type == 16) {
            return;
        } else if (type == 18) {
            return;
        } else if (type == 15) {
            // Each call switches a type 15 unit on (state 1, 20 ticks until the first shot) or off
            // (state 0, sequence 10).
            if (state == 0) {
                state = 1;
                sprite.setSequence(0);

                counter = 20;
            } else {
                state = 0;
                sprite.setSequence(10);
            }
            return;
        } else if (type == 17) {
            return;
        }

        // A negative total blocks all further movement.
        if (accumulated < 0) return;

        // While World.locked, only user calls, including released slices of queued movement,
        // change the state.
        if (World.locked && !userCall) return;

        // If the unit is already completing one movement, add this movement to the pending movements amount - not for user input
        if (!userCall) {
            if (pendingAmount > 0) {
                pendingAmount += dS;
                return;
            }

            // With stepSize 25 and dS 60, 25 is applied now and 35 queued, with the first release
            // 4 ticks later.
            if (dS > stepSize) {
                pendingAmount = dS - stepSize;
                dS = stepSize;
                tickTimer = 4;
            }
        }

        int lastState = state;

        // State is the number of whole steps in the total: stepSize 25 and total 110 give state 4,
        // capped at 5 for type 19 and 8 for the rest.
        accumulated += dS;
        if (accumulated < minAccumulated) accumulated = minAccumulated;
        state = accumulated / stepSize;
        if (type == 19) {
            if (state > 5) state = 5;
        } else {
            if (state > 8) state = 8;
        }
        if (state < 0) state = 0;

        if (lastState != state) {
            if (state == 8) {
                // On reaching state 8 while World.spawned is below 3 and lastSpawn is -1, g is
                // rolled with randomInt(0, 100): below 20, with spawns left, the last reserved
                // unit at World.firstUnit + spawnCount - 1 is moved here and activated; above 70
                // sequence 8 is shown, otherwise 11, so a spawning roll always shows 11.
                if ((World.spawned<3)&&(lastSpawn==-1)) {
                    int g;
                    if (((g=GlyphLoader.randomInt(0,100)) < 20) && (World.spawnCount != 0)) {
                        int spawnIndex = World.firstUnit + (World.spawnCount - 1);
                        instances[spawnIndex].posX = posX;
                        instances[spawnIndex].posY = posY;
                        instances[spawnIndex].active = true;
                        World.spawnCount--;
                    }
                    if (g > 70) {
                        sprite.setSequence(state);
                    } else sprite.setSequence(11);
                } else sprite.setSequence(11);
            } else sprite.setSequence(state);
            // Only a unit left showing sequence 8 is later launched by update; sequence 11 leads
            // to state 10. The second hit effect starts here once, then state -1 marks the unit
            // dead.
            if (state == 8) {
                if (!marked) {
                    hitTimer2 = 0;
                    hitX2     = posX;
                    hitY2     = posY;
                    marked = true;
                }
                state = -1;
                return;
            }
        }

    }

    /**
     * Type 19 is dead only in state 6, after exploding, type 16 only in state -1, and every other
     * type in state -1 or 10; an inactive unit is never alive.
     */
    public final boolean isAlive() {
        if(!active) return false;
        if (type == 19) {
            if (state != 6) return true;
            else return false;
        } else if (type == 16) {
            if (state != -1) return true;
            else return false;
        } else {
            if ((state == -1) || (state == 10)) return false;
            else return true;
        }
    }

    /**
     * Points targetIndex at unit 0.
     */
    public final void resetTarget(int n) {
        targetIndex = 0;
    }

}
