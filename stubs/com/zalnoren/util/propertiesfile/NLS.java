package com.zalnoren.util.propertiesfile;

/**
 * Stand-in for the maker's message formatter of its utility library, which can't be had here.
 * Only the call that the Resource Provider makes is offered.
 */
public class NLS {

    /**
     * Puts the text of each argument in place of its placeholder <code>{0}</code>, <code>{1}</code>,
     * ... A placeholder without an argument stays as it is; quotes have no special meaning.
     *
     * @param pattern the message
     * @param args the arguments
     * @return the message with the arguments in place
     */
    public static String fmt(String pattern, Object... args) {
        StringBuffer sb = new StringBuffer(pattern.length() + 32);
        int start = 0;
        int open;
        while ((open = pattern.indexOf('{', start)) != -1) {
            int close = pattern.indexOf('}', open);
            int n = -1;
            if (close > open + 1) {
                try {
                    n = Integer.parseInt(pattern.substring(open + 1, close));
                } catch (NumberFormatException nfe) {
                }
            }
            if (n >= 0 && n < args.length) {
                sb.append(pattern, start, open).append(args[n]);
                start = close + 1;
            } else {
                sb.append(pattern, start, open + 1);
                start = open + 1;
            }
        }
        return sb.append(pattern.substring(start)).toString();
    }
}
