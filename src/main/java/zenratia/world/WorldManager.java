package zenratia.world;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

/**
 *  Manages the game world in the entity data, starting with the
 *  entity that stands for the world itself.
 *
 */
public class WorldManager {

    private EntityId worldEntity;

    public WorldManager( EntityData ed ) {
        // Made at construction, so on a fresh entity data it is the first entity.
        this.worldEntity = ed.createEntity();
    }

    public EntityId getWorldEntity() {
        return worldEntity;
    }
}
