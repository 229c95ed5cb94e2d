/*
 * Swatch shape form of IndexData: toBytes and fromBytes go through the shared Java serialization
 * in IndexData, and fromBytes casts, so bytes of another index type throw ClassCastException.
 */
package zenratia.fabric.io;

import java.util.List;

/**
 *  The downloadable form of the swatch shape index.
 *
 */
public class SwatchShapeData extends IndexData {

    private static final long serialVersionUID = 1L;

    public SwatchShapeData( List<String> names ) {
        super(names);
    }

    public static byte[] toBytes( SwatchShapeData data ) {
        return write(data);
    }

    public static SwatchShapeData fromBytes( byte[] bytes ) {
        return (SwatchShapeData)read(bytes);
    }
}
