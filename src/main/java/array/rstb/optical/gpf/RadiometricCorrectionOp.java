/*
 * SNAP operator that converts each recognised band of a Landsat 7, Landsat 8 or RapidEye product
 * into radiance or TOA reflectance. initialize detects the sensor from metadata, builds that
 * sensor's correction, and wraps it in the RadiometricCalibratedValue chosen by outputType. It
 * then adds one Float32 target band per source band the sensor's name map finds, and records each
 * target band's source band and band type. computeTileStack relies on those two maps and on
 * calibratedValue, so initialize must run first. Both methods pass every failure through
 * OperatorUtils.catchOperatorException.
 */
package array.rstb.optical.gpf;

import array.rstb.optical.gpf.radiometric.Landsat7RadiometricCorrection;
import array.rstb.optical.gpf.radiometric.Landsat8RadiometricCorrection;
import array.rstb.optical.gpf.radiometric.RapidEyeRadiometricCorrection;
import com.bc.ceres.core.ProgressMonitor;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import org.esa.snap.core.datamodel.Band;
import org.esa.snap.core.datamodel.Product;
import org.esa.snap.core.datamodel.ProductData;
import org.esa.snap.core.gpf.Operator;
import org.esa.snap.core.gpf.OperatorException;
import org.esa.snap.core.gpf.OperatorSpi;
import org.esa.snap.core.gpf.Tile;
import org.esa.snap.core.gpf.annotations.OperatorMetadata;
import org.esa.snap.core.gpf.annotations.Parameter;
import org.esa.snap.core.gpf.annotations.SourceProduct;
import org.esa.snap.core.gpf.annotations.TargetProduct;
import org.esa.snap.core.util.ProductUtils;
import org.esa.snap.engine_utilities.gpf.OperatorUtils;

/**
 * Optical radiometric correction: radiance or TOA reflectance from the digital numbers of a Landsat 7,
 * Landsat 8 or RapidEye product.
 */
@OperatorMetadata(alias = "RadiometricCorrection",
        category = "Optical/Preprocessing",
        authors = "Jane Doe",
        copyright = "Copyright (C) 2016 by Example Corp.",
        description = "Radiometric correction of optical data")
public class RadiometricCorrectionOp extends Operator {

    /**
     * These strings are both the parameter's allowed values and what outputType is compared
     * against with equals, so the case must match exactly.
     */
    private static final String RADIANCE = "Radiance";
    private static final String TOA_REFLECTANCE = "TOA Reflectance";

    @SourceProduct
    Product sourceProduct;
    @TargetProduct
    Product targetProduct;

    /**
     * With no outputType given, the default TOA_REFLECTANCE applies; the tests rely on this by
     * omitting the parameter.
     */
    @Parameter(valueSet = {RADIANCE, TOA_REFLECTANCE}, defaultValue = TOA_REFLECTANCE,
            description = "The calibrated value to derive", label = "Output")
    private String outputType;

    /**
     * One instance serves every band, since compute is told the band type on each call.
     */
    private RadiometricCalibratedValue calibratedValue;

    /**
     * Both maps are keyed by target Band and filled only in initialize; a tile whose band is
     * missing here would get a null source band.
     */
    private final HashMap<Band, Band> tgtBandToSrcBandMap = new HashMap<>();
    private final HashMap<Band, OpticalDataUtils.BandType> tgtBandToBandTypeMap = new HashMap<>();

    @Override
    public void initialize() throws OperatorException {

        try {
            final OpticalDataUtils.SourceProductType sourceProductType = OpticalDataUtils.getSourceProductType(sourceProduct);
            // This one flag selects both the calibrated value class and the band-name suffix, so
            // the two always agree.
            final boolean radiance = outputType.equals(RADIANCE);
            switch (sourceProductType) {
                case LANDSAT_7:
                    final Landsat7RadiometricCorrection landsat7 =
                            Landsat7RadiometricCorrection.createLandsat7RadiometricCorrection(sourceProduct);
                    calibratedValue = radiance ? new Landsat7RadiometricCorrection.Landsat7Radiance(landsat7)
                            : new Landsat7RadiometricCorrection.Landsat7TOAReflectance(landsat7);
                    break;
                case LANDSAT_8:
                    final Landsat8RadiometricCorrection landsat8 =
                            Landsat8RadiometricCorrection.createLandsat8RadiometricCorrection(sourceProduct);
                    calibratedValue = radiance ? new Landsat8RadiometricCorrection.Landsat8Radiance(landsat8)
                            : new Landsat8RadiometricCorrection.Landsat8TOAReflectance(landsat8);
                    break;
                case RAPIDEYE:
                    final RapidEyeRadiometricCorrection rapidEye =
                            RapidEyeRadiometricCorrection.createRapidEyeRadiometricCorrection(sourceProduct);
                    calibratedValue = radiance ? new RapidEyeRadiometricCorrection.RapidEyeRadiance(rapidEye)
                            : new RapidEyeRadiometricCorrection.RapidEyeTOAReflectance(rapidEye);
                    break;
                default:
                    // UNKNOWN ends up here, e.g. SPACECRAFT_ID LANDSAT_5; the exception is thrown
                    // inside the try and reaches the caller through catchOperatorException.
                    throw new OperatorException("This type of source product is not handled by RadiometricCorrectionOp");
            }

            // VegetationIndicesOp finds its source bands by these suffixes.
            final String suffix = radiance ? "_radiance" : "_TOA_reflectance";
            targetProduct = new Product("Radiometric Correction", sourceProduct.getProductType(),
                    sourceProduct.getSceneRasterWidth(), sourceProduct.getSceneRasterHeight());

            // The empty suffix matches only bands named exactly as in the sensor map, e.g. red and
            // near_infrared. A source with only red_TOA_reflectance therefore gets no target
            // bands.
            for (OpticalDataUtils.BandType bandType : OpticalDataUtils.getSrcProductBandTypes(sourceProduct, "")) {
                // The outer get cannot be null here, because UNKNOWN has already thrown above.
                final Band srcBand = sourceProduct.getBand(OpticalDataUtils.productToBandNamesMap.get(sourceProductType).get(bandType));
                // Name example: red with the reflectance output becomes red_TOA_reflectance, which
                // is the name the vegetation-indices test supplies.
                final Band tgtBand = new Band(srcBand.getName() + suffix, ProductData.TYPE_FLOAT32,
                        srcBand.getRasterWidth(), srcBand.getRasterHeight());
                // NaN marks no-data, and a NaN source pixel passes through compute as NaN.
                tgtBand.setNoDataValue(Double.NaN);
                tgtBand.setNoDataValueUsed(true);
                targetProduct.addBand(tgtBand);
                tgtBandToSrcBandMap.put(tgtBand, srcBand);
                tgtBandToBandTypeMap.put(tgtBand, bandType);
            }

            // Carries over the metadata that tells VegetationIndicesOp the sensor.
            ProductUtils.copyProductNodes(sourceProduct, targetProduct);
        } catch (Throwable e) {
            // Every throwable becomes the OperatorException that the unknown-sensor test expects,
            // so failures reach callers as one exception type.
            OperatorUtils.catchOperatorException(getId(), e);
        }
    }

    /**
     * Puts each source DN through the chosen calibrated value.
     */
    @Override
    public void computeTileStack(Map<Band, Tile> targetTiles, Rectangle targetRectangle, ProgressMonitor pm)
            throws OperatorException {

        try {
            for (Band tgtBand : targetTiles.keySet()) {
                // The source tile uses the target rectangle as is, which is valid only because
                // target and source have the same scene size.
                final Tile srcTile = getSourceTile(tgtBandToSrcBandMap.get(tgtBand), targetRectangle);
                final Tile tgtTile = targetTiles.get(tgtBand);
                final OpticalDataUtils.BandType bandType = tgtBandToBandTypeMap.get(tgtBand);

                for (int y = targetRectangle.y; y < targetRectangle.y + targetRectangle.height; y++) {
                    for (int x = targetRectangle.x; x < targetRectangle.x + targetRectangle.width; x++) {
                        // Pixels are addressed through getDataBufferIndex rather than by offset,
                        // because a tile's buffer may cover more than the requested rectangle.
                        final double dn = srcTile.getDataBuffer().getElemDoubleAt(srcTile.getDataBufferIndex(x, y));
                        // Example: Landsat 8 red DN 5000 with reflectance factors 4e-5 and -0.1 at
                        // 30° sun elevation gives (0.2 - 0.1) / 0.5 = 0.2, stored as float.
                        tgtTile.getDataBuffer().setElemFloatAt(tgtTile.getDataBufferIndex(x, y),
                                (float) calibratedValue.compute(bandType, dn));
                    }
                }
            }
        } catch (Throwable e) {
            OperatorUtils.catchOperatorException(getId(), e);
        } finally {
            // done is called in finally, so the progress monitor is closed even when the
            // computation fails.
            pm.done();
        }
    }

    /**
     * Service provider that lets SNAP's GPF create this operator from its class.
     */
    public static class Spi extends OperatorSpi {
        /**
         * This registration lets ServiceLoader find the operator, as RunOperators.run does, and
         * match it by the RadiometricCorrection alias.
         */
        public Spi() {
            super(RadiometricCorrectionOp.class);
        }
    }
}
