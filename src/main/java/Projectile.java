/**
 * An enemy's shot: it flies speed pixels a frame in its facing, hurts the player it touches by
 * its damage and disappears then, or once it has flown its distance.
 */
public class Projectile extends Actor {

    private byte id;
    private int speed;
    private int damage;
    private int distance;

    public Projectile(byte id) {
        this.id = id;
    }

    public int getSpriteId() {
        return this.id;
    }

    public void launch(int x, int y, byte facing, byte speed, short damage, short distance) {
        this.speed = speed;
        this.damage = damage;
        this.distance = distance;
        this.setPosition(x, y);
        this.setDirection((byte) 1, facing);
        this.body.setRectFrom(this.sprite.tileMap.getBounds(this.sprite.getTileIndex()));
    }

    protected void applyDirection(byte action, byte facing) {
        this.sprite.setAnimation(0);
        this.setPose(facing);
    }

    public void update() {
        this.moveX(directionalAbs(this.speed, this.getFacing()));
        this.distance -= this.speed;
        Fighter player = GameCanvas2.getInstance().player;
        if (player.canFlip() && player.getHurtbox().intersects(this.getBounds())) {
            player.setFrame(this.damage);
            this.setHidden(true);
        } else if (this.distance <= 0) {
            this.setHidden(true);
        }
        this.sprite.advanceCursor();
    }
}
