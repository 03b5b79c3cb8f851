// Stand-in for SNAP's OperatorSpi (SNAP is the host that loads this plug-in): creates the operator of its class.
package org.esa.snap.core.gpf;

import org.esa.snap.core.gpf.annotations.OperatorMetadata;

public abstract class OperatorSpi {

    private final Class<? extends Operator> operatorClass;

    protected OperatorSpi(Class<? extends Operator> operatorClass) {
        this.operatorClass = operatorClass;
    }

    public String getOperatorAlias() {
        // Without OperatorMetadata on the class this throws, while SNAP falls back to the class's
        // simple name.
        return operatorClass.getAnnotation(OperatorMetadata.class).alias();
    }

    public Operator createOperator() throws OperatorException {
        try {
            return operatorClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new OperatorException("Cannot create " + operatorClass.getName(), e);
        }
    }
}
