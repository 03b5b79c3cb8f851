// Stand-in for SNAP's MetadataElement (SNAP is the host that loads this plug-in): a tree of named elements with text attributes.
package org.esa.snap.core.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Keeps each attribute only as a string, unlike SNAP, whose MetadataElement holds typed
 * MetadataAttribute nodes, so numbers are parsed from that text on every read.
 */
public class MetadataElement {

    private final String name;
    private final ArrayList<MetadataElement> elements = new ArrayList<>();
    private final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();

    public MetadataElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addElement(MetadataElement element) {
        elements.add(element);
    }

    /**
     * The first child of that name, or null.
     */
    public MetadataElement getElement(String name) {
        for (MetadataElement e : elements) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    public MetadataElement[] getElements() {
        return elements.toArray(new MetadataElement[0]);
    }

    public void setAttributeString(String name, String value) {
        attributes.put(name, value);
    }

    public String getAttributeString(String name) {
        final String value = attributes.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Attribute '" + name + "' not found in " + this.name);
        }
        return value;
    }

    public double getAttributeDouble(String name) {
        return Double.parseDouble(getAttributeString(name));
    }
}
