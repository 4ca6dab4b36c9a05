/*
 * Loads a table of monster types once through readTable, then one monster's placement and
 * behaviour through readState. readState copies that type's row from the shared static params and
 * tileIds arrays, so readTable must run first. updateByMode then builds the hitbox and detection
 * boxes for mode 1 or mode 2, and update drives each tick through moveAndAttack or moveAndCheck.
 * In mode 1 the phase field switches between a walking step (attackCheck) and a choice of response
 * to the player (seekTarget): a timed close hit, a projectile, a jump or a pause. Hits on the
 * player go through pushHit, and a monster whose value runs out plays a death action that hides
 * it, sets a linked prop's frame and rolls a weighted drop.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Monster extends Actor {
    /**
     * Per type, indexed by type id minus 1: the animation ids used by patrolAct and chaseAct, each
     * stored one less than its value in the stream.
     */
    private static byte[][] tileIds;
    /**
     * Per type, indexed by type id minus 1: ten values in the layout noted in readTable, which
     * readState copies into instance fields.
     */
    private static short[][] params;
    private byte typeId;
    private byte attackType;
    private byte mode;
    private byte hitPush;
    private short spawnColumn;
    private short spawnRow;
    private byte startFacing;
    private boolean leftAlert;
    private boolean rightAlert;
    private boolean fleeing;
    private byte rangeNear;
    private byte walkSpeed;
    private byte rangeFar;
    private short attackBehind;
    private short attackAhead;
    private short areaAbove;
    private short areaBelow;
    private short rightAreaWidth;
    private short leftWaitTime;
    private byte hitDamage;
    private short leftAreaWidth;
    private short rightWaitTime;
    private byte shotId;
    private byte shotSpeed;
    private byte shotDamage;
    private byte shotRange;
    private byte propType;
    private byte propIndex;
    private byte propFrame;
    private byte dropCount;
    private byte effectFrame;
    private byte shotFrame;
    /**
     * Mode 1 sub-state: 1 runs attackCheck and 2 runs seekTarget, which sets it back to 1 once the
     * player leaves the attack area.
     */
    private byte phase;
    private byte[] dropIds;
    private byte[] dropAmounts;
    private byte[] dropWeights;
    /**
     * Read in tiles; initPatrol multiplies it by the tile width, so from then on it holds pixels.
     */
    private short patrolRange;
    /**
     * Walk limits, patrolRange on either side of the x where updateRange last ran.
     */
    private short minX;
    private short maxX;
    /**
     * The y at the last updateRange; seekTarget recentres the limits when the monster's y no
     * longer matches it.
     */
    private short startY;
    private short frameWidth;
    private short frameHeight;
    private short projectileDx;
    private short projectileDy;
    private byte[] frameTiles;
    /**
     * Cool-downs counted in updates: 0 means ready, the start methods reload them, and the tick
     * methods lower them by one, stopping at 0.
     */
    private short leftWait;
    private short rightWait;
    /**
     * Detection boxes relative to the monster's origin, passed through shiftedBounds before each
     * overlap test.
     */
    private Rect attackArea;
    private Rect leftArea;
    private Rect rightArea;

    /**
     * Rows are placed by each record's type id rather than by read order, so the ids must fall
     * between 1 and the count or the array index fails.
     */
    public static void readTable(DataInputStream dataInputStream) throws IOException {
        byte typeCount;
        typeCount = dataInputStream.readByte();
        params = new short[typeCount][];
        tileIds = new byte[typeCount][];
        for (int typeIndex = 0; typeIndex < typeCount; typeIndex++) {
            byte typeId;
            int row;
            byte attackType;
            byte mode;
            byte animCount;
            typeId = dataInputStream.readByte();
            attackType = dataInputStream.readByte();
            mode = dataInputStream.readByte();
            // Type ids are 1-based in the stream; for example id 3 fills row 2.
            row = typeId - 1;
            animCount = dataInputStream.readByte();
            tileIds[row] = new byte[animCount];
            for (int animIndex = 0; animIndex < animCount; animIndex++) {
                // A stream value of 1 is stored as 0.
                tileIds[row][animIndex] = (byte) (dataInputStream.readByte() - 1);
            }
            // Row layout: 0 type id, 1 attack type, 2 mode, 3 and 4 frame numbers, 5..8 frame size
            // and projectile offset, 9 hit push.
            params[row] = new short[10];
            params[row][0] = typeId;
            params[row][1] = attackType;
            params[row][2] = mode;
            params[row][3] = dataInputStream.readByte();
            params[row][4] = dataInputStream.readByte();
            params[row][5] = dataInputStream.readShort();
            params[row][6] = dataInputStream.readShort();
            params[row][7] = dataInputStream.readShort();
            params[row][8] = dataInputStream.readShort();
            params[row][9] = dataInputStream.readByte();
        }
    }

    /**
     * The order of reads here is the stream layout, so moving one read shifts every later value.
     * The type row supplies attack type, mode, frame numbers, frame size, projectile offset, hit
     * push and animation ids.
     */
    public void readState(DataInputStream dataInputStream) throws IOException {
        int row;
        kind = dataInputStream.readByte();
        typeId = dataInputStream.readByte();
        row = typeId - 1;
        attackType = (byte) params[row][1];
        mode = (byte) params[row][2];
        // Frame numbers are 1-based in the table; a stored 3 gives effectFrame 2, which
        // applyEffect compares with sprite.getCurrentFrame().
        effectFrame = (byte) (((byte) params[row][3]) - 1);
        shotFrame = (byte) (((byte) params[row][4]) - 1);
        frameWidth = params[row][5];
        frameHeight = params[row][6];
        projectileDx = params[row][7];
        projectileDy = params[row][8];
        hitPush = (byte) params[row][9];
        // Assigns the type's array itself, so every monster of one type reads the same animation
        // ids.
        frameTiles = tileIds[row];
        leftAlert = dataInputStream.readBoolean();
        rightAlert = dataInputStream.readBoolean();
        fleeing = dataInputStream.readBoolean();
        rangeNear = dataInputStream.readByte();
        walkSpeed = dataInputStream.readByte();
        rangeFar = dataInputStream.readByte();
        attackBehind = dataInputStream.readShort();
        attackAhead = dataInputStream.readShort();
        areaAbove = dataInputStream.readShort();
        areaBelow = dataInputStream.readShort();
        rightAreaWidth = dataInputStream.readShort();
        leftWaitTime = dataInputStream.readShort();
        hitDamage = dataInputStream.readByte();
        leftAreaWidth = dataInputStream.readShort();
        rightWaitTime = dataInputStream.readShort();
        shotId = dataInputStream.readByte();
        shotSpeed = dataInputStream.readByte();
        shotDamage = dataInputStream.readByte();
        shotRange = dataInputStream.readByte();
        propType = dataInputStream.readByte();
        propIndex = dataInputStream.readByte();
        propFrame = dataInputStream.readByte();
        // Three parallel arrays with one entry per drop slot: id, amount and percent weight.
        dropCount = dataInputStream.readByte();
        dropIds = new byte[dropCount];
        dropAmounts = new byte[dropCount];
        dropWeights = new byte[dropCount];
        for (int dropIndex = 0; dropIndex < dropCount; dropIndex++) {
            dropIds[dropIndex] = dataInputStream.readByte();
            dropAmounts[dropIndex] = dataInputStream.readByte();
            dropWeights[dropIndex] = dataInputStream.readByte();
        }
        // Read as a byte but kept in a short, because initPatrol multiplies it by the tile width.
        patrolRange = dataInputStream.readByte();
        // maxValue is both the starting value set in initPatrol and initChase and the damage
        // animateFrame applies.
        super.maxValue = dataInputStream.readByte();
        spawnColumn = dataInputStream.readShort();
        spawnRow = dataInputStream.readShort();
        startFacing = dataInputStream.readByte();
    }

    /**
     * Runs the one-time setup for the type's mode; a mode other than 1 or 2 gets no setup.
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
        return attackType;
    }

    protected void applyDirection(byte direction, byte state) {
        switch (mode) {
            case 1:
                patrolAct(direction, state);
                break;
            case 2:
                chaseAct(direction, state);
                break;
        }
    }

    /**
     * Nothing ticks while the monster is hidden or frozen.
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
        // The changed flag is cleared before the mode step, so the sprite cursor advances only on
        // ticks where that step left it clear.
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
     * Direction d selects frameTiles[d - 1] for d from 1 to 8, so the type needs at least d
     * animation ids or the index fails.
     */
    protected void patrolAct(byte direction, byte state) {
        switch (direction) {
            case 1:
                sprite.setAnimation(frameTiles[0]);
                break;
            case 2:
                sprite.setAnimation(frameTiles[1]);
                break;
            case 3:
                sprite.setAnimation(frameTiles[2]);
                break;
            case 4:
                sprite.setAnimation(frameTiles[3]);
                break;
            case 5:
                sprite.setAnimation(frameTiles[4]);
                break;
            case 6:
                sprite.setAnimation(frameTiles[5]);
                break;
            case 7:
                sprite.setAnimation(frameTiles[6]);
                break;
            case 8:
                sprite.setAnimation(frameTiles[7]);
                break;
        }
        setAlternatePose(state);
    }

    /**
     * Action 5 is started by setFrame when damage leaves value above 0, 6 is the death, 7 the
     * timed close hit and 8 the projectile.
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
        // spawnPoints can hide the monster on this same tick, and then the movement and contact
        // steps are skipped.
        if (!isHidden()) {
            switch (getMoveMode()) {
                case 1:
                    onLanded();
                    break;
                case 2:
                    rangedAttack();
                    break;
            }
            // Contact, fall check and cool-down ticks run only while alive, so the waits stop
            // counting after death.
            if (isAlive()) {
                tryHit();
                animateFrame();
                tickLeftWait();
                tickRightWait();
            }
        }
    }

    /**
     * Contact damage uses the shared GameCanvas2 offsets, not this type's hitDamage and hitPush.
     */
    private void tryHit() {
        Fighter player = GameCanvas2.getInstance().player;
        if (player.canFlip() && overlaps(player)) {
            pushHit(GameCanvas2.hitOffsetX, GameCanvas2.hitOffsetY);
        }
    }

    /**
     * Runs in phase 2 while action is 1 or 2. With the player in the attack area the monster faces
     * them and tries the leftAlert close hit first, then the rightAlert projectile; if neither
     * starts, rangeNear above 0 with no matched box calls meleeStrike, and anything else pauses in
     * action 1.
     */
    private void seekTarget() {
        switch (getAction()) {
            case 1:
            case 2:
                if (attackAreaHit()) {
                    faceTowards(GameCanvas2.getInstance().player);
                    int skipRanged = 0;
                    int skipMelee = 0;
                    // Because of the else-if, a player inside rightArea with leftAlert set never
                    // reaches the projectile check, even while leftWait is still counting.
                    if (leftAlert && rightAreaHit()) {
                        skipRanged = 1;
                        if (leftReady()) {
                            startLeftWait();
                            return;
                        }
                    } else if (rightAlert && leftAreaHit()) {
                        skipMelee = 1;
                        if (rightReady()) {
                            startRightWait();
                            return;
                        }
                    }
                    // Example: leftAlert set, player in rightArea, leftWait 12: skipRanged is 1,
                    // so the monster pauses in action 1 rather than moving.
                    if (skipRanged == 0 && skipMelee == 0 && rangeNear > 0) {
                        meleeStrike();
                        break;
                    } else {
                        startAction((byte) 1);
                        break;
                    }
                } else {
                    // If the monster's y changed since the limits were set, they are recentred on
                    // its current x before returning to phase 1.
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
        // Example: on a map 480 high, a bounds y of 464 or more triggers it, and it triggers again
        // on every update the monster stays there.
        if (getBounds().y + 16 >= Actor.map.getHeight()) {
            setFrame(super.maxValue);
        }
    }

    /**
     * Phase 1 step: idle (action 1) turns a walker around once enough frame ticks pass, walking
     * (action 2) steps toward the facing and returns to idle at a limit or when the move helpers
     * report true.
     */
    private void attackCheck() {
        byte action = getAction();
        byte facing = getFacing();
        boolean moving = true;
        switch (action) {
            case 1:
                // Example: a sprite with 4 rows waits until getFrameTick reaches 12 before calling
                // setDirection with action 2 and the mirrored facing.
                if (walkSpeed > 0 && getFrameTick() >= sprite.getRowCount() * 3) {
                    setDirection((byte) 2, Actor.mirrorDir(facing));
                }
                break;
            case 2:
                if (walkSpeed > 0) {
                    int step = Actor.directionalAbs(walkSpeed, facing);
                    // Facing 2 stops at maxX or beyond and facing 1 at minX or below.
                    if ((facing == 2 && getX() >= maxX) || (facing == 1 && getX() <= minX)) {
                        startAction((byte) 1);
                    } else if (canShiftBy(step)) {
                        startAction((byte) 1);
                    } else {
                        if (tryMoveHorizontal(step)) {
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
        // Only while idle or walking can a player in the attack area who also passes checkRect on
        // both bodies' left and top values move the monster to phase 2.
        if (moving) {
            Actor player = GameCanvas2.getInstance().player;
            boolean inRange = attackAreaHit();
            boolean sameColumn = Actor.checkRect(getBodyLeft(), getBodyTop(), player.getBodyLeft(), player.getBodyTop());
            if (inRange && sameColumn) {
                phase = 2;
            }
        }
    }

    /**
     * Lowers value, then starts action 5 if any is left, else action 6, the death that spawnPoints
     * handles. Example: value 3 and damage 5 leave nothing above 0, so action 6.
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
     * The boxes need the frame size and area fields from readState, and updateRange must follow
     * snapToTile and the tile conversion. Example: patrolRange 3 with 16-pixel tiles at x 100
     * gives limits 52 and 148.
     */
    private void initPatrol() {
        super.value = super.maxValue;
        setupHitbox();
        setupAttackArea();
        setupRightArea();
        setupLeftArea();
        setDirection((byte) 1, startFacing);
        snapToTile(spawnColumn, spawnRow);
        patrolRange *= Actor.map.getTileWidth();
        updateRange();
        phase = 1;
        setState((byte) 1);
    }

    private void updateRange() {
        if (GameCanvas2.isTampered2()) {
            return;
        }
        // Recentres the walk limits on the current x and records the current y.
        minX = (short) (getX() - patrolRange);
        maxX = (short) (getX() + patrolRange);
        startY = getY();
    }

    private void setupHitbox() {
        // Centred on the origin horizontally and ending at it vertically; a 24 by 32 frame gives x
        // -12, y -32, width 24, height 31.
        body.setRect(-(frameWidth >> 1), -frameHeight, frameWidth, frameHeight - 1);
    }

    private void setupAttackArea() {
        // Spans from attackBehind behind the origin to attackAhead past it. For example, 20 and 40
        // give x from -20 to 40.
        attackArea = new Rect(-attackBehind, -areaAbove, attackBehind + attackAhead, areaAbove + areaBelow);
    }

    /**
     * Only the negative side, leftAreaWidth wide; the chase setup never builds this box, and only the
     * mode 1 path reads it.
     */
    private void setupLeftArea() {
        leftArea = new Rect(-leftAreaWidth, -areaAbove, leftAreaWidth, areaAbove + areaBelow);
    }

    /**
     * Only the negative side, rightAreaWidth wide, at the same height as the attack area.
     */
    private void setupRightArea() {
        rightArea = new Rect(-rightAreaWidth, -areaAbove, rightAreaWidth, areaAbove + areaBelow);
    }

    /**
     * Only this test requires the player to be alive; seekTarget calls the other two area tests
     * only after this one passes.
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
     * Reloads the wait from leftWaitTime. The wait counts down once per update while this monster
     * has a value.
     */
    private void startLeftWait() {
        leftWait = leftWaitTime;
        startAction((byte) 7);
    }

    /**
     * The hit lands only while the animation sits on effectFrame and track 0 overlaps the player's
     * position.
     */
    private void applyEffect(byte state) {
        if (sprite.getCurrentFrame() == effectFrame) {
            Fighter player = GameCanvas2.getInstance().player;
            if (player.canFlip() && sprite.createSprite(0).intersects(player.getHurtbox())) {
                // Uses this type's hitDamage and hitPush, unlike the contact hit in tryHit.
                pushHit(hitDamage, hitPush);
            }
        }
        // The action ends only when the animation finishes, so the hit applies on each update the
        // frame stays on effectFrame and the player can be hit.
        if (sprite.isFinished()) {
            startAction(state);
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
     * Reloads the wait from rightWaitTime and enters the projectile state.
     */
    private void startRightWait() {
        rightWait = rightWaitTime;
        startAction((byte) 8);
    }

    /**
     * Spawns once the animation reaches shotFrame and returns to the given state when it finishes.
     */
    private void tryProjectile(byte state) {
        if (sprite.getCurrentFrame() == shotFrame) {
            byte facing = getFacing();
            int spawnX = getX();
            // Facing 1 adds projectileDx and any other facing subtracts it; x 200 with
            // projectileDx 10 gives 210 or 190.
            spawnX += facing == 1 ? projectileDx : -projectileDx;
            int spawnY = getY() + projectileDy;
            GameCanvas2.getInstance().addShot(shotId, spawnX, spawnY, facing, shotSpeed, shotDamage, shotRange);
        }
        if (sprite.isFinished()) {
            startAction(state);
        }
    }

    /**
     * Moves rangeNear toward the facing; where canShiftBy accepts the move, a fleeing monster
     * jumps with rangeNear and rangeFar into action 3, and otherwise the result of
     * tryMoveHorizontal picks action 1 or 2.
     */
    private void meleeStrike() {
        byte facing = getFacing();
        int travel = Actor.directionalAbs(rangeNear, facing);
        if (canShiftBy(travel)) {
            if (fleeing) {
                jump(rangeNear, rangeFar);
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
     * Death action: plays a sound on frame 4 and, once the animation ends, hides the monster, sets
     * the linked prop's frame and rolls the drop; being hidden keeps update from running it again.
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

    // Picks a drop by a weighted roll over dropWeights (percent, 1..100).
    private void pickPoint() {
        if (dropCount > 0) {
            // Example: weights 30 and 50 with a roll of 45: cumulative 30 fails and 80 succeeds,
            // so slot 1 is chosen; a roll above 80 selects nothing and no drop appears.
            int roll = GameUtil.randomRange(1, 101);
            int selected = -1;
            int cumulative = 0;
            for (int slot = 0; slot < dropCount; slot++) {
                cumulative += dropWeights[slot];
                if (roll <= cumulative) {
                    selected = slot;
                    break;
                }
            }
            // A drop id of 0 or less also means no drop; the marker appears half the frame height
            // above the origin.
            if (selected != -1 && dropIds[selected] > 0) {
                GameCanvas2.getInstance().addMarker(dropIds[selected], dropAmounts[selected], getX(), getY() - (frameHeight >> 1), getFacing()).setTravelState(0, 12);
            }
        }
    }

    private void spawnEffect() {
        // A propType or propIndex of 0 or less means no linked prop, and a prop that findProp does
        // not return is ignored.
        if (propType > 0 && propIndex > 0) {
            SpriteActor effector = GameCanvas2.getInstance().findProp(propType, propIndex);
            if (effector != null) {
                effector.setFrameIndex(propFrame);
            }
        }
    }

    public boolean canFlip() {
        // True only while alive; the same check on the player gates the contact and effect hits in
        // this class.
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

    protected void onLanded() {
        if (GameCanvas2.isTampered0()) {
            return;
        }
        // When not already grounded, it lands, and moves to action 4 only out of actions 5 or 6,
        // as canTurnTo allows.
        if (isGrounded()) {
            return;
        }
        landOnGround();
        if (canTurnTo(getAction())) {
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
     * Unlike initPatrol it builds no leftArea, patrol limits or phase; the mode 2 methods read
     * none of these.
     */
    private void initChase() {
        super.value = super.maxValue;
        setupHitbox();
        setupAttackArea();
        setupRightArea();
        setDirection((byte) 1, startFacing);
        snapToTile(spawnColumn, spawnRow);
    }

    private void chaseAct(byte direction, byte state) {
        if (GameCanvas2.isTampered0()) {
            return;
        }
        // Mode 2 uses three animations: directions 1, 2 and 6 map to frameTiles 0, 1 and 2, and
        // other directions keep the current one.
        switch (direction) {
            case 1:
                sprite.setAnimation(frameTiles[0]);
                break;
            case 2:
                sprite.setAnimation(frameTiles[1]);
                break;
            case 6:
                sprite.setAnimation(frameTiles[2]);
                break;
        }
        setAlternatePose(state);
    }

    /**
     * Action 1 waits for the player to enter the attack area, action 2 homes in, and action 6
     * plays the death.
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

    private void tryChaseHit() {
        Actor player = GameCanvas2.getInstance().player;
        if (player.isAlive()) {
            faceTowards(player);
            aimAtTarget();
            if (overlaps(player)) {
                pushHit(hitDamage, hitPush);
                // Zeroing the value right after the hit sends the monster into its own death
                // action.
                setValue(0);
                startAction((byte) 6);
            }
        }
    }

    /**
     * Records this monster as the attacker, passes frame to the player's setFrame as damage, and
     * gives nudgeDir this monster's facing, push and GameCanvas2.knockbackPower.
     */
    private void pushHit(byte frame, byte push) {
        byte facing = getFacing();
        Fighter player = GameCanvas2.getInstance().player;
        player.setLastAttacker(this);
        player.setFrame(frame);
        player.nudgeDir(facing, push, GameCanvas2.knockbackPower);
    }

    private void aimAtTarget() {
        Actor player = GameCanvas2.getInstance().player;
        // Moves from this body's left and top values toward the player's, with rangeNear as the
        // last argument to projectVector, so rangeNear is the step size in mode 2.
        Point delta = Actor.projectVector(getBodyLeft(), getBodyTop(), player.getBodyLeft(), player.getBodyTop(), rangeNear);
        move(delta.x, delta.y);
    }
}
