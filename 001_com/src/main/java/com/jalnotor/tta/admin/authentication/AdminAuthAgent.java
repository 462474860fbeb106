/*
 * Caches admin credentials by resource string and, for each JNDI environment, decides whether to
 * fall back to the resource's protocol entry or to prompt the user. When the agent is built, a
 * one-line session token file is read and deleted if it is readable. Its token is then stored as a
 * simple credential under each protocol named in the admin configuration. Lookups go through
 * getCredential: first the exact resource, then its protocol, then a subclass prompt through
 * storeCredentialFromUser, with start and end events sent to registered listeners around the
 * prompt. It also formats certificate fingerprints and can add a self-signed CA to the trust
 * store.
 */
package com.jalnotor.tta.admin.authentication;

import com.jalnotor.cid.common.URLParser;
import com.jalnotor.jndi.auth.BasicAuthAgent;
import com.jalnotor.jndi.auth.Closeable;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.ILazyNameClassPair;
import com.jalnotor.jndi.extensions.CancelledNamingException;
import com.jalnotor.tta.admin.common.AdminConfig;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.config.IBasicServerPolicy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.InterruptedNamingException;
import javax.naming.NamingException;
import javax.swing.event.EventListenerList;

public abstract class AdminAuthAgent extends BasicAuthAgent 
{
    // Keys that can be put into the environment used to obtain the
    // credential context.
    
    public static final String PROMPT_KEY = "com.jalnotor.tta.admin.authentication.prompt";
    /**
     * An absent value or "true" (any case) lets a resource fall back to its protocol entry, and
     * any other value turns that off. PROMPT_KEY works the same way with "always".
     */
    public static final String USEPROTOCOL_KEY = "com.jalnotor.tta.admin.authentication.useprotocol";
    
    /**
     * Shared empty result, so getNames and getRoles return an empty array and never null when they
     * have nothing.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    // A table of credentials keyed by resources
    
    private Hashtable resources;
    
    // A list of auth listeners
    
    private EventListenerList listenerList;

    // Whether we are only accepting fresh credentials
    
    private boolean exactResourceCaching;
   
    /**
     * The token becomes the credential's name, with type "simple" and no credential object. One
     * Credential instance is stored under every protocol: with protocols "a|b" the same object
     * goes under "a" and "b". With no token or no protocol list, the table starts empty.
     */
    public AdminAuthAgent() 
    {     
	Credential credential;
	
	resources = new Hashtable(2);
	listenerList = new EventListenerList();	
	
	String sessionToken = 
	    loadSessionToken(BootstrapValues.instance().getSessionTokenFile());

	if (sessionToken != null) 
	{
	    credential = new Credential(sessionToken, "simple", null);
	    String protocols = AdminConfig.authenticationProtocols();
	   
	    if (protocols != null) 
	    {
		StringTokenizer tokenizer = new StringTokenizer(protocols, "|");
		
		while (tokenizer.hasMoreTokens()) 
		{
		    String protocol = tokenizer.nextToken();
		    resources.put(protocol, credential);
		}
	    }
	}
    }

    /**
     * Once this is called, getCredential stops falling back to protocol entries for the rest of
     * this agent's life, so only exact resource entries or a prompt can supply a credential.
     */
    public void supplyFreshCredentials() 
    {
	exactResourceCaching = true;
    }

    public void addAuthListener(IAuthListener listener) 
    {
	listenerList.add(IAuthListener.class, listener);
    }
    
    public void removeAuthListener(IAuthListener listener) 
    {
	listenerList.remove(IAuthListener.class, listener);
    }
    
    /**
     * EventListenerList stores class and listener in alternating slots, so the loop steps by two
     * from the end and notifies the most recently added listener first.
     */
    protected void fireStartAuth() 
    {	
	Object[] listeners = this.listenerList.getListenerList();
	
	if (listeners.length == 0) 
	{
	    return;
	}
	
	for (int i = listeners.length-2; i>=0; i-=2) 
	{
	    if (listeners[i] == IAuthListener.class) 
	    {
		((IAuthListener)listeners[i+1]).startGetAuth();
	    }
	}
    }
	
    protected void fireEndAuth() 
    {
	Object[] listeners = this.listenerList.getListenerList();
	
	if (listeners.length == 0) 
	{
	    return;
	}
	
	for (int i = listeners.length-2; i>=0; i-=2) 
	{
	    if (listeners[i] == IAuthListener.class) 
	    {
		((IAuthListener)listeners[i+1]).endGetAuth();
	    }
	}
    }

    /**
     * Reads only the first line, trims it, then deletes the file so the token is used once. A null
     * or empty path, a path that is missing, unreadable or not a file, an empty file, or an I/O
     * error gives null.
     */
    private String loadSessionToken(String filename) 
    {
	String sessionToken = null;
	FileReader fileReader;
	
	if (filename == null || filename.equals("")) 
	{
	    return null;
	}
	
	File file = new File(filename);
	
	if (file.exists() && file.isFile() && file.canRead()) 
	{
	    try 
	    {
		fileReader = new FileReader(file);
		BufferedReader reader = new BufferedReader(fileReader);
		sessionToken = reader.readLine();
		
		if (sessionToken != null) 
		{
		    sessionToken = sessionToken.trim();
		}
		
		reader.close();
		file.delete();
	    } 
	    catch (IOException e) 
	    {
		return null;
	    }
	} 

	return sessionToken;
    }
   
    /**
     * A non-null name is also passed to AdminAuth, which keeps it only if no user name is recorded
     * yet.
     */
    public void login(Closeable closeable, String name) 
    {
	super.login(closeable, name);

	if (name != null) 
	{
	    AdminAuth.instance().setUserName(name);
	}
    }
    
    /**
     * Prompting is on when the key is absent or equals "always" ignoring case; any other value,
     * such as "never", turns it off.
     */
    public static boolean prompt(Hashtable env) 
    {
	String promptPolicy = (String)env.get(PROMPT_KEY);
	return (promptPolicy == null) || 
	    promptPolicy.equalsIgnoreCase("always");
    }

    public static boolean useprotocol(Hashtable env) 
    {
	String useProtocol = (String)env.get(USEPROTOCOL_KEY);
	return (useProtocol == null) || useProtocol.equalsIgnoreCase("true");
    }

    /**
     * Returns the stored credential object only when the cached credential's name equals the
     * requested name ignoring case and the requested type also matches; otherwise it returns null.
     */
    public  Object getCredentials(String name, 
				  String type, 
				  Object context, 
				  Hashtable env) throws NamingException 
    {
	Object credentials = null;
	String resource = getResource(env);
	
	if (resource != null) 
	{
	    Credential credential = getCredential(resource, prompt(env), useprotocol(env));
	    
	    if (credential != null && credential.getName().equalsIgnoreCase(name)) 
	    {
		credentials = credential.getCredentials(type, context);
	    }
	}
	
	return credentials;
    }
    
    public  String[] getNames(Hashtable env) throws NamingException 
    {
	String[] names = EMPTY_STRING_ARRAY;
	String resource = getResource(env);
	
	if (resource != null) 
	{
	    Credential credential = getCredential(resource, prompt(env), useprotocol(env));

	    if (credential != null) 
	    {
		names = credential.getNames();
	    }
	}
	
	return names;
    }
    
    /**
     * An empty resource returns null before any lookup. The protocol entry is tried only if
     * useprotocol is set, exactResourceCaching is off and getProtocol returns a value. The prompt
     * flag decides only whether to ask: storeCredentialFromUser(resource) always passes prompt
     * false on to getCredentialFromUser.
     */
    public  Credential getCredential(String resource, 
				     boolean prompt, 
				     boolean useprotocol) throws NamingException 
    {
	String protocol = null;
	Credential credential = null;

	if (resource.length() == 0) 
	{
	    return null;
	}
	
	credential = (Credential)resources.get(resource);

	protocol = getProtocol(resource);
	
	if (credential == null && useprotocol && !exactResourceCaching && protocol != null) 
	{
	    credential = (Credential)resources.get(protocol);
	}
	
	if (credential == null && prompt) 
	{
	    credential = storeCredentialFromUser(resource);
	}
	
	return credential;
    }
    
    /**
     * A string that URLParser rejects gives null, which turns off both protocol fallback and
     * protocol copying for that resource.
     */
    private String getProtocol(String resource) 
    {
	String protocol = null;

	try 
	{
	    URLParser parser = new URLParser(resource);
	    protocol = parser.getProtocol();
	} 
	catch (MalformedURLException e) {}
	
	return protocol;
    }
    
    /**
     * Subclasses get a credential from the user here; storeCredentialFromUser caches what it
     * returns.
     */
    public abstract Credential getCredentialFromUser(String resource, boolean prompt, String name) 
	throws InterruptedNamingException;
        
    /**
     * The default refuses every certificate, so promptForCAAcceptance adds nothing to the trust
     * store unless a subclass overrides this.
     */
    public boolean acceptCertificate(X509Certificate certificate) 
	throws NoSuchAlgorithmException, CertificateEncodingException 
    {
	return false;
    }

    public boolean acceptCleanedArray(String certFileName, ArrayList<String> errors) 
    {
	return false;
    }
    
    /**
     * Same as the three-argument form with a null name.
     */
    public final Credential storeCredentialFromUser(String resource, boolean prompt) 
	throws InterruptedNamingException 
    {
	return storeCredentialFromUser(resource, prompt, null);
    }
    
    /**
     * Listeners see start and end around the prompt; an interruption is passed on, and after any
     * other non-cancel failure the end event is fired and null is returned.
     */
    public final Credential storeCredentialFromUser(String resource, boolean prompt, String name) 
	throws InterruptedNamingException 
    {    
	fireStartAuth();
	
	try 
	{
	    Credential credential = getCredentialFromUser(resource, prompt, name);

	    if (resource != null && credential != null) 
	    {
		resources.put(resource, credential);
	    }

	    String protocol = null;

	    if (resource != null) 
	    {
		protocol = getProtocol(resource);
	    }

	    if (protocol != null) 
	    {
		// The protocol key gets a copy only if nothing is stored under it yet, so an existing
		// protocol credential such as the session token is kept. If nothing was stored for the
		// resource, nothing is copied.
		copyCredential(resource, protocol);
	    }
	    
	    fireEndAuth();
	    return credential;
	}
	catch (CancelledNamingException e) 
	{
	    // A cancellation is rethrown before fireEndAuth, so listeners that got the start event get
	    // no end event for it.
	    throw e;
	}
	catch (InterruptedNamingException e) 
	{
	    fireEndAuth();
	    throw e;
	}
	catch (Exception e) 
	{
	    e.printStackTrace();
	    fireEndAuth();
	}

	return null;
    }
    
    public final Credential storeCredentialFromUser(String resource) 
	throws InterruptedNamingException 
    {
	return storeCredentialFromUser(resource, false);
    }
    
    public void copyCredential(String resource, String alternateResource) 
	throws InterruptedNamingException 
    {
	Credential credential = (Credential)resources.get(resource);

	if (credential != null && !resources.containsKey(alternateResource)) 
	{
	    resources.put(alternateResource, credential);
	}
    }
    
    /**
     * Writes each digest byte as two uppercase hex digits and puts colons between bytes, so a
     * 20-byte SHA-1 digest gives 20*2+19 = 59 characters. The & 0x0f after the shift removes sign
     * extension: byte 0xFF is -1, -1 >> 4 is still -1, and masking gives 15, which is 'F'.
     */
    public static String getSHA1Fingerprint(X509Certificate certificate) 
	throws CertificateEncodingException, NoSuchAlgorithmException 
    {
	byte[] data = certificate.getEncoded();
	byte[] digest = MessageDigest.getInstance("SHA1").digest(data);
	char[] encData = new char[digest.length * 2 + digest.length - 1];
	
	for (int i=0; i<digest.length; i++) 
	{
	    encData[3*i]   = HEXDIGITS[(digest[i] >> 4) & 0x0f];
	    encData[3*i+1] = HEXDIGITS[(digest[i]) & 0x0f];

	    // This check leaves out the colon after the last byte, which the array has no slot for.
	    if (3*i+2 < encData.length) 
	    {
		encData[3*i+2] = ':';
	    }
	}

	return new String(encData);
    }

    /**
     * Same layout with a 16-byte MD5 digest: 16*2+15 = 47 characters.
     */
    public static String getMD5Fingerprint(X509Certificate certificate) 
	throws CertificateEncodingException, NoSuchAlgorithmException 
    {
	byte[] data = certificate.getEncoded();
	byte[] digest = MessageDigest.getInstance("MD5").digest(data);
	char[] encData = new char[digest.length * 2 + digest.length - 1];
	
	for (int i=0; i<digest.length; i++) 
	{
	    encData[3*i]   = HEXDIGITS[(digest[i] >> 4) & 0x0f];
	    encData[3*i+1] = HEXDIGITS[(digest[i]) & 0x0f];

	    if (3*i+2 < encData.length) 
	    {
		encData[3*i+2] = ':';
	    }
	}
	
	return new String(encData);
    }

    /**
     * Indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] HEXDIGITS = 
    {
	'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C','D', 'E', 'F' 
    };
    
    /**
     * Accepts only a two-certificate chain in either order: one self-signed certificate (issuer DN
     * equals subject DN) and one whose issuer DN equals that CA's subject DN. If acceptCertificate
     * approves the CA, it is stored in the policy trust store under the alias "Temp CA" and true
     * is returned. Any exception while doing so gives false.
     */
    public boolean promptForCAAcceptance(X509Certificate[] certificates) 
    {
	if (certificates.length != 2) 
	{
	    return false;
	}
	
	int caCertIndex = -1;
	int terminalCertIndex = -1;
	
	try 
	{
	    fireStartAuth();
	    
	    // If both certificates are self-signed, index 0 is taken as the CA. The finally block
	    // sends the end event even on the early false returns, but a chain of the wrong length
	    // sends no events at all.
	    if (certificates[0].getIssuerDN().equals(certificates[0].getSubjectDN())) 
	    {
		caCertIndex = 0;
	    }
	    else if (certificates[1].getIssuerDN().equals(certificates[1].getSubjectDN())) 
	    {
		caCertIndex = 1;
	    }
	    else 
	    {
		return false;
	    }
	    
	    terminalCertIndex = caCertIndex == 0 ? 1 : 0;
	    
	    if (!certificates[terminalCertIndex].getIssuerDN().equals(certificates[caCertIndex].getSubjectDN())) 
	    {
		return false;
	    }
	    
	    try 
	    {	
		if (acceptCertificate(certificates[caCertIndex])) 
		{
		    IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
		    KeyStore trustStore = policy.getTrustStore();
		    trustStore.setCertificateEntry("Temp CA", certificates[caCertIndex]);
		    policy.setTrustStore(trustStore);
		    
		    return true;
		}

		return false;
	    } 
	    catch (Exception e) 
	    {
		return false;
	    }	    
	} 
	finally 
	{
	    fireEndAuth();
	}
    }

    /**
     * In this base class no roles are reported, mayPerform allows every operation, and
     * performsRole always answers false.
     */
    public String[] getRoles(Hashtable env) throws NamingException 
    {
	return EMPTY_STRING_ARRAY;
    }

    public String[] getRoles(Hashtable env, String criteria) throws NamingException 
    {
	return EMPTY_STRING_ARRAY;
    }

    public boolean mayPerform(int operation, ILazyNameClassPair original, ILazyNameClassPair target, IAuthPolicy policy, Hashtable env) throws NamingException 
    {
	return true;
    }

    public boolean performsRole(Hashtable env, String role) throws NamingException 
    {
	return false;
    }

    public boolean performsRole(Hashtable env, String role, String name) throws NamingException 
    {
	return false;
    }

    /**
     * When no credential is found, credential.getName() throws NullPointerException, which is
     * caught so the answer is false.
     */
    public boolean representsName(Hashtable env, String name) throws NamingException 
    {

	boolean retValue = false;

	try 
	{
	    String resource = getResource(env);

	    if (resource != null) 
	    {
		Credential credential = getCredential(resource, prompt(env), useprotocol(env));
		retValue = credential.getName().equalsIgnoreCase(name);
	    }
	} 
	catch (NullPointerException e) {}

	return retValue;
    }
    
    /**
     * Holds one name, a type tag and an opaque credential object. getNames returns the internal
     * array itself, so writing into it changes the stored name.
     */
    public static class Credential 
    {
	String[] names;
	String type;
	Object credentials;
	
	public Credential(String name, String type, Object credentials) 
	{
	    this.names = new String[] { name };
	    this.type = type;
	    this.credentials = credentials;
	}
	
	public String getName() 
	{
	    return names[0];
	}
	
	public String[] getNames() 
	{
	    return names;
	}
	
	/**
	 * Types are compared ignoring case, so a request for "SIMPLE" matches a credential built with
	 * "simple".
	 */
	public Object getCredentials(String type, Object context) 
	{
	    if (this.type.equalsIgnoreCase(type)) 
	    {
		return credentials;
	    }
	    else 
	    {
		return null;
	    }
	}
    }
}
