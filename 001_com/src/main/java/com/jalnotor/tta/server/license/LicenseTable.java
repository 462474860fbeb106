package com.jalnotor.tta.server.license;

import com.jalnotor.cid.common.util.CountTable;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.license.DuplicateKeyException;
import com.jalnotor.tta.common.license.EvaluationKey;
import com.jalnotor.tta.common.license.ExpiredKeyException;
import com.jalnotor.tta.common.license.GenericLicenseKey;
import com.jalnotor.tta.common.license.ILicenseCallback;
import com.jalnotor.tta.common.license.ITimeExpiredLicenseKey;
import com.jalnotor.tta.common.license.InvalidKeyException;
import com.jalnotor.tta.common.license.KeyCombinationException;
import com.jalnotor.tta.common.license.LicenseKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

public class LicenseTable extends CountTable {
	private static final long serialVersionUID = 5597145484374401696L;

	private HashSet unlimitedKeys;
	private ArrayList licenses;
	private int numberOfLicenses;
	private Date latestExpiryDate;
	private boolean realKeys;
	

	
	private LicenseTable() {
		// make it private
		unlimitedKeys = new HashSet();
	}
	
	/**
	 * Builds the count table from the given key strings. When no non-evaluation key is usable, it
	 * falls back to the evaluation seed, and realKeys decides whether the table is in evaluation
	 * mode.
	 */
	public LicenseTable( String[] keyStrings, String evalSeed, ILicenseCallback callback, boolean doLogging, IBasicServerPolicy licensePolicy ) {
		LogEvent invalidEvent = LicenseLogPolicy.POLICY.licenseInvalidEvent();
		
		LicenseLogPolicy.POLICY.examiningTable();
	
		List duplicates= new ArrayList();
		List availableLicenses = new ArrayList();
		
		// We might have just changed the product code, so need to fix it
		licensePolicy.resetCachedLicenseKeys();
		String[] masterFCDNKeyStrings = licensePolicy.getLicenseKeys();
		int lorranixProductCode = licensePolicy.getProductCode();
				
		unlimitedKeys = new HashSet();
		licenses = new ArrayList();
		// initialize this to the earliest date possible, forcing evaluation mode if
		// there are no licenses present *at all*, even if they have expired
		latestExpiryDate = new Date( 0 );
		
		// Add these keys until there are no more, concatenating the keys
		for (int index = 0; index < keyStrings.length; ++index) {
			String keyString = keyStrings[index];

			// Let the licening model have us not check twice
			if ( duplicates.contains( keyString ) )
				continue;
			
			try {
				// Create a key representation
				LicenseKey newKey = GenericLicenseKey.getKey( keyString );
				// See if its ok now !
				newKey.checkValid( masterFCDNKeyStrings, lorranixProductCode, licensePolicy );
				
				newKey.getCount();
			
				// Remember the key so a repeat is skipped
				duplicates.add( keyString ); 
					
				if ( newKey instanceof ITimeExpiredLicenseKey ) {
					// record the latest expiry date
					ITimeExpiredLicenseKey tekey = (ITimeExpiredLicenseKey) newKey;
					if ( tekey.getExpiryDate().after( latestExpiryDate ) ) { 
						latestExpiryDate = tekey.getExpiryDate();
						// A time-limited key is queued only when it extends the latest expiry date
						// and no real key has been seen so far. A real key seen later still
						// removes it in the folding loop.
						if ( !realKeys )
							availableLicenses.add( newKey );
					}
					
				} else if ( newKey.isEval() ) {
					// evaluation keys are not taken into the table
				} else { 
					realKeys = true; // we set not evaluation mode
					availableLicenses.add( newKey );
				}
			} catch ( ExpiredKeyException expired ) {
				Date tempDate = expired.getExpiryDate();
				// Expired keys still move the expiry date forward, which keeps the reported expiry
				// at the latest date seen even when every key has lapsed.
				if ( ( tempDate != null ) && tempDate.after( latestExpiryDate ) )
					latestExpiryDate = tempDate;
				
				if (doLogging) LicenseLogPolicy.POLICY.licenseKeyExpired( keyString );
			} catch ( DuplicateKeyException dupe ) {
				
				if (doLogging) LicenseLogPolicy.POLICY.licenseInvalidDuplicate( keyString );
			} catch ( KeyCombinationException kce ) {
				// slightly different log message for this compared to a bad key
				if (doLogging) LicenseLogPolicy.POLICY.licenseIncompatibleLicenseKey( keyString );
			} catch ( InvalidKeyException invalid ) {
				if (doLogging && invalidEvent.test())	
					invalidEvent.log( LicenseLogPolicy.POLICY.licenseInvalidMessage( keyString ) );
			}
		}
	
		// only do evaluation when we don't have legitamate keys to work from
		if ( availableLicenses.size() == 0 ) {
            EvaluationKey eKey = null;
			try {
				LogEvent examineSeedEvent = LicenseLogPolicy.POLICY.examineSeedEvent();
				if (examineSeedEvent.test() && doLogging) examineSeedEvent.log(LicenseLogPolicy.POLICY.examineSeedMessage( availableLicenses.size() ) );
				eKey = new EvaluationKey( evalSeed );
				eKey.checkValid( masterFCDNKeyStrings, lorranixProductCode, licensePolicy );
				// we have a good eval key, use the date from it
				availableLicenses.add( eKey );
				latestExpiryDate = eKey.getExpiryDate();

			} catch ( ExpiredKeyException expired ) {
				// this occurs when it is a valid evaluation date but has expired
				// in that case we should still prevent any "advanced" operation
				// until the date changes
				Date tempDate = expired.getExpiryDate();
				LogEvent evalExpiredEvent = LicenseLogPolicy.POLICY.evalExpiredEvent();
				if (doLogging && evalExpiredEvent.test()) evalExpiredEvent.log( LicenseLogPolicy.POLICY.evalExpiredMessage( tempDate ) );
				if ( ( tempDate != null ) && tempDate.after( latestExpiryDate ) )
					latestExpiryDate = tempDate;
			} catch ( InvalidKeyException ivalid ) {
				// do nothing on invalid keys here
			}
			
			
		}
		
		// Now that we have all keys, fold them into the table
		for ( int index=0; index < availableLicenses.size(); ++index ) {
			LicenseKey licenseKey = (LicenseKey) availableLicenses.get( index );
			// Time limited keys only count in evaluation mode, and only the latest one
			if ( ( licenseKey instanceof ITimeExpiredLicenseKey ) &&
					( realKeys ||
					((ITimeExpiredLicenseKey)licenseKey).getExpiryDate().before( latestExpiryDate ) ) )
				continue;

			Enumeration components = licenseKey.getType();
	
			StringBuilder logMessage = new StringBuilder();
			addComponents( components, this, logMessage, licenseKey );
			
			numberOfLicenses++;	
			licenses.add( licenseKey );

            LogEvent addToTableEvent = LicenseLogPolicy.POLICY.licenseAddToTableEvent();
			if (doLogging && addToTableEvent.test()) addToTableEvent.log( LicenseLogPolicy.POLICY.licenseAddToTableMessage( licenseKey.getString(), logMessage.toString(), licenseKey.getCount() ) );
							
			// key watchdog if needed
			if ( licenseKey instanceof ITimeExpiredLicenseKey ) {
                LogEvent willExpireEvent = LicenseLogPolicy.POLICY.licenseWillExpireEvent();
				if (doLogging && willExpireEvent.test()) willExpireEvent.log( LicenseLogPolicy.POLICY.licenseWillExpireMessage( licenseKey.getString(), ((ITimeExpiredLicenseKey)licenseKey).getExpiryDate() ) );
				ITimeExpiredLicenseKey tmp = (ITimeExpiredLicenseKey) licenseKey;
				tmp.setCallback( callback );
				tmp.start();
			}
		}
	
		// Real license keys have no expiry date
		if ( realKeys )
			latestExpiryDate = null;
	}
	
	private static void addComponents( Enumeration components, LicenseTable licenseTable, StringBuilder logMessage, LicenseKey licenseKey ) {
		// Walk the key type
		int type = licenseKey.getCount();
		while ( components.hasMoreElements() ) {
			String cName = (String) components.nextElement();
			
			// Remember if this is and unlimited key
			if ( licenseKey.isUnlimited() )
				licenseTable.unlimitedKeys.add( cName );
			
			// Finally add this to the table
			licenseTable.add( cName, type );
					
			// Collect the component names for the log message if asked to
			if ( logMessage != null ) {
				logMessage.append( cName );
				logMessage.append( " " );
			}
		}
	}
	
	public boolean isUnlimited( Object key ) {
		return unlimitedKeys.contains( key );
	}
	
	/**
	 *	Potential violation check.
	 */
	public boolean isNoViolations( Object key ) {
		return isUnlimited( key );
	}
	
	public void clear() {
		super.clear();
		unlimitedKeys.clear();
		licenses.clear();
	}
	
	/**
	 * The key set and license list are cloned as well, so changes to the copy's containers leave
	 * this table alone; the key objects themselves are shared.
	 */
	public Object clone() {
		LicenseTable table = (LicenseTable) super.clone();
		
		table.unlimitedKeys = (HashSet) unlimitedKeys.clone();
		
		if ( licenses != null )
			table.licenses = (ArrayList) licenses.clone();
			
		return table;
	}
	
	public boolean isEvalMode() {
		return !realKeys;
	}
	
	public Date getExpiryDate() {
		return latestExpiryDate;
	}
	
	/**
	 * Stops the timers of the time-limited keys; this should be called before the table is
	 * dropped.
	 */
	public void cancelLicenseTable() {
		if ( licenses == null )
			return;
			
		for ( int count = 0; count < licenses.size(); ++count ) {
			LicenseKey aKey =  (LicenseKey) licenses.get( count );
			if ( aKey instanceof ITimeExpiredLicenseKey ) {
				ITimeExpiredLicenseKey atekey = (ITimeExpiredLicenseKey) aKey;
				atekey.stop(); // remove all TimerTasks
			}
		}
	}
	
	/**
	 *	Get the number of (possibly combined) real keys in this
	 *	table
	 */
	public int getNumberOfLicenses() {
		return numberOfLicenses;
	}
	
	/**
	 *	Get a simple vector of the keys (or faux real keys )
	 *	for this service
	 */
	public ArrayList<LicenseKey> getLicenses() {
		// Just recreate the vector
		return (ArrayList<LicenseKey>) licenses.clone();
	}
}
