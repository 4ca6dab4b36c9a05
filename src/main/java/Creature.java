/*
 * Describes collectible or thrown objects whose sprite and effect data come from a shared per-type
 * table, so loadTypeTable must run before any instance is built or read, since initComponents
 * indexes that table by type. An instance is placed with placeAtSpawn, launch or placeAt, and
 * update then drives its movement and a two-stage disappear countdown. In the first stage the
 * object is shown steadily; in the second it blinks in draw until it hides itself. applyEffect
 * passes amount to the game's player according to the effect type, then hides the object.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Creature extends Actor {

  private static byte typeTable[][];

  /**
   * Each record's first byte is a 1-based row index, so records may arrive in any order; an index
   * outside 1..num throws, and a repeated index overwrites its row and leaves another row all
   * zero.
   */
  public static void loadTypeTable(DataInputStream inStream) throws IOException {
    byte num = inStream.readByte();

    typeTable = new byte[num][5];
    for (int i=0; i<num; i++) {
      byte index = inStream.readByte();
      typeTable[index-1][0] = index;
      typeTable[index-1][1] = inStream.readByte();
      // Stored minus one; a stored 3 becomes spriteOffset 2, which adjSprHgt adds to the animation
      // number.
      typeTable[index-1][2] = (byte)(inStream.readByte()-1);
      typeTable[index-1][3] = inStream.readByte();
      typeTable[index-1][4] = inStream.readByte();
    }

  }

  private byte type;
  private byte spriteId;
  private byte spriteOffset;
  private byte spriteIndex;
  private byte effectType;
  private short amount;
  private short startPos;
  private short endPos;
  private byte startFacing;
  private boolean hostile;
  private boolean reachedEnd;
  private byte disappearCount;
  private byte disappearTimer;

  public Creature() {}


  /**
   * Field order is kind, type, startPos, endPos, startFacing, amount; initComponents runs last
   * because it needs type.
   */
  public void readFromStream(DataInputStream inputStream) throws IOException {
    kind = inputStream.readByte();
    type = inputStream.readByte();
    startPos = inputStream.readShort();
    endPos = inputStream.readShort();
    startFacing = inputStream.readByte();
    // readByte is signed, so amount read here lies between -128 and 127.
    amount = inputStream.readByte();
    initComponents();
  }

  /**
   * hostile is cleared here, so setState never arms the 30-tick countdown after a spawn placement.
   * Type 4 starts already at its end and enters state 2; other types enter state 1.
   */
  public void placeAtSpawn() {
    setDirection((byte) 1, startFacing);
    updateYOffset();
    snapToTile(startPos, endPos);

    hostile = false;

    if (type==4) {
      reachedEnd = true;
    } else {
      reachedEnd = false;
    }
    // Resets the timer only if the stage was not already 1; if it was, any running countdown is
    // kept.
    setDisappearCount((byte) 1);

    setState(reachedEnd? (byte) 2 : (byte) 1);
  }

  public Creature(byte type) {
    this.type = type;
    initComponents();
  }

  /**
   * The stage reset runs before setState, so the 30 ticks that setState arms for a hostile,
   * unfinished object are not cleared again.
   */
  public void launch(int amount, int x, int y, byte dir) {
    this.amount = (short)amount;
    setDirection((byte) 1, dir);
    updateYOffset();
    setPosition(x, y);

    if (type == 3) {
      hostile = false;
    } else {
      hostile = true;
    }

    reachedEnd = false;
    setDisappearCount((byte) 1);
    setState((byte) 1);
  }

  /**
   * x and y are kept in startPos and endPos; for type 5, update rises toward endPos - amount by
   * speed, which is held in disappearTimer, each tick.
   */
  public void placeAt(int x, int y, int amount, int speed) {
    setDirection((byte) 1, (byte) 2);
    updateYOffset();
    setPosition(x, y);
    this.amount = (short)amount;
    disappearTimer = (byte)speed;
    startPos = (short)x;
    endPos = (short)y;
    reachedEnd = false;
  }

  /**
   * type must lie in 1..num of the loaded table.
   */
  private void initComponents() {
    int typeIndex = type-1;

    spriteId = typeTable[typeIndex][1];
    spriteOffset = typeTable[typeIndex][2];
    spriteIndex = typeTable[typeIndex][3];
    effectType = typeTable[typeIndex][4];
  }

  public byte getType() {
    return type;
  }

  public byte getSpriteId() {
    return spriteId;
  }

  public int getAmount() {
    return amount;
  }

  public byte getEffectType() {
    return effectType;
  }

  private int adjSprHgt(int hgt) {
    return hgt + spriteOffset;
  }

  private void updateYOffset() {
    // A spriteIndex of 0 means use the sprite's current cursor column; other values are 1-based
    // frame indices.
    int index = spriteIndex==0? sprite.getCursorCol() : spriteIndex-1;// dependent on sprite/yOffset data
    body.setRectFrom(sprite.tileMap.getBounds(sprite.tileMap.getFrameItem(index, 0)));
  }

  /**
   * Type 5 counts as settled only once it reaches its end; other types also count as settled while
   * in move mode 1.
   */
  public boolean isSettled() {
    if (type == 5) {
      return reachedEnd;
    } else {
      byte state = getMoveMode();
      return (reachedEnd ||
          state == 1)?
         true : false;
    }
  }

  /**
   * Effect 5 hides the object without changing the player; an unknown effect returns early and
   * leaves it visible.
   */
  public void applyEffect() {
    Fighter player = GameCanvas2.getInstance().player;
    switch (effectType) {
      case 1:
        player.heal(amount);
        break;
      case 2:
        player.addGuard(amount);
        break;
      case 3:
        player.increaseMaxValue(amount);
        break;
      case 4:
        player.addMoney(amount);
        break;
      case 5:
        break;
      default:
        return;
    }
    setHidden(true);
  }

  /**
   * Stage 1 starts with the timer at 0, which counts nothing until setState arms it; stage 2
   * starts a 20-tick blink.
   */
  private void setDisappearCount(byte value) {
    if (disappearCount != value) {
      switch (value) {
        case 1:
          disappearTimer = 0;
          break;
        case 2:
          disappearTimer = 20;
          break;
      }
      disappearCount = value;
    }
  }

  protected void setState(byte value) {
    super.setState(value);

    switch (value) {
      case 1:
        if (!reachedEnd && hostile && disappearCount==1) {
          disappearTimer = 30;
        }
        break;
      case 2:
        if (reachedEnd && hostile && disappearCount==1) {
          disappearTimer = 30;
        }
        break;
    }
  }

  protected void applyDirection(byte facing, byte turn) {
    switch (type) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        sprite.setAnimation(adjSprHgt(0));
        break;
    }
    setPose(turn);
  }

  public void update() {
    if (isHidden()) return;

    if (type==5) {
      if (!reachedEnd) {
        // The creature rises by disappearTimer each tick and clamps at endPos - amount.
        moveY(-disappearTimer);
        // Example: endPos 100, amount 16, speed 4: y drops 4 per tick until it reaches 84 or less,
        // then is clamped to 84.
        int pos = endPos - amount;
        if (getY() <= pos) {
          setY(pos);
          reachedEnd = true;
        }
      }
    } else {
      if (!reachedEnd) {
        switch(getMoveMode()) {
          case 1:
            onLanded();
            break;
          case 2:
            performAttack();
            break;
        }
      }

      // Type 5 skips this. An armed countdown of 30 ticks leads to stage 2, and 20 more ticks hide
      // the object: 50 ticks in all.
      switch (disappearCount) {
        case 1:
          // The >0 guard keeps an idle timer at 0 from counting down and ending the stage.
          if (disappearTimer>0 && --disappearTimer<=0) {
            setDisappearCount((byte) 2);
          }
          break;
        case 2:
          if (disappearTimer>0 && --disappearTimer<=0) {
            setHidden(true);
          }
          break;
      }
    }

    switch (type) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        sprite.advanceCursor();
    }
  }

  private void performAttack() {
    setLookahead(GameCanvas2.gravity, 20);
    updateSlide();
    handleLanding((byte) 1, (byte) 1, (byte) 1);
  }

  protected void onLanded() {
    if (isGrounded()) return;
    landOnGround();
  }

  /** Paints the creature */
  public void draw(Graphics g) {
    if (isHidden()) return;

    int paintX = getScreenX();
    int paintY = getScreenY();

    boolean paint = true;

    // In the blink stage the object is painted only on even timer values, so it shows on every
    // other tick.
    if (disappearCount == 2) {
      paint = (disappearTimer%2) == 0? true : false;
    }

    if (paint) {
      switch (type) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
          sprite.drawCell(g, paintX, paintY);
      }
    }
  }

}
