/*
 * Runs the "rp" console commands through Host.command against the app client bundle and compares
 * their exact text. Any change to wording, spacing or line breaks in the command output breaks
 * these assertions.
 */
package com.zalnoren.util.resprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class ConsoleCommandsTest {

    private Host host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void commandsListAndDescribeTypesAndBundles() throws Exception {
        host = new Host();
        Bundle app = host.install("app");
        long id = app.getBundleId();
        String list = host.command("ls");
        assertEquals(list, host.command("list"));
        assertTrue(list.contains("texts\n") && list.contains("nums\n") && list.contains("url:pics\n"));

        // Ranged types list each range as start:end followed by a space, hence the space before
        // the newline. An unknown type adds a line instead of ending the command.
        assertEquals("Resource type \"texts\" exporters:\n  Bundle #" + id + " (test.app)\n"
                + "Resource type \"nums\" exporters:\n  Bundle #" + id + " (test.app), range 100:199 300:399 \n"
                + "Resource type \"none\" is not defined.\n", host.command("t", "texts", "nums", "none"));
        assertEquals(host.command("t", "texts"), host.command("typeInfo", "texts"));
        assertEquals("Please specify a list of resource types\n", host.command("t"));

        // Parameters are handled one at a time. "x" is not a number and prints its own line.
        // Bundle 0 adds nothing after it, since the output must end with the "x" line.
        String types = host.command("b", Long.toString(id), "x", "0");
        assertTrue(types.startsWith("Resource types provided by bundle #" + id + ": ["));
        assertTrue(types.endsWith("]\nIllegal bundle ID x\n"));
        assertEquals(host.command("b", Long.toString(id)), host.command("bundleInfo", Long.toString(id)));
        assertEquals("Please specify a list of bundle IDs\n", host.command("b"));

        // types with no exporting bundle
        Host.service(app).setResources("extra", "target/extra.properties");
        // "extra" was added by setResources and is reported as external. "svc" comes only from a
        // loader service, so its exporter is reported as the service and file rather than a
        // bundle.
        Host.register(app, new String[] {"svc"}, "v");
        assertEquals("Resource type \"extra\" is external.\n"
                + "Resource type \"svc\" exporters:\n  Service: com.zalnoren.util.resprovider.PropertiesLoader\nFile: svc\n",
                host.command("t", "extra", "svc"));
    }
}
