/*
 * Provides a single-line text field widget that keeps its own text and a display copy, masked with
 * '*' when password is set. layout computes an inset inner area and refreshes the display copy,
 * and paint draws the bevel, the focus frame and the text truncated to the inner width and centred
 * vertically. One specific key code opens a DialogPrompt text box. After it returns, the text is
 * replaced and an event is sent unless the prompt was cancelled. While that prompt exists, setText
 * also writes into its text box.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

//--------------------------------------------------------------------------------------------------
public class TextEditItem extends Widget
{
	//================================================================================================
	// Variables
	//================================================================================================

	public int maxLength;
	public boolean readOnly;
	public boolean password;
	public String text;
	public String displayText;
	/**
	 * Set only inside openEditor and cleared at its end, so setText reaches the prompt only while
	 * it is open.
	 */
	public DialogPrompt editor;

	//================================================================================================
	// Constructor
	//================================================================================================
	public TextEditItem()
	{
		super();
		initDefaults();
	}

	//================================================================================================
	// Methods: static API
	//================================================================================================
	public final String getTypeName() { return typeName(); }

	public static final String typeName() { return "TEdit"; }

	//================================================================================================
	// Methods: internal
	//================================================================================================
	private void initDefaults()
	{
		backColor = colorWhiteD;
		borderMode = 1;
		foreColor = colorBlackD;
		// A value of 0 or below means openEditor passes 255 as the length limit.
		maxLength = 0;
		readOnly = false;
		password = false;
		text = "";
		displayText = "";
	}

	//------------------------------------------------------------------------------------------------	
	public void reset()
	{
		super.reset();
		initDefaults();
	}

	//------------------------------------------------------------------------------------------------
	public final void updateDisplayText()
	{
		// A null text leaves the previous displayText in place.
		if(text == null)
			return;
		displayText = "";
		// Each character is either copied or replaced by '*', so a masked text keeps its original
		// length.
		for(int i=0;i<text.length();i++)
			displayText += (password ? '*' : text.charAt(i));
	}

	//------------------------------------------------------------------------------------------------
	public final void paintFrame(Graphics g)
	{
		// With a padding of 1 and a margin of 2, b1 is 3, so the filled box is inset 3 pixels on
		// every side.
		int b1 = getPadding()+getMargin();
		if(borderMode == 1)
			drawBevel(g,getMargin());
		drawFilledBox(g,x+b1,y+b1,width-(b1<<1),height-(b1<<1),colorShadow,colorLight,colorLightGrayC);
	}

	//------------------------------------------------------------------------------------------------
	public final void computeSize()
	{
		if(autoWidth)
			width = (parent != null ? parent.innerWidth : width);
		// With a padding of 1, a margin of 2 and a font height of 12, b2 is 6 and the automatic
		// height is 18.
		int b1 = getPadding()+getMargin();
		int b2 = b1<<1;
		if(autoSize && font != null)
			height = font.getHeight()+b2;
		// Height never goes below 16, even when autoSize is off or the font is short.
		if(height < 16)
			height = 16;
	}

	//------------------------------------------------------------------------------------------------
	public final void layout()
	{
		clampSize();
		computeSize();
		updatePosition();
		// The inset uses a fixed 3 rather than getMargin, so the text area is independent of the
		// margin value.
		int b1 = getPadding()+3;
		drawY = y+b1;
		drawX = x+b1;
		// Doubled so both sides are inset: if getPadding() yields 1, b1 is 4 and the inner width is
		// width-8.
		b1<<=1;
		innerWidth = width-b1;
		innerHeight = height-b1;
		clampMinimum();
		syncPosition();
		updateDisplayText();
	}
	
	//------------------------------------------------------------------------------------------------
	public final void paint(Graphics g,int offset)
	{
		if(visible && !isHidden())
		{
			Desktop.setOrigin(offsetX,offsetY+offset);
			setClip(g,x,y,width,height);
			paintBackground(g,backColor);
			if(focused)
				drawFrame(g,x,y,width-1,height-1);
			paintFrame(g);
		    setClip(g,drawX,drawY,innerWidth,innerHeight);
			g.setColor(foreColor);
			// Rebuilt on every paint, so a change to text or password shows without a new layout.
			updateDisplayText();
			if(font != null)
			{
				font.setUnderline(underline);
				// Vertically centred: an innerHeight of 20 and a font height of 12 give an offset
				// of (20-12)>>1 = 4.
				font.drawTruncated(g,drawX,drawY+(innerHeight-font.getHeight()>>1),displayText,innerWidth);
			}
		}
	}

	//------------------------------------------------------------------------------------------------
	public boolean handleKey(int key)
	{
	boolean ret = true;
		switch(key)
		{
		case -268435444:
			openEditor();
			break;
		default:
			// Every other key goes to the Widget handling, and its result is returned.
			ret = super.handleKey(key);
			break;
		}
		return ret;
	}
	
	//------------------------------------------------------------------------------------------------
	public final void setText(String value)
	{
		if(value == null)
			return;
		text = value;
		if(editor != null && editor.textBox != null)
			editor.textBox.setString(text);
	}

	//------------------------------------------------------------------------------------------------
	public final void openEditor()
	{
		// A disabled field ignores the request and sends no events.
		if(!enabled)
			return;
		sendEvent(19,0,0);
		// Password and read-only map onto TextField constraint flags that are combined by OR.
		int ed = (password ? TextField.PASSWORD : 0);
		if(readOnly)
			ed |= TextField.UNEDITABLE;
		// The current screen is saved before the prompt is created and restored after showTextBox
		// returns.
		Displayable rs = display.getCurrent();
		editor = new DialogPrompt(display);
		editor.showTextBox(displayText,text,(maxLength <= 0 ? 255 : maxLength),ed);
		display.setCurrent(rs);
		if(!editor.cancelled)
		{
			// The result is read straight after showTextBox returns, and event 14 is sent only
			// when the prompt was not cancelled.
			text = editor.result;
			sendEvent(14,0,0);
		}
		editor = null;
	}
};
