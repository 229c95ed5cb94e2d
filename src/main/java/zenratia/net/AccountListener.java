package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;

import java.util.List;

/**
 *  Client-side callback through which an AccountSession answers
 *  the client.
 *
 */
public interface AccountListener {

    /**
     * Asynchronous, so the server never waits on the client; GameClient queues the answers for its
     * command thread.
     */
    @Asynchronous
    public void challenge( String randomSalt, List<String> caps );

    @Asynchronous
    public void loginStatus( boolean loggedIn, String message );

    @Asynchronous
    public void accountStatus( boolean success, String message );

}
