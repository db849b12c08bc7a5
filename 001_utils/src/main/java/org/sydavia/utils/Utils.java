package org.sydavia.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Usual suspects - functions which are missing in java.*.
 */
public class Utils {
    /**
     * Reads resource from class path.
     *
     * @param name resource name.
     * @return resource content (uses default system encoding).
     *
     * @throws RuntimeException if the resource cannot be found or read
     */
    public static String getResource(String name) throws RuntimeException {
        // Uses the system class loader, so only resources visible on the system class path are
        // found.
        InputStream is = ClassLoader.getSystemResourceAsStream(name);
        if (is == null) {
            throw new RuntimeException("Cannot find resource \"" + name + "\"");
        }

        StringBuilder sb = new StringBuilder(4096);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is))) {
            String s;
            // readLine strips line terminators and lines are rejoined with '\n', so "\r\n" endings
            // become "\n" and a final newline is dropped.
            while ((s = r.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(s);
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Unexpected error reading resource \"" + name + "\"", e);
        }
        return sb.toString();
    }

    /**
     * Loads properties from the given file. If the file does not exist, empty properties are returned.
     */
    public static Properties loadProperties(File f) throws ConfigurationException {
        Properties props = new Properties();
        // A missing file gives empty properties, but a file that exists and cannot be read throws.
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                props.load(in);
            }
            catch (Exception ex) {
                throw new ConfigurationException(f.toString(), ex);
            }
        }
        return props;
    }

    /**
     * Moves <code>f</code> to <code>(f.getAbsolutePath() + ".bak")</code>.
     * <ul>
     *   <li>If there's no <code>f</code> then nothing is done</li>
     *   <li>If there's <code>.bak</code> and it cannot be deleted exception is thrown</li>
     * </ul>
     * @param f file to backup
     * @throws IOException if the old backup cannot be deleted or the file cannot be renamed
     */
    public static void backup(File f) throws IOException {
      if (!f.exists()){
        return ;
      }

      File bak = new File(f.getAbsolutePath() + ".bak");
      // The old backup is deleted first because File.renameTo does not reliably replace an
      // existing target.
      if (bak.exists() && !bak.delete()) {
        throw new IOException("Failed to delete backup file \"" + bak + '\"');
      }

      if (!f.renameTo(bak)) {
        throw new IOException("Failed to create backup file \"" + bak + '\"');
      }
    }

    /**
     * Splits string in form "a, b, c" to [a, b, c].
     *
     * @param src comma string or <code>null</code>. <code>null</code> values results in an empty list.
     * @return list [a, b, c] or []
     */
    public static List<String> splitCommaString(String src) {
        List<String> r = new LinkedList<String>();

        if (src != null) {
            // Example: "a, b,,c " gives [a, b, "", c]. An empty string gives [""], so only null
            // yields an empty list.
            for (int prevIdx = 0;;) {
                int idx = src.indexOf(',', prevIdx);
                if (idx == -1) {
                    r.add(src.substring(prevIdx).trim());
                    break;
                }
                else {
                    r.add(src.substring(prevIdx, idx).trim());
                    prevIdx = idx + 1;
                }
            }
        }

        return r;
    }

    /**
     * Converts collection of objects to string. Each collection element is converted
     * to string by {@link Object#toString()} and elements are separated by separator.
     *
     * For example,
     * toString("+", [abc, def]) is "abc+def"
     * toString(",", [abc, def]) is "abc,def"
     * toString("+", []) is ""
     *
     * @param separator separator string.
     * @param objects collection of objects to be connected to string.
     * @param <T> object type.
     * @return string.
     */
    public static <T> String toString(String separator, Collection<T> objects) {
        StringBuilder sb = new StringBuilder(64);
        boolean first = true;

        for (T s: objects) {
            // The separator goes before each element except the first.
            if (!first) {
                sb.append(separator);
            }
            sb.append(s);
            first = false;
        }

        return sb.toString();
    }

    /**
     * Converts collection of objects to comma string (e.g. "abc,def,thj").
     * See {@link #toString(String, java.util.Collection)} for details.
     */
    public static <T> String toCommaString(Collection<T> objects) {
        return toString(",", objects);
    }

    /**
     * Array form of toString(String, Collection). With no objects it returns "".
     */
    public static <T> String toString(String separator, T... objects) {
        return toString(separator, Arrays.asList(objects));
    }

    public static <T> String toCommaString(T... objects) {
        return toString(",", objects);
    }

    public static <T> T[] toArray(Class<T> cls, Collection<T> c) {
        // Array.newInstance creates an array of the runtime class cls, so the cast holds. Its size
        // matches the collection, so toArray fills it in place.
        T[] a = (T[]) Array.newInstance(cls, c.size());
        return c.toArray(a);
    }
}
