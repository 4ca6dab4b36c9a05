/**
 * A mutable x, y pair with public fields. set changes the point in place.
 */
public class Point {
    public int x;
    public int y;

    public Point() { }
    public Point(int x, int y) { 
        this.set(x, y);
    }
    /**
     * Set the point to a certain location.
     * 
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    public void set(int x, int y) { 
        this.x = x;
        this.y = y;
    }
}
