/*
 * Runs a side-scrolling platform game on a 128x128 screen. run() keeps requesting repaints, and
 * each paint in game state moves the player and the camera, then draws the scene, which also
 * advances mobs, shots, beams, particles, dialogs and collisions. The map is a 128x17 grid of tile
 * bytes from a level resource; a 160x160 buffer holds a 10x10 window of tiles and is shifted one
 * tile at a time as the camera scrolls. Objects such as emitters, beams, switches, mobs, flyers,
 * bonuses and checkpoints come from a second data resource. At set levels a cutscene script runs
 * from a frame counter and a timeline table instead of normal play. Most state sits in fields
 * shared across these methods, and a loading flag must be set before a level change so that
 * painting and keys stay idle while arrays are null.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Is both the canvas and the Runnable behind its own repaint loop: run() asks for repaints,
 * paint() performs one game step, and several static fields are shared with MenuScreens and
 * Midlet.
 */
public final class GameScreen
extends FullCanvas
implements Runnable {
    // 160x160 tile buffer that is scrolled under the 128x128 screen
    private static Image frameBuffer;
    private static Graphics frameGraphics;
    /**
     * scrollTilesLeft moves the frame buffer one tile to the right through this 16-pixel-wide
     * strip. It copies one column at a time, starting at the right edge, so each source column is
     * read before it is overwritten.
     */
    private static Image columnBuffer;
    private static Graphics columnGraphics;
    /**
     * Plays the same role as columnBuffer, but for vertical shifts in scrollTilesUp: rows are
     * copied one at a time from the bottom up.
     */
    private static Image rowBuffer;
    private static Graphics rowGraphics;
    /**
     * Map column of the tile at the frame buffer's left edge. loadLevel clamps it to 0..117, and
     * scrollRight stops advancing it once tileX + 10 reaches 128.
     */
    private static int tileX = 5;
    /**
     * Map row of the tile at the frame buffer's top edge. scrollDown stops once tileY + 10 reaches
     * 17, which matches the 2176-byte map divided into 128 columns.
     */
    private static int tileY;
    /**
     * Map tiles stored row-major, 17 rows of 128 bytes, indexed by (row << 7) + column. readLevel
     * turns bytes 57..127 into 0 and keeps negative byte values.
     */
    private static byte[] levelData;
    private static Image tileSheet;
    private static Image playerSheet;
    /**
     * Frame table that matches playerSheet. loadLevel and loadLevelSprites set it to hsRects on
     * levels 7..10 and to playerRects otherwise. loadScriptAssets clears it during cutscenes.
     */
    private static int[][] playerFrames;
    private static Image solSheet;
    private static Image koSheet;
    private static Image mumSheet;
    private static Image spriteSheet;
    private static Image iconSheet;
    private static Image vSheet;
    private static Image hSheet;
    public static Image azSheet;
    private static Image cHSheet;
    private static Image effectSheet;
    public static Image rSheet;
    private static Image heartSheet;
    /**
     * loadAssets fills this only while MenuScreens.screen is 0, and clearImages clears it together
     * with cachedImage.
     */
    public static Image imageCache;
    public static Image gLSheet;
    public static Image cachedImage = imageCache;
    /**
     * Player frames as {x, y, width, height} on the sheet. A frame is picked by the state's first
     * frame from animRules plus animFrame >> 1. checkCollisions always uses entry 0 (17x31) as the
     * player's hit box.
     */
    private static final int[][] playerRects = {{0, 1, 17, 31}, {18, 0, 10, 32}, {28, 1, 19, 31}, {18, 0, 11, 32},
            {47, 0, 18, 32}, {47, 0, 18, 32}, {47, 0, 18, 32}, {65, 1, 18, 31}, {83, 3, 18, 29}, {18, 0, 10, 32},
            {119, 1, 16, 31}, {18, 0, 10, 32}, {101, 2, 18, 30}};
    /**
     * Frames in the same order as playerRects, for the taller sheet used on levels 7..10. fire
     * raises shots to 25 pixels above the feet there, instead of 20.
     */
    private static final int[][] hsRects = {{0, 1, 20, 35}, {20, 0, 9, 36}, {29, 1, 20, 35}, {20, 0, 9, 36},
            {49, 0, 20, 36}, {49, 0, 20, 36}, {49, 0, 20, 36}, {69, 4, 12, 32}, {81, 7, 18, 29}, {20, 0, 9, 36},
            {119, 1, 20, 35}, {20, 0, 9, 36}, {99, 1, 20, 35}};
    /**
     * Flyer frames. A live flyer cycles through entries 0, 1 and 2, and a dead flyer that has
     * reached the ground keeps the last one.
     */
    private final int[][] flyerRects = {{0, 0, 23, 16}, {23, 0, 17, 16}, {40, 7, 18, 9}};
    /**
     * Switch sprites. drawSwitches draws entry i for unsolved switch i and entry i + 3 once that
     * switch is solved.
     */
    private final int[][] enemyRects;
    /**
     * Bonus sprites indexed by bonus type 0..3. handleInteract uses entry 0's size as the pickup
     * box for every type.
     */
    private final int[][] bonusRects;
    /**
     * HUD icons. drawHud draws entry 0 beside the coin count, entry 1 while shielded and entry 3
     * while boosted.
     */
    private final int[][] hudRects;
    /**
     * Shot sprites indexed by shotPower: 0 for a plain shot and 1 for a shot powered by a coin.
     */
    private final int[][] bulletRects;
    /**
     * Shot sprites used instead of bulletRects on levels 7..10.
     */
    private final int[][] altBulletRects;
    /**
     * Cutscene actor frames. drawScript draws actor types 0, 1 and 2 with entries 1, 0 and 2, and
     * type 4 with entry 3.
     */
    private final int[][] cHRects;
    private final int[] particleRect;
    /**
     * Horizontal draw offsets added to the player's screen x, indexed by the frame number, plus 16
     * when flipped. Example: frame 5 facing right adds 4; facing left it reads index 21 and adds
     * -4.
     */
    private final int[] moveTimings;
    // per player state: first frame, frame count, loops, state to switch to when done
    private static final int[][] animRules = {{1, 1, 0, -1}, {0, 4, 1, -1}, {4, 3, 0, 0}, {7, 1, 0, -1}, {8, 1, 0, -1},
            {9, 4, 1, -1}};
    /**
     * System face, bold, small size in MIDP Font terms. Used for HUD numbers and for full-screen
     * captions.
     */
    public static final Font boldFont = Font.getFont(0, 1, 8);
    public static final Font plainFont = Font.getFont(0, 0, 8);
    public static Midlet midlet;
    /**
     * Selects what paint does: 0 hands painting to MenuScreens, 1 runs and draws the game.
     */
    private static int state = 0;
    /**
     * Screen offset of the frame buffer. The scroll methods keep it between -32 and 0 and reset it
     * to -16 after each tile shift, so the 160-pixel buffer always covers the 128-pixel screen.
     */
    private int scrollX;
    private int scrollY;
    private final int[][] stRects;
    private final int[][] solRects;
    private final int[][] egMRects;
    /**
     * Frame table for type 1 mobs, chosen to match solSheet by level. Collision sizes still come
     * from solRectSets, not from this table.
     */
    private int[][] activeSolRects;
    /**
     * Horizontal draw offsets for type 1 mobs, indexed by animation frame plus 8 when drawn
     * flipped. Example: frame 5 facing right shifts 3 pixels; facing left it reads index 13 and
     * shifts -3.
     */
    private final int[] bobOffsets;
    private final int[][] koRects;
    private final int[][] mummyRects;
    /**
     * Indexed by mobType (0, 1, 2). checkCollisions takes frame 0's width and height from here as
     * the mob's hit box, whatever sheet is loaded.
     */
    private final int[][][] solRectSets;
    /**
     * Portrait frames. drawHud indexes this by hudPortrait (0..2) and drawDialog by
     * dialogAvatarPose (0..7, from the timeline).
     */
    private static final int[][] portraitRects = {{18, 0, 18, 17}, {0, 0, 18, 18}, {18, 36, 20, 20}, {0, 60, 19, 20},
            {19, 56, 17, 23}, {0, 40, 18, 19}, {0, 18, 17, 22}, {0, 80, 25, 24}};
    /**
     * Set to 0 for left, 1 for right and 4 for none by the keys. It also indexes stepsHorizontal
     * to choose where the camera keeps the player.
     */
    private int moveDirection;
    /**
     * Vertical pose: 4 on the ground, 5 rising in a jump, 6 falling. It also indexes stepsVertical
     * for the camera target.
     */
    private int facingPose;
    /**
     * World position of the player's feet, centred horizontally. Hit boxes extend half a frame
     * width to each side and upward from playerY.
     */
    private int playerX;
    private int playerY;
    /**
     * Counts animation ticks at twice the frame rate, so each frame shows for two ticks and the
     * frame index is animFrame >> 1.
     */
    private int animFrame;
    /**
     * 1 when the player faces left. It selects the mirrored sprite, the shot direction and the
     * direction of beam knockback.
     */
    private int flipped;
    /**
     * Row of animRules in use. Walking keys set 1, fire sets 2, jump keys set 3, falling sets 4,
     * moving on a slope sets 5, and idle is 0.
     */
    private int playerState;
    private boolean playerVisible;
    /**
     * Pixels per tick for walking. movePlayer resets it to 7 each tick, or 9 while boostTimer
     * runs, so the initial 8 is overwritten.
     */
    private static int moveSpeed = 8;
    /**
     * True while the player rides a slope tile. Gravity is skipped and horizontal keys move 3
     * pixels diagonally instead of walking.
     */
    private boolean climbingMode;
    /**
     * Set to 24 by a jump key and lowered by 2 each tick; the player rises jumpTimer >> 2 pixels
     * per tick. Trace: 22, 20, ..., 2 gives rises of 5, 5, 4, 4, 3, 3, 2, 2, 1, 1 and 0, so 30
     * pixels in total.
     */
    private int jumpTimer;
    /**
     * Fall speed in quarter pixels: the drop per tick is fallSpeed >> 2, capped at 48, which is 12
     * pixels. It is reset to 4 on landing and held at 8 while climbing.
     */
    private int fallSpeed;
    /**
     * Ticks of faster walking left after a type 3 bonus, which sets it to 256.
     */
    private int boostTimer;
    /**
     * A type 0 bonus adds 5, and each shot fired while it is positive spends one to become a
     * powered shot. It is saved with the progress.
     */
    private int coinsCollected;
    /**
     * Set to 96 by a type 1 bonus. While it is positive, drawScene freezes mobs, shots, beams,
     * emitters and particles, lowering the timer instead, and checkCollisions skips beam hits.
     */
    private int shieldTimer;
    /**
     * Starts at 5 and goes down by one per hurtPlayer. applyBonus caps healing at 5, and
     * movePlayer marks the player dead once it reaches 0 on the ground.
     */
    private int livesLeft;
    private boolean playerDead;
    private final short[] stepsHorizontal;
    private final short[] stepsVertical;
    /**
     * Three shot slots; an x of -100 marks a free slot. drawShots moves the shots and frees them,
     * and fire claims the first free slot.
     */
    private final int[] shotX;
    private final int[] shotY;
    private final int[] shotVelX;
    /**
     * 0 or 1 per shot. It adds to the damage dealt (1 + shotPower) and picks the sprite in
     * drawShot.
     */
    private final int[] shotPower;
    /**
     * Per-mob frame index into the mob's rect table: 0..3 while walking and 4..7 while touching
     * the player, as set by animateMob.
     */
    private int[] animFrames;
    private int[] animTimings;
    /**
     * Particle emitters. Each fires one particle every 31 ticks from its position, in the
     * direction read with it.
     */
    private int[] enemyX;
    private int[] enemyY;
    /**
     * 1 sends an emitter's particles rightward; any other value sends them leftward.
     */
    private int[] enemyDirections;
    private int[] enemyTimers;
    /**
     * Thirty particle slots; an x of -100 marks a free slot. emitParticle fills them, and
     * moveParticles and checkCollisions free them.
     */
    private final int[] particleX;
    private final int[] particleY;
    private final int[] particleDirections;
    private int[] pickupX;
    private int[] pickupY;
    private int[] lampX;
    private int[] lampY;
    private int[] movingX1;
    private int[] movingY1;
    private int[] movingX2;
    private int[] movingY2;
    private int[] movingTimers;
    /**
     * Beams from (beamX, beamY) to (beamEndX, beamEndY). Each is active for 30 of every 61 ticks,
     * on a phase that readLevel randomises.
     */
    private int[] beamX;
    private int[] beamY;
    private int[] beamEndX;
    private int[] beamEndY;
    private int[] beamActive;
    private int[] beamTimers;
    /**
     * Switch positions. The gate arrays, switchState and gateHeight share the same index, so
     * switch i opens gate i.
     */
    private int[] switchX;
    private int[] switchY;
    private int[] gateX;
    private int[] gateY;
    /**
     * Starts at 64 for each gate and drops one pixel per tick while the gate opens. It is the
     * height of both the drawn rectangle and the blocking box.
     */
    private int[] gateHeight;
    /**
     * 0 until used, 1 while its gate is opening, 2 once solved. A solved switch draws its second
     * sprite and ignores the interact key.
     */
    private int[] switchState;
    private int panSwitch;
    /**
     * Mobs patrol between mobMinX and mobMaxX at 2 pixels per tick, starting at mobMinX.
     */
    private int[] mobX;
    private int[] mobY;
    private int[] mobMinX;
    private int[] mobStartY;
    private int[] mobMaxX;
    private int[] mobParam;
    /**
     * Mob kinds 0, 1 and 2. Type 0 cannot be shot, type 2 has 20 health, a health bar, and turns
     * toward the player. readLevel turns type 1 into type 0 on level 12.
     */
    private int[] mobType;
    /**
     * 0 while a mob walks right and unmirrored, 1 while it walks left and is drawn flipped.
     */
    private int[] mobFacing;
    /**
     * Set to 1 by checkCollisions for a tick when the mob touches the player. The mob stands still
     * and shows its 4..7 frames; animateMob clears the flag again.
     */
    private int[] mobHit;
    private int[] mobHealth;
    /**
     * Flyers bounce inside the box from flyerMinX/flyerMinY to flyerRight/flyerMaxY at 4 pixels
     * per axis per tick until their health runs out.
     */
    private int[] flyerX;
    private int[] flyerY;
    private int[] flyerMinX;
    private int[] flyerMinY;
    private int[] flyerRight;
    private int[] flyerDataY;
    private int[] flyerDataX;
    private int[] flyerBottom;
    private int[] flyerMaxX;
    private int[] flyerMaxY;
    private int[] flyerDx;
    private int[] flyerDy;
    private int[] flyerHealth;
    /**
     * Bonuses. handleInteract collects one by moving its x to -100, and drawBonuses still draws it
     * there, off the left of the screen.
     */
    private int[] bonusX;
    private int[] bonusY;
    private int[] bonusTypes;
    /**
     * World position of the boss sprite drawn in cutscenes. -100 means none; readLevel or
     * startScript sets a real position.
     */
    private int bossX;
    private int bossY;
    private boolean bossVisible;
    /**
     * -100 when no dialog shows. Otherwise it counts up each tick until it reaches
     * dialogCharTimer, then goes back to -100.
     */
    private int dialogTimer;
    /**
     * How many ticks the current dialog stays up: 30 for gameplay dialogs, or the duration given
     * by the timeline row.
     */
    private int dialogCharTimer;
    /**
     * Index of the first of the two text lines shown; the second line is the next index.
     */
    private int dialogFrame;
    /**
     * 0 draws the dialog box at the top of the screen, 1 at the bottom. During play updateDialog
     * sets it from the player's position; in scripts the timeline sets it.
     */
    private int dialogSide;
    /**
     * Portrait drawn beside script dialogs, as an index into portraitRects.
     */
    private int dialogAvatarPose;
    /**
     * Written to and read from the settings record store by saveSettings and loadSettings.
     */
    public static boolean soundOn = false;
    /** The renderer MenuScreens draws its texts with. */
    public static final TextRenderer font = BitmapFont.getOrCreate("/yl10.png").createRenderer();
    /**
     * soundShoot plays while a gate opens, soundHit when the player fires, soundPickup on a bonus,
     * soundLose when the player is hurt and soundKill when a shot hits.
     */
    public static SoundPlayer soundShoot = new SoundPlayer(SoundPlayer.coinData);
    public static SoundPlayer soundHit = new SoundPlayer(SoundPlayer.clickAltData);
    public static SoundPlayer soundPickup = new SoundPlayer(SoundPlayer.gameOverData);
    public static SoundPlayer soundLose = new SoundPlayer(SoundPlayer.clickData);
    public static SoundPlayer soundKill = new SoundPlayer(SoundPlayer.hitData);
    /**
     * Created again by each loadAssets and cleared by clearImages.
     */
    public static SoundPlayer soundBonus;
    /**
     * When false, loadLevel keeps the loaded map and objects instead of reading them again, and
     * skips resumeGame. loadLevel sets it back to true at its end.
     */
    private static boolean reloadAssets = true;
    public static boolean gameRunning = false;
    /**
     * 0 before play starts. nextLevel raises it by one, and its range picks tiles, sprites, sky
     * colour, scripts and HUD portrait.
     */
    public static int currentLevel = 0;
    /**
     * Index into skyColors: 0 on levels 1, 2 and 11 or more, 1 on levels 3..6, 2 on levels 7..10.
     * Level 2's beams are drawn blue instead of red.
     */
    private static int backgroundColor = 0;
    // cutscene steps: frame, action (0 = dialog), then dialog or action arguments
    private final short[][] subtitleStepsTimeline;
    /**
     * Length in frames of each script, indexed by subtitleLevelOffset. drawScript shows a black
     * title card for the first and the last 20 frames of each.
     */
    private final int[] subtitleLevelDurations;
    /**
     * Index of the running script, 0..6. It selects its duration, its actors in levelScripts and
     * its rows in the timeline.
     */
    private int subtitleLevelOffset;
    /**
     * Frame counter of the running script, raised once per drawScript call.
     */
    private int subtitleFrame;
    /**
     * True while a script runs. drawScene then draws only the background and the script, and most
     * keys are ignored.
     */
    private boolean subtitleLevel;
    private int[] markerX;
    private int[] markerY;
    /**
     * Checkpoints. Touching one on level 2, 6 or 10 starts script 1, 3 or 5, and the end of those
     * scripts loads the next level.
     */
    private int[] checkpointX;
    private int[] checkpointY;
    /**
     * Script actors, rebuilt by startScript from levelScripts with positions relative to the
     * player.
     */
    private int[] actorX;
    private int[] actorY;
    private int[] actorTypes;
    private boolean[] actorVisible;
    private int[] actorMirrored;
    // cutscene actors, five values each: x offset, y offset, type, visible, mirrored
    private final int[][] levelScripts;
    /**
     * Script s owns timeline rows from scriptStartSteps[s] up to, but not including,
     * scriptStartSteps[s + 1]. That is why there are eight entries for seven scripts.
     */
    private final short[] scriptStartSteps;
    /**
     * True while assets load or a level change is pending. paint then draws only the loading
     * caption, and keys are ignored. Every nextLevel call is made with it already set.
     */
    private static boolean loading = false;
    /**
     * 37 + 35 = 72. updateDialog compares the player's screen y with this, 5 pixels to either
     * side, to choose the side of the dialog box.
     */
    public static final int centerY = 37 + hsRects[0][3];
    /**
     * True while the camera pans. followX clears it once the followed point is within screen x
     * 54..74, and horizontal scrolling clears it at the map edge.
     */
    private boolean cameraMoving;
    /**
     * Counts 30 frames of the game over caption before drawGameOver returns to the menu.
     */
    private int gameOverTimer;
    private int hudPortrait;
    private final int[] gateColors;
    /**
     * drawShots raises it up to 7, and fire needs 7. So shots come at most every seven drawn
     * ticks, and the count stops while shots are frozen.
     */
    private int shotCooldown;
    /**
     * Ticks since the last hit, up to 30. hurtPlayer takes a life only at 30, which gives 30 ticks
     * of immunity, and drawPlayer blinks during them.
     */
    private int hurtCooldown;
    private int[] flyerFrames;
    private int animCounter;
    /**
     * Slope direction set by checkTile: 1 on tiles 3, 10 and 17, -1 on tiles 6, 15 and 24. With 1,
     * moving right on a slope raises the player; with -1, moving left does.
     */
    private int facing;
    /**
     * Fill colours behind the tiles, indexed by backgroundColor.
     */
    private static final int[] skyColors = {4342613, 11579571, 15649663};
    /**
     * Seeded with the current time so each run differs. Used by randomInt.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Builds the per-instance frame tables and the script data, restores the saved sound setting
     * and progress, loads menu assets, then starts the repaint thread before registering with
     * MenuScreens.
     */
    public GameScreen(Midlet owner) {
        int[][] spareRects = {{0, 0, 17, 40}, {17, 0, 11, 40}, {28, 0, 11, 40}};
        this.enemyRects = new int[][]{{0, 0, 16, 11}, {16, 0, 16, 11}, {0, 82, 16, 11}, {0, 11, 16, 11}, {16, 10, 16, 11},
                {16, 82, 16, 11}};
        this.bonusRects = new int[][]{{0, 22, 16, 15}, {0, 37, 16, 16}, {16, 21, 16, 16}, {16, 38, 16, 16}};
        this.hudRects = new int[][]{{0, 68, 14, 14}, {14, 68, 14, 14}, {0, 54, 14, 14}, {14, 54, 14, 14}};
        this.bulletRects = new int[][]{{9, 93, 4, 4}, {18, 93, 5, 5}};
        this.altBulletRects = new int[][]{{5, 93, 4, 4}, {13, 93, 5, 5}};
        this.cHRects = new int[][]{{19, 9, 10, 32}, {9, 9, 10, 32}, {0, 5, 9, 36}, {29, 0, 47, 41}, {76, 12, 21, 29}};
        this.particleRect = new int[]{0, 93, 5, 5};
        this.moveTimings = new int[]{0, 0, 0, 0, 3, 4, 3, -2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -3, -4, -3, 2, -3, 0, 0, 0, 0};
        // -16 leaves one spare tile column on each side of the screen, since the 160-pixel buffer
        // is 32 pixels wider than the screen.
        this.scrollX = -16;
        this.scrollY = -16;
        this.stRects = new int[][]{{0, 0, 24, 45}, {24, 0, 17, 45}, {41, 0, 22, 45}, {24, 0, 17, 45}, {63, 0, 29, 45},
                {63, 0, 29, 45}, {63, 0, 29, 45}, {63, 0, 29, 45}};
        this.solRects = new int[][]{{0, 0, 24, 44}, {24, 0, 15, 44}, {39, 0, 22, 44}, {24, 0, 15, 44}, {61, 0, 27, 44},
                {61, 0, 27, 44}, {61, 0, 27, 44}, {61, 0, 27, 44}};
        this.egMRects = new int[][]{{0, 0, 20, 29}, {20, 0, 21, 29}, {0, 0, 20, 29}, {20, 0, 21, 29}, {41, 0, 31, 29},
                {41, 0, 31, 29}, {41, 0, 31, 29}, {41, 0, 31, 29}};
        this.activeSolRects = this.stRects;
        this.bobOffsets = new int[]{0, 0, 0, 0, 0, 3, 0, 3, 0, 0, 0, 0, 0, -3, 0, -3};
        this.koRects = new int[][]{{14, 4, 16, 12}, {0, 4, 14, 12}, {31, 4, 15, 12}, {0, 4, 14, 12}, {46, 0, 18, 16},
                {46, 0, 18, 16}, {46, 0, 18, 16}, {46, 0, 18, 16}};
        this.mummyRects = new int[][]{{0, 0, 23, 45}, {23, 0, 22, 45}, {45, 0, 26, 45}, {23, 0, 22, 45}, {71, 0, 32, 45},
                {71, 0, 32, 45}, {71, 0, 32, 45}, {71, 0, 32, 45}};
        this.solRectSets = new int[][][]{this.koRects, this.stRects, this.mummyRects};
        this.moveDirection = 4;
        this.facingPose = 4;
        this.playerX = 0;
        this.playerY = 0;
        this.flipped = 0;
        this.playerState = 0;
        this.playerVisible = true;
        this.climbingMode = false;
        this.jumpTimer = 0;
        this.fallSpeed = 0;
        this.boostTimer = 0;
        this.coinsCollected = 0;
        this.shieldTimer = 0;
        this.livesLeft = 5;
        this.playerDead = false;
        // Target screen x for the player, by moveDirection. Moving left (0) keeps the player at 96
        // so more is seen ahead to the left, moving right (1) at 32, and otherwise at 64.
        this.stepsHorizontal = new short[]{96, 32, 64, 64, 64, 64, 64};
        // Target screen y, by facingPose. On the ground (4) the player is kept at 64, while
        // jumping (5) at 96 to show more above, and while falling (6) at 32 to show more below.
        this.stepsVertical = new short[]{64, 64, 96, 32, 64, 96, 32};
        this.shotX = new int[3];
        this.shotY = new int[3];
        this.shotVelX = new int[3];
        this.shotPower = new int[3];
        this.particleX = new int[30];
        this.particleY = new int[30];
        this.particleDirections = new int[30];
        // -1 means normal play; see updatePlayer for the other values.
        this.panSwitch = -1;
        // -100 means no boss until readLevel or startScript sets a position.
        this.bossX = -100;
        this.bossY = -100;
        this.bossVisible = true;
        this.dialogTimer = -100;
        this.dialogCharTimer = 0;
        this.dialogFrame = -100;
        this.dialogSide = 0;
        this.dialogAvatarPose = 0;
        this.subtitleStepsTimeline = new short[][]{{25, 0, 0, 40, 0, 0}, {75, 0, 2, 40, 1, 1}, {125, 0, 4, 40, 1, 1}, {170, 0, 6, 40, 0, 0},
                {230, 0, 8, 40, 1, 1}, {25, 0, 10, 20, 1, 0}, {76, 9, 0}, {80, 0, 12, 10, 0, 1}, {100, 0, 14, 0, 1, 0},
                {116, 0, 16, 20, 0, 1}, {150, 0, 18, 20, 1, 0}, {156, 0, 20, 20, 0, 1}, {161, 14, 0}, {171, 15, 0},
                {172, 0, 22, 20, 1, 0}, {180, 17, 0}, {185, 16, 0}, {190, 17, 0}, {20, 14, 0}, {20, 15, 2}, {20, 17, 2},
                {25, 16, 0}, {35, 17, 0}, {45, 16, 0}, {75, 12, 0}, {105, 13, 2}, {120, 0, 24, 29, 3, 1},
                {150, 0, 26, 29, 5, 1}, {180, 0, 28, 29, 5, 1}, {210, 0, 30, 29, 3, 1}, {240, 0, 32, 29, 5, 1},
                {270, 0, 34, 29, 1, 0}, {360, 0, 36, 29, 5, 1}, {390, 0, 38, 29, 5, 1}, {420, 0, 40, 29, 3, 1},
                {450, 0, 42, 29, 3, 1}, {480, 0, 44, 29, 3, 1}, {540, 0, 46, 29, 4, 1}, {570, 0, 48, 29, 4, 1},
                {600, 0, 50, 29, 1, 0}, {630, 0, 52, 29, 1, 0}, {660, 0, 54, 29, 4, 1}, {690, 0, 56, 29, 4, 1},
                {720, 0, 58, 29, 0, 0}, {750, 0, 60, 29, 0, 0}, {780, 0, 62, 29, 0, 0}, {810, 0, 64, 29, 0, 0},
                {840, 0, 66, 29, 3, 1}, {870, 0, 68, 29, 3, 1}, {900, 0, 70, 29, 3, 1}, {930, 15, 0}, {930, 15, 1},
                {930, 15, 3}, {930, 17, 1}, {930, 9, 4}, {960, 0, 72, 29, 0, 0}, {990, 0, 74, 29, 0, 0},
                {1020, 0, 76, 29, 1, 1}, {1080, 0, 78, 29, 0, 0}, {1110, 0, 80, 29, 0, 0}, {20, 11, 1},
                {25, 0, 82, 39, 2, 1}, {75, 0, 84, 39, 2, 1}, {125, 0, 86, 39, 0, 0}, {170, 0, 88, 39, 2, 1},
                {230, 0, 90, 39, 1, 0}, {270, 0, 92, 39, 2, 1}, {20, 14, 0}, {20, 15, 0}, {20, 17, 0}, {25, 16, 0},
                {35, 17, 0}, {45, 16, 0}, {75, 13, 2}, {105, 13, 0}, {115, 0, 94, 39, 1, 0}, {155, 0, 96, 39, 0, 0},
                {195, 0, 98, 39, 1, 0}, {235, 0, 100, 39, 0, 0}, {275, 0, 102, 39, 7, 1}, {315, 0, 104, 39, 1, 0},
                {355, 0, 106, 39, 0, 0}, {395, 0, 108, 39, 0, 0}, {435, 0, 110, 39, 7, 1}, {460, 15, 2}, {460, 15, 0},
                {460, 15, 1}, {480, 13, 3}, {490, 0, 112, 39, 2, 0}, {530, 0, 114, 39, 2, 0}, {570, 0, 116, 39, 2, 0},
                {25, 0, 118, 39, 2, 1}, {65, 0, 120, 39, 1, 0}, {105, 0, 122, 39, 2, 1}, {145, 0, 124, 39, 2, 1},
                {185, 0, 126, 39, 0, 0}, {225, 0, 128, 39, 2, 1}, {265, 0, 130, 39, 0, 0}, {305, 0, 132, 39, 1, 0},
                {345, 0, 134, 39, 1, 0}, {385, 0, 136, 39, 0, 0}, {425, 0, 138, 39, 2, 1}, {465, 0, 140, 39, 0, 0},
                {505, 0, 142, 39, 2, 1}, {545, 0, 144, 39, 2, 1}, {585, 0, 146, 39, 2, 1}, {625, 0, 148, 39, 2, 1},
                {665, 0, 150, 39, 2, 1}, {705, 0, 152, 39, 2, 1}, {745, 0, 154, 39, 2, 1}, {785, 0, 156, 39, 1, 0},
                {825, 0, 158, 39, 2, 1}, {845, 0, 160, 39, 2, 1}, {25, 0, 162, 39, 7, 0}, {65, 0, 164, 39, 6, 1},
                {84, 15, 2}, {104, 11, 0}, {105, 0, 166, 39, 0, 0}, {145, 0, 168, 39, 1, 0}, {185, 0, 170, 39, 6, 1},
                {225, 0, 172, 39, 6, 1}, {265, 0, 174, 39, 1, 0}, {305, 0, 176, 39, 6, 1}, {345, 0, 178, 39, 1, 0},
                {385, 0, 180, 39, 1, 0}, {425, 0, 182, 39, 0, 0}};
        this.subtitleLevelDurations = new int[]{300, 220, 1180, 300, 640, 950, 480};
        this.subtitleLevelOffset = 0;
        this.subtitleLevel = false;
        // Five values per actor. Script 0 has two actors: type 0 at playerX + 40, visible and
        // mirrored, and type 1 at the player's position, visible and not mirrored.
        this.levelScripts = new int[][]{{40, 0, 0, 1, 1, 0, 0, 1, 1, 0}, {30, 0, 1, 1, 1, 0, 0, 0, 1, 0},
                {65, 0, 3, 1, 1, 25, 0, 4, 1, 1, -20, 0, 0, 1, 0, 105, 0, 5, 1, 1, 0, 0, 1, 1, 0},
                {-30, 0, 1, 1, 0, 25, 0, 2, 1, 1, 0, 0, 0, 1, 0},
                {-30, 0, 0, 1, 0, 25, 0, 9, 1, 1, 10, 0, 1, 0, 0, 0, 0, 2, 0, 0},
                {30, 0, 0, 1, 1, 60, 0, 1, 1, 1, 0, 0, 2, 1, 1},
                {30, 0, 1, 1, 1, 45, 0, 6, 1, 1, -45, 0, 7, 1, 1, 0, 0, 0, 1, 1}};
        // Example: script 0 uses timeline rows 0..4, which are its five dialogs, and script 1 uses
        // rows 5..17.
        this.scriptStartSteps = new short[]{0, 5, 18, 60, 67, 91, 113, 125};
        this.cameraMoving = false;
        this.gameOverTimer = 0;
        this.hudPortrait = 0;
        // One gate color for each switch index. drawSwitches reads this table and enemyRects by
        // switch index, so a level can have at most three switches.
        this.gateColors = new int[]{12233613, 16711680, 8616905};
        this.shotCooldown = 0;
        this.hurtCooldown = 0;
        this.animCounter = 0;
        this.facing = 0;
        midlet = owner;
        // The saved values must be restored before loadAssets and before the thread starts
        // painting. loadProgress stores one level less, for nextLevel to raise again.
        loadSettings();
        this.loadProgress();
        this.loadAssets();
        // The thread repaints forever; paint does nothing until MenuScreens or startGame changes
        // state.
        Thread thread = new Thread(this);
        thread.start();
        MenuScreens.game = this;
    }

    /**
     * With restart, the game starts over from level 1 through resetGame. Without it, the game
     * continues: if a map is still loaded, reloadAssets false tells loadLevel to keep it as it is;
     * otherwise nextLevel moves to the saved level.
     */
    public final void startGame(boolean restart) {
        if (restart) {
            // loading must be true before resetGame calls nextLevel, which nulls the object arrays
            // that paint would otherwise read.
            reloadAssets = true;
            loading = true;
            this.resetGame();
            return;
        }
        loading = true;
        reloadAssets = false;
        // levelData stays loaded after returning to the menu, so this tells a paused game apart
        // from a fresh start.
        if (levelData != null) {
            midlet.startThread();
        } else {
            this.nextLevel();
        }
        state = 1;
    }

    /**
     * Resets lives, coins and progress. currentLevel is set to 0 so that nextLevel's increment
     * lands on level 1.
     */
    private void resetGame() {
        currentLevel = 0;
        this.subtitleLevelOffset = 0;
        this.livesLeft = 5;
        this.playerDead = false;
        this.subtitleLevel = false;
        this.coinsCollected = 0;
        this.gameOverTimer = 0;
        this.nextLevel();
    }

    /**
     * Runs from loadLevel after a fresh level read. It resets the vertical scroll and starts the
     * opening script of levels 1, 3 and 7 (scripts 0, 2 and 4). On level 7 the player also starts
     * facing left.
     */
    private void resumeGame() {
        gameRunning = true;
        this.scrollY = -16;
        switch (currentLevel) {
            case 1: {
                this.startScript(0);
                return;
            }
            case 3: {
                this.startScript(2);
                return;
            }
            case 7: {
                this.startScript(4);
                this.flipped = 1;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves to the next level: saves progress with the new number, clears the player's motion and
     * timers, frees shots, particles and the boss, and nulls every object array so that readLevel
     * can fill them again. Callers must set loading first, because painting would read the null
     * arrays.
     */
    private void nextLevel() {
        ++currentLevel;
        // Saving after the increment stores the level being entered, and loadProgress later
        // subtracts one to match.
        this.saveProgress();
        this.panSwitch = -1;
        this.playerState = 0;
        this.fallSpeed = 0;
        this.jumpTimer = 0;
        this.boostTimer = 0;
        this.shieldTimer = 0;
        this.flipped = 0;
        this.playerVisible = true;
        this.climbingMode = false;
        this.dialogTimer = 20;
        // -100 marks a shot or particle slot as free.
        for (int i = 0; i < this.shotX.length; ++i) {
            this.shotX[i] = -100;
        }
        for (int i = 0; i < 30; ++i) {
            this.particleX[i] = -100;
        }
        this.bossX = -100;
        this.bossY = -100;
        this.bossVisible = true;
        this.checkpointX = null;
        this.checkpointY = null;
        this.enemyX = null;
        this.enemyY = null;
        this.enemyDirections = null;
        this.enemyTimers = null;
        this.pickupX = null;
        this.pickupY = null;
        this.lampX = null;
        this.lampY = null;
        this.movingX1 = null;
        this.movingY1 = null;
        this.movingX2 = null;
        this.movingY2 = null;
        this.movingTimers = null;
        this.beamX = null;
        this.beamY = null;
        this.beamEndX = null;
        this.beamEndY = null;
        this.beamActive = null;
        this.beamTimers = null;
        this.switchX = null;
        this.switchY = null;
        this.gateX = null;
        this.gateY = null;
        this.switchState = null;
        this.gateHeight = null;
        this.mobX = null;
        this.mobY = null;
        this.mobMinX = null;
        this.mobStartY = null;
        this.mobMaxX = null;
        this.mobParam = null;
        this.mobType = null;
        this.mobFacing = null;
        this.animFrames = null;
        this.animTimings = null;
        this.mobHit = null;
        this.mobHealth = null;
        this.flyerX = null;
        this.flyerY = null;
        this.flyerMinX = null;
        this.flyerMinY = null;
        this.flyerRight = null;
        this.flyerDataY = null;
        this.flyerDataX = null;
        this.flyerBottom = null;
        this.flyerMaxX = null;
        this.flyerMaxY = null;
        this.flyerDx = null;
        this.flyerDy = null;
        this.flyerHealth = null;
        this.flyerFrames = null;
        this.bonusX = null;
        this.bonusY = null;
        this.bonusTypes = null;
        // state 1 means that once loading clears, paint runs the game again.
        midlet.startThread();
        state = 1;
    }

    /**
     * Each game paint first advances the player and camera in updatePlayer, then draws and updates
     * everything else in drawScene, so one repaint is one game tick.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0: {
                MenuScreens.paintScreen(g);
                return;
            }
            case 1: {
                this.updatePlayer();
                this.drawScene(g);
                break;
            }
            default:
                break;
        }
    }

    /**
     * On losing the screen, the game drops its level images for the menu assets and switches to
     * the menu. A running script jumps 10 frames before its end, into its closing title card.
     */
    public final void hideNotify() {
        this.loadAssets();
        state = 0;
        if (this.subtitleLevel) {
            this.subtitleFrame = this.subtitleLevelDurations[this.subtitleLevelOffset] - 10;
        }
    }

    public final void showNotify() {
    }

    /**
     * Starts script number script: it builds one actor per five values of levelScripts, placed
     * relative to the player's position, and resets the frame counter.
     */
    private void startScript(int script) {
        this.subtitleLevel = true;
        this.subtitleLevelOffset = script;
        // Five values per actor, so 10 values give 2 actors and 25 give 5.
        int actorCount = this.levelScripts[this.subtitleLevelOffset].length / 5;
        this.actorX = new int[actorCount];
        this.actorY = new int[actorCount];
        this.actorTypes = new int[actorCount];
        this.actorVisible = new boolean[actorCount];
        this.actorMirrored = new int[actorCount];
        for (int i = 0; i < actorCount; ++i) {
            this.actorX[i] = this.playerX + this.levelScripts[script][5 * i];
            this.actorY[i] = this.playerY + this.levelScripts[script][5 * i + 1];
            this.actorTypes[i] = this.levelScripts[script][5 * i + 2];
            this.actorVisible[i] = this.levelScripts[script][5 * i + 3] == 1;
            this.actorMirrored[i] = this.levelScripts[script][5 * i + 4];
        }
        // Scripts 1 and 2 place the boss beside the player. The other scripts keep the position
        // from readLevel, or -100.
        switch (this.subtitleLevelOffset) {
            case 1: {
                this.bossX = this.playerX + 30;
                break;
            }
            case 2: {
                this.bossX = this.playerX - 25;
                break;
            }
            default:
                break;
        }
        this.subtitleFrame = 0;
    }

    /**
     * Applies a timeline action to an actor: codes 9 and 11 mirror it, 13 shows it, 15 hides it,
     * and 16 and 17 show or hide the boss. Other codes in the timeline, such as 12 and 14, change
     * nothing here.
     */
    private void applyScriptAction(int action, int actor) {
        switch (action) {
            case 9: {
                this.actorMirrored[actor] = 1;
                return;
            }
            case 11: {
                this.actorMirrored[actor] = 1;
                return;
            }
            case 13: {
                this.actorVisible[actor] = true;
                return;
            }
            case 15: {
                this.actorVisible[actor] = false;
                return;
            }
            case 16: {
                this.bossVisible = true;
                return;
            }
            case 17: {
                this.bossVisible = false;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs one frame of the current script. The first and last 20 frames show a black title card,
     * during which the assets are swapped and the camera is placed. The frames between run the
     * timeline rows and draw the actors over the level background.
     */
    private void drawScript(Graphics g) {
        ++this.subtitleFrame;
        // This range is the visible middle of the script. Below it, and above it, control passes
        // to the title card code further down.
        if (this.subtitleFrame >= 20 && this.subtitleFrame <= this.subtitleLevelDurations[this.subtitleLevelOffset] - 20) {
            // A soft-key label is painted here. handleGameKey accepts -6 to skip only while the
            // frame is strictly between 20 and duration - 20.
            MenuScreens.paintSoftKeys(g, "\u041f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c", "");
            // frame 10 can push scrollY above zero; this fills the gap above the frame buffer with
            // sky. At zero or below, the rectangle has no height and draws nothing.
            g.setColor(skyColors[backgroundColor]);
            g.fillRect(0, 0, 128, this.scrollY);
            // In frames 66..84 of script 6, a 2-pixel blue bar is drawn from the last mob in the
            // mob arrays toward actor 1.
            if (this.subtitleLevelOffset == 6 && this.subtitleFrame > 65 && this.subtitleFrame < 85) {
                g.setColor(255);
                g.fillRect(this.toScreenX(this.mobX[this.mobX.length - 1]), this.toScreenY(this.mobY[this.mobY.length - 1]) - 25, this.actorX[1] - this.mobX[this.mobX.length - 1], 2);
            }
            // Every row of this script whose frame equals the current frame runs. Several rows may
            // share a frame, such as the five rows at frame 930 of script 2.
            for (int i = this.scriptStartSteps[this.subtitleLevelOffset]; i < this.scriptStartSteps[this.subtitleLevelOffset + 1]; ++i) {
                if (this.subtitleFrame == this.subtitleStepsTimeline[i][0]) {
                    if (this.subtitleStepsTimeline[i][1] == 0) {
                        this.showScriptDialog(this.subtitleStepsTimeline[i][2], this.subtitleStepsTimeline[i][5], this.subtitleStepsTimeline[i][3], this.subtitleStepsTimeline[i][4]);
                    } else {
                        // Action rows read {frame, action, actor index}. Example: {76, 9, 0}
                        // mirrors actor 0 at frame 76.
                        this.applyScriptAction(this.subtitleStepsTimeline[i][1], this.subtitleStepsTimeline[i][2]);
                    }
                }
            }
            // The boss is drawn only if a position was set and action 17 has not hidden it.
            if (this.bossX != -100 && this.bossVisible) {
                drawImage(g, hSheet, this.toScreenX(this.bossX), this.toScreenY(this.bossY), 36);
            }
            // Strictly inside the middle phase, so actors skip the first frame of it, which
            // differs from the range above.
            if (this.subtitleFrame > 20 && this.subtitleFrame < this.subtitleLevelDurations[this.subtitleLevelOffset] - 20) {
                for (int i = 0; i < this.levelScripts[this.subtitleLevelOffset].length / 5; ++i) {
                    g.setClip(0, 0, 128, 128);
                    if (this.actorVisible[i]) {
                        // Types 0..2 draw a character frame, mirrored when actorMirrored is set.
                        // Type 4 draws a larger frame, types 6 and 9 the whole effect image, and
                        // type 7 a mummy frame. Types not listed here, such as 3 and 5, draw
                        // nothing.
                        switch (this.actorTypes[i]) {
                            case 0: {
                                if (this.actorMirrored[i] == 0) {
                                    drawRegion(g, cHSheet, this.cHRects[1], this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                    break;
                                }
                                drawRegionFlipped(g, cHSheet, this.cHRects[1], this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                break;
                            }
                            case 1: {
                                if (this.actorMirrored[i] == 0) {
                                    drawRegion(g, cHSheet, this.cHRects[0], this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                    break;
                                }
                                drawRegionFlipped(g, cHSheet, this.cHRects[0], this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                break;
                            }
                            case 2: {
                                if (this.actorMirrored[i] == 0) {
                                    drawRegion(g, cHSheet, this.cHRects[2], this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                    break;
                                }
                                drawRegionFlipped(g, cHSheet, this.cHRects[2], this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                break;
                            }
                            case 4: {
                                drawRegion(g, cHSheet, this.cHRects[3], this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                break;
                            }
                            case 6: {
                                drawImage(g, effectSheet, this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                break;
                            }
                            case 7: {
                                // Type 7 is drawn at the last mob's position, not at the actor's
                                // own position.
                                drawRegion(g, mumSheet, this.mummyRects[0], this.toScreenX(this.mobX[this.mobX.length - 1]), this.toScreenY(this.mobY[this.mobY.length - 1]), 33);
                                break;
                            }
                            case 9: {
                                g.drawImage(effectSheet, this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
            return;
        }
        // Title card: a bold caption centred on black, with 33 anchoring the text by its
        // horizontal centre and bottom.
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(-1);
        g.setFont(boldFont);
        g.drawString("\u0410\u0417\u0418\u0420\u0418\u0421 \u041d\u0423\u041d\u0410", 64, 64, 33);
        // Script 6 also shows a second caption during its closing 20 frames.
        if (this.subtitleLevelOffset == 6 && this.subtitleFrame > this.subtitleLevelDurations[this.subtitleLevelOffset] - 20) {
            g.drawString("\u041a\u041e\u041d\u0415\u0426", 59, 114, 33);
        }
        // Shifts the view so the player's feet land at screen y 80. Example: feet at screen y 100
        // lower scrollY by 20, and 100 - 20 = 80.
        if (this.subtitleFrame == 10) {
            this.scrollY -= this.toScreenY(this.playerY) - 80;
        }
        // Puts the normal vertical offset back just before play resumes.
        if (this.subtitleFrame == this.subtitleLevelDurations[this.subtitleLevelOffset] - 7) {
            this.scrollY = -16;
        }
        // Both swaps happen under the black card: frame 3 frees play sprites for the cutscene
        // assets, and 17 frames before the end they are reversed, so no frame is drawn with
        // half-loaded images.
        if (this.subtitleFrame == 3) {
            this.loadScriptAssets();
        } else if (this.subtitleFrame == this.subtitleLevelDurations[this.subtitleLevelOffset] - 17) {
            this.loadLevelSprites();
        }
        // Frame 18 places the actors again, now around the player's final position. On levels 2
        // and 6, the player is first moved 16 pixels right of checkpoint 0.
        if (this.subtitleFrame == 18) {
            for (int i = 0; i < this.actorX.length; ++i) {
                if (currentLevel == 2 || currentLevel == 6) {
                    this.playerX = this.checkpointX[0] + 16;
                }
                this.actorX[i] = this.playerX + this.levelScripts[this.subtitleLevelOffset][5 * i];
                this.actorY[i] = this.playerY + this.levelScripts[this.subtitleLevelOffset][5 * i + 1];
            }
        }
        // When the script ends, play resumes. Scripts 1, 3 and 5, started from checkpoints, move
        // to the next level; the loading test keeps a second change from starting while one is
        // pending.
        if (this.subtitleFrame > this.subtitleLevelDurations[this.subtitleLevelOffset]) {
            this.subtitleLevel = false;
            this.playerVisible = true;
            if ((this.subtitleLevelOffset == 1 || this.subtitleLevelOffset == 3 || this.subtitleLevelOffset == 5) && !loading) {
                loading = true;
                this.nextLevel();
            }
            // Script 6 ends the game: menu assets are loaded, level 1 is saved (loaded back as 0,
            // so continuing starts level 1 again), and the menu takes over.
            if (this.subtitleLevelOffset == 6) {
                this.loadAssets();
                currentLevel = 1;
                gameRunning = false;
                MenuScreens.selectedIndex = 1;
                this.saveProgress();
                state = 0;
            }
        }
    }

    /**
     * Drawn by drawScene in place of the scene while loading is set.
     */
    private void drawLoading(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(-1);
        g.setFont(boldFont);
        g.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", 64, 64, 33);
    }

    /**
     * Starts a gameplay dialog of the given type unless one is already showing or the player is
     * dead; a dialog requested meanwhile is dropped, not queued.
     */
    private void showDialog(int type) {
        if (this.dialogTimer == -100 && !this.playerDead) {
            this.dialogCharTimer = 30;
            // each type has four two-line variants
            this.dialogFrame = (type << 3) + (randomInt(0, 7) >> 1 << 1);
            this.dialogTimer = 0;
        }
    }

    /**
     * Starts a timeline dialog. Like showDialog, it is ignored while another dialog shows, so
     * overlapping rows in the timeline would be skipped.
     */
    private void showScriptDialog(int frame, int side, int duration, int avatarPose) {
        if (this.dialogTimer != -100) {
            return;
        }
        this.dialogCharTimer = duration;
        this.dialogFrame = frame;
        this.dialogSide = side;
        this.dialogTimer = 0;
        this.dialogAvatarPose = avatarPose;
    }

    /**
     * Chooses the box side during play and runs the dialog timer. A gap of 5 pixels each side of
     * centerY keeps the box from flipping while the player hovers near the middle.
     */
    private void updateDialog() {
        if (!this.subtitleLevel) {
            // A player low on screen (below 77) gets the box at the top, and a player high on
            // screen (above 67) gets it at the bottom, so the box stays away from the player.
            if (this.toScreenY(this.playerY) > centerY + 5) {
                this.dialogSide = 0;
            } else if (this.toScreenY(this.playerY) < centerY - 5) {
                this.dialogSide = 1;
            }
        }
        // Counts up to the dialog's length, then ends it by returning to -100.
        if (this.dialogTimer >= 0) {
            if (this.dialogTimer < this.dialogCharTimer) {
                ++this.dialogTimer;
                return;
            }
            this.dialogTimer = -100;
        }
    }

    /**
     * Draws the two-line box, reading lines from the shared text tables in Midlet, and adds a
     * portrait during scripts.
     */
    private void drawDialog(Graphics g) {
        if (this.dialogTimer != -100 && !this.playerDead && !loading) {
            g.setColor(-1);
            g.setFont(plainFont);
            // Normal dialog reads Midlet.phrases[0]; scripts read Midlet.scripts, which
            // loadScriptAssets loads and loadLevelSprites clears.
            String[] lines = Midlet.phrases[0];
            if (this.subtitleLevel) {
                lines = Midlet.scripts;
            }
            // In the top box, the text is anchored by its top-left corner at y 4 and y 18. In the
            // bottom box, anchor 36 (bottom-left) puts the baselines at 110 and 126.
            if (this.dialogSide == 0) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 32);
                g.setColor(-1);
                g.drawRect(0, 0, 127, 32);
                g.drawString(lines[this.dialogFrame], 5, 4, 0);
                g.drawString(lines[this.dialogFrame + 1], 5, 18, 0);
                if (this.subtitleLevel) {
                    // The portrait is drawn just outside the box, toward the playfield: from y 30
                    // down for the top box, ending at y 98 for the bottom one.
                    drawRegion(g, iconSheet, portraitRects[this.dialogAvatarPose], 5, 30, 0);
                    return;
                }
            } else {
                g.setColor(0);
                g.fillRect(0, 96, 128, 32);
                g.setColor(-1);
                g.drawRect(0, 96, 127, 32);
                g.drawString(lines[this.dialogFrame + 1], 5, 126, 36);
                g.drawString(lines[this.dialogFrame], 5, 110, 36);
                if (this.subtitleLevel) {
                    drawRegion(g, iconSheet, portraitRects[this.dialogAvatarPose], 5, 98, 36);
                }
            }
        }
    }

    /**
     * Runs once per game paint, before drawScene. Does nothing while loading or once the player is
     * dead.
     */
    private void updatePlayer() {
        if (loading) {
            return;
        }
        if (!this.playerDead) {
            // panSwitch is -1 in normal play, -2 while the camera returns to the player, and
            // otherwise the index of the gate being shown. Only in normal play does the player
            // move.
            if (this.panSwitch == -1) {
                this.movePlayer();
                this.scrollCamera();
                return;
            }
            if (this.panSwitch == -2) {
                this.cameraMoving = true;
                this.followX(this.playerX);
                this.followY(this.playerY);
                return;
            }
            // cameraMoving is raised again each tick during a pan, so it stays false only on a
            // tick where followX finds the target centred. updateSwitch runs later in the same
            // paint and sees that result.
            this.cameraMoving = true;
            this.followX(this.gateX[this.panSwitch]);
            this.followY(this.gateY[this.panSwitch]);
        }
    }

    /**
     * Pans the camera 12 pixels per tick toward a world x until it is within screen x 54..74. Only
     * this axis ends a pan, by clearing cameraMoving.
     */
    private void followX(int worldX) {
        if (this.toScreenX(worldX) < 54) {
            this.scrollLeft(-12);
            return;
        }
        if (this.toScreenX(worldX) > 74) {
            this.scrollRight(12);
            return;
        }
        this.cameraMoving = false;
    }

    /**
     * Does the same as followX for the vertical axis, but never clears cameraMoving.
     */
    private void followY(int worldY) {
        if (this.toScreenY(worldY) < 54) {
            this.scrollUp(-12);
            return;
        }
        if (this.toScreenY(worldY) > 74) {
            this.scrollDown(12);
        }
    }

    /**
     * Draws and updates one tick of play in a fixed order: background, switches, mobs, flyers,
     * bonuses, player, shots, beams, particles, HUD, script, dialog, then collisions. Collisions
     * come last, so their effects show from the next tick.
     */
    private void drawScene(Graphics g) {
        if (loading) {
            this.drawLoading(g);
            return;
        }
        this.drawBackground(g);
        // During a script, only the background and the script are drawn, so play objects freeze.
        if (!this.subtitleLevel) {
            this.drawSwitches(g);
            // Mobs and projectiles move only in normal play without a shield. Otherwise the shield
            // timer counts down instead, and mobs, flyers and particles are still drawn in place.
            if (this.shieldTimer <= 0 && this.panSwitch == -1) {
                this.moveMobs();
            } else {
                --this.shieldTimer;
            }
            this.drawMobs(g);
            this.drawFlyers(g);
            this.drawBonuses(g);
            this.drawPlayer(g);
            if (this.shieldTimer <= 0 && this.panSwitch == -1) {
                this.drawShots(g);
                this.drawBeams(g);
                this.updateEmitters();
                this.moveParticles();
            }
            this.drawParticles(g);
            this.drawHud(g);
        }
        if (this.playerDead) {
            this.drawGameOver(g);
        }
        if (this.subtitleLevel) {
            this.drawScript(g);
        }
        if (loading) {
            return;
        }
        // During a script, dialogs update only in its visible middle, so they stay hidden under
        // the title card.
        if (!this.subtitleLevel || this.subtitleFrame > 19 && this.subtitleFrame < this.subtitleLevelDurations[this.subtitleLevelOffset] - 20) {
            this.updateDialog();
            this.drawDialog(g);
        }
        // Runs even during scripts, which lets a boss killed here start script 6, while
        // checkpoints test subtitleLevel themselves.
        this.checkCollisions();
    }

    /**
     * Shows the game-over caption for 30 frames, then returns to the menu with level 0 saved and
     * the menu assets loaded.
     */
    private void drawGameOver(Graphics g) {
        if (this.gameOverTimer < 30) {
            ++this.gameOverTimer;
        } else {
            // loadAssets clears the level images before state 0 hands painting to MenuScreens.
            this.loadAssets();
            currentLevel = 0;
            MenuScreens.selectedIndex = 1;
            this.saveProgress();
            gameRunning = false;
            state = 0;
        }
        g.setColor(-1);
        g.setFont(boldFont);
        g.drawString("\u0418\u0433\u0440\u0430 \u043e\u043a\u043e\u043d\u0447\u0435\u043d\u0430!", 64, 64, 33);
    }

    /**
     * Draws the HUD: a portrait chosen by level, one heart per life, the coin count, and shield
     * and boost icons while those timers run.
     */
    private void drawHud(Graphics g) {
        switch (currentLevel) {
            case 1:
            case 3:
            case 5:
            case 11: {
                this.hudPortrait = 0;
                break;
            }
            case 2:
            case 4:
            case 6:
            case 12: {
                this.hudPortrait = 1;
                break;
            }
            default: {
                this.hudPortrait = 2;
                break;
            }
        }
        drawRegion(g, iconSheet, portraitRects[this.hudPortrait], 3, 5, 0);
        // Hearts stack down the left edge, 4 pixels apart: heart i is at y 3 + 4i.
        for (int i = 0; i < this.livesLeft; ++i) {
            g.drawImage(heartSheet, 5, 3 + (i << 2), 0);
        }
        g.setColor(0);
        // The count is drawn twice, black one pixel down-right and white on top, giving a drop
        // shadow. Anchor 24 is top-right.
        if (this.coinsCollected > 0) {
            drawRegion(g, spriteSheet, this.hudRects[0], 112, 2, 24);
            g.setFont(boldFont);
            g.setColor(0);
            g.drawString("" + this.coinsCollected, 126, 6, 24);
            g.setColor(-1);
            g.drawString("" + this.coinsCollected, 125, 5, 24);
        }
        // Shield and boost share the spot at x 96, anchored top-centre (17); when both run, the
        // boost icon covers the shield icon.
        if (this.shieldTimer > 0) {
            drawRegion(g, spriteSheet, this.hudRects[1], 96, 2, 17);
        }
        if (this.boostTimer > 0) {
            drawRegion(g, spriteSheet, this.hudRects[3], 96, 2, 17);
        }
    }

    /**
     * Handles the interact key: a switch under the player takes precedence; otherwise every bonus
     * under the player is collected in the same press.
     */
    private void handleInteract() {
        for (int i = 0; i < this.switchX.length; ++i) {
            // Only the first switch the player overlaps is handled. An already-solved switch still
            // stops the search, so bonuses are not checked on that press.
            if (rectsOverlap(this.playerX - (playerRects[0][2] >> 1), this.playerY - playerRects[0][3], this.playerX + (playerRects[0][2] >> 1), this.playerY, this.switchX[i], this.switchY[i], this.switchX[i] + 16, this.switchY[i] + 16)) {
                if (this.switchState[i] != 2) {
                    this.switchState[i] = 1;
                    this.panSwitch = i;
                    this.showDialog(4);
                }
                return;
            }
        }
        // A heart bonus (type 2) is left on the ground while the player already has 5 lives, so it
        // is not wasted.
        for (int i = 0; i < this.bonusX.length; ++i) {
            if (rectsOverlap(this.playerX - (playerRects[0][2] >> 1), this.playerY - playerRects[0][3], this.playerX + (playerRects[0][2] >> 1), this.playerY, this.bonusX[i], this.bonusY[i], this.bonusX[i] + this.bonusRects[0][2], this.bonusY[i] + this.bonusRects[0][3]) && (this.bonusTypes[i] != 2 || this.livesLeft != 5)) {
                this.bonusX[i] = -100;
                this.applyBonus(this.bonusTypes[i]);
                this.showDialog(5);
            }
        }
    }

    /**
     * Applies a bonus by type: 0 adds five coins, 1 starts a 96-tick shield, 2 heals two lives up
     * to 5, 3 starts a 256-tick boost.
     */
    private void applyBonus(int type) {
        soundPickup.play();
        switch (type) {
            case 0: {
                this.coinsCollected += 5;
                return;
            }
            case 1: {
                this.shieldTimer = 96;
                return;
            }
            case 2: {
                // Example: 4 lives + 2 = 6, capped to 5.
                this.livesLeft += 2;
                if (this.livesLeft > 5) {
                    this.livesLeft = 5;
                    return;
                }
                break;
            }
            case 3: {
                this.boostTimer = 256;
                break;
            }
            default:
                break;
        }
    }

    /**
     * A switch triggered by handleInteract counts its gate down one pixel per tick, starting from
     * 64, once the camera has arrived. The sound plays only on the first few ticks, while the
     * height is above 60.
     */
    private void updateSwitch(int i) {
        if (this.switchState[i] == 1 && !this.cameraMoving) {
            --this.gateHeight[i];
            if (this.gateHeight[i] > 60) {
                soundShoot.play();
            }
        }
        // At height 0 the switch counts as solved (state 2). panSwitch -2 then sends the camera
        // back to the player, and normal play resumes once the pan stops.
        if (this.gateHeight[i] <= 0 && this.switchState[i] == 1) {
            this.switchState[i] = 2;
            this.panSwitch = -2;
            this.cameraMoving = true;
        }
        if (!this.cameraMoving && this.panSwitch == -2) {
            this.panSwitch = -1;
        }
    }

    /**
     * Both updates and draws the switches and their gates, so gate movement happens only while the
     * play scene is drawn.
     */
    private void drawSwitches(Graphics g) {
        for (int i = 0; i < this.switchX.length; ++i) {
            this.updateSwitch(i);
            if (this.switchState[i] != 2) {
                drawRegion(g, spriteSheet, this.enemyRects[i], this.toScreenX(this.switchX[i]), this.toScreenY(this.switchY[i]), 0);
                // A yellow cross blinks on unsolved switches while emitter 0's timer is under 5,
                // which is 5 of every 31 ticks. The length test covers levels with no emitters.
                if (this.enemyTimers.length > 0 && this.enemyTimers[0] < 5) {
                    g.setColor(16776960);
                    g.drawLine(this.toScreenX(this.switchX[i] + 8), this.toScreenY(this.switchY[i]) - 6, this.toScreenX(this.switchX[i] + 8), this.toScreenY(this.switchY[i]) + 6);
                    g.drawLine(this.toScreenX(this.switchX[i] + 4), this.toScreenY(this.switchY[i]), this.toScreenX(this.switchX[i] + 12), this.toScreenY(this.switchY[i]));
                }
            } else {
                // Solved switch i uses the sprite three entries further on.
                drawRegion(g, spriteSheet, this.enemyRects[i + 3], this.toScreenX(this.switchX[i]), this.toScreenY(this.switchY[i]), 0);
            }
            g.setColor(this.gateColors[i]);
            // The gate is a 16-pixel-wide filled column in the switch's colour, outlined in black,
            // shrinking as gateHeight drops.
            g.fillRect(this.toScreenX(this.gateX[i]), this.toScreenY(this.gateY[i]), 16, this.gateHeight[i]);
            g.setColor(0);
            g.drawRect(this.toScreenX(this.gateX[i]), this.toScreenY(this.gateY[i]), 16, this.gateHeight[i]);
        }
    }

    /**
     * Cycles the timer through 0..60 and keeps the beam on for values 31..60, which is 30 of every
     * 61 ticks.
     */
    private void updateBeam(int i) {
        if (this.beamTimers[i] < 60) {
            ++this.beamTimers[i];
        } else {
            this.beamTimers[i] = 0;
        }
        if (this.beamTimers[i] > 30) {
            this.beamActive[i] = 1;
            return;
        }
        this.beamActive[i] = 0;
    }

    /**
     * Draws active beams in red, or in blue on background 2.
     */
    private void drawBeams(Graphics g) {
        if (backgroundColor != 2) {
            g.setColor(16711680);
        } else {
            g.setColor(255);
        }
        for (int i = 0; i < this.beamX.length; ++i) {
            this.updateBeam(i);
            if (this.beamActive[i] == 1) {
                // The second line, one pixel to the left, makes the beam two pixels wide.
                g.drawLine(this.toScreenX(this.beamX[i]), this.toScreenY(this.beamY[i]), this.toScreenX(this.beamEndX[i]), this.toScreenY(this.beamEndY[i]));
                g.drawLine(this.toScreenX(this.beamX[i]) - 1, this.toScreenY(this.beamY[i]), this.toScreenX(this.beamEndX[i]) - 1, this.toScreenY(this.beamEndY[i]));
            }
        }
    }

    /**
     * Each emitter counts to 30, then fires and restarts at 0, once every 31 ticks. readLevel sets
     * different starting values so that emitters fire out of step.
     */
    private void updateEmitters() {
        for (int i = 0; i < this.enemyX.length; ++i) {
            if (this.enemyTimers[i] < 30) {
                ++this.enemyTimers[i];
            } else {
                this.enemyTimers[i] = 0;
                this.emitParticle(i);
            }
        }
    }

    /**
     * Places a particle at the emitter in the first free slot. When all 30 slots are busy, the
     * emission is dropped.
     */
    private void emitParticle(int emitter) {
        // Scripts get no new particles.
        if (this.subtitleLevel) {
            return;
        }
        for (int j = 0; j < 30; ++j) {
            if (this.particleX[j] == -100) {
                this.particleX[j] = this.enemyX[emitter];
                this.particleY[j] = this.enemyY[emitter];
                this.particleDirections[j] = this.enemyDirections[emitter];
                return;
            }
        }
    }

    private void moveParticles() {
        for (int i = 0; i < 30; ++i) {
            if (this.particleX[i] != -100) {
                // A particle moves 6 pixels diagonally down each tick until it meets a blocked
                // tile, and is removed below y 250. The collision point is offset by 6 down and 6
                // toward the side it moves to.
                if (this.collides(this.particleX[i] + (this.particleDirections[i] == 1 ? 6 : -6), this.particleY[i] + 6, 1)) {
                    if (this.particleDirections[i] == 1) {
                        this.particleX[i] += 6;
                        this.particleY[i] += 6;
                    } else {
                        this.particleX[i] -= 6;
                        this.particleY[i] += 6;
                    }
                } else {
                    this.particleX[i] = -100;
                }
            }
            if (this.particleY[i] > 250) {
                this.particleX[i] = -100;
            }
        }
    }

    private void drawParticles(Graphics g) {
        for (int i = 0; i < 30; ++i) {
            if (this.particleX[i] != -100) {
                drawRegion(g, spriteSheet, this.particleRect, this.toScreenX(this.particleX[i]), this.toScreenY(this.particleY[i]), 0);
            }
        }
    }

    /**
     * Raises the fire cooldown, then moves each live shot and frees any that reach a blocked tile.
     */
    private void drawShots(Graphics g) {
        if (this.shotCooldown < 7) {
            ++this.shotCooldown;
        }
        for (int i = 0; i < this.shotX.length; ++i) {
            // The condition itself adds shotVelX before the tile test, and the body adds it again,
            // so a live shot moves twice its velocity, 12 pixels, per tick. A slot that is free,
            // or blocked after the first step, is set back to -100.
            if (this.shotX[i] != -100 && this.collides(this.shotX[i] += this.shotVelX[i], this.shotY[i], 1)) {
                this.shotX[i] += this.shotVelX[i];
                this.drawShot(g, i);
            } else {
                this.shotX[i] = -100;
            }
        }
    }

    /**
     * Fires a shot from the first free slot once the cooldown has reached 7. The cooldown resets
     * even when all three slots are busy and nothing is fired.
     */
    private void fire() {
        if (this.shotCooldown < 7) {
            return;
        }
        this.shotCooldown = 0;
        for (int i = 0; i < this.shotX.length; ++i) {
            if (this.shotX[i] == -100) {
                // Jumping and falling keep their own animation; otherwise the shooting animation
                // starts.
                if (this.playerState != 3 && this.playerState != 4) {
                    this.setPlayerState(2);
                }
                soundHit.play();
                if (this.flipped == 0) {
                    this.shotVelX[i] = 6;
                    // Shots start 10 pixels from the player's centre on a slope and 6 pixels on
                    // flat ground, toward the facing side.
                    if (this.climbingMode) {
                        this.shotX[i] = this.playerX + 10;
                    } else {
                        this.shotX[i] = this.playerX + 6;
                    }
                } else {
                    this.shotVelX[i] = -6;
                    if (this.climbingMode) {
                        this.shotX[i] = this.playerX - 10;
                    } else {
                        this.shotX[i] = this.playerX - 6;
                    }
                }
                // The sprite on levels 7..10 is taller, so shots leave 25 pixels above the feet
                // instead of 20.
                if (currentLevel >= 7 && currentLevel <= 10) {
                    this.shotY[i] = this.playerY - 25;
                } else {
                    this.shotY[i] = this.playerY - 20;
                }
                // a collected coin makes the shot stronger
                if (this.coinsCollected > 0) {
                    this.shotPower[i] = 1;
                    --this.coinsCollected;
                    return;
                }
                this.shotPower[i] = 0;
                return;
            }
        }
    }

    /**
     * Draws shot i with the level's sprite set, choosing the plain or powered frame by its power.
     */
    private void drawShot(Graphics g, int i) {
        if (currentLevel >= 7 && currentLevel <= 10) {
            drawRegion(g, spriteSheet, this.altBulletRects[this.shotPower[i]], this.toScreenX(this.shotX[i]), this.toScreenY(this.shotY[i]), 0);
            return;
        }
        drawRegion(g, spriteSheet, this.bulletRects[this.shotPower[i]], this.toScreenX(this.shotX[i]), this.toScreenY(this.shotY[i]), 0);
    }

    /**
     * Called once per movePlayer, so immunity does not count down while the camera pans to a gate.
     */
    private void tickHurtCooldown() {
        if (this.hurtCooldown < 30) {
            ++this.hurtCooldown;
        }
    }

    /**
     * Takes at most one life per 30 ticks, however many hazards touch the player.
     */
    private void hurtPlayer() {
        if (this.hurtCooldown >= 30) {
            soundLose.play();
            --this.livesLeft;
            this.hurtCooldown = 0;
        }
    }

    /**
     * Advances the player by one tick: death check, speed, gravity, jump, horizontal move or slope
     * ride, vertical move, then animation. applyGravity and updateJump set facingPose before the
     * later steps read it.
     */
    private void movePlayer() {
        this.tickHurtCooldown();
        // A player without lives dies only once standing (not falling, not jumping). A jump in
        // progress is cut short, so the fall finishes first.
        if (this.livesLeft <= 0) {
            if (this.facingPose != 6 && this.jumpTimer == 0) {
                this.playerDead = true;
            } else {
                this.jumpTimer = 0;
            }
        }
        if (this.boostTimer > 0) {
            moveSpeed = 9;
            --this.boostTimer;
        } else {
            moveSpeed = 7;
        }
        // fallSpeed 8 makes applyGravity probe 2 pixels below the feet; that is how checkTile
        // keeps seeing the slope tile under a climbing player.
        if (this.climbingMode) {
            this.fallSpeed = 8;
        }
        this.applyGravity();
        // applyGravity has already raised fallSpeed on this tick if the player is airborne, so the
        // speed built up while rising is carried into the fall that follows the jump.
        this.updateJump();
        switch (this.moveDirection) {
            case 0: {
                if (!this.climbingMode) {
                    // Walking tests the point just past the leading edge: half the current frame's
                    // width plus the step, at foot level. collides returns true when that tile can
                    // be entered.
                    if (this.collides(this.playerX - (playerRects[animRules[this.playerState][0] + (this.animFrame >> 1)][2] >> 1) - moveSpeed, this.playerY, 0)) {
                        if (this.facingPose == 4) {
                            this.playerX -= moveSpeed;
                            this.scrollLeft(-moveSpeed);
                            break;
                        }
                        this.playerX -= moveSpeed;
                        this.scrollLeft(-moveSpeed);
                    }
                    break;
                }
                // On a slope, each tick moves 3 pixels diagonally, up or down according to facing.
                // No tile test is made here, because applyGravity's probe handles the slope tiles.
                this.setPlayerState(5);
                if (this.facing == -1) {
                    this.playerX -= 3;
                    this.playerY -= 3;
                    this.scrollLeft(-3);
                    break;
                }
                this.playerX -= 3;
                this.playerY += 3;
                this.scrollLeft(-3);
                break;
            }
            case 1: {
                if (!this.climbingMode) {
                    if (this.collides(this.playerX + (playerRects[animRules[this.playerState][0] + (this.animFrame >> 1)][2] >> 1) + moveSpeed, this.playerY, 0)) {
                        if (this.facingPose == 4) {
                            this.playerX += moveSpeed;
                            this.scrollRight(moveSpeed);
                            break;
                        }
                        this.playerX += moveSpeed;
                        this.scrollRight(moveSpeed);
                    }
                    break;
                }
                this.setPlayerState(5);
                if (this.facing == -1) {
                    this.playerX += 3;
                    this.playerY += 3;
                    this.scrollRight(3);
                    break;
                }
                this.playerX += 3;
                this.playerY -= 3;
                this.scrollRight(3);
                break;
            }
            default:
                break;
        }
        switch (this.facingPose) {
            case 5: {
                // Rising needs both the feet point and the head point above it to be passable (the
                // head uses axis 2). Otherwise the jump ends at once and gravity takes over.
                if (this.collides(this.playerX, this.playerY - (this.jumpTimer >> 2), 0) && this.collides(this.playerX, this.playerY - playerRects[0][3] - (this.jumpTimer >> 2), 2)) {
                    this.playerY -= this.jumpTimer >> 2;
                    break;
                }
                this.jumpTimer = 0;
                break;
            }
            case 6: {
                // Falling drops fallSpeed >> 2 pixels, but not while on a slope.
                if (!this.climbingMode) {
                    this.setPlayerState(4);
                    this.playerY += this.fallSpeed >> 2;
                }
                break;
            }
            default:
                break;
        }
        this.advanceAnimation();
    }

    /**
     * Restarts the animation only when the state actually changes, so calling it every tick with
     * the same state does not freeze the frame.
     */
    private void setPlayerState(int newState) {
        if (this.playerState != newState) {
            this.animFrame = 0;
            this.playerState = newState;
        }
    }

    /**
     * Advances animFrame through 0..2 × count - 1. Then, per animRules, it loops, switches state
     * (to idle if still, walk if moving), or holds the last frame. Example: walking has 4 frames,
     * so animFrame runs 0..7 and shows frames 0, 0, 1, 1, 2, 2, 3, 3.
     */
    private void advanceAnimation() {
        if (this.animFrame < (animRules[this.playerState][1] << 1) - 1) {
            ++this.animFrame;
            // Shooting while moving or in the air skips to the last shooting frame after two
            // ticks, so the pose ends quickly and the normal state returns.
            if (this.playerState == 2 && (this.moveDirection != 4 || this.facingPose != 4) && this.animFrame > 1) {
                this.animFrame = (animRules[this.playerState][1] << 1) - 1;
                return;
            }
        } else {
            if (animRules[this.playerState][2] == 1) {
                this.animFrame = 0;
                return;
            }
            if (animRules[this.playerState][3] != -1) {
                if (this.moveDirection == 4) {
                    this.setPlayerState(animRules[this.playerState][3]);
                    return;
                }
                this.setPlayerState(1);
            }
        }
    }

    /**
     * Applies gravity: while the ground below is free it speeds up the fall and sets the falling
     * pose. On the tick the probe finds the ground, it snaps the feet to the tile grid and chooses
     * walk or idle.
     */
    private void applyGravity() {
        // The probe runs before the climbingMode test, so checkTile's slope handling still runs
        // while climbing even though gravity does not apply.
        if (this.collides(this.playerX, this.playerY + (this.fallSpeed >> 2), 0) && !this.climbingMode) {
            if (this.fallSpeed < 48) {
                ++this.fallSpeed;
            }
            this.facingPose = 6;
            return;
        }
        if (this.facingPose == 6 && !this.climbingMode) {
            this.facingPose = 4;
            // Rounds the expected position down to a multiple of 16, the top of the ground row.
            // Example: feet at 70 with fallSpeed 12 probe 73, which is in row 4, and snap to 64.
            this.playerY = this.playerY + (this.fallSpeed >> 2) >> 4 << 4;
            // With fallSpeed 4, the next probe is 1 pixel below the feet, inside the ground row,
            // so the player stays grounded.
            this.fallSpeed = 4;
            if (this.playerState != 5) {
                if (this.moveDirection != 4) {
                    this.setPlayerState(1);
                    return;
                }
                this.setPlayerState(0);
                return;
            }
        } else {
            this.facingPose = 4;
        }
    }

    /**
     * While a jump runs, it sets the rising pose, lowers the timer and drops any slope grip. After
     * the jump, it changes the jump state back to walk or idle.
     */
    private void updateJump() {
        if (this.jumpTimer > 0) {
            this.facingPose = 5;
            this.jumpTimer -= 2;
            this.climbingMode = false;
            return;
        }
        if (this.playerState == 3) {
            if (this.moveDirection != 4) {
                this.setPlayerState(1);
                return;
            }
            this.setPlayerState(0);
        }
    }

    /**
     * Draws the player from the current frame, anchored bottom-centre (33) at the feet, mirrored
     * when flipped, with the offset for that frame.
     */
    private void drawPlayer(Graphics g) {
        if (!this.playerVisible) {
            return;
        }
        // blink while recovering from a hit
        if (this.hurtCooldown < 30 && (this.hurtCooldown == 10 || this.hurtCooldown == 20)) {
            return;
        }
        if (this.flipped == 0) {
            // The frame index is animRules' first frame plus animFrame >> 1; the same index picks
            // the x offset from moveTimings.
            drawRegion(g, playerSheet, playerFrames[animRules[this.playerState][0] + (this.animFrame >> 1)], this.toScreenX(this.playerX) + this.moveTimings[animRules[this.playerState][0] + (this.animFrame >> 1)], this.toScreenY(this.playerY), 33);
            return;
        }
        drawRegionFlipped(g, playerSheet, playerFrames[animRules[this.playerState][0] + (this.animFrame >> 1)], this.toScreenX(this.playerX) + this.moveTimings[(this.flipped << 4) + animRules[this.playerState][0] + (this.animFrame >> 1)], this.toScreenY(this.playerY),
                33);
    }

    /**
     * Moves each living mob: type 2 first turns toward the player outside a 10-pixel dead zone,
     * then each mob that is not touching the player patrols 2 pixels and turns at its bounds.
     */
    private void moveMobs() {
        for (int i = 0; i < this.mobX.length; ++i) {
            if (this.mobHealth[i] > 0) {
                if (this.mobType[i] == 2) {
                    if (this.mobX[i] > this.playerX + 10) {
                        this.mobFacing[i] = 1;
                    } else if (this.mobX[i] < this.playerX - 10) {
                        this.mobFacing[i] = 0;
                    }
                }
                // mobHit was set by last tick's checkCollisions, so a mob touching the player
                // stops for this tick.
                if (this.mobHit[i] == 0) {
                    if (this.mobFacing[i] == 0) {
                        if (this.mobX[i] < this.mobMaxX[i]) {
                            this.mobX[i] += 2;
                        } else {
                            this.mobFacing[i] = 1;
                        }
                    } else if (this.mobX[i] > this.mobMinX[i]) {
                        this.mobX[i] -= 2;
                    } else {
                        this.mobFacing[i] = 0;
                    }
                }
                this.animateMob(i);
            }
        }
    }

    /**
     * Cycles a 0..15 timer and shows frame timer >> 2 (0..3, four ticks each), or 4..7 when hit.
     * mobHit is cleared here, so the hit frames show only while the contact is found again each
     * tick.
     */
    private void animateMob(int i) {
        if (this.animTimings[i] < 15) {
            ++this.animTimings[i];
        } else {
            this.animTimings[i] = 0;
        }
        if (this.mobHit[i] == 0) {
            this.animFrames[i] = this.animTimings[i] >> 2;
        } else {
            this.animFrames[i] = 4 + (this.animTimings[i] >> 2);
        }
        this.mobHit[i] = 0;
    }

    /**
     * Draws every bonus, including collected ones parked at x -100, which lands off the left of
     * the screen.
     */
    private void drawBonuses(Graphics g) {
        if (this.bonusX == null) {
            return;
        }
        for (int i = 0; i < this.bonusX.length; ++i) {
            drawRegion(g, spriteSheet, this.bonusRects[this.bonusTypes[i]], this.toScreenX(this.bonusX[i]), this.toScreenY(this.bonusY[i]), 0);
        }
    }

    /**
     * Bounces live flyers inside their box and cycles their frames. Dead flyers sink until the
     * tile below their frame blocks, then switch once to the ground frame.
     */
    private void moveFlyers() {
        for (int i = 0; i < this.flyerMinX.length; ++i) {
            if (this.flyerHealth[i] <= 0) {
                // a dead flyer drops to the ground
                if (this.collides(this.flyerX[i], this.flyerY[i] + this.flyerRects[this.flyerFrames[i]][3] + 1, 1)) {
                    ++this.flyerY[i];
                } else if (this.flyerFrames[i] != this.flyerRects.length - 1) {
                    this.flyerY[i] += 9;
                    this.flyerFrames[i] = this.flyerRects.length - 1;
                }
            } else {
                this.flyerX[i] += this.flyerDx[i];
                this.flyerY[i] += this.flyerDy[i];
                // The speed flips after the step past a bound, so a flyer can end up to 4 pixels
                // outside its box before turning.
                if (this.flyerX[i] < this.flyerMinX[i] || this.flyerX[i] > this.flyerRight[i]) {
                    this.flyerDx[i] = -this.flyerDx[i];
                }
                if (this.flyerY[i] < this.flyerMinY[i] || this.flyerY[i] > this.flyerMaxY[i]) {
                    this.flyerDy[i] = -this.flyerDy[i];
                }
                if (this.flyerFrames[i] < 2) {
                    ++this.flyerFrames[i];
                } else {
                    this.flyerFrames[i] = 0;
                }
            }
        }
    }

    /**
     * Moves the flyers, then draws them, so flyer motion happens only on ticks when drawScene
     * calls this.
     */
    private void drawFlyers(Graphics g) {
        if (this.flyerMinX == null) {
            return;
        }
        this.moveFlyers();
        for (int i = 0; i < this.flyerMinX.length; ++i) {
            drawRegion(g, vSheet, this.flyerRects[this.flyerFrames[i]], this.toScreenX(this.flyerX[i]), this.toScreenY(this.flyerY[i]), 0);
        }
    }

    /**
     * Draws mobs by type, anchored bottom-centre at their feet, mirrored when facing left.
     */
    private void drawMobs(Graphics g) {
        if (this.mobX == null) {
            return;
        }
        if (this.animCounter < 2) {
            ++this.animCounter;
        } else {
            this.animCounter = 0;
        }
        for (int i = 0; i < this.mobX.length; ++i) {
            switch (this.mobType[i]) {
                // Type 0 is drawn whatever its health; types 0 and 1 cannot be killed the same
                // way, since only types 1 and 2 take shot damage.
                case 0: {
                    if (this.mobFacing[i] == 0) {
                        drawRegion(g, koSheet, this.koRects[this.animFrames[i]], this.toScreenX(this.mobX[i]), this.toScreenY(this.mobY[i]), 33);
                        break;
                    }
                    drawRegionFlipped(g, koSheet, this.koRects[this.animFrames[i]], this.toScreenX(this.mobX[i]), this.toScreenY(this.mobY[i]), 33);
                    break;
                }
                case 1: {
                    // Type 1 vanishes once its health reaches 0.
                    if (this.mobHealth[i] > 0) {
                        if (this.mobFacing[i] == 0) {
                            drawRegion(g, solSheet, this.activeSolRects[this.animFrames[i]], this.toScreenX(this.mobX[i]) + this.bobOffsets[this.animFrames[i]], this.toScreenY(this.mobY[i]), 33);
                            break;
                        }
                        drawRegionFlipped(g, solSheet, this.activeSolRects[this.animFrames[i]], this.toScreenX(this.mobX[i]) + this.bobOffsets[this.animFrames[i] + (this.mobFacing[i] << 3)], this.toScreenY(this.mobY[i]), 33);
                    }
                    break;
                }
                case 2: {
                    if (this.mobFacing[i] == 0) {
                        drawRegion(g, mumSheet, this.mummyRects[this.animFrames[i]], this.toScreenX(this.mobX[i]), this.toScreenY(this.mobY[i]), 33);
                    } else {
                        drawRegionFlipped(g, mumSheet, this.mummyRects[this.animFrames[i]], this.toScreenX(this.mobX[i]), this.toScreenY(this.mobY[i]), 33);
                    }
                    g.setColor(16711680);
                    // The health bar is 1 pixel per point and centred 50 pixels above the feet.
                    // Example: 20 health draws 20 pixels starting 10 left of the mob.
                    g.fillRect(this.toScreenX(this.mobX[i]) - (this.mobHealth[i] >> 1), this.toScreenY(this.mobY[i]) - 50, this.mobHealth[i], 2);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Shows the pre-drawn tile buffer at the current scroll offset; tiles are drawn only when the
     * buffer shifts.
     */
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, 128, 128);
        drawImage(g, frameBuffer, this.scrollX, this.scrollY, 0);
    }

    /**
     * Returns true when the world point may be entered, false when blocked. Negative tile bytes
     * count as blocked, and axis 0 may also move the player onto or off a slope.
     */
    private boolean collides(int x, int y, int axis) {
        byte tile;
        // A signed byte is always smaller than the array length, so only the sign test decides.
        if ((tile = levelData[tileIndex(x, y)]) >= 0 && tile < levelData.length) {
            return this.checkTile(tile, axis, x, y);
        }
        return false;
    }

    // axis 0 moves the player (slopes and exits), 1 tests shots and particles, other values test headroom
    private boolean checkTile(int tile, int axis, int x, int y) {
        switch (axis) {
            case 0:
                switch (tileType(tile)) {
                    // Stepping onto a free tile ends a slope ride and switches to walking.
                    case 0:
                        if (this.climbingMode) {
                            this.climbingMode = false;
                            this.setPlayerState(1);
                        }
                        return true;
                    case 1:
                        if (this.climbingMode) {
                            this.climbingMode = false;
                            this.setPlayerState(1);
                        }
                        return false;
                    case 3: {
                        // offsetX and offsetY give the point within its 16-pixel cell, and cellX
                        // and cellY give the cell's top-left corner.
                        int offsetX = x % 16;
                        int offsetY = y % 16;
                        int cellX = x >> 4 << 4;
                        int cellY = y >> 4 << 4;
                        switch (tile) {
                            // Tiles 10, 15, 17 and 24 catch a falling player (state 4), snapping
                            // to one of two spots by the half of the cell entered. Otherwise they
                            // block a player who is not on a slope.
                            case 10:
                                this.facing = 1;
                                if (!this.climbingMode && this.playerState == 4) {
                                    if (offsetX > 7) {
                                        this.playerX = cellX + 11;
                                        this.playerY = cellY;
                                        this.climbingMode = true;
                                        this.setPlayerState(0);
                                        return false;
                                    }
                                    if (offsetY > 3) {
                                        this.playerX = cellX + 3;
                                        this.playerY = cellY + 7;
                                        this.climbingMode = true;
                                        this.setPlayerState(0);
                                        return false;
                                    }
                                    return true;
                                }
                                if (!this.climbingMode) {
                                    return true;
                                }
                                // falls through
                            case 2:
                                if (!this.climbingMode) {
                                    return true;
                                }
                                break;
                            // Tile 3 rises to the right. Moving left or falling onto it starts a
                            // slope ride; moving right or standing lets the player pass. Moving
                            // right within the top 4 pixels leaves it at the cell top.
                            case 3:
                                this.facing = 1;
                                if (!this.climbingMode) {
                                    if (this.playerState != 4 && this.moveDirection != 0) {
                                        this.fallSpeed = 8;
                                        return true;
                                    }
                                    this.climbingMode = true;
                                    this.setPlayerState(0);
                                    if (offsetX > 7) {
                                        this.playerX = cellX + 11;
                                        this.playerY = cellY;
                                    } else {
                                        this.playerX = cellX + 3;
                                        this.playerY = cellY + 7;
                                    }
                                    this.fallSpeed = 8;
                                    return false;
                                }
                                // A jump in progress keeps its state and passes; otherwise the
                                // feet snap to the cell's top and walking resumes, with the tile
                                // reported as blocked.
                                if (this.moveDirection != 0 && this.moveDirection == 1 && offsetY < 4) {
                                    this.climbingMode = false;
                                    if (this.playerState == 3) {
                                        this.setPlayerState(3);
                                        this.fallSpeed = 8;
                                        return true;
                                    }
                                    this.playerY = cellY;
                                    this.setPlayerState(1);
                                }
                                this.fallSpeed = 8;
                                return false;
                            // Tile 6 mirrors tile 3: it rises to the left, catches a player moving
                            // right or falling, and releases at the top when moving left.
                            case 6:
                                this.facing = -1;
                                if (!this.climbingMode) {
                                    if (this.playerState != 4 && this.moveDirection != 1) {
                                        this.fallSpeed = 8;
                                        return true;
                                    }
                                    this.setPlayerState(0);
                                    this.climbingMode = true;
                                    if (offsetX < 9) {
                                        this.playerX = cellX + 3;
                                        this.playerY = cellY;
                                    } else {
                                        this.playerX = cellX + 12;
                                        this.playerY = cellY + 7;
                                    }
                                    this.fallSpeed = 8;
                                    return false;
                                }
                                if (this.moveDirection != 1 && this.moveDirection == 0 && offsetY < 4) {
                                    this.climbingMode = false;
                                    if (this.playerState == 3) {
                                        this.setPlayerState(3);
                                        this.fallSpeed = 8;
                                        return true;
                                    }
                                    this.playerY = cellY;
                                    this.setPlayerState(1);
                                }
                                this.fallSpeed = 8;
                                return false;
                            case 7:
                                if (!this.climbingMode) {
                                    return true;
                                }
                                break;
                            case 15:
                                this.facing = -1;
                                if (!this.climbingMode && this.playerState == 4) {
                                    if (offsetX < 9) {
                                        this.playerX = cellX + 3;
                                        this.playerY = cellY;
                                        this.climbingMode = true;
                                        this.setPlayerState(0);
                                        return false;
                                    }
                                    this.climbingMode = true;
                                    this.setPlayerState(0);
                                    this.playerX = cellX + 12;
                                    this.playerY = cellY + 7;
                                    return false;
                                }
                                if (!this.climbingMode) {
                                    return true;
                                }
                                // falls through
                            case 11:
                                if (!this.climbingMode) {
                                    return true;
                                }
                                break;
                            case 14:
                                if (!this.climbingMode) {
                                    return true;
                                }
                                break;
                            // Tile 17 releases a slope rider moving left in the lower half of the
                            // cell. The player steps off the bottom by 16 - offsetY; example:
                            // offsetY 10 moves the player 6 pixels left to the cell bottom.
                            case 17:
                                this.facing = 1;
                                if (!this.climbingMode && this.playerState == 4) {
                                    if (offsetX > 7) {
                                        this.playerX = cellX + 11;
                                        this.playerY = cellY;
                                        this.climbingMode = true;
                                        this.setPlayerState(0);
                                        return false;
                                    }
                                    this.climbingMode = true;
                                    this.setPlayerState(0);
                                    this.playerX = cellX + 3;
                                    this.playerY = cellY + 7;
                                    return false;
                                }
                                if (this.climbingMode && this.moveDirection == 0 && offsetY >= 8) {
                                    this.playerX -= 16 - offsetY;
                                    this.playerY = cellY + 16;
                                    if (this.playerState != 3) {
                                        this.setPlayerState(1);
                                    } else {
                                        this.setPlayerState(3);
                                    }
                                    this.climbingMode = false;
                                    break;
                                }
                                if (!this.climbingMode) {
                                    return true;
                                }
                                break;
                            case 24:
                                this.facing = -1;
                                if (!this.climbingMode && this.playerState == 4) {
                                    if (offsetX < 9) {
                                        this.playerX = cellX + 3;
                                        this.playerY = cellY;
                                        this.climbingMode = true;
                                        this.setPlayerState(0);
                                        return false;
                                    }
                                    this.climbingMode = true;
                                    this.setPlayerState(0);
                                    this.playerX = cellX + 12;
                                    this.playerY = cellY + 7;
                                    return false;
                                }
                                // Tile 24 mirrors tile 17 for a rider moving right.
                                if (this.climbingMode && this.moveDirection == 1 && offsetY >= 8) {
                                    this.playerY = cellY + 16;
                                    this.climbingMode = false;
                                    this.playerX += 16 - offsetY;
                                    if (this.playerState != 3) {
                                        this.setPlayerState(1);
                                        break;
                                    }
                                    this.setPlayerState(3);
                                    break;
                                }
                                if (!this.climbingMode) {
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                        // Slope cases that break out of the inner switch report the tile as
                        // blocked.
                        return false;
                    }
                    case 5:
                        // level exit
                        if (!loading) {
                            // Setting loading first makes the exit fire once, even though the
                            // player may touch the tile on several probes.
                            loading = true;
                            this.nextLevel();
                        }
                        return false;
                    default:
                        return false;
                }
            // Shots and particles pass free tiles and exit tiles but stop at solid tiles and at
            // every slope tile.
            case 1:
                switch (tileType(tile)) {
                    case 0:
                        return true;
                    case 1:
                        return false;
                    case 3:
                        switch (tile) {
                            case 18:
                            case 107:
                            case 136:
                            case 137:
                            case 138:
                            case 139:
                            case 140:
                            case 141:
                                return false;
                            default:
                                return false;
                        }
                    default:
                        return true;
                }
            // Other axes, such as the head test while jumping, are blocked only by solid tiles.
            default:
                switch (tileType(tile)) {
                    case 0:
                        return true;
                    case 1:
                        return false;
                    default:
                        return true;
                }
        }
    }

    // 0 = free, 1 = solid, 3 = slope or ledge, 5 = exit
    private static int tileType(int tile) {
        // Maps a tile byte to its kind; any value not listed, including 0, is free.
        switch (tile) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 14:
            case 15:
            case 17:
            case 24:
                return 3;
            case 12:
            case 13:
            case 18:
            case 19:
            case 21:
                return 1;
            case 20:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Tests the player, mobs, particles, beams, flyers, gates and checkpoints against each other
     * once per tick, and applies damage, knockback, dialogs and script starts.
     */
    private void checkCollisions() {
        for (int i = 0; i < this.mobX.length; ++i) {
            if (this.mobHealth[i] > 0) {
                // The player's box uses frame 0's size: 17 pixels wide, centred, so x - 8 to x +
                // 8, and 31 pixels high above the feet.
                if (rectsOverlap(this.playerX - (playerRects[0][2] >> 1), this.playerY - playerRects[0][3], this.playerX + (playerRects[0][2] >> 1), this.playerY,
                        this.mobX[i] - (this.solRectSets[this.mobType[i]][0][2] >> 1), this.mobY[i] - this.solRectSets[this.mobType[i]][0][3], this.mobX[i] + (this.solRectSets[this.mobType[i]][0][2] >> 1),
                        this.mobY[i])) {
                    // A touching mob turns to face the player, and mobHit makes it pause and show
                    // its hit frames on the next tick.
                    if (this.mobX[i] > this.playerX) {
                        this.mobFacing[i] = 1;
                    } else {
                        this.mobFacing[i] = 0;
                    }
                    this.mobHit[i] = 1;
                    this.hurtPlayer();
                    if (this.mobType[i] == 0) {
                        this.showDialog(0);
                    } else {
                        this.showDialog(1);
                    }
                }
                // Only types 1 and 2 take shots. The 5x5 shot box is tested against a mob box
                // whose top is 8 pixels lower than its body box, and a hit frees the shot.
                if (this.mobType[i] != 0) {
                    for (int j = 0; j < this.shotX.length; ++j) {
                        if (rectsOverlap(this.shotX[j], this.shotY[j], this.shotX[j] + 5, this.shotY[j] + 5, this.mobX[i] - (this.solRectSets[this.mobType[i]][0][2] >> 1),
                                this.mobY[i] - this.solRectSets[this.mobType[i]][0][3] + 8, this.mobX[i] + (this.solRectSets[this.mobType[i]][0][2] >> 1), this.mobY[i])) {
                            // A powered shot (shotPower 1) does 2 damage instead of 1.
                            // Ordinary mobs have 4 health and the type 2 mob has 20, so a powered
                            // shot halves the hits needed.
                            this.mobHealth[i] -= 1 + this.shotPower[j];
                            soundKill.play();
                            this.shotX[j] = -100;
                            // A type 1 mob dying gives a dialog; the type 2 mob dying starts the
                            // closing script 6.
                            if (this.mobHealth[i] <= 0 && this.mobType[i] == 1) {
                                this.showDialog(7);
                            } else if (this.mobHealth[i] <= 0 && this.mobType[i] == 2) {
                                this.startScript(6);
                            }
                        }
                    }
                }
            }
        }
        // A particle that hits the player is removed, pushes the player 5 pixels in its own
        // direction if that spot is free, and costs a life.
        for (int i = 0; i < 30; ++i) {
            if (this.particleX[i] != -100 && rectsOverlap(this.playerX - (playerRects[0][2] >> 1), this.playerY - playerRects[0][3], this.playerX + (playerRects[0][2] >> 1), this.playerY, this.particleX[i],
                    this.particleY[i], this.particleX[i] + 5, this.particleY[i] + 5)) {
                this.particleX[i] = -100;
                if (this.particleDirections[i] == 0) {
                    if (this.collides(this.playerX - 5, this.playerY, 0)) {
                        this.playerX -= 5;
                    }
                } else if (this.collides(this.playerX + 5, this.playerY, 0)) {
                    this.playerX += 5;
                }
                this.hurtPlayer();
                this.showDialog(6);
            }
        }
        // Beams hurt only in normal play without a shield. The player is knocked back 10 pixels
        // against the facing direction, while the camera moves by moveSpeed.
        if (this.shieldTimer <= 0 && this.panSwitch == -1) {
            for (int i = 0; i < this.beamX.length; ++i) {
                if (this.beamActive[i] == 1 && rectsOverlap(this.playerX - (playerRects[0][2] >> 1), this.playerY - playerRects[0][3], this.playerX + (playerRects[0][2] >> 1), this.playerY, this.beamX[i] - 1,
                        this.beamY[i], this.beamEndX[i], this.beamEndY[i])) {
                    if (this.flipped == 0) {
                        this.playerX -= 10;
                        this.scrollLeft(-moveSpeed);
                    } else {
                        this.playerX += 10;
                        this.scrollRight(moveSpeed);
                    }
                    this.hurtPlayer();
                    this.showDialog(2);
                }
            }
        }
        // Touching a live flyer hurts the player. Shots cost it 1 or 2 health, and its death
        // starts a dialog.
        for (int i = 0; i < this.flyerX.length; ++i) {
            if (this.flyerHealth[i] > 0) {
                if (rectsOverlap(this.playerX - (playerRects[0][2] >> 1), this.playerY - playerRects[0][3], this.playerX + (playerRects[0][2] >> 1), this.playerY, this.flyerX[i], this.flyerY[i], this.flyerX[i] + 16,
                        this.flyerY[i] + 16)) {
                    this.hurtPlayer();
                }
                for (int j = 0; j < this.shotX.length; ++j) {
                    if (rectsOverlap(this.shotX[j], this.shotY[j], this.shotX[j] + 5, this.shotY[j] + 5, this.flyerX[i], this.flyerY[i], this.flyerX[i] + 16, this.flyerY[i] + 16)) {
                        this.flyerHealth[i] -= 1 + this.shotPower[j];
                        soundKill.play();
                        this.shotX[j] = -100;
                        if (this.flyerHealth[i] <= 0) {
                            this.showDialog(8);
                        }
                    }
                }
            }
        }
        // An opening or closed gate pushes the player 10 pixels back to the side they came from,
        // and it stops shots.
        for (int i = 0; i < this.gateX.length; ++i) {
            if (rectsOverlap(this.playerX - (playerRects[0][2] >> 1), this.playerY - playerRects[0][3], this.playerX + (playerRects[0][2] >> 1), this.playerY, this.gateX[i], this.gateY[i], this.gateX[i] + 16,
                    this.gateY[i] + this.gateHeight[i])) {
                if (this.playerX < this.gateX[i]) {
                    this.playerX -= 10;
                    this.scrollLeft(-moveSpeed);
                } else {
                    this.playerX += 10;
                    this.scrollRight(moveSpeed);
                }
                this.showDialog(3);
            }
            for (int j = 0; j < this.shotX.length; ++j) {
                if (rectsOverlap(this.shotX[j], this.shotY[j], this.shotX[j] + 5, this.shotY[j] + 5, this.gateX[i], this.gateY[i], this.gateX[i] + 16, this.gateY[i] + this.gateHeight[i])) {
                    this.shotX[j] = -100;
                }
            }
        }
        // The subtitleLevel test keeps the script from starting again while the player still
        // stands on the checkpoint after it begins.
        if (this.checkpointX != null && !this.subtitleLevel) {
            for (int i = 0; i < this.checkpointX.length; ++i) {
                if (rectsOverlap(this.playerX - (playerRects[0][2] >> 1), this.playerY - playerRects[0][3], this.playerX + (playerRects[0][2] >> 1), this.playerY, this.checkpointX[i], this.checkpointY[i], this.checkpointX[i] + 16,
                        this.checkpointY[i] + 16)) {
                    switch (currentLevel) {
                        case 2: {
                            this.startScript(1);
                            break;
                        }
                        case 6: {
                            this.startScript(3);
                            break;
                        }
                        case 10: {
                            this.startScript(5);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the camera 4 pixels a tick toward the screen targets chosen by movement and pose.
     */
    private void scrollCamera() {
        this.scrollTowardX(this.stepsHorizontal[this.moveDirection], 4);
        this.scrollTowardY(this.stepsVertical[this.facingPose], 4);
    }

    /**
     * Leaves a 10-pixel dead zone on each side of the target; outside it, the camera steps by
     * speed.
     */
    private void scrollTowardY(int targetY, int speed) {
        if (this.toScreenY(this.playerY) < targetY - 10) {
            this.scrollUp(-speed);
            return;
        }
        if (this.toScreenY(this.playerY) > targetY + 10) {
            this.scrollDown(speed);
        }
    }

    private void scrollTowardX(int targetX, int speed) {
        if (this.toScreenX(this.playerX) < targetX - 10) {
            this.scrollLeft(-speed);
            return;
        }
        if (this.toScreenX(this.playerX) > targetX + 10) {
            this.scrollRight(speed);
        }
    }

    /**
     * Scrolls the view down by vertSpeed pixels. Past -32, the buffer shifts up one tile and the
     * leftover pixels are kept. At the map's bottom rows, it clamps at -32 instead. Scripts do not
     * scroll vertically.
     */
    private void scrollDown(int vertSpeed) {
        if (this.subtitleLevel) {
            return;
        }
        this.scrollY -= vertSpeed;
        if (this.scrollY <= -32) {
            if (tileY + 10 >= 17 || this.subtitleLevel) {
                this.scrollY = -32;
                return;
            }
            // Example: scrollY -30 with speed 4 gives -34, which leaves 2 over; after the shift,
            // scrollY is -16 - 2 = -18.
            int over = Math.abs(this.scrollY + 32);
            scrollTilesDown();
            this.scrollY = -16;
            this.scrollY -= over;
        }
    }

    /**
     * Scrolls the view up. At 0 the buffer shifts down one tile, keeping the overshoot; at map row
     * 0 it clamps at 0. Example: scrollY -2 with speed 4 gives +2, so it becomes -14 after the
     * shift.
     */
    private void scrollUp(int vertSpeed) {
        if (this.subtitleLevel) {
            return;
        }
        this.scrollY -= vertSpeed;
        if (this.scrollY >= 0) {
            if (tileY <= 0) {
                this.scrollY = 0;
                return;
            }
            int over = this.scrollY;
            scrollTilesUp();
            this.scrollY = -16;
            this.scrollY += over;
        }
    }

    /**
     * Scrolls right. Past -32 the buffer shifts left one tile, keeping the overshoot. At the map's
     * right edge it clamps and clears cameraMoving, so a pan toward the edge can end.
     */
    private void scrollRight(int horSpeed) {
        this.scrollX -= horSpeed;
        if (this.scrollX <= -32) {
            if (tileX + 10 >= 128) {
                this.scrollX = -32;
                this.cameraMoving = false;
                return;
            }
            int over = Math.abs(this.scrollX + 32);
            scrollTilesRight();
            this.scrollX = -16;
            this.scrollX -= over;
        }
    }

    /**
     * Scrolls left, mirroring scrollRight. At tileX 0 it clamps at 0 and clears cameraMoving.
     */
    private void scrollLeft(int horSpeed) {
        this.scrollX -= horSpeed;
        if (this.scrollX >= 0) {
            if (tileX <= 0) {
                this.scrollX = 0;
                this.cameraMoving = false;
                return;
            }
            int over = this.scrollX;
            scrollTilesLeft();
            this.scrollX = -16;
            this.scrollX += over;
        }
    }

    /**
     * Repaints the whole 10x10 tile window into the frame buffer. It is used after loadLevel has
     * placed tileX and tileY.
     */
    private static void redrawBackground() {
        frameGraphics.setColor(skyColors[backgroundColor]);
        frameGraphics.fillRect(0, 0, 160, 160);
        for (int y = 0; y < 10; ++y) {
            for (int x = 0; x < 10; ++x) {
                short tile = tileAt(tileX + x, tileY + y);
                // Tile value t uses sheet entry t - 1. For t = 0, tileRect(-1) gives {112, -16,
                // 16, 16}, which places the sheet below the clipped cell, so empty cells keep the
                // sky colour.
                drawRegion(frameGraphics, tileSheet, tileRect(tile - 1), x << 4, y << 4, 0);
            }
        }
    }

    /**
     * Shifts the buffer one tile right through columnBuffer, clears the new left column to sky,
     * then draws map column tileX into it.
     */
    private static void scrollTilesLeft() {
        --tileX;
        // i from 2 to 10 moves columns 128 down to 0, each 16 pixels right; the rightmost column
        // drops off.
        for (int i = 2; i < 11; ++i) {
            columnGraphics.drawImage(frameBuffer, -160 + (i << 4), 0, 0);
            frameGraphics.drawImage(columnBuffer, 160 - (i - 1 << 4), 0, 0);
        }
        frameGraphics.setColor(skyColors[backgroundColor]);
        frameGraphics.fillRect(0, 0, 16, 160);
        for (int i = 0; i < 10; ++i) {
            short tile;
            if ((tile = tileAt(tileX, tileY + i)) != 0) {
                drawRegion(frameGraphics, tileSheet, tileRect(tile - 1), 0, i << 4, 0);
            }
        }
    }

    /**
     * Shifts the buffer one tile left by drawing it onto itself at -16, then fills the right
     * column from map column tileX + 9.
     */
    private static void scrollTilesRight() {
        ++tileX;
        frameGraphics.drawImage(frameBuffer, -16, 0, 0);
        frameGraphics.setColor(skyColors[backgroundColor]);
        frameGraphics.fillRect(144, 0, 16, 160);
        for (int i = 0; i < 10; ++i) {
            short tile;
            if ((tile = tileAt(tileX + 10 - 1, tileY + i)) != 0) {
                drawRegion(frameGraphics, tileSheet, tileRect(tile - 1), 144, i << 4, 0);
            }
        }
    }

    /**
     * Shifts the buffer one tile down through rowBuffer, rows copied from the bottom up, then
     * fills the new top row from map row tileY.
     */
    private static void scrollTilesUp() {
        --tileY;
        for (int i = 2; i < 11; ++i) {
            rowGraphics.drawImage(frameBuffer, 0, -160 + (i << 4), 0);
            frameGraphics.drawImage(rowBuffer, 0, 160 - (i - 1 << 4), 0);
        }
        frameGraphics.setColor(skyColors[backgroundColor]);
        frameGraphics.fillRect(0, 0, 160, 16);
        for (int i = 0; i < 10; ++i) {
            short tile;
            if ((tile = tileAt(tileX + i, tileY)) != 0) {
                drawRegion(frameGraphics, tileSheet, tileRect(tile - 1), i << 4, 0, 0);
            }
        }
    }

    /**
     * Shifts the buffer up by drawing it onto itself at -16, then fills the bottom row from map
     * row tileY + 9.
     */
    private static void scrollTilesDown() {
        ++tileY;
        frameGraphics.drawImage(frameBuffer, 0, -16, 0);
        frameGraphics.setColor(skyColors[backgroundColor]);
        frameGraphics.fillRect(0, 144, 160, 16);
        for (int i = 0; i < 10; ++i) {
            short tile;
            if ((tile = tileAt(tileX + i, tileY + 10 - 1)) != 0) {
                drawRegion(frameGraphics, tileSheet, tileRect(tile - 1), i << 4, 144, 0);
            }
        }
    }

    // tile sheet has eight 16x16 tiles per row
    private static int[] tileRect(int tileNum) {
        // Example: tile 11 sits in row 1, column 3 of the sheet, so the rect is {48, 16, 16, 16}.
        return new int[]{tileNum - (tileNum >> 3 << 3) << 4, tileNum >> 3 << 4, 16, 16};
    }

    /**
     * Reads a tile by map column and row; there are 128 columns per row.
     */
    private static short tileAt(int x, int y) {
        return (short) levelData[(y << 7) + x];
    }

    /**
     * Converts a world point to its map index, so that collides can read the tile under it.
     */
    private static int tileIndex(int x, int y) {
        int column = tileColumn(x);
        return (tileRow(y) << 7) + column;
    }

    private static int tileColumn(int x) {
        return x >> 4;
    }

    /**
     * Uses y - 1, so a y on a multiple of 16 belongs to the row above it. Feet at y 64 are in row
     * 3, and y 65 is in row 4, which is why landing snaps to multiples of 16.
     */
    private static int tileRow(int y) {
        return y - 1 >> 4;
    }

    /**
     * World x to screen x. Example: world 200 with tileX 10 and scrollX -20 gives 200 - 160 - 20 =
     * 20.
     */
    private int toScreenX(int worldX) {
        return worldX - (tileX << 4) + this.scrollX;
    }

    /**
     * World y to screen y, using the same scheme as toScreenX.
     */
    private int toScreenY(int worldY) {
        return worldY - (tileY << 4) + this.scrollY;
    }

    /**
     * Keys are ignored while loading or while MenuScreens.screen is 0. Otherwise they go to the
     * game in state 1, or to the menus.
     */
    public final void keyPressed(int key) {
        if (!loading && MenuScreens.screen != 0) {
            if (state == 1) {
                this.handleGameKey(key);
                return;
            }
            MenuScreens.handleKey(key);
        }
    }

    /**
     * Handles game keys. Negative codes are the FullCanvas arrow, select and soft keys; positive
     * ones are digit characters, from 49 for '1' to 56 for '8'.
     */
    private void handleGameKey(int key) {
        // Keys are ignored while the camera pans to or from a gate.
        if (this.panSwitch != -1) {
            return;
        }
        switch (key) {
            // -7 returns to the menu, but not during a script.
            case -7: {
                if (this.subtitleLevel) {
                    return;
                }
                this.loadAssets();
                state = 0;
                return;
            }
            // -6 skips a running script to the start of its closing title card and closes any open
            // dialog.
            case -6: {
                if (this.subtitleLevel && this.subtitleFrame < this.subtitleLevelDurations[this.subtitleLevelOffset] - 20 && this.subtitleFrame > 20) {
                    this.subtitleFrame = this.subtitleLevelDurations[this.subtitleLevelOffset] - 20;
                    this.dialogTimer = -100;
                }
                break;
            }
            // Select or '5' fires.
            case -5:
            case 53: {
                if (!this.playerDead && !this.subtitleLevel) {
                    this.fire();
                    return;
                }
                return;
            }
            // Right arrow or '6' walks right. Starting to walk does not interrupt a jump, a fall
            // or a slope ride.
            case -4:
            case 54: {
                if (!this.playerDead && !this.subtitleLevel) {
                    this.moveDirection = 1;
                    this.flipped = 0;
                    if (this.playerState != 5 && this.playerState != 3 && this.playerState != 4) {
                        this.setPlayerState(1);
                        return;
                    }
                    break;
                }
                return;
            }
            case -3:
            case 52: {
                if (!this.playerDead && !this.subtitleLevel) {
                    this.flipped = 1;
                    this.moveDirection = 0;
                    if (this.playerState != 5 && this.playerState != 3 && this.playerState != 4) {
                        this.setPlayerState(1);
                        return;
                    }
                    break;
                }
                return;
            }
            // Down arrow or '8' interacts; it works even while dead or during a script.
            case -2:
            case 56: {
                this.handleInteract();
                return;
            }
            // Up arrow or '2' jumps straight up, only from the ground (facingPose 4).
            case -1:
            case 50: {
                if (!this.playerDead && !this.subtitleLevel) {
                    if (this.facingPose == 4) {
                        this.jumpTimer = 24;
                        this.setPlayerState(3);
                        return;
                    }
                    break;
                }
                return;
            }
            // '1' and '3' jump to the left or right, setting both the direction and the facing.
            case 49: {
                if (!this.playerDead && !this.subtitleLevel) {
                    if (this.facingPose == 4) {
                        this.moveDirection = 0;
                        this.jumpTimer = 24;
                        this.setPlayerState(3);
                        this.flipped = 1;
                        return;
                    }
                    break;
                }
                return;
            }
            case 51: {
                if (!this.playerDead && !this.subtitleLevel) {
                    if (this.facingPose == 4) {
                        this.moveDirection = 1;
                        this.jumpTimer = 24;
                        this.setPlayerState(3);
                        this.flipped = 0;
                        return;
                    }
                    break;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Handles key releases. Releasing a direction key stops horizontal movement and, on the
     * ground, returns to idle; other releases only clear the direction.
     */
    public final void keyReleased(int key) {
        switch (key) {
            case -4:
            case -3:
            case 52:
            case 54: {
                this.moveDirection = 4;
                if (this.facingPose != 5 && this.facingPose != 6) {
                    if (this.playerState != 6) {
                        this.setPlayerState(0);
                        return;
                    }
                    this.setPlayerState(2);
                    this.animFrame = animRules[this.playerState][1] << 1;
                    break;
                }
                return;
            }
            case -2:
            case -1:
            case 50:
            case 56: {
                this.moveDirection = 4;
                return;
            }
            // After a diagonal jump key is released, idle resumes only on the ground with no jump
            // running.
            case 49:
            case 51: {
                this.moveDirection = 4;
                if (this.jumpTimer == 0 && this.facingPose != 6) {
                    this.setPlayerState(0);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The whole game loop: serviceRepaints waits for paint to finish, so each pass is one game
     * tick, followed by a 5 ms sleep. The speed of play therefore follows how long painting takes.
     */
    public final void run() {
        while (true) {
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
            try {
                Thread.sleep(5L);
            }
            catch (InterruptedException e) {
            }
        }
    }

    /**
     * Drops all level and script images, then loads the text and menu images. The larger menu
     * images load only while MenuScreens.screen is 0.
     */
    private void loadAssets() {
        // Keeps paint and keys idle while the images are replaced.
        loading = true;
        clearImages();
        try {
            midlet.loadTexts(this, "/text.png");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        rSheet = loadImage("/r.png");
        azSheet = loadImage("/azN.png");
        if (MenuScreens.screen == 0) {
            imageCache = loadImage("/l.png");
            gLSheet = loadImage("/gL.png");
            cachedImage = imageCache;
        }
        soundBonus = new SoundPlayer(SoundPlayer.musicData);
        loading = false;
    }

    /**
     * Loads what a level needs: it frees old images, makes a new frame buffer, and picks the tile
     * sheet and sky by level. It reads the map and objects unless reloadAssets is false, then
     * loads sprites, places the tile window around the player and draws it.
     */
    public final void loadLevel(int level) {
        loading = true;
        this.dialogTimer = -100;
        clearImages();
        frameBuffer = Image.createImage(160, 160);
        frameGraphics = frameBuffer.getGraphics();
        System.gc();
        // Levels 3..6 use sheet t2 with sky 1, and levels 7..10 sheet t3 with sky 2. All other
        // levels use t1 with sky 0.
        if (currentLevel >= 3 && currentLevel <= 10) {
            if (currentLevel > 2 && currentLevel < 7) {
                tileSheet = loadImage("/t2");
                backgroundColor = 1;
            } else if (currentLevel > 6 && currentLevel < 11) {
                tileSheet = loadImage("/t3");
                backgroundColor = 2;
            }
        } else {
            tileSheet = loadImage("/t1");
            backgroundColor = 0;
        }
        System.gc();
        if (currentLevel == 12) {
            mumSheet = loadImage("/mum");
        }
        spriteSheet = loadImage("/sb");
        boolean levelRead = false;
        // A continued game keeps its map and object state unless no map was loaded yet.
        if (reloadAssets || levelData == null) {
            this.readLevel(level);
            levelRead = true;
        }
        columnBuffer = Image.createImage(16, 160);
        columnGraphics = columnBuffer.getGraphics();
        rowBuffer = Image.createImage(160, 16);
        rowGraphics = rowBuffer.getGraphics();
        System.gc();
        // Levels 1, 2 and 11 use HSt and st; 3..6 use k, sol and v; 7..10 use HS with hsRects and
        // egM; level 12 loads only k.
        if (currentLevel >= 3 && currentLevel != 11) {
            if (currentLevel < 7) {
                playerSheet = loadImage("/k");
                playerFrames = playerRects;
                solSheet = loadImage("/sol");
                vSheet = loadImage("/v");
                this.activeSolRects = this.solRects;
            } else if (currentLevel < 11) {
                playerSheet = loadImage("/HS");
                playerFrames = hsRects;
                solSheet = loadImage("/egM");
                this.activeSolRects = this.egMRects;
            } else if (currentLevel == 12) {
                playerSheet = loadImage("/k");
                playerFrames = playerRects;
            }
        } else {
            playerSheet = loadImage("/HSt");
            playerFrames = playerRects;
            solSheet = loadImage("/st");
            this.activeSolRects = this.stRects;
        }
        System.gc();
        koSheet = loadImage("/kot");
        heartSheet = loadImage("/hart");
        // Starts the window four tiles up and left of the player, clamped so that the 10x10 window
        // stays inside the map. Example: playerX 300 gives 18 - 4 = 14.
        tileX = (this.playerX >> 4) - 4;
        tileY = (this.playerY >> 4) - 4;
        if (tileX < 0) {
            tileX = 0;
        } else if (tileX > 117) {
            tileX = 117;
        }
        if (tileY < 0) {
            tileY = 0;
        } else if (tileY > 6) {
            tileY = 6;
        }
        redrawBackground();
        // resumeGame runs only on a fresh read or a restart, so a resumed game keeps its camera
        // and does not replay the opening script.
        if (reloadAssets || levelRead) {
            this.resumeGame();
        }
        loading = false;
        reloadAssets = true;
    }

    /**
     * Frees the play sprites and scroll strips, then loads the script texts, boss, character,
     * effect and portrait images. Script 6 also drops the tile sheet and uses its own effect
     * image.
     */
    private void loadScriptAssets() {
        this.dialogTimer = -100;
        playerSheet = null;
        playerFrames = null;
        solSheet = null;
        this.activeSolRects = null;
        koSheet = null;
        spriteSheet = null;
        vSheet = null;
        columnBuffer = null;
        columnGraphics = null;
        rowBuffer = null;
        rowGraphics = null;
        if (this.subtitleLevelOffset == 6) {
            tileSheet = null;
        }
        System.gc();
        try {
            midlet.loadScripts(this, "/tS.png");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        if (this.subtitleLevelOffset != 6) {
            hSheet = loadImage("/h");
        }
        cHSheet = loadImage("/cH");
        if (this.subtitleLevelOffset == 4) {
            effectSheet = loadImage("/egS");
        }
        if (this.subtitleLevelOffset == 6) {
            effectSheet = loadImage("/m.png");
        }
        iconSheet = loadImage("/icons");
    }

    /**
     * Reverses loadScriptAssets: it frees the cutscene images and texts, rebuilds the scroll
     * strips, and reloads the level's player, mob and sprite sheets.
     */
    private void loadLevelSprites() {
        hSheet = null;
        cHSheet = null;
        effectSheet = null;
        iconSheet = null;
        Midlet.scripts = null;
        System.gc();
        columnBuffer = Image.createImage(16, 160);
        columnGraphics = columnBuffer.getGraphics();
        rowBuffer = Image.createImage(160, 16);
        rowGraphics = rowBuffer.getGraphics();
        if (currentLevel >= 3 && currentLevel <= 10) {
            if (currentLevel < 7) {
                playerSheet = loadImage("/k");
                playerFrames = playerRects;
                solSheet = loadImage("/sol");
                this.activeSolRects = this.solRects;
                vSheet = loadImage("/v");
            } else if (currentLevel < 11) {
                playerSheet = loadImage("/HS");
                playerFrames = hsRects;
                solSheet = loadImage("/egM");
                this.activeSolRects = this.egMRects;
            }
        } else {
            playerSheet = loadImage("/HSt");
            playerFrames = playerRects;
            solSheet = loadImage("/st");
            this.activeSolRects = this.stRects;
        }
        spriteSheet = loadImage("/sb");
        koSheet = loadImage("/kot");
    }

    /**
     * Clears references to every large image, text table and scroll buffer, so that System.gc can
     * reclaim them before new ones are created.
     */
    private static void clearImages() {
        rSheet = null;
        azSheet = null;
        Midlet.texts = null;
        tileSheet = null;
        solSheet = null;
        koSheet = null;
        hSheet = null;
        heartSheet = null;
        soundBonus = null;
        frameBuffer = null;
        frameGraphics = null;
        columnBuffer = null;
        columnGraphics = null;
        rowBuffer = null;
        rowGraphics = null;
        rSheet = null;
        imageCache = null;
        gLSheet = null;
        cachedImage = null;
        Midlet.scripts = null;
        cHSheet = null;
        effectSheet = null;
        iconSheet = null;
        System.gc();
    }

    /**
     * Reads level number level: 2176 map bytes from resource "/level", then the objects from
     * "/level" + "a.png" as short values. Each section is a count followed by that many records,
     * in a fixed order. Each section is read in its own try, so an error ends that section, and
     * later sections still try to read.
     */
    private void readLevel(int level) {
        InputStream mapStream = this.getClass().getResourceAsStream("/" + level);
        try {
            levelData = new byte[2176];
            for (int i = 0; i < levelData.length; ++i) {
                byte tile;
                // Bytes 57..127 become empty tiles. Bytes that cast to negative values, including
                // -1 at the end of the stream, are kept, and collides treats them as blocked.
                if ((tile = (byte) mapStream.read()) > 56) {
                    tile = 0;
                }
                levelData[i] = tile;
            }
        }
        catch (IOException e) {
        }
        InputStream objectStream = this.getClass().getResourceAsStream("/" + level + "a" + ".png");
        DataInputStream dataStream = new DataInputStream(objectStream);
        try {
            // Emitters: x, y and direction each. Each emitter's timer starts at a random value
            // from 0 to 20, so emitters fire out of step.
            short emitterCount = dataStream.readShort();
            this.enemyX = new int[emitterCount];
            this.enemyY = new int[emitterCount];
            this.enemyDirections = new int[emitterCount];
            this.enemyTimers = new int[emitterCount];
            for (int i = 0; i < emitterCount; ++i) {
                this.enemyX[i] = dataStream.readShort();
                this.enemyY[i] = dataStream.readShort();
                this.enemyDirections[i] = dataStream.readShort();
                this.enemyTimers[i] = randomInt(0, 20);
            }
        }
        catch (IOException e) {
        }
        try {
            short pickupsCount = dataStream.readShort();
            this.pickupX = new int[pickupsCount];
            this.pickupY = new int[pickupsCount];
            for (int i = 0; i < pickupsCount; ++i) {
                this.pickupX[i] = dataStream.readShort();
                this.pickupY[i] = dataStream.readShort();
                // Pickup y values are stored 16 pixels above the position read.
                this.pickupY[i] -= 16;
            }
        }
        catch (IOException e) {
        }
        try {
            short lampsCount = dataStream.readShort();
            this.lampX = new int[lampsCount];
            this.lampY = new int[lampsCount];
            for (int i = 0; i < lampsCount; ++i) {
                this.lampX[i] = dataStream.readShort();
                this.lampY[i] = dataStream.readShort();
            }
        }
        catch (IOException e) {
        }
        try {
            short movingCount = dataStream.readShort();
            this.movingX1 = new int[movingCount];
            this.movingY1 = new int[movingCount];
            this.movingX2 = new int[movingCount];
            this.movingY2 = new int[movingCount];
            this.movingTimers = new int[movingCount];
            for (int i = 0; i < movingCount; ++i) {
                this.movingX1[i] = dataStream.readShort();
                this.movingY1[i] = dataStream.readShort();
                this.movingX2[i] = dataStream.readShort();
                this.movingY2[i] = dataStream.readShort();
                this.movingTimers[i] = randomInt(0, 20);
            }
        }
        catch (IOException e) {
        }
        try {
            short beamsCount = dataStream.readShort();
            this.beamX = new int[beamsCount];
            this.beamY = new int[beamsCount];
            this.beamEndX = new int[beamsCount];
            this.beamEndY = new int[beamsCount];
            this.beamActive = new int[beamsCount];
            this.beamTimers = new int[beamsCount];
            for (int i = 0; i < beamsCount; ++i) {
                this.beamX[i] = dataStream.readShort();
                this.beamY[i] = dataStream.readShort();
                this.beamEndX[i] = dataStream.readShort();
                this.beamEndY[i] = dataStream.readShort();
                this.beamTimers[i] = randomInt(0, 20);
            }
        }
        catch (IOException e) {
        }
        try {
            short switchCount = dataStream.readShort();
            this.switchX = new int[switchCount];
            this.switchY = new int[switchCount];
            this.gateX = new int[switchCount];
            this.gateY = new int[switchCount];
            this.switchState = new int[switchCount];
            this.gateHeight = new int[switchCount];
            for (int i = 0; i < this.switchX.length; ++i) {
                this.switchX[i] = dataStream.readShort();
                this.switchY[i] = dataStream.readShort();
                this.gateX[i] = dataStream.readShort();
                this.gateY[i] = dataStream.readShort();
                // Each gate starts closed at its full height of 64, with its switch untouched.
                this.gateHeight[i] = 64;
                this.switchState[i] = 0;
            }
        }
        catch (IOException e) {
        }
        try {
            short mobsCount = dataStream.readShort();
            this.mobX = new int[mobsCount];
            this.mobY = new int[mobsCount];
            this.mobMinX = new int[mobsCount];
            this.mobStartY = new int[mobsCount];
            this.mobMaxX = new int[mobsCount];
            this.mobParam = new int[mobsCount];
            this.mobType = new int[mobsCount];
            this.mobFacing = new int[mobsCount];
            this.animFrames = new int[mobsCount];
            this.animTimings = new int[mobsCount];
            this.mobHit = new int[mobsCount];
            this.mobHealth = new int[mobsCount];
            for (int i = 0; i < mobsCount; ++i) {
                this.mobMinX[i] = dataStream.readShort();
                this.mobStartY[i] = dataStream.readShort();
                this.mobMaxX[i] = dataStream.readShort();
                this.mobParam[i] = dataStream.readShort();
                this.mobType[i] = dataStream.readShort();
                this.mobX[i] = this.mobMinX[i];
                this.mobY[i] = this.mobStartY[i];
                // On level 12, type 1 mobs are loaded as type 0.
                if (currentLevel == 12 && this.mobType[i] == 1) {
                    this.mobType[i] = 0;
                }
                // The type 2 mob has 20 health; the others have 4.
                if (this.mobType[i] != 2) {
                    this.mobHealth[i] = 4;
                } else {
                    this.mobHealth[i] = 20;
                }
            }
        }
        catch (IOException e) {
        }
        try {
            short flyersCount = dataStream.readShort();
            this.flyerX = new int[flyersCount];
            this.flyerY = new int[flyersCount];
            this.flyerMinX = new int[flyersCount];
            this.flyerMinY = new int[flyersCount];
            this.flyerRight = new int[flyersCount];
            this.flyerDataY = new int[flyersCount];
            this.flyerDataX = new int[flyersCount];
            this.flyerBottom = new int[flyersCount];
            this.flyerMaxX = new int[flyersCount];
            this.flyerMaxY = new int[flyersCount];
            this.flyerDx = new int[flyersCount];
            this.flyerDy = new int[flyersCount];
            this.flyerHealth = new int[flyersCount];
            this.flyerFrames = new int[flyersCount];
            for (int i = 0; i < flyersCount; ++i) {
                this.flyerMinX[i] = dataStream.readShort();
                this.flyerMinY[i] = dataStream.readShort();
                this.flyerDataX[i] = dataStream.readShort();
                this.flyerBottom[i] = dataStream.readShort();
                this.flyerRight[i] = dataStream.readShort();
                this.flyerDataY[i] = dataStream.readShort();
                this.flyerMaxX[i] = this.flyerRight[i];
                this.flyerMaxY[i] = this.flyerBottom[i];
                this.flyerX[i] = this.flyerMinX[i];
                this.flyerY[i] = this.flyerMinY[i];
                // Flyers start at their box's top-left corner, moving 4 pixels down and right per
                // tick, with 4 health.
                this.flyerDx[i] = 4;
                this.flyerDy[i] = 4;
                this.flyerHealth[i] = 4;
            }
        }
        catch (IOException e) {
        }
        try {
            short bonusCount = dataStream.readShort();
            this.bonusX = new int[bonusCount];
            this.bonusY = new int[bonusCount];
            this.bonusTypes = new int[bonusCount];
            for (int i = 0; i < bonusCount; ++i) {
                this.bonusX[i] = dataStream.readShort();
                this.bonusY[i] = dataStream.readShort();
                this.bonusTypes[i] = dataStream.readShort();
            }
        }
        catch (IOException e) {
        }
        try {
            short markerCount = dataStream.readShort();
            this.markerX = new int[markerCount];
            this.markerY = new int[markerCount];
            for (int i = 0; i < markerCount; ++i) {
                this.markerX[i] = dataStream.readShort();
                this.markerY[i] = dataStream.readShort();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // The first value of this section is read and discarded; the player's start position
            // follows it.
            dataStream.readShort();
            this.playerX = dataStream.readShort();
            this.playerY = dataStream.readShort();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            short exitZonesCount = dataStream.readShort();
            this.checkpointX = new int[exitZonesCount];
            this.checkpointY = new int[exitZonesCount];
            for (int i = 0; i < exitZonesCount; ++i) {
                this.checkpointX[i] = dataStream.readShort();
                this.checkpointY[i] = dataStream.readShort();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // The boss position is read only when the count is positive; otherwise it stays at -100.
        try {
            short bossCount;
            if ((bossCount = dataStream.readShort()) > 0) {
                this.bossX = dataStream.readShort();
                this.bossY = dataStream.readShort();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mapStream.close();
            dataStream.close();
        }
        catch (IOException e) {
        }
    }

    /**
     * Deletes and recreates the settings store, so that its single record is always record 1, the
     * one loadSettings reads.
     */
    public static final void saveSettings() {
        try {
            try {
                if (recordStoreExists("SET_STORE_NAME")) {
                    RecordStore.deleteRecordStore("SET_STORE_NAME");
                }
            }
            catch (RecordStoreException e) {
            }
            RecordStore store = RecordStore.openRecordStore("SET_STORE_NAME", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(50);
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(soundOn);
            store.addRecord(bos.toByteArray(), 0, bos.size());
            store.closeRecordStore();
        }
        catch (Exception e) {
        }
    }

    /**
     * Saves the current level, lives and coins to a fresh store, as one record of three ints. A
     * failure leaves no save, since any exception is ignored.
     */
    private void saveProgress() {
        try {
            try {
                if (recordStoreExists("GAME_SAVE_STORE_NAME")) {
                    RecordStore.deleteRecordStore("GAME_SAVE_STORE_NAME");
                }
            }
            catch (RecordStoreException e) {
            }
            RecordStore store = RecordStore.openRecordStore("GAME_SAVE_STORE_NAME", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(50);
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(currentLevel);
            dos.writeInt(this.livesLeft);
            dos.writeInt(this.coinsCollected);
            store.addRecord(bos.toByteArray(), 0, bos.size());
            store.closeRecordStore();
        }
        catch (Exception e) {
        }
    }

    /**
     * Restores the sound setting from record 1 if the store exists; any failure keeps the current
     * value and closes the store.
     */
    private static void loadSettings() {
        RecordStore store = null;
        try {
            if (recordStoreExists("SET_STORE_NAME")) {
                store = RecordStore.openRecordStore("SET_STORE_NAME", false);
                ByteArrayInputStream bis = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dis = new DataInputStream(bis);
                soundOn = dis.readBoolean();
                store.closeRecordStore();
            }
        }
        catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException e2) {
            }
        }
    }

    /**
     * Restores level, lives and coins from record 1. Any failure leaves the values as they were
     * and closes the store.
     */
    private void loadProgress() {
        RecordStore store = null;
        try {
            if (recordStoreExists("GAME_SAVE_STORE_NAME")) {
                store = RecordStore.openRecordStore("GAME_SAVE_STORE_NAME", false);
                ByteArrayInputStream bis = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dis = new DataInputStream(bis);
                // the saved level is advanced again when the game starts
                currentLevel = dis.readInt() - 1;
                this.livesLeft = dis.readInt();
                this.coinsCollected = dis.readInt();
                store.closeRecordStore();
            }
        }
        catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException e2) {
            }
        }
    }

    /**
     * Opens the store without creating it; any exception is taken to mean the store does not
     * exist.
     */
    public static final boolean recordStoreExists(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            store.closeRecordStore();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null on any failure. The drawing helpers skip null images, so a missing image just
     * draws nothing.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws an image unless it is null.
     */
    public static final void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Draws one frame mirrored, using the DirectGraphics horizontal flip flag (8192). The clip
     * shows only the frame's destination box, and the clip is reset to 160x160 after drawing.
     */
    private static void drawRegionFlipped(Graphics g, Image image, int[] rect, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        g.setClip(0, 0, 160, 160);
        int dX = x + alignX(rect[2], anchor);
        int dY = y + alignY(rect[3], anchor);
        g.clipRect(dX, dY, rect[2], rect[3]);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        // Once flipped, the frame's x within the image becomes imageWidth - x - width. Example: a
        // 100-pixel-wide image with frame {20, 0, 10, 32} has its mirrored frame at x 70, so the
        // image is drawn 70 pixels left of dX.
        directGraphics.drawImage(image, dX - (image.getWidth() - rect[0] - rect[2]), dY - rect[1], 0, 8192);
        g.setClip(0, 0, 160, 160);
    }

    /**
     * Draws one frame of a sprite sheet: it clips to the destination box, then draws the whole
     * image offset by the frame's origin, so only that frame shows. Example: frame {18, 0, 10, 32}
     * at x 64 with anchor 33 clips to x 59..68, ending at the given y.
     */
    private static void drawRegion(Graphics g, Image image, int[] rect, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        g.setClip(0, 0, 160, 160);
        int dX = x + alignX(rect[2], anchor);
        int dY = y + alignY(rect[3], anchor);
        g.clipRect(dX, dY, rect[2], rect[3]);
        if ((g.getClipWidth() | g.getClipWidth()) > 0) {
            g.drawImage(image, dX - rect[0], dY - rect[1], 0);
        }
        g.setClip(0, 0, 160, 160);
    }

    /**
     * Reads the Graphics anchor bits: 1 (centre) moves left by half the width, 8 (right) by the
     * full width, and anything else stays left-aligned.
     */
    private static int alignX(int width, int anchor) {
        if ((anchor & 1) == 1) {
            return -(width >>> 1);
        }
        if ((anchor & 8) == 8) {
            return -width;
        }
        return 0;
    }

    /**
     * Uses anchor bit 2 (centre) to move up by half the height and bit 32 (bottom) to move up by
     * the full height.
     */
    private static int alignY(int height, int anchor) {
        if ((anchor & 2) == 2) {
            return -(height >>> 1);
        }
        if ((anchor & 0x20) == 32) {
            return -height;
        }
        return 0;
    }

    /**
     * Tests two boxes given as edges, counting shared edges as overlap. Example: a box ending at x
     * 20 and one starting at x 20 overlap.
     */
    private static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        if (left1 > right2) {
            return false;
        }
        if (right1 < left2) {
            return false;
        }
        if (top1 > bottom2) {
            return false;
        }
        if (bottom1 >= top2) {
            return true;
        }
        return false;
    }

    /**
     * Returns a value from min to max inclusive. Masking the sign bit keeps the random value
     * non-negative before the modulo; example: (0, 7) uses % 8 for 0..7.
     */
    private static int randomInt(int min, int max) {
        return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
    }
}
