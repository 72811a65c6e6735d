package com.zalnoren.util.impl.resprovider;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.resprovider.PropertiesLoader;
import com.zalnoren.util.xml.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
* The <code>Resources</code> class contains the resources.
*/
class Resources {
    /**
     * Manifest header naming the XML resource configuration file inside a bundle; also used to ask
     * fwAccess which bundles carry it.
     */
    public static final String RESOURCE_CONFIG_HEADER = "Resource-Config";
    /**
     * Maps a type name to its Type. Methods that change the tables take synchString before
     * synchInt, so the lock order is always the same.
     */
    static Hashtable types = new Hashtable(10);
    /**
     * Shared Type holding loaders of services that declare no usable resource_types; only the
     * string lookup asks it, and only after every named type returned null.
     */
    static Type services = null;
    /**
     * Maps a bundle id (Long) to the Vector of type names that bundle registered, so its resources
     * can be found again on removal.
     */
    static Hashtable bundles = new Hashtable(10);
    /**
     * String and integer lookups lock separately so they do not block each other; changes take
     * both locks so neither kind of lookup sees a half-updated table.
     */
    public static final Object synchInt = new Object();
    public static final Object synchString = new Object(); 
    
/**
* @param type The hierarchical resource types.
* @param isURL true if the resource is URL or false if not.
* @param resourceID The resource standard resource identifier.
* @param locale The requested locale.
* @param params Substitutions to be made in the resource text.
* @return The localized resource object.
*/
    public static Object getResource(String[] type, boolean isURL, String resourceID,
        Locale locale, Object[] params, Locale[] allLocale) {
        Object value = null;
        synchronized (synchString) {
            // Types are tried in the given order and the first non-null value wins; an empty array
            // goes straight to services.
            for (int i = 0; i < type.length; i++) {
                value = types.get(type[i]);
                if (value != null) {
                    // Remembered for isBidiLocale; the integer lookup never sets it.
                    curLocale = locale;
                    // Fallback through allLocale starts at index 1, the next locale after the
                    // requested one.
                    value = ((Type)value).getResource(isURL, resourceID, locale, params, allLocale, 1);
                    if (value != null) {
                        return value;
                    }
                }
            }
            if (services != null) {
                services.resetBundlesList(type);
                curLocale = locale;
                return services.getResource(isURL, resourceID, locale, params, allLocale, 1);
            }
        }
        return null;
    }
    
/**
* Looks up a resource by an integer identifier.
*/
    public static Object getResource(String[] type, boolean isURL, int resourceID,
        Locale locale, Object[] params, Locale[] allLocale) {
        Object value = null;
        // Integer identifiers are looked up in the named types only, never in services.
        synchronized (synchInt) {
            for (int i = 0; i < type.length; i++) {
                value = types.get(type[i]);
                if (value != null) {
                    value = ((Type)value).getResource(isURL, resourceID, locale, params, allLocale, 1);
                    if (value != null) {
                        return value;
                    }
                }
            }
        }
        return null;
    }
    
    private static Locale curLocale; 
    
/**
* @return True if the language of the current locale is one of the
* configured bidirectional languages, otherwise returns false.
*/
    public static boolean isBidiLocale() {
        // Before any string lookup has run there is no locale to test.
        if (curLocale == null) {
            return false;
        }
        // The "language" property must hold a String array; codes are compared with equals against
        // Locale.getLanguage(), so they must match its form exactly.
        String[] allLanguages = (String[])ResourceActivator.props.get("language");
        for (int i = 0; i < allLanguages.length; i++) {
            if (curLocale.getLanguage().equals(allLanguages[i])) {
                return true;
            }
        }
        return false;
    }
    

    
/**
* Removes resources from the service.
* @param ref The reference to the service whose resources will be removed.
* @param loader The loader object from which the resources will be removed.
* @param bc the Context for the methods that take a bundle param
*/
    public static void removeServiceResource(ServiceReference ref, Object loader, BundleContext bc) {
        // Read before locking; a missing or non-array resource_types means the loader was put in
        // services, which is the branch taken below.
        String[] provided = getProvidedTypes(ref);
        Vector removed = new Vector(1);
        synchronized (synchString) {
            synchronized (synchInt) {
                if (provided == null) {
                    // Once services reports it holds no loaders, it is dropped so the next untyped
                    // service starts a fresh Type.
                    if (services.removeServiceResource(loader)) {
                        services = null;
                    }
                    // No typed resources to remove; the service is still released below.
                    provided = new String[0];
                }
                for (int i = 0; i < provided.length; i++) {
                    Type type = (Type) types.get(provided[i]);
                    // Types that report themselves empty are collected and removed after the loop.
                    if (type.removeServiceResource(loader)) {
                        removed.addElement(provided[i]);
                    }
                }
                int i = removed.size();
                while (i-- > 0) {
                    types.remove(removed.elementAt(i));
                }
            }
        }
        // The service is released after both locks are let go.
        bc.ungetService(ref);
        loader = null;
	}
    
/**
* Loads Resource information for all bundles.
* @param bc the Context for the methods that take a bundle param
*/
    public static void processAllBundles(BundleContext bc) {
        Bundle[] bundles;
        // With fwAccess only bundles carrying the header are listed, and null means there are
        // none; without it every bundle is listed and processBundle0 skips those lacking the
        // header.
        if (ResourceActivator.fwAccess != null) {
            bundles = ResourceActivator.fwAccess.getBundles(RESOURCE_CONFIG_HEADER);
            if (bundles == null) {
                return;
            }
        }
        else {
            bundles = bc.getBundles();
        }
        for (int i = 0; i < bundles.length; i++) {
            // The header is not checked here: fwAccess has already filtered the list, and
            // otherwise the manifest lookup in processBundle0 returns when the header is absent.
            if (bundles[i].getState() != Bundle.UNINSTALLED) {
                processBundle(bundles[i], false);
            }
        }
    } 
    
	public static void processBundle(Bundle bundle, boolean toCheckHeader) {
		try {
			// Runs processBundle0 through ResourceActivator.security; any exception is dropped so
			// one failing bundle does not stop processAllBundles.
			ResourceActivator.security.execute (
				ResourceProviderSecurityUtil.PROCESS_BUNDLE,
				new Boolean (toCheckHeader),
				bundle
			);
		} catch (Exception exc) {}
	}
    
/**
* Loads Resource information from a bundle.
* @param bundle The bundle to process for Resource initialization.
* @param toCheckHeader Determines whether for the given bundle need check for 
*                      a Resource-Config manifest header.
*/
    public static void processBundle0(Bundle bundle, boolean toCheckHeader) {
        // The fwAccess header test is only a shortcut; without fwAccess the manifest lookup below
        // decides.
        if (toCheckHeader && ResourceActivator.fwAccess != null && 
            !ResourceActivator.fwAccess.hasHeader(bundle, RESOURCE_CONFIG_HEADER)) {
            return;
        }
        // An empty locale string gives the raw, unlocalized header values.
        Dictionary manifest = bundle.getHeaders("");
        String xml = (String)manifest.get(RESOURCE_CONFIG_HEADER);
        if (xml != null) {
            // Whitespace around the path in the header would otherwise break the lookup.
            xml = xml.trim();
            InputStream is = null;
            try {
                try {
                    if (ResourceActivator.fwAccess != null) {
                        is = ResourceActivator.fwAccess.getResource(bundle, xml);
                    } else {
                        URL resource = bundle.getResource(xml);
                        is = (resource != null) ? resource.openStream() : null;
                    }
                }
                catch (IOException ignore) {}
                
                // A missing file, or an IOException while opening it, only produces a warning.
                if (is == null) {
                    if (!ResourceActivator.dontSendWarnings) {
                        ResourceActivator.sendWarning(
                            NLS.fmt("[Resource Provider] The Resource-Config file {0} is not found in bundle {1}",
                                xml, bundle), null);
                    }
                    return;
                }
                // Parse failures are reported by the catch below, and the stream is closed in
                // finally either way.
                XMLParser.parseXML(is, new ResourceConfigParser(bundle), -1);
                if (ResourceActivator.getDebug()) {
                    ResourceActivator.sendDebug(
                        NLS.fmt("[Resource Provider] Finished parsing the Resource-Config file {0} from bundle {1}. The current resource table is {2}",
                            xml, bundle, types), null);
                }
            }
            catch (Exception e) {
			    if (!ResourceActivator.dontSendErrors) {
                	ResourceActivator.sendError(
                    	NLS.fmt("[Resource Provider] The Resource-Config file {0} can not be parsed", xml), e);
				}
            } finally {
                 if (is != null) {
                     try {
                         is.close();
                     } catch (IOException ioe) {/*can be ignored*/}
                 }
            }
        }
    }
    
	public static PropertiesLoader processService(ServiceReference ref, BundleContext bc) {
		try {
			return (PropertiesLoader)ResourceActivator.security.execute (
				ResourceProviderSecurityUtil.PROCESS_SERVICE,
				ref,
				bc
			);
		} catch (Exception exc) {
			// Any failure gives null, which callers see as no loader.
			return null;
		}
	}
    
/**
* Loads Resource information from a service. 
* @param ref The service reference to the service object that provides the resources. 
* @param bc the Context for the methods that take a bundle param
*/
	public static PropertiesLoader processService0(ServiceReference ref, BundleContext bc) {
		// getService returns null if the service is gone; then nothing is registered.
		PropertiesLoader loader = (PropertiesLoader)bc.getService(ref);
		if (loader != null) {
			Resources.addServiceResource (Resources.getProvidedTypes(ref), loader);
		}
		return loader;
    }

    private static String[] getProvidedTypes(ServiceReference reference) {
        try {
            return (String[]) reference.getProperty("resource_types");
        } catch (ClassCastException cce) {//the service returns only one type and not an array
            return null;
        }
    }

/**
* This function initializes the resource table with bundle info.
* @param typeName Resources type under which will be searched.
* @param file the base name of a properties file.
* @param bundle Manifest header values bundle.
* @param min Array of indices that contains the minimal version of the bundle.
* @param max Array of indices that contains the maximal apllicable version of the bundle.
*/
    public static void addResource(String typeName, String file, 
        Bundle bundle, int[] min, int[] max) {
        synchronized (synchString) {
            synchronized (synchInt) {
                Type type = (Type)types.get(typeName);
                // With a null bundle a new Type replaces any existing one under this name.
                if (type == null || bundle == null) {
                    type = new Type();
                    types.put(typeName, type);
                }
                type.addResource(file, bundle, min, max);
                if (bundle != null) {
                    Long bid = new Long(bundle.getBundleId());
                    Vector tNames = (Vector) bundles.get(bid);
                    if (tNames == null) {
                        tNames = new Vector(2);
                        bundles.put(bid, tNames);
                    }
                    // A bundle adding several files to one type records the type name once.
                    if (!tNames.contains(typeName)) {
                        tNames.addElement(typeName);
                    }
                }
            }
        }
        // Logging is done after both locks are released.
        if (ResourceActivator.sendInofs) {
            ResourceActivator.sendInfo(NLS.fmt("[Resource Provider] Added resource: {0}",
                Type.toString(new StringBuffer(40), bundle, file, min, max)));
        }
    }

/**
* This function initializes the resource table with service info. 
* @param provided an array of resource types provided by the service 
* @param loader the resource loader for the service
*/
    public static void addServiceResource(String[] provided, PropertiesLoader loader) {
        synchronized (synchString) {
            synchronized (synchInt) {
                if (provided == null) {
                    // The shared untyped Type is created on the first service without
                    // resource_types.
                    if (services == null) {
                        services = new Type();
                        services.step = 1;
                    }
                    services.addServiceResource(null, loader);
                    return;
                }
                for (int i = 0; i < provided.length; i++) {
                    Type type = (Type)types.get(provided[i]);
                    // Types are created on demand; a loader providing several types is added to
                    // each.
                    if (type == null) {
                        type = new Type();
                        types.put(provided[i], type);
                    }
                    type.addServiceResource(provided[i], loader);
                }
            }
        }
        if (ResourceActivator.sendInofs) {
            ResourceActivator.sendInfo("[Resource Provider] Added resource from service");
        }
    }

/**
* Removes resources from the resources table.
* @param bundle The object from which the resources will be removed.
*/
    public static void removeResources(Object bundle) {
    	Vector removed = new Vector(2);
    	boolean toRemove = false;
        synchronized (synchString) {
            synchronized (synchInt) {
                Enumeration keys = types.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    Type type = (Type)types.get(key);
                    if (bundle instanceof Bundle) {
                        Bundle b = (Bundle) bundle;
                        // A bundle with no entry in bundles registered nothing, and the method
                        // returns here.
                        if (bundles.get(new Long(b.getBundleId())) == null) {
                            return;
                        }
                    	toRemove = type.removeResource(b);
                    }
                    else {
                    	// Any argument that is not a Bundle is treated as a service loader.
                    	toRemove = type.removeServiceResource(bundle);
                    }
                    if (toRemove) {
                        removed.addElement(key);
                    }
                }
                // Keys are removed only after the enumeration ends, so the Hashtable is not
                // changed while its keys are enumerated.
                int i = removed.size();
                while (i-- > 0) {
                    types.remove(removed.elementAt(i));
                }
                if (bundle instanceof Bundle) {
                    Long bid = new Long(((Bundle) bundle).getBundleId());
                    // Dropping the id makes later calls for this bundle return early.
                    bundles.remove(bid);
                }
            }
        }
        if (removed.size() > 0) {
            if (ResourceActivator.sendInofs) {
                ResourceActivator.sendInfo((bundle instanceof Bundle) ?
                NLS.fmt("[Resource Provider] The resources are removed for bundle {0}", bundle)
                : NLS.fmt("[Resource Provider] The resources are removed for service {0}", bundle.getClass().getName()));
            }
            if (ResourceActivator.getDebug()) {
                ResourceActivator.sendDebug(NLS.fmt("[Resource Provider] The current resource table is {0}", types), null);
            }
        }
    }

/**
* Removes all resources of the given type.
*/
    public static void removeResources(String typeName) {
        // Drops the whole type, whichever bundles or services supplied it.
        types.remove(typeName);
        if (ResourceActivator.sendInofs) {
            ResourceActivator.sendInfo(
                NLS.fmt("[Resource Provider] The resources are removed for type {0}", typeName));
        }
        if (ResourceActivator.getDebug()) {
            ResourceActivator.sendDebug(
                NLS.fmt("[Resource Provider] The current resource table is {0}", types), null);
        }
    }
    
    public static void close() {
        synchronized (synchString) {
            synchronized (synchInt) {
                // Clears the untyped services and the bundle index too.
                types.clear();
                services = null;
                bundles.clear();
            }
        }
    }
}
