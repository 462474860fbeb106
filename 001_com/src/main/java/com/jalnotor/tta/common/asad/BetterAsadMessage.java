/*
 * Decodes and encodes one message made of a fixed 32-byte header, a command object, a list of
 * actors, one parameter body and two optional trailing lists. The header flags, the command code
 * and the protocol version choose which body is present. read() fills the fields from a TvPacket,
 * marking each with a CHK flag as it goes, and reports the message valid only when every step
 * succeeds; setters mark a field and drop the packed state. where() and getData() lay the message
 * out lazily in the object's own buffer: howBig() computes and caches the size, alloc reserves it
 * and write(this) encodes the fields. The same branch ladder picks the body in read(), howBig(),
 * write() and printToStructurally(), so a change to one must be made in all four.
 */
package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.AliasNotSetException;
import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Each message object holds the decoded value of every wire field plus a CHK flag per field that
 * records whether it has a value. The object also doubles as its own encoded packet through the
 * inherited TvPacket buffer. howBig(), write() and where() are synchronized on the object because
 * they share the cached size and the packed flags.
 */
public class BetterAsadMessage extends TvPacket implements WriteablePacketWithFields
	,TvGenstructRead,TvGenstructWrite
{

	//////////////////////////////////////////////////////////////////////////////
	//fields/////////////////////////////////////////////////////////////////////
	private int protocol_version_;
	/**
	 * Each flag holds a single bit read by bitGetintel(1), so read() only ever stores 0 or 1. The
	 * encrypted, compressed and response-expected flags are tested with == 1, while the
	 * extended-error and operation-properties flags are tested with != 0. A value such as 2 stored
	 * through a setter would therefore add the trailing sections but would not count for the == 1
	 * tests.
	 */
	private byte flag_encrypted_;
	private byte flag_compressed_;
	private byte flag_response_expected_;
	private byte flag_reliable_delivery_;
	private byte flag_prerequisite_must_succeed_;
	private byte flag_extended_error_info_;
	private byte flag_operation_properties_;
	//  nobits(1)
	//  pad()
	private int transactionid_;
	/**
	 * Read and written as a plain 4-byte value; nothing in this class interprets it.
	 */
	private int prerequisite_transaction_id_;
	/**
	 * Besides being printed through AsadValues.stringOfError, the value 18 combined with a zero
	 * param_length selects the failure_params body in every branch ladder.
	 */
	private int errorcode_;
	private int locale_;
	/**
	 * Starts as an empty AsadCommand, so command() is never null on a fresh object and command_CHK
	 * starts true. command().command() is the code that chooses the body once neither the
	 * encrypted/compressed bits nor the failure case apply.
	 */
	private AsadCommand command_ = new AsadCommand();
	/**
	 * Passed as the third argument when read() builds the actor list. write() emits the stored
	 * value unchanged and does not derive it from actors_, so the two are kept in step only by the
	 * caller.
	 */
	private int actors_length_;
	/**
	 * Gives the byte count of the raw bodies (encrypted_params_, failure_params_ and
	 * unknown_param_); the typed bodies are read by their own constructors and do not use it.
	 * Together with error code 18, a value of zero selects the failure body, so it also affects
	 * the layout.
	 */
	private int param_length_;
	/**
	 * The list is created with an element class name so a fresh object has an empty list; read()
	 * replaces it with one parsed from the packet.
	 */
	private AsadList /*of*/ actors_ = new AsadList("com.jalnotor.tta.common.asad.AsadActor");
	/**
	 * Holds param_length raw bytes whenever either the encrypted or the compressed bit is 1,
	 * whatever the command code.
	 */
	private TvPacket encrypted_params_;
	private TvPacket failure_params_;
	private AsadNegotiateParamRequest neg_param_request_;
	private AsadNegotiateParamResponse neg_param_response_;
	private AsadLoginParamRequest login_param_request_;
	private AsadLoginParamResponse login_param_response_;
	private AsadLookupParamRequest lookup_param_request_;
	private AsadLookupParamResponse lookup_param_response_;
	private AsadSearchParamRequest search_param_request_;
	private AsadSearchParamResponse search_param_response_;
	/**
	 * Used only for command 5 requests when protocol_version is 3 or more; earlier versions use
	 * search_param_request_, and responses use AsadSearchParamResponse in both cases.
	 */
	private AsadSearchParamRequest_V2 search_param_request_v2_;
	private AsadCreateParamRequest create_param_request_;
	private AsadCreateParamResponse create_param_response_;
	private AsadDeleteParamRequest delete_param_request_;
	private AsadDeleteParamResponse delete_param_response_;
	private AsadRenameParamRequest rename_param_request_;
	private AsadRenameParamResponse rename_param_response_;
	private AsadModifyParamRequest modify_param_request_;
	private AsadModifyParamResponse modify_param_response_;
	private AsadChangeNotifyParamRequest cnotify_param_request_;
	private AsadChangeNotifyParamResponse cnotify_param_response_;
	private AsadChangeNotifyParamEvent cnotify_param_event_;
	private AsadAuxServerChangeNotifyParamRequest auxcnotify_param_request_;
	private AsadAuxServerChangeNotifyParamResponse auxcnotify_param_response_;
	private AsadAuxServerChangeNotifyParamEvent auxcnotify_param_event_;
	private AsadResourceLoginRequest resourcelogin_param_request_;
	private AsadResourceLoginResponse resourcelogin_param_response_;
	/**
	 * Receives param_length raw bytes for any command code with no branch of its own, for example
	 * 3, any value above 14 or a negative value. read() does not point param_ at it.
	 */
	private TvPacket unknown_param_;
	/**
	 * Present on the wire only when flag_extended_error_info is nonzero; the 4 bytes it occupies
	 * are counted in howBig() only in that case.
	 */
	private int extended_error_length_;
	private AsadList /*of*/ extended_errors_ = new AsadList("com.jalnotor.tta.common.asad.AsadAttribute");
	private int operation_properties_length_;
	private AsadList /*of*/ operation_properties_ = new AsadList("com.jalnotor.tta.common.asad.AsadObject");
	/**
	 * Points at the same object as whichever body read() parsed, for the encrypted, failure and
	 * typed branches. Only read() assigns it; the body setters leave it unchanged.
	 */
	private TvPacket param_; //virtual pointer to given param field

	//////////////////////////////////////////////////////////////////////////////
	//existence flags////////////////////////////////////////////////////////////
	private boolean protocol_version_CHK;
	/**
	 * A CHK flag is true once its field has a value, either parsed by read() or stored by a
	 * setter. read() clears every flag first and sets each one as its field is reached, so after a
	 * failed read the flags show how far parsing got.
	 */
	private boolean flag_encrypted_CHK;
	private boolean flag_compressed_CHK;
	private boolean flag_response_expected_CHK;
	private boolean flag_reliable_delivery_CHK;
	private boolean flag_prerequisite_must_succeed_CHK;
	private boolean flag_extended_error_info_CHK;
	private boolean flag_operation_properties_CHK;
	private boolean transactionid_CHK;
	private boolean prerequisite_transaction_id_CHK;
	private boolean errorcode_CHK;
	private boolean locale_CHK;
	/**
	 * True from the start because command_ is built with an empty object at construction; the same
	 * holds for actors_CHK, extended_errors_CHK and operation_properties_CHK.
	 */
	private boolean command_CHK = true;
	private boolean actors_length_CHK;
	private boolean param_length_CHK;
	private boolean actors_CHK = true;
	private boolean encrypted_params_CHK;
	private boolean failure_params_CHK;
	private boolean neg_param_request_CHK;
	private boolean neg_param_response_CHK;
	private boolean login_param_request_CHK;
	private boolean login_param_response_CHK;
	private boolean lookup_param_request_CHK;
	private boolean lookup_param_response_CHK;
	private boolean search_param_request_CHK;
	private boolean search_param_response_CHK;
	private boolean search_param_request_v2_CHK;
	private boolean create_param_request_CHK;
	private boolean create_param_response_CHK;
	private boolean delete_param_request_CHK;
	private boolean delete_param_response_CHK;
	private boolean rename_param_request_CHK;
	private boolean rename_param_response_CHK;
	private boolean modify_param_request_CHK;
	private boolean modify_param_response_CHK;
	private boolean cnotify_param_request_CHK;
	private boolean cnotify_param_response_CHK;
	private boolean cnotify_param_event_CHK;
	private boolean auxcnotify_param_request_CHK;
	private boolean auxcnotify_param_response_CHK;
	private boolean auxcnotify_param_event_CHK;
	private boolean resourcelogin_param_request_CHK;
	private boolean resourcelogin_param_response_CHK;
	private boolean unknown_param_CHK;
	private boolean extended_error_length_CHK;
	private boolean extended_errors_CHK = true;
	private boolean operation_properties_length_CHK;
	private boolean operation_properties_CHK = true;
	/**
	 * Guards param(): it is true only after read() has parsed a body that sets the alias.
	 */
	private boolean param_CHK;

	//////////////////////////////////////////////////////////////////////////////
	//field getters//////////////////////////////////////////////////////////////
	
	
	public final TvPacket param()
	throws AliasNotSetException
	{
		// Throws on a fresh object, after command 2 or an unknown command code, and when read()
		// failed before reaching the body.
		if (!param_CHK){ throw new AliasNotSetException("BetterAsadMessage.param not set"); }
		return param_;
	}
	/**
	 * The getters return the stored values without consulting the CHK flags, so an unset scalar
	 * reads as 0 and an unset body as null. Object getters return the live object; changing it in
	 * place does not clear is_packed_flag or howbig, so an already packed message keeps its
	 * earlier bytes until a setter or read() runs.
	 */
	public final int protocol_version(){ return protocol_version_; }
	public final byte flag_encrypted(){ return flag_encrypted_; }
	public final byte flag_compressed(){ return flag_compressed_; }
	public final byte flag_response_expected(){ return flag_response_expected_; }
	public final byte flag_reliable_delivery(){ return flag_reliable_delivery_; }
	public final byte flag_prerequisite_must_succeed(){ return flag_prerequisite_must_succeed_; }
	public final byte flag_extended_error_info(){ return flag_extended_error_info_; }
	public final byte flag_operation_properties(){ return flag_operation_properties_; }
	public final int transactionid(){ return transactionid_; }
	public final int prerequisite_transaction_id(){ return prerequisite_transaction_id_; }
	public final int errorcode(){ return errorcode_; }
	public final int locale(){ return locale_; }
	//noinspection NullableProblems
	public final AsadCommand command(){ return command_; }
	public final int actors_length(){ return actors_length_; }
	public final int param_length(){ return param_length_; }
	//noinspection NullableProblems
	public final AsadList /*of*/ actors(){ return actors_; }
	
	public final TvPacket encrypted_params(){ return encrypted_params_; }
	public final TvPacket failure_params(){ return failure_params_; }
	/**
	 * howBig() and write() call the getter of the body their ladder selects and then call a method
	 * on it, so the selected body must be present before getData() or where() is called.
	 */
	public final AsadNegotiateParamRequest neg_param_request(){ return neg_param_request_; }
	public final AsadNegotiateParamResponse neg_param_response(){ return neg_param_response_; }
	public final AsadLoginParamRequest login_param_request(){ return login_param_request_; }
	public final AsadLoginParamResponse login_param_response(){ return login_param_response_; }
	public final AsadLookupParamRequest lookup_param_request(){ return lookup_param_request_; }
	public final AsadLookupParamResponse lookup_param_response(){ return lookup_param_response_; }
	public final AsadSearchParamRequest search_param_request(){ return search_param_request_; }
	public final AsadSearchParamResponse search_param_response(){ return search_param_response_; }
	//noinspection NullableProblems
	public final AsadSearchParamRequest_V2 search_param_request_v2(){ return search_param_request_v2_; }
	public final AsadCreateParamRequest create_param_request(){ return create_param_request_; }
	public final AsadCreateParamResponse create_param_response(){ return create_param_response_; }
	public final AsadDeleteParamRequest delete_param_request(){ return delete_param_request_; }
	public final AsadDeleteParamResponse delete_param_response(){ return delete_param_response_; }
	public final AsadRenameParamRequest rename_param_request(){ return rename_param_request_; }
	public final AsadRenameParamResponse rename_param_response(){ return rename_param_response_; }
	public final AsadModifyParamRequest modify_param_request(){ return modify_param_request_; }
	public final AsadModifyParamResponse modify_param_response(){ return modify_param_response_; }
	public final AsadChangeNotifyParamRequest cnotify_param_request(){ return cnotify_param_request_; }
	public final AsadChangeNotifyParamResponse cnotify_param_response(){ return cnotify_param_response_; }
	public final AsadChangeNotifyParamEvent cnotify_param_event(){ return cnotify_param_event_; }
	public final AsadAuxServerChangeNotifyParamRequest auxcnotify_param_request(){ return auxcnotify_param_request_; }
	//noinspection NullableProblems
	public final AsadAuxServerChangeNotifyParamResponse auxcnotify_param_response(){ return auxcnotify_param_response_; }
	//noinspection NullableProblems
	public final AsadAuxServerChangeNotifyParamEvent auxcnotify_param_event(){ return auxcnotify_param_event_; }
	public final AsadResourceLoginRequest resourcelogin_param_request(){ return resourcelogin_param_request_; }
	public final AsadResourceLoginResponse resourcelogin_param_response(){ return resourcelogin_param_response_; }
	//noinspection NullableProblems
	public final TvPacket unknown_param(){ return unknown_param_; }
	public final int extended_error_length(){ return extended_error_length_; }
	//noinspection NullableProblems
	public final AsadList /*of*/ extended_errors(){ return extended_errors_; }
	public final int operation_properties_length(){ return operation_properties_length_; }
	//noinspection NullableProblems
	public final AsadList /*of*/ operation_properties(){ return operation_properties_; }
	
	
	//////////////////////////////////////////////////////////////////////////////
	//field setters//////////////////////////////////////////////////////////////
	
	public final void protocol_version(int newvalue){
		// Every setter sets the CHK flag and clears is_packed_flag so the next where() re-encodes.
		// This one also drops the cached size because protocol_version decides, for command 5,
		// whether a request body is the version 2 type.
		protocol_version_CHK = true;
		protocol_version_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	/**
	 * Resets howbig because a 1 here makes encrypted_params the body in place of whatever the
	 * command code would select.
	 */
	public final void flag_encrypted(byte newvalue){
		flag_encrypted_CHK = true;
		flag_encrypted_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	/**
	 * Resets howbig for the same reason as flag_encrypted: a 1 switches the body to
	 * encrypted_params.
	 */
	public final void flag_compressed(byte newvalue){
		flag_compressed_CHK = true;
		flag_compressed_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	/**
	 * Resets howbig because this bit chooses between the request and the response body for every
	 * command that has both.
	 */
	public final void flag_response_expected(byte newvalue){
		flag_response_expected_CHK = true;
		flag_response_expected_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	/**
	 * Only the packed flag is cleared: the bit has a fixed position, so the encoded size stays the
	 * same.
	 */
	public final void flag_reliable_delivery(byte newvalue){
		flag_reliable_delivery_CHK = true;
		flag_reliable_delivery_ = newvalue;
		is_packed_flag = false;
	}
	/**
	 * Same as flag_reliable_delivery: a fixed bit that never changes the size.
	 */
	public final void flag_prerequisite_must_succeed(byte newvalue){
		flag_prerequisite_must_succeed_CHK = true;
		flag_prerequisite_must_succeed_ = newvalue;
		is_packed_flag = false;
	}
	/**
	 * Resets howbig because a nonzero value adds the 4-byte length and the extended error list
	 * after the body.
	 */
	public final void flag_extended_error_info(byte newvalue){
		flag_extended_error_info_CHK = true;
		flag_extended_error_info_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	/**
	 * Resets howbig because a nonzero value adds the 4-byte length and the operation property list
	 * at the end.
	 */
	public final void flag_operation_properties(byte newvalue){
		flag_operation_properties_CHK = true;
		flag_operation_properties_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	/**
	 * A fixed 4-byte slot, so the cached size stays valid.
	 */
	public final void transactionid(int newvalue){
		transactionid_CHK = true;
		transactionid_ = newvalue;
		is_packed_flag = false;
	}
	public final void prerequisite_transaction_id(int newvalue){
		prerequisite_transaction_id_CHK = true;
		prerequisite_transaction_id_ = newvalue;
		is_packed_flag = false;
	}
	/**
	 * Resets howbig because error code 18 with a zero param_length switches the body to
	 * failure_params.
	 */
	public final void errorcode(int newvalue){
		errorcode_CHK = true;
		errorcode_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	/**
	 * A fixed 4-byte slot; the size is unchanged.
	 */
	public final void locale(int newvalue){
		locale_CHK = true;
		locale_ = newvalue;
		is_packed_flag = false;
	}
	/**
	 * Replacing an object field changes the encoded size, so the cached howbig is reset as well as
	 * the packed flag. Scalar setters that select the layout reset it too; the other scalar
	 * setters reset only the packed flag.
	 */
	public final void command(AsadCommand newvalue){
		command_CHK = true;
		command_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	/**
	 * Only the 4-byte count slot changes here; the size of the list itself comes from
	 * actors().howBig(), so the cached size stays valid.
	 */
	public final void actors_length(int newvalue){
		actors_length_CHK = true;
		actors_length_ = newvalue;
		is_packed_flag = false;
	}
	/**
	 * Resets howbig because zero, together with error code 18, selects the failure body.
	 */
	public final void param_length(int newvalue){
		param_length_CHK = true;
		param_length_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	/**
	 * Replacing the list changes how many bytes it encodes to, so the cached size is dropped.
	 */
	public final void actors(AsadList /*of*/ newvalue){
		actors_CHK = true;
		actors_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	
	/**
	 * The body setters store an object but do not change the flags, command code or param_. An
	 * object stored for a branch that the current flags do not select is neither sized nor
	 * written.
	 */
	public final void encrypted_params(TvPacket newvalue){
		encrypted_params_CHK = true;
		encrypted_params_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void failure_params(TvPacket newvalue){
		failure_params_CHK = true;
		failure_params_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	/**
	 * Sets only this body's CHK flag; flags set earlier for other bodies stay set, so printTo()
	 * may list more than one body after several setters have run.
	 */
	public final void neg_param_request(AsadNegotiateParamRequest newvalue){
		neg_param_request_CHK = true;
		neg_param_request_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void neg_param_response(AsadNegotiateParamResponse newvalue){
		neg_param_response_CHK = true;
		neg_param_response_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void login_param_request(AsadLoginParamRequest newvalue){
		login_param_request_CHK = true;
		login_param_request_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void login_param_response(AsadLoginParamResponse newvalue){
		login_param_response_CHK = true;
		login_param_response_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void lookup_param_request(AsadLookupParamRequest newvalue){
		lookup_param_request_CHK = true;
		lookup_param_request_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void lookup_param_response(AsadLookupParamResponse newvalue){
		lookup_param_response_CHK = true;
		lookup_param_response_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void search_param_request(AsadSearchParamRequest newvalue){
		search_param_request_CHK = true;
		search_param_request_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void search_param_response(AsadSearchParamResponse newvalue){
		search_param_response_CHK = true;
		search_param_response_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	@SuppressWarnings({"NullableProblems"})
	public final void search_param_request_v2(AsadSearchParamRequest_V2 newvalue){
		search_param_request_v2_CHK = true;
		search_param_request_v2_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void create_param_request(AsadCreateParamRequest newvalue){
		create_param_request_CHK = true;
		create_param_request_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void create_param_response(AsadCreateParamResponse newvalue){
		create_param_response_CHK = true;
		create_param_response_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void delete_param_request(AsadDeleteParamRequest newvalue){
		delete_param_request_CHK = true;
		delete_param_request_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void delete_param_response(AsadDeleteParamResponse newvalue){
		delete_param_response_CHK = true;
		delete_param_response_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void rename_param_request(AsadRenameParamRequest newvalue){
		rename_param_request_CHK = true;
		rename_param_request_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void rename_param_response(AsadRenameParamResponse newvalue){
		rename_param_response_CHK = true;
		rename_param_response_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void modify_param_request(AsadModifyParamRequest newvalue){
		modify_param_request_CHK = true;
		modify_param_request_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void modify_param_response(AsadModifyParamResponse newvalue){
		modify_param_response_CHK = true;
		modify_param_response_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void cnotify_param_request(AsadChangeNotifyParamRequest newvalue){
		cnotify_param_request_CHK = true;
		cnotify_param_request_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void cnotify_param_response(AsadChangeNotifyParamResponse newvalue){
		cnotify_param_response_CHK = true;
		cnotify_param_response_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void cnotify_param_event(AsadChangeNotifyParamEvent newvalue){
		cnotify_param_event_CHK = true;
		cnotify_param_event_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void auxcnotify_param_request(AsadAuxServerChangeNotifyParamRequest newvalue){
		auxcnotify_param_request_CHK = true;
		auxcnotify_param_request_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void auxcnotify_param_response(AsadAuxServerChangeNotifyParamResponse newvalue){
		auxcnotify_param_response_CHK = true;
		auxcnotify_param_response_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void auxcnotify_param_event(AsadAuxServerChangeNotifyParamEvent newvalue){
		auxcnotify_param_event_CHK = true;
		auxcnotify_param_event_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void resourcelogin_param_request(AsadResourceLoginRequest newvalue){
		resourcelogin_param_request_CHK = true;
		resourcelogin_param_request_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	public final void resourcelogin_param_response(AsadResourceLoginResponse newvalue){
		resourcelogin_param_response_CHK = true;
		resourcelogin_param_response_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	@SuppressWarnings({"NullableProblems"})
	public final void unknown_param(TvPacket newvalue){
		// Used by howBig() and write() only when the command code matches no branch and neither
		// the encrypted/compressed nor the failure case applies.
		unknown_param_CHK = true;
		unknown_param_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	/**
	 * A fixed 4-byte slot; the list size comes from extended_errors().howBig().
	 */
	public final void extended_error_length(int newvalue){
		extended_error_length_CHK = true;
		extended_error_length_ = newvalue;
		is_packed_flag = false;
	}
	@SuppressWarnings({"NullableProblems"})
	public final void extended_errors(AsadList /*of*/ newvalue){
		extended_errors_CHK = true;
		extended_errors_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}
	/**
	 * A fixed 4-byte slot; the list size comes from operation_properties().howBig().
	 */
	public final void operation_properties_length(int newvalue){
		operation_properties_length_CHK = true;
		operation_properties_length_ = newvalue;
		is_packed_flag = false;
	}
	@SuppressWarnings({"NullableProblems"})
	public final void operation_properties(AsadList /*of*/ newvalue){
		operation_properties_CHK = true;
		operation_properties_ = newvalue;
		is_packed_flag = false;
		howbig = -1;
	}

	//////////////////////////////////////////////////////////////////////////////
	//validity///////////////////////////////////////////////////////////////////
	private boolean validflag;
	/**
	 * Only read() sets validity, so a default-constructed object built up through setters still
	 * reports false from isValid().
	 */
	private void isValid(final boolean newvalue){ validflag = newvalue; }
	public final boolean isValid(){ return validflag; }

	//////////////////////////////////////////////////////////////////////////////
	//cache flags////////////////////////////////////////////////////////////////
	private boolean is_packed_flag;
	/**
	 * is_packed_flag, declared just above, becomes true when where() has finished encoding, and
	 * every setter and read() clear it. While it is true, write() copies the buffer instead of
	 * encoding the fields again.
	 */
	private boolean is_packing_flag; //guards against re-entering the packing in where()

	//////////////////////////////////////////////////////////////////////////////
	//constructors///////////////////////////////////////////////////////////////
	public BetterAsadMessage(final TvPacket pk){ isValid(read(pk)); }
	/**
	 * Parses the message from the current position of pk and returns whether it succeeded; the
	 * same result is stored for isValid(). It returns false at the first check that fails, leaving
	 * the fields read so far with their CHK flags set and the rest cleared, and pk positioned
	 * wherever parsing stopped. Body objects from an earlier read() on the same object stay
	 * reachable through their getters but keep a false CHK flag.
	 */
	public final boolean read(final TvPacket pk){
	
		//set CHK flags to false
		isValid(false);
		// After a read the buffer must be re-encoded from the parsed fields, so both the packed
		// state and the cached size are dropped.
		is_packed_flag = false;
		howbig = -1;

		// All flags are cleared first so that they describe only this read, not one made earlier
		// on the same object.
		protocol_version_CHK = false;
		flag_encrypted_CHK = false;
		flag_compressed_CHK = false;
		flag_response_expected_CHK = false;
		flag_reliable_delivery_CHK = false;
		flag_prerequisite_must_succeed_CHK = false;
		flag_extended_error_info_CHK = false;
		flag_operation_properties_CHK = false;
		transactionid_CHK = false;
		prerequisite_transaction_id_CHK = false;
		errorcode_CHK = false;
		locale_CHK = false;
		command_CHK = false;
		actors_length_CHK = false;
		param_length_CHK = false;
		actors_CHK = false;
		encrypted_params_CHK = false;
		failure_params_CHK = false;
		neg_param_request_CHK = false;
		neg_param_response_CHK = false;
		login_param_request_CHK = false;
		login_param_response_CHK = false;
		lookup_param_request_CHK = false;
		lookup_param_response_CHK = false;
		search_param_request_CHK = false;
		search_param_response_CHK = false;
		search_param_request_v2_CHK = false;
		create_param_request_CHK = false;
		create_param_response_CHK = false;
		delete_param_request_CHK = false;
		delete_param_response_CHK = false;
		rename_param_request_CHK = false;
		rename_param_response_CHK = false;
		modify_param_request_CHK = false;
		modify_param_response_CHK = false;
		cnotify_param_request_CHK = false;
		cnotify_param_response_CHK = false;
		cnotify_param_event_CHK = false;
		auxcnotify_param_request_CHK = false;
		auxcnotify_param_response_CHK = false;
		auxcnotify_param_event_CHK = false;
		resourcelogin_param_request_CHK = false;
		resourcelogin_param_response_CHK = false;
		unknown_param_CHK = false;
		extended_error_length_CHK = false;
		extended_errors_CHK = false;
		operation_properties_length_CHK = false;
		operation_properties_CHK = false;
		param_CHK = false;
		
		/*begin*/

		//ensure minimum bytes
		if (pk.togo() < 32){ return false; }
		
		/*struct code begins*/

		//CONST
		if (pk.byteGetintel32() != 1145131841){ return(false); }
		// The four bytes after the constant hold the size that write() stores there; read() keeps
		// no field for it.
		pk.advance(4);
		//END-CONST

		//protocol_version
		protocol_version_ = pk.byteGetintel32();
		// The 32-byte check above covers the whole fixed header, so none of the header reads up to
		// the command checks for remaining bytes.
		protocol_version_CHK = true;
		//END-protocol_version

		//flag_encrypted
		flag_encrypted_ = pk.bitGetintel(1);
		// Seven one-bit flags come in this order; the spare bit and the 3 pad bytes that follow
		// complete one 4-byte word, so 8 bits plus 24 bits equal 32.
		flag_encrypted_CHK = true;
		//END-flag_encrypted

		//flag_compressed
		flag_compressed_ = pk.bitGetintel(1);
		flag_compressed_CHK = true;
		//END-flag_compressed

		//flag_response_expected
		flag_response_expected_ = pk.bitGetintel(1);
		flag_response_expected_CHK = true;
		//END-flag_response_expected

		//flag_reliable_delivery
		flag_reliable_delivery_ = pk.bitGetintel(1);
		flag_reliable_delivery_CHK = true;
		//END-flag_reliable_delivery

		//flag_prerequisite_must_succeed
		flag_prerequisite_must_succeed_ = pk.bitGetintel(1);
		flag_prerequisite_must_succeed_CHK = true;
		//END-flag_prerequisite_must_succeed

		//flag_extended_error_info
		flag_extended_error_info_ = pk.bitGetintel(1);
		flag_extended_error_info_CHK = true;
		//END-flag_extended_error_info

		//flag_operation_properties
		flag_operation_properties_ = pk.bitGetintel(1);
		flag_operation_properties_CHK = true;
		//END-flag_operation_properties

		//nobits
		pk.advanceBits(1);

		//pad
		pk.advance(3);

		//transactionid
		transactionid_ = pk.byteGetintel32();
		transactionid_CHK = true;
		//END-transactionid

		//prerequisite_transaction_id
		prerequisite_transaction_id_ = pk.byteGetintel32();
		prerequisite_transaction_id_CHK = true;
		//END-prerequisite_transaction_id

		//errorcode
		errorcode_ = pk.byteGetintel32();
		errorcode_CHK = true;
		//END-errorcode

		//locale
		locale_ = pk.byteGetintel32();
		locale_CHK = true;
		//END-locale

		//command
		command_ = new AsadCommand(pk);
		// The CHK flag is set before the validity test so that a command that fails to parse still
		// shows up, marked as set, when the message is printed.
		command_CHK = true;
		if (!command_.isValid()){ return false; }
		//END-command

		if (pk.togo() < 8){ return false; }

		//actors_length
		actors_length_ = pk.byteGetintel32();
		// The 8-byte check just above covers this count and param_length, matching the fixed 8
		// that howBig() adds after the command.
		actors_length_CHK = true;
		//END-actors_length

		//param_length
		param_length_ = pk.byteGetintel32();
		param_length_CHK = true;
		//END-param_length

		//actors
		actors_ = new AsadList(new AsadActor(),pk,actors_length());
		// The actor list is parsed with actors_length as its third argument; if the list reports
		// itself invalid, the whole message is invalid.
		actors_CHK = true;
		if (!actors_.isValid()){ return false; }
		//END-actors

		//case encrypted_params
		if ( (flag_encrypted() == 1) || (flag_compressed() == 1) ){
			//encrypted_params
			encrypted_params_ = new TvPacket(pk, param_length());
			// This test comes first, so either bit overrides the command code. For example,
			// compressed 1 with command 4 reads param_length raw bytes and never builds a lookup
			// body.
			param_ = encrypted_params_;
			encrypted_params_CHK = true;
			param_CHK = true;
			if (!encrypted_params_.isValid()){ return false; }
			//END-encrypted_params
		}

		//case failure_params
		else if ( (param_length() == 0) && (errorcode() == 18) ){
			//failure_params
			failure_params_ = new TvPacket(pk, param_length());
			// Reached only when both the encrypted and compressed bits are 0; with param_length at
			// 0, the body is an empty TvPacket.
			param_ = failure_params_;
			failure_params_CHK = true;
			param_CHK = true;
			if (!failure_params_.isValid()){ return false; }
			//END-failure_params
		}

		//case neg_param_request
		else if ( (command().command() == 0) ){

			//case neg_param_request
			if ( (flag_response_expected() == 1) ){
				//neg_param_request
				neg_param_request_ = new AsadNegotiateParamRequest(pk);
				// flag_response_expected chooses the variant: for command 0 a value of 1 builds a
				// negotiate request and any other value builds a negotiate response. Each two-way
				// command below follows the same rule.
				param_ = neg_param_request_;
				neg_param_request_CHK = true;
				param_CHK = true;
				if (!neg_param_request_.isValid()){ return false; }
				//END-neg_param_request
			}

			//case neg_param_response
			else {
				//neg_param_response
				neg_param_response_ = new AsadNegotiateParamResponse(pk);
				param_ = neg_param_response_;
				neg_param_response_CHK = true;
				param_CHK = true;
				if (!neg_param_response_.isValid()){ return false; }
				//END-neg_param_response
			}

		}

		//case login_param_request
		else if ( (command().command() == 1) ){

			//case login_param_request
			if ( (flag_response_expected() == 1) ){
				//login_param_request
				login_param_request_ = new AsadLoginParamRequest(pk);
				param_ = login_param_request_;
				login_param_request_CHK = true;
				param_CHK = true;
				if (!login_param_request_.isValid()){ return false; }
				//END-login_param_request
			}

			//case login_param_response
			else {
				//login_param_response
				login_param_response_ = new AsadLoginParamResponse(pk);
				param_ = login_param_response_;
				login_param_response_CHK = true;
				param_CHK = true;
				if (!login_param_response_.isValid()){ return false; }
				//END-login_param_response
			}

		}

		//command 2 carries no param
		else if ( (command().command() == 2) ){
		}

		//case lookup_param_request
		else if ( (command().command() == 4) ){

			//case lookup_param_request
			if ( (flag_response_expected() == 1) ){
				//lookup_param_request
				lookup_param_request_ = new AsadLookupParamRequest(pk);
				// Command 2, just above, reads no body and leaves param_CHK false; command 3 has
				// no branch and falls through to unknown_param.
				param_ = lookup_param_request_;
				lookup_param_request_CHK = true;
				param_CHK = true;
				if (!lookup_param_request_.isValid()){ return false; }
				//END-lookup_param_request
			}

			//case lookup_param_response
			else {
				//lookup_param_response
				lookup_param_response_ = new AsadLookupParamResponse(pk);
				param_ = lookup_param_response_;
				lookup_param_response_CHK = true;
				param_CHK = true;
				if (!lookup_param_response_.isValid()){ return false; }
				//END-lookup_param_response
			}

		}

		//case search_param_request
		else if ( (command().command() == 5) && (protocol_version() < 3) ){

			//case search_param_request
			if ( (flag_response_expected() == 1) ){
				//search_param_request
				search_param_request_ = new AsadSearchParamRequest(pk);
				// Command 5 is split by protocol version: version 2 builds AsadSearchParamRequest
				// here, while version 3 or later reaches the next branch and builds
				// AsadSearchParamRequest_V2.
				param_ = search_param_request_;
				search_param_request_CHK = true;
				param_CHK = true;
				if (!search_param_request_.isValid()){ return false; }
				//END-search_param_request
			}

			//case search_param_response
			else {
				//search_param_response
				search_param_response_ = new AsadSearchParamResponse(pk);
				param_ = search_param_response_;
				search_param_response_CHK = true;
				param_CHK = true;
				if (!search_param_response_.isValid()){ return false; }
				//END-search_param_response
			}

		}

		//case search_param_request
		else if ( (command().command() == 5) && (protocol_version() >= 3) ){

			//case search_param_request_v2
			if ( (flag_response_expected() == 1) ){
				//search_param_request_v2
				search_param_request_v2_ = new AsadSearchParamRequest_V2(pk);
				param_ = search_param_request_v2_;
				search_param_request_v2_CHK = true;
				param_CHK = true;
				if (!search_param_request_v2_.isValid()){ return false; }
				//END-search_param_request_v2
			}

			//case search_param_response
			else {
				//search_param_response
				search_param_response_ = new AsadSearchParamResponse(pk);
				// Search responses use the same type as in the version 2 branch; only the request
				// differs between protocol versions.
				param_ = search_param_response_;
				search_param_response_CHK = true;
				param_CHK = true;
				if (!search_param_response_.isValid()){ return false; }
				//END-search_param_response
			}

		}

		//case create_param_request
		else if ( (command().command() == 6) ){

			//case create_param_request
			if ( (flag_response_expected() == 1) ){
				//create_param_request
				create_param_request_ = new AsadCreateParamRequest(pk);
				param_ = create_param_request_;
				create_param_request_CHK = true;
				param_CHK = true;
				if (!create_param_request_.isValid()){ return false; }
				//END-create_param_request
			}

			//case create_param_response
			else {
				//create_param_response
				create_param_response_ = new AsadCreateParamResponse(pk);
				param_ = create_param_response_;
				create_param_response_CHK = true;
				param_CHK = true;
				if (!create_param_response_.isValid()){ return false; }
				//END-create_param_response
			}

		}

		//case delete_param_request
		else if ( (command().command() == 7) ){

			//case delete_param_request
			if ( (flag_response_expected() == 1) ){
				//delete_param_request
				delete_param_request_ = new AsadDeleteParamRequest(pk);
				param_ = delete_param_request_;
				delete_param_request_CHK = true;
				param_CHK = true;
				if (!delete_param_request_.isValid()){ return false; }
				//END-delete_param_request
			}

			//case delete_param_response
			else {
				//delete_param_response
				delete_param_response_ = new AsadDeleteParamResponse(pk);
				param_ = delete_param_response_;
				delete_param_response_CHK = true;
				param_CHK = true;
				if (!delete_param_response_.isValid()){ return false; }
				//END-delete_param_response
			}

		}

		//case rename_param_request
		else if ( (command().command() == 8) ){

			//case rename_param_request
			if ( (flag_response_expected() == 1) ){
				//rename_param_request
				rename_param_request_ = new AsadRenameParamRequest(pk);
				param_ = rename_param_request_;
				rename_param_request_CHK = true;
				param_CHK = true;
				if (!rename_param_request_.isValid()){ return false; }
				//END-rename_param_request
			}

			//case rename_param_response
			else {
				//rename_param_response
				rename_param_response_ = new AsadRenameParamResponse(pk);
				param_ = rename_param_response_;
				rename_param_response_CHK = true;
				param_CHK = true;
				if (!rename_param_response_.isValid()){ return false; }
				//END-rename_param_response
			}

		}

		//case modify_param_request
		else if ( (command().command() == 9) ){

			//case modify_param_request
			if ( (flag_response_expected() == 1) ){
				//modify_param_request
				modify_param_request_ = new AsadModifyParamRequest(pk);
				param_ = modify_param_request_;
				modify_param_request_CHK = true;
				param_CHK = true;
				if (!modify_param_request_.isValid()){ return false; }
				//END-modify_param_request
			}

			//case modify_param_response
			else {
				//modify_param_response
				modify_param_response_ = new AsadModifyParamResponse(pk);
				param_ = modify_param_response_;
				modify_param_response_CHK = true;
				param_CHK = true;
				if (!modify_param_response_.isValid()){ return false; }
				//END-modify_param_response
			}

		}

		//case cnotify_param_request
		else if ( (command().command() == 10) ){

			//case cnotify_param_request
			if ( (flag_response_expected() == 1) ){
				//cnotify_param_request
				cnotify_param_request_ = new AsadChangeNotifyParamRequest(pk);
				param_ = cnotify_param_request_;
				cnotify_param_request_CHK = true;
				param_CHK = true;
				if (!cnotify_param_request_.isValid()){ return false; }
				//END-cnotify_param_request
			}

			//case cnotify_param_response
			else {
				//cnotify_param_response
				cnotify_param_response_ = new AsadChangeNotifyParamResponse(pk);
				param_ = cnotify_param_response_;
				cnotify_param_response_CHK = true;
				param_CHK = true;
				if (!cnotify_param_response_.isValid()){ return false; }
				//END-cnotify_param_response
			}

		}

		//case cnotify_param_event
		else if ( (command().command() == 11) ){
			//cnotify_param_event
			cnotify_param_event_ = new AsadChangeNotifyParamEvent(pk);
			// Commands 11 and 13 have a single event body, parsed whatever flag_response_expected
			// holds.
			param_ = cnotify_param_event_;
			cnotify_param_event_CHK = true;
			param_CHK = true;
			if (!cnotify_param_event_.isValid()){ return false; }
			//END-cnotify_param_event
		}

		//case auxcnotify_param_request
		else if ( (command().command() == 12) ){

			//case auxcnotify_param_request
			if ( (flag_response_expected() == 1) ){
				//auxcnotify_param_request
				auxcnotify_param_request_ = new AsadAuxServerChangeNotifyParamRequest(pk);
				param_ = auxcnotify_param_request_;
				auxcnotify_param_request_CHK = true;
				param_CHK = true;
				if (!auxcnotify_param_request_.isValid()){ return false; }
				//END-auxcnotify_param_request
			}

			//case auxcnotify_param_response
			else {
				//auxcnotify_param_response
				auxcnotify_param_response_ = new AsadAuxServerChangeNotifyParamResponse(pk);
				param_ = auxcnotify_param_response_;
				auxcnotify_param_response_CHK = true;
				param_CHK = true;
				if (!auxcnotify_param_response_.isValid()){ return false; }
				//END-auxcnotify_param_response
			}

		}

		//case auxcnotify_param_event
		else if ( (command().command() == 13) ){
			//auxcnotify_param_event
			auxcnotify_param_event_ = new AsadAuxServerChangeNotifyParamEvent(pk);
			param_ = auxcnotify_param_event_;
			auxcnotify_param_event_CHK = true;
			param_CHK = true;
			if (!auxcnotify_param_event_.isValid()){ return false; }
			//END-auxcnotify_param_event
		}

		//case resourcelogin_param_request
		else if ( (command().command() == 14) ){

			//case resourcelogin_param_request
			if ( (flag_response_expected() == 1) ){
				//resourcelogin_param_request
				resourcelogin_param_request_ = new AsadResourceLoginRequest(pk);
				param_ = resourcelogin_param_request_;
				resourcelogin_param_request_CHK = true;
				param_CHK = true;
				if (!resourcelogin_param_request_.isValid()){ return false; }
				//END-resourcelogin_param_request
			}

			//case resourcelogin_param_response
			else {
				//resourcelogin_param_response
				resourcelogin_param_response_ = new AsadResourceLoginResponse(pk);
				param_ = resourcelogin_param_response_;
				resourcelogin_param_response_CHK = true;
				param_CHK = true;
				if (!resourcelogin_param_response_.isValid()){ return false; }
				//END-resourcelogin_param_response
			}

		}

		//end case unknown_param
		else {
			//unknown_param
			unknown_param_ = new TvPacket(pk, param_length());
			unknown_param_CHK = true;
			if (!unknown_param_.isValid()){ return false; }
			//END-unknown_param
		}

		//endcase

		if ( 0 != flag_extended_error_info()){
			// The trailing sections follow the body in a fixed order, extended errors and then
			// operation properties, and each begins with a 4-byte length that must be present.
			if (pk.togo() < 4){ return false; }

			//extended_error_length
			extended_error_length_ = pk.byteGetintel32();
			extended_error_length_CHK = true;
			//END-extended_error_length

			//extended_errors
			extended_errors_ = new AsadList(new AsadAttribute(),pk,extended_error_length());
			// The list is parsed using extended_error_length as its third argument; an invalid
			// list makes the message invalid.
			extended_errors_CHK = true;
			if (!extended_errors_.isValid()){ return false; }
			//END-extended_errors
		}

		// Tested independently of the extended error section, so a message may carry either
		// trailing section, both or neither.
		if ( 0 != flag_operation_properties()){
			if (pk.togo() < 4){ return false; }

			//operation_properties_length
			operation_properties_length_ = pk.byteGetintel32();
			operation_properties_length_CHK = true;
			//END-operation_properties_length

			//operation_properties
			operation_properties_ = new AsadList(new AsadObject(),pk,operation_properties_length());
			operation_properties_CHK = true;
			if (!operation_properties_.isValid()){ return false; }
			//END-operation_properties
		}


		/*end*/
		isValid(true);
		// Reached only when every present section parsed; validity is set here and nowhere
		// earlier.
		return isValid();
	}
	/**
	 * Leaves all scalars at 0, bodies null and validity false, with the command and the lists as
	 * empty objects; the caller sets fields before calling getData().
	 */
	public BetterAsadMessage(){}

	/**
	 * Forces encoding through getData() and wraps the bytes in a plain TvPacket, so the result has
	 * none of this class's fields or packed state.
	 */
	@SuppressWarnings({"CloneDoesntCallSuperClone", "NullableProblems"})
	public final TvPacket copy(){ return new TvPacket( getData() ); }


	// ////////////////////////////////////////////////////////////////////////////
	// interface processing //////////////////////////////////////////////////////
	@SuppressWarnings({"ConstantConditions"})
	public final byte[] getData(){ where(); return super.getData(); }
	/**
	 * getData() calls where() first so the inherited buffer holds the current fields. where()
	 * packs only when not already packed: it sizes the message, allocates that many bytes and runs
	 * write(this), which encodes field by field because is_packed_flag is still false. Only after
	 * that does it mark the object packed, so later write(pk) calls copy the buffer.
	 * is_packing_flag is set before alloc, so a nested where() during packing returns
	 * super.where() without starting a second pass.
	 */
	@SuppressWarnings({"StatementWithEmptyBody"})
	public final synchronized TvPacket where(){
		if ( !is_packed_flag && !is_packing_flag ){
			is_packing_flag = true;
			alloc( howBig() );
			write(this);
			is_packing_flag = false;
			is_packed_flag = true;
		}
		return super.where();
	}
	/**
	 * -1 means not yet computed. The object setters, the layout-selecting scalar setters and
	 * read() reset it.
	 */
	private int howbig = -1;
	
	//how big
	@SuppressWarnings({"UnnecessaryFullyQualifiedName"})
	public final synchronized int howBig(){
	
		//look for cached value
		if (howbig >= 0){ return howbig; }
		// Returns the cached size when it is 0 or more; -1 forces a recount. For example, with the
		// extended error flag on, a command of 8 bytes, actors of 20 bytes, a login request of 40
		// bytes and an error list of 12 bytes, the total is 32 + 8 + 8 + 20 + 40 + 4 + 12 = 124.
		int ret, pad=0; ret = 0;
		
		// The fixed header is 32 bytes, as laid down by write(): constant 4, size 4, protocol
		// version 4, the flag word with its pad 4, then transaction id, prerequisite id, error
		// code and locale at 4 each.
		ret += 32;
		ret += command().howBig();
		// 8 bytes for the actors_length and param_length words that write() puts after the
		// command.
		ret += 8;
		ret += actors().howBig();

		// This ladder must choose the same body as read() and write(), or the allocated buffer
		// would not match what write() emits.
		if ( (flag_encrypted() == 1) || (flag_compressed() == 1) ){
			ret += encrypted_params().howBig();
		}

		else if ( (param_length() == 0) && (errorcode() == 18) ){
			ret += failure_params().howBig();
		}

		else if ( (command().command() == 0) ){

			if ( (flag_response_expected() == 1) ){
				ret += neg_param_request().howBig();
			}

			else {
				ret += neg_param_response().howBig();
			}

		}

		else if ( (command().command() == 1) ){

			if ( (flag_response_expected() == 1) ){
				ret += login_param_request().howBig();
			}

			else {
				ret += login_param_response().howBig();
			}

		}

		else if ( (command().command() == 2) ){
		}

		else if ( (command().command() == 4) ){

			if ( (flag_response_expected() == 1) ){
				ret += lookup_param_request().howBig();
			}

			else {
				ret += lookup_param_response().howBig();
			}

		}

		else if ( (command().command() == 5) && (protocol_version() < 3) ){

			if ( (flag_response_expected() == 1) ){
				ret += search_param_request().howBig();
			}

			else {
				ret += search_param_response().howBig();
			}

		}

		else if ( (command().command() == 5) && (protocol_version() >= 3) ){

			if ( (flag_response_expected() == 1) ){
				ret += search_param_request_v2().howBig();
			}

			else {
				ret += search_param_response().howBig();
			}

		}

		else if ( (command().command() == 6) ){

			if ( (flag_response_expected() == 1) ){
				ret += create_param_request().howBig();
			}

			else {
				ret += create_param_response().howBig();
			}

		}

		else if ( (command().command() == 7) ){

			if ( (flag_response_expected() == 1) ){
				ret += delete_param_request().howBig();
			}

			else {
				ret += delete_param_response().howBig();
			}

		}

		else if ( (command().command() == 8) ){

			if ( (flag_response_expected() == 1) ){
				ret += rename_param_request().howBig();
			}

			else {
				ret += rename_param_response().howBig();
			}

		}

		else if ( (command().command() == 9) ){

			if ( (flag_response_expected() == 1) ){
				ret += modify_param_request().howBig();
			}

			else {
				ret += modify_param_response().howBig();
			}

		}

		else if ( (command().command() == 10) ){

			if ( (flag_response_expected() == 1) ){
				ret += cnotify_param_request().howBig();
			}

			else {
				ret += cnotify_param_response().howBig();
			}

		}

		else if ( (command().command() == 11) ){
			ret += cnotify_param_event().howBig();
		}

		else if ( (command().command() == 12) ){

			if ( (flag_response_expected() == 1) ){
				ret += auxcnotify_param_request().howBig();
			}

			else {
				ret += auxcnotify_param_response().howBig();
			}

		}

		else if ( (command().command() == 13) ){
			ret += auxcnotify_param_event().howBig();
		}

		else if ( (command().command() == 14) ){

			if ( (flag_response_expected() == 1) ){
				ret += resourcelogin_param_request().howBig();
			}

			else {
				ret += resourcelogin_param_response().howBig();
			}

		}

		else {
			ret += unknown_param().howBig();
		}

		if ( 0 != flag_extended_error_info()){
			// 4 bytes for the length word that write() emits before the list.
			ret += 4;
			ret += extended_errors().howBig();
		}

		if ( 0 != flag_operation_properties()){
			ret += 4;
			ret += operation_properties().howBig();
		}
	
		//tail pad
		if (pad > 0){ ret += 1; }
		
		// The result stays cached until read() or a layout-changing setter resets it. write()
		// stores this value in the size word, so it must describe the fields as they are when the
		// message is encoded.
		howbig = ret;
		return ret;
	}
	/**
	 * Writes the message at the current position of pk. When the object is already packed, the
	 * buffer is copied as is. Otherwise each field is encoded in wire order, which is how where()
	 * fills the object's own buffer.
	 */
	@SuppressWarnings({"MalformedFormatString"})
	public final synchronized void write(final TvPacket pk)
	{
		//already packed: write the cached bytes
		if (is_packed_flag){ super.write(pk); return; }
		
		/*begin*/

		//CONST
		pk.byteSetintel32(1145131841);
		//END-CONST

		//size
		pk.byteSetintel32(howBig());
		//END-size

		//protocol_version
		pk.byteSetintel32(protocol_version());
		//END-protocol_version

		//flag_encrypted
		pk.bitSetintel(flag_encrypted(),1);
		//END-flag_encrypted

		//flag_compressed
		pk.bitSetintel(flag_compressed(),1);
		//END-flag_compressed

		//flag_response_expected
		pk.bitSetintel(flag_response_expected(),1);
		//END-flag_response_expected

		//flag_reliable_delivery
		pk.bitSetintel(flag_reliable_delivery(),1);
		//END-flag_reliable_delivery

		//flag_prerequisite_must_succeed
		pk.bitSetintel(flag_prerequisite_must_succeed(),1);
		//END-flag_prerequisite_must_succeed

		//flag_extended_error_info
		pk.bitSetintel(flag_extended_error_info(),1);
		//END-flag_extended_error_info

		//flag_operation_properties
		pk.bitSetintel(flag_operation_properties(),1);
		//END-flag_operation_properties

		//nobits
		pk.advanceBits(1);

		//pad
		pk.advance(3);

		//transactionid
		pk.byteSetintel32(transactionid());
		//END-transactionid

		//prerequisite_transaction_id
		pk.byteSetintel32(prerequisite_transaction_id());
		//END-prerequisite_transaction_id

		//errorcode
		pk.byteSetintel32(errorcode());
		//END-errorcode

		//locale
		pk.byteSetintel32(locale());
		//END-locale

		//command
		command().write(pk);
		//END-command

		//actors_length
		pk.byteSetintel32(actors_length());
		//END-actors_length

		//param_length
		pk.byteSetintel32(param_length());
		//END-param_length

		//actors
		actors().write(pk);
		//END-actors

		if ( (flag_encrypted() == 1) || (flag_compressed() == 1) ){
			// The body ladder repeats the one in read() and howBig() case for case, so a message
			// written here is read back into the same branch.
			encrypted_params().write(pk);
		}

		else if ( (param_length() == 0) && (errorcode() == 18) ){
			failure_params().write(pk);
		}

		else if ( (command().command() == 0) ){

			// For each two-way command, flag_response_expected equal to 1 writes the request and
			// any other value writes the response.
			if ( (flag_response_expected() == 1) ){
				neg_param_request().write(pk);
			}

			else {
				neg_param_response().write(pk);
			}

		}

		else if ( (command().command() == 1) ){

			if ( (flag_response_expected() == 1) ){
				login_param_request().write(pk);
			}

			else {
				login_param_response().write(pk);
			}

		}

		else if ( (command().command() == 2) ){
		}

		else if ( (command().command() == 4) ){

			if ( (flag_response_expected() == 1) ){
				lookup_param_request().write(pk);
			}

			else {
				lookup_param_response().write(pk);
			}

		}

		else if ( (command().command() == 5) && (protocol_version() < 3) ){

			if ( (flag_response_expected() == 1) ){
				search_param_request().write(pk);
			}

			else {
				search_param_response().write(pk);
			}

		}

		else if ( (command().command() == 5) && (protocol_version() >= 3) ){

			if ( (flag_response_expected() == 1) ){
				search_param_request_v2().write(pk);
			}

			else {
				search_param_response().write(pk);
			}

		}

		else if ( (command().command() == 6) ){

			if ( (flag_response_expected() == 1) ){
				create_param_request().write(pk);
			}

			else {
				create_param_response().write(pk);
			}

		}

		else if ( (command().command() == 7) ){

			if ( (flag_response_expected() == 1) ){
				delete_param_request().write(pk);
			}

			else {
				delete_param_response().write(pk);
			}

		}

		else if ( (command().command() == 8) ){

			if ( (flag_response_expected() == 1) ){
				rename_param_request().write(pk);
			}

			else {
				rename_param_response().write(pk);
			}

		}

		else if ( (command().command() == 9) ){

			if ( (flag_response_expected() == 1) ){
				modify_param_request().write(pk);
			}

			else {
				modify_param_response().write(pk);
			}

		}

		else if ( (command().command() == 10) ){

			if ( (flag_response_expected() == 1) ){
				cnotify_param_request().write(pk);
			}

			else {
				cnotify_param_response().write(pk);
			}

		}

		else if ( (command().command() == 11) ){
			cnotify_param_event().write(pk);
		}

		else if ( (command().command() == 12) ){

			if ( (flag_response_expected() == 1) ){
				auxcnotify_param_request().write(pk);
			}

			else {
				auxcnotify_param_response().write(pk);
			}

		}

		else if ( (command().command() == 13) ){
			auxcnotify_param_event().write(pk);
		}

		else if ( (command().command() == 14) ){

			if ( (flag_response_expected() == 1) ){
				resourcelogin_param_request().write(pk);
			}

			else {
				resourcelogin_param_response().write(pk);
			}

		}

		else {
			// Written only for command codes with no branch; if the caller never set
			// unknown_param, the getter returns null here.
			unknown_param().write(pk);
		}

		if ( 0 != flag_extended_error_info()){
			// The length written is the stored field, not a count taken from the list, so the
			// caller keeps the two in agreement.
			pk.byteSetintel32(extended_error_length());
			extended_errors().write(pk);
		}

		if ( 0 != flag_operation_properties()){
			// The same rule applies: the stored length is written, followed by the list.
			pk.byteSetintel32(operation_properties_length());
			operation_properties().write(pk);
		}
	}







	//////////////////////////////////////////////////////////////////////////////
	//printing///////////////////////////////////////////////////////////////////
	private boolean containsField(final String fields[], final String needle, boolean defaultval)
	{
		// With no field list, the result is the opposite of the default: with null, "param"
		// (default true) is excluded and every other name (default false) is included. With a
		// list, the result is true only if the name is in it. For example, {"errorcode","actors"}
		// gives true for "errorcode" and false for "param".
		if (fields == null){ return !defaultval; }
		for (int i = 0; i < fields.length; i++)
		{
			if (needle.equals(fields[i]))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns a fixed type name that does not depend on the field values.
	 */
	public final String getName(){ return "BetterAsadMessage"; }
	/**
	 * Without a field list, every field whose CHK flag is set is printed except param.
	 */
	public final void printTo(final PacketWriter pw){ printTo(pw,null); }
	@SuppressWarnings({"UnnecessaryFullyQualifiedName"})
	public final void printTo(final PacketWriter pw, final String fields[])
	{
		// The alias is printed only when "param" is named explicitly, since it points at the same
		// object as a body that is already printed under its own name.
		if (param_CHK && containsField(fields, "param", true))
		{
			pw.userfield("TvPacket", "param", param_);
		}
		
		if (protocol_version_CHK && containsField(fields, "protocol_version", false))
		{
			pw.field(32, "Uint32", "protocol_version", Integer.toString(protocol_version_));
		}
		
		if (flag_encrypted_CHK && containsField(fields, "flag_encrypted", false))
		{
			pw.field(1, "Uint1", "flag_encrypted", Integer.toString(flag_encrypted_));
		}
		
		if (flag_compressed_CHK && containsField(fields, "flag_compressed", false))
		{
			pw.field(1, "Uint1", "flag_compressed", Integer.toString(flag_compressed_));
		}
		
		if (flag_response_expected_CHK && containsField(fields, "flag_response_expected", false))
		{
			pw.field(1, "Uint1", "flag_response_expected", Integer.toString(flag_response_expected_));
		}
		
		if (flag_reliable_delivery_CHK && containsField(fields, "flag_reliable_delivery", false))
		{
			pw.field(1, "Uint1", "flag_reliable_delivery", Integer.toString(flag_reliable_delivery_));
		}
		
		if (flag_prerequisite_must_succeed_CHK && containsField(fields, "flag_prerequisite_must_succeed", false))
		{
			pw.field(1, "Uint1", "flag_prerequisite_must_succeed", Integer.toString(flag_prerequisite_must_succeed_));
		}
		
		if (flag_extended_error_info_CHK && containsField(fields, "flag_extended_error_info", false))
		{
			pw.field(1, "Uint1", "flag_extended_error_info", Integer.toString(flag_extended_error_info_));
		}
		
		if (flag_operation_properties_CHK && containsField(fields, "flag_operation_properties", false))
		{
			pw.field(1, "Uint1", "flag_operation_properties", Integer.toString(flag_operation_properties_));
		}
		
		if (transactionid_CHK && containsField(fields, "transactionid", false))
		{
			pw.field(32, "Uint32", "transactionid", Integer.toString(transactionid_));
		}
		
		if (prerequisite_transaction_id_CHK && containsField(fields, "prerequisite_transaction_id", false))
		{
			pw.field(32, "Uint32", "prerequisite_transaction_id", Integer.toString(prerequisite_transaction_id_));
		}
		
		if (errorcode_CHK && containsField(fields, "errorcode", false))
		{
			// The error code is shown as the text from AsadValues.stringOfError rather than as a
			// number; printToStructurally() does the same.
			pw.field(32, "Uint32", "errorcode", AsadValues.stringOfError(errorcode_));
		}
		
		if (locale_CHK && containsField(fields, "locale", false))
		{
			pw.field(32, "Uint32", "locale", Integer.toString(locale_));
		}
		
		if (command_CHK && containsField(fields, "command", false))
		{
			pw.userfield("AsadCommand", "command", command_);
		}
		
		if (actors_length_CHK && containsField(fields, "actors_length", false))
		{
			pw.field(32, "Uint32", "actors_length", Integer.toString(actors_length_));
		}
		
		if (param_length_CHK && containsField(fields, "param_length", false))
		{
			pw.field(32, "Uint32", "param_length", Integer.toString(param_length_));
		}
		
		if (actors_CHK && containsField(fields, "actors", false))
		{
			pw.userfield("AsadList<AsadActor>", "actors", actors_);
		}
		
		if (encrypted_params_CHK && containsField(fields, "encrypted_params", false))
		{
			pw.userfield("TvPacket", "encrypted_params", encrypted_params_);
		}
		
		if (failure_params_CHK && containsField(fields, "failure_params", false))
		{
			pw.userfield("TvPacket", "failure_params", failure_params_);
		}
		
		if (neg_param_request_CHK && containsField(fields, "neg_param_request", false))
		{
			pw.userfield("AsadNegotiateParamRequest", "neg_param_request", neg_param_request_);
		}
		
		if (neg_param_response_CHK && containsField(fields, "neg_param_response", false))
		{
			pw.userfield("AsadNegotiateParamResponse", "neg_param_response", neg_param_response_);
		}
		
		if (login_param_request_CHK && containsField(fields, "login_param_request", false))
		{
			pw.userfield("AsadLoginParamRequest", "login_param_request", login_param_request_);
		}
		
		if (login_param_response_CHK && containsField(fields, "login_param_response", false))
		{
			pw.userfield("AsadLoginParamResponse", "login_param_response", login_param_response_);
		}
		
		if (lookup_param_request_CHK && containsField(fields, "lookup_param_request", false))
		{
			pw.userfield("AsadLookupParamRequest", "lookup_param_request", lookup_param_request_);
		}
		
		if (lookup_param_response_CHK && containsField(fields, "lookup_param_response", false))
		{
			pw.userfield("AsadLookupParamResponse", "lookup_param_response", lookup_param_response_);
		}
		
		if (search_param_request_CHK && containsField(fields, "search_param_request", false))
		{
			pw.userfield("AsadSearchParamRequest", "search_param_request", search_param_request_);
		}
		
		if (search_param_response_CHK && containsField(fields, "search_param_response", false))
		{
			pw.userfield("AsadSearchParamResponse", "search_param_response", search_param_response_);
		}
		
		if (search_param_request_v2_CHK && containsField(fields, "search_param_request_v2", false))
		{
			pw.userfield("AsadSearchParamRequest_V2", "search_param_request_v2", search_param_request_v2_);
		}
		
		if (create_param_request_CHK && containsField(fields, "create_param_request", false))
		{
			pw.userfield("AsadCreateParamRequest", "create_param_request", create_param_request_);
		}
		
		if (create_param_response_CHK && containsField(fields, "create_param_response", false))
		{
			pw.userfield("AsadCreateParamResponse", "create_param_response", create_param_response_);
		}
		
		if (delete_param_request_CHK && containsField(fields, "delete_param_request", false))
		{
			pw.userfield("AsadDeleteParamRequest", "delete_param_request", delete_param_request_);
		}
		
		if (delete_param_response_CHK && containsField(fields, "delete_param_response", false))
		{
			pw.userfield("AsadDeleteParamResponse", "delete_param_response", delete_param_response_);
		}
		
		if (rename_param_request_CHK && containsField(fields, "rename_param_request", false))
		{
			pw.userfield("AsadRenameParamRequest", "rename_param_request", rename_param_request_);
		}
		
		if (rename_param_response_CHK && containsField(fields, "rename_param_response", false))
		{
			pw.userfield("AsadRenameParamResponse", "rename_param_response", rename_param_response_);
		}
		
		if (modify_param_request_CHK && containsField(fields, "modify_param_request", false))
		{
			pw.userfield("AsadModifyParamRequest", "modify_param_request", modify_param_request_);
		}
		
		if (modify_param_response_CHK && containsField(fields, "modify_param_response", false))
		{
			pw.userfield("AsadModifyParamResponse", "modify_param_response", modify_param_response_);
		}
		
		if (cnotify_param_request_CHK && containsField(fields, "cnotify_param_request", false))
		{
			pw.userfield("AsadChangeNotifyParamRequest", "cnotify_param_request", cnotify_param_request_);
		}
		
		if (cnotify_param_response_CHK && containsField(fields, "cnotify_param_response", false))
		{
			pw.userfield("AsadChangeNotifyParamResponse", "cnotify_param_response", cnotify_param_response_);
		}
		
		if (cnotify_param_event_CHK && containsField(fields, "cnotify_param_event", false))
		{
			pw.userfield("AsadChangeNotifyParamEvent", "cnotify_param_event", cnotify_param_event_);
		}
		
		if (auxcnotify_param_request_CHK && containsField(fields, "auxcnotify_param_request", false))
		{
			pw.userfield("AsadAuxServerChangeNotifyParamRequest", "auxcnotify_param_request", auxcnotify_param_request_);
		}
		
		if (auxcnotify_param_response_CHK && containsField(fields, "auxcnotify_param_response", false))
		{
			pw.userfield("AsadAuxServerChangeNotifyParamResponse", "auxcnotify_param_response", auxcnotify_param_response_);
		}
		
		if (auxcnotify_param_event_CHK && containsField(fields, "auxcnotify_param_event", false))
		{
			pw.userfield("AsadAuxServerChangeNotifyParamEvent", "auxcnotify_param_event", auxcnotify_param_event_);
		}
		
		if (resourcelogin_param_request_CHK && containsField(fields, "resourcelogin_param_request", false))
		{
			pw.userfield("AsadResourceLoginRequest", "resourcelogin_param_request", resourcelogin_param_request_);
		}
		
		if (resourcelogin_param_response_CHK && containsField(fields, "resourcelogin_param_response", false))
		{
			pw.userfield("AsadResourceLoginResponse", "resourcelogin_param_response", resourcelogin_param_response_);
		}
		
		if (unknown_param_CHK && containsField(fields, "unknown_param", false))
		{
			pw.userfield("TvPacket", "unknown_param", unknown_param_);
		}
		
		if (extended_error_length_CHK && containsField(fields, "extended_error_length", false))
		{
			pw.field(32, "Uint32", "extended_error_length", Integer.toString(extended_error_length_));
		}
		
		if (extended_errors_CHK && containsField(fields, "extended_errors", false))
		{
			pw.userfield("AsadList<AsadAttribute>", "extended_errors", extended_errors_);
		}
		
		if (operation_properties_length_CHK && containsField(fields, "operation_properties_length", false))
		{
			pw.field(32, "Uint32", "operation_properties_length", Integer.toString(operation_properties_length_));
		}
		
		if (operation_properties_CHK && containsField(fields, "operation_properties", false))
		{
			pw.userfield("AsadList<AsadObject>", "operation_properties", operation_properties_);
		}
		
	}

	//////////////////////////////////////////////////////////////////////////////
	//printing interface/////////////////////////////////////////////////////////
	@SuppressWarnings({"UnnecessaryFullyQualifiedName", "UnnecessaryBoxing"})
	public void printToStructurally(PacketWriter pw)
	{
		// Walks the fields in wire order, skipping the size word and the pad bits, so the widths
		// passed to the writer add up to positions in the encoded message. At the first field
		// whose CHK flag is false, it emits that field with width 0 and the text "<NOT SET>" and
		// then returns, so after a failed read the output ends where parsing stopped.
		int ret = 0, pad = 0;
		
		/*begin*/

		//CONST byteorder=intel size=32
		pw.field( 32 , "CONST" , "CONST" , Long.toString(1145131841 ) );
		//END-CONST

		//size byteorder=intel size=32
		pw.skip(32);
		//END-size

		//protocol_version byteorder=intel size=32
		if ( protocol_version_CHK ){
			pw.field( 32 , "Uint32" , "protocol_version" , Integer.toString( protocol_version_ ) );
		}
		else{
			pw.field( 0 , "Uint32" , "protocol_version" , "<NOT SET>" );
			// Returning here means none of the later fields are printed, even ones that are set,
			// because their positions could not be placed after a gap.
			return;
		}
		//END-protocol_version

		//flag_encrypted byteorder=host size=1
		if ( flag_encrypted_CHK ){
			pw.field( 1 , "Uint1" , "flag_encrypted" , Integer.toString( flag_encrypted_ ) );
		}
		else{
			pw.field( 0 , "Uint1" , "flag_encrypted" , "<NOT SET>" );
			return;
		}
		//END-flag_encrypted

		//flag_compressed byteorder=host size=1
		if ( flag_compressed_CHK ){
			pw.field( 1 , "Uint1" , "flag_compressed" , Integer.toString( flag_compressed_ ) );
		}
		else{
			pw.field( 0 , "Uint1" , "flag_compressed" , "<NOT SET>" );
			return;
		}
		//END-flag_compressed

		//flag_response_expected byteorder=host size=1
		if ( flag_response_expected_CHK ){
			pw.field( 1 , "Uint1" , "flag_response_expected" , Integer.toString( flag_response_expected_ ) );
		}
		else{
			pw.field( 0 , "Uint1" , "flag_response_expected" , "<NOT SET>" );
			return;
		}
		//END-flag_response_expected

		//flag_reliable_delivery byteorder=host size=1
		if ( flag_reliable_delivery_CHK ){
			pw.field( 1 , "Uint1" , "flag_reliable_delivery" , Integer.toString( flag_reliable_delivery_ ) );
		}
		else{
			pw.field( 0 , "Uint1" , "flag_reliable_delivery" , "<NOT SET>" );
			return;
		}
		//END-flag_reliable_delivery

		//flag_prerequisite_must_succeed byteorder=host size=1
		if ( flag_prerequisite_must_succeed_CHK ){
			pw.field( 1 , "Uint1" , "flag_prerequisite_must_succeed" , Integer.toString( flag_prerequisite_must_succeed_ ) );
		}
		else{
			pw.field( 0 , "Uint1" , "flag_prerequisite_must_succeed" , "<NOT SET>" );
			return;
		}
		//END-flag_prerequisite_must_succeed

		//flag_extended_error_info byteorder=host size=1
		if ( flag_extended_error_info_CHK ){
			pw.field( 1 , "Uint1" , "flag_extended_error_info" , Integer.toString( flag_extended_error_info_ ) );
		}
		else{
			pw.field( 0 , "Uint1" , "flag_extended_error_info" , "<NOT SET>" );
			return;
		}
		//END-flag_extended_error_info

		//flag_operation_properties byteorder=host size=1
		if ( flag_operation_properties_CHK ){
			pw.field( 1 , "Uint1" , "flag_operation_properties" , Integer.toString( flag_operation_properties_ ) );
		}
		else{
			pw.field( 0 , "Uint1" , "flag_operation_properties" , "<NOT SET>" );
			return;
		}
		//END-flag_operation_properties

		//nobits (1 bit) and pad (3 bytes)
		pw.skip(25);
		//END-pad

		//transactionid byteorder=intel size=32
		if ( transactionid_CHK ){
			// The 25-bit skip above is the spare bit plus the 24 pad bits. With it, the
			// transaction id starts at bit 32 + 32 + 32 + 7 + 25 = 128, which is byte 16, as
			// write() lays it out.
			pw.field( 32 , "Uint32" , "transactionid" , Integer.toString( transactionid_ ) );
		}
		else{
			pw.field( 0 , "Uint32" , "transactionid" , "<NOT SET>" );
			return;
		}
		//END-transactionid

		//prerequisite_transaction_id byteorder=intel size=32
		if ( prerequisite_transaction_id_CHK ){
			pw.field( 32 , "Uint32" , "prerequisite_transaction_id" , Integer.toString( prerequisite_transaction_id_ ) );
		}
		else{
			pw.field( 0 , "Uint32" , "prerequisite_transaction_id" , "<NOT SET>" );
			return;
		}
		//END-prerequisite_transaction_id

		//errorcode byteorder=intel size=32
		if ( errorcode_CHK ){
			pw.field( 32 , "Uint32" , "errorcode" , AsadValues.stringOfError( errorcode_ ) );
		}
		else{
			pw.field( 0 , "Uint32" , "errorcode" , "<NOT SET>" );
			return;
		}
		//END-errorcode

		//locale byteorder=intel size=32
		if ( locale_CHK ){
			pw.field( 32 , "Uint32" , "locale" , Integer.toString( locale_ ) );
		}
		else{
			pw.field( 0 , "Uint32" , "locale" , "<NOT SET>" );
			return;
		}
		//END-locale

		//command byteorder=? size=?
		if ( command_CHK ){
			// Objects are handed to the writer whole through userfield, which takes the width from
			// the object; only fixed-size scalars pass an explicit bit count.
			pw.userfield("AsadCommand", "command" , command_);
		}
		else{
			pw.field( 0, "AsadCommand" , "command" , "<NOT SET>" );
			return;
		}
		//END-command

		//actors_length byteorder=intel size=32
		if ( actors_length_CHK ){
			pw.field( 32 , "Uint32" , "actors_length" , Integer.toString( actors_length_ ) );
		}
		else{
			pw.field( 0 , "Uint32" , "actors_length" , "<NOT SET>" );
			return;
		}
		//END-actors_length

		//param_length byteorder=intel size=32
		if ( param_length_CHK ){
			pw.field( 32 , "Uint32" , "param_length" , Integer.toString( param_length_ ) );
		}
		else{
			pw.field( 0 , "Uint32" , "param_length" , "<NOT SET>" );
			return;
		}
		//END-param_length

		//actors byteorder=? size=?
		if ( actors_CHK ){
			pw.userfield("AsadList<AsadActor>", "actors" , actors_);
		}
		else{
			pw.field( 0, "AsadList<AsadActor>" , "actors" , "<NOT SET>" );
			return;
		}
		//END-actors

		if ( (flag_encrypted() == 1) || (flag_compressed() == 1) ){

			//encrypted_params byteorder=host size=*
			if ( encrypted_params_CHK ){
				// The body branches mirror read(): each prints only the body its ladder selects,
				// and stops the output if that body has no value.
				pw.userfield("TvPacket", "encrypted_params" , encrypted_params_);
			}
			else{
				pw.field( 0, "TvPacket" , "encrypted_params" , "<NOT SET>" );
				return;
			}
			//END-encrypted_params
		}

		else if ( (param_length() == 0) && (errorcode() == 18) ){

			//failure_params byteorder=host size=*
			if ( failure_params_CHK ){
				pw.userfield("TvPacket", "failure_params" , failure_params_);
			}
			else{
				pw.field( 0, "TvPacket" , "failure_params" , "<NOT SET>" );
				return;
			}
			//END-failure_params
		}

		else if ( (command().command() == 0) ){

			// For two-way commands, flag_response_expected equal to 1 prints the request body and
			// any other value prints the response body.
			if ( (flag_response_expected() == 1) ){

				//neg_param_request byteorder=? size=?
				if ( neg_param_request_CHK ){
					pw.userfield("AsadNegotiateParamRequest", "neg_param_request" , neg_param_request_);
				}
				else{
					pw.field( 0, "AsadNegotiateParamRequest" , "neg_param_request" , "<NOT SET>" );
					return;
				}
				//END-neg_param_request
			}

			else {

				//neg_param_response byteorder=? size=?
				if ( neg_param_response_CHK ){
					pw.userfield("AsadNegotiateParamResponse", "neg_param_response" , neg_param_response_);
				}
				else{
					pw.field( 0, "AsadNegotiateParamResponse" , "neg_param_response" , "<NOT SET>" );
					return;
				}
				//END-neg_param_response
			}
		}

		else if ( (command().command() == 1) ){

			if ( (flag_response_expected() == 1) ){

				//login_param_request byteorder=? size=?
				if ( login_param_request_CHK ){
					pw.userfield("AsadLoginParamRequest", "login_param_request" , login_param_request_);
				}
				else{
					pw.field( 0, "AsadLoginParamRequest" , "login_param_request" , "<NOT SET>" );
					return;
				}
				//END-login_param_request
			}

			else {

				//login_param_response byteorder=? size=?
				if ( login_param_response_CHK ){
					pw.userfield("AsadLoginParamResponse", "login_param_response" , login_param_response_);
				}
				else{
					pw.field( 0, "AsadLoginParamResponse" , "login_param_response" , "<NOT SET>" );
					return;
				}
				//END-login_param_response
			}
		}

		else if ( (command().command() == 2) ){
		}

		else if ( (command().command() == 4) ){

			if ( (flag_response_expected() == 1) ){

				//lookup_param_request byteorder=? size=?
				if ( lookup_param_request_CHK ){
					pw.userfield("AsadLookupParamRequest", "lookup_param_request" , lookup_param_request_);
				}
				else{
					pw.field( 0, "AsadLookupParamRequest" , "lookup_param_request" , "<NOT SET>" );
					return;
				}
				//END-lookup_param_request
			}

			else {

				//lookup_param_response byteorder=? size=?
				if ( lookup_param_response_CHK ){
					pw.userfield("AsadLookupParamResponse", "lookup_param_response" , lookup_param_response_);
				}
				else{
					pw.field( 0, "AsadLookupParamResponse" , "lookup_param_response" , "<NOT SET>" );
					return;
				}
				//END-lookup_param_response
			}
		}

		else if ( (command().command() == 5) && (protocol_version() < 3) ){

			if ( (flag_response_expected() == 1) ){

				//search_param_request byteorder=? size=?
				if ( search_param_request_CHK ){
					pw.userfield("AsadSearchParamRequest", "search_param_request" , search_param_request_);
				}
				else{
					pw.field( 0, "AsadSearchParamRequest" , "search_param_request" , "<NOT SET>" );
					return;
				}
				//END-search_param_request
			}

			else {

				//search_param_response byteorder=? size=?
				if ( search_param_response_CHK ){
					pw.userfield("AsadSearchParamResponse", "search_param_response" , search_param_response_);
				}
				else{
					pw.field( 0, "AsadSearchParamResponse" , "search_param_response" , "<NOT SET>" );
					return;
				}
				//END-search_param_response
			}
		}

		else if ( (command().command() == 5) && (protocol_version() >= 3) ){

			if ( (flag_response_expected() == 1) ){

				//search_param_request_v2 byteorder=? size=?
				if ( search_param_request_v2_CHK ){
					pw.userfield("AsadSearchParamRequest_V2", "search_param_request_v2" , search_param_request_v2_);
				}
				else{
					pw.field( 0, "AsadSearchParamRequest_V2" , "search_param_request_v2" , "<NOT SET>" );
					return;
				}
				//END-search_param_request_v2
			}

			else {

				//search_param_response byteorder=? size=?
				if ( search_param_response_CHK ){
					pw.userfield("AsadSearchParamResponse", "search_param_response" , search_param_response_);
				}
				else{
					pw.field( 0, "AsadSearchParamResponse" , "search_param_response" , "<NOT SET>" );
					return;
				}
				//END-search_param_response
			}
		}

		else if ( (command().command() == 6) ){

			if ( (flag_response_expected() == 1) ){

				//create_param_request byteorder=? size=?
				if ( create_param_request_CHK ){
					pw.userfield("AsadCreateParamRequest", "create_param_request" , create_param_request_);
				}
				else{
					pw.field( 0, "AsadCreateParamRequest" , "create_param_request" , "<NOT SET>" );
					return;
				}
				//END-create_param_request
			}

			else {

				//create_param_response byteorder=? size=?
				if ( create_param_response_CHK ){
					pw.userfield("AsadCreateParamResponse", "create_param_response" , create_param_response_);
				}
				else{
					pw.field( 0, "AsadCreateParamResponse" , "create_param_response" , "<NOT SET>" );
					return;
				}
				//END-create_param_response
			}
		}

		else if ( (command().command() == 7) ){

			if ( (flag_response_expected() == 1) ){

				//delete_param_request byteorder=? size=?
				if ( delete_param_request_CHK ){
					pw.userfield("AsadDeleteParamRequest", "delete_param_request" , delete_param_request_);
				}
				else{
					pw.field( 0, "AsadDeleteParamRequest" , "delete_param_request" , "<NOT SET>" );
					return;
				}
				//END-delete_param_request
			}

			else {

				//delete_param_response byteorder=? size=?
				if ( delete_param_response_CHK ){
					pw.userfield("AsadDeleteParamResponse", "delete_param_response" , delete_param_response_);
				}
				else{
					pw.field( 0, "AsadDeleteParamResponse" , "delete_param_response" , "<NOT SET>" );
					return;
				}
				//END-delete_param_response
			}
		}

		else if ( (command().command() == 8) ){

			if ( (flag_response_expected() == 1) ){

				//rename_param_request byteorder=? size=?
				if ( rename_param_request_CHK ){
					pw.userfield("AsadRenameParamRequest", "rename_param_request" , rename_param_request_);
				}
				else{
					pw.field( 0, "AsadRenameParamRequest" , "rename_param_request" , "<NOT SET>" );
					return;
				}
				//END-rename_param_request
			}

			else {

				//rename_param_response byteorder=? size=?
				if ( rename_param_response_CHK ){
					pw.userfield("AsadRenameParamResponse", "rename_param_response" , rename_param_response_);
				}
				else{
					pw.field( 0, "AsadRenameParamResponse" , "rename_param_response" , "<NOT SET>" );
					return;
				}
				//END-rename_param_response
			}
		}

		else if ( (command().command() == 9) ){

			if ( (flag_response_expected() == 1) ){

				//modify_param_request byteorder=? size=?
				if ( modify_param_request_CHK ){
					pw.userfield("AsadModifyParamRequest", "modify_param_request" , modify_param_request_);
				}
				else{
					pw.field( 0, "AsadModifyParamRequest" , "modify_param_request" , "<NOT SET>" );
					return;
				}
				//END-modify_param_request
			}

			else {

				//modify_param_response byteorder=? size=?
				if ( modify_param_response_CHK ){
					pw.userfield("AsadModifyParamResponse", "modify_param_response" , modify_param_response_);
				}
				else{
					pw.field( 0, "AsadModifyParamResponse" , "modify_param_response" , "<NOT SET>" );
					return;
				}
				//END-modify_param_response
			}
		}

		else if ( (command().command() == 10) ){

			if ( (flag_response_expected() == 1) ){

				//cnotify_param_request byteorder=? size=?
				if ( cnotify_param_request_CHK ){
					pw.userfield("AsadChangeNotifyParamRequest", "cnotify_param_request" , cnotify_param_request_);
				}
				else{
					pw.field( 0, "AsadChangeNotifyParamRequest" , "cnotify_param_request" , "<NOT SET>" );
					return;
				}
				//END-cnotify_param_request
			}

			else {

				//cnotify_param_response byteorder=? size=?
				if ( cnotify_param_response_CHK ){
					pw.userfield("AsadChangeNotifyParamResponse", "cnotify_param_response" , cnotify_param_response_);
				}
				else{
					pw.field( 0, "AsadChangeNotifyParamResponse" , "cnotify_param_response" , "<NOT SET>" );
					return;
				}
				//END-cnotify_param_response
			}
		}

		else if ( (command().command() == 11) ){

			//cnotify_param_event byteorder=? size=?
			if ( cnotify_param_event_CHK ){
				pw.userfield("AsadChangeNotifyParamEvent", "cnotify_param_event" , cnotify_param_event_);
			}
			else{
				pw.field( 0, "AsadChangeNotifyParamEvent" , "cnotify_param_event" , "<NOT SET>" );
				return;
			}
			//END-cnotify_param_event
		}

		else if ( (command().command() == 12) ){

			if ( (flag_response_expected() == 1) ){

				//auxcnotify_param_request byteorder=? size=?
				if ( auxcnotify_param_request_CHK ){
					pw.userfield("AsadAuxServerChangeNotifyParamRequest", "auxcnotify_param_request" , auxcnotify_param_request_);
				}
				else{
					pw.field( 0, "AsadAuxServerChangeNotifyParamRequest" , "auxcnotify_param_request" , "<NOT SET>" );
					return;
				}
				//END-auxcnotify_param_request
			}

			else {

				//auxcnotify_param_response byteorder=? size=?
				if ( auxcnotify_param_response_CHK ){
					pw.userfield("AsadAuxServerChangeNotifyParamResponse", "auxcnotify_param_response" , auxcnotify_param_response_);
				}
				else{
					pw.field( 0, "AsadAuxServerChangeNotifyParamResponse" , "auxcnotify_param_response" , "<NOT SET>" );
					return;
				}
				//END-auxcnotify_param_response
			}
		}

		else if ( (command().command() == 13) ){

			//auxcnotify_param_event byteorder=? size=?
			if ( auxcnotify_param_event_CHK ){
				pw.userfield("AsadAuxServerChangeNotifyParamEvent", "auxcnotify_param_event" , auxcnotify_param_event_);
			}
			else{
				pw.field( 0, "AsadAuxServerChangeNotifyParamEvent" , "auxcnotify_param_event" , "<NOT SET>" );
				return;
			}
			//END-auxcnotify_param_event
		}

		else if ( (command().command() == 14) ){

			if ( (flag_response_expected() == 1) ){

				//resourcelogin_param_request byteorder=? size=?
				if ( resourcelogin_param_request_CHK ){
					pw.userfield("AsadResourceLoginRequest", "resourcelogin_param_request" , resourcelogin_param_request_);
				}
				else{
					pw.field( 0, "AsadResourceLoginRequest" , "resourcelogin_param_request" , "<NOT SET>" );
					return;
				}
				//END-resourcelogin_param_request
			}

			else {

				//resourcelogin_param_response byteorder=? size=?
				if ( resourcelogin_param_response_CHK ){
					pw.userfield("AsadResourceLoginResponse", "resourcelogin_param_response" , resourcelogin_param_response_);
				}
				else{
					pw.field( 0, "AsadResourceLoginResponse" , "resourcelogin_param_response" , "<NOT SET>" );
					return;
				}
				//END-resourcelogin_param_response
			}
		}

		else {

			//unknown_param byteorder=host size=*
			if ( unknown_param_CHK ){
				// For command codes with no branch, the raw unknown_param packet is printed.
				pw.userfield("TvPacket", "unknown_param" , unknown_param_);
			}
			else{
				pw.field( 0, "TvPacket" , "unknown_param" , "<NOT SET>" );
				return;
			}
			//END-unknown_param
		}

		// The trailing sections print only when their flags say they are on the wire, the same
		// tests read() and write() use.
		if ( 0 != flag_extended_error_info()){

			//extended_error_length byteorder=intel size=32
			if ( extended_error_length_CHK ){
				pw.field( 32 , "Uint32" , "extended_error_length" , Integer.toString( extended_error_length_ ) );
			}
			else{
				pw.field( 0 , "Uint32" , "extended_error_length" , "<NOT SET>" );
				return;
			}
			//END-extended_error_length

			//extended_errors byteorder=host size=*
			if ( extended_errors_CHK ){
				pw.userfield("AsadList<AsadAttribute>", "extended_errors" , extended_errors_);
			}
			else{
				pw.field( 0, "AsadList<AsadAttribute>" , "extended_errors" , "<NOT SET>" );
				return;
			}
			//END-extended_errors
		}

		if ( 0 != flag_operation_properties()){

			//operation_properties_length byteorder=intel size=32
			if ( operation_properties_length_CHK ){
				pw.field( 32 , "Uint32" , "operation_properties_length" , Integer.toString( operation_properties_length_ ) );
			}
			else{
				pw.field( 0 , "Uint32" , "operation_properties_length" , "<NOT SET>" );
				return;
			}
			//END-operation_properties_length

			//operation_properties byteorder=host size=*
			if ( operation_properties_CHK ){
				// The last field in wire order; reaching it means every field the layout calls for
				// had a value.
				pw.userfield("AsadList<AsadObject>", "operation_properties" , operation_properties_);
			}
			else{
				pw.field( 0, "AsadList<AsadObject>" , "operation_properties" , "<NOT SET>" );
				return;
			}
			//END-operation_properties
		}


		/*end*/

	}

}
