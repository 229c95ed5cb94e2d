package zenratia.net.server;

import com.google.common.base.Suppliers;
import com.jme3.network.MessageConnection;
import com.jme3.network.Network;
import com.jme3.network.Server;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.ArraySerializer;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rpc.RpcHostedService;
import com.simsilica.account.AccountManager;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.es.server.EntityDataHostedService;

import java.io.IOException;

import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Starts a game server that hosts the account, data and game sessions
 *  over one entity data.  With a token, logins take that token instead
 *  of an account.
 *
 */
public class GameServer {
    static Logger log = LoggerFactory.getLogger(GameServer.class);

    public static final int DEFAULT_PORT = 4271;

    private Server server;

    /**
     * A null token keeps accounts in an AccountManager; otherwise every login is checked against
     * the token.
     */
    public GameServer( int port, String token ) throws IOException {
        // One entity data serves the world, the accounts and the EntityDataHostedService, so
        // clients see the entities the sessions create.
        DefaultEntityData ed = new DefaultEntityData();
        // Created first, so the world entity is the first entity, which the tests see as
        // EntityId[0].
        WorldManager world = new WorldManager(ed);
        int channel = MessageConnection.CHANNEL_DEFAULT_RELIABLE;

        server = Network.createServer(port);

        // DataSession returns byte[] and createCharacter() takes EntityComponent[].
        // Registered after the server's own classes so that a client gets the same ids.
        Serializer.registerClass(byte[].class, new ArraySerializer());
        Serializer.registerClass(EntityComponent[].class, new ArraySerializer());

        // GameSessionHostedService is added here but hosted only when the AccountHostedService
        // starts it.
        server.getServices().addServices(new RpcHostedService(),
                                         new RmiHostedService(),
                                         token != null
                                            ? new AccountHostedService(world, ed, Suppliers.ofInstance(token))
                                            : new AccountHostedService(world, ed, new AccountManager()),
                                         new DataSessionHostedService(channel),
                                         new GameSessionHostedService(),
                                         new EntityDataHostedService(channel, ed));
    }

    public void start() {
        server.start();
    }

    public void close() {
        server.close();
    }

    public static void main( String... args ) throws IOException, InterruptedException {
        // A non-numeric port argument throws NumberFormatException before any server is made.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        GameServer server = new GameServer(port, args.length > 1 ? args[1] : null);
        server.start();
        log.info("Listening on port " + port + (args.length > 1 ? " for token logins" : ""));

        // The server's threads don't keep the JVM alive
        Thread.currentThread().join();
    }
}
