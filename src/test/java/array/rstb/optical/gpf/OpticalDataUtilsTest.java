/*
 * Checks sensor detection against metadata trees built with RunOperators.setAttribute, and checks
 * both Earth-Sun distance functions near the year's extremes. Each detection case uses a fresh 1x1
 * product, so earlier attributes cannot leak into later cases.
 */
package array.rstb.optical.gpf;

import org.esa.snap.core.datamodel.Product;
import org.junit.Test;
import runner.RunOperators;

import static array.rstb.optical.gpf.OpticalDataUtils.*;
import static org.junit.Assert.assertEquals;

public class OpticalDataUtilsTest {

    /**
     * A null path leaves the metadata empty, which must give UNKNOWN.
     */
    private static SourceProductType typeOf(String path, String value) {
        final Product product = new Product("p", "t", 1, 1);
        if (path != null) {
            RunOperators.setAttribute(product.getMetadataRoot(), path, value);
        }
        return getSourceProductType(product);
    }

    @Test
    public void sourceProductTypeFollowsTheMetadataTree() {
        final String spacecraft = "L1_METADATA_FILE/PRODUCT_METADATA/SPACECRAFT_ID";
        assertEquals(SourceProductType.LANDSAT_7, typeOf(spacecraft, "LANDSAT_7"));
        assertEquals(SourceProductType.LANDSAT_8, typeOf(spacecraft, "LANDSAT_8"));
        assertEquals(SourceProductType.UNKNOWN, typeOf(spacecraft, "LANDSAT_5"));
        // The attribute is only there to create the L3A element, which is all detection looks for.
        assertEquals(SourceProductType.RAPIDEYE, typeOf("L3A/using/EarthObservationEquipment/x", "1"));
        assertEquals(SourceProductType.UNKNOWN, typeOf(null, null));
    }

    @Test
    public void earthSunDistanceNearPerihelionAndAphelion() {
        // Early January and early July give about 0.9833 and 1.0167; the formula and the table
        // must both land within 2e-4 of these.
        assertEquals(0.9833, getEarthSunDistanceFromJulianDay("2010-01-03T12:00:00.000000Z"), 2e-4);
        assertEquals(1.0167, getEarthSunDistanceFromJulianDay("2010-07-04T12:00:00.000000Z"), 2e-4);
        assertEquals(0.9833, getLandsat7SunEarthDistanceAU("2001-01-03T15:47:12.1234560Z"), 2e-4);
        assertEquals(1.0167, getLandsat7SunEarthDistanceAU("2001-07-04T15:47:12.1234560Z"), 2e-4);
    }
}
