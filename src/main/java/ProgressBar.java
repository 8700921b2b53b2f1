/*
 * Non-interactive bar that fills part of a sunken track in proportion to value between minimum and
 * maximum, drawn as one block or as separate segments. layout must run before painting. It sets
 * the bar height, the segment width and the fixed-point scale that drawFill uses, and it clamps
 * value into range.
 */
import javax.microedition.lcdui.Graphics;

public class ProgressBar extends Widget
{
	public int minimum;
	public int maximum;
	public int value;
	public boolean solid;
	public int segmentWidth;
	public int barHeight;
	public int barColor;
	public int scale;

	public ProgressBar()
	{
		initState();
	}

	public final String getTypeName() { return staticTypeName(); }
	public static final String staticTypeName() { return "TProgressBar"; }

	private void initState()
	{
		backColor = Widget.colorLightGrayE;
		minimum = 0;
		maximum = 1;
		solid = false;
		value = 0;
		height = 16;
		barColor = Widget.colorBlueB;
	}

	public void reinit()
	{
		super.reinit();
		initState();
	}

	public void computeBounds()
	{
		final int c = getPadding() + 2;
		if(autoWidth) width = parent != null ? parent.innerWidth : width;
		// With autoSize the height is forced to 8, whatever it was before.
		if(autoSize) height = 8;
		drawX = x + c;
		drawY = y + c;
		final int p = c << 1;
		innerWidth = width - p;
		innerHeight = height - p;
	}

	public void layout()
	{
		clampSize();
		enabled = false;
		updatePosition();
		computeBounds();
		clampMinimum();
		barHeight = innerHeight;
		if(barHeight < 0) barHeight = 0;
		segmentWidth = (barHeight << 1) / 3;
		syncPosition();
		if(minimum > maximum) maximum = minimum;
		scale = Math.abs(maximum - minimum);
		// Scale is pixels per unit in 16.16 fixed point. Example: innerWidth 99 over range 0..50
		// gives (100 << 16) / 50 = 131072, so value 25 fills 50 pixels. An empty range leaves
		// scale 0 and draws no fill.
		if(scale != 0) scale = ((innerWidth + 1) << 16) / scale;
		if(value < minimum) value = minimum;
		if(value > maximum) value = maximum;
	}

	private void drawTrack(Graphics graphics)
	{
		final int pad = getPadding();
		if(borderMode == 1) drawBevel(graphics, 0);
		drawFilledBox(graphics, x + pad, y + pad, width - (pad << 1), height - (pad << 1), Widget.colorShadow, Widget.colorLight, backColor);
	}

	private void drawFill(Graphics graphics)
	{
		final int w = ((value - minimum) * scale) >> 16;
		graphics.setColor(barColor);
		if(!solid)
		{
			// Segments are spaced at segmentWidth plus a 2-pixel gap, and the count is rounded up.
			// With step 10, 50 pixels draw 5 segments and 51 draw 6, so a partly covered step
			// still gets a whole segment.
			final int inc = segmentWidth + 2;
			int i = w / inc;
			if(w % inc > 0) ++i;
			for(int x = drawX, n = 0; n < i; n++, x += inc) graphics.fillRect(x, drawY, segmentWidth, barHeight);
		}
		else
		{
			graphics.fillRect(drawX, drawY, w, barHeight);
		}
	}

	public void paint(Graphics graphics, int yShift)
	{
		if (visible && !isHidden())
		{
			Desktop.setOrigin(offsetX, offsetY + yShift);
			setClip(graphics, x, y, width, height);
			drawTrack(graphics);
			setClip(graphics, drawX, drawY, innerWidth, innerHeight);
			drawFill(graphics);
		}
	}
}
