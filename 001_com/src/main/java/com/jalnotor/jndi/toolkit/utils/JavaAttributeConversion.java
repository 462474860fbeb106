/*
 * Maps Java objects to and from directory attribute sets in the javaObject schema style, and back.
 * An object becomes objectclass values, a class name, the names of its type hierarchy, factory and
 * codebase, encoded reference addresses or serialized bytes. A set of such attributes becomes a
 * Reference, a link reference or a deserialized object. convertFromJavaObject picks one converter
 * by the object's type and writes into a clone of the caller's attributes, while
 * convertToJavaObject picks the reverse path by which attributes are present. An attrorder array
 * limits which attributes are written, with null meaning all of them. The class keeps no mutable
 * state, only constants.
 */
package com.jalnotor.jndi.toolkit.utils;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.cid.common.Serialize;
import com.jalnotor.cid.common.StringSplitter;
import com.jalnotor.jndi.factory.InitialContextObjectFactory;
import com.jalnotor.jndi.provider.schema.ISchemaConstants;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;

import javax.naming.BinaryRefAddr;
import javax.naming.CommunicationException;
import javax.naming.LinkRef;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

public class JavaAttributeConversion 
{

    public static final String 	JAVA_CLASS_NAME 						= "javaclassname";
    public static final String 	JAVA_CODEBASE 							= "javacodebase";
    public static final String 	JAVA_CLASS_NAMES 						= "javaclassnames";
    public static final String 	JAVA_SERIALIZED_DATA 					= "javaserializeddata";
    public static final String 	JAVA_FACTORY 							= "javafactory";
    public static final String 	JAVA_REFERENCE_ADDRESS 					= "javareferenceaddress";
    public static final String	JAVA_DOC								= "javadoc";

    public static final String 	JAVA_SERIALIZED_OBJECT_URL 				= "javaserializedobjecturl";
    /**
     * These are values placed in or looked for inside objectclass, not attribute IDs.
     */
    public static final String 	JAVA_OBJECT 							= "javaobject";
    public static final String 	JAVA_CONTAINER 							= "javacontainer";
    public static final String 	JAVA_NAMING_REFERENCE 					= "javanamingreference";
    public static final String 	JAVA_SERIALIZED_OBJECT 					= "javaserializedobject";
    public static final String	JAVA_MARSHALLED_OBJECT					= "javamarshalledobject";
    public static final String	JAVA_ATTRIBUTISABLE_OBJECT				= "javaattributisableobject";

    /**
     * Delimiters for javareferenceaddress entries: '#' by default, '$' when a string address
     * itself begins with '#', so the first character of each stored value always tells the decoder
     * which delimiter to split on.
     */
    static final String hash = "#";
    static final String dollar = "$";

    /**
     * The attributes this class writes or reads; isAttributeUsed tests membership
     * case-insensitively and removeUsedAttributes strips them, keeping objectclass.
     */
    static final String[] attributeNames = {
    	ISchemaConstants.LCOBJECTCLASS,
        JAVA_SERIALIZED_OBJECT_URL,
        JAVA_SERIALIZED_DATA,
        JAVA_CLASS_NAME,
        JAVA_CLASS_NAMES,
        JAVA_FACTORY,
        JAVA_CODEBASE,
        JAVA_REFERENCE_ADDRESS,
        JAVA_DOC
    };

    /**
     * convertToReference compares a stored class name to this exactly to decide whether to rebuild
     * a LinkRefWithFactory.
     */
    static final String LINK_CLASS_NAME = LinkRef.class.getName();

    /**
     * Returns true when an objectclass value equals javaobject, ignoring case, and javaclassname
     * is present with javaserializeddata or javaserializedobjecturl. It also returns true when a
     * value equals javanamingreference and javaclassname is present. Null attributes or a missing
     * objectclass give false, and each objectclass value is cast to String.
     */
    public static boolean representsJavaObject( Attributes attrs ) throws NamingException
    {
        if ( attrs == null ) return false;

        Attribute objectclass = attrs.get(ISchemaConstants.LCOBJECTCLASS);
        if (objectclass == null) return false;

        for (Enumeration classes=objectclass.getAll(); classes.hasMoreElements(); )
            {
            String thisclass = (String)classes.nextElement();

            if ( thisclass.equalsIgnoreCase(JAVA_OBJECT))
                {
                if ( null != attrs.get(JAVA_CLASS_NAME) && 
                		( null != attrs.get(JAVA_SERIALIZED_DATA) || null != attrs.get(JAVA_SERIALIZED_OBJECT_URL)))
                return true;
                }

            if ( thisclass.equalsIgnoreCase(JAVA_NAMING_REFERENCE))
            if ( null != attrs.get(JAVA_CLASS_NAME) ) return true;
        }

        return false;
    }

    /**
     * True for non-null objects of a type that convertFromJavaObject has a branch for; a
     * Referenceable that is not Serializable can still fail there if getReference is unsupported.
     */
    public static boolean representableJavaObject(Object obj)
    {
    	return obj!=null && ( obj instanceof Reference || obj instanceof Referenceable || obj instanceof Serializable || obj instanceof Attributisable );
    }
    
    public static boolean isAttributeUsed( String attribute )
    {
    	if ( attribute != null ) return filterContains(attributeNames, attribute);

    	return false;
    }

    /**
     * A null array stands for all attributes, so it counts as using them; an empty array gives
     * false.
     */
    public static boolean isAttributeUsed( String[] attrs )
    {
    	if ( attrs==null ) return true;

    	for ( int i = 0 ; i < attrs.length ; i++ )
    		if (isAttributeUsed( attrs[i] )) return true;

    	return false;
    }

    /**
     * Returns a clone without the bookkeeping attributes, leaving only user data; the loop walks
     * the original set so removals from the clone do not disturb the enumeration.
     */
    public static Attributes removeUsedAttributes( Attributes attrs ) throws NamingException
    {
        Attributes newAttrs = (Attributes)attrs.clone();

        for ( NamingEnumeration enumm = attrs.getAll() ; enumm.hasMore() ; )
        {
            Attribute attr = (Attribute)enumm.next();
            String name = attr.getID();

            if ( name.equalsIgnoreCase(ISchemaConstants.LCOBJECTCLASS) ) continue;

            if ( isAttributeUsed( name ) ) newAttrs.remove(name);
        }

        return newAttrs;
    }

    public static Attributes convertFromJavaObject( Object obj, Attributes attrs, String[] attrorder) throws NamingException
    {
        Attributes	newAttrs			= null;
        NamingException	fallBackError	= null;

        // The converters write into this clone rather than into the caller's set; null starts an
        // empty case-insensitive set.
        if ( attrs == null ) newAttrs = new BasicAttributes(true);
        else 				 newAttrs = (Attributes)attrs.clone();

        // Order is important:Attributisable and Reference are Serializable too

        if ( obj instanceof Attributisable ) 
            return convertFromAttributisable( (Attributisable)obj, newAttrs, attrorder );

        if ( obj instanceof Reference ) 
            return convertFromReference( (Reference)obj, newAttrs, attrorder );

        if ( obj instanceof Referenceable )
        {
            // getReference() may not be supported - so just store the error
            // to throw it later if no Reference or serializable object is found

            Reference ref = null;
            try { ref = ((Referenceable)obj).getReference(); }
            catch (OperationNotSupportedException e) { fallBackError = e; }

            // A null Reference, like an unsupported getReference, falls through to the
            // Serializable branch. The stored error is rethrown only when that branch does not
            // apply.
            if ( ref != null ) return convertFromReference( ref, newAttrs, attrorder );
        }

        if ( obj instanceof Serializable ) 
            return convertFromSerializable( (Serializable)obj, newAttrs, attrorder );

        if ( fallBackError != null) throw fallBackError;

        throw new OperationNotSupportedException("Object must be at least Serializable");
    }


    /**
     * Serialized data wins over a URL, and either wins over reference attributes; with neither
     * present, javaclassname is required or convertToReference throws. attrs must not be null.
     */
    public static Object convertToJavaObject( Attributes attrs ) throws NamingException
    {
        if( attrs.get(JAVA_SERIALIZED_DATA) != null ) return convertToSerializable( attrs );
        if( attrs.get(JAVA_SERIALIZED_OBJECT_URL) != null ) return convertToSerializable( attrs );

        return convertToReference( attrs );
    }


    public static Attributes convertFromAttributisable( Attributisable obj, Attributes newAttrs, String[] attrorder ) throws NamingException
    {
    	  if( newAttrs==null ) return newAttrs;

    	  Attribute objectclass = newAttrs.get( ISchemaConstants.LCOBJECTCLASS );
    	  // If objectclass already lists javaattributisableobject the set is returned unchanged,
    	  // without calling toAttributes.
    	  if( objectclass!=null ) if( objectclass.contains( JAVA_ATTRIBUTISABLE_OBJECT ) ) return newAttrs;

    	  Attributes serverattrs = obj.toAttributes(attrorder);
    	  // The object's own attributes form the base. A caller attribute with a new ID is added
    	  // whole, while a shared ID gets a clone of the object's attribute plus the caller's
    	  // values, so serverattrs itself is not changed. Example: object {cn=a} and caller {cn=b,
    	  // sn=c} give {cn=a,b, sn=c}.
    	  Attributes allattrs = (Attributes)serverattrs.clone();

    	  // Now merge the given attributes into the object's attributes

    	  for(NamingEnumeration attrsonly = newAttrs.getAll(); attrsonly.hasMore(); )
    	  {
			 Attribute oldattr = (Attribute)attrsonly.next();
			 Attribute serverattr = serverattrs.get(oldattr.getID());

			 if( serverattr == null )
			 {
		   	   allattrs.put( oldattr );
			   continue;
			 }

			 serverattr = (Attribute)serverattr.clone();

			 // add any values

		     for(NamingEnumeration newattrs = oldattr.getAll(); newattrs.hasMore();)
		     	serverattr.add( newattrs.next() );

			 allattrs.put( serverattr );
		  }

    	  return allattrs;
    }

    /**
     * Writes the reference's metadata into newAttrs in place, each item only if attrorder allows
     * it; a null class name, factory or codebase is skipped by addAttribute. newAttrs must not be
     * null.
     */
    public static Attributes convertFromReference( Reference ref, Attributes newAttrs, String[] attrorder ) throws NamingException
    {
        if (filterContains(attrorder, ISchemaConstants.LCOBJECTCLASS)){
            addObjectclass(newAttrs, JAVA_OBJECT);
            addObjectclass(newAttrs, JAVA_NAMING_REFERENCE);
        }
        if( filterContains( attrorder, JAVA_CLASS_NAME ) )
            addAttribute(newAttrs, JAVA_CLASS_NAME, ref.getClassName());
        // The names come from loading the named class, so a class that cannot be loaded adds
        // nothing.
        if( filterContains( attrorder, JAVA_CLASS_NAMES ) )
            addClassNames(newAttrs, ref.getClassName());
        if( filterContains( attrorder, JAVA_FACTORY ) )
            addAttribute(newAttrs, JAVA_FACTORY, ref.getFactoryClassName());
        if( filterContains( attrorder, JAVA_CODEBASE ) )
            addAttribute(newAttrs, JAVA_CODEBASE, ref.getFactoryClassLocation());

        if( filterContains(attrorder, JAVA_REFERENCE_ADDRESS) )
        {
            Attribute newattr = new BasicAttribute(JAVA_REFERENCE_ADDRESS);
            for (int count=0 ; count < ref.size() ; count++)
            {
                RefAddr addr = ref.get(count);
                String type = addr.getType();
                String delimiter = hash;
                String str = null;

                if ( addr instanceof StringRefAddr ) {
                    str = (String)(addr.getContent());
                    if (str.length() > 0 && str.charAt(0) == hash.charAt(0))
                        delimiter = dollar;
                } else if( addr instanceof BinaryRefAddr ) {
                    str = hash + Base64.encode( (byte[])(addr.getContent()) );
                } else
                    throw new NamingException("Unsupported RefAddr: " + addr.getClass().getName());

                // The type must not contain the chosen delimiter, because the decoder splits on it
                // to find the type. Content may contain it, since decoding takes everything after
                // the third delimiter.
                if ( type.indexOf(delimiter.charAt(0)) >= 0 )
                    throw new NamingException("Unsupported RefAddr type: " + type);

                newattr.add( delimiter + count + delimiter + addr.getType() + delimiter + str);
            }

            newAttrs.put(newattr);
        }

        return newAttrs;
    }

    /**
     * Builds the Reference from class name, factory and codebase, then decodes each
     * javareferenceaddress value in the order the attribute enumerates them. The stored index is
     * skipped, so it does not set the position of an address.
     */
    public static Reference convertToReference( Attributes attrs ) throws NamingException
    {
        String classname = (String)getValue(attrs, JAVA_CLASS_NAME);
        String factory = (String)getValue(attrs, JAVA_FACTORY);
        String codebase = (String)getValue(attrs, JAVA_CODEBASE);
        Attribute refattr = attrs.get(JAVA_REFERENCE_ADDRESS);

        if ( classname == null )
            throw new NamingException("Attribute not found: '" + JAVA_CLASS_NAME + "'");

        Reference ref = new Reference(classname, factory, codebase);
        if ( refattr == null ) return ref;

        for ( Enumeration refs = refattr.getAll() ; refs.hasMoreElements() ;)
        {
            String str = (String)(refs.nextElement());
            if (str.length() == 0) continue;
            
            // The first character of each value is used as its delimiter, so values written with
            // '#' and with '$' both parse.
            StringSplitter tok = new StringSplitter( str,str.substring(0,1) );
            // Values with fewer than four tokens are skipped silently rather than reported.
            if (tok.countTokens() < 4) continue;
            
            tok.nextToken(); // ignore empty token before the leading delimiter
            tok.nextToken(); // ignore index
            
            String type = tok.nextToken();
            String entry = str;
            str = tok.nextToken();
            if (str.length() > 0) {
                // The content is cut from the raw entry after the third delimiter so that
                // delimiters inside it survive. Example: #0#URL#a#b gives indexOf('#',1)=2,
                // indexOf('#',3)=6, start 7, content a#b.
                int start = entry.indexOf(entry.charAt(0), entry.indexOf(entry.charAt(0), 1) + 1) + 1;
                ref.add(new StringRefAddr(type, entry.substring(start)));
            } else {
                // An empty content token marks the binary form and the following token holds the
                // Base64 text; without that token the address is dropped.
                if( tok.hasMoreTokens() )
                	ref.add(new BinaryRefAddr(type, Base64.decode( tok.nextToken() )));
            }
        }
            
        // Only a class name exactly equal to LinkRef's becomes a link: its LinkAddress content is
        // the link name, and a missing factory defaults to InitialContextObjectFactory.
        if ( !classname.equals(LINK_CLASS_NAME) ) return ref;

        RefAddr ldapLink = ref.get("LinkAddress");
        if ( ldapLink!=null && ldapLink.getContent()!=null ) {

            String ldapURL = ldapLink.getContent().toString();
            if ( factory == null ) 
                factory = InitialContextObjectFactory.class.getName();
            
            return new LinkRefWithFactory(ldapURL, factory, codebase);
        }
                        
        // A LinkRef class name without LinkAddress content stays a plain Reference.
        return ref;
    }
    

    /**
     * Writes into attrs in place, so attrs must not be null. javaclassnames comes from the
     * object's runtime class hierarchy.
     */
    public static Attributes convertFromSerializable( Serializable obj, Attributes attrs, String[] attrorder ) throws NamingException
    {
        if( filterContains( attrorder, JAVA_SERIALIZED_DATA ) )
            addAttribute(attrs, JAVA_SERIALIZED_DATA, serialize( obj ));
        if( filterContains( attrorder, ISchemaConstants.LCOBJECTCLASS ) ){
            addObjectclass(attrs, JAVA_OBJECT);
            addObjectclass(attrs, JAVA_SERIALIZED_OBJECT);
        }
        if( filterContains( attrorder, JAVA_CLASS_NAME ) )
            addAttribute(attrs, JAVA_CLASS_NAME, obj.getClass().getName());
        if( filterContains( attrorder, JAVA_CLASS_NAMES ) )
            addClassNames( attrs, obj.getClass() );

        return attrs;
    }


    /**
     * Stored bytes take precedence over the URL; when both are absent the error names only
     * javaserializeddata.
     */
    public static Object convertToSerializable( Attributes attrs  ) throws NamingException
    {
    	byte[] bytes = (byte[])getValue( attrs, JAVA_SERIALIZED_DATA );
    	if( bytes!=null ) return deserialize( bytes );

        String url = (String)getValue( attrs, JAVA_SERIALIZED_OBJECT_URL);
        if( url!=null ) return loadFromURL( url );

        throw new NamingException("Attribute not found: '" + JAVA_SERIALIZED_DATA + "'");
    }

    static byte[] serialize(Serializable data) throws NamingException
    {
      try
      {
        return Serialize.serialize(data);
      }
      catch( IOException e )
      {
        NamingException ne = new NamingException();
        ne.setRootCause( e );
        throw ne;
      }
    }


    /**
     * Any failure, including a class that cannot be found, is wrapped as a NamingException that
     * keeps the cause as its root cause.
     */
    static Object deserialize( byte[] data ) throws NamingException
    {
      try
      {
        return Serialize.deserialize( data );
      }
      catch( Exception e )
      {
        NamingException ne = new NamingException();
        ne.setRootCause( e );
        throw ne;
      }
    }


    /**
     * Returns whatever URL.getContent yields for that URL; malformed URLs and I/O failures both
     * become a CommunicationException carrying the cause.
     */
    static Object loadFromURL( String url ) throws NamingException
    {
      try
      {
        return new URL(url).getContent();
      }
      catch( Exception e )
      {
        NamingException ne = new CommunicationException();
        ne.setRootCause( e );
        throw ne;
      }
    }



    // Utility methods

    protected static boolean filterContains( String[] arr, String item ) 
    {
    	// Null means no filter, so every item is allowed. Array elements must be non-null because
    	// each one is dereferenced.
    	if ( arr == null ) return true;

    	for( int i = 0 ; i < arr.length ; i++ )
    		if ( arr[i].equalsIgnoreCase(item) ) return true;

    	return false;
    }

    protected static Attribute addClassNames( Attributes attrs, String classname )
    {
        // A class name that cannot be loaded adds no attribute and returns null.
        try { return addClassNames( attrs, Class.forName(classname) ); }
        catch( ClassNotFoundException e ) { return null; }
    }

    protected static Attribute addClassNames( Attributes attrs, Class c )
    {
      Attribute items = new BasicAttribute(JAVA_CLASS_NAMES);
      addClassNames(items, c);
      // Replaces any existing javaclassnames attribute and returns the previous one.
      return attrs.put(items);    
    }   

    static void addClassNames( Attribute attr, Class c )
    {
        // Walks the superclass chain, adding each class and then, recursively, every interface it
        // declares. For ArrayList the values start with java.util.ArrayList, then java.util.List
        // and the interfaces List extends. An interface reached twice is stored once, because an
        // unordered BasicAttribute ignores duplicate values.
        while ( c != null )
        {    
            attr.add( c.getName() );    

            Class[] intfs = c.getInterfaces();
            for ( int i=0; i < intfs.length ; i++ ) addClassNames(attr, intfs[i]);    

            c = c.getSuperclass();    
        }    
    }    


    protected static Attribute addAttribute( Attributes attrs, String attr, Object value)
    {
        // A null value adds nothing and returns null, so an absent reference field leaves no
        // attribute; otherwise any existing attribute with that ID is replaced.
        return (value == null)?
            null: attrs.put(attr, value);
    }

    protected static Attribute addObjectclass( Attributes attrs, String value)
    {
    	// Adds the value to the existing objectclass; if there is none,
    	// a new objectclass starting with 'javacontainer' is used

    	Attribute obclass = attrs.put( ISchemaConstants.LCOBJECTCLASS, "top" );
    	// put returns the previous objectclass; when there was one, it is put back with the new
    	// value, discarding the temporary "top". When there was none, "top" is replaced by
    	// javacontainer, so a fresh objectclass holds javacontainer plus the value.
    	if ( obclass == null )
    	{
    		attrs.put( ISchemaConstants.LCOBJECTCLASS, JAVA_CONTAINER );
    		obclass = attrs.get( ISchemaConstants.LCOBJECTCLASS );
    	}

        obclass.add(value);
        return attrs.put(obclass);
    }

    static Object getValue( Attributes attrs, String attrname ) throws NamingException
    {
        Attribute attr = attrs.get(attrname);

        // Don't throw an exception here. The callers
        // will do it in the right order

        if(attr==null) { return null; }

        // Returns one value of the attribute through Attribute.get, which throws if the attribute
        // holds no values.
        return attr.get();
    }


    /**
     * A LinkRef that also carries a factory class and its location, set through the classFactory
     * and classFactoryLocation fields inherited from Reference after the link constructor runs.
     */
    static class LinkRefWithFactory extends LinkRef {
        LinkRefWithFactory(String link, String factory, String location) {
            super (link);
            this.classFactory = factory;
            this.classFactoryLocation = location;
        }
        private static final long serialVersionUID = -182612633895356201L;
    }
}
