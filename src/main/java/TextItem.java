/*
 * Draws a two-line entry: a caption in font face 1 above a text string in face 0, both at the
 * current font's size. layout() takes the parent's inner width and, with autoSize, sets height to
 * the sum of both faces' heights; paint() uses the selection colours while focused and truncates
 * each line to the width. Both methods swap the shared font field between faces and leave it on
 * face 0.
 */
import javax.microedition.lcdui.Graphics;

public class TextItem extends Widget {
	public int selectedBackground;
	public int selectedForeground;
	public String text;
	
	public final String getTypeName() {return "TItem";}
	
	public TextItem() {
		super();
		initDefaults();
	}
	
	private void initDefaults() {
		backColor = colorWhiteD;
		foreColor = colorBlackAlt;
		selectedBackground = colorSelection;
		selectedForeground = colorWhite;
		text = "";
		height = 0; width = 0;
		autoSize = true; // height follows the fonts
		layoutMode = 6; // take the parent's inner width
		enabled = true;
	}
	
	public void reset() {super.reset(); initDefaults();}
	
	public void layout() {
		clampSize();
		if (autoWidth || layoutMode == 6)
			width = parent != null ? parent.innerWidth : width;
		int actualSize = font.getSize(); // save the size
		BitmapFont captionFont = BitmapFont.get(1, actualSize);
		if (autoSize) {
			// room for the caption line and the text line
			height = (captionFont != null ? captionFont.getHeight() : 0);
			font = BitmapFont.get(0, actualSize);
			height += (font != null ? font.getHeight() : 0);
		}
		updatePosition();
		drawY = y; drawX = x;
		innerHeight = height; innerWidth = width;
		syncPosition();
		clampMinimum();
	}
			
	public final void paint(Graphics g, int offset) {
		if (!visible || isHidden()) return;
		int h = 0;
		Desktop.setOrigin(offsetX, offsetY + offset);
		g.setColor(backColor);
		setClip(g, x, y, width, height);
		if (focused) {
			paintBackground(g, selectedBackground);
		}
		else paintBackground(g, backColor);
		// A selectedForeground of -1 keeps the normal foreColor on a focused item.
		g.setColor(focused && selectedForeground != -1 ? selectedForeground : foreColor);
		if (font == null)
			return;
		int actualSize = font.getSize(); // save the size
		font = BitmapFont.get(1, actualSize);
		if (font != null) {
			font.setUnderline(underline);
			font.drawTruncated(g, x, y, caption, width);
			// If face 1 is missing, h stays 0 and the text starts at the top.
			h = font.getHeight();
		}
		// the text goes below the caption
		font = BitmapFont.get(0, actualSize);
		if (font != null) {
			font.setUnderline(underline);
			font.drawTruncated(g, x, y + h, text, width);
			font.setUnderline(false);
		}
	}
	
}
