/*
 * Provides a sound mixer for Java Sound that offers only Clip lines. Each clip records its length
 * from the stream it is opened with. On start, a thread sleeps that long and then sends STOP to
 * its listeners. Every interface is served by dynamic proxies whose handlers answer the few
 * methods by name and give defaults for the rest. The shared open list tracks clips between open
 * and close, for tests to count.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines without one: a mixer whose clips take their data and
 * play silence for as long as the sound lasts, then report that they stopped.
 */
public class SilentMixer extends MixerProvider {
    /** The clips opened and not yet closed. */
    static final Vector open = new Vector();

    /**
     * The one mixer this provider offers; getMixer returns a proxy for it whatever Info it is
     * asked for.
     */
    static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "a sound card stand-in", "1") {};

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /**
     * Lines are Clips only, and getLine makes a new clip on each call.
     */
    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) proxy(Mixer.class, new InvocationHandler() {
            public Object invoke(Object mixer, Method m, Object[] args) {
                if (m.getName().equals("getMixerInfo")) return INFO;
                if (m.getName().equals("isLineSupported")) return ((Line.Info) args[0]).getLineClass() == Clip.class;
                if (m.getName().equals("getLine")) return clip();
                // Covers getSourceLineInfo and getTargetLineInfo, both reporting a single Clip
                // line.
                if (m.getName().endsWith("LineInfo")) return new Line.Info[] {new Line.Info(Clip.class)};
                return defaultValue(m);
            }
        });
    }

    /**
     * Each proxy implements exactly one interface, loaded through this class's loader.
     */
    static Object proxy(Class type, InvocationHandler handler) {
        return Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class[] {type}, handler);
    }

    /**
     * Gives false or zero for boolean, int, long and float results, and null for objects and void.
     */
    static Object defaultValue(Method m) {
        Class r = m.getReturnType();
        if (r == boolean.class) return Boolean.FALSE;
        if (r == int.class) return 0;
        if (r == long.class) return 0L;
        if (r == float.class) return 0f;
        return null;
    }

    /**
     * Builds one clip with its own listeners and duration. The handler reaches the proxy through
     * self, which is filled once newProxyInstance returns.
     */
    static Clip clip() {
        final Vector listeners = new Vector();
        final long[] microseconds = {0};
        final Clip[] self = new Clip[1];
        self[0] = (Clip) proxy(Clip.class, new InvocationHandler() {
            void report(LineEvent.Type type) {
                for (int i = 0; i < listeners.size(); i++) ((LineListener) listeners.elementAt(i)).update(new LineEvent(self[0], type, 0));
            }

            public Object invoke(Object clip, Method m, Object[] args) throws Exception {
                String name = m.getName();
                if (name.equals("addLineListener")) listeners.addElement(args[0]);
                else if (name.equals("close")) open.removeElement(self[0]);
                else if (name.equals("open") && args != null && args[0] instanceof AudioInputStream) {
                    open.addElement(self[0]);
                    AudioInputStream in = (AudioInputStream) args[0];
                    // The length in microseconds is frames times a million over the frame rate;
                    // for example, 8000 frames at 8000 frames a second gives 1,000,000, one
                    // second.
                    microseconds[0] = (long) (in.getFrameLength() * 1000000L / in.getFormat().getFrameRate());
                } else if (name.equals("start")) {
                    // The sleep is in milliseconds, hence the division by 1000; nothing checks for
                    // stop or close before STOP is sent.
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(microseconds[0] / 1000);
                            } catch (InterruptedException e) {
                            }
                            report(LineEvent.Type.STOP);
                        }
                    }.start();
                } else if (name.equals("getLineInfo")) return new Line.Info(Clip.class);
                else if (name.equals("hashCode")) return System.identityHashCode(clip);
                else if (name.equals("equals")) return clip == args[0];
                // Identity for hashCode and equals lets removeElement on the open list find this
                // same proxy; other methods, such as stop, get defaults.
                return defaultValue(m);
            }
        });
        return self[0];
    }
}
