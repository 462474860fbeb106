package com.jalnotor.tta.common.asad;

/**
 * Names of the numbered values of the protocol: error codes, commands, events, info levels,
 * negotiate types, credential types, SASL states, SSL connection levels, value syntaxes and atom
 * classes. Each name is the one the code that uses the number gives it; a number the code gives no
 * meaning prints as its kind and number.
 */
public final class AsadValues {
	private AsadValues() { }

	private static final String[] ERRORS = {
		"ErrSuccess", "ErrFailed", "ErrInternal", "ErrNotSupported", "ErrWontPerform",
		"ErrBadRequest", "ErrRequireAuth", "ErrInsufficientResources", "ErrServiceUnavailable",
		"ErrCommunication", "ErrRetry", "Err11", "ErrNotFound", "ErrAlreadyExists",
		"ErrInvalidSearch", "ErrBadProtocol", "ErrCannotDo", "ErrExtendedError", "ErrServerFailure",
		"Err19", "Err20", "ErrNoPermission", "ErrBadActor", "Err23", "Err24", "Err25", "Err26",
		"Err27", "Err28", "ErrPartialResult", "ErrSizeLimit", "ErrTimeLimit", "ErrLoggedOut",
		"ErrServerLockout", "ErrInsufficientLicenses", "ErrExpiredEvaluation", "Err36", "Err37",
		"Err38", "Err39", "ErrSKIDChallenge" };

	private static final String[] COMMANDS = {
		"Negotiate", "Login", "NoOp", "Command3", "Lookup", "Search", "Create", "Delete", "Rename",
		"Modify", "ChangeNotify", "ChangeNotifyEvent", "AuxServerChangeNotify",
		"AuxServerChangeNotifyEvent", "ResourceLogin" };

	private static final String[] INFOLEVELS = { "None", "Names", "SelectedAttributes", "AllAttributes" };

	private static final String[] NEGOTIATE_TYPES = { "Basic", "User", "Authenticated" };

	private static final String[] AUTHENTICATIONS = { "None", "Password", "Credential2", "Logout", "SKID" };

	private static final String[] SASL_STATES = { "Start", "Success", "Failure", "Challenge" };

	private static final String[] SSL_LEVELS = { "None", "SSL" };

	private static final String[] SYNTAXES = {
		"Binary", "String", "Integer", "Name", "Syntax4", "MimeType", "Boolean", "Time", "Bytes",
		"CaseIgnoreString" };

	private static final String[] SYNTAX_MIMES = {
		"application/octet-stream", "text/plain", "application/x-asad-integer",
		"application/x-asad-name" };

	/** Atom classes are numbered from 1000 in this order, as AsadConvert maps them. */
	private static final int FIRST_ATOM_CLASS = 1000;
	private static final String[] ATOM_CLASSES = {
		"application", "document", "person", "group", "orgunit", "dnsdomaincomponent",
		"tfnjunction", "host", "alias", "tfncomponent", "generic" };
	private static final String ATOM_CLASS_MIME = "application/x-asad-";

	private static String name(String[] names, int i, String kind) {
		return (i >= 0 && i < names.length) ? names[i] : kind + i;
	}

	public static String stringOfError(int code) { return name(ERRORS, code, "Err"); }

	/**
	 * The code of an error name given by stringOfError.
	 *
	 * @throws ArrayIndexOutOfBoundsException for a text that names no error
	 */
	public static int getErrorFromString(String text) {
		for (int i = 0; i < ERRORS.length; i++)
			if (ERRORS[i].equals(text)) return i;
		throw new ArrayIndexOutOfBoundsException("No ASAD error named " + text);
	}

	public static String stringOfCommand(int command) { return name(COMMANDS, command, "Command"); }

	/** Change events are single bits: 1 added, 2 removed, 4 renamed, 8 changed. */
	public static String stringOfEvent(int event) {
		switch (event) {
		case 1: return "Added";
		case 2: return "Removed";
		case 4: return "Renamed";
		case 8: return "Changed";
		default: return "Event" + event;
		}
	}

	public static String stringOfInfolevelObject(int infolevel) { return name(INFOLEVELS, infolevel, "Infolevel"); }

	public static String stringOfNegotiateType(int type) { return name(NEGOTIATE_TYPES, type, "Type"); }

	public static String stringOfAuthentication(int type) { return name(AUTHENTICATIONS, type, "Credential"); }

	public static String stringOfSASLState(int state) { return name(SASL_STATES, state, "State"); }

	public static String stringOfSSLConnectionLevel(int level) { return name(SSL_LEVELS, level, "Level"); }

	public static String stringOfAtomsSyntax(int syntax) { return name(SYNTAXES, syntax, "Syntax"); }

	/**
	 * Mime type of a value syntax.
	 *
	 * @throws ArrayIndexOutOfBoundsException for a syntax with no mime type
	 */
	public static String mimeOfAtomsSyntax(int syntax) { return SYNTAX_MIMES[syntax]; }

	/** Mime type of an atom class. */
	public static String mimeOfAtomsClass(int atomclass) {
		int i = atomclass - FIRST_ATOM_CLASS;
		return ATOM_CLASS_MIME + ((i >= 0 && i < ATOM_CLASSES.length) ? ATOM_CLASSES[i] : "class" + atomclass);
	}

	/** Atom class of a mime type given by mimeOfAtomsClass, or -1 when it names none. */
	public static int mimeOfAtomsClass(String mime) {
		if (mime == null || !mime.startsWith(ATOM_CLASS_MIME)) return -1;
		String name = mime.substring(ATOM_CLASS_MIME.length());
		for (int i = 0; i < ATOM_CLASSES.length; i++)
			if (ATOM_CLASSES[i].equals(name)) return FIRST_ATOM_CLASS + i;
		try {
			return name.startsWith("class") ? Integer.parseInt(name.substring(5)) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
