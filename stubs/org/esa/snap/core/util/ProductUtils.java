// Stand-in for SNAP's ProductUtils (SNAP is the host that loads this plug-in): only the members the plug-in calls.
package org.esa.snap.core.util;

import org.esa.snap.core.datamodel.MetadataElement;
import org.esa.snap.core.datamodel.Product;

public class ProductUtils {

    /**
     * Carries the source's metadata over to the target; the stand-in's products hold no other nodes.
     */
    public static void copyProductNodes(Product source, Product target) {
        for (MetadataElement element : source.getMetadataRoot().getElements()) {
            // Elements are shared rather than copied, so both products see later edits; SNAP adds
            // deep copies.
            target.getMetadataRoot().addElement(element);
        }
    }

    /**
     * The stand-in's bands carry no flag coding, so there are no flag bands to copy.
     */
    public static void copyFlagBands(Product source, Product target, boolean copySourceImage) {
    }
}
