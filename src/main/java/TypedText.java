/**
 * Text token created with EscapeToken type 2 that also carries a kind byte.
 */
public class TypedText extends EscapeToken {
    private byte kind;

    public TypedText(String str, byte kind) {
        super (str, (byte) 2);
        this.kind = kind;
    }

    public byte getKind(){
        return kind;
    }


}
