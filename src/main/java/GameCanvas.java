/*
 * Runs the game's screen and main loop on a 128×128 off-screen image. run, on its own thread,
 * advances the title, menu, pause or play state once per frame of at least 150 ms, and paint draws
 * whichever state is current. The level is a 16×10 grid held in three static 160-byte layers, each
 * indexed as col + row * 16: floorMap for floors and walls, cells for objects and fuse counters,
 * and cellPower for beams. In play, keys move a cursor. A pointer click makes computeDistances
 * fill cellCost, which updatePlayer then walks down. A tool click edits cells, and computeFlow
 * retraces every beam, lighting bombs whose blasts run through addEffect and destroyCell. Player
 * images are PNGs packed in dataBuf; loadLevelImage decodes them after remapPalette has swapped
 * their colours for the carrying state, and syncSettings keeps level progress and two flags in a
 * record store.
 */
import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {

/**
 * Polled only by the play branch of run. Any value above 0 is reset to 0 there, the two play
 * commands are removed, and the game goes to menu screen 4 through the pause state. It is public
 * and static, so code outside this class can raise it.
 */
public static int exitRequest;
public static javax.microedition.lcdui.Command cmdPlay;
public static javax.microedition.lcdui.Command cmdMenu;
public static javax.microedition.lcdui.Command cmdBlank;
public static javax.microedition.lcdui.Command cmdExit;
/**
 * Set to true only on the menu's quit action, after Fleep.quit() has been called and just before
 * run returns.
 */
public static boolean finished;
/**
 * Two flags saved as record 2 by syncSettings, one byte each with 1 meaning true. Index 1 enables
 * the one-time help screen shown when a new group of tool is picked up; index 0 is only loaded and
 * saved in this class. Both start true, which also matches the defaults written to a new store.
 */
static boolean[] settings;

static {
    settings = new boolean[] { true, true };
}

/**
 * The title-screen flags for #, * and 0 are latched separately as those keys arrive. Only when all
 * three are set before some other key leaves the title does unlocked become true.
 */
boolean hashPressed;

{
    hashPressed = false;
}

boolean starPressed;

{
    starPressed = false;
}

boolean zeroPressed;

{
    zeroPressed = false;
}

/**
 * Localised strings filled by loadTexts. The array starts empty and grows to the highest index the
 * chosen locale block declares. Command labels read indices 0, 1 and 20, so the texts must be in
 * place before those commands are built.
 */
static java.lang.String[] texts;

static {
    texts = new java.lang.String[0];
}

/**
 * Read only by resetRecords, where it gives every level status 2 instead of 0.
 */
boolean unlocked;

{
    unlocked = false;
}

Fleep midlet;

{
    midlet = null;
}

boolean running;
/**
 * True from keyPressed until keyReleased. While it is set, run treats lastKey as held down on
 * every frame, so a held direction keeps moving the cursor and a held fire key is seen again
 * (actionReady stops it acting twice).
 */
boolean keyHeld;
int lastKey;
MapView map;

{
    map = null;
}

MenuScreen menu;

{
    menu = null;
}

public static SoundPlayer sound;

static {
    sound = new SoundPlayer();
}

/**
 * The four values of gameState, on which run and paint both branch. Pause is a passing state: run
 * holds in it for 400 ms without drawing and then switches to the menu.
 */
final int stateTitle;
final int statePlay;
final int stateMenu;
final int statePause;
/**
 * Length of levelStatus and of record 1 in the store. When levelIndex reaches this value after a
 * completed level, menu screen 14 is shown instead of another level.
 */
static final int levelCount = 50;
/**
 * Current state, one of stateTitle to statePause; it starts at the title and is changed only by
 * run and updatePlayer.
 */
int gameState;
boolean screenPending;
/**
 * Set by tools 7 and 16 while the player is in mode 4. Once the player is not drifting and rests
 * on a free cell, updatePlayer clears it and starts mode 5, which sets the player down.
 */
boolean pushing;
Sprite wall;
Sprite mirror;
Sprite hotPlace;
/**
 * Frame counters advanced on every play frame: hotFrame cycles 0–3 and is shared by kind-3 cells
 * and diamonds, laserFrame cycles 0–2 for beams, and airFrame cycles 0–3 but only on every fourth
 * tick.
 */
int hotFrame;
Sprite bomb;
Sprite fuse;
Sprite gorgulia;
/**
 * x, y pixel offsets added to a cell's screen corner when drawing kinds 5–8; pair n belongs to
 * kind 5 + n.
 */
byte[] gorguliaDraw;
/**
 * Rotation order for beam emitters, whose direction is kind − 5. With computeFlow's directions 0
 * right, 1 up, 2 down and 3 left, the order 1, 0, 2, 3 is up, right, down, left, so tool kind 1
 * turns an emitter clockwise and kind 2 anticlockwise. Example: kind 6 is phase 1, found at index
 * 0; stepping forward gives index 1, value 0, so the cell becomes kind 5.
 */
byte[] laserCycle;
Sprite air;
int airFrame;
/**
 * x, y drawing offsets for air cells; pair n belongs to kind 9 + n.
 */
byte[] airDraw;
/**
 * Rotation order for air cells, whose phase is kind − 9. From the pushes in updatePlayer, phase 0
 * blows down, 1 right, 2 up and 3 left, so the order 2, 1, 0, 3 is up, right, down, left: tool
 * kind 1 steps it clockwise and kind 2 back.
 */
byte[] airCycle;
Sprite diamond;
Sprite items;
/**
 * One sprite per beam value: a cell whose cellPower is p draws lasers[p − 1] at the laserDraw pair
 * p − 1. Values 1 and 2 are vertical and horizontal runs, 3 is a crossing, and 4 and 5 are beams
 * turning in mirror kinds 1 and 2.
 */
Sprite[] lasers;
byte[] laserDraw;
int laserFrame;
Sprite dust;
/**
 * Play-frame counter wrapping 127 → 0. Effects and the air animation update only when its low two
 * bits are zero, that is on every fourth play frame.
 */
int tick;
/**
 * Player sprite position in map pixels, not the cell corner. A player resting on cell (col, row)
 * has playerX = col * 16 − 1 and playerY = row * 16 − 15, and the cell is recovered with (playerX
 * + 9) >> 4 and (playerY + 27) >> 4.
 */
int playerX;
int playerY;
/**
 * Extra vertical offset for the player sprite in modes 4 and 5; more negative draws it higher.
 * Mode 4 starts it at −6 and lifts it by 4 per frame step, and mode 5 lowers it back before it
 * returns to 0.
 */
int dropOffset;
/**
 * Cell the sprite currently overlaps, recomputed while it moves. targetCol and targetRow instead
 * hold the cell being walked to or stood on; pathing, beam checks, arrival checks and tool hits on
 * the player all test the target.
 */
int playerCellRow;
int playerCellCol;
int targetCol;
int targetRow;
/**
 * Which of the twelve packed player images is current. Indices 0–7 follow moveDir in the
 * stepDeltas order and 4 doubles as the resting image; 8 to 11 are chosen by mode changes and
 * idling.
 */
int levelImageIndex;
/**
 * Frame within the current image's horizontal strip: paint shifts the image left by animStep *
 * stepWidths[index] under a clip one frame wide. loadLevelImage resets it to 0, so callers that
 * only swap the palette save and restore it.
 */
int animStep;
/**
 * True while a mode-0 step between cells is under way. The sprite moves 2 px per frame, so a step
 * of 16 px, straight or diagonal, takes 8 frames.
 */
boolean moving;
/**
 * Has two uses. In mode 4 it is true while air is carrying the player into the next cell. When
 * mode 5 ends it is set so that landing on a kind-3 cell does not lift the player again at once;
 * the next kind-3 arrival check only clears it.
 */
boolean busy;
/**
 * Set to 1 in mode 4 whenever any air cell pushes on the player's cell; while it is above 0 busy
 * is set, starting the next drift.
 */
int lingerTimer;
/**
 * Requests the arrival checks in updatePlayer (pickup, floors 45 and 46, kind 3, beams, diamond)
 * on the next frame in which the player is not moving; each consumer clears it.
 */
boolean cellChanged;
/**
 * Direction index 0–7 into stepDeltas, neighbourOffsets and, in mode 0, the player image, going
 * clockwise from up.
 */
int moveDir;
/**
 * Distance grid written by computeDistances: 0 at the clicked cell, ring number n for cells n
 * steps away, 125 at the player's cell, 126 for passable cells not yet reached and 127 for blocked
 * ones. updatePlayer always steps toward a neighbour with a lower value.
 */
static byte[] cellCost;

static {
    cellCost = new byte[160];
}

/**
 * Index offsets to the eight neighbours on the 16-wide grid, clockwise from up: −16, −15, 1, 17,
 * 16, 15, −1, −17. They match the stepDeltas pair at the same index, and callers must filter out
 * offsets that wrap across the left or right edge.
 */
byte[] neighbourOffsets;
/**
 * dx, dy for each direction in the neighbourOffsets order: entry 2n is dx and 2n + 1 is dy, so
 * direction 3 is (1, 1), down and right, and direction 6 is (−1, 0).
 */
byte[] stepDeltas;
/**
 * Holds the whole /Fleep.dat resource. The twelve player PNGs sit in it at imageOffsets and
 * imageLengths; remapPalette edits their bytes in place before loadLevelImage decodes them.
 */
static byte[] dataBuf;

static {
    dataBuf = new byte[10970];
}

javax.microedition.lcdui.Image levelImage;
javax.microedition.lcdui.Image offImage;
javax.microedition.lcdui.Graphics offGraphics;
/**
 * Start of each player image inside dataBuf, with its byte count in imageLengths. The images are
 * stored back to back: each offset is the previous offset plus the previous length, e.g. 564 + 572
 * = 1136, so the twelve end at byte 8361.
 */
short[] imageOffsets;
short[] imageLengths;
/**
 * Frame width in pixels for each image. paint uses it both as the clip width and as the stride
 * between frames in the strip.
 */
byte[] stepWidths;
/**
 * Palette state per image: true while the image's palette bytes in dataBuf hold the paletteA
 * colours, and false after remapPalette switched them to paletteB. loadAssets sets every entry to
 * true.
 */
boolean[] imageLoaded;
/**
 * Player state, compared against the cue constants. 0 is walking or idle. 1 starts when the
 * player's cell is powered, a blast reaches it, or tool 6 or 16 is used on a player who is not
 * carrying. 2 starts on a floor-45 cell and 3 leads from 2 back to 0. 4 is lifted over a kind-3
 * cell and 5 is setting back down.
 */
int mode;
/**
 * The integers 0 to 5 used both as mode values and as starting timers for addEffect: 0 for bomb
 * blasts, 1 for cells hit by a beam and 3 for objects destroyed by a blast or tool.
 */
final int cueZero;
final int cueOne;
final int cueTwo;
final int cueThree;
final int cueFour;
final int cueFive;
/**
 * Selects the alternate palette: each time it flips, loadLevelImage(levelImageIndex) is called so
 * the current image is decoded again with paletteB colours (true) or paletteA colours (false). It
 * also changes what a powered cell does: a carrying player only loses the carried state instead of
 * entering mode 1.
 */
boolean carrying;
/**
 * Asks updatePlayer to recheck beam power on the target cell. It is set by computeFlow and
 * whenever a step ends.
 */
boolean cellPending;
/**
 * Remembers that the player already reacted to power on the current cell, so a powered cell has
 * its effect once. It is cleared when the cell is found unpowered or a new step ends.
 */
boolean onTrigger;
Sprite shadow;
/**
 * Grows by 2 on each idle mode-0 frame. At 50 the resting image returns. Above 100 an idle
 * animation chosen by idleMode plays on image 11 until 130, and then both reset; idleMode 100
 * means none is chosen yet.
 */
short idleTicks;
byte idleMode;
/**
 * Up to 30 running effects, kept packed in parallel arrays: map-pixel position, timer (also the
 * explosion frame), cell, and whether the effect is a bomb blast (persist) or a destroyed object.
 */
short[] effectX;
short[] effectY;
short[] effectTimers;
short[] effectCells;
boolean[] effectPersist;
/**
 * Number of used effect slots; entries 0 to effectCount − 1 are live.
 */
int effectCount;
Sprite explosion;
/**
 * Cells whose fuse is burning (cells value 32 or more), stored as bytes and read back as unsigned
 * with & 255. The list is unordered, since removal moves the last entry into the freed slot.
 */
byte[] pendingCells;
int pendingCount;
/**
 * Per hint group (the toolTypeMap value) whether its help screen has been shown; loadAssets clears
 * all eight.
 */
boolean[] hintShown;
/**
 * Maps a tool kind 0–16 to one of eight hint groups; the help screen shown for a group is menu
 * screen group + 6.
 */
byte[] toolTypeMap;
/**
 * Floor layer of the current level, 160 bytes read straight from the level file. Values above 46
 * are walls: they stop beams, paths and placements, and their wall frame is value − 47. Floors 45
 * and 46 are the special cases tested by updatePlayer.
 */
static byte[] floorMap;

static {
    floorMap = new byte[160];
}

/**
 * Object layer: 0 empty, 1–2 mirrors, 3 the hotPlace cell, 4 bomb, 5–8 beam emitters, 9–12 air, 13
 * diamond, 14–30 items (tool kind = value − 14), 31 dust, 32–46 a burning fuse counting up, and 80
 * or 82 a bomb set to blow on the next play frame.
 */
static byte[] cells;

static {
    cells = new byte[160];
}

/**
 * Beam layer, rebuilt from zero by computeFlow: 0 none, 1 vertical, 2 horizontal, 3 both, and 4 or
 * 5 a beam turning in mirror kind 1 or 2.
 */
static byte[] cellPower;

static {
    cellPower = new byte[160];
}

/**
 * Map-pixel origin of the visible area in paint: scrollX + 8 across and scrollY down. subX and
 * subY are its offsets within a 16-px cell, and mapCol0 and mapRow0 are the first visible cell.
 */
int viewX;
int viewY;
int spareA;
int spareB;
Sprite digits;
/**
 * The bottom 16-px HUD is drawn into offImage only while this is set, and then only slots hudStart
 * to hudEnd − 1. Because map drawing is clipped to the top 112 px, the HUD otherwise stays as it
 * was last drawn.
 */
boolean hudDirty;
int hudStart;
int hudEnd;
/**
 * Inventory: slot i holds toolCounts[i] tools of kind toolKinds[i]. Filled slots run contiguously
 * from 0, and emptying one shifts the later slots down. HUD slot n + 1 and selectedTool n + 1 both
 * refer to slot n.
 */
byte[] toolKinds;
byte[] toolCounts;
/**
 * Edge trigger for the fire key. It is set on frames with no key held and cleared when an action
 * is taken or the state changes, so one press acts only once.
 */
boolean actionReady;
Sprite cursor;
/**
 * Cursor top-left in screen pixels, clamped to 0–114; its centre is 7 px in. When cursorY is above
 * 106, a click picks a HUD slot instead of a map cell.
 */
static int cursorX;
static int cursorY;
int cursorFrame;
/**
 * Pixels per frame the cursor moves. accel gains 2 per held direction each frame, and when it
 * exceeds cursorSpeed the speed rises by 2, up to 8, and accel restarts. Holding one direction
 * reaches speed 4 after 2 frames, 6 after 3 more and 8 after 4 more; releasing all keys returns it
 * to 2.
 */
int cursorSpeed;
int accel;
/**
 * 0 is the walking pointer; a value n above 0 uses inventory slot n − 1.
 */
int selectedTool;
/**
 * Paired colour lists for remapPalette: a palette entry equal to paletteA[i] becomes paletteB[i]
 * when carrying starts, and back again when it ends. Colours are packed 0xRRGGBB, the way
 * remapPalette reads the PNG palette bytes.
 */
int[] paletteA;
int[] paletteB;
/**
 * Byte-wise lookup table for the PNG chunk CRC-32, filled once by buildCrcTable.
 */
long[] crcTable;
/**
 * Columns under the left and right edges of the player sprite, used in paint's wall test.
 */
int[] colSpan;
int levelIndex;
/**
 * Per-level byte saved as record 1: 2 after completion, 1 for up to four uncompleted levels chosen
 * by assignLevelStatus, and 0 otherwise.
 */
byte[] levelStatus;
long frameMillis;
boolean assetsLoaded;
/**
 * Frames left before # or * may change the tool again: 3 after #, 5 after *.
 */
int actionCooldown;
/**
 * Title progress value. The bar is 9 * value / 10 px wide inside a 90-px frame, so 60 fills 54 px.
 */
int loadProgress;
/**
 * Shared scratch cell index. computeDistances' scan sets it before each visit call, and
 * updatePlayer sets it before relaxTo; both helpers read it for their edge-wrap tests, so it must
 * be set first.
 */
int cellIndex;
int nextCell;
int animTimer;
/**
 * Lowest cellCost seen so far in updatePlayer's neighbour search; relaxTo lowers it.
 */
int minCost;
/**
 * Ring number being expanded by computeDistances; newly reached cells get pathLevel + 1.
 */
int pathLevel;
/**
 * Set by visit when the fill reaches the player's cell. While it stays true, updatePlayer keeps
 * stepping downhill; it is cleared when no lower neighbour remains or the mode changes.
 */
boolean pathFound;
int cursorCellCol;
int cursorCellRow;
/**
 * Scratch values for paint's tile loops, overwritten every frame; none carries meaning between
 * calls.
 */
int colLoop;
int rowLoop;
int colPxX;
int rowPxY;
int drawCol;
int drawRow;
int subX;
int subY;
int mapCol0;
int mapRow0;
int tileVal;
int cursorCell;
int tempIndex;
int clipX;
int clipY;
int cellAt;
int rowBase;
boolean playerDrawn;
boolean painting;
/**
 * Beam direction while computeFlow walks: 0 right, 1 up, 2 down, 3 left. 4 is added as a one-step
 * marker when the beam enters a mirror cell.
 */
int flowDir;
int hitCol;
int hitRow;


/**
 * Sets the fixed tables, restores saved progress and creates the off-screen buffer. It leaves the
 * game in the title state without loading any assets; run does that on its first frame.
 */
public GameCanvas(Fleep fleep) {
        this.stateTitle = 0;
        this.statePlay = 1;
        this.stateMenu = 2;
        this.statePause = 3;
        this.pushing = false;
        this.wall = null;
        this.mirror = null;
        this.hotPlace = null;
        this.bomb = null;
        this.fuse = null;
        this.gorgulia = null;
        this.gorguliaDraw = new byte[] { -6, -6, -4, -6, -4, -6, 0, -6 };
        this.laserCycle = new byte[] { 1, 0, 2, 3 };
        this.air = null;
        this.airDraw = new byte[] { -5, -4, -5, -5, -5, -4, -5, -5 };
        this.airCycle = new byte[] { 2, 1, 0, 3 };
        this.diamond = null;
        this.items = null;
        this.lasers = new Sprite[5];
        this.laserDraw = new byte[] { 7, 0, 0, 2, 0, 0, 0, 2, 7, 2 };
        this.dust = null;
        this.levelImageIndex = 0;
        this.neighbourOffsets = new byte[] { -16, -15, 1, 17, 16, 15, -1, -17 };
        this.stepDeltas = new byte[] { 0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1 };
        this.levelImage = null;
        this.offImage = null;
        this.imageOffsets = new short[] { 0, 564, 1136, 1720, 2327, 2996, 3604, 4196, 4762, 5275, 6375, 7187 };
        this.imageLengths = new short[] { 564, 572, 584, 607, 669, 608, 592, 566, 513, 1100, 812, 1174 };
        this.stepWidths = new byte[] { 19, 19, 19, 19, 19, 19, 19, 19, 20, 28, 19, 21 };
        this.imageLoaded = new boolean[12];
        this.cueZero = 0;
        this.cueOne = 1;
        this.cueTwo = 2;
        this.cueThree = 3;
        this.cueFour = 4;
        this.cueFive = 5;
        this.shadow = null;
        this.idleMode = 100;
        this.effectX = new short[30];
        this.effectY = new short[30];
        this.effectTimers = new short[30];
        this.effectCells = new short[30];
        this.effectPersist = new boolean[30];
        this.explosion = null;
        this.pendingCells = new byte[50];
        this.hintShown = new boolean[8];
        this.toolTypeMap = new byte[] { 0, 0, 0, 1, 1, 2, 3, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7 };
        this.spareA = 1;
        this.spareB = 0;
        this.digits = null;
        this.toolKinds = new byte[8];
        this.toolCounts = new byte[8];
        this.cursor = null;
        this.cursorSpeed = 2;
        this.accel = 0;
        this.paletteA = new int[] { 0, 11665665, 16746777, 16765440, 8257536, 16711680, 16776960 };
        this.paletteB = new int[] { 100, 79794, 1682431, 46335, 3966, 26367, 65532 };
        this.crcTable = new long[256];
        this.colSpan = new int[2];
        this.levelIndex = 0;
        this.levelStatus = new byte[levelCount];
        this.assetsLoaded = false;
        this.actionCooldown = 0;
        this.loadProgress = 0;
        this.animTimer = 0;
        this.pathFound = false;
        this.painting = false;
        this.midlet = fleep;
        // resetRecords runs first so levelStatus holds defaults. syncSettings(true) then
        // overwrites it from the store, or writes these defaults when the store cannot be read.
        this.resetRecords();
        this.syncSettings(true);
        this.map = new MapView();
        try {
                // All drawing goes to this 128×128 image, and paint copies it to the screen with
                // one call.
                this.offImage = javax.microedition.lcdui.Image.createImage(128, 128);
                this.map.waveImage = javax.microedition.lcdui.Image.createImage("/Title.png");
        } catch (java.io.IOException ex3) {
                ;
        }
        this.offGraphics = this.offImage.getGraphics();
        this.gameState = this.stateTitle;
}


/**
 * Starts the frame loop; run keeps going until running becomes false.
 */
public void startThread() {
        java.lang.Thread thread = new java.lang.Thread(this);
        this.running = true;
        this.keyHeld = false;
        thread.start();
}


/**
 * Called once from run in the title state. Each setProgress call between steps records a new bar
 * value and requests a repaint.
 */
public void loadAssets() {
        this.repaint();
        sound.play(0);
        for (int i = 0; i < 8; ++i) {
                this.hintShown[i] = false;
        }

        this.setProgress(1);
        // Marks every packed image's palette as holding the paletteA colours, so loadLevelImage
        // swaps colours only when carrying is first set.
        for (int i = 0; i < 12; ++i) {
                this.imageLoaded[i] = true;
        }

        this.setProgress(2);
        try {
                this.menu = new MenuScreen(this);
                this.menu.canvas = (this);
                this.setProgress(4);
                // The CRC table must be filled before any remapPalette call writes a chunk
                // checksum.
                this.buildCrcTable();
                this.setProgress(7);
                // Every Sprite below is given this one open stream, which is closed only after the
                // last of them.
                java.io.InputStream resourceAsStream = this.getClass().getResourceAsStream("/bin.dat");
                this.setProgress(12);
                this.digits = new Sprite("/Digits", resourceAsStream);
                this.setProgress(15);
                this.cursor = new Sprite("/Cursor", resourceAsStream);
                this.setProgress(18);
                this.wall = new Sprite("/Wall", resourceAsStream);
                this.setProgress(21);
                this.mirror = new Sprite("/Mirror", resourceAsStream);
                this.setProgress(24);
                this.hotPlace = new Sprite("/hot_place", resourceAsStream);
                this.setProgress(27);
                this.bomb = new Sprite("/Bomb", resourceAsStream);
                this.setProgress(29);
                this.gorgulia = new Sprite("/Gorgulia", resourceAsStream);
                this.setProgress(31);
                this.air = new Sprite("/Air", resourceAsStream);
                this.setProgress(33);
                this.diamond = new Sprite("/Diamond", resourceAsStream);
                this.setProgress(35);
                this.items = new Sprite("/Items", resourceAsStream);
                this.setProgress(37);
                this.lasers[0] = new Sprite("/Laser1", resourceAsStream);
                this.setProgress(39);
                this.lasers[1] = new Sprite("/Laser2", resourceAsStream);
                this.setProgress(40);
                this.lasers[2] = new Sprite("/Laser3", resourceAsStream);
                this.setProgress(41);
                this.lasers[3] = new Sprite("/Laser4", resourceAsStream);
                this.setProgress(42);
                this.lasers[4] = new Sprite("/Laser5", resourceAsStream);
                this.setProgress(43);
                this.dust = new Sprite("/Dust", resourceAsStream);
                this.setProgress(44);
                this.explosion = new Sprite("/Expl", resourceAsStream);
                this.setProgress(47);
                this.fuse = new Sprite("/Fitil", resourceAsStream);
                this.setProgress(48);
                this.shadow = new Sprite("/Shadow", resourceAsStream);
                this.setProgress(49);
                resourceAsStream.close();
                java.lang.System.gc();
                this.setProgress(51);
                java.io.InputStream dataStream = this.getClass().getResourceAsStream("/Fleep.dat");
                this.setProgress(55);
                // Reads until dataBuf is full or read reports end of stream with −1; a single read
                // may return fewer bytes than asked for.
                for (int got = 0, n = 0; n >= 0 && got < dataBuf.length; got += n) {
                        n = dataStream.read(dataBuf, got, dataBuf.length - got);
                }
                this.setProgress(58);
                dataStream.close();
                java.lang.System.gc();
                this.setProgress(60);
                this.map.loadTiles("/Floor", true, this);
                java.lang.System.gc();
        } catch (java.lang.Exception ex) {
                ;
        }
        // The commands take their labels from texts, so texts must be loaded first; index 20
        // labels the exit command.
        this.loadTexts();
        java.lang.System.gc();
        cmdPlay = new javax.microedition.lcdui.Command(texts[0], javax.microedition.lcdui.Command.OK, 1);
        cmdMenu = new javax.microedition.lcdui.Command(texts[1], javax.microedition.lcdui.Command.HELP, 1);
        // A label-less OK command that run puts in place of cmdPlay during play.
        cmdBlank = new javax.microedition.lcdui.Command("", javax.microedition.lcdui.Command.OK, 1);
        cmdExit = new javax.microedition.lcdui.Command(texts[20], javax.microedition.lcdui.Command.HELP, 1);
}


/**
 * Resets all per-level state, reads level levelIndex from its group file and places the view near
 * the player. Example: level 23 opens /L2.bin and uses entry 3 of that file's offset table.
 */
public void loadLevel() {
        for (int i = 0; i < 8; ++i) {
                this.toolKinds[i] = 0;
                this.toolCounts[i] = 0;
        }

        this.idleTicks = 0;
        this.idleMode = 100;
        this.pushing = false;
        this.actionReady = false;
        this.levelImageIndex = 1;
        this.animStep = 0;
        this.moving = false;
        this.cellChanged = false;
        this.busy = false;
        this.lingerTimer = 0;
        this.pathFound = false;
        this.onTrigger = false;
        this.carrying = false;
        this.mode = 0;
        java.lang.System.gc();
        this.loadLevelImage(4);
        this.hudDirty = true;
        this.hudStart = 0;
        this.hudEnd = 8;
        this.selectedTool = 0;
        this.effectCount = 0;
        this.pendingCount = 0;
        // Every cell starts empty, unpowered and blocked for pathing before the file fills it in.
        for (int i = 0; i < 160; ++i) {
                cells[i] = 0;
                cellPower[i] = 0;
                cellCost[i] = 127;
        }

        try {
                // Ten levels share one file: the tens digit names the file and the ones digit
                // picks the entry.
                int tens = this.levelIndex / 10;
                int ones = this.levelIndex % 10;
                java.io.InputStream resourceAsStream = this.getClass().getResourceAsStream(java.lang.String.valueOf(new java.lang.StringBuffer("/L").append(tens).append(".bin")));
                // The file starts with one two-byte entry per level; skip to entry ones.
                resourceAsStream.skip(ones * 2);
                // The entry is a little-endian count of bytes to skip from just after it to the
                // level data. Java evaluates the two reads left to right, so the first byte read
                // is the low one.
                resourceAsStream.skip(resourceAsStream.read() + (resourceAsStream.read() << 8));
                // The first 160 bytes of the level are the floor layer, one byte per cell.
                new java.io.DataInputStream(resourceAsStream).readFully(floorMap);
                this.map.buildTileIndex();
                // Then come records of a kind byte (0 ends the list), a count, and that many cell
                // bytes; cells not named stay empty.
                byte[] marker = new byte[1];
                resourceAsStream.read(marker);
                while (marker[0] != 0) {
                        byte kind = marker[0];
                        resourceAsStream.read(marker);
                        byte count = marker[0];
                        for (int rep = 0; rep < count; ++rep) {
                                resourceAsStream.read(marker);
                                int cellNo = marker[0];
                                // Bytes are signed, so cell numbers 128–159 arrive negative.
                                // Example: −100 becomes (−100 & 127) + 128 = 28 + 128 = 156.
                                if (marker[0] < 0) {
                                        cellNo = (marker[0] & 127) + 128;
                                }
                                if (kind != 14) {
                                        cells[cellNo] = kind;
                                } else {
                                        // kind 14 marks the player's start cell
                                        this.playerX = cellNo & 15;
                                        this.playerY = cellNo >> 4;
                                        this.playerCellRow = this.playerY;
                                        this.playerCellCol = this.playerX;
                                        this.targetCol = this.playerCellCol;
                                        this.targetRow = this.playerCellRow;
                                        // Converts the start cell to sprite pixels. Cell 37
                                        // (column 5, row 2) gives playerX 79 and playerY 17, which
                                        // (79 + 9) >> 4 and (17 + 27) >> 4 map back to column 5
                                        // and row 2.
                                        this.playerX *= 16;
                                        this.playerY *= 16;
                                        this.playerY -= 15;
                                        this.playerX--;
                                }
                        }
                        resourceAsStream.read(marker);
                }
                resourceAsStream.close();
                java.lang.System.gc();
                this.actionReady = false;
        } catch (java.lang.Exception ex) {
                ;
        }
        this.tick = 0;
        cursorX = 58;
        cursorY = 58;
        this.spareA = 1;
        this.spareB = 0;
        this.cursorSpeed = 2;
        this.accel = 0;
        // View origin in 8-pixel units, 8 to the left of and 7 above the player, clamped to 0–15
        // across and 1–4 down. Example: playerX 79 and playerY 17 give 9 − 8 = 1 and 2 − 7 = −5,
        // which is clamped to 1.
        int viewCol = (this.playerX >> 3) - 8;
        int viewRow = (this.playerY >> 3) - 7;
        if (viewCol < 0) {
                viewCol = 0;
        }
        if (viewCol > 15) {
                viewCol = 15;
        }
        if (viewRow < 1) {
                viewRow = 1;
        }
        if (viewRow > 4) {
                viewRow = 4;
        }
        this.map.setView(viewCol, viewRow);
        // Beams are traced once the level is in place so cellPower is valid from the first frame;
        // a bomb already in a beam is lit here.
        this.computeFlow();
}


/**
 * Frame loop on its own thread. Each pass handles the current state, repaints and waits for the
 * paint, then sleeps so a frame lasts at least 150 ms, or 10 ms more if it already took longer.
 * Every continue skips the repaint and the sleep.
 */
public void run() {
        while (this.running) {
                long startMillis = java.lang.System.currentTimeMillis();
                long counter;
                if (this.gameState != this.statePlay) {
                        if (this.gameState == this.stateTitle) {
                                if (!this.assetsLoaded) {
                                        this.loadAssets();
                                        this.assetsLoaded = true;
                                }
                                // On the title screen #, * and 0 only set their flags. Any other
                                // key leaves for the menu, and unlocks first if all three flags
                                // were set earlier.
                                if (this.keyHeld) {
                                        if (this.lastKey == KEY_POUND) {
                                                this.hashPressed = true;
                                        } else if (this.lastKey == KEY_STAR) {
                                                this.starPressed = true;
                                        } else if (this.lastKey == KEY_NUM0) {
                                                this.zeroPressed = true;
                                        } else {
                                                if (this.hashPressed && this.starPressed && this.zeroPressed) {
                                                        this.unlocked = true;
                                                }
                                                this.menu.setScreen(0);
                                                this.gameState = this.stateMenu;
                                                this.actionReady = false;
                                                try {
                                                        // The menu background switches to a second title
                                                        // image; a failed load keeps the first.
                                                        this.map.waveImage = javax.microedition.lcdui.Image.createImage("/TitleBW.png");
                                                } catch (java.lang.Exception ex4) {
                                                        ;
                                                }
                                                continue;
                                        }
                                }
                        }
                        // The pause state holds for 400 ms without repainting and then shows the
                        // menu.
                        if (this.gameState == this.statePause) {
                                try {
                                        java.lang.Thread.sleep(400L);
                                } catch (java.lang.Exception ex5) {
                                        ;
                                }
                                this.gameState = this.stateMenu;
                                continue;
                        } else if (this.gameState == this.stateMenu) {
                                // menu.update returns 0 for nothing, 1 to save settings, 10 to
                                // start the level at levelIndex, 100 to resume the current level
                                // and 999 to quit; other values are ignored here.
                                int menuAction = this.menu.update();
                                if (menuAction != 0) {
                                        if (menuAction == 1) {
                                                this.syncSettings(false);
                                        } else if (menuAction == 10) {
                                                this.loadLevel();
                                                // Unless the menu uses its text style, the play
                                                // command is replaced by the blank one, and for any
                                                // positive menu type the help command is removed;
                                                // the resume branch repeats this swap.
                                                if (MenuScreen.menuType != this.menu.TYPE_TEXT) {
                                                        this.removeCommand(cmdPlay);
                                                        this.addCommand(cmdBlank);
                                                }
                                                if (MenuScreen.menuType > 0) {
                                                        this.removeCommand(cmdMenu);
                                                }
                                                this.addCommand(cmdExit);
                                                this.gameState = this.statePlay;
                                                this.actionReady = false;
                                                continue;
                                        } else if (menuAction == 100) {
                                                if (MenuScreen.menuType != this.menu.TYPE_TEXT) {
                                                        this.removeCommand(cmdPlay);
                                                        this.addCommand(cmdBlank);
                                                }
                                                if (MenuScreen.menuType > 0) {
                                                        this.removeCommand(cmdMenu);
                                                }
                                                this.addCommand(cmdExit);
                                                this.gameState = this.statePlay;
                                                // Resuming redraws the whole HUD, because the menu
                                                // filled that strip of the off-screen image.
                                                this.hudDirty = true;
                                                this.hudStart = 0;
                                                this.hudEnd = 8;
                                                this.actionReady = false;
                                                continue;
                                        } else if (menuAction == 999) {
                                                this.running = false;
                                                Fleep.quit();
                                                finished = true;
                                                return;
                                        }
                                }
                        }
                } else {
                        // burning fuses count up until they explode
                        for (int i = 0; i < this.pendingCount; ++i) {
                                int cell = this.pendingCells[i] & 255;
                                int hits = cells[cell];
                                if (hits < 32) {
                                        // put out with water: it no longer counts
                                        this.pendingCells[i] = this.pendingCells[--this.pendingCount];
                                        --i;
                                        continue;
                                }
                                ++hits;
                                // A fuse lit at 32 explodes on its 15th play frame (32 → 47).
                                // Bombs set to 80 or 82 are already past 46 after their first
                                // increment, so they go off on the next frame.
                                if (hits > 46) {
                                        // The last entry takes this slot and i is tried again;
                                        // when this was the last entry, nothing moves.
                                        --this.pendingCount;
                                        if (this.pendingCount > 0 && i < this.pendingCount) {
                                                this.pendingCells[i] = this.pendingCells[this.pendingCount];
                                                --i;
                                        }
                                        // The cell is emptied and a blast effect with timer 0
                                        // starts; the 3×3 damage happens when that effect's timer
                                        // reaches 2.
                                        hits = 0;
                                        this.addEffect(cell, this.cueZero, true);
                                }
                                cells[cell] = (byte) hits;
                        }
                        if (this.tick < 127) {
                                ++this.tick;
                        } else {
                                this.tick = 0;
                        }
                        if (this.actionCooldown > 0) {
                                --this.actionCooldown;
                        }
                        // Effects advance by 2 every fourth frame. A blast goes 0 → 2 (damage) → 4
                        // → removed, a beam hit goes 1 → 3 → removed, and a destroyed object
                        // starting at 3 is removed on its first update.
                        if (((this.tick & 3) == 0)) {
                                boolean changed = false;
                                for (int e = 0; e < this.effectCount; ++e) {
                                        int timer = this.effectTimers[e];
                                        boolean persist = this.effectPersist[e];
                                        short cell = this.effectCells[e];
                                        timer += 2;
                                        if (timer > 4) {
                                                // Non-blast effects turn their cell into dust (31)
                                                // when they end, which makes it passable and free
                                                // for placing again.
                                                if (!persist) {
                                                        cells[cell] = 31;
                                                }
                                                // Removal shifts later entries down and tries index
                                                // e again, so the list stays packed and in order.
                                                for (int shift = e; shift < this.effectCount - 1; ++shift) {
                                                        this.effectTimers[shift] = this.effectTimers[shift + 1];
                                                        this.effectX[shift] = this.effectX[shift + 1];
                                                        this.effectY[shift] = this.effectY[shift + 1];
                                                        this.effectCells[shift] = this.effectCells[shift + 1];
                                                        this.effectPersist[shift] = this.effectPersist[shift + 1];
                                                }
                                                --this.effectCount;
                                                --e;
                                                changed = true;
                                        } else {
                                                // Only a blast does damage, and only once, on its 0
                                                // → 2 update. Each of the eight neighbours inside
                                                // the grid goes through destroyCell, and the row and
                                                // column checks keep the offsets from wrapping
                                                // across edges.
                                                if (timer == 2 && persist) {
                                                        sound.play(2);
                                                        int col = cell & 15;
                                                        int row = cell >> 4;
                                                        if (row > 0) {
                                                                if (col > 0) {
                                                                        this.destroyCell(cell - 17);
                                                                }
                                                                this.destroyCell(cell - 16);
                                                                if (col < 15) {
                                                                        this.destroyCell(cell - 15);
                                                                }
                                                        }
                                                        if (row < 9) {
                                                                if (col < 15) {
                                                                        this.destroyCell(cell + 17);
                                                                }
                                                                this.destroyCell(cell + 16);
                                                                if (col > 0) {
                                                                        this.destroyCell(cell + 15);
                                                                }
                                                        }
                                                        if (col < 15) {
                                                                this.destroyCell(cell + 1);
                                                        }
                                                        if (col > 0) {
                                                                this.destroyCell(cell - 1);
                                                        }
                                                        // A player in mode 0, 2 or 3 within one cell of the
                                                        // blast, diagonals included, loses the carried state
                                                        // and enters mode 1.
                                                        if ((this.mode == this.cueZero || this.mode == this.cueTwo || this.mode == this.cueThree) && this.playerCellCol >= col - 1 && this.playerCellCol <= col + 1 && this.playerCellRow >= row - 1 && this.playerCellRow <= row + 1) {
                                                                this.mode = 1;
                                                                this.carrying = false;
                                                                this.loadLevelImage(10);
                                                                this.pathFound = false;
                                                        }
                                                }
                                                this.effectTimers[e] = (short) timer;
                                        }
                                }
                                // Destroyed objects may have blocked or turned beams, so every
                                // beam is traced again.
                                if (changed) {
                                        this.computeFlow();
                                }
                        }
                        if (this.hotFrame >= 3) {
                                this.hotFrame = 0;
                        } else {
                                ++this.hotFrame;
                        }
                        if (this.laserFrame >= 2) {
                                this.laserFrame = 0;
                        } else {
                                ++this.laserFrame;
                        }
                        // Toggles 0 and 1 every frame; it is both the cursor frame and the flicker
                        // frame of a burning fuse.
                        this.cursorFrame = 1 - this.cursorFrame;
                        if (((this.tick & 3) == 0)) {
                                if (this.airFrame < 3) {
                                        ++this.airFrame;
                                } else {
                                        this.airFrame = 0;
                                }
                        }
                        // While the cursor is low enough to overlap the HUD, the four slots around
                        // it are marked for redraw so the cursor drawn on earlier frames is
                        // erased. Example: cursorX 50 gives slots 2 to 4 (hudEnd 5).
                        if (cursorY > 96 && !this.hudDirty) {
                                this.hudStart = (cursorX >> 4) - 1;
                                this.hudEnd = this.hudStart + 3;
                                if (this.hudEnd > 8) {
                                        this.hudEnd = 8;
                                }
                                if (this.hudStart < 0) {
                                        this.hudStart = 0;
                                }
                                this.hudDirty = true;
                        }
                        // With no key held the cursor speed resets and the fire key is armed
                        // again.
                        if (!this.keyHeld && exitRequest <= 0) {
                                this.cursorSpeed = 2;
                                this.accel = 0;
                                this.actionReady = true;
                        } else {
                                if (exitRequest > 0) {
                                        exitRequest = 0;
                                        this.removeCommand(cmdBlank);
                                        this.removeCommand(cmdExit);
                                        this.menu.screenId = 10;
                                        this.menu.setScreen(4);
                                        this.screenPending = false;
                                        this.gameState = this.statePause;
                                        this.actionReady = false;
                                        continue;
                                } else {
                                        // Keys 1, 4, 7 and −3 move left, 3, 6, 9 and −4 right, 1,
                                        // 2, 3 and −1 up, and 7, 8, 9 and −2 down. Corner keys
                                        // move diagonally and add to accel twice.
                                        if (this.lastKey == KEY_NUM4 || this.lastKey == KEY_NUM7 || this.lastKey == KEY_NUM1 || this.lastKey == -3) {
                                                cursorX -= this.cursorSpeed;
                                                this.accel += 2;
                                        }
                                        if (this.lastKey == KEY_NUM6 || this.lastKey == KEY_NUM3 || this.lastKey == KEY_NUM9 || this.lastKey == -4) {
                                                cursorX += this.cursorSpeed;
                                                this.accel += 2;
                                        }
                                        if (this.lastKey == KEY_NUM2 || this.lastKey == KEY_NUM1 || this.lastKey == KEY_NUM3 || this.lastKey == -1) {
                                                cursorY -= this.cursorSpeed;
                                                this.accel += 2;
                                        }
                                        if (this.lastKey == KEY_NUM8 || this.lastKey == KEY_NUM7 || this.lastKey == KEY_NUM9 || this.lastKey == -2) {
                                                cursorY += this.cursorSpeed;
                                                this.accel += 2;
                                        }
                                        // # steps to the next slot and falls back to the pointer
                                        // (0) when that slot is empty; from tool 2 with slot 2
                                        // empty it returns to 0.
                                        if (this.lastKey == KEY_POUND && this.actionCooldown == 0) {
                                                this.hudDirty = true;
                                                this.hudStart = 1;
                                                this.hudEnd = 8;
                                                this.actionCooldown = 3;
                                                int tool = this.selectedTool;
                                                ++tool;
                                                if (tool > 0) {
                                                        if (this.toolCounts[tool - 1] <= 0) {
                                                                tool = 0;
                                                        }
                                                }
                                                this.selectedTool = tool;
                                        }
                                        // * steps back. From the pointer it counts the filled
                                        // slots and selects the last one, so with three filled
                                        // slots it selects tool 3.
                                        if (this.lastKey == KEY_STAR && this.actionCooldown == 0) {
                                                this.hudDirty = true;
                                                this.hudStart = 1;
                                                this.hudEnd = 8;
                                                this.actionCooldown = 5;
                                                int tool = this.selectedTool;
                                                --tool;
                                                if (tool < 0) {
                                                        for (tool = 0; tool < 8 && this.toolCounts[tool] > 0; ++tool) {
                                                        }
                                                }
                                                this.selectedTool = tool;
                                        }
                                        if ((this.lastKey == KEY_NUM5 || this.lastKey == -5) && this.actionReady) {
                                                this.actionReady = false;
                                                // A click below y 106 picks the HUD slot under the
                                                // cursor centre, (cursorX + 7) >> 4; an empty slot
                                                // selects the pointer.
                                                if (cursorY > 106) {
                                                        int slot = cursorX + 7 >> 4;
                                                        if (slot > 0) {
                                                                if (this.toolCounts[slot - 1] <= 0) {
                                                                        slot = 0;
                                                                }
                                                        }
                                                        this.selectedTool = slot;
                                                } else {
                                                        int changed = 0;
                                                        // Map cell under the cursor: the centre offset (7 or
                                                        // 8) plus the view origin, which is scrollX + 8
                                                        // across as in paint. The row is clamped to 9.
                                                        this.cursorCellCol = cursorX + 15 + this.map.scrollX >> 4;
                                                        this.cursorCellRow = cursorY + 8 + this.map.scrollY >> 4;
                                                        if (this.cursorCellRow > 9) {
                                                                this.cursorCellRow = 9;
                                                        }
                                                        this.cursorCell = this.cursorCellCol + (this.cursorCellRow << 4);
                                                        // With the pointer the click only fills cellCost;
                                                        // updatePlayer then does the walking.
                                                        if (this.selectedTool == 0) {
                                                                this.computeDistances(this.cursorCellCol, this.cursorCellRow);
                                                        } else {
                                                                byte toolKind = this.toolKinds[this.selectedTool - 1];
                                                                int cellKind = cells[this.cursorCell];
                                                                byte floor = floorMap[this.cursorCell];
                                                                byte power = cellPower[this.cursorCell];
                                                                // Tool kind 1 steps things forward: it flips a
                                                                // mirror between kinds 1 and 2, turns an emitter or
                                                                // air cell one step along its cycle, or, clicked on
                                                                // an idle mode-0 player's own cell, moves the player
                                                                // image to the next of 0–7.
                                                                if (toolKind == 1) {
                                                                        if (cellKind == 1 || cellKind == 2) {
                                                                                ++cellKind;
                                                                                if (cellKind > 2) {
                                                                                        cellKind = 1;
                                                                                }
                                                                                cells[this.cursorCell] = (byte) cellKind;
                                                                                changed = 1;
                                                                        } else if ((cellKind > 4 && cellKind < 9)) {
                                                                                changed = 1;
                                                                                int phase = cellKind - 5;
                                                                                for (int cyc = 0; cyc < 4; ++cyc) {
                                                                                        if (phase == this.laserCycle[cyc]) {
                                                                                                ++cyc;
                                                                                                if (cyc > 3) {
                                                                                                        cyc = 0;
                                                                                                }
                                                                                                cells[this.cursorCell] = (byte) (this.laserCycle[cyc] + 5);
                                                                                                break;
                                                                                        }
                                                                                }
                                                                        } else if ((cellKind > 8 && cellKind < 13)) {
                                                                                changed = 1;
                                                                                int phase = cellKind - 9;
                                                                                for (int cyc = 0; cyc < 4; ++cyc) {
                                                                                        if (phase == this.airCycle[cyc]) {
                                                                                                ++cyc;
                                                                                                if (cyc > 3) {
                                                                                                        cyc = 0;
                                                                                                }
                                                                                                cells[this.cursorCell] = (byte) (this.airCycle[cyc] + 9);
                                                                                                break;
                                                                                        }
                                                                                }
                                                                        } else if (this.mode == this.cueZero && !this.moving && this.playerCellCol == this.cursorCellCol && this.playerCellRow == this.cursorCellRow) {
                                                                                int nextImage = this.levelImageIndex + 1;
                                                                                if (nextImage > 7) {
                                                                                        nextImage = 0;
                                                                                }
                                                                                this.loadLevelImage(nextImage);
                                                                                changed = 1;
                                                                        }
                                                                        // Any of these changes can alter beam paths, so
                                                                        // every beam is traced again.
                                                                        if (changed != 0) {
                                                                                this.computeFlow();
                                                                        }
                                                                } else if (toolKind == 2) {
                                                                        if (cellKind == 1 || cellKind == 2) {
                                                                                ++cellKind;
                                                                                if (cellKind > 2) {
                                                                                        cellKind = 1;
                                                                                }
                                                                                cells[this.cursorCell] = (byte) cellKind;
                                                                                changed = 1;
                                                                        } else if ((cellKind > 4 && cellKind < 9)) {
                                                                                changed = 1;
                                                                                int phase = cellKind - 5;
                                                                                for (int cyc = 0; cyc < 4; ++cyc) {
                                                                                        if (phase == this.laserCycle[cyc]) {
                                                                                                --cyc;
                                                                                                if (cyc < 0) {
                                                                                                        cyc = 3;
                                                                                                }
                                                                                                cells[this.cursorCell] = (byte) (this.laserCycle[cyc] + 5);
                                                                                                break;
                                                                                        }
                                                                                }
                                                                        } else if ((cellKind > 8 && cellKind < 13)) {
                                                                                changed = 1;
                                                                                int phase = cellKind - 9;
                                                                                for (int cyc = 0; cyc < 4; ++cyc) {
                                                                                        if (phase == this.airCycle[cyc]) {
                                                                                                --cyc;
                                                                                                if (cyc < 0) {
                                                                                                        cyc = 3;
                                                                                                }
                                                                                                cells[this.cursorCell] = (byte) (this.airCycle[cyc] + 9);
                                                                                                break;
                                                                                        }
                                                                                }
                                                                        } else if (this.mode == this.cueZero && !this.moving && this.playerCellCol == this.cursorCellCol && this.playerCellRow == this.cursorCellRow) {
                                                                                int nextImage = this.levelImageIndex - 1;
                                                                                if (nextImage < 0) {
                                                                                        nextImage = 7;
                                                                                }
                                                                                this.loadLevelImage(nextImage);
                                                                                changed = 1;
                                                                        }
                                                                        if (changed != 0) {
                                                                                this.computeFlow();
                                                                        }
                                                                } else if (toolKind == 3 || toolKind == 4) {
                                                                        if ((this.targetCol != this.cursorCellCol || this.targetRow != this.cursorCellRow) && (cellKind == 0 || cellKind == 31) && floor < 47) {
                                                                                cells[this.cursorCell] = (byte) (toolKind - 2);
                                                                                changed = 1;
                                                                                this.computeFlow();
                                                                        }
                                                                } else if (toolKind == 5) {
                                                                        if ((this.targetCol != this.cursorCellCol || this.targetRow != this.cursorCellRow) && (cellKind == 0 || cellKind == 31) && floor < 47) {
                                                                                cells[this.cursorCell] = 4;
                                                                                changed = 1;
                                                                                this.computeFlow();
                                                                        }
                                                                } else if (toolKind == 6) {
                                                                        if (this.targetCol == this.cursorCellCol && this.targetRow == this.cursorCellRow) {
                                                                                sound.play(3);
                                                                                if (this.mode == this.cueZero) {
                                                                                        if (!this.carrying) {
                                                                                                this.loadLevelImage(10);
                                                                                                this.mode = 1;
                                                                                                this.pathFound = false;
                                                                                                changed = 1;
                                                                                        } else {
                                                                                                this.carrying = false;
                                                                                                this.loadLevelImage(this.levelImageIndex);
                                                                                                changed = 1;
                                                                                        }
                                                                                } else if (this.mode == this.cueTwo) {
                                                                                        if (this.animStep > 0) {
                                                                                                this.mode = 3;
                                                                                                changed = 1;
                                                                                        }
                                                                                }
                                                                        } else if (cellKind == 4) {
                                                                                sound.play(3);
                                                                                cells[this.cursorCell] = 32;
                                                                                this.pendingCells[this.pendingCount] = (byte) this.cursorCell;
                                                                                ++this.pendingCount;
                                                                                changed = 1;
                                                                        }
                                                                } else if (toolKind == 16) {
                                                                        if (this.targetCol == this.cursorCellCol && (this.targetRow == this.cursorCellRow || (this.targetRow == this.cursorCellRow + 2 && this.mode == this.cueFour))) {
                                                                                sound.play(2);
                                                                                if (this.mode == this.cueZero) {
                                                                                        this.carrying = false;
                                                                                        this.mode = 1;
                                                                                        this.loadLevelImage(10);
                                                                                        this.pathFound = false;
                                                                                        changed = 1;
                                                                                } else if (this.mode == this.cueTwo) {
                                                                                        if (this.animStep > 0) {
                                                                                                this.mode = 3;
                                                                                                changed = 1;
                                                                                        }
                                                                                } else if (this.mode == this.cueFour) {
                                                                                        if (this.targetRow == this.cursorCellRow + 2) {
                                                                                                this.cursorCell += 32;
                                                                                                changed = 1;
                                                                                                this.pushing = true;
                                                                                        } else if ((cellKind == 0 || cellKind == 3 || (cellKind > 12 && cellKind < 32)) && floor < 47 && power == 0) {
                                                                                                changed = 1;
                                                                                                this.pushing = true;
                                                                                        } else if ((cellKind > 0 && cellKind < 3) || (cellKind > 8 && cellKind < 13)) {
                                                                                                sound.play(2);
                                                                                                this.addEffect(this.cursorCell, this.cueThree, false);
                                                                                                changed = 1;
                                                                                                this.computeFlow();
                                                                                        }
                                                                                }
                                                                        } else if (cellKind == 4) {
                                                                                cells[this.cursorCell] = 82;
                                                                                this.pendingCells[this.pendingCount] = (byte) this.cursorCell;
                                                                                changed = 1;
                                                                                ++this.pendingCount;
                                                                        } else if ((cellKind > 0 && cellKind < 3) || (cellKind > 4 && cellKind < 13)) {
                                                                                sound.play(2);
                                                                                this.addEffect(this.cursorCell, this.cueThree, false);
                                                                                changed = 1;
                                                                                this.computeFlow();
                                                                        }
                                                                } else if (toolKind == 7) {
                                                                        if (this.targetCol == this.cursorCellCol && (this.targetRow == this.cursorCellRow || (this.targetRow == this.cursorCellRow + 2 && this.mode == this.cueFour))) {
                                                                                if (this.mode == this.cueZero) {
                                                                                        if (!this.carrying) {
                                                                                                this.carrying = true;
                                                                                                this.loadLevelImage(this.levelImageIndex);
                                                                                                changed = 1;
                                                                                        }
                                                                                } else if (this.mode == this.cueFour) {
                                                                                        if (this.targetRow == this.cursorCellRow + 2) {
                                                                                                this.cursorCell += 32;
                                                                                                changed = 1;
                                                                                                this.pushing = true;
                                                                                                this.carrying = true;
                                                                                                int savedStep = this.animStep;
                                                                                                this.loadLevelImage(this.levelImageIndex);
                                                                                                this.animStep = savedStep;
                                                                                        } else if ((cellKind == 0 || cellKind == 3 || (cellKind > 12 && cellKind < 32)) && floor < 47 && power == 0) {
                                                                                                changed = 1;
                                                                                                this.pushing = true;
                                                                                                this.carrying = true;
                                                                                                int savedStep = this.animStep;
                                                                                                this.loadLevelImage(this.levelImageIndex);
                                                                                                this.animStep = savedStep;
                                                                                        }
                                                                                }
                                                                        } else if (cellKind > 31) {
                                                                                cells[this.cursorCell] = 4;
                                                                                changed = 1;
                                                                                this.computeFlow();
                                                                        }
                                                                } else if (toolKind > 7 && toolKind < 16) {
                                                                        if ((this.targetCol != this.cursorCellCol || this.targetRow != this.cursorCellRow) && (cellKind == 0 || cellKind == 31) && floor < 47) {
                                                                                cells[this.cursorCell] = (byte) (toolKind - 3);
                                                                                changed = 1;
                                                                                this.computeFlow();
                                                                        }
                                                                }
                                                                // A tool that changed something costs one use. An
                                                                // emptied slot is closed up by shifting the later
                                                                // slots down, and the selection returns to the
                                                                // pointer; actions that change nothing keep the
                                                                // tool.
                                                                if (changed != 0) {
                                                                        if (--this.toolCounts[this.selectedTool - 1] <= 0) {
                                                                                for (int slot = this.selectedTool - 1; slot < 7; ++slot) {
                                                                                        this.toolCounts[slot] = this.toolCounts[slot + 1];
                                                                                        this.toolKinds[slot] = this.toolKinds[slot + 1];
                                                                                }
                                                                        }
                                                                        this.hudStart = this.selectedTool;
                                                                        this.hudEnd = 8;
                                                                        this.hudDirty = true;
                                                                        this.selectedTool = 0;
                                                                }
                                                        }
                                                }
                                        }
                                }
                        }
                        if (this.accel > 0 || this.cursorSpeed > 2) {
                                if (cursorX < 0) {
                                        cursorX = 0;
                                }
                                if (cursorY < 0) {
                                        cursorY = 0;
                                }
                                if (cursorX > 114) {
                                        cursorX = 114;
                                }
                                if (cursorY > 114) {
                                        cursorY = 114;
                                }
                        }
                        // The view scrolls when the cursor centre leaves the 54–74 band: one step
                        // per 8 px beyond it plus one, at most 8. Example: cy 90 gives (16 >> 3) +
                        // 1 = 3 calls to scrollDown.
                        int cx = cursorX + 7;
                        int cy = cursorY + 7;
                        if (cy > 74) {
                                counter = (cy - 74 >> 3) + 1;
                                if (counter > 8) {
                                        counter = 8;
                                }
                                for (int step = 0; step < counter; ++step) {
                                        this.map.scrollDown();
                                }

                        } else if (cy < 54) {
                                counter = (54 - cy >> 3) + 1;
                                if (counter > 8) {
                                        counter = 8;
                                }
                                for (int step = 0; step < counter; ++step) {
                                        this.map.scrollUp();
                                }

                        }
                        if (cx > 74) {
                                counter = (cx - 74 >> 3) + 1;
                                if (counter > 8) {
                                        counter = 8;
                                }
                                for (int step = 0; step < counter; ++step) {
                                        this.map.scrollRight();
                                }

                        } else if (cx < 54) {
                                counter = (54 - cx >> 3) + 1;
                                if (counter > 8) {
                                        counter = 8;
                                }
                                for (int step = 0; step < counter; ++step) {
                                        this.map.scrollLeft();
                                }

                        }
                        if (this.accel > this.cursorSpeed) {
                                if (this.cursorSpeed < 8) {
                                        this.cursorSpeed += 2;
                                        this.accel = 0;
                                }
                        }
                        // The player moves after input, so a click made this frame can start a
                        // step at once.
                        this.updatePlayer();
                }
                this.repaint();
                this.serviceRepaints();
                // counter is reused here for the time the frame has taken.
                this.frameMillis = counter = java.lang.System.currentTimeMillis() - startMillis;
                try {
                        if (counter < 150) {
                                java.lang.Thread.sleep(150 - counter);
                        } else {
                                java.lang.Thread.sleep(10L);
                        }
                } catch (java.lang.Exception ex6) {
                        ;
                }

        }
}


/**
 * Records the load value for the title bar and requests a repaint.
 */
public void setProgress(int progress) {
        this.loadProgress = progress;
        this.repaint();
}


/**
 * Per-frame player logic. Mode 0 moves between cells, runs the arrival checks and follows cellCost
 * downhill; the other modes run timed animations, with mode 4 drifting on air and mode 5 settling
 * back into mode 0.
 */
public void updatePlayer() {
        if (this.mode == this.cueZero) {
                if (this.moving) {
                        this.idleTicks = 0;
                        this.idleMode = 100;
                        this.busy = false;
                        // The image is changed only when the direction differs, because
                        // loadLevelImage also resets animStep.
                        if (this.moveDir != this.levelImageIndex) {
                                this.loadLevelImage(this.moveDir);
                        }
                        // Walk frames cycle 1 to 4; paint shows frame 4 as frame 2.
                        if (this.animStep >= 4) {
                                this.animStep = 1;
                        } else {
                                ++this.animStep;
                        }
                        this.playerX += this.stepDeltas[this.moveDir * 2] << 1;
                        this.playerY += this.stepDeltas[1 + (this.moveDir * 2)] << 1;
                        // Straight vertical steps end when y is back on the cell grid; every other
                        // direction moves x, so x alignment ends them. Example: going right from
                        // playerX 79, x reaches 95 after 8 frames and 95 + 1 is a multiple of 16.
                        if (this.moveDir == 0 || this.moveDir == 4) {
                                if ((this.playerY - 17 & 15) == 0) {
                                        this.moving = false;
                                }
                        } else if ((this.playerX + 1 & 15) == 0) {
                                this.moving = false;
                        }
                        if (!this.moving) {
                                this.cellChanged = true;
                                this.onTrigger = false;
                                this.cellPending = true;
                        }
                        this.playerCellCol = this.playerX + 9 >> 4;
                        this.playerCellRow = this.playerY + 27 >> 4;
                } else {
                        // An idle player whose target cell carries power enters mode 1 at once,
                        // whether or not a check is pending.
                        this.cellIndex = this.targetCol + (this.targetRow << 4);
                        if (cellPower[this.cellIndex] != 0) {
                                this.onTrigger = true;
                                this.loadLevelImage(10);
                                this.mode = 1;
                                this.pathFound = false;
                                return;
                        }
                        this.idleTicks += 2;
                        if (this.idleTicks == 50) {
                                this.loadLevelImage(4);
                        }
                        if (this.idleTicks > 100) {
                                if (this.idleMode == 100) {
                                        // Picks one of three idle animations, 0 to 2; the next
                                        // frame starts playing it.
                                        this.idleMode = (byte) java.lang.Math.abs(this.map.random.nextInt() % 3);
                                } else {
                                        this.loadLevelImage(11);
                                        // Over idle ticks 102–128, animation 0 shows frames 0–2,
                                        // animation 1 holds frame 3, and animation 2 shows frames
                                        // 4–6.
                                        if (this.idleTicks < 130) {
                                                if (this.idleMode == 0) {
                                                        this.animStep = (this.idleTicks - 100) / 10;
                                                } else if (this.idleMode == 1) {
                                                        this.animStep = 3;
                                                } else if (this.idleMode == 2) {
                                                        this.animStep = 4 + (this.idleTicks - 100) / 10;
                                                }
                                        } else {
                                                this.idleTicks = 0;
                                                this.idleMode = 100;
                                                this.loadLevelImage(4);
                                        }
                                }
                        }
                }
                if (!this.moving) {
                        this.cellIndex = this.targetCol + (this.targetRow << 4);
                        byte power = cellPower[this.cellIndex];
                        // A pending power check acts once per cell: entering power makes a
                        // carrying player lose the carried state and any other player enter mode
                        // 1.
                        if (this.cellPending) {
                                this.cellPending = false;
                                if (this.onTrigger) {
                                        if (power == 0) {
                                                this.onTrigger = false;
                                        }
                                } else if (power != 0) {
                                        this.onTrigger = true;
                                        if (this.carrying) {
                                                this.carrying = false;
                                                this.loadLevelImage(this.levelImageIndex);
                                        } else {
                                                this.loadLevelImage(10);
                                                this.mode = 1;
                                                this.pathFound = false;
                                        }
                                }
                        }
                        if (this.cellChanged) {
                                this.cellChanged = false;
                                byte c = cells[this.cellIndex];
                                byte floor = floorMap[this.cellIndex];
                                if (c > 13 && c < 31) {
                                        // pick up an item into a matching or free tool slot
                                        int slot = 0;
                                        // Slots 0–6 are searched for the first one that is empty
                                        // or already holds this kind, and a slot holds at most 9.
                                        // The cell is cleared below whether or not a slot took the
                                        // item.
                                        while (slot < 7) {
                                                int count = this.toolCounts[slot];
                                                if (count > 0 && this.toolKinds[slot] != c - 14) {
                                                        ++slot;
                                                } else {
                                                        if (count < 9) {
                                                                if (count < 0) {
                                                                        count = 0;
                                                                }
                                                                this.toolKinds[slot] = (byte) (c - 14);
                                                                ++count;
                                                                sound.play(5);
                                                                this.hudDirty = true;
                                                                this.hudStart = slot + 1;
                                                                this.hudEnd = slot + 2;
                                                                // The first pickup of each hint group shows its help
                                                                // screen through the pause state when hints are
                                                                // enabled.
                                                                if (settings[1] && !this.hintShown[this.toolTypeMap[this.toolKinds[slot]]]) {
                                                                        this.hintShown[this.toolTypeMap[this.toolKinds[slot]]] = true;
                                                                        this.removeCommand(cmdBlank);
                                                                        this.removeCommand(cmdExit);
                                                                        this.menu.screenId = 20;
                                                                        this.menu.setScreen(this.toolTypeMap[this.toolKinds[slot]] + 6);
                                                                        this.screenPending = false;
                                                                        this.gameState = this.statePause;
                                                                        this.actionReady = false;
                                                                }
                                                                this.toolCounts[slot] = (byte) count;
                                                        }
                                                        break;
                                                }
                                        }
                                        cells[this.cellIndex] = 0;
                                } else if (floor == 45) {
                                        this.mode = 2;
                                        sound.play(4);
                                        this.pathFound = false;
                                        this.loadLevelImage(8);
                                } else if (power != 0) {
                                        if (this.onTrigger) {
                                                if (power == 0) {
                                                        this.onTrigger = false;
                                                }
                                        } else if (power != 0) {
                                                this.onTrigger = true;
                                                if (this.carrying) {
                                                        this.carrying = false;
                                                        this.loadLevelImage(this.levelImageIndex);
                                                } else {
                                                        this.pathFound = false;
                                                        this.loadLevelImage(10);
                                                        this.mode = 1;
                                                }
                                        }
                                } else if (c == 3) {
                                        if (!this.busy) {
                                                if (this.carrying) {
                                                        this.carrying = false;
                                                        this.loadLevelImage(this.levelImageIndex);
                                                        if (power != 0) {
                                                                this.onTrigger = true;
                                                                this.pathFound = false;
                                                                this.loadLevelImage(10);
                                                                this.mode = 1;
                                                        }
                                                } else {
                                                        this.mode = 4;
                                                        this.busy = false;
                                                        this.cellChanged = true;
                                                        this.pathFound = false;
                                                        this.loadLevelImage(9);
                                                        this.dropOffset = -6;
                                                }
                                        } else {
                                                this.busy = false;
                                        }
                                } else if (floor == 46 || c == 13) {
                                        sound.play(1);
                                        this.levelStatus[this.levelIndex] = 2;
                                        ++this.levelIndex;
                                        this.syncSettings(false);

                                        try {
                                                java.lang.Thread.sleep(700L);
                                        } catch (java.lang.Exception ex7) {
                                                ;
                                        }
                                        if (this.levelIndex < levelCount) {
                                                this.loadLevel();
                                        } else {
                                                this.removeCommand(cmdBlank);
                                                this.removeCommand(cmdExit);
                                                this.menu.screenId = 0;
                                                this.menu.setScreen(14);
                                                this.screenPending = false;
                                                this.gameState = this.statePause;
                                                this.actionReady = false;
                                        }
                                        return;
                                }
                        }
                        // 8 stands for no direction found.
                        int dir = 8;
                        if (this.pathFound) {
                                // step towards the neighbour with the lowest distance
                                this.minCost = cellCost[this.cellIndex];
                                // Orthogonal neighbours are tried before diagonals, and only a
                                // strictly lower cost replaces the best. Ties therefore go to the
                                // first orthogonal direction, in clockwise order from up.
                                for (int dirIdx = 0; dirIdx < 8; dirIdx += 2) {
                                        if (this.relaxTo(this.neighbourOffsets[dirIdx])) {
                                                dir = dirIdx;
                                        }
                                }
                                for (int dirIdx = 1; dirIdx < 8; dirIdx += 2) {
                                        if (this.relaxTo(this.neighbourOffsets[dirIdx])) {
                                                dir = dirIdx;
                                        }
                                }
                                // No lower neighbour means the clicked cell (cost 0) has been
                                // reached or the way is cut, so walking stops.
                                if (dir == 8) {
                                        this.pathFound = false;
                                        if (this.idleMode == 100) {
                                                this.animStep = 0;
                                        }
                                } else {
                                        this.moving = true;
                                        this.moveDir = dir;
                                        // The step's target cell is fixed now; playerCellCol and
                                        // playerCellRow follow the sprite during the step.
                                        this.targetCol = this.playerCellCol + this.stepDeltas[dir << 1];
                                        this.targetRow = this.playerCellRow + this.stepDeltas[(dir << 1) + 1];
                                        this.loadLevelImage(this.moveDir);
                                }
                        } else if (this.idleMode == 100) {
                                this.animStep = 0;
                        }
                }
        } else {
                this.cellIndex = this.targetCol + (this.targetRow << 4);
                // Outside modes 4 and 5, newly powered ground is handled once; in mode 2 it
                // switches to mode 3 and starts carrying, keeping the current frame.
                if (this.mode != 4 && this.mode != 5 && this.cellPending) {
                        this.cellPending = false;
                        if (this.onTrigger) {
                                if (cellPower[this.cellIndex] == 0) {
                                        this.onTrigger = false;
                                }
                        } else if (cellPower[this.cellIndex] != 0) {
                                this.onTrigger = true;
                                if (this.mode == 2) {
                                        this.mode = 3;
                                        this.carrying = true;
                                        int savedStep = this.animStep;
                                        this.loadLevelImage(8);
                                        this.animStep = savedStep;
                                }
                        }
                }
                // Mode 5 lowers the sprite. Every third frame animStep drops by one and dropOffset
                // rises by 4, with the last two steps pinned to −10 and −6. At step 0 the player
                // returns to mode 0 with cellChanged set, so the landing cell is checked.
                if (this.mode == 5) {
                        if (this.animStep > 0) {
                                ++this.animTimer;
                                if (this.animTimer > 2) {
                                        this.animTimer = 0;
                                        --this.animStep;
                                        this.dropOffset += 4;
                                        if (this.animStep < 2) {
                                                this.dropOffset = -(6 + this.animStep * 4);
                                        }
                                        this.lingerTimer = 0;
                                }
                        } else {
                                this.mode = 0;
                                this.dropOffset = 0;
                                this.cellChanged = true;
                                this.onTrigger = false;
                                this.busy = true;
                                this.loadLevelImage(4);
                        }
                }
                // Mode 4 first rises: animStep goes 0 to 3 on every fourth frame, and dropOffset
                // falls by 4 each time, from −6 to −18. It then bobs between frames 3 and 4 every
                // fifth frame, +2 going to 4 and a net −2 coming back, so −16 and −18 alternate.
                if (this.mode == 4) {
                        if (this.animStep < 3) {
                                ++this.animTimer;
                                if (this.animTimer > 3) {
                                        this.animTimer = 0;
                                        ++this.animStep;
                                        this.dropOffset -= 4;
                                        this.lingerTimer = 0;
                                }
                        } else {
                                ++this.animTimer;
                                if (this.animTimer > 4) {
                                        this.dropOffset += 2;
                                        this.animTimer = 0;
                                        if (this.animStep >= 4) {
                                                this.dropOffset -= 4;
                                                this.animStep = 3;
                                        } else {
                                                ++this.animStep;
                                        }
                                }
                                // While busy, air moves the player 2 px per frame in moveDir,
                                // using the same grid test as walking to find the end of the
                                // drift.
                                if (this.busy) {
                                        this.playerX += this.stepDeltas[this.moveDir << 1] << 1;
                                        this.playerY += this.stepDeltas[1 + (this.moveDir << 1)] << 1;
                                        if (this.moveDir == 0 || this.moveDir == 4) {
                                                if ((this.playerY - 17 & 15) == 0) {
                                                        this.busy = false;
                                                        this.cellChanged = true;
                                                }
                                        } else if ((this.playerX + 1 & 15) == 0) {
                                                this.busy = false;
                                                this.cellChanged = true;
                                        }
                                        this.playerCellCol = this.playerX + 9 >> 4;
                                        this.playerCellRow = this.playerY + 27 >> 4;
                                }
                                // A requested set-down happens as soon as the player rests on a
                                // cell holding 0, 3 or 13–31 that is neither a wall nor powered.
                                if (!this.busy && this.pushing) {
                                        this.cursorCell = this.playerCellCol + (this.playerCellRow << 4);
                                        if ((cells[this.cursorCell] == 0 || cells[this.cursorCell] == 3 || (cells[this.cursorCell] > 12 && cells[this.cursorCell] < 32)) && floorMap[this.cursorCell] < 47 && cellPower[this.cursorCell] == 0) {
                                                this.pushing = false;
                                                this.targetCol = this.playerCellCol;
                                                this.targetRow = this.playerCellRow;
                                                this.mode = 5;
                                                return;
                                        }
                                }
                                // Whenever the player is not drifting, or a drift has just ended,
                                // the air around the current cell is summed again.
                                if (!this.busy || this.cellChanged) {
                                        int moved = 0;
                                        if (this.cellChanged || !this.busy) {
                                                this.cellChanged = false;
                                                this.cellPending = false;
                                                this.targetCol = this.playerCellCol;
                                                this.targetRow = this.playerCellRow;
                                                this.cellIndex = this.targetCol + (this.targetRow << 4);
                                                int dx = 0;
                                                int dy = 0;
                                                this.lingerTimer = 0;
                                                // nearby air blowers push the player away
                                                if ((this.cellIndex > 31 && cells[this.cellIndex - 32] == 9 && this.targetRow < 9)) {
                                                        ++dy;
                                                }
                                                if ((this.cellIndex < 128 && cells[this.cellIndex + 32] == 11 && this.targetRow > 0)) {
                                                        --dy;
                                                }
                                                if (this.cellIndex > 1 && cells[this.cellIndex - 2] == 10 && this.targetCol < 15) {
                                                        ++dx;
                                                }
                                                if ((this.cellIndex < 158 && cells[this.cellIndex + 2] == 12 && this.targetCol > 0)) {
                                                        --dx;
                                                }
                                                if ((this.cellIndex > 15 && cells[this.cellIndex - 16] == 9 && this.targetRow < 9)) {
                                                        ++dy;
                                                }
                                                if ((this.cellIndex < 144 && cells[this.cellIndex + 16] == 11 && this.targetRow > 0)) {
                                                        --dy;
                                                }
                                                if (this.cellIndex > 0 && cells[this.cellIndex - 1] == 10 && this.targetCol < 15) {
                                                        ++dx;
                                                }
                                                if (this.cellIndex < 159 && cells[this.cellIndex + 1] == 12 && this.targetCol > 0) {
                                                        --dx;
                                                }
                                                // Any push sets lingerTimer, which sets busy below
                                                // and starts a drift; with no push the player stays
                                                // where it is.
                                                if (dx != 0 || dy != 0) {
                                                        this.lingerTimer = 1;
                                                }
                                                if (dy > 1) {
                                                        dy = 1;
                                                }
                                                if (dy < -1) {
                                                        dy = -1;
                                                }
                                                if (dx > 1) {
                                                        dx = 1;
                                                }
                                                if (dx < -1) {
                                                        dx = -1;
                                                }
                                                int dirFound = 8;
                                                for (int pairIdx = 0; pairIdx < 16; pairIdx += 2) {
                                                        if (this.stepDeltas[pairIdx] == dx) {
                                                                if (this.stepDeltas[pairIdx + 1] == dy) {
                                                                        dirFound = pairIdx >> 1;
                                                                        break;
                                                                }
                                                        }
                                                }
                                                if (dirFound != 8) {
                                                        this.moveDir = dirFound;
                                                        moved = 1;
                                                }
                                        }
                                        if (this.lingerTimer > 0) {
                                                if (moved == 0) {
                                                        --this.lingerTimer;
                                                }
                                        }
                                        if (this.lingerTimer > 0) {
                                                this.busy = true;
                                        }
                                }
                        }
                }
                // Mode 1 plays frames 0–3 on every fourth frame, sounding on the first step, then
                // alternates frames 3 and 4 every eleventh frame.
                if (this.mode == 1) {
                        if (this.animStep < 3) {
                                ++this.animTimer;
                                if (this.animTimer > 3) {
                                        if (this.animStep == 0) {
                                                sound.play(6);
                                        }
                                        this.animTimer = 0;
                                        ++this.animStep;
                                }
                        } else {
                                ++this.animTimer;
                                if (this.animTimer > 10) {
                                        this.animTimer = 0;
                                        if (this.animStep >= 4) {
                                                this.animStep = 3;
                                                this.animTimer = 10;
                                        } else {
                                                ++this.animStep;
                                        }
                                }
                        }
                } else if (this.mode == this.cueTwo) {
                        // Mode 2 waits four frames, then starts carrying with image 8 and a
                        // pending power check; after that frame 1 shows for eleven frames and
                        // frame 2 for one.
                        if (this.animStep == 0) {
                                ++this.animTimer;
                                if (this.animTimer > 3) {
                                        this.animTimer = 0;
                                        this.cellPending = true;
                                        this.onTrigger = false;
                                        this.carrying = true;
                                        this.loadLevelImage(8);
                                        this.animStep = 1;
                                }
                        } else {
                                ++this.animTimer;
                                if (this.animTimer > 10) {
                                        this.animTimer = 0;
                                        if (this.animStep >= 2) {
                                                this.animStep = 1;
                                        } else {
                                                ++this.animStep;
                                                this.animTimer = 10;
                                        }
                                }
                        }
                } else if (this.mode == this.cueThree) {
                        // Mode 3 counts animStep down on every fourth frame and then returns to
                        // mode 0 with the resting image.
                        if (this.animStep > 0) {
                                ++this.animTimer;
                                if (this.animTimer > 3) {
                                        this.animTimer = 0;
                                        --this.animStep;
                                }
                        } else {
                                this.mode = 0;
                                this.loadLevelImage(4);
                        }
                }
        }
}


/**
 * Checks the neighbour at offset from cellIndex, which the caller sets; if its cost is below
 * minCost it lowers minCost and returns true. Offsets that would wrap are refused from columns 0
 * and 15; e.g. −1 from cell 32 would land on cell 31 at the far right of the row above.
 */
public boolean relaxTo(int offset) {
        this.nextCell = this.cellIndex + offset;
        if (((this.cellIndex & 15) == 0)) {
                if ((offset == -1 || offset == -17 || offset == 15)) {
                        return false;
                }
        }
        if (((this.cellIndex & 15) == 15)) {
                if ((offset == 1 || offset == -15 || offset == 17)) {
                        return false;
                }
        }
        if (this.nextCell > 159 || this.nextCell < 0) {
                return false;
        }
        if (cellCost[this.nextCell] < this.minCost) {
                this.minCost = cellCost[this.nextCell];
                return true;
        }
        return false;
}


// Fills cellCost with distances from the clicked cell until the player's cell is reached
public void computeDistances(int col, int row) {
        this.pathFound = false;
        if (this.mode != this.cueZero) {
                return;
        }
        // Pass 0 treats powered cells, floor 45 and kind-3 cells as blocked; pass 1, reached only
        // if pass 0 finds no route, allows them. Passable cells are non-walls holding 0, 3 or
        // 13–31.
        for (int pass = 0; pass < 2; ++pass) {
                for (this.cellIndex = 0; this.cellIndex < 160; ++this.cellIndex) {
                        if ((floorMap[this.cellIndex] <= 46 && (pass != 0 || (cellPower[this.cellIndex] == 0 && floorMap[this.cellIndex] != 45 && cells[this.cellIndex] != 3)) && (cells[this.cellIndex] <= 0 || cells[this.cellIndex] >= 3) && (cells[this.cellIndex] <= 3 || cells[this.cellIndex] >= 13) && cells[this.cellIndex] <= 31)) {
                                cellCost[this.cellIndex] = 126;
                        } else {
                                cellCost[this.cellIndex] = 127;
                        }

                }
                // A blocked clicked cell skips the pass. The player's cell is marked 125 so visit
                // can spot arrival, and rings are then numbered outwards one level at a time, at
                // most 100 levels.
                if (cellCost[col + (row << 4)] != 127) {
                        cellCost[col + (row << 4)] = 0;
                        cellCost[this.targetCol + (this.targetRow << 4)] = 125;
                        this.pathLevel = 0;
                        while (this.pathLevel < 100) {
                                for (this.cellIndex = 0; this.cellIndex < 160; ++this.cellIndex) {
                                        if (cellCost[this.cellIndex] == this.pathLevel) {
                                                for (int dir = 0; dir < 8; ++dir) {
                                                        this.visit(this.cellIndex + this.neighbourOffsets[dir]);
                                                }

                                                // The scan stops as soon as arrival is seen; the
                                                // costs already written are enough for updatePlayer
                                                // to walk downhill.
                                                if (this.pathFound) {
                                                        break;
                                                }
                                        }
                                }

                                if (this.pathFound) {
                                        break;
                                }
                                ++this.pathLevel;
                        }
                        if (this.pathFound) {
                                return;
                        }
                }
        }

}


/**
 * Numbers a passable cell not yet reached with the next ring value, or sets pathFound when it
 * meets the player's marker. The column tests reject neighbours that wrapped: from column 0 one
 * landing in column 15, and from column 15 one landing in column 0.
 */
public void visit(int cell) {
        if (cell > 159 || cell < 0) {
                return;
        }
        if (((this.cellIndex & 15) == 0 && (cell & 15) > 1)) {
                return;
        }
        if (((this.cellIndex & 15) == 15 && (cell & 15) < 14)) {
                return;
        }
        if (cellCost[cell] == 125) {
                this.pathFound = true;
                return;
        }
        if (cellCost[cell] == 126) {
                cellCost[cell] = (byte) (this.pathLevel + 1);
        }

}


/**
 * Decodes packed image index from dataBuf, first swapping its palette if the stored colours do not
 * match carrying. It does nothing more when that image is already current with the right colours;
 * animStep is reset either way.
 */
public void loadLevelImage(int index) {
        this.animStep = 0;
        // imageLoaded[index] equal to carrying means the palette is in the wrong state: paletteA
        // colours while carrying, or paletteB colours while not.
        if (this.levelImageIndex != index || this.carrying == this.imageLoaded[index]) {
                if (this.carrying == this.imageLoaded[index]) {
                        this.remapPalette(this.imageOffsets[index], this.carrying);
                        this.imageLoaded[index] = !this.carrying;
                }
                this.levelImageIndex = index;
                this.animStep = 0;
                // createImage decodes the bytes into an immutable image, so later palette edits in
                // dataBuf show only after another call.
                this.levelImage = javax.microedition.lcdui.Image.createImage(dataBuf, this.imageOffsets[this.levelImageIndex], this.imageLengths[this.levelImageIndex]);
                java.lang.System.gc();
        }
}


/**
 * Draws the current state into offImage and copies that to the screen. In play, rows go top to
 * bottom so lower objects overlap higher ones; the player is drawn after its row's objects, and
 * then the taller objects of that row are drawn again over it.
 */
protected void paint(javax.microedition.lcdui.Graphics graphics) {
        this.painting = true;
        if (this.gameState == this.statePlay) {
                this.playerDrawn = false;
                byte stepW = this.stepWidths[this.levelImageIndex];
                int step = this.animStep;
                // In mode 0 walk frame 4 reuses frame 2, giving the sequence 1, 2, 3, 2.
                if (this.mode == this.cueZero) {
                        if (step == 4) {
                                step = 2;
                        }
                }
                // Map drawing is limited to the top 112 px so the HUD strip below stays intact.
                this.offGraphics.setClip(0, 0, 128, 112);
                this.map.paint(this.offGraphics);
                this.viewX = this.map.scrollX + 8;
                this.viewY = this.map.scrollY;
                this.subX = this.viewX & 15;
                this.subY = this.viewY & 15;
                this.mapCol0 = this.viewX >> 4;
                this.mapRow0 = this.viewY >> 4;
                this.rowLoop = 0;
                while (this.rowLoop < 9) {
                        this.rowPxY = (this.rowLoop << 4) - this.subY;
                        this.drawRow = this.rowLoop + this.mapRow0;
                        // The grid has rows 0 to 9, so drawing stops below the last one.
                        if (this.drawRow > 9) {
                                break;
                        }
                        this.rowBase = this.drawRow << 4;
                        for (this.colLoop = 0; this.colLoop < 10; ++this.colLoop) {
                                this.colPxX = (this.colLoop << 4) - this.subX;
                                this.drawCol = this.colLoop + this.mapCol0;
                                if (this.drawCol <= 15) {
                                        this.cellAt = this.rowBase + this.drawCol;
                                        this.tileVal = floorMap[this.cellAt];
                                        // A wall face is drawn only where the cell above is not a
                                        // wall, 6 px higher, and not on the top screen row.
                                        if (this.rowLoop > 0) {
                                                if (this.tileVal > 46) {
                                                        if (floorMap[this.cellAt - 16] < 47) {
                                                                this.wall.frame = this.tileVal - 47;
                                                                this.wall.setPosition(this.colPxX, this.rowPxY - 6);
                                                                this.wall.drawClipped(this.offGraphics);
                                                        }
                                                }
                                        }
                                        // Each object kind has its own sprite and offset: mirrors
                                        // 3 px right and 13 up, bombs 2 right and 4 up, emitters
                                        // and air from their offset tables, and items as the empty
                                        // slot frame with the item frame over it.
                                        this.tileVal = cells[this.cellAt];
                                        if (this.tileVal != 0) {
                                                if (this.tileVal < 3) {
                                                        this.mirror.frame = this.tileVal - 1;
                                                        this.mirror.setPosition(this.colPxX + 3, this.rowPxY - 13);
                                                        this.mirror.drawClipped(this.offGraphics);
                                                } else if (this.tileVal == 3) {
                                                        if (!this.playerDrawn || this.drawCol != this.playerCellCol || this.drawRow != this.playerCellRow) {
                                                                this.hotPlace.frame = this.hotFrame;
                                                                this.hotPlace.setPosition(this.colPxX, this.rowPxY);
                                                                this.hotPlace.drawClipped(this.offGraphics);
                                                        }
                                                } else if (this.tileVal == 4) {
                                                        this.bomb.setPosition(this.colPxX + 2, this.rowPxY - 4);
                                                        this.bomb.drawClipped(this.offGraphics);
                                                } else if (this.tileVal < 9) {
                                                        this.tempIndex = this.tileVal - 5;
                                                        this.gorgulia.frame = this.tempIndex;
                                                        this.tempIndex <<= 1;
                                                        this.gorgulia.setPosition(this.colPxX + this.gorguliaDraw[this.tempIndex], this.rowPxY + this.gorguliaDraw[this.tempIndex + 1]);
                                                        this.gorgulia.drawClipped(this.offGraphics);
                                                } else if (this.tileVal < 13) {
                                                        this.tempIndex = this.tileVal - 9;
                                                        if (this.airFrame != 3) {
                                                                this.air.frame = this.tempIndex * 3 + this.airFrame;
                                                        } else {
                                                                this.air.frame = this.tempIndex * 3 + 1;
                                                        }
                                                        this.tempIndex <<= 1;
                                                        this.air.setPosition(this.colPxX + this.airDraw[this.tempIndex], this.rowPxY + this.airDraw[this.tempIndex + 1]);
                                                        this.air.drawClipped(this.offGraphics);
                                                } else if (this.tileVal == 13) {
                                                        this.diamond.frame = this.hotFrame;
                                                        this.diamond.setPosition(this.colPxX, this.rowPxY - 4);
                                                        this.diamond.drawClipped(this.offGraphics);
                                                } else if (this.tileVal < 31) {
                                                        if (!this.playerDrawn || this.drawCol != this.playerCellCol || this.drawRow != this.playerCellRow) {
                                                                this.items.setPosition(this.colPxX, this.rowPxY);
                                                                this.items.frame = 0;
                                                                this.items.drawClipped(this.offGraphics);
                                                                this.items.frame = this.tileVal - 14;
                                                                this.items.drawClipped(this.offGraphics);
                                                        }
                                                } else if (this.tileVal == 31) {
                                                        if (!this.playerDrawn || this.drawCol != this.playerCellCol || this.drawRow != this.playerCellRow) {
                                                                this.dust.setPosition(this.colPxX, this.rowPxY);
                                                                this.dust.drawClipped(this.offGraphics);
                                                        }
                                                } else {
                                                        this.bomb.setPosition(this.colPxX + 2, this.rowPxY - 4);
                                                        this.bomb.drawClipped(this.offGraphics);
                                                        if (this.tileVal < 80) {
                                                                this.fuse.frame = this.cursorFrame;
                                                                this.fuse.setPosition(this.colPxX + 6, this.rowPxY - 7);
                                                                this.fuse.drawClipped(this.offGraphics);
                                                        } else if (this.tileVal < 86) {
                                                                this.fuse.frame = 1;
                                                                this.fuse.setPosition(this.colPxX + 6, this.rowPxY - 6);
                                                                this.fuse.drawClipped(this.offGraphics);
                                                        }
                                                }
                                        }
                                        this.tileVal = cellPower[this.cellAt];
                                        if (this.tileVal != 0) {
                                                --this.tileVal;
                                                this.lasers[this.tileVal].frame = this.laserFrame;
                                                this.lasers[this.tileVal].setPosition(this.colPxX + this.laserDraw[this.tileVal << 1], this.rowPxY + this.laserDraw[(this.tileVal << 1) + 1]);
                                                this.lasers[this.tileVal].drawClipped(this.offGraphics);
                                        }
                                }
                        }
                        // The player is placed while its own row is drawn, so rows below overlap
                        // it.
                        if (this.playerCellRow == this.drawRow) {
                                if (this.playerCellCol >= this.mapCol0) {
                                        if (this.playerCellCol < this.mapCol0 + 10) {
                                                this.cellAt = this.rowBase + this.playerCellCol;
                                                this.tileVal = cells[this.cellAt];
                                                if (this.tileVal > 13) {
                                                        if (this.tileVal < 32) {
                                                                this.playerDrawn = true;
                                                                this.colPxX = (this.playerCellCol - this.mapCol0 << 4) - this.subX;
                                                        }
                                                } else if (this.tileVal == 3) {
                                                        this.playerDrawn = true;
                                                        this.colPxX = (this.playerCellCol - this.mapCol0 << 4) - this.subX;
                                                }
                                                this.clipX = this.playerX - this.viewX;
                                                this.clipY = this.playerY - this.viewY;
                                                this.tempIndex = this.clipY + 30;
                                                // In modes 4 and 5 only the shadow is drawn here;
                                                // the raised sprite is drawn after all rows.
                                                if (this.mode == 4 || this.mode == 5) {
                                                        this.clipX += 2;
                                                        this.clipY += 24;
                                                        this.shadow.setPosition(this.clipX, this.clipY);
                                                        this.shadow.drawClipped(this.offGraphics);
                                                } else {
                                                        // During an idle animation the sprite is drawn 2 px
                                                        // up and 2 px left.
                                                        if (this.idleMode != 100 && this.idleTicks > 101) {
                                                                this.clipX -= 2;
                                                                this.clipY -= 2;
                                                        }
                                                        // clip the player sprite where it stands behind a wall
                                                        int rowIdx = (this.playerY + 30) / 16;
                                                        // rowIdx is the cell row at the sprite's feet, 30 px
                                                        // down, and colSpan holds the columns under its left
                                                        // and right edges. If either is a wall, the sprite
                                                        // is drawn in two parts: in full above the wall row,
                                                        // then below it only beside the wall.
                                                        this.colSpan[0] = this.playerX / 16;
                                                        this.colSpan[1] = (this.playerX + stepW) / 16;
                                                        int clipFlag = 0;
                                                        int rightFlag = 0;
                                                        if (this.colSpan[0] > -1) {
                                                                if (floorMap[this.colSpan[0] + (rowIdx * 16)] > 46) {
                                                                        clipFlag = 1;
                                                                }
                                                        }
                                                        if (this.colSpan[1] < 16) {
                                                                if (floorMap[this.colSpan[1] + (rowIdx * 16)] > 46) {
                                                                        clipFlag = 1;
                                                                        rightFlag = 1;
                                                                }
                                                        }
                                                        if (clipFlag != 0) {
                                                                // clipH is the part of the sprite above the wall
                                                                // row. If that part would pass the HUD at y 112 it
                                                                // is cut there, and the lower part is skipped.
                                                                int clipH = rowIdx * 16 - this.playerY;
                                                                if (this.clipY + clipH > 111) {
                                                                        clipFlag = 0;
                                                                        clipH -= this.clipY + clipH - 112;
                                                                }
                                                                this.offGraphics.setClip(this.clipX, this.clipY, stepW, clipH);
                                                                if (this.levelImage != null) {
                                                                        this.offGraphics.drawImage(this.levelImage, this.clipX - (step * stepW), this.clipY, 0);
                                                                }
                                                                if (clipFlag != 0) {
                                                                        // The lower part ends at the 34-px sprite height or
                                                                        // at y 112, and leaves out the columns covered by
                                                                        // the wall on the side where it was found.
                                                                        int bottomH = 34;
                                                                        if (this.clipY + 34 > 111) {
                                                                                bottomH = 34 - (this.clipY + 34 - 112);
                                                                        }
                                                                        if (rightFlag == 0) {
                                                                                int clipOffset = this.colSpan[0] * 16 + 16 - this.playerX;
                                                                                this.offGraphics.setClip(this.clipX + clipOffset, this.clipY + clipH, stepW - clipOffset, bottomH - clipH);
                                                                        } else {
                                                                                int clipOffset = stepW - (this.colSpan[1] * 16 - this.playerX);
                                                                                this.offGraphics.setClip(this.clipX, this.clipY + clipH, stepW - clipOffset, bottomH - clipH);
                                                                        }
                                                                }
                                                        } else if (this.tempIndex > 111) {
                                                                this.offGraphics.setClip(this.clipX, this.clipY, stepW, 30 - (this.tempIndex - 112));
                                                        } else {
                                                                this.offGraphics.setClip(this.clipX, this.clipY, stepW, 34);
                                                        }
                                                        if (this.levelImage != null) {
                                                                this.offGraphics.drawImage(this.levelImage, this.clipX - (step * stepW), this.clipY, 0);
                                                        }
                                                }
                                        }
                                }
                                // This second pass over the player's row draws walls, mirrors,
                                // bombs of kind 4, emitters, air and beams again over the player;
                                // other kinds are not repeated.
                                for (this.colLoop = 0; this.colLoop < 10; ++this.colLoop) {
                                        this.colPxX = (this.colLoop << 4) - this.subX;
                                        this.drawCol = this.colLoop + this.mapCol0;
                                        if (this.drawCol <= 15) {
                                                this.cellAt = this.rowBase + this.drawCol;
                                                this.tileVal = floorMap[this.cellAt];
                                                if (this.rowLoop > 0) {
                                                        if (this.tileVal > 46) {
                                                                if (floorMap[this.cellAt - 16] < 47) {
                                                                        this.wall.frame = this.tileVal - 47;
                                                                        this.wall.setPosition(this.colPxX, this.rowPxY - 6);
                                                                        this.wall.drawClipped(this.offGraphics);
                                                                }
                                                        }
                                                }
                                                this.tileVal = cells[this.cellAt];
                                                if (this.tileVal != 0) {
                                                        if (this.tileVal < 3) {
                                                                this.mirror.frame = this.tileVal - 1;
                                                                this.mirror.setPosition(this.colPxX + 3, this.rowPxY - 13);
                                                                this.mirror.drawClipped(this.offGraphics);
                                                        } else if (this.tileVal == 4) {
                                                                this.bomb.setPosition(this.colPxX + 2, this.rowPxY - 4);
                                                                this.bomb.drawClipped(this.offGraphics);
                                                        } else if ((this.tileVal > 4 && this.tileVal < 9)) {
                                                                this.tempIndex = this.tileVal - 5;
                                                                this.gorgulia.frame = this.tempIndex;
                                                                this.tempIndex <<= 1;
                                                                this.gorgulia.setPosition(this.colPxX + this.gorguliaDraw[this.tempIndex], this.rowPxY + this.gorguliaDraw[this.tempIndex + 1]);
                                                                this.gorgulia.drawClipped(this.offGraphics);
                                                        } else if ((this.tileVal > 8 && this.tileVal < 13)) {
                                                                this.tempIndex = this.tileVal - 9;
                                                                if (this.airFrame != 3) {
                                                                        this.air.frame = this.tempIndex * 3 + this.airFrame;
                                                                } else {
                                                                        this.air.frame = this.tempIndex * 3 + 1;
                                                                }
                                                                this.tempIndex <<= 1;
                                                                this.air.setPosition(this.colPxX + this.airDraw[this.tempIndex], this.rowPxY + this.airDraw[this.tempIndex + 1]);
                                                                this.air.drawClipped(this.offGraphics);
                                                        }
                                                }
                                                this.tileVal = cellPower[this.cellAt];
                                                if (this.tileVal != 0) {
                                                        --this.tileVal;
                                                        this.lasers[this.tileVal].frame = this.laserFrame;
                                                        this.lasers[this.tileVal].setPosition(this.colPxX + this.laserDraw[this.tileVal << 1], this.rowPxY + this.laserDraw[(this.tileVal << 1) + 1]);
                                                        this.lasers[this.tileVal].drawClipped(this.offGraphics);
                                                }
                                        }
                                }
                        }
                        ++this.rowLoop;
                }
                // Effects are stored in map pixels and shifted by the view origin; the timer
                // selects the explosion frame.
                for (int idx = 0; idx < this.effectCount; ++idx) {
                        this.explosion.frame = this.effectTimers[idx];
                        this.explosion.setPosition(this.effectX[idx] - this.viewX, this.effectY[idx] - this.viewY);
                        this.explosion.drawClipped(this.offGraphics);
                }

                // The raised player in modes 4 and 5 is drawn last, dropOffset above its position,
                // so it appears over every row.
                if (this.mode == 4 || this.mode == 5) {
                        this.clipX = this.playerX - this.viewX - 4;
                        this.clipY = this.playerY - this.viewY + this.dropOffset;
                        this.tempIndex = this.clipY + 34;
                        if (this.tempIndex > 111) {
                                this.offGraphics.setClip(this.clipX, this.clipY, stepW, 34 - (this.tempIndex - 112));
                        } else {
                                this.offGraphics.setClip(this.clipX, this.clipY, stepW, 34);
                        }
                        if (this.levelImage != null) {
                                this.offGraphics.drawImage(this.levelImage, this.clipX - (step * stepW), this.clipY, 0);
                        }
                }
                // Each slot is 16 px wide: the empty frame first, then the cursor icon in slot 0,
                // or in slot n the tool kind and count held by inventory slot n − 1.
                if (this.hudDirty) {
                        for (int slot = this.hudStart; slot < this.hudEnd; ++slot) {
                                this.colPxX = slot << 4;
                                this.items.frame = 0;
                                this.items.setPosition(this.colPxX, 112);
                                this.items.draw(this.offGraphics);
                                if (slot == 0) {
                                        this.cursor.frame = 0;
                                        this.cursor.setPosition(1, 113);
                                        this.cursor.draw(this.offGraphics);
                                } else {
                                        // The selected tool's slot gets a yellow frame.
                                        if (slot == this.selectedTool) {
                                                this.offGraphics.setClip(0, 0, 128, 128);
                                                this.offGraphics.setColor(255, 255, 0);
                                                this.offGraphics.drawRect(this.colPxX + 1, 112, 14, 14);
                                        }
                                        if (this.toolCounts[slot - 1] > 0) {
                                                this.items.frame = this.toolKinds[slot - 1];
                                                this.items.draw(this.offGraphics);
                                                this.digits.frame = this.toolCounts[slot - 1];
                                                this.digits.setPosition(this.colPxX + 1, 113);
                                                this.digits.draw(this.offGraphics);
                                        }
                                }
                        }

                        this.offGraphics.setClip(0, 128, 128, 16);
                        this.hudDirty = false;
                }
                // With a tool selected, the tool's item icon replaces the cursor.
                if (this.selectedTool == 0) {
                        this.cursor.frame = this.cursorFrame;
                        this.cursor.setPosition(cursorX, cursorY);
                        this.cursor.draw(this.offGraphics);
                } else {
                        this.items.frame = this.toolKinds[this.selectedTool - 1];
                        this.items.setPosition(cursorX - 1, cursorY - 1);
                        this.items.draw(this.offGraphics);
                }
        } else {
                // The menu clears the whole image except its last row, then draws the background
                // and the menu on top.
                if (this.gameState == this.stateMenu) {
                        this.offGraphics.setColor(0);
                        this.offGraphics.setClip(0, 0, 128, 127);
                        this.offGraphics.fillRect(0, 0, 128, 127);
                        this.map.drawWaves(this.offGraphics);
                        this.menu.paint(this.offGraphics);
                }
                if (this.gameState == this.stateTitle) {
                        this.offGraphics.drawImage(this.map.waveImage, 0, 0, 0);
                        if (this.loadProgress < 100) {
                                this.offGraphics.setColor(0);
                                this.offGraphics.fillRoundRect(36, 109, 90, 8, 8, 8);
                                this.offGraphics.setColor(255, 150, 150);
                                this.offGraphics.drawRoundRect(36, 109, 90, 8, 8, 8);
                                this.offGraphics.setColor(255, 0, 0);
                                // The bar fill is 9 * loadProgress / 10 px of the 90-px frame,
                                // drawn as four nested highlight bands.
                                this.offGraphics.fillRoundRect(36, 109, 9 * this.loadProgress / 10, 9, 8, 8);
                                this.offGraphics.setColor(255, 90, 90);
                                this.offGraphics.fillRoundRect(36, 110, 9 * this.loadProgress / 10, 5, 5, 5);
                                this.offGraphics.setColor(255, 150, 150);
                                this.offGraphics.fillRoundRect(36, 111, 9 * this.loadProgress / 10, 3, 3, 3);
                                this.offGraphics.setColor(255, 255, 255);
                                this.offGraphics.fillRoundRect(36, 112, 9 * this.loadProgress / 10, 1, 1, 1);
                        }
                }
        }
        graphics.drawImage(this.offImage, 0, 0, 0);
        this.painting = false;
}


/**
 * Appends an effect for cell; when all 30 slots are used it is dropped. Its position in map pixels
 * is 14 px left of and 15 px above the cell corner; e.g. cell 37 gives x 66 and y 17.
 */
public void addEffect(int cell, int timer, boolean persist) {
        if (this.effectCount == this.effectTimers.length) {
                return;
        }
        this.effectTimers[this.effectCount] = (short) timer;
        this.effectCells[this.effectCount] = (short) cell;
        this.effectPersist[this.effectCount] = persist;
        this.effectX[this.effectCount] = (short) ((cell & 15) << 4);
        this.effectX[this.effectCount] = (short) (this.effectX[this.effectCount] - 14);
        this.effectY[this.effectCount] = (short) ((cell >> 4) << 4);
        this.effectY[this.effectCount] = (short) (this.effectY[this.effectCount] - 15);
        ++this.effectCount;
}


// Traces every laser beam through mirrors and marks the powered cells
public void computeFlow() {
        // cellPending makes updatePlayer check the player's cell against the new beams.
        this.cellPending = true;
        for (int idx = 0; idx < 160; ++idx) {
                cellPower[idx] = 0;
        }

        // Each emitter (kinds 5–8) sends a beam in direction kind − 5, as laid out at flowDir. The
        // beam starts in the next cell, so the emitter's own cell is not powered.
        for (int idx = 0; idx < 160; ++idx) {
                this.flowDir = cells[idx];
                if ((this.flowDir > 4 && this.flowDir < 9)) {
                        int col = idx & 15;
                        int row = idx >> 4;
                        this.flowDir -= 5;
                        boolean go = true;
                        while (go) {
                                if (this.flowDir == 0) {
                                        ++col;
                                } else if (this.flowDir == 1) {
                                        --row;
                                } else if (this.flowDir == 2) {
                                        ++row;
                                } else if (this.flowDir == 3) {
                                        --col;
                                }
                                int nextCell = col + (row << 4);
                                // A beam ends at the grid edge or at a wall; the bounds are tested
                                // before floorMap is read.
                                if (col > 15 || col < 0 || row > 9 || row < 0 || floorMap[nextCell] > 46) {
                                        go = false;
                                        break;
                                }
                                // Entering a mirror adds 4 to flowDir, a marker for the turn made
                                // below.
                                if (cells[nextCell] > 0 && cells[nextCell] < 3) {
                                        this.flowDir += 4;
                                } else if (cells[nextCell] == 4) {
                                        cells[nextCell] = 32;
                                        this.pendingCells[this.pendingCount] = (byte) nextCell;
                                        ++this.pendingCount;
                                } else if (cells[nextCell] > 4 && cells[nextCell] < 13) {
                                        this.addEffect(nextCell, this.cueOne, false);
                                        go = false;
                                        break;
                                }
                                // Plain cells are marked 1 for up or down travel and 2 for left or
                                // right, or 3 where a beam along the other axis already passed.
                                if (this.flowDir != 0 && this.flowDir != 3) {
                                        if (this.flowDir <= 3) {
                                                if (cellPower[nextCell] != 2 && cellPower[nextCell] != 3) {
                                                        cellPower[nextCell] = 1;
                                                } else {
                                                        cellPower[nextCell] = 3;
                                                }
                                                continue;
                                        }
                                        // Mirror kind 1 turns right to down, up to left, down to
                                        // right and left to up, which is (dir + 2) mod 4. Its cell
                                        // shows power 4 only when the beam enters moving right or
                                        // up.
                                        this.flowDir -= 4;
                                        if (cells[nextCell] == 1) {
                                                if (this.flowDir < 2) {
                                                        cellPower[nextCell] = 4;
                                                }
                                                this.flowDir += 2;
                                                if (this.flowDir > 3) {
                                                        this.flowDir -= 4;
                                                }
                                        } else if (cells[nextCell] == 2) {
                                                if (this.flowDir == 1 || this.flowDir == 3) {
                                                        cellPower[nextCell] = 5;
                                                }
                                                if (this.flowDir == 0) {
                                                        this.flowDir = 1;
                                                } else if (this.flowDir == 1) {
                                                        this.flowDir = 0;
                                                } else if (this.flowDir == 2) {
                                                        this.flowDir = 3;
                                                } else {
                                                        this.flowDir = 2;
                                                }
                                        }
                                } else {
                                        if (cellPower[nextCell] != 1 && cellPower[nextCell] != 3) {
                                                cellPower[nextCell] = 2;
                                        } else {
                                                cellPower[nextCell] = 3;
                                        }

                                }
                        }
                }
        }
}


/**
 * Blast damage to one cell. Kind 3, diamonds, items, dust and burning fuses are left alone. A bomb
 * is set to 80 and queued, so it blows up on the next frame and carries the chain on; mirrors,
 * emitters and air start a destroy effect that later leaves dust.
 */
public void destroyCell(int cell) {
        this.hitCol = cell & 15;
        this.hitRow = cell >> 4;
        if (this.hitCol > 15 || this.hitCol < 0 || this.hitRow < 0 || this.hitRow > 9) {
                return;
        }
        if (cells[cell] > 0 && cells[cell] < 13) {
                if (cells[cell] != 3) {
                        if (cells[cell] == 4) {
                                cells[cell] = 80;
                                this.pendingCells[this.pendingCount] = (byte) cell;
                                ++this.pendingCount;
                        } else {
                                this.addEffect(cell, this.cueThree, false);
                        }

                }
        }
}


/**
 * Only records the key; run reads it on its next frame. A second key pressed while the first is
 * held replaces lastKey.
 */
protected void keyPressed(int key) {
        this.keyHeld = true;
        this.lastKey = key;
}


/**
 * Releasing any key clears keyHeld, even while another key is still down.
 */
protected void keyReleased(int key) {
        this.keyHeld = false;
}


// Swaps palette colours of a PNG in dataBuf and rewrites its PLTE chunk CRC
public void remapPalette(int offset, boolean toAlt) {
        // The palette entry count comes from the PLTE chunk length. Its low three bytes sit at
        // offsets 34–36, after the 8-byte signature and the 25-byte IHDR chunk; the chunk type
        // starts at 37 and the RGB triples at 41, so the PLTE chunk must directly follow IHDR.
        int count = (((dataBuf[offset + 34] & 255) << 16) + ((dataBuf[offset + 35] & 255) << 8) + (dataBuf[offset + 36] & 255)) / 3;
        for (int entry = 0; entry < count; ++entry) {
                int found = 0;
                int color = ((dataBuf[offset + 41 + (entry * 3)] & 255) << 16) + ((dataBuf[offset + 42 + (entry * 3)] & 255) << 8) + (dataBuf[offset + 43 + (entry * 3)] & 255);
                // Only colours found in the source list change; every other entry keeps its value.
                for (int pal = 0; pal < 7; ++pal) {
                        if (toAlt) {
                                if (this.paletteA[pal] == color) {
                                        color = this.paletteB[pal];
                                        found = 1;
                                        break;
                                }
                        } else if (this.paletteB[pal] == color) {
                                color = this.paletteA[pal];
                                found = 1;
                                break;
                        }
                }

                if (found != 0) {
                        dataBuf[offset + 41 + (entry * 3)] = (byte) (color >> 16 & 255);
                        dataBuf[offset + 42 + (entry * 3)] = (byte) (color >> 8 & 255);
                        dataBuf[offset + 43 + (entry * 3)] = (byte) (color & 255);
                }
        }

        // The CRC covers the chunk type and data, 4 + 3 × count bytes, and is stored big-endian
        // right after them, as PNG lays out chunks.
        int length = count * 3 + 4;
        // CRC-32 steps: start with all ones, do one table step per byte, then XOR with all ones at
        // the end.
        long crc = 4294967295L;
        for (int pos = 0; pos < length; ++pos) {
                byte value = dataBuf[offset + 37 + pos];
                crc = this.crcTable[(int) ((crc ^ value) & 255)] ^ crc >> 8;
        }

        crc ^= 4294967295L;
        dataBuf[offset + 37 + length] = (byte) (crc >> 24 & 255);
        dataBuf[offset + 38 + length] = (byte) (crc >> 16 & 255);
        dataBuf[offset + 39 + length] = (byte) (crc >> 8 & 255);
        dataBuf[offset + 40 + length] = (byte) (crc & 255);
}


/**
 * Builds the byte-wise table for the reflected CRC-32 polynomial used by PNG, shifting each byte
 * value through eight bits.
 */
public void buildCrcTable() {
        for (int n = 0; n < 256; ++n) {
                long value = n;
                for (int bit = 0; bit < 8; ++bit) {
                        if ((value & 1) == 1) {
                                value = 3988292384L ^ value >> 1;
                        } else {
                                value >>= 1;
                        }
                }

                this.crcTable[n] = value;
        }

}


/**
 * Clears progress, or marks every level complete when unlocked, and then gives the first few
 * uncompleted levels status 1.
 */
public void resetRecords() {
        for (int i = 0; i < levelCount; ++i) {
                this.levelStatus[i] = 0;
                if (this.unlocked) {
                        this.levelStatus[i] = 2;
                }
        }

        this.assignLevelStatus();
}


/**
 * Gives status 1 to the first four levels, in order, whose status is not 2; e.g. with levels 0 and
 * 1 completed, levels 2–5 get 1 and the rest keep their value.
 */
public void assignLevelStatus() {
        int count = 0;
        for (int i = 0; i < levelCount; ++i) {
                if (this.levelStatus[i] != 2) {
                        this.levelStatus[i] = 1;
                        ++count;
                        if (count >= 4) {
                                return;
                        }
                }
        }

}

/**
 * Loads (true) or saves (false) levelStatus as record 1 and the two settings as record 2 of the
 * record store "Fleep". Each flag is one byte, 1 meaning true.
 */
private void syncSettings(boolean load) {
        byte[] flags = new byte[2];
        if (load) {
                try {
                        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("Fleep", false);
                        rs.getRecord(1, this.levelStatus, 0);
                        rs.getRecord(2, flags, 0);
                        settings[0] = flags[0] == 1;
                        settings[1] = flags[1] == 1;
                        rs.closeRecordStore();
                } catch (java.lang.Exception ex8) {
                        // If the store or its records cannot be read, a store is opened with
                        // creation allowed and filled with reset progress and both flags on. In a
                        // new record store addRecord gives ids 1 and 2, which matches the reads
                        // above.
                        try {
                                javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("Fleep", true);
                                this.resetRecords();
                                flags[0] = 1;
                                flags[1] = 1;
                                rs.addRecord(this.levelStatus, 0, levelCount);
                                rs.addRecord(flags, 0, 2);
                                rs.closeRecordStore();
                        } catch (java.lang.Exception ex9) {
                                ;
                        }
                }
        } else {
                flags[0] = (byte) (settings[0] ? 1 : 0);
                flags[1] = (byte) (settings[1] ? 1 : 0);
                // Saving overwrites records 1 and 2, so those records must already exist; failures
                // are ignored.
                try {
                        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("Fleep", true);
                        rs.setRecord(1, this.levelStatus, 0, levelCount);
                        rs.setRecord(2, flags, 0, 2);
                        rs.closeRecordStore();
                } catch (java.lang.Exception ex10) {
                        ;
                }
        }
        java.lang.System.gc();
}


/**
 * Reads sr.ini: an int count of locale entries, each a UTF key and an int block offset. It picks
 * the first key that prefixes the device locale, or the last entry when none matches.
 */
private void loadTexts() {
        try {
                java.io.DataInputStream stream = new java.io.DataInputStream(this.getClass().getResourceAsStream("sr.ini"));
                java.lang.String property;
                if ((property = java.lang.System.getProperty("microedition.locale")) == null) {
                        property = "";
                }
                int localeCount = stream.readInt();
                java.lang.String key;
                int blockSize;
                int idx = 0;
                int headerBytes = 4;
                do {
                        key = stream.readUTF();
                        blockSize = stream.readInt();
                        // headerBytes counts the bytes read so far (4 for the count, then 4 + 2 +
                        // key length per entry), so the skip lands blockSize bytes from the file
                        // start; this counts one byte per key character.
                        headerBytes += 4 + key.length() + 2;
                } while (++idx < localeCount && !property.startsWith(key));
                stream.skip(blockSize - headerBytes);
                int textCount = stream.readInt();
                int maxIndex = stream.readInt();
                // The array only grows, and any strings already present are kept.
                if (maxIndex > texts.length - 1) {
                        java.lang.String[] previous = texts;
                        texts = new java.lang.String[maxIndex + 1];
                        java.lang.System.arraycopy(previous, 0, texts, 0, previous.length);
                }
                // Each text is stored with its own index, so a block may fill only some entries.
                for (int textIdx = 0; textIdx < textCount; ++textIdx) {
                        int textIndex = stream.readInt();
                        texts[textIndex] = stream.readUTF();
                }
                stream.close();
                java.lang.System.gc();
        } catch (java.lang.Exception ex11) {
                ;
        }
}
}
