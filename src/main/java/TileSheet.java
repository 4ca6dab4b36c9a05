/*
 * Cuts one image into a grid of equal cells and draws one cell, or a row of cells, by index. Both
 * factory methods set the image first, then work out the missing grid or cell sizes from its
 * dimensions, then store each cell's top-left pixel offset. The size step reads the image and the
 * offset step reads the sizes, so this order is required. Drawing looks up a cell's rectangle and
 * passes it to TileMapRenderer.drawImageClipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//A sheet of equally sized tiles cut from one image
//Each indexed as if drawn with tile0 starting in the upper left corner
public class TileSheet 
{
	private Image image;
	private short[][] cellOffsets;
	private short cellWidth, cellHeight;
	private short rows, columns;
	
	private TileSheet()
	{}
	
	public static TileSheet fromCellSize(Image image, int tileWidth, int tileHeight)
	{
		TileSheet t = new TileSheet();
		t.setImage(image);
		t.setCellSize(tileWidth, tileHeight);
		t.computeOffsets();
		return t;
	}
	
	public static TileSheet fromGridSize(Image image, int rows, int columns)
	{
		TileSheet t = new TileSheet();
		t.setImage(image);
		t.setGridSize(rows, columns);
		t.computeOffsets();
		return t;
	}
	
	private void setImage(Image image)
	{
		this.image = image;
	}
	
	private void setCellSize(int tileWidth, int tileHeight)
	{
		this.cellWidth = (short) tileWidth;
		cellHeight = (short) tileHeight;
		// Integer division drops any partial cell at the right or bottom edge: a 50-pixel-wide
		// image with 16-pixel tiles gives 3 columns.
		columns = (short)(image.getWidth() / tileWidth);
		rows = (short) (image.getHeight() / tileHeight);
	}
	
	private void setGridSize(int rows, int columns)
	{
		this.rows = (short)rows;
		this.columns = (short)columns;
		// Leftover pixels are dropped here too: 50 pixels over 3 columns gives cells 16 wide.
		this.cellWidth = (short)(image.getWidth() / columns);
		cellHeight = (short) (image.getHeight() / rows);
	}

	private void computeOffsets()
	{
		int nTiles = rows * columns;
		cellOffsets = new short[nTiles][2];
		for (int i = 0; i < nTiles; i ++)
		{
			// Cells are numbered row by row: with 4 columns, index 6 gives row 1, column 2, so its
			// offset is (2*cellWidth, cellHeight).
			int r = i / columns;
			int c = i % columns;
			cellOffsets[i][0] = (short)(cellWidth * c);
			cellOffsets[i][1] = (short)(cellHeight * r);
		}
	}
	
	private Rect getRect(int index)
	{
		// Any index outside 0 to rows*columns-1 is rejected before the array lookup.
		if (index < 0 || index >= cellOffsets.length)
			throw new IllegalArgumentException();
		short x  = cellOffsets[index][0];
		short y = cellOffsets[index][1];
		short width = cellWidth;
		short height = cellHeight;
		return new Rect(x, y, width, height);
	}
	
	public int getCellWidth()
	{
		return cellWidth;
	}
	
	public int getCellHeight()
	{
		return cellHeight;
	}
	
	public void drawCell(Graphics g, int index, int transform, int x, int y, int anchor)
	{
		Rect r = getRect(index);
		TileMapRenderer.drawImageClipped(g, image, r.x, r.y, r.width, r.height, 
				transform, x, y, anchor);
	}
	
	//Draws the tiles in a row from the last index to the first, left to right
	public void drawRow(Graphics g, int[] tiles, int x, int y, int spacing, int anchor)
	{
		int len = tiles.length;
		// Spacing is counted only between cells: 3 cells 16 wide with spacing 2 give 52. This
		// width is used only to turn the anchor into a top-left corner.
		int width = (cellWidth + spacing) * len - spacing;
		int height = cellHeight;
		if ((anchor & Graphics.LEFT) == 0)
		{
			if ((anchor & Graphics.HCENTER) != 0)
				x -= width >> 1;
			else if ((anchor & Graphics.RIGHT) != 0)
				x -= width;
		}
		if ((anchor & Graphics.TOP) == 0)
		{
			if ((anchor & Graphics.VCENTER) != 0)
				y -= height >> 1;
			else if ((anchor & Graphics.BOTTOM) != 0)
				y -= height;
		}
		// Counting down puts tiles[len-1] at the leftmost position.
		for (int i = len - 1; i >= 0; i --)
		{
			drawCell(g, tiles[i], Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
			x += cellWidth + spacing;
		}
	}
}
