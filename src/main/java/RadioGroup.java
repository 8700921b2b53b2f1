/*
 * Panel whose children are RadioButtons with at most one checked, tracked by selectedIndex, where
 * -1 means none. layout rewrites every child's checked flag from selectedIndex, so that index, not
 * the flags, decides what shows as checked.
 */
import java.util.Enumeration;

public class RadioGroup extends Panel
{
	public int selectedIndex;

	public RadioGroup()
	{
		initState();
	}

	public final String getTypeName() { return staticTypeName(); }
	public static final String staticTypeName() { return "TRadioGroup"; }

	public void reset()
	{
		super.reset();
		layout();
	}

	private void initState()
	{
		selectedIndex = -1;

		try
		{
			if(children != null)
			{
				Enumeration e = children.elements();
				while(e.hasMoreElements())
				{
					// A child that is not a RadioButton throws here, and the catch stops the loop,
					// leaving the later children as they were.
					RadioButton rb = (RadioButton)e.nextElement();
					if(rb != null) rb.reinit();
				}
			}
		}
		catch(Exception e) { }
	}

	public RadioButton addButton(String caption)
	{
		RadioButton rb = new RadioButton();
		rb.text = caption;
		rb.layoutMode = 6;
		rb.autoSize = true;
		rb.group = this;
		rb.backColor = 0x00FF00FF;
		addChild(rb);
		return rb;
	}

	public void clear()
	{
		removeAllChildren();
		selectedIndex = -1;
	}

	public void removeButton(int index)
	{
		removeChildAt(index);
		// Example: with button 3 selected, removing button 1 moves the selection to 2.
		if(index == selectedIndex) selectedIndex = -1;
		else if(index < selectedIndex) selectedIndex--;
	}

	public void reinit()
	{
		super.reinit();
		initState();
	}

	public final void select(RadioButton button)
	{
		if (children == null) return;
		int n = children.indexOf(button);
		// A button that is not a child of this group is ignored.
		if (n == -1) return;
		if(selectedIndex != -1) ((RadioButton)children.elementAt(selectedIndex)).setChecked(false);
		selectedIndex = n;
		button.setChecked(true);
	}

	public final void layout()
	{
		clampSize();

		try
		{
			if(children != null)
			{
				Enumeration e = children.elements();
				while(e.hasMoreElements()) ((RadioButton)e.nextElement()).checked = false;
				// An out-of-range index leaves every button unchecked.
				if(selectedIndex >= 0 && selectedIndex < children.size()) ((RadioButton)children.elementAt(selectedIndex)).checked = true;
			}

			if(autoWidth || layoutMode == 6) width = parent != null ? parent.innerWidth : width;
			clampSize();
			updatePosition();
			computeBounds();
			clampMinimum();
			syncPosition();
			attachChildren();
		
			int filled = computeContentHeight();
			scrollOffset = contentBase;

			if(autoSize && filled != 0) setSize(width, height + filled);
		}
		catch (Exception e) { }
	}
}
