/*
 * Records, for every method of the inherited service definition, whether it is read-only or
 * read-write, reading its runtime annotations once at construction. Flags sit in an array indexed
 * by the same method id as getIdToMethod(), so a caller holding a method id can query it.
 */
package org.sydavia.utils.imdb;

import java.lang.reflect.Method;

import org.sydavia.utils.rmi.ServiceDefinition;

public class ImdbServiceDefinition extends ServiceDefinition {

    private final boolean[] isReadonlyMethod;

    public ImdbServiceDefinition(Class<?> serviceInterface)
            throws IllegalArgumentException {

        super(serviceInterface);

        isReadonlyMethod = new boolean[getIdToMethod().length];

        for (int i = 0; i < isReadonlyMethod.length; i++) {
            Method m = getIdToMethod()[i];
            // @ReadOnlyMethod is checked first, so a method carrying both annotations counts as
            // read-only; a method with neither rejects the whole interface.
            if (m.getAnnotation(ReadOnlyMethod.class) != null) {
                isReadonlyMethod[i] = true;
            } else if (m.getAnnotation(ReadWriteMethod.class) != null) {
                isReadonlyMethod[i] = false;
            } else {
                throw new IllegalArgumentException(
                        "Method " + m + " does not have @"
                        + ReadOnlyMethod.class.getSimpleName() + " or @"
                        + ReadWriteMethod.class.getSimpleName()
                        + " annotations");
            }
        }

    }

    public boolean isReadonlyMethod(int i) {
        return isReadonlyMethod[i];
    }

}
