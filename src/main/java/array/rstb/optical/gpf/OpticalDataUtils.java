/*
 * Shared lookup tables and helpers for the optical operators: per-sensor maps from band type to
 * band name, solar irradiance constants, sensor detection from metadata, and Earth-Sun distance.
 * getSourceProductType reads the metadata tree to choose a sensor. getSrcProductBandTypes combines
 * that sensor with productToBandNamesMap to find which bands a product actually has. The Earth-Sun
 * distance functions turn an ISO UTC timestamp into astronomical units, either by formula or by
 * interpolating a day-of-year table. Every field is static and filled once when the class loads.
 */
package array.rstb.optical.gpf;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.apache.commons.math3.util.FastMath;
import org.esa.snap.core.datamodel.MetadataElement;
import org.esa.snap.core.datamodel.Product;

/**
 * Band names, sensor constants and sun geometry shared by the optical operators and the radiometric
 * corrections.
 */
public class OpticalDataUtils {

    /**
     * Declaration order matters: getSrcProductBandTypes iterates values(), so its result lists
     * band types in this order, whatever order the maps hold them in.
     */
    public enum BandType {
        COASTAL_AEROSOL, BLUE, GREEN, RED, RED_EDGE, NIR, SWIR_1, SWIR_2, PANCHROMATIC, CIRRUS, TIRS_1, TIRS_2
    }

    /**
     * UNKNOWN has no entry in productToBandNamesMap and is what getSourceProductType returns when
     * no metadata pattern matches.
     */
    public enum SourceProductType {
        LANDSAT_7, LANDSAT_8, RAPIDEYE, UNKNOWN
    }

    /**
     * Landsat 7 ETM+ band names end in the band number, which the Landsat 7 correction reads.
     */
    public static final HashMap<BandType, String> Landsat7BandTypesToBandNames = new HashMap<BandType, String>() {{
        put(BandType.BLUE, "radiance_1");
        put(BandType.GREEN, "radiance_2");
        put(BandType.RED, "radiance_3");
        put(BandType.NIR, "radiance_4");
        put(BandType.SWIR_1, "radiance_5");
        // There is no radiance_6 entry, so the band numbers skip from 5 to 7 and do not follow the
        // enum order.
        put(BandType.SWIR_2, "radiance_7");
        put(BandType.PANCHROMATIC, "radiance_8");
    }};

    /**
     * Lists the same seven types as the keys of Landsat7BandTypesToBandNames, in band-number
     * order.
     */
    public static final BandType[] Landsat7BandTypes = new BandType[] {
            BandType.BLUE, BandType.GREEN, BandType.RED, BandType.NIR, BandType.SWIR_1, BandType.SWIR_2, BandType.PANCHROMATIC
    };

    /**
     * Landsat 8 bands 1 to 9, the ones with TOA reflectance factors.
     */
    public static final HashMap<BandType, String> Landsat8BandTypesToBandNames = new HashMap<BandType, String>() {{
        put(BandType.COASTAL_AEROSOL, "coastal_aerosol");
        put(BandType.BLUE, "blue");
        put(BandType.GREEN, "green");
        put(BandType.RED, "red");
        put(BandType.NIR, "near_infrared");
        put(BandType.SWIR_1, "swir_1");
        put(BandType.SWIR_2, "swir_2");
        put(BandType.PANCHROMATIC, "panchromatic");
        put(BandType.CIRRUS, "cirrus");
    }};

    /**
     * Blue, green, red and near_infrared have the same names as Landsat 8, so band names alone
     * cannot tell these sensors apart; getSourceProductType uses the metadata instead.
     */
    public static final HashMap<BandType, String> RapidEyeBandTypesToBandNames = new HashMap<BandType, String>() {{
        put(BandType.BLUE, "blue");
        put(BandType.GREEN, "green");
        put(BandType.RED, "red");
        put(BandType.RED_EDGE, "red_edge");
        put(BandType.NIR, "near_infrared");
    }};

    public static final BandType[] RapidEyeBandTypes = new BandType[] {
            BandType.BLUE, BandType.GREEN, BandType.RED, BandType.RED_EDGE, BandType.NIR
    };

    /**
     * Holds the same map instances as the fields above rather than copies, so a change to one is
     * seen through both. Looking up UNKNOWN gives null.
     */
    public static final HashMap<SourceProductType, HashMap<BandType, String>> productToBandNamesMap =
        new HashMap<SourceProductType, HashMap<BandType, String>>() {{
            put(SourceProductType.LANDSAT_7, Landsat7BandTypesToBandNames);
            put(SourceProductType.LANDSAT_8, Landsat8BandTypesToBandNames);
            put(SourceProductType.RAPIDEYE, RapidEyeBandTypesToBandNames);
        }};

    /**
     * ETM+ mean solar exo-atmospheric irradiances (ESUN), W/(m²·sr·µm), from the Landsat 7 handbook.
     */
    public static final HashMap<BandType, Double> Landsat7MeanSolarExoatmosIrradiances = new HashMap<BandType, Double>() {{
        put(BandType.BLUE, 1997.0);
        put(BandType.GREEN, 1812.0);
        put(BandType.RED, 1533.0);
        put(BandType.NIR, 1039.0);
        put(BandType.SWIR_1, 230.8);
        put(BandType.SWIR_2, 84.90);
        put(BandType.PANCHROMATIC, 1362.0);
    }};

    /**
     * RapidEye exo-atmospheric irradiances (EAI), W/(m²·µm), from the RapidEye product specification.
     */
    public static final HashMap<BandType, Double> RapidEyeEAIValues = new HashMap<BandType, Double>() {{
        put(BandType.BLUE, 1997.8);
        put(BandType.GREEN, 1863.5);
        put(BandType.RED, 1560.4);
        put(BandType.RED_EDGE, 1395.0);
        put(BandType.NIR, 1124.4);
    }};

    /**
     * Earth-Sun distance in AU by day of year, from the Landsat 7 handbook.
     */
    private static final PolynomialSplineFunction Landsat7EarthSunDistanceByDay = new LinearInterpolator().interpolate(
            new double[] {1, 15, 32, 46, 60, 74, 91, 106, 121, 135, 152, 166, 182, 196, 213, 227, 242, 258, 274, 288, 305,
                    319, 335, 349, 365},
            new double[] {.98331, .98365, .98536, .98774, .99084, .99446, .99926, 1.00353, 1.00756, 1.01087, 1.01395,
                    1.01575, 1.01667, 1.01649, 1.01497, 1.01281, 1.00969, 1.00566, 1.00119, .99718, .99253, .98916,
                    .98608, .98426, .98333});

    /**
     * Landsat 7 and Landsat 8 name their spacecraft in L1_METADATA_FILE/PRODUCT_METADATA/SPACECRAFT_ID,
     * and RapidEye metadata is an L3A tree.
     */
    public static SourceProductType getSourceProductType(Product product) {

        final MetadataElement root = product.getMetadataRoot();
        final MetadataElement productMetadata = getMetadataElement(root, new String[]{"L1_METADATA_FILE", "PRODUCT_METADATA"});
        if (productMetadata != null) {
            // Any other SPACECRAFT_ID, such as LANDSAT_5, falls out of the switch and returns
            // UNKNOWN.
            switch (productMetadata.getAttributeString("SPACECRAFT_ID")) {
                case "LANDSAT_7":
                    return SourceProductType.LANDSAT_7;
                case "LANDSAT_8":
                    return SourceProductType.LANDSAT_8;
            }
        } else if (root.getElement("L3A") != null) {
            return SourceProductType.RAPIDEYE;
        }
        return SourceProductType.UNKNOWN;
    }

    /**
     * The band types of the product's sensor whose band name plus suffix is a band of the product.
     */
    public static ArrayList<BandType> getSrcProductBandTypes(Product product, String suffix) {

        // getOrDefault turns the missing UNKNOWN entry into an empty map, so an unrecognised
        // product gives an empty list rather than a NullPointerException.
        final HashMap<BandType, String> bandNames =
                productToBandNamesMap.getOrDefault(getSourceProductType(product), new HashMap<>());
        final ArrayList<BandType> bandTypes = new ArrayList<>();
        for (BandType bandType : BandType.values()) {
            // The suffix is appended before the lookup. With "_TOA_reflectance", a Landsat 8
            // product that has red_TOA_reflectance and near_infrared_TOA_reflectance gives [RED,
            // NIR].
            if (bandNames.containsKey(bandType) && product.getBand(bandNames.get(bandType) + suffix) != null) {
                bandTypes.add(bandType);
            }
        }
        return bandTypes;
    }

    /**
     * Follows the element names of the path down from the given element, or gives null where one is missing.
     */
    public static MetadataElement getMetadataElement(MetadataElement element, String[] path) {

        for (String name : path) {
            // The null check runs before each step, so a missing middle element ends the walk with
            // null instead of throwing; an empty path returns the starting element unchanged.
            if (element == null) {
                return null;
            }
            element = element.getElement(name);
        }
        return element;
    }

    public static double getSolarZenithRadiansFromSunElevDeg(double sunElevDeg) {
        // Zenith is the complement of elevation: 60° elevation gives 30°, which is π/6 radians.
        return FastMath.toRadians(90.0 - sunElevDeg);
    }

    /**
     * Earth-Sun distance in AU from the Julian day of an ISO timestamp such as 2010-06-15T10:56:21.185625Z.
     */
    public static double getEarthSunDistanceFromJulianDay(String utc) {

        // Instant.parse needs a zone such as the trailing Z. For 2000-01-01T12:00:00Z the epoch
        // days come to 10957.5, which gives Julian day 2451545.0.
        final double julianDay = Instant.parse(utc).toEpochMilli() / 86400000.0 + 2440587.5;
        // At J2000.0 the day difference is 0, so g is 357.529° and the result is about 1.00014 -
        // 0.016694 - 0.000139 ≈ 0.98331.
        final double g = FastMath.toRadians(357.529 + 0.98560028 * (julianDay - 2451545.0));
        return 1.00014 - 0.01671 * FastMath.cos(g) - 0.00014 * FastMath.cos(2 * g);
    }

    /**
     * Earth-Sun distance in AU from the Landsat 7 handbook's table, interpolated on the day of year of an
     * ISO timestamp; day 366 takes the value of day 365.
     */
    public static double getLandsat7SunEarthDistanceAU(String utc) {

        // The day is taken in UTC. 2001-01-03 is day 3, which interpolates between days 1 and 15
        // to about 0.98336.
        final int dayOfYear = Instant.parse(utc).atZone(ZoneOffset.UTC).getDayOfYear();
        // The table ends at day 365 and the spline throws outside its knots, so day 366 of a leap
        // year is clamped to 365.
        return Landsat7EarthSunDistanceByDay.value(FastMath.min(dayOfYear, 365));
    }
}
