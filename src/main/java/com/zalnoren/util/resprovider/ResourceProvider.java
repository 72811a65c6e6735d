package com.zalnoren.util.resprovider;

import java.net.URL;
import java.util.Locale;

/**
 * Resource provider for text resources (strings) and URL resources, looked
 * up by string or integer keys with optional locales and format arguments.
 */
public interface ResourceProvider
{

    /**
     * Returns resource with given arguments.
     *
     * @param isURL true if URL or false if a string resource is desired.
     * @param key resource URL or string ID.
     * @param locale specific locale (may be null).
     * @param args arguments for resource creation (may be null).
     *
     * @return resulting object.
     */
    public Object getResource(boolean isURL, String key, Locale locale, Object[] args);

    /**
     * Returns resource with given arguments.
     *
     * @param types resource type.
     * @param key resource URL or object's ID.
     * @param locale specific locale (may be null).
     * @param args arguments for resource creation (may be null).
     *
     * @return resulting object.
     */
    public Object getResource(String types, String key, Locale locale, Object[] args);

    /**
     * Returns the text resource associated with the specified key.
     *
     * @param key text resource name.
     * @return string associated with the specified key.
     */
    public String getString(String key);

    /**
     * Returns the text resource associated with the specified key.
     *
     * @param key text resource name.
     * @param locale specific locale.
     *
     * @return string associated with the specified key and locale.
     */
    public String getString(String key, Locale locale);

    /**
     * Returns string with given arguments.
     *
     * @param key text resource name.
     * @param args arguments for text resource creation (may be null).
     *
     * @return string associated with the specified parameters.
     */
    public String getString(String key, Object[] args);

    /**
     * Returns text resource with given arguments.
     *
     * @param key text resource name.
     * @param locale specific locale (may be null).
     * @param args arguments for text resource creation (may be null).
     *
     * @return string associated with the specified parameters.
     */
    public String getString(String key, Locale locale, Object[] args);

    /**
     * Returns text resource with given arguments.
     *
     * @param types preferred resource types.
     * @param key text resource name.
     *
     * @return string associated with the specified key.
     */
    public String getString(String[] types, String key);

    /**
     * Returns text resource with given arguments.
     *
     * @param types preferred resource types.
     * @param key text resource name.
     * @param locale specific locale (may be null).
     *
     * @return string associated with the specified parameters.
     */
    public String getString(String[] types, String key, Locale locale);

    /**
     * Returns text resource with given arguments.
     *
     * @param types preferred resource types.
     * @param key text resource name.
     * @param args arguments for text resource creation (may be null).
     * @return string text resource associated with the specified parameters.
     */
    public String getString(String[] types, String key, Object[] args);

    /**
     * Returns string with given arguments.
     *
     * @param types preferred resource types.
     * @param key text resource name.
     * @param locale specific locale (may be null).
     * @param args arguments for text resource creation (may be null).
     *
     * @return string associated with the specified parameters.
     */
    public String getString(String[] types, String key, Locale locale, Object[] args);

    /**
     * Returns string with given arguments.
     *
     * @param types preferred resource types.
     * @param key text resource name.
     * @param locales preferred locales in the provided order (or null).
     * @param args arguments for text resource creation (may be null).
     *
     * @return string associated with the specified parameters.
     */
    public String getString(String[] types, String key, Locale[] locales, Object[] args);

    /**
     * Returns text resource with given integer key.
     *
     * @param key text resource integer key.
     *
     * @return string text resource associated with the specified integer key.
     */
    public String getString(int key);

    /**
     * Returns text resource with given integer key.
     *
     * @param key text resource integer key.
     * @param locale specific locale (may be null).
     *
     * @return string associated with the specified key and locale.
     */
    public String getString(int key, Locale locale);

    /**
     * Returns text resource associated with given integer key and arguments.
     *
     * @param key text resource integer key.
     * @param args parameters for text resource creation (may be null).
     * @return string associated with the specified key and parameters.
     */
    public String getString(int key, Object[] args);

    /**
     * Returns text resource associated with given integer key and arguments.
     *
     * @param key text resource integer key.
     * @param locale specific locale (may be null).
     * @param args parameters for text resource creation (may be null).
     *
     * @return string associated with the specified key and parameters.
     */
    public String getString(int key, Locale locale, Object[] args);

    /**
     * Returns text resource associated with given integer key.
     *
     * @param types preferred resource types.
     * @param key text resource integer key.
     *
     * @return string associated with the specified integer id.
     */
    public String getString(String[] types, int key);

    /**
     * Returns text resource associated with given integer key and locale.
     *
     * @param types preferred resource types.
     * @param key text resource integer key.
     * @param locale specific locale (may be null).
     *
     * @return string associated with the specified parameters.
     */
    public String getString(String[] types, int key, Locale locale);

    /**
     * Returns text resource associated with given integer key and arguments.
     *
     * @param types preferred resource types.
     * @param key text resource integer key.
     * @param args parameters for text resource creation (may be null).
     *
     * @return string associated with the specified parameters.
     */
    public String getString(String[] types, int key, Object[] args);

    /**
     * Returns text resource associated with given integer key and arguments.
     *
     * @param types preferred resource types.
     * @param key text resource integer key.
     * @param locale specific locale (may be null).
     * @param args parameters for text resource creation (may be null).
     *
     * @return string associated with the specified parameters.
     */
    public String getString(String[] types, int key, Locale locale, Object[] args);

    /**
     * Returns text resource associated with given integer key and arguments.
     *
     * @param types preferred resource types.
     * @param key text resource integer key.
     * @param locale specific locales (may be null).
     * @param args parameters for text resource creation (may be null).
     *
     * @return string associated with the specified parameters.
     */
    public String getString(String[] types, int key, Locale[] locale, Object[] args);

    /**
     * Returns URL resource associated with given key.
     *
     * @param key URL resource name.
     * @return URL resource associated with the specified key.
     */
    public URL getURL(String key);

    /**
     * Returns URL resource associated with given key and locale.
     *
     * @param key URL resource name.
     * @param locale specific locale (may be null).
     * @return URL resource associated with the specified key and locale.
     */
    public URL getURL(String key, Locale locale);

    /**
     * Returns URL resource associated with given URL resource name.
     *
     * @param types preferred resource types.
     * @param key URL resource name.
     * @return URL resource associated with the specified URL resource name.
     */
    public URL getURL(String[] types, String key);

    /**
     * Returns URL resource associated with given URL resource name.
     *
     * @param types preferred resource types.
     * @param key URL resource name.
     * @param locale specific locale (may be null).
     * @return URL resource associated with the specified parameters.
     */
    public URL getURL(String[] types, String key, Locale locale);

    /**
     * Returns URL resource associated with the given key and locales.
     *
     * @param types preferred resource types.
     * @param key URL resource name.
     * @param locales preferred locales in the provided order (or null).
     * @return URL resource associated with the specified key and locale.
     */
    public URL getURL(String[] types, String key, Locale[] locales);

    /**
     * Returns URL resource associated with a resource index.
     *
     * @param key integer id.
     * @return URL resource associated with the specified key.
     */
    public URL getURL(int key);

    /**
     * Returns URL resource associated with given key and locale.
     *
     * @param key int key.
     * @param locale specific locale (may be null).
     * @return URL resource associated with the specified key and locale.
     */
    public URL getURL(int key, Locale locale);

    /**
     * Returns URL resource associated with given integer id.
     *
     * @param types preferred resource types.
     * @param key integer id.
     * @return URL resource associated with the specified key.
     */
    public URL getURL(String[] types, int key);

    /**
     * Returns URL resource associated with given integer id and locale.
     *
     * @param types preferred resource types.
     * @param key integer id.
     * @param locale specific locale (may be null).
     * @return URL resource associated with the specified parameters.
     */
    public URL getURL(String[] types, int key, Locale locale);

    /**
     * Returns URL resource associated with a resource id and the given set of
     * locales.
     *
     * @param types preferred resource types.
     * @param key integer id.
     * @param locales specific locales (may be null).
     * @return URL resource associated with the specified key and set of
     * locales.
     */
    public URL getURL(String[] types, int key, Locale[] locales);

    /**
     * Sets the default locale of the provider.
     *
     * @param locale default locale.
     */
    public void setLocale(Locale locale);

    /**
     * Sets resources under the specified key.
     *
     * @param key string key for resources.
     * @param object resources value.
     * @see #removeResources(String)
     */
    public void setResources(String key, String object);

    /**
     * Deletes resources associated with a specified key.
     *
     * @param key string key for resources removing.
     * @see #setResources(String,String)
     */
    public void removeResources(String key);

    /**
     * Returns the resource types supported by the provider.
     *
     * @return resource types that are supported by the provider.
     */
    public String[] getTypes();
}
