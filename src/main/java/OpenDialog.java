/*
 * Lets the user browse the device file system and open one file as a data stream. Listing starts
 * at the file-system roots. Choosing an entry reaches navigate through onMessage. navigate opens
 * the path built from pathStack plus the entry name. It then either pushes the name and lists that
 * folder, or asks the user before keeping a data stream on the file. pathStack starts as the URL
 * scheme and holds one name per level entered, so buildPath can rebuild the full URL from it. The
 * extension-to-icon table and the four icons are static: the first instance loads them and every
 * later one shares them.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

public class OpenDialog extends Form
{
	public DataInputStream inputStream;
	public FileConnection fileConnection;
	public String filterPattern;

	/**
	 * Keys are the file extension with its dot, in lower or upper case only. A mixed-case
	 * extension such as ".Jpg" finds nothing and gets fileIcon.
	 */
	public static Hashtable iconsByExtension;
	public static Image fileIcon;
	public static Image folderIcon;
	public static Image driveIcon;
	public static Image backIcon;
	public Stack pathStack;

	public OpenDialog()
	{
		if(iconsByExtension == null)
		{
			// Each icon group loads in its own try, so a missing image leaves only its own
			// extensions unmapped. Because the field is static, the table is built once per run.
			iconsByExtension = new Hashtable();
			try
			{
				Image img = Image.createImage("/resource/oglo/photo.png");
				iconsByExtension.put(".jpg", img);
				iconsByExtension.put(".JPG", img);
				iconsByExtension.put(".png", img);
				iconsByExtension.put(".PNG", img);
				iconsByExtension.put(".gif", img);
				iconsByExtension.put(".GIF", img);
			}
			catch(Exception e) { }
			try
			{
				Image img = Image.createImage("/resource/oglo/film.png");
				iconsByExtension.put(".avi", img);
				iconsByExtension.put(".AVI", img);
				iconsByExtension.put(".mp4", img);
				iconsByExtension.put(".MP4", img);
				iconsByExtension.put(".3gp", img);
				iconsByExtension.put(".3GP", img);
			}
			catch(Exception e) { }
			try
			{
				Image img = Image.createImage("/resource/oglo/sound.png");
				iconsByExtension.put(".mid", img);
				iconsByExtension.put(".MID", img);
				iconsByExtension.put(".wav", img);
				iconsByExtension.put(".WAV", img);
				iconsByExtension.put(".mp3", img);
				iconsByExtension.put(".MP3", img);
				iconsByExtension.put(".amr", img);
				iconsByExtension.put(".AMR", img);
				iconsByExtension.put(".wma", img);
				iconsByExtension.put(".WMA", img);
			}
			catch(Exception e) { }
		}
		if(folderIcon == null)
		{
			try { folderIcon = Image.createImage("/resource/oglo/folder.png"); } catch(Exception e) { }
		}
		if(driveIcon == null)
		{
			try { driveIcon = Image.createImage("/resource/oglo/drive.png"); } catch(Exception e) { }
		}
		if(backIcon == null)
		{
			try { backIcon = Image.createImage("/resource/oglo/back.png"); } catch(Exception e) { }
		}
		if(fileIcon == null)
		{
			try { fileIcon = Image.createImage("/resource/oglo/file.png"); } catch(Exception e) { }
		}

		initState();
		pathStack = new Stack();
		pathStack.push("file://");
	}

	private void initState()
	{
		setItemText(0, "Отмена");
		setItemText(1, "Выбрать");
		text = "Открыть файл";
		fullScreen = true;
		scrollBarMode = 1;
		anchor = 1;
		filterPattern = "*";
	}

	public final String getTypeName() { return staticTypeName(); }
	public static final String staticTypeName() { return "TOpenDialog"; }

	public final void reset()
	{
		loadRoots();
		super.reset();
	}

	/**
	 * Replaces all items with one per file-system root, with slashes turned into spaces and
	 * trimmed, so "E:/" shows as "E:". That caption is what navigate later appends to the path. If
	 * listing fails, any items added before the failure remain and are still laid out.
	 */
	private final void loadRoots()
	{
		removeAllChildren();
		try
		{
			for(Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();)
			{
				String root = (String)e.nextElement();
				if(root != null)
				{
					MenuItem item = new MenuItem();
					item.text = root.replace('/', ' ').trim();
					item.icon = driveIcon;
					addChild(item);
				}
			}
		}
		catch(Exception e) { }
		layout();
		selectFirstItem();
		invalidate();
	}

	/**
	 * Looks up the text from the first dot onward, so "a.b.jpg" tries ".b.jpg" and falls back to
	 * fileIcon. A name with no dot makes substring(-1) throw; the catch leaves fileIcon.
	 */
	private final Image iconFor(String filename)
	{
		Image icon = fileIcon;
		try
		{
			int i = filename.indexOf('.');
			icon = (Image)iconsByExtension.get(filename.substring(i));
			if(icon == null) icon = fileIcon;
		}
		catch(Exception e) { }
		return icon;
	}

	private final void openFile(FileConnection connection)
	{
		if(connection == null) return;
		try
		{
			inputStream = connection.openDataInputStream();
			// Only result 2 hands the opened stream on to the engine. Any other answer closes the
			// stream.
			if(MessageBox.showDialog("Размер файла составляет: " + inputStream.available() + " байт. Продолжить загрузку?", "Сообщение", 2) == 2) this.sendEvent(18, 0, 0);
			else { inputStream.close(); inputStream = null; }
		}
		catch(Exception e) { MessageBox.showDialog("Ошибка открытия файла!", "Ошибка", 1); inputStream = null; }
	}

	/**
	 * Rebuilds the list for an open folder. A "..." entry comes first, which navigate treats as
	 * going up. Then comes each entry matching filterPattern, with hidden entries excluded by the
	 * false argument. Folders are recognised by their trailing slash, which is stripped from the
	 * caption.
	 */
	private final void listDirectory(FileConnection connection)
	{
		if(connection == null) return;
		removeAllChildren();
		{
			MenuItem item = new MenuItem();
			item.text = "...";
			item.icon = backIcon;
			addChild(item);
		}
		try
		{
			for(Enumeration e = connection.list(filterPattern, false); e.hasMoreElements();)
			{
				String filename = (String)e.nextElement();
				boolean isDir = filename.endsWith("/");
				MenuItem item = new MenuItem();
				item.text = filename.replace('/', ' ').trim();
				if(isDir) item.icon = folderIcon;
				else item.icon = iconFor(item.text);
				addChild(item);
			}
		}
		catch(Exception e) { }
		layout();
		selectFirstItem();
		invalidate();
	}

	private final String buildPath()
	{
		String path = "";
		for(int n = 0; n < pathStack.size(); n++) path += (String)pathStack.elementAt(n) + "/";
		return path;
	}

	private final void navigate(String name)
	{
		if(name == null) return;
		if(name.equals("..."))
		{
			pathStack.pop();
			if(pathStack.size() < 2) loadRoots();
			else navigate((String)pathStack.pop());
			return;
		}
		try
		{
			// Every entry is first opened as a folder URL with a trailing slash, and isDirectory
			// picks the branch.
			fileConnection = (FileConnection)Connector.open(buildPath() + name + "/", Connector.READ);
			if(fileConnection.isDirectory())
			{
				pathStack.push(name);
				listDirectory(fileConnection);
			}
			else
			{
				// A file's URL has no trailing slash, so it is opened again by its own name.
				fileConnection.close();
				fileConnection = (FileConnection)Connector.open(buildPath() + name, Connector.READ);
				openFile(fileConnection);
			}
		}
		catch(Exception e) { FormLoader.errorLog = "choose:" + e.getMessage(); }
		finally
		{
			try
			{
				// Closed and cleared on every way out, including after openFile. Under the Generic
				// Connection Framework, a stream already opened from a connection stays usable
				// until the stream itself is closed.
				if(fileConnection != null) fileConnection.close();
				fileConnection = null;
			}
			catch(Exception e) { }
		}
	}

	public final void onMessage(ItemSlot slot)
	{
		if(slot == null) return;
		if(slot.item == null) return;
		// Only menu items are acted on; messages from other widgets are ignored.
		if(!slot.item.getTypeName().equals("TMenuItem")) return;
		switch(slot.code)
		{
			// Only event 1 acts, and it treats the item's caption as the entry name.
			case 1: { navigate(slot.item.text); break; }
		}
	}
}
