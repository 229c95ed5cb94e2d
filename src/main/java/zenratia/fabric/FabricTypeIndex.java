/*
 * Loads the fabric type names once, when the class initializes, from a resource beside this class
 * and wraps them in a FabricTypeData for download; SwatchShapeIndex reuses readNames for its own
 * resource.
 */
package zenratia.fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import zenratia.fabric.io.FabricTypeData;

/**
 *  The server's table of fabric types, read once from FabricTypes.txt,
 *  one name a line.
 *
 */
public class FabricTypeIndex {

    private static final List<String> names = readNames("FabricTypes.txt");

    public static FabricTypeData toData() {
        return new FabricTypeData(names);
    }

    static List<String> readNames( String resource ) {
        try( BufferedReader in = new BufferedReader(new InputStreamReader(
                    FabricTypeIndex.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) ) {
            // Names are trimmed and blank lines dropped, so an id counts only non-blank lines:
            // "Cotton", "", "Linen" gives Cotton 0 and Linen 1.
            return in.lines().map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        } catch( IOException e ) {
            throw new RuntimeException("Error reading:" + resource, e);
        }
    }
}
