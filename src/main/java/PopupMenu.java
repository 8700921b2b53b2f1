/*
 * Pop-up list drawn as a framed box with an arrow strip above and below the item area, sized and
 * placed against an owner container when shown. layoutAll splits the box into the two strips and
 * the content area between them. layout and setSize rerun layoutAll and, with autoSize, grow the
 * height by whatever computeContentHeight reports. showModal needs setOwner first; without an
 * owner it does nothing.
 */
import javax.microedition.lcdui.Graphics;

public class PopupMenu extends Form
{
	public ContainerComponent owner;

	public PopupMenu()
	{
		initState();
	}

	public final String getTypeName() { return staticTypeName(); }
	public static final String staticTypeName() { return "TPopupMenu"; }

	public final void setOwner(ContainerComponent owner) { this.owner = owner; }

	public void reset()
	{
		// Clears the selection state before layout so the new item list is measured fresh. It then
		// selects the first item, or the first enabled one when skipInvisible is set.
		clearState();
		layout();
		if (!skipInvisible) selectFirstItem();
		else selectFirstEnabledItem();
	}

	private void initState()
	{
		// Starts at 16 by 16 with autoSize on, so layout grows the height to fit the items.
		autoSize = true;
		width = height = 16;
		layoutMode = 2;
		anchor = 1;
		skipInvisible = false;
		backColor = Widget.colorWhiteC;
		if(items != null) items.removeAllElements();
		clearState();
	}

	public int getPadding() { return 2; }

	private void clearState()
	{
		screen = this;
		selectedIndex = lastSelectedIndex = -1;
		scrollBar = null;
		focusedItem = null;
		needsRedraw = false;
		if(deferredItems != null) deferredItems.removeAllElements();
	}

	private void layoutAll()
	{
		// Example: height 100 and padding 2 put the top strip at y + 2 and the bottom strip at y +
		// 92, each 6 high. That leaves originY = y + 8 and clipHeight = 84 for the items.
		final int p = getPadding();
		titleBarX = x + p;
		titleBarY = y + p;
		titleBarWidth = width - (p << 1);
		titleBarHeight = 6;
		bodyBarWidth = titleBarWidth;
		bodyBarHeight = titleBarHeight;
		bodyBarX = titleBarX;
		bodyBarY = y + height - titleBarHeight - p;
		originX = x + p;
		clipWidth = width - (p << 1);
		originY = y + p + titleBarHeight;
		clipHeight = height - ((p + titleBarHeight) << 1);

		clampClipSize();
		drawY = originY + anchor;
		drawX = originX + anchor;
		innerWidth = clipWidth - (anchor << 1);
		innerHeight = clipHeight - (anchor << 1);
		clampMinimum();
	}

	public final void drawArrow(Graphics graphics)
	{
		graphics.setColor(Widget.colorBlackB);
		// Each strip gets a triangle of titleBarHeight - 2 rows, row i spanning i pixels either
		// side of the centre. The top triangle widens downward and the bottom one upward, so with
		// height 6 the widest row spans 7 pixels.
		int midX = titleBarX + (titleBarWidth >> 1);
		final int n = titleBarHeight - 2;
		for (int i = 0, y = titleBarY + 1; i < n; i++, y++)
		{
			graphics.drawLine(midX - i, y, midX + i, y);
		}

		midX = bodyBarX + (bodyBarWidth >> 1);
		for (int i = 0, y = bodyBarY + bodyBarHeight - 2; i < n; i++, y--)
		{
			graphics.drawLine(midX - i, y, midX + i, y);
		}
	}

	public final void paint(Graphics graphics, int yShift)
	{
		if (visible && !isHidden())
		{
			Desktop.setOrigin(offsetX, offsetY + yShift);
			setClip(graphics, x, y, width, height);
			drawBevel(graphics, 0);
			drawFilledBox(graphics, x + 1, y + 1, width - 2, height - 2, colorLight, colorShadow, Widget.colorGray);

			drawArrow(graphics);

			setClip(graphics, originX, originY, clipWidth, clipHeight);
			fillBackground(graphics, backColor);

			setClip(graphics, drawX, drawY, innerWidth, innerHeight);
			paintChildren(graphics, yShift);
		}
	}

	public final void addChild(Widget child)
	{
		// Every item takes the menu's background colour and the font from BitmapFont.get(0, 0),
		// overriding what the caller set.
		child.backColor = backColor;
		child.font = BitmapFont.get(0, 0);
		super.addChild(child);
	}

	public void setSize(int newWidth, int newHeight)
	{
		if(newWidth < 0 || newHeight < 0) return;
		if(width == newWidth && newHeight == height) return;
		final int delta = newWidth - width;
		sendEvent(16, newWidth, newHeight);
		width = newWidth;
		height = newHeight;
		clampSize();
		updatePosition();
		layoutAll();
		syncPosition();
		// Children are reattached only when the width changed; a pure height change keeps their
		// layout.
		if (delta != 0) attachChildren();
		final int filled = computeContentHeight();
		scrollOffset = contentBase;
		if (autoSize && filled != 0) setSize(width, height + filled);
	}

	public void layout()
	{
		if(deferredItems != null) deferredItems.removeAllElements();
		needsRedraw = false;
		clampSize();
		layoutAll();
		syncPosition();
		attachChildren();
		computeContentHeight();
		scrollOffset = contentBase;
		final int filled = computeContentHeight();
		if(autoSize && filled != 0) setSize(width, height + filled);
	}

	public final void showModal()
	{
		if(owner != null)
		{
			// Example: an owner 240 wide gives a menu 160 wide. If the fitted height exceeds the
			// owner's inner height less 2, autoSize is turned off so the clamped height is not
			// grown again.
			setSize((owner.width << 1) / 3, height);
			if(height > owner.innerHeight - 2)
			{
				autoSize = false;
				setSize(width, owner.innerHeight - 2);
			}
			// Mode 1 anchors the menu to the owner's bottom-right corner and mode 2, the default,
			// to its bottom-left, each 1 pixel inside.
			switch(layoutMode)
			{
				case 1: { setPosition(owner.drawX + owner.innerWidth - width - 1, owner.drawY + owner.innerHeight - height - 1); } break;
				case 2: { setPosition(owner.drawX + 1, owner.drawY + owner.innerHeight - height - 1); } break;
			}
			super.showModal();
		}
	}
}
