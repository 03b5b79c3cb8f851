// Stand-in for SNAP's ProductData (SNAP is the host that loads this plug-in): float samples only.
package org.esa.snap.core.datamodel;

public class ProductData {

    public static final int TYPE_FLOAT32 = 30;

    private final float[] elems;

    public ProductData(int numElems) {
        elems = new float[numElems];
    }

    public double getElemDoubleAt(int index) {
        return elems[index];
    }

    public void setElemFloatAt(int index, float value) {
        elems[index] = value;
    }
}
