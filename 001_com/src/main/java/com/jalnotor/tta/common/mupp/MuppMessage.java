package com.jalnotor.tta.common.mupp;

import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.TvStructList;

/**
 * Framed message: a 4-byte length, a command byte, a count of MuppID entries, the ids, then a
 * payload whose layout depends on the command.
 */
public class MuppMessage extends TvPacket implements TvGenstructRead, TvGenstructWrite {

	private boolean validflag;


	private void isValid(boolean v) { validflag = v; }
	public final boolean isValid() { return(validflag); }



	// Local data.
	private byte command_;
	/**
	 * The field that is written out and used to read the list back; it is not kept in step with
	 * ids_ automatically, so set both together.
	 */
	private short ids_length_;
	private TvStructList ids_ = new TvStructList(MuppID.class);
	private int ip_;
	private short port_;
	private int protocol_type_;
	private TvPacket data_;
	private byte result_;
	
	
	
	// Accessors for data.
	// accessor
	public final byte command() { return(this.command_); }
	// mutator
	public final void command(byte v) { this.command_ = v; is_packed_flag = false; howbig = -1; }
	// accessor
	public final short ids_length() { return(this.ids_length_); }
	// mutator
	public final void ids_length(short v) { this.ids_length_ = v; is_packed_flag = false; }
	// accessor
	public final TvStructList ids() { return(this.ids_); }
	// mutator
	public final void ids(TvStructList v) { this.ids_ = v; is_packed_flag = false; howbig = -1; }
	// accessor
	public final int ip() { return(this.ip_); }
	// mutator
	public final void ip(int v) { this.ip_ = v; is_packed_flag = false; }
	// accessor
	public final short port() { return(this.port_); }
	// mutator
	public final void port(short v) { this.port_ = v; is_packed_flag = false; }
	// accessor
	public final int protocol_type() { return(this.protocol_type_); }
	// mutator
	public final void protocol_type(int v) { this.protocol_type_ = v; is_packed_flag = false; }
	// accessor
	public final TvPacket data() { return(this.data_); }
	// mutator
	public final void data(TvPacket v) { this.data_ = v; is_packed_flag = false; howbig = -1; }
	// accessor
	public final byte result() { return(this.result_); }
	// mutator
	public final void result(byte v) { this.result_ = v; is_packed_flag = false; }
	//
	
	
	// Constructors.
	//
	public MuppMessage(TvPacket t) {
		this();
		isValid(read(t));
	}
	
	public final boolean read(TvPacket t) {
		isValid(false);
		is_packed_flag = false;
		howbig = -1;
		
		// Seven bytes cover the fixed header: length 4, command 1, id count 2.
		if(t.togo() < 7) { return(false); }
		
		// advance past stuff we ignore
			t.advance(4);	// int length_
		
		command_ = t.byteGetnetwork8();	// byte
		ids_length_ = t.byteGetnetwork16();	// short
		
		// Reads ids_length() two-byte ids from t; a count larger than the remaining data makes the
		// list, and so the message, invalid.
		ids_ = new TvStructList(MuppID.class, t, ids_length());
		if(!ids_.isValid()) { return(false); }
		
		if(command() == 1/* CmdOpen */) {
			// Open payload is 10 skipped + 2 skipped + ip 4 + port 2 + protocol 4 = 22 bytes.
			if(t.togo() < 22) { return(false); }
			
			// advance past stuff we ignore
				t.advance(10);
			// On read, these two bytes are skipped whatever they hold; write() always emits 0xffff
			// here.
			t.advance(2);
			
			ip_ = t.byteGetnetwork32();	// int
			port_ = t.byteGetnetwork16();	// short
			
			protocol_type_ = t.byteGetnetwork32();	// int
			
		} else if(command() == 2/* CmdData */) {
			// For CmdData, everything after the ids becomes the data packet.
			data_ = new TvPacket(t);
			if(!data_.isValid()) { return(false); }
			
		} else if(command() == 3/* CmdClose */) {
			// no payload
			
		} else if(command() == 4/* CmdReconnect */) {
			if(t.togo() < 4) { return(false); }
			
			protocol_type_ = t.byteGetnetwork32();	// int
			
		} else if(command() == 0/* CmdResponse */) {
			if(t.togo() < 1) { return(false); }
			
			result_ = t.byteGetnetwork8();	// byte
			
		} else {
			// unknown commands carry no payload
			
		}
		
		// If we got here, everything was OK:
		isValid(true);
		return(isValid());
	}
	
	
	public MuppMessage() {
		
		// nothing to do
	}
	
	
	
	public final TvPacket copy() {
		return(new TvPacket(getData()));
	}


	// Methods for packing.
	private boolean is_packed_flag;
	private boolean is_packing_flag;

	@Override
	public final byte[] getData() {
		where();
		return(super.getData());
	}
	
	
	
	// packs our fields into our own buffer the first time it's needed
	public synchronized final TvPacket where() {
		// The packing flag prevents write(this) from re-entering where() while the buffer is being
		// filled.
		if(!is_packed_flag && !is_packing_flag) {
			is_packing_flag = true;
			
			alloc(howBig());
			write(this);
			
			is_packing_flag = false;
			is_packed_flag = true;
		}
		
		return(super.where());
	}

	// This advances the caller, not us;
	// that's intentional - look at any other of these
	// and you'll see that we're considered to have no
	// membership in our own struct - we are related to
	// it, certainly, but ultimately quite distinct from it
	public synchronized final void write(TvPacket t) {
		if(is_packed_flag) {
			super.write(t);
			return;
		}
		
		// The length field is the full packed size, header included; for example, CmdClose with
		// two ids gives 4+1+2+2*2 = 11.
		t.byteSetnetwork32(howBig());	// int - length_
		
		t.byteSetnetwork8(this.command());	// byte
		t.byteSetnetwork16(this.ids_length());	// short
		
		ids().write(t);
		
		if(this.command() == 1/* CmdOpen */) {
			// advance past stuff we ignore
				t.advance(10);
			
			
			// 0xffff is always written in the two bytes that read() skips.
			t.byteSetnetwork16((short)0xffff);
			
			t.byteSetnetwork32(this.ip());	// int
			t.byteSetnetwork16(this.port());	// short
			
			t.byteSetnetwork32(this.protocol_type());	// int
			
		} else if(this.command() == 2/* CmdData */) {
			this.data().write(t);
			
		} else if(this.command() == 3/* CmdClose */) {
			// no payload
			
		} else if(this.command() == 4/* CmdReconnect */) {
			t.byteSetnetwork32(this.protocol_type());	// int
			
		} else if(this.command() == 0/* CmdResponse */) {
			t.byteSetnetwork8(this.result());	// byte
			
		} else {
			// unknown commands carry no payload
			
		}
	}

	private int howbig = -1;	// knowing one's size should be cheap
	
	public synchronized final int howBig() {
		// The cache is cleared by read(), command(), ids() and data().
		if(howbig >= 0) { return howbig; }
		
		int big = 0;
		// When we set fields, we'll put them down here...
		big += 4;	// int - length_
		
		big += 1;	// byte - command_
		big += 2;	// short - ids_length_
		
		big += ids().howBig();
		
		if(command() == 1/* CmdOpen */) {
			big += 10;	// skipped bytes
			
			big += 2;	// short - written as 0xffff
			
			big += 4;	// int - ip_
			big += 2;	// short - port_
			
			big += 4;	// int - protocol_type_
			
		} else if(command() == 2/* CmdData */) {
			// CmdData requires data() to be set; a null data packet fails here and in write().
			big += data().howBig();
			
		} else if(command() == 3/* CmdClose */) {
			// no payload
			
		} else if(command() == 4/* CmdReconnect */) {
			big += 4;	// int - protocol_type_
			
		} else if(command() == 0/* CmdResponse */) {
			big += 1;	// byte - result_
			
		} else {
			// unknown commands carry no payload
			
		}
		
		howbig = big;
		
		return(big);
	}
	
};
