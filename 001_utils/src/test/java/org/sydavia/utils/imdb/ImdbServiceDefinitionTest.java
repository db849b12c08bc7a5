/*
 * Checks that ImdbServiceDefinition classifies each interface method by its @ReadOnlyMethod or
 * @ReadWriteMethod annotation, looked up through the method id from getMethodToId. An interface
 * with a method carrying neither annotation is rejected with IllegalArgumentException.
 */
package org.sydavia.utils.imdb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ImdbServiceDefinitionTest {

    public interface Store {
        @ReadOnlyMethod
        String get(String key);

        @ReadWriteMethod
        void put(String key, String value);
    }

    /**
     * put has no annotation, which makes the constructor throw.
     */
    public interface Unmarked {
        @ReadOnlyMethod
        String get(String key);

        void put(String key, String value);
    }

    @Test
    public void tellsReadOnlyFromReadWriteMethods() throws Exception {
        ImdbServiceDefinition d = new ImdbServiceDefinition(Store.class);
        assertTrue(d.isReadonlyMethod(d.getMethodToId().get(Store.class.getMethod("get", String.class))));
        assertFalse(d.isReadonlyMethod(d.getMethodToId().get(Store.class.getMethod("put", String.class, String.class))));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesUnmarkedMethods() {
        new ImdbServiceDefinition(Unmarked.class);
    }
}
