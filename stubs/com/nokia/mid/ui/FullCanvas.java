// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (not available): a MIDP 2 Canvas in full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
