/*
 * Reads one directory entry for a lookup request and fills the lookup context with it. lookup
 * resolves the name through the user's directory context, following aliases or not as the context
 * asks. It then fetches the requested attributes with the object class always among them and hands
 * object and attributes to setClassAndAttribs from ObjectAsadOp, which sets the atom class and
 * copies the attributes into the context. The outcome is the context's error code: 12 without a
 * user context, 0 on success, or the mapped naming error.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.asadutils.AsadConvert;
import com.jalnotor.tta.common.asadutils.JavaConvert;
import com.jalnotor.tta.server.schema.AttributeNames;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class LookupAsadOp extends ObjectAsadOp implements ILookup
{
    private static final long serialVersionUID = 7288734637731810716L;

    public LookupAsadOp()
    {
        super("Lookup");
    }

    public boolean lookup(ILookupCtx lookupCtx)
    {
        if (null == lookupCtx) return false;

        String FQName = lookupCtx.getFQName();
        DirContext userContext = lookupCtx.getUserContext();
        // Stays 12 when there is no user context; in that case no object is added and no parent
        // name is set.
        int error = 12;

        if (null == userContext) { } else
        {
            Attributes attrs = null;
            Object obj = null;
            try
            {
                String[] attribNames = lookupCtx.getDesiredAttribNames();

                boolean returnAttributes = JavaConvert.isAttributeUsed(attribNames);

                // The object itself is fetched only when attributes are in use; otherwise obj
                // stays null and the attributes are read by name below.
                if (returnAttributes)
                { // if not returning attributes do not try to get
                  // object
                    if (lookupCtx.followAlias()) obj = userContext.lookup(FQName);
                    else obj = userContext.lookupLink(FQName);
                    // A non-null list gains the object-class name in front, e.g. {"cn","mail"}
                    // becomes {LCOBJECTCLASS,"cn","mail"}; a null list stays null, which JNDI's
                    // getAttributes takes as a request for all attributes.
                    if (null != attribNames)
                    { // add objectclass for jndi
                        String[] more = new String[attribNames.length + 1];
                        more[0] = AttributeNames.LCOBJECTCLASS;
                        System.arraycopy(attribNames, 0, more, 1, attribNames.length);
                        attribNames = more;
                    }
                }
                else
                { // objectclass is always needed for list
                    if (null != attribNames)
                    { // add objectclass for jndi
                        String[] more = new String[attribNames.length + 1];
                        more[0] = AttributeNames.LCOBJECTCLASS;
                        System.arraycopy(attribNames, 0, more, 1, attribNames.length);
                        attribNames = more;
                    }
                }
                error = 0;
                // The result object is created before the attributes are read, so a failure while
                // reading them still leaves a named object in the context.
                lookupCtx.addObject(FQName);
                if (obj instanceof DirContext)
                { // attributes of object
                  // itself - ldap
                    attrs = ((DirContext) obj).getAttributes("", attribNames);
                }
                else
                { // attributes of object - ad and other
                    attrs = userContext.getAttributes(FQName, attribNames);
                }
            }
            catch (NamingException ne)
            {
                log(ne);
                error = AsadConvert.mapToAsadError(ne);
                lookupCtx.setExtendedError(error, ne);
            }

            if (null != obj || null != attrs)
            { // something there
                // If the object was found but reading its attributes failed, an empty
                // case-ignoring set is used so the object still gets its class, alongside the
                // mapped error.
                if (null == attrs) attrs = new BasicAttributes(true);

                setClassAndAttribs(lookupCtx, obj, attrs);

            }

            lookupCtx.setParentName(guessParentName(userContext, FQName));
        }

        lookupCtx.setErrorcode(error);
        return true;
    }

    private String guessParentName(DirContext userContext, String FQName)
    {
        String parentName = null;

        if (null == parentName) parentName = "";
        return parentName;
    }
}
