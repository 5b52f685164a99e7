/*
 * Signals a parse failure as a checked exception, with a message, a wrapped cause, or both.
 */
package eu.quaririo.kpi.model.exception;

public class RDFM3ParseException extends Exception {

    public RDFM3ParseException( String message ) {
        super(message);
    }

    public RDFM3ParseException( String message, Exception  ex ) {
        super(message, ex);
    }

    /**
     * With no message given, Throwable takes the cause's toString as the message, or null if the
     * cause is null.
     */
    public RDFM3ParseException( Exception e ) {
        super(e);
    }
}
