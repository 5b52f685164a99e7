/*
 * The checked exception that connecting, disconnecting and SIB discovery throw, carrying a
 * message.
 */
package eu.quaririo.kpi.connector.exception;

public class KPIConnectorException extends Exception {

    public KPIConnectorException( String message ) {
        super(message);
    }
}
