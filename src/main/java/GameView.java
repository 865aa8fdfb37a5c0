/*
 * Runs the whole game on one full-screen MIDP canvas. A background thread repaints without pause.
 * Each paint either hands drawing to GameMenu or, during play, moves the camera and then draws and
 * updates one frame of a tile-scrolling platform level. Level geometry and objects are read from
 * resource streams into parallel per-object arrays. The visible map is cached in two 208x240
 * offscreen images that swap roles whenever the camera crosses a 16-pixel tile. Collision queries
 * go through canMoveTo and handleTile against a grid 128 tiles wide. Because game logic runs
 * inside rendering, renderFrame's call order is also the update order; scripted cutscenes replay
 * tick-indexed tables, and level, lives and coins persist in a RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameView extends Canvas implements Runnable {

    // Double-buffering offscreen images and graphics contexts
    private static Image bufferImageA;
    /**
     * Whichever of bufferImageA or bufferImageB holds the current map view. drawBackground copies
     * only this image to the screen, and every shiftView method swaps it to the other buffer after
     * copying.
     */
    private static Image frontBuffer;
    private static Graphics bufferGraphicsA;

    private static Image bufferImageB;
    private static Graphics bufferGraphicsB;

    /**
     * 0 while bufferImageA is the front buffer and 1 while bufferImageB is. The shift methods read
     * it to pick which buffer receives the shifted copy and the new strip of tiles.
     */
    private int bufferIndex = 0;

    /**
     * Map column drawn at buffer x 0. toScreenX subtracts mapX * 16, each horizontal shift changes
     * it by exactly one, and level loading clamps it to 0..114.
     */
    private static int mapX = 5;  // tile column offset used when redrawing background
    /**
     * Map row drawn at buffer y 0. Level loading clamps it to 0..1, and scrollDown stops shifting
     * once mapY + 15 reaches the 17 rows the level arrays hold.
     */
    private static int mapY;      // tile row offset

    // Level data
    private static short[] tileIds;   // foreground tile indices for each cell of the map
    /**
     * Both arrays hold 2176 entries, 17 rows of 128 columns indexed (row << 7) + column. Values
     * are 1-based indexes into tileRects. A foreground id of 0 draws nothing, while background
     * types are always drawn and so must be at least 1.
     */
    private static byte[]  tileTypes; // background tile indices for each cell of the map

    // Image resources
    private static Image tileSet;
    private static Image stasSprite;
    private static Image stasDeadSprite;
    private static Image kostyaSprite;
    private static Image kostyaDeadSprite;
    private static Image shidlaSprite;
    private static Image shidlaDeadSprite;
    private static Image backdrop;
    private static Image prUpSprite;
    private static Image guardSprite;
    private static Image guardDeadSprite;
    private static Image catSprite;
    private static Image mummySprite;
    public static Image iconSheet;
    private static Image hFireSprite;
    private static Image sFireSprite;
    private static Image cannonFireSprite;
    private static Image switchSprite;
    private static Image lockSprite;
    private static Image vertushkaSprite;
    private static Image bonusSprite;
    private static Image bonusIconSprite;
    private static Image starSprite;
    private static Image phraseWindow;
    private static Image chronoSprite;
    public static Image groundBand;
    public static Image glintSprite;
    public static Image ainaSprite;
    public static Image kubataySprite;
    public static Image smolyaninSprite;
    public static Image mamaSprite;

    // Menu and UI resources
    public static Image menuBackground;
    public static Image frameImage;
    public static Image heartIcon;
    public static Image lightImage;
    public static Image glowImage;
    /**
     * Starts out null, because lightImage has no value yet when this initializer runs.
     * loadMenuAssets assigns both fields together.
     */
    public static Image lightImageRef = lightImage;

    // Sprite frame tables (source rectangles into image sheets)
    private static int[][] playerFrames = {
        {0, 1, 18, 31}, {18, 0, 10, 32}, {28, 1, 19, 31}, {47, 0, 10, 32},
        {57, 0, 18, 32}, {75, 0, 15, 32}, {90, 0, 15, 32}, {105, 1, 18, 31},
        {123, 3, 18, 29}, {18, 0, 10, 32}, {159, 1, 16, 31}, {47, 0, 10, 32},
        {141, 1, 18, 31}, new int[0], new int[0], new int[0],
        {0, 33, 18, 31}, {18, 32, 10, 32}, {28, 33, 19, 31}, {47, 32, 10, 32},
        {57, 32, 17, 32}, {75, 32, 15, 32}, {90, 32, 15, 32}, {105, 33, 18, 31},
        {123, 35, 18, 29}, {18, 32, 10, 32}, {159, 33, 16, 31}, {47, 32, 10, 32},
        {141, 33, 18, 31}};
    /**
     * Shares playerFrames' layout: entries 0–12 are facing 0, entries 13–15 are empty padding, and
     * entries 16–28 are facing 1. A frame index is therefore (facingDir << 4) + the action's first
     * frame + (animFrame >> 1); for example, walking while facing 1 on tick 5 uses 16 + 0 + 2 =
     * entry 18.
     */
    private static int[][] playerFramesB = {
        {0, 1, 17, 31}, {18, 0, 10, 32}, {28, 1, 19, 31}, {47, 0, 10, 32},
        {57, 0, 18, 32}, {75, 0, 15, 32}, {90, 0, 15, 32}, {105, 1, 18, 31},
        {123, 2, 18, 30}, {18, 0, 10, 32}, {159, 1, 17, 31}, {222, 1, 18, 31},
        {141, 1, 18, 31}, new int[0], new int[0], new int[0],
        {0, 33, 18, 31}, {18, 33, 10, 31}, {28, 33, 19, 31}, {47, 32, 10, 32},
        {57, 32, 18, 32}, {75, 32, 16, 32}, {91, 32, 15, 32}, {105, 33, 18, 31},
        {123, 35, 18, 29}, {18, 33, 10, 31}, {141, 33, 18, 31}, {47, 32, 10, 32},
        {159, 33, 17, 31}};
    /**
     * Taller frames used for the player in levels outside the other two groups, and for cutscene
     * actors of kind 2. The height of its first entry, 35, also fixes groundY.
     */
    private static int[][] playerFramesC = {
        {0, 1, 20, 35}, {20, 0, 9, 36}, {29, 1, 20, 35}, {49, 0, 9, 36},
        {79, 1, 18, 35}, {97, 1, 20, 35}, {117, 1, 20, 35}, {137, 4, 12, 32},
        {149, 7, 18, 29}, {20, 0, 9, 36}, {167, 1, 20, 35}, {49, 0, 9, 36},
        {187, 1, 20, 35}, new int[0], new int[0], new int[0],
        {0, 37, 20, 35}, {20, 36, 9, 36}, {29, 37, 20, 35}, {49, 37, 9, 35},
        {78, 37, 18, 35}, {97, 37, 20, 35}, {117, 37, 20, 35}, {137, 40, 12, 32},
        {149, 43, 18, 29}, {20, 36, 9, 36}, {167, 38, 20, 34}, {49, 37, 9, 35},
        {187, 37, 20, 35}};
    /**
     * Two dead-pose frames indexed by facingDir, used when the player dies in levels drawn with
     * playerFrames or playerFramesB.
     */
    private int[][] deadRects = {{0, 0, 35, 10}, {0, 10, 35, 10}};
    /**
     * Dead-pose frames indexed by facingDir for levels drawn with playerFramesC.
     */
    private int[][] deadRectsC = {{0, 0, 34, 9}, {0, 9, 34, 9}};
    /**
     * Entries 0–4 are cycled while a flyer is alive. The last entry is a shorter 9-pixel frame
     * that updateFlyers switches to once a dead flyer reaches the ground.
     */
    private int[][] flyerRects = {{0, 0, 23, 16}, {23, 0, 18, 16}, {41, 0, 17, 16}, {58, 0, 17, 16},
        {76, 0, 19, 16}, {95, 7, 17, 9}};
    /**
     * Rectangles for the cutscene-only actor sheets. drawCutscene uses a single fixed entry from
     * each: index 0 for the first three tables and index 1 for mamaRects.
     */
    private int[][] kubatayRects = {{0, 0, 18, 41}, {18, 0, 25, 41}, {43, 0, 27, 41}};
    private int[][] ainaRects = {{0, 0, 30, 41}, {22, 0, 15, 41}, {0, 0, 22, 41}};
    private int[][] smolyaninRects = {{0, 0, 18, 36}, {18, 0, 23, 36}};
    private int[][] mamaRects = {{0, 0, 17, 40}, {17, 0, 11, 40}, {28, 0, 11, 40}};

    // Horizontal draw offsets per player frame
    private int[] stepOffsetX = {
        0, 0, 0, 0, 3, 4, 3, -2,
        3, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, -3, -4, -3, 2,
        -3, 0, 0, 0, 0};

    // Per action: first frame, frame count, loops flag, follow-up action (-1 = none)
    public static int[][] stateAnimTable = {
        {1, 1, 0, -1},
        {0, 4, 1, -1}, {4, 3, 0, 0}, {7, 1, 0, -1},
        {8, 1, 0, -1}, {9, 4, 1, -1}};

    public static final BitmapFont titleFontSheet = BitmapFont.getOrCreate("/bl14.png");
    public static final TextRenderer titleFont = titleFontSheet.createRenderer();
    public static final BitmapFont smallFontSheet = BitmapFont.getOrCreate("/yl10.png");
    public static final TextRenderer smallFont = smallFontSheet.createRenderer();

    /**
     * Set by the constructor. advanceLevel and startGame call its startThread to bring the next
     * level in.
     */
    public static Midlet midlet;
    /**
     * Selects what paint does: 0 draws the menu through GameMenu.render, and 1 runs and draws the
     * level. keyPressed also reads it to route input.
     */
    public static int screenState = 0;
    /**
     * Screen position of the offscreen buffer's left edge. It is kept between -32 and 0 and
     * re-centred to -16 after each one-tile shift, so at -16 the buffer's second tile column
     * starts at screen x 0.
     */
    private int camOffsetX = -16;
    /**
     * Vertical counterpart of camOffsetX, with the same -32..0 range and the same -16 rest value.
     * Cutscenes also nudge it so the player sits at screen y 118.
     */
    private int camOffsetY = -16;
    /**
     * Sixteen walker frames addressed by walkerFrame: 0–3 walking and 4–7 attacking while facing
     * 0, and the same again at 8–15 for facing 1. Live kind-1 walkers are drawn through
     * guardRects, which loadLevelAssets points at this table or one of the two below.
     */
    private int[][] storojRects = {{0, 45, 24, 45}, {24, 45, 17, 45}, {41, 45, 22, 45}, {24, 45, 17, 45},
        {63, 46, 23, 44}, {86, 46, 29, 44}, {63, 46, 23, 44}, {86, 46, 29, 44}, {0, 0, 24, 45},
        {24, 0, 17, 44}, {41, 0, 21, 45}, {24, 0, 17, 44}, {63, 1, 23, 44}, {86, 1, 29, 44},
        {63, 1, 23, 44}, {86, 1, 29, 44}};
    /**
     * Same sixteen-frame layout, selected for kind-1 walkers in levels 3 to 6.
     */
    private int[][] soldierRects = {{45, 45, 15, 45}, {60, 45, 22, 45}, {82, 45, 15, 45}, {97, 45, 24, 45},
        {26, 45, 19, 45}, {0, 45, 25, 45}, {26, 45, 19, 45}, {0, 45, 25, 45}, {45, 0, 15, 44},
        {60, 0, 22, 45}, {82, 0, 15, 45}, {97, 0, 24, 45}, {26, 0, 19, 45}, {0, 0, 26, 45},
        {26, 0, 19, 45}, {0, 0, 26, 45}};
    /**
     * Same layout, selected for kind-1 walkers in levels 7 to 10. Entry 8 is also the fixed frame
     * of cutscene actor kind 9.
     */
    private int[][] egyptRects = {{0, 0, 20, 29}, {20, 0, 21, 29}, {0, 0, 20, 29}, {20, 0, 21, 29},
        {41, 0, 31, 29}, {72, 0, 31, 29}, {41, 0, 31, 29}, {72, 0, 31, 29}, {0, 29, 20, 29},
        {20, 29, 21, 29}, {0, 29, 20, 29}, {20, 29, 21, 29}, {41, 29, 31, 29}, {72, 29, 31, 29},
        {41, 29, 31, 29}, {72, 29, 31, 29}};
    /**
     * Alias reassigned by loadLevelAssets for each level range. drawWalkers draws live kind-1
     * walkers through it, so the sprite sheet and this table must be switched together.
     */
    private int[][] guardRects = storojRects;
    /**
     * Extra x shift added when drawing a live kind-1 walker, indexed by walkerFrame. Attack frames
     * 5 and 7 move 3 pixels right when facing 0, and frames 13 and 15 move 3 pixels left when
     * facing 1.
     */
    private int[] guardOffsetX = {0, 0, 0, 0, 0, 3, 0, 3,
        0, 0, 0, 0, 0, -3, 0, -3};
    /**
     * Two corpse frames indexed by walkerFacing.
     */
    private int[][] storojDeadRects = {{0, 0, 52, 17}, {0, 17, 52, 17}};
    private int[][] soldierDeadRects = {{0, 0, 44, 15}, {0, 15, 44, 15}};
    private int[][] egyptDeadRects = {{0, 0, 21, 11}, {0, 11, 21, 11}};
    /**
     * Alias for dead kind-1 walkers, switched alongside guardRects in loadLevelAssets.
     */
    private int[][] guardDeadRects = storojDeadRects;
    /**
     * Sixteen-frame table for kind-0 walkers drawn from catSprite. Its first entry's size, through
     * frameSets[0], is also their contact box.
     */
    private int[][] catRects = {{14, 4, 16, 12}, {0, 4, 14, 12}, {31, 4, 15, 12}, {0, 4, 14, 12},
        {46, 2, 15, 14}, {61, 0, 18, 16}, {46, 2, 15, 14}, {61, 0, 18, 16}, {14, 20, 16, 12},
        {0, 20, 14, 12}, {30, 20, 16, 12}, {0, 20, 14, 12}, {46, 18, 15, 14}, {61, 16, 18, 16},
        {46, 18, 15, 14}, {61, 16, 18, 16}};
    /**
     * Sixteen-frame table for kind-2 walkers. Its first entry, 32x45, gives their contact box and
     * shot box through frameSets[2].
     */
    private int[][] mummyRects = {{0, 45, 32, 45}, {32, 45, 28, 45}, {60, 45, 25, 45}, {32, 45, 28, 45},
        {86, 45, 22, 45}, {108, 45, 23, 45}, {86, 45, 22, 45}, {108, 45, 23, 45}, {0, 0, 32, 45},
        {32, 0, 28, 45}, {60, 0, 27, 45}, {32, 0, 28, 45}, {86, 0, 22, 45}, {108, 0, 23, 45},
        {86, 0, 22, 45}, {108, 0, 23, 45}};

    // Frame tables by enemy kind, used for hit boxes
    private int[][][] frameSets = {catRects, storojRects, mummyRects};
    /**
     * Player shot frames indexed by shotPower: 0 for a plain shot and 1 for a shot that spent a
     * coin.
     */
    private int[][] shotRects = {{0, 0, 4, 4}, {4, 0, 4, 4}};
    /**
     * Same two shot frames, one pixel larger, used with sFireSprite in levels 7 to 10.
     */
    private int[][] bigShotRects = {{0, 0, 5, 5}, {5, 0, 5, 5}};
    /**
     * Source rectangles on iconSheet. Entries 0–2 are the HUD icon chosen by level group, and all
     * eight are available as speaker icons that cutscene phrases pick through phraseIcon.
     */
    public static int[][] iconRects = {{18, 0, 18, 16}, {0, 0, 18, 18}, {91, 0, 20, 19},
        {111, 0, 19, 20}, {130, 0, 17, 23}, {73, 0, 17, 19}, {36, 0, 17, 21}, {147, 0, 25, 25}};
    /**
     * Pickup frames indexed by pickupKind. Only the first entry's 16x16 size is used as the
     * pickup's hit box in handleInteract.
     */
    private int[][] pickupRects = {{0, 0, 16, 16}, {0, 16, 16, 16}, {0, 32, 16, 16}, {0, 48, 16, 16}};
    /**
     * HUD status icons: entry 0 sits beside the coin counter, entry 1 shows while shieldTimer
     * runs, and entry 3 shows while boostTimer runs.
     */
    private int[][] hudIconRects = {{0, 0, 14, 14}, {0, 14, 14, 14}, {0, 28, 14, 14}, {0, 42, 14, 14}};
    /**
     * Three frames cycled by flickerFrame beside dead kind-1 walkers.
     */
    private int[][] flickerRects = {{0, 0, 12, 16}, {12, 0, 13, 16}, {25, 0, 13, 16}};
    /**
     * Frames of the object drawn at the checkpoint position, chosen by checkpointFrame. Level setup
     * starts at 3, except level 2, which starts at 0 and is advanced by cutscene 1 at ticks 100,
     * 110 and 120.
     */
    private int[][] checkpointRects = {{0, 0, 31, 31}, {31, 0, 31, 31}, {0, 31, 31, 25}, {36, 31, 22, 25}};
    /**
     * Pieces of the phrase window: two small corner fragments and the 138x34 panel that the two
     * text lines are drawn over.
     */
    private int[][] phraseWindowRects = {{0, 0, 9, 9}, {1, 10, 8, 8}, {10, 0, 138, 34}};
    /**
     * Horizontal input: 0 moves left, 1 moves right and 4 means no movement. It also indexes
     * targetXs, so walking left keeps the player near screen x 144 and walking right near x 32,
     * leaving room ahead.
     */
    private int moveDir = 4;
    /**
     * 4 on the ground, 5 while rising from a jump and 6 while falling. updateTargets indexes
     * targetYs with it, so the camera keeps a rising player low (y 172) and a falling player high
     * (y 32).
     */
    private int bodyState = 4;
    /**
     * World pixel position of the player's feet, centred horizontally. Every collision box is
     * built from it using playerFrames[0], 18x31: x - 9 to x + 9 and y - 31 to y.
     */
    private int playerX = 0;
    private int playerY = 0;
    /**
     * Counts ticks within the current action; the drawn frame is animFrame >> 1, so each frame
     * lasts two ticks.
     */
    private int animFrame;
    /**
     * 0 faces right and 1 faces left, as set by the movement keys. It picks the sprite row
     * (facingDir << 4), the shot direction and the push-back side for obstacles.
     */
    private int facingDir = 0;
    /**
     * Row of stateAnimTable that the player is animating; it is changed only through setAction.
     */
    private int actionState = 0;
    private boolean playerVisible = true;
    /**
     * Walking speed in pixels per tick. updatePlayer derives scrollStep from it every tick: with
     * the default 8, a boosted player moves 9 pixels and an unboosted one moves 7.
     */
    public static int baseScrollStep = 8;
    /**
     * Pixels per tick for the player, for horizontal camera scrolls triggered by push-back, and
     * for walking cutscene actors. It is recomputed each tick in updatePlayer.
     */
    public static int scrollStep = baseScrollStep;
    /**
     * Set while the player is snapped onto a slope tile by handleTile. While it is set, horizontal
     * input moves the player 3 pixels diagonally with action 5, gravity is ignored and the fall
     * speed is held at 8.
     */
    private boolean onSlope = false;
    /**
     * Set to 24 by a jump key. Each tick it drops by 2 and the player rises jumpCharge >> 2
     * pixels: 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0, a 30-pixel jump over 11 ticks if nothing blocks the
     * head.
     */
    private int jumpCharge = 0;
    /**
     * Fall speed in quarter pixels. The player drops verticalSpeed >> 2 pixels per tick, up to 12
     * at the cap of 48, and landing resets it to 4.
     */
    private int verticalSpeed = 0;
    /**
     * Ticks of faster walking left, set to 256 by bonus kind 3.
     */
    private int boostTimer = 0;
    /**
     * Bonus kind 0 adds 5. Each shot fired while it is positive spends one to become a powered
     * shot.
     */
    private int coins = 0;
    /**
     * Set to 96 by bonus kind 1. While it is positive, renderFrame counts it down instead of
     * running walker, shot, laser, beam, emitter and spark updates, and resolveCollisions skips
     * laser and beam damage.
     */
    private int shieldTimer = 0;
    /**
     * Starts at 5 and is capped at 5 by bonus kind 2. updatePlayer sets dead once it reaches 0 and
     * the player is on the ground.
     */
    private int lives = 5;
    private boolean dead = false;
    // Screen positions the camera keeps the player at, by move direction and body state
    public short[] targetXs = {144, 32, 88, 88, 88, 88, 88};
    /**
     * updateTargets indexes targetXs with moveDir and targetYs with bodyState. The camera only
     * scrolls once the player is more than 10 pixels from the target: walking left with the player
     * at screen x 120 scrolls, because 120 < 144 - 10.
     */
    public short[] targetYs = {102, 102, 172, 32, 102, 172, 32};
    /**
     * Per rope, the 0..64 pixel slide animated by drawBobbers; the rope's collision box follows
     * the same value. ropeDirs holds 0 while the offset shrinks and 1 while it grows.
     */
    public int[] ropeOffsets;
    public int[] ropeDirs;
    /**
     * Lamp counterparts of ropeOffsets and ropeDirs, with the same 0..64 bounce.
     */
    public int[] lampOffsets;
    public int[] lampDirs;

    /**
     * Three shot slots. A world x of -100 marks a slot as free, the same sentinel used for sparks
     * and collected pickups.
     */
    private int[] shotX = new int[3];
    private int[] shotY = new int[3];
    /**
     * Per-shot horizontal speed, +6 when fired facing right and -6 facing left.
     */
    private int[] shotVelX = new int[3];
    /**
     * 0 or 1. It picks the shot frame, and a hit removes 1 + shotPower health.
     */
    private int[] shotPower = new int[3];
    // Enemy animation state
    private int[] walkerFrame;
    /**
     * Per-walker tick counter running 0..15. updateWalkerFrame turns it into a frame step with
     * tick >> 2, so each frame shows for four ticks.
     */
    private int[] walkerTick;

    // Spark emitters and their sparks
    private short[] emitterX;
    private short[] emitterY;
    private short[] emitterDir;
    /**
     * Ticks since each emitter last released a spark. Loading starts it at a random 0..20 so
     * emitters fire out of step, and updateEmitters releases a spark after it passes 30.
     */
    private short[] emitterTimer;
    /**
     * Pool of 30 falling projectiles released by emitters; -100 in sparkX marks a free slot.
     */
    private short[] sparkX = new short[30];
    private short[] sparkY = new short[30];
    /**
     * 1 moves the spark right as it falls and any other value moves it left. resolveCollisions
     * also uses it to push the player.
     */
    private short[] sparkDir = new short[30];

    // Environment object arrays
    private int[] ropeX;
    private int[] ropeY;
    private int[] lampX;
    private int[] lampY;
    /**
     * Line hazard endpoints. updateLaser switches each one on for the last 40 ticks of an 81-tick
     * cycle.
     */
    private int[] laserX1;
    private int[] laserY1;
    private int[] laserX2;
    private int[] laserY2;
    private int[] laserOn;
    private int[] laserTimer;
    /**
     * Second line hazard set. updateBeam switches each one on for the last 30 ticks of a 61-tick
     * cycle.
     */
    private int[] beamX1;
    private int[] beamY1;
    private int[] beamX2;
    private int[] beamY2;
    private int[] beamOn;
    private int[] beamTimer;

    // Switches and the locks they open
    private int[] switchX;
    private int[] switchY;
    private int[] lockX;
    private int[] lockY;
    /**
     * Visible height of each lock, starting at 64. It shrinks by one per tick while its switch is
     * in state 1 and the camera is at rest, and it is also the lock's collision height.
     */
    private int[] lockHeight;
    /**
     * Per switch: 0 untouched, 1 triggered with its lock shrinking, 2 finished.
     */
    private int[] switchState;
    /**
     * -1 during normal play. A switch index while the camera pans to that switch's lock, and -2
     * while it pans back to the player. Any value other than -1 blocks input and freezes hazards
     * and walkers.
     */
    private int lockPan = -1;

    // Walking enemies
    private int[] walkerX;
    private int[] walkerY;
    /**
     * Left end of the walker's patrol and its start point. walkerMaxX is the right end;
     * updateWalkers turns the walker around at either end.
     */
    private int[] walkerHomeX;
    private int[] walkerHomeY;
    private int[] walkerMaxX;
    private int[] walkerMaxY;
    /**
     * 0, 1 or 2. It selects sprite, frame table and contact box through frameSets. Kinds 0 and 1
     * start with 4 health and kind 2 with 20, and kind-0 walkers are never tested against shots.
     */
    private int[] walkerKind;
    /**
     * 0 while walking right and 1 while walking left. It adds 8 to the frame index and picks the
     * corpse frame and star side.
     */
    private int[] walkerFacing;
    /**
     * Set to 1 by contact with the player in resolveCollisions. On the next update it skips one
     * patrol step and selects attack frames, and updateWalkerFrame then clears it.
     */
    private int[] walkerContact;
    /**
     * Health left. Walkers at 0 or below stop updating and kind-1 walkers switch to their corpse
     * frame.
     */
    private int[] walkerHealth;

    // Flyers & pickups
    private int[] flyerX;
    private int[] flyerY;
    /**
     * Lower corner of each flyer's bounce box and its starting point. flyerMaxX and flyerInitMaxY
     * give the upper corner that updateFlyers tests.
     */
    private int[] flyerMinX;
    private int[] flyerMinY;
    private int[] flyerMaxX;
    private int[] flyerAuxY;
    private int[] flyerAuxX;
    private int[] flyerMaxY;
    private int[] flyerInitMaxX;
    private int[] flyerInitMaxY;
    /**
     * Per-flyer step of 4 pixels per tick, negated whenever the flyer leaves its box on that axis.
     */
    private int[] flyerVelX;
    private int[] flyerVelY;
    /**
     * Starts at 4 and is reduced by 1 + shotPower per hit. At 0 or below the flyer falls and stops
     * hurting the player.
     */
    private int[] flyerHealth;
    private int[] pickupX;
    private int[] pickupY;
    /**
     * Pickup effect passed to applyBonus: 0 five coins, 1 shield, 2 two lives, 3 speed boost. It
     * also picks the pickup frame.
     */
    private int[] pickupKind;
    /**
     * Where the checkpoint object is drawn and where cutscene timing refers to it. It stays at
     * -100, off the map, unless level data supplies a position.
     */
    private int checkpointX = -100;
    private int checkpointY = -100;
    /**
     * Index into checkpointRects for the checkpoint object.
     */
    private int checkpointFrame = 0;
    /**
     * Toggled by cutscene events 16 and 17. drawCheckpoint draws nothing while it is false.
     */
    private boolean checkpointVisible = true;
    // Phrase window state
    private int phraseTimer = -100;
    /**
     * Ticks the current phrase window stays up. phraseTimer counts toward it and holds -100 while
     * no phrase is shown.
     */
    private int phraseDuration = 0;
    /**
     * Index of the first of two consecutive text lines, in Midlet.phrases[stageGroup] during play
     * or in Midlet.scripts during cutscenes.
     */
    private int phraseLine = -100;
    /**
     * 0 draws the phrase window at the top of the screen and any other value draws it at the
     * bottom. Outside cutscenes updatePhrase re-chooses it every tick from the player's height on
     * screen.
     */
    private int phraseSide = 0;
    /**
     * Speaker icon index into iconRects, used only for cutscene phrases.
     */
    private int phraseIcon = 0;
    /**
     * Written and read along with the SoundPlayer flag by saveSettings and loadSettings.
     */
    public static boolean soundOn = true;
    public static SoundPlayer hitSound;
    public static SoundPlayer hitSoundAlt;
    public static SoundPlayer enemyHurtSound;
    public static SoundPlayer logoSound;
    /**
     * When true, loadLevelAssets re-reads level data and reruns applyLevelSetup. startGame(false)
     * clears it to resume a level in memory, and every loadLevelAssets sets it back to true when
     * done.
     */
    public static boolean needsReload = true;
    public static boolean gameStarted = false;
    /**
     * Current level, starting at 1, because advanceLevel increments before loading; 0 means the
     * menu. Most level-specific choices switch on it: sprites, tile sets, the HUD icon, shot
     * height and cutscene triggers.
     */
    public static int levelIndex = 0;
    /**
     * Phrase table row and laser colour group, set by applyLevelSetup: levels 1–2 give 0, 3–6 give
     * 1, 7–10 give 2 and 11–12 give 3.
     */
    public static int stageGroup = 0;
    /**
     * Set by showNotify so that the next frame in play is covered by the loading screen once and
     * then cleared.
     */
    public boolean redrawPending = false;
    public static Image digitSprite;
    // Scripted events: {tick, 0, text, duration, icon, side} or {tick, event, actor}
    private short[][][] eventScript = {
        {
            {25, 0, 0, 40, 0, 0}, {75, 0, 2, 40, 1, 1}, {125, 0, 4, 40, 1, 1},
            {170, 0, 6, 40, 0, 0}, {230, 0, 8, 40, 1, 1}
        }, {
            {25, 0, 10, 20, 1, 0}, {45, 4, 0}, {65, 6, 0}, {76, 8, 0}, {80, 0, 12, 10, 0, 1},
            {100, 0, 14, 0, 1, 0}, {116, 0, 16, 20, 0, 1}, {116, 2, 0}, {120, 6, 0}, {125, 6, 0}, {130, 5, 0},
            {135, 7, 0}, {150, 0, 18, 20, 1, 0}, {155, 2, 0}, {156, 0, 20, 20, 0, 1}, {157, 6, 0}, {161, 14, 0},
            {165, 5, 0}, {168, 7, 0}, {171, 15, 0}, {172, 0, 22, 20, 1, 0}, {180, 17, 0}, {185, 16, 0},
            {190, 17, 0}
        }, {
            {20, 14, 0}, {20, 15, 2}, {20, 17, 2}, {25, 16, 0}, {35, 17, 0}, {45, 16, 0}, {75, 12, 0}, {81, 4, 0},
            {85, 6, 0}, {105, 13, 2}, {120, 0, 24, 29, 3, 1}, {150, 0, 26, 29, 5, 1}, {180, 0, 28, 29, 5, 1},
            {210, 0, 30, 29, 3, 1}, {240, 0, 32, 29, 5, 1}, {270, 0, 34, 29, 1, 0}, {360, 0, 36, 29, 5, 1},
            {390, 0, 38, 29, 5, 1}, {420, 0, 40, 29, 3, 1}, {450, 0, 42, 29, 3, 1}, {480, 0, 44, 29, 3, 1},
            {540, 0, 46, 29, 4, 1}, {570, 0, 48, 29, 4, 1}, {600, 0, 50, 29, 1, 0}, {630, 0, 52, 29, 1, 0},
            {660, 0, 54, 29, 4, 1}, {690, 0, 56, 29, 4, 1}, {720, 0, 58, 29, 0, 0}, {750, 0, 60, 29, 0, 0},
            {780, 0, 62, 29, 0, 0}, {810, 0, 64, 29, 0, 0}, {840, 0, 66, 29, 3, 1}, {870, 0, 68, 29, 3, 1},
            {900, 0, 70, 29, 3, 1}, {930, 15, 0}, {930, 15, 1}, {930, 15, 3}, {930, 17, 1}, {930, 8, 0},
            {960, 0, 72, 29, 0, 0}, {990, 0, 74, 29, 0, 0}, {1020, 0, 76, 29, 1, 1}, {1080, 0, 78, 29, 0, 0},
            {1110, 0, 80, 29, 0, 0}
        }, {
            {20, 11, 1}, {25, 0, 82, 39, 2, 1}, {75, 0, 84, 39, 2, 1}, {125, 0, 86, 39, 0, 0},
            {170, 0, 88, 39, 2, 1}, {230, 0, 90, 39, 1, 0}, {270, 0, 92, 39, 2, 1}, {300, 5, 1}, {305, 7, 1},
            {308, 15, 1}, {320, 5, 0}, {335, 7, 0}, {330, 4, 0}, {332, 15, 0}, {340, 6, 0}, {342, 14, 0},
            {350, 17, 0}, {360, 16, 0}, {370, 17, 0}
        }, {
            {20, 14, 0}, {20, 15, 0}, {20, 17, 0}, {25, 16, 0}, {35, 17, 0}, {45, 16, 0}, {75, 13, 2},
            {105, 13, 0}, {115, 0, 94, 39, 1, 0}, {155, 0, 96, 39, 0, 0}, {195, 0, 98, 39, 1, 0},
            {235, 0, 100, 39, 0, 0}, {275, 0, 102, 39, 7, 1}, {315, 0, 104, 39, 1, 0}, {355, 0, 106, 39, 0, 0},
            {395, 0, 108, 39, 0, 0}, {435, 0, 110, 39, 7, 1}, {460, 15, 2}, {460, 15, 0}, {460, 15, 1},
            {480, 12, 0}, {490, 0, 112, 39, 2, 0}, {530, 0, 114, 39, 2, 0}, {570, 0, 116, 39, 2, 0}
        }, {
            {25, 0, 118, 39, 2, 1}, {65, 0, 120, 39, 1, 0}, {105, 0, 122, 39, 2, 1}, {145, 0, 124, 39, 2, 1},
            {185, 0, 126, 39, 0, 0}, {225, 0, 128, 39, 2, 1}, {265, 0, 130, 39, 0, 0}, {305, 0, 132, 39, 1, 0},
            {345, 0, 134, 39, 1, 0}, {385, 0, 136, 39, 0, 0}, {425, 0, 138, 39, 2, 1}, {465, 0, 140, 39, 0, 0},
            {505, 0, 142, 39, 2, 1}, {545, 0, 144, 39, 2, 1}, {585, 0, 146, 39, 2, 1}, {625, 0, 148, 39, 2, 1},
            {665, 0, 150, 39, 2, 1}, {705, 0, 152, 39, 2, 1}, {745, 0, 154, 39, 2, 1}, {785, 0, 156, 39, 1, 0},
            {825, 0, 158, 39, 2, 1}, {845, 0, 160, 39, 2, 1}
        }, {
            {25, 0, 162, 39, 7, 0}, {65, 0, 164, 39, 6, 1}, {84, 15, 2}, {104, 10, 0}, {105, 0, 166, 39, 0, 0},
            {145, 0, 168, 39, 1, 0}, {185, 0, 170, 39, 6, 1}, {225, 0, 172, 39, 6, 1}, {265, 0, 174, 39, 1, 0},
            {305, 0, 176, 39, 6, 1}, {345, 0, 178, 39, 1, 0}, {385, 0, 180, 39, 1, 0}, {425, 0, 182, 39, 0, 0}
        }};

    /**
     * Length in ticks of each cutscene, indexed by cutsceneIndex. Actors and letterbox bars show
     * only between tick 20 and the length minus 20; for example, cutscene 0 runs 300 ticks and
     * shows actors from tick 21 to 279.
     */
    private int[] cutsceneLengths = {300, 220, 1180, 420, 640, 950, 480};
    /**
     * Which eventScript, cutsceneActors and cutsceneLengths row is playing. Cutscenes 1, 3 and 5
     * end by advancing the level, and cutscene 6 ends by returning to the menu.
     */
    private int cutsceneIndex = 0;
    private int cutsceneTick;
    /**
     * True from startCutscene until the cutscene's tick passes its timer. While it is set, play
     * input, walker and flyer drawing, spark emission and vertical camera scrolling are suppressed.
     */
    private boolean cutsceneActive = false;
    /**
     * Position list read from level data after the pickups.
     */
    private int[] markerX;
    private int[] markerY;
    /**
     * Trigger squares, each 16x16. Touching one in level 2, 6 or 10 starts cutscene 1, 3 or 5, and
     * those cutscenes end by moving to the next level.
     */
    private int[] triggerX;
    private int[] triggerY;
    /**
     * Cutscene actor positions, filled by startCutscene from cutsceneActors offsets added to the
     * player's position. They are recomputed at tick 18 and pinned to the player's y every tick.
     */
    private int[] actorX;
    private int[] actorY;
    /**
     * Selects which sheet and frame drawCutscene uses for each actor.
     */
    private int[] actorKind;
    /**
     * stateAnimTable row shared by every cutscene actor, 0 standing or 1 walking, switched by
     * script events.
     */
    private int actorAction;
    private int actorAnimTick;
    /**
     * Frame row per actor, 0 or 1, shifted left by 4 like facingDir.
     */
    private int[] actorRow;
    /**
     * Per actor: 0 walks left, 1 walks right, 4 stands. advanceActors moves walking actors by
     * scrollStep each tick.
     */
    private int[] actorDir;
    private boolean[] actorActive;
    // Cutscene actors: {offsetX, offsetY, kind, visible, row}
    private final short[][][] cutsceneActors = {
        {
            {40, 0, 0, 1, 1}
        }, {
            {30, 0, 1, 1, 0}
        }, {
            {65, 0, 3, 1, 1},
            {45, 0, 4, 1, 1},
            {0, 0, 0, 1, 0},
            {105, 0, 5, 1, 1}
        }, {
            {-30, 0, 1, 1, 0},
            {25, 0, 2, 1, 1}
        }, {
            {-30, 0, 0, 1, 0},
            {25, 0, 9, 1, 1},
            {10, 0, 1, 0, 0}
        }, {
            {30, 0, 0, 1, 1},
            {60, 0, 1, 1, 1}
        }, {
            {30, 0, 1, 1, 1},
            {45, 0, 6, 1, 1},
            {-45, 0, 7, 1, 1}
        }
    };
    /**
     * True while assets load or a level change is under way. updateCamera skips logic, renderFrame
     * shows only the loading screen, keyPressed ignores keys, and exit-tile and cutscene-end
     * checks use it to fire just once.
     */
    public static boolean transitioning = false;
    /**
     * Dot count of the loading label, cycling 1, 2, 3.
     */
    private int loadingDots = 1;
    /**
     * 37 + 35 = 72: the screen y that updatePhrase compares the player against. Below 77 the
     * phrase window moves to the top, above 67 it moves to the bottom, and in between it stays
     * where it is.
     */
    public static final int groundY = 37 + playerFramesC[0][3];
    /**
     * True while a camera pan has not yet reached its target. centerOnX and the horizontal scroll
     * limits clear it, and updateLock shrinks a lock only while it is false.
     */
    private boolean scrollBlocked = false;
    private boolean showOverlay = false;
    /**
     * Frames shown on the game-over screen before returning to the menu, up to 30.
     */
    private int endTimer = 0;
    /**
     * Ticks since the last shot, counted up to 7 by updateShots. fireShot refuses to fire below 7.
     */
    private int shootTimer = 0;
    /**
     * Ticks since the last hit, capped at 30. loseLife only takes a life at 30 and then resets it,
     * which gives 30 ticks of immunity, and drawPlayer skips the frames where it is 10 or 20.
     */
    private int hitTimer = 0;
    /**
     * Per-flyer index into flyerRects.
     */
    private int[] flyerFrame;
    /**
     * Shared 0..2 counter advanced once per drawWalkers call.
     */
    public int flickerFrame = 0;
    /**
     * Direction of the slope the player last touched: 1 for tiles 2, 38 and 72, and -1 for tiles
     * 10, 39 and 57. updatePlayer uses it to choose whether moving left goes up or down while on
     * the slope.
     */
    private int slopeDir = 0;

    static {
        new SoundPlayer("/door.amr", false);
        hitSound = new SoundPlayer("/hit.amr", false);
        hitSoundAlt = new SoundPlayer("/hit.amr", false);
        new SoundPlayer("/hHurt.amr", false);
        enemyHurtSound = new SoundPlayer("/enHurt.amr", false);
        logoSound = new SoundPlayer("/logo.amr", true);
    }

    /**
     * Source rectangles on a sheet eight 16-pixel tiles wide, accessed as id - 1. Entry n sits at
     * column n % 8 and row n / 8, so tile id 10 uses entry 9 at (16, 16); both backdrop and
     * tileSet are cut with it.
     */
    private static final int[][] tileRects = {
        {0 * 16, 0 * 16, 16, 16}, {1 * 16, 0 * 16, 16, 16},
        {2 * 16, 0 * 16, 16, 16}, {3 * 16, 0 * 16, 16, 16},
        {4 * 16, 0 * 16, 16, 16}, {5 * 16, 0 * 16, 16, 16},
        {6 * 16, 0 * 16, 16, 16}, {7 * 16, 0 * 16, 16, 16},
        {0 * 16, 1 * 16, 16, 16}, {1 * 16, 1 * 16, 16, 16},
        {2 * 16, 1 * 16, 16, 16}, {3 * 16, 1 * 16, 16, 16},
        {4 * 16, 1 * 16, 16, 16}, {5 * 16, 1 * 16, 16, 16},
        {6 * 16, 1 * 16, 16, 16}, {7 * 16, 1 * 16, 16, 16},
        {0 * 16, 2 * 16, 16, 16}, {1 * 16, 2 * 16, 16, 16},
        {2 * 16, 2 * 16, 16, 16}, {3 * 16, 2 * 16, 16, 16},
        {4 * 16, 2 * 16, 16, 16}, {5 * 16, 2 * 16, 16, 16},
        {6 * 16, 2 * 16, 16, 16}, {7 * 16, 2 * 16, 16, 16},
        {0 * 16, 3 * 16, 16, 16}, {1 * 16, 3 * 16, 16, 16},
        {2 * 16, 3 * 16, 16, 16}, {3 * 16, 3 * 16, 16, 16},
        {4 * 16, 3 * 16, 16, 16}, {5 * 16, 3 * 16, 16, 16},
        {6 * 16, 3 * 16, 16, 16}, {7 * 16, 3 * 16, 16, 16},
        {0 * 16, 4 * 16, 16, 16}, {1 * 16, 4 * 16, 16, 16},
        {2 * 16, 4 * 16, 16, 16}, {3 * 16, 4 * 16, 16, 16},
        {4 * 16, 4 * 16, 16, 16}, {5 * 16, 4 * 16, 16, 16},
        {6 * 16, 4 * 16, 16, 16}, {7 * 16, 4 * 16, 16, 16},
        {0 * 16, 5 * 16, 16, 16}, {1 * 16, 5 * 16, 16, 16},
        {2 * 16, 5 * 16, 16, 16}, {3 * 16, 5 * 16, 16, 16},
        {4 * 16, 5 * 16, 16, 16}, {5 * 16, 5 * 16, 16, 16},
        {6 * 16, 5 * 16, 16, 16}, {7 * 16, 5 * 16, 16, 16},
        {0 * 16, 6 * 16, 16, 16}, {1 * 16, 6 * 16, 16, 16},
        {2 * 16, 6 * 16, 16, 16}, {3 * 16, 6 * 16, 16, 16},
        {4 * 16, 6 * 16, 16, 16}, {5 * 16, 6 * 16, 16, 16},
        {6 * 16, 6 * 16, 16, 16}, {7 * 16, 6 * 16, 16, 16},
        {0 * 16, 7 * 16, 16, 16}, {1 * 16, 7 * 16, 16, 16},
        {2 * 16, 7 * 16, 16, 16}, {3 * 16, 7 * 16, 16, 16},
        {4 * 16, 7 * 16, 16, 16}, {5 * 16, 7 * 16, 16, 16},
        {6 * 16, 7 * 16, 16, 16}, {7 * 16, 7 * 16, 16, 16},
        {0 * 16, 8 * 16, 16, 16}, {1 * 16, 8 * 16, 16, 16},
        {2 * 16, 8 * 16, 16, 16}, {3 * 16, 8 * 16, 16, 16},
        {4 * 16, 8 * 16, 16, 16}, {5 * 16, 8 * 16, 16, 16},
        {6 * 16, 8 * 16, 16, 16}, {7 * 16, 8 * 16, 16, 16},
        {0 * 16, 9 * 16, 16, 16}, {1 * 16, 9 * 16, 16, 16},
        {2 * 16, 9 * 16, 16, 16}, {3 * 16, 9 * 16, 16, 16},
        {4 * 16, 9 * 16, 16, 16}, {5 * 16, 9 * 16, 16, 16},
        {6 * 16, 9 * 16, 16, 16}, {7 * 16, 9 * 16, 16, 16},
        {0 * 16, 10 * 16, 16, 16}, {1 * 16, 10 * 16, 16, 16},
        {2 * 16, 10 * 16, 16, 16}, {3 * 16, 10 * 16, 16, 16},
        {4 * 16, 10 * 16, 16, 16}, {5 * 16, 10 * 16, 16, 16},
        {6 * 16, 10 * 16, 16, 16}, {7 * 16, 10 * 16, 16, 16}};
    /**
     * Seeded with the current time, so emitter delays, rope phases and phrase choices differ
     * between runs.
     */
    private static final Random rand = new Random(System.currentTimeMillis());

    /**
     * Starts the endless repaint thread first, then reads settings and saved progress and loads
     * the menu images. screenState is still 0 during this, so frames painted meanwhile go to
     * GameMenu.render.
     */
    public GameView(Midlet app) {
        new TextRenderer(true);
        midlet = app;
        this.setFullScreenMode(true);

        Thread refreshThread = new Thread(this);
        refreshThread.start();

        GameView.loadSettings();
        this.loadProgress();

        this.loadMenuAssets();
        GameMenu.view = this;
    }

    /**
     * With newGame set, starts over from level 1 through resetGame. Otherwise it resumes:
     * needsReload is cleared so that loadLevelAssets keeps the level data and skips
     * applyLevelSetup, and only when no data is loaded does it advance to a level instead.
     */
    public final void startGame(boolean newGame) {
        if (newGame) {
            needsReload = true;
            transitioning = true;
            this.resetGame();
            return;
        }
        transitioning = true;
        needsReload = false;
        if (tileIds != null) {
            midlet.startThread();
        } else {
            this.advanceLevel();
        }
        screenState = 1;
    }

    /**
     * Zeroes levelIndex so that advanceLevel's increment lands on level 1, and restores full lives
     * with no coins.
     */
    public final void resetGame() {
        levelIndex = 0;
        cutsceneIndex = 0;
        lives = 5;
        dead = false;
        cutsceneActive = false;
        coins = 0;
        endTimer = 0;
        this.advanceLevel();
    }

    /**
     * Sets stageGroup for the level and starts the opening cutscene of levels 1, 3 and 7
     * (cutscenes 0, 2 and 4). loadLevelAssets calls it only after fresh level data, so resuming a
     * level does not replay its cutscene.
     */
    private void applyLevelSetup() {
        gameStarted = true;
        checkpointFrame = 3;
        camOffsetY = -16;
        switch (levelIndex) {
            case 1:
                this.startCutscene(0);
                stageGroup = 0;
                return;
            case 2:
                checkpointFrame = 0;
                stageGroup = 0;
                return;
            case 3:
                this.startCutscene(2);
                stageGroup = 1;
                return;
            case 4:
            case 5:
            case 6:
                stageGroup = 1;
                return;
            case 7:
                this.startCutscene(4);
                facingDir = 0;
                stageGroup = 2;
                return;
            case 8:
            case 9:
            case 10:
                stageGroup = 2;
                return;
            case 11:
            case 12:
                stageGroup = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Moves to the next level. It increments levelIndex and saves right away, so a saved game
     * records the level about to be played. It then resets player state, marks shot and spark
     * slots free, and clears every per-level object array before asking the midlet's thread to
     * bring the next level in.
     */
    private void advanceLevel() {
        levelIndex++;
        lockPan = -1;
        logoSound.play();
        // Saving after the increment is why loadProgress subtracts one: a save at level 3 is read
        // back as 2, and the next advanceLevel restores 3.
        saveProgress();
        actionState = 0;
        verticalSpeed = 0;
        jumpCharge = 0;
        boostTimer = 0;
        shieldTimer = 0;
        facingDir = 0;
        playerVisible = true;
        onSlope = false;
        phraseTimer = 30;
        for (int i = 0; i < this.shotX.length; i++) {
            this.shotX[i] = -100;
        }
        for (int i = 0; i < this.sparkX.length; i++) {
            this.sparkX[i] = -100;
        }
        checkpointX = -100;
        checkpointY = -100;
        checkpointVisible = true;
        // Every per-level array is dropped here; loadLevelData allocates new ones sized from the
        // next level's object counts.
        this.triggerX = null;
        this.triggerY = null;
        this.emitterX = null;
        this.emitterY = null;
        this.emitterDir = null;
        this.emitterTimer = null;
        this.ropeX = null;
        this.ropeY = null;
        this.ropeOffsets = null;
        this.ropeDirs = null;
        this.lampX = null;
        this.lampY = null;
        this.lampOffsets = null;
        this.lampDirs = null;
        this.laserX1 = null;
        this.laserY1 = null;
        this.laserX2 = null;
        this.laserY2 = null;
        this.laserOn = null;
        this.laserTimer = null;
        this.beamX1 = null;
        this.beamY1 = null;
        this.beamX2 = null;
        this.beamY2 = null;
        this.beamOn = null;
        this.beamTimer = null;
        this.switchX = null;
        this.switchY = null;
        this.lockX = null;
        this.lockY = null;
        this.switchState = null;
        this.lockHeight = null;
        this.walkerX = null;
        this.walkerY = null;
        this.walkerHomeX = null;
        this.walkerHomeY = null;
        this.walkerMaxX = null;
        this.walkerMaxY = null;
        this.walkerKind = null;
        this.walkerFacing = null;
        this.walkerFrame = null;
        this.walkerTick = null;
        this.walkerContact = null;
        this.walkerHealth = null;
        this.flyerX = null;
        this.flyerY = null;
        this.flyerMinX = null;
        this.flyerMinY = null;
        this.flyerMaxX = null;
        this.flyerAuxY = null;
        this.flyerAuxX = null;
        this.flyerMaxY = null;
        this.flyerInitMaxX = null;
        this.flyerInitMaxY = null;
        this.flyerVelX = null;
        this.flyerVelY = null;
        this.flyerHealth = null;
        this.flyerFrame = null;
        this.pickupX = null;
        this.pickupY = null;
        this.pickupKind = null;
        midlet.startThread();
        screenState = 1;
    }

    /**
     * updateCamera runs the player's movement before drawing, so game speed is tied to how often
     * the repaint thread gets a paint through.
     */
    public final void paint(Graphics g) {
        switch (screenState) {
            case 0:
                GameMenu.render(g);
                return;
            case 1:
                this.updateCamera();
                this.renderFrame(g);
                break;
            default:
                break;
        }
    }

    /**
     * serviceRepaints blocks until the requested paint has finished, so each loop pass produces
     * exactly one frame, and yield lets the event thread deliver key presses between frames.
     */
    public final void run() {
        while (true) {
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
        }
    }

    /**
     * Draws a non-negative number from a strip of 8x10 digit glyphs. For each character it clips
     * an 8x10 window at x + i * 8 and shifts the strip left by (character - '0') * 8. For example,
     * 25 draws '2' with the strip at x - 16 and '5' with it at x + 8 - 40.
     */
    public static final void drawNumber(Graphics g, int x, int y, int number) {
        String text = "" + number;
        byte[] digits = text.getBytes();
        int length = text.length();
        length--;
        for (int i = 0; i <= length; i++) {
            g.setClip(x + (i << 3), y, 8, 10);
            g.drawImage(digitSprite, x - (digits[i] - 48 << 3) + (i << 3), y, 0);
        }
        // Restores the full 176x204 screen clip for whatever is drawn next.
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Stops all sounds whenever the canvas leaves the screen.
     */
    public final void hideNotify() {
        SoundPlayer.stopAll();
    }

    /**
     * Called by Midlet.destroyApp: keeps the sound settings and stops every sound. Progress is
     * not saved here, since levelIndex may hold the saved level minus one.
     */
    public final void shutdown() {
        this.saveSettings();
        SoundPlayer.stopAll();
    }

    /**
     * On return to the screen, a level in progress is abandoned for the menu, with its images
     * released by loadMenuAssets. A lock pan that was under way is completed at once: the lock is
     * left one pixel tall, its switch is marked finished, and the map view is rebuilt around the
     * player.
     */
    public final void showNotify() {
        redrawPending = true;
        if (screenState == 1) {
            this.loadMenuAssets();
            screenState = 0;
        }
        if (lockPan != -1) {
            scrollBlocked = false;
            if (lockPan >= 0) {
                this.lockHeight[lockPan] = 1;
                this.switchState[lockPan] = 2;
            }
            frontBuffer = bufferImageA;
            bufferIndex = 0;
            // Same view placement as loadLevelAssets: 5 columns left and 6 rows above the player's
            // tile, clamped to the map.
            mapX = (playerX >> 4) - 5;
            mapY = (playerY >> 4) - 6;
            if (mapX < 0) {
                mapX = 0;
            } else if (mapX > 114) {
                mapX = 114;
            }
            if (mapY < 0) {
                mapY = 0;
            } else if (mapY > 1) {
                mapY = 1;
            }
            this.redrawAll();
            lockPan = -1;
        }
    }

    /**
     * Starts cutscene sceneIndex. It builds the actor arrays from cutsceneActors, with each offset
     * added to the player's current position, so scene 1's actor starts 30 pixels right of the
     * player. Every actor starts standing (actorDir 4) and all cutscene timing restarts from tick
     * 0.
     */
    private void startCutscene(int sceneIndex) {
        cutsceneActive = true;
        cutsceneIndex = sceneIndex;
        int actorCount = this.cutsceneActors[cutsceneIndex].length;
        this.actorX = new int[actorCount];
        this.actorY = new int[actorCount];
        this.actorKind = new int[actorCount];
        this.actorActive = new boolean[actorCount];
        this.actorRow = new int[actorCount];
        this.actorDir = new int[actorCount];
        for (int i = 0; i < actorCount; i++) {
            this.actorX[i] = playerX + this.cutsceneActors[sceneIndex][i][0];
            this.actorY[i] = playerY + this.cutsceneActors[sceneIndex][i][1];
            this.actorKind[i] = this.cutsceneActors[sceneIndex][i][2];
            this.actorActive[i] = this.cutsceneActors[sceneIndex][i][3] == 1;
            this.actorRow[i] = this.cutsceneActors[sceneIndex][i][4];
            this.actorDir[i] = 4;
        }
        actorAction = 0;
        actorAnimTick = 0;
        cutsceneTick = 0;
        logoSound.play();
    }

    /**
     * Carries out one scripted cutscene event. Codes 2, 4 and 6 make the player walk left, walk
     * right or stop. Codes 3, 5 and 7 do the same for actor index, and 3 and 5 also switch every
     * actor to the walking animation. Codes 8 and 10 turn the player, 9 and 11 set an actor's row
     * to 1, 12 and 14 show or hide the player, 13 and 15 show or hide an actor, and 16 and 17 show
     * or hide the checkpoint object.
     */
    private void applyEvent(int eventType, int index) {
        switch (eventType) {
            case 2:
                facingDir = 1;
                moveDir = 0;
                this.setAction(1);
                return;
            case 3:
                actorAction = 1;
                this.actorRow[index] = 1;
                this.actorDir[index] = 0;
                return;
            case 4:
                facingDir = 0;
                moveDir = 1;
                this.setAction(1);
                return;
            case 5:
                actorAction = 1;
                this.actorRow[index] = 0;
                this.actorDir[index] = 1;
                return;
            case 6:
                moveDir = 4;
                this.setAction(0);
                return;
            case 7:
                actorAction = 0;
                this.actorDir[index] = 4;
                return;
            case 8:
                facingDir = 1;
                return;
            case 9:
                this.actorRow[index] = 1;
                return;
            case 10:
                facingDir = 0;
                return;
            case 11:
                this.actorRow[index] = 1;
                return;
            case 12:
                playerVisible = true;
                return;
            case 13:
                this.actorActive[index] = true;
                return;
            case 14:
                playerVisible = false;
                return;
            case 15:
                this.actorActive[index] = false;
                return;
            case 16:
                checkpointVisible = true;
                return;
            case 17:
                checkpointVisible = false;
                break;
            default:
                break;
        }
    }

    /**
     * Advances the cutscene clock, then moves the actors. renderFrame calls this before
     * drawCutscene, so events fire on the tick value reached here.
     */
    private void tickCutscene() {
        cutsceneTick++;
        this.advanceActors();
    }

    /**
     * Loops the shared actor animation over 2 * frame count ticks: the 4-frame walk uses
     * actorAnimTick 0..7. It then glues each actor to the player's y and moves walking actors by
     * scrollStep.
     */
    private void advanceActors() {
        if (actorAnimTick < (GameView.stateAnimTable[actorAction][1] << 1) - 1) {
            actorAnimTick++;
        } else {
            actorAnimTick = 0;
        }
        for (int i = 0; i < this.cutsceneActors[cutsceneIndex].length; i++) {
            this.actorY[i] = playerY;
            switch (this.actorDir[i]) {
                case 0:
                    this.actorX[i] -= scrollStep;
                    break;
                case 1:
                    this.actorX[i] += scrollStep;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Plays the cutscene in three phases. Before tick 20 and after its timer minus 20 it draws a
     * black screen with the ground band, adjusting the camera and placing actors along the way. In
     * between it draws letterbox bars, fires the script entries whose tick matches, and draws the
     * visible actors. Once the tick passes the timer it ends the cutscene and carries out that
     * cutscene's follow-up.
     */
    private void drawCutscene(Graphics g) {
        GameMenu.selected = 1;
        gameStarted = false;
        // Both bars are 37 pixels tall, covering y 0–36 and 167–203 of the 204-pixel screen.
        if (cutsceneTick >= 20 && cutsceneTick <= cutsceneLengths[cutsceneIndex] - 20) {
            g.fillRect(0, 0, 176, 37);
            g.fillRect(0, 167, 176, 37);
            // In cutscene 6, from tick 66 to 84, a 2-pixel line runs from the last walker's
            // position to actor 1.
            if (cutsceneIndex == 6 && cutsceneTick > 65 && cutsceneTick < 85) {
                g.setColor(255);
                g.fillRect(this.toScreenX(this.walkerX[this.walkerX.length - 1]),
                        this.toScreenY(this.walkerY[this.walkerY.length - 1]) - 25,
                        this.actorX[1] - this.walkerX[this.walkerX.length - 1], 2);
            }
            // Several entries may share one tick, as the five at tick 930 of cutscene 2 do; all of
            // them fire in table order. A second field of 0 opens a phrase window and any other
            // value is an applyEvent code.
            for (int i = 0; i < this.eventScript[cutsceneIndex].length; i++) {
                if (cutsceneTick == this.eventScript[cutsceneIndex][i][0]) {
                    if (this.eventScript[cutsceneIndex][i][1] == 0) {
                        this.startPhrase(this.eventScript[cutsceneIndex][i][2],
                                this.eventScript[cutsceneIndex][i][5],
                                this.eventScript[cutsceneIndex][i][3],
                                this.eventScript[cutsceneIndex][i][4]);
                    } else {
                        this.applyEvent(this.eventScript[cutsceneIndex][i][1],
                                this.eventScript[cutsceneIndex][i][2]);
                    }
                }
            }
            // Only cutscene 1 animates the checkpoint object, stepping checkpointFrame at ticks
            // 100, 110 and 120 without passing the last frame.
            if ((cutsceneTick == 100 || cutsceneTick == 110 || cutsceneTick == 120)
                    && checkpointFrame < this.checkpointRects.length - 1 && cutsceneIndex == 1) {
                checkpointFrame++;
            }
            // Strict bounds, so actors appear one tick after the bars and vanish one tick before
            // them.
            if (cutsceneTick > 20 && cutsceneTick < cutsceneLengths[cutsceneIndex] - 20) {
                for (int i = 0; i < this.cutsceneActors[cutsceneIndex].length; i++) {
                    if (this.actorActive[i]) {
                        switch (this.actorKind[i]) {
                            case 0:
                                // Kinds 0 to 2 animate with the shared actor animation, at frame
                                // (row << 4) + the action's first frame + (actorAnimTick >> 1). The
                                // other kinds use one fixed frame.
                                GameView.drawFrame(g, kostyaSprite,
                                        playerFrames[(this.actorRow[i] << 4) + stateAnimTable[actorAction][0] + (actorAnimTick >> 1)],
                                        this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                break;
                            case 1:
                                GameView.drawFrame(g, stasSprite,
                                        playerFrames[(this.actorRow[i] << 4) + stateAnimTable[actorAction][0] + (actorAnimTick >> 1)],
                                        this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                break;
                            case 2:
                                GameView.drawFrame(g, shidlaSprite,
                                        playerFramesC[(this.actorRow[i] << 4) + stateAnimTable[actorAction][0] + (actorAnimTick >> 1)],
                                        this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                break;
                            case 3:
                                GameView.drawFrame(g, kubataySprite, this.kubatayRects[0],
                                        this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                break;
                            case 4:
                                GameView.drawFrame(g, ainaSprite, this.ainaRects[0],
                                        this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                break;
                            case 5:
                                GameView.drawFrame(g, smolyaninSprite, this.smolyaninRects[0],
                                        this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                break;
                            case 6:
                                GameView.drawFrame(g, mamaSprite, this.mamaRects[1],
                                        this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                break;
                            // Kind 7 is drawn at the last walker's position, not at its own actor
                            // slot.
                            case 7:
                                GameView.drawFrame(g, mummySprite, this.mummyRects[0],
                                        this.toScreenX(this.walkerX[this.walkerX.length - 1]),
                                        this.toScreenY(this.walkerY[this.walkerY.length - 1]), 33);
                                break;
                            case 9:
                                GameView.drawFrame(g, guardSprite, this.egyptRects[8],
                                        this.toScreenX(this.actorX[i]), this.toScreenY(this.actorY[i]), 36);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        // Anchor 6 places the band's vertical centre at y 102.
        g.drawImage(groundBand, 0, 102, 6);
        if (cutsceneIndex == 6 && cutsceneTick > 20) {
            // Only the last cutscene shows this caption during its closing black phase.
            smallFont.draw(g, "\u041a\u041e\u041d\u0415\u0426", 83, 152, 33);
        }
        // Shifts the camera once so the player's feet land at screen y 118; a player at screen y
        // 150 moves camOffsetY by -32. It is undone at the timer minus 10.
        if (cutsceneTick == 10) {
            camOffsetY -= this.toScreenY(playerY) - 118;
        }
        if (cutsceneTick == cutsceneLengths[cutsceneIndex] - 10) {
            camOffsetY = -16;
        }
        // Re-bases the actors on the player just before they first appear. In levels 2 and 6 the
        // player is first moved to 16 pixels right of the first trigger square that started the
        // scene.
        if (cutsceneTick == 18) {
            for (int i = 0; i < this.actorX.length; i++) {
                if (levelIndex == 2 || levelIndex == 6) {
                    playerX = this.triggerX[0] + 16;
                }
                this.actorX[i] = playerX + this.cutsceneActors[cutsceneIndex][i][0];
                this.actorY[i] = playerY + this.cutsceneActors[cutsceneIndex][i][1];
            }
        }
        // Runs on every tick after the timer. The transitioning check lets cutscenes 1, 3 and 5
        // advance the level only once, and cutscene 6 returns to the menu with level 0 saved.
        if (cutsceneTick > cutsceneLengths[cutsceneIndex]) {
            cutsceneActive = false;
            playerVisible = true;
            if ((cutsceneIndex == 1 || cutsceneIndex == 3 || cutsceneIndex == 5) && !transitioning) {
                transitioning = true;
                this.advanceLevel();
            }
            if (cutsceneIndex == 6) {
                this.loadMenuAssets();
                levelIndex = 0;
                gameStarted = false;
                GameMenu.selected = 1;
                this.saveProgress();
                screenState = 0;
            }
        }
    }

    /**
     * Draws the checkpoint object at its map position. renderFrame calls this only in levels 2, 3,
     * 6, 7 and 10.
     */
    private void drawCheckpoint(Graphics g) {
        if (!checkpointVisible) {
            return;
        }
        GameView.drawFrame(g, chronoSprite, this.checkpointRects[checkpointFrame], this.toScreenX(checkpointX),
                this.toScreenY(checkpointY), 36);
    }

    /**
     * Cycles the loading label's dots 1, 2, 3, 1, advancing once per loading frame.
     */
    public final void tickLoading() {
        if (loadingDots < 3) {
            loadingDots++;
            return;
        }
        loadingDots = 1;
    }

    /**
     * Clears the whole screen and draws the ground band with a loading label whose trailing dots
     * follow loadingDots.
     */
    public final void drawLoading(Graphics g) {
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        g.drawImage(groundBand, 0, 102, 6);
        switch (loadingDots) {
            case 1:
                smallFont.draw(g, "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430.  ", 68, 132, 0);
                return;
            case 2:
                smallFont.draw(g, "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430.. ", 68, 132, 0);
                return;
            case 3:
                smallFont.draw(g, "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", 68, 132, 0);
                break;
            default:
                break;
        }
    }

    private void tryPhrase(int category) {
        if (this.phraseTimer == -100 && !this.dead && GameView.randomInRange(0, 1) != 0) {
            this.phraseDuration = 20;
            // Clearing the low bit keeps phraseLine even, so phraseLine and phraseLine + 1 are
            // always one phrase's two lines.
            this.phraseLine = (category << 3) + (GameView.randomInRange(0, 7) >> 1 << 1);
            this.phraseTimer = 0;
        }
    }

    /**
     * Opens a scripted phrase with explicit line, side, duration and icon. Like tryPhrase, it does
     * nothing while another phrase is still up, so a script entry that lands during an earlier
     * phrase is dropped.
     */
    private void startPhrase(int scriptIndex, int orientation, int duration, int frame) {
        if (this.phraseTimer != -100) {
            return;
        }
        this.phraseDuration = duration;
        this.phraseLine = scriptIndex;
        this.phraseSide = orientation;
        this.phraseTimer = 0;
        this.phraseIcon = frame;
    }

    /**
     * Counts the phrase's lifetime and closes it by storing -100 once phraseTimer has reached
     * phraseDuration. A 20-tick phrase is therefore shown for 21 frames.
     */
    private void updatePhrase() {
        if (!cutsceneActive) {
            // Keeps the window away from the player: when the player's feet are low on screen the
            // phrase goes to the top, and when they are high it goes to the bottom.
            if (this.toScreenY(playerY) > groundY + 5) {
                this.phraseSide = 0;
            } else if (this.toScreenY(playerY) < groundY - 5) {
                this.phraseSide = 1;
            }
        }
        if (this.phraseTimer >= 0) {
            if (this.phraseTimer < this.phraseDuration) {
                this.phraseTimer++;
                return;
            }
            this.phraseTimer = -100;
        }
    }

    /**
     * Draws the open phrase window at the top or bottom. In play it shows two lines from the
     * current stage's phrase table. In cutscenes it shows two script lines plus the speaker icon,
     * on the left for the top window and on the right for the bottom one.
     */
    private void drawPhrase(Graphics g) {
        if (this.phraseTimer != -100 && !this.dead && !transitioning) {
            if (this.phraseSide == 0) {
                GameView.drawFrame(g, phraseWindow, this.phraseWindowRects[0], 29, 3, 0);
                GameView.drawFrame(g, phraseWindow, this.phraseWindowRects[1], 18, 8, 0);
                GameView.drawFrame(g, phraseWindow, this.phraseWindowRects[2], 176, 3, 24);
                if (!cutsceneActive) {
                    titleFont.draw(g, Midlet.phrases[stageGroup][this.phraseLine], 43, 7, 0);
                    titleFont.draw(g, Midlet.phrases[stageGroup][this.phraseLine + 1], 43, 19, 0);
                    return;
                }
                GameView.drawFrame(g, iconSheet, iconRects[this.phraseIcon], 5, 2, 0);
                titleFont.draw(g, Midlet.scripts[this.phraseLine], 43, 7, 0);
                titleFont.draw(g, Midlet.scripts[this.phraseLine + 1], 43, 19, 0);
                return;
            }
            GameView.drawFrame(g, phraseWindow, this.phraseWindowRects[0], 150, 196, 36);
            GameView.drawFrame(g, phraseWindow, this.phraseWindowRects[0], 138, 202, 36);
            GameView.drawFrame(g, phraseWindow, this.phraseWindowRects[2], 0, 202, 36);
            if (!cutsceneActive) {
                titleFont.draw(g, Midlet.phrases[stageGroup][this.phraseLine + 1], 5, 197, 36);
                titleFont.draw(g, Midlet.phrases[stageGroup][this.phraseLine], 5, 184, 36);
                return;
            }
            GameView.drawFrame(g, iconSheet, iconRects[this.phraseIcon], 176, 202, 40);
            titleFont.draw(g, Midlet.scripts[this.phraseLine + 1], 5, 197, 36);
            titleFont.draw(g, Midlet.scripts[this.phraseLine], 5, 184, 36);
        }
    }

    // -------------------------------------------------------------------------
    // Camera
    // -------------------------------------------------------------------------

    private void updateCamera() {
        // Does nothing while loading or after death. In normal play it runs the player's physics
        // and eases the camera toward the target point. During a lock pan it freezes the player
        // and moves the camera 12 pixels per tick, toward the lock when lockPan is a switch
        // index and back toward the player when it is -2.
        if (transitioning) {
            return;
        }
        if (!dead) {
            if (lockPan == -1) {
                this.updatePlayer();
                this.updateTargets();
                return;
            }
            if (lockPan == -2) {
                scrollBlocked = true;
                this.centerOnX(playerX, 12);
                this.centerOnY(playerY, 12);
                return;
            }
            scrollBlocked = true;
            this.centerOnX(this.lockX[lockPan], 12);
            this.centerOnY(this.lockY[lockPan], 12);
        }
    }

    /**
     * Scrolls until the point lies within screen x 78..98, and clears scrollBlocked only once it
     * does. Only this horizontal check ends a pan; centerOnY leaves the flag alone.
     */
    private void centerOnX(int worldX, int speed) {
        if (this.toScreenX(worldX) < 78) {
            this.scrollLeft(-speed);
            return;
        }
        if (this.toScreenX(worldX) > 98) {
            this.scrollRight(speed);
            return;
        }
        scrollBlocked = false;
    }

    /**
     * Vertical counterpart with a 92..112 window, scrolling up or down by speed.
     */
    private void centerOnY(int worldY, int speed) {
        if (this.toScreenY(worldY) < 92) {
            this.scrollUp(-speed);
            return;
        }
        if (this.toScreenY(worldY) > 112) {
            this.scrollDown(speed);
        }
    }

    // -------------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------------

    private void renderFrame(Graphics g) {
        // Draws and updates one frame of play in a fixed order. The background goes first; moving
        // objects update next and are drawn over it; the player comes next, then shots and
        // hazards, then the HUD and overlays. Collisions come last, so they test the positions
        // drawn this frame. While loading, only the animated loading screen is shown.
        if (transitioning) {
            this.tickLoading();
            this.drawLoading(g);
            return;
        }
        this.drawBackground(g);
        this.drawBobbers(g);
        this.drawSwitches(g);
        // Walkers update only when neither the shield nor a lock pan freezes the level. While
        // frozen, this branch counts the shield down once per frame.
        if (shieldTimer <= 0 && lockPan == -1) {
            this.updateWalkers();
        } else {
            shieldTimer--;
        }
        // Walkers and flyers are hidden during cutscenes, but their state is kept.
        if (!cutsceneActive) {
            this.drawWalkers(g);
            this.drawFlyers(g);
        }
        this.drawPickups(g);
        if (levelIndex == 2 || levelIndex == 3 || levelIndex == 6 || levelIndex == 7 || levelIndex == 10) {
            this.drawCheckpoint(g);
        }
        this.drawPlayer(g);
        // Same freeze condition as above for shots, lasers, beams, emitters and sparks. Frozen
        // sparks stay visible because drawSparks runs regardless.
        if (shieldTimer <= 0 && lockPan == -1) {
            this.updateShots(g);
            this.drawLasers(g);
            this.drawBeams(g);
            this.updateEmitters();
            this.updateSparks();
        }
        this.drawSparks(g);
        this.drawHud(g);
        if (dead) {
            this.tickEndScreen(g);
        }
        if (cutsceneActive) {
            this.tickCutscene();
            this.drawCutscene(g);
            // The skip label appears during exactly the tick window in which keyPressed accepts a
            // skip.
            if (cutsceneTick < cutsceneLengths[cutsceneIndex] - 21 && cutsceneTick > 20) {
                GameMenu.drawSoftKeys(g, "\u041f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c", "");
            } else {
                GameMenu.drawSoftKeys(g, "", "");
            }
        }
        // A cutscene ending here may already have begun a level change; the rest of the frame
        // would use arrays that advanceLevel clears.
        if (transitioning) {
            return;
        }
        this.updatePhrase();
        this.drawPhrase(g);
        if (showOverlay) {
            this.drawOverlay(g);
        }
        // Collision checks run only after every draw, so pushes and damage show from the next
        // frame on.
        this.resolveCollisions();
        if (redrawPending) {
            this.drawLoading(g);
            redrawPending = false;
        }
    }

    /**
     * Blanks the top 60 pixels and leaves the colour set to white for anything drawn after it.
     */
    private void drawOverlay(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 60);
        g.setColor(-1);
    }

    /**
     * Shows the game-over caption for 30 frames. It then reloads menu images, saves level 0 and
     * switches to the menu.
     */
    private void tickEndScreen(Graphics g) {
        if (endTimer < 30) {
            endTimer++;
        } else {
            this.loadMenuAssets();
            gameStarted = false;
            levelIndex = 0;
            GameMenu.selected = 1;
            this.saveProgress();
            screenState = 0;
        }
        smallFont.draw(g, "\u0418\u0433\u0440\u0430 \u043e\u043a\u043e\u043d\u0447\u0435\u043d\u0430!", 88, 102, 33);
    }

    /**
     * Draws the HUD icon for the level group, matching drawPlayer's choice of sprite. It then
     * draws one heart per life stacked 4 pixels apart at x 25, the coin count when positive, and
     * icons for an active shield or boost.
     */
    private void drawHud(Graphics g) {
        switch (levelIndex) {
            case 1:
            case 3:
            case 5:
            case 11:
                GameView.drawFrame(g, iconSheet, iconRects[0], 2, 3, 0);
                break;
            case 2:
            case 4:
            case 6:
            case 12:
                GameView.drawFrame(g, iconSheet, iconRects[1], 2, 3, 0);
                break;
            default:
                GameView.drawFrame(g, iconSheet, iconRects[2], 2, 3, 0);
                break;
        }
        for (int i = 0; i < lives; i++) {
            g.drawImage(heartIcon, 25, 3 + (i << 2), 0);
        }
        g.setColor(0);
        if (coins > 0) {
            GameView.drawFrame(g, bonusIconSprite, this.hudIconRects[0], 144, 8, 24);
            GameView.drawNumber(g, 146, 9, coins);
        }
        if (shieldTimer > 0) {
            GameView.drawFrame(g, bonusIconSprite, this.hudIconRects[1], 66, 8, 17);
        }
        if (boostTimer > 0) {
            GameView.drawFrame(g, bonusIconSprite, this.hudIconRects[3], 110, 8, 17);
        }
    }

    // -------------------------------------------------------------------------
    // Logic and collision
    // -------------------------------------------------------------------------

    private void handleInteract() {
        // Runs on the interact key. The first switch that the player's box overlaps is triggered
        // and starts a camera pan to its lock. A switch already finished only ends the search.
        // With no switch overlapped, every touched pickup is collected, except that a life pickup
        // is left in place at full lives.
        for (int i = 0; i < this.switchX.length; i++) {
            if (GameView.rectsIntersect(playerX - (playerFrames[0][2] >> 1), playerY - playerFrames[0][3],
                    playerX + (playerFrames[0][2] >> 1), playerY, this.switchX[i], this.switchY[i],
                    this.switchX[i] + 16, this.switchY[i] + 16)) {
                if (this.switchState[i] != 2) {
                    this.switchState[i] = 1;
                    lockPan = i;
                    this.tryPhrase(4);
                }
                return;
            }
        }
        for (int i = 0; i < this.pickupX.length; i++) {
            if (GameView.rectsIntersect(playerX - (playerFrames[0][2] >> 1), playerY - playerFrames[0][3],
                    playerX + (playerFrames[0][2] >> 1), playerY, this.pickupX[i], this.pickupY[i],
                    this.pickupX[i] + this.pickupRects[0][2], this.pickupY[i] + this.pickupRects[0][3])
                    && (this.pickupKind[i] != 2 || lives != 5)) {
                // Moving the pickup to x -100 removes it without shrinking the arrays; it is still
                // drawn there, off the map.
                this.pickupX[i] = -100;
                this.applyBonus(this.pickupKind[i]);
                this.tryPhrase(5);
            }
        }
    }

    /**
     * Applies a collected pickup and plays the pickup sound. Timers restart rather than add: a
     * second shield pickup resets shieldTimer to 96.
     */
    private void applyBonus(int kind) {
        hitSoundAlt.play();
        switch (kind) {
            case 0:
                coins += 5;
                return;
            case 1:
                shieldTimer = 96;
                return;
            case 2:
                lives += 2;
                // Lives never exceed 5: with 4 lives a life pickup gives 6, which is cut to 5.
                if (lives > 5) {
                    lives = 5;
                    return;
                }
                break;
            case 3:
                boostTimer = 256;
                break;
            default:
                break;
        }
    }

    /**
     * Runs once per switch per frame. A triggered lock opens one pixel per frame while the camera
     * is at rest, so a 64-pixel lock takes 64 frames. At 0 the switch is finished and the camera
     * pans back with lockPan -2. Normal play resumes once that pan clears scrollBlocked.
     */
    private void updateLock(int i) {
        if (this.switchState[i] == 1 && !scrollBlocked) {
            this.lockHeight[i]--;
        }
        if (this.lockHeight[i] <= 0 && this.switchState[i] == 1) {
            this.switchState[i] = 2;
            lockPan = -2;
            scrollBlocked = true;
        }
        if (!scrollBlocked && lockPan == -2) {
            lockPan = -1;
        }
    }

    /**
     * Updates each lock, then draws each switch and its lock. Every switch owns a 16-pixel column
     * of its sheet, selected by i << 4. Row 0 is drawn until the switch is finished and row 12
     * after. The lock is cut to lockHeight pixels, so it seems to retract upward as it opens.
     */
    private void drawSwitches(Graphics g) {
        for (int i = 0; i < this.switchX.length; i++) {
            this.updateLock(i);
            if (this.switchState[i] != 2) {
                GameView.drawFrame(g, switchSprite, new int[]{i << 4, 0, 16, 12},
                        this.toScreenX(this.switchX[i]), this.toScreenY(this.switchY[i]), 0);
                if (this.emitterTimer.length > 0 && this.emitterTimer[0] < 5) {
                    g.drawImage(glintSprite, this.toScreenX(this.switchX[i]) + 8,
                            this.toScreenY(this.switchY[i]) - 3, 17);
                }
            } else {
                GameView.drawFrame(g, switchSprite, new int[]{i << 4, 12, 16, 12},
                        this.toScreenX(this.switchX[i]), this.toScreenY(this.switchY[i]), 0);
            }
            // The lock frame's height is lockHeight, so a fully open lock has zero height and
            // draws nothing.
            GameView.drawFrame(g, lockSprite, new int[]{i << 4, 0, 16, this.lockHeight[i]},
                    this.toScreenX(this.lockX[i]), this.toScreenY(this.lockY[i]), 0);
        }
    }

    /**
     * Slides each rope and lamp sprite back and forth by one pixel per frame between offsets 0 and
     * 64, reversing at either end. A 16x64 clip window makes the sprite move inside a fixed slot:
     * ropes occupy the 64 pixels below ropeY, and lamps the 64 pixels above lampY.
     */
    private void drawBobbers(Graphics g) {
        for (int i = 0; i < this.ropeX.length; i++) {
            if (this.ropeOffsets[i] == 64) {
                this.ropeDirs[i] = 0;
            }
            if (this.ropeOffsets[i] == 0) {
                this.ropeDirs[i] = 1;
            }
            if (this.ropeDirs[i] == 0) {
                this.ropeOffsets[i]--;
            } else {
                this.ropeOffsets[i]++;
            }
            g.setClip(this.toScreenX(this.ropeX[i]), this.toScreenY(this.ropeY[i]), 16, 64);
            g.drawImage(prUpSprite, this.toScreenX(this.ropeX[i]),
                    this.toScreenY(this.ropeY[i]) - this.ropeOffsets[i], 0);
        }
        // Lamps slide the same way, but the sprite is bottom-anchored and moves down as the offset
        // grows, mirroring the ropes.
        for (int i = 0; i < this.lampX.length; i++) {
            if (this.lampOffsets[i] == 64) {
                this.lampDirs[i] = 0;
            }
            if (this.lampOffsets[i] == 0) {
                this.lampDirs[i] = 1;
            }
            if (this.lampDirs[i] == 0) {
                this.lampOffsets[i]--;
            } else {
                this.lampOffsets[i]++;
            }
            g.setClip(this.toScreenX(this.lampX[i]), this.toScreenY(this.lampY[i]) - 64, 16, 64);
            g.drawImage(prUpSprite, this.toScreenX(this.lampX[i]),
                    this.toScreenY(this.lampY[i]) + this.lampOffsets[i], 36);
        }
    }

    /**
     * Runs an 81-tick cycle (0..80) and reports on for ticks 41..80. The random start from loading
     * desynchronises neighbouring lasers.
     */
    private void updateLaser(int i) {
        if (this.laserTimer[i] < 80) {
            this.laserTimer[i]++;
        } else {
            this.laserTimer[i] = 0;
        }
        if (this.laserTimer[i] > 40) {
            this.laserOn[i] = 1;
            return;
        }
        this.laserOn[i] = 0;
    }

    /**
     * Colour depends on the stage: red outside stage group 2 and blue within it. Each lit laser is
     * drawn twice, one pixel apart vertically, for a 2-pixel line.
     */
    private void drawLasers(Graphics g) {
        if (stageGroup != 2) {
            g.setColor(16711680);
        } else if (levelIndex != 11) {
            g.setColor(255);
        } else {
            g.setColor(65280);
        }
        for (int i = 0; i < this.laserX1.length; i++) {
            this.updateLaser(i);
            if (this.laserOn[i] == 1) {
                g.drawLine(this.toScreenX(this.laserX1[i]), this.toScreenY(this.laserY1[i]),
                        this.toScreenX(this.laserX2[i]), this.toScreenY(this.laserY2[i]));
                g.drawLine(this.toScreenX(this.laserX1[i]), this.toScreenY(this.laserY1[i]) + 1,
                        this.toScreenX(this.laserX2[i]), this.toScreenY(this.laserY2[i]) + 1);
            }
        }
    }

    /**
     * Runs a 61-tick cycle (0..60) and reports on for ticks 31..60.
     */
    private void updateBeam(int i) {
        if (this.beamTimer[i] < 60) {
            this.beamTimer[i]++;
        } else {
            this.beamTimer[i] = 0;
        }
        if (this.beamTimer[i] > 30) {
            this.beamOn[i] = 1;
            return;
        }
        this.beamOn[i] = 0;
    }

    /**
     * Uses the same colour rule as the lasers. The second line is offset one pixel left, so beams
     * thicken horizontally where lasers thicken vertically.
     */
    private void drawBeams(Graphics g) {
        if (stageGroup != 2) {
            g.setColor(16711680);
        } else if (levelIndex != 11) {
            g.setColor(255);
        } else {
            g.setColor(65280);
        }
        for (int i = 0; i < this.beamX1.length; i++) {
            this.updateBeam(i);
            if (this.beamOn[i] == 1) {
                g.drawLine(this.toScreenX(this.beamX1[i]), this.toScreenY(this.beamY1[i]),
                        this.toScreenX(this.beamX2[i]), this.toScreenY(this.beamY2[i]));
                g.drawLine(this.toScreenX(this.beamX1[i]) - 1, this.toScreenY(this.beamY1[i]),
                        this.toScreenX(this.beamX2[i]) - 1, this.toScreenY(this.beamY2[i]));
            }
        }
    }

    /**
     * Every emitter releases one spark each time its counter wraps, about once every 31 frames.
     */
    private void updateEmitters() {
        for (int i = 0; i < this.emitterX.length; i++) {
            if (this.emitterTimer[i] < 30) {
                this.emitterTimer[i]++;
            } else {
                this.emitterTimer[i] = 0;
                this.emitSpark(i);
            }
        }
    }

    /**
     * Puts a spark into the first free slot at the emitter's position and direction. When all 30
     * slots are busy the spark is dropped, and during cutscenes nothing is released.
     */
    private void emitSpark(int emitterIndex) {
        if (cutsceneActive) {
            return;
        }
        for (int i = 0; i < this.sparkX.length; i++) {
            if (this.sparkX[i] == -100) {
                this.sparkX[i] = this.emitterX[emitterIndex];
                this.sparkY[i] = this.emitterY[emitterIndex];
                this.sparkDir[i] = this.emitterDir[emitterIndex];
                return;
            }
        }
    }

    /**
     * Moves every live spark 6 pixels down and 6 sideways per tick, testing the tile ahead with
     * projectile rules first. A spark is freed when that tile blocks it or once it falls below
     * world y 250.
     */
    private void updateSparks() {
        for (int i = 0; i < this.sparkX.length; i++) {
            if (this.sparkX[i] != -100) {
                if (this.canMoveTo(this.sparkX[i] + (this.sparkDir[i] == 1 ? 6 : -6), this.sparkY[i] + 6, 1)) {
                    if (this.sparkDir[i] == 1) {
                        this.sparkX[i] += 6;
                        this.sparkY[i] += 6;
                    } else {
                        this.sparkX[i] -= 6;
                        this.sparkY[i] += 6;
                    }
                } else {
                    this.sparkX[i] = -100;
                }
            }
            if (this.sparkY[i] > 250) {
                this.sparkX[i] = -100;
            }
        }
    }

    /**
     * Only slots holding a live spark are drawn; free slots keep the -100 sentinel.
     */
    private void drawSparks(Graphics g) {
        for (int i = 0; i < this.sparkX.length; i++) {
            if (this.sparkX[i] != -100) {
                g.drawImage(cannonFireSprite, this.toScreenX(this.sparkX[i]), this.toScreenY(this.sparkY[i]), 0);
            }
        }
    }

    /**
     * Also advances the firing cooldown, so while the level is frozen the cooldown does not count
     * down. A shot whose next tile blocks projectiles is freed without being drawn.
     */
    private void updateShots(Graphics g) {
        if (shootTimer < 7) {
            shootTimer++;
        }
        for (int i = 0; i < 3; i++) {
            if (this.shotX[i] != -100 && this.canMoveTo(this.shotX[i] += this.shotVelX[i], this.shotY[i], 1)) {
                this.shotX[i] += this.shotVelX[i];
                this.drawShot(g, i);
            } else {
                this.shotX[i] = -100;
            }
        }
    }

    /**
     * Fires into the first free slot after the 7-tick cooldown; the cooldown resets even when all
     * three slots are busy. The shot starts 6 pixels ahead of the player, or 10 on a slope, and 20
     * pixels above the feet, or 25 in levels 7–10 where the player sprite is taller. It spends a
     * coin to become powered when any are left.
     */
    private void fireShot() {
        if (shootTimer < 7) {
            return;
        }
        shootTimer = 0;
        for (int i = 0; i < this.shotX.length; i++) {
            if (this.shotX[i] == -100) {
                // Firing in the air keeps the jump or fall animation instead of switching to the
                // shooting animation.
                if (actionState != 3 && actionState != 4) {
                    this.setAction(2);
                }
                hitSound.play();
                if (facingDir == 0) {
                    this.shotVelX[i] = 6;
                    if (onSlope) {
                        this.shotX[i] = playerX + 10;
                    } else {
                        this.shotX[i] = playerX + 6;
                    }
                } else {
                    this.shotVelX[i] = -6;
                    if (onSlope) {
                        this.shotX[i] = playerX - 10;
                    } else {
                        this.shotX[i] = playerX - 6;
                    }
                }
                if (levelIndex >= 7 && levelIndex <= 10) {
                    this.shotY[i] = playerY - 25;
                } else {
                    this.shotY[i] = playerY - 20;
                }
                if (coins > 0) {
                    this.shotPower[i] = 1;
                    coins--;
                    return;
                }
                this.shotPower[i] = 0;
                return;
            }
        }
    }

    private void drawShot(Graphics g, int i) {
        if (levelIndex >= 7 && levelIndex <= 10) {
            GameView.drawFrame(g, sFireSprite, this.bigShotRects[this.shotPower[i]],
                    this.toScreenX(this.shotX[i]), this.toScreenY(this.shotY[i]), 0);
            return;
        }
        GameView.drawFrame(g, hFireSprite, this.shotRects[this.shotPower[i]],
                this.toScreenX(this.shotX[i]), this.toScreenY(this.shotY[i]), 0);
    }

    /**
     * Counts up the 30-tick immunity window after a hit.
     */
    private void tickHitTimer() {
        if (hitTimer < 30) {
            hitTimer++;
        }
    }

    /**
     * Takes at most one life per 30 ticks, however many hazards overlap the player meanwhile.
     */
    private void loseLife() {
        if (hitTimer >= 30) {
            enemyHurtSound.play();
            lives--;
            hitTimer = 0;
        }
    }

    /**
     * Advances the player one tick in a fixed order: hit timer, death check, walking speed,
     * gravity, jump, horizontal move, vertical move, animation. The jump step runs after gravity
     * so that a rising player's bodyState ends as 5 even when gravity marked it falling.
     */
    private void updatePlayer() {
        this.tickHitTimer();
        // At zero lives a player in mid-air has the jump cancelled, so they finish falling before
        // dead is set.
        if (lives <= 0) {
            if (bodyState != 6 && jumpCharge == 0) {
                dead = true;
            } else {
                jumpCharge = 0;
            }
        }
        if (boostTimer > 0) {
            scrollStep = baseScrollStep + 1;
            boostTimer--;
        } else {
            scrollStep = baseScrollStep - 1;
        }
        // On a slope the fall speed is held at 8, so leaving the slope starts a fall of 2 pixels
        // per tick.
        if (onSlope) {
            verticalSpeed = 8;
        }
        this.applyGravity();
        this.updateJump();
        switch (moveDir) {
            case 0:
                if (!onSlope) {
                    // Probes the point half the current frame's width plus one step beyond the
                    // player's leading edge. With an 18-pixel frame and a step of 7, moving left
                    // tests playerX - 16 at the feet.
                    if (this.canMoveTo(playerX - (playerFrames[(facingDir << 4) + stateAnimTable[actionState][0] + (animFrame >> 1)][2] >> 1) - scrollStep, playerY, 0)) {
                        if (bodyState == 4) {
                            playerX -= scrollStep;
                            this.scrollLeft(-scrollStep);
                            break;
                        }
                        playerX -= scrollStep;
                        this.scrollLeft(-scrollStep);
                    }
                    break;
                }
                // On a slope the move is a fixed 3-pixel diagonal. slopeDir decides whether
                // going left climbs or descends, and the camera follows horizontally only.
                this.setAction(5);
                if (slopeDir == -1) {
                    playerX -= 3;
                    playerY -= 3;
                    this.scrollLeft(-3);
                    break;
                }
                playerX -= 3;
                playerY += 3;
                this.scrollLeft(-3);
                break;
            case 1:
                if (!onSlope) {
                    if (this.canMoveTo(playerX + (playerFrames[(facingDir << 4) + stateAnimTable[actionState][0] + (animFrame >> 1)][2] >> 1) + scrollStep, playerY, 0)) {
                        if (bodyState == 4) {
                            playerX += scrollStep;
                            this.scrollRight(scrollStep);
                            break;
                        }
                        playerX += scrollStep;
                        this.scrollRight(scrollStep);
                    }
                    break;
                }
                this.setAction(5);
                if (slopeDir == -1) {
                    playerX += 3;
                    playerY += 3;
                    this.scrollRight(3);
                    break;
                }
                playerX += 3;
                playerY -= 3;
                this.scrollRight(3);
                break;
            default:
                break;
        }
        switch (bodyState) {
            case 5:
                // A rising player is checked at both the feet and the head (mode 2) at the new
                // height. Any block ends the rise by zeroing jumpCharge, and gravity takes over on
                // the next tick.
                if (this.canMoveTo(playerX, playerY - (jumpCharge >> 2), 0)
                        && this.canMoveTo(playerX, playerY - playerFrames[0][3] - (jumpCharge >> 2), 2)) {
                    playerY -= jumpCharge >> 2;
                    break;
                }
                jumpCharge = 0;
                break;
            // Falling moves the player down verticalSpeed >> 2 pixels, which applyGravity has
            // already checked for room.
            case 6:
                if (!onSlope) {
                    this.setAction(4);
                    playerY += verticalSpeed >> 2;
                }
                break;
            default:
                break;
        }
        this.advanceAnim();
    }

    /**
     * Changes the player's action and restarts its animation, but only when the action really
     * changes, so repeated calls each tick keep it running. Actions used: 0 standing, 1 walking, 2
     * shooting, 3 jumping, 4 falling, 5 moving on a slope.
     */
    private void setAction(int newAction) {
        if (actionState != newAction) {
            animFrame = 0;
            actionState = newAction;
        }
    }

    /**
     * Steps the animation to its last tick, 2 * frame count - 1. Looping actions then restart. A
     * non-looping action with a follow-up switches to that follow-up if the player stands still,
     * or to walking if moving. The shooting action's 3 frames give ticks 0..5, after which it
     * returns to standing.
     */
    private void advanceAnim() {
        if (animFrame < (stateAnimTable[actionState][1] << 1) - 1) {
            animFrame++;
            // Shooting while moving or airborne skips to the final frame after two ticks, so the
            // shooting pose does not hold up movement.
            if (actionState == 2 && (moveDir != 4 || bodyState != 4) && animFrame > 1) {
                animFrame = (stateAnimTable[actionState][1] << 1) - 1;
                return;
            }
        } else {
            if (stateAnimTable[actionState][2] == 1) {
                animFrame = 0;
                return;
            }
            if (stateAnimTable[actionState][3] != -1) {
                if (moveDir == 4) {
                    this.setAction(stateAnimTable[actionState][3]);
                    return;
                }
                this.setAction(1);
            }
        }
    }

    /**
     * If the point below the feet, one fall step down, is open and the player is not on a slope,
     * the fall speed grows by one up to 48 and the player is marked falling. The actual move
     * happens in updatePlayer. Otherwise the player is on the ground, and a player who was falling
     * lands.
     */
    private void applyGravity() {
        if (this.canMoveTo(playerX, playerY + (verticalSpeed >> 2), 0) && !onSlope) {
            if (verticalSpeed < 48) {
                verticalSpeed++;
            }
            bodyState = 6;
            return;
        }
        if (bodyState == 6 && !onSlope) {
            bodyState = 4;
            // Snap to the tile row the player landed on
            playerY = playerY + (verticalSpeed >> 2) >> 4 << 4;
            // Landing snaps the feet down to a tile edge: y 60 falling at speed 20 gives (60 + 5)
            // >> 4 << 4 = 64. Speed 4 then makes the next fall start at 1 pixel per tick.
            verticalSpeed = 4;
            if (actionState != 5) {
                if (moveDir != 4) {
                    this.setAction(1);
                    return;
                }
                this.setAction(0);
                return;
            }
        } else {
            bodyState = 4;
        }
    }

    /**
     * While charge remains, the player is marked rising and the charge drops by 2 per tick; any
     * slope hold is released. When the charge is gone, a jumping action falls back to walking or
     * standing.
     */
    private void updateJump() {
        if (jumpCharge > 0) {
            bodyState = 5;
            jumpCharge -= 2;
            onSlope = false;
            return;
        }
        if (actionState == 3) {
            if (moveDir != 4) {
                this.setAction(1);
                return;
            }
            this.setAction(0);
        }
    }

    /**
     * Draws the player with the sprite set of the level group, the same grouping drawHud uses for
     * its icon. Anchor 33 puts the frame's bottom centre at the feet, plus the per-frame
     * stepOffsetX nudge.
     */
    private void drawPlayer(Graphics g) {
        if (!playerVisible) {
            return;
        }
        // Blink while recovering from a hit
        if (hitTimer < 30 && (hitTimer == 10 || hitTimer == 20)) {
            return;
        }
        // Levels 1, 3, 5 and 11 use the first set, levels 2, 4, 6 and 12 the second, and every
        // other level the taller third set.
        switch (levelIndex) {
            case 1:
            case 3:
            case 5:
            case 11:
                if (!dead) {
                    GameView.drawFrame(g, stasSprite,
                            playerFrames[(facingDir << 4) + stateAnimTable[actionState][0] + (animFrame >> 1)],
                            this.toScreenX(playerX) + this.stepOffsetX[(facingDir << 4) + stateAnimTable[actionState][0] + (animFrame >> 1)],
                            this.toScreenY(playerY), 33);
                    return;
                }
                GameView.drawFrame(g, stasDeadSprite, this.deadRects[facingDir],
                        this.toScreenX(playerX) + this.stepOffsetX[(facingDir << 4) + stateAnimTable[actionState][0] + (animFrame >> 1)],
                        this.toScreenY(playerY), 33);
                return;
            case 2:
            case 4:
            case 6:
            case 12:
                if (!dead) {
                    GameView.drawFrame(g, kostyaSprite,
                            playerFramesB[(facingDir << 4) + stateAnimTable[actionState][0] + (animFrame >> 1)],
                            this.toScreenX(playerX) + this.stepOffsetX[(facingDir << 4) + stateAnimTable[actionState][0] + (animFrame >> 1)],
                            this.toScreenY(playerY), 33);
                    return;
                }
                GameView.drawFrame(g, kostyaDeadSprite, this.deadRects[facingDir],
                        this.toScreenX(playerX) + this.stepOffsetX[(facingDir << 4) + stateAnimTable[actionState][0] + (animFrame >> 1)],
                        this.toScreenY(playerY), 33);
                return;
            default:
                if (!dead) {
                    GameView.drawFrame(g, shidlaSprite,
                            playerFramesC[(facingDir << 4) + stateAnimTable[actionState][0] + (animFrame >> 1)],
                            this.toScreenX(playerX) + this.stepOffsetX[(facingDir << 4) + stateAnimTable[actionState][0] + (animFrame >> 1)],
                            this.toScreenY(playerY), 33);
                    return;
                }
                GameView.drawFrame(g, shidlaDeadSprite, this.deadRectsC[facingDir],
                        this.toScreenX(playerX) + this.stepOffsetX[(facingDir << 4) + stateAnimTable[actionState][0] + (animFrame >> 1)],
                        this.toScreenY(playerY), 33);
                return;
        }
    }

    // -------------------------------------------------------------------------
    // Enemy update and drawing
    // -------------------------------------------------------------------------

    private void updateWalkers() {
        // Updates every live walker. Kind-2 walkers turn toward the player once more than 10
        // pixels away. Each walker patrols between walkerHomeX and walkerMaxX at 2 pixels per
        // tick, turning at either end, except on a tick after it touched the player.
        for (int i = 0; i < this.walkerX.length; i++) {
            if (this.walkerHealth[i] > 0) {
                if (this.walkerKind[i] == 2) {
                    if (this.walkerX[i] > playerX + 10) {
                        this.walkerFacing[i] = 1;
                    } else if (this.walkerX[i] < playerX - 10) {
                        this.walkerFacing[i] = 0;
                    }
                }
                if (this.walkerContact[i] == 0) {
                    if (this.walkerFacing[i] == 0) {
                        if (this.walkerX[i] < this.walkerMaxX[i]) {
                            this.walkerX[i] += 2;
                        } else {
                            this.walkerFacing[i] = 1;
                        }
                    } else if (this.walkerX[i] > this.walkerHomeX[i]) {
                        this.walkerX[i] -= 2;
                    } else {
                        this.walkerFacing[i] = 0;
                    }
                }
                this.updateWalkerFrame(i);
            }
        }
    }

    /**
     * Derives the walker's frame from a 16-tick counter: walk frames add 0, attack frames add 4,
     * and facing 1 adds 8. A tick of 9 while attacking and facing 1 gives 4 + 2 + 8 = 14. The
     * contact flag is cleared afterwards, so attack frames show only on ticks that follow a
     * contact.
     */
    private void updateWalkerFrame(int i) {
        if (this.walkerTick[i] < 15) {
            this.walkerTick[i]++;
        } else {
            this.walkerTick[i] = 0;
        }
        if (this.walkerContact[i] == 0) {
            this.walkerFrame[i] = (this.walkerTick[i] >> 2) + (this.walkerFacing[i] << 3);
        } else {
            this.walkerFrame[i] = 4 + (this.walkerTick[i] >> 2) + (this.walkerFacing[i] << 3);
        }
        this.walkerContact[i] = 0;
    }

    /**
     * Draws every pickup, including collected ones, which sit at x -100 off the map. The null
     * check covers frames painted before level data exists.
     */
    private void drawPickups(Graphics g) {
        if (this.pickupX == null) {
            return;
        }
        for (int i = 0; i < this.pickupX.length; i++) {
            GameView.drawFrame(g, bonusSprite, this.pickupRects[this.pickupKind[i]],
                    this.toScreenX(this.pickupX[i]), this.toScreenY(this.pickupY[i]), 0);
        }
    }

    /**
     * Dead flyers drop 1 pixel per tick while the space below is open. When they land they jump 9
     * pixels down once and take the last, flatter frame. Live flyers move by their velocity and
     * reverse on an axis after passing a bound, so a flyer with bounds 100..140 and speed 4
     * reaches 144 before turning back.
     */
    private void updateFlyers() {
        for (int i = 0; i < this.flyerMinX.length; i++) {
            if (this.flyerHealth[i] <= 0) {
                if (this.canMoveTo(this.flyerX[i], this.flyerY[i] + this.flyerRects[this.flyerFrame[i]][3] + 1, 1)) {
                    this.flyerY[i]++;
                } else if (this.flyerFrame[i] != this.flyerRects.length - 1) {
                    this.flyerY[i] += 9;
                    this.flyerFrame[i] = this.flyerRects.length - 1;
                }
            } else {
                this.flyerX[i] += this.flyerVelX[i];
                this.flyerY[i] += this.flyerVelY[i];
                if (this.flyerX[i] < this.flyerMinX[i] || this.flyerX[i] > this.flyerMaxX[i]) {
                    this.flyerVelX[i] = -this.flyerVelX[i];
                }
                if (this.flyerY[i] < this.flyerMinY[i] || this.flyerY[i] > this.flyerInitMaxY[i]) {
                    this.flyerVelY[i] = -this.flyerVelY[i];
                }
                if (this.flyerFrame[i] < 4) {
                    this.flyerFrame[i]++;
                } else {
                    this.flyerFrame[i] = 0;
                }
            }
        }
    }

    /**
     * Updates flyers as part of drawing, so they stop moving whenever drawing is skipped, for
     * example during cutscenes.
     */
    private void drawFlyers(Graphics g) {
        if (this.flyerMinX == null) {
            return;
        }
        this.updateFlyers();
        for (int i = 0; i < this.flyerMinX.length; i++) {
            GameView.drawFrame(g, vertushkaSprite, this.flyerRects[this.flyerFrame[i]],
                    this.toScreenX(this.flyerX[i]), this.toScreenY(this.flyerY[i]), 0);
        }
    }

    /**
     * Draws each walker by kind: kind 0 with its own table, kind 1 alive or as a corpse with
     * flickering stars, and kind 2 with a red health bar. The flicker counter advances once per
     * call for all corpses together.
     */
    private void drawWalkers(Graphics g) {
        if (this.walkerX == null) {
            return;
        }
        if (flickerFrame < 2) {
            flickerFrame++;
        } else {
            flickerFrame = 0;
        }
        for (int i = 0; i < this.walkerX.length; i++) {
            switch (this.walkerKind[i]) {
                case 0:
                    GameView.drawFrame(g, catSprite, this.catRects[this.walkerFrame[i]],
                            this.toScreenX(this.walkerX[i]), this.toScreenY(this.walkerY[i]), 33);
                    break;
                case 1:
                    if (this.walkerHealth[i] > 0) {
                        GameView.drawFrame(g, guardSprite, this.guardRects[this.walkerFrame[i]],
                                this.toScreenX(this.walkerX[i]) + this.guardOffsetX[this.walkerFrame[i]],
                                this.toScreenY(this.walkerY[i]), 33);
                        break;
                    }
                    GameView.drawFrame(g, guardDeadSprite, this.guardDeadRects[this.walkerFacing[i]],
                            this.toScreenX(this.walkerX[i]), this.toScreenY(this.walkerY[i]), 33);
                    // Corpses in levels 7–10 get no stars.
                    if (levelIndex > 6 && levelIndex < 11) {
                        break;
                    }
                    // Stars appear 20 pixels behind or ahead of the corpse depending on which way
                    // the walker faced when it died.
                    if (this.walkerFacing[i] == 0) {
                        GameView.drawFrame(g, starSprite, this.flickerRects[flickerFrame],
                                this.toScreenX(this.walkerX[i]) - 20, this.toScreenY(this.walkerY[i]) - 3, 33);
                        break;
                    }
                    GameView.drawFrame(g, starSprite, this.flickerRects[flickerFrame],
                            this.toScreenX(this.walkerX[i]) + 20, this.toScreenY(this.walkerY[i] - 3), 33);
                    break;
                case 2:
                    GameView.drawFrame(g, mummySprite, this.mummyRects[this.walkerFrame[i]],
                            this.toScreenX(this.walkerX[i]), this.toScreenY(this.walkerY[i]), 33);
                    // The bar is as many pixels wide as health remains and centred 50 pixels above
                    // the feet: 20 health draws a 20-pixel bar from x - 10.
                    g.setColor(16711680);
                    g.fillRect(this.toScreenX(this.walkerX[i]) - (this.walkerHealth[i] >> 1),
                            this.toScreenY(this.walkerY[i]) - 50, this.walkerHealth[i], 2);
                    break;
                default:
                    break;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Map rendering, movement, scrolling
    // -------------------------------------------------------------------------

    private void drawBackground(Graphics g) {
        // The buffer is 208 pixels wide against a 176-pixel screen. A horizontal offset anywhere
        // from -32 to 0 therefore still covers the whole screen width.
        g.setClip(0, 0, 176, 204);
        GameView.drawImageAt(g, frontBuffer, camOffsetX, camOffsetY, 0);
    }

    /**
     * Looks up the foreground tile under a world point and lets handleTile decide by mode. A
     * negative id, which a byte read returns at end of stream, counts as blocked.
     */
    private boolean canMoveTo(int x, int y, int mode) {
        short tileType;
        if ((tileType = GameView.tileIds[GameView.tileIndexAt(x, y)]) >= 0
                && tileType < GameView.tileIds.length) {
            return this.handleTile(tileType, mode, x, y);
        }
        return false;
    }

    // mode 0: player movement (handles slopes and level exit), 1: projectiles, other: head room
    private boolean handleTile(int tileType, int mode, int x, int y) {
        // Mode 0 can also change player state. Open and solid tiles both release a slope hold.
        // Slope tiles snap a player landing on them onto the slope or step them off it at its
        // ends. The exit tile starts the next level. Mode 1 lets projectiles pass only open tiles
        // and the exit, and any other mode is blocked only by solid tiles.
        switch (mode) {
            case 0:
                switch (this.tileCategory(tileType)) {
                    case 0:
                        if (onSlope) {
                            onSlope = false;
                            this.setAction(1);
                        }
                        return true;
                    case 1:
                        if (onSlope) {
                            onSlope = false;
                            this.setAction(1);
                        }
                        return false;
                    case 3: {
                        // Position inside the 16-pixel cell and the cell's top-left corner: x 37
                        // gives subX 5 and cellX 32.
                        int subX = x % 16;
                        int subY = y % 16;
                        int cellX = x >> 4 << 4;
                        int cellY = y >> 4 << 4;
                        switch (tileType) {
                            // On tile 2 a player passes freely unless falling or moving left, in
                            // which case they are snapped onto the slope. They land on the higher
                            // right part (cellX + 11, cellY) if past the middle, otherwise on the
                            // lower left part (cellX + 3, cellY + 7).
                            case 2:
                                slopeDir = 1;
                                if (!onSlope) {
                                    if (actionState != 4 && moveDir != 0) {
                                        verticalSpeed = 8;
                                        return true;
                                    }
                                    onSlope = true;
                                    this.setAction(0);
                                    if (subX > 7) {
                                        playerX = cellX + 11;
                                        playerY = cellY;
                                    } else {
                                        playerX = cellX + 3;
                                        playerY = cellY + 7;
                                    }
                                    verticalSpeed = 8;
                                    return false;
                                }
                                // Already on the slope, moving right in the top 4 pixels of the
                                // cell steps off onto level ground at cellY. A jump in progress
                                // passes through instead of snapping.
                                if (moveDir != 0 && moveDir == 1 && subY < 4) {
                                    onSlope = false;
                                    if (actionState == 3) {
                                        this.setAction(3);
                                        verticalSpeed = 8;
                                        return true;
                                    }
                                    playerY = cellY;
                                    this.setAction(1);
                                }
                                verticalSpeed = 8;
                                return false;
                            // Landing while falling snaps onto the slope's left point if subX < 9
                            // or its right point otherwise. Without a hold the tile is open, and
                            // with one it continues to tile 9's rule.
                            case 39:
                                slopeDir = -1;
                                if (!onSlope && actionState == 4) {
                                    if (subX < 9) {
                                        playerX = cellX + 3;
                                        playerY = cellY;
                                        onSlope = true;
                                        this.setAction(0);
                                        return false;
                                    }
                                    onSlope = true;
                                    this.setAction(0);
                                    playerX = cellX + 12;
                                    playerY = cellY + 7;
                                    return false;
                                }
                                if (!onSlope) {
                                    return true;
                                }
                                // falls through
                            case 9:
                                if (!onSlope) {
                                    return true;
                                }
                                break;
                            // Mirror of tile 2: it captures a player who is falling or moving
                            // right, and releases them when moving left in the cell's top 4
                            // pixels.
                            case 10:
                                slopeDir = -1;
                                if (!onSlope) {
                                    if (actionState != 4 && moveDir != 1) {
                                        verticalSpeed = 8;
                                        return true;
                                    }
                                    this.setAction(0);
                                    onSlope = true;
                                    if (subX < 9) {
                                        playerX = cellX + 3;
                                        playerY = cellY;
                                    } else {
                                        playerX = cellX + 12;
                                        playerY = cellY + 7;
                                    }
                                    verticalSpeed = 8;
                                    return false;
                                }
                                if (moveDir != 1 && moveDir == 0 && subY < 4) {
                                    onSlope = false;
                                    if (actionState == 3) {
                                        this.setAction(3);
                                        verticalSpeed = 8;
                                        return true;
                                    }
                                    playerY = cellY;
                                    this.setAction(1);
                                }
                                verticalSpeed = 8;
                                return false;
                            case 23:
                                if (!onSlope) {
                                    return true;
                                }
                                break;
                            // Like tile 39 but leaning the other way: a landing past the middle,
                            // or low in the cell (subY > 3), snaps on, and a landing in the upper
                            // left passes.
                            case 38:
                                slopeDir = 1;
                                if (!onSlope && actionState == 4) {
                                    if (subX > 7) {
                                        playerX = cellX + 11;
                                        playerY = cellY;
                                        onSlope = true;
                                        this.setAction(0);
                                        return false;
                                    }
                                    if (subY > 3) {
                                        playerX = cellX + 3;
                                        playerY = cellY + 7;
                                        onSlope = true;
                                        this.setAction(0);
                                        return false;
                                    }
                                    return true;
                                }
                                if (!onSlope) {
                                    return true;
                                }
                                // falls through
                            case 32:
                                if (!onSlope) {
                                    return true;
                                }
                                break;
                            case 55:
                                if (!onSlope) {
                                    return true;
                                }
                                break;
                            // A player on the slope who moves right in the lower half of the cell
                            // (subY >= 8) drops to the cell below and is carried sideways 16 -
                            // subY pixels: subY 10 moves the player 6 right.
                            case 57:
                                slopeDir = -1;
                                if (!onSlope && actionState == 4) {
                                    if (subX < 9) {
                                        playerX = cellX + 3;
                                        playerY = cellY;
                                        onSlope = true;
                                        this.setAction(0);
                                        return false;
                                    }
                                    onSlope = true;
                                    this.setAction(0);
                                    playerX = cellX + 12;
                                    playerY = cellY + 7;
                                    return false;
                                }
                                if (onSlope && moveDir == 1 && subY >= 8) {
                                    playerY = cellY + 16;
                                    onSlope = false;
                                    playerX += 16 - subY;
                                    if (actionState != 3) {
                                        this.setAction(1);
                                        break;
                                    }
                                    this.setAction(3);
                                    break;
                                }
                                if (!onSlope) {
                                    return true;
                                }
                                break;
                            // Mirror of tile 57 for leaving the slope to the left.
                            case 72:
                                slopeDir = 1;
                                if (!onSlope && actionState == 4) {
                                    if (subX > 7) {
                                        playerX = cellX + 11;
                                        playerY = cellY;
                                        onSlope = true;
                                        this.setAction(0);
                                        return false;
                                    }
                                    onSlope = true;
                                    this.setAction(0);
                                    playerX = cellX + 3;
                                    playerY = cellY + 7;
                                    return false;
                                }
                                if (onSlope && moveDir == 0 && subY >= 8) {
                                    playerX -= 16 - subY;
                                    playerY = cellY + 16;
                                    if (actionState != 3) {
                                        this.setAction(1);
                                    } else {
                                        this.setAction(3);
                                    }
                                    onSlope = false;
                                    break;
                                }
                                if (!onSlope) {
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                        // Slope tiles not released above block, so a player on a slope relies on
                        // updatePlayer's fixed diagonal moves.
                        return false;
                    }
                    // Exit tile: the first contact starts the next level and sets transitioning,
                    // so contacts on later frames do nothing.
                    case 5:
                        if (!transitioning) {
                            transitioning = true;
                            this.advanceLevel();
                        }
                        return false;
                    default:
                        return false;
                }
            // Projectiles pass open and exit tiles but stop on solid and every slope tile.
            case 1:
                switch (this.tileCategory(tileType)) {
                    case 0:
                        return true;
                    case 1:
                        return false;
                    case 3:
                        switch (tileType) {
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
            // Head-room checks block only on solid tiles, so a jump can rise through slopes.
            default:
                switch (this.tileCategory(tileType)) {
                    case 0:
                        return true;
                    case 1:
                        return false;
                    default:
                        return true;
                }
        }
    }

    // 0: passable, 1: solid, 3: slope, 5: level exit
    private int tileCategory(int tileType) {
        // Classifies foreground tile ids: 3 for slopes, 1 for solid tiles, 5 for the level exit,
        // and 0 for everything else, including empty cells.
        switch (tileType) {
            case 2:
            case 3:
            case 9:
            case 10:
            case 23:
            case 32:
            case 38:
            case 39:
            case 55:
            case 56:
            case 57:
            case 72:
                return 3;
            case 4:
            case 11:
            case 12:
            case 20:
            case 33:
            case 65:
                return 1;
            case 61:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Tests the player's box and the shots against every hazard. Walker contact makes the walker
     * face the player, takes a life and switches its frames to attack. Obstacles push the player
     * back, and sparks push and hurt. Lasers and beams hurt only when lit and not frozen. Flyers
     * hurt on contact and take shots. Locks block both. Trigger squares start cutscenes.
     */
    private void resolveCollisions() {
        for (int i = 0; i < this.walkerX.length; i++) {
            if (this.walkerHealth[i] > 0) {
                if (GameView.rectsIntersect(playerX - (playerFrames[0][2] >> 1), playerY - playerFrames[0][3],
                        playerX + (playerFrames[0][2] >> 1), playerY,
                        this.walkerX[i] - (this.frameSets[this.walkerKind[i]][0][2] >> 1),
                        this.walkerY[i] - this.frameSets[this.walkerKind[i]][0][3],
                        this.walkerX[i] + (this.frameSets[this.walkerKind[i]][0][2] >> 1), this.walkerY[i])) {
                    // The walker turns toward the player and sets its contact flag, so next tick
                    // it pauses its patrol and draws attack frames.
                    if (this.walkerX[i] > playerX) {
                        this.walkerFacing[i] = 1;
                    } else {
                        this.walkerFacing[i] = 0;
                    }
                    this.walkerContact[i] = 1;
                    this.loseLife();
                    if (this.walkerKind[i] == 0) {
                        this.tryPhrase(0);
                    } else {
                        this.tryPhrase(1);
                    }
                }
                // Only kinds 1 and 2 can be shot. The shot box starts 8 pixels below the walker's
                // top, so shots over its head miss.
                if (this.walkerKind[i] != 0) {
                    for (int j = 0; j < this.shotX.length; j++) {
                        if (GameView.rectsIntersect(this.shotX[j], this.shotY[j], this.shotX[j] + 5, this.shotY[j] + 5,
                                this.walkerX[i] - (this.frameSets[this.walkerKind[i]][0][2] >> 1),
                                this.walkerY[i] - this.frameSets[this.walkerKind[i]][0][3] + 8,
                                this.walkerX[i] + (this.frameSets[this.walkerKind[i]][0][2] >> 1), this.walkerY[i])) {
                            this.walkerHealth[i] -= 1 + this.shotPower[j];
                            enemyHurtSound.play();
                            this.shotX[j] = -100;
                            // A kind-1 death prompts a comment. A kind-2 death starts the closing
                            // cutscene 6, which ends at the menu.
                            if (this.walkerHealth[i] <= 0 && this.walkerKind[i] == 1) {
                                this.tryPhrase(7);
                            } else if (this.walkerHealth[i] <= 0 && this.walkerKind[i] == 2) {
                                this.startCutscene(6);
                            }
                        }
                    }
                }
            }
        }
        // The rope's box runs from ropeY to the bottom of its sliding sprite, ropeY - offset + 64.
        for (int i = 0; i < this.ropeX.length; i++) {
            if (GameView.rectsIntersect(playerX - (playerFrames[0][2] >> 1), playerY - playerFrames[0][3],
                    playerX + (playerFrames[0][2] >> 1), playerY, this.ropeX[i], this.ropeY[i],
                    this.ropeX[i] + 16, this.ropeY[i] - this.ropeOffsets[i] + 64)) {
                // The player is pushed 10 pixels back against the facing direction, and the camera
                // scrolls one step the same way.
                if (facingDir == 0) {
                    playerX -= 10;
                    this.scrollLeft(-scrollStep);
                } else {
                    playerX += 10;
                    this.scrollRight(scrollStep);
                }
            }
        }
        for (int i = 0; i < this.lampX.length; i++) {
            if (GameView.rectsIntersect(playerX - (playerFrames[0][2] >> 1), playerY - playerFrames[0][3],
                    playerX + (playerFrames[0][2] >> 1), playerY, this.lampX[i],
                    this.lampY[i] - 64 + this.lampOffsets[i], this.lampX[i] + 16, this.lampY[i])) {
                if (facingDir == 0) {
                    playerX -= 10;
                    this.scrollLeft(-scrollStep);
                } else {
                    playerX += 10;
                    this.scrollRight(scrollStep);
                }
            }
        }
        // A spark hit frees the spark and pushes the player 5 pixels along the spark's direction
        // if there is room, then takes a life subject to the immunity window.
        for (int i = 0; i < this.sparkX.length; i++) {
            if (this.sparkX[i] != -100 && GameView.rectsIntersect(playerX - (playerFrames[0][2] >> 1),
                    playerY - playerFrames[0][3], playerX + (playerFrames[0][2] >> 1), playerY, this.sparkX[i],
                    this.sparkY[i], this.sparkX[i] + 5, this.sparkY[i] + 5)) {
                this.sparkX[i] = -100;
                if (this.sparkDir[i] == 0) {
                    if (this.canMoveTo(playerX - 5, playerY, 0)) {
                        playerX -= 5;
                    }
                } else if (this.canMoveTo(playerX + 5, playerY, 0)) {
                    playerX += 5;
                }
                this.loseLife();
                this.tryPhrase(6);
            }
        }
        // The same freeze condition as renderFrame: lit hazards cannot hurt while the shield runs
        // or during a lock pan.
        if (shieldTimer <= 0 && lockPan == -1) {
            for (int i = 0; i < this.laserX1.length; i++) {
                if (this.laserOn[i] == 1 && GameView.rectsIntersect(playerX - (playerFrames[0][2] >> 1),
                        playerY - playerFrames[0][3], playerX + (playerFrames[0][2] >> 1), playerY,
                        this.laserX1[i], this.laserY1[i], this.laserX2[i], this.laserY2[i] + 1)) {
                    this.loseLife();
                    this.tryPhrase(2);
                }
            }
            for (int i = 0; i < this.beamX1.length; i++) {
                if (this.beamOn[i] == 1 && GameView.rectsIntersect(playerX - (playerFrames[0][2] >> 1),
                        playerY - playerFrames[0][3], playerX + (playerFrames[0][2] >> 1), playerY,
                        this.beamX1[i] - 1, this.beamY1[i], this.beamX2[i], this.beamY2[i])) {
                    // Beams also push the player back; lasers only hurt.
                    if (facingDir == 0) {
                        playerX -= 10;
                        this.scrollLeft(-scrollStep);
                    } else {
                        playerX += 10;
                        this.scrollRight(scrollStep);
                    }
                    this.loseLife();
                    this.tryPhrase(2);
                }
            }
        }
        for (int i = 0; i < this.flyerX.length; i++) {
            if (this.flyerHealth[i] > 0) {
                if (GameView.rectsIntersect(playerX - (playerFrames[0][2] >> 1), playerY - playerFrames[0][3],
                        playerX + (playerFrames[0][2] >> 1), playerY, this.flyerX[i], this.flyerY[i],
                        this.flyerX[i] + 16, this.flyerY[i] + 16)) {
                    this.loseLife();
                }
                for (int j = 0; j < this.shotX.length; j++) {
                    if (GameView.rectsIntersect(this.shotX[j], this.shotY[j], this.shotX[j] + 5, this.shotY[j] + 5,
                            this.flyerX[i], this.flyerY[i], this.flyerX[i] + 16, this.flyerY[i] + 16)) {
                        this.flyerHealth[i] -= 1 + this.shotPower[j];
                        enemyHurtSound.play();
                        this.shotX[j] = -100;
                        if (this.flyerHealth[i] <= 0) {
                            this.tryPhrase(8);
                        }
                    }
                }
            }
        }
        // Locks push the player 10 pixels away from the lock's left edge and absorb any shot that
        // touches them. Since the box height is lockHeight, an opened lock blocks nothing.
        for (int i = 0; i < this.lockX.length; i++) {
            if (GameView.rectsIntersect(playerX - (playerFrames[0][2] >> 1), playerY - playerFrames[0][3],
                    playerX + (playerFrames[0][2] >> 1), playerY, this.lockX[i], this.lockY[i],
                    this.lockX[i] + 16, this.lockY[i] + this.lockHeight[i])) {
                if (playerX < this.lockX[i]) {
                    playerX -= 10;
                    this.scrollLeft(-scrollStep);
                } else {
                    playerX += 10;
                    this.scrollRight(scrollStep);
                }
                this.tryPhrase(3);
            }
            for (int j = 0; j < this.shotX.length; j++) {
                if (GameView.rectsIntersect(this.shotX[j], this.shotY[j], this.shotX[j] + 5, this.shotY[j] + 5,
                        this.lockX[i], this.lockY[i], this.lockX[i] + 16, this.lockY[i] + this.lockHeight[i])) {
                    this.shotX[j] = -100;
                }
            }
        }
        // Each trigger square starts its level's cutscene. The cutsceneActive check stops later
        // frames of overlap from restarting it.
        if (this.triggerX != null && !cutsceneActive) {
            for (int i = 0; i < this.triggerX.length; i++) {
                if (GameView.rectsIntersect(playerX - (playerFrames[0][2] >> 1), playerY - playerFrames[0][3],
                        playerX + (playerFrames[0][2] >> 1), playerY, this.triggerX[i], this.triggerY[i],
                        this.triggerX[i] + 16, this.triggerY[i] + 16)) {
                    switch (levelIndex) {
                        case 2:
                            this.startCutscene(1);
                            break;
                        case 6:
                            this.startCutscene(3);
                            break;
                        case 10:
                            this.startCutscene(5);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Eases the camera at 4 pixels per tick toward the screen point chosen by movement and body
     * state.
     */
    private void updateTargets() {
        this.updateTargetX(this.targetXs[moveDir], 4);
        this.updateTargetY(this.targetYs[bodyState], 4);
    }

    /**
     * Scrolls only when the player is more than 10 pixels off the target. With target 102, feet at
     * screen y 120 scroll down and feet at 95 stay put.
     */
    private void updateTargetY(int ty, int speed) {
        if (this.toScreenY(playerY) < ty - 10) {
            this.scrollUp(-speed);
            return;
        }
        if (this.toScreenY(playerY) > ty + 10) {
            this.scrollDown(speed);
        }
    }

    private void updateTargetX(int tx, int speed) {
        if (this.toScreenX(playerX) < tx - 10) {
            this.scrollLeft(-speed);
            return;
        }
        if (this.toScreenX(playerX) > tx + 10) {
            this.scrollRight(speed);
        }
    }

    /**
     * Moves the view down by lowering camOffsetY. When the offset reaches -32 the buffer shifts
     * one tile row and the offset restarts at -16 less the overshoot: -30 minus 4 is -34, the
     * overshoot is 2, and the new offset is -18. At the bottom of the map the offset is held at
     * -32.
     */
    private void scrollDown(int speed) {
        if (cutsceneActive) {
            return;
        }
        camOffsetY -= speed;
        if (camOffsetY <= -32) {
            if (mapY + 15 >= 17 || cutsceneActive) {
                camOffsetY = -32;
                return;
            }
            int shift = Math.abs(camOffsetY + 32);
            this.shiftViewDown();
            camOffsetY = -16;
            camOffsetY -= shift;
        }
    }

    /**
     * Callers pass a negative speed, so camOffsetY rises. Reaching 0 shifts one row up and
     * restarts at -16 plus the overshoot; at the top row the offset is held at 0.
     */
    private void scrollUp(int speed) {
        if (cutsceneActive) {
            return;
        }
        camOffsetY -= speed;
        if (camOffsetY >= 0) {
            if (mapY <= 0) {
                camOffsetY = 0;
                return;
            }
            int shift = camOffsetY;
            this.shiftViewUp();
            camOffsetY = -16;
            camOffsetY += shift;
        }
    }

    /**
     * Horizontal version of scrollDown. At the right edge, mapX + 13 >= 128, the offset is held at
     * -32 and any pan is reported as finished.
     */
    private void scrollRight(int speed) {
        camOffsetX -= speed;
        if (camOffsetX <= -32) {
            if (mapX + 13 >= 128) {
                camOffsetX = -32;
                scrollBlocked = false;
                return;
            }
            int shift = Math.abs(camOffsetX + 32);
            this.shiftViewRight();
            camOffsetX = -16;
            camOffsetX -= shift;
        }
    }

    /**
     * Horizontal version of scrollUp. At the left edge the offset is held at 0 and any pan is
     * reported as finished.
     */
    private void scrollLeft(int speed) {
        camOffsetX -= speed;
        if (camOffsetX >= 0) {
            if (mapX <= 0) {
                camOffsetX = 0;
                scrollBlocked = false;
                return;
            }
            int shift = camOffsetX;
            this.shiftViewLeft();
            camOffsetX = -16;
            camOffsetX += shift;
        }
    }

    /**
     * Repaints the full 13x15-tile view into bufferImageA only, so callers first make bufferImageA
     * the front buffer. Each cell gets its background tile, then its foreground tile if the id is
     * not 0.
     */
    private void redrawAll() {
        camOffsetY = -16;
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 13; col++) {
                short type = GameView.tileTypeAt(mapX + col, mapY + row);
                short id = GameView.tileIdAt(mapX + col, mapY + row);
                GameView.drawFrame(bufferGraphicsA, backdrop, tileRects[type - 1], col << 4, row << 4, 0);
                if (id != 0) {
                    GameView.drawFrame(bufferGraphicsA, tileSet, tileRects[id - 1], col << 4, row << 4, 0);
                }
            }
        }
    }

    /**
     * Copies the front buffer 16 pixels right into the other buffer, makes that buffer the front,
     * and repaints the newly exposed left column from map column mapX. The copy must come before
     * the strip is painted, or it would overwrite the new tiles.
     */
    private void shiftViewLeft() {
        mapX--;
        if (bufferIndex == 0) {
            bufferGraphicsB.drawImage(bufferImageA, 16, 0, 0);
            frontBuffer = bufferImageB;
            bufferIndex = 1;
        } else {
            bufferGraphicsA.drawImage(bufferImageB, 16, 0, 0);
            frontBuffer = bufferImageA;
            bufferIndex = 0;
        }
        for (int row = 0; row < 15; row++) {
            short type = GameView.tileTypeAt(mapX, mapY + row);
            short id = GameView.tileIdAt(mapX, mapY + row);
            if (bufferIndex == 0) {
                GameView.drawFrame(bufferGraphicsA, backdrop, tileRects[type - 1], 0, row << 4, 0);
                if (id != 0) {
                    GameView.drawFrame(bufferGraphicsA, tileSet, tileRects[id - 1], 0, row << 4, 0);
                }
            } else {
                GameView.drawFrame(bufferGraphicsB, backdrop, tileRects[type - 1], 0, row << 4, 0);
                if (id != 0) {
                    GameView.drawFrame(bufferGraphicsB, tileSet, tileRects[id - 1], 0, row << 4, 0);
                }
            }
        }
    }

    /**
     * Same as shiftViewLeft mirrored: the copy moves 16 pixels left and map column mapX + 12 is
     * painted at buffer x 192, the last of the 13 columns.
     */
    private void shiftViewRight() {
        mapX++;
        if (bufferIndex == 0) {
            bufferGraphicsB.drawImage(bufferImageA, -16, 0, 0);
            frontBuffer = bufferImageB;
            bufferIndex = 1;
        } else {
            bufferGraphicsA.drawImage(bufferImageB, -16, 0, 0);
            frontBuffer = bufferImageA;
            bufferIndex = 0;
        }
        for (int row = 0; row < 15; row++) {
            short type = GameView.tileTypeAt(mapX + 13 - 1, mapY + row);
            short id = GameView.tileIdAt(mapX + 13 - 1, mapY + row);
            if (bufferIndex == 0) {
                GameView.drawFrame(bufferGraphicsA, backdrop, tileRects[type - 1], 192, row << 4, 0);
                if (id != 0) {
                    GameView.drawFrame(bufferGraphicsA, tileSet, tileRects[id - 1], 192, row << 4, 0);
                }
            } else {
                GameView.drawFrame(bufferGraphicsB, backdrop, tileRects[type - 1], 192, row << 4, 0);
                if (id != 0) {
                    GameView.drawFrame(bufferGraphicsB, tileSet, tileRects[id - 1], 192, row << 4, 0);
                }
            }
        }
    }

    /**
     * Vertical version: the copy moves down 16 pixels and map row mapY is painted along the top.
     */
    private void shiftViewUp() {
        mapY--;
        if (bufferIndex == 0) {
            bufferGraphicsB.drawImage(bufferImageA, 0, 16, 0);
            frontBuffer = bufferImageB;
            bufferIndex = 1;
        } else {
            bufferGraphicsA.drawImage(bufferImageB, 0, 16, 0);
            frontBuffer = bufferImageA;
            bufferIndex = 0;
        }
        for (int col = 0; col < 13; col++) {
            short type = GameView.tileTypeAt(mapX + col, mapY);
            short id = GameView.tileIdAt(mapX + col, mapY);
            if (bufferIndex == 0) {
                GameView.drawFrame(bufferGraphicsA, backdrop, tileRects[type - 1], col << 4, 0, 0);
                if (id != 0) {
                    GameView.drawFrame(bufferGraphicsA, tileSet, tileRects[id - 1], col << 4, 0, 0);
                }
            } else {
                GameView.drawFrame(bufferGraphicsB, backdrop, tileRects[type - 1], col << 4, 0, 0);
                if (id != 0) {
                    GameView.drawFrame(bufferGraphicsB, tileSet, tileRects[id - 1], col << 4, 0, 0);
                }
            }
        }
    }

    /**
     * The copy moves up 16 pixels and map row mapY + 14 is painted at buffer y 224, the last of
     * the 15 rows.
     */
    private void shiftViewDown() {
        mapY++;
        if (bufferIndex == 0) {
            bufferGraphicsB.drawImage(bufferImageA, 0, -16, 0);
            frontBuffer = bufferImageB;
            bufferIndex = 1;
        } else {
            bufferGraphicsA.drawImage(bufferImageB, 0, -16, 0);
            frontBuffer = bufferImageA;
            bufferIndex = 0;
        }
        for (int col = 0; col < 13; col++) {
            short type = GameView.tileTypeAt(mapX + col, mapY + 15 - 1);
            short id = GameView.tileIdAt(mapX + col, mapY + 15 - 1);
            if (bufferIndex == 0) {
                GameView.drawFrame(bufferGraphicsA, backdrop, tileRects[type - 1], col << 4, 224, 0);
                if (id != 0) {
                    GameView.drawFrame(bufferGraphicsA, tileSet, tileRects[id - 1], col << 4, 224, 0);
                }
            } else {
                GameView.drawFrame(bufferGraphicsB, backdrop, tileRects[type - 1], col << 4, 224, 0);
                if (id != 0) {
                    GameView.drawFrame(bufferGraphicsB, tileSet, tileRects[id - 1], col << 4, 224, 0);
                }
            }
        }
    }

    /**
     * Row-major lookup with 128 columns per row. There is no bounds check; callers keep column and
     * row inside the 128x17 grid.
     */
    private static short tileIdAt(int column, int row) {
        return GameView.tileIds[(row << 7) + column];
    }

    private static short tileTypeAt(int column, int row) {
        return GameView.tileTypes[(row << 7) + column];
    }

    /**
     * Converts a world pixel point into the same row-major index.
     */
    private static int tileIndexAt(int x, int y) {
        return (GameView.toTileRow(y) << 7) + GameView.toTileColumn(x);
    }

    private static int toTileColumn(int px) {
        return px >> 4;
    }

    /**
     * Subtracting one makes a y exactly on a tile boundary belong to the row above: feet at y 48
     * map to row 2, whose bottom edge is 48, and y 49 maps to row 3.
     */
    private static int toTileRow(int py) {
        return py - 1 >> 4;
    }

    /**
     * World x to screen x: with mapX 10 and camOffsetX -16, world x 200 appears at 200 - 160 - 16
     * = 24.
     */
    private int toScreenX(int worldX) {
        return worldX - (mapX << 4) + camOffsetX;
    }

    /**
     * World y to screen y, using mapY and camOffsetY in the same way.
     */
    private int toScreenY(int worldY) {
        return worldY - (mapY << 4) + camOffsetY;
    }

    // -------------------------------------------------------------------------
    // Input
    // -------------------------------------------------------------------------

    public final void keyPressed(int keyCode) {
        // Ignores keys while loading or while GameMenu.screen is 0. During a cutscene's middle
        // phase any key skips ahead to its closing black phase and closes the phrase window; for
        // cutscene 0 a press at tick 100 jumps to tick 280. The key is then handled by play or by
        // the menu according to screenState.
        if (!transitioning && GameMenu.screen != 0) {
            // Any key skips the running cutscene
            if (cutsceneActive && cutsceneTick < cutsceneLengths[cutsceneIndex] - 20 && cutsceneTick > 20) {
                cutsceneTick = cutsceneLengths[cutsceneIndex] - 20;
                phraseTimer = -100;
            }
            if (screenState == 1) {
                this.handleKey(keyCode);
                return;
            }
            GameMenu.handleKey(keyCode);
        }
    }

    /**
     * Ignored during a lock pan. The digit codes are the standard Canvas KEY_NUM values: 5 fires,
     * 8 interacts, 6 and 4 walk right and left, 2 jumps, and 1 and 3 jump to the left and right.
     * Key code -22 leaves a level for the menu outside cutscenes.
     */
    private void handleKey(int keyCode) {
        if (lockPan != -1) {
            return;
        }
        switch (keyCode) {
            case -22:
                if (!cutsceneActive) {
                    this.loadMenuAssets();
                    screenState = 0;
                    return;
                }
                break;
            case -20:
            case 53:
                if (!dead && !cutsceneActive) {
                    this.fireShot();
                    return;
                }
                return;
            case -6:
            case 56:
                this.handleInteract();
                return;
            case -5:
            case 54:
                if (!dead && !cutsceneActive) {
                    moveDir = 1;
                    facingDir = 0;
                    // Pressing a direction in the air or on a slope changes only direction and
                    // facing; the current animation keeps playing.
                    if (actionState != 5 && actionState != 3 && actionState != 4) {
                        this.setAction(1);
                        return;
                    }
                    break;
                }
                return;
            case -2:
            case 52:
                if (!dead && !cutsceneActive) {
                    facingDir = 1;
                    moveDir = 0;
                    if (actionState != 5 && actionState != 3 && actionState != 4) {
                        this.setAction(1);
                        return;
                    }
                    break;
                }
                return;
            case -1:
            case 50:
                if (!dead && !cutsceneActive) {
                    // Jumps start only from the ground, so pressing again in mid-air does nothing.
                    if (bodyState == 4) {
                        jumpCharge = 24;
                        this.setAction(3);
                        return;
                    }
                    break;
                }
                return;
            case 48:
                // Prints a tile rectangle table to the console
                for (int i = 0; i < 64; i++) {
                    System.out.println("{ " + (i - (i >> 4 << 4) << 4) + ", " + (i >> 4 << 4) + ", " + 16
                            + ", " + 16 + "},");
                }
                break;
            case 49:
                if (!dead && !cutsceneActive) {
                    if (bodyState == 4) {
                        moveDir = 0;
                        jumpCharge = 24;
                        this.setAction(3);
                        facingDir = 1;
                        return;
                    }
                    break;
                }
                return;
            case 51:
                if (!dead && !cutsceneActive) {
                    if (bodyState == 4) {
                        moveDir = 1;
                        jumpCharge = 24;
                        this.setAction(3);
                        facingDir = 0;
                        return;
                    }
                    break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Releasing any movement, jump or interact key stops horizontal movement. A released walking
     * key also returns a grounded player to standing, and a released diagonal jump key does so
     * once the jump has ended and the player is not falling.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -6:
            case -1:
            case 50:
            case 56:
                moveDir = 4;
                return;
            case -5:
            case -2:
            case 52:
            case 54:
                moveDir = 4;
                if (bodyState != 5 && bodyState != 6) {
                    if (actionState != 6) {
                        this.setAction(0);
                        return;
                    }
                    this.setAction(2);
                    animFrame = stateAnimTable[actionState][1] << 1;
                    break;
                }
                return;
            case 49:
            case 51:
                moveDir = 4;
                if (jumpCharge == 0 && bodyState != 6) {
                    this.setAction(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    // -------------------------------------------------------------------------
    // Asset loading
    // -------------------------------------------------------------------------

    private void loadMenuAssets() {
        // Sets transitioning so the repaint thread shows only the loading screen, releases every
        // level image and both offscreen buffers, and asks for garbage collection before loading
        // the menu images. The two light images are loaded only when GameMenu.screen is 0.
        transitioning = true;
        tileSet = null;
        stasSprite = null;
        kostyaSprite = null;
        shidlaSprite = null;
        backdrop = null;
        guardSprite = null;
        guardDeadSprite = null;
        catSprite = null;
        hFireSprite = null;
        sFireSprite = null;
        cannonFireSprite = null;
        switchSprite = null;
        lockSprite = null;
        bonusSprite = null;
        bonusIconSprite = null;
        starSprite = null;
        phraseWindow = null;
        chronoSprite = null;
        GameView.heartIcon = null;
        GameView.glintSprite = null;
        GameView.ainaSprite = null;
        GameView.kubataySprite = null;
        GameView.smolyaninSprite = null;
        bufferImageA = null;
        bufferGraphicsA = null;
        bufferImageB = null;
        bufferGraphicsB = null;
        frontBuffer = null;
        GameView.menuBackground = null;
        GameView.frameImage = null;
        GameView.lightImage = null;
        GameView.glowImage = null;
        GameView.lightImageRef = null;
        System.gc();
        GameView.menuBackground = loadImage("/mBack.png");
        GameView.frameImage = loadImage("/ramka.png");
        GameView.groundBand = loadImage("/azNuna.png");
        // The light images are loaded only for menu screen 0 and otherwise stay null, which
        // drawImageAt and drawFrame skip.
        if (GameMenu.screen == 0) {
            GameView.lightImage = loadImage("/l.png");
            GameView.glowImage = loadImage("/gl.png");
            GameView.lightImageRef = GameView.lightImage;
        }
        transitioning = false;
    }

    /**
     * Releases the previous level's images, then rebuilds the level. It reads level data when
     * asked to or when none is loaded, creates the two 208x240 offscreen buffers, and loads the
     * tile set, backdrop and walker sheets chosen by levelIndex. It then places the view around
     * the player and paints it. transitioning stays set throughout, so no frame uses a half-loaded
     * level.
     */
    public final void loadLevelAssets(int levelNumber) {
        transitioning = true;
        phraseTimer = -100;
        tileSet = null;
        stasSprite = null;
        kostyaSprite = null;
        shidlaSprite = null;
        backdrop = null;
        guardSprite = null;
        guardDeadSprite = null;
        catSprite = null;
        hFireSprite = null;
        sFireSprite = null;
        cannonFireSprite = null;
        switchSprite = null;
        lockSprite = null;
        bonusSprite = null;
        bonusIconSprite = null;
        starSprite = null;
        phraseWindow = null;
        chronoSprite = null;
        GameView.heartIcon = null;
        GameView.glintSprite = null;
        GameView.ainaSprite = null;
        GameView.kubataySprite = null;
        GameView.smolyaninSprite = null;
        bufferImageA = null;
        bufferGraphicsA = null;
        bufferImageB = null;
        bufferGraphicsB = null;
        frontBuffer = null;
        GameView.menuBackground = null;
        GameView.frameImage = null;
        GameView.lightImage = null;
        GameView.glowImage = null;
        GameView.lightImageRef = null;
        System.gc();
        boolean dataLoaded = false;
        // Resuming with needsReload cleared keeps the current tiles and objects, including
        // positions and health.
        if (needsReload || GameView.tileIds == null) {
            this.loadLevelData(levelNumber);
            dataLoaded = true;
        }
        bufferImageA = Image.createImage(208, 240);
        bufferGraphicsA = bufferImageA.getGraphics();
        bufferImageB = Image.createImage(208, 240);
        bufferGraphicsB = bufferImageB.getGraphics();
        // Tile set and backdrop by level: level 1, levels 2 and 12, levels 3–6, levels 7–10 and
        // level 11 each get their own pairing.
        if (levelIndex == 1) {
            tileSet = loadImage("/tiles1.png");
            backdrop = loadImage("/background1.png");
        } else if (levelIndex != 2 && levelIndex != 12) {
            if (levelIndex > 2 && levelIndex < 7) {
                tileSet = loadImage("/tiles2.png");
                backdrop = loadImage("/background3.png");
            } else if (levelIndex > 6 && levelIndex < 11) {
                tileSet = loadImage("/tiles3.png");
                backdrop = loadImage("/background4.png");
            } else if (levelIndex == 11) {
                tileSet = loadImage("/tiles1.png");
                backdrop = loadImage("/background5.png");
            }
        } else {
            tileSet = loadImage("/tiles1.png");
            backdrop = loadImage("/background2.png");
        }
        stasSprite = loadImage("/stas.png");
        stasDeadSprite = loadImage("/stasDead.png");
        kostyaSprite = loadImage("/kostya.png");
        kostyaDeadSprite = loadImage("/kostyaDead.png");
        shidlaSprite = loadImage("/shidla.png");
        shidlaDeadSprite = loadImage("/shidlaDead.png");
        // The kind-2 walker sheet is loaded only for level 12; elsewhere it stays null and
        // drawFrame draws nothing for it.
        if (levelIndex == 12) {
            mummySprite = loadImage("/mummy.png");
            GameView.mamaSprite = loadImage("/mama.png");
        }
        GameView.digitSprite = loadImage("/n.png");
        GameView.iconSheet = loadImage("/icons.png");
        prUpSprite = loadImage("/prUp.png");
        // Kind-1 walkers and their corpse frames depend on the level range: one set for levels
        // 3–6, another for 7–10, and a third for all other levels. The flyer sheet is loaded only
        // for levels 3–6.
        if (levelIndex >= 3 && levelIndex <= 10) {
            if (levelIndex < 7) {
                guardSprite = loadImage("/soldier.png");
                guardDeadSprite = loadImage("/soldierDead.png");
                this.guardRects = this.soldierRects;
                this.guardDeadRects = this.soldierDeadRects;
                vertushkaSprite = loadImage("/vertushka.png");
            } else if (levelIndex < 11) {
                guardSprite = loadImage("/egyptMan.png");
                guardDeadSprite = loadImage("/egyptManDead.png");
                this.guardRects = this.egyptRects;
                this.guardDeadRects = this.egyptDeadRects;
            }
        } else {
            guardSprite = loadImage("/storoj.png");
            guardDeadSprite = loadImage("/storojDead.png");
            this.guardRects = this.storojRects;
            this.guardDeadRects = this.storojDeadRects;
        }
        catSprite = loadImage("/kot.png");
        hFireSprite = loadImage("/hFire.png");
        sFireSprite = loadImage("/sFire.png");
        cannonFireSprite = loadImage("/pushkaFire.png");
        switchSprite = loadImage("/rubilniki.png");
        lockSprite = loadImage("/zamki.png");
        bonusSprite = loadImage("/bonuses.png");
        bonusIconSprite = loadImage("/bonusesIcons.png");
        starSprite = loadImage("/stars.png");
        phraseWindow = loadImage("/frazWindow.png");
        chronoSprite = loadImage("/hronoskaf.png");
        GameView.heartIcon = loadImage("/hart.png");
        GameView.glintSprite = loadImage("/blik.png");
        GameView.ainaSprite = loadImage("/aina.png");
        GameView.kubataySprite = loadImage("/kubatay.png");
        GameView.smolyaninSprite = loadImage("/smolyanin.png");
        frontBuffer = bufferImageA;
        bufferIndex = 0;
        // The view starts 5 columns left of and 6 rows above the player's tile, clamped to the
        // map. A player at (400, 150) gives mapX 25 - 5 = 20 and mapY 9 - 6 = 3, clamped to 1.
        mapX = (playerX >> 4) - 5;
        mapY = (playerY >> 4) - 6;
        if (mapX < 0) {
            mapX = 0;
        } else if (mapX > 114) {
            mapX = 114;
        }
        if (mapY < 0) {
            mapY = 0;
        } else if (mapY > 1) {
            mapY = 1;
        }
        this.redrawAll();
        // Cutscene and stage setup run only for fresh data, so resuming a level does not restart
        // its opening cutscene.
        if (needsReload || dataLoaded) {
            this.applyLevelSetup();
        }
        transitioning = false;
        // Every later load rereads level data unless startGame clears this again first.
        needsReload = true;
    }

    /**
     * Reads one level from three resources named after the level number. Despite the extension,
     * all three are read as raw data, not decoded as images: foreground ids one byte per cell,
     * background types as a 2176-byte block, and an object file. The object file holds sections in
     * a fixed order, each starting with a short count. An IOException ends only the section it
     * happens in; the next section's read starts where the stream stopped.
     */
    private void loadLevelData(int levelId) {
        // Each of the 2176 foreground ids is a single unsigned byte from read(), 0..255, or -1
        // once the stream is exhausted.
        InputStream in = this.getClass().getResourceAsStream("/" + levelId + ".png");
        try {
            GameView.tileIds = new short[2176];
            for (int i = 0; i < GameView.tileIds.length; i++) {
                GameView.tileIds[i] = (short) in.read();
            }
        } catch (IOException ex) {}
        InputStream typesIn = this.getClass().getResourceAsStream("/" + levelId + "b" + ".png");
        try {
            GameView.tileTypes = new byte[2176];
            new DataInputStream(typesIn).readFully(GameView.tileTypes, 0, 2176);
        } catch (IOException ex) {}
        // Object sections in order: emitters (x, y, direction), ropes (x, y), lamps (x, y), lasers
        // and beams (two endpoints each), switches (switch x, y, lock x, y), walkers (home x, y,
        // max x, y, kind), flyers (six shorts), pickups (x, y, kind), markers (x, y). These are
        // followed by one ignored short, the player's start x and y, trigger squares (x, y) and an
        // optional checkpoint.
        InputStream objectsIn = this.getClass().getResourceAsStream("/" + levelId + "a" + ".png");
        DataInputStream dis = new DataInputStream(objectsIn);
        try {
            short count = dis.readShort();
            this.emitterX = new short[count];
            this.emitterY = new short[count];
            this.emitterDir = new short[count];
            this.emitterTimer = new short[count];
            for (int i = 0; i < count; i++) {
                this.emitterX[i] = dis.readShort();
                this.emitterY[i] = dis.readShort();
                this.emitterDir[i] = dis.readShort();
                // A random 0..20 start staggers the emitters so they do not all fire on the same
                // frame.
                this.emitterTimer[i] = (short) GameView.randomInRange(0, 20);
            }
        } catch (IOException ex) {}
        try {
            short count = dis.readShort();
            this.ropeX = new int[count];
            this.ropeY = new int[count];
            this.ropeOffsets = new int[count];
            this.ropeDirs = new int[count];
            for (int i = 0; i < count; i++) {
                this.ropeX[i] = dis.readShort();
                this.ropeY[i] = dis.readShort();
                // Ropes are stored 16 pixels above the y in the file.
                this.ropeY[i] -= 16;
                this.ropeOffsets[i] = GameView.randomInRange(0, 20);
                this.ropeDirs[i] = GameView.randomInRange(0, 1);
            }
        } catch (IOException ex) {}
        try {
            short count = dis.readShort();
            this.lampX = new int[count];
            this.lampY = new int[count];
            this.lampOffsets = new int[count];
            this.lampDirs = new int[count];
            for (int i = 0; i < count; i++) {
                this.lampX[i] = dis.readShort();
                this.lampY[i] = dis.readShort();
                this.lampOffsets[i] = GameView.randomInRange(0, 20);
                this.lampDirs[i] = GameView.randomInRange(0, 1);
            }
        } catch (IOException ex) {}
        try {
            short count = dis.readShort();
            this.laserX1 = new int[count];
            this.laserY1 = new int[count];
            this.laserX2 = new int[count];
            this.laserY2 = new int[count];
            this.laserOn = new int[count];
            this.laserTimer = new int[count];
            for (int i = 0; i < count; i++) {
                this.laserX1[i] = dis.readShort();
                this.laserY1[i] = dis.readShort();
                this.laserX2[i] = dis.readShort();
                this.laserY2[i] = dis.readShort();
                this.laserTimer[i] = GameView.randomInRange(0, 20);
            }
        } catch (IOException ex) {}
        try {
            short count = dis.readShort();
            this.beamX1 = new int[count];
            this.beamY1 = new int[count];
            this.beamX2 = new int[count];
            this.beamY2 = new int[count];
            this.beamOn = new int[count];
            this.beamTimer = new int[count];
            for (int i = 0; i < count; i++) {
                this.beamX1[i] = dis.readShort();
                this.beamY1[i] = dis.readShort();
                this.beamX2[i] = dis.readShort();
                this.beamY2[i] = dis.readShort();
                this.beamTimer[i] = GameView.randomInRange(0, 20);
            }
        } catch (IOException ex) {}
        try {
            short count = dis.readShort();
            this.switchX = new int[count];
            this.switchY = new int[count];
            this.lockX = new int[count];
            this.lockY = new int[count];
            this.switchState = new int[count];
            this.lockHeight = new int[count];
            for (int i = 0; i < this.switchX.length; i++) {
                this.switchX[i] = dis.readShort();
                this.switchY[i] = dis.readShort();
                this.lockX[i] = dis.readShort();
                this.lockY[i] = dis.readShort();
                // Every lock starts fully closed, 64 pixels tall, and every switch untouched.
                this.lockHeight[i] = 64;
                this.switchState[i] = 0;
            }
        } catch (IOException ex) {}
        try {
            short count = dis.readShort();
            this.walkerX = new int[count];
            this.walkerY = new int[count];
            this.walkerHomeX = new int[count];
            this.walkerHomeY = new int[count];
            this.walkerMaxX = new int[count];
            this.walkerMaxY = new int[count];
            this.walkerKind = new int[count];
            this.walkerFacing = new int[count];
            this.walkerFrame = new int[count];
            this.walkerTick = new int[count];
            this.walkerContact = new int[count];
            this.walkerHealth = new int[count];
            for (int i = 0; i < count; i++) {
                this.walkerHomeX[i] = dis.readShort();
                this.walkerHomeY[i] = dis.readShort();
                this.walkerMaxX[i] = dis.readShort();
                this.walkerMaxY[i] = dis.readShort();
                this.walkerKind[i] = dis.readShort();
                this.walkerX[i] = this.walkerHomeX[i];
                this.walkerY[i] = this.walkerHomeY[i];
                // Kind-2 walkers take five times as many hits as the others: 20 health against 4.
                if (this.walkerKind[i] != 2) {
                    this.walkerHealth[i] = 4;
                } else {
                    this.walkerHealth[i] = 20;
                }
            }
        } catch (IOException ex) {}
        try {
            short count = dis.readShort();
            this.flyerX = new int[count];
            this.flyerY = new int[count];
            this.flyerMinX = new int[count];
            this.flyerMinY = new int[count];
            this.flyerMaxX = new int[count];
            this.flyerAuxY = new int[count];
            this.flyerAuxX = new int[count];
            this.flyerMaxY = new int[count];
            this.flyerInitMaxX = new int[count];
            this.flyerInitMaxY = new int[count];
            this.flyerVelX = new int[count];
            this.flyerVelY = new int[count];
            this.flyerHealth = new int[count];
            this.flyerFrame = new int[count];
            for (int i = 0; i < count; i++) {
                this.flyerMinX[i] = dis.readShort();
                this.flyerMinY[i] = dis.readShort();
                this.flyerAuxX[i] = dis.readShort();
                this.flyerMaxY[i] = dis.readShort();
                this.flyerMaxX[i] = dis.readShort();
                this.flyerAuxY[i] = dis.readShort();
                // The bounce box's upper corner is taken from the fifth and fourth values read;
                // the starting point is the box's lower corner.
                this.flyerInitMaxX[i] = this.flyerMaxX[i];
                this.flyerInitMaxY[i] = this.flyerMaxY[i];
                this.flyerX[i] = this.flyerMinX[i];
                this.flyerY[i] = this.flyerMinY[i];
                this.flyerVelX[i] = 4;
                this.flyerVelY[i] = 4;
                this.flyerHealth[i] = 4;
            }
        } catch (IOException ex) {}
        try {
            short count = dis.readShort();
            this.pickupX = new int[count];
            this.pickupY = new int[count];
            this.pickupKind = new int[count];
            for (int i = 0; i < count; i++) {
                this.pickupX[i] = dis.readShort();
                this.pickupY[i] = dis.readShort();
                this.pickupKind[i] = dis.readShort();
            }
        } catch (IOException ex) {}
        try {
            short count = dis.readShort();
            this.markerX = new int[count];
            this.markerY = new int[count];
            for (int i = 0; i < count; i++) {
                this.markerX[i] = dis.readShort();
                this.markerY[i] = dis.readShort();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            dis.readShort(); // skipped value
            playerX = dis.readShort();
            playerY = dis.readShort();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            short count = dis.readShort();
            this.triggerX = new int[count];
            this.triggerY = new int[count];
            for (int i = 0; i < count; i++) {
                this.triggerX[i] = dis.readShort();
                this.triggerY[i] = dis.readShort();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The checkpoint position is read only when its count is positive; otherwise it stays at
        // -100 from advanceLevel.
        try {
            short count = dis.readShort();
            if (count > 0) {
                checkpointX = dis.readShort();
                checkpointY = dis.readShort();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            in.close();
            typesIn.close();
            dis.close();
        } catch (IOException ex) {}
    }

    /**
     * Deletes and recreates the store so that it always holds exactly one record. A new record
     * store gives its first record id 1, which is the id loadSettings reads. Any failure leaves
     * the settings unsaved without notice.
     */
    public final void saveSettings() {
        try {
            try {
                if (GameView.recordStoreExists("SET_STORE_NAME")) {
                    RecordStore.deleteRecordStore("SET_STORE_NAME");
                }
            } catch (RecordStoreException ex) {}
            RecordStore rs = RecordStore.openRecordStore("SET_STORE_NAME", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(50);
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeBoolean(SoundPlayer.isSoundEnabled());
            out.writeBoolean(GameView.soundOn);
            rs.addRecord(buffer.toByteArray(), 0, buffer.size());
            rs.closeRecordStore();
        } catch (Exception ex) {}
    }

    /**
     * Stores level, lives and coins as three ints in a freshly recreated store, so record 1 is
     * always the latest save.
     */
    public final void saveProgress() {
        try {
            try {
                if (GameView.recordStoreExists("GAME_SAVE_STORE_NAME")) {
                    RecordStore.deleteRecordStore("GAME_SAVE_STORE_NAME");
                }
            } catch (RecordStoreException ex) {}
            RecordStore rs = RecordStore.openRecordStore("GAME_SAVE_STORE_NAME", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(50);
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(levelIndex);
            out.writeInt(lives);
            out.writeInt(coins);
            rs.addRecord(buffer.toByteArray(), 0, buffer.size());
            rs.closeRecordStore();
        } catch (Exception ex) {}
    }

    /**
     * Applies saved sound settings if the store exists, reading the two booleans in the order
     * saveSettings wrote them. If the store is missing or unreadable the defaults stay, and the
     * store is closed after a failure.
     */
    private static void loadSettings() {
        RecordStore rs = null;
        try {
            if (GameView.recordStoreExists("SET_STORE_NAME")) {
                rs = RecordStore.openRecordStore("SET_STORE_NAME", false);
                ByteArrayInputStream buffer = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream in = new DataInputStream(buffer);
                SoundPlayer.setSoundEnabled(in.readBoolean());
                GameView.soundOn = in.readBoolean();
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ex1) {}
        }
    }

    /**
     * Restores level, lives and coins in the order saveProgress wrote them.
     */
    public final void loadProgress() {
        RecordStore rs = null;
        try {
            if (GameView.recordStoreExists("GAME_SAVE_STORE_NAME")) {
                rs = RecordStore.openRecordStore("GAME_SAVE_STORE_NAME", false);
                ByteArrayInputStream buffer = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream in = new DataInputStream(buffer);
                // One is subtracted because starting play goes through advanceLevel, which adds it
                // back.
                levelIndex = in.readInt() - 1;
                lives = in.readInt();
                coins = in.readInt();
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ex1) {}
        }
    }

    /**
     * Opens the store without creating it; any exception, including a missing store, is reported
     * as false.
     */
    public static final boolean recordStoreExists(String storeName) {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Image utilities
    // -------------------------------------------------------------------------

    private static Image loadImage(String resourcePath) {
        // Returns null on any failure. drawFrame and drawImageAt skip null images, so a missing
        // resource just draws nothing.
        try {
            return Image.createImage(resourcePath);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws the image only when it is not null.
     */
    public static final void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    // Draws the {x, y, w, h} region of a sprite sheet at (x, y) with the given anchor
    public static final void drawFrame(Graphics g, Image image, int[] frame, int x, int y, int anchor) {
        // Copies one rectangular frame out of a sprite sheet. It clips to the frame's destination
        // rectangle and draws the whole sheet shifted so the frame's corner lands there. Anchors
        // use the Graphics constants HCENTER 1, RIGHT 8, VCENTER 2 and BOTTOM 32. With anchor 33,
        // an 18x31 frame at (88, 100) gets its top-left corner at (79, 69). The clip is reset to
        // the full 208x240 buffer size afterwards, not to any clip the caller had set.
        if (image == null) {
            return;
        }
        g.setClip(0, 0, 208, 240);
        int translateX = x + GameView.alignX(frame[2], anchor);
        int translateY = y + GameView.alignY(frame[3], anchor);
        g.clipRect(translateX, translateY, frame[2], frame[3]);
        if (g.getClipWidth() > 0) {
            g.drawImage(image, translateX - frame[0], translateY - frame[1], 0);
        }
        g.setClip(0, 0, 208, 240);
    }

    /**
     * Horizontal shift for the anchor: half the width left for HCENTER, the full width for RIGHT,
     * and 0 for LEFT. HCENTER takes precedence if both bits are set.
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
     * Vertical shift for the anchor: half the height up for VCENTER, the full height for BOTTOM
     * (0x20), and 0 for TOP.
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

    // -------------------------------------------------------------------------
    // Misc helpers
    // -------------------------------------------------------------------------

    private static boolean rectsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        // Takes both rectangles as left, top, right, bottom corners, not as width and height. All
        // comparisons are inclusive, so boxes whose edges merely touch count as overlapping: a
        // right edge at 10 meets a left edge at 10.
        if (ax1 > bx2) {
            return false;
        }
        if (ax2 < bx1) {
            return false;
        }
        if (ay1 > by2) {
            return false;
        }
        if (ay2 >= by1) {
            return true;
        }
        return false;
    }

    /**
     * Returns a value from min to max inclusive. Masking off the sign bit keeps the remainder
     * non-negative, so (0, 7) yields 0..7 and (0, 1) yields 0 or 1.
     */
    private static int randomInRange(int min, int max) {
        return min + (rand.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }
}
