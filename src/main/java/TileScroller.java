import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//This class uses a virtual scrolling canvas that is drawn once to an off-screen image
//and then drawn in pieces to the display, so the underlying BaseMap
//does not need to be redrawn for small distances between frames.
//Note: this class makes no effort to clean up resources

public class TileScroller 
{
	//buffered image to render the entire screen
	private Image buffer; 
	//graphics from buffered image
	private Graphics bufferGraphics; 
	//color to use when clearing map pieces out of bounds
	private int fillColor;
	//Current scroll position
	private int originX, originY;
	private int tileX, tileY;
	private int tileWidth, tileHeight;
	private int offsetX, offsetY;
	private int rowCount, colCount;
	private int bufferWidth, bufferHeight;
	//Whether we should redraw the entire map
	private boolean invalid;
	//whether to draw some extra debugging info
	private static boolean debugDraw;
	
	public TileScroller(int width, int height, int tileWidth, int tileHeight)
	{
		setup(width, height, tileWidth, tileHeight);
		invalidate();
	}
	
	private void setup(int width, int height, int tileWidth, int tileHeight)
	{
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		
		// One row more than the screen needs, so a partly scrolled tile still fits; e.g. height
		// 100, tile 16 gives 99/16+2 = 8 rows, 128 pixels.
		rowCount = (height - 1) / this.tileHeight + 2;
		colCount = (width - 1) / this.tileWidth + 2;
		bufferWidth = colCount * this.tileWidth;
		bufferHeight = rowCount * this.tileHeight;
		buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
	}
	
	/**
	 * Offsets move in whole tiles and stay within 0..bufferLength; bufferLength itself is kept
	 * unwrapped and draws the same as 0.
	 */
	private int wrapOffset(int offset, int displacement, int bufferLength)
	{
		int off = offset + displacement;
		if (off > bufferLength)
		{
			//Wrap only when the previous offset sat exactly on the buffer border,
			//otherwise the buffer contents no longer line up and must be redrawn
			if (off - displacement == bufferLength)
				off -= bufferLength;
			else
				invalidate();
		}
		else if (off < 0 )
		{
			// E.g. buffer 128: offset 0 moving by -16 wraps to 112, but offset 16 moving by -32
			// forces a redraw.
			if (off - displacement == 0)
				off += bufferLength;
			else
				invalidate();
		}
		return off;
	}
	
	private void scrollTo(BaseMap map, int x, int y)
	{
		if (invalid)
		{
			originX = x;
			originY = y;
			tileX = GameUtil.floorMod(originX, tileWidth);
			tileY = GameUtil.floorMod(originY, tileHeight);
			redrawAll(map);
			return;
		}
		if (originX == x && originY == y)
			return;
		// Counts whole tiles crossed; floorDiv keeps negative positions right, e.g. with tile 16,
		// x going from -1 to 0 crosses one tile.
		int dx = GameUtil.floorDiv(x, tileWidth) - GameUtil.floorDiv(originX, tileWidth);
		int dy = GameUtil.floorDiv(y, tileHeight) - GameUtil.floorDiv(originY, tileHeight);

		// Origin and sub-tile remainder update even when no tile is crossed, since drawing
		// positions depend on them.
		originX = x;
		originY = y;
		tileX = GameUtil.floorMod(originX, tileWidth);
		tileY = GameUtil.floorMod(originY, tileHeight);
		if (dx == 0 && dy == 0)
			return;
		
		//if we are scrolling the entire buffer length or more, redraw everything
		if (Math.abs(dx) >= colCount || Math.abs(dy) >= rowCount)
		{
			redrawAll(map);
			return;
		}
		dx *= tileWidth;
		dy *= tileHeight;
		
		offsetX = wrapOffset(offsetX, dx, bufferWidth);
		offsetY = wrapOffset(offsetY, dy, bufferHeight);
		// wrapOffset may have invalidated, which makes the new offsets meaningless, so everything
		// is redrawn.
		if (invalid)
		{
			redrawAll(map);
			return;
		}
		//Redraw the column strip and the row strip uncovered by the scroll
		if (dx > 0)
		{
			//Draw two pieces to replace the TileMap graphics behind us
			//Pieces wrap around the buffer, but are contiguous on the screen
			Point p = mapToBuffer(new Point(bufferWidth - dx, 0));
			int x0 = p.x;
			int y0 = p.y;
			int width0 = dx;
			// The strip is cut at offsetY because buffer rows wrap: the first piece runs from
			// offsetY to the bottom, the second from the top.
			int height0 = bufferHeight - offsetY;
			// Uses the already wrapped offsetX; the new column sits just left of it, in the space
			// of the tiles scrolled off.
			int sx0 = offsetX - dx;
			int sy0 = offsetY;
			drawLayerRegion(map, x0, y0, width0, height0, sx0, sy0);
			
			int x1 = x0;
			int y1 = y0 + height0;
			int width1 = width0;
			int height1 = bufferHeight - height0;
			int sx1 = sx0;
			int sy1 = 0;
			drawLayerRegion(map, x1, y1, width1, height1, sx1, sy1);
		}
		else if (dx < 0)
		{
			Point p = mapToBuffer(new Point(0,0));
			int x0 = p.x;
			int y0 = p.y;
			int width0 = -dx;
			int height0 = bufferHeight - offsetY;
			int sx0 = offsetX;
			int sy0 = offsetY;
			drawLayerRegion(map, x0, y0, width0, height0, sx0, sy0);
			
			int x1 = x0;
			int y1 = y0 + height0;
			int width1 = width0;
			int height1 = bufferHeight - height0;
			int sx1 = sx0;
			int sy1 = 0;
			drawLayerRegion(map, x1, y1, width1, height1, sx1, sy1);
		}
		
		if (dy > 0)
		{
			Point p = mapToBuffer(new Point(0, bufferHeight - dy));

			int x0 = p.x;
			int y0 = p.y;
			int width0 = bufferWidth - offsetX;
			int height0 = dy;
			int sx0 = offsetX;
			int sy0 = offsetY - dy;
			drawLayerRegion(map, x0, y0, width0, height0, sx0, sy0);
			
			int x1 = x0 + width0;
			int y1 = y0;
			int width1 = bufferWidth - width0;
			int height1 = height0;
			int sx1 = 0;
			int sy1 = sy0;
			drawLayerRegion(map, x1, y1, width1, height1, sx1, sy1);
		}
		else if (dy < 0)
		{
			Point p = mapToBuffer(new Point(0, 0));
			int x0 = p.x;
			int y0 = p.y;
			int width0 = bufferWidth - offsetX;
			int height0 = -dy;
			int sx0 = offsetX;
			int sy0 = offsetY;
			drawLayerRegion(map, x0, y0, width0, height0, sx0, sy0);
			
			int x1 = x0 + width0;
			int y1 = y0;
			int width1 = bufferWidth - width0;
			int height1 = height0;
			int sx1 = 0;
			int sy1 = sy0;
			drawLayerRegion(map, x1, y1, width1, height1, sx1, sy1);
		}
	}
	
	public void render(Graphics g, BaseMap tm)
	{
		Positionable focus = tm.getFocus();
		scrollTo(tm, focus.getWorldX(), focus.getWorldY());
		if (!isDebugDraw())
			drawWrapped(g, focus);
		else
			drawDebug(g, focus);
	}

	private void redrawAll(BaseMap tm)
	{
		// The buffer is rebuilt with its top-left at the tile-aligned map corner, so the offsets
		// restart at 0.
		Point p = mapToBuffer(new Point(0,0));
		drawLayerRegion(tm, p.x, p.y, bufferWidth, bufferHeight, 0, 0);
		offsetX = 0;
		offsetY = 0;
		invalid = false;

	}

	private void drawLayerRegion(BaseMap tm, int x, int y, int width, int height, 
			int sx, int sy)
	{
		// Zero-sized pieces, e.g. when an offset sits on a buffer edge, are skipped.
		if (width > 0 && height > 0)
		{
			//ensure drawing to this buffer does not corrupt another region which needs drawn
			GameUtil.pushClip(bufferGraphics);
			bufferGraphics.setClip(sx, sy, width, height);
			// Filling first stops parts the map does not paint from keeping stale tiles.
			bufferGraphics.setColor(fillColor);
			bufferGraphics.fillRect(sx, sy, width, height);
			tm.drawMapRegion(bufferGraphics, x, y, width, height, sx, sy);
			GameUtil.popClip(bufferGraphics);
		}
	}
	
	private void drawWrapped(Graphics g, Positionable focus)
	{
		//splits TileScroller into a quadrant split at the offset value and draws
		//the appropriate corresponding piece of the whole image for
		//each of the 4 pieces created
		int ox = offsetX;
		int oy = offsetY;
		// Buffer x from ox to the end is leftmost on screen and 0..ox follows it; e.g. width 128,
		// ox 48: 80 pixels at screen offset 0, then 48 at offset 80.
		int width0 = bufferWidth - ox;
		int height0 = bufferHeight - oy;
		if (height0 > 0)
		{
			if (width0 > 0)
				blitPiece(g, ox, oy, width0, height0, 0, 0, focus);
			if (ox > 0)
				blitPiece(g, 0, oy, ox, height0, width0, 0, focus);
		}
		if (oy > 0)
		{
			if (width0 > 0)
				blitPiece(g, ox, 0, width0, oy, 0, height0, focus);
			if (ox > 0)
				blitPiece(g, 0, 0, ox, oy, width0, height0, focus);
		}
	}
	
	
	private void blitPiece(Graphics g, int x, int y, int width, int height,
			int offsetX, int offsetY, Positionable focus)
	{
		Point p = toScreen(new Point(offsetX, offsetY), focus);
		TileMapRenderer.drawImageClipped(g, buffer, x, y, width, height, 0, 
				p.x, p.y, Graphics.LEFT | Graphics.TOP);
	}
	
	public void invalidate()
	{
		invalid = true;
	}
	
	private Point addOrigin(Point p)
	{
		int x = p.x + originX;
		int y = p.y + originY;
		return new Point(x, y);
	}
	
	private Point subtractTile(Point p)
	{
		int x = p.x - tileX;
		int y = p.y - tileY;
		return new Point(x, y);
	}
	
	/**
	 * Turns a buffer point into a map point; buffer 0 is the tile edge at or before the origin,
	 * e.g. origin 37, tile 16 gives map 32.
	 */
	private Point mapToBuffer(Point p)
	{
		return addOrigin(subtractTile(p));
	}
	
	//Translates a point from the viewport coordinates to screen coordinates
	private Point toScreen(Point p, Positionable focus)
	{
		p = mapToBuffer(p);
		int x = focus.toScreenX(p.x);
		int y = focus.toScreenY(p.y);
		return new Point(x, y);
	}

	
	//Whether to draw the debug view instead of the wrapped buffer
	public static boolean isDebugDraw()
	{
		return debugDraw;
	}

	//Draws the whole buffer image and the lines at the current offsets
	private void drawDebug(Graphics g, Positionable focus)
	{
		blitPiece(g, 0, 0, bufferWidth, bufferHeight, 0, 0, focus);
		g.setColor(0xFF0000);
		Point a = toScreen(new Point(0, offsetY), focus);
		Point b = toScreen(new Point(bufferWidth, offsetY), focus);
		Point c = toScreen(new Point(offsetX,0), focus);
		Point d = toScreen(new Point(offsetX, bufferHeight), focus);
		g.drawLine(a.x, a.y, b.x, b.y);
		g.drawLine(c.x, c.y, d.x, d.y);
	}
}
