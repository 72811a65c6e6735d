/*
 * Covers resources added at run time: files given to setResources, and PropertiesLoader services
 * registered with or without resource_types. @Before gives each test a new Host with the app
 * bundle and its ResourceProvider.
 */
package com.zalnoren.util.resprovider;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

public class RuntimeResourcesTest {

    private Host host;

    private Bundle app;

    private ResourceProvider provider;

    @Before
    public void start() throws Exception {
        host = new Host();
        app = host.install("app");
        provider = Host.service(app);
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void setResourcesAddsAFileAsATypeAndRemoveResourcesDropsIt() throws Exception {
        File dir = Files.createTempDirectory("extra").toFile();
        Files.write(new File(dir, "extra.properties").toPath(), "x=from the file\n".getBytes());
        Files.write(new File(dir, "extra_de.properties").toPath(), "x=aus der Datei\n".getBytes());
        // Only the base file's path is given; the German lookup below finds extra_de.properties
        // next to it by the locale suffix.
        provider.setResources("extra", new File(dir, "extra.properties").getPath());
        assertEquals("from the file", provider.getString(new String[] {"extra"}, "x"));
        assertEquals("aus der Datei", provider.getString(new String[] {"extra"}, "x", Locale.GERMAN));
        provider.removeResources("extra");
        // After removeResources the type is gone, so the lookup returns the key.
        assertEquals("x", provider.getString(new String[] {"extra"}, "x"));
    }

    @Test
    public void loadersProvideTheirTypesOrAnyOtherUntilUnregistered() throws Exception {
        // The typed loader answers only "svc", and the untyped one answers other types. "texts"
        // still comes from the bundle's own files, not from the untyped loader.
        ServiceRegistration typed = Host.register(app, new String[] {"svc"}, "typed");
        ServiceRegistration any = Host.register(app, null, "any");
        assertEquals("typed", provider.getString(new String[] {"svc"}, "k"));
        assertEquals("any", provider.getString(new String[] {"other"}, "k"));
        assertEquals("Hello", provider.getString(new String[] {"texts"}, "hello"));
        typed.unregister();
        any.unregister();
        // Once both loaders are unregistered, neither type resolves and the key is returned.
        assertEquals("k", provider.getString(new String[] {"svc"}, "k"));
        assertEquals("k", provider.getString(new String[] {"other"}, "k"));
    }

    @Test
    public void removingALoaderKeepsTheRangesOfTheBundleFilesOfItsType() throws Exception {
        // The app bundle's "nums" files carry ranges, and a loader for "nums" is registered then
        // unregistered at once. Removing it must not drop those ranges, so 100 still resolves in
        // German.
        Host.register(app, new String[] {"nums"}, "loaded").unregister();
        assertEquals("hundert", provider.getString(100, Locale.GERMAN));
    }
}
