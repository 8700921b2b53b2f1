/*
 * Builds a framed screen whose shared gradient images tile a title bar and a bottom bar around a
 * scrollable content area, and moves keyboard focus through its child items. The static gradient
 * and background images are shared by every Form: the first constructor builds them, and each
 * initState points the four background fields at them. layout computes bar and content geometry,
 * rebuilds the item list, optionally adds a scroll bar and picks an initial selection, and setSize
 * reruns layout. handleKey feeds up and down keys to scrollSelectionUp and scrollSelectionDown,
 * which change scrollOffset and call applySelection to move focus.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Form extends ContainerComponent
{

	/**
	 * Direction of the last up or down step. handleKey uses these flags to detect a reversal and
	 * re-aim selectedIndex from the focused item.
	 */
	public boolean scrollDownPending;
	public boolean scrollUpPending;
	/**
	 * Index into items of the next candidate to reveal. It can run one step ahead of the focused
	 * item, and it sits at -1 or past the end when no candidate remains.
	 */
	public int selectedIndex;
	/**
	 * Index of the item that last received focus. applySelection updates it only when focus
	 * actually moves.
	 */
	public int lastSelectedIndex;
	/**
	 * Emptied by initState and by layout before attachChildren runs.
	 */
	public Vector items = new Vector();
	public ScrollBar scrollBar;
	public int borderColor;
	/**
	 * 0 removes the scroll bar on layout, 1 always adds one, and 2 adds one only under the
	 * condition tested in layout.
	 */
	public byte scrollBarMode;
	/**
	 * Only 1 has an effect: centerContent then centers the form on the canvas.
	 */
	public byte alignMode;
	public boolean skipInvisible;
	public boolean fullScreen;
	public Widget focusedItem;
	public BitmapFont titleText;
	public BitmapFont itemText;
	public int itemTextColor;
	public int titleX;
	public int titleY;
	public int titleMaxWidth;
	/**
	 * Number of title-bar tiles needed to cover the bar; bodyTileCount is the same count for the
	 * bottom bar.
	 */
	public short tileCount;
	public int titleBarHeight;
	public int titleBarY;
	public int titleBarX;
	public int titleBarWidth;
	public int bodyBarHeight;
	public int bodyBarY;
	public int bodyBarX;
	public int bodyBarWidth;
	public int bodyTileCount;
	public Image leftIcon;
	public Image headerIcon;
	public Image rightIcon;
	/**
	 * Set by handleKey when the content scrolls. While it is true, paint skips the frame and bars
	 * and redraws only the content.
	 */
	public boolean needsRedraw;
	/**
	 * Slot 0 is the left-aligned bottom-bar text and slot 1 the right-aligned one; all four arrays
	 * share these indexes.
	 */
	public int[] textY = new int[2];
	public int[] textX = new int[2];
	public int[] textMaxWidth = new int[2];
	public String[] texts = new String[2];
	public Vector deferredItems = new Vector();
	/**
	 * Set by showModal. While it is true, the two screen-switching keys in handleKey move the
	 * selection instead.
	 */
	public boolean modal = false;
	/**
	 * Guards the one-time build of the gradients in the constructor.
	 */
	public static boolean colorsInitialized = false;

	// Gradient color stops (0xRRGGBB); a mid and end of 0xFF00FF mean "fade the start color to half brightness"
	public static int selectedColorStart = 0xFF3300;
	public static int selectedColorMid = 0xFF00FF;
	public static int selectedColorEnd = 0xFF00FF;
	public static int normalColorStart = 0xFF3300;
	public static int normalColorMid = 0xFF00FF;
	public static int normalColorEnd = 0xFF00FF;
	public static int gradientWidth = 16;

	// Store the heights so we can rebuild gradients at the correct size
	public static int selectedHeight = 26;
	public static int normalHeight = 26;

	// Gradient images built by the rebuild methods
	public static Image selectedGradient = null;
	public static Image normalGradient = null;
	public static Image selectedGradientDim = null;
	public static Image normalGradientDim = null;

	// Static backgrounds shared by all forms
	public static Image itemBackground = null; // title bar background
	public static Image itemBackgroundAlt = null; // title bar background while focused
	public static Image headerBackground = null; // bottom bar background
	public static Image headerBackgroundAlt = null; // bottom bar background while focused

	// ============================================================
	//  setSelectedColors / setNormalColors - change the gradients
	//  startRGB, midRGB, endRGB are 0xRRGGBB format
	// ============================================================
	public static void setSelectedColors(int startRGB, int midRGB, int endRGB)
	{
		selectedColorStart = startRGB;
		selectedColorMid = midRGB;
		selectedColorEnd = endRGB;
		// Only the gradient images are replaced; itemBackground and itemBackgroundAlt keep the old
		// images until initState runs again for some form.
		rebuildSelectedImages(startRGB, midRGB, endRGB, selectedHeight);
	}

	public static void setNormalColors(int startRGB, int midRGB, int endRGB)
	{
		normalColorStart = startRGB;
		normalColorMid = midRGB;
		normalColorEnd = endRGB;
		// As with the selected colors, headerBackground and headerBackgroundAlt see the new images
		// only after the next initState.
		rebuildNormalImages(startRGB, midRGB, endRGB, normalHeight);
	}

	// ============================================================
	//  Build a gradient Image from the three color stops.
	//  Width is gradientWidth (16px), height varies per use.
	//  Gradient runs top-to-bottom: start -> mid at 50% -> end at bottom.
	// ============================================================
	public static Image createGradientImage(int startRGB, int midRGB, int endRGB, int height, boolean dimmer)
	{
		// One int per pixel in row-major order, so each row of gradientWidth pixels gets a single
		// color.
		int[] pixels = new int[gradientWidth * height];
		// Each color segment covers half rows; for height 26, half is 13.
		int half = height >> 1;
		int r, g, b, r2, g2, b2, dr, dg, db;
		int off = 0;

		// Unpack each channel into the upper 16 bits for fixed-point stepping
		r = (startRGB >> 16 & 0xFF) << 16;
		g = (startRGB >> 8 & 0xFF) << 16;
		b = (startRGB & 0xFF) << 16;
		// When both later stops equal 0xFF00FF, the two-stop mode is used, so that exact color
		// can't serve as a real mid and end pair.
		if (midRGB == endRGB && midRGB == 0xFF00FF)
		{
			// 2-stop gradient: start -> half brightness of start, rest filled with the last row
			int dimEnd_r = r >> 1;
			int dimEnd_g = g >> 1;
			int dimEnd_b = b >> 1;
			// Integer division truncates. With start 0xFF3300 and height 26, r starts at 0xFF0000,
			// dimEnd_r is 0x7F8000 and dr is -8355840 / 13 = -642756, so red falls from 0xFF
			// toward 0x7F over 13 rows.
			dr = (dimEnd_r - r) / half;
			dg = (dimEnd_g - g) / half;
			db = (dimEnd_b - b) / half;

			int rowColor = startRGB;
			for (int row = 0; row < half; row++)
			{
				if (!dimmer)
				{
					// Masking after the shift drops each channel's 16-bit fraction; for example,
					// (g >> 8) moves bits 16 to 23 into the green byte.
					rowColor = (r & 0xFF0000) | ((g >> 8) & 0x00FF00) | ((b >> 16) & 0x0000FF);
				}
				else
				{
					// The dim image shifts one bit further, which halves each channel: row 0 of
					// 0xFF3300 becomes 0x7F1900.
					rowColor = ((r >> 1) & 0xFF0000) | ((g >> 9) & 0x00FF00) | ((b >> 17) & 0x0000FF);
				}
				for (int x = 0; x < gradientWidth; x++)
				{
					pixels[off++] = rowColor;
				}
				r += dr;
				g += dg;
				b += db;
			}
			// The rows from half to the bottom repeat the color of row half - 1. rowColor starts
			// as startRGB only so that it is assigned before the loop.
			for (int row = off; row < pixels.length; row++)
			{
				pixels[row] = rowColor;
			}
		}
		else
		{
			// 3-stop gradient
			r2 = (midRGB >> 16 & 0xFF) << 16;
			g2 = (midRGB >> 8 & 0xFF) << 16;
			b2 = (midRGB & 0xFF) << 16;
			// The first half steps from start toward mid without reaching it; the second half
			// restarts exactly at mid.
			dr = (r2 - r) / half;
			dg = (g2 - g) / half;
			db = (b2 - b) / half;
			// First half
			for (int row = 0; row < half; row++)
			{
				int rowColor;
				if (!dimmer)
				{
					rowColor = (r & 0xFF0000) | ((g >> 8) & 0x00FF00) | ((b >> 16) & 0x0000FF);
				}
				else
				{
					rowColor = ((r >> 1) & 0xFF0000) | ((g >> 9) & 0x00FF00) | ((b >> 17) & 0x0000FF);
				}
				for (int x = 0; x < gradientWidth; x++)
				{
					pixels[off++] = rowColor;
				}
				r += dr;
				g += dg;
				b += db;
			}
			// Second half: mid -> end
			r = (midRGB >> 16 & 0xFF) << 16;
			g = (midRGB >> 8 & 0xFF) << 16;
			b = (midRGB & 0xFF) << 16;

			int er = (endRGB >> 16 & 0xFF) << 16;
			int eg = (endRGB >> 8 & 0xFF) << 16;
			int eb = (endRGB & 0xFF) << 16;

			dr = (er - r) / half;
			dg = (eg - g) / half;
			db = (eb - b) / half;
			// For odd heights the second half gets half + 1 rows, so its last row lands on end.
			// With height 27, half is 13 and rows 13 to 26 run from mid to end.
			for (int row = half; row < height; row++)
			{
				int rowColor;
				if (!dimmer)
				{
					rowColor = (r & 0xFF0000) | ((g >> 8) & 0x00FF00) | ((b >> 16) & 0x0000FF);
				}
				else
				{
					rowColor = ((r >> 1) & 0xFF0000) | ((g >> 9) & 0x00FF00) | ((b >> 17) & 0x0000FF);
				}
				for (int x = 0; x < gradientWidth; x++)
				{
					pixels[off++] = rowColor;
				}
				r += dr;
				g += dg;
				b += db;
			}
		}
		Image img = null;
		try
		{
			// With processAlpha false every pixel is opaque. A failure yields null, which
			// layoutAll and the draw methods treat as a missing bar.
			img = Image.createRGBImage(pixels, gradientWidth, height, false);
		}
		catch (Exception e)
		{
			img = null;
		}
		return img;
	}

	// ============================================================
	//  Rebuild selected gradient images
	// ============================================================
	public static void rebuildSelectedImages(int startRGB, int midRGB, int endRGB, int height)
	{
		// A height below 1 leaves the existing images, colors and height untouched.
		if (height < 1)
		{
			return;
		}
		// Only the start color and the height are recorded here; the mid and end stops are stored
		// by setSelectedColors.
		selectedColorStart = startRGB;
		selectedHeight = height;
		// In initState the bright image becomes the focused title background and the dim one the
		// normal title background.
		selectedGradient = createGradientImage(startRGB, midRGB, endRGB, height, false);
		selectedGradientDim = createGradientImage(startRGB, midRGB, endRGB, height, true);
	}

	// ============================================================
	//  Rebuild normal gradient images
	// ============================================================
	public static void rebuildNormalImages(int startRGB, int midRGB, int endRGB, int height)
	{
		if (height < 1)
		{
			return;
		}
		normalColorStart = startRGB;
		normalHeight = height;
		// Once initState assigns them, normalGradient backs the bottom bar while the form is
		// focused and normalGradientDim otherwise.
		normalGradient = createGradientImage(startRGB, midRGB, endRGB, height, false);
		normalGradientDim = createGradientImage(startRGB, midRGB, endRGB, height, true);
	}

	public String getTypeName()
	{
		return "TForm";
	}

	public static String getClassName()
	{
		return "TForm";
	}

	public Form()
	{
		// The gradients are built before initState copies them into the backgrounds.
		if (!colorsInitialized)
		{
			rebuildSelectedImages(selectedColorStart, selectedColorMid, selectedColorEnd, selectedHeight);
			rebuildNormalImages(normalColorStart, normalColorMid, normalColorEnd, normalHeight);
			colorsInitialized = true;
		}
		initState();
	}

	private void initState()
	{
		// These four fields are static, so running initState on any form repoints the bars of
		// every form. The dim images give the unfocused look.
		itemBackgroundAlt = selectedGradient;
		headerBackgroundAlt = normalGradient;
		itemBackground = selectedGradientDim;
		headerBackground = normalGradientDim;
		// Defaults: a 50 by 50 form with title and bottom bars (layoutMode 1), no inset, no
		// centering and no scroll bar.
		width = 50;
		height = 50;
		layoutMode = 1;
		anchor = 0;
		alignMode = 0;
		scrollBarMode = 0;
		skipInvisible = false;
		fullScreen = false;
		borderColor = 0x800000;
		titleText = BitmapFont.get(1, 0);
		itemText = BitmapFont.get(1, 0);
		itemTextColor = Widget.colorWhiteF;
		titleX = 0;
		titleY = 0;
		titleMaxWidth = 0;
		backColor = Widget.colorWhiteD;
		leftIcon = null;
		headerIcon = null;
		rightIcon = null;
		if (texts != null)
		{
			texts[0] = null;
			texts[1] = null;
		}
		if (items != null)
		{
			items.removeAllElements();
		}
		clearState();
	}

	private void clearState()
	{
		// The form acts as its own screen, so isSelectable and the scroll routines read this
		// form's offsets and scrollOffset.
		screen = this;
		// -1 means nothing is selected, so findNextIndex(1) then starts at index 0.
		selectedIndex = -1;
		lastSelectedIndex = -1;
		scrollBar = null;
		focusedItem = null;
		needsRedraw = false;
		if (deferredItems != null)
		{
			deferredItems.removeAllElements();
		}
	}

	public void reinit()
	{
		super.reinit();
		initState();
	}

	public void reset()
	{
		super.reset();
		// Unlike reinit, reset keeps colors, texts and modes. It clears selection, focus and the
		// scroll bar, and then layout rebuilds the geometry and items.
		clearState();
		layout();
	}

	public void setItemText(int index, String text)
	{
		// Slot 0 is only stored here and gets its geometry in layoutBodyBar. Slot 1 also computes
		// its width and x now from the current bar geometry, while its y still comes from
		// layoutBodyBar.
		switch (index)
		{
			case 0:
				texts[0] = text;
				break;
			case 1:
				{
					texts[1] = text;
					int textWidth = itemText.stringWidth(texts[1]);
					// The right text may use half the bar minus 4 and minus half the header icon,
					// and is cut to its own width so it ends 2 pixels from the right edge. For
					// example, bar width 100, no icon and a 30-pixel text give width 30 and textX
					// = bodyBarX + 68.
					textMaxWidth[1] = (bodyBarWidth >> 1) - 4 - (headerIcon != null ? headerIcon.getWidth() >> 1 : 0);
					if (textWidth < textMaxWidth[1])
					{
						textMaxWidth[1] = textWidth;
					}
					textX[1] = bodyBarX + bodyBarWidth - textMaxWidth[1] - 2;
					break;
				}
			default:
				break;
		}
	}

	public void addScrollBar()
	{
		scrollBar = new ScrollBar();
		// layoutAll recomputes innerWidth on every layout, so this narrowing lasts only until the
		// next layout.
		innerWidth -= scrollBar.width;
	}

	private void layoutScrollBar()
	{
		if (scrollBar == null)
		{
			return;
		}
		// The range runs from contentBase at the top to contentStart, the value where the plain
		// scroll in scrollSelectionDown stops.
		scrollBar.value = 0;
		scrollBar.minimum = contentBase;
		scrollBar.maximum = contentStart;
		scrollBar.lineStep = 0;
		scrollBar.lineStep = 0;
		scrollBar.y = 0;
		scrollBar.x = innerWidth;
		scrollBar.height = innerHeight;
		// When the content is shorter than the view, the range is empty and maximum collapses onto
		// minimum.
		if (scrollBar.maximum < scrollBar.minimum)
		{
			scrollBar.maximum = scrollBar.minimum;
		}
		scrollBar.value = scrollBar.minimum;
		// span is the full content height: the scrollable distance plus one view. With contentBase
		// 0, contentStart 60 and innerHeight 100, span is 160 and visibleRange is 160 * 65536 /
		// 100 = 104857, about 1.6.
		int span = contentStart + innerHeight - contentBase;
		if (innerHeight > 0)
		{
			// 16.16 fixed-point ratio of total span to visible height
			scrollBar.visibleRange = (span << 16) / innerHeight;
		}
		scrollBar.layout();
		// The bar draws relative to the content area's absolute origin; setPosition refreshes
		// these same two values.
		scrollBar.offsetY = offsetY + drawY;
		scrollBar.offsetX = offsetX + drawX;
	}

	private final void layoutTitleBar()
	{
		// The caption starts 2 pixels in, plus the left icon and a 2-pixel gap. Each icon also
		// takes 4 pixels off the allowed width, and the result is clamped at 0.
		titleX = titleBarX + 2 + (leftIcon == null ? 0 : leftIcon.getWidth() + 2);
		titleMaxWidth = titleBarWidth - 2 - (leftIcon == null ? 0 : leftIcon.getWidth() + 4) - (rightIcon == null ? 0 : rightIcon.getWidth() + 4);
		if (titleMaxWidth < 0)
		{
			titleMaxWidth = 0;
		}
		// The subtraction binds before the shift, so the font is centered: bar height 28 and font
		// height 12 put titleY 8 pixels below titleBarY.
		titleY = titleBarY + (titleBarHeight - (titleText == null ? 0 : titleText.getHeight()) >> 1);
	}

	private final void layoutBodyBar()
	{
		if (texts[0] != null)
		{
			// The left text may span half the bar minus half the header icon and 2 pixels, which
			// leaves the icon's area free.
			textMaxWidth[0] = (bodyBarWidth >> 1) - (headerIcon != null ? headerIcon.getWidth() >> 1 : 0) - 2;
			textY[0] = bodyBarY + (bodyBarHeight - (itemText == null ? 0 : itemText.getHeight()) >> 1);
			textX[0] = bodyBarX + 2;
		}
		if (texts[1] != null)
		{
			// Both texts share one y, centered the same way as the caption.
			textY[1] = bodyBarY + (bodyBarHeight - (itemText == null ? 0 : itemText.getHeight()) >> 1);
			int textWidth = itemText.stringWidth(texts[1]);
			textMaxWidth[1] = (bodyBarWidth >> 1) - (headerIcon != null ? headerIcon.getWidth() >> 1 : 0) - 4;
			if (textWidth < textMaxWidth[1])
			{
				textMaxWidth[1] = textWidth;
			}
			textX[1] = bodyBarX + bodyBarWidth - textMaxWidth[1] - 2;
		}
	}

	private void layoutAll()
	{
		// Bar geometry is reset first, so mode 0 and unknown modes leave zero-size bars behind.
		titleBarX = x;
		titleBarY = y;
		titleBarWidth = 0;
		titleBarHeight = 0;
		bodyBarX = x;
		bodyBarY = y;
		bodyBarWidth = 0;
		bodyBarHeight = 0;
		switch (layoutMode)
		{
			// Mode 0 has no bars; the content area is the whole form.
			case 0:
				originX = x;
				clipWidth = width;
				originY = y;
				clipHeight = height;
				break;
			// Mode 1 puts a title bar on top and a bottom bar at the bottom, each as tall as its
			// background image plus a 1-pixel border on each side.
			case 1:
				titleBarWidth = width;
				bodyBarWidth = width;
				if (itemBackground != null)
				{
					titleBarHeight = itemBackground.getHeight() + 2;
					if (itemBackground.getWidth() > 0)
					{
						// Enough tiles to cover the bar's inner width, with the last one clipped:
						// width 50 and 16-pixel tiles give 48 / 16 + 1 = 4 tiles.
						tileCount = (short) ((titleBarWidth - 2) / itemBackground.getWidth() + 1);
					}
				}
				else
				{
					titleBarHeight = 0;
				}
				// Without a focused image, the bar keeps its normal image when focused.
				if (itemBackgroundAlt == null)
				{
					itemBackgroundAlt = itemBackground;
				}
				if (headerBackground != null)
				{
					bodyBarHeight = headerBackground.getHeight() + 2;
					if (headerBackground.getWidth() > 0)
					{
						bodyTileCount = (short) ((bodyBarWidth - 2) / headerBackground.getWidth() + 1);
					}
				}
				else
				{
					bodyBarHeight = 0;
				}
				if (headerBackgroundAlt == null)
				{
					headerBackgroundAlt = headerBackground;
				}
				bodyBarY = y + height - bodyBarHeight;
				layoutTitleBar();
				layoutBodyBar();
				// The content sits 1 pixel inside the side borders and between the bars: height
				// 100 with two 28-pixel bars leaves clipHeight 44.
				originX = x + 1;
				clipWidth = width - 2;
				originY = titleBarY + titleBarHeight;
				clipHeight = height - (titleBarHeight + bodyBarHeight);
				break;
			// Mode 2 has a title bar only; bodyBarHeight stays 0, so the content reaches the
			// bottom edge.
			case 2:
				titleBarX = x;
				titleBarY = y;
				titleBarWidth = width;
				bodyBarWidth = width;
				bodyBarX = x;
				if (itemBackground != null)
				{
					titleBarHeight = itemBackground.getHeight() + 2;
					if (itemBackground.getWidth() > 0)
					{
						tileCount = (short) ((titleBarWidth - 2) / itemBackground.getWidth() + 1);
					}
				}
				else
				{
					titleBarHeight = 0;
				}
				if (itemBackgroundAlt == null)
				{
					itemBackgroundAlt = itemBackground;
				}
				bodyBarHeight = 0;
				bodyBarY = y + height - bodyBarHeight;
				layoutTitleBar();
				originX = x + 1;
				clipWidth = width - 2;
				originY = titleBarY + titleBarHeight;
				clipHeight = height - (titleBarHeight + bodyBarHeight);
				break;
			default:
				break;
		}
		clampClipSize();
		// anchor insets the drawing area on every side: anchor 3 and clipWidth 48 give drawX =
		// originX + 3 and innerWidth 42.
		drawY = originY + anchor;
		drawX = originX + anchor;
		innerWidth = clipWidth - (anchor << 1);
		innerHeight = clipHeight - (anchor << 1);
		clampMinimum();
	}

	public void centerContent()
	{
		switch (alignMode)
		{
			case 1:
				{
					int newX;
					// A form wider or taller than the canvas is pinned at 0 on that axis.
					// Otherwise (canvas - size) >> 1 centers it; for example, canvas 240 and width
					// 200 give x 20.
					if (width > Desktop.getCanvasWidth())
					{
						newX = 0;
					}
					else
					{
						newX = Desktop.getCanvasWidth() - width >> 1;
					}
					int newY;
					if (height > Desktop.getCanvasHeight())
					{
						newY = 0;
					}
					else
					{
						newY = Desktop.getCanvasHeight() - height >> 1;
					}
					// x and y are assigned directly; layoutAll, called next in layout, derives all
					// bar and content positions from them.
					x = newX;
					y = newY;
					break;
				}
			default:
				break;
		}
	}

	public void layout()
	{
		// The steps run in a fixed order (size, position, geometry, scroll bar, items, then
		// selection) because later steps read the geometry that earlier ones set.
		if (deferredItems != null)
		{
			deferredItems.removeAllElements();
		}
		needsRedraw = false;
		if (fullScreen)
		{
			// A full-screen form always matches the canvas, and setSize forces the same.
			height = Desktop.getCanvasHeight();
			width = Desktop.getCanvasWidth();
		}
		clampSize();
		centerContent();
		layoutAll();
		syncPosition();
		switch (scrollBarMode)
		{
			case 0:
				scrollBar = null;
				break;
			case 1:
				addScrollBar();
				break;
			default:
				break;
		}
		// The item list is rebuilt from scratch after layout, so indexes from before layout are
		// stale.
		items.removeAllElements();
		attachChildren();
		int contentHeight = computeContentHeight();
		// Since contentHeight > 0 here, this only holds when scrollBarMode is 2 and autoSize is off.
		// Children are attached again after the scrollbar narrows innerWidth.
		if (scrollBarMode == 2 && contentHeight > 0 && (!autoSize || contentHeight == 0))
		{
			if (scrollBar == null)
			{
				addScrollBar();
			}
			attachChildren();
		}
		if (scrollBar != null)
		{
			layoutScrollBar();
		}
		// The view returns to the top before a selection is chosen; selectFirstEnabledItem later
		// moves it to contentStart.
		scrollOffset = contentBase;
		int contentHeightAfter = computeContentHeight();
		// With skipInvisible false, the first candidate is selected with the view at the top. With
		// it true, the last visible candidate is selected with the view at contentStart.
		if (!skipInvisible)
		{
			selectFirstItem();
		}
		else
		{
			selectFirstEnabledItem();
		}
		// setSize calls layout again. This repeats until computeContentHeight returns 0 or the
		// size stops changing.
		if (autoSize && contentHeightAfter != 0)
		{
			setSize(width, height + contentHeightAfter);
		}
	}

	public void setSize(int newWidth, int newHeight)
	{
		// Negative sizes are ignored, and no event is sent.
		if (newWidth < 0 || newHeight < 0)
		{
			return;
		}
		if (fullScreen)
		{
			newWidth = Desktop.getCanvasWidth();
			newHeight = Desktop.getCanvasHeight();
		}
		// Returning here when nothing changes is what ends the autoSize loop started in layout.
		if (this.width == newWidth && newHeight == this.height)
		{
			return;
		}
		// Listeners get the new size as parameters while width and height still hold the old one.
		sendEvent(16, newWidth, newHeight);
		this.width = newWidth;
		this.height = newHeight;
		layout();
	}

	public void setPosition(int newX, int newY)
	{
		if (x == newX && y == newY)
		{
			return;
		}
		// Cached absolute coordinates are shifted by the move instead of rerunning layout. A move
		// of (10, -5) adds 10 to every x and subtracts 5 from every y listed below.
		int deltaX = newX - x;
		int deltaY = newY - y;
		super.setPosition(newX, newY);
		titleX += deltaX;
		titleY += deltaY;
		titleBarY += deltaY;
		titleBarX += deltaX;
		bodyBarY += deltaY;
		bodyBarX += deltaX;
		textY[0] += deltaY;
		textX[0] += deltaX;
		textY[1] += deltaY;
		textX[1] += deltaX;
		originY += deltaY;
		originX += deltaX;
		// prepareTree runs after the fields above are shifted, and the scroll bar offsets are then
		// recomputed from drawX and drawY.
		prepareTree(this);
		if (scrollBar != null)
		{
			scrollBar.offsetY = offsetY + drawY;
			scrollBar.offsetX = offsetX + drawX;
		}
	}

	/**
	 * Being final, this method can't be overridden by subclasses; it only forwards to the
	 * container.
	 */
	public final boolean paintTarget(Widget item, Graphics graphics, int baseY)
	{
		return super.paintTarget(item, graphics, baseY);
	}

	// Title bar: tiled background, border, icons, separator line and caption
	private final void drawTitleBar(Graphics graphics)
	{
		int y, x;
		Image bg = null;
		// With no title background there is no title bar at all, caption and icons included.
		if (itemBackground == null)
		{
			return;
		}
		setClip(graphics, titleBarX, titleBarY, titleBarWidth, titleBarHeight);
		x = titleBarX + 1;
		y = titleBarY + 1;
		// The bright image marks the focused form, matching the assignments in initState.
		bg = focused ? itemBackgroundAlt : itemBackground;
		// Tiles start inside the 1-pixel border, and the clip set above cuts the last tile at the
		// bar's edge.
		for (int i = 0; i < tileCount; i++)
		{
			graphics.drawImage(bg, x, y, Graphics.TOP | Graphics.LEFT);
			x += bg.getWidth();
		}
		graphics.setColor(Widget.colorDarkRed);
		graphics.drawRect(titleBarX, titleBarY, titleBarWidth - 1, titleBarHeight - 1);
		if (leftIcon != null)
		{
			graphics.drawImage(leftIcon, titleBarX + 2, titleBarY + (titleBarHeight - leftIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		}
		if (rightIcon != null)
		{
			graphics.drawImage(rightIcon, titleBarX + (titleBarWidth - rightIcon.getWidth()) - 2, titleBarY + (titleBarHeight - rightIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		}
		graphics.setColor(borderColor);
		// The separator overwrites the border's bottom row in borderColor.
		graphics.drawLine(titleBarX, titleBarY + titleBarHeight - 1, titleBarX + titleBarWidth, titleBarY + titleBarHeight - 1);
		graphics.setColor(Widget.colorWhiteE);
		if (titleText != null)
		{
			titleText.setUnderline(false);
			// The caption is the widget's text, cut to the titleMaxWidth computed in
			// layoutTitleBar.
			titleText.drawTruncated(graphics, titleX, titleY, text, titleMaxWidth);
		}
	}

	// Bottom bar: tiled background, the two texts, centered icon and border
	private final void drawBodyBar(Graphics graphics)
	{
		int y, x;
		Image bg = null;
		if (headerBackground == null)
		{
			return;
		}

		setClip(graphics, bodyBarX, bodyBarY, bodyBarWidth, bodyBarHeight);
		x = bodyBarX + 1;
		y = bodyBarY + 1;
		bg = focused ? headerBackgroundAlt : headerBackground;
		for (int i = 0; i < bodyTileCount; i++)
		{
			graphics.drawImage(bg, x, y, Graphics.TOP | Graphics.LEFT);
			x += bg.getWidth();
		}
		graphics.setColor(itemTextColor);
		// Both text slots share itemText and itemTextColor; a null slot is skipped.
		for (int i = 0; i < 2; i++)
		{
			if (texts[i] != null && itemText != null)
			{
				itemText.setUnderline(false);
				itemText.drawTruncated(graphics, textX[i], textY[i], texts[i], textMaxWidth[i]);
			}
		}
		if (headerIcon != null)
		{
			graphics.drawImage(headerIcon, bodyBarX + (bodyBarWidth - headerIcon.getWidth() >> 1), bodyBarY + (bodyBarHeight - headerIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		}
		// The border is drawn after the tiles and texts so it stays on top.
		graphics.setColor(Widget.colorDarkRed);
		graphics.drawRect(bodyBarX, bodyBarY, bodyBarWidth - 1, bodyBarHeight - 1);
	}

	public void paint(Graphics graphics, int offset)
	{
		// Clearing needsRedraw here stops a scroll made while hidden from skipping the frame on
		// the next visible paint.
		if (!visible || isHidden())
		{
			needsRedraw = false;
			return;
		}
		Desktop.setOrigin(offsetX, offsetY + offset);
		// needsRedraw true means only scrollOffset changed, so the frame and bars are left as they
		// are.
		if (!needsRedraw)
		{
			switch (layoutMode)
			{
				case 1:
					// The frame spans one pixel above and below the content area, overlapping the
					// bars' edge rows.
					setClip(graphics, x, originY - 1, width, clipHeight + 2);
					graphics.setColor(Widget.colorDarkRed);
					graphics.drawRect(x, originY - 1, width - 1, clipHeight + 1);
					drawTitleBar(graphics);
					drawBodyBar(graphics);
					break;
				case 2:
					setClip(graphics, x, originY - 1, width, clipHeight + 2);
					graphics.setColor(Widget.colorDarkRed);
					graphics.drawRect(x, originY - 1, width - 1, clipHeight + 1);
					drawTitleBar(graphics);
					break;
				default:
					break;
			}
		}
		// Two clips are used: the background fills the whole content area, and then children are
		// clipped to the anchor-inset area.
		setClip(graphics, originX, originY, clipWidth, clipHeight);
		fillBackground(graphics, backColor);
		setClip(graphics, drawX, drawY, innerWidth, innerHeight);
		paintChildren(graphics, offset);
		if (scrollBar != null)
		{
			// The scroll bar paints after the children so they don't cover it.
			scrollBar.paint(graphics, offset);
		}
		needsRedraw = false;
	}

	public void onMessage(ItemSlot message)
	{
	}

	public void show()
	{
		Desktop.pushScreen(this);
	}

	public void showModal()
	{
		modal = true;
		show();
	}

	public void hide()
	{
		Desktop.removeScreen(this);
	}

	public void selectFirstItem()
	{
		// Resetting to -1 makes findNextIndex start at index 0. If no candidate exists, the result
		// is past the end and applySelection does nothing.
		selectedIndex = -1;
		selectedIndex = findNextIndex(1);
		scrollOffset = contentBase;
		applySelection();
		if (scrollBar != null)
		{
			scrollBar.value = scrollOffset;
		}
	}

	/**
	 * Walks every candidate and keeps the last one that has visible set and isHidden() false, then
	 * scrolls to contentStart. If none qualifies, selectedIndex stays -1.
	 */
	public void selectFirstEnabledItem()
	{
		if (items.size() == 0)
		{
			return;
		}
		Widget item = null;
		this.selectedIndex = -1;
		int lastValidIndex = this.selectedIndex;
		while (true)
		{
			this.selectedIndex = findNextIndex(1);
			// Once no candidate remains, findNextIndex returns an index at or past the end, and
			// the loop stops there.
			if (this.selectedIndex >= items.size())
			{
				this.selectedIndex = lastValidIndex;
				scrollOffset = contentStart;
				applySelection();
				if (scrollBar != null)
				{
					scrollBar.value = scrollOffset;
				}
				return;
			}
			item = (Widget) items.elementAt(this.selectedIndex);
			// Besides findNextIndex's visible, enabled and initialized checks, the item must also
			// not be hidden.
			if (item.visible && !item.isHidden())
			{
				lastValidIndex = this.selectedIndex;
			}
		}
	}

	private void scrollSelectionUp()
	{
		Widget current = null;
		// After a downward run, selectedIndex can be past the end; stepping back gives the last
		// candidate.
		if (selectedIndex >= items.size())
		{
			selectedIndex = findNextIndex(-1);
		}
		if (items.size() != 0 && selectedIndex >= 0)
		{
			current = (Widget) items.elementAt(selectedIndex);
			// The view and the item are compared in absolute coordinates, and scrollOffset shifts
			// the view down the content.
			int viewTop = screen.offsetY + screen.drawY + screen.scrollOffset;
			int viewBottom = viewTop + screen.innerHeight;
			int itemTop = current.offsetY + current.y;
			int itemBottom = itemTop + current.height;
			// If the item is wholly above the view, scroll up by at most 24; within 24 pixels,
			// scroll by the gap plus up to 24 of the item. A gap of 10 and a height of 20 scroll
			// 30. The selection stays, so the next press looks at the same item.
			if (itemBottom < viewTop)
			{
				int gap = viewTop - itemBottom;
				if (gap > 24)
				{
					scrollOffset -= 24;
				}
				else
				{
					scrollOffset -= (current.height < 24 ? gap + current.height : gap + 24);
				}
				applySelection();
				return;
			}
			int step = current.height < 24 ? current.height : 24;
			// Too little of the item shows: an item of height 20 with 5 pixels showing scrolls 15
			// so that 20 pixels show.
			if (itemBottom - viewTop < step)
			{
				step -= itemBottom - viewTop;
				scrollOffset -= step;
				viewTop -= step;
			}
			else if (itemTop < viewTop)
			{
				// The item's top is cut off, so scroll by the hidden part, at most 24 per press.
				int diff = viewTop - itemTop;
				if (diff >= 24)
				{
					scrollOffset -= 24;
					viewTop -= 24;
				}
				else
				{
					scrollOffset -= diff;
					viewTop -= diff;
				}
			}
			applySelection();
			// Once the item's top is in view, selectedIndex moves to the previous candidate for
			// the next press while focus stays on this item.
			if (itemTop >= viewTop)
			{
				selectedIndex = findNextIndex(-1);
			}
		}
		else
		{
			// With no candidate left, scroll a plain 24 pixels, stopping at contentBase.
			scrollOffset -= 24;
			if (scrollOffset < contentBase)
			{
				scrollOffset = contentBase;
			}
		}
	}

	private void scrollSelectionDown()
	{
		Widget current = null;
		if (selectedIndex < 0)
		{
			selectedIndex = findNextIndex(1);
		}
		if (items.size() != 0 && selectedIndex < items.size())
		{
			current = (Widget) items.elementAt(selectedIndex);
			// Mirror of scrollSelectionUp. Trace: with viewBottom 200 and an item at top 190 of
			// height 30, step is 24 and 10 pixels show, so the view scrolls 14 to viewBottom 214.
			// The item's bottom at 220 is still out, so the selection stays. On the next press a
			// diff of 6 scrolls to 220, the bottom fits and selectedIndex advances.
			int viewBottom = screen.offsetY + screen.drawY + screen.scrollOffset + screen.innerHeight;
			int itemTop = current.offsetY + current.y;
			int itemBottom = itemTop + current.height;
			if (itemTop > viewBottom)
			{
				int gap = itemTop - viewBottom;
				if (gap > 24)
				{
					scrollOffset += 24;
				}
				else
				{
					scrollOffset += (current.height < 24 ? gap + current.height : gap + 24);
				}
				applySelection();
				return;
			}
			int step = current.height < 24 ? current.height : 24;
			if (viewBottom - itemTop < step)
			{
				step -= viewBottom - itemTop;
				scrollOffset += step;
				viewBottom += step;
			}
			else if (itemBottom > viewBottom)
			{
				int diff = itemBottom - viewBottom;
				if (diff >= 24)
				{
					scrollOffset += 24;
					viewBottom += 24;
				}
				else
				{
					scrollOffset += diff;
					viewBottom += diff;
				}
			}
			applySelection();
			if (itemBottom <= viewBottom)
			{
				selectedIndex = findNextIndex(1);
			}
		}
		else
		{
			// With no candidate left, scroll 24 pixels, stopping at contentStart.
			scrollOffset += 24;
			if (scrollOffset > contentStart)
			{
				scrollOffset = contentStart;
			}
		}
	}

	private void applySelection()
	{
		Widget item = null;
		// An out-of-range index or an item outside the view leaves focus unchanged.
		if (selectedIndex >= 0 && selectedIndex < items.size())
		{
			item = (Widget) items.elementAt(selectedIndex);
			if (isSelectable(item))
			{
				if (item != focusedItem)
				{
					if (focusedItem != null)
					{
						// The old item is told first and loses focus before the new one gains it;
						// both are invalidated so they repaint.
						focusedItem.sendEvent(3, 0, 0);
						focusedItem.focused = false;
						focusedItem.invalidate();
					}
					// lastSelectedIndex changes only with focus, so it names the focused item even
					// when selectedIndex runs ahead.
					lastSelectedIndex = selectedIndex;
					focusedItem = item;
					focusedItem.sendEvent(2, 0, 0);
					focusedItem.focused = true;
					focusedItem.invalidate();
				}
			}
		}
	}

	private int findNextIndex(int step)
	{
		// The search works on a copy; selectedIndex is not changed here.
		int index = selectedIndex;
		Widget item;
		while (true)
		{
			index += step;
			// An out-of-range index ends the search and is returned as is, so the caller must
			// range-check it.
			if (index < 0 || index >= items.size())
			{
				return index;
			}
			item = (Widget) items.elementAt(index);
			// Hidden items are not tested here; isSelectable and selectFirstEnabledItem check
			// isHidden.
			if (item.visible && item.enabled && item.initialized())
			{
				break;
			}
		}
		return index;
	}

	/**
	 * A visible, enabled item that shows at least partly in the scrolled view.
	 */
	public boolean isSelectable(Widget item)
	{
		int viewTop = screen.offsetY + screen.drawY + screen.scrollOffset;
		int itemTop = item.offsetY + item.y;
		// The overlap test is strict: with viewTop 100 and innerHeight 80, an item starting at 180
		// or ending at 100 is not selectable.
		return item.visible && item.enabled && !item.isHidden() && itemTop < viewTop + screen.innerHeight && itemTop + item.height > viewTop;
	}

	public boolean handleKey(int key)
	{
		// Saved to detect whether this key scrolled the content.
		int previousOffset = this.scrollOffset;
		boolean result = true;
		// Every key is reported to listeners first
		sendEvent(10, key, 0);
		switch (key)
		{
			case -268435445:
				sendEvent(8, 0, 0);
				break;
			case -268435446:
				sendEvent(9, 0, 0);
				break;
			case -268435444:
				sendEvent(1, 0, 0);
				// The focused item gets this key only while it still shows in the view, and its
				// answer becomes the result.
				if (focusedItem != null && isSelectable(focusedItem))
				{
					result = focusedItem.handleKey(-268435444);
				}
				break;
			case -268435443:
				// while the form is modal, this key moves the selection down instead
				if (!modal)
				{
					Desktop.showNextScreen();
					break;
				}
				// The recursive call reports the substituted key to listeners again and does its
				// own scroll bookkeeping.
				result = handleKey(-268435441);
				break;
			case -268435442:
				// while the form is modal, this key moves the selection up instead
				if (!modal)
				{
					Desktop.showPreviousScreen();
					break;
				}
				result = handleKey(-268435440);
				break;
			case -268435440:
				if (scrollDownPending)
				{ // was scrolling down, user pressed up — reverse
					scrollDownPending = false;
					// selectedIndex had run ahead downward; restarting from the focused item and
					// stepping back aims at the item above it.
					selectedIndex = lastSelectedIndex;
					selectedIndex = findNextIndex(-1);
				}
				scrollSelectionUp();
				scrollUpPending = true;
				break;
			case -268435441:
				if (scrollUpPending)
				{ // was scrolling up, user pressed down — reverse
					scrollUpPending = false;
					// Mirror of the upward reversal: restart from the focused item and aim at the
					// item below it.
					selectedIndex = lastSelectedIndex;
					selectedIndex = findNextIndex(1);
				}
				scrollSelectionDown();
				scrollDownPending = true;
				break;
			default:
				// Any other key — let focused item handle it
				if (focusedItem != null && isSelectable(focusedItem))
				{
					result = focusedItem.handleKey(key);
				}
				break;
		}
		if (this.scrollOffset != previousOffset)
		{
			// Set before invalidate so paint repaints only the content area.
			needsRedraw = true;
			invalidate();
			if (scrollBar != null)
			{
				// The scroll bar's thumb follows every scroll.
				scrollBar.setValue(this.scrollOffset);
			}
		}
		return result;
	}
}
