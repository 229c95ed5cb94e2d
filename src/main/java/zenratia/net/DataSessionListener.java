package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;

/**
 *  Callback for asynchronous notifications from a DataSession.
 *
 */
public interface DataSessionListener {

    /**
     * Asynchronous, so the server does not wait for the client to return.
     */
    @Asynchronous
    public void dataAvailable();

}
