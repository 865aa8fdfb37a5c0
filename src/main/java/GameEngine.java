import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends Canvas for painting and key callbacks and implements Runnable so the constructor can
 * start its own repaint loop. Most state is static and therefore shared by every instance;
 * MenuScreen reaches this one through its game field, set at the end of the constructor.
 */
public final class GameEngine extends Canvas implements Runnable
{
    /**
     * Two off-screen images of 176×176 pixels (11 tiles of 16) hold the visible part of the map. A
     * scroll step draws the current buffer into the other one shifted by a whole tile, then paints
     * only the newly exposed row or column, so a full redraw is needed only when the camera jumps.
     */
    private static Image bufferImageA;
    /**
     * The buffer that drawBackground blits to the screen; it is always bufferImageA or
     * bufferImageB, matching bufferIndex (0 for A, 1 for B).
     */
    private static Image currentBuffer;
    private static Graphics graphicsA;
    private static Image bufferImageB;
    private static Graphics graphicsB;
    private int bufferIndex;
    /**
     * Map column and row shown at the buffer's top-left corner; screenX, screenY and every strip
     * redraw derive from them. When recentred they are clamped to 0..116 and 0..5, and the scroll
     * methods stop at the 128-column and 17-row map edges.
     */
    private static int scrollX = 5;
    private static int scrollY;
    /**
     * Foreground tile ids in row-major order with 128 columns per row, so 2176 entries make 17
     * rows. Id 0 paints nothing and id n uses tile n-1 of tilesImage; tileFlagsOf also turns these
     * ids into collision classes.
     */
    private static short[] tiles;
    /**
     * The background tile ids painted from levelBackground under each foreground tile; it is read
     * only for drawing.
     */
    private static byte[] backTiles;
    private static Image tilesImage;
    private static Image stasImage;
    private static Image stasDeadImage;
    private static Image kostyaImage;
    private static Image kostyaDeadImage;
    private static Image shidlaImage;
    private static Image shidlaDeadImage;
    private static Image levelBackground;
    private static Image prUpImage;
    private static Image prDownImage;
    private static Image enemyImage;
    private static Image enemyDeadImage;
    private static Image kotImage;
    private static Image mummyImage;
    public static Image iconsImage;
    private static Image hFireImage;
    private static Image sFireImage;
    private static Image pushkaFireImage;
    private static Image rubilnikiImage;
    private static Image zamkiImage;
    private static Image vertushkaImage;
    private static Image bonusesImage;
    private static Image bonusesIconsImage;
    private static Image starsImage;
    private static Image frazWindowImage;
    private static Image hronoskafImage;
    public static Image backgroundImage;
    public static Image blikImage;
    public static Image ainaImage;
    public static Image kubatayImage;
    public static Image smolyaninImage;
    public static Image mamaImage;
    public static Image ramkaImage;
    public static Image hartImage;
    public static Image logoImage = loadImage("/l");
    public static Image gLImage;
    public static Image currentLogo = GameEngine.logoImage;
    /**
     * Source rectangles {x, y, width, height} in stasImage, indexed by (facing << 4) + animTable
     * start + (animFrame >> 1). The three empty entries pad the right-facing half to 16, so
     * left-facing frames begin at index 16. Entry 0 (18 wide, 31 high) also serves as the player's
     * hit box in every collision test, whichever character is drawn.
     */
    private static int[][] frameRects = { { 0, 1, 18, 31 }, { 18, 0, 10, 32 }, { 28, 1, 19, 30 }, { 47, 0, 10, 32 }, { 79, 0, 18, 32 }, { 97, 0, 14, 32 }, { 112, 0, 15, 32 }, { 185, 1, 18, 31 }, { 203, 3, 18, 29 }, { 18, 0, 10, 32 }, { 239, 2, 16, 30 }, { 47, 0, 10, 32 }, { 222, 1, 17, 31 }, new int[0], new int[0], new int[0], { 0, 33, 17, 31 }, { 18, 32, 10, 32 }, { 28, 33, 19, 31 }, { 47, 32, 10, 32 }, { 79, 33, 18, 31 }, { 97, 32, 15, 32 }, { 112, 32, 15, 32 }, { 185, 33, 18, 31 }, { 203, 35, 18, 29 }, { 18, 32, 10, 32 }, { 239, 34, 16, 30 }, { 47, 32, 10, 32 }, { 221, 34, 18, 30 } };
    /**
     * Same index layout as frameRects, used for kostyaImage during play; in cutscenes the kostya
     * actor is still cut with frameRects.
     */
    private static int[][] frameRectsB = { { 0, 1, 18, 31 }, { 18, 0, 10, 31 }, { 28, 1, 19, 31 }, { 47, 0, 10, 31 }, { 79, 0, 17, 32 }, { 97, 0, 15, 32 }, { 112, 0, 15, 32 }, { 186, 1, 18, 31 }, { 204, 3, 18, 29 }, { 18, 0, 10, 31 }, { 240, 1, 17, 31 }, { 47, 0, 10, 31 }, { 222, 1, 18, 31 }, new int[0], new int[0], new int[0], { 0, 33, 18, 31 }, { 18, 32, 10, 32 }, { 28, 32, 19, 32 }, { 47, 32, 10, 32 }, { 79, 32, 18, 32 }, { 97, 32, 16, 32 }, { 112, 32, 15, 32 }, { 186, 33, 18, 31 }, { 204, 35, 18, 29 }, { 18, 32, 10, 32 }, { 240, 33, 17, 31 }, { 47, 32, 10, 32 }, { 222, 33, 18, 31 } };
    /**
     * Same index layout for shidlaImage, whose frames are taller (35 pixels); the height of entry
     * 0 also fixes hintSwitchY.
     */
    private static int[][] frameRectsC = { { 0, 1, 20, 35 }, { 20, 0, 9, 36 }, { 29, 1, 20, 35 }, { 49, 0, 9, 36 }, { 79, 1, 18, 35 }, { 97, 1, 20, 35 }, { 117, 1, 20, 35 }, { 137, 4, 12, 32 }, { 149, 7, 18, 29 }, { 20, 0, 9, 36 }, { 167, 1, 20, 35 }, { 49, 0, 9, 36 }, { 187, 1, 20, 35 }, new int[0], new int[0], new int[0], { 0, 37, 20, 35 }, { 20, 36, 9, 36 }, { 29, 37, 20, 35 }, { 49, 37, 9, 35 }, { 78, 37, 18, 35 }, { 97, 37, 20, 35 }, { 117, 37, 20, 35 }, { 137, 40, 12, 32 }, { 149, 43, 18, 29 }, { 20, 36, 9, 36 }, { 167, 38, 20, 34 }, { 49, 37, 9, 35 }, { 187, 37, 20, 35 } };
    /**
     * Corpse sheets with one row per facing, picked by this.facing when the player is dead.
     */
    private int[][] stasDeadRects;
    private int[][] shidlaDeadRects;
    private int[][] vertushkaRects;
    private int[][] kubatayRects;
    private int[][] ainaRects;
    private int[][] smolyaninRects;
    private int[][] mamaRects;
    /**
     * Horizontal nudge in pixels added when drawing the player frame with the same index as
     * frameRects, so frames of different widths stay aligned; the left-facing half carries the
     * mirrored signs.
     */
    private int[] spriteOffsetX;
    /**
     * One row per player animation state: {first frame, frame count, 1 to loop, state to enter
     * when finished or -1}. Each frame is held for two ticks, so row 1 (4 frames, looping) runs
     * animFrame 0..7 and shows frames 0..3. Row 2 plays 3 frames and then hands back to state 0;
     * rows 3 and 4 are single-frame poses used for jumping and falling; row 5 is the 4-frame stair
     * loop.
     */
    public static int[][] animTable = { { 1, 1, 0, -1 }, { 0, 4, 1, -1 }, { 4, 3, 0, 0 }, { 7, 1, 0, -1 }, { 8, 1, 0, -1 }, { 9, 4, 1, -1 } };
    /**
     * Text renderers built once at class load from font images; textBlack10 draws the two hint
     * lines and textBlack14 the loading and end-of-game messages.
     */
    public static final BitmapFont ctxBlack14;
    public static final BitmapFont ctxWhite14;
    public static final TextRenderer textBlack14;
    public static final BitmapFont ctxBlack10;
    public static final TextRenderer textBlack10;
    public static final BitmapFont ctxYellow10;
    public static final TextRenderer textYellow10;
    public static Midlet midlet;
    /**
     * 0 sends painting and keys to MenuScreen, 1 runs the game; any other value makes paint draw
     * nothing.
     */
    public static int gameState;
    /**
     * Pixel position at which currentBuffer is drawn on screen. It is kept between -32 and 0 and
     * set back to -16 after each strip shift, so the 176-pixel buffer always covers the 130-pixel
     * screen with up to a tile of margin on each side.
     */
    private int viewOffsetX;
    private int viewOffsetY;
    private int[][] storojRects;
    private int[][] soldierRects;
    private int[][] egyptManRects;
    private int[][] enemyRects;
    private int[] enemyOffsetX;
    private int[][] storojDeadRects;
    private int[][] soldierDeadRects;
    private int[][] egyptManDeadRects;
    private int[][] enemyDeadRects;
    private int[][] kotRects;
    private int[][] mummyRects;
    /**
     * Indexed by enemyType (0 kot, 1 storoj, 2 mummy); only frame 0's width and height are read,
     * as the collision box, so type-1 enemies collide with storoj dimensions whatever sprite sheet
     * they are drawn with.
     */
    private int[][][] spriteSets;
    private int[][] fireRects;
    private int[][] sFireRects;
    /**
     * Rectangles in iconsImage: entries 0 to 2 are the per-character status icons chosen by level,
     * and hintFrame indexes the whole table for the portrait beside scripted hints.
     */
    public static int[][] hudRects;
    private int[][] bonusRects;
    private int[][] bonusIconRects;
    private int[][] starRects;
    private int[][] hronoskafRects;
    /**
     * 0 moving left, 1 moving right, 4 not moving; it also indexes targetXs.
     */
    private int horizontalDir;
    /**
     * 4 on the ground, 5 rising in a jump, 6 falling; it also indexes targetYs.
     */
    private int verticalState;
    /**
     * World pixels of the player's feet, horizontally centred, which matches the HCENTER|BOTTOM
     * anchor (33) used when drawing the player.
     */
    private int playerX;
    private int playerY;
    private int animFrame;
    /**
     * 0 faces right and 1 faces left; it picks the half of the frame tables and the direction of a
     * new shot.
     */
    private int facing;
    private int animState;
    private boolean playerVisible;
    /**
     * baseSpeed itself never moves anything: updatePlayer sets moveSpeed to 9 while a speed bonus
     * lasts and to 7 otherwise, and cutscene actors also walk by moveSpeed.
     */
    public static int baseSpeed;
    public static int moveSpeed;
    private boolean onStair;
    /**
     * Set to 24 by a jump key and lowered by 2 each tick before the player rises jumpTimer >> 2
     * pixels, so a full jump climbs 5+5+4+4+3+3+2+2+1+1 = 30 pixels unless the head probe finds a
     * blocking tile first.
     */
    private int jumpTimer;
    /**
     * Measured in quarter pixels per tick: it grows by one per falling tick up to 48 (12 pixels a
     * tick), is set to 4 after landing so the ground probe looks 1 pixel down, and is forced to 8
     * while on stairs.
     */
    private int fallSpeed;
    /**
     * Remaining ticks of the speed bonus; 256 ticks is about 12.8 seconds at 50 ms per tick.
     */
    private int speedBoost;
    private int ammo;
    /**
     * Ticks left of the freeze bonus (96). While positive, drawGame skips enemy AI and the
     * update-and-draw of shots, both laser kinds and cannons, and lowers this by one per paint.
     */
    private int freezeTimer;
    /**
     * Range 0..5, drawn as hearts; a life bonus adds 2 and is capped at 5.
     */
    private int lives;
    private boolean dead;
    /**
     * Preferred screen x (targetXs, by horizontalDir) and screen y (targetYs, by verticalState)
     * for the player; applyKeyHeld eases the camera toward them. Walking right (index 1) aims for
     * x 32 to show more ground ahead, rising (index 5) aims for y 98 and falling (index 6) for y
     * 32.
     */
    public short[] targetXs;
    public short[] targetYs;
    /**
     * Travel of each prUp/prDown element, 0..64 pixels, stepped one pixel per tick; the matching
     * Dir arrays hold 1 while it grows and 0 while it shrinks.
     */
    public int[] prUpBounce;
    public int[] prUpDir;
    public int[] prDownBounce;
    public int[] prDownDir;
    /**
     * Three player projectile slots; shotX -100 marks a free slot, and shotPower is 1 for a shot
     * paid with ammo and 0 otherwise, choosing both the sprite and the damage.
     */
    private int[] shotX;
    private int[] shotY;
    private int[] shotDX;
    private int[] shotPower;
    /**
     * Per-enemy sprite frame index and a 0..15 animation clock.
     */
    private int[] enemyFrame;
    private int[] enemyTimer;
    /**
     * One entry per cannon: pushkaDir 1 sends bullets right, any other value left, and pushkaTimer
     * counts 0..30 between shots.
     */
    private int[] pushkaX;
    private int[] pushkaY;
    private int[] pushkaDir;
    private int[] pushkaTimer;
    /**
     * A pool of 30 cannon bullets; bulletX -100 marks a free slot.
     */
    private int[] bulletX;
    private int[] bulletY;
    private int[] bulletDir;
    /**
     * Positions loaded per level; prUpY is stored 16 pixels above the value read from the file.
     */
    private int[] prUpX;
    private int[] prUpY;
    private int[] prDownX;
    private int[] prDownY;
    /**
     * Segment endpoints of the first laser kind, which drawLasers updates and draws; laserOn is
     * 1 while active and laserTimer is its position in the cycle. The Start arrays keep the loaded
     * first endpoint.
     */
    private int[] laserStartX;
    private int[] laserStartY;
    private int[] laserX1;
    private int[] laserY1;
    private int[] laserX2;
    private int[] laserY2;
    private int[] laserOn;
    private int[] laserTimer;
    /**
     * Second laser kind with the same layout, a shorter on/off cycle and a line doubled
     * horizontally instead of vertically.
     */
    private int[] sLaserStartX;
    private int[] sLaserStartY;
    private int[] sLaserX1;
    private int[] sLaserY1;
    private int[] sLaserX2;
    private int[] sLaserY2;
    private int[] sLaserOn;
    private int[] sLaserTimer;
    /**
     * Index i pairs a 16-pixel hammer with the lock it opens: lockHeight starts at 64 and shrinks
     * while opening, and lockState is 0 closed, 1 opening, 2 open.
     */
    private int[] hammerX;
    private int[] hammerY;
    private int[] lockX;
    private int[] lockY;
    private int[] lockHeight;
    private int[] lockState;
    /**
     * -1 in normal play, n ≥ 0 while the camera pans to lock n and it opens, and -2 while the
     * camera pans back to the player; handleGameKey ignores input unless it is -1.
     */
    private int activeLock;
    /**
     * Enemies walk between enemyRangeL and enemyRangeR at enemyStartY. enemyType is 0 kot, 1
     * storoj, soldier or egyptMan by level, 2 mummy; enemyDir is 0 walking right and 1 walking
     * left; enemyHit is 1 for the tick after touching the player; enemyHp starts at 4, or 25 for
     * type 2.
     */
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyRangeL;
    private int[] enemyStartY;
    private int[] enemyRangeR;
    private int[] enemyExtra;
    private int[] enemyType;
    private int[] enemyDir;
    private int[] enemyHit;
    private int[] enemyHp;
    /**
     * Fliers bounce inside flierMinX..flierMaxX and flierMinY..flierStartMaxY at 4 pixels per tick
     * on each axis. flierHealth serves as their hit points (4); at zero or below the flier is
     * downed. SkipA and SkipB hold two values read from the level data.
     */
    private int[] flierX;
    private int[] flierY;
    private int[] flierMinX;
    private int[] flierMinY;
    private int[] flierMaxX;
    private int[] flierSkipB;
    private int[] flierSkipA;
    private int[] flierMaxY;
    private int[] flierStartMaxX;
    private int[] flierStartMaxY;
    private int[] flierSpeedX;
    private int[] flierSpeedY;
    private int[] flierHealth;
    /**
     * Bonus pickups: type 0 ammo, 1 freeze, 2 life, 3 speed; a collected bonus is moved to x -100
     * rather than removed.
     */
    private int[] bonusX;
    private int[] bonusY;
    private int[] bonusType;
    /**
     * World position of the hronoskaf sprite, read from the level's last data block; -100 when the
     * level supplies none.
     */
    private int hronoskafX;
    private int hronoskafY;
    private int hronoskafFrame;
    private boolean hronoskafVisible;
    /**
     * -100 means no hint panel is shown, otherwise it counts up from 0 to hintDuration and then
     * returns to -100.
     */
    private int hintTimer;
    /**
     * hintIndex is the first of two consecutive text lines, hintSide 0 puts the panel at the top
     * and 1 at the bottom, and hintFrame picks the portrait beside scripted hints.
     */
    private int hintDuration;
    private int hintIndex;
    private int hintSide;
    private int hintFrame;
    public static boolean soundEnabled;
    public static SoundPlayer soundHit;
    public static SoundPlayer soundLogo;
    /**
     * When true, loadLevel reads the level files again and runs applyLevelEffects;
     * setSuspended(false) clears it so a resumed level keeps its map and objects, and loadLevel
     * sets it back to true when finished.
     */
    public static boolean tilesStale;
    /**
     * Set by applyLevelEffects and cleared on every return to the menu.
     */
    public static boolean levelActive;
    /**
     * 0 before the first level and 1..12 while playing; restartLevel increments it and the range
     * of values picks tiles, characters, enemies and levelTier.
     */
    public static int levelNumber;
    /**
     * Row of Midlet.phrases used for random hints, set by level range in applyLevelEffects.
     */
    public static int levelTier;
    /**
     * Paints counted while not loading; it is reset to 0 on screen changes so keyPressed ignores
     * keys until three paints have passed.
     */
    private int paintTick;
    public static Image numberFont;
    /**
     * Per scene, a list of events {tick, action, ...}. Action 0 calls startHint with hint [2],
     * side [5], duration [3] and portrait [4]; any other action goes to runSceneAction with [2] as
     * the actor index. Events fire only on their exact tick, and several with the same tick all
     * fire in that frame.
     */
    private int[][][] sceneScript;
    /**
     * Length of each scene in ticks; the first and last 20 ticks of each show the transition
     * screen instead of the scene.
     */
    private int[] sceneLengths;
    private int sceneId;
    private int sceneTick;
    private boolean inScene;
    private int[] unusedX;
    private int[] unusedY;
    /**
     * 16-pixel exit squares; touching one on level 2, 6 or 10 starts the closing scene of that
     * level.
     */
    private int[] exitX;
    private int[] exitY;
    /**
     * Built by startScene from sceneActors: actorKind picks the sprite, actorFrame the facing
     * half, actorDir 0 walks left, 1 walks right, 4 stands. actorAnimRow and actorAnimFrame are
     * single values shared by every actor.
     */
    private int[] actorX;
    private int[] actorY;
    private int[] actorKind;
    private int actorAnimRow;
    private int actorAnimFrame;
    private int[] actorFrame;
    private int[] actorDir;
    private boolean[] actorActive;
    /**
     * Per scene, one row per actor: {x offset from the player, y offset, kind, 1 if visible at
     * start, facing}.
     */
    private final int[][][] sceneActors;
    /**
     * While true, paint shows the loading screen, player and camera updates stop, keys are ignored
     * and paintTick is frozen.
     */
    public static boolean loading;
    private int loadingFrame;
    /**
     * Screen row, 37 + 35 = 72, around which the hint panel switches between top and bottom.
     */
    public static final int hintSwitchY;
    /**
     * True while the camera is panning toward a target; steerX clears it once the target's screen
     * x is within 55..75, and the horizontal scrolls clear it when stopped at a map edge.
     * updateLock waits for it to clear before lowering a lock.
     */
    private boolean panPending;
    private boolean debugOn;
    /**
     * Ticks shown of the end-of-game message, up to 30, before returning to the menu.
     */
    private int gameOverTick;
    /**
     * Ticks since the last shot, capped at 7; fireShot needs 7.
     */
    private int shotTimer;
    /**
     * Ticks since a life was last lost, capped at 30; damage only counts when it is 30, which
     * gives 30 ticks of grace after each hit.
     */
    private int hitCooldown;
    private int[] flierFrame;
    /**
     * Current 0..2 frame of the stars shown beside downed enemies.
     */
    public int starPhase;
    /**
     * -1 or 1, set from the stair tile last touched; on stairs it decides whether a step left or
     * right goes up or down.
     */
    private int climbDir;
    /**
     * Seeded from the clock and read only through randomInt.
     */
    private static final Random random;
    
    /**
     * Runs once at class load, in textual order after the field initialisers, so frameRectsC
     * already exists when hintSwitchY is computed.
     */
    static
    {
        Font.getFont(0, 1, 8);
        Font.getFont(0, 0, 8);
        ctxBlack14 = BitmapFont.getOrCreate("/bl14.png");
        GameEngine.ctxBlack14.createRenderer();
        ctxWhite14 = BitmapFont.getOrCreate("/wh14.png");
        textBlack14 = GameEngine.ctxWhite14.createRenderer();
        ctxBlack10 = BitmapFont.getOrCreate("/bl10.png");
        textBlack10 = GameEngine.ctxBlack10.createRenderer();
        GameEngine.ctxBlack10.createRenderer();
        ctxYellow10 = BitmapFont.getOrCreate("/yl10.png");
        textYellow10 = GameEngine.ctxYellow10.createRenderer();
        GameEngine.gameState = 0;
        // Rectangles inside iconsImage: 0 to 2 are the character icons drawn by drawStatusBar, and
        // all eight are reachable as portraits through hintFrame.
        GameEngine.hudRects = new int[][] { { 18, 0, 18, 16 }, { 0, 0, 18, 18 }, { 91, 0, 20, 19 }, { 111, 0, 19, 20 }, { 130, 0, 17, 23 }, { 73, 0, 17, 19 }, { 36, 0, 17, 21 }, { 147, 0, 25, 25 } };
        GameEngine.baseSpeed = 8;
        GameEngine.moveSpeed = GameEngine.baseSpeed;
        GameEngine.soundEnabled = true;
        // Sound objects built from resources and started with play(); soundHit is the single
        // effect used for hits, shots, pickups and lock opening.
        GameEngine.soundHit = new SoundPlayer("/hit.amr", true);
        GameEngine.soundLogo = new SoundPlayer("/logo.amr", true);
        GameEngine.tilesStale = true;
        GameEngine.levelActive = false;
        GameEngine.levelNumber = 0;
        GameEngine.levelTier = 0;
        GameEngine.loading = false;
        hintSwitchY = 37 + GameEngine.frameRectsC[0][3];
        random = new Random(System.currentTimeMillis());
    }
    
    /**
     * Fills the per-instance rectangle and scene tables, then restores settings and saved progress
     * before loadImages and the repaint thread start, so a saved levelNumber is already in place
     * when the first frame is painted.
     */
    public GameEngine(final Midlet owner) {
        new TextRenderer(true);
        this.bufferIndex = 0;
        this.stasDeadRects = new int[][] { { 0, 0, 35, 10 }, { 0, 10, 35, 10 } };
        this.shidlaDeadRects = new int[][] { { 0, 0, 34, 9 }, { 0, 9, 34, 9 } };
        this.vertushkaRects = new int[][] { { 0, 0, 23, 16 }, { 23, 0, 18, 16 }, { 41, 0, 17, 16 }, { 58, 0, 17, 16 }, { 76, 0, 19, 16 }, { 95, 7, 17, 9 } };
        this.kubatayRects = new int[][] { { 0, 0, 18, 41 }, { 18, 0, 25, 41 }, { 43, 0, 27, 41 } };
        this.ainaRects = new int[][] { { 37, 0, 12, 41 }, { 22, 0, 15, 41 }, { 0, 0, 22, 41 } };
        this.smolyaninRects = new int[][] { { 0, 0, 18, 36 }, { 18, 0, 23, 36 } };
        this.mamaRects = new int[][] { { 0, 0, 17, 40 }, { 17, 0, 11, 40 }, { 28, 0, 11, 40 } };
        this.spriteOffsetX = new int[] { 0, 0, 0, 0, 3, 4, 3, -2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -3, -4, -3, 2, -3, 0, 0, 0, 0 };
        this.viewOffsetX = -16;
        this.viewOffsetY = -16;
        // Enemy sheets hold 16 frames: updateEnemyAnim uses 0..3 for walking and 4..7 for
        // attacking, plus 8 when enemyDir is 1.
        this.storojRects = new int[][] { { 0, 45, 24, 45 }, { 24, 45, 17, 45 }, { 41, 45, 22, 45 }, { 24, 45, 17, 45 }, { 63, 46, 23, 44 }, { 86, 46, 29, 44 }, { 63, 46, 23, 44 }, { 86, 46, 29, 44 }, { 0, 0, 24, 45 }, { 24, 0, 17, 44 }, { 41, 0, 21, 45 }, { 24, 0, 17, 44 }, { 63, 1, 23, 44 }, { 86, 1, 29, 44 }, { 63, 1, 23, 44 }, { 86, 1, 29, 44 } };
        this.soldierRects = new int[][] { { 45, 45, 15, 45 }, { 60, 45, 22, 45 }, { 82, 45, 15, 45 }, { 97, 45, 24, 45 }, { 26, 45, 19, 45 }, { 0, 45, 25, 45 }, { 26, 45, 19, 45 }, { 0, 45, 25, 45 }, { 45, 0, 15, 44 }, { 60, 0, 22, 45 }, { 82, 0, 15, 45 }, { 97, 0, 24, 45 }, { 26, 0, 19, 45 }, { 0, 0, 26, 45 }, { 26, 0, 19, 45 }, { 0, 0, 26, 45 } };
        this.egyptManRects = new int[][] { { 0, 0, 20, 29 }, { 20, 0, 21, 29 }, { 0, 0, 20, 29 }, { 20, 0, 21, 29 }, { 41, 0, 31, 29 }, { 72, 0, 31, 29 }, { 41, 0, 31, 29 }, { 72, 0, 31, 29 }, { 0, 29, 20, 29 }, { 20, 29, 21, 29 }, { 0, 29, 20, 29 }, { 20, 29, 21, 29 }, { 41, 29, 31, 29 }, { 72, 29, 31, 29 }, { 41, 29, 31, 29 }, { 72, 29, 31, 29 } };
        this.enemyRects = this.storojRects;
        // Horizontal nudge added to type-1 enemy frames with the same index, shifting attack
        // frames by 3 pixels toward the walking direction.
        this.enemyOffsetX = new int[] { 0, 0, 0, 0, 0, 3, 0, 3, 0, 0, 0, 0, 0, -3, 0, -3 };
        this.storojDeadRects = new int[][] { { 0, 0, 52, 17 }, { 0, 17, 52, 17 } };
        this.soldierDeadRects = new int[][] { { 0, 0, 44, 15 }, { 0, 15, 44, 15 } };
        this.egyptManDeadRects = new int[][] { { 0, 0, 21, 11 }, { 0, 11, 21, 11 } };
        this.enemyDeadRects = this.storojDeadRects;
        this.kotRects = new int[][] { { 14, 4, 16, 12 }, { 0, 4, 14, 12 }, { 31, 4, 15, 12 }, { 0, 4, 14, 12 }, { 46, 2, 15, 14 }, { 61, 0, 18, 16 }, { 46, 2, 15, 14 }, { 61, 0, 18, 16 }, { 14, 20, 16, 12 }, { 0, 20, 14, 12 }, { 30, 20, 16, 12 }, { 0, 20, 14, 12 }, { 46, 18, 15, 14 }, { 61, 16, 18, 16 }, { 46, 18, 15, 14 }, { 61, 16, 18, 16 } };
        this.mummyRects = new int[][] { { 0, 45, 32, 45 }, { 32, 45, 28, 45 }, { 60, 45, 25, 45 }, { 32, 45, 28, 45 }, { 86, 45, 22, 45 }, { 108, 45, 23, 45 }, { 86, 45, 22, 45 }, { 108, 45, 23, 45 }, { 0, 0, 32, 45 }, { 32, 0, 28, 45 }, { 60, 0, 27, 45 }, { 32, 0, 28, 45 }, { 86, 0, 22, 45 }, { 108, 0, 23, 45 }, { 86, 0, 22, 45 }, { 108, 0, 23, 45 } };
        // Order must match enemyType values, since checkCollisions indexes this array by type.
        this.spriteSets = new int[][][] { this.kotRects, this.storojRects, this.mummyRects };
        // Two frames each, indexed by shotPower: 0 plain shot, 1 ammo shot.
        this.fireRects = new int[][] { { 0, 0, 4, 4 }, { 4, 0, 4, 4 } };
        this.sFireRects = new int[][] { { 0, 0, 5, 5 }, { 5, 0, 5, 5 } };
        this.bonusRects = new int[][] { { 0, 0, 16, 16 }, { 0, 16, 16, 16 }, { 0, 32, 16, 16 }, { 0, 48, 16, 16 } };
        this.bonusIconRects = new int[][] { { 0, 0, 14, 14 }, { 0, 14, 14, 14 }, { 0, 28, 14, 14 }, { 0, 42, 14, 14 } };
        this.starRects = new int[][] { { 0, 0, 12, 16 }, { 12, 0, 13, 16 }, { 25, 0, 13, 16 } };
        this.hronoskafRects = new int[][] { { 0, 0, 31, 31 }, { 31, 0, 31, 31 }, { 0, 31, 31, 25 }, { 36, 31, 22, 25 } };
        final int[][] panelRects = { { 0, 0, 9, 9 }, { 1, 10, 8, 8 }, { 10, 0, 138, 34 } };
        this.horizontalDir = 4;
        this.verticalState = 4;
        this.playerX = 0;
        this.playerY = 0;
        this.facing = 0;
        this.animState = 0;
        this.playerVisible = true;
        this.onStair = false;
        this.jumpTimer = 0;
        this.fallSpeed = 0;
        this.speedBoost = 0;
        this.ammo = 0;
        this.freezeTimer = 0;
        // A new game and every restartLevel call start from this constructor value only through
        // resetLevel; continuing keeps the lives read by loadProgress.
        this.lives = 5;
        this.dead = false;
        this.targetXs = new short[] { 98, 32, 65, 65, 65, 65, 65 };
        this.targetYs = new short[] { 65, 65, 98, 32, 65, 98, 32 };
        this.shotX = new int[3];
        this.shotY = new int[3];
        this.shotDX = new int[3];
        this.shotPower = new int[3];
        // Size of the bullet pool; when all 30 are in flight, spawnBullet drops new bullets.
        this.bulletX = new int[30];
        this.bulletY = new int[30];
        this.bulletDir = new int[30];
        this.activeLock = -1;
        this.hronoskafX = -100;
        this.hronoskafY = -100;
        this.hronoskafFrame = 0;
        this.hronoskafVisible = true;
        this.hintTimer = -100;
        this.hintDuration = 0;
        this.hintIndex = -100;
        this.hintSide = 0;
        this.hintFrame = 0;
        this.paintTick = 0;
        this.sceneScript = new int[][][] { { { 25, 0, 0, 40, 0, 0 }, { 75, 0, 2, 40, 1, 1 }, { 125, 0, 4, 40, 1, 1 }, { 170, 0, 6, 40, 0, 0 }, { 230, 0, 8, 40, 1, 1 } }, { { 25, 0, 10, 20, 1, 0 }, { 45, 4, 0 }, { 65, 6, 0 }, { 76, 8, 0 }, { 80, 0, 12, 10, 0, 1 }, { 100, 0, 14, 0, 1, 0 }, { 116, 0, 16, 20, 0, 1 }, { 116, 2, 0 }, { 120, 6, 0 }, { 125, 6, 0 }, { 130, 5, 0 }, { 135, 7, 0 }, { 150, 0, 18, 20, 1, 0 }, { 155, 2, 0 }, { 156, 0, 20, 20, 0, 1 }, { 157, 6, 0 }, { 161, 14, 0 }, { 165, 5, 0 }, { 168, 7, 0 }, { 171, 15, 0 }, { 172, 0, 22, 20, 1, 0 }, { 180, 17, 0 }, { 185, 16, 0 }, { 190, 17, 0 } }, { { 20, 14, 0 }, { 20, 15, 2 }, { 20, 17, 2 }, { 25, 16, 0 }, { 35, 17, 0 }, { 45, 16, 0 }, { 75, 12, 0 }, { 81, 4, 0 }, { 85, 6, 0 }, { 105, 13, 2 }, { 120, 0, 24, 29, 3, 1 }, { 150, 0, 26, 29, 5, 1 }, { 180, 0, 28, 29, 5, 1 }, { 210, 0, 30, 29, 3, 1 }, { 240, 0, 32, 29, 5, 1 }, { 270, 0, 34, 29, 1, 0 }, { 360, 0, 36, 29, 5, 1 }, { 390, 0, 38, 29, 5, 1 }, { 420, 0, 40, 29, 3, 1 }, { 450, 0, 42, 29, 3, 1 }, { 480, 0, 44, 29, 3, 1 }, { 540, 0, 46, 29, 4, 1 }, { 570, 0, 48, 29, 4, 1 }, { 600, 0, 50, 29, 1, 0 }, { 630, 0, 52, 29, 1, 0 }, { 660, 0, 54, 29, 4, 1 }, { 690, 0, 56, 29, 4, 1 }, { 720, 0, 58, 29, 0, 0 }, { 750, 0, 60, 29, 0, 0 }, { 780, 0, 62, 29, 0, 0 }, { 810, 0, 64, 29, 0, 0 }, { 840, 0, 66, 29, 3, 1 }, { 870, 0, 68, 29, 3, 1 }, { 900, 0, 70, 29, 3, 1 }, { 930, 15, 0 }, { 930, 15, 1 }, { 930, 15, 3 }, { 930, 17, 1 }, { 930, 8, 0 }, { 960, 0, 72, 29, 0, 0 }, { 990, 0, 74, 29, 0, 0 }, { 1020, 0, 76, 29, 1, 1 }, { 1080, 0, 78, 29, 0, 0 }, { 1110, 0, 80, 29, 0, 0 } }, { { 20, 11, 1 }, { 25, 0, 82, 39, 2, 1 }, { 75, 0, 84, 39, 2, 1 }, { 125, 0, 86, 39, 0, 0 }, { 170, 0, 88, 39, 2, 1 }, { 230, 0, 90, 39, 1, 0 }, { 270, 0, 92, 39, 2, 1 }, { 300, 5, 1 }, { 305, 7, 1 }, { 308, 15, 1 }, { 320, 5, 0 }, { 335, 7, 0 }, { 330, 4, 0 }, { 332, 15, 0 }, { 340, 6, 0 }, { 342, 14, 0 }, { 350, 17, 0 }, { 360, 16, 0 }, { 370, 17, 0 } }, { { 20, 14, 0 }, { 20, 15, 0 }, { 20, 17, 0 }, { 25, 16, 0 }, { 35, 17, 0 }, { 45, 16, 0 }, { 75, 13, 2 }, { 105, 13, 0 }, { 115, 0, 94, 39, 1, 0 }, { 155, 0, 96, 39, 0, 0 }, { 195, 0, 98, 39, 1, 0 }, { 235, 0, 100, 39, 0, 0 }, { 275, 0, 102, 39, 7, 1 }, { 315, 0, 104, 39, 1, 0 }, { 355, 0, 106, 39, 0, 0 }, { 395, 0, 108, 39, 0, 0 }, { 435, 0, 110, 39, 7, 1 }, { 460, 15, 2 }, { 460, 15, 0 }, { 460, 15, 1 }, { 480, 12, 0 }, { 490, 0, 112, 39, 2, 0 }, { 530, 0, 114, 39, 2, 0 }, { 570, 0, 116, 39, 2, 0 } }, { { 25, 0, 118, 39, 2, 1 }, { 65, 0, 120, 39, 1, 0 }, { 105, 0, 122, 39, 2, 1 }, { 145, 0, 124, 39, 2, 1 }, { 185, 0, 126, 39, 0, 0 }, { 225, 0, 128, 39, 2, 1 }, { 265, 0, 130, 39, 0, 0 }, { 305, 0, 132, 39, 1, 0 }, { 345, 0, 134, 39, 1, 0 }, { 385, 0, 136, 39, 0, 0 }, { 425, 0, 138, 39, 2, 1 }, { 465, 0, 140, 39, 0, 0 }, { 505, 0, 142, 39, 2, 1 }, { 545, 0, 144, 39, 2, 1 }, { 585, 0, 146, 39, 2, 1 }, { 625, 0, 148, 39, 2, 1 }, { 665, 0, 150, 39, 2, 1 }, { 705, 0, 152, 39, 2, 1 }, { 745, 0, 154, 39, 2, 1 }, { 785, 0, 156, 39, 1, 0 }, { 825, 0, 158, 39, 2, 1 }, { 845, 0, 160, 39, 2, 1 } }, { { 25, 0, 162, 39, 7, 0 }, { 65, 0, 164, 39, 6, 1 }, { 84, 15, 2 }, { 104, 10, 0 }, { 105, 0, 166, 39, 0, 0 }, { 145, 0, 168, 39, 1, 0 }, { 185, 0, 170, 39, 6, 1 }, { 225, 0, 172, 39, 6, 1 }, { 265, 0, 174, 39, 1, 0 }, { 305, 0, 176, 39, 6, 1 }, { 345, 0, 178, 39, 1, 0 }, { 385, 0, 180, 39, 1, 0 }, { 425, 0, 182, 39, 0, 0 } } };
        this.sceneLengths = new int[] { 300, 220, 1180, 420, 640, 950, 480 };
        this.sceneId = 0;
        this.inScene = false;
        // Example: scene 0 has one actor 40 pixels right of the player, kind 0 (kostya), visible
        // from the start and facing left (facing 1).
        this.sceneActors = new int[][][] { { { 40, 0, 0, 1, 1 } }, { { 30, 0, 1, 1, 0 } }, { { 65, 0, 3, 1, 1 }, { 45, 0, 4, 1, 1 }, { 0, 0, 0, 1, 0 }, { 85, 0, 5, 1, 1 } }, { { -30, 0, 1, 1, 0 }, { 25, 0, 2, 1, 1 } }, { { -30, 0, 0, 1, 0 }, { 25, 0, 9, 1, 1 }, { 10, 0, 1, 0, 0 } }, { { 30, 0, 0, 1, 1 }, { 60, 0, 1, 1, 1 } }, { { 30, 0, 1, 1, 1 }, { 45, 0, 6, 1, 1 }, { -45, 0, 7, 1, 1 } } };
        this.loadingFrame = 1;
        this.panPending = false;
        this.debugOn = false;
        this.gameOverTick = 0;
        this.shotTimer = 0;
        this.hitCooldown = 0;
        this.starPhase = 0;
        this.climbDir = 0;
        GameEngine.midlet = owner;
        this.setFullScreenMode(true);
        loadSettings();
        this.loadProgress();
        this.loadImages();
        final Thread thread = new Thread(this);
        thread.start();
        MenuScreen.game = this;
    }
    
    /**
     * With newGame, marks the map stale and restarts from level 1 through resetLevel. Otherwise it
     * resumes: tilesStale false makes loadLevel reuse existing tiles and objects and skip
     * applyLevelEffects; when no map exists yet, restartLevel instead turns the levelNumber
     * restored by loadProgress (saved value minus one) back into the saved level.
     */
    public final void setSuspended(final boolean newGame) {
        if (newGame) {
            GameEngine.tilesStale = true;
            GameEngine.loading = true;
            this.resetLevel();
            return;
        }
        GameEngine.loading = true;
        GameEngine.tilesStale = false;
        this.paintTick = 0;
        if (GameEngine.tiles != null) {
            GameEngine.midlet.startThread();
        }
        else {
            this.restartLevel();
        }
        GameEngine.gameState = 1;
    }
    
    /**
     * levelNumber 0 here becomes 1 inside restartLevel.
     */
    public final void resetLevel() {
        GameEngine.levelNumber = 0;
        this.sceneId = 0;
        this.lives = 5;
        this.dead = false;
        this.inScene = false;
        this.ammo = 0;
        this.gameOverTick = 0;
        this.restartLevel();
    }
    
    /**
     * Per-level setup done only for freshly loaded levels: starts the opening scene of levels 1, 3
     * and 7 and sets levelTier for the hint phrases. hronoskafFrame defaults to 3; level 2 starts
     * it at 0 so scene 1 can step it up to 3.
     */
    private void applyLevelEffects() {
        GameEngine.levelActive = true;
        this.hronoskafFrame = 3;
        this.viewOffsetY = -16;
        switch (GameEngine.levelNumber) {
            case 1: {
                this.startScene(0);
                GameEngine.levelTier = 0;
                return;
            }
            case 2: {
                this.hronoskafFrame = 0;
                GameEngine.levelTier = 0;
                return;
            }
            case 3: {
                this.startScene(2);
                GameEngine.levelTier = 1;
                return;
            }
            case 4:
            case 5:
            case 6: {
                GameEngine.levelTier = 1;
                return;
            }
            case 7: {
                this.startScene(4);
                // Level 7 starts with the player facing left.
                this.facing = 1;
                GameEngine.levelTier = 2;
                return;
            }
            case 8:
            case 9:
            case 10: {
                GameEngine.levelTier = 2;
                return;
            }
            case 11:
            case 12: {
                GameEngine.levelTier = 3;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Advances to the next level and saves progress first, so the stored levelNumber is the level
     * being entered. Every per-level array is set to null for loadLevelData to reallocate; callers
     * set loading first, so drawGame and updateCamera never touch the nulled arrays before the
     * new level is in.
     */
    private final void restartLevel() {
        ++GameEngine.levelNumber;
        this.saveProgress();
        this.activeLock = -1;
        this.animState = 0;
        this.fallSpeed = 0;
        this.jumpTimer = 0;
        this.speedBoost = 0;
        this.freezeTimer = 0;
        this.facing = 0;
        this.playerVisible = true;
        this.onStair = false;
        // Hint timer value at restart; loadLevel sets it to -100 again.
        this.hintTimer = 30;
        // Frees every shot and bullet slot so nothing carries over into the next level.
        for (int i = 0; i < this.shotX.length; ++i) {
            this.shotX[i] = -100;
        }
        for (int j = 0; j < this.bulletX.length; ++j) {
            this.bulletX[j] = -100;
        }
        this.hronoskafX = -100;
        this.hronoskafY = -100;
        this.hronoskafVisible = true;
        this.exitX = null;
        this.exitY = null;
        this.pushkaX = null;
        this.pushkaY = null;
        this.pushkaDir = null;
        this.pushkaTimer = null;
        this.prUpX = null;
        this.prUpY = null;
        this.prUpBounce = null;
        this.prUpDir = null;
        this.prDownX = null;
        this.prDownY = null;
        this.prDownBounce = null;
        this.prDownDir = null;
        this.laserStartX = null;
        this.laserStartY = null;
        this.laserX1 = null;
        this.laserY1 = null;
        this.laserX2 = null;
        this.laserY2 = null;
        this.laserOn = null;
        this.laserTimer = null;
        this.sLaserStartX = null;
        this.sLaserStartY = null;
        this.sLaserX1 = null;
        this.sLaserY1 = null;
        this.sLaserX2 = null;
        this.sLaserY2 = null;
        this.sLaserOn = null;
        this.sLaserTimer = null;
        this.hammerX = null;
        this.hammerY = null;
        this.lockX = null;
        this.lockY = null;
        this.lockState = null;
        this.lockHeight = null;
        this.enemyX = null;
        this.enemyY = null;
        this.enemyRangeL = null;
        this.enemyStartY = null;
        this.enemyRangeR = null;
        this.enemyExtra = null;
        this.enemyType = null;
        this.enemyDir = null;
        this.enemyFrame = null;
        this.enemyTimer = null;
        this.enemyHit = null;
        this.enemyHp = null;
        this.flierX = null;
        this.flierY = null;
        this.flierMinX = null;
        this.flierMinY = null;
        this.flierMaxX = null;
        this.flierSkipB = null;
        this.flierSkipA = null;
        this.flierMaxY = null;
        this.flierStartMaxX = null;
        this.flierStartMaxY = null;
        this.flierSpeedX = null;
        this.flierSpeedY = null;
        this.flierHealth = null;
        this.flierFrame = null;
        this.bonusX = null;
        this.bonusY = null;
        this.bonusType = null;
        this.paintTick = 0;
        GameEngine.midlet.startThread();
        GameEngine.gameState = 1;
    }
    
    /**
     * Game logic runs here, one tick per paint: updateCamera moves the player and camera before
     * drawGame draws, so each frame shows the updated positions. paintTick only counts frames
     * drawn while not loading.
     */
    public final void paint(final Graphics graphics) {
        switch (GameEngine.gameState) {
            case 0: {
                MenuScreen.drawScreen(graphics);
                break;
            }
            case 1: {
                this.updateCamera();
                this.drawGame(graphics);
                break;
            }
            default: {
                break;
            }
        }
        if (!GameEngine.loading) {
            ++this.paintTick;
        }
    }
    
    /**
     * Draws the decimal digits of value from numberFont, an 8-pixel-wide, 10-pixel-high glyph
     * strip with digit d at x = d*8, by clipping to one glyph cell and shifting the strip left.
     * For 27, '2' is clipped to x..x+8 with the strip drawn 16 pixels left of x, and '7' is
     * clipped to x+8..x+16 with the strip drawn at x - 56 + 8.
     */
    public static final void drawNumber(final Graphics graphics, final int x, final int y, final int value) {
        final String string = "" + value;
        final byte[] bytes = string.getBytes();
        final int length = string.length();
        for (int i = 0; i <= length - 1; ++i) {
            graphics.setClip(x + (i << 3), y, 8, 10);
            graphics.drawImage(GameEngine.numberFont, x - (bytes[i] - 48 << 3) + (i << 3), y, 0);
        }
        // Restores the clip to the full 130-pixel screen for later drawing.
        graphics.setClip(0, 0, 130, 130);
    }
    
    /**
     * Canvas callback when the canvas leaves the screen; all sounds are stopped through SoundPlayer.
     */
    public final void hideNotify() {
        SoundPlayer.stopAll();
    }
    
    /**
     * Canvas callback when the canvas returns. A game in progress is sent back to the menu with
     * menu images reloaded. A lock that was opening is finished at once: height 1, state open,
     * camera recentred on the player four tiles in from the top-left and the view fully redrawn
     * into buffer A.
     */
    public final void showNotify() {
        if (GameEngine.gameState == 1) {
            this.loadImages();
            GameEngine.gameState = 0;
            this.paintTick = 0;
        }
        if (this.activeLock != -1) {
            this.panPending = false;
            if (this.activeLock >= 0) {
                this.lockHeight[this.activeLock] = 1;
                this.lockState[this.activeLock] = 2;
            }
            GameEngine.currentBuffer = GameEngine.bufferImageA;
            this.bufferIndex = 0;
            // Places the player about four tiles from the view's left and top edges; for example
            // playerX 200 is column 12, giving scrollX 8.
            GameEngine.scrollX = (this.playerX >> 4) - 4;
            GameEngine.scrollY = (this.playerY >> 4) - 4;
            if (GameEngine.scrollX < 0) {
                GameEngine.scrollX = 0;
            }
            else if (GameEngine.scrollX > 116) {
                GameEngine.scrollX = 116;
            }
            if (GameEngine.scrollY < 0) {
                GameEngine.scrollY = 0;
            }
            else if (GameEngine.scrollY > 5) {
                GameEngine.scrollY = 5;
            }
            this.redrawView();
            this.activeLock = -1;
        }
    }
    
    /**
     * Creates one actor per row of sceneActors, placed relative to the player's current position,
     * all standing still (dir 4), and resets the scene clock. Actors are placed again at tick 18
     * by drawScene, after the camera has been moved.
     */
    private void startScene(final int sceneId) {
        this.inScene = true;
        this.sceneId = sceneId;
        final int length = this.sceneActors[this.sceneId].length;
        this.actorX = new int[length];
        this.actorY = new int[length];
        this.actorKind = new int[length];
        this.actorActive = new boolean[length];
        this.actorFrame = new int[length];
        this.actorDir = new int[length];
        for (int i = 0; i < length; ++i) {
            this.actorX[i] = this.playerX + this.sceneActors[sceneId][i][0];
            this.actorY[i] = this.playerY + this.sceneActors[sceneId][i][1];
            this.actorKind[i] = this.sceneActors[sceneId][i][2];
            this.actorActive[i] = (this.sceneActors[sceneId][i][3] == 1);
            this.actorFrame[i] = this.sceneActors[sceneId][i][4];
            this.actorDir[i] = 4;
        }
        this.actorAnimRow = 0;
        this.actorAnimFrame = 0;
        this.sceneTick = 0;
    }
    
    /**
     * Applies one scripted step: 2 and 4 make the player walk left or right, 6 stops the player; 3
     * and 5 make an actor walk left or right and 7 stops the walk animation; 8 and 10 turn the
     * player; 9 and 11 turn an actor to face left; 12 and 14 show or hide the player; 13 and 15
     * show or hide an actor; 16 and 17 show or hide the hronoskaf. Walk actions for actors also
     * switch the shared actorAnimRow.
     */
    private void runSceneAction(final int action, final int actor) {
        switch (action) {
            case 2: {
                this.facing = 1;
                this.horizontalDir = 0;
                this.setPlayerState(1);
                return;
            }
            case 3: {
                this.actorAnimRow = 1;
                this.actorFrame[actor] = 1;
                this.actorDir[actor] = 0;
                return;
            }
            case 4: {
                this.facing = 0;
                this.horizontalDir = 1;
                this.setPlayerState(1);
                return;
            }
            case 5: {
                this.actorAnimRow = 1;
                this.actorFrame[actor] = 0;
                this.actorDir[actor] = 1;
                return;
            }
            case 6: {
                this.horizontalDir = 4;
                this.setPlayerState(0);
                return;
            }
            case 7: {
                this.actorAnimRow = 0;
                this.actorDir[actor] = 4;
                return;
            }
            case 8: {
                this.facing = 1;
                return;
            }
            case 9: {
                this.actorFrame[actor] = 1;
                return;
            }
            case 10: {
                this.facing = 0;
                return;
            }
            case 11: {
                this.actorFrame[actor] = 1;
                return;
            }
            case 12: {
                this.playerVisible = true;
                return;
            }
            case 13: {
                this.actorActive[actor] = true;
                return;
            }
            case 14: {
                this.playerVisible = false;
                return;
            }
            case 15: {
                this.actorActive[actor] = false;
                return;
            }
            case 16: {
                this.hronoskafVisible = true;
                return;
            }
            case 17: {
                this.hronoskafVisible = false;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * One scene tick: the clock advances, then actors move, before drawScene reads sceneTick.
     */
    private void tickScene() {
        ++this.sceneTick;
        this.moveScene();
    }
    
    /**
     * The shared animation frame loops over twice the current row's frame count, so every actor
     * animates in step. Each actor's y follows the player's, and walking actors move by moveSpeed
     * per tick.
     */
    private void moveScene() {
        if (this.actorAnimFrame < (GameEngine.animTable[this.actorAnimRow][1] << 1) - 1) {
            ++this.actorAnimFrame;
        }
        else {
            this.actorAnimFrame = 0;
        }
        for (int i = 0; i < this.sceneActors[this.sceneId].length; ++i) {
            this.actorY[i] = this.playerY;
            switch (this.actorDir[i]) {
                case 0: {
                    this.actorX[i] -= GameEngine.moveSpeed;
                    break;
                }
                case 1: {
                    this.actorX[i] += GameEngine.moveSpeed;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * A scene has three phases by sceneTick: up to 20 and from length-20 it shows a black
     * transition screen, in between it draws letterbox bars, fires script events and draws actors
     * over the running game.
     */
    private void drawScene(final Graphics graphics) {
        if (this.sceneTick >= 20 && this.sceneTick <= this.sceneLengths[this.sceneId] - 20) {
            // letterbox bars around the cutscene
            graphics.fillRect(0, 0, 130, 25);
            graphics.fillRect(0, 105, 130, 25);
            // In scene 6, between ticks 66 and 84, a 2-pixel blue line is drawn from the last
            // enemy's position to actor 1, 25 pixels above the enemy's feet.
            if (this.sceneId == 6 && this.sceneTick > 65 && this.sceneTick < 85) {
                graphics.setColor(255);
                graphics.fillRect(this.screenX(this.enemyX[this.enemyX.length - 1]), this.screenY(this.enemyY[this.enemyY.length - 1]) - 25, this.actorX[1] - this.enemyX[this.enemyX.length - 1], 2);
            }
            // Every script row stamped with this exact tick fires now; rows are not consumed, so a
            // tick is only reached once because sceneTick only grows or jumps forward.
            for (int j = 0; j < this.sceneScript[this.sceneId].length; ++j) {
                if (this.sceneTick == this.sceneScript[this.sceneId][j][0]) {
                    if (this.sceneScript[this.sceneId][j][1] == 0) {
                        this.startHint(this.sceneScript[this.sceneId][j][2], this.sceneScript[this.sceneId][j][5], this.sceneScript[this.sceneId][j][3], this.sceneScript[this.sceneId][j][4]);
                    }
                    else {
                        this.runSceneAction(this.sceneScript[this.sceneId][j][1], this.sceneScript[this.sceneId][j][2]);
                    }
                }
            }
            // In scene 1 the hronoskaf sprite steps one frame at ticks 100, 110 and 120, from
            // frame 0 up to the last frame 3.
            if ((this.sceneTick == 100 || this.sceneTick == 110 || this.sceneTick == 120) && this.hronoskafFrame < this.hronoskafRects.length - 1 && this.sceneId == 1) {
                ++this.hronoskafFrame;
            }
            // Actors and the on-screen key label appear only strictly inside the scene's middle
            // phase.
            if (this.sceneTick > 20 && this.sceneTick < this.sceneLengths[this.sceneId] - 20) {
                MenuScreen.drawSoftKeys(graphics, "\u041f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c", "");
                for (int k = 0; k < this.sceneActors[this.sceneId].length; ++k) {
                    if (this.actorActive[k]) {
                        switch (this.actorKind[k]) {
                            case 0: {
                                // Actor frames use the same index formula as the player: facing
                                // half (actorFrame << 4), plus the row's first frame, plus the
                                // shared animation frame halved.
                                drawSprite(graphics, GameEngine.kostyaImage, GameEngine.frameRects[(this.actorFrame[k] << 4) + GameEngine.animTable[this.actorAnimRow][0] + (this.actorAnimFrame >> 1)], this.screenX(this.actorX[k]), this.screenY(this.actorY[k]), 36);
                                break;
                            }
                            case 1: {
                                drawSprite(graphics, GameEngine.stasImage, GameEngine.frameRects[(this.actorFrame[k] << 4) + GameEngine.animTable[this.actorAnimRow][0] + (this.actorAnimFrame >> 1)], this.screenX(this.actorX[k]), this.screenY(this.actorY[k]), 36);
                                break;
                            }
                            case 2: {
                                drawSprite(graphics, GameEngine.shidlaImage, GameEngine.frameRectsC[(this.actorFrame[k] << 4) + GameEngine.animTable[this.actorAnimRow][0] + (this.actorAnimFrame >> 1)], this.screenX(this.actorX[k]), this.screenY(this.actorY[k]), 36);
                                break;
                            }
                            case 3: {
                                drawSprite(graphics, GameEngine.kubatayImage, this.kubatayRects[0], this.screenX(this.actorX[k]), this.screenY(this.actorY[k]), 36);
                                break;
                            }
                            case 4: {
                                drawSprite(graphics, GameEngine.ainaImage, this.ainaRects[0], this.screenX(this.actorX[k]), this.screenY(this.actorY[k]), 36);
                                break;
                            }
                            case 5: {
                                drawSprite(graphics, GameEngine.smolyaninImage, this.smolyaninRects[0], this.screenX(this.actorX[k]), this.screenY(this.actorY[k]), 36);
                                break;
                            }
                            case 6: {
                                drawSprite(graphics, GameEngine.mamaImage, this.mamaRects[1], this.screenX(this.actorX[k]), this.screenY(this.actorY[k]), 36);
                                break;
                            }
                            case 7: {
                                // Kind 7 ignores the actor's own position and draws the mummy at
                                // the last entry of the enemy arrays.
                                drawSprite(graphics, GameEngine.mummyImage, this.mummyRects[0], this.screenX(this.enemyX[this.enemyX.length - 1]), this.screenY(this.enemyY[this.enemyY.length - 1]), 33);
                                break;
                            }
                            case 9: {
                                drawSprite(graphics, GameEngine.enemyImage, this.egyptManRects[8], this.screenX(this.actorX[k]), this.screenY(this.actorY[k]), 36);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
            return;
        }
        // Transition phase: a black screen with the background image centred vertically.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
        graphics.drawImage(GameEngine.backgroundImage, 0, 65, 6);
        if (this.sceneId == 6 && this.sceneTick > 20) {
            GameEngine.textBlack14.draw(graphics, "\u041a\u041e\u041d\u0415\u0426", 60, 115, 33);
        }
        if (this.sceneTick == 10) {
            // At tick 10 the vertical view offset moves so the player's feet sit at screen y 81;
            // for example a player drawn at y 60 makes the offset grow by 21.
            this.viewOffsetY -= this.screenY(this.playerY) - 81;
        }
        // Ten ticks before the end the offset returns to its resting -16.
        if (this.sceneTick == this.sceneLengths[this.sceneId] - 10) {
            this.viewOffsetY = -16;
        }
        // Tick 18, after the camera move, re-places actors around the player; on levels 2 and 6
        // the player is first moved 16 pixels right of the first exit, so those closing scenes
        // start at the exit.
        if (this.sceneTick == 18) {
            for (int i = 0; i < this.actorX.length; ++i) {
                if (GameEngine.levelNumber == 2 || GameEngine.levelNumber == 6) {
                    this.playerX = this.exitX[0] + 16;
                }
                this.actorX[i] = this.playerX + this.sceneActors[this.sceneId][i][0];
                this.actorY[i] = this.playerY + this.sceneActors[this.sceneId][i][1];
            }
        }
        // After the last tick the scene ends. Scenes 1, 3 and 5, the closing scenes of levels 2, 6
        // and 10, load the next level; scene 6, started when the mummy is killed, saves
        // levelNumber 0 and returns to the menu.
        if (this.sceneTick > this.sceneLengths[this.sceneId]) {
            this.inScene = false;
            this.playerVisible = true;
            if ((this.sceneId == 1 || this.sceneId == 3 || this.sceneId == 5) && !GameEngine.loading) {
                GameEngine.loading = true;
                this.restartLevel();
            }
            if (this.sceneId == 6) {
                MenuScreen.selection = 1;
                this.paintTick = 0;
                this.loadImages();
                GameEngine.levelNumber = 0;
                GameEngine.levelActive = false;
                this.saveProgress();
                GameEngine.gameState = 0;
            }
        }
    }
    
    /**
     * Drawn only on the levels drawGame selects and only while hronoskafVisible; the sprite's
     * bottom-left corner sits at hronoskafX, hronoskafY.
     */
    private void drawHronoskaf(final Graphics graphics) {
        if (!this.hronoskafVisible) {
            return;
        }
        drawSprite(graphics, GameEngine.hronoskafImage, this.hronoskafRects[this.hronoskafFrame], this.screenX(this.hronoskafX), this.screenY(this.hronoskafY), 36);
    }
    
    /**
     * Cycles 1, 2, 3, 1 so the loading text shows one to three dots on successive frames.
     */
    public final void nextLoadingFrame() {
        if (this.loadingFrame < 3) {
            ++this.loadingFrame;
            return;
        }
        this.loadingFrame = 1;
    }
    
    public final void drawLoading(final Graphics graphics) {
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
        graphics.drawImage(GameEngine.backgroundImage, 0, 65, 6);
        switch (this.loadingFrame) {
            case 1: {
                GameEngine.textBlack14.draw(graphics, "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430.  ", 40, 95, 0);
                return;
            }
            case 2: {
                GameEngine.textBlack14.draw(graphics, "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430.. ", 40, 95, 0);
                return;
            }
            case 3: {
                GameEngine.textBlack14.draw(graphics, "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", 40, 95, 0);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private void tryHint(final int group) {
        if (this.hintTimer == -100 && !this.dead) {
            this.hintDuration = 30;
            this.hintIndex = (group << 3) + (randomInt(0, 7) >> 1 << 1);
            this.hintTimer = 0;
        }
    }
    
    /**
     * Scripted counterpart of tryHint used by scenes: it sets every hint field at once but, like
     * tryHint, does nothing while another hint is showing.
     */
    private void startHint(final int hintIndex, final int hintSide, final int hintDuration, final int hintFrame) {
        if (this.hintTimer != -100) {
            return;
        }
        this.hintDuration = hintDuration;
        this.hintIndex = hintIndex;
        this.hintSide = hintSide;
        this.hintTimer = 0;
        this.hintFrame = hintFrame;
    }
    
    /**
     * Outside scenes, chooses the hint panel side with a 5-pixel dead band around hintSwitchY
     * (72): a player drawn at y 80 moves the panel to the top, at y 60 to the bottom, and between
     * 67 and 77 the side is left alone. It then advances the hint timer and ends the hint once it
     * reaches hintDuration.
     */
    private void updateHint() {
        if (!this.inScene) {
            if (this.screenY(this.playerY) > GameEngine.hintSwitchY + 5) {
                this.hintSide = 0;
            }
            else if (this.screenY(this.playerY) < GameEngine.hintSwitchY - 5) {
                this.hintSide = 1;
            }
        }
        if (this.hintTimer >= 0) {
            if (this.hintTimer < this.hintDuration) {
                ++this.hintTimer;
                return;
            }
            this.hintTimer = -100;
        }
    }
    
    /**
     * Draws the hint window with two text lines while a hint is active and nothing is loading or
     * dead. Side 0 puts the window top-right with lines at y 7 and 22; side 1 puts it bottom-left
     * with lines bottom-anchored at y 110 and 123. Outside scenes the lines come from phraseTable
     * for the current levelTier; in scenes they come from scriptStrings and a portrait from
     * hudRects is drawn beside them.
     */
    private void drawHint(final Graphics graphics) {
        if (this.hintTimer != -100 && !this.dead && !GameEngine.loading) {
            if (this.hintSide == 0) {
                drawImage(graphics, GameEngine.frazWindowImage, 130, 3, 24);
                if (!this.inScene) {
                    GameEngine.textBlack10.draw(graphics, Midlet.phrases[GameEngine.levelTier][this.hintIndex], 7, 7, 0);
                    GameEngine.textBlack10.draw(graphics, Midlet.phrases[GameEngine.levelTier][this.hintIndex + 1], 7, 22, 0);
                    return;
                }
                drawSprite(graphics, GameEngine.iconsImage, GameEngine.hudRects[this.hintFrame], 0, 32, 0);
                GameEngine.textBlack10.draw(graphics, Midlet.scripts[this.hintIndex], 7, 7, 0);
                GameEngine.textBlack10.draw(graphics, Midlet.scripts[this.hintIndex + 1], 7, 22, 0);
                return;
            }
            drawImage(graphics, GameEngine.frazWindowImage, 0, 127, 36);
            if (!this.inScene) {
                GameEngine.textBlack10.draw(graphics, Midlet.phrases[GameEngine.levelTier][this.hintIndex + 1], 10, 123, 36);
                GameEngine.textBlack10.draw(graphics, Midlet.phrases[GameEngine.levelTier][this.hintIndex], 10, 110, 36);
                return;
            }
            GameEngine.textBlack10.draw(graphics, Midlet.scripts[this.hintIndex + 1], 10, 123, 36);
            GameEngine.textBlack10.draw(graphics, Midlet.scripts[this.hintIndex], 10, 110, 36);
            drawSprite(graphics, GameEngine.iconsImage, GameEngine.hudRects[this.hintFrame], 130, 98, 40);
        }
    }
    
    /**
     * Updates the player and camera. In normal play it runs player physics and then eases the
     * camera; during a lock sequence it pans the camera 12 pixels per tick toward the lock
     * (activeLock ≥ 0) or back to the player (-2), and player movement stops. Nothing moves while
     * loading or after death.
     */
    private void updateCamera() {
        if (GameEngine.loading) {
            return;
        }
        if (!this.dead) {
            if (this.activeLock == -1) {
                this.updatePlayer();
                this.applyKeyHeld();
                return;
            }
            if (this.activeLock == -2) {
                this.panPending = true;
                this.steerX(this.playerX, 12);
                this.steerY(this.playerY, 12);
                return;
            }
            this.panPending = true;
            this.steerX(this.lockX[this.activeLock], 12);
            this.steerY(this.lockY[this.activeLock], 12);
        }
    }
    
    /**
     * Pans horizontally until the target's screen x is within 55..75, then clears panPending to
     * signal arrival; scrollLeft with a negative step moves the view content right.
     */
    private void steerX(final int x, final int step) {
        if (this.screenX(x) < 55) {
            this.scrollLeft(-step);
            return;
        }
        if (this.screenX(x) > 75) {
            this.scrollRight(step);
            return;
        }
        this.panPending = false;
    }
    
    /**
     * Vertical counterpart of steerX with the same 55..75 window; reaching it does not clear
     * panPending, so horizontal arrival alone decides when a pan is finished.
     */
    private void steerY(final int y, final int step) {
        if (this.screenY(y) < 55) {
            this.scrollUp(-step);
            return;
        }
        if (this.screenY(y) > 75) {
            this.scrollDown(step);
        }
    }
    
    /**
     * One frame of play, in a fixed order: map, prUp/prDown elements, hammers and locks, enemy AI,
     * enemies and fliers, bonuses, hronoskaf, player, then the hazards that only move when not
     * frozen or opening a lock, bullets, status bar and overlays. Collisions run last, after
     * everything has moved and been drawn. Enemies and fliers are hidden during scenes.
     */
    private void drawGame(final Graphics graphics) {
        if (GameEngine.loading) {
            this.nextLoadingFrame();
            this.drawLoading(graphics);
            return;
        }
        this.drawBackground(graphics);
        this.drawPresses(graphics);
        this.drawLocks(graphics);
        // Enemy AI is paused by a freeze bonus and during a lock sequence; the freeze counter only
        // runs down on frames where the AI is skipped.
        if (this.freezeTimer <= 0 && this.activeLock == -1) {
            this.updateEnemyAI();
        }
        else {
            --this.freezeTimer;
        }
        if (!this.inScene) {
            this.drawEnemies(graphics);
            this.drawFliers(graphics);
        }
        this.drawBonuses(graphics);
        // The hronoskaf is drawn only on levels 2, 3, 6, 7 and 10.
        if (GameEngine.levelNumber == 2 || GameEngine.levelNumber == 3 || GameEngine.levelNumber == 6 || GameEngine.levelNumber == 7 || GameEngine.levelNumber == 10) {
            this.drawHronoskaf(graphics);
        }
        this.drawPlayer(graphics);
        // Shots, both laser kinds and cannons are updated and drawn in the same calls, so while
        // frozen they are not drawn at all; bullets already in flight stay visible but still.
        if (this.freezeTimer <= 0 && this.activeLock == -1) {
            this.updateShots(graphics);
            this.drawLasers(graphics);
            this.drawSLasers(graphics);
            this.updateBullets();
            this.moveBullets();
        }
        this.drawBullets(graphics);
        this.drawStatusBar(graphics);
        if (this.dead) {
            this.drawGameOver(graphics);
        }
        if (this.inScene) {
            this.tickScene();
            this.drawScene(graphics);
            // The on-screen key label is only offered while keyPressed will still accept the skip,
            // which is up to 21 ticks before the scene ends.
            if (this.sceneTick < this.sceneLengths[this.sceneId] - 21 && this.sceneTick > 20) {
                MenuScreen.drawSoftKeys(graphics, "\u041f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c", "");
            }
            else {
                MenuScreen.drawSoftKeys(graphics, "", "");
            }
        }
        // A scene ending above may have started a level load; the rest of the frame is skipped
        // then because the per-level arrays may already be cleared.
        if (GameEngine.loading) {
            return;
        }
        this.updateHint();
        this.drawHint(graphics);
        if (this.debugOn) {
            this.drawDebugInfo(graphics);
        }
        this.checkCollisions();
    }
    
    private void drawDebugInfo(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 60);
        graphics.setColor(-1);
        graphics.drawString("isOnStair : " + this.onStair, 3, 3, 0);
        graphics.drawString("hDirX : " + this.horizontalDir, 3, 25, 0);
        graphics.drawString("hX : " + this.playerX, 105, 3, 0);
        graphics.drawString("hY : " + this.playerY, 105, 25, 0);
    }
    
    /**
     * Shows the end-of-game text for 30 frames, then returns to the menu with levelNumber 0 saved,
     * so a later continue does not resume the lost level.
     */
    private void drawGameOver(final Graphics graphics) {
        if (this.gameOverTick < 30) {
            ++this.gameOverTick;
        }
        else {
            MenuScreen.selection = 1;
            this.loadImages();
            GameEngine.levelNumber = 0;
            GameEngine.levelActive = false;
            this.paintTick = 0;
            this.saveProgress();
            GameEngine.gameState = 0;
            this.paintTick = 0;
        }
        GameEngine.textBlack14.draw(graphics, "\u0418\u0433\u0440\u0430 \u043e\u043a\u043e\u043d\u0447\u0435\u043d\u0430!", 65, 65, 33);
    }
    
    /**
     * The character icon follows the same level groups as drawPlayer: hudRects[0] for levels 1, 3,
     * 5 and 11, hudRects[1] for 2, 4, 6 and 12, hudRects[2] for the rest. Hearts are stacked 4
     * pixels apart at x 25; ammo shows an icon and count at the right, and freeze and speed
     * bonuses show centred icons while active.
     */
    private void drawStatusBar(final Graphics graphics) {
        switch (GameEngine.levelNumber) {
            case 1:
            case 3:
            case 5:
            case 11: {
                drawSprite(graphics, GameEngine.iconsImage, GameEngine.hudRects[0], 3, 5, 0);
                break;
            }
            case 2:
            case 4:
            case 6:
            case 12: {
                drawSprite(graphics, GameEngine.iconsImage, GameEngine.hudRects[1], 3, 5, 0);
                break;
            }
            default: {
                drawSprite(graphics, GameEngine.iconsImage, GameEngine.hudRects[2], 3, 5, 0);
                break;
            }
        }
        for (int i = 0; i < this.lives; ++i) {
            graphics.drawImage(GameEngine.hartImage, 25, 3 + (i << 2), 0);
        }
        graphics.setColor(0);
        if (this.ammo > 0) {
            drawSprite(graphics, GameEngine.bonusesIconsImage, this.bonusIconRects[0], 130 - GameEngine.bonusesIconsImage.getWidth() - 20, 2, 0);
            drawNumber(graphics, 111, 3, this.ammo);
        }
        if (this.freezeTimer > 0) {
            drawSprite(graphics, GameEngine.bonusesIconsImage, this.bonusIconRects[1], 43, 2, 17);
        }
        if (this.speedBoost > 0) {
            drawSprite(graphics, GameEngine.bonusesIconsImage, this.bonusIconRects[3], 87, 2, 17);
        }
    }
    
    /**
     * Action-key handler: the first hammer overlapping the player's hit box starts opening its
     * lock, unless it is already open, and makes the camera pan to it; touching any hammer ends
     * the check there. Otherwise every overlapping bonus is collected, except a life bonus while
     * lives are full, and moved off the map to x -100.
     */
    private void handleAction() {
        for (int i = 0; i < this.hammerX.length; ++i) {
            if (rectsOverlap(this.playerX - (GameEngine.frameRects[0][2] >> 1), this.playerY - GameEngine.frameRects[0][3], this.playerX + (GameEngine.frameRects[0][2] >> 1), this.playerY, this.hammerX[i], this.hammerY[i], this.hammerX[i] + 16, this.hammerY[i] + 16)) {
                if (this.lockState[i] != 2) {
                    this.lockState[i] = 1;
                    this.activeLock = i;
                    this.tryHint(4);
                }
                return;
            }
        }
        for (int j = 0; j < this.bonusX.length; ++j) {
            if (rectsOverlap(this.playerX - (GameEngine.frameRects[0][2] >> 1), this.playerY - GameEngine.frameRects[0][3], this.playerX + (GameEngine.frameRects[0][2] >> 1), this.playerY, this.bonusX[j], this.bonusY[j], this.bonusX[j] + this.bonusRects[0][2], this.bonusY[j] + this.bonusRects[0][3]) && (this.bonusType[j] != 2 || this.lives != 5)) {
                this.bonusX[j] = -100;
                this.applyBonus(this.bonusType[j]);
                this.tryHint(5);
            }
        }
    }
    
    /**
     * Applies a bonus effect after a sound: 5 more ammo shots, 96 ticks of freeze, 2 lives up to
     * 5, or 256 ticks of speed. Freeze and speed are reset to their full value, not added.
     */
    private void applyBonus(final int type) {
        GameEngine.soundHit.play();
        switch (type) {
            case 0: {
                this.ammo += 5;
                return;
            }
            case 1: {
                this.freezeTimer = 96;
                return;
            }
            case 2: {
                this.lives += 2;
                if (this.lives > 5) {
                    this.lives = 5;
                    return;
                }
                break;
            }
            case 3: {
                this.speedBoost = 256;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Lowers an opening lock by one pixel per tick once the camera has arrived; the sound plays
     * only at heights 63, 62 and 61. At height 0 the lock is open and activeLock becomes -2 so the
     * camera pans back; when that pan arrives, activeLock returns to -1 and control comes back.
     * Opening takes 64 ticks, about 3.2 seconds.
     */
    private void updateLock(final int index) {
        if (this.lockState[index] == 1 && !this.panPending) {
            --this.lockHeight[index];
            if (this.lockHeight[index] > 60) {
                GameEngine.soundHit.play();
            }
        }
        if (this.lockHeight[index] <= 0 && this.lockState[index] == 1) {
            this.lockState[index] = 2;
            this.activeLock = -2;
            this.panPending = true;
        }
        if (!this.panPending && this.activeLock == -2) {
            this.activeLock = -1;
        }
    }
    
    /**
     * Runs updateLock for every lock each frame, then draws hammer i from column i*16 of
     * rubilnikiImage (row 0 while the lock is closed, row 12 once open) and lock i clipped to its
     * current height, so it appears to shrink. The glint over unused hammers is timed by the first
     * cannon's timer.
     */
    private void drawLocks(final Graphics graphics) {
        for (int i = 0; i < this.hammerX.length; ++i) {
            this.updateLock(i);
            if (this.lockState[i] != 2) {
                drawSprite(graphics, GameEngine.rubilnikiImage, new int[] { i << 4, 0, 16, 12 }, this.screenX(this.hammerX[i]), this.screenY(this.hammerY[i]), 0);
                if (this.pushkaTimer.length > 0 && this.pushkaTimer[0] < 5) {
                    graphics.drawImage(GameEngine.blikImage, this.screenX(this.hammerX[i]) + 8, this.screenY(this.hammerY[i]) - 3, 17);
                }
            }
            else {
                drawSprite(graphics, GameEngine.rubilnikiImage, new int[] { i << 4, 12, 16, 12 }, this.screenX(this.hammerX[i]), this.screenY(this.hammerY[i]), 0);
            }
            drawSprite(graphics, GameEngine.zamkiImage, new int[] { i << 4, 0, 16, this.lockHeight[i] }, this.screenX(this.lockX[i]), this.screenY(this.lockY[i]), 0);
        }
    }
    
    /**
     * Each element's travel ping-pongs between 0 and 64 one pixel per frame, even during a freeze.
     * prUp elements are clipped to a 16×64 window below their position and drawn raised by the
     * travel; prDown elements use a window above their position and are drawn lowered by it.
     */
    private void drawPresses(final Graphics graphics) {
        for (int i = 0; i < this.prUpX.length; ++i) {
            if (this.prUpBounce[i] == 64) {
                this.prUpDir[i] = 0;
            }
            if (this.prUpBounce[i] == 0) {
                this.prUpDir[i] = 1;
            }
            if (this.prUpDir[i] == 0) {
                --this.prUpBounce[i];
            }
            else {
                ++this.prUpBounce[i];
            }
            graphics.setClip(this.screenX(this.prUpX[i]), this.screenY(this.prUpY[i]), 16, 64);
            graphics.drawImage(GameEngine.prUpImage, this.screenX(this.prUpX[i]), this.screenY(this.prUpY[i]) - this.prUpBounce[i], 0);
        }
        for (int j = 0; j < this.prDownX.length; ++j) {
            if (this.prDownBounce[j] == 64) {
                this.prDownDir[j] = 0;
            }
            if (this.prDownBounce[j] == 0) {
                this.prDownDir[j] = 1;
            }
            if (this.prDownDir[j] == 0) {
                --this.prDownBounce[j];
            }
            else {
                ++this.prDownBounce[j];
            }
            graphics.setClip(this.screenX(this.prDownX[j]), this.screenY(this.prDownY[j]) - 64, 16, 64);
            graphics.drawImage(GameEngine.prDownImage, this.screenX(this.prDownX[j]), this.screenY(this.prDownY[j]) + this.prDownBounce[j], 36);
        }
    }
    
    /**
     * The laser's 81-tick cycle: on for timer values 41..80 (40 ticks), off for 0..40. Random
     * starting timers from loadLevelData keep lasers out of step.
     */
    private void updateLaser(final int index) {
        if (this.laserTimer[index] < 80) {
            ++this.laserTimer[index];
        }
        else {
            this.laserTimer[index] = 0;
        }
        if (this.laserTimer[index] > 40) {
            this.laserOn[index] = 1;
            return;
        }
        this.laserOn[index] = 0;
    }
    
    /**
     * Line colour depends on levelTier and levelNumber; each active segment is drawn twice, one
     * pixel apart vertically, for a 2-pixel line, which checkCollisions matches by extending the
     * box one pixel down.
     */
    private void drawLasers(final Graphics graphics) {
        if (GameEngine.levelTier != 2) {
            graphics.setColor(16711680);
        }
        else if (GameEngine.levelNumber != 11) {
            graphics.setColor(255);
        }
        else {
            graphics.setColor(65280);
        }
        for (int i = 0; i < this.laserX1.length; ++i) {
            this.updateLaser(i);
            if (this.laserOn[i] == 1) {
                graphics.drawLine(this.screenX(this.laserX1[i]), this.screenY(this.laserY1[i]), this.screenX(this.laserX2[i]), this.screenY(this.laserY2[i]));
                graphics.drawLine(this.screenX(this.laserX1[i]), this.screenY(this.laserY1[i]) + 1, this.screenX(this.laserX2[i]), this.screenY(this.laserY2[i]) + 1);
            }
        }
    }
    
    /**
     * The second laser kind's 61-tick cycle: on for timer values 31..60 (30 ticks), off for 0..30.
     */
    private void updateSLaser(final int index) {
        if (this.sLaserTimer[index] < 60) {
            ++this.sLaserTimer[index];
        }
        else {
            this.sLaserTimer[index] = 0;
        }
        if (this.sLaserTimer[index] > 30) {
            this.sLaserOn[index] = 1;
            return;
        }
        this.sLaserOn[index] = 0;
    }
    
    private void drawSLasers(final Graphics graphics) {
        if (GameEngine.levelTier != 2) {
            graphics.setColor(16711680);
        }
        else if (GameEngine.levelNumber != 11) {
            graphics.setColor(255);
        }
        else {
            graphics.setColor(65280);
        }
        // Each active segment is drawn twice, one pixel apart horizontally; checkCollisions
        // extends its box one pixel left to match.
        for (int i = 0; i < this.sLaserX1.length; ++i) {
            this.updateSLaser(i);
            if (this.sLaserOn[i] == 1) {
                graphics.drawLine(this.screenX(this.sLaserX1[i]), this.screenY(this.sLaserY1[i]), this.screenX(this.sLaserX2[i]), this.screenY(this.sLaserY2[i]));
                graphics.drawLine(this.screenX(this.sLaserX1[i]) - 1, this.screenY(this.sLaserY1[i]), this.screenX(this.sLaserX2[i]) - 1, this.screenY(this.sLaserY2[i]));
            }
        }
    }
    
    /**
     * Each cannon fires once per 31 ticks; its timer wraps to 0 when it fires, and a random start
     * staggers the cannons.
     */
    private void updateBullets() {
        for (int i = 0; i < this.pushkaX.length; ++i) {
            if (this.pushkaTimer[i] < 30) {
                ++this.pushkaTimer[i];
            }
            else {
                this.pushkaTimer[i] = 0;
                this.spawnBullet(i);
            }
        }
    }
    
    /**
     * Takes the first free pool slot; when all 30 are in use the bullet is dropped. Cannons do not
     * fire during scenes.
     */
    private void spawnBullet(final int cannon) {
        if (this.inScene) {
            return;
        }
        for (int i = 0; i < this.bulletX.length; ++i) {
            if (this.bulletX[i] == -100) {
                this.bulletX[i] = this.pushkaX[cannon];
                this.bulletY[i] = this.pushkaY[cannon];
                this.bulletDir[i] = this.pushkaDir[cannon];
                return;
            }
        }
    }
    
    /**
     * Live bullets move diagonally 6 pixels down and 6 sideways each tick while the point 6 pixels
     * ahead, down and to the side they move to, is free, and are freed on reaching a blocking tile
     * or falling below y 250.
     */
    private void moveBullets() {
        for (int i = 0; i < this.bulletX.length; ++i) {
            if (this.bulletX[i] != -100) {
                if (this.isSolidAt(this.bulletX[i] + (this.bulletDir[i] == 1 ? 6 : -6), this.bulletY[i] + 6, 1)) {
                    if (this.bulletDir[i] == 1) {
                        this.bulletX[i] += 6;
                        this.bulletY[i] += 6;
                    }
                    else {
                        this.bulletX[i] -= 6;
                        this.bulletY[i] += 6;
                    }
                }
                else {
                    this.bulletX[i] = -100;
                }
            }
            // This check also runs on free slots, which already hold -100.
            if (this.bulletY[i] > 250) {
                this.bulletX[i] = -100;
            }
        }
    }
    
    private void drawBullets(final Graphics graphics) {
        for (int i = 0; i < this.bulletX.length; ++i) {
            if (this.bulletX[i] != -100) {
                graphics.drawImage(GameEngine.pushkaFireImage, this.screenX(this.bulletX[i]), this.screenY(this.bulletY[i]), 0);
            }
        }
    }
    
    /**
     * Advances every live shot and draws it while the tile at its new position is free; a shot
     * that reaches a blocking or stair tile frees its slot. The refire counter also advances here,
     * so it pauses during a freeze.
     */
    private void updateShots(final Graphics graphics) {
        if (this.shotTimer < 7) {
            ++this.shotTimer;
        }
        for (int i = 0; i < this.shotX.length; ++i) {
            if (this.shotX[i] != -100 && this.isSolidAt(this.shotX[i] += this.shotDX[i], this.shotY[i], 1)) {
                this.shotX[i] += this.shotDX[i];
                this.drawShot(graphics, i);
            }
            else {
                this.shotX[i] = -100;
            }
        }
    }
    
    /**
     * Fires at most once per 7 ticks into the first free of the three slots, doing nothing when
     * all are busy. The shot starts 6 pixels in front of the feet (10 on stairs), 20 pixels up, or
     * 25 on levels 7..10 where the taller character is drawn. A shot uses one ammo if any is left,
     * which gives it power 1 and triples its damage.
     */
    private void fireShot() {
        if (this.shotTimer < 7) {
            return;
        }
        this.shotTimer = 0;
        for (int i = 0; i < this.shotX.length; ++i) {
            if (this.shotX[i] == -100) {
                if (this.animState != 3 && this.animState != 4) {
                    // The shooting pose is not started while jumping or falling so the airborne
                    // pose stays.
                    this.setPlayerState(2);
                }
                GameEngine.soundHit.play();
                if (this.facing == 0) {
                    this.shotDX[i] = 6;
                    if (this.onStair) {
                        this.shotX[i] = this.playerX + 10;
                    }
                    else {
                        this.shotX[i] = this.playerX + 6;
                    }
                }
                else {
                    this.shotDX[i] = -6;
                    if (this.onStair) {
                        this.shotX[i] = this.playerX - 10;
                    }
                    else {
                        this.shotX[i] = this.playerX - 6;
                    }
                }
                if (GameEngine.levelNumber >= 7 && GameEngine.levelNumber <= 10) {
                    this.shotY[i] = this.playerY - 25;
                }
                else {
                    this.shotY[i] = this.playerY - 20;
                }
                if (this.ammo > 0) {
                    this.shotPower[i] = 1;
                    --this.ammo;
                    return;
                }
                this.shotPower[i] = 0;
                return;
            }
        }
    }
    
    /**
     * Levels 7..10 use the sFire sheet, all others hFire; the frame is the shot's power.
     */
    private void drawShot(final Graphics graphics, final int index) {
        if (GameEngine.levelNumber >= 7 && GameEngine.levelNumber <= 10) {
            drawSprite(graphics, GameEngine.sFireImage, this.sFireRects[this.shotPower[index]], this.screenX(this.shotX[index]), this.screenY(this.shotY[index]), 0);
            return;
        }
        drawSprite(graphics, GameEngine.hFireImage, this.fireRects[this.shotPower[index]], this.screenX(this.shotX[index]), this.screenY(this.shotY[index]), 0);
    }
    
    private void tickHitCooldown() {
        if (this.hitCooldown < 30) {
            ++this.hitCooldown;
        }
    }
    
    /**
     * A hit costs a life only when 30 ticks have passed since the last one, so several hits within
     * that window cost one life; the counter restarts at 0.
     */
    private void loseLife() {
        if (this.hitCooldown >= 30) {
            GameEngine.soundHit.play();
            --this.lives;
            this.hitCooldown = 0;
        }
    }
    
    /**
     * One tick of player physics in a fixed order: grace counter, death check, speed, gravity,
     * jump, horizontal move, vertical move, animation. Walking probes the tile just beyond half
     * the current frame's width plus one step, at feet height, and moves only if it is free; on
     * stairs the player moves 3 pixels diagonally instead, up or down by climbDir.
     */
    private void updatePlayer() {
        this.tickHitCooldown();
        if (this.lives <= 0) {
            // Death is only declared on the ground; an airborne player at 0 lives has the jump
            // cancelled and dies after landing.
            if (this.verticalState != 6 && this.jumpTimer == 0) {
                this.dead = true;
            }
            else {
                this.jumpTimer = 0;
            }
        }
        if (this.speedBoost > 0) {
            GameEngine.moveSpeed = GameEngine.baseSpeed + 1;
            --this.speedBoost;
        }
        else {
            GameEngine.moveSpeed = GameEngine.baseSpeed - 1;
        }
        // On stairs the fall speed is fixed at 8 so the next gravity probe looks 2 pixels below
        // the feet.
        if (this.onStair) {
            this.fallSpeed = 8;
        }
        this.applyGravity();
        this.updateJump();
        switch (this.horizontalDir) {
            case 0: {
                if (!this.onStair) {
                    if (this.isSolidAt(this.playerX - (GameEngine.frameRects[(this.facing << 4) + GameEngine.animTable[this.animState][0] + (this.animFrame >> 1)][2] >> 1) - GameEngine.moveSpeed, this.playerY, 0)) {
                        if (this.verticalState == 4) {
                            this.playerX -= GameEngine.moveSpeed;
                            this.scrollLeft(-GameEngine.moveSpeed);
                            break;
                        }
                        this.playerX -= GameEngine.moveSpeed;
                        this.scrollLeft(-GameEngine.moveSpeed);
                    }
                    break;
                }
                this.setPlayerState(5);
                // climbDir -1 means the stair rises to the left, so stepping left also goes up 3
                // pixels.
                if (this.climbDir == -1) {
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
                if (!this.onStair) {
                    if (this.isSolidAt(this.playerX + (GameEngine.frameRects[(this.facing << 4) + GameEngine.animTable[this.animState][0] + (this.animFrame >> 1)][2] >> 1) + GameEngine.moveSpeed, this.playerY, 0)) {
                        if (this.verticalState == 4) {
                            this.playerX += GameEngine.moveSpeed;
                            this.scrollRight(GameEngine.moveSpeed);
                            break;
                        }
                        this.playerX += GameEngine.moveSpeed;
                        this.scrollRight(GameEngine.moveSpeed);
                    }
                    break;
                }
                this.setPlayerState(5);
                if (this.climbDir == -1) {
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
            default: {
                break;
            }
        }
        switch (this.verticalState) {
            // Rising needs both the feet point and the head point, 31 pixels higher, to be free at
            // the new height; the head uses probe mode 2, which lets stair and exit tiles through.
            // A blocked rise ends the jump at once.
            case 5: {
                if (this.isSolidAt(this.playerX, this.playerY - (this.jumpTimer >> 2), 0) && this.isSolidAt(this.playerX, this.playerY - GameEngine.frameRects[0][3] - (this.jumpTimer >> 2), 2)) {
                    this.playerY -= this.jumpTimer >> 2;
                    break;
                }
                this.jumpTimer = 0;
                break;
            }
            case 6: {
                if (!this.onStair) {
                    this.setPlayerState(4);
                    this.playerY += this.fallSpeed >> 2;
                }
                break;
            }
            default: {
                break;
            }
        }
        this.advancePlayerAnim();
    }
    
    /**
     * Restarts the frame counter only on an actual state change, so calling it every tick with the
     * same state does not freeze the animation.
     */
    private void setPlayerState(final int animState) {
        if (this.animState != animState) {
            this.animFrame = 0;
            this.animState = animState;
        }
    }
    
    /**
     * Advances the current state's frame counter. At the end of the row, looping states restart;
     * otherwise a state with a successor enters it when idle or switches to walking when moving.
     * While moving, the shooting state jumps to its last frame after two ticks, so firing while
     * walking only flashes the pose.
     */
    private void advancePlayerAnim() {
        if (this.animFrame < (GameEngine.animTable[this.animState][1] << 1) - 1) {
            ++this.animFrame;
            if (this.animState == 2 && (this.horizontalDir != 4 || this.verticalState != 4) && this.animFrame > 1) {
                this.animFrame = (GameEngine.animTable[this.animState][1] << 1) - 1;
            }
            return;
        }
        if (GameEngine.animTable[this.animState][2] == 1) {
            this.animFrame = 0;
            return;
        }
        if (GameEngine.animTable[this.animState][3] != -1) {
            if (this.horizontalDir == 4) {
                this.setPlayerState(GameEngine.animTable[this.animState][3]);
                return;
            }
            this.setPlayerState(1);
        }
    }
    
    /**
     * When the point fallSpeed/4 below the feet is free and the player is not on stairs, the
     * player is falling and the fall speed grows. On the first blocked tick after a fall the feet
     * snap to the top of the blocking row and the fall speed resets to 4; the walking or idle pose
     * follows unless on stairs.
     */
    private void applyGravity() {
        if (this.isSolidAt(this.playerX, this.playerY + (this.fallSpeed >> 2), 0) && !this.onStair) {
            if (this.fallSpeed < 48) {
                ++this.fallSpeed;
            }
            this.verticalState = 6;
            return;
        }
        if (this.verticalState == 6 && !this.onStair) {
            this.verticalState = 4;
            // snap to the tile row that was landed on
            this.playerY = this.playerY + (this.fallSpeed >> 2) >> 4 << 4;
            this.fallSpeed = 4;
            if (this.animState != 5) {
                if (this.horizontalDir != 4) {
                    this.setPlayerState(1);
                    return;
                }
                this.setPlayerState(0);
            }
        }
        else {
            this.verticalState = 4;
        }
    }
    
    /**
     * While a jump lasts, it marks the rise, spends 2 from the jump timer and detaches the player
     * from stairs. Once the timer is empty, a leftover jump pose becomes walking or idle.
     */
    private void updateJump() {
        if (this.jumpTimer > 0) {
            this.verticalState = 5;
            this.jumpTimer -= 2;
            this.onStair = false;
            return;
        }
        if (this.animState == 3) {
            if (this.horizontalDir != 4) {
                this.setPlayerState(1);
                return;
            }
            this.setPlayerState(0);
        }
    }
    
    /**
     * Chooses the character by level in the same groups as drawStatusBar: stas on levels 1, 3, 5
     * and 11, kostya on 2, 4, 6 and 12, shidla on the rest. A dead player is drawn with the corpse
     * sheet row picked by facing.
     */
    private void drawPlayer(final Graphics graphics) {
        if (!this.playerVisible) {
            return;
        }
        // blink while recovering from a hit
        if (this.hitCooldown < 30 && (this.hitCooldown == 10 || this.hitCooldown == 20)) {
            return;
        }
        switch (GameEngine.levelNumber) {
            case 1:
            case 3:
            case 5:
            case 11: {
                if (!this.dead) {
                    drawSprite(graphics, GameEngine.stasImage, GameEngine.frameRects[(this.facing << 4) + GameEngine.animTable[this.animState][0] + (this.animFrame >> 1)], this.screenX(this.playerX) + this.spriteOffsetX[(this.facing << 4) + GameEngine.animTable[this.animState][0] + (this.animFrame >> 1)], this.screenY(this.playerY), 33);
                    return;
                }
                drawSprite(graphics, GameEngine.stasDeadImage, this.stasDeadRects[this.facing], this.screenX(this.playerX) + this.spriteOffsetX[(this.facing << 4) + GameEngine.animTable[this.animState][0] + (this.animFrame >> 1)], this.screenY(this.playerY), 33);
                return;
            }
            case 2:
            case 4:
            case 6:
            case 12: {
                if (!this.dead) {
                    drawSprite(graphics, GameEngine.kostyaImage, GameEngine.frameRectsB[(this.facing << 4) + GameEngine.animTable[this.animState][0] + (this.animFrame >> 1)], this.screenX(this.playerX) + this.spriteOffsetX[(this.facing << 4) + GameEngine.animTable[this.animState][0] + (this.animFrame >> 1)], this.screenY(this.playerY), 33);
                    return;
                }
                drawSprite(graphics, GameEngine.kostyaDeadImage, this.stasDeadRects[this.facing], this.screenX(this.playerX) + this.spriteOffsetX[(this.facing << 4) + GameEngine.animTable[this.animState][0] + (this.animFrame >> 1)], this.screenY(this.playerY), 33);
                return;
            }
            default: {
                if (!this.dead) {
                    drawSprite(graphics, GameEngine.shidlaImage, GameEngine.frameRectsC[(this.facing << 4) + GameEngine.animTable[this.animState][0] + (this.animFrame >> 1)], this.screenX(this.playerX) + this.spriteOffsetX[(this.facing << 4) + GameEngine.animTable[this.animState][0] + (this.animFrame >> 1)], this.screenY(this.playerY), 33);
                    return;
                }
                drawSprite(graphics, GameEngine.shidlaDeadImage, this.shidlaDeadRects[this.facing], this.screenX(this.playerX) + this.spriteOffsetX[(this.facing << 4) + GameEngine.animTable[this.animState][0] + (this.animFrame >> 1)], this.screenY(this.playerY), 33);
                return;
            }
        }
    }
    
    /**
     * Patrols every living enemy 2 pixels per tick between its range limits, reversing at each
     * end. Type 2 first turns toward the player when more than 10 pixels away. An enemy that
     * touched the player on the last frame stays in place for this tick.
     */
    private void updateEnemyAI() {
        for (int i = 0; i < this.enemyX.length; ++i) {
            if (this.enemyHp[i] > 0) {
                if (this.enemyType[i] == 2) {
                    if (this.enemyX[i] > this.playerX + 10) {
                        this.enemyDir[i] = 1;
                    }
                    else if (this.enemyX[i] < this.playerX - 10) {
                        this.enemyDir[i] = 0;
                    }
                }
                if (this.enemyHit[i] == 0) {
                    if (this.enemyDir[i] == 0) {
                        if (this.enemyX[i] < this.enemyRangeR[i]) {
                            this.enemyX[i] += 2;
                        }
                        else {
                            this.enemyDir[i] = 1;
                        }
                    }
                    else if (this.enemyX[i] > this.enemyRangeL[i]) {
                        this.enemyX[i] -= 2;
                    }
                    else {
                        this.enemyDir[i] = 0;
                    }
                }
                this.updateEnemyAnim(i);
            }
        }
    }
    
    /**
     * The 0..15 clock drives a four-frame cycle of four ticks each: walking uses frames 0..3,
     * attacking adds 4, and facing left adds 8. For example timer 9, facing left and hit gives 4 +
     * 2 + 8 = 14. The hit flag is cleared here, so it lasts until the next AI update.
     */
    private void updateEnemyAnim(final int index) {
        if (this.enemyTimer[index] < 15) {
            ++this.enemyTimer[index];
        }
        else {
            this.enemyTimer[index] = 0;
        }
        if (this.enemyHit[index] == 0) {
            this.enemyFrame[index] = (this.enemyTimer[index] >> 2) + 8 * this.enemyDir[index];
        }
        else {
            this.enemyFrame[index] = 4 + (this.enemyTimer[index] >> 2) + 8 * this.enemyDir[index];
        }
        this.enemyHit[index] = 0;
    }
    
    /**
     * Draws the bonus pickups; collected ones stay at x -100, far off screen.
     */
    private void drawBonuses(final Graphics graphics) {
        if (this.bonusX == null) {
            return;
        }
        for (int i = 0; i < this.bonusX.length; ++i) {
            drawSprite(graphics, GameEngine.bonusesImage, this.bonusRects[this.bonusType[i]], this.screenX(this.bonusX[i]), this.screenY(this.bonusY[i]), 0);
        }
    }
    
    /**
     * A living flier moves 4 pixels per tick on both axes, reversing when it leaves its box, and
     * cycles frames 0..4. A downed flier sinks one pixel per tick while the point just below it is
     * free; when it lands it drops 9 pixels once and switches to the last, flat frame.
     */
    private void updateFliers() {
        for (int i = 0; i < this.flierMinX.length; ++i) {
            if (this.flierHealth[i] <= 0) {
                // destroyed fliers drop to the ground
                if (this.isSolidAt(this.flierX[i], this.flierY[i] + this.vertushkaRects[this.flierFrame[i]][3] + 1, 1)) {
                    ++this.flierY[i];
                }
                else if (this.flierFrame[i] != this.vertushkaRects.length - 1) {
                    this.flierY[i] += 9;
                    this.flierFrame[i] = this.vertushkaRects.length - 1;
                }
            }
            else {
                this.flierX[i] += this.flierSpeedX[i];
                this.flierY[i] += this.flierSpeedY[i];
                if (this.flierX[i] < this.flierMinX[i] || this.flierX[i] > this.flierMaxX[i]) {
                    this.flierSpeedX[i] = -this.flierSpeedX[i];
                }
                if (this.flierY[i] < this.flierMinY[i] || this.flierY[i] > this.flierStartMaxY[i]) {
                    this.flierSpeedY[i] = -this.flierSpeedY[i];
                }
                if (this.flierFrame[i] < 4) {
                    ++this.flierFrame[i];
                }
                else {
                    this.flierFrame[i] = 0;
                }
            }
        }
    }
    
    private void drawFliers(final Graphics graphics) {
        if (this.flierMinX == null) {
            return;
        }
        this.updateFliers();
        for (int i = 0; i < this.flierMinX.length; ++i) {
            drawSprite(graphics, GameEngine.vertushkaImage, this.vertushkaRects[this.flierFrame[i]], this.screenX(this.flierX[i]), this.screenY(this.flierY[i]), 0);
        }
    }
    
    /**
     * starPhase advances once per frame. Living type-1 enemies use the current level's sheet; dead
     * ones are drawn as a corpse by direction, with stars beside the head except on levels 7..10.
     * Type 2 gets a red health bar one pixel wide per hit point, centred 50 pixels above its feet.
     */
    private void drawEnemies(final Graphics graphics) {
        if (this.enemyX == null) {
            return;
        }
        if (this.starPhase < 2) {
            ++this.starPhase;
        }
        else {
            this.starPhase = 0;
        }
        for (int i = 0; i < this.enemyX.length; ++i) {
            switch (this.enemyType[i]) {
                case 0: {
                    drawSprite(graphics, GameEngine.kotImage, this.kotRects[this.enemyFrame[i]], this.screenX(this.enemyX[i]), this.screenY(this.enemyY[i]), 33);
                    break;
                }
                case 1: {
                    if (this.enemyHp[i] > 0) {
                        drawSprite(graphics, GameEngine.enemyImage, this.enemyRects[this.enemyFrame[i]], this.screenX(this.enemyX[i]) + this.enemyOffsetX[this.enemyFrame[i]], this.screenY(this.enemyY[i]), 33);
                        break;
                    }
                    drawSprite(graphics, GameEngine.enemyDeadImage, this.enemyDeadRects[this.enemyDir[i]], this.screenX(this.enemyX[i]), this.screenY(this.enemyY[i]), 33);
                    if (GameEngine.levelNumber > 6 && GameEngine.levelNumber < 11) {
                        break;
                    }
                    if (this.enemyDir[i] == 0) {
                        drawSprite(graphics, GameEngine.starsImage, this.starRects[this.starPhase], this.screenX(this.enemyX[i]) - 20, this.screenY(this.enemyY[i]) - 3, 33);
                        break;
                    }
                    drawSprite(graphics, GameEngine.starsImage, this.starRects[this.starPhase], this.screenX(this.enemyX[i]) + 20, this.screenY(this.enemyY[i] - 3), 33);
                    break;
                }
                case 2: {
                    drawSprite(graphics, GameEngine.mummyImage, this.mummyRects[this.enemyFrame[i]], this.screenX(this.enemyX[i]), this.screenY(this.enemyY[i]), 33);
                    graphics.setColor(16711680);
                    graphics.fillRect(this.screenX(this.enemyX[i]) - (this.enemyHp[i] >> 1), this.screenY(this.enemyY[i]) - 50, this.enemyHp[i], 2);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    private void drawBackground(final Graphics graphics) {
        graphics.setClip(0, 0, 130, 130);
        drawImage(graphics, GameEngine.currentBuffer, this.viewOffsetX, this.viewOffsetY, 0);
    }
    
    /**
     * Returns true when the point can be entered, not when it is solid: every caller moves or
     * keeps flying only on true. The mode picks how resolveTile treats stair and exit tiles.
     */
    private boolean isSolidAt(final int x, final int y, final int mode) {
        final short tile = GameEngine.tiles[tileIndexOf(x, y)];
        if (tile >= 0 && tile < GameEngine.tiles.length) {
            return this.resolveTile(tile, mode, x, y);
        }
        return false;
    }
    
    // mode 0: player movement (handles stairs and level exit), 1: projectiles, other: head clearance
    private boolean resolveTile(final int tile, final int mode, final int x, final int y) {
        // In mode 0 this method has side effects: touching a stair tile can move the player onto
        // it, off it, or change fallSpeed, and touching tile 117 starts the next level. Any mode-0
        // probe, including the ones in updatePlayer and checkCollisions, can therefore reposition
        // the player.
        switch (mode) {
            case 0: {
                switch (this.tileFlagsOf(tile)) {
                    // Open tiles also end stair climbing, so walking off a stair onto open ground
                    // resumes normal walking.
                    case 0: {
                        if (this.onStair) {
                            this.onStair = false;
                            this.setPlayerState(1);
                        }
                        return true;
                    }
                    // Blocking tiles end stair climbing too.
                    case 1: {
                        if (this.onStair) {
                            this.onStair = false;
                            this.setPlayerState(1);
                        }
                        return false;
                    }
                    // Stair tiles: offsetX and offsetY are the point's position inside its
                    // 16-pixel tile and tileLeft, tileTop the tile's corner, used to snap the
                    // player to an end of the stair.
                    case 3: {
                        final int offsetX = x % 16;
                        final int offsetY = y % 16;
                        final int tileLeft = x >> 4 << 4;
                        final int tileTop = y >> 4 << 4;
                        switch (tile) {
                            case 2: {
                                if (!this.onStair) {
                                    return true;
                                }
                                break;
                            }
                            // Tile 18, a stair rising to the left, is only boarded while falling
                            // onto it: a point in the left 9 pixels snaps the feet to the high end
                            // (left+3, top), otherwise to the low end (left+12, top+7). Off the
                            // stair it counts as open.
                            case 18: {
                                this.climbDir = -1;
                                if (!this.onStair && this.animState == 4) {
                                    if (offsetX < 9) {
                                        this.playerX = tileLeft + 3;
                                        this.playerY = tileTop;
                                        this.onStair = true;
                                        this.setPlayerState(0);
                                        return false;
                                    }
                                    this.onStair = true;
                                    this.setPlayerState(0);
                                    this.playerX = tileLeft + 12;
                                    this.playerY = tileTop + 7;
                                    return false;
                                }
                                if (!this.onStair) {
                                    return true;
                                }
                                // falls through
                            }
                            case 17: {
                                if (!this.onStair) {
                                    return true;
                                }
                                break;
                            }
                            case 91: {
                                if (!this.onStair) {
                                    return true;
                                }
                                break;
                            }
                            // Tile 107 rises to the right and is boarded only while falling: the
                            // right half snaps to the high end (left+11, top), the lower part of
                            // the left half to the low end (left+3, top+7), and the upper-left
                            // corner is left open.
                            case 107: {
                                this.climbDir = 1;
                                if (!this.onStair && this.animState == 4) {
                                    if (offsetX > 7) {
                                        this.playerX = tileLeft + 11;
                                        this.playerY = tileTop;
                                        this.onStair = true;
                                        this.setPlayerState(0);
                                        return false;
                                    }
                                    if (offsetY > 3) {
                                        this.playerX = tileLeft + 3;
                                        this.playerY = tileTop + 7;
                                        this.onStair = true;
                                        this.setPlayerState(0);
                                        return false;
                                    }
                                    return true;
                                }
                                if (!this.onStair) {
                                    return true;
                                }
                                // falls through
                            }
                            case 108: {
                                if (!this.onStair) {
                                    return true;
                                }
                                break;
                            }
                            // Tile 136, rising to the right, is boarded like 107. Walking left
                            // down it with the point at least 8 pixels into the tile steps off the
                            // bottom: the feet go to the tile's bottom edge and x moves left by 16
                            // - offsetY, for example 4 pixels at offsetY 12.
                            case 136: {
                                this.climbDir = 1;
                                if (!this.onStair && this.animState == 4) {
                                    if (offsetX > 7) {
                                        this.playerX = tileLeft + 11;
                                        this.playerY = tileTop;
                                        this.onStair = true;
                                        this.setPlayerState(0);
                                        return false;
                                    }
                                    this.onStair = true;
                                    this.setPlayerState(0);
                                    this.playerX = tileLeft + 3;
                                    this.playerY = tileTop + 7;
                                    return false;
                                }
                                if (this.onStair && this.horizontalDir == 0 && offsetY >= 8) {
                                    this.playerX -= 16 - offsetY;
                                    this.playerY = tileTop + 16;
                                    if (this.animState != 3) {
                                        this.setPlayerState(1);
                                    }
                                    else {
                                        this.setPlayerState(3);
                                    }
                                    this.onStair = false;
                                    break;
                                }
                                if (!this.onStair) {
                                    return true;
                                }
                                break;
                            }
                            // Tile 137 rises to the right: approached without falling and without
                            // walking left, it is open floor; otherwise the player boards it at
                            // the end matching offsetX. Walking right with the point in the top 4
                            // pixels leaves at the top edge.
                            case 137: {
                                this.climbDir = 1;
                                if (!this.onStair) {
                                    if (this.animState != 4 && this.horizontalDir != 0) {
                                        this.fallSpeed = 8;
                                        return true;
                                    }
                                    this.onStair = true;
                                    this.setPlayerState(0);
                                    if (offsetX > 7) {
                                        this.playerX = tileLeft + 11;
                                        this.playerY = tileTop;
                                    }
                                    else {
                                        this.playerX = tileLeft + 3;
                                        this.playerY = tileTop + 7;
                                    }
                                    this.fallSpeed = 8;
                                    return false;
                                }
                                if (this.horizontalDir != 0 && this.horizontalDir == 1 && offsetY < 4) {
                                    this.onStair = false;
                                    if (this.animState == 3) {
                                        this.setPlayerState(3);
                                        this.fallSpeed = 8;
                                        return true;
                                    }
                                    this.playerY = tileTop;
                                    this.setPlayerState(1);
                                }
                                this.fallSpeed = 8;
                                return false;
                            }
                            // Tile 139 is the mirror of 136 for stairs rising to the left: it
                            // steps off the bottom while walking right.
                            case 139: {
                                this.climbDir = -1;
                                if (!this.onStair && this.animState == 4) {
                                    if (offsetX < 9) {
                                        this.playerX = tileLeft + 3;
                                        this.playerY = tileTop;
                                        this.onStair = true;
                                        this.setPlayerState(0);
                                        return false;
                                    }
                                    this.onStair = true;
                                    this.setPlayerState(0);
                                    this.playerX = tileLeft + 12;
                                    this.playerY = tileTop + 7;
                                    return false;
                                }
                                if (this.onStair && this.horizontalDir == 1 && offsetY >= 8) {
                                    this.playerY = tileTop + 16;
                                    this.onStair = false;
                                    this.playerX += 16 - offsetY;
                                    if (this.animState != 3) {
                                        this.setPlayerState(1);
                                        break;
                                    }
                                    this.setPlayerState(3);
                                    break;
                                }
                                if (!this.onStair) {
                                    return true;
                                }
                                break;
                            }
                            // Tile 141 is the mirror of 137: it is boarded when falling or walking
                            // right onto it and left at the top while walking left.
                            case 141: {
                                this.climbDir = -1;
                                if (!this.onStair) {
                                    if (this.animState != 4 && this.horizontalDir != 1) {
                                        this.fallSpeed = 8;
                                        return true;
                                    }
                                    this.setPlayerState(0);
                                    this.onStair = true;
                                    if (offsetX < 9) {
                                        this.playerX = tileLeft + 3;
                                        this.playerY = tileTop;
                                    }
                                    else {
                                        this.playerX = tileLeft + 12;
                                        this.playerY = tileTop + 7;
                                    }
                                    this.fallSpeed = 8;
                                    return false;
                                }
                                if (this.horizontalDir != 1 && this.horizontalDir == 0 && offsetY < 4) {
                                    this.onStair = false;
                                    if (this.animState == 3) {
                                        this.setPlayerState(3);
                                        this.fallSpeed = 8;
                                        return true;
                                    }
                                    this.playerY = tileTop;
                                    this.setPlayerState(1);
                                }
                                this.fallSpeed = 8;
                                return false;
                            }
                            default: {
                                break;
                            }
                        }
                        return false;
                    }
                    // Tile 117 starts the next level on first touch; loading stays set so later
                    // touches in the same frame do nothing.
                    case 5: {
                        if (!GameEngine.loading) {
                            GameEngine.loading = true;
                            this.restartLevel();
                        }
                        return false;
                    }
                    default: {
                        return false;
                    }
                }
            }
            // Projectile mode: every stair-class tile stops shots and bullets, as do walls; exit
            // tiles and any unknown class let them through.
            case 1: {
                switch (this.tileFlagsOf(tile)) {
                    case 0: {
                        return true;
                    }
                    case 1: {
                        return false;
                    }
                    case 3: {
                        switch (tile) {
                            case 18:
                            case 107:
                            case 136:
                            case 137:
                            case 138:
                            case 139:
                            case 140:
                            case 141: {
                                return false;
                            }
                            default: {
                                return false;
                            }
                        }
                    }
                    default: {
                        return true;
                    }
                }
            }
            // Head-clearance mode used when rising: only blocking tiles stop the player, so jumps
            // pass up through stairs.
            default: {
                switch (this.tileFlagsOf(tile)) {
                    case 0: {
                        return true;
                    }
                    case 1: {
                        return false;
                    }
                    default: {
                        return true;
                    }
                }
            }
        }
    }
    
    /**
     * Collision class of a tile id: 1 blocks, 3 is a stair tile needing special handling, 5 is the
     * level exit, and every other id, including 0, is open.
     */
    private int tileFlagsOf(final int tile) {
        switch (tile) {
            case 2:
            case 17:
            case 18:
            case 91:
            case 107:
            case 108: {
                return 3;
            }
            case 4:
            case 19:
            case 20:
            case 36:
            case 65:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135: {
                return 1;
            }
            case 117: {
                return 5;
            }
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141: {
                return 3;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Runs after drawing, once per frame. The player's box is the frame-0 rectangle, 9 pixels
     * either side of playerX and 31 up from the feet; most contacts cost a life through the grace
     * counter and show a hint from their group. Enemy and flier boxes come from their own sizes;
     * shots are 5-pixel squares.
     */
    private void checkCollisions() {
        for (int i = 0; i < this.enemyX.length; ++i) {
            if (this.enemyHp[i] > 0) {
                // Touching a living enemy turns it to face the player and holds it in its attack
                // frames for a tick.
                if (rectsOverlap(this.playerX - (GameEngine.frameRects[0][2] >> 1), this.playerY - GameEngine.frameRects[0][3], this.playerX + (GameEngine.frameRects[0][2] >> 1), this.playerY, this.enemyX[i] - (this.spriteSets[this.enemyType[i]][0][2] >> 1), this.enemyY[i] - this.spriteSets[this.enemyType[i]][0][3], this.enemyX[i] + (this.spriteSets[this.enemyType[i]][0][2] >> 1), this.enemyY[i])) {
                    if (this.enemyX[i] > this.playerX) {
                        this.enemyDir[i] = 1;
                    }
                    else {
                        this.enemyDir[i] = 0;
                    }
                    this.enemyHit[i] = 1;
                    this.loseLife();
                    if (this.enemyType[i] == 0) {
                        this.tryHint(0);
                    }
                    else {
                        this.tryHint(1);
                    }
                }
                // Kot enemies (type 0) cannot be shot. Shot boxes start 8 pixels below an enemy's
                // head, so shots passing just over it miss.
                if (this.enemyType[i] != 0) {
                    for (int j = 0; j < this.shotX.length; ++j) {
                        if (rectsOverlap(this.shotX[j], this.shotY[j], this.shotX[j] + 5, this.shotY[j] + 5, this.enemyX[i] - (this.spriteSets[this.enemyType[i]][0][2] >> 1), this.enemyY[i] - this.spriteSets[this.enemyType[i]][0][3] + 8, this.enemyX[i] + (this.spriteSets[this.enemyType[i]][0][2] >> 1), this.enemyY[i])) {
                            // A plain shot removes 1 hit point and an ammo shot 3, so a 4-point
                            // enemy needs four plain shots or two ammo shots, and the 25-point
                            // mummy at least nine ammo shots. Killing the mummy starts the final
                            // scene.
                            this.enemyHp[i] -= 1 + (this.shotPower[j] << 1);
                            GameEngine.soundHit.play();
                            this.shotX[j] = -100;
                            if (this.enemyHp[i] <= 0 && this.enemyType[i] == 1) {
                                this.tryHint(7);
                            }
                            else if (this.enemyHp[i] <= 0 && this.enemyType[i] == 2) {
                                this.startScene(6);
                            }
                        }
                    }
                }
            }
        }
        // prUp and prDown elements push the player 10 pixels back against the facing direction;
        // the camera scrolls by moveSpeed only and applyKeyHeld catches up later.
        for (int k = 0; k < this.prUpX.length; ++k) {
            if (rectsOverlap(this.playerX - (GameEngine.frameRects[0][2] >> 1), this.playerY - GameEngine.frameRects[0][3], this.playerX + (GameEngine.frameRects[0][2] >> 1), this.playerY, this.prUpX[k], this.prUpY[k], this.prUpX[k] + 16, this.prUpY[k] - this.prUpBounce[k] + 64)) {
                if (this.facing == 0) {
                    this.playerX -= 10;
                    this.scrollLeft(-GameEngine.moveSpeed);
                }
                else {
                    this.playerX += 10;
                    this.scrollRight(GameEngine.moveSpeed);
                }
            }
        }
        for (int l = 0; l < this.prDownX.length; ++l) {
            if (rectsOverlap(this.playerX - (GameEngine.frameRects[0][2] >> 1), this.playerY - GameEngine.frameRects[0][3], this.playerX + (GameEngine.frameRects[0][2] >> 1), this.playerY, this.prDownX[l], this.prDownY[l] - 64 + this.prDownBounce[l], this.prDownX[l] + 16, this.prDownY[l])) {
                if (this.facing == 0) {
                    this.playerX -= 10;
                    this.scrollLeft(-GameEngine.moveSpeed);
                }
                else {
                    this.playerX += 10;
                    this.scrollRight(GameEngine.moveSpeed);
                }
            }
        }
        // A bullet is used up on contact and nudges the player 5 pixels in its travel direction
        // when that spot is free.
        for (int b = 0; b < this.bulletX.length; ++b) {
            if (this.bulletX[b] != -100 && rectsOverlap(this.playerX - (GameEngine.frameRects[0][2] >> 1), this.playerY - GameEngine.frameRects[0][3], this.playerX + (GameEngine.frameRects[0][2] >> 1), this.playerY, this.bulletX[b], this.bulletY[b], this.bulletX[b] + 5, this.bulletY[b] + 5)) {
                this.bulletX[b] = -100;
                if (this.bulletDir[b] == 0) {
                    if (this.isSolidAt(this.playerX - 5, this.playerY, 0)) {
                        this.playerX -= 5;
                    }
                }
                else if (this.isSolidAt(this.playerX + 5, this.playerY, 0)) {
                    this.playerX += 5;
                }
                this.loseLife();
                this.tryHint(6);
            }
        }
        // Both laser kinds only hurt when not frozen and not opening a lock, matching when
        // drawGame updates them; the second kind also pushes the player 10 pixels back.
        if (this.freezeTimer <= 0 && this.activeLock == -1) {
            for (int m = 0; m < this.laserX1.length; ++m) {
                if (this.laserOn[m] == 1 && rectsOverlap(this.playerX - (GameEngine.frameRects[0][2] >> 1), this.playerY - GameEngine.frameRects[0][3], this.playerX + (GameEngine.frameRects[0][2] >> 1), this.playerY, this.laserX1[m], this.laserY1[m], this.laserX2[m], this.laserY2[m] + 1)) {
                    this.loseLife();
                    this.tryHint(2);
                }
            }
            for (int s = 0; s < this.sLaserX1.length; ++s) {
                if (this.sLaserOn[s] == 1 && rectsOverlap(this.playerX - (GameEngine.frameRects[0][2] >> 1), this.playerY - GameEngine.frameRects[0][3], this.playerX + (GameEngine.frameRects[0][2] >> 1), this.playerY, this.sLaserX1[s] - 1, this.sLaserY1[s], this.sLaserX2[s], this.sLaserY2[s])) {
                    if (this.facing == 0) {
                        this.playerX -= 10;
                        this.scrollLeft(-GameEngine.moveSpeed);
                    }
                    else {
                        this.playerX += 10;
                        this.scrollRight(GameEngine.moveSpeed);
                    }
                    this.loseLife();
                    this.tryHint(2);
                }
            }
        }
        // Only living fliers hurt the player or take shots; each shot removes 1 or 3 from
        // flierHealth.
        for (int f = 0; f < this.flierX.length; ++f) {
            if (this.flierHealth[f] > 0) {
                if (rectsOverlap(this.playerX - (GameEngine.frameRects[0][2] >> 1), this.playerY - GameEngine.frameRects[0][3], this.playerX + (GameEngine.frameRects[0][2] >> 1), this.playerY, this.flierX[f], this.flierY[f], this.flierX[f] + 16, this.flierY[f] + 16)) {
                    this.loseLife();
                }
                for (int j = 0; j < this.shotX.length; ++j) {
                    if (rectsOverlap(this.shotX[j], this.shotY[j], this.shotX[j] + 5, this.shotY[j] + 5, this.flierX[f], this.flierY[f], this.flierX[f] + 16, this.flierY[f] + 16)) {
                        this.flierHealth[f] -= 1 + (this.shotPower[j] << 1);
                        GameEngine.soundHit.play();
                        this.shotX[j] = -100;
                        if (this.flierHealth[f] <= 0) {
                            this.tryHint(8);
                        }
                    }
                }
            }
        }
        // Locks act as walls of their current height, pushing the player 10 pixels away from the
        // lock's left edge side, and they absorb shots without harm.
        for (int n = 0; n < this.lockX.length; ++n) {
            if (rectsOverlap(this.playerX - (GameEngine.frameRects[0][2] >> 1), this.playerY - GameEngine.frameRects[0][3], this.playerX + (GameEngine.frameRects[0][2] >> 1), this.playerY, this.lockX[n], this.lockY[n], this.lockX[n] + 16, this.lockY[n] + this.lockHeight[n])) {
                if (this.playerX < this.lockX[n]) {
                    this.playerX -= 10;
                    this.scrollLeft(-GameEngine.moveSpeed);
                }
                else {
                    this.playerX += 10;
                    this.scrollRight(GameEngine.moveSpeed);
                }
                this.tryHint(3);
            }
            for (int j = 0; j < this.shotX.length; ++j) {
                if (rectsOverlap(this.shotX[j], this.shotY[j], this.shotX[j] + 5, this.shotY[j] + 5, this.lockX[n], this.lockY[n], this.lockX[n] + 16, this.lockY[n] + this.lockHeight[n])) {
                    this.shotX[j] = -100;
                }
            }
        }
        // Exits only start scenes on levels 2, 6 and 10, and not while a scene runs, so the scene
        // is not restarted every frame while standing on the exit.
        if (this.exitX != null && !this.inScene) {
            for (int e = 0; e < this.exitX.length; ++e) {
                if (rectsOverlap(this.playerX - (GameEngine.frameRects[0][2] >> 1), this.playerY - GameEngine.frameRects[0][3], this.playerX + (GameEngine.frameRects[0][2] >> 1), this.playerY, this.exitX[e], this.exitY[e], this.exitX[e] + 16, this.exitY[e] + 16)) {
                    switch (GameEngine.levelNumber) {
                        case 2: {
                            this.startScene(1);
                            break;
                        }
                        case 6: {
                            this.startScene(3);
                            break;
                        }
                        case 10: {
                            this.startScene(5);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Eases the camera 4 pixels per tick so the player drifts toward the screen position chosen by
     * the current movement; for example walking right aims for x 32, so a player drawn at x 70
     * makes the view slide left until they are within 10 pixels of it.
     */
    private void applyKeyHeld() {
        this.easeX(this.targetXs[this.horizontalDir], 4);
        this.easeY(this.targetYs[this.verticalState], 4);
    }
    
    /**
     * Vertical easing with a 10-pixel dead band around targetY.
     */
    private void easeY(final int targetY, final int step) {
        if (this.screenY(this.playerY) < targetY - 10) {
            this.scrollUp(-step);
            return;
        }
        if (this.screenY(this.playerY) > targetY + 10) {
            this.scrollDown(step);
        }
    }
    
    /**
     * Horizontal easing with a 10-pixel dead band around targetX.
     */
    private void easeX(final int targetX, final int step) {
        if (this.screenX(this.playerX) < targetX - 10) {
            this.scrollLeft(-step);
            return;
        }
        if (this.screenX(this.playerX) > targetX + 10) {
            this.scrollRight(step);
        }
    }
    
    /**
     * Moves the view vertically: a positive delta lowers viewOffsetY. When it passes -32 and more
     * rows exist below, the buffers shift one row and the offset returns to -16 minus the
     * overshoot; for example -30 with delta 4 reaches -34, overshoot 2, ending at -18. At the
     * map's bottom edge it stops at -32. Vertical scrolling is disabled during scenes.
     */
    private void scrollDown(final int delta) {
        if (this.inScene) {
            return;
        }
        this.viewOffsetY -= delta;
        if (this.viewOffsetY <= -32) {
            if (GameEngine.scrollY + 11 >= 17 || this.inScene) {
                this.viewOffsetY = -32;
                return;
            }
            final int abs = Math.abs(this.viewOffsetY + 32);
            this.shiftViewDown();
            this.viewOffsetY = -16;
            this.viewOffsetY -= abs;
        }
    }
    
    /**
     * Reverse vertical direction: past 0 the buffers shift one row up and the offset returns to
     * -16 plus the overshoot; at the top row it stops at 0.
     */
    private void scrollUp(final int delta) {
        if (this.inScene) {
            return;
        }
        this.viewOffsetY -= delta;
        if (this.viewOffsetY >= 0) {
            if (GameEngine.scrollY <= 0) {
                this.viewOffsetY = 0;
                return;
            }
            final int carry = this.viewOffsetY;
            this.shiftViewUp();
            this.viewOffsetY = -16;
            this.viewOffsetY += carry;
        }
    }
    
    /**
     * Moves the view horizontally toward higher columns: past -32 the buffers shift one column and
     * the offset returns to -16 minus the overshoot. At the map's right edge it stops at -32 and
     * ends any camera pan by clearing panPending.
     */
    private void scrollRight(final int delta) {
        this.viewOffsetX -= delta;
        if (this.viewOffsetX <= -32) {
            if (GameEngine.scrollX + 11 >= 128) {
                this.viewOffsetX = -32;
                this.panPending = false;
                return;
            }
            final int abs = Math.abs(this.viewOffsetX + 32);
            this.shiftViewRight();
            this.viewOffsetX = -16;
            this.viewOffsetX -= abs;
        }
    }
    
    /**
     * Reverse horizontal direction: past 0 the buffers shift one column the other way; at column 0
     * it stops at 0 and clears panPending.
     */
    private void scrollLeft(final int delta) {
        this.viewOffsetX -= delta;
        if (this.viewOffsetX >= 0) {
            if (GameEngine.scrollX <= 0) {
                this.viewOffsetX = 0;
                this.panPending = false;
                return;
            }
            final int carry = this.viewOffsetX;
            this.shiftViewLeft();
            this.viewOffsetX = -16;
            this.viewOffsetX += carry;
        }
    }
    
    /**
     * Repaints all 11×11 tiles at scrollX, scrollY into buffer A, background tile first and the
     * foreground tile over it when nonzero; callers select buffer A as current beforehand. Only
     * the vertical offset is reset here.
     */
    private void redrawView() {
        this.viewOffsetY = -16;
        for (int i = 0; i < 11; ++i) {
            for (int j = 0; j < 11; ++j) {
                final short tileByte = getTileByte(GameEngine.scrollX + j, GameEngine.scrollY + i);
                final short tile = getTile(GameEngine.scrollX + j, GameEngine.scrollY + i);
                drawSprite(GameEngine.graphicsA, GameEngine.levelBackground, tileRect(tileByte - 1), j << 4, i << 4, 0);
                if (tile != 0) {
                    drawSprite(GameEngine.graphicsA, GameEngine.tilesImage, tileRect(tile - 1), j << 4, i << 4, 0);
                }
            }
        }
    }
    
    /**
     * Scrolls one column toward column 0: the current buffer is copied 16 pixels right into the
     * other one, which becomes current, and the uncovered left column at x 0 is painted from the
     * map.
     */
    private void shiftViewLeft() {
        --GameEngine.scrollX;
        if (this.bufferIndex == 0) {
            GameEngine.graphicsB.drawImage(GameEngine.bufferImageA, 16, 0, 0);
            GameEngine.currentBuffer = GameEngine.bufferImageB;
            this.bufferIndex = 1;
        }
        else {
            GameEngine.graphicsA.drawImage(GameEngine.bufferImageB, 16, 0, 0);
            GameEngine.currentBuffer = GameEngine.bufferImageA;
            this.bufferIndex = 0;
        }
        for (int i = 0; i < 11; ++i) {
            final short tileByte = getTileByte(GameEngine.scrollX, GameEngine.scrollY + i);
            final short tile = getTile(GameEngine.scrollX, GameEngine.scrollY + i);
            if (this.bufferIndex == 0) {
                drawSprite(GameEngine.graphicsA, GameEngine.levelBackground, tileRect(tileByte - 1), 0, i << 4, 0);
                if (tile != 0) {
                    drawSprite(GameEngine.graphicsA, GameEngine.tilesImage, tileRect(tile - 1), 0, i << 4, 0);
                }
            }
            else {
                drawSprite(GameEngine.graphicsB, GameEngine.levelBackground, tileRect(tileByte - 1), 0, i << 4, 0);
                if (tile != 0) {
                    drawSprite(GameEngine.graphicsB, GameEngine.tilesImage, tileRect(tile - 1), 0, i << 4, 0);
                }
            }
        }
    }
    
    /**
     * Scrolls one column toward higher columns: the copy goes 16 pixels left and the new column
     * scrollX + 10 is painted at x 160, the buffer's last tile column.
     */
    private void shiftViewRight() {
        ++GameEngine.scrollX;
        if (this.bufferIndex == 0) {
            GameEngine.graphicsB.drawImage(GameEngine.bufferImageA, -16, 0, 0);
            GameEngine.currentBuffer = GameEngine.bufferImageB;
            this.bufferIndex = 1;
        }
        else {
            GameEngine.graphicsA.drawImage(GameEngine.bufferImageB, -16, 0, 0);
            GameEngine.currentBuffer = GameEngine.bufferImageA;
            this.bufferIndex = 0;
        }
        for (int i = 0; i < 11; ++i) {
            final short tileByte = getTileByte(GameEngine.scrollX + 11 - 1, GameEngine.scrollY + i);
            final short tile = getTile(GameEngine.scrollX + 11 - 1, GameEngine.scrollY + i);
            if (this.bufferIndex == 0) {
                drawSprite(GameEngine.graphicsA, GameEngine.levelBackground, tileRect(tileByte - 1), 160, i << 4, 0);
                if (tile != 0) {
                    drawSprite(GameEngine.graphicsA, GameEngine.tilesImage, tileRect(tile - 1), 160, i << 4, 0);
                }
            }
            else {
                drawSprite(GameEngine.graphicsB, GameEngine.levelBackground, tileRect(tileByte - 1), 160, i << 4, 0);
                if (tile != 0) {
                    drawSprite(GameEngine.graphicsB, GameEngine.tilesImage, tileRect(tile - 1), 160, i << 4, 0);
                }
            }
        }
    }
    
    /**
     * Scrolls one row toward row 0: the copy goes 16 pixels down and the new top row is painted at
     * y 0.
     */
    private void shiftViewUp() {
        --GameEngine.scrollY;
        if (this.bufferIndex == 0) {
            GameEngine.graphicsB.drawImage(GameEngine.bufferImageA, 0, 16, 0);
            GameEngine.currentBuffer = GameEngine.bufferImageB;
            this.bufferIndex = 1;
        }
        else {
            GameEngine.graphicsA.drawImage(GameEngine.bufferImageB, 0, 16, 0);
            GameEngine.currentBuffer = GameEngine.bufferImageA;
            this.bufferIndex = 0;
        }
        for (int i = 0; i < 11; ++i) {
            final short tileByte = getTileByte(GameEngine.scrollX + i, GameEngine.scrollY);
            final short tile = getTile(GameEngine.scrollX + i, GameEngine.scrollY);
            if (this.bufferIndex == 0) {
                drawSprite(GameEngine.graphicsA, GameEngine.levelBackground, tileRect(tileByte - 1), i << 4, 0, 0);
                if (tile != 0) {
                    drawSprite(GameEngine.graphicsA, GameEngine.tilesImage, tileRect(tile - 1), i << 4, 0, 0);
                }
            }
            else {
                drawSprite(GameEngine.graphicsB, GameEngine.levelBackground, tileRect(tileByte - 1), i << 4, 0, 0);
                if (tile != 0) {
                    drawSprite(GameEngine.graphicsB, GameEngine.tilesImage, tileRect(tile - 1), i << 4, 0, 0);
                }
            }
        }
    }
    
    /**
     * Scrolls one row toward higher rows: the copy goes 16 pixels up and row scrollY + 10 is
     * painted at y 160.
     */
    private void shiftViewDown() {
        ++GameEngine.scrollY;
        if (this.bufferIndex == 0) {
            GameEngine.graphicsB.drawImage(GameEngine.bufferImageA, 0, -16, 0);
            GameEngine.currentBuffer = GameEngine.bufferImageB;
            this.bufferIndex = 1;
        }
        else {
            GameEngine.graphicsA.drawImage(GameEngine.bufferImageB, 0, -16, 0);
            GameEngine.currentBuffer = GameEngine.bufferImageA;
            this.bufferIndex = 0;
        }
        for (int i = 0; i < 11; ++i) {
            final short tileByte = getTileByte(GameEngine.scrollX + i, GameEngine.scrollY + 11 - 1);
            final short tile = getTile(GameEngine.scrollX + i, GameEngine.scrollY + 11 - 1);
            if (this.bufferIndex == 0) {
                drawSprite(GameEngine.graphicsA, GameEngine.levelBackground, tileRect(tileByte - 1), i << 4, 160, 0);
                if (tile != 0) {
                    drawSprite(GameEngine.graphicsA, GameEngine.tilesImage, tileRect(tile - 1), i << 4, 160, 0);
                }
            }
            else {
                drawSprite(GameEngine.graphicsB, GameEngine.levelBackground, tileRect(tileByte - 1), i << 4, 160, 0);
                if (tile != 0) {
                    drawSprite(GameEngine.graphicsB, GameEngine.tilesImage, tileRect(tile - 1), i << 4, 160, 0);
                }
            }
        }
    }
    
    // source rectangle of a tile in a 16-column tile sheet
    private static int[] tileRect(final int index) {
        // Example: index 37 is column 37 - 32 = 5, row 2 of the sheet, giving {80, 32, 16, 16}.
        // Ids are 1-based, which is why callers pass the id minus one.
        return new int[] { index - (index >> 4 << 4) << 4, index >> 4 << 4, 16, 16 };
    }
    
    private static short getTile(final int column, final int row) {
        // row << 7 is row × 128, the map width in tiles.
        return GameEngine.tiles[(row << 7) + column];
    }
    
    private static short getTileByte(final int column, final int row) {
        return (short)GameEngine.backTiles[(row << 7) + column];
    }
    
    // maps are 128 tiles wide
    private static int tileIndexOf(final int x, final int y) {
        // Example: x 40, y 33 gives column 2 and row 2, so index 2 × 128 + 2 = 258.
        final int tileX = toTileX(x);
        final int tileY = toTileY(y);
        return (tileY << 7) + tileX;
    }
    
    private static int toTileX(final int x) {
        return x >> 4;
    }
    
    private static int toTileY(final int y) {
        // Subtracting one makes a point exactly on a tile boundary belong to the row above, so
        // feet at y 96 stand in row 5 and the ground probe at y 97 tests row 6 beneath them.
        return y - 1 >> 4;
    }
    
    /**
     * World-to-screen conversion: for example worldX 100 with scrollX 3 and viewOffsetX -20 gives
     * 100 - 48 - 20 = 32.
     */
    private int screenX(final int worldX) {
        return worldX - (GameEngine.scrollX << 4) + this.viewOffsetX;
    }
    
    private int screenY(final int worldY) {
        return worldY - (GameEngine.scrollY << 4) + this.viewOffsetY;
    }
    
    /**
     * Canvas callback. Keys are ignored while loading, while MenuScreen.screen is 0, and for
     * three paints after a screen change. During a scene only key code -1 does anything: it skips
     * to 21 ticks before the end and clears any hint; otherwise the key goes to the game or to
     * MenuScreen by gameState.
     */
    public final void keyPressed(final int keyCode) {
        if (!GameEngine.loading && MenuScreen.screen != 0 && this.paintTick >= 3) {
            if (this.inScene) {
                if (keyCode == -1 && this.sceneTick < this.sceneLengths[this.sceneId] - 21) {
                    this.sceneTick = this.sceneLengths[this.sceneId] - 21;
                    this.hintTimer = -100;
                }
                return;
            }
            if (GameEngine.gameState == 1) {
                this.handleGameKey(keyCode);
                return;
            }
            MenuScreen.handleKey(keyCode);
        }
    }
    
    /**
     * Game controls, each accepting a digit key and a device-specific negative code: 6 and 4 walk
     * right and left, 2 jumps, 1 and 3 jump left and right, 5 fires, 8 uses hammers and bonuses,
     * -4 returns to the menu. All input is ignored during a lock sequence, and movement and firing
     * are ignored when dead or in a scene.
     */
    private void handleGameKey(final int keyCode) {
        if (this.activeLock != -1) {
            return;
        }
        switch (keyCode) {
            case -62:
            case 54: {
                if (!this.dead && !this.inScene) {
                    this.horizontalDir = 1;
                    this.facing = 0;
                    // Walking keeps the current pose while on stairs, jumping or falling, so
                    // pressing a direction mid-air does not cut the jump animation.
                    if (this.animState != 5 && this.animState != 3 && this.animState != 4) {
                        this.setPlayerState(1);
                        return;
                    }
                    break;
                }
                return;
            }
            case -61:
            case 52: {
                if (!this.dead && !this.inScene) {
                    this.facing = 1;
                    this.horizontalDir = 0;
                    if (this.animState != 5 && this.animState != 3 && this.animState != 4) {
                        this.setPlayerState(1);
                        return;
                    }
                    break;
                }
                return;
            }
            case -60:
            case 56: {
                this.handleAction();
                return;
            }
            case -59:
            case 50: {
                if (!this.dead && !this.inScene) {
                    // A jump can only start on the ground, which stops jumping again in mid-air.
                    if (this.verticalState == 4) {
                        this.jumpTimer = 24;
                        this.setPlayerState(3);
                        return;
                    }
                    break;
                }
                return;
            }
            case -26:
            case 53: {
                if (!this.dead && !this.inScene) {
                    this.fireShot();
                    return;
                }
                return;
            }
            case -4: {
                if (!this.inScene) {
                    GameEngine.loading = true;
                    this.paintTick = 0;
                    this.loadImages();
                    GameEngine.gameState = 0;
                    return;
                }
                break;
            }
            case -1: {
                if (this.inScene && this.sceneTick < this.sceneLengths[this.sceneId] - 20 && this.sceneTick > 20) {
                    this.sceneTick = this.sceneLengths[this.sceneId] - 20;
                    this.hintTimer = -100;
                }
                break;
            }
            case 49: {
                if (!this.dead && !this.inScene) {
                    if (this.verticalState == 4) {
                        this.horizontalDir = 0;
                        this.jumpTimer = 24;
                        this.setPlayerState(3);
                        this.facing = 1;
                        return;
                    }
                    break;
                }
                return;
            }
            case 51: {
                if (!this.dead && !this.inScene) {
                    if (this.verticalState == 4) {
                        this.horizontalDir = 1;
                        this.jumpTimer = 24;
                        this.setPlayerState(3);
                        this.facing = 0;
                        return;
                    }
                    break;
                }
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Releasing a direction stops horizontal movement and, on the ground, returns to the idle
     * pose; releasing a jump key does the same unless still in the air.
     */
    public final void keyReleased(final int keyCode) {
        switch (keyCode) {
            case -62:
            case -61:
            case 52:
            case 54: {
                this.horizontalDir = 4;
                if (this.verticalState != 5 && this.verticalState != 6) {
                    if (this.animState != 6) {
                        this.setPlayerState(0);
                        return;
                    }
                    this.setPlayerState(2);
                    this.animFrame = GameEngine.animTable[this.animState][1] << 1;
                    break;
                }
                return;
            }
            case -60:
            case -59:
            case 50:
            case 56: {
                this.horizontalDir = 4;
                return;
            }
            case 49:
            case 51: {
                this.horizontalDir = 4;
                if (this.jumpTimer == 0 && this.verticalState != 6) {
                    this.setPlayerState(0);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Repaint loop at about 20 frames a second: serviceRepaints waits for the paint, which runs a
     * full game tick, before the thread sleeps 50 ms, so ticks never overlap.
     */
    public final void run() {
        while (true) {
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Drops the level's large images and both view buffers and loads the menu images; the logo
     * images are only reloaded while MenuScreen.screen is 0. loading is held for the
     * duration.
     */
    private void loadImages() {
        GameEngine.loading = true;
        GameEngine.tilesImage = null;
        GameEngine.stasImage = null;
        GameEngine.levelBackground = null;
        GameEngine.bufferImageA = null;
        GameEngine.graphicsA = null;
        GameEngine.bufferImageB = null;
        GameEngine.graphicsB = null;
        GameEngine.ramkaImage = loadImage("/ramka.png");
        GameEngine.backgroundImage = loadImage("/azNuna.png");
        if (MenuScreen.screen == 0) {
            GameEngine.logoImage = loadImage("/l.png");
            GameEngine.gLImage = loadImage("/gL.png");
        }
        GameEngine.currentLogo = GameEngine.logoImage;
        GameEngine.iconsImage = loadImage("/icons.png");
        GameEngine.loading = false;
    }
    
    /**
     * Loads a level's images and, when needed, its data, then builds the view. Tile sheets and
     * enemy sprites follow levelNumber, while the level parameter names the data resources. Level
     * data is read only when the map is stale or absent, and applyLevelEffects runs only for a
     * fresh load, so a resumed level keeps its scene and tier state. tilesStale is set true at the
     * end so the next call reloads.
     */
    public final void loadLevel(final int level) {
        GameEngine.loading = true;
        this.hintTimer = -100;
        if (GameEngine.levelNumber == 1) {
            GameEngine.tilesImage = loadImage("/tiles1.png");
            GameEngine.levelBackground = loadImage("/background1.png");
        }
        else if (GameEngine.levelNumber == 2 || GameEngine.levelNumber == 12) {
            GameEngine.tilesImage = loadImage("/tiles2.png");
            GameEngine.levelBackground = loadImage("/background2.png");
        }
        else if (GameEngine.levelNumber > 2 && GameEngine.levelNumber < 7) {
            GameEngine.tilesImage = loadImage("/tiles3.png");
            GameEngine.levelBackground = loadImage("/background3.png");
        }
        else if (GameEngine.levelNumber > 6 && GameEngine.levelNumber < 11) {
            GameEngine.tilesImage = loadImage("/tiles4.png");
            GameEngine.levelBackground = loadImage("/background4.png");
        }
        else if (GameEngine.levelNumber == 11) {
            GameEngine.tilesImage = loadImage("/tiles5.png");
            GameEngine.levelBackground = loadImage("/background5.png");
        }
        GameEngine.stasImage = loadImage("/stas.png");
        GameEngine.stasDeadImage = loadImage("/stasDead.png");
        GameEngine.kostyaImage = loadImage("/kostya.png");
        GameEngine.kostyaDeadImage = loadImage("/kostyaDead.png");
        GameEngine.shidlaImage = loadImage("/shidla.png");
        GameEngine.shidlaDeadImage = loadImage("/shidlaDead.png");
        if (GameEngine.levelNumber == 12) {
            GameEngine.mummyImage = loadImage("/mummy.png");
        }
        GameEngine.numberFont = loadImage("/n.png");
        loadImage("/stone.png");
        GameEngine.prUpImage = loadImage("/prUp.png");
        GameEngine.prDownImage = loadImage("/prDown.png");
        // Levels 3..6 use soldier sprites and 7..10 egyptMan; all other levels use storoj. The
        // rectangle tables are switched with the images so frames line up.
        if (GameEngine.levelNumber >= 3 && GameEngine.levelNumber <= 10) {
            if (GameEngine.levelNumber < 7) {
                GameEngine.enemyImage = loadImage("/soldier.png");
                GameEngine.enemyDeadImage = loadImage("/soldierDead.png");
                this.enemyRects = this.soldierRects;
                this.enemyDeadRects = this.soldierDeadRects;
            }
            else if (GameEngine.levelNumber < 11) {
                GameEngine.enemyImage = loadImage("/egyptMan.png");
                GameEngine.enemyDeadImage = loadImage("/egyptManDead.png");
                this.enemyRects = this.egyptManRects;
                this.enemyDeadRects = this.egyptManDeadRects;
            }
        }
        else {
            GameEngine.enemyImage = loadImage("/storoj.png");
            GameEngine.enemyDeadImage = loadImage("/storojDead.png");
            this.enemyRects = this.storojRects;
            this.enemyDeadRects = this.storojDeadRects;
        }
        GameEngine.kotImage = loadImage("/kot.png");
        GameEngine.hFireImage = loadImage("/hFire.png");
        GameEngine.sFireImage = loadImage("/sFire.png");
        GameEngine.pushkaFireImage = loadImage("/pushkaFire.png");
        GameEngine.rubilnikiImage = loadImage("/rubilniki.png");
        GameEngine.zamkiImage = loadImage("/zamki.png");
        GameEngine.vertushkaImage = loadImage("/vertushka.png");
        GameEngine.bonusesImage = loadImage("/bonuses.png");
        GameEngine.bonusesIconsImage = loadImage("/bonusesIcons.png");
        GameEngine.starsImage = loadImage("/stars.png");
        GameEngine.frazWindowImage = loadImage("/frazWindow.png");
        GameEngine.hronoskafImage = loadImage("/hronoskaf.png");
        GameEngine.hartImage = loadImage("/hart.png");
        GameEngine.blikImage = loadImage("/blik.png");
        GameEngine.ainaImage = loadImage("/aina.png");
        GameEngine.kubatayImage = loadImage("/kubatay.png");
        GameEngine.smolyaninImage = loadImage("/smolyanin.png");
        GameEngine.mamaImage = loadImage("/mama.png");
        boolean load = false;
        if (GameEngine.tilesStale || GameEngine.tiles == null) {
            this.loadLevelData(level);
            load = true;
        }
        // Fresh buffers each load, with buffer A current and the camera placed four tiles up and
        // left of the player, clamped to the map, before one full redraw.
        GameEngine.bufferImageA = Image.createImage(176, 176);
        GameEngine.graphicsA = GameEngine.bufferImageA.getGraphics();
        GameEngine.bufferImageB = Image.createImage(176, 176);
        GameEngine.graphicsB = GameEngine.bufferImageB.getGraphics();
        GameEngine.currentBuffer = GameEngine.bufferImageA;
        this.bufferIndex = 0;
        GameEngine.scrollX = (this.playerX >> 4) - 4;
        GameEngine.scrollY = (this.playerY >> 4) - 4;
        if (GameEngine.scrollX < 0) {
            GameEngine.scrollX = 0;
        }
        else if (GameEngine.scrollX > 116) {
            GameEngine.scrollX = 116;
        }
        if (GameEngine.scrollY < 0) {
            GameEngine.scrollY = 0;
        }
        else if (GameEngine.scrollY > 5) {
            GameEngine.scrollY = 5;
        }
        this.redrawView();
        if (GameEngine.tilesStale || load) {
            this.applyLevelEffects();
        }
        GameEngine.loading = false;
        GameEngine.tilesStale = true;
    }
    
    /**
     * Reads three resources named after the level: "/N.png" holds one foreground tile id per byte,
     * "/Nb.png" the 2176 background ids, and "/Na.png" big-endian shorts in fixed order, each
     * block prefixed by its count: cannons (x, y, dir), prUp (x, y), prDown, lasers (x1, y1, x2,
     * y2), second lasers, hammer and lock pairs (hx, hy, lx, ly), enemies (rangeL, y, rangeR,
     * extra, type), fliers, bonuses (x, y, type), a list of x, y pairs, the player start, exits
     * and an optional hronoskaf position. The order must match the file exactly, because each
     * block reads on from where the last stopped.
     */
    private void loadLevelData(final int level) {
        int parsed = 0;
        final InputStream tileStream = this.getClass().getResourceAsStream("/" + level + ".png");
        try {
            GameEngine.tiles = new short[2176];
            // Each byte read becomes one tile id of 0..255.
            for (int i = 0; i < GameEngine.tiles.length; ++i) {
                GameEngine.tiles[i] = (short)tileStream.read();
            }
        }
        catch (IOException ex) {}
        final InputStream backStream = this.getClass().getResourceAsStream("/" + level + "b" + ".png");
        try {
            GameEngine.backTiles = new byte[2176];
            new DataInputStream(backStream).readFully(GameEngine.backTiles, 0, 2176);
        }
        catch (IOException ex2) {}
        final InputStream objectStream = this.getClass().getResourceAsStream("/" + level + "a" + ".png");
        final DataInputStream dataInputStream = new DataInputStream(objectStream);
        try {
            final short count = dataInputStream.readShort();
            this.pushkaX = new int[count];
            this.pushkaY = new int[count];
            this.pushkaDir = new int[count];
            this.pushkaTimer = new int[count];
            for (int j = 0; j < count; ++j) {
                this.pushkaX[j] = dataInputStream.readShort();
                this.pushkaY[j] = dataInputStream.readShort();
                this.pushkaDir[j] = dataInputStream.readShort();
                // Random starting timers of 0..20 stagger cannons, elements and lasers so they do
                // not all act on the same tick.
                this.pushkaTimer[j] = randomInt(0, 20);
            }
        }
        catch (IOException ex3) {}
        try {
            final short count = dataInputStream.readShort();
            this.prUpX = new int[count];
            this.prUpY = new int[count];
            this.prUpBounce = new int[count];
            this.prUpDir = new int[count];
            for (int k = 0; k < count; ++k) {
                this.prUpX[k] = dataInputStream.readShort();
                this.prUpY[k] = dataInputStream.readShort();
                // prUp positions are stored one tile higher than the value read.
                this.prUpY[k] -= 16;
                this.prUpBounce[k] = randomInt(0, 20);
                this.prUpDir[k] = randomInt(0, 1);
            }
        }
        catch (IOException ex4) {}
        try {
            final short count = dataInputStream.readShort();
            this.prDownX = new int[count];
            this.prDownY = new int[count];
            this.prDownBounce = new int[count];
            this.prDownDir = new int[count];
            for (int l = 0; l < count; ++l) {
                this.prDownX[l] = dataInputStream.readShort();
                this.prDownY[l] = dataInputStream.readShort();
                this.prDownBounce[l] = randomInt(0, 20);
                this.prDownDir[l] = randomInt(0, 1);
            }
        }
        catch (IOException ex5) {}
        try {
            final short count = dataInputStream.readShort();
            this.laserStartX = new int[count];
            this.laserStartY = new int[count];
            this.laserX1 = new int[count];
            this.laserY1 = new int[count];
            this.laserX2 = new int[count];
            this.laserY2 = new int[count];
            this.laserOn = new int[count];
            this.laserTimer = new int[count];
            for (int m = 0; m < count; ++m) {
                this.laserX1[m] = dataInputStream.readShort();
                this.laserY1[m] = dataInputStream.readShort();
                this.laserX2[m] = dataInputStream.readShort();
                this.laserY2[m] = dataInputStream.readShort();
                this.laserStartX[m] = this.laserX1[m];
                this.laserStartY[m] = this.laserY1[m];
                this.laserTimer[m] = randomInt(0, 20);
            }
        }
        catch (IOException ex6) {}
        try {
            final short count = dataInputStream.readShort();
            this.sLaserStartX = new int[count];
            this.sLaserStartY = new int[count];
            this.sLaserX1 = new int[count];
            this.sLaserY1 = new int[count];
            this.sLaserX2 = new int[count];
            this.sLaserY2 = new int[count];
            this.sLaserOn = new int[count];
            this.sLaserTimer = new int[count];
            for (int s = 0; s < count; ++s) {
                this.sLaserX1[s] = dataInputStream.readShort();
                this.sLaserY1[s] = dataInputStream.readShort();
                this.sLaserX2[s] = dataInputStream.readShort();
                this.sLaserY2[s] = dataInputStream.readShort();
                this.sLaserStartX[s] = this.sLaserX1[s];
                this.sLaserStartY[s] = this.sLaserY1[s];
                this.sLaserTimer[s] = randomInt(0, 20);
            }
        }
        catch (IOException ex7) {}
        System.out.println("lasers ver loaded");
        try {
            final short count = dataInputStream.readShort();
            System.out.println("stoneCnt " + count);
            this.hammerX = new int[count];
            this.hammerY = new int[count];
            this.lockX = new int[count];
            this.lockY = new int[count];
            this.lockState = new int[count];
            this.lockHeight = new int[count];
            for (int n = 0; n < this.hammerX.length; ++n) {
                this.hammerX[n] = dataInputStream.readShort();
                this.hammerY[n] = dataInputStream.readShort();
                this.lockX[n] = dataInputStream.readShort();
                this.lockY[n] = dataInputStream.readShort();
                // Every lock starts closed at its full 64-pixel height.
                this.lockHeight[n] = 64;
                this.lockState[n] = 0;
            }
        }
        catch (IOException ex8) {}
        System.out.println("richagi zamki loaded");
        try {
            final short count = dataInputStream.readShort();
            this.enemyX = new int[count];
            this.enemyY = new int[count];
            this.enemyRangeL = new int[count];
            this.enemyStartY = new int[count];
            this.enemyRangeR = new int[count];
            this.enemyExtra = new int[count];
            this.enemyType = new int[count];
            this.enemyDir = new int[count];
            this.enemyFrame = new int[count];
            this.enemyTimer = new int[count];
            this.enemyHit = new int[count];
            this.enemyHp = new int[count];
            for (int e = 0; e < count; ++e) {
                this.enemyRangeL[e] = dataInputStream.readShort();
                this.enemyStartY[e] = dataInputStream.readShort();
                this.enemyRangeR[e] = dataInputStream.readShort();
                this.enemyExtra[e] = dataInputStream.readShort();
                this.enemyType[e] = dataInputStream.readShort();
                // Enemies start at the left end of their patrol range, walking right.
                this.enemyX[e] = this.enemyRangeL[e];
                this.enemyY[e] = this.enemyStartY[e];
                if (this.enemyType[e] != 2) {
                    this.enemyHp[e] = 4;
                }
                else {
                    this.enemyHp[e] = 25;
                }
            }
        }
        catch (IOException ex9) {}
        try {
            final short count = dataInputStream.readShort();
            this.flierX = new int[count];
            this.flierY = new int[count];
            this.flierMinX = new int[count];
            this.flierMinY = new int[count];
            this.flierMaxX = new int[count];
            this.flierSkipB = new int[count];
            this.flierSkipA = new int[count];
            this.flierMaxY = new int[count];
            this.flierStartMaxX = new int[count];
            this.flierStartMaxY = new int[count];
            this.flierSpeedX = new int[count];
            this.flierSpeedY = new int[count];
            this.flierHealth = new int[count];
            this.flierFrame = new int[count];
            for (int f = 0; f < count; ++f) {
                // Flier fields are read in the order minX, minY, skipA, maxY, maxX, skipB, which
                // differs from the array declaration order.
                this.flierMinX[f] = dataInputStream.readShort();
                this.flierMinY[f] = dataInputStream.readShort();
                this.flierSkipA[f] = dataInputStream.readShort();
                this.flierMaxY[f] = dataInputStream.readShort();
                this.flierMaxX[f] = dataInputStream.readShort();
                this.flierSkipB[f] = dataInputStream.readShort();
                this.flierStartMaxX[f] = this.flierMaxX[f];
                this.flierStartMaxY[f] = this.flierMaxY[f];
                this.flierX[f] = this.flierMinX[f];
                this.flierY[f] = this.flierMinY[f];
                this.flierSpeedX[f] = 4;
                this.flierSpeedY[f] = 4;
                this.flierHealth[f] = 4;
            }
        }
        catch (IOException ex10) {
            System.out.println("" + ex10.toString());
        }
        try {
            final short count = dataInputStream.readShort();
            this.bonusX = new int[count];
            this.bonusY = new int[count];
            this.bonusType = new int[count];
            for (int b = 0; b < count; ++b) {
                this.bonusX[b] = dataInputStream.readShort();
                this.bonusY[b] = dataInputStream.readShort();
                this.bonusType[b] = dataInputStream.readShort();
            }
        }
        catch (IOException ex11) {}
        try {
            final short count = dataInputStream.readShort();
            this.unusedX = new int[count];
            this.unusedY = new int[count];
            for (int u = 0; u < count; ++u) {
                this.unusedX[u] = dataInputStream.readShort();
                this.unusedY[u] = dataInputStream.readShort();
            }
        }
        catch (IOException ex12) {
            ex12.printStackTrace();
        }
        try {
            // The first short of this block is read and discarded; the next two are the player's
            // start position.
            dataInputStream.readShort();
            this.playerX = dataInputStream.readShort();
            this.playerY = dataInputStream.readShort();
        }
        catch (IOException ex13) {
            ex13.printStackTrace();
        }
        try {
            final short count = dataInputStream.readShort();
            this.exitX = new int[count];
            this.exitY = new int[count];
            for (int x = 0; x < count; ++x) {
                this.exitX[x] = dataInputStream.readShort();
                this.exitY[x] = dataInputStream.readShort();
            }
        }
        catch (IOException ex14) {
            ex14.printStackTrace();
        }
        try {
            final short count = dataInputStream.readShort();
            // The hronoskaf position is present only when its count is positive; otherwise
            // hronoskafX and hronoskafY keep -100 from restartLevel.
            if (count > 0) {
                this.hronoskafX = dataInputStream.readShort();
                this.hronoskafY = dataInputStream.readShort();
            }
        }
        catch (IOException ex15) {
            ex15.printStackTrace();
        }
        try {
            tileStream.close();
            backStream.close();
            dataInputStream.close();
        }
        catch (IOException ex16) {}
    }
    
    /**
     * Replaces the settings store with a single record of two booleans; a fresh store gives it
     * record id 1, which loadSettings reads back. Any failure is silently dropped.
     */
    public final void saveSettings() {
        try {
            try {
                if (recordStoreExists("SET_STORE_NAME")) {
                    RecordStore.deleteRecordStore("SET_STORE_NAME");
                }
            }
            catch (RecordStoreException ex2) {}
            final RecordStore openRecordStore = RecordStore.openRecordStore("SET_STORE_NAME", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(50);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(SoundPlayer.isSoundEnabled());
            dataOutputStream.writeBoolean(GameEngine.soundEnabled);
            openRecordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Replaces the progress store with one record of three ints: levelNumber, lives and ammo.
     * restartLevel calls it after incrementing, so the saved number is the level being entered.
     */
    public final void saveProgress() {
        try {
            try {
                if (recordStoreExists("GAME_SAVE_STORE_NAME")) {
                    RecordStore.deleteRecordStore("GAME_SAVE_STORE_NAME");
                }
            }
            catch (RecordStoreException ex2) {}
            final RecordStore openRecordStore = RecordStore.openRecordStore("GAME_SAVE_STORE_NAME", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(50);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            System.out.println(" SavelevelNumber =" + GameEngine.levelNumber);
            dataOutputStream.writeInt(GameEngine.levelNumber);
            dataOutputStream.writeInt(this.lives);
            dataOutputStream.writeInt(this.ammo);
            openRecordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Restores the two settings booleans when the store exists; on any failure the defaults stay
     * and the store is closed if it was opened.
     */
    private static void loadSettings() {
        RecordStore recordStore = null;
        try {
            if (recordStoreExists("SET_STORE_NAME")) {
                recordStore = RecordStore.openRecordStore("SET_STORE_NAME", false);
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                SoundPlayer.setSoundEnabled(dataInputStream.readBoolean());
                GameEngine.soundEnabled = dataInputStream.readBoolean();
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (RecordStoreException ex2) {}
        }
    }
    
    /**
     * One is subtracted from the saved level because restartLevel increments it again when play
     * resumes; a saved 4 loads as 3 and replays level 4.
     */
    public final void loadProgress() {
        RecordStore recordStore = null;
        try {
            if (recordStoreExists("GAME_SAVE_STORE_NAME")) {
                recordStore = RecordStore.openRecordStore("GAME_SAVE_STORE_NAME", false);
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                GameEngine.levelNumber = dataInputStream.readInt() - 1;
                System.out.println("LoadlevelNumber=" + GameEngine.levelNumber);
                this.lives = dataInputStream.readInt();
                this.ammo = dataInputStream.readInt();
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (RecordStoreException ex2) {}
        }
    }
    
    /**
     * Opening without the create flag fails when the store is absent, which is taken as false; any
     * other failure also returns false.
     */
    public static final boolean recordStoreExists(final String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Returns null when the image cannot be created; drawImage and drawSprite skip null images, so
     * a missing resource draws nothing.
     */
    private static Image loadImage(final String path) {
        try {
            System.out.println("" + path);
            return Image.createImage(path);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    public static final void drawImage(final Graphics graphics, final Image image, final int x, final int y, final int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }
    
    /**
     * Draws one rectangle of a sprite sheet by clipping to the destination cell and drawing the
     * whole sheet offset by the rectangle's origin; the anchor is applied by hand because the
     * sheet itself is drawn top-left. For rect {18, 0, 10, 32} with anchor 33 at (50, 100), the
     * cell is 45, 68, 10×32 and the sheet is drawn at (27, 68). The clip is reset to 176×176
     * before and after.
     */
    public static final void drawSprite(final Graphics graphics, final Image image, final int[] rect, final int x, final int y, final int anchor) {
        if (image == null) {
            return;
        }
        graphics.setClip(0, 0, 176, 176);
        final int left = x + alignOffsetX(rect[2], anchor);
        final int top = y + alignOffsetY(rect[3], anchor);
        graphics.clipRect(left, top, rect[2], rect[3]);
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            graphics.drawImage(image, left - rect[0], top - rect[1], 0);
        }
        graphics.setClip(0, 0, 176, 176);
    }
    
    /**
     * Anchor bit 1 (HCENTER) centres horizontally and bit 8 (RIGHT) right-aligns; anything else is
     * treated as left.
     */
    private static int alignOffsetX(final int width, final int anchor) {
        if ((anchor & 0x1) == 0x1) {
            return -(width >>> 1);
        }
        if ((anchor & 0x8) == 0x8) {
            return -width;
        }
        return 0;
    }
    
    /**
     * Anchor bit 2 (VCENTER) centres vertically and bit 32 (BOTTOM) bottom-aligns; anything else
     * is treated as top.
     */
    private static int alignOffsetY(final int height, final int anchor) {
        if ((anchor & 0x2) == 0x2) {
            return -(height >>> 1);
        }
        if ((anchor & 0x20) == 0x20) {
            return -height;
        }
        return 0;
    }
    
    /**
     * Corner-form overlap test with inclusive edges, so boxes that only touch count as
     * overlapping.
     */
    private static boolean rectsOverlap(final int left1, final int top1, final int right1, final int bottom1, final int left2, final int top2, final int right2, final int bottom2) {
        return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
    }
    
    /**
     * Returns a value in min..max inclusive; masking off the sign bit keeps the remainder
     * non-negative, for example randomInt(0, 7) gives 0..7.
     */
    private static int randomInt(final int min, final int max) {
        return min + (GameEngine.random.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
    }
}
