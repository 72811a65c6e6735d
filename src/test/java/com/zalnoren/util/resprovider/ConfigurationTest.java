/*
 * Tests the bundle's response to ConfigAdmin updates and to the framework properties given to
 * Host, judged by what its service returns and what it prints, and reads the TracerMap class by
 * reflection. Each test builds its own Host and the @After method stops it, which also puts the
 * saved System.out back.
 */
package com.zalnoren.util.resprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.osgi.service.cm.ConfigurationAdmin;

public class ConfigurationTest {

    private Host host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void configuredLanguagesReplaceTheBidirectionalOnes() throws Exception {
        // Before any configuration, the he lookup returns the value from the app bundle's files,
        // shown in the next assertion.
        host = new Host();
        ResourceProvider provider = Host.service(host.install("app"));
        assertEquals("\u05dd\u05d5\u05dc\u05e9", provider.getString("hello", new Locale("he")));

        ConfigurationAdmin admin = (ConfigurationAdmin)host.context.getService(
                host.context.getServiceReference(ConfigurationAdmin.class.getName()));
        Hashtable config = new Hashtable();
        config.put("language", new String[] {"fa"});
        // The null location leaves the configuration unbound. The update reaches the bundle's
        // ManagedService for this PID asynchronously, so the new value is not there when update
        // returns.
        admin.getConfiguration("mbs.res.provider.pid", null).update(config);
        // ConfigAdmin calls the ManagedService on its own thread
        Dictionary props = (Dictionary)host.provider.loadClass("com.zalnoren.util.impl.resprovider.ResourceActivator")
                .getField("props").get(null);
        // The impl package is not among the packages Host exports, so the class holding the static
        // props field is loaded through the provider bundle. The loop polls up to 100 times at 50
        // ms each, about 5 seconds in all, and stops as soon as "language" holds one element.
        for (int i = 0; i < 100 && ((String[])props.get("language")).length != 1; i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(new String[] {"fa"}, (String[])props.get("language"));
        // These expectations are checked only after the configured list reads {"fa"}, so they show
        // lookups under the replaced language list.
        assertEquals("world \u05dd\u05d5\u05dc\u05e9", provider.getString("hello", new Locale("fa")));
        assertEquals("\u0645\u0631\u062d\u0628\u0627", provider.getString("hello", new Locale("ar")));
    }

    @Test
    public void settingsChooseWhatIsPrintedAndHowStringsAreKept() throws Exception {
        // Host puts these name/value pairs into the Felix configuration, so the bundle sees them
        // as framework properties.
        host = new Host("mbs.resprovider.print", "true", "mbs.resprovider.info", "true", "mbs.resprovider.internStrings", "true");
        // The START line is printed while Host's constructor starts the bundle, so it is captured
        // before any client is installed.
        assertTrue(host.output().contains("DEBUG: START: "));
        ResourceProvider provider = Host.service(host.install("app"));
        assertTrue(host.output().contains("INFO: [Resource Provider] Added resource: Bundle ID: "));
        // String literals are interned by Java, so this passes only if internStrings made the
        // loaded "Hello" the same object as the literal.
        assertSame("Hello", provider.getString("hello"));
        // Stopped here so a second Host can start with other properties; the @After method then
        // stops that second Host.
        host.stop();

        host = new Host("mbs.resprovider.debug", "true", "mbs.resprovider.nowarnings", "true",
                "mbs.resprovider.noerrors", "true", "mbs.resprovider.cacheStrings", "true");
        provider = Host.service(host.install("app"));
        String output = host.output();
        assertTrue(output.contains("DEBUG: [Resource Provider] Finished parsing the Resource-Config file res/config.xml"));
        assertFalse(output.contains("INFO"));
        String hello = provider.getString("hello");
        // Without interning the loaded text is a separate object. With cacheStrings on, two keys
        // with equal text give one shared instance, which the next assertion checks.
        assertNotSame("Hello", hello);
        assertSame(hello, provider.getString("hello.again"));
        // A missing config file and an invalid tag print WARNING and ERROR lines otherwise (see
        // ResourceConfigTest); nowarnings and noerrors must keep both out of the output.
        host.install("test.missing", "Resource-Config: res/missing.xml");
        host.install("test.bad", "Resource-Config: res/config.xml", "res/config.xml", "<resource-provider><bad/></resource-provider>");
        output = host.output();
        assertFalse(output, output.contains("WARNING") || output.contains("ERROR"));
    }

    @Test
    public void tracerMapNamesTheIds() throws Exception {
        host = new Host();
        // getMap is static, so it is invoked with a null receiver, and get(int) is looked up on
        // the runtime class of the returned map.
        Object map = host.provider.loadClass("com.zalnoren.util.impl.resprovider.TracerMap").getMethod("getMap").invoke(null);
        assertEquals("ResProvider", map.getClass().getMethod("get", int.class).invoke(map, 0));
        assertEquals("The current resource table is: ", map.getClass().getMethod("get", int.class).invoke(map, 10001));
    }
}
