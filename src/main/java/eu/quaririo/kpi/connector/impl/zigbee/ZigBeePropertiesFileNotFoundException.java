/*
 * Checked exception that carries the caller's message text unchanged.
 */
package eu.quaririo.kpi.connector.impl.zigbee;

public class ZigBeePropertiesFileNotFoundException extends Exception {
	
	public ZigBeePropertiesFileNotFoundException(String _msg) {
		super(_msg);
	}

}
