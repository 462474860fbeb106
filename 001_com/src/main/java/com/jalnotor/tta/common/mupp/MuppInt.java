package com.jalnotor.tta.common.mupp;

import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;

/**
 * Four-byte struct holding one int in network byte order.
 */
public class MuppInt extends TvPacket implements TvGenstructRead, TvGenstructWrite {

	private boolean validflag;


	private void isValid(boolean v) { validflag = v; }
	public final boolean isValid() { return(validflag); }



	// Local data.
	private int int32_;
	
	
	// Accessors for data.
	// accessor
	public final int int32() { return(this.int32_); }
	// mutator
	public final void int32(int v) { this.int32_ = v; is_packed_flag = false; }
	//
	
	
	// Constructors.
	//
	public MuppInt(TvPacket t) {
		this();
		isValid(read(t));
	}
	
	public final boolean read(TvPacket t) {
		isValid(false);
		is_packed_flag = false;
		howbig = -1;
		
		// Fewer than four bytes left fails the read and leaves int32_ unchanged.
		if(t.togo() < 4) { return(false); }
		
		int32_ = t.byteGetnetwork32();	// int
		
		// If we got here, everything was OK:
		isValid(true);
		return(isValid());
	}
	
	
	public MuppInt() {
		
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
		// The packing flag stops write(this) from reaching this method again and packing a second
		// time.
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
		// After packing, the cached buffer is the source of truth, so it is copied as is.
		if(is_packed_flag) {
			super.write(t);
			return;
		}
		
		t.byteSetnetwork32(this.int32());	// int
	}

	private int howbig = -1;	// knowing one's size should be cheap
	
	public synchronized final int howBig() {
		// The size is always 4, so the cache is only cleared by read() for the sake of uniformity.
		if(howbig >= 0) { return howbig; }
		
		int big = 0;
		// When we set fields, we'll put them down here...
		big += 4;	// int - int32_
		
		howbig = big;
		
		return(big);
	}
	
};
