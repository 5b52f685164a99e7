/*
 * Checked exception whose message names the device a send could not reach.
 */
package eu.quaririo.kpi.connector.impl.zigbee;

public class ZigBeeRequestException extends Exception {
    
    public ZigBeeRequestException(String _strAddr)
    {
        super("Can not send message to "+_strAddr+" device");
    }
}
