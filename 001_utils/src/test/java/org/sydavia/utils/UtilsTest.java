/*
 * Checks the Utils helpers: reading a classpath resource, loading property files (including a
 * missing one), moving a file to its .bak backup, and converting between comma strings, joined
 * strings, lists and arrays.
 */
package org.sydavia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String content) throws IOException {
        File f = new File(tmp.getRoot(), name);
        FileWriter w = new FileWriter(f);
        w.write(content);
        w.close();
        return f;
    }

    @Test
    public void readsResourceAndProperties() throws Exception {
        assertEquals("first line\nsecond line", Utils.getResource("utils-resource.txt"));
        // A missing property file yields an empty Properties instead of an exception.
        assertTrue(Utils.loadProperties(new File(tmp.getRoot(), "none.properties")).isEmpty());
        File a = write("a.properties", "a=1\n");
        assertEquals("1", Utils.loadProperties(a).getProperty("a"));
        // the file is closed again: no open descriptor of this process points at it
        String path = a.getCanonicalPath();
        // Each entry in /proc/self/fd (Linux only) links to the file an open descriptor refers to,
        // so a match would mean loadProperties left the file open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(path.equals(fd.getCanonicalPath()));
        }
    }

    @Test(expected = RuntimeException.class)
    public void missingResourceThrows() {
        Utils.getResource("no-such-resource.txt");
    }

    @Test
    public void backupReplacesOlderBackup() throws Exception {
        File f = write("data.txt", "new");
        write("data.txt.bak", "old");
        // backup moves data.txt to data.txt.bak and replaces the older backup that held "old".
        Utils.backup(f);
        assertFalse(f.exists());
        File bak = new File(f.getPath() + ".bak");
        assertEquals("new", new String(Files.readAllBytes(bak.toPath()), "UTF-8"));
        // Backing up a file that no longer exists does not throw and leaves the existing backup in
        // place.
        Utils.backup(f);
        assertTrue(bak.exists());
    }

    @Test
    public void convertsCommaStringsAndCollections() {
        // Each entry is trimmed, including the trailing space after "c", and the empty entry
        // between ",," is kept; null gives an empty list.
        assertEquals(Arrays.asList("a", "b", "", "c"), Utils.splitCommaString("a, b,,c "));
        assertEquals(Collections.emptyList(), Utils.splitCommaString(null));
        List<String> list = Arrays.asList("abc", "def");
        assertEquals("abc+def", Utils.toString("+", list));
        assertEquals("abc,def", Utils.toCommaString(list));
        // The varargs form joins any objects by their string form, and joining no elements gives
        // "".
        assertEquals("1,2", Utils.toCommaString(1, 2));
        assertEquals("", Utils.toString("+"));
        // The element class decides the type of the returned array.
        assertArrayEquals(new String[] {"abc", "def"}, Utils.toArray(String.class, list));
    }
}
