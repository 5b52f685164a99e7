package eu.quaririo.kpi.connector.impl.zigbee;

import com.rapplogic.xbee.api.ApiId;
import com.rapplogic.xbee.api.XBee;
import com.rapplogic.xbee.api.XBeeAddress64;
import com.rapplogic.xbee.api.XBeeResponse;
import com.rapplogic.xbee.api.XBeeTimeoutException;
import com.rapplogic.xbee.api.zigbee.ZNetTxRequest;
import com.rapplogic.xbee.api.zigbee.ZNetTxStatusResponse;

/**
 * Owns the XBee serial link. It splits outgoing payloads into parts and passes incoming packets to
 * the RequestsManager.
 */
public class ZigBeeServer {
	
	/**
	 * Data bytes per part before header ints are added. The first part carries 3 header ints,
	 * later parts carry 2.
	 */
	private static final int PAYLOAD_LENGTH = 240;
	private static final int MAX_RETRIES_NUMBER = 5;

	private String serialPort;
	private int rate;
	private XBee xbee;
	private RequestsManager requestsManager;
	/**
	 * Incremented once per send, within one byte, so all parts of one payload share the same id.
	 */
	private int messageId;

	public ZigBeeServer(String _serialPort, String _rate,ZigbeeConnector _connector) {
		this.serialPort = _serialPort;
		// Integer.parseInt throws NumberFormatException when the rate is missing or not an
		// integer.
		this.rate = Integer.parseInt(_rate);
		this.xbee = new XBee();
		this.messageId = 0;
		this.requestsManager = new RequestsManager(_connector);
	}

	/**
	 * Opens the serial server.
	 * @throws ZigBeeConnectorNotOpenException 
	 *
	 */
	public void openServer() throws ZigBeeConnectorNotOpenException {
		try {
            xbee.open(serialPort, rate);
            // The listener is added only after the port opens. A failure in either step becomes
            // the connector exception.
            xbee.addPacketListener(requestsManager);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ZigBeeConnectorNotOpenException(serialPort, rate);
        }	
	}

	/**
	 * Closes the serial port opened.
	 *
	 */
	public void closeServer()
	{
		xbee.close();
	}

	/**
	 * Sends the payload. In case the payload is greater than the maximum specified
	 * by XBee, this message is split in two or more messages to be sent.
	 * 
	 * Each of these smaller messages have some information related to the message Id
	 * of the complete message, the part number and, in the first part, the total part
	 * number in which the message has been split.
	 * 
	 * For instance, the first message:
	 * <messageId>,<partNumber>,<numParts>,<payload>
	 * 
	 * 
	 * @param _payload The byte array to be sent.
	 * @param _address The destination device address.
	 
	 */
	public synchronized void send(byte[] _payload, XBeeAddress64 _address) throws ZigBeeRequestException {
		int i = 0;
		int messagesNumber = 0;
		int[] currentPayload = null;
		int[] partialPayload = null;
		ZNetTxRequest request= null;
		XBeeResponse response = null;
		ZNetTxStatusResponse zNetResponse = null;
		this.messageId = (this.messageId + 1) % 256;
		
		// X payload-pkgs per message = Z payload-bytes per msg / Y max-payload per pkg
		
		int[] payloadAsIntArray = byteArrayToIntArray(_payload);
		// Ceiling division. For example, 500 bytes gives 2 remainder 20, so 3 parts of 240, 240
		// and 20. An empty payload gives 0 parts, and nothing is sent.
		messagesNumber = payloadAsIntArray.length / PAYLOAD_LENGTH;
		if ((payloadAsIntArray.length % PAYLOAD_LENGTH) !=0)
			messagesNumber++;
		
		int retry = 0;
		
		while (i < messagesNumber) {
			// A last part of exactly 240 bytes takes the else branch, which copies the same 240
			// bytes.
			if (PAYLOAD_LENGTH < payloadAsIntArray.length - (i * PAYLOAD_LENGTH)) {
				partialPayload = new int[PAYLOAD_LENGTH];
				System.arraycopy(payloadAsIntArray, i * PAYLOAD_LENGTH,
						partialPayload, 0, PAYLOAD_LENGTH);
			} else {
				partialPayload = new int[payloadAsIntArray.length - (i * PAYLOAD_LENGTH)];
				System.arraycopy(payloadAsIntArray, i * PAYLOAD_LENGTH,
						partialPayload, 0, payloadAsIntArray.length - (i * PAYLOAD_LENGTH));
			}

			// Only part 0 has an extra slot, which holds the total number of parts.
			if (i == 0){
				currentPayload = new int[partialPayload.length + 3];
			}
			else{
				currentPayload = new int[partialPayload.length + 2];
			}

			currentPayload[0] = this.messageId;
			currentPayload[1] = i;
			
			if (i == 0) {
				currentPayload[2] = messagesNumber;
				
				System.arraycopy(partialPayload, 0, currentPayload, 3,
						partialPayload.length);
			} else {
				System.arraycopy(partialPayload, 0, currentPayload, 2,
						partialPayload.length);
			}

			// Layout of the first part is [messageId, 0, messagesNumber, data...]. Later parts are
			// [messageId, i, data...].
			request = new ZNetTxRequest(_address, currentPayload);
			
			try {
				request.setFrameId(xbee.getNextFrameId());
				try {
					// Includes frame id, Requesting an ACK
					response = xbee.sendSynchronous(request, 1500);
					ApiId apiid = response.getApiId();
					if (apiid == ApiId.ZNET_TX_STATUS_RESPONSE) {
						zNetResponse = (ZNetTxStatusResponse) response;
						// Only move to the next part once this one has been delivered
						if (zNetResponse.getDeliveryStatus()==ZNetTxStatusResponse.DeliveryStatus.SUCCESS) {
							i++;
							continue;
						}
					}
				} catch (XBeeTimeoutException timeoutException) {
					// A timeout counts as a retry, as an undelivered part does below.
				}
				// The retry count is shared by all parts of this send. A timeout or an undelivered
				// part re-sends the same part, and the sixth failure gives up.
				if (retry < MAX_RETRIES_NUMBER) {
					retry++;
				} else {
					throw new ZigBeeRequestException("Maximum number of retries reached");
				}
			}
			catch(Exception e) {
				// Any failure, including the retry limit above, ends the send with an exception
				// carrying the address digits.
				e.printStackTrace();
				int[] addr = _address.getAddress();
				StringBuffer strAddr = new StringBuffer();
				// Address ints are joined without separators.
				for (int j=0;j<addr.length;j++)
				{
				    strAddr.append(addr[j]);
				}
				throw new ZigBeeRequestException(strAddr.toString());
			}

		}

	}

	/**
	 * Converts an array of bytes to an array of int
	 * 
	 * @param _data The array of bytes
	 * @return An array of int with the same data, each byte as 0..255
	 */
	private static int[] byteArrayToIntArray(byte[] _data) {
		int[] result = new int[_data.length];
		
		for (int i = 0; i < _data.length; i++)
			result[i] = _data[i] & 0xFF;
		
		return result;
	}
}
