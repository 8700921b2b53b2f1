/*
 * Downloads a page, inflates it when it is gzip-compressed, parses it as XML and turns each
 * element into a widget tree. loadForm drives the whole path: readWidget recurses over the
 * elements, create maps an element name to a new widget, setAttribute and its form, panel and item
 * helpers copy attributes into fields, and setEvent keeps event pages on the widget's data.
 * Top-level forms are only collected while parsing and are shown after the whole page has parsed,
 * so a parse failure shows none of them. errorLog is a static field that ImageCache and
 * ScriptEngine also write.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a page (package://, http:// or any other URL ResourceConnection opens), builds its forms
 * and shows them. A page is one root element, whose query attribute the portal uses to keep a
 * query string, holding one element per form; each element names its widget by getTypeName(),
 * and its attributes set the widget's fields. onN holds the page opened for event N.
 */
public class FormLoader {
	/**
	 * Holds only the latest failure message; each failure overwrites it and nothing here clears
	 * it.
	 */
	public static String errorLog = "";

	/**
	 * Returns false once the page is shown; on any failure it leaves the reason in errorLog and
	 * returns true, showing nothing.
	 */
	public static boolean loadForm(String url, String postField, DataInputStream data, RichState state) {
		// Created before the try so the finally block can close it on every path.
		ResourceConnection connection = new ResourceConnection();
		MarkupReader reader = new MarkupReader();
		try {
			connection.open(url, postField, data);
			byte[] bytes = connection.read();
			// 0x1F 0x8B is the gzip header; the length check keeps an empty or one-byte response
			// from indexing past its end.
			if (bytes.length > 1 && bytes[0] == (byte) 0x1F && bytes[1] == (byte) 0x8B) bytes = GzipInflater.decompress(bytes);
			String page = SmsTextUtil.bytesToText(bytes, 0, bytes.length);
			Vector forms = new Vector();
			String query;
			try {
				// The decoded text is re-encoded as UTF-8, so the parser always reads UTF-8
				// whatever encoding the response had.
				reader.setInput(new InputStreamReader(new ByteArrayInputStream(page.getBytes("UTF-8")), "UTF-8"));
				// The first tag is the root; each following start tag at this depth is one form,
				// and the loop ends at the root's end tag.
				reader.nextTag();
				query = reader.getAttributeValue(null, "query");
				while (reader.nextTag() == XmlPullParser.START_TAG) readWidget(reader, null, forms);
			} catch (Exception e) {
				// Any parse error is wrapped with the URL and reader, then caught by the outer
				// handler, which writes errorLog.
				throw new ParseException(url, reader, e);
			}
			// The query string changes only after the whole page has parsed.
			if (query != null) Main.setQueryString(query);
			// Shown last to first: the last screen shown is current once Main hides the loading form.
			for (int i = forms.size() - 1; i >= 0; i--) {
				Form form = (Form) forms.elementAt(i);
				// Inserting at 0 while walking backwards keeps document order at the front: for
				// forms A, B, B goes in first and then A, giving [A, B, ...older elements].
				state.elements.insertElementAt(form, 0);
				// Dialogs and popup menus are reset rather than laid out, and popup menus are only
				// registered, never shown here.
				if (form instanceof OpenDialog || form instanceof PopupMenu) form.reset();
				else form.layout();
				if (!(form instanceof PopupMenu)) form.show();
			}
			state.loaded = true;
			// false means success; callers read true as failure.
			return false;
		} catch (Exception e) {
			errorLog = "loadForm " + url + ": " + e.getMessage();
			return true;
		} finally {
			connection.close();
		}
	}

	/**
	 * Reads one element and its subtree. Forms, popup menus and open dialogs go into forms; any
	 * other widget into its parent.
	 */
	private static Widget readWidget(MarkupReader reader, Widget parent, Vector forms) throws Exception {
		String type = reader.getName();
		Widget w;
		// A cell is not created but taken from the parent table at its column and row, with a
		// missing attribute counting as 0; the table's grid was already built by setGrid before
		// its children were read.
		if (type.equals("TCell")) w = ((GridLayout) parent).getCell(number(reader.getAttributeValue(null, "column")), number(reader.getAttributeValue(null, "row")));
		else if (type.equals("TRadioButton")) w = ((RadioGroup) parent).addButton(null);
		else {
			w = create(type);
			// A popup menu's owner is the enclosing element, which must be a form.
			if (w instanceof PopupMenu) ((PopupMenu) w).setOwner((Form) parent);
			// Any form goes into the flat forms list, even when nested, and is never added to its
			// parent.
			if (w instanceof Form) forms.addElement(w);
			else ((ContainerComponent) parent).addChild(w);
		}
		// Attributes are applied after the widget joins its parent, so a radio button's checked
		// attribute can find its own index in the group.
		for (int i = 0; i < reader.getAttributeCount(); i++) setAttribute(w, reader.getAttributeName(i), reader.getAttributeValue(i));
		// Builds the grid from the columns and rows attributes before child TCell elements ask for
		// cells.
		if (w instanceof GridLayout) ((GridLayout) w).setGrid(((GridLayout) w).columns, ((GridLayout) w).rows);
		// Nested elements recurse and consume their own end tags, so the end tag this loop stops
		// at belongs to this element.
		for (int event = reader.next(); event != XmlPullParser.END_TAG; event = reader.next()) {
			if (event == XmlPullParser.START_TAG) readWidget(reader, w, forms);
			else if (event == XmlPullParser.TEXT && !reader.isWhitespace()) setAttribute(w, "text", reader.getText());
		}
		return w;
	}

	private static Widget create(String type) throws ParseException {
		if (type.equals("TForm")) return new Form();
		if (type.equals("TPanel")) return new Panel();
		if (type.equals("TButton")) return new Button();
		if (type.equals("TEdit")) return new TextEditItem();
		if (type.equals("TComboBox")) return new ComboBox();
		if (type.equals("TCheckBox")) return new CheckBox();
		if (type.equals("TRadioGroup")) return new RadioGroup();
		if (type.equals("TImage")) return new ImageItem();
		if (type.equals("TAnimation")) return new Animation();
		if (type.equals("TItem")) return new TextItem();
		if (type.equals("TDivider")) return new DividerItem();
		if (type.equals("TProgressBar")) return new ProgressBar();
		if (type.equals("TTimer")) return new TickTimer();
		if (type.equals("TTable")) return new GridLayout();
		if (type.equals("TPopupMenu")) return new PopupMenu();
		if (type.equals("TMenuItem")) return new MenuItem();
		if (type.equals("TOpenDialog")) return new OpenDialog();
		if (type.equals("TRichList")) return new RichTextList();
		// An unknown element aborts the whole page, not only that widget.
		throw new ParseException("unknown element " + type, null, null);
	}

	private static int number(String value) {
		// A missing attribute reads as 0.
		return value == null ? 0 : SmsTextUtil.parseNumber(value);
	}

	private static boolean isTrue(String value) {
		// Only the exact strings "true" and "1" count as true, so "TRUE" is false.
		return value.equals("true") || value.equals("1");
	}

	private static void setAttribute(Widget w, String name, String value) throws Exception {
		if (name.startsWith("on")) {
			// For "on3" the suffix "3" becomes event 3.
			setEvent(w, SmsTextUtil.parseNumber(name.substring(2)), value);
			return;
		}
		int number = 0;
		// Every value is read both as a flag and as a number up front; for a text value such as
		// "Hello" the number stays 0 and the flag is false.
		boolean flag = isTrue(value);
		try {
			number = SmsTextUtil.parseNumber(value);
		} catch (NumberFormatException e) {
		}
		// Fields common to all widgets are matched first, and only names not matched here fall
		// through to the type-specific setters.
		if (name.equals("x")) w.x = number;
		else if (name.equals("y")) w.y = number;
		else if (name.equals("width")) w.width = number;
		else if (name.equals("height")) w.height = number;
		else if (name.equals("backColor")) w.backColor = number;
		else if (name.equals("foreColor")) w.foreColor = number;
		else if (name.equals("layoutMode")) w.layoutMode = number;
		else if (name.equals("borderMode")) w.borderMode = number;
		else if (name.equals("cellAlign")) w.cellAlign = number;
		else if (name.equals("autoSize")) w.autoSize = flag;
		else if (name.equals("autoWidth")) w.autoWidth = flag;
		else if (name.equals("enabled")) w.enabled = flag;
		else if (name.equals("visible")) w.visible = flag;
		else if (name.equals("underline")) w.underline = flag;
		else if (name.equals("name")) w.name = value;
		else if (name.equals("caption")) w.caption = value;
		else if (name.equals("font")) {
			String[] styleAndSize = SmsTextUtil.split(",", value);
			// The value is "style,size", so "1,8" gives BitmapFont.get(1, 8).
			w.font = BitmapFont.get(SmsTextUtil.parseNumber(styleAndSize[0]), SmsTextUtil.parseNumber(styleAndSize[1]));
		} else if (name.equals("text")) {
			// Edit and text items keep their text in their own field; any other widget uses
			// Widget.text.
			if (w instanceof TextEditItem) ((TextEditItem) w).text = value;
			else if (w instanceof TextItem) ((TextItem) w).text = value;
			else w.text = value;
		} else if (name.equals("anchor")) ((ContainerComponent) w).anchor = number;
		else if (w instanceof Form) setFormAttribute((Form) w, name, value, number, flag);
		else if (w instanceof Panel) setPanelAttribute((Panel) w, name, number, flag);
		else setItemAttribute(w, name, value, number, flag);
	}

	private static void setFormAttribute(Form form, String name, String value, int number, boolean flag) {
		if (name.equals("texts0")) form.setItemText(0, value);
		else if (name.equals("texts1")) form.setItemText(1, value);
		else if (name.equals("leftIcon")) form.leftIcon = ImageCache.loadImage(value, 0);
		else if (name.equals("headerIcon")) form.headerIcon = ImageCache.loadImage(value, 0);
		else if (name.equals("rightIcon")) form.rightIcon = ImageCache.loadImage(value, 0);
		else if (name.equals("fullScreen")) form.fullScreen = flag;
		else if (name.equals("skipInvisible")) form.skipInvisible = flag;
		else if (name.equals("scrollBarMode")) form.scrollBarMode = (byte) number;
		else if (name.equals("alignMode")) form.alignMode = (byte) number;
		else if (name.equals("borderColor")) form.borderColor = number;
		else if (name.equals("itemTextColor")) form.itemTextColor = number;
		else if (name.equals("filterPattern")) ((OpenDialog) form).filterPattern = value;
	}

	/**
	 * Each name picks its subclass by cast, so the name must match the element's type. The byte
	 * casts keep only the low 8 bits, for example 300 becomes 44.
	 */
	private static void setPanelAttribute(Panel panel, String name, int number, boolean flag) {
		if (name.equals("textAlign")) panel.textAlign = (byte) number;
		else if (name.equals("borderStyle")) panel.borderStyle = (byte) number;
		else if (name.equals("selectedIndex")) ((RadioGroup) panel).selectedIndex = number;
		else if (name.equals("columns")) ((GridLayout) panel).columns = number;
		else if (name.equals("rows")) ((GridLayout) panel).rows = number;
		else if (name.equals("cellSpacing")) ((GridLayout) panel).cellSpacing = number;
		else if (name.equals("cellPadding")) ((GridLayout) panel).cellPadding = number;
		else if (name.equals("widthPercent")) ((Cell) panel).widthPercent = number;
		else if (name.equals("preferredWidth")) ((Cell) panel).preferredWidth = number;
		else if (name.equals("minHeight")) ((Cell) panel).minHeight = number;
		else if (name.equals("colSpan")) ((Cell) panel).colSpan = number;
		else if (name.equals("rowSpan")) ((Cell) panel).rowSpan = number;
	}

	private static void setItemAttribute(Widget w, String name, String value, int number, boolean flag) {
		if (name.equals("src")) ((ImageItem) w).image = ImageCache.loadImage(value, 0);
		else if (name.equals("scaleToFit")) ((ImageItem) w).scaleToFit = flag;
		else if (name.equals("keepAspectRatio")) ((ImageItem) w).keepAspectRatio = flag;
		else if (name.equals("images")) {
			// "a.png|b.png" loads two images and adds frames 0 and 1, so frame i shows image i.
			String[] sources = SmsTextUtil.split("|", value);
			for (int i = 0; i < sources.length; i++) {
				((Animation) w).addImage(ImageCache.loadImage(sources[i], 0));
				((Animation) w).addFrame(i);
			}
		} else if (name.equals("looping")) ((Animation) w).looping = flag;
		else if (name.equals("frameStep")) ((Animation) w).frameStep = number;
		else if (name.equals("frameDelay")) ((Animation) w).frameDelay = number;
		else if (name.equals("icon")) ((MenuItem) w).icon = ImageCache.loadImage(value, 0);
		else if (name.equals("maxLength")) ((TextEditItem) w).maxLength = number;
		else if (name.equals("readOnly")) ((TextEditItem) w).readOnly = flag;
		else if (name.equals("password")) ((TextEditItem) w).password = flag;
		else if (name.equals("items")) {
			String[] items = SmsTextUtil.split("|", value);
			// Items are appended after any the combo box already holds.
			for (int i = 0; i < items.length; i++) ((ComboBox) w).addItem(items[i]);
		} else if (name.equals("selectedIndex")) ((ComboBox) w).selectedIndex = number;
		else if (name.equals("checked") && w instanceof CheckBox) ((CheckBox) w).checked = flag;
		else if (name.equals("checked") && flag) ((RadioButton) w).group.selectedIndex = ((RadioButton) w).group.indexOfChild(w);
		else if (name.equals("minimum")) ((ProgressBar) w).minimum = number;
		else if (name.equals("maximum")) ((ProgressBar) w).maximum = number;
		else if (name.equals("value")) ((ProgressBar) w).value = number;
		else if (name.equals("solid")) ((ProgressBar) w).solid = flag;
		else if (name.equals("barColor")) ((ProgressBar) w).barColor = number;
		else if (name.equals("interval")) ((TickTimer) w).interval = number;
	}

	/**
	 * Stores the page for event N in the TextFields field Main.dispatchEvent reads for it.
	 */
	private static void setEvent(Widget w, int event, String page) {
		// Created on the first event attribute; later events on the same widget fill the same
		// object.
		if (w.data == null) w.data = new TextFields();
		TextFields f = (TextFields) w.data;
		// Numbers without a case, such as 12, 13 or anything above 20, are dropped without error.
		switch (event) {
			case 1: f.on1 = page; break;
			case 2: f.on2 = page; break;
			case 3: f.on3 = page; break;
			case 4: f.on4 = page; break;
			case 5: f.on5 = page; break;
			case 6: f.on6 = page; break;
			case 7: f.on7 = page; break;
			case 8: f.on8 = page; break;
			case 9: f.on9 = page; break;
			case 10: f.on10 = page; break;
			case 11: f.on11 = page; break;
			case 14: f.on14 = page; break;
			case 15: f.on15 = page; break;
			case 16: f.on16 = page; break;
			case 17: f.on17 = page; break;
			case 18: f.on18 = page; break;
			case 19: f.on19 = page; break;
			case 20: f.on20 = page; break;
		}
	}
}
