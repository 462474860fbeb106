package com.jalnotor.jndi.toolkit.utils;

import com.jalnotor.jndi.extensions.ContextNameResolver;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.DirContext;
import javax.naming.spi.NamingManager;

/**
 * Name and context pair
 *
 */
public class NameContextPair {
  Name name;
  Context ctx;
  boolean federated;

  /**
   * Create a new context and name pair.
   * @param nm The name portion.
   * @param ctx The context portion.
   * @param isFed Flag to indicate whether the operation is federated.
   */
  public NameContextPair(final Name nm, final Context ctx,
                         final boolean isFed) {
    name = nm;
    this.ctx = ctx;
    federated = isFed;
  }

  public boolean isFederated() {
    return federated;
  }

  public Name getName() {
    return name;
  }
  public Context getContext() {
    return ctx;
  }

  public DirContext getDirContext() {
    return (DirContext)ctx;
  }

  /**
   * The
   * <code>getFullResolvedName()</code> uses the CPE to get
   * an AltName and an AltNameContext.
   * A new Context is then created using the AltNameContext,
   * and appending any remaining unresolved name onto the AltName.
   * @param cpe The Cannot Proceed Exception that stores the information
   * @return The pair of name and context.
   * @throws NamingException when the operation fails.
   */
  public static NameContextPair
  getFullResolvedName (final CannotProceedException cpe)
  throws NamingException {
    // Both alternate fields must be set; either one being absent is reported as an unsupported
    // operation rather than a null failure.
    final Name altName = cpe.getAltName();
    if (altName == null) { // no AltName
      throw new OperationNotSupportedException("AltName field not set in CPE"); //$NON-NLS-1$
    }
    final Context altCtx = cpe.getAltNameCtx();
    if (altCtx == null) {
      throw new OperationNotSupportedException("AltNameCtx field not set in CPE"); //$NON-NLS-1$
    }

    return getFullResolvedName (altName, altCtx);
  }
  
  /**
   * Resolves the name and context as far as possible.
   * @param name The name to use.
   * @param context The context for the name.
   * @return Resolve name and context pair.
   * @throws NamingException when the operation fails.
   */
  public static NameContextPair getFullResolvedName (Name name, Context context)
  throws NamingException {
    // A trailing empty component, as from a trailing slash, is dropped so it is not appended to
    // the resolved name.
    name = CompositeNameParser.compositeName (name);
    if (!name.isEmpty() && name.get(name.size()-1).length() == 0) {
      name = name.getPrefix(name.size() - 1);
    }

	// set up the environment to resolve things
	final ContextNameResolver resolver = (ContextNameResolver)
	context.getEnvironment().get("java.naming.spi.ContextNameResolver"); //$NON-NLS-1$
	// The context must carry a resolver in its environment under this key, or no resolution is
	// possible.
	if (resolver == null) {
		throw new OperationNotSupportedException("Property not found: java.naming.spi.ContextNameResolver"); //$NON-NLS-1$
	}
    // Cloned because addAll below changes the name in place and the resolver's own copy must stay
    // untouched.
    Name altCtxName = (Name)resolver.getResolvedName(context).
      clone();
	Name fullname;
	// A single component joined to a non-composite resolved name is parsed with the context's own
	// syntax so it becomes compound parts rather than one opaque atom.
	if (name.size() == 1 && !(altCtxName instanceof CompositeName)) {
	    // Compound name; must first parse component
	    // This will only be valid after non-CompositeName is resolved
	    fullname = altCtxName.addAll(getNameParser(context).parse(name.get(0)));
	} else {
	    fullname = altCtxName.addAll(name);
	}

	// Resolve any further naming systems
	if (!altCtxName.isEmpty()) {
      // A pending CannotProceedException in the environment means resolution continues in the next
      // naming system through its continuation context.
      final CannotProceedException cpe = (CannotProceedException)
        context.getEnvironment().get(javax.naming.spi.NamingManager.CPE);
      if (cpe == null) {
        // Always true here, since the enclosing check has already established it.
        if (!altCtxName.isEmpty()) {
          context = (Context)new javax.naming.InitialContext(
            context.getEnvironment()).lookup("");
        }
      } else {
        context = (Context)javax.naming.spi.NamingManager.
          getContinuationContext(cpe).lookup("");
      }
    }
    // Marked not federated, unlike the pair from getFederatedResolvedName.
    return new NameContextPair(fullname, context, false);
  }

  /**
   * The
   * <code>getFederatedResolvedName()</code> uses the CPE to obtain an AltName
   * and an AltNameCtx. The resolved name of the context is prepended
   * to the current name. This information is then accumulated up the chained
   * CPEs until the last CPE is found. It is at that point a pair containing
   * a context/name is constructed and returned
   * @param cpe The Cannot Proceed Exception that stores the information
   * @return The pair of name and context.
   * @throws NamingException when the operation fails.
   */
  public static NameContextPair
  getFederatedResolvedName (final CannotProceedException cpe)
  throws NamingException {
    final Name altName = cpe.getAltName();
    if (altName == null) { // no AltName
      throw new OperationNotSupportedException("AltName field not set in CPE"); //$NON-NLS-1$
    }
    final Context altCtx = cpe.getAltNameCtx();
    if (altCtx == null) {
      throw new OperationNotSupportedException("AltNameCtx field not set in CPE"); //$NON-NLS-1$
    }

    return getFederatedResolvedName (altName, altCtx);
  }

  /**
   * Resolve the Federation name using the supplied name and context.
   * @param name The name to use.
   * @param context The context for the name.
   * @return Resolve the name and context pair.
   * @throws NamingException when the operation fails.
   */
  public static NameContextPair getFederatedResolvedName (final Name name, Context context)
  throws NamingException {
    Name fedname = CompositeNameParser.compositeName (name);
    if (!fedname.isEmpty() && fedname.get(fedname.size()-1).length() == 0) {
      fedname = fedname.getPrefix(fedname.size() - 1);
    }

    // Set up the environment to resolve things
    final ContextNameResolver resolver = (ContextNameResolver)
      context.getEnvironment().get("java.naming.spi.ContextNameResolver"); //$NON-NLS-1$
    if (resolver == null) {
      throw new OperationNotSupportedException("Property not found: java.naming.spi.ContextNameResolver"); //$NON-NLS-1$
    }
    // Cloned because addAll below changes it in place.
    final Name altCtxName = (Name)resolver.getResolvedName(context).clone ();

    // If there is a valid resolved name, need to update its context info
    if (!altCtxName.isEmpty() || !fedname.isEmpty()) {
      if (fedname.size() == 1 && !(altCtxName instanceof CompositeName)) {

        // Compound name; must first parse component
        // This will only be valid after non-CompositeName is resolved
        fedname = CompositeNameParser.compositeName(altCtxName.addAll(getNameParser(context).parse(fedname.get(0))));
      } else {
        fedname = CompositeNameParser.compositeName(altCtxName).addAll(fedname);
      }
    }

    final CannotProceedException cpe;
    // Resolve any further naming systems
    try {
      // Rethrowing leaves behaviour the same as having no try block at all.
      cpe = (CannotProceedException)context.getEnvironment().get (
        javax.naming.spi.NamingManager.CPE);
    } catch (final NullPointerException e) {
      throw e;
    }

    // if more to resolve then recurse
    if (cpe != null) {
      // Recursion runs until the environment holds no further CPE; each level's name is appended
      // after the deeper ones, so the outermost system's name comes first.
      final NameContextPair pair = getFederatedResolvedName(cpe);
      pair.name.addAll(fedname);
      return pair;
    }

    // if no further to resolve then store current context and name
    if (!altCtxName.isEmpty()) {
      context = (Context)new javax.naming.InitialContext(
        context.getEnvironment()).lookup("");
    }
    // Marked federated, unlike the pair from getFullResolvedName.
    return new NameContextPair (fedname, context, true);
  }

  /**
   * Get a Name Parser that supports Compound Names for a given context. <p>
   *
   * If the context does not support Compound Names then an instance of
   * CompositeNameParser is returned. Otherwise, the Name Parser provided
   * by the context is used.
   * @param context The context to use.
   * @return The Name Parser for the context provided.
   * @throws NamingException when the operation fails.
   */
  private static NameParser getNameParser(final Context context)
  throws NamingException {
    final NameParser parser = context.getNameParser(""); //$NON-NLS-1$
    // NIS name parsers are replaced by a composite name parser
    final String cls = parser.getClass().getName();
    // Parsers from this package are matched by class name prefix and replaced with a composite
    // name parser.
    if (cls.startsWith("com.sun.jndi.nis.")) { //$NON-NLS-1$
      System.err.println("Using replacement name parser for " + //$NON-NLS-1$
                         parser.getClass().getName());
      return new CompositeNameParser();
    }
    return parser;
  }
}
