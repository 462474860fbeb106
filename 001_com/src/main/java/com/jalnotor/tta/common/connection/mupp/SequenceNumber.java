package com.jalnotor.tta.common.connection.mupp;

public class SequenceNumber {
	
	long sequenceNum;
	/**
	 * Constructor for SequenceNumber.
	 */
	public SequenceNumber(long number) {
		super();
		sequenceNum = number;
	}
	
	public void increment() {
		sequenceNum ++;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return Long.toString(sequenceNum);
	}

	/**
	 * @return the current sequence number
	 */
	public long longValue() {
		 return sequenceNum;
	 }

}
