package com.zalnoren.util.resprovider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

import com.zalnoren.util.pcommands.PluggableCommands;

/**
 * Felix with ConfigAdmin and the built bundle jar, as a user's framework runs them. The system
 * bundle exports the API packages, which the bundle imports as well as exports, so the tests see
 * the services through the same classes as the bundle. What the bundle prints is captured.
 */
class Host {

    final Framework framework;
    final BundleContext context;
    final Bundle provider;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream systemOut = System.out;

    Host(String... properties) throws Exception {
        // the fallback rules end in the JVM default locale
        Locale.setDefault(Locale.ENGLISH);
        Map<String, String> config = new HashMap<String, String>();
        for (int i = 0; i < properties.length; i += 2) {
            config.put(properties[i], properties[i + 1]);
        }
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.zalnoren.util.resprovider;version=1.0.0,"
                + "com.zalnoren.util.pcommands;version=1.0.0,org.osgi.service.cm;version=1.6.0");
        System.setOut(new PrintStream(out, true));
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        context = framework.getBundleContext();
        context.installBundle(new File("target/felix/org.apache.felix.configadmin.jar").toURI().toString()).start();
        provider = context.installBundle(new File("target/resprovider.jar").toURI().toString());
        provider.start();
    }

    /**
     * Installs and starts the client bundle made of the folder clients/name of the test resources.
     */
    Bundle install(String name) throws Exception {
        return start(context.installBundle("client:" + name, jar(name)));
    }

    /**
     * Installs and starts a client bundle with the given manifest headers and files (path, text, ...).
     */
    Bundle install(String name, String headers, String... files) throws Exception {
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        for (int i = 0; i < files.length; i += 2) {
            entries.put(files[i], files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        String manifest = "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + name + "\n" + headers + "\n";
        return start(context.installBundle("client:" + name, jar(manifest.getBytes(StandardCharsets.UTF_8), entries)));
    }

    private static Bundle start(Bundle bundle) throws Exception {
        bundle.start();
        return bundle;
    }

    static InputStream jar(String name) throws Exception {
        Path dir = new File("target/test-classes/clients/" + name).toPath();
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir.resolve("res"))) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            entries.put(dir.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
        }
        return jar(Files.readAllBytes(dir.resolve("META-INF/MANIFEST.MF")), entries);
    }

    private static InputStream jar(byte[] manifest, Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, new Manifest(new ByteArrayInputStream(manifest)))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue());
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * The ResourceProvider service as the bundle gets it from its own context.
     */
    static ResourceProvider service(Bundle bundle) {
        BundleContext bc = bundle.getBundleContext();
        ServiceReference ref = bc.getServiceReference(ResourceProvider.class.getName());
        return (ResourceProvider)bc.getService(ref);
    }

    /**
     * Registers, from the bundle, a PropertiesLoader that gives the key "k" the value for any file;
     * with types it is registered with the property resource_types, else without it.
     */
    static ServiceRegistration register(Bundle bundle, String[] types, String value) {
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
        return bundle.getBundleContext().registerService(PropertiesLoader.class.getName(), loader, props);
    }

    /**
     * Runs a command of the console group "rp" and returns what it wrote.
     */
    String command(String command, String... params) throws Exception {
        ServiceReference[] refs = context.getServiceReferences(PluggableCommands.class.getName(), "(group=rp)");
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ((PluggableCommands)context.getService(refs[0])).executeCommand(command, params, new PrintStream(text, true));
        return text.toString();
    }

    /**
     * What the bundle printed since the last call.
     */
    String output() {
        String text = out.toString();
        out.reset();
        return text;
    }

    void stop() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
        System.setOut(systemOut);
    }
}
