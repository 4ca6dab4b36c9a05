/*
 * Actor is the abstract base for sprites that move on the shared static map. It keeps a
 * bottom-centre position that setX and setY copy into both the renderer and the Mover hitbox, so
 * those two setters are the only way to move. Slides and airborne moves use a travel/remaining
 * pair: updateSlide turns them into steps, and tryMoveHorizontal and tryMoveVertical cut each step
 * down to the nearest limit from the map, the game's blockers and its enemies. The map and sprite
 * must be set before an actor moves or draws. Subclasses supply update and applyDirection and
 * react through the canTurnTo and onLanded hooks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// -----------------------------------------------------------------
// Actor  --  base class of every map sprite
//
// An Actor has a position measured on its bottom-centre origin,
// a direction, an animation, a body hitbox, and a slide/fall state.
// The map it moves on is the shared static Actor.map.
// -----------------------------------------------------------------
public abstract class Actor {

    // Shared map used for positioning and collision.
    public static TileMap2 map;
    /**
     * Hitbox whose offset follows posX/posY. Every map probe, scan and actor-to-actor gap in this
     * class is computed from it.
     */
    protected Mover body = new Mover();

    // ---- place ----
    private short posX;              // bottom-centre of the sprite
    private short posY;
    /**
     * Holds the x from before the last real change; setX leaves it alone when the new x equals the
     * current one.
     */
    private short prevX;
    private short prevY;

    // ---- appearance ----
    protected byte kind;
    /**
     * Created by setSprite. setX, setY and the pose methods use it without a null check, so it
     * must exist before the actor is positioned.
     */
    protected TileMapRenderer sprite;

    // ---- direction / state ----
    private byte facing;             // 1 = left, 2 = right
    private byte prevFacing;
    /**
     * Changed together with facing in setDirection, which also keeps the previous pair.
     */
    private byte action;
    private byte prevAction;
    private boolean changed;
    /**
     * Counts tick() calls since the last setChanged(true). It lets subclasses time an action from
     * the moment it began.
     */
    private int frameTick;

    // ---- directional travel state ----
    private int travel, remaining;
    private int prevTravel, prevRemaining;
    /**
     * Added to travel by slowDown, but only while its sign is opposite to travel's, so it can only
     * bring travel toward zero.
     */
    private int slide;                 // how fast travel shrinks
    private int lookahead, lookaheadLimit; // per-step increase of remaining, and its cap
    /**
     * Set by updateSlide: true when that axis moved less than requested. handleLanding reads them.
     */
    protected boolean blockedX, blockedY;

    /**
     * Only 1 or 2 are ever stored, because setState returns early for any other value.
     */
    protected byte state;

    protected boolean hidden;

    // ---- hit points (player, enemies, boss) ----
    protected byte value, maxValue, prevValue;
    private boolean frozen;                // held by the player's special
    private Actor lastAttacker;

    // -----------------------------------------------------------------
    // Abstract contract
    // -----------------------------------------------------------------
    public abstract void update();

    /**
     * The map-to-screen conversion happens in getScreenX/getScreenY, so the sprite follows the
     * camera.
     */
    public void draw(Graphics g) {
        if(isHidden()) {
            return;
        }
        if (sprite != null) {
            int dx = getScreenX();
            int dy = getScreenY();
            sprite.drawCell(g, dx, dy);
        }
    }

    public byte getKind() { return kind; }

    // -----------------------------------------------------------------
    // Hit points
    // -----------------------------------------------------------------
    public byte getValue() { return value; }
    public byte getMaxValue() { return maxValue; }
    public byte getPrevValue() { return prevValue; }

    /** Clamped to 0..maxValue; the old value is kept as the previous one. */
    public void setValue(int v) {
        prevValue = value;
        // With maxValue 10: setValue(15) gives 10, setValue(-4) gives 0, and prevValue keeps the
        // old value in both cases.
        value = (byte) Math.max(0, Math.min(v, maxValue));
    }

    public void heal(int n) { setValue(value + n); }
    public void decreaseValue(int n) { setValue(value - n); }
    /**
     * Does not re-clamp the current value; a value above the new maximum stays until the next
     * setValue.
     */
    public void setMaxValue(int n) { maxValue = (byte) n; }
    public void setHealthLimit(int n) { setMaxValue(n); }
    public boolean isAlive() { return value > 0; }

    public boolean isFrozen() { return frozen; }
    public void setFrozen(boolean f) { frozen = f; }

    /** Whether the actor can be hit now; subclasses that can be hit say when. */
    public boolean canFlip() { return false; }

    /** Takes a hit of damage points; actors that can be hit override it. */
    public void setFrame(int damage) {}

    public void setLastAttacker(Actor a) { lastAttacker = a; }

    /**
     * One step of a hurt state: the knockback slides out, and when the hurt animation ends the
     * actor goes on with next, or with ifDead once it has no hit points left.
     */
    protected void scheduleAction(byte next, byte ifDead) {
        // Each call moves by the current knockback travel and decays it, so this has to run every
        // step of the hurt state.
        slowDown();
        if (sprite.isFinished()) {
            startAction(isAlive() ? next : ifDead);
        }
    }

    public void setPosition(int x, int y) { setX(x); setY(y); }

    // --- Movement -------------------------------------------------------

    public void setX(int x) {
        if (posX != x) {
            // The cast to short truncates coordinates outside the short range.
            prevX = posX;  posX = (short) x;
            // The sprite and the body both take the new origin, which keeps the drawn image and
            // the hitbox aligned.
            sprite.setOriginX(x);
            body.setOffsetX(x);
        }
    }

    public void setY(int y) {
        if (posY != y) {
            prevY = posY;  posY = (short) y;
            sprite.setOriginY(y);
            body.setOffsetY(y);
        }
    }

    public void move(int dx, int dy) { moveX(dx); moveY(dy); }

    /** Shift only horizontally. */
    public void moveX(int dx) {
        if (GameCanvas2.isTampered0()) return;
        if (dx != 0) setX(posX + dx);
    }

    /** Shift only vertically. */
    public void moveY(int dy) {
        if (dy != 0) setY(posY + dy);
    }

    // --- Accessors --------------------------------------------------------

    public final short getX() { return posX; }
    public final short getY() { return posY; }

    /** Snap to the tile's horizontal centre, on the tile row's BOTTOM. */
    public void snapToTile(int col, int row) {
        // y is the top of the next row, which is the bottom edge of row, matching the
        // bottom-centre origin. With a tile width of 16, x lands 8 pixels right of the column's
        // left edge.
        setPosition(
            map.tileToX(col) + (map.tileWidth() >> 1),
            map.tileToY(row + 1));
    }

    public int getScreenX() { return map.view().toScreenX(posX); }
    public int getScreenY() { return map.view().toScreenY(posY); }

    public int getBodyLeft() { return body.resolve().x; }
    public int getBodyTop() { return body.resolve().y; }

    public void setSprite(Image img, SpriteDataReader cfg) {
        sprite = new TileMapRenderer(img, cfg);
    }

    // --- State changes -------------------------------------

    /** React to a direction change. */
    protected abstract void applyDirection(byte dir, byte dirTo);

    protected void setChanged(boolean b) {
        changed = b;
        if(changed) {
            // Only a true value restarts the animation count; setChanged(false) keeps it running.
            frameTick = 0;//clear tick
        }
    }

    protected boolean isChanged() {
        return changed;
    }


    /** Call once per logic step to age the animation. */
    protected void tick() {
        frameTick ++;

        // Wraps just below Integer.MAX_VALUE so getFrameTick never turns negative.
        if(frameTick >= 2147483637) {
            frameTick = 0;//avoid overflow
        }
    }

    protected int getFrameTick() {
        return frameTick;
    }

    /** Set the direction; fires applyDirection on a change. */
    public void setDirection(byte action, byte facing) {
        if (this.action != action || this.facing != facing) {
            // Runs before the fields change, so the subclass sees the old pair through
            // getAction/getFacing and the new pair as arguments.
            applyDirection(action, facing);
            setChanged(true);
            prevFacing = this.facing;
            this.facing = facing;
            prevAction = this.action;
            this.action = action;
        }
    }

    public void startAction(byte action) {
        setDirection(action, facing);
    }

    public byte getAction() {
        return action;
    }

    /**
     * Keeps the current action and changes only the facing.
     */
    public void setDirectionY(byte facing) {
        setDirection(action, facing);
    }

    public byte getFacing() {
        return facing;
    }

    // --- Outward poses (flip appearance, keep position) ------------------

    /** Flip sprite and body; pose 1 mirrors. */
    protected void setPose(byte pose) {
        // Pose 1 gives tile flip 2 and any other pose gives 0; the body gets the same value, so
        // the hitbox mirrors with the art.
        int tileFlip = (pose == 1) ? 2 : 0;
        sprite.setTileFlip(tileFlip);
        body.setScale(tileFlip);
    }

    /** Flip sprite and body; pose 2 mirrors. */
    protected void setAlternatePose(byte pose) {
        if (GameCanvas2.isTampered0()) return;
        int tileFlip = (pose == 2) ? 2 : 0;
        sprite.setTileFlip(tileFlip);
        body.setScale(tileFlip);
    }

    // =================================================================
    // Blocking
    // =================================================================
    protected int getCollisionSide() {
        // Left contact is checked first, so it wins when both sides touch; 0 means neither side
        // touches within the move limit.
        int limit = moveLimit();

        if (body.probeLeft(map, limit) != 0) {
            return 1;
        }
        if (body.probeRight(map, limit) != 0) {
            return 2;
        }
        return 0;
    }

    public void faceTowards(Actor ref) {
        // Equal x counts as being to the right of ref, so the actor faces 1 (left).
        setDirectionY((getX() >= ref.getX())
            ? (byte) 1
            : (byte) 2);
    }

    public void faceAway(Actor ref) {
        // If ref faces 1 this actor faces 2; any other facing of ref gives 1.
        setDirectionY((ref.getFacing() == 1)
            ? (byte) 2
            : (byte) 1);
    }

    // =================================================================
    // Body helpers
    // =================================================================
    /** Body hitbox. */
    public Rect getBounds() { return body.resolve(); }

    // =================================================================
    // Camera-culling
    // =================================================================
    public boolean isInView() {
        // Culling tests the body hitbox, not the sprite image, against the camera rectangle.
        Rect view = map.view().bounds();
        return getBounds().intersects(view);
    }

    protected Rect shiftedBounds(Rect b) {
        if (b != null) {
            // b is treated as local to the actor: a copy is mirrored by the current tile flip,
            // then moved to the position. A null b gives null.
            Rect ret = new Rect(b);

            if (sprite != null) ret.transform(sprite.getTileFlip());
            ret.translate(posX, posY);
            return ret;
        }
        return null;
    }

    // =================================================================
    // Directional travel
    // =================================================================
    public void setTravelState(int travel, int remaining) {
        setTravel(travel);  setRemaining(remaining);
    }

    public void setTravel(int t) { prevTravel = travel; travel = t; }

    public void setRemaining(int r) { prevRemaining = remaining;
        remaining = r; }

    public final int getTravel() { return travel; }

    public final int getRemaining() { return remaining; }

    public final int getPrevRemaining()  { return prevRemaining;  }

    // ------------------------------------------------------------
    // State
    // ------------------------------------------------------------
    protected void setState(byte s) {
        // State 1 clears travel, remaining and lookahead; state 2 clears slide, so slowDown stops
        // acting. Any other value returns before state is assigned.
        switch (s) {
            case 1:
                setTravelState(0, 0);
                lookahead = 0;  break;
            case 2:
                slide = 0;       break;
            default:
                return;// no state changes
        }
        state = s;
    }

    protected byte getMoveMode() { return state; }

    // ------------------------------------------------------------
    // Building blocks: swept X/Y move.
    // ------------------------------------------------------------

    /** Set the per-step increase of remaining and its upper limit. */
    protected void setLookahead(int step, int limitedRemaining) {
        lookahead      = step;
        lookaheadLimit = limitedRemaining;
    }

    protected void startSlide(int t, int s) {
        // setState runs first because it zeroes slide; the travel and remaining set next are kept.
        setState((byte) 2);
        setTravelState(t, s);
    }

    protected void updateSlide() {
        int yRem  = getRemaining();
        int xTrav = getTravel();
        // The vertical move takes remaining plus half the lookahead, a midpoint between the old
        // and new speeds, while the stored remaining takes the full step capped at lookaheadLimit.
        // For example, remaining -8, lookahead 2 and limit 6 move -7 and store -6.
        int xTry = yRem + (lookahead >> 1);
        int yTry = yRem + lookahead;
        if(yTry > lookaheadLimit) {
            yTry = lookaheadLimit;
        }

        setRemaining(yTry);
        // Horizontal moves first, so the vertical sweep starts from the new x.
        blockedX = tryMoveHorizontal(xTrav);
        blockedY = tryMoveVertical(xTry);
    }

    protected void handleLanding(byte mirrorX,
                               byte changeX,
                               byte idleX) {
        byte x = getAction();
        // While rising, a ceiling hit zeroes remaining, and the rising action mirrorX becomes
        // changeX once remaining is no longer negative. Otherwise a side hit stops travel and a
        // floor hit lands, switching to state 1 and calling onLanded; the action switches unless
        // canTurnTo(action) is true.
        if (getPrevRemaining() < 0) {
            if (blockedY) setRemaining(0);
            if (getRemaining() >= 0 && x == mirrorX) startAction(changeX);
        } else {
            if (blockedX) {
                setTravel(0);
                if (!canTurnTo(x) && x != changeX) startAction(changeX);
            }
            if (blockedY) {
                setState((byte) 1);
                if (!canTurnTo(x)) startAction(idleX);
                onLanded();
            }
        }
    }

    /** Subclass hook: called when an airborne move lands.  Default no-op. */
    protected void onLanded() {}

    /** Subclass hook: when true, a blocked move or landing keeps the
     *  current direction.  Default false. */
    protected boolean canTurnTo(byte dir) { return false; }

    protected byte findSideWall(int dx) {
        if (GameCanvas2.isTampered1()) return 0;
        Rect b = getBounds();
        // Samples one pixel beyond the leading edge of the body, one pixel below its bottom.
        int x1 = (dx > 0) ? b.x + b.width + 1 : b.x - 1;
        int y1 = b.y + b.height + 1;
        int cx = map.tileCol(x1);
        int cy = map.tileRow(y1);
        // Step up: checks the two tile rows above the foot row
        if (map.tileFlags(
            cx, cy - 1, 4) == 4
            && map.tileFlags(cx, cy - 2,
                1)
                == 1) {
            return 1;
        }
        // The second test samples one pixel inside the leading edge; result 2 makes
        // tryMoveHorizontal drop the actor by one tile.
        x1 = (dx > 0) ? b.x + b.width - 1 : b.x + 1;
        cx = map.tileCol(x1);
        cy = map.tileRow(y1);
        if (dx > 0) {
            if (map.tileFlags(cx, cy, 1)
                == 1
                && map.tileFlags(
                    cx - 1, cy, 4)
                    == 4) {
                return 2;
            }
        } else if (
            map.tileFlags(cx, cy, 1)
                == 1
                && map.tileFlags(
                    cx + 1, cy, 4)
                    == 4) {
            return 2;
        }
        return 0;
    }

    protected boolean canShiftBy(int dx) {
        Rect r = getBounds();
        Rect probe = new Rect(r);
        int limit = moveLimit();
        probe.translate(dx, 0);
        // True only when Mover.firstTileBelow returns 0 both for the body shifted by dx and for
        // that box one tile height lower.
        boolean ahead = Mover.firstTileBelow(probe, map, limit) != 0;
        probe.translate(0, map.tileHeight());
        boolean beyond = Mover.firstTileBelow(probe,
            map, limit) != 0;
        return !ahead && !beyond;
    }

    protected static boolean checkRect(
        int left, int top, int right, int bottom) {
        // True when Mover.firstTile on the rectangle, asked with 2, does not return 2.
        return Mover.firstTile(
            Rect.fromCorners(left, top, right, bottom),
            map, 2) != 2;
    }

    protected boolean tryMoveHorizontal(int dx) {
        if (dx == 0)
            return false;

        // The one-tile step up or down is applied only in state 1 and before the horizontal sweep,
        // so the sweep starts at the new height.
        if (getMoveMode() == 1) {
            switch (findSideWall(dx)) {
                case 1:
                    move(0, -map.tileHeight());
                    break;
                case 2:
                    move(0, map.tileHeight());
                    break;
            }
        }
        int[] candidates = new int[4];
        candidates[0] = dx;
        candidates[1] = clampHorizontal(dx);// map first
        candidates[2]
            = clampAgainstAll(
            GameCanvas2.getInstance().blockers, dx);
        candidates[3]
            = clampAgainstAll(
            GameCanvas2.getInstance().enemies, dx);

        // For a positive dx the smallest candidate wins, for a negative dx the largest. For
        // example, dx 5 with the map allowing 5, a blocker 2 and enemies 5 moves 2 and reports
        // blocked.
        int move = (dx > 0)
            ? GameUtil.min(candidates)
            : GameUtil.max(candidates);
        move(move, 0);
        return move != dx;
    }

    protected boolean tryMoveVertical(int dy) {
        if (dy == 0)
            return false;
        int[] candidates = new int[4];
        candidates[0] = dy;
        candidates[1] = clampVertical(dy);// 地图优先
        candidates[2]
            = clampAgainstAllOpposite(
            GameCanvas2.getInstance().blockers, dy);
        candidates[3]
            = clampAgainstAllOpposite(
            GameCanvas2.getInstance().enemies, dy);
        // Same choice as the horizontal sweep: the candidate that moves least in the direction of
        // dy wins.
        int move = (dy > 0)
            ? GameUtil.min(candidates)
            : GameUtil.max(candidates);
        move(0, move);
        return move != dy;
    }

    protected void setSlide(int t, int s) {
        setTravel(t);
        slide = s;
    }

    protected void slowDown() {
        // For example, travel -6 and slide 2 move -6 then -4 then -2, and the third call ends the
        // slide because the sum reaches 0.
        boolean decayUp = (slide > 0) && (travel < 0);
        boolean decayDown = (slide < 0) && (travel > 0);
        if (decayUp || decayDown) {
            tryMoveHorizontal(travel);
            int trav = travel + slide;
            // Once travel would reach or cross zero, resetSlide clears both values, so travel
            // never overshoots.
            if ((decayUp && trav < 0) || (decayDown && trav > 0)) {
                setTravel(trav);
            } else {
                resetSlide();
            }
        }
    }

    protected void resetSlide() { slide = 0; setTravel(0); }

    /**
     * Ignored while input is locked. The push follows the facing: facing 1 gives negative travel.
     * Remaining starts at -decay.
     */
    protected void jump(int amount, int decay) {
        if (GameCanvas2.isTampered1()) return;
        // Remaining starts negative, so the first vertical steps of updateSlide go toward smaller
        // y.
        amount = directionalAbs(amount, getFacing());
        startSlide(amount, -decay);
    }

    protected void bounce(int amount, int decay) {
        // The push goes against the facing: facing 2 with amount 5 gives travel -5.
        amount = directionalAbs(amount, getFacing());
        startSlide(-amount, -decay);
    }

    protected void nudge(int amount, int decay) {
        if (amount > 0) {
            amount = directionalAbs(amount, getFacing());
            // The slide sign is opposite to the travel sign, so slowDown decays it. For example,
            // facing 2, amount 4 and decay 1 give travel 4 and slide -1. Amounts of zero or less
            // are ignored.
            setSlide(amount, amount > 0 ? -decay : decay);
        }
    }

    protected void nudgeDir(byte dir, int amount, int decay) {
        if (amount > 0) {
            amount = directionalAbs(amount, dir);
            setSlide(amount, amount > 0 ? -decay : decay);
        }
    }

    protected void landOnGround() {
        setState((byte) 2);
        setTravelState(0, 0);
        int nextY = posY + 1;
        // The one-pixel drop goes through setY directly, without any collision clamp.
        setY(nextY);
    }

    // =================================================================
    // HIDING
    // =================================================================
    /** True while the sprite is hidden; a hidden sprite is not drawn. */
    public boolean isHidden() { return hidden; }

    /** Show or hide.  Only sets the flag. */
    public void setHidden(boolean h) { hidden = h; }

    // =================================================================
    // Math helpers (public)
    // =================================================================
    static public int directionalAbs(int v, byte dir) {
        // Directions 1, 5 and 7 give the negative magnitude and every other direction the positive
        // one; for example, (-3, 2) gives 3 and (3, 1) gives -3.
        int result = Math.abs(v);
        switch(dir) {
            case 1:
            case 5:
            case 7:
                result = -result;
        }
        return result;
    }

    static public byte mirrorDir(byte dir) {
        // Swaps 1 and 2, 3 and 4, 5 and 8, and 6 and 7; any other value is returned unchanged.
        switch(dir) {
            case 1:
                dir = 2;
                break;
            case 2:
                dir = 1;
                break;
            case 3:
                dir = 4;
                break;
            case 4:
                dir = 3;
                break;
            case 5:
                dir = 8;
                break;
            case 6:
                dir = 7;
                break;
            case 7:
                dir = 6;
                break;
            case 8:
                dir = 5;
                break;

        }
        return dir;
    }

    static public Point projectVector(int xFrom, int yFrom, int xTo, int yTo, int depth) {

        // Scales the difference to length depth using integer division. For example, (0,0) to
        // (3,4) with depth 10 has distance 5 and gives (6,8).
        int dx = xTo - xFrom;
        int dy = yTo - yFrom;
        int dxSquar = dx * dx;
        int dySquar = dy * dy;
        int distance;

        if(dx == 0 && dy == 0) {
            // same point.
            return new Point(0, 0);
        }
        distance = (int)GameUtil.isqrt((long) (dxSquar + dySquar));
        if(distance == 0) {
            return new Point(0, 0);
        }
        dx = dx * depth / distance;
        dy = dy * depth / distance;
        return new Point(dx, dy);
    }




    // =================================================================
    // Map collision
    // =================================================================
    protected int clampHorizontal(int dx) {
        int cm = dx;
        // A zero dx is returned as is without a scan; otherwise the body scans the map in the
        // direction of the move.
        if (dx > 0) cm = body.scanRight(dx, map, moveLimit());
        else if (dx < 0) cm = body.scanLeft(dx, map, moveLimit());
        return cm;
    }

    protected int clampVertical(int dy) {
        int cm = dy;
        if (dy > 0) cm = body.scanDown(dy, map, moveLimit());
        else if (dy < 0) cm = body.scanUp(dy, map, moveLimit());
        return cm;
    }

    protected boolean isGrounded() {
        // Any non-zero result of the probe below counts as standing on the map.
        return body.probeBelow(map, moveLimit()) != 0;
    }

    protected boolean isSupported() {
        return countContacts(moveLimit()) != 0;
    }

    protected int countContacts(int padding) {
        return body.probeOverlap(map, padding);
    }

    private int moveLimit() {
        if (GameCanvas2.isTampered1()) return 0;
        return 6;
    }

    protected int clampAgainstHorizontal(Actor other, int dx) {
        int contact = dx;
        // The gap is measured between the two Mover bodies in the direction of dx.
        if (dx > 0) contact = body.gapRight(other.body, dx);
        else if (dx < 0) contact = body.gapLeft(other.body, dx);
        return contact;
    }

    protected int clampAgainstVertical(Actor other, int dy) {
        int contact = dy;
        if (dy > 0) contact = body.gapDown(other.body, dy);
        else if (dy < 0) contact = body.gapUp(other.body, dy);
        return contact;
    }



    protected boolean touches(Actor other) {
        return body.standsOn(other.body);
    }

    protected boolean overlaps(Actor other) {
        return body.overlaps(other.body);
    }

    protected int clampAgainstAll(Vector o,
                                  int dx) {
        int cm = dx;
        for (int i = 0; i < o.size(); i ++) {
            Actor other = (Actor) o.elementAt(i);
            byte mode = other.getKind();
            boolean checkView =
                (mode != 8);
            if(checkView && !other.isInView()) {
                continue;
            }
            if((mode == 1
                || mode == 2
                || mode == 3)
                && other.isHidden()) {
                continue;
            }
            int msv = clampAgainstHorizontal(other, dx);
            if (Math.abs(msv) < Math.abs(cm))
                cm = msv;
        }
        return cm;
    }

    protected int clampAgainstAllOpposite(Vector o,
                                          int dy) {
        int cm = dy;
        for (int i = 0; i < o.size(); i ++) {
            Actor other = (Actor) o.elementAt(i);
            byte mode = other.getKind();

            // This vertical version checks kinds 1, 2, 3 and 6 even off screen, a different set
            // from the horizontal version.
            boolean checkView =
                (mode != 1
                && mode != 2
                && mode != 3
                && mode != 6);

            if(checkView && !other.isInView()) {
                continue;
            }

            if((mode == 1
                || mode == 2
                || mode == 3)
                && (other.isHidden())) {
                continue;
            }

            int msv = clampAgainstVertical(other, dy);
            if (Math.abs(msv) < Math.abs(cm))
                cm = msv;
        }
        return cm;
    }

    protected SpriteActor findTouching(Vector objs) {
        for (int i = 0; i < objs.size(); i ++) {
            // Every element must be a SpriteActor or the cast fails. The first match in list order
            // is returned, and null when none touches.
            SpriteActor obj = (SpriteActor) objs.elementAt(i);
            byte mode = obj.getKind();
            if ((mode == 1
                || mode == 2
                || mode == 3)
                && (obj.isHidden())) continue;
            if (touches(obj))
                return obj;
        }
        return null;
    }

    protected static boolean overlapsBody(Actor a, Rect bounds) {
        // Tests the given rectangle against a's resolved body.
        return bounds.intersects(a.body.resolve());
    }

}
