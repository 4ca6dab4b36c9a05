/**
 * Implementation of the color tag.
 * 
 */
public class ColorTag extends EscapeToken
{
    /** The color value */
    private int value;
    
    /** Target tag (FG/BG) */
    private byte target;
    
    /**
     * Construct with the provided data.
     * 
     * @param text Escape sequence portion.
     * @param value Color value.
     * @param target Color target (0 foreground, 1 background).
     */
    public ColorTag(String text, int value, byte target)
    {
        // Type 1 is the code TextRenderer2 casts to ColorTag. Target 1 is used there as the shadow
        // or outline color.
        super(text, (byte) 1);
        this.value = value;
        this.target = target;
    }
    
    /**
     * Get the color value pointed by the tag.
     * 
     * @return Color value.
     */
    public int getValue()
    {
        return this.value;
    }
    
    /**
     * Get the color target of the tag (foreground/background).
     * 
     * @return Color target.
     */
    public byte getTarget()
    {
        return this.target;
    }
}
