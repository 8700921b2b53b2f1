import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

/**
 * A message on a screen of its own, blocking the caller like DialogPrompt until it is answered.
 * Type 2 asks yes or no and returns 2 for yes, 0 for no; any other type shows OK and returns 1.
 */
public class MessageBox implements CommandListener {
    public Command yesCommand = new Command("Да", Command.OK, 1);
    public Command noCommand = new Command("Нет", Command.CANCEL, 0);
    public Command okCommand = new Command("OK", Command.OK, 1);
    public volatile int result = -1;

    public static int showDialog(String message, String title, int type) {
        MessageBox box = new MessageBox();
        javax.microedition.lcdui.Form screen = new javax.microedition.lcdui.Form(title);
        screen.append(new StringItem(null, message));
        if (type == 2) {
            screen.addCommand(box.yesCommand);
            screen.addCommand(box.noCommand);
        } else {
            screen.addCommand(box.okCommand);
        }
        screen.setCommandListener(box);
        Displayable previous = Widget.display.getCurrent();
        Widget.display.setCurrent(screen);
        while (box.result < 0) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        Widget.display.setCurrent(previous);
        return box.result;
    }

    public void commandAction(Command c, Displayable d) {
        result = c == yesCommand ? 2 : c == noCommand ? 0 : 1;
    }
}
