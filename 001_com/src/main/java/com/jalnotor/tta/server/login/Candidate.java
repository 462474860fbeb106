/*
 * Candidate holds one possible identity for a login attempt: a name in the webauth namespace, an
 * equivalent directory name, optional external credentials, a list of login features, a password
 * state with its prompt and warning, and a map of extended information. The two shorter
 * constructors both chain into the six-argument one. That constructor makes persistentName equal
 * to fullName, starts the password state at PASSWORD_OK and sets errorcode to 1. getFeatureList
 * returns a live view over the candidate's own feature list, and that view's get(name) filters the
 * list lazily by feature name. The password changer is transient, and deserialization resets it to
 * null.
 */
package com.jalnotor.tta.server.login;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class Candidate implements ILoginCodes, Serializable
{
    private static final long serialVersionUID = 4205272726088318047L;
    private String            fullName;
    private String            equivName;
    private String            persistentName;
    private String            externalURL;
    private String            externalUsername;
    private String            externalAuthType;
    private String            externalPassword;
    /**
     * Shared by every ILoginFeatureList view that getFeatureList returns; the views read and add
     * to this list directly rather than copying it.
     */
    private ArrayList<ILoginFeature> features;
    private int               pwState;
    private String            warningMessage;
    private String            passwordPrompt;
	/**
	 * Not serialized; readObject also sets it to null, so a deserialized candidate has no changer
	 * until setPasswordChanger is called again.
	 */
	private transient IPasswordChange passwordChanger;
    private int               errorcode;
    private boolean           usedAuthenticationToken;
	/**
	 * Stays null until the first setExtendedInfo call creates it; getExtendedInfo treats a null
	 * map as holding no entries.
	 */
	private Hashtable         extendedInfo;

    /**
     * The values getPasswordState returns; every constructor path starts pwState at PASSWORD_OK.
     */
    public final static int PASSWORD_OK = 0;
    public final static int PASSWORD_EXPIRED = 1;
    public final static int PASSWORD_EXPIRED_UNCHANGABLE = 2;
    public final static int PASSWORD_CHANGE_FAILED_TERMINALLY = 3;

    public final static String EXT_NT_DOMAIN = "ntdomain";
    public final static String EXT_NT_UID = "ntuid";
    public final static String EXT_NT_PASSWORD = "ntpassword";
    public final static String EXT_WEBTOP_SESSION_NAME = "webtop session";
    public final static String EXT_CHANGED_PASSWORD = "changed password";

    /** fullName is the absolute TFN name of a User within the
      * webauth namespace. equivName is an ENS name or an LDAP name or
      * anything else which will identify a TFN object to represent the User.
      */

    public Candidate (String fullName, String equivName)
    {
        this (fullName, equivName, null, null, null, null);
    }

    public Candidate (String fullName, String equivName, Candidate candidate)
    {
        // Takes the external credentials from the other candidate but the two names from the
        // arguments. persistentName becomes the new fullName rather than the source's value.
        // errorcode restarts at 1 and usedAuthenticationToken at false, because neither is copied.
        this (fullName, equivName, candidate.getExternalURL (),
              candidate.getExternalUsername (), candidate.getExternalAuthType (),
              candidate.getExternalPassword ());
        // The clone is a new list holding the same feature objects, so adding a feature to this
        // copy leaves the source candidate's list unchanged.
        this.features = (ArrayList<ILoginFeature>) candidate.features.clone ();
        this.pwState  = candidate.pwState;
        this.warningMessage = candidate.warningMessage;
        this.passwordPrompt = candidate.passwordPrompt;
        this.passwordChanger = candidate.passwordChanger;
		// The clone is shallow; a source without extended info leaves this copy's map null.
		if (candidate.extendedInfo != null)
			this.extendedInfo = (Hashtable) candidate.extendedInfo.clone ();
    }

        public Candidate (String fullName,
                          String equivName,
                          String externalURL,
                          String externalUsername,
                          String externalAuthType,
                          String externalPassword)
    {
        this.fullName         = fullName;
        this.equivName        = equivName;
        this.externalURL      = externalURL;
        this.externalUsername = externalUsername;
        this.externalAuthType = externalAuthType;
        this.externalPassword = externalPassword;
        // Later calls to setFqName do not touch persistentName, so the two can diverge.
        this.persistentName   = fullName;
        this.features         = new ArrayList<ILoginFeature> (5);
        this.pwState          = PASSWORD_OK;
        this.warningMessage   = null;
		this.errorcode		  = 1;
    }

    public String getFqName ()
    {
        return fullName;
    }

    public String getEnsEquivName ()
    {
        return equivName;
    }

    public String getExternalURL ()
    {
        return externalURL;
    }

    public String getExternalUsername ()
    {
        return externalUsername;
    }

    public String getExternalAuthType ()
    {
        return externalAuthType;
    }

    public String getExternalPassword ()
    {
        return externalPassword;
    }

    public String getPersistentName ()
    {
        return persistentName;
    }

    public ILoginFeatureList getFeatureList ()
    {
        // Each call builds a new wrapper, but all wrappers share the features list, so add through
        // any of them changes this candidate.
        return new ILoginFeatureList ()
        {
            @Override
            public Iterator<ILoginFeature> getAll ()
            {
                return features.iterator();
            }

            @Override
            public void add (ILoginFeature feature)
            {
                features.add (feature);
            }

            @Override
            public void add (String name, Object data)
            {
                // Wraps the pair in a SimpleLoginFeature and delegates to add(ILoginFeature).
                add (new SimpleLoginFeature (name, data));
            }

            @Override
            public Iterator<ILoginFeature> get (final String name)
            {
                // The filtering iterator below pulls from this unfiltered iterator and keeps at
                // most one matching feature buffered ahead.
                final Iterator all = getAll ();

                return new Iterator<ILoginFeature> ()
                {
                    ILoginFeature next;

                    @Override
                    public boolean hasNext ()
                    {
                        // A buffered match answers true at once. Otherwise one element is taken,
                        // dropped if its name differs, and hasNext recurses, so a run of n
                        // non-matching features costs n nested calls. For example, with features
                        // named b, b, a and name a, two calls discard the b entries and the third
                        // buffers a. getName must not return null, or equals throws.
                        if (next != null)
                            return true;
                        else if (all.hasNext ())
                        {
                            next = (ILoginFeature) all.next ();
                            if (!next.getName ().equals (name))
                                next = null;

                            return hasNext ();
                        }
                        else
                            return false;
                    }

                    @Override
                    public ILoginFeature next ()
                    {
                        // hasNext fills the buffer, and next hands it out and clears it. If no
                        // match remains, the underlying iterator is already exhausted, so
                        // all.next() throws NoSuchElementException.
                        if (hasNext ())
                        {
                            ILoginFeature ret = next;
                            next = null;
                            return ret;
                        }
                        else
                            return (ILoginFeature) all.next ();
                    }

                    @Override
                    public void remove ()
                    {
                        throw new UnsupportedOperationException ("Not supported yet.");
                    }
                };
            }
        };
    }

    /**
     * Only the current name changes; persistentName keeps its earlier value.
     */
    public void setFqName (String name)
    {
        fullName = name;
    }

	public void setErrorcode(int newErrorcode){
		errorcode = newErrorcode;
	}

	public int getErrorcode(){
		return errorcode;
	}

    public void setEnsEquivName (String name)
    {
        equivName = name;
    }

    public void setExternalURL (String external)
    {
        externalURL = external;
    }

    public void setExternalUsername (String external)
    {
        externalUsername = external;
    }

    public void setExternalAuthType (String external)
    {
        externalAuthType = external;
    }

    public void setExternalPassword (String external)
    {
        externalPassword = external;
    }

    public void setPersistentName (String external)
    {
        persistentName = external;
    }

    /**
     * @return one of the PASSWORD_ values
     */
    public int getPasswordState ()
    {
        return pwState;
    }

    public void setPasswordState (int state)
    {
        pwState = state;
    }

    public String getWarningMessage ()
    {
        return warningMessage;
    }

    public void setWarningMessage (String message)
    {
        warningMessage = message;
    }

    public void setPasswordPrompt (String prompt)
    {
        passwordPrompt = prompt;
    }

    public String getPasswordPrompt ()
    {
        return passwordPrompt;
    }

    /**
     * Sets the object which services requests to change the password.
     *
     * @param newPasswordChanger
     */
    public void setPasswordChanger (IPasswordChange newPasswordChanger)
    {
        this.passwordChanger = newPasswordChanger;
    }

    public IPasswordChange getPasswordChanger()
    {
        return this.passwordChanger;
    }

    public void setUsedAuthenticationToken (boolean set)
    {
        this.usedAuthenticationToken = set;
    }

    public boolean getUsedAuthenticationToken ()
    {
        return this.usedAuthenticationToken;
    }

	public Object getExtendedInfo (String selector)
	{
		// Returns null both when the selector is absent and when no extended info has been set.
		return extendedInfo == null ? null : extendedInfo.get (selector);
	}

	public void setExtendedInfo (String selector, Object object)
	{
		if (extendedInfo == null)
            extendedInfo = new Hashtable (2);

		extendedInfo.put (selector, object);
	}

    @Override
    public String toString ()
    {
        // Only the three names, the URL, the username and each feature's own toString appear here,
        // with one feature per line; the password and auth type are left out.
        StringBuilder sb = new StringBuilder ();
        sb.append ("Candidate : fullName=");
        sb.append (this.fullName);
        sb.append (" equivName=");
        sb.append (this.equivName);
        sb.append (" persistentName=");
        sb.append (this.persistentName);
        sb.append (" externaalURL=");
        sb.append (this.externalURL);
        sb.append (" externalUsername=");
        sb.append (this.externalUsername);
        sb.append (" features=[\n");

        for ( int i = 0; i<this.features.size (); i++)
        {
            sb.append ("   ");
            sb.append (this.features.get (i));
            sb.append ("\n");
        }
        sb.append ("]");

        return sb.toString ();
    }

    private void readObject(ObjectInputStream in)
         throws IOException, ClassNotFoundException
    {
        // Restores every non-transient field first, then clears the changer explicitly.
        in.defaultReadObject ();
        this.passwordChanger = null;
    }
}
