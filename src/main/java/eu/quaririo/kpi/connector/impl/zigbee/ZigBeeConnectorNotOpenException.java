/*
 * Checked exception naming the serial port and baud rate that failed to open.
 */
package eu.quaririo.kpi.connector.impl.zigbee;

public class ZigBeeConnectorNotOpenException extends Exception {
    
    public ZigBeeConnectorNotOpenException(String _port, int _baudRate)
    {
        super("Can not open serial port "+_port+" at "+_baudRate+" bauds");
    }
}
