import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every widget: its box in the parent (x, y, width, height), the inner box it draws its
 * content in (drawX, drawY, innerWidth, innerHeight) and the screen offset of its parent's inner
 * box (offsetX, offsetY). Widgets post their events into one queue that Main's loop drains.
 */
public abstract class Widget {
	// Colours, 0xRRGGBB. In drawFilledBox and drawBox the first colour is the top and left edge.
	public static final int colorBlack = 0x000000;
	public static final int colorBlackAlt = 0x000000;
	public static final int colorBlackB = 0x202020;
	public static final int colorBlackC = 0x000000;
	public static final int colorBlackD = 0x000000;
	public static final int colorBlackE = 0x000000;
	public static final int colorBlackF = 0x000000;
	public static final int colorBlackG = 0x404040;
	public static final int colorBlackH = 0x000000;
	public static final int colorBlueB = 0x2050C0;
	public static final int colorCheckMark = 0x000000;
	public static final int colorCream = 0xF0ECE0;
	public static final int colorDarkRed = 0x800000;
	public static final int colorGray = 0xE8E8E8;
	public static final int colorGrayB = 0x808080;
	public static final int colorHighlight = 0xFFFFFF;
	public static final int colorLightGray = 0xFFFFFF;
	public static final int colorLightGrayB = 0xD4D0C8;
	public static final int colorLightGrayC = 0xFFFFFF;
	public static final int colorLightGrayD = 0xD4D0C8;
	public static final int colorLightGrayE = 0xE0E0E0;
	public static final int colorMidGrayB = 0xD4D0C8;
	public static final int colorPaleGray = 0x404040;
	public static final int colorSilver = 0xFFFFFF;
	public static final int colorWhite = 0xFFFFFF;
	public static final int colorWhiteC = 0xF4F4F4;
	public static final int colorWhiteD = 0xFFFFFF;
	public static final int colorWhiteE = 0xFFFFFF;
	public static final int colorWhiteF = 0xFFFFFF;
	public static final int colorSelection = 0x0A246A;
	public static final int colorShadow = 0x808080;
	public static final int colorLight = 0xFFFFFF;
	public static final int COLOR_AMBER = 0xFFE38A;
	public static final int COLOR_BROWN = 0x9A6B00;
	public static final int COLOR_WHITE = 0xFFFFFF;
	public static final int COLOR_YELLOW = 0xFFC800;
	public static final int COLOR_FOCUS = 0xFF3300;

	public static Display display;
	public static Vector events = new Vector();

	public int x;
	public int y;
	public int width;
	public int height;
	public int drawX;
	public int drawY;
	public int innerWidth;
	public int innerHeight;
	public int offsetX;
	public int offsetY;
	public int backColor;
	public int foreColor;
	public boolean autoSize;
	public boolean autoWidth;
	public boolean enabled;
	public boolean visible;
	public boolean focused;
	public boolean underline;
	public int layoutMode;
	public int borderMode;
	public int cellAlign;
	public int pressState;
	public BitmapFont font;
	public String name;
	public String caption;
	public String text;
	public Widget parent;
	public Form screen;
	public Object data;
	// The area setClip last left on the screen, in canvas coordinates; children stay within it.
	public int clipLeft;
	public int clipTop;
	public int clipRight = Short.MAX_VALUE;
	public int clipBottom = Short.MAX_VALUE;

	/**
	 * Runs the subclasses' reinit too, so each starts from its own defaults.
	 */
	public Widget() {
		reinit();
	}

	private void initWidget() {
		x = y = 0;
		width = height = 16;
		backColor = colorWhiteD;
		foreColor = colorBlack;
		autoSize = autoWidth = false;
		enabled = visible = true;
		focused = underline = false;
		layoutMode = borderMode = pressState = 0;
		cellAlign = -1;
		font = BitmapFont.get(0, 0);
	}

	public abstract String getTypeName();

	public void reinit() {
		initWidget();
	}

	public void reset() {
	}

	public void layout() {
	}

	public void paint(Graphics g, int offset) {
	}

	public void update() {
	}

	public boolean isContainer() {
		return false;
	}

	public boolean containsDeep(Widget child) {
		return false;
	}

	public Widget findByName(String target) {
		return (name != null && name.equals(target)) ? this : null;
	}

	public boolean paintTarget(Widget target, Graphics g, int baseY) {
		if (target != this) return false;
		paint(g, baseY);
		return true;
	}

	/**
	 * Hidden while any parent is not visible, whatever the widget's own flag says.
	 */
	public boolean isHidden() {
		return parent != null && (!parent.visible || parent.isHidden());
	}

	/**
	 * Laid out and sized, so it can take the focus.
	 */
	public boolean initialized() {
		return screen != null && width > 0 && height > 0;
	}

	public final void clampSize() {
		if (width < 0) width = 0;
		if (height < 0) height = 0;
	}

	public final void clampMinimum() {
		if (innerWidth < 0) innerWidth = 0;
		if (innerHeight < 0) innerHeight = 0;
	}

	public static int getMargin() {
		return 2;
	}

	public int getPadding() {
		return 1;
	}

	/**
	 * Layout mode 6 makes a row: the parent's inner width, stacked below the previous child.
	 */
	public void updatePosition() {
		if (parent == null || layoutMode != 6) return;
		x = 0;
		width = parent.innerWidth;
		Vector siblings = ((ContainerComponent) parent).children;
		int index = siblings.indexOf(this);
		if (index > 0) {
			Widget previous = (Widget) siblings.elementAt(index - 1);
			y = previous.y + previous.height;
		} else if (index == 0) {
			y = 0;
		}
	}

	public void syncPosition() {
		offsetX = parent != null ? parent.offsetX + parent.drawX : 0;
		offsetY = parent != null ? parent.offsetY + parent.drawY : 0;
	}

	public void setPosition(int newX, int newY) {
		if (x == newX && y == newY) return;
		sendEvent(15, newX, newY);
		drawX += newX - x;
		drawY += newY - y;
		x = newX;
		y = newY;
		syncPosition();
	}

	public void setSize(int newWidth, int newHeight) {
		if (newWidth < 0 || newHeight < 0 || (width == newWidth && height == newHeight)) return;
		sendEvent(16, newWidth, newHeight);
		width = newWidth;
		height = newHeight;
		layout();
	}

	/**
	 * Fire is the widget's click, event 1. Other keys are left to the form.
	 */
	public boolean handleKey(int key) {
		if (key != -268435444) return false;
		sendEvent(1, 0, 0);
		return true;
	}

	public void invalidate() {
		if (screen != null && !screen.deferredItems.contains(this)) screen.deferredItems.addElement(this);
	}

	public void sendEvent(int event, int param1, int param2) {
		postEvent(this, event, param1, param2);
	}

	// ---- drawing, in the coordinates Desktop.setOrigin set ----

	/**
	 * Clips to the rectangle within the area the parent last clipped to, and keeps the result for
	 * this widget's children.
	 */
	public void setClip(Graphics g, int x, int y, int w, int h) {
		int tx = g.getTranslateX(), ty = g.getTranslateY();
		int left = x + tx, top = y + ty, right = left + w, bottom = top + h;
		int pl = 0, pt = 0, pr = Desktop.canvasWidth, pb = Desktop.canvasHeight;
		if (parent != null) {
			pl = parent.clipLeft;
			pt = parent.clipTop;
			pr = parent.clipRight;
			pb = parent.clipBottom;
		}
		clipLeft = Math.max(left, pl);
		clipTop = Math.max(top, pt);
		clipRight = Math.max(clipLeft, Math.min(right, pr));
		clipBottom = Math.max(clipTop, Math.min(bottom, pb));
		Desktop.setClipRect(clipLeft - tx, clipTop - ty, clipRight - clipLeft, clipBottom - clipTop);
	}

	public void paintBackground(Graphics g, int color) {
		if (color == 0xFF00FF) return;
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	public void drawBevel(Graphics g, int inset) {
		for (int i = 0; i < getPadding(); i++, inset++)
			drawBox(g, x + inset, y + inset, width - (inset << 1), height - (inset << 1), colorBlackG, colorBlackG);
	}

	public void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(COLOR_FOCUS);
		g.drawRect(x, y, w, h);
	}

	public void drawBox(Graphics g, int x, int y, int w, int h, int topLeft, int bottomRight) {
		g.setColor(topLeft);
		g.drawLine(x, y, x + w - 1, y);
		g.drawLine(x, y, x, y + h - 1);
		g.setColor(bottomRight);
		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
	}

	public void drawFilledBox(Graphics g, int x, int y, int w, int h, int topLeft, int bottomRight, int fill) {
		if (fill != 0xFF00FF) {
			g.setColor(fill);
			g.fillRect(x, y, w, h);
		}
		drawBox(g, x, y, w, h, topLeft, bottomRight);
	}

	// ---- the event queue ----

	/**
	 * Start: keeps the Display the dialogs show on, with an empty queue.
	 */
	public static void startEvents(Display d, Desktop desktop) {
		display = d;
		clearEvents();
	}

	/**
	 * Stop: drops what is still queued.
	 */
	public static void stopEvents() {
		clearEvents();
	}

	public static synchronized void postEvent(Widget target, int event, int param1, int param2) {
		events.addElement(new ItemSlot(target, event, param1, param2));
	}

	/**
	 * Takes the oldest queued event, or null.
	 */
	public static synchronized ItemSlot nextEvent() {
		if (events.isEmpty()) return null;
		ItemSlot slot = (ItemSlot) events.elementAt(0);
		events.removeElementAt(0);
		return slot;
	}

	public static synchronized void clearEvents() {
		events.removeAllElements();
	}
}
