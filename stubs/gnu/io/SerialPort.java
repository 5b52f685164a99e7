/*
 * Stand-in for RXTX's gnu.io.SerialPort: only the members that xbee-api's SerialPortConnection
 * calls, each handed on to an open jSerialComm port.
 */
package gnu.io;

import com.fazecast.jSerialComm.SerialPortDataListener;

import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort extends CommPort {

    private com.fazecast.jSerialComm.SerialPort port;
    private volatile boolean notifyOnDataAvailable;

    SerialPort(com.fazecast.jSerialComm.SerialPort port) {
        this.port = port;
    }

    /** RXTX's and jSerialComm's numbers agree for the 8N1 that xbee-api asks for. */
    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
        port.setComPortParameters(baudRate, dataBits, stopBits, parity);
    }

    /** xbee-api asks for none (0 in both). */
    public void setFlowControlMode(int flowControl) {
        port.setFlowControl(flowControl);
    }

    public void notifyOnDataAvailable(boolean enable) {
        notifyOnDataAvailable = enable;
    }

    public void addEventListener(final SerialPortEventListener listener) {
        port.addDataListener(new SerialPortDataListener() {
            public int getListeningEvents() {
                return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
                if (notifyOnDataAvailable) {
                    listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
                }
            }
        });
    }

    public InputStream getInputStream() {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() {
        return port.getOutputStream();
    }

    public void close() {
        port.removeDataListener();
        port.closePort();
    }
}
