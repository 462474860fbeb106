/*
 * Decodes and checks an evaluation license key. The constructor checks the format, folds the
 * letters after the leading identifier into a 14-byte number, decrypts it and verifies a CRC. It
 * then takes an expiry time in seconds and an 8-character host from the bytes, and fixes the user
 * count, product and components from LicenseValues. checkValidNotProduct rejects a key that has
 * expired, ends more than 31 days after construction, or names another host. start and stop manage
 * a timer thread whose run loop sleeps at most a minute at a time and calls the registered
 * callback once expiry passes.
 */
package com.jalnotor.tta.common.license;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.license.LicenseLogPolicy;
import com.jalnotor.tta.server.license.LicenseValues;

import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

/**
 * An evaluation license key bound to a host and an expiry date.
 *
 * @see LicenseKey
 */
public class EvaluationKey extends EncodedLicenseKey implements ITimeExpiredLicenseKey, Runnable {

	// must match eval key generation algorithm
	private static final long serialVersionUID = -4531628447491046436L;
	/**
	 * The whole string, identifier included, must have exactly this length; a NUL stops both the
	 * format check and the decoding, so a shorter key can be padded with NULs.
	 */
	private static final int  KEY_BUFSIZE = 27;
	private static final int  NUM_BYTES = 8 ;
	private static final int  HOST_OFFSET = 6;
	private static final int  FIRST_CHAR = 'a' ;
	private static final int  LAST_CHAR = 'z' ;
	private static final int  RAWDATA_LEN = 14;
	private static final int  IDENTIFIER = 'z' ;
	private static final long ONEMINUTE = (60 * 1000);
	private static final long ONEDAY = (24 * 60 * 60 * 1000);
	private static final long TOOFAR = (31 * ONEDAY);
	protected static final int EVAL_USERS = 5;
	
	// key data
	private long   expiryTime;
	private StringBuilder   host;

	// callback and timer
	private transient Thread timerThread;
	private ILicenseCallback cb;
	private boolean   hasExpired;
	private boolean   stopped;
	/**
	 * Milliseconds left until expiry as last measured; run re-measures it after each sleep.
	 */
	private long      waitTime;

	private       String    stringRepresentation;
	private       int       users;
	private       int       product;
	private       int       version;
	private	      boolean[] components;

	// calculated expiry date
	private Date expiryDate;
	private GregorianCalendar expire;
	private GregorianCalendar now;

	public EvaluationKey(String licenseString) throws InvalidKeyException {
	    stringRepresentation = licenseString; 
	    if (!checkValidFormat(licenseString)) {
			throw new InvalidKeyException ("badformat", "Invalid License Key format");
	    }

	    // convert license string to its byte array
	    rawdata = new int [RAWDATA_LEN];
	    int len = licenseString.length();
	    // Starting at index 1 skips the identifier; each letter is a base-26 digit, so
	    // addCharacter multiplies the 14-byte number by 26 and adds the letter's offset from 'a',
	    // e.g. "ab" gives 0*26+1 = 1.
	    for (int i = 1; i < len; i++) {
		// skip null terminator
		if (licenseString.charAt(i) == 0)
		    break;
		addCharacter(licenseString.charAt(i));
	    }

	    // decrypt and decode expiry date/time and host name
	    decrypt();
	    // unpackBits must follow decrypt, since the CRC is checked on the decrypted bytes.
	    unpackBits();
	   	    
	    users = EVAL_USERS;
	    // Every evaluation key gets the same user count and the first evaluation product, whatever
	    // the encoded data holds.
	    product = LicenseValues.EvalProduct[0];

	    // compute expiry date
	    expire = new GregorianCalendar();
	    
	    // expiryTime is in seconds, hence the factor of 1000 to get milliseconds.
	    expiryDate = new Date(expiryTime * 1000);
	    expire.setTime(expiryDate);
	    
	    now = new GregorianCalendar();
	    if (expire.before(now))
		hasExpired = true;
	    
	    // calculate the components
	    components = new boolean [40];
	    // The component flags come only from LicenseValues.EvalComponents, each entry an index
	    // from 0 to 39; getType enumerates the set flags as component names.
	    int comps[] = LicenseValues.EvalComponents;
	    for (int i = 0; i < comps.length; i++)
		{
	    	components[comps[i]] = true;		
		}
	}


	/****************************************
	* ILicenseKey Interface
	*****************************************/
    public void checkValidNotProduct(String[] licenses, 
	    int offset, 
	    IBasicServerPolicy policy) throws InvalidKeyException {
	    
		// test if this key is expired
		if (isExpired()) {
		    throw new ExpiredKeyException ("Evaluation seed expired", expiryDate);
		}
	
		// ensure that this licensekey doesn't expire too far in future
		long cal = now.getTime().getTime();
		Date fut = new Date(cal + TOOFAR);
		if (expiryDate.after(fut)) {	
		    throw new ExpiredKeyException ("License seed too far in the future", expiryDate);
		}

		waitTime = getWaitTime();
		// Now compare the Key with what we are !!!
		String realhost = policy.getPeerDNSName ();
		String licensedhost = new String(host);
		// Hosts are compared case-insensitively over the shorter name: a peer name longer than the
		// 8 stored characters is cut to its first 8, so "buildserver1" matches a stored
		// "buildser"; a shorter peer name must equal the start of the stored host.
		if (realhost.length() > licensedhost.length()) {
		    // Keep the Hostname to the correct 8 characters
		    if ( !licensedhost.equalsIgnoreCase(realhost.substring(0,NUM_BYTES)) )
			    throw new InvalidKeyException ("badformat", "License seed not for this host");
		} else {
		    if ( ! licensedhost.substring(0, realhost.length())
			    .equalsIgnoreCase(realhost))
			    throw new InvalidKeyException ("badformat", "License seed not for this host");
		}
    }

	public long getWaitTime() {
	    // Zero or negative once the expiry time has passed.
	    return expiryDate.getTime() - new Date().getTime();
    }

	public void setCallback(ILicenseCallback callback) {
		cb = callback;
	}

	public void start()
		{
		// Without a callback nothing happens; an already expired key is reported at once on the
		// calling thread instead of starting a timer.
		if (cb != null)
			{
			if (isExpired())
			    cb.licenseKeyExpired(this);
			else {
			    waitTime = getWaitTime();
			    timerThread = new Thread(this,"ExtendedEvalKey");
			    timerThread.start();
			}
		}
	}

	public void stop()
	{
		stopped = true;
		// The interrupt ends the current sleep early; with stopped already set, run then leaves
		// its loop without calling the callback.
		if (timerThread != null) {
			try {
				timerThread.interrupt();
			} catch (SecurityException e)
			{}
		}
	}
	public void run() {
		while (waitTime > 0 && !stopped) {
			try {
				// Sleeping at most a minute and re-reading the clock afterwards bounds how late
				// expiry is noticed; an interrupt only ends the sleep early.
				Thread.sleep(Math.min(waitTime, ONEMINUTE));
			} catch (InterruptedException e) {}

			// When the wait time reaches zero, the expiry is logged if that event is enabled, the
			// callback runs, and the loop ends because waitTime is no longer positive.
			if (!stopped && ((waitTime = getWaitTime()) <= 0)) {
				LogEvent event = LicenseLogPolicy.POLICY.evalExpiredEvent();
				if (event.test()) {
					event.log(LicenseLogPolicy.POLICY.evalExpiredMessage(new Date()));
				}
				cb.licenseKeyExpired(this);
			}
		}
	}
	
	/****************************************
	* ITimeExpiredLicenseKey Interface
	*****************************************/
	public Date getExpiryDate() {
     	return expiryDate;
    } // end getExpiryDate()

    public boolean isExpired() {
    	// already expired
    	if (hasExpired) {
    		return true;
    	}

    	// check if expired
    	GregorianCalendar now = new GregorianCalendar();
    	// The flag only ever goes from false to true, so once expired the key stays expired.
    	if (expire.before(now))
    		hasExpired = true;

    	return hasExpired;
    } // end isExpired()



	/****************************************
	* ILicenseKey Interface
	*****************************************/
	public int getCount() {
		return users;
	}

	public Enumeration getType()
		{
		return new LicTypeEnum(components);
		}

	public boolean isUnlimited() {
		// Always false for this class, because users is only ever set to EVAL_USERS.
		return 0 == users;
	}

	public int getProductType() {
		return product;
	}

	public int getVersion() {
		return version;
	}

	public String getString() {
		return stringRepresentation;
	}


	public boolean isUserCountSignificant() {
		return true;
	}

	public boolean isEval() {
		return true;
	}

	public String toString() {
		StringBuilder dbg = new StringBuilder("Eval key data is: expiry date=");
		dbg.append(expiryTime);
		dbg.append(", hostname=");
		dbg.append(host);
		return dbg.toString();
	}

	/**
	 * The key is invalid when null, of the wrong length, not starting with the identifier, or
	 * holding a character outside 'a' to 'z' before the first NUL; characters after a NUL are not
	 * checked.
	 */
	private boolean checkValidFormat(String p) {
		if (p == null)
			return false;

		int len = p.length();
		if (len != KEY_BUFSIZE) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			char ch = p.charAt(i);
			if (i==0 && ch != IDENTIFIER) {
				return false;
			}
			if (ch == '\0')
				break;

			if (ch < FIRST_CHAR || ch > LAST_CHAR) {
			    return false;
			}

		}
	
		return true;
	}

	private void unpackBits() throws InvalidKeyException {
		int i, bit;
		i = 7;
		bit = 2;
		// The CRC starts at 0xffff and runs over the 96 bits of bytes 2 to 13, most significant
		// bit first; bytes 0 and 1 must then hold its high and low bytes or the key is rejected.
		crc = 0xffff;  

		for (int k = 0; k <96 ; k++) {
			updateCRC((rawdata[bit] >> i) & 1);
			i--;
			if (i < 0) {
				i = 7;
				bit++;
			}
		}

		if (((crc >> 8)==rawdata[0]) && ((crc & 0xFF)==rawdata[1])) {
		    // Bytes 2 to 5 give the expiry time, most significant byte first, and bytes 6 to 13
		    // the host, one character per byte.
		    expiryTime = (rawdata[2] << 24) | (rawdata[3] << 16)
				| (rawdata[4] << 8) | (rawdata[5] & 0xFF);
		    host = new StringBuilder();
		    for (int j=0; j < NUM_BYTES; j++) {
			// host is stored right after expiry date
			host.append ((char)((rawdata[j+HOST_OFFSET] & 0xFF)));
		    }
		}
		else {
			throw new InvalidKeyException ("badformat", "LicenseFormatException");
		}
	}

	private void addCharacter(char ch) {
		int add = ch - FIRST_CHAR;
		multiplyDataByFactor();
		addWithCarry(add);
	}
	

}
