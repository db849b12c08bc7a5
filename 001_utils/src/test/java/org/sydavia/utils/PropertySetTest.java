/*
 * Checks PropertySet over several property files, where the file listed first that holds a key
 * supplies its value. Also covers the typed getters with and without defaults, failures raised as
 * ConfigurationException with the cause attached, and ${name} placeholder replacement.
 */
package org.sydavia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertySetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the content as ISO-8859-1, the encoding Properties uses when loading from a byte
     * stream, so the file reads back exactly as given.
     */
    private File write(String name, String content) throws IOException {
        File f = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(content.getBytes("ISO-8859-1"));
        out.close();
        return f;
    }

    @Test
    public void firstFileWins() throws Exception {
        File local = write("local.properties", "port=8081\n");
        File defaults = write("defaults.properties", "port=80\nhost=example.org\nbad=x1\n");
        // local is listed before defaults, so port resolves to 8081; host exists only in defaults.
        PropertySet ps = new PropertySet(local.getPath(), defaults.getPath());
        assertEquals(8081, ps.getInt("port"));
        assertEquals("example.org", ps.getString("host"));
        assertEquals("dflt", ps.getString("missing", "dflt"));
        assertEquals(7, ps.getInt("missing", 7));
        // bad holds "x1", which is not a number. Given a default, getInt returns 7; without one,
        // it throws, as the next test shows.
        assertEquals(7, ps.getInt("bad", 7));
        assertNull(ps.get("missing"));

        // The File constructor resolves keys in the same first-file-wins order as the path
        // constructor.
        ps = new PropertySet(local, defaults);
        assertEquals("8081", ps.getString("port"));
    }

    @Test
    public void failuresRaiseConfigurationException() throws Exception {
        PropertySet ps = new PropertySet(write("a.properties", "bad=x1\n"));
        try {
            new PropertySet(new File(tmp.getRoot(), "none.properties"));
            fail();
        } catch (ConfigurationException ex) {
            assertEquals(java.io.FileNotFoundException.class, ex.getCause().getClass());
        }
        try {
            ps.getString("missing");
            fail();
        } catch (ConfigurationException ex) {
            // The message begins with the file path in brackets.
            assertEquals("[" + tmp.getRoot() + "/a.properties]: cannot find property \"missing\"",
                    ex.getMessage());
        }
        try {
            ps.getInt("bad");
            fail();
        } catch (ConfigurationException ex) {
            assertEquals(NumberFormatException.class, ex.getCause().getClass());
        }
    }

    @Test
    public void replacesPlaceholders() {
        Properties p = new Properties();
        p.setProperty("home", "/opt/app");
        p.setProperty("price", "$5\\x");
        PropertySet ps = new PropertySet(p);
        // ${home} is replaced and ${unknown} stays as written. The value of price comes through
        // with its $ and backslash unchanged.
        assertEquals("/opt/app/logs, ${unknown}, $5\\x", ps.replace("${home}/logs, ${unknown}, ${price}"));
    }
}
