/*
 * Derives per-pixel vegetation indices from an optical product whose bands end in a radiance or
 * top-of-atmosphere reflectance suffix. Static tables tie each index display name to the spectral
 * band types it needs and to a target band name, and getVegIdxNamesList uses them to report which
 * indices a product can support. initialize checks the product type and falls back to every
 * supported index when none is chosen. It then resolves the needed source bands by band type and
 * builds one float target band per index, each paired with its VegetationIndex object.
 * computeTileStack reads one source tile per band type and feeds the same per-pixel value map to
 * every index.
 */
package array.rstb.optical.gpf;

import com.bc.ceres.core.ProgressMonitor;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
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
 * Optical vegetation indices.
 */
@OperatorMetadata(alias = "VegetationIndices",
        category = "Optical/Thematic Land Processing",
        authors = "Jane Doe",
        copyright = "Copyright (C) 2016 by Example Corp.",
        description = "Derive vegetation indices from optical data")
public class VegetationIndicesOp extends Operator {

    @SourceProduct
    Product sourceProduct;
    @TargetProduct
    Product targetProduct;

    /**
     * Display names from vegIdxNameList; when null or empty, initialize replaces it with every
     * index the source product supports.
     */
    @Parameter(description = "The list of vegetation indices", label = "Vegetation Indices")
    private String[] selectedVegIndices;


    /**
     * The order here fixes the order in which getVegIdxNamesList reports supported indices, and
     * every name must also be a key of both maps below.
     */
    private static final String[] vegIdxNameList = new String[] {
            "RVI", "RVI SWIR_1 / Red", "RVI SWIR_1 / NIR", "RVI SWIR_1 / SWIR 2", "RVI SWIR_2 / Red", "RVI NIR / Red Edge",
            "NDVI", "NDVI SWIR_1 and Red", "NDVI SWIR_1 and NIR", "NDVI SWIR_1 and SWIR2", "NDVI Red and Green",
            "gNDVI", "NDVIre", "ARVI", "EVI", "TVI", "SAVI","MSAVI2", "MTVI2", "RTVIcore"
    };

    private static final OpticalDataUtils.BandType [] Red_NIR_Bands =
        new OpticalDataUtils.BandType [] { OpticalDataUtils.BandType.RED, OpticalDataUtils.BandType.NIR };
    private static final OpticalDataUtils.BandType [] SWIR1_Red_Bands =
        new OpticalDataUtils.BandType [] { OpticalDataUtils.BandType.SWIR_1, OpticalDataUtils.BandType.RED };
    private static final OpticalDataUtils.BandType [] SWIR1_NIR_Bands =
        new OpticalDataUtils.BandType [] { OpticalDataUtils.BandType.SWIR_1, OpticalDataUtils.BandType.NIR };
    private static final OpticalDataUtils.BandType [] SWIR1_SWIR2_Bands =
        new OpticalDataUtils.BandType [] { OpticalDataUtils.BandType.SWIR_1, OpticalDataUtils.BandType.SWIR_2 };
    private static final OpticalDataUtils.BandType [] SWIR2_Red_Bands =
        new OpticalDataUtils.BandType [] { OpticalDataUtils.BandType.SWIR_2, OpticalDataUtils.BandType.RED };
    private static final OpticalDataUtils.BandType [] Red_Green_Bands =
        new OpticalDataUtils.BandType [] { OpticalDataUtils.BandType.RED, OpticalDataUtils.BandType.GREEN };
    private static final OpticalDataUtils.BandType [] Green_NIR_Bands =
        new OpticalDataUtils.BandType [] { OpticalDataUtils.BandType.GREEN, OpticalDataUtils.BandType.NIR };
    private static final OpticalDataUtils.BandType [] RED_EDGE_NIR_Bands =
        new OpticalDataUtils.BandType [] { OpticalDataUtils.BandType.RED_EDGE, OpticalDataUtils.BandType.NIR };
    private static final OpticalDataUtils.BandType [] Blue_Red_NIR_Bands  =
        new OpticalDataUtils.BandType [] { OpticalDataUtils.BandType.BLUE, OpticalDataUtils.BandType.RED, OpticalDataUtils.BandType.NIR };
    private static final OpticalDataUtils.BandType [] Green_Red_NIR_Bands  =
        new OpticalDataUtils.BandType [] { OpticalDataUtils.BandType.GREEN, OpticalDataUtils.BandType.RED, OpticalDataUtils.BandType.NIR };
    private static final OpticalDataUtils.BandType [] Green_RedEdge_NIR_Bands  =
        new OpticalDataUtils.BandType [] { OpticalDataUtils.BandType.GREEN, OpticalDataUtils.BandType.RED_EDGE, OpticalDataUtils.BandType.NIR };

    /**
     * Lists the band types each index reads. getBandDimension sizes the target from the first
     * entry of each array, and getSourceBands loads every entry.
     */
    private static final HashMap<String, OpticalDataUtils.BandType[]> vegIdxNamesToBandsMap =
        new HashMap<String, OpticalDataUtils.BandType[]>() {{
            put("RVI", Red_NIR_Bands);
            put("RVI SWIR_1 / Red",SWIR1_Red_Bands);
            put("RVI SWIR_1 / NIR", SWIR1_NIR_Bands);
            put("RVI SWIR_1 / SWIR 2", SWIR1_SWIR2_Bands);
            put("RVI SWIR_2 / Red", SWIR2_Red_Bands);
            put("RVI NIR / Red Edge", RED_EDGE_NIR_Bands);
            put("NDVI", Red_NIR_Bands);
            put("NDVI SWIR_1 and Red", SWIR1_Red_Bands);
            put("NDVI SWIR_1 and NIR", SWIR1_NIR_Bands);
            put("NDVI SWIR_1 and SWIR2", SWIR1_SWIR2_Bands);
            put("NDVI Red and Green", Red_Green_Bands);
            put("gNDVI", Green_NIR_Bands);
            put("NDVIre", RED_EDGE_NIR_Bands);
            put("ARVI", Blue_Red_NIR_Bands);
            put("EVI", Blue_Red_NIR_Bands);
            put("TVI", Green_Red_NIR_Bands);
            put("SAVI", Red_NIR_Bands);
            put("MSAVI2", Red_NIR_Bands);
            put("MTVI2", Green_Red_NIR_Bands);
            put("RTVIcore", Green_RedEdge_NIR_Bands);
        }};

    /**
     * Turns display names, which hold spaces and slashes, into target band names; each key must
     * match the switch in createTargetProduct.
     */
    private static final HashMap<String, String> vegIdxNamesToTgtBandNamesMap = new HashMap<String, String>() {{
        put("RVI","RVI");
        put("RVI SWIR_1 / Red","RVI_SWIR_1_by_Red");
        put("RVI SWIR_1 / NIR", "RVI_SWIR_1_by_NIR");
        put("RVI SWIR_1 / SWIR 2", "RVI_SWIR_1_by_SWIR_2");
        put("RVI SWIR_2 / Red", "RVI_SWIR_2_by_Red");
        put("RVI NIR / Red Edge", "RVI_NIR_by_Red_Edge");
        put("NDVI", "NDVI");
        put("NDVI SWIR_1 and Red", "NDVI_SWIR_1_and_Red");
        put("NDVI SWIR_1 and NIR", "NDVI_SWIR_1_and_NIR");
        put("NDVI SWIR_1 and SWIR2", "NDVI_SWIR_1_and_SWIR2");
        put("NDVI Red and Green", "NDVI_Red_and_Green");
        put("gNDVI", "gNDVI");
        put("NDVIre", "NDVIre");
        put("ARVI", "ARVI");
        put("EVI", "EVI");
        put("TVI", "TVI");
        put("SAVI", "SAVI");
        put("MSAVI2", "MSAVI2");
        put("MTVI2", "MTVI2");
        put("RTVIcore", "RTVIcore");
    }};

    /**
     * Set by getSourceBands and appended to every looked-up band name, so it must be set before
     * getBandDimension runs.
     */
    private String srcBandSuffix = null;

    /**
     * One source band per required band type, shared by every index that needs it; its key set
     * decides which source tiles computeTileStack fetches.
     */
    private final HashMap<OpticalDataUtils.BandType, Band> bandTypeToBandMap = new HashMap<>();
    /**
     * Filled by createTargetProduct and read in computeTileStack to find the formula for each
     * target tile.
     */
    private final HashMap<Band, VegetationIndex> tgtBandToVegIndexMap = new HashMap<>();

    private OpticalDataUtils.SourceProductType sourceProductType;

    /**
     * Ratio Vegetation Index.
     */
    private class RVIVegIdx implements VegetationIndex {

        /**
         * The defaults give the classic NIR/Red ratio, e.g. NIR 0.4 and red 0.1 give 4.0.
         */
        private OpticalDataUtils.BandType numeratorBandType = OpticalDataUtils.BandType.NIR;
        private OpticalDataUtils.BandType denominatorBandType = OpticalDataUtils.BandType.RED;

        RVIVegIdx() {
        }

        RVIVegIdx(OpticalDataUtils.BandType numeratorBandType, OpticalDataUtils.BandType denominatorBandType) {
            this.numeratorBandType = numeratorBandType;
            this.denominatorBandType = denominatorBandType;
        }

        /**
         * Both band types must be keys of the map, since a missing key fails when the null is
         * unboxed. Division follows IEEE rules: a non-zero value over zero gives infinity, and 0/0
         * gives NaN.
         */
        public double compute(HashMap<OpticalDataUtils.BandType, Double> calibratedValues) {

            final double numerator = calibratedValues.get(numeratorBandType);
            final double denominator = calibratedValues.get(denominatorBandType);
            if (!Double.isNaN(numerator) && !Double.isNaN(denominator)) {
                return numerator/denominator;
            } else {
                return Double.NaN;
            }
        }
    }

    /**
     * Normalized Difference Vegetation Index.
     */
    private class NDVIVegIdx implements VegetationIndex {

        /**
         * The default order is NIR then red, e.g. 0.4 and 0.1 give 0.3 / 0.5 = 0.6. Swapping the
         * two types flips the sign of the result.
         */
        private OpticalDataUtils.BandType bandType1 = OpticalDataUtils.BandType.NIR;
        private OpticalDataUtils.BandType bandType2 = OpticalDataUtils.BandType.RED;

        NDVIVegIdx() {
        }
        NDVIVegIdx(OpticalDataUtils.BandType bandType1, OpticalDataUtils.BandType bandType2) {
            this.bandType1 = bandType1;
            this.bandType2 = bandType2;
        }

        public double compute(HashMap<OpticalDataUtils.BandType, Double> calibratedValues) {

            final double val1 = calibratedValues.get(bandType1);
            final double val2 = calibratedValues.get(bandType2);
            if(!Double.isNaN(val1) && !Double.isNaN(val2)) {
                // For non-negative inputs that are not both zero, the result stays within -1 to 1.
                return (val1 - val2) / (val1 + val2);
            } else {
                return Double.NaN;
            }
        }
    }

    /**
     * Atmospherically Resistant Vegetation Index.
     */
    private class ARVIVegIdx implements VegetationIndex {
        public double compute(HashMap<OpticalDataUtils.BandType, Double> calibratedValues) {

            final double blue = calibratedValues.get(OpticalDataUtils.BandType.BLUE);
            final double red = calibratedValues.get(OpticalDataUtils.BandType.RED);
            final double nir = calibratedValues.get(OpticalDataUtils.BandType.NIR);

            if(!Double.isNaN(blue) && !Double.isNaN(red) && !Double.isNaN(nir)) {
                // rb = red - (blue - red), with gamma 1. For example, blue 0.05, red 0.1 and NIR 0.4
                // give rb = 0.15 and a result of 0.25 / 0.55 ≈ 0.455.
                double rb = 2*red - blue;
                return (nir - rb)/(nir + rb);
            } else {
                return Double.NaN;
            }
        }
    }

    /**
     * Enhanced Vegetation Index.
     */
    private class EVIVegIdx implements VegetationIndex {
        public double compute(HashMap<OpticalDataUtils.BandType, Double> calibratedValues) {

            final double blue = calibratedValues.get(OpticalDataUtils.BandType.BLUE);
            final double red = calibratedValues.get(OpticalDataUtils.BandType.RED);
            final double nir = calibratedValues.get(OpticalDataUtils.BandType.NIR);

            if(!Double.isNaN(blue) && !Double.isNaN(red) && !Double.isNaN(nir)) {

                // For example, blue 0.05, red 0.1 and NIR 0.4 give a denominator of 0.4 + 0.6 -
                // 0.375 + 1 = 1.625 and a result of 2.5 * 0.3 / 1.625 ≈ 0.462.
                return 2.5*((nir - red)/(nir + 6 * red - 7.5 * blue + 1));
            } else {
                return Double.NaN;
            }
        }
    }

    /**
     * Triangular Vegetation Index.
     */
    private class TVIVegIdx implements VegetationIndex {
        public double compute(HashMap<OpticalDataUtils.BandType, Double> calibratedValues) {

            final double green = calibratedValues.get(OpticalDataUtils.BandType.GREEN);
            final double red = calibratedValues.get(OpticalDataUtils.BandType.RED);
            final double nir = calibratedValues.get(OpticalDataUtils.BandType.NIR);

            if(!Double.isNaN(green) && !Double.isNaN(red) && !Double.isNaN(nir)) {
                // For example, green 0.08, red 0.1 and NIR 0.4 give 0.5 * (38.4 - 4) = 17.2, so
                // results are on a much larger scale than the ratio indices.
                return 0.5 * (120 * (nir - green) - 200 * (red - green));
            } else {
                return Double.NaN;
            }
        }
    }

    /**
     * Soil Adjusted Vegetation Index.
     */
    private class SAVIVegIdx implements VegetationIndex {
        /**
         * The soil factor appears twice: as the (1 + L) scale and as the offset added to the
         * denominator.
         */
        private static final double L = 0.5;

        public double compute(HashMap<OpticalDataUtils.BandType, Double> calibratedValues) {

            final double red = calibratedValues.get(OpticalDataUtils.BandType.RED);
            final double nir = calibratedValues.get(OpticalDataUtils.BandType.NIR);

            if(!Double.isNaN(red) && !Double.isNaN(nir)) {
                // For example, NIR 0.4 and red 0.1 give 0.3 * 1.5 / 1.0 = 0.45.
                return (nir - red)*(1+L)/(nir + red + L);
            } else {
                return Double.NaN;
            }
        }

    }

    /**
     * Modified Soil Adjusted Vegetation Index 2.
     */
    private class MSAVI2VegIdx implements VegetationIndex {
        public double compute(HashMap<OpticalDataUtils.BandType, Double> calibratedValues) {

            final double red = calibratedValues.get(OpticalDataUtils.BandType.RED);
            final double nir = calibratedValues.get(OpticalDataUtils.BandType.NIR);

            if(!Double.isNaN(red) && !Double.isNaN(nir)) {
                try {
                    // The term is squared in place, so sqTerm holds (2 * NIR + 1) squared before
                    // the square root is taken.
                    double sqTerm = 2 * nir + 1;
                    sqTerm *= sqTerm;
                    // For example, NIR 0.4 and red 0.1 give sqrt(3.24 - 2.4) ≈ 0.917 and (1.8 -
                    // 0.917) / 2 ≈ 0.442. A negative radicand makes Math.sqrt return NaN, which is
                    // passed through.
                    return (2 * nir + 1 - Math.sqrt(sqTerm - 8 * (nir - red))) / 2;
                } catch (Throwable e) {
                    return Double.NaN; // math error
                }
            } else {
                return Double.NaN;
            }
        }
    }

    /**
     * Modified Triangular Vegetation Index 2.
     */
    private class MTVI2VegIdx implements VegetationIndex {
        public double compute(HashMap<OpticalDataUtils.BandType, Double> calibratedValues) {

            final double green = calibratedValues.get(OpticalDataUtils.BandType.GREEN);
            final double red = calibratedValues.get(OpticalDataUtils.BandType.RED);
            final double nir = calibratedValues.get(OpticalDataUtils.BandType.NIR);

            if(!Double.isNaN(green) && !Double.isNaN(red) && !Double.isNaN(nir)) {
                try {
                    final double tmp = 2 * nir + 1;
                    // For example, green 0.08, red 0.1 and NIR 0.4 give a numerator of 1.5 * 0.334
                    // = 0.501 and a denominator of sqrt(3.24 - 0.819 - 0.5) ≈ 1.386, so the result
                    // is ≈ 0.361. A negative red value or radicand yields NaN through Math.sqrt.
                    return 1.5*(1.2*(nir - green) - 2.5*(red - green)) /
                            Math.sqrt(tmp*tmp - (6*nir - 5*Math.sqrt(red)) - 0.5);
                } catch (Throwable e) {
                    return Double.NaN; // math error
                }
            } else {
                return Double.NaN;
            }
        }
    }

    /**
     * Red-Edge Triangulated Vegetation Index.
     */
    private class RTVIcoreVegIdx implements VegetationIndex {
        public double compute(HashMap<OpticalDataUtils.BandType, Double> calibratedValues) {

            final double green = calibratedValues.get(OpticalDataUtils.BandType.GREEN);
            final double redEdge = calibratedValues.get(OpticalDataUtils.BandType.RED_EDGE);
            final double nir = calibratedValues.get(OpticalDataUtils.BandType.NIR);

            if(!Double.isNaN(green) && !Double.isNaN(redEdge) && !Double.isNaN(nir)) {
                // For example, green 0.08, red edge 0.2 and NIR 0.4 give 20 - 3.2 = 16.8.
                return 100 * (nir - redEdge) - 10 * (nir - green);
            } else {
                return Double.NaN;
            }
        }
    }

    /**
     * Returns the supported display names in vegIdxNameList order, or null when no band name ends
     * in either suffix. The outer loop keeps running after a match, so a product with bands of
     * both kinds ends up using "_radiance".
     */
    public static String[] getVegIdxNamesList(Product srcProduct) {

        final String [] suffixes = { "_TOA_reflectance", "_radiance" };
        String suffix = null;
        final Band [] sourceBands = srcProduct.getBands();

        for(String s : suffixes) {
            for (Band b : sourceBands) {
                if (b.getName().endsWith(s)) {
                    suffix = s;
                    break;
                }
            }
        }
        if (suffix == null) {
            return null;
        }

        ArrayList<String> vegIdxNamesArrayList = new ArrayList<>();
        // The band types found among bands carrying the chosen suffix; an index qualifies only if
        // all of its types are in this list.
        ArrayList<OpticalDataUtils.BandType> productBands = OpticalDataUtils.getSrcProductBandTypes(srcProduct, suffix);

        for(String vegIdxName : vegIdxNameList) {
            OpticalDataUtils.BandType [] vegIdxBands = vegIdxNamesToBandsMap.get(vegIdxName);
            boolean hasAllRequiredBands = true;
            for(OpticalDataUtils.BandType b : vegIdxBands) {
                if(!productBands.contains(b)) {
                    hasAllRequiredBands = false;
                    break;
                }
            }
            if(hasAllRequiredBands) {
                vegIdxNamesArrayList.add(vegIdxName);
            }
        }

        // toArray fills the presized array, so the result has exactly one slot per qualifying
        // index and is empty when none qualify.
        String[] vegIdxNamesList = new String[vegIdxNamesArrayList.size()];
        vegIdxNamesList = vegIdxNamesArrayList.toArray(vegIdxNamesList);

        return vegIdxNamesList;
    }

    /**
     * Validates the source, settles the index selection, resolves the source bands and builds the
     * target product, in that order.
     */
    @Override
    public void initialize() throws OperatorException {

        try {
            sourceProductType = OpticalDataUtils.getSourceProductType(sourceProduct);
            // An UNKNOWN product type is rejected up front, because the band-name tables are keyed
            // by product type.
            if(sourceProductType == OpticalDataUtils.SourceProductType.UNKNOWN) {
                throw new OperatorException("This type of source product is not handled by VegetationIndicesOp");
            }

            if(selectedVegIndices == null || selectedVegIndices.length == 0) {
                System.out.println("VegetationIndicesOp.initialize(): selectedVegIndices is null " + (selectedVegIndices == null));
                // An empty selection falls back to every index the product can support; an empty
                // result then means nothing can be computed.
                selectedVegIndices = getVegIdxNamesList(sourceProduct);
                if(selectedVegIndices == null || selectedVegIndices.length == 0) {
                    throw new OperatorException("None of the implemented vegetation indices can be derived from the source product");
                }
            }

            // Must run before createTargetProduct, because it sets srcBandSuffix, which
            // getBandDimension uses to build band names.
            getSourceBands();

            createTargetProduct();
        } catch (Throwable e) {
            // Every Throwable, including the OperatorExceptions thrown above, is handed to
            // catchOperatorException together with this operator's id.
            OperatorUtils.catchOperatorException(getId(), e);
        }
    }

    /**
     * Creates one NaN-no-data float band per selected index and records which VegetationIndex
     * fills it.
     */
    private void createTargetProduct() {

        final Dimension tgtDim = getBandDimension();
        // The product name is fixed, the type comes from the source, and the size is the largest
        // one found by getBandDimension.
        targetProduct = new Product("Vegetation Indices", sourceProduct.getProductType(), tgtDim.width, tgtDim.height);

        for(String vegIdxName : selectedVegIndices) {

            final Band tgtBand = targetProduct.addBand(vegIdxNamesToTgtBandNamesMap.get(vegIdxName), ProductData.TYPE_FLOAT32);
            // NaN is declared as no-data to match the NaN that every compute returns when an input
            // value is NaN.
            tgtBand.setNoDataValue(Double.NaN);
            tgtBand.setNoDataValueUsed(true);

            final VegetationIndex vegIndex;
            // The band types given to each constructor must all appear in that name's
            // vegIdxNamesToBandsMap entry, since only those types get loaded into the per-pixel
            // value map.
            switch (vegIdxName) {
                case "RVI":
                    vegIndex = new RVIVegIdx();
                    break;
                case "RVI SWIR_1 / Red":
                    vegIndex = new RVIVegIdx(OpticalDataUtils.BandType.SWIR_1, OpticalDataUtils.BandType.RED);
                    break;
                case "RVI SWIR_1 / NIR":
                    vegIndex = new RVIVegIdx(OpticalDataUtils.BandType.SWIR_1, OpticalDataUtils.BandType.NIR);
                    break;
                case "RVI SWIR_1 / SWIR 2":
                    vegIndex = new RVIVegIdx(OpticalDataUtils.BandType.SWIR_1, OpticalDataUtils.BandType.SWIR_2);
                    break;
                case "RVI SWIR_2 / Red":
                    vegIndex = new RVIVegIdx(OpticalDataUtils.BandType.SWIR_2, OpticalDataUtils.BandType.RED);
                    break;
                case "RVI NIR / Red Edge":
                    vegIndex = new RVIVegIdx(OpticalDataUtils.BandType.NIR, OpticalDataUtils.BandType.RED_EDGE);
                    break;
                case "NDVI":
                    vegIndex = new NDVIVegIdx();
                    break;
                case "NDVI SWIR_1 and Red":
                    vegIndex = new NDVIVegIdx(OpticalDataUtils.BandType.SWIR_1, OpticalDataUtils.BandType.RED);
                    break;
                case "NDVI SWIR_1 and NIR":
                    vegIndex = new NDVIVegIdx(OpticalDataUtils.BandType.SWIR_1, OpticalDataUtils.BandType.NIR);
                    break;
                case "NDVI SWIR_1 and SWIR2":
                    vegIndex = new NDVIVegIdx(OpticalDataUtils.BandType.SWIR_1, OpticalDataUtils.BandType.SWIR_2);
                    break;
                case "NDVI Red and Green":
                    vegIndex = new NDVIVegIdx(OpticalDataUtils.BandType.RED, OpticalDataUtils.BandType.GREEN);
                    break;
                case "gNDVI":
                    vegIndex = new NDVIVegIdx(OpticalDataUtils.BandType.NIR, OpticalDataUtils.BandType.GREEN);
                    break;
                case "NDVIre":
                    vegIndex = new NDVIVegIdx(OpticalDataUtils.BandType.NIR, OpticalDataUtils.BandType.RED_EDGE);
                    break;
                case "ARVI":
                    vegIndex = new ARVIVegIdx();
                    break;
                case "EVI":
                    vegIndex = new EVIVegIdx();
                    break;
                case "TVI":
                    vegIndex = new TVIVegIdx();
                    break;
                case "SAVI":
                    vegIndex = new SAVIVegIdx();
                    break;
                case "MSAVI2":
                    vegIndex = new MSAVI2VegIdx();
                    break;
                case "MTVI2":
                    vegIndex = new MTVI2VegIdx();
                    break;
                case "RTVIcore":
                    vegIndex = new RTVIcoreVegIdx();
                    break;
                default:
                    // Any name outside the known list stops initialization.
                    throw new OperatorException("Unknown vegetation index");
            }
            // computeTileStack later uses this pairing to choose the formula for each tile it
            // receives.
            tgtBandToVegIndexMap.put(tgtBand, vegIndex);
        }

        // Carries the source's product nodes and flag bands over after the index bands exist. The
        // true argument also copies the flag bands' source images.
        ProductUtils.copyProductNodes(sourceProduct, targetProduct);
        ProductUtils.copyFlagBands(sourceProduct, targetProduct, true);
    }

    /**
     * Returns the largest width and the largest height among the first required band of each
     * selected index. For example, bands of 1000x800 and 500x1200 give 1000x1200.
     */
    private Dimension getBandDimension() {

        int width = 0;
        int height = 0;
        for (String vi : selectedVegIndices) {
            final OpticalDataUtils.BandType bandType = vegIdxNamesToBandsMap.get(vi)[0];
            final Band band;
            // Band names come from the table for the product type plus srcBandSuffix. Any other
            // type yields null and raises the exception below.
            switch (sourceProductType) {
                case LANDSAT_7:
                    band = sourceProduct.getBand(OpticalDataUtils.Landsat7BandTypesToBandNames.get(bandType) + srcBandSuffix);
                    break;
                case LANDSAT_8:
                    band = sourceProduct.getBand(OpticalDataUtils.Landsat8BandTypesToBandNames.get(bandType) + srcBandSuffix);
                    break;
                case RAPIDEYE:
                    band = sourceProduct.getBand(OpticalDataUtils.RapidEyeBandTypesToBandNames.get(bandType) + srcBandSuffix);
                    break;
                default:
                    band = null;
                    break;
            }

            if(band == null) {
                throw new OperatorException("Missing band for selected VI");
            }

            if(width < band.getRasterWidth()) {
                width = band.getRasterWidth();
            }
            if(height < band.getRasterHeight()) {
                height = band.getRasterHeight();
            }
        }

        return new Dimension(width, height);
    }

    /**
     * Prints the product type and then each source band name to standard output.
     */
    private void dumpBandNames() {

        final Band [] bands = sourceProduct.getBands();
        System.out.println("VegetationIndicesOp: Bands in " + sourceProductType + " are:");
        for(Band b : bands) {
            System.out.println("  "+b.getName());
        }
    }

    /**
     * Get the list of source bands required to derive the selected vegetation indices.
     */
    private void getSourceBands() {

        // find source band suffix
        final Band [] bands = sourceProduct.getBands();
        // The first band that carries either suffix decides the suffix, so the band order of the
        // product determines which suffix wins.
        for(Band b : bands) {
            if(b.getName().endsWith("_radiance")) {
                srcBandSuffix = "_radiance";
                break;
            } else if(b.getName().endsWith("_TOA_reflectance")) {
                srcBandSuffix = "_TOA_reflectance";
                break;
            }
        }
        if(srcBandSuffix == null) {
            throw new OperatorException("Source product must be output of Radiometric Correction operator");
        }

        // Collects the union of required band types across the selected indices. The containsKey
        // check looks each type up only once, so indices that share a type also share one Band.
        for(String vegIdxName : selectedVegIndices) {

            final OpticalDataUtils.BandType[] requiredBands = vegIdxNamesToBandsMap.get(vegIdxName);

            for(OpticalDataUtils.BandType b : requiredBands) {

                if (!bandTypeToBandMap.containsKey(b)) {
                    // The name is the per-product table entry for the band type followed by the
                    // suffix found above.
                    final Band band = sourceProduct.getBand(
                                    OpticalDataUtils.productToBandNamesMap.get(sourceProductType).get(b) + srcBandSuffix);
                    bandTypeToBandMap.put(b, band);
                }
            }
        }
    }

    /**
     * Compute vegetation indices.
     *
     * @param targetTiles         The current tiles to be computed for each target band.
     * @param targetRectangle     The area in pixel coordinates to be computed.
     * @param pm                  A progress monitor which should be used to determine computation cancellation requests.
     * @throws OperatorException if an error occurs during computation of the target rasters.
     */
    @Override
    public void computeTileStack(Map<Band, Tile> targetTiles, Rectangle targetRectangle, ProgressMonitor pm)
            throws OperatorException {

        // Bounds of the requested area in image pixel coordinates.
        final int tx0 = targetRectangle.x;
        final int ty0 = targetRectangle.y;
        final int tw = targetRectangle.width;
        final int th = targetRectangle.height;

        // These are exclusive upper bounds for the pixel loops.
        final int maxy = ty0 + th;
        final int maxx = tx0 + tw;

        try {

            // One source tile per band type over the same rectangle, fetched once per call so that
            // all target bands in the stack share the reads.
            final HashMap<OpticalDataUtils.BandType, Tile> sourceTiles = new HashMap<>();
            for (OpticalDataUtils.BandType bandType : bandTypeToBandMap.keySet()) {
                final Band srcBand = bandTypeToBandMap.get(bandType);
                sourceTiles.put(bandType, getSourceTile(srcBand, targetRectangle));
            }

            // create arrays of target tiles and corresponding vegetation indices
            final Tile[] tgtTiles = new Tile[targetTiles.size()];
            // Parallel arrays: position n pairs a target tile with its index, which keeps map
            // lookups out of the pixel loop.
            final VegetationIndex[] vegIndices = new VegetationIndex[tgtTiles.length];
            int n = 0;
            for(Band band : targetTiles.keySet()) {
                tgtTiles[n] = targetTiles.get(band);
                vegIndices[n] = tgtBandToVegIndexMap.get(band);
                ++n;
            }

            // compute and write vegetation indices
            for (int y = ty0; y < maxy; y++) {
                for (int x = tx0; x < maxx; x++) {

                    // A fresh map for each pixel holds one double per loaded band type, and each
                    // index reads only the keys it needs.
                    final HashMap<OpticalDataUtils.BandType, Double> calibratedValues = new HashMap<>();
                    for (OpticalDataUtils.BandType bandType : sourceTiles.keySet()) {
                        final Tile srcTile = sourceTiles.get(bandType);
                        // getDataBufferIndex turns image coordinates into the position within that
                        // tile's data buffer.
                        calibratedValues.put(bandType, srcTile.getDataBuffer().getElemDoubleAt(srcTile.getDataBufferIndex(x, y)));
                    }

                    for(int j = 0; j < tgtTiles.length; j++) {
                        // Every index sees the same values, so a pixel with a NaN input becomes
                        // NaN in every index that reads that band.
                        final double vegIdxVal = vegIndices[j].compute(calibratedValues);
                        final Tile targetTile = tgtTiles[j];
                        // The value is narrowed to float to match the FLOAT32 band, and NaN
                        // survives the cast, so it still marks no-data.
                        targetTile.getDataBuffer().setElemFloatAt(targetTile.getDataBufferIndex(x, y), (float)vegIdxVal);
                    }
                }
            }

        } catch (Throwable e) {
            // Errors from any pixel abort the whole tile stack and go through the same handler as
            // in initialize.
            OperatorUtils.catchOperatorException(getId(), e);
        } finally {
            // Runs whether or not computation failed, so the monitor is always closed.
            pm.done();
        }
    }

    /**
     * Service provider that hands this operator class to OperatorSpi so the framework can create
     * instances by its alias.
     */
    public static class Spi extends OperatorSpi {
        public Spi() {
            super(VegetationIndicesOp.class);
        }
    }
}
