/*
 * Ties a connection to the character it entered the world with and announces this on the EventBus.
 * The two-argument start stores the character on the connection and publishes playerEntityJoined,
 * and stop publishes playerEntityLeft for that character. The one-argument start throws.
 */
package zenratia.net.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.simsilica.es.EntityId;
import com.simsilica.event.EventBus;
import com.simsilica.event.PlayerEntityEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Hosts the game session of the character that a connection entered
 *  the world with.  Started by the AccountHostedService.
 *
 */
public class GameSessionHostedService extends AbstractHostedConnectionService {
    static Logger log = LoggerFactory.getLogger(GameSessionHostedService.class);

    private static final String ATTRIBUTE_CHARACTER = GameSessionHostedService.class.getName();

    public GameSessionHostedService() {
        // Hosting begins only through the two-argument call below, not when a connection is added.
        setAutoHost(false);
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        throw new UnsupportedOperationException("Autohosting not supported");
    }

    public void startHostingOnConnection( HostedConnection conn, EntityId character ) {
        log.info("startHostingOnConnection(" + conn + ", " + character + ")");
        // Stored so that stopHostingOnConnection can name the character that leaves.
        conn.setAttribute(ATTRIBUTE_CHARACTER, character);
        EventBus.publish(PlayerEntityEvent.playerEntityJoined, new PlayerEntityEvent(character, conn));
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        log.debug("stopHostingOnConnection(" + conn + ")");
        EntityId character = conn.getAttribute(ATTRIBUTE_CHARACTER);
        // A connection that never entered the world publishes no left event, and clearing the
        // attribute keeps a second stop from publishing again.
        if( character != null ) {
            conn.setAttribute(ATTRIBUTE_CHARACTER, null);
            EventBus.publish(PlayerEntityEvent.playerEntityLeft, new PlayerEntityEvent(character, conn));
        }
    }
}
