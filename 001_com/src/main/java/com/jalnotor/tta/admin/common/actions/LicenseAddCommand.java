package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.license.DuplicateKeyException;
import com.jalnotor.tta.common.license.ExpiredKeyException;
import com.jalnotor.tta.common.license.GenericLicenseKey;
import com.jalnotor.tta.common.license.InvalidKeyException;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Adds comma- or space-separated license keys to the array master's config entry, or to the local
 * entry when the master cannot be reached. The result holds pairs: "licenseaddsuccess" with a key,
 * or an exception with a key.
 */
public class LicenseAddCommand extends BaseCommand{
	/**
	 * A list of 'bad' licenses that have been rejected so far
	 * and the exceptions that rejected them.
	 */
	Vector badLicenses = new Vector(), 
			badLicenseExceptions = new Vector();
	
	/**
	 * A list of 'good' licenses that have been successfully accepted so far
	 */
	Vector goodLicenses = new Vector();

	/**
	 * Set when the master is this host. It disables tryMaster only; keys are still written to
	 * masterPropName, which is then the local entry.
	 */
	boolean neverDoLocal;

	DirContext cfgctx;

	String masterPropName, localPropName = "";

	public void execute() throws Exception
	{ 
    	String licenseKeyList = arguments[1].toString();
 
		IBasicServerPolicy bsPolicy = CCContextProvider.getBasicServerPolicy();
		
		/*
		 * Find the config entries of the local host and of the array master.
		 */
		cfgctx = CCContextProvider.resolveToContextInTFN( ".../_service/sco/tta/config" );
		NamingEnumeration localRes = cfgctx.search(  "", "(lorranix-config-host-dns-peer="+BootstrapValues.instance().getPeerHost()+")", new SearchControls() );
		// When no entry matches, localPropName stays "" and the next getAttributes reads the
		// context root.
		if( localRes.hasMore() )
			  localPropName = (( SearchResult ) localRes.next()).getName();
		String masterHost = cfgctx.getAttributes(localPropName).get( "lorranix-config-host-master" ).get().toString();
		
		NamingEnumeration masterRes = cfgctx.search(  "", "(lorranix-config-host-dns-peer="+masterHost+")", new SearchControls() );
		// When the master host matches no entry, masterPropName stays null.
		if( masterRes.hasMore() )
		{
			masterPropName = (( SearchResult ) masterRes.next()).getName();
			if( masterPropName.equals(localPropName) )
			  neverDoLocal = true;
			if( masterRes.hasMore() )
			{
				// further matches for the master are ignored
			}
		}

		int lastBadCount = 0;

		addKeys( new StringTokenizer( licenseKeyList, ", " ), bsPolicy);

		/*
		At this point we may have a list of bad license keys.
		We optimistically try to add them again - invalid ones will probably continue to be so
		but some may be valid now.
		 */
		while( lastBadCount!=badLicenses.size() )
		{
			lastBadCount = badLicenses.size();
			
			// A copy is enumerated because the lists are replaced before addKeys refills them.
			Enumeration enu = ((Vector)badLicenses.clone()).elements();
			badLicenses = new Vector();
			badLicenseExceptions = new Vector();
			addKeys( enu, bsPolicy );
		}

		Vector vRet = new Vector();
		Enumeration goodLicenses_e = goodLicenses.elements();
		while( goodLicenses_e.hasMoreElements() )
		{
			vRet.addElement( "licenseaddsuccess" );
			vRet.addElement( goodLicenses_e.nextElement() );
		}

		Enumeration bad_e = badLicenses.elements();
		Enumeration badExceptions_e = badLicenseExceptions.elements();
		// Both lists grow together, so the pairs stay aligned: the exception, then its key.
		while( bad_e.hasMoreElements() && badExceptions_e.hasMoreElements() )
		{
			vRet.addElement( badExceptions_e.nextElement() );
			vRet.addElement( bad_e.nextElement() );
		}

		setResult(vRet);
	}

	private void addKeys( Enumeration enu, IBasicServerPolicy bsPolicy ) throws NamingException
	{
		// The existing keys and product code are read once per pass, so keys added earlier in the
		// same pass are not in existingLic.
		String existingLic[] = bsPolicy.getLicenseKeys();
		int prodCode = bsPolicy.getProductCode();

		while( enu.hasMoreElements() )
		{
			String licKey = (String)enu.nextElement();
			boolean added = false, tryMaster = !neverDoLocal, tryLocal;

			/*
			Valid keys are written to the master's config entry first.
			If that fails with a CommunicationException the key is
			written to the local config entry instead.
			Other NamingExceptions are propagated.
			 */

			InvalidKeyException _ike = null;
			try
			{
				GenericLicenseKey.getKey(licKey).checkValid(existingLic, prodCode, bsPolicy);
				added = true;
			}
			catch (ExpiredKeyException ex)
			{
				_ike = ex;
			}
			catch (InvalidKeyException ike)
			{
				_ike = ike;
			}

			if( !added )
			{
				badLicenses.addElement( licKey );
				badLicenseExceptions.addElement( _ike );
				continue;
			}

			// Only a CommunicationException falls back to the local entry; other naming errors
			// abort the whole command.
			try
			{
				changeAttribs( licKey, masterPropName, bsPolicy );
				tryLocal = false;
				goodLicenses.addElement( licKey );
			}
			catch( CommunicationException coe )
			{
				tryLocal = true;
			}
			catch( NamingException nce )
			{
				throw nce;
			}
			catch( InvalidKeyException ike )
			{
				tryLocal = false;
				badLicenses.addElement( licKey );
				badLicenseExceptions.addElement(ike);
			}

			if( tryLocal )
			{
				try
				{
					changeAttribs( licKey, localPropName, bsPolicy );
					goodLicenses.addElement( licKey );
				}
				catch( InvalidKeyException ike )
				{
					badLicenses.addElement( licKey );
					badLicenseExceptions.addElement(ike);
				}
			}
		}
	}

	/**
	 * Adds key to the multi-valued license attribute of propName, creating the attribute if it is
	 * missing. A key already present throws DuplicateKeyException before anything is written.
	 */
	private void changeAttribs( String key, String propName, IBasicServerPolicy bsPolicy ) throws InvalidKeyException, NamingException
	{
		boolean needToAdd = false;
		Attribute att = null; 

		att = cfgctx.getAttributes(propName).get( "lorranix-config-host-license-keys" );
		if( att == null )
		{
		  needToAdd = true;
		  att = new BasicAttribute( "lorranix-config-host-license-keys" );
		}

		if( att.contains(key) )
		  throw new DuplicateKeyException(key);
		
		att.add(key);
		Attributes atts = new BasicAttributes();
		atts.put( att );
		// ADD_ATTRIBUTE is used when the attribute did not exist; otherwise the whole value set is
		// replaced.
		if( needToAdd )
		{
		  cfgctx.modifyAttributes( propName, DirContext.ADD_ATTRIBUTE, atts );
		}
		else
		  cfgctx.modifyAttributes( propName, DirContext.REPLACE_ATTRIBUTE, atts );

		// if a new license has been added then we need to recalc it
		bsPolicy.resetCachedLicenseKeys();
	}
}
