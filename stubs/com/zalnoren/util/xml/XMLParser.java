package com.zalnoren.util.xml;

import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the maker's XML parser, which can't be had here. The JDK's SAX parser reads the
 * document; the listener hears of each element as it opens and closes.
 */
public class XMLParser {

    /**
     * Parses the document. An exception thrown by the listener ends the parse and reaches the
     * caller as it is.
     *
     * @param in the document
     * @param listener told of the tags
     * @param level the deepest level of tags reported, the root being 0; -1 reports every tag
     * @throws Exception when the document can't be read or parsed, or the listener throws
     */
    public static void parseXML(InputStream in, final ExTagListener listener, final int level) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
            private Vector open = new Vector(5);

            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                Tag tag = new Tag(qName);
                for (int i = 0; i < attributes.getLength(); i++) {
                    tag.setAttribute(attributes.getQName(i), attributes.getValue(i));
                }
                open.addElement(tag);
                if (level < 0 || open.size() <= level + 1) {
                    listener.startTag(tag);
                }
            }

            public void characters(char[] ch, int start, int length) {
                ((Tag)open.lastElement()).addContent(ch, start, length);
            }

            public void endElement(String uri, String localName, String qName) {
                Tag tag = (Tag)open.lastElement();
                open.removeElementAt(open.size() - 1);
                if (open.size() > 0) {
                    ((Tag)open.lastElement()).addTag(tag);
                }
                if (level < 0 || open.size() <= level) {
                    listener.endTag(tag);
                }
            }
        });
    }
}
