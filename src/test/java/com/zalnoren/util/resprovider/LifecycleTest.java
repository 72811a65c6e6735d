/*
 * Checks that starting and stopping the bundle, and updating or uninstalling a client, add and
 * remove what the bundle registers and knows. Manifest resources and loader services already
 * present are read again on start. A file added with setResources before a stop does not come
 * back.
 */
package com.zalnoren.util.resprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.zalnoren.util.pcommands.PluggableCommands;

public class LifecycleTest {

    private Host host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void startRegistersTheServicesAndReadsWhatIsThereStopRemovesThem() throws Exception {
        host = new Host();
        Bundle app = host.install("app");
        Host.service(app).setResources("extra", "target/extra.properties");
        // Stopping the provider must remove all three services it registers: ResourceProvider, the
        // console commands and the ManagedService.
        host.provider.stop();
        assertNull(host.context.getServiceReference(ResourceProvider.class.getName()));
        assertNull(host.context.getAllServiceReferences(PluggableCommands.class.getName(), null));
        assertNull(host.context.getAllServiceReferences("org.osgi.service.cm.ManagedService", "(service.pid=mbs.res.provider.pid)"));

        // The loader is registered while the provider is stopped, so the "svc" lookup below passes
        // only if start picks up existing PropertiesLoader services.
        Host.register(app, new String[] {"svc"}, "from the loader");
        host.provider.start();

        assertNotNull(host.context.getAllServiceReferences(PluggableCommands.class.getName(), "(group=rp)"));
        assertNotNull(host.context.getAllServiceReferences("org.osgi.service.cm.ManagedService", "(service.pid=mbs.res.provider.pid)"));
        // Fetched again because the service object obtained before the stop belonged to the
        // unregistered service.
        ResourceProvider provider = Host.service(app);
        assertEquals("Hallo", provider.getString("hello", Locale.GERMAN));
        assertEquals("from the loader", provider.getString(new String[] {"svc"}, "k"));
        String types = host.command("ls");
        assertTrue(types.contains("texts"));
        assertFalse(types.contains("extra"));
    }

    @Test
    public void bundleEventsAddReplaceAndRemoveResources() throws Exception {
        host = new Host();
        Bundle app = host.install("app");
        assertTrue(host.command("ls").contains("texts"));
        // Updating with the jar of the "ranges" client folder replaces the bundle's types: texts
        // goes and ids comes in.
        app.update(Host.jar("ranges"));
        String types = host.command("ls");
        assertFalse(types.contains("texts"));
        assertTrue(types.contains("ids"));
        app.uninstall();
        // Once the only client is uninstalled no type is left, so ls prints the empty string.
        assertEquals("", host.command("ls"));
    }
}
