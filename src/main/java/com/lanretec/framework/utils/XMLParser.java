package com.lanretec.framework.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads one XML document (UTF-8 text, or the binary form of deserializeXMLElement) from a stream
 * into a tree of XMLElements. The prolog, comments and DOCTYPE are skipped.
 */
public class XMLParser {

    public static class XMLException extends Exception {
        public XMLException(String msg) {
            super(msg);
        }
    }

    /** A parsed element. Attributes are looked up by their upper-cased names. */
    public static class XMLElement {
        private final String name;
        private final Hashtable<String, String> attributes = new Hashtable<String, String>();
        private final Vector<XMLElement> children = new Vector<XMLElement>();
        private String content = "";

        XMLElement(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The element's own text, trimmed, entities decoded. */
        public String getContent() {
            return content;
        }

        public Vector<XMLElement> getChildren() {
            return children;
        }

        public Enumeration<XMLElement> enumerateChildren() {
            return children.elements();
        }

        /** Null when absent. */
        public String getStringAttributeUpperCaseName(String upperName) {
            return attributes.get(upperName);
        }

        /** 0 when absent. */
        public int getIntAttributeUpperCaseName(String upperName) {
            return getIntAttributeUpperCaseName(upperName, 0);
        }

        public int getIntAttributeUpperCaseName(String upperName, int dflt) {
            String v = attributes.get(upperName);
            return v != null ? Integer.parseInt(v.trim()) : dflt;
        }
    }

    private final InputStream is;
    private String text;
    private int pos;

    public XMLParser(InputStream is) {
        this.is = is;
    }

    /** Parses the text document and closes the stream. Null when it has no root element. */
    public XMLElement parseXMLElement() throws XMLException, IOException {
        try {
            text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
        pos = 0;
        skipMisc();
        return pos < text.length() ? parseElement() : null;
    }

    /**
     * Reads the binary form: per element its name (UTF), attribute count (int), upper-case
     * attribute names and values (UTF), content (UTF), child count (int) and the children.
     * closeStream true closes the stream afterwards.
     */
    public XMLElement deserializeXMLElement(boolean closeStream) throws XMLException, IOException {
        try {
            return readElement(new DataInputStream(is));
        } finally {
            if (closeStream) {
                is.close();
            }
        }
    }

    private XMLElement readElement(DataInputStream in) throws IOException {
        XMLElement e = new XMLElement(in.readUTF());
        for (int n = in.readInt(); n > 0; n--) {
            e.attributes.put(in.readUTF(), in.readUTF());
        }
        e.content = in.readUTF();
        for (int n = in.readInt(); n > 0; n--) {
            e.children.addElement(readElement(in));
        }
        return e;
    }

    /** Skips white space, <?...?>, <!--...--> and <!...> declarations. */
    private void skipMisc() throws XMLException {
        while (true) {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            if (text.startsWith("<?", pos)) {
                pos = indexAfter("?>");
            } else if (text.startsWith("<!--", pos)) {
                pos = indexAfter("-->");
            } else if (text.startsWith("<!", pos) && !text.startsWith("<![CDATA[", pos)) {
                pos = indexAfter(">");
            } else {
                return;
            }
        }
    }

    private int indexAfter(String end) throws XMLException {
        int i = text.indexOf(end, pos);
        if (i < 0) {
            throw new XMLException("Missing " + end);
        }
        return i + end.length();
    }

    private XMLElement parseElement() throws XMLException {
        expect('<');
        XMLElement e = new XMLElement(readName());
        while (true) {
            skipSpace();
            if (text.startsWith("/>", pos)) {
                pos += 2;
                return e;
            }
            if (text.startsWith(">", pos)) {
                pos++;
                break;
            }
            String attr = readName();
            skipSpace();
            expect('=');
            skipSpace();
            char q = pos < text.length() ? text.charAt(pos) : 0;
            if (q != '"' && q != '\'') {
                throw new XMLException("Unquoted attribute " + attr);
            }
            pos++;
            int end = text.indexOf(q, pos);
            if (end < 0) {
                throw new XMLException("Unterminated attribute " + attr);
            }
            e.attributes.put(attr.toUpperCase(), decode(text.substring(pos, end)));
            pos = end + 1;
        }
        StringBuilder content = new StringBuilder();
        while (true) {
            int lt = text.indexOf('<', pos);
            if (lt < 0) {
                throw new XMLException("Unclosed element " + e.name);
            }
            content.append(decode(text.substring(pos, lt)));
            pos = lt;
            if (text.startsWith("</", pos)) {
                pos += 2;
                if (!readName().equals(e.name)) {
                    throw new XMLException("Mismatched end of " + e.name);
                }
                skipSpace();
                expect('>');
                e.content = content.toString().trim();
                return e;
            } else if (text.startsWith("<![CDATA[", pos)) {
                int end = text.indexOf("]]>", pos);
                if (end < 0) {
                    throw new XMLException("Unterminated CDATA");
                }
                content.append(text, pos + 9, end);
                pos = end + 3;
            } else if (text.startsWith("<!--", pos) || text.startsWith("<?", pos)) {
                skipMisc();
            } else {
                e.children.addElement(parseElement());
            }
        }
    }

    private String readName() throws XMLException {
        int start = pos;
        while (pos < text.length() && "<>/=\"' \t\r\n".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        if (pos == start) {
            throw new XMLException("Name expected at " + pos);
        }
        return text.substring(start, pos);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private void expect(char c) throws XMLException {
        if (pos >= text.length() || text.charAt(pos) != c) {
            throw new XMLException("'" + c + "' expected at " + pos);
        }
        pos++;
    }

    /** Decodes the five named entities and numeric character references. */
    private static String decode(String s) throws XMLException {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int from = 0;
        for (; amp >= 0; amp = s.indexOf('&', from)) {
            int semi = s.indexOf(';', amp);
            if (semi < 0) {
                throw new XMLException("Bad entity in " + s);
            }
            sb.append(s, from, amp);
            String ent = s.substring(amp + 1, semi);
            switch (ent) {
                case "lt": sb.append('<'); break;
                case "gt": sb.append('>'); break;
                case "amp": sb.append('&'); break;
                case "quot": sb.append('"'); break;
                case "apos": sb.append('\''); break;
                default:
                    try {
                        sb.appendCodePoint(ent.startsWith("#x") ? Integer.parseInt(ent.substring(2), 16)
                                : Integer.parseInt(ent.substring(ent.startsWith("#") ? 1 : ent.length())));
                    } catch (RuntimeException e) {
                        throw new XMLException("Unknown entity &" + ent + ";");
                    }
            }
            from = semi + 1;
        }
        return sb.append(s, from, s.length()).toString();
    }
}
