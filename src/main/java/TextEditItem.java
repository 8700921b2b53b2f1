import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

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
	public DialogPrompt editor;

	//================================================================================================
	// Constructor
	//================================================================================================
	public TextEditItem()
	{
		super();
		// Defaults are applied after the base constructor so they override whatever the base class
		// set.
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
		frameStyle = 1;
		foreColor = colorBlackD;
		maxLength = 0;
		readOnly = false;
		password = false;
		text = "";
		displayText = "";
	}

	//------------------------------------------------------------------------------------------------	
	public void onReset()
	{
		super.onReset();
		// The base reset runs first; the defaults then replace any values it restored.
		initDefaults();
	}

	//------------------------------------------------------------------------------------------------
	public final void updateDisplayText()
	{
		// With null text, displayText keeps its previous value.
		if(text == null)
			return;
		displayText = "";
		// Password mode keeps the length and masks every character, so "abc" shows as "***".
		for(int i=0;i<text.length();i++)
			displayText += (password ? '*' : text.charAt(i));
	}

	//------------------------------------------------------------------------------------------------
	public final void paintFrame(Graphics g)
	{
		int b1 = getFlag()+colorPaleGray();
		if(frameStyle == 1)
			autoWidth(g,colorPaleGray());
		drawFilledBox(g,x+b1,y+b1,width-(b1<<1),height-(b1<<1),clampPaint,clampMinimum,colorLightGrayC);
	}

	//------------------------------------------------------------------------------------------------
	public final void computeSize()
	{
		if(autoWidth)
			width = (parent != null ? parent.innerWidth : width);
		int b1 = getFlag()+colorPaleGray();
		int b2 = b1<<1;
		if(autoSize && label != null)
			height = label.getHeight()+b2;
		// Height never goes below 16, even when autoSize is off or the label is short.
		if(height < 16)
			height = 16;
	}

	//------------------------------------------------------------------------------------------------
	public final void layout()
	{
		clampSize();
		computeSize();
		updateBounds();
		int b1 = getFlag()+3;
		drawY = y+b1;
		drawX = x+b1;
		// Doubled so both sides are inset: if getFlag() yields 1, b1 is 4 and the inner width is
		// width-8.
		b1<<=1;
		innerWidth = width-b1;
		innerHeight = height-b1;
		clampMinimum();
		alignMask();
		updateDisplayText();
	}
	
	//------------------------------------------------------------------------------------------------
	public final void paint(Graphics g,int ox)
	{
		if(getFlag && !display())
		{
			Desktop.setOrigin(offsetX,offsetY+ox);
			dashMask(g,x,y,width,height);
			autoSize(g,backColor);
			if(bordered)
				drawFrame(g,x,y,width-1,height-1);
			paintFrame(g);
		    dashMask(g,drawX,drawY,innerWidth,innerHeight);
			g.setColor(foreColor);
			// Rebuilt on every paint so changes to text or password show without a new layout.
			updateDisplayText();
			if(label != null)
			{
				label.setStyle(labelStyle);
				// Vertically centred: an innerHeight of 20 and a label height of 12 give an offset
				// of (20-12)>>1 = 4.
				label.drawText(g,drawX,drawY+(innerHeight-label.getHeight()>>1),displayText,innerWidth);
			}
		}
	}

	//------------------------------------------------------------------------------------------------
	public boolean onKey(int key)
	{
	boolean ret = true;
		switch(key)
		{
		case -268435444:
			openEditor();
			break;
		default:
			ret = super.onKey(key);
			break;
		}
		return ret;
	}
	
	//------------------------------------------------------------------------------------------------
	public final void setText(String value)
	{
		// Null is ignored and the previous text stays.
		if(value == null)
			return;
		text = value;
		// While an editor is open, its text box is kept in step with the new value.
		if(editor != null && editor.textBox != null)
			editor.textBox.setString(text);
	}

	//------------------------------------------------------------------------------------------------
	public final void openEditor()
	{
		if(!enabled)
			return;
		sendEvent(19,0,0);
		// 0x10000 = password input, 0x20000 = uneditable
		int ed = (password ? 0x10000 : 0);
		if(readOnly)
			ed |= 0x20000;
		// The current screen is saved so it can be restored whether the edit is accepted or
		// cancelled.
		Displayable rs = display.getCurrent();
		editor = new DialogPrompt(display);
		// A maxLength of zero or less means a limit of 255 characters.
		editor.showTextBox(displayText,text,(maxLength <= 0 ? 255 : maxLength),ed);
		display.setCurrent(rs);
		// On cancel, text is left unchanged and event 14 is not sent.
		if(!editor.cancelled)
		{
			text = editor.result;
			sendEvent(14,0,0);
		}
		// Cleared so later setText calls no longer write into a closed text box.
		editor = null;
	}
};
