// Writes the game's data resources into the folder given: /x (animations, image sizes, tables),
// /v (steps and stages) in the formats GameScreen.loadTables and loadTrackData read, a blank
// PNG placeholder for each image id and a silent WAV placeholder for each sound id.
// Run by the build: java src/tools/MakeData.java target/classes
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

public class MakeData {

    /**
     * tables() checks that the frames total FRAMES, and stages() checks that the step entries
     * total STEPS; TILE is the pixel size of each tile image.
     */
    static final int ANIMS = 135, FRAMES = 652, IMAGES = 464, STEPS = 117, TILE = 18;
    /**
     * widths() derives each glyph's width from these strings, and the widths' sums set the widths
     * of font images 1 and 3.
     */
    static final String MAIN = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.:!?()'+-%*/ ";
    static final String ALT = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890,.?!:;&() ";

    // an animation: size, origin at its centre, frames of one part (image 7 + id) and an optional centred hitbox
    static final int[][] anim = new int[ANIMS][];
    /**
     * Pixel size of every image id, written into /x and used for the blank PNGs; image 7 + id
     * belongs to animation id.
     */
    static final int[] imgW = new int[IMAGES], imgH = new int[IMAGES];

    /**
     * Stores frame count, per-frame duration, square size and hitbox size. A later call for the
     * same id replaces the earlier one, which is how 33 and 41 get their own settings after the
     * shot loop.
     */
    static void anim(int id, int frames, int duration, int size, int hit) {
        anim[id] = new int[] {frames, duration, size, hit};
        imgW[7 + id] = size;
        imgH[7 + id] = size;
    }

    // the seven levels: # wall, P the player's tank, A the Allied Force, 1-4 tanks (kinds 11-14),
    // s soldier, g gun emplacement, c crate (drops a weapon upgrade), b barrel (drops a repair), C camp
    static final String[][] LEVELS = {
        {"############", "#..1....1..#", "#..........#", "#.s...g..s.#", "#..........#", "#.###..###.#", "#..........#", "#.c..1...b.#", "#..........#", "#...s..s...#", "#..........#", "#.1......1.#", "#..........#", "#.##....##.#", "#..........#", "#..c...s...#", "#..........#", "#.s..b...s.#", "#..........#", "#.....P....#", "############"},
        {"############", "#....C.....#", "#..........#", "#.g......g.#", "#..........#", "#.##.##.##.#", "#.s......s.#", "#..2....1..#", "#..........#", "#.c..s...b.#", "#..........#", "#...s..s...#", "#..........#", "#.###..###.#", "#..1.......#", "#..........#", "#.c..b...s.#", "#..........#", "#.....P....#", "############"},
        {"############", "#..2....2..#", "#..........#", "#.s..g...s.#", "#..........#", "#.###..###.#", "#..1....1..#", "#..........#", "#..b....c..#", "#..........#", "#..A....A..#", "#..........#", "#.s.c..b.s.#", "#..........#", "#....s.....#", "#..........#", "#.....P....#", "############"},
        {"############", "#.3..1..3..#", "#..........#", "#..s....s..#", "#..........#", "#.##.##.##.#", "#..........#", "#.c..g...b.#", "#..........#", "#..1....2..#", "#..s....s..#", "#..........#", "#.c..s...b.#", "#..........#", "#.....P....#", "############"},
        {"############", "#....C.....#", "#..........#", "#.g..3...g.#", "#..........#", "#.###..###.#", "#.s......s.#", "#..2....3..#", "#..........#", "#.c..s...b.#", "#..........#", "#..s....s..#", "#..........#", "#...c..b...#", "#..........#", "#.....P....#", "############"},
        {"############", "#..4....3..#", "#..........#", "#.g......g.#", "#..........#", "#.##....##.#", "#.s......s.#", "#..s.b..s..#", "#..........#", "#..A....A..#", "#..........#", "#.c..s...b.#", "#..........#", "#....s.....#", "#..........#", "#.....P....#", "############"},
        {"############", "#..C....C..#", "#..........#", "#.g..4...g.#", "#..........#", "#.###..###.#", "#.s......s.#", "#..3....4..#", "#..........#", "#.c..s...b.#", "#..........#", "#..2....s..#", "#..........#", "#...b..c...#", "#..........#", "#.....P....#", "############"}};

    public static void main(String[] args) throws IOException {
        // args[0] is the output folder, created along with any missing parents.
        File out = new File(args[0]);
        out.mkdirs();
        defineAnimations();
        defineImages();
        write(new File(out, "x"), tables());
        write(new File(out, "v"), stages());
        // Each PNG is a fully transparent ARGB image of the recorded size.
        for (int i = 0; i < IMAGES; i++) {
            ImageIO.write(new BufferedImage(imgW[i], imgH[i], BufferedImage.TYPE_INT_ARGB), "png", new File(out, i + ".png"));
        }
        // Sound ids 0-5 become /s0.wav to /s5.wav, the names Music.play opens.
        for (int i = 0; i < 6; i++) {
            write(new File(out, "s" + i + ".wav"), silentWav());
        }
    }

    static void defineAnimations() {
        anim(0, 6, 2, 24, 0);                       // a tank's destruction
        anim(1, 1, 1, 24, 0);                       // a wreck
        for (int i = 26; i <= 41; i++) anim(i, 1, 1, 6, 0);  // shots: bullets, shells (per direction)
        anim(33, 4, 1, 12, 0);                      // a shot's impact
        anim(41, 6, 1, 24, 0);                      // a grenade's blast
        anim(128, 4, 1, 12, 0);
        anim(46, 12, 1, 24, 16);                    // gun emplacement: turret
        anim(47, 1, 1, 24, 0);
        anim(48, 6, 2, 24, 0);
        for (int i = 49; i <= 71; i++) anim(i, 4, 1, 24, 0);  // firing: gun, player bullets, player grenades
        anim(56, 12, 1, 24, 0);                     // player: turret, body
        anim(57, 12, 1, 24, 16);
        anim(72, 1, 1, 16, 14);                     // crate, destruction, barrel, items
        anim(73, 4, 1, 16, 0);
        anim(74, 1, 1, 16, 14);
        anim(75, 2, 4, 12, 12);
        anim(76, 2, 4, 12, 12);
        for (int i = 77; i <= 79; i++) anim(i, 2, 2, 12, 10);  // soldier walking up, down, sideways
        anim(80, 4, 2, 12, 0);
        for (int i = 81; i <= 85; i++) anim(i, 3, 1, 12, 0);
        anim(86, 1, 1, 12, 0);
        // Each pair follows the pattern of 56 and 57: the first id gets twelve frames with no
        // hitbox, the second twelve frames with a 16-pixel hitbox.
        int[][] tanks = {{87, 88}, {96, 97}, {106, 105}, {114, 115}, {117, 116}};
        for (int[] t : tanks) {
            anim(t[0], 12, 1, 24, 0);
            anim(t[1], 12, 1, 24, 16);
        }
        for (int i = 89; i <= 95; i++) anim(i, 4, 1, 24, 0);
        for (int i = 98; i <= 104; i++) anim(i, 4, 1, 24, 0);
        for (int i = 107; i <= 113; i++) anim(i, 4, 1, 24, 0);
        for (int i = 118; i <= 124; i++) anim(i, 4, 1, 24, 0);
        anim(125, 1, 1, 36, 32);                    // camp, its destruction, its ruin
        anim(126, 6, 2, 36, 0);
        anim(127, 1, 1, 36, 0);
        // Every id still undefined gets one 8-pixel frame while frames are counted. With the
        // definitions above, ids 0-133 use 471 frames, so id 134 takes the remaining 181 and the
        // total comes to exactly FRAMES.
        int used = 0;
        for (int i = 0; i < ANIMS - 1; i++) {
            if (anim[i] == null) anim(i, 1, 1, 8, 0);
            used += anim[i][0];
        }
        anim(ANIMS - 1, FRAMES - used, 1, 8, 0);   // the last one takes the frames that are left
    }

    static void defineImages() {
        // Every image after the animation range is 8 by 8 unless size() sets it below.
        Arrays.fill(imgW, 7 + ANIMS, IMAGES, 8);
        Arrays.fill(imgH, 7 + ANIMS, IMAGES, 8);
        size(0, 120, 48);
        // A font image is as wide as its glyph widths added together, matching how Font offsets
        // each glyph by the widths before it.
        size(1, sum(mainWidths()), 9);
        // 176 by 208 is the canvas size TanksMIDlet passes to GameScreen.
        size(2, 176, 208);
        size(3, sum(altWidths()), 12);
        size(4, 9, 5);
        size(5, 16, 33);
        size(6, 24, 24);
        for (int i = 300; i < 310; i++) size(i, TILE, TILE);  // ground and wall tiles
        size(430, 12, 12);
        size(431, 8, 8);
        size(432, 8, 8);
        size(433, 20, 16);
        size(434, 20, 16);
        size(442, 150, 40);
        size(445, 176, 14);
        size(451, 20, 18);
        size(456, 6, 4);
        size(457, 176, 22);
        size(458, 5, 10);
    }

    static void size(int id, int w, int h) {
        imgW[id] = w;
        imgH[id] = h;
    }

    static int sum(byte[] b) {
        int s = 0;
        for (byte v : b) s += v;
        return s;
    }

    static byte[] widths(String chars) {
        byte[] w = new byte[chars.length()];
        for (int i = 0; i < w.length; i++) {
            char c = chars.charAt(i);
            // Capitals, m and w get 7 pixels, other letters and digits 6, and everything else 3.
            // For MAIN that is 182 + 158 + 60 + 42, so image 1 is 442 pixels wide.
            w[i] = (byte) (Character.isUpperCase(c) || c == 'm' || c == 'w' ? 7 : Character.isLetterOrDigit(c) ? 6 : 3);
        }
        return w;
    }

    static byte[] mainWidths() { return widths(MAIN); }
    static byte[] altWidths() { return widths(ALT); }

    static byte[] tables() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        int hitboxes = 0, parts = 0, frames = 0;
        for (int i = 0; i < ANIMS; i++) {
            int[] a = anim[i];
            int size = a[2], hit = a[3];
            d.writeShort(0);
            d.writeShort(size);
            d.writeShort(size);
            d.writeByte(size / 2);
            d.writeByte(size / 2);
            d.writeShort(a[0]);
            for (int f = 0; f < a[0]; f++) {
                // In the last animation every frame after the first carries a duration but no
                // part, so these frames only fill the count up to FRAMES.
                boolean padding = i == ANIMS - 1 && f > 0;
                d.writeByte(a[1]);
                d.writeShort(hit > 0 ? 1 : 0);
                if (hit > 0) {
                    // The hitbox is centred: for size 24 and hit 16 it starts 4 pixels in on each
                    // axis and measures 16 by 16.
                    d.writeByte((size - hit) / 2);
                    d.writeByte((size - hit) / 2);
                    d.writeByte(hit);
                    d.writeByte(hit);
                    hitboxes++;
                }
                d.writeShort(padding ? 0 : 1);
                if (!padding) {
                    // A single part that refers to image 7 + i, with its other bytes left zero.
                    d.writeByte(0);
                    d.writeShort(7 + i);
                    d.writeByte(0);
                    d.writeByte(0);
                    d.writeByte(0);
                    parts++;
                }
                frames++;
            }
        }
        // Stops the build if the counts drift. With the animations above there are 652 frames, 97
        // hitboxes and 472 parts, within the caps of 159 and 1276.
        if (frames != FRAMES || hitboxes > 159 || parts > 1276) {
            throw new IllegalStateException("frames " + frames + ", hitboxes " + hitboxes + ", parts " + parts);
        }
        // Image sizes follow, all widths and then all heights, one short per id in id order.
        for (int w : imgW) d.writeShort(w);
        for (int h : imgH) d.writeShort(h);
        // 91 sine values from 0 to 90 degrees scaled by 1024; 30 degrees, for example, gives 512.
        for (int deg = 0; deg <= 90; deg++) d.writeShort((int) Math.round(Math.sin(Math.toRadians(deg)) * 1024));
        // Zero-filled space of 416, 24, 22 and 11 bytes, 473 in all.
        d.write(new byte[208 * 2 + 12 * 2 + 11 * 2 + 11]);  // frameOffsets, frameCounts, frameDelays, frameFlags
        // Glyph widths come last, MAIN's and then ALT's, one byte each.
        d.write(mainWidths());
        d.write(altWidths());
        return bytes.toByteArray();
    }

    static byte[] stages() throws IOException {
        // steps: group L holds level L's actors (kind, value = facing | (pendingAction + 1) << 4, tile x, tile y)
        ByteArrayOutputStream stepBytes = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(stepBytes);
        int entries = 0;
        // Groups 0-6 take the seven levels' actors, and groups 7-116 are written with a zero
        // count, so the entry check holds only if the levels have 117 actors between them.
        for (int g = 0; g < STEPS; g++) {
            List<int[]> actors = new ArrayList<>();
            if (g < LEVELS.length) {
                String[] rows = LEVELS[g];
                for (int y = 0; y < rows.length; y++) {
                    for (int x = 0; x < rows[y].length(); x++) {
                        int[] k = actor(rows[y].charAt(x));
                        // A tank '1' (facing 6, no pending action) gets 6 | 0 << 4 = 6, a crate 0
                        // | 1 << 4 = 16 and a barrel 0 | 2 << 4 = 32.
                        if (k != null) actors.add(new int[] {k[0], k[1] | (k[2] + 1) << 4, x, y});
                    }
                }
            }
            // Group layout: a short count, then for each actor a kind byte, a value short and tile
            // x and y bytes.
            s.writeShort(actors.size());
            for (int[] a : actors) {
                s.writeByte(a[0]);
                s.writeShort(a[1]);
                s.writeByte(a[2]);
                s.writeByte(a[3]);
            }
            entries += actors.size();
        }
        if (entries != STEPS) throw new IllegalStateException("step entries " + entries);

        // stages 0-5 hold levels 0-6 (levels 2 and 3 share stage 2); 6-9 are empty
        int[][] stageLevels = {{0}, {1}, {2, 3}, {4}, {5}, {6}, {}, {}, {}, {}};
        int mask = 0, map = 0;
        byte[][] blocks = new byte[10][];
        for (int st = 0; st < 10; st++) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(block);
            int[] lv = stageLevels[st];
            // An empty stage still needs a width and height, so it uses a single wall cell; stage
            // 2 takes its size and walls from level 2 alone.
            String[] rows = lv.length > 0 ? LEVELS[lv[0]] : new String[] {"#"};
            int w = rows[0].length(), h = rows.length;
            b.writeByte(st);
            b.writeShort(w);
            b.writeShort(h);
            b.writeShort(0);
            b.writeShort(0);
            b.writeByte(0);
            b.writeShort(0);
            // Layer count: the walk mask, one ground layer per level and the shared wall layer, so
            // 3 for one level and 4 for stage 2; an empty stage declares its 2 bare layers.
            b.writeShort(lv.length > 0 ? 2 + lv.length : 2);
            if (lv.length > 0) {
                b.writeByte(2);                       // the walk mask
                b.writeByte(1);
                // mask and map number the masks and maps across all stages. Stages 0-5 give 6
                // masks and 2+2+3+2+2+2 = 13 maps, and the four empty stages add 8 more maps,
                // which makes the 21 checked below.
                b.writeShort(mask++);
                byte[] walls = new byte[w * h];
                // Cells go row by row, 1 for a '#' and 0 for anything else.
                for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) walls[y * w + x] = (byte) (rows[y].charAt(x) == '#' ? 1 : 0);
                writeMask(b, walls);
                for (int l = 0; l <= lv.length; l++) {  // the ground of each level, then the walls they share
                    b.writeByte(0);
                    b.writeByte(1);
                    b.writeShort(map++);
                    b.writeShort(1);
                    b.writeByte(0);
                    // The ground of level L uses tile image 300 + L, and the shared wall layer
                    // uses 309.
                    b.writeShort(l < lv.length ? 300 + lv[l] : 309);
                    byte[] cells = new byte[w * h];
                    // Ground layers set every cell to key 0, while the wall layer keeps key 0 only
                    // on walls and leaves the rest empty (-1).
                    for (int i = 0; i < cells.length; i++) cells[i] = (byte) (l < lv.length || walls[i] == 1 ? 0 : -1);
                    writeMap(b, cells);
                }
            } else {
                for (int l = 0; l < 2; l++) {
                    b.writeByte(0);
                    b.writeByte(0);
                    b.writeShort(map++);
                }
            }
            blocks[st] = block.toByteArray();
        }
        if (mask != 6 || map != 21) throw new IllegalStateException("masks " + mask + ", maps " + map);

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(all);
        // The /v header is a zero int, the size of the step block and the ten stage block sizes,
        // followed by the step block and then the stage blocks in the same order.
        d.writeInt(0);
        d.writeInt(stepBytes.size());
        for (byte[] block : blocks) d.writeInt(block.length);
        d.write(stepBytes.toByteArray());
        for (byte[] block : blocks) d.write(block);
        return all.toByteArray();
    }

    // kind, facing, pendingAction of a map character, or null
    static int[] actor(char c) {
        switch (c) {
            case 'P': return new int[] {0, 0, -1};
            case 'A': return new int[] {10, 0, -1};
            // Adding the digit to 10 turns '1'-'4' into kinds 11-14; floor '.', walls and any
            // other character give null.
            case '1': case '2': case '3': case '4': return new int[] {10 + c - '0', 6, -1};
            case 's': return new int[] {20, 6, -1};
            case 'g': return new int[] {30, 6, -1};
            case 'c': return new int[] {50, 0, 0};
            case 'b': return new int[] {51, 0, 1};
            case 'C': return new int[] {52, 0, -1};
            default: return null;
        }
    }

    // runs of ones (n >= 0) and of zeros (-n)
    static void writeMask(DataOutputStream b, byte[] cells) throws IOException {
        for (int i = 0; i < cells.length; ) {
            // Cells 1,1,0,0,0 come out as 2 then -3. Runs stop at 127, so each count fits in a
            // signed byte.
            int n = 1;
            while (i + n < cells.length && cells[i + n] == cells[i] && n < 127) n++;
            b.writeByte(cells[i] == 1 ? n : -n);
            i += n;
        }
    }

    // runs of empty cells (-n), or 0, a count and key + 1
    static void writeMap(DataOutputStream b, byte[] cells) throws IOException {
        for (int i = 0; i < cells.length; ) {
            int n = 1;
            while (i + n < cells.length && cells[i + n] == cells[i] && n < 127) n++;
            // Cells -1,-1,0,0,0 come out as -2 and then 0, 3, 1, the stored key raised by one.
            if (cells[i] < 0) {
                b.writeByte(-n);
            } else {
                b.writeByte(0);
                b.writeByte(n);
                b.writeByte(cells[i] + 1);
            }
            i += n;
        }
    }

    static byte[] silentWav() throws IOException {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // WAV headers are little-endian while DataOutputStream writes big-endian, hence each
        // reverseBytes. The fields say PCM, one channel, 8000 samples and 8000 bytes per second,
        // block align 1 and 8 bits.
        d.writeBytes("RIFF");
        // The RIFF size counts the 36 header bytes after this field plus the data, here 836.
        d.writeInt(Integer.reverseBytes(36 + samples));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(samples));
        byte[] silence = new byte[samples];
        // 8-bit PCM is unsigned with silence at 128, so 800 samples give a tenth of a second of
        // quiet.
        Arrays.fill(silence, (byte) 128);
        d.write(silence);
        return bytes.toByteArray();
    }

    static void write(File f, byte[] data) throws IOException {
        // try-with-resources closes the file even when the write throws.
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }
}
