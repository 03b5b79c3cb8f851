// Stand-in for SNAP's Band (SNAP is the host that loads this plug-in): a named raster that holds its values.
package org.esa.snap.core.datamodel;

public class Band {

    private final String name;
    private final int width;
    private final int height;
    private final ProductData rasterData;
    private double noDataValue;
    private boolean noDataValueUsed;

    /**
     * The stand-in stores every data type as float samples.
     */
    public Band(String name, int dataType, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
        // The raster is allocated at once, so getRasterData never gives null, unlike SNAP, where
        // it stays null until raster data is loaded or created.
        rasterData = new ProductData(width * height);
    }

    public String getName() {
        return name;
    }

    public int getRasterWidth() {
        return width;
    }

    public int getRasterHeight() {
        return height;
    }

    public ProductData getRasterData() {
        return rasterData;
    }

    public void setNoDataValue(double noDataValue) {
        this.noDataValue = noDataValue;
    }

    public void setNoDataValueUsed(boolean noDataValueUsed) {
        this.noDataValueUsed = noDataValueUsed;
    }
}
