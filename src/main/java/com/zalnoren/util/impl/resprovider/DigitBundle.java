package com.zalnoren.util.impl.resprovider;

import com.zalnoren.util.hash.HashIntObjNS;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;

import org.osgi.framework.Bundle;

/**
 * The resource bundle that loads resources with integer keys from <i>.properties</i> files.
 * They are used for defining resources presented as integers.
 */
class DigitBundle extends ResourceBundle {

    /**
     * The skipped indices in the 1st .properties file of this resource bundle.
     */
    private IntVector skippedIndex = null;

    /**
     * The constructor of the class.
     */
    DigitBundle() {
        props = null;
        bundles = null;
        skippedIndex = null;
    }


    /**
     * Gets a resource value of a specific resource type. The properties file, 
     * which contains the value, is present by its key in the specified resource type.
     * @param isURL true if the resource value is URL and false otherwise, 
     * @param key a key of the properties file, which contains the resource value,
     * @param type the specified resource type,
     * @param language the specified language, 
     * @param country the specified country, 
     * @param toCheckSkippedIndex true if the <code>skippedIndex</code> is to be checked and false otherwise, 
     * @param args an array of objects that represents the specified arguments of the resource value, <code>null</code> means no arguments,
     * @param locale the locale of the lookup,
     * @param allLocale the preferred Locale instances,
     * @param nextLocaleIndex index of the next <code>allLocale</code> instance 
     * that is then verified if it manages the specified resource type,
     * @return the resource value.
     */
    public Object getValue(boolean isURL, int key, Type type, String language, String country, 
            boolean toCheckSkippedIndex, Object[] args, Locale locale, Locale[] allLocale, int nextLocaleIndex) {
        Object resValue = null;
        // first look in my own resource hashtable
        if (props != null) {
            HashIntObjNS h;
            // props and bundles are parallel vectors: entry i of props was loaded for the
            // requestor at entry i of bundles. Files are searched in load order and the first hit
            // wins.
            for (int i = 0; i < props.size(); ++i) {
                h = (HashIntObjNS)props.elementAt(i);
                resValue = h.get(key);
                if(resValue != null) {
                    if(isURL) {
                        // A URL value is resolved against the bundle that supplied the same file,
                        // never against another requestor.
                        return getURL((Bundle)bundles.elementAt(i), resValue);
                    }
                    return args != null ? format(bundles.elementAt(i), resValue, args, locale)
                            : resValue;
                }
            }
        }
        // if not found, look further
        if((toCheckSkippedIndex && skippedIndex != null)
                || (index < type.bundlesList.size())) {
            // The type is consulted only when skipped indices remain to be checked, or when
            // bundlesList holds entries beyond this bundle's index.
            resValue = type.getResource(skippedIndex, index, isURL,
                    key, language, country,
                    this, args, locale, allLocale, nextLocaleIndex);
        }
        if(resValue != null) {
            return resValue;
        }

        // The locale fallback works in steps. With a country, it first tries the next preferred
        // locale if one shares the language, otherwise it drops the country. With a language only,
        // it moves on to the next preferred locale, otherwise it drops the language. With neither,
        // the search ends with null. For example, "fr_CA" falls back to "fr" unless a later
        // preferred locale is French.
        if (country.length() > 0) {
            if(ResourceBundle.hasLanguageAllLocales(language, allLocale, nextLocaleIndex)) {					
                return type.getResource(isURL, key, 
                        allLocale[nextLocaleIndex],
                        args, allLocale, nextLocaleIndex + 1);
            }
            // Clearing the parameter only changes what is passed to getResourceParent below.
            country = "";
        } else if (language.length() > 0) {
            if (allLocale == null || nextLocaleIndex >= allLocale.length) {
                language = "";
            } else {
                return type.getResource(isURL, key, 
                        allLocale[nextLocaleIndex],
                        args, allLocale, nextLocaleIndex + 1);
            }
        } else {
            return null;
        }
        return type.getResourceParent(isURL, key, 
                language, country,
                args, locale, allLocale, nextLocaleIndex);
    }


    /**
     * Sets the skipped indices in the first .properties file registered in this resource bundle.
     * @param skippedIndex the skipped indices in the first .properties file 
     * registered in this resource bundle.
     */
    public void setSkippedIndex(IntVector skippedIndex) {
        this.skippedIndex = skippedIndex;
    }


    /**
     * Removes the specified index from the skipped indices in the first .properties file 
     * registered in this resource bundle.
     * @param indexForRemove the specified index that is being removed.
     */
    public void removeSkippedIndex(int indexForRemove) {
        // indexForRemove is a position in skippedIndex, not a skipped value. An emptied vector
        // becomes null, so getValue and remove treat it as having no skipped indices.
        skippedIndex.removeElementAt(indexForRemove);
        if(skippedIndex.size() == 0) {
            skippedIndex = null; 
        }
    }


    /**
     * Loads the resourses from the specified input stream to a <code>HashIntObjNS</code> instance.
     * @param requestor the bundle that requires the resource, which is available if is running,
     * @param in the specified <code>InputStream</code> instance,
     * @return the <code>HashIntObjNS</code> instance that contains the loaded from input stream resourses.
     * @throws IOException in case of I/O errors.
     */
    private final HashIntObjNS _load(Object requestor, InputStream in) throws IOException {
        // loadFile returns null for a file with no entries. Nothing is recorded then, which keeps
        // props and bundles aligned, and the null is passed back.
        HashIntObjNS h = IntProperties.loadFile(in);
        if (h != null) {
            if(props == null) {
                props = new Vector(1);
                bundles = new Vector(1);
            }
            props.addElement(h);
            bundles.addElement(requestor);
        }        
        return h;
    }


    /**
     * Gets a resource as URL or not URL from the specified input stream.
     * @param isURL true if the resource is URL and false otherwise,
     * @param requestor the bundle that wants the resource, which is available if is running,
     * @param in the specified <code>InputStream</code> instance,
     * @param key the key of the sought resource,
     * @return the URL or non-URL resource.
     * @throws IOException in case of I/O errors.
     */
    public Object load(boolean isURL, Object requestor, Object in, int key) throws IOException {
        // The stream is loaded and registered exactly once before the key is looked up. A file
        // with no entries gives null, and so does the key.
        HashIntObjNS h = _load(requestor, (InputStream)in);
        if (h == null) {
            return null;
        }
        return isURL ? ResourceBundle.getURL((Bundle)requestor, h.get(key)) : h.get(key);
    }


    /**
     * Loads the resourses from the specified input stream to a <code>HashIntObjNS</code> instance.
     * @param requestor the bundle that requires the resource, which is available if is running,
     * @param in the specified <code>InputStream</code> instance.
     * @throws IOException in case of I/O errors.
     */
    public void load(Object requestor, Object in) throws IOException {
        _load(requestor, (InputStream)in);
    }    


    /**
     * Removes information about the recently stopped bundle from this <i>.properties</i> file. 
     * @param bundle the recently stopped bundle, 
     * @param removedIndices the removed from this resource bundle indices because of the stopped bundle,
     * @return true if this resource bundle doesn't manage this resource type and false otherwise.
     */
    public boolean remove(Object bundle, IntVector removedIndices) {
        // With no removed indices nothing changes, but the result still reports whether any loaded
        // file remains.
        if (removedIndices.size() > 0) {
            super.remove(bundle);
                if(props != null) {
                    // This walks backwards so that removing element i does not shift entries still
                    // to be visited. props is cut at the same position to stay parallel to
                    // bundles.
                    for(int i = bundles.size(); i-- > 0; ) {
                        if(bundles.elementAt(i) == bundle) {
                            bundles.removeElementAt(i);
                            props.removeElementAt(i);
                        }
                    }
                }
            int shiftIndex = 0; 
            int indexForCompare = 0;
            boolean existSkippedIndex = skippedIndex != null;
            int iMax = removedIndices.size();
            // The loop stops at the first visited entry that is not below this bundle's index.
            // Each entry visited before that lowers index by 2, matching the two slots per
            // exporter in bundlesList. For example, index 6 with removed entries 2 and 4 visited
            // first becomes 2.
            for (int i = iMax; i-- > 0;) {
                int li = removedIndices.elementAt(i);
                if(index <= li) {
                    break;
                }
                shiftIndex += 2;
                if(existSkippedIndex) {
                    // indexForCompare is not reset between removed entries, so skippedIndex is
                    // scanned forward only once. A match is removed, and the scan stops at the
                    // first larger value.
                    for (; indexForCompare < skippedIndex.size(); indexForCompare++) {
                        int lj = skippedIndex.elementAt(indexForCompare);
                        if (lj == li) {
                            skippedIndex.removeElementAt(indexForCompare);
                            break;
                        } else if (lj > li) {
                            break;
                        }
                    }
                }
            }
            index -= shiftIndex;
        }
        // True once no loaded file remains for this bundle.
        return props == null || props.size() == 0;
    }    
}
