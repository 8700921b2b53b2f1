/*
 * Draws a fixed-height horizontal divider that is disabled and sizes itself automatically.
 * computeSize takes the parent's inner width and a height of 4, layout makes the inner area the
 * same as the outer box, and paint draws two adjacent one-pixel lines in different colors across
 * the middle. reset restores these defaults after the superclass reset.
 */
import javax.microedition.lcdui.Graphics;

//--------------------------------------------------------------------------------------------------
public class DividerItem extends Widget
{
	//================================================================================================
	// Constructor
	//================================================================================================
	public DividerItem()
	{
		super();
		initDefaults();
	}

	//================================================================================================
	// Methods: static API
	//================================================================================================
	public String getTypeName() { return "TDivider"; }
	
	//================================================================================================
	// Methods: internal
	//================================================================================================
	private void initDefaults()
	{
		// A divider is never enabled by default and starts with automatic sizing on.
		enabled = false;
		backColor = colorWhiteD;
		layoutMode = 6;
		autoSize = true;
	}

	//------------------------------------------------------------------------------------------------	
	public void reset()
	{
		super.reset();
		initDefaults();
	}

	//------------------------------------------------------------------------------------------------
	public final void computeSize()
	{
		// With no parent, the width is left as it was.
		if(autoWidth)
			width = (parent != null ? parent.innerWidth: width);
		if(autoSize)
			height = 4;
	}

	//------------------------------------------------------------------------------------------------
	public final void layout()
	{
		// Size is clamped and computed before updatePosition, so the position is worked out from
		// the final size.
		clampSize();
		computeSize();
		updatePosition();
		drawX = x;
		drawY = y;
		// The divider has no border or padding, so its inner area matches its outer box.
		innerWidth = width;
		innerHeight = height;
		clampMinimum();
		syncPosition();
	}
	
	//------------------------------------------------------------------------------------------------
	public final void paint(Graphics g,int offset)
	{
		if(visible && !isHidden())
		{
			Desktop.setOrigin(offsetX,offsetY+offset);
			setClip(g,x,y,width,height);
			paintBackground(g,backColor);
			g.setColor(colorGrayB);
			// Midline of the box: with the default height of 4, my is y+(3>>1) = y+1, so the two
			// lines fall on y+1 and y+2.
			int my = y+((height-1)>>1);
			g.drawLine(x,my,x+width,my);
			g.setColor(colorSilver);
			my++;
			g.drawLine(x,my,x+width,my);
		}
	}	
};
