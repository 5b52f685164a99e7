package eu.quaririo.kpi.connector;

import java.util.Properties;

/**
 * A SIB found by a discoverer: its name, the connector that reaches it and the properties to
 * give that connector.
 */
public class SIBDescriptor {

    private String name;
    private String connectorName;
    private Properties properties;

    public SIBDescriptor( String name, String connectorName, Properties properties )
    {
        this.name = name;
        this.connectorName = connectorName;
        this.properties = properties;
    }

    public String getName()
    {
        return this.name;
    }

    public String getConnectorName()
    {
        return this.connectorName;
    }

    public Properties getProperties()
    {
        return this.properties;
    }
}
