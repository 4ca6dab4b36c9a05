/*
 * Draws tiles described by a SpriteDataReader from one Image. It also offers static helpers that
 * draw image regions under eight transforms, and rectangle outlines and fills, through Nokia
 * DirectGraphics. A cursor of column (chosen by setAnimation) and row (setFrameIndex,
 * advanceCursor) picks the current tile through tileMap.getFrameItem, and each column keeps its
 * own transform in tileIds. drawCell and draw render that tile at a given point or at the origin.
 * drawTile splits a tile into rectangular parts, moves each part for the tile transform, culls it
 * against the clip and passes it to drawImageClipped, which leads into drawImageRegion.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapRenderer {

    private Image image;
    /**
     * Source of frame counts, frame items, part boxes and source rects; every geometric lookup in
     * this class goes through it.
     */
    public SpriteDataReader tileMap;
    /**
     * Per-column transform indexed by cursorCol, limited to 0..7 by setTileFlip and taken from
     * tileMap.getDurations() at construction.
     */
    private int[] tileIds;
    private int originX;
    private int originY;
    /**
     * Only drawCell, and therefore draw, checks this flag; drawTile and drawTileRow draw
     * regardless.
     */
    private boolean visible = true;
    private int cursorCol;
    private int cursorRow;
    private boolean dirty;
    /**
     * When true, drawTile hands parts to animator instead of drawImageClipped; the constructor
     * sets it to false.
     */
    private boolean animated;
    private AlphaSprite animator;
    /**
     * Indexed [part transform][tile transform] in drawTile to give the transform a part is finally
     * drawn with. Row 0 lists 0..7 in order, so a part stored with transform 0 takes the tile's
     * transform unchanged.
     */
    private static final int[][] flipTable = new int[][]{
        {0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7, 6}, {2, 3, 0, 1, 6, 7, 4, 5}, {3, 2, 1, 0, 7, 6, 5, 4}, {4, 6, 5, 7, 0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2}, {6, 4, 7, 5, 2, 0, 3, 1}, {7, 5, 6, 4, 3, 1, 2, 0}};
    private static final int[][] rotateTable = new int[][]{
        {6, 5, 2, 1}, {7, 4, 3, 0}, {4, 7, 0, 3}, {5, 6, 1, 2}, {1, 2, 5, 6}, {0, 3, 4, 7}, {3, 0, 7, 4}, {2, 1, 6, 5}};

    /**
     * Starts at column 0 and row 0, visible and not animated. image must contain every source rect
     * that tileMap refers to, or drawImageRegion throws IllegalArgumentException.
     */
    public TileMapRenderer(Image image, SpriteDataReader tileMap) {
        this.image = image;
        this.tileMap = tileMap;
        this.tileIds = tileMap.getDurations();
        this.animated = false;
    }

    /**
     * The origin is added by createSprite and used as the draw point by draw; drawTile itself
     * takes explicit coordinates.
     */
    public void setOrigin(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    public void setOriginX(int originX) {
        this.originX = originX;
    }

    public void setOriginY(int originY) {
        this.originY = originY;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    /**
     * Selects a column and rewinds to its first row, so a following getTileIndex reads item 0 of
     * that column. Nothing changes when GameCanvas2.isTampered2() is true. Otherwise a column
     * outside 0..getColumns()-1 throws IndexOutOfBoundsException and leaves the cursor as it was.
     */
    public void setAnimation(int cursorCol) {
        Object o = null;
        if (GameCanvas2.isTampered2()) {
            return;
        } else if (cursorCol >= 0 && cursorCol < this.getColumns()) {
            this.cursorCol = cursorCol;
            this.cursorRow = 0;
            this.dirty = false;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public int getCursorCol() {
        return this.cursorCol;
    }

    public int getColumns() {
        return this.tileMap.getFrameCount();
    }

    /**
     * The bounds come from the current column's item count, so select the column first when
     * switching. With 4 items, 3 is accepted and 4 throws.
     */
    public void setFrameIndex(int cursorRow) {
        if (cursorRow >= 0 && cursorRow < this.getRowCount()) {
            this.cursorRow = cursorRow;
            this.dirty = false;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public int getCurrentFrame() {
        return this.cursorRow;
    }

    /**
     * Stores the transform for the current column only; every other column keeps its own.
     */
    public void setTileFlip(int flip) {
        if (flip >= 0 && flip <= 7) {
            this.tileIds[this.cursorCol] = flip;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public int getTileFlip() {
        return this.tileIds[this.cursorCol];
    }

    /**
     * Wraps to row 0 after the last row, so with 3 rows the sequence is 0, 1, 2, 0. A column with
     * zero items makes the modulo throw ArithmeticException.
     */
    public void advanceCursor() {
        this.cursorRow = (this.cursorRow + 1) % this.getRowCount();
    }

    /**
     * True while the cursor sits on the last row, not after passing it. With 3 rows it holds at
     * row 2 and turns false once advanceCursor wraps to 0.
     */
    public boolean isFinished() {
        return this.getCurrentFrame() == this.getRowCount() - 1;
    }

    /**
     * The tile for the current column and row; this is the index that drawCell and createSprite
     * use.
     */
    public int getTileIndex() {
        return this.tileMap.getFrameItem(this.cursorCol, this.cursorRow);
    }

    public int getRowCount() {
        return this.tileMap.getFrameItemCount(this.cursorCol);
    }

    /**
     * The argument goes to getPartRect as its second index, next to the cursor's current tile. The
     * rect gets the column's transform first and the origin offset second, in that order.
     */
    public Rect createSprite(int tileIndex) {
        int frame = this.getTileIndex();
        Rect rect = this.tileMap.getPartRect(frame, tileIndex);
        rect.transform(this.getTileFlip());
        rect.translate(this.originX, this.originY);
        return rect;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Draws the cursor's tile with its column's transform at (x, y), unless setVisible(false) was
     * called.
     */
    public void drawCell(Graphics graphics, int x, int y) {
        if (this.visible) {
            this.drawTile(graphics, this.getTileIndex(), this.getTileFlip(), x, y);
        }
    }

    /**
     * Draws every part of tileIndex with (x, y) as the tile origin, and nothing while
     * GameCanvas2.isTampered2(). Each box is read as rect index, x offset, y offset, part transform.
     */
    public void drawTile(Graphics graphics, int tileIndex, int flip, int x, int y) {
        Object o = null;
        if (GameCanvas2.isTampered2()) {
            return;
        } else {
            // The clip is read once and used only to skip parts that lie wholly outside it.
            // drawImageRegion narrows and then restores the clip for each part on its own.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // With transform 0 the box offsets are used as stored; any other transform goes to the
            // second loop, which moves each part.
            if (flip == 0) {
                int partCount = this.tileMap.getBoxPartCount(tileIndex);

                for (int part = 0; part < partCount; ++part) {
                    int rectIndex = this.tileMap.getBoxX(tileIndex, part);
                    int drawX = this.tileMap.getBoxY(tileIndex, part) + x;
                    int drawY = this.tileMap.getBoxWidth(tileIndex, part) + y;
                    int partFlip = this.tileMap.getBoxHeight(tileIndex, part);
                    int srcX = this.tileMap.getRectX(rectIndex);
                    int srcY = this.tileMap.getRectY(rectIndex);
                    int srcWidth = this.tileMap.getRectWidth(rectIndex);
                    int srcHeight = this.tileMap.getRectHeight(rectIndex);
                    // The test size swaps width and height when bit 4 of the part transform is
                    // set, matching the footprint that drawImageRegion clips to.
                    if (GameUtil.rectsIntersect(drawX, drawY, (partFlip & 4) == 0 ? srcWidth : srcHeight, (partFlip & 4) == 0 ? srcHeight : srcWidth, clipX, clipY, clipWidth, clipHeight)) {
                        if (!this.animated) {
                            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (drawX, drawY) is the
                            // part's top-left corner.
                            drawImageClipped(graphics, this.image, srcX, srcY, srcWidth, srcHeight, partFlip, drawX, drawY, 20);
                        } else {
                            // This call passes no transform, so partFlip does not affect parts
                            // drawn through animator.
                            this.animator.drawRegion(graphics, srcX, srcY, srcWidth, srcHeight, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

            } else {
                int partCount = this.tileMap.getBoxPartCount(tileIndex);

                for (int part = 0; part < partCount; ++part) {
                    int rectIndex = this.tileMap.getBoxX(tileIndex, part);
                    int drawX = this.tileMap.getBoxY(tileIndex, part) + x;
                    int drawY = this.tileMap.getBoxWidth(tileIndex, part) + y;
                    int partFlip = this.tileMap.getBoxHeight(tileIndex, part);
                    int srcX = this.tileMap.getRectX(rectIndex);
                    int srcY = this.tileMap.getRectY(rectIndex);
                    int srcWidth = this.tileMap.getRectWidth(rectIndex);
                    int srcHeight = this.tileMap.getRectHeight(rectIndex);
                    // Both values are the negated box offsets; for example, a box at x offset 3
                    // gives offsetX -3.
                    int offsetX = x - drawX;
                    int offsetY = y - drawY;
                    // combine the part's own transform with the tile's transform
                    partFlip = flipTable[partFlip][flip];
                    // mirror / rotate the part's position around the tile origin
                    switch (flip) {
                        // Only y is mirrored. A part 8 tall at y offset 2 (offsetY -2) lands at y
                        // - 10, so its bottom edge sits 2 above the tile origin instead of its top
                        // sitting 2 below.
                        case 1:
                            drawY = y - (srcHeight - offsetY);
                            break;
                        // The x counterpart: a part 10 wide at x offset 3 lands at x - 13, ending
                        // 3 to the left of the origin.
                        case 2:
                            drawX = x - (srcWidth - offsetX);
                            break;
                        case 3:
                            drawX = x - (srcWidth - offsetX);
                            drawY = y - (srcHeight - offsetY);
                            break;
                        // Offsets trade axes: drawX becomes x plus the box y offset and drawY
                        // becomes y plus the box x offset, with no mirroring.
                        case 4:
                            drawX = x - offsetY;
                            drawY = y - offsetX;
                            break;
                        // These swapped cases measure against the swapped size: along x they
                        // subtract srcHeight and along y srcWidth. A bit-4 transform draws the
                        // part srcHeight wide and srcWidth tall.
                        case 5:
                            drawX = x - (srcHeight - offsetY);
                            drawY = y - offsetX;
                            break;
                        case 6:
                            drawX = x - offsetY;
                            drawY = y - (srcWidth - offsetX);
                            break;
                        case 7:
                            drawX = x - (srcHeight - offsetY);
                            drawY = y - (srcWidth - offsetX);
                            break;
                        default:
                            break;
                    }

                    // Culling uses the combined part transform, not the tile transform, to choose
                    // the footprint.
                    if (GameUtil.rectsIntersect(drawX, drawY, (partFlip & 4) == 0 ? srcWidth : srcHeight, (partFlip & 4) == 0 ? srcHeight : srcWidth, clipX, clipY, clipWidth, clipHeight)) {
                        if (!this.animated) {
                            drawImageClipped(graphics, this.image, srcX, srcY, srcWidth, srcHeight, partFlip, drawX, drawY, 20);
                        } else {
                            this.animator.drawRegion(graphics, srcX, srcY, srcWidth, srcHeight, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

            }
        }
    }

    /**
     * Lays tiles side by side with spacing between them and anchors the whole row at (x, y) with
     * MIDP anchor bits. Bits 4, 1 and 8 mean left, centre and right; bits 16, 2 and 32 mean top,
     * centre and bottom. Every tile is drawn with transform 0, and the visible flag is ignored.
     */
    public void drawTileRow(Graphics graphics, int[] tiles, int x, int y, int spacing, int alignment) {
        int totalWidth = 0;
        int maxHeight = 0;

        // The first pass sums widths and keeps the tallest height to form the row's box; an empty
        // array leaves both at 0.
        for (int i = 0; i < tiles.length; ++i) {
            int tile = tiles[i];
            int width = this.tileMap.getWidth(tile);
            int height = this.tileMap.getHeight(tile);
            if (height > maxHeight) {
                maxHeight = height;
            }

            totalWidth += width;
        }

        // n tiles get n - 1 gaps. Widths 10 and 20 with spacing 2 give a total of 32, and anchor
        // bit 1 then moves x left by 16.
        totalWidth += (tiles.length - 1) * spacing;
        // Bit 4 overrides bits 1 and 8. With no horizontal bit set, x stays as given, which places
        // the row the same as left alignment.
        if ((alignment & 4) == 0) {
            if ((alignment & 1) != 0) {
                x -= totalWidth >> 1;
            } else if ((alignment & 8) != 0) {
                x -= totalWidth;
            }
        }

        // Bit 16 overrides bits 2 and 32 in the same way. With none of them set, y stays as given.
        if ((alignment & 16) == 0) {
            if ((alignment & 2) != 0) {
                y -= maxHeight >> 1;
            } else if ((alignment & 32) != 0) {
                y -= maxHeight;
            }
        }

        int drawX = x;
        int drawY = y;

        // Runs from the last tile to the first, so tiles[length - 1] is drawn leftmost and
        // tiles[0] rightmost.
        for (int i = tiles.length - 1; i >= 0; --i) {
            int tile = tiles[i];
            int trimLeft = this.tileMap.getTrimLeft(tile);
            int trimTop = this.tileMap.getTrimTop(tile);
            int width = this.tileMap.getWidth(tile);
            int height = this.tileMap.getHeight(tile);
            // Each tile is placed within the row's height: top-aligned, centred by integer halving
            // of the leftover, or bottom-aligned. With none of these bits set, drawY stays at y.
            if ((alignment & 16) != 0) {
                drawY = y;
            } else if ((alignment & 2) != 0) {
                drawY = y + (maxHeight - height) / 2;
            } else if ((alignment & 32) != 0) {
                drawY = y + maxHeight - height;
            }

            // The tile origin is set back by its trimLeft and trimTop from the slot corner.
            this.drawTile(graphics, tile, 0, drawX - trimLeft, drawY - trimTop);
            // The step uses the same getWidth value as the first pass, so the last slot ends
            // exactly totalWidth after the start.
            drawX += width + spacing;
        }

    }

    public void draw(Graphics graphics) {
        this.drawCell(graphics, this.originX, this.originY);
    }

    /**
     * Draws a width by height region of image starting at (srcX, srcY) with a transform from 0 to
     * 7, anchored at (x, y). It narrows the clip to the destination box, draws the whole image
     * positioned so the region lands in that box, and then restores the previous clip. A null
     * graphics or image throws NullPointerException. IllegalArgumentException is thrown for an
     * anchor rejected by isSingleBit (including bit 64), a transform outside 0..7, a negative size
     * or origin, or a region reaching past the image.
     */
    private static void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        if (graphics != null && image != null) {
            if (!isSingleBit(anchor, 64)) {
                throw new IllegalArgumentException();
            } else if (transform >= 0 && transform <= 7) {
                if (width >= 0 && height >= 0 && srcX >= 0 && srcY >= 0 && srcX + width <= image.getWidth() && srcY + height <= image.getHeight()) {
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    // transforms with bit 4 swap width and height
                    if ((4 & transform) != 0) {
                        // Anchor bit 32 moves the box up by its full drawn height and bit 2 by
                        // half of it; bits 8 and 1 do the same to the left. Bits 16 and 4 need no
                        // shift. In this branch the drawn height is width and the drawn width is
                        // height.
                        if (anchor != 0) {
                            if ((anchor & 32) != 0) {
                                y -= width;
                            }

                            if ((anchor & 8) != 0) {
                                x -= height;
                            }

                            if ((anchor & 1) != 0) {
                                x -= height / 2;
                            }

                            if ((anchor & 2) != 0) {
                                y -= width / 2;
                            }
                        }

                        // clipRect intersects with the caller's clip, so nothing outside either
                        // box is drawn.
                        graphics.clipRect(x, y, height, width);
                    } else {
                        if (anchor != 0) {
                            if ((anchor & 32) != 0) {
                                y -= height;
                            }

                            if ((anchor & 8) != 0) {
                                x -= width;
                            }

                            if ((anchor & 1) != 0) {
                                x -= width / 2;
                            }

                            if ((anchor & 2) != 0) {
                                y -= height / 2;
                            }
                        }

                        graphics.clipRect(x, y, width, height);
                    }

                    // The offset is the region's top-left corner within the image as drawn with
                    // this transform. Drawing the image at (x - offsetX, y - offsetY) therefore
                    // puts the region at (x, y).
                    int manipulation = 0;
                    int offsetX = 0;
                    int offsetY = 0;
                    switch (transform) {
                        case 0:
                            // The untransformed case uses plain Graphics.drawImage with anchor 0
                            // and returns once the clip is restored.
                            graphics.drawImage(image, x - srcX, y - srcY, 0);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            return;
                        case 1:
                            manipulation = 8372;
                            offsetX = srcX;
                            offsetY = image.getHeight() - (srcY + height);
                            break;
                        case 2:
                            manipulation = 8192;
                            // Worked case: with an image 100 wide, srcX 10 and width 20, offsetX
                            // is 70. The image is placed at x - 70, and the clip keeps just the 20
                            // pixels at x.
                            offsetX = image.getWidth() - (srcX + width);
                            offsetY = srcY;
                            break;
                        case 3:
                            manipulation = 180;
                            offsetX = image.getWidth() - (srcX + width);
                            offsetY = image.getHeight() - (srcY + height);
                            break;
                        case 4:
                            manipulation = 8462;
                            // Bit-4 cases take offsetX from srcY or the image height and offsetY
                            // from srcX or the image width, because these draws swap the axes.
                            offsetX = srcY;
                            offsetY = srcX;
                            break;
                        case 5:
                            manipulation = 270;
                            offsetX = image.getHeight() - (srcY + height);
                            offsetY = srcX;
                            break;
                        case 6:
                            manipulation = 90;
                            offsetX = srcY;
                            offsetY = image.getWidth() - (srcX + width);
                            break;
                        case 7:
                            manipulation = 8282;
                            offsetX = image.getHeight() - (srcY + height);
                            offsetY = image.getWidth() - (srcX + width);
                            break;
                        default:
                            break;
                    }

                    // manipulation goes to DirectGraphics.drawImage with anchor 0, and the clip
                    // set above trims the rest of the image.
                    DirectUtils.getDirectGraphics(graphics).drawImage(image, x - offsetX, y - offsetY, 0, manipulation);
                    // Restoring the saved clip keeps this call's narrowing from affecting later
                    // draws.
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                } else {
                    throw new IllegalArgumentException();
                }
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new NullPointerException();
        }
    }

    // an anchor is valid when it is 0 or has exactly one vertical and one horizontal bit
    private static boolean isSingleBit(int anchor, int illegalMask) {
        boolean valid;
        if (anchor == 0) {
            valid = true;
        } else {
            // The anchor must also lie in 1..127 and contain no bit of illegalMask.
            valid = anchor > 0 && anchor < 128 && (anchor & illegalMask) == 0;
            if (valid) {
                int vertical = anchor & 114;
                // Mask 114 holds bits 2, 16, 32 and 64, and mask 13 holds bits 1, 4 and 8. x & (x
                // - 1) is 0 only when x has a single bit set. So 20 (16 | 4) passes, while 48 (16
                // | 32) fails because 48 & 47 is 32.
                valid = vertical != 0 && (vertical & vertical - 1) == 0;
            }

            if (valid) {
                int horizontal = anchor & 13;
                valid = horizontal != 0 && (horizontal & horizontal - 1) == 0;
            }
        }

        return valid;
    }

    public static void drawImage2(Graphics graphics, Image image, int x, int y, int anchor, int transform) {
        // The region covers the full image from (0, 0), so only the anchor and transform affect
        // placement.
        drawImageClipped(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    public static void drawImageClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        drawImageRegion(graphics, image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public static void drawHorizontalLine(Graphics graphics, int x1, int x2, int y, int color) {
        // Passes a zero height, so the four polygon corners collapse onto one segment from x1 to
        // x2 at y.
        drawRect(graphics, x1, y, x2 - x1, 0, color);
    }

    public static void drawVerticalLine(Graphics graphics, int x, int y1, int y2, int color) {
        // Passes a zero width, so the corners collapse onto one segment from y1 to y2 at x.
        drawRect(graphics, x, y1, 0, y2 - y1, color);
    }

    public static void drawRect(Graphics graphics, int x, int y, int width, int height, int colour) {
        drawRectPolygon(graphics, x, y, width, height, colour);
    }

    private static void drawRectPolygon(Graphics graphics, int x, int y, int width, int height, int colour) {
        DirectGraphics g = DirectUtils.getDirectGraphics(graphics);
        int x0 = x;
        int y0 = y;
        // Outline corners run from (x, y) to (x + width, y + height) with both ends included,
        // while fillRectPolygon stops one short. drawRect(0, 0, 10, 5) has corners at x 0 and 10,
        // and fillRect(0, 0, 10, 5) at x 0 and 9.
        int x1 = x + width;
        int y1 = (y + height);
        int[] Xs = new int[]{x0, x1, x1, x0};
        int[] Ys = new int[]{y0, y0, y1, y1};
        // colour is passed to DirectGraphics as given, with no conversion here.
        g.drawPolygon(Xs, 0, Ys, 0, 4, colour);
    }

    public static void fillRect(Graphics graphics, int x, int y, int width, int height, int colour) {
        fillRectPolygon(graphics, x, y, width, height, colour);
    }

    private static void fillRectPolygon(Graphics graphics, int x, int y, int width, int height, int colour) {
        DirectGraphics g = DirectUtils.getDirectGraphics(graphics);
        int x0 = x;
        int y0 = y;
        // The -1 makes the corners the last column and row inside a width by height area; a width
        // of 0 puts x1 at x - 1.
        int x1 = x + width-1;
        int y1 = (y + height-1);
        int[] Xs = new int[]{x0, x1, x1, x0};
        int[] Ys = new int[]{y0, y0, y1, y1};
        g.fillPolygon(Xs, 0, Ys, 0, 4, colour);
    }
}
