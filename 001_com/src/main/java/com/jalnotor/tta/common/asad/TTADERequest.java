/*
 * Holds a request of five fields (an error code, a 64-bit session id, a credential type, a
 * username and a credential value) and converts it to and from the byte layout of a TvPacket. read
 * parses a packet: it requires at least 24 bytes and a fixed leading constant, skips the length
 * word, reads the fields in order and records the outcome in isValid(). Setters mark their field
 * as set and drop the packed state. where() then re-encodes lazily by sizing the buffer with
 * howBig() and calling write(this), so getData() and copy() see current values. Per-field CHK
 * flags decide which fields printTo and printToStructurally show.
 */
package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

public class TTADERequest extends TvPacket
  implements WriteablePacketWithFields,
             TvGenstructRead,
             TvGenstructWrite {

  //
  // declaration section.
  //

   private int errorcode_;
   private long session_id_;
   private int credential_type_;
   private AsadName username_;
   private AsadBinary credential_value_;
   /**
    * Each CHK flag records whether its field has been given a value by a setter, a constructor or
    * read. printTo and printToStructurally show only fields whose flag is true.
    */
   private boolean errorcode_CHK;
   private boolean session_id_CHK;
   private boolean credential_type_CHK;
   private boolean username_CHK;
   private boolean credential_value_CHK;
  private boolean  validflag;
  /**
   * True while the inherited buffer holds the encoding of the current field values. Every setter
   * clears it, so the next where() re-encodes.
   */
  private boolean  is_packed_flag;
  /**
   * Set only during the packing step in where(). A nested call to where() while write(this) fills
   * the buffer therefore does not start packing again.
   */
  private boolean  is_packing_flag;
  /**
   * Cached total encoded size, where -1 means not yet computed. Only read and the setters of the
   * two variable-size fields reset it, since the fixed-width fields cannot change the size.
   */
  private int howbig = -1;

  private void    isValid( boolean x) { validflag=x; }

  public final boolean isValid()  { return validflag; }

 // gets and sets

  public final int errorcode() {
    return(errorcode_);
  }

  /**
   * Changing a fixed-width field keeps howbig valid but marks the packed bytes stale.
   */
  public final void errorcode(int x) {
    errorcode_CHK = true;
    is_packed_flag = false;
    errorcode_ = x;
  }

  public final long session_id() {
    return(session_id_);
  }

  public final void session_id(long x) {
    session_id_CHK = true;
    is_packed_flag = false;
    session_id_ = x;
  }

  public final int credential_type() {
    return(credential_type_);
  }

  public final void credential_type(int x) {
    credential_type_CHK = true;
    is_packed_flag = false;
    credential_type_ = x;
  }

  public final AsadName username() {
    return(username_);
  }

  public final void username(AsadName x) {
    username_CHK = true;
    is_packed_flag = false;
    howbig = -1;
    username_ = x;
  }

  public final AsadBinary credential_value() {
    return(credential_value_);
  }

  public final void credential_value(AsadBinary x) {
    credential_value_CHK = true;
    is_packed_flag = false;
    howbig = -1;
    credential_value_ = x;
  }

 // constructors

  public TTADERequest(TvPacket packet) {

   // construct "basic" fields
   username_ = new AsadName();
   credential_value_ = new AsadBinary();

   // initialize all CHK fields
   errorcode_CHK = false;
   session_id_CHK = false;
   credential_type_CHK = false;
   // The two object fields start marked as set because they already hold default objects, while
   // the numeric fields stay unset until assigned. read then resets all flags.
   username_CHK = true;
   credential_value_CHK = true;

   // read in the "basic" fields
   
    isValid( read(packet) );

  }

// zero argument constructor
  public TTADERequest() {
    // construct "basic" fields
    username_ = new AsadName();
    credential_value_ = new AsadBinary();

    // initialize all CHK fields
   errorcode_CHK = false;
   session_id_CHK = false;
   credential_type_CHK = false;
   username_CHK = true;
   credential_value_CHK = true;
  }

  public final boolean
  read(TvPacket packet) {
   // Clears every state flag first. A failed read therefore leaves isValid() false, with only the
   // fields parsed before the failure marked as set.
   isValid(false);
   is_packed_flag = false;
   howbig = -1;

   // reset CHK fields
   errorcode_CHK = false;
   session_id_CHK = false;
   credential_type_CHK = false;
   username_CHK = false;
   credential_value_CHK = false;

    // The 24 bytes cover the fixed part: 4 for the constant, 4 for the length word, 4 for
    // errorcode, 8 for session_id and 4 for credential_type. The nested username and credential
    // value are checked by their own parsers.
    if ( packet.togo() < 24 )
      return(false);

   {
    // Rejects a packet whose first 32-bit word differs from the constant that write emits. The
    // length word after it is skipped and not compared with the actual size.
    if (packet.byteGetintel32() != 1346978132)  // i32 const check       
       return(false);
   }

   //
   // skip the length field that follows the CONST
   //
   packet.advance(4);

   // read
   errorcode_ = packet.byteGetintel32();
   errorcode_CHK = true;

   // read
   session_id_ = packet.byteGetintel64();
   session_id_CHK = true;

   // read
   credential_type_ = packet.byteGetintel32();
   credential_type_CHK = true;

   // read
   username_ = new AsadName(packet);
   username_CHK = true;
   // username_CHK is already true at this point, so an invalid name is still printed even though
   // read returns false.
   if ( !username_.isValid() )
     return(false);

   // read
   credential_value_ = new AsadBinary(packet);
   credential_value_CHK = true;
   if ( !credential_value_.isValid() )
     return(false);

   isValid(true);
   return(isValid());
}

  public final TvPacket
  copy() {
    // getData() forces packing first, so the copy holds the current field values.
    return(
           new TvPacket(this.getData())
           );
  }

  public final byte []
  getData() {
    where();
    return(super.getData());
  }

  public final synchronized TvPacket
  where() {
    // Encodes at most once per change. The buffer is resized to howBig() and filled by
    // write(this), which takes the field-by-field path because is_packed_flag is still false at
    // that point.
    if ( (is_packed_flag==false) && (is_packing_flag==false) ) {
      is_packing_flag = true;
      alloc(this.howBig());
      write(this);
      is_packing_flag = false;
      is_packed_flag = true;
    }
    return(super.where());
  }

  public final synchronized int
  howBig() {
    if ( howbig >= 0 )
     return(howbig);
    int howbig = 0;

    // 24 is the fixed part counted in read. For example, a username of 10 bytes and a credential
    // value of 6 bytes give 24 + 10 + 6 = 40, and write stores that total in the length word.
    howbig += 24;
    howbig += username().howBig() +
              credential_value().howBig();

    this.howbig = howbig;
    return(this.howbig);
  }

  public final synchronized void
  write(TvPacket packet) {
    // When the fields are already packed, the inherited write is used instead of re-encoding them.
    if (is_packed_flag) {
      super.write(packet);
      return;
    }

    //
    // use CONST field defined at top of structure
    //
    packet.byteSetintel32(1346978132);   // i32 const

    // write
    packet.byteSetintel32(howBig());

    // write
    packet.byteSetintel32(errorcode_);

    // write
    packet.byteSetintel64(session_id_);

    // write
    packet.byteSetintel32(credential_type_);

    // write
    username().write(packet);

    // write
    credential_value().write(packet);

  }


  /**
   * Returns true when x is listed, !defret when names is null, and otherwise defret.
   */
  private final boolean
  containsField (String names[], String x, boolean defret) {
    // Every caller passes defret as false. A null list therefore selects all fields, and a given
    // list selects only the fields it names.
    if ( names == null )
     return(defret == false);
    for (int y=0; y < names.length; y++)
     if ( x.equals(names[y]) )
      return(true);
   return(defret);
  }

  public final String
  getName() {
    return("TTADERequest");
  }

  public final void
  printTo(PacketWriter pw) {
    printTo(pw,null);
  }

  public final void
  printTo(PacketWriter pw, String fields[]) {
    // A field prints only when it is both set and selected. errorcode and credential_type are
    // shown as AsadValues names rather than raw numbers.
    if ( ( errorcode_CHK == true ) &&
         (containsField(fields,"errorcode",false)) )
     pw.field(32,"Uint32",
              "errorcode",
              AsadValues.stringOfError(errorcode_));
    if ( ( session_id_CHK == true ) &&
         (containsField(fields,"session_id",false)) )
     pw.field(64,"Uint64",
              "session_id",
              Long.toString(session_id_));
    if ( ( credential_type_CHK == true ) &&
         (containsField(fields,"credential_type",false)) )
     pw.field(32,"Uint32",
              "credential_type",
              AsadValues.stringOfAuthentication(credential_type_));
    if ( ( username_CHK == true ) &&
         (containsField(fields,"username",false)) )
     pw.userfield("AsadName",
                  "username",
                  username_);
    if ( ( credential_value_CHK == true ) &&
         (containsField(fields,"credential_value",false)) )
     pw.userfield("AsadBinary",
                  "credential_value",
                  credential_value_);
  }
    public void printToStructurally(PacketWriter pw)
    {
	// show each field we are going to look at
	pw.field( 32,"CONST","CONST", Long.toString((long) 1346978132));
	// Steps over the 32-bit length word, which is not displayed.
	pw.skip(32);

	// Fields are shown in wire order. The first unset one is printed with zero width and the text
	// <NOT SET>, and nothing after it is shown.
	if (errorcode_CHK) {
	    pw.field(32,"Uint32", "errorcode", AsadValues.stringOfError(errorcode_)); 
	} else {
	    pw.field(0,"Uint32", "errorcode", "<NOT SET>"); 
	    // skip rest of fields, since we cannot compute their offsets
	    return;
	}
	
	if (session_id_CHK) {
	    pw.field(64,"Uint64", "session_id", Long.toString(session_id_)); 
	} else {
	    pw.field(0,"Uint64", "session_id", "<NOT SET>"); 
	    // skip rest of fields, since we cannot compute their offsets
	    return;
	}
	
	if (credential_type_CHK) {
	    pw.field(32,"Uint32", "credential_type", AsadValues.stringOfAuthentication(credential_type_)); 
	} else {
	    pw.field(0,"Uint32", "credential_type", "<NOT SET>"); 
	    // skip rest of fields, since we cannot compute their offsets
	    return;
	}
	
	if (username_CHK) {
	    pw.userfield("AsadName","username",username_); 
	} else {
	    pw.field(0,"AsadName","username","<NOT SET>"); 
	    // skip rest of fields, since we cannot compute their offsets
	    return;
	}
	
	if (credential_value_CHK) {
	    pw.userfield("AsadBinary","credential_value",credential_value_); 
	} else {
	    pw.field(0,"AsadBinary","credential_value","<NOT SET>"); 
	    // skip rest of fields, since we cannot compute their offsets
	    return;
	}

    }



};
