/*
 * Stand-in for RXTX's gnu.io.CommPortIdentifier: only the members that xbee-api's
 * SerialPortConnection calls. The work is handed on to jSerialComm.
 */
package gnu.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class CommPortIdentifier {

    private String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    /**
     * jSerialComm's serial ports, then those named in the system property gnu.io.rxtx.SerialPorts
     * (paths separated by ':', as RXTX takes them), so that a pseudo-terminal can be used.
     */
    public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
        List<CommPortIdentifier> ports = new ArrayList<CommPortIdentifier>();
        for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
            ports.add(new CommPortIdentifier(port.getSystemPortPath()));
        }
        String extra = System.getProperty("gnu.io.rxtx.SerialPorts");
        if (extra != null) {
            for (String path : extra.split(File.pathSeparator)) {
                if (!path.isEmpty()) {
                    ports.add(new CommPortIdentifier(path));
                }
            }
        }
        return Collections.enumeration(ports);
    }

    /** Every port listed here is a serial port (RXTX's PORT_SERIAL). */
    public int getPortType() {
        return 1;
    }

    public String getName() {
        return name;
    }

    public CommPort open(String appName, int timeout) throws IOException {
        com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
        if (!port.openPort()) {
            throw new IOException("Could not open " + name);
        }
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
        return new SerialPort(port);
    }
}
