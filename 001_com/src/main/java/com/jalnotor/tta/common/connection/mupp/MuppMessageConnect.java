package com.jalnotor.tta.common.connection.mupp;

import com.jalnotor.cid.common.IntHashtable;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.common.connection.MessageConnect;
import com.jalnotor.tta.common.connection.raw.RawConnect;
import com.jalnotor.tta.common.mupp.MuppID;

import java.io.IOException;
import java.util.Enumeration;

public class MuppMessageConnect extends MessageConnect {

	private static final String BAD_MAGIC_NUMBER_EXCEPTION = "Bad Magic Number";
	private static final String TOO_SHORT_EXCEPTION = "Packet length is too small";
	private static final String TOO_LONG_EXCEPTION = "Packet length is too big";
	private IntHashtable sequenceNums = new IntHashtable();
	private boolean readMagic;
	private byte[] lengthBuf = new byte[4];
	/**
	 * Constructor for MuppMessageConnect.
	 * 
	 * @param connect
	 */
	public MuppMessageConnect(RawConnect connect) {
		super(connect);
	}
	
	public IMessage read() throws IOException {
		int length;
		byte[] data;

		if ( !readMagic ) {
			byte[] magic = new byte[ 4 ];
			connect.read(magic, 0, 4 );
			if(!checkMagic(magic))
				throw new IOException(BAD_MAGIC_NUMBER_EXCEPTION);
				readMagic = true;
		}
				connect.read(lengthBuf, 0, 4);
		length = getLength(lengthBuf);
		// Reject packet if length < 9 bytes
		if(length <= 8)
		{
			throw new IOException(TOO_SHORT_EXCEPTION);
		}
		// Check for excessively large packet
		if(length > Runtime.getRuntime().totalMemory() / 2)
		{
			throw new IOException(TOO_LONG_EXCEPTION);
		}
		data = new byte[length];
		connect.read(data, 4, length - 4);
		// Prepend the length to the data array
		System.arraycopy( lengthBuf, 0, data, 0, 4 );
		connectContext.notifyRead();
		TvPacket buffer = new TvPacket(data);
		XMuppMessage newMessage = new XMuppMessage(buffer); 
		Enumeration elements = newMessage.ids().enumerator();
		// data (2) and begin (1) apply to every id; end (3) and others stop after the first
		while ( elements.hasMoreElements() ) {
			MuppID muppid = (MuppID)elements.nextElement();
			if ( newMessage.command() == 2 ) {
				newMessage.setSequence(muppid, incrementSequenceNum(muppid));
				continue;
			} else if ( newMessage.command() == 1 ) {
				newMessage.setSequence(muppid, initSequence(muppid));
				continue;
			} else if ( newMessage.command() == 3 ) {
				endSequence(muppid);
			}
			break;
		}


		return newMessage;
	}
	
	private SequenceNumber initSequence(MuppID muppID) {
		SequenceNumber seqNum = new SequenceNumber(0);
		sequenceNums.put(muppID.id(), seqNum);
		return seqNum;
	}
	
	private SequenceNumber incrementSequenceNum(MuppID muppID) {
		SequenceNumber seqNum = (SequenceNumber)sequenceNums.get(muppID.id());
		// Data on a channel whose begin this side never read (as a MuppOutputStream sends it)
		// starts the channel's sequence.
		if ( null == seqNum ) {
			return initSequence(muppID);
		}
		seqNum.increment();
		return seqNum;
	}
	
	private void endSequence(MuppID muppID) {
		sequenceNums.remove(muppID.id());
	}

/**
 * Check the packet to see if it has the correct Magic Number.
 *
 * @param data The packet.
 *
 * @return True, if okay, otherwise false if the magic number does not match.
*/
static final boolean checkMagic( final byte data[] ) {
	return ( data[0] == 0x4d )
			&& ( data[1] == 0x55 )
			&& ( data[2] == 0x50 )
			&& ( data[3] == 0x50 );
}

/**
 * Compute the length of a packet based on the length field of a packet.
 *
 * @param data The packet.
 *
 * @return The calculated length.
*/
static final int getLength( final byte data[] ) {
	return ( ( data[3] >= 0  ) ?   data[3]          :  ( data[3] + 0x100 )  )
			| ( ( data[2] >= 0  ) ?   data[2]          :  ( data[2] + 0x100 )  )  << 8
			| ( ( data[1] >= 0  ) ?   data[1]          :  ( data[1] + 0x100 )  )  << 16
			| ( ( data[0] >= 0  ) ?   data[0]          :  ( data[0] + 0x100 )  )  << 24;
}
}
