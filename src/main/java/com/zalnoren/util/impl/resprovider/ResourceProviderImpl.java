package com.zalnoren.util.impl.resprovider;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.resprovider.DefaultResourceProvider;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

/**
 *  Implements the specified Resource Provider defined in the OSGi Specification.
 */
class ResourceProviderImpl extends DefaultResourceProvider {
	
	/**
	 * The three missing* fields remember locales already reported, so each miss is reported once.
	 * setLocale clears them.
	 */
	protected long bid;
	
	protected Locale missingLocale;
	
	protected Vector missingLocales;
	
	protected Locale missingDefaultLocale;
	
	private String[] type;
	
	ResourceProviderImpl(String[] type, long bundleId) {
		this.type = type;
		this.bid = bundleId;
		missingLocale = null;
		missingLocales = null;
		missingDefaultLocale = null;
	}

	/**
	 * Reports that the bundle declares a Resource-Type manifest header and
	 * returns <code>null</code>.
	 * 
	 * @param type - a resource type that is supported by the bundle.
	 * @param resourceID - an identifier that identifies the resource for this type.
	 * @param locale - the locale of the resource.
	 * @param params - an array of <code>Object</code>s that are used for message substitution. If there are no substitution parameters, this parameter will be set to <code>null</code>.
	 * @return always <code>null</code>.
	 */
	public Object getResource(String type, String resourceID, Locale locale, Object[] params) {
		// A bundle with a Resource-Type header must use the typed lookups. This call only reports
		// and always returns null.
		if (!ResourceActivator.dontSendErrors) {
			ResourceActivator.sendError(NLS.fmt("[Resource Provider] There is "
					+ ResourceProviderFactory.RESOURCE_TYPE 
					+ " in the manifest header of bundle {0}", Long
					.toString(bid)), null);
		}
		return null;
	}
	
	/**
	 * Sets the locale in which a resource is to be retrieved. If no locale was 
	 * specified, the system's default locale will be used.
	 * 
	 * @param locale - the new locale.
	 */
	public final void setLocale(Locale locale) {
		// systemLocale is static, so this changes the fallback locale for every provider. The
		// report memory is reset so misses are reported again.
		ResourceActivator.systemLocale = locale;
		missingLocale = null;
		missingLocales = null;
		missingDefaultLocale = null;
	}
	
	/**
	 * Returns a resource (a string) from the specified type and ID using the 
	 * specified values as arguments for parameterized message substitution 
	 * using the <code>java.text.MessageFormat</code> class.
	 * 
	 * @param types - a list of resource types.
	 * @param resourceID - an identifier that identifies the resource for this list of types.
	 * @param locale - the locale that will be used to look the resource for.
	 * @param params - an array of <code>Object</code>s that will be used for message substitution. If there are no substitution parameters, this parameter will be set to <code>null</code>.
	 * @return the resource from this bundle with the specified type, ID, locale and parameters values.
	 */
	public final String getString(String[] types, String resourceID, Locale locale,
			Object[] params) 
	{
		// Uses the string ID (the int ID 0 is ignored) and a single locale. Types are checked
		// here.
		return (String)getObject(false, types, resourceID, 0, locale, params, true);
	}
	
	/**
	 * Adds a resource file for the specified type.
	 *  
	 * @param type the resource type
	 * @param file the resources file 
	 */
	public final void setResources(String type, String file) {
		// Same normalisation as the config parser: ".properties" removed, separators made
		// platform-native.
		if (file.endsWith(".properties")) {
			file = file.substring(0, file.length() - Type.EXT_PROPERTIES_LENGTH);
		}
		if (File.separatorChar == '\\') {
			file = file.replace('/', '\\');
		} else {
			file = file.replace('\\', '/');
		}
		// Registered without a bundle and without ID ranges.
		Resources.addResource(type, file, null, null, null);
	}
	
	/**
	 * Removes the specified resource type.
	 * 
	 * @param type the resource type.
	 */
	public final void removeResources(String type) {
		Resources.removeResources(type);
	}
	
	/* 
	 * Gets all the registered resource types.
	 */
	protected String[] doGetTypes() { 
		return type;
	}
	
	/* 
	 * Gets a resource from the specified types and ID using the specified 
	 * locales and the specified values as arguments for parameterized message 
	 * substitution using the <code>java.text.MessageFormat</code> class.
	 */
	protected Object getObject(boolean isURI, String[] types, String resourceIDstr, int resourceID, 
			Locale[] locale, Object[] params) 
	{
		// Types are checked once here, so the single-locale variant is called with false.
		checkResourceTypes(types);
		
		// A null or empty array falls back to the single-locale path: systemLocale, then the JVM
		// default.
		if (locale == null || locale.length == 0) {
			missingLocales = null;
			return getObject(isURI, types, resourceIDstr, resourceID, (Locale)null, params, false);
		}
		
		if (locale.length > 0) {
			// The first lookup uses locale[0] and also passes the whole array.
			Object result = (resourceIDstr == null) ? 
					Resources.getResource(types, isURI, resourceID, locale[0], params, locale) : 
					Resources.getResource(types, isURI, resourceIDstr, locale[0], params, locale);
			if (result != null) {
				return result;
			}
		}
		Locale defLocale = Locale.getDefault();
		
		missingLocale = null;
		missingLocales = (missingLocales == null) ? new Vector(locale.length) : missingLocales;
		boolean hasDefLocale = false;
		
		// Each requested locale that missed is reported once. The default locale is tracked
		// separately through missingDefaultLocale.
		for (int i = 0; i < locale.length; i++) {
			if (locale[i].equals(defLocale)) {
				hasDefLocale = true;
				
				if (!defLocale.equals(missingDefaultLocale)) {
					missingDefaultLocale = defLocale;
					
					if (!ResourceActivator.dontSendErrors) {
						ResourceActivator.sendError(3, defLocale, idString(resourceIDstr, resourceID), bid, types);
					}
				}
			} else {
				if (missingLocales.indexOf(locale[i]) == -1) {
					missingLocales.addElement(locale[i]);
					ResourceActivator.sendError(2, locale[i], idString(resourceIDstr, resourceID), bid, types);
				}
			}
		}
		
		// The JVM default locale is tried last, only when it was not among the requested ones.
		if (!hasDefLocale) {
			Object result = (resourceIDstr == null) ? 
					Resources.getResource(types, isURI, resourceID, defLocale, params, null) : 
					Resources.getResource(types, isURI, resourceIDstr, defLocale, params, null);
			if (result != null) {
				return result;
			}
			if (!defLocale.equals(missingDefaultLocale)) {
				missingDefaultLocale = defLocale;
				ResourceActivator.sendError(3, defLocale, idString(resourceIDstr, resourceID), bid, types);
			}
		}
		
		// On a miss, URI lookups give null and string lookups give the ID itself, e.g. int ID 42
		// gives "42".
		return isURI ? null : idString(resourceIDstr, resourceID);
	}
	
	
	private final Object getObject(boolean isURI, String[] types, String resourceIDstr, int resourceID, 
			Locale locale, Object[] params, boolean toCheckTypes) 
	{
		if (toCheckTypes) {
			checkResourceTypes(types);// already checked when called from the locale array variant
		}
		
		// Locale precedence: the argument, then systemLocale, then the JVM default.
		locale = (locale != null) ? locale : 
			(ResourceActivator.systemLocale == null) ? Locale.getDefault() : ResourceActivator.systemLocale;
			
		Object result = (resourceIDstr == null) ? 
				Resources.getResource(types, isURI, resourceID, locale, params, null) : 
				Resources.getResource(types, isURI, resourceIDstr, locale, params, null);
		if (result != null) {
			return result;
		}
		Locale defLocale = Locale.getDefault();
		// The second lookup is skipped when the locale already is the default.
		if (!locale.equals(defLocale)) {
			if (!locale.equals(missingLocale)) {
				missingLocale = locale;
				ResourceActivator.sendError(2, locale, idString(resourceIDstr, resourceID), bid, types);
			}
			result = (resourceIDstr == null) ? 
					Resources.getResource(types, isURI, resourceID, defLocale, params, null) : 
					Resources.getResource(types, isURI, resourceIDstr, defLocale, params, null);
			if (result != null) {
				return result;
			}
		}
		if (!defLocale.equals(missingDefaultLocale)) {
			missingDefaultLocale = defLocale;
			
			if (!ResourceActivator.dontSendErrors) {
				ResourceActivator.sendError(3, defLocale, idString(resourceIDstr, resourceID), bid, types);
			}
		}
		return isURI ? null : idString(resourceIDstr, resourceID);
	}
	
	/**
	 * The string ID wins; the int ID is used only when the string is null.
	 */
	private static final String idString(String resourceIDstr, int resourceID) {
		return (resourceIDstr != null) ? resourceIDstr : 
					Integer.toString(resourceID);
	}
	
	/**
	 * A null array throws NullPointerException. A null element throws IllegalArgumentException
	 * naming its index.
	 */
	private static final void checkResourceTypes(String[] resourceTypes) {
		if (resourceTypes == null) {
			throw new NullPointerException();
		}
		for (int i = 0; i < resourceTypes.length; i++) {
			if (resourceTypes[i] == null) {
				throw new IllegalArgumentException(NLS.fmt("The value with index {0} from the resource types array is null", Integer.toString(i)));
			}
		}
	}
}
