package org.sydavia.utils.example;

import java.util.List;

import org.sydavia.utils.CommandLineParser;
import org.sydavia.utils.p2p.BasePeerToPeerService;
import org.sydavia.utils.p2p.SubProcessPeerToPeerService;

/**
 * The README's example: adds the numbers given on the command line in a child process of its
 * own. The parent starts this class again with <code>--child</code>; the child serves
 * {@link Adder} on its standard input and output.
 */
public class Main {

    /**
     * The service that the child serves.
     */
    public interface Adder {
        /**
         * @param values numbers to add
         * @return their sum
         */
        long sum(long[] values);
    }

    /**
     * @param args <code>[--child] number...</code>
     */
    public static void main(String[] args) throws Exception {
        CommandLineParser cl = new CommandLineParser().addOption("child").addArgument("number", 0);
        cl.parse(args);
        List<String> values = cl.getArgumentValues("number");
        long[] numbers = new long[values.size()];
        for (int i = 0; i < numbers.length; i++) {
            try {
                numbers[i] = Long.parseLong(values.get(i));
            } catch (NumberFormatException ex) {
                cl.addError("Not a number: " + values.get(i));
            }
        }
        if (cl.hasErrors()) {
            cl.println(System.err);
            System.exit(2);
        }

        if (cl.hasOption("child")) {
            BasePeerToPeerService.getStdioService().exportLocalService("adder", Adder.class, new Adder() {
                public long sum(long[] values) {
                    long r = 0;
                    for (long v : values) {
                        r += v;
                    }
                    return r;
                }
            });
            // the parent ends this process when it shuts the service down
            Thread.sleep(Long.MAX_VALUE);
        }

        SubProcessPeerToPeerService child = new SubProcessPeerToPeerService(System.getProperty("java.home")
                + "/bin/java -cp " + System.getProperty("java.class.path") + ' ' + Main.class.getName() + " --child");
        try {
            Adder adder;
            // null until the child has exported the service
            while ((adder = child.importRemoteService("adder", Adder.class)) == null) {
                Thread.sleep(100);
            }
            System.out.println("Sum computed by the child: " + adder.sum(numbers));
        } finally {
            child.shutdown();
        }
    }
}
