import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageItem extends Widget {
	public String getTypeName() {return "TImage";};
	public Image image;
	public boolean scaleToFit;
	public boolean keepAspectRatio;
	// The image as given and the last copy scaled from it, so each layout scales from the given one.
	private Image sourceImage, scaledImage;
	
	public static String typeName() {return "TImage";}
	
	private void initDefaults() {
		backColor = colorWhiteD;
		image = null;
		scaleToFit = false;
		keepAspectRatio = false;
		autoWidth = true;
		autoSize = true;
		enabled = false;
	}
	
	public void reset() {
		super.reset();
		initDefaults();
	}
	
	public void computeSize() {
		// Padding is twice the sum, e.g. 1 + 1 gives 4, so a 16x16 image yields 20x20.
		int pz = (getPadding() + getMargin()) << 1;
		if (autoWidth)
			width = image != null ? image.getWidth() + pz : pz;
		if (autoSize)
			height = image != null ? image.getHeight() + pz : pz;
	}
	
	public void layout() {
		try {
			clampSize();
			computeSize();
			switch (layoutMode) {
				case 6: {
					updatePosition();
					if (keepAspectRatio && image != null && image.getHeight() > 0) {
						// E.g. a 60 wide, 30 high image gives ar 32768 (0.5), so width 100 gives
						// height 50.
						int ar = (image.getHeight() << 16) / image.getWidth(); // height / width in 16.16 fixed point
						height = ((width * ar) >> 16) ; // new height
					}
					break;
				}
				default: {
					updatePosition();
					break;
				}
			}
			int pad = (getPadding() + getMargin()) << 1;
			// Half the padding goes on each side: pad 4 shifts drawing by 2 and shrinks the inner
			// area by 4.
			drawX = x + (pad >> 1);
			drawY = y + (pad >> 1);
			innerHeight = height - pad;
			innerWidth = width - pad;
			syncPosition();
			clampMinimum();
			if (scaleToFit) {
				if (image != scaledImage) sourceImage = image;
				image = scaledImage = scaleImage(sourceImage, innerWidth, innerHeight);
			}
		}
		catch(Exception e) {
			System.out.println("Image:" + e.getMessage());
		}
	}

	
	public final void paint(Graphics g, int offset) {
		if (!visible || isHidden()) return;
		Desktop.setOrigin(offsetX, offsetY + offset);
		setClip(g, x, y, width, height);
		paintBackground(g, backColor);
		if (focused)
			drawFrame(g, x, y, width - 1, height - 1);
		if (borderMode == 1)
			drawBevel(g, getPadding());
		setClip(g, drawX, drawY, innerWidth, innerHeight);
		if (image != null) {
			g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}
		else {
			font.setUnderline(underline);
			g.setColor(foreColor);
			// With no image the caption is centred in the inner area.
			font.drawString(g, drawX + ((innerWidth - font.stringWidth(caption)) >> 1), drawY + ((innerHeight - font.getHeight()) >> 1), caption);
		}
	}
	
	private static void scaleRow(int[] oldimg, long dpy, int ox, int[] newimg, long d, int nx, long dpx) {
		// copy the pixels of this row
		int dx = 0;
		long dinx = 0L;
		if (ox == nx)
			System.arraycopy(oldimg, (int)dpy, newimg, (int)d, ox);
		else if (nx < ox) { // take one source pixel for every destination pixel
			for (dx = 0, dinx = dpy << 16; dx < nx; dx++, dinx+=dpx)
				newimg[(int)d++] = oldimg[(int)(dinx >> 16)];
		}
		else { // repeat every source pixel over its span in the destination
			// dinx is an absolute 16.16 destination index. E.g. ox 2, nx 5 gives dpx 2.5: pixel 0
			// fills 0..1, pixel 1 fills 2..4.
			for (dx = 0, dinx = d << 16; dx < ox; dx++, dinx += dpx, dpy++) {
				int edx = (int)((dinx + dpx) >> 16);
				for (d = dinx >> 16; d < edx; d++)
					newimg[(int)d] = oldimg[(int)dpy];
			}
		}
	}

	private static void scaleImageData(int[] oldimg, int ox, int oy, int[] newimg, int nx, int ny) {
		// The step is always larger size over smaller, so at least 1.0: oy 100, ny 50 gives 131072
		// (2.0). Growing steps round up, so the last source pixel reaches the last destination one.
		long dpy = (ny < oy ? ((oy << 16) / ny) : (((ny << 16) + oy - 1) / oy)); // fixed point increment in y
		long dpx = (nx < ox ? ((ox << 16) / nx) : (((nx << 16) + ox - 1) / ox)); // fixed point increment in x
		if (ny < oy) {
			long d = 0L, iny = 0L;
			for (int dy = 0; dy < ny; dy++, d += nx, iny += dpy) {
				scaleRow(oldimg, (iny >> 16) * ox, ox, newimg, d, nx, dpx);
			}
		}
		else { // ny >= oy
			long ody = 0L, ind = 0L; // fixed point destination row, source offset
			// Each source row is scaled once, then copied down until the next source row's
			// destination.
			for (int dy = 0; dy < oy; dy++, ind += ox, ody += dpy) {
				int nxt = (int)((ody >> 16) * nx);
				scaleRow(oldimg, ind, ox, newimg, nxt, nx, dpx);
				// replicate the row
				int edx = (int)((ody + dpy) >> 16);
				int d = nxt + nx;
				for (int row = (int)(ody >> 16) + 1; row < edx; row++, d += nx)
					System.arraycopy(newimg, nxt, newimg, d, nx);
			}
		}
	}

	public static Image scaleImage(Image img, int nx, int ny) {
		if (img == null) return null;
		// The same Image is returned, not a copy.
		if (img.getWidth() == nx && img.getHeight() == ny) return img;
		if (nx <= 0 || ny <= 0) return null;
		int oy = img.getHeight(), ox = img.getWidth();
		int[] oldimg = new int [(ox * oy)];
		img.getRGB(oldimg, 0, ox, 0, 0, ox, oy);
		int[] newimg = new int [(nx * ny)];
		// scale image data
		scaleImageData(oldimg, ox, oy, newimg, nx, ny);
		// Dropping the buffers lets them be collected before the next large allocation.
		oldimg = null;
		System.gc();
		// return new image
		Image newImg = Image.createRGBImage(newimg, nx, ny, false);
		newimg = null;
		System.gc();
		return newImg;
	}

}
