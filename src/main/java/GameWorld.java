/*
 * Runs a J2ME platform game on one thread. Each frame of about 65 ms, run() handles the current
 * screenState: it plays a level, drives a cutscene or attract screen, or runs a menu, then has the
 * view render and steps the music fade. Level state lives in static parallel arrays indexed by
 * sprite slot. loadLevel fills them from a resource stream and reserves 21 slots after the level's
 * own sprites. Menus are rows of glyph codes built by layoutMenu and addTextBlock and animated by
 * updateText; the chosen row comes back through pendingAction, which run() consumes. Only
 * setScreen assigns screenState. Options, the saved game and high scores persist in three record
 * stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Main game world/logic class.
 * Manages the game state, sprites, input, menus, and sound.
 */
public class GameWorld extends Thread implements CommandListener {
    /**
     * Set by the constructor to the most recently built game world.
     */
    public static GameWorld instance;

    // Key codes bound to left, right, jump, fire and pause
    public static int[] keyCodes = {50, 51, 42, 55, 35};
    /**
     * Points added at the end of collectItem, indexed by the touched sprite's type, so it needs an
     * entry for every type value a level can hold; for example type 4 adds 1, type 5 adds 10 and
     * type 7 adds 100.
     */
    private static final byte[] scoreValues = {0, 0, 0, 0, 1, 10, 5, 100, 50, 0, 25, 25, 25, 20, 20, 20, 20, 20, 20, 0,
            0, 0, 0, 0, 0, 0, 0};
    /**
     * Frames left in a timed level (levelMode 1), counted down once per frame in run(); sixteen
     * frames make one displayed unit. setScreen(11) sets it to keyCount * 5 << 4, capped at 1584
     * (99 << 4) so the two-digit display never overflows; 3 keys give 240 frames, shown as 15.
     */
    public static int levelTimeLimit;

    // Sprite arrays
    public static short[] originX;
    /**
     * Rest position of each sprite (with originX above). Moving paths place members at origin plus
     * the path offset, and replaceSprite freezes it at the sprite's current position.
     */
    public static short[] originY;
    /**
     * Current pixel position of each sprite slot in map coordinates, written by the level loader,
     * paths, effects and player logic.
     */
    public static short[] posX;
    public static short[] posY;
    /**
     * Per-slot draw flags. -1 marks a slot as switched off, and code here checks for it before
     * showing gear or shots. 0x2000 is set on left-facing sprites, 0x1000 on a sprite that takes a
     * hit, and the death spin stores multiples of 90.
     */
    public static short[] spriteFlags;
    /**
     * Frame number drawn for each slot; animations, effects and player logic overwrite it.
     */
    public static byte[] spriteFrame;
    /**
     * Edge length in pixels, 8 or 16; overlaps and checkPickups use it as both width and height.
     */
    public static byte[] spriteSize;
    /**
     * Behaviour code per slot. 0 means inactive: a free projectile slot or a sprite that has
     * vanished. Types 19 to 23 have health, 24 and 25 are projectiles flying left and right, 9 is
     * the opened exit, 10 to 12 are the three stones, and 1 marks a sprite turned into a drop.
     */
    protected static byte[] spriteType;
    /**
     * Index into healthValues and healthTypes, or -1 for a sprite without health.
     */
    protected static byte[] healthIndex;
    /**
     * Index of the moving path whose linkedSprites lists this slot, or -1.
     */
    protected static byte[] pathEntryIndex;
    /**
     * Index of the animation group in spriteGroups that drives this slot, or -1.
     */
    protected static byte[] animGroupIndex;
    /**
     * Remaining health per health entry, started from healthBase of its type and lowered by
     * hitDamage on each hit.
     */
    protected static byte[] healthValues;
    /**
     * Type of each health entry, used as the index into healthBase and damageValues.
     */
    protected static byte[] healthTypes;

    // Moving platform paths
    protected static byte[] pathFrame;
    /**
     * Time spent in the current path segment, in the units of the keyframe durations; pathFrame
     * above holds the index of the current keyframe triple.
     */
    protected static short[] pathTimer;
    /**
     * Path offsets are multiplied by scale / 384, so 384 plays the path at its stored size and 768
     * doubles it.
     */
    protected static short[] scaleX;
    protected static short[] scaleY;
    /**
     * Each frame adds 1200 / pathSpeed to the path timer, so it must be non-zero; a speed of 24
     * adds 50.
     */
    protected static short[] pathSpeed;
    /**
     * Which pathTable entry each moving path follows.
     */
    public static byte[] pathIndex;
    /**
     * Offset computed by updatePlatforms for the current frame, already scaled.
     */
    public static short[] frameX;
    public static short[] frameY;
    /**
     * Slots moved by each path; replaceSprite and deactivateSprite take a slot out when it leaves.
     */
    protected static byte[][] linkedSprites;
    /**
     * Number of active paths; updatePlatforms loops over this many.
     */
    protected static short pathCount;

    // Sprite animations
    protected static short[] animTimer;
    /**
     * As with pathSpeed, each frame adds 1200 / animRate to the group's timer.
     */
    protected static short[] animRate;
    /**
     * Index of the current frame triple inside animFrames, always a multiple of 3.
     */
    protected static byte[] animFrameIndex;
    /**
     * Which animFrames set each group plays.
     */
    public static byte[] animTypeIndex;
    /**
     * Slots that each animation group writes frame and flags into.
     */
    protected static byte[][] spriteGroups;
    /**
     * Number of animation groups; setScreen zeroes it on the cutscene and attract screens.
     */
    protected static short animCount;
    /**
     * Starting health per enemy type, read from the statics resource.
     */
    protected static byte[] healthBase;
    /**
     * Damage per enemy type, applied to the player on touch by collectItem.
     */
    protected static byte[] damageValues;
    /**
     * Path keyframes as triples (x, y, duration); updatePlatforms interpolates from the previous
     * triple to the current one.
     */
    public static short[][] pathTable;
    /**
     * Animation frames as triples (frame number, flags, duration).
     */
    public static short[][] animFrames;

    // Player state
    protected static int life;
    /**
     * Health taken from an enemy per hit; resetPlayerPosition sets it to 1.
     */
    protected static int hitDamage;
    /**
     * Spare tries. Each death costs one, and the game ends when a death leaves it negative. It is
     * capped at 99, and 100 gems convert into one.
     */
    protected static int coins;
    /**
     * Gems taken in the current level; the tally screen (state 3) counts them into the score and
     * then resets it.
     */
    protected static int levelGems;
    /**
     * Running gem count; at 100 it wraps to 0 and adds a coin.
     */
    protected static int gems;
    /**
     * Keys gathered. When the walking cutscene ends with keys left, the timed bonus screen (state
     * 11) follows, and its time comes from this count.
     */
    protected static int keyCount;
    protected static int score;
    /**
     * Bits 1, 2 and 4 record the three stones. Reaching 7 opens the exit, and collectItem then
     * sets it to 8, which the HUD also reads as all stones held.
     */
    protected static int powerFlags;
    /**
     * Player velocity in 1/256 pixel per frame; 1280 is 5 pixels per frame.
     */
    protected static int velocityX;
    /**
     * Target horizontal speed from the held direction, ±1280 or 0; friction pulls velocityX toward
     * it.
     */
    protected static int turnRate;
    /**
     * Player hitbox position in 8.8 fixed point, so worldX >> 8 is the pixel x. The hitbox is 7
     * pixels wide and 16 high.
     */
    protected static int worldX;
    protected static int worldY;
    protected static int velocityY;
    /**
     * Added to velocityY each frame; reset and death set it to 320, 1.25 pixels per frame.
     */
    protected static int gravity;
    /**
     * Spawn pixel position from the level header; resetPlayerPosition copies it into the sprite
     * and the hitbox.
     */
    protected static int spawnX;
    protected static int spawnY;
    /**
     * 0 normal, 1 hurt and blinking, 2 dying, 3 dead, 4 drawn into the exit, 5 level done. The
     * attract screen also uses -1 to block the skip key while text is leaving.
     */
    protected static byte playerState;
    /**
     * Timer for states 1, 2 and 4, raised by 256 each frame, so 4096 is 16 frames.
     */
    protected static short stateTick;
    /**
     * Ground contact from the previous frame. collideY bounces only on a landing from the air, and
     * the walk animation resets on the first grounded frame.
     */
    protected static boolean wasOnGround;
    /**
     * Set by collideY when a downward move hits a tile; cleared before each moveStep.
     */
    protected static boolean onGround;
    /**
     * 0 idle, 1 swinging, 2 swing done and waiting for fire to be released.
     */
    protected static int shootState;
    /**
     * Frames into the current swing, 0 to 3; the swing ends when it reaches 4.
     */
    protected static int shootFrame;
    /**
     * Part of the current frame still to move, out of 256; collisions subtract the part already
     * used.
     */
    protected static int stepRemain;
    /**
     * Pixels from the hitbox to the next tile edge along the move, negative when moving left or
     * up.
     */
    protected static int subTileX;
    protected static int subTileY;
    /**
     * Part of a frame, out of 256, until the hitbox reaches that edge; 2^30 when the axis is
     * still.
     */
    protected static int ratioXStep;
    protected static int ratioYStep;
    /**
     * Gear levels, 0 for none; each level picks different physics and sprites, and HUD slots 19 to
     * 21 show them.
     */
    protected static byte hatLevel;
    protected static byte weaponLevel;
    protected static byte bootsLevel;
    /**
     * Slot layout after the level's sprites, set by loadLevel: player, then shot (2 slots), boots
     * (3), hat (2), projectiles (8) and pointer particles (5).
     */
    protected static int playerIndex;
    /**
     * 0 faces right, 8192 faces left. The value equals the left-facing sprite flag and is ORed
     * into the player's flags.
     */
    protected static int facing;
    protected static int startFacing;
    protected static boolean wasJumpHeld;
    /**
     * First of the two shot slots drawn during a swing.
     */
    protected static int bulletIndex;
    protected static int hatIndex;
    protected static int bootsIndex;
    /**
     * Slot of the type-2 sprite the pointer particles aim at, or -1; loadLevel records it.
     */
    protected static int targetIndex;
    /**
     * Slots of the type 10, 11 and 12 stones. Enemies of types 20, 21 and 22 turn into copies of
     * these, and drops copy their current frame.
     */
    protected static int stoneIndexA;
    protected static int stoneIndexB;
    protected static int stoneIndexC;
    /**
     * A type-4 sprite placed at x 256 or more, used as the template that a defeated type-19 enemy
     * turns into; -1 if the level has none.
     */
    protected static int pickupIndex;
    /**
     * Exit slot, loaded hidden until all three stones are collected.
     */
    protected static int exitIndex;
    protected static int projectileBase;
    protected static int particleBase;
    /**
     * Where spawnProjectile starts looking for a free projectile slot, 0 to 7.
     */
    protected static int nextProjectile;
    /**
     * Camera position in 8.8 fixed point, moved by a damped spring in updatePlayer.
     */
    protected static int cameraX;
    protected static int cameraY;
    /**
     * Camera velocity carried between frames; part of it is kept each frame for smoothing.
     */
    protected static int cameraVelX;
    protected static int cameraVelY;

    // Running sprite effects (appear, vanish, drop)
    protected static byte[] effectTypes;
    /**
     * Effect list as parallel arrays, one entry per running effect, grown by addEffect and shrunk
     * by removeEffect. This array holds the sprite slot; effectTypes above holds the type restored
     * when the effect ends.
     */
    protected static byte[] effectSlots;
    /**
     * Frames since the effect began; the animation phase is half of this.
     */
    protected static byte[] effectTimers;
    /**
     * 0 vanish, 1 turn into a drop, 2 appear, 10 drop bouncing to rest.
     */
    protected static byte[] effectKinds;
    protected static byte[] effectAux;
    /**
     * Vertical pixel speed of a bouncing drop.
     */
    protected static byte[] effectVelY;

    // Menu text
    protected static int textAccelX;
    /**
     * Fly-in and fly-out acceleration per axis (with textAccelX above), ±455 or 0, in 1/256 pixel
     * per frame squared. At the 12th frame the offset is 455 * 144 / 256, just under 256 pixels.
     */
    protected static int textAccelY;
    /**
     * Frame on which each glyph begins its X move in a transition; delayY does the same for Y.
     */
    protected static int[] delayX;
    protected static int[] delayY;
    /**
     * Resting glyph position in 8.8 fixed point, set by addTextBlock.
     */
    protected static int[] charBaseX;
    protected static int[] charBaseY;
    /**
     * Screen to return to from options or a help form; -1 until a menu sets it.
     */
    protected static byte lastCommand = -1;
    /**
     * Glyph drawn in each text slot. Blinking writes 0 here while charCodes keeps the real code.
     */
    protected static byte[] charGlyphs;
    /**
     * Current drawn position of each glyph; 240 parks it off screen until a transition moves it.
     */
    protected static short[] charScreenX;
    protected static short[] charScreenY;
    /**
     * Real glyph code of each slot; on the name entry screen it also holds the typed letters.
     */
    private static byte[] charCodes;
    /**
     * Frames since the game began.
     */
    private static long tickCount = 0L;
    /**
     * Frames since the last screen change; cutscene steps are keyed to its values.
     */
    private static long stateTimer;
    /**
     * Rows of each menu as stringTable indices; the outer index is the menu id passed to
     * layoutMenu.
     */
    protected static final byte[][] menuLayouts = {
            {0, 1, 2, 3, 79, 80, 4},
            {2, 5, 6, 50, 7, 53},
            {7, 8, 9, 10, 11, 49, 53},
            {12, 13, 14, 15, 14},
            {16, 17, 2, 54},
            {18, 14, 14},
            {19, 15, 14},
            {20, 21, 22, 23},
            {3, 14, 14, 14, 14, 14, 14, 24},
            {14, 14, 14, 14, 14, 14, 14, 24},
            {43, 44, 45, 46, 47, 48, 24},
            {0, 55, 1, 2, 3, 79, 80, 4},
            {56, 57, 58, 14, 14, 14, 14, 14},
            {59},
            {18, 60, 61, 62, 63, 64},
            {65, 66, 67, 68, 69, 14, 24},
            {70, 71, 14, 14, 14, 14, 14, 14},
            {72, 73, 74, 75, 76, 14, 14, 14},
            {77, 78, 14, 14, 14, 14, 14, 14}
    };
    /**
     * Strings from stringsit.bin, already converted to glyph codes by encodeChar.
     */
    protected static byte[][] stringTable;
    /**
     * Block type for each row of menuLayouts: 0 plain text, 1 heading followed by a gap, 2 to 6
     * selectable. On confirm, type 2 flies the text out and then acts, 3 acts at once, 4 waits for
     * a key to bind and 5 starts name entry. Type 6 acts on any key.
     */
    protected static final byte[][] menuSpacing = {
            {1, 2, 2, 2, 2, 2, 2}, {1, 3, 3, 3, 2, 2}, {1, 4, 4, 4, 4, 4, 2}, {1, 0, 0, 0, 0},
            {1, 2, 2, 2}, {1, 0, 0}, {1, 0, 0}, {1, 0, 5, 2}, {1, 0, 0, 0, 0, 0, 1, 6},
            {1, 0, 0, 1, 0, 0, 0, 6}, {0, 1, 0, 0, 0, 0, 6}, {1, 2, 2, 2, 2, 2, 2, 2},
            {0, 0, 0, 0, 0, 0, 0, 0}, {0}, {1, 0, 0, 0, 0, 0}, {0, 0, 1, 0, 0, 0, 2},
            {0, 1, 1, 1, 1, 1, 1, 1}, {0, 0, 0, 0, 0, 1, 1, 1}, {0, 0, 1, 1, 1, 1, 1, 1}
    };
    /**
     * First glyph index of each selectable block, in the order added; selectedIndex indexes these
     * three arrays.
     */
    private static short[] textBlockStarts;
    private static byte[] textBlockLengths;
    private static byte[] textBlockTypes;
    /**
     * Selectable block under the cursor.
     */
    private static byte selectedIndex;
    /**
     * Selected block index reported to run(), or -1; run() resets it or switches screen.
     */
    private static byte pendingAction;
    /**
     * 0 navigating, 1 waiting for a key to bind, 2 entering a name, 3 navigating while some action
     * has no key.
     */
    private static byte menuMode;
    /**
     * Frames since the menu appeared or since the last key press; several screens time out on it.
     */
    private static long menuTimer;
    /**
     * Frames since the text transition started.
     */
    private static int menuAnimFrame;
    /**
     * Scroll position bounced around the map on attract screens 17 and 19.
     */
    private static short bounceX;
    private static short bounceY;
    /**
     * Scroll step direction; X moves 2 pixels per frame and Y by 2 * dir / 3.
     */
    private static byte bounceDirX = 1;
    private static byte bounceDirY = 1;
    /**
     * 0 idle, 1 text flying in, 2 text flying out.
     */
    private static byte transitionMode = 0;
    /**
     * Key state seen on the previous frame, so updateText reacts only to changes.
     */
    private static int lastInput;
    /**
     * Glyph under the name entry cursor; cursorOffset is its position inside the block.
     */
    private static int cursorIndex;
    private static int cursorOffset;
    /**
     * Gems still to be counted into the score on the tally screen.
     */
    private static int pendingBonus;
    /**
     * Help or about form while shown; dropped when leaving states 14 and 15.
     */
    private static Form helpForm;
    // Set by the form's command on the UI thread, so that the game thread leaves the form itself
    private static volatile boolean leaveForm;

    // Input state flags
    public static int inputState;
    /**
     * Action keys, set through the keyCodes bindings in recordKey.
     */
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean jumpHeld;
    public static boolean fireHeld;
    public static boolean pauseHeld;
    public static boolean backHeld;
    /**
     * Menu navigation keys; forwardHeld moves down the list and backHeld moves up.
     */
    public static boolean forwardHeld;
    public static boolean confirmHeld;
    /**
     * Jump key state from the previous frame, so holding jump lifts off the ground only once.
     */
    public static boolean jumpWasHeld;

    /**
     * Saved world and level, filled by loadRecord for continueGame.
     */
    private byte savedWorld;
    private byte savedLevel;

    // Level/world indices
    public static byte worldIndex;
    /**
     * levelIndex and worldIndex just above give the current level. setScreen picks music from
     * them, and saveRecord writes both.
     */
    public static byte levelIndex;
    /**
     * Mode from the level header: 1 is timed, 2 ends with the walking cutscene (state 18).
     */
    public static int levelMode;
    /**
     * Level that follows, read from the current level's header.
     */
    protected static byte nextWorld;
    protected static byte nextLevel;
    protected static String levelSubtitle;
    protected static String levelTitle;
    /**
     * Map ids handed to view.loadMap for the two layers.
     */
    public static int backgroundMap;
    public static int foregroundMap;
    /**
     * One-letter resource name; the music file is /res/<name>.mid.
     */
    public static char musicName;
    public static GameView view;
    /**
     * Starts at 99 so the constructor's first setScreen is not skipped by the equality check and,
     * being 16 or above, loads the title maps.
     */
    public static byte screenState = 99;
    /**
     * Whether a save existed when the main menu was built; with one, every menu row shifts down by
     * one.
     */
    private static boolean hasSave;

    // Title pieces
    public static short[] homeX;
    /**
     * Title logo pieces: nine 16-pixel tiles, four on a top row and five below, each flying along
     * its own direction.
     */
    public static short[] homeY;
    public static short[] pieceX;
    public static short[] pieceY;
    public static short[] pieceWidth;
    public static short[] pieceHeight;
    /**
     * Direction per piece in 1/4096 units, each about one unit long; (2896, 2896) is 45 degrees,
     * and 2896² + 2896² is about 4096².
     */
    public static short[] pieceDeltaX;
    public static short[] pieceDeltaY;
    /**
     * Resting position: the home offset plus the centring of the map on the screen.
     */
    public static short[] targetX;
    public static short[] targetY;
    /**
     * Frame on which each piece starts moving; initTitle sets all of them to 0.
     */
    public static short[] startFrame;
    /**
     * 1 assembling, 2 scattering, 3 assembled, 4 scattered.
     */
    public static byte transitionPhase;
    /**
     * Frames into the current piece movement; movement ends at 18.
     */
    private static int transitionFrame;

    // Physics constants
    private static byte idleLimit = 100;
    private static byte hopHeight = 10;
    private static byte runLimit = 110;
    private static byte gravityLimit = 20;
    private static byte sideLimit = 30;
    private static byte slowSpeed = 10;
    private static byte dashSpeed = 20;
    private static byte deathLimit = (byte) 0x7f;
    private static byte hitWidth = 20;
    private static byte hitHeight = 20;
    private static byte maxHeight = (byte) 0x7f;
    private static byte maxSpeed = (byte) 0x7f;
    private static byte maxFall = (byte) 0x7f;
    private static byte wallLimit = 120;
    private static byte bossLimit = (byte) 0x7f;

    // Volume/Audio control
    private static int volumeTarget;
    /**
     * Volume change per frame toward volumeTarget, at least 1 in size while a fade runs.
     */
    private static int volumeStep;
    /**
     * Volume last sent to volumeControl, 0 to 100.
     */
    private static int musicVolume;
    private static VolumeControl volumeControl;
    /**
     * Options read and written by loadOptions and saveOptions.
     */
    private static boolean vibrationEnabled = true;
    private static boolean soundEnabled = false;
    private static Player musicPlayer;
    /**
     * Cache of six 7-byte score records, best first; read from the store once.
     */
    private static byte[][] hiscoreRecords;

    /**
     * State of the Park–Miller generator in nextRandom, seeded from the clock.
     */
    private static int randSeed;

    /**
     * Key code sequences checked against recent presses on the pause screen; the row index picks
     * the effect in checkCheat. No row is longer than 6, the size of cheatHistory.
     */
    private static final byte[][] cheatCodes = {
            {0x35, 0x34, 0x33, 0x33},
            {0x37, 0x35, 0x34, 0x37},
            {0x33, 0x32, 0x35, 0x35},
            {0x33, 0x35, 0x39},
            {0x35, 0x38, 0x36, 0x37},
            {0x37, 0x39, 0x34, 0x36},
            {0x34, 0x32, 0x36, 0x36, 0x33, 0x37},
            {0x37, 0x34, 0x36, 0x36, 0x38},
            {0x32, 0x35, 0x33, 0x32, 0x37},
            {0x38, 0x34, 0x36, 0x33}
    };

    /**
     * Ring of the last six key presses; recordKey writes at cheatIndex.
     */
    private static int[] cheatHistory;
    private static int cheatIndex = 0;

    /**
     * Frames left in a HUD slot's blink, with messageType naming the slot; -1 leaves the countdown
     * stopped.
     */
    private int messageTimer;
    private int messageType;


    // ---- Constructor & main thread loop ----
    public GameWorld(GameView gameView) {
        // Order matters. Strings load before setScreen builds menus and before readHiscores seeds
        // default names from them. Options load first so the title music follows the sound
        // setting. transitionPhase 4 makes setScreen start the logo assembly.
        instance = this;
        view = gameView;
        randSeed = (int) System.currentTimeMillis();
        transitionPhase = 4;
        loadStrings();
        loadOptions();
        setScreen((byte) 9);
        readHiscores(true);
        initAudio();
        loadStatics();
        // Clears the values loadStatics read from the statics header.
        savedLevel = 0;
        savedWorld = 0;
    }

    /**
     * Switches screens. States 14 and 15 swap in a form. States 16 and above use level maps: 16
     * play, 17 and 19 attract, 18 walking cutscene, 20 intro. Lower states are menus over the
     * title maps. Every switch except to a form rebuilds the menu text, restarts the timers and
     * clears the typed key history.
     */
    public void setScreen(byte newState) {
        // Returning early makes repeated calls from run() harmless.
        if (newState == screenState) {
            return;
        }
        if (newState != 14 && newState != 15) {
            // Coming back from a form makes the view the current display again.
            if (screenState == 14 || screenState == 15) {
                helpForm = null;
                Game.instance.display.setCurrent(view);
            }
            // Text arrays are dropped so the layouts below start from empty lists.
            resetMenu();
            menuTimer = 0L;
            if (newState >= 16) {
                view.setOverlay(false);
                // Going from 17 to 19 keeps the random level and maps already on screen.
                if (newState != 19 || screenState != 17) {
                    view.update();
                    if (newState == 19 || newState == 17) {
                        // Attract screens show a random level, with world and level each picked by
                        // nextRandom() % 5.
                        loadLevel(nextRandom() % 5, nextRandom() % 5, false);
                    }
                    loadLevelMaps();
                }
                GameView.setDrawMode((byte) 0);
                if (newState == 16) {
                    // Music by place: level 5 of any world plays 'b'. World 4 plays 'p', except
                    // level 4, which plays 'c'. Worlds 3, 2, 1 and 0 play 'l', 'w', 'n' and 's'.
                    if (levelIndex == 5) {
                        musicName = 'b';
                    } else if (worldIndex == 4) {
                        musicName = 'p';
                        if (levelIndex == 4) {
                            musicName = 'c';
                        }
                    } else if (worldIndex == 3) {
                        musicName = 'l';
                    } else if (worldIndex == 2) {
                        musicName = 'w';
                    } else if (worldIndex == 1) {
                        musicName = 'n';
                    } else {
                        musicName = 's';
                    }
                    playMusic(musicName, 'm');
                    // HUD of 25 glyph slots: 0 to 12 on the top row, 13 to 24 on the bottom. run()
                    // writes coins at 1–2, hearts at 3–5, a seven-digit score at 6–12, keys or
                    // timer at 14–17, gear at 19–21 and gems at 23–24.
                    charScreenX = new short[25];
                    charScreenY = new short[25];
                    charGlyphs = new byte[25];
                    charCodes = new byte[25];
                    charBaseX = new int[25];
                    charBaseY = new int[25];
                    charScreenX[0] = 0;
                    charScreenX[1] = 8;
                    charScreenX[2] = 16;
                    charScreenX[3] = 24;
                    // Hearts sit at 24, 28 and 32, only 4 pixels apart.
                    charScreenX[4] = 28;
                    charScreenX[5] = 32;
                    // Score digits end flush with the right edge: 7 slots of 8 pixels start at
                    // width - 56.
                    charScreenX[6] = (short) (GameView.screenWidth - 56);
                    charScreenX[7] = (short) (charScreenX[6] + 8);
                    charScreenX[8] = (short) (charScreenX[7] + 8);
                    charScreenX[9] = (short) (charScreenX[8] + 8);
                    charScreenX[10] = (short) (charScreenX[9] + 8);
                    charScreenX[11] = (short) (charScreenX[10] + 8);
                    charScreenX[12] = (short) (charScreenX[11] + 8);
                    charScreenX[13] = 0;
                    charScreenX[14] = 8;
                    charScreenX[15] = 16;
                    charScreenX[16] = 24;
                    charScreenX[17] = 32;
                    charScreenX[18] = 40;
                    // Bottom-right slots reuse the score columns.
                    charScreenX[19] = charScreenX[7];
                    charScreenX[20] = charScreenX[8];
                    charScreenX[21] = charScreenX[9];
                    charScreenX[22] = charScreenX[10];
                    charScreenX[23] = charScreenX[11];
                    charScreenX[24] = charScreenX[12];

                    for (int slot = 0; slot < 25; slot++) {
                        if (slot < 13) {
                            charScreenY[slot] = 0;
                        } else {
                            charScreenY[slot] = (short) (GameView.viewHeight - 8);
                        }
                    }
                    // Start the view at the camera, converted from fixed point to pixels.
                    GameView.scrollTo(cameraX >> 8, cameraY >> 8);
                } else {
                    // No animation groups run on these screens.
                    animCount = 0;
                    if (newState != 17 && newState != 19) {
                        if (newState == 18) {
                            playMusic('t', 'm');
                            view.clearScreen();
                            // Walking cutscene. Slot 0 walks in from x -16, and slot 1, mirrored,
                            // waits at 184 until slot 0 reaches it; slots 2 to 6 hold the pointer
                            // particles.
                            spriteSize = new byte[7];
                            posX = new short[7];
                            posY = new short[7];
                            spriteFrame = new byte[7];
                            spriteFlags = new short[7];
                            spriteSize[0] = spriteSize[1] = 16;
                            posY[0] = posY[1] = 112;
                            posX[1] = 184;
                            posX[0] = -16;
                            spriteFrame[0] = 0;
                            spriteFrame[1] = 10;
                            spriteFlags[1] = 8192;
                            // particleBase 2 puts the pointer in slots 2 to 6.
                            particleBase = 2;
                            targetIndex = 2;
                            initParticles();
                            layoutMenu(12);
                        } else if (newState == 20) {
                            // Intro cutscene. Slots 0 to 3 stand in a row and slots 4 to 6 form a
                            // separate group; run() switches them on and off by stateTimer.
                            playMusic('t', 'm');
                            view.clearScreen();
                            spriteSize = new byte[7];
                            posX = new short[7];
                            posY = new short[7];
                            spriteFrame = new byte[7];
                            spriteFlags = new short[7];
                            spriteType = new byte[7];
                            animGroupIndex = new byte[7];
                            animFrameIndex = new byte[7];
                            animRate = new short[7];
                            pathEntryIndex = new byte[7];
                            animTimer = new short[7];
                            clearEffects();

                            for (int slot = 0; slot < 7; slot++) {
                                spriteSize[slot] = 16;
                                posY[slot] = 112;
                                // Row positions: centre + (slot - 2) * 18 - 8, plus 16 for slots
                                // past 1. On a 176-pixel screen this gives 44, 62, 96 and 114.
                                posX[slot] = (short) ((GameView.screenWidth >> 1) + (slot - 2) * 18 - 8);
                                if (slot > 1) {
                                    posX[slot] += 16;
                                }
                                spriteFrame[slot] = 10;
                                pathEntryIndex[slot] = animGroupIndex[slot] = -1;
                                if (slot > 1) {
                                    spriteFlags[slot] = 8192;
                                }
                            }
                            spriteFrame[1] = 0;
                            spriteFrame[4] = 25;
                            spriteFrame[5] = 26;
                            spriteFrame[6] = 25;
                            pathEntryIndex[4] = animGroupIndex[4] = -1;
                            pathEntryIndex[5] = animGroupIndex[5] = -1;
                            pathEntryIndex[6] = animGroupIndex[6] = -1;
                            posY[4] = posY[6] = 73;
                            posY[5] = 85;
                            posX[4] = (short) ((GameView.screenWidth >> 1) - 20);
                            posX[5] = (short) (posX[4] + 12);
                            posX[6] = (short) (posX[5] + 12);
                            // Slots 4 to 6 start switched off.
                            spriteFlags[4] = spriteFlags[5] = spriteFlags[6] = -1;
                            spriteSize[4] = spriteSize[5] = spriteSize[6] = 16;
                            layoutMenu(16);
                            startTextTransition((byte) 1);
                        }
                    } else {
                        // State 17 shows layout 10. State 19 shows the high score table, writing
                        // each of the six lines at the y of glyph 7 + slot of layout 8.
                        if (newState == 17) {
                            layoutMenu(10);
                        } else {
                            layoutMenu(8);
                            byte[][] scores = readHiscores(false);

                            for (int slot = 0; slot < 6; slot++) {
                                addTextBlock(scores[slot], charBaseY[7 + slot] >> 8, (byte) 0, false);
                            }
                        }
                        startTextTransition((byte) 1);

                        // Switches off every slot below particleBase, leaving only the map and the
                        // pointer.
                        for (int slot = 0; slot < particleBase; slot++) {
                            spriteFlags[slot] = -1;
                        }
                        // The bounce restarts from the corner only when entering this pair of
                        // screens fresh.
                        if (screenState != 17 && screenState != 19) {
                            bounceX = 0;
                            bounceY = 0;
                            bounceDirX = 1;
                            bounceDirY = 2;
                        }
                    }
                }
                if (screenState != 17 && screenState != 19) {
                    // Centre a 216-pixel-high area vertically in the view.
                    GameView.setScrollClamped(0, (216 - GameView.viewHeight) / 2);
                    GameView.setOffset(0, (216 - GameView.viewHeight) / 2);
                }
            } else {
                // Leaving a level or cutscene: restore the title music (except coming from the
                // attract screens) and load title maps 1 and 0.
                if (screenState >= 16) {
                    if (screenState != 19 && screenState != 17) {
                        playMusic('t', 'm');
                    }
                    if (newState != 0 && newState != 4) {
                        view.clearScreen();
                    } else {
                        view.update();
                    }
                    view.loadMap(1, (byte) 1);
                    view.loadMap(0, (byte) 0);
                    GameView.setScrollClamped(0, 0);
                    GameView.setOffset(0, (216 - GameView.viewHeight) / 2);
                    GameView.setDrawMode((byte) 1);
                    bounceX = 0;
                    bounceY = 0;
                    view.setOverlay(true);
                }
                // Reassemble the logo when it is scattered or scattering; initTitle sets phase 1.
                if (transitionPhase == 4 || transitionPhase == 2) {
                    initTitle();
                    updateTitle();
                }

                // States 5, 12, 10 and 13 share the level intro layout 5, and 11 uses layout 14.
                // State 0 picks layout 11 with a save and 0 without; other menus use their own
                // number.
                if (newState != 5 && newState != 12 && newState != 10 && newState != 13) {
                    if (newState == 11) {
                        layoutMenu(14);
                        // Example: 4 keys give 4 * 5 << 4 = 320 frames, shown as 20.
                        levelTimeLimit = keyCount * 5 << 4;
                        if (levelTimeLimit > 1584) {
                            levelTimeLimit = 1584;
                        }
                        // Write the key count and the time into layout 14 at glyphs 37 and 39.
                        writeGlyphs(encodeNumber(keyCount, 2), 37);
                        writeGlyphs(encodeNumber(levelTimeLimit >> 4, 2), 39);
                    } else if (newState == 0) {
                        // The assignment keeps the result for run(), which shifts the menu rows
                        // when a save exists.
                        if (hasSave = hasRecord()) {
                            layoutMenu(11);
                        } else {
                            layoutMenu(0);
                        }
                    } else {
                        layoutMenu(newState);
                    }
                } else {
                    layoutMenu(5);
                }

                // Level intro screens prepare the level. 5 starts a new game and 13 continues a
                // save. 10 loads the next level and saves, and 12 restarts after a death with life
                // refilled. 11 loads the next level for the timed bonus.
                if (newState == 5 || newState == 12 || newState == 10 || newState == 13 || newState == 11) {
                    view.clearScreen();

                    if (newState == 5) {
                        startNewGame();
                        clearPowerups();
                    }
                    if (newState == 13) {
                        continueGame();
                    } else if (newState == 10) {
                        loadLevel(nextWorld, nextLevel, false);
                        resetPlayerPosition();
                        clearPowerups();
                        // Saving here makes continue resume at the level just entered.
                        saveRecord();
                    } else if (newState == 12) {
                        // The loaded level stays; restartLevel resets only life and position.
                        restartLevel();
                    }
                    if (newState == 11) {
                        loadLevel(nextWorld, nextLevel, false);
                        resetPlayerPosition();
                        clearPowerups();
                    } else {
                        // Level names arrive as plain bytes, so encode is true.
                        addTextBlock(levelTitle.getBytes(), charBaseY[10] >> 8, (byte) 0, true);
                        addTextBlock(levelSubtitle.getBytes(), charBaseY[11] >> 8, (byte) 0, true);
                    }
                }
                if (newState == 6) {
                    // The game over screen shows the score.
                    addTextBlock(encodeNumber(score, 8), charBaseY[16] >> 8, (byte) 0, false);
                } else if (newState == 3) {
                    // The tally starts at 00, and run() counts levelGems up from there.
                    pendingBonus = levelGems;
                    addTextBlock(encodeNumber(0, 2), charBaseY[13] >> 8, (byte) 0, false);
                    addTextBlock(encodeNumber(score, 8), charBaseY[20] >> 8, (byte) 0, false);
                } else if (newState == 7) {
                    // Name entry starts in letter mode at the first letter.
                    menuMode = 2;
                    cursorOffset = 0;
                }

                // No selection yet; the text flies in.
                pendingAction = -1;
                startTextTransition((byte) 1);
            }
            // A cheat code must be typed within one screen.
            cheatHistory = new int[6];
            screenState = newState;
            stateTimer = 0L;
        } else {
            if (newState == 14) {
                // Help or about form with a single exit command; commandAction asks run() to leave
                // it.
                helpForm = new Form("Aiuto");
                helpForm.append("Ad ogni livello, raccolga le tre pietre colorate per aprire il portal al livello seguente. Entri nel menu di Opzioni per cambiare i comandi del gioco.");
            } else {
                helpForm = new Form("Sul Nano Kid");
                helpForm.append("Sviluppatore: Example Studio! www.studio.example\n\nMIDlet nome: Nano Kid\nVersione: 1.0.2");
            }
            helpForm.addCommand(new Command("Uscita", Command.OK, 1));
            helpForm.setCommandListener(this);
            Game.instance.display.setCurrent(helpForm);
            // Menu state is left as it was; setScreen(lastCommand) in run() rebuilds it on return.
            screenState = newState;
        }
    }

    // ---- Main game loop ----
    public void run() {
        // Each frame handles the current screen, then renders and steps the music fade. Most
        // screens poll pendingAction, set by updateText when a row is chosen, and use stateTimer
        // or menuTimer for timed steps.
        long lastTime = 0L;
        long frameTime = 65L;
        try {
            while (true) {
                // Frame pacing: sleep for the rest of 65 ms, at least 5 ms. A frame that took 20
                // ms sleeps 45 ms, about 15 frames per second.
                Thread.sleep(Math.max(frameTime - (System.currentTimeMillis() - lastTime), 5L));
                lastTime = System.currentTimeMillis();
                ++stateTimer;
                // A form's exit command only sets the flag; the switch happens here on the game
                // thread.
                if (leaveForm) {
                    leaveForm = false;
                    setScreen(lastCommand);
                }
                // Playing a level.
                if (screenState == 16) {
                    // Timed level: at 0, show layout 13 and stop any HUD blink.
                    if (levelMode == 1) {
                        --levelTimeLimit;
                        if (levelTimeLimit == 0) {
                            resetMenu();
                            messageTimer = -1;
                            messageType = 0;
                            layoutMenu(13);
                            startTextTransition((byte) 1);
                            updateText();
                        } else if (levelTimeLimit > 0) {
                            // The HUD shows whole units at 14–15, a point (glyph 52) and tenths:
                            // 40 frames show 02.5, since 40 >> 4 = 2 and (40 * 5 >> 3) % 10 = 5.
                            writeGlyphs(encodeNumber(levelTimeLimit >> 4, 2), 14);
                            charGlyphs[16] = 52;
                            charGlyphs[17] = (byte) ((levelTimeLimit * 5 >> 3) % 10 + 16);
                            // Tick once per displayed unit.
                            if (levelTimeLimit % 16 == 0) {
                                playSound((byte) 1);
                            }
                        }
                    }
                    // After time runs out, the text leaves 25 frames later, and the level then
                    // ends with the keys spent.
                    if (levelMode == 1 && levelTimeLimit <= 0) {
                        if (levelTimeLimit == -25) {
                            startTextTransition((byte) 2);
                        } else if (levelTimeLimit < -25 && transitionMode == 0) {
                            setPlayerState((byte) 5);
                            keyCount = 0;
                        }
                        updateText();
                    } else {
                        updatePlayer();
                        // Fixed HUD icons.
                        charGlyphs[0] = 3;
                        charGlyphs[22] = 1;
                        charGlyphs[13] = 4;
                        // Stone slots show glyph 12 when a stone is missing. powerFlags above 7
                        // means the exit has opened, so all three show.
                        if (levelMode != 1) {
                            charGlyphs[15] = charGlyphs[16] = charGlyphs[17] = 12;
                            if ((powerFlags & 1) != 0 || powerFlags > 7) {
                                charGlyphs[15] = 14;
                            }
                            if ((powerFlags & 2) != 0 || powerFlags > 7) {
                                charGlyphs[16] = 15;
                            }
                            if ((powerFlags & 4) != 0 || powerFlags > 7) {
                                charGlyphs[17] = 13;
                            }
                            // Digit glyphs start at 16, so keyCount + 16 draws the count.
                            charGlyphs[14] = (byte) (keyCount + 16);
                        }
                        for (int slot = 0; slot < 3; ++slot) {
                            // One heart glyph per point of life.
                            if (life > slot) {
                                charGlyphs[slot + 3] = 2;
                            } else {
                                charGlyphs[slot + 3] = 0;
                            }
                        }
                        writeGlyphs(encodeNumber(coins, 2), 1);
                        writeGlyphs(encodeNumber(gems % 100, 2), 23);
                        writeGlyphs(encodeNumber(score, 7), 6);
                        // Gear icons; 5 shows an empty slot.
                        if (weaponLevel == 0) {
                            charGlyphs[19] = 5;
                        } else {
                            charGlyphs[19] = (byte) (8 - weaponLevel);
                        }
                        if (bootsLevel == 0) {
                            charGlyphs[20] = 5;
                        } else {
                            charGlyphs[20] = (byte) (12 - bootsLevel);
                        }
                        if (hatLevel == 0) {
                            charGlyphs[21] = 5;
                        } else {
                            charGlyphs[21] = (byte) (7 + hatLevel);
                        }
                        // Pause on the bound pause key unless the held key is keyClear.
                        if (inputState != GameView.keyClear && pauseHeld) {
                            setScreen((byte) 4);
                        }
                        if (messageTimer > 0) {
                            // Odd frames blank the slot, so 24 frames give 12 blinks.
                            if ((messageTimer & 1) == 1) {
                                charGlyphs[messageType] = 0;
                            }
                            --messageTimer;
                        }
                    }
                    if (playerState == 3) {
                        // Dead: restart while coins remain, otherwise game over and the save is
                        // erased.
                        if (coins >= 0) {
                            setScreen((byte) 12);
                        } else {
                            setScreen((byte) 6);
                            eraseRecord();
                        }
                    } else if (playerState == 5) {
                        // Level done: levelMode 2 goes through the walking cutscene, other levels
                        // go to the tally.
                        if (levelMode == 2) {
                            backgroundMap = 3;
                            foregroundMap = 2;
                            setScreen((byte) 18);
                        } else {
                            setScreen((byte) 3);
                        }
                    }
                } else if (screenState == 18) {
                    view.clearScreen();
                    // Slot 0 walks 3 pixels per frame. Once it is 20 pixels ahead, slot 1 turns to
                    // face right and follows at that distance.
                    posX[0] += 3;
                    spriteFrame[0] = (byte) ((tickCount >> 1) % 2L);
                    if (posX[0] - posX[1] > 20) {
                        posX[1] = (short) (posX[0] - 20);
                        spriteFlags[1] = 0;
                        spriteFrame[1] = (byte) (spriteFrame[0] + 10);
                    }
                    if (stateTimer == 55L) {
                        startTextTransition((byte) 1);
                    }
                    // The camera follows the walker; the pointer aims at a fixed map point.
                    GameView.scrollTo(posX[0] + 8 - (GameView.viewWidth >> 1), (216 - GameView.viewHeight) / 2);
                    GameView.setOffset(GameView.layerX, (216 - GameView.viewHeight) / 2);
                    updatePointer(160 - GameView.layerX, 88 - GameView.layerY, GameView.scrollX, GameView.scrollY);
                    // At 120 frames the text leaves and the music fades. After that, keys lead to
                    // the bonus screen, otherwise to the next level.
                    if (stateTimer == 120L) {
                        startTextTransition((byte) 2);
                        fadeVolume(0, 20);
                    } else if (stateTimer > 120L && transitionMode == 0) {
                        if (keyCount > 0) {
                            setScreen((byte) 11);
                        } else {
                            view.update();
                            // A header-only read of nextWorld/nextLevel replaces them with that
                            // level's own successor, which state 10 then loads.
                            loadLevel(nextWorld, nextLevel, true);
                            setScreen((byte) 10);
                        }
                    }
                    updateText();
                } else if (screenState == 20) {
                    view.clearScreen();
                    // Any key skips ahead to 249, so the next frame runs the closing step.
                    if (inputState != 0 && stateTimer < 250L && transitionMode == 0) {
                        stateTimer = 249L;
                    }
                    if (stateTimer > 250L && transitionMode == 0) {
                        setScreen((byte) 5);
                    } else if (stateTimer == 250L) {
                        fadeVolume(0, 20);
                        startTextTransition((byte) 2);
                    } else if (stateTimer == 210L) {
                        layoutMenu(18);
                        startTextTransition((byte) 1);
                    } else if (stateTimer == 200L) {
                        deactivateSprite(4);
                        deactivateSprite(5);
                        deactivateSprite(6);
                        vibrate(200);
                    } else if (stateTimer > 180L && transitionMode == 0 && stateTimer < 200L) {
                        resetMenu();
                    } else if (stateTimer == 180L) {
                        startTextTransition((byte) 2);
                    } else if (stateTimer == 140L) {
                        // Hide slots 0, 2 and 3, keeping slot 1.
                        for (int slot = 0; slot < 4; ++slot) {
                            if (slot != 1) {
                                deactivateSprite(slot);
                            }
                        }
                        vibrate(200);
                    } else if (stateTimer == 100L) {
                        layoutMenu(17);
                        startTextTransition((byte) 1);
                    } else if (stateTimer == 75L) {
                        // Show slots 4 and 5, and slot 6 mirrored.
                        spriteFlags[4] = spriteFlags[5] = 0;
                        spriteFlags[6] = 8192;
                        vibrate(200);
                    } else if (stateTimer > 50L && transitionMode == 0 && stateTimer < 75L) {
                        resetMenu();
                    } else if (stateTimer == 50L) {
                        startTextTransition((byte) 2);
                    }
                    updateText();
                    updateEffects();
                } else if (screenState == 2) {
                    if (pendingAction == 5) {
                        setScreen((byte) 1);
                        selectedIndex = 3;
                    } else {
                        if (pendingAction >= 0 && pendingAction < 5) {
                            // setKeyBinding unbinds the key from other actions first, so menuMode
                            // 3 marks that some action was left without a key.
                            setKeyBinding(pendingAction, inputState);
                            pendingAction = -1;
                            if (!allKeysBound()) {
                                menuMode = 3;
                            } else {
                                menuMode = 0;
                            }
                        }
                        // Redraw key names right-aligned in 7 glyphs at 12, 24, 36, 48 and 60;
                        // unbound actions stay blank.
                        if (transitionMode == 0) {
                            byte[][] keyNames = new byte[5][7];
                            for (int slot = 0; slot < 5; ++slot) {
                                if (keyCodes[slot] != 0) {
                                    byte[] keyName = view.getKeyBytes(keyCodes[slot]);
                                    System.arraycopy(keyName, 0, keyNames[slot], 7 - keyName.length, keyName.length);
                                }
                            }
                            writeGlyphs(keyNames[0], 12);
                            writeGlyphs(keyNames[1], 24);
                            writeGlyphs(keyNames[2], 36);
                            writeGlyphs(keyNames[3], 48);
                            writeGlyphs(keyNames[4], 60);
                        }
                    }
                } else if (screenState == 1) {
                    if (pendingAction == 4) {
                        saveOptions();
                        setScreen(lastCommand);
                        selectedIndex = 0;
                    } else if (pendingAction == 3) {
                        setScreen((byte) 2);
                        // Narrows each selectable block's blink width on the new layout.
                        textBlockLengths[0] = 4;
                        textBlockLengths[1] = 5;
                        textBlockLengths[2] = 4;
                        textBlockLengths[3] = 5;
                        textBlockLengths[4] = 5;
                    } else if (pendingAction == 0) {
                        if (vibrationEnabled) {
                            vibrationEnabled = false;
                        } else {
                            vibrationEnabled = true;
                            // A short buzz confirms vibration is on.
                            vibrate(100);
                        }
                        // Clearing the action makes each toggle fire once.
                        pendingAction = -1;
                    } else if (pendingAction == 1) {
                        if (soundEnabled) {
                            soundEnabled = false;
                            stopMusic();
                        } else {
                            soundEnabled = true;
                            playSound((byte) 2);
                            playMusic('t', 'm');
                        }
                        pendingAction = -1;
                    } else if (pendingAction == 2) {
                        GameView.drawBackground = !GameView.drawBackground;
                        pendingAction = -1;
                    }
                    // Show each setting's state at glyphs 16, 28 and 40, only once the text has
                    // settled.
                    if (transitionMode == 0) {
                        if (!vibrationEnabled) {
                            writeGlyphs(stringTable[26], 16);
                        } else {
                            writeGlyphs(stringTable[25], 16);
                        }
                        if (!soundEnabled) {
                            writeGlyphs(stringTable[26], 28);
                        } else {
                            writeGlyphs(stringTable[25], 28);
                        }
                        if (!GameView.drawBackground) {
                            writeGlyphs(stringTable[51], 40);
                        } else {
                            writeGlyphs(stringTable[52], 40);
                        }
                    }
                } else if (screenState == 0) {
                    lastCommand = 0;
                    if (menuTimer == 100L) {
                        startTextTransition((byte) 2);
                    } else if (menuTimer > 100L && transitionMode == 0) {
                        setScreen((byte) 9);
                    }
                    // With a save "continue" comes first, so a picked entry shifts down by one
                    if (hasSave) {
                        if (pendingAction == 0) {
                            setScreen((byte) 13);
                        } else if (pendingAction > 0) {
                            --pendingAction;
                        }
                    }
                    // Confirm on new game or high scores scatters the logo, and new game also
                    // fades the music. selectedIndex still counts the continue row, unlike the
                    // shifted pendingAction.
                    if (confirmHeld && (hasSave && (selectedIndex == 1 || selectedIndex == 3)
                            || !hasSave && (selectedIndex == 0 || selectedIndex == 2))) {
                        if (hasSave && selectedIndex == 1 || !hasSave && selectedIndex == 0) {
                            fadeVolume(0, 24);
                        }
                        startTitleTransition();
                    }
                    // 0 new game through the intro cutscene, 1 options, 2 high score table, 3
                    // help, 4 about, 5 quit.
                    if (pendingAction == 0) {
                        backgroundMap = 3;
                        foregroundMap = 2;
                        setScreen((byte) 20);
                    } else if (pendingAction == 1) {
                        setScreen((byte) 1);
                    } else if (pendingAction == 2) {
                        startTitleTransition();
                        setScreen((byte) 19);
                        pendingAction = -1;
                    } else if (pendingAction == 3) {
                        setScreen((byte) 14);
                        pendingAction = -1;
                    } else if (pendingAction == 4) {
                        setScreen((byte) 15);
                        pendingAction = -1;
                    } else if (pendingAction == 5) {
                        Game.quit();
                    }
                } else if (screenState != 12 && screenState != 5 && screenState != 10 && screenState != 13) {
                    // Bonus intro: the logo scatters at 58 frames, the text leaves at 90, and then
                    // play starts.
                    if (screenState == 11) {
                        if (menuTimer == 90L) {
                            startTextTransition((byte) 2);
                        } else if (menuTimer == 58L) {
                            startTitleTransition();
                        }
                        if (pendingAction == 0) {
                            setScreen((byte) 16);
                            updatePlayer();
                        }
                    } else if (screenState == 6) {
                        // Game over: after 60 frames the text leaves, then name entry follows if
                        // the score ranks.
                        if (menuTimer == 60L) {
                            startTextTransition((byte) 2);
                        }
                        if (pendingAction == 0) {
                            if (qualifiesForHiscore(score)) {
                                setScreen((byte) 7);
                            } else {
                                setScreen((byte) 0);
                            }
                        }
                    } else if (screenState == 7) {
                        // Name entry done: row 1 confirms, and the three letters are codes 24 to
                        // 26.
                        if (pendingAction == 1) {
                            byte[] typed = new byte[3];
                            typed[0] = charCodes[24];
                            typed[1] = charCodes[25];
                            typed[2] = charCodes[26];
                            saveHiscore(typed, score);
                            setScreen((byte) 19);
                        }
                    } else if (screenState == 4) {
                        checkCheat();
                        if (selectedIndex == 0 && confirmHeld) {
                            startTitleTransition();
                        }
                        // Resume waits until the logo has fully scattered.
                        if (pendingAction == 0 && transitionPhase == 4) {
                            setScreen((byte) 16);
                            updatePlayer();
                        } else if (pendingAction == 1) {
                            setScreen((byte) 1);
                            // Options return to this screen.
                            lastCommand = 4;
                        } else if (pendingAction == 2) {
                            setScreen((byte) 0);
                        }
                    } else if (screenState == 9) {
                        if (menuTimer == 100L) {
                            startTextTransition((byte) 2);
                        } else if (menuTimer == 85L) {
                            startTitleTransition();
                        } else if (menuTimer > 100L && transitionMode == 0) {
                            setScreen((byte) 17);
                        } else if (pendingAction == 0) {
                            setScreen((byte) 0);
                        }
                    } else if (screenState == 3) {
                        // Tally: adds up to 30 points per frame, 10 per gem. Seven gems take three
                        // frames: 30, 30, then 10.
                        if (pendingBonus == 0 && menuTimer == 30L) {
                            startTextTransition((byte) 2);
                        }
                        if (transitionMode == 0) {
                            if (pendingBonus > 0) {
                                score += Math.min(30, pendingBonus * 10);
                                pendingBonus -= Math.min(3, pendingBonus);
                                // Each step restarts the 30-frame wait that follows the last one.
                                menuTimer = 0L;
                                // Counter at glyph 21 and score at glyph 23.
                                writeGlyphs(encodeNumber(levelGems - pendingBonus, 2), 21);
                                writeGlyphs(encodeNumber(score, 8), 23);
                                if (tickCount % 3L == 0L) {
                                    playSound((byte) 10);
                                }
                            } else if (menuTimer > 30L) {
                                levelGems = 0;
                                setScreen((byte) 10);
                            }
                        }
                    } else if (screenState == 17 || screenState == 19) {
                        updateText();
                        // Y moves by 2 * dir / 3, one pixel per frame for dir ±2.
                        bounceX += 2 * bounceDirX;
                        bounceY += 2 * bounceDirY / 3;
                        // Reverse when past either edge of the scroll range.
                        if (bounceX >= 0) {
                            if (bounceX >= GameView.maxScrollX) {
                                bounceDirX = (byte) -bounceDirX;
                            }
                        } else {
                            bounceDirX = (byte) -bounceDirX;
                        }
                        if (bounceY >= 0) {
                            if (bounceY >= GameView.maxScrollY) {
                                bounceDirY = (byte) -bounceDirY;
                            }
                        } else {
                            bounceDirY = (byte) -bounceDirY;
                        }
                        GameView.scrollTo(bounceX, bounceY);
                        if (targetIndex >= 0) {
                            updatePointer(posX[targetIndex] - GameView.layerX, posY[targetIndex] - GameView.layerY,
                                    GameView.scrollX, GameView.scrollY);
                        }
                        if (transitionMode == 0) {
                            // Screen 17: the text leaves at 100 and layout 15 comes in at 120. It
                            // leaves again at 200, then the table follows. playerState -1 while
                            // the text is leaving blocks the skip below.
                            if (screenState == 17) {
                                if (stateTimer % 100L == 0L) {
                                    startTextTransition((byte) 2);
                                    playerState = -1;
                                } else if (stateTimer == 120L) {
                                    resetMenu();
                                    layoutMenu(15);
                                    startTextTransition((byte) 1);
                                    playerState = 0;
                                } else if (stateTimer > 200L) {
                                    playerState = 0;
                                    setScreen((byte) 19);
                                }
                            } else if (stateTimer == 100L) {
                                startTextTransition((byte) 2);
                            } else if (stateTimer > 100L) {
                                setScreen((byte) 0);
                            }
                            // A selection skips to the main menu.
                            if (pendingAction == 0 && playerState >= 0) {
                                setScreen((byte) 0);
                            }
                        }
                    }
                } else {
                    // Level intro: the logo scatters at 48 and the text leaves at 70, then play
                    // starts. updatePlayer runs once so sprites and the HUD are placed before the
                    // first render.
                    if (menuTimer == 70L) {
                        startTextTransition((byte) 2);
                    } else if (menuTimer == 48L) {
                        startTitleTransition();
                    }
                    if (pendingAction == 0) {
                        setScreen((byte) 16);
                        updatePlayer();
                    }
                }
                // Menu screens animate the text and the logo every frame.
                if (screenState < 16) {
                    updateText();
                    updateTitle();
                }

                view.render();
                updateVolume();
                ++tickCount;
            }
        } catch (Exception e) {
            // Any exception ends the loop and the thread.
            return;
        }
    }

    // ---- Checks if typed keys match a cheat pattern ----
    private void checkCheat() {
        // Compares the newest presses in cheatHistory with each row of cheatCodes. The first full
        // match applies its effect, then the history is cleared so the same code does not match
        // again next frame.
        byte matched = -1;

        for (byte cheat = 0; cheat < cheatCodes.length; cheat++) {
            // Start of the last n presses in the ring. With cheatIndex 2 and a 4-code row, mod(-2,
            // 6) = 4, so entries 4, 5, 0 and 1 are compared.
            int start = mod(cheatIndex - cheatCodes[cheat].length, 6);
            int pos;

            for (pos = 0; pos < cheatCodes[cheat].length && cheatHistory[(pos + start) % 6] == cheatCodes[cheat][pos]; pos++) {
            }

            if (pos == cheatCodes[cheat].length) {
                matched = cheat;
                break;
            }
        }

        if (matched == -1) {
            return;
        }
        // Effects: 0 sets coins to 99, 1 marks the level finished, 2 to 7 set hat, boots or weapon
        // levels, 8 removes all gear, 9 sets keys to 5.
        if (matched == 0) {
            coins = 99;
        } else if (matched == 1) {
            setPlayerState((byte) 5);
        } else if (matched == 2) {
            hatLevel = 1;
        } else if (matched == 3) {
            hatLevel = 2;
        } else if (matched == 4) {
            bootsLevel = 1;
        } else if (matched == 5) {
            bootsLevel = 2;
        } else if (matched == 6) {
            weaponLevel = 1;
        } else if (matched == 7) {
            weaponLevel = 2;
        } else if (matched == 8) {
            hatLevel = 0;
            bootsLevel = 0;
            weaponLevel = 0;
        } else if (matched == 9) {
            keyCount = 5;
        }

        playSound((byte) 11);
        vibrate(10);
        cheatHistory = new int[6];
    }

    // ---- Tile collision test; hurt applies spike and fall damage ----
    private boolean isBlocked(int tileX, int tileY, int flags, boolean hurt) {
        // Tile test for a tile cell. Columns outside the map block. Rows below -2 block, -2 and -1
        // read as row 0, up to 5 rows below the map are open, and further down the player falls
        // out (dying when hurt is set). Tile codes: below 0x9f open, 0x9f–0xa1 block only with
        // flag bit 2, 0xa2–0xd7 solid, 0xd8–0xdb solid and damaging, 0xdc and up open but damaging
        // unless boots are level 2.
        if (tileX >= 0 && tileX < GameView.mapLayer.getColumns()) {
            if (tileY < -2) {
                return true;
            }

            if (tileY < 0) {
                tileY = 0;
            }

            if (tileY > GameView.mapLayer.getRows() + 5) {
                if (hurt) {
                    setPlayerState((byte) 2);
                }

                return false;
            }

            if (tileY >= GameView.mapLayer.getRows()) {
                return false;
            }

            char tile = getTile(tileX, tileY);
            if (tile < '\u009f') {
                return false;
            }

            if (tile < '\u00a2') {
                // Only downward tests pass bit 2 (collideY passes 2 down and 1 up, collideX passes
                // 4 or 8, drops pass 2), so these tiles stop falls but not jumps or side moves.
                if ((flags & 2) != 0) {
                    return true;
                }
                return false;
            }

            if (tile < '\u00d8') {
                return true;
            }

            if (tile < '\u00dc') {
                if (hurt) {
                    damagePlayer(1);
                }

                return true;
            }

            // The same range that isSubmerged tests; damagePlayer ignores repeats while the player
            // blinks.
            if (hurt && bootsLevel != 2) {
                damagePlayer(1);
            }
            return false;
        }

        return true;
    }

    /**
     * Mode 0 hides the player and both shot slots for the off half of a blink; other modes change
     * nothing here, and the next updatePlayer resets the player flag.
     */
    private void clearBulletFlags(int mode) {
        if (mode == 0) {
            spriteFlags[playerIndex] = -1;
            spriteFlags[bulletIndex] = -1;
            spriteFlags[bulletIndex + 1] = -1;
        }
    }

    // ---- Advance along current velocity vector ----
    private void advance() {
        // Moves for the unused part of the frame: velocity * stepRemain / 256. At 512 (2 pixels
        // per frame) with half a frame left, worldX grows by 256, one pixel.
        if (velocityX != 0) {
            worldX += velocityX * stepRemain >> 8;
        }

        if (velocityY != 0) {
            worldY += velocityY * stepRemain >> 8;
        }
    }

    // ---- Test X-axis collision and react ----
    private void collideX() {
        // Checks the column just past the hitbox's leading edge at the moment X reaches the next
        // tile edge (ratioXStep), across every row the 16-pixel body covers. On the first blocked
        // row the player is placed at that moment and the used time comes off stepRemain. The
        // speed reverses at a third, so 768 becomes -256.
        int hit = 0;
        int newX = worldX + (velocityX * ratioXStep >> 8);
        // Right edge of the 7-pixel hitbox; moving left uses the left edge instead.
        int tileX = (newX >> 8) + 6;
        int edgeTile;
        int edgeCol;
        if (velocityX > 0) {
            edgeTile = (tileX >> 3) + 1;
            edgeCol = 8;
        } else {
            tileX -= 6;
            edgeTile = (tileX >> 3) - 1;
            edgeCol = 4;
        }

        int newY = worldY + (velocityY * ratioXStep >> 8);
        int rowY = newY >> 8;
        int rowStart = rowY >> 3;
        int rowEnd = rowY + 15 >> 3;

        for (int row = rowStart; row <= rowEnd; ++row) {
            // hit stops a second blocked row from reacting again.
            if (isBlocked(edgeTile, row, edgeCol, true) && hit == 0) {
                worldX = newX;
                worldY = newY;
                stepRemain -= ratioXStep;
                velocityX = -velocityX / 3;
                computeRatios();
                hit = 1;
            }
        }
    }

    // ---- Test Y-axis collision and react ----
    private void collideY() {
        // Vertical counterpart of collideX over the columns under the hitbox. A landing from the
        // air bounces by tileBounce / 65536 of the speed less gravity. At 2048 a normal tile gives
        // about -67 and a bouncy tile (0xbd–0xc5) gives -1296. When already grounded or rising,
        // the player stops dead.
        int hit = 0;
        int newY = worldY + (velocityY * ratioYStep >> 8);
        int edgeTile;
        int edgeCol;
        if (velocityY > 0) {
            edgeCol = 2;
            // Row just below the 16-pixel body.
            edgeTile = ((newY >> 8) + 15 >> 3) + 1;
        } else {
            edgeCol = 1;
            edgeTile = (newY >> 8 >> 3) - 1;
        }

        int newX = worldX + (velocityX * ratioYStep >> 8);
        int colX = newX >> 8;
        int colStart = colX >> 3;
        int colEnd = colX + 6 >> 3;

        for (int col = colStart; col <= colEnd; ++col) {
            if (isBlocked(col, edgeTile, edgeCol, true) && hit == 0) {
                worldX = newX;
                worldY = newY;
                stepRemain -= ratioYStep;
                if (!wasOnGround && velocityY > 0) {
                    velocityY = -(velocityY - gravity) * tileBounce(getTile(col, edgeTile)) >> 16;
                } else {
                    velocityY = 0;
                }

                computeRatios();
                if (edgeCol == 2) {
                    // Only a downward hit counts as standing.
                    onGround = true;
                }

                hit = 1;
            }
        }
    }

    // ---- Recompute scaled sub-step ratios ----
    private void computeRatios() {
        // For each axis, finds the pixels left to the next tile edge in the direction of travel
        // and turns them into a part of a frame out of 256: (pixels << 16) / velocity. At 5 pixels
        // and 1280 (5 pixels per frame) this is 256, the whole frame.
        if (velocityX < 0) {
            subTileX = -((worldX >> 8) % 8);
        } else {
            // +6 measures from the right edge of the 7-pixel hitbox.
            subTileX = 7 - ((worldX >> 8) + 6) % 8;
        }

        if (velocityY < 0) {
            subTileY = -((worldY >> 8) % 8);
        } else {
            // +7 mod 8 equals +15 mod 8, so this measures from the bottom of the 16-pixel body.
            subTileY = 7 - ((worldY >> 8) + 7) % 8;
        }

        if (velocityX != 0) {
            ratioXStep = (subTileX << 16) / velocityX;
        } else {
            // A still axis never reaches an edge within a frame.
            ratioXStep = 1073741824;
        }

        if (velocityY != 0) {
            ratioYStep = (subTileY << 16) / velocityY;
        } else {
            ratioYStep = 1073741824;
        }
    }

    // ---- Perform one movement step ----
    private void moveStep() {
        // Runs the axis that reaches a tile edge first, then the other if it still falls inside
        // the frame, then moves for whatever time is left. Each axis tests at most one tile
        // crossing per frame.
        stepRemain = 256;
        computeRatios();
        if (ratioYStep < ratioXStep) {
            if (ratioYStep <= stepRemain) {
                collideY();
                if (ratioXStep <= stepRemain) {
                    collideX();
                }

                if (stepRemain > 0) {
                    advance();
                }
            } else {
                advance();
            }
        } else if (ratioXStep <= stepRemain) {
            collideX();
            if (ratioYStep <= stepRemain) {
                collideY();
            }

            if (stepRemain > 0) {
                advance();
            }
        } else {
            advance();
        }
    }

    // ---- Sync sprite position to world coords ----
    private void syncSpritePosition() {
        // The hitbox sits 3 pixels into the 16-pixel sprite when facing left and 6 when facing
        // right; resetPlayerPosition uses the same offsets.
        if (facing == 8192) {
            posX[playerIndex] = (short) ((worldX >> 8) - 3);
        } else {
            posX[playerIndex] = (short) ((worldX >> 8) - 6);
        }

        posY[playerIndex] = (short) (worldY >> 8);
    }

    // ---- Tile properties ----
    private int tileDrag(char tile) {
        // Tiles 0xdc and up use 256, others 384; updatePlayer scales its quadratic drag by this.
        if (tile >= '\u00dc') {
            return 256;
        }
        return 384;
    }

    /**
     * No tile pushes the player, so drag is measured against zero flow.
     */
    private int tileFlowX(char tile) {
        return 0;
    }

    private int tileFlowY(char tile) {
        return 0;
    }

    /**
     * Bounce per 65536: 49152 keeps three quarters of the speed, 2528 about 4 percent.
     */
    private int tileBounce(char tile) {
        if (tile >= '\u00bd' && tile < '\u00c6') {
            return 49152;
        }
        return 2528;
    }

    /**
     * Speed change per frame toward the target: 300 on most ground, 160 over empty cell 0, 120 on
     * tiles 0xcf–0xd7.
     */
    private int tileFriction(char tile) {
        if (tile == '\0') {
            return 160;
        }
        if (tile >= '\u00cf' && tile < '\u00d8') {
            return 120;
        }
        return 300;
    }

    private char tileAtWorld(int x, int y) {
        // >> 11 is >> 8 to pixels, then >> 3 to 8-pixel tiles.
        return getTile(x >> 11, y >> 11);
    }

    // ---- Fetch tile at given tile coordinates ----
    private char getTile(int x, int y) {
        TiledLayer layer = GameView.mapLayer;
        // Coordinates wrap around the map with mod, so any cell can be read.
        int column = mod(x, GameView.mapLayer.getColumns());
        return (char) layer.getCell(column, mod(y, GameView.mapLayer.getRows()));
    }

    private boolean isSubmerged() {
        // Samples the cell at a point 6 pixels right and 7 down inside the body.
        return tileAtWorld(worldX + 1536, worldY + 1792) >= '\u00dc';
    }

    // ---- Per-frame player logic ----
    private void updatePlayer() {
        // Per frame, state 2 plays the death hop, state 4 pulls the player into the exit, and
        // other states run input, drag, collision, jumping and the camera. Every state then runs
        // shooting, gear, projectiles, paths, animations, pickups, effects and hits. Dying waits
        // 16 frames, sounds, flies without collision, and after about 36 frames costs a coin and
        // moves to state 3.
        if (playerState == 2) {
            stateTick += 256;
            if (stateTick < 4096) {
                return;
            }

            if (stateTick == 4096) {
                playSound((byte) 5);
            }

            if (stateTick > 9216) {
                setPlayerState((byte) 3);
                --coins;
                return;
            }

            velocityY += gravity;
            if (velocityY > 2048) {
                velocityY = 2048;
            } else if (velocityY < -2048) {
                velocityY = -2048;
            }

            worldX += velocityX;
            worldY += velocityY;
            syncSpritePosition();
            // Rotation steps through 0, 90, 180 and 270, one step per frame, since 256 * stateTick
            // / 65536 is the frame count.
            spriteFlags[playerIndex] = (short) (90 * (256 * stateTick / 65536 % 4));
        } else if (playerState == 4) {
            stateTick += 256;
            if (stateTick < 2048) {
                return;
            }

            // After 8 frames, step one pixel per axis toward the exit until within a pixel, then
            // the level is done.
            if (posX[exitIndex] - posX[playerIndex] <= 1 && posX[exitIndex] - posX[playerIndex] >= -1
                    && posY[exitIndex] - posY[playerIndex] <= 1 && posY[exitIndex] - posY[playerIndex] >= -1) {
                setPlayerState((byte) 5);
                return;
            }
            if (posX[exitIndex] - posX[playerIndex] > 0) {
                ++posX[playerIndex];
            } else {
                --posX[playerIndex];
            }

            if (posY[exitIndex] - posY[playerIndex] > 0) {
                ++posY[playerIndex];
            } else {
                --posY[playerIndex];
            }
        } else {
            boolean wasSubmerged = isSubmerged();
            int savedFacing = facing;
            // The held direction sets a target speed of 5 pixels per frame and the facing.
            if (leftHeld) {
                turnRate = -1280;
                facing = 8192;
            } else if (rightHeld) {
                turnRate = 1280;
                facing = 0;
            } else {
                turnRate = 0;
            }

            // Friction moves velocityX toward turnRate by at most |dx|, so it never overshoots; in
            // the air it works only while steering. With right held from rest on normal ground,
            // velocityX goes 300, 600, 900, 1200, then 1280.
            int dx = velocityX - turnRate;
            // Friction comes from the cell under the feet, 16 pixels below the top.
            int friction = clamp(tileFriction(tileAtWorld(worldX + 2048, worldY + 4096)), abs(dx));
            if (!onGround && turnRate == 0 || dx == 0) {
                friction = 0;
            } else if (dx < 0) {
                friction = -friction;
            }

            // Velocity relative to the tile flow, with gravity taken out of the vertical part.
            int flowY = velocityY - gravity - tileFlowY(tileAtWorld(worldX + 2048, worldY + 2048));
            int flowX = velocityX - tileFlowX(tileAtWorld(worldX + 2048, worldY + 2048));
            int drag = tileDrag(tileAtWorld(worldX + 2048, worldY + 2048));
            // sqrt returns 64 times the root and the >> 4 scalings cancel, so mag is about the
            // length of (flowX, flowY).
            int mag = sqrt((flowX >> 4) * (flowX >> 4) + (flowY >> 4) * (flowY >> 4) << 4) >> 4;
            int dragX;
            int dragY;
            if (mag > 0) {
                // Quadratic drag: drag * (v / 16)² / 65536, times the direction scaled to 256.
                // With drag 384 and flowX 1280 alone this is 37.
                dragX = (drag * ((flowX >> 4) * (flowX >> 4)) >> 16) * ((flowX << 8) / mag) >> 8;
                dragY = (drag * ((flowY >> 4) * (flowY >> 4)) >> 16) * ((flowY << 8) / mag) >> 8;
            } else {
                dragX = 0;
                dragY = 0;
            }

            // Under water, or wearing a hat except while jump is held during a fall, a fall faster
            // than gravity gets 64 times the drag. Capped at the fall speed, it can cancel the
            // whole descent this frame.
            if ((wasSubmerged || hatLevel != 0 && (!jumpHeld || velocityY <= 0)) && flowY > 0) {
                dragY = clamp(dragY << 6, abs(velocityY));
            }

            velocityX -= friction + dragX;
            velocityY -= dragY;
            // Flags restart at 0 each frame; the facing bit is added back below.
            spriteFlags[playerIndex] = 0;
            onGround = false;
            moveStep();
            // Entering the water stops vertical speed.
            if (!wasSubmerged && isSubmerged()) {
                velocityY = 0;
            }

            velocityY += gravity;
            // Each value adds gravity because it replaces a velocity that already got this frame's
            // gravity. Hat level 2 climbs while jump is held, and water sets the swim speed every
            // frame the key is held. The ground gives one jump per press, higher with boots level
            // 1.
            if (jumpHeld) {
                if (hatLevel == 2) {
                    velocityY = -960 + gravity;
                } else if (isSubmerged()) {
                    velocityY = -1088 + gravity;
                } else if (onGround && !jumpWasHeld) {
                    if (bootsLevel != 1) {
                        velocityY = -3456 + gravity;
                    } else {
                        velocityY = -4352 + gravity;
                    }
                }
            }

            jumpWasHeld = jumpHeld;
            // Ground speed cap 1792 (7 pixels per frame), air cap 768 (3).
            if (onGround) {
                velocityX = clamp(velocityX, 1792);
            } else {
                velocityX = clamp(velocityX, 768);
            }

            // Fall at most 8 pixels per frame, rise at most 17.
            if (velocityY > 2048) {
                velocityY = 2048;
            } else if (velocityY < -4352) {
                velocityY = -4352;
            }

            syncSpritePosition();
            int speedY = velocityY;
            int lookTargetX;
            // Look-ahead: the sprite's centre settles 24 pixels behind the screen centre on the
            // side away from where the player faces.
            if (facing == 8192) {
                lookTargetX = posX[playerIndex] - (48 + GameView.screenWidth - 16 >> 1) << 8;
            } else {
                lookTargetX = posX[playerIndex] - (GameView.screenWidth - 48 - 16 >> 1) << 8;
            }

            if (speedY < 0) {
                speedY = -speedY;
            }

            // Damped spring toward the player's centre, plus a lead of half (ground) or three
            // quarters (air) of the vertical speed. The lead uses the magnitude, so it always
            // points down. On the ground it keeps 25% of the old velocity and closes 25% of the
            // gap; in the air, 35% and 75%.
            if (onGround) {
                cameraVelY = cameraVelY * 5 / 20 + 5
                        * (worldY + 256 * (8 - (GameView.screenHeight >> 1)) + speedY * 2 / 4 - cameraY) / 20;
            } else {
                cameraVelY = cameraVelY * 7 / 20 + 15
                        * (worldY + 256 * (8 - (GameView.screenHeight >> 1)) + speedY * 3 / 4 - cameraY) / 20;
            }

            cameraY += cameraVelY;
            // Horizontally: 10% of the gap, half the player speed and 30% of the old velocity.
            cameraVelX = 10 * ((lookTargetX - cameraX) * 2 / 10 + 3 * velocityX / 3) / 20 + 6 * cameraVelX / 20;
            cameraX += cameraVelX;
            // +128 rounds to the nearest pixel.
            GameView.scrollTo(cameraX + 128 >> 8, cameraY + 128 >> 8);
            // Frames: standing 0, sliding without input 1, walking alternates each frame, just
            // landed 0, swimming alternates every 4 frames, airborne 1.
            if (onGround) {
                if (wasOnGround) {
                    if (velocityX / 40 == 0) {
                        spriteFrame[playerIndex] = 0;
                    } else if (!rightHeld && !leftHeld) {
                        spriteFrame[playerIndex] = 1;
                    } else {
                        spriteFrame[playerIndex] = (byte) ((spriteFrame[playerIndex] + 1) % 2);
                    }
                } else {
                    spriteFrame[playerIndex] = 0;
                }
            } else if (isSubmerged()) {
                spriteFrame[playerIndex] = (byte) ((tickCount >> 2) % 2L);
            } else {
                spriteFrame[playerIndex] = 1;
            }

            // Blink while invulnerable after a hit
            if (playerState == 1 && (spriteFlags[playerIndex] & 0x1000) == 0) {
                // Invulnerable for 32 frames. stateTick % 512 alternates each frame, so the sprite
                // blinks on and off; a frame where the hit bit is set is not counted.
                stateTick += 256;
                if (stateTick <= 8192) {
                    if (stateTick % 512 > 255) {
                        clearBulletFlags(1);
                    } else {
                        clearBulletFlags(0);
                    }
                } else {
                    playerState = 0;
                    clearBulletFlags(1);
                }
            }

            // Mirror when facing left, unless the sprite is hidden.
            if (spriteFlags[playerIndex] != -1 && facing == 8192) {
                spriteFlags[playerIndex] |= 0x2000;
            }

            wasOnGround = onGround;
            wasJumpHeld = jumpHeld;
        }

        // A swing starts only from idle; state 2 holds until fire is released.
        if (fireHeld && weaponLevel != 0 && (playerState == 0 || playerState == 1)) {
            if (shootState == 0) {
                shootState = 1;
                shootFrame = 0;
                playSound((byte) 9);
            }
        } else if (shootState == 2) {
            shootState = 0;
        }

        // Shot and gear follow the player's new position, and paths move before pickups and hits
        // are tested.
        updateShooting();
        updateGearSprites();
        updateProjectiles();
        updatePlatforms();
        updateAnimations();
        checkPickups();
        updateEffects();
        checkHits();
        if (targetIndex > 0) {
            updatePointer(posX[targetIndex] - GameView.layerX, posY[targetIndex] - GameView.layerY,
                    GameView.scrollX, GameView.scrollY);
        }
    }

    // ---- Position hat and boots sprites on the player ----
    private void updateGearSprites() {
        // Hat: two halves 8 pixels apart and 8 above the player, a pixel lower on walk frames.
        // Level 2 alternates frames 7 and 8 each frame while jump is held and on every third frame
        // while falling, otherwise rests on 7. Level 1 hides while jump is held during a fall in
        // the air.
        if (hatLevel != 0 && spriteFlags[playerIndex] != -1 && playerState <= 1) {
            spriteFlags[hatIndex] = 0;
            spriteFlags[hatIndex + 1] = 8192;
            posY[hatIndex] = (short) (posY[playerIndex] - 8);
            if (spriteFrame[playerIndex] > 0) {
                ++posY[hatIndex];
            }

            posY[hatIndex + 1] = posY[hatIndex];
            posX[hatIndex] = posX[playerIndex];
            posX[hatIndex + 1] = (short) (posX[playerIndex] + 8);
            if (hatLevel == 2) {
                if (!jumpHeld && (velocityY <= gravity || tickCount % 3L != 0L)) {
                    spriteFrame[hatIndex] = spriteFrame[hatIndex + 1] = 7;
                } else if (spriteFrame[hatIndex] == 7) {
                    spriteFrame[hatIndex] = spriteFrame[hatIndex + 1] = 8;
                } else {
                    spriteFrame[hatIndex] = spriteFrame[hatIndex + 1] = 7;
                }
            } else if (hatLevel == 1) {
                if (jumpHeld && velocityY >= 0 && !onGround) {
                    spriteFlags[hatIndex] = spriteFlags[hatIndex + 1] = -1;
                } else {
                    spriteFrame[hatIndex] = spriteFrame[hatIndex + 1] = 6;
                }
            }
        } else {
            spriteFlags[hatIndex] = spriteFlags[hatIndex + 1] = -1;
        }

        // Boots level 1: one sprite on frame 12 when standing, and two (13/14 or 15/16) on other
        // frames, swapped when facing left. Level 2 uses three sprites: 10 and 11 side by side and
        // 9 above.
        if (bootsLevel != 0 && spriteFlags[playerIndex] != -1 && playerState <= 1) {
            if (bootsLevel == 1) {
                spriteFlags[bootsIndex + 2] = -1;
                spriteFlags[bootsIndex] = spriteFlags[bootsIndex + 1] = spriteFlags[playerIndex];
                posY[bootsIndex] = (short) (posY[playerIndex] + 8);
                posX[bootsIndex] = posX[playerIndex];
                if (spriteFrame[playerIndex] == 0) {
                    spriteFlags[bootsIndex + 1] = -1;
                    if (facing == 8192) {
                        posX[bootsIndex] += 2;
                    } else {
                        posX[bootsIndex] += 6;
                    }

                    spriteFrame[bootsIndex] = 12;
                } else {
                    posX[bootsIndex + 1] = (short) (posX[bootsIndex] + 8);
                    posY[bootsIndex + 1] = posY[bootsIndex];
                    if (spriteFrame[playerIndex] == 1) {
                        spriteFrame[bootsIndex] = 13;
                        spriteFrame[bootsIndex + 1] = 14;
                    } else {
                        spriteFrame[bootsIndex] = 15;
                        spriteFrame[bootsIndex + 1] = 16;
                    }

                    if (facing == 8192) {
                        byte frameSwap = spriteFrame[bootsIndex];
                        spriteFrame[bootsIndex] = spriteFrame[bootsIndex + 1];
                        spriteFrame[bootsIndex + 1] = frameSwap;
                    }
                }
            } else {
                spriteFlags[bootsIndex] = spriteFlags[bootsIndex + 1] = spriteFlags[bootsIndex + 2] = 0;
                posY[bootsIndex] = (short) (posY[playerIndex] + 5);
                posX[bootsIndex] = (short) (posX[playerIndex] - 3);
                if (facing == 0) {
                    posX[bootsIndex] += 6;
                }

                posX[bootsIndex + 2] = posX[bootsIndex];
                posX[bootsIndex + 1] = (short) (posX[bootsIndex] + 8);
                if (spriteFrame[playerIndex] > 0) {
                    ++posY[bootsIndex];
                }

                posY[bootsIndex + 1] = posY[bootsIndex];
                posY[bootsIndex + 2] = (short) (posY[bootsIndex] - 8);
                spriteFrame[bootsIndex] = 10;
                spriteFrame[bootsIndex + 1] = 11;
                spriteFrame[bootsIndex + 2] = 9;
            }
        } else {
            spriteFlags[bootsIndex] = spriteFlags[bootsIndex + 1] = spriteFlags[bootsIndex + 2] = -1;
        }
    }

    // ---- Spawn a projectile from the player ----
    private void spawnProjectile() {
        // Looks for an inactive slot among the 8, starting at nextProjectile; if all are busy, the
        // last one checked is reused. With nextProjectile 3 and slots 3 and 4 busy, slot 5 is used
        // and nextProjectile becomes 6.
        int slot = 0;

        int i;
        for (i = 0; i < 8; ++i) {
            slot = projectileBase + (i + nextProjectile) % 8;
            if (spriteType[slot] == 0) {
                break;
            }
        }

        nextProjectile = (1 + i + nextProjectile) % 8;
        if (facing == 0) {
            posX[slot] = (short) (posX[playerIndex] + 17);
            spriteType[slot] = 25;
            spriteFlags[slot] = 0;
        } else {
            posX[slot] = (short) (posX[playerIndex] - 9);
            spriteType[slot] = 24;
            spriteFlags[slot] = 8192;
        }

        animGroupIndex[slot] = -1;
        pathEntryIndex[slot] = -1;
        posY[slot] = (short) (posY[playerIndex] + 8);
    }

    // ---- Move projectiles (landing & despawn) ----
    private void updateProjectiles() {
        // Each live projectile alternates frames 0 and 1 and moves 6 pixels a frame. Leaving the
        // visible range frees the slot at once. Hitting a wall snaps x to a tile boundary offset
        // by 4 pixels and runs the vanish effect.
        for (int slot = projectileBase; slot - projectileBase < 8; ++slot) {
            if (spriteType[slot] != 0) {
                if (spriteFrame[slot] == 0) {
                    spriteFrame[slot] = 1;
                } else {
                    spriteFrame[slot] = 0;
                }

                if (spriteType[slot] == 24) {
                    posX[slot] -= 6;
                } else if (spriteType[slot] == 25) {
                    posX[slot] += 6;
                }

                if (posX[slot] - GameView.scrollX >= -8
                        && posX[slot] - GameView.scrollX <= GameView.screenWidth) {
                    // Tested at the projectile's centre row (y + 4); flags 0 lets one-way tiles
                    // pass it.
                    if (isBlocked(posX[slot] >> 3, posY[slot] + 4 >> 3, 0, false)) {
                        if (spriteType[slot] == 24) {
                            posX[slot] = (short) ((posX[slot] >> 3 << 3) + 4);
                        } else {
                            posX[slot] = (short) ((posX[slot] >> 3 << 3) - 4);
                        }

                        deactivateSprite(slot);
                    }
                } else {
                    spriteType[slot] = 0;
                    spriteFlags[slot] = -1;
                }
            }
        }
    }

    // ---- Player shooting animation ----
    private void updateShooting() {
        // A swing lasts 4 frames. Frames 1 and 2 show both halves (frames 2 and 3 with weapon
        // level 2, else 4 and 5); frames 0 and 3 show one. Weapon level 2 fires a projectile on
        // frame 3. The player shows frame 2 throughout.
        int spawnFrame;
        if (weaponLevel == 2) {
            spawnFrame = 2;
        } else {
            spawnFrame = 4;
        }

        byte nextFrame = (byte) (spawnFrame + 1);
        if (shootState == 1) {
            if (shootFrame >= 4) {
                spriteFlags[bulletIndex] = spriteFlags[bulletIndex + 1] = -1;
                shootState = 2;
            } else {
                spriteFlags[bulletIndex] = spriteFlags[bulletIndex + 1] = spriteFlags[playerIndex];
                // Halves extend 15 and 23 pixels to the right, or 7 and 15 to the left.
                if (facing == 0) {
                    posX[bulletIndex] = (short) (posX[playerIndex] + 15);
                    posX[bulletIndex + 1] = (short) (posX[bulletIndex] + 8);
                } else {
                    posX[bulletIndex] = (short) (posX[playerIndex] - 7);
                    posX[bulletIndex + 1] = (short) (posX[bulletIndex] - 8);
                }

                posY[bulletIndex] = (short) (posY[playerIndex] + 8);
                posY[bulletIndex + 1] = posY[bulletIndex];
                if (shootFrame >= 1 && shootFrame < 3) {
                    spriteFrame[bulletIndex] = (byte) spawnFrame;
                    spriteFrame[bulletIndex + 1] = nextFrame;
                } else {
                    if (weaponLevel == 2 && shootFrame == 3) {
                        spawnProjectile();
                    }

                    spriteFlags[bulletIndex + 1] = -1;
                    spriteFrame[bulletIndex] = nextFrame;
                }

                spriteFrame[playerIndex] = 2;
                ++shootFrame;
            }
        }
    }

    // ---- Collision: shot and projectiles vs sprites ----
    private void checkHits() {
        // Tests the front shot half and live projectiles against the level's own sprites, the
        // first originX.length - 21 slots. The swing can hit on every frame it overlaps.
        if (playerState != 2 && playerState != 4) {
            int bulletSlot;
            if (shootState == 1) {
                if (facing == 0) {
                    bulletSlot = bulletIndex;
                } else {
                    bulletSlot = bulletIndex + 1;
                }
            } else {
                bulletSlot = -1;
            }

            int count = originX.length - 21;

            for (int i = 0; i < count; ++i) {
                if (bulletSlot > 0 && overlaps(bulletSlot, i)) {
                    hitEnemy(i, -1);
                }

                for (int k = 0; k < 8; ++k) {
                    int slot = k + projectileBase;
                    if (spriteType[slot] != 0 && overlaps(i, slot)) {
                        hitEnemy(i, slot);
                    }
                }
            }
        }
    }

    /**
     * Box test using each sprite's size for both sides; touching edges count.
     */
    private boolean overlaps(int a, int b) {
        return posX[a] + spriteSize[a] >= posX[b] && posX[a] <= posX[b] + spriteSize[b]
                && posY[a] + spriteSize[a] >= posY[b] && posY[a] <= posY[b] + spriteSize[b];
    }

    // ---- Player collect/pickup overlap check ----
    private void checkPickups() {
        // Runs collectItem for each level sprite touching the player, on every frame while
        // touching. A 16-pixel sprite touches within 13 pixels on both axes; an 8-pixel sprite is
        // box-tested against a 14-pixel player box set 1 pixel in.
        int count = originX.length - 21;
        int playerX = posX[playerIndex] + 1;
        int playerY = posY[playerIndex] + 1;

        // Stops once the player is dying or entering the exit, even part way through.
        for (int i = 0; i < count && playerState != 2 && playerState != 4; ++i) {
            short spriteX = posX[i];
            short spriteY = posY[i];
            if (spriteSize[i] == 16) {
                if (abs(spriteX - playerX) < 14 && abs(spriteY - playerY) < 14) {
                    collectItem(i);
                }
            } else if (playerX + 14 >= spriteX && playerX <= spriteX + 8
                    && playerY + 14 >= spriteY && playerY <= spriteY + 8) {
                collectItem(i);
            }
        }
    }

    // ---- Animate moving platforms ----
    private void updatePlatforms() {
        // Each path advances its timer by 1200 / pathSpeed and steps past keyframes whose duration
        // is used up, wrapping to the first. The offset interpolates from the previous keyframe to
        // the current one, then scales by scale / 384. With keyframes (0, 0) and (32, 0), duration
        // 100, 50 into the segment: x = 32 * 50 / 100 = 16.
        for (int i = 0; i < pathCount; ++i) {
            short[] path = pathTable[pathIndex[i]];
            short frame = pathFrame[i];
            int length = path.length;
            short timer = (short) (pathTimer[i] + 1200 / pathSpeed[i]);
            // pathFrame is a byte, so indexes past 127 come back negative; adding 256 restores
            // them.
            if (frame < 0) {
                frame += 256;
            }

            while (timer >= path[frame + 2]) {
                timer -= path[frame + 2];
                frame += 3;
                if (frame >= length) {
                    frame = 0;
                }
            }

            pathFrame[i] = (byte) frame;
            pathTimer[i] = timer;
            int prev = frame - 3;
            if (prev < 0) {
                prev = length - 3;
            }

            short span = path[frame + 2];
            short offX = frameX[i] = (short) (((path[frame] - path[prev]) * pathTimer[i] / span + path[prev]) * scaleX[i] / 384);
            short offY = frameY[i] = (short) (((path[frame + 1] - path[prev + 1]) * pathTimer[i] / span + path[prev + 1]) * scaleY[i] / 384);
            int memberCount = linkedSprites[i].length;

            // Members are placed from their fixed origin each frame, not moved by deltas.
            for (int j = 0; j < memberCount; ++j) {
                byte member = linkedSprites[i][j];
                posX[member] = (short) (originX[member] + offX);
                posY[member] = (short) (originY[member] + offY);
            }
        }
    }

    // ---- Play sprite animations ----
    private void updateAnimations() {
        // Same timing as the paths; each group copies the current frame number and flags into
        // those members that are still active.
        for (int i = 0; i < animCount; ++i) {
            short[] frames = animFrames[animTypeIndex[i]];
            byte frameIndex = animFrameIndex[i];
            int length = frames.length;
            short timer = (short) (animTimer[i] + 1200 / animRate[i]);

            while (timer >= frames[frameIndex + 2]) {
                timer -= frames[frameIndex + 2];
                frameIndex += 3;
                if (frameIndex >= length) {
                    frameIndex = 0;
                }
            }

            animTimer[i] = timer;
            animFrameIndex[i] = frameIndex;
            int groupLen = spriteGroups[i].length;

            for (int j = 0; j < groupLen; ++j) {
                byte member = spriteGroups[i][j];
                if (spriteType[member] != 0) {
                    spriteFrame[member] = (byte) frames[frameIndex];
                    spriteFlags[member] = frames[frameIndex + 1];
                }
            }
        }
    }

    // ---- Apply shot or projectile hit on an enemy ----
    private void hitEnemy(int enemy, int other) {
        // Only types 19 to 23 have health, and type 23 takes damage only from weapon level 1. At
        // zero health, types 20, 21 and 22 turn into the matching stone, 23 vanishes and 19 turns
        // into the pickup template. replaceSprite sets type 1, so the sprite is not hit again. A
        // projectile that hits is removed.
        if (spriteType[enemy] >= 19 && spriteType[enemy] <= 23) {
            byte healthSlot = healthIndex[enemy];
            if (spriteType[enemy] != 23 || weaponLevel == 1) {
                healthValues[healthSlot] -= hitDamage;
            }

            spriteFlags[enemy] |= 0x1000;
            if (healthValues[healthSlot] <= 0) {
                if (spriteType[enemy] == 20) {
                    replaceSprite(enemy, stoneIndexA);
                } else if (spriteType[enemy] == 21) {
                    replaceSprite(enemy, stoneIndexB);
                } else if (spriteType[enemy] == 22) {
                    replaceSprite(enemy, stoneIndexC);
                } else if (spriteType[enemy] == 23) {
                    deactivateSprite(enemy);
                } else {
                    replaceSprite(enemy, pickupIndex);
                }

                playSound((byte) 8);
                score += 15;
            }

            if (other > 0) {
                deactivateSprite(other);
            }
        }
    }

    // ---- Update running sprite effects ----
    private void updateEffects() {
        // Runs each effect. 8-pixel sprites animate frames 19 to 22 over 8 frames and 16-pixel
        // sprites frames 4 to 8 over 10, then the stored type returns. Kind 0 hides, kind 2 just
        // ends, and kind 1 becomes a kind 10 drop showing the matching template's current frame.
        for (int i = 0; i < effectSlots.length; ++i) {
            byte slot = effectSlots[i];
            byte kind = effectKinds[i];
            if (kind < 10) {
                byte phase = (byte) (effectTimers[i] >> 1);
                if (spriteSize[slot] == 8) {
                    ++effectTimers[i];
                    if (phase > 3) {
                        spriteType[slot] = effectTypes[i];
                        if (kind == 0) {
                            spriteFlags[slot] = -1;
                            removeEffect(slot);
                            // Removal shifts the lists down, so the same index is visited again.
                            --i;
                        } else if (kind == 2) {
                            removeEffect(slot);
                            --i;
                        } else {
                            effectKinds[i] = kind = 10;
                            if (spriteType[slot] == 4) {
                                phase = spriteFrame[pickupIndex];
                            } else if (spriteType[slot] == 10) {
                                phase = spriteFrame[stoneIndexA];
                            } else if (spriteType[slot] == 11) {
                                phase = spriteFrame[stoneIndexB];
                            } else if (spriteType[slot] == 12) {
                                phase = spriteFrame[stoneIndexC];
                            }

                            playSound((byte) 8);
                        }

                        spriteFrame[slot] = phase;
                    } else {
                        spriteFrame[slot] = (byte) (19 + phase);
                    }
                } else {
                    ++effectTimers[i];
                    if (phase > 4) {
                        spriteType[slot] = effectTypes[i];
                        if (kind == 0) {
                            spriteFlags[slot] = -1;
                            removeEffect(slot);
                            --i;
                        } else if (kind == 2) {
                            removeEffect(slot);
                            // A finished 16-pixel appear effect shows frame 9.
                            phase = 9;
                            --i;
                        } else {
                            effectKinds[i] = kind = 10;
                            effectVelY[i] = -6;
                            // A 16-pixel sprite shrinks to an 8-pixel drop centred on it, starting
                            // upward at 6 pixels per frame.
                            originX[slot] = posX[slot] = (short) (posX[slot] + 4);
                            originY[slot] = posY[slot] = (short) (posY[slot] + 4);
                            spriteSize[slot] = 8;
                            if (spriteType[slot] == 4) {
                                phase = spriteFrame[pickupIndex];
                            } else if (spriteType[slot] == 10) {
                                phase = spriteFrame[stoneIndexA];
                            } else if (spriteType[slot] == 11) {
                                phase = spriteFrame[stoneIndexB];
                            } else if (spriteType[slot] == 12) {
                                phase = spriteFrame[stoneIndexC];
                            }

                            playSound((byte) 8);
                        }

                        spriteFrame[slot] = phase;
                    } else {
                        spriteFrame[slot] = (byte) (4 + phase);
                    }
                }
            }

            // Dropped item bouncing to rest
            if (kind == 10) {
                // Drop physics: move, then test the cell below (or the one entered when rising).
                // On contact it snaps to the grid and rebounds at -((v - 1) >> 1); landing at 6
                // rebounds at -2. The entry ends when a rebound is -1, which needs a landing speed
                // of 3 or 4. In flight the speed grows by 2, capped at 6.
                int hit = 0;
                posY[slot] = (short) (posY[slot] + effectVelY[i]);
                int tileY = posY[slot] >> 3;
                if (effectVelY[i] >= 0) {
                    ++tileY;
                }

                if (isBlocked(posX[slot] + 4 >> 3, tileY, 2, false) && hit == 0) {
                    posY[slot] = (short) (posY[slot] >> 3 << 3);
                    if (effectVelY[i] < 0) {
                        posY[slot] += 8;
                    }

                    effectVelY[i] = (byte) -(effectVelY[i] - 1 >> 1);
                    hit = 1;
                }

                if (hit != 0) {
                    if (effectVelY[i] == -1) {
                        removeEffect(slot);
                        --i;
                    }
                } else {
                    effectVelY[i] += 2;
                    if (effectVelY[i] >= 7) {
                        effectVelY[i] = 6;
                    }
                }
            }
        }
    }

    // ---- Effect list helpers ----
    private void removeEffect(int slot) {
        // Finds the entry for the slot and removes it from all six lists; a slot with no entry is
        // left alone.
        int length = effectSlots.length;

        int found;
        for (found = 0; found < length && effectSlots[found] != slot; ++found) {
        }

        if (found == length) {
            return;
        }

        effectTypes = removeAt(found, effectTypes);
        effectSlots = removeAt(found, effectSlots);
        effectTimers = removeAt(found, effectTimers);
        effectKinds = removeAt(found, effectKinds);
        effectAux = removeAt(found, effectAux);
        effectVelY = removeAt(found, effectVelY);
    }

    private void addEffect(int slot, int kind, byte type) {
        // Appends an entry with timer, aux and speed at 0; type is restored to the slot when the
        // effect ends.
        effectTypes = appendByte(type, effectTypes);
        effectSlots = appendByte(slot, effectSlots);
        effectTimers = appendByte(0, effectTimers);
        effectKinds = appendByte(kind, effectKinds);
        effectAux = appendByte(0, effectAux);
        effectVelY = appendByte(0, effectVelY);
    }

    /**
     * Turns slot keep into a drop of from's type. It starts a kind 1 effect and moves keep to
     * from's animation group when keep had one. It also takes keep off its path, fixes it at its
     * current position and sets type 1 until the effect finishes.
     */
    private void replaceSprite(int keep, int from) {
        removeEffect(keep);
        addEffect(keep, 1, spriteType[from]);
        // A switched-off sprite is made visible for the effect.
        if (spriteFlags[keep] == -1) {
            spriteFlags[keep] = 0;
        }

        byte animA = animGroupIndex[keep];
        byte animB = animGroupIndex[from];
        if (animA != -1) {
            spriteGroups[animA] = removeValue(keep, spriteGroups[animA]);
            if (animB != -1) {
                spriteGroups[animB] = appendByte(keep, spriteGroups[animB]);
            }

            animGroupIndex[keep] = animB;
        }

        byte pathA = pathEntryIndex[keep];
        if (pathA != -1) {
            linkedSprites[pathA] = removeValue(keep, linkedSprites[pathA]);
            pathEntryIndex[keep] = -1;
        }

        originX[keep] = posX[keep];
        originY[keep] = posY[keep];
        spriteType[keep] = 1;
    }

    /**
     * Starts the vanish effect, takes the slot out of its animation group and path, and sets type
     * 0 at once so it can no longer be hit or collected.
     */
    private void deactivateSprite(int slot) {
        removeEffect(slot);
        addEffect(slot, 0, (byte) 0);
        if (spriteFlags[slot] == -1) {
            spriteFlags[slot] = 0;
        }

        byte animA = animGroupIndex[slot];
        if (animA != -1) {
            spriteGroups[animA] = removeValue(slot, spriteGroups[animA]);
        }

        byte pathA = pathEntryIndex[slot];
        if (pathA != -1) {
            linkedSprites[pathA] = removeValue(slot, linkedSprites[pathA]);
        }

        spriteType[slot] = 0;
    }

    // ---- Apply damage to player ----
    private void damagePlayer(int amount) {
        // No damage while blinking after a previous hit. life holds 0 to 3 hearts, and dropping
        // below 0 starts the death sequence.
        if (playerState == 1) {
            return;
        }
        spriteFlags[playerIndex] |= 0x1000;
        life -= amount;
        if (life < 0) {
            setPlayerState((byte) 2);
        } else {
            setPlayerState((byte) 1);
        }
    }

    // ---- Player touches a sprite ----
    private void collectItem(int slot) {
        // Touch handler by sprite type. Enemies knock back and hurt. Type 7 adds a coin, 8 a
        // heart, 6 a key and 4 and 5 gems. Type 9 takes the exit once all stones are held, 10 to
        // 12 are stones, 13 to 18 gear, and 26 just vanishes. Afterwards it opens the exit, caps
        // life and coins, and adds scoreValues[type].
        int pushLimit = 2048;
        byte type = spriteType[slot];

        if (type != 4 && type != 5) {
            // Knockback points from the enemy to the player, scaled by |x| + |y|: dx 4 and dy -4
            // give 1792 and -2048. Zero offsets become 1 so the sum is never 0. Type 23 pushes a
            // quarter as hard and deals no damage.
            if (type >= 19 && type <= 23) {
                byte healthSlot = healthIndex[slot];
                if (healthSlot != -1) {
                    int dx = posX[playerIndex] - posX[slot];
                    int pushX;
                    if (dx == 0) {
                        pushX = 1;
                    } else {
                        pushX = dx * 256;
                    }

                    int dy = posY[playerIndex] - posY[slot];
                    int pushY;
                    if (dy == 0) {
                        pushY = 1;
                    } else {
                        pushY = dy * 256;
                    }

                    if (type != 23) {
                        velocityX = clamp(3584 * pushX / (abs(pushX) + abs(pushY)), 1792);
                        velocityY = clamp(2 * pushLimit * pushY / (abs(pushX) + abs(pushY)), pushLimit);
                        damagePlayer(damageValues[healthTypes[healthSlot]]);
                    } else {
                        velocityX = clamp(1792 * pushX / (4 * (abs(pushX) + abs(pushY))), 1792);
                        velocityY = clamp(pushLimit * pushY / (4 * (abs(pushX) + abs(pushY))), pushLimit);
                    }

                    // Contact cancels the swing.
                    shootState = 2;
                    spriteFlags[bulletIndex] = spriteFlags[bulletIndex + 1] = -1;
                }
            } else if (type == 7) {
                ++coins;
                deactivateSprite(slot);
                playSound((byte) 3);
                showMessage(0);
            } else if (type == 8) {
                ++life;
                deactivateSprite(slot);
                playSound((byte) 3);
            } else if (type == 9) {
                if (powerFlags >= 7) {
                    setPlayerState((byte) 4);
                }
            } else if (type == 10) {
                deactivateSprite(slot);
                playSound((byte) 12);
                powerFlags |= 1;
                showMessage(15);
            } else if (type == 11) {
                deactivateSprite(slot);
                playSound((byte) 12);
                powerFlags |= 2;
                showMessage(16);
            } else if (type == 12) {
                deactivateSprite(slot);
                playSound((byte) 12);
                powerFlags |= 4;
                showMessage(17);
            } else if (type == 6) {
                deactivateSprite(slot);
                playSound((byte) 3);
                ++keyCount;
                showMessage(13);
            } else if (type == 18) {
                deactivateSprite(slot);
                playSound((byte) 11);
                weaponLevel = 2;
                showMessage(19);
            } else if (type == 17) {
                deactivateSprite(slot);
                playSound((byte) 11);
                weaponLevel = 1;
                showMessage(19);
            } else if (type == 14) {
                deactivateSprite(slot);
                playSound((byte) 11);
                bootsLevel = 2;
                showMessage(20);
            } else if (type == 16) {
                deactivateSprite(slot);
                playSound((byte) 11);
                bootsLevel = 1;
                showMessage(20);
            } else if (type == 15) {
                deactivateSprite(slot);
                playSound((byte) 11);
                hatLevel = 1;
                velocityY = 0;
                showMessage(21);
            } else if (type == 13) {
                deactivateSprite(slot);
                playSound((byte) 11);
                hatLevel = 2;
                velocityY = 0;
                showMessage(21);
            } else if (type == 26) {
                deactivateSprite(slot);
            }
        } else {
            if (type == 4) {
                ++levelGems;
                ++gems;
            } else {
                levelGems += 10;
                gems += 10;
            }

            deactivateSprite(slot);

            // 100 gems trade for a coin.
            if (gems >= 100) {
                gems = 0;
                ++coins;
                playSound((byte) 3);
                showMessage(0);
            } else {
                playSound((byte) 4);
                showMessage(22);
            }
        }

        // All three stones collected: open the exit portal
        if (powerFlags == 7) {
            spriteType[exitIndex] = 9;
            spriteFlags[exitIndex] = 0;
            addEffect(exitIndex, 2, (byte) 9);
            // 8 keeps this from running again and still reads as all stones on the HUD.
            powerFlags = 8;
        }

        if (life > 3) {
            life = 3;
        }

        if (coins > 99) {
            coins = 99;
        }

        score += scoreValues[type];
    }

    // ---- Blink a status slot ----
    private void showMessage(int type) {
        // Blinks HUD glyph slot type for 24 frames; run() does the blinking.
        messageType = type;
        messageTimer = 24;
    }

    // ---- Transition player state ----
    private void setPlayerState(byte newState) {
        // Ignores a repeat so the sound and vibration fire once. 1 starts the blink, 2 the death
        // hop upward at 1792 with the music fading, and 4 the exit pull. Other states only record
        // the value.
        if (playerState == newState) {
            return;
        }

        playerState = newState;
        if (newState == 1) {
            stateTick = 0;
            vibrate(100);
            playSound((byte) 6);
        } else if (newState == 2) {
            stateTick = 0;
            vibrate(200);
            playSound((byte) 6);
            velocityX = 0;
            velocityY = -1792;
            gravity = 320;
            spriteFlags[playerIndex] |= facing;
            spriteFlags[bulletIndex] = spriteFlags[bulletIndex + 1] = -1;
            fadeVolume(0, 16);
        } else if (newState == 4) {
            spriteFlags[bulletIndex] = spriteFlags[bulletIndex + 1] = -1;
            spriteFlags[playerIndex] = (short) facing;
            stateTick = 0;
            fadeVolume(0, 16);
        }
    }

    /**
     * Loads both layers, then updates the scroll limits for the new map size.
     */
    private void loadLevelMaps() {
        view.loadMap(backgroundMap, (byte) 1);
        view.loadMap(foregroundMap, (byte) 0);
        GameView.updateScrollLimits();
    }

    // ---- Static data loading ----
    private void loadStatics() {
        // Reads statics.bin: a world and a level byte, then a health and a damage byte per enemy
        // type, the path table, and animation sets of (frame byte, flags short, duration short). A
        // failure is swallowed, and tables after it are not assigned.
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/statics.bin"));
            savedWorld = stream.readByte();
            savedLevel = stream.readByte();
            int enemyTypeCount = stream.readUnsignedByte();
            healthBase = new byte[enemyTypeCount];
            damageValues = new byte[enemyTypeCount];
            for (int i = 0; i < enemyTypeCount; i++) {
                healthBase[i] = stream.readByte();
                damageValues[i] = stream.readByte();
            }
            pathTable = readPathTable(stream, 3);
            int animSetCount = stream.readUnsignedByte();
            animFrames = new short[animSetCount][];
            for (int i = 0; i < animSetCount; i++) {
                int total = stream.readUnsignedByte() * 3;
                animFrames[i] = new short[total];
                for (int j = 0; j < total; j += 3) {
                    animFrames[i][j] = (short) stream.readUnsignedByte();
                    animFrames[i][j + 1] = stream.readShort();
                    animFrames[i][j + 2] = stream.readShort();
                }
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    private void startNewGame() {
        // Three coins, empty counters, first level, full life.
        coins = 3;
        gems = 0;
        keyCount = 0;
        score = 0;
        loadLevel(0, 0, false);
        restartLevel();
    }

    private void continueGame() {
        // Counters come from the save first; loadLevel then loads the saved level.
        loadRecord();
        loadLevel(savedWorld, savedLevel, false);
        resetPlayerPosition();
    }

    private void resetPlayerPosition() {
        // Puts the player at the spawn with the hitbox offset for the starting facing, centres the
        // camera, and clears motion, the shot and gravity.
        posX[playerIndex] = (short) spawnX;
        posY[playerIndex] = (short) spawnY;
        facing = startFacing;
        if (facing == 8192) {
            worldX = spawnX + 3;
        } else {
            worldX = spawnX + 6;
        }

        worldX <<= 8;
        worldY = spawnY << 8;
        cameraVelX = 0;
        cameraVelY = 0;
        cameraX = posX[playerIndex] + 8 - (GameView.screenWidth >> 1) << 8;
        cameraY = posY[playerIndex] + 8 - (GameView.screenHeight >> 1) << 8;
        spriteSize[playerIndex] = 16;
        spriteSize[bulletIndex] = 8;
        spriteSize[bulletIndex + 1] = 8;
        velocityX = 0;
        velocityY = 0;
        playerState = 0;
        shootState = 0;
        spriteFlags[bulletIndex] = -1;
        spriteFlags[bulletIndex + 1] = -1;
        wasOnGround = true;
        turnRate = 0;
        gravity = 320;
        hitDamage = 1;
    }

    private void clearPowerups() {
        bootsLevel = 0;
        weaponLevel = 0;
        hatLevel = 0;
    }

    private void restartLevel() {
        life = 3;
        resetPlayerPosition();
    }

    // ---- Level data loading from stream ----
    private void loadLevel(int worldIdx, int levelIdx, boolean headerOnly) {
        int background = 0;
        int foreground = 0;

        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/levelsit.bin"));

            skipLevelBlock(stream, worldIdx);
            levelTitle = readString(stream, 0);
            skipLevelBlock(stream, levelIdx);
            levelMode = stream.readUnsignedShort();
            levelSubtitle = readString(stream, 0);
            background = stream.readUnsignedByte();
            foreground = stream.readUnsignedByte();
            spawnX = stream.readShort();
            spawnY = stream.readShort();
            startFacing = stream.readByte();
            nextWorld = stream.readByte();
            nextLevel = stream.readByte();
            if (headerOnly) {
                stream.close();
                return;
            }
            // 21 extra slots: player, shot, boots, hat, projectiles and pointer particles
            int spriteTotal = stream.readUnsignedByte() + 21;
            originX = new short[spriteTotal];
            originY = new short[spriteTotal];
            spriteSize = new byte[spriteTotal];
            spriteType = new byte[spriteTotal];
            healthIndex = new byte[spriteTotal];
            pathEntryIndex = new byte[spriteTotal];
            animGroupIndex = new byte[spriteTotal];
            posX = new short[spriteTotal];
            posY = new short[spriteTotal];
            spriteFrame = new byte[spriteTotal];
            spriteFlags = new short[spriteTotal];
            pickupIndex = -1;
            exitIndex = -1;
            stoneIndexC = -1;
            stoneIndexB = -1;
            stoneIndexA = -1;
            targetIndex = -1;
            spriteTotal -= 21;

            for (int slot = 0; slot < spriteTotal; ++slot) {
                posX[slot] = originX[slot] = stream.readShort();
                posY[slot] = originY[slot] = stream.readShort();
                spriteFrame[slot] = stream.readByte();
                spriteFlags[slot] = stream.readShort();
                spriteSize[slot] = stream.readByte();
                spriteType[slot] = stream.readByte();
                healthIndex[slot] = stream.readByte();
                pathEntryIndex[slot] = stream.readByte();
                animGroupIndex[slot] = stream.readByte();
                if (spriteType[slot] == 9) {
                    exitIndex = slot;
                    spriteType[slot] = 0;
                    spriteFlags[slot] = -1;
                } else if (spriteType[slot] == 2) {
                    targetIndex = slot;
                } else if (spriteType[slot] == 10) {
                    stoneIndexA = slot;
                } else if (spriteType[slot] == 11) {
                    stoneIndexB = slot;
                } else if (spriteType[slot] == 12) {
                    stoneIndexC = slot;
                } else if (spriteType[slot] == 4 && posX[slot] >= 256) {
                    pickupIndex = slot;
                }
            }

            playerIndex = spriteTotal;
            bulletIndex = spriteTotal + 1;
            bootsIndex = spriteTotal + 3;
            hatIndex = spriteTotal + 6;
            projectileBase = spriteTotal + 8;
            particleBase = spriteTotal + 16;

            for (int slot = projectileBase; slot - projectileBase < 8; ++slot) {
                spriteSize[slot] = 8;
                spriteType[slot] = 0;
            }

            initParticles();
            int healthCount = stream.readUnsignedByte();
            healthValues = new byte[healthCount];
            healthTypes = new byte[healthCount];

            for (int slot = 0; slot < healthCount; ++slot) {
                healthTypes[slot] = stream.readByte();
                healthValues[slot] = healthBase[healthTypes[slot]];
            }

            int pathTotal = stream.readUnsignedByte();
            pathCount = (short) pathTotal;
            scaleX = new short[pathTotal];
            scaleY = new short[pathTotal];
            pathSpeed = new short[pathTotal];
            pathIndex = new byte[pathTotal];
            pathTimer = new short[pathTotal];
            frameX = new short[pathTotal];
            frameY = new short[pathTotal];
            pathFrame = new byte[pathTotal];
            linkedSprites = new byte[pathTotal][];

            for (int slot = 0; slot < pathTotal; ++slot) {
                short scaleXv = scaleX[slot] = stream.readShort();
                short scaleYv = scaleY[slot] = stream.readShort();
                pathSpeed[slot] = stream.readShort();
                byte setIndex = pathIndex[slot] = stream.readByte();
                short[] path = pathTable[setIndex];
                int length = path.length;
                int memberCount = stream.readUnsignedByte();
                linkedSprites[slot] = new byte[memberCount];

                for (int m = 0; m < memberCount; ++m) {
                    linkedSprites[slot][m] = stream.readByte();
                }

                pathTimer[slot] = 0;
                frameX[slot] = (short) (path[0] * scaleXv / 384);
                frameY[slot] = (short) (path[1] * scaleYv / 384);
                int phase = 3;
                if (phase > length) {
                    phase = 0;
                }

                pathFrame[slot] = (byte) phase;
            }

            int groupCount = stream.readUnsignedByte();
            animCount = (short) groupCount;
            animTimer = new short[groupCount];
            animRate = new short[groupCount];
            animFrameIndex = new byte[groupCount];
            animTypeIndex = new byte[groupCount];
            spriteGroups = new byte[groupCount][];

            for (int slot = 0; slot < groupCount; ++slot) {
                animRate[slot] = stream.readShort();
                animTypeIndex[slot] = stream.readByte();
                int memberCount = stream.readUnsignedByte();
                spriteGroups[slot] = new byte[memberCount];

                for (int m = 0; m < memberCount; ++m) {
                    spriteGroups[slot][m] = stream.readByte();
                }

                animTimer[slot] = 0;
                animFrameIndex[slot] = 0;
            }

            stream.close();
        } catch (Exception e) {
        }

        worldIndex = (byte) worldIdx;
        levelIndex = (byte) levelIdx;
        backgroundMap = background;
        foregroundMap = foreground;
        powerFlags = 0;
        resetPlayerPosition();
        clearEffects();
        updatePointer(0, 0, 0, 0);
    }

    // ---- Clear effect arrays ----
    private void clearEffects() {
        effectTimers = new byte[0];
        effectSlots = new byte[0];
        effectTypes = new byte[0];
        effectKinds = new byte[0];
        effectAux = new byte[0];
        effectVelY = new byte[0];
    }

    private static boolean allKeysBound() {
        for (int cmd = 0; cmd < keyCodes.length; ++cmd) {
            if (keyCodes[cmd] == 0) {
                return false;
            }
        }

        return true;
    }

    private static void setKeyBinding(byte slot, int keyCode) {
        for (int cmd = 0; cmd < keyCodes.length; ++cmd) {
            if (keyCodes[cmd] == keyCode) {
                keyCodes[cmd] = 0;
            }
        }

        keyCodes[slot] = keyCode;
    }

    // ---- Menu text fly-in/out positions ----
    private static short textX(int index, int phase) {
        int p = transitionMode == 1 ? 12 - phase : phase;
        return (short) (charBaseX[index] + textAccelX * p * p + 128 >> 8);
    }

    private static short textY(int index, int phase) {
        int p = transitionMode == 1 ? 12 - phase : phase;
        return (short) (charBaseY[index] + textAccelY * p * p + 128 >> 8);
    }

    private static void startTextTransition(byte mode) {
        textAccelX = 455;
        textAccelY = 455;

        int signX;
        int signY;
        do {
            signX = nextRandom() % 3 - 1;
            signY = nextRandom() % 3 - 1;
        } while (signX == 0 && signY == 0);

        int orderX = nextRandom() % 3 - 1;
        int orderY = nextRandom() % 3 - 1;
        textAccelX = signX * textAccelX;
        textAccelY = signY * textAccelY;
        if (charGlyphs == null) {
            return;
        }

        int length = charGlyphs.length;
        delayX = new int[length];
        delayY = new int[length];
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;

        for (int i = 0; i < length; ++i) {
            delayX[i] = charBaseY[i] + 1024 >> 12;
            if (orderX < 0) {
                delayX[i] = 16 - delayX[i];
            } else if (orderX == 0) {
                delayX[i] = 0;
            }

            delayY[i] = charBaseX[i] + 1024 >> 12;
            if (orderY < 0) {
                delayY[i] = 16 - delayY[i];
            } else if (orderY == 0) {
                delayY[i] = 0;
            }

            minY = Math.min(minY, delayY[i]);
            minX = Math.min(minX, delayX[i]);
        }

        for (int i = 0; i < length; ++i) {
            delayY[i] -= minY;
            delayX[i] -= minX;
        }

        transitionMode = mode;
        menuAnimFrame = 0;
    }

    private static void resetMenu() {
        charScreenX = null;
        charScreenY = null;
        charGlyphs = null;
        charCodes = null;
        textBlockStarts = null;
        textBlockLengths = null;
        textBlockTypes = null;
        selectedIndex = 0;
        pendingAction = -1;
        menuMode = 0;
        cursorIndex = 0;
    }

    // ---- String table loading (for menus & messages) ----
    private static void loadStrings() {
        try {
            DataInputStream stream = new DataInputStream(
                    Game.instance.getClass().getResourceAsStream("/res/stringsit.bin"));
            short count = stream.readShort();
            stringTable = new byte[count][];

            for (int index = 0; index < count; ++index) {
                byte length = stream.readByte();
                stringTable[index] = new byte[length];

                for (int i = 0; i < length; ++i) {
                    stringTable[index][i] = encodeChar((char) stream.readByte());
                }
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    // ---- Append a centered line of text ----
    private static void addTextBlock(byte[] text, int y, byte type, boolean encode) {
        int startX = 1 + GameView.screenWidth - (text.length << 3) >> 1;
        int oldCount = 0;
        if (charGlyphs != null) {
            oldCount = charGlyphs.length;
        }

        int newCount = oldCount + text.length;
        byte[] glyphs = new byte[newCount];
        short[] sx = new short[newCount];
        short[] sy = new short[newCount];
        int[] baseX = new int[newCount];
        int[] baseY = new int[newCount];
        byte[] codes = new byte[newCount];
        if (type > 1) {
            if (textBlockStarts != null) {
                short[] starts2 = new short[textBlockStarts.length + 1];
                byte[] lengths2 = new byte[textBlockLengths.length + 1];
                byte[] types2 = new byte[textBlockTypes.length + 1];
                System.arraycopy(textBlockStarts, 0, starts2, 0, textBlockStarts.length);
                System.arraycopy(textBlockLengths, 0, lengths2, 0, textBlockLengths.length);
                System.arraycopy(textBlockTypes, 0, types2, 0, textBlockTypes.length);
                textBlockStarts = starts2;
                textBlockLengths = lengths2;
                textBlockTypes = types2;
            } else {
                textBlockStarts = new short[1];
                textBlockLengths = new byte[1];
                textBlockTypes = new byte[1];
            }

            textBlockStarts[textBlockStarts.length - 1] = (short) oldCount;
            textBlockLengths[textBlockLengths.length - 1] = (byte) text.length;
            textBlockTypes[textBlockTypes.length - 1] = type;
        }

        if (oldCount > 0) {
            System.arraycopy(charGlyphs, 0, glyphs, 0, oldCount);
            System.arraycopy(charCodes, 0, codes, 0, oldCount);
            System.arraycopy(charScreenX, 0, sx, 0, oldCount);
            System.arraycopy(charScreenY, 0, sy, 0, oldCount);
            System.arraycopy(charBaseX, 0, baseX, 0, oldCount);
            System.arraycopy(charBaseY, 0, baseY, 0, oldCount);
        }

        int pos = oldCount;

        for (int k = 0; pos < newCount; ++k) {
            if (encode) {
                codes[pos] = encodeChar((char) text[k]);
            } else {
                codes[pos] = text[k];
            }

            glyphs[pos] = codes[pos];
            sx[pos] = 240;
            sy[pos] = 240;
            baseX[pos] = startX << 8;
            baseY[pos] = y << 8;
            startX += 8;
            ++pos;
        }

        charGlyphs = glyphs;
        charScreenX = sx;
        charScreenY = sy;
        charBaseX = baseX;
        charBaseY = baseY;
        charCodes = codes;
    }

    private static void writeGlyphs(byte[] text, int start) {
        for (int i = 0; i < text.length && i + start < charGlyphs.length; ++i) {
            charCodes[i + start] = text[i];
            charGlyphs[i + start] = text[i];
        }
    }

    // ---- Lay out a menu screen ----
    private static void layoutMenu(int index) {
        int count = menuLayouts[index].length;
        int step = 10;
        int gap = 5;
        if (GameView.screenHeight < 128) {
            step = 8;
            gap = 0;
        }

        int y = (GameView.screenHeight - (count * step + gap)) / 2;

        for (int i = 0; i < count; ++i) {
            addTextBlock(stringTable[menuLayouts[index][i]], y, menuSpacing[index][i], false);
            if (menuSpacing[index][i] == 1) {
                y += gap;
            }

            y += step;
        }
    }

    // ---- Per-frame text/menu animation & input ----
    private void updateText() {
        if (charScreenX == null) {
            return;
        }
        short count = (short) charScreenX.length;
        int minDist = Integer.MAX_VALUE;
        if (transitionMode > 0) {
            for (int i = 0; i < count; ++i) {
                int dx = menuAnimFrame - delayX[i];
                if (dx >= 0 && dx < 12) {
                    charScreenX[i] = textX(i, dx);
                }

                int dy = menuAnimFrame - delayY[i];
                if (dy >= 0 && dy <= 12) {
                    charScreenY[i] = textY(i, dy);
                }

                if (dx < dy) {
                    if (minDist > dx) {
                        minDist = dx;
                    }
                } else if (minDist > dy) {
                    minDist = dy;
                }
            }

            if (minDist >= 12) {
                if (transitionMode == 2) {
                    pendingAction = selectedIndex;
                }

                transitionMode = 0;
            }

            ++menuAnimFrame;
        } else if (textBlockStarts != null) {
            if (menuMode == 2) {
                cursorIndex = textBlockStarts[selectedIndex] + cursorOffset;
                if (menuTimer % 3L == 0L && inputState == 0) {
                    charGlyphs[cursorIndex] = 0;
                } else {
                    charGlyphs[cursorIndex] = charCodes[cursorIndex];
                }
            } else if (menuMode != 1) {
                int start = textBlockStarts[selectedIndex];
                int end = start + textBlockLengths[selectedIndex];

                for (; start < end; ++start) {
                    if ((menuTimer & 2L) == 0L && inputState == 0) {
                        charGlyphs[start] = 0;
                    } else {
                        charGlyphs[start] = charCodes[start];
                    }
                }
            }

            if (lastInput != inputState) {
                lastInput = inputState;
                if (menuMode == 1) {
                    if (inputState != 0) {
                        pendingAction = selectedIndex;
                    }
                } else if (textBlockTypes[selectedIndex] == 6) {
                    if (inputState != 0 && transitionMode == 0) {
                        startTextTransition((byte) 2);
                        playSound((byte) 2);
                    }
                } else if (menuMode == 2) {
                    // Name entry: cycle the letter under the cursor
                    cursorIndex = textBlockStarts[selectedIndex] + cursorOffset;
                    if (confirmHeld) {
                        charGlyphs[cursorIndex] = charCodes[cursorIndex];
                        ++cursorIndex;
                        ++cursorOffset;
                        playSound((byte) 2);
                        if (cursorOffset >= textBlockLengths[selectedIndex]) {
                            menuMode = 0;
                            cursorIndex = 0;
                            ++selectedIndex;
                        }
                    } else if (forwardHeld) {
                        charCodes[cursorIndex] = (byte) ((charCodes[cursorIndex] + menuTimer % 2L) % 57L);
                        lastInput = 0;
                    } else if (backHeld) {
                        charCodes[cursorIndex] = (byte) (charCodes[cursorIndex] - menuTimer % 2L);
                        if (charCodes[cursorIndex] < 0) {
                            charCodes[cursorIndex] += 57;
                        }

                        lastInput = 0;
                    }
                } else {
                    if (inputState != 0) {
                        menuTimer = 0L;
                    }

                    if (!forwardHeld && !backHeld) {
                        if (confirmHeld) {
                            playSound((byte) 2);
                            if (textBlockTypes[selectedIndex] == 2) {
                                if (menuMode == 0) {
                                    startTextTransition((byte) 2);
                                }
                            } else if (textBlockTypes[selectedIndex] == 4) {
                                menuMode = 1;
                                charGlyphs[cursorIndex] = charCodes[cursorIndex];
                            } else {
                                pendingAction = selectedIndex;
                            }
                        }
                    } else {
                        if (forwardHeld) {
                            selectedIndex = (byte) Math.min(selectedIndex + 1, textBlockStarts.length - 1);
                        } else {
                            selectedIndex = (byte) Math.max(selectedIndex - 1, 0);
                        }

                        if (textBlockTypes[selectedIndex] == 5) {
                            menuMode = 2;
                            cursorOffset = 0;
                        }

                        playSound((byte) 1);
                    }
                }
            }
        }
        ++menuTimer;
    }

    // ---- Place the particles pointing at a screen position ----
    private static void updatePointer(int x, int y, int offX, int offY) {
        int visible = 0;
        if (x <= GameView.screenWidth && x >= 0 && y <= GameView.screenHeight && y >= 0) {
            if (!GameView.drawBackground || targetIndex < 0) {
                visible = -1;
            }
        } else {
            visible = -1;
        }

        for (int i = 0; i < 5; ++i) {
            spriteFlags[i + particleBase] = (short) visible;
        }

        if (visible == 0) {
            int px = x << 12;
            int py = y << 12;
            int cx = GameView.screenWidth >> 1 << 12;
            int cy = GameView.screenHeight >> 1 << 12;
            int dx = cx - px;
            int dy = cy - py;
            posX[particleBase] = (short) ((-dx * 5 / 3 + cx + 2048 >> 12) - 4 + offX);
            posY[particleBase] = (short) ((-dy * 5 / 3 + cy + 2048 >> 12) - 4 + offY);
            posX[particleBase + 1] = (short) ((-dx * 5 / 4 + cx + 2048 >> 12) - 8 + offX);
            posY[particleBase + 1] = (short) ((-dy * 5 / 4 + cy + 2048 >> 12) - 8 + offY);
            posX[particleBase + 2] = (short) (((-dx >> 1) + cx + 2048 >> 12) - 4 + offX);
            posY[particleBase + 2] = (short) (((-dy >> 1) + cy + 2048 >> 12) - 4 + offY);
            posX[particleBase + 3] = (short) (((-dx >> 2) + cx + 2048 >> 12) - 4 + offX);
            posY[particleBase + 3] = (short) (((-dy >> 2) + cy + 2048 >> 12) - 4 + offY);
            posX[particleBase + 4] = (short) (((dx >> 2) + cx + 2048 >> 12) - 8 + offX);
            posY[particleBase + 4] = (short) (((dy >> 2) + cy + 2048 >> 12) - 8 + offY);
        }
    }

    private static void initParticles() {
        spriteSize[particleBase] = 8;
        spriteSize[particleBase + 1] = 16;
        spriteSize[particleBase + 2] = 8;
        spriteSize[particleBase + 3] = 8;
        spriteSize[particleBase + 4] = 16;
        spriteFrame[particleBase] = 17;
        spriteFrame[particleBase + 1] = 3;
        spriteFrame[particleBase + 2] = 17;
        spriteFrame[particleBase + 3] = 18;
        spriteFrame[particleBase + 4] = 3;
    }

    // ---- Setup title pieces ----
    private void initTitle() {
        short startX = (short) ((GameView.viewColumns - GameView.mapLayer.getColumns()) / 2 * 8);
        short startY = (short) ((GameView.viewRows - GameView.mapLayer.getRows()) / 2 * 8);
        short midX = (short) (GameView.screenWidth >> 1);
        short midY = (short) (GameView.screenHeight >> 1);
        homeX = new short[9];
        homeY = new short[9];
        pieceX = new short[9];
        pieceY = new short[9];
        pieceWidth = new short[9];
        pieceHeight = new short[9];
        pieceDeltaX = new short[9];
        pieceDeltaY = new short[9];
        targetX = new short[9];
        targetY = new short[9];
        startFrame = new short[9];

        for (int i = 0; i < 4; ++i) {
            homeY[i] = 0;
            homeX[i] = (short) (16 * i + 8);
            pieceWidth[i] = pieceHeight[i] = 16;
            targetX[i] = (short) (homeX[i] + startX);
            targetY[i] = (short) (homeY[i] + startY);
            startFrame[i] = 0;
        }

        for (int i = 4; i < 9; ++i) {
            homeY[i] = 16;
            homeX[i] = (short) (16 * (i - 4));
            pieceWidth[i] = pieceHeight[i] = 16;
            targetX[i] = (short) (homeX[i] + startX);
            targetY[i] = (short) (homeY[i] + startY);
            startFrame[i] = 0;
        }

        pieceDeltaX[0] = -3886;
        pieceDeltaY[0] = -1295;
        pieceDeltaX[1] = -2896;
        pieceDeltaY[1] = -2896;
        pieceDeltaX[2] = 2896;
        pieceDeltaY[2] = -2896;
        pieceDeltaX[3] = 3886;
        pieceDeltaY[3] = -1295;
        pieceDeltaX[4] = -3974;
        pieceDeltaY[4] = 993;
        pieceDeltaX[5] = -3664;
        pieceDeltaY[5] = 1832;
        pieceDeltaX[6] = 0;
        pieceDeltaY[6] = 4096;
        pieceDeltaX[7] = 3664;
        pieceDeltaY[7] = 1832;
        pieceDeltaX[8] = 3974;
        pieceDeltaY[8] = 993;
        transitionFrame = 0;
        transitionPhase = 1;
    }

    // ---- Begin scattering the title pieces ----
    private void startTitleTransition() {
        initTitle();
        transitionFrame = 0;
        transitionPhase = 2;
        if (screenState != 9 && screenState != 0) {
            fadeVolume(0, 24);
        }
    }

    private void updateTitle() {
        if (transitionPhase != 3 && transitionPhase != 4) {
            if (transitionPhase == 1 && transitionFrame == 18) {
                transitionPhase = 3;
            } else if (transitionPhase == 2 && transitionFrame == 18) {
                transitionPhase = 4;
            }

            for (int i = 0; i < 9; ++i) {
                if (transitionFrame >= startFrame[i]) {
                    if (transitionPhase == 1) {
                        long remain = 17 - transitionFrame;
                        pieceX[i] = (short) (targetX[i] + (pieceDeltaX[i] * remain * 8L >> 12));
                        pieceY[i] = (short) (targetY[i] + (pieceDeltaY[i] * remain * 8L >> 12));
                    } else if (transitionPhase == 2) {
                        long remain = transitionFrame;
                        pieceX[i] = (short) (targetX[i] + (pieceDeltaX[i] * remain * 8L >> 12));
                        pieceY[i] = (short) (targetY[i] + (pieceDeltaY[i] * remain * 8L >> 12));
                    }
                }
            }
            ++transitionFrame;
        }
    }

    // ---- Audio ----
    private void playMusic(char name, char type) {
        if (soundEnabled) {
            try {
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.close();
                    volumeControl.setLevel(40);
                    volumeControl.setMute(false);
                }
                musicPlayer = createPlayer(name, type);
                volumeControl = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
                volumeControl.setLevel(40);
                volumeControl.setMute(false);
                musicVolume = 40;
                volumeStep = 0;
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    private void playSound(byte sound) {
    }

    private static void stopMusic() {
        try {
            musicPlayer.stop();
        } catch (Exception e) {
        }
    }

    private static void vibrate(int duration) {
        if (vibrationEnabled) {
            Game.instance.display.vibrate(duration);
        }
    }

    private void initAudio() {
    }

    private Player createPlayer(char name, char type) {
        String mimeType = "audio/x-wav";
        String extension = "wav";
        if (type == 'm') {
            mimeType = "audio/midi";
            extension = "mid";
        }

        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream("/res/" + name + "." + extension), mimeType);
            player.prefetch();
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    private static void fadeVolume(int target, int stepDivisor) {
        if (target > musicVolume) {
            volumeStep = Math.max((target - musicVolume) / stepDivisor, 1);
        } else {
            volumeStep = Math.min((target - musicVolume) / stepDivisor, -1);
        }

        volumeTarget = target;
    }

    private static void updateVolume() {
        if (musicVolume == volumeTarget) {
            volumeStep = 0;
        } else {
            musicVolume += volumeStep;
            if (musicVolume > 100) {
                musicVolume = 100;
            }

            if (musicVolume < 0) {
                musicVolume = 0;
            }

            if (volumeControl.getLevel() != musicVolume) {
                volumeControl.setLevel(musicVolume);
            }
        }
    }

    // ---- Save/load persistent option and record ----
    private void loadRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("GAME", true);
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream stream = new DataInputStream(bytes);
            store.closeRecordStore();
            savedLevel = stream.readByte();
            savedWorld = stream.readByte();
            score = stream.readInt();
            levelGems = stream.readInt();
            gems = stream.readInt();
            coins = stream.readInt();
            life = stream.readInt();
            keyCount = stream.readInt();
            bootsLevel = 0;
            hatLevel = 0;
            weaponLevel = 0;
        } catch (Exception e) {
        }
    }

    private boolean hasRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("GAME", true);
            boolean saved = store.getNumRecords() != 0 && store.getRecordSize(1) != 0;
            store.closeRecordStore();
            return saved;
        } catch (Exception e) {
            return true;
        }
    }

    private void eraseRecord() {
        try {
            // saveRecord makes sure record 1 exists; it closes the store, so open it after that
            saveRecord();
            RecordStore store = RecordStore.openRecordStore("GAME", true);
            store.setRecord(1, new byte[0], 0, 0);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void saveRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("GAME", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(new byte[1], 0, 1);
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeByte(levelIndex);
            stream.writeByte(worldIndex);
            stream.writeInt(score);
            stream.writeInt(levelGems);
            stream.writeInt(gems);
            stream.writeInt(coins);
            stream.writeInt(life);
            stream.writeInt(keyCount);
            store.setRecord(1, bytes.toByteArray(), 0, 26);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void loadOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("OPTIONS", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                saveOptions();
            } else {
                ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream stream = new DataInputStream(bytes);
                store.closeRecordStore();
                if (stream.readByte() == 0) {
                    soundEnabled = false;
                } else {
                    soundEnabled = true;
                }

                if (stream.readByte() == 0) {
                    vibrationEnabled = false;
                } else {
                    vibrationEnabled = true;
                }

                if (stream.readByte() == 0) {
                    GameView.drawBackground = false;
                } else {
                    GameView.drawBackground = true;
                }

                keyCodes[0] = stream.readInt();
                keyCodes[1] = stream.readInt();
                keyCodes[2] = stream.readInt();
                keyCodes[3] = stream.readInt();
                keyCodes[4] = stream.readInt();
            }
        } catch (Exception e) {
        }
    }

    private void saveOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("OPTIONS", true);
            if (store.getNextRecordID() == 1) {
                store.addRecord(new byte[]{0}, 0, 1);
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            if (soundEnabled) {
                stream.writeByte(1);
            } else {
                stream.writeByte(0);
            }

            if (vibrationEnabled) {
                stream.writeByte(1);
            } else {
                stream.writeByte(0);
            }

            if (GameView.drawBackground) {
                stream.writeByte(1);
            } else {
                stream.writeByte(0);
            }

            stream.writeInt(keyCodes[0]);
            stream.writeInt(keyCodes[1]);
            stream.writeInt(keyCodes[2]);
            stream.writeInt(keyCodes[3]);
            stream.writeInt(keyCodes[4]);
            store.setRecord(1, bytes.toByteArray(), 0, 23);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---- High scores: 3 name bytes followed by a 4-byte score ----
    private static int readScore(byte[] record) {
        return record[3] << 24 & ~0xffffff | record[4] << 16 & 0xff0000
                | record[5] << 8 & 0xff00 | record[6] & 0xff;
    }

    private static int rankOf(int value) {
        byte[][] records = readHiscores(true);

        for (int i = 0; i < 6; ++i) {
            if (value >= readScore(records[i])) {
                return i + 1;
            }
        }

        return 7;
    }

    private static byte[] packScore(byte[] prefix, int value) {
        byte[] packed = new byte[7];

        for (int i = 0; i < 3; ++i) {
            packed[i] = prefix[i];
        }

        packed[3] = (byte) (value >>> 24 & 0xff);
        packed[4] = (byte) (value >>> 16 & 0xff);
        packed[5] = (byte) (value >>> 8 & 0xff);
        packed[6] = (byte) (value & 0xff);
        return packed;
    }

    private static void initHiscores() {
        try {
            RecordStore store = RecordStore.openRecordStore("HISCORE", true);
            if (store.getNextRecordID() == 1) {
                store.addRecord(packScore(stringTable[37], 5000), 0, 7);
                store.addRecord(packScore(stringTable[38], 4000), 0, 7);
                store.addRecord(packScore(stringTable[39], 3000), 0, 7);
                store.addRecord(packScore(stringTable[40], 2000), 0, 7);
                store.addRecord(packScore(stringTable[41], 1000), 0, 7);
                store.addRecord(packScore(stringTable[42], 500), 0, 7);
            }

            hiscoreRecords = new byte[6][7];

            for (int i = 0; i < 6; ++i) {
                hiscoreRecords[i] = store.getRecord(i + 1);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static byte[][] readHiscores(boolean raw) {
        if (hiscoreRecords == null) {
            initHiscores();
        }

        byte[][] result = new byte[6][12];

        for (int i = 0; i < 6; ++i) {
            byte[] record = hiscoreRecords[i];
            if (raw) {
                result[i] = record;
            } else {
                result[i][0] = record[0];
                result[i][1] = record[1];
                result[i][2] = record[2];
                byte[] encoded = encodeNumber(readScore(record), 8);

                for (int j = 0; j < 8; ++j) {
                    result[i][4 + j] = encoded[j];
                }
            }
        }

        return result;
    }

    private static void saveHiscore(byte[] prefix, int value) {
        int rank = rankOf(value);
        if (rank < 7) {
            try {
                RecordStore store = RecordStore.openRecordStore("HISCORE", true);

                for (int i = 6; i > rank; --i) {
                    store.setRecord(i, store.getRecord(i - 1), 0, 7);
                    hiscoreRecords[i - 1] = hiscoreRecords[i - 2];
                }

                store.setRecord(rank, packScore(prefix, value), 0, 7);
                hiscoreRecords[rank - 1] = packScore(prefix, value);
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static boolean qualifiesForHiscore(int value) {
        return rankOf(value) < 7;
    }

    // ---- Math helpers ----
    public static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static int clamp(int value, int limit) {
        if (value < -limit) {
            return -limit;
        }
        if (value > limit) {
            return limit;
        }
        return value;
    }

    public static int mod(int value, int divisor) {
        int result = value % divisor;
        if (result < 0) {
            result += divisor;
        }

        return result;
    }

    public static int nextRandom() {
        int seed = randSeed;
        int q = seed / 127773;
        int next = 16807 * (seed - q * 127773) - q * 2836;
        if (next < 0) {
            next += Integer.MAX_VALUE;
        }

        randSeed = next;
        return next;
    }

    public static byte[] encodeNumber(int value, int width) {
        byte[] bytes = padLeft(String.valueOf(value), width, '0').getBytes();

        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = encodeChar((char) bytes[i]);
        }

        return bytes;
    }

    public static String padLeft(String text, int width, char fill) {
        if (text == null) {
            text = new String();
        }

        for (int i = width - text.length(); i > 0; --i) {
            text = new StringBuffer().append(fill).append(text).toString();
        }

        return text;
    }

    // ---- Map a character to its font glyph index ----
    public static byte encodeChar(char c) {
        byte code = 0;
        if (c >= 'A' && c <= 'Z') {
            code = (byte) (c - 39);
        } else if (c >= 'a' && c <= 'z') {
            code = (byte) (c - 71);
        } else if (c >= '0' && c <= '9') {
            code = (byte) (c - 32);
        } else if (c == '#') {
            code = 1;
        } else if (c == '\u00a4') {
            code = 2;
        } else if (c == '%') {
            code = 3;
        } else if (c == '&') {
            code = 4;
        } else if (c == '/') {
            code = 5;
        } else if (c == '(') {
            code = 6;
        } else if (c == ')') {
            code = 7;
        } else if (c == '[') {
            code = 8;
        } else if (c == ']') {
            code = 9;
        } else if (c == '{') {
            code = 10;
        } else if (c == '}') {
            code = 11;
        } else if (c == '*') {
            code = 12;
        } else if (c == '-') {
            code = 13;
        } else if (c == '+') {
            code = 14;
        } else if (c == '=') {
            code = 15;
        } else if (c == '.') {
            code = 52;
        } else if (c == '?') {
            code = 53;
        } else if (c == '!') {
            code = 54;
        } else if (c == ':') {
            code = 55;
        } else if (c == '\'') {
            code = 56;
        }
        return code;
    }

    private byte[] appendByte(int value, byte[] array) {
        if (array == null) {
            array = new byte[0];
        }

        int length = array.length;
        byte[] result = new byte[length + 1];

        for (int i = 0; i < length; ++i) {
            result[i] = array[i];
        }

        result[length] = (byte) value;
        return result;
    }

    private byte[] removeValue(int value, byte[] array) {
        int length = array.length;
        if (length == 0) {
            return array;
        }

        byte[] result = new byte[length - 1];
        int out = 0;

        for (int i = 0; i < length; ++i) {
            if (array[i] != value) {
                result[out] = array[i];
                ++out;
            }
        }

        return result;
    }

    private byte[] removeAt(int index, byte[] array) {
        if (array == null) {
            return new byte[0];
        }

        int length = array.length;
        if (length != 0 && index < length) {
            byte[] result = new byte[length - 1];
            int out = 0;

            for (int i = 0; i < length; ++i) {
                if (i != index) {
                    result[out] = array[i];
                    ++out;
                }
            }

            return result;
        }

        return array;
    }

    // ---- Fixed-point square root by Newton iteration ----
    public static int sqrt(int value) {
        int iterations = 8;
        if (value > 4096000) {
            iterations = 16;
        } else if (value > 409600) {
            iterations = 12;
        }

        if (value < 0) {
            return -1;
        }
        if (value == 0) {
            return 0;
        }
        int root = value + 4096 >> 1;

        for (int i = 0; i < iterations; ++i) {
            root = root + (value + 4 << 10) / (root + 4 >> 2) >> 1;
        }

        if (root < 0) {
            return -1;
        }
        return root;
    }

    private void skipLevelBlock(DataInputStream stream, int index) {
        try {
            stream.skipBytes(index * 2);
            stream.skipBytes(stream.readUnsignedShort());
        } catch (Exception e) {
        }
    }

    private short[][] readPathTable(DataInputStream stream, int stride) {
        short[][] table = null;

        try {
            int count = stream.readUnsignedByte();
            table = new short[count][];

            for (int i = 0; i < count; ++i) {
                int total = stream.readUnsignedByte() * stride;
                table[i] = new short[total];

                for (int j = 0; j < total; j += stride) {
                    table[i][j] = stream.readShort();
                    table[i][j + 1] = stream.readShort();
                    table[i][j + 2] = stream.readShort();
                }
            }
        } catch (Exception e) {
        }

        return table;
    }

    private String readString(DataInputStream stream, int unused) {
        byte[] bytes = null;

        try {
            bytes = new byte[stream.readUnsignedByte()];
            stream.readFully(bytes);
        } catch (Exception e) {
        }

        return new String(bytes);
    }

    // ---- Input ----
    public static void recordKey(int keyCode, boolean pressed) {
        if (inputState == 0 && pressed) {
            cheatHistory[cheatIndex] = keyCode;
            cheatIndex = (cheatIndex + 1) % 6;
        }

        if (keyCode == GameView.keyDown) {
            forwardHeld = pressed;
        } else if (keyCode == GameView.keyUp) {
            backHeld = pressed;
        } else if (keyCode == GameView.keyFire
                || keyCode == GameView.keySoftLeft || keyCode == GameView.keyClear) {
            confirmHeld = pressed;
        }

        if (keyCode == keyCodes[0]) {
            leftHeld = pressed;
        } else if (keyCode == keyCodes[1]) {
            rightHeld = pressed;
        } else if (keyCode == keyCodes[2]) {
            jumpHeld = pressed;
        } else if (keyCode == keyCodes[3]) {
            fireHeld = pressed;
        } else if (keyCode == keyCodes[4]) {
            pauseHeld = pressed;
        }

        if (pressed) {
            inputState = keyCode;
        } else {
            inputState = 0;
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        inputState = 0;
        selectedIndex = 0;
        pendingAction = -1;
        confirmHeld = false;
        leaveForm = true;
    }
}
