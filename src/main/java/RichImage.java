/*
 * An image element placed at x, y whose width and height are copied from the image when built; a
 * null image throws.
 */
import javax.microedition.lcdui.Image;

public class RichImage extends RichElement {
	public int x;
	public int y;
	public int width;
	public int height;
	public Image image;
	public RichImage(int x, int y, Image image) {
		super("RichImage");
		this.x = x;
		this.y = y;
		this.image = image;
		width = image.getWidth();
		height = image.getHeight();
	}
}
