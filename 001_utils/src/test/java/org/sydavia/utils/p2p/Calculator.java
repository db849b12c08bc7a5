package org.sydavia.utils.p2p;

import java.lang.management.ManagementFactory;

/**
 * The service that the tests export; its main serves it from a child process.
 */
public interface Calculator {

    int add(int a, int b);

    String processName();

    class Impl implements Calculator {
        public int add(int a, int b) {
            return Math.addExact(a, b);
        }

        public String processName() {
            return ManagementFactory.getRuntimeMXBean().getName();
        }
    }

    class Child {
        public static void main(String[] args) throws Exception {
            BasePeerToPeerService.getStdioService().exportLocalService("calc", Calculator.class, new Impl());
            Thread.sleep(Long.MAX_VALUE);
        }
    }
}
