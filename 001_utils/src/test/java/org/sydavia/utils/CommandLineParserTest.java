/*
 * Checks CommandLineParser by parsing fixed token arrays and reading the getters afterwards.
 * Options and positional arguments are registered first, and parse then returns whether the tokens
 * produced no errors. Each test appends its own arguments to the options that parser() registers.
 * Errors are kept as strings in the order they arise; more can be added after parsing and printed
 * together.
 */
package org.sydavia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class CommandLineParserTest {

    /**
     * Registers -v/--verbose as a flag, -o/--output and -n as options taking a value, and
     * --dry-run as a long-only flag. A new parser is built on every call, so tests share no parse
     * state.
     */
    private static CommandLineParser parser() {
        return new CommandLineParser()
                .addOption('v', "verbose")
                .addOption('o', "output", true)
                .addOption('n', true)
                .addOption("dry-run");
    }

    @Test
    public void parsesOptionsAndArguments() {
        // Values go to arguments in order: "a" fills source, and targets takes "b" and "c", all
        // the values left over.
        CommandLineParser p = parser().addArgument("source", false).addArgument("targets", 1);
        assertTrue(p.parse(new String[] {"-v", "--output=out.txt", "-n", "5", "a", "b", "c"}));
        assertTrue(p.hasOption('v'));
        assertTrue(p.hasOption("verbose"));
        assertEquals("out.txt", p.getOption('o'));
        assertEquals("5", p.getOption('n'));
        assertFalse(p.hasOption("dry-run"));
        assertEquals("none", p.getOption("dry-run", "none"));
        assertEquals("a", p.getArgument("source"));
        assertEquals(Arrays.asList("b", "c"), p.getArgumentValues("targets"));
        assertFalse(p.hasErrors());
    }

    @Test
    public void shortOptionsTakeValuesFromFollowingTokens() {
        CommandLineParser p = parser().addArgument("rest", 0);
        // Trace: -von sets v to "true", then o takes the next token "x", then n takes the token
        // after that, "-y", even though it starts with a dash; "z" falls through to rest.
        assertTrue(p.parse(new String[] {"-von", "x", "-y", "z"}));
        assertEquals("true", p.getOption('v'));
        assertEquals("x", p.getOption("output"));
        assertEquals("-y", p.getOption('n'));
        assertEquals(Arrays.asList("z"), p.getArgumentValues("rest"));
    }

    @Test
    public void doubleDashEndsOptions() {
        CommandLineParser p = parser().addArgument("rest", 0);
        // After "--", tokens that look like options are passed on as plain argument values.
        assertTrue(p.parse(new String[] {"--dry-run", "--", "-v", "--output=x"}));
        assertTrue(p.hasOption("dry-run"));
        assertFalse(p.hasOption('v'));
        assertEquals(Arrays.asList("-v", "--output=x"), p.getArgumentValues("rest"));
    }

    @Test
    public void valuesAreDealtInRegistrationOrder() {
        CommandLineParser p = new CommandLineParser()
                .addArgument("a", false).addArgument("b", true).addArgument("c", 0, 2);
        // x goes to a and y goes to b; z and w fill c, which takes between 0 and 2 values.
        assertTrue(p.parse(new String[] {"x", "y", "z", "w"}));
        assertEquals("x", p.getArgument("a"));
        assertEquals("y", p.getArgument("b"));
        assertEquals(Arrays.asList("z", "w"), p.getArgumentValues("c"));

        CommandLineParser q = new CommandLineParser()
                .addArgument("a", false).addArgument("b", true).addArgument("c", 0, 2);
        // With one token, only a is filled. b, added with true, is left null without an error, and
        // c falls back to the given default.
        assertTrue(q.parse(new String[] {"x"}));
        assertNull(q.getArgument("b"));
        assertEquals("def", q.getArgument("c", "def"));
    }

    @Test
    public void reportsEachError() {
        CommandLineParser p = parser();
        // Each bad token gives its own message, in token order. --output gets no value from the
        // following "--verbose=1", unlike -n earlier, which took "-y". A flag given with "=1" is
        // rejected, and -n at the end has nothing left to take.
        assertFalse(p.parse(new String[] {"-x", "--nope", "--output", "--verbose=1", "-n"}));
        assertEquals(Arrays.asList(
                "Unknown option -x",
                "Unknown option --nope",
                "No parameter for option --output",
                "Unexpected parameter 1 for option --verbose",
                "No parameter for option -n"), p.getErrors());

        // "1" fills a and "2" is the only value left for b, which needs at least 2. c, added with
        // false, then gets nothing and is reported as not specified.
        p = parser().addArgument("a", false).addArgument("b", 2, 3).addArgument("c", false);
        assertFalse(p.parse(new String[] {"1", "2"}));
        assertEquals(Arrays.asList(
                "Not enough values for argument <b>",
                "Argument <c> is not specified"), p.getErrors());

        // Errors added after parse are printed after the parse errors, one per line. The "\r" is
        // stripped so the check does not depend on the platform line separator.
        p = parser().addArgument("a", true);
        assertFalse(p.parse(new String[] {"1", "2"}));
        p.addError("custom");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.println(new PrintStream(out, true));
        assertEquals("No argument for value \"2\"\ncustom\n", out.toString().replace("\r", ""));
    }

    /**
     * An argument registered after one that takes an unlimited number of values (count 0) is
     * refused with IllegalStateException, since the earlier argument takes every remaining value.
     */
    @Test(expected = IllegalStateException.class)
    public void refusesArgumentAfterUnlimitedOne() {
        new CommandLineParser().addArgument("all", 0).addArgument("more", true);
    }
}
