package com.zalnoren.util.xml;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the element of the maker's XML parser, which can't be had here: name, attributes,
 * text and child tags of one element.
 */
public class Tag {

    private String name;

    private Hashtable attributes = new Hashtable(3);

    private StringBuffer content = new StringBuffer();

    private Vector tags = new Vector(3);

    Tag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the text of the element, white space around it removed
     */
    public String getContent() {
        return content.toString().trim();
    }

    /**
     * @return the value of the attribute, or null when the element has none of that name
     */
    public String getAttribute(String attrName) {
        return (String)attributes.get(attrName);
    }

    public Enumeration getAttributeNames() {
        return attributes.keys();
    }

    /**
     * @return the number of child tags
     */
    public int size() {
        return tags.size();
    }

    public Tag getTagAt(int i) {
        return (Tag)tags.elementAt(i);
    }

    void setAttribute(String attrName, String value) {
        attributes.put(attrName, value);
    }

    void addContent(char[] ch, int start, int length) {
        content.append(ch, start, length);
    }

    void addTag(Tag tag) {
        tags.addElement(tag);
    }
}
