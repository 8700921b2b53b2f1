// Stand-in for the phone maker's full-screen canvas, which no registry serves: a plain MIDP
// Canvas that switches itself to full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
