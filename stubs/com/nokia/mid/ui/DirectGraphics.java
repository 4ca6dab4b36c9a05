// Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics (not available): only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Draws the whole image with a Nokia manipulation (flip flags plus counter-clockwise rotation). */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    /** Outlines the polygon in ARGB colour (alpha honoured). */
    void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int count, int argb);

    /** Fills the polygon in ARGB colour (alpha honoured). */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int count, int argb);
}
