package eu.quaririo.kpi.connector;

/**
 * Gets each whole message that a connector receives.
 */
public interface MessageListener {

    void messageReceived( byte[] message );
}
