/*
 * Checked exception raised while a reassembled message still lacks parts.
 */
package eu.quaririo.kpi.connector.impl.zigbee;

public class MessageNotCompleteException extends Exception {

	public MessageNotCompleteException() {
		super("The message is not completed yet");
	}
}
