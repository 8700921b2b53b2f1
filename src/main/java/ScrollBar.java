/*
 * Draws a vertical scroll bar and keeps its value between minimum and maximum, turning the value
 * into a thumb offset with 16.16 fixed-point arithmetic. layout sizes the bar and applies a
 * pending step when pressState is 1 or 2. updateThumb then recomputes the thumb length and the
 * scale. paint draws a frame, a grey gradient track and the thumb at (value - minimum) * scale >>
 * 16. setValue clamps the new value and reports changes through event 4 and invalidate.
 */
import javax.microedition.lcdui.Graphics;

// =====================================================================
// Vertical scroll bar widget
// =====================================================================
public class ScrollBar extends Widget {
  /**
   * Pixels of thumb travel per value unit in 16.16 fixed point, recomputed by updateThumb; it is 0
   * when minimum equals maximum, which pins the thumb at the top.
   */
  public int scale;
  public int value;
  public int maximum;
  public int minimum;
  public int thumbLength;
  public int visibleRange;
  // Lines scrolled by stepBack and stepForward, and the grey levels the track shades between.
  public int lineStep;
  public int trackGrayFrom = 0xB0;
  public int trackGrayTo = 0xF0;

  public void stepBack() {
    value -= lineStep;
  }

  public void stepForward() {
    value += lineStep;
  }

  public void notifyListeners() {
    invalidate();
  }

  public ScrollBar() {
    initDefaults();
  }

  public final String getTypeName() {
    return "TScrollBar";
  }

  private void initDefaults() {
    thumbLength = 0;
    minimum = 0;
    maximum = 1;
    value = 0;
    visibleRange = 0;
    scale = 0;
    width = 8;
  }

  public void reset() {
    super.reset();
    initDefaults();
  }

  /**
   * Example: height 100 with thumbLength 20 and range 0 to 10 gives scale (81 << 16) / 10 =
   * 530841, so value 5 draws the thumb 2654205 >> 16 = 40 pixels down.
   */
  public final void updateThumb() {
    if (visibleRange == 0) {
      thumbLength = height;
    } else {
      // visibleRange of 0 makes the thumb fill the track; any other length is then clamped to at
      // least 5 and at most height.
      thumbLength = (height << 16) / visibleRange;
    }
    if (thumbLength < 5) {
      thumbLength = 5;
    }
    if (thumbLength > height) {
      thumbLength = height;
    }
    // An inverted range is repaired by raising maximum, so the value clamps below always see
    // minimum <= maximum.
    if (minimum > maximum) {
      maximum = minimum;
    }
    scale = Math.abs(maximum - minimum);
    if (scale != 0) {
      scale = (height - thumbLength + 1 << 16) / scale;
    }
    if (value < minimum) {
      value = minimum;
    }
    if (value > maximum) {
      value = maximum;
    }
  }

  public final void syncSize() {
    if (autoWidth) {
      width = 8;
    }
    if (autoSize) {
      height = (parent != null) ? parent.innerHeight : height;
    }
  }

  public final void layout() {
    clampSize();
    syncSize();
    // A held step is applied before updateThumb, so stepBack or stepForward can overshoot and is
    // clamped back into range there.
    switch (pressState) {
    case 1:
      stepBack();
      break;
    case 2:
      stepForward();
      break;
    default:
      break;
    }
    updateThumb();
    drawX = x;
    drawY = y;
    innerWidth = width;
    innerHeight = height;
    clampMinimum();
    syncPosition();
  }

  public void setValue(int newValue) {
    if (newValue < minimum) {
      newValue = minimum;
    }
    if (newValue > maximum) {
      newValue = maximum;
    }
    // Event 4 and the listeners fire only when the clamped value changes, after it is stored.
    if (newValue != value) {
      value = newValue;
      sendEvent(4, 0, 0);
      notifyListeners();
    }
  }

  private final void drawThumb(final Graphics g, final int offsetY) {
    int thumbY = y + offsetY;
    Desktop.setClipRect(x, thumbY, width, thumbLength);
    // Fill thumb
    g.setColor(COLOR_YELLOW);
    g.fillRect(x + 2, thumbY + 2, width - 4, thumbLength - 4);
    // Top-left highlight
    int tlX = x + 1;
    int tlY = thumbY + 1;
    g.setColor(COLOR_AMBER);
    g.drawLine(tlX, tlY, tlX, thumbY + thumbLength - 2);
    g.drawLine(x + 2, tlY, x + width - 3, tlY);
    // Bottom-right shadow
    int brX = x + width - 2;
    int brY = thumbY + thumbLength - 2;
    g.setColor(COLOR_BROWN);
    g.drawLine(brX, thumbY + 1, brX, brY);
    g.drawLine(x + 2, brY, brX, brY);
    // Border
    g.setColor(0);
    g.drawRect(x, thumbY, width - 1, thumbLength - 1);
  }

  private void drawTrack(final Graphics g, int startX, final int startY) {
    int endY = startY + height;
    // Needs width above 2, since pixels is the divisor of the gradient step.
    int pixels = width - 2;
    int gradient = trackGrayFrom << 16;
    // Shades the track from grey level trackGrayFrom to trackGrayTo across width - 2 columns in
    // 16.16 steps.
    int step = ((trackGrayTo << 16) - gradient) / pixels;
    int gray;
    for (int col = 0; col < pixels; ++col, gradient += step, ++startX) {
      gray = gradient >> 16;
      g.setColor(gray, gray, gray);
      g.drawLine(startX, startY, startX, endY);
    }
  }

  public void paint(final Graphics g, final int parentY) {
    if (!visible || isHidden()) {
      return;
    }
    Desktop.setOrigin(offsetX, offsetY + parentY);
    setClip(g, x, y, width, height);
    g.setColor(0);
    g.drawRect(x, y, width - 1, height - 1);
    drawTrack(g, x + 1, y);
    // The thumb's offset from the top is the value's distance from minimum times scale, back from
    // 16.16 to whole pixels.
    drawThumb(g, (value - minimum) * scale >> 16);
  }
}
