import javax.microedition.lcdui.Image;

/**
 * A short sprite effect (pickup sparkle, hit, boss hazards and markers) placed at a point or
 * attached to an actor. It plays its animation once, or repeatCount times (-1 for ever), and
 * then hides, which removes it from its list.
 */
public class CharacterSprite extends Actor {

    /** Effect type to loaded sprite slot: 0 eatProp, 1 eatCoin, 2 explode, 3 smoke, 4 lightning, 5 hint, 6 bossAttack. */
    private static final int[] SLOTS = {-1, 0, 0, 0, 3, 2, 3, 1, 4, 5, 6};

    private static Image[] images;
    private static SpriteDataReader[] readers;

    private byte type;
    private Actor parent;
    private int repeatCount = 1;
    private int offset;

    public static void setSprites(Image[] img, SpriteDataReader[] data) {
        images = img;
        readers = data;
    }

    public static void releaseAll() {
        images = null;
        readers = null;
    }

    public static CharacterSprite create(byte type, byte facing, int x, int y) {
        CharacterSprite s = new CharacterSprite(type, facing);
        s.setPosition(x, y);
        return s;
    }

    public static CharacterSprite createAttached(byte type, byte facing, Actor parent) {
        CharacterSprite s = new CharacterSprite(type, facing);
        s.parent = parent;
        s.follow();
        return s;
    }

    private CharacterSprite(byte type, byte facing) {
        this.type = type;
        int slot = SLOTS[type];
        this.setSprite(images[slot], readers[slot]);
        this.setDirection((byte) 1, facing);
    }

    public byte getType() {
        return this.type;
    }

    public void setRepeatCount(int count) {
        this.repeatCount = count;
    }

    public void setDirection(byte facing) {
        this.setDirectionY(facing);
    }

    /** Moves the effect offset pixels down from where it was placed. */
    public void setOffset(int offset) {
        this.moveY(offset - this.offset);
        this.offset = offset;
    }

    protected void applyDirection(byte action, byte facing) {
        this.sprite.setAnimation(0);
        this.setPose(facing);
    }

    private void follow() {
        this.setPosition(this.parent.getX(), this.parent.getY() + this.offset);
    }

    public void update() {
        if (this.parent != null) {
            this.follow();
        }
        if (this.sprite.isFinished() && this.repeatCount > 0 && --this.repeatCount == 0) {
            this.setHidden(true);
        }
        this.sprite.advanceCursor();
    }
}
