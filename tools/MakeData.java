import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the game's data into src/main/resources: the archives /r1 .. /r12 (entries as
 * XdfResourceReader reads them), the logos, blank placeholder art, sprite tables, configure.cfg,
 * levels, maps and sounds. Run from the project folder: java tools/MakeData.java
 */
public class MakeData {

    static final File OUT = new File("src/main/resources");
    static final Map<String, Map<String, byte[]>> ARCHIVES = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        write(new File(OUT, "logo_1.png"), png(176, 208, 0xFF202040));
        write(new File(OUT, "logo_2.png"), png(176, 208, 0xFF402020));
        for (String n : new String[] {"btnBg", "ok", "cancel", "next", "return"}) put("/r1", n + ".png", png(24, 20, 0xFF808080));
        put("/r1", "boota.png", png(120, 8, 0xFF808080));
        put("/r1", "volumeBar.png", png(100, 8, 0xFF808080));
        put("/r1", "volumeArrow.png", png(16, 8, 0xFF808080));
        put("/r1", "menu.png", png(100, 15 * 16, 0xFF808080));
        put("/r1", "record.png", png(40, 40, 0xFF808080));
        put("/r1", "sound.png", png(100, 40, 0xFF808080));
        put("/r1", "system.png", png(176, 60, 0xFF808080));
        put("/r1", "bubbleSmall.png", png(8, 8, 0x80FFFFFF));
        put("/r1", "bubbleMedium.png", png(12, 12, 0x80FFFFFF));
        put("/r1", "bubbleLarge.png", png(16, 16, 0x80FFFFFF));
        for (String n : new String[] {"load", "hint", "vibrate", "cloudArrow", "border", "thanks", "arrow"}) sprite("/r1", n, 16, 16);
        for (String n : new String[] {"hpSpMp", "coin", "stage"}) sprite("/r11", n, 16, 16, 0);
        sprite("/r11", "shot1", 8, 8);
        // The boss's map marker hovers 48 px up, where it rose to; its box lies on the floor below.
        sprite("/r11", "map", 16, 16, 48);
        for (String n : new String[] {"cloud", "towerTop", "towerBottom", "door", "doorText", "stair", "fire", "girl"}) sprite("/r2", n, 32, 32);
        put("/r3", "end.png", png(176, 208, 0xFF404040));
        for (int w = 1; w <= 4; w++) put("/r3", "story" + w + ".png", png(176, 208, 0xFF404040));
        put("/r4", "menuBg.mid", midi(60));
        put("/r4", "levelStart.mid", midi(67));
        put("/r4", "playerDie.mid", midi(48));
        put("/r4", "enemyDie.wav", wav());
        sprite("/r6", "player", 20, 40);
        for (int id = 1; id <= 6; id++) sprite("/r7", "enemy" + id, 24, 32);
        sprite("/r8", "boss", 32, 48);
        sprite("/r8", "bossInChair", 32, 48);
        for (int id = 1; id <= 3; id++) sprite("/r9", "t" + id, 32, 16, id == 2 ? 0 : -16);
        for (String n : new String[] {"eatProp", "eatCoin", "explode", "smoke", "lightning", "hint", "bossAttack"}) sprite("/r10", n, 16, 16);
        for (String n : new String[] {"uiFrame", "uiHp", "uiSp", "uiMaxHp", "combo", "underline", "grade", "blood", "bossIcon", "bossUI"}) sprite("/r12", n, 12, 12);
        put("/r12", "uiSpNums.png", png(24, 9, 0xFFFFFFFF));
        put("/r12", "uiScoreNums.png", png(60, 9, 0xFFFFFFFF));
        put("/r12", "score.png", png(60, 9, 0xFFFFFFFF));
        put("/r12", "ico.png", png(48, 16, 0xFF808080));
        put("/r12", "menuArrow.png", png(8, 8, 0xFF808080));
        put("/r12", "buy.png", png(40, 16, 0xFF808080));
        put("/r5", "configure.cfg", config());
        put("/r5", "m1.png", png(48, 16, 0xFF606060));
        byte[][] levels = {{1, 1}, {1, 2}, {1, 3}, {2, 1}, {2, 2}, {2, 3}, {2, 4}, {3, 1}, {3, 2}, {3, 3}, {4, 1}, {4, 2}};
        for (byte[] l : levels) {
            put("/r5", "m" + l[0] + "_" + l[1] + ".gdf", level(l[0], l[1]));
            put("/r5", "m" + l[0] + "_" + l[1] + ".map", map(l[0]));
        }
        for (Map.Entry<String, Map<String, byte[]>> a : ARCHIVES.entrySet()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (Map.Entry<String, byte[]> e : a.getValue().entrySet()) {
                out.writeUTF(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
            write(new File(OUT, a.getKey().substring(1)), bytes.toByteArray());
        }
    }

    static void put(String archive, String name, byte[] data) {
        ARCHIVES.computeIfAbsent(archive, k -> new LinkedHashMap<>()).put(name, data);
    }

    static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /** A blank placeholder of one colour (ARGB). */
    static byte[] png(int w, int h, int argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * A w x h placeholder and its table: one rect (the whole image), 16 equal boxes standing on
     * the origin with one strike rect reaching half a width past the body, and 32 animations of 4
     * frames each (delay 0).
     */
    static void sprite(String archive, String name, int w, int h) throws IOException {
        sprite(archive, name, w, h, -h);
    }

    /**
     * The boxes' top lies at top from the origin; a top of 0 or more gives boxes of no height on
     * the line where a stander's foot line meets them (pickups on the floor, the save stone). Such
     * a box ends one above its top, as the fighter's box ends one above its origin, so one that
     * falls to rest keeps its top on that line too. The boss faces left unmirrored (StageScene),
     * so its strike rect lies on the -x side.
     */
    static void sprite(String archive, String name, int w, int h, int top) throws IOException {
        put(archive, name + ".png", png(w, h, 0xFFC0C0C0));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x53505258);
        out.writeByte(0x21);
        out.writeByte(0x01);
        out.writeInt(1);
        ints(out, 0, 0, w, h);
        out.writeInt(16);
        for (int b = 0; b < 16; b++) {
            ints(out, 1, 1, 0);
            ints(out, top, top < 0 ? 0 : top - 1, -w / 2, w - w / 2);
            ints(out, 0, -w / 2, -h, 0);
            ints(out, archive.equals("/r8") ? -w : 0, -h, w, h);
        }
        out.writeInt(32);
        for (int a = 0; a < 32; a++) {
            out.writeInt(4);
            out.writeByte(0);
            out.writeInt(0);
            ints(out, 0, 0, 0, 0);
        }
        put(archive, name + ".sprite", bytes.toByteArray());
    }

    static void ints(DataOutputStream out, int... values) throws IOException {
        for (int v : values) {
            out.writeInt(v);
        }
    }

    static void bytes(DataOutputStream out, int... values) throws IOException {
        for (int v : values) {
            out.writeByte(v);
        }
    }

    static byte[] config() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(300);
        // gravity, knockback decay, contact damage, contact knockback, bonus money for HP, SP, max HP
        bytes(out, 5, 2, 1, 8, 5, 5, 10);
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(2);
        out.writeUTF("Ты дошёл до вершины. Дальше дороги нет.");
        out.writeUTF("Победи меня, если сможешь!");
        // Fighter: box width, height, crouch height; hurtbox; step, dash, hop, attack step, push
        bytes(out, 20, 40, 24);
        out.writeShort(20);
        out.writeShort(40);
        bytes(out, 4, 8, 4, 2, 6);
        // jump x, jump y, glide, air jump x, air jump y, glide, up and down attack animations
        bytes(out, 4, 22, 1, 4, 18, 1, 12, 13);
        // weak attack frame+1, its damage, its push; then 7 strikes (frame+1, damage, push)
        bytes(out, 3, 1, 6);
        for (int i = 0; i < 7; i++) {
            bytes(out, 3, 1, 6);
        }
        // throw frame+1, stun, push, (max combo), max HP cap, SP cap, charge frames
        bytes(out, 3, 1, 8, 3, 9, 3, 11);
        // Monster table: 6 types (id, attack type, mode, 8 animations, effect and shot frames, sizes, hit push)
        out.writeByte(6);
        for (int id = 1; id <= 6; id++) {
            bytes(out, id, id == 3 ? 2 : 1, id == 6 ? 2 : 1, 8, 1, 2, 3, 4, 5, 6, 7, 8, 2, 2);
            out.writeShort(24);
            out.writeShort(32);
            out.writeShort(12);
            out.writeShort(-16);
            out.writeByte(1);
        }
        // Boss: size, speed, 4 costs, jump frame and strength, platform offsets, hit frame, damage
        bytes(out, 32, 48, 4);
        // A charge that meets nobody leaves the boss standing open for 40 ticks.
        for (int i = 0; i < 4; i++) {
            out.writeShort(i == 1 ? 40 : 8);
        }
        bytes(out, 2, 20, 1, 0, 2, 1);
        out.writeByte(4);
        for (int t = 0; t < 4; t++) {
            bytes(out, 2, 1 + t, 3 + t);
            out.writeShort(20);
        }
        bytes(out, 70, 40, 20);
        // The charge ends at columns 8 and 19, short of the arena's (4 to 23): a player waiting
        // at either end stands out of its reach.
        out.writeShort(8);
        out.writeShort(19);
        out.writeShort(4);
        out.writeShort(13);
        // Tile flags: empty, ground, wall (4 stands on, 2 blocks sight; none is a step, bit 1)
        bytes(out, 3, 0, 6, 6);
        // Pickup types: id, sprite slot, animation+1, bounds frame, category
        bytes(out, 5, 1, 1, 1, 0, 1, 2, 1, 2, 0, 2, 3, 1, 3, 0, 3, 4, 2, 1, 0, 4, 5, 3, 1, 0, 5);
        return b.toByteArray();
    }

    /** The first ground row of a world's map at a column (see map). */
    static int floor(int world, int col) {
        return world == 4 ? 14 : world == 2 ? (col <= 52 ? 11 : 14) : 12;
    }

    /** The world's floor with walls at both ends, the player left, enemies, pickups and the exit. */
    static byte[] level(int world, int level) throws IOException {
        boolean boss = world == 4;
        // The videos (2-4, 4-2) play a script: no enemies, no stone, the exit behind the start.
        boolean video = world * level == 8;
        int row = floor(world, 0) - 1;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(1);
        out.writeShort(88);
        out.writeShort(120);
        out.writeShort(3);
        out.writeShort(row);
        out.writeByte(2);
        for (int i = 0; i < 9; i++) {
            out.writeBoolean(true);
        }
        out.writeBoolean(boss);
        if (boss) {
            out.writeShort(300);
            out.writeShort(16 * (row + 1));
            out.writeByte(1);
            out.writeByte(20);
            out.writeBoolean(true);
        }
        int enemies = boss || video ? 0 : 2;
        out.writeByte(enemies == 0 ? 0 : 1);
        if (enemies > 0) {
            out.writeByte(world);
        }
        out.writeByte(enemies);
        for (int i = 0; i < enemies; i++) {
            bytes(out, world, world, 1, 1, 0, 4, 2, 0);
            for (int s : new int[] {20, 40, 32, 4, 12, 96}) {
                out.writeShort(s);
            }
            out.writeByte(2);
            out.writeShort(48);
            out.writeShort(32);
            // shot: sprite 1, speed 4, damage 1, range 96; no effect prop
            bytes(out, 1, 4, 1, 96, 0, 0, 0);
            bytes(out, 2, 1, 1, 50, 4, 5, 50);
            bytes(out, 2, 2);
            out.writeShort(14 + 12 * i);
            out.writeShort(row);
            out.writeByte(1);
        }
        out.writeByte(boss ? 0 : 2);
        if (!boss) {
            bytes(out, 1, 2);
        }
        for (int g = 0; g < 19; g++) {
            boolean exit = !boss && g == 8;
            boolean stone = !boss && !video && g == 10;
            out.writeByte(exit || stone ? 1 : 0);
            if (exit || stone) {
                int nextWorld = level >= 3 ? world + 1 : world;
                int nextLevel = level >= 3 ? 1 : level + 1;
                int col = exit ? (video ? 1 : 37) : 6;
                bytes(out, exit ? 14 : 16, 1, exit ? 1 : 2);
                out.writeShort(col);
                out.writeShort(row);
                bytes(out, 1, 1, 0);
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(0);
                bytes(out, nextWorld, nextLevel);
                // A stone is its own spawn, facing right; an exit leaves the next level's own.
                out.writeShort(exit ? -1 : col);
                out.writeShort(exit ? -1 : row);
                out.writeByte(exit ? -1 : 2);
            }
        }
        int pickups = boss ? 0 : 2;
        out.writeByte(pickups);
        for (int i = 0; i < pickups; i++) {
            bytes(out, i == 0 ? 1 : 2, i == 0 ? 1 : 4);
            out.writeShort(8 + 4 * i);
            out.writeShort(row);
            bytes(out, 1, 1);
        }
        return b.toByteArray();
    }

    /**
     * One layer with walls in the end columns and ground from the floor row down: worlds 1 and 3
     * are 40 x 14 on row 12; world 2 is 60 x 16, its floor dropping from row 11 to row 14 after
     * column 52 (the jump of video 2-4); world 4 is 40 x 16 on row 14 (the boss arena).
     */
    static byte[] map(int world) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        int cols = world == 2 ? 60 : 40;
        int rows = world % 2 == 0 ? 16 : 14;
        out.writeByte(1);
        out.writeShort(cols);
        out.writeShort(rows);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int index = r >= floor(world, c) ? 1 : (c == 0 || c == cols - 1) ? 2 : 0;
                out.writeShort(index << 8);
            }
        }
        return b.toByteArray();
    }

    /** A one-note MIDI file. */
    static byte[] midi(int note) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeBytes("MThd");
        ints(out, 6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        byte[] track = {0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
        out.writeBytes("MTrk");
        ints(out, track.length);
        out.write(track);
        return b.toByteArray();
    }

    /** A short 8-bit mono beep at 8000 Hz. */
    static byte[] wav() throws IOException {
        int n = 800;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + n));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) {
            out.writeByte(128 + (int) (60 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        }
        return b.toByteArray();
    }
}
