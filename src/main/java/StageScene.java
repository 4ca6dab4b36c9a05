/*
 * Drives a boss-style actor through a TurnList of MoveEntry slots. loadStageData fills static
 * tuning shared by every instance, readState sets per-instance spawn data, and resetStage builds
 * the slot graph and enters it. Each update runs runStateMachine: a slot's action is started once,
 * then its poll runs each frame until it returns true, after which the machine follows the slot's
 * next index unless the poll already selected a slot of another action. A tier chosen from
 * remaining value relative to maximum picks the platform layout and the rest duration, and
 * platforms are sprite effects of kinds 9 and 8 added and removed through GameCanvas2.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class StageScene extends Actor {
    /**
     * -1 matches no tier index, so the first selectLevelFrames call always loads frames and
     * duration.
     */
    private byte currentLevelIndex = -1;
    private TurnList stateMachine;

    private static byte spriteWidth;
    private static byte spriteHeight;
    private static byte tier1Ratio;
    private static byte tier2Ratio;
    private static byte tier3Ratio;
    private static short skipCost;
    private static short blockCost;
    private static short specialCost;
    private static byte speed;
    private static byte hitFrame;
    private static byte hitDamage;
    private static byte jumpFrame;
    private static byte jumpStrength;
    private static short counterCost;
    private static byte crouchFrame = 25;
    private static byte attackFrame = 9;
    private static byte offsetX;
    private static byte offsetY;

    /**
     * One entry per tier from loadStageData; each holds zero-based platform column indices, and
     * levelDurations holds the tick count tryRest waits in that tier.
     */
    private static byte[][] levelFrames;
    private static short[] levelDurations;

    private short posX;
    private short posY;
    private byte direction;
    private boolean armed;

    private byte[] currentFrames;
    private short currentDuration;

    private int targetX, targetY;

    // Slot indices into the state machine built by buildStateMachine()
    private static final byte MOVE_STATE = 4;
    private static final byte APPROACH_STATE = 5;
    private static final byte CATCH_UP_STATE = 6;
    private static final byte REST_STATE = 9;
    private static final byte WAIT_STATE = 10;
    private static final byte RETREAT_STATE = 11;
    private static final byte IDLE_STATE = 12;
    private static final byte LEFT_BRANCH_STATE = 0;
    private static final byte RIGHT_BRANCH_STATE = 13;

    private boolean actionFlag;
    private static short minX, maxX, minY, maxY;

    /**
     * Reloads only when the tier changes, keeping currentFrames and currentDuration in step with
     * currentLevelIndex, which platformX also indexes by.
     */
    private void selectLevelFrames() {
        byte idx = selectSpeedIndex();
        if (currentLevelIndex != idx) {
            currentFrames = levelFrames[idx];
            currentDuration = levelDurations[idx];
            currentLevelIndex = idx;
        }
    }

    /**
     * The read order is the stage record layout and must match the data exactly. Frame bytes are
     * stored one higher, so a stored 1 becomes column 0.
     */
    public static void loadStageData(DataInputStream dis) throws IOException {
        spriteWidth = dis.readByte();
        spriteHeight = dis.readByte();
        speed = dis.readByte();
        skipCost = dis.readShort();
        specialCost = dis.readShort();
        blockCost = dis.readShort();
        counterCost = dis.readShort();
        jumpFrame = dis.readByte();
        jumpStrength = dis.readByte();
        offsetX = dis.readByte();
        offsetY = dis.readByte();
        hitFrame = dis.readByte();
        hitDamage = dis.readByte();
        byte tierCount = dis.readByte();
        levelFrames = new byte[tierCount][];
        levelDurations = new short[tierCount];
        for (int i = 0; i < tierCount; i++) {
            byte frameCount = dis.readByte();
            levelFrames[i] = new byte[frameCount];
            for (int j = 0; j < frameCount; j++) {
                levelFrames[i][j] = (byte)(dis.readByte() - 1);
            }
            levelDurations[i] = dis.readShort();
        }
        tier1Ratio = dis.readByte();
        tier2Ratio = dis.readByte();
        tier3Ratio = dis.readByte();
        // Tile units become pixels: x lands on a 16-pixel tile's centre and y on the tile's lower
        // edge, e.g. a stored 3 gives minX 56 and a stored 10 gives minY 176.
        minX = (short)(dis.readShort() * 16 + 8);
        maxX = (short)(dis.readShort() * 16 + 8);
        minY = (short)((dis.readShort() + 1) * 16);
        maxY = (short)((dis.readShort() + 1) * 16);
    }

    /**
     * posX and posY are applied later by startApproach during resetStage; armed enables the
     * contact damage check in update.
     */
    public void readState(DataInputStream dis) throws IOException {
        if (GameCanvas2.isTampered1()) {
            return;
        }
        posX = dis.readShort();
        posY = dis.readShort();
        direction = dis.readByte();
        super.maxValue = dis.readByte();
        armed = dis.readBoolean();
    }

    /**
     * Maps action codes 1 to 15 to animation indices; an unlisted code keeps the current
     * animation, and setAlternatePose runs after the switch.
     */
    protected void applyDirection(byte dir, byte priority) {
        if (GameCanvas2.isTampered1()) {
            return;
        }
        switch (dir) {
            case 1:
                sprite.setAnimation(2);
                break;
            case 2:
                sprite.setAnimation(4);
                break;
            case 3:
                sprite.setAnimation(5);
                break;
            case 4:
                sprite.setAnimation(6);
                break;
            case 5:
                sprite.setAnimation(14);
                break;
            case 6:
                sprite.setAnimation(1);
                break;
            case 7:
                sprite.setAnimation(7);
                break;
            case 8:
                sprite.setAnimation(12);
                break;
            case 9:
                sprite.setAnimation(13);
                break;
            case 10:
                sprite.setAnimation(0);
                break;
            case 11:
                sprite.setAnimation(3);
                break;
            case 12:
                sprite.setAnimation(10);
                break;
            case 13:
                sprite.setAnimation(9);
                break;
            case 14:
                sprite.setAnimation(8);
                break;
            case 15:
                sprite.setAnimation(11);
                break;
        }
        setAlternatePose(priority);
    }

    /**
     * Handles a hit of the given amount. While value stays above zero the tier is rechosen and the
     * machine jumps to slot 9, or slot 10 when action 12 was running; at zero it jumps to slot 13,
     * which leads to setting boss phase 5. Both platform effect kinds are removed in either case.
     */
    public void setFrame(int frame) {
        decreaseValue(frame);
        if (getValue() > 0) {
            selectLevelFrames();
            byte nextState = REST_STATE;
            if (getAction() == 12) {
                nextState = WAIT_STATE;
            }
            stateMachine.select(nextState);
        } else {
            stateMachine.select(RIGHT_BRANCH_STATE);
        }
        GameCanvas2.getInstance().showBossHit();
        clearPlatforms();
        clearBonusPlatforms();
    }

    /**
     * True only while action 10 or 12 is current; tryAttack and collectNearby call the player's
     * canFlip the same way before hurting it.
     */
    public boolean canFlip() {
        if (GameCanvas2.isTampered2()) {
            return false;
        }
        byte state = getAction();
        if (state != 10 && state != 12) {
            return false;
        }
        return true;
    }

    /**
     * Restores full value, sets a body box centred on x with its bottom row just above the origin,
     * then rebuilds the slot graph and tier before entering slot 12 at the stored position.
     */
    public void resetStage() {
        super.value = super.maxValue;
        setChanged(false);
        body.setRect(-(spriteWidth >> 1), -spriteHeight, spriteWidth, spriteHeight - 1);
        buildStateMachine();
        selectLevelFrames();
        startApproach();
    }

    /**
     * Hidden or frozen actors skip the whole frame, including the sprite cursor.
     */
    public void update() {
        if (isHidden()) {
            return;
        }
        if (isFrozen()) {
            return;
        }
        tick();
        // changed is cleared before the machine runs; runStateMachine sets it when it moves to the
        // next slot, and then the sprite cursor is not advanced this frame.
        setChanged(false);
        runStateMachine();
        if (armed && isAlive()) {
            collectNearby();
        }
        if (!isChanged()) {
            sprite.advanceCursor();
        }
    }

    // A lower remaining value relative to the maximum selects a higher tier index
    private byte selectSpeedIndex() {
        // The lowest ratio is tested first and the first match wins. With maxValue 40 and ratios
        // 75, 50, 25: value 10 gives 1000 <= 1000, tier 3; value 30 gives 3000 <= 3000, tier 1;
        // value 35 falls to tier 0. Tier 3 needs at least four entries in levelFrames.
        byte value = getValue();
        byte maxValue = getMaxValue();
        byte idx;
        if (value * 100 <= maxValue * tier3Ratio) {
            idx = 3;
        } else if (value * 100 <= maxValue * tier2Ratio) {
            idx = 2;
        } else if (value * 100 <= maxValue * tier1Ratio) {
            idx = 1;
        } else {
            idx = 0;
        }
        return idx;
    }

    /**
     * Aims at the edge away from the player on the top bound minY, stores state 2, and enters slot
     * 11, whose finish step teleports there; tryFinish then picks slot 0 only when getMoveMode()
     * is 1.
     */
    private void startCatchUp() {
        targetX = pickTargetX();
        targetY = minY;
        setState((byte)2);
        stateMachine.select(RETREAT_STATE);
    }

    /**
     * Same as startCatchUp but aims at the bottom bound maxY and stores state 1.
     */
    private void startRetreat() {
        targetX = pickTargetX();
        targetY = maxY;
        setState((byte)1);
        stateMachine.select(RETREAT_STATE);
    }

    /**
     * Places the actor at the stored position and targets that same spot, so the finish step of
     * slot 12 keeps it in place before branching.
     */
    private void startApproach() {
        if (GameCanvas2.isTampered2()) {
            return;
        }
        setPosition(posX, posY);
        targetX = getX();
        targetY = getY();
        setState((byte)1);
        stateMachine.select(IDLE_STATE);
    }

    // Picks the edge farther away from the player
    private int pickTargetX() {
        // Ties go to maxX: with minX 56, maxX 440 and the player at 248 both distances are 192, so
        // maxX is returned.
        short playerX = GameCanvas2.getInstance().player.getX();
        return Math.abs(playerX - minX) <= Math.abs(playerX - maxX) ? maxX : minX;
    }

    /**
     * One looping kind-9 effect per platform of the current tier, at x from platformX and the
     * fixed y 224; clearPlatforms removes them all by kind.
     */
    private void spawnPlatforms() {
        for (int i = 0; i < currentFrames.length; i++) {
            int ex = platformX(i);
            int ey = platformY(i);
            CharacterSprite eff = GameCanvas2.getInstance().addSpriteEffect((byte)9, (byte)1, ex, ey);
            eff.setRepeatCount(-1);
        }
    }

    private void clearPlatforms() {
        GameCanvas2.getInstance().removeSpriteEffects((byte)9);
    }

    private int platformX(int i) {
        // Column index to pixels: column 2 gives 2 * 48 + 96 = 192.
        return (short)levelFrames[currentLevelIndex][i] * 48 + 96;
    }

    private int platformY(int i) {
        return 224;
    }

    /**
     * Same placement as spawnPlatforms but with effect kind 8, each given offsetX as its direction
     * and offsetY as its offset.
     */
    private void spawnBonusPlatforms() {
        for (int i = 0; i < currentFrames.length; i++) {
            int ex = platformX(i);
            int ey = platformY(i);
            CharacterSprite eff = GameCanvas2.getInstance().addSpriteEffect((byte)8, (byte)1, ex, ey);
            eff.setRepeatCount(-1);
            eff.setDirection(offsetX);
            eff.setOffset(offsetY);
        }
    }

    private void clearBonusPlatforms() {
        GameCanvas2.getInstance().removeSpriteEffects((byte)8);
    }

    /**
     * Contact damage: when the player accepts a hit and overlaps this actor, it takes hitFrame and
     * is pushed by hitDamage opposite to its own facing.
     */
    private void collectNearby() {
        Fighter player = GameCanvas2.getInstance().player;
        if (player.canFlip()) {
            if (overlaps(player)) {
                byte dir = Actor.mirrorDir(player.getFacing());
                player.setFrame(hitFrame);
                player.nudgeDir(dir, hitDamage, GameCanvas2.knockbackPower);
            }
        }
    }

    /**
     * Slot graph as slot:action->next: 0:10->1, 1:1->2, 2:2->3, 3:3->4, 4:4->0, 5:12->4, 6:5->7,
     * 7:6->8, 8:7->end, 9:11->end, 10:13->end, 11:8->12, 12:9->end, 13:14->14, 14:15->end. Slots
     * ending in -1 move on only when their poll selects another slot itself. The slot constants
     * near the top of the class index into this list.
     */
    private void buildStateMachine() {
        stateMachine = new TurnList(20);
        MoveEntry e0 = new MoveEntry((byte)10);
        stateMachine.set(0, e0);
        e0.next = 1;
        MoveEntry e1 = new MoveEntry((byte)1);
        stateMachine.set(1, e1);
        e1.next = 2;
        MoveEntry e2 = new MoveEntry((byte)2);
        stateMachine.set(2, e2);
        e2.next = 3;
        MoveEntry e3 = new MoveEntry((byte)3);
        stateMachine.set(3, e3);
        e3.next = 4;
        MoveEntry e4 = new MoveEntry((byte)4);
        stateMachine.set(4, e4);
        e4.next = 0;
        e4 = new MoveEntry((byte)12);
        stateMachine.set(5, e4);
        e4.next = 4;
        e4 = new MoveEntry((byte)5);
        stateMachine.set(6, e4);
        e4.next = 7;
        e4 = new MoveEntry((byte)6);
        stateMachine.set(7, e4);
        e4.next = 8;
        e4 = new MoveEntry((byte)7);
        stateMachine.set(8, e4);
        e4.next = -1;
        e4 = new MoveEntry((byte)11);
        stateMachine.set(9, e4);
        e4.next = -1;
        e4 = new MoveEntry((byte)13);
        stateMachine.set(10, e4);
        e4.next = -1;
        e4 = new MoveEntry((byte)8);
        stateMachine.set(11, e4);
        e4.next = 12;
        e4 = new MoveEntry((byte)9);
        stateMachine.set(12, e4);
        e4.next = -1;
        e4 = new MoveEntry((byte)14);
        stateMachine.set(13, e4);
        e4.next = 14;
        e4 = new MoveEntry((byte)15);
        stateMachine.set(14, e4);
        e4.next = -1;
    }

    // State 0 enters the current entry's action, state 1 polls whether it has completed
    private void runStateMachine() {
        byte state = stateMachine.getState();
        MoveEntry entry = stateMachine.currentSlot();
        boolean advance = false;
        // state is read before markFinished is called, so a slot's poll never runs in the same
        // frame its action starts.
        if (state == 0) {
            switch (entry.type) {
                case 1:
                    actionMove();
                    break;
                case 2:
                    actionBlock();
                    break;
                case 3:
                    actionAttack();
                    break;
                case 4:
                    actionSpecialA();
                    break;
                case 5:
                    actionCharge();
                    break;
                case 6:
                    actionGuard();
                    break;
                case 7:
                    actionRest();
                    break;
                case 8:
                    actionWait();
                    break;
                case 9:
                    actionFinish();
                    break;
                case 10:
                    actionIdleWait();
                    break;
                case 11:
                    actionLink();
                    break;
                case 12:
                    actionSpecialB();
                    break;
                case 13:
                    actionCharge2();
                    break;
                case 14:
                    actionCounter();
                    break;
                case 15:
                    actionEscape();
                    break;
            }
            stateMachine.markFinished();
        }
        if (state == 1) {
            switch (entry.type) {
                case 1:
                    advance = canMove();
                    break;
                case 2:
                    advance = canBlock();
                    break;
                case 3:
                    advance = tryAttack();
                    break;
                case 4:
                    advance = canSpecialA();
                    break;
                case 5:
                    advance = canItem();
                    break;
                case 6:
                    advance = tryGuard();
                    break;
                case 7:
                    advance = tryRest();
                    break;
                case 8:
                    advance = canWait();
                    break;
                case 9:
                    advance = tryFinish();
                    break;
                case 10:
                    advance = canSkipTurn();
                    break;
                case 11:
                    advance = tryLink();
                    break;
                case 12:
                    advance = canSpecialB();
                    break;
                case 13:
                    advance = tryCharge();
                    break;
                case 14:
                    advance = tryCounter();
                    break;
                case 15:
                    advance = tryEscape();
                    break;
            }
        }
        // Default advance happens only when the poll returned true and did not itself select a
        // slot of another action. For example, a missed dash in action 3 selects slot 5 (action
        // 12); the types differ, so slot 5's next is not taken and slot 5 is not skipped.
        MoveEntry nextEntry = stateMachine.currentSlot();
        if (entry.type == nextEntry.type && advance) {
            stateMachine.markCancelled();
            int idx = currentStateIndex();
            if (idx != -1) {
                stateMachine.select(idx);
            }
            setChanged(true);
        }
    }

    /**
     * Returns -1 when next is negative or beyond the list size, and the caller then stays on the
     * current slot.
     */
    private int currentStateIndex() {
        if (GameCanvas2.isTampered1()) {
            return 0;
        }
        byte next = stateMachine.currentSlot().next;
        return (next < 0 || next >= stateMachine.size()) ? -1 : next;
    }

    private void refreshCamera() {
        faceTowards(GameCanvas2.getInstance().player);
    }

    private void actionIdleWait() {
        startAction((byte)10);
        refreshCamera();
    }

    /**
     * Slot 0 holds until getFrameTick() reaches skipCost.
     */
    private boolean canSkipTurn() {
        return getFrameTick() >= skipCost;
    }

    private void actionMove() {
        startAction((byte)1);
        refreshCamera();
    }

    /**
     * Slot 1 holds until getFrameTick() reaches blockCost.
     */
    private boolean canMove() {
        return getFrameTick() >= blockCost;
    }

    private void actionBlock() {
        startAction((byte)2);
    }

    private boolean canBlock() {
        return sprite.isFinished();
    }

    private void actionAttack() {
        startAction((byte)3);
        // Cleared at each dash start; tryAttack sets it on a hit so the stop at an edge can tell a
        // hit from a miss.
        actionFlag = false;
    }

    /**
     * Each poll first tests the box from sprite.createSprite(0) against the player's hurtbox, then
     * moves speed pixels along facing. Reaching minX or maxX clamps x and ends the dash: slot 4 if
     * the player was hit during it, otherwise slot 5 with a screen quake.
     */
    private boolean tryAttack() {
        Fighter player = GameCanvas2.getInstance().player;
        if (player.canFlip() && sprite.createSprite(0).intersects(player.getHurtbox())) {
            byte dir = getFacing();
            player.setLastAttacker(this);
            player.setFrame(jumpFrame);
            player.nudgeDir(dir, jumpStrength, GameCanvas2.knockbackPower);
            GameCanvas2.getInstance().addAttachedEffect((byte)10, dir, this);
            actionFlag = true;
        }
        byte dir = getFacing();
        moveX(Actor.directionalAbs(speed, dir));
        boolean blocked = false;
        if (dir == 1) {
            if (getX() <= minX) {
                setX(minX);
                blocked = true;
            }
        } else if (dir == 2 && getX() >= maxX) {
            setX(maxX);
            blocked = true;
        }
        if (blocked) {
            if (actionFlag) {
                stateMachine.select(MOVE_STATE);
            } else {
                stateMachine.select(APPROACH_STATE);
                GameCanvas2.getInstance().startQuake();
            }
            return true;
        }
        return false;
    }

    private void actionSpecialA() {
        if (GameCanvas2.isTampered2()) {
            return;
        }
        startAction((byte)4);
    }

    private boolean canSpecialA() {
        return sprite.isFinished();
    }

    private void actionSpecialB() {
        if (GameCanvas2.isTampered2()) {
            return;
        }
        startAction((byte)12);
    }

    private boolean canSpecialB() {
        if (GameCanvas2.isTampered1()) {
            return false;
        }
        return getFrameTick() >= specialCost;
    }

    private void actionCharge() {
        startAction((byte)5);
        refreshCamera();
    }

    private boolean canItem() {
        return getFrameTick() >= counterCost;
    }

    private void actionGuard() {
        startAction((byte)6);
        refreshCamera();
    }

    /**
     * Frame attackFrame (9) raises kind-9 platforms, and frame crouchFrame (25) raises kind-8 ones
     * and removes the kind-9 set.
     */
    private boolean tryGuard() {
        if (sprite.getCurrentFrame() == attackFrame) {
            spawnPlatforms();
        }
        if (sprite.getCurrentFrame() == crouchFrame) {
            spawnBonusPlatforms();
            clearPlatforms();
        }
        return sprite.isFinished();
    }

    private void actionRest() {
        startAction((byte)7);
    }

    /**
     * Holds for the tier's currentDuration ticks, then clears the kind-8 platforms and starts the
     * move to maxY through slot 11.
     */
    private boolean tryRest() {
        if (getFrameTick() >= currentDuration) {
            clearBonusPlatforms();
            startRetreat();
            return true;
        }
        return false;
    }

    private void actionWait() {
        if (GameCanvas2.isTampered2()) {
            return;
        }
        startAction((byte)8);
    }

    private boolean canWait() {
        return sprite.isFinished();
    }

    /**
     * Teleports to the target set by startCatchUp, startRetreat or startApproach and turns to face
     * the player.
     */
    private void actionFinish() {
        startAction((byte)9);
        setPosition(targetX, targetY);
        refreshCamera();
    }

    /**
     * Once the animation ends, getMoveMode() 1 leads to slot 0 and any other value to slot 6.
     */
    private boolean tryFinish() {
        if (sprite.isFinished()) {
            if (getMoveMode() == 1) {
                chooseLeftBranch();
            } else {
                chooseRightBranch();
            }
            return true;
        }
        return false;
    }

    protected void setState(byte state) {
        super.state = state;
    }

    private void chooseLeftBranch() {
        stateMachine.select(LEFT_BRANCH_STATE);
    }

    private void chooseRightBranch() {
        stateMachine.select(CATCH_UP_STATE);
    }

    private void actionLink() {
        startAction((byte)11);
    }

    /**
     * Stops the quake on every poll and, once the animation ends, heads for the top bound through
     * startCatchUp.
     */
    private boolean tryLink() {
        GameCanvas2.getInstance().stopQuake();
        if (sprite.isFinished()) {
            startCatchUp();
            return true;
        }
        return false;
    }

    private void actionCharge2() {
        startAction((byte)13);
    }

    private boolean tryCharge() {
        GameCanvas2.getInstance().stopQuake();
        if (sprite.isFinished()) {
            startCatchUp();
            return true;
        }
        return false;
    }

    private void actionCounter() {
        if (GameCanvas2.isTampered2()) {
            return;
        }
        startAction((byte)14);
    }

    /**
     * Plays sound slot 7 while the sprite is on frame 4.
     */
    private boolean tryCounter() {
        if (sprite.getCurrentFrame() == 4) {
            GameCanvas.getInstance().playSound(GameCanvas.soundSlot7, 1);
        }
        return sprite.isFinished();
    }

    private void actionEscape() {
        startAction((byte)15);
    }

    /**
     * Sets boss phase 5 on its first poll; slot 14 has no next, so the machine stays on it.
     */
    private boolean tryEscape() {
        GameCanvas2.getInstance().setBossPhase((byte)5);
        return true;
    }

    /**
     * Drops value to the tier-3 threshold, e.g. maximum 40 with tier3Ratio 25 gives 10, which
     * meets the tier-3 test exactly, then restarts at slot 1.
     */
    public void applyDamageRate() {
        setValue((getMaxValue() * tier3Ratio) / 100);
        selectLevelFrames();
        stateMachine.select(1);
    }
}
