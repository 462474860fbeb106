/*
 * Implements a JNDI directory and event context over the ASAD request/response protocol. Each
 * naming operation builds an ASAD parameter packet and wraps it in an XAsadMessage from
 * getAsadMessageRequest with a numeric command code. It sends the message through the subclass's
 * submit, checks the reply with checkValid and passes it to handleError, which either throws a
 * mapped NamingException or returns true after a resource login so the operation calls itself
 * again. Names are made absolute by composeName against the name of the context's current
 * AsadObject. Recorded environment changes travel as operation properties on each message, and
 * list and search results are paged through ListEnumerator by transaction id.
 */
package com.jalnotor.jndi.provider.asadpeer;

import com.jalnotor.cid.common.Alarm;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.provider.schema.ISchemaConstants;
import com.jalnotor.jndi.search.CantRemoteSearchException;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.search.GlobalMatchFilterException;
import com.jalnotor.jndi.toolkit.provider.ToolkitContext;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;
import com.jalnotor.jndi.toolkit.utils.JavaAttributeConversion;
import com.jalnotor.tta.client.common.StringUtils;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadChangeNotifyParamRequest;
import com.jalnotor.tta.common.asad.AsadChangeNotifyParamResponse;
import com.jalnotor.tta.common.asad.AsadCreateParamRequest;
import com.jalnotor.tta.common.asad.AsadCreateParamResponse;
import com.jalnotor.tta.common.asad.AsadDeleteParamRequest;
import com.jalnotor.tta.common.asad.AsadDeleteParamResponse;
import com.jalnotor.tta.common.asad.AsadFeature;
import com.jalnotor.tta.common.asad.AsadFeatureList;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadLookupParamRequest;
import com.jalnotor.tta.common.asad.AsadLookupParamResponse;
import com.jalnotor.tta.common.asad.AsadModifyParamRequest;
import com.jalnotor.tta.common.asad.AsadModifyParamResponse;
import com.jalnotor.tta.common.asad.AsadName;
import com.jalnotor.tta.common.asad.AsadNoOpParamRequest;
import com.jalnotor.tta.common.asad.AsadObject;
import com.jalnotor.tta.common.asad.AsadRenameParamRequest;
import com.jalnotor.tta.common.asad.AsadRenameParamResponse;
import com.jalnotor.tta.common.asad.AsadResourceLoginRequest;
import com.jalnotor.tta.common.asad.AsadSearchParamRequest;
import com.jalnotor.tta.common.asad.AsadSearchParamRequest_V2;
import com.jalnotor.tta.common.asad.AsadSearchParamResponse;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.asad.AsadValue;
import com.jalnotor.tta.common.asad.AsadValues;
import com.jalnotor.tta.common.asadutils.AsadConvert;
import com.jalnotor.tta.common.asadutils.JavaConvert;
import com.jalnotor.tta.common.connection.asad.IAsadEventAcceptor;
import com.jalnotor.tta.common.connection.asad.IAsadNegotiateResponseContext;
import com.jalnotor.tta.common.connection.asad.XAsadMessage;
import com.jalnotor.tta.common.connection.josi.JosiObjectTable;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Referenceable;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.NamingListener;
import javax.naming.event.ObjectChangeListener;

/**
* Base directory context for the ASAD protocol.  Subclasses supply the
* connection by implementing submit and the negotiate response.
*/
public abstract class AbstractAsadContext extends ToolkitContext implements AsadObjectContext {

    /**
     * Attribute names under which connection and server facts are exposed; the ones listed in
     * OPERATIONAL_ATTRS are the names getRootObject fills from the negotiate response.
     */
    public static final String ANAME_CLIENTIP = "clientip"; // suggested client.
	public static final String ANAME_MAXTRANSACTIONHISTORY = "maxtransactionhistory"; // the server's max transaction history
	public static final String ANAME_NEGOTIATETYPE = "negotiatetype";
	public static final String ANAME_PORT = "port";

	public static final String ANAME_PROTOCOLVERSION = "protocolversion"; // the agreed-on protocol
	public static final String ANAME_SERVERIP = "serverip"; // the ip address of the server we connected to.
	public static final String ANAME_SERVERDNS = "serverdns"; // address prefix of server
	public static final String ANAME_SERVERSOFTWARE = "serversoftware";
	public static final String ANAME_SUGGESTEDCONTEXT = "suggestedcontext"; // any suggested context
	public static final String ANAME_SERVERVERSION = "serverversion";
	public static final String ANAME_SERVERVERSIONNUMBER = "serverversionnumber";

	/**
	 * getRootObject gives this attribute two values: the server's TFN prefix and the fixed
	 * ".../_ens".
	 */
	public static final String ANAME_NAMINGCONTEXTS = "namingcontexts"; // official rootdse-naming contexts attribute
	public static final String ANAME_CAPABILITY = "servercapabilitynumber"; // the server protocol capability number
	/**
	 * The agreed-on properties returned by a root object lookup
	**/
	static final String[] OPERATIONAL_ATTRS = { ANAME_NEGOTIATETYPE, ANAME_PROTOCOLVERSION, ANAME_CAPABILITY, ANAME_SERVERDNS, ANAME_SERVERSOFTWARE, ANAME_SERVERVERSION, ANAME_SERVERVERSIONNUMBER, ANAME_MAXTRANSACTIONHISTORY, ANAME_NAMINGCONTEXTS };
	/**
	 * verifyProperties reads this property and maps it into protocol_locale, which
	 * getAsadMessageRequest copies into each message.
	 */
	protected static final String LANGUAGEPROP    = "language"; // This is how context consumers pass the language to the server.

	protected static final int PROTOCOL_VERSION_ISTTA2 = 3;
    /**
     * This name begins with "java.naming.asad", so recordEnvProp refuses it and it is never
     * forwarded to the server as an operation property.
     */
    public static final String    ASAD_IS_ENCRYPTED_PROP ="java.naming.asad.encrypt";
    public static final String ASAD_KEYNAME = "asad.keyname";
    public static final String ASAD_KEYSTORE = "asad.keystore";
    
    // To log in as a privileged user
    public static final String ASAD_PRIVILEGED_ONLY = "privilegedOnly";

    public static final String ASAD_NEGOTIATE_FEATURES = "asad.negotiate.features";

	/**
	 * Enumeration kinds passed to ListEnumerator; next() switches on them to build a Binding, a
	 * NameClassPair, or a SearchResult without or with a resolved object.
	 */
	static final int BINDING = 0;
    static final int NAMECLASSPAIR = 1;
    static final int SEARCHRESULT_NOOBJECT = 2; // we haven't fetched the object
    static final int SEARCHRESULT_WITHOBJECT = 3;

    /**
     * Byte values written into the one-byte flag fields of message headers and commands.
     */
    static final byte F_FALSE = 0;
    static final byte F_TRUE = 1;

	/**
	 * Empty name used to ask an already resolved context for its own attributes.
	 */
	static final Name BLANK = new CompositeName();

    /**
     * Created lazily by addToEnvironment; getAsadMessageRequest turns every entry into an
     * attribute of the JNDIProperties operation-properties object, so a recorded property
     * accompanies each later request.
     */
    Hashtable addedToEnvironment;		// the environment mods that affect communication
						// note: the keys are not cloned
    Vector removedFromEnvironment;

    /**
     * Stays null when the subclass supplies no negotiate response; composeName_v2 then passes
     * names through unchanged and getName returns "".
     */
    protected AsadObject object;	    // what this context represents


    /**
     * Cache of this context's own attributes, filled on the first empty-name call to
     * getAttributes(Name, String[]) and reused on later calls.
     */
    Attributes attributes;

	/*
	 * The locale sent with each request.
	 */
	protected int protocol_locale;

	/** true if the schema should be looked up on the server */
    boolean useRemoteSchema;

	/*
	* true if requests are flagged as encrypted
	*/
	boolean encryptionFlag;

	/*
	* The josi object table that should receive the results of any josi parsing
	* required after the request
	*/
	JosiObjectTable josiTable;

    /**
     * The initial context this context was derived from.
     */
    AbstractAsadContext initialAsadContext;


	// listener tables, keyed by namespace id
	private static final Hashtable allListenerTables = new Hashtable();

    /**
     * Order matters here: the flags and locale must be set before getRootObject runs, because
     * getNegotiateResponseContext may already talk to the server and every message reads
     * encryptionFlag and protocol_locale.
     */
    protected AbstractAsadContext(Hashtable environment) throws NamingException {
	super( environment );
	// A freshly constructed context is its own initial context; copies inherit the prototype's, so
	// every derived context can reach the root object's operational attributes.
	this.initialAsadContext = this;
	Alarm A = null;
	try {
	    // The default of -1 and any value of zero or less leave construction unbounded; a positive
	    // value arms an Alarm covering negotiation and the root object build.
	    int timeout = getPropertyInteger( "timeout", -1 );
	    if( timeout > 0 )
		A = Alarm.setAlarm( timeout );

	    /*
	     * By default call environmentChangedEvent to set up the local variables
	     */
	    Boolean useRemoteSchema = getPropertyBoolean("useRemoteSchema");
	    // A missing property, or one that is not true, leaves remote schema lookups off.
	    this.useRemoteSchema = ( useRemoteSchema != null )&&( useRemoteSchema.booleanValue() );
	    environmentChangedEvent();

	    // Sets protocol_locale from the language property before any request is built.
	    verifyProperties();

	    IAsadNegotiateResponseContext ANRC = this.getNegotiateResponseContext();
	    // With no negotiate response the object stays null and the context behaves as an unnamed
	    // root.
	    if (ANRC != null) this.object = getRootObject(ANRC);

	} finally {
	    // Cancelled in finally so the alarm cannot fire after construction has either finished or
	    // thrown.
	    if( A != null ) A.cancel();
	}
    }

    /**
		* Creates an AsadContext as a copy of an existing one
    **/
    public AbstractAsadContext( AbstractAsadContext prototype )
    throws NamingException {
	// The copy represents the same AsadObject as the prototype.
	this( prototype, prototype.object );
    }
    /**
		* Creates a copy of an existing context that represents the given object.
    **/
    public AbstractAsadContext( AbstractAsadContext prototype, AsadObject object  )
    throws NamingException {
	// Protocol state is copied field by field; the recorded environment changes are cloned so
	// later addToEnvironment or removeFromEnvironment on the copy does not alter the prototype's
	// lists, though Hashtable and Vector clones still share the keys and values.
	super( prototype );
	this.object = object;
	this.protocol_locale = prototype.protocol_locale;
	this.useRemoteSchema = prototype.useRemoteSchema;
	this.encryptionFlag = prototype.encryptionFlag;
	    if (prototype.addedToEnvironment!= null) {
	        addedToEnvironment = (Hashtable) prototype.addedToEnvironment.clone();
	    }
	    if (prototype.removedFromEnvironment != null) {
	        this.removedFromEnvironment = (Vector) prototype.removedFromEnvironment.clone();
	    }
	// Copies of copies all point back to the same initial context, not to their direct prototype.
	this.initialAsadContext = prototype.initialAsadContext;
    }
    
    public void close() throws NamingException {
	// Detaches this context from the shared josi table before the toolkit close runs.
	if( josiTable != null ) josiTable.removeFromSource( this );
	super.close();
	}

    /**
    * Returns the name of the object this context represents, or an empty string if there is none.
    **/
    public String getName() {
	// The name comes from the header of the represented object, so a context built on another
	// object by the copy constructor reports that object's name.
	return object==null ? "" : object.header().name().toString();
    }

    public Name getLocalName() {
	try {
	    return new CompositeName( getName() );
	} catch( InvalidNameException e ) {
	    // An unparsable name falls back to an empty CompositeName rather than throwing.
	    return new CompositeName();
	}
    }

    /**
     * The first attempt uses the remote schema only when useRemoteSchema is set and the server is
     * TTA2, otherwise the default schema. On a NamingException a non-TTA2 server rethrows, while a
     * TTA2 server tries the other source: a failed remote lookup falls back to getDefaultSchema,
     * and a failed default schema is retried as a remote lookup. The name argument is not used.
     */
    public DirContext getSchema( Name jndiname )
    throws NamingException {
	try{
	    if( useRemoteSchema && this.isTTA2() )
	    	return lookupAbsoluteCtx( getDefaultSchemaName(), true, false, null );
	    return getDefaultSchema();
	} catch( NamingException e ){
	    if( !this.isTTA2() ) //If it is not TTA2 then rethrow the original exception.
	    	throw e;
	    if( useRemoteSchema && this.isTTA2() )
	    	return getDefaultSchema();
	    return lookupAbsoluteCtx( getDefaultSchemaName(), true, false, null );
	}
    }

	/**
	* This can be used for accessing the current asad object directly.
	* It should not be used by external clients.
	**/
	public AsadObject getAsadObject() throws NamingException { return object; }
	/**
	 * Returns the previous object so callers can swap it back; the cached attributes field is left
	 * as it was.
	 */
	public AsadObject setAsadObject( AsadObject newobj ) throws NamingException {
	    AsadObject old = object;
	    object = newobj;
	    return old;
	}

    //-------------------------------------------------------------------
	/**
	* This method tells you the protocol name when using the URL-form property face.
	**/
    protected String getPropertyProtocolName(){ return "asad"; }

    /**
     * When the environment properties are changed this method is called to update any internal state
     *
     */
    protected void environmentChangedEvent()
    throws NamingException {

	// An absent or false "encrypt" property clears the flag; getAsadMessageRequest reads it into
	// flag_encrypted for each message.
	Boolean encryptFlag =  getPropertyBoolean( "encrypt" );
	this.encryptionFlag = ( encryptFlag != null )&&( encryptFlag.booleanValue() );
    }

	/**
	* Sets an environment property and remembers it for later transmission.
	**/
    public Object addToEnvironment( String propname, Object propvalue )
    throws NamingException {
	// Only forwardable properties are recorded; a property re-added after removal is taken off the
	// removed list so it is not sent as both set and cleared.
	if( recordEnvProp( propname ) ) {
	    if( removedFromEnvironment!=null )removedFromEnvironment.removeElement( propname );
	    if( addedToEnvironment== null )  addedToEnvironment= new Hashtable();
	    addedToEnvironment.put( propname, propvalue );
	}
	// The local environment is updated whether or not the property is forwarded.
	return super.addToEnvironment( propname, propvalue );
    }

    public Object removeFromEnvironment( String propname )
    throws NamingException {
	// Mirror of addToEnvironment: the property leaves the added table and joins the removed list,
	// which is created on first use.
	if( recordEnvProp( propname ) ) {
	    if( addedToEnvironment!= null ) addedToEnvironment.remove( propname );
	    if( removedFromEnvironment== null ) removedFromEnvironment= new Vector();
	    removedFromEnvironment.addElement( propname );
	}
	return super.removeFromEnvironment( propname );
    }


    protected boolean recordEnvProp( String propname )
    throws NamingException {
    	// Properties under the "java.naming.asad" prefix stay local, for example
    	// "java.naming.asad.encrypt"; every other name is recorded and forwarded.
    	if (propname.startsWith("java.naming.asad"))
    		return false;
    	
	return true;
    }

	/**
	 * Names in this provider are parsed as composite names.
	 */
	protected NameParser getNameParser()
    throws NamingException { return new CompositeNameParser(); }


    /**
     * An empty name, after dropping empty components, returns a copy of this context without a
     * server round trip.
     */
    public Object lookup( Name name ) throws NamingException {
	name = removeEmptyComponents( name );
	if( isEmpty( name ) )
	    return this.copy();

	// Lookups follow aliases and ask for object URLs, then toJavaObject may turn the result into a
	// Java object.
	AsadObjectContext ctx = lookupRelativeCtx( name.toString(), true, true, null);
	if( ctx == null ) return ctx;
	return toJavaObject( ctx );
    }

    public Object lookupLink( Name name ) throws NamingException {
        name = removeEmptyComponents( name );
        if( isEmpty( name ) )
            return this.copy();

        // Same as lookup except that aliases are not followed, so the link object itself is
        // returned.
        AsadObjectContext ctx = lookupRelativeCtx( name.toString(), false, true, null);
        if( ctx == null ) return ctx;
        return toJavaObject( ctx );
    }

    public Attributes fromJavaObject( Object source, Attributes attrs )
	    throws NamingException {
	// The shared josi table is attached before conversion; doBind detaches it in a finally block
	// and close detaches it as well.
	josiTable = JosiObjectTable.getInstance();
	return JavaConvert.convertFromJavaObject( source, attrs, null, this.josiTable, this );
    }

    public Object toJavaObject( AsadObjectContext ctx )
    throws NamingException {
	if( ctx==null ) return null;
	// Only objects whose header typeatom is 1 can be rebuilt as Java objects; any other object is
	// returned as the directory context itself.
	if( ctx.getAsadObject().header().typeatom() != 1 )
	    return ctx;
	Attributes attrs = ctx.getAttributes("");
	// Even for typeatom 1 the context is returned unless its attributes describe a Java object.
	if( JavaAttributeConversion.representsJavaObject( attrs ) )
	    return getObjectInstance( JavaAttributeConversion.convertToJavaObject(attrs), new CompositeName(), ctx, null);
	return ctx;
    }

    /**
     * Listing bindings passes infolevel 3 and BINDING, while list below passes infolevel 2 and
     * NAMECLASSPAIR.
     */
    public NamingEnumeration listBindings( Name name )
	    throws NamingException {
	name = removeEmptyComponents( name );
	return listHelper( name, 3, BINDING );
    }

    public NamingEnumeration list( Name name )
    	throws NamingException {
        name = removeEmptyComponents( name );
		return listHelper( name, 2, NAMECLASSPAIR );
	}

    public Attributes getAttributes(Name name, String[] attrs)
    throws NamingException {
	name = removeEmptyComponents( name );
	// For a non-empty name the target is resolved without following aliases or asking for object
	// URLs, and only the requested attributes are fetched, then read through BLANK on the resolved
	// context.
	if (!isEmpty( name )) return lookupRelativeCtx( name.toString(), false, false, attrs ).getAttributes( BLANK, attrs );

    	// The full attribute set is fetched once and cached; later calls only narrow the cached
    	// set.
    	if (this.attributes==null) this.attributes = getAttributes( this.object );
    	Attributes ans = stripAttributes( attributes, attrs );
    	// Operational attributes live only on the initial context's root object, so a derived
    	// context copies any requested one from there. The root is queried once and the answer is
    	// cloned before the first put so the cached attributes stay unchanged. Example: asking a
    	// child for {"cn","protocolversion"} strips the cache to cn, then at i=1 fetches from the
    	// initial context and adds protocolversion. The check against initialAsadContext also
    	// keeps the initial context from calling itself.
    	if (attrs!=null && attrs.length!=0 && initialAsadContext != this) {
    		Attributes op = null;
	    	for (int i=0; i<attrs.length; i++) {
	    		for (int j=0; j<OPERATIONAL_ATTRS.length; j++) {
					if (attrs[i].equals( OPERATIONAL_ATTRS[j] )) {
						if (op==null) {
			    			op = initialAsadContext.getAttributes( "", attrs );
			    			ans = (Attributes)ans.clone();
						}
						ans.put( op.get( attrs[i] ) );
		    		}
				}
	    	}
    	}
    	return ans;
    }

    /**
    * Wraps the attributes of the object using the default schema.
    **/
    protected Attributes getAttributes( AsadObject obj )
    throws NamingException {
    	// Attribute views use the default schema, not the remote one.
    	return getSchemaBasedAttributes( obj, getDefaultSchema() );
    }

    static Attributes getSchemaBasedAttributes( AsadObject obj, DirContext sch )
    throws NamingException {
    	// The wrapper combines the object's raw attribute list with its typeatom and the schema.
    	return new AttributesWrapper( obj.attributes(), obj.header().typeatom(), sch );
    }

    /**
     * Builds a new object with zeroed header counters and creates it on the server, returning the
     * context of the created object.
     */
    public DirContext createSubcontext(Name name, Attributes attrs)
    throws NamingException {
	name = removeEmptyComponents( name );
	// An empty name refers to this context itself, which already exists.
	if( isEmpty( name ) ) throw namingException(NameAlreadyBoundException.class, null);
	AsadObject obj = new AsadObject();
	obj.header().name( new AsadName( composeName( name.toString() ) ) );
	obj.header().serial( 0 );
	obj.header().refresh( 0 );
	obj.header().maximum_ttl( 0 );
	obj.header().minimum_ttl( 0 );

	// At least an objectclass attribute is required, because processObjectClass derives the
	// typeatom from it.
	if (attrs==null) throw new InvalidAttributesException("need to specify at least objectclass");
	int objclass = processObjectClass( attrs.get( ISchemaConstants.LCOBJECTCLASS ) );
	// Cloned so that removing objectclass does not change the caller's Attributes.
	attrs = (Attributes)attrs.clone();
	// When the class maps to a typeatom other than 1, the class is carried by the typeatom and the
	// attribute is dropped.
	if (objclass!=1) attrs.remove( ISchemaConstants.LCOBJECTCLASS ); // objects store objectclass implicitly
	obj.attributes( convertToAsadAttributes( attrs ) );
	obj.attributes_length( obj.attributes().length() );

	obj.header().typeatom( objclass );
		return doCreate( obj, true, false );
    }

    public void rename( Name oldname, Name newname )
    throws NamingException {
	oldname = removeEmptyComponents( oldname );
	newname = removeEmptyComponents( newname );
	AsadRenameParamRequest A = new AsadRenameParamRequest();
	A.from( new AsadName( composeName( oldname.toString() ) ) );
	String tfn = composeName( newname.toString() );

	// For non-TTA2 servers the new name is split here: "a/b/c" gives toparent "a/b" and tobase
	// "c", and a single "c" gives only tobase. TTA2 servers receive the whole name in toparent.
	if( !isTTA2() ){
	    // Split the name into the leaf part and the container part.
	    CompositeName tmpname = new CompositeName( tfn );
	    if( tmpname.size() > 1 ){
		A.toparent( new AsadName( tmpname.getPrefix( tmpname.size() - 1 ).toString() ) );
		A.tobase( new AsadName( tmpname.get( tmpname.size() - 1 ) ) );
	    } else if( tmpname.size() == 1 ) {
		A.tobase( new AsadName( tfn ) );
	    }
	} else {
	    // Tell the server the whole TFN and let it figure out
	    // how to split it into the leaf and the parent
	    A.toparent( new AsadName( tfn ) );
	}

	XAsadMessage I = getAsadMessageRequest();
	// Command 8 is the rename request.
	I.command().command( 8 );
	I = submit( I, A );
	checkValid( I );
	// After a successful resource login the whole rename is repeated with the same names.
	if( handleError( I ) ) { rename( oldname, newname ); return; }
	checkValid( new AsadRenameParamResponse( I.param() ) );
    }

    /**
     * Verify that the remote server is alive by sending a ping. An exception will be thrown if the
     * server is down.<br>
     * You should call the ping method periodically to check the server connection
     *
     */
    public void ping() throws NamingException {
        AsadNoOpParamRequest A = new AsadNoOpParamRequest();
        XAsadMessage I = getAsadMessageRequest();
        // Command 2 carries an empty request; only the message and its error code are checked, not
        // a response parameter.
        I.command().command( 2 );
        I = submit( I, A );
        checkValid( I );
        if( handleError( I ) ) {
            ping();
            return;
        }
    }

    public void bind( Name name, Object obj )
    throws NamingException { bind( name, obj, null ); }
    public void bind( Name name, Object obj, Attributes attrs )
    throws NamingException { doBind( name, obj, attrs, false ); }

    public void rebind( Name name, Object obj ) throws NamingException
    { rebind( name, obj, null ); }
    public void rebind( Name name, Object obj, Attributes attrs )
    throws NamingException { doBind( name, obj, attrs, true ); }

    private void doBind( Name name, Object obj, Attributes attrs, boolean replace )
    throws NamingException {
	// A DirContext is bound through its own attributes with a null object; any attrs argument is
	// replaced by them.
	if (obj instanceof DirContext) {
	    doBind( name, null, ((DirContext)obj).getAttributes( "" ), replace );
	} else {
	    name = removeEmptyComponents( name );
	    AsadObject A = new AsadObject();
	    A.header().name( new AsadName( composeName( name.toString() ) ) );
	    // Attributes default to an empty set so fromJavaObject and processObjectClass have
	    // something to work on.
	    if( attrs == null ) attrs = new BasicAttributes();
	    // Referenceable objects are stored through their Reference.
	    if( obj instanceof Referenceable ) obj = ((Referenceable)obj).getReference();
	    // The object's representation is merged into the attributes; a null object adds nothing.
	    if( obj != null ) attrs = fromJavaObject( obj, attrs );
	    A.header().serial( 0 );
	    A.header().refresh( 0 );
	    A.header().maximum_ttl( 0 );
	    A.header().minimum_ttl( 0 );
	    // The merged attributes must contain objectclass, otherwise processObjectClass throws
	    // InvalidAttributesException.
	    A.header().typeatom( processObjectClass( attrs.get( ISchemaConstants.LCOBJECTCLASS ) ) );
	    A.attributes( convertToAsadAttributes( attrs ) );
	    A.attributes_length( A.attributes().length() );
	    // The josi table attached by fromJavaObject is detached whether the create succeeds or
	    // throws; no context is returned.
	    try { doCreate( A, false, replace ); } finally { if( josiTable != null ) josiTable.removeFromSource( this ); }
	}
    }

    /**
     * A null attribute set is a no-op. ADD, REPLACE and REMOVE are sent as modify levels 1, 0 and
     * 4 in a single request, and any other code throws.
     */
    public void modifyAttributes( Name name, int modOp, Attributes attrs )
    throws NamingException {
        name = removeEmptyComponents( name );
	if( attrs == null )return;

	AsadModifyParamRequest R = new AsadModifyParamRequest();
	R.name( new AsadName( composeName( name.toString() ) ) );
	switch( modOp ) {
	case DirContext.ADD_ATTRIBUTE:
	    sendModifyRequest( R, 1, convertToAsadAttributes( attrs ) );
	    return;
	case DirContext.REPLACE_ATTRIBUTE:
	    sendModifyRequest( R, 0, convertToAsadAttributes( attrs ) );
	    return;
	case DirContext.REMOVE_ATTRIBUTE:
	    sendModifyRequest( R, 4, convertToAsadAttributes( attrs ) );
	    return;
	default:
	    throw operationNotSupported( name );
	}
    }

    public void modifyAttributes( Name name, ModificationItem[] items )
    throws NamingException {
	if( items== null ) return;

	// Batching is tried only for more than two items, so one or two items always take the per-item
	// path.
	boolean useFastMode = ( items.length > 2 ) ? true : false;

	// Walks backwards comparing neighbours; one differing operation turns batching off.
	for( int i= items.length - 1; useFastMode && ( i >= 1 );  i-- )
	    useFastMode = ( items[i].getModificationOp() == items[i-1].getModificationOp() );

	if( useFastMode ) {
	    // Case-ignoring attributes, so "CN" and "cn" count as the same ID.
	    Attributes orderedlist = new BasicAttributes( true );
	    for(int i = 0; i < items.length; i++ )
		if( null != orderedlist.put( items[i].getAttribute() ) ) {
		    useFastMode = false;
		    break;
		}

	    if( useFastMode ) {
		modifyAttributes( name, items[0].getModificationOp(), orderedlist );
		return;
	    }
	}

	// Per-item path: one modify request per item, in order, reusing the same request packet with a
	// new level and attribute list.
	name = removeEmptyComponents( name );
	AsadModifyParamRequest R = new AsadModifyParamRequest();
	R.name( new AsadName( composeName( name.toString() ) ) );

	for(int i = 0; i < items.length; i++) {
	    ModificationItem I = items[i];
	    Attribute attr = I.getAttribute();
	    switch(I.getModificationOp()) {
			case DirContext.ADD_ATTRIBUTE:
				sendModifyRequest( R, 1, convertToAsadAttributes( attr ) );
				break;
			case DirContext.REPLACE_ATTRIBUTE:
				// A REPLACE with no values, or with one null value, is sent at level 2 instead of
				// 0, the same level used for a REMOVE without values.
				if (attr.size()==0 || ( attr.size()==1 && attr.get()== null) )
					sendModifyRequest( R, 2, convertToAsadAttributes( attr ) );
				else
					sendModifyRequest( R, 0, convertToAsadAttributes( attr ) );
				break;
			case DirContext.REMOVE_ATTRIBUTE:
				// A REMOVE with values uses level 4, which removes just those values like the
				// single-operation form.
				if (attr.size()==0)
					sendModifyRequest( R, 2, convertToAsadAttributes( attr ) );
				else
					sendModifyRequest( R, 4, convertToAsadAttributes( attr ) );
				break;
			default:
				throw operationNotSupported( name );
			}
	}
    }


    /**
     * Deletes the named object with command 7 and repeats the whole call after a resource login.
     */
    public void destroySubcontext( Name name )
	    throws NamingException {
	name = removeEmptyComponents( name );
	AsadDeleteParamRequest A = new AsadDeleteParamRequest();
	A.name( new AsadName(  composeName( name.toString() ) ) );
	XAsadMessage I = getAsadMessageRequest();
	I.command().command( 7 );
	I = submit( I, A );
	checkValid( I );
	if( handleError( I ) ) { destroySubcontext( name ); return; }
	checkValid( new AsadDeleteParamResponse( I.param() ) );
    }

    /**
     * Unbinding and destroying a subcontext send the same delete request.
     */
    public void unbind(Name jndiname) throws NamingException {
	destroySubcontext(jndiname);
    }

	public void verifyProperties()
	throws NamingException {
	// Maps the language property to the numeric locale written into each message; an absent
	// property is passed to the mapper as null.
	protocol_locale = AsadConvert.mapLdapLocalesToAsad( getPropertyString(LANGUAGEPROP));
	}

/**
* Resolve a name relative to this context to an AsadObjectContext
* @param lookupname name relative to this context
* @param followAlias if true then aliases are followed
* @param objectUrls sent as the lookup_object_urls flag of the request
 * @param attrs attributes to retrieve, or null for all
 * @return the context for the object
 * @throws NamingException
*/
protected AsadObjectContext lookupRelativeCtx( String lookupname,
					boolean followAlias,
					boolean objectUrls,
                    String[] attrs )
throws NamingException {
    // Relative names are made absolute against this context's object name before lookup.
    return lookupAbsoluteCtx( composeName( lookupname ), followAlias, objectUrls, attrs );
}
protected AsadObjectContext lookupAbsoluteCtx( String tfn,
					       boolean followAlias,
					       boolean objectUrls,
                           String[] attrs
    )
    throws NamingException
    {
	return lookupAbsoluteCtx( new AsadName( tfn ),
				  followAlias, objectUrls, attrs );
    }

protected AsadObjectContext lookupAbsoluteCtx( AsadName ne,
					       boolean followAlias,
					       boolean objectUrls,
                           String[] attrs
                           )
throws NamingException {

    AsadObject obj = lookupAbsoluteObj( ne, followAlias, objectUrls, attrs );
    // The returned object is wrapped under its own header name, using a copy of the initial
    // context and this environment.
    return (AsadObjectContext)getObjectInstance( obj, new CompositeName( obj.header().name().toString() ),
						 getInitialAsadContext(), getEnvironment() );
}

protected AsadObject lookupAbsoluteObj( AsadName ne,
			boolean followAlias,
			boolean objectUrls,
            String[] attrs )
throws NamingException {
	AsadLookupParamRequest L = new AsadLookupParamRequest();
	L.name( ne );
	// With no attribute list every attribute is requested at infolevel 3; otherwise infolevel 2
	// with the names added from the end of the array, so {"a","b"} is sent as b, a.
	if( attrs == null ) L.infolevel( 3 );
	else {
		L.infolevel( 2 );
		for( int i = attrs.length - 1; i >= 0; --i )
			L.attributes().add( new AsadString( attrs[i] ) );
		L.attributes_length( L.attributes().length() );
	}
	XAsadMessage I = getAsadMessageRequest();
	I.command().command( 4 );
	// Command 4 is lookup; literal_only is always off and the alias and URL flags come from the
	// arguments.
	I.command().lookup_follow_alias( followAlias ? F_TRUE: F_FALSE );
	I.command().lookup_literal_only( (byte)0 );
    I.command().lookup_object_urls( (byte)( objectUrls ? 1 : 0 ) );

	I = submit( I, L );
	checkValid( I );
	// After a resource login the same lookup is issued again with identical arguments.
	if( handleError( I ) ) {
	    return lookupAbsoluteObj( ne, followAlias, objectUrls, attrs );
	}
	AsadLookupParamResponse R = new AsadLookupParamResponse( I.param() );
	checkValid(R);
	return R.obj();
}

     /**
      *
      * @throws NamingException
      * @returns a copy of this context that represents the initial context's object
      */
     AbstractAsadContext getInitialAsadContext() throws NamingException {
     	// Copies this context, not the initial one, so this context's environment and flags are
     	// kept while the object becomes the initial root object.
     	AbstractAsadContext ctx = (AbstractAsadContext)this.copy();
	ctx.object = this.initialAsadContext.getAsadObject();
	return ctx;
    }


/**
* @param infolevel is the lowlevel number describing its infolevel
*/
protected NamingEnumeration listHelper( Name parentname, int infolevel, int enumtype )
throws NamingException {
	TvPacket CRPR;

	// Note that type of enumeration may involve the client fetching the attributes
	String tfn = composeName( parentname.toString() );
	TvPacket T = null;
	boolean synthesizeobjectclass = false;
	    // Non-TTA2 servers get the original search packet with an empty spec list; TTA2 servers
	    // get the V2 packet with filter "(objectclass=*)" and count and time limits of 0. Both ask
	    // for objectclass and javaclassname so NameClassPair and Binding entries can name a class.
	    if( !isTTA2() ){
		AsadSearchParamRequest C = new AsadSearchParamRequest();
		CRPR = C;
		// one level
		C.root( new AsadName( tfn ) );
		C.levels( 1 );
		C.infolevel( infolevel );
		C.search_spec_length( 0 );
		C.search_spec( new AsadList( AsadString.class ) );
		C.attributes().add( new AsadString( ISchemaConstants.LCOBJECTCLASS ) );
		C.attributes().add( new AsadString( "javaclassname" ) );
		C.attributes_length( C.attributes().length() );
	    } else {
			AsadSearchParamRequest_V2 C = new AsadSearchParamRequest_V2();
			CRPR = C;
			// one level
			C.root( new AsadName( tfn ) );
			C.levels( 1 );
			C.infolevel( infolevel );
			C.countlimit( 0 );
			C.timelimit( 0 );
			C.search_spec( new AsadString( "(objectclass=*)" ) );
			C.search_values_length( 0 );
			C.search_values( new AsadList( AsadValue.class ) );
			C.attributes().add( new AsadString( ISchemaConstants.LCOBJECTCLASS ) );
			C.attributes().add( new AsadString( "javaclassname" ) );
			C.attributes_length( C.attributes().length() );
	    }
	// ListEnumerator sends the first search from its constructor, so the server is contacted here;
	// objects are returned only for bindings, and links are never dereferenced.
	return( new ListEnumerator( new CompositeName( tfn ), CRPR, 0, enumtype, synthesizeobjectclass, enumtype !=  NAMECLASSPAIR, false ) );

}

/**
* The caller promises to add error catching
*/
protected NamingEnumeration unifiedSearch( Name name,
					   EvalFilter filter,
					   SearchControls info )
    throws NamingException {

    // Translates a filter and search controls into a server search, falling back to a local
    // toolkitSearch when the filter cannot be expressed remotely.
    name = removeEmptyComponents( name );
    TvPacket CRPR;
    boolean synthesizeobjectclass = false;
    String namestr = composeName( name.toString() );
    if( !isTTA2() ){

        // Build a root part
        AsadSearchParamRequest C = new AsadSearchParamRequest();
        CRPR = C;
        C.root( new AsadName( namestr ) );

        // Search level from scope
        switch( info.getSearchScope() ) {
        case SearchControls.OBJECT_SCOPE: C.levels( 0 ); break;
        case SearchControls.ONELEVEL_SCOPE: C.levels( 1 ); break;
        // Subtree scope is sent as 9999 levels; a scope outside the three cases leaves levels
        // unset.
        case SearchControls.SUBTREE_SCOPE: C.levels( 9999 ); break;
        }

        // Information level from returningattributes
        String[] attribs = info.getReturningAttributes();

        // A null attribute list is infolevel 3, an empty list infolevel 1, and named attributes
        // infolevel 2.
        if( attribs == null )
            C.infolevel( 3 );
        else if( attribs.length == 0 )
            C.infolevel( 1 );
        else if( attribs.length > 0 ) {
            AsadList A = new AsadList( AsadString.class );
            for(int i = 0; i < attribs.length; i++) {
                // Objectclass is not requested from non-TTA2 servers; synthesizeobjectclass makes
                // ListEnumerator rebuild it from the typeatom. Example: {"objectclass","cn"} sends
                // only cn at level 2, while {"objectclass"} alone sends no names at level 1.
                if( attribs[i].equals( ISchemaConstants.LCOBJECTCLASS ) ) // Skip objectclass because it is built-in.
                    synthesizeobjectclass = true;
                else
                    A.add( new AsadString( attribs[i] ) );
            }
            if( A.length() > 0 ) {
                C.infolevel( 2 );
                C.attributes( A );
                C.attributes_length( A.length() );
            } else {
                C.infolevel( 1 );
            }
        }

        // Search spec based on filter if able, otherwise do a local search from all objects.
        AsadList SV = new AsadList( AsadString.class );
        Vector extravector = new Vector();

        try {
            // The simplified filter becomes the first spec string and any extra strings collected
            // in extravector follow it in order.
            String strfilter = filter.simplify().formatAsAsadSearch( extravector );
            SV.add( new AsadString( strfilter ) );
        } catch( CantRemoteSearchException e ) {
            return( toolkitSearch( name, filter, info, false, false ) );
        }

        for( Enumeration enumerator = extravector.elements(); enumerator.hasMoreElements(); )
            SV.add( new AsadString( (String)enumerator.nextElement() ) );

        C.search_spec_length( SV.length() );
        C.search_spec( SV );
    } else {
		AsadSearchParamRequest_V2 C = new AsadSearchParamRequest_V2();
		CRPR = C;
		// Build a root part
		C.root( new AsadName( namestr ) );

		// Search level from scope
		switch( info.getSearchScope() ) {
		case SearchControls.OBJECT_SCOPE: C.levels( 0 ); break;
		case SearchControls.ONELEVEL_SCOPE: C.levels( 1 ); break;
		case SearchControls.SUBTREE_SCOPE: C.levels( 9999 ); break;
		}

		long countlimit = info.getCountLimit();
		// Count limits above Integer.MAX_VALUE are sent as 0 rather than wrapping negative in the
		// cast; 3000000000 becomes 0.
		if (countlimit > (long)Integer.MAX_VALUE) // overflow hack
		    countlimit = 0;
		C.countlimit( (int)countlimit );
		C.timelimit( info.getTimeLimit() );

		// Information level from returningattributes
		String[] attribs = info.getReturningAttributes();

		if( attribs == null )
			C.infolevel( 3 );
		else if( attribs.length == 0 )
			C.infolevel( 1 );
		else {
		    AsadList A = new AsadList( AsadString.class );
		    for(int i = 0; i < attribs.length; i++) {
				A.add( new AsadString( attribs[i] ) );
			}
		    C.infolevel( 2 );
		    C.attributes( A );
		    C.attributes_length( attribs.length );
		}

		// Filters with more than three items are formatted with placeholders, and their values are
		// collected in extravector and sent as search_values.
		if( filter.getItemCount() > 3 ) { // larger filters are sent with placeholders
			filter.setFormatStringValuesAsPlaceholders( true );
			filter.setFormatStringNamesAsPlaceholders( true );
	    }

		// Try to make filter from expression
		Vector extravector = new Vector();
		try {
			String namespec = filter.simplify().formatAsRFC2254Search( extravector );
		    C.search_spec( new AsadString( namespec ) );
		} catch( GlobalMatchFilterException G ) {
		    // A filter that matches everything is sent as an empty spec string.
		    C.search_spec( new AsadString() ); // search all
		} catch( CantRemoteSearchException e ) {
		    // do a local search
		    return( toolkitSearch( name, filter, info, false, false ) );
		}

        AsadList SV = new AsadList( AsadValue.class );
        // Each collected placeholder value is converted in order, keeping positions aligned with
        // the placeholders in the spec.
        for( Enumeration enumerator = extravector.elements(); enumerator.hasMoreElements(); )
            SV.add( AsadConvert.mapToAsadValue( enumerator.nextElement() ) );
        C.search_values_length( SV.length() );
        C.search_values( SV );
    }

    // The returning-object flag chooses whether each result carries a resolved object; the
    // dereference flag is passed through to the server.
    int enumtype = info.getReturningObjFlag() ? SEARCHRESULT_WITHOBJECT : SEARCHRESULT_NOOBJECT;
    return( new ListEnumerator( new CompositeName( namestr ), CRPR, 0, enumtype, synthesizeobjectclass, info.getReturningObjFlag(), info.getDerefLinkFlag() ) );
}

/**
* @param returnobj if true the context of the created object is returned
* @param rebind if true an existing binding is replaced
* @returns the context pointing to the created object, or null if returnobj is false
*/
protected AsadObjectContext doCreate( AsadObject obj, boolean returnobj, boolean rebind )
throws NamingException {
	// Splits the full name into parent and leaf: "a/b/c" gives parent "a/b" and leaf "c", and a
	// single "c" gives parent "". Command 6 creates the object; rebind lets it replace an existing
	// one, and a short response is requested when no object is wanted back.
	AsadCreateParamRequest R = new AsadCreateParamRequest();
	CompositeName cn = new CompositeName( obj.header().name().toString() );
	int len = cn.size();
	if( len > 1 ) {
	    R.parent( new AsadName( cn.getPrefix( len - 1 ).toString() ) );
	    cn = (CompositeName)cn.getSuffix( len - 1 );

	} else {
	    R.parent( new AsadName( "" ) );
	}
	AsadName prevname = obj.header().name();
	// The header temporarily holds only the leaf, so the previous full name is kept for a retry.
	obj.header().name( new AsadName( cn.get( 0 ) ) );
	R.object( obj );
	XAsadMessage I = getAsadMessageRequest();
	I.command().command( 6 );
	I.command().rebind( rebind ? F_TRUE : F_FALSE );
	I.command().short_response_expected( returnobj ? F_FALSE : F_TRUE );
	I = submit( I, R );
	checkValid( I );
	if( handleError( I ) ) {
	    // The full name is restored before retrying so the next call can split it again.
	    obj.header().name( prevname );
	    return doCreate( obj, returnobj, rebind );
	}
	AsadCreateParamResponse CRPR = new AsadCreateParamResponse( I.param() );
	checkValid( CRPR );
	// Callers that do not need the object get null and skip any extra work.
	if( !returnobj ) return null;
	// Non-TTA2 servers need a separate lookup of the returned name; TTA2 replies carry the object,
	// whose header is set to the returned name before wrapping.
	if( !isTTA2() ) {
		return lookupAbsoluteCtx( CRPR.name(), false,true, null );
	} else {
		AsadObject ret_obj = CRPR.object();
	    ret_obj.header().name( CRPR.name() );
	    return (AsadObjectContext)getObjectInstance( ret_obj, new CompositeName( obj.header().name().toString() ),
	            getInitialAsadContext(), getEnvironment() );
	}
    }


    protected int processObjectClass(Attribute objclass)
    throws NamingException {
    	// A missing objectclass is rejected; TTA2 servers then get 1 for every class, and non-TTA2
    	// servers get the mapped typeatom.
    	if( objclass == null ) throw namingException(InvalidAttributesException.class, "no objectclass", null);
	    if( !isTTA2() )
	    	return AsadConvert.mapToAtomClass(objclass);
	    return 1;
	}

    protected static void addObjectClass( AsadList attrs, int objclass )
    {
	try {
	    // Typeatom 1 adds nothing; any other value is turned back into an objectclass attribute
	    // appended to the list, and conversion failures are ignored.
	    if( objclass != 1 ) {
		AsadAttribute attr = convertToAsadAttribute( AsadConvert.mapFromAtomClass( objclass ) );
		attrs.add( attr );
	    }
	} catch( NamingException e ) { }
    }

    protected int sendModifyRequest( AsadModifyParamRequest R, int modlevel, AsadList attrs )
    throws NamingException {
        // Command 9 sends the modify; a null list empties the packet's existing attributes. After
        // a resource login the same request is resent, and the count of succeeded modifications is
        // returned.
        R.modify_level( modlevel );
        if( attrs == null ) R.attributes().reset(); else R.attributes( attrs );
        R.attributes_length( R.attributes().length() );
        XAsadMessage I = getAsadMessageRequest();
	I.command().command( 9 );
        I = submit( I, R );
        checkValid( I );

        if( handleError( I ) ) return sendModifyRequest( R, modlevel, attrs );
            AsadModifyParamResponse rec = new AsadModifyParamResponse( I.param() );
            checkValid( rec );
            return rec.num_succeeded();
    }



    // ===================================================
    // Atom conversions back and forth
    // ===================================================

    protected AsadList convertToAsadAttributes( Object source )
    throws NamingException {
	// Accepts null (empty list), an AsadList (returned as it is), a single AsadAttribute,
	// Attributes, or an Attribute; any other type yields an empty list.
	if (source==null) return new AsadList( AsadAttribute.class );
	if (source instanceof AsadList) return (AsadList)source;

	AsadList attrs = new AsadList( AsadAttribute.class );
	if (source instanceof AsadAttribute) {
	    attrs.add( (AsadAttribute)source );
	    return attrs;

	} else if (source instanceof Attributes ) {
	    NamingEnumeration enumerator = ((Attributes)source).getAll();
	    while( enumerator.hasMore() )
			attrs.add( convertToAsadAttribute((Attribute) enumerator.next()) );
	    return attrs;

	} else if (source instanceof Attribute) {
	    attrs.add (convertToAsadAttribute((Attribute)source));
	    return attrs;

	} else {
	    return attrs;
	}
    }

    /**
     * Each value is converted in order; a null value throws so no partial attribute is sent, and
     * the length field is set after all values are added.
     */
    public static AsadAttribute convertToAsadAttribute( Attribute attr )
    throws NamingException {
	AsadAttribute asadattr = new AsadAttribute();
	asadattr.name( new AsadString( attr.getID() ) );
	NamingEnumeration vals = attr.getAll();
	while( vals.hasMore() ) {
	    Object value = vals.next();
	    if( value == null )
		throw new OperationNotSupportedException("Null values not allowed: " + attr.getID() );
	    asadattr.values().add(AsadConvert.mapToAsadValue(value));
	}
	asadattr.values_length( asadattr.values().length() );
	return asadattr;
    }

    protected String composeName( String lookupname )
	    throws NamingException
	{
	    // TTA2 servers receive the composed name as it is; for others every trailing slash is
	    // trimmed, so "x/y//" becomes "x/y".
	    if( isTTA2() )
		return composeName_v2(lookupname);
	    // For non-TTA2 servers trailing slashes are removed from the composed name.
	    StringBuilder param = new StringBuilder( composeName_v2(lookupname) );
	    while (param.length() > 0 && param.charAt( param.length() - 1 ) == '/' ) param.setLength( param.length() - 1 );
	    return param.toString();
	}

	protected XAsadMessage getAsadMessageRequest() throws NamingException {
		// Each request starts with the same header: response expected, reliable delivery, no
		// compression, no extended error info, the encryption flag and the locale from this
		// context.
		XAsadMessage I = new XAsadMessage();
	    I.prerequisite_transaction_id( 0 );
	    I.flag_encrypted( this.encryptionFlag ? F_TRUE :F_FALSE );
	    I.flag_compressed( F_FALSE );
	    I.flag_response_expected( F_TRUE );
	    I.flag_reliable_delivery( F_TRUE );
	    I.flag_prerequisite_must_succeed( F_TRUE );
	    I.flag_extended_error_info( F_FALSE );
	    I.flag_operation_properties( F_FALSE );
	    I.errorcode( 0 );
	    I.locale( protocol_locale );

	    AsadObject prop = null;
	    // Each added property becomes an attribute holding its single value.
	    if( addedToEnvironment != null ) {
			prop = makePropObj( prop );
			for( Enumeration e= addedToEnvironment.keys(); e.hasMoreElements(); ) {
		    String key = e.nextElement().toString();
		    AsadAttribute attribute= new AsadAttribute();
		    attribute.name( new AsadString( key ) );
		    attribute.values().add( AsadConvert.mapToAsadValue(addedToEnvironment.get(key) ));
		    attribute.values_length( 1 );
		    prop.attributes().add( attribute );
		}
	    }
	    // Each removed property becomes an attribute with no values.
	    if( removedFromEnvironment!= null ) {
			prop = makePropObj( prop );
			for( Enumeration e= removedFromEnvironment.elements(); e.hasMoreElements(); ) {
		    String key = e.nextElement().toString();
		    AsadAttribute attribute= new AsadAttribute();
		    attribute.name( new AsadString( key ) );
		    attribute.values_length( 0 );
		    prop.attributes().add( attribute );
		}
	    }
	    // The operation-properties flag is set whenever either table exists, even if it has been
	    // emptied, because the property object is then still created.
	    if( prop != null ) {
		prop.attributes_length( prop.attributes().length() );
		I.flag_operation_properties( (byte)1 );
		I.operation_properties().add( prop );
		I.operation_properties_length( I.operation_properties().length() );
	    }

	    return I;
	}
	private AsadObject makePropObj( AsadObject prop )
	    {
		// Both loops share one property object, created on first use with zeroed header counters.
		if( prop == null ) {
		    prop = new AsadObject();
		    prop.header().name( new AsadName( "JNDIProperties" ) );
		    prop.header().serial( 0 );
		    prop.header().refresh( 0 );
		    prop.header().maximum_ttl( 0 );
		    prop.header().minimum_ttl( 0 );
		    prop.header().typeatom( 1018 );
		}
		return prop;
	    }
    protected void checkValid(TvPacket p)
    throws NamingException {
        // An invalid packet is reported as a CommunicationException carrying the packet's string
        // form.
        if (!p.isValid()) {
        	throw namingException(CommunicationException.class, "Invalid packet " + p, null);
        }
    }

    // Return true if the error should be retried
    protected boolean handleError( XAsadMessage I )
	    throws NamingException
	{
	    // A zero error code returns false. Otherwise an extended error attribute named "resource",
	    // in any case, supplies a URL from its first value; a successful resource login returns
	    // true so the caller repeats its request. When no login succeeds, the error is mapped with
	    // the configured resource URL, its resolved object is set to this context, and it is
	    // thrown.
	    if( I!=null && 0!=I.errorcode() ) {
            if( 0!= I.flag_extended_error_info()){
                for(Enumeration enumerator= I.extended_errors().enumerator(); enumerator.hasMoreElements(); ){
                    AsadAttribute attribute= (AsadAttribute)enumerator.nextElement();
                    if( "resource".equals(attribute.name().toUTF8String().toLowerCase()) ){
                        String resource= ((AsadValue)attribute.values().elementAt(0)).value().toUTF8String();
                        if( sendResourceLogin(resource) ) return true;
                    }
                }
            }

            //fail
            NamingException ne = AsadConvert.mapFromAsadError( I, (String)getEnvironment().get("java.naming.auth.resource.url") );
            ne.setResolvedObj(this);
            throw ne;
	    }
	    return false;
	}

    /**
     * This method is used to log in to resources. It is called by handleError when the server
     * reports a resource that needs a login and returns true if a resource login was performed
     *
     * @param resource The url to log into
     * @returns true if a resource login was sent
     */

    protected boolean sendResourceLogin(String resource){
        try {
            // The resource URL is put into the environment only while the auth agent is consulted;
            // the finally block restores the old value or removes the key if there was none.
            String origresource = (String)getEnvironment().get("java.naming.auth.resource.url");
            try {
                getEnvironment().put("java.naming.auth.resource.url", resource);

                IAuthAgent authagent= getAuthAgent();
                String[] types = authagent.getNames(getEnvironment());

                // With no names from the auth agent there is nothing to log in with.
                if( types.length < 1 )
                	return false;

                // Only the first name is used, and only String credentials lead to a login.
                Object creds= authagent.getCredentials( types[0], "simple", null, getEnvironment() );
                if( creds instanceof String ){
                    if( sendResourceLogin(resource, types[0], creds) ){
                        // The UTF-8 bytes of the password are passed through StringUtils.Penc and
                        // sent with credential type 1, and only after the approval hook returns
                        // true.
                        byte[] hash = StringUtils.Penc(((String)creds).getBytes("UTF8"));
                        sendResourceLogin(resource, types[0], 1, hash);
                        return true;
                    }
                }
            } catch(NamingException aex) {
                // Any failure during the attempt returns false, so handleError goes on to throw
                // the original server error.
                return false;
            } catch(UnsupportedEncodingException ueex) {
                return false;
            } finally {
                //Restore the environment to the initial state
                if( origresource == null )
                    getEnvironment().remove("java.naming.auth.resource.url");
                else
                    getEnvironment().put("java.naming.auth.resource.url", origresource);
            }
        }catch (NamingException nex) {
            // this is not the end of the world
        }
        // Reached when the hook refuses, the credentials are not a String, or the environment
        // could not be read.
        return false;
    }

    /**
     * Called by sendResourceLogin when it has determined the name, type, and credentials to send.
     * The default implementation returns true.  This method can be
     * overridden to audit, to change the credentials
     * before the real login, or to cancel the login.
     *
     * @param resource
     * @param name
     * @param credentials
     * @returns true to complete the resource login, false to cancel
     */
    protected boolean sendResourceLogin(String resource, String name, Object credentials){
        // Default approval hook; subclasses may return false to cancel the login.
        return true;
    }

    /**
     * Explicitly send a resourcelogin to a domain controller.
     *
     * @param resource The URL to log into
     * @param name The name to log in
     * @param type The credential type
     * @param value The byte array of the password. This byte array is generated by StringUtils.Penc(password.getBytes())   .
     * @exception NamingException If a server resource failure has occurred.
     */
    protected void sendResourceLogin( String resource, String name, int type, byte[] value )
    throws NamingException {
        // Command 14 sends the login with the given credential type and bytes; the reply is not
        // examined here.
        AsadResourceLoginRequest R= new AsadResourceLoginRequest();
        R.resource( new AsadString( resource ) );
        R.name( new AsadName( name ) );
        R.credential_type( type );
        R.credential_value( new AsadBinary( value ) );
        XAsadMessage I = getAsadMessageRequest();
		I.command().command( 14 );
        I = submit( I, R );
    }
    /**
     * Builds the synthetic root object named "" from the negotiate response, holding the values
     * listed in OPERATIONAL_ATTRS.
     */
    protected AsadObject getRootObject(IAsadNegotiateResponseContext ANRC)
	    throws NamingException {
    	AsadObject obj = new AsadObject();
	    obj.header().name( new AsadName( "" ) );
	    obj.header().serial( 0 );
	    obj.header().refresh( 0 );
	    obj.header().minimum_ttl( 0 );
	    obj.header().maximum_ttl( 0 );
	    obj.header().typeatom( 1018 );

	    Attributes A = new BasicAttributes();
	    //set NegotiateType
	    ANRC.getNegotiateType();
	    // The negotiate type is stored as its string form.
	    A.put( ANAME_NEGOTIATETYPE,  AsadValues.stringOfNegotiateType( ANRC.getNegotiateType() ) );
	    //Set ProtocolVersion
	    A.put( ANAME_PROTOCOLVERSION, Integer.valueOf( ANRC.getProtocolVersion() ) );
	    //Set MaxTransactionHistory
	    A.put( ANAME_MAXTRANSACTIONHISTORY, Integer.valueOf( ANRC.getMaxTransactionHistory() ) );
	    //Set Namingcontexts
	    Attribute namingcontexts = new BasicAttribute( ANAME_NAMINGCONTEXTS , ANRC.getServerTFNPrefix());
	    namingcontexts.add( ".../_ens" );
	    A.put( namingcontexts );
	    //Set ServerSoftware
	    A.put( ANAME_SERVERSOFTWARE, ANRC.getServerSoftware() );
	    //Set ServerVersion
	    A.put( ANAME_SERVERVERSION, ANRC.getServerVersion() );
	    //Set ServerVersionNumber
	    A.put( ANAME_SERVERVERSIONNUMBER,   Integer.valueOf( ANRC.getServerVersionAsNumber() ) );

	    // serverdns is set only when the prefix starts with ".../_dns/" and has more after it:
	    // ".../_dns/abc" gives "abc".
	    if( ANRC.getServerTFNPrefix().startsWith( ".../_dns/" ) && ANRC.getServerTFNPrefix().length() > ".../_dns/".length() )
	        A.put(ANAME_SERVERDNS, ANRC.getServerTFNPrefix().substring( ".../_dns/".length() ));

	    // From protocol version 2 the capability attribute defaults to "1.1"; a feature named
	    // "Capabilities" in any case replaces it with its whitespace-separated tokens, so data
	    // "1.1 2.0" gives two values.
	    if (ANRC.getProtocolVersion() >= 2) {
			//GET Capability number
			Attribute capNum = new BasicAttribute( ANAME_CAPABILITY, "1.1");
			AsadFeatureList AFL = ANRC.getFeatureList();
				if (AFL!=null) {
				    for( Enumeration enumerator = AFL.items().enumerator(); enumerator.hasMoreElements(); ){
						AsadFeature feature= (AsadFeature)enumerator.nextElement();
						if( feature.name().toString().equalsIgnoreCase( "Capabilities" ) ) {
						    StringTokenizer st = new StringTokenizer( feature.data().toUTF8String() );
						    capNum.clear();
						    while( st.hasMoreTokens() )
								capNum.add( st.nextToken() );
						}
		    		}
				}
				//set the Capability number
				A.put( capNum );
			}

	    // The collected Java attributes are converted to the object's ASAD attribute list.
	    obj.attributes( convertToAsadAttributes( A ) );
	    obj.attributes_length( obj.attributes().length() );
	    return obj;
	}

    // ---------- Abstract methods


    protected abstract boolean isTTA2() throws NamingException;
    /**
     * Called once by the constructor; a null return leaves the context without a root object.
     */
    protected abstract IAsadNegotiateResponseContext getNegotiateResponseContext()
    throws NamingException;

    /**
    * Sends an ASAD packet and returns the result.  renewtransactionid is either an existing one
    * or null, which means allocate and set reply semantics as for first request.
    */
    protected abstract XAsadMessage
    submit( XAsadMessage sendasadmessage, final TvPacket sendpacket, Integer renewtransactionid )
    throws NamingException;
    /**
     * A null transaction id asks submit to allocate a new one, as for a first request.
     */
    protected final XAsadMessage submit( XAsadMessage sendmsg, final TvPacket sendpacket )
    throws NamingException{
        return submit( sendmsg, sendpacket, null );
    }

    private final String composeName_v2( String lookupname ) {
	// With no object, or a base that is empty after trimming trailing slashes, the name is
	// returned unchanged. Example: base "a/b/" with "c" or "/c" gives "a/b/c", while an empty
	// lookup name returns the untrimmed "a/b/".
	if( object == null ) return lookupname;
	String base = getName();
	while( base.endsWith( "/" ) ) base = base.substring( 0, base.length() - 1 );
	if( base.length() == 0 ) return lookupname;
	if( lookupname.length() == 0) return getName();
	return lookupname.startsWith( "/" ) ? base + lookupname : base + "/" + lookupname;
    }

    /**
     * Holds the search packet, the transaction id and the paging state; the first page is fetched
     * by the constructor and more pages are fetched on demand while more is true.
     */
    class ListEnumerator
    extends BaseListEnumerator {
	private Enumeration base_enumerator;
	private int  parentnamelength;
	private int enumtype;
	private int skip;
	private boolean synthesizeobjectclass;
	private Integer transid;
	private boolean more;
	private TvPacket param;
	private NamingException exception;
	private boolean retobj, deref;

	  public ListEnumerator( Name parentname, TvPacket param, int skip, int enumtype,
				 boolean synthesizeobjectclass, boolean retobj, boolean deref )
	      throws NamingException {
	      this.enumtype = enumtype;
	      this.parentnamelength = parentname.size();
	      // Each page request sends a copy of this packet, so the stored one stays unchanged for
	      // later pages and the cancel.
	      this.param = param.where();
	      this.skip = skip;
	      this.synthesizeobjectclass = synthesizeobjectclass;
	      this.retobj = retobj;
	      this.deref = deref;

	      // Trailing empty components are not counted, so a parent named "a/b/" strips two
	      // components from each result name.
	      while( parentnamelength > 0 && parentname.get( parentnamelength - 1 ).length() == 0 )
		  parentnamelength--;
	      doSearch();
	  }
	public void close()
	    throws NamingException {
	    cancelSearch();
	}

	private void cancelSearch()
	    throws NamingException {
	    // Nothing is sent unless a transaction exists and further pages remain; the state is
	    // cleared before the reply is checked so a second close sends nothing.
	    if( transid==null || !more ) return;

	    XAsadMessage I = AbstractAsadContext.this.getAsadMessageRequest();
	    I.command().command(5);
	    I.command().search_up( (byte)0 );
        I.command().paged_results( (byte)AbstractAsadContext.this.pageResults() );
	    I.command().cancel((byte)1);

	    I = AbstractAsadContext.this.submit( I, param.copy(), transid );
		transid = null;
	    more = false;
	    AbstractAsadContext.this.checkValid( I );
	    AbstractAsadContext.this.handleError( I );
	}

	private void doSearch()
	    throws NamingException {
	    more = false;
	    XAsadMessage I = AbstractAsadContext.this.getAsadMessageRequest();

	    // Command 5 is the search; later pages reuse the transaction id and must have their
	    // prerequisite succeed, while the first page does not.
	    I.command().command(5);
	    I.command().search_up( (byte)0 );
        I.command().paged_results( (byte)AbstractAsadContext.this.pageResults() );
	    	    I.command().cancel((byte)0);
	    I.command().retobj( retobj ? F_TRUE:F_FALSE );
	    I.command().deref( deref ? F_TRUE:F_FALSE );
	    if( transid == null )
		I.flag_prerequisite_must_succeed( (byte)0 );
	    else
		I.flag_prerequisite_must_succeed( F_TRUE );

	    I = AbstractAsadContext.this.submit( I, param.copy(), transid );
	    // The reply's transaction id is kept for the next page and for cancelSearch.
	    transid = I.transactionid();
	    AbstractAsadContext.this.checkValid( I );
	    AsadSearchParamResponse R = new AsadSearchParamResponse( I.param() );
	    try {
		// Server errors are stored rather than thrown, so objects already received can still be
		// returned; hasMore throws the stored error once nothing is left.
		if( AbstractAsadContext.this.handleError( I ) ) {
		    doSearch();
		    return;
		}
	    } catch( NamingException E ) {
		exception = E;
	    }
	    try {
		AbstractAsadContext.this.checkValid( R );
	    } catch( NamingException E ) {
		// An invalid response keeps any earlier error and leaves the enumerator as it was, which
		// is null on the first page.
		if( exception == null ) exception = E;
		return;
	    }
	    // Only TTA2 servers page: more stays true while the reply's paged flag is set and the
	    // estimate exceeds the objects returned, for example an estimate of 250 with 100 objects.
	    more = !AbstractAsadContext.this.isTTA2() ? false : (I.command().paged_results() != F_FALSE)&&(R.estimated_number_exist() > R.objects_length());

	    base_enumerator = R.objects().enumerator();

	    // Skip forward, dropping backwards references
	    while( skip > 0 && base_enumerator.hasMoreElements() ) {
		base_enumerator.nextElement(); // has to be fault tolerant
		skip--;
	    }
	}

	public boolean hasMore() throws NamingException {
	    while( more && !base_enumerator.hasMoreElements() ) doSearch();
	    if( base_enumerator != null && base_enumerator.hasMoreElements() ) return true;
	    if( exception != null ) throw exception;
	    return false;
	}

	public Object next() throws NamingException {

	    // If the first page never produced objects, the stored error is thrown.
	    if( base_enumerator == null ) throw exception;
	    while( !base_enumerator.hasMoreElements() && more )
		doSearch();
	    AsadObject obj = (AsadObject) base_enumerator.nextElement();
	    // Set only by non-TTA2 searches that asked for objectclass.
	    if( synthesizeobjectclass )
	    	/* The objectclass may be missing from the object list,
	    	 * make sure objectclass is there.
	    	 */
			AbstractAsadContext.addObjectClass( obj.attributes(), obj.header().typeatom() );

	    AsadObjectContext ctx = null;

	    switch( enumtype ) {
	    case BINDING:
        // Bindings carry the object's relative name and the context, or the Java object built from
        // it.
        ctx =(AsadObjectContext) AbstractAsadContext.this.getObjectInstance( obj, null );
	    return new Binding( relativeName( obj.header().name().toString() ), AbstractAsadContext.this.toJavaObject( ctx ) );
	    case NAMECLASSPAIR: // here the className must exist, relativename too.
		return new NameClassPair( relativeName( obj.header().name().toString() ), className( obj ) );
	    // Falls through: with an object the context supplies attributes and the object; without
	    // one ctx is null, attributes come from the default schema and the class name is taken
	    // from javaclassname or defaults to AsadObjectContext.
	    case SEARCHRESULT_WITHOBJECT:
		ctx=(AsadObjectContext)AbstractAsadContext.this.getObjectInstance( obj, null );
	    case SEARCHRESULT_NOOBJECT:
		Attributes attrs = ctx==null ? AbstractAsadContext.this.getAttributes( obj ) : ctx.getAttributes("");
		Object object = AbstractAsadContext.this.toJavaObject( ctx );
		String classname = null;
		if (object==null) {
		    Attribute attr = attrs.get( "javaclassname" );
		    if (attr==null)
				classname = AsadObjectContext.class.getName();
	    	else
				classname = (String) attr.get();
		}
		return new SearchResult( relativeName(obj.header().name().toString()), classname, object, attrs );
	    default:
		return null;
	    }
	}

	/**
	 * Returns the first value of the first javaclassname attribute that has one; otherwise the
	 * AsadObjectContext class name.
	 */
	private String className(AsadObject obj) {
	  for( Enumeration enumerator = obj.attributes().enumerator(); enumerator.hasMoreElements(); ){
		AsadAttribute attr = (AsadAttribute)enumerator.nextElement();
		if( attr.name().toString().equals( "javaclassname" ) ) {
		    for( Enumeration attrenumerator = attr.values().enumerator(); attrenumerator.hasMoreElements(); )
			return (String) AsadConvert.mapFromAsadValue( ((AsadValue)attrenumerator.nextElement()) );
		}
	    }
	  return AsadObjectContext.class.getName();
	}
	/**
	 * Strips the parent's components: parent "a/b" and child "a/b/c" give "c". A remainder that is
	 * a single empty component, printed as "/", is reduced to "", and a name that cannot be parsed
	 * is returned unchanged.
	 */
	private String relativeName( String name )
	{
	    Name relname = null;
	    try {
		relname = new CompositeName( name ).getSuffix( parentnamelength );
		while( (name = relname.toString()).equals( "/" ) )
		    relname.remove( 0 );
	    } catch( NamingException E ) { }
	    return name;
	}
    }
    /**
     * Paging is on by default (1) and is sent as the paged_results byte of search and notify
     * commands.
     */
    private int pageResults() {
        return getPropertyInteger( "asadsearch.pageresults", 1 );
    }

    /**
     * Registers a server-side change notification and routes its events to the listener through a
     * ListenerAdaptor.
     */
    public void addNamingListener( Name name,
				   String expression,
				   Object[] args,
				   SearchControls ctl,
				   NamingListener listener )
    throws NamingException {
	if (ctl== null) ctl= new SearchControls();
	name= removeEmptyComponents( name );

	AsadChangeNotifyParamRequest C = new AsadChangeNotifyParamRequest();
	C.notifylevel( 0 );
	C.name( new AsadName( composeName( name.toString() ) ) );
	C.suggested_refresh_ttl( 0 );
	int interest = 0;
	// Namespace listeners ask for interest bits 1, 2 and 4 and object listeners for bit 8, so a
	// listener implementing both sends 15; a listener of neither type is rejected.
	if( listener instanceof NamespaceChangeListener ) {
	    interest |= ( 1 | 2 | 4 );
	}
	if( listener instanceof ObjectChangeListener ) { // This is also set for listener that implement both interfaces
	    interest |= 8;
	}
	if( interest == 0 )
		throw namingException(OperationNotSupportedException.class, "Only NamespaceChangeListener and ObjectChangeListener supported", null);
	C.interest( interest );

	// Notification scopes are sent as 0, 1 and 2, unlike search, which sends subtree as 9999
	// levels.
	switch( ctl.getSearchScope() ) {
	case SearchControls.OBJECT_SCOPE:
	    C.scope( 0 );
	    break;
	case SearchControls.ONELEVEL_SCOPE:
	    C.scope( 1 );
	    break;
	case SearchControls.SUBTREE_SCOPE:
	    C.scope( 2 );
	    break;
	default:
		throw namingException(OperationNotSupportedException.class, "Bad scope: " + ctl.getSearchScope(), null);
	}

	if( expression == null )
	    C.search_spec( new AsadString( "(objectclass=*)" ) );
	else C.search_spec( new AsadString( expression ) );

	AsadList values= new AsadList( AsadValue.class );
	if( args!= null )
	for( int i= 0; i< args.length; i++ )
	    values.add( AsadConvert.mapToAsadValue( args[i] ) );
	C.search_values_length( values.length() );
	C.search_values( values );

	String[] attrs= ctl.getReturningAttributes();
	// Returning objects, or a null attribute list, requests everything at infolevel 3.
	if (ctl.getReturningObjFlag() || attrs== null)
	    C.infolevel( 3 );
	else if (attrs.length== 0)
	    C.infolevel( 1 );
	else {
	    AsadList attribs= new AsadList( AsadString.class );
	    for( int i= 0; i< attrs.length; i++ )
	    	attribs.add( new AsadString( attrs[i] ) );
	    C.infolevel( 2 );
	    C.attributes( attribs );
	    C.attributes_length( attrs.length );
	}

		XAsadMessage I = getAsadMessageRequest();
		// Command 10 opens the notification with search_up set to 1.
		I.command().command(10);
		I.command().search_up((byte)1);
		I.command().paged_results((byte)pageResults());
	    I.command().cancel((byte)0);
		I.command().retobj(ctl.getReturningObjFlag() ? F_TRUE:F_FALSE);
		I.command().deref(ctl.getDerefLinkFlag() ? F_TRUE:F_FALSE);


	I = submit( I, C );
	checkValid( I );
	// After a resource login the whole registration is repeated with the same arguments.
	if( handleError( I ) ) { addNamingListener( name, expression, args, ctl, listener ); return; }
	AsadChangeNotifyParamResponse R= new AsadChangeNotifyParamResponse( I.param() );
	checkValid( R );
	// The transaction id keys the adaptor in the namespace's shared table and names it, so id 42
	// gives the name "id-42".
	Integer transid= I.transactionid();
	Name addr= new CompositeName( "id-"+ transid );
	ListenerAdaptor uc= new ListenerAdaptor( listener, addr );
	Hashtable table= getListenerTable( getNameSpaceID() );
	synchronized( table ) {
	    table.put( transid, uc );
	}

	com.jalnotor.jndi.search.EvalFilter filter= new EvalFilter((Attributes)null);
	SearchControls addcontrols= new SearchControls();
	addcontrols.setSearchScope( SearchControls.SUBTREE_SCOPE );
	// The event manager receives the adaptor under that name, with subtree scope and a filter
	// matching any name.
	eventManager().addListener( addr, this, addr, "(:dn:=*)",null, addcontrols, getNameParser(), filter, uc);
    }

    /**
     * Removes every adaptor of this listener that was registered from this context, telling the
     * server to stop each one.
     */
    public void removeNamingListener( NamingListener listener )
    throws NamingException {
	if( listener== null ) return;
	Hashtable table= getListenerTable( getNameSpaceID() );
	synchronized( table ) {
	    for(Enumeration en= table.keys(); en.hasMoreElements(); ) {
	    	Integer I= (Integer)en.nextElement();
	    	ListenerAdaptor uc= (ListenerAdaptor)table.get( I );
		    if( uc.listener== listener && uc.getSourceContext() == this ) {
		        removeNamingListenerAdaptor( uc, true );
		        // Enumeration restarts after each removal because the table has just changed.
		        en= table.keys();
		    }
		}
	}
    }
    /**
     * Finds the adaptor by identity; when send is true a command 10 cancel with notifylevel 1 is
     * sent on the original transaction before the adaptor leaves the event manager and the table.
     */
    void removeNamingListenerAdaptor( ListenerAdaptor uc, boolean send )
    throws NamingException {
	Hashtable table= getListenerTable( getNameSpaceID() );
	synchronized( table ) {
	    for(Enumeration en= table.keys(); en.hasMoreElements(); ) {
	    	Integer I= (Integer) en.nextElement();
	    	ListenerAdaptor uc2 = (ListenerAdaptor) table.get( I );
		    if( uc2== uc ) {
				if( send ) {
				    AsadChangeNotifyParamRequest C = new AsadChangeNotifyParamRequest();
				    C.notifylevel( 1 );
				    XAsadMessage I2 = getAsadMessageRequest();
					I2.command().command(10);
					I2.command().search_up((byte)0);
					I2.command().paged_results((byte)pageResults());
	                I2.command().cancel((byte)1);
				   	I2 = submit( I2, C, I );
				    checkValid( I2 );
				    handleError( I2 );
				    AsadChangeNotifyParamResponse R = new AsadChangeNotifyParamResponse( I2.param() );
				    checkValid( R );
				}
				this.eventManager().removeListener( this, uc2 );
				table.remove( I );
				return;
		    }
		}
	}
    }

    /**
     * A new acceptor is built on each call, using the event manager and the default schema.
     */
    protected IAsadEventAcceptor getAsadEventAcceptor() throws NamingException {
		return new AsadEventAcceptor( eventManager(), getDefaultSchema() );
	}

	public void notifyClose() {
	try{
	    // Failures while removing listeners are ignored.
	    eventManager().removeAllListeners();
	}catch( NamingException e ){
	    // ignore
	}
    }

    /**
     * The prefix is "id-<transid>" followed by this context's local name; event binding names lose
     * that many components before reaching the listener.
     */
    class ListenerAdaptor
	implements NamespaceChangeListener,
                   ObjectChangeListener,
		   IListenerAdaptor{
	Name prefix;
	NamingListener listener;
	boolean removed;
		    ListenerAdaptor( NamingListener listener, Name prefix )
			throws InvalidNameException {
			this.listener= listener;
			this.prefix= (Name)prefix.clone();
			this.prefix.addAll( getLocalName() );
		    }

	    public EventContext getSourceContext(){ return AbstractAsadContext.this; }
		    public void deregister() {
			// deregister removes the adaptor locally without telling the server.
			try { AbstractAsadContext.this.removeNamingListenerAdaptor( this, false ); } catch( NamingException E ) { }
		    }
		    /**
		     * Delivered at most once per adaptor; later exception events are dropped.
		     */
		    public synchronized void namingExceptionThrown(NamingExceptionEvent evt) {
			if( removed ) return;
			removed= true;
			listener.namingExceptionThrown( evt );
		    }
		    /**
		     * Each event is forwarded only when the wrapped listener implements the matching
		     * interface.
		     */
		    public void objectAdded(NamingEvent evt) {
			if( listener instanceof NamespaceChangeListener )
			    ((NamespaceChangeListener)listener).objectAdded( adapt( evt ) );
		    }
		    public void objectRemoved(NamingEvent evt) {
			if( listener instanceof NamespaceChangeListener )
			    ((NamespaceChangeListener)listener).objectRemoved( adapt( evt ) );
		    }
		    public void objectChanged(NamingEvent evt) {
			if( listener instanceof ObjectChangeListener )
			    ((ObjectChangeListener)listener).objectChanged( adapt( evt ) );
		    }
		    public void objectRenamed(NamingEvent evt) {
			if( listener instanceof NamespaceChangeListener )
			    ((NamespaceChangeListener)listener).objectRenamed( adapt( evt ) );
		    }

		    /**
		     * If a binding name cannot be parsed, the original event is passed on.
		     */
		    NamingEvent adapt( NamingEvent event ) {
			try {
			    NamingEvent evt= new NamingEvent(
								     event.getEventContext(), event.getType(),
								     adaptBinding( event.getNewBinding() ),
								     adaptBinding( event.getOldBinding() ),
								     event.getChangeInfo() );
			    return evt;
			} catch( InvalidNameException E ) {
			    // return original event
			    return event;
			}
		    }
		    Binding adaptBinding( Binding binding )
		    throws InvalidNameException {
			if( binding== null ) return binding;
			Name bindingname= new CompositeName( binding.getName() );
			// Names shorter than the prefix become a null binding. Example: prefix "id-42/a/b" and
			// binding "id-42/a/b/c" give "c".
			if( bindingname.size() < prefix.size() ) return null;
			bindingname= bindingname.getSuffix( prefix.size() );
			if( binding instanceof SearchResult )
			    return new SearchResult( bindingname.toString(),
						     binding.getClassName(), binding.getObject(),
						     ((SearchResult)binding).getAttributes(),
						     binding.isRelative() );
			return new Binding( bindingname.toString(),
					    binding.getClassName(), binding.getObject(),
					    binding.isRelative() );
		    }
	    }
    /**
     * Tables are static, so all contexts with the same namespace id in the JVM share one; each is
     * created on first request under the lock of the global map.
     */
    static Hashtable getListenerTable( String nspaceid )
	throws NamingException {

		synchronized( allListenerTables ) {
			Hashtable table = (Hashtable) allListenerTables.get( nspaceid );
			if( table== null )
				allListenerTables.put( nspaceid, table= new Hashtable() );
			return table;
		}
	}

    /**
     * Implemented by subclasses; this class does not call it.
     */
    abstract public boolean isPrivileged() throws NamingException;

}
