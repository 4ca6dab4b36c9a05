/*
 * Implements the player-controlled fighter: each frame it reads GameScreen input, moves between
 * numbered actions, strikes enemies and the boss, and keeps health, guard, money, hit and combo
 * counts. Shared tuning is read once by loadConfig, input masks are set by initFlagMasks,
 * per-instance options come from readState, and initFromSpawn then resets one life from a
 * Contract, in that order. update() sends the current action to one handler, which may start the
 * next action, then runs ground or air movement, pickups and the invulnerability blink, and
 * advances the sprite. tryHitTargets hits only on one frame per attack and feeds the hit and combo
 * counters that callers read back. The create, start and update trios build MoveEntry records and
 * drive scripted motion, each update returning true once that motion has finished.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Fighter extends Actor {

    /**
     * Sprite frame at the start of the last update(), taken before any handler runs.
     */
    private int startFrame;
    /**
     * Sprite frame at the end of the last update(), after the sprite may have advanced.
     */
    private int endFrame;
    /**
     * Object the fighter rides or stands on. onLanded sets it, and it is cleared when the fighter
     * is on the map ground, in initFromSpawn and in setState(2). followTarget reads it.
     */
    private SpriteActor target;
    /**
     * Fighter x minus target x, captured by updateTargetPosition so followTarget can keep the same
     * offset while the target moves.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Set during the basic attack chain while the follow-up key is held: attack for actions 3 and
     * 4, up for action 5. Cleared in applyDirection for actions 3 to 6.
     */
    private boolean hasHit;
    /**
     * Set when a basic-chain strike connects. With hasHit it decides in handleBasicAttack whether
     * the chain goes on.
     */
    private boolean hasAttacked;
    /**
     * Latched in handleCombo while the player holds toward the facing. Decides between action 15
     * and action 16 when that animation ends. Cleared when applyDirection gets action 14.
     */
    private boolean comboReady;
    /**
     * Input bit masks tested against GameScreen. They are zero until initFlagMasks runs. UP_MASK
     * and DODGE_MASK get the same value, so any input that matches one matches the other.
     */
    public static int LEFT_MASK;
    public static int RIGHT_MASK;
    public static int UP_MASK;
    public static int JUMP_MASK;
    public static int ATTACK_MASK;
    public static int ITEM_MASK;
    public static int DOWN_MASK;
    public static int GUARD_MASK;
    public static int DODGE_MASK;
    /**
     * Shared tuning set only by loadConfig, which reads a binary stream in this order. Several
     * fields are used for something other than their names suggest; setAttackBox, tryHitTargets
     * and the movement code show what each value feeds.
     */
    private static byte idleAnimIndex;
    private static byte walkAnimIndex;
    private static byte runAnimIndex;
    private static short hitboxWidth;
    private static short hitboxHeight;
    private static byte stepSpeed;
    public static byte dashSpeed;
    private static byte jumpAnimIndex;
    private static byte attackStep;
    private static byte knockbackX;
    private static byte blockStartFrame;
    private static byte blockEndFrame;
    private static byte retreatSpeed;
    private static byte airStartFrame;
    private static byte airEndFrame;
    private static byte airRetreatSpeed;
    private static byte upAttackAnim;
    private static byte downAttackAnim;
    public static byte maxComboHits;
    public static byte powerCapacity;
    public static byte guardCapacity;
    /**
     * Strike frame for action 3. loadConfig stores it one lower than the stream value so it
     * compares directly with sprite.getCurrentFrame(); the other Start fields and jumpKickFrame
     * are stored the same way.
     */
    private static byte weakAttackStart;
    private static byte crouchAnimIndex;
    private static byte attack3Start;
    private static byte attack4Start;
    private static byte attack4Active;
    private static byte attack4End;
    private static byte attack5Start;
    private static byte attack5Active;
    private static byte attack5End;
    private static byte attack6Start;
    private static byte attack6Active;
    private static byte attack6End;
    private static byte attack10Start;
    private static byte attack10Active;
    private static byte attack10End;
    private static byte attack18Start;
    private static byte attack18Active;
    private static byte attack18End;
    private static byte attack13Start;
    private static byte attack13Active;
    private static byte attack13End;
    private static byte attack23Start;
    private static byte attack23Active;
    private static byte attack23End;
    private static byte jumpKickFrame;
    private static byte throwStun;
    private static byte throwKnockback;
    /**
     * Invulnerability length given to action 24 in applyDirection. It is read from the stream as a
     * single byte.
     */
    private static short chargeFrames;
    /**
     * Body-relative hurt rectangle from initHurtbox. getHurtbox shifts it to world position.
     */
    private Rect hurtbox;
    private boolean invulnerable;
    /**
     * Countdown for the blink. updateInvulnerable lowers it once per frame and ends
     * invulnerability once it goes below zero.
     */
    private byte invulnerableFrames;
    /**
     * Default spawn position and facing from readState. initFromSpawn uses them whenever the
     * Contract holds -1 in the matching field.
     */
    private short spawnX;
    private short spawnY;
    private byte defaultDirection;
    /**
     * Unlock flags read by readState, each gating one extra move. canSpecialFinisher allows chain
     * action 6. canGuardBreak allows the double-tap move, canEvade the counter, canDodge a second
     * air jump, canAirAttack an air counter, canPowerMove and canPowerMoveB action 13 from the
     * air, and canComboA and canComboB action 23 from the air.
     */
    private boolean canSpecialFinisher;
    private boolean canGuardBreak;
    private boolean canEvade;
    private boolean canDodge;
    private boolean canAirAttack;
    private boolean canPowerMove;
    private boolean canPowerMoveB;
    private boolean canComboA;
    private boolean canComboB;
    /**
     * Counts jumps, bounces and landOnGround calls since the last setState(1). Air follow-ups
     * check for exactly 1 or 2 here, so each extra move is offered at only one point in a
     * sequence.
     */
    private byte actionCount;
    private byte maxGuard;
    /**
     * Current guard, kept between 0 and maxGuard by setGuard. useItem spends one point of it.
     */
    private byte guard;
    /**
     * Guard value before the last setGuard call, so callers can compare the old and new amounts.
     */
    private byte prevGuard;
    /**
     * Upper bound for maxValue in setMaxValue, copied from powerCapacity at spawn.
     */
    private byte maxPower;
    private int money;
    /**
     * Money before the last setMoney call, kept the same way as prevGuard.
     */
    private int prevMoney;
    /**
     * Number of targets this fighter has brought to not-alive with a strike or throw.
     */
    private int hitCounter;
    /**
     * FIFO of Integer combo counts. incrementCombo appends one per hit and pollCombo removes them
     * in order.
     */
    private Vector comboHistory;
    private int comboCounter;
    /**
     * Highest comboCounter reached. It is raised in incrementCombo and never lowered by it.
     */
    private int maxCombo;
    /**
     * Frames left for a wait move, counted down by updateWaitMove.
     */
    private short stunTimer;
    /**
     * Attack rectangle copied from the sprite's tile map at the last strike frame.
     */
    private Rect attackBox;
    /**
     * Selects which air arc is active. It is true after startAirAttack (landing actions 20, 21,
     * 22, airRetreatSpeed) and false after tryBlock (11, 12, 1, retreatSpeed).
     */
    private boolean isAttackAir;

    public Fighter() {
        this.comboHistory = new Vector();
        this.attackBox = new Rect();
    }

    /**
     * Reads every shared tuning value in a fixed order from the stream. Reordering or adding a
     * read shifts every later value. The subtraction of one on the frame fields turns stream
     * values into indices, so a stored 4 strikes when getCurrentFrame() returns 3.
     */
    public static void loadConfig(final DataInputStream dataInputStream) throws IOException {
        Fighter.idleAnimIndex = dataInputStream.readByte();
        Fighter.walkAnimIndex = dataInputStream.readByte();
        Fighter.runAnimIndex = dataInputStream.readByte();
        Fighter.hitboxWidth = dataInputStream.readShort();
        Fighter.hitboxHeight = dataInputStream.readShort();
        Fighter.stepSpeed = dataInputStream.readByte();
        Fighter.dashSpeed = dataInputStream.readByte();
        Fighter.jumpAnimIndex = dataInputStream.readByte();
        Fighter.attackStep = dataInputStream.readByte();
        Fighter.knockbackX = dataInputStream.readByte();
        Fighter.blockStartFrame = dataInputStream.readByte();
        Fighter.blockEndFrame = dataInputStream.readByte();
        Fighter.retreatSpeed = dataInputStream.readByte();
        Fighter.airStartFrame = dataInputStream.readByte();
        Fighter.airEndFrame = dataInputStream.readByte();
        Fighter.airRetreatSpeed = dataInputStream.readByte();
        Fighter.upAttackAnim = dataInputStream.readByte();
        Fighter.downAttackAnim = dataInputStream.readByte();
        Fighter.weakAttackStart = (byte)(dataInputStream.readByte() - 1);
        Fighter.crouchAnimIndex = dataInputStream.readByte();
        Fighter.attack3Start = dataInputStream.readByte();
        Fighter.attack4Start = (byte)(dataInputStream.readByte() - 1);
        Fighter.attack4Active = dataInputStream.readByte();
        Fighter.attack4End = dataInputStream.readByte();
        Fighter.attack5Start = (byte)(dataInputStream.readByte() - 1);
        Fighter.attack5Active = dataInputStream.readByte();
        Fighter.attack5End = dataInputStream.readByte();
        Fighter.attack6Start = (byte)(dataInputStream.readByte() - 1);
        Fighter.attack6Active = dataInputStream.readByte();
        Fighter.attack6End = dataInputStream.readByte();
        Fighter.attack10Start = (byte)(dataInputStream.readByte() - 1);
        Fighter.attack10Active = dataInputStream.readByte();
        Fighter.attack10End = dataInputStream.readByte();
        Fighter.attack18Start = (byte)(dataInputStream.readByte() - 1);
        Fighter.attack18Active = dataInputStream.readByte();
        Fighter.attack18End = dataInputStream.readByte();
        Fighter.attack13Start = (byte)(dataInputStream.readByte() - 1);
        Fighter.attack13Active = dataInputStream.readByte();
        Fighter.attack13End = dataInputStream.readByte();
        Fighter.attack23Start = (byte)(dataInputStream.readByte() - 1);
        Fighter.attack23Active = dataInputStream.readByte();
        Fighter.attack23End = dataInputStream.readByte();
        Fighter.jumpKickFrame = (byte)(dataInputStream.readByte() - 1);
        Fighter.throwStun = dataInputStream.readByte();
        Fighter.throwKnockback = dataInputStream.readByte();
        Fighter.maxComboHits = dataInputStream.readByte();
        // the stored value is read but always replaced
        Fighter.maxComboHits = 3;
        Fighter.powerCapacity = dataInputStream.readByte();
        Fighter.guardCapacity = dataInputStream.readByte();
        Fighter.chargeFrames = (short)dataInputStream.readByte();
    }

    /**
     * Must run before any input handler. Otherwise every mask is 0 and the GameScreen checks use
     * an empty mask.
     */
    public static void initFlagMasks() {
        Fighter.LEFT_MASK = 32800;
        Fighter.RIGHT_MASK = 65664;
        Fighter.UP_MASK = 8200;
        Fighter.JUMP_MASK = 16896;
        Fighter.ATTACK_MASK = 131136;
        Fighter.ITEM_MASK = 2;
        Fighter.DODGE_MASK = 8200;
        Fighter.DOWN_MASK = 4;
        Fighter.GUARD_MASK = 16;
    }

    /**
     * Reads the per-instance spawn point, facing and unlock flags, in this order. Any exception,
     * including IOException, is rethrown unchecked through sneakyThrow, so callers get no checked
     * signature but still see the failure.
     */
    public void readState(final DataInputStream dataInputStream) {
        try {
            this.spawnX = dataInputStream.readShort();
            this.spawnY = dataInputStream.readShort();
            this.defaultDirection = dataInputStream.readByte();
            this.canGuardBreak = dataInputStream.readBoolean();
            this.canEvade = dataInputStream.readBoolean();
            this.canDodge = dataInputStream.readBoolean();
            this.canAirAttack = dataInputStream.readBoolean();
            this.canPowerMove = dataInputStream.readBoolean();
            this.canPowerMoveB = dataInputStream.readBoolean();
            this.canComboA = dataInputStream.readBoolean();
            this.canComboB = dataInputStream.readBoolean();
            this.canSpecialFinisher = dataInputStream.readBoolean();
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * maxPower and maxGuard are set first because setMaxValue and setGuard clamp against them. For
     * example, with powerCapacity 10 and contract.maxHp 15, the maximum becomes 10. A contract
     * position or facing of -1 falls back to the readState values.
     */
    public void initFromSpawn(final Contract contract) {
        this.maxPower = Fighter.powerCapacity;
        this.maxGuard = Fighter.guardCapacity;
        this.setMaxValue(contract.maxHp);
        this.setValue(contract.hp);
        this.setGuard(contract.sp);
        this.setHitCount(contract.kills);
        this.setMoney(contract.score);
        this.setMaxCombo(contract.hits);
        // The current combo starts at zero while hits and the best combo carry over from the
        // contract.
        this.setComboCount(0);
        final short short1 = (contract.spawnX == -1) ? this.spawnX : contract.spawnX;
        final short short2 = (contract.spawnY == -1) ? this.spawnY : contract.spawnY;
        this.setDirection((byte)1, (contract.spawnDirection == -1) ? this.defaultDirection : contract.spawnDirection);
        this.snapToTile(short1, short2);
        this.target = null;
        // State 1 also resets actionCount through this class's setState override.
        this.setState((byte)1);
        // Clearing invulnerability also makes the sprite visible again in case the last life ended
        // mid-blink.
        this.initHurtbox();
        this.stopInvulnerable();
        this.setFrozen(false);
    }

    /**
     * A zero step returns at once; any other step is clamped to the map's left and right edges by
     * clampScroll.
     */
    public void moveX(final int n) {
        if (n == 0) {
            return;
        }
        this.clampScroll(n, Actor.map.getLeft(), Actor.map.getRight());
    }

    /**
     * Maps action b to a sprite animation, then sets the body box for b and the pose b2. Actions 3
     * to 6 also clear the chain flags, 14 clears comboReady, 24 starts invulnerability for
     * chargeFrames frames and 25 ends it. Some actions share an animation: 16 and 17 use 20, 6 and
     * 18 use 15, 13 and 23 use 14. Actions without a case keep the current animation.
     */
    protected void applyDirection(final byte b, final byte b2) {
        switch (b) {
            case 1: {
                this.sprite.setAnimation(0);
                break;
            }
            case 2: {
                this.sprite.setAnimation(2);
                break;
            }
            case 3: {
                this.performDownAttack();
                this.sprite.setAnimation(12);
                break;
            }
            case 4: {
                this.performDownAttack();
                this.sprite.setAnimation(16);
                break;
            }
            case 5: {
                this.performDownAttack();
                this.sprite.setAnimation(17);
                break;
            }
            case 6: {
                this.performDownAttack();
                this.sprite.setAnimation(15);
                break;
            }
            case 7: {
                this.sprite.setAnimation(18);
                break;
            }
            case 9: {
                this.sprite.setAnimation(1);
                break;
            }
            case 10: {
                this.sprite.setAnimation(13);
                break;
            }
            case 11: {
                this.sprite.setAnimation(5);
                break;
            }
            case 12: {
                this.sprite.setAnimation(6);
                break;
            }
            case 13: {
                this.sprite.setAnimation(14);
                break;
            }
            case 14: {
                this.sprite.setAnimation(3);
                this.comboReady = false;
                break;
            }
            case 15: {
                this.sprite.setAnimation(4);
                break;
            }
            case 16: {
                this.sprite.setAnimation(20);
                break;
            }
            case 17: {
                this.sprite.setAnimation(20);
                break;
            }
            case 18: {
                this.sprite.setAnimation(15);
                break;
            }
            case 19: {
                this.sprite.setAnimation(7);
                break;
            }
            case 20: {
                this.sprite.setAnimation(8);
                break;
            }
            case 21: {
                this.sprite.setAnimation(9);
                break;
            }
            case 22: {
                this.sprite.setAnimation(19);
                break;
            }
            case 23: {
                this.sprite.setAnimation(14);
                break;
            }
            case 24: {
                this.sprite.setAnimation(10);
                this.startInvulnerable(Fighter.chargeFrames);
                break;
            }
            case 25: {
                this.sprite.setAnimation(11);
                this.stopInvulnerable();
                break;
            }
            case 26: {
                this.sprite.setAnimation(21);
                break;
            }
            case 27: {
                this.sprite.setAnimation(22);
                break;
            }
        }
        this.setAttackBox(b);
        this.setPose(b2);
    }

    /**
     * A frozen fighter returns before tick(), so neither the action nor the sprite advances.
     */
    public void update() {
        if (this.isFrozen()) {
            return;
        }
        this.tick();
        this.startFrame = this.sprite.getCurrentFrame();
        // The changed flag starts each frame false, and the sprite is advanced at the end only if
        // nothing during this frame set it.
        this.setChanged(false);
        this.preUpdate();
        // Exactly one handler runs per frame for the current action. Actions without a case, such
        // as 8, 11, 12, 20, 21 and 27, do nothing here and rely on the movement step or their
        // animation.
        switch (this.getAction()) {
            case 1: {
                this.handleNeutral();
                break;
            }
            case 2: {
                this.handleWalking();
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6: {
                this.handleBasicAttack();
                break;
            }
            case 7: {
                this.handleThrow();
                break;
            }
            case 9: {
                this.handleDash();
                break;
            }
            case 10: {
                this.handleCounterAttack();
                break;
            }
            case 13: {
                this.performUpAttack();
                break;
            }
            case 14: {
                this.handleCombo();
                break;
            }
            case 15: {
                this.handleHeavy();
                break;
            }
            case 16:
            case 17: {
                this.handleQuickAttack();
                break;
            }
            case 18: {
                this.handleLongAttack();
                break;
            }
            case 19: {
                this.startAirAttack();
                break;
            }
            case 22: {
                this.finishAction();
                break;
            }
            case 23: {
                this.performDownAttack2();
                break;
            }
            case 24: {
                // Action 24 passes to action 25 through scheduleAction; the first argument is
                // passed as 1.
                this.scheduleAction((byte)1, (byte)25);
                break;
            }
            case 25: {
                this.handleTaunt();
                break;
            }
            case 26: {
                this.handleWait();
                break;
            }
        }
        // Movement and status run only if the fighter is still not frozen after the action step.
        // Move mode 1 handles support on the ground and mode 2 handles air motion.
        if (!this.isFrozen()) {
            switch (this.getMoveMode()) {
                case 1: {
                    this.onLanded();
                    break;
                }
                case 2: {
                    this.updateAirborne();
                    break;
                }
            }
            if (this.isAlive()) {
                this.collectPickups();
                this.updateInvulnerable();
                this.updateEffects();
            }
        }
        if (!this.isChanged()) {
            this.sprite.advanceCursor();
        }
        this.endFrame = this.sprite.getCurrentFrame();
    }

    /**
     * Damage entry point, also called on enemies and the boss by tryHitTargets and performThrow.
     * Zero or negative damage does nothing. For example, with value 5 and step 2 the value drops
     * to 3, so the fighter enters action 24 with 11 invulnerable frames. With step 5 the value
     * reaches 0 and action 25 starts instead. Either way the combo resets and the device vibrates.
     */
    public void setFrame(final int step) {
        if (step <= 0) {
            return;
        }
        this.decreaseValue(step);
        if (this.getValue() > 0) {
            this.startAction((byte)24);
            this.startInvulnerable(11);
            GameCanvas2.getInstance().startFlash();
        }
        else {
            this.startAction((byte)25);
        }
        this.setComboCount(0);
        GameCanvas2.getInstance().vibrate(500);
    }

    /**
     * Input order sets priority: double-tap, jump keys, item, attack, JUMP_MASK, then left and
     * right. The first that applies wins, so attack beats movement in the same frame.
     */
    private void handleNeutral() {
        if (this.tryReposition()) {
            return;
        }
        if (this.tryBlock()) {
            return;
        }
        if (this.tryUseItem()) {
            return;
        }
        if (GameScreen.isActive(Fighter.ATTACK_MASK)) {
            // An enemy overlapping the hurtbox takes priority. Otherwise a live stage object being
            // touched gives action 26, and with neither the normal attack chain starts.
            if (this.overlapsActor()) {
                this.handleFinisher();
            }
            else if (this.hasReachableEnemy()) {
                this.startAction((byte)26);
            }
            else {
                this.handleFinisher();
            }
        }
        else if (GameScreen.isPressed(Fighter.JUMP_MASK)) {
            this.startAction((byte)9);
        }
        else if (GameScreen.isActive(Fighter.LEFT_MASK)) {
            this.setDirection((byte)2, (byte)1);
            this.tryMoveHorizontal(-Fighter.stepSpeed);
        }
        else if (GameScreen.isActive(Fighter.RIGHT_MASK)) {
            this.setDirection((byte)2, (byte)2);
            this.tryMoveHorizontal(Fighter.stepSpeed);
        }
    }

    /**
     * Starts the basic chain at action 3, or at action 5 on a boss stage, which skips the first
     * two hits.
     */
    private void handleFinisher() {
        if (GameCanvas2.getInstance().isBossStage()) {
            this.startAction((byte)5);
        }
        else {
            this.startAction((byte)3);
        }
    }

    /**
     * Scans all enemies and stops at the first whose bounds intersect the world hurtbox. An empty
     * list returns false.
     */
    private boolean overlapsActor() {
        final Rect hurtbox = this.getHurtbox();
        final Vector enemies = GameCanvas2.getInstance().enemies;
        for (int i = 0; i < enemies.size(); ++i) {
            if (hurtbox.intersects(((Monster)enemies.elementAt(i)).getBounds())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for the first stage object that touches the fighter and is still alive. Dead objects
     * are skipped even when touched.
     */
    private boolean hasReachableEnemy() {
        final Vector stageObjects = GameCanvas2.getInstance().stageObjects;
        for (int i = 0; i < stageObjects.size(); ++i) {
            final SpriteActor stageObject = (SpriteActor)stageObjects.elementAt(i);
            if (this.touches(stageObject) && stageObject.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same priority order as handleNeutral, but moves at dashSpeed, attacks without the overlap
     * check and drops back to action 1 once no direction is held.
     */
    private void handleWalking() {
        if (this.tryReposition()) {
            return;
        }
        if (this.tryBlock()) {
            return;
        }
        if (this.tryUseItem()) {
            return;
        }
        if (GameScreen.isActive(Fighter.ATTACK_MASK)) {
            this.handleFinisher();
        }
        else if (GameScreen.isPressed(Fighter.JUMP_MASK)) {
            this.startAction((byte)9);
        }
        else if (GameScreen.isActive(Fighter.LEFT_MASK)) {
            if (this.getFacing() != 1) {
                this.setDirection((byte)2, (byte)1);
            }
            this.tryMoveHorizontal(-Fighter.dashSpeed);
        }
        else if (GameScreen.isActive(Fighter.RIGHT_MASK)) {
            if (this.getFacing() != 2) {
                this.setDirection((byte)2, (byte)2);
            }
            this.tryMoveHorizontal(Fighter.dashSpeed);
        }
        else {
            this.startAction((byte)1);
        }
    }

    /**
     * Action 14 moves forward each frame by jumpAnimIndex, signed for the facing by
     * directionalAbs. The counter and knockback moves can interrupt it. Holding toward the facing
     * at any frame latches comboReady, which leads to action 15 when the animation ends. Without
     * it the fighter enters action 16 with a nudge.
     */
    private void handleCombo() {
        final byte facing = this.getFacing();
        this.tryMoveHorizontal(Actor.directionalAbs(Fighter.jumpAnimIndex, facing));
        if (this.tryCounterAttack()) {
            return;
        }
        if (this.tryKnockback()) {
            return;
        }
        if ((GameScreen.isActive(Fighter.LEFT_MASK) && facing == 1) || (GameScreen.isActive(Fighter.RIGHT_MASK) && facing == 2)) {
            this.comboReady = true;
        }
        if (this.sprite.isFinished()) {
            if (this.comboReady) {
                this.startAction((byte)15);
            }
            else {
                this.startAction((byte)16);
                this.nudge(Fighter.jumpAnimIndex, GameCanvas2.knockbackPower);
            }
        }
    }

    /**
     * Action 15 keeps moving by attackStep as long as the direction matching the facing is held.
     * Releasing it starts action 17 with a nudge, and a counter or knockback input interrupts
     * first.
     */
    private void handleHeavy() {
        final byte facing = this.getFacing();
        if (this.tryCounterAttack()) {
            return;
        }
        if (this.tryKnockback()) {
            return;
        }
        if (GameScreen.isActive(Fighter.LEFT_MASK) && facing == 1) {
            this.tryMoveHorizontal(-Fighter.attackStep);
        }
        else if (GameScreen.isActive(Fighter.RIGHT_MASK) && facing == 2) {
            this.tryMoveHorizontal(Fighter.attackStep);
        }
        else {
            this.startAction((byte)17);
            this.nudge(Fighter.attackStep, GameCanvas2.knockbackPower);
        }
    }

    /**
     * Actions 16 and 17 slow down, can still be interrupted by a counter or knockback, and return
     * to neutral when the animation ends.
     */
    private void handleQuickAttack() {
        this.slowDown();
        if (this.tryCounterAttack()) {
            return;
        }
        if (this.tryKnockback()) {
            return;
        }
        if (this.sprite.isFinished()) {
            this.startAction((byte)1);
        }
    }

    /**
     * Action 18 can't be interrupted. It slows down, strikes on its frame and returns to neutral
     * at the end.
     */
    private void handleLongAttack() {
        this.slowDown();
        this.tryHitTargets();
        if (this.sprite.isFinished()) {
            this.startAction((byte)1);
        }
    }

    /**
     * The item needs at least one guard point. With 0 guard it returns false, so the calling
     * handler goes on to attack and movement checks in the same frame.
     */
    private boolean tryUseItem() {
        if (GameScreen.isPressed(Fighter.ITEM_MASK)) {
            if (this.getGuard() <= 0) {
                return false;
            }
            this.useItem();
            return true;
        }
        return false;
    }

    /**
     * True only during action 7, the item action started by useItem.
     */
    public boolean isKnockedDown() {
        return this.getAction() == 7;
    }

    /**
     * DOWN_MASK jumps facing 1 and GUARD_MASK jumps facing 2. DODGE_MASK starts action 11 and
     * keeps the current facing. All three use the blockStartFrame and blockEndFrame arc and choose
     * the non-attack landing path.
     */
    private boolean tryBlock() {
        if (GameScreen.isPressed(Fighter.DOWN_MASK)) {
            this.setDirection((byte)11, (byte)1);
            this.jump(Fighter.blockStartFrame, Fighter.blockEndFrame);
            this.isAttackAir = false;
            return true;
        }
        if (GameScreen.isPressed(Fighter.GUARD_MASK)) {
            this.setDirection((byte)11, (byte)2);
            this.jump(Fighter.blockStartFrame, Fighter.blockEndFrame);
            this.isAttackAir = false;
            return true;
        }
        if (GameScreen.isPressed(Fighter.DODGE_MASK)) {
            this.startAction((byte)11);
            this.jump(Fighter.blockStartFrame, Fighter.blockEndFrame);
            this.isAttackAir = false;
            return true;
        }
        return false;
    }

    /**
     * A second jump is allowed only with canDodge and exactly one counted jump. The second jump
     * raises actionCount to 2, which rules out a third.
     */
    private boolean tryRetreatBlock() {
        return this.canDodge && this.actionCount == 1 && this.tryBlock();
    }

    /**
     * Action 13 from the air: canPowerMove allows it after one counted jump or landing,
     * canPowerMoveB after two.
     */
    private boolean tryFollowUpA() {
        if (this.canPowerMove && this.actionCount == 1 && GameScreen.isPressed(Fighter.ATTACK_MASK)) {
            this.startAction((byte)13);
            return true;
        }
        if (this.canPowerMoveB && this.actionCount == 2 && GameScreen.isPressed(Fighter.ATTACK_MASK)) {
            this.startAction((byte)13);
            return true;
        }
        return false;
    }

    /**
     * Needs canGuardBreak. A double tap left or right starts action 14 facing that way.
     */
    private boolean tryReposition() {
        if (!this.canGuardBreak) {
            return false;
        }
        if (GameScreen.isDoubleTapped(Fighter.LEFT_MASK)) {
            this.setDirection((byte)14, (byte)1);
            return true;
        }
        if (GameScreen.isDoubleTapped(Fighter.RIGHT_MASK)) {
            this.setDirection((byte)14, (byte)2);
            return true;
        }
        return false;
    }

    /**
     * A fresh attack press during actions 14 to 17 switches to action 18 and nudges by knockbackX.
     */
    private boolean tryKnockback() {
        if (GameScreen.isPressed(Fighter.ATTACK_MASK)) {
            this.startAction((byte)18);
            this.nudge(Fighter.knockbackX, GameCanvas2.knockbackPower);
            return true;
        }
        return false;
    }

    /**
     * Needs canEvade. DODGE_MASK works for either facing, DOWN_MASK only when facing 1 and
     * GUARD_MASK only when facing 2. Any of them starts action 19, which later becomes the air
     * attack arc in startAirAttack.
     */
    private boolean tryCounterAttack() {
        if (!this.canEvade) {
            return false;
        }
        boolean b = false;
        final byte facing = this.getFacing();
        b |= GameScreen.isPressed(Fighter.DODGE_MASK);
        b |= (GameScreen.isPressed(Fighter.DOWN_MASK) && facing == 1);
        b |= (GameScreen.isPressed(Fighter.GUARD_MASK) && facing == 2);
        if (b) {
            this.startAction((byte)19);
            return true;
        }
        return false;
    }

    /**
     * An air counter is allowed only with canAirAttack and actionCount 1, so a second jump closes
     * the chance.
     */
    private boolean tryAirCounter() {
        return this.canAirAttack && this.actionCount == 1 && this.tryCounterAttack();
    }

    /**
     * Action 23 from the air: canComboA applies at actionCount 1 and canComboB at 2, each on an
     * attack press.
     */
    private boolean tryComboFollow() {
        if (this.canComboA && this.actionCount == 1 && GameScreen.isPressed(Fighter.ATTACK_MASK)) {
            this.startAction((byte)23);
            return true;
        }
        if (this.canComboB && this.actionCount == 2 && GameScreen.isPressed(Fighter.ATTACK_MASK)) {
            this.startAction((byte)23);
            return true;
        }
        return false;
    }

    /**
     * Action 19 waits for its animation, then starts action 20 with the airStartFrame and
     * airEndFrame jump.
     */
    private void startAirAttack() {
        if (this.sprite.isFinished()) {
            this.startAction((byte)20);
            this.jump(Fighter.airStartFrame, Fighter.airEndFrame);
            this.isAttackAir = true;
        }
    }

    private void finishAction() {
        if (this.sprite.isFinished()) {
            this.startAction((byte)1);
        }
    }

    /**
     * Action 13: a hit gives action 12 and a bounce with upAttackAnim.
     */
    private void performUpAttack() {
        this.tryAttackWithAnim((byte)12, Fighter.upAttackAnim);
    }

    /**
     * Action 23: a hit gives action 21 and a bounce with downAttackAnim.
     */
    private void performDownAttack2() {
        this.tryAttackWithAnim((byte)21, Fighter.downAttackAnim);
    }

    /**
     * Action 9 is entered and left with JUMP_MASK. A direction that differs from the facing only
     * turns the fighter, while the same direction switches to action 2. Both cases also step by
     * stepSpeed in that frame.
     */
    private void handleDash() {
        if (this.tryReposition()) {
            return;
        }
        if (this.tryBlock()) {
            return;
        }
        if (this.tryUseItem()) {
            return;
        }
        if (GameScreen.isActive(Fighter.ATTACK_MASK)) {
            this.startAction((byte)10);
        }
        else if (GameScreen.isPressed(Fighter.JUMP_MASK)) {
            this.startAction((byte)1);
        }
        else if (GameScreen.isActive(Fighter.LEFT_MASK)) {
            if (this.getFacing() == 1) {
                this.startAction((byte)2);
            }
            else {
                this.setDirectionY((byte)1);
            }
            this.tryMoveHorizontal(-Fighter.stepSpeed);
        }
        else if (GameScreen.isActive(Fighter.RIGHT_MASK)) {
            if (this.getFacing() == 2) {
                this.startAction((byte)2);
            }
            else {
                this.setDirectionY((byte)2);
            }
            this.tryMoveHorizontal(Fighter.stepSpeed);
        }
    }

    /**
     * Action 10 strikes on its frame and returns to action 9 rather than neutral.
     */
    private void handleCounterAttack() {
        this.tryHitTargets();
        if (this.sprite.isFinished()) {
            this.startAction((byte)9);
        }
    }

    // clears the follow-up flags of the basic attack chain
    private void performDownAttack() {
        this.hasHit = false;
        this.hasAttacked = false;
    }

    /**
     * Basic chain, actions 3 to 6. To move on, the strike must connect (hasAttacked) and the
     * follow-up key must be held at some frame (hasHit). For example, if action 3 connects and
     * attack is held, action 4 starts when the animation ends. If action 3 misses, the fighter
     * returns to action 1 even with the key held. Action 5 goes on to 6 only with
     * canSpecialFinisher.
     */
    private void handleBasicAttack() {
        Object o = null;
        // Returns before any hit or chain step while GameCanvas2.isTampered1() is true.
        if (GameCanvas2.isTampered1()) {
            return;
        }
        if (this.tryHitTargets()) {
            this.hasAttacked = true;
        }
        final byte action = this.getAction();
        if (action != 3 && action != 4) {
            if (action == 5 && GameScreen.isActive(Fighter.UP_MASK)) {
                this.hasHit = true;
            }
        }
        else if (GameScreen.isActive(Fighter.ATTACK_MASK)) {
            this.hasHit = true;
        }
        if (this.sprite.isFinished()) {
            if (this.hasAttacked && this.hasHit) {
                if (action == 3) {
                    this.startAction((byte)4);
                    return;
                }
                if (action == 4) {
                    this.startAction((byte)5);
                    return;
                }
                if (action == 5 && this.canSpecialFinisher) {
                    this.startAction((byte)6);
                    return;
                }
            }
            this.startAction((byte)1);
        }
    }

    /**
     * Acts only on jumpKickFrame. Every visible target that can be hit takes throwStun damage and
     * is unfrozen from useItem's freeze. It is also pushed opposite to its own facing by
     * throwKnockback. Sound and quake play on that frame even when nothing was hit.
     */
    private void performThrow() {
        if (this.sprite.getCurrentFrame() == Fighter.jumpKickFrame) {
            final Vector actors = GameCanvas2.getInstance().getVisibleTargets();
            for (int i = 0; i < actors.size(); ++i) {
                final Actor actor = (Actor)actors.elementAt(i);
                if (actor.canFlip()) {
                    GameCanvas2.getInstance().addAttachedEffect((byte)5, (byte)1, actor);
                    actor.setFrame(Fighter.throwStun);
                    actor.setFrozen(false);
                    actor.setLastAttacker(this);
                    actor.nudgeDir(Actor.mirrorDir(actor.getFacing()), Fighter.throwKnockback, GameCanvas2.knockbackPower);
                    if (!actor.isAlive()) {
                        // A target left not alive by the throw counts toward hitCounter, and every
                        // target hit adds one to the combo.
                        this.incrementHits();
                    }
                    this.incrementCombo();
                }
            }
            GameCanvas.getInstance().playSound(GameCanvas.soundSlot5, 1);
            GameCanvas2.getInstance().startQuake();
        }
    }

    /**
     * Action 7 runs the throw each frame and returns to neutral when its animation ends.
     */
    private void handleThrow() {
        this.performThrow();
        if (this.sprite.isFinished()) {
            this.startAction((byte)1);
        }
    }

    private void preUpdate() {
    }

    /**
     * Strikes only when the sprite is exactly on the action's strike frame. For each action, damage
     * is the amount passed to setFrame and push the knockback.
     * Returns true if anything was hit. Actions without a case return false at once.
     */
    private boolean tryHitTargets() {
        boolean hit = false;
        final byte action = this.getAction();
        final byte facing = this.getFacing();
        byte strikeFrame = 0;
        byte damage = 0;
        byte sound = 0;
        byte push = 0;
        switch (action) {
            case 3: {
                strikeFrame = Fighter.weakAttackStart;
                damage = Fighter.crouchAnimIndex;
                sound = GameCanvas.soundEnemyDie;
                push = Fighter.attack3Start;
                break;
            }
            case 4: {
                strikeFrame = Fighter.attack4Start;
                damage = Fighter.attack4Active;
                sound = GameCanvas.soundPlayerDie;
                push = Fighter.attack4End;
                break;
            }
            case 5: {
                strikeFrame = Fighter.attack5Start;
                damage = Fighter.attack5Active;
                sound = GameCanvas.soundSlot5;
                push = Fighter.attack5End;
                break;
            }
            case 6: {
                strikeFrame = Fighter.attack6Start;
                damage = Fighter.attack6Active;
                sound = GameCanvas.soundPlayerDie;
                push = Fighter.attack6End;
                break;
            }
            case 10: {
                strikeFrame = Fighter.attack10Start;
                damage = Fighter.attack10Active;
                sound = GameCanvas.soundEnemyDie;
                push = Fighter.attack10End;
                break;
            }
            case 13: {
                strikeFrame = Fighter.attack13Start;
                damage = Fighter.attack13Active;
                sound = GameCanvas.soundPlayerDie;
                push = Fighter.attack13End;
                break;
            }
            case 18: {
                strikeFrame = Fighter.attack18Start;
                damage = Fighter.attack18Active;
                sound = GameCanvas.soundPlayerDie;
                push = Fighter.attack18End;
                break;
            }
            case 23: {
                strikeFrame = Fighter.attack23Start;
                damage = Fighter.attack23Active;
                sound = GameCanvas.soundPlayerDie;
                push = Fighter.attack23End;
                break;
            }
            default: {
                return false;
            }
        }
        // Nothing happens on any other frame, so each attack deals its damage only on that one
        // frame.
        if (this.sprite.getCurrentFrame() == strikeFrame) {
            // Hit box of the current sprite frame. The same frame's tile rectangle is also stored
            // in attackBox.
            final Rect box = this.sprite.createSprite(0);
            this.captureAttackBox();
            final Vector enemies = GameCanvas2.getInstance().enemies;
            for (int i = 0; i < enemies.size(); ++i) {
                final Monster enemy = (Monster)enemies.elementAt(i);
                // Only enemies that can be hit are affected. Each overlapping enemy takes the same
                // damage and push, so several can be hit at once.
                if (enemy.canFlip() && box.intersects(enemy.getBounds())) {
                    // The boss below doesn't get setLastAttacker; only enemies are tagged here.
                    enemy.setLastAttacker(this);
                    enemy.setFrame(damage);
                    enemy.nudgeDir(facing, push, GameCanvas2.knockbackPower);
                    if (!enemy.isAlive()) {
                        // For example, on action 4's strike frame, two overlapping enemies with
                        // one dying add 1 to hitCounter and 2 to the combo, and append two entries
                        // to comboHistory.
                        this.incrementHits();
                    }
                    this.incrementCombo();
                    hit = true;
                }
            }
            final StageScene boss = GameCanvas2.getInstance().boss;
            if (boss != null && boss.canFlip() && box.intersects(boss.getBounds())) {
                boss.setFrame(damage);
                boss.nudgeDir(facing, push, GameCanvas2.knockbackPower);
                if (!boss.isAlive()) {
                    this.incrementHits();
                }
                this.incrementCombo();
                hit = true;
            }
            boolean audible = false;
            // Actions 13 and 23 play their sound only on a hit. Every other action plays it on the
            // strike frame even after a miss.
            if (action == 13 || action == 23) {
                audible = hit;
            }
            else {
                audible = true;
            }
            if (audible) {
                GameCanvas.getInstance().playSound(sound, 1);
            }
        }
        return hit;
    }

    /**
     * The fighter can be hit only while alive, not blinking, and not in its own action 7.
     */
    public boolean canFlip() {
        return this.isAlive() && !this.invulnerable && this.getAction() != 7;
    }

    /**
     * Action 26 returns to neutral once its animation ends.
     */
    private void handleWait() {
        if (this.sprite.isFinished()) {
            this.startAction((byte)1);
        }
    }

    /**
     * Action 25, started when damage empties the value, moves to action 27 and plays a sound once
     * its animation ends.
     */
    private void handleTaunt() {
        if (this.sprite.isFinished()) {
            this.startAction((byte)27);
            GameCanvas.getInstance().playSound(GameCanvas.soundSlot8, 1);
        }
    }

    /**
     * Action 7 keeps the fighter in place. On the map ground the target is dropped. Otherwise a
     * riding object is checked first and is told it was stepped on and updated before the offset
     * is taken, then a standing object is checked. With no support at all, landOnGround runs and
     * actions other than 24, 25 and 27 switch to 12.
     */
    protected void onLanded() {
        final byte action = this.getAction();
        if (action == 7) {
            return;
        }
        if (this.isGrounded()) {
            this.target = null;
            return;
        }
        this.target = this.findTouching(GameCanvas2.getInstance().ridingObjects);
        if (this.target != null) {
            this.target.onStepped();
            this.target.updateRide();
            this.updateTargetPosition();
            return;
        }
        this.target = this.findTouching(GameCanvas2.getInstance().standingObjects);
        if (this.target != null) {
            this.updateTargetPosition();
            return;
        }
        this.landOnGround();
        if (!this.canTurnTo(action)) {
            this.startAction((byte)12);
        }
    }

    /**
     * State 1 resets actionCount so air follow-ups count from zero again; state 2 drops the
     * target.
     */
    protected void setState(final byte b) {
        super.setState(b);
        switch (b) {
            case 1: {
                this.actionCount = 0;
                break;
            }
            case 2: {
                this.target = null;
                break;
            }
        }
    }

    /**
     * Sets the body box centred on x with its bottom at the origin: width idleAnimIndex, height
     * walkAnimIndex, or runAnimIndex in actions 9 and 10. For example, width 20 and height 40 give
     * (-10, -40, 20, 39).
     */
    private void setAttackBox(final byte b) {
        byte b2 = Fighter.walkAnimIndex;
        if (b == 9 || b == 10) {
            b2 = Fighter.runAnimIndex;
        }
        final byte b3 = Fighter.idleAnimIndex;
        this.body.setRect(-(b3 >> 1), -b2, b3, b2 - 1);
    }

    /**
     * Hurtbox has the same layout as the body box, from hitboxWidth and hitboxHeight: centred on
     * x, bottom at the origin.
     */
    private void initHurtbox() {
        this.hurtbox = new Rect(-(Fighter.hitboxWidth >> 1), -Fighter.hitboxHeight, Fighter.hitboxWidth, Fighter.hitboxHeight);
    }

    public Rect getHurtbox() {
        return this.shiftedBounds(this.hurtbox);
    }

    /**
     * Must run after target is set, since it reads the target's position.
     */
    protected void updateTargetPosition() {
        this.offsetX = this.getX() - this.target.getX();
        this.offsetY = this.getY() - this.target.getY();
    }

    /**
     * Keeps the fighter on its target. A push of 1 or 2 moves by 10 or -10 instead of keeping the
     * offset. Each axis step is passed through the clamp helpers and the smaller result is used.
     */
    public void followTarget() {
        if (this.target == null) {
            return;
        }
        final int currentIndex = this.getCurrentIndex();
        int n = 0;
        if (currentIndex == 1) {
            n = 10;
        }
        else if (currentIndex == 2) {
            n = -10;
        }
        else {
            n = this.target.getX() + this.offsetX - this.getX();
        }
        final int moveX = Math.min(n, this.clampHorizontal(n));
        final int dy = this.target.getY() + this.offsetY - this.getY();
        this.move(moveX, Math.min(dy, this.clampVertical(dy)));
    }

    /**
     * Each jump is counted for the air follow-up rules. The DOWN_MASK, GUARD_MASK and DODGE_MASK
     * keys are released so that holding them doesn't start another jump at once.
     */
    protected void jump(final int n, final int n2) {
        super.jump(n, n2);
        ++this.actionCount;
        GameScreen.releaseKeys(Fighter.DOWN_MASK | Fighter.GUARD_MASK | Fighter.DODGE_MASK);
    }

    protected void bounce(final int n, final int n2) {
        Object o = null;
        // Returns without bouncing or counting while GameCanvas2.isTampered0() is true.
        if (GameCanvas2.isTampered0()) {
            return;
        }
        super.bounce(n, n2);
        ++this.actionCount;
    }

    /**
     * Counted like a jump, so a fall from the landing check also takes part in the actionCount
     * tests.
     */
    protected void landOnGround() {
        super.landOnGround();
        ++this.actionCount;
    }

    /**
     * While steering along the jump, outside actions 24, 25 and 27, gravity is lowered by
     * retreatSpeed, or by airRetreatSpeed on the air arc. Landing then uses the action set of the
     * current arc. Follow-ups are offered only in its first two phases.
     */
    private void updateAirborne() {
        final byte action = this.getAction();
        int gravity = GameCanvas2.gravity;
        if (!this.canTurnTo(action) && this.isSteering()) {
            gravity += (this.isAttackAir ? (-Fighter.airRetreatSpeed) : (-Fighter.retreatSpeed));
        }
        this.setLookahead(gravity, 20);
        this.updateSlide();
        if (this.isAttackAir) {
            this.handleLanding((byte)20, (byte)21, (byte)22);
            if (action == 20 || action == 21) {
                if (this.tryAirCounter()) {
                    return;
                }
                if (this.tryComboFollow()) {
                    return;
                }
            }
        }
        else {
            this.handleLanding((byte)11, (byte)12, (byte)1);
            if (action == 11 || action == 12) {
                if (this.tryRetreatBlock()) {
                    return;
                }
                if (this.tryFollowUpA()) {
                    return;
                }
            }
        }
    }

    /**
     * True when the keys held match the facing: DODGE_MASK or DOWN_MASK for facing 1, DODGE_MASK
     * or GUARD_MASK for facing 2. Any other facing gives false.
     */
    private boolean isSteering() {
        boolean b = false;
        final byte facing = this.getFacing();
        if (facing == 1) {
            if (GameScreen.isActive(Fighter.DODGE_MASK | Fighter.DOWN_MASK)) {
                b = true;
            }
        }
        else if (facing == 2 && GameScreen.isActive(Fighter.DODGE_MASK | Fighter.GUARD_MASK)) {
            b = true;
        }
        return b;
    }

    /**
     * True for actions 24, 25 and 27. These are excluded from air steering, pickups and the fall
     * to action 12.
     */
    protected boolean canTurnTo(final byte b) {
        return b == 24 || b == 25 || b == 27;
    }

    /**
     * On a hit it switches to action b and bounces with strength b2, using the absolute remaining
     * lookahead distance as the second value. On a miss, once the animation ends a grounded
     * fighter returns to neutral. In the air the sprite goes back two frames, so the strike frame
     * comes round again until a hit or landing.
     */
    private void tryAttackWithAnim(final byte b, final byte b2) {
        if (this.tryHitTargets()) {
            this.startAction(b);
            this.setLookahead(GameCanvas2.gravity, 20);
            this.bounce(b2, Math.abs(this.getRemaining()));
            return;
        }
        if (this.sprite.isFinished()) {
            switch (this.getMoveMode()) {
                case 1: {
                    this.startAction((byte)1);
                    break;
                }
                case 2: {
                    this.sprite.setFrameIndex(this.sprite.getCurrentFrame() - 2);
                    break;
                }
            }
        }
    }

    /**
     * The count is stored in a byte, and updateInvulnerable runs i+1 frames before clearing it.
     * Nothing is set while GameCanvas2.isTampered0() is true.
     */
    private void startInvulnerable(final int i) {
        Object o = null;
        if (GameCanvas2.isTampered0()) {
            return;
        }
        this.invulnerable = true;
        this.invulnerableFrames = (byte)i;
    }

    private void stopInvulnerable() {
        this.invulnerable = false;
        this.invulnerableFrames = 0;
        this.sprite.setVisible(true);
    }

    /**
     * For example, with 11 frames the counter runs 11 down to 0 over 12 updates, visible on even
     * counts, and stops when it reaches -1.
     */
    private void updateInvulnerable() {
        if (this.invulnerable) {
            // blink by toggling visibility every other frame
            final boolean visible = (this.invulnerableFrames & 0x1) == 0x0;
            this.sprite.setVisible(visible);
            this.invulnerableFrames--;
            if (this.invulnerableFrames < 0) {
                this.stopInvulnerable();
            }
        }
    }

    /**
     * Clamps to 0..maxGuard. For example, guard 3 with maxGuard 5 and addGuard(4) stores 5.
     * prevGuard is updated on every call, even when the value doesn't change.
     */
    public void setGuard(int n) {
        if (n > this.maxGuard) {
            n = this.maxGuard;
        }
        else if (n < 0) {
            n = 0;
        }
        this.prevGuard = this.guard;
        this.guard = (byte)n;
    }

    public void addGuard(final int n) {
        this.setGuard(this.guard + n);
        GameCanvas2.getInstance().animateSpUp();
    }

    public void useGuard(final int n) {
        this.setGuard(this.guard - n);
        GameCanvas2.getInstance().animateSpDown();
    }

    public byte getGuard() {
        return this.guard;
    }

    /**
     * Returns 0 instead of the stored value while GameCanvas2.isTampered1() is true.
     */
    public byte getPrevGuard() {
        Object o = null;
        if (GameCanvas2.isTampered1()) {
            return 0;
        }
        return this.prevGuard;
    }

    public byte getMaxGuard() {
        return this.maxGuard;
    }

    /**
     * Only a positive amount notifies the canvas.
     */
    public void heal(final int n) {
        super.heal(n);
        if (n > 0) {
            GameCanvas2.getInstance().onHealed();
        }
    }

    /**
     * The canvas is notified on every call, whatever the amount.
     */
    public void decreaseValue(final int n) {
        super.decreaseValue(n);
        GameCanvas2.getInstance().onDamaged();
    }

    /**
     * Raises the limit, then heals by the gap so the value ends full.
     */
    public void setHealthLimit(final int n) {
        super.setHealthLimit(n);
        super.heal(this.getMaxValue() - this.getValue());
        GameCanvas2.getInstance().showMaxHpUp();
        GameCanvas2.getInstance().showHpFlash();
    }

    /**
     * Keeps the maximum between 1 and maxPower, so it must run after maxPower is set. For example,
     * 0 becomes 1 and 15 with maxPower 10 becomes 10.
     */
    public void setMaxValue(int n) {
        if (n < 1) {
            n = 1;
        }
        else if (n > this.maxPower) {
            n = this.maxPower;
        }
        super.maxValue = (byte)n;
    }

    public byte getMaxPower() {
        return this.maxPower;
    }

    /**
     * Sets the value to the current maximum, except while GameCanvas2.isTampered0() is true.
     */
    public void refillValue() {
        Object o = null;
        if (GameCanvas2.isTampered0()) {
            return;
        }
        this.setValue(super.maxValue);
    }

    public void refillGuard() {
        this.setGuard(this.maxGuard);
    }

    /**
     * Refills value and guard, then gives 30 frames of blinking invulnerability.
     */
    public void revive() {
        this.refillValue();
        this.refillGuard();
        this.startInvulnerable(30);
    }

    /**
     * Adds to money, then shows a popup for n at the fighter's x and the top of its bounds.
     */
    public void addMoney(final int n) {
        this.setMoney(this.money + n);
        GameCanvas2.getInstance().rollScore();
        final short x = this.getX();
        final int y = this.getBounds().y;
        GameCanvas2.getInstance().addScorePopup(n, x, y);
    }

    /**
     * Stores the old amount in prevMoney before replacing it.
     */
    public void setMoney(final int money) {
        this.prevMoney = this.money;
        this.money = money;
    }

    public int getMoney() {
        return this.money;
    }

    public int getPrevMoney() {
        return this.prevMoney;
    }

    public void incrementHits() {
        ++this.hitCounter;
    }

    public int getHitCount() {
        return this.hitCounter;
    }

    public void setHitCount(final int hitCounter) {
        this.hitCounter = hitCounter;
    }

    /**
     * Each hit raises the current combo, lifts maxCombo if exceeded and queues the new count. For
     * example, three hits from 0 queue 1, 2, 3. Nothing changes while GameCanvas2.isTampered0() is
     * true.
     */
    public void incrementCombo() {
        Object o = null;
        if (GameCanvas2.isTampered0()) {
            return;
        }
        ++this.comboCounter;
        if (this.comboCounter > this.maxCombo) {
            this.maxCombo = this.comboCounter;
        }
        this.comboHistory.addElement(new Integer(this.comboCounter));
    }

    public void setComboCount(final int comboCounter) {
        this.comboCounter = comboCounter;
    }

    /**
     * Removes and returns the oldest queued combo count, or -1 when the queue is empty.
     */
    public int pollCombo() {
        if (this.comboHistory.size() > 0) {
            final int intValue = (Integer)this.comboHistory.firstElement();
            this.comboHistory.removeElementAt(0);
            return intValue;
        }
        return -1;
    }

    public int getComboQueueSize() {
        return this.comboHistory.size();
    }

    public void setMaxCombo(final int maxCombo) {
        this.maxCombo = maxCombo;
    }

    public int getMaxCombo() {
        return this.maxCombo;
    }

    /**
     * Skipped in actions 24, 25 and 27. Only visible, settled pickups that touch the fighter
     * count. When health or guard is already full, or the maximum has reached maxPower, the pickup
     * is hidden and paid out as money instead. For example, amount 2 with healthBonus 50 adds 100.
     * A non-zero b shows an attached effect; type 5 shows none.
     */
    private void collectPickups() {
        if (this.canTurnTo(this.getAction())) {
            return;
        }
        final Vector pickups = GameCanvas2.getInstance().effects;
        for (int i = pickups.size() - 1; i >= 0; --i) {
            final Creature pickup = (Creature)pickups.elementAt(i);
            if (!pickup.isHidden() && pickup.isSettled() && this.touches(pickup)) {
                final byte type = pickup.getType();
                byte b = 0;
                switch (type) {
                    case 1: {
                        if (this.value < this.maxValue) {
                            pickup.applyEffect();
                            b = 1;
                            break;
                        }
                        // already full: the pickup is turned into money
                        pickup.setHidden(true);
                        this.addMoney(pickup.getAmount() * GameCanvas2.healthBonus);
                        b = 7;
                        break;
                    }
                    case 2: {
                        if (this.guard < this.maxGuard) {
                            pickup.applyEffect();
                            b = 2;
                            break;
                        }
                        pickup.setHidden(true);
                        this.addMoney(pickup.getAmount() * GameCanvas2.guardBonus);
                        b = 7;
                        break;
                    }
                    case 3: {
                        if (this.maxValue < this.maxPower) {
                            pickup.applyEffect();
                            b = 3;
                            break;
                        }
                        pickup.setHidden(true);
                        this.addMoney(pickup.getAmount() * GameCanvas2.powerBonus);
                        b = 7;
                        break;
                    }
                    case 4: {
                        pickup.applyEffect();
                        GameCanvas.getInstance().playSound(GameCanvas.soundSlot6, 1);
                        b = 7;
                        break;
                    }
                    case 5: {
                        pickup.applyEffect();
                        GameCanvas2.getInstance().setBossPhase((byte)8);
                        break;
                    }
                }
                if (b != 0) {
                    GameCanvas2.getInstance().addAttachedEffect(b, (byte)1, this);
                }
            }
        }
    }

    /**
     * Scripted walk: params hold target x, target y and step speed.
     */
    public MoveEntry createWalkMove(final int n, final int n2, final int n3) {
        final MoveEntry moveEntry = new MoveEntry();
        moveEntry.type = 2;
        moveEntry.params = new int[3];
        moveEntry.params[0] = n;
        moveEntry.params[1] = n2;
        moveEntry.params[2] = n3;
        return moveEntry;
    }

    /**
     * Only on the ground: faces toward the target x, facing 2 when x is at or left of it, and puts
     * the fighter at its own current position.
     */
    public void startWalkMove(final MoveEntry moveEntry) {
        if (this.getMoveMode() == 1) {
            final short x = this.getX();
            final short y = this.getY();
            this.setDirection((byte)2, (x <= moveEntry.params[0]) ? (byte)2 : (byte)1);
            this.setPosition(x, y);
        }
    }

    /**
     * On the ground the fighter steps until it reaches the target x, then goes neutral and snaps
     * to the exact target. In the air it falls and re-aims once landed. Status and the sprite
     * advance on every call.
     */
    public boolean updateWalkMove(final MoveEntry moveEntry) {
        boolean arrived = false;
        switch (this.getMoveMode()) {
            case 1: {
                final int n = moveEntry.params[0];
                final int n2 = moveEntry.params[1];
                arrived = this.stepToward(n, n2, moveEntry.params[2]);
                if (arrived) {
                    this.startAction((byte)1);
                    this.setPosition(n, n2);
                }
                this.onLanded();
                break;
            }
            case 2: {
                this.updateAirMotion();
                if (this.getMoveMode() == 1) {
                    this.startWalkMove(moveEntry);
                    break;
                }
                break;
            }
        }
        this.updateStatus();
        this.advanceSprite();
        return arrived;
    }

    private void useItem() {
        this.startAction((byte)7);
        this.useGuard(1);
        final Vector actors = GameCanvas2.getInstance().getVisibleTargets();
        for (int i = 0; i < actors.size(); ++i) {
            final Actor actor = (Actor)actors.elementAt(i);
            if (actor.canFlip()) {
                actor.setFrozen(true);
            }
        }
    }

    private void updateStatus() {
        if (this.isAlive()) {
            this.collectPickups();
            this.updateInvulnerable();
            this.updateEffects();
        }
    }

    private void advanceSprite() {
        this.sprite.advanceCursor();
    }

    private void updateAirMotion() {
        this.setLookahead(GameCanvas2.gravity, 20);
        this.updateSlide();
        if (this.isAttackAir) {
            this.handleLanding((byte)20, (byte)21, (byte)22);
        }
        else {
            this.handleLanding((byte)11, (byte)12, (byte)1);
        }
    }

    /**
     * Moves by speed in the facing direction. Arrival depends only on x passing the target in that
     * direction; the y argument isn't used. For example, facing 2 at x 95 toward 100 with speed 8
     * reaches 103, which counts as arrived.
     */
    private boolean stepToward(final int n, final int n2, final int n3) {
        boolean b = false;
        final byte facing = this.getFacing();
        this.tryMoveHorizontal(Actor.directionalAbs(n3, facing));
        final short x = this.getX();
        if (facing == 2) {
            if (x >= n) {
                b = true;
            }
        }
        else if (facing == 1 && x <= n) {
            b = true;
        }
        return b;
    }

    /**
     * Scripted jump: params hold the facing and a lookahead threshold.
     */
    public MoveEntry createJumpMove(final byte b, final int n) {
        final MoveEntry moveEntry = new MoveEntry();
        moveEntry.type = 5;
        moveEntry.params = new int[2];
        moveEntry.params[0] = b;
        moveEntry.params[1] = n;
        return moveEntry;
    }

    /**
     * Uses the same arc as tryBlock, facing params[0].
     */
    public void startJumpMove(final MoveEntry moveEntry) {
        this.setDirection((byte)11, (byte)moveEntry.params[0]);
        this.jump(Fighter.blockStartFrame, Fighter.blockEndFrame);
    }

    /**
     * Done when on the ground, when getRemaining() reaches params[1], or when the fighter lands
     * during this call.
     */
    public boolean updateJumpMove(final MoveEntry moveEntry) {
        boolean b = false;
        switch (this.getMoveMode()) {
            case 1: {
                b = true;
                this.onLanded();
                break;
            }
            case 2: {
                this.updateAirMotion();
                if (this.getRemaining() >= moveEntry.params[1]) {
                    b = true;
                }
                if (this.getMoveMode() == 1) {
                    b = true;
                    break;
                }
                break;
            }
        }
        this.updateStatus();
        this.advanceSprite();
        return b;
    }

    /**
     * Scripted roll: params hold target x and y.
     */
    public MoveEntry createRollMove(final int n, final int n2) {
        final MoveEntry moveEntry = new MoveEntry();
        moveEntry.type = 6;
        moveEntry.params = new int[2];
        moveEntry.params[0] = n;
        moveEntry.params[1] = n2;
        return moveEntry;
    }

    /**
     * Only on the ground: starts action 14 facing toward the target x.
     */
    public void startRollMove(final MoveEntry moveEntry) {
        if (this.getMoveMode() == 1) {
            final short x = this.getX();
            final short y = this.getY();
            this.setDirection((byte)14, (x <= moveEntry.params[0]) ? (byte)2 : (byte)1);
            this.setPosition(x, y);
        }
    }

    /**
     * Action 14 steps by jumpAnimIndex until its animation ends, then action 15 steps by
     * attackStep. Reaching the target x snaps to it and ends the move. Landing from the air starts
     * the roll again.
     */
    public boolean updateRollMove(final MoveEntry moveEntry) {
        boolean b = false;
        switch (this.getMoveMode()) {
            case 1: {
                final int n = moveEntry.params[0];
                final int n2 = moveEntry.params[1];
                final byte action = this.getAction();
                if (action == 14) {
                    b = this.stepToward(n, n2, Fighter.jumpAnimIndex);
                    if (this.sprite.isFinished()) {
                        this.startAction((byte)15);
                    }
                }
                else if (action == 15) {
                    b = this.stepToward(n, n2, Fighter.attackStep);
                }
                if (b) {
                    this.startAction((byte)1);
                    this.setPosition(n, n2);
                }
                this.onLanded();
                break;
            }
            case 2: {
                this.updateAirMotion();
                if (this.getMoveMode() == 1) {
                    this.startRollMove(moveEntry);
                    break;
                }
                break;
            }
        }
        this.updateStatus();
        this.advanceSprite();
        return b;
    }

    public MoveEntry createKnockbackMove() {
        final MoveEntry moveEntry = new MoveEntry();
        moveEntry.type = 7;
        return moveEntry;
    }

    /**
     * Starts action 18 with its knockbackX nudge, as tryKnockback does.
     */
    public void startKnockbackMove(final MoveEntry moveEntry) {
        this.startAction((byte)18);
        this.nudge(Fighter.knockbackX, GameCanvas2.knockbackPower);
    }

    /**
     * Done when action 18's animation ends on the ground. In the air it only falls, so it can't
     * finish there.
     */
    public boolean updateKnockbackMove(final MoveEntry moveEntry) {
        boolean b = false;
        switch (this.getMoveMode()) {
            case 1: {
                this.slowDown();
                this.tryHitTargets();
                if (this.sprite.isFinished()) {
                    this.startAction((byte)1);
                    b = true;
                }
                this.onLanded();
                break;
            }
            case 2: {
                this.updateAirMotion();
                break;
            }
        }
        this.updateStatus();
        this.advanceSprite();
        return b;
    }

    /**
     * Scripted single action: params hold the action number.
     */
    public MoveEntry createActionMove(final byte b) {
        final MoveEntry moveEntry = new MoveEntry();
        moveEntry.type = 8;
        moveEntry.params = new int[1];
        moveEntry.params[0] = b;
        return moveEntry;
    }

    public void startActionMove(final MoveEntry moveEntry) {
        this.startAction((byte)moveEntry.params[0]);
    }

    /**
     * Strikes on the action's frame if it has one. It is done when the animation ends on the
     * ground and never while airborne.
     */
    public boolean updateActionMove(final MoveEntry moveEntry) {
        boolean b = false;
        switch (this.getMoveMode()) {
            case 1: {
                this.tryHitTargets();
                if (this.sprite.isFinished()) {
                    this.startAction((byte)1);
                    b = true;
                }
                this.onLanded();
                break;
            }
            case 2: {
                this.updateAirMotion();
                break;
            }
        }
        this.updateStatus();
        this.advanceSprite();
        return b;
    }

    public MoveEntry createFinisherMove() {
        final MoveEntry moveEntry = new MoveEntry();
        moveEntry.type = 9;
        return moveEntry;
    }

    public void startFinisherMove(final MoveEntry moveEntry) {
        this.startAction((byte)13);
    }

    /**
     * Runs the action 13 attack while it lasts. It is done on any call made on the ground, or on
     * the frame the fighter lands.
     */
    public boolean updateFinisherMove(final MoveEntry moveEntry) {
        boolean b = false;
        if (this.getAction() == 13) {
            this.tryAttackWithAnim((byte)12, Fighter.upAttackAnim);
        }
        switch (this.getMoveMode()) {
            case 1: {
                this.onLanded();
                b = true;
                break;
            }
            case 2: {
                this.updateAirMotion();
                if (this.getMoveMode() == 1) {
                    b = true;
                    break;
                }
                break;
            }
        }
        this.updateStatus();
        this.advanceSprite();
        return b;
    }

    public MoveEntry createItemMove() {
        final MoveEntry moveEntry = new MoveEntry();
        moveEntry.type = 10;
        return moveEntry;
    }

    public void startItemMove(final MoveEntry moveEntry) {
        this.useItem();
    }

    /**
     * Runs the throw each call and ends with neutral when the animation finishes. Pickups,
     * invulnerability and movement aren't updated here.
     */
    public boolean updateItemMove(final MoveEntry moveEntry) {
        boolean b = false;
        this.performThrow();
        if (this.sprite.isFinished()) {
            this.startAction((byte)1);
            b = true;
        }
        this.advanceSprite();
        return b;
    }

    public MoveEntry createWaitMove(final int n) {
        final MoveEntry moveEntry = new MoveEntry();
        moveEntry.type = 11;
        moveEntry.params = new int[1];
        moveEntry.params[0] = n;
        return moveEntry;
    }

    /**
     * Stores the frame count for updateWaitMove.
     */
    public void startWaitMove(final MoveEntry moveEntry) {
        this.stunTimer = (short)moveEntry.params[0];
    }

    /**
     * For example, 3 returns true on the third update. A start value of 0 or less never counts
     * down, so the move never finishes.
     */
    public boolean updateWaitMove(final MoveEntry moveEntry) {
        boolean b = false;
        if (this.stunTimer > 0) {
            --this.stunTimer;
            if (this.stunTimer == 0) {
                b = true;
            }
        }
        this.advanceSprite();
        return b;
    }

    /**
     * Copies the rectangle of part 0 of the sprite's current tile.
     */
    private void captureAttackBox() {
        final int frame = this.sprite.getTileIndex();
        this.attackBox = this.sprite.tileMap.getPartRect(frame, 0);
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Moves by n but keeps x between left and right, the map's bounds. */
    private void clampScroll(final int n, final int left, final int right) {
        super.moveX(Math.max(left, Math.min(this.getX() + n, right)) - this.getX());
    }

    /** How the object stood on pushes the fighter: 1 right, 2 left, 0 not at all. */
    private int getCurrentIndex() {
        return this.target.getPush();
    }

    /** Hook after the status updates; the fighter's effects run on their own. */
    private void updateEffects() {
    }

    /** Raises the health limit by n, which also heals to it. */
    public void increaseMaxValue(final int n) {
        this.setHealthLimit(this.getMaxValue() + n);
    }
}
