/*
 * Starts one GameServer without a token for the whole class and checks the lines that GameClient
 * prints for scripted command runs. The tests share that server and its entity data, so each one
 * uses its own user names.
 */
package zenratia.net.client;

import com.simsilica.es.EntityId;
import com.simsilica.event.EventBus;
import com.simsilica.event.EventListener;
import com.simsilica.event.PlayerEntityEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import zenratia.net.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 *  Runs the client's commands against a GameServer on loopback.
 *
 */
public class GameClientTest {

    private static final int PORT = 4291;

    private static GameServer server;

    /**
     * Bounds each test, since the client waits without limit for the session and for queued
     * answers.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer(PORT, null);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    static List<String> run( int port, String... commands ) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The PrintStream flushes on each line, so bytes holds all of the output once run returns.
        GameClient client = new GameClient("localhost", port, new PrintStream(bytes, true));
        try {
            client.run(new StringReader(String.join("\n", commands) + "\nquit\n"));
        } finally {
            client.close();
        }
        return Arrays.asList(bytes.toString().split("\\R"));
    }

    @Test
    public void createAccount() throws Exception {
        // Creating ann twice fails the second time, with the stub AccountManager's message inside
        // the server's.
        assertEquals(Arrays.asList("account created",
                                   "account failed: Account creation failed:Account already exists:ann"),
                     run(PORT, "account ann pw", "account ann other"));
    }

    @Test
    public void loginWithPassword() throws Exception {
        // Tries a wrong password, then no secret, then the right password; only the successful
        // login is preceded by data available.
        assertEquals(Arrays.asList("account created",
                                   "login failed: Authentication failed.",
                                   "login failed: No user credentials supplied",
                                   "data available",
                                   "logged in"),
                     run(PORT, "account bea pw", "login bea wrong", "login bea", "login bea pw"));
    }

    @Test
    public void downloadData() throws Exception {
        // Before login the fabrics command fails; afterwards both lists print in resource order,
        // numbered from 0.
        List<String> lines = run(PORT, "fabrics", "account dan pw", "login dan pw", "fabrics", "swatches");
        assertEquals(Arrays.asList("No DataSession found", "account created", "data available", "logged in",
                                   "0 Cotton", "1 Linen", "2 Wool", "3 Silk", "4 Denim",
                                   "0 Square", "1 Rectangle", "2 Circle", "3 Triangle", "4 Hexagon"), lines);
    }

    @Test
    public void createCharactersAndEnterWorld() throws Exception {
        List<EntityId> joined = new CopyOnWriteArrayList<EntityId>();
        EventListener<PlayerEntityEvent> listener = (type, event) -> joined.add(event.getPlayer());
        EventBus.addListener(PlayerEntityEvent.playerEntityJoined, listener);
        try {
            // Both of the first commands need a logged-in user; fay is created here for the
            // cross-user check below.
            List<String> lines = run(PORT, "enter 1", "characters", "account eve pw", "account fay pw",
                                     "login eve pw", "character Cape", "character Hood", "characters");
            assertEquals(Arrays.asList("Permission denied", "Permission denied"), lines.subList(0, 2));
            // The last two lines are the characters listing, which the test expects with Cape
            // before Hood.
            String cape = lines.get(lines.size() - 2);
            String hood = lines.get(lines.size() - 1);
            assertTrue(cape + " " + hood, cape.endsWith(" Cape") && hood.endsWith(" Hood"));
            String capeId = cape.split(" ")[0];

            // A fresh connection logs in again before entering; entity 0 is the world entity, not
            // one of eve's characters.
            assertEquals(Arrays.asList("data available", "logged in", "ok", "Invalid character:EntityId[0]"),
                         run(PORT, "login eve pw", "enter " + capeId, "enter 0"));
            // Only the successful enter publishes a joined event; the listener runs in this JVM,
            // where the server also runs.
            assertEquals(Arrays.asList(new EntityId(Long.parseLong(capeId))), joined);

            List<String> other = run(PORT, "login fay pw", "enter " + capeId);
            // Index 2 is the enter answer after data available and logged in; fay may not enter
            // eve's Cape.
            assertTrue(other.toString(), other.get(2).startsWith("Invalid character:EntityId[" + capeId + "] for player:"));
        } finally {
            EventBus.removeListener(PlayerEntityEvent.playerEntityJoined, listener);
        }
    }

    @Test
    public void worldEntity() throws Exception {
        // Works without login; the world entity is the first one created in the server's fresh
        // entity data, so its id is 0.
        assertEquals(Arrays.asList("EntityId[0]"), run(PORT, "world"));
    }
}
