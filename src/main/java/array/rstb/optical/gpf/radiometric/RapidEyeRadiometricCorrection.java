/*
 * Converts RapidEye digital numbers to radiance and top-of-atmosphere reflectance. The factory
 * walks the product's L3A metadata for the acquisition date-time, the illumination elevation angle
 * and a radiometric scale factor per band, and uses 0.01 for any band the metadata leaves out.
 * Radiance is the DN times the band's scale factor. Reflectance normalises radiance by Earth–Sun
 * distance, by the band's exo-atmospheric irradiance from a shared table and by the cosine of the
 * solar zenith. Nested classes wrap a shared instance, each supplying one output kind through
 * RadiometricCalibratedValue.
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
import static org.apache.commons.math3.util.FastMath.cos;

public class RapidEyeRadiometricCorrection implements RadiometricCorrection {

    /**
     * DN-to-radiance multiplier per band; once the factory runs, every band in RapidEyeBandTypes
     * has an entry.
     */
    private HashMap<BandType, Double> radiometricScaleFactorMap;

    // unit: AU
    private double earthSunDist;

    /**
     * Exo-atmospheric irradiance per band, the denominator of the reflectance formula.
     */
    private HashMap<BandType, Double> eaiMap;

    // unit: radians
    private double solarZenithRadians;

    public static RapidEyeRadiometricCorrection createRapidEyeRadiometricCorrection(Product sourceProduct) {

        final String[] elemNames = new String[]{"L3A", "using", "EarthObservationEquipment", "acquisitionParameters", "Acquisition"};
        final MetadataElement acquisition = getMetadataElement(sourceProduct.getMetadataRoot(), elemNames);
        final String acqDateUTC = acquisition.getAttributeString("acquisitionDateTime");
        // Earth–Sun distance in AU for the acquisition timestamp; this is the value the instance
        // keeps.
        final double earthSunDist = getEarthSunDistanceFromJulianDay(acqDateUTC);
        final double earthSunDist2 = getLandsat7SunEarthDistanceAU(acqDateUTC);

        // The elevation is stored as text, so it is parsed here; a non-numeric value throws
        // NumberFormatException.
        final double sunElevDeg = Double.parseDouble(acquisition.getAttributeString("illuminationElevationAngle"));
        final double solarZenithRadians = getSolarZenithRadiansFromSunElevDeg(sunElevDeg);

        final HashMap<BandType, Double> radiometricScaleFactorMap = new HashMap<>();

        final String[] elemNames1 = new String[]{"L3A", "resultOf", "EarthObservationResult"};
        final MetadataElement earthObsvResult = getMetadataElement(sourceProduct.getMetadataRoot(), elemNames1);
        final MetadataElement[] earthObsvResultElems = earthObsvResult.getElements();

        // Considers only children named bandSpecificMetadata, whose bandNumber values 1 to 5 map
        // to blue, green, red, red edge and NIR. Other band numbers are skipped, and a repeated
        // number overwrites the earlier factor.
        for (final MetadataElement e : earthObsvResultElems) {

            if (e.getName().equals("bandSpecificMetadata")) {

                final int bandNum = Integer.parseInt(e.getAttributeString("bandNumber"));

                switch (bandNum) {
                    case 1:
                        radiometricScaleFactorMap.put(BLUE, Double.parseDouble(e.getAttributeString("radiometricScaleFactor")));
                        break;
                    case 2:
                        radiometricScaleFactorMap.put(GREEN, Double.parseDouble(e.getAttributeString("radiometricScaleFactor")));
                        break;
                    case 3:
                        radiometricScaleFactorMap.put(RED, Double.parseDouble(e.getAttributeString("radiometricScaleFactor")));
                        break;
                    case 4:
                        radiometricScaleFactorMap.put(RED_EDGE, Double.parseDouble(e.getAttributeString("radiometricScaleFactor")));
                        break;
                    case 5:
                        radiometricScaleFactorMap.put(NIR, Double.parseDouble(e.getAttributeString("radiometricScaleFactor")));
                        break;
                }

            }

        }

        // Gives 0.01 to any RapidEye band left without a factor; for example, a missing NIR entry
        // makes DN 5000 read as radiance 50.
        for (final BandType b : RapidEyeBandTypes) {
            if (!radiometricScaleFactorMap.containsKey(b)) {
                radiometricScaleFactorMap.put(b, 0.01);
            }
        }

        // The shared RapidEyeEAIValues table is passed in and kept by reference, not copied.
        return new RapidEyeRadiometricCorrection(radiometricScaleFactorMap,
                earthSunDist,
                solarZenithRadians,
                RapidEyeEAIValues);

    }

    /**
     * Stores the inputs as given; nothing is derived here, so all arithmetic happens per call.
     */
    public RapidEyeRadiometricCorrection(HashMap<BandType, Double> radiometricScaleFactorMap, double earthSunDist, double solarZenithRadians,
                                         HashMap<BandType, Double> eaiMap) {
        this.radiometricScaleFactorMap = radiometricScaleFactorMap;
        this.earthSunDist = earthSunDist;
        this.solarZenithRadians = solarZenithRadians;
        this.eaiMap = eaiMap;
    }

    @Override
    public double computeRadianceFromDN(BandType bandType, double dn) {
        // For example, DN 5000 with the default factor 0.01 gives radiance 50; a band absent from
        // the map throws NullPointerException on unboxing.
        return dn * radiometricScaleFactorMap.get(bandType);
    }

    @Override
    public double computeTOAReflectanceFromRadiance(BandType bandType, double radiance) {
        // Computes π·L·d² / (EAI·cos θ); for example, L = 50, d = 1, EAI = 1500 and θ = 0 give
        // 157.08 / 1500 ≈ 0.105.
        return radiance * PI * earthSunDist * earthSunDist / (eaiMap.get(bandType) * cos(solarZenithRadians));
    }

    @Override
    public double computeTOAReflectanceFromDN(BandType bandType, double dn) {
        // Chains the two steps, so the result equals converting to radiance first and then to
        // reflectance.
        return computeTOAReflectanceFromRadiance(bandType, computeRadianceFromDN(bandType, dn));
    }

    /**
     * Surface reflectance is not implemented for RapidEye; this method
     * always returns zero.
     */
    @Override
    public double computeSurfaceReflectanceFromTOAReflectance(BandType bandType, double toaReflectance) {
        return 0.0;
    }

    /**
     * Surface reflectance is not implemented for RapidEye; this method
     * always returns zero.
     */
    @Override
    public double computeSurfaceReflectanceFromRadiance(BandType bandType, double radiance) {
        return 0.0;
    }

    /**
     * Surface reflectance is not implemented for RapidEye; this method
     * always returns zero.
     */
    @Override
    public double computeSurfaceReflectanceFromDN(BandType bandType, double dn) {
        return 0.0;
    }

    /**
     * Adapter exposing DN-to-radiance conversion of the shared instance as a
     * RadiometricCalibratedValue.
     */
    public static class RapidEyeRadiance implements RadiometricCalibratedValue {

        private RapidEyeRadiometricCorrection rapidEyeRadiometricCorrection;

        public RapidEyeRadiance(RapidEyeRadiometricCorrection rapidEyeRadiometricCorrection) {
            this.rapidEyeRadiometricCorrection = rapidEyeRadiometricCorrection;
        }

        @Override
        public double compute(BandType bandType, double dn) {
            return rapidEyeRadiometricCorrection.computeRadianceFromDN(bandType, dn);
        }

    }

    /**
     * Same adapter pattern, giving TOA reflectance from a DN.
     */
    public static class RapidEyeTOAReflectance implements RadiometricCalibratedValue {

        private RapidEyeRadiometricCorrection rapidEyeRadiometricCorrection;

        public RapidEyeTOAReflectance(RapidEyeRadiometricCorrection rapidEyeRadiometricCorrection) {
            this.rapidEyeRadiometricCorrection = rapidEyeRadiometricCorrection;
        }

        @Override
        public double compute(BandType bandType, double dn) {
            return rapidEyeRadiometricCorrection.computeTOAReflectanceFromDN(bandType, dn);
        }

    }

    /**
     * Same adapter pattern for surface reflectance, returning whatever
     * computeSurfaceReflectanceFromDN gives.
     */
    public static class RapidEyeSurfaceReflectance implements RadiometricCalibratedValue {

        private RapidEyeRadiometricCorrection rapidEyeRadiometricCorrection;

        public RapidEyeSurfaceReflectance(RapidEyeRadiometricCorrection rapidEyeRadiometricCorrection) {
            this.rapidEyeRadiometricCorrection = rapidEyeRadiometricCorrection;
        }

        @Override
        public double compute(BandType bandType, double dn) {
            return rapidEyeRadiometricCorrection.computeSurfaceReflectanceFromDN(bandType, dn);
        }

    }

}
