package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.SCTimer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The framework's item toolkit: a tree of containers, images and texts placed by edge rules,
 * painted with Java2D and fed touch and key events by the control that shows it.
 *
 * A control drives one layout's root through attach, paint, touch and key. Actions that no
 * layout item handles, and redraw requests, go to the root's ControlListener. Touch x, y are
 * pixels from the root's top-left; touch events are 3 press, 1 move, 4 release (0 and 2 act as
 * press and release in touch mode 1), -1 and 5 cancel. Key events are 0 press, 1 repeat,
 * 2 release with the codes of LayoutItem.KEY_VALUES.
 */
public class MainControl {

    /** Receives what the items of one root leave to the control showing them. */
    public interface ControlListener {
        /** An action posted by an item and handled by none of the layout items above it. */
        boolean onAction(String action, int modifiers);

        /** Something on screen changed. */
        void onRedraw();
    }

    private static MainControl instance;

    private static final String[] LAYOUT_PATH = { "layouts" };

    private static final Hashtable images = new Hashtable();

    /** Measures text outside painting. */
    private static final Graphics2D MEASURE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    /** Fades and moves in progress, stepped by the timer. */
    private final Vector animations = new Vector();

    private SCTimer animTimer;

    public static MainControl getInstance() {
        if (instance == null) {
            instance = new MainControl();
        }
        return instance;
    }

    /** Layouts are resources under "layouts/". */
    public String[] getLayoutPath() {
        return LAYOUT_PATH;
    }

    /** 1 on a touch device, where raw events 0 and 2 count as press and release. */
    public int getTouchMode() {
        return UtilsOS.isTouch() ? 1 : 0;
    }

    public ItemContainer createItemContainer(String id) {
        return new ItemContainer(id);
    }

    public ItemImage createItemImage(String id) {
        return new ItemImage(id);
    }

    public ItemText createItemText(String id) {
        return new ItemText(id);
    }

    /**
     * No art is shipped: every image name resolves to a blank 32x32 placeholder, a flat tone
     * taken from the name. A comma list ("picture,mask,fallback") resolves through its first name.
     */
    public static BufferedImage getImage(String name) {
        int comma = name.indexOf(',');
        if (comma >= 0) {
            name = name.substring(0, comma);
        }
        BufferedImage img = (BufferedImage) images.get(name);
        if (img == null) {
            img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.2f, 0.9f));
            g.fillRect(0, 0, 32, 32);
            g.dispose();
            images.put(name, img);
        }
        return img;
    }

    /** Gives the layout's root its listener and size, which lays it out. */
    public void attach(LayoutContainerItem layout, int width, int height, ControlListener listener) {
        ItemContainer root = (ItemContainer) layout.getItem();
        root.control = listener;
        root.setSize(width, height);
    }

    public void paint(LayoutContainerItem layout, Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Item.paintItem(layout.getItem(), g);
    }

    /**
     * A press goes to the topmost visible, enabled item with the touch flag under the point (or
     * its nearest ancestor with a layout item).
     * Moves and the release go to the same item, or to the item holding the touch capture; a
     * pointer leaving an item without capture cancels its press (-1). Returns true if handled.
     */
    public boolean touch(LayoutContainerItem layout, int event, int x, int y) {
        ItemContainer root = (ItemContainer) layout.getItem();
        Item target = root.capture;
        if (target == null) {
            if (event == 0 || event == 3) {
                target = hit(root, x, y);
                while (target != null && target.layoutItem == null) {
                    target = target.parent;
                }
                root.touched = target;
                if (target != null && (target.flags & 2) != 0) {
                    target.setFocused(true);
                }
            } else {
                target = root.touched;
                if (target != null && !target.containsAbs(x, y)) {
                    send(target, -1, x, y);
                    target = root.touched = null;
                }
            }
        }
        boolean handled = target != null && send(target, event, x, y);
        if (event == 2 || event == 4 || event == -1 || event == 5) {
            root.touched = null;
        }
        return handled;
    }

    /**
     * The focused item and then its ancestors get the key. Unhandled arrow presses move the focus
     * to the next or previous focusable item (the first press picks the "firstfocus" item).
     */
    public boolean key(LayoutContainerItem layout, int event, int keyCode) {
        ItemContainer root = (ItemContainer) layout.getItem();
        for (Item i = root.focus; i != null; i = i.parent) {
            if (i.layoutItem != null && i.layoutItem.onKey(i, event, keyCode)) {
                return true;
            }
        }
        if (event != 0 || keyCode > -3 || keyCode < -7 || keyCode == -5) {
            return false;
        }
        Vector list = new Vector();
        focusables(root, list);
        if (list.isEmpty()) {
            return false;
        }
        int step = (keyCode == -4 || keyCode == -6) ? 1 : -1;
        int i = list.indexOf(root.focus);
        Item next = null;
        if (i < 0) {
            next = (Item) list.elementAt(0);
            for (int j = 0; j < list.size(); j++) {
                if ((((Item) list.elementAt(j)).flags & 4) != 0) {
                    next = (Item) list.elementAt(j);
                    break;
                }
            }
        } else if (i + step >= 0 && i + step < list.size()) {
            next = (Item) list.elementAt(i + step);
        }
        if (next == null) {
            return false;
        }
        next.focus(true, keyCode == -6 ? 1 : keyCode == -7 ? -1 : 0, keyCode == -4 ? 1 : keyCode == -3 ? -1 : 0);
        return true;
    }

    private static void focusables(ItemContainer c, Vector list) {
        for (int i = 0; i < c.children.size(); i++) {
            Item ch = (Item) c.children.elementAt(i);
            if (ch.visible && ch.enabled) {
                if ((ch.flags & 2) != 0) {
                    list.addElement(ch);
                } else if (ch instanceof ItemContainer) {
                    focusables((ItemContainer) ch, list);
                }
            }
        }
    }

    /** x, y relative to c; searched in reverse paint order. */
    private static Item hit(ItemContainer c, int x, int y) {
        for (int pass = 1; pass >= 0; pass--) {
            for (int i = c.children.size() - 1; i >= 0; i--) {
                Item ch = (Item) c.children.elementAt(i);
                if (((ch.flags & 16) != 0) != (pass == 0) || !ch.visible || !ch.enabled || !ch.contains(x, y)) {
                    continue;
                }
                if (ch instanceof ItemContainer) {
                    Item r = hit((ItemContainer) ch, x - ch.x, y - ch.y);
                    if (r != null) {
                        return r;
                    }
                }
                if ((ch.flags & 1) != 0) {
                    return ch;
                }
            }
        }
        return null;
    }

    /** Hands the event over in the item's parent coordinates. */
    private static boolean send(Item t, int event, int x, int y) {
        if (t.layoutItem == null) {
            return false;
        }
        int px = t.parent == null ? 0 : t.parent.getAbsoluteX();
        int py = t.parent == null ? 0 : t.parent.getAbsoluteY();
        return t.layoutItem.onTouch(t, event, x - px, y - py);
    }

    /** A fade (alpha in from[0]/to[0]) or a move (x, y, width, height). */
    private static class Animation {
        Item item;
        boolean move;
        int[] from, to;
        long start, time;
        Object function;
    }

    private void animate(Item item, boolean move, int[] to, long time, Object function) {
        stopAnimation(item, move);
        if (time <= 0) {
            apply(item, move, to);
            return;
        }
        Animation a = new Animation();
        a.item = item;
        a.move = move;
        a.from = move ? new int[] { item.x, item.y, item.width, item.height } : new int[] { item.alpha };
        a.to = to;
        a.start = System.currentTimeMillis();
        a.time = time;
        a.function = function;
        animations.addElement(a);
        if (item.layoutItem != null) {
            item.layoutItem.onAnimated(item, true);
        }
        if (animTimer == null) {
            animTimer = new SCTimer(new SCTimer.SCTimerListener() {
                public void scTimerOnTimer(Object data) {
                    step();
                }
            });
        }
        animTimer.setTimer(20);
    }

    private static void apply(Item item, boolean move, int[] v) {
        if (move) {
            item.bounds(v[0], v[1], v[2], v[3]);
            item.redraw();
        } else {
            item.setAlpha(v[0]);
        }
    }

    private void step() {
        long now = System.currentTimeMillis();
        for (int i = animations.size() - 1; i >= 0; i--) {
            Animation a = (Animation) animations.elementAt(i);
            float t = Math.min(1f, (now - a.start) / (float) a.time);
            float f = a.function == null ? t
                    : a.move ? ((ItemContainer.MovementFunction) a.function).value(t)
                    : ((ItemContainer.FadeFunction) a.function).value(t);
            int[] v = new int[a.to.length];
            for (int j = 0; j < v.length; j++) {
                v[j] = a.from[j] + Math.round((a.to[j] - a.from[j]) * f);
            }
            apply(a.item, a.move, v);
            if (t >= 1f) {
                animations.removeElementAt(i);
                if (a.item.layoutItem != null) {
                    a.item.layoutItem.onAnimated(a.item, false);
                }
            }
        }
        if (!animations.isEmpty()) {
            animTimer.setTimer(20);
        }
    }

    private void stopAnimation(Item item, boolean move) {
        for (int i = animations.size() - 1; i >= 0; i--) {
            Animation a = (Animation) animations.elementAt(i);
            if (a.item == item && a.move == move) {
                animations.removeElementAt(i);
                if (item.layoutItem != null) {
                    item.layoutItem.onAnimated(item, false);
                }
            }
        }
    }

    /** Opaque colour for an "0x..." value; a zero alpha byte means fully opaque. */
    static Color color(int argb) {
        return new Color((argb >>> 24) == 0 ? argb | 0xFF000000 : argb, true);
    }

    /** Edges as left, right, top, bottom. Also used for insets and margins. */
    public static class Rect {
        public int left, right, top, bottom;

        public Rect(int left, int right, int top, int bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        public static Rect newRect(int x, int y, int width, int height) {
            return new Rect(x, x + width, y, y + height);
        }

        /** True when all four values are 0, as for unset insets or margins. */
        public boolean isEmpty() {
            return left == 0 && right == 0 && top == 0 && bottom == 0;
        }

        public boolean contains(int x, int y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

    /**
     * Base of the tree. x, y are in the parent's coordinates and include its scroll offset.
     * Item flags: touch 1, focus 2, firstfocus 4, hidden 8, drawfirst 16, disabled 32,
     * disabledwheninvisible 64.
     */
    public abstract static class Item {
        String id;
        ItemContainer parent;
        int x, y, width, height;
        int flags;
        LayoutItem layoutItem;
        boolean visible = true, focused, enabled = true;
        int alpha = 255;
        Object userData;

        // Placement inside the parent, from appendItem.
        ItemContainer.HorizLayout horiz;
        ItemContainer.VertLayout vert;
        int prefW, prefH;
        Rect margins;

        Item(String id) {
            this.id = id;
        }

        abstract void paint(Graphics2D g);

        /** Size used when the layout gives none. */
        abstract int prefWidth();

        abstract int prefHeight(int width);

        static void paintItem(Item item, Graphics2D g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.translate(item.x, item.y);
            Composite c = g2.getComposite();
            if (item.alpha < 255 && c instanceof AlphaComposite) {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                        ((AlphaComposite) c).getAlpha() * item.alpha / 255f));
            }
            item.paint(g2);
            g2.dispose();
        }

        public String getId() {
            return id;
        }

        Item root() {
            Item i = this;
            while (i.parent != null) {
                i = i.parent;
            }
            return i;
        }

        public void redraw() {
            Item r = root();
            if (r instanceof ItemContainer && ((ItemContainer) r).control != null) {
                ((ItemContainer) r).control.onRedraw();
            }
        }

        public ItemContainer parent() {
            return parent;
        }

        public boolean removeFromParent() {
            if (parent == null) {
                return false;
            }
            Item r = root();
            if (focused) {
                setFocused(false);
            }
            if (r instanceof ItemContainer) {
                ItemContainer rc = (ItemContainer) r;
                if (rc.capture == this) {
                    rc.capture = null;
                }
                if (rc.touched == this) {
                    rc.touched = null;
                }
            }
            ItemContainer p = parent;
            p.children.removeElement(this);
            parent = null;
            if (layoutItem != null) {
                layoutItem.onRemove(this);
            }
            p.redraw();
            return true;
        }

        /** Sets position and size, reporting changes to the layout item. */
        void bounds(int nx, int ny, int w, int h) {
            if (nx != x || ny != y) {
                x = nx;
                y = ny;
                if (layoutItem != null) {
                    layoutItem.onPositionChanged(this);
                }
            }
            if (w != width || h != height) {
                width = w;
                height = h;
                if (layoutItem != null) {
                    layoutItem.onSizeChanged(this);
                }
            }
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public void setPosition(int x, int y) {
            bounds(x, y, width, height);
            redraw();
        }

        public int getAbsoluteX() {
            return parent == null ? x : parent.getAbsoluteX() + x;
        }

        public int getAbsoluteY() {
            return parent == null ? y : parent.getAbsoluteY() + y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getCenterX() {
            return x + width / 2;
        }

        public int getCenterY() {
            return y + height / 2;
        }

        public int top() {
            return y;
        }

        public int left() {
            return x;
        }

        public void setSize(int w, int h) {
            bounds(x, y, w, h);
            redraw();
        }

        public Rect rect() {
            return Rect.newRect(x, y, width, height);
        }

        public boolean contains(int x, int y) {
            return rect().contains(x, y);
        }

        /** The absolute point lies in this item and in every ancestor below parentFilter. */
        public boolean containsAbs(Item parentFilter, int x, int y) {
            for (Item i = this; i != null && i != parentFilter; i = i.parent) {
                if (!i.containsAbs(x, y)) {
                    return false;
                }
            }
            return true;
        }

        public boolean containsAbs(int x, int y) {
            return Rect.newRect(getAbsoluteX(), getAbsoluteY(), width, height).contains(x, y);
        }

        public boolean getVisible() {
            return visible;
        }

        /** With flag disabledwheninvisible the enabled state follows. */
        public void setVisible(boolean v) {
            if (v != visible) {
                visible = v;
                if ((flags & 64) != 0) {
                    setEnabled(v);
                }
                if (layoutItem != null) {
                    layoutItem.onVisibleChanged(this);
                }
                redraw();
            }
        }

        public boolean getFocused() {
            return focused;
        }

        public void setFocused(boolean f) {
            focus(f, 0, 0);
        }

        /** One focused item per root; ancestors hear of it with the direction it came from. */
        void focus(boolean f, int horizDir, int vertDir) {
            if (f == focused) {
                return;
            }
            Item r = root();
            ItemContainer rc = r instanceof ItemContainer ? (ItemContainer) r : null;
            if (f && rc != null && rc.focus != null && rc.focus != this) {
                rc.focus.setFocused(false);
            }
            if (rc != null && (f || rc.focus == this)) {
                rc.focus = f ? this : null;
            }
            focused = f;
            if (layoutItem != null) {
                layoutItem.onFocusedChanged(this);
            }
            for (ItemContainer p = parent; f && p != null; p = p.parent) {
                if (p.layoutItem != null) {
                    p.layoutItem.onChildGotFocus(p, this, horizDir, vertDir);
                }
            }
            redraw();
        }

        public boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(boolean e) {
            if (e != enabled) {
                enabled = e;
                if (layoutItem != null) {
                    layoutItem.onEnabledChanged(this);
                }
                redraw();
            }
        }

        public void setAlpha(int a) {
            if (a != alpha) {
                alpha = a;
                if (layoutItem != null) {
                    layoutItem.onAlphaChanged(this);
                }
                redraw();
            }
        }

        public int getAlpha() {
            return alpha;
        }

        public void setUserData(Object data) {
            userData = data;
        }

        public Object getUserData() {
            return userData;
        }

        /**
         * Offers the action to the layout items of this item and its ancestors, then to the
         * root's control listener. Returns true once one handles it.
         */
        public boolean postAction(String action, int modifiers) {
            if (action == null) {
                return false;
            }
            for (Item i = this; i != null; i = i.parent) {
                if (i.layoutItem != null && i.layoutItem.onAction(i, action, modifiers)) {
                    return true;
                }
            }
            Item r = root();
            return r instanceof ItemContainer && ((ItemContainer) r).control != null
                    && ((ItemContainer) r).control.onAction(action, modifiers);
        }

        /** While captured, all touch events of the root go to this item. */
        public void setTouchCapture(boolean capture) {
            Item r = root();
            if (r instanceof ItemContainer) {
                ItemContainer rc = (ItemContainer) r;
                if (capture) {
                    rc.capture = this;
                } else if (rc.capture == this) {
                    rc.capture = null;
                }
            }
        }

        public void setLayoutItem(LayoutItem item) {
            layoutItem = item;
        }

        /** Item flags here; images and texts take their own drawing flags instead. */
        public void setFlags(int flags) {
            this.flags = flags;
        }
    }

    /** Holds children placed by edge rules; they are clipped to it and shifted by its scroll offset. */
    public static class ItemContainer extends Item {

        /**
         * Horizontal rule, types as LayoutItem.HORIZ_LAYOUT_LITERALS: the first letter is the
         * item's edge, the second the reference's edge (digits: ref1, ref2); 4 centres. A
         * missing ref is the parent, except that an item edge meeting the opposite edge ("lr",
         * "rl") without a ref follows the previous sibling, so type 0 flows. Refs name earlier
         * siblings.
         */
        public static class HorizLayout {
            final int type;
            final String ref1, ref2;

            HorizLayout(int type, String ref1, String ref2) {
                this.type = type < 0 || type > 8 ? 0 : type;
                this.ref1 = ref1;
                this.ref2 = ref2;
            }
        }

        /** The same rules vertically: t and b for the top and bottom edges. */
        public static class VertLayout extends HorizLayout {
            VertLayout(int type, String ref1, String ref2) {
                super(type, ref1, ref2);
            }
        }

        /** Maps the time fraction 0..1 to the fraction of the fade done. */
        public interface FadeFunction {
            float value(float t);
        }

        /** Maps the time fraction 0..1 to the fraction of the move done. */
        public interface MovementFunction {
            float value(float t);
        }

        // Per type: the reference edge the item's start (end) meets: 0 none, 1 start, 2 end.
        private static final int[] START_EDGE = { 2, 0, 1, 0, 0, 1, 2, 1, 2 };
        private static final int[] END_EDGE = { 0, 2, 0, 1, 0, 2, 2, 1, 1 };

        final Vector children = new Vector();
        int xOffset, yOffset;

        // Used on a root.
        ControlListener control;
        Item capture, touched, focus;

        ItemContainer(String id) {
            super(id);
        }

        public HorizLayout newHorizLayout(int type, String ref1, String ref2) {
            return new HorizLayout(type, ref1, ref2);
        }

        public HorizLayout newHorizLayout(int type) {
            return new HorizLayout(type, null, null);
        }

        public VertLayout newVertLayout(int type, String ref1, String ref2) {
            return new VertLayout(type, ref1, ref2);
        }

        public VertLayout newVertLayout(int type) {
            return new VertLayout(type, null, null);
        }

        /**
         * Width or height 0 takes the item's own size (image size, text extent, a container
         * fills); margins may be null. Flags are ORed into the item's flags.
         */
        public Item appendItem(Item item, HorizLayout h, VertLayout v, int width, int height, Rect margins, int flags) {
            item.parent = this;
            item.horiz = h;
            item.vert = v;
            item.prefW = width;
            item.prefH = height;
            item.margins = margins;
            item.flags |= flags;
            if ((flags & 8) != 0) {
                item.visible = false;
            }
            if ((flags & 32) != 0) {
                item.enabled = false;
            }
            children.addElement(item);
            return item;
        }

        /** Places every child by its rules, lays out nested containers, then calls onChildrenLayout. */
        public void layoutItems() {
            Item prev = null;
            for (int i = 0; i < children.size(); i++) {
                Item c = (Item) children.elementAt(i);
                int[] h = place(c, c.horiz, prev, true, 0);
                int[] v = place(c, c.vert, prev, false, h[1]);
                c.bounds(h[0] + xOffset, v[0] + yOffset, h[1], v[1]);
                if (c instanceof ItemContainer) {
                    ((ItemContainer) c).layoutItems();
                }
                prev = c;
            }
            if (layoutItem != null) {
                layoutItem.onChildrenLayout(this);
            }
            redraw();
        }

        /** Returns {start, size} along one axis. */
        private int[] place(Item c, HorizLayout l, Item prev, boolean hz, int w) {
            int ext = hz ? width : height;
            int ms = c.margins == null ? 0 : hz ? c.margins.left : c.margins.top;
            int me = c.margins == null ? 0 : hz ? c.margins.right : c.margins.bottom;
            int t = l.type;
            int se = START_EDGE[t], ee = END_EDGE[t];
            String endRef = t >= 5 ? l.ref2 : l.ref1;
            if (se != 0 && ee != 0) {
                int s = refEdge(l.ref1, se == 2, true, prev, hz) + ms;
                int e = refEdge(endRef, ee == 2, false, prev, hz) - me;
                return new int[] { s, Math.max(0, e - s) };
            }
            int size = hz ? c.prefW : c.prefH;
            if (size == 0) {
                size = c instanceof ItemContainer ? ext - ms - me : hz ? c.prefWidth() : c.prefHeight(w);
            }
            if (se != 0) {
                return new int[] { refEdge(l.ref1, se == 2, true, prev, hz) + ms, size };
            }
            if (ee != 0) {
                return new int[] { refEdge(endRef, ee == 2, false, prev, hz) - me - size, size };
            }
            Item r = find(l.ref1);
            int a = r == null ? 0 : start(r, hz), b = r == null ? ext : start(r, hz) + (hz ? r.width : r.height);
            return new int[] { a + ms + (b - me - a - ms - size) / 2, size };
        }

        private int refEdge(String ref, boolean refEnd, boolean itemStart, Item prev, boolean hz) {
            Item r = find(ref);
            boolean crossing = refEnd == itemStart;
            if (r == null && ref == null && crossing) {
                r = prev;
            }
            if (r != null) {
                return start(r, hz) + (refEnd ? (hz ? r.width : r.height) : 0);
            }
            if (crossing) {
                return itemStart ? 0 : (hz ? width : height);
            }
            return refEnd ? (hz ? width : height) : 0;
        }

        private int start(Item r, boolean hz) {
            return hz ? r.x - xOffset : r.y - yOffset;
        }

        private Item find(String childId) {
            for (int i = 0; childId != null && i < children.size(); i++) {
                Item c = (Item) children.elementAt(i);
                if (childId.equals(c.id)) {
                    return c;
                }
            }
            return null;
        }

        /** The root is laid out again whenever its size is set. */
        public void setSize(int w, int h) {
            super.setSize(w, h);
            layoutItems();
        }

        int prefWidth() {
            return 0;
        }

        int prefHeight(int width) {
            return 0;
        }

        void paint(Graphics2D g) {
            Shape clip = g.getClip();
            g.clipRect(0, 0, width, height);
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < children.size(); i++) {
                    Item c = (Item) children.elementAt(i);
                    if (c.visible && ((c.flags & 16) != 0) == (pass == 0)) {
                        paintItem(c, g);
                    }
                }
            }
            g.setClip(clip);
        }

        public int getXScrollOffset() {
            return xOffset;
        }

        public int getYScrollOffset() {
            return yOffset;
        }

        /** Children are shown shifted by (x, y); negative values scroll the content up and left. */
        public void setScrollOffset(int x, int y) {
            if (x != xOffset || y != yOffset) {
                for (int i = 0; i < children.size(); i++) {
                    Item c = (Item) children.elementAt(i);
                    c.bounds(c.x + x - xOffset, c.y + y - yOffset, c.width, c.height);
                }
                xOffset = x;
                yOffset = y;
                if (layoutItem != null) {
                    layoutItem.onScroll(this);
                }
                redraw();
            }
        }

        /** Scrolls the least needed to bring r (in this container's coordinates) into view. */
        public void makeRectVisible(Rect r) {
            int dx = r.left < 0 ? -r.left : r.right > width ? Math.max(width - r.right, -r.left) : 0;
            int dy = r.top < 0 ? -r.top : r.bottom > height ? Math.max(height - r.bottom, -r.top) : 0;
            setScrollOffset(xOffset + dx, yOffset + dy);
        }

        public boolean isFullyVisible(Rect r) {
            return r.left >= 0 && r.top >= 0 && r.right <= width && r.bottom <= height;
        }

        public boolean isPartlyVisible(Rect r) {
            return r.right > 0 && r.left < width && r.bottom > 0 && r.top < height;
        }

        public void moveItem(String childId, Rect to, long time) {
            Item c = find(childId);
            if (c != null) {
                moveItem(c, to, time);
            }
        }

        /** Moves and resizes a child to the rect over time ms; 0 is at once. */
        public void moveItem(Item item, Rect to, long time, MovementFunction f) {
            getInstance().animate(item, true, new int[] { to.left, to.top, to.right - to.left, to.bottom - to.top }, time, f);
        }

        public void moveItem(Item item, Rect to, long time) {
            moveItem(item, to, time, null);
        }

        public void stopMoveItem(Item item) {
            getInstance().stopAnimation(item, true);
        }

        /** Fades a child to the alpha over time ms; 0 is at once. */
        public void fadeItem(Item item, int newAlpha, int time, FadeFunction f) {
            getInstance().animate(item, false, new int[] { newAlpha }, time, f);
        }

        public void fadeItem(Item item, int newAlpha, int time) {
            fadeItem(item, newAlpha, time, null);
        }

        public void stopFadeItem(Item item) {
            getInstance().stopAnimation(item, false);
        }
    }

    /**
     * An image stretched over the item, or with flag 0x10 tiled (setTiles per axis, 0 = natural
     * size), or framed (insets in image pixels kept unstretched). A source rect limits drawing to
     * that part of the item; framed, the frame is drawn around that part.
     */
    public static class ItemImage extends Item {
        String name;
        BufferedImage image;
        int imageFlags;
        int xTiles, yTiles;
        Rect frame, source;

        ItemImage(String id) {
            super(id);
        }

        public void setImage(String name) {
            this.name = name;
            image = name == null ? null : getImage(name);
            redraw();
        }

        void setBitmap(BufferedImage image) {
            this.image = image;
            redraw();
        }

        public void clean() {
            name = null;
            image = null;
            redraw();
        }

        public void setFlags(int flags) {
            imageFlags = flags;
            redraw();
        }

        public void setTiles(int xTiles, int yTiles) {
            this.xTiles = xTiles;
            this.yTiles = yTiles;
            redraw();
        }

        public void setFrame(Rect insets) {
            frame = insets;
            redraw();
        }

        /** In unscaled source pixels. */
        public void setSourceRect(Rect r) {
            source = r;
            redraw();
        }

        /**
         * Screen pixels per layout pixel of sizes and source rects. The desktop has no density
         * scaling, so it is 1 on both axes.
         */
        public float getScaleX() {
            return 1f;
        }

        public float getScaleY() {
            return 1f;
        }

        public int getImageWidth() {
            return image == null ? 0 : image.getWidth();
        }

        public int getImageHeight() {
            return image == null ? 0 : image.getHeight();
        }

        int prefWidth() {
            return getImageWidth();
        }

        int prefHeight(int width) {
            return getImageHeight();
        }

        void paint(Graphics2D g) {
            if (image == null) {
                return;
            }
            int iw = image.getWidth(), ih = image.getHeight();
            int dx = 0, dy = 0, dw = width, dh = height;
            if (source != null) {
                dx = Math.round(source.left * getScaleX());
                dy = Math.round(source.top * getScaleY());
                dw = Math.round(source.right * getScaleX()) - dx;
                dh = Math.round(source.bottom * getScaleY()) - dy;
            }
            if (frame != null) {
                int[] d = { dx, dx + frame.left, dx + dw - frame.right, dx + dw, dy, dy + frame.top, dy + dh - frame.bottom, dy + dh };
                int[] s = { 0, frame.left, iw - frame.right, iw, 0, frame.top, ih - frame.bottom, ih };
                for (int r = 0; r < 3; r++) {
                    for (int c = 0; c < 3; c++) {
                        g.drawImage(image, d[c], d[4 + r], d[c + 1], d[5 + r], s[c], s[4 + r], s[c + 1], s[5 + r], null);
                    }
                }
                return;
            }
            g.clipRect(dx, dy, dw, dh);
            if ((imageFlags & 0x10) != 0) {
                float tw = xTiles > 0 ? (float) width / xTiles : iw, th = yTiles > 0 ? (float) height / yTiles : ih;
                for (float ty = 0; ty < height; ty += th) {
                    for (float tx = 0; tx < width; tx += tw) {
                        g.drawImage(image, Math.round(tx), Math.round(ty), Math.round(tx + tw), Math.round(ty + th), 0, 0, iw, ih, null);
                    }
                }
            } else {
                g.drawImage(image, 0, 0, width, height, null);
            }
        }
    }

    /**
     * Text with font (normal, small, large, tiny, nanotiny, medium), colours, alignment
     * (1 left, 2 right, 3 centre, 0 locale = left) and flags: ticker 1 (shown clipped), shadow 2,
     * wrap 4, underline 8, bold 16, strike 1024. Lines are centred vertically.
     */
    public static class ItemText extends Item {
        private static final int[] SIZES = { 16, 13, 20, 11, 9, 18 };

        String text, emptyText, editTextTitle;
        int font, textColor, shadowColor, emptyTextColor, editButtonType, alignment, maxLines, textFlags, editMaxLength;
        Rect insets = new Rect(0, 0, 0, 0);

        ItemText(String id) {
            super(id);
        }

        public void setText(String text) {
            this.text = text;
            redraw();
        }

        public String getText() {
            return text;
        }

        public void setFont(int font) {
            this.font = font;
            redraw();
        }

        public void setTextColor(int color) {
            textColor = color;
            redraw();
        }

        public void setShadowColor(int color) {
            shadowColor = color;
        }

        /** Shown, in the empty text colour, while the text is empty. */
        public void setEmptyText(String text) {
            emptyText = text;
        }

        public void setEmptyTextColor(int color) {
            emptyTextColor = color;
        }

        /** Kept for editable texts; the desktop build has no text editing in layouts. */
        public void setEditTextTitle(String title) {
            editTextTitle = title;
        }

        public void setEditButtonType(int type) {
            editButtonType = type;
        }

        public void setEditMaxLength(int length) {
            editMaxLength = length;
        }

        public void setAlignment(int alignment) {
            this.alignment = alignment;
            redraw();
        }

        /** 0 for no limit. */
        public void setMaxLines(int maxLines) {
            this.maxLines = maxLines;
        }

        public void setMargins(Rect insets) {
            this.insets = insets;
        }

        public void setFlags(int flags) {
            textFlags = flags;
            redraw();
        }

        public int getFlags() {
            return textFlags;
        }

        Font awtFont() {
            return new Font(Font.SANS_SERIF, (textFlags & 16) != 0 ? Font.BOLD : Font.PLAIN, SIZES[font >= 0 && font < SIZES.length ? font : 0]);
        }

        private FontMetrics metrics() {
            return MEASURE.getFontMetrics(awtFont());
        }

        public int getFontHeight() {
            return metrics().getHeight();
        }

        public int getFontWidth(String s) {
            return metrics().stringWidth(s);
        }

        private boolean empty() {
            return text == null || text.length() == 0;
        }

        /** Lines of the shown text, wrapped at word breaks to width w when the wrap flag is set. */
        Vector lines(int w) {
            Vector lines = new Vector();
            String s = empty() ? emptyText : text;
            if (s == null) {
                return lines;
            }
            FontMetrics fm = metrics();
            int avail = w - insets.left - insets.right;
            String[] paras = s.split("\n", -1);
            for (int p = 0; p < paras.length; p++) {
                String line = "";
                String[] words = paras[p].split(" ", -1);
                for (int i = 0; i < words.length; i++) {
                    String next = i == 0 ? words[i] : line + " " + words[i];
                    if ((textFlags & 4) != 0 && i > 0 && fm.stringWidth(next) > avail) {
                        lines.addElement(line);
                        line = words[i];
                    } else {
                        line = next;
                    }
                }
                lines.addElement(line);
            }
            if (maxLines > 0 && lines.size() > maxLines) {
                lines.setSize(maxLines);
            }
            return lines;
        }

        int prefWidth() {
            Vector lines = lines(Integer.MAX_VALUE);
            int w = 0;
            for (int i = 0; i < lines.size(); i++) {
                w = Math.max(w, getFontWidth((String) lines.elementAt(i)));
            }
            return w + insets.left + insets.right;
        }

        int prefHeight(int width) {
            return lines(width).size() * getFontHeight() + insets.top + insets.bottom;
        }

        void paint(Graphics2D g) {
            Vector lines = lines(width);
            g.clipRect(0, 0, width, height);
            g.setFont(awtFont());
            FontMetrics fm = g.getFontMetrics();
            int fh = fm.getHeight();
            int innerH = height - insets.top - insets.bottom;
            int y = insets.top + Math.max(0, (innerH - lines.size() * fh) / 2) + fm.getAscent();
            for (int i = 0; i < lines.size(); i++, y += fh) {
                String line = (String) lines.elementAt(i);
                int lw = fm.stringWidth(line);
                int x = alignment == 2 ? width - insets.right - lw
                        : alignment == 3 ? insets.left + (width - insets.left - insets.right - lw) / 2 : insets.left;
                if ((textFlags & 2) != 0) {
                    g.setColor(color(shadowColor));
                    g.drawString(line, x + 1, y + 1);
                }
                g.setColor(color(empty() ? emptyTextColor : textColor));
                g.drawString(line, x, y);
                if ((textFlags & 8) != 0) {
                    g.drawLine(x, y + 1, x + lw, y + 1);
                }
                if ((textFlags & 1024) != 0) {
                    g.drawLine(x, y - fm.getAscent() / 3, x + lw, y - fm.getAscent() / 3);
                }
            }
        }
    }
}
