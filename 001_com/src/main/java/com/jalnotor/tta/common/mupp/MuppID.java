package com.jalnotor.tta.common.mupp;

import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;

/**
 * Two-byte struct holding one short id, read and written in network byte order; MuppMessage uses
 * it as the element type of its id list.
 */
public class MuppID extends TvPacket implements TvGenstructRead, TvGenstructWrite {

	private boolean validflag;


	private void isValid(boolean v) { validflag = v; }
	public final boolean isValid() { return(validflag); }



	// Local data.
	private short id_;
	
	
	// Accessors for data.
	// accessor
	public final short id() { return(this.id_); }
	// mutator
	public final void id(short v) { this.id_ = v; is_packed_flag = false; }
	//
	
	
	// Constructors.
	//
	public MuppID(TvPacket t) {
		this();
		isValid(read(t));
	}
	
	public final boolean read(TvPacket t) {
		isValid(false);
		is_packed_flag = false;
		howbig = -1;
		
		// Fewer than two bytes left means the read fails and the object stays invalid, with id_
		// unchanged.
		if(t.togo() < 2) { return(false); }
		
		id_ = t.byteGetnetwork16();	// short
		
		// If we got here, everything was OK:
		isValid(true);
		return(isValid());
	}
	
	
	public MuppID() {
		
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
		// The packing flag stops write(this) from re-entering where() and packing twice while our
		// own buffer is being filled.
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
		// Once packed, copy the cached bytes rather than re-encoding, so the caller sees exactly
		// what getData() returns.
		if(is_packed_flag) {
			super.write(t);
			return;
		}
		
		t.byteSetnetwork16(this.id());	// short
	}

	private int howbig = -1;	// knowing one's size should be cheap
	
	public synchronized final int howBig() {
		// The size is fixed at 2, so the cache is only reset by read().
		if(howbig >= 0) { return howbig; }
		
		int big = 0;
		// When we set fields, we'll put them down here...
		big += 2;	// short - id_
		
		howbig = big;
		
		return(big);
	}
	
};
