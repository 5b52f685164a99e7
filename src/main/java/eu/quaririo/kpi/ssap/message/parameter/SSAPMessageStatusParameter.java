/*
 * Lists the status an SSAP message can carry: success, errors or failures on the SIB side, or
 * errors on the KP side.
 */
package eu.quaririo.kpi.ssap.message.parameter;

/**
 * The status parameter of an SSAP message.
 */
public class SSAPMessageStatusParameter {

    public enum SIBStatus {
        SUCCESS,
        SIB_ERROR,
        SIB_ERROR_ACCESS_DENIED,
        SIB_FAILURE_OUT_OF_RESOURCES,
        SIB_FAILURE_NOT_IMPLEMENTED,
        KP_ERROR,
        KP_ERROR_REQUEST,
        KP_ERROR_MESSAGE_INCOMPLETE,
        KP_ERROR_MESSAGE_SYNTAX
    }
}
