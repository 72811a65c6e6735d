package com.zalnoren.util.impl.resprovider;

import com.zalnoren.util.propertiesfile.NLS;

import java.util.Locale;

/**
 * Resource provider for bundles without a Resource-Type manifest header.
 */
class ResourceProviderImplD extends ResourceProviderImpl {

	/**
	 * Makes the missing-header message go out once per provider instance.
	 */
	private boolean toReportMissingHeader = true;

	private static final String[] EMPTY_ARRAY = new String[] {};

	ResourceProviderImplD(long bundleId) {
		super(EMPTY_ARRAY, bundleId);
	}

	/**
	 * Returns the resource for the specified type and ID using the specified
	 * string array {@link Object}s as arguments for parameterized message
	 * substitution using the <code>java.text.MessageFormat</code> class.
	 * 
	 * @param type -
	 *            a resource type that is supported by the bundle.
	 * @param resourceID -
	 *            an identifier that identifies the resource for this type.
	 * @param locale -
	 *            the locale of the resource; if <code>null</code>, the
	 *            current locale is used.
	 * @param params -
	 *            an array of <code>Object</code>s that are used for message
	 *            substitution. If there are no substitution parameters, this
	 *            parameter will be set to <code>null</code>.
	 * @return the resource from this bundle with the specified type, ID, locale
	 *         and parameters values.
	 */
	public Object getResource(String type, String resourceID, Locale locale,
			Object[] params)
	{
		// A null type gives null, not the resource ID.
		if (type == null) {
			return null;
		}
		if (locale == null) {
			locale = (ResourceActivator.systemLocale != null) ? ResourceActivator.systemLocale
					: Locale.getDefault();
		}
		// A "url:" type prefix selects a URL lookup instead of a string lookup.
		boolean isURL = type.startsWith("url:");
		String[] types = { type };
		Object result = Resources.getResource(types, isURL, resourceID, locale,
				params, null);
		if (result != null) {
			return result;
		}
		Locale defLocale = Locale.getDefault();
		if (locale != null && !locale.equals(defLocale)) {
			if (!locale.equals(missingLocale)) {
				missingLocale = locale;
				
				if (!ResourceActivator.dontSendErrors) {
					ResourceActivator.sendError(2,
							locale, resourceID, bid, types);
				}
			}
			result = Resources.getResource(types, isURL, resourceID, defLocale,
					params, null);
			if (result != null) {
				return result;
			}
		}
		if (!defLocale.equals(missingDefaultLocale)) {
			missingDefaultLocale = defLocale;
			
			if (!ResourceActivator.dontSendErrors) {
				ResourceActivator.sendError(3, defLocale,
						resourceID, bid, types);
			}
		}
		// On a miss, the ID is returned unchanged as the fallback text.
		return resourceID;
	}

	/**
	 * Reports the missing Resource-Type manifest header and returns the
	 * resource ID as a string.
	 * 
	 * @param resourceID -
	 *            an identifier that identifies the resource.
	 * @param locale -
	 *            the locale of the resource.
	 * @param params -
	 *            an array of <code>Object</code>s for message substitution.
	 * @return the resource ID as a string.
	 */
	public final String getString(int resourceID, Locale locale, Object[] params) {
		// Called only to report the missing header; the types it returns are not used.
		doGetTypes();
		return Integer.toString(resourceID);
	}

	/*
	 * Returns all the registered resource types.
	 */
	protected String[] doGetTypes() {
		if (toReportMissingHeader) {
			if (!ResourceActivator.dontSendErrors) {
				ResourceActivator.sendError(NLS
						.fmt("[Resource Provider] There isn't "
								+ ResourceProviderFactory.RESOURCE_TYPE 
								+ " in the manifest header of bundle {0}",
								Long.toString(bid)), null);
			}
			// Cleared even when errors are suppressed, so the message is never sent later.
			toReportMissingHeader = false;
		}
		return EMPTY_ARRAY;
	}
}
