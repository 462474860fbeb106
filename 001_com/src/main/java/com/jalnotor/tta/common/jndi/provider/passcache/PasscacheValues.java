package com.jalnotor.tta.common.jndi.provider.passcache;

import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;

/**
 * Bit layout after the resource:
 *   flag_other_info  : 1 bit
 *   flag_IsDomainPW  : 1 bit
 *   pad              : 6 bits
 *   pad0             : 3 bytes
 */
@SuppressWarnings("unused")
public class PasscacheValues extends TvPacket implements TvGenstructRead, TvGenstructWrite {

    /**
     * Serialized record for a passcache entry, read from and written to a TvPacket. Setters mark
     * the packed image stale; setters that replace a packet or the other-info flag also reset the
     * cached size.
     */
    private int resource_length_; /* this.ResourceLength; */
    private TvPacket resource_; /* this.Resource; (Counted 0: ResourceLength) // unique id for the resource */
    private byte flag_other_info_; /* this.Proplen; */
    private byte flag_IsDomainPW_; /* this.WBQuiet; */
    // 6-bit pad
    // 3-byte pad
    private int user_length_; /* this.UserLength; */
    private TvPacket user_; /* this.UserName; (Counted 0: UserLength) // the passed UserName */
    private int passwd_length_; /* this.PasswdLength; */
    private TvPacket passwd_; /* this.Password; (Counted 0: PasswdLength) // the cached password OR (the username and password) associated with the resource */
    private int passwdsalt_length_; /* this.SaltLength;  // no salt -> set to 0*/
    private TvPacket passwdsalt_; /* this.PasswordSalt; (Counted 0: SaltLength) // the salt used to hash the password */
    private int scope_; /* this.Scope; */
    private int type_; /* this.Type; */
    private int timetolive_; /* this.TimeToLive; */
    private int other_info_length_; /* this.others.Total; */
    private TvPacket other_info_; /* this.others.OtherInfo; (Counted 0: others.Total) */

    private boolean validflag;
    private boolean is_packed_flag;
    private boolean is_packing_flag;
    /**
     * Cached result of howBig(); -1 means it must be recomputed.
     */
    private int howbig = -1;

    final private void isValid(boolean validflag) {
        this.validflag = validflag;
    }

    final public boolean isValid() {
        return validflag;
    }

    final public int resource_length() {
        return this.resource_length_;
    }
    final public void resource_length(int resource_length_) {
        this.resource_length_ = resource_length_;
        this.is_packed_flag = false;
    }
    final public TvPacket resource() {
        return this.resource_;
    }
    final public void resource(TvPacket resource_) {
        this.resource_ = resource_;
        this.is_packed_flag = false;
        howbig = -1;
    }
    final public byte flag_other_info() {
        return this.flag_other_info_;
    }
    final public void flag_other_info(byte flag_other_info_) {
        this.flag_other_info_ = flag_other_info_;
        this.is_packed_flag = false;
        this.howbig = -1;
    }
    final public byte flag_IsDomainPW() {
        return this.flag_IsDomainPW_;
    }
    final public void flag_IsDomainPW(byte flag_IsDomainPW_) {
        this.flag_IsDomainPW_ = flag_IsDomainPW_;
        this.is_packed_flag = false;
    }
    final public int user_length() {
        return this.user_length_;
    }
    final public void user_length(int user_length_) {
        this.user_length_ = user_length_;
        this.is_packed_flag = false;
    }
    final public TvPacket user() {
        return this.user_;
    }
    final public void user(TvPacket user_) {
        this.user_ = user_;
        this.is_packed_flag = false;
        this.howbig = -1;
    }
    final public int passwd_length() {
        return this.passwd_length_;
    }
    final public void passwd_length(int passwd_length_) {
        this.passwd_length_ = passwd_length_;
        this.is_packed_flag = false;
    }
    final public TvPacket passwd() {
        return this.passwd_;
    }
    final public void passwd(TvPacket passwd_) {
        this.passwd_ = passwd_;
        this.is_packed_flag = false;
        this.howbig = -1;
    }
    final public int passwdsalt_length() {
        return this.passwdsalt_length_;
    }
    final public void passwdsalt_length(int passwdsalt_length_) {
        this.passwdsalt_length_ = passwdsalt_length_;
        this.is_packed_flag = false;
    }
    final public TvPacket passwdsalt() {
        return this.passwdsalt_;
    }
    final public void passwdsalt(TvPacket passwdsalt_) {
        this.passwdsalt_ = passwdsalt_;
        this.is_packed_flag = false;
        this.howbig = -1;
    }
    final public int scope() {
        return this.scope_;
    }
    final public void scope(int scope_) {
        this.scope_ = scope_;
        this.is_packed_flag = false;
    }
    final public int type() {
        return this.type_;
    }
    final public void type(int type_) {
        this.type_ = type_;
        this.is_packed_flag = false;
    }
    final public int timetolive() {
        return this.timetolive_;
    }
    final public void timetolive(int timetolive_) {
        this.timetolive_ = timetolive_;
        this.is_packed_flag = false;
    }
    final public int other_info_length() {
        return this.other_info_length_;
    }
    final public void other_info_length(int other_info_length_) {
        this.other_info_length_ = other_info_length_;
        this.is_packed_flag = false;
    }
    final public TvPacket other_info() {
        return this.other_info_;
    }
    final public void other_info(TvPacket other_info_) {
        this.other_info_ = other_info_;
        this.is_packed_flag = false;
        this.howbig = -1;
    }

    public PasscacheValues(TvPacket a) {
        isValid(read(a));
    }

    /**
     * Returns false and leaves the object invalid on any short or malformed input. Each togo check
     * covers the next fixed-size fields before they are read.
     */
    final public boolean read(TvPacket a) {

        isValid(false);

        // reset the structure's state
        this.is_packed_flag = false;
        this.howbig = -1;

        // attempt the read
        if (a.togo() < 12) return false;
        /* fetch a integer and treat it as though it were a character string */
        if (a.byteGetintel32() != 1347633970) return false;
        /* skip the total size field */
        a.advance(4);
        /* Fetch the value */
        this.resource_length_ = a.byteGetintel32();
        this.resource_ = new TvPacket(a, resource_length());
        if (!this.resource_.isValid()) return false;
        if (a.togo() < 8) return false;
        /* dword align, :-) */
        this.flag_other_info_ = a.bitGetintel(1);
        this.flag_IsDomainPW_ = a.bitGetintel(1);
        a.advanceBits(6);
        a.advance(3);
        a.resetBits();
        /* Fetch a integer length count, followed by the value */
        this.user_length_ = a.byteGetintel32();
        this.user_ = new TvPacket(a, user_length());
        if (!this.user_.isValid()) return false;
        if (a.togo() < 4) return false;
        /* Fetch a integer length count, followed by the value */
        this.passwd_length_ = a.byteGetintel32();
        this.passwd_ = new TvPacket(a, passwd_length());
        if (!this.passwd_.isValid()) return false;
        if (a.togo() < 4) return false;
        /* Fetch a integer length count, followed by the value */
        this.passwdsalt_length_ = a.byteGetintel32();
        this.passwdsalt_ = new TvPacket(a, passwdsalt_length());
        if (!this.passwdsalt_.isValid()) return false;
        if (a.togo() < 12) return false;
        /* Fetch scope, type and time to live */
        this.scope_ = a.byteGetintel32();
        this.type_ = a.byteGetintel32();
        this.timetolive_ = a.byteGetintel32();
        // Single-pass loop used so that break skips the optional other_info when its flag is 0.
        for (int n=0; n<1; n++) {
            if (0 == flag_other_info()) break;
            if (a.togo() < 4) return false;
            this.other_info_length_ = a.byteGetintel32();
            this.other_info_ = new TvPacket(a, other_info_length());
            if (!this.other_info_.isValid()) return false;
        }

        validflag = true;
        return isValid();

    }

    public PasscacheValues() {
    }

    final public TvPacket copy() {
        return new TvPacket(getData());
    }

    final public byte[] getData() {
        this.where();
        return super.getData();
    }

    /**
     * Packs the fields into this packet's own buffer on first use after a change. is_packing_flag
     * stops the re-entry when write(this) calls back into where().
     */
    final public synchronized TvPacket where() {
        if (!this.is_packed_flag && !this.is_packing_flag) {
            this.is_packing_flag = true;
            this.alloc(this.howBig());
            this.write(this);
            this.is_packing_flag = false;
            this.is_packed_flag = true;
        }
        return super.where();
    }

    final public synchronized int howBig() {
        int padding = 0;

        // The constants are the fixed parts: 12 for magic, total size and resource length; 8 for
        // the flag word and user length; 4 for each next length; 12 for scope, type and time to
        // live; 4 for the other_info length. E.g. resource 10, user 5, password 8, salt 0, no
        // other info gives 12+10+8+5+4+8+4+0+12 = 63.
        if (this.howbig >= 0) return this.howbig;

        // calculate
        int size = 0;

        /*  use literals for cookies */
        size += 12;
        size += resource().howBig();
        size += 8;
        size += user().howBig();
        size += 4;
        size += passwd().howBig();
        size += 4;
        size += passwdsalt().howBig();
        size += 12;
        for (int n=0; n<1; n++) {
            if (0 == flag_other_info()) break;
            size += 4;
            size += other_info().howBig();
        }

        // possibly pad and round out to nearest byte value
        if (padding > 0) size += 1;

        this.howbig = size;
        return size;

    }

    final public synchronized void write(TvPacket a) {

        // When already packed, the stored bytes are copied out as they are instead of being
        // re-encoded.
        if (this.is_packed_flag) {
            super.write(a);
            return;
        }

        /* use literal values for cookies */
        a.byteSetintel32(1347633970);
        // The total size written is howBig(), the whole record including the magic and this field.
        a.byteSetintel32(this.howBig());
        a.byteSetintel32(resource_length());
        resource().write(a);
        a.bitSetintel(flag_other_info(), 1);
        a.bitSetintel(flag_IsDomainPW(), 1);
        a.advanceBits(6);
        a.advance(3);
        // As in read, the bit state reset here is a's.
        a.resetBits();
        a.byteSetintel32(user_length());
        user().write(a);
        a.byteSetintel32(passwd_length());
        passwd().write(a);
        a.byteSetintel32(passwdsalt_length());
        passwdsalt().write(a);
        a.byteSetintel32(scope());
        a.byteSetintel32(type());
        a.byteSetintel32(timetolive());
        for (int n=0; n<1; n++) {
            if (0 == flag_other_info()) break;
            a.byteSetintel32(other_info_length());
            other_info().write(a);
        }

    }

}
