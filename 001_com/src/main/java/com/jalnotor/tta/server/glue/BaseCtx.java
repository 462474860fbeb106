/*
 * Holds state shared by the operation contexts: the user's directory context, whether the
 * connection is a peer connection, the fully qualified target name, and a numeric error code with
 * an optional extended-error attribute list. For callers not on a peer connection, names beginning
 * with an underscore are qualified with this host's DNS prefix. setExtendedError turns a
 * NamingException into a list of AsadAttribute entries. The content depends on the exception's
 * type and, for code 17, on whether the connection is a peer connection.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.asadutils.AsadConvert;
import com.jalnotor.tta.common.asadutils.AttributedException;
import com.jalnotor.tta.common.asadutils.ExtendedErrorException;
import com.jalnotor.tta.common.asadutils.JavaConvert;
import com.jalnotor.tta.common.jndi.auth.ResourceMapper;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class BaseCtx
    implements IBaseCtx
{  
    /**
     * Computed once when the class loads; if the local host name can't be resolved, the prefix
     * falls back to the literal localhost form.
     */
    private static final String localhostPrefix;
    static {
        String prefix;
        try {
            InetAddress thisMachine = InetAddress.getLocalHost();
            prefix = ".../_dns/" + thisMachine.getHostName() + '/';
        } catch (UnknownHostException e) {
            prefix = ".../_dns/localhost/";
        }
        localhostPrefix = prefix;
    }

    private DirContext                         userContext;
    protected String                           fqName;
    private boolean                            peerConnection;
    private int                                errorcode;
    private AsadList                           extendedError;

    /**
     * Drops any extended error recorded so far; the error code is left as it is.
     */
    public void setLoginCompleted(){
        extendedError = null;
    }

    public BaseCtx(DirContext userContext, boolean peerConnection, String fqName)
    {
        this.userContext = userContext;
        this.peerConnection = peerConnection;
        this.fqName = fqName;
        // Default code until a caller sets another one.
        this.errorcode = 16;
        // Only names from callers not on a peer connection that start with an underscore are
        // qualified: on host h1, "_x" becomes ".../_dns/h1/_x". Peer-connection names and null
        // stay unchanged, and setFQName later skips this step.
        if (this.fqName!=null && !peerConnection && this.fqName.startsWith("_")) {
            this.fqName = localhostPrefix + this.fqName;
        }
    }

    public DirContext getUserContext()
    {
        return userContext;
    }

    public String getFQName()
    {
        return fqName;
    }

    public void setFQName(String fqName)
    {
        this.fqName = fqName;
    }

    public boolean isPeerConnection()
    {
        return peerConnection;
    }

    public void setErrorcode(int code)
    {
        errorcode = code;
    }

    public void setExtendedError(int code, NamingException e)
    {
        errorcode = code;

        // An exception that already carries an AsadList is used as is, whatever the code.
        if (e instanceof ExtendedErrorException) {
    	this.extendedError = ((ExtendedErrorException)e).getAsadList();
    	return;
        } else if (e instanceof AttributedException) {
    	// The exception's own attributes are converted; a conversion failure is swallowed and the
    	// method still returns, keeping whatever list the conversion had built.
    	try {
		this.setExtendedError(((AttributedException)e).getAttributes());
	    } catch (NamingException x) {
	    }
	    return;
	} else if (e instanceof NamingSecurityException) {
    	    try {
    		// A security failure with a non-empty resource ID becomes a single resource attribute;
    		// a null or empty ID, or a failed lookup, falls through to the code 17 handling below.
    		String resource = ResourceMapper.getResourceID(e);
    		if (resource != null && resource.length() > 0) {
    		    this.setExtendedError(new BasicAttributes("resource", resource));
    		    return;
    		}
    	    } catch (NamingException x) {
    	    }
        }

        // For any other exception only code 17 builds an extended error; other codes keep any
        // earlier extended error, and with code 17 e must be non-null.
        if (errorcode != 17) {
            return;
        }
        if (isPeerConnection()) {
            // Just send it back.
            try {
                // The resolved object is cleared before the whole exception is converted; if
                // conversion fails, the root cause is dropped and conversion is retried, and a
                // second failure sets code 2.
                e.setResolvedObj(null);
                setExtendedErrorForPeer(e); // make into attributes
            } catch (NamingException x) {
                e.setRootCause(null);
                try {
                    setExtendedErrorForPeer(e);
                } catch (NamingException y) {
                    setErrorcode(2);
                }
            }
        } else {
            // Callers not on a peer connection get a single exception attribute holding
            // e.toString().
            try {
                // Just return the repr.
                setExtendedError(
                    new BasicAttributes("exception", e.toString())
                );
            } catch (NamingException x) {
                // Do nothing
            }
        }
    }

    private void setExtendedErrorForPeer(NamingException e)
    	throws NamingException
    {
    	Attributes attrs = new BasicAttributes(true);
    	attrs = JavaConvert.convertFromJavaObject(e, attrs, null);
    	setExtendedError(attrs);
    }

    private void setExtendedError(Attributes attrs)
    	throws NamingException
    {
    	// The previous list is replaced before attrs is read, so if reading throws, extendedError
    	// holds only the attributes converted so far.
    	extendedError = new AsadList(AsadAttribute.class);
	    for (NamingEnumeration atts = attrs.getAll(); atts.hasMore(); ) {
	        Attribute attr = (Attribute) atts.next();
	        AsadAttribute asadAttr = new AsadAttribute();
	        asadAttr.name(new AsadString(attr.getID()));
	        for (NamingEnumeration vals = attr.getAll(); vals.hasMore(); ) {
	            Object val = vals.next();
	    	    asadAttr.values().add(AsadConvert.mapToAsadValue(val));
	        }
	        // Set to the number of values just added, e.g. 1 for the single-valued resource
	        // attribute.
	        asadAttr.values_length(asadAttr.values().length());
	        extendedError.add(asadAttr);
	    }
    }

    public int getErrorcode()
    {
        return errorcode;
    }

    public AsadList getExtendedError()
    {
        return extendedError;
    }

}
