/*
 * Bordered container that can draw a one-line caption, left, centred or right aligned, behind its
 * children. computeBounds turns position and size into a clip area inset by getPadding, and a
 * drawing area inset further by anchor. layout, setSize and setPosition all rerun it. With
 * autoSize, layout and setSize then grow the height by whatever computeContentHeight reports.
 */
import javax.microedition.lcdui.Graphics;

public class Panel extends ContainerComponent
{
	public byte textAlign;
	public byte borderStyle;

	public Panel()
	{
		initState();
	}
	
	public String getTypeName() { return "TPanel"; }

	private void initState()
	{
		textAlign = 1;
		borderStyle = 2;
		foreColor = Widget.colorBlack;
		backColor = Widget.colorLightGrayB;
	}

	public void reinit()
	{
		super.reinit();
		initState();
	}

	public final int getPadding()
	{
		// Border styles 1 and 2 reserve one extra pixel on each side for the frame that paint
		// draws there.
		switch(borderStyle)
		{
			case 1:
			case 2: return super.getPadding() + 1;
		}
		return super.getPadding();
	}

	public final void computeBounds()
	{
		// Example: x = 10, width = 100, padding 3 and anchor 1 give originX 13, clipWidth 94,
		// drawX 14 and innerWidth 92.
		final int pad = getPadding();
		originY = y + pad;
		originX = x + pad;
		clipWidth = width - (pad << 1);
		clipHeight = height - (pad << 1);
		clampClipSize();
		drawY = originY + anchor;
		drawX = originX + anchor;
		innerWidth = clipWidth - (anchor << 1);
		innerHeight = clipHeight - (anchor << 1);
		clampMinimum();
	}

	public void layout()
	{
		scrollOffset = 0;
		clampSize();
		updatePosition();
		computeBounds();
		syncPosition();
		attachChildren();
		final int filled = computeContentHeight();
		scrollOffset = contentBase;
		if(autoSize && filled != 0) setSize(width, height + filled);
	}

	public void setSize(int newWidth, int newHeight)
	{
		if(newWidth < 0 || newHeight < 0) return;
		if(width == newWidth && height == newHeight) return;
		scrollOffset = 0;
		// The event goes out before the fields change, so a handler still sees the old size.
		sendEvent(16, newWidth, newHeight);
		height = newHeight;
		// Children are reattached only when the width changes; a height-only change just
		// recomputes the bounds.
		if (newWidth != width)
		{
			width = newWidth;
			computeBounds();
			attachChildren();
		}
		else computeBounds();
		final int filled = computeContentHeight();
		scrollOffset = contentBase;
		// A nonzero filled value calls setSize again with the taller height, repeating until
		// computeContentHeight returns 0.
		if(autoSize && filled != 0) setSize(width, height + filled);
	}

	public void setPosition(int newX, int newY)
	{
		if (x == newX && y == newY) return;
		sendEvent(15, newX, newY);
		x = newX;
		y = newY;
		computeBounds();
		prepareTree(this);
	}

	public final void paint(Graphics graphics, int yShift)
	{
		if (visible && !isHidden())
		{
			Desktop.setOrigin(offsetX, offsetY + yShift);
			setClip(graphics, x, y, width, height);

			// Uses the base padding, without the extra pixel that getPadding adds for styles 1 and
			// 2, so the frame fills that pixel. The two styles differ only in which edge colour is
			// passed first.
			final int pad = super.getPadding();
			if(borderMode == 1) drawBevel(graphics, 0);
			switch(borderStyle)
			{
				case 1:
				{
					drawFilledBox(graphics, x + pad, y + pad, width - (pad << 1), height - (pad << 1), Widget.colorShadow, Widget.colorLight, backColor);
					break;
				}
				case 2:
				{
					drawFilledBox(graphics, x + pad, y + pad, width - (pad << 1), height - (pad << 1), Widget.colorLight, Widget.colorShadow, backColor);
					break;
				}
				default:
				{
					paintBackground(graphics, backColor);
				}
			}
			
			setClip(graphics, drawX, drawY, innerWidth, innerHeight);
			if(text != null)
			{
				graphics.setColor(foreColor);
				if(font != null)
				{
					font.setUnderline(underline);
					switch(textAlign)
					{
						// Style 2 draws from the left, 1 centres and 3 right-aligns, and all three
						// centre vertically. Example for centring: innerWidth 92 and a text width
						// of 40 start the text 26 pixels in.
						case 2: font.drawString(graphics, drawX, drawY + ((innerHeight - font.getHeight()) >> 1), text); break;							case 1: font.drawString(graphics, drawX + ((innerWidth - font.stringWidth(text)) >> 1), drawY + ((innerHeight - font.getHeight()) >> 1), text); break;
						case 3: font.drawString(graphics, drawX + (innerWidth - font.stringWidth(text)), drawY + ((innerHeight - font.getHeight()) >> 1), text); break;
					}
				}
			}
			paintChildren(graphics, yShift);
		}
	}
}
