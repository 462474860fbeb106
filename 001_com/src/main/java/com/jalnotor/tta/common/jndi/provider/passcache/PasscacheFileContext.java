package com.jalnotor.tta.common.jndi.provider.passcache;

import com.jalnotor.jndi.provider.file.FileArchiveModel;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.tta.common.config.PermissiveLocalServerAuthAgent;
import com.jalnotor.tta.common.jndi.auth.PrivateFileArchiveContext;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SchemaViolationException;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingListener;

/**
 * This is a JNDI Context implemented on top of a file, holding the entries of
 * the password cache.
 */

public class PasscacheFileContext extends PrivateFileArchiveContext {
    /**
     * Whether the password and salt attributes may be read from this Context.
     */
    boolean readable;

    /**
     * The copy constructor.
     * 
     * @param ctx
     *            is the Context to be copied.
     */
    public PasscacheFileContext(PasscacheFileContext ctx)
            throws NamingException {
        // The readable flag is copied so the copy hides or shows the password and salt attributes
        // exactly as the original does.
        super(ctx);
        this.readable = ctx.readable;
    }

    /**
     * Children inherit the readable flag from a passcache parent, so only the root Context
     * consults the environment.
     */
    protected PasscacheFileContext(Hashtable env,
            SimplePartialCompositeContext parent, String atomicName,
            FileArchiveModel model) throws NamingException {
        super(env, parent, atomicName, model, "Password Cache Administrators");
        if (parent instanceof PasscacheFileContext) {
            readable = ((PasscacheFileContext) parent).readable;
        } else {
            /*
             * Readable when both configuration keys are present in the
             * environment.
             */
            this.readable = (env.containsKey("java.naming.passcache.configkey1") && env
                    .containsKey("java.naming.passcache.configkey2"));
            /*
             * Also readable when no auth agent is set, or when the auth agent
             * is the PermissiveLocalServerAuthAgent.
             */
            this.readable |= ((!env.containsKey("java.naming.auth.agent")) || (env.get("java.naming.auth.agent") instanceof PermissiveLocalServerAuthAgent));
        }
    }

    /**
     * This method enquires of a listed AttributeID what type of attribute it
     * is.
     * 
     * @param objectClass
     *            is the object class attribute.
     * @param givenAttr
     *            is the attribute in question.
     * @param possibleAttr
     *            is the possible attribute.
     * @return the type flags of the attribute.
     */
    protected int simpleAttributeType(Attribute objectClass,
            Attribute givenAttr, Attribute possibleAttr) {
        String attributeID = givenAttr.getID();
        if (attributeID.equalsIgnoreCase(AttributeNames.LCOBJECTCLASS)) {
            // These returned values are type flags; the object class, required, allowed and
            // unknown attributes each get a distinct value, and the order of tests decides which
            // one applies.
            return 56;
        }
        // Required attributes are tested before allowed ones, so an ID found in both lists would
        // be reported as required.
        for (int i = 0; i < PasscacheFileModel.REQUIRED_COUNT; i++) {
            if (attributeID.equalsIgnoreCase(PasscacheFileModel
                    .getRequiredAttr(i))) {
                return 28;
            }
        }
        for (int i = 0; i < PasscacheFileModel.ALLOWED_COUNT; i++) {
            if (attributeID.equalsIgnoreCase(PasscacheFileModel
                    .getAllowedAttr(i))) {
                return 12;
            }
        }
        // Any attribute not in the object class, required or allowed lists falls through to this
        // value.
        return 2;
    }

    // ///////////////////////////////////////////////////////////////////
    // Modification of data
    // Bind-like operations
    // ///////////////////////////////////////////////////////////////////
    /**
     * Binds as the superclass does, after checking the offered Attributes.
     * 
     * @param name
     *            is a Stringable name of the Object in question relative to this
     *            Context.
     * @param obj
     *            is the Object to be bound to the name just mentioned.
     * @param attrs
     *            is the Attributes to be added to the object too.
     * @param cont
     *            describes where to carry on from if we encounter any problem.
     * @exception javax.naming.NamingException
     *                if anything goes wrong.
     */
    protected void f_bind(FlatName name, Object obj, Attributes attrs,
            Continuation cont) throws NamingException {
        // The attributes are checked and replaced by their schema based copy before binding, so a
        // missing user name or password fails before anything is stored.
        super.f_bind(name, obj, checkNewAttributes(obj, attrs), cont);
    }

    /**
     * Rebinds as the superclass does, after checking the offered Attributes.
     * 
     * @param name
     *            is a Stringable name of the Object in question relative to this
     *            Context.
     * @param obj
     *            is the Object to be bound to the name just mentioned.
     * @param attrs
     *            is the Attributes to be added to the object too.
     * @param cont
     *            describes where to carry on from if we encounter any problem.
     * @exception javax.naming.NamingException
     *                if anything goes wrong.
     */
    protected void f_rebind(FlatName name, Object obj, Attributes attrs,
            Continuation cont) throws NamingException {
        // Same check as for bind, so a rebind cannot replace an entry with one lacking a required
        // attribute.
        super.f_rebind(name, obj, checkNewAttributes(obj, attrs), cont);
    }

    /**
     * Check that all the required attributes are present.
     * 
     * @param obj
     *            is a Context which may be used to locate the Attributes.
     * @param attrs
     *            is the supplied attributes array to be checked.
     * @return the schema based copy of the Attributes.
     * @exception javax.naming.NamingException
     *                if anything at all is amiss.
     */
    protected Attributes checkNewAttributes(Object obj, Attributes attrs)
            throws NamingException {
        // split off the special case of the source being a DirContext
        if ((attrs == null) && (obj instanceof DirContext)) {
            // Only when no attributes are supplied are they taken from a DirContext object;
            // supplied attributes always win.
            attrs = ((DirContext) obj).getAttributes("");
        }

        // construct a new Attributes array to check.
        Attributes checkAttrs = SchemaBasedAttributes.newInstance(attrs,
                getSchema(""));

        /*
         * Check that all the mandatory attributes are defined. The response of
         * this kind of fault is to throw a SchemaViolationException.
         */
        for (int i = 0; i < PasscacheFileModel.REQUIRED_COUNT; i++) {
            // Each required attribute must be present in the schema based copy; the first one
            // missing aborts the operation.
            if (null == checkAttrs.get(PasscacheFileModel.getRequiredAttr(i))) {
                throw new SchemaViolationException("Missing compulsory"
                        + " attribute: "
                        + PasscacheFileModel.getRequiredAttr(i));
            }
        }
        return checkAttrs;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Atomic Searching and Reading
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Here we filter out the password and salt attributes unless this Context
     * is readable.
     * 
     * @param attrIDs
     *            is the array of Attribute tags required.
     * @param whereNext
     *            describes where to carry on from.
     * @return the Attributes found.
     * @exception javax.naming.NamingException
     *                if anything goes wrong.
     */
    protected Attributes getAttributes(Attributes attrIDs,
            Continuation whereNext) throws NamingException {
        // Only this returned set is filtered; the stored entry keeps its password and salt.
        Attributes result = super.getAttributes(attrIDs, whereNext);
        if (!readable) {
            // Removing an absent attribute is harmless, so entries without a salt need no special
            // case.
            result.remove("scottapasscachepassword");
            result.remove("scottapasscachesalt");
        }
        return result;
    }

    /**
     * Add a listener for naming events. Only allowed when this Context is
     * readable.
     * 
     * @exception javax.naming.NoPermissionException
     *                if this Context is not readable.
     */
    public void addNamingListener(Name target, String filter,
            Object[] filterArgs, SearchControls ctrls, NamingListener nl)
            throws NamingException {
        // Naming events could expose entries, so listeners are refused outright rather than
        // filtered when not readable.
        if (readable) {
            super.addNamingListener(target, filter, filterArgs, ctrls, nl);
        } else {
            throw namingException(NoPermissionException.class, null);
        }
    }
}
