/*
 * Decodes one 16-bit frame record into a cell index (high byte), a drawing-mode code (bits 4–7)
 * and a signed offset (low 4 bits). For example, 0x1234 gives index 18, mode 6 and offset -3.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class FrameInfo
{       
    private short index;
    private byte mode;
    private byte offset;
    
    public void read(DataInputStream dis) throws IOException 
    {
        short data = dis.readShort();
        this.index = (short) ((data >>> 8) & 0xFF);
        
        // Map the stored flip/rotation code to a drawing mode
        switch ((data >>> 4) & 0xF) 
        {
            case 0: this.mode = 0; break;
            case 1: this.mode = 2; break;
            case 2: this.mode = 1; break;
            case 3: this.mode = 6; break;
            case 4: this.mode = 3; break;
            case 5: this.mode = 5; break;
            // Codes 6 to 15 fall back to mode 0.
            default: this.mode = 0; break;
        }
        
        int n = data & 0xF;
        // A low nibble of 0 stays 0; values 1–15 map to -6..8.
        this.offset = (byte) (n == 0 ? n : n - 7);
    }

    /**
     * @return Returns the index.
     */
    public int getIndex() 
    {
        return index;
    }

    /**
     * @return Returns the mode.
     */
    public int getMode() 
    {
        return mode;
    }

    /**
     * @return Returns the offset.
     */
    public int getOffset() 
    {
        return offset;
    }
}
