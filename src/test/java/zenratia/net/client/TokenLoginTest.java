/*
 * Starts its own GameServer with the token secret on a port apart from GameClientTest's and reuses
 * GameClientTest.run: the user cid, never created as an account, fails with a wrong secret and
 * logs in with the token.
 */
package zenratia.net.client;

import java.util.Arrays;

import org.junit.Test;

import zenratia.net.server.GameServer;

import static org.junit.Assert.assertEquals;

/**
 *  Logs in on a GameServer that takes a token instead of accounts.
 *
 */
public class TokenLoginTest {

    private static final int PORT = 4292;

    @Test(timeout = 60000)
    public void loginWithToken() throws Exception {
        GameServer server = new GameServer(PORT, "secret");
        server.start();
        try {
            assertEquals(Arrays.asList("login failed: Invalid user or credentials",
                                       "data available",
                                       "logged in"),
                         GameClientTest.run(PORT, "login cid wrong", "login cid secret"));
        } finally {
            server.close();
        }
    }
}
