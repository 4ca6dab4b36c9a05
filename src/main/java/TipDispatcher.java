/**
 * Maps small numeric ids to two things: a fixed text from a table of twelve strings, and a success
 * or failure callback on one of two screen singletons. Subclasses supply applyLevel and refresh,
 * and the two protected helpers are not called within this class. Both helpers ignore ids outside
 * 1-12: getTip returns an empty string and setToggle does nothing.
 */
public abstract class TipDispatcher {
    /**
     * Declared without a body, and nothing in this class calls it, so what it does comes entirely
     * from subclasses.
     */
    public abstract void applyLevel(int id, int level);
    
    /**
     * Also abstract; like applyLevel, it has no caller in this class.
     */
    public abstract void refresh();
    
    /**
     * Table of twelve tip texts held as escaped literals. getTip reaches entry n - 1 for id n, so
     * the order of entries must match the ids callers pass.
     */
    private static final String[] tips = new String[] {
        "\u041f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0441\u0432\u0435\u0436\u0443\u044e \u043a\u0440\u043e\u0432\u044c, \u0432\u0441\u044e \u0441\u0432\u043e\u044e \u043a\u0440\u043e\u0432\u044c, \u0447\u0442\u043e\u0431\u044b \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0442\u0435\u043a\u0443\u0449\u0435\u0435",
        "\u041f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043a\u043e\u043d\u0435\u0447\u043d\u043e\u0439 \u0443\u0431\u0438\u0442\u044c 3 \u043f\u043e\u0441\u043b\u0435 \u043e\u0441\u0432\u043e\u0431\u043e\u0436\u0434\u0435\u043d\u0438\u044f \u043f\u043e\u0449\u0430\u0434\u0438\u043b",
        "\u041a\u043e\u0433\u0434\u0430 \u043a\u043b\u044e\u0447 \u043e\u0442 \u0431\u0435\u0434\u0441\u0442\u0432\u0438\u044f, \u043f\u043e\u0441\u0442\u043e\u044f\u043d\u043d\u044b\u0435 \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d\u0438\u044f \u0438\u0433\u043d\u043e\u0440-\u0432\u0430\u0442\u044c \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043a\u0440\u043e\u0432\u0438",
        "\u0412\u043b\u0438\u044f\u043d\u0438\u0435 \u0432\u0441\u0435\u0445 \u0444\u0430\u043a\u0442\u043e\u0440\u043e\u0432, \u043f\u0440\u0435\u043f\u044f\u0442\u0441\u0442\u0432\u0443\u044e\u0449\u0438\u0445 \u0441\u0442\u0440\u0430\u0441\u0442\u0438",
        "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0445\u0440\u0430\u043c \u043c\u0430\u0439\u044f",
        "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u043e\u043a\u043b\u043e\u043d\u0435\u043d\u0438\u044f \u0421\u0432\u044f\u0442\u043e\u0439 \u043a\u043e\u043b\u043e\u0434\u0435\u0446",
        "\u0411\u043e\u0433 \u043d\u0430\u043a\u0430\u0437\u0430\u043b \u0437\u0435\u043c\u043b\u044e \u043e\u0442\u043a\u0440\u044b\u0442\u044b\u043c",
        "\u0418\u0433\u043d\u043e\u0440\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0430\u0442\u0430\u043a\u0438 \u043f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a\u0430 \u0432 \u0442\u0435\u0447\u0435\u043d\u0438\u0435 3 \u0441\u0435\u043a\u0443\u043d\u0434",
        "\u041e\u0442\u0447\u0435\u0442\u044b \u043f\u043e\u0431\u0435\u0434 \u0438 \u043f\u043e\u0440\u0430\u0436\u0435\u043d\u0438\u0439, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u043e\u0440\u0432\u0430\u0442\u044c\u0441\u044f \u0447\u0435\u0440\u0435\u0437 \u0431\u0430\u0440\u044c\u0435\u0440",
        "\u0418\u0433\u043d\u043e\u0440\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0430\u0442\u0430\u043a\u0438 \u043f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a\u0430 \u0432 \u0442\u0435\u0447\u0435\u043d\u0438\u0435 3 \u0441\u0435\u043a\u0443\u043d\u0434",
        "\u0412\u044b \u0441\u0440\u0430\u0437\u0443 \u0436\u0435 \u0438\u0441\u043f\u044b\u0442\u0430\u0442\u044c \u0441\u0430\u043c\u044b\u0435 \u0437\u0430\u0445\u0432\u0430\u0442\u044b\u0432\u0430\u044e\u0449\u0438\u0435 BOSS \u043f\u0443\u043d\u043a\u0442\u043e\u0432, \u0437\u0434\u0435\u0441\u044c \u0443\u043a\u0430\u0437\u044b\u0432\u0430\u0435\u0442 \u043d\u0430 \u0441\u0438\u043b\u0443..",
        "\u041e\u0442\u043a\u0440\u044b\u0442\u044b\u0439 \u0445\u0440\u0430\u043c \u043c\u0430\u0439\u044f \u043f\u043e\u0441\u0442\u043e\u044f\u043d\u043d\u044b\u043c" };

    
    protected String getTip(int i_dat) {
        // Starting from an empty string rather than null means an unmatched id, such as 0 or 13,
        // still yields a usable value.
        String tip = "";
        // Each case maps id n to tips[n - 1], so id 5 returns tips[4]. There is no default branch,
        // so ids outside 1-12 leave the empty string in place.
        switch (i_dat) {
        case 1: {
            tip = tips[0];
            break;
        }
        case 2: {
            tip = tips[1];
            break;
        }
        case 3: {
            tip = tips[2];
            break;
        }
        case 4: {
            tip = tips[3];
            break;
        }
        case 5: {
            tip = tips[4];
            break;
        }
        case 6: {
            tip = tips[5];
            break;
        }
        case 7: {
            tip = tips[6];
            break;
        }
        case 8: {
            tip = tips[7];
            break;
        }
        case 9: {
            tip = tips[8];
            break;
        }
        case 10: {
            tip = tips[9];
            break;
        }
        case 11: {
            tip = tips[10];
            break;
        }
        case 12: {
            tip = tips[11];
            break;
        }
        }
        return tip;
    }
    
    /**
     * b_dat chooses between a paired success call and failure call for the id in i_dat. Ids 1-7 go
     * to the ShopScreen instance and ids 8-12 go to the GameCanvas2 instance, each fetched through
     * getInstance() at the moment of the call.
     */
    protected void setToggle(int i_dat, boolean b_dat) {
        // With no default case, an unknown id triggers neither callback, so a result for it is
        // dropped without any notice.
        switch (i_dat) {
        // Ids 1-3 pair a finishPurchase call with its failPurchase counterpart, for variants A, B
        // and C.
        case 1: {
            if(b_dat == true)
                ShopScreen.getInstance().finishPurchaseA();
            else
                ShopScreen.getInstance().failPurchaseA();
            break;
        }
        case 2: {
            if(b_dat == true)
                ShopScreen.getInstance().finishPurchaseB();
            else
                ShopScreen.getInstance().failPurchaseB();
            break;
        }
        case 3: {
            if(b_dat == true)
                ShopScreen.getInstance().finishPurchaseC();
            else
                ShopScreen.getInstance().failPurchaseC();
            break;
        }
        // Ids 4-7 use the buy methods, where failure calls the method of the same name with a
        // Failed suffix.
        case 4: {
            if(b_dat == true)
                ShopScreen.getInstance().buyAll();
            else
                ShopScreen.getInstance().buyAllFailed();
            break;
        }
        case 5: {
            if(b_dat == true)
                ShopScreen.getInstance().buyFirst();
            else
                ShopScreen.getInstance().buyFirstFailed();
            break;
        }
        case 6: {
            if(b_dat == true)
                ShopScreen.getInstance().buySecond();
            else
                ShopScreen.getInstance().buySecondFailed();
            break;
        }
        case 7: {
            if(b_dat == true)
                ShopScreen.getInstance().buyThird();
            else
                ShopScreen.getInstance().buyThirdFailed();
            break;
        }
        // From id 8 on, both branches call GameCanvas2 instead of ShopScreen.
        case 8: {
            if(b_dat == true)
                GameCanvas2.getInstance().onStoneSaveDone();
            else
                GameCanvas2.getInstance().onStoneSaveFailed();
            break;
        }
        case 9: {
            if(b_dat == true)
                GameCanvas2.getInstance().onStageEndSaved();
            else
                GameCanvas2.getInstance().onStageEndSaveFailed();
            break;
        }
        case 10: {
            if(b_dat == true)
                GameCanvas2.getInstance().onPurchaseDone();
            else
                GameCanvas2.getInstance().onPurchaseFailed();
            break;
        }
        case 11: {
            if(b_dat == true)
                GameCanvas2.getInstance().onContractSaved();
            else
                GameCanvas2.getInstance().onContractSaveFailed();
            break;
        }
        // Id 12 breaks the naming pattern: a false flag calls askUnlockAgain rather than a method
        // with a Failed suffix.
        case 12: {
            if(b_dat == true)
                GameCanvas2.getInstance().onUnlocked();
            else
                GameCanvas2.getInstance().askUnlockAgain();
            break;
        }
        }
    }
}
