/*
 * A MIDP full-screen canvas that runs a tile-based role-playing game on a thread of its own. The
 * constructor starts run, which calls updateFrame about every 20 ms. updateFrame either steps the
 * byte-coded script interpreter in runScript or dispatches on the top nibble of sceneMode to field
 * play, battle turns, the main menu or startup loading, then repaints and waits for paint. Menus,
 * dialogs and animations block the game thread in repaint loops, while key events arriving through
 * onKeyDown change menuMode and the engine's key state. The static arrays actors and actorCounts
 * hold three groups (party, enemies, NPCs) that field, battle, scripts and saves all share, and
 * the inputLocked flag is cleared while the game thread rebuilds that state so paint skips the
 * map. Maps come from engine streams in loadMap, and the single save lives in record 1 of the "rc"
 * record store.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Implements Runnable so the constructor can start the frame loop on its own thread. All game
 * logic, including blocking menus, runs on that thread, while paint and the key callbacks arrive
 * from the MIDP UI thread.
 */
public class GameCanvas extends KeyMappingCanvas implements Runnable {
    /**
     * Java runs field initialisers before the constructor body, so these final sizes are read
     * before setFullScreenMode(true) is called. All layout and the background buffer use these
     * values.
     */
    final int screenWidth = getWidth();
    final int screenHeight = getHeight();
    public GameScreen engine = null;
    Thread gameThread = null;
    /**
     * Minimum gap in milliseconds between frames in run. At 20 the loop runs at most about 50
     * frames per second. A slow frame only delays the next one and is never made up.
     */
    public static long frameInterval = 20L;
    public static boolean idleFlag = true;
    /**
     * Static timestamps of the last frame and the current loop pass. lastFrameTime starts at 0, so
     * the first pass of run always runs a frame.
     */
    public static long lastFrameTime = 0L;
    public static long currentTime = 0L;
    public long frameElapsed = 0L;
    /**
     * Frames counted in the previous wall-clock second, refreshed by run each time the second
     * changes.
     */
    public static long lastFps = 0L;
    int fpsCounter = 0;
    long lastSecond = 0L;
    /**
     * run loops while this is true. It is static, so every instance shares it.
     */
    public static boolean running = true;
    private static final int KEY_SOFT_LEFT = -10;
    private static final int KEY_SOFT_LEFT_ALT = -21;
    private static final int KEY_SOFT_RIGHT = -22;
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_BACK = -6;
    private static final int KEY_FIRE = -5;
    private static final int KEY_STAR = -42;
    private static final int KEY_POUND = -35;
    private static final int SCENE_ID_NONE = 0;
    private static final int SCENE_ID_FIELD = 1;
    private static final int SCENE_ID_BATTLE = 2;
    private static final int SCENE_ID_MENU = 3;
    private static final int SCENE_ID_LOADING = 4;
    private static final int SCENE_ID_EXTRA = 5;
    private static final int SCENE_ID_EXTRA_LAST = 6;
    /**
     * Packed scene state. Bits 12 to 15 hold the scene (SCENE_FIELD, SCENE_BATTLE,
     * SCENE_MAIN_MENU, SCENE_LOADING), bits 8 to 11 hold whose battle turn it is, and the low byte
     * holds the battle phase. For example 0x2101 means battle, enemy turn, target phase. Code
     * reads each part by masking with 0xF000, 0xF00 or 0xFF.
     */
    public static int sceneMode = 0;
    private static final int SCENE_FIELD = 4096;
    private static final int SCENE_BATTLE = 8192;
    /**
     * Battle phase values for the low byte of sceneMode: choosing a command, choosing a target,
     * and playing an action. During the action phase drawBattleStage shows neither cursor nor
     * command panel.
     */
    private static final int PHASE_COMMAND = 0;
    private static final int PHASE_TARGET = 1;
    private static final int PHASE_ACTION = 2;
    private static final int SCENE_MAIN_MENU = 12288;
    private static final int SCENE_LOADING = 16384;
    /**
     * Turn values for bits 8 to 11 of sceneMode. updateFrame reads player input only when these
     * bits are 0, and onBattleEnd runs one enemy action per frame when they equal TURN_ENEMY.
     */
    private static final int TURN_PLAYER = 0;
    private static final int TURN_ENEMY = 256;
    /**
     * Incremented once per updateFrame. It is the only source of variation in the game: damage
     * spread, enemy spell choice, level-up gains, the fallback minimum in calcEffect and the
     * blinking target cursor.
     */
    public static int frameCounter = 0;
    private Image titleImage = null;
    private Image titleBottomImage = null;
    private int mapWidth = 0;
    private int mapHeight = 0;
    /**
     * One row per map exit, as read by loadMap: grid x, grid y, target map, index of the arrival
     * exit in the target map's own table, and the direction to step and face on arrival.
     */
    private int[][] triggerTable = null;
    private static final int TRIGGER_FIELDS = 5;
    private static final int TRIGGER_X = 0;
    private static final int TRIGGER_Y = 1;
    private static final int TRIGGER_MAP = 2;
    private static final int TRIGGER_DEST = 3;
    private static final int TRIGGER_DIR = 4;
    private int triggerCount = 0;
    /**
     * True while map exits work. When false, checkTriggers pushes the player back and shows
     * exitMessage instead. Scripts switch it with ops 50 and 51, and it is saved with the game.
     */
    private boolean freeMode = false;
    private String exitMessage = null;
    /**
     * Two ground images from the map. Index 0 is drawn once per diamond cell inside cameraBounds
     * by drawTiles, and index 1 is pre-tiled into bgBuffer by buildMapBackground. Either is null
     * when the map gives 255.
     */
    private Image[] bgTiles = null;
    /**
     * Size of one isometric ground diamond. Rows are laid out every half height, and odd rows are
     * shifted by half a width.
     */
    private static final int TILE_WIDTH = 48;
    private static final int TILE_HEIGHT = 24;
    /**
     * Pre-rendered repeating ground pattern, one tile wider and taller than the screen, so
     * clearBackground can shift it by up to one tile each way and still cover the screen.
     */
    private Image bgBuffer = null;
    /**
     * Grid limits of the drawn ground: min x, min y, max x, max y. loadMap stores the two maxima
     * one greater than read.
     */
    private int[] cameraBounds = null;
    private int bgColor = 0;
    /**
     * For each layer, its tiles as rows of pixel x, pixel y, image group and image index. It is
     * null before a map loads and after the caches are cleared, and drawMapLayer then draws
     * nothing.
     */
    private static int[][][] mapLayers = null;
    /**
     * For each layer, a box in the same rotated depth keys that drawMapLayer computes for actors:
     * [maxA, maxB, minA, minB]. drawActorAt redraws a layer over an actor only when the actor's
     * keys fall inside this box.
     */
    private static int[][] layerBounds = null;
    private static Image[] unusedImages = null;
    private static final int LAYER_FIELDS = 4;
    private static final int LAYER_MAX_X = 0;
    private static final int LAYER_MAX_Y = 1;
    private static final int LAYER_MIN_X = 2;
    private static final int LAYER_MIN_Y = 3;
    /**
     * Image cache indexed by group and tile frame. The group selects the variant produced by
     * engine.rotateImage. loadMap keeps the entries the new map still uses and frees the rest.
     */
    private Image[][] mapImages = null;
    private static final int TILES_PER_GROUP = 110;
    private int npcCount = 0;
    private int itemPickupCount = 0;
    /**
     * One row per pickup still on the map: grid x, grid y and item id. pickupItems removes rows as
     * they are taken.
     */
    private int[][] itemPickups = null;
    private static final int PICKUP_FIELDS = 3;
    private static final int PICKUP_X = 0;
    private static final int PICKUP_Y = 1;
    private static final int PICKUP_ITEM = 2;
    /**
     * Script-placed objects as rows of pixel x, pixel y, image group and image index. Slot 2 is
     * never written, so it stays 0 and every object draws from image group 0. That is why op 38
     * and loadGame load object images into mapImages[0].
     */
    private int[][] mapObjects = null;
    private static final int MAX_MAP_OBJECTS = 8;
    private int mapObjectCount = 0;
    private static final int GRID_UNIT = 24;
    private static final int WALK_BLOCKED = 1;
    /**
     * One byte per walk cell, expanded from the map's bit mask. canMoveTo treats 1 as walkable.
     */
    private byte[] walkMask = null;
    /**
     * Top-left of the view in map pixels. centerCamera sets it in the field; in battle it stays
     * where enterBattle's caller put it.
     */
    private int cameraX = 0;
    private int cameraY = 0;
    /**
     * The running script and its caller. Op 101 moves the current stream into savedScriptStream
     * and op 20 brings it back, so calls nest only one level deep.
     */
    private InputStream scriptStream = null;
    private InputStream savedScriptStream = null;
    /**
     * STATE_SCRIPT makes updateFrame run the script each frame. STATE_BATTLE_SCRIPT lets a
     * scripted battle run and returns to the script when it ends. STATE_FREE is normal play.
     * STATE_WAIT_MOVES runs field updates until the blocking walk and animation tasks finish. 0 is
     * only the start value, before the main menu sets STATE_FREE.
     */
    private int gameState = 0;
    private static final int STATE_SCRIPT = 1;
    private static final int STATE_BATTLE_SCRIPT = 2;
    private static final int STATE_FREE = 3;
    private static final int STATE_WAIT_MOVES = 4;
    /**
     * Script opcode bytes read by runScript. Each is followed by its own operands, little-endian,
     * as the matching case reads them.
     */
    private static final int OP_JUMP_SIZE = 1;
    private static final int OP_LOAD_MAP = 16;
    private static final int OP_SET_EVENT = 17;
    private static final int OP_ADD_ACTOR = 18;
    private static final int OP_SET_STAT = 19;
    private static final int OP_END = 20;
    private static final int OP_DIALOG = 21;
    private static final int OP_WALK_TO = 22;
    private static final int OP_WAIT_MOVES = 23;
    private static final int OP_ANIMATE = 24;
    private static final int OP_FOCUS = 25;
    private static final int OP_BATTLE = 26;
    private static final int OP_LEARN_SKILL = 27;
    private static final int OP_ADD_ITEM = 28;
    private static final int OP_REMOVE_ACTOR = 29;
    private static final int OP_REMOVE_ITEM = 30;
    private static final int OP_CLEAR_GROUP = 31;
    private static final int OP_VAR_ADD = 32;
    private static final int OP_VAR_SUB = 33;
    private static final int OP_IF_GREATER = 34;
    private static final int OP_IF_LESS = 35;
    private static final int OP_VAR_SET = 36;
    private static final int OP_EFFECT = 37;
    private static final int OP_ADD_OBJECT = 38;
    private static final int OP_REMOVE_OBJECT = 39;
    private static final int OP_INIT_STATS = 40;
    private static final int OP_FADE_IN = 41;
    private static final int OP_FADE_OUT = 42;
    private static final int OP_PLACE_ACTOR = 43;
    private static final int OP_STOP_ACTOR = 44;
    private static final int OP_CLEAR_EVENT = 45;
    private static final int OP_IF_EQUAL = 46;
    private static final int OP_STORE_STATS = 47;
    private static final int OP_RESTORE_STATS = 48;
    private static final int OP_ADD_GOLD = 49;
    private static final int OP_BLOCK_EXITS = 50;
    private static final int OP_UNBLOCK_EXITS = 51;
    private static final int OP_MOVE_OBJECT = 52;
    private static final int OP_PLAY_MUSIC = 53;
    private static final int OP_STOP_MUSIC = 54;
    private static final int OP_GAME_OVER = 55;
    private static final int OP_GOTO_SCRIPT = 100;
    private static final int OP_CALL_SCRIPT = 101;
    private static final int OP_DOWNLOAD_PACK = 188;
    /**
     * Handoff flag between the game thread and paint: true means the map and actors may be drawn.
     * Long operations on the game thread spin until it is true, set it false while they change map
     * or actor state, then set it true again, and paint skips scene drawing while it is false.
     * Blocking animations and dialogs set it true so the scene stays visible while they run.
     */
    boolean inputLocked = false;
    /**
     * Set true by the constructor and not changed in this class. updateFrame reads player input
     * only while it is true.
     */
    boolean autoTrigger = false;
    public static final int DIR_NONE = 0;
    public static final int DIR_LEFT = 1;
    public static final int DIR_RIGHT = 2;
    public static final int DIR_DOWN = 3;
    /**
     * Shared sprite image cache handed to every Sprite: two rows of 18 entries. It is cleared on a
     * full reset and on a bank switch, and partly cleared when a save is loaded.
     */
    public static Image[][] spriteImages = null;
    private static final int SPRITE_IMAGES = 18;
    public static final int GROUP_PLAYER = 0;
    public static final int GROUP_ENEMY = 1;
    public static final int GROUP_NPC = 2;
    /**
     * Three groups, indexed GROUP_PLAYER, GROUP_ENEMY and GROUP_NPC, sized 8, 8 and 16. Only the
     * first actorCounts[g] entries of a group are live. Code that removes an actor shifts the
     * later ones down to keep that prefix compact.
     */
    public static Sprite[][] actors = null;
    public static int[] actorCounts = new int[3];
    /**
     * Index of the party member under control in the field and of the member acting in battle.
     * Menus change it to show another member and then put it back.
     */
    private int selectedActor = 0;
    /**
     * Index of the enemy being targeted or, on the enemy turn, the enemy acting.
     */
    private int selectedEnemy = 0;
    /**
     * Group and index of the actor the camera follows.
     */
    private int[] focus = null;
    private static final int MAX_PLAYERS = 8;
    private static final int MAX_ENEMIES = 8;
    private static final int MAX_NPCS = 16;
    /**
     * Layout of Sprite.state, 18 ints: direction; hidden flag; HP and max HP; MP and max MP; five
     * base stats (martial, spirit, body, agility, luck); drop item id; experience; level; and four
     * equipment slots holding item ids, negative for empty.
     */
    private static final int STAT_COUNT = 18;
    private static final int STAT_DIRECTION = 0;
    private static final int STAT_HIDDEN = 1;
    private static final int STAT_HP = 2;
    private static final int STAT_MAX_HP = 3;
    private static final int STAT_MP = 4;
    private static final int STAT_MAX_MP = 5;
    private static final int STAT_MARTIAL = 6;
    private static final int STAT_SPIRIT = 7;
    private static final int STAT_BODY = 8;
    private static final int STAT_AGILITY = 9;
    private static final int STAT_LUCK = 10;
    private static final int STAT_DROP = 11;
    private static final int STAT_EXP = 12;
    private static final int STAT_LEVEL = 13;
    private static final int STAT_HEAD = 14;
    private static final int STAT_ARMOR = 15;
    private static final int STAT_WEAPON = 16;
    private static final int STAT_ACCESSORY = 17;
    /**
     * Four stat snapshots for ops 47 and 48. Only state indices 2 to 17 are copied, so direction
     * and the hidden flag are never stored or restored.
     */
    private static final int STORE_SLOTS = 4;
    private int[][] storedStats = null;
    private byte[][] storedSpells = null;
    private static final int MAX_SKILLS = 15;
    private static final int TASK_FIELD_TYPE = 0;
    private static final int TASK_FIELD_GROUP = 1;
    private static final int TASK_FIELD_INDEX = 2;
    private static final int TASK_FIELD_ARG1 = 3;
    private static final int TASK_FIELD_ARG2 = 4;
    /**
     * Values of Sprite.status. A defeated actor keeps 1 HP and is marked ACTOR_DEAD, so status,
     * not HP, tells who is down. exitBattle sets everyone back to ACTOR_ALIVE.
     */
    private static final int ACTOR_ALIVE = 0;
    private static final int ACTOR_DEAD = 256;
    /**
     * eventTable types. 0 disables a slot. 1 fires when the controlled player stands on a given
     * grid cell. 2 fires when the player is within one cell of a given actor.
     */
    private static final int EVENT_NONE = 0;
    private static final int EVENT_AT_POSITION = 1;
    private static final int EVENT_NEAR_ACTOR = 2;
    private static final int SPELL_TARGET_ONE = 0;
    private static final int SPELL_TARGET_ALL = 1;
    /**
     * Field order of a spell record, read as seven ints from TABLE_SPELLS.
     */
    private static final int SPELL_IMAGE = 0;
    private static final int SPELL_ANIM = 1;
    private static final int SPELL_LAYOUT = 2;
    private static final int SPELL_TARGET = 3;
    private static final int SPELL_FRAMES = 4;
    private static final int SPELL_POWER = 5;
    private static final int SPELL_COST = 6;
    /**
     * Item kinds. Restore items add HP and MP, boost items raise stats, and each equipment kind
     * equals the Sprite.state index of the slot it fills, so applyItemEffect uses the kind as the
     * slot index.
     */
    private static final int ITEM_RESTORE = 1;
    private static final int ITEM_BOOST = 2;
    private static final int ITEM_HEAD = 14;
    private static final int ITEM_ARMOR = 15;
    private static final int ITEM_WEAPON = 16;
    private static final int ITEM_ACCESSORY = 17;
    /**
     * Field order of an item record from TABLE_ITEMS: kind, price, then two values whose meaning
     * depends on the kind (HP and MP for restore items, attack and defence for equipment).
     */
    private static final int ITEM_KIND = 0;
    private static final int ITEM_PRICE = 1;
    private static final int ITEM_VALUE_A = 2;
    private static final int ITEM_VALUE_B = 3;
    private static final int ITEM_TABLE = 2;
    private static final int ITEM_NAME_TABLE = 3;
    private int gold = 0;
    /**
     * Up to 150 rows of item id and count, both bytes, kept as a compact prefix of inventoryCount
     * rows. addItem caps a stack at 99, and removeItem drops a row when its count reaches 0.
     */
    private byte[][] inventory = null;
    private static final int MAX_INVENTORY = 150;
    private int inventoryCount = 0;
    private static final int INVENTORY_FIELDS = 2;
    private static final int PACK_STATUS_OK = 0;
    private static final int PACK_STATUS_NONE = 1;
    private static final int PACK_STATUS_NO_SPACE = 2;
    private static final int PACK_STATUS_BAD_DATA = 3;
    /**
     * Resource selectors passed to the engine's loaders and to openStream. The number passed with
     * each one picks an image or stream within that resource.
     */
    public static final int RES_SPRITE = 65536;
    public static final int RES_TILE = 131073;
    public static final int RES_GROUND = 2;
    public static final int RES_EFFECT = 3;
    public static final int RES_UI = 4;
    public static final int RES_SPRITE_DEF = 196864;
    public static final int RES_MAP = 262401;
    public static final int RES_SCRIPT = 327938;
    public static final int RES_TABLES = 259;
    public static final int RES_MIDI = 260;
    public static final int RES_SLOT_0 = 0;
    public static final int RES_SLOT_1 = 1;
    public static final int RES_SLOT_2 = 2;
    public static final int RES_SLOT_3 = 3;
    public static final int RES_SLOT_4 = 4;
    public static final int RES_SLOT_5 = 5;
    public static final int RES_SLOT_6 = 6;
    public static final int RES_SLOT_7 = 7;
    /**
     * Table numbers for the engine's readIntArray and readStringAt.
     */
    public static final int TABLE_SPELLS = 0;
    public static final int TABLE_SPELL_NAMES = 1;
    public static final int TABLE_ITEMS = 2;
    public static final int TABLE_ITEM_NAMES = 3;
    public static final int TABLE_EXTRA = 4;
    /**
     * Size of scheduledEvents: five concurrent walk or animation tasks of eight ints each.
     */
    private static final int MAX_TASKS = 5;
    private static final int TASK_FIELDS = 8;
    /**
     * Pending per-actor tasks. [0] holds the type in the low byte and the flags in the high byte,
     * [1] and [2] give the actor's group and index, and [3] and [4] hold the walk target or the
     * animation number. updateMoves runs them and removes finished ones by shifting later rows
     * down.
     */
    private int[][] scheduledEvents = null;
    private int scheduledCount = 0;
    /**
     * Task flags. A blocking task keeps STATE_WAIT_MOVES waiting until it ends. A looping
     * animation is never ended by updateMoves; it goes only when op 44 stops the actor or the map
     * is reset.
     */
    private static final int TASK_BLOCKING = 256;
    private static final int TASK_LOOPING = 512;
    private static final int TASK_NONE = 0;
    private static final int TASK_ANIMATE = 1;
    private static final int TASK_WALK = 3;
    private Image commandPanel = null;
    private Image cursorIcon = null;
    /**
     * Command chosen in the battle panel: 0 attack, 1 spell, 2 other, 3 item. It also selects the
     * outline that drawBattleStatus draws.
     */
    private int commandIndex = 0;
    /**
     * Set by op 26 from its flag; when true, losing a battle ends the game. Battles started by
     * touching an NPC keep whatever value was last set.
     */
    private boolean lossEndsGame = false;
    private static final int CMD_ATTACK = 0;
    private static final int CMD_SPELL = 1;
    private static final int CMD_OTHER = 2;
    private static final int CMD_ITEM = 3;
    /**
     * The high byte holds ACTION_ATTACK or ACTION_SPELL and the low byte the spell id; for example
     * 512 | 7 means cast spell 7.
     */
    private int battleCommand = 0;
    private static final int ACTION_NONE = 0;
    private static final int ACTION_ATTACK = 256;
    private static final int ACTION_SPELL = 512;
    private static final int BATTLE_ONGOING = 0;
    private static final int BATTLE_WON = 1;
    private static final int BATTLE_LOST = 2;
    /**
     * Four outlines, one per battle command, as x,y pairs relative to the command panel's
     * top-left. Each has nine points ending where it starts, so drawBattleStatus draws eight
     * segments to close the shape.
     */
    private static int[][] commandOutlines = {{13, 0, 10, 3, 10, 8, 19, 17, 21, 17, 30, 8, 30, 3, 27, 0, 13, 0},
            {0, 13, 3, 10, 8, 10, 17, 19, 17, 21, 8, 30, 3, 30, 0, 27, 0, 13},
            {13, 40, 10, 37, 10, 32, 19, 23, 21, 23, 30, 32, 30, 37, 27, 40, 13, 40},
            {40, 13, 37, 10, 32, 10, 23, 19, 23, 21, 32, 30, 37, 30, 40, 27, 40, 13}};
    /**
     * Three effect slots of 12 ints. [0] is the type (0 none, 1 floating number, 2 animation) and
     * decides how drawEffects reads the rest. A number uses fields 2 to 5 for x, y, value and
     * colour. An animation uses fields 2 to 10 for frame count, frame size, style, draw and clip
     * positions, and layout.
     */
    private int[][] effectSlots = null;
    private static final int EFFECT_SLOTS = 3;
    private static final int EFFECT_FIELDS = 12;
    private Image skillImage = null;
    private static final int EFFECT_NONE = 0;
    private static final int EFFECT_NUMBER = 1;
    private static final int EFFECT_ANIMATION = 2;
    private static final int FX_TYPE = 0;
    private static final int FX_TICK = 1;
    private static final int FX_FRAMES = 2;
    private static final int FX_FRAME_WIDTH = 3;
    private static final int FX_FRAME_HEIGHT = 4;
    private static final int FX_STYLE = 5;
    private static final int FX_TEXT_X = 2;
    private static final int FX_TEXT_Y = 3;
    private static final int FX_TEXT_VALUE = 4;
    private static final int FX_TEXT_COLOR = 5;
    private static final int FX_DRAW_X = 6;
    private static final int FX_DRAW_Y = 7;
    private static final int FX_CLIP_X = 8;
    private static final int FX_CLIP_Y = 9;
    private static final int FX_LAYOUT = 10;
    /**
     * Current modal overlay, 0 for none. waitForInput sets it and spins until handleKeyCode,
     * running on the key thread, clears it. drawOverlay draws whichever view it names.
     */
    private int menuMode = 0;
    private static final int VIEW_STATUS = 1;
    private static final int VIEW_EQUIP = 2;
    private static final int VIEW_SPELLS = 3;
    private static final int VIEW_ITEMS = 4;
    private static final int VIEW_BATTLE_STATUS = 5;
    private static final int VIEW_SPLASH_FIRST = 6;
    private static final int VIEW_SPLASH_SECOND = 7;
    private static final int VIEW_SPLASH_THIRD = 8;
    private static final int VIEW_BLANK = 9;
    /**
     * In list views this is the highlighted row, or -1 after back. In the status and equip views
     * handleKeyCode stores the raw key code here instead, which is how showGameMenu learns which
     * key closed the view.
     */
    private int menuCursor = 0;
    /**
     * Row count for the list views. The item callers set it before waitForInput, and the spell
     * view sets it from the player's spell count while painting.
     */
    private int menuCount = 0;
    /**
     * Rows shown by VIEW_ITEMS as item id and count. It is either the inventory array itself or a
     * shop list whose counts are -1, which hides the count column.
     */
    private byte[][] shopItems = null;
    /**
     * Full-screen splash image drawn by the splash views. It is dropped once startup is done.
     */
    private Image fullImage = null;
    private static final int CALC_MAX_HP = 1;
    private static final int CALC_MAX_MP = 2;
    private static final int CALC_ATTACK = 3;
    private static final int CALC_DEFENSE = 4;
    private static final int CALC_HIT_DAMAGE = 17;
    private static final int CALC_SPELL_DAMAGE = 18;
    private static final int CALC_EXP_REWARD = 33;
    private static final int CALC_GOLD_REWARD = 34;
    private static final int CALC_EXP_NEEDED = 50;
    private static final int CALC_LEVEL_UP = 83;
    /**
     * Five script counters, changed by ops 32, 33 and 36 and tested by ops 34, 35 and 46.
     */
    private int[] scriptVars = null;
    private static final int VAR_COUNT = 5;
    private static final int EVENT_COUNT = 10;
    private static final int EVENT_FIELDS = 5;
    /**
     * Ten script-set event slots, each holding: script to open, type, map id (255 matches any
     * map), and two arguments. The arguments are a grid x and y for type 1, or an actor group and
     * index for type 2. Static and saved with the game, the slots are disabled only by op 45 or a
     * full reset.
     */
    private static int[][] eventTable = null;
    private static final int EVENT_SCRIPT = 0;
    private static final int EVENT_TYPE = 1;
    private static final int EVENT_MAP = 2;
    private static final int EVENT_ARG1 = 3;
    private static final int EVENT_ARG2 = 4;
    /**
     * Colour choices for op 42.
     */
    private static final int FADE_BLACK = 0;
    private static final int FADE_WHITE = 1;
    private static final int FADE_GREEN = 2;
    /**
     * Id of the loaded map. It is compared with eventTable map ids and saved with the game.
     */
    public byte mapId = 0;
    /**
     * Fade overlay. The top byte holds the fade level and the low 24 bits the RGB colour; 0 means
     * no fade.
     */
    private int fadeColor = 0;
    private static final int FADE_CLEAR = 0;
    /**
     * True while the current battle was started by touching an NPC. exitBattle then removes NPC
     * number battleNpcIndex from the map.
     */
    private boolean npcBattle = false;
    private int battleNpcIndex = 0;
    /**
     * Music setting. It is static, so toggleMusic reads the same value from the title menu and the
     * system menu.
     */
    static boolean musicOn = true;
    private static final int MUSIC_MENU = 0;
    private static final int MUSIC_GAME = 1;
    /**
     * Help lines shown by showList from the main menu and from the system menu.
     */
    private static final String[] helpText = {"游戏描述：", "国产情景类游戏不灭的", "神话《仙剑奇侠传》，", "惊现手机平台，让你重",
            "温当年的感动和激情。", " ", "游戏规则：", "根据剧情，完成任务，", "战胜怪物。", " ", "操作指南：", "向右上移动     3/上",
            "向左上移动     1/左", "向左下移动     7/下", "向右下移动     9/右", "菜单/确认    5 /中键", "上移菜单选择    2/上",
            "下移菜单选择    8/下", "返回/退出      C键     ", "对话/调查： *键", " ", "仙剑奇侠传", "player2000，小明修改",
            "更多游戏请访问", "games.example", "但是游戏中需要CMWAP", "联网下载资源包", "您可能因上网而产生", "少量的流量费", "流量费参考：",
            "未包月情况下0.03元/K", " ", "每个场景包大约10-15K", "每下载一个大约是0.3元", "游戏共16个资源包", "最后我们祝您玩的愉快！",
            "仙剑奇侠传 - 修改版"};
    /**
     * Set by KEY_POUND. onCheatKey then acts on the next different key and clears it.
     */
    private boolean cheatArmed = false;

    /**
     * Every field is set again here before the setup work. The engine is created first because the
     * image loads below go through it, and the frame thread is started last so it finds all tables
     * allocated. sceneMode starts at SCENE_LOADING, so the first frame runs loadGameAssets.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        this.engine = null;
        this.gameThread = null;
        this.frameElapsed = 0L;
        this.fpsCounter = 0;
        this.lastSecond = 0L;
        this.titleImage = null;
        this.titleBottomImage = null;
        this.triggerTable = null;
        this.triggerCount = 0;
        // Exits start open, unlike the field default.
        this.freeMode = true;
        this.exitMessage = "";
        this.bgTiles = null;
        this.bgBuffer = null;
        this.cameraBounds = new int[4];
        this.bgColor = 0;
        this.mapImages = null;
        this.npcCount = 0;
        this.itemPickupCount = 0;
        this.itemPickups = null;
        this.mapObjects = null;
        this.mapObjectCount = 0;
        this.walkMask = null;
        this.scriptStream = null;
        this.savedScriptStream = null;
        // Starts true so the first spin-wait in runScript, saveGame or loadGame can pass.
        this.inputLocked = true;
        this.autoTrigger = true;
        this.selectedActor = 0;
        this.selectedEnemy = 0;
        this.focus = new int[2];
        this.gold = 0;
        this.inventory = null;
        this.inventoryCount = 0;
        this.scheduledEvents = null;
        this.scheduledCount = 0;
        this.commandPanel = null;
        this.cursorIcon = null;
        this.commandIndex = 0;
        // Starts true, so losing an NPC battle before any op 26 has run ends the game.
        this.lossEndsGame = true;
        this.battleCommand = 0;
        this.effectSlots = null;
        this.skillImage = null;
        this.menuMode = 0;
        this.menuCursor = 0;
        this.menuCount = 0;
        this.shopItems = null;
        this.fullImage = null;
        this.scriptVars = null;
        this.mapId = 0;
        this.fadeColor = 0;
        this.npcBattle = false;
        this.battleNpcIndex = 0;
        this.cheatArmed = false;
        this.engine = new GameScreen(this);
        // Six variant groups of 110 tile images, matching the usedTiles bookkeeping in loadMap.
        this.mapImages = new Image[6][TILES_PER_GROUP];
        this.bgTiles = new Image[2];
        spriteImages = new Image[2][SPRITE_IMAGES];
        actors = new Sprite[3][];
        actors[GROUP_PLAYER] = new Sprite[MAX_PLAYERS];
        actors[GROUP_ENEMY] = new Sprite[MAX_ENEMIES];
        actors[GROUP_NPC] = new Sprite[MAX_NPCS];
        this.scheduledEvents = new int[MAX_TASKS][TASK_FIELDS];
        this.scheduledCount = 0;
        this.effectSlots = new int[EFFECT_SLOTS][EFFECT_FIELDS];
        eventTable = new int[EVENT_COUNT][EVENT_FIELDS];
        this.mapObjects = new int[MAX_MAP_OBJECTS][4];
        this.inventory = new byte[MAX_INVENTORY][INVENTORY_FIELDS];
        this.scriptVars = new int[VAR_COUNT];
        // The command panel and cursor icon are loaded once and kept for every battle.
        this.commandPanel = this.engine.loadFramedImage(RES_UI, 1);
        this.cursorIcon = this.engine.loadFramedImage(RES_UI, 2);
        // One tile larger than the screen in each direction, e.g. 288 by 344 for a 240 by 320
        // screen.
        this.bgBuffer = Image.createImage(this.screenWidth + TILE_WIDTH, this.screenHeight + TILE_HEIGHT);
        this.storedStats = new int[STORE_SLOTS][STAT_COUNT];
        this.storedSpells = new byte[STORE_SLOTS][];
        sceneMode = SCENE_LOADING;
        // Starts the frame loop in run; from here on all game logic runs on that thread.
        new Thread(this).start();
    }

    /**
     * Spins without sleeping, checking the clock on every pass, and runs one frame once at least
     * frameInterval ms have passed. Frames are counted per wall-clock second: the first frame of a
     * new second stores the previous count in lastFps and restarts the count at 1. For example, 48
     * frames in one second leave lastFps at 48.
     */
    public void run() {
        while (running) {
            currentTime = System.currentTimeMillis();
            this.frameElapsed = currentTime - lastFrameTime;
            if (this.frameElapsed >= frameInterval) {
                lastFrameTime = currentTime;
                updateFrame();
                if (this.lastSecond != System.currentTimeMillis() / 1000L) {
                    this.lastSecond = System.currentTimeMillis() / 1000L;
                    lastFps = this.fpsCounter;
                    this.fpsCounter = 1;
                } else {
                    this.fpsCounter += 1;
                }
            }
        }
    }

    /**
     * Draws the scene only while inputLocked allows it. Effects, the modal overlay and the
     * engine's own layer are always drawn, so menus, dialogs and damage numbers stay visible while
     * the game thread is busy.
     */
    public void paint(Graphics graphics) {
        graphics.setFont(this.engine.font);
        if (this.inputLocked) {
            // The field draws ground, map layers and depth-sorted actors. Battle draws ground and
            // layers without the map's actors and then places the fighters at fixed screen spots
            // through drawBattleStage. Other scenes draw nothing here.
            switch (sceneMode & 0xF000) {
                case SCENE_FIELD:
                    drawTiles(graphics);
                    drawMapLayer(graphics, true);
                    // Soft key labels are set here only in free play with no menu open, so menus
                    // and dialogs keep their own labels.
                    if (this.engine.menuState == 0 && this.menuMode == 0 && this.gameState == STATE_FREE) {
                        this.engine.setSoftKeys("退出", "菜单");
                    }
                    break;
                case SCENE_BATTLE:
                    drawTiles(graphics);
                    drawMapLayer(graphics, false);
                    drawBattleStage(graphics);
                    // Low byte 0 is the command phase, where the left soft key leaves the game. In
                    // the target phase the left soft key goes back to choosing a command.
                    if ((sceneMode & 0xFF) == 0) {
                        this.engine.setSoftKeys("退出", "选择");
                    } else {
                        this.engine.setSoftKeys("返回", "选择");
                    }
                    break;
                default:
                    break;
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // The fade level sits in the top byte. For example, fadeColor 0x0E000000 gives level
            // 14, painted as dithered opaque black over the whole screen.
            int alphaLevel = this.fadeColor >> 24 & 0xFF;
            if (alphaLevel > 0) {
                int fadeRgb = this.fadeColor & 0xFFFFFF | 0xFF000000;
                this.engine.fillDithered(graphics, 0, 0, this.screenWidth, this.screenHeight, fadeRgb, alphaLevel);
            }
        }
        // Resets the clip, because scene drawing leaves clips set around actors and effect frames.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        drawEffects(graphics);
        drawOverlay(graphics);
        this.engine.paint(graphics);
    }

    /**
     * Runs on the key event thread. The engine sees the key first. handleKeyCode then updates
     * menuMode and menuCursor, which is how a game thread blocked in waitForInput learns of the
     * key.
     */
    protected void onKeyDown(int keyCode) {
        this.engine.handleKey(keyCode);
        handleKeyCode(keyCode);
    }

    /**
     * Clearing the engine's last key stops field movement when the key is released. While a key is
     * held, handleFieldInput reads the same code every frame and steps once per frame.
     */
    protected void onKeyUp(int keyCode) {
        this.engine.lastKeyCode = 0;
    }

    /**
     * While a script runs, only the camera and the interpreter advance. Walk tasks, NPCs and exits
     * wait until the script yields with STATE_WAIT_MOVES or ends. In the field a pending event is
     * checked before exits, so an event placed on an exit cell opens its script first.
     */
    protected void updateFrame() {
        if (this.gameState == STATE_SCRIPT) {
            centerCamera();
            runScript();
        } else {
            switch (sceneMode & 0xF000) {
                case SCENE_FIELD: {
                    int e1 = findTriggeredEvent();
                    if (e1 >= 0) {
                        openScript(e1);
                    } else {
                        checkTriggers();
                    }
                    updateMoves();
                    checkNpcInteract();
                    pickupItems();
                    centerCamera();
                    break;
                }
                case SCENE_BATTLE:
                    onBattleEnd();
                    break;
                case SCENE_MAIN_MENU:
                    showMainMenu();
                    break;
                case SCENE_LOADING:
                    loadGameAssets();
                    break;
                default:
                    break;
            }
            // Input is read only outside the enemy turn, since any non-zero turn bits skip it. In
            // the field those bits are always 0, because SCENE_FIELD is assigned whole.
            if (this.autoTrigger && (sceneMode & 0xF00) == 0) {
                updateInput();
            }
        }
        // serviceRepaints blocks until paint has run, so every update is drawn before the next one
        // begins and frameCounter counts painted frames.
        repaint();
        serviceRepaints();
        ++frameCounter;
    }

    /**
     * Cheat keys are checked before the scene handlers, so a bank switch can replace the scene
     * before any movement is applied.
     */
    protected void updateInput() {
        onCheatKey(this.engine.lastKeyCode);
        // A bank switch has emptied the party and opened script 101, which runs on the next frame.
        if (this.gameState == STATE_SCRIPT) {
            return;
        }
        switch (sceneMode & 0xF000) {
            case SCENE_FIELD:
                // Field input is taken only in free play. While a script's blocking tasks are
                // being awaited, the party cannot be moved.
                if (this.gameState == STATE_FREE) {
                    handleFieldInput();
                }
                break;
            case SCENE_BATTLE:
                handleBattleMove();
                break;
            default:
                break;
        }
    }

    /**
     * Runs one enemy's action against the first living party member. The enemy casts only when it
     * knows spells and frameCounter is even, choosing spell frameCounter mod spellCount; for
     * example, frameCounter 14 with 3 spells picks slot 2. When performSkill reports too little
     * MP, the enemy attacks instead. advanceTurn then moves on to the next actor.
     */
    protected void runBattleTurn() {
        if ((sceneMode & 0xF000) != SCENE_BATTLE) {
            return;
        }
        // The target is the first party member still standing, so enemies always strike the
        // lowest-indexed one.
        for (int i = 0; i < actorCounts[GROUP_PLAYER]; i++) {
            if (actors[GROUP_PLAYER][i].status != ACTOR_DEAD) {
                this.selectedActor = i;
                break;
            }
        }
        Sprite enemy = actors[GROUP_ENEMY][this.selectedEnemy];
        if (enemy.spellCount <= 0 || frameCounter % 2 != 0) {
            this.battleCommand = ACTION_ATTACK;
            performAttack(false);
        } else {
            this.battleCommand = ACTION_SPELL;
            int idx = frameCounter % enemy.spellCount;
            this.battleCommand |= enemy.spells[idx];
            if (performSkill(false) == 1) {
                this.battleCommand = ACTION_ATTACK;
                performAttack(false);
            }
        }
        advanceTurn();
    }

    /**
     * Returns 2 when no party member is alive, 1 when no enemy is alive, and 0 otherwise. The
     * party is checked first, so a battle where both sides fall counts as a loss, and so does an
     * empty party.
     */
    protected int battleResult() {
        int i;
        for (i = 0; i < actorCounts[GROUP_PLAYER]; i++) {
            if (actors[GROUP_PLAYER][i].status != ACTOR_DEAD) {
                break;
            }
        }
        if (i == actorCounts[GROUP_PLAYER]) {
            return 2;
        }
        int j;
        for (j = 0; j < actorCounts[GROUP_ENEMY]; j++) {
            if (actors[GROUP_ENEMY][j].status != ACTOR_DEAD) {
                break;
            }
        }
        return j == actorCounts[GROUP_ENEMY] ? 1 : 0;
    }

    /**
     * Scans the ten slots in order and returns the script number of the first one that fires, or
     * -1. Firing does not clear a slot. Its script must clear it with op 45, or it fires again on
     * the next free frame while its condition holds.
     */
    protected int findTriggeredEvent() {
        if (this.selectedActor >= actorCounts[GROUP_PLAYER]) {
            return -1;
        }
        Sprite player = actors[GROUP_PLAYER][this.selectedActor];
        for (int i = 0; i < 10; i++) {
            int[] event = eventTable[i];
            // 255 matches on every map
            if (event[2] != 255 && this.mapId != event[2]) {
                continue;
            }
            switch (event[1]) {
                case EVENT_AT_POSITION:
                    // Type 1 needs an exact grid match.
                    if (player.position[0] == event[3] && player.position[1] == event[4]) {
                        return event[0];
                    }
                    break;
                // Type 2 fires within one cell on both axes, diagonals and the same cell included;
                // for example, a player at (5, 7) triggers for an actor at (6, 6).
                case EVENT_NEAR_ACTOR: {
                    Sprite other = actors[event[3]][event[4]];
                    int dx = Math.abs(player.position[0] - other.position[0]);
                    int dy = Math.abs(player.position[1] - other.position[1]);
                    if (dx <= 1 && dy <= 1) {
                        return event[0];
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Runs on the first frame. It shows three splash images, each painted once by waitForInput
     * (which returns at once for splash views), with short sleeps between them, then a blank
     * screen and the title. Setting SCENE_MAIN_MENU at the end hands the next frame to
     * showMainMenu.
     */
    protected void loadGameAssets() {
        this.fullImage = this.engine.loadImage(RES_UI, 5);
        waitForInput(VIEW_SPLASH_FIRST);
        GameScreen.sleepMillis(10);
        this.fullImage = this.engine.loadImage(RES_UI, 6);
        waitForInput(VIEW_SPLASH_SECOND);
        GameScreen.sleepMillis(10);
        this.fullImage = this.engine.loadImage(RES_UI, 7);
        waitForInput(VIEW_SPLASH_SECOND);
        this.fullImage = null;
        // The splash image is dropped before collecting, so its memory can be reclaimed before the
        // title images load.
        System.gc();
        GameScreen.sleepMillis(1100);
        waitForInput(VIEW_BLANK);
        this.engine.showLoading(" 正在装载游戏...");
        this.titleImage = this.engine.loadImage(RES_UI, 3);
        this.titleBottomImage = this.engine.loadImage(RES_UI, 4);
        this.engine.showTitleScreen(this.titleImage, this.titleBottomImage);
        sceneMode = SCENE_MAIN_MENU;
    }

    /**
     * Blocks the game thread in the title menu until a choice leaves it. Before showing it, the
     * method resets party counts, camera, tasks, fade and exit state, so returning from a finished
     * game starts clean. The title images are reloaded if a new game released them.
     */
    protected void showMainMenu() {
        if (this.titleImage == null) {
            this.titleImage = this.engine.loadImage(RES_UI, 3);
            this.titleBottomImage = this.engine.loadImage(RES_UI, 4);
        }
        if (musicOn) {
            this.engine.playMidi(0);
        }
        String[] labels = {"新的历程", "旧的回忆", "游戏帮助", "声音设置", "退出游戏"};
        this.freeMode = true;
        this.triggerCount = 0;
        this.triggerTable = null;
        this.fadeColor = 0;
        this.selectedActor = 0;
        this.selectedEnemy = 0;
        this.scheduledCount = 0;
        this.gameState = STATE_FREE;
        this.cameraX = 0;
        this.cameraY = 0;
        actorCounts[GROUP_PLAYER] = 0;
        actorCounts[GROUP_ENEMY] = 0;
        actorCounts[GROUP_NPC] = 0;
        this.focus[0] = 0;
        this.focus[1] = 0;
        while (true) {
            switch (this.engine.showImageMenu(labels, this.titleImage, this.titleBottomImage)) {
                case 0:
                    this.titleImage = null;
                    this.titleBottomImage = null;
                    System.gc();
                    GameScreen.currentBank = 0;
                    // Opens script 0 and returns; the next frame sees STATE_SCRIPT and starts
                    // interpreting it. currentBank is set to 0 before the script opens.
                    openScript(0);
                    return;
                case 1:
                    // loadGame returns 0 only after restoring a game, and only then does the menu
                    // close. -1 and 1 show a message and the menu comes back.
                    switch (loadGame()) {
                        case -1:
                            this.engine.showMessage("读进度失败!");
                            break;
                        case 1:
                            this.engine.showMessage("存档为空.");
                            break;
                        default:
                            return;
                    }
                    break;
                case 2:
                    this.engine.showList(helpText);
                    break;
                case 3:
                    toggleMusic();
                    break;
                case 4:
                    GameMIDlet.quit();
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Shows a one-line toggle menu in a loop. Each selection flips musicOn and rebuilds the label,
     * and cancel ends the loop. Afterwards music is stopped if it is off, or started only if it
     * was off before: tune 0 on the title, tune 1 elsewhere.
     */
    protected void toggleMusic() {
        boolean oldMusic = musicOn;
        while (true) {
            String[] labels = new String[1];
            if (musicOn) {
                labels[0] = "音乐开关: 开启";
            } else {
                labels[0] = "音乐开关: 关闭";
            }
            // closeOnSelect is set only around this one menu call and reset right after it.
            this.engine.closeOnSelect = true;
            int choice = this.engine.showMenu(labels, this.screenWidth / 8, this.screenHeight / 2, this.screenWidth * 3 / 4, this.engine.lineHeight + 16);
            this.engine.closeOnSelect = false;
            if (choice == -1) {
                break;
            }
            musicOn = !musicOn;
        }
        if (!musicOn) {
            this.engine.stopMidi();
        } else if (!oldMusic) {
            if ((sceneMode & 0xFF00) == SCENE_MAIN_MENU) {
                this.engine.playMidi(0);
            } else {
                this.engine.playMidi(1);
            }
        }
    }

    /**
     * Called on each battle frame. On the enemy turn it first runs one enemy action, then checks
     * whether either side is wiped out. On victory it shares out experience, gold and drops and
     * heals the party. On either outcome it leaves the battle and, for a scripted battle, returns
     * control to the script.
     */
    protected void onBattleEnd() {
        if ((sceneMode & 0xF00) == TURN_ENEMY) {
            runBattleTurn();
        }
        switch (battleResult()) {
            case 1: {
                // Each enemy yields body / 5 experience, and every party member receives the full
                // sum; for example, enemies with body 30 and 12 give 6 + 2 = 8 each.
                int exp = 0;
                for (int i = 0; i < actorCounts[GROUP_ENEMY]; i++) {
                    exp += calcEffect(CALC_EXP_REWARD, actors[GROUP_ENEMY][i], null, 0);
                }
                this.engine.showAlert(new StringBuffer().append("战斗胜利 每人获得").append(exp).append("经验值").toString());
                for (int i = 0; i < actorCounts[GROUP_PLAYER]; i++) {
                    // state[12] is experience and state[13] the level.
                    actors[GROUP_PLAYER][i].state[12] += exp;
                    // At most one level can be gained per battle. Level n needs 8 + 7n experience
                    // (level 3 needs 29). On reaching it the level rises, stats grow, leftover
                    // experience is dropped, and HP and MP refill to the new maxima.
                    if (actors[GROUP_PLAYER][i].state[12] >= calcEffect(CALC_EXP_NEEDED, null, null, actors[GROUP_PLAYER][i].state[13])) {
                        ++actors[GROUP_PLAYER][i].state[13];
                        calcEffect(CALC_LEVEL_UP, actors[GROUP_PLAYER][i], null, 0);
                        this.engine.showAlert(new StringBuffer().append(actors[GROUP_PLAYER][i].label).append(" 升级到 ").append(actors[GROUP_PLAYER][i].state[13]).toString());
                        actors[GROUP_PLAYER][i].state[12] = 0;
                        initActorStats(0, i);
                    }
                }
                int gainedGold = 0;
                String lootLine = "";
                boolean hadItem = false;
                for (int i = 0; i < actorCounts[GROUP_ENEMY]; i++) {
                    // Gold is body / 2 per enemy; body 30 gives 15. calcEffect turns any result of
                    // 0 or less into 1 to 3, so every enemy pays something.
                    gainedGold += calcEffect(CALC_GOLD_REWARD, actors[GROUP_ENEMY][i], null, 0);
                }
                this.engine.showAlert(new StringBuffer().append("获得金钱 ").append(gainedGold).toString());
                lootLine = " 获得物品:    ";
                for (int i = 0; i < actorCounts[GROUP_ENEMY]; i++) {
                    // state[11] holds the enemy's drop item id, negative for none.
                    if (actors[GROUP_ENEMY][i].state[11] >= 0) {
                        addItem(actors[GROUP_ENEMY][i].state[11], 1);
                        lootLine = new StringBuffer().append(lootLine).append(this.engine.readStringAt(TABLE_ITEM_NAMES, actors[GROUP_ENEMY][i].state[11])).append("  ").toString();
                        hadItem = true;
                    }
                }
                if (!hadItem) {
                    lootLine = new StringBuffer().append(lootLine).append("无").toString();
                }
                this.engine.showAlert(lootLine);
                this.gold += gainedGold;
                // After a win every party member recovers a tenth of max HP and MP, capped at the
                // maxima; max HP 48 gives +4.
                for (int i = 0; i < actorCounts[GROUP_PLAYER]; i++) {
                    Sprite player = actors[GROUP_PLAYER][i];
                    int hpGain = player.state[3] / 10;
                    int mpGain = player.state[5] / 10;
                    player.state[2] += hpGain;
                    player.state[4] += mpGain;
                    if (player.state[2] > player.state[3]) {
                        player.state[2] = player.state[3];
                    }
                    if (player.state[4] > player.state[5]) {
                        player.state[4] = player.state[5];
                    }
                }
                exitBattle();
                if (this.gameState == STATE_BATTLE_SCRIPT) {
                    this.gameState = STATE_SCRIPT;
                }
                break;
            }
            case 2: {
                // exitBattle revives everyone, so after a loss that does not end the game the
                // party continues, with the fallen at 1 HP.
                exitBattle();
                // When lossEndsGame is set, losing ends the game. Otherwise play continues and a
                // scripted battle resumes its script.
                if (this.lossEndsGame) {
                    this.engine.showAlert("战斗失败,重新开始游戏");
                    endGame();
                    break;
                }
                if (this.gameState == STATE_BATTLE_SCRIPT) {
                    this.gameState = STATE_SCRIPT;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves the controlled player one step for the key held this frame, and undoes the step when
     * canMoveTo refuses it. Screen centre and grid cell are saved and restored together so the two
     * stay consistent. -7 opens the game menu and KEY_BACK asks to quit. Any other key does
     * nothing.
     */
    protected void handleFieldInput() {
        if (actorCounts[GROUP_PLAYER] < 1) {
            return;
        }
        Sprite player = actors[GROUP_PLAYER][this.selectedActor];
        int[] savedPos = new int[2];
        int[] savedGrid = new int[2];
        System.arraycopy(player.center, 0, savedPos, 0, 2);
        System.arraycopy(player.position, 0, savedGrid, 0, 2);
        switch (this.engine.lastKeyCode) {
            case -7:
                showGameMenu();
                return;
            case KEY_BACK:
                confirmExit();
                return;
            // Each move has a navigation key code and a digit key: 57, 49, 55 and 51 are the
            // standard MIDP codes for the keys 9, 1, 7 and 3.
            case -4:
            case 57:
                player.move(3);
                break;
            case -3:
            case 49:
                player.move(0);
                break;
            case -2:
            case 55:
                player.move(1);
                break;
            case -1:
            case 51:
                player.move(2);
                break;
            default:
                return;
        }
        if (!canMoveTo(player.position, GROUP_PLAYER, this.selectedActor)) {
            System.arraycopy(savedPos, 0, player.center, 0, 2);
            System.arraycopy(savedGrid, 0, player.position, 0, 2);
        }
    }

    /**
     * Field menu loop on the game thread, closed by cancel or by the last entry. The gold line is
     * rebuilt on each pass because purchases and sales in the submenus change it. Load, new game
     * and quit return at once because they replace the game state under the menu.
     */
    protected void showGameMenu() {
        String[] labels = {"状态", "法术", "物品", "系统", "返回"};
        while (true) {
            this.engine.messageText = new StringBuffer().append("金钱 ").append(this.gold).toString();
            int choice = this.engine.showMenu(labels, 0, 0, 48, (this.engine.lineHeight + 8) * labels.length);
            if (choice == -1 || choice == 4) {
                return;
            }
            switch (choice) {
                case 0: {
                    // Status pages. waitForInput returns the key that closed the view
                    // (handleKeyCode stores it in menuCursor): left and right switch between stats
                    // and equipment, up and down cycle party members, and -8 or -7 leave.
                    // selectedActor is borrowed for display and then restored.
                    int key = 0;
                    int savedActor = this.selectedActor;
                    boolean side = true;
                    while (key != -8 && key != -7) {
                        key = side ? waitForInput(VIEW_STATUS) : waitForInput(VIEW_EQUIP);
                        switch (key) {
                            case -4:
                            case -3:
                                side = !side;
                                break;
                            case -2:
                            case -1:
                                ++this.selectedActor;
                                if (this.selectedActor >= actorCounts[0]) {
                                    this.selectedActor = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    this.selectedActor = savedActor;
                    break;
                }
                case 1: {
                    String[] names = new String[actorCounts[0]];
                    int savedActor = this.selectedActor;
                    for (int i = 0; i < actorCounts[GROUP_PLAYER]; i++) {
                        names[i] = actors[GROUP_PLAYER][i].label;
                    }
                    // Picking a member selects it for the moment, because VIEW_SPELLS draws the
                    // spells of the party member at selectedActor.
                    int pick = this.engine.showMenu(names, this.screenWidth / 16, this.screenHeight / 16, this.screenWidth / 2, 12 + (this.engine.lineHeight + 8) * names.length);
                    if (pick >= 0) {
                        this.selectedActor = pick;
                        if (actors[GROUP_PLAYER][pick].spellCount <= 0) {
                            this.engine.showAlert(new StringBuffer().append(actors[0][pick].label).append("未学任何法术").toString());
                        } else {
                            waitForInput(VIEW_SPELLS);
                        }
                    }
                    this.selectedActor = savedActor;
                    break;
                }
                case 2: {
                    useItemMenu();
                    break;
                }
                case 3: {
                    String[] sysLabels = {"存储进度", "读取进度", "新游戏", "离开游戏", "游戏帮助", "声音设置"};
                    int sysChoice = this.engine.showMenu(sysLabels, 0, 0, this.screenWidth / 2, (this.engine.lineHeight + 5) * sysLabels.length);
                    if (sysChoice == -1 || sysChoice == 6) {
                        break;
                    }
                    switch (sysChoice) {
                        case 0: {
                            if (!this.engine.showConfirm("是否存储当前进度?  ")) break;
                            this.engine.showLoading("正在存储...");
                            // Passing -1 marks a menu save. loadGame then reloads the saved map
                            // instead of starting script 101.
                            switch (saveGame(-1)) {
                                case -1: {
                                    this.engine.showMessage("存储失败!");
                                    break;
                                }
                                case 0: {
                                    this.engine.showMessage("存储成功!");
                                    break;
                                }
                                case 1: {
                                    this.engine.showMessage("空间已经满!");
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 1: {
                            if (!this.engine.showConfirm("是否读取以前进度?  ")) break;
                            int loadResult = loadGame();
                            if (loadResult == 0) {
                                return;
                            }
                            switch (loadResult) {
                                case -1: {
                                    this.engine.showMessage("读进度失败!");
                                    break;
                                }
                                case 1: {
                                    this.engine.showMessage("存档为空.");
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 2: {
                            if (!this.engine.showConfirm("是否开始新游戏?  ")) break;
                            endGame();
                            // A new game from this menu first resets everything through endGame,
                            // then opens script 0.
                            openScript(0);
                            return;
                        }
                        case 3: {
                            if (!this.engine.showConfirm("是否离开游戏?  ")) break;
                            endGame();
                            return;
                        }
                        case 4: {
                            this.engine.showList(helpText);
                            break;
                        }
                        case 5: {
                            toggleMusic();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Returns true only when the player confirmed twice and endGame has reset play to the title.
     * Callers treat false as carrying on.
     */
    protected boolean confirmExit() {
        String[] labels = {"返回游戏", "退出游戏"};
        // Takes the cancel key from this menu, so only a choice closes it. Any choice but the
        // second counts as "return to game".
        this.engine.noCancel = true;
        switch (this.engine.showMenu(labels, this.screenWidth / 16, this.screenHeight / 16, this.screenWidth / 2, 8 + (this.engine.lineHeight + 8) * labels.length)) {
            case 1: {
                if (this.engine.showConfirm("是否确定退出游戏?  ")) {
                    endGame();
                    return true;
                }
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * First asks whether to use or equip, then loops over the inventory view and a party-member
     * picker until the item view is backed out or the inventory is empty. Only living members are
     * offered; partyIdx maps each picked row back to the real party index. Each use or equip goes
     * through applyItemEffect, which consumes one of the item.
     */
    protected void useItemMenu() {
        String[] labels = {"使用", "装备"};
        int choice = this.engine.showMenu(labels, this.screenWidth / 4, this.screenHeight / 4, 48, 12 + this.engine.lineHeight * 2);
        if (choice == -1) {
            return;
        }
        int count = 0;
        // partyIdx is sized for the whole party, but only its first count entries, the living
        // members, are filled.
        int[] partyIdx = new int[actorCounts[GROUP_PLAYER]];
        for (int i = 0; i < actorCounts[GROUP_PLAYER]; i++) {
            if (actors[GROUP_PLAYER][i].status == ACTOR_DEAD) continue;
            partyIdx[count++] = i;
        }
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = actors[GROUP_PLAYER][partyIdx[i]].label;
        }
        while (true) {
            if (this.inventoryCount <= 0) {
                this.engine.showAlert("现在还没有物品");
                return;
            }
            // The view shows the live inventory array, so each consumption shows up in counts and
            // order on the next pass.
            this.shopItems = this.inventory;
            this.menuCount = this.inventoryCount;
            int itemSlot = waitForInput(VIEW_ITEMS);
            this.shopItems = null;
            if (itemSlot == -1) {
                return;
            }
            int pick = this.engine.showMenu(names, 16, 16, this.screenWidth / 2, 8 + names.length * (this.engine.lineHeight + 8));
            if (pick == -1) continue;
            int actorIdx = partyIdx[pick];
            // Boost items change stats without a message. Restore items report the amounts from
            // record fields 2 and 3.
            int[] info = this.engine.readIntArray(TABLE_ITEMS, this.inventory[itemSlot][0], 8, 2);
            int kind = info[0];
            if (choice == 0) {
                switch (kind) {
                    case ITEM_RESTORE: {
                        applyItemEffect(actorIdx, this.inventory[itemSlot][0]);
                        this.engine.showAlert(new StringBuffer().append("体力增加").append(info[2]).append(" 魔法增加").append(info[3]).toString());
                        break;
                    }
                    case ITEM_BOOST: {
                        applyItemEffect(actorIdx, this.inventory[itemSlot][0]);
                        break;
                    }
                    default: {
                        this.engine.showAlert("该物品不能使用");
                    }
                }
                continue;
            }
            // Only kinds 14 to 17, the equipment slots, can be equipped; any other kind is
            // refused.
            if (kind >= ITEM_HEAD && kind <= ITEM_ACCESSORY) {
                this.engine.showAlert("装备成功");
                applyItemEffect(actorIdx, this.inventory[itemSlot][0]);
                continue;
            }
            this.engine.showAlert("该物品不能装备");
        }
    }

    /**
     * Reads one key per frame on the party's turn. In the command phase the arrow keys pick a
     * command and -7 carries it out. In the target phase the left and right keys move between
     * living enemies, -7 acts, and KEY_BACK returns to the command phase.
     */
    protected void handleBattleMove() {
        switch (sceneMode & 0xFF) {
            case PHASE_COMMAND: {
                switch (this.engine.lastKeyCode) {
                    case -7: {
                        switch (this.commandIndex) {
                            case CMD_ATTACK: {
                                // Switches to the target phase while keeping the scene and turn
                                // bits, and aims at the first living enemy.
                                sceneMode &= 0xFF00;
                                sceneMode |= PHASE_TARGET;
                                for (int i = 0; i < actorCounts[GROUP_ENEMY]; i++) {
                                    if (actors[GROUP_ENEMY][i].status != ACTOR_DEAD) {
                                        this.selectedEnemy = i;
                                        break;
                                    }
                                }
                                this.battleCommand = ACTION_ATTACK;
                                break;
                            }
                            case CMD_SPELL: {
                                if (actors[0][this.selectedActor].spellCount <= 0) {
                                    this.engine.showAlert(new StringBuffer().append(actors[0][this.selectedActor].label).append("还未学任何法术").toString());
                                    break;
                                }
                                // waitForInput returns the chosen row of the spell list, or -1
                                // when backed out.
                                int spellSlot = waitForInput(VIEW_SPELLS);
                                if (spellSlot == -1) break;
                                byte skillById = actors[GROUP_PLAYER][this.selectedActor].spells[spellSlot];
                                sceneMode &= 0xFF00;
                                sceneMode |= PHASE_TARGET;
                                for (int i = 0; i < actorCounts[GROUP_ENEMY]; i++) {
                                    if (actors[GROUP_ENEMY][i].status != ACTOR_DEAD) {
                                        this.selectedEnemy = i;
                                        break;
                                    }
                                }
                                this.battleCommand = ACTION_SPELL | skillById;
                                break;
                            }
                            // The second option passes the turn in scripted battles but flees NPC
                            // battles. Fleeing goes through exitBattle, which also removes the NPC
                            // from the map.
                            case CMD_OTHER: {
                                String[] opts;
                                if (!this.npcBattle) {
                                    opts = new String[]{"状态", "待命"};
                                } else {
                                    opts = new String[]{"状态", "逃跑"};
                                }
                                switch (this.engine.showMenu(opts, this.screenWidth / 64, this.screenHeight / 32, this.screenWidth / 3, this.screenHeight / 2)) {
                                    case 0: {
                                        waitForInput(VIEW_BATTLE_STATUS);
                                        break;
                                    }
                                    case 1: {
                                        if (!this.npcBattle) {
                                            advanceTurn();
                                            break;
                                        }
                                        exitBattle();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case CMD_ITEM: {
                                useItemMenu();
                                break;
                            }
                            default:
                                break;
                        }
                        // Clearing the key means a confirm key still held on the next frame does
                        // not repeat the command.
                        this.engine.lastKeyCode = 0;
                        break;
                    }
                    case KEY_BACK: {
                        confirmExit();
                        break;
                    }
                    case -4: {
                        this.commandIndex = CMD_ITEM;
                        break;
                    }
                    case -3: {
                        this.commandIndex = CMD_SPELL;
                        break;
                    }
                    case -2: {
                        this.commandIndex = CMD_OTHER;
                        break;
                    }
                    case -1: {
                        this.commandIndex = CMD_ATTACK;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case PHASE_TARGET: {
                int savedEnemy = this.selectedEnemy;
                switch (this.engine.lastKeyCode) {
                    case -7: {
                        // Attack and spell both end in advanceTurn, except a spell the actor
                        // cannot afford, which drops back to the command phase without using the
                        // turn.
                        switch (this.battleCommand & 0xFF00) {
                            case ACTION_ATTACK: {
                                performAttack(true);
                                break;
                            }
                            case ACTION_SPELL: {
                                if (performSkill(true) == 1) {
                                    this.engine.showAlert("魔法值不够,不能使用该魔法");
                                    sceneMode &= 0xFF00;
                                    sceneMode |= PHASE_COMMAND;
                                    this.commandIndex = CMD_ATTACK;
                                    return;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        advanceTurn();
                        break;
                    }
                    case KEY_BACK: {
                        sceneMode &= 0xFF00;
                        sceneMode |= PHASE_COMMAND;
                        this.commandIndex = CMD_ATTACK;
                        break;
                    }
                    // Enemy slots sit at fixed screen spots set by enterBattle: 0 in the middle, 1
                    // lower-left, 2 upper-right. This key moves toward slot 2 and the next case's
                    // key toward slot 1, skipping dead enemies and passing through slot 0 when
                    // crossing the middle.
                    case -4: {
                        switch (this.selectedEnemy) {
                            case 0: {
                                if (actorCounts[GROUP_ENEMY] >= 3 && actors[GROUP_ENEMY][2].status != ACTOR_DEAD) {
                                    this.selectedEnemy = 2;
                                }
                                break;
                            }
                            case 1: {
                                if (actors[GROUP_ENEMY][0].status != ACTOR_DEAD) {
                                    this.selectedEnemy = 0;
                                    break;
                                }
                                if (actorCounts[GROUP_ENEMY] >= 3 && actors[GROUP_ENEMY][2].status != ACTOR_DEAD) {
                                    this.selectedEnemy = 2;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case -3: {
                        switch (this.selectedEnemy) {
                            case 0: {
                                if (actorCounts[GROUP_ENEMY] >= 2 && actors[GROUP_ENEMY][1].status != ACTOR_DEAD) {
                                    this.selectedEnemy = 1;
                                }
                                break;
                            }
                            case 2: {
                                if (actors[GROUP_ENEMY][0].status != ACTOR_DEAD) {
                                    this.selectedEnemy = 0;
                                    break;
                                }
                                if (actorCounts[GROUP_ENEMY] >= 2 && actors[GROUP_ENEMY][1].status != ACTOR_DEAD) {
                                    this.selectedEnemy = 1;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Guards against slots past the enemy count by keeping the previous target.
                if (this.selectedEnemy >= actorCounts[GROUP_ENEMY]) {
                    this.selectedEnemy = savedEnemy;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Plays a melee attack from whichever side is acting. The attacker steps beside the target,
     * runs its animation until nextFrame returns 0, and steps back; then damage is shown and
     * applied. sceneMode is held in the action phase meanwhile, which hides the cursors, and
     * restored at the end. The result is always 0.
     */
    protected int performAttack(boolean isPlayer) {
        int result = 0;
        int savedMode = sceneMode;
        sceneMode &= 0xFF00;
        sceneMode |= PHASE_ACTION;
        Sprite attacker;
        Sprite target;
        if (isPlayer) {
            attacker = actors[GROUP_PLAYER][this.selectedActor];
            target = actors[GROUP_ENEMY][this.selectedEnemy];
        } else {
            attacker = actors[GROUP_ENEMY][this.selectedEnemy];
            target = actors[GROUP_PLAYER][this.selectedActor];
        }
        int origX = attacker.center[0];
        int origY = attacker.center[1];
        if (isPlayer) {
            // A party attacker stands at the target's x plus bounds[2] plus 16, 16 pixels lower.
            // An enemy stands at x minus bounds[0] minus 16, 16 pixels higher, matching the sides
            // enterBattle places them on.
            attacker.center[0] = target.center[0] + target.bounds[2] + 16;
            attacker.center[1] = target.center[1] + 16;
        } else {
            attacker.center[0] = target.center[0] - target.bounds[0] - 16;
            attacker.center[1] = target.center[1] - 16;
        }
        this.repaint();
        this.serviceRepaints();
        GameScreen.sleepMillis(50);
        while (attacker.nextFrame() != 0) {
            this.repaint();
            this.serviceRepaints();
            GameScreen.sleepMillis(50);
        }
        attacker.center[0] = origX;
        attacker.center[1] = origY;
        // Hit damage is (2 × attack − defence) / 2, scaled to 90, 100 or 110 percent by
        // frameCounter. Attack 20 against defence 10 gives 15, which becomes 13, 15 or 16.
        int dmg = calcEffect(CALC_HIT_DAMAGE, attacker, target, 256);
        shakeActor(target);
        showDamageText(target, dmg, 37119);
        target.state[2] -= dmg;
        if (target.state[2] <= 0) {
            target.state[2] = 1;
            target.status = ACTOR_DEAD;
        }
        sceneMode = savedMode;
        return result;
    }

    /**
     * Jolts the target 3 pixels left and right over four repaints, then puts it back. There is no
     * sleep, so the speed depends on how fast paint runs.
     */
    protected void shakeActor(Sprite target) {
        int dir = -1;
        int amplitude = 3;
        int baseX = target.center[0];
        for (int i = 0; i < 4; i++) {
            target.center[0] = baseX + amplitude * dir;
            dir = -dir;
            this.repaint();
            this.serviceRepaints();
        }
        target.center[0] = baseX;
    }

    /**
     * Uses effect slot 0 as a floating number. It starts 6 pixels above the target's top and rises
     * one pixel per repaint for eight repaints about 10 ms apart, then the slot is cleared. Spell
     * animations also use slot 0, so this must run after they finish.
     */
    protected void showDamageText(Sprite target, int value, int color) {
        int[] text = this.effectSlots[0];
        text[0] = 1;
        text[1] = 0;
        text[2] = target.center[0];
        text[3] = target.center[1] - target.bounds[1] - 6;
        text[4] = value;
        text[5] = color;
        for (int i = 0; i < 8; i++) {
            this.repaint();
            this.serviceRepaints();
            text[3] = text[3] - 1;
            GameScreen.sleepMillis(10);
        }
        text[0] = 0;
    }

    /**
     * Casts the spell in the low byte of battleCommand. It returns 1 without touching any actor
     * when the caster's MP is below the cost; this return comes after sceneMode has been switched
     * to the action phase, and both callers reset the phase themselves. Otherwise MP is paid, the
     * effect image is loaded and animated in the effect slots, damage is applied after the
     * animation, and the caster's own animation runs to its end.
     */
    protected int performSkill(boolean isPlayer) {
        int result = 0;
        int spellIdx = this.battleCommand & 0xFF;
        int savedMode = sceneMode;
        sceneMode &= 0xFF00;
        sceneMode |= PHASE_ACTION;
        Sprite caster;
        Sprite target;
        int side;
        if (isPlayer) {
            caster = actors[GROUP_PLAYER][this.selectedActor];
            target = actors[GROUP_ENEMY][this.selectedEnemy];
            // side is the group that gets hit: 1, the enemies, when the party casts, and 0 when an
            // enemy does.
            side = 1;
        } else {
            caster = actors[GROUP_ENEMY][this.selectedEnemy];
            target = actors[GROUP_PLAYER][this.selectedActor];
            side = 0;
        }
        // Spell record fields: image, style (its high byte picks the motion), layout (low nibble
        // columns, high nibble rows), target (0 one, 1 all), frame count, power and MP cost.
        int[] spell = this.engine.readIntArray(TABLE_SPELLS, spellIdx, 7, 1);
        if (caster.state[4] < spell[6]) {
            return 1;
        }
        caster.state[4] -= spell[6];
        // The effect image is loaded for each cast and released when the cast ends.
        this.skillImage = this.engine.loadFramedImage(RES_EFFECT, spell[0]);
        caster.nextFrame();
        this.repaint();
        this.serviceRepaints();
        if (spell[3] == 0) {
            int[] fx = this.effectSlots[0];
            fx[0] = 2;
            fx[1] = 0;
            fx[2] = spell[4];
            // Frames sit side by side in one strip, so a frame is the strip width divided by the
            // frame count; a 128-pixel strip of 4 frames gives 32.
            fx[3] = this.skillImage.getWidth() / spell[4];
            fx[4] = this.skillImage.getHeight();
            fx[5] = spell[1];
            fx[10] = spell[2];
            switch (spell[1] & 0xFF00) {
                // Strip playback: the clip stays at fx[8], fx[9] while the draw position slides
                // left by one frame per repaint, so each repaint shows the next frame through the
                // same window.
                case 0: {
                    fx[6] = target.center[0] - fx[3] / 2;
                    fx[7] = target.center[1] - target.bounds[1];
                    fx[8] = fx[6];
                    fx[9] = fx[7];
                    for (int i = 0; i < spell[4]; i++) {
                        this.repaint();
                        this.serviceRepaints();
                        fx[6] = fx[6] - fx[3];
                        GameScreen.sleepMillis(2);
                    }
                    break;
                }
                case 1: {
                    int step;
                    if (isPlayer) {
                        fx[6] = target.center[0];
                        fx[7] = target.center[1];
                        step = -1;
                    } else {
                        fx[6] = target.center[0] - 48;
                        fx[7] = target.center[1] - 48;
                        step = 1;
                    }
                    fx[8] = fx[6];
                    fx[9] = fx[7];
                    for (int i = 0; i < 8; i++) {
                        this.repaint();
                        this.serviceRepaints();
                        fx[6] = fx[6] + step * 4;
                        fx[7] = fx[7] + step * 4;
                        fx[8] = fx[8] + step * 4;
                        fx[9] = fx[9] + step * 4;
                    }
                    break;
                }
                case 2: {
                    fx[6] = target.center[0] - fx[3] / 2;
                    fx[7] = target.center[1] - 24;
                    fx[8] = fx[6];
                    fx[9] = fx[7];
                    for (int i = 0; i < 8; i++) {
                        this.repaint();
                        this.serviceRepaints();
                        fx[7] = fx[7] + 4;
                        fx[9] = fx[9] + 4;
                    }
                    break;
                }
                default:
                    break;
            }
            // Spell damage is (attack × power × 2 / 10 − defence) / 2, with the same 90 to 110
            // percent spread as hits. Attack 20, power 15 and defence 10 give 25 before the
            // spread.
            int dmg = calcEffect(CALC_SPELL_DAMAGE, caster, target, spellIdx);
            shakeActor(target);
            showDamageText(target, dmg, 37119);
            target.state[2] -= dmg;
            if (target.state[2] <= 0) {
                target.state[2] = 1;
                target.status = ACTOR_DEAD;
            }
        } else {
            // Hitting a whole group uses one effect slot per member of the target group, by member
            // index. Living members get an animation set up, and every member's slot is moved
            // during playback.
            for (int i = 0; i < actorCounts[side]; i++) {
                if (actors[side][i].status == ACTOR_DEAD) continue;
                int[] fx = this.effectSlots[i];
                fx[0] = 2;
                fx[1] = 0;
                fx[2] = spell[4];
                fx[3] = this.skillImage.getWidth() / spell[4];
                fx[4] = this.skillImage.getHeight();
                fx[5] = spell[1];
                fx[10] = spell[2];
            }
            switch (spell[1] & 0xFF00) {
                case 0: {
                    for (int i = 0; i < actorCounts[side]; i++) {
                        int[] fx = this.effectSlots[i];
                        Sprite member = actors[side][i];
                        fx[6] = member.center[0] - fx[3] / 2;
                        fx[7] = member.center[1] - member.bounds[1];
                        fx[8] = fx[6];
                        fx[9] = fx[7];
                    }
                    for (int i = 0; i < spell[4]; i++) {
                        this.repaint();
                        this.serviceRepaints();
                        for (int j = 0; j < actorCounts[side]; j++) {
                            int[] fx = this.effectSlots[j];
                            fx[6] = fx[6] - fx[3];
                        }
                        GameScreen.sleepMillis(2);
                    }
                    break;
                }
                case 1: {
                    int step = -1;
                    for (int j = 0; j < actorCounts[side]; j++) {
                        int[] fx = this.effectSlots[j];
                        Sprite member = actors[side][j];
                        if (isPlayer) {
                            fx[6] = member.center[0];
                            fx[7] = member.center[1];
                            step = -1;
                        } else {
                            fx[6] = member.center[0] - 48;
                            fx[7] = member.center[1] - 48;
                            step = 1;
                        }
                        fx[8] = fx[6];
                        fx[9] = fx[7];
                    }
                    for (int j = 0; j < 8; j++) {
                        this.repaint();
                        this.serviceRepaints();
                        for (int k = 0; k < actorCounts[side]; k++) {
                            int[] fx = this.effectSlots[k];
                            fx[6] = fx[6] + step * 4;
                            fx[7] = fx[7] + step * 4;
                            fx[8] = fx[8] + step * 4;
                            fx[9] = fx[9] + step * 4;
                        }
                    }
                    break;
                }
                case 2: {
                    for (int i = 0; i < actorCounts[side]; i++) {
                        int[] fx = this.effectSlots[i];
                        Sprite member = actors[side][i];
                        fx[6] = member.center[0] - fx[3] / 2;
                        fx[7] = member.center[1] - 24;
                        fx[8] = fx[6];
                        fx[9] = fx[7];
                    }
                    for (int i = 0; i < 8; i++) {
                        this.repaint();
                        this.serviceRepaints();
                        for (int j = 0; j < actorCounts[side]; j++) {
                            int[] fx = this.effectSlots[j];
                            fx[7] = fx[7] + 4;
                            fx[9] = fx[9] + 4;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // All three slots are cleared before the damage numbers, which reuse slot 0.
            for (int i = 0; i < 3; ++i) {
                this.effectSlots[i][0] = 0;
            }
            // Damage is rolled and applied to each living member in index order, each with its own
            // shake and number.
            for (int i = 0; i < actorCounts[side]; i++) {
                Sprite member = actors[side][i];
                if (member.status == ACTOR_DEAD) continue;
                int dmg = calcEffect(CALC_SPELL_DAMAGE, caster, member, spellIdx);
                shakeActor(member);
                showDamageText(member, dmg, 37119);
                member.state[2] -= dmg;
                if (member.state[2] <= 0) {
                    member.state[2] = 1;
                    member.status = ACTOR_DEAD;
                }
            }
        }
        // Runs the caster's animation to its end without repainting, leaving it on the frame where
        // nextFrame returns 0.
        while (caster.nextFrame() != 0) {
        }
        sceneMode = savedMode;
        this.skillImage = null;
        return result;
    }

    /**
     * One table of formulas selected by kind. a and b are the acting and receiving actors where a
     * formula needs them, and param is a level or a spell id. Any result of 0 or less becomes 1 to
     * 3 from frameCounter, so no result of this method is ever below 1. For CALC_LEVEL_UP the
     * stats are changed in place and the level is returned.
     */
    protected int calcEffect(int kind, Sprite a, Sprite b, int param) {
        int value = 0;
        switch (kind) {
            // Max HP is body × 4 and max MP spirit × 3; body 12 gives 48 HP.
            case CALC_MAX_HP: {
                value = a.state[8] * 4;
                break;
            }
            case CALC_MAX_MP: {
                value = a.state[7] * 3;
                break;
            }
            case CALC_ATTACK: {
                value = a.state[6];
                // Attack is martial plus field 2 of each equipped item. Defence, below, is agility
                // plus field 3. Slots holding -1 are skipped.
                for (int i = 14; i <= 17; ++i) {
                    if (a.state[i] == -1) continue;
                    value += this.engine.readIntArray(TABLE_ITEMS, a.state[i], 8, 2)[2];
                }
                break;
            }
            case CALC_DEFENSE: {
                value = a.state[9];
                for (int i = 14; i <= 17; ++i) {
                    if (a.state[i] == -1) continue;
                    value += this.engine.readIntArray(TABLE_ITEMS, a.state[i], 8, 2)[3];
                }
                break;
            }
            case CALC_HIT_DAMAGE: {
                value = (calcEffect(CALC_ATTACK, a, null, 0) * 2 - calcEffect(CALC_DEFENSE, b, null, 0)) / 2 * (frameCounter % 3 + 9) / 10;
                break;
            }
            case CALC_SPELL_DAMAGE: {
                int[] spell = this.engine.readIntArray(TABLE_SPELLS, param, 7, 1);
                value = (calcEffect(CALC_ATTACK, a, null, 0) * spell[5] * 2 / 10 - calcEffect(CALC_DEFENSE, b, null, 0)) / 2 * (frameCounter % 3 + 9) / 10;
                break;
            }
            case CALC_EXP_REWARD: {
                value = a.state[8] / 5;
                break;
            }
            case CALC_GOLD_REWARD: {
                value = a.state[8] / 2;
                break;
            }
            case CALC_EXP_NEEDED: {
                // Experience for the next level grows linearly: level 1 needs 15, level 5 needs
                // 43.
                value = 8 + param * 7;
                break;
            }
            case CALC_LEVEL_UP: {
                int level = a.state[13];
                for (int i = 6; i <= 10; i++) {
                    // Martial, spirit, body, agility and luck each gain 1 + level / 3, plus 1 on
                    // odd frames. The caller has already raised the level, so reaching level 4
                    // adds 2 or 3 to each.
                    a.state[i] += 1 + level / 3 + frameCounter % 2;
                }
                value = level;
                break;
            }
            default:
                break;
        }
        if (value <= 0) {
            value = frameCounter % 3 + 1;
        }
        return value;
    }

    /**
     * Recomputes max HP and MP from body and spirit and refills both. It is used when enemies are
     * created, after a level-up and by op 40.
     */
    protected void initActorStats(int group, int index) {
        Sprite actor = actors[group][index];
        actor.state[3] = calcEffect(CALC_MAX_HP, actor, null, 0);
        actor.state[5] = calcEffect(CALC_MAX_MP, actor, null, 0);
        actor.state[2] = actor.state[3];
        actor.state[4] = actor.state[5];
    }

    /**
     * Draws the repeating background, then the bgTiles[0] ground diamond on every cell inside
     * cameraBounds. Candidate diamonds are laid out every half tile height, with odd rows shifted
     * half a tile, starting from the camera's offset inside a tile so the grid scrolls smoothly. A
     * diamond is kept only if its top point's cell is at or past the minimum bounds and its bottom
     * point's cell is within the maximum bounds.
     */
    protected void drawTiles(Graphics graphics) {
        if (this.bgTiles == null) {
            return;
        }
        int row = 0;
        clearBackground(graphics);
        if (this.bgTiles[0] == null) {
            return;
        }
        int[] gridA = new int[2];
        int[] gridB = new int[2];
        for (int y = -this.cameraY % TILE_HEIGHT - TILE_HEIGHT / 2; y < this.screenHeight + TILE_HEIGHT; y += TILE_HEIGHT / 2) {
            // Operator precedence makes this (row % 2) × 48 / 2, so odd rows start 24 pixels
            // further left.
            for (int x = -this.cameraX % TILE_WIDTH - row % 2 * TILE_WIDTH / 2; x < this.screenWidth + TILE_WIDTH; x += TILE_WIDTH) {
                this.engine.encodeCoords(x + TILE_WIDTH / 2 + this.cameraX, y + this.cameraY, gridA);
                this.engine.encodeCoords(x + TILE_WIDTH / 2 + this.cameraX, y + TILE_HEIGHT + this.cameraY, gridB);
                if (gridA[0] < this.cameraBounds[0] || gridA[1] < this.cameraBounds[1] || gridB[0] > this.cameraBounds[2] || gridB[1] > this.cameraBounds[3]) {
                    continue;
                }
                graphics.drawImage(this.bgTiles[0], x, y, 0);
            }
            ++row;
        }
    }

    /**
     * Fills with black first in case no buffer exists, then draws the pattern shifted by the
     * camera's offset inside one tile. The pattern repeats every tile, so that remainder alone
     * makes it scroll.
     */
    protected void clearBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.bgBuffer != null) {
            graphics.drawImage(this.bgBuffer, -this.cameraX % TILE_WIDTH, -this.cameraY % TILE_HEIGHT, 0);
        }
    }

    /**
     * With clearAll false, used on every map change, only map data, NPCs and pending tasks are
     * dropped; the party, enemies, inventory, variables, events, gold and image caches survive,
     * and loadMap then frees the images the new map does not need. With clearAll true, used when a
     * game ends, everything is cleared, including cached images and the inventory.
     */
    protected void resetMap(boolean clearAll) {
        this.walkMask = null;
        mapLayers = null;
        this.mapObjectCount = 0;
        this.npcCount = 0;
        this.itemPickupCount = 0;
        this.itemPickups = null;
        if (clearAll) {
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < this.mapImages[i].length; j++) {
                    this.mapImages[i][j] = null;
                }
            }
        }
        // NPCs and tasks belong to the map, so they are cleared in both modes.
        for (int i = 0; i < actorCounts[2]; i++) {
            actors[2][i] = null;
        }
        actorCounts[2] = 0;
        for (int i = 0; i < 5; i++) {
            this.scheduledEvents[i][0] = 0;
        }
        this.scheduledCount = 0;
        if (clearAll) {
            for (int i = 0; i < actorCounts[0]; i++) {
                actors[0][i] = null;
            }
            actorCounts[0] = 0;
            for (int i = 0; i < actorCounts[1]; i++) {
                actors[1][i] = null;
            }
            actorCounts[1] = 0;
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < spriteImages[i].length; j++) {
                    spriteImages[i][j] = null;
                }
            }
            this.inventoryCount = 0;
            for (int i = 0; i < 5; i++) {
                this.scriptVars[i] = 0;
            }
            for (int i = 0; i < 10; i++) {
                eventTable[i][1] = 0;
            }
            this.gold = 0;
        }
        System.gc();
    }

    /**
     * Fills bgBuffer with the map colour and covers it with the bgTiles[1] pattern on the same
     * staggered grid as drawTiles, running one tile past the edges. It draws with no camera
     * offset; clearBackground applies the offset later.
     */
    protected void buildMapBackground() {
        if (this.bgTiles == null) {
            return;
        }
        int row = 0;
        this.engine.showLoading("装载地图中6%");
        Graphics graphics = this.bgBuffer.getGraphics();
        graphics.setColor(this.bgColor);
        graphics.setClip(0, 0, this.bgBuffer.getWidth(), this.bgBuffer.getHeight());
        graphics.fillRect(0, 0, this.bgBuffer.getWidth(), this.bgBuffer.getHeight());
        this.engine.showLoading("装载地图中8%");
        for (int y = -TILE_HEIGHT / 2; y < this.bgBuffer.getHeight() + TILE_HEIGHT; y += TILE_HEIGHT / 2) {
            for (int x = -row % 2 * TILE_WIDTH / 2; x < this.bgBuffer.getWidth() + TILE_WIDTH; x += TILE_WIDTH) {
                if (this.bgTiles[1] == null) continue;
                graphics.drawImage(this.bgTiles[1], x, y, 0);
            }
            ++row;
        }
        this.engine.showLoading("装载地图中9%");
    }

    /**
     * Reads one map stream in a fixed order: header, exits, ground limits and colour, ground
     * images, layers of placed tiles, walk mask, NPCs and item pickups. Each read starts where the
     * one before ended, so any change must match the data exactly. Images shared with the previous
     * map stay cached, others are freed and missing ones are loaded, with progress shown
     * throughout.
     */
    protected void loadMap(int mapNo) {
        this.engine.showLoading("装载地图中1% ");
        this.mapId = (byte) mapNo;
        resetMap(false);
        InputStream stream = this.engine.openStream(RES_MAP, mapNo);
        System.gc();
        // The first two bytes are read and discarded.
        this.engine.readUnsignedLe(stream, 2);
        // Width is stored in 24-pixel units and height in 12-pixel units; a stored width of 20
        // gives 480 pixels.
        this.mapWidth = this.engine.readUnsignedLe(stream, 2) * 24;
        this.mapHeight = this.engine.readUnsignedLe(stream, 2) * 12;
        // The engine's grid-to-screen projection depends on the map size, so these two must be set
        // before any gridToScreen or encodeCoords call for this map.
        this.engine.tiltOffset = this.mapWidth;
        this.engine.scrollBase = this.mapHeight;
        // One byte gives the exit count, then each exit takes 2 + 2 + 1 + 1 + 1 bytes.
        this.triggerCount = this.engine.readIntLe(stream, 1);
        this.triggerTable = new int[this.triggerCount][5];
        for (int i = 0; i < this.triggerCount; i++) {
            this.triggerTable[i][0] = this.engine.readUnsignedLe(stream, 2);
            this.triggerTable[i][1] = this.engine.readUnsignedLe(stream, 2);
            this.triggerTable[i][2] = this.engine.readIntLe(stream, 1);
            this.triggerTable[i][3] = this.engine.readIntLe(stream, 1);
            this.triggerTable[i][4] = this.engine.readIntLe(stream, 1);
        }
        for (int i = 0; i < this.cameraBounds.length; i++) {
            this.cameraBounds[i] = this.engine.readUnsignedLe(stream, 2);
        }
        // The maxima are stored one higher because drawTiles tests them with >.
        this.cameraBounds[2] = this.cameraBounds[2] + 1;
        this.cameraBounds[3] = this.cameraBounds[3] + 1;
        this.bgColor = this.engine.readUnsignedLe(stream, 4);
        for (int i = 0; i < this.bgTiles.length; i++) {
            int tile = this.engine.readIntLe(stream, 1);
            // 255 means no ground image for that slot.
            if (tile == 255) {
                this.bgTiles[i] = null;
                continue;
            }
            this.bgTiles[i] = this.engine.loadFramedImage(RES_GROUND, tile);
        }
        this.engine.showLoading("装载地图中5%");
        buildMapBackground();
        this.engine.showLoading("装载地图中10%");
        int layerCount = this.engine.readIntLe(stream, 1);
        mapLayers = new int[layerCount][][];
        layerBounds = new int[layerCount][4];
        byte[][] usedTiles = new byte[6][TILES_PER_GROUP];
        for (int i = 0; i < layerCount; i++) {
            int lx = this.engine.readUnsignedLe(stream, 2);
            int ly = this.engine.readUnsignedLe(stream, 2);
            // The layer anchor is turned into the same rotated keys drawMapLayer uses for actors:
            // A = (2y − x) / 2 and B = (2y + x) / 2. The two bytes that follow are the layer's
            // extents on those axes, read as unsigned, which place the minimum keys below the
            // anchor's.
            layerBounds[i][0] = (ly * 2 - lx) / 2;
            layerBounds[i][1] = (ly * 2 + lx) / 2;
            int rawA = this.engine.readIntLe(stream, 1);
            int rawB = this.engine.readIntLe(stream, 1);
            int ua = rawA >= 0 ? rawA : rawA + 256;
            int ub = rawB >= 0 ? rawB : rawB + 256;
            layerBounds[i][2] = layerBounds[i][0] - ua;
            layerBounds[i][3] = layerBounds[i][1] - ub;
            int tileCount = this.engine.readIntLe(stream, 1);
            mapLayers[i] = new int[tileCount][4];
            for (int j = 0; j < tileCount; j++) {
                int rawDx = this.engine.readIntLe(stream, 1);
                int rawDy = this.engine.readIntLe(stream, 1);
                // Tile offsets are signed bytes around the anchor, so 250 becomes −6.
                int dx = rawDx <= 127 ? rawDx : rawDx - 256;
                int dy = rawDy <= 127 ? rawDy : rawDy - 256;
                mapLayers[i][j][0] = lx + dx;
                mapLayers[i][j][1] = ly + dy;
                int imgGroup = this.engine.readIntLe(stream, 1);
                int imgIndex = this.engine.readIntLe(stream, 1);
                mapLayers[i][j][3] = imgIndex;
                usedTiles[imgGroup][imgIndex] = 1;
                mapLayers[i][j][2] = imgGroup;
            }
        }
        this.engine.showLoading("装载地图中15%");
        // Images the new map does not use are freed before any new ones load, which lowers peak
        // memory during the load.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < TILES_PER_GROUP; j++) {
                if (usedTiles[i][j] != 0) continue;
                this.mapImages[i][j] = null;
            }
        }
        System.gc();
        this.engine.showLoading("装载地图中20%");
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < TILES_PER_GROUP; j++) {
                if (usedTiles[i][j] <= 0 || this.mapImages[i][j] != null) continue;
                // Progress runs from 20 to about 89 percent across the 660 possible images; group
                // 3, index 0 shows 55 percent.
                this.engine.showLoading(new StringBuffer().append("装载地图中").append((i * TILES_PER_GROUP + j) * 70 / 660 + 20).append("%").toString());
                // Every group loads from the same source frame j. rotateImage then derives the
                // group's variant from it, so group i selects the variant and not the source
                // image.
                Image image = this.engine.loadFramedImage(RES_TILE, j);
                this.mapImages[i][j] = this.engine.rotateImage(image, i);
            }
        }
        System.gc();
        this.engine.showLoading("装载地图中90%");
        // Bit count of the walk grid, rounded up to whole bytes. A 480 by 240 pixel map gives 20 ×
        // 41 + 20 = 840 bits in 105 bytes.
        int bitCount = this.mapHeight / 12 * (this.mapWidth / 12 + 1) + this.mapWidth / 24;
        int byteCount = bitCount % 8 == 0 ? bitCount >> 3 : (bitCount >> 3) + 1;
        this.walkMask = new byte[bitCount];
        byte[] bits = new byte[byteCount];
        try {
            // A failed read is only printed. Bytes that did not arrive stay 0, so their cells
            // count as blocked.
            this.engine.readFully(stream, bits, 0, byteCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < bitCount; i++) {
            // Bits are taken least significant first: cell i is bit i % 8 of byte i / 8.
            this.walkMask[i] = (byte) ((bits[i >> 3] >> i % 8 & 1) != 1 ? 0 : 1);
        }
        System.gc();
        this.engine.showLoading("装载地图中96%");
        actorCounts[2] = 0;
        Sprite.releaseUnused();
        int npcTotal = this.engine.readIntLe(stream, 1);
        this.npcCount = npcTotal;
        int[][] grid = new int[4][2];
        actorCounts[2] = npcTotal;
        for (int i = 0; i < npcTotal; i++) {
            int npcKind = this.engine.readIntLe(stream, 1);
            grid[0][0] = this.engine.readUnsignedLe(stream, 2);
            grid[0][1] = this.engine.readUnsignedLe(stream, 2);
            grid[2][0] = this.engine.readUnsignedLe(stream, 2);
            grid[2][1] = this.engine.readUnsignedLe(stream, 2);
            // The two stored corners are opposite corners of a rectangle, and the other two are
            // built from them so the patrol path runs corner 0, 1, 2, 3 around its edges. When
            // both stored corners are the same cell the NPC stands still.
            grid[1][0] = grid[0][0];
            grid[1][1] = grid[2][1];
            grid[3][0] = grid[2][0];
            grid[3][1] = grid[0][1];
            int dir = this.engine.readIntLe(stream, 1);
            int spriteId = this.engine.readIntLe(stream, 1);
            Sprite npc = new Sprite(this.engine, GROUP_NPC, spriteId, grid[0][0], grid[0][1], dir, 0, "", spriteImages);
            // The NPC kind: 0 starts a battle, 1 talks and 2 runs a shop. The
            // trailing data read below depends on it.
            npc.npcKind = npcKind;
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 2; k++) {
                    npc.patrolCorners[j][k] = grid[j][k];
                }
            }
            // Kind 0 carries three enemy sprite ids (-1 or 255 ends the list) and a fixed battle
            // camera. Kind 1 carries a UTF text. Kind 2 carries a length-prefixed list of item ids
            // for sale.
            switch (npcKind) {
                case 0: {
                    npc.enemyIds = new int[3];
                    for (int j = 0; j < 3; j++) {
                        npc.enemyIds[j] = this.engine.readIntLe(stream, 1);
                    }
                    npc.battleCamera = new int[2];
                    npc.battleCamera[0] = this.engine.readUnsignedLe(stream, 2);
                    npc.battleCamera[1] = this.engine.readUnsignedLe(stream, 2);
                    break;
                }
                case 1: {
                    npc.talkText = this.engine.readUtfString(stream);
                    break;
                }
                case 2: {
                    int dataLen = this.engine.readIntLe(stream, 1);
                    npc.stock = new byte[dataLen];
                    for (int j = 0; j < dataLen; j++) {
                        npc.stock[j] = (byte) this.engine.readIntLe(stream, 1);
                    }
                    break;
                }
                default:
                    break;
            }
            actors[2][i] = npc;
        }
        System.gc();
        this.engine.showLoading("装载地图中99%");
        // Pickups: grid x, grid y and item id for each row.
        this.itemPickupCount = this.engine.readIntLe(stream, 1);
        this.itemPickups = new int[this.itemPickupCount][3];
        for (int i = 0; i < this.itemPickupCount; i++) {
            this.itemPickups[i][0] = this.engine.readUnsignedLe(stream, 2);
            this.itemPickups[i][1] = this.engine.readUnsignedLe(stream, 2);
            this.itemPickups[i][2] = this.engine.readIntLe(stream, 1);
        }
        try {
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.engine.showLoading("装载地图中100%");
        System.gc();
    }

    /**
     * Draws every tile layer. In the field it then draws all actors from far to near, each
     * followed by the layers that cover it, and finally the script objects on top of everything.
     * Actors are ordered by key A = (2y − x) >> 1 of their screen centre, since shift binds looser
     * than subtraction. Key B is the matching second axis and is used only for the layer test.
     */
    protected void drawMapLayer(Graphics graphics, boolean drawActors) {
        if (mapLayers == null) {
            return;
        }
        for (int i = 0; i < mapLayers.length; i++) {
            drawTileLayer(i, graphics);
        }
        if (drawActors) {
            int total = actorCounts[0] + actorCounts[1] + actorCounts[2];
            int[] keyA = new int[total];
            int[] keyB = new int[total];
            int[] keyC = new int[total];
            int[] keyD = new int[total];
            int count = 0;
            for (int g = 0; g < actors.length; g++) {
                for (int h = 0; h < actorCounts[g]; h++) {
                    keyA[count] = (actors[g][h].center[1] << 1) - actors[g][h].center[0] >> 1;
                    keyB[count] = (actors[g][h].center[1] << 1) + actors[g][h].center[0] >> 1;
                    keyC[count] = g;
                    keyD[count] = h;
                    ++count;
                }
            }
            // bubble sort by depth so nearer actors are drawn last
            for (int h = 0; h < total; h++) {
                for (int j = total - 2; j >= h; j--) {
                    if (keyA[j + 1] < keyA[j]) {
                        int tmp = keyA[j + 1];
                        keyA[j + 1] = keyA[j];
                        keyA[j] = tmp;
                        tmp = keyB[j + 1];
                        keyB[j + 1] = keyB[j];
                        keyB[j] = tmp;
                        tmp = keyC[j + 1];
                        keyC[j + 1] = keyC[j];
                        keyC[j] = tmp;
                        tmp = keyD[j + 1];
                        keyD[j + 1] = keyD[j];
                        keyD[j] = tmp;
                    }
                }
            }
            for (int i = 0; i < total; i++) {
                drawActorAt(graphics, actors[keyC[i]][keyD[i]], keyA[i], keyB[i]);
            }
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        for (int i = 0; i < this.mapObjectCount; i++) {
            int[] obj = this.mapObjects[i];
            int imgGroup = obj[2];
            if (!isOnScreen(obj)) continue;
            // Objects are drawn at their pixel position minus the camera, after the actors, so
            // they always appear in front.
            graphics.drawImage(this.mapImages[imgGroup][obj[3]], obj[0] - this.cameraX, obj[1] - this.cameraY, 0);
        }
    }

    /**
     * Skips hidden actors. After drawing the actor it clips to the actor's rectangle and redraws
     * each layer whose box holds both of the actor's keys, ends included, so scenery in front of
     * the actor is painted over it again.
     */
    protected void drawActorAt(Graphics graphics, Sprite actor, int sx, int sy) {
        if (actor.state[1] == 1) {
            return;
        }
        actor.draw(graphics, this.cameraX, this.cameraY);
        graphics.setClip(actor.center[0] - this.cameraX - actor.bounds[0], actor.center[1] - this.cameraY - actor.bounds[1], actor.bounds[0] + actor.bounds[2], actor.bounds[1] + actor.bounds[3]);
        for (int i = 0; i < mapLayers.length; i++) {
            if (sx >= layerBounds[i][0] + 1 || sy >= layerBounds[i][1] + 1 || sx <= layerBounds[i][2] - 1 || sy <= layerBounds[i][3] - 1)
                continue;
            drawTileLayer(i, graphics);
        }
    }

    /**
     * Draws one layer's tiles at their map positions minus the camera, skipping tiles that are
     * wholly off screen.
     */
    protected void drawTileLayer(int layer, Graphics graphics) {
        int[][] tiles = mapLayers[layer];
        for (int i = 0; i < mapLayers[layer].length; i++) {
            int imgGroup = tiles[i][2];
            if (!isOnScreen(tiles[i])) continue;
            graphics.drawImage(this.mapImages[imgGroup][tiles[i][3]], tiles[i][0] - this.cameraX, tiles[i][1] - this.cameraY, 0);
        }
    }

    /**
     * True when the image's top-left, relative to the camera, lies between minus its width and the
     * screen width, and between minus its height and the screen height, so partly visible images
     * are kept.
     */
    protected boolean isOnScreen(int[] obj) {
        int imgGroup = obj[2];
        return obj[0] - this.cameraX >= -this.mapImages[imgGroup][obj[3]].getWidth() && obj[0] - this.cameraX <= this.screenWidth && obj[1] - this.cameraY >= -this.mapImages[imgGroup][obj[3]].getHeight() && obj[1] - this.cameraY <= this.screenHeight;
    }

    /**
     * Turns a grid cell into its walk-mask index and allows the move when the cell is walkable and
     * no visible actor other than the mover stands there. If either test fails, a hidden mover is
     * still let through. A cell whose row or column key is negative or whose index is past the
     * mask is always refused. With mapWidth 480, cell (470, 12) gives rowKey 3, colKey 11 and
     * index 3 × 20 + 1 + 11 = 72.
     */
    protected boolean canMoveTo(int[] pos, int group, int index) {
        int rowKey = pos[0] + pos[1] + 1 - this.mapWidth;
        int colKey = pos[1] - (rowKey >> 1);
        int bitIdx = (rowKey * (this.mapWidth / 24) + (rowKey >> 1) + colKey) * 1;
        if (rowKey >= 0 && colKey >= 0 && bitIdx < this.walkMask.length) {
            boolean walkable = this.walkMask[bitIdx] == 1;
            int[] other = findActorAt(pos, group, index);
            if (walkable && other == null) {
                return true;
            }
            return actors[group][index].state[1] != 0;
        }
        return false;
    }

    /**
     * Searches the groups in order for a visible actor, other than the one given, standing on the
     * cell, and returns its group and index, or null.
     */
    protected int[] findActorAt(int[] pos, int group, int index) {
        for (int i = 0; i < actors.length; i++) {
            for (int j = 0; j < actorCounts[i]; j++) {
                if ((i != group || j != index) && actors[i][j].state[1] == 0 && actors[i][j].position[0] == pos[0]
                        && actors[i][j].position[1] == pos[1]) {
                    return new int[]{i, j};
                }
            }
        }
        return null;
    }

    protected void centerCamera() {
        // Follows the actor given by focus, set by script op 25. If it names no existing
        // actor, the camera snaps to 0, 0.
        if (this.focus[1] >= actorCounts[this.focus[0]]) {
            this.cameraX = 0;
            this.cameraY = 0;
            return;
        }
        Sprite actor = actors[this.focus[0]][this.focus[1]];
        this.cameraX = actor.center[0] - this.screenWidth / 2;
        this.cameraY = actor.center[1] - this.screenHeight / 2;
        // Keeps the view inside the map. A negative offset, or a map no wider than the screen,
        // pins the edge to 0, and the far edge stops at map size minus screen size. A 480-pixel
        // map on a 240-pixel screen with the actor at 400 gives 280, clamped to 240.
        if (this.cameraX >= 0 && this.mapWidth > this.screenWidth) {
            if (this.cameraX > this.mapWidth - this.screenWidth) {
                this.cameraX = this.mapWidth - this.screenWidth;
            }
        } else {
            this.cameraX = 0;
        }
        if (this.cameraY >= 0 && this.mapHeight > this.screenHeight) {
            if (this.cameraY > this.mapHeight - this.screenHeight) {
                this.cameraY = this.mapHeight - this.screenHeight;
            }
        } else {
            this.cameraY = 0;
        }
    }

    /**
     * Advances every scheduled task by one step. moved ends true only if a blocking task is still
     * running; only then does STATE_WAIT_MOVES keep waiting, otherwise control returns to the
     * script. Finished tasks are removed by shifting later rows up and examining the same index
     * again.
     */
    protected void updateMoves() {
        boolean moved = false;
        for (int i = 0; i < this.scheduledCount; i++) {
            int[] ev = this.scheduledEvents[i];
            Sprite actor = actors[ev[1]][ev[2]];
            if (actor == null) continue;
            boolean stop = false;
            switch (ev[0] & 0xFF) {
                case TASK_ANIMATE: {
                    // Advances the frame. A non-looping animation ends when its frame counter
                    // wraps to 0. The actor then returns to its idle pose for its facing.
                    actor.nextFrame();
                    if (actor.frameStep == 0 && (ev[0] & 0xFF00) != TASK_LOOPING) {
                        actor.setFrameSet(actor.state[0] & 1);
                        stop = true;
                    }
                    break;
                }
                case TASK_WALK: {
                    int dir;
                    // Walks settle x before y, one step per frame. Direction 1 raises x, 2 lowers
                    // it, 3 raises y and 0 lowers it. No walk check is made here.
                    if (actor.position[0] < ev[3]) {
                        dir = 1;
                    } else if (actor.position[0] > ev[3]) {
                        dir = 2;
                    } else if (actor.position[1] < ev[4]) {
                        dir = 3;
                    } else if (actor.position[1] > ev[4]) {
                        dir = 0;
                    } else {
                        stop = true;
                        break;
                    }
                    actor.move(dir);
                    break;
                }
                default:
                    break;
            }
            if (stop) {
                for (int j = i; j < this.scheduledCount - 1; j++) {
                    System.arraycopy(this.scheduledEvents[j + 1], 0, this.scheduledEvents[j], 0, 8);
                }
                --this.scheduledCount;
                --i;
            } else if ((ev[0] & 0xFF00) == TASK_BLOCKING) {
                moved = true;
            }
        }
        if (!moved && this.gameState == STATE_WAIT_MOVES) {
            this.gameState = STATE_SCRIPT;
        }
    }

    /**
     * Acts on each NPC within one cell of the controlled player by Manhattan distance, same cell
     * included, by its kind. Battle NPCs start a battle at once; talkers and shops wait for key
     * code 42, the MIDP code for the star key. Afterwards every NPC whose two stored corners
     * differ takes one patrol step toward its current corner, undone if canMoveTo refuses it.
     */
    protected void checkNpcInteract() {
        int dirOut = 0;
        int[] savedA = new int[2];
        int[] savedB = new int[2];
        if (this.selectedActor >= actorCounts[0]) {
            return;
        }
        Sprite player = actors[0][this.selectedActor];
        for (int i = 0; i < actorCounts[2]; i++) {
            Sprite npc = actors[2][i];
            if (Math.abs(player.position[0] - npc.position[0]) + Math.abs(player.position[1] - npc.position[1]) <= 1) {
                switch (npc.npcKind) {
                    case 0: {
                        if (npc.enemyIds[0] < 0) break;
                        // Waits for the inputLocked handoff, so paint does not draw while enemies
                        // are created and enterBattle moves everyone.
                        while (!this.inputLocked) {
                        }
                        this.inputLocked = false;
                        actorCounts[1] = 0;
                        for (int j = 0; j < 3; j++) {
                            int enemyId = npc.enemyIds[j];
                            // -1 or 255 ends the enemy list early, so up to three enemies appear,
                            // each with stats filled from body and spirit.
                            if (enemyId == -1 || enemyId == 255) break;
                            Sprite enemy = Sprite.create(enemyId, this.engine, spriteImages);
                            actors[1][j] = enemy;
                            ++actorCounts[1];
                            initActorStats(1, j);
                        }
                        this.npcBattle = true;
                        this.battleNpcIndex = i;
                        enterBattle();
                        // enterBattle zeroes the camera, and the NPC's stored camera replaces it,
                        // so the battle is drawn over that part of the map.
                        this.cameraX = npc.battleCamera[0];
                        this.cameraY = npc.battleCamera[1];
                        this.inputLocked = true;
                        return;
                    }
                    case 1: {
                        if (this.engine.lastKeyCode != 42) break;
                        int pos = 0;
                        String text = npc.talkText;
                        // showDialog returns the offset it reached in the text, so each pass
                        // continues from there until the whole text has been paged.
                        do {
                            text = text.substring(pos);
                            pos = this.engine.showDialog(text, 2, this.screenHeight - 40, this.screenWidth - 4, 40, npc);
                        } while (pos < text.length());
                        break;
                    }
                    case 2: {
                        if (this.engine.lastKeyCode != 42) break;
                        String[] shopLabels = {"买", "卖"};
                        int shopChoice = this.engine.showMenu(shopLabels, this.screenWidth / 3, this.screenHeight / 3, 32, 12 + this.engine.lineHeight * 2);
                        if (shopChoice == -1) break;
                        if (shopChoice == 0) {
                            // Buying lists the NPC's stock with counts of -1, which hides the
                            // count column. Each purchase costs field 1 of the item record and
                            // adds one to the inventory.
                            int count = npc.stock.length;
                            this.shopItems = new byte[count][2];
                            this.menuCount = count;
                            for (int j = 0; j < count; j++) {
                                this.shopItems[j][0] = npc.stock[j];
                                this.shopItems[j][1] = -1;
                            }
                            while (true) {
                                int choice = waitForInput(VIEW_ITEMS);
                                if (choice == -1) {
                                    break;
                                }
                                int[] price = this.engine.readIntArray(TABLE_ITEMS, this.shopItems[choice][0], 8, 2);
                                if (this.gold < price[1]) {
                                    this.engine.showAlert("对不起，钱不够！");
                                    continue;
                                }
                                this.gold -= price[1];
                                addItem(this.shopItems[choice][0], 1);
                                this.engine.showAlert(new StringBuffer().append("获得物品 ").append(this.engine.readStringAt(TABLE_ITEM_NAMES, this.shopItems[choice][0])).toString());
                            }
                        } else {
                            while (true) {
                                if (this.inventoryCount <= 0) {
                                    this.engine.showAlert("现在没有任何物品可以卖");
                                    return;
                                }
                                this.shopItems = this.inventory;
                                this.menuCount = this.inventoryCount;
                                int choice = waitForInput(VIEW_ITEMS);
                                if (choice == -1) {
                                    break;
                                }
                                int[] price = this.engine.readIntArray(TABLE_ITEMS, this.shopItems[choice][0], 8, 2);
                                // Selling pays half the price, rounded down (price 15 gives 7),
                                // and removes one from the stack.
                                this.gold += price[1] / 2;
                                removeItem(this.shopItems[choice][0], 1);
                            }
                        }
                        this.shopItems = null;
                        return;
                    }
                    default:
                        break;
                }
            }
            // patrolling NPCs walk between the corners of their area
            if (npc.patrolCorners[0][0] != npc.patrolCorners[2][0] || npc.patrolCorners[0][1] != npc.patrolCorners[2][1]) {
                // Patrol steps settle x before y, using the same direction codes as walk tasks.
                int[] target = npc.patrolCorners[npc.cornerIndex];
                if (npc.position[0] < target[0]) {
                    dirOut = 1;
                } else if (npc.position[0] > target[0]) {
                    dirOut = 2;
                } else if (npc.position[1] < target[1]) {
                    dirOut = 3;
                } else if (npc.position[1] > target[1]) {
                    dirOut = 0;
                } else {
                    // At a corner the NPC stops for this frame and heads for the next corner.
                    npc.cornerIndex++;
                    if (npc.cornerIndex >= 4) {
                        npc.cornerIndex = 0;
                    }
                    continue;
                }
                System.arraycopy(npc.center, 0, savedA, 0, 2);
                System.arraycopy(npc.position, 0, savedB, 0, 2);
                npc.move(dirOut);
                if (!canMoveTo(npc.position, 2, i)) {
                    System.arraycopy(savedA, 0, npc.center, 0, 2);
                    System.arraycopy(savedB, 0, npc.position, 0, 2);
                }
            }
        }
    }

    /**
     * On key code 42, collects every remaining pickup within one cell of the controlled player,
     * announces it, adds one to the inventory and removes its row by shifting later rows down.
     * Pickups with negative item ids stay where they are.
     */
    protected void pickupItems() {
        if (this.engine.lastKeyCode != 42) {
            return;
        }
        if (this.selectedActor >= actorCounts[0]) {
            return;
        }
        Sprite player = actors[0][this.selectedActor];
        for (int i = 0; i < this.itemPickupCount; ++i) {
            int[] pickup = this.itemPickups[i];
            if (Math.abs(player.position[0] - pickup[0]) + Math.abs(player.position[1] - pickup[1]) > 1 || pickup[2] < 0) continue;
            this.engine.showAlert(new StringBuffer().append("找到物品:").append(this.engine.readStringAt(TABLE_ITEM_NAMES, pickup[2])).toString());
            addItem(pickup[2], 1);
            for (int j = i; j < this.itemPickupCount - 1; j++) {
                System.arraycopy(this.itemPickups[j + 1], 0, this.itemPickups[j], 0, 3);
            }
            this.itemPickups[this.itemPickupCount - 1] = null;
            --this.itemPickupCount;
        }
    }

    /**
     * If the controlled player stands on an exit cell, this method either blocks the exit or
     * travels through it. Directions follow the grid: 0 lowers y, 1 raises x, 2 lowers x, 3 raises
     * y.
     */
    protected void checkTriggers() {
        if (this.selectedActor >= actorCounts[GROUP_PLAYER]) {
            return;
        }
        Sprite player = actors[GROUP_PLAYER][this.selectedActor];
        for (int i = 0; i < this.triggerCount; i++) {
            int[] trig = this.triggerTable[i];
            if (trig[0] != player.position[0] || trig[1] != player.position[1]) continue;
            if (!this.freeMode) {
                // exits are blocked: step back and show the reason
                int dirKey = 0;
                // Blocked exit: the player steps back one cell against the facing direction and
                // turns around. Facing 1 (raising x) moves back to x − 1 and faces 2.
                switch (player.state[0]) {
                    case 0: {
                        dirKey = 3;
                        player.position[1]++;
                        break;
                    }
                    case 1: {
                        dirKey = 2;
                        player.position[0]--;
                        break;
                    }
                    case 2: {
                        dirKey = 1;
                        player.position[0]++;
                        break;
                    }
                    case 3: {
                        dirKey = 0;
                        player.position[1]--;
                        break;
                    }
                    default:
                        break;
                }
                player.changeDirection(dirKey, true);
                player.center = this.engine.gridToScreen(player.position);
                int pos = 0;
                String text = this.exitMessage;
                do {
                    text = text.substring(pos);
                    pos = this.engine.showDialog(text, 2, this.screenHeight - 40, this.screenWidth - 4, 40, null);
                } while (pos < text.length());
                return;
            }
            // Travel: the target map is loaded with inputLocked cleared, then the player is placed
            // one step past the arrival exit, in the given direction, so the new map's exit does
            // not fire at once. The destination row index refers to the new triggerTable that
            // loadMap has just read.
            int mapTarget = trig[2];
            int dest = trig[3];
            int dirTo = trig[4];
            this.inputLocked = false;
            loadMap(mapTarget);
            player.position[0] = this.triggerTable[dest][0];
            player.position[1] = this.triggerTable[dest][1];
            switch (dirTo) {
                case 0: {
                    player.position[1]--;
                    break;
                }
                case 1: {
                    player.position[0]++;
                    break;
                }
                case 2: {
                    player.position[0]--;
                    break;
                }
                case 3: {
                    player.position[1]++;
                    break;
                }
                default:
                    break;
            }
            player.center = this.engine.gridToScreen(player.position);
            player.changeDirection(dirTo, true);
            this.inputLocked = true;
            return;
        }
    }

    /**
     * Paints the three effect slots in order. A number slot draws its value as text at its
     * position in its colour. An animation slot draws copies of the current frame through clip
     * windows taken from its clip fields. The tick field counts paints.
     */
    protected void drawEffects(Graphics graphics) {
        for (int i = 0; i < 3; i++) {
            int[] fx = this.effectSlots[i];
            if (fx[0] != 0) {
                switch (fx[0]) {
                    case EFFECT_NUMBER: {
                        int x = fx[2];
                        int y = fx[3];
                        int value = fx[4];
                        graphics.setColor(fx[5]);
                        graphics.drawString(new StringBuffer().append("").append(value).toString(), x, y, 0);
                        break;
                    }
                    case EFFECT_ANIMATION: {
                        int style = fx[5];
                        // Layout byte: low nibble columns, high nibble rows. Each row draws
                        // columns / 2 mirrored pairs, 8 pixels apart, with each row 8 pixels
                        // higher and odd rows nudged 2 pixels. Layout 18 (0x12) is two columns and
                        // one row, so one pair is drawn at a single spot. An odd column count
                        // loses its last column, and one column draws nothing.
                        int columns = fx[10] & 0xF;
                        int rows = fx[10] >> 4;
                        int drawX = fx[6];
                        int drawY = fx[7];
                        int clipX = fx[8];
                        int clipY = fx[9];
                        int frameWidth = fx[3];
                        int frameHeight = fx[4];
                        switch (style & 0xFF00) {
                            case 0:
                            case 2: {
                                for (int r = 0; r < rows; r++) {
                                    for (int c = 0; c < columns / 2; c++) {
                                        graphics.setClip(clipX - r % 2 * 2 + c * 8, clipY - r * 8, frameWidth, frameHeight);
                                        graphics.drawImage(this.skillImage, drawX - r % 2 * 2 + c * 8, drawY - r * 8, 0);
                                        graphics.setClip(clipX + r % 2 * 2 - c * 8, clipY - r * 8, frameWidth, frameHeight);
                                        graphics.drawImage(this.skillImage, drawX + r % 2 * 2 - c * 8, drawY - r * 8, 0);
                                    }
                                }
                                break;
                            }
                            case 1:
                                for (int r = 0; r < rows; r++) {
                                    for (int c = 0; c < columns / 2; c++) {
                                        graphics.setClip(clipX + c * 5 + r * 8, clipY - c * 5 + r * 8, frameWidth, frameHeight);
                                        graphics.drawImage(this.skillImage, drawX + c * 5 + r * 8, drawY - c * 5 + r * 8, 0);
                                        graphics.setClip(clipX - c * 5 + r * 8, clipY + c * 5 + r * 8, frameWidth, frameHeight);
                                        graphics.drawImage(this.skillImage, drawX - c * 5 + r * 8, drawY + c * 5 + r * 8, 0);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        break;
                    }
                    default:
                        break;
                }
                fx[1]++;
            }
        }
    }

    /**
     * Switches to the battle scene on the party's command turn. Everyone's facing is saved for
     * exitBattle, enemies turn to direction 3 and the party to 0, all use battle frame set 2, and
     * they are placed at fixed screen points. The caller sets the camera afterwards.
     */
    protected void enterBattle() {
        sceneMode = SCENE_BATTLE;
        for (int i = 0; i < actorCounts[1]; i++) {
            actors[1][i].savedDirection = actors[1][i].state[0];
            actors[1][i].changeDirection(3, false);
            actors[1][i].setFrameSet(2);
        }
        for (int i = 0; i < actorCounts[0]; i++) {
            actors[0][i].savedDirection = actors[0][i].state[0];
            actors[0][i].changeDirection(0, false);
            actors[0][i].setFrameSet(2);
        }
        int rowStep = this.screenHeight / 12;
        int colStep = this.screenWidth / 8;
        int offX = 0;
        int offY = 0;
        // The party is centred at 5/7 of the screen and the enemies, once the divisor doubles to
        // 14, at 5/14. Member 1 sits one column left and one row lower, member 2 one column right
        // and one row higher. On a 240 by 320 screen the party leader stands at (171, 228) and the
        // enemy leader at (85, 114). Members past 2 reuse the previous offsets.
        int divisor = 7;
        for (int side = 0; side <= 1; side++) {
            for (int i = 0; i < actorCounts[side]; i++) {
                switch (i) {
                    case 0:
                        offX = 0;
                        offY = 0;
                        break;
                    case 1:
                        offX = -1;
                        offY = 1;
                        break;
                    case 2:
                        offX = 1;
                        offY = -1;
                        break;
                    default:
                        break;
                }
                actors[side][i].center[0] = this.screenWidth * 5 / divisor + offX * colStep;
                actors[side][i].center[1] = this.screenHeight * 5 / divisor + offY * rowStep;
            }
            divisor += divisor;
        }
        this.cameraX = 0;
        this.cameraY = 0;
    }

    /**
     * Stops any script, fully resets map, party and inventory, and returns to the title scene with
     * the draw flag released, so the next frame runs showMainMenu.
     */
    protected void endGame() {
        if (this.scriptStream != null) {
            try {
                this.scriptStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.scriptStream = null;
        this.gameState = STATE_FREE;
        this.engine.showLoading("结束当前游戏...");
        resetMap(true);
        sceneMode = SCENE_MAIN_MENU;
        this.inputLocked = true;
    }

    /**
     * Returns to the field. Fighters go back to the screen positions of their grid cells, are
     * revived, and get their saved facing and idle frame set back, and the enemies are dropped.
     * After an NPC battle the NPC is removed by shifting its group down, and npcCount drops too,
     * so saveGame can still tell map NPCs from script-added ones.
     */
    protected void exitBattle() {
        sceneMode = SCENE_FIELD;
        for (int side = 0; side <= 1; side++) {
            for (int i = 0; i < actorCounts[side]; i++) {
                Sprite actor = actors[side][i];
                actor.center = this.engine.gridToScreen(actor.position);
                actor.status = ACTOR_ALIVE;
                actor.state[0] = actor.savedDirection;
                actor.setFrameSet(actor.state[0] & 1);
            }
        }
        for (int i = 0; i < actorCounts[1]; i++) {
            actors[1][i] = null;
        }
        actorCounts[1] = 0;
        Sprite.releaseUnused();
        if (this.npcBattle) {
            // the NPC that started the battle is removed from the map
            for (int index = this.battleNpcIndex; index < actorCounts[2] - 1; index++) {
                actors[2][index] = actors[2][index + 1];
            }
            actors[2][actorCounts[2] - 1] = null;
            actorCounts[2]--;
            this.npcCount--;
            Sprite.releaseUnused();
        }
        this.npcBattle = false;
        centerCamera();
        // The party leader is selected again and the pending key cleared, so that key does nothing
        // in the field.
        this.selectedActor = 0;
        this.engine.lastKeyCode = 0;
        System.gc();
    }

    /**
     * Moves to the next actor's command phase: through the party, then to the enemies from 0, then
     * back to party member 0. Dead actors are skipped by recursing, which ends as long as someone
     * in either group is alive.
     */
    protected void advanceTurn() {
        int side = 0;
        int index = 0;
        sceneMode &= 0xFF00;
        sceneMode |= PHASE_COMMAND;
        this.commandIndex = 0;
        switch (sceneMode & 0xF00) {
            case TURN_PLAYER:
                this.selectedActor++;
                side = 0;
                index = this.selectedActor;
                if (this.selectedActor >= actorCounts[0]) {
                    this.selectedEnemy = 0;
                    sceneMode &= 0xF0FF;
                    sceneMode |= TURN_ENEMY;
                    side = 1;
                    index = this.selectedEnemy;
                }
                break;
            case TURN_ENEMY:
                this.selectedEnemy++;
                side = 1;
                index = this.selectedEnemy;
                if (this.selectedEnemy >= actorCounts[1]) {
                    this.selectedActor = 0;
                    // Masking with 0xF000 clears the turn and phase bits together, which gives the
                    // party's turn in the command phase.
                    sceneMode &= 0xF000;
                    sceneMode |= TURN_PLAYER;
                    side = 0;
                    index = this.selectedActor;
                }
                break;
            default:
                break;
        }
        // dead actors are skipped
        if (actors[side][index].status == ACTOR_DEAD) {
            advanceTurn();
        }
    }

    /**
     * Draws each side's member 2, then 0, then 1. With the layout from enterBattle that runs from
     * highest on screen to lowest, so nearer figures overlap farther ones. Fallen actors are not
     * drawn. On the party's turn it adds the command panel, or, on every other frame, the target
     * cursor over the selected enemy.
     */
    protected void drawBattleStage(Graphics graphics) {
        for (int side = 0; side <= 1; side++) {
            if (actorCounts[side] >= 3 && actors[side][2].status != ACTOR_DEAD) {
                actors[side][2].draw(graphics, 0, 0);
            }
            if (actorCounts[side] >= 1 && actors[side][0].status != ACTOR_DEAD) {
                actors[side][0].draw(graphics, 0, 0);
            }
            if (actorCounts[side] >= 2 && actors[side][1].status != ACTOR_DEAD) {
                actors[side][1].draw(graphics, 0, 0);
            }
        }
        if ((sceneMode & 0xF00) == TURN_PLAYER) {
            switch (sceneMode & 0xFF) {
                case PHASE_COMMAND:
                    drawBattleStatus(graphics);
                    break;
                case PHASE_TARGET: {
                    Sprite enemy = actors[1][this.selectedEnemy];
                    if (frameCounter % 2 == 0) {
                        graphics.drawImage(this.cursorIcon, enemy.center[0], enemy.center[1] - enemy.bounds[1] - this.cursorIcon.getHeight() - 3, 0);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Draws the cursor over the acting member, the command panel with the chosen command's outline
     * traced point to point, and a box showing the member's HP and MP.
     */
    protected void drawBattleStatus(Graphics graphics) {
        Sprite player = actors[0][this.selectedActor];
        graphics.drawImage(this.cursorIcon, player.center[0], player.center[1] - player.bounds[1] - this.cursorIcon.getHeight() - 3, 0);
        int iconX = this.screenWidth / 20;
        int iconY = this.screenHeight - 40 - 4;
        graphics.drawImage(this.commandPanel, iconX, iconY, 0);
        int[] cmdLine = commandOutlines[this.commandIndex];
        graphics.setColor(16776960);
        for (int i = 0; i < cmdLine.length - 2; i += 2) {
            graphics.drawLine(iconX + cmdLine[i], iconY + cmdLine[i + 1], iconX + cmdLine[i + 2], iconY + cmdLine[i + 3]);
        }
        graphics.setColor(10256988);
        int boxX = this.screenWidth / 2 - 8;
        int boxY = this.screenHeight - (this.engine.lineHeight - 4) * 2;
        int boxW = this.screenWidth / 2 + 6;
        int boxH = (this.engine.lineHeight - 4) * 2;
        graphics.drawRect(boxX, boxY, boxW, boxH);
        graphics.setColor(2364940);
        graphics.fillRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
        player.drawAt(graphics, boxX + 7, boxY + boxH - 4);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("").append(player.state[2]).append("/").append(player.state[3]).toString(), boxX + 16, boxY + 2, 0);
        graphics.setColor(65535);
        graphics.drawString(new StringBuffer().append("").append(player.state[4]).append("/").append(player.state[5]).toString(), boxX + 16, boxY + 2 + this.engine.lineHeight - 4, 0);
    }

    /**
     * Runs on the key thread for every press but acts only while a modal view is open. The FIRE
     * game action (8 in MIDP) is mapped to -7, so it works as confirm everywhere.
     */
    protected void handleKeyCode(int keyCode) {
        int key = keyCode;
        if (getGameAction(key) == 8) {
            key = -7;
        }
        switch (this.menuMode) {
            case VIEW_STATUS:
            case VIEW_EQUIP: {
                // Status pages close on any navigation or confirm key and hand the key code back
                // through menuCursor; showGameMenu then decides what the key meant.
                if (key == -8 || key == -7 || key == -3 || key == -4 || key == KEY_UP || key == -2) {
                    this.menuMode = 0;
                }
                this.menuCursor = key;
                break;
            }
            case VIEW_SPELLS:
            case VIEW_ITEMS: {
                switch (key) {
                    case -7: {
                        this.menuMode = 0;
                        break;
                    }
                    case KEY_BACK: {
                        this.menuMode = 0;
                        this.menuCursor = -1;
                        break;
                    }
                    case -2:
                    case 56: {
                        // Down and the 8 key move down, up and the 2 key move up, clamped to the
                        // list. Confirm closes with the cursor as the choice, and back closes with
                        // -1.
                        ++this.menuCursor;
                        if (this.menuCursor >= this.menuCount) {
                            this.menuCursor = this.menuCount - 1;
                        }
                        break;
                    }
                    case KEY_UP:
                    case 50: {
                        --this.menuCursor;
                        if (this.menuCursor < 0) {
                            this.menuCursor = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case VIEW_BATTLE_STATUS: {
                if (key != -8 && key != -7) break;
                this.menuMode = 0;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws whichever modal view menuMode names, over the scene. List views scroll so that once
     * the cursor passes the last visible row, it stays on that row.
     */
    protected void drawOverlay(Graphics graphics) {
        Sprite player = actors[GROUP_PLAYER][this.selectedActor];
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        switch (this.menuMode) {
            case VIEW_STATUS:
            case VIEW_BATTLE_STATUS: {
                this.engine.paintFrame(graphics, 0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString(player.label, 6, 6, 0);
                player.drawAt(graphics, 12 + player.bounds[0], this.engine.lineHeight + 10 + player.bounds[1]);
                int col = this.screenWidth / 3 - 4;
                int row = this.engine.lineHeight - 16;
                graphics.drawString(new StringBuffer().append("经验 ").append(player.state[12]).append("/").append(calcEffect(CALC_EXP_NEEDED, null, null, actors[0][this.selectedActor].state[13])).toString(), col, row, 0);
                row += this.engine.lineHeight + 1;
                graphics.drawString(new StringBuffer().append("体力 ").append(player.state[2]).append("/").append(player.state[3]).toString(), col, row, 0);
                graphics.drawString(new StringBuffer().append("真气 ").append(player.state[4]).append("/").append(player.state[5]).toString(), col, row += this.engine.lineHeight, 0);
                graphics.drawString(new StringBuffer().append("武术 ").append(player.state[6]).toString(), 6, row += this.engine.lineHeight, 0);
                graphics.drawString(new StringBuffer().append("体质 ").append(player.state[8]).toString(), this.screenWidth / 2, row, 0);
                graphics.drawString(new StringBuffer().append("灵力 ").append(player.state[7]).toString(), 6, row += this.engine.lineHeight, 0);
                graphics.drawString(new StringBuffer().append("吉运 ").append(player.state[10]).toString(), this.screenWidth / 2, row, 0);
                graphics.drawString(new StringBuffer().append("身法 ").append(player.state[9]).toString(), 6, row += this.engine.lineHeight, 0);
                graphics.drawString(new StringBuffer().append("等级 ").append(player.state[13]).toString(), this.screenWidth / 2, row, 0);
                if (this.menuMode == VIEW_STATUS) {
                    int hintX = 6;
                    int hintY = this.screenHeight - this.engine.lineHeight;
                    graphics.drawString("左右:装备", hintX, hintY, 0);
                    graphics.drawString("上下:角色", this.screenWidth - this.engine.font.stringWidth("上下:角色") - 6, hintY, 0);
                }
                this.engine.setSoftKeys("返回", "确定");
                break;
            }
            case VIEW_EQUIP: {
                this.engine.paintFrame(graphics, 0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString(player.label, 6, 6, 0);
                player.drawAt(graphics, 12 + player.bounds[0], this.engine.lineHeight + 10 + player.bounds[1]);
                int col = this.screenWidth / 3 - 6;
                int y = 20;
                int slot = player.state[14];
                graphics.drawString(new StringBuffer().append("头戴 ").append(slot < 0 ? "空" : this.engine.readStringAt(TABLE_ITEM_NAMES, slot)).toString(), col, y, 0);
                y += this.engine.lineHeight + 2;
                slot = player.state[15];
                graphics.drawString(new StringBuffer().append("身穿 ").append(slot < 0 ? "空" : this.engine.readStringAt(TABLE_ITEM_NAMES, slot)).toString(), col, y, 0);
                y += this.engine.lineHeight + 2;
                slot = player.state[16];
                graphics.drawString(new StringBuffer().append("手持 ").append(slot < 0 ? "空" : this.engine.readStringAt(TABLE_ITEM_NAMES, slot)).toString(), col, y, 0);
                y += this.engine.lineHeight + 2;
                slot = player.state[17];
                graphics.drawString(new StringBuffer().append("佩戴 ").append(slot < 0 ? "空" : this.engine.readStringAt(TABLE_ITEM_NAMES, slot)).toString(), col, y, 0);
                int hintX = 6;
                int hintY = this.screenHeight - this.engine.lineHeight;
                graphics.drawString("左右:状态", hintX, hintY, 0);
                graphics.drawString("上下:角色", this.screenWidth - this.engine.font.stringWidth("上下:角色") - 6, hintY, 0);
                this.engine.setSoftKeys("返回", "确定");
                break;
            }
            case VIEW_SPELLS: {
                int x = 0;
                int y = 0;
                int width = this.screenWidth;
                int panelH = this.screenHeight / 2 + 8;
                // The spell count is refreshed from the player during paint, and handleKeyCode
                // clamps the cursor against it.
                this.menuCount = player.spellCount;
                // The number of visible rows is panelH / lineHeight. With 8 rows and the cursor on
                // 10, rows 3 to 10 are shown.
                int first = this.menuCursor >= panelH / this.engine.lineHeight - 1 ? this.menuCursor - (panelH / this.engine.lineHeight - 1) : 0;
                int last = first + panelH / this.engine.lineHeight >= this.menuCount ? this.menuCount : first + panelH / this.engine.lineHeight;
                this.engine.paintFrame(graphics, x, y, width, panelH);
                for (int i = first; i < last; i++) {
                    if (i == this.menuCursor) {
                        graphics.setColor(255, 255, 0);
                    } else {
                        graphics.setColor(255, 255, 255);
                    }
                    graphics.drawString(this.engine.readStringAt(TABLE_SPELL_NAMES, player.spells[i]), x + 16, y + 4 + (i - first) * this.engine.lineHeight, 0);
                }
                y = this.screenHeight * 2 / 3;
                panelH = this.screenHeight / 3;
                this.engine.paintFrame(graphics, x, y, width, panelH);
                y = this.screenHeight * 2 / 3;
                panelH = this.screenHeight / 3;
                this.engine.paintFrame(graphics, x, y, width, panelH);
                graphics.setColor(255, 255, 255);
                // Details of the highlighted spell: power and cost, and whether it hits one enemy
                // or all.
                int[] spell = this.engine.readIntArray(TABLE_SPELLS, player.spells[this.menuCursor], 7, 1);
                graphics.drawString(new StringBuffer().append("攻击: ").append(spell[5]).append("消耗: ").append(spell[6]).toString(), x + 4, y + 6, 0);
                if (spell[3] == 0) {
                    graphics.drawString("单体攻击", x + 4, y + 6 + this.engine.lineHeight, 0);
                } else {
                    graphics.drawString("全体攻击", x + 4, y + 6 + this.engine.lineHeight, 0);
                }
                this.engine.setSoftKeys("返回", "确定");
                break;
            }
            case VIEW_ITEMS: {
                int x = 0;
                int y = 0;
                int width = this.screenWidth;
                int panelH = this.screenHeight / 2 + 8;
                int first = this.menuCursor >= panelH / this.engine.lineHeight - 1 ? this.menuCursor - (panelH / this.engine.lineHeight - 1) : 0;
                int last = first + panelH / this.engine.lineHeight >= this.menuCount ? this.menuCount : first + panelH / this.engine.lineHeight;
                this.engine.paintFrame(graphics, x, y, width, panelH);
                for (int i = first; i < last; i++) {
                    if (i == this.menuCursor) {
                        graphics.setColor(255, 255, 0);
                    } else {
                        graphics.setColor(255, 255, 255);
                    }
                    graphics.drawString(this.engine.readStringAt(TABLE_ITEM_NAMES, this.shopItems[i][0]), x + 8, y + 4 + (i - first) * this.engine.lineHeight, 0);
                    // Negative counts, used by shop lists, hide the count column.
                    if (this.shopItems[i][1] >= 0) {
                        graphics.drawString(new StringBuffer().append("").append(this.shopItems[i][1]).toString(), this.screenWidth / 2 + x + 16, y + 4 + (i - first) * this.engine.lineHeight, 0);
                    }
                }
                y = this.screenHeight * 2 / 3;
                panelH = this.screenHeight / 3;
                this.engine.paintFrame(graphics, x, y, width, panelH);
                graphics.setColor(255, 255, 255);
                String desc = "";
                // The detail line depends on the item kind: restore items show HP and MP gains,
                // equipment shows attack and defence bonuses, and other kinds show only the price.
                int[] item = this.engine.readIntArray(TABLE_ITEMS, this.shopItems[this.menuCursor][0], 8, 2);
                switch (item[0]) {
                    case ITEM_RESTORE: {
                        desc = new StringBuffer().append("体力:+").append(item[2]).append(" 魔法:+").append(item[3]).toString();
                        break;
                    }
                    case ITEM_HEAD:
                    case ITEM_ARMOR:
                    case ITEM_WEAPON:
                    case ITEM_ACCESSORY: {
                        desc = new StringBuffer().append("攻击:+").append(item[2]).append("防御:+").append(item[3]).toString();
                        break;
                    }
                    default:
                        break;
                }
                graphics.drawString(desc, x + 4, y + 6, 0);
                graphics.drawString(new StringBuffer().append("价格").append(item[1]).toString(), x + 4, y + 6 + this.engine.lineHeight, 0);
                this.engine.setSoftKeys("返回", "选择");
                break;
            }
            case VIEW_SPLASH_FIRST:
            case VIEW_SPLASH_SECOND:
            case VIEW_SPLASH_THIRD: {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(this.fullImage, 0, 0, 0);
                break;
            }
            case VIEW_BLANK: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens a modal view and returns its result. Splash and blank views are painted once and
     * closed at once. Other views repaint in a spin loop until handleKeyCode, on the key thread,
     * sets menuMode to something else. The pending key is then cleared so the frame loop does not
     * act on the closing key. The result is the list row, -1 for back, or, for the status views,
     * the key code that closed them.
     */
    protected int waitForInput(int mode) {
        this.menuCursor = 0;
        this.menuMode = mode;
        switch (mode) {
            case VIEW_SPLASH_FIRST:
            case VIEW_SPLASH_SECOND:
            case VIEW_SPLASH_THIRD:
            case VIEW_BLANK: {
                this.repaint();
                this.serviceRepaints();
                this.menuMode = 0;
                break;
            }
            default: {
                while (this.menuMode == mode) {
                    this.repaint();
                    this.serviceRepaints();
                }
                break;
            }
        }
        this.engine.lastKeyCode = 0;
        return this.menuCursor;
    }

    /**
     * Builds the whole save in memory and then writes it as record 1. It returns 0 when saved, 1
     * when the save does not fit, and -1 for any other error, holding inputLocked throughout. The
     * layout is: slot, bank, map, event table, exit state, script objects, variables, each group's
     * actors, the four stat snapshots, camera focus, inventory and gold. loadGame reads it back in
     * the same order, so the two must change together.
     */
    protected int saveGame(int slot) {
        while (!this.inputLocked) {
        }
        this.inputLocked = false;
        int result;
        try {
            // Only one save exists, in record 1. It is replaced only once the new save is built
            // and fits, so a save that fails leaves the old one.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Menu saves pass -1 here; loadGame uses it to choose between reloading the map and
            // running script 101.
            out.writeInt(slot);
            out.writeByte((byte) GameScreen.currentBank);
            out.writeByte(this.mapId);
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 5; j++) {
                    out.writeInt(eventTable[i][j]);
                }
            }
            out.writeBoolean(this.freeMode);
            out.writeUTF(this.exitMessage);
            out.writeByte((byte) this.mapObjectCount);
            for (int i = 0; i < this.mapObjectCount; i++) {
                out.writeShort((short) this.mapObjects[i][0]);
                out.writeShort((short) this.mapObjects[i][1]);
                out.writeByte((byte) this.mapObjects[i][3]);
            }
            for (int i = 0; i < 5; i++) {
                out.writeInt(this.scriptVars[i]);
            }
            for (int g = 0; g <= 2; g++) {
                int startIdx;
                // NPCs loaded with the map are not saved
                if (g == 2) {
                    out.writeByte((byte) (actorCounts[2] - this.npcCount));
                    startIdx = this.npcCount;
                } else {
                    out.writeByte((byte) actorCounts[g]);
                    startIdx = 0;
                }
                for (int i = startIdx; i < actorCounts[g]; i++) {
                    Sprite a = actors[g][i];
                    // Per actor: sprite id, animation index, label, grid cell, status, all 18
                    // stats as shorts, then the spells.
                    out.writeByte(a.spriteId);
                    out.writeByte(a.animIndex);
                    out.writeUTF(a.label);
                    out.writeShort((short) a.position[0]);
                    out.writeShort((short) a.position[1]);
                    out.writeInt(a.status);
                    for (int j = 0; j < 18; j++) {
                        out.writeShort((short) a.state[j]);
                    }
                    out.writeByte((byte) a.spellCount);
                    for (int j = 0; j < a.spellCount; j++) {
                        out.writeByte(a.spells[j]);
                    }
                }
            }
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 18; j++) {
                    out.writeShort((short) this.storedStats[i][j]);
                }
                // An empty snapshot slot is written as a zero-length spell list.
                if (this.storedSpells[i] != null) {
                    out.writeByte((byte) this.storedSpells[i].length);
                    for (int j = 0; j < this.storedSpells[i].length; j++) {
                        out.writeByte(this.storedSpells[i][j]);
                    }
                } else {
                    out.writeByte(0);
                }
            }
            out.writeByte((byte) this.focus[0]);
            out.writeByte((byte) this.focus[1]);
            out.writeInt(this.inventoryCount);
            for (int i = 0; i < this.inventoryCount; i++) {
                out.writeByte(this.inventory[i][0]);
                out.writeByte(this.inventory[i][1]);
            }
            out.writeInt(this.gold);
            byte[] data = bytes.toByteArray();
            // Opening with true creates the store if it does not exist yet.
            RecordStore store = RecordStore.openRecordStore("rc", true);
            // A save that does not fit counts as "store full" (1), not as an error. The old
            // save's space is reused, so it counts as available.
            boolean hasSave = store.getNumRecords() > 0;
            int oldSize = hasSave ? store.getRecordSize(1) : 0;
            if (data.length < store.getSizeAvailable() + oldSize) {
                if (hasSave) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
                result = 0;
            } else {
                result = 1;
            }
            store.closeRecordStore();
            out.close();
            bytes.close();
        } catch (RecordStoreFullException e) {
            result = 1;
        } catch (Exception ex) {
            result = -1;
        }
        System.gc();
        this.inputLocked = true;
        return result;
    }

    /**
     * Returns 1 when no save exists, -1 when the header is invalid or anything throws, and 0 after
     * restoring. A positive stored slot overrides the bank byte, and the resulting bank must be 1
     * to 19. A menu save (slot -1) reloads its map first, which sets npcCount so the saved
     * script-added NPCs are appended after the map's own. Other saves start script 101 at the end
     * instead.
     */
    protected int loadGame() {
        while (!this.inputLocked) {
        }
        this.inputLocked = false;
        int bank = 0;
        int result;
        try {
            RecordStore store = RecordStore.openRecordStore("rc", true);
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                this.inputLocked = true;
                return 1;
            }
            byte[] data = this.engine.readRecord(store, 1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            store.closeRecordStore();
            int slotHint = in.readInt();
            int slotByte = in.readByte();
            if (slotHint > 0) {
                slotByte = slotHint;
            }
            if (slotByte <= 0 || slotByte >= 20) {
                this.inputLocked = true;
                return -1;
            }
            // The resource bank is switched before any map or image is loaded from it.
            this.engine.setResourceBank(slotByte);
            this.inputLocked = true;
            for (int i = 0; i < 6; i++) {
                // Cached images past the counts kept by the engine's localCounts table are
                // dropped, because the new bank may differ.
                for (int j = GameScreen.localCounts[2]; j < this.mapImages[i].length; j++) {
                    this.mapImages[i][j] = null;
                }
            }
            mapLayers = null;
            for (int i = 0; i < 2; i++) {
                for (int j = GameScreen.localCounts[1]; j < spriteImages[i].length; j++) {
                    spriteImages[i][j] = null;
                }
            }
            this.freeMode = true;
            GameScreen.currentBank = slotByte;
            this.mapId = in.readByte();
            if (slotHint == -1) {
                loadMap(this.mapId);
            }
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 5; j++) {
                    eventTable[i][j] = in.readInt();
                }
            }
            this.freeMode = in.readBoolean();
            this.exitMessage = in.readUTF();
            // Objects are restored into group 0, the only group they draw from, loading any image
            // that is not cached.
            this.mapObjectCount = in.readByte();
            for (int i = 0; i < this.mapObjectCount; i++) {
                this.mapObjects[i][0] = in.readShort();
                this.mapObjects[i][1] = in.readShort();
                this.mapObjects[i][3] = in.readByte();
                if (this.mapImages[0][this.mapObjects[i][3]] == null) {
                    this.mapImages[0][this.mapObjects[i][3]] = this.engine.loadFramedImage(RES_TILE, this.mapObjects[i][3]);
                }
            }
            for (int i = 0; i < 5; i++) {
                this.scriptVars[i] = in.readInt();
            }
            int[] pos = new int[2];
            for (int g = 0; g <= 2; g++) {
                actorCounts[g] = in.readByte();
                for (int i = 0; i < actorCounts[g]; i++) {
                    byte readType = in.readByte();
                    byte readSide = in.readByte();
                    String readLabel = in.readUTF();
                    pos[0] = in.readShort();
                    pos[1] = in.readShort();
                    // Actors are rebuilt facing direction 1, and then all their stats, direction
                    // included, are overwritten from the save. The second saved byte picks their
                    // frame set.
                    Sprite a = new Sprite(this.engine, g, readType, pos[0], pos[1], 1, 0, readLabel, spriteImages);
                    a.status = in.readInt();
                    for (int j = 0; j < 18; j++) {
                        a.state[j] = in.readShort();
                    }
                    byte readCount = in.readByte();
                    a.spellCount = readCount;
                    for (int j = 0; j < readCount; j++) {
                        a.spells[j] = in.readByte();
                    }
                    a.setFrameSet(readSide);
                    if (g == 2) {
                        // Script-added NPCs are placed after the npcCount NPCs the reloaded map
                        // created, and the group count is then raised by npcCount.
                        actors[g][this.npcCount + i] = a;
                    } else {
                        actors[g][i] = a;
                    }
                }
                if (g == 2) {
                    actorCounts[2] = actorCounts[2] + this.npcCount;
                }
            }
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 18; j++) {
                    this.storedStats[i][j] = in.readShort();
                }
                byte readLen = in.readByte();
                // A zero length restores an empty snapshot slot as null, matching how saveGame
                // writes it.
                if (readLen > 0) {
                    this.storedSpells[i] = new byte[readLen];
                    for (int j = 0; j < this.storedSpells[i].length; j++) {
                        this.storedSpells[i][j] = in.readByte();
                    }
                } else {
                    this.storedSpells[i] = null;
                }
            }
            this.focus[0] = in.readByte();
            this.focus[1] = in.readByte();
            this.inventoryCount = in.readInt();
            for (int i = 0; i < this.inventoryCount; i++) {
                this.inventory[i][0] = in.readByte();
                this.inventory[i][1] = in.readByte();
            }
            this.gold = in.readInt();
            if (slotHint == -1) {
                sceneMode = SCENE_FIELD;
            } else {
                openScript(OP_CALL_SCRIPT);
            }
            if (musicOn) {
                this.engine.playMidi(1);
            }
            in.close();
            bytes.close();
            result = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = -1;
            System.gc();
            this.inputLocked = true;
        }
        return result;
    }

    /**
     * Adds to an existing stack, capping it at 99, so 95 plus 10 gives 99. Otherwise it appends a
     * new row while fewer than 150 rows exist; a new item beyond that is not added.
     */
    protected void addItem(int itemId, int count) {
        int i = 0;
        while (i < this.inventoryCount) {
            if (this.inventory[i][0] != itemId) {
                ++i;
                continue;
            }
            if (this.inventory[i][1] + count <= 99) {
                this.inventory[i][1] += (byte) count;
            } else {
                this.inventory[i][1] = 99;
            }
            break;
        }
        if (i == this.inventoryCount && this.inventoryCount < MAX_INVENTORY) {
            this.inventory[this.inventoryCount][0] = (byte) itemId;
            this.inventory[this.inventoryCount][1] = (byte) count;
            ++this.inventoryCount;
        }
    }

    /**
     * Applies one item to party member actorIdx, then removes one of it from the inventory. Boosts
     * raise martial and body without recomputing max HP. Equipping first returns the item already
     * in that slot to the inventory.
     */
    protected void applyItemEffect(int actorIdx, int itemId) {
        Sprite player = actors[0][actorIdx];
        int[] item = this.engine.readIntArray(TABLE_ITEMS, itemId, 8, 2);
        switch (item[0]) {
            case ITEM_RESTORE: {
                player.state[2] = player.state[2] + item[2];
                player.state[4] = player.state[4] + item[3];
                if (player.state[2] > player.state[3]) {
                    player.state[2] = player.state[3];
                }
                if (player.state[4] > player.state[5]) {
                    player.state[4] = player.state[5];
                }
                break;
            }
            case ITEM_BOOST: {
                player.state[6] = player.state[6] + item[2];
                player.state[8] = player.state[8] + item[3];
                break;
            }
            case ITEM_HEAD:
            case ITEM_ARMOR:
            case ITEM_WEAPON:
            case ITEM_ACCESSORY: {
                // the item kind doubles as the equipment slot index
                if (player.state[item[0]] >= 0) {
                    addItem(player.state[item[0]], 1);
                }
                player.state[item[0]] = itemId;
                break;
            }
            default:
                break;
        }
        removeItem(itemId, 1);
    }

    /**
     * Takes count from the first row with this id. When the count reaches 0 or below, the row is
     * removed by shifting later rows up. An id not held changes nothing.
     */
    protected void removeItem(int itemId, int count) {
        int i = 0;
        while (i < this.inventoryCount) {
            if (this.inventory[i][0] != itemId) {
                ++i;
                continue;
            }
            this.inventory[i][1] -= (byte) count;
            if (this.inventory[i][1] <= 0) {
                this.inventory[i][1] = 0;
                for (int j = i; j < this.inventoryCount - 1; ++j) {
                    this.inventory[j][0] = this.inventory[j + 1][0];
                    this.inventory[j][1] = this.inventory[j + 1][1];
                }
                --i;
                --this.inventoryCount;
            }
            break;
        }
    }

    /**
     * Starts script scriptNo from the top and drops any saved caller; runScript picks it up on the
     * next frame. A failed open is only printed.
     */
    protected void openScript(int scriptNo) {
        try {
            this.scriptStream = this.engine.openStream(RES_SCRIPT, scriptNo);
            this.savedScriptStream = null;
            this.gameState = STATE_SCRIPT;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs script ops until one that yields to the frame loop. Ops that set chain run
     * straight into the next op within the same frame. Ops that do not set it end this frame's
     * work.
     */
    protected void runScript() {
        // skipLength exists only for this call, so op 1 must come earlier in the same chained run
        // as the conditional that uses it. Each conditional skips that many bytes when its test
        // fails.
        int skipLength = 0;
        boolean chain = true;
        // Waits for the handoff flag and then holds it, so paint leaves the scene alone while ops
        // change it.
        while (!this.inputLocked) {
        }
        this.inputLocked = false;
        while (chain) {
            chain = false;
            int op = this.engine.readIntLe(this.scriptStream, 1);
            switch (op) {
                // For example, op 1 with 12 followed by op 34 on variable 0 with limit 5 skips the
                // next 12 bytes when variable 0 is 5 or less.
                case OP_JUMP_SIZE: {
                    skipLength = this.engine.readUnsignedLe(this.scriptStream, 2);
                    chain = true;
                    break;
                }
                case OP_LOAD_MAP: {
                    // Loading a map also switches to the field scene and ends this frame's work.
                    loadMap(this.engine.readIntLe(this.scriptStream, 1));
                    sceneMode = SCENE_FIELD;
                    break;
                }
                case OP_SET_EVENT: {
                    int slot = this.engine.readIntLe(this.scriptStream, 1);
                    int type = this.engine.readIntLe(this.scriptStream, 1);
                    int script = this.engine.readIntLe(this.scriptStream, 1);
                    int map = this.engine.readIntLe(this.scriptStream, 1);
                    int x = this.engine.readUnsignedLe(this.scriptStream, 2);
                    int y = this.engine.readUnsignedLe(this.scriptStream, 2);
                    int[] ev = eventTable[slot];
                    ev[1] = type;
                    ev[0] = script;
                    ev[2] = map;
                    ev[3] = x;
                    ev[4] = y;
                    chain = true;
                    break;
                }
                case OP_ADD_ACTOR: {
                    int group = this.engine.readIntLe(this.scriptStream, 1);
                    int spriteId = this.engine.readIntLe(this.scriptStream, 1);
                    int x = this.engine.readUnsignedLe(this.scriptStream, 2);
                    int y = this.engine.readUnsignedLe(this.scriptStream, 2);
                    int dir = this.engine.readIntLe(this.scriptStream, 1);
                    String label = this.engine.readUtfString(this.scriptStream);
                    int hidden = this.engine.readIntLe(this.scriptStream, 1);
                    // Appended at the end of its group, raising actorCounts for that group by one.
                    actors[group][actorCounts[group]] = new Sprite(this.engine, group, spriteId, x, y, dir, hidden, label, spriteImages);
                    actorCounts[group] = actorCounts[group] + 1;
                    break;
                }
                case OP_SET_STAT: {
                    int group = this.engine.readIntLe(this.scriptStream, 1);
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    int field = this.engine.readIntLe(this.scriptStream, 1);
                    int value = this.engine.readUnsignedLe(this.scriptStream, 2);
                    // Writes a 2-byte value into one state field. Field 0 is the direction, which
                    // also needs the sprite's pose updated.
                    actors[group][idx].state[field] = value;
                    if (field == 0) {
                        actors[group][idx].changeDirection(actors[group][idx].state[0], true);
                    }
                    break;
                }
                case OP_END: {
                    try {
                        this.scriptStream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Returns to the single saved caller if there is one, resuming right after its
                    // op 101. Otherwise the script is over and play becomes free.
                    if (this.savedScriptStream != null) {
                        this.scriptStream = this.savedScriptStream;
                        this.savedScriptStream = null;
                        break;
                    }
                    this.scriptStream = null;
                    this.gameState = STATE_FREE;
                    break;
                }
                case OP_DIALOG: {
                    int group = this.engine.readIntLe(this.scriptStream, 1);
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    String text = this.engine.readUtfString(this.scriptStream);
                    // 255 in either byte means no speaker.
                    Sprite speaker = group == 255 || idx == 255 ? null : actors[group][idx];
                    int pos = 0;
                    // Set true during the dialog so paint keeps drawing the scene behind it.
                    this.inputLocked = true;
                    do {
                        int savedPos = pos;
                        String savedText = text;
                        text = text.substring(pos);
                        pos = this.engine.showDialog(text, 2, this.screenHeight - 36, this.screenWidth - 4, 36, speaker);
                        // Back during a page offers to quit. If the player declines, the same page
                        // is shown again; if the player confirms, the loop ends with the game
                        // already reset by endGame.
                        if (this.engine.lastAction == -8) {
                            if (this.confirmExit()) {
                                break;
                            }
                            pos = savedPos;
                            text = savedText;
                        }
                        this.repaint(this.engine.panelX, this.engine.panelY, this.engine.panelWidth, this.engine.panelHeight);
                        this.serviceRepaints();
                    } while (pos < text.length());
                    this.inputLocked = false;
                    break;
                }
                case OP_WALK_TO: {
                    int group = this.engine.readIntLe(this.scriptStream, 1);
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    int x = this.engine.readUnsignedLe(this.scriptStream, 2);
                    int y = this.engine.readUnsignedLe(this.scriptStream, 2);
                    // Blocking walk task. It advances only on frames when no script is running, so
                    // a script normally follows it with op 23.
                    int[] ev = this.scheduledEvents[this.scheduledCount];
                    ev[0] = TASK_BLOCKING | TASK_WALK;
                    ev[1] = group;
                    ev[2] = idx;
                    ev[3] = x;
                    ev[4] = y;
                    ++this.scheduledCount;
                    break;
                }
                case OP_WAIT_MOVES: {
                    // Yields; updateMoves hands control back once every blocking task has ended.
                    this.gameState = STATE_WAIT_MOVES;
                    break;
                }
                case OP_ANIMATE: {
                    int group = this.engine.readIntLe(this.scriptStream, 1);
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    int anim = this.engine.readIntLe(this.scriptStream, 1);
                    int flag = this.engine.readIntLe(this.scriptStream, 1);
                    int[] ev = this.scheduledEvents[this.scheduledCount];
                    // Flag 0 plays once and holds op 23 until it ends. Any other value loops until
                    // op 44 stops the actor.
                    if (flag == 0) {
                        ev[0] = TASK_BLOCKING | TASK_ANIMATE;
                    } else {
                        ev[0] = TASK_LOOPING | TASK_ANIMATE;
                    }
                    ev[1] = group;
                    ev[2] = idx;
                    ev[3] = anim;
                    actors[group][idx].setFrameSet(anim);
                    ++this.scheduledCount;
                    break;
                }
                case OP_FOCUS: {
                    this.focus[0] = this.engine.readIntLe(this.scriptStream, 1);
                    this.focus[1] = this.engine.readIntLe(this.scriptStream, 1);
                    centerCamera();
                    break;
                }
                case OP_BATTLE: {
                    int flag = this.engine.readIntLe(this.scriptStream, 1);
                    int x = this.engine.readUnsignedLe(this.scriptStream, 2);
                    int y = this.engine.readUnsignedLe(this.scriptStream, 2);
                    // Flag 1 makes a loss end the game. Enemies must already be in group 1, for
                    // example added by op 18, since enterBattle lays out whatever group 1 holds.
                    if (flag == 1) {
                        this.lossEndsGame = true;
                    } else {
                        this.lossEndsGame = false;
                    }
                    enterBattle();
                    this.cameraX = x;
                    this.cameraY = y;
                    this.gameState = STATE_BATTLE_SCRIPT;
                    break;
                }
                case OP_LEARN_SKILL: {
                    int group = this.engine.readIntLe(this.scriptStream, 1);
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    byte skill = (byte) this.engine.readIntLe(this.scriptStream, 1);
                    Sprite a = actors[group][idx];
                    a.spells[a.spellCount] = skill;
                    ++a.spellCount;
                    chain = true;
                    break;
                }
                case OP_ADD_ITEM: {
                    this.addItem(this.engine.readIntLe(this.scriptStream, 1), this.engine.readIntLe(this.scriptStream, 1));
                    chain = true;
                    break;
                }
                case OP_REMOVE_ACTOR: {
                    int group = this.engine.readIntLe(this.scriptStream, 1);
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    // Later actors shift down, so indices in later ops refer to the shifted order.
                    for (int i = idx; i < actorCounts[group] - 1; i++) {
                        actors[group][i] = actors[group][i + 1];
                    }
                    actors[group][actorCounts[group] - 1] = null;
                    actorCounts[group] = actorCounts[group] - 1;
                    Sprite.releaseUnused();
                    break;
                }
                case OP_REMOVE_ITEM: {
                    this.removeItem(this.engine.readIntLe(this.scriptStream, 1), this.engine.readIntLe(this.scriptStream, 1));
                    chain = true;
                    break;
                }
                case OP_CLEAR_GROUP: {
                    int group = this.engine.readIntLe(this.scriptStream, 1);
                    for (int i = 0; i < actorCounts[group]; i++) {
                        actors[group][i] = null;
                    }
                    actorCounts[group] = 0;
                    Sprite.releaseUnused();
                    break;
                }
                case OP_VAR_ADD: {
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    int amount = this.engine.readUnsignedLe(this.scriptStream, 2);
                    this.scriptVars[idx] = this.scriptVars[idx] + amount;
                    chain = true;
                    break;
                }
                case OP_VAR_SUB: {
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    int amount = this.engine.readUnsignedLe(this.scriptStream, 2);
                    this.scriptVars[idx] = this.scriptVars[idx] - amount;
                    chain = true;
                    break;
                }
                case OP_IF_GREATER: {
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    int limit = this.engine.readUnsignedLe(this.scriptStream, 2);
                    // The guarded bytes run only when the variable is greater than the limit.
                    if (this.scriptVars[idx] <= limit) {
                        try {
                            this.scriptStream.skip(skipLength);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    chain = true;
                    break;
                }
                case OP_IF_LESS: {
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    int limit = this.engine.readUnsignedLe(this.scriptStream, 2);
                    // The guarded bytes run only when the variable is less than the limit.
                    if (this.scriptVars[idx] >= limit) {
                        try {
                            this.scriptStream.skip(skipLength);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    chain = true;
                    break;
                }
                case OP_VAR_SET: {
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    int value = this.engine.readUnsignedLe(this.scriptStream, 2);
                    this.scriptVars[idx] = value;
                    chain = true;
                    break;
                }
                // Plays effect image imgIdx over frames frames at a grid cell, using layout 18
                // (one mirrored pair on one row), with no delay between frames. The frame's bottom
                // sits 6 pixels below the cell's screen point and its left edge 6 pixels left of
                // it.
                case OP_EFFECT: {
                    int imgIdx = this.engine.readIntLe(this.scriptStream, 1);
                    int frames = this.engine.readIntLe(this.scriptStream, 1);
                    int baseX = this.engine.readUnsignedLe(this.scriptStream, 2);
                    int baseY = this.engine.readUnsignedLe(this.scriptStream, 2);
                    int[] pos = this.engine.gridToScreen(new int[]{baseX, baseY});
                    this.skillImage = this.engine.loadFramedImage(RES_EFFECT, imgIdx);
                    int[] fx = this.effectSlots[0];
                    fx[0] = 2;
                    fx[1] = 0;
                    fx[2] = frames;
                    fx[3] = this.skillImage.getWidth() / frames;
                    fx[4] = this.skillImage.getHeight();
                    fx[5] = 0;
                    fx[10] = 18;
                    fx[6] = pos[0] - 6;
                    fx[7] = pos[1] + 6 - fx[4];
                    fx[8] = fx[6];
                    fx[9] = fx[7];
                    this.inputLocked = true;
                    for (int i = 0; i < frames; ++i) {
                        this.repaint();
                        this.serviceRepaints();
                        fx[6] = fx[6] - fx[3];
                    }
                    this.inputLocked = false;
                    fx[0] = 0;
                    this.skillImage = null;
                    break;
                }
                case OP_ADD_OBJECT: {
                    int x = this.engine.readUnsignedLe(this.scriptStream, 2);
                    int y = this.engine.readUnsignedLe(this.scriptStream, 2);
                    int imgIdx = this.engine.readIntLe(this.scriptStream, 1);
                    // Each object takes the next free slot and draws from image group 0.
                    int[] pick = this.mapObjects[this.mapObjectCount];
                    pick[0] = x;
                    pick[1] = y;
                    pick[3] = imgIdx;
                    if (this.mapImages[0][imgIdx] == null) {
                        this.mapImages[0][imgIdx] = this.engine.loadFramedImage(RES_TILE, imgIdx);
                    }
                    ++this.mapObjectCount;
                    break;
                }
                case OP_REMOVE_OBJECT: {
                    // The index operand is read once as the loop start, and later objects shift
                    // down into the gap.
                    for (int i = this.engine.readIntLe(this.scriptStream, 1); i < this.mapObjectCount - 1; ++i) {
                        System.arraycopy(this.mapObjects[i + 1], 0, this.mapObjects[i], 0, 4);
                    }
                    --this.mapObjectCount;
                    break;
                }
                case OP_INIT_STATS: {
                    this.initActorStats(this.engine.readIntLe(this.scriptStream, 1), this.engine.readIntLe(this.scriptStream, 1));
                    chain = true;
                    break;
                }
                case OP_FADE_IN: {
                    // Fades back from the current level in steps of 2. After op 42 that level is
                    // 14, giving repaints at 14, 12 and so on down to 2 before the fade is
                    // cleared.
                    int low = this.fadeColor & 0xFFFFFF;
                    int alpha = this.fadeColor >> 24;
                    this.inputLocked = true;
                    while (alpha > 1) {
                        this.fadeColor = alpha << 24 | low;
                        alpha -= 2;
                        this.repaint();
                        this.serviceRepaints();
                    }
                    this.inputLocked = false;
                    this.fadeColor = 0;
                    break;
                }
                case OP_FADE_OUT: {
                    // Fades up from level 0 in steps of 2 over eight repaints, leaving fadeColor
                    // at level 14. It chains, so the following ops run with the screen covered.
                    int mode = this.engine.readIntLe(this.scriptStream, 1);
                    int rgb = 0;
                    int alpha = 0;
                    switch (mode) {
                        case FADE_BLACK: {
                            rgb = 0;
                            break;
                        }
                        case FADE_WHITE: {
                            rgb = 16777215;
                            break;
                        }
                        case FADE_GREEN: {
                            rgb = 3840;
                            break;
                        }
                        default:
                            break;
                    }
                    this.fadeColor = rgb;
                    this.inputLocked = true;
                    while (alpha <= 0xF) {
                        this.fadeColor = alpha << 24 | rgb;
                        alpha += 2;
                        this.repaint();
                        this.serviceRepaints();
                    }
                    this.inputLocked = false;
                    chain = true;
                    break;
                }
                case OP_PLACE_ACTOR: {
                    int group = this.engine.readIntLe(this.scriptStream, 1);
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    int x = this.engine.readUnsignedLe(this.scriptStream, 2);
                    int y = this.engine.readUnsignedLe(this.scriptStream, 2);
                    Sprite a = actors[group][idx];
                    a.position[0] = x;
                    a.position[1] = y;
                    // The screen position is recomputed from the new cell; no walk check is made.
                    a.center = this.engine.gridToScreen(a.position);
                    break;
                }
                case OP_STOP_ACTOR: {
                    int group = this.engine.readIntLe(this.scriptStream, 1);
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    Sprite a = actors[group][idx];
                    // Resets the actor to its idle pose and removes every task for it, checking
                    // the same index again after each removal.
                    a.changeDirection(a.state[0], true);
                    for (int i = 0; i < this.scheduledCount; i++) {
                        int[] ev = this.scheduledEvents[i];
                        if (ev[1] != group || ev[2] != idx) continue;
                        for (int j = i; j < this.scheduledCount - 1; ++j) {
                            System.arraycopy(this.scheduledEvents[j + 1], 0, this.scheduledEvents[j], 0, 8);
                        }
                        --i;
                        --this.scheduledCount;
                    }
                    break;
                }
                case OP_CLEAR_EVENT: {
                    int slot = this.engine.readIntLe(this.scriptStream, 1);
                    // 255 clears every slot; otherwise one slot is cleared. Only the type is
                    // reset, which disables the slot.
                    if (slot == 255) {
                        for (int i = 0; i < 10; i++) {
                            eventTable[i][1] = 0;
                        }
                        break;
                    }
                    eventTable[slot][1] = 0;
                    break;
                }
                case OP_IF_EQUAL: {
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    int limit = this.engine.readUnsignedLe(this.scriptStream, 2);
                    // The guarded bytes run only when the variable equals the limit.
                    if (this.scriptVars[idx] != limit) {
                        try {
                            this.scriptStream.skip(skipLength);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    chain = true;
                    break;
                }
                case OP_STORE_STATS: {
                    int group = this.engine.readIntLe(this.scriptStream, 1);
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    int slot = this.engine.readIntLe(this.scriptStream, 1);
                    Sprite a = actors[group][idx];
                    // Copies state indices 2 to 17 (16 values) and the spell list into the
                    // snapshot slot.
                    System.arraycopy(a.state, 2, this.storedStats[slot], 2, 16);
                    this.storedSpells[slot] = null;
                    if (a.spellCount > 0) {
                        this.storedSpells[slot] = new byte[a.spellCount];
                        System.arraycopy(a.spells, 0, this.storedSpells[slot], 0, a.spellCount);
                    }
                    chain = true;
                    break;
                }
                case OP_RESTORE_STATS: {
                    int group = this.engine.readIntLe(this.scriptStream, 1);
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    int slot = this.engine.readIntLe(this.scriptStream, 1);
                    Sprite a = actors[group][idx];
                    System.arraycopy(this.storedStats[slot], 2, a.state, 2, 16);
                    if (this.storedSpells[slot] != null) {
                        a.spellCount = this.storedSpells[slot].length;
                        System.arraycopy(this.storedSpells[slot], 0, a.spells, 0, a.spellCount);
                    } else {
                        a.spellCount = 0;
                    }
                    chain = true;
                    break;
                }
                case OP_ADD_GOLD: {
                    int amount = this.engine.readUnsignedLe(this.scriptStream, 2);
                    this.gold += amount;
                    chain = true;
                    break;
                }
                case OP_BLOCK_EXITS: {
                    // Exits stay blocked with this message until op 51.
                    this.exitMessage = this.engine.readUtfString(this.scriptStream);
                    this.freeMode = false;
                    chain = true;
                    break;
                }
                case OP_UNBLOCK_EXITS: {
                    this.freeMode = true;
                    this.exitMessage = "";
                    chain = true;
                    break;
                }
                case OP_MOVE_OBJECT: {
                    int idx = this.engine.readIntLe(this.scriptStream, 1);
                    int x = this.engine.readUnsignedLe(this.scriptStream, 2);
                    int y = this.engine.readUnsignedLe(this.scriptStream, 2);
                    int[] obj = this.mapObjects[idx];
                    obj[0] = x;
                    obj[1] = y;
                    break;
                }
                case OP_PLAY_MUSIC: {
                    // The tune byte is read and ignored; tune 1 is always played.
                    this.engine.readIntLe(this.scriptStream, 1);
                    if (musicOn) {
                        this.engine.playMidi(1);
                    }
                    break;
                }
                case OP_STOP_MUSIC: {
                    if (musicOn) {
                        this.engine.stopMidi();
                    }
                    break;
                }
                case OP_GAME_OVER: {
                    // Shows the message and resets to the title. It returns without the final flag
                    // release, because endGame has already set inputLocked.
                    String message = this.engine.readUtfString(this.scriptStream);
                    this.engine.showMessage(message);
                    this.endGame();
                    return;
                }
                // Closes the current script and replaces it, without returning.
                case OP_GOTO_SCRIPT: {
                    int slot = this.engine.readIntLe(this.scriptStream, 1);
                    try {
                        this.scriptStream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The saved caller is kept, so an op 20 in the new script returns to whoever
                    // called the script it replaced.
                    this.scriptStream = this.engine.openStream(RES_SCRIPT, slot);
                    chain = true;
                    break;
                }
                case OP_CALL_SCRIPT: {
                    // Only one caller is kept; calling from a script that was itself called
                    // replaces the saved one.
                    int slot = this.engine.readIntLe(this.scriptStream, 1);
                    InputStream stream = this.engine.openStream(RES_SCRIPT, slot);
                    this.savedScriptStream = this.scriptStream;
                    this.scriptStream = stream;
                    chain = true;
                    break;
                }
                // Frees every cached map and sprite image and asks the engine to switch to bank
                // slot, retrying until the switch succeeds or the player chooses to quit. Each
                // non-zero status shows a message before the retry menu.
                case OP_DOWNLOAD_PACK: {
                    int slot = this.engine.readIntLe(this.scriptStream, 1);
                    int status;
                    for (int i = 0; i < 6; ++i) {
                        for (int j = 0; j < this.mapImages[i].length; j++) {
                            this.mapImages[i][j] = null;
                        }
                    }
                    mapLayers = null;
                    for (int i = 0; i < 2; ++i) {
                        for (int j = 0; j < spriteImages[i].length; j++) {
                            spriteImages[i][j] = null;
                        }
                    }
                    this.freeMode = true;
                    System.gc();
                    while ((status = this.engine.selectBank(slot)) != 0) {
                        switch (status) {
                            case -1: {
                                this.engine.showAlert("GPRS网络连接服务器失败！请多试几次");
                                break;
                            }
                            case 1: {
                                this.engine.showAlert("没有新的资源包了，正在更新中.");
                                break;
                            }
                            case 2: {
                                this.engine.showAlert("您的手机剩余存储空间小于25K,无法保存资源包.");
                                break;
                            }
                            case 3: {
                                this.engine.showAlert("网络下载数据错误,请重新下载.");
                                break;
                            }
                            default:
                                break;
                        }
                        String[] retryLabels = new String[]{"再下载一次", "退出游戏"};
                        switch (this.engine.showMenu(retryLabels, this.screenWidth / 6, this.screenHeight / 6, this.screenWidth * 2 / 3, this.screenHeight * 2 / 3)) {
                            case 1: {
                                this.endGame();
                                return;
                            }
                            default:
                                break;
                        }
                    }
                    // The bank number is recorded only after selectBank has returned 0.
                    GameScreen.currentBank = slot;
                    break;
                }
                default: {
                    // An unknown op shows its number and ends this frame's run.
                    this.engine.showAlert(new StringBuffer().append("Unknown script command : ").append(op).toString());
                    break;
                }
            }
        }
        // Releases the handoff flag for paint.
        this.inputLocked = true;
    }

    /**
     * Two-key sequence read every frame from the held key. KEY_POUND arms it, and the next
     * different non-zero key acts and disarms it. The key stays set while held, so pound and 0 are
     * excluded from disarming; otherwise the arming press would cancel itself. KEY_STAR raises
     * four base stats of each party member by 5 and HP and max HP by 20. KEY_BACK and KEY_UP
     * switch to the next or the previous bank.
     */
    public void onCheatKey(int keyCode) {
        if (!this.cheatArmed) {
            if (keyCode == KEY_POUND) {
                this.cheatArmed = true;
            }
            return;
        }
        switch (keyCode) {
            case KEY_STAR: {
                for (int i = 0; i < actorCounts[0]; i++) {
                    for (int j = 6; j < 10; j++) {
                        actors[0][i].state[j] = actors[0][i].state[j] + 5;
                    }
                    actors[0][i].state[2] = actors[0][i].state[2] + 20;
                    actors[0][i].state[3] = actors[0][i].state[3] + 20;
                    this.engine.showAlert(new StringBuffer().append(actors[0][i].label).append(" 提升属性！").toString());
                }
                break;
            }
            case KEY_BACK: {
                // The bank number comes from the engine's getDefaultMode. Switching down goes no
                // lower than bank 1.
                int bank = this.engine.getDefaultMode();
                this.engine.showLoading(new StringBuffer().append("正在下载资源包").append(bank + 1).toString());
                this.downloadResources(bank + 1);
                break;
            }
            case KEY_UP: {
                int bank = this.engine.getDefaultMode();
                if (bank >= 2) {
                    this.engine.showLoading(new StringBuffer().append("正在下载资源包").append(bank - 1).toString());
                    this.downloadResources(bank - 1);
                }
                break;
            }
            default:
                break;
        }
        if (keyCode != 0 && keyCode != KEY_POUND) {
            this.cheatArmed = false;
        }
    }

    /**
     * Empties the image caches and all three actor groups, then retries the engine's bank switch
     * until it returns 0 or the player quits. On success it opens script 101, which runs on the
     * next frame.
     */
    public void downloadResources(int mode) {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < this.mapImages[i].length; j++) {
                this.mapImages[i][j] = null;
            }
        }
        mapLayers = null;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < spriteImages[i].length; j++) {
                spriteImages[i][j] = null;
            }
        }
        this.freeMode = true;
        actorCounts[0] = 0;
        actorCounts[2] = 0;
        actorCounts[1] = 0;
        System.gc();
        int status;
        while ((status = this.engine.selectBank(mode)) != 0) {
            switch (status) {
                case -1: {
                    this.engine.showAlert("连接服务器失败！选择MMS网络接入点,请再试一次");
                    break;
                }
                case 1: {
                    this.engine.showAlert("没有新的资源包了，正在更新中.");
                    break;
                }
                case 2: {
                    this.engine.showAlert("您的手机剩余存储空间小于25K,无法保存资源包.");
                    break;
                }
                case 3: {
                    this.engine.showAlert("网络下载数据错误,请重新下载.");
                    break;
                }
                default: {
                    // Any other code shows status / 10 after the failure message.
                    this.engine.showAlert(new StringBuffer().append("保存下载资源失败").append(status / 10).toString());
                    break;
                }
            }
            String[] retryLabels = {"再下载一次", "退出游戏"};
            switch (this.engine.showMenu(retryLabels, this.screenWidth / 6, this.screenHeight / 6, this.screenWidth * 2 / 3, this.screenHeight * 2 / 3)) {
                case 1: {
                    this.endGame();
                    return;
                }
                default:
                    break;
            }
        }
        this.openScript(OP_CALL_SCRIPT);
    }
}
