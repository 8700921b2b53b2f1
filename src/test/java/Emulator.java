import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Main in MicroEmulator without a window, as its 176x208 phone, and presses its keys.
 */
public class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static void start() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "176", "208", "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
            "--appclassloader", "system", "Main"});
        waitFor("the start page", new Condition() {
            public boolean holds() {
                return Main.pageContext.loaded && Desktop.currentScreen != null;
            }
        });
    }

    /** Starts the portal stand-in as the JVM's HTTP proxy, with a new home for the record stores and files. */
    public static com.sun.net.httpserver.HttpServer portalServer;

    public static java.io.File startPortal() throws Exception {
        portalServer = portal.PortalServer.start(0, new java.io.File("stubs/portal/pages"));
        int port = portalServer.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        java.io.File home = java.nio.file.Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        return home;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            try {
                if (condition.holds()) return;
            } catch (RuntimeException e) {
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Main.instance).getDisplayAccess();
    }

    /** Presses a key and gives the Desktop's frame loop and Main's event loop time to take it. */
    public static void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        Thread.sleep(300);
    }

    /** The colour drawn at a point of the screen, without its alpha. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Desktop.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Opens a page the way a link does, and waits until it is shown. */
    public static void open(final String url) throws Exception {
        Main.postPage(url);
        waitFor(url, new Condition() {
            public boolean holds() {
                return url.equals(Main.currentPage) && Main.pageContext.loaded;
            }
        });
        Thread.sleep(300);
    }

    public static Form screen(final String name) throws Exception {
        waitFor("the form " + name, new Condition() {
            public boolean holds() {
                return Desktop.currentScreen != null && name.equals(Desktop.currentScreen.name);
            }
        });
        return Desktop.currentScreen;
    }

    /** Waits until the display shows a screen of the given class (TextBox, List, Form, Desktop) and returns it. */
    public static Displayable shown(final Class type) throws Exception {
        waitFor(type.getName(), new Condition() {
            public boolean holds() {
                return type.isInstance(display().getCurrent());
            }
        });
        return display().getCurrent();
    }

    /** Presses fire on the focused widget and returns the screen of the given class that it opens. */
    public static Displayable fire(Class type) throws Exception {
        press(FIRE);
        return shown(type);
    }

    /** Waits for a screen of the given class and answers it with the command labelled label. */
    public static Displayable answer(Class type, String label) throws Exception {
        Displayable shown = shown(type);
        java.lang.reflect.Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        java.util.Vector commands = (java.util.Vector) getCommands.invoke(shown);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                display().commandAction(command, shown);
                return shown;
            }
        }
        throw new AssertionError("no command " + label);
    }
}
