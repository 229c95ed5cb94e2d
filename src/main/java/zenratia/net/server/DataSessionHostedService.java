package zenratia.net.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.event.EventBus;
import com.simsilica.event.EventType;

import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.SwatchShapeIndex;
import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;
import zenratia.net.AccountEvent;
import zenratia.net.DataSession;
import zenratia.net.DataSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Provides access to certain types of game data that clients may want
 *  to download after logging in.
 *
 */
public class DataSessionHostedService extends AbstractHostedConnectionService {
    static Logger log = LoggerFactory.getLogger(DataSessionHostedService.class);

    private RmiHostedService rmiService;
    
    private byte channel;
    
    private DataSessionImpl session = new DataSessionImpl();

    /**
     * With auto-hosting off, hosting starts from accountLoggedOn rather than on connect.
     * startHostingOnConnection throws if it is ever called.
     */
    public DataSessionHostedService( int channel ) {
        this.channel = (byte)channel;
        setAutoHost(false);
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
    
        // We need RMI
        rmiService = getService( RmiHostedService.class );
        if( rmiService == null ) {
            throw new RuntimeException( "DataSessionHostedService requires an RMI service." );
        }
                        
        // Start listening for account events so we know when
        // we can assign a data session to a given connection.
        EventBus.addListener( this, AccountEvent.accountLoggedOn, AccountEvent.accountLoggedOff );        
    }

    /**
     * Removes the same two event types added in onInitialize, so a terminated service receives no
     * further account events.
     */
    @Override
    public void terminate( HostedServiceManager serviceManager ) {
        super.terminate(serviceManager);
    
        EventBus.removeListener( this, AccountEvent.accountLoggedOn, AccountEvent.accountLoggedOff );
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        throw new UnsupportedOperationException("Autohosting not supported");
    }
    
    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        log.debug("stopHostingOnConnection(" + conn + ")");      
    }

    /**
     * Reached through the EventBus registration in onInitialize. Every login shares a new
     * DataSessionImpl on that connection's registry. The client's DataSessionListener must already
     * be shared, or this throws before dataAvailable is sent.
     */
    protected void accountLoggedOn( AccountEvent event ) {
        log.info("accountLoggedOn(" + event + ")");
        
        HostedConnection conn = event.getConnection();
        
        RmiRegistry rmi = rmiService.getRmiRegistry(conn);
        rmi.share( channel, new DataSessionImpl(), DataSession.class );

        // Set up a callback so the client can know when it can ask for
        // any data
        DataSessionListener listener 
                = rmi.getRemoteObject(DataSessionListener.class);
        if( listener == null ) {
            throw new RuntimeException( "Unable to locate client callback for DataSessionListener");
        }
        
        // Let the client know data is available
        listener.dataAvailable();
    }
    
    protected void accountLoggedOff( AccountEvent event ) {
        log.info("accountLoggedOff(" + event + ")");
    }

    /**
     *  Service that allows RPC calls from the client back to the
     *  server.  This service returns server data to the client.
     */
    private class DataSessionImpl implements DataSession {

        /**
         * The object form is never served here. Clients call the byte method and decode it
         * themselves.
         */
        @Override
        public FabricTypeData getFabricTypeData() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getFabricTypeDataBytes() {
            log.info("getFabricTypeDataBytes():" + this );
            try {
                // Rebuilt from FabricTypeIndex on every call. The finally block logs completion
                // even when encoding throws.
                byte[] result = FabricTypeData.toBytes(FabricTypeIndex.toData());
                log.info("returning " + result.length + " bytes");
                return result;
            } finally {
                log.info("done getFabricTypeDataBytes()");
            }
        }

        @Override
        public SwatchShapeData getSwatchShapeData() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getSwatchShapeDataBytes() {
            log.info("getSwatchShapeDataBytes()");
            return SwatchShapeData.toBytes(SwatchShapeIndex.toData());
        }

    }
}
