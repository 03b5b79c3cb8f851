// Stand-in for SNAP's Product (SNAP is the host that loads this plug-in): bands and a metadata tree, no readers or writers.
package org.esa.snap.core.datamodel;

import java.util.ArrayList;

public class Product {

    private final String name;
    private final String productType;
    private final int sceneRasterWidth;
    private final int sceneRasterHeight;
    private final ArrayList<Band> bands = new ArrayList<>();
    private final MetadataElement metadataRoot = new MetadataElement("metadata");

    public Product(String name, String productType, int sceneRasterWidth, int sceneRasterHeight) {
        this.name = name;
        this.productType = productType;
        this.sceneRasterWidth = sceneRasterWidth;
        this.sceneRasterHeight = sceneRasterHeight;
    }

    public String getProductType() {
        return productType;
    }

    public int getSceneRasterWidth() {
        return sceneRasterWidth;
    }

    public int getSceneRasterHeight() {
        return sceneRasterHeight;
    }

    public MetadataElement getMetadataRoot() {
        return metadataRoot;
    }

    public void addBand(Band band) {
        // A second band of the same name is accepted here, and getBand then finds the first;
        // SNAP's Product refuses a duplicate band name.
        bands.add(band);
    }

    /**
     * Adds a band of the scene raster size.
     */
    public Band addBand(String bandName, int dataType) {
        final Band band = new Band(bandName, dataType, sceneRasterWidth, sceneRasterHeight);
        addBand(band);
        return band;
    }

    public Band getBand(String bandName) {
        for (Band b : bands) {
            if (b.getName().equals(bandName)) {
                return b;
            }
        }
        return null;
    }

    public Band[] getBands() {
        return bands.toArray(new Band[0]);
    }
}
