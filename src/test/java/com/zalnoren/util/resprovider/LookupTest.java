/*
 * Checks string, int-key and URL lookups against the app client bundle, which @Before installs in
 * a fresh Host for each test. Covered here are locale fallback, id ranges, message arguments,
 * preferred-locale arrays and the setLocale default. Host sets the JVM default locale to English,
 * where the fallback ends.
 */
package com.zalnoren.util.resprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LookupTest {

    private static final Locale DE_AT = new Locale("de", "AT");

    private Host host;

    private ResourceProvider provider;

    @Before
    public void start() throws Exception {
        host = new Host();
        provider = Host.service(host.install("app"));
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * With limit -1, split keeps trailing empty pieces, so the number of pieces minus one is the
     * number of occurrences. For example, "aXbX" split on "X" gives ["a","b",""], which is 2.
     * Pattern.quote makes part match literally.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void stringsFallBackFromCountryToLanguageToBaseToDefaultLocale() throws Exception {
        // Each key lives at a different level of the chain: de_AT answers "hello", de answers
        // "de.only", the base file answers "base.only", and the English default answers "en.only".
        assertEquals("Servus", provider.getString("hello", DE_AT));
        assertEquals("nur deutsch", provider.getString("de.only", DE_AT));
        assertEquals("from the base file", provider.getString("base.only", DE_AT));
        assertEquals("English only", provider.getString("en.only", DE_AT));
        // Types are tried in the order given; "hello" is not in nums, so the value comes from
        // texts.
        assertEquals("Hallo", provider.getString(new String[] {"nums", "texts"}, "hello", Locale.GERMAN));
        assertEquals("Hello Ann, you have 3 messages", provider.getString("greet", new Object[] {"Ann", 3}));
        // Arguments are formatted for the lookup's locale, as the German grouping and decimal
        // separators in 1.234,5 show.
        assertEquals("Summe 1.234,5", provider.getString("total", Locale.GERMAN, new Object[] {1234.5}));
        // Discards what was printed so far, so the count below sees only the two missing-key
        // lookups.
        host.output();
        // A missing key returns the key itself. The notice is printed once for two lookups, as the
        // count of 1 shows.
        assertEquals("nokey", provider.getString("nokey"));
        assertEquals("nokey", provider.getString("nokey"));
        assertEquals(1, count(host.output(), "The resource key nokey"));
    }

    @Test
    public void intKeysAreFoundInTheFilesWhoseRangesHoldThem() throws Exception {
        // Int keys are looked up in files whose ranges hold them: 100 and 199 are in 100:199, and
        // 250 is in none. A key not found in any file returns its number as text.
        assertEquals("one hundred", provider.getString(100));
        assertEquals("hundert", provider.getString(100, Locale.GERMAN));
        assertEquals("three hundred x", provider.getString(new String[] {"nums"}, 300, new Object[] {"x"}));
        assertEquals("250", provider.getString(250));
        assertEquals("199", provider.getString(199));
    }

    @Test
    public void idsInLaterFilesAreFoundAfterMissesInEarlierOnes() throws Exception {
        // The ranges client splits its ids over several files. 300 must be found after misses in
        // earlier files, and 400 falls back to its number, without any exception being printed.
        ResourceProvider ranges = Host.service(host.install("ranges"));
        assertEquals("c", ranges.getString(300));
        assertEquals("a", ranges.getString(100));
        assertEquals("b", ranges.getString(200));
        assertEquals("400", ranges.getString(400));
        assertFalse(host.output().contains("Unexpected exception"));
    }

    @Test
    public void urlsPointIntoTheDeclaringBundle() throws Exception {
        URL logo = provider.getURL("logo");
        try (InputStream in = logo.openStream()) {
            assertEquals("logo\n", new String(in.readAllBytes()));
        }
        // Key 150 in German leads to the same URL as "logo".
        assertEquals(logo, provider.getURL(150, Locale.GERMAN));
        // URL lookups return null on a miss, unlike getString, which returns the key.
        assertNull(provider.getURL("nokey"));
        assertNull(provider.getURL(250));
    }

    @Test
    public void preferredLocalesAreTriedInOrderThenTheDefault() throws Exception {
        String[] texts = {"texts"};
        // Italian has no file, so French is tried next. de_AT wins over French when listed first.
        // A key absent from the German files moves on to the next preferred locale. When every
        // preferred locale fails, the JVM default English is used. The same order holds for int
        // keys.
        assertEquals("Bonjour", provider.getString(texts, "hello", new Locale[] {Locale.ITALIAN, Locale.FRENCH}, null));
        assertEquals("Servus", provider.getString(texts, "hello", new Locale[] {DE_AT, Locale.FRENCH}, null));
        assertEquals("seulement", provider.getString(texts, "fr.only", new Locale[] {DE_AT, Locale.FRENCH}, null));
        assertEquals("English only", provider.getString(texts, "en.only", new Locale[] {Locale.ITALIAN}, null));
        assertEquals("hundert", provider.getString(new String[] {"nums"}, 100, new Locale[] {Locale.ITALIAN, Locale.GERMAN}, null));
    }

    @Test
    public void bundlesWithoutResourceTypeLookUpOneTypeAtATime() throws Exception {
        // The bundle imports the API but has no Resource-Type header. getResource names its type
        // and works, while the plain int lookups return the number and print the notice once for
        // both.
        ResourceProvider plain = Host.service(host.install("test.plain", "Import-Package: com.zalnoren.util.resprovider"));
        assertEquals("Hallo", plain.getResource("texts", "hello", Locale.GERMAN, null));
        assertEquals(provider.getURL("logo"), plain.getResource("url:pics", "logo", null, null));
        host.output();
        assertEquals("7", plain.getString(7));
        assertEquals("8", plain.getString(8, Locale.GERMAN, null));
        assertEquals(1, count(host.output(), "There isn't Resource-Type in the manifest header"));
    }

    @Test
    public void setLocaleSetsTheLocaleOfLookupsThatNameNone() throws Exception {
        // setLocale changes only calls that pass no locale; an explicit French locale still
        // returns the French text.
        provider.setLocale(Locale.GERMAN);
        assertEquals("Hallo", provider.getString("hello"));
        assertEquals("hundert", provider.getString(100));
        assertEquals("Bonjour", provider.getString("hello", Locale.FRENCH));
    }
}
