package com.jalnotor.tta.server.login;

import java.util.Enumeration;
import java.util.Vector;

/* loginresult will hold the login result itself together with
 * the candidate accounts
 */
public class LoginResult implements ILoginCodes {

	private int errorcode = 0;
	// errorcode for the result

	private Vector candidates = new Vector(1, 5);
	// cadidates for logon with ENS names, and other needed information for them

	private String[] clarification;
	// clarification for multiple logins

	private boolean vetoonany;

	private boolean connectiontypechecked;

	private String extendedError;

	/* Method to add a candidate to the Vector candidates, unless one with the
	 * same FQ name is already present. Ignored once the result is final.
	 */
	public void add(Candidate candidate) {

		boolean exists = false;

		switch (this.errorcode) {

			case REJECT_LOGIN : {
				return;
			}
			case RECONNECT_LOGIN : {
				return;
			}
			case WEB_TOKEN_INVALID : {
				return;
			}			
			case AMBIG_NOT_SUPPORTED : {
				return;
			}
			case SERVER_DISABLED : {
				return;
			}
		}

			// this loop ensures uniqueness of the candidate list by FQ name
			for (Enumeration e = candidates.elements();
				e.hasMoreElements();)

			{
				try {

					if (((Candidate) e.nextElement())
						.getFqName()
						.equals(candidate.getFqName())) {

						exists = true;

						break;

					}

				} catch (NullPointerException nptrx) {}

			}

			if (!exists) {

				candidates.addElement(candidate);

			}

			setErrorcode();

	}

	public void setClarification(String[] clarification) {

		this.clarification = clarification;

		if (null == this.clarification) {
			// the user has not identified himself after
			// a challenge
			this.errorcode = UNRESOLVABLE_LOGIN;
		}

	}

	public void ambiguousLogin(String[] clarification) {
		this.clarification = clarification;
		this.errorcode = AMBIGUOUS_LOGIN;
	}

	public void setVetoOnAny(boolean vetoOnAny) {
		this.vetoonany = vetoOnAny;
	}

	public void resetVetoOnAny() {
		this.vetoonany = false;
	}
	/* Method to reject a logon attempt - a filter vetoed this
	 */
	public void vetoLogin() {

		// a veto is final: drop all candidates and mark the login rejected
		candidates.removeAllElements();
		this.errorcode = REJECT_LOGIN;

	}
	public void invalidWebToken() {
		candidates.removeAllElements();
		this.errorcode = WEB_TOKEN_INVALID;
	}	
	public void ambigNotSupported() {
		candidates.removeAllElements();
		this.errorcode = AMBIG_NOT_SUPPORTED;
	}
	public void serverDisabled() {
		candidates.removeAllElements();
		this.errorcode = SERVER_DISABLED;
	}

	/* Method to refuse a candidate trying to log in (one of the filters found this
	 * candidate not acceptable). The whole login is vetoed if veto-on-any is set.
	 */
	public void failedFilter(ILoginFilter errorfilter, Candidate candidate) {

		if (this.vetoonany) {

			this.vetoLogin();

		}

		candidates.removeElement(candidate);

		setErrorcode();

	}
	private void setErrorcode() {
		switch (this.errorcode) {

			case AMBIGUOUS_LOGIN : {

				return;

			}

			case REJECT_LOGIN : {

				// no success
				return;

			}
			case WEB_TOKEN_INVALID : {
				 return;
			 }			 
			case AMBIG_NOT_SUPPORTED : {
				 return;
			 }
			case SERVER_DISABLED : {
					return;
			}
		}

		if (this.candidates.isEmpty()) {

			// in default of further information
			this.errorcode = FAILED_LOGIN;

		}

		if (this.candidates.size() == 1) {

			// found precisely one
			// FQName is unique
			this.errorcode = getCandidate(0).getErrorcode();
			return;
		}

		if (this.candidates.size() > 1) {

			// found more than one
			if (this.errorcode != UNRESOLVABLE_LOGIN) {
				this.errorcode = AMBIGUOUS_LOGIN;
				return;
			}
		}

	}

	public void connectionTypeChecked() {
		this.connectiontypechecked = true;
	}

	public boolean beenVetoed() {
		this.setErrorcode();
		return (this.errorcode != SUCCESSFUL_LOGIN && this.errorcode != AMBIGUOUS_LOGIN);
	}

	public int getErrorcode() {
		this.setErrorcode();
		return this.errorcode;
	}

	public Enumeration getCandidates() {
		return ((Vector) candidates.clone()).elements();
	}

	public Candidate getCandidate(int i) {
		return (Candidate) candidates.elementAt(i);
	}
	public String[] getClarification() {
		return this.clarification;
	}

	public boolean getConnectionTypeChecked() {
		return this.connectiontypechecked;
	}

	public String getErrorcodeAsString() {
		switch (getErrorcode()) {
			case FAILED_LOGIN :
				return "FAILED_LOGIN";
			case SUCCESSFUL_LOGIN :
				return "SUCCESSFUL_LOGIN";
			case AMBIGUOUS_LOGIN :
				return "AMBIGUOUS_LOGIN";
			case REJECT_LOGIN :
				return "REJECT_LOGIN";
			case RECONNECT_LOGIN :
				return "RECONNECT_LOGIN";
			case NO_ANON_LOGIN :
				return "NO_ANON_LOGIN";
			case SERVER_DISABLED :
				return "SERVER_DISABLED";
			case UNRESOLVABLE_LOGIN :
				return "UNRESOLVABLE_LOGIN";
			case WEB_TOKEN_INVALID :
				return "WEB_TOKEN_INVALID";
			case AMBIG_NOT_SUPPORTED :
				return "AMBIG_NOT_SUPPORTED";
			case DUP_LOGIN_NOT_SUPPORTED :
				return "DUP_LOGIN_NOT_SUPPORTED";
		}
		return "(Unknown LoginResult errorcode=" + errorcode + ")";
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder(getErrorcodeAsString());
		buffer.append(candidates.toString());
		if (null != clarification) {
			for (String clarifier : clarification) {
				buffer.append(String.valueOf(clarifier));
			}
		}
		return buffer.toString();
	}

	public int numberOfCandidates() {
		return this.candidates.size();
	}
	
	public String getExtendedError() {
		return extendedError;
	}

	public void setExtendedError(String message) {
		extendedError = message;
	}

}
