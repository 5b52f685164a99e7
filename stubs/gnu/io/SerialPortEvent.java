/*
 * Stand-in for RXTX's gnu.io.SerialPortEvent: xbee-api reads only its type.
 */
package gnu.io;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {

    public static final int DATA_AVAILABLE = 1;

    private int eventType;

    public SerialPortEvent(SerialPort source, int eventType) {
        super(source);
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
