package com.zalnoren.util.impl.resprovider;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.osgi.framework.Bundle;

/**
 * This class provides the methods to manage a resource bundle.
 * This is internal class to be used by <code>Resources</code>
 * class only.
 */

abstract class ResourceBundle {

    /**
     * Defines index variable of type integer.
     */
	protected int index;

     /**
     * Cache of the message formats per bundle.
     */
    private Hashtable formater = null;

     /**
     * Indicates the null resource.
     */
    protected static Object nullBundle = new Object();
   
    /**
     * Defines array of type <code>Vector</code>.
     */
    protected Vector props;
    
    /**
     * Defines array of type <code>Vector</code>.
     */
    protected Vector bundles;
    

    /**
     * Sets the index for this bundle.
     *
     * @param n the bundle index
     */

    public void setIndex(int n) {
        index = n;
    }

    /**
     * Abstract method for loading resources.
     *
     * @param requestor the bundle that request the resource.
     * @param in the stream from which the resources are beeing read.
     * @throws IOException if an exception occurs
     */
    public abstract void load(Object requestor, Object in) throws IOException;

    /**
     * Returns URL for the defined key,
     * @param key the key to obtain the URL
     */
    protected static Object getURL(Bundle bnd, Object key) {
        // Any exception from the lookup yields null instead of propagating to the caller.
        try {
            return ResourceActivator.security.execute(ResourceProviderSecurityUtil.GET_URL, key, bnd);
        } catch (Exception e) {
        }
        return null;

    }
    /**
     * Returns URL for the defined key,
     * @param key the key to obtain the URL
     */
    protected static Object getURL0(Bundle bnd, Object key) {
    	// The key must be a String, naming a resource path inside bnd.
    	return bnd.getResource((String)key);
    }

   /**
    * Remove the resourses from the bundle and removes the top index if any bundles used it.
	* @param bundle the bundle which is being removed
	* @param indices the indices for this bundle type
    * @return true if the bundle type should be removed. This will be done
    * when no resources are read again for this bundle type.
    */
    public abstract boolean remove(Object bundle, IntVector indices);


    /**
     * Formats the given value using the given arguments.
     *
     * @param msg the resource value
     * @param args the arguments for the resource value
     * @return a formated value
     */
    protected String format(Object bundle, Object msg, Object[] args, Locale locale) {
    	try {
            Hashtable locFormat = null;
	        MessageFormat formatter = null;
            
            // The cache has two levels: bundle, then message text, then MessageFormat. A null
            // bundle is stored under nullBundle because Hashtable rejects null keys. The outer
            // table is created on first use.
            if(formater != null) {
                locFormat = (Hashtable)formater.get(bundle == null ? nullBundle : bundle);
                if(locFormat != null) {
                    formatter = (MessageFormat)locFormat.get(msg);
                }
            } else {
            	formater = new Hashtable(3);
            }
            if(locFormat == null) {
	            locFormat = new Hashtable(5);
	            formater.put(bundle == null ? nullBundle : bundle, locFormat);
            }
	        if (formatter == null) {
	        	try {
		            // An unparseable pattern is returned as raw text and is not cached, so every
		            // call parses it and warns again.
		            formatter = new MessageFormat((String)msg);
	        	} catch (IllegalArgumentException iae) {
	                if (!ResourceActivator.dontSendWarnings) 
	                	ResourceActivator.sendWarning(com.zalnoren.util.propertiesfile.NLS.fmt(
	                			"[Resource Provider] The resource string can not be parsed: {0}", msg), 
	                			iae);
	        		return (String)msg;
	        	} catch (Exception e) {
	                if (!ResourceActivator.dontSendWarnings) 
	                	ResourceActivator.sendWarning(com.zalnoren.util.propertiesfile.NLS.fmt(
	                			"[Resource Provider] The resource string can not be parsed: {0}", msg), 
	                			e);
	        		return (String)msg;
	        	}
	            locFormat.put(msg, formatter);
	        }
	        // The cached formatter is shared, so its locale is set again when a call asks for
	        // another one, and the pattern applied again so that its subformats take that locale.
	        if (!locale.equals(formatter.getLocale())) {
	            formatter.setLocale(locale);
	            formatter.applyPattern((String)msg);
	        }
	
	        return formatter.format(args);
    	} catch (IllegalArgumentException iae) {
    		ResourceActivator.sendWarning(com.zalnoren.util.propertiesfile.NLS.fmt("[Resource Provider] The given arguments can not be formatted: {0} ",
    				toString(args)), iae);
    	} catch (Throwable t) {
    		if(!ResourceActivator.dontSendErrors) {
    			ResourceActivator.sendError("[Resource Provider] Unexpected exception is thrown", t);
    		}
    	}
		// Every failure falls back to the unformatted message.
		return (String)msg;
    }
    

   /**
    * Converts the give array in <code>String</code>.
	* @param array the given array
    * @return the array, converted in <code>String</code>.
    */
	static final String toString(Object[] array) {
		// A null array yields the text "null".
		if(array == null) {
			return String.valueOf(array);
		}
		StringBuffer sb = new StringBuffer(100);
		for(int i = 0; i < array.length; i++) {
			sb.append(array[i]);
			if(i < array.length - 1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

    /**
     * Removes the resourses by this bundle from {@link #formater}.
	* @param bundle the bundle which is being removed
    */
    protected void remove(Object bundle) {
        if(formater != null) {
            formater.remove(bundle);
        }
    }

    /**
     * Checks if the given language  is in the defined allLocale array.
     *
     * @param language the defined language
     * @param allLocale the array of locales
     * @param nextLocaleIndex index of the next locale in "allLocale" array
     */

    protected static boolean hasLanguageAllLocales(
    		String language, Locale[] allLocale, int nextLocaleIndex) {
		// The search starts at nextLocaleIndex and compares languages exactly. A null array yields
		// false.
		for(; allLocale != null && nextLocaleIndex < allLocale.length; nextLocaleIndex++) {
			if(allLocale[nextLocaleIndex].getLanguage().equals(language)) {
				return true;
			}
		}
		return false;
    }
}
