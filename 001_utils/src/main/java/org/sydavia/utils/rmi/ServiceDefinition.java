/*
 * Derives a stable numbering of a service interface's public methods and a fingerprint of them, so
 * two peers loading the same interface agree on which int id means which Method. Methods are
 * sorted by their generic signature string and numbered in that order, and the signature hashes
 * are XOR-combined into the fingerprint. writeSummary() sends the interface name and fingerprint,
 * and readExternal() checks them against the local definition.
 */
package org.sydavia.utils.rmi;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ServiceDefinition {

    private final Class<?> serviceInterface;
    private final Map<Method, Integer> methodToId;
    private final Method[] idToMethod;
    private final int hashcode;

    public ServiceDefinition(Class<?> serviceInterface) {
        this.serviceInterface = serviceInterface;

        // calculate hashcode of service
        // sort methods by MethodString
        Map<String, Method> tmp = new TreeMap<String, Method>();
        // getMethods() has no fixed order, so sorting by toGenericString() makes the ids the same
        // on both sides; that string includes the declaring type, so methods inherited from
        // different interfaces keep separate keys.
        for (Method m : serviceInterface.getMethods()) {
            tmp.put(m.toGenericString(), m);
        }

        // assign method id
        // calculate hashcode
        int methodId = 0;
        methodToId = new HashMap<Method, Integer>();
        idToMethod = new Method[tmp.size()];
        // The fingerprint is the XOR of each signature string's hash, starting from -1; an
        // interface with no methods yields -1 and an empty id array.
        int hc = -1;
        for (Map.Entry<String, Method> e : tmp.entrySet()) {
            final String n = e.getKey();
            final Method m = e.getValue();
            methodToId.put(m, methodId);
            // The id is the method's position in sorted order, so idToMethod[methodToId.get(m)] is
            // m again.
            idToMethod[methodId++] = m;

            // should be fast and enough
            hc ^= n.hashCode();
        }
        hashcode = hc;
    }

    public Class<?> getServiceInterface() {
        return serviceInterface;
    }

    public Map<Method, Integer> getMethodToId() {
        // Returns the internal map itself, which the caller then shares with this definition.
        return methodToId;
    }

    public Method[] getIdToMethod() {
        return idToMethod;
    }

    public int getHashcode() {
        return hashcode;
    }

    /**
     * Reads exactly what writeSummary() writes: the canonical interface name as UTF, then the
     * fingerprint int; a different name or fingerprint raises IOException.
     */
    public void readExternal(DataInput in) throws IOException {
        String ifname = in.readUTF();
        if (!serviceInterface.getCanonicalName().equals(ifname)) {
            throw new IOException("Service interface mismatch: expected " + serviceInterface.getCanonicalName() + ", but got " + ifname);
        }
        int otherHashcode = in.readInt();
        if (hashcode != otherHashcode) {
            throw new IOException("Service interface mismatch: expected " + hashcode + ", but got " + otherHashcode);
        }
    }

    public void writeSummary(DataOutput out) throws IOException {
        out.writeUTF(serviceInterface.getCanonicalName());
        out.writeInt(hashcode);
    }

    @Override
    public int hashCode() {
        return hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ServiceDefinition other = (ServiceDefinition) obj;
        // The fingerprint is compared first as a cheap reject before the full array and map
        // comparisons.
        if (hashcode != other.hashcode)
            return false;
        if (!Arrays.equals(idToMethod, other.idToMethod))
            return false;
        if (methodToId == null) {
            if (other.methodToId != null)
                return false;
        } else if (!methodToId.equals(other.methodToId))
            return false;
        if (serviceInterface == null) {
            if (other.serviceInterface != null)
                return false;
        } else if (!serviceInterface.equals(other.serviceInterface))
            return false;
        return true;
    }
}
