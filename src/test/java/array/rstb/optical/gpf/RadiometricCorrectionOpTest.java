/*
 * End-to-end checks of RadiometricCorrectionOp run through RunOperators on a two-pixel Landsat 8
 * product. The reflectance target is then fed to VegetationIndices, so the test also checks that
 * the band suffixes and copied metadata are what that operator needs. Rescaling factors grow with
 * the band number, so a wrong band lookup would give a different value.
 */
package array.rstb.optical.gpf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.esa.snap.core.datamodel.Product;
import org.esa.snap.core.gpf.OperatorException;
import org.junit.Test;
import runner.RunOperators;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class RadiometricCorrectionOpTest {

    private static final String RESCALING = "L1_METADATA_FILE/RADIOMETRIC_RESCALING/";

    /**
     * For band n the factors are 0.01·n and 1e-5·n: red (band 4) gets 0.04 and 4e-5, NIR (band 5)
     * gets 0.05 and 5e-5.
     */
    private static Product landsat8(String spacecraft) {
        final ArrayList<String> lines = new ArrayList<>(Arrays.asList("width=2", "height=1",
                "L1_METADATA_FILE/PRODUCT_METADATA/SPACECRAFT_ID=" + spacecraft,
                "L1_METADATA_FILE/IMAGE_ATTRIBUTES/SUN_ELEVATION=30", "red=5000,7500", "near_infrared=10000,6000"));
        for (int n = 1; n <= 11; n++) {
            lines.addAll(Arrays.asList(RESCALING + "RADIANCE_MULT_BAND_" + n + "=" + 0.01 * n, RESCALING + "RADIANCE_ADD_BAND_" + n + "=-50",
                    RESCALING + "REFLECTANCE_MULT_BAND_" + n + "=" + 1e-5 * n, RESCALING + "REFLECTANCE_ADD_BAND_" + n + "=-0.1"));
        }
        return RunOperators.readProduct("p", lines);
    }

    /**
     * A null outputType leaves the parameter unset, so the operator's TOA Reflectance default is
     * tested.
     */
    private static Product correct(Product source, String outputType) {
        final HashMap<String, String> parameters = new HashMap<>();
        if (outputType != null) {
            parameters.put("outputType", outputType);
        }
        return RunOperators.run(source, "RadiometricCorrection", parameters);
    }

    private static double[] values(Product product, String band) {
        return new double[]{product.getBand(band).getRasterData().getElemDoubleAt(0),
                product.getBand(band).getRasterData().getElemDoubleAt(1)};
    }

    @Test
    public void landsat8DigitalNumbersToReflectanceRadianceAndNdvi() {
        // Red is band 4 and NIR band 5: ρ = (n·1e-5·DN - 0.1) / sin 30°, L = n·0.01·DN - 50.
        final Product reflectance = correct(landsat8("LANDSAT_8"), null);
        // Red: (4e-5·5000 - 0.1)/0.5 = 0.2 and (0.3 - 0.1)/0.5 = 0.4. NIR: (0.5 - 0.1)/0.5 = 0.8
        // and (0.3 - 0.1)/0.5 = 0.4.
        assertArrayEquals(new double[]{0.2, 0.4}, values(reflectance, "red_TOA_reflectance"), 1e-6);
        assertArrayEquals(new double[]{0.8, 0.4}, values(reflectance, "near_infrared_TOA_reflectance"), 1e-6);
        // 0.04·5000 - 50 = 150 and 0.04·7500 - 50 = 250.
        assertArrayEquals(new double[]{150, 250}, values(correct(landsat8("LANDSAT_8"), "Radiance"), "red_radiance"), 1e-4);

        final HashMap<String, String> parameters = new HashMap<>();
        parameters.put("selectedVegIndices", "NDVI");
        final Product indices = RunOperators.run(reflectance, "VegetationIndices", parameters);
        // (0.8 - 0.2)/(0.8 + 0.2) = 0.6 and (0.4 - 0.4)/0.8 = 0.
        assertArrayEquals(new double[]{0.6, 0.0}, values(indices, "NDVI"), 1e-6);
    }

    @Test(expected = OperatorException.class)
    public void unknownSensorFails() {
        correct(landsat8("LANDSAT_5"), null);
    }
}
