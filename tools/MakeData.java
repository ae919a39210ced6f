/*
 * Generates the binary resource files and writes them under the directory given as the first
 * argument. Out collects bytes, little-endian u16 values and writeUTF strings, and encodes script
 * ops from the operand formats in FORMAT. idx and lps then nest results into containers of u16
 * offsets over length-prefixed items. The helpers build the leaves: 1-bit GIF and PNG images, MIDI
 * tunes, sprite definitions, map layers, and map records carrying a walk bit mask. main assembles
 * these into image.png and data.png and then writes the five bank 1 packs, running packs 4 and 5
 * through lzss first.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Writes the game data read by GameScreen, GameCanvas and Sprite (layout: ../shared/RESOURCES.md):
 * /image.png, /data.png and the bank 1 packs /1/1.png .. /1/5.png. The art is blank one-colour
 * placeholders; maps, scripts, tables and tunes are a small sample story of our own.
 * Run: java tools/MakeData.java src/main/resources
 */
public class MakeData {
    // operand formats of the script ops: b = u8, w = u16, s = UTF
    static final Map<Integer, String> FORMAT = new HashMap<>();
    static {
        // Each entry is an op code, one space, then one format letter per operand; an entry such
        // as "20 " has an empty format, so that op is a single byte.
        String[] f = {"1 w", "16 b", "17 bbbbww", "18 bbwwbsb", "19 bbbw", "20 ", "21 bbs", "22 bbww",
            "23 ", "24 bbbb", "25 bb", "26 bww", "27 bbb", "28 bb", "29 bb", "30 bb", "31 b", "32 bw",
            "33 bw", "34 bw", "35 bw", "36 bw", "37 bbww", "38 wwb", "39 b", "40 bb", "41 ", "42 b",
            "43 bbww", "44 bb", "45 b", "46 bw", "47 bbb", "48 bbb", "49 w", "50 s", "51 ", "52 bww",
            "53 b", "54 ", "55 s", "100 b", "101 b", "188 b"};
        for (String s : f) {
            // The key is the text before the first space and the value is everything after it,
            // which may be empty.
            FORMAT.put(Integer.valueOf(s.substring(0, s.indexOf(' '))), s.substring(s.indexOf(' ') + 1));
        }
    }

    /** Byte writer for scripts and records. */
    static class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * The DataOutputStream writes into the same buffer, so writeUTF strings land in order
         * among the direct writes.
         */
        final DataOutputStream data = new DataOutputStream(bytes);

        /**
         * Only the low 8 bits of each value are kept, so 255 and -1 both become 0xFF.
         */
        Out b(int... v) { for (int x : v) bytes.write(x); return this; }
        /**
         * Writes the low byte first, so 240 becomes F0 00; bits above 16 are dropped.
         */
        Out w(int... v) { for (int x : v) { bytes.write(x & 0xFF); bytes.write(x >> 8 & 0xFF); } return this; }
        /**
         * A 32-bit value is written as two u16 halves, low half first, so 0x203020 becomes 20 30
         * 20 00.
         */
        Out w4(int v) { return w(v & 0xFFFF, v >>> 16); }
        /**
         * Unlike w, writeUTF puts a big-endian u16 byte count in front of modified UTF-8, where
         * each Chinese character takes three bytes. A string longer than 65535 encoded bytes
         * raises an IOException, which is rethrown unchecked.
         */
        Out s(String t) { try { data.writeUTF(t); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out raw(byte[] r) { bytes.write(r, 0, r.length); return this; }
        byte[] get() { return bytes.toByteArray(); }

        /** One script op with its operands. */
        Out op(int code, Object... args) {
            // A code missing from FORMAT gives null here, and the loop below then throws
            // NullPointerException.
            String f = FORMAT.get(code);
            b(code);
            // args are matched to format letters by position, so too few args throw, and a wrong
            // type throws ClassCastException. For example, op(19, 0, 0, 6, 10) with "bbbw" gives
            // 13 00 00 06 0A 00.
            for (int i = 0; i < f.length(); i++) {
                if (f.charAt(i) == 's') s((String) args[i]);
                else if (f.charAt(i) == 'w') w((Integer) args[i]);
                else b((Integer) args[i]);
            }
            return this;
        }

        /** Op 1 with the block's length, the IF op, then the block it guards. */
        Out when(int ifOp, int var, int value, Out block) {
            // The block length written by op 1 counts only the guarded block, not the IF op. For
            // example, guarding op(28, 3, 1), which is three bytes, with IF op 34 on (0, 6) gives
            // 01 03 00, then 22 00 06 00, then 1C 03 01.
            return op(1, block.get().length).op(ifOp, var, value).raw(block.get());
        }
    }

    /** u16 length, then the bytes. */
    static byte[] lp(byte[] b) { return new Out().w(b.length).raw(b).get(); }

    /** The index of u16 offsets in front of length-prefixed items. */
    static byte[] idx(byte[]... items) {
        Out o = new Out();
        // Offsets are written relative to the end of each table entry, and the first item starts
        // right after the 2n-byte table.
        int pos = 2 * items.length;
        // Each offset is the item start minus the position after its own entry. With items of 5
        // and 7 bytes the table is 4 bytes: entry 0 holds 2 (4 - 2), and entry 1 holds 5 (9 - 4).
        for (int i = 0; i < items.length; i++) { o.w(pos - (2 * i + 2)); pos += items[i].length; }
        for (byte[] item : items) o.raw(item);
        return o.get();
    }

    /**
     * Gives every item its u16 length prefix, so idx(lps(...)) yields offsets that point at the
     * length fields.
     */
    static byte[][] lps(byte[]... items) {
        byte[][] r = new byte[items.length][];
        for (int i = 0; i < items.length; i++) r[i] = lp(items[i]);
        return r;
    }

    static byte[] image(int w, int h, int rgb, String format) throws IOException {
        // One-bit palette with index 0 = rgb and index 1 = black, and no transparent index. A new
        // image is all zeros, so every pixel shows rgb.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY,
            new IndexColorModel(1, 2, new int[] {rgb, 0}, 0, false, -1, 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Takes the first registered writer; with none for the format, next() throws
        // NoSuchElementException.
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // Asks for non-progressive (non-interlaced) output only when the writer supports that
        // setting.
        if (param.canWriteProgressive()) param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
        MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
        writer.setOutput(stream);
        writer.write(null, new IIOImage(img, null, null), param);
        // Closing flushes the cached image bytes into out, which must happen before toByteArray.
        stream.close();
        return out.toByteArray();
    }

    static byte[] gif(int w, int h, int rgb) throws IOException { return image(w, h, rgb, "gif"); }

    static byte[] png(int w, int h, int rgb) throws IOException { return image(w, h, rgb, "png"); }

    /** A one-track standard MIDI file playing a few notes. */
    static byte[] midi(int... notes) {
        Out track = new Out();
        // Each note is a delta 0 note-on (0x90, velocity 0x50), then a 96-tick delta and a
        // note-off (0x80); 0x60 is below 0x80, so the delta fits in one byte.
        for (int n : notes) track.b(0, 0x90, n, 0x50, 0x60, 0x80, n, 0x40);
        // End-of-track meta event, with delta 0.
        track.b(0, 0xFF, 0x2F, 0);
        byte[] t = track.get();
        // Header: length 6, format 0, one track, 0x60 = 96 ticks per quarter note, so each note
        // lasts a quarter note. The track length is big-endian in four bytes, with only the low
        // two filled.
        return new Out().raw("MThd".getBytes()).b(0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60).raw("MTrk".getBytes())
            .b(0, 0, t.length >> 8, t.length & 0xFF).raw(t).get();
    }

    /** A sprite definition on image imageId, w x h with its feet on the centre: three sets, the battle set two steps. */
    static byte[] sprite(int imageId, int w, int h) {
        // Image id byte, then a set count of 3.
        Out o = new Out().b(imageId, 3);
        for (int set = 0; set < 3; set++) {
            // Set 2 (the battle set) gets two steps and the others get one, so a definition holds
            // four steps.
            int steps = set == 2 ? 2 : 1;
            o.b(steps);
            for (int step = 0; step < steps; step++) {
                // The second battle step raises h by 3, for example 24 to 27.
                int lift = step * 3;
                // For 16 x 24 this writes 8, 24, 8, 0, 8, 24, 8. An odd width splits unevenly: 5
                // gives 2 on the left and 3 on the right.
                o.b(w / 2, h + lift, w - w / 2, 0, w / 2, h + lift, w - w / 2);
                // Pads each step to 28 bytes, so every definition is 2 + 3 + 4 * 28 = 117 bytes.
                for (int k = 0; k < 21; k++) o.b(0);
            }
        }
        return o.get();
    }

    /** LZSS stream of literals only: u16 bit-stream length, u16 raw length, bits. */
    static byte[] lzss(byte[] raw) {
        // Nine bits per byte, one flag plus eight data bits, so 10 raw bytes need 90 bits, rounded
        // up to 12 bytes.
        int bits = raw.length * 9;
        byte[] stream = new byte[(bits + 7) / 8];
        int pos = 0;
        for (byte value : raw) {
            // Leaving the flag bit at 0 marks the following 8 bits as a literal.
            pos++; // flag bit 0
            for (int i = 0; i < 8; i++, pos++) {
                // Data bits go least significant first, both within the value and within each
                // stream byte.
                if ((value >> i & 1) != 0) stream[pos >> 3] |= 1 << (pos & 7);
            }
        }
        // Both lengths are u16, so the raw input must stay under 65536 bytes.
        return new Out().w(stream.length, raw.length).raw(stream).get();
    }

    /** A layer: pixel anchor, key extents, then tiles of {dx, dy, group, tile}. */
    static Out layer(Out o, int lx, int ly, int ext, int[][] tiles) {
        // The extent is written twice, followed by a one-byte tile count.
        o.w(lx, ly).b(ext, ext, tiles.length);
        // Negative offsets go out as two's complement bytes: -12 becomes 0xF4 and -36 becomes
        // 0xDC.
        for (int[] t : tiles) o.b(t[0] & 0xFF, t[1] & 0xFF, t[2], t[3]);
        return o;
    }

    /**
     * A map of w x h; every cell (a, b) (grid p0 = 24w + a, p1 = b) inside the edges walks except
     * the blocked ones. Exits are {a, b, map, trigger, dir}; layers, NPCs and pickups come ready.
     */
    static byte[] map(int w, int h, int[][] exits, int ground0, int ground1, Out layers, int[][] blocked,
                      Out npcs, Out pickups) {
        // For map 0 (w = 10), t is 240, and exit cells are stored as t + a.
        int t = 24 * w;
        Out o = new Out().w(w, h).b(exits.length);
        // Map 0's exit {0, 14, 1, 0, 1} is written as 240, 14 (u16 each), then bytes 1, 0, 1.
        for (int[] e : exits) o.w(t + e[0], e[1]).b(e[2], e[3], e[4]);
        // For map 0 the four u16 values are 230, 0, 256, 26, followed by the colour, both ground
        // bytes and the layer bytes.
        o.w(t - w, 0, t + h, w + h).w4(0x203020).b(ground0, ground1).raw(layers.get());
        // Map 0 needs 16 * 21 + 10 = 346 bits, which is 44 bytes.
        int bits = h * (2 * w + 1) + w;
        byte[] mask = new byte[(bits + 7) / 8];
        for (int r = 0; r <= 2 * h + 1; r++) {
            for (int c = 0; c <= w; c++) {
                // Row r starts at bit r * w + r / 2, so even rows hold w bits and odd rows w + 1.
                // At c = w in an even row, u is 2w + 1 and fails the bound, so the shared bit is
                // never set from there.
                int i = r * w + (r >> 1) + c;
                int u = 2 * c + 1 - (r & 1);
                int v = r - 1;
                // Only u in 1..2w-1 and v in 2..2h-1 can walk. The i < bits test drops the final
                // row, which v = 2h already excludes.
                boolean walk = i < bits && u >= 1 && u <= 2 * w - 1 && v >= 2 && v <= 2 * h - 1;
                // Cell (a, b) is ((v - u) / 2, (u + v) / 2) with truncation toward zero. In map 0,
                // r = 21 and c = 6 give u = 12 and v = 20, which is cell (4, 16), so that bit
                // stays clear.
                for (int[] cell : blocked) walk &= cell[0] != (v - u) / 2 || cell[1] != (u + v) / 2;
                // Bit i is in byte i >> 3, least significant bit first.
                if (walk) mask[i >> 3] |= 1 << (i & 7);
            }
        }
        return o.raw(mask).raw(npcs.get()).raw(pickups.get()).get();
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        File f = new File(dir, name);
        // The mkdirs result is ignored; if the directory can't be made, the stream constructor
        // throws instead.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
    }

    public static void main(String[] args) throws IOException {
        // With no argument, output goes to src/main/resources relative to the working directory.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");

        // image.png: sprite images, map tiles, ground tiles, effect strips, UI pictures
        byte[] spriteImages = idx(lps(gif(16, 24, 0x3050E0), gif(16, 24, 0x30C0C0), gif(16, 24, 0x30A030),
            gif(16, 24, 0xE0C020), gif(16, 24, 0xD03030), gif(20, 20, 0x9040C0)));
        byte[] tiles = idx(lps(gif(24, 36, 0x805020), gif(12, 8, 0x909090), gif(16, 16, 0xC08040)));
        byte[] grounds = idx(lps(gif(48, 24, 0x407030), gif(48, 24, 0x305020)));
        byte[] effects = idx(lps(gif(96, 24, 0xF08020), gif(64, 16, 0xF0F060)));
        byte[] ui = idx(lps(gif(4, 4, 0xE79E00), gif(40, 40, 0x604020), gif(8, 6, 0xFFFF00), png(118, 50, 0xC08040),
            png(128, 20, 0x806040), png(128, 144, 0x202060), png(128, 144, 0x206020), png(128, 144, 0x602020)));
        // The file holds the nested offset container, not a PNG image: five length-prefixed
        // groups, each an index of its own images.
        write(dir, "image.png", idx(lps(spriteImages, tiles, grounds, effects, ui)));

        // sprite definitions: 0 hero, 1 companion, 2 talker, 3 shopkeeper, 4 battle NPC, 5 enemy
        byte[] sprites = idx(lps(sprite(0, 16, 24), sprite(1, 16, 24), sprite(2, 16, 24), sprite(3, 16, 24),
            sprite(4, 16, 24), sprite(5, 20, 20)));

        // map 0: 10 x 16, T = 240; hero starts at (4, 14)
        Out npcs0 = new Out().b(3)
            .b(1).w(242, 18, 242, 20).b(1, 2).s("你好，旅行的人。这里是安静的小村，往北走就是山路。")
            .b(2).w(246, 19, 246, 19).b(1, 3).b(3, 0, 2, 4)
            .b(0).w(250, 18, 250, 18).b(1, 4).b(5, 5, 255).w(0, 0);
        // One exit leads to map 1, and cell (4, 16) is blocked. The pickup list has count 1, then
        // 241 and 11 as u16, then byte 1.
        byte[] map0 = map(10, 16, new int[][] {{0, 14, 1, 0, 1}}, 0, 1,
            layer(new Out().b(1), 144, 120, 40, new int[][] {{-12, -36, 0, 0}, {12, -12, 1, 1}, {-24, -8, 3, 1}}),
            new int[][] {{4, 16}}, npcs0, new Out().b(1).w(241, 11).b(1));
        // map 1: 8 x 12, T = 192
        byte[] map1 = map(8, 12, new int[][] {{0, 8, 0, 0, 1}}, 255, 1, new Out().b(0), new int[0][],
            new Out().b(0), new Out().b(0));
        byte[] maps = idx(lps(map0, map1));

        // scripts
        Out s0 = new Out().op(188, 1).op(16, 0)
            .op(18, 0, 0, 244, 14, 1, "阿明", 0).op(18, 0, 1, 248, 14, 1, "小青", 0);
        // Each row {k, x, y} yields two op 19s with third operand k: the one with second operand 0
        // carries x and the one with 1 carries y.
        int[][] stats = {{6, 10, 8}, {7, 6, 7}, {8, 10, 9}, {9, 5, 4}, {10, 3, 4}, {13, 1, 1}};
        for (int[] st : stats) s0.op(19, 0, 0, st[0], st[1]).op(19, 0, 1, st[0], st[2]);
        s0.op(40, 0, 0).op(40, 0, 1).op(27, 0, 0, 0).op(27, 0, 0, 1).op(27, 0, 1, 0)
            .op(28, 0, 2).op(28, 1, 1).op(28, 2, 1).op(28, 5, 1).op(49, 100).op(25, 0, 0)
            .op(53, 0)
            .op(21, 0, 0, "今天天气不错，出去走走吧。")
            .op(21, 255, 255, "（按*键与人交谈、拾取物品，按F2打开菜单。）")
            .op(17, 0, 1, 1, 255, 244, 10)
            .op(17, 1, 2, 2, 0, 0, 1)
            .op(17, 2, 1, 5, 1, 196, 8)
            .op(20);
        // Each when wraps its block behind an op 1 length and the IF op, so the block length must
        // be known before the IF is written.
        Out s1 = new Out().op(45, 0).op(42, 1).op(41)
            .op(36, 0, 5).op(32, 0, 3).op(101, 3)
            .when(34, 0, 6, new Out().op(28, 3, 1))
            .when(35, 0, 3, new Out().op(49, 500))
            .when(46, 0, 7, new Out().op(21, 255, 255, "地上有一顶旧木盔。"))
            .op(18, 1, 2, 243, 9, 1, "路人", 0)
            .op(22, 1, 0, 245, 9).op(23)
            .op(24, 1, 0, 2, 1).op(44, 1, 0).op(43, 1, 0, 244, 8)
            .op(37, 0, 4, 244, 10)
            .op(38, 60, 60, 2).op(52, 0, 70, 64).op(39, 0).op(38, 40, 70, 2)
            .op(29, 1, 0)
            .op(47, 0, 0, 0).op(19, 0, 0, 2, 1).op(48, 0, 0, 0)
            .op(30, 0, 1)
            .op(50, "小青还在等你，先去找她吧。")
            .op(54).op(53, 0)
            .op(100, 4);
        Out s2 = new Out().op(45, 1)
            .op(21, 0, 1, "你来了！我和你一起去。")
            .op(22, 0, 1, 248, 16).op(23)
            .op(24, 0, 1, 2, 0).op(23)
            .op(19, 0, 1, 1, 1)
            .op(51)
            .op(18, 1, 5, 0, 0, 0, "山贼", 0).op(19, 1, 0, 6, 9).op(19, 1, 0, 8, 6).op(40, 1, 0)
            .op(21, 1, 0, "站住！把钱交出来！")
            .op(26, 0, 0, 0)
            .op(31, 1)
            .op(21, 255, 255, "山贼逃走了。")
            .op(20);
        Out s3 = new Out().op(33, 0, 1).op(20);
        Out s4 = new Out().op(21, 255, 255, "该出发了。").op(20);
        // Unlike the others, this script ends with op 55 and its string rather than op 20.
        Out s5 = new Out().op(21, 255, 255, "脚下一空，掉进了深坑……").op(55, "游戏结束");
        Out[] scripts = {s0, s1, s2, s3, s4, s5};
        Out records = new Out().b(scripts.length);
        // Each record is the script id as a byte, then a u16 length, then the op bytes; here the
        // id equals the array index.
        for (int i = 0; i < scripts.length; i++) records.b(i).w(scripts[i].get().length).raw(scripts[i].get());

        // tables: spells, spell names, items, item names, unused
        byte[] spells = new Out().b(0, 0, 0x12, 0, 4, 15, 5).b(1, 0, 0x12, 1, 4, 20, 12).get();
        byte[] spellNames = new Out().s("火球术").s("雷暴术").get();
        // Six items of four u16 values each, in the same order as the six names below.
        byte[] items = new Out().w(1, 10, 20, 5).w(2, 50, 2, 2).w(16, 80, 5, 0).w(14, 40, 0, 3).w(16, 300, 9, 0)
            .w(3, 2, 0, 0).get();
        byte[] itemNames = new Out().s("草药").s("力量丹").s("铁剑").s("木盔").s("钢剑").s("旧信").get();
        // The fifth table is empty, so its entry is just a 00 00 length.
        byte[] tables = idx(lps(spells, spellNames, items, itemNames, new byte[0]));

        byte[] music = idx(lps(midi(60, 64, 67, 72), midi(67, 65, 64, 62, 60)));
        // The order of these five containers fixes their positions in data.png's offset table.
        write(dir, "data.png", idx(lps(sprites, maps, records.get(), tables, music)));

        // bank 1 packs: sprite image 8, tile 61, sprite definition 16, map 20, script 101
        write(dir, "1/1.png", idx(lps(gif(16, 24, 0xF0F0F0))));
        write(dir, "1/2.png", idx(lps(gif(24, 24, 0x2060A0))));
        write(dir, "1/3.png", idx(lps(sprite(8, 16, 24))));
        // No exits, ground1 255, one layer tile using tile 61, and cell (1, 9) blocked. The single
        // NPC uses sprite definition 16.
        byte[] map20 = map(8, 12, new int[0][], 0, 255,
            layer(new Out().b(1), 96, 60, 40, new int[][] {{-12, -24, 0, 61}}), new int[][] {{1, 9}},
            new Out().b(1).b(1).w(196, 8, 196, 8).b(1, 16).s("这里是另一片天地。"), new Out().b(0));
        // The whole container, offsets included, is LZSS-wrapped, so the 2-byte table and its
        // length-prefixed map record make up the raw length.
        write(dir, "1/4.png", lzss(idx(lps(map20))));
        Out s101 = new Out().op(16, 20).op(18, 0, 16, 194, 8, 1, "阿明", 0)
            .op(19, 0, 0, 6, 12).op(19, 0, 0, 7, 8).op(19, 0, 0, 8, 12).op(19, 0, 0, 9, 6).op(19, 0, 0, 13, 2)
            .op(40, 0, 0).op(25, 0, 0).op(21, 255, 255, "来到了新的地方。").op(20);
        // This pack is a record list in the same layout as data.png's scripts (count, id 101, u16
        // length, ops), not an offset index, and is LZSS-wrapped.
        write(dir, "1/5.png", lzss(new Out().b(1).b(101).w(s101.get().length).raw(s101.get()).get()));
    }
}
