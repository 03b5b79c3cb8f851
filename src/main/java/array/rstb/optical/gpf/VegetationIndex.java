/*
 * Implementations read the band types they need from one pixel's map of calibrated values.
 */
package array.rstb.optical.gpf;

import java.util.HashMap;

/**
 * A vegetation index computed per pixel from the calibrated values of the bands it reads.
 */
public interface VegetationIndex {

    double compute(HashMap<OpticalDataUtils.BandType, Double> calibratedValues);
}
