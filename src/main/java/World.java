/**
 * Gameplay screen. Platform 0 is the paddle mode, with the paddle line at y 165; platform 1 is the
 * rotating launcher with a ring around the view centre. Most state is static, so only one World is
 * meant to run at a time. The constructor resets that state and dispose clears it.
 */
public final class World extends FrameListener {
    /**
     * Set only by loadLevelParams, from the middle entry of a corner group. In reachedTarget, a
     * triangle catches the ball only when the ball lies within this many pixels of both of that
     * triangle's upper corners.
     */
    private static int zoneRadiusNear;
    /**
     * Paddle width in pixels. In paddle mode ability 0 widens it to 85, and ending that ability
     * puts back 45. The paddle clamp, the contact slack, the deflection zones and the held-ball x
     * all read it.
     */
    private static int paddleWidth = 45;
    /**
     * Ball radius used by the paddle-mode wall tests and the held-ball height. Ability 5 sets 8
     * and its end restores 3, so a held ball rests at y 160 normally and at y 155 while enlarged.
     */
    private static int ballRadius = 3;
    /**
     * Far radius, from the last entry of a corner group. When the ball is farther than this from
     * both chosen corners, reachedTarget sends it back toward the ring centre rather than along a
     * triangle edge.
     */
    private static int zoneRadiusFar;
    private static int spareCounterL = 0;
    private static int spareCounterM = 0;
    private static int spareCounterN = 0;
    private static int spareCounterO = 0;
    /**
     * Set only at the end of the constructor, once every unit and effect exists, and cleared by
     * dispose.
     */
    public static World instance;
    private Painter graphics;
    private Sprite leftSprite;
    private Sprite rightSprite;
    /**
     * While true, tick returns at once unless the key state is 2. That key clears the flag, and
     * the tick then carries on, skipping the message and fire handling for that one tick.
     */
    private static boolean suppressInput;
    /**
     * When true, both paint branches draw image slot 3 behind the units; the constructor sets it
     * for each level.
     */
    private static boolean firstFrame;
    private static boolean levelLoaded;
    /**
     * True for platforms 0 and 1 and cleared for platform 2. It gates the alternate triangle's
     * setup and rotation, the clamp on cannonAngle and the second corner check in reachedTarget.
     */
    private static boolean twoLaunchers = true;
    /**
     * Ring centre for rotating mode, set to the view centre. hitTest measures distances from it,
     * firing aims the ball at it, and reflectVelocity uses it as the default normal direction.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Ring radius for rotating mode, 72 px; hitTest turns it into the contact bands.
     */
    private static int hitRadius;
    /**
     * Number of units after the ball, counting the three hidden units and the extra unit made for
     * each type 15. Every per-unit loop walks instances[1] to instances[unitCount].
     */
    public static int unitCount;
    public static int firstUnit;
    /**
     * Launcher triangles in fixed point. pathX/pathY hold the unrotated points, and screenPath*
     * holds the rotated copy that paint and collisions read. alt* is a second triangle, used only
     * when twoLaunchers.
     */
    private int[] pathX = new int[4];
    private int[] pathY = new int[4];
    private int[] screenPathX = new int[4];
    private int[] screenPathY = new int[4];
    private int[] altPathX = new int[4];
    private int[] altPathY = new int[4];
    private int[] altScreenPathX = new int[4];
    private int[] altScreenPathY = new int[4];
    /**
     * Output of reflectVelocity: the reflected ball velocity in whole units. Paddle bounces and
     * launcher redirects add offsets to it before setVelocity, and the wall code adjusts it in
     * place.
     */
    private int aimDeltaX;
    private int aimDeltaY;
    /**
     * Unit normal in fixed point. It is recomputed on each reflectVelocity call and read only
     * there.
     */
    private int unitDirX;
    private int unitDirY;
    /**
     * True from holdBall until key 2 fires the ball. While set, tick pins the ball to the launch
     * point, the trail effect is not painted, and enemy hits earn no per-hit ammo or score.
     */
    public static boolean ballHeld;
    /**
     * Set by holdBall. Once tickCounter has reached 10, tick calls holdBall(true) on any tick
     * where this is false.
     */
    private boolean inputHeld;
    /**
     * Last contact of the ball. It holds an enemy index after an enemy hit, a hitTest wall code
     * (1000 to 5000) in paddle mode, or -1 after holding or firing. The type 10 check uses it so a
     * redirector turns the ball only once while they overlap, and the paddle test compares it with
     * 4000 so a paddle contact is reported once.
     */
    private int lastTargetId;
    /**
     * Read in the constructor from variant values 0 to 3 of unit 1's sprite, and unit 1 is the
     * first hidden unit.
     */
    public static int boundsMinX;
    public static int boundsMinY;
    public static int boundsMaxX;
    public static int boundsMaxY;
    /**
     * Launcher angle in fixed point. Each tick with a turn key held moves it by rotateStep, and
     * tick wraps it by 51470.
     */
    private int cannonAngle;
    /**
     * 20 divided by 100 in fixed point, so each tick with a turn key held changes cannonAngle by
     * 0.2 in angle units.
     */
    private int rotateStep;
    /**
     * Counted in paintHook, so it counts painted frames rather than ticks.
     */
    private static int tickCounter;
    public static int platform;
    /**
     * Left edge of the paddle in pixels; the paddle centre is paddleX + paddleWidth / 2.
     */
    private int paddleX;
    /**
     * Recounted near the end of each tick. Reads earlier in the tick, such as the paddle and
     * launcher redirects, therefore see the previous tick's count.
     */
    private int enemiesLeft;
    private int lastEnemyIndex;
    public static int piecesCaught;
    private static int menuHeight;
    static boolean locked = false;
    public static int ammo;
    public static int scoreBonus;
    public static int ballsLost;
    public static int selectedItem;
    public static int itemUseCount;
    public static int abilityUseCount;
    public static int bombCount;
    public static int bonusLevel;
    public static int spawned;
    public static int score;
    /**
     * -1 while ammo is 50 or more. Below 50 it cycles from 16 down to 1, and paintHook shows the
     * ammo number only when it is -1 or under 8. Low ammo therefore blinks, showing for 7 of every
     * 16 ticks.
     */
    private int reloadTimer;
    /**
     * One particle effect per MenuGameCanvas.particleConfigs entry. tick moves entries 6, 7 and 8
     * onto the ball each frame.
     */
    public ParticleEffect[] sprites;
    /**
     * Active abilities as bits, where ability n owns bit 1 << n: ability 5 is 32, ability 10 is
     * 1024 and ability 17 is 131072. hasAbility tests it, activateAbility sets bits and
     * toggleAbility clears them.
     */
    private static int abilityMask;
    /**
     * Remaining uses per ability id, 0 to 18. activateAbility loads the count, and each
     * toggleAbility call with start false takes one off; the ability ends when the count reaches
     * 0.
     */
    private int[] abilityTimers;
    public static int[][] introTexts;
    public static int[] ammoRegenTable;
    public static int[] ammoDrainTable;
    public static int[] levelAmmoTable;
    public static int[] levelSpeedTable;
    public static int[] levelSpriteTable;
    public static int[] menuSpriteIds;
    public static int maxAmmo;
    /**
     * Ticks until the next ammo regeneration. Because it resets to 16 and adds only on the tick
     * after it reaches 0, regeneration lands every 17 ticks while enemies remain.
     */
    private int regenCountdown;
    public static int[][] waypoints;
    public static int[][] routes;
    /**
     * -1 while enemies remain; otherwise it counts down 45 ticks before idleTriggered is set.
     */
    private int idleCountdown;
    public static int spawnCount;
    /**
     * Status text drawn near the bottom; the value "." is skipped. Ability starts set it, and
     * toggleAbility clears it only if it still holds that ability's own text.
     */
    private static String statusMessage;
    /**
     * The ball's sprite sequence, saved just before switching to the lost-ball sequence 1 so that
     * onSequenceEnd can put it back.
     */
    private int savedSequence;
    private Sprite iconSprite;
    private Sprite paddleSprite;
    /**
     * Frames during which reachedTarget will not redirect the ball. Firing and each redirect set
     * it to 3, and tick lowers it by one per tick down to 0, so the ball can leave the ring band
     * before it is turned again.
     */
    private int aimLockFrames;
    /**
     * tick sets bestIndex and bestDist to -1 before the contact pass. If bestIndex is above -1
     * afterwards, the ball is moved to bestX, bestY and bounced off that unit.
     */
    public static int bestIndex;
    public static int bestX;
    public static int bestY;
    public static int bestDist;
    /**
     * The raw platform value, kept from before platform 2 is folded into 1.
     */
    public static int levelPlatform;
    /**
     * Index of the first visible message line. tick scrolls it, and paintHook draws up to six
     * lines from it.
     */
    private int messageScroll = -1;
    /**
     * While true, tick handles only message keys and returns before any gameplay.
     */
    private static boolean messageActive = false;
    /**
     * Set when the idle countdown ends or ammo runs out. From then on each tick issues command 2
     * if ammo is 0 or less, or command 1 otherwise, and returns.
     */
    private static boolean idleTriggered = false;
    /**
     * Closing countdown for the message box, where -1 means no close is in progress. Above 0, tick
     * slides the box left by an eighth of the view width per tick and shrinks the top strip by 6
     * px until the count reaches 0.
     */
    private static int messageTimer = -1;
    /**
     * Height of the strip filled across the top of the screen while a message shows; wrapMessage
     * sets it to 50.
     */
    private static int messageHeight;
    /**
     * Horizontal offset of the message box. paintHook draws image slot 7 only while it is 0 or
     * more.
     */
    private static int messageOffsetX;
    /**
     * Wrapped intro text. While it is non-null, paintHook draws only the background and the
     * message box; tick sets it to null when the player closes the message.
     */
    private String[] messageLines;

    static {
        int[] slotOrder = {9, 8, 14, 11, 16, 2, 13, -1, 18, -1, 19, -1, 5, -1, 13, -1, 10, 4, 1, -1, 3, -1, 6, -1, 7,
                -1, 15, -1, 12, -1, -1, -1};
    }

    /**
     * Builds the level numbered level. It resets static state left by any earlier World,
     * loads assets, sets the launcher geometry, creates the ball as unit 0, then three hidden
     * units, then the level units, and finally the intro message.
     */
    public World() {
        // Half of the screen height beyond 220 px, used to push the upper corners and launch point
        // down on taller screens. Subtraction binds before the shift, so a height of 320 gives 50
        // and 220 gives 0.
        menuHeight = GameScreen.screenHeight - 220 >> 1;
        // holdBall(true) below increments this, so the count starts at 0 for the first launch of
        // the level.
        ballsLost = -1;

        startFrame();

        viewWidth = GameScreen.screenWidth;
        viewHeight = GameScreen.screenHeight;
        viewCenterX = viewWidth >> 1;
        viewCenterY = viewHeight >> 1;

        // Abilities from the previous level are dropped here. abilityTimers has one entry per
        // ability id, 0 to 18.
        abilityMask = 0;
        abilityTimers = new int[19];
        // These statics survive from the previous World and abilities change them (width 85,
        // margin 8), so they are reset here, before the paddle and the ball are placed and sized.
        paddleWidth = 45;
        ballRadius = 3;
        spawnCount = 3;

        // Reset for each level because a platform 2 level clears it just below.
        twoLaunchers = true;

        waitFrame();

        // levelPlatform keeps the raw value. Platform 2 then runs as rotating mode 1 with a single
        // triangle (twoLaunchers false), so all later checks test only 0 and 1.
        levelPlatform = platform;
        if (platform == 2) {
            platform = 1;
            twoLaunchers = false;
        }

        piecesCaught = 0;
        // Slot 3 gets the level background, which paintHook draws behind everything and dispose
        // clears. Slots 14 and 15 are the images paintHook passes to drawFrameNumber for the ammo
        // and score numbers.
        byte spriteLevel = MenuGameCanvas.levelBackgrounds[level];
        MenuGameCanvas.loadImageSlot(3, MenuGameCanvas.backgroundImages[spriteLevel]);
        MenuGameCanvas.loadImageSlot(14, 8);
        MenuGameCanvas.loadImageSlot(15, 9);

        waitFrame();
        firstFrame = true;
        levelLoaded = false;
        suppressInput = false;
        // Points 0 and 1 are the upper corners, 50 px in from each side at y 10 + menuHeight, as the
        // pivot and launch point move down with menuHeight on a taller screen. Point 2 is the
        // pivot at the view centre, and point 3 is the launch point at y 35 + menuHeight.
        pathX[0] = screenPathX[0] = FixedMath.toFixed(50);
        pathX[1] = screenPathX[1] = FixedMath.toFixed(viewWidth - 50);
        pathX[2] = screenPathX[2] = FixedMath.toFixed(viewCenterX);
        pathX[3] = screenPathX[3] = FixedMath.toFixed(viewCenterX);
        pathY[0] = screenPathY[0] = FixedMath.toFixed(10 + menuHeight);
        pathY[1] = screenPathY[1] = FixedMath.toFixed(10 + menuHeight);
        pathY[2] = screenPathY[2] = FixedMath.toFixed(viewCenterY);
        pathY[3] = screenPathY[3] = FixedMath.toFixed(35 + menuHeight);

        waitFrame();
        // The alternate triangle matches the main one except that its launch point sits at a fixed
        // y of 50, without the menuHeight shift.
        if (twoLaunchers) {
            altPathX[0] = altScreenPathX[0] = FixedMath.toFixed(50);
            altPathX[1] = altScreenPathX[1] = FixedMath.toFixed(viewWidth - 50);
            altPathX[2] = altScreenPathX[2] = FixedMath.toFixed(viewCenterX);
            altPathX[3] = altScreenPathX[3] = FixedMath.toFixed(viewCenterX);
            altPathY[0] = altScreenPathY[0] = FixedMath.toFixed(10 + menuHeight);
            altPathY[1] = altScreenPathY[1] = FixedMath.toFixed(10 + menuHeight);
            altPathY[2] = altScreenPathY[2] = FixedMath.toFixed(viewCenterY);
            altPathY[3] = altScreenPathY[3] = FixedMath.toFixed(50);
        }

        waitFrame();
        rotateStep = FixedMath.divide(FixedMath.toFixed(20), FixedMath.toFixed(100));
        cannonAngle = 0;

        if (platform == 0) {
            // The paddle starts centred, so with viewWidth 240 and width 45 it starts at x 97.
            paddleX = viewWidth - paddleWidth >> 1;

            // The paddle sprite exists only in paddle mode; tick and paintHook touch it only when
            // platform is 0.
            paddleSprite = new Sprite(MenuGameCanvas.spriteIds[ConstantTable.PADDLE_SPRITE]);
            Sprite.acquire(MenuGameCanvas.spriteIds[ConstantTable.PADDLE_SPRITE]);
            Sprite.flushTiles();
            paddleSprite.setSequence(3);
            paddleSprite.advance();
        }

        waitFrame();
        iconSprite = new Sprite(MenuGameCanvas.spriteIds[ConstantTable.ICON_SPRITE]);
        Sprite.acquire(MenuGameCanvas.spriteIds[ConstantTable.ICON_SPRITE]);
        Sprite.flushTiles();

        // The ball must be the first unit created, because code indexes it as instances[0] and
        // enemies as 1..unitCount. The array holds 105 units, so the ball, the three hidden units
        // and every level unit (two for type 15) must fit.
        Unit.ticks = 105;
        // Fresh unit table for this level. An instanceCount of 0 makes the next create take index
        // 0.
        Unit.instances = new Unit[105];
        Unit.instanceCount = 0;
        targetX = viewCenterX;
        targetY = viewCenterY;
        hitRadius = 72;
        // Created with radius ballRadius, which was reset to 3 above.
        Unit.create(0, 0, 0, ballRadius, MenuGameCanvas.spriteIds[ConstantTable.BALL_SPRITE], 0);
        statusMessage = "";

        waitFrame();
        // At this point enemiesLeft is 0 and no ability bit is set, so this call only places,
        // stops and speeds the ball. In rotating mode screenPath still equals the unrotated path
        // here.
        holdBall(true);

        waitFrame();

        // The left sprite is menuSpriteIds at levelSpriteTable[level] + 1 and is used only when
        // that index is in range; paint and tick skip it when it is null.
        if (menuSpriteIds != null && menuSpriteIds.length > levelSpriteTable[level] + 1) {
            leftSprite = new Sprite(menuSpriteIds[levelSpriteTable[level] + 1]);
            leftSprite.enabled = true;
            leftSprite.setSequence(0);
            Sprite.acquire(menuSpriteIds[levelSpriteTable[level] + 1]);
        } else {
            leftSprite = null;
        }

        waitFrame();
        // In paddle mode, while ability 17 is active, paintHook draws the right sprite four times
        // along the paddle line; when it is null, drawSpinner draws that barrier instead.
        if (menuSpriteIds != null && menuSpriteIds.length > 0) {
            rightSprite = new Sprite(menuSpriteIds[0]);
            rightSprite.enabled = true;
            rightSprite.setSequence(0);
            Sprite.acquire(menuSpriteIds[0]);
        } else {
            rightSprite = null;
        }

        waitFrame();
        Sprite.flushTiles();

        waitFrame();
        int levelNo = level;
        // Route file layout: a short count, then per route an int holding two 12-bit coordinates
        // (bits 12-23 and 0-11), then a short item count followed by that many bytes. Example:
        // 0x0640C8 gives 100 and 200, scaled to roughly 74 and 148. A count of 0 or less leaves
        // routes[i] null.
        DataReader reader = Platform.openResourceReader("/r" + levelNo);
        short routeCount = reader.readShort();
        waypoints = new int[routeCount][];
        routes = new int[routeCount][];

        for (int i = 0; i < routeCount; i++) {
            waypoints[i] = new int[3];
            int v = reader.readInt();
            // Entry 0 keeps the route's own index, and entries 1 and 2 hold its scaled x and y.
            waypoints[i][0] = i;
            waypoints[i][1] = (v >> 12) & 0xFFF;
            waypoints[i][2] = v & 0xFFF;
            waypoints[i][1] = scaleCoord(waypoints[i][1]);
            waypoints[i][2] = scaleCoord(waypoints[i][2]);
            short n2;
            if ((n2 = reader.readShort()) > 0) {
                routes[i] = new int[n2];
                for (int j2 = 0; j2 < n2; j2++) {
                    // Items are read as signed bytes, so stored values above 127 arrive negative.
                    routes[i][j2] = reader.readByte();
                }
            }
        }

        reader.close();
        // From here, unitCount counts only the units that come after the ball.
        unitCount = 0;

        // Level file layout: an int item count, then for each item a skipped byte, a short
        // parameter count and that many parameters. Each parameter is an id byte followed by a
        // value whose size depends on the id.
        DataReader reader2 = Platform.openResourceReader("/level" + levelNo);
        int count = reader2.readInt();
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int spare5 = 0;
        int spare6 = 0;
        int spare7 = 0;
        int spare8 = 0;
        byte routeSpeed = 4;
        int spare9 = 0;
        int spare10 = 0;
        int spare11 = 0;
        int spare12 = 0;
        // Holds pairs of (parameter 1 value, unit index), two ints per pair, with room for 40
        // pairs.
        int[] abilityMap = new int[80];
        int abilityCount = 0;

        // Three inactive type 12 units take indexes 1, 2 and 3, so level units start at index 4,
        // and the bounds read below come from the first of these.
        for (int i = 0; i < 3; i++) {
            unitCount++;
            Unit.create(12, 0, 0, 8, MenuGameCanvas.spriteIds[ConstantTable.decodeIndex(9)], 0);
            Unit.instances[Unit.instanceCount - 1].setStepLength(800);
            Unit.instances[Unit.instanceCount - 1].active = false;
        }

        for (int i = 0; i < count; i++) {
            byte type = 0;
            int xOff = 0;
            int yOff = 0;
            int stepLength = 8;
            byte state = -1;
            byte targetId = -1;
            byte lastSpawn = -1;
            short minRank = 0;
            short maxA = 0;
            byte spawnJump = 0;

            reader2.readByte();
            short paramCount = reader2.readShort();
            // An id outside the listed cases prints a line and reads no value for itself. Every id
            // in a level file must therefore be one of the cases below for the following bytes to
            // line up.
            for (int j4 = 0; j4 < paramCount; j4++) {
                byte id = reader2.readByte();
                switch (id) {
                    case 1:
                        minRank = reader2.readShort();
                        break;
                    case 2:
                        maxA = reader2.readShort();
                        break;
                    case 3:
                        lastSpawn = reader2.readByte();
                        break;
                    case 5:
                        // Parameter 5's value is read only to step past it.
                        reader2.readBoolean();
                        break;
                    case 6:
                        // File x values are scaled by 0.74, so 200 becomes about 148.
                        xOff = FixedMath.fromFixed(FixedMath.multiply(FixedMath.toFixed(reader2.readShort()),
                                FixedMath.parseFixed("0.74")));
                        break;
                    case 7:
                        // File y values are scaled by 0.76, so 200 becomes about 152. In rotating
                        // mode menuHeight is added, so units move down with the lowered launcher.
                        yOff = FixedMath.fromFixed(FixedMath.multiply(FixedMath.toFixed(reader2.readShort()),
                                FixedMath.parseFixed("0.76")));
                        if (platform == 1)
                            yOff += menuHeight;
                        break;
                    case 8:
                        routeSpeed = reader2.readByte();
                        break;
                    case 9:
                        spawnJump = reader2.readByte();
                        break;
                    case 11:
                        type = reader2.readByte();
                        break;
                    case 12:
                        stepLength = reader2.readInt();
                        break;
                    case 13:
                        state = reader2.readByte();
                        break;
                    case 14:
                        targetId = reader2.readByte();
                        break;
                    default:
                        System.out.println("Wrong parameter set for this item, parameter : " + id);
                }
            }

            int spriteIndex;
            // Types 0 to 6 map to slots 0 to 6, types 10 to 20 to slots 7 to 17, and types 30 to
            // 36 to slots 18 to 24. Type 14 uses slot 11 and then continues as type 13. Unlisted
            // types fall back to sprite index 0.
            switch (type) {
                case 0:
                    spriteIndex = ConstantTable.unitSpriteSlots[0];
                    break;
                case 1:
                    spriteIndex = ConstantTable.unitSpriteSlots[1];
                    break;
                case 2:
                    spriteIndex = ConstantTable.unitSpriteSlots[2];
                    break;
                case 3:
                    spriteIndex = ConstantTable.unitSpriteSlots[3];
                    break;
                case 4:
                    spriteIndex = ConstantTable.unitSpriteSlots[4];
                    break;
                case 5:
                    spriteIndex = ConstantTable.unitSpriteSlots[5];
                    break;
                case 6:
                    spriteIndex = ConstantTable.unitSpriteSlots[6];
                    break;
                case 10:
                    spriteIndex = ConstantTable.unitSpriteSlots[7];
                    break;
                case 11:
                    spriteIndex = ConstantTable.unitSpriteSlots[8];
                    break;
                case 12:
                    spriteIndex = ConstantTable.unitSpriteSlots[9];
                    break;
                case 13:
                    spriteIndex = ConstantTable.unitSpriteSlots[10];
                    break;
                case 14:
                    spriteIndex = ConstantTable.unitSpriteSlots[11];
                    type = 13;
                    break;
                case 15:
                    spriteIndex = ConstantTable.unitSpriteSlots[12];
                    break;
                case 16:
                    spriteIndex = ConstantTable.unitSpriteSlots[13];
                    break;
                case 17:
                    spriteIndex = ConstantTable.unitSpriteSlots[14];
                    break;
                case 18:
                    spriteIndex = ConstantTable.unitSpriteSlots[15];
                    break;
                case 19:
                    spriteIndex = ConstantTable.unitSpriteSlots[16];
                    break;
                case 20:
                    spriteIndex = ConstantTable.unitSpriteSlots[17];
                    break;
                case 30:
                    spriteIndex = ConstantTable.unitSpriteSlots[18];
                    break;
                case 31:
                    spriteIndex = ConstantTable.unitSpriteSlots[19];
                    break;
                case 32:
                    spriteIndex = ConstantTable.unitSpriteSlots[20];
                    break;
                case 33:
                    spriteIndex = ConstantTable.unitSpriteSlots[21];
                    break;
                case 34:
                    spriteIndex = ConstantTable.unitSpriteSlots[22];
                    break;
                case 35:
                    spriteIndex = ConstantTable.unitSpriteSlots[23];
                    break;
                case 36:
                    spriteIndex = ConstantTable.unitSpriteSlots[24];
                    break;
                default:
                    spriteIndex = 0;
                    break;
            }

            // A negative sprite slot below type 30 creates a unit with no sprite id; from type 30 on
            // only a slot of 0 or more makes a unit. A variant is passed only for slots 1-6. The
            // step length from the file is multiplied by 100, so the default 8 gives 800, as for
            // the hidden units.
            if (spriteIndex < 0 && type < 30) {
                unitCount++;
                Unit.create(type, xOff, yOff, 8, -1, 0);
                Unit.instances[Unit.instanceCount - 1].setStepLength(stepLength * 100);
            } else if (spriteIndex >= 0 || type < 30) {
                unitCount++;
                int variant = 0;
                if (spriteIndex >= 1 && spriteIndex <= 6) {
                    variant = spriteIndex;
                }

                Unit.create(type, xOff, yOff, 8, MenuGameCanvas.spriteIds[spriteIndex], variant);
                Unit.instances[Unit.instanceCount - 1].setStepLength(stepLength * 100);
            }

            // -1 means the item had no parameter 13, so the unit keeps the state create gave it.
            if (state != -1) {
                Unit.instances[Unit.instanceCount - 1].setState(state);
            }

            // routeSpeed (parameter 8, default 4) is used only for linked units.
            if (targetId != -1) {
                Unit.instances[Unit.instanceCount - 1].linkedTarget = targetId;
                Unit.instances[Unit.instanceCount - 1].routeSpeed = routeSpeed;
            }

            // A type 19 unit stores parameters 1, 2 and 9 in rank, multiplier and range.
            if (type == 19) {
                Unit.instances[Unit.instanceCount - 1].rank = minRank;
                Unit.instances[Unit.instanceCount - 1].multiplier = maxA;
                Unit.instances[Unit.instanceCount - 1].range = spawnJump;
            }

            // Units of type under 10, or of type 12, whose parameter 1 exceeds 29 are recorded in
            // abilityMap as a value and unit index pair.
            if ((type < 10 || type == 12) && minRank > 29) {
                abilityMap[abilityCount << 1] = minRank;
                abilityMap[(abilityCount << 1) + 1] = Unit.instances[Unit.instanceCount - 1].index;
                abilityCount++;
            }

            // Only types below 10 take a positive parameter 3 as lastSpawn.
            if (type < 10 && lastSpawn > 0) {
                Unit.instances[Unit.instanceCount - 1].lastSpawn = lastSpawn;
            }

            // A type 17 unit ends 3 px larger than created when its state is above 0, and 1 px
            // smaller otherwise.
            if (type == 17) {
                if (Unit.instances[Unit.instanceCount - 1].state > 0) {
                    Unit.instances[Unit.instanceCount - 1].radius += 3;
                } else {
                    Unit.instances[Unit.instanceCount - 1].radius--;
                }
            }

            // pendingTarget is set to instanceCount, the index the next create will take, so it
            // points at the type 100 unit created right after. Both units count in unitCount.
            if (type == 15) {
                Unit.instances[Unit.instanceCount - 1].sprite.setSequence(10);
                Unit.instances[Unit.instanceCount - 1].pendingTarget = Unit.instanceCount;
                Unit.create(100, xOff, yOff, 8, MenuGameCanvas.spriteIds[ConstantTable.SHOT_SPRITE], 0);
                unitCount++;
            }
        }

        reader2.close();

        firstUnit = 1;
        waitFrame();

        // These come from unit 1, the first hidden unit, not from any level item.
        boundsMinX = Unit.instances[1].sprite.getVariantValue(0);
        boundsMinY = Unit.instances[1].sprite.getVariantValue(1);
        boundsMaxX = Unit.instances[1].sprite.getVariantValue(2);
        boundsMaxY = Unit.instances[1].sprite.getVariantValue(3);

        waitFrame();

        // One effect per particle config. tick and paintHook use entries 6, 7 and 8, so at least
        // nine are needed. Entries 0 and 1 start paused.
        sprites = new ParticleEffect[MenuGameCanvas.particleConfigs.length];
        for (int i7 = 0; i7 < MenuGameCanvas.particleConfigs.length; i7++) {
            sprites[i7] = new ParticleEffect(0, targetX, targetY, 0, -1);
            sprites[i7].configure(MenuGameCanvas.particleConfigs[i7], MenuGameCanvas.particleColors[i7]);
            sprites[i7].start(true);
        }

        sprites[0].paused = true;
        sprites[1].paused = true;

        waitFrame();
        // Start ammo comes from the level table; the score and use counters start at 0 for each
        // level.
        ammo = levelAmmoTable[level];
        reloadTimer = -1;
        scoreBonus = 0;
        bombCount = 0;
        bonusLevel = 0;
        itemUseCount = 0;
        abilityUseCount = 0;
        spawned = 0;
        score = 0;
        selectedItem = -1;

        waitFrame();

        instance = this;
        messageActive = true;
        idleTriggered = false;
        idleCountdown = -1;

        waitFrame();
        // Level 32 takes the last intro entry, levels above 14 other than 32 show no message, and
        // lower levels use their own entry.
        if (level == 32) {
            wrapMessage(introTexts[introTexts.length - 1]);
        } else if (level > 14) {
            messageActive = false;
        } else {
            wrapMessage(introTexts[level]);
        }

        waitFrame();

        aimLockFrames = 0;
        // The first ammo regeneration comes after 17 ticks.
        regenCountdown = 16;

        // Rotating mode loads this level's corner inset and zone radii, then rotates at angle 0 so
        // that the screen triangles match the new corners.
        if (platform == 1) {
            loadLevelParams(levelSpeedTable[level]);
            applyRotation(cannonAngle);
        }

        finishFrame();
    }

    /**
     * Builds the intro message from label ids and wraps it to the message box width. A null array,
     * or one whose texts are all ".", leaves messageActive false and messageLines unchanged.
     */
    private void wrapMessage(int[] labelIds) {
        messageActive = false;
        String line = "";

        if (labelIds == null) {
            return;
        }

        for (int i = 0; i < labelIds.length; i++) {
            // Each id indexes MenuGameCanvas.texts[3]. The text "." is skipped and the kept texts
            // are joined with "||", so texts "A", "." and "B" give "A||B".
            String text = MenuGameCanvas.texts[3][labelIds[i]];
            if (!text.equals(".")) {
                if (!line.equals("")) {
                    line += "||";
                }

                line += text;
                messageActive = true;
            }
        }

        if (!messageActive) {
            return;
        }

        int margin = 16;
        messageScroll = 0;
        statusMessage = "";
        messageTimer = -1;
        messageOffsetX = 0;
        messageHeight = 50;

        // The wrap width leaves 20 px plus the margin, so a viewWidth of 240 wraps at 204 px.
        int textWidth = viewWidth - 20 - margin;
        this.messageLines = Panel.wrapText(line, textWidth, 0);
    }

    /**
     * Clears the three slots loaded in the constructor and releases every sprite except
     * MenuGameCanvas.loadingSpriteId. It then clears the statics that point into this level.
     */
    public final void dispose() {
        GameScreen.setImage(3, (Glyph) null);
        GameScreen.setImage(14, (Glyph) null);
        GameScreen.setImage(15, (Glyph) null);

        // Only this sprite id survives the release; every sprite acquired for the level is let go.
        int[] keepList = new int[] { MenuGameCanvas.loadingSpriteId };

        Sprite.releaseUnused(keepList);
        // Unit.instances is null after this until the next World builds it, and tick and paintHook
        // index it directly. This World must therefore not tick or paint after dispose.
        if (instance != null) {
            instance = null;
        }

        if (waypoints != null) {
            waypoints = null;
        }

        if (Unit.instances != null) {
            Unit.instances = null;
        }
    }

    /**
     * Draws one frame. With a message up it draws only the background and the message box; when
     * paused, only the background. Otherwise it draws the launcher or paddle, the units, the ball,
     * counters, ability icons, status text and ball trail.
     */
    protected final void paintHook() {
        tickCounter++;
        this.graphics = Platform.getPainter();
        // The fill colour changes from 0 to 3368703 while ability 16 or 17 is active; only
        // rotating mode fills the whole screen with it.
        if (!hasAbility(131072) && !hasAbility(65536)) {
            this.graphics.setColor(0);
        } else {
            this.graphics.setColor(3368703);
        }

        if (platform != 0) {
            this.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }

        // While a message is up, only the background and the box are drawn and the method returns,
        // so units stay hidden.
        if (this.messageLines != null) {
            if (platform == 1) {
                this.graphics.drawImage(GameScreen.getImage(3), viewCenterX, viewCenterY, 3);
            } else {
                this.graphics.drawImage(GameScreen.getImage(3), 0, 0, 20);
            }

            if (!FrameListener.paused) {
                int padding = 10;
                int arrowWidth = 16;
                // The box shows six lines. Its height is 6 * lineHeight + 20, and it sits above
                // footerHeight with 2 px more.
                int lineHeight = TextFont.getHeight(0) + 6;
                int textX = messageOffsetX;
                int w = viewWidth;
                // For example, a font height of 12 gives a lineHeight of 18 and a box height of
                // 128.
                int mh = lineHeight * 6 + padding * 2;
                int topY = viewHeight - mh - MenuGameCanvas.footerHeight + 3;
                int lastIdx = messageScroll + 6;
                // With this extra lift, topY ends at viewHeight - mh - footerHeight - 2.
                topY -= 5;
                graphics.setColor(65793);
                // Top strip of height messageHeight; tick shrinks it while the box closes.
                graphics.fillRect(0, 0, viewWidth, messageHeight);
                graphics.fillRect(textX, topY, w, mh - arrowWidth);
                // slanted lower edge of the message box
                int endX = w;
                // Each of the last 16 rows is one pixel shorter than the row above it.
                for (int yy = topY + mh - arrowWidth; yy < topY + mh; yy++) {
                    endX--;
                    graphics.drawLine(textX, yy, textX + endX, yy);
                }

                int lineX = textX + padding;
                int y = topY + padding;
                int show = 1;
                // A trailing null line counts as no line. lastIdx is clamped to the real lines,
                // and the down arrow is hidden once the end is on screen. With 10 non-null lines
                // and scroll 4, lastIdx stays 10 and the arrow hides.
                if (lastIdx >= messageLines.length - 1) {
                    if (messageLines[messageLines.length - 1] == null) {
                        lastIdx = messageLines.length - 1;
                        show = 0;
                    } else if (lastIdx >= messageLines.length) {
                        lastIdx = messageLines.length;
                        show = 0;
                    }
                }

                for (int i = messageScroll; i < lastIdx; i++) {
                    TextFont.drawText(0, messageLines[i], lineX, y, 20);
                    y += lineHeight;
                }

                // Centres the arrow image horizontally in the 16 px column at the box's right
                // edge.
                int arrowOffset = (arrowWidth - GameScreen.getImageWidth(0)) / 2 - 1;
                int arrowDrawY = GameScreen.getImageHeight(0) >> 1;
                // The up arrow shows at the top while the text is scrolled down; the down arrow
                // shows at the bottom while more lines follow.
                if (messageScroll > 0) {
                    GlyphLoader.drawSpriteFrame(GameScreen.getImage(0), textX + w - arrowWidth + arrowOffset, topY + 5,
                            1, 2, 0, 0);
                }

                if (show != 0) {
                    GlyphLoader.drawSpriteFrame(GameScreen.getImage(0), textX + w - arrowWidth + arrowOffset,
                            topY + mh - arrowWidth - arrowDrawY, 1, 2, 0, 1);
                }

                if (messageOffsetX >= 0) {
                    graphics.drawImage(GameScreen.getImage(7), 1, viewHeight - 1, 36);
                }
            }

            if (!FrameListener.paused) {
                this.graphics.drawImage(GameScreen.getImage(8), viewWidth - 2, viewHeight - 2, 40);
            }
            return;
        }

        // When paused, only the background is drawn.
        if (FrameListener.paused) {
            if (platform == 1) {
                this.graphics.drawImage(GameScreen.getImage(3), viewCenterX, viewCenterY, 3);
                return;
            }
            this.graphics.drawImage(GameScreen.getImage(3), 0, 0, 20);
            return;
        }

        // The triangles are white, or black while ability 16 is active.
        if (platform == 1) {
            if (hasAbility(65536)) {
                this.graphics.setColor(0);
            } else {
                this.graphics.setColor(16777215);
            }

            this.graphics.fillTriangle(FixedMath.fromFixed(FixedMath.roundFixed(screenPathX[0])),
                    FixedMath.fromFixed(FixedMath.roundFixed(screenPathY[0])),
                    FixedMath.fromFixed(FixedMath.roundFixed(screenPathX[1])),
                    FixedMath.fromFixed(FixedMath.roundFixed(screenPathY[1])),
                    FixedMath.fromFixed(FixedMath.roundFixed(screenPathX[2])),
                    FixedMath.fromFixed(FixedMath.roundFixed(screenPathY[2])));
            // With one launcher the alt arrays keep their initial zeros, so all three points are
            // equal and this covers at most one point.
            this.graphics.fillTriangle(FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathX[0])),
                    FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathY[0])),
                    FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathX[1])),
                    FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathY[1])),
                    FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathX[2])),
                    FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathY[2])));
            if (firstFrame) {
                this.graphics.drawImage(GameScreen.getImage(3), viewCenterX, viewCenterY, 3);
            }

            if (leftSprite != null) {
                leftSprite.draw(viewCenterX, viewCenterY);
            }

            // Other units are painted first and the ball last, so the ball appears over them.
            for (int i = 0; i < unitCount; i++) {
                Unit.instances[i + 1].paint();
            }

            Unit.instances[0].paint();

            // Same as reloadTimer == -1 || reloadTimer < 8. The count is hidden while the timer is
            // 8 to 16, and negative ammo shows as 0.
            if (reloadTimer == -1 || reloadTimer != -1 && reloadTimer < 8) {
                int limVal = ammo > 0 ? ammo : 0;
                GlyphLoader.drawFrameNumber(GameScreen.getImage(14), limVal, 3, 42, 0, 0, true);
            }

            GlyphLoader.drawFrameNumber(GameScreen.getImage(15), score, 6, 176, 1, 0, true);
        } else {
            if (firstFrame) {
                this.graphics.drawImage(GameScreen.getImage(3), 0, 0, 20);
            }

            if (leftSprite != null) {
                leftSprite.draw(viewCenterX, viewCenterY);
            }

            if (hasAbility(65536)) {
                this.graphics.setColor(16777215);
            } else {
                this.graphics.setColor(0);
            }

            // The paddle line is a 6 px bar at y 165, white while ability 16 is active and black
            // otherwise.
            this.graphics.fillRect(0, 165, viewWidth, 6);
            // Ability 17 draws a barrier at y 167: the right sprite at x 0, 100, 200 and 300, or
            // four random spinner segments, each a quarter of the width, with the last running 20
            // px past the edge.
            if (hasAbility(131072)) {
                if (this.rightSprite != null) {
                    this.rightSprite.draw(0, 167);
                    this.rightSprite.draw(100, 167);
                    this.rightSprite.draw(200, 167);
                    this.rightSprite.draw(300, 167);
                } else {
                    this.drawSpinner(0, 167, viewWidth >> 2, 167, 6);
                    this.drawSpinner(viewWidth >> 2, 167, viewWidth >> 1, 167, 6);
                    this.drawSpinner(viewWidth >> 1, 167, viewWidth * 3 / 4, 167, 6);
                    this.drawSpinner(viewWidth * 3 / 4, 167, viewWidth + 20, 167, 6);
                }
            }

            if (hasAbility(65536)) {
                this.graphics.setColor(0);
            } else {
                this.graphics.setColor(16777215);
            }

            for (int i = 0; i < unitCount; i++) {
                Unit.instances[i + 1].paint();
            }

            Unit.instances[0].paint();
            // The paddle sprite is drawn at the paddle centre on y 167.
            this.paddleSprite.draw(paddleX + (paddleWidth >> 1), 167);
            if (reloadTimer == -1 || reloadTimer != -1 && reloadTimer < 8) {
                int limVal = ammo > 0 ? ammo : 0;
                GlyphLoader.drawFrameNumber(GameScreen.getImage(14), limVal, 3, 42, viewHeight - 14, 0, true);
            }

            GlyphLoader.drawFrameNumber(GameScreen.getImage(15), score, 6, 157, viewHeight + 5 - 14, 0, true);
        }

        int x;
        int y;
        // The icon row starts at bottom-left, x 45, in paddle mode and at the top, x 56, in
        // rotating mode.
        if (platform == 0) {
            x = 45;
            y = viewHeight - 18 + 2;
        } else {
            x = 56;
            y = 0;
        }
        // The nested calls run innermost first, so ability 0's icon is leftmost, followed by
        // abilities 3, 4, 5, 7, 10, 13, 15 and 17. Each active icon moves x on by 18; with only
        // abilities 0 and 5 active in paddle mode, the icons sit at x 45 and 63.
        this.drawIconRow(131072, 11, this.drawIconRow(32768, 7, this.drawIconRow(8192, 13, this.drawIconRow(1024, 2,
                this.drawIconRow(128, 3, this.drawIconRow(32, 4, this.drawIconRow(16, 10, this.drawIconRow(8, 12,
                        this.drawIconRow(1, 0, x, y), y), y), y), y), y), y), y), y);

        // The value "." suppresses the status text in both modes.
        if (statusMessage != null && !statusMessage.equals(".")) {
            if (platform == 1) {
                TextFont.drawText(3, statusMessage, viewCenterX, viewHeight - 13, 17);
            } else {
                TextFont.drawText(0, statusMessage, viewCenterX, viewHeight - 28, 17);
            }
        }

        if (!FrameListener.paused) {
            this.graphics.drawImage(GameScreen.getImage(8), viewWidth - 2, viewHeight - 2, 40);
        }

        // The trail follows the ball only in flight: effect 6 with ability 3, effect 8 with
        // ability 10, and effect 7 otherwise.
        if (!ballHeld) {
            if (hasAbility(8)) {
                this.sprites[6].paint();
            } else if (hasAbility(1024)) {
                this.sprites[8].paint();
            } else {
                this.sprites[7].paint();
            }
        }
    }

    /**
     * One gameplay step, in this order: input and message handling, launcher or paddle movement,
     * ball contacts with walls, ring, paddle and enemies, then unit catches at the boundary, then
     * counters and ammo, and last Unit.updateAll.
     */
    public final void tick() {
        if (suppressInput) {
            if (keyState != 2) {
                return;
            }
            suppressInput = false;
        } else {
            if (messageActive) {
                int key = keyState;

                // Above 0, the closing slide runs; reaching 0 removes the message and releases
                // play.
                if (messageTimer > 0) {
                    messageTimer--;
                    if (messageTimer <= 0) {
                        messageLines = null;
                        keyState = 0;
                        messageTimer = -1;
                        messageActive = false;
                    } else {
                        messageOffsetX -= viewWidth / 8;
                        messageHeight -= 6;
                    }
                } else if (key != 0) {
                    // Key 64 scrolls down one line, clamped to length - 6, or to length - 7 when
                    // the last entry is null. Key 32 scrolls up. Key 2 or 256 pages six lines, or
                    // closes the message near the end: with 10 lines, paging goes from 0 to 6,
                    // then closes because 12 >= 9.
                    if (keyState == 64) {
                        messageScroll++;
                        if (messageScroll >= messageLines.length - 6) {
                            messageScroll = messageLines.length - 6;
                            if (messageLines[messageLines.length - 1] == null) {
                                messageScroll = messageLines.length - 6 - 1;
                            }
                        }

                        if (messageScroll < 0) {
                            messageScroll = 0;
                        }
                    } else if (keyState == 32) {
                        messageScroll--;
                        if (messageScroll < 0) {
                            messageScroll = 0;
                        }
                    } else if (keyState == 2 || keyState == 256) {
                        if (messageScroll + 6 >= messageLines.length - 1) {
                            messageLines = null;
                            keyState = 0;
                            messageTimer = -1;
                            messageActive = false;
                        } else {
                            messageScroll += 6;
                        }
                    }
                }

                // Keys are always consumed while a message shows, so no key press carries over
                // into play.
                keyState = 0;
                return;
            }

            if (idleTriggered) {
                if (ammo <= 0) {
                    setCommand(2);
                    return;
                }
                setCommand(1);
                return;
            }

            // Key 2 fires a held ball. In rotating mode it heads toward the ring centre, with
            // aimLockFrames 3 so the launcher does not redirect it at once; in paddle mode it goes
            // straight up.
            if (keyState == 2 && ballHeld) {
                if (platform == 1) {
                    Unit.instances[0].setVelocity(targetX - Unit.instances[0].getPosX(),
                            targetY - Unit.instances[0].getPosY());
                    aimLockFrames = 3;
                } else {
                    Unit.instances[0].setVelocity(0, -1);
                }
                ballHeld = false;
                lastTargetId = -1;
            }
        }

        // The lock counts down once per tick and is floored at 0 below.
        aimLockFrames--;
        if (leftSprite != null) {
            leftSprite.advance();
        }

        if (rightSprite != null) {
            rightSprite.advance();
        }

        if (aimLockFrames < 0) {
            aimLockFrames = 0;
        }

        // The screen triangles are rebuilt from cannonAngle every tick, so paint and the collision
        // tests see the current angle.
        if (platform == 1) {
            applyRotation(cannonAngle);
        }

        // Effects 6, 7 and 8 follow the ball even while it is held; paintHook draws them only in
        // flight.
        this.sprites[6].posX = Unit.instances[0].posX;
        this.sprites[6].posY = Unit.instances[0].posY;
        this.sprites[7].posX = Unit.instances[0].posX;
        this.sprites[7].posY = Unit.instances[0].posY;
        this.sprites[8].posX = Unit.instances[0].posX;
        this.sprites[8].posY = Unit.instances[0].posY;
        // keyState is one-shot and cleared here, while keyFlags holds the keys still down. Bit 8
        // turns the launcher or moves the paddle one way and bit 16 the other way; bit 8 wins when
        // both are set.
        keyState = 0;
        if ((keyFlags & 8) > 0 || (keyFlags & 16) > 0) {
            if (platform == 1) {
                cannonAngle += (keyFlags & 8) > 0 ? -rotateStep : rotateStep;
                // The angle is clamped to plus or minus MAX_ANGLE only with two launchers; a
                // single launcher turns freely and is kept in range by the wrap below.
                if (twoLaunchers) {
                    if (cannonAngle >= ConstantTable.MAX_ANGLE) {
                        cannonAngle = ConstantTable.MAX_ANGLE;
                    } else if (cannonAngle <= -ConstantTable.MAX_ANGLE) {
                        cannonAngle = -ConstantTable.MAX_ANGLE;
                    }
                }
            } else {
                // The paddle moves 20 px per tick and stays 4 px from each edge. With viewWidth
                // 240 and width 45, paddleX ranges from 4 to 191.
                paddleX += (keyFlags & 8) > 0 ? -20 : 20;
                if (paddleX - 4 <= 0) {
                    paddleX = 4;
                }

                if (paddleX + paddleWidth + 4 >= viewWidth) {
                    paddleX = viewWidth - paddleWidth - 4;
                }
            }
        }

        // A held ball rides the launch point, the same point that getAimX and getAimY report.
        if (ballHeld) {
            if (platform == 1) {
                Unit.instances[0].setPosition(FixedMath.fromFixed(screenPathX[3]),
                        FixedMath.fromFixed(screenPathY[3]));
            } else {
                Unit.instances[0].setPosition(paddleX + (paddleWidth >> 1), 165 - ballRadius - 2);
            }
        }

        // Subtracts or adds 51470 once when the angle's size exceeds it, so 60000 becomes 8530 and
        // -60000 becomes -8530.
        if (FixedMath.abs(cannonAngle) > 51470) {
            if (cannonAngle >= 0) {
                cannonAngle -= 51470;
            } else {
                cannonAngle += 51470;
            }
        }

        // Sequence 1 is the lost-ball state set by hitTest and by the 5000 case. No contacts are
        // processed until onSequenceEnd restores the saved sequence.
        boolean flag = false;
        if (!ballHeld && Unit.instances[0].sprite.sequence != 1
                && hitTest(Unit.instances[0].getPosX(), Unit.instances[0].getPosY(), true)) {
            // In rotating mode the ball is in the ring band. reachedTarget decides whether a
            // triangle caught and redirected it. On a catch, one use of abilities 4 and 15 is
            // spent, bit 512 re-holds the ball when lastTargetId is not -1, and the speed is
            // reset.
            if (platform == 1) {
                if (reachedTarget(Unit.instances[0].getPosX(), Unit.instances[0].getPosY(), true)) {
                    toggleAbility(4, false);
                    toggleAbility(15, false);
                    if (lastTargetId != -1 && hasAbility(512)) {
                        holdBall(false);
                    }

                    Unit.instances[0].setSpeed(getBaseSpeed(), 0);
                }
            } else {
                // In paddle mode, any contact hitTest reports spends one use of abilities 4 and
                // 15, and flag keeps enemy contacts from counting this tick.
                toggleAbility(4, false);
                toggleAbility(15, false);
                flag = true;
                if (lastTargetId == 4000 && reachedTarget(Unit.instances[0].posX, Unit.instances[0].posY, true)) {
                    // which third of the paddle was hit decides the deflection
                    int zone = (Unit.instances[0].getPosX() - paddleX) / ((paddleWidth + 2) / 3);
                    int dirX = 0;
                    int dirY = 0;
                    // The ball is snapped onto the paddle line before it bounces.
                    Unit.instances[0].posY = 165;
                    switch (zone) {
                        case 0:
                            dirX = -1;
                            dirY = -1;
                            break;
                        case 1:
                            dirX = 0;
                            dirY = 0;
                            break;
                        case 2:
                            dirX = 1;
                            dirY = -1;
                            break;
                        default:
                            break;
                    }

                    // With bit 512 the ball is caught again. With exactly one enemy left (last
                    // tick's count) it is aimed straight at that enemy. Otherwise it reflects off
                    // the normal (0, -1) plus 100 times the zone push.
                    if (hasAbility(512)) {
                        holdBall(false);
                    } else if (enemiesLeft == 1) {
                        Unit.instances[0].setVelocity(Unit.instances[lastEnemyIndex].posX - Unit.instances[0].posX,
                                Unit.instances[lastEnemyIndex].posY - Unit.instances[0].posY);
                    } else {
                        this.reflectVelocity(-1, 0, -1);
                        Unit.instances[0].setVelocity(aimDeltaX + dirX * 100, aimDeltaY + dirY * 100);
                    }

                    Unit.instances[0].setSpeed(getBaseSpeed(), 0);
                } else if (lastTargetId == 5000) {
                    // Saved so onSequenceEnd can restore it once the sequence 1 animation reports
                    // code 1.
                    savedSequence = Unit.instances[0].sprite.sequence;
                    Unit.instances[0].sprite.setSequence(1);
                }
            }
        }

        if (!inputHeld && tickCounter >= 10) {
            holdBall(true);
        }

        bestIndex = -1;
        bestDist = -1;

        // Contact pass over enemies 1..unitCount; index 0 is the ball. A hit also counts down the
        // group abilities 4, 15 and 5. flag skips this when the ball already touched a wall or the
        // paddle this tick in paddle mode.
        for (int i = 0; i < unitCount; i++) {
            // Only live units that allow action 1 are tested, and a type 16 unit takes part only
            // while its targetIndex is -1.
            if (Unit.instances[i + 1].isAlive() && Unit.instances[i + 1].canPerform(1)) {
                if (Unit.instances[i + 1].type != 16 || Unit.instances[i + 1].targetIndex == -1) {
                    // A cheap box test of 20 px each way comes first, then Unit.reaches does the
                    // exact contact test.
                    if (Unit.instances[0].collides(i + 1, -20, -20, 20, 20)) {
                        if (Unit.reaches(0, i + 1, true)) {
                            if (!flag) {
                                toggleAbility(4, false);
                                toggleAbility(15, false);
                                if (hasAbility(32)) {
                                    toggleAbility(5, false);
                                }

                                // A type 10 unit turns the ball: the ball jumps to the unit's
                                // position and leaves in the direction given by its state, 0 left,
                                // 1 up, 2 right and 3 down. Recording the index keeps the same
                                // unit from firing again while the ball still overlaps it.
                                if (Unit.instances[i + 1].type == 10) {
                                    if (i + 1 != lastTargetId) {
                                        int dx = 0;
                                        int dy = 0;
                                        switch (Unit.instances[i + 1].getState()) {
                                            case 0:
                                                dx = -1;
                                                dy = 0;
                                                break;
                                            case 1:
                                                dx = 0;
                                                dy = -1;
                                                break;
                                            case 2:
                                                dx = 1;
                                                dy = 0;
                                                break;
                                            case 3:
                                                dx = 0;
                                                dy = 1;
                                                break;
                                            default:
                                                break;
                                        }

                                        Unit.instances[0].posX = Unit.instances[i + 1].posX;
                                        Unit.instances[0].posY = Unit.instances[i + 1].posY;
                                        Unit.instances[0].setVelocity(dx, dy);
                                        lastTargetId = i + 1;
                                    }
                                } else if (Unit.instances[i + 1].type == 16) {
                                    Unit.instances[i + 1].posX = Unit.instances[0].posX;
                                    Unit.instances[i + 1].posY = Unit.instances[0].posY;
                                    Unit.instances[i + 1].resetTarget(0);
                                    Unit.instances[i + 1].setState(1);
                                    activateAbility(18);
                                    lastTargetId = i + 1;
                                } else {
                                    // A type 18 unit gets counter 34 before the shared push.
                                    if (Unit.instances[i + 1].type == 18) {
                                        Unit.instances[i + 1].counter = 34;
                                    }

                                    // A type 11 unit raises the ball to base speed + 2 and gets a
                                    // full push without taking the ball's direction.
                                    if (Unit.instances[i + 1].type == 11) {
                                        Unit.instances[0].setSpeed(getBaseSpeed() + 2, 0);
                                        Unit.instances[i + 1].addMovement(100, false);
                                    } else {
                                        // A resting unit picks up the ball's velocity at speed 3
                                        // with reverse set; a unit already moving keeps its course
                                        // and only gets the push.
                                        if (!Unit.instances[i + 1].isMoving()) {
                                            Unit.instances[i + 1].setVelocity(Unit.instances[0].getVelX(),
                                                    Unit.instances[0].getVelY());
                                            Unit.instances[i + 1].setSpeed(3, -1);
                                            Unit.instances[i + 1].reverse = true;
                                        }

                                        // Push strength depends on the active ability. Ability 3
                                        // or bit 256 gives a short push of 20 with a push timer of
                                        // 10 and spends a use of ability 3. Ability 18 spends a
                                        // use of itself. Ability 10 pushes 100 with the true flag.
                                        // Otherwise the push is a plain 100.
                                        if (hasAbility(8) || hasAbility(256)) {
                                            Unit.instances[i + 1].addMovement(20, false);
                                            Unit.instances[i + 1].setPushTimer(10);
                                            toggleAbility(3, false);
                                        } else if (hasAbility(262144)) {
                                            toggleAbility(18, false);
                                        } else if (hasAbility(1024)) {
                                            Unit.instances[i + 1].addMovement(100, true);
                                        } else {
                                            Unit.instances[i + 1].addMovement(100, false);
                                        }

                                        // In paddle mode each hit raises the ball to base + 1
                                        // while its speed is under 14; rotating mode sets base -
                                        // 1.
                                        if (platform == 0) {
                                            if (Unit.instances[0].speed < 14) {
                                                Unit.instances[0].setSpeed(getBaseSpeed() + 1, 0);
                                            }
                                        } else {
                                            Unit.instances[0].setSpeed(getBaseSpeed() - 1, 0);
                                        }
                                    }

                                    lastTargetId = i + 1;
                                    // A hit while the ball is in flight gives 2 ammo, 2 bonus and
                                    // 10 score. A hit that kills adds 10 ammo and 25 score more,
                                    // so a killing hit in flight gives 12 ammo and 35 score.
                                    if (!ballHeld) {
                                        ammo += 2;
                                        scoreBonus += 2;
                                        score += 10;
                                    }

                                    if (!Unit.instances[i + 1].isAlive()) {
                                        ammo += 5;
                                        ammo += 5;
                                        score += 25;
                                    }
                                }
                            }
                        } else if (hasAbility(128) || hasAbility(8192)) {
                            Unit.instances[0].radius += 6;
                            if (Unit.reaches(0, i + 1, false)) {
                                if (hasAbility(8192)) {
                                    int frameIdx = Unit.instances[0].sprite.getFrameIndex();
                                    int ex = Unit.instances[0].posX;
                                    int ey = Unit.instances[0].posY;
                                    int tx = Unit.instances[i + 1].posX;
                                    int ty = Unit.instances[i + 1].posY;
                                    boolean inFront;

                                    // only targets in the facing direction are pushed
                                    if (tx > ex) {
                                        if (ty > ey) {
                                            inFront = frameIdx == 1 || frameIdx == 2 || frameIdx == 3;
                                        } else {
                                            inFront = frameIdx == 0 || frameIdx == 1 || frameIdx == 7;
                                        }
                                    } else if (ty > ey) {
                                        inFront = frameIdx == 3 || frameIdx == 4 || frameIdx == 5;
                                    } else {
                                        inFront = frameIdx == 5 || frameIdx == 6 || frameIdx == 7;
                                    }

                                    if (inFront) {
                                        if (!Unit.instances[i + 1].isMoving()) {
                                            Unit.instances[i + 1].setVelocity(tx - ex, ty - ey);
                                            Unit.instances[i + 1].setSpeed(3, -1);
                                            Unit.instances[i + 1].reverse = true;
                                        }

                                        Unit.instances[i + 1].addMovement(100, false);
                                    }
                                } else {
                                    Unit.instances[i + 1].addMovement(40, false);
                                }
                            }

                            Unit.instances[0].radius -= 6;
                        }
                    }
                }
            }
        }

        // After the pass, the unit recorded in bestIndex bounces the ball from bestX, bestY. With
        // ability 10 the ball keeps going instead, and a use of ability 10 is spent.
        if (!ballHeld && bestIndex > -1) {
            Unit.instances[0].posX = bestX;
            Unit.instances[0].posY = bestY;
            if (!hasAbility(1024)) {
                Unit.bounceOff(0, bestIndex);
            } else {
                toggleAbility(10, false);
            }
        }

        enemiesLeft = 0;
        lastEnemyIndex = 0;
        // Counts the enemies still to clear (type below 10, state 0-7). lastEnemyIndex ends as
        // the highest such index. That is exact only when one is left, which is the only case that
        // reads it.
        for (int i = 0; i < unitCount; i++) {
            if (Unit.instances[i + 1].isAlive()) {
                if (Unit.instances[i + 1].type < 10 && Unit.instances[i + 1].state < 8
                        && Unit.instances[i + 1].state >= 0) {
                    enemiesLeft++;
                    lastEnemyIndex = i + 1;
                }

                // Any live unit that allows action 0 and reaches the boundary band is either
                // caught or lost. The band is the paddle line in paddle mode and 82 to 86 px from
                // the centre in rotating mode.
                if (Unit.instances[i + 1].canPerform(0)
                        && Unit.instances[i + 1].isAlive()
                        && hitTest(Unit.instances[i + 1].posX, Unit.instances[i + 1].posY, false)) {

                    // Caught units: type 12 grants a random ability from bonusAbilities (ability 0
                    // becomes 2 in paddle mode) and leaves with state -1; type 100 costs 5 ammo
                    // and enters state 2; a unit with a selectedIndex counts as a caught piece
                    // worth 20 ammo. Each of these cases moves on to the next unit.
                    if (reachedTarget(Unit.instances[i + 1].posX, Unit.instances[i + 1].posY, false)) {
                        if (Unit.instances[i + 1].type == 12) {
                            int idx = ConstantTable.bonusAbilities[GlyphLoader.randomInt(0,
                                    ConstantTable.bonusAbilities.length - 1)];
                            Unit.instances[i + 1].addMovement(0, false);
                            Unit.instances[i + 1].stop();
                            Unit.instances[i + 1].state = -1;
                            if (platform == 0 && idx == 0) {
                                idx = 2;
                            }

                            activateAbility(idx);
                            continue;
                        }

                        if (Unit.instances[i + 1].type == 100) {
                            ammo -= 5;
                            Unit.instances[i + 1].sprite.setSequence(1);
                            Unit.instances[i + 1].state = 2;
                            Unit.instances[i + 1].stop();
                            continue;
                        }

                        if (Unit.instances[i + 1].selectedIndex != -1) {
                            piecesCaught++;
                            ammo += 20;
                            scoreBonus += 20;
                            Unit.instances[i + 1].sprite.setSequence(10);
                            Unit.instances[i + 1].stop();
                            Unit.instances[i + 1].state = 10;
                            continue;
                        }
                    }

                    // Units not caught, or caught but matching none of the cases above, are marked
                    // lost: state 2 for type 100 and state 10 otherwise, each with a wait of 20.
                    if (Unit.instances[i + 1].type == 100) {
                        Unit.instances[i + 1].state = 2;
                        Unit.instances[i + 1].waitTimer = 20;
                    } else {
                        Unit.instances[i + 1].state = 10;
                        Unit.instances[i + 1].waitTimer = 20;
                    }
                }
            }
        }

        if (platform == 0) {
            paddleSprite.advance();
        }

        // The countdown starts on the first tick with no enemies and resets while any remain;
        // idleTriggered is set 45 ticks later.
        if (enemiesLeft == 0 && idleCountdown == -1) {
            idleCountdown = 45;
        } else if (enemiesLeft > 0) {
            idleCountdown = -1;
        }

        if (idleCountdown != -1) {
            if (idleCountdown == 0) {
                idleTriggered = true;
            } else {
                idleCountdown--;
            }
        }

        if (ammo <= 0) {
            idleTriggered = true;
        }

        // Paddle-mode walls push the ball back inside the 3 px margin and reflect it. After a side
        // wall, a vertical component from -29 to 29 gains 40, so 5 becomes 45 and -10 becomes 30.
        // After the top wall, a small horizontal component moves 40 further from zero, so -10
        // becomes -50 and 0 becomes 40.
        if (platform == 0) {
            int edgeX = Unit.instances[0].posX + Unit.instances[0].getOffsetX();
            int edgeY = Unit.instances[0].posY + Unit.instances[0].getOffsetY();
            if (edgeX - ballRadius <= 3) {
                Unit.instances[0].posX = 3 + ballRadius;
                this.reflectVelocity(-1, 1, 0);
                if (aimDeltaY == 0 || aimDeltaY > 0 && aimDeltaY < 30) {
                    aimDeltaY += 40;
                } else if (aimDeltaY < 0 && aimDeltaY > -30) {
                    aimDeltaY += 40;
                }

                Unit.instances[0].setVelocity(aimDeltaX, aimDeltaY);
            } else if (edgeX + ballRadius >= viewWidth - 3) {
                Unit.instances[0].posX = viewWidth - 3 - ballRadius;
                this.reflectVelocity(-1, -1, 0);
                if (aimDeltaY == 0 || aimDeltaY > 0 && aimDeltaY < 30) {
                    aimDeltaY += 40;
                } else if (aimDeltaY < 0 && aimDeltaY > -30) {
                    aimDeltaY += 40;
                }

                Unit.instances[0].setVelocity(aimDeltaX, aimDeltaY);
            }

            if (edgeY - ballRadius <= 3) {
                // The top wall sets the ball's y to ballRadius + 4.
                Unit.instances[0].posY = 0 + ballRadius + 4;
                this.reflectVelocity(-1, 0, 1);
                if (aimDeltaX == 0 || aimDeltaX > 0 && aimDeltaX < 30) {
                    aimDeltaX += 40;
                } else if (aimDeltaX < 0 && aimDeltaX > -30) {
                    aimDeltaX -= 40;
                }

                Unit.instances[0].setVelocity(aimDeltaX, aimDeltaY);
            }
        }

        if (enemiesLeft > 0) {
            if (regenCountdown > 0) {
                regenCountdown--;
            } else {
                ammo += ammoRegenTable[level];
                regenCountdown = 16;
            }
        }

        // Ammo is capped at maxAmmo after every gain in the tick.
        if (ammo > maxAmmo) {
            ammo = maxAmmo;
        }

        if (reloadTimer == -1 && ammo < 50) {
            reloadTimer = 16;
        } else if (ammo >= 50) {
            reloadTimer = -1;
        } else {
            reloadTimer--;
            if (reloadTimer == 0) {
                reloadTimer = 16;
            }
        }

        // Units move last, after every contact and wall correction in this tick.
        if (!suppressInput) {
            Unit.updateAll();
        }
    }

    /**
     * Rotates points 0, 1 and 3 of each triangle about point 2, the pivot, using x' = dx cos - dy
     * sin and y' = dx sin + dy cos. The pivot is never rotated, so screenPath[2] keeps its
     * constructor value.
     */
    private void applyRotation(int angle) {
        int sin = FixedMath.sin(angle);
        int cos = FixedMath.cos(angle);
        for (int i = 0; i < 4; i++) {
            if (i != 2) {
                screenPathX[i] = FixedMath.multiply(pathX[i] - pathX[2], cos)
                        - FixedMath.multiply(pathY[i] - pathY[2], sin) + pathX[2];
                screenPathY[i] = FixedMath.multiply(pathX[i] - pathX[2], sin)
                        + FixedMath.multiply(pathY[i] - pathY[2], cos) + pathY[2];
            }
        }

        if (twoLaunchers) {
            // The alternate triangle turns by -(angle + 25735), so turning the launcher one way
            // turns it the other way; multiplying by fixed -1 negates the angle.
            int reversedAngle = FixedMath.multiply(angle + 25735, FixedMath.toFixed(-1));
            sin = FixedMath.sin(reversedAngle);
            cos = FixedMath.cos(reversedAngle);
            for (int i = 0; i < 4; i++) {
                if (i != 2) {
                    altScreenPathX[i] = FixedMath.multiply(altPathX[i] - altPathX[2], cos)
                            - FixedMath.multiply(altPathY[i] - altPathY[2], sin)
                            + altPathX[2];
                    altScreenPathY[i] = FixedMath.multiply(altPathX[i] - altPathX[2], sin)
                            + FixedMath.multiply(altPathY[i] - altPathY[2], cos)
                            + altPathY[2];
                }
            }
        }
    }

    /**
     * In paddle mode the ball's wall contact is recorded in lastTargetId:
     * 1000 left, 2000 right, 3000 top, 4000 paddle line, 5000 below the paddle.
     */
    private boolean hitTest(int x, int y, boolean fromTarget) {
        // With fromTarget true it tests the ball, adding its sprite offsets and recording the wall
        // code; with false it tests another unit. Side and top walls use a 3 px margin beyond the
        // radius, and left is checked before right, then top.
        if (platform == 0) {
            boolean hit = false;
            if (fromTarget) {
                x += Unit.instances[0].getOffsetX();
                y += Unit.instances[0].getOffsetY();
            }

            if (x - ballRadius <= 3) {
                if (fromTarget) {
                    lastTargetId = 1000;
                }
                hit = true;
            } else if (x + ballRadius >= viewWidth - 3) {
                if (fromTarget) {
                    lastTargetId = 2000;
                }
                hit = true;
            } else if (y - ballRadius <= 3) {
                if (fromTarget) {
                    lastTargetId = 3000;
                }
                hit = true;
            }

            int effectiveY;
            if (fromTarget) {
                // For the ball, the bottom of its radius is compared with the paddle line at 165.
                effectiveY = y + Unit.instances[0].radius - 1;
            } else {
                effectiveY = y;
            }

            // The ball reports the paddle line once and is not reported again until lastTargetId
            // changes. Other units touch the line from y 165 until 171 + 2 * ballRadius, which is
            // 177 at radius 3, where they no longer count.
            if (effectiveY >= 165 && (fromTarget && lastTargetId != 4000 || !fromTarget)) {
                if (fromTarget) {
                    lastTargetId = 4000;
                } else if (y >= 171 + (ballRadius << 1)) {
                    return false;
                }
                hit = true;
            }

            // The ball is lost once y + ballRadius reaches 177 at radius 3, and the code 5000
            // replaces the paddle code.
            if (y + ballRadius >= 171 + (ballRadius << 1) && fromTarget) {
                lastTargetId = 5000;
            }

            return hit;
        }

        // In rotating mode, contact is decided by the distance to the ring centre.
        int dist = Math.abs(GlyphLoader.distance(targetX, targetY, x, y));
        if (fromTarget) {
            // With hitRadius 72, the ball is lost beyond 108 and switches to sequence 1, and it
            // touches the ring from 72 to 86. Other units touch from 82 to 86.
            if (dist - hitRadius > 36) {
                savedSequence = Unit.instances[0].sprite.sequence;
                Unit.instances[0].sprite.setSequence(1);
                return false;
            }
            if (dist >= hitRadius && dist - hitRadius < 15) {
                return true;
            }
        } else if (dist >= hitRadius + 10 && dist - hitRadius < 15) {
            return true;
        }
        return false;
    }

    private boolean reachedTarget(int x, int y, boolean hitTarget) {
        // Decides whether the ball (hitTarget true) or a unit is caught. In rotating mode, near1
        // stays 1 when both upper corners of the main triangle are within zoneRadiusNear, and
        // near2 stays 1 when either triangle catches.
        if (platform == 1) {
            int near1 = 1;
            int near2 = 1;
            int dist1 = GlyphLoader.distance(x, y,
                    FixedMath.fromFixed(FixedMath.roundFixed(screenPathX[0])),
                    FixedMath.fromFixed(FixedMath.roundFixed(screenPathY[0])));
            int dist2 = GlyphLoader.distance(x, y,
                    FixedMath.fromFixed(FixedMath.roundFixed(screenPathX[1])),
                    FixedMath.fromFixed(FixedMath.roundFixed(screenPathY[1])));
            // With two launchers, a miss on the main triangle recomputes dist1 and dist2 for the
            // alternate triangle, so the later branches use its corner distances.
            if (dist1 > zoneRadiusNear || dist2 > zoneRadiusNear) {
                if (twoLaunchers) {
                    dist1 = GlyphLoader.distance(x, y,
                            FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathX[0])),
                            FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathY[0])));
                    dist2 = GlyphLoader.distance(x, y,
                            FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathX[1])),
                            FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathY[1])));
                    if (dist1 > zoneRadiusNear || dist2 > zoneRadiusNear) {
                        near2 = 0;
                    }
                    near1 = 0;
                } else {
                    near2 = 0;
                }
            }

            // Ability 17 rescues one miss of the ball and is used up. Otherwise ability 16 inverts
            // the result, so a miss catches and a catch misses.
            if (near2 == 0 && hitTarget && hasAbility(131072)) {
                toggleAbility(17, false);
                aimLockFrames = 0;
            } else {
                if (near2 == 0 && !hasAbility(65536)) {
                    return false;
                }
                if (near2 != 0 && hasAbility(65536)) {
                    return false;
                }
            }

            // The ball is redirected only while aimLockFrames is 0. The reflection about the
            // centre direction is computed first, and its result is added as aimDelta to the
            // chosen heading.
            if (hitTarget && aimLockFrames == 0) {
                reflectVelocity(-1, -1000, -1000);
                // Heading choice: at the last enemy if exactly one remains; toward the ring centre
                // when the ball is farther than zoneRadiusFar from both corners; otherwise along
                // an edge toward the pivot, from corner 1 when dist1 < dist2 and from corner 0
                // otherwise, on whichever triangle caught it.
                if (enemiesLeft == 1) {
                    Unit.instances[0].setVelocity(Unit.instances[lastEnemyIndex].posX - Unit.instances[0].posX,
                            Unit.instances[lastEnemyIndex].posY - Unit.instances[0].posY);
                } else if (dist1 > zoneRadiusFar && dist2 > zoneRadiusFar) {
                    if (near1 != 0) {
                        Unit.instances[0].setVelocity(targetX - Unit.instances[0].getPosX() + aimDeltaX,
                                targetY - Unit.instances[0].getPosY() + aimDeltaY);
                    } else {
                        Unit.instances[0].setVelocity(targetX - Unit.instances[0].getPosX() + aimDeltaX,
                                targetY - Unit.instances[0].getPosY() + aimDeltaY);
                    }
                } else if (dist1 < dist2) {
                    if (near1 != 0) {
                        Unit.instances[0].setVelocity(
                                FixedMath.fromFixed(FixedMath.roundFixed(screenPathX[2]))
                                        - FixedMath.fromFixed(FixedMath.roundFixed(screenPathX[1])) + aimDeltaX,
                                FixedMath.fromFixed(FixedMath.roundFixed(screenPathY[2]))
                                        - FixedMath.fromFixed(FixedMath.roundFixed(screenPathY[1])) + aimDeltaY);
                    } else {
                        Unit.instances[0].setVelocity(
                                FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathX[2]))
                                        - FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathX[1])) + aimDeltaX,
                                FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathY[2]))
                                        - FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathY[1])) + aimDeltaY);
                    }
                } else if (near1 != 0) {
                    Unit.instances[0].setVelocity(
                            FixedMath.fromFixed(FixedMath.roundFixed(screenPathX[2]))
                                    - FixedMath.fromFixed(FixedMath.roundFixed(screenPathX[0])) + aimDeltaX,
                            FixedMath.fromFixed(FixedMath.roundFixed(screenPathY[2]))
                                    - FixedMath.fromFixed(FixedMath.roundFixed(screenPathY[0])) + aimDeltaY);
                } else {
                    Unit.instances[0].setVelocity(
                            FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathX[2]))
                                    - FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathX[0])) + aimDeltaX,
                            FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathY[2]))
                                    - FixedMath.fromFixed(FixedMath.roundFixed(altScreenPathY[0])) + aimDeltaY);
                }

                aimLockFrames = 3;
            }
            // In rotating mode the result is true whenever the ability checks above did not return
            // false, even when no redirect happened.
            return true;
        }

        // Paddle contact allows 12 px of slack on each side. With paddleX 100 and width 45, x
        // from 88 to 157 is accepted.
        boolean inRange = x >= paddleX - 12 && x <= paddleX + paddleWidth + 12;
        // Ability 16 inverts the paddle range, and ability 17 turns one miss of the ball into a
        // catch and is used up.
        if (hasAbility(65536)) {
            inRange = !inRange;
        }

        if (!inRange && hitTarget && hasAbility(131072)) {
            inRange = true;
            toggleAbility(17, false);
        }

        return inRange;
    }

    private void reflectVelocity(int target, int normalX, int normalY) {
        // With normalX -1000 the normal comes from positions: the ball minus unit target + 1, or,
        // for target -1, the direction from the ball to the ring centre. Otherwise (normalX,
        // normalY) is the normal; callers pass (1, 0) for the left wall, (-1, 0) for the right,
        // (0, 1) for the top and (0, -1) for the paddle.
        int velX = FixedMath.toFixed(Unit.instances[0].getVelX());
        int velY = FixedMath.toFixed(Unit.instances[0].getVelY());
        if (normalX == -1000) {
            if (target != -1) {
                unitDirX = FixedMath.toFixed(Unit.instances[0].getPosX()
                        - Unit.instances[target + 1].getPosX());
                unitDirY = FixedMath.toFixed(Unit.instances[0].getPosY()
                        - Unit.instances[target + 1].getPosY());
            } else {
                unitDirX = FixedMath.toFixed(targetX - Unit.instances[0].getPosX());
                unitDirY = FixedMath.toFixed(targetY - Unit.instances[0].getPosY());
            }
        } else {
            unitDirX = FixedMath.toFixed(normalX);
            unitDirY = FixedMath.toFixed(normalY);
        }

        int len = FixedMath.multiply(unitDirX, unitDirX)
                + FixedMath.multiply(unitDirY, unitDirY);
        len = FixedMath.sqrt(len);
        unitDirX = FixedMath.divide(unitDirX, len);
        unitDirY = FixedMath.divide(unitDirY, len);
        // reflect the velocity about the normal: v - 2 (v . n) n
        int proj = FixedMath.multiply(velX, unitDirX) + FixedMath.multiply(velY, unitDirY);
        aimDeltaX = FixedMath.multiply(unitDirX, FixedMath.toFixed(2));
        aimDeltaX = FixedMath.multiply(aimDeltaX, proj);
        aimDeltaX = FixedMath.fromFixed(velX - aimDeltaX);
        aimDeltaY = FixedMath.multiply(unitDirY, FixedMath.toFixed(2));
        aimDeltaY = FixedMath.multiply(aimDeltaY, proj);
        aimDeltaY = FixedMath.fromFixed(velY - aimDeltaY);
    }

    /**
     * Puts the ball back on the launcher and holds it there until fired. With newRound true, this
     * is also a new round: ammo drains while breakable enemies remain, abilities 0, 7 and 13 end,
     * and the timed group ends outright. With false (the bit 512 re-hold on contact), abilities
     * and ammo are left alone.
     */
    private void holdBall(boolean newRound) {
        if (newRound) {
            // Ammo drains by the level's table value only while enemies remain.
            if (enemiesLeft > 0) {
                ammo -= ammoDrainTable[level];
            }

            ballsLost++;
            // The untimed abilities 0, 13 and 7 end here. The timed group ends because start true
            // zeroes each use count before toggleAbility decrements it.
            if (hasAbility(1)) {
                toggleAbility(0, false);
            }

            if (hasAbility(8192)) {
                toggleAbility(13, false);
            }

            if (hasAbility(128)) {
                toggleAbility(7, false);
            }

            if (hasAbility(32)) {
                toggleAbility(5, true);
            }

            if (hasAbility(1024)) {
                toggleAbility(10, true);
            }

            if (hasAbility(8)) {
                toggleAbility(3, true);
            }

            if (hasAbility(32768)) {
                toggleAbility(15, true);
            }

            if (hasAbility(16)) {
                toggleAbility(4, true);
            }
        }

        // This is the same launch point as getAimX and getAimY.
        if (platform == 1) {
            Unit.instances[0].setPosition(FixedMath.fromFixed(screenPathX[3]), FixedMath.fromFixed(screenPathY[3]));
        } else {
            Unit.instances[0].setPosition(paddleX + (paddleWidth >> 1), 165 - ballRadius - 2);
        }

        Unit.instances[0].stop();
        // The speed is reset after stop, so the next fire uses the current base speed.
        Unit.instances[0].setSpeed(getBaseSpeed(), 0);
        // While ballHeld is true, tick pins the ball to the launch point every frame until
        // key 2 releases it.
        ballHeld = true;
        inputHeld = true;
        lastTargetId = -1;
    }

    private static int getBaseSpeed() {
        // Example: a level speed of 10 with ability 4 gives 13, then 11 in paddle mode or 12 in
        // rotating mode. Ability 4 takes precedence when ability 15 is also set.
        int spd = MenuGameCanvas.ballSpeeds[level];
        if (hasAbility(16)) {
            spd += 3;
        } else if (hasAbility(32768)) {
            spd--;
        }

        if (platform == 0) {
            spd -= 2;
        } else {
            spd--;
        }

        return spd;
    }

    public final void onSequenceEnd(Sprite src, int code, int extra) {
        // Code 1 from the ball's sprite ends the lost-ball animation. The saved sequence comes
        // back, the ball updates once, and a new round starts with the ball held.
        if (src.equals(Unit.instances[0].sprite) && code == 1) {
            Unit.instances[0].sprite.setSequence(savedSequence);
            Unit.instances[0].update();
            holdBall(true);
        }
    }

    private boolean activateAbility(int type) {
        // Abilities 3, 4, 5, 7, 10, 13 and 15 exclude one another. Starting any of them first ends
        // all seven, including a running copy of itself, before it is set up again.
        if (type == 7 || type == 5 || type == 10 || type == 13 || type == 3 || type == 4 || type == 15) {
            toggleAbility(7, true);
            toggleAbility(5, true);
            toggleAbility(10, true);
            toggleAbility(13, true);
            toggleAbility(3, true);
            toggleAbility(15, true);
            toggleAbility(4, true);
        }

        boolean flag;
        switch (type) {
            case 0:
                if (platform == 1) {
                    // Ability 0 widens the catch: rotating mode loads corner group 4 (entries 9 to
                    // 11) and paddle mode sets the width to 85.
                    loadLevelParams(4);
                } else {
                    paddleWidth = 85;
                }

                statusMessage = MenuGameCanvas.texts[2][0];
                abilityMask |= 1;
                flag = true;
                break;
            case 2:
                // Ability 2 takes effect at once and sets no bit, so nothing ends it later.
                ammo += 20;
                scoreBonus += 20;
                statusMessage = MenuGameCanvas.texts[2][1];
                flag = true;
                break;
            case 3:
                Unit.instances[0].sprite.setSequence(2);
                statusMessage = MenuGameCanvas.texts[2][2];
                abilityMask |= 8;
                flag = true;
                // Timed abilities set their use count here: 3 for ability 3, 10 for abilities 4
                // and 15, 6 for abilities 5 and 18, and 5 for ability 10.
                abilityTimers[type] = 3;
                break;
            case 4:
                abilityMask |= 16;
                statusMessage = MenuGameCanvas.texts[2][3];
                abilityTimers[type] = 10;
                flag = true;
                Unit.instances[0].setSpeed(getBaseSpeed(), 0);
                break;
            case 5:
                ballRadius = 8;
                Unit.instances[0].radius = 8;
                Unit.instances[0].sprite.setSequence(3);
                statusMessage = MenuGameCanvas.texts[2][4];
                abilityMask |= 32;
                flag = true;
                abilityTimers[type] = 6;
                break;
            case 7:
                Unit.instances[0].sprite.setSequence(4);
                statusMessage = MenuGameCanvas.texts[2][6];
                abilityMask |= 128;
                flag = true;
                break;
            case 10:
                Unit.instances[0].sprite.setSequence(5);
                statusMessage = MenuGameCanvas.texts[2][9];
                abilityMask |= 1024;
                abilityTimers[type] = 5;
                flag = true;
                break;
            case 13:
                Unit.instances[0].sprite.setSequence(9);
                statusMessage = MenuGameCanvas.texts[2][12];
                abilityMask |= 8192;
                flag = true;
                break;
            case 15:
                statusMessage = MenuGameCanvas.texts[2][14];
                abilityMask |= 32768;
                abilityTimers[type] = 10;
                flag = true;
                Unit.instances[0].setSpeed(getBaseSpeed(), 0);
                break;
            case 16:
                statusMessage = MenuGameCanvas.texts[2][15];
                abilityMask |= 65536;
                flag = true;
                break;
            case 17:
                statusMessage = MenuGameCanvas.texts[2][16];
                abilityMask |= 131072;
                flag = true;
                break;
            case 18:
                abilityTimers[type] = 6;
                abilityMask |= 262144;
                flag = true;
                break;
            default:
                flag = false;
                break;
        }

        // Only known ids count toward abilityUseCount, and the return value tells whether the id
        // was known.
        if (flag) {
            abilityUseCount++;
        }

        return flag;
    }

    private void toggleAbility(int id, boolean start) {
        // Start true zeroes the use count, so the decrement below takes it to -1 and the ability
        // ends on this call; start false spends one use. Abilities 0, 7, 13 and 17 have no count
        // and end on any call. For example, ability 5 loaded with 6 uses ends on its sixth spent
        // use.
        if (start) {
            abilityTimers[id] = 0;
        }

        switch (id) {
            case 0:
                if (platform == 1) {
                    loadLevelParams(levelSpeedTable[level]);
                } else {
                    paddleWidth = 45;
                }

                abilityMask &= ~1;
                if (statusMessage.equals(MenuGameCanvas.texts[2][0])) {
                    statusMessage = "";
                }
                break;
            case 3:
                abilityTimers[id]--;
                if (abilityTimers[id] <= 0) {
                    Unit.instances[0].sprite.setSequence(0);
                    abilityMask &= ~8;
                    if (statusMessage.equals(MenuGameCanvas.texts[2][2])) {
                        statusMessage = "";
                    }
                }
                break;
            case 4:
                abilityTimers[id]--;
                if (abilityTimers[id] <= 0) {
                    abilityMask &= ~16;
                    if (statusMessage.equals(MenuGameCanvas.texts[2][3])) {
                        statusMessage = "";
                    }
                }
                // The speed is recomputed even while uses remain, because getBaseSpeed reads the
                // ability bits.
                Unit.instances[0].setSpeed(getBaseSpeed(), 0);
                break;
            case 5:
                abilityTimers[id]--;
                if (abilityTimers[id] <= 0) {
                    ballRadius = 3;
                    Unit.instances[0].radius = ballRadius;
                    Unit.instances[0].sprite.setSequence(0);
                    abilityMask &= ~32;
                    if (statusMessage.equals(MenuGameCanvas.texts[2][4])) {
                        statusMessage = "";
                    }
                }
                break;
            case 7:
                Unit.instances[0].sprite.setSequence(0);
                abilityMask &= ~128;
                if (statusMessage.equals(MenuGameCanvas.texts[2][6])) {
                    statusMessage = "";
                }
                break;
            case 10:
                abilityTimers[id]--;
                if (abilityTimers[id] <= 0) {
                    Unit.instances[0].sprite.setSequence(0);
                    abilityMask &= ~1024;
                    if (statusMessage.equals(MenuGameCanvas.texts[2][9])) {
                        statusMessage = "";
                    }
                }
                break;
            case 13:
                Unit.instances[0].sprite.setSequence(0);
                abilityMask &= ~8192;
                if (statusMessage.equals(MenuGameCanvas.texts[2][12])) {
                    statusMessage = "";
                }
                break;
            case 15:
                abilityTimers[id]--;
                if (abilityTimers[id] <= 0) {
                    abilityMask &= ~32768;
                    if (statusMessage.equals(MenuGameCanvas.texts[2][14])) {
                        statusMessage = "";
                    }
                }
                Unit.instances[0].setSpeed(getBaseSpeed(), 0);
                break;
            case 17:
                abilityMask &= ~131072;
                if (statusMessage.equals(MenuGameCanvas.texts[2][16])) {
                    statusMessage = "";
                }
                break;
            case 18:
                abilityTimers[id]--;
                if (abilityTimers[id] <= 0) {
                    // Ending ability 18 sets the ball's radius to 3 directly.
                    Unit.instances[0].radius = 3;
                    abilityMask &= ~262144;
                }
                break;
            default:
                break;
        }

        // When no bit other than ability 18's remains, the status text is cleared, whatever it
        // holds.
        if ((abilityMask & ~262144) == 0) {
            statusMessage = "";
        }
    }

    private int drawIconRow(int mask, int sequence, int x, int y) {
        // Draws the ability's icon sequence at x when its bit is set and returns the next free x,
        // 18 px further on; otherwise it returns x unchanged.
        if (hasAbility(mask)) {
            iconSprite.setSequence(sequence);
            iconSprite.advance();
            iconSprite.draw(x, y);
            x += 18;
        }

        return x;
    }

    public static boolean hasAbility(int mask) {
        return (abilityMask & mask) != 0;
    }

    /**
     * params is 1-based. Level value k reads cornerGroups[3(k-1)] to [3(k-1)+2] as the side
     * inset of the corners, the near radius and the far radius; k = 4 reads entries 9, 10 and 11.
     * Only pathX/altPathX change, so screen coordinates stay as they were until applyRotation
     * runs. On platform 1, tick calls it every frame.
     */
    private void loadLevelParams(int params) {
        // Example: a level value of 2 gives q 3, so the inset is entry 3 and the radii are entries
        // 4 and 5. With an inset of 30 and viewWidth 240, the corners sit at x 30 and 210.
        params--;
        int q = params * 3;
        pathX[0] = FixedMath.toFixed(ConstantTable.cornerGroups[q]);
        pathX[1] = FixedMath.toFixed(viewWidth - ConstantTable.cornerGroups[q]);
        altPathX[0] = FixedMath.toFixed(ConstantTable.cornerGroups[q]);
        altPathX[1] = FixedMath.toFixed(viewWidth - ConstantTable.cornerGroups[q]);
        zoneRadiusNear = ConstantTable.cornerGroups[q + 1];
        zoneRadiusFar = ConstantTable.cornerGroups[q + 2];
    }

    /**
     * Launch point; it must match holdBall and the held-ball pinning in tick.
     */
    public final int getAimX() {
        if (platform == 1) {
            return FixedMath.fromFixed(screenPathX[3]);
        }
        return paddleX + (paddleWidth >> 1);
    }

    public final int getAimY() {
        if (platform == 1) {
            return FixedMath.fromFixed(screenPathY[3]);
        }
        // 160 at radius 3 and 155 at radius 8.
        return 165 - ballRadius - 2;
    }

    private static int scaleCoord(int value) {
        // Uses the same 0.74 scale as item x offsets, so 100 becomes about 74.
        return FixedMath.fromFixed(FixedMath.multiply(FixedMath.toFixed(value), FixedMath.parseFixed("0.74")));
    }

    private void drawSpinner(int x1, int y, int x2, int y2, int len) {
        // Draws a random jagged line from x1 to x2 at y 167: a coloured line through two points 6
        // px from the quarter points at random angles, then a white line through points 3 px from
        // the ends. FixedMath.rotate leaves its result in rotatedX and rotatedY, so each result is
        // read before the next call.
        graphics.setColor(1436150);

        int ang1 = GlyphLoader.randomInt(0, 360);
        int ang2 = GlyphLoader.randomInt(0, 360);

        // With x1 0 and x2 60, the quarter points are 15 and 45.
        int mid1x = x1 * 3 + x2 >> 2;
        int mid2x = x1 + x2 * 3 >> 2;
        Math.abs(mid1x - x1);
        Math.abs(0);

        FixedMath.rotate(ang1, 6);
        int p1x = mid1x + FixedMath.rotatedX;
        int p1y = 167 + FixedMath.rotatedY;

        graphics.drawLine(x1, 167, p1x, p1y);

        FixedMath.rotate(ang2, 6);
        int p2x = mid2x + FixedMath.rotatedX;
        int p2y = 167 + FixedMath.rotatedY;

        graphics.drawLine(p1x, p1y, p2x, p2y);
        graphics.drawLine(p2x, p2y, x2, 167);

        graphics.setColor(16777215);

        int ang3 = GlyphLoader.randomInt(0, 360);
        int ang4 = GlyphLoader.randomInt(0, 360);

        FixedMath.rotate(ang3, 3);
        int p3x = x1 + FixedMath.rotatedX;
        int p3y = 167 + FixedMath.rotatedY;

        graphics.drawLine(x1, 167, p3x, p3y);

        FixedMath.rotate(ang4, 3);
        int p4x = x2 + FixedMath.rotatedX;
        int p4y = 167 + FixedMath.rotatedY;

        graphics.drawLine(p3x, p3y, p4x, p4y);
        graphics.drawLine(p4x, p4y, x2, 167);
    }
}
