import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// Stand-in for the purchase SDK's payment component (the SDK and its billing service are not
// available). It never takes a payment: every purchase is answered as unpaid.
public class TextRenderer {

    public TextRenderer(ItemListener item, MIDlet midlet, Displayable screen, boolean confirm) {
    }

    /** The price step of the purchases; nothing is charged here. */
    public void setSize(int price) {
    }

    /** Asks for the purchase named by label; true only when it was paid. */
    public boolean fits(String label, int count) {
        return false;
    }
}
