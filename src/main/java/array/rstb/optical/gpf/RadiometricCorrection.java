/*
 * Conversions run in a chain: DN to radiance, radiance to TOA reflectance, TOA to surface
 * reflectance. The shortcut methods start earlier in that chain; the tests check that the DN and
 * radiance routes to TOA reflectance give the same result.
 */
package array.rstb.optical.gpf;

/**
 * A sensor's conversions from digital numbers to radiance and reflectance.
 */
public interface RadiometricCorrection {

    double computeRadianceFromDN(OpticalDataUtils.BandType bandType, double dn);

    double computeTOAReflectanceFromRadiance(OpticalDataUtils.BandType bandType, double radiance);

    double computeTOAReflectanceFromDN(OpticalDataUtils.BandType bandType, double dn);

    double computeSurfaceReflectanceFromTOAReflectance(OpticalDataUtils.BandType bandType, double toaReflectance);

    double computeSurfaceReflectanceFromRadiance(OpticalDataUtils.BandType bandType, double radiance);

    double computeSurfaceReflectanceFromDN(OpticalDataUtils.BandType bandType, double dn);
}
