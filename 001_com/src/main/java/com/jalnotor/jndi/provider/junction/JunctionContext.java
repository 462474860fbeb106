package com.jalnotor.jndi.provider.junction;

import com.jalnotor.jndi.provider.schema.ISchemaConstants;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.ContextNotEmptyException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;

/**
 * A dynamic context for serving junctions.
 *
 * A junction acts as a Context, where it stores its children in a hashtable. Nested hashtables are subcontexts,
 * References are junctions to other namespaces.
 *
 * Starting at the root Context, a child Context can be created with a call to createSubcontext, or by binding null.
 */
public class JunctionContext extends SimplePartialCompositeContext {
	/**
	 * Shared children tables keyed by the "id" property, so every root context with the same id
	 * sees the same namespace.
	 */
	static final Hashtable allJunctionNamespaces = new Hashtable();

	/** this Context's child Context hashtable. **/
	Hashtable children;

	/**
	 * @param inTable our environment
	 * @param parent our parent for composite name parsing
	 * @param name our name in the parent
	 * @param children our children, or null for a root context
	 **/
	protected JunctionContext( Hashtable inTable,
							   JunctionContext parent,
							   String name,
							   Hashtable children )
			throws NamingException {
		super( inTable, parent, name );
		// Null children marks a root context, which takes its table from the shared map below.
		this.children = children;

		// if this context was built by the environment, populate the namespace
		// with the population entries
		if ( children == null ) {
			String id = getPropertyString( "id" );
			if ( id == null ) {
				throw new ConfigurationException( "No junction namespace id." );
			}

			synchronized ( allJunctionNamespaces ) {
				// default to our existing hashtable
				this.children = (Hashtable)allJunctionNamespaces.get( id );
				if ( this.children == null ) {
					this.children = new Hashtable();
					allJunctionNamespaces.put( id, this.children );

					// populate the initial namespace
					String population = getPropertyString( "population" );
					if ( population != null ) {
						StringTokenizer st = new StringTokenizer( population, ",: \n\t\r" );
						while ( st.hasMoreTokens() ) {
							String next = st.nextToken();
							// Population runs only when the id is first seen; later roots with the
							// same id never repopulate.
							createSubcontext( next );
						}
					}
				}
			}
		}
	}

	public JunctionContext( JunctionContext inCtx )
			throws NamingException {
		super( inCtx );
		// Shares, not copies, the children table, so changes through the copy are visible in the
		// original.
		children = inCtx.children;
	}

	public void verifyProperties() throws NamingException {
	}

	protected String getPropertyProtocolName() {
		return "junction";
	}

	/**
	 * return an the index to the component that will be the subscontext that does the resolving. The default implementaion returns the size of the name.
	 **/
	@Override
	public int spliceName( Name inName )
			throws NamingException {
		// Walks nested Hashtables; a Reference ends the walk, and the next component belongs to
		// the target namespace.
		Hashtable here = children;
		int nameSize = inName.size();
		for ( int i = 0; i < nameSize; i++  ) {
			Object obj = here.get( inName.get( i ) );

			// if this component is not in out children treat the whole
			// name as ours
			if ( obj == null ) {
				return nameSize;
			}

			// if this object is a reference, we have found
			// a junction subcontext, otherwise, go a level deeper
			if ( obj instanceof Reference ) {
				// Example: for a/b/c with b a Reference, 2 is returned and c is passed on to b.
				return i+1;
			}
			// Any child that is neither a Reference nor a Hashtable would fail this cast.
			here = (Hashtable)obj;
		}

		return nameSize;
	}

	protected Object pc_resolveLeafNode(CompositeName name, Continuation cont)
		throws NamingException {

		// a junction reference resolves to itself, anything else is resolved by the superclass
		Reference sub = lookupReference( name, cont );
		if ( sub != null ) {
			return sub;
		}

		return super.pc_resolveLeafNode( name, cont );
	}

	/**
	 * retrieve a reference from the hashtable of children.
	 **/
	Reference lookupReference( Name inName, Continuation cont )
			throws NamingException {
		Hashtable here = children;
		int nameSize = inName.size();
		for ( int i = 0; i < nameSize; i++  ) {
			Object obj = here.get( inName.get( i ) );

			// if this component is not in our children the name is not found
			if ( obj == null ) {
				throw nameNotFound( inName, cont );
			}

			// if this object is a reference, we have found
			// a junction subcontext, otherwise, go a level deeper
			if ( obj instanceof Reference ) {
				return (Reference)obj;
			}
			here = (Hashtable)obj;
		}

		// Null means the whole name named a nested Hashtable, not a junction.
		return null;
	}

	public Object lookup( Name inName ) throws NamingException {
		// drop empty name components
		Name cleanName = removeEmptyComponents( inName );

		// if the name if internal, then we look it up here
		int resolveIndex = spliceName( cleanName );
		// a trailing empty component after an internal (non-junction) name names that context itself
		if ( resolveIndex == cleanName.size() && resolveIndex > 0 && cleanName.get( resolveIndex - 1 ).isEmpty() ) cleanName = cleanName.getPrefix( --resolveIndex );
		// Checked after spliceName, so spliceName also runs on empty names, where it returns 0.
		if ( isEmpty( cleanName ) ) {
			return copy();
			}
		else if ( resolveIndex < cleanName.size() ) {
			// The remainder after the junction is resolved through the next naming system.
			return nns_lookup( cannotProceed( cleanName, null, resolveIndex ) );
		}
		// we have the reference, lets follow it
		Reference res = lookupReference( cleanName, null );
		if ( res == null ) {
			return super.lookup( cleanName );
		}
		// A name that ends exactly on a Reference gets the target object, and links are followed.
		return followLink( getObjectInstance( res, cleanName ), cleanName );
	}

	public Object lookupLink( Name inName ) throws NamingException {
		// drop empty name components
		Name cleanName = removeEmptyComponents( inName );

		// if the name if internal, then we look it up here
		int resolveIndex = spliceName( cleanName );
		// a trailing empty component after an internal (non-junction) name names that context itself
		if ( resolveIndex == cleanName.size() && resolveIndex > 0 && cleanName.get( resolveIndex - 1 ).isEmpty() ) cleanName = cleanName.getPrefix( --resolveIndex );
		if ( isEmpty( cleanName ) ) {
			return copy();
			}
		else if ( resolveIndex < cleanName.size() ) {
			return nns_lookupLink( cannotProceed( cleanName, null, resolveIndex ) );
		}
		// we have the reference, lets follow it
		Reference res = lookupReference( cleanName, null );

		// we aren't called if we don't have the name, but return
		// an object if its not a reference (this is the case for
		// objects that are subcontexts of a junction subcontext.
		return res == null ? super.lookup( cleanName ) : getObjectInstance( res, cleanName );
	}

	protected Object f_lookupLink( FlatName inName, Continuation inCont )
			throws NamingException {
		if ( isEmpty( inName ) ) {
			return copy();
		}

		// get the stored object
		Object obj = children.get( inName.get(0) );
		if ( obj == null ) {
			throw nameNotFound( inName, inCont );
		}
		else if ( obj instanceof Reference ) {
			return obj;
		}

		// nested junction instance
		return getObjectInstance( obj, inName );
	}

	/**
	 * Enumerates the children, skipping keys whose values are gone (null) while looking ahead.
	 */
	private abstract static class ChildEnumerator extends BaseListEnumerator {
		private final Hashtable table;
		private final Enumeration enm;
		private String pendingKey;
		private Object pendingObj;
		ChildEnumerator( Hashtable table ) {
			this.table = table;
			this.enm = table.keys();
		}
		public boolean hasMore() throws NamingException {
			while ( pendingObj == null && enm.hasMoreElements() ) {
				pendingKey = (String)enm.nextElement();
				pendingObj = table.get( pendingKey );
			}
			return pendingObj != null;
		}
		public Object next() throws NamingException {
			if ( !hasMore() ) {
				throw new NoSuchElementException();
			}
			String key = pendingKey;
			Object obj = pendingObj;
			pendingKey = null;
			pendingObj = null;
			return entry( key, obj );
		}
		abstract Object entry( String key, Object obj ) throws NamingException;
	}

	protected NamingEnumeration f_listBindings(Continuation inCont)
			throws NamingException {
		// return an enumerator on the keys
		return new ChildEnumerator( children ) {
			Object entry( String key, Object obj ) throws NamingException {
				return new Binding( key, JunctionContext.this.getObjectInstance( obj, new FlatName( key ) ) );
			}
		};
	}

	protected NamingEnumeration f_list( Continuation inCont )
			throws NamingException {
		final String classname = getClass().getName();

		return new ChildEnumerator( children ) {
			Object entry( String key, Object obj ) {
				// for unexpanded junction links use their target classname
				if ( obj instanceof Reference ) {
					// Reports the target class without building the junction's object.
					return new NameClassPair( key, ((Reference)obj).getClassName() );
				}

				// for expanded links use our classname
				return new NameClassPair( key, classname );
			}
		};
	}

	protected Attributes f_getAttributes(FlatName inName, String[] attrIds, Continuation inCont)
			throws NamingException {
		// if not empty
		if ( !isEmpty( inName ) ) {
			Object obj = lookup( inName );
			if ( obj instanceof DirContext ) {
				// A DirContext child supplies its own attributes; anything else falls back to this
				// context's.
				return ((DirContext)obj).getAttributes( "", attrIds );
			}
		}

		//otherwise return this context's attributes
		Attributes a = new BasicAttributes( true );
		a.put( ISchemaConstants.LCOBJECTCLASS, "top" );
		return stripAttributes( a, attrIds );
	}

	protected void f_bind( FlatName inName, Object inObj, Attributes inAttrs, Continuation inCont ) throws NamingException {
		if ( inObj == null ) {
			// Binding null creates a subcontext, and bind with a null object does so too.
			f_createSubcontext( inName, inAttrs, inCont );
		}
		else if ( isEmpty( inName ) ) {
			throw new NameAlreadyBoundException();
		}
		else if ( !( inObj instanceof Reference ) ) {
			// Only References can be bound; subcontexts arise only from null or createSubcontext.
			throw new InvalidAttributesException( "Cannot bind this type of object." );
		}
		else {
			synchronized( children ) {
				if ( children.containsKey( inName.get( 0 ) ) ) {
					throw new NameAlreadyBoundException();
				}
				// The check and the put are under one lock, so two concurrent binds of one name
				// cannot both succeed.
				children.put( inName.get( 0 ), inObj );
			}
		}
	}

	protected void f_rebind( FlatName inName, Object inObj, Attributes inAttrs, Continuation inCont ) throws NamingException {
		if ( inObj == null ) {
			f_createSubcontext( inName, inAttrs, inCont );
		}
		else if ( isEmpty( inName ) ) {
			throw new NameAlreadyBoundException();
		}
		else if ( !( inObj instanceof Reference ) ) {
			throw new InvalidAttributesException( "Cannot bind this type of object." );
		}
		else {
			synchronized ( children ) {
				// Rebind silently replaces anything, including a non-empty subcontext table.
				children.put( inName.get( 0 ), inObj );
			}
		}
	}

	protected DirContext f_createSubcontext( FlatName inName, Attributes inAttrs, Continuation inCont ) throws NamingException {
		if ( isEmpty( inName ) ) {
			throw new NameAlreadyBoundException();
		}

		DirContext ch = null;
		synchronized( children ) {
			if ( children.containsKey( inName.get( 0 ) ) ) {
				throw new NameAlreadyBoundException();
			}
			children.put( inName.get( 0 ), new Hashtable() );
			// Looked up under the same lock, so the returned context wraps the table just
			// inserted.
			ch = (DirContext)f_lookupLink( inName, inCont );
		}

		return ch;
	}

	protected void f_unbind( FlatName inName, Continuation inCont ) throws NamingException {
		if ( isEmpty( inName ) ) {
			super.f_unbind( inName, inCont );
		}
		else {
			synchronized( children ) {
				Object obj = children.get( inName.get(0) );
				if ( null == obj ) {
					throw nameNotFound( inName, inCont );
				}
				else if ( ( obj instanceof Dictionary ) && !(( (Dictionary)obj).isEmpty() ) ) {
					throw namingException( ContextNotEmptyException.class, inCont );
					}
				else {
					children.remove( inName.get( 0 ) );
				}
			}
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( super.toString() ).append( "\n" );

		try {
			sb.append( "name: " ).append( getNameInNamespace() ).append( "\n" );
		}
		catch ( NamingException e ) {
			// do nothing
		}
		// Empty-name failures above are ignored so toString never throws.
		sb.append( "id: " ).append( getPropertyString( "id" ) ).append( "\n" );

		return sb.toString();
	}
}
