/*
 * Plays a frame sequence on an image item. images holds the pictures, frameIndices gives for each
 * frame the index of the picture to show, and framePosition is a 16.16 cursor moved by frameStep.
 * update waits at least frameDelay, calls advanceFrame, and swaps the shown image and invalidates
 * only when the whole frame number changes. Past either end the cursor wraps when looping, or else
 * clamps and sends event 11. layout picks the current frame's image and rescales the other
 * pictures to the content box.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Animation extends ImageItem {
    public boolean looping;
    /**
     * Added to framePosition on each advance; 65536 moves one frame per step, and a negative value
     * plays backwards.
     */
    public int frameStep;
    // Current frame as a 16.16 fixed-point position.
    public int framePosition;
    public Vector images;
    public Vector frameIndices;
    // Least milliseconds between two frames, and when the last one was shown.
    public int frameDelay;
    public long frameTime;

    public final String getTypeName() {
        return "TAnimation";
    }
    public static final String defaultTypeName() {
        return "TAnimation";
    }

    private void initDefaults() {
        framePosition = 0;
        looping = false;
        frameStep = 65536;
        if (images != null) images.removeAllElements();
        if (frameIndices != null) frameIndices.removeAllElements();
    }

    public void reinit() {
        super.reinit();
        initDefaults();
    }

    /**
     * Returns null when the frame, or the picture index it maps to, is out of range; both vectors
     * must already exist.
     */
    private Image imageForFrame(int idx) {
        if (idx < 0 || idx >= frameIndices.size()) return null;
        int list = ((Integer) frameIndices.elementAt(idx)).intValue();
        if (list < 0 || list >= images.size()) return null;
        return (Image) images.elementAt(list);
    }

    public void addFrame(int idx) {
        if (frameIndices == null) frameIndices = new Vector();
        frameIndices.addElement(new Integer(idx));
    }

    public void addImage(Image img) {
        if (img == null) return;
        if (images == null) images = new Vector();
        images.addElement(img);
    }

    public void layout() {
        if (frameIndices != null && images != null)
            image = imageForFrame(framePosition >> 16);
        super.layout();
        // (margin + padding) * 2. Each image not yet at the content size is scaled and replaced in
        // place, except the one currently shown.
        int mg = Widget.getMargin() + getPadding() << 1;
        for (int i = 0; images != null && i < images.size(); i++) {
            Image src = (Image) images.elementAt(i);
            if (src.getWidth() != width - mg || src.getHeight() != height - mg) {
                if (src != image) {
                    Image dst = scaleImage(src, width - mg, height - mg);
                    images.setElementAt(dst, i);
                }
            }
        }
    }

    public void advanceFrame() {
        if (frameIndices == null || frameIndices.isEmpty()) return;
        int count = frameIndices.size();
        // Example: 3 frames, position 0x28000 and step 0x10000 give 0x38000, frame 3; looping
        // subtracts 0x30000 to reach 0x8000 (frame 0), otherwise the cursor clamps to 0x2FFFF
        // (frame 2).
        int pos = framePosition + frameStep;
        int idx = pos >> 16;
        int span = count << 16;
        if (idx < 0) {
            if (!looping) {
                sendEvent(11, 0, 0);
                pos = 0;
            } else {
                do pos += span;
                while (pos < 0);
            }
        } else if (idx >= count) {
            if (!looping) {
                sendEvent(11, 0, 0);
                pos = span - 1;
            } else {
                do pos -= span;
                while (pos >= span);
            }
        }
        framePosition = pos;
    }

    public void update() {
        if (images == null || frameIndices == null) return;
        if (System.currentTimeMillis() - frameTime < frameDelay) return;
        frameTime = System.currentTimeMillis();
        int before = framePosition >> 16;
        advanceFrame();
        int current = framePosition >> 16;
        // With a step below 65536 the picture changes only on some updates; a step of 0x8000
        // changes it on every second one.
        if (before != current) {
            image = imageForFrame(current);
            invalidate();
        }
    }
}
