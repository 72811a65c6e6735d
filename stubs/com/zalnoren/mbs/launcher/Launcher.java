package com.zalnoren.mbs.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Stand-in for the maker's framework launcher and its console, which can't be had here. It starts
 * Apache Felix with a fresh cache and the JVM's system properties, installs and starts the bundle
 * jars named on the command line, then reads console lines from standard input until "exit" or
 * the end of input, and stops the framework.
 */
public class Launcher {

    private static final String USAGE = "Lines: <group> <command> [params...] | install <jar> | update <id> [<jar>] | uninstall <id> | exit";

    public static void main(String[] args) throws Exception {
        Hashtable config = new Hashtable();
        Properties system = System.getProperties();
        for (Enumeration e = system.propertyNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            config.put(name, system.getProperty(name));
        }
        File cache = Files.createTempDirectory("felix-cache").toFile();
        config.put(Constants.FRAMEWORK_STORAGE, cache.getPath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        BundleContext bc = framework.getBundleContext();
        for (int i = 0; i < args.length; i++) {
            install(bc, args[i]);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("exit")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].length() == 0) {
                continue;
            }
            try {
                execute(bc, words);
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
        framework.stop();
        framework.waitForStop(0);
    }

    private static void execute(BundleContext bc, String[] words) throws Exception {
        if (words[0].equals("install") && words.length == 2) {
            install(bc, words[1]);
        } else if (words[0].equals("update") && (words.length == 2 || words.length == 3)) {
            Bundle bundle = bundle(bc, words[1]);
            if (words.length == 2) {
                bundle.update();
            } else {
                bundle.update(new FileInputStream(words[2]));
            }
            System.out.println("Updated bundle " + bundle.getBundleId());
        } else if (words[0].equals("uninstall") && words.length == 2) {
            Bundle bundle = bundle(bc, words[1]);
            bundle.uninstall();
            System.out.println("Uninstalled bundle " + bundle.getBundleId());
        } else if (words.length >= 2) {
            ServiceReference[] refs = bc.getAllServiceReferences("com.zalnoren.util.pcommands.PluggableCommands", "(group=" + words[0] + ")");
            if (refs == null) {
                System.out.println("No commands of group " + words[0] + ". " + USAGE);
                return;
            }
            String[] params = new String[words.length - 2];
            System.arraycopy(words, 2, params, 0, params.length);
            // the service's interface is the bundle's own class, so it is called by name
            Object commands = bc.getService(refs[0]);
            try {
                commands.getClass().getMethod("executeCommand", String.class, String[].class, PrintStream.class)
                        .invoke(commands, words[1], params, System.out);
            } finally {
                bc.ungetService(refs[0]);
            }
        } else {
            System.out.println(USAGE);
        }
    }

    private static void install(BundleContext bc, String jar) throws Exception {
        Bundle bundle = bc.installBundle(new File(jar).toURI().toString());
        bundle.start();
        System.out.println("Bundle " + bundle.getBundleId() + ": " + bundle.getSymbolicName());
    }

    private static Bundle bundle(BundleContext bc, String id) {
        Bundle bundle = bc.getBundle(Long.parseLong(id));
        if (bundle == null) {
            throw new IllegalArgumentException("no bundle " + id);
        }
        return bundle;
    }
}
