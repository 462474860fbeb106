package com.jalnotor.tta.common.jndi.provider.tokencache;

/**
 * Serialized token-cache record: a total-length int, then username, profile, a flag byte with 3
 * padding bytes, token, creationtime, and other_info only when the flag is set. All ints are
 * little-endian 32-bit.
 */
public class TokencacheValues extends com.jalnotor.cid.genstruct.TvPacket
                                    implements
                                       com.jalnotor.cid.genstruct.TvGenstructRead,
                                       com.jalnotor.cid.genstruct.TvGenstructWrite
{
   private boolean isValid(boolean val) { return this.validflag = val; }
   public final boolean isValid() {return this.validflag;}
   private boolean validflag;

   private boolean is_packed_flag;
   private boolean is_packing_flag;
   private int howbig=-1;

   private int username_length_;
   private com.jalnotor.cid.genstruct.TvPacket username_;
   private int profile_length_;
   private com.jalnotor.cid.genstruct.TvPacket profile_;
   private byte flag_other_info_;
   private int token_length_;
   private com.jalnotor.cid.genstruct.TvPacket token_;
   private int creationtime_length_;
   private com.jalnotor.cid.genstruct.TvPacket creationtime_;
   private int other_info_length_;
   private com.jalnotor.cid.genstruct.TvPacket other_info_;

   public final int username_length() { return this.username_length_;}
   public final void username_length(int new_val) {this.username_length_=new_val;is_packed_flag=false;}
   public final com.jalnotor.cid.genstruct.TvPacket username() {return this.username_;}
   public final void username(com.jalnotor.cid.genstruct.TvPacket new_val) {this.username_=new_val;is_packed_flag=false;howbig=-1;}
   public final int profile_length() { return this.profile_length_;}
   public final void profile_length(int new_val) {this.profile_length_=new_val;is_packed_flag=false;}
   public final com.jalnotor.cid.genstruct.TvPacket profile() {return this.profile_;}
   public final void profile(com.jalnotor.cid.genstruct.TvPacket new_val) {this.profile_=new_val;is_packed_flag=false;howbig=-1;}
   public final byte flag_other_info() {return this.flag_other_info_;}
   public final void flag_other_info(byte new_val) {this.flag_other_info_=new_val;is_packed_flag=false;}
   public final int token_length() { return this.token_length_;}
   public final void token_length(int new_val) {this.token_length_=new_val;is_packed_flag=false;}
   public final com.jalnotor.cid.genstruct.TvPacket token() {return this.token_;}
   public final void token(com.jalnotor.cid.genstruct.TvPacket new_val) {this.token_=new_val;is_packed_flag=false;howbig=-1;}
   public final int creationtime_length() { return this.creationtime_length_;}
   public final void creationtime_length(int new_val) {this.creationtime_length_=new_val;is_packed_flag=false;}
   public final com.jalnotor.cid.genstruct.TvPacket creationtime() {return this.creationtime_;}
   public final void creationtime(com.jalnotor.cid.genstruct.TvPacket new_val) {this.creationtime_=new_val;is_packed_flag=false;howbig=-1;}
   public final int other_info_length() { return this.other_info_length_;}
   public final void other_info_length(int new_val) {this.other_info_length_=new_val;is_packed_flag=false;}
   public final com.jalnotor.cid.genstruct.TvPacket other_info() {return this.other_info_;}
   public final void other_info(com.jalnotor.cid.genstruct.TvPacket new_val) {this.other_info_=new_val;is_packed_flag=false;howbig=-1;}

   public TokencacheValues(com.jalnotor.cid.genstruct.TvPacket packet) {
      isValid(read(packet));
   }

   /**
    * Returns false, leaving isValid() false, as soon as a length check or sub-packet fails. A
    * record is only valid once every present element has been read.
    */
   public final boolean read(com.jalnotor.cid.genstruct.TvPacket packet) {
      isValid(false);
      is_packed_flag=false;
      howbig=-1;

      // --- Element TokencacheValues.username_length ---
      // Check size before element.

      // Skip over the leading total length.
      int remaining = packet.togo();
      // Eight bytes must remain: the 4-byte total length, which is skipped rather than checked,
      // and username_length.
      if ( remaining < 8) return false;
      packet.advance( 4);

      // it is a normal read.
      this.username_length_ = packet.byteGetintel32();

      // --- Element TokencacheValues.username --- 
      this.username_ = new com.jalnotor.cid.genstruct.TvPacket(packet, username_length());
      if (!username_.isValid()) return false;
 
      // Check size before element.
     if ( packet.togo() < 4 ) return false;

      // it is a normal read.
      this.profile_length_ = packet.byteGetintel32();

      // --- Element TokencacheValues.profile --- 
      this.profile_ = new com.jalnotor.cid.genstruct.TvPacket(packet, profile_length());
      if (!profile_.isValid()) return false;
 
      // Check size before element.
     if ( packet.togo() < 8 ) return false;

      // it is a normal read.
      this.flag_other_info_ = packet.bitGetintel(1);
      // Skip over reserved bits.
      packet.advanceBits(7);

      // Skip over unknown bytes.
      packet.advance(3);
      // Clears the bit cursor so that the following byte reads start on a byte boundary after the
      // flag bit and the 7 reserved bits.
      packet.resetBits();
 
      // it is a normal read.
      this.token_length_ = packet.byteGetintel32();

      // --- Element TokencacheValues.token --- 
      this.token_ = new com.jalnotor.cid.genstruct.TvPacket(packet, token_length());
      if (!token_.isValid()) return false;
 
      // Check size before element.
     if ( packet.togo() < 4 ) return false;

      // it is a normal read.
      this.creationtime_length_ = packet.byteGetintel32();

      // --- Element TokencacheValues.creationtime --- 
      this.creationtime_ = new com.jalnotor.cid.genstruct.TvPacket(packet, creationtime_length());
      if (!creationtime_.isValid()) return false;

      // --- Element TokencacheValues.other_info --- 
      // My optionality is dependent on flag_other_info.
      if (0 != flag_other_info() ) {
 
      // Check size before element.
        if ( packet.togo() < 4 ) return false;

        // it is a normal read.
        this.other_info_length_ = packet.byteGetintel32();

        // --- Element TokencacheValues.other_info --- 
        this.other_info_ = new com.jalnotor.cid.genstruct.TvPacket(packet, other_info_length());
        if (!other_info_.isValid()) return false;
      }

      isValid(true);
      return isValid();      
   }

   public TokencacheValues() {}

   public final com.jalnotor.cid.genstruct.TvPacket copy() {
      return new com.jalnotor.cid.genstruct.TvPacket(getData());
   }

   public final byte[] getData() {where();return super.getData();}

   /**
    * Lazily serializes into this packet's own buffer. is_packing_flag keeps write(this) from
    * re-entering packing, and is_packed_flag caches the result until a setter clears it.
    */
   public final synchronized com.jalnotor.cid.genstruct.TvPacket where() {
      if (!is_packed_flag) {
         if (!is_packing_flag) {
            is_packing_flag=true;
            alloc(howBig());
            write(this);
            is_packing_flag=false;
            is_packed_flag=true;
         }
      }
      return super.where();
   }

   /**
    * The size is cached in howbig. Setters that replace sub-packets reset it to -1, but the
    * length-only setters do not, because the size depends only on the sub-packets and the flag.
    */
   public final synchronized int howBig() {
      if (howbig>=0) return this.howbig;
      int l=0;
      int z=0;

      // --- Element TokencacheValues.username_length ---
      l+=8;// Total length and an int.(username_length)

      // --- Element TokencacheValues.username ---
      l+=username().howBig();// A scalar.(username)

      // --- Element TokencacheValues.profile_length ---
      l+=4;// An int.(profile_length)

      // --- Element TokencacheValues.profile ---
      l+=profile().howBig();// A scalar.(profile)

      // --- Element TokencacheValues.token_length ---
      // flag_other_info and reserved 'advance 3' here
      l+=8;// An int.(token_length)

      // --- Element TokencacheValues.token ---
      l+=token().howBig();// A scalar.(token)

      // --- Element TokencacheValues.creationtime_length ---
      l+=4;// An int.(creationtime_length)

      // --- Element TokencacheValues.creationtime ---
      l+=creationtime().howBig();// A scalar.(creationtime)

      // --- Element TokencacheValues.other_info ---
      if ( 0 != flag_other_info())
      {
         l+=4;// An int.(other_info_length)
         l+=other_info().howBig();// A scalar.(other_info)
      }
      // z is never incremented, so this branch does not add a byte.
      if ( z>0 ) l++;
      this.howbig=l;
      return l;
   }

   public final synchronized void write(com.jalnotor.cid.genstruct.TvPacket packet) {
      // Once packed, the cached bytes are copied as they are instead of being re-encoded field by
      // field.
      if (is_packed_flag) {
         super.write(packet);
         return;
      }

      // --- Element TokencacheValues.username_length ---
      // Normal write.
      packet.byteSetintel32(howBig());

      // Normal write.
      packet.byteSetintel32(username_length());

      // --- Element TokencacheValues.username ---
      username().write(packet);

      // --- Element TokencacheValues.profile_length ---
      // Normal write.
      packet.byteSetintel32(profile_length());

      // --- Element TokencacheValues.profile ---
      profile().write(packet);

      // --- Element TokencacheValues.flag_other_info ---
      // it is a normal write.
 
      packet.bitSetintel(flag_other_info(), 1);
      // Skip over reserved bits.
      packet.advanceBits(7);

      // --- Element TokencacheValues.token_length ---
      // Normal write.
      // Emit unknown element
      packet.advance(3);
      // This resets this object's bit cursor, not the cursor of the packet being written.
      resetBits();
      packet.byteSetintel32(token_length());

      // --- Element TokencacheValues.token ---
      token().write(packet);

      // --- Element TokencacheValues.creationtime_length ---
      // Normal write.
      packet.byteSetintel32(creationtime_length());

      // --- Element TokencacheValues.creationtime ---
      creationtime().write(packet);

      // --- Element TokencacheValues.other_info ---
      // Normal write.
      if ( 0 != flag_other_info()) {

        // Must have length figured out.
        packet.byteSetintel32(other_info_length());

        other_info().write(packet);
      }
   }
}
