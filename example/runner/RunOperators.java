/*
 * Command-line driver that stands in for SNAP's graph processing so the operators can be run and
 * checked without the application. main reads the product file named first, then treats each later
 * argument without "=" as an operator alias and the name=value arguments after it as that
 * operator's parameters. Each operator's target becomes the next operator's source, so aliases
 * chain in the order given. The tests reuse readProduct, setAttribute and run directly to build
 * inputs and execute operators.
 */
package runner;

import com.bc.ceres.core.ProgressMonitor;

import java.awt.Rectangle;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ServiceLoader;

import org.esa.snap.core.datamodel.Band;
import org.esa.snap.core.datamodel.MetadataElement;
import org.esa.snap.core.datamodel.Product;
import org.esa.snap.core.datamodel.ProductData;
import org.esa.snap.core.gpf.Operator;
import org.esa.snap.core.gpf.OperatorException;
import org.esa.snap.core.gpf.OperatorSpi;
import org.esa.snap.core.gpf.Tile;

import static array.rstb.optical.gpf.OpticalDataUtils.getMetadataElement;

/**
 * Plays SNAP's part for the example: reads a source product from a text file, runs the operators named after
 * it, each by its alias and on the previous one's target, and prints each target band's values.
 * <p>
 * Usage: RunOperators product.txt Alias [name=value ...] [Alias [name=value ...] ...]
 */
public class RunOperators {

    public static void main(String[] args) throws IOException {
        // The file path doubles as the product name; args[0] must exist, so running with no
        // arguments throws ArrayIndexOutOfBoundsException.
        Product product = readProduct(args[0], Files.readAllLines(Paths.get(args[0])));
        // i is advanced inside the body: once for the alias, then past every name=value argument,
        // so the next pass starts at the next alias.
        for (int i = 1; i < args.length; ) {
            // The argument after a parameter list is always taken as an alias, even if it contains
            // "=", because only the inner loop tests for "=".
            final String alias = args[i++];
            final HashMap<String, String> parameters = new HashMap<>();
            for (; i < args.length && args[i].contains("="); i++) {
                // Splits at the first "=", so "a=b=c" gives name "a" and value "b=c"; a repeated
                // name keeps its last value.
                parameters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            }
            product = run(product, alias, parameters);
            System.out.println(alias + ":");
            for (Band band : product.getBands()) {
                final StringBuilder values = new StringBuilder("  " + band.getName() + ":");
                // Walks the whole raster as one flat array, row by row; for width 2 and height 1,
                // elements 0 and 1 are the two pixels.
                for (int j = 0; j < band.getRasterWidth() * band.getRasterHeight(); j++) {
                    values.append(String.format(" %.4f", band.getRasterData().getElemDoubleAt(j)));
                }
                System.out.println(values);
            }
        }
    }

    /**
     * Lines are name=value: width and height of the raster, a metadata attribute by its path such as
     * L1_METADATA_FILE/PRODUCT_METADATA/SPACECRAFT_ID, or a band with its comma-separated values row by row.
     */
    public static Product readProduct(String name, List<String> lines) {
        // A LinkedHashMap keeps file order, so bands are added in the order they appear. A
        // repeated name keeps its first position but its last value.
        final LinkedHashMap<String, String> entries = new LinkedHashMap<>();
        for (String line : lines) {
            // Blank lines and lines starting with "#" are skipped; any other line without "="
            // makes indexOf return -1 and substring throw.
            if (!line.isBlank() && !line.startsWith("#")) {
                entries.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
            }
        }
        // width and height are removed before the loop so they do not become bands; if either is
        // missing, parseInt(null) throws NumberFormatException.
        final Product product = new Product(name, "text", Integer.parseInt(entries.remove("width")),
                Integer.parseInt(entries.remove("height")));
        entries.forEach((key, value) -> {
            // Any "/" marks a metadata path. A plain name becomes a band, e.g. "red=5000,7500"
            // with width 2 gives red[0]=5000 and red[1]=7500.
            if (key.contains("/")) {
                setAttribute(product.getMetadataRoot(), key, value);
            } else {
                final String[] values = value.split(",");
                final ProductData data = product.addBand(key, ProductData.TYPE_FLOAT32).getRasterData();
                for (int i = 0; i < values.length; i++) {
                    // Float.parseFloat accepts "NaN", which the tests use for no-data pixels;
                    // values are stored at flat index y*width+x.
                    data.setElemFloatAt(i, Float.parseFloat(values[i]));
                }
            }
        });
        return product;
    }

    /**
     * Sets the attribute at the end of the path, adding the elements on the way that are missing.
     */
    public static void setAttribute(MetadataElement root, String path, String value) {
        // Every name but the last is an element and the last is the attribute, so "A/B/C" gives
        // elements A and B and attribute C.
        final String[] names = path.split("/");
        MetadataElement element = root;
        for (int i = 0; i < names.length - 1; i++) {
            // The check-then-add step means paths that share a prefix reuse the same elements
            // instead of creating duplicates.
            if (element.getElement(names[i]) == null) {
                element.addElement(new MetadataElement(names[i]));
            }
            element = getMetadataElement(element, new String[]{names[i]});
        }
        element.setAttributeString(names[names.length - 1], value);
    }

    /**
     * Finds the operator by its alias through the OperatorSpi registration, hands it the source product and
     * the parameters, and computes its tiles row by row over the whole raster.
     */
    public static Product run(Product source, String alias, HashMap<String, String> parameters) {
        // Finds operators through their OperatorSpi service registrations; the first one whose
        // alias matches is used.
        for (OperatorSpi spi : ServiceLoader.load(OperatorSpi.class)) {
            if (spi.getOperatorAlias().equals(alias)) {
                final Operator operator = spi.createOperator();
                operator.setSourceProduct(source);
                // Parameters go in as strings and are set before getTargetProduct, because SNAP's
                // Operator initializes itself when the target is first requested.
                parameters.forEach(operator::setParameter);
                final Product target = operator.getTargetProduct();
                // Computes one full-width row per call, with fresh tiles for every target band, so
                // a single computeTileStack call covers all bands of that row.
                for (int y = 0; y < target.getSceneRasterHeight(); y++) {
                    final HashMap<Band, Tile> tiles = new HashMap<>();
                    for (Band band : target.getBands()) {
                        tiles.put(band, new Tile(band));
                    }
                    operator.computeTileStack(tiles, new Rectangle(0, y, target.getSceneRasterWidth(), 1), ProgressMonitor.NULL);
                }
                return target;
            }
        }
        // Reached only when no registered operator has the alias, e.g. after a typo on the command
        // line.
        throw new OperatorException("No operator registered as " + alias);
    }
}
