package org.sydavia.utils;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Command line parser.
 */
public class CommandLineParser {
    /**
     * The zero char marks "no short name", so '\0' itself can never be registered as a short
     * option.
     */
    private static final char NO_SHORT_NAME = (char) 0;

    private final Map<Character, Option> shortOptions = new HashMap<Character, Option>();

    private final Map<String, Option> longOptions = new HashMap<String, Option>();

    /**
     * Insertion order matters here because parse hands out argument values in the order the
     * arguments were registered.
     */
    private final Map<String, Argument> arguments = new LinkedHashMap<String, Argument>();

    /**
     * Kept only so that an argument registered after one whose max is Integer.MAX_VALUE can be
     * rejected.
     */
    private Argument lastAddedArgument = null;

    /**
     * Shared by parse and addError and never cleared, so earlier errors stay in the list and count
     * towards the result of parse.
     */
    private List<String> errors = new LinkedList<String>();

    /**
     * Short options with parameter whose values are expected in the following tokens.
     */
    private List<Option> shortOptionsPending = new LinkedList<Option>();


    /**
     * Registers command line option (e.g. --key=value, --flag, -k). At least one of short or
     * long option names must be provided.
     *
     * @param shortName     short option name (e.g. <code>k</code> for <code>-k</code>).
     *                      <code>'\0'</code> means there's no short option name.
     * @param longName      long option name (e.g. <code>key</code> for <code>--key=value</code>)
     * @param withParameter <code>true</code> if this is a parametrized option (e.g. <code>k</code>
     *                      or <code>key</code> above)
     * @return this (for chaining)
     */
    public CommandLineParser addOption(char shortName, String longName, boolean withParameter) {
        Option o = new Option(shortName, longName, withParameter);

        if (shortName == NO_SHORT_NAME && longName == null) {
            throw new IllegalArgumentException("Either short or long option name must be provided");
        }

        // HashMap.put returns the previous mapping, so storing the option and detecting a
        // duplicate name happen in one step.
        if (shortName != NO_SHORT_NAME && shortOptions.put(shortName, o) != null) {
            throw new IllegalArgumentException("Option with short name '" + shortName + "' is already registered");
        }

        if (longName != null && longOptions.put(longName, o) != null) {
            throw new IllegalArgumentException("Option with long name '" + longName + "' is already registered");
        }

        return this;
    }

    /**
     * Registers short command line option (e.g. -k value, -k).
     *
     * @param shortName     short option name (e.g. <code>k</code> for <code>-k</code>)
     * @param withParameter <code>true</code> if this is a parametrized option (e.g. <code>k</code>
     *                      above)
     * @return this (for chaining)
     */
    public CommandLineParser addOption(char shortName, boolean withParameter) {
        return addOption(shortName, null, withParameter);
    }

    /**
     * Registers long command line option (e.g. --key=value, --key).
     *
     * @param longName      long option name (e.g. <code>key</code> for <code>--key=value</code>)
     * @param withParameter <code>true</code> if this is a parametrized option (e.g. <code>key</code>
     *                      above)
     * @return this (for chaining)
     */
    public CommandLineParser addOption(String longName, boolean withParameter) {
        return addOption(NO_SHORT_NAME, longName, withParameter);
    }

    /**
     * Registers basic option (e.g. -k). I.e. <code>addOption(shortName, longName, false)</code>.
     *
     * @param shortName short option name
     * @param longName  long option name
     * @return this (for chaining)
     */
    public CommandLineParser addOption(char shortName, String longName) {
        return addOption(shortName, longName, false);
    }

    /**
     * Registers short basic option (e.g. -k).
     *
     * @param shortName short option name
     * @return this (for chaining)
     */
    public CommandLineParser addOption(char shortName) {
        return addOption(shortName, null, false);
    }

    /**
     * Registers long basic option (e.g. --key).
     *
     * @param longName long option name
     * @return this (for chaining)
     */
    public CommandLineParser addOption(String longName) {
        return addOption(NO_SHORT_NAME, longName, false);
    }

    /**
     * Registers command line argument with a single value. The name is used in messages.
     * If <code>optional == true</code> then the argument takes 0..1 values, otherwise exactly 1 value.
     * Values are assigned to arguments in registration order, so an optional argument followed
     * by further arguments will consume a value before them.
     *
     * @param name     argument name (used in messages)
     * @param optional <code>true</code> if the argument may be omitted
     * @return this (for chaining)
     * @throws IllegalStateException if the argument follows an unlimited argument
     * @throws IllegalArgumentException if <code>name</code> is already used
     */
    public CommandLineParser addArgument(final String name, boolean optional) {
        // Optional means the range 0..1 and required means 1..1.
        return addArgument(name, optional ? 0 : 1, 1);
    }

    /**
     * Registers command line argument. An argument may have more than one value
     * (like -s value1 value2), but no other argument may follow an argument with unlimited
     * number of values, since the split of values between them would be ambiguous.
     *
     * @param name        argument name (used in messages)
     * @param minArgCount minimum number of values for this argument
     * @param maxArgCount maximum number of values for this argument
     * @return this (for chaining)
     * @throws IllegalStateException if the argument follows an unlimited argument
     * @throws IllegalArgumentException if <code>name</code> is already used
     */
    public CommandLineParser addArgument(final String name, int minArgCount, int maxArgCount) {
        // Integer.MAX_VALUE marks an unlimited argument. Such an argument takes every remaining
        // value, so no argument after it could ever receive one.
        if (lastAddedArgument != null && lastAddedArgument.max == Integer.MAX_VALUE) {
            throw new IllegalStateException("Cannot add argument after argument with unlimited number of values");
        }

        lastAddedArgument = new Argument(name, minArgCount, maxArgCount);
        if (arguments.put(name, lastAddedArgument) != null) {
            throw new IllegalArgumentException("Argument with name '" + name + "' is already registered");
        }

        return this;
    }

    /**
     * Registers command line argument with unlimited number of values.
     * See {@link #addArgument(String, int, int)} for more details.
     *
     * @param name         argument name (used in messages)
     * @param minArgCount  minimum number of values for this argument
     * @return this (for chaining)
     * @throws IllegalStateException if the argument follows an unlimited argument
     * @throws IllegalArgumentException if <code>name</code> is already used
     */
    public CommandLineParser addArgument(final String name, int minArgCount) {
        return addArgument(name, minArgCount, Integer.MAX_VALUE);
    }

    /**
     * Parses command line. After parsing values of options may be obtained (e.g. {@link #getOption(char)} etc.)
     *
     * @param args command line
     * @return <code>true</code> if there are no errors (i.e. {@link #getErrors()} would be empty), <code>false</code> otherwise.
     */
    public boolean parse(String[] args) {
        // Declared outside the loop because afterwards i points at the first argument value, and
        // the loops below continue from there.
        int i;
        for (i = 0; i < args.length; ++i) {
            final String s = args[i];
            // Pending short options take their values first, in the order the options appeared. A
            // token is taken verbatim even if it starts with '-'. Example: with a and b both
            // parametrized, "-ab x -y" gives a="x" and b="-y".
            if (shortOptionsPending.size() > 0) {
                Option o = shortOptionsPending.remove(0);
                o.value = s;
            }
            else if (s.length() <= 0 || s.charAt(0) != '-') {
                break;
            }
            else if (s.length() == 1) {
                // a lone "-" (e.g. standard input) ends the options and is the first value
                break;
            }
            else if (s.charAt(1) == '-') {
                // "--" ends option parsing and is skipped. Tokens after it are argument values
                // even if they start with '-'.
                if (s.length() == 2) {
                    ++i;
                    break;
                }
                else {
                    processLongOption(s.substring(2));
                }
            }
            else {
                processShortOptions(s.substring(1));
            }
        }

        // Options still waiting here ran out of tokens. Only short options are ever queued, so
        // shortName is set.
        for (Option o: shortOptionsPending) {
            errors.add("No parameter for option -" + o.shortName);
        }

        //
        // Argument with range min..Integer.MAX_VALUE cannot be followed by any other argument
        // definition
        //
        for (Argument a: arguments.values()) {
            // Values are dealt greedily: each argument takes up to max values before the next one
            // gets any. Example: a(1..1), b(0..1) and c(0..unlimited) with "x y z w" give a=[x],
            // b=[y], c=[z, w]. For an unlimited argument this loop ends only when the values run
            // out.
            for (int j = 0; j < a.max; ++j) {
                if (i >= args.length) {
                    if (j < a.min) {
                        // No values at all gives one error and ends the inner loop. The outer loop
                        // goes on, so each later required argument reports the same way.
                        if (j == 0) {
                            errors.add("Argument <" + a.name + "> is not specified");

                            //
                            // Doesn't make any sense to add any other errors
                            //
                            break;
                        }
                        else {
                            // Some values but fewer than min give one error, and the break below
                            // then ends this argument.
                            errors.add("Not enough values for argument <" + a.name + '>');
                        }
                    }

                    break;
                }
                else {
                    a.values.add(args[i]);
                    ++i;
                }
            }
        }

        //
        // Arguments exceeding argument definition
        //
        for (; i < args.length; ++i) {
            // Every value left over after all arguments have reached their max is reported
            // separately.
            errors.add("No argument for value \"" + args[i] + '"');
        }

        // Counts every error in the list, including any added through addError before parsing.
        return errors.size() == 0;
    }

    /**
     * Adds error to internal error list. May be used to add post-parsing specific errors.
     *
     * @param e error text
     */
    public void addError(String e) {
        errors.add(e);
    }

    /**
     * Checks for errors.
     *
     * @return <code>true</code> if there are errors, <code>false</code> otherwise.
     */
    public boolean hasErrors() {
        return errors.size() > 0;
    }

    /**
     * Returns error collection.
     * @return collection of errors.
     */
    public Collection<String> getErrors() {
        // Returns the internal list itself, so changes made through it affect hasErrors and parse.
        return errors;
    }

    /**
     * Prints errors to stream.
     * @param target stream to print errors to.
     */
    public void println(PrintStream target) {
        for (String e: errors) {
            target.println(e);
        }
    }

    /**
     * Returns <code>true</code> if an option is defined. If option at hand has been registered as having
     * parameter and --key=value or -k value has been passed then after parsing this will also mean that
     * value is not <code>null</code> (i.e. <code>getOption(name) != null</code> also holds true).
     *
     * @param shortName short option name
     * @return <code>true</code> if an option is defined, <code>false</code> otherwise
     */
    public boolean hasOption(char shortName) {
        // The name must be registered. Otherwise get returns null and dereferencing it throws
        // NullPointerException. The value stays null until parse sets it.
        return shortOptions.get(shortName).value != null;
    }

    /**
     * @see #hasOption(char)
     */
    public boolean hasOption(String longName) {
        return longOptions.get(longName).value != null;
    }

    /**
     * Returns values of options. The returned value is:
     *
     * <ul>
     *   <li><strong><code>null</code></strong> if the option is missing in command line or has been defined
     *       as having parameter but its parameter is missing</li>
     *   <li><strong><code>"true"</code></strong> if the option has been defined as not having parameter</li>
     *   <li><strong><i>actual value</i></strong> if the option has been defined as having parameter
     *       and this parameter is specified in command line (i.e. --key=value or -k value)</li>
     * </ul>
     *
     * @param shortName short option name
     * @return values of options.
     */
    public String getOption(char shortName) {
        // The name must be registered, as in hasOption.
        return shortOptions.get(shortName).value;
    }

    /**
     * @see #getOption(char)
     */
    public String getOption(char shortName, String def) {
        String r = getOption(shortName);
        return r != null ? r : def;
    }

    /**
     * @see #getOption(char)
     */
    public String getOption(String longName) {
        // The name must be registered, as in hasOption.
        return longOptions.get(longName).value;
    }

    /**
     * @see #getOption(char)
     */
    public String getOption(String longName, String def) {
        String r = getOption(longName);
        return r != null ? r : def;
    }

    /**
     * Gets argument value. If argument has many values (e.g. -w 1 2 3) then only
     * the first one is returned. If argument has not been parsed yet or no argument is set
     * in command line then <code>null</code> is returned.
     *
     * @param name argument name
     * @return argument value or <code>null</code>
     */
    public String getArgument(String name) {
        // The name must be registered. Before parse the list is empty, so null is returned.
        List<String> values = arguments.get(name).values;
        return values.size() > 0 ? values.get(0) : null;
    }

    /**
     * @see #getArgument(String)
     */
    public String getArgument(String name, String def) {
        String r = getArgument(name);
        return r != null ? r : def;
    }

    /**
     * Returns list of argument values.
     * @param name argument name.
     * @return list.
     */
    public List<String> getArgumentValues(String name) {
        // This is the parser's own list, not a copy, so modifying it changes what getArgument
        // returns.
        return arguments.get(name).values;
    }

    private void processShortOptions(String s) {
        // Each character is a separate option. "-kvalue" is read as -k -v -a -l -u -e even when k
        // takes a parameter; the parameter must come in the next token. An unknown character adds
        // an error, and the remaining characters are still processed.
        for (char c: s.toCharArray()) {
            Option o = shortOptions.get(c);
            if (o == null) {
                errors.add("Unknown option -" + c);
            }
            else if (o.withParameter) {
                // The value is filled in later by parse from the following tokens.
                shortOptionsPending.add(o);
            }
            else {
                o.value = "true";
            }
        }
    }

    private void processLongOption(String s) {
        String name;
        String value;

        // Only the first '=' splits the token: "--key=a=b" gives name "key" and value "a=b".
        // "--key=" gives an empty but non-null value, which counts as given.
        int i = s.indexOf('=');
        if (i != -1) {
            name = s.substring(0, i);
            value = s.substring(i + 1);
        }
        else {
            name = s;
            value = null;
        }

        Option o = longOptions.get(name);
        if (o == null) {
            errors.add("Unknown option --" + name);
            return ;
        }

        if (o.withParameter) {
            if (value == null) {
                errors.add("No parameter for option --" + name);
            }
            else {
                o.value = value;
            }
        }
        else {
            // A flag given a value still gets this error, but it is set to "true" anyway.
            if (value != null) {
                errors.add("Unexpected parameter " + value + " for option --" + name);
            }
            o.value = "true";
        }
    }

    /**
     * Holds the parse state: value is null if the option was not seen, "true" for a flag, and the
     * parameter otherwise. The long name is not stored here; only the longOptions key holds it.
     */
    private static final class Option {
        private final char shortName;

        private final boolean withParameter;

        private String value;

        /**
         * @param shortName     short option name
         * @param longName      long option name
         * @param withParameter <code>true</code> if this is a parametrized option (e.g. <code>key</code> for
         *                      <code>--key=value</code> or <code>k</code> for <code>-k value</code>).
         */
        public Option(char shortName, String longName, boolean withParameter) {
            this.shortName = shortName;
            this.withParameter = withParameter;
        }
    }

    private static final class Argument {
        private final String name;

        private final int min;

        private final int max;

        /**
         * Filled only by parse, and never holds more than max entries.
         */
        private final List<String> values = new LinkedList<String>();

        public Argument(String name, int min, int max) {
            this.name = name;
            this.min = min;
            this.max = max;
        }
    }
}
