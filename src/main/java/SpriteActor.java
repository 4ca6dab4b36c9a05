import java.io.DataInputStream;
import java.io.IOException;

/**
 * A prop of the level, kept by kind in GameCanvas2's groups D..V. Kinds 1-3 block the way until
 * opened, 4, 5 and 18 carry the player (18 only while ridden), 6-8 are platforms to stand on,
 * 14 is an exit to another level and 16 a save stone that the player uses by attacking it
 * (action 26). Every prop shows animation action - 1 of its sprite, mirrored by its facing.
 * <p>
 * Record in the level file: byte kind, byte index, byte sprite id, short column, short row,
 * byte facing, byte value (a living prop can be used), byte push (1 right, 2 left: carries a
 * stander 10 px a step), short moveX, short moveY (travel a step), short range (steps before
 * turning back), byte target world, byte target level, short spawn x, short spawn y, byte spawn
 * direction.
 */
public class SpriteActor extends Actor {

    private byte index;
    private byte spriteId;
    private short col;
    private short row;
    private byte facing;
    private byte push;
    private short moveX;
    private short moveY;
    private short range;
    private short steps;
    private boolean ridden;
    private boolean touched;
    private byte targetWorld;
    private byte targetLevel;
    private short spawnX;
    private short spawnY;
    private byte spawnDirection;

    public void readFrom(DataInputStream in) throws IOException {
        this.kind = in.readByte();
        this.index = in.readByte();
        this.spriteId = in.readByte();
        this.col = in.readShort();
        this.row = in.readShort();
        this.facing = in.readByte();
        this.maxValue = in.readByte();
        this.value = this.maxValue;
        this.push = in.readByte();
        this.moveX = in.readShort();
        this.moveY = in.readShort();
        this.range = in.readShort();
        this.targetWorld = in.readByte();
        this.targetLevel = in.readByte();
        this.spawnX = in.readShort();
        this.spawnY = in.readShort();
        this.spawnDirection = in.readByte();
    }

    public int getSpriteId() {
        return this.spriteId;
    }

    public byte getIndex() {
        return this.index;
    }

    public byte getPush() {
        return this.push;
    }

    /** Places the prop on its tile; the sprite, when it has one, must be set first. */
    public void prepare() {
        if (this.sprite != null) {
            this.snapToTile(this.col, this.row);
            this.setDirection((byte) 1, this.facing);
            this.body.setRectFrom(this.sprite.tileMap.getBounds(this.sprite.getTileIndex()));
        }
    }

    protected void applyDirection(byte action, byte facing) {
        this.sprite.setAnimation(action - 1);
        this.setPose(facing);
    }

    public void update() {
        if (this.isHidden() || this.sprite == null) {
            return;
        }
        if (this.kind == 4 || this.kind == 5) {
            this.step();
        }
        Fighter player = GameCanvas2.getInstance().player;
        // A stone is touched as the player starts using it (action 26, foot line on its top).
        boolean touching = this.kind == 16 ? player.getAction() == 26 && player.touches(this)
                : player.getBounds().intersects(this.getBounds());
        if (touching && !this.touched && this.kind == 14) {
            GameCanvas2.getInstance().exitLevel(this.index);
        }
        if (touching && !this.touched && this.kind == 16 && this.isAlive()) {
            GameCanvas2.getInstance().openSaveStone(this.index);
        }
        this.touched = touching;
        this.ridden = false;
        this.sprite.advanceCursor();
    }

    /** One step of travel; after range steps the prop turns back. */
    private void step() {
        this.move(this.moveX, this.moveY);
        if (++this.steps >= this.range) {
            this.steps = 0;
            this.moveX = (short) -this.moveX;
            this.moveY = (short) -this.moveY;
        }
    }

    /** The player landed on it. */
    public void onStepped() {
        this.ridden = true;
    }

    /** A lift (kind 18) travels only while it is ridden. */
    public void updateRide() {
        if (this.kind == 18 && this.ridden) {
            this.step();
        }
    }

    /** Shows state n: animation n + 1; an opened blocker no longer blocks. */
    public void setFrameIndex(int n) {
        this.startAction((byte) (n + 1));
        if (this.kind <= 3 && n > 0) {
            this.setHidden(true);
        }
    }

    /** Marks the save stone as the one the player continues from. */
    public void activate() {
        this.startAction((byte) 2);
    }

    public byte getTargetWorld() {
        return this.targetWorld;
    }

    public byte getTargetLevel() {
        return this.targetLevel;
    }

    public short getSpawnX() {
        return this.spawnX;
    }

    public short getSpawnY() {
        return this.spawnY;
    }

    public byte getSpawnDirection() {
        return this.spawnDirection;
    }
}
