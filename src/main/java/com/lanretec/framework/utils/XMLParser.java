package com.lanretec.framework.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one XML document (text, or the binary form of deserializeXMLElement) from a stream into a
 * tree of XMLElements.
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

    public XMLParser(InputStream is) {
        this.is = is;
    }

    /** Parses the text document with the JDK's SAX parser and closes the stream. */
    public XMLElement parseXMLElement() throws XMLException, IOException {
        final Vector<XMLElement> open = new Vector<XMLElement>();
        final XMLElement[] root = new XMLElement[1];
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(is, new DefaultHandler() {
                public void startElement(String uri, String localName, String qName, Attributes atts) {
                    XMLElement e = new XMLElement(qName);
                    for (int i = 0; i < atts.getLength(); i++) {
                        e.attributes.put(atts.getQName(i).toUpperCase(), atts.getValue(i));
                    }
                    if (open.isEmpty()) {
                        root[0] = e;
                    } else {
                        open.lastElement().children.addElement(e);
                    }
                    open.addElement(e);
                }

                public void characters(char[] ch, int start, int length) {
                    open.lastElement().content += new String(ch, start, length);
                }

                public void endElement(String uri, String localName, String qName) {
                    XMLElement e = open.remove(open.size() - 1);
                    e.content = e.content.trim();
                }
            });
        } catch (ParserConfigurationException | SAXException e) {
            throw new XMLException(e.getMessage());
        } finally {
            is.close();
        }
        return root[0];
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
}
