/*
 * Feeds receive packets straight into RequestsManager, with no radio involved. The tests check
 * that parts are keyed by both sender and message id, that they are joined in part-number order
 * whatever order they arrive in, and that nothing reaches the listeners before every part is in.
 * They also check that ConcreteMessage refuses to build a message that is not yet complete.
 */
package eu.quaririo.kpi.connector.impl.zigbee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rapplogic.xbee.api.ApiId;
import com.rapplogic.xbee.api.XBeeAddress64;
import com.rapplogic.xbee.api.zigbee.ZNetRxResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RequestsManagerTest {

    private final List<byte[]> received = new ArrayList<byte[]>();
    private final RequestsManager manager;

    /**
     * Every whole message that the manager passes to the connector should end up in received,
     * through this listener.
     */
    public RequestsManagerTest() {
        ZigbeeConnector connector = new ZigbeeConnector();
        connector.addMessageListener(received::add);
        manager = new RequestsManager(connector);
    }

    /**
     * The API id must be set, or processResponse ignores the packet. The manager takes its key
     * from the sender address, and data holds the header followed by the payload.
     */
    private void receive(String sender, int... data) {
        ZNetRxResponse packet = new ZNetRxResponse();
        packet.setApiId(ApiId.ZNET_RX_RESPONSE);
        packet.setRemoteAddress64(new XBeeAddress64(sender));
        packet.setData(data);
        manager.processResponse(packet);
    }

    /**
     * Trace: sender 01 has parts 2 and 0 of 3, and sender 02 has part 0 of 2, so both messages are
     * still open. Part 1 from sender 01 completes it as a, 0x80, c, 0xFF. Part 1 from sender 02
     * then completes b, d, even though both senders used id 7. The 0x80 and 0xFF values check that
     * the cast to byte keeps values above 127.
     */
    @Test
    public void partsInAnyOrderFromTwoSendersReachListenersAsOneMessageEach() {
        receive("00 13 a2 00 40 00 00 01", 7, 2, 0xFF);
        receive("00 13 a2 00 40 00 00 02", 7, 0, 2, 'b');
        receive("00 13 a2 00 40 00 00 01", 7, 0, 3, 'a', 0x80);
        assertTrue(received.isEmpty());
        receive("00 13 a2 00 40 00 00 01", 7, 1, 'c');
        receive("00 13 a2 00 40 00 00 02", 7, 1, 'd');

        assertEquals(2, received.size());
        assertArrayEquals(new byte[] {'a', (byte) 0x80, 'c', (byte) 0xFF}, received.get(0));
        assertArrayEquals(new byte[] {'b', 'd'}, received.get(1));
    }

    /**
     * Sender 04's part 1 has the same id 9, but it does not fill the gap in sender 03's message,
     * which still lacks part 1.
     */
    @Test
    public void incompleteMessageReachesNobody() throws Exception {
        receive("00 13 a2 00 40 00 00 03", 9, 0, 3, 'a');
        receive("00 13 a2 00 40 00 00 03", 9, 2, 'c');
        receive("00 13 a2 00 40 00 00 04", 9, 1, 'x');
        assertTrue(received.isEmpty());

        ConcreteMessage message = new ConcreteMessage(1);
        message.addPart(1, new int[] {'b'});
        assertThrows(MessageNotCompleteException.class, message::getMessage);
        message.setNumParts(2);
        assertThrows(MessageNotCompleteException.class, message::getMessage);
        message.addPart(0, new int[] {'a'});
        assertArrayEquals(new int[] {'a', 'b'}, message.getMessage());
    }
}
