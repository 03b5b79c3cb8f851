/*
 * Tests each sensor's correction directly on metadata alone, without bands or operators, and
 * checks the results against formulas worked out by hand. JUnit creates a new instance for each
 * test method, so each test starts from an empty 1x1 product. The metadata paths are the ones the
 * corrections read: MIN_MAX limits for Landsat 7, RADIOMETRIC_RESCALING for Landsat 8, and the L3A
 * tree for RapidEye.
 */
package array.rstb.optical.gpf.radiometric;

import org.esa.snap.core.datamodel.MetadataElement;
import org.esa.snap.core.datamodel.Product;
import org.junit.Test;
import runner.RunOperators;

import static array.rstb.optical.gpf.OpticalDataUtils.BandType.*;
import static org.junit.Assert.assertEquals;

public class RadiometricCorrectionsTest {

    /**
     * The raster size does not matter, because only the product's metadata is read.
     */
    private final Product product = new Product("p", "t", 1, 1);

    private void set(String path, Object value) {
        // Numbers are stored as their String.valueOf text, the same attribute form that
        // readProduct produces.
        RunOperators.setAttribute(product.getMetadataRoot(), path, String.valueOf(value));
    }

    @Test
    public void landsat7RadianceAndReflectanceFromMinMaxLimits() {
        set("L1_METADATA_FILE/IMAGE_ATTRIBUTES/SUN_ELEVATION", 60);
        set("L1_METADATA_FILE/PRODUCT_METADATA/DATE_ACQUIRED", "2001-01-01");
        set("L1_METADATA_FILE/PRODUCT_METADATA/SCENE_CENTER_TIME", "15:47:12.1234560Z");
        // Band 6 is skipped, matching the bands in the Landsat 7 name map.
        for (int n : new int[]{1, 2, 3, 4, 5, 7, 8}) {
            set("L1_METADATA_FILE/MIN_MAX_RADIANCE/RADIANCE_MAXIMUM_BAND_" + n, 100 + n);
            set("L1_METADATA_FILE/MIN_MAX_RADIANCE/RADIANCE_MINIMUM_BAND_" + n, -6.2);
            set("L1_METADATA_FILE/MIN_MAX_PIXEL_VALUE/QUANTIZE_CAL_MAX_BAND_" + n, 255);
            set("L1_METADATA_FILE/MIN_MAX_PIXEL_VALUE/QUANTIZE_CAL_MIN_BAND_" + n, 1);
        }
        // Day 1 of 2001 falls on the first knot of the distance table, so d is exactly 0.98331.
        final Landsat7RadiometricCorrection correction = Landsat7RadiometricCorrection.createLandsat7RadiometricCorrection(product);

        // Band 7: radiance -6.2..107 over DN 1..255; ESUN 84.90, d = 0.98331 on day 1, zenith 30°.
        final double radiance = -6.2 + 113.2 / 254 * 99;
        // Band 7 worked: -6.2 + (113.2/254)·99 ≈ -6.2 + 44.12 = 37.92.
        assertEquals(radiance, new Landsat7RadiometricCorrection.Landsat7Radiance(correction).compute(SWIR_2, 100), 1e-9);
        // Reflectance is π·L·d²/(ESUN·cos θ), with θ = 90° - 60° = 30° = π/6.
        assertEquals(Math.PI * radiance * 0.98331 * 0.98331 / (84.90 * Math.cos(Math.PI / 6)),
                new Landsat7RadiometricCorrection.Landsat7TOAReflectance(correction).compute(SWIR_2, 100), 1e-9);
    }

    @Test
    public void landsat8RadianceAndReflectanceFromRescalingFactors() {
        for (int n = 1; n <= 11; n++) {
            set("L1_METADATA_FILE/RADIOMETRIC_RESCALING/RADIANCE_MULT_BAND_" + n, 0.01 * n);
            set("L1_METADATA_FILE/RADIOMETRIC_RESCALING/RADIANCE_ADD_BAND_" + n, -50);
            set("L1_METADATA_FILE/RADIOMETRIC_RESCALING/REFLECTANCE_MULT_BAND_" + n, 1e-5 * n);
            set("L1_METADATA_FILE/RADIOMETRIC_RESCALING/REFLECTANCE_ADD_BAND_" + n, -0.1);
        }
        set("L1_METADATA_FILE/IMAGE_ATTRIBUTES/SUN_ELEVATION", 30);
        // The factors are built as in RadiometricCorrectionOpTest, so red (band 4) uses 0.04 and
        // 4e-5.
        final Landsat8RadiometricCorrection correction = Landsat8RadiometricCorrection.createLandsat8RadiometricCorrection(product);

        // Band 4: L = 0.04 * 10000 - 50, and ρ = (4e-5 * 10000 - 0.1) / sin 30°.
        assertEquals(350, new Landsat8RadiometricCorrection.Landsat8Radiance(correction).compute(RED, 10000), 1e-9);
        // (0.4 - 0.1)/sin 30° = 0.3/0.5 = 0.6.
        assertEquals(0.6, new Landsat8RadiometricCorrection.Landsat8TOAReflectance(correction).compute(RED, 10000), 1e-9);
        // The radiance route must agree with the DN route: 350 is the radiance of DN 10000.
        assertEquals(0.6, correction.computeTOAReflectanceFromRadiance(RED, 350), 1e-9);
    }

    @Test
    public void rapidEyeRadianceAndReflectanceFromScaleFactors() {
        set("L3A/using/EarthObservationEquipment/acquisitionParameters/Acquisition/acquisitionDateTime", "2000-01-01T12:00:00.000000Z");
        set("L3A/using/EarthObservationEquipment/acquisitionParameters/Acquisition/illuminationElevationAngle", 60);
        set("L3A/resultOf/EarthObservationResult/x", 0);
        // bandNumber 3 is expected to be red's entry; no element is added for NIR, so NIR must use
        // the fallback factor.
        final MetadataElement band3 = new MetadataElement("bandSpecificMetadata");
        band3.setAttributeString("bandNumber", "3");
        band3.setAttributeString("radiometricScaleFactor", "0.02");
        // The x attribute set above exists only to create the resultOf/EarthObservationResult
        // elements that this band element is added to.
        product.getMetadataRoot().getElement("L3A").getElement("resultOf").getElement("EarthObservationResult").addElement(band3);
        // The acquisition time is 2000-01-01T12:00Z, Julian day 2451545.0, where the distance
        // formula gives about 0.98331.
        final RapidEyeRadiometricCorrection correction = RapidEyeRadiometricCorrection.createRapidEyeRadiometricCorrection(product);

        // Red has its own scale factor, NIR falls back to 0.01. d = 0.98331 at J2000.0, zenith 30°.
        assertEquals(100, new RapidEyeRadiometricCorrection.RapidEyeRadiance(correction).compute(RED, 5000), 1e-9);
        // Red: 5000·0.02 = 100. NIR: 5000·0.01 = 50.
        assertEquals(50, new RapidEyeRadiometricCorrection.RapidEyeRadiance(correction).compute(NIR, 5000), 1e-9);
        // The tolerance is 1e-5 because 0.98331 only approximates the formula's distance.
        assertEquals(Math.PI * 100 * 0.98331 * 0.98331 / (1560.4 * Math.cos(Math.PI / 6)),
                new RapidEyeRadiometricCorrection.RapidEyeTOAReflectance(correction).compute(RED, 5000), 1e-5);
    }
}
