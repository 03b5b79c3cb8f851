/*
 * Turns Landsat 7 digital numbers into at-sensor radiance and top-of-atmosphere reflectance. The
 * static factory reads the sun elevation, the acquisition date-time and each band's radiance and
 * quantized-pixel ranges from the product's L1_METADATA_FILE metadata. It hands these to the
 * constructor, which folds each band's ranges into one gain and one offset. Radiance is that gain
 * times the DN plus the offset. TOA reflectance scales radiance by Earth–Sun distance, the band's
 * solar irradiance and the solar zenith angle. The three nested classes wrap one shared instance
 * so that each output kind can be supplied through RadiometricCalibratedValue.
 */
package array.rstb.optical.gpf.radiometric;

import array.rstb.optical.gpf.RadiometricCalibratedValue;
import array.rstb.optical.gpf.RadiometricCorrection;

import java.util.HashMap;

import org.apache.commons.math3.util.FastMath;
import org.esa.snap.core.datamodel.MetadataElement;
import org.esa.snap.core.datamodel.Product;

import static array.rstb.optical.gpf.OpticalDataUtils.*;
import static org.apache.commons.math3.util.FastMath.PI;

public class Landsat7RadiometricCorrection implements RadiometricCorrection {

    // unit: AU
    private double earthSunDist;

    // unit: radians
    private double solarZenithRadians;

    /**
     * Gain and offset per band, filled once by the constructor for every entry of
     * Landsat7BandTypes; a band absent here makes the compute methods fail with a
     * NullPointerException.
     */
    private HashMap<BandType, BandConversionFactors> bandConversionFactors;

    /**
     * Per-band constants: the band's mean exo-atmospheric solar irradiance, plus grescale and
     * brescale, the slope and intercept that map a DN linearly to radiance.
     */
    private class BandConversionFactors {

        private double meanSolarExoatmosIrradiance;
        private double grescale;
        private double brescale;

    }

    /**
     * Reads every input from child elements of L1_METADATA_FILE and expects IMAGE_ATTRIBUTES,
     * PRODUCT_METADATA, MIN_MAX_RADIANCE and MIN_MAX_PIXEL_VALUE to be present with a numeric
     * attribute for each band used below.
     */
    public static Landsat7RadiometricCorrection createLandsat7RadiometricCorrection(Product sourceProduct) {

        final MetadataElement l1MetadataFile = getMetadataElement(sourceProduct.getMetadataRoot(), new String[]{"L1_METADATA_FILE"});
        final MetadataElement imageAttributes = getMetadataElement(l1MetadataFile, new String[]{"IMAGE_ATTRIBUTES"});

        final double sunElevDeg = imageAttributes.getAttributeDouble("SUN_ELEVATION");
        final double solarZenithRadians = getSolarZenithRadiansFromSunElevDeg(sunElevDeg);

        final MetadataElement productMetadata = getMetadataElement(l1MetadataFile, new String[]{"PRODUCT_METADATA"});

        final String sceneCenterTime = productMetadata.getAttributeString("SCENE_CENTER_TIME");
        // Joins the acquisition date and the scene-centre time with a "T" into one date-time
        // string, which is passed to the distance helpers.
        final String dateAcquired = productMetadata.getAttributeString("DATE_ACQUIRED") + "T" + sceneCenterTime;

        // Earth–Sun distance in AU for the acquisition moment; this is the value stored in the
        // instance.
        final double earthSunDis = getLandsat7SunEarthDistanceAU(dateAcquired);
        final double earthSunDis2 = getEarthSunDistanceFromJulianDay(dateAcquired);

        final HashMap<BandType, Double> radianceMinMap = new HashMap<>();
        final HashMap<BandType, Double> radianceMaxMap = new HashMap<>();
        final HashMap<BandType, Double> qCalMinMap = new HashMap<>();
        final HashMap<BandType, Double> qCalMaxMap = new HashMap<>();

        final MetadataElement minMaxRadiance = l1MetadataFile.getElement("MIN_MAX_RADIANCE");
        final MetadataElement minMaxPixelValue = l1MetadataFile.getElement("MIN_MAX_PIXEL_VALUE");

        // Collects four range values per band, keyed by BandType, from attributes whose names end
        // in the band number.
        for (final BandType bandType : Landsat7BandTypesToBandNames.keySet()) {

            final String bandName = Landsat7BandTypesToBandNames.get(bandType);
            // Takes only the band name's last character as the band number, so each Landsat 7 band
            // name must end in a single digit; a name ending in 3, for example, selects
            // RADIANCE_MAXIMUM_BAND_3.
            final String bandNum = bandName.substring(bandName.length() - 1);

            final double radianceMax = minMaxRadiance.getAttributeDouble("RADIANCE_MAXIMUM_BAND_" + bandNum);
            final double radianceMin = minMaxRadiance.getAttributeDouble("RADIANCE_MINIMUM_BAND_" + bandNum);

            final double qCalMax = minMaxPixelValue.getAttributeDouble("QUANTIZE_CAL_MAX_BAND_" + bandNum);
            final double qCalMin = minMaxPixelValue.getAttributeDouble("QUANTIZE_CAL_MIN_BAND_" + bandNum);

            radianceMaxMap.put(bandType, radianceMax);
            radianceMinMap.put(bandType, radianceMin);
            qCalMaxMap.put(bandType, qCalMax);
            qCalMinMap.put(bandType, qCalMin);

        }

        return new Landsat7RadiometricCorrection(earthSunDis,
                solarZenithRadians,
                radianceMinMap,
                radianceMaxMap,
                qCalMinMap,
                qCalMaxMap);

    }

    /**
     * Derives each band's conversion factors once, so that per-pixel calls need only a multiply
     * and an add. It loops over Landsat7BandTypes, not over the maps' keys, so all four maps must
     * hold an entry for every such band; a missing one makes get return null, and unboxing then
     * throws NullPointerException.
     */
    public Landsat7RadiometricCorrection(double earthSunDist,
                                         double solarZenithRadians,
                                         HashMap<BandType, Double> radianceMinMap,
                                         HashMap<BandType, Double> radianceMaxMap,
                                         HashMap<BandType, Double> qCalMinMap,
                                         HashMap<BandType, Double> qCalMaxMap) {
        this.earthSunDist = earthSunDist;
        this.solarZenithRadians = solarZenithRadians;

        bandConversionFactors = new HashMap<>();

        for (BandType bandType : Landsat7BandTypes) {

            final BandConversionFactors conversionFactors = new BandConversionFactors();
            // Irradiance comes from the shared static table, not from product metadata.
            conversionFactors.meanSolarExoatmosIrradiance = Landsat7MeanSolarExoatmosIrradiances.get(bandType);

            final double radianceMin = radianceMinMap.get(bandType);
            final double radianceMax = radianceMaxMap.get(bandType);
            final double qCalMin = qCalMinMap.get(bandType);
            final double qCalMax = qCalMaxMap.get(bandType);

            // Gain is the radiance range over the DN range; for example, radiances -6.2 to 191.6
            // over DNs 1 to 255 give 197.8 / 254 ≈ 0.7787. Equal qCalMax and qCalMin make this a
            // division by zero, yielding an infinite or NaN gain.
            conversionFactors.grescale = (radianceMax - radianceMin) / (qCalMax - qCalMin);
            // The offset is chosen so that DN qCalMin maps exactly to radianceMin: with the
            // numbers above it is -6.2 - 0.7787 × 1 ≈ -6.9787, and DN 255 then gives about 191.6.
            conversionFactors.brescale = radianceMin - conversionFactors.grescale * qCalMin;

            bandConversionFactors.put(bandType, conversionFactors);

        }

    }

    @Override
    public double computeRadianceFromDN(BandType bandType, double dn) {
        final BandConversionFactors conversionFactors = bandConversionFactors.get(bandType);
        // There is no clamping: DNs outside qCalMin..qCalMax extrapolate along the same line, and
        // DN 0 returns brescale itself.
        return conversionFactors.grescale * dn + conversionFactors.brescale;
    }

    @Override
    public double computeTOAReflectanceFromRadiance(BandType bandType, double radiance) {
        final double eSunLambda = bandConversionFactors.get(bandType).meanSolarExoatmosIrradiance;
        // Computes π·L·d² / (ESUN·cos θ), with d in AU and θ the solar zenith; for example, L =
        // 100, d = 1, ESUN = 1997 and θ = 0 give 314.16 / 1997 ≈ 0.157. As θ nears 90 degrees the
        // cosine nears zero and the result grows without bound.
        return (PI * radiance * earthSunDist * earthSunDist) / (eSunLambda * FastMath.cos(solarZenithRadians));
    }

    @Override
    public double computeTOAReflectanceFromDN(BandType bandType, double dn) {
        // Chains the two steps, so the result equals calling computeRadianceFromDN and then
        // computeTOAReflectanceFromRadiance by hand.
        return computeTOAReflectanceFromRadiance(bandType, computeRadianceFromDN(bandType, dn));
    }

    /**
     * Surface reflectance is not implemented for Landsat 7; this method
     * always returns zero.
     */
    @Override
    public double computeSurfaceReflectanceFromTOAReflectance(BandType bandType, double toaReflectance) {
        return 0;
    }

    /**
     * Surface reflectance is not implemented for Landsat 7; this method
     * always returns zero.
     */
    @Override
    public double computeSurfaceReflectanceFromRadiance(BandType bandType, double radiance) {
        return 0;
    }

    /**
     * Surface reflectance is not implemented for Landsat 7; this method
     * always returns zero.
     */
    @Override
    public double computeSurfaceReflectanceFromDN(BandType bandType, double dn) {
        return 0;
    }

    /**
     * Adapter that exposes DN-to-radiance conversion as a RadiometricCalibratedValue; its only
     * state is the shared correction instance.
     */
    public static class Landsat7Radiance implements RadiometricCalibratedValue {

        private Landsat7RadiometricCorrection landsat7RadiometricCorrection;

        public Landsat7Radiance(Landsat7RadiometricCorrection landsat7RadiometricCorrection) {
            this.landsat7RadiometricCorrection = landsat7RadiometricCorrection;
        }

        @Override
        public double compute(BandType bandType, double dn) {
            return landsat7RadiometricCorrection.computeRadianceFromDN(bandType, dn);
        }

    }

    /**
     * Same adapter pattern, giving TOA reflectance from a DN in one call.
     */
    public static class Landsat7TOAReflectance implements RadiometricCalibratedValue {

        private Landsat7RadiometricCorrection landsat7RadiometricCorrection;

        public Landsat7TOAReflectance(Landsat7RadiometricCorrection landsat7RadiometricCorrection) {
            this.landsat7RadiometricCorrection = landsat7RadiometricCorrection;
        }

        @Override
        public double compute(BandType bandType, double dn) {
            return landsat7RadiometricCorrection.computeTOAReflectanceFromDN(bandType, dn);
        }

    }

    /**
     * Same adapter pattern for surface reflectance; its result is whatever
     * computeSurfaceReflectanceFromDN returns.
     */
    public static class Landsat7SurfaceReflectance implements RadiometricCalibratedValue {

        private Landsat7RadiometricCorrection landsat7RadiometricCorrection;

        public Landsat7SurfaceReflectance(Landsat7RadiometricCorrection landsat7RadiometricCorrection) {
            this.landsat7RadiometricCorrection = landsat7RadiometricCorrection;
        }

        @Override
        public double compute(BandType bandType, double dn) {
            return landsat7RadiometricCorrection.computeSurfaceReflectanceFromDN(bandType, dn);
        }

    }

}
