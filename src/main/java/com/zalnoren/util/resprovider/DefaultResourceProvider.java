package com.zalnoren.util.resprovider;

import java.net.URL;
import java.util.Locale;

/**
 * Base {@link ResourceProvider} implementation. All lookups are delegated to
 * {@link #getObject(boolean, String[], String, int, Locale[], Object[])};
 * overloads without explicit types use the types from {@link #doGetTypes()}.
 */
public abstract class DefaultResourceProvider
                implements ResourceProvider
{
    /**
     * Reusable one-element array for passing a single locale on to the
     * locale array variants. Access is synchronized on the array itself.
     */
    private final Locale[] singleLocale = new Locale[1];

    /*************************************************************************
     * implementation of the ResourceProvider interface
     *************************************************************************/

    /**
     * {@inheritDoc}
     *
     * Uses the types from {@link #doGetTypes()}.
     *
     * @param isURL true if URL or false if a string resource is desired.
     * @param resourceID resource URL or string ID.
     * @param locale specific locale (may be null).
     * @param args format arguments, used only for string resources
     * (may be null).
     * @return resulting URL or string.
     *
     * @see #doGetTypes()
     * @see #getTypes()
     */
    public final Object getResource(boolean isURL, String resourceID, Locale locale, Object[] args)
    {
        // Both branches go through the single-Locale overloads, so a non-null locale takes the
        // shared-array lock. String args are ignored for URLs.
        return isURL ? getURL(doGetTypes(), resourceID, locale)
                     : getString(doGetTypes(), resourceID, locale, args);
    }

    /**
     * {@inheritDoc}
     *
     * Uses the types from {@link #doGetTypes()}.
     *
     * @param key string key.
     * @return string that corresponds to the given key.
     */
    public final String getString(String key)
    {
        // The cast is needed because getString(key, null) would be ambiguous between the Locale
        // and Object[] overloads.
        return getString(key, (Locale) null);
    }

    /**
     * {@inheritDoc}
     *
     * Uses the types from {@link #doGetTypes()}.
     *
     * @param key string key.
     * @param locale specific locale (may be null).
     * @return string that corresponds to the given key and locale.
     */
    public final String getString(String key, Locale locale)
    {
        return getString(doGetTypes(), key, locale, null);
    }

    /**
     * {@inheritDoc}
     *
     * Uses the types from {@link #doGetTypes()}.
     *
     * @param key string key.
     * @param args format arguments (for internalization providers).
     * @return string that corresponds to the given key and arguments.
     */
    public final String getString(String key, Object[] args)
    {
        // The (Locale) cast picks the single-locale overload over the Locale[] one.
        return getString(doGetTypes(), key, (Locale) null, args);
    }

    /**
     * {@inheritDoc}
     *
     * Uses the types from {@link #doGetTypes()}.
     *
     * @param key string key.
     * @param locale specific locale (may be null).
     * @param args format arguments (for internalization providers).
     * @return string that corresponds to the given locale, key and arguments.
     */
    public final String getString(String key, Locale locale, Object[] args)
    {
        return getString(doGetTypes(), key, locale, args);
    }

    /**
     * {@inheritDoc}
     *
     * @param types preferred resource types.
     * @param key string key.
     * @return string that corresponds to the given key.
     */
    public final String getString(String[] types, String key)
    {
        return getString(types, key, (Locale) null, null);
    }

    /**
     * {@inheritDoc}
     *
     * @param types preferred resource types.
     * @param key string key.
     * @param locale specific locale (may be null).
     * @return string that corresponds to the given locale, key.
     */
    public final String getString(String[] types, String key, Locale locale)
    {
        return getString(types, key, locale, null);
    }

    /**
     * {@inheritDoc}
     *
     * @param types preferred resource types.
     * @param key string key.
     * @param args format arguments (for internalization providers).
     * @return string that corresponds to the given key and arguments.
     */
    public final String getString(String[] types, String key, Object[] args)
    {
        // The cast avoids ambiguity between the Locale and Locale[] four-argument overloads.
        return getString(types, key, (Locale) null, args);
    }

    /**
     * {@inheritDoc}
     *
     * @param types preferred resource types.
     * @param key string key.
     * @param locale specific locale (may be null).
     * @param args format arguments (for internalization providers).
     * @return string that corresponds to the given locale, key and arguments.
     */
    public String getString(String[] types, String key, Locale locale, Object[] args)
    {
        // This overload is not final, so an override changes every String-key string overload that
        // routes through it (plain, Locale-only, args-only and typed).
        if (locale != null)
        {
            // The lock is held for the whole lookup, so concurrent single-locale calls run one at
            // a time. getObject must not keep the array after it returns, because the next caller
            // overwrites element 0.
            synchronized (singleLocale) {
                singleLocale[0] = locale;
                // Returning inside the block keeps the locale in element 0 until the lookup has
                // finished. If the assignment moved outside the lock, another thread could swap
                // the locale mid-call.
                return getString(types, key, singleLocale, args);
            }
        }

        // A null locale becomes a null array, not an array holding null. The (Locale[]) cast
        // selects the array overload; without it, the call would be ambiguous with this method.
        return getString(types, key, (Locale[]) null, args);
    }

    /**
     * {@inheritDoc}
     *
     * @param types preferred resource types.
     * @param key string key.
     * @param locales specific locales (may be null).
     * @param args format arguments (for internalization providers).
     *
     * @return string that corresponds to the given locale, key, arguments, or
     * the key itself if nothing was found.
     */
    public final String getString(String[] types, String key, Locale[] locales, Object[] args)
    {
        // intID is 0, so getObject is expected to use the String key.
        String ret = (String) getObject(false, types, key, 0,
                                        locales, args);
        // A missing string falls back to the key itself, so callers never see null unless the key
        // was null.
        return (ret != null ? ret : key);
    }

    /**
     * {@inheritDoc}
     *
     * Uses the types from {@link #doGetTypes()}.
     *
     * @param key int keys.
     * @return string that corresponds to the given key.
     */
    public final String getString(int key)
    {
        // The int key stays an int all the way to getObject. It is never converted to a String
        // key.
        return getString(doGetTypes(), key, (Locale) null, null);
    }

    /**
     * {@inheritDoc}
     *
     * Uses the types from {@link #doGetTypes()}.
     *
     * @param key int keys.
     * @param locale specific locale (may be null).
     * @return string that corresponds to the given locale, int key.
     */
    public final String getString(int key, Locale locale)
    {
        return getString(doGetTypes(), key, locale, null);
    }

    /**
     * {@inheritDoc}
     *
     * Uses the types from {@link #doGetTypes()}.
     *
     * @param key int keys.
     * @param args format arguments (for internalization providers).
     * @return string that corresponds to the given int key and arguments.
     */
    public final String getString(int key, Object[] args)
    {
        return getString(doGetTypes(), key, (Locale) null, args);
    }

    /**
     * {@inheritDoc}
     *
     * Uses the types from {@link #doGetTypes()}.
     *
     * @param key int keys.
     * @param locale specific locale (may be null).
     * @param args format arguments (for internalization providers).
     * @return string that corresponds to the given locale, int key and
     * arguments.
     */
    public String getString(int key, Locale locale, Object[] args)
    {
        // Not final, unlike the other int-key overloads. An override here changes only this entry
        // point, because the other int overloads do not call it.
        return getString(doGetTypes(), key, locale, args);
    }

    /**
     * {@inheritDoc}
     *
     * @param types preferred resource types.
     * @param key int keys.
     * @return string that corresponds to the given int key.
     */
    public final String getString(String[] types, int key)
    {
        return getString(types, key, (Locale) null, null);
    }

    /**
     * {@inheritDoc}
     *
     * @param types preferred resource types.
     * @param key int key.
     * @param locale specific locale (may be null).
     * @return string that corresponds to the given locale, int key.
     */
    public final String getString(String[] types, int key, Locale locale)
    {
        return getString(types, key, locale, null);
    }

    /**
     * {@inheritDoc}
     *
     * @param types preferred resource types.
     * @param key int key.
     * @param args format arguments (for internalization providers).
     * @return string that corresponds to the given int key and arguments.
     */
    public final String getString(String[] types, int key, Object[] args)
    {
        return getString(types, key, (Locale) null, args);
    }

    /**
     * {@inheritDoc}
     *
     * @param types preferred resource types.
     * @param key int key.
     * @param locale specific locale (may be null).
     * @param args format arguments (for internalization providers).
     *
     * @return string that corresponds to the given locale, int key and
     * arguments.
     */
    public final String getString(String[] types, int key, Locale locale, Object[] args)
    {
        if (locale != null)
        {
            // Same shared-array handoff as the String-key variant. All single-locale paths in this
            // class share one lock.
            synchronized (singleLocale) {
                singleLocale[0] = locale;
                return getString(types, key, singleLocale, args);
            }
        }

        // The (Locale[]) cast selects the array overload; without it, the call would be ambiguous
        // with this method.
        return getString(types, key, (Locale[]) null, args);
    }

    /**
     * {@inheritDoc}
     *
     * @param types preferred resource types.
     * @param key int key.
     * @param locales array of specific locales (may be null).
     * @param args format arguments (for internalization providers).
     * @return string that corresponds to the given locale, int key, arguments,
     * or the decimal form of the key if nothing was found.
     */
    public final String getString(String[] types, int key, Locale[] locales, Object[] args)
    {
        // The String key is null here, so getObject must use intID. An int key of 0 reaches
        // getObject as intID 0, the value its contract describes as not used.
        String ret = (String) getObject(false, types, null, key,
                                        locales, args);
        // A missing int-keyed string falls back to its decimal text, so key 42 yields "42" rather
        // than null.
        return (ret != null ? ret : Integer.toString(key));
    }

    /**
     * {@inheritDoc}
     *
     * Uses the types from {@link #doGetTypes()}.
     *
     * @param key resource URL (fully qualified path to the resource).
     * @return URL whose actual type depends on the provider.
     */
    public final URL getURL(String key)
    {
        // A null locale skips the lock and passes a null array.
        return getURL(doGetTypes(), key, (Locale) null);
    }

    /**
     * {@inheritDoc}
     *
     * Uses the types from {@link #doGetTypes()}.
     *
     * @param key resource URL (fully qualified path to the resource).
     * @param locale specific locale (may be null).
     * @return URL whose actual type depends on the provider.
     */
    public final URL getURL(String key, Locale locale)
    {
        return getURL(doGetTypes(), key, locale);
    }

    /**
     * {@inheritDoc}
     *
     * @param types preferred resource types.
     * @param key resource URL (fully qualified path to the resource).
     * @return URL whose actual type depends on the provider.
     */
    public final URL getURL(String[] types, String key)
    {
        return getURL(types, key, (Locale) null);
    }

    /**
     * {@inheritDoc}
     *
     * @param types preferred resource types.
     * @param key resource URL (fully qualified path to the resource).
     * @param locale specific locale (may be null).
     *
     * @return URL whose actual type depends on the provider.
     */
    public final URL getURL(String[] types, String key, Locale locale)
    {
        if (locale != null)
        {
            // The shared array is guarded by the same lock as the string lookups, so URL and
            // string calls also serialise against each other.
            synchronized (singleLocale) {
                singleLocale[0] = locale;
                return getURL(types, key, singleLocale);
            }
        }

        return getURL(types, key, (Locale[]) null);
    }

    /**
     * {@inheritDoc}
     *
     * @param types preferred resource types.
     * @param key resource URL (fully qualified path to the resource).
     * @param locales specific locales (may be null).
     *
     * @return URL whose actual type depends on the provider.
     */
    public final URL getURL(String[] types, String key, Locale[] locales)
    {
        // URL lookups have no fallback, so a missing resource returns null. Format arguments never
        // apply to URLs.
        return (URL) getObject(true, types, key, 0, locales, null);
    }

    /**
     * {@inheritDoc}
     *
     * Uses the types from {@link #doGetTypes()}.
     *
     * @param key integer key.
     * @return URL whose actual type depends on the provider.
     */
    public final URL getURL(int key)
    {
        return getURL(doGetTypes(), key, (Locale) null);
    }

    /**
     * {@inheritDoc}
     *
     * Uses the types from {@link #doGetTypes()}.
     *
     * @param key integer key.
     * @param locale specific locale (may be null).
     * @return URL whose actual type depends on the provider.
     */
    public final URL getURL(int key, Locale locale)
    {
        return getURL(doGetTypes(), key, locale);
    }

    /**
     * {@inheritDoc}
     *
     * @param types preferred resource types.
     * @param key integer key.
     * @return URL whose actual type depends on the provider.
     */
    public final URL getURL(String[] types, int key)
    {
        return getURL(types, key, (Locale) null);
    }

    /**
     * {@inheritDoc}
     *
     * @param types preferred resource types.
     * @param key integer key.
     * @param locale specific locale (may be null).
     * @return URL whose actual type depends on the provider.
     */
    public final URL getURL(String[] types, int key, Locale locale)
    {
        if (locale != null)
        {
            synchronized (singleLocale) {
                singleLocale[0] = locale;
                return getURL(types, key, singleLocale);
            }
        }

        return getURL(types, key, (Locale[]) null);
    }

    /**
     * {@inheritDoc}
     *
     * @param types preferred resource types.
     * @param key integer key.
     * @param locales specific locales (may be null).
     * @return URL whose actual type depends on the provider.
     */
    public final URL getURL(String[] types, int key, Locale[] locales)
    {
        // Same null-on-miss rule as the String-key URL lookup, with the int carried in intID.
        return (URL) getObject(true, types, null, key, locales, null);
    }

    /**
     * {@inheritDoc}
     *
     * @return copy of the types returned by {@link #doGetTypes()}; null or
     * empty arrays are returned as they are.
     */
    public final String[] getTypes()
    {
        String[] ret = doGetTypes();
        // Null and empty arrays are returned uncopied, since an empty array holds nothing to
        // alter.
        if (ret != null && ret.length > 0)
        {
            // The clone stops callers from changing the provider's own array. Internal lookups
            // call doGetTypes directly and skip this copy.
            ret = ret.clone();
        }

        return ret;
    }

    /*************************************************************************
     * additional functionalities
     *************************************************************************/
    /**
     * Gets the resource types supported by the provider.
     *
     * @return array with resource types that are supported by the provider.
     */
    protected abstract String[] doGetTypes();

    /**
     * Looks up a resource. For documentation of the method arguments see one
     * of the implemented methods from {@link ResourceProvider} interface.
     *
     * @param isURL true if URL or false if a string is desired
     * @param types preferred resource types.
     * @param key resource URL or object's ID (may be null if intID is used).
     * @param intID integer id or 0 if not used. Key is used instead.
     * @param locales specific locales (may be null).
     * @param args format arguments (may be null).
     *
     * @return object
     */
    protected abstract Object getObject(boolean isURL,
                                        String[] types,
                                        String key,
                                        int intID,
                                        Locale[] locales,
                                        Object[] args);
}
