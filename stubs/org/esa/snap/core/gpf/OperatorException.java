// Stand-in for SNAP's OperatorException (SNAP is the host that loads this plug-in).
package org.esa.snap.core.gpf;

public class OperatorException extends RuntimeException {

    public OperatorException(String message) {
        super(message);
    }

    public OperatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
