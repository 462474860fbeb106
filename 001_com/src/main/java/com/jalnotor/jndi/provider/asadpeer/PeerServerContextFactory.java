package com.jalnotor.jndi.provider.asadpeer;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.utils.NameContextPair;
import com.jalnotor.tta.common.asad.AsadObject;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/*
 * Context factory for the peer server context. The base ASAD context is
 * created by the factory named in java.naming.asadpeer.factory.initial
 * (AsadContextFactory by default), and properties listed in
 * java.naming.asadpeer.properties are propagated to it.
 */
 
public class PeerServerContextFactory extends BaseContextFactory {
    public final static String ASADPEER_FACTORY_INITIAL =
	"java.naming.asadpeer.factory.initial";
    /* There is no need to set this property on the initial request */
    public final static String ASADPEER_BASENAME =
	"java.naming.asadpeer.basename";
    public final static String ASADPEER_PROPLIST =
	"java.naming.asadpeer.properties";

    public Object getObjectInstance(Object ref, Name name,
				    Context nameCtx, Hashtable environment)
		throws Exception {

	AsadObjectContext ctx;
	AsadObject at;
	ObjectFactory f;

	if (nameCtx != null && !(nameCtx instanceof AsadObjectContext))
	    return null; // Let someone else handle this.

	if (ref != null && !(ref instanceof AsadObject))
	    return null; // Let someone else handle this.

	if (environment == null)
	    return null; // Let someone else handle this.

	at = (AsadObject)ref;

	String initialFactoryName =
	    (String)environment.get(ASADPEER_FACTORY_INITIAL);

	if (initialFactoryName == null) {
	    f = new AsadContextFactory();
	} else {
	    // This must name a class that implements ObjectFactory with a public no-arg constructor;
	    // otherwise the reflective call or the cast throws.
	    f = (ObjectFactory)Class.forName(initialFactoryName).newInstance();
	}

	/* Remove the base name, if it has been supplied. It will
	 * be re-added to the remaining names on the way back up.
	 */
	if (ref == null && environment.containsKey(ASADPEER_BASENAME)) {
	    environment = (Hashtable)environment.clone();
	    environment.remove(ASADPEER_BASENAME);
	}

	CompositeName basename =
	    (CompositeName)environment.get(ASADPEER_BASENAME);
	CompositeName offset = null; // to be calculated
	CompositeName contextName = null; // to be calculated
	if (basename == null) {
	    /* There is no base, which is kind of bogus.
	     * Then again, the user could be doing something
	     * that doesn't really have anything to do with
	     * an absolute name.
	     */
	    contextName = new CompositeName();
	} else {
		/* The context name is the tail of the object's name
		 * that appears after the base name.
		 */
		CompositeName light =
			new CompositeName(at.header().name().toString());

		// The object's name has to lie under the base name. For example, base "x/y" and object
		// "x/y/z" give the context name "z".
		if (!light.startsWith(basename)) {
			throw new NamingException("Internal error");
		}
		contextName = (CompositeName)light.getSuffix(basename.size());
	}

	ctx = (AsadObjectContext)f.getObjectInstance(ref, name, nameCtx,
						     environment);
	// Property propagation and federation handling are done only on the initial request, with no
	// reference and no name context.
	if (ref == null && nameCtx == null) {
	    // Do propagation stuff.
	    String propList = (String)environment.get(ASADPEER_PROPLIST);
	    if (propList != null) {
		// The list may be separated by spaces, commas or newlines; properties that are listed but
		// missing from the environment are skipped.
		StringTokenizer tokens = new StringTokenizer(propList,
							     " ,\n");
		while (tokens.hasMoreTokens()) {
		    String propName = tokens.nextToken();
		    Object propValue = environment.get(propName);
		    if (propValue != null)
			ctx.addToEnvironment(propName, propValue);
		}
	    }

	    // collect the federated resolved name, if any, into the offset
	    offset = new CompositeName();
	    ctx = getRemotePeerServerContext(environment, contextName, ctx, offset);
	    if (ctx != null) {
		    // The remote base name is the peer object's name plus any federated resolved prefix,
		    // so nested lookups can remove it again.
		    CompositeName rempeerbasename = new CompositeName(ctx.getAsadObject().header().name().toString());
		    rempeerbasename.addAll(offset);
		    ctx.addToEnvironment(ASADPEER_BASENAME, rempeerbasename);
	    }
	}

	if (ctx == null)
	    return null;
	
	return getLocalPeerServerContext(environment, contextName, ctx, offset);
    }

	protected AsadObjectContext getLocalPeerServerContext(
						Hashtable environment,
						CompositeName n,
						AsadObjectContext ctx,
						Name offset)
		throws NamingException {
		return new PeerServerContext(environment, n, ctx, offset);
	}

	protected AsadObjectContext getRemotePeerServerContext(
						Hashtable environment,
						CompositeName n,
						AsadObjectContext ctx,
						Name offset)
		throws NamingException {

		// The environment key used by the JNDI SPI for continuation; when it is present, its
		// resolved name becomes the offset prefix.
		CannotProceedException cpe = 
			 (CannotProceedException)environment.get("java.naming.spi.CannotProceedException");
		if (cpe != null) {
			Name resolvedName = NameContextPair.getFederatedResolvedName(cpe).getName();
			// Appends to the offset passed in by the caller; the caller reads that same object
			// after the call returns.
			offset.addAll(resolvedName);
		}
		
		return ctx;		
	}
}
