/*
 * Parses a small layout-style document and checks names, attributes and text through the
 * XMLElement accessors.
 */
package com.lanretec.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class XMLParserTest {

    @Test
    public void parsesLayoutLikeDocument() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- player -->\n"
                + "<Layout>\n  <Item name='title' marginL=\"4\" Flags=\"touch|focus\"><TextItem text=\"!TXT_X\" /></Item>\n"
                + "  <Item name=\"bar\"><ProgressItem knobRatio=\"50\"/></Item>\n  <Note> a &lt; b </Note>\n</Layout>";
        // The prolog and the comment are skipped, so the root is Layout.
        XMLParser.XMLElement root = new XMLParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).parseXMLElement();
        assertEquals("Layout", root.getName());
        XMLParser.XMLElement first = root.getChildren().elementAt(0);
        // Attribute names are matched against the upper-case key whatever their case in the
        // source, so name, marginL and Flags are all found; single and double quotes both work.
        assertEquals("title", first.getStringAttributeUpperCaseName("NAME"));
        assertEquals("touch|focus", first.getStringAttributeUpperCaseName("FLAGS"));
        assertEquals(4, first.getIntAttributeUpperCaseName("MARGINL"));
        // A missing int attribute reads as 0 unless a default is passed, and a missing string as
        // null.
        assertEquals(0, first.getIntAttributeUpperCaseName("MARGINR"));
        assertNull(first.getStringAttributeUpperCaseName("VERT"));
        assertEquals("TextItem", first.enumerateChildren().nextElement().getName());
        XMLParser.XMLElement second = root.getChildren().elementAt(1);
        assertEquals("bar", second.getStringAttributeUpperCaseName("NAME"));
        assertEquals(50, second.getChildren().elementAt(0).getIntAttributeUpperCaseName("KNOBRATIO", 100));
        // Whitespace between elements is not a child, so index 2 is Note; its content has the
        // entity decoded and the outer spaces trimmed.
        assertEquals("a < b", root.getChildren().elementAt(2).getContent());
    }
}
