/*
 * Drives the connector, ZigBeeServer and the discoverer against XBeeRadioStandIn, which is started
 * once for the whole class on its own thread. It answers on a socat pseudo-terminal at PORT with
 * two nodes, sibA and sibB. Every test shares that one radio, so its per-node reply counter and
 * part store carry over from one test to the next. Each test that opens the port closes it again,
 * because the next test opens it too.
 */
package eu.quaririo.kpi.connector.impl.zigbee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rapplogic.xbee.api.XBeeAddress64;

import eu.quaririo.kpi.connector.SIBDescriptor;
import eu.quaririo.kpi.connector.SIBDiscoveryListener;
import eu.quaririo.kpi.connector.exception.KPIConnectorException;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import radio.XBeeRadioStandIn;

/**
 * The radio jobs through the connector and the discoverer, over the radio stand-in at the port
 * that the test copy of zigbee.properties names.
 */
public class ZigbeeRadioTest {

    private static final String PORT = "/tmp/kpi-zigbee-test-tty";
    private static XBeeRadioStandIn radio;

    @BeforeClass
    public static void startRadio() throws Exception {
        // This must be set before any port lookup, because getPortIdentifiers reads it to add PORT
        // to the list of ports.
        System.setProperty("gnu.io.rxtx.SerialPorts", PORT);
        // The constructor starts socat and waits up to 100 × 50 ms for the path to appear. The
        // nodes are kept in insertion order, so the ND replies report sibA before sibB.
        radio = new XBeeRadioStandIn(PORT, "sibA=0013A20040010203", "sibB=0013A200400102FF");
        new Thread(radio).start();
    }

    @AfterClass
    public static void stopRadio() {
        radio.close();
    }

    /**
     * Returns a connector that is set up but not yet connected.
     */
    private static ZigbeeConnector connector(String port, String remoteAddress) {
        Properties properties = new Properties();
        properties.put(ZigbeeConnector.SERIAL_PORT, port);
        properties.put(ZigbeeConnector.RATE, "9600");
        properties.put(ZigbeeConnector.REMOTE_ADDRESS, remoteAddress);
        ZigbeeConnector connector = new ZigbeeConnector();
        connector.setProperties(properties);
        return connector;
    }

    @Test
    public void messageWrittenToSibComesBackWhole() throws Exception {
        LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
        // REMOTE_ADDRESS takes the eight address bytes in decimal, each followed by a space:
        // 0013A20040010203 becomes 0, 19, 162, 0, 64, 1, 2, 3.
        ZigbeeConnector connector = connector(PORT, "0 19 162 0 64 1 2 3 ");
        connector.addMessageListener(received::add);
        // Since 7 is coprime to 256, i*7 for i from 0 to 255 hits every byte value. The node sends
        // the 500 bytes back as (500+239)/240 = 3 parts.
        byte[] payload = new byte[500];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 7);
        }
        connector.connect();
        connector.write(payload);
        assertArrayEquals(payload, received.poll(10, TimeUnit.SECONDS));
        connector.disconnect();
        // the port was released, so it opens again
        connector.connect();
        connector.disconnect();
    }

    /**
     * The node's reply id is ++counter % 256, so 257 replies make at least one id repeat. A
     * completed reply must therefore be dropped before the same id comes back. Replies arrive in
     * the order sent because the radio answers one frame at a time.
     */
    @Test
    public void moreThan255MessagesOnOneLinkAllComeBack() throws Exception {
        LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
        ZigbeeConnector connector = connector(PORT, "0 19 162 0 64 1 2 3 ");
        connector.addMessageListener(received::add);
        connector.connect();
        try {
            for (int i = 0; i < 257; i++) {
                connector.write(new byte[] {(byte) i});
            }
            for (int i = 0; i < 257; i++) {
                assertArrayEquals(new byte[] {(byte) i}, received.poll(5, TimeUnit.SECONDS));
            }
        } finally {
            connector.disconnect();
        }
    }

    /**
     * NT sets the node-discovery time to 15 × 100 ms = 1.5 s, well inside the 10 s wait. For sibB,
     * whose address is 0013A200400102FF, the last address byte appears as 255.
     */
    @Test
    public void discoveryReportsEachSibThenFinishes() throws Exception {
        List<SIBDescriptor> found = new CopyOnWriteArrayList<SIBDescriptor>();
        CountDownLatch finished = new CountDownLatch(1);
        ZigbeeSIBDiscoverer discoverer = new ZigbeeSIBDiscoverer();
        discoverer.setDiscoveryListener(listener(found, finished));
        discoverer.inquiry();
        assertTrue(finished.await(10, TimeUnit.SECONDS));

        assertEquals(2, found.size());
        assertEquals("sibA", found.get(0).getName());
        assertEquals("sibB", found.get(1).getName());
        assertEquals("ZigBee", found.get(1).getConnectorName());
        Properties properties = found.get(1).getProperties();
        assertEquals(PORT, properties.get(ZigbeeConnector.SERIAL_PORT));
        assertEquals("9600", properties.get(ZigbeeConnector.RATE));
        assertEquals("0 19 162 0 64 1 2 255 ", properties.get(ZigbeeConnector.REMOTE_ADDRESS));
    }

    /**
     * Stopping at 500 ms and waiting 200 ms ends by 700 ms, before the 1500 ms discovery time has
     * run out.
     */
    @Test
    public void stoppedDiscoveryFinishes() throws Exception {
        CountDownLatch finished = new CountDownLatch(1);
        ZigbeeSIBDiscoverer discoverer = new ZigbeeSIBDiscoverer();
        discoverer.setDiscoveryListener(listener(new CopyOnWriteArrayList<SIBDescriptor>(), finished));
        discoverer.inquiry();
        Thread.sleep(500);
        discoverer.stopInquiry();
        // well before the node-discovery time of the radio has run out
        assertTrue(finished.await(200, TimeUnit.MILLISECONDS));
    }

    /**
     * The first path is neither listed nor openable, so connect should fail. The radio answers a
     * transmit to an address with no node using the status address not found, and send is expected
     * to throw ZigBeeRequestException for it.
     */
    @Test(timeout = 20000)
    public void unreachablePortAndAddressFail() throws Exception {
        assertThrows(KPIConnectorException.class, () -> connector("/tmp/kpi-zigbee-no-port", "0").connect());

        ZigBeeServer server = new ZigBeeServer(PORT, "9600", new ZigbeeConnector());
        server.openServer();
        try {
            assertThrows(ZigBeeRequestException.class,
                    () -> server.send(new byte[] {1, 2}, new XBeeAddress64("00 13 a2 00 40 99 99 99")));
        } finally {
            server.closeServer();
        }
    }

    /**
     * If the connector name does not match, the assertion throws before countDown. The latch then
     * stays closed and the test's await fails.
     */
    private static SIBDiscoveryListener listener(final List<SIBDescriptor> found, final CountDownLatch finished) {
        return new SIBDiscoveryListener() {
            public void connectorSIBDiscovered(SIBDescriptor sib) {
                found.add(sib);
            }

            public void connectorSIBDiscoveryFinished(String connectorName) {
                assertEquals("ZigBee", connectorName);
                finished.countDown();
            }
        };
    }
}
