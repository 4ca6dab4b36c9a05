import java.io.DataInputStream;
import java.io.IOException;

/**
 * Collision flags of each tile index (bits 1, 2 and 4), read from configure.cfg: byte count,
 * then one flag byte per index.
 */
public final class MapData {

    private static byte[] flags = new byte[0];

    private MapData() {
    }

    public static void load(DataInputStream dis) throws IOException {
        flags = new byte[dis.readByte() & 0xFF];
        dis.readFully(flags);
    }

    public static int getFlags(int index) {
        return index < flags.length ? flags[index] : 0;
    }
}
