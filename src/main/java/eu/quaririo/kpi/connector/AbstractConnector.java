package eu.quaririo.kpi.connector;

import eu.quaririo.kpi.connector.exception.KPIConnectorException;

import java.util.Properties;

/**
 * Base of the connectors: the caller sets its properties and adds the listeners that get each
 * message received.
 */
public abstract class AbstractConnector {

    protected String name;
    protected Properties properties;
    protected MessageListenerList messageListeners = new MessageListenerList();

    public void setProperties( Properties properties )
    {
        this.properties = properties;
    }

    public void addMessageListener( MessageListener listener )
    {
        this.messageListeners.add(listener);
    }

    public abstract void connect() throws KPIConnectorException;

    public abstract void disconnect() throws KPIConnectorException;

    public abstract void write( byte[] msg );

    public abstract String getName();
}
