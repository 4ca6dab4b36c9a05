/**
 * Holds an escape sequence's text and a type byte; wrapText reads the type and skips length()
 * characters past the backslash.
 */
public abstract class EscapeToken {

    private String text;
    private byte type;

    public EscapeToken(String text, byte type) {
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return this.text;
    }

    public int length() {
        return this.text.length();
    }

    public byte getType() {
        return this.type;
    }
}
