package eu.quaririo.kpi.connector.impl.zigbee;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds partly received messages per device address, then per message id. All callers share one
 * instance.
 */
public class MessageBuilder {
	
	private static MessageBuilder instance = null;
	/**
	 * Time in milliseconds a message may go without a new part before deleteMessage drops it (30
	 * seconds).
	 */
	public static final int MAX_TIME_TO_DELETE = 30000;
	
	private Hashtable<Integer,Hashtable<Integer,ConcreteMessage>> htdevices = new Hashtable<Integer,Hashtable<Integer,ConcreteMessage>>();
	
	private MessageBuilder()
	{
		
	}
	
	/**
	 * Creates the shared instance on first call.
	 */
	public static MessageBuilder getInstance() {
		if (instance==null)
			instance = new MessageBuilder();
		return instance;	
	}
	
	
	/**
	 * Adds a new message to the Builder. an instance of this class can be created
	 * and propagated the messages incrementally.
	 * 
	 * @param _addrIdentifier
	 * @param _idMessage
	 * @param _message
	 */
	public synchronized void addNewMessage(int _addrIdentifier,int _idMessage,ConcreteMessage _message)
	{
		Hashtable<Integer,ConcreteMessage> htMessage = htdevices.get(_addrIdentifier);
		if (htMessage==null)
			htMessage = new Hashtable<Integer,ConcreteMessage>();
		// A second message with the same id for the same device replaces the first.
		htMessage.put(_idMessage, _message);
		// Put back so that a newly created per-device table gets registered.
		htdevices.put(_addrIdentifier,htMessage);
	}
	
	/**
	 * Obtains the message for the device address and the message Id specified
	 * 
	 * @param _addrIdentifier
	 * @param _idMessage
	 * @return The message associated (it can be complete or not).
	 */
	public synchronized ConcreteMessage getMessage(int _addrIdentifier,int _idMessage)
	{
		Hashtable<Integer,ConcreteMessage> htMessage = htdevices.get(_addrIdentifier);
		if (htMessage==null)
			return null;
		return htMessage.get(Integer.valueOf(_idMessage));
	}
	
	/**
	 * 
	 * @param _addrIdentifier
	 * @param _idMessage
	 */
	public synchronized void deleteMessage(int _addrIdentifier,int _idMessage)
	{
		// First delete the message requested
		Hashtable<Integer,ConcreteMessage> htMessage = htdevices.get(_addrIdentifier);
		if (htMessage!=null)
		{
			htMessage.remove(Integer.valueOf(_idMessage));
			// A device entry is removed once it holds no messages, so the outer table only lists
			// devices with pending messages.
			if (htMessage.isEmpty())
				htdevices.remove(Integer.valueOf(_addrIdentifier));
		}
		
		// Now delete those messages that haven't been finished after 30 seconds for instance
		long currentTime =  new Date().getTime();
		int devIdentifier;
		Hashtable<Integer,ConcreteMessage>  htCurrentDev;
		int messageIdentifier;
		long lastTime;
		// Enumerations over the keys tolerate removals during the loop
		for (Enumeration<Integer> devEnum = htdevices.keys(); devEnum.hasMoreElements();)
		{
			devIdentifier = devEnum.nextElement();
			htCurrentDev = htdevices.get(devIdentifier);
			for (Enumeration<Integer> htMEnum = htCurrentDev.keys(); htMEnum.hasMoreElements();)
			{
				messageIdentifier = htMEnum.nextElement();
				lastTime = htCurrentDev.get(messageIdentifier).getLastUpdated();
				// Age is measured from the last part added, or from creation if no part has been
				// added.
				if (currentTime-lastTime > MAX_TIME_TO_DELETE)
				{
					htCurrentDev.remove(Integer.valueOf(messageIdentifier));
				}
			}
			// Same rule as above: a device left with no messages is removed.
			if (htCurrentDev.isEmpty())
				htdevices.remove(devIdentifier);
		}
	}
}
