package com.jalnotor.tta.common.connection.asad;

import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadValues;
import com.jalnotor.tta.common.connection.ConnectionAuthException;

/**
 * An exception for authorisation failures.  This carries a possible
 * Asadlist for disambiguation, an extended error list and a feature list
 * if one was recieved.
 *
 */
public class AsadAuthException extends ConnectionAuthException {
	/** the ASAD error code. */
	int errorcode;

	/** An asadlist of disambiguation items if in disamb. met. otherwise null. */
	AsadList disambiguation;

	/** an extended error list if applicable. */
	AsadList extendedError;

	/** a feature list if one sent. */
	private AsadList featureList;

	/**
	 * create a new auth exception from the asad error code.  This takes the
	 * standard new exception message from the ASAD error codes.
	 *
	 * @param errorcode the ASAD error code for this exception.
	 * @param disamb any disambiguation methods or <code>null</code>.
	 * @param extendedError any extended error info or <code>null</code>.
	 */
	public AsadAuthException(int errorcode, AsadList disamb, AsadList extendedError) {
		this(AsadValues.stringOfError(errorcode), errorcode, disamb, extendedError, null);
	}

	/**
	 * create a new auth exception from the asad errorcode.  This takes the
	 * standard new exception message from the ASAD error codes.
	 *
	 * @param errorcode the ASAD exception code for this exception.
	 * @param disamb an asadlist of disambiguation items or <code>null</code>.
	 * @param extendedError an asadlist of extended error info or <code>null</code>.
	 * @param featureList an asadlist of feature items or <code>null</code>.
	 */
	public AsadAuthException(int errorcode, AsadList disamb,
			AsadList extendedError, AsadList featureList) {
		this(AsadValues.stringOfError(errorcode), errorcode, disamb,
				extendedError, featureList);
	}

	/**
	 * create a new auth exception extending connection auth exception with
	 * and asad error code and a description.
	 *
	 * @param description the description string for this error.
	 * @param errorcode ASAD error code for this exception.
	 * @param disamb Asadlist of disambiguation or <code>null</code>.
	 * @param extendedError Asadlist of extended error info or <code>null</code>.
	 * @param featureList Asadlist of features or <code>null</code>.
	 */
	public AsadAuthException(String description, int errorcode,
			AsadList disamb, AsadList extendedError, AsadList featureList) {
		super(description);
		this.errorcode = errorcode;
		this.disambiguation = disamb;
		this.extendedError = extendedError;
		this.featureList = featureList;
	}

	/**
	 * return the ASAD error code for this exception.
	 *
	 * @return the error code.
	 */
	public int getAsadError() {
		return errorcode;
	}

	/**
	 * retrieve the disambiguation methods given or null if non.
	 *
	 * @return the disambiguation Asadlist.
	 */
	public AsadList getDisambiguation() {
		return disambiguation;
	}

	/**
	 * retreive any extended error info as an asadlist or null.
	 *
	 * @return an asadlist of extended error info.
	 */
	public AsadList getExtendedError() {
		return extendedError;
	}

	/**
	 * retrieve the featurelist that was passed out (or null).
	 *
	 * @return the featurelist.
	 */
	public AsadList getFeatureList() {
		return featureList;
	}

}
