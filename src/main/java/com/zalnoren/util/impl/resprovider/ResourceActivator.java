package com.zalnoren.util.impl.resprovider;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.resprovider.PropertiesLoader;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;
import java.util.WeakHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Resource provider service bundle activator.
 *
 */
public class ResourceActivator implements BundleActivator, SynchronousBundleListener, ManagedService, ServiceTrackerCustomizer {

    /**
    * Keeps the system locale.
    */
    public static Locale systemLocale = null;
           

    /**
    * Holds the log.
    */
    private static Log log;

    /**
     * Determines if to print information send with {@link #sendInfo(String)}
     */
    static boolean sendInofs = false;

    /**
     * Determines if to print error messages send with {@link #sendError(String, Throwable)}
     */
    static boolean dontSendErrors = false;

    /**
     * Determines if to print warning messages send with {@link #sendWarning(String, Throwable)}
     */
    static boolean dontSendWarnings = false;
    /**
     * Specifies whether cache strings
     */
    static boolean cacheStrings = false;
    /**
     * Specifies whether intern strings
     */
    static boolean internStrings = false;
    /**
     * Keeps the cache string
     */
    static WeakHashMap stringCache = null;

    /**
     * Storage for the ResourceProvider service registration object
     */    
    private ServiceRegistration resourcesReg;

    /**
     * Storage for the ResProvider pluggable commands service registration object
     */
    private ServiceRegistration commandsReg;

    /**
     * Synchronization object
     */
    static private Object synch = new Object();

    /**
    * Reference object for the FrameworkAccess service
    */
    private ServiceReference fwAccessRef;
   
    /**
     * FrameworkAccess instance for class loading
     */
    protected static FrameworkAccess fwAccess;
   
   /**
    * Storage for the ManagedService registration object
    */
    private ServiceRegistration configReg = null;

    /**
    * These are the service properties
    */
    public static Dictionary props;


    /**
     * Service tracker for the properties loader
     */
    private static ServiceTracker propsLoaderTracker;

    /**
     * The bundle context instance
     */
    static BundleContext context;
    
    static ResourceProviderSecurityUtil security = new ResourceProviderSecurityUtil();
    
    /**
    * Constructs the activator's object
    */
    public ResourceActivator() {
    }

    /**
     * Called when the bundle is started. Reads the settings and registers the services.
     *
     * @param bc the <code>BundleContext</code> from the framework
     * @throws java.lang.Exception if an exception occurs
     */
    public void start(BundleContext bc) throws Exception {
        context = bc;
        log = new Log(bc);
        
        if (PropertyUtils.getBoolean(bc, "mbs.resprovider.print")) {
            log.setPrintLevel(4);
        }
        if (PropertyUtils.getBoolean(bc, "mbs.resprovider.debug")) {
            log.setLogLevel(4);
        }
        log.begin("START");
        
        log.begin("ReadSettings");
        sendInofs = PropertyUtils.getBoolean(bc, "mbs.resprovider.info");
        dontSendWarnings = PropertyUtils.getBoolean(bc, "mbs.resprovider.nowarnings");
        dontSendErrors = PropertyUtils.getBoolean(bc, "mbs.resprovider.noerrors");
        internStrings = PropertyUtils.getBoolean(bc, "mbs.resprovider.internStrings");

        // Interning takes precedence. When internStrings is set, cacheStrings is never read and
        // stringCache stays null.
        if (!internStrings) {
            cacheStrings = PropertyUtils.getBoolean(bc, "mbs.resprovider.cacheStrings");
            if (cacheStrings) {
                // The WeakHashMap holds its keys weakly, so cached strings can be dropped once
                // nothing else refers to them.
                stringCache = new WeakHashMap(50);
            }
        }
        log.end("ReadSettings");

        // register for services and bundles
        log.begin("Service");
        // If no FrameworkAccess service is registered, fwAccess stays null.
        fwAccessRef = bc.getServiceReference(FrameworkAccess.class.getName());
        if( fwAccessRef != null) {
            fwAccess = (FrameworkAccess)bc.getService(fwAccessRef);
        }
        // process the resources of all installed bundles
        Resources.processAllBundles(bc);

        // listen for bundle events
        bc.addBundleListener(this);

        // Add as the ResourceProvider service
        ResourceProviderFactory factory = new ResourceProviderFactory();
        // The service is registered only after all installed bundles have been processed and the
        // bundle listener has been added.
        resourcesReg = bc.registerService(ResourceProvider.class.getName(), factory, null);
        log.end("Service");

        // register PluggableCommands
        log.begin("PluggableCommands");
        // Add as the ResProvider pluggable commands service
        PCommands pcommands = new PCommands();
        Hashtable reg_props = new Hashtable(3);
        reg_props.put("group", pcommands.getGroupName());
        reg_props.put("description", pcommands.getGroupHelpMessage());
        commandsReg = bc.registerService("com.zalnoren.util.pcommands.PluggableCommands", pcommands, reg_props);
        log.end("PluggableCommands");

        // register ManagedService
        log.begin("ManagedService");
        // Register for managed service
        props = new Hashtable(1, 1);
        // Default language list. updated() replaces this entry when the configuration supplies
        // one.
        props.put("language", new String[]{"ar", "he"});
        // This PID ties the ManagedService to its configuration record.
        props.put("service.pid", "mbs.res.provider.pid");
        configReg = bc.registerService(ManagedService.class.getName(), this, props);
        log.end("ManagedService");

        // The tracker is opened last. open() calls addingService for every PropertiesLoader
        // already registered, which uses the static context set above.
        propsLoaderTracker = new ServiceTracker(context, PropertiesLoader.class.getName(), this);
        propsLoaderTracker.open();

        log.end("START");
        log.printMeasurements();
    }


    /**
     * Called when the bundle is stopped. Unregisterig the Resource provider service,
     * unregisterig for bundle adding/removeing events, and closing the service trackers.
     *
     * @param bc the <code>BundleContext</code> from the framework
     * @throws java.lang.Exception if an exception occurs
     */
    public void stop(BundleContext bc) throws Exception {
        // Services are unregistered first so that no new requests arrive. Closing the tracker
        // calls removedService for each tracked loader before Resources.close runs.
        log.begin("STOP");
        
        if (resourcesReg != null) {
            resourcesReg.unregister();
            resourcesReg = null;
        }
        if (commandsReg != null) {
            commandsReg.unregister();
            commandsReg = null;
        }
        if (configReg != null)    {
            configReg.unregister();
            configReg = null;
        }
        bc.removeBundleListener(this);
        propsLoaderTracker.close();

        Resources.close();

        if (fwAccessRef != null) {
            bc.ungetService(fwAccessRef);
            fwAccessRef = null;
            fwAccess = null;
        }
        
        systemLocale = null;
        systemLocale = null;

        log.end("STOP");
        log.printMeasurements();

        // close the log when nobody needs him
        synchronized (synch) {
            // The send methods copy log into a local and check it for null, so nulling it here
            // makes them silently drop output after stop.
            log.close();
            log = null;
        }

    }

    
   /**
    * Called when a bundle is changed. Adds or removes the resourse 
    * type data of the specified bundle.
    * @param evt indicates whether this bundle has been installed, updated or uninstalled.
    */
    public void bundleChanged(BundleEvent evt) {
        // As a SynchronousBundleListener, this runs during the bundle lifecycle change itself.
        // Only INSTALLED, UPDATED and UNINSTALLED are handled; other event types are ignored.
        Bundle bundle = evt.getBundle(); // the changed bundle
        switch (evt.getType()) {
            case BundleEvent.INSTALLED:
                Resources.processBundle(bundle, true);
                break;

            case BundleEvent.UPDATED:
                // update also means: removed existing and installed referenced resources 
                Resources.removeResources(bundle);
                Resources.processBundle(bundle, true);
                break;

            case BundleEvent.UNINSTALLED:
                // remove all bundle resources
                Resources.removeResources(bundle);
                break;
        }
    }

    /**
     * Processes a newly tracked properties loader service
     * @param reference service reference for the tracked service
     * @return the object returned by the resources processing of the service.
     */
    public Object addingService(ServiceReference reference) {
        // The returned object is handed back as the service argument to modifiedService and
        // removedService. A null return means the tracker does not track this reference.
        return Resources.processService(reference, context);
    }

    /**
     * Reprocesses a modified properties loader service
     * @param reference service reference for the tracked service
     * @param service service instance 
     */
    public void modifiedService(ServiceReference reference, Object service) {
        // Old resources are removed before reprocessing so the service's resources are replaced
        // rather than added twice.
        Resources.removeServiceResource(reference, service, context);
        Resources.processService(reference, context);
    }

    /**
     * Removes the resources of a properties loader service
     * @param reference service reference for the tracked service
     * @param service service instance 
     */
    public void removedService(ServiceReference reference, Object service) {
        Resources.removeServiceResource(reference, service, context);
    }


    /**
    * Notifies the outer modules for the error occurred in the service.
	* @param code the code of the resource
	* @param language the language of the resource
	* @param key the key of the resource
	* @param bundleID the id of the bundle
	* @param classes the resources types on which the resource was requested
    */
    public static void sendError(int code, Locale language,
            int key, long bundleID, String[] classes) {
        // The int key is rendered in decimal for the message.
        sendError(code, language, Integer.toString(key), bundleID,classes);
    }	

   /**
    * Notifies the outer modules for the error occurred in the service.
	* @param code the code of the resource
	* @param language the language of the resource
	* @param key the key of the resource
	* @param bundleID the id of the bundle
	* @param classes the resources types on which the resource was requested
    */
    static void sendError(int code, Locale language,
            String key, long bundleID, String[] classes) {
        Log l = log;
        if (l != null) {
            // Code 2 selects the message about a requested language; any other code selects the
            // default-language message.
            String s
                    = code == 2
                    ? "The resource key {0} for language {1} is not available for resource type(s) {2} described in the bundle with id {3}"
                    : "The resource key {0} for default language {1} is not available for resource type(s) {2} described in the bundle with id {3}";
            // generate the arguments table		
            s = com.zalnoren.util.propertiesfile.NLS.fmt(s, new Object[] {
                key,
                language.getLanguage(),
                ResourceBundle.toString(classes),
                Long.toString(bundleID)
            });
            l.error(s, null);
        }        
    }


    /**
     * Notifies the outer modules for the warning occured in the service.
     *
     * @param message the warning message about problems in .properties files.
     */
    static void sendWarning(String message, Throwable t) {
        Log l = log;
        if (l != null)
            l.warning(message, t);
    }

    /**
     * Notifies the outer modules for the error occured in the service.
     *
     * @param msg error message
     * @param t error nested exception
     */
    static void sendError(String msg, Throwable t) {
        Log l = log;
        if (l != null)
            l.error(msg, t);
    }


    /**
     * Notifies the outer modules for information in the service work.
     *
     * @param message the information message.
     */
    static void sendInfo(String message) {
        Log l = log;
        if (l != null)
            l.info(message);
    }
    
    /**
     * 
     * @return whether the log is in debug mode
     */
    static boolean getDebug() {
        Log l = log;
        if (l != null)
            return l.getDebug();
        else
            return false;
    }
    
    /**
     * 
     * @param msg message
     * @param t nested exception
     */
    static void sendDebug(String msg, Throwable t) {
        Log l = log;
        if (l != null)
            l.debug(msg, t);
    }

    /**
    * Called when the properties are updated
    * @param props the new configuration properties
    */
    public void updated(Dictionary props) {
        // our configuration has changed
        if (props != null) {
            // the array of languages
            String[] languages = (String[])props.get("language");
            // Only "language" is taken from the configuration, and a missing entry keeps the
            // current list. The parameter shadows the static props field, which is why the class
            // name is used to reach it.
            if (props.get("language") != null) {
                ResourceActivator.props.put("language", languages);
            }
        }

    }
}
