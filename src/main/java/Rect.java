/**
 * Mutable integer rectangle stored as a corner (x, y) plus width and height, with point and
 * rectangle tests, mirror/rotate transforms and derived zero-thickness edges. Both right and
 * bottom bounds count as inside, so a rectangle spans x through x + width. An intersection of
 * rectangles that do not overlap comes out with a negative size, which isEmpty reports. All
 * operations other than the constructors and fromCorners change this object in place.
 */
public class Rect
{
	public int x;

	public int y;

	public int width;

	public int height;

	public Rect()
	{
		this( 0, 0, 0, 0 );
	}

	public Rect( int x, int y, int w, int h )
	{
		set( x, y, w, h );
	}

	/**
	 * Orders each pair of corners so the size is never negative, e.g. x1 = 10, x2 = 4 gives rx =
	 * 4, rw = 6.
	 */
	public static Rect fromCorners( int x1, int y1, int x2, int y2 )
	{
		int rx, ry, rw, rh;
		if( x2 >= x1 ) { rx = x1; rw = x2 - x1; }
		else { rx = x2; rw = x1 - x2; }
		if( y2 >= y1 ) { ry = y1; rh = y2 - y1; }
		else { ry = y2; rh = y1 - y2; }
		return new Rect( rx, ry, rw, rh );
	}

	public Rect( Rect r )
	{
		this( r.x, r.y, r.width, r.height );
	}

	public void set( int x, int y, int w, int h )
	{
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	public void translate( int dx, int dy )
	{
		x += dx;
		y += dy;
	}

	public boolean contains( int px, int py )
	{
		// Bounds are inclusive on every side: Rect(0, 0, 10, 5) contains (10, 5).
		return px >= x && px <= x + width && py >= y && py <= y + height;
	}

	public boolean intersects( Rect other )
	{
		return GameUtil.rectsIntersect( x, y, width, height, other.x, other.y, other.width, other.height );
	}

	public Rect intersection( Rect other )
	{
		int ix1 = Math.max( x, other.x );
		int iy1 = Math.max( y, other.y );
		int ix2 = Math.min( x + width, other.x + other.width );
		int iy2 = Math.min( y + height, other.y + other.height );
		// Size can go negative: (0,0,10,10) and (20,0,5,5) give ix1 = 20, ix2 = 10, width -10.
		// Rectangles that only touch give width 0.
		return new Rect( ix1, iy1, ix2 - ix1, iy2 - iy1 );
	}

	// Applies one of eight mirror/rotate operations (0-7); other values leave the rectangle unchanged.
	public void transform( int op )
	{
		// Cases 1 to 3 mirror across the x and/or y axis, and cases 4 to 7 also swap axes, so
		// width and height trade places. For example, op 2 on (3, 0, 4, 2) gives nx = -(4 + 3) =
		// -7, so span 3..7 becomes -7..-3.
		int nx = x, ny = y, nw = width, nh = height;
		switch( op )
		{
			case 0:
				nx = x; ny = y; nw = width; nh = height;
				break;
			case 1:
				nx = x; ny = -(height + y); nw = width; nh = height;
				break;
			case 2:
				nx = -(width + x); ny = y; nw = width; nh = height;
				break;
			case 3:
				nx = -(width + x); ny = -(height + y); nw = width; nh = height;
				break;
			case 4:
				nx = y; ny = x; nw = height; nh = width;
				break;
			case 5:
				nx = -(height + y); ny = x; nw = height; nh = width;
				break;
			case 6:
				nx = y; ny = -(width + x); nw = height; nh = width;
				break;
			case 7:
				nx = -(height + y); ny = -(width + x); nw = height; nh = width;
				break;
		}
		set( nx, ny, nw, nh );
	}

	public boolean isEmpty()
	{
		// A zero width or height counts as not empty, so touching rectangles still yield a
		// non-empty intersection.
		return width < 0 || height < 0;
	}

	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( obj == null )
		{
			return false;
		}
		if( getClass() != obj.getClass() )
		{
			return false;
		}
		Rect other = ( Rect )obj;
		return x == other.x && y == other.y && width == other.width && height == other.height;
	}

	public int centerX()
	{
		// The shift halves with rounding toward negative infinity: width 5 gives x + 2, width -5
		// gives x - 3.
		return x + ( width >> 1 );
	}

	public int centerY()
	{
		return y + ( height >> 1 );
	}

	public Rect topEdge()
	{
		// The four edge rectangles have zero thickness and lie on the bounds, which contains
		// treats as inside.
		return new Rect( x, y, width, 0 );
	}

	public Rect bottomEdge()
	{
		return new Rect( x, y + height, width, 0 );
	}

	public Rect leftEdge()
	{
		return new Rect( x, y, 0, height );
	}

	public Rect rightEdge()
	{
		return new Rect( x + width, y, 0, height );
	}

	public Rect aboveStrip()
	{
		// The strips sit one unit past each bound, just outside what contains accepts.
		return new Rect( x, y - 1, width, 0 );
	}

	public Rect belowStrip()
	{
		return new Rect( x, y + height + 1, width, 0 );
	}

	public Rect leftStrip()
	{
		return new Rect( x - 1, y, 0, height );
	}

	public Rect rightStrip()
	{
		return new Rect( x + width + 1, y, 0, height );
	}
}
