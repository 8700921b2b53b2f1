/*
 * Base for widgets that hold other widgets in the children vector. addChild and insertChild give
 * each child this parent and screen, attachChildren lays each child out and registers
 * non-container ones in screen.items, and the removal methods take them out of that list again.
 * Painting, updates and lookups walk the tree recursively, passing baseY minus scrollOffset so
 * children draw shifted by the scroll, while isVisible culls those outside it. Most walks catch
 * and drop exceptions, so a failure quietly ends that level's loop.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class ContainerComponent extends Widget {
    public int anchor;
    /**
     * originX, originY, clipWidth and clipHeight form the rectangle that fillBackground paints.
     */
    public int originY;
    public int originX;
    public int clipWidth;
    public int clipHeight;
    /**
     * Vertical scroll in pixels, subtracted from baseY for children and used by isVisible.
     */
    public int scrollOffset;
    public Vector children;
    /**
     * Scroll range filled in by computeContentHeight.
     */
    public int contentBase;
    public int contentStart;
    public int contentEnd;

    public ContainerComponent() {
        initState();
    }

    /**
     * Clears the scroll and resets each child; a child that throws ends the loop for the rest.
     */
    public void reset() {
        super.reset();
        scrollOffset = 0;
        try {
            if (children != null) {
                Enumeration e = children.elements();
                while (e.hasMoreElements()) {
                    Widget c = (Widget) e.nextElement();
                    if (c != null) c.reset();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reinitialises existing children too; when called from the constructor, children is still
     * null.
     */
    private void initState() {
        originY = 0;
        originX = 0;
        clipWidth = 0;
        clipHeight = 0;
        scrollOffset = 0;
        anchor = 0;
        try {
            if (children != null) {
                Enumeration e = children.elements();
                while (e.hasMoreElements()) {
                    Widget c = (Widget) e.nextElement();
                    if (c != null) c.reinit();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final void clampClipSize() {
        if (clipWidth < 0) clipWidth = 0;
        if (clipHeight < 0) clipHeight = 0;
    }

    public void reinit() {
        super.reinit();
        initState();
    }

    public boolean isContainer() {
        return true;
    }

    /**
     * Each recursive call has its own catch, so a failing subtree does not stop its siblings.
     */
    public void prepareTree(Widget node) {
        try {
            node.syncPosition();
            if (node.isContainer() && ((ContainerComponent) node).children != null) {
                Enumeration e = ((ContainerComponent) node).children.elements();
                while (e.hasMoreElements()) prepareTree((Widget) e.nextElement());
            }
        } catch (Exception ignored) {
        }
    }

    public final void fillBackground(Graphics g, int color) {
        // 0xFF00FF is treated as no background, and nothing is filled.
        if (color != 0xFF00FF) {
            g.setColor(color);
            g.fillRect(originX, originY, clipWidth, clipHeight);
        }
    }

    public void attachChildren() {
        if (screen == null || children == null) return;
        try {
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                Widget c = (Widget) e.nextElement();
                c.screen = screen;
                c.layout();
                // Containers are never added, and the contains check keeps repeated calls from
                // adding a child twice.
                if (!c.isContainer() && !screen.items.contains(c))
                    screen.items.addElement(c);
            }
        } catch (Exception ignored) {
        }
    }

    // Returns the scroll limit as found before it is raised to contentBase; 0 without children.
    public int computeContentHeight() {
        // Example: innerHeight 100 and child bottoms 80 and 150 give contentStart 50 and
        // contentEnd 150, and the method returns 50; a single bottom of 60 returns -40 while
        // contentStart is raised to 0.
        int requested = 0;
        contentBase = 0;
        contentEnd = contentBase;
        contentStart = -innerHeight;
        try {
            if (children != null) {
                Enumeration e = children.elements();
                while (e.hasMoreElements()) {
                    Widget c = (Widget) e.nextElement();
                    int end = c.y + c.height;
                    // requested is overwritten for each child and only gets its final value after
                    // the loop.
                    requested = end - innerHeight;
                    if (contentStart < requested) contentStart = requested;
                    if (end > contentEnd) contentEnd = end;
                }
                requested = contentStart;
                if (contentBase > contentStart) contentStart = contentBase;
            }
        } catch (Exception ignored) {
        }
        return requested;
    }

    /**
     * Duplicates are not checked, and the screen is copied as it is now, possibly null.
     */
    public void addChild(Widget child) {
        if (child == null) return;
        if (children == null) children = new Vector();
        child.parent = this;
        child.screen = screen;
        children.addElement(child);
    }

    public void insertChild(Widget child, int index) {
        if (child == null) return;
        if (children == null) children = new Vector();
        // An index equal to size appends; anything outside 0..size is ignored, though an empty
        // vector may already have been created.
        if (index > children.size() || index < 0) return;
        child.parent = this;
        child.screen = screen;
        try {
            if (index == children.size()) children.addElement(child);
            else children.insertElementAt(child, index);
        } catch (Exception ignored) {
        }
    }

    public void removeAllChildren() {
        // With no screen the method returns and the children stay in place.
        if (screen == null || children == null) return;
        try {
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                Widget c = (Widget) e.nextElement();
                screen.items.removeElement(c);
            }
            children.removeAllElements();
        } catch (Exception ignored) {
        }
    }

    public void removeChildAt(int index) {
        try {
            if (children != null) {
                // A bad index throws before anything is removed; with a null screen the exception
                // is swallowed and the child stays.
                screen.items.removeElement(children.elementAt(index));
                children.removeElementAt(index);
            }
        } catch (Exception ignored) {}
    }

    public final boolean containsDeep(Widget child) {
        if (children == null) return false;
        // Checks the direct children first, then each child's own containsDeep; any exception
        // makes it report true.
        boolean found = true;
        try {
            int index = children.indexOf(child);
            if (index == -1) {
                found = false;
                Enumeration e = children.elements();
                while (e.hasMoreElements()) {
                    if (((Widget) e.nextElement()).containsDeep(child)) {
                        found = true;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
            found = true;
        }
        return found;
    }

    public final int indexOfChild(Widget child) {
        return children == null ? -1 : children.indexOf(child);
    }

    // Returns this container or the direct child whose subtree holds the name.
    public final Widget findByName(String target) {
        // This comparison is outside the try, so name must be non-null here.
        if (name.equals(target)) return this;
        try {
            if (children != null) {
                Enumeration e = children.elements();
                while (e.hasMoreElements()) {
                    Widget c = (Widget) e.nextElement();
                    if (c.findByName(target) != null) return c;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public final int childCount() {
        return children == null ? 0 : children.size();
    }

    public final Widget getChild(int index) {
        if (children == null) return null;
        return (index < 0 || index >= children.size()) ? null : (Widget) children.elementAt(index);
    }

    public void paintChildren(Graphics g, int baseY) {
        Widget child = null;
        try {
            if (children != null) {
                Enumeration e = children.elements();
                while (e.hasMoreElements()) {
                    child = (Widget) e.nextElement();
                    if (isVisible(child))
                        child.paint(g, baseY - scrollOffset);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A visible child that reaches into the scrolled inner area.
     */
    public boolean isVisible(Widget child) {
        // Example: scrollOffset 20 and innerHeight 100 show a child at y 110 with height 20, but
        // not one at y 0 with height 20, whose bottom only touches the top.
        return child != null && child.visible && child.y < scrollOffset + innerHeight && child.y + child.height > scrollOffset;
    }

    public void update() {
        try {
            if (children != null) {
                Enumeration e = children.elements();
                while (e.hasMoreElements()) ((Widget) e.nextElement()).update();
            }
        } catch (Exception ignored) {
        }
    }

    public boolean paintTarget(Widget target, Graphics g, int baseY) {
        // Returns true, painting nothing, when target or g is null; the search stops at the first
        // child that reports true, and visibility is not checked.
        if (target == null || g == null) return true;
        if (this == target) {
            paint(g, baseY);
            return true;
        }
        boolean result = false;
        try {
            if (children != null) {
                Enumeration e = children.elements();
                while (e.hasMoreElements()) {
                    Widget c = (Widget) e.nextElement();
                    if (c.paintTarget(target, g, baseY - scrollOffset)) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }
}
