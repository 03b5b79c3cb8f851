/*
 * RadiometricCorrectionOp calls compute for every pixel with the band type and raw digital number.
 */
package array.rstb.optical.gpf;

/**
 * One calibrated quantity, such as radiance or TOA reflectance, computed from a band's digital number.
 */
public interface RadiometricCalibratedValue {

    double compute(OpticalDataUtils.BandType bandType, double dn);
}
