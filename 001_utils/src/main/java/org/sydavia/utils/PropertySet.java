package org.sydavia.utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The class is a set of {@link Properties} with some additional functionality.
 */
public class PropertySet {
    private static final Logger LOGGER = Logger.getLogger(PropertySet.class);
    /**
     * The match is non-greedy, so "${a}${b}" yields two placeholders. ".+" needs at least one
     * character, so "${}" is left as text.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{(.+?)\\}");


    /**
     * Only used by toString, to tag log and exception messages.
     */
    private final String name;

    /**
     * Lookups go in list order and the first non-null value wins.
     */
    private final List<Properties> props;

    /**
     * Creates property set from property files.
     *
     * @param files property files. The very first file contains the most prioritized
     *              properties i.e. files[0].getProperty(name) is called first and
     *              if value is found then it is returned otherwise files[1] is checked.
     *
     * @throws ConfigurationException if a file cannot be read
     */
    public PropertySet(String... files) throws ConfigurationException {
        name = Utils.toCommaString(files);
        props = new ArrayList<Properties>(files.length);

        for (String f: files) {
            Properties p = new Properties();

            // Any failure, including a missing file, aborts building the whole set.
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            }
            catch (Exception ex) {
                throw new ConfigurationException(this + ": unexpected error reading \"" + f + "\"", ex);
            }

            props.add(p);
        }
    }

    /**
     * See {@link #PropertySet(String...)}.
     */
    public PropertySet(File... files) throws ConfigurationException {
        name = Utils.toCommaString(files);
        props = new ArrayList<Properties>(files.length);

        for (File f: files) {
            Properties p = new Properties();

            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            }
            catch (Exception ex) {
                throw new ConfigurationException(this + ": unexpected error reading \"" + f + "\"", ex);
            }

            props.add(p);
        }
    }

    /**
     * See {@link #PropertySet(String...)}.
     */
    public PropertySet(Properties... props) {
        this.name = "<runtime>";
        // Arrays.asList keeps the caller's array as its backing store, so replacing an element
        // there changes the lookups here.
        this.props = Arrays.asList(props);
    }

    /**
     * Gets property value. Unlike {@link #getString(String)} this function does not throw
     * an exception but returns <code>null</code> instead if property is not found.
     *
     * @param name property name
     * @return property value or <code>null</code> if property not found
     */
    public String get(String name) {
        for (Properties p: props) {
            String r = p.getProperty(name);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /**
     * Gets property value. In case if property is not found exception is thrown.
     *
     * @param name property name.
     * @return property value.
     * @throws ConfigurationException if property is not found
     */
    public String getString(String name) throws ConfigurationException {
        String r = get(name);

        if (r == null) {
            throw new ConfigurationException(this + ": cannot find property \"" + name + "\"");
        }

        return r;
    }

    /**
     * Gets property value.
     *
     * @param name property name.
     * @param def  default value which is returned if there's no property with the given name
     * @return property value.
     */
    public String getString(String name, String def) {
        for (Properties p: props) {
            String r = p.getProperty(name);
            if (r != null) {
                return r;
            }
        }
        return def;
    }

    /**
     * Gets property value. In case if property is not found or not an integer
     * an exception is thrown.
     *
     * @param name property name.
     * @return integer property value.
     * @throws ConfigurationException if property is not found or not an integer
     */
    public int getInt(String name) throws ConfigurationException {
        String r = getString(name);

        try {
            // Integer.parseInt rejects surrounding spaces, and Properties.load keeps trailing
            // blanks, so a value of "8080 " fails here.
            return Integer.parseInt(r);
        }
        catch (NumberFormatException nfex) {
            throw new ConfigurationException(this + ": value of property \"" + name + "\" (" + r + ") is not a valid integer", nfex);
        }
    }

    /**
     * Gets property value. An attempt is made to read an integer. In case of failure
     * the given default value is returned.
     *
     * @param name property name.
     * @param def  default value which is returned if there's no property with the given name
     * @return integer property value.
     */
    public int getInt(String name, int def) {
        String r = get(name);

        if (r == null) {
            return def;
        }

        try {
            // A value that does not parse gives def with a warning, the same as a missing one.
            return Integer.parseInt(r);
        }
        catch (NumberFormatException nfex) {
            LOGGER.warn(this + ": value of property \"" + name + "\" (" + r + ") is not a valid integer, usign default value " + def);
            return def;
        }
    }

    /**
     * Replaces all ${property} occurrences in the given String with the corresponding property value.
     * The LOGGER is informed for both success ({@link org.apache.log4j.Level#DEBUG}) and failure ({@link org.apache.log4j.Level#WARN}).
     *
     * @param str string to work on
     * @return string with all ${property} occurrences (minus the ones that cannot be resolved) replaced with
     *         the corresponding property values.
     */
    public String replace(String str) {
        Matcher m = PLACEHOLDER_PATTERN.matcher(str);
        StringBuffer sb = new StringBuffer(str.length());

        // Only the original string is scanned, so a substituted value that contains ${x} is not
        // expanded again.
        while (m.find()) {
            String name = m.group(1);
            String value = get(name);

            if (value != null) {
                LOGGER.debug(this + ": replaced \"" + m.group() + "\" with \"" + value + "\"");
                // quoteReplacement keeps '$' and '\' in the value literal. Without it they would
                // be read as group references or escapes.
                m.appendReplacement(sb, Matcher.quoteReplacement(value));
            }
            else {
                LOGGER.warn(this + ": no property for \"" + m.group() + "\"");
                // An unresolved placeholder is written back unchanged. With a=1, "${a}/${b}"
                // becomes "1/${b}".
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
            }
        }
        m.appendTail(sb);

        return sb.toString();
    }

    @Override
    public String toString() {
        return '[' + name + ']';
    }
}
