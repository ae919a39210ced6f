/*
 * Checks single rules of GameCanvas and its engine by calling them directly once stopFrameLoop has
 * halted the frames, so no frame changes sceneMode, actors or fields between a call and its
 * asserts. The tests share one canvas, so each sets the counts and fields it reads
 * (inventoryCount, actorCounts, gold). Helpers build actors, run byte scripts to their end and
 * pack bitstreams for the LZSS and GIF decoders. decodeGif is checked against ImageIO.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the game's own canvas once its frame loop has stopped. */
public class RulesTest extends GameHarness {
    /**
     * running is cleared on the title, and F2 moves the game on; the loop ends with sceneMode
     * 0x3000, and the 300 ms pause leaves time for a frame still in progress.
     */
    @BeforeClass
    public static void stopFrameLoop() {
        waitFor("the title", () -> game.engine.menuState == 8);
        GameCanvas.running = false;
        press(F2);
        waitFor("the loop to end", () -> GameCanvas.sceneMode == 0x3000);
        GameScreen.sleepMillis(300);
    }

    /**
     * stats come in pairs of index and value, so actor(1, 0, 9, 10) sets state[9] to 10 on a
     * sprite at (244, 14).
     */
    static Sprite actor(int group, int index, int... stats) {
        Sprite s = new Sprite(game.engine, group, 0, 244, 14, 1, 0, "", GameCanvas.spriteImages);
        for (int i = 0; i < stats.length; i += 2) s.state[stats[i]] = stats[i + 1];
        GameCanvas.actors[group][index] = s;
        return s;
    }

    @Test
    public void calcEffectDamageRewardsLevelsAndNeverZero() {
        // The results depend on frameCounter, so it is fixed at 0 here and set to 1 for the last
        // check.
        GameCanvas.frameCounter = 0;
        Sprite a = actor(0, 0, 6, 20, 8, 10, 13, 5);
        Sprite b = actor(1, 0, 9, 10);
        assertEquals(13, game.calcEffect(17, a, b, 0));
        // Weapon 2 adds exactly 5: 13 becomes 18.
        a.state[16] = 2; // weapon: attack + 5
        assertEquals(18, game.calcEffect(17, a, b, 0));
        a.state[16] = -1;
        assertEquals(22, game.calcEffect(18, a, b, 0)); // spell 0, power 15
        assertEquals(2, game.calcEffect(33, a, null, 0));
        assertEquals(5, game.calcEffect(34, a, null, 0));
        assertEquals(15, game.calcEffect(50, null, null, 1));
        assertEquals(22, game.calcEffect(50, null, null, 2));
        // calcEffect can change the actor as well as return a value: after code 83, a's state[6]
        // has gone from 20 to 22.
        assertEquals(5, game.calcEffect(83, a, null, 0));
        assertEquals(22, a.state[6]);
        assertEquals(2, a.state[10]);
        b.state[9] = 100;
        GameCanvas.frameCounter = 1;
        // With b's state[9] raised to 100, the result is still 2 and not zero or below.
        assertEquals(2, game.calcEffect(17, a, b, 0));
    }

    @Test
    public void itemStacksCapAndEmptiedStacksShift() {
        set("inventoryCount", 0);
        // Stacks stop at 99: 98 + 5 gives 99, not 103. Removing all 99 of item 0 shifts items 1
        // and 2 down to slots 0 and 1.
        game.addItem(0, 98);
        game.addItem(0, 5);
        assertEquals(99, count(0));
        game.addItem(1, 1);
        game.addItem(2, 1);
        game.removeItem(0, 99);
        assertEquals(2, number("inventoryCount"));
        assertEquals(1, ((byte[][]) field("inventory"))[0][0]);
        assertEquals(2, ((byte[][]) field("inventory"))[1][0]);
    }

    @Test
    public void applyItemEffectByKind() {
        set("inventoryCount", 0);
        Sprite p = actor(0, 0, 2, 30, 3, 40, 4, 0, 5, 3, 6, 10, 8, 10);
        game.addItem(0, 1);
        // The arguments are actor index and item. state[2] goes 30 + 20 = 50 and is held at
        // state[3], 40; state[4] goes 0 + 5 and is held at state[5], 3.
        game.applyItemEffect(0, 0); // restore: +20 HP, +5 MP, capped
        assertEquals(40, p.state[2]);
        assertEquals(3, p.state[4]);
        game.addItem(1, 1);
        game.applyItemEffect(0, 1); // boost: martial and body + 2
        assertEquals(12, p.state[6]);
        assertEquals(12, p.state[8]);
        game.addItem(2, 1);
        game.addItem(4, 1);
        game.applyItemEffect(0, 2);
        game.applyItemEffect(0, 4); // the old weapon returns to the bag
        assertEquals(4, p.state[16]);
        assertEquals(1, count(2));
        assertEquals(0, count(4));
        game.addItem(5, 1);
        game.applyItemEffect(0, 5); // neither used nor equipped, but consumed
        assertEquals(0, count(5));
    }

    @Test
    public void canMoveToFollowsTheWalkMaskAndOccupiedCells() {
        // With actorCounts[0] at 2, actor (0, 1) counts as standing on (244, 15); loadMap(0)
        // supplies the walk mask.
        GameCanvas.actorCounts[0] = 2;
        Sprite mover = actor(0, 0);
        actor(0, 1).position = new int[] {244, 15};
        game.loadMap(0);
        assertTrue(game.canMoveTo(new int[] {244, 13}, 0, 0));
        assertFalse(game.canMoveTo(new int[] {244, 16}, 0, 0)); // the tree
        assertFalse(game.canMoveTo(new int[] {230, 0}, 0, 0)); // above the map
        assertFalse(game.canMoveTo(new int[] {244, 15}, 0, 0)); // the other actor
        mover.state[1] = 1;
        assertTrue(game.canMoveTo(new int[] {244, 15}, 0, 0));
    }

    @Test
    public void advanceTurnSkipsTheDeadAndBattleResultJudges() {
        GameCanvas.actorCounts[0] = 2;
        GameCanvas.actorCounts[1] = 2;
        Sprite p0 = actor(0, 0);
        Sprite p1 = actor(0, 1);
        Sprite e0 = actor(1, 0);
        actor(1, 1);
        set("selectedActor", 0);
        GameCanvas.sceneMode = 0x2000;
        p1.status = 256;
        e0.status = 256;
        // Party member 1 and enemy 0 are dead (status 256), so from actor 0's turn play passes to
        // the enemy side, 0x2100, at enemy 1; the next call wraps back to the party's prompt,
        // 0x2000.
        game.advanceTurn();
        assertEquals(0x2100, GameCanvas.sceneMode);
        assertEquals(1, number("selectedEnemy"));
        game.advanceTurn();
        assertEquals(0x2000, GameCanvas.sceneMode);
        assertEquals(0, game.battleResult());
        GameCanvas.actors[1][1].status = 256;
        assertEquals(1, game.battleResult());
        p0.status = 256;
        // When both sides are all dead, the result is 2, the party's loss.
        assertEquals(2, game.battleResult());
        // This puts back the value the stopped loop left for the other tests.
        GameCanvas.sceneMode = 0x3000;
    }

    /**
     * Ops are cast to bytes, and runScript is called until the script changes gameState from 1, so
     * each script runs to its end.
     */
    static void run(int... ops) {
        byte[] script = new byte[ops.length];
        for (int i = 0; i < ops.length; i++) script[i] = (byte) ops[i];
        set("scriptStream", new ByteArrayInputStream(script));
        set("gameState", 1);
        while (number("gameState") == 1) game.runScript();
    }

    @Test
    public void scriptIfOpsSkipByOpOneAndCallsReturn() {
        set("gold", 0);
        // Two-byte arguments are low byte first, so 232, 3 is 1000 and any failed IF that ran its
        // op would add 1000. The variable goes 7 + 10 + 100 - 1 + 2 = 118, and the gold goes 0 +
        // 5.
        run(36, 0, 7, 0,
            1, 4, 0, 34, 0, 6, 0, 32, 0, 10, 0,      // 7 > 6: + 10
            1, 4, 0, 34, 0, 50, 0, 32, 0, 232, 3,    // 17 > 50 fails
            1, 4, 0, 35, 0, 20, 0, 32, 0, 100, 0,    // 17 < 20: + 100
            1, 4, 0, 35, 0, 3, 0, 32, 0, 232, 3,     // 117 < 3 fails
            1, 3, 0, 46, 0, 117, 0, 49, 5, 0,        // 117 == 117: gold + 5
            1, 3, 0, 46, 0, 1, 0, 49, 232, 3,        // 117 == 1 fails
            101, 3,                                  // script 3: var - 1, end
            32, 0, 2, 0, 20);
        assertEquals(118, ((int[]) field("scriptVars"))[0]);
        assertEquals(5, number("gold"));
        // The call to script 3 returned, so no saved stream is left.
        assertNull(field("savedScriptStream"));
    }

    @Test
    public void lzssDecompressesLiteralsAndWindowCopies() {
        // "abcd", then a copy of 4 bytes from window position 0
        int[][] fields = {{0, 1}, {'a', 8}, {0, 1}, {'b', 8}, {0, 1}, {'c', 8}, {0, 1}, {'d', 8}, {1, 1}, {2, 4}, {0, 12}};
        // The fields fill 4 × 9 + 1 + 4 + 12 = 53 bits from bit 16, which end in byte 8, hence 9
        // bytes.
        byte[] data = new byte[9];
        data[0] = 8;
        int pos = 16;
        for (int[] f : fields) {
            // pos >> 3 picks the byte and pos & 7 the bit in it; each field is written least
            // significant bit first.
            for (int i = 0; i < f[1]; i++, pos++) data[pos >> 3] |= (f[0] >> i & 1) << (pos & 7);
        }
        byte[] out = game.engine.lzssDecompress(data);
        assertEquals(8 + 32, out.length);
        assertEquals("abcdabcd", new String(out, 0, 8));
    }

    @Test
    public void keyMappingGivesGameActionsAndNames() {
        // Codes -5 and -1 to -4 give game actions, while the soft keys -6 and -7 give 0.
        int[][] actions = {{-5, 8}, {-1, 1}, {-2, 6}, {-3, 2}, {-4, 5}, {-6, 0}, {-7, 0}};
        for (int[] a : actions) assertEquals(a[1], game.getGameAction(a[0]));
        String[] names = {"Up", "Down", "Left", "Right", "OK", "Soft1", "Soft2"};
        for (int i = 0; i < names.length; i++) assertEquals(names[i], game.getKeyName(-1 - i));
    }

    static int bits = 0, bitCount = 0;

    /**
     * Packs code least significant bit first at the width a GIF decoder reads it: the bit length
     * of nextCode - 1, from 7 (code size 6 plus one) up to 12. For example, nextCode 66 gives 7
     * bits and 4096 gives 12; full bytes are flushed.
     */
    static void emit(ByteArrayOutputStream data, int code, int nextCode) {
        bits |= code << bitCount;
        bitCount += Math.min(12, Math.max(7, 32 - Integer.numberOfLeadingZeros(nextCode - 1)));
        for (; bitCount >= 8; bitCount -= 8, bits >>>= 8) data.write(bits & 0xFF);
    }

    /**
     * A noisy 128x96 GIF of 64 colours whose LZW code table fills up and stays full for 300 codes
     * before each clear code, as GIF encoders with a deferred clear write it.
     */
    static byte[] noisyGif() {
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        java.util.Map<Integer, Integer> table = new java.util.HashMap<Integer, Integer>();
        Random random = new Random(7);
        // For 64 colours, 64 is the clear code and 65 the end code, so new entries start at 66;
        // Random(7) makes the same image on every run.
        int next = 66, full = 0;
        emit(codes, 64, next);
        int prefix = random.nextInt(64);
        for (int i = 1; i < 128 * 96; i++) {
            int pixel = random.nextInt(64);
            Integer code = table.get(prefix << 8 | pixel);
            if (code != null) {
                prefix = code;
                continue;
            }
            emit(codes, prefix, next);
            if (next < 4096) {
                table.put(prefix << 8 | pixel, next++);
            } else if (++full == 300) {
                emit(codes, 64, next);
                table.clear();
                next = 66;
                full = 0;
            }
            prefix = pixel;
        }
        emit(codes, prefix, next);
        // After the last pixel code, a decoder has added one more entry, so the end code is read
        // at the width for next + 1.
        emit(codes, 65, Math.min(next + 1, 4096));
        // Seven zero bits push out the end code's last partial byte.
        emit(codes, 0, 8);
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        // 0xF5 sets a global colour table of 2^(5+1) = 64 entries.
        gif.write(new byte[] {'G', 'I', 'F', '8', '9', 'a', (byte) 128, 0, 96, 0, (byte) 0xF5, 0, 0}, 0, 13);
        for (int i = 0; i < 64; i++) gif.write(new byte[] {(byte) (i * 4), (byte) (255 - i * 4), (byte) (i * 7)}, 0, 3);
        // The image descriptor is for the full 128 × 96 with no local table, followed by the
        // minimum code size 6.
        gif.write(new byte[] {0x2C, 0, 0, 0, 0, (byte) 128, 0, 96, 0, 0, 6}, 0, 11);
        byte[] data = codes.toByteArray();
        // Data sub-blocks hold at most 255 bytes, each after its length byte.
        for (int i = 0; i < data.length; i += 255) {
            gif.write(Math.min(255, data.length - i));
            gif.write(data, i, Math.min(255, data.length - i));
        }
        // An empty block ends the image, then the 0x3B trailer.
        gif.write(new byte[] {0, 0x3B}, 0, 2);
        return gif.toByteArray();
    }

    @Test
    public void decodeGifReadsAFullCodeTableAsImageIoDoes() throws Exception {
        byte[] gif = noisyGif();
        BufferedImage expected = ImageIO.read(new ByteArrayInputStream(gif));
        Image decoded = game.engine.decodeGif(new ByteArrayInputStream(gif));
        int[] pixels = new int[128 * 96];
        decoded.getRGB(pixels, 0, 128, 0, 0, 128, 96);
        // ImageIO is the reference, and the whole 128 × 96 is compared as ARGB ints.
        assertArrayEquals(expected.getRGB(0, 0, 128, 96, null, 0, 128), pixels);
    }
}
