package com.jalnotor.tta.common.mupp;

import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;

/**
 * Four-byte marker struct with no fields; it only checks for or writes the constant 0x4D555050.
 */
public class MuppInit extends TvPacket implements TvGenstructRead, TvGenstructWrite {

	private boolean validflag;


	private void isValid(boolean v) { validflag = v; }
	public final boolean isValid() { return(validflag); }



	// Constructors.
	//
	public MuppInit(TvPacket t) {
		this();
		isValid(read(t));
	}
	
	public final boolean read(TvPacket t) {
		isValid(false);
		is_packed_flag = false;
		howbig = -1;
		
		// A short buffer fails validation before any bytes are consumed.
		if(t.togo() < 4) { return(false); }
		
		// Any other value makes the object invalid, but the four bytes have already been consumed
		// from t.
		if(t.byteGetnetwork32() != 0x4D555050/* "MUPP" */) { return(false); }
		
		// If we got here, everything was OK:
		isValid(true);
		return(isValid());
	}
	
	
	public MuppInit() {
		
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
		// The packing flag guards against write(this) re-entering this method while the buffer is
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
		
		// Must match the constant checked in read(), or a packed struct would not read back as
		// valid.
		t.byteSetnetwork32(0x4D555050);	// MUPP
	}

	private int howbig = -1;	// knowing one's size should be cheap
	
	public synchronized final int howBig() {
		if(howbig >= 0) { return howbig; }
		
		int big = 0;
		// When we set fields, we'll put them down here...
		big += 4;	// int - 0x4D555050
		
		howbig = big;
		
		return(big);
	}
	
};
