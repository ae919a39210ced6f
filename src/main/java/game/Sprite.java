/*
 * Builds an animated character from a sprite definition resource read through GameScreen, sharing
 * each image with other sprites through a two-row cache whose second row holds a rotated copy.
 * Animation copies one 28-byte frame of four 7-byte blocks at a time into frameBuffer, swapping
 * extents for right-facing directions, and draw clips each block before drawing the image.
 * Position is kept as grid cell and pixel center, with move stepping the center and re-deriving
 * the cell. create makes a bank-scaled enemy and releaseUnused drops cached images no actor still
 * uses.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite implements IconDrawer {
    private static final int STATE_A = 21;
    private static final int STATE_B = 22;
    private static final int DIR_FRONT = 1;
    private static final int DIR_RIGHT = 2;
    private static final int FRAME_COUNT_A = 6;
    private static final int FRAME_COUNT_B = 5;
    private static final int FRAME_SIZE = 42;
    private static final int KIND_ZERO = 0;
    private static final int KIND_ONE = 1;
    private static final int KIND_TWO = 2;
    private static final int KIND_THREE = 3;
    private static final int KIND_FOUR = 4;
    private static final int KIND_FIVE = 5;
    public static final int FLAG_NONE = 0;
    public static final int FLAG_FIRST = 1;
    public static final int FLAG_SECOND = 2;

    public int imageId = -1;
    /**
     * Slot 0 is the image as loaded, slot 1 the copy from rotateImage; nextFrame picks slot 1 for
     * directions 2 and 3.
     */
    public javax.microedition.lcdui.Image images[] = new Image[2];

    private static final int MAX_FOUR = 4;
    /**
     * One byte array per animation; each holds a whole number of 28-byte frames, and each frame is
     * four blocks of 7 bytes.
     */
    public byte frames[][] = null;

    private static final int CODE_TWO = 2;
    private static final int CODE_ZERO = 0;
    private static final int CODE_ONE = 1;
    private static final int CODE_TWO_B = 2;
    private static final int CODE_THREE = 3;

    public int animIndex = 0;

    /**
     * Animation being played, taken from frames by setFrameSet; frameStep is the frame inside it
     * last copied to frameBuffer.
     */
    public byte[] currentFrames = null;
    public int frameStep = 0;

    /**
     * Current frame as four 7-byte blocks: bytes 0 and 1 are the clip extents left of and above
     * the center, 2 and 3 those right and below, 4 and 5 the image offset from the center, and
     * byte 6 replaces byte 4 when mirrored.
     */
    private byte frameBuffer[] = new byte[28];
    private int imageIndex = 0;
    /**
     * Largest left, up, right and down extents over the four blocks of the current frame, read by
     * overlaps.
     */
    public byte[] bounds = new byte[4];

    public GameScreen world = null;
    public int spriteId = 0;

    /**
     * Grid cell {x, y}; center holds the matching pixel point from gridToScreen, and move maps
     * back with decodeCoords.
     */
    public int position[] = null;

    public int center[] = null;
    public static final int GROUP_PLAYER = 0;
    public static final int GROUP_ENEMY = 1;

    public static final int GROUP_NPC = 2;
    public static final int TYPE_THREE = 3;
    private static final int TYPE_TWO_B = 2;

    /**
     * Eighteen slots indexed by the STAT_ constants; slot 0 is the direction 0 to 3 that move and
     * nextFrame read.
     */
    public int state[] = null;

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

    public int npcKind = 0;

    private static final int DIR_UP_LEFT = 0;
    private static final int DIR_DOWN_LEFT = 1;
    private static final int DIR_UP_RIGHT = 2;
    private static final int DIR_DOWN_RIGHT = 3;

    public int[][] patrolCorners = null;
    public int cornerIndex = 0;

    private static final int MAX_FIVE = 4;
    public String talkText = null;
    public byte[] stock = null;
    public int[] enemyIds = null;
    public int[] battleCamera = null;
    public int status = 0;
    public int savedDirection = 0;

    private static final int NONE = 0;
    private static final int LIMIT = 256;
    public byte[] spells = null;

    private static final int MAX_SPELLS = 20;
    public int spellCount = 0;

    private static final int KEY_ZERO = 0;

    private static final int KEY_ONE = 1;
    private static final int KEY_TWO = 2;
    private static final int KEY_THREE = 3;
    public String label = "";
    public int level = 0;

    public static final int RES_SPRITE = 65536;
    public static final int RES_SPRITE_DEF = 196864;
    public static final int MEM_MEDIUM = 4096;
    public static final int MEM_TINY = 8192;

    /**
     * Reads the stream in a fixed order: a skipped 2-byte value, a 1-byte image id, a 1-byte
     * animation count, then per animation a 1-byte frame count and 28 bytes per frame. The image
     * and its rotated copy load only when cache row 0 is empty for that id, so sprites with the
     * same image id share them.
     */
    public Sprite(GameScreen screen, int group, int id, int x, int y, int dir,
                  int hidden, String label, Image[][] imgCache) {

        this.world = null;
        this.spriteId = 0;
        this.position = null;
        this.center = null;
        this.state = null;
        this.patrolCorners = null;
        this.cornerIndex = 0;
        this.stock = null;
        this.enemyIds = null;
        this.battleCamera = null;
        this.status = 0;
        this.spellCount = 0;
        this.label = "";
        this.level = 0;
        this.world = screen;
        this.spriteId = id;

        InputStream stream = this.world.openStream(RES_SPRITE_DEF, id);

        this.world.readIntLe(stream, 2);

        this.imageId = this.world.readIntLe(stream, 1);

        if (imgCache[0][imageId] == null) {
            imgCache[0][imageId] = this.world
                                   .loadFramedImage(RES_SPRITE, imageId);
            imgCache[1][imageId] = this.world
                                   .rotateImage(imgCache[0][imageId], 1);
        }

        this.images[0] = imgCache[0][imageId];
        this.images[1] = imgCache[1][imageId];

        int numFrames = this.world.readIntLe(stream, 1);
        this.frames = new byte[numFrames][];

        for (int i = 0; i < numFrames; ++i) {
            int numBlocks = this.world.readIntLe(stream, 1);
            this.frames[i] = new byte[numBlocks * 4 * 7];
            byte[] buf = this.frames[i];

            for (int j = 0; j < numBlocks; ++j) {
                for (int k = 0; k < 28; ++k) {
                    buf[j * (4 * 7) + k] = (byte)this.world.readIntLe(stream, 1);
                }
            }
        }


        // Slots 11 and 14 to 17 start at -1, all others at 0.
        this.state = new int[STAT_COUNT];
        this.state[STAT_HEAD] = -1;
        this.state[STAT_ARMOR] = -1;
        this.state[STAT_WEAPON] = -1;
        this.state[STAT_ACCESSORY] = -1;

        this.label = label;
        this.spells = new byte[MAX_SPELLS];

        int gridPos[] = new int[2];
        gridPos[0] = x;
        gridPos[1] = y;
        this.position = gridPos;

        this.center = this.world.gridToScreen(this.position);
        this.state[0] = dir;
        this.state[1] = hidden;
        this.state[11] = -1;
        // The low direction bit picks the animation, e.g. direction 2 gives animation 0 and
        // direction 3 animation 1; setFrameSet also fills frameBuffer and bounds so the sprite can
        // be drawn at once.
        this.setFrameSet(dir & DIR_FRONT);
        this.status = MEM_MEDIUM;

        // Only NPCs get a kind and four {x, y} patrol corners; other groups leave patrolCorners
        // null.
        if (group == GROUP_NPC) {
            this.npcKind = 3;
            this.patrolCorners = new int[4][2];
        }

        System.gc();
    }

    /**
     * Advances frameStep with wrap-around, e.g. an 84-byte animation has 3 frames and plays 0, 1,
     * 2, 0, then refreshes frameBuffer, imageIndex and bounds; returns the new frame index.
     */
    public int nextFrame() {
        int isMirrored = (this.state[0] >= DIR_RIGHT) ? 1 : 0;

        ++this.frameStep;

        if (this.frameStep >= this.currentFrames.length / 28) {
            this.frameStep = 0;
        }

        System.arraycopy(this.currentFrames, this.frameStep * (4 * 7),
                         this.frameBuffer, 0, 28);

        // Mirroring swaps the left and right extents of each block and takes the x image offset
        // from byte 6, matching the rotated image in slot 1.
        if (isMirrored != 0) {
            for (int i = 0; i < 4; ++i) {
                byte tmp = this.frameBuffer[i * 7 + 0];
                this.frameBuffer[i * 7 + 0] = this.frameBuffer[i * 7 + 2];
                this.frameBuffer[i * 7 + 2] = tmp;

                this.frameBuffer[i * 7 + 4] = this.frameBuffer[i * 7 + 6];
            }

            this.imageIndex = 1;
        } else {
            this.imageIndex = 0;
        }

        // Starts from block 0 and keeps, per extent, the maximum over blocks 1 to 3.
        System.arraycopy(this.frameBuffer, 0, this.bounds, 0, 4);

        for (int i = 0; i < 4; ++i) {
            for (int j = 1; j < 4; ++j) {
                if (this.bounds[i] < this.frameBuffer[j * 7 + i]) {
                    this.bounds[i] = this.frameBuffer[j * 7 + i];
                }
            }
        }

        return this.frameStep;
    }

    /**
     * The view offset is subtracted from the center, so passing 0, 0 treats center as screen
     * coordinates.
     */
    public void draw(Graphics g, int viewX, int viewY) {
        int screenPos[] = new int[2];
        screenPos[0] = this.center[0];
        screenPos[1] = this.center[1];

        screenPos[0] -= viewX;
        screenPos[1] -= viewY;

        for (int i = 0; i < 4; ++i) {
            int blockX = screenPos[0] - this.frameBuffer[i * 7 + 0];
            int blockY = screenPos[1] - this.frameBuffer[i * 7 + 1];
            int blockW = this.frameBuffer[i * 7 + 0] + this.frameBuffer[i * 7 + 2];
            int blockH = this.frameBuffer[i * 7 + 1] + this.frameBuffer[i * 7 + 3];

            // The clip limits drawing to this block's rectangle, so the full image drawn at the
            // block's offset shows only the block's part; the clip is reset to the whole screen
            // afterwards.
            g.setClip(blockX, blockY, blockW, blockH);
            g.drawImage(this.images[this.imageIndex],
                        screenPos[0] - this.frameBuffer[i * 7 + 4],
                        screenPos[1] - this.frameBuffer[i * 7 + 5],
                        0);
        }

        g.setClip(0, 0, this.world.screenWidth, this.world.screenHeight);
    }

    /**
     * Draws frame 0 of animation 1 facing direction 1 at screen pixel (newX, newY), then restores
     * center, animation, frame and direction.
     */
    public void drawAt(Graphics g, int newX, int newY) {
        int savedCenterCoord[] = new int[2];
        savedCenterCoord[0] = this.center[0];
        savedCenterCoord[1] = this.center[1];
        int savedAnimIndex = this.animIndex;
        int savedFrame = this.frameStep;
        int savedDir = this.state[0];

        this.animIndex = 1;
        this.currentFrames = this.frames[this.animIndex];
        this.state[0] = 1;
        this.frameStep = 0;
        this.nextFrame();

        this.center[0] = newX;
        this.center[1] = newY;

        this.draw(g, 0, 0);

        System.arraycopy(savedCenterCoord, 0, this.center, 0, 2);
        this.animIndex = savedAnimIndex;
        this.currentFrames = this.frames[this.animIndex];
        // One below the saved frame because nextFrame increments before copying, which rebuilds
        // frameBuffer, bounds and imageIndex for the saved state; a saved frame 0 goes to -1, then
        // back to 0.
        this.frameStep = savedFrame - 1;
        this.state[0] = savedDir;
        this.nextFrame();
    }

    public int changeDirection(int newDir, boolean forceReset) {
        int oldDir = this.state[0];

        if (newDir >= 0) {
            // The frame set is reloaded, restarting the animation, only when the low direction bit
            // changes or forceReset is given. A negative direction is ignored.
            if ((newDir & DIR_FRONT) != (this.state[0] & DIR_FRONT) ||
                forceReset) {
                // Set before setFrameSet because nextFrame reads it to decide mirroring; the
                // previous direction is returned.
                this.state[0] = newDir;
                this.setFrameSet(newDir & DIR_FRONT);
            }

            this.state[0] = newDir;
        }

        return oldDir;
    }

    /**
     * A negative idx keeps the current animation but restarts it; frameStep -1 makes the following
     * nextFrame land on frame 0.
     */
    public void setFrameSet(int idx) {
        if (idx >= 0) {
            this.animIndex = idx;
        }

        this.currentFrames = this.frames[this.animIndex];
        this.frameStep = -1;
        this.nextFrame();
    }

    /**
     * Turns to dir, where a negative dir keeps the current one, then steps the center 4 pixels
     * sideways and 2 vertically, e.g. direction 3 moves (100, 50) to (104, 52). A direction
     * outside 0 to 3 does not move but still advances the frame.
     */
    public void move(int dir) {
        this.changeDirection(dir, false);

        switch (this.state[0]) {
            case DIR_UP_LEFT:
                this.center[0] -= 4;
                this.center[1] -= 2;

                break;
            case DIR_DOWN_LEFT:
                this.center[0] -= 4;
                this.center[1] += 2;

                break;
            case DIR_UP_RIGHT:
                this.center[0] += 4;
                this.center[1] -= 2;

                break;
            case DIR_DOWN_RIGHT:
                this.center[0] += 4;
                this.center[1] += 2;

                break;
        }

        this.position = this.world.decodeCoords(this.center);
        this.nextFrame();
    }

    /**
     * True when the bounds box around center, shifted by the view, meets the screen rectangle;
     * e.g. center x 10, right extent 5 and viewX 20 give 10 + 5 - 20 = -5, so the sprite lies
     * wholly off the left edge.
     */
    public boolean overlaps(int viewX, int viewY) {
        return this.center[0] + this.bounds[2] - viewX > 0 &&
               this.center[0] - this.bounds[0] - viewX < this.world.screenWidth &&
               this.center[1] + this.bounds[3] - viewY > 0 &&
               this.center[1] - this.bounds[1] - viewY < this.world.screenHeight;
    }

    /**
     * Builds a group 1 enemy at grid (0, 0) facing direction 2 with a fixed label, then sets slots
     * 6, 8, 9 and 11 from GameScreen.currentBank and GameCanvas.frameCounter.
     */
    public static Sprite create(int id, GameScreen screen, Image[][] imgCache) {
        Sprite s = new Sprite(screen, 1, id, 0, 0, 2, 0, "怪物", imgCache);

        int bank = GameScreen.currentBank;
        int frameCount = GameCanvas.frameCounter;

        // Values grow with the square of bank. At bank 2 the slots hold 11, 8 and 7.
        s.state[6] = 7 + bank * bank;
        s.state[8] = 4 + bank * bank;
        s.state[9] = 3 + bank * bank;

        // Example: bank 5 and frame counter 6 give 5 / 4 + 3 % 2 = 2, while frame counter 7 gives
        // -1.
        if ((frameCount & 1) == 0) {
            // Only even frame counts set slot 11, to bank/4 plus bit 1 of the frame counter.
            s.state[11] = bank / 4 + (frameCount >> 1) % 2;
        } else {
            s.state[11] = -1;
        }

        return s;
    }

    /**
     * Checks each filled cache slot against the images of the first actorCounts[j] actors in
     * groups 0 to 2; if none uses the original or the rotated image, both are cleared and a
     * collection requested. Entries below each count must be non-null.
     */
    public static void releaseUnused() {
        Image[][] imgCache = GameCanvas.spriteImages;
        Sprite[][] sprites = GameCanvas.actors;
        int[] spriteCounts = GameCanvas.actorCounts;

        for (int i = 0; i < GameCanvas.spriteImages[0].length; ++i) {
            if (GameCanvas.spriteImages[0][i] != null) {
                boolean unused = true;

                for (int j = GROUP_PLAYER; j <= GROUP_NPC; ++j) {
                    for (int k = 0; k < spriteCounts[j]; ++k) {
                        if (sprites[j][k].images[0] == imgCache[0][i] ||
                            sprites[j][k].images[1] == imgCache[1][i]) {
                            unused = false;
                            break;
                        }
                    }
                }

                if (unused) {
                    imgCache[0][i] = null;
                    imgCache[1][i] = null;
                    System.gc();
                }
            }
        }
    }
}
