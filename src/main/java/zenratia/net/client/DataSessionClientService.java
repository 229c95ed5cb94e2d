/*
 * Pulls fabric type and swatch shape data from the server over RMI, and passes the server's
 * data-available notice on to local listeners. onInitialize must run first: it finds the RMI
 * client service and shares a callback the server can invoke. The remote DataSession is looked up
 * on the first data request and then cached. Typed getters fetch raw bytes through it and decode
 * them locally.
 */
package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;
import zenratia.net.DataSession;
import zenratia.net.DataSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Client service on the client end of a DataSessionHostedService
 *  that provides a mechanism for clients to download certain types
 *  of game data remotely.  The client pulls the data from the server.
 *
 */
public class DataSessionClientService extends AbstractClientService
                                      implements DataSession
{
    static Logger log = LoggerFactory.getLogger(DataSessionClientService.class);

    private RmiClientService rmiService;
    /**
     * Kept as a byte because RMI sharing takes a byte channel; larger ints wrap on the cast, so
     * 200 becomes -56.
     */
    private byte channel;
    private DataSession delegate;

    private DataSessionCallback sessionCallback = new DataSessionCallback();
    /**
     * Copy-on-write lets listeners be added or removed while a notification is being dispatched.
     */
    private List<DataSessionListener> listeners 
            = new CopyOnWriteArrayList<DataSessionListener>();

    public DataSessionClientService( int channel ) {
        this.channel = (byte)channel;
    }

    /**
     * Needs rmiService from onInitialize. A null lookup is not cached, so each later call retries
     * until the server has shared a DataSession.
     */
    private DataSession getDelegate() {
        if( delegate == null ) {
            delegate = rmiService.getRemoteObject(DataSession.class);
            log.info("delegate:" + delegate);
            if( delegate == null ) {
                throw new RuntimeException("No DataSession found");
            }
        }
        return delegate;
    }

    public void addDataSessionListener( DataSessionListener l ) {
        listeners.add(l);
    }

    public void removeDataSessionListener( DataSessionListener l ) {
        listeners.remove(l);
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        log.info("onInitialize(" + s + ")");
        rmiService = getService( RmiClientService.class );
        if( rmiService == null ) {
            throw new RuntimeException( "RMI service required" );
        }
        // Registered under DataSessionListener so the server side can look the callback up by that
        // interface.
        rmiService.share(channel, sessionCallback, DataSessionListener.class);
    }

    @Override
    public void start() {
        log.info("start()");
        super.start();
    }

    @Override
    public FabricTypeData getFabricTypeData() {
        log.info("getFabricTypeData()");
        try {
            // Only bytes cross the network; decoding happens here on the client.
            byte[] bytes = getFabricTypeDataBytes();
            log.info("received " + bytes.length + " bytes");
            return FabricTypeData.fromBytes(bytes);
        } finally {
            log.info("done getFabricTypeData()");
        }
    }

    @Override
    public byte[] getFabricTypeDataBytes() {
        return getDelegate().getFabricTypeDataBytes();
    }

    @Override
    public SwatchShapeData getSwatchShapeData() {
        return SwatchShapeData.fromBytes(getSwatchShapeDataBytes());
    }

    @Override
    public byte[] getSwatchShapeDataBytes() {
        return getDelegate().getSwatchShapeDataBytes();
    }


    /**
     * Receives the server's notice and forwards it to every registered listener in list order.
     */
    private class DataSessionCallback implements DataSessionListener {
    
        @Override
        public void dataAvailable() {
            log.info("dataAvailable()");
            for( DataSessionListener l : listeners ) {
                l.dataAvailable();
            }
        }

    }

}
