/**
 * Slides a coordinate toward a limit along one axis. restart places curX/curY rangeX past the
 * limit on the side the chosen pattern starts from. Each advance then moves it by speed toward the
 * limit, clamps it there and sets finished. base starts at the limit and moves with cur. x/y from
 * setPosition are never moved. Call setLimits, setPattern, setRange and setSpeed before restart.
 * Example: pattern 1, limitX 50, range 30, speed 8 gives curX 80, 72, 64, 56, and then 50 with
 * finished set.
 */
public class Mover2 {

  private short x;
  private short y;
  
  private short baseX;
  private short baseY;
  private short curX;
  private short curY;
  private short limitX;
  private short limitY;
  private short rangeX;
  private short speed;
  private byte pattern;
  
  private boolean finished;

  public Mover2() {
    rangeX = 1;
    speed = 1;
    pattern = 1;
  }

  public void setPosition(int x, int y) {
    this.x = (short)x;
    this.y = (short)y;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public void setLimits(int x, int y) {
    limitX = (short)x;
    limitY = (short)y;
  }

  public int getLimitX() {
    return limitX;
  }

  public int getLimitY() {
    return limitY;
  }

  public void setPattern(byte pattern) {
    this.pattern = pattern;
  }

  /**
   * The cast happens before the check, so a value of 40000 wraps negative and throws, while the
   * field keeps the wrapped value.
   */
  public void setSpeed(int step) {
    this.speed = (short)step;
    if (this.speed < 0) {
      throw new IllegalArgumentException();
    }
  }

  public void setRange(int range) {
    this.rangeX = (short)range;
    if (this.rangeX < 0) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * For patterns outside 1–4, cur equals the limit, advance does nothing and finished stays false.
   */
  private void computeCurrent() {
    int xx = 0;
    int yy = 0;
    switch (pattern) {
      case 1:
        xx = rangeX;
        break;
      case 2:
        xx = -rangeX;
        break;
      case 3:
        yy = rangeX;
        break;
      case 4:
        yy = -rangeX;
        break;
    }
    setBaseX(limitX);
    setBaseY(limitY);
    setCurX(baseX + xx);
    setCurY(baseY + yy);
  }

  private void setBaseX(int baseX) {
    this.baseX = (short)baseX;
  }

  private void setBaseY(int baseY) {
    this.baseY = (short)baseY;
  }

  private void setCurX(int curX) {
    this.curX = (short)curX;
  }

  private void setCurY(int curY) {
    this.curY = (short)curY;
  }

  public int getBaseX() {
    return baseX;
  }

  public int getBaseY() {
    return baseY;
  }

  public int getCurX() {
    return curX;
  }

  public int getCurY() {
    return curY;
  }

  public void restart() {
    computeCurrent();
    finished = false;
  }

  public void advance() {
    switch (pattern) {
      case 1:
        stepLeft();
        break;
      case 2:
        stepRight();
        break;
      case 3:
        stepUp();
        break;
      case 4:
        stepDown();
        break;
    }
  }

  private void stepLeft() {
    setBaseX(baseX-speed);
    setCurX(curX-speed);
    if (curX <= limitX) {
      setCurX(limitX);
      finished = true;
    }
  }

  private void stepRight() {
    setBaseX(baseX+speed);
    setCurX(curX+speed);
    if (curX >= limitX) {
      setCurX(limitX);
      finished = true;
    }
  }

  private void stepUp() {
    setBaseY(baseY-speed);
    setCurY(curY-speed);
    if (curY <= limitY) {
      setCurY(limitY);
      finished = true;
    }
  }

  private void stepDown() {
    setBaseY(baseY+speed);
    setCurY(curY+speed);
    if (curY >= limitY) {
      setCurY(limitY);
      finished = true;
    }
  }

  public boolean isFinished() {
    return finished;
  }
}
