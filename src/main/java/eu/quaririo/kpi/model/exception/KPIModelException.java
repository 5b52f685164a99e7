/*
 * Checked exception for model-layer failures that can carry an SSAP SIB status next to the usual
 * message and cause; the status is fixed at construction and read back through getStatus.
 */
package eu.quaririo.kpi.model.exception;

import eu.quaririo.kpi.ssap.message.parameter.SSAPMessageStatusParameter;

public class KPIModelException extends Exception {

    /**
     * Stays null when a constructor without a status argument is used, so callers of getStatus
     * must allow for null.
     */
    private SSAPMessageStatusParameter.SIBStatus status;

    public KPIModelException(SSAPMessageStatusParameter.SIBStatus status) { setStatus(status); }

    public KPIModelException(String message) { super(message); }

    public KPIModelException(String message, SSAPMessageStatusParameter.SIBStatus status) {
        super(message);
        setStatus(status);
    }

    public KPIModelException(String message, Throwable cause) { super(message, cause); }

    public KPIModelException(String message, Throwable cause, SSAPMessageStatusParameter.SIBStatus status) {
        super(message, cause);
        setStatus(status);
    }

    /**
     * Private, so the status can only be assigned during construction.
     */
    private void setStatus(SSAPMessageStatusParameter.SIBStatus status) { this.status = status; }

    public SSAPMessageStatusParameter.SIBStatus getStatus() {
        return status;
    }
}
