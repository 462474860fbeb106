/*
 * Serves the server's live connections as a flat JNDI namespace in which each entry is named by
 * the decimal id of its connection owner. Lookups, attribute reads and unbinds parse that id and
 * fetch the owner from the connection set of a static server control. setServerControl stores that
 * control once and shares it across every instance, and any call that reaches the connection set
 * expects it to be set. The same context registers as a connection listener, and fireEvent turns
 * added, removed and changed notifications into JNDI naming events for registered listeners.
 * Listings walk the connection set lazily through an enumeration wrapper.
 */
package com.jalnotor.tta.common.jndi.provider.connection;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.FlatContext;
import com.jalnotor.jndi.toolkit.utils.Attributisable;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.common.connection.IConnectionListener;
import com.jalnotor.tta.server.server.IEnvelopeConnectOwner;
import com.jalnotor.tta.server.server.IServerControl;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingListener;

/**
 * The f_ methods below override the toolkit's flat-context hooks, and names in them are flat names
 * such as "42".
 */
public class ConnectionContext extends FlatContext implements IConnectionListener
{
    public static final String MIME_TYPE_SUFFIX = "connection";
    public static final String NAME = "connection";

    /**
     * Kinds passed to getNamingEnumeration by f_list and f_listBindings.
     */
    protected final static int	NAMECLASSPAIR = 1;
    protected final static int	BINDING       = 2;
    protected final static int	SEARCHRESULT  = 3;

    /**
     * Static, so one server control serves every ConnectionContext, including copies returned for
     * the empty name. It stays null until setServerControl runs.
     */
    private static IServerControl serverCtrl;

    /**
     * Constructor.
     *
     * @param properties    Environment properties.
     *
     * @exception   NamingException
     */
    public ConnectionContext(Hashtable<?,?> properties) throws NamingException
    {
        super(properties);
    }

    /**
     * Clone Constructor.
     *
     * @param context    Context to copy.
     *
     * @exception   NamingException
     */
    public ConnectionContext(ConnectionContext  context) throws NamingException
    {
        super(context);
    }

    /**
     * Set the server control. Only the first call takes effect and
     * registers this context as a connection listener.
     *
     * @param serverCtrl Server control.
     */
    public void setServerControl(IServerControl serverCtrl)
    {
        // Because the field is static, this guard spans all instances: only the first context to
        // call it is registered as listener, even if a later call passes a different control.
        if (ConnectionContext.serverCtrl != null)
            return;
        ConnectionContext.serverCtrl = serverCtrl;
        ConnectionContext.serverCtrl.register(this);
    }

    /**
     * This method is invoked when a connection is
     * added, removed or changed.
     *
     * @param   eventType    Event type (1 added, 2 removed, 3 changed).
     * @param   source       Connection owner the event is about.
     */
    @Override
    public void fireEvent(int eventType, Object source)
    {
        IEnvelopeConnectOwner ioc;

        // Only the low eight bits choose the case, so for example 0x101 is handled as 1 (added);
        // any value outside 1 to 3 is ignored.
        switch (eventType & 0xFF)
        {
            case 1:
            {  
                // A NamingException from building the object or firing the event ends this case
                // without any event being sent.
                try
                {
                    // The source must be an IEnvelopeConnectOwner, since only NamingException is
                    // caught around this cast.
                    ioc = (IEnvelopeConnectOwner)source;

                    // The event name is the owner's id in decimal, e.g. id 42 gives "42", the same
                    // form that lookup and unbind accept.
                    String			name = Integer.toString(ioc.getId());
                    FlatName		compoundName = new FlatName(name);
                    Object			object = getObjectInstance(source, compoundName);
                    fireObjectAddedEvent(compoundName, object, null, changeID());
                }
                catch (NamingException exc)
                {}
                break;
            }

            case 2:
            {
                try
                {
                    ioc = (IEnvelopeConnectOwner)source;

                    String			name = Integer.toString(ioc.getId());
                    FlatName		compoundName = new FlatName(name);
                    Object			object = getObjectInstance(source, compoundName);
                    fireObjectRemovedEvent(compoundName, object, null, changeID());
                }
                catch (NamingException exc)
                {}
                break;
            }

            case 3:
            {
                try
                {
                    ioc = (IEnvelopeConnectOwner)source;

                    String			name = Integer.toString(ioc.getId());
                    FlatName		compoundName = new FlatName(name);
                    Object			object = getObjectInstance(source, compoundName);
                    // The changed event carries only the new object; the old-binding arguments are
                    // null.
                    fireObjectChangedEvent(compoundName, null, null, object, null, changeID());
                }
                catch (NamingException exc)
                {}
                break;
            }
        }
    }

    /**
     * Add a listener.
     *
     * @param    name             Name of the object to listen for.
     * @param    filter           String representing the filter.
     * @param    requestControls  Extra Context control.
     * @param    searchControls   SearchControls used in the filter.
     * @param    listener         Event listener.
     *
     * @exception NamingException
     */
    @Override
    public void addNamingListener(Name name, String filter, Object[] requestControls, SearchControls searchControls, NamingListener listener) throws NamingException
    {
        // Registration goes through the toolkit's addListener with this context's continuation;
        // fireEvent is what later feeds these listeners.
        super.addListener(name, filter, requestControls, searchControls, listener, getContinuation());
    }
 
    @Override
    protected Object f_lookupLink(FlatName fName, Continuation continuation) throws NamingException
    {
        Object object;

        // An empty name resolves to a copy of this context itself rather than to a connection.
        if (isEmpty(fName))
            object = copy();
        else
            object = getObjectInstance(getConnectionFromName(fName, continuation), fName);

        return(object);
    }

    @Override
    protected NamingEnumeration f_list(Continuation continuation) throws NamingException
    {
        // Conversion of each connection happens as the caller iterates the enumeration, not during
        // this call.
        return getNamingEnumeration(serverCtrl.getConnectionSet().iterator(), ConnectionContext.NAMECLASSPAIR);
    }

    @Override
    protected NamingEnumeration f_listBindings(Continuation continuation) throws NamingException
    {
        return getNamingEnumeration(serverCtrl.getConnectionSet().iterator(), ConnectionContext.BINDING);
    }

    @Override
    protected Attributes f_getAttributes(FlatName fName, String [] attributeIDs, Continuation continuation) throws NamingException
    {
        BasicAttributes attributes = new BasicAttributes();

        // The root of the namespace has only an objectclass attribute.
        if (isEmpty(fName))
            attributes.put(simpleObjectclass("tfncomponent"));
        else
        {
            Object object = getObjectInstance(getConnectionFromName(fName, continuation), fName);

            // A connection entry answers with its own attributes, through a DirContext read of the
            // empty name or an Attributisable conversion; any other object is reported as name not
            // found.
            if (object instanceof DirContext)
                return(((DirContext)object).getAttributes("", attributeIDs));
            else if (object instanceof Attributisable)
                return(((Attributisable)object).toAttributes(attributeIDs));
            throw nameNotFound(fName, continuation);
        }
        return(attributes);
    }

    @Override
    protected void        f_unbind(FlatName fName, Continuation continuation) throws NamingException
    {
        // Unbinding a connection id closes that connection rather than removing a stored binding;
        // the empty name cannot be unbound.
        if (!isEmpty(fName))
        {
            getConnectionFromName(fName, continuation).closeConnection();
            return;
        }
        throw continuation.getSimpleException(InvalidNameException.class);
    }

    /**
     * No environment properties are required here, so nothing is checked.
     */
    @Override
    public void verifyProperties() throws NamingException
    {}

    @Override
    protected String getPropertyProtocolName()
    {
        return(ConnectionContext.NAME);
    }

    @Override
    public String getNameSpaceID()
    { 
        return ConnectionContext.NAME;
    }

    /**
     * Get a connection owner by its numeric id.
     *
     * @param    name  Name holding the connection id.
     *
     * @return   Connection owner.
     *
     * @exception NamingException
     */
    private IEnvelopeConnectOwner getConnectionFromName(Name name, Continuation continuation) throws NamingException
    {
        try
        {
            // The whole name must parse as an int: "17" gives 17, while "abc" or " 17" throw
            // NumberFormatException and are reported as name not found, the same as an id with no
            // owner.
            int id = Integer.parseInt(name.toString());

            IEnvelopeConnectOwner owner = serverCtrl.getConnectionSet().getOwner(id);

            if (owner == null)
                throw nameNotFound(name, continuation);
            return(owner);
        }
        catch (java.lang.NumberFormatException exc)
        {
            throw nameNotFound(name, continuation);
        }
    }

    /**
     * Get a binding NamingEnumeration.
     *
     * @param   it   Iterator whose elements will be
     *               turned into a NamingEnumeration.
     *
     * @return  NamingEnumeration
     */
    private NamingEnumeration getNamingEnumeration(final Iterator it, final int type)
    {
        // Each element of the iterator must be an IEnvelopeConnectOwner and becomes a Binding from
        // its decimal id to its object instance.
        return(new NamingEnumeration()
        {
            public final boolean hasMoreElements()
            {
                return it.hasNext();
            }

            public final Object nextElement()
            {
                // Enumeration.nextElement cannot throw checked exceptions, so a NamingException
                // from next surfaces as NoSuchElementException, while runtime exceptions pass
                // unchanged.
                try
                {
                    return(next());
                }
                catch (java.lang.RuntimeException exc)
                {
                    throw exc;
                }
                catch (javax.naming.NamingException exc)
                {
                    throw new NoSuchElementException();
                }
            }

            public final Object next() throws javax.naming.NamingException
            {
                IEnvelopeConnectOwner ioc;
                String name;

                try
                {
                    ioc  = (IEnvelopeConnectOwner)it.next();
                    name = Integer.toString(ioc.getId());

                    return(new Binding(name, getObjectInstance(ioc, new FlatName(name))));
                }
                catch (NamingException exc)
                {
                    throw exc;
                }
                catch (java.lang.RuntimeException exc)
                {
                    throw exc;
                }
                catch (java.lang.Exception exc)
                {
                    // Any other checked exception is wrapped with itself as the root cause, so
                    // callers of next see only NamingException.
                    NamingException namingException = new NamingException();

                    namingException.setRootCause(exc);
                    throw namingException;
                }
            }

            @Override
            public final boolean hasMore() throws NamingException
            {
                return it.hasNext();
            }

            @Override
            public final void close() throws NamingException
            {}
        });
    }

    
    /**
     * Array-backed enumeration, also used by ConnectionObject's attributes. The index starts at
     * zero and advances on each nextElement or next, e.g. for two values hasMore answers true,
     * true, then false.
     */
    protected static NamingEnumeration getNamingEnumeration(final Object[] values)
    {
        return(new NamingEnumeration()
        {
            int index;

            @Override
            public final boolean hasMoreElements()
            {
                return (index < values.length);
            }

            @Override
            public final Object nextElement()
            {
                if (index < values.length)
                    return(values[index++]);
                else
                    throw new NoSuchElementException();
            }

            @Override
            public final boolean hasMore() throws NamingException
            {
                return (index < values.length);
            }

            @Override
            public final Object next() throws NamingException
            {
                return(values[index++]);
            }

            @Override
            public final void close() throws NamingException
            {}
        });
    }
}
