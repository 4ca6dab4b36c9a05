/**
 * Keeps a local box with an offset and scale, and rebuilds a world box from them (copy, transform
 * by scale, translate by offset) only when resolve finds the dirty flag set by a setter. Edges and
 * strips of that box feed three kinds of queries: scan methods cut a move along one axis at the
 * first solid tile of a TileMap2 layer, gap methods cut it at another Mover's opposite edge, and
 * probe methods return the first non-zero tile under a region. The static slide, clamp and
 * firstTile helpers do the work and accept any Rect.
 */
public final class Mover {
    private Rect rect = new Rect();
    /**
     * rebuild replaces this with a new Rect instead of changing it, so a box a caller already
     * holds keeps its old values.
     */
    private Rect cachedRect = new Rect();
    private boolean dirty;
    private int offsetX;
    private int offsetY;
    private int scale;

    /**
     * Marks dirty only on a real change, so setting the same offset each frame causes no rebuild;
     * setScale and setRect always mark dirty.
     */
    public void setOffsetX(int value) {
        if (this.offsetX != value) {
            this.offsetX = value;
            markDirty();
        }
    }

    public void setOffsetY(int value) {
        if (this.offsetY != value) {
            this.offsetY = value;
            markDirty();
        }
    }

    public void setOffset(int dx, int dy) {
        setOffsetX(dx);
        setOffsetY(dy);
    }

    public void setScale(int value) {
        this.scale = value;
        markDirty();
    }

    public void setRect(int x, int y, int w, int h) {
        this.rect.set(x, y, w, h);
        markDirty();
    }

    public void setRectFrom(Rect other) {
        setRect(other.x, other.y, other.width, other.height);
    }

    private void markDirty() {
        this.dirty = true;
    }

    private void rebuild() {
        cachedRect = new Rect(rect);
        cachedRect.transform(scale);
        cachedRect.translate(this.offsetX, this.offsetY);
    }

    public Rect resolve() {
        // Several setter calls followed by one resolve cost a single rebuild.
        if (this.dirty) {
            rebuild();
            this.dirty = false;
        }
        return cachedRect;
    }

    public int centerX() {
        Rect bounds = resolve();
        // Example: x 10 and width 7 give 13, since the shift rounds the half width down.
        return bounds.x + (bounds.width >> 1);
    }

    public int centerY() {
        Rect bounds = resolve();
        return bounds.y + (bounds.height >> 1);
    }

    private Rect leftEdge() {
        return resolve().leftEdge();
    }

    private Rect rightEdge() {
        return resolve().rightEdge();
    }

    private Rect topEdge() {
        return resolve().topEdge();
    }

    private Rect bottomEdge() {
        return resolve().bottomEdge();
    }

    private Rect innerLeft() {
        return resolve().leftStrip();
    }

    private Rect innerRight() {
        return resolve().rightStrip();
    }

    private Rect innerTop() {
        return resolve().aboveStrip();
    }

    private Rect innerBottom() {
        return resolve().belowStrip();
    }

    /**
     * Returns dx cut at the first solid tile met by the left strip, stopping at that tile's right
     * edge.
     */
    public int scanLeft(int dx, TileMap2 map, int layer) {
        return slideX(innerLeft(), dx, map, layer, false);
    }

    public int scanRight(int dx, TileMap2 map, int layer) {
        // Slides like scanLeft, but from the right strip, and stops at tile left edges.
        return slideX(innerRight(), dx, map, layer, true);
    }

    /**
     * Vertical versions: the top strip stops at tile bottom edges and scanDown's bottom strip at
     * tile top edges.
     */
    public int scanUp(int dy, TileMap2 map, int layer) {
        return slideY(innerTop(), dy, map, layer, false);
    }

    public int scanDown(int dy, TileMap2 map, int layer) {
        return slideY(innerBottom(), dy, map, layer, true);
    }

    public int probeLeft(TileMap2 map, int layer) {
        return firstTile(leftEdge(), map, layer);
    }

    public int probeRight(TileMap2 map, int layer) {
        return firstTile(rightEdge(), map, layer);
    }

    public int probeBelow(TileMap2 map, int layer) {
        return firstTileBelow(resolve(), map, layer);
    }

    public int probeOverlap(TileMap2 map, int layer) {
        return firstTile(resolve(), map, layer);
    }

    /**
     * Cuts dx so the left strip stops at the other Mover's right edge; gapUp and gapDown do the
     * same vertically.
     */
    public int gapLeft(Mover other, int dx) {
        return clampX(innerLeft(), dx, other.rightEdge());
    }

    /**
     * Like gapLeft, from the right strip, against the other box's left edge.
     */
    public int gapRight(Mover other, int dx) {
        return clampX(innerRight(), dx, other.leftEdge());
    }

    public int gapUp(Mover other, int dy) {
        return clampY(innerTop(), dy, other.bottomEdge());
    }

    public int gapDown(Mover other, int dy) {
        return clampY(innerBottom(), dy, other.topEdge());
    }

    public boolean standsOn(Mover other) {
        return innerBottom().intersects(other.topEdge());
    }

    public boolean overlaps(Mover other) {
        return resolve().intersects(other.resolve());
    }

    /**
     * Grows the box by dx in the move direction and scans the tiles it covers, starting from the
     * box's own side; the first non-zero tile decides the clamp, and the flag picks its left edge
     * (true) or right edge (false). A dx of 0 returns 0.
     */
    public static int slideX(Rect rect, int dx, TileMap2 map, int num, boolean position) {
        int rowMax;
        int rowMin;
        int colMax;
        int colMin;
        int colIdx;
        int rowIdx;
        int result = dx;
        if (dx > 0) {
            Rect sensor = new Rect(rect.x, rect.y, rect.width + dx, rect.height);
            colMin = map.tileFloor(sensor.x);
            rowMin = map.tileCeil(sensor.y);
            colMax = map.tileFloor(sensor.x + sensor.width);
            rowMax = map.tileCeil(sensor.y + sensor.height);
            for (int col = colMin; col <= colMax; col++) {
                for (int row = rowMin; row <= rowMax; row++) {
                    if (map.tileAt(col, row, num) != 0) {
                        // clampX returns dx unchanged if the grown box does not overlap the chosen
                        // tile edge.
                        return clampX(rect, dx, position ? map.leftEdgeOf(col, row) : map.rightEdgeOf(col, row));
                    }
                }
            }
        } else if (dx < 0) {
            Rect sensor2 = new Rect(rect.x + dx, rect.y, rect.width - dx, rect.height);
            colIdx = map.tileFloor(sensor2.x);
            rowIdx = map.tileCeil(sensor2.y);
            colMax = map.tileFloor(sensor2.x + sensor2.width);
            rowMax = map.tileCeil(sensor2.y + sensor2.height);
            for (int col2 = colMax; col2 >= colIdx; col2--) {
                for (int row2 = rowIdx; row2 <= rowMax; row2++) {
                    if (map.tileAt(col2, row2, num) != 0) {
                        return clampX(rect, dx, position ? map.leftEdgeOf(col2, row2) : map.rightEdgeOf(col2, row2));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same scan as slideX along rows; for dy below 0 rows run from the bottom up, and the flag
     * picks a top edge (true) or bottom edge (false).
     */
    public static int slideY(Rect rect, int dy, TileMap2 map, int num, boolean position) {
        int rowMax;
        int rowMin;
        int colMax;
        int colMin;
        int result = dy;
        if (dy > 0) {
            Rect sensor = new Rect(rect.x, rect.y, rect.width, rect.height + dy);
            colMin = map.tileFloor(sensor.x);
            rowMin = map.tileFloor(sensor.y);
            colMax = map.tileCeil(sensor.x + sensor.width);
            rowMax = map.tileCeil(sensor.y + sensor.height);
            for (int row = rowMin; row <= rowMax; row++) {
                for (int col = colMin; col <= colMax; col++) {
                    if (map.tileAt(col, row, num) != 0) {
                        return clampY(rect, dy, position ? map.topEdgeOf(col, row) : map.bottomEdgeOf(col, row));
                    }
                }
            }
        } else if (dy < 0) {
            Rect sensor2 = new Rect(rect.x, rect.y + dy, rect.width, rect.height - dy);
            colMin = map.tileFloor(sensor2.x);
            rowMin = map.tileFloor(sensor2.y);
            colMax = map.tileCeil(sensor2.x + sensor2.width);
            for (int row2 = map.tileCeil(sensor2.y + sensor2.height); row2 >= rowMin; row2--) {
                for (int col2 = colMin; col2 <= colMax; col2++) {
                    if (map.tileAt(col2, row2, num) != 0) {
                        return clampY(rect, dy, position ? map.topEdgeOf(col2, row2) : map.bottomEdgeOf(col2, row2));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Scans column by column from the left and returns 0 when every covered tile is 0.
     */
    public static int firstTile(Rect rect, TileMap2 map, int num) {
        int colMin = map.tileFloor(rect.x);
        int rowMin = map.tileCeil(rect.y);
        int colMax = map.tileFloor(rect.x + rect.width);
        int rowMax = map.tileCeil(rect.y + rect.height);
        for (int col = colMin; col <= colMax; col++) {
            for (int row = rowMin; row <= rowMax; row++) {
                int tile = map.tileAt(col, row, num);
                if (tile != 0) {
                    return tile;
                }
            }
        }
        return 0;
    }

    public static int firstTileBelow(Rect rect, TileMap2 map, int num) {
        return firstTile(rect.belowStrip(), map, num);
    }

    /**
     * Example: box x 10 width 20, dx 8, other starting at x 34: the grown box spans 10 to 38 and
     * overlaps from 34, so the result is 34 - 30 = 4; with no overlap dx comes back unchanged.
     */
    public static int clampX(Rect rect, int dx, Rect other) {
        int clamped = dx;
        if (dx > 0) {
            Rect expanded = new Rect(rect.x, rect.y, rect.width + dx, rect.height);
            Rect overlap = expanded.intersection(other);
            if (!overlap.isEmpty()) {
                clamped = overlap.x - (expanded.x + rect.width);
            }
        } else if (dx < 0) {
            Rect overlap = new Rect(rect.x + dx, rect.y, rect.width - dx, rect.height).intersection(other);
            if (!overlap.isEmpty()) {
                // Example: box x 50, dx -10, other ending at x 45: the overlap ends at 45, so the
                // result is 45 - 50 = -5.
                clamped = (overlap.x + overlap.width) - rect.x;
            }
        }
        return clamped;
    }

    /**
     * Same as clampX on the vertical axis, using y and height.
     */
    public static int clampY(Rect rect, int dy, Rect other) {
        int clamped = dy;
        if (dy > 0) {
            Rect expanded = new Rect(rect.x, rect.y, rect.width, rect.height + dy);
            Rect overlap = expanded.intersection(other);
            if (!overlap.isEmpty()) {
                clamped = overlap.y - (expanded.y + rect.height);
            }
        } else if (dy < 0) {
            Rect overlap = new Rect(rect.x, rect.y + dy, rect.width, rect.height - dy).intersection(other);
            if (!overlap.isEmpty()) {
                clamped = (overlap.y + overlap.height) - rect.y;
            }
        }
        return clamped;
    }
}
