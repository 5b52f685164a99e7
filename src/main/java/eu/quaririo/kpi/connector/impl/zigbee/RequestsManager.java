package eu.quaririo.kpi.connector.impl.zigbee;

import com.rapplogic.xbee.api.ApiId;
import com.rapplogic.xbee.api.PacketListener;
import com.rapplogic.xbee.api.XBeeResponse;
import com.rapplogic.xbee.api.zigbee.ZNetRxResponse;

/**
 * Listens to the radio. It joins the parts of each received message, split as ZigBeeServer.send
 * splits them, and hands each whole message to the connector.
 */
public class RequestsManager implements PacketListener {

	private ZigbeeConnector connector;

	public RequestsManager(ZigbeeConnector _connector)
	{
		this.connector = _connector;
	}

	public void processResponse(XBeeResponse _response)
	{
		if (_response.getApiId() != ApiId.ZNET_RX_RESPONSE)
			return;
		ZNetRxResponse rxResponse = (ZNetRxResponse) _response;
		int[] data = rxResponse.getData();
		int addrIdentifier = rxResponse.getRemoteAddress64().hashCode();
		int idMessage = data[0];
		int partNumber = data[1];
		
		MessageBuilder builder = MessageBuilder.getInstance();
		ConcreteMessage message = builder.getMessage(addrIdentifier, idMessage);
		if (message == null)
		{
			message = new ConcreteMessage(idMessage);
			builder.addNewMessage(addrIdentifier, idMessage, message);
		}
		// Part 0 is [messageId, 0, numParts, data...], part i is [messageId, i, data...]
		int headerLength = 2;
		if (partNumber == 0)
		{
			message.setNumParts(data[2]);
			headerLength = 3;
		}
		int[] part = new int[data.length - headerLength];
		System.arraycopy(data, headerLength, part, 0, part.length);
		message.addPart(partNumber, part);
		
		if (message.isCompleted())
		{
			try {
				int[] completeMessage = message.getMessage();
				byte[] bytes = new byte[completeMessage.length];
				for (int i = 0; i < completeMessage.length; i++)
					bytes[i] = (byte) completeMessage[i];
				this.connector.notifyResponse(bytes);
				builder.deleteMessage(addrIdentifier, idMessage);
			} catch (MessageNotCompleteException e) {
				e.printStackTrace();
			}
		}
	}
}
