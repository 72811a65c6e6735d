package com.zalnoren.util.text.bidi;

import java.text.Bidi;

/**
 * Stand-in for the maker's bidirectional text formatter, which can't be had here. java.text.Bidi
 * finds the runs of the text; they are put in visual order.
 */
public class BidiFormatter {

    /**
     * The base direction is taken from the first strong character of the text.
     */
    public static final int NEUTRAL_BASE_DIR = Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT;

    /**
     * Turns text in logical order into visual order: right-to-left runs are reversed and the runs
     * reordered, so a Hebrew word comes back reversed and Latin text unchanged.
     *
     * @param text the text in logical order
     * @param baseDir the base direction, a java.text.Bidi direction flag
     * @param flag not used by this stand-in
     * @return the text in visual order
     */
    public static String format(String text, int baseDir, boolean flag) {
        Bidi bidi = new Bidi(text, baseDir);
        if (bidi.isLeftToRight()) {
            return text;
        }
        int count = bidi.getRunCount();
        byte[] levels = new byte[count];
        Object[] runs = new Object[count];
        for (int i = 0; i < count; i++) {
            levels[i] = (byte)bidi.getRunLevel(i);
            String run = text.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
            runs[i] = (levels[i] & 1) == 0 ? run : new StringBuffer(run).reverse().toString();
        }
        Bidi.reorderVisually(levels, 0, runs, 0, count);
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < count; i++) {
            sb.append(runs[i]);
        }
        return sb.toString();
    }
}
