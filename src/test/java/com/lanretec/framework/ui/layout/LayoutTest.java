/*
 * Checks the layout engine: layouts are parsed from XML and attached to MainControl at a screen
 * size, which computes each item's absolute position; the tests then touch or paint them through
 * MainControl. build() wraps item markup in a layout element for small cases, while the first test
 * loads the shipped message layouts by name. The listener records each action that reaches it.
 * setUp points the vvm.data property at a fresh temporary folder before each test.
 */
package com.lanretec.framework.ui.layout;

import static org.junit.Assert.*;

import com.lanretec.framework.utils.XMLParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LayoutTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /** Actions that reached the control, as "action:modifier". */
    private final Vector actions = new Vector();

    private final MainControl.ControlListener listener = new MainControl.ControlListener() {
        public boolean onAction(String action, int modifiers) {
            actions.addElement(action + ":" + modifiers);
            // Returning true reports the action as handled.
            return true;
        }

        public void onRedraw() {
        }
    };

    @Before
    public void setUp() {
        System.setProperty("vvm.data", data.getRoot().getPath());
    }

    private LayoutContainerItem build(String items, int w, int h) throws Exception {
        XMLParser.XMLElement xe = new XMLParser(new ByteArrayInputStream(
                ("<layout>" + items + "</layout>").getBytes(StandardCharsets.UTF_8))).parseXMLElement();
        LayoutContainerItem layout = LayoutItem.createLayout("test", xe);
        MainControl.getInstance().attach(layout, w, h, listener);
        return layout;
    }

    private static void assertRect(LayoutItem item, int x, int y, int w, int h) {
        // The item id is the failure message, and the four values are compared as one array so a
        // failure shows the whole rectangle.
        assertArrayEquals(item.getId(), new int[] { x, y, w, h },
                new int[] { item.getAbsoluteX(), item.getAbsoluteY(), item.getWidth(), item.getHeight() });
    }

    @Test
    public void messageLayoutsFitAndPaint() throws Exception {
        String common = "title time buttons callback reply forward save delete ";
        String player = "progress from to play rewind fastforward speaker togglefullscreen ";
        String faxRow = "fax faxstatus zoomin zoomout nextpage prevpage togglefullscreen ";
        String[][] layouts = {
            { "message_voice", common + player.replace("togglefullscreen", "") + "thumb voicesmson voicesmsoff" },
            { "message_voice_v2t", common + player + "thumb voicesmson voicesmsoff transcription_container transcription" },
            { "message_voice_v2t_full", "title time " + player + "transcription_container transcription" },
            { "message_fax", common + faxRow + "thumb" },
            { "message_fax_full", faxRow },
            { "message_video", common + player + "thumb video" },
            { "message_video_full", player + "video" },
            { "message_misscall", common + "thumb" },
        };
        for (int i = 0; i < layouts.length; i++) {
            LayoutContainerItem layout = LayoutItem.createLayout(layouts[i][0], layouts[i][0]);
            MainControl.getInstance().attach(layout, 360, 640, listener);
            // Splitting on runs of spaces copes with the double space left where togglefullscreen
            // was removed for message_voice.
            String[] names = layouts[i][1].trim().split(" +");
            for (int j = 0; j < names.length; j++) {
                LayoutItem item = layout.findItem(names[j]);
                String what = layouts[i][0] + "/" + names[j];
                assertNotNull(what, item);
                // Each listed item must have positive size and lie fully within the 360 by 640
                // screen.
                assertTrue(what, item.getAbsoluteX() >= 0 && item.getAbsoluteY() >= 0 && item.getWidth() > 0
                        && item.getHeight() > 0 && item.getAbsoluteX() + item.getWidth() <= 360
                        && item.getAbsoluteY() + item.getHeight() <= 640);
            }
            BufferedImage img = new BufferedImage(360, 640, BufferedImage.TYPE_INT_ARGB);
            // Painting into an offscreen image checks only that painting completes without an
            // exception.
            MainControl.getInstance().paint(layout, img.createGraphics());
        }
    }

    @Test
    public void placesItemsByRulesAndMargins() throws Exception {
        LayoutContainerItem l = build(
                "<item NAME='a' HORIZ='ll' VERT='tt' WIDTH='50' HEIGHT='20' MARGINL='5' MARGINT='7'><ImageItem IMAGE='x'/></item>"
                + "<item NAME='b' HORIZ='lr' HORIZREF1='a' VERT='tb' VERTREF1='a' WIDTH='30' HEIGHT='10' MARGINL='3'><ImageItem/></item>"
                + "<item NAME='c' HORIZ='rr' VERT='bb' WIDTH='40' HEIGHT='40' MARGINR='10' MARGINB='10'><ImageItem/></item>"
                + "<item NAME='d' HORIZ='ll1rr2' VERT='c' HEIGHT='20' MARGINL='4' MARGINR='6'><ImageItem/></item>"
                + "<item NAME='e' HORIZ='lr1rl2' HORIZREF1='a' HORIZREF2='c' VERT='tt1bt2' VERTREF2='c'><ImageItem/></item>"
                + "<item NAME='f'><ImageItem IMAGE='y'/></item>", 200, 100);
        assertRect(l.findItem("a"), 5, 7, 50, 20);
        // b starts 3 px right of a's right edge, 5+50+3 = 58, and at a's bottom, 7+20 = 27.
        assertRect(l.findItem("b"), 58, 27, 30, 10);
        // c sits 10 px in from the right and bottom: 200-10-40 = 150 and 100-10-40 = 50.
        assertRect(l.findItem("c"), 150, 50, 40, 40);
        // d spans between its margins, 200-4-6 = 190 wide, and is centred vertically: (100-20)/2 =
        // 40.
        assertRect(l.findItem("d"), 4, 40, 190, 20);
        // e runs from a's right edge at 55 to c's left edge at 150, 95 wide, and from the top down
        // to c's top at 50.
        assertRect(l.findItem("e"), 55, 0, 95, 50);
        // No rules: flows after the previous item and takes the image's own size.
        assertRect(l.findItem("f"), 150, 50, 32, 32);
    }

    @Test
    public void buttonPressAndReleasePostsAction() throws Exception {
        LayoutContainerItem l = build("<item NAME='ok' HORIZ='ll' VERT='tt' WIDTH='40' HEIGHT='40' MARGINL='10' MARGINT='10'>"
                + "<ButtonItem NORMAL='on|off' DIMMED='dim' TOGGLE='true' ACTION='go'/></item>", 100, 100);
        LayoutButtonItem button = (LayoutButtonItem) l.findItem("ok");
        MainControl mc = MainControl.getInstance();
        // The button covers 10..50 on both axes, so both touches of this pair fall inside it.
        mc.touch(l, 3, 20, 20);
        mc.touch(l, 4, 25, 25);
        assertEquals("[go:0, go:2]", actions.toString());
        // After one full press the value reads false and the normal state image is off, the second
        // of on|off.
        assertFalse(button.getValue());
        assertEquals("off", button.getButtonStateImage("normal"));

        // Leaving the button cancels the press, so the release posts nothing.
        actions.clear();
        mc.touch(l, 3, 20, 20);
        // 90,90 lies outside the 10..50 square.
        mc.touch(l, 1, 90, 90);
        mc.touch(l, 4, 90, 90);
        assertEquals("[go:0]", actions.toString());

        // A dimmed button takes no presses.
        actions.clear();
        button.setState(2);
        mc.touch(l, 3, 20, 20);
        mc.touch(l, 4, 20, 20);
        assertTrue(actions.isEmpty());
    }

    @Test
    public void draggingProgressPostsNewValue() throws Exception {
        LayoutContainerItem l = build("<item NAME='p' HORIZ='ll' VERT='tt' WIDTH='232' HEIGHT='32'>"
                + "<ProgressItem BACK='b' FORE='f' KNOB='k' ACTION='seek'/></item>", 300, 100);
        final LayoutProgressItem progress = (LayoutProgressItem) l.findItem("p");
        progress.setProgress(0, 100);
        // Attaches again with a listener that also logs the bar's value at the moment of each
        // action.
        MainControl.getInstance().attach(l, 300, 100, new MainControl.ControlListener() {
            public boolean onAction(String action, int modifiers) {
                actions.addElement(action + ":" + modifiers + "=" + progress.getProgressValue());
                return true;
            }

            public void onRedraw() {
            }
        });
        // The 32 px knob keeps 16 px at each end: x 116 is 100 of 200 px, half the total.
        MainControl.getInstance().touch(l, 3, 116, 16);
        // 166 is 150 of 200 px, so 75; y 60 is below the 32 px bar, yet the drag still follows x.
        MainControl.getInstance().touch(l, 1, 166, 60);
        MainControl.getInstance().touch(l, 4, 166, 60);
        // Two actions, from the press and the move; the release adds none.
        assertEquals("[seek:3=50, seek:3=75]", actions.toString());
    }

    @Test
    public void draggingAnInvertedScrollbarKeepsItsSpan() throws Exception {
        // v fills x 0..10 and y 0..220; h is anchored at the bottom right, so it covers x 80..300
        // and y 290..300.
        LayoutContainerItem l = build("<item NAME='v' HORIZ='ll' VERT='tt' WIDTH='10' HEIGHT='220'>"
                + "<ScrollItem BACK='b' FORE='f' FLAGS='vert|invert' TO='20' TOTAL='100' ACTION='s'/></item>"
                + "<item NAME='h' HORIZ='rr' VERT='bb' WIDTH='220' HEIGHT='10'>"
                + "<ScrollItem BACK='b' FORE='f' FLAGS='horiz|invert' TO='20' TOTAL='100' ACTION='s'/></item>", 300, 300);
        MainControl mc = MainControl.getInstance();
        // 50 of the 200 px between the ends centres the drawn span on 15..35, which is 65..85
        // counted from the other end.
        mc.touch(l, 3, 5, 60);
        mc.touch(l, 4, 5, 60);
        // x 140 is 60 px into h, the same as y 60 into v, so both bars end at the same span.
        mc.touch(l, 3, 140, 295);
        mc.touch(l, 4, 140, 295);
        for (String name : new String[] { "v", "h" }) {
            LayoutScrollItem bar = (LayoutScrollItem) l.findItem(name);
            assertEquals(name, "65..85", bar.getScrollFrom() + ".." + bar.getScrollTo());
        }
    }

    @Test
    public void itemOfAnUnknownTypeIsLeftOut() throws Exception {
        LayoutContainerItem l = build("<item NAME='x'><NoSuchItem/></item><item NAME='a'><ImageItem IMAGE='x'/></item>", 100, 100);
        // The unknown element drops its item, but building continues with the next one.
        assertNull(l.findItem("x"));
        assertNotNull(l.findItem("a"));
    }

    @Test(expected = IOException.class)
    public void missingLayoutThrows() throws Exception {
        // No layout exists under that name, so createLayout throws IOException.
        LayoutItem.createLayout("x", "no_such_layout");
    }
}
