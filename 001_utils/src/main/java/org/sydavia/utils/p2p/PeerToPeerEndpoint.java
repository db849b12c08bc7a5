package org.sydavia.utils.p2p;

/**
 * TODO remove from exported interface
 */
interface PeerToPeerEndpoint {

    public PeerToPeerServiceDefinition getServiceDefinition(String name);

}
