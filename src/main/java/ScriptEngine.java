/*
 * Splits a script into commands on ';', runs them in order through run, and stops at the first one
 * that fails, so later commands never run. word picks a command's argument by position, and form
 * finds a target by name among the loaded forms.
 */
import java.util.Vector;

/**
 * Runs the commands of a script:// link on the page's forms. Commands are separated by ';', a
 * command's words by spaces, and its last argument takes the rest of the command:
 * back, exit, clear, reload, show FORM, hide FORM, sms NUMBER TEXT, play TYPE URL, stop.
 */
public class ScriptEngine {
    public boolean execute(char[] code, Vector elements) {
        String[] commands = SmsTextUtil.split(";", new String(code));
        for (int i = 0; i < commands.length; i++) {
            String command = commands[i].trim();
            // Empty commands, such as the one after a trailing ';', are skipped.
            if (command.length() > 0 && !run(command, elements)) return false;
        }
        return true;
    }

    private static String word(String command, int index, boolean rest) {
        String[] words = SmsTextUtil.split(" ", command);
        if (index >= words.length) return null;
        if (!rest) return words[index];
        int start = 0;
        for (int i = 0; i < index; i++) start += words[i].length() + 1;
        // For "sms 123 hi there" at index 2, start = 4 + 4 = 8, so the result is "hi there".
        return command.substring(start);
    }

    private static Form form(Vector elements, String name) {
        for (int i = 0; i < elements.size(); i++) {
            // Every entry of elements must be a Form, or this cast fails.
            Form form = (Form) elements.elementAt(i);
            if (name != null && name.equals(form.name)) return form;
        }
        return null;
    }

    private boolean run(String command, Vector elements) {
        String name = word(command, 0, false);
        if (name.equals("back")) Main.goBack();
        else if (name.equals("exit")) Main.stopLoop();
        else if (name.equals("clear")) Main.clearHistory();
        else if (name.equals("reload")) Main.postPendingPage();
        else if (name.equals("show") || name.equals("hide")) {
            // The form name takes the rest of the command, so it may contain spaces.
            Form form = form(elements, word(command, 1, true));
            if (form == null) return false;
            if (name.equals("show")) form.showModal();
            else form.hide();
        } else if (name.equals("sms")) return SmsTextUtil.send(word(command, 2, true), word(command, 1, false));
        else if (name.equals("play")) {
            ResourceConnection connection = new ResourceConnection();
            try {
                connection.open(word(command, 2, true));
                // The second word is parsed as the sound type, and the rest of the command is the
                // URL.
                SoundPlayer.play(connection.read(), SmsTextUtil.parseNumber(word(command, 1, false)));
            } catch (Exception e) {
                FormLoader.errorLog = "play: " + e.getMessage();
                return false;
            } finally {
                connection.close();
            }
        } else if (name.equals("stop")) SoundPlayer.stop();
        else return false;
        return true;
    }
}
