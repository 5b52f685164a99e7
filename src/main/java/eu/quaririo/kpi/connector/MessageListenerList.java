/*
 * Holds one connector's listeners and gives each received message to all of them, in the order
 * they were added.
 */
package eu.quaririo.kpi.connector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of one connector.
 */
public class MessageListenerList {

    private List<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();

    public void add( MessageListener listener )
    {
        this.listeners.add(listener);
    }

    public void fireMessageReceived( byte[] message )
    {
        // The copy-on-write list lets a listener be added during delivery. That new listener gets
        // only later messages.
        for (MessageListener listener : this.listeners)
        {
            listener.messageReceived(message);
        }
    }
}
