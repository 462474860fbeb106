/*
 * Extends the standard BasicAttribute so that each value is normalized through Schema.makeValue
 * using the attribute's syntax OID, and compared ignoring case when that syntax is one of two
 * OIDs. The syntax OID is resolved lazily. The order is the field, then a SchemaCache-typed schema
 * context, then the SYNTAX entry of the definition found under AttributeDefinition/<id>, and
 * finally a default OID. add, remove and contains normalize their argument and search through
 * find, so add skips a value find already locates. newInstance reuses or clones existing
 * attributes where it can, and a static map shares the NO-USER-MODIFICATION flag per ID across
 * instances.
 */
package com.jalnotor.jndi.toolkit.utils;

import com.jalnotor.cid.common.ObjectPool;
import com.jalnotor.cid.common.Poolable;
import com.jalnotor.jndi.extensions.AttributeWithSyntax;
import com.jalnotor.jndi.provider.schema.ISchemaConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;

/**
 ** This class corresponds to the BasicAttribute class in
 ** the javax.naming.directory package. In fact, it behaves exactly the
 ** same as the BasicAttribute class in every respect except for the
 ** one minor fact that multi-valued attributes are stored in sets.
 **
 ** @see BasicAttribute
 **/
public class SchemaBasedAttribute extends BasicAttribute
        implements AttributeWithSyntax, Poolable
{
    /*
     ******************************************************************
     ** Statics
     */
    private static final long serialVersionUID = -5056125988455038927L;
    /**
     * Cache of NO-USER-MODIFICATION flags keyed by attribute ID, shared by all instances; reads
     * and writes are synchronized on the map.
     */
    private static final Map<String,Boolean> sm_NotUserModifiable =
                                             new HashMap<String,Boolean>();

    /*
     ******************************************************************
     ** Instance fields
     */
    protected transient DirContext schemaContext;
    /**
     * True when the syntax is one of the two OIDs tested in getCISSyntax; find then compares
     * values as Strings with equalsIgnoreCase.
     */
    protected boolean syntaxCIS;
    /**
     * Null until the three-argument constructor or a syntax lookup sets it; once set, getSyntax
     * and getSyntaxOID return it without any schema lookup.
     */
    private String syntaxOID;
    /**
     * Holds the flag last read from, or stored into, the shared map by isNotUserModifiable.
     */
    private Boolean notUserModifiable;

    /*
     ******************************************************************
     ** Constructors
     */
    protected SchemaBasedAttribute(String id, DirContext context,
                                   String syntaxOID)
    {
        super(id);
        schemaContext = context;
        this.syntaxOID = syntaxOID;
        // syntaxOID is already set here, so getSyntax returns it without a schema lookup; in every
        // constructor schemaContext is assigned first because the lookup may use it.
        syntaxCIS = getCISSyntax();
    }

    /**
     * Creates an empty attribute; resolving the syntax may already query the schema context.
     */
    public SchemaBasedAttribute(String id, DirContext context) {
        super(id);
        schemaContext = context;
        syntaxCIS = getCISSyntax();
        hackTrimVector();
    }

    public SchemaBasedAttribute(String id, Object value, DirContext context) {
        super(id);
        schemaContext = context;
        syntaxCIS = getCISSyntax();
        // add normalizes the value through the syntax, so syntaxOID and syntaxCIS must be resolved
        // before this call.
        this.add(value);
        hackTrimVector();
    }

    /**
     * Copies each value of attr through add, so values are normalized and values that are
     * duplicates under this syntax collapse into one; a NamingException while enumerating keeps
     * the values added so far.
     */
    protected SchemaBasedAttribute(Attribute attr, DirContext context) {
        super(attr.getID());
        schemaContext = context;
        syntaxCIS = getCISSyntax();
        try {
            NamingEnumeration vs = attr.getAll();
            while (vs.hasMore()) {
                this.add(vs.next());
            }
        } catch(NamingException e) {}   // Not much we can do
        hackTrimVector();
    }

    /**
     * Replaces the values vector with one sized to its current count when it holds fewer than 10
     * values, with a minimum capacity of 1; 3 values give capacity 3 and 0 values give capacity 1.
     * Larger vectors are kept as they are.
     */
    private void hackTrimVector() {
        int sz = values.size();
        if (sz < 10) {
            Vector v = new Vector(sz > 0 ? sz : 1);
            for (Object object : values) {
                v.add(object);
            }
            values = v;
        }
    }

    /**
     * Returns attr itself when no context is given and it is already a BasicAttribute. A
     * SchemaBasedAttribute is returned as is when its context equals the given one, and otherwise
     * as a clone rebound to the new context. Anything else is copied into a new
     * SchemaBasedAttribute.
     */
    public static BasicAttribute newInstance(Attribute attr, DirContext context)
    {
        if ((context == null) && (attr instanceof BasicAttribute)) {
            return (BasicAttribute)attr;
        }
        if (attr instanceof SchemaBasedAttribute) {
            SchemaBasedAttribute sba = (SchemaBasedAttribute)attr;
            if ((context != null) && (!context.equals(sba.schemaContext))) {
                try {
                    // Cloning leaves the caller's attribute bound to its own context; the clone
                    // carries over syntaxOID and syntaxCIS, so the syntax resolved under the old
                    // context is kept.
                    sba = (SchemaBasedAttribute)sba.clone();
                    sba.setSchemaContext(context);
                } catch(NamingException e) {
                } // this should never happen
            }
            return sba;
        }
        return new SchemaBasedAttribute(attr, context);
    }

    /**
     * Checks the shared per-ID map first. On a miss it reads NO-USER-MODIFICATION from the
     * attribute definition, treating a missing or empty value as false, and stores the result for
     * every instance with that ID. Two threads that miss at once may both read the definition.
     */
    public boolean isNotUserModifiable() throws NamingException {
        synchronized (sm_NotUserModifiable) {
            notUserModifiable = sm_NotUserModifiable.get(getID());
        }
        if (notUserModifiable != null) {
            return notUserModifiable;
        }

        // read the NO-USER-MODIFICATION value from the
        //  attribute definition context.
        Attribute onum = getAttributeDefinition().getAttributes("")
                                                 .get("NO-USER-MODIFICATION");
        if ((onum != null) && (onum.size() > 0)) {
            // Boolean.valueOf gives true only for the text true in any case; any other text, such
            // as yes, gives false.
            notUserModifiable = Boolean.valueOf((String)onum.get());
        } else {
            notUserModifiable = Boolean.FALSE;
        }

        synchronized (sm_NotUserModifiable) {
            sm_NotUserModifiable.put(this.getID(), notUserModifiable);
        }
        return notUserModifiable;
    }

    /**
     * Once a value is read from the definition, it is written back to a SchemaCache context so
     * that later instances with the same ID skip the definition lookup.
     */
    public String getSyntaxOID() throws NamingException {
        if ((syntaxOID == null) && (schemaContext instanceof SchemaCache)) {
            syntaxOID = ((SchemaCache)schemaContext).getCachedAttributeSyntax(
                                                                getID());
        }

        if (syntaxOID != null) return syntaxOID;


        Attribute syntax = getAttributeDefinition().getAttributes("")
                                                   .get("SYNTAX");

        if (syntax == null) {
            // A definition without SYNTAX falls back to the same default OID that getSyntax uses
            // on failure.
            syntaxOID = "1.3.6.1.4.1.1466.115.121.1.26";    // IA5String
        } else {
            // Only the first SYNTAX value is used, and it must be a String.
            syntaxOID = (String)syntax.get();
        }

        if (schemaContext instanceof SchemaCache) {
            ((SchemaCache)schemaContext).setCachedAttributeSyntax(getID(),
                                                                  syntaxOID);
        }
        return syntaxOID;
    }

    /**
     ** Sets the Schema DirContext for this Attribute. This is needed to find
     ** a definition of this attribute.
     **/
    public void setSchemaContext(DirContext context)
                                                    throws NamingException {
        // Only the context changes; syntaxOID and syntaxCIS keep the values resolved against the
        // previous context.
        schemaContext = context;
    }

    /**
     * Never throws a NamingException: a failed lookup pins syntaxOID to the default OID, so later
     * calls do not retry.
     */
    protected String getSyntax() {
        if (syntaxOID != null) return syntaxOID;
        try {
            return getSyntaxOID();
        } catch(NamingException e) {
            syntaxOID = "1.3.6.1.4.1.1466.115.121.1.26";    // IA5String
            return "1.3.6.1.4.1.1466.115.121.1.26";         // IA5String
        }
    }

    public boolean isCaseInsensitive() {
        return syntaxCIS;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getID()).append(" (");
        sb.append(Schema.syntaxToMnemonic(syntaxOID)).append("): ");
        NamingEnumeration e;

        try {
            e = this.getAll();

            // Values are quoted and comma separated, for example two values a and b print as "a",
            // "b"; an attribute with no values prints (no elements).
            if (e.hasMore()) sb.append('"').append(e.next()).append('"');
            else sb.append("(no elements)");
            while (e.hasMore()) sb.append(", \"").append(e.next()).append('"');
            return sb.toString();
        } catch(NamingException ex) {return ex.toString();}
    } // toString

    /**
     * True only for the two OIDs listed; every other syntax, the default included, compares values
     * case-sensitively through Vector.indexOf.
     */
    private boolean getCISSyntax() {
        String oid = getSyntax();
        return "1.3.6.1.4.1.1466.115.121.1.15".equals(oid)   // directory string
            || "1.3.6.1.4.1.1466.115.121.1.12".equals(oid);  // DN
    }

    /**
     * The clone shares this attribute's schema context and keeps the resolved syntax fields, so it
     * needs no new lookup.
     */
    public Object clone() {
        SchemaBasedAttribute myClone = (SchemaBasedAttribute)super.clone();
        myClone.schemaContext = this.schemaContext;
        myClone.syntaxCIS = this.syntaxCIS;
        myClone.syntaxOID = this.syntaxOID;
        return myClone;
    }

    public boolean equals(Object object) {
        if (this == object) return true;
        return super.equals(object);
    }
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Looks up AttributeDefinition/<id> in the schema context, for example AttributeDefinition/cn
     * for ID cn; without a context it defers to BasicAttribute, which throws
     * OperationNotSupportedException.
     */
    public DirContext getAttributeDefinition() throws NamingException {
        if (schemaContext == null) {
            return super.getAttributeDefinition();
        }

        // Lookups are serialized on the context object, so attributes sharing one schema context
        // query it one at a time.
        synchronized(schemaContext) {
            Name name = new CompositeName("AttributeDefinition");
            name.add(this.getID());
            return (DirContext)schemaContext.lookup(name);
        }
    }

    /**
     * Reads SYNTAX from the definition and looks up SyntaxDefinition/<oid>; zero or several SYNTAX
     * values fall back to BasicAttribute.
     */
    public DirContext getAttributeSyntaxDefinition() throws NamingException {
        if (schemaContext == null) {
            return super.getAttributeSyntaxDefinition();
        }

        // getAttributeDefinition enters this same monitor again, which Java's reentrant locks
        // allow.
        synchronized(schemaContext) {
            Attribute syntax = getAttributeDefinition().getAttributes("")
                                                       .get("SYNTAX");
            if ((syntax == null) || (syntax.size() != 1)) {
                return super.getAttributeSyntaxDefinition();
            }

            Name name = new CompositeName("SyntaxDefinition");
            name.add((String)syntax.get());
            return (DirContext)schemaContext.lookup(name);
        }
    }

    /**
     ** Adds a value to the values of this Attribute.
     ** @param value    the value to add.
     ** @return         true if the value was added, false if it was
     **                 already present.
     **/
    public boolean add(Object value) {
        // Normalizes before searching, so under a case-insensitive syntax adding Foo after foo
        // returns false and one value remains.
        Object newVal = Schema.makeValue(value, getSyntax());
        if (this.find(newVal) < 0) {
            values.addElement(newVal);
            return true;
        }
        return false;
    }

    /**
     ** Removes a value from the values of this Attribute.
     ** @param value    the value to remove.
     ** @return         true if the value was removed, false otherwise.
     **/
    public boolean remove(Object value) {
        // Uses the same normalization as add, so under a case-insensitive syntax removing FOO
        // removes a stored foo.
        int i = this.find(Schema.makeValue(value, getSyntax()));
        if (i >= 0) {
            values.removeElementAt(i);
            return true;
        }
        return false;
    }

    /**
     ** Checks for the presence of a value in the values of this Attribute.
     ** @param value    the value to test presence of.
     ** @return         true if the value is present, else false.
     **/
    public boolean contains(Object value) {
        return find(Schema.makeValue(value, getSyntax())) >= 0;
    }

    /**
     ** Finds a value in the value-set.
     **/
    private int find(Object value) {
        // Null is matched by identity because equals cannot be called on null.
        if (value == null) {
            for (int i = 0, count = values.size(); i < count; i++) {
                if (values.elementAt(i) == null) return i;
            }
            return -1;
        }
        // The case-insensitive search casts every stored value and the argument to String, so
        // values of such syntaxes must be Strings.
        if (!syntaxCIS) return values.indexOf(value, 0);
        for (int i = 0, count = values.size(); i < count; i++) {
            if (((String)values.elementAt(i)).equalsIgnoreCase((String)value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the ID, and only for the object class attribute (matched ignoring case) each value
     * too, with what objpool.get returns; other attributes keep their values.
     */
    public void pool(ObjectPool objpool) {
        attrID = (String)objpool.get(attrID);
        if (attrID.equalsIgnoreCase(ISchemaConstants.LCOBJECTCLASS)) {
            // Counts down from the last index; each slot is replaced in place, so order does not
            // matter.
            for (int i = values.size(); i-- > 0;) {
                values.setElementAt(objpool.get(values.elementAt(i)), i);
            }
        }
    }
}
