package array.rstb.optical.gpf;

import org.esa.snap.core.datamodel.MetadataElement;

import static array.rstb.optical.gpf.OpticalDataUtils.getMetadataElement;

/**
 * Builds metadata trees for the tests.
 */
public class Metadata {

    /**
     * Sets the attribute at the end of a path such as L1_METADATA_FILE/PRODUCT_METADATA/SPACECRAFT_ID, adding
     * the elements on the way that are missing.
     */
    public static void setAttribute(MetadataElement root, String path, String value) {
        final String[] names = path.split("/");
        MetadataElement element = root;
        for (int i = 0; i < names.length - 1; i++) {
            if (element.getElement(names[i]) == null) {
                element.addElement(new MetadataElement(names[i]));
            }
            element = getMetadataElement(element, new String[]{names[i]});
        }
        element.setAttributeString(names[names.length - 1], value);
    }
}
