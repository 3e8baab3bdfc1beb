/*
 * Runs one level of a side-scrolling game on a MIDP canvas. While the screen is inactive, a staged
 * loader fills the level panel's progress bar. After that, a small integer state machine drives
 * play, cutscenes, tips, the pause menu, the options menu, help pages, dialogs and the level exit.
 * Each play tick updates the actors, resolves the attack boxes they registered, moves a spring
 * camera inside the current stage's bounds, and checks triggers and stage goals; onPaint draws the
 * background layers, the actors in the order of the shared actors array, the HUD and the soft-key
 * footer. changeState only records nextState, and doStateTransition applies it on the next tick,
 * except where updateSoftKeys applies it at once; requestState instead queues a state until a fade
 * to black ends. Checkpoints store the player's start position, health, facing and collected
 * items, so a restart can roll back to them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen-size and parallax fields are static, so they hold the values written by the most
 * recently constructed screen and by the most recent load.
 */
public final class GameScreen extends BaseView {
    /**
     * Size of the playfield in pixels. The height leaves out the 34-pixel HUD strip at the top and
     * the 20-pixel bar at the bottom, which matches the clip rectangles used by drawBackground and
     * drawActors.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    /**
     * 16.16 factors and offsets that map the camera position to the back layer's scroll. They are
     * computed once, when loading ends, and only for levels with a mid map.
     */
    private static int bgScaleX;
    private static int bgOffsetX;
    private static int bgScaleY;
    private static int bgOffsetY;
    /**
     * Counts up to 1000 after levelComplete is set; when it gets there, checkStageGoal moves to
     * the level-finished state 8.
     */
    private int levelEndTimer;
    private boolean levelComplete;
    /**
     * Total real delta spent in slowdown. It caps slow motion at 2000 per checkpoint restart,
     * which resets it.
     */
    private int slowMotionTime = 0;
    /**
     * Reset to zero by every spawnStage call, so this is a per-stage count that stage goal type 2
     * and the kitchen round compare against.
     */
    public int kills;
    /**
     * Per-stage clock, also reset by spawnStage; it drives the kitchen timeline and stage goal
     * type 4. playTime keeps counting across stages until restartLevel clears it.
     */
    private int elapsedTime;
    private long playTime;
    /**
     * Set to 500 on entering the falling state 7; when it runs out, onTick either respawns the
     * player or deals the last point of health.
     */
    private int deathTimer;
    /**
     * Guards that keep a fall, and the stage reset after a death, from being triggered more than
     * once before restartFromCheckpoint clears them.
     */
    private boolean fallen;
    private boolean stageResetting;
    /**
     * Last player position where both bottom corners of the box had safe ground just below. A fall
     * on a non-falling level respawns the player here.
     */
    private int savedPlayerX = 0;
    private int savedPlayerY = 0;
    /**
     * Spawn indices of collected items, with -1 marking an empty entry. Both arrays are sized by
     * countCollectibles; savedCollected is the copy taken at the last checkpoint.
     */
    private short[] collected;
    private short[] savedCollected;
    private boolean hintCutsceneShown = false;
    /**
     * Values handled here: 1 intro panel, 2 scene switch, 3 play, 4 cutscene, 5 tip, 6 checkpoint
     * restart, 7 fall, 8 level finished, 11 help pages, 12 options, 13 dialog. A queuedState of 0
     * means nothing is waiting for the fade.
     */
    private int state = 0;
    private int stateTime;
    private int queuedState = 0;
    /**
     * Scene and argument handed to game.switchScene when state 2 is applied.
     */
    private int pendingScene = 0;
    private int pendingSceneArg = -1;
    /**
     * Scratch buffer reused by spawnDebris for each fire-point lookup.
     */
    private int[] firePoint = new int[4];
    /**
     * Columns per level: 0 title text, 1 description text, 2 panel picture, 3 intro image, 4
     * tileset image, 5 fore map id, 6 mid map id or -1, 7 background animation or -1, 8
     * image-group mask, 9 player image group, 10 player type, 11 start facing.
     */
    public static final int[][] levelTable = new int[][] { { 80, 81, 82, 42, 14, 52, 62, -1, 204944, 4, -1, 2 }, { 82, 83, 83, 43, 40, 53, -1, -1, 155648, 4, -1, 2 }, { 84, 85, 84, 44, 34, 54, -1, 2, 139584, 8, -2, 1 }, { 86, 87, 85, 45, 34, 55, -1, -1, 172096, 8, -2, 2 }, { 88, 89, 86, 46, 66, 56, -1, 1, 205328, 4, -1, 2 }, { 90, 91, 87, 47, 66, 57, -1, 1, 205328, 4, -1, 2 }, { 92, 93, 88, 48, 34, 58, -1, 2, 139584, 8, -2, 1 }, { 94, 95, 89, 49, 66, 59, -1, 0, 140320, 8, -2, 1 }, { 96, 97, 90, 50, 39, 60, 63, 0, 208912, 8, -2, 1 }, { 98, 99, 91, 51, 140, 61, 64, 3, 198664, 4, -1, 2 } };
    private boolean transitionActive = false;
    /**
     * map is the foreground layer used for collision, stages, triggers and spawns. backMap is the
     * optional parallax layer and stays null when column 6 is -1.
     */
    private FlagUtil map = null;
    private FlagUtil backMap = null;
    private Fighter player;
    /**
     * All 46 widgets: the 14 fighters first and the 32 props after them. The array order is the
     * paint order, and each widget's slot value must always equal its index, which the reorder
     * helpers keep in step.
     */
    private Widget[] actors;
    private Projectile[] props;
    private Fighter[] fighters;
    /**
     * Fighter spawned with flag 256. Its health is mirrored into allyHealth so the HUD can redraw
     * when the value changes; the field is cleared once the fighter is no longer in use.
     */
    private Fighter ally = null;
    private int allyHealth = 0;
    private int allyMaxHealth = 0;
    private int stageIndex;
    private boolean stageDone;
    /**
     * Time since the current stage was spawned. During the first 1000, setCamera blends the camera
     * bounds from the previous stage.
     */
    private int cameraBlendTime;
    private boolean playerDead = false;
    private int deadTime = 0;
    /**
     * Checkpoint respawn data in 16.16. A start of -1 makes restartFromCheckpoint use the stage
     * start point instead.
     */
    private int startX;
    private int startY;
    private int startHealth;
    private byte startFacing;
    /** Kitchen minigame effect point (fixed-16). */
    public static int kitchenX = 0;
    public static int kitchenY = 0;
    /**
     * Shared text buffers for the HUD, rebuilt whenever the number they show changes.
     */
    private static TextBuffer killText = null;
    /**
     * Phase flags for the kitchen round: running between 1000 and 61000 of elapsedTime, ending
     * until 63000, then finished once the result has been applied.
     */
    private boolean kitchenRunning;
    private boolean kitchenEnding;
    private boolean kitchenFinished;
    /**
     * Falling-level timing: the 16.16 map distance to scroll, the total time allotted for it, and
     * the time left, which is scaled down for later stages.
     */
    private int scrollDuration;
    private int scrollDistance;
    private int scrollStart;
    private int scrollTimeLeft;
    /**
     * Icon shown by drawHintIcon on falling levels. It blinks while hintTimer is positive.
     */
    private int hintIcon;
    private int hintTimer;
    /**
     * Prop the player is riding on a falling level. While set, the player's Y is pinned to its Y
     * each tick.
     */
    private Projectile stalactite = null;
    private static TextBuffer timerText = null;
    private static TextBuffer collectedText = null;
    /**
     * Animation ids picked from the player type in the constructor; lifeIconWidth sets the spacing
     * of the life icons.
     */
    private int playerPortrait;
    private int lifeIcon;
    private int lifeIconWidth;
    public static int debugSeconds = 0;
    public static int debugFrames = 0;
    /**
     * The intro prompt counts its blinks through blinkPending, and hintShown becomes true after
     * the third blink.
     */
    boolean hintShown = false;
    boolean blinkPending = true;
    int blinkCount = 0;
    /**
     * 16.16 scroll of the tiled sky on falling levels, wrapped to the sky height when drawn.
     */
    private int starScroll;
    /** Star particles: id, x (fixed-16), y (fixed-16) per entry. */
    private int[] stars = new int[45];
    /**
     * Actions run by handleDialogKey: the right action for soft key 8, the left action for soft
     * key 7 or the confirm keys.
     */
    private byte dialogRightAction;
    private byte dialogLeftAction;
    private short dialogMessage;
    private short dialogTitle;
    /**
     * Time left before the next loading step. It is set to 64 after each step and to
     * Integer.MAX_VALUE when loading ends, so no further step runs.
     */
    private int loadDelay;
    /**
     * Next entry of GameCanvas.imageGroupTable to check. It persists across loading steps, so a
     * failed image is retried on a later step.
     */
    private int imageIndex;
    private Image tileset;
    private static TextBuffer levelNameText = null;
    private static TextBuffer levelNameBuf = null;
    /**
     * Pixel scroll of the intro description text, kept between 0 and descScrollMax. A maximum of 0
     * disables scrolling and hides the arrows.
     */
    private int descScrollMax = 0;
    private int descScroll = 0;
    private Cursor upArrow = null;
    private Cursor downArrow = null;
    /**
     * State waiting to be applied by doStateTransition, or -1 when none is waiting.
     */
    private int nextState = -1;
    /** Attack boxes: left, top, right, bottom, flags, damage per entry. */
    private int[] attackBoxes;
    /**
     * Widget that registered each attack box, kept in step with attackBoxes by index.
     */
    private Widget[] attackers;
    private int attackCount;
    /**
     * HUD redraw cache: the HUD is only repainted when hudDirty is set or one of these remembered
     * values differs from the live one.
     */
    private boolean hudDirty = true;
    private int lastHealth = 0;
    private int lastAllyHealth = 0;
    private int lastLives = 0;
    private boolean bonusShown = false;
    /**
     * Counts down from 1000 after startHealthFlash; while it is positive the HUD is redrawn every
     * frame, so the health bar can blink.
     */
    private int healthFlashTime;
    /**
     * Last camera position passed to setCamera, before clamping; a new cutscene starts its camera
     * from here.
     */
    private int requestedCameraX;
    private int requestedCameraY;
    private int cameraX;
    private int cameraY;
    /**
     * The target and position are 16.16 world coordinates at the centre of the view; velocities
     * are 16.16 pixels per unit of delta.
     */
    private int cameraTargetX;
    private int cameraTargetY;
    private int cameraVelX;
    private int cameraVelY;
    private int lastCameraVelX;
    private int lastCameraVelY;
    /**
     * Grows while the player looks down, up to 1550; computeCameraTarget turns it into a downward
     * camera shift once it passes 400.
     */
    private int lookDownTime;
    /**
     * Optional widget the camera leans toward. Bit 1 of the axes value enables the X axis and bit
     * 2 the Y axis.
     */
    private Widget cameraFocus;
    private int cameraFocusAxes;
    private boolean paused;
    public short[] pauseMenu;
    private CutscenePlayer cutscene;
    private int cutsceneText;
    private Cursor portrait = null;
    /**
     * Index of the first cutscene text line shown; the box shows three lines, starting here.
     */
    private int textPage = 0;
    /**
     * Cutscene asked for while another is running. updateCurtain starts it once the curtain has
     * fully opened.
     */
    private int pendingCutscene = -1;
    /**
     * Black bars grow from the top and bottom: curtainHeight moves from curtainFrom to curtainTo
     * over curtainDuration.
     */
    private boolean curtainActive;
    private int curtainTime;
    private int curtainDuration;
    private int curtainTo;
    private int curtainFrom;
    /**
     * Set once a paused cutscene has updated its soft keys for the continue prompt, so they are
     * not rebuilt every tick.
     */
    boolean waitingForKey = false;
    private short[] optionsMenu;

    /**
     * Tests the fore-map id in column 5; in the table shown, only row 1 matches.
     */
    public static boolean isKitchenLevel(int level) {
        return levelTable[level][5] == 53;
    }

    /**
     * Only row 3 of the table matches. The same test turns on the star field, the stalactite
     * handling and the timed scroll.
     */
    public static boolean isFallingLevel(int level) {
        return levelTable[level][5] == 55;
    }

    /**
     * Only row 8 of the table has this fore-map id.
     */
    public static boolean isTypeZ(int level) {
        return levelTable[level][5] == 60;
    }

    /**
     * Only row 9 matches. spawnStage places the player at the stage start facing 2 on such levels.
     */
    public static boolean isTypeW(int level) {
        return levelTable[level][5] == 61;
    }

    /**
     * Only row 7 matches. spawnStage places the player at the stage start facing 1 on such levels.
     */
    public static boolean isTypeV(int level) {
        return levelTable[level][5] == 59;
    }

    public long getPlayTime() {
        return playTime;
    }

    public static final int getLevelCount() {
        return levelTable.length;
    }

    /**
     * Reads column 10 of the table and ignores the hidden character; getPlayerType is the version
     * that includes it.
     */
    public static final int getLevelPlayerType(int level) {
        return levelTable[level][10];
    }

    public final int getCurrentLevelPlayerType() {
        return levelTable[game.getSelectedLevel()][10];
    }

    public int getStageIndex() {
        return stageIndex;
    }

    public FlagUtil getMap() {
        return map;
    }

    public Fighter getPlayer() {
        return player;
    }

    public Fighter[] getFighters() {
        return fighters;
    }

    public Projectile[] getProps() {
        return props;
    }

    /**
     * Pre-increments kills, so the first kill shows "1", and rebuilds the HUD text from the new
     * count.
     */
    public void addKill() {
        killText = TextBuffer.ofText(String.valueOf(++kills), 0);
    }

    public void setHintIcon(int iconId) {
        hintIcon = iconId;
    }

    public int getHintIcon() {
        return hintIcon;
    }

    public boolean hasStalactite() {
        return stalactite != null;
    }

    /**
     * The playfield height takes away the 20-pixel bottom bar and the 34-pixel HUD strip; for
     * example, a 320-pixel canvas leaves 266 with centerY 133. The player type picks the HUD
     * portrait and life icon, and any type other than -1 or -2, including the hidden character's
     * -5, takes the last pair.
     */
    public GameScreen(GameCanvas canvas, int startState) {
        super(canvas, startState);
        AnimationResource cache = canvas.getCache();
        screenHeight = canvas.getHeight() - 20 - 34;
        screenWidth = canvas.getWidth();
        centerY = screenHeight >> 1;
        centerX = screenWidth >> 1;
        int type = getPlayerType();
        if (type == -1) {
            playerPortrait = 396;
            lifeIcon = 48;
        } else if (type == -2) {
            playerPortrait = 398;
            lifeIcon = 49;
        } else {
            playerPortrait = 399;
            lifeIcon = 50;
        }
        lifeIconWidth = cache.getFrameWidth(lifeIcon, 0);
        portrait = new Cursor(cache);
    }

    /**
     * onEnter must apply state 1 straight away, because that transition creates upArrow and
     * downArrow, which the loader and the level panel use on the first tick and the first paint.
     * The 96-int attack buffer holds 16 boxes of 6 ints each.
     */
    public void onEnter() {
        levelComplete = false;
        tick = 0;
        attackBoxes = new int[96];
        attackers = new Widget[16];
        changeState(1);
        if (MonkeyApp.altChannel) {
            debugFrames = 0;
            debugSeconds = 0;
        }
        doStateTransition();
    }

    /**
     * Opens the pause menu only during play and only once, so a second pause event does not reset
     * the menu.
     */
    public void onPause() {
        if (state == 3 && !paused) {
            showPauseMenu();
        }
    }

    public void onExit() {
        game.unloadImages(-4);
    }

    /**
     * Stops all sounds, then loads the set of sound ids for the selected level with the same
     * arguments for each one. For the hidden character, id 4 replaces the first sound in every
     * case except level 7, where nothing is loaded at all; any level past 9 uses the default set.
     */
    private void loadLevelSounds() {
        SoundPlayer sounds = GameCanvas.getInstance().getSoundPlayer();
        int selected = game.getSelectedLevel();
        sounds.stopAll();
        switch (selected) {
            case 0:
                {
                    if (game.isHiddenCharacter()) {
                        sounds.loadSound(4, 1, 100);
                    } else {
                        sounds.loadSound(2, 1, 100);
                    }
                    sounds.loadSound(7, 1, 100);
                    sounds.loadSound(11, 1, 100);
                    sounds.loadSound(8, 1, 100);
                    break;
                }
            case 1:
                {
                    if (game.isHiddenCharacter()) {
                        sounds.loadSound(4, 1, 100);
                    } else {
                        sounds.loadSound(2, 1, 100);
                    }
                    sounds.loadSound(11, 1, 100);
                    sounds.loadSound(8, 1, 100);
                    break;
                }
            case 2:
                {
                    if (game.isHiddenCharacter()) {
                        sounds.loadSound(4, 1, 100);
                    } else {
                        sounds.loadSound(3, 1, 100);
                    }
                    sounds.loadSound(6, 1, 100);
                    sounds.loadSound(8, 1, 100);
                    break;
                }
            case 3:
                {
                    if (game.isHiddenCharacter()) {
                        sounds.loadSound(4, 1, 100);
                    } else {
                        sounds.loadSound(3, 1, 100);
                    }
                    sounds.loadSound(12, 1, 100);
                    sounds.loadSound(6, 1, 100);
                    sounds.loadSound(8, 1, 100);
                    break;
                }
            case 4:
                {
                    if (game.isHiddenCharacter()) {
                        sounds.loadSound(4, 1, 100);
                    } else {
                        sounds.loadSound(2, 1, 100);
                    }
                    sounds.loadSound(5, 1, 100);
                    sounds.loadSound(11, 1, 100);
                    sounds.loadSound(8, 1, 100);
                    break;
                }
            case 5:
                {
                    if (game.isHiddenCharacter()) {
                        sounds.loadSound(4, 1, 100);
                    } else {
                        sounds.loadSound(2, 1, 100);
                    }
                    sounds.loadSound(5, 1, 100);
                    sounds.loadSound(11, 1, 100);
                    sounds.loadSound(8, 1, 100);
                    break;
                }
            case 6:
                {
                    if (game.isHiddenCharacter()) {
                        sounds.loadSound(4, 1, 100);
                    } else {
                        sounds.loadSound(3, 1, 100);
                    }
                    sounds.loadSound(6, 1, 100);
                    sounds.loadSound(8, 1, 100);
                    break;
                }
            case 7:
                {
                    if (game.isHiddenCharacter()) {
                        break;
                    }
                    sounds.loadSound(3, 1, 100);
                    sounds.loadSound(4, 1, 100);
                    sounds.loadSound(11, 1, 100);
                    sounds.loadSound(8, 1, 100);
                    break;
                }
            case 8:
                {
                    if (game.isHiddenCharacter()) {
                        sounds.loadSound(4, 1, 100);
                    } else {
                        sounds.loadSound(3, 1, 100);
                    }
                    sounds.loadSound(5, 1, 100);
                    sounds.loadSound(11, 1, 100);
                    sounds.loadSound(8, 1, 100);
                    break;
                }
            case 9:
                {
                    if (game.isHiddenCharacter()) {
                        sounds.loadSound(4, 1, 100);
                    } else {
                        sounds.loadSound(2, 1, 100);
                    }
                    sounds.loadSound(3, 1, 100);
                    sounds.loadSound(11, 1, 100);
                    sounds.loadSound(8, 1, 100);
                    break;
                }
            default:
                {
                    sounds.loadSound(2, 1, 100);
                    sounds.loadSound(3, 1, 100);
                    sounds.loadSound(4, 1, 100);
                    sounds.loadSound(8, 1, 100);
                    break;
                }
        }
    }

    /**
     * Until the screen is active, only the loading panel is drawn. Play, tip and fall states draw
     * the world, then the pause overlay, then the curtains, then the HUD and footer. The tip box
     * comes last, so it covers the top bars drawn by drawCurtains.
     */
    public void onPaint(Graphics graphics) {
        if (!isActive()) {
            drawLevelPanel(graphics);
            return;
        }
        // While the alt-channel flag is set and play is not paused, every 15 painted frames count
        // as one debug second, which is printed. At 30 debug seconds, the game is paused if the ad
        // manager is not ready.
        if (MonkeyApp.altChannel && !paused) {
            debugFrames++;
            if (debugFrames % 15 == 0) {
                debugSeconds++;
                System.out.println(new StringBuffer().append("time: ").append(debugSeconds).toString());
            }
            if (debugSeconds == 30 && !this.game.adManager.isReady()) {
                this.game.pauseGame();
                this.game.clearAuxKey();
            }
        }
        GameCanvas game = this.game;
        drawBottomBar(graphics);
        switch (state) {
            case 3:
            case 5:
            case 7:
                drawBackground(graphics);
                drawActors(graphics);
                // The hint icon appears only on the falling level, which is the only level where
                // updateStalactites sets it.
                if (isFallingLevel(game.getSelectedLevel())) {
                    drawHintIcon(graphics);
                }
                if (paused) {
                    game.drawScanlines(graphics);
                    MenuScreen.paintMenu(graphics, pauseMenu, false);
                }
                // A tip draws both bars. Otherwise, a curtain still moving after a cutscene or tip
                // draws only the bottom bar, under the HUD.
                if (state == 5) {
                    drawCurtains(graphics);
                } else if (isCurtainActive()) {
                    drawCurtainBottom(graphics);
                }
                drawHud(graphics);
                drawFooter(graphics);
                if (state == 5) {
                    drawTipBox(graphics);
                }
                break;
            case 4:
                drawCutscene(graphics);
                break;
            case 11:
                drawBackground(graphics);
                drawActors(graphics);
                game.drawScanlines(graphics);
                drawHud(graphics);
                drawFooter(graphics);
                game.drawTextPages(graphics, 26);
                break;
            case 12:
                drawBackground(graphics);
                drawActors(graphics);
                game.drawScanlines(graphics);
                drawHud(graphics);
                drawFooter(graphics);
                MenuScreen.paintCheckMenu(graphics, optionsMenu, false);
                break;
            // A dialog opened from the pause menu keeps the dimmed world behind it. A dialog
            // reached through the game-over fade shows on a solid palette-0 background instead.
            case 13:
                if (paused) {
                    drawBackground(graphics);
                    drawActors(graphics);
                    game.drawScanlines(graphics);
                    drawHud(graphics);
                    drawFooter(graphics);
                } else {
                    game.getCache().applyPaletteColor(graphics, 0);
                    graphics.fillRect(0, 0, game.getWidth(), game.getHeight());
                }
                MenuScreen.paintDialogWithTitle(graphics, dialogMessage);
                drawFooter(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the 20-pixel strip at the bottom of the canvas that holds the soft-key footer.
     */
    private void drawBottomBar(Graphics graphics) {
        int barX = 0;
        int barY = game.getHeight() - 20;
        int barWidth = game.getWidth();
        int barHeight = 20;
        graphics.setColor(0);
        graphics.fillRect(barX, barY, barWidth, barHeight);
    }

    /**
     * Draws the loading and intro panel: the level name bar, the title, the picture, and either
     * the scrolling description or, for the hidden character, the picture centred in the
     * description area. Until tick reaches 100 it shows a progress bar; after that, a blinking
     * prompt.
     */
    private void drawLevelPanel(Graphics graphics) {
        GameCanvas game = this.game;
        AnimationResource cache = game.getCache();
        boolean hiddenCharacter = game.isHiddenCharacter();
        int[] row = levelTable[game.getSelectedLevel()];
        int title = row[0];
        int picture = row[2];
        int width = game.getWidth();
        int height = game.getHeight();
        int pictureWidth = cache.getFrameWidth(picture, 0);
        int pictureHeight = cache.getFrameHeight(picture, 0);
        int textMargin = 5;
        int lineGap = 2;
        int border = 3;
        int frameGap = 2;
        // The bar is three quarters of the screen width; for example, 240 gives 180.
        int barWidth = 3 * width >> 2;
        int barHeight = 7;
        int panelX = width - pictureWidth >> 1;
        int panelY = 63;
        int panelWidth = pictureWidth;
        int panelHeight = 178;
        int panelRight = panelX + panelWidth;
        int titleLineY = 81;
        int pictureTop = 100;
        int descTop = 101 + pictureHeight;
        int barX = width - barWidth >> 1;
        int barY = height - 38 - barHeight;
        int titleY = 92;
        int textY = descTop + 5;
        // Height of the description area below the picture, inside the 178-pixel panel.
        int descHeight = panelHeight - (descTop - panelY) - 1;
        int promptY = barY - 2;
        int centeredPictureY = pictureTop + (descHeight >> 1);
        int centeredPictureBottom = centeredPictureY + pictureHeight + 1;
        cache.applyPaletteColor(graphics, 0);
        graphics.fillRect(0, 0, width, height);
        cache.applyPaletteColor(graphics, 41);
        graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
        cache.applyPaletteColor(graphics, 14);
        graphics.drawRect(panelX - 1, 57, panelWidth + 1, 184);
        graphics.drawLine(panelX, titleLineY, panelRight, titleLineY);
        graphics.drawLine(panelX, pictureTop, panelRight, pictureTop);
        if (hiddenCharacter) {
            graphics.drawLine(panelX, centeredPictureY, panelRight, centeredPictureY);
            graphics.drawLine(panelX, centeredPictureBottom, panelRight, centeredPictureBottom);
        } else {
            graphics.drawLine(panelX, descTop, panelRight, descTop);
        }
        cache.applyPaletteColor(graphics, 38);
        graphics.fillRect(panelX, 58, panelWidth, 23);
        game.drawText(graphics, levelNameText, panelX + 5, 72, 6);
        cache.applyPaletteColor(graphics, 39);
        graphics.drawLine(panelX, 83, panelRight - 1, 83);
        cache.applyPaletteColor(graphics, 40);
        graphics.fillRect(panelX, 84, panelWidth, 16);
        game.drawTextById(graphics, title, width >> 1, titleY, 3);
        cache.drawAnimation(graphics, picture, 0, panelX, (hiddenCharacter ? centeredPictureY : pictureTop) + 1);
        if (!hiddenCharacter) {
            // The clip keeps the scrolled description inside the area below the picture, with a
            // 5-pixel margin top and bottom; the full clip is restored afterwards.
            graphics.setClip(panelX, descTop + 5, panelWidth, descHeight - 10);
            game.drawStringRange(graphics, 0, panelX + 5, textY - descScroll, 20);
            graphics.setClip(0, 0, width, height);
        }
        // Each arrow shows only when scrolling that way is still possible, or while it plays its
        // pressed animation (395 up, 388 down), which handleIntroKey selects.
        if (descScrollMax != 0) {
            if (descScroll != 0 || upArrow.getIndex() == 395) {
                upArrow.draw(graphics, panelRight, descTop + 1);
            }
            if (descScroll != descScrollMax || downArrow.getIndex() == 388) {
                downArrow.draw(graphics, panelRight, 241);
            }
        }
        if (tick == 100) {
            // The prompt is visible for the first 512 of every 1024 units of stateTime.
            // blinkPending makes sure each visible phase is counted only once toward the three
            // blinks that set hintShown.
            if ((stateTime & 0x3ff) < 512) {
                game.drawTextById(graphics, 20, width >> 1, promptY, 33);
                if (blinkPending) {
                    blinkCount++;
                    blinkPending = false;
                }
                if (blinkCount == 3) {
                    hintShown = true;
                }
            } else {
                blinkPending = true;
            }
        } else {
            game.drawTextById(graphics, 9, width >> 1, promptY, 33);
            // The fill scales tick from 0 to 100 across the inner width. With barWidth 180 and
            // tick 50, the fill is 50 * 177 / 100 = 88 pixels.
            int fill = tick * (barWidth - 3) / 100;
            cache.applyPaletteColor(graphics, 14);
            graphics.drawRect(barX, barY, barWidth, barHeight);
            cache.applyPaletteColor(graphics, 41);
            graphics.fillRect(barX + 1, barY + 1, barWidth - 1, 6);
            cache.applyPaletteColor(graphics, 38);
            graphics.fillRect(barX + 2, barY + 2, fill, 4);
        }
    }

    /**
     * Picks one of seven star animations for each of the 15 entries, at a random position on the
     * screen stored as 16.16. Any random value past 5 falls to the last id.
     */
    private void resetStars() {
        int width = game.getWidth();
        int height = game.getHeight();
        for (int i = 0; i < stars.length; i += 3) {
            int starId;
            switch (game.randomInRange(0, 6)) {
                case 0:
                    starId = 31;
                    break;
                case 1:
                    starId = 32;
                    break;
                case 2:
                    starId = 33;
                    break;
                case 3:
                    starId = 34;
                    break;
                case 4:
                    starId = 35;
                    break;
                case 5:
                    starId = 36;
                    break;
                default:
                    starId = 37;
                    break;
            }
            short posX = (short) game.randomInRange(0, width);
            short posY = (short) game.randomInRange(0, height);
            stars[i + 0] = starId;
            stars[i + 1] = posX << 16;
            stars[i + 2] = posY << 16;
        }
    }

    /**
     * Once the player is below 800 pixels (52428800 is 800 in 16.16), the sky scrolls and the
     * stars rise by 1/16 pixel per unit of delta. Above that, the stars fall at 1/8 pixel per
     * unit. A star that leaves the screen is placed again at a random X on the far side, so the
     * field never runs out.
     */
    private void moveStars(int delta) {
        AnimationResource cache = game.getCache();
        int height = game.getHeight() << 16;
        int width = game.getWidth() << 16;
        int scrollLimit = 52428800;
        if (player.getY() > scrollLimit) {
            starScroll += 9830 * delta;
            for (int i = 0; i < stars.length; i += 3) {
                int starId = stars[i + 0];
                int posX = stars[i + 1];
                int posY = stars[i + 2] - 4096 * delta;
                int starHeight = cache.getFrameHeight(starId, 0) << 16;
                // A star is moved only once it is fully above the top edge. It goes back to a
                // random point one to two screen heights below, plus its own height, so it comes
                // in from below.
                if (posY + starHeight < 0) {
                    posY = game.randomInRange(0, height) + height + starHeight;
                    posX = game.randomInRange(0, width);
                }
                stars[i + 1] = posX;
                stars[i + 2] = posY;
            }
        } else {
            for (int i = 0; i < stars.length; i += 3) {
                int starId = stars[i + 0];
                int posX = stars[i + 1];
                int posY = stars[i + 2] + 4096 * delta * 2;
                int starHeight = cache.getFrameHeight(starId, 0) << 16;
                if (posY > height) {
                    posY = -game.randomInRange(0, height) - starHeight;
                    posX = game.randomInRange(0, width);
                }
                stars[i + 1] = posX;
                stars[i + 2] = posY;
            }
        }
    }

    /**
     * Takes starScroll modulo the sky tile's height, then tiles the sky down from that negative
     * offset. For example, with a 64-pixel sky and a scroll of 70 pixels, tiles are drawn at -6,
     * 58, 122 and so on; the stars are drawn on top.
     */
    private void drawStars(Graphics graphics) {
        AnimationResource cache = game.getCache();
        int height = game.getHeight();
        int skyId = 2;
        int skyHeight = cache.getFrameHeight(skyId, 0);
        int skyHeightFixed = skyHeight << 16;
        while (starScroll > skyHeightFixed) {
            starScroll -= skyHeightFixed;
        }
        for (int y = -(starScroll >> 16); y < height; y += skyHeight) {
            cache.drawAnimation(graphics, skyId, 0, 0, y);
        }
        for (int i = 0; i < stars.length; i += 3) {
            cache.drawAnimation(graphics, stars[i + 0], 0, stars[i + 1] >> 16, stars[i + 2] >> 16);
        }
    }

    /**
     * Input is ignored during fades. While paused, all keys go to the pause handler, which also
     * serves the help, options and dialog states opened from the menu.
     */
    public void onInput(int pressedKeys, int softKey) {
        GameCanvas game = this.game;
        if (game.isFading()) {
            return;
        }
        if (paused) {
            handlePauseKey(pressedKeys, softKey);
        } else {
            switch (state) {
                case 1:
                    handleIntroKey(pressedKeys, softKey);
                    break;
                case 3:
                    handlePlayKey(pressedKeys, softKey);
                    break;
                case 4:
                    // Soft key 9 skips the whole cutscene. finishCutscene may have switched state
                    // already, so play is forced only when the scene-switch state is not the one
                    // in effect.
                    if (softKey == 9) {
                        this.game.clearAuxKey();
                        finishCutscene();
                        snapCamera();
                        if (state != 2) {
                            changeState(3);
                            doStateTransition();
                        }
                        break;
                    }
                    // Soft key 2 or a confirm key (mask 0x1020, cleared with the same value 4128)
                    // pages the text. For example, with 7 lines, textPage moves 0, 3, 6, and on
                    // the next press only one line is left, so the cutscene resumes at speed 1.
                    if (softKey != 2 && (pressedKeys & 0x1020) == 0) {
                        break;
                    }
                    this.game.clearAuxKey();
                    this.game.clearKeys(4128);
                    waitingForKey = false;
                    if (cutscene.isWaiting()) {
                        if (game.getTextLineCount() - textPage > 3) {
                            textPage += 3;
                        } else {
                            cutscene.setSpeed(1);
                            cutscene.resume();
                        }
                        updateSoftKeys();
                    }
                    break;
                case 5:
                    // The tip box is closed by soft key 4 or a confirm key; the curtain opens
                    // while play resumes.
                    if (softKey != 4 && (pressedKeys & 0x1020) == 0) {
                        break;
                    }
                    this.game.clearAuxKey();
                    this.game.clearKeys(4128);
                    startCurtainOut();
                    changeState(3);
                    break;
                case 13:
                    handleDialogKey(pressedKeys, softKey);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Raw key presses reach the player only during play.
     */
    public void onRawKey(int key) {
        if (state == 3) {
            player.onKeyPressed(key);
        }
    }

    /**
     * The up keys (0x2004) and down keys (0x4100) scroll the description by one text line, clamped
     * to 0..descScrollMax. For example, with a maximum of 31 and a line height of 14, presses give
     * 14, 28, then 31.
     */
    private void handleIntroKey(int pressedKeys, int softKey) {
        GameCanvas game = this.game;
        int maxScroll = descScrollMax;
        if ((pressedKeys & 0x2004) != 0 && maxScroll != 0) {
            if (descScroll != 0) {
                descScroll -= TextRenderer.getLineHeight();
                if (descScroll < 0) {
                    descScroll = 0;
                }
                upArrow.select(395, true, false);
            }
        } else if ((pressedKeys & 0x4100) != 0 && maxScroll != 0) {
            if (descScroll != maxScroll) {
                descScroll += TextRenderer.getLineHeight();
                if (descScroll > maxScroll) {
                    descScroll = maxScroll;
                }
                downArrow.select(388, true, false);
            }
        } else if (tick == 100 && pressedKeys != 0 && pressedKeys != 524288) {
            ready = true;
            game.startFadeFromBlack();
            if (!checkStageForCutscene()) {
                changeState(3);
            }
            game.getSoundPlayer().stopAll();
            loadLevelSounds();
            int introImage = levelTable[game.getSelectedLevel()][3];
            game.getCache().releaseImage(introImage);
            hintShown = false;
            blinkCount = 0;
        }
        // Keys are cleared on every call, so a held key does not repeat into the level.
        game.clearAuxKey();
        game.clearAllKeys();
    }

    /**
     * Soft keys 3 and 1 open the pause menu with the first item selected. All other input goes to
     * the player, except that the kitchen level sends no keys while its round is ending.
     */
    private void handlePlayKey(int pressedKeys, int softKey) {
        GameCanvas game = this.game;
        if (softKey != 3 && softKey != 1) {
            if (isKitchenLevel(game.getSelectedLevel()) && kitchenEnding) {
                pressedKeys = 0;
            }
            player.handleKey(pressedKeys);
            return;
        }
        game.clearAuxKey();
        showPauseMenu();
        MenuScreen.setSelectedIndex(pauseMenu, (short) 0);
    }

    /**
     * Back (soft key 3) leaves the help pages for play; every other key pages through them.
     */
    private void handlePagerKeys(int pressedKeys, int softKey) {
        GameCanvas game = this.game;
        if (softKey == 3) {
            game.clearAuxKey();
            changeState(3);
            return;
        }
        game.handlePagerKey(pressedKeys, softKey);
    }

    /**
     * Soft key 8 runs the right action, while soft key 7 or a confirm key runs the left one.
     * Action 0 stops all sounds and asks for scene 1 through a fade, action 1 restarts the level
     * from the start, and action 2 returns to play.
     */
    private void handleDialogKey(int pressedKeys, int softKey) {
        GameCanvas game = this.game;
        if (softKey == 8 || softKey == 7 || (pressedKeys & 0x1020) != 0) {
            byte action = softKey == 8 ? dialogRightAction : dialogLeftAction;
            game.clearAuxKey();
            game.clearKeys(4128);
            switch (action) {
                case 0:
                    GameCanvas.getInstance().getSoundPlayer().stopAll();
                    requestScene(1, -1);
                    break;
                case 1:
                    closePauseMenu();
                    restartLevel();
                    if (!checkStageForCutscene()) {
                        changeState(3);
                    }
                    break;
                case 2:
                    changeState(3);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A recorded state change is applied first, so the rest of the tick runs in the new state. The
     * time scaling below applies to the animation players and to every update that follows.
     */
    public void onTick(int delta) {
        GameCanvas game = this.game;
        stateTime += delta;
        if (!isActive()) {
            updateLoading(delta);
            return;
        }
        if (nextState != -1) {
            doStateTransition();
        }
        // Slow the game down while a hit or death animation plays
        if (state == 3 && slowMotionTime < 2000 && (this.player.isHurt() || this.player.isDying() || ally != null && (ally.isHurt() || ally.isDying()))) {
            slowMotionTime += delta;
            // Delta is divided by 16, with a minimum of 1. For example, a delta of 50 becomes 3,
            // and 10 becomes 1; the cap counts the unscaled time.
            delta = Math.max(delta >> 4, 1);
        }
        game.getCache().tickPlayers(delta);
        // A state queued by requestState is applied only when the fade to black has ended; the
        // screen then fades back in, and nothing else updates on this tick.
        if (!game.isFading() && game.isFadeDone() && queuedState != 0) {
            changeState(queuedState);
            game.startFadeFromBlack();
            queuedState = 0;
            return;
        }
        // The curtain moves in every state, so the curtain-out step that finishes a cutscene can
        // start any pending one.
        if (isCurtainActive()) {
            updateCurtain(delta);
        }
        switch (state) {
            case 3:
                updatePlay(delta);
                break;
            case 4:
                updateCutscene(delta);
                break;
            case 7:
                updatePlay(delta);
                // When the fall timer expires with more than one point of health left,
                // restartFromCheckpoint runs while state is still 7, so it uses the saved safe
                // position and keeps the collected items. changeState(3) then takes effect at once
                // through updateSoftKeys. setHealth must come after the respawn, which restores
                // startHealth.
                if (deathTimer > 0) {
                    deathTimer -= delta;
                    if (deathTimer <= 0) {
                        Fighter player = this.player;
                        int health = player.getHealth() - 1;
                        if (health > 0) {
                            restartFromCheckpoint(isFallingLevel(game.getSelectedLevel()));
                            changeState(3);
                            player.setFlash(1500);
                            player.setHealth(health);
                            snapCamera();
                            break;
                        }
                        // With one point of health left, the fall deals that point as a hit, and
                        // the death is then handled by updatePlay.
                        player.onHit(1, player);
                        changeState(3);
                    }
                }
                break;
            case 11:
                game.updatePager(delta);
                break;
            default:
                break;
        }
    }

    private final void logProgress(String message) {
    }

    /**
     * Runs one loading step whenever loadDelay has run out, moving tick through fixed milestones:
     * 5 intro image, 10 widgets built, 15 tileset, 20 fore map, 25 mid map, 95 images, 100
     * finished. A step that fails leaves tick unchanged, so the same step runs again 64 units
     * later.
     */
    public void updateLoading(int delta) {
        int afterIntro = 5;
        int afterConstruct = 10;
        int afterTileset = 15;
        int afterForeMap = 20;
        int afterMidMap = 25;
        int afterAnims = 95;
        int animsPerStep = 1;
        if (loadDelay <= 0 && tick < 100) {
            GameCanvas game = this.game;
            AnimationResource cache = game.getCache();
            int selected = game.getSelectedLevel();
            GameCanvas.collectGarbage();
            if (tick < afterIntro) {
                int introImage = levelTable[selected][3];
                if (introImage == -1) {
                    tick = afterIntro;
                } else if (cache.acquireImage(game.getResourceLoader(), introImage)) {
                    tick = afterIntro;
                } else {
                    GameCanvas.trace(false, "failed to load the intro image");
                }
            } else if (tick < afterConstruct) {
                logProgress("< PROGRESS_AFTER_CTOR");
                // Fighter 13 becomes the player through resetPlayerSlot. Because the fighters are
                // copied first into the combined array, the player starts at slot 13, with slots
                // 0..12 behind it and 14..45 in front.
                Fighter[] fighters = new Fighter[14];
                for (int i = 13; i >= 0; i--) {
                    Fighter fighter = new Fighter(cache);
                    fighter.setScreen(this);
                    fighters[i] = fighter;
                }
                this.fighters = fighters;
                resetPlayerSlot();
                Projectile[] projectiles = new Projectile[32];
                for (int i = 31; i >= 0; i--) {
                    Projectile projectile = new Projectile(cache);
                    projectile.setScreen(this);
                    projectiles[i] = projectile;
                }
                props = projectiles;
                Widget[] all = new Widget[46];
                System.arraycopy(fighters, 0, all, 0, 14);
                System.arraycopy(projectiles, 0, all, 14, 32);
                for (int i = 45; i >= 0; i--) {
                    all[i].setSlot(i);
                }
                actors = all;
                stageIndex = 0;
                stageDone = false;
                tick = afterConstruct;
                logProgress("= PROGRESS_AFTER_CTOR");
            } else if (tick < afterTileset) {
                logProgress("< PROGRESS_AFTER_TSET");
                tileset = game.getResourceLoader().loadImage(levelTable[selected][4]);
                tick = afterTileset;
                logProgress("= PROGRESS_AFTER_TSET");
            } else if (tick < afterForeMap) {
                logProgress("< PROGRESS_AFTER_TMAPFORE");
                FlagUtil foreMap = new FlagUtil(levelTable[selected][5], tileset);
                setupMap(foreMap);
                this.map = foreMap;
                tick = afterForeMap;
                logProgress("= PROGRESS_AFTER_TMAPFORE");
            } else if (tick < afterMidMap) {
                logProgress("< PROGRESS_AFTER_TMAPMID");
                int midMapId = levelTable[selected][6];
                if (midMapId == -1) {
                    this.backMap = null;
                } else {
                    FlagUtil midMap = new FlagUtil(midMapId, tileset);
                    setupMap(midMap);
                    this.backMap = midMap;
                }
                tick = afterMidMap;
                logProgress("= PROGRESS_AFTER_TMAPMID");
            } else if (tick < afterAnims) {
                logProgress("< PROGRESS_AFTER_ANIMS");
                int loaded = 0;
                // Loads at most one matching image per step. An image is needed when its group
                // bits overlap the level mask together with the player's group (32 for the hidden
                // character). A failed load stops the loop without moving imageIndex, so the same
                // image is tried on the next step.
                while (loaded < animsPerStep && imageIndex < GameCanvas.imageGroupCount) {
                    int offset = imageIndex << 1;
                    int imageId = GameCanvas.imageGroupTable[offset + 0];
                    int imageGroups = GameCanvas.imageGroupTable[offset + 1];
                    int playerGroup = this.game.isHiddenCharacter() ? 32 : levelTable[selected][9];
                    int mask = levelTable[selected][8] | playerGroup;
                    int failed = 0;
                    if ((imageGroups & mask) != 0) {
                        if (game.getCache().acquireImage(game.getResourceLoader(), imageId)) {
                            failed = 0;
                            loaded++;
                        } else {
                            failed = 1;
                            break;
                        }
                    }
                    if (failed == 0) {
                        imageIndex++;
                    }
                    // Maps image progress onto 25..95. For example, with 40 images and imageIndex
                    // 20 after one load, tick is 25 + 70 * 21 / 40 = 61. Once the last entry has
                    // been passed, the result is at least 95, which sends the next step to the
                    // final block.
                    tick = afterMidMap + 70 * (loaded + imageIndex) / GameCanvas.imageGroupCount;
                    logProgress("! PROGRESS_AFTER_ANIMS");
                }
            } else {
                logProgress("= PROGRESS_AFTER_ANIMS");
                FlagUtil backMap = this.backMap;
                if (backMap != null) {
                    FlagUtil map = this.map;
                    int mapWidth = map.getColumns() * FlagUtil.tileW();
                    int mapHeight = map.getRows() * FlagUtil.tileH();
                    // Scales are fixed for the rest of the level and are computed only once both
                    // map sizes are known.
                    bgScaleX = computeParallaxScale(screenWidth, backMap.getColumns() * FlagUtil.tileW(), mapWidth);
                    bgOffsetX = computeParallaxOffset(screenWidth, bgScaleX);
                    bgScaleY = computeParallaxScale(screenHeight, backMap.getRows() * FlagUtil.tileH(), mapHeight);
                    bgOffsetY = computeParallaxOffset(screenHeight, bgScaleY);
                }
                boolean kitchen = isKitchenLevel(game.getSelectedLevel());
                if (isFallingLevel(game.getSelectedLevel())) {
                    resetStars();
                    // The falling scroll starts 20 tiles down and runs to the map bottom minus one
                    // screen. Its duration comes from that distance divided by a constant rate and
                    // multiplied by 1000.
                    scrollStart = 20 * FlagUtil.tileH() << 16;
                    scrollDistance = this.map.getRows() * (FlagUtil.tileH() << 16) - scrollStart - (screenHeight << 16);
                    scrollDuration = FixedMath.div(scrollDistance >> 16, 983040) * 1000;
                }
                // The collected arrays are sized before restartLevel runs, because restartLevel
                // fills them with -1.
                int count = countCollectibles();
                collected = new short[count];
                this.savedCollected = new short[count];
                game.getCache().startPlayer(400, true, true);
                // A start state given to the constructor, other than -1, replaces the full
                // restartLevel.
                if (startState != -1) {
                    changeState(startState);
                } else {
                    restartLevel();
                }
                snapCamera();
                if (kitchen) {
                    logProgress("kitchenMinigame");
                    // Reads the first fire point of animation 72, frame 0, and stores it in 16.16;
                    // spawnDebris adds kitchenY to the Y of debris for type 87.
                    int[] point = new int[2];
                    cache.getFirePoint(point, 72, 0, 0);
                    kitchenX = point[0] << 16;
                    kitchenY = point[1] << 16;
                }
                tick = 100;
                logProgress("= PROGRESS_MAX");
            }
            if (tick < 100) {
                loadDelay = 64;
            } else {
                loadDelay = Integer.MAX_VALUE;
            }
        } else {
            loadDelay -= delta;
        }
        // The loading music is restarted whenever it is not playing, on every tick until the
        // screen becomes active.
        int musicId = 1;
        SoundPlayer sounds = this.game.getSoundPlayer();
        if (!sounds.isPlayingSound(musicId)) {
            sounds.loadSound(musicId, 1, 99);
            sounds.playSound(musicId);
        }
        // Once an arrow's pressed animation finishes, it goes back to its idle animation (394 up,
        // 387 down).
        if (upArrow.isPlaying()) {
            upArrow.tick(delta);
        } else {
            upArrow.select(394, true, true);
        }
        if (downArrow.isPlaying()) {
            downArrow.tick(delta);
        } else {
            downArrow.select(387, true, true);
        }
    }

    /**
     * Gives the 16.16 ratio of how far the layer can scroll to how far the map can scroll. For
     * example, with a 240 screen, a 480 layer and a 960 map, the result is 240/720, or one third.
     */
    private final int computeParallaxScale(int screenSize, int layerSize, int mapSize) {
        return FixedMath.div(layerSize - screenSize << 16, mapSize - screenSize << 16);
    }

    /**
     * Gives (screen / 2) * (1 - scale) in 16.16. With the parallax scale, this makes the back
     * layer's scroll run from 0 when the camera is at the map's left limit to layerSize -
     * screenSize at its right limit: 0 to 240 in the example above.
     */
    private final int computeParallaxOffset(int screenSize, int scale) {
        return (screenSize << 15) - (screenSize * scale >> 1);
    }

    /**
     * The player is always fighter 13, and its type and facing are set again each time this runs.
     */
    private void resetPlayerSlot() {
        Fighter fighter = fighters[13];
        player = fighter;
        fighter.setType(getPlayerType());
        fighter.setDirection((byte) levelTable[game.getSelectedLevel()][11]);
    }

    /**
     * The hidden character uses type -5 on every level; otherwise, the type comes from column 10.
     */
    public int getPlayerType() {
        return game.isHiddenCharacter() ? -5 : levelTable[game.getSelectedLevel()][10];
    }

    private final void logTransition(String message) {
    }

    /**
     * Only records the request and refreshes the soft keys. Asking for the current state does
     * nothing, which is why closePauseMenu writes nextState directly.
     */
    private void changeState(int next) {
        if (state == next) {
            return;
        }
        nextState = next;
        updateSoftKeys();
    }

    /**
     * Applies nextState, restarts stateTime, clears all keys so the key that caused the change
     * does not act again, and then runs the new state's entry work.
     */
    private void doStateTransition() {
        logTransition("doStateTransition");
        GameCanvas game = this.game;
        state = nextState;
        stateTime = 0;
        nextState = -1;
        game.clearAllKeys();
        game.clearAuxKey();
        switch (state) {
            case 1:
                {
                    paused = false;
                    transitionActive = false;
                    upArrow = new Cursor(game.getCache());
                    upArrow.select(394, true, true);
                    downArrow = new Cursor(game.getCache());
                    downArrow.select(387, true, true);
                    AnimationResource cache = game.getCache();
                    int[] row = levelTable[game.getSelectedLevel()];
                    int description = row[1];
                    int picture = row[2];
                    // The name buffer is created once with 16 characters of room past the prefix,
                    // then truncated and refilled with the prefix and the 1-based level number
                    // each time.
                    int nameExtra = 16;
                    TextBuffer prefix = TextRenderer.getText(79, null);
                    TextBuffer number = TextBuffer.ofText(String.valueOf(game.getSelectedLevel() + 1), prefix.getCodec());
                    if (levelNameBuf == null) {
                        levelNameBuf = TextBuffer.withMaxLength(prefix.length() + nameExtra, prefix.getCodec());
                    }
                    levelNameBuf.truncate(0);
                    levelNameBuf = levelNameBuf.append(prefix).append(number);
                    levelNameText = levelNameBuf.copy();
                    game.loadString(description, cache.getFrameWidth(picture, 0) - 10);
                    // Visible description height is the canvas height minus 161, the picture and a
                    // margin. For example, with a height of 320, a picture of 80, 6 lines of 14
                    // and a gap of 2, the text is 100 high against 69 visible, so descScrollMax is
                    // 31. The hidden character never scrolls.
                    int visibleHeight = game.getHeight() - 161 - cache.getFrameHeight(picture, 0) - 10;
                    int textHeight = game.getTextLineCount() * TextRenderer.getLineHeight() - TextRenderer.getLineGap() + 18;
                    if (textHeight > visibleHeight && !game.isHiddenCharacter()) {
                        descScrollMax = textHeight - visibleHeight;
                    } else {
                        descScrollMax = 0;
                    }
                    descScroll = 0;
                    break;
                }
            case 2:
                game.switchScene(pendingScene, pendingSceneArg);
                break;
            case 3:
                hudDirty = true;
                startCurtainOut();
                break;
            case 6:
                // Reloads the current stage from the checkpoint. The flash is skipped on the first
                // stage, and the state then moves on to play.
                log("STATE_RESTART_CHECKPOINT");
                restartFromCheckpoint(true);
                if (stageIndex != 0) {
                    log("making player flash");
                    player.setFlash(2500);
                }
                changeState(3);
                break;
            case 7:
                // The fall timer that onTick counts down before the respawn.
                deathTimer = 500;
                break;
            case 8:
                {
                    // The score records the collected count returned by updateCollectedText,
                    // together with the total. The next level is then selected, and the highest
                    // reached level is raised to it if it was lower.
                    game.recordScore(this, updateCollectedText(), countCollectibles());
                    int nextLevel = game.getSelectedLevel() + 1;
                    game.setSelectedLevel(nextLevel);
                    if (game.getSelected() < nextLevel) {
                        game.setSelected(nextLevel);
                    }
                    requestScene(1, 19);
                    break;
                }
            case 11:
                game.showHelpPage();
                break;
            case 12:
                buildOptionsMenu();
                break;
            case 13:
                {
                    game.loadString(dialogTitle, MenuScreen.getDialogTextWidth());
                    break;
                }
            default:
                break;
        }
    }

    /**
     * The state is applied by onTick only when the fade to black ends. Calling this again before
     * then only replaces the queued state, and the fade is not started a second time.
     */
    public void requestState(int next) {
        this.queuedState = next;
        if (!game.isFadingToBlack()) {
            game.startFadeToBlack();
        }
    }

    private void requestScene(int scene, int arg) {
        this.pendingScene = scene;
        pendingSceneArg = arg;
        requestState(2);
    }

    /**
     * Picks the soft-key pair for the state that is about to begin. If the pause menu or a
     * transition is in effect, the pager and the dialog get their own keys, and any other case
     * gets the menu's back and select pair. Entering state 7, or going from 7 back to 3, is
     * applied at once here instead of on the next tick.
     */
    private void updateSoftKeys() {
        int left = 0;
        int right = 0;
        if (!paused && !transitionActive) {
            switch (nextState) {
                case 3:
                case 7:
                    right = 0;
                    left = 1;
                    break;
                case 4:
                    {
                        // The skip key (9) is withheld only for the end cutscene of the last
                        // stage. The continue key (2) is offered only while the cutscene waits for
                        // input.
                        short endCutscene = map.getStageData()[stageIndex * 10 + 9];
                        int lastStage = map.getStageCount() - 1;
                        boolean finale = cutscene.getId() == endCutscene && stageIndex == lastStage;
                        right = finale ? 0 : 9;
                        if (!finale && cutscene.isWaiting()) {
                            left = 2;
                            break;
                        }
                        left = 0;
                        break;
                    }
                case 5:
                    right = 0;
                    left = 4;
                    break;
                case 13:
                    right = 8;
                    left = 7;
                    break;
                default:
                    break;
            }
        } else if (nextState == 11) {
            right = 3;
            left = 0;
        } else if (nextState == 13) {
            right = 8;
            left = 7;
        } else {
            right = 3;
            left = 5;
        }
        // During a running cutscene with no change pending, the keys are worked out again from the
        // cutscene's current waiting state.
        if (state == 4 && nextState == -1) {
            short endCutscene = map.getStageData()[stageIndex * 10 + 9];
            int lastStage = map.getStageCount() - 1;
            right = cutscene.getId() == endCutscene && stageIndex == lastStage ? 0 : 9;
            if (cutscene.isWaiting()) {
                left = 2;
            } else {
                left = 0;
            }
        }
        GameCanvas game = this.game;
        game.clearAuxKey();
        game.clearAllKeys();
        if (state == 4) {
            game.setSoftKeys(right, left);
        } else if (nextState != 7 && (state != 7 || nextState != 3)) {
            game.setSoftKeys(right, left);
        } else {
            game.setSoftKeys(right, left);
            doStateTransition();
        }
    }

    /**
     * Starts the level again from the first stage: 3 lives, full health, the table's facing, no
     * collected items, and a start point of -1 so the stage's own start is used. The kitchen HUD
     * shows 0 kills and a full 60000 timer.
     */
    private void restartLevel() {
        log("restartLevel");
        GameCanvas game = this.game;
        game.setLives(3);
        startX = -1;
        startY = -1;
        startHealth = player.getMaxHealth();
        startFacing = (byte) levelTable[game.getSelectedLevel()][11];
        player.setDirection(startFacing);
        game.log("resetting paws found to zero");
        for (int i = 0; i < collected.length; i++) {
            collected[i] = -1;
            savedCollected[i] = -1;
        }
        updateCollectedText();
        stageIndex = 0;
        stageDone = false;
        restartFromCheckpoint(true);
        playTime = 0L;
        healthFlashTime = 0;
        invalidateHud();
        if (isKitchenLevel(game.getSelectedLevel())) {
            kitchenRunning = false;
            killText = TextBuffer.ofText(String.valueOf(0), 0);
            timerText = GameCanvas.formatTime(60000L);
        }
        hintCutsceneShown = false;
    }

    /**
     * Puts the player at the current stage's start. With reload set, the items collected since the
     * last checkpoint are rolled back (except during a fall), every widget and the map are
     * cleared, and the stage is spawned in full. The respawn point is then chosen from the fall's
     * safe position or the checkpoint.
     */
    private void restartFromCheckpoint(boolean reload) {
        boolean scrolling = isFallingLevel(game.getSelectedLevel());
        short[] stages = map.getStageData();
        int base = stageIndex * 10;
        Fighter player = this.player;
        short stageX = stages[base + 4];
        short stageY = stages[base + 5];
        player.setX(stageX << 16);
        player.setY(stageY << 16);
        slowMotionTime = 0;
        if (reload) {
            if (state != 7) {
                System.arraycopy(savedCollected, 0, collected, 0, collected.length);
                updateCollectedText();
            }
            clearLevel();
            spawnStage(reload);
        }
        if (scrolling) {
            int stageCount = map.getStageCount();
            int stage = stageIndex;
            // Later stages get a share of the scroll time in proportion to the stages left. For
            // example, with a duration of 90000, 3 stages and stage index 1, 60000 is left.
            scrollTimeLeft = scrollDuration * (stageCount - stage) / stageCount;
        }
        deadTime = 0;
        playerDead = false;
        healthFlashTime = 0;
        invalidateHud();
        if (startX == -1 || startY == -1) {
            // The 32768 added here is half a pixel in 16.16, so the start point is the centre of
            // the stage's start pixel.
            startX = (stageX << 16) + 32768;
            startY = (stageY << 16) + 32768;
        }
        // After a fall on a normal level, the player goes back to the last safe position. A
        // camera-focus fighter with flag 256 that is near is pushed 100 pixels (6553600) away from
        // the player, so it is not on top of them.
        if (state == 7 && !scrolling) {
            player.setX(savedPlayerX);
            player.setY(savedPlayerY);
            if (this.cameraFocus != null && this.cameraFocus.hasFlag(256)) {
                Fighter focus = (Fighter) this.cameraFocus;
                if (focus.isNear(player) && focus.isNear(player)) {
                    int push = 6553600;
                    if (focus.getX() < player.getX()) {
                        push = -push;
                    }
                    focus.setX(focus.getX() + push);
                }
            }
        } else if (startX != -1 && startY != -1) {
            player.respawn(startX, startY, startHealth, startFacing);
        } else {
            log("Unable to find a suitable player start!");
            player.respawn(player.getX(), player.getY(), player.getMaxHealth(), (byte) levelTable[game.getSelectedLevel()][11]);
        }
        player.resetState();
        fallen = false;
        stageResetting = false;
        snapCamera();
    }

    /**
     * On falling levels the start point is cleared, because a restart there always goes back to
     * the stage start. Elsewhere, the current position becomes the respawn point.
     */
    private void saveCheckpoint() {
        Fighter player = this.player;
        startHealth = player.getHealth();
        startFacing = player.getDirection();
        if (isFallingLevel(game.getSelectedLevel())) {
            startX = -1;
            startY = -1;
        } else {
            startX = player.getX();
            startY = player.getY();
        }
        System.arraycopy(collected, 0, savedCollected, 0, collected.length);
    }

    /**
     * Turns an x, y, width, height box into left, top, right, bottom and stores it for the next
     * resolveAttacks. Once 16 boxes are waiting, further boxes are dropped until the buffer is
     * cleared.
     */
    public void registerAttack(int[] box, int flags, int damage, Widget attacker) {
        if (attackCount < 16) {
            int base = attackCount * 6;
            int[] attackBoxes = this.attackBoxes;
            attackBoxes[base + 0] = box[0];
            attackBoxes[base + 1] = box[1];
            attackBoxes[base + 2] = box[0] + box[2];
            attackBoxes[base + 3] = box[1] + box[3];
            attackBoxes[base + 4] = flags;
            attackBoxes[base + 5] = damage;
            attackers[attackCount] = attacker;
            attackCount++;
        }
    }

    /**
     * Runs only while neither paused nor in a transition. The attacks resolved here are the ones
     * registered during the previous tick's updateActors, because resolveAttacks runs before this
     * tick's actor updates.
     */
    private void updatePlay(int delta) {
        if (!paused && !transitionActive) {
            if (playerDead) {
                deadTime += delta;
                // Falling below the stage adds 1000 on every tick, so the reset after a death
                // starts almost at once. The stageResetting guard makes sure state 6 is requested
                // only once.
                if (isBelowStage(player.getY())) {
                    deadTime += 1000;
                }
                if (deadTime > 1000 && !stageResetting && game.getLives() > 0) {
                    stageResetting = true;
                    log("Resetting stage");
                    requestState(6);
                }
            }
            if (ally != null) {
                int health = ally.getHealth();
                if (allyHealth != health) {
                    allyHealth = health;
                    invalidateHud();
                }
                if (!ally.isInUse()) {
                    ally = null;
                }
            }
            resolveAttacks();
            updateSafePosition();
            updateActors(delta);
            updateCamera(delta);
            checkTriggers(delta);
            if (!stageDone) {
                checkStageExit();
                checkStageGoal(delta);
            }
            if (isKitchenLevel(game.getSelectedLevel())) {
                updateKitchen(delta);
            }
            if (isFallingLevel(game.getSelectedLevel())) {
                updateStalactites(delta);
            }
            if (healthFlashTime > 0) {
                healthFlashTime -= delta;
                if (healthFlashTime <= 0) {
                    healthFlashTime = 0;
                    invalidateHud();
                }
            }
            elapsedTime += delta;
            playTime += delta;
            // The playerDead guard takes a life only once per death. When no lives are left, the
            // game-over dialog is queued, and the stage reset above is no longer requested.
            if (!playerDead && player.getState() == Fighter.DEAD) {
                playerDead = true;
                game.loseLives(1);
                if (game.getLives() == 0) {
                    showGameOver();
                }
            }
            return;
        }
    }

    private final void logAttack(String message) {
    }

    /**
     * Each stored box is tested against every target with flag 1 whose acceptsAttack takes the
     * box's flags. The overlap test includes the edges. A hit calls onHit, may knock the target
     * back, spawns a -6 prop at the centre of the overlap and plays a sound chosen by the target's
     * debris type. A blocking target gets a -29 prop instead of the hit.
     */
    private void resolveAttacks() {
        Widget[] actors = this.actors;
        Widget[] attackers = this.attackers;
        int count = actors.length;
        int[] attackBoxes = this.attackBoxes;
        // First pass handles normal attacks, second pass the low priority ones (flag 8)
        for (int pass = 0; pass < 2; pass++) {
            for (int a = attackCount - 1; a >= 0; a--) {
                int base = a * 6;
                Widget attacker = attackers[a];
                int flags = attackBoxes[base + 4];
                if (pass == 0) {
                    if ((flags & 8) != 0) {
                        continue;
                    }
                } else {
                    if ((flags & 8) == 0) {
                        continue;
                    }
                    // An attacker that was hit, or started dying, during the first pass loses its
                    // low-priority attacks for this tick.
                    if (!attacker.isInUse() || attacker.isDying() || attacker.isHurt()) {
                        logAttack("skipped low priority attack");
                        continue;
                    }
                }
                int left = attackBoxes[base + 0];
                int top = attackBoxes[base + 1];
                int right = attackBoxes[base + 2];
                int bottom = attackBoxes[base + 3];
                int damage = attackBoxes[base + 5];
                for (int t = count - 1; t >= 0; t--) {
                    Widget target = actors[t];
                    if (target.hasFlag(1)) {
                        if (target.acceptsAttack(flags)) {
                            int targetLeft = (target.getX() >> 16) + target.getBoxX();
                            int targetTop = (target.getY() >> 16) + target.getBoxY();
                            int targetRight = targetLeft + target.getBoxWidth();
                            int targetBottom = targetTop + target.getBoxHeight();
                            if (left <= targetRight && right >= targetLeft && top <= targetBottom && bottom >= targetTop) {
                                int team = attacker.getTeam();
                                target.onHit(damage, attacker);
                                int type = target.getType();
                                // Knockback applies to the player, to targets with flag 32768 hit
                                // by team -2, and to targets with flag 65536 hit by team 2.
                                if (target == player || team == -2 && target.hasFlag(32768) || team == 2 && target.hasFlag(65536)) {
                                    ((Fighter) target).knockback();
                                }
                                // Shifting the sum of the bounds by 15 gives their midpoint in
                                // 16.16. For example, an overlap from x 10 to 20 gives 30 << 15,
                                // which is 15.0.
                                spawnProp(-6, Math.max(left, targetLeft) + Math.min(right, targetRight) << 15,
                                        Math.max(top, targetTop) + Math.min(bottom, targetBottom) << 15);
                                byte debrisType = Widget.getDebrisType(type);
                                int sound = -1;
                                switch (debrisType) {
                                    case -26:
                                        sound = 9;
                                        break;
                                    case -25:
                                    case -22:
                                        sound = 10;
                                        break;
                                    default:
                                        if (!game.isHiddenCharacter()) {
                                            sound = 8;
                                        }
                                        break;
                                }
                                if (sound != -1) {
                                    game.getSoundPlayer().playSound(sound);
                                }
                            }
                        } else if (target.isBlocking() && target != attacker) {
                            int targetLeft = (target.getX() >> 16) + target.getBoxX();
                            int targetTop = (target.getY() >> 16) + target.getBoxY();
                            int targetRight = targetLeft + target.getBoxWidth();
                            int targetBottom = targetTop + target.getBoxHeight();
                            if (left <= targetRight && right >= targetLeft && top <= targetBottom && bottom >= targetTop) {
                                spawnProp(-29, Math.max(left, targetLeft) + Math.min(right, targetRight) << 15,
                                        Math.max(top, targetTop) + Math.min(bottom, targetBottom) << 15);
                            }
                        }
                    }
                }
            }
        }
        // The buffer is emptied even when nothing was hit, so each box is used for one tick only.
        attackCount = 0;
    }

    /**
     * Probes 10 pixels (655360) below each bottom corner of the player's box. The position is
     * saved only when, for both corners, testTiles reports no match for 5 and a match for 8 along
     * that probe.
     */
    private void updateSafePosition() {
        Fighter player = this.player;
        int probe = 655360;
        int left = player.getX() + (player.getBoxX() << 16);
        int right = left + (player.getBoxWidth() << 16);
        int feet = player.getY() + (player.getBoxY() + player.getBoxHeight() << 16);
        boolean leftSafe = !map.testTiles(left, feet, left, feet + probe, 5) && map.testTiles(left, feet, left, feet + probe, 8);
        boolean rightSafe = !map.testTiles(right, feet, right, feet + probe, 5) && map.testTiles(right, feet, right, feet + probe, 8);
        if (leftSafe && rightSafe) {
            savedPlayerX = player.getX();
            savedPlayerY = player.getY();
        }
    }

    private void updateActors(int delta) {
        Widget[] actors = this.actors;
        for (int i = 0; i < actors.length; i++) {
            Widget actor = actors[i];
            if (actor.isInUse()) {
                actor.update(delta);
            }
        }
        Projectile[] props = this.props;
        for (int i = 0; i < props.length; i++) {
            Widget prop = props[i];
            // Props with flag 4 act on touch: an overlapping one receives onHit with zero damage
            // from the player.
            if (prop.isInUse() && prop.hasFlag(4) && player.overlaps(prop)) {
                prop.onHit(0, player);
            }
        }
        // The fall state is entered once the player's head, not the feet, passes the stage's
        // bottom edge. Because changeState(7) is applied at once, deathTimer starts here.
        if (!fallen && state != 7 && !player.isDying() && !player.isHurt() && isBelowStage(player.getY() - player.getHeadOffset())) {
            fallen = true;
            changeState(7);
        }
    }

    /**
     * Compares against the stage's maximum Y (stage data field 3), converted to 16.16.
     */
    public final boolean isBelowStage(int y) {
        return y > map.getStageData()[stageIndex * 10 + 3] << 16;
    }

    /**
     * Timeline on elapsedTime: nothing before 1000; the round runs from 1000 to 61000 while the
     * timer shows the time left (60000 at the start); the ending runs until 63000. After that the
     * result is applied once: 50 kills finish the level, fewer show game over.
     */
    private final void updateKitchen(int delta) {
        if (elapsedTime >= 1000) {
            if (elapsedTime < 61000) {
                if (!kitchenRunning) {
                    startKitchenRound();
                }
                timerText = GameCanvas.formatTime(61000 - elapsedTime);
            } else if (elapsedTime < 63000) {
                if (!kitchenEnding) {
                    endKitchenRound();
                }
            } else if (!kitchenFinished) {
                kitchenFinished = true;
                game.setKitchenKills((short) kills);
                if (kills >= 50) {
                    levelEndTimer = 0;
                    levelComplete = true;
                } else {
                    showGameOver();
                }
            }
        }
        invalidateHud();
    }

    /**
     * Switches every live type-87 prop to animation state 9 and reports the target count as the
     * number of such props times the debris count for type 87.
     */
    private final void startKitchenRound() {
        kitchenRunning = true;
        kitchenFinished = false;
        kitchenEnding = false;
        int count = countProps(87);
        for (int i = 0; i < count; i++) {
            getProp(87, i).setAnimState(9);
        }
        game.setKitchenTargets((short) (count * Widget.getDebrisCount(87)));
    }

    /**
     * Switches the type-87 props back to state 0. Below 50 kills, the player plays action 21.
     */
    private final void endKitchenRound() {
        kitchenEnding = true;
        kitchenRunning = false;
        int count = countProps(87);
        for (int i = 0; i < count; i++) {
            getProp(87, i).setAnimState(0);
        }
        if (kills < 50) {
            player.playAction(21);
        }
    }

    private void logStalactite(String message) {
    }

    /**
     * Runs every play tick on the falling level. It moves the stars, counts down the scroll and
     * hint timers, and attaches the player to a stalactite (a prop with flag 1024) or detaches
     * them.
     */
    private final void updateStalactites(int delta) {
        moveStars(delta);
        scrollTimeLeft -= delta;
        if (scrollTimeLeft < 0) {
            scrollTimeLeft = 0;
        }
        if (hintTimer >= 0) {
            hintTimer -= delta;
        }
        Fighter player = this.player;
        int playerState = player.getState();
        if (playerState != Fighter.DEAD && playerState != Fighter.DYING) {
            if (stalactite == null) {
                for (int i = 0; i != props.length; i++) {
                    Projectile prop = props[i];
                    if (prop.hasFlag(1024) && prop.isInUse() && player.isStandingOn(prop) && player.canGrab(prop)) {
                        boolean inFront;
                        // On the stalactite's near side for the player's facing (direction 2
                        // compares against the left edge of its box, other directions against the
                        // right edge), the player lands on it only when not jumping and above its
                        // bottom. From the far side the player climbs onto it. In both cases the
                        // search stops at the first candidate.
                        if (player.getDirection() == 2) {
                            inFront = player.getX() > prop.getX() + (prop.getBoxX() << 16);
                        } else {
                            inFront = player.getX() < prop.getX() + (prop.getBoxX() + prop.getBoxWidth() << 16);
                        }
                        if (inFront) {
                            int propBottom = prop.getY() + (prop.getBoxY() + prop.getBoxHeight() << 16);
                            if (playerState != Fighter.JUMP && player.getY() < propBottom) {
                                stalactite = prop;
                                player.land();
                                logStalactite("player landing on stalactite");
                            }
                        } else {
                            stalactite = prop;
                            player.climbOnto(prop);
                            logStalactite("player climbing up stalactite");
                        }
                        if (prop.getType() == 90 || prop.getType() == 89) {
                            prop.setAcceptFlags(8);
                        }
                        // Showing the hint icon for a prop type starts a 2000 blink. The checks
                        // against the current icon keep the timer from restarting while the same
                        // icon is shown.
                        if (getHintIcon() != 52 && prop.getType() == 90) {
                            setHintIcon(52);
                            hintTimer = 2000;
                            break;
                        }
                        if (getHintIcon() != 53 && prop.getType() == 89) {
                            setHintIcon(53);
                            hintTimer = 2000;
                        }
                        break;
                    }
                }
            } else if (playerState == Fighter.JUMP) {
                logStalactite("player jumping off stalactite");
                stalactite = null;
            } else if (!player.isStandingOn(stalactite)) {
                logStalactite("player moving off stalactite");
                stalactite = null;
            }
            // Pins the player's Y to the stalactite each tick, so the player rides it.
            if (stalactite != null) {
                player.setY(stalactite.getY());
            }
            return;
        }
    }

    /**
     * Drops the attachment when the stalactite under the player is removed, so the player's Y is
     * no longer pinned to it.
     */
    public final void onStalactiteRemoved(Widget widget) {
        if (stalactite == widget) {
            logStalactite("stalactite under player dead");
            stalactite = null;
        }
    }

    public final void registerActor(Widget widget) {
        if (stalactite == widget) {
            stalactite = null;
        }
    }

    /**
     * The dialog's fields can be written after the request, because the dialog state starts only
     * when the fade ends. The right action leaves for scene 1, and the left action restarts the
     * level.
     */
    public final void showGameOver() {
        requestState(13);
        dialogRightAction = 0;
        dialogLeftAction = 1;
        dialogMessage = 37;
        dialogTitle = 38;
    }

    public final void setStageDone(boolean stageDone) {
        this.stageDone = stageDone;
    }

    /**
     * Leaves early for the next stage when the map allows leaving the current one and the player's
     * pixel position is already inside the next stage. The last stage never exits this way.
     */
    private final void checkStageExit() {
        int lastStage = map.getStageCount() - 1;
        int px = player.getX() >> 16;
        int py = player.getY() >> 16;
        if (stageIndex < lastStage && map.canLeaveStage(stageIndex) && map.isInStage(stageIndex + 1, px, py)) {
            advanceStage();
        }
    }

    /**
     * Setting stageDone stops exit and goal checks from firing again while the stage's end
     * cutscene plays; finishCutscene then calls performAdvanceStage. Without an end cutscene, or
     * for the hidden character, the stage advances at once.
     */
    public void advanceStage() {
        log("advanceStage");
        stageDone = true;
        short endCutscene = map.getStageData()[stageIndex * 10 + 9];
        if (!game.isHiddenCharacter() && endCutscene != -1) {
            logEvent("starting end stage cutscene");
            startCutscene(endCutscene);
        } else {
            performAdvanceStage();
        }
    }

    /**
     * Moves to the next stage. Widgets whose stage mask leaves out the new stage are reset, and
     * spawns not already present from the previous stage are added. The stage's opening cutscene,
     * if any, is started, and the new position becomes the checkpoint.
     */
    public void performAdvanceStage() {
        log("performAdvanceStage");
        stageDone = false;
        stageIndex++;
        cleanUpStage();
        spawnStage(false);
        checkStageForCutscene();
        saveCheckpoint();
    }

    /**
     * Each unused trigger the player is inside is marked used before its effects run, so it fires
     * only once. A trigger can start a cutscene, show a tip, and advance the stage when it is the
     * goal trigger of a type-0 stage that is not the last.
     */
    private final void checkTriggers(int delta) {
        Fighter player = this.player;
        if (!player.isDying() && !player.isHurt() && !player.isInCutscene()) {
            for (int t = map.getTriggerCount() - 1; t >= 0; t--) {
                if (!map.isTriggerUsed(t) && isInTrigger(player, t)) {
                    short[] triggers = map.getTriggers();
                    int base = t * 7;
                    short cutsceneId = triggers[base + 6];
                    short tipId = triggers[base + 5];
                    short[] stages = map.getStageData();
                    int stageBase = stageIndex * 10;
                    short goalType = stages[stageBase + 6];
                    short goalTrigger = stages[stageBase + 7];
                    map.useTrigger(t);
                    // On level 0, cutscenes with an id other than 0 are treated as hints and play
                    // only with hints on; on other levels, trigger cutscenes always play. The
                    // hidden character never gets them.
                    if (cutsceneId != -1 && !game.isHiddenCharacter() && (!isFirstLevelCutscene(game.getSelectedLevel(), cutsceneId) || game.isHintsOn())) {
                        startCutscene(cutsceneId);
                    }
                    if (tipId != 0 && !game.isHiddenCharacter() && (!isHintTip(tipId) || game.isHintsOn())) {
                        showTip(tipId);
                    }
                    if (goalType == 0 && t == goalTrigger && stageIndex != map.getStageCount() - 1) {
                        advanceStage();
                    }
                }
            }
            return;
        }
    }

    /**
     * Returns true only for level 0 with a cutscene id other than 0.
     */
    private boolean isFirstLevelCutscene(int level, int cutsceneId) {
        if (level == 0) {
            return cutsceneId != 0;
        }
        return false;
    }

    private boolean isHintTip(int id) {
        return id == 104 || id == 106 || id == 108 || id == 110 || id == 111 || id == 112 || id == 114 || id == 116
                || id == 117;
    }

    /**
     * Trigger boxes are stored as left, top, right, bottom and turned into width and height for
     * the test. For example, 100, 50, 160, 90 becomes a 60 by 40 box at 100, 50.
     */
    public final boolean isInTrigger(Fighter fighter, int index) {
        short[] triggers = map.getTriggers();
        int base = index * 7;
        short top = triggers[base + 1];
        short left = triggers[base + 0];
        int height = triggers[base + 3] - top;
        if (fighter.intersects(left, top, triggers[base + 2] - left, height)) {
            return true;
        }
        return false;
    }

    /**
     * Draws the playfield below the HUD. First comes the background animation or a palette-0 fill,
     * then the star field on the falling level or the parallax layer elsewhere, then the
     * foreground map scrolled so that the camera point sits at the centre of the view. The
     * caller's clip is restored afterwards.
     */
    private void drawBackground(Graphics graphics) {
        FlagUtil backMap = this.backMap;
        FlagUtil map = this.map;
        int background = levelTable[game.getSelectedLevel()][7];
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 34, screenWidth, screenHeight);
        if (background != -1) {
            game.getCache().drawAnimation(graphics, background, 0, 0, 34);
        } else {
            game.getCache().applyPaletteColor(graphics, 0);
            graphics.fillRect(0, 34, screenWidth, screenHeight);
        }
        if (isFallingLevel(game.getSelectedLevel())) {
            drawStars(graphics);
        } else if (backMap != null) {
            backMap.setScrollX(FixedMath.mul(bgScaleX, cameraX) + bgOffsetX - (centerX << 16));
            backMap.setScrollY(FixedMath.mul(bgScaleY, cameraY) + bgOffsetY - (centerY << 16));
            backMap.paint(graphics);
        }
        map.setScrollX(cameraX - (centerX << 16));
        map.setScrollY(cameraY - (centerY << 16));
        map.paint(graphics);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Paints in two passes, in array order: first the back layer of widgets with flag 2, then
     * every visible widget. During a cutscene, the player and types 26, -6 and -18 are hidden
     * unless the cutscene shows the player. The second pass never paints the player in that state,
     * because drawCutscene paints it separately.
     */
    private void drawActors(Graphics graphics) {
        Widget[] actors = this.actors;
        int length = actors.length;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 34, screenWidth, screenHeight);
        for (int i = 0; i != length; i++) {
            Widget actor = actors[i];
            int type = actor.getType();
            if ((state != 4 || cutscene.showsPlayer() || actor != player && type != 26 && type != -6 && type != -18) && actor.isInUse() && actor.isVisible() && actor.hasFlag(2)) {
                actor.paintBackLayer(graphics);
            }
        }
        for (int i = 0; i < length; i++) {
            Widget actor = actors[i];
            int type = actor.getType();
            if ((state != 4 || actor != player && (type != 26 && type != -6 && type != -18 || cutscene.showsPlayer())) && actor.isInUse() && actor.isVisible()) {
                actor.paint(graphics);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void invalidateHud() {
        hudDirty = true;
    }

    /**
     * The HUD needs a repaint when it was invalidated, when health, ally health or lives changed
     * since the last paint, or while the bonus animation is showing.
     */
    private boolean isHudDirty() {
        if (!hudDirty && lastHealth == player.getHealth() && lastAllyHealth == allyHealth && lastLives == game.getLives() && !bonusShown) {
            return false;
        }
        return true;
    }

    /**
     * Pause, transition, a health flash, or a bonus forces a full redraw every frame. Otherwise,
     * only the parts whose remembered values differ are repainted. hudDirty is cleared only once a
     * fade has ended, so the HUD keeps being redrawn while the screen fades.
     */
    private void drawHud(Graphics graphics) {
        if (!paused && !transitionActive && healthFlashTime <= 0 && !bonusShown && !player.hasBonus()) {
            if (!isHudDirty()) {
                return;
            }
        } else {
            hudDirty = true;
        }
        if (hudDirty) {
            drawHudFrame(graphics);
        }
        // Player type -2 puts the player's lives and bar on the right; the ally bar and the
        // collected count then move to the left.
        boolean mirrored = getPlayerType() == -2;
        if (hudDirty || lastLives != game.getLives()) {
            drawLives(graphics, mirrored);
            lastLives = game.getLives();
        }
        if (hudDirty || lastHealth != player.getHealth()) {
            drawPlayerHealth(graphics, mirrored);
            lastHealth = player.getHealth();
        }
        if (isKitchenLevel(game.getSelectedLevel())) {
            drawKitchenHud(graphics);
        } else if (ally != null) {
            if (hudDirty || lastAllyHealth != allyHealth) {
                drawAllyHealth(graphics, !mirrored);
                drawCollectedCount(graphics, !mirrored, true);
                lastAllyHealth = allyHealth;
            }
        } else {
            drawCollectedCount(graphics, !mirrored, false);
        }
        if (hudDirty && game.isFadeDone()) {
            hudDirty = false;
        }
    }

    /**
     * When mirrored, the icons are drawn from the right edge going left. For example, with a width
     * of 240 and 12-pixel icons, they go at x 221, 208, 195.
     */
    private void drawLives(Graphics graphics, boolean mirrored) {
        AnimationResource cache = game.getCache();
        int spacing = 1;
        int margin = 6;
        int iconY = 6;
        int step = mirrored ? -1 : 1;
        int x = mirrored ? game.getWidth() - margin - 1 - lifeIconWidth : 7;
        int lives = game.getLives();
        for (int i = 0; i < lives; i++) {
            cache.drawAnimation(graphics, lifeIcon, 0, x, iconY);
            x += (lifeIconWidth + spacing) * step;
        }
    }

    /**
     * The bar fills one side of the HUD, beside the centre block. The fraction is health over
     * maximum in 16.16. While flashing, the bar changes colour when healthFlashTime modulo 200 is
     * above 80, for about 120 of every 200 units.
     */
    private void drawPlayerHealth(Graphics graphics, boolean mirrored) {
        int width = game.getWidth();
        int centerWidth = getHudCenterWidth();
        int sideWidth = width - centerWidth >> 1;
        int barY = 19;
        drawBar(graphics, mirrored ? (width + centerWidth >> 1) + 1 : 6, barY, sideWidth - 6, FixedMath.div(player.getHealth(), player.getMaxHealth()), healthFlashTime % 200 > 80, mirrored);
    }

    private void drawAllyHealth(Graphics graphics, boolean mirrored) {
        int width = game.getWidth();
        int centerWidth = getHudCenterWidth();
        int sideWidth = width - centerWidth >> 1;
        int barY = 19;
        drawBar(graphics, mirrored ? (width + centerWidth >> 1) + 1 : 6, barY, sideWidth - 6, FixedMath.div(allyHealth, allyMaxHealth), false, mirrored);
    }

    /**
     * Paints the whole HUD strip: the black fill, the tiled top and bottom borders, the corner
     * pieces, and the player portrait clipped to 28 rows starting at y 2. While the player has the
     * bonus, animation 400 is drawn over the portrait, and bonusShown keeps the HUD redrawing
     * until the bonus ends.
     */
    private void drawHudFrame(Graphics graphics) {
        AnimationResource cache = game.getCache();
        int width = game.getWidth();
        int frameTop = 1;
        cache.applyPaletteColor(graphics, 0);
        graphics.fillRect(0, 0, width, 34);
        int topTile = 401;
        int topTileWidth = cache.getFrameWidth(topTile, 0);
        for (int x = 0; x < width; x += topTileWidth) {
            cache.drawAnimation(graphics, topTile, 0, x, frameTop);
        }
        int bottomY = 34;
        int bottomTile = 402;
        int bottomTileWidth = cache.getFrameWidth(bottomTile, 0);
        for (int x = 0; x < width; x += bottomTileWidth) {
            cache.drawAnimation(graphics, bottomTile, 0, x, bottomY);
        }
        cache.drawAnimation(graphics, 403, 0, 0, 1);
        cache.drawAnimation(graphics, 404, 0, width, 1);
        cache.drawAnimation(graphics, 403, 0, 0, 1);
        cache.drawAnimation(graphics, 404, 0, width, 1);
        int labelTop = 1;
        int portraitWidth = cache.getFrameWidth(playerPortrait, 0);
        int portraitHeight = cache.getFrameHeight(playerPortrait, 0);
        int portraitX = width - portraitWidth >> 1;
        int portraitY = 0;
        cache.drawAnimation(graphics, 404, 0, portraitX - 1, 1);
        cache.drawAnimation(graphics, 403, 0, portraitX + portraitWidth + 1, 1);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipTop = 2;
        int clipInset = 4;
        int portraitOffset = 1;
        graphics.setClip(clipX, clipTop, clipWidth, 28);
        cache.drawAnimation(graphics, playerPortrait, 0, portraitX + (portraitWidth >> 1), portraitY + (portraitHeight >> 1) + 1);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        cache.applyPaletteColor(graphics, 0);
        graphics.drawRect(portraitX - 1, 1, portraitWidth + 1, portraitHeight - 4 + 1);
        if (player.hasBonus()) {
            if (!paused) {
                bonusShown = true;
                cache.drawAnimationById(graphics, 400, portraitX + (portraitWidth >> 1), portraitY + (portraitHeight >> 1));
            }
        } else {
            bonusShown = false;
        }
    }

    /**
     * Width of the portrait block in the middle of the HUD, made of both end pieces, the portrait
     * and 3 pixels of spacing. The side bars share what is left.
     */
    private int getHudCenterWidth() {
        AnimationResource cache = game.getCache();
        return cache.getFrameWidth(403, 0) + cache.getFrameWidth(404, 0) + cache.getFrameWidth(playerPortrait, 0) + 3;
    }

    /**
     * Draws a 10-pixel-high framed bar whose inner width is width - 6. The fill is the inner width
     * times the 16.16 fraction; for example, an inner width of 60 at half health fills 30 pixels.
     * When fromRight is set, the fill is anchored to the right edge. Flashing draws all fill rows
     * in palette colour 6.
     */
    private void drawBar(Graphics graphics, int x, int y, int width, int fraction, boolean flashing, boolean fromRight) {
        AnimationResource cache = game.getCache();
        int padX = 3;
        int padY = 3;
        int innerWidth = width - 6;
        graphics.setColor(0);
        graphics.fillRect(x, y, width, 10);
        cache.applyPaletteColor(graphics, 30);
        graphics.drawLine(x, y, x + width - 1, y);
        cache.applyPaletteColor(graphics, 32);
        graphics.drawLine(x, y + 1, x + width - 1, y + 1);
        cache.applyPaletteColor(graphics, 33);
        graphics.drawLine(x, y + 2, x + width - 1, y + 2);
        cache.applyPaletteColor(graphics, 31);
        graphics.drawLine(x, y + 1, x, y + 10 - 2);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + 10 - 2);
        graphics.drawLine(x, y + 10 - 1, x + width - 1, y + 10 - 1);
        int fill = FixedMath.mul(innerWidth << 16, fraction);
        int edgeColor = 34;
        int middleColor = 35;
        int lowerColor = 36;
        int bottomColor = 37;
        if (flashing) {
            bottomColor = 6;
            lowerColor = 6;
            middleColor = 6;
            edgeColor = 6;
        }
        if (fill > 0) {
            int fillWidth = fill >> 16;
            int fillX = x + padX + (fromRight ? innerWidth - fillWidth : 0);
            int rowY = y + padY;
            cache.applyPaletteColor(graphics, edgeColor);
            graphics.fillRect(fillX, rowY, fillWidth, 1);
            rowY++;
            cache.applyPaletteColor(graphics, middleColor);
            graphics.fillRect(fillX, rowY, fillWidth, 1);
            rowY++;
            cache.applyPaletteColor(graphics, edgeColor);
            graphics.fillRect(fillX, rowY, fillWidth, 1);
            rowY++;
            cache.applyPaletteColor(graphics, lowerColor);
            graphics.fillRect(fillX, rowY, fillWidth, 1);
            rowY++;
            cache.applyPaletteColor(graphics, bottomColor);
            graphics.fillRect(fillX, rowY, fillWidth, 1);
        }
    }

    /**
     * The kitchen HUD shows the kill count and the collected count on one side, and a timer box
     * under the portrait. During the ending phase, the timer blinks, showing only when elapsedTime
     * modulo 400 is above 200.
     */
    private void drawKitchenHud(Graphics graphics) {
        AnimationResource cache = game.getCache();
        int width = game.getWidth();
        int textX = width - 6 - ((width - getHudCenterWidth() >> 1) - 6 >> 1) + 17;
        int iconX = textX - 35;
        int topRow = 8;
        int bottomRow = 20;
        cache.drawAnimation(graphics, 43, 0, iconX, bottomRow);
        cache.drawAnimation(graphics, 51, 0, iconX, topRow);
        TextRenderer.drawText(killText, textX, 15, 24);
        TextRenderer.drawText(collectedText, textX, 3, 24);
        int padding = 3;
        int boxWidth = cache.getFrameWidth(playerPortrait, 0) + 6;
        int boxHeight = 13;
        int boxX = width - boxWidth >> 1;
        int boxY = 33;
        int timerX = boxX + (boxWidth >> 1);
        int timerY = 31;
        cache.applyPaletteColor(graphics, 0);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        cache.applyPaletteColor(graphics, 12);
        graphics.drawRect(boxX + 1, 34, boxWidth - 3, 10);
        if (!kitchenEnding || elapsedTime % 400 > 200) {
            TextRenderer.drawText(timerText, timerX, timerY, 17);
        }
    }

    /**
     * Centres the collected icon and text in the chosen side area. Compact mode moves them up to
     * row 8, so they fit above the ally health bar.
     */
    private void drawCollectedCount(Graphics graphics, boolean right, boolean compact) {
        AnimationResource cache = game.getCache();
        int width = game.getWidth();
        int sideWidth = (width - getHudCenterWidth() >> 1) - 6;
        int textX = (right ? width - 6 - (sideWidth >> 1) : 6 + (sideWidth >> 1)) + 17;
        int iconX = textX - 35;
        int y = compact ? 8 : 14;
        cache.drawAnimation(graphics, 51, 0, iconX, y);
        TextRenderer.drawText(collectedText, textX + 10, y - 4, 24);
    }

    /**
     * Centred under the HUD strip. The icon blinks with an 800 period, shown for the upper half of
     * each cycle, while hintTimer is positive.
     */
    private void drawHintIcon(Graphics graphics) {
        AnimationResource cache = game.getCache();
        int iconHeight = cache.getFrameHeight(hintIcon, 0);
        int x = game.getWidth() >> 1;
        int y = 34 + iconHeight;
        int blinkPeriod = 800;
        int blinkHalf = 400;
        if (hintTimer > 0 && stateTime % blinkPeriod > blinkHalf) {
            cache.drawAnimation(graphics, hintIcon, 0, x, y);
        }
    }

    public void startHealthFlash() {
        healthFlashTime = 1000;
    }

    public void setCameraFocus(Widget cameraFocus, int cameraFocusAxes) {
        this.cameraFocus = cameraFocus;
        this.cameraFocusAxes = cameraFocusAxes;
    }

    public Widget getCameraFocus() {
        return cameraFocus;
    }

    /**
     * Aims 32 pixels (2097152) above the player. With a camera focus, each enabled axis moves
     * halfway toward the focus, with the gap capped at three quarters of the view: a 240-wide view
     * caps it at 180 pixels, which shifts the target 90 pixels. Without a focus, the target leads
     * 35% of the screen width in the facing direction and moves down while the player looks down.
     */
    private void computeCameraTarget() {
        FlagUtil map = this.map;
        int lift = 2097152;
        Fighter player = this.player;
        int targetX = player.getX();
        int targetY = player.getY() - lift;
        if (cameraFocus != null) {
            if ((cameraFocusAxes & 1) != 0) {
                int dx = targetX - cameraFocus.getX();
                int limit = map.getViewWidth() * 3 << 14;
                if (dx > limit) {
                    dx = limit;
                } else if (dx < -limit) {
                    dx = -limit;
                }
                targetX -= dx >> 1;
            }
            if ((cameraFocusAxes & 2) != 0) {
                int dy = targetY - cameraFocus.getY();
                int limit = map.getViewHeight() * 3 << 14;
                if (dy > limit) {
                    dy = limit;
                } else if (dy < -limit) {
                    dy = -limit;
                }
                targetY -= dy >> 1;
            }
        } else {
            int lead = game.getWidth() * 35 / 100 << 16;
            targetX += player.getDirection() == 1 ? -lead : lead;
            // The look-down shift starts after 400 and reaches its full 30% of the view height at
            // 1150. For example, a lookDownTime of 775 gives half of it.
            int look = Math.min(lookDownTime - 400, 750);
            if (look > 0) {
                targetY += this.map.getViewHeight() * 3 / 10 * look / 750 << 16;
            }
        }
        cameraTargetX = targetX;
        // While the player is vertically locked, the old Y target is kept, so the camera does not
        // follow the player up or down.
        if (!player.isVerticalLocked()) {
            cameraTargetY = targetY;
        }
    }

    /**
     * How far the bottom curtain reaches past the 20-pixel bottom bar. setCamera and the cutscene
     * offset use this so the stage edge is not hidden under the bar.
     */
    private int getBottomCurtainExcess() {
        int excess = 0;
        if (isCurtainActive()) {
            int height = curtainHeight();
            if (height > 20) {
                excess += height - 20;
            }
        }
        return excess;
    }

    /**
     * How far the top curtain reaches past the 34-pixel HUD strip. For example, a 77-pixel curtain
     * gives 43 here and 57 at the bottom.
     */
    private int getTopCurtainExcess() {
        int excess = 0;
        if (isCurtainActive()) {
            int height = curtainHeight();
            if (height > 34) {
                excess += height - 34;
            }
        }
        return excess;
    }

    /**
     * Records the unclamped request and then clamps the camera centre so that the view stays
     * within the stage rectangle from stage data fields 0..3. The curtain excess lets the view
     * extend past the stage edges by the curtain's overlap. When the stage is narrower than the
     * view, the later clamp wins, so the camera rests at the right and bottom limits.
     */
    private void setCamera(int requestedX, int requestedY) {
        this.requestedCameraX = requestedX;
        requestedCameraY = requestedY;
        short[] stages = map.getStageData();
        int base = stageIndex * 10;
        int minX = stages[base + 0] << 16;
        int maxX = stages[base + 2] << 16;
        int minY = stages[base + 1] << 16;
        int maxY = stages[base + 3] << 16;
        // Blend the bounds from the previous stage during the first second of a new stage
        if (stageIndex > 0 && cameraBlendTime < 1000) {
            int previous = (stageIndex - 1) * 10;
            int previousMinX = stages[previous + 0] << 16;
            int previousMaxX = stages[previous + 2] << 16;
            int previousMinY = stages[previous + 1] << 16;
            int previousMaxY = stages[previous + 3] << 16;
            // The blend is a 16.16 fraction of elapsed blend time over 1000. Each bound moves
            // linearly from the previous stage's value to the current one.
            int blend = FixedMath.div(cameraBlendTime, 1000);
            int inverse = 65536 - blend;
            minX = FixedMath.mul(previousMinX, inverse) + FixedMath.mul(minX, blend);
            maxX = FixedMath.mul(previousMaxX, inverse) + FixedMath.mul(maxX, blend);
            minY = FixedMath.mul(previousMinY, inverse) + FixedMath.mul(minY, blend);
            maxY = FixedMath.mul(previousMaxY, inverse) + FixedMath.mul(maxY, blend);
        }
        int left = minX + (centerX << 16);
        int right = maxX - (centerX << 16);
        int top = minY + (centerY - getTopCurtainExcess() << 16);
        int bottom = maxY - (centerY - getBottomCurtainExcess() << 16);
        if (requestedX < left) {
            requestedX = left;
        }
        if (requestedX > right) {
            requestedX = right;
        }
        if (requestedY < top) {
            requestedY = top;
        }
        if (requestedY > bottom) {
            requestedY = bottom;
        }
        cameraX = requestedX;
        cameraY = requestedY;
    }

    /**
     * Jumps straight to the target with no motion. Setting the blend time to 1000 stops setCamera
     * from blending in the previous stage's bounds. The velocity is moved into lastCameraVel
     * before being zeroed, and look-down is reset.
     */
    private void snapCamera() {
        computeCameraTarget();
        cameraBlendTime = 1000;
        setCamera(cameraTargetX, cameraTargetY);
        lastCameraVelX = cameraVelX;
        lastCameraVelY = cameraVelY;
        cameraVelX = 0;
        cameraVelY = 0;
        lookDownTime = 0;
    }

    /**
     * Moves the camera toward the target on each axis. Moving the same way accelerates by 65 per
     * unit of delta; starting, or reversing, begins at 1966. Speed is capped at 13107 on X and
     * 26214 on Y (0.2 and 0.4 pixels per unit in 16.16). A step that would overshoot stops on the
     * target.
     */
    private void updateCamera(int delta) {
        int maxSpeedY = 26214;
        int maxSpeedX = 13107;
        int startSpeed = 1966;
        int acceleration = 65;
        int cameraX = this.cameraX;
        int cameraY = this.cameraY;
        if (player.isLookingDown()) {
            // Once looking down passes 1150, it jumps to 1550, so after the player stops looking
            // down, the camera holds the full shift for 400 before it starts returning.
            lookDownTime = Math.min(lookDownTime + delta, 1550);
            if (lookDownTime > 1150) {
                lookDownTime = 1550;
            }
        } else {
            lookDownTime = Math.max(lookDownTime - delta, 0);
        }
        computeCameraTarget();
        int dx = FixedMath.round(cameraTargetX - cameraX);
        int dy = FixedMath.round(cameraTargetY - cameraY);
        if (dx > 0 && lastCameraVelX > 0) {
            cameraVelX += acceleration * delta;
        } else if (dx > 0 && lastCameraVelX <= 0) {
            cameraVelX = startSpeed;
        } else if (dx < 0 && lastCameraVelX < 0) {
            cameraVelX -= acceleration * delta;
        } else if (dx < 0 && lastCameraVelX >= 0) {
            cameraVelX = -startSpeed;
        } else if (dx == 0 && lastCameraVelX > 0) {
            cameraVelX = -startSpeed;
        } else if (dx == 0 && lastCameraVelX < 0) {
            cameraVelX = startSpeed;
        }
        if (cameraVelX < -maxSpeedX) {
            cameraVelX = -maxSpeedX;
        }
        if (cameraVelX > maxSpeedX) {
            cameraVelX = maxSpeedX;
        }
        if (dy > 0 && lastCameraVelY > 0) {
            cameraVelY += acceleration * delta;
        } else if (dy > 0 && lastCameraVelY <= 0) {
            cameraVelY = startSpeed;
        } else if (dy < 0 && lastCameraVelY < 0) {
            cameraVelY -= acceleration * delta;
        } else if (dy < 0 && lastCameraVelY >= 0) {
            cameraVelY = -startSpeed;
        } else if (dy == 0 && lastCameraVelY > 0) {
            cameraVelY = -startSpeed;
        } else if (dy == 0 && lastCameraVelY < 0) {
            cameraVelY = startSpeed;
        }
        if (cameraVelY < -maxSpeedY) {
            cameraVelY = -maxSpeedY;
        }
        if (cameraVelY > maxSpeedY) {
            cameraVelY = maxSpeedY;
        }
        int nextX = cameraX + cameraVelX * delta;
        int nextY = cameraY + cameraVelY * delta;
        if (cameraVelX > 0 && nextX > cameraTargetX || cameraVelX < 0 && nextX < cameraTargetX) {
            nextX = cameraTargetX;
        }
        if (cameraVelY > 0 && nextY > cameraTargetY || cameraVelY < 0 && nextY < cameraTargetY) {
            nextY = cameraTargetY;
        }
        lastCameraVelX = cameraVelX;
        lastCameraVelY = cameraVelY;
        cameraBlendTime += delta;
        setCamera(nextX, nextY);
    }

    /**
     * Offset that turns a world pixel X into a screen X, with the camera in the middle of the
     * view. For example, a camera at 500 on a 240-wide screen gives 120 - 500 = -380.
     */
    public int getScreenOffsetX() {
        return 0 + (screenWidth >> 1) - (cameraX >> 16);
    }

    /**
     * Same as the X offset, plus the 34-pixel HUD strip above the playfield.
     */
    public int getScreenOffsetY() {
        return 34 + (screenHeight >> 1) - (cameraY >> 16);
    }

    public int toPixelsX(int x) {
        return x >> 16;
    }

    public int toPixelsY(int y) {
        return y >> 16;
    }

    /**
     * Each map layer paints into the playfield rectangle below the HUD.
     */
    private void setupMap(FlagUtil layer) {
        layer.setViewport(0, 34, screenWidth, screenHeight);
        layer.setTransparent(false);
    }

    public final Fighter findFighter(int type) {
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i].isInUse() && fighters[i].getType() == type) {
                return fighters[i];
            }
        }
        return null;
    }

    /**
     * getProp(type, i) returns the widget for indices 0 to this count minus 1, in array order.
     */
    public final int countProps(int type) {
        int count = 0;
        for (int i = 0; i < props.length; i++) {
            if (props[i].isInUse() && props[i].getType() == type) {
                count++;
            }
        }
        return count;
    }

    public final Projectile getProp(int type, int index) {
        int found = 0;
        for (int i = 0; i < props.length; i++) {
            if (props[i].isInUse() && props[i].getType() == type) {
                if (found == index) {
                    return props[i];
                }
                found++;
            }
        }
        return null;
    }

    public void log(String message) {
    }

    /**
     * Spawns the current stage's entries. Without reload, entries whose mask also includes the
     * previous stage are skipped, since they are still alive from that stage. Types 2 and 33, the
     * collectibles, are skipped when already collected. Items spawn whenever their mask includes
     * the stage. The stage's kill count and elapsed time start again at zero.
     */
    private void spawnStage(boolean reload) {
        cameraBlendTime = 0;
        int spawnCount = map.getSpawnCount();
        short[] spawns = map.getSpawns();
        int itemCount = map.getItemCount();
        short[] items = map.getItems();
        int stage = stageIndex;
        for (int i = 0; i < spawnCount; i++) {
            int base = i * 6;
            short stageMask = spawns[base + 5];
            // Bit n of a stage mask means stage n; for stage 2, the previous-stage test checks bit
            // 1 (value 2).
            boolean inPreviousStage = stage != 0 && (stageMask & 1 << stage - 1) != 0;
            if ((reload || !inPreviousStage) && (stageMask & 1 << stage) != 0) {
                short type = spawns[base + 0];
                if (type != 2 && type != 33 || !isCollected(i)) {
                    spawnFromTable(spawns, base, i);
                }
            }
        }
        for (int i = 0; i < itemCount; i++) {
            int base = i * 4;
            if ((items[base + 3] & 1 << stage) != 0) {
                spawnItem(items, base, -1);
            }
        }
        if (isTypeW(game.getSelectedLevel()) || isTypeV(game.getSelectedLevel())) {
            short[] stages = map.getStageData();
            int stageBase = stageIndex * 10;
            short stageX = stages[stageBase + 4];
            short stageY = stages[stageBase + 5];
            int facing = isTypeV(game.getSelectedLevel()) ? 1 : 2;
            player.respawn(stageX << 16, stageY << 16, player.getHealth(), (byte) facing);
        }
        kills = 0;
        elapsedTime = 0;
    }

    /**
     * Counts spawn entries of types 2 and 33 over the whole map, not just the current stage. This
     * total is what the collected arrays and the "n/total" text use.
     */
    public int countCollectibles() {
        int count = 0;
        int spawnCount = map.getSpawnCount();
        short[] spawns = map.getSpawns();
        for (int i = 0; i < spawnCount; i++) {
            short type = spawns[i * 6 + 0];
            if (type == 33 || type == 2) {
                count++;
            }
        }
        return count;
    }

    /**
     * Plays the stage's opening cutscene (stage data field 8) when it has one and the hidden
     * character is not in use. It returns true when it did, so callers do not also switch to play.
     */
    private boolean checkStageForCutscene() {
        log("checkStageForCutscene");
        short cutsceneId = map.getStageData()[stageIndex * 10 + 8];
        if (!game.isHiddenCharacter() && cutsceneId >= 0) {
            snapCamera();
            startCutscene(cutsceneId);
            return true;
        }
        return false;
    }

    /**
     * Frees every widget, other than the player, whose stage mask leaves out the new stage.
     * Widgets shared with the new stage stay where they are.
     */
    private final void cleanUpStage() {
        log("cleanUpStage");
        Widget[] actors = this.actors;
        for (int i = actors.length - 1; i >= 0; i--) {
            Widget actor = actors[i];
            if (actor != player && actor.isInUse() && (actor.getStageMask() & 1 << stageIndex) == 0) {
                actor.reset();
            }
        }
    }

    /**
     * Frees every widget except the player, drops the camera focus, and resets the map before a
     * full reload of the stage.
     */
    private final void clearLevel() {
        log("clearLevel");
        cameraFocus = null;
        Widget[] actors = this.actors;
        for (int i = actors.length - 1; i >= 0; i--) {
            Widget actor = actors[i];
            if (actor != player && actor.isInUse()) {
                actor.reset();
            }
        }
        map.reset();
    }

    private int findFreeSlot(Widget[] slots) {
        for (int i = 0; i < slots.length; i++) {
            if (!slots[i].isInUse()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the used fighter slot, or -1 when all 14 are busy. A fighter with flag 256 becomes
     * the tracked ally, with its current health as the maximum. New fighters are painted behind
     * the player.
     */
    public int spawnFighter(int type, int x, int y) {
        int slot = findFreeSlot(fighters);
        if (slot < 0) {
            logSpawn("no controllable slots left");
            return slot;
        }
        Fighter fighter = fighters[slot];
        fighter.setX(x);
        fighter.setY(y);
        fighter.setType(type);
        fighter.setSpawnIndex(-1);
        if (fighter.hasFlag(256)) {
            ally = fighter;
            allyHealth = fighter.getHealth();
            allyMaxHealth = allyHealth;
            invalidateHud();
        }
        moveBehindPlayer(fighter);
        return slot;
    }

    /**
     * Returns the prop slot, or -1 when all 32 are busy. Hit sparks (-6 and -29) go to the very
     * front. Other props go in front of the player with flag 32, to the very back with flag 64,
     * and behind the player otherwise. On level 0, the first type-33 spawn plays hint cutscene 8
     * once per restart when hints are on.
     */
    public final int spawnProp(int type, int x, int y) {
        int slot = findFreeSlot(props);
        if (slot < 0) {
            logSpawn("no static object slots left");
            return slot;
        }
        Projectile prop = props[slot];
        prop.setX(x);
        prop.setY(y);
        prop.setType(type);
        prop.setSpawnIndex(-1);
        if (prop.getType() != -6 && prop.getType() != -29) {
            if (prop.hasFlag(32)) {
                moveInFrontOfPlayer(prop);
            } else if (prop.hasFlag(64)) {
                sendToBack(prop);
            } else {
                moveBehindPlayer(prop);
            }
        } else {
            sendToFront(prop);
        }
        if (type == 33 && game.getSelectedLevel() == 0 && !hintCutsceneShown && !game.isHiddenCharacter() && game.isHintsOn()) {
            int cutsceneId = 8;
            startCutscene(cutsceneId);
            hintCutsceneShown = true;
        }
        return slot;
    }

    /**
     * Items become type-0 props that use the item type as their animation, and they are painted at
     * the back. The hidden character skips item types 4 to 8. Types 97 and 11 also add tile flag 4
     * to a row of 4 or 3 tiles centred on the item.
     */
    private void spawnItem(short[] items, int base, int index) {
        short type = items[base + 0];
        if (game.isHiddenCharacter() && (type == 4 || type == 5 || type == 6 || type == 7 || type == 8)) {
            return;
        }
        short x = items[base + 1];
        short y = items[base + 2];
        short stageMask = items[base + 3];
        int slot = findFreeSlot(props);
        if (slot < 0) {
            return;
        }
        Projectile prop = props[slot];
        prop.setX(x << 16);
        prop.setY(y << 16);
        prop.setStageMask(stageMask);
        prop.setType(0);
        prop.setSpawnIndex((short) index);
        prop.getSprite().select(type, true, true);
        if (type == 97 || type == 11) {
            int defaultWidth = 4;
            int tiles = type == 11 ? 3 : defaultWidth;
            FlagUtil map = this.map;
            // The run starts half its length to the left of the item's column. For example, with
            // 16-pixel tiles, x 100 is column 6, so a 4-tile run covers columns 4 to 7.
            int column = (x >> FlagUtil.tileShiftX()) - (tiles >> 1);
            int row = y >> FlagUtil.tileShiftY();
            for (int i = 0; i < tiles; i++) {
                int tile = map.getTileIndex(column + i, row);
                map.setTileFlags(tile, map.getTileFlags(tile) | 4);
            }
        }
        sendToBack(prop);
    }

    private void spawnFromTable(short[] table, int base, int index) {
        short type = table[base + 0];
        short x = table[base + 1];
        short y = table[base + 2];
        short variant = table[base + 3];
        Widget actor = spawn(type, x << 16, y << 16, table[base + 5], table[base + 4], index);
        GameCanvas.trace(actor != null, "Not enough free dyn-object spaces?");
        if (actor != null) {
            actor.setVariant(variant);
        }
    }

    private void logSpawn(String message) {
    }

    /**
     * Fighters and props are placed half a pixel (32768) into their start pixel. The spawn-table
     * fields are copied onto the new widget, and null is returned when the matching pool is full.
     */
    public Widget spawn(int type, int x, int y, int stageMask, int param, int index) {
        Widget actor;
        if (Widget.isFighterType(type)) {
            int slot = spawnFighter((byte) type, x + 32768, y + 32768);
            if (slot < 0) {
                return null;
            }
            actor = fighters[slot];
        } else {
            int slot = spawnProp((byte) type, x + 32768, y + 32768);
            if (slot < 0) {
                return null;
            }
            actor = props[slot];
        }
        actor.setStageMask(stageMask);
        actor.setTrigger(param);
        actor.setSpawnIndex((short) index);
        return actor;
    }

    public void spawnDebris(Projectile prop) {
        spawnDebris(prop, -1, -1);
    }

    /**
     * Shifts the debris origin by type: 10 pixels up, 8 up, or 16 up in 16.16, or down by kitchenY
     * for type 87. With an animation given, a full set of debris comes from each fire point of
     * that frame; otherwise one set comes from the origin.
     */
    public void spawnDebris(Projectile prop, int anim, int frame) {
        int x = prop.getX();
        int y = prop.getY();
        int type = prop.getType();
        byte debrisType = Widget.getDebrisType(type);
        byte debrisCount = Widget.getDebrisCount(type);
        switch (type) {
            case -8:
            case -7:
            case 27:
            case 28:
            case 29:
                y -= 655360;
                break;
            case 2:
                y -= 524288;
                break;
            case 75:
            case 89:
            case 90:
            case 91:
                y -= 1048576;
                break;
            case 87:
                y += kitchenY;
                break;
            default:
                break;
        }
        if (anim == -1) {
            spawnMany(x, y, debrisCount, debrisType);
        } else {
            int[] point = this.firePoint;
            AnimationResource cache = game.getCache();
            int pointCount = cache.countFirePoints(anim, frame);
            for (int i = 0; i != pointCount; i++) {
                cache.getFirePoint(point, anim, frame, i);
                spawnMany(x + (point[0] << 16), y + (point[1] << 16), debrisCount, debrisType);
            }
        }
    }

    /**
     * Each spawnProp call takes a new slot, so once the pool is full the remaining pieces are
     * dropped.
     */
    public void spawnMany(int x, int y, int count, int type) {
        for (int i = 0; i < count; i++) {
            spawnProp(type, x, y);
        }
    }

    /**
     * Opens a gap at the actor's slot. Everything from that slot up to the first free slot after
     * it moves up one place, and the free widget drops into the old slot. For example, with the
     * player at 13 and 16 free, 13, 14 and 15 move to 14, 15 and 16. It returns false when no slot
     * after it is free.
     */
    private boolean squeezeForward(Widget actor) {
        int slot = actor.getSlot();
        Widget[] actors = this.actors;
        int freeSlot = -1;
        for (int i = slot + 1; i < actors.length; i++) {
            if (!actors[i].isInUse()) {
                freeSlot = i;
                break;
            }
        }
        if (freeSlot == -1) {
            return false;
        }
        Widget free = actors[freeSlot];
        for (int i = freeSlot; i > slot; i--) {
            actors[i] = actors[i - 1];
            actors[i].setSlot(i);
        }
        actors[slot] = free;
        free.setSlot(slot);
        return true;
    }

    /**
     * Swaps the actor with the first free slot after the player. An actor already after the
     * player, or with no free slot available, stays where it is.
     */
    private void moveInFrontOfPlayer(Widget actor) {
        int playerSlot = player.getSlot();
        int slot = actor.getSlot();
        if (slot >= playerSlot) {
            return;
        }
        Widget[] actors = this.actors;
        for (int i = playerSlot + 1; i < actors.length; i++) {
            Widget other = actors[i];
            if (!other.isInUse()) {
                actors[i] = actor;
                actor.setSlot(i);
                other.setSlot(slot);
                actors[slot] = other;
                return;
            }
        }
    }

    /**
     * Swaps the actor with the nearest free slot before the player. When none is free, the player
     * is pushed forward to open a free slot at its old index, and the actor takes that slot.
     */
    private void moveBehindPlayer(Widget actor) {
        int playerSlot = player.getSlot();
        int slot = actor.getSlot();
        if (slot <= playerSlot) {
            return;
        }
        Widget[] actors = this.actors;
        for (int i = playerSlot - 1; i >= 0; i--) {
            Widget other = actors[i];
            if (!other.isInUse()) {
                actors[i] = actor;
                actor.setSlot(i);
                other.setSlot(slot);
                actors[slot] = other;
                return;
            }
        }
        GameCanvas.trace(squeezeForward(player), "Couldn't squeeze player forward!");
        if (!actors[playerSlot].isInUse()) {
            int actorSlot = actor.getSlot();
            Widget other = actors[playerSlot];
            actors[playerSlot] = actor;
            actor.setSlot(playerSlot);
            actors[actorSlot] = other;
            other.setSlot(actorSlot);
        }
    }

    /**
     * Puts the actor at slot 0. When slot 0 holds another live widget, every widget before the
     * first free slot (or the actor) moves up one place so slot 0 is freed. The actor's slot is
     * read again, since the shift may have moved it.
     */
    public void sendToBack(Widget actor) {
        int slot = actor.getSlot();
        if (slot == 0) {
            return;
        }
        Widget[] actors = this.actors;
        if (actors[0].isInUse()) {
            int free = 0;
            do {
                free++;
            } while (free < actors.length && actors[free].isInUse() && actors[free] != actor);
            GameCanvas.trace(!actors[free].isInUse() || actors[free] == actor, "no empty slots in sendToBack()");
            Widget other = actors[free];
            for (int i = free; i > 0; i--) {
                actors[i] = actors[i - 1];
                actors[i].setSlot(i);
            }
            actors[0] = other;
            actors[0].setSlot(0);
            slot = actor.getSlot();
        }
        GameCanvas.trace(!actors[0].isInUse() || actors[0] == actor, "shouldn't happen");
        Widget other = actors[0];
        actors[0] = actor;
        actor.setSlot(0);
        actors[slot] = other;
        other.setSlot(slot);
    }

    /**
     * Mirror of sendToBack: it frees the last slot by moving widgets down toward the nearest free
     * slot or the actor, then swaps the actor into it.
     */
    public void sendToFront(Widget actor) {
        Widget[] actors = this.actors;
        int last = actors.length - 1;
        int slot = actor.getSlot();
        if (slot == last) {
            return;
        }
        if (actors[last].isInUse()) {
            int free = last;
            while (--free >= 0 && actors[free].isInUse() && actors[free] != actor) {}
            GameCanvas.trace(!actors[free].isInUse() || actors[free] == actor, "no empty slots in sendToFront()");
            Widget other = actors[free];
            for (int i = free; i < last; i++) {
                actors[i] = actors[i + 1];
                actors[i].setSlot(i);
            }
            actors[last] = other;
            actors[last].setSlot(last);
            slot = actor.getSlot();
        }
        GameCanvas.trace(!actors[last].isInUse() || actors[last] == actor, "shouldn't happen");
        Widget other = actors[last];
        actors[last] = actor;
        actor.setSlot(last);
        actors[slot] = other;
        other.setSlot(slot);
    }

    /**
     * Once the level is complete, nothing else is checked until the 1000 wait has passed. After
     * that, state 8 is requested and the goal is evaluated again for this tick.
     */
    private void checkStageGoal(int delta) {
        int stage = stageIndex;
        int lastStage = map.getStageCount() - 1;
        if (levelComplete) {
            if (levelEndTimer < 1000) {
                levelEndTimer += delta;
                return;
            }
            changeState(8);
        }
        short[] stages = map.getStageData();
        int base = stage * 10;
        short goalType = stages[base + 6];
        boolean reached = false;
        // Goal types: 0 waits for the goal trigger to be used, 2 for a kill count, 3 for no live
        // fighter that is not harmless besides the player, and 4 for elapsedTime to reach the
        // stored value. Field 7 holds the trigger, count or time.
        switch (goalType) {
            case 0:
                {
                    short trigger = stages[base + 7];
                    if (map.isTriggerUsed(trigger)) {
                        reached = true;
                    }
                    break;
                }
            case 2:
                if (kills >= stages[base + 7]) {
                    reached = true;
                }
                break;
            case 3:
                {
                    boolean cleared = true;
                    for (int i = fighters.length - 1; i >= 0; i--) {
                        if (fighters[i] != player && !fighters[i].isHarmless() && fighters[i].isInUse()) {
                            cleared = false;
                            break;
                        }
                    }
                    if (cleared) {
                        reached = true;
                    }
                    break;
                }
            case 4:
                if (elapsedTime >= stages[base + 7]) {
                    reached = true;
                }
                break;
            default:
                break;
        }
        // A goal reached on the last stage with no end cutscene sets levelComplete. The early
        // return above then keeps levelEndTimer from being reset again while it counts.
        if (reached) {
            short endCutscene = stages[base + 9];
            if (!game.isHiddenCharacter() && endCutscene != -1) {
                logEvent("starting end-of-stage cutscene");
                startCutscene(endCutscene);
            } else if (stage == lastStage) {
                levelComplete = true;
                levelEndTimer = 0;
            } else {
                advanceStage();
            }
        }
    }

    /**
     * Stores the id in the first empty entry, or reuses the entry that already holds it, so
     * collecting the same id twice counts once. The HUD text is then refreshed.
     */
    public void markCollected(int id) {
        int i;
        for (i = 0; i < collected.length; i++) {
            short entry = collected[i];
            if (entry == -1 || entry == id) {
                break;
            }
        }
        collected[i] = (short) id;
        updateCollectedText();
    }

    private boolean isCollected(int id) {
        for (int i = 0; i < collected.length; i++) {
            if (collected[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds "count/total" for the HUD, for example "3/12", marks the HUD dirty, and returns the
     * count for the score.
     */
    private int updateCollectedText() {
        int count = 0;
        for (int i = 0; i < collected.length; i++) {
            if (collected[i] != -1) {
                count++;
            }
        }
        collectedText = TextBuffer.ofText(new StringBuffer().append(count).append("/").append(countCollectibles()).toString(), 0);
        hudDirty = true;
        return count;
    }

    /**
     * The menu is built once and kept. Each time it opens, the resume item is selected, and the
     * soft keys switch to the menu pair.
     */
    public void showPauseMenu() {
        System.out.println("showPauseMenu start");
        paused = true;
        if (pauseMenu == null) {
            short[] menu = MenuScreen.createMenu(10);
            MenuScreen.setupMenu(menu, 41);
            MenuScreen.appendMenuItem(menu, 42);
            MenuScreen.appendMenuItem(menu, 43);
            MenuScreen.appendMenuItem(menu, 25);
            MenuScreen.appendMenuItem(menu, 26);
            MenuScreen.appendMenuItem(menu, 46);
            pauseMenu = menu;
        }
        MenuScreen.selectCommand(pauseMenu, (short) 42);
        updateSoftKeys();
        System.out.println("showPauseMenu end");
    }

    /**
     * Writes nextState directly, because changeState would ignore 3 while play is already state 3.
     * The next tick then re-enters play, which forces a full HUD redraw and opens any curtain.
     */
    private void closePauseMenu() {
        paused = false;
        nextState = 3;
        updateSoftKeys();
        invalidateHud();
    }

    /**
     * While paused, the help, dialog and options states take all input. Otherwise, soft key 3
     * resumes, while soft key 5 or a confirm key runs the selected item; the up and down masks
     * move the selection.
     */
    private void handlePauseKey(int pressedKeys, int softKey) {
        GameCanvas game = this.game;
        if (state == 11) {
            handlePagerKeys(pressedKeys, softKey);
            return;
        }
        if (state == 13) {
            handleDialogKey(pressedKeys, softKey);
            return;
        }
        if (state == 12) {
            handleOptionsKey(pressedKeys, softKey);
            return;
        }
        if (softKey == 3) {
            game.clearAuxKey();
            closePauseMenu();
        }
        if (softKey == 5 || (pressedKeys & 0x1020) != 0) {
            game.clearAuxKey();
            game.clearKeys(4128);
            runPauseAction(MenuScreen.getSelectedCommand(pauseMenu));
        }
        if ((pressedKeys & 0x2004) != 0) {
            game.clearKeys(8196);
            MenuScreen.selectPrevious(pauseMenu);
        }
        if ((pressedKeys & 0x4100) != 0) {
            game.clearKeys(16640);
            MenuScreen.selectNext(pauseMenu);
        }
    }

    /**
     * Back returns to play. Select toggles the chosen setting, and the up and down keys move
     * through the menu.
     */
    private void handleOptionsKey(int pressedKeys, int softKey) {
        GameCanvas game = this.game;
        if (softKey == 3) {
            game.clearAuxKey();
            changeState(3);
        } else if (softKey != 5 && (pressedKeys & 0x1020) == 0) {
            if ((pressedKeys & 0x2004) != 0) {
                game.clearKeys(8196);
                MenuScreen.selectPrevious(optionsMenu);
            } else if ((pressedKeys & 0x4100) != 0) {
                game.clearKeys(16640);
                MenuScreen.selectNext(optionsMenu);
            }
        } else {
            game.clearAuxKey();
            game.clearKeys(4128);
            runOptionAction(MenuScreen.getSelectedCommand(optionsMenu));
        }
    }

    /**
     * Sound and vibration give immediate feedback when toggled, by playing sound 8 or vibrating
     * for 400.
     */
    private void runOptionAction(int item) {
        switch (item) {
            case 47:
                {
                    SoundPlayer sounds = game.getSoundPlayer();
                    sounds.setSoundEnabled(!sounds.isSoundEnabled());
                    sounds.playSound(8);
                    break;
                }
            case 48:
                game.setVibrateOn(!game.isVibrateOn());
                game.vibrate(400);
                break;
            case 49:
                game.setHintsOn(!game.isHintsOn());
                break;
            default:
                break;
        }
    }

    /**
     * Item 25 opens options, item 26 opens help, and item 42 resumes. Items 43 and 46 open a
     * confirm dialog whose right action returns to play; their left action restarts the level (43)
     * or leaves for scene 1 (46).
     */
    private void runPauseAction(int item) {
        switch (item) {
            case 25:
                changeState(12);
                break;
            case 26:
                changeState(11);
                break;
            case 42:
                closePauseMenu();
                break;
            case 43:
                changeState(13);
                dialogRightAction = 2;
                dialogLeftAction = 1;
                dialogMessage = 43;
                dialogTitle = 35;
                break;
            case 46:
                changeState(13);
                dialogRightAction = 2;
                dialogLeftAction = 0;
                dialogMessage = 33;
                dialogTitle = 36;
                break;
            default:
                break;
        }
    }

    private void logEvent(String message) {
    }

    /**
     * A cutscene asked for during another one is kept as pending and started when the curtain next
     * opens fully. Otherwise the player stops, and the camera runs from the last requested
     * position to the current target. The text is wrapped to the screen width minus 20 and minus
     * the portrait, and state 4 starts at once.
     */
    private void startCutscene(int cutsceneId) {
        if (state == 4) {
            this.pendingCutscene = cutsceneId;
        } else {
            player.stopMovement();
            waitingForKey = false;
            cutscene = map.createCutscene(cutsceneId);
            cutscene.setAnimations(game.getCache());
            cutscene.setSoundPlayer(game.getSoundPlayer());
            cutscene.setStart(requestedCameraX >> 16, requestedCameraY >> 16);
            computeCameraTarget();
            cutscene.setEnd(cameraTargetX >> 16, cameraTargetY >> 16);
            cutscene.setActive(true);
            cutsceneText = cutscene.getTextId();
            portrait.setPlaying(false);
            textPage = 0;
            int portraitId = cutscene.getPortrait();
            if (cutsceneText != -1) {
                int textWidth = game.getWidth() - 20;
                if (portraitId != -1) {
                    portrait.select(portraitId, true, true);
                    textWidth -= game.getCache().getFrameWidth(portraitId, 0);
                }
                game.loadString(cutsceneText, textWidth);
            }
            startCurtainIn();
            changeState(4);
            doStateTransition();
        }
    }

    /**
     * Advances the cutscene. Pauses without text, or at a higher speed, resume at once; otherwise
     * the soft keys switch once to a continue prompt. The portrait and the text follow the
     * cutscene, the camera follows the cutscene's camera, corrected for the curtains, and the
     * cutscene ends when it finishes or waits at its end.
     */
    private void updateCutscene(int delta) {
        portrait.tick(delta);
        CutscenePlayer cutscene = this.cutscene;
        cutscene.advance(delta);
        if (cutscene.isWaiting() && state == 4) {
            if (cutscene.getSpeed() <= 1 && cutsceneText != 0) {
                if (!waitingForKey) {
                    updateSoftKeys();
                    waitingForKey = true;
                }
            } else {
                cutscene.setSpeed(1);
                cutscene.resume();
            }
        }
        int portraitId = cutscene.getPortrait();
        if (!portrait.isPlaying() || portrait.getIndex() != portraitId) {
            if (portraitId == -1) {
                portrait.setPlaying(false);
            } else {
                portrait.select(portraitId, true, true);
            }
        }
        if (cutsceneText != cutscene.getTextId()) {
            cutsceneText = cutscene.getTextId();
            if (cutsceneText != -1) {
                int textWidth = game.getWidth() - 20;
                if (portraitId != -1) {
                    textWidth -= game.getCache().getFrameWidth(portraitId, 0);
                }
                game.loadString(cutsceneText, textWidth);
                textPage = 0;
                updateSoftKeys();
            }
        }
        cutscene.setVerticalOffset(getBottomCurtainExcess() - getTopCurtainExcess());
        int targetX = cutscene.getCameraX();
        int targetY = cutscene.getCameraY();
        cameraBlendTime += delta;
        setCamera(targetX << 16, targetY << 16);
        if ((cutscene.isFinished() || cutscene.isAtEnd() && cutscene.isWaiting()) && state == 4) {
            finishCutscene();
        }
    }

    /**
     * Opens the curtain. If this was the stage's end cutscene, the level finishes at once on the
     * last stage, and otherwise the stage advances. Any other cutscene returns to play with a full
     * HUD redraw.
     */
    private void finishCutscene() {
        startCurtainOut();
        short endCutscene = map.getStageData()[stageIndex * 10 + 9];
        if (cutscene.getId() == endCutscene) {
            int lastStage = map.getStageCount() - 1;
            if (stageIndex == lastStage) {
                logEvent("end of level cutscene");
                changeState(8);
                doStateTransition();
            } else {
                logEvent("end of stage cutscene");
                performAdvanceStage();
            }
        } else {
            changeState(3);
            hudDirty = true;
        }
    }

    private final boolean isCurtainDone() {
        return curtainTime >= curtainDuration;
    }

    private final boolean isCurtainActive() {
        return curtainActive;
    }

    /**
     * Draws the world clipped to the playfield, then the cutscene overlay shifted by the map's
     * scroll and viewport. The cutscene's fade is drawn as a grey rectangle: a fade of 64 gives
     * shade 191, drawn as 0xBFBFBF. The curtains come next, then a three-line text box once the
     * curtain is fully closed, and finally the footer in its own clip.
     */
    private void drawCutscene(Graphics graphics) {
        CutscenePlayer.log("renderCutscene");
        GameCanvas game = this.game;
        graphics.setClip(0, 34, game.getWidth(), game.getHeight() - 34 - 20);
        drawBackground(graphics);
        if (cutscene.showsActors()) {
            drawActors(graphics);
        }
        if (cutscene.showsPlayer()) {
            player.paint(graphics);
        }
        FlagUtil map = this.map;
        int offsetX = -(map.getScrollX() >> 16) + map.getViewX();
        int offsetY = -(map.getScrollY() >> 16) + map.getViewY();
        cutscene.paint(graphics, offsetX, offsetY);
        graphics.setClip(0, 0, game.getWidth(), game.getHeight() - 20);
        int fade = cutscene.getFade();
        if (fade > 0) {
            int shade = 255 - fade & 0xff;
            game.drawFadeRect(graphics, 0, 0, game.getWidth(), game.getHeight(), shade << 16 | shade << 8 | shade);
        }
        if (isCurtainActive()) {
            drawCurtains(graphics);
        }
        if (state == 4 && isCurtainDone() && cutscene.getTextId() != -1 && cutscene.getTextId() != 0) {
            int margin = 8;
            graphics.setColor(0);
            MenuScreen.drawFrame(graphics, margin, margin, game.getWidth() - 16, 61);
            int textLeft = 10;
            int halfLine = (TextRenderer.getFontHeight() >> 1) - 1;
            int rowY = 38;
            int textY = rowY + halfLine;
            int textX = game.getCenterX();
            if (portrait.isPlaying()) {
                AnimationResource cache = game.getCache();
                int portraitId = portrait.getIndex();
                int halfWidth = cache.getFrameWidth(portraitId, 0) >> 1;
                int portraitX;
                // The player's own portrait sits at the left of the text box and pushes the text
                // right. Any other portrait sits at the right and pushes the text left.
                if (portraitId == playerPortrait) {
                    portraitX = 8 + halfWidth;
                    textX += halfWidth;
                } else {
                    portraitX = game.getWidth() - 8 - halfWidth;
                    textX -= halfWidth;
                }
                portrait.draw(graphics, portraitX, rowY);
            }
            int lines = game.getTextLineCount() - textPage;
            if (lines > 3) {
                lines = 3;
            }
            game.drawStringSegment(graphics, 10, textX, textY, 3, textPage, lines);
        }
        graphics.setClip(0, game.getHeight() - 20, game.getWidth(), 20);
        drawFooter(graphics);
        graphics.setClip(0, 0, game.getWidth(), game.getHeight());
    }

    /**
     * Closes the curtain to 77 pixels over 500. Reversing a curtain that is opening starts from
     * 500 - curtainTime, so the height continues from where it was. For example, opening at time
     * 200 shows 47 pixels, and reversing gives time 300, about 46 pixels.
     */
    private void startCurtainIn() {
        logEvent("setCurtainIn");
        if (!curtainActive || curtainTo != 77) {
            if (curtainActive && curtainTo == 0) {
                curtainTime = 500 - curtainTime;
            } else {
                curtainTime = 0;
            }
            curtainDuration = 500;
            curtainFrom = 0;
            curtainTo = 77;
            curtainActive = true;
        }
    }

    /**
     * Opens a closing or closed curtain, again mirroring the time while it is still moving. An
     * inactive curtain, or one already opening, is left alone.
     */
    private void startCurtainOut() {
        logEvent("setCurtainOut");
        if (curtainActive && curtainTo != 0) {
            if (curtainTime < 500) {
                curtainTime = 500 - curtainTime;
            } else {
                curtainTime = 0;
            }
            curtainDuration = 500;
            curtainFrom = 77;
            curtainTo = 0;
            curtainActive = true;
        }
    }

    /**
     * Once an opening curtain finishes, it becomes inactive and starts any cutscene that was
     * waiting for it.
     */
    private void updateCurtain(int delta) {
        if (curtainActive && !isCurtainDone()) {
            curtainTime += delta;
            if (curtainTime >= curtainDuration) {
                curtainTime = curtainDuration;
                if (curtainTo == 0) {
                    curtainActive = false;
                    if (pendingCutscene != -1) {
                        startCutscene(pendingCutscene);
                        pendingCutscene = -1;
                    }
                }
            }
            return;
        }
    }

    private void drawCurtains(Graphics graphics) {
        int height = curtainHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, game.getWidth(), height);
        graphics.fillRect(0, game.getHeight() - height, game.getWidth(), height);
    }

    private void drawCurtainBottom(Graphics graphics) {
        int height = curtainHeight();
        graphics.setColor(0);
        graphics.fillRect(0, game.getHeight() - height, game.getWidth(), height);
    }

    /**
     * Interpolates between curtainFrom and curtainTo with a 16.16 progress fraction. Opening (77
     * to 0) shrinks from 77 to 0, and closing (0 to 77) grows from 0 to 77.
     */
    private int curtainHeight() {
        int progress = FixedMath.div(curtainTime, curtainDuration);
        int range = curtainFrom - curtainTo;
        int covered = progress * range >> 16;
        int height;
        if (range > 0) {
            height = range - covered;
        } else {
            int distance = -range;
            height = -covered;
        }
        return height;
    }

    /**
     * Wraps the tip text to the screen width minus 40, closes the curtain, and pauses play in
     * state 5 until the tip is dismissed.
     */
    private void showTip(int tipId) {
        int margin = 40;
        game.loadString(tipId, game.getWidth() - margin);
        startCurtainIn();
        changeState(5);
    }

    /**
     * The box appears only after the curtain has fully closed. It covers the top 77 rows and, when
     * a portrait is playing, shows it at the right.
     */
    private void drawTipBox(Graphics graphics) {
        if (!isCurtainDone()) {
            return;
        }
        int margin = 8;
        graphics.setColor(0);
        graphics.fillRect(0, 0, game.getWidth(), 77);
        MenuScreen.drawFrame(graphics, margin, margin, game.getWidth() - 16, 61);
        int textLeft = 18;
        int rowY = 38;
        int textX = game.getCenterX();
        if (portrait.isPlaying()) {
            textX -= game.getCache().getFrameWidth(portrait.getIndex(), 0) >> 1;
            portrait.draw(graphics, game.getWidth() - 10, rowY);
        }
        game.drawStringRange(graphics, 18, textX, rowY, 3);
    }

    private void buildOptionsMenu() {
        short[] menu = MenuScreen.createMenu(2);
        MenuScreen.setupMenu(menu, 25);
        MenuScreen.appendMenuItemWithFlag(menu, 47, true);
        MenuScreen.appendMenuItemWithFlag(menu, 49, true);
        optionsMenu = menu;
    }

    /**
     * Tiles animation 405 across the 20-pixel bottom bar, then draws the soft-key labels over it.
     */
    public void drawFooter(Graphics graphics) {
        AnimationResource cache = game.getCache();
        int width = game.getWidth();
        int height = game.getHeight();
        int tileWidth = cache.getFrameWidth(405, 0);
        for (int x = 0; x < width; x += tileWidth) {
            cache.drawAnimation(graphics, 405, 0, x, height - 20);
        }
        drawPanel(graphics);
    }

    /**
     * Each soft key that has a label gets a box sized to its text plus 4 pixels, with cap pieces
     * on both sides: the left key starts after the left cap, and the right key ends before the
     * right cap. The fill below the 3-pixel stripe is footerHeight - 3 high.
     */
    public void drawPanel(Graphics graphics) {
        AnimationResource cache = game.getCache();
        int width = game.getWidth();
        int height = game.getHeight();
        int footerHeight = cache.getFrameHeight(405, 0);
        int borderTop = 1;
        int textPadding = 2;
        int borderBottom = 1;
        int noLabel = -1;
        int stripeHeight = 3;
        int borderSide = 1;
        int leftLabel = game.mapSoftKey(game.getLeftSoftKey());
        int rightLabel = game.mapSoftKey(game.getRightSoftKey());
        int leftCapId = 407;
        int rightCapId = 407;
        int leftCapWidth = cache.getFrameWidth(leftCapId, 0);
        int rightCapWidth = cache.getFrameWidth(rightCapId, 0);
        if (leftLabel != noLabel) {
            int textWidth = game.getStringWidth(leftLabel) + 4;
            int boxWidth = textWidth + 2;
            int boxX = leftCapWidth;
            cache.drawAnimation(graphics, 407, 0, 0, height - 20);
            cache.drawAnimation(graphics, 407, 0, leftCapWidth + boxWidth, height - 20);
            cache.applyPaletteColor(graphics, 0);
            graphics.fillRect(boxX, height - 20 + 1, boxWidth, footerHeight - 1);
            cache.applyPaletteColor(graphics, 45);
            graphics.fillRect(boxX + 1, height - 20 + 1 + 3, textWidth, footerHeight - 1 - -1 - 3);
            cache.applyPaletteColor(graphics, 46);
            graphics.fillRect(boxX + 1, height - 20 + 1, textWidth, stripeHeight);
            game.drawTextById(graphics, leftLabel, boxX + (textWidth >> 1), height - 20 + 1 + 1, 17);
        }
        if (rightLabel != noLabel) {
            int textWidth = game.getStringWidth(rightLabel) + 4;
            int boxWidth = textWidth + 2;
            int boxX = width - leftCapWidth - boxWidth;
            cache.drawAnimation(graphics, 407, 0, width - leftCapWidth - boxWidth - rightCapWidth, height - 20);
            cache.drawAnimation(graphics, 407, 0, width - leftCapWidth, height - 20);
            cache.applyPaletteColor(graphics, 0);
            graphics.fillRect(boxX, height - 20 + 1, boxWidth, footerHeight - 1);
            cache.applyPaletteColor(graphics, 45);
            graphics.fillRect(boxX + 1, height - 20 + 1 + 3, textWidth, footerHeight - 1 - -1 - 3);
            cache.applyPaletteColor(graphics, 46);
            graphics.fillRect(boxX + 1, height - 20 + 1, textWidth, stripeHeight);
            game.drawTextById(graphics, rightLabel, boxX + (textWidth >> 1), height - 20 + 1 + 1, 17);
        }
    }
}
