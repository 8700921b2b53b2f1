/*
 * Shows a text box or an exclusive choice list on the given Display and blocks the calling thread
 * until the user picks OK or Cancel. Each show method makes this object the command listener, puts
 * the screen on the display, clears done and cancelled, and then polls done. commandAction runs
 * when a command fires; it stores the outcome in result, selectedIndex and cancelled, then sets
 * done. The caller must not be the thread that delivers command events, or the poll never ends.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public class DialogPrompt implements CommandListener {

    public Display display = null;
    /**
     * Volatile so the polling loop sees the write that commandAction makes from another thread.
     */
    public volatile boolean done = false;
    public boolean cancelled = false;
    public TextBox textBox = null;
    public List listBox = null;
    public Command textOkCommand = new Command("OK", Command.OK, 1);
    public Command textCancelCommand = new Command("Cancel", Command.CANCEL, 0);
    public Command listOkCommand = new Command("OK", Command.OK, 1);
    public Command listCancelCommand = new Command("Cancel", Command.CANCEL, 0);
    public String result = "";
    /**
     * Stays -1 until a list OK; a later text prompt or list cancel leaves it as it was.
     */
    public int selectedIndex = -1;

    public DialogPrompt(Display d) {
        display = d;
    }

    /**
     * Blocks the calling thread until the dialog is dismissed.
     */
    public void waitForResult() {
        // Polls every 100 ms instead of waiting on a lock; an interrupt is swallowed and polling
        // goes on.
        while (!done) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public void showTextBox(String title, String prompt, int maxLength, int constraints) {
        if (prompt == null) prompt = "";
        textBox = new TextBox(title, prompt, maxLength, constraints);
        textBox.addCommand(textOkCommand);
        textBox.addCommand(textCancelCommand);
        textBox.setCommandListener(this);
        if (textBox != null) {
            display.setCurrent(textBox);
            done = false;
            cancelled = false;
            waitForResult();
        }
        textBox = null;
    }

    public void showList(String title, String[] items, int selected) {
        // A null item array returns at once, showing nothing and leaving result, selectedIndex and
        // cancelled untouched.
        if (items == null) return;
        listBox = new List(title, List.EXCLUSIVE, items, null);
        // An out-of-range index keeps whatever selection the List starts with instead of raising
        // an error.
        if (selected >= 0 && selected < items.length) {
            listBox.setSelectedIndex(selected, true);
        }
        listBox.addCommand(listOkCommand);
        listBox.addCommand(listCancelCommand);
        listBox.setCommandListener(this);
        if (listBox != null) {
            display.setCurrent(listBox);
            done = false;
            cancelled = false;
            waitForResult();
        }
        listBox = null;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == textOkCommand) {
            cancelled = false;
            result = textBox.getString();
            done = true;
            textBox = null;
        } else if (c == textCancelCommand) {
            cancelled = true;
            result = null;
            done = true;
            textBox = null;
        } else if (c == listOkCommand) {
            cancelled = false;
            selectedIndex = listBox.getSelectedIndex();
            if (selectedIndex >= 0) {
                result = listBox.getString(selectedIndex);
            } else {
                // With no selection, such as on an empty list, OK still finishes with an empty
                // string.
                result = "";
            }
            done = true;
            listBox = null;
        } else if (c == listCancelCommand) {
            cancelled = true;
            done = true;
            listBox = null;
        }
    }
}
