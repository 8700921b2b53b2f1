import java.util.Vector;

/**
 * Runs the commands of a script:// link on the page's forms.
 */
public class ScriptEngine {
    public boolean execute(char[] code, Vector elements) {
        return false;
    }
}
