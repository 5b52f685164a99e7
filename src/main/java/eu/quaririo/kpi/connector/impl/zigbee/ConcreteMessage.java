/*
 * Reassembles one message from numbered parts. addPart stores each part array under its part
 * number and refreshes the last-update time, and setNumParts records how many parts to expect.
 * getMessage joins parts 0 to numParts-1 in order, and it throws MessageNotCompleteException while
 * the count is still 0 or any part in that range is missing.
 */
package eu.quaririo.kpi.connector.impl.zigbee;

import java.util.Date;
import java.util.Hashtable;

public class ConcreteMessage {
	
	private Hashtable<Integer,int[]> htParts = new Hashtable<Integer, int[]>();
	private int numParts = 0;
	private int idMessage;
	private long lastUpdated;
	
	public ConcreteMessage(int _idMessage)
	{
		this.idMessage = _idMessage;
		this.lastUpdated = new Date().getTime();
	}
	
	public void setNumParts(int _numParts)
	{
		this.numParts = _numParts;
	}
	
	public void addPart(int _partNumber, int[] _partialMessage)
	{
		// A repeated part number replaces the earlier part.
		htParts.put(Integer.valueOf(_partNumber), _partialMessage);
		this.lastUpdated = new Date().getTime();
	}
	
	/**
	 * @throws MessageNotCompleteException 
	 * 
	 */
	public int[] getMessage() throws MessageNotCompleteException
	{
		int messageSize = 0;
		int[] part = null;
		if (this.numParts == 0)
			throw new MessageNotCompleteException();
		
		// The first pass only sums lengths, so the result can be sized before copying; for
		// example, parts of 240 and 10 ints give 250, and part 1 then lands at index 240.
		for (int i=0;i<this.numParts; i++)
		{
			part = htParts.get(Integer.valueOf(i));
			if (part == null)
				throw new MessageNotCompleteException();
			else
				messageSize+=part.length;
		}
			
		int[] completeMessage = new int[messageSize];
		int completeMessageIndex = 0;
		
		for (int i=0;i<this.numParts; i++)
		{
			part = htParts.get(Integer.valueOf(i));
			if (part == null)
				throw new MessageNotCompleteException();
			else
			{
				System.arraycopy(part, 0, completeMessage, completeMessageIndex, part.length);
				completeMessageIndex+=part.length;
			}
		}
		return completeMessage;
	}
	
	public int getNumParts()
	{
		return this.numParts;
	}
	
	public int getIdMessage()
	{
		return this.idMessage;
	}
	
	public boolean isCompleted()
	{
		return htParts.size()==this.getNumParts();
	}
	
	public long getLastUpdated() 
	{
		return this.lastUpdated;
	}
}
