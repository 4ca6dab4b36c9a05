import javax.microedition.lcdui.Graphics;

/**
 * What TileScroller renders: a map that follows a view and draws any region of itself.
 */
public interface BaseMap {

    Positionable getFocus();

    /** Draws the map region at (mapX, mapY) of size width x height to (bufX, bufY) of g. */
    void drawMapRegion(Graphics g, int mapX, int mapY, int width, int height, int bufX, int bufY);
}
