package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

/**
 * Stand-in for the maker's property helpers, which can't be had here. The properties are the
 * framework's (Felix falls back to the system properties).
 */
public class PropertyUtils {

    /**
     * @return true when the property is "true"
     */
    public static boolean getBoolean(BundleContext bc, String key) {
        return "true".equals(bc.getProperty(key));
    }

    /**
     * @return the property, or def when it is not set
     */
    public static String getProperty(BundleContext bc, String key, String def) {
        String value = bc.getProperty(key);
        return value != null ? value : def;
    }
}
