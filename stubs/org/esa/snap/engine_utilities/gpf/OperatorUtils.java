// Stand-in for SNAP's engine utilities OperatorUtils (SNAP is the host that loads this plug-in).
package org.esa.snap.engine_utilities.gpf;

import org.esa.snap.core.gpf.OperatorException;

public class OperatorUtils {

    /**
     * Rethrows an OperatorException as it is, and any other failure as an OperatorException naming the operator.
     */
    public static void catchOperatorException(String operatorId, Throwable e) throws OperatorException {
        if (e instanceof OperatorException) {
            throw (OperatorException) e;
        }
        throw new OperatorException(operatorId + ": " + e, e);
    }
}
