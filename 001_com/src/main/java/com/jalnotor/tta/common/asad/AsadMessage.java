package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * ASAD message with its param kept as raw bytes: the same layout as BetterAsadMessage (the "ASAD"
 * constant, the size, the header, the command, the actors, param_length bytes of param, then the
 * extended errors and operation properties when their flags are set), without choosing a param
 * class. Callers read the param with the class that its command calls for, for example
 * new AsadLookupParamRequest(msg.param().copy()), and set it with any packet.
 */
public class AsadMessage extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		protocol_version_,
		transactionid_,
		prerequisite_transaction_id_,
		errorcode_,
		locale_,
		actors_length_,
		param_length_,
		extended_error_length_,
		operation_properties_length_;
	private byte
		flag_encrypted_,
		flag_compressed_,
		flag_response_expected_,
		flag_reliable_delivery_,
		flag_prerequisite_must_succeed_,
		flag_extended_error_info_,
		flag_operation_properties_;
	private AsadCommand command_ = new AsadCommand();
	private AsadList actors_ = new AsadList(AsadActor.class);
	private TvPacket param_ = new TvPacket();
	private AsadList extended_errors_ = new AsadList(AsadAttribute.class);
	private AsadList operation_properties_ = new AsadList(AsadObject.class);

	// Field protocol_version
	public final int protocol_version() { return protocol_version_; }
	public final void protocol_version(int value) {
		protocol_version_ = value;
		is_packed_flag = false;
	}

	// Field transactionid
	public final int transactionid() { return transactionid_; }
	public final void transactionid(int value) {
		transactionid_ = value;
		is_packed_flag = false;
	}

	// Field prerequisite_transaction_id
	public final int prerequisite_transaction_id() { return prerequisite_transaction_id_; }
	public final void prerequisite_transaction_id(int value) {
		prerequisite_transaction_id_ = value;
		is_packed_flag = false;
	}

	// Field errorcode
	public final int errorcode() { return errorcode_; }
	public final void errorcode(int value) {
		errorcode_ = value;
		is_packed_flag = false;
	}

	// Field locale
	public final int locale() { return locale_; }
	public final void locale(int value) {
		locale_ = value;
		is_packed_flag = false;
	}

	// Field actors_length
	public final int actors_length() { return actors_length_; }
	public final void actors_length(int value) {
		actors_length_ = value;
		is_packed_flag = false;
	}

	// Field param_length
	public final int param_length() { return param_length_; }
	public final void param_length(int value) {
		param_length_ = value;
		is_packed_flag = false;
	}

	// Field extended_error_length
	public final int extended_error_length() { return extended_error_length_; }
	public final void extended_error_length(int value) {
		extended_error_length_ = value;
		is_packed_flag = false;
	}

	// Field operation_properties_length
	public final int operation_properties_length() { return operation_properties_length_; }
	public final void operation_properties_length(int value) {
		operation_properties_length_ = value;
		is_packed_flag = false;
	}

	// Field flag_encrypted
	public final byte flag_encrypted() { return flag_encrypted_; }
	public final void flag_encrypted(byte value) {
		flag_encrypted_ = value;
		is_packed_flag = false;
	}

	// Field flag_compressed
	public final byte flag_compressed() { return flag_compressed_; }
	public final void flag_compressed(byte value) {
		flag_compressed_ = value;
		is_packed_flag = false;
	}

	// Field flag_response_expected
	public final byte flag_response_expected() { return flag_response_expected_; }
	public final void flag_response_expected(byte value) {
		flag_response_expected_ = value;
		is_packed_flag = false;
	}

	// Field flag_reliable_delivery
	public final byte flag_reliable_delivery() { return flag_reliable_delivery_; }
	public final void flag_reliable_delivery(byte value) {
		flag_reliable_delivery_ = value;
		is_packed_flag = false;
	}

	// Field flag_prerequisite_must_succeed
	public final byte flag_prerequisite_must_succeed() { return flag_prerequisite_must_succeed_; }
	public final void flag_prerequisite_must_succeed(byte value) {
		flag_prerequisite_must_succeed_ = value;
		is_packed_flag = false;
	}

	// Field flag_extended_error_info
	public final byte flag_extended_error_info() { return flag_extended_error_info_; }
	public final void flag_extended_error_info(byte value) {
		flag_extended_error_info_ = value;
		is_packed_flag = false;
	}

	// Field flag_operation_properties
	public final byte flag_operation_properties() { return flag_operation_properties_; }
	public final void flag_operation_properties(byte value) {
		flag_operation_properties_ = value;
		is_packed_flag = false;
	}

	// Field command
	public final AsadCommand command() { return command_; }
	public final void command(AsadCommand value) {
		command_ = value;
		is_packed_flag = false;
	}

	// Field actors
	public final AsadList actors() { return actors_; }
	public final void actors(AsadList value) {
		actors_ = value;
		is_packed_flag = false;
	}

	// Field param
	public final TvPacket param() { return param_; }
	public final void param(TvPacket value) {
		param_ = value;
		is_packed_flag = false;
	}

	// Field extended_errors
	public final AsadList extended_errors() { return extended_errors_; }
	public final void extended_errors(AsadList value) {
		extended_errors_ = value;
		is_packed_flag = false;
	}

	// Field operation_properties
	public final AsadList operation_properties() { return operation_properties_; }
	public final void operation_properties(AsadList value) {
		operation_properties_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadMessage() { }

	// Read constructor
	public AsadMessage(TvPacket p) { isValid(read(p)); }

	// Read method: false for a short, malformed or wrongly marked message
	public final boolean read(TvPacket pk) {
		isValid(false);
		is_packed_flag = false;
		if (pk.togo() < 32) return false;
		if (pk.byteGetintel32() != 1145131841) return false;
		// the size word, which the reader has already used to frame the message
		pk.advance(4);
		protocol_version_ = pk.byteGetintel32();
		flag_encrypted_ = pk.bitGetintel(1);
		flag_compressed_ = pk.bitGetintel(1);
		flag_response_expected_ = pk.bitGetintel(1);
		flag_reliable_delivery_ = pk.bitGetintel(1);
		flag_prerequisite_must_succeed_ = pk.bitGetintel(1);
		flag_extended_error_info_ = pk.bitGetintel(1);
		flag_operation_properties_ = pk.bitGetintel(1);
		pk.advanceBits(1);
		pk.advance(3);
		transactionid_ = pk.byteGetintel32();
		prerequisite_transaction_id_ = pk.byteGetintel32();
		errorcode_ = pk.byteGetintel32();
		locale_ = pk.byteGetintel32();
		command_ = new AsadCommand(pk);
		if (!command_.isValid()) return false;
		if (pk.togo() < 8) return false;
		actors_length_ = pk.byteGetintel32();
		param_length_ = pk.byteGetintel32();
		actors_ = new AsadList(new AsadActor(), pk, actors_length_);
		if (!actors_.isValid()) return false;
		if (param_length_ < 0 || pk.togo() < param_length_) return false;
		param_ = new TvPacket(pk, param_length_);
		if (!param_.isValid()) return false;
		if (flag_extended_error_info_ != 0) {
			if (pk.togo() < 4) return false;
			extended_error_length_ = pk.byteGetintel32();
			extended_errors_ = new AsadList(new AsadAttribute(), pk, extended_error_length_);
			if (!extended_errors_.isValid()) return false;
		}
		if (flag_operation_properties_ != 0) {
			if (pk.togo() < 4) return false;
			operation_properties_length_ = pk.byteGetintel32();
			operation_properties_ = new AsadList(new AsadObject(), pk, operation_properties_length_);
			if (!operation_properties_.isValid()) return false;
		}
		validflag = true;
		return isValid();
	}

	// Data size method: the 32-byte header, the command, the two counts, the actors and the param,
	// then the optional lists with their counts. It is not cached, as the parts may change.
	public final synchronized int howBig() {
		int len = 32 + command_.howBig() + 8 + actors_.howBig() + param_.howBig();
		if (flag_extended_error_info_ != 0) len += 4 + extended_errors_.howBig();
		if (flag_operation_properties_ != 0) len += 4 + operation_properties_.howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket pk) {
		pk.byteSetintel32(1145131841);
		pk.byteSetintel32(howBig());
		pk.byteSetintel32(protocol_version_);
		pk.bitSetintel(flag_encrypted_, 1);
		pk.bitSetintel(flag_compressed_, 1);
		pk.bitSetintel(flag_response_expected_, 1);
		pk.bitSetintel(flag_reliable_delivery_, 1);
		pk.bitSetintel(flag_prerequisite_must_succeed_, 1);
		pk.bitSetintel(flag_extended_error_info_, 1);
		pk.bitSetintel(flag_operation_properties_, 1);
		pk.advanceBits(1);
		pk.advance(3);
		pk.byteSetintel32(transactionid_);
		pk.byteSetintel32(prerequisite_transaction_id_);
		pk.byteSetintel32(errorcode_);
		pk.byteSetintel32(locale_);
		command_.write(pk);
		// The counts are written as set; callers keep them in step with the lists.
		pk.byteSetintel32(actors_length_);
		pk.byteSetintel32(param_length_);
		actors_.write(pk);
		param_.write(pk);
		if (flag_extended_error_info_ != 0) {
			pk.byteSetintel32(extended_error_length_);
			extended_errors_.write(pk);
		}
		if (flag_operation_properties_ != 0) {
			pk.byteSetintel32(operation_properties_length_);
			operation_properties_.write(pk);
		}
	}

	// Name this object type
	public String getName() { return "AsadMessage"; }

	public final void printTo(PacketWriter pt, String[] names) {
		pt.field(32, "Uint32", "protocol_version", Integer.toString(protocol_version_));
		pt.field(32, "Uint32", "transactionid", Integer.toString(transactionid_));
		pt.field(32, "Uint32", "errorcode", AsadValues.stringOfError(errorcode_));
		pt.userfield("AsadCommand", "command", command_);
		pt.field(32, "Uint32", "param_length", Integer.toString(param_length_));
	}

	public void printToStructurally(PacketWriter pt) { printTo(pt, null); }
}
