import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlphaSprite 
{
	private int width;
	private int height;
	private int[] pixels;
	private int alpha;
	private Image image;
	
	private AlphaSprite()
	{}
	
	public static AlphaSprite load(InputStream is) throws IOException
	{
		AlphaSprite as = new AlphaSprite();
		as.readPixels(Image.createImage(is));
		return as;
	}
	
	private void readPixels(Image im)
	{
		width = im.getWidth();
		height = im.getHeight();
		pixels = new int[width * height];
		im.getRGB(pixels, 0, width, 0, 0, width, height);
		// alpha starts at 0, so this pass makes every pixel with nonzero alpha fully opaque.
		setAlpha(255);
	}
	
	public void setAlpha(int a)
	{
		if (a < 0 || a > 255)
			throw new IllegalArgumentException();
		if (alpha != a)
		{
			for (int i = 0; i < pixels.length; i ++)
			{
				// Pixels with zero alpha keep it, so cut-out areas stay invisible at any sprite
				// alpha. At alpha 0 the pixels keep their last alpha and a clear image is made, so
				// a later fade in still tells the cut-out areas.
				if (a != 0 && !isTransparent(i))
					pixels[i] = (a << 24) | (pixels[i] & 0x00FFFFFF);
			}
			alpha = a;
			image = Image.createRGBImage(a == 0 ? new int[pixels.length] : pixels, width, height, true);
		}
	}
	
	private boolean isTransparent(int i)
	{
		if ((pixels[i] >>> 24 & 0xFF) == 0)
			return true;
		return false;
	}
	
	public void drawRegion(Graphics g, int offset, int dy, int width, int height, 
			int x, int y, int anchor)
	{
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
		g.drawRegion(image, offset, dy, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public void draw(Graphics g, int x, int y, int anchor)
	{
		drawRegion(g, 0, 0, width, height, x, y, anchor);
	}
}
