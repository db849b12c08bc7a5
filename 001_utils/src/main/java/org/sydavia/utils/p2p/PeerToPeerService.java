/*
 * Declares how to export a local object under a name and obtain a named remote service.
 */
package org.sydavia.utils.p2p;

public interface PeerToPeerService {

    public <S> void exportLocalService(String name, Class<S> serviceInterface, S service);

    public <S> S importRemoteService(String name, Class<S> serviceInterface);

}
