/*
 * Connects to a game server, adds the RPC, RMI, data session and entity data client services,
 * shares itself as the AccountListener, and then runs one command per input line. The asynchronous
 * account answers come back through the listener callbacks and are handed to the waiting command
 * through the answers queue. Login takes two steps: knock makes the server call challenge, which
 * sends the stored userId and secret through login, whose result arrives in loginStatus.
 */
package zenratia.net.client;

import com.jme3.network.Client;
import com.jme3.network.MessageConnection;
import com.jme3.network.Network;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.network.service.rpc.RpcClientService;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.client.EntityDataClientService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenratia.net.AccountListener;
import zenratia.net.AccountSession;
import zenratia.net.DataSessionListener;
import zenratia.net.server.GameServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Command line client of a GameServer: reads commands one a line
 *  and prints each one's answer.
 *
 */
public class GameClient implements AccountListener, DataSessionListener {
    static Logger log = LoggerFactory.getLogger(GameClient.class);

    /**
     * Printed for an unknown command and for a known one given the wrong number of words.
     */
    private static final String COMMANDS = "commands: account USER PASSWORD | login USER [SECRET]"
                                        + " | fabrics | swatches | character NAME | characters"
                                        + " | enter ID | world | quit";

    private Client client;
    private RmiClientService rmiService;
    private DataSessionClientService dataSession;
    private AccountSession session;
    private PrintStream out;

    // The asynchronous answers of the account session
    private BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
    /**
     * Set by the login command and read later in challenge, when the server answers the knock.
     */
    private String userId;
    private String secret;

    public GameClient( String host, int port, PrintStream out ) throws IOException, InterruptedException {
        this.out = out;
        int channel = MessageConnection.CHANNEL_DEFAULT_RELIABLE;
        client = Network.connectToServer(host, port);
        client.getServices().addServices(new RpcClientService(),
                                         new RmiClientService(),
                                         new DataSessionClientService(channel),
                                         new EntityDataClientService(channel));
        rmiService = client.getServices().getService(RmiClientService.class);
        // Lets the server call challenge, loginStatus and accountStatus on this object.
        rmiService.share(this, AccountListener.class);
        dataSession = client.getServices().getService(DataSessionClientService.class);
        dataSession.addDataSessionListener(this);
        client.start();

        // The callbacks reach the server once the services have started
        while( !client.getServices().isStarted() ) {
            Thread.sleep(10);
        }
    }

    /**
     * Polls every 10 ms until the server has shared an AccountSession, then keeps the proxy in
     * session so that later calls return at once.
     */
    protected AccountSession getSession() throws InterruptedException {
        // The server shares the session once the connection is up
        while( session == null && (session = rmiService.getRemoteObject(AccountSession.class)) == null ) {
            Thread.sleep(10);
        }
        return session;
    }

    public void run( Reader reader ) throws IOException, InterruptedException {
        BufferedReader in = new BufferedReader(reader);
        // Stops at end of input or at a line reading quit, which is never passed to execute.
        for( String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                // Trimming first keeps a leading blank out of the words; an empty line splits to
                // one empty word and so prints the command list.
                execute(line.trim().split("\\s+"));
            } catch( RuntimeException e ) {
                // A failed command prints a short message, and the loop goes on with the next
                // line.
                log.debug("Command failed:" + line, e);
                out.println(getMessage(e));
            }
        }
    }

    protected void execute( String... args ) throws InterruptedException {
        String command = args[0];
        if( command.equals("account") && args.length == 3 ) {
            Map<String,Object> info = new HashMap<String,Object>();
            info.put("password", args[2]);
            getSession().createAccount(args[1], info);
            // Blocks until accountStatus puts its answer on the queue.
            out.println(answers.take());
        } else if( command.equals("login") && (args.length == 2 || args.length == 3) ) {
            userId = args[1];
            secret = args.length == 3 ? args[2] : null;
            // knock makes the server call challenge, which sends the login; loginStatus then
            // queues the answer taken here.
            getSession().knock();
            out.println(answers.take());
        } else if( command.equals("fabrics") ) {
            print(dataSession.getFabricTypeData().getNames());
        } else if( command.equals("swatches") ) {
            print(dataSession.getSwatchShapeData().getNames());
        } else if( command.equals("character") && args.length == 2 ) {
            // createCharacter is synchronous, so ok is printed only after the call returns; a
            // refusal comes back as an exception that run prints.
            getSession().createCharacter(args[1]);
            out.println("ok");
        } else if( command.equals("characters") ) {
            EntityData ed = client.getServices().getService(EntityDataClientService.class).getEntityData();
            EntityId user = getSession().getUserEntity();
            // Characters are the entities whose CreatedBy creatorId is this user's entity; the
            // TreeSet lists them in ascending id order, each printed with its Name.
            for( EntityId id : new TreeSet<EntityId>(ed.findEntities(Filters.fieldEquals(CreatedBy.class, "creatorId", user), CreatedBy.class)) ) {
                out.println(id.getId() + " " + ed.getComponent(id, Name.class).getName());
            }
        } else if( command.equals("enter") && args.length == 2 ) {
            // A non-numeric id throws NumberFormatException, which run catches and prints.
            getSession().enterWorld(new EntityId(Long.parseLong(args[1])));
            out.println("ok");
        } else if( command.equals("world") ) {
            out.println(getSession().getWorldEntity());
        } else {
            out.println(COMMANDS);
        }
    }

    /**
     * Takes the text after the last "Caused by: Class: " within a line: "...Caused by: a.B: x ...
     * Caused by: c.D: y" gives y. With no match the whole message is kept, and a null message
     * gives "null".
     */
    protected String getMessage( RuntimeException e ) {
        // A remote error carries the server's stack trace: its last cause tells what failed
        String message = String.valueOf(e.getMessage());
        Matcher m = Pattern.compile("Caused by: [\\w.$]+: (.*)").matcher(message);
        while( m.find() ) {
            message = m.group(1);
        }
        return message;
    }

    protected void print( List<String> names ) {
        for( int i = 0; i < names.size(); i++ ) {
            out.println(i + " " + names.get(i));
        }
    }

    public void close() {
        client.close();
    }

    @Override
    public void challenge( String randomSalt, List<String> caps ) {
        Map<String,Object> credentials = new HashMap<String,Object>();
        if( secret != null ) {
            for( String cap : caps ) {
                credentials.put(cap, secret);
            }
        }
        // session is set by now, because a challenge only follows a knock made through getSession.
        session.login(userId, credentials);
    }

    @Override
    public void loginStatus( boolean loggedIn, String message ) {
        answers.add(loggedIn ? "logged in" : "login failed: " + message);
    }

    @Override
    public void accountStatus( boolean success, String message ) {
        answers.add(success ? "account created" : "account failed: " + message);
    }

    @Override
    public void dataAvailable() {
        // Printed directly rather than queued, so it is never taken as a command's answer.
        out.println("data available");
    }

    public static void main( String... args ) throws IOException, InterruptedException {
        GameClient client = new GameClient(args.length > 0 ? args[0] : "localhost",
                                           args.length > 1 ? Integer.parseInt(args[1]) : GameServer.DEFAULT_PORT,
                                           System.out);
        try {
            client.run(new InputStreamReader(System.in));
        } finally {
            client.close();
        }
    }
}
