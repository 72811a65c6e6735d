package com.zalnoren.util.impl.resprovider;

import java.util.Dictionary;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Gives each requesting bundle its own provider, chosen by that bundle's Resource-Type manifest
 * header.
 */
class ResourceProviderFactory implements ServiceFactory {
	/**
	 * The only resource property where should be the list with the resource
	 * types, supported by the bundle.
	 */
	public final static String RESOURCE_TYPE = "Resource-Type";
	
	/**
	 * Returns the service object for the bundle.
	 * 
	 * @param bundle
	 *            - The bundle using the service.
	 * @param registration
	 *            - The ServiceRegistration object for the service.
	 * @return A service object as described in the ServiceFactory.
	 */
	public Object getService(Bundle bundle, ServiceRegistration registration) {
		Dictionary manifest = bundle.getHeaders("");
		if (manifest != null) {
				String types = (String)manifest.get(RESOURCE_TYPE);
				if (types != null) {
					types = types.trim();
					Vector typeList = new Vector(3);
					int length = types.length();
					int tokenStart = 0;
					int tokenLength = 0;
					int trailingBlanks = 0;
					// Splits the header at commas. Empty entries are skipped, so "a,,b" yields
					// {"a", "b"}.
					for(int i = 0; i < length; i++) {
						char ch = types.charAt(i);
						if (ch == ',') {
							tokenLength -= trailingBlanks;
							if (tokenLength > 0) {
								typeList.addElement(types.substring(tokenStart, 
										tokenStart + tokenLength));
							}
							trailingBlanks = 0;
							tokenLength = 0;
						} else if (ch > ' ') {
							if (tokenLength == 0) {
								tokenStart = i;
								trailingBlanks = 0;
							} else if (trailingBlanks > 0) {
								tokenLength += trailingBlanks;
								trailingBlanks = 0;
							}
							++tokenLength;
						} else {
							++trailingBlanks;
						}
					}
					tokenLength -= trailingBlanks;
					if (tokenLength > 0) {
						typeList.addElement(types.substring(tokenStart, 
								tokenStart + tokenLength));
					}
					// A header that is present always yields a typed provider, even if no names
					// were found.
					String[] type = new String[typeList.size()];
					typeList.copyInto(type);
					return new ResourceProviderImpl(type, bundle.getBundleId());
				}
		}
		// Reached when the bundle has no headers or no Resource-Type header.
		return new ResourceProviderImplD(bundle.getBundleId());
	}
	
	/**
	 * Releases the service object for a bundle.
	 * 
	 * @param bundle
	 *            - The bundle releasing the service.
	 * @param registration
	 *            - The ServiceRegistration object for the service.
	 * @param service
	 *            - The service object returned by a previous call to the
	 *            getService method.
	 */
	public void ungetService(Bundle bundle, ServiceRegistration registration,
			Object service) {}
}
