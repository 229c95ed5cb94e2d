/*
 * Fabric type form of IndexData: toBytes and fromBytes go through the shared Java serialization in
 * IndexData, and fromBytes casts, so bytes of another index type throw ClassCastException.
 */
package zenratia.fabric.io;

import java.util.List;

/**
 *  The downloadable form of the fabric type index.
 *
 */
public class FabricTypeData extends IndexData {

    private static final long serialVersionUID = 1L;

    public FabricTypeData( List<String> names ) {
        super(names);
    }

    public static byte[] toBytes( FabricTypeData data ) {
        return write(data);
    }

    public static FabricTypeData fromBytes( byte[] bytes ) {
        return (FabricTypeData)read(bytes);
    }
}
