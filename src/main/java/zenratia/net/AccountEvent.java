/*
 * Event carrying an account and the connection it concerns; the three static EventType values tell
 * EventBus listeners whether the account was created, logged on or logged off.
 */
package zenratia.net;

import com.jme3.network.HostedConnection;
import com.simsilica.account.Account;
import com.simsilica.event.EventType;

/**
 *  Published on the EventBus when an account is created and when
 *  a connection logs on or off.
 *
 */
public class AccountEvent {

    public static EventType<AccountEvent> accountCreated = EventType.create("AccountCreated", AccountEvent.class);
    public static EventType<AccountEvent> accountLoggedOn = EventType.create("AccountLoggedOn", AccountEvent.class);
    public static EventType<AccountEvent> accountLoggedOff = EventType.create("AccountLoggedOff", AccountEvent.class);

    private Account account;
    /**
     * Only the connection has a getter; the account can be read only through toString.
     */
    private HostedConnection conn;

    public AccountEvent( Account account, HostedConnection conn ) {
        this.account = account;
        this.conn = conn;
    }

    public HostedConnection getConnection() {
        return conn;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[account=" + account + ", conn=" + conn + "]";
    }
}
