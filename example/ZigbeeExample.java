/*
 * What a caller of the library does: it discovers the SIBs around the radio, then writes the
 * text given on the command line to the first SIB found and prints the reply.
 *
 * java -cp "target/classes:target/lib/*" example/ZigbeeExample.java "text"
 */
import eu.quaririo.kpi.connector.SIBDescriptor;
import eu.quaririo.kpi.connector.SIBDiscoveryListener;
import eu.quaririo.kpi.connector.impl.zigbee.ZigbeeConnector;
import eu.quaririo.kpi.connector.impl.zigbee.ZigbeeSIBDiscoverer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The program looks for SIBs, connects to the first one it finds, writes the first command-line
 * argument to it and waits for a reply.
 */
public class ZigbeeExample {

    public static void main(String[] args) throws Exception {
        // The discovery listener fills this list, and main reads it only after the latch has
        // opened.
        List<SIBDescriptor> sibs = new CopyOnWriteArrayList<SIBDescriptor>();
        // The latch opens once, when the discoverer reports that it has finished. The await below
        // has no time limit, so the program waits for as long as discovery takes.
        CountDownLatch discoveryFinished = new CountDownLatch(1);
        ZigbeeSIBDiscoverer discoverer = new ZigbeeSIBDiscoverer();
        discoverer.setDiscoveryListener(new SIBDiscoveryListener() {
            public void connectorSIBDiscovered(SIBDescriptor sib) {
                System.out.println("Found SIB " + sib.getName() + " through " + sib.getConnectorName() + ": "
                        + sib.getProperties());
                sibs.add(sib);
            }

            public void connectorSIBDiscoveryFinished(String connectorName) {
                discoveryFinished.countDown();
            }
        });
        discoverer.inquiry();
        discoveryFinished.await();
        if (sibs.isEmpty()) {
            System.out.println("No SIB found");
            return;
        }

        // Only the first SIB reported is used, and its descriptor's properties configure the
        // connector.
        SIBDescriptor sib = sibs.get(0);
        CountDownLatch replied = new CountDownLatch(1);
        ZigbeeConnector connector = new ZigbeeConnector();
        connector.setProperties(sib.getProperties());
        // The listener is added before connect and write, so that a reply arriving quickly still
        // reaches it.
        connector.addMessageListener(message -> {
            System.out.println("Reply from " + sib.getName() + ": " + new String(message));
            replied.countDown();
        });
        connector.connect();
        // The program needs an argument here, after discovery has already run. The text is encoded
        // with the platform charset, and the reply is decoded with the same charset.
        connector.write(args[0].getBytes());
        // The latch counts only the first reply, and waits for it for at most 10 seconds.
        if (!replied.await(10, TimeUnit.SECONDS)) {
            System.out.println("No reply from " + sib.getName());
        }
        connector.disconnect();
    }
}
