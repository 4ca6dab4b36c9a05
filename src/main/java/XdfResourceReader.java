import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads named entries from a packed archive in the jar (/r1 .. /r12). An archive is a sequence of
 * entries, each a UTF name, an int length and that many bytes. Without the force-archive switch
 * a loose file "archive/name" is preferred when the jar has one. A cached reader keeps the
 * archive's bytes for its next entries; otherwise every entry reads the archive anew.
 */
public class XdfResourceReader {

    private static boolean forceArchive;

    private String path;
    private boolean cached;
    private byte[] archive;

    public XdfResourceReader(String path, boolean cached) {
        this.path = path;
        this.cached = cached;
    }

    public static void setForceArchive(boolean force) {
        forceArchive = force;
    }

    /** The entry, or null when the archive does not hold it. */
    public MediaResource load(String name) {
        try {
            byte[] data = forceArchive ? null : readAll(getClass().getResourceAsStream(this.path + "/" + name));
            if (data == null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(this.archiveBytes()));
                while (data == null && dis.available() > 0) {
                    String entry = dis.readUTF();
                    byte[] bytes = new byte[dis.readInt()];
                    dis.readFully(bytes);
                    if (entry.equals(name)) {
                        data = bytes;
                    }
                }
            }
            return data == null ? null : new MediaResource(data, (byte) 0, data.length);
        } catch (IOException e) {
            GameUtil.printError(e);
            return null;
        }
    }

    public MediaResource get(String name) {
        return load(name);
    }

    /** The entries in the order of the names. */
    public MediaResource[] loadAll(String[] names) {
        MediaResource[] result = new MediaResource[names.length];
        for (int i = 0; i < names.length; ++i) {
            result[i] = load(names[i]);
        }
        return result;
    }

    public MediaResource[] getAll(String[] names) {
        return loadAll(names);
    }

    private byte[] archiveBytes() throws IOException {
        byte[] bytes = this.archive != null ? this.archive : readAll(getClass().getResourceAsStream(this.path));
        if (bytes == null) {
            throw new IOException(this.path);
        }
        if (this.cached) {
            this.archive = bytes;
        }
        return bytes;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
