package eu.quaririo.kpi.connector;

import eu.quaririo.kpi.connector.exception.KPIConnectorException;

/**
 * Base of the SIB discoverers: each reports what it finds to the listener the caller sets.
 */
public abstract class AbstractSIBDiscoverer {

    protected SIBDiscoveryListener discoveryListener;

    public void setDiscoveryListener( SIBDiscoveryListener discoveryListener )
    {
        this.discoveryListener = discoveryListener;
    }

    public abstract String getConnectorName();

    public abstract void inquiry() throws KPIConnectorException;

    public abstract void stopInquiry() throws KPIConnectorException;
}
