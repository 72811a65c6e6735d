package com.zalnoren.util.xml;

/**
 * Stand-in for the listener interface of the maker's XML parser, which can't be had here.
 */
public interface ExTagListener {

    /**
     * Called when an element opens; the tag holds its name and attributes.
     */
    public void startTag(Tag tag) throws IllegalArgumentException;

    /**
     * Called when an element closes; the tag then holds its text and its child tags.
     */
    public void endTag(Tag tag) throws IllegalArgumentException;
}
