import java.io.DataInputStream;
import java.io.IOException;

/**
 * Enemy driven by a per-type row in the static tables plus per-instance fields read by readState.
 * Mode 1 uses the patrol logic and mode 2 uses the chase logic; any other mode does nothing in
 * update.
 */
public class Monster extends Actor {
    private static byte[][] tileIds;
    private static short[][] params;
    private byte typeId;
    private byte attackType;
    private byte mode;
    private byte variant;
    private short speed;
    private short delay;
    private byte cooldown;
    private boolean leftAlert;
    private boolean rightAlert;
    private boolean fleeing;
    private byte rangeNear;
    private byte rangeMid;
    private byte rangeFar;
    private short bodyWidth;
    private short bodyHeight;
    private short hitHeight;
    private short hitDepth;
    private short hitHalfWidth;
    private short sightWidth;
    private byte stepsAhead;
    private short reachX;
    private short reachY;
    private byte spriteId;
    private byte spriteHeight;
    private byte spriteWidth;
    private byte spriteFlags;
    private byte effectId;
    private byte effectFrame;
    private byte effectSlot;
    private byte pointCount;
    private byte fireFrame;
    private byte hitFrame;
    private byte phase;
    private byte[] pointTiles;
    private byte[] pointDamage;
    private byte[] pointWeights;
    private short knockback;
    private short minX;
    private short maxX;
    private short startY;
    private short frameWidth;
    private short frameHeight;
    private short projectileDx;
    private short projectileDy;
    private byte[] frameTiles;
    private short leftWait;
    private short rightWait;
    private Rect attackArea;
    private Rect leftArea;
    private Rect rightArea;

    /**
     * Loads the type table shared by every Monster. This must run before any readState, which
     * indexes these arrays by type id.
     */
    public static void readTable(DataInputStream dataInputStream) throws IOException {
        byte table_size_index;
        // The count is a signed byte, so a table holds at most 127 types.
        table_size_index = (byte) dataInputStream.readByte();
        params = new short[table_size_index][];
        tileIds = new byte[table_size_index][];
        for (int entry_index = 0; entry_index < table_size_index; entry_index = (byte) (entry_index + 1)) {
            byte type_id_index;
            int entry_index2;
            byte value_a_index;
            byte value_b_index;
            byte anim_count_index;
            type_id_index = (byte) dataInputStream.readByte();
            value_a_index = (byte) dataInputStream.readByte();
            value_b_index = (byte) dataInputStream.readByte();
            // Rows are stored by type id, not by read order. Type ids must be 1..count, and a
            // repeated id overwrites the earlier row.
            entry_index2 = type_id_index - 1;
            anim_count_index = (byte) dataInputStream.readByte();
            tileIds[entry_index2] = new byte[anim_count_index];
            for (int frame_index = 0; frame_index < anim_count_index; frame_index = (byte) (frame_index + 1)) {
                // Tile ids are 1-based in the stream and stored 0-based.
                tileIds[entry_index2][frame_index] = (byte) (((byte) dataInputStream.readByte()) - 1);
            }
            // Row layout: 0 type id, 1 attack type, 2 mode, 3 and 4 frame numbers, 5..8 frame size
            // and projectile offset, 9 variant.
            params[entry_index2] = new short[10];
            params[entry_index2][0] = (short) type_id_index;
            params[entry_index2][1] = value_a_index;
            params[entry_index2][2] = value_b_index;
            // Read as signed bytes; readState converts them to 0-based frame indices.
            params[entry_index2][3] = (short) ((byte) dataInputStream.readByte());
            params[entry_index2][4] = (short) ((byte) dataInputStream.readByte());
            params[entry_index2][5] = dataInputStream.readShort();
            params[entry_index2][6] = dataInputStream.readShort();
            params[entry_index2][7] = dataInputStream.readShort();
            params[entry_index2][8] = dataInputStream.readShort();
            params[entry_index2][9] = (short) ((byte) dataInputStream.readByte());
        }
    }

    /**
     * The field order here is the stream format, so reordering these reads breaks every saved
     * record.
     */
    public void readState(DataInputStream dataInputStream) throws IOException {
        int param_row;
        kind = (byte) dataInputStream.readByte();
        typeId = (byte) dataInputStream.readByte();
        // typeId is 1-based and must name a row that readTable loaded.
        param_row = typeId - 1;
        attackType = (byte) params[param_row][1];
        mode = (byte) params[param_row][2];
        // Frame numbers are 1-based in the table, so a 0 there becomes -1.
        fireFrame = (byte) (((byte) params[param_row][3]) - 1);
        hitFrame = (byte) (((byte) params[param_row][4]) - 1);
        frameWidth = (short) params[param_row][5];
        frameHeight = (short) params[param_row][6];
        projectileDx = (short) params[param_row][7];
        projectileDy = (short) params[param_row][8];
        variant = (byte) params[param_row][9];
        // This holds a reference to the table's array, so every monster of one type shares it.
        frameTiles = tileIds[param_row];
        leftAlert = (boolean) dataInputStream.readBoolean();
        rightAlert = (boolean) dataInputStream.readBoolean();
        fleeing = (boolean) dataInputStream.readBoolean();
        rangeNear = (byte) dataInputStream.readByte();
        rangeMid = (byte) dataInputStream.readByte();
        rangeFar = (byte) dataInputStream.readByte();
        bodyWidth = (short) dataInputStream.readShort();
        bodyHeight = (short) dataInputStream.readShort();
        hitHeight = (short) dataInputStream.readShort();
        hitDepth = (short) dataInputStream.readShort();
        hitHalfWidth = (short) dataInputStream.readShort();
        sightWidth = (short) dataInputStream.readShort();
        stepsAhead = (byte) dataInputStream.readByte();
        reachX = (short) dataInputStream.readShort();
        reachY = (short) dataInputStream.readShort();
        spriteId = (byte) dataInputStream.readByte();
        spriteHeight = (byte) dataInputStream.readByte();
        spriteWidth = (byte) dataInputStream.readByte();
        spriteFlags = (byte) dataInputStream.readByte();
        effectId = (byte) dataInputStream.readByte();
        effectFrame = (byte) dataInputStream.readByte();
        effectSlot = (byte) dataInputStream.readByte();
        // Must be 0..127. The three arrays are parallel and indexed by drop slot.
        pointCount = (byte) dataInputStream.readByte();
        pointTiles = new byte[pointCount];
        pointDamage = new byte[pointCount];
        pointWeights = new byte[pointCount];
        for (int point_index = 0; point_index < pointCount; point_index = (byte) (point_index + 1)) {
            pointTiles[point_index] = (byte) dataInputStream.readByte();
            pointDamage[point_index] = (byte) dataInputStream.readByte();
            pointWeights[point_index] = (byte) dataInputStream.readByte();
        }
        // Read in tiles; initPatrol scales it to map units.
        knockback = (short) ((byte) dataInputStream.readByte());
        super.maxValue = (byte) dataInputStream.readByte();
        speed = (short) dataInputStream.readShort();
        delay = (short) dataInputStream.readShort();
        cooldown = (byte) dataInputStream.readByte();
    }

    /**
     * Call after readState, because the boxes and patrol range are built from the fields it reads.
     */
    public void updateByMode() {
        switch (mode) {
            case 1:
                initPatrol();
                break;
            case 2:
                initChase();
                break;
        }
    }

    public byte getAttackType() {
        return (byte) attackType;
    }

    /**
     * Mode 1 takes directions 1..8 and mode 2 takes directions 1, 2 and 6.
     */
    protected void applyDirection(byte direction, byte state) {
        switch (mode) {
            case 1:
                fireFrame((byte) direction, (byte) state);
                break;
            case 2:
                chaseAct((byte) direction, (byte) state);
                break;
        }
    }

    /**
     * Nothing ticks while a dialog is open, after death, or while getFootHeight reports true.
     */
    public void update() {
        if (GameCanvas2.isTampered0()) {
            return;
        }
        if (isHidden()) {
            return;
        }
        if (isFrozen()) {
            return;
        }
        tick();
        setChanged(false);
        switch (mode) {
            case 1:
                moveAndAttack();
                break;
            case 2:
                moveAndCheck();
                break;
        }
        if (!isChanged()) {
            sprite.advanceCursor();
        }
    }

    /**
     * Direction n plays frameTiles[n-1], so the type needs at least as many tiles as the highest
     * direction used. Other directions play nothing but still queue the next state.
     */
    protected void fireFrame(byte direction, byte state) {
        switch (direction) {
            case 1:
                sprite.setAnimation((byte) frameTiles[0]);
                break;
            case 2:
                sprite.setAnimation((byte) frameTiles[1]);
                break;
            case 3:
                sprite.setAnimation((byte) frameTiles[2]);
                break;
            case 4:
                sprite.setAnimation((byte) frameTiles[3]);
                break;
            case 5:
                sprite.setAnimation((byte) frameTiles[4]);
                break;
            case 6:
                sprite.setAnimation((byte) frameTiles[5]);
                break;
            case 7:
                sprite.setAnimation((byte) frameTiles[6]);
                break;
            case 8:
                sprite.setAnimation((byte) frameTiles[7]);
                break;
        }
        setAlternatePose((byte) state);
    }

    /**
     * States 1 and 2 split on phase: phase 1 patrols and phase 2 engages. 5 is the hurt reaction,
     * 6 the drop-and-hide sequence, 7 the area effect, 8 the projectile.
     */
    private void moveAndAttack() {
        switch (getAction()) {
            case 1:
            case 2:
                switch (phase) {
                    case 1:
                        attackCheck();
                        break;
                    case 2:
                        seekTarget();
                        break;
                }
                break;
            case 5:
                scheduleAction((byte) 1, (byte) 6);
                break;
            case 6:
                spawnPoints();
                break;
            case 7:
                applyEffect((byte) 1);
                break;
            case 8:
                tryProjectile((byte) 1);
                break;
        }
        // The weapon handlers and timers run after the state step, and only while not dead.
        if (!isHidden()) {
            switch (getMoveMode()) {
                case 1:
                    onLanded();
                    break;
                case 2:
                    rangedAttack();
                    break;
            }
            if (isAlive()) {
                tryHit();
                animateFrame();
                tickLeftWait();
                tickRightWait();
            }
        }
    }

    /**
     * Contact damage uses the shared GameCanvas2 offsets, not this type's stepsAhead and variant.
     */
    private void tryHit() {
        Fighter player = GameCanvas2.getInstance().player;
        if (player.canFlip() && overlaps(player)) {
            pushHit(GameCanvas2.hitOffsetX, GameCanvas2.hitOffsetY);
        }
    }

    /**
     * Phase 2 step. While the player stays in the attack area, pick an alert attack, melee, or
     * state 1; once the player leaves, return to phase 1.
     */
    private void seekTarget() {
        switch (getAction()) {
            case 1:
            case 2:
                if (attackAreaHit()) {
                    faceTowards(GameCanvas2.getInstance().player);
                    int skip_ranged = 0;
                    int skip_melee = 0;
                    // An alert side whose area holds the player but whose wait is still running
                    // blocks melee for this tick and falls through to state 1.
                    if (leftAlert && rightAreaHit()) {
                        skip_ranged = 1;
                        if (leftReady()) {
                            startLeftWait();
                            return;
                        }
                    } else if (rightAlert && leftAreaHit()) {
                        skip_melee = 1;
                        if (rightReady()) {
                            startRightWait();
                            return;
                        }
                    }
                    // Melee only runs when neither alert side matched and rangeNear is positive.
                    if (skip_ranged == 0 && skip_melee == 0 && rangeNear > 0) {
                        meleeStrike();
                        break;
                    } else {
                        startAction((byte) 1);
                        break;
                    }
                } else {
                    // The patrol range is re-anchored only if the monster changed height while
                    // engaged.
                    if (getY() != startY) {
                        updateRange();
                    }
                    phase = 1;
                    break;
                }
        }
    }

    /**
     * setFrame applies damage here. Falling to within 16 of the map bottom costs maxValue.
     */
    protected void animateFrame() {
        if (getBounds().y + 16 >= Actor.map.getHeight()) {
            setFrame(super.maxValue);
        }
    }

    /**
     * Phase 1 step. State 1 may turn around, and state 2 walks within minX..maxX. Only from these
     * two states can the player's presence switch to phase 2.
     */
    private void attackCheck() {
        byte facing = getAction();
        byte cardinal = getFacing();
        boolean moving = true;
        switch (facing) {
            case 1:
                // The turn needs energy of at least three per animation frame; for example, 4
                // frames need 12.
                if (rangeMid > 0 && getFrameTick() >= sprite.getRowCount() * 3) {
                    setDirection((byte) 2, (byte) Actor.mirrorDir(cardinal));
                }
                break;
            case 2:
                if (rangeMid > 0) {
                    int approach_speed = Actor.directionalAbs((int) rangeMid, (byte) cardinal);
                    // Direction 2 stops at maxX and direction 1 at minX, so the walk never leaves
                    // the range set by updateRange.
                    if ((cardinal == 2 && getX() >= maxX) || (cardinal == 1 && getX() <= minX)) {
                        startAction((byte) 1);
                    } else if (canShiftBy(approach_speed)) {
                        startAction((byte) 1);
                    } else {
                        if (tryMoveHorizontal(approach_speed)) {
                            startAction((byte) 1);
                        }
                    }
                } else {
                    startAction((byte) 1);
                }
                break;
            default:
                moving = false;
        }
        // Phase 2 needs both an attack-area overlap and a checkRect match on the body corners.
        if (moving) {
            Actor player = GameCanvas2.getInstance().player;
            boolean in_range = attackAreaHit();
            boolean same_column = Actor.checkRect(getBodyLeft(), getBodyTop(), player.getBodyLeft(), player.getBodyTop());
            if (in_range && same_column) {
                phase = 2;
            }
        }
    }

    /**
     * Ignored while a script runs. A hit that leaves the value at exactly 0 counts as lethal and
     * goes to state 6.
     */
    public void setFrame(int damage) {
        if (GameCanvas2.isTampered2()) {
            return;
        }
        decreaseValue(damage);
        if (getValue() > 0) {
            startAction((byte) 5);
        } else {
            startAction((byte) 6);
        }
    }

    /**
     * Builds the hitbox and all three areas from the readState fields, and anchors the patrol
     * range at the current position.
     */
    private void initPatrol() {
        super.value = super.maxValue;
        setupHitbox();
        setupAttackArea();
        setupRightArea();
        setupLeftArea();
        setDirection((byte) 1, (byte) cooldown);
        snapToTile(speed, delay);
        // Scaled in place before updateRange uses it. For example, 3 tiles at tile size 16 gives
        // minX and maxX at x-48 and x+48. A second call without re-reading state would scale it
        // again.
        knockback *= Actor.map.getTileWidth();
        updateRange();
        phase = 1;
        setState((byte) 1);
    }

    /**
     * While a script runs the old range is kept.
     */
    private void updateRange() {
        if (GameCanvas2.isTampered2()) {
            return;
        }
        minX = (short) (getX() - knockback);
        maxX = (short) (getX() + knockback);
        startY = (short) getY();
    }

    private void setupHitbox() {
        // Centred on x and rising from the origin. For example, a 24x32 frame gives (-12, -32, 24,
        // 31).
        body.setRect(-(frameWidth >> 1), -frameHeight, (int) frameWidth, frameHeight - 1);
    }

    private void setupAttackArea() {
        // Spans from bodyWidth behind the origin to bodyHeight past it. For example, 20 and 40
        // give x from -20 to 40.
        attackArea = new Rect((int) (-bodyWidth), (int) (-hitHeight), bodyWidth + bodyHeight, hitHeight + hitDepth);
    }

    /**
     * Only the negative side, reachX wide; the chase setup never builds this box, and only the
     * mode 1 path reads it.
     */
    private void setupLeftArea() {
        leftArea = new Rect((int) (-reachX), (int) (-hitHeight), (int) reachX, hitHeight + hitDepth);
    }

    /**
     * Only the negative side, hitHalfWidth wide, at the same height as the attack area.
     */
    private void setupRightArea() {
        rightArea = new Rect((int) (-hitHalfWidth), (int) (-hitHeight), (int) hitHalfWidth, hitHeight + hitDepth);
    }

    /**
     * A player without a value is never in range. The left and right area checks have no such
     * gate.
     */
    private boolean attackAreaHit() {
        Actor player = GameCanvas2.getInstance().player;
        if (player.isAlive()) {
            return Actor.overlapsBody(player, shiftedBounds(attackArea));
        }
        return false;
    }

    private boolean rightAreaHit() {
        return Actor.overlapsBody(GameCanvas2.getInstance().player, shiftedBounds(rightArea));
    }

    private boolean leftAreaHit() {
        return Actor.overlapsBody(GameCanvas2.getInstance().player, shiftedBounds(leftArea));
    }

    private boolean leftReady() {
        if (leftWait == 0) {
            return true;
        }
        return false;
    }

    private void tickLeftWait() {
        if (leftWait > 0) {
            leftWait = (short) (leftWait - 1);
        }
    }

    /**
     * Reloads the wait from sightWidth. The wait counts down once per update while this monster
     * has a value.
     */
    private void startLeftWait() {
        leftWait = (short) sightWidth;
        startAction((byte) 7);
    }

    /**
     * The hit lands only while the animation sits on fireFrame and track 0 overlaps the player's
     * position.
     */
    private void applyEffect(byte state) {
        if (sprite.getCurrentFrame() == fireFrame) {
            Fighter player = GameCanvas2.getInstance().player;
            if (player.canFlip() && sprite.createSprite(0).intersects(player.getHurtbox())) {
                pushHit((byte) stepsAhead, (byte) variant);
            }
        }
        if (sprite.isFinished()) {
            startAction((byte) state);
        }
    }

    private boolean rightReady() {
        if (rightWait == 0) {
            return true;
        }
        return false;
    }

    private void tickRightWait() {
        if (rightWait > 0) {
            rightWait = (short) (rightWait - 1);
        }
    }

    /**
     * Reloads the wait from reachY and enters the projectile state.
     */
    private void startRightWait() {
        rightWait = (short) reachY;
        startAction((byte) 8);
    }

    /**
     * Spawns once the animation reaches hitFrame and returns to the given state when it finishes.
     */
    private void tryProjectile(byte state) {
        if (sprite.getCurrentFrame() == hitFrame) {
            byte facing = (byte) getFacing();
            int spawn_x = getX();
            // The offset mirrors by facing. For example, x 100 with projectileDx 12 spawns at 112
            // facing 1 and at 88 otherwise.
            spawn_x += facing == 1 ? (int) projectileDx : -projectileDx;
            int spawn_y = getY() + projectileDy;
            GameCanvas2.getInstance().addShot((byte) spriteId, spawn_x, spawn_y, (byte) facing, (byte) spriteHeight, (short) spriteWidth, (short) spriteFlags);
        }
        if (sprite.isFinished()) {
            startAction((byte) state);
        }
    }

    /**
     * The step is rangeNear signed by facing. A fleeing monster that can shift is pushed and
     * enters state 3; a blocked move goes to state 2.
     */
    private void meleeStrike() {
        byte facing = (byte) getFacing();
        int travel = Actor.directionalAbs((int) rangeNear, (byte) facing);
        if (canShiftBy(travel)) {
            if (fleeing) {
                jump((int) rangeNear, (int) rangeFar);
                startAction((byte) 3);
            } else {
                startAction((byte) 1);
            }
        } else if (tryMoveHorizontal(travel)) {
            startAction((byte) 1);
        } else {
            startAction((byte) 2);
        }
    }

    /**
     * The sound plays on animation index 4; the hide, effect and drop happen only when the
     * animation finishes.
     */
    private void spawnPoints() {
        if (sprite.getCurrentFrame() == 4) {
            GameCanvas.getInstance().playSound(GameCanvas.soundSlot7, 1);
        }
        if (sprite.isFinished()) {
            setHidden(true);
            spawnEffect();
            pickPoint();
        }
    }

    // Picks a drop by a weighted roll over pointWeights (percent, 1..100).
    private void pickPoint() {
        // With weights 30 and 20, rolls up to 30 pick slot 0, 31..50 pick slot 1, and higher rolls
        // drop nothing.
        if (pointCount > 0) {
            int roll = GameUtil.randomRange(1, 101);
            int selected_index = -1;
            int cumulative = 0;
            for (int weight_index = 0; weight_index < pointCount; weight_index++) {
                cumulative += pointWeights[weight_index];
                if (roll <= cumulative) {
                    selected_index = weight_index;
                    break;
                }
            }
            // A slot with a tile of 0 or less takes its share of the roll but spawns nothing.
            if (selected_index != -1 && pointTiles[selected_index] > 0) {
                GameCanvas2.getInstance().addMarker((byte) pointTiles[selected_index], (byte) pointDamage[selected_index], (int) getX(), (int) (getY() - (frameHeight >> 1)), (byte) getFacing()).setTravelState(0, 12);
            }
        }
    }

    private void spawnEffect() {
        // Both the id and the frame must be positive. getEffect may return null, and then no slot
        // is set.
        if (effectId > 0 && effectFrame > 0) {
            SpriteActor effector = GameCanvas2.getInstance().findProp((byte) effectId, (int) effectFrame);
            if (effector != null) {
                effector.setFrameIndex(effectSlot);
            }
        }
    }

    public boolean canFlip() {
        if (isAlive()) {
            return true;
        }
        return false;
    }

    private void rangedAttack() {
        setLookahead(GameCanvas2.gravity, 20);
        updateSlide();
        handleLanding((byte) 3, (byte) 4, (byte) 1);
    }

    /**
     * After landing, only the hurt and lethal states (5 and 6) switch to state 4.
     */
    protected void onLanded() {
        if (GameCanvas2.isTampered0()) {
            return;
        }
        if (isGrounded()) {
            return;
        }
        landOnGround();
        if (canTurnTo((byte) getAction())) {
            startAction((byte) 4);
        }
    }

    protected boolean canTurnTo(byte state) {
        if (state == 5 || state == 6) {
            return true;
        }
        return false;
    }

    /**
     * Unlike initPatrol, this builds no left area and sets no patrol range or phase.
     */
    private void initChase() {
        super.value = super.maxValue;
        setupHitbox();
        setupAttackArea();
        setupRightArea();
        setDirection((byte) 1, (byte) cooldown);
        snapToTile(speed, delay);
    }

    /**
     * Uses only the first three tiles, so chase types need at least three.
     */
    private void chaseAct(byte direction, byte state) {
        if (GameCanvas2.isTampered0()) {
            return;
        }
        switch (direction) {
            case 1:
                sprite.setAnimation((byte) frameTiles[0]);
                break;
            case 2:
                sprite.setAnimation((byte) frameTiles[1]);
                break;
            case 6:
                sprite.setAnimation((byte) frameTiles[2]);
                break;
        }
        setAlternatePose((byte) state);
    }

    /**
     * The left wait ticks every update here, with no value check.
     */
    private void moveAndCheck() {
        switch (getAction()) {
            case 1:
                tryRangedHit();
                break;
            case 2:
                tryChaseHit();
                break;
            case 6:
                spawnPoints();
                break;
        }
        tickLeftWait();
    }

    private void tryRangedHit() {
        if (attackAreaHit()) {
            startAction((byte) 2);
        }
    }

    /**
     * Steers toward the player by rangeNear each update. After one hit the chaser enters state 6,
     * which is the drop-and-hide sequence.
     */
    private void tryChaseHit() {
        Actor player = GameCanvas2.getInstance().player;
        if (player.isAlive()) {
            faceTowards(player);
            aimAtTarget();
            if (overlaps(player)) {
                pushHit((byte) stepsAhead, (byte) variant);
                setValue(0);
                startAction((byte) 6);
            }
        }
    }

    private void pushHit(byte frame, byte spawn_id) {
        byte facing = (byte) getFacing();
        Fighter player = GameCanvas2.getInstance().player;
        player.setLastAttacker(this);
        player.setFrame(frame);
        player.nudgeDir(facing, (int) spawn_id, (int) GameCanvas2.knockbackPower);
    }

    /**
     * The move is a vector from this body's corner toward the player's, with rangeNear passed as
     * the length.
     */
    private void aimAtTarget() {
        Actor player = GameCanvas2.getInstance().player;
        Point delta = Actor.projectVector(getBodyLeft(), getBodyTop(), player.getBodyLeft(), player.getBodyTop(), rangeNear);
        move((int) delta.x, (int) delta.y);
    }
}
