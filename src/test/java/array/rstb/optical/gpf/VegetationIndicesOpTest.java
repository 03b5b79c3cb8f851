/*
 * Runs VegetationIndices on small 2x2 products built from text lines and states what the operator
 * is expected to produce: hand-computed index values, which indices appear when none are selected,
 * and which inputs must fail. Sensor metadata and the band suffixes are part of each input,
 * because the test expects them to decide what the operator accepts.
 */
package array.rstb.optical.gpf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.esa.snap.core.datamodel.Product;
import org.esa.snap.core.gpf.OperatorException;
import org.junit.Test;
import runner.RunOperators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class VegetationIndicesOpTest {

    private static final String LANDSAT_8 = "L1_METADATA_FILE/PRODUCT_METADATA/SPACECRAFT_ID=LANDSAT_8";

    /**
     * A null selection leaves selectedVegIndices unset, which the no-selection test relies on.
     */
    private static Product run(String selected, String... lines) {
        final HashMap<String, String> parameters = new HashMap<>();
        if (selected != null) {
            parameters.put("selectedVegIndices", selected);
        }
        final ArrayList<String> product = new ArrayList<>(Arrays.asList("width=2", "height=2"));
        product.addAll(Arrays.asList(lines));
        return RunOperators.run(RunOperators.readProduct("p", product), "VegetationIndices", parameters);
    }

    private static void assertValues(Product product, String band, double... expected) {
        for (int i = 0; i < expected.length; i++) {
            // i is the flat pixel index, row by row; the message names the band and pixel that
            // failed.
            assertEquals(band + "[" + i + "]", expected[i], product.getBand(band).getRasterData().getElemDoubleAt(i), 1e-5);
        }
    }

    @Test
    public void landsat8ReflectanceGivesHandComputedIndices() {
        // Pixel 0 worked: NDVI (0.4 - 0.1)/0.5 = 0.6. EVI 2.5·0.3/(0.4 + 6·0.1 - 7.5·0.05 + 1) =
        // 0.75/1.625. ARVI uses 2·0.1 - 0.05 = 0.15, giving 0.25/0.55. MSAVI2 gives (1.8 - √(1.8²
        // - 8·0.3))/2.
        final Product target = run("NDVI,EVI,ARVI,MSAVI2", LANDSAT_8,
                "blue_TOA_reflectance=0.05,0.1,0.05,0.04",
                "red_TOA_reflectance=0.1,0.2,NaN,0.05",
                "near_infrared_TOA_reflectance=0.4,0.3,0.4,0.45");

        // Only the four selected indices are expected as bands.
        assertEquals(4, target.getBands().length);
        // Pixel 2 has red NaN, so every index at that pixel is expected to be NaN.
        assertValues(target, "NDVI", 0.6, 0.2, Double.NaN, 0.8);
        assertValues(target, "EVI", 0.75 / 1.625, 0.25 / 1.75, Double.NaN, 1.0 / 1.45);
        assertValues(target, "ARVI", 0.25 / 0.55, 0, Double.NaN, 0.39 / 0.51);
        assertValues(target, "MSAVI2", (1.8 - Math.sqrt(0.84)) / 2, (1.6 - Math.sqrt(1.76)) / 2, Double.NaN,
                (1.9 - Math.sqrt(0.41)) / 2);
    }

    @Test
    public void noSelectionTakesEveryIndexTheBandsAllow() {
        final Product rapidEye = run(null, "L3A/using/x=1", "blue_radiance=1,1,1,1", "green_radiance=1,1,1,1",
                "red_radiance=1,1,1,1", "red_edge_radiance=1,1,1,1", "near_infrared_radiance=1,1,1,1");
        // With all five RapidEye bands present, thirteen indices are expected, including the
        // red-edge ones; SWIR indices must be absent because RapidEye has no SWIR band.
        assertEquals(13, rapidEye.getBands().length);
        assertTrue(rapidEye.getBand("NDVIre") != null && rapidEye.getBand("RTVIcore") != null);
        assertNull(rapidEye.getBand("RVI_SWIR_1_by_Red"));

        // Every value is 1 because only the presence of bands matters here, not the index values.
        final Product landsat8 = run(null, LANDSAT_8, "blue_TOA_reflectance=1,1,1,1", "green_TOA_reflectance=1,1,1,1",
                "red_TOA_reflectance=1,1,1,1", "near_infrared_TOA_reflectance=1,1,1,1", "swir_1_TOA_reflectance=1,1,1,1",
                "swir_2_TOA_reflectance=1,1,1,1");
        // Landsat 8 with six bands is expected to give seventeen indices, including SWIR ratios
        // but no red-edge index.
        assertEquals(17, landsat8.getBands().length);
        assertTrue(landsat8.getBand("NDVI_SWIR_1_and_SWIR2") != null && landsat8.getBand("RVI_SWIR_2_by_Red") != null);
        assertNull(landsat8.getBand("NDVIre"));
    }

    @Test
    public void unknownSensorUncorrectedBandsAndUnknownIndexFail() {
        // The three cases are: no sensor metadata, uncorrected band names without a suffix, and an
        // index name the operator does not offer.
        final String[][] cases = {
                {"NDVI", "red_TOA_reflectance=1,1,1,1", "near_infrared_TOA_reflectance=1,1,1,1"},
                {"NDVI", LANDSAT_8, "red=1,1,1,1", "near_infrared=1,1,1,1"},
                {"NDWI", LANDSAT_8, "red_TOA_reflectance=1,1,1,1", "near_infrared_TOA_reflectance=1,1,1,1"},
        };
        for (String[] c : cases) {
            try {
                run(c[0], Arrays.copyOfRange(c, 1, c.length));
                // fail throws AssertionError, which the catch below does not catch, so a case that
                // does not throw fails the test.
                fail("no OperatorException for " + Arrays.toString(c));
            } catch (OperatorException expected) {
            }
        }
    }
}
