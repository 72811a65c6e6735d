package com.zalnoren.util.impl.resprovider;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import org.osgi.framework.Bundle;

/**
 * props and bundles are parallel vectors: props[i] was loaded from bundles[i].
 */
class StringBundle extends ResourceBundle {
    boolean fromService;
    
    /**
     * Both vectors are created together on the first load.
     */
    StringBundle() {
        props = null;
        bundles = null;
    }
    

/**
* Looks up the value in the loaded properties, then falls back to the
* remaining bundles and the parent locales.
*/
    public Object getValue(boolean isURL, String id, Type type, String language,
        String country, Object[] params, Locale locale, Locale[] allLocale,
        int nextLocaleIndex) {
        Object value = null;
        if (props != null) {
            // Loaded files are searched in load order, and the first one holding the id wins. URL
            // values resolve against the bundle that supplied the file; params trigger formatting.
            for (int i = 0; i < props.size(); i++) {
                value = ((UTFProperties) props.elementAt(i)).get(id);
                if (value != null) {
                    if (isURL) {
                        return getURL((Bundle)bundles.elementAt(i), value);
                    }
                    return params != null ? format(bundles.elementAt(i), value, params, locale) : value;
                }
            }
        }
        // index is the next position in type.bundlesList; those bundles are tried before falling
        // back to another locale.
        if (index < type.bundlesList.size()) {
            value = type.getResource(index, isURL, id, language, country, this,
                params, locale, allLocale, nextLocaleIndex);
        }
        if (value == null) {
            // Fallback order: with a country, try the next allLocale entry if
            // hasLanguageAllLocales agrees, otherwise drop the country; with only a language, try
            // the next allLocale entry, otherwise drop the language; with neither, give up. For
            // example, de_AT goes to de, then to the empty locale.
            if (country.length() > 0) {
                if (hasLanguageAllLocales(language, allLocale, nextLocaleIndex)) {
                    return type.getResource(isURL, id, allLocale[nextLocaleIndex],
                        params, allLocale, nextLocaleIndex + 1);
                }
                country = "";
            } else if (language.length() > 0) {
                if (allLocale != null && nextLocaleIndex < allLocale.length) {
                    return type.getResource(isURL, id, allLocale[nextLocaleIndex],
                        params, allLocale, nextLocaleIndex + 1);
                }
                language = "";
            } else {
                return null;
            }
            return type.getResourceParent(isURL, id, language, country, params,
                locale, allLocale, nextLocaleIndex);
        }
        return value;
    }
    
    private UTFProperties _load(Object bundle, Object in) throws IOException {
        UTFProperties props = new UTFProperties();
        props.load(in);
        if (this.props == null) {
            this.props = new Vector(1);
            bundles = new Vector(1);
        }
        this.props.addElement(props);
        bundles.addElement(bundle);
        return props;
    }

/**
* This function loads the resource file into the resource bundle.
* @param isURL is the resource an URL, or plain text.
* @param bundle the bundle that contains the properties file.
* @param in the input stream of the properties file.
* @param id the key in the properties file.
* @return the value of the key in the properties file
*/
    public Object load(boolean isURL, Object bundle, Object in, String id)
        throws IOException {
        return isURL ? getURL((Bundle) bundle, _load(bundle, in).get(id)) 
                     : _load(bundle, in).get(id);
    }
    
/**
* This function loads the resource file into the resource bundle.
* @param bundle the bundle that contains the properties file.
* @param in the input stream of the properties file.
*/
    public void load(Object bundle, Object in) throws IOException {
        _load(bundle, in);
    }
    
/**
* Removes the specified resource bundle properties from the properties list.
* @param bundle the resource bundle to be removed
* @param removedIndices the indices that will be removed
*/
    public boolean remove(Object bundle, IntVector removedIndices) {
        // Nothing changes when no indices are removed.
        if (removedIndices.size() > 0) { //something that will be removed
            super.remove(bundle);
            if (props != null) {
                int i = bundles.size();
                // Walks backwards so removing an element does not shift entries not yet visited;
                // every entry from that bundle is removed.
                while (i-- > 0) {
                    if (bundles.elementAt(i) == bundle) {
                        bundles.removeElementAt(i);
                        props.removeElementAt(i);
                    }
                }
            }
            int less = 0;
            for (int i = removedIndices.size(); 
                    i-- > 0 && index > removedIndices.elementAt(i); less += 2);
           index -= less;
        }
        // True when nothing stays loaded, including when nothing was ever loaded.
        return  props == null || props.size() == 0;
    } 
}
