package zenratia.net;

import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;

/**
 *  Contains remotely accessible methods for downloading specific
 *  game data after login.
 *
 */
public interface DataSession {

    /**
     * The server implementation answers only the byte methods; clients decode objects locally.
     */
    public FabricTypeData getFabricTypeData();
    public byte[] getFabricTypeDataBytes();

    public SwatchShapeData getSwatchShapeData();
    public byte[] getSwatchShapeDataBytes();

}
