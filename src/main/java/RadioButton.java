/*
 * Label with a round check box drawn at its left and its text wrapped to the right. Checking goes
 * through setChecked, which marks the button changed so the next paint redraws only the box. When
 * the button belongs to a RadioGroup, activation goes through the group, which unchecks the
 * previous choice.
 */
import javax.microedition.lcdui.Graphics;

public class RadioButton extends Label
{
	/**
	 * Each table holds endpoint pairs. Entries i and i + 1 of the X and Y arrays give one line,
	 * drawn relative to the widget corner plus 2. Table k is drawn in strokeColors[k].
	 */
	public static final int[] seg0X = { 4, 7, 2, 3, 8, 9, 1, 1, 0, 0, 1, 1, };
	public static final int[] seg0Y = { 0, 0, 1, 1, 1, 1, 2, 3, 4, 7, 8, 9, };
	public static final int[] seg1X = { 4, 7, 2, 3, 8, 9, 2, 2, 1, 1, 2, 2, };
	public static final int[] seg1Y = { 1, 1, 2, 2, 2, 2, 3, 3, 4, 7, 8, 9, };
	public static final int[] seg2X = { 10, 10, 11, 11, 10, 10, 8, 9, 4, 7, 2, 3, };
	public static final int[] seg2Y = { 2, 3, 4, 7, 8, 9, 10, 10, 11, 11, 10, 10, };
	public static final int[] seg3X = { 9, 9, 10, 10, 9, 9, 8, 8, 4, 7, 3, 3, };
	public static final int[] seg3Y = { 3, 3, 4, 7, 8, 9, 9, 9, 10, 10, 9, 9, };
	
	public static int[] strokeColors =
	{
		colorLight,
		colorShadow,
		colorWhite,
		colorMidGrayB,
	};

	public boolean checked;
	public RadioGroup group;
	public boolean changed;

	public RadioButton()
	{
		initState();
	}

	public final String getTypeName() { return "TRadioButton"; }

	public void reset()
	{
		super.reset();
		changed = false;
	}

	private void initState()
	{
		changed = false;
		checked = false;
		backColor = colorWhiteD;
		foreColor = colorBlack;
		group = null;
		enabled = true;
	}

	public void reinit()
	{
		super.reinit();
		initState();
	}

	public void layout()
	{
		final int pad = getMargin() << 1;

		clampSize();
		// b is the text offset. Example: margin 2 gives b = 16, so one 10-pixel line still yields
		// height 16, while three lines yield 30.
		final int b = 12 + pad;
		if(layoutMode == 6 && parent != null) width = parent.innerWidth;
		if(autoWidth && font != null)
		{
			width = b + font.stringWidth(text);
			// Width is the box plus the text, but never more than the parent's inner width.
			if(parent != null && parent.innerWidth < width) width = parent.innerWidth;
		}
		innerWidth = width - b;
		clampMinimum();
		wrapText(text);
		if(autoSize && lines != null && font != null)
		{
			height = lines.size() * font.getHeight();
			if(height < b) height = b;
		}
		super.updatePosition();
		drawX = x + b;
		drawY = y;
		innerHeight = height;
		syncPosition();
	}
	
	private void drawRadio(Graphics graphics)
	{
		if(group != null)
		{
			// Buttons in a group paint the box in the group's colour rather than their own.
			graphics.setColor(group.backColor);
		}
		else
		{
			graphics.setColor(backColor);
		}
		graphics.fillRect(x, y, 16, 16);
		if (focused) drawFrame(graphics, x, y, 15, 15);
		// These locals shadow the fields; the tables and the check mark are placed from this inset
		// corner.
		final int x = RadioButton.this.x + 2;
		final int y = RadioButton.this.y + 2;
		graphics.setColor(strokeColors[0]);
		for(int i = 0, n = 1; i < seg0X.length; i += 2, n += 2) graphics.drawLine(x + seg0X[i], y + seg0Y[i], x + seg0X[n], y + seg0Y[n]);
		graphics.setColor(strokeColors[1]);
		for(int i = 0, n = 1; i < seg1X.length; i += 2, n += 2) graphics.drawLine(x + seg1X[i], y + seg1Y[i], x + seg1X[n], y + seg1Y[n]);
		graphics.setColor(strokeColors[2]);
		for(int i = 0, n = 1; i < seg2X.length; i += 2, n += 2) graphics.drawLine(x + seg2X[i], y + seg2Y[i], x + seg2X[n], y + seg2Y[n]);
		graphics.setColor(strokeColors[3]);
		for(int i = 0, n = 1; i < seg3X.length; i += 2, n += 2) graphics.drawLine(x + seg3X[i], y + seg3Y[i], x + seg3X[n], y + seg3Y[n]);
		if (checked)
		{
			// The mark is two overlapping rectangles that form a small cross-shaped dot.
			graphics.setColor(colorCheckMark);
			graphics.fillRect(x + 5, y + 4, 2, 4);
			graphics.fillRect(x + 4, y + 5, 4, 2);
		}
	}

	public void paint(Graphics graphics, int yShift)
	{
		if (visible && !isHidden())
		{
			Desktop.setOrigin(offsetX, offsetY + yShift);
			setClip(graphics, x, y, width, height);
			if(changed)
			{
				// After a check change only the box is repainted, and the text is left untouched.
				drawRadio(graphics);
			}
			else
			{
				paintBackground(graphics, backColor);
				drawRadio(graphics);
				setClip(graphics, drawX, drawY, innerWidth, innerHeight);
				graphics.setColor(foreColor);
				paintLines(graphics);
			}
		}
		// Cleared after every call, even when nothing was drawn, so one change triggers at most
		// one partial repaint.
		changed = false;
	}

	public void setChecked(boolean value)
	{
		if (value == checked) return;
		checked = value;
		changed = true;
		invalidate();
	}

	public boolean handleKey(int code)
	{
		if(enabled)
		{
			switch (code)
			{
				case -268435444:
				{
					// An already checked button consumes this key without passing it on. Otherwise
					// the base class handles the key first, then the button checks itself or lets
					// its group select it.
					if (checked) return true;
					boolean b = super.handleKey(code);
					if (group == null) setChecked(true);
					else group.select(this);
					return b;
				}
				case -268435440:
				{
					final int h = height;
					// The height is 16 only while the base class handles this key, and is restored
					// afterwards.
					height = 16;
					boolean b = super.handleKey(code);
					height = h;
					return b;
				}
				
			}
		}
		return super.handleKey(code);
	}
}
