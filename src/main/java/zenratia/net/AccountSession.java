package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import java.util.Map;

/**
 *  Remotely accessible account management session of a connection:
 *  login, account creation, characters and entering the world.
 *
 */
public interface AccountSession {

    // These answer through the client's AccountListener
    @Asynchronous
    public void knock();

    @Asynchronous
    public void login( String userId, Map<String,Object> credentials );

    @Asynchronous
    public void createAccount( String userId, Map<String,Object> credentials );

    public EntityId getUserEntity();

    public void createCharacter( String name, EntityComponent... components );

    public void enterWorld( EntityId character );

    public EntityId getWorldEntity();

}
