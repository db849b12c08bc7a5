/*
 * Describes one exported service and travels to the peer in compact form: only the service id, the
 * interface's binary name and a signature hash are serialized. Both sides derive method ids from
 * the interface itself by sorting its public methods by generic signature, so ids agree without
 * being sent. The receiving side resolves the interface locally and rejects it if its computed
 * hash differs.
 */
package org.sydavia.utils.p2p;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

class PeerToPeerServiceDefinition implements Externalizable {

    private int serviceId;
    private Class<?> serviceInterface;
    private Map<Method, Integer> methodToId;
    private Method[] idToMethod;
    private int hashcode;

    public PeerToPeerServiceDefinition(int serviceId, Class<?> serviceInterface) {
        this.serviceId = serviceId;
        processInterface(serviceInterface);
    }

    /**
     * Public no-argument constructor required for Externalizable deserialization; readExternal
     * then fills every field.
     */
    public PeerToPeerServiceDefinition() {
    }

    public int getServiceId() {
        return serviceId;
    }

    public Class<?> getServiceInterface() {
        return serviceInterface;
    }

    public Map<Method, Integer> getMethodToId() {
        return methodToId;
    }

    public Method[] getIdToMethod() {
        return idToMethod;
    }

    /**
     * Signature hash of the interface, distinct from hashCode.
     */
    public int getHashcode() {
        return hashcode;
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        serviceId = in.readInt();
        String ifname = in.readUTF();
        int otherHashcode = in.readInt();
        // Recomputes ids and hash from the locally loaded interface; Class.forName resolves it
        // with this class's loader.
        processInterface(Class.forName(ifname));
        // Different method sets or signatures on the two sides change the hash in all but rare
        // cases and make the whole readObject fail.
        if (hashcode != otherHashcode) {
            throw new ClassNotFoundException("Local and remote class signatures do not match for interface " + ifname);
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(serviceId);
        // binary name, so that Class.forName can resolve nested interfaces too
        out.writeUTF(serviceInterface.getName());
        out.writeInt(hashcode);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + hashcode;
        result = prime * result + Arrays.hashCode(idToMethod);
        result = prime * result + ((methodToId == null) ? 0 : methodToId.hashCode());
        result = prime * result + serviceId;
        result = prime * result + ((serviceInterface == null) ? 0 : serviceInterface.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PeerToPeerServiceDefinition other = (PeerToPeerServiceDefinition) obj;
        if (hashcode != other.hashcode) {
            return false;
        }
        if (!Arrays.equals(idToMethod, other.idToMethod)) {
            return false;
        }
        if (methodToId == null) {
            if (other.methodToId != null) {
                return false;
            }
        } else if (!methodToId.equals(other.methodToId)) {
            return false;
        }
        if (serviceId != other.serviceId) {
            return false;
        }
        if (serviceInterface == null) {
            if (other.serviceInterface != null) {
                return false;
            }
        } else if (!serviceInterface.equals(other.serviceInterface)) {
            return false;
        }
        return true;
    }

    private void processInterface(Class<?> serviceInterface) {
        this.serviceInterface = serviceInterface;
        // Sorting by toGenericString gives the same order on both sides, whatever order getMethods
        // returns.
        Map<String, Method> tmp = new TreeMap<String, Method>();
        for (Method m : serviceInterface.getMethods()) {
            tmp.put(m.toGenericString(), m);
        }
        int methodId = 0;
        methodToId = new HashMap<Method, Integer>();
        idToMethod = new Method[tmp.size()];
        // Starts at -1 and XORs in each signature string's hash, so the result ignores order: for
        // signatures a and b it is -1 ^ a.hashCode() ^ b.hashCode().
        hashcode = -1;
        for (Map.Entry<String, Method> e : tmp.entrySet()) {
            String n = e.getKey();
            Method m = e.getValue();
            // Ids run from 0 to n-1 in sorted signature order, and idToMethod is the inverse of
            // methodToId.
            methodToId.put(m, methodId);
            idToMethod[methodId++] = m;
            hashcode ^= n.hashCode();
        }
    }

}
