import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a .map file: byte layers, short columns, short rows, then for every layer, row and
 * column one packed FrameInfo short.
 */
public final class MapDataReader {

    private MapDataReader() {
    }

    /** The cells as [layer][row][column]; null when the data cannot be read. */
    public static FrameInfo[][][] read(MediaResource rc) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rc.getData()));
            int layers = dis.readByte();
            int cols = dis.readShort();
            int rows = dis.readShort();
            FrameInfo[][][] cells = new FrameInfo[layers][rows][cols];
            for (int l = 0; l < layers; ++l) {
                for (int r = 0; r < rows; ++r) {
                    for (int c = 0; c < cols; ++c) {
                        cells[l][r][c] = new FrameInfo();
                        cells[l][r][c].read(dis);
                    }
                }
            }
            return cells;
        } catch (IOException e) {
            GameUtil.printError(e);
            return null;
        }
    }
}
