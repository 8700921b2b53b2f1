/**
 * A text run at x, y with its font; width and height are measured with that font when built, and
 * color and background start at -1.
 */
public class RichText extends RichElement {
	public int x;
	public int y;
	public int width;
	public int height;
	public String text;
	public BitmapFont font;
	public boolean underline;
	public int color;
	public int background;
	public RichText(int x, int y, String text, BitmapFont font) {
		super("RichText");
		this.underline = false;
		this.color = -1;
		this.background = -1;
		this.x = x;
		this.y = y;
		width = font.stringWidth(text);
		height = font.getHeight();
		this.text = text;
		this.font = font;
	}
}
