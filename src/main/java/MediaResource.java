/*
 * Holds one encoded media blob and decodes it on demand into an Image, an AlphaSprite or an MMAPI
 * Player for WAV or MIDI, each time through a new DataInputStream over the same bytes. Each
 * decoder prints any exception through GameUtil.printError and returns null instead of throwing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MediaResource {
    private byte[] data;
    private int memSize;
    private short refCount;

    MediaResource(byte[] raw, byte type, int memBytes) {
        data = raw;
        memSize = memBytes;
        refCount = 0;
    }

    /**
     * Each call decodes the bytes again, so every successful call yields a separate Image.
     */
    public Image createImage() {
        Image result = null;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            result = Image.createImage(dis);
            dis.close();
            Object tmp = null;
        } catch (Exception e) {
            GameUtil.printError(e);
        }
        return result;
    }

    public AlphaSprite loadData() {
        AlphaSprite result = null;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            result = AlphaSprite.load(dis);
            dis.close();
            Object tmp = null;
        } catch (Exception e) {
            GameUtil.printError(e);
        }
        return result;
    }

    /**
     * The bytes go to Manager.createPlayer with the WAV content type, and a Player created this
     * way starts unrealized; null on any failure.
     */
    public Player createWavPlayer() {
        Player result = null;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            result = Manager.createPlayer(dis, "audio/x-wav");
            dis.close();
            Object tmp = null;
        } catch (Exception e) {
            GameUtil.printError(e);
        }
        return result;
    }

    public Player createMidiPlayer() {
        Player result = null;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            result = Manager.createPlayer(dis, "audio/midi");
            dis.close();
            Object tmp = null;
        } catch (Exception e) {
            GameUtil.printError(e);
        }
        return result;
    }

    /**
     * Returns the stored array itself, so changes made through it alter what every later decode
     * reads.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Appending the byte array prints its type and identity hash, not its contents.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        sb.append("refCount=");
        sb.append(refCount);
        sb.append(", buffer=");
        sb.append(data);
        sb.append(", memSize=");
        sb.append(memSize);
        sb.append(']');
        return sb.toString();
    }
}
