/*
 * Converts Landsat 8 digital numbers to radiance and top-of-atmosphere reflectance, using the
 * per-band multiplicative and additive rescaling coefficients from the product's
 * RADIOMETRIC_RESCALING metadata. The factory reads radiance coefficients for bands 1 to 11,
 * reflectance coefficients for bands 1 to 9 and the sun elevation. The constructor derives a
 * direct radiance-to-reflectance slope and intercept from these coefficients. Reflectance is
 * corrected for sun angle by dividing by the sine of the sun elevation. Nested classes wrap a
 * shared instance, each supplying one output kind through RadiometricCalibratedValue.
 */
package array.rstb.optical.gpf.radiometric;

import array.rstb.optical.gpf.RadiometricCalibratedValue;
import array.rstb.optical.gpf.RadiometricCorrection;

import java.util.HashMap;

import org.esa.snap.core.datamodel.MetadataElement;
import org.esa.snap.core.datamodel.Product;

import static array.rstb.optical.gpf.OpticalDataUtils.*;
import static array.rstb.optical.gpf.OpticalDataUtils.BandType.*;
import static org.apache.commons.math3.util.FastMath.PI;
import static org.apache.commons.math3.util.FastMath.sin;

public class Landsat8RadiometricCorrection implements RadiometricCorrection {

    /**
     * mL and aL are the per-band radiance gain and offset, and mRho and aRho are their reflectance
     * counterparts; the constructor keeps the maps as passed and does not copy them.
     */
    private HashMap<BandType, Double> mL;
    private HashMap<BandType, Double> aL;
    private HashMap<BandType, Double> mRho;
    private HashMap<BandType, Double> aRho;

    // unit: radians
    private double sunElevRadians;
    /**
     * Cached sine of the sun elevation, the divisor for both reflectance methods; since
     * sin(elevation) equals cos(zenith), it plays the role of the cosine term that the other
     * sensors use.
     */
    private double sinSunElevRadians;

    /**
     * Slope and intercept that take radiance straight to uncorrected reflectance; they hold only
     * the bands that are keys of mRho.
     */
    private HashMap<BandType, Double> toaSlope;
    private HashMap<BandType, Double> toaIntercept;

    public static Landsat8RadiometricCorrection createLandsat8RadiometricCorrection(Product sourceProduct) {

        final MetadataElement l1MetadataFile = getMetadataElement(sourceProduct.getMetadataRoot(), new String[]{"L1_METADATA_FILE"});

        final HashMap<BandType, Double> mRho = new HashMap<>();
        final HashMap<BandType, Double> aRho = new HashMap<>();

        final MetadataElement radiometricRescaling = getMetadataElement(l1MetadataFile, new String[]{"RADIOMETRIC_RESCALING"});
        final HashMap<BandType, Double> mL = new HashMap<>();
        final HashMap<BandType, Double> aL = new HashMap<>();
        // Array index i stands for band number i + 1, so this order must follow the sensor's band
        // numbering for the metadata lookups to match.
        final BandType[] bandTypes = new BandType[]{
                COASTAL_AEROSOL,    // 1
                BLUE,               // 2
                GREEN,              // 3
                RED,                // 4
                NIR,                // 5
                SWIR_1,             // 6
                SWIR_2,             // 7
                PANCHROMATIC,       // 8
                CIRRUS,             // 9
                TIRS_1,             // 10
                TIRS_2              // 11
        };
        for (int i = 0; i < bandTypes.length; i++) {
            final int bandNum = i + 1;
            // Reflectance coefficients are read only for bands 1 to 9, so the two thermal bands
            // get radiance coefficients and no reflectance entries.
            if (bandNum < 10) {
                final double mRhoVal = radiometricRescaling.getAttributeDouble("REFLECTANCE_MULT_BAND_" + bandNum);
                mRho.put(bandTypes[i], mRhoVal);
                final double aRhoVal = radiometricRescaling.getAttributeDouble("REFLECTANCE_ADD_BAND_" + bandNum);
                aRho.put(bandTypes[i], aRhoVal);
            }
            final double mLVal = radiometricRescaling.getAttributeDouble("RADIANCE_MULT_BAND_" + bandNum);
            mL.put(bandTypes[i], mLVal);
            final double aLVal = radiometricRescaling.getAttributeDouble("RADIANCE_ADD_BAND_" + bandNum);
            aL.put(bandTypes[i], aLVal);
        }

        final MetadataElement imageAttributes = getMetadataElement(l1MetadataFile, new String[]{"IMAGE_ATTRIBUTES"});
        // Converts the metadata's sun elevation from degrees to radians; unlike the other sensors,
        // an elevation is stored here, not a zenith angle.
        final double sunElevRadians = imageAttributes.getAttributeDouble("SUN_ELEVATION") * PI / 180.0;

        return new Landsat8RadiometricCorrection(mL, aL, mRho, aRho, sunElevRadians);

    }

    /**
     * Stores the coefficient maps and caches sin(sunElevRadians). The slope and intercept are
     * computed once, here, so later changes to the passed maps affect radiance and DN-based
     * reflectance but not computeTOAReflectanceFromRadiance. Each key of mRho must also be present
     * in aRho, mL and aL.
     */
    public Landsat8RadiometricCorrection(HashMap<BandType, Double> mL, HashMap<BandType, Double> aL,
                                         HashMap<BandType, Double> mRho, HashMap<BandType, Double> aRho,
                                         double sunElevRadians) {

        this.mL = mL;
        this.aL = aL;
        this.mRho = mRho;
        this.aRho = aRho;

        this.sunElevRadians = sunElevRadians;
        sinSunElevRadians = sin(sunElevRadians);

        toaSlope = new HashMap<>();
        toaIntercept = new HashMap<>();

        for (final BandType bandType : mRho.keySet()) {
            // Eliminates the DN: L = mL·DN + aL gives DN = (L − aL)/mL, and substituting this into
            // mRho·DN + aRho yields slope mRho/mL and intercept aRho − mRho·aL/mL. For example, mL
            // = 0.01, aL = −50, mRho = 2e−5 and aRho = −0.1 give slope 0.002 and intercept 0.
            final double aVal = mRho.get(bandType) / mL.get(bandType);
            toaSlope.put(bandType, aVal);
            final double bVal = aRho.get(bandType) - (mRho.get(bandType) * aL.get(bandType)) / mL.get(bandType);
            toaIntercept.put(bandType, bVal);
        }

    }

    @Override
    public double computeRadianceFromDN(BandType bandType, double dn) {
        // A band missing from mL makes get return null, and unboxing then throws
        // NullPointerException.
        return mL.get(bandType) * dn + aL.get(bandType);
    }

    @Override
    public double computeTOAReflectanceFromRadiance(BandType bandType, double radiance) {
        // Continuing the example, radiance 50 gives 0.002 × 50 + 0 = 0.1, the same value as DN
        // 10000 through computeTOAReflectanceFromDN. Thermal bands have no slope entry and fail
        // here.
        final double rhoLambdaPrime = toaSlope.get(bandType) * radiance + toaIntercept.get(bandType);
        return rhoLambdaPrime / sinSunElevRadians;
    }

    @Override
    public double computeTOAReflectanceFromDN(BandType bandType, double dn) {
        // Works from the reflectance coefficients directly, without going through radiance; for
        // example, DN 10000 gives 0.1, and at a sun elevation of 30 degrees the sine is 0.5, so
        // the result is 0.2.
        final double rhoLambdaPrime = mRho.get(bandType) * dn + aRho.get(bandType);
        return rhoLambdaPrime / sinSunElevRadians;
    }

    /**
     * Surface reflectance is not implemented for Landsat 8; this method
     * always returns zero.
     */
    @Override
    public double computeSurfaceReflectanceFromTOAReflectance(BandType bandType, double toaReflectance) {
        return 0;
    }

    /**
     * Surface reflectance is not implemented for Landsat 8; this method
     * always returns zero.
     */
    @Override
    public double computeSurfaceReflectanceFromRadiance(BandType bandType, double radiance) {
        return 0;
    }

    /**
     * Surface reflectance is not implemented for Landsat 8; this method
     * always returns zero.
     */
    @Override
    public double computeSurfaceReflectanceFromDN(BandType bandType, double dn) {
        return 0;
    }

    /**
     * Adapter exposing DN-to-radiance conversion of the shared instance as a
     * RadiometricCalibratedValue.
     */
    public static class Landsat8Radiance implements RadiometricCalibratedValue {

        private Landsat8RadiometricCorrection landsat8RadiometricCorrection;

        public Landsat8Radiance(Landsat8RadiometricCorrection landsat8RadiometricCorrection) {
            this.landsat8RadiometricCorrection = landsat8RadiometricCorrection;
        }

        @Override
        public double compute(BandType bandType, double dn) {
            return landsat8RadiometricCorrection.computeRadianceFromDN(bandType, dn);
        }

    }

    /**
     * Same adapter pattern, giving TOA reflectance from a DN.
     */
    public static class Landsat8TOAReflectance implements RadiometricCalibratedValue {

        private Landsat8RadiometricCorrection landsat8RadiometricCorrection;

        public Landsat8TOAReflectance(Landsat8RadiometricCorrection landsat8RadiometricCorrection) {
            this.landsat8RadiometricCorrection = landsat8RadiometricCorrection;
        }

        @Override
        public double compute(BandType bandType, double dn) {
            return landsat8RadiometricCorrection.computeTOAReflectanceFromDN(bandType, dn);
        }

    }

    /**
     * Same adapter pattern for surface reflectance, returning whatever
     * computeSurfaceReflectanceFromDN gives.
     */
    public static class Landsat8SurfaceReflectance implements RadiometricCalibratedValue {

        private Landsat8RadiometricCorrection landsat8RadiometricCorrection;

        public Landsat8SurfaceReflectance(Landsat8RadiometricCorrection landsat8RadiometricCorrection) {
            this.landsat8RadiometricCorrection = landsat8RadiometricCorrection;
        }

        @Override
        public double compute(BandType bandType, double dn) {
            return landsat8RadiometricCorrection.computeSurfaceReflectanceFromDN(bandType, dn);
        }

    }

}
