/*
 * Stand-in for RXTX's gnu.io.SerialPortEventListener, which xbee-api's SerialPortConnection
 * implements.
 */
package gnu.io;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {

    void serialEvent(SerialPortEvent event);
}
