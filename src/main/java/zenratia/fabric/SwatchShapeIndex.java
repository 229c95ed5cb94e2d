package zenratia.fabric;

import java.util.List;

import zenratia.fabric.io.SwatchShapeData;

/**
 *  The server's table of swatch shapes, read once from SwatchShapes.txt,
 *  one name a line.
 *
 */
public class SwatchShapeIndex {

    /**
     * Uses the fabric reader, so blank lines are skipped here too.
     */
    private static final List<String> names = FabricTypeIndex.readNames("SwatchShapes.txt");

    public static SwatchShapeData toData() {
        return new SwatchShapeData(names);
    }
}
