/*
 * Presents one connection as a directory entry whose attributes are computed from the connection's
 * context when they are read. Attribute names and their ids sit in two parallel arrays, and
 * getAttributeValue maps an id to its current values. getAttributes builds a ConnectAttributes set
 * of lazy MyAttribute objects for all of those names or for a requested subset. Each MyAttribute
 * reads live values until its first mutating or indexed access, which copies the values into a
 * BasicAttribute snapshot that is used from then on. Times are given as decimal strings of
 * milliseconds; counters and ports are returned as the connection context supplies them.
 */
package com.jalnotor.tta.common.jndi.provider.connection;

import com.jalnotor.jndi.toolkit.provider.BaseContext;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.server.IEnvelopeConnectContext;
import com.jalnotor.tta.server.server.IEnvelopeConnectOwner;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.NoSuchAttributeException;

public class ConnectionObject extends BaseContext
{
    /**
     * Each id equals the position of its attribute in the two arrays below.
     */
    private static final int LOGIN_NAME_ID            = 0;
    private static final int ALL_LOGIN_NAMES_ID       = 1;
    private static final int NUM_PENDING_ID           = 2;
    private static final int NUM_CANCELLED_ID         = 3;
    private static final int NUM_FAILED_ID            = 4;
    private static final int NUM_SUCCEEDED_ID         = 5;
    private static final int TIME_LAST_RESPONSE_ID    = 6;
    private static final int NUM_WRITE_ID             = 7;
    private static final int NUM_READ_ID              = 8;
    private static final int REMOTE_ADDR_ID           = 9;
    private static final int REMOTE_PORT_ID           = 10;
    private static final int LOCAL_PORT_ID            = 11;
    private static final int TIME_CREATED_ID          = 12;
    private static final int TIME_LAST_WRITE_ID       = 13;
    private static final int TIME_LAST_READ_ID        = 14;
    private static final int OWNER_CONNECTION_ID      = 15;
    private static final int LOBJECTCLASS_ID          = 16;

    /**
     * Position i names the attribute whose id is ATTRIBUTES_ID[i]. Because each id equals its
     * position, getID can index this array directly by id, so a new attribute needs a constant, an
     * entry at the same position in both arrays and a case in getAttributeValue.
     */
    private static final String [] ATTRIBUTES_STR =
    {
        "scottaconnectionloginname",
        "scottaconnectionallloginnames",
        "scottaconnectionnumpending",
        "scottaconnectionnumcancelled",
        "scottaconnectionnumfailed",
        "scottaconnectionnumsucceeded",
        "scottaconnectiontimelastresponse",
        "scottaconnectionnumwrite",
        "scottaconnectionnumread",
        "scottaconnectionremoteaddr",
        "scottaconnectionremoteport",
        "scottaconnectionlocalport",
        "scottaconnectiontimecreated",
        "scottaconnectiontimelastwrite",
        "scottaconnectiontimelastread",
        "scottaconnectionownerconnection",
        AttributeNames.LCOBJECTCLASS
    };

    private static final int [] ATTRIBUTES_ID =
    {
        LOGIN_NAME_ID,
        ALL_LOGIN_NAMES_ID,
        NUM_PENDING_ID,
        NUM_CANCELLED_ID,
        NUM_FAILED_ID,
        NUM_SUCCEEDED_ID,
        TIME_LAST_RESPONSE_ID,
        NUM_WRITE_ID,
        NUM_READ_ID,
        REMOTE_ADDR_ID,
        REMOTE_PORT_ID,
        LOCAL_PORT_ID,
        TIME_CREATED_ID,
        TIME_LAST_WRITE_ID,
        TIME_LAST_READ_ID,
        OWNER_CONNECTION_ID,
        LOBJECTCLASS_ID
    };

    /**
     * Held instead of the owner, and every attribute value is read through it at query time; the
     * copy constructor shares the same context.
     */
    private IEnvelopeConnectContext   connectContext;
    
    /**
     * Returns a copy made through Object.clone, or null when the class chain does not support
     * cloning.
     */
    public ConnectionObject clone(String[] attrIDs) throws NoSuchAttributeException
    {
        try
        {
            return(ConnectionObject)clone();
        }
        catch (java.lang.CloneNotSupportedException exc)
        {
            return(null);
        }
    }

    ConnectionObject(IEnvelopeConnectOwner ioc)
    {
        // Starts with an empty environment; the connection context is taken from the owner once,
        // here.
        super(new Hashtable<Object,Object>());
        connectContext = ioc.getConnectionContext();
    }

    public ConnectionObject(ConnectionObject context) throws NamingException
    {
        super(context);
        connectContext = context.connectContext;
    }
    
    @Override
    public Attributes getAttributes(Name compositeName, String [] attrIDs) throws NamingException
    {
        // Only the empty name addresses this connection; a null id list selects all seventeen
        // attributes.
        if (isEmpty(compositeName))
            return(attrIDs == null ? new ConnectAttributes() : new ConnectAttributes(attrIDs));
        else
            return(super.getAttributes(compositeName, attrIDs));
    }

    /**
     * Values are fetched fresh on each call. An empty array means the attribute currently has no
     * value, and an id outside the table gives null.
     */
    private Object [] getAttributeValue(int id)
    {
        switch (id)
        {
            case LOBJECTCLASS_ID:
                // The objectclass values are fixed and do not depend on the connection.
                return(new Object [] { "top", "scottaconnection", "javaattributisableobject" });
            
            case OWNER_CONNECTION_ID:
            {
                // A connection without an owner connection yields no value rather than a null
                // entry.
                Integer ownerId = connectContext.getOwnerConnectionId();

                if (null != ownerId)
                    return new Object[] { ownerId };
                else
                    return new Object[0];
            }

            case REMOTE_ADDR_ID:
            {
                // Prefer the negotiated connection info; fall back to the raw socket address when it is absent
                try
                {
                    InetAddress addr = connectContext.getSubContext().getSubContext().getNegotiateContext().getConnectionInfo().getRemoteAddress();

                    return(new Object [] { addr.getHostAddress() });
                }
                catch (NullPointerException exc)
                {
                    InetAddress addr = connectContext.getSubContext().getSubContext().getRemoteAddr();

                    return(new Object [] { addr.getHostAddress() });
                }
            }

            // Same fallback as the address: the negotiated remote port, or the socket's own port
            // when the negotiation chain yields null.
            case REMOTE_PORT_ID:
            {
                try
                {
                    return(new Object [] { connectContext.getSubContext().getSubContext().getNegotiateContext().getConnectionInfo().getRemotePort() });
                }
                catch (NullPointerException exc)
                {
                    return(new Object [] { connectContext.getSubContext().getSubContext().getRemotePort() });
                }
            }

            // Ports and times come from two sub-context levels down, while the read and write
            // counters below come from one level down.
            case LOCAL_PORT_ID:
                return(new Object [] { connectContext.getSubContext().getSubContext().getLocalPort() });

            case TIME_CREATED_ID:
            {
                long millis = connectContext.getSubContext().getSubContext().getTimeCreated();

                // Times become decimal strings of the millisecond value, e.g. 1500 becomes "1500".
                return(new Object [] { String.valueOf(millis) });
            }

            case TIME_LAST_WRITE_ID:
            {
                long millis = connectContext.getSubContext().getSubContext().getTimeLastWrite();

                return(new Object [] { String.valueOf(millis) });
            }

            case TIME_LAST_READ_ID:
            {
                long millis = connectContext.getSubContext().getSubContext().getTimeLastRead();

                return(new Object [] { String.valueOf(millis) });
            }

            case NUM_WRITE_ID:
                return(new Object [] { connectContext.getSubContext().getNumWrite() });

            case NUM_READ_ID:
                return(new Object [] { connectContext.getSubContext().getNumRead() });

            case NUM_PENDING_ID:
                return(new Object [] { connectContext.getNumPending() });

            case NUM_CANCELLED_ID:
                return(new Object [] { connectContext.getNumCancelled() });

            case NUM_FAILED_ID:
                return(new Object [] { connectContext.getNumFailed() });

            case NUM_SUCCEEDED_ID:
                return(new Object [] { connectContext.getNumSucceeded() });

            case TIME_LAST_RESPONSE_ID:
            {
                long millis = connectContext.getTimeLastResponse();

                return(new Object [] { String.valueOf(millis) });
            }

            case LOGIN_NAME_ID:
            {
                String name = connectContext.getFirstFQName();

                // A connection with no login name yet gets an empty value list.
                if (name == null)
                    return(new Object [] {});
                else
                    return(new Object [] { name });
            }

            case ALL_LOGIN_NAMES_ID:
            {
                // Drains every name into an array; an empty enumeration gives a zero-length array,
                // so the attribute has no values.
                Enumeration<?> allLoginNames = connectContext.getAllFQNames();

                Vector<Object> temp = new Vector<Object>();

                while (allLoginNames.hasMoreElements())
                    temp.addElement(allLoginNames.nextElement());

                Object [] attributes = new Object [temp.size()];

                temp.copyInto(attributes);

                return(attributes);
            }

            default:
                return(null);
        }
    }

    /**
     * Attribute set over this connection whose members compute their values only when asked.
     */
    private class ConnectAttributes extends BasicAttributes
    {
        private static final long serialVersionUID = 8891701269288554907L;

        ConnectAttributes()
        {
            // Passing true makes attribute ids case-insensitive within this set.
            super(true);

            int length = ATTRIBUTES_STR.length;

            for (int i = 0; i < length; i++)
                put(new MyAttribute(ATTRIBUTES_ID[i]));
        }

        ConnectAttributes(String [] attrIDs)
        {
            super(true);

            // Requested ids are matched case-insensitively and unknown ids are skipped. A repeated
            // id puts the same attribute again, replacing the earlier one. For example
            // {"SCOTTACONNECTIONNUMREAD", "foo"} yields only the read counter.
            for (int j = 0; j < attrIDs.length; j++)
                for (int i = 0; i < ATTRIBUTES_STR.length; i++)
                    if (ATTRIBUTES_STR[i].equalsIgnoreCase(attrIDs[j]))
                        put(new MyAttribute(ATTRIBUTES_ID[i]));
        }

        /**
         * View of one attribute id that reads live values until the modified snapshot exists.
         */
        private class MyAttribute implements Attribute
        {
            private static final long serialVersionUID = -8657008525223610958L;

            int       id;
            Attribute modified;

            /**
             * Builds the snapshot once from the values at that moment; later calls return the same
             * object, so changes to the connection no longer show through this attribute.
             */
            Attribute getModified()
            {
                if (modified == null)
                {
                    modified = new BasicAttribute(getID());

                    Object [] attributes = getAttributeValue(id);

                    int max = attributes.length;

                    for (int i = 0; i < max; i++)
                        modified.add(attributes[i]);
                }
                return(modified);
            }


            MyAttribute(int id)
            {
                this.id = id;
            }

            /**
             * Every mutating or indexed call goes through getModified, so even get(int) or clone
             * freezes the values.
             */
            public final boolean add(Object obj)
            {
                return(getModified().add(obj));
            }

            public final void clear()
            {
                getModified().clear();
            }

            public final Object clone()
            {
                return(getModified().clone());
            }

            /**
             * The values have no defined order.
             */
            public final boolean isOrdered()
            {
                return(false);
            }

            public final Object get(int ix) throws NamingException
            {
                return(getModified().get(ix));
            }

            public final void add(int ix, Object attrVal)
            {
                getModified().add(ix, attrVal);
            }

            public final Object set(int ix, Object attrVal)
            {
                return(getModified().set(ix, attrVal));
            }

            public final Object remove(int ix)
            {
                return(getModified().remove(ix));
            }

            public final boolean contains(Object attVal)
            {
                // objectclass values are compared case-insensitively
                boolean stringType = (id == LOBJECTCLASS_ID);

                // There are three paths. Without a snapshot the live values are scanned; with a
                // snapshot, a non-null argument for the objectclass id is scanned
                // case-insensitively; otherwise the snapshot's own contains decides. For example
                // "TOP" matches "top" among the objectclass values on either of the first two
                // paths.
                if ((modified == null) || ((attVal != null) && stringType))
                {
                    if (modified != null)
                    {
                        try
                        {
                            NamingEnumeration<?> attributes = modified.getAll();

                            while (attributes.hasMore())
                            {
                                if (((String)(attributes.next())).equalsIgnoreCase((String)attVal))
                                    return true;
                            }
                        }
                        catch (NamingException exc)
                        {
                            return(false);
                        }
                    }
                    else
                    {
                        Object[] values = getAttributeValue(id);

                        for (int i = 0; i < values.length; i++)
                        {
                            // A null argument matches only a null value.
                            if (values[i] == null && attVal == null)
                                return(true);
                            if (stringType)
                            {
                                if (((String)values[i]).equalsIgnoreCase((String)attVal))
                                    return(true);
                            }
                            else
                            {
                                // Non-string ids compare by equals against the value as given.
                                if (values[i].equals(attVal))
                                    return(true);
                            }
                        }
                    }
                    return(false);
                }
                else
                    return(modified.contains(attVal));
            }

            public final Object get() throws NamingException
            {
                if (modified != null)
                    return(modified.get());
                else
                {
                    Object [] values = getAttributeValue(id);

                    // An attribute with no current value, such as a missing login name, throws
                    // NoSuchElementException.
                    if (values.length == 0)
                        throw new NoSuchElementException("Attribute " + getID() + " has no value");
                    return(values[0]);
                }
            }

            public final NamingEnumeration getAll() throws NamingException
            {
                // Without a snapshot, each call wraps freshly read live values in the array
                // enumeration.
                if (modified != null)
                    return(modified.getAll());
                else
                    return(ConnectionContext.getNamingEnumeration(getAttributeValue(id)));
            }

            /**
             * Schema definitions are not supported for these attributes.
             */
            public final DirContext getAttributeDefinition() throws OperationNotSupportedException
            {
                throw new OperationNotSupportedException();
            }

            public final DirContext getAttributeSyntaxDefinition() throws OperationNotSupportedException
            {
                throw new OperationNotSupportedException();
            }

            public final String getID()
            {
                return(ATTRIBUTES_STR[id]);
            }

            public final boolean remove(Object attVal)
            {
                return(getModified().remove(attVal));
            }

            public final int size()
            {
                // Counts live values while no snapshot exists, e.g. 3 for the objectclass id.
                if (modified != null)
                    return(modified.size());
                else
                    return(getAttributeValue(id).length);
            }

            @Override
            public final String toString()
            {
                if (modified != null)
                {
                    return(modified.toString());
                }
                else
                {
                    Object[] values = getAttributeValue(id);
                    // Formats as the id, a colon and the values joined by commas, e.g.
                    // "scottaconnectionallloginnames: a, b" for two login names.
                    StringBuilder    str    = new StringBuilder(getID()).append(": ");

                    for (int i = 0; i < values.length; i++)
                    {
                        if (i > 0)
                            str.append(", ");
                        str.append(values[i]);
                    }
                    return(str.toString());
                }
            }
        }
    }
}
