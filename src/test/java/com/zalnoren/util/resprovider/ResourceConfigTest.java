/*
 * Installs client bundles built from inline text that carry a Resource-Config XML file, and checks
 * how that file is read. Covered are an external file in a directory named by a framework
 * property, and the messages for a reversed range, an unknown tag, a missing sub-tag and a missing
 * config file. The client stays active in each case.
 */
package com.zalnoren.util.resprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class ResourceConfigTest {

    /**
     * Two manifest header lines joined by \n; Host's install appends them after the symbolic name.
     */
    private static final String HEADERS = "Resource-Config: res/config.xml\nResource-Type: good";

    private Host host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void externalFileTakesItsDirectoryFromAProperty() throws Exception {
        File dir = Files.createTempDirectory("outside").toFile();
        Files.write(new File(dir, "outside.properties").toPath(), "o=outside\n".getBytes());
        // The file's external attribute names the property test.outside.dir, and Host sets it to
        // the directory that holds outside.properties.
        host = new Host("test.outside.dir", dir.getPath());
        Bundle bundle = host.install("test.ext", "Resource-Config: res/config.xml\nResource-Type: outside",
                "res/config.xml", "<resource-provider><resource><type>outside</type>"
                + "<file external=\"test.outside.dir\">outside.properties</file></resource></resource-provider>");
        assertEquals("outside", Host.service(bundle).getString("o"));
    }

    @Test
    public void wrongFilesAreReportedAndNothingElseStops() throws Exception {
        host = new Host();
        // The file is given as res/good and the lookup reads res/good.properties. The range 20:10
        // has start above end, which prints a parse error, yet the "good" resource declared before
        // it still answers.
        Bundle range = host.install("test.range", HEADERS, "res/good.properties", "k=good",
                "res/config.xml", "<resource-provider><resource><type>good</type><file>res/good</file></resource>"
                + "<resource><type>bad</type><file>res/good</file><range>20:10</range></resource></resource-provider>");
        assertTrue(host.output().contains("ERROR: [Resource Provider] The Resource-Config file res/config.xml can not be parsed\n"
                + "java.lang.IllegalArgumentException: Invalid <range> numbers: 20 > 10"));
        // The parse error neither stops the client bundle nor makes its start fail.
        assertEquals(Bundle.ACTIVE, range.getState());
        assertEquals("good", Host.service(range).getString("k"));

        host.install("test.tag", HEADERS, "res/config.xml",
                "<resource-provider><resource><type>t</type><file>f</file><color>red</color></resource></resource-provider>");
        assertTrue(host.output().contains("Tag <color> is invalid"));
        host.install("test.nofile", HEADERS, "res/config.xml",
                "<resource-provider><resource><type>t</type></resource></resource-provider>");
        assertTrue(host.output().contains("Tag <resource> must contain sub-tags <type> and <file>"));
        // A config file named in the manifest but absent from the jar gives a WARNING, not an
        // ERROR.
        host.install("test.missing", "Resource-Config: res/missing.xml");
        assertTrue(host.output().contains("WARNING: [Resource Provider] The Resource-Config file res/missing.xml is not found in bundle test.missing"));
    }
}
