/**
 * A view: a rectangle on the screen (x, y, width, height) that shows the world from a world
 * position. It also serves as the camera that the tile map scrolls to.
 */
public class Positionable {

    private int x;
    private int y;
    private int width;
    private int height;
    private int worldX;
    private int worldY;

    public Positionable(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWorldX() {
        return this.worldX;
    }

    public int getWorldY() {
        return this.worldY;
    }

    /** Moves the view so its top-left shows world point (worldX, worldY). */
    public void setPosition(int worldX, int worldY) {
        this.worldX = worldX;
        this.worldY = worldY;
    }

    /** Jumps to the world point. */
    public void jumpTo(int worldX, int worldY) {
        this.setPosition(worldX, worldY);
    }

    /** Eases a quarter of the way toward the world point, at least one pixel a call. */
    public void follow(int worldX, int worldY) {
        this.setPosition(this.worldX + ease(worldX - this.worldX), this.worldY + ease(worldY - this.worldY));
    }

    private static int ease(int d) {
        return d / 4 != 0 ? d / 4 : (d > 0 ? 1 : d < 0 ? -1 : 0);
    }

    public int toScreenX(int worldX) {
        return worldX - this.worldX + this.x;
    }

    public int toScreenY(int worldY) {
        return worldY - this.worldY + this.y;
    }

    /** The world rectangle the view shows. */
    public Rect bounds() {
        return new Rect(this.worldX, this.worldY, this.width, this.height);
    }
}
