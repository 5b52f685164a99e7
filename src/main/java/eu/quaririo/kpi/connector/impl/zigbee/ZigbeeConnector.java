/*
 * Connects to a remote node over a serial-attached ZigBee radio. connect builds and opens a
 * ZigBeeServer from the SERIAL_PORT and RATE properties, and passes this connector to it. write
 * sends bytes to the node given by REMOTE_ADDRESS, and notifyResponse hands received bytes to the
 * registered message listeners. connect must run before write or disconnect, since only connect
 * sets zbServer.
 */
package eu.quaririo.kpi.connector.impl.zigbee;

import com.rapplogic.xbee.api.XBeeAddress64;

import eu.quaririo.kpi.connector.AbstractConnector;
import eu.quaririo.kpi.connector.exception.KPIConnectorException;

import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public class ZigbeeConnector extends AbstractConnector {

    public final static String SERIAL_PORT = "SERIAL_PORT";
    public final static String RATE = "RATE";
    public final static String REMOTE_ADDRESS = "REMOTE_ADDRESS";
    public static final String CONNECTOR_NAME = "ZigBee";

    private ZigBeeServer zbServer;

    public ZigbeeConnector()
    {
        this.name = CONNECTOR_NAME;
    }

    public void write( byte[] _msg ) {
        try {

            // REMOTE_ADDRESS holds the 64-bit address as space-separated decimal byte values; for
            // example, "0 1 2 3 4 5 6 7" gives eight ints, and repeated or trailing spaces are
            // skipped by the tokenizer.
            StringTokenizer strtk = new StringTokenizer(this.properties.getProperty(REMOTE_ADDRESS)," ");
            ArrayList<Integer> ls = new ArrayList<Integer>();
            String tk;
            while(strtk.hasMoreElements())
            {
                tk = strtk.nextToken();
                ls.add(Integer.parseInt(tk));
            }
            int[] addrint = new int[ls.size()];
            for (int i=0;i<ls.size();i++)
            {
                addrint[i] = ls.get(i).intValue();
            }
            XBeeAddress64 address = new XBeeAddress64(addrint);
            
            zbServer.send(_msg, address);
        } catch (Exception e) {
            // Failures, such as a malformed address or a send that runs out of retries, are
            // printed and not passed to the caller.
            e.printStackTrace();
            
        }
    }

    public void notifyResponse( byte[] vData ) {
        this.messageListeners.fireMessageReceived(vData);
    }

    public void connect() throws KPIConnectorException {
        try {
            this.zbServer = new ZigBeeServer(this.properties.getProperty(SERIAL_PORT),
                    this.properties.getProperty(RATE), this);
            this.zbServer.openServer();
        } catch (ZigBeeConnectorNotOpenException e) {
            e.printStackTrace();
            throw new KPIConnectorException("Could not connect due to: "+e.getMessage());
        }
    }


    public void disconnect() throws KPIConnectorException {
        this.zbServer.closeServer();
    }
    
    public String getName() {
        return CONNECTOR_NAME;
    }

    @Override
    public void setProperties( Properties properties )
    {
        super.setProperties(properties);
    }


}
