/*
 * Loads a bitmap font from a bundled binary resource and draws strings as sets of filled
 * rectangles in the Graphics' current color. The constructor parses the resource into
 * per-character rectangle arrays and a charSet string whose positions match those arrays.
 * drawString, stringWidth, charWidth and drawTruncated all look characters up in charSet, so
 * characters the font lacks are neither drawn nor counted. Instances are shared through a static
 * cache of two styles by three sizes, filled by get or preload.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class BitmapFont {

	/**
	 * Indexed [style][size]; style 0 to 1 and size 0 to 2 are the cases fontPath maps to a file
	 * name.
	 */
	public static BitmapFont[][] fontCache = new BitmapFont[2][3];
	public String charSet;
	public byte height = 0;
	public byte spacing = 0;
	public int ellipsisWidth = 0;
	public byte[][] glyphX = null;
	public byte[][] glyphY = null;
	public byte[][] glyphW = null;
	public byte[][] glyphH = null;
	public byte[] advances = null;
	public char[] chars = null;
	public int style;
	public int size;
	public int bgColor = -1;	//-1 means transparent
	public boolean underline = false;

	public BitmapFont(String path, int style, int size) throws Exception {
		this.style = style;
		this.size = size;

		InputStream in = null;
		ByteArrayOutputStream bos = null;
		byte[] fontData = null;
		try {
			in = getClass().getResourceAsStream(path);
			bos = new ByteArrayOutputStream();
			int n = 0;
			byte[] buffer = new byte[1024];
			// A missing resource leaves in null, so this read throws and the exception leaves the
			// constructor; get and preload swallow it.
			while ((n = in.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			fontData = bos.toByteArray();
		} finally {
			if (bos != null) {
				bos.close();
				bos = null;
			}
			if (in != null) {
				in.close();
				in = null;
			}
		}

		int pos = 0;
		// Layout: height, spacing, character count, then per character its code byte, advance,
		// rectangle count and four bytes per rectangle.
		height = fontData[pos++];
		spacing = fontData[pos++];
		// Masked so counts up to 255 stay positive; height, spacing and advances stay signed
		// bytes.
		int numChars = fontData[pos++] & 0xFF;
		glyphX = new byte[numChars][];
		glyphY = new byte[numChars][];
		glyphW = new byte[numChars][];
		glyphH = new byte[numChars][];
		advances = new byte[numChars];
		chars = new char[numChars];
		for (int i = 0; i < numChars; i++) {
			chars[i] = SmsTextUtil.cp1251ToChar(fontData[pos + 0] & 0xFF);
			advances[i] = fontData[pos + 1];
			int num = fontData[pos + 2];
			glyphX[i] = new byte[num];
			glyphY[i] = new byte[num];
			glyphW[i] = new byte[num];
			glyphH[i] = new byte[num];
			for (int j = 0; j < num; j++) {
				glyphX[i][j] = fontData[pos + 3 + 0 + j * 4];
				glyphY[i][j] = fontData[pos + 3 + 1 + j * 4];
				glyphW[i][j] = fontData[pos + 3 + 2 + j * 4];
				glyphH[i][j] = fontData[pos + 3 + 3 + j * 4];
			}
			// Example: a character with 2 rectangles takes 3 + 2*4 = 11 bytes, so pos moves by 11.
			pos += 3 + num * 4;
		}
		fontData = null;
		// A character's position in this string equals its array index, which every indexOf lookup
		// relies on.
		charSet = new String(chars);
		// Must follow the charSet assignment because stringWidth needs it; stays 0 if the font has
		// no '.'.
		ellipsisWidth = stringWidth("...");
	}

	public int getStyle() {
		return style;
	}

	public int getSize() {
		return size;
	}

	public void drawString(Graphics g, int x, int y, String s) {
		if (s == null) {
			return;
		}
		// Background and underline span the full stringWidth, which includes the spacing after the
		// last character.
		if (bgColor != -1) {
			int color = g.getColor();
			g.setColor(bgColor);
			g.fillRect(x, y, stringWidth(s), getHeight());
			g.setColor(color);
		}
		if (underline) {
			g.drawLine(x, y + getHeight() - 1, x + stringWidth(s) - 1, y + getHeight() - 1);
		}
		for (int i = 0; i < s.length(); i++) {
			int pos = charSet.indexOf(s.charAt(i));
			if (pos >= 0) {
				for (int j = 0; j < glyphX[pos].length; j++) {
					g.fillRect(x + glyphX[pos][j], y + glyphY[pos][j], glyphW[pos][j], glyphH[pos][j]);
				}
				// Only known characters move x, so an unknown character takes no room.
				x += advances[pos] + spacing;
			}
		}
	}

	public void drawTruncated(Graphics g, int x, int y, String s, int w) {
		if (s == null) {
			return;
		}
		// Example: w 40, ellipsisWidth 9, each character 6 wide: 9+6k stays within 40 up to k = 5,
		// so five characters plus "..." are drawn, 39 wide. If w is below ellipsisWidth, only
		// "..." is drawn, wider than w.
		if (stringWidth(s) > w) {
			int len = 0;
			int addX = ellipsisWidth;
			for (int i = 0; i < s.length(); i++) {
				// Stops at the first character that would not fit, even if later ones are
				// narrower.
				if ((addX + charWidth(s.charAt(i))) > w) {
					break;
				}
				addX += charWidth(s.charAt(i));
				len++;
			}
			drawString(g, x, y, new StringBuffer().append(s.substring(0, len)).append("...").toString());
		} else {
			drawString(g, x, y, s);
		}
	}

	public int getHeight() {
		return height;
	}

	public void setBackground(int color) {
		bgColor = color;
	}

	public int getBackground() {
		return bgColor;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
	}

	public int stringWidth(String s) {
		int width = 0;
		if (s == null) {
			return 0;
		}
		for (int i = 0; i < s.length(); i++) {
			int pos = charSet.indexOf(s.charAt(i));
			if (pos >= 0) {
				width += advances[pos] + spacing;
			}
		}
		return width;
	}

	public int charWidth(char ch) {
		int pos = charSet.indexOf(ch);
		if (pos < 0) {
			return 0;
		} else {
			return advances[pos] + spacing;
		}
	}

	public static void preload() {
		try {
			// One failed load ends the call, so later entries stay null until get tries them
			// again.
			if (fontCache[0][0] == null) fontCache[0][0] = new BitmapFont(fontPath(0, 0), 0, 0);
			if (fontCache[0][1] == null) fontCache[0][1] = new BitmapFont(fontPath(0, 1), 0, 1);
			if (fontCache[0][2] == null) fontCache[0][2] = new BitmapFont(fontPath(0, 2), 0, 2);
			if (fontCache[1][0] == null) fontCache[1][0] = new BitmapFont(fontPath(1, 0), 1, 0);
			if (fontCache[1][1] == null) fontCache[1][1] = new BitmapFont(fontPath(1, 1), 1, 1);
			if (fontCache[1][2] == null) fontCache[1][2] = new BitmapFont(fontPath(1, 2), 1, 2);
		} catch (Exception ex) {
		}
	}

	public static BitmapFont get(int style, int size) {
		// Indexes outside [0..1][0..2] throw ArrayIndexOutOfBoundsException here, outside the try.
		// A cached font gets underline cleared but keeps any background set earlier.
		if (fontCache[style][size] != null) {
			BitmapFont font = fontCache[style][size];
			font.setUnderline(false);
			return font;
		}
		try {
			fontCache[style][size] = new BitmapFont(fontPath(style, size), style, size);
		} catch (Exception ex) {
		}
		// Null when loading failed, since the entry is assigned only after the constructor
		// returns.
		return fontCache[style][size];
	}

	private static String fontPath(int style, int size) {
		// Example: style 1, size 2 gives a path ending ".bold.15.font"; an unknown style or size
		// appends nothing, leaving two dots side by side.
		StringBuffer sb = new StringBuffer("/font/tahoma.");
		switch (style) {
			case 0:
				sb.append("plain");
				break;
			case 1:
				sb.append("bold");
				break;
		}
		sb.append(".");
		switch (size) {
			case 0:
				sb.append("11");
				break;
			case 1:
				sb.append("13");
				break;
			case 2:
				sb.append("15");
				break;
		}
		sb.append(".font");
		return sb.toString();
	}
}
