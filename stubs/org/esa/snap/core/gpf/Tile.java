// Stand-in for SNAP's Tile (SNAP is the host that loads this plug-in): a view on a band's whole raster,
// indexed by scene pixel.
package org.esa.snap.core.gpf;

import org.esa.snap.core.datamodel.Band;
import org.esa.snap.core.datamodel.ProductData;

public class Tile {

    private final Band band;

    public Tile(Band band) {
        this.band = band;
    }

    public ProductData getDataBuffer() {
        return band.getRasterData();
    }

    public int getDataBufferIndex(int x, int y) {
        return y * band.getRasterWidth() + x;
    }
}
