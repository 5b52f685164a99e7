/*
 * Finds ZigBee nodes that host a SIB and reports each one to the discovery listener. inquiry
 * starts a background thread, and its run opens the radio on the port and rate from the
 * zigbee.properties resource and sends a node discovery command. It then sleeps for the radio's
 * node discovery timeout while a packet listener asks each found node "sib?" and turns each data
 * reply into a SIBDescriptor. Finished is reported when run ends, and also by stopInquiry, which
 * stops the thread and closes the port.
 */
package eu.quaririo.kpi.connector.impl.zigbee;

import com.rapplogic.xbee.api.ApiId;
import com.rapplogic.xbee.api.AtCommand;
import com.rapplogic.xbee.api.AtCommandResponse;
import com.rapplogic.xbee.api.PacketListener;
import com.rapplogic.xbee.api.XBee;
import com.rapplogic.xbee.api.XBeeAddress64;
import com.rapplogic.xbee.api.XBeeResponse;
import com.rapplogic.xbee.api.zigbee.ZBNodeDiscover;
import com.rapplogic.xbee.api.zigbee.ZNetRxResponse;
import com.rapplogic.xbee.api.zigbee.ZNetTxRequest;
import com.rapplogic.xbee.util.ByteUtils;

import eu.quaririo.kpi.connector.AbstractSIBDiscoverer;
import eu.quaririo.kpi.connector.SIBDescriptor;
import eu.quaririo.kpi.connector.exception.KPIConnectorException;

import java.io.InputStream;
import java.util.Properties;

public class ZigbeeSIBDiscoverer extends AbstractSIBDiscoverer implements Runnable {
    
    private XBee xbee;
    private Thread discovererThread;
    
    public ZigbeeSIBDiscoverer()
    {
        this.xbee = new XBee();
        // The thread is made only once, so a second inquiry call makes Thread.start throw
        // IllegalThreadStateException.
        this.discovererThread = new Thread(this);
    }
    
    public String getConnectorName()
    {
        return ZigbeeConnector.CONNECTOR_NAME;
    }
    
    public void inquiry() throws KPIConnectorException
    {
        this.discovererThread.start();
    }
    
    public void stopInquiry() throws KPIConnectorException
    {
        try {
            this.discovererThread.stop();
            this.xbee.close();
            this.discoveryListener.connectorSIBDiscoveryFinished(ZigbeeConnector.CONNECTOR_NAME);
        } catch (Exception e) {
            // Any failure while stopping is printed, and stopInquiry then returns normally.
            e.printStackTrace();
        }
    }
    
    @Override
    public void run() {
        try {
            Properties zbPropertiesFile = new Properties();
            // The resource is looked up relative to this class's package. If it is absent, load
            // fails and the error is printed, then parsing the missing RATE below throws, so run
            // goes straight to its finally block.
            try (InputStream in = this.getClass().getResourceAsStream("zigbee.properties")) {
                zbPropertiesFile.load(in);
            } catch(Exception e) {
                e.printStackTrace();
            }
            
            this.xbee.open(zbPropertiesFile.getProperty("SERIAL_PORT"), 
                    Integer.parseInt(zbPropertiesFile.getProperty("RATE")));
            // Get node timeout to know the time for node discoveries
            AtCommandResponse nodeTimeout = (AtCommandResponse) this.xbee.sendSynchronous(new AtCommand("NT"));
            // NT is read as tenths of a second and converted to milliseconds for the sleep below;
            // for example, a value of 60 gives 6000 ms. NT is queried before the listener exists,
            // so its reply never reaches that listener.
            long nodeDiscoveryTimeout = (ByteUtils.convertMultiByteToInt(nodeTimeout.getValue())*100);

            // Registered before ND is sent so that no node's reply is missed.
            this.xbee.addPacketListener(new PacketListener() {
                public void processResponse(XBeeResponse response) {
                    ApiId apiid = response.getApiId();
                    // Every AT response is treated as a node discovery record; once ND is sent,
                    // one arrives per node found.
                    if (apiid == ApiId.AT_RESPONSE) {
                        ZBNodeDiscover nd = ZBNodeDiscover.parse((AtCommandResponse)response);
                        // Now send a message to this specific device asking for the SIB name
                        XBeeAddress64 addr = nd.getNodeAddress64();
                        ZNetTxRequest isSIBRequest = new ZNetTxRequest(addr, new int[] {'s','i','b','?'});
                        try {
                            // Sent without waiting for delivery; a failed send is only printed, so
                            // the other nodes are still asked.
                            xbee.sendAsynchronous(isSIBRequest);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (apiid == ApiId.ZNET_RX_RESPONSE) {
                            ZNetRxResponse echoResp = (ZNetRxResponse) response;
                            int[] data = echoResp.getData();
                            StringBuilder sibName = new StringBuilder();
                            // The first three ints are skipped, the size of the header
                            // ZigBeeServer puts before a first part, and replies of three ints or
                            // fewer are ignored. Each remaining int becomes one char of the SIB
                            // name.
                            if (data.length > 3){
                                int[] bName = new int[data.length-3];
                                System.arraycopy(data, 3, bName, 0, data.length-3);
                                for (int i=0;i<bName.length;i++){
                                    sibName.append((char)bName[i]);
                                }
                                
                                Properties zbPropertiesFile = new Properties();
                                // The resource is read again for each reply, to copy its port and
                                // rate into the descriptor.
                                try (InputStream in = this.getClass().getResourceAsStream("zigbee.properties")) {
                                    zbPropertiesFile.load(in);
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                                
                                Properties prop = new Properties();
                                prop.put(ZigbeeConnector.SERIAL_PORT, zbPropertiesFile.get("SERIAL_PORT"));
                                prop.put(ZigbeeConnector.RATE, zbPropertiesFile.get("RATE"));
                                // It does not have to be the remote address, but to be consistent with the ZigbeeConnector
                                // properties in certain way!!! It is the source address of the XBee
                                int[] addr = echoResp.getRemoteAddress64().getAddress();
                                // Builds the form that ZigbeeConnector.write parses, with decimal
                                // values each followed by a space; for example, {0,1,2} gives "0 1
                                // 2 ", and the tokenizer there drops the trailing space.
                                String strAddr = "";
                                for (int i=0;i<addr.length;i++)
                                {
                                    strAddr += addr[i];
                                    if (i<addr.length)
                                        strAddr += " ";
                                }
                                prop.put(ZigbeeConnector.REMOTE_ADDRESS, strAddr);
                                
                                SIBDescriptor sd = new SIBDescriptor(sibName.toString(), getConnectorName(), prop);
                                // The outer-class prefix reaches the discoverer's listener from
                                // inside this anonymous class.
                                ZigbeeSIBDiscoverer.this.discoveryListener.connectorSIBDiscovered(sd);
                            }

                        }
                    }
                }
            });
            // Now send the AT "Node Discovery" command to get the list of devices (End devices and within the network)
            AtCommand nodeDiscovery = new AtCommand("ND");
            this.xbee.sendAsynchronous(nodeDiscovery);
            // The port stays open only for this wait; replies to "sib?" that come after it are
            // lost once finally closes the port.
            Thread.sleep(nodeDiscoveryTimeout);
        }catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            // Runs after success or error, so the listener is told discovery finished either way.
            // A port that never opened has nothing to close.
            if (this.xbee.isConnected())
                this.xbee.close();
            this.discoveryListener.connectorSIBDiscoveryFinished(ZigbeeConnector.CONNECTOR_NAME);
        }
    }
    
}
