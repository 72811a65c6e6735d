package com.zalnoren.util.resprovider;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.Hashtable;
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

    private ServiceRegistration register(String[] types, String value) {
        Hashtable props = null;
        if (types != null) {
            props = new Hashtable();
            props.put("resource_types", types);
        }
        PropertiesLoader loader = name -> {
            Dictionary values = new Hashtable();
            values.put("k", value);
            return values;
        };
        return app.getBundleContext().registerService(PropertiesLoader.class.getName(), loader, props);
    }

    @Test
    public void setResourcesAddsAFileAsATypeAndRemoveResourcesDropsIt() throws Exception {
        File dir = Files.createTempDirectory("extra").toFile();
        Files.write(new File(dir, "extra.properties").toPath(), "x=from the file\n".getBytes());
        Files.write(new File(dir, "extra_de.properties").toPath(), "x=aus der Datei\n".getBytes());
        provider.setResources("extra", new File(dir, "extra.properties").getPath());
        assertEquals("from the file", provider.getString(new String[] {"extra"}, "x"));
        assertEquals("aus der Datei", provider.getString(new String[] {"extra"}, "x", Locale.GERMAN));
        provider.removeResources("extra");
        assertEquals("x", provider.getString(new String[] {"extra"}, "x"));
    }

    @Test
    public void loadersProvideTheirTypesOrAnyOtherUntilUnregistered() throws Exception {
        ServiceRegistration typed = register(new String[] {"svc"}, "typed");
        ServiceRegistration any = register(null, "any");
        assertEquals("typed", provider.getString(new String[] {"svc"}, "k"));
        assertEquals("any", provider.getString(new String[] {"other"}, "k"));
        assertEquals("Hello", provider.getString(new String[] {"texts"}, "hello"));
        typed.unregister();
        any.unregister();
        assertEquals("k", provider.getString(new String[] {"svc"}, "k"));
        assertEquals("k", provider.getString(new String[] {"other"}, "k"));
    }

    @Test
    public void removingALoaderKeepsTheRangesOfTheBundleFilesOfItsType() throws Exception {
        register(new String[] {"nums"}, "loaded").unregister();
        assertEquals("hundert", provider.getString(100, Locale.GERMAN));
    }
}
