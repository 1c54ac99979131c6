package martha;

public final class FrameConfig
{
  public byte startFrame;
  public byte endFrame;
  public byte loopStart;
  public boolean looping;
  public byte steps;
  public int positionX;
  public int positionY;
  public int kind;
  public int offsetX;
  public int offsetY;

  /**
   * The text starts at the given position. Kinds other than 0 to 2 keep the defaults: 3 steps,
   * end frame 3, loop start 0 and no drift.
   */
  public FrameConfig(int positionX, int positionY, byte style)
  {
    this.positionX = positionX;
    this.positionY = positionY;
    this.kind = style;
    this.offsetY = 0;
    this.offsetX = 0;

    this.endFrame = 3;
    this.steps = 3;
    switch (this.kind) {
    case 0:
      this.steps = 20;
      this.loopStart = 0;
      this.offsetY = -3;
      break;
    case 1:
      this.startFrame = 0;
      this.loopStart = 16;
      break;
    case 2:
      this.steps = 20;
      this.loopStart = 0;
      this.offsetY = 3;
      this.offsetX = -6;
    }

  // Looping is always false after construction, for every kind.
  looping = false;
  }

  /**
   * One frame of the text; true once it is done. When the countdown expires it restarts from
   * startFrame. Kinds 0 and 2 end at their first expiry, and kind 1 ends once endFrame passes 32.
   */
  public boolean update()
  {
    steps--;
    if (steps == 0) {
      steps = startFrame;
      endFrame += loopStart;
      switch (kind) {
      case 0:
        looping = true;
        break;
      case 1:
        if (endFrame > 32) {
          looping = true;
        }
        break;
      case 2:
        looping = true;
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
    return looping;
  }
}
