package zenratia.net.server;

import com.google.common.base.Supplier;
import com.jme3.network.HostedConnection;
import com.jme3.network.MessageConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.account.Account;
import com.simsilica.account.AccountManager;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.event.EventBus;
import com.simsilica.event.PlayerEntityEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import zenratia.net.AccountEvent;
import zenratia.net.AccountListener;
import zenratia.net.AccountSession;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Server-side service that allows setting up an account management session
 *  for a connection.
 *
 */
public class AccountHostedService extends AbstractHostedConnectionService 
{
    static Logger log = LoggerFactory.getLogger(AccountHostedService.class);

    /**
     * Connection attribute keys. getAccount reads the first key, so other services can reach the
     * account.
     */
    private static final String ATTRIBUTE_ACCOUNT = Account.class.getName();
    private static final String ATTRIBUTE_SESSION = AccountHostedService.class.getName();

    private RmiHostedService rmiService;
    private int channel;
    
    private WorldManager worldManager;
    private EntityData ed;
    private AccountManager accounts;
    
    // When set, logins are authenticated with a single token instead
    // of the account manager.
    private Supplier<String> tokenSupplier;

    /**
     * Token-only login. accounts stays null, so login compares the "token" credential with
     * tokenSupplier.get().
     */
    public AccountHostedService( WorldManager worldManager, EntityData ed, Supplier<String> tokenSupplier ) {
        this(worldManager, ed, tokenSupplier, MessageConnection.CHANNEL_DEFAULT_RELIABLE);
    }

    public AccountHostedService( WorldManager worldManager, EntityData ed, Supplier<String> tokenSupplier, int channel ) {
        this.worldManager = worldManager;
        this.ed = ed;
        this.channel = channel;
        this.tokenSupplier = tokenSupplier;
    }

    /**
     * Account-manager login. Each constructor sets only one of accounts and tokenSupplier.
     */
    public AccountHostedService( WorldManager worldManager, EntityData ed, AccountManager accounts ) {
        this(worldManager, ed, accounts, MessageConnection.CHANNEL_DEFAULT_RELIABLE);
    }
    
    public AccountHostedService( WorldManager worldManager, EntityData ed, AccountManager accounts, int channel ) {
        this.worldManager = worldManager;
        this.ed = ed;
        this.channel = channel;
        this.accounts = accounts;
    }

    public static Account getAccount( HostedConnection conn ) {
        return conn.getAttribute(ATTRIBUTE_ACCOUNT);
    }

    protected AccountSessionImpl getSession( HostedConnection conn ) { 
        return conn.getAttribute(ATTRIBUTE_SESSION);
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
    
        // We need RMI
        rmiService = getService( RmiHostedService.class );
        if( rmiService == null ) {
            throw new RuntimeException( this.getClass().getSimpleName() 
                                            + " requires an RMI service." );
        }
    }
    
    /**
     * Shares the session before any login so the client can knock first. The byte cast matches the
     * RMI share signature.
     */
    public void startHostingOnConnection( HostedConnection conn ) {
        log.debug("startHostingOnConnection(" + conn + ")");
        
        // Set up an account session for this connection
        AccountSessionImpl session = new AccountSessionImpl(conn);
        
        // The session sticks around for the life of the connection.
        // The session has a weird lifecycle.  The login process at this
        // point doesn't know who it is talking to yet so it knocks
        // on the door instead.
        conn.setAttribute( ATTRIBUTE_SESSION, session );

        RmiRegistry rmi = rmiService.getRmiRegistry(conn);
        rmi.share( (byte)channel, session, AccountSession.class );
    }    
    
    public void stopHostingOnConnection( HostedConnection conn ) {
        log.debug("stopHostingOnConnection(" + conn + ")");
        // Null if hosting never started on this connection. Clearing the attribute makes a
        // repeated stop a no-op.
        AccountSessionImpl session = getSession(conn);
        if( session != null ) {
            session.close();
            conn.setAttribute(ATTRIBUTE_SESSION, null);
        }
    }

    /**
     * One per connection. Client calls arrive through AccountSession. The AccountListener methods
     * forward to the client's callback and track loggedIn.
     */
    private class AccountSessionImpl implements AccountSession, AccountListener {
        private HostedConnection conn;
        private AccountListener callback;
        private EntityId userEntity;
        private boolean loggedIn;
        private String randomSalt;
        private Account account;
        
        public AccountSessionImpl( HostedConnection conn ) {
            this.conn = conn;
        }
        
        /**
         * Published even when no login succeeded, in which case account is null.
         */
        public void close() {
            // At the moment close means log off but the session stays around.
            // Just send an account logged off event here
            EventBus.publish(AccountEvent.accountLoggedOff,
                             new AccountEvent(account, conn));
        }
        
        /**
         * A missing callback throws and is not cached, so the next call tries the lookup again.
         */
        protected AccountListener getCallback() {
            // Lazily look up the client-side callback
            if( callback == null ) {
                RmiRegistry rmi = rmiService.getRmiRegistry(conn);
                callback = rmi.getRemoteObject( AccountListener.class );
                if( callback == null ) {
                    throw new RuntimeException( "Unable to locate client callback for AccountListener");
                }
            }
            return callback;
        }
        
        protected void checkLoggedIn() {
            if( !loggedIn ) {
                throw new RuntimeException( "Permission denied" );
            }
        }
        
        /**
         * Each knock replaces randomSalt, and login passes that salt to accounts.login.
         * Credentials must therefore answer the most recent challenge.
         */
        @Override
        public void knock() {
            if( tokenSupplier != null ) {
                // Tell the client that the only thing allowed for a login
                // is 'token'.  The random salt doesn't really
                // matter and so we'll go with 'nosalt' to avoid confusion
                // with someone that looks too closely.
                challenge("nosalt", new ArrayList<String>(Arrays.asList("token")));
                return;            
            }                
            randomSalt = UUID.randomUUID().toString();
            challenge( randomSalt, accounts.getCredentialTypes() );
        }
        
        @Override
        public void login( String userId, Map<String,Object> credentials ) {
            log.info("login(" + userId + ")");
            // Rejected before any mechanism runs, for both token and account logins.
            if( credentials == null || credentials.isEmpty() ) {
                loginStatus( false, "No user credentials supplied" );
                return;
            }
            
            // Authenticate with the account manager if there is one,
            // otherwise fall back to single token login.
            if( accounts != null ) {
                try {                      
                    // Any exception counts as a failed login. The cause is only logged, and the
                    // client gets a generic message.
                    account = accounts.login( userId, randomSalt, credentials );
                } catch( Exception e ) {
                    log.error( "Login failed for:" + userId, e );
                    loginStatus( false, "Authentication failed." );
                    return;
                }
            } else if( tokenSupplier != null ) {
                String token = (String)credentials.get("token");
                if( token == null ) {
                    loginStatus( false, "Token login required and no token supplied." );
                    return;
                }                
                // The token is non-null here, so a null from the supplier never matches.
                if( !Objects.equals(token, tokenSupplier.get()) ) {
                    loginStatus( false, "Invalid user or credentials" );        
                    return;
                }
            } else { 
                // Unless we change something, this method would behave
                // like the client succeeded.  Let's prevent that.
                loginStatus( false, "No authentication mechanism configured" );        
                return;                   
            }
    
            // Login is successful.
            // The user has an EntityId in the world that we store off
            // so that when the user creates characters, etc. we can lock
            // them to this user.
            userEntity = ed.findEntity(Filters.fieldEquals(Name.class, "name", userId), Name.class );
            // An existing entity with this Name is reused, so repeated logins map to the same user
            // entity.
            if( userEntity == null ) {
                // Keeps the account ids and users synced up
                userEntity = createUserEntity(userId);
            }
            // In token mode account stays null, so getAccount returns null and the logged-on event
            // carries no account.
            log.info("Logged in userId:" + userId + "  entity:" + userEntity );
            
            // For now, the account object sticks around
            conn.setAttribute( ATTRIBUTE_ACCOUNT, account );
            
            // Soon... the DataService has a RemoteObject registered
            // that will fail to respond until this event is delivered
            // and handled.  It will be better for all concerned if the
            // client can at least know when the data session is available
            // so having the client RPC call come before the login status
            // call is about our only recourse without entangling channels
            // (I guess they could be entwined in a reply circuit but
            // it feels like a bad idea).
            EventBus.publish(AccountEvent.accountLoggedOn,
                             new AccountEvent(account, conn));

            // This must come after the publish. The DataSession is then already shared and
            // dataAvailable sent before the client learns it is logged in. This call is the only
            // place loggedIn becomes true, and every failed attempt above resets it to false.
            loginStatus( true, null );            
        }

        @Override
        public void createAccount( String userId, Map<String,Object> credentials ) {
            log.info("createAccount(" + userId + ")");
            Map<String,Object> info = new HashMap<String,Object>();
            info.putAll(credentials);        
            try {                      
                // Makes sure a Name entity exists for the new userId so a later login finds it
                // instead of creating one.
                Account acct = accounts.createAccount( userId, info );
                EntityId user = ed.findEntity(Filters.fieldEquals(Name.class, "name", userId), Name.class );
                if( user == null ) {
                    // Keeps the account ids and users synced up
                    user = createUserEntity(userId);              
                }
                
                EventBus.publish(AccountEvent.accountCreated,
                                 new AccountEvent(acct, conn));
                accountStatus(true, null);                            
            } catch( Exception e ) {
                log.error( "Failed to create account for:" + userId, e );
                // Unlike a failed login, the client sees the exception message here.
                accountStatus( false, "Account creation failed:" + e.getMessage() );
            }
        }
        
        /**
         * Checks again even though callers already looked. An existing entity is returned with a
         * warning instead of creating a duplicate Name.
         */
        protected EntityId createUserEntity( String userId ) {
            EntityId user = ed.findEntity(Filters.fieldEquals(Name.class, "name", userId), Name.class );
            if( user != null ) {
                log.warn( "userID:" + userId + "  seems to already have an entity:" + user );
            } else {
                user = ed.createEntity();
                ed.setComponents(user, new Name(userId) );              
            }
            return user;
        }
        
        @Override
        public EntityId getUserEntity() {
            checkLoggedIn();
            return userEntity;
        }

        @Override
        public void createCharacter( String name, EntityComponent... components ) {
            // Returns silently here, while getUserEntity and enterWorld throw through
            // checkLoggedIn.
            if( !loggedIn )
                return; // permission denied
        
            // Create an entity for the character
            EntityId character = ed.createEntity();

            // Apply components passed in externally.             
            ed.setComponents( character, components );
            
            // Name and creator are set last so they replace any passed-in ones.
            ed.setComponents( character, new Name(name), new CreatedBy(userEntity) );

            // While we could directly send a player entity message to
            // another service on this server, we have to consider the
            // case that some other service is insterested in multiple
            // hosts and so notification needs to go over the EventBus first.
            EventBus.publish( PlayerEntityEvent.playerEntityCreated, new PlayerEntityEvent(character, conn) );
        }

        @Override
        public void enterWorld( EntityId character ) {
            checkLoggedIn();
        
            log.info("enterWorld(" + character + ")");
        
            // Make sure the character is owned by this user by accessing
            // their component directly.
            CreatedBy creator = ed.getComponent(character, CreatedBy.class);
            // A character without CreatedBy cannot be tied to any user, so it is refused.
            if( creator == null ) {
                // No creator means the character can't be validated
                throw new RuntimeException("Invalid character:" + character);
            }
            log.info("  owner:" + creator);
            // The owner must be the entity stored at login, not one the client supplies.
            if( !Objects.equals(userEntity, creator.getCreatorId()) ) {
                throw new RuntimeException("Invalid character:" + character + " for player:" + userEntity);
            }
        
            // Start up a game session for the character
            try {
                // On failure, partial game-session state is stopped and the error is rethrown to
                // the RMI caller.
                getService(GameSessionHostedService.class).startHostingOnConnection(conn, character);
            } catch( RuntimeException e ) {
            
                // Try to plug up any holes for starting and we'll just 
                // clean up the rest of it on stopHosting.
                getService(GameSessionHostedService.class).stopHostingOnConnection(conn);
                throw e;
            }
        }
        
        @Override
        public EntityId getWorldEntity() {
            return worldManager.getWorldEntity();
        }
                        
        @Override
        public void challenge( String randomSalt, List<String> caps ) {
            // Pass it down to the client-side session
            getCallback().challenge(randomSalt, caps);
        } 
       
        @Override
        public void loginStatus( boolean loggedIn, String message ) {
            // Set before forwarding, so the server-side state holds even if the client callback
            // lookup throws.
            this.loggedIn = loggedIn;
            getCallback().loginStatus( loggedIn, message );
        }
        
        @Override
        public void accountStatus( boolean success, String message ) {
            getCallback().accountStatus( success, message );
        }
    }
}
