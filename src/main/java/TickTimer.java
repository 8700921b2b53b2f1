/*
 * An invisible widget that sends event 17 when update, while enabled, finds at least interval
 * milliseconds (1000 by default) since the last tick. layout hides it and restarts the count.
 * update must be called repeatedly for events to fire.
 */
import javax.microedition.lcdui.Graphics;

// =====================================================================
// Timer widget: posts a timer event (17) at a fixed interval
// =====================================================================
public class TickTimer extends Widget {
  public long interval;
  public long lastTick;

  public TickTimer() {
    initDefaults();
  }

  public final String getTypeName() {
    return "TTimer";
  }

  public static final String getStaticTypeName() {
    return "TTimer";
  }

  private void initDefaults() {
    interval = 1000L;
    visible = false;
    lastTick = 0L;
  }

  public void reset() {
    super.reset();
    initDefaults();
  }

  public void paint(final Graphics g, final int parentY) {
  }

  public void layout() {
    visible = false;
    lastTick = System.currentTimeMillis();
  }

  public void update() {
    if (enabled) {
      final long now = System.currentTimeMillis();
      if (now - lastTick >= interval) {
        // The clock is read again, so the next interval counts from this tick and missed intervals
        // are not made up.
        lastTick = System.currentTimeMillis();
        sendEvent(17, 0, 0);
      }
    }
  }
}
