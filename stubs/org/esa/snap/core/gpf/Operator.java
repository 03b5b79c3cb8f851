// Stand-in for SNAP's GPF Operator (SNAP is the host that loads this plug-in): it hands the annotated
// fields their source product and parameters and initializes once; no tiling scheduler.
package org.esa.snap.core.gpf;

import com.bc.ceres.core.ProgressMonitor;

import java.awt.Rectangle;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.esa.snap.core.datamodel.Band;
import org.esa.snap.core.datamodel.Product;
import org.esa.snap.core.gpf.annotations.Parameter;
import org.esa.snap.core.gpf.annotations.SourceProduct;
import org.esa.snap.core.gpf.annotations.TargetProduct;

public abstract class Operator {

    private boolean initialized;

    public abstract void initialize() throws OperatorException;

    public abstract void computeTileStack(Map<Band, Tile> targetTiles, Rectangle targetRectangle, ProgressMonitor pm)
            throws OperatorException;

    public String getId() {
        return getClass().getSimpleName();
    }

    public Tile getSourceTile(Band sourceBand, Rectangle region) {
        // The region is ignored and the tile spans the whole band, whereas SNAP's tile covers only
        // the requested rectangle.
        return new Tile(sourceBand);
    }

    public void setSourceProduct(Product sourceProduct) {
        setField(SourceProduct.class, null, sourceProduct);
    }

    /**
     * A text value for a String[] parameter is a comma-separated list.
     */
    public void setParameter(String name, Object value) {
        setField(Parameter.class, name, value);
    }

    /**
     * Initializes the operator on the first call, after giving each parameter that is not set its default value.
     */
    public Product getTargetProduct() throws OperatorException {
        if (!initialized) {
            for (Field field : getClass().getDeclaredFields()) {
                final Parameter parameter = field.getAnnotation(Parameter.class);
                if (parameter != null && !parameter.defaultValue().isEmpty() && getField(field) == null) {
                    // A default is set as its text with no conversion to the field's type, unlike
                    // SNAP, which converts it; a primitive field is never null, so it never gets
                    // its default here.
                    setParameter(field.getName(), parameter.defaultValue());
                }
            }
            initialize();
            initialized = true;
        }
        return (Product) getField(findField(TargetProduct.class, null));
    }

    private void setField(Class<? extends Annotation> annotation, String name, Object value) {
        final Field field = findField(annotation, name);
        final Parameter parameter = field.getAnnotation(Parameter.class);
        if (parameter != null && parameter.valueSet().length > 0 && !Arrays.asList(parameter.valueSet()).contains(value)) {
            throw new OperatorException(getId() + ": " + name + " must be one of " + Arrays.toString(parameter.valueSet()));
        }
        if (value instanceof String && field.getType() == String[].class) {
            value = ((String) value).split(",");
        }
        try {
            field.set(this, value);
        } catch (IllegalAccessException e) {
            throw new OperatorException(getId() + ": " + e.getMessage(), e);
        }
    }

    private Object getField(Field field) {
        try {
            field.setAccessible(true);
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new OperatorException(getId() + ": " + e.getMessage(), e);
        }
    }

    private Field findField(Class<? extends Annotation> annotation, String name) {
        for (Field field : getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(annotation) && (name == null || field.getName().equals(name))) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new OperatorException(getId() + ": no " + annotation.getSimpleName() + " field " + name);
    }
}
