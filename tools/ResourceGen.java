/*
 * Generates placeholder data for every resource the game loads and writes it into the folder named
 * by main's argument. main appends one block per Anim to a single anim.bin stream, each block also
 * writing its packed sheet PNG and, when a name is given, a palette file; a 255 byte closes the
 * stream. It then writes a stand-alone image, the tileset pak, two MIDI paks and, through Table,
 * the state tables. Every write goes through the static out folder, so main sets it first, and
 * every image is a 16-colour indexed PNG of flat rectangles.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes every resource of the game into the folder given as the only argument: placeholder
 * images (flat colour rectangles where the game draws its art), palettes, anim.bin, the paks with
 * the menu and stage backgrounds and short MIDI music, and the state tables that Fighter runs.
 * Run by the build: java tools/ResourceGen.java target/classes
 */
public class ResourceGen {
    /**
     * The target folder; every file name is resolved against it, so it must be set before the
     * first write.
     */
    static File out;

    // colours 1..15 of every sheet; 0 is transparent
    static final int[] COLOURS = {
        0x000000, 0xFFFFFF, 0x909090, 0x404040, 0xD02020, 0x20A040, 0x2050D0, 0xF0D020,
        0xF08020, 0x40C0E0, 0xD040C0, 0x805030, 0xF0C090, 0x182858, 0x185820, 0x101010
    };
    /**
     * Palette indexes into palette(0): with shift 0, entry i is COLOURS[i], so RED, 4, draws
     * 0xD02020, and index 0 stays free for transparency.
     */
    static final int WHITE = 1, GREY = 2, DARK = 3, RED = 4, GREEN = 5, BLUE = 6, YELLOW = 7, ORANGE = 8,
            CYAN = 9, MAGENTA = 10, BROWN = 11, SKIN = 12, NAVY = 13, FOREST = 14, BLACK = 15;

    public static void main(String[] args) throws IOException {
        // args[0] is the output folder; mkdirs creates it together with any missing parents.
        out = new File(args[0]);
        out.mkdirs();
        // Blocks go into anim.bin in call order, each led by its own id byte, so this order need
        // not follow the ids.
        ByteArrayOutputStream anims = new ByteArrayOutputStream();
        DataOutputStream animData = new DataOutputStream(anims);
        logo().write(animData, "BJAlogo", null);
        strip(1, CYAN).write(animData, "changjing_0", null);
        strip(3, ORANGE).write(animData, "changjing_2", null);
        hud().write(animData, "interface_z", "Interface_zP");
        clouds().write(animData, "changjing0_adorn0", null);
        flag().write(animData, "changjing1_adorn0", null);
        lantern().write(animData, "changjing2_adorn0", null);
        // Character i uses characterColours[i] for its portrait, face and fighter, whose block ids
        // each shift by i.
        int[] characterColours = {RED, BLUE, GREEN, ORANGE, MAGENTA, BROWN};
        for (int i = 0; i < 6; i++) {
            // Portraits are blocks 14..19 and faces 21..26, with file names ending in the
            // character number 00..05.
            portrait(14 + i, characterColours[i]).write(animData, "UIpeople_0" + i, null);
            face(21 + i, characterColours[i]).write(animData, "face_0" + i, null);
        }
        select().write(animData, "UIselectPlayer", "UIselectPlayerP");
        loading().write(animData, "loading_anim", "loading_animP");
        menu().write(animData, "MainMenu_Z", "MainMenu_ZP");
        arrows().write(animData, "Arrow_Z", "Arrow_ZP");
        effect().write(animData, "effect", "effectP");
        // Fighters are blocks 31..36, and each also writes a palette file of two palettes.
        for (int i = 0; i < 6; i++)
            fighter(31 + i, characterColours[i]).write(animData, "Player_0" + i, "Player_0" + i + "P");
        teach().write(animData, "Teach_Z", "Teach_ZP");
        // 255 closes the block list; the highest block id written is 37.
        animData.writeByte(255);
        write("anim.bin", anims.toByteArray());

        // A single 120x80 picture, written as a plain PNG outside any pak.
        write("exit", png(rects(120, 80, new int[][] {{0, 0, 120, 80, NAVY}, {10, 10, 100, 8, YELLOW}})));
        tileset();
        // BGM.pak holds songs 0..7 of 16 notes each and SFX.pak songs 8..18 of 3 notes each, 19
        // songs in all.
        write("BGM.pak", soundPak(8, 0));
        write("SFX.pak", soundPak(11, 8));
        states();
    }

    // ---- images ----

    static int[][] palette(int shift) {
        // Entry 0 stays COLOURS[0], and entries 1..15 rotate over COLOURS[1..15] by shift.
        // Example: shift 6, entry 4 gives 1 + (3 + 6) % 15 = 10, which is 0xD040C0.
        int[][] p = new int[16][];
        for (int i = 0; i < 16; i++) {
            int c = COLOURS[(i == 0) ? 0 : 1 + (i - 1 + shift) % 15];
            p[i] = new int[] {c >> 16 & 255, c >> 8 & 255, c & 255};
        }
        return p;
    }

    /** An indexed image of the given size with rectangles {x, y, width, height, colour}. */
    static BufferedImage rects(int width, int height, int[][] rects) {
        // Shift 0, so each colour constant picks its own COLOURS entry.
        int[][] p = palette(0);
        byte[] r = new byte[16], g = new byte[16], b = new byte[16], a = new byte[16];
        for (int i = 0; i < 16; i++) {
            r[i] = (byte) p[i][0];
            g[i] = (byte) p[i][1];
            b[i] = (byte) p[i][2];
            // Entry 0 is fully transparent, and a fresh raster is all zero, so pixels that no
            // rectangle covers stay see-through.
            a[i] = (byte) (i == 0 ? 0 : 255);
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 16, r, g, b, a));
        // Rectangles are painted in list order, so a later one covers an earlier one; a rectangle
        // reaching past the image edge makes setSample throw.
        for (int[] rect : rects)
            for (int y = rect[1]; y < rect[1] + rect[3]; y++)
                for (int x = rect[0]; x < rect[0] + rect[2]; x++)
                    image.getRaster().setSample(x, y, 0, rect[4]);
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** Palette file: palette count, colour count, then the RGB triples. */
    static byte[] paletteFile(int... shifts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The header is the palette count, then 16 colours per palette; each palette adds 48
        // bytes, so two shifts give 2 + 96 bytes.
        bytes.write(shifts.length);
        bytes.write(16);
        for (int shift : shifts)
            for (int[] c : palette(shift))
                for (int v : c)
                    bytes.write(v);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // Replaces any existing file of that name in out.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    // ---- anim.bin ----

    /** One anim.bin block and the sheet image its limbs are cut from. */
    static class Anim {
        int id;
        /**
         * The limb colour is used only to paint the sheet; anim.bin stores only position and size.
         */
        List<int[]> limbs = new ArrayList<>();      // x, y, width, height, colour
        /**
         * Each frame entry has four values, and frame() and boxed() always set the transform to 0.
         */
        List<int[]> frames = new ArrayList<>();     // limb, dx, dy, transform ...
        /**
         * Kept parallel to frames, with one 12-value array per frame.
         */
        List<int[]> boxes = new ArrayList<>();      // 12 shorts
        /**
         * Each action is a flat run of four-value steps, which write splits up by field.
         */
        List<int[]> actions = new ArrayList<>();    // frame, duration, dx, dy ...
        /**
         * The shelf-packing cursor and the sheet size grown so far; the size starts at 1, so a
         * block without limbs still gets a 1x1 sheet.
         */
        int shelfX = 0, shelfY = 0, shelfHeight = 0, sheetWidth = 1, sheetHeight = 1;
        /**
         * Shift of the first palette written; the second palette uses paletteShift + 5.
         */
        int paletteShift = 0;

        Anim(int id) {
            this.id = id;
        }

        /** Adds a flat rectangle to the sheet, packed in rows 256 px wide. */
        int limb(int width, int height, int colour) {
            // A limb that would cross x 256 starts a new shelf below the tallest limb of the
            // current one. In the HUD, six limbs fill 64 + 64 + 59 + 59 + 5 + 5 = 256 px exactly,
            // so the next 8 px limb opens a shelf at y 12.
            if (shelfX + width > 256) {
                shelfX = 0;
                shelfY += shelfHeight;
                shelfHeight = 0;
            }
            limbs.add(new int[] {shelfX, shelfY, width, height, colour});
            shelfX += width;
            shelfHeight = Math.max(shelfHeight, height);
            // The sheet is as wide as its widest shelf, so a limb wider than 256 px gets a shelf
            // of its own and widens the sheet.
            sheetWidth = Math.max(sheetWidth, shelfX);
            sheetHeight = Math.max(sheetHeight, shelfY + shelfHeight);
            // This index is what frame entries give as their limb.
            return limbs.size() - 1;
        }

        /** A frame without boxes; entries are limb, dx, dy triples (transform 0). */
        int frame(int... entries) {
            // An all-zero box array, the same as box() returns for three nulls.
            return boxed(new int[12], entries);
        }

        int boxed(int[] box, int... entries) {
            // Entries arrive as limb, dx, dy triples and are stored as quadruples with transform
            // 0; a trailing partial triple is dropped.
            int[] e = new int[entries.length / 3 * 4];
            for (int i = 0; i < entries.length / 3; i++) {
                e[i * 4] = entries[i * 3];
                e[i * 4 + 1] = entries[i * 3 + 1];
                e[i * 4 + 2] = entries[i * 3 + 2];
            }
            // frames and boxes grow together, so frame n's boxes stay at index n.
            frames.add(e);
            boxes.add(box);
            return frames.size() - 1;
        }

        /** Steps are frame, duration, dx, dy. */
        void action(int... steps) {
            // The step count must be a multiple of four, since write reads a[i + 3] for every step
            // and a short last step would throw.
            actions.add(steps);
        }

        void write(DataOutputStream d, String image, String palette) throws IOException {
            // Block layout starts with the id byte and the limb count, then five shorts per limb,
            // the last one always 0.
            d.writeByte(id);
            d.writeShort(limbs.size());
            for (int[] l : limbs) {
                for (int i = 0; i < 4; i++)
                    d.writeShort(l[i]);
                d.writeShort(0);
            }
            // The frame count and each entry count are single bytes, so a block can hold at most
            // 255 frames of 255 entries each.
            d.writeByte(frames.size());
            for (int[] f : frames)
                d.writeByte(f.length / 4);
            // All frame entries follow as shorts, then the 12 box shorts of every frame in frame
            // order.
            for (int[] f : frames)
                for (int v : f)
                    d.writeShort(v);
            for (int[] b : boxes)
                for (int v : b)
                    d.writeShort(v);
            // The action count byte, then one step-count byte per action.
            d.writeByte(actions.size());
            for (int[] a : actions)
                d.writeByte(a.length / 4);
            // The frame numbers of every step of every action come first (k = 0), then all
            // durations (k = 1), each in a single byte.
            for (int k = 0; k < 2; k++)
                for (int[] a : actions)
                    for (int i = 0; i < a.length; i += 4)
                        d.writeByte(a[i + k]);
            // The dx and dy offsets are interleaved per step, one byte each, so they must fit a
            // signed byte, as -90 in the menu intro does.
            for (int[] a : actions)
                for (int i = 0; i < a.length; i += 4) {
                    d.writeByte(a[i + 2]);
                    d.writeByte(a[i + 3]);
                }
            int[][] rects = limbs.toArray(new int[0][]);
            // The sheet is written under the image name, with no extension, and painted from the
            // limb rectangles at their packed places.
            ResourceGen.write(image, png(rects(sheetWidth, sheetHeight, rects)));
            // Only blocks given a palette name get a palette file: two palettes with shifts
            // paletteShift and paletteShift + 5.
            if (palette != null)
                ResourceGen.write(palette, paletteFile(paletteShift, paletteShift + 5));
        }
    }

    // ---- the animations, placed where GameCanvas draws them ----

    /** 0: logo at (88, 104); action 0 idle, 1 outro. */
    static Anim logo() {
        // Frame 0 is the body with its bar, frame 1 the small box and frame 2 empty; action 1
        // steps through them in 4 + 4 + 6 = 14 ticks.
        Anim a = new Anim(0);
        int body = a.limb(120, 50, BLUE), bar = a.limb(100, 8, YELLOW), small = a.limb(60, 30, BLUE);
        // The bar starts 6 px below the body's bottom edge at y 10.
        a.frame(body, -60, -40, bar, -50, 16);
        a.frame(small, -30, -30);
        a.frame();
        a.action(0, 10, 0, 0);
        a.action(0, 4, 0, 0, 1, 4, 0, 0, 2, 6, 0, 0);
        return a;
    }

    /** 1 and 3: the sky strip drawn above a stage at (0, cameraY). */
    static Anim strip(int id, int colour) {
        Anim a = new Anim(id);
        // The 40 px limb is drawn above its anchor (dy -40), so it ends at the anchor's y.
        a.frame(a.limb(176, 40, colour), 0, -40);
        a.action(0, 10, 0, 0);
        return a;
    }

    /** A seven-segment digit of two limbs (h: horizontal, v: vertical segment). */
    static int digit(Anim a, int h, int v, int w, int t, int n) {
        // segments a b c d e f g
        String[] on = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};
        // sw, the vertical limb's width, is the segment thickness.
        int sw = a.limbs.get(v)[2];
        // Offsets of segments a..g inside a w by t cell. With the HUD's 2x7 vertical limb, w 12
        // and t 16: b sits at (10, 2), c at (10, 9) and g at (2, 7).
        int[][] at = {{h, sw, 0}, {v, w - sw, sw}, {v, w - sw, t / 2 + sw / 2}, {h, sw, t - sw},
            {v, 0, t / 2 + sw / 2}, {v, 0, sw}, {h, sw, t / 2 - sw / 2}};
        // One triple per lit segment; digit 1 lights b and c, so its frame has two entries.
        int[] e = new int[on[n].length() * 3];
        for (int i = 0; i < on[n].length(); i++)
            System.arraycopy(at[on[n].charAt(i) - 'a'], 0, e, i * 3, 3);
        // Returns the new frame's index, so calls made in a row give consecutive frames.
        return a.frame(e);
    }

    /** 7: the battle HUD, frames and actions as drawHud, startBattle and battleLoop use them. */
    static Anim hud() {
        Anim a = new Anim(7);
        int hpBack = a.limb(64, 12, DARK), hp = a.limb(64, 12, YELLOW), powerBack = a.limb(59, 10, DARK);
        int power = a.limb(59, 10, CYAN), pipOn = a.limb(5, 6, RED), pipOff = a.limb(5, 6, GREY);
        int h = a.limb(8, 2, WHITE), v = a.limb(2, 7, WHITE), bigH = a.limb(10, 3, YELLOW), bigV = a.limb(3, 9, YELLOW);
        int timerBack = a.limb(32, 20, BLACK), shadow = a.limb(32, 6, BLACK), mark = a.limb(10, 10, YELLOW);
        int banner = a.limb(120, 30, BLUE), stripe = a.limb(100, 4, WHITE), fight = a.limb(120, 30, RED);
        int perfect = a.limb(120, 30, YELLOW), timeUp = a.limb(120, 30, ORANGE), ko = a.limb(120, 30, MAGENTA);
        int label = a.limb(28, 12, ORANGE);
        a.frame(hpBack, -80, -73, hpBack, 16, -73, powerBack, -80, 83, powerBack, 21, 83);   // 0
        a.frame(hp, -80, -73);                                                                // 1
        a.frame(hp, 16, -73);                                                                 // 2
        a.frame(power, -80, 83);                                                              // 3
        a.frame(power, 21, 83);                                                               // 4
        // Pip frames 5..8 belong to side 0 with 0..3 lit pips and frames 9..12 to side 1; pips
        // step 6 px from x -19 or 3, all at y 85. Example: frame 11 is side 1, level 2, with RED
        // pips at x 3 and 9 and a GREY one at 15.
        for (int side = 0; side < 2; side++)                                                  // 5..12
            for (int level = 0; level < 4; level++) {
                int[] e = new int[9];
                for (int k = 0; k < 3; k++) {
                    e[k * 3] = (k < level) ? pipOn : pipOff;
                    e[k * 3 + 1] = (side == 0 ? -19 : 3) + k * 6;
                    e[k * 3 + 2] = 85;
                }
                a.frame(e);
            }
        for (int n = 0; n < 10; n++)                                                          // 13..22
            digit(a, h, v, 12, 16, n);
        a.frame(timerBack, 78, 18);                                                           // 23
        a.frame(shadow, -16, -3);                                                             // 24
        a.frame(mark, -22, -58);                                                              // 25
        a.frame(mark, 12, -58);                                                               // 26
        // Round banners 27..29 carry one stripe per round number, the stripes 8 px apart from y
        // -11.
        for (int round = 1; round <= 3; round++) {                                            // 27..29
            int[] e = new int[3 + round * 3];
            e[0] = banner;
            e[1] = -60;
            e[2] = -15;
            for (int k = 0; k < round; k++) {
                e[3 + k * 3] = stripe;
                e[4 + k * 3] = -50;
                e[5 + k * 3] = -11 + k * 8;
            }
            a.frame(e);
        }
        a.frame(fight, -60, -15);                                                             // 30
        a.frame(perfect, -60, -15);                                                           // 31
        a.frame(timeUp, -60, -15);                                                            // 32
        a.frame(ko, -60, -15);                                                                // 33
        a.frame(mark, -5, -5);                                                                // 34
        a.frame(label, -14, 0);                                                               // 35
        // Empty frames pad the block to 97 so that the large digits always take frames 97..106.
        while (a.frames.size() < 97)
            a.frame();
        for (int n = 0; n < 10; n++)                                                          // 97..106
            digit(a, bigH, bigV, 14, 21, n);
        // actions 0..10 show frames 25..35: win marks, round, fight, perfect, time up, KO banners, marks
        int[] durations = {10, 10, 25, 25, 25, 20, 30, 30, 30, 10, 10};
        // Action i shows frame 25 + i for durations[i] ticks; for example, action 8 shows frame
        // 33, the KO banner, for 30 ticks.
        for (int i = 0; i < durations.length; i++)
            a.action(25 + i, durations[i], 0, 0);
        return a;
    }

    /** 8: clouds drifting (actions 0 and 1) and a falling particle (2). */
    static Anim clouds() {
        Anim a = new Anim(8);
        // frame() returns the new index, so cloud is frame 0 and particle frame 1.
        int cloud = a.frame(a.limb(40, 12, WHITE), -20, -6);
        int particle = a.frame(a.limb(3, 3, YELLOW), -1, -1);
        int[] left = new int[240], right = new int[240], fall = new int[80];
        // Sixty 2-tick steps with dx -i or i at step i, reaching 59 px after 120 ticks; dy stays
        // 0.
        for (int i = 0; i < 60; i++) {
            left[i * 4] = right[i * 4] = cloud;
            left[i * 4 + 1] = right[i * 4 + 1] = 2;
            left[i * 4 + 2] = -i;
            right[i * 4 + 2] = i;
        }
        // Twenty 1-tick steps with dx -i and dy 2i, ending at (-19, 38).
        for (int i = 0; i < 20; i++) {
            fall[i * 4] = particle;
            fall[i * 4 + 1] = 1;
            fall[i * 4 + 2] = -i;
            fall[i * 4 + 3] = i * 2;
        }
        a.action(left);
        a.action(right);
        a.action(fall);
        return a;
    }

    /** 11: a flag on a pole, drawn at (cameraX + 240, cameraY + 165). */
    static Anim flag() {
        Anim a = new Anim(11);
        int pole = a.limb(4, 50, BROWN), cloth = a.limb(20, 12, RED);
        // The cloth sits 3 px lower in frame 1, and each frame shows for 6 ticks.
        a.frame(pole, -2, -50, cloth, 2, -50);
        a.frame(pole, -2, -50, cloth, 2, -47);
        a.action(0, 6, 0, 0, 1, 6, 0, 0);
        return a;
    }

    /** 13: a lantern, drawn at (cameraX + 240, cameraY + 120). */
    static Anim lantern() {
        Anim a = new Anim(13);
        int lamp = a.limb(14, 20, RED);
        // The lamp is 2 px lower in frame 1, and each frame shows for 8 ticks.
        a.frame(lamp, -7, -10);
        a.frame(lamp, -7, -8);
        a.action(0, 8, 0, 0, 1, 8, 0, 0);
        return a;
    }

    /** 14..19: a character's portrait at (132, 104). */
    static Anim portrait(int id, int colour) {
        Anim a = new Anim(id);
        // The 70x100 body starts at y -36 and the 30x30 head ends at y -38, 2 px above it.
        a.frame(a.limb(70, 100, colour), -35, -36, a.limb(30, 30, SKIN), -15, -68);
        a.action(0, 10, 0, 0);
        return a;
    }

    /** 21..26: a character's face. */
    static Anim face(int id, int colour) {
        Anim a = new Anim(id);
        // Drawn from the anchor at its top-left corner (offset 0, 0).
        a.frame(a.limb(24, 24, colour), 0, 0);
        a.action(0, 10, 0, 0);
        return a;
    }

    /** 20: character select; frames 0..5 row highlights, 6 list panel, 7 title, 8 slide banner. */
    static Anim select() {
        Anim a = new Anim(20);
        int row = a.limb(80, 16, YELLOW), panel = a.limb(86, 124, NAVY), title = a.limb(176, 20, BLUE);
        int banner = a.limb(100, 30, RED), cursor1 = a.limb(8, 12, RED), cursor2 = a.limb(8, 12, BLUE);
        int slot = a.limb(76, 12, GREY);
        // Row highlights are frames 0..5 at y 62 + 20i; each 80x16 row frames the 76x12 slot of
        // frame 6 at (6, 64 + 20i) with a 2 px margin.
        for (int i = 0; i < 6; i++)
            a.frame(row, 4, 62 + i * 20);
        int[] list = new int[21];
        list[0] = panel;
        list[1] = 2;
        list[2] = 56;
        for (int i = 0; i < 6; i++) {
            list[3 + i * 3] = slot;
            list[4 + i * 3] = 6;
            list[5 + i * 3] = 64 + i * 20;
        }
        a.frame(list);                      // 6
        a.frame(title, 0, 0);               // 7
        a.frame(banner, -50, -15);          // 8
        a.frame(cursor1, 38, -6);           // 9
        a.frame(cursor2, 38, -6);           // 10
        a.frame();                          // 11
        // Action 0 blinks cursor 1 (6 ticks on, then 2 on the empty frame 11), 1 shows the list
        // panel, 2 blinks the first row highlight 3 ticks on and 3 off, 3 shows the title and 4
        // blinks cursor 2.
        a.action(9, 6, 0, 0, 11, 2, 0, 0);
        a.action(6, 10, 0, 0);
        a.action(0, 3, 0, 0, 11, 3, 0, 0);
        a.action(7, 10, 0, 0);
        a.action(10, 6, 0, 0, 11, 2, 0, 0);
        return a;
    }

    /** 27: the loading spinner at (88, 104). */
    static Anim loading() {
        Anim a = new Anim(27);
        int dot = a.limb(8, 8, YELLOW);
        // Dots at the top, right, bottom and left of the anchor; action 0 steps round them every 2
        // ticks, 8 ticks a turn.
        a.frame(dot, -4, -16);
        a.frame(dot, 8, -4);
        a.frame(dot, -4, 8);
        a.frame(dot, -16, -4);
        a.action(0, 2, 0, 0, 1, 2, 0, 0, 2, 2, 0, 0, 3, 2, 0, 0);
        return a;
    }

    /** 28: main menu; nine items in a 3x3 grid, frames 0..8 their highlights, 55 the panel. */
    static Anim menu() {
        Anim a = new Anim(28);
        int across = a.limb(52, 3, YELLOW), down = a.limb(3, 36, YELLOW), panel = a.limb(176, 140, NAVY);
        int title = a.limb(176, 24, BLUE), banner = a.limb(140, 40, RED);
        int[] itemColours = {RED, GREEN, BLUE, ORANGE, CYAN, MAGENTA, BROWN, SKIN, GREY};
        // The panel comes first, then one triple per item: 1 + 9 entries of three values.
        int[] panelEntries = new int[30];
        panelEntries[0] = panel;
        panelEntries[1] = 0;
        panelEntries[2] = 32;
        for (int i = 0; i < 9; i++) {
            // Item i sits in column i % 3 and row i / 3, cells 56 px across and 44 px down; item 4
            // sits at (62, 84).
            int x = 6 + (i % 3) * 56, y = 40 + (i / 3) * 44;
            // Highlight frame i is four 3 px bars: across at y and y + 33, down at x and x + 49.
            // They enclose exactly the 46x30 item tile drawn at (x + 3, y + 3).
            a.frame(across, x, y, across, x, y + 33, down, x, y, down, x + 49, y);
            panelEntries[3 + i * 3] = a.limb(46, 30, itemColours[i]);
            panelEntries[4 + i * 3] = x + 3;
            panelEntries[5 + i * 3] = y + 3;
        }
        a.frame(title, 0, 4);               // 9
        a.frame(banner, 18, 84);            // 10
        // Pads up to frame 55 for the panel, leaving frames 11..54 empty.
        while (a.frames.size() < 55)
            a.frame();
        a.frame(panelEntries);              // 55
        a.action(9, 10, 0, 0);
        // The intro has eleven steps: banner frame 10 for 2 ticks each at dy -90, -80 and on up to
        // 0, then 10 ticks at rest, since intro[42] and intro[43] stay 0.
        int[] intro = new int[44];
        for (int i = 0; i < 10; i++) {
            intro[i * 4] = 10;
            intro[i * 4 + 1] = 2;
            intro[i * 4 + 3] = -90 + i * 10;
        }
        intro[40] = 10;
        intro[41] = 10;
        a.action(intro);
        a.action(9, 5, 0, 0);
        return a;
    }

    /** 29: soft key labels (frames 0..6), pause panel and the cursors of options, dialogs, select and pause. */
    static Anim arrows() {
        Anim a = new Anim(29);
        int[] labelColours = {GREEN, RED, GREY, RED, ORANGE, RED, CYAN};
        // Seven 35x14 labels, frames 0..6, each drawn above its anchor.
        for (int colour : labelColours)
            a.frame(a.limb(35, 14, colour), 0, -14);
        int marker = a.limb(8, 8, YELLOW), tall = a.limb(6, 16, YELLOW);
        a.frame(a.limb(120, 100, NAVY), 28, 60);    // 7
        a.frame(marker, -114, 2);                   // 8
        a.frame(marker, -12, -2);                   // 9
        a.frame(tall, -6, -8);                      // 10
        a.frame(marker, -50, 13);                   // 11
        a.frame();                                  // 12
        // Action 0 brings the pause panel in at dy -60, -40 and -20 for one tick each, then holds
        // it at 0 for 2 ticks.
        a.action(7, 1, 0, -60, 7, 1, 0, -40, 7, 1, 0, -20, 7, 2, 0, 0);
        // Actions 1 and 3 blink their cursor, 4 ticks on and 2 on the empty frame 12; actions 2
        // and 4 hold theirs steady.
        a.action(8, 4, 0, 0, 12, 2, 0, 0);
        a.action(9, 6, 0, 0);
        a.action(10, 4, 0, 0, 12, 2, 0, 0);
        a.action(11, 6, 0, 0);
        return a;
    }

    /** 30: hit spark (0), projectile spark (1), super effects (2, 3). */
    static Anim effect() {
        Anim a = new Anim(30);
        // Frames are created in this order, so small to wide are frames 0..4.
        int small = a.frame(a.limb(8, 8, WHITE), -4, -4);
        int middle = a.frame(a.limb(16, 16, YELLOW), -8, -8);
        int large = a.frame(a.limb(24, 24, ORANGE), -12, -12);
        int aura = a.frame(a.limb(40, 80, MAGENTA), -20, -40);
        int wide = a.frame(a.limb(50, 90, CYAN), -25, -45);
        // The hit spark grows from small to large in 4 ticks; action 2 alternates aura and wide
        // over 6 steps (18 ticks), and action 3 over 5 steps (10 ticks).
        a.action(small, 1, 0, 0, middle, 1, 0, 0, large, 2, 0, 0);
        a.action(middle, 2, 0, 0, large, 2, 0, 0, middle, 1, 0, 0);
        a.action(aura, 3, 0, 0, wide, 3, 0, 0, aura, 3, 0, 0, wide, 3, 0, 0, aura, 3, 0, 0, wide, 3, 0, 0);
        a.action(wide, 2, 0, 0, aura, 2, 0, 0, wide, 2, 0, 0, aura, 2, 0, 0, wide, 2, 0, 0);
        return a;
    }

    /** Boxes {hurt, attack, push}, each x, y, width, height from the anchor, facing right. */
    static int[] box(int[] hurt, int[] attack, int[] push) {
        // A null box stays four zeros; the 12 values hold hurt, attack and push in that order.
        int[] b = new int[12];
        if (hurt != null)
            System.arraycopy(hurt, 0, b, 0, 4);
        if (attack != null)
            System.arraycopy(attack, 0, b, 4, 4);
        if (push != null)
            System.arraycopy(push, 0, b, 8, 4);
        return b;
    }

    static int[] join(int[] a, int... b) {
        int[] c = new int[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // fighter actions, as the state tables name them
    static final int A_IDLE = 0, A_WALK = 1, A_BACK = 2, A_JUMP = 3, A_LAND = 4, A_DASH = 5, A_BACKSTEP = 6,
            A_ATTACK1 = 7, A_ATTACK2 = 8, A_ATTACK3 = 9, A_AIR = 10, A_THROW = 11, A_HOLD = 12, A_RELEASE = 13,
            A_HEAVY = 14, A_RUSH = 15, A_SPECIAL = 16, A_HIT = 17, A_FALL = 18, A_DOWN = 19, A_GETUP = 20,
            A_KO = 21, A_GRABBED = 22, A_INTRO = 23, A_WIN = 24, A_LOSE = 25, A_PROJECTILE = 26;

    /** 31..36: a fighter, anchored at its feet, with hurt, attack and push boxes. */
    static Anim fighter(int id, int colour) {
        Anim a = new Anim(id);
        // Character c = id - 31 gets palettes shifted by c and c + 5.
        a.paletteShift = id - 31;
        int head = a.limb(14, 14, SKIN), torso = a.limb(20, 30, RED), legs = a.limb(20, 40, GREEN);
        int arm = a.limb(24, 8, SKIN), leg = a.limb(30, 8, GREEN), lying = a.limb(70, 14, RED);
        int ball = a.limb(16, 10, CYAN), armUp = a.limb(8, 24, SKIN);
        // The standing pose spans y -84 to 0, its 40 px legs from -40 reaching the feet anchor;
        // tuck is 60 px tall.
        int[] stand = {head, -7, -84, torso, -10, -70, legs, -10, -40};
        int[] tuck = {head, -7, -60, torso, -10, -46, leg, -15, -16, leg, -15, -8};
        // The hurt box covers the 84 px stand, while the push box is 4 px narrower and shorter;
        // the tuck boxes keep the same widths at heights 60 and 56.
        int[] hurt = {-12, -84, 24, 84}, push = {-10, -80, 20, 80};
        int[] tuckHurt = {-12, -60, 24, 60}, tuckPush = {-10, -56, 20, 56};
        a.boxed(box(hurt, null, push), stand);                                                         // 0
        a.boxed(box(hurt, null, push), head, -7, -84, torso, -10, -70, legs, -12, -40);                // 1
        a.boxed(box(hurt, null, push), head, -7, -84, torso, -10, -70, legs, -8, -40);                 // 2
        a.boxed(box(tuckHurt, null, tuckPush), tuck);                                                  // 3
        a.boxed(box(hurt, null, push), join(stand, arm, -20, -62));                                    // 4
        a.boxed(box(hurt, new int[] {8, -66, 26, 12}, push), join(stand, arm, 8, -64));               // 5
        a.boxed(box(hurt, new int[] {8, -36, 32, 12}, push), join(stand, leg, 8, -34));               // 6
        a.boxed(box(hurt, new int[] {6, -100, 30, 40}, push), join(stand, armUp, 8, -96));            // 7
        a.boxed(box(tuckHurt, new int[] {8, -28, 32, 14}, tuckPush), join(tuck, leg, 8, -24));        // 8
        a.boxed(box(hurt, null, push), join(stand, arm, 6, -58));                                      // 9
        a.boxed(box(hurt, null, push), head, -11, -82, torso, -12, -68, legs, -10, -40);               // 10
        // Frame 11, lying, keeps only a hurt box the size of the lying limb, and frame 12 has no
        // boxes at all.
        a.boxed(box(new int[] {-35, -30, 70, 14}, null, null), lying, -35, -30, head, -49, -32);       // 11
        a.boxed(box(null, null, null), lying, -35, -14, head, -49, -14);                               // 12
        a.boxed(box(hurt, null, push), join(stand, armUp, -14, -100, armUp, 6, -100));                 // 13
        a.boxed(box(hurt, new int[] {6, -90, 50, 90}, push), join(stand, arm, 8, -64, leg, 8, -34));   // 14
        a.boxed(box(hurt, null, push), join(stand, arm, 8, -62));                                      // 15
        a.boxed(box(hurt, null, push), join(stand, armUp, 4, -104));                                   // 16
        // Frame 17, the projectile ball, carries only an attack box.
        a.boxed(box(null, new int[] {-8, -6, 16, 12}, null), ball, -8, -5);                            // 17
        a.boxed(box(hurt, null, push), head, -7, -76, torso, -10, -62, legs, -10, -40);                // 18
        // Actions are added in A_ order, so each A_ constant is its action's index in this block.
        a.action(0, 8, 0, 0, 0, 8, 0, 1);               // A_IDLE
        a.action(1, 4, 0, 0, 2, 4, 0, 0);               // A_WALK
        a.action(2, 4, 0, 0, 1, 4, 0, 0);               // A_BACK
        // A_JUMP and A_AIR run for 60 ticks, but their states leave on landing through ON_GROUND
        // rather than at the action's end.
        a.action(3, 60, 0, 0);                          // A_JUMP
        a.action(3, 3, 0, 0, 0, 3, 0, 0);               // A_LAND
        a.action(1, 2, 0, 0, 2, 2, 0, 0);               // A_DASH
        a.action(10, 8, 0, 0);                          // A_BACKSTEP
        // The three attacks last 10, 12 and 16 ticks (2 + 4 + 4, 2 + 5 + 5 and 3 + 6 + 7).
        a.action(4, 2, 0, 0, 5, 4, 0, 0, 0, 4, 0, 0);   // A_ATTACK1
        a.action(4, 2, 0, 0, 6, 5, 0, 0, 0, 5, 0, 0);   // A_ATTACK2
        a.action(4, 3, 0, 0, 7, 6, 0, 0, 0, 7, 0, 0);   // A_ATTACK3
        a.action(8, 60, 0, 0);                          // A_AIR
        a.action(9, 6, 0, 0, 0, 4, 0, 0);               // A_THROW
        a.action(9, 40, 0, 0);                          // A_HOLD
        a.action(15, 6, 0, 0, 0, 6, 0, 0);              // A_RELEASE
        // the supers hold their pose through the super freeze (20 and 16 frames), then strike
        a.action(13, 20, 0, 0, 14, 8, 0, 0, 13, 4, 0, 0, 0, 6, 0, 0);                      // A_HEAVY
        // A_RUSH holds for 16 ticks, then takes six 3-tick strike steps and two 6-tick steps, 46
        // ticks in all.
        a.action(13, 16, 0, 0, 14, 3, 0, 0, 5, 3, 0, 0, 6, 3, 0, 0, 14, 3, 0, 0, 5, 3, 0, 0,
                6, 3, 0, 0, 7, 6, 0, 0, 0, 6, 0, 0);                                          // A_RUSH
        a.action(4, 4, 0, 0, 15, 20, 0, 0, 0, 12, 0, 0);    // A_SPECIAL
        a.action(10, 20, 0, 0);                         // A_HIT
        a.action(11, 60, 0, 0);                         // A_FALL
        a.action(12, 40, 0, 0);                         // A_DOWN
        a.action(3, 6, 0, 0, 0, 4, 0, 0);               // A_GETUP
        a.action(12, 60, 0, 0);                         // A_KO
        a.action(10, 60, 0, 0);                         // A_GRABBED
        a.action(16, 10, 0, 0, 0, 10, 0, 0);            // A_INTRO
        a.action(16, 20, 0, 0);                         // A_WIN
        a.action(18, 20, 0, 0);                         // A_LOSE
        a.action(17, 60, 0, 0);                         // A_PROJECTILE
        return a;
    }

    /** 37: tutorial marks; action 0 the arrow at (107, 170), 1..10 keypad hints drawn at (0, 0). */
    static Anim teach() {
        Anim a = new Anim(37);
        // Frame 0 is the arrow, drawn 40 px above its anchor.
        a.frame(a.limb(10, 20, YELLOW), -5, -40);
        int key = a.limb(16, 12, GREY), lit = a.limb(16, 12, MAGENTA);
        String[] keys = {"1", "2", "123", "4", "5", "46", "7", "8", "9", "0"};
        for (String k : keys) {
            int[] e = new int[30];
            for (int n = 0; n < 10; n++) {
                // Key 0 takes cell 10, under key 8, and keys 1..9 take cells 0..8 of a grid 18 px
                // across and 14 px down. Example: frame 5 lights key 5, whose cell 4 is at (138,
                // 124).
                int cell = (n == 0) ? 10 : n - 1;
                // indexOf looks up the digit character, so "46" lights both keys 4 and 6.
                e[n * 3] = (k.indexOf('0' + n) >= 0) ? lit : key;
                e[n * 3 + 1] = 120 + (cell % 3) * 18;
                e[n * 3 + 2] = 110 + (cell / 3) * 14;
            }
            a.frame(e);
        }
        // Action i shows frame i for 10 ticks: action 0 the arrow, actions 1..10 the keypad hints.
        for (int i = 0; i <= 10; i++)
            a.action(i, 10, 0, 0);
        return a;
    }

    // ---- TILESET1.pak: entries 0 and 4 menu backgrounds, 5..7 stages, 12 the ending ----

    static void tileset() throws IOException {
        byte[][] entries = new byte[13][];
        // Every slot first gets a 16x16 filler, so unused indexes still hold an image.
        for (int i = 0; i < 13; i++)
            entries[i] = png(rects(16, 16, new int[][] {{0, 0, 16, 16, DARK}}));
        entries[0] = png(rects(176, 208, new int[][] {{0, 0, 176, 208, NAVY}, {0, 80, 176, 48, BLUE}}));
        entries[4] = png(rects(176, 208, new int[][] {{0, 0, 176, 208, DARK}, {0, 150, 176, 58, FOREST}}));
        entries[5] = png(stage(FOREST, GREEN, BROWN));
        entries[6] = png(stage(ORANGE, RED, BROWN));
        entries[7] = png(stage(GREY, DARK, BLACK));
        entries[12] = png(rects(176, 208, new int[][] {{0, 0, 176, 208, NAVY}, {20, 20, 136, 60, YELLOW}}));
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        // Entries are stored in pak-image form; pakSizes re-encodes the same PNG bytes, so the
        // offsets match the bytes written here.
        for (byte[] image : entries)
            pak.write(pakImage(image));
        write("TILESET1.pak", pak(entries.length, pakSizes(entries, true), pak.toByteArray()));
    }

    /** A stage 352x168: a wall with pillars every 64 px and the ground from y 124 (ground line 132). */
    static BufferedImage stage(int wall, int pillar, int ground) {
        List<int[]> r = new ArrayList<>();
        r.add(new int[] {0, 0, 352, 124, wall});
        // Pillars stand at x 28, 92, 156, 220 and 284; the next one, at 348, would end past 352.
        for (int x = 28; x + 8 <= 352; x += 64)
            r.add(new int[] {x, 20, 8, 104, pillar});
        r.add(new int[] {0, 124, 352, 44, ground});
        return rects(352, 168, r.toArray(new int[0][]));
    }

    /**
     * An image entry: head, tail and body sizes (2 bytes each, little-endian), head, tail, a body
     * count of 1, then the body. The body is the PNG's IDAT chunks, the head what comes before
     * them and the tail what follows.
     */
    static byte[] pakImage(byte[] png) {
        // 8 skips the PNG signature. start stays 8 until an IDAT is met, since the first chunk
        // there is IHDR, so a PNG without IDAT gets an empty body.
        int start = 8, end = 8;
        for (int pos = 8; pos < png.length; ) {
            // Chunk lengths are big-endian, and a chunk spans its data plus 12 bytes of length,
            // type and CRC.
            int length = ((png[pos] & 255) << 24) | ((png[pos + 1] & 255) << 16) | ((png[pos + 2] & 255) << 8)
                    | (png[pos + 3] & 255);
            String type = new String(png, pos + 4, 4);
            if (type.equals("IDAT") && (start == 8))
                start = pos;
            pos += length + 12;
            // end moves past each IDAT, so consecutive IDAT chunks form one body.
            if (type.equals("IDAT"))
                end = pos;
        }
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        // The sizes are 2-byte little-endian, so head, tail and body must each stay below 65536
        // bytes.
        little(e, start, 2);
        little(e, png.length - end, 2);
        little(e, end - start, 2);
        e.write(png, 0, start);
        e.write(png, end, png.length - end);
        little(e, 1, 2);
        e.write(png, start, end - start);
        // The entry is 8 bytes longer than the PNG: six size bytes plus the body count.
        return e.toByteArray();
    }

    static int[] pakSizes(byte[][] entries, boolean images) {
        int[] sizes = new int[entries.length];
        for (int i = 0; i < entries.length; i++)
            sizes[i] = images ? pakImage(entries[i]).length : entries[i].length;
        return sizes;
    }

    static void little(ByteArrayOutputStream b, int value, int bytes) {
        // Low byte first; any bits above the given byte count are dropped.
        for (int i = 0; i < bytes; i++)
            b.write(value >> (8 * i) & 255);
    }

    /**
     * A pak: a 2-byte entry count n, n 4-byte offsets from the end of this header, then the data.
     * The last offset points past the last entry, so every entry has a size.
     */
    static byte[] pak(int entryCount, int[] sizes, byte[] data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The count written is entryCount + 1, the number of offsets. Example: sizes 10, 20 and 5
        // give count 4 and offsets 0, 10, 30 and 35, so entry i spans offset i to offset i + 1.
        little(b, entryCount + 1, 2);
        int offset = 0;
        for (int i = 0; i <= entryCount; i++) {
            little(b, offset, 4);
            // The last offset is the total size of the data.
            if (i < entryCount)
                offset += sizes[i];
        }
        b.write(data, 0, data.length);
        return b.toByteArray();
    }

    // ---- music: short MIDI files ----

    static byte[] soundPak(int count, int firstId) throws IOException {
        byte[][] songs = new byte[count][];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            // Songs are numbered firstId + i; the BGM pak (firstId 0) gets 16 notes per song and
            // any other pak 3.
            songs[i] = midi(firstId + i, (firstId == 0) ? 16 : 3);
            data.write(songs[i]);
        }
        return pak(count, pakSizes(songs, false), data.toByteArray());
    }

    /** A format 0 MIDI file: one track of notes on a scale that depends on the song number. */
    static byte[] midi(int song, int notes) {
        int[] scale = {0, 2, 4, 7, 9, 12, 9, 7};
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // A delta-0 program change, where song * 5 % 80 selects instrument 0..79.
        track.write(new byte[] {0, (byte) 0xC0, (byte) (song * 5 % 80)}, 0, 3);
        for (int i = 0; i < notes; i++) {
            // Example: song 3, note 0 gives 55 + 3 + scale[(0 * 4 + 3) % 8] = 58 + 7 = 65.
            int note = 55 + song % 5 + scale[(i * (song + 1) + song) % scale.length];
            // A note-on at velocity 96, then a note-off after a delta of 48 ticks, half of the
            // 96-tick quarter note set in the header.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 96, 48, (byte) 0x80, (byte) note, 0}, 0, 8);
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
        m.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96}, 0, 14);
        m.write(new byte[] {'M', 'T', 'r', 'k'}, 0, 4);
        int length = track.size();
        // The track length is big-endian, as the MTrk chunk requires.
        m.write(new byte[] {(byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length}, 0, 4);
        m.write(track.toByteArray(), 0, length);
        return m.toByteArray();
    }

    // ---- state tables: the codes are Fighter's TRIG_, CTRL_ and CMD_ constants ----

    static final int TIME_EQ = 1, TIME_GE = 2, ANIM_END = 3, COMMAND = 4, POWER_GE = 5, ON_GROUND = 6, HITS_GE = 7,
            DISTANCE_LT = 8, HOLD_LE = 9, HP_LE = 10, TYPE = 11, NOT_STATE = 12, CAN_THROW = 13, NO_COMMAND = 14;
    /**
     * Controller codes, the first value of each controller passed to on.
     */
    static final int CHANGE_STATE = 1, VELOCITY = 2, HIT = 3, POWER = 4, SUPER = 5, PROJECTILE = 6, EFFECT = 7,
            GRAB = 8, THROW = 9, ROUND_READY = 10;
    /**
     * Command bits combine with |, as ATTACK | FORWARD, 129, does in the throw row.
     */
    static final int FORWARD = 1, BACK = 2, DASH = 4, BACKSTEP = 8, JUMP_LEFT = 16, JUMP_UP = 32, JUMP_RIGHT = 64,
            ATTACK = 128, SPECIAL = 256, HEAVY = 512, RUSH = 1024;
    /**
     * State types, the first field of each definition row.
     */
    static final int GROUND = 0, AIR = 1, LYING = 2;
    /**
     * A trigger with no condition pairs.
     */
    static final int[] ALWAYS = {};

    /**
     * Pairs of trigger code and value kept as one flat array; when(TIME_GE, 1, ON_GROUND, 0) holds
     * four values.
     */
    static int[] when(int... pairs) {
        return pairs;
    }

    /** Definition rows {type, state, action, control, move type, layer} with their controllers. */
    static class Table {
        /**
         * The three lists stay parallel, since state() appends to each of them.
         */
        List<int[]> defs = new ArrayList<>();
        List<List<int[]>> triggers = new ArrayList<>();
        List<List<int[]>> controllers = new ArrayList<>();

        Table state(int type, int number, int action, int control, int moveType, int layer) {
            defs.add(new int[] {type, number, action, control, moveType, layer});
            triggers.add(new ArrayList<>());
            controllers.add(new ArrayList<>());
            return this;
        }

        /**
         * Adds to the state added last, so a call before any state() throws
         * IndexOutOfBoundsException; trigger and controller stay paired by their position.
         */
        Table on(int[] trigger, int... controller) {
            triggers.get(triggers.size() - 1).add(trigger);
            controllers.get(controllers.size() - 1).add(controller);
            return this;
        }

        /**
         * Writes prefix + defIndex.bin with the definition rows, then trigger.bin and data.bin
         * with each state's items in the same state order.
         */
        void write(String prefix) throws IOException {
            ByteArrayOutputStream index = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(index);
            d.writeShort(defs.size());
            for (int[] row : defs)
                row(d, row);
            ResourceGen.write(prefix + "defIndex.bin", index.toByteArray());
            ResourceGen.write(prefix + "trigger.bin", items(triggers));
            ResourceGen.write(prefix + "data.bin", items(controllers));
        }

        static byte[] items(List<List<int[]>> states) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeShort(states.size());
            for (List<int[]> items : states) {
                // Each state's item count takes one byte, followed by its items as rows.
                d.writeByte(items.size());
                for (int[] item : items)
                    row(d, item);
            }
            return bytes.toByteArray();
        }

        static void row(DataOutputStream d, int[] row) throws IOException {
            // A row is its value count in one byte, then each value as a big-endian short.
            d.writeByte(row.length);
            for (int v : row)
                d.writeShort(v);
        }
    }

    static void states() throws IOException {
        Table common = new Table();
        // -1 runs every frame while the fighter has control: keys become moves
        common.state(GROUND, -1, -1, 1, 0, 0)
                .on(when(COMMAND, ATTACK | FORWARD, TYPE, GROUND, DISTANCE_LT, 44, CAN_THROW, 0), CHANGE_STATE, 216)
                .on(when(COMMAND, ATTACK, TYPE, AIR), CHANGE_STATE, 1200)
                .on(when(COMMAND, ATTACK, TYPE, GROUND), CHANGE_STATE, 1000)
                .on(when(COMMAND, JUMP_LEFT, TYPE, GROUND), CHANGE_STATE, 40)
                .on(when(COMMAND, JUMP_UP, TYPE, GROUND), CHANGE_STATE, 41)
                .on(when(COMMAND, JUMP_RIGHT, TYPE, GROUND), CHANGE_STATE, 42)
                .on(when(COMMAND, DASH, TYPE, GROUND), CHANGE_STATE, 100)
                .on(when(COMMAND, BACKSTEP, TYPE, GROUND), CHANGE_STATE, 105)
                .on(when(COMMAND, FORWARD, TYPE, GROUND, NOT_STATE, 20), CHANGE_STATE, 20)
                .on(when(COMMAND, BACK, TYPE, GROUND, NOT_STATE, 21), CHANGE_STATE, 21);
        // Idle zeroes the velocity on its first tick.
        common.state(GROUND, 0, A_IDLE, 1, 0, 0).on(when(TIME_EQ, 0), VELOCITY, 0, 0, 0);
        // Walking forward and back sets an x speed of 3 or -3 on every tick and returns to idle
        // once the key is gone.
        common.state(GROUND, 20, A_WALK, 1, 0, 0).on(ALWAYS, VELOCITY, 3, 0, 0)
                .on(when(NO_COMMAND, FORWARD), CHANGE_STATE, 0);
        common.state(GROUND, 21, A_BACK, 1, 0, 0).on(ALWAYS, VELOCITY, -3, 0, 0)
                .on(when(NO_COMMAND, BACK), CHANGE_STATE, 0);
        int[] jumpX = {-3, 0, 3};
        // States 40, 41 and 42 jump left, up and right: tick 0 sets x speed -3, 0 or 3 and y speed
        // -11, and from tick 1 on, touching the ground leads to landing state 52.
        for (int i = 0; i < 3; i++)
            common.state(AIR, 40 + i, A_JUMP, 1, 0, 0).on(when(TIME_EQ, 0), VELOCITY, jumpX[i], -11, 1)
                    .on(when(TIME_GE, 1, ON_GROUND, 0), CHANGE_STATE, 52);
        common.state(GROUND, 52, A_LAND, 0, 0, 0).on(when(TIME_EQ, 0), VELOCITY, 0, 0, 0)
                .on(when(TIME_GE, 5), CHANGE_STATE, 0);
        common.state(GROUND, 100, A_DASH, 0, 0, 0).on(ALWAYS, VELOCITY, 7, 0, 0)
                .on(when(TIME_GE, 10), CHANGE_STATE, 0);
        common.state(GROUND, 105, A_BACKSTEP, 0, 0, 0).on(ALWAYS, VELOCITY, -6, 0, 0)
                .on(when(TIME_GE, 8), CHANGE_STATE, 0);
        common.state(GROUND, 170, A_LOSE, 0, 0, 0).on(when(TIME_EQ, 0), VELOCITY, 0, 0, 0);
        common.state(GROUND, 180, A_WIN, 0, 0, 0).on(when(TIME_EQ, 0), VELOCITY, 0, 0, 0);
        // Both intro rows fire when the action ends: ROUND_READY first, then a change to idle.
        common.state(GROUND, 190, A_INTRO, 0, 0, 0).on(when(ANIM_END, 0), ROUND_READY)
                .on(when(ANIM_END, 0), CHANGE_STATE, 0);
        // throw: 216 reaches for the opponent, 220 holds it, 224 throws it into a fall
        common.state(GROUND, 216, A_THROW, 0, 10, 0).on(when(TIME_EQ, 0), VELOCITY, 0, 0, 0)
                .on(when(TIME_EQ, 2, DISTANCE_LT, 48, CAN_THROW, 0), GRAB, 22, 0, 16, 220, 5200)
                .on(when(ANIM_END, 0), CHANGE_STATE, 0);
        // State 220 holds until HOLD_LE 0 holds, then moves to 224.
        common.state(GROUND, 220, A_HOLD, 0, 10, 1).on(when(HOLD_LE, 0), CHANGE_STATE, 224);
        // On its first tick, 224 throws the opponent into 5050, the falling state.
        common.state(GROUND, 224, A_RELEASE, 0, 10, 1).on(when(TIME_EQ, 0), THROW, 12, -5, -8, 5050)
                .on(when(ANIM_END, 0), CHANGE_STATE, 0);
        // being hit: stun, fall, down, get up, KO, held
        common.state(GROUND, 5000, A_HIT, 0, 20, 0).on(when(TIME_GE, 1), CHANGE_STATE, 0);
        common.state(AIR, 5050, A_FALL, 0, 20, 0).on(when(TIME_GE, 1, ON_GROUND, 0), CHANGE_STATE, 5100);
        // Once down, no hp left leads to 5150, the KO state; otherwise after 20 ticks the fighter
        // gets up through 5120.
        common.state(LYING, 5100, A_DOWN, 0, 20, 0).on(when(HP_LE, 0), CHANGE_STATE, 5150)
                .on(when(TIME_GE, 20), CHANGE_STATE, 5120);
        common.state(GROUND, 5120, A_GETUP, 0, 0, 0).on(when(TIME_GE, 10), CHANGE_STATE, 0);
        common.state(LYING, 5150, A_KO, 0, 20, 0).on(when(TIME_EQ, 0), VELOCITY, 0, 0, 0);
        common.state(GROUND, 5200, A_GRABBED, 0, 20, 0);
        // Writes CommondefIndex.bin, Commontrigger.bin and Commondata.bin.
        common.write("Common");

        // one move set, each character with its own numbers
        for (int c = 0; c < 6; c++) {
            // Strength is 10, 12 or 14 by c % 3, and speed 4 or 6 by c % 2; for c = 2, strength 14
            // and speed 4.
            int strength = 10 + c % 3 * 2, speed = 4 + c % 2 * 2;
            Table t = new Table();
            // Each character's -1 state adds the two supers, which need 1000 power, and the
            // special.
            t.state(GROUND, -1, -1, 1, 0, 0)
                    .on(when(COMMAND, HEAVY, POWER_GE, 1000, TYPE, GROUND), CHANGE_STATE, 4100)
                    .on(when(COMMAND, RUSH, POWER_GE, 1000, TYPE, GROUND), CHANGE_STATE, 4200)
                    .on(when(COMMAND, SPECIAL, TYPE, GROUND), CHANGE_STATE, 4300);
            // HIT values scale with strength by integer division; with strength 14, the first
            // attack gets 14 * 4 / 10 = 5.
            t.state(GROUND, 1000, A_ATTACK1, 0, 10, 0).on(when(TIME_EQ, 0), VELOCITY, 0, 0, 0)
                    .on(when(TIME_EQ, 0), HIT, strength * 4 / 10, 6, 12, 2, 0, 60)
                    .on(when(COMMAND, ATTACK, HITS_GE, 1), CHANGE_STATE, 1010)
                    .on(when(ANIM_END, 0), CHANGE_STATE, 0);
            t.state(GROUND, 1010, A_ATTACK2, 0, 10, 0).on(when(TIME_EQ, 0), VELOCITY, 3, 0, 0)
                    .on(when(TIME_EQ, 0), HIT, strength / 2, 6, 14, 2, 0, 70)
                    .on(when(COMMAND, ATTACK, HITS_GE, 1), CHANGE_STATE, 1020)
                    .on(when(ANIM_END, 0), CHANGE_STATE, 0);
            t.state(GROUND, 1020, A_ATTACK3, 0, 10, 0).on(when(TIME_EQ, 0), VELOCITY, 3, 0, 0)
                    .on(when(TIME_EQ, 0), HIT, strength * 7 / 10, 8, 18, 3, -8, 90)
                    .on(when(ANIM_END, 0), CHANGE_STATE, 0);
            t.state(AIR, 1200, A_AIR, 0, 10, 0).on(when(TIME_EQ, 0), HIT, strength * 6 / 10, 6, 14, 4, 0, 70)
                    .on(when(TIME_GE, 1, ON_GROUND, 0), CHANGE_STATE, 52);
            // State 4100 spends 1000 power on tick 0 and strikes once on tick 1 at twice the
            // strength.
            t.state(GROUND, 4100, A_HEAVY, 0, 10, 1).on(when(TIME_EQ, 0), POWER, -1000)
                    .on(when(TIME_EQ, 0), VELOCITY, 0, 0, 0)
                    .on(when(TIME_EQ, 0), SUPER, 20, 8, 255, 255, 255, 8, 3)
                    .on(when(TIME_EQ, 0), EFFECT, 2, 0, 0, -40, 1)
                    .on(when(TIME_EQ, 1), HIT, strength * 2, 10, 24, 6, -9, 0)
                    .on(when(ANIM_END, 0), CHANGE_STATE, 0);
            t.state(GROUND, 4200, A_RUSH, 0, 10, 1).on(when(TIME_EQ, 0), POWER, -1000)
                    .on(when(TIME_EQ, 0), SUPER, 16, 8, 255, 200, 0, 6, 2)
                    .on(when(TIME_EQ, 0), EFFECT, 3, 0, 0, -40, 1)
                    .on(ALWAYS, VELOCITY, 3, 0, 0);
            // These on calls attach to state 4200, the state added last: hits on ticks 1, 5, 9, 13
            // and 17 at strength / 3, then a closing hit on tick 21.
            for (int time = 1; time < 21; time += 4)
                t.on(when(TIME_EQ, time), HIT, strength / 3, 3, 16, 1, 0, 0);
            t.on(when(TIME_EQ, 21), HIT, strength * 2 / 3, 8, 20, 5, -8, 0)
                    .on(when(ANIM_END, 0), CHANGE_STATE, 0);
            // The special fires its projectile on tick 4, passing A_PROJECTILE, the character's
            // speed and 8/10 of its strength.
            t.state(GROUND, 4300, A_SPECIAL, 0, 10, 0).on(when(TIME_EQ, 0), VELOCITY, 0, 0, 0)
                    .on(when(TIME_EQ, 4), PROJECTILE, A_PROJECTILE, 30, -62, speed, strength * 8 / 10, 6, 16, 4, 0, 80)
                    .on(when(ANIM_END, 0), CHANGE_STATE, 0);
            // Each character's three files take Player_00 to Player_05 as their prefix.
            t.write("Player_0" + c);
        }
    }
}
