package eu.quaririo.kpi.connector;

/**
 * Told of each SIB a discoverer finds, and of the end of its discovery.
 */
public interface SIBDiscoveryListener {

    void connectorSIBDiscovered( SIBDescriptor sib );

    void connectorSIBDiscoveryFinished( String connectorName );
}
