// Stand-in for the purchase SDK's listener interface (the SDK is not available): the members
// the SDK calls back on the purchasable item.
public interface ItemListener {

    String getTitle();

    String getHint();

    void onShow();
}
