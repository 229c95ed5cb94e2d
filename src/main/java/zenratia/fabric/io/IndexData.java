/*
 * Holds an index as a serializable list of names and turns any subclass into bytes and back with
 * Java object serialization, which the subclasses' typed toBytes and fromBytes wrap.
 */
package zenratia.fabric.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *  The downloadable form of an index: its entries' names in order,
 *  an entry's id being its position.
 *
 */
public abstract class IndexData implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<String> names;

    protected IndexData( List<String> names ) {
        // Copied into an ArrayList, which is Serializable, so the stored names no longer follow
        // later changes to the caller's list.
        this.names = new ArrayList<String>(names);
    }

    public List<String> getNames() {
        return names;
    }

    protected static byte[] write( IndexData data ) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The stream is closed before toByteArray so that its buffered data has been flushed
            // into bytes.
            try( ObjectOutputStream out = new ObjectOutputStream(bytes) ) {
                out.writeObject(data);
            }
            return bytes.toByteArray();
        } catch( IOException e ) {
            throw new RuntimeException("Error writing:" + data, e);
        }
    }

    protected static Object read( byte[] bytes ) {
        try( ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) ) {
            // The class of the result is whatever the bytes name; callers cast it to their own
            // type.
            return in.readObject();
        } catch( IOException | ClassNotFoundException e ) {
            throw new RuntimeException("Error reading index data", e);
        }
    }
}
