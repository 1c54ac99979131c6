package martha;

public final class FrameConfig
{
  public byte countdownStart;
  public byte progress;
  public byte progressStep;
  public boolean finished;
  public byte countdown;
  public int positionX;
  public int positionY;
  public int kind;
  public int offsetX;
  public int offsetY;

  /**
   * The text starts at the given position. Kinds other than 0 to 2 keep the defaults: countdown
   * 3, progress 3, progress step 0 and no drift.
   */
  public FrameConfig(int positionX, int positionY, byte style)
  {
    this.positionX = positionX;
    this.positionY = positionY;
    this.kind = style;
    this.offsetY = 0;
    this.offsetX = 0;

    this.progress = 3;
    this.countdown = 3;
    switch (this.kind) {
    case 0:
      this.countdown = 20;
      this.progressStep = 0;
      this.offsetY = -3;
      break;
    case 1:
      this.countdownStart = 0;
      this.progressStep = 16;
      break;
    case 2:
      this.countdown = 20;
      this.progressStep = 0;
      this.offsetY = 3;
      this.offsetX = -6;
    }

  // No text is finished after construction, whatever its kind.
  finished = false;
  }

  /**
   * One frame of the text; true once it is done. When the countdown expires it restarts from
   * countdownStart. Kinds 0 and 2 end at their first expiry, and kind 1 ends once progress passes
   * 32.
   */
  public boolean update()
  {
    countdown--;
    if (countdown == 0) {
      countdown = countdownStart;
      progress += progressStep;
      switch (kind) {
      case 0:
        finished = true;
        break;
      case 1:
        if (progress > 32) {
          finished = true;
        }
        break;
      case 2:
        finished = true;
        break;
      }
    }
    positionX += offsetX;
    // Horizontal drift decays by 1 per frame towards zero.
    if (offsetX > 0) {
      offsetX--;
    } else if (offsetX < 0) {
      offsetX++;
    }
    positionY += offsetY;
    return finished;
  }
}
