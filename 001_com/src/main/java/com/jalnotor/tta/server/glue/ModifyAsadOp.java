/*
 * Applies a modify request to one directory entry. modify picks a JNDI modification operation and
 * the allowed value-list shapes for the request's modify level, and converts every request
 * attribute into a JNDI attribute. Only when all of them pass are they sent in a single
 * modifyAttributes call through doModify. doModify stores the mapped error on failure and calls
 * audit after both success and failure; audit writes the event only when the audit policy asks for
 * it.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadValue;
import com.jalnotor.tta.common.asadutils.AsadConvert;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class ModifyAsadOp extends AsadOp implements IModify
{

	/**
	 * Bit flags combined in allowedValueList: 1 admits attributes without values and 2 admits
	 * attributes with values, so levels 0 and 1 use both (3).
	 */
	private static final int KEEP_EMPTY_VALUELISTS = 1;
	private static final int KEEP_NOT_EMPTY_VALUELISTS = 2;

	public ModifyAsadOp() {
	super("Modify");
      }


	public boolean modify(IModifyCtx ctx) {
        
		if (null == ctx) {
                 return false;
                }

		String FQName = ctx.getFQName();
		DirContext userContext = ctx.getUserContext();
		Enumeration attrs = ctx.getAsadAttributes();

		int jndiModOp, allowedValueList;

		// Level 0 replaces, 1 adds, 2 removes attributes, 4 removes the values given; 3 and unknown
		// levels give error code 3. Level 2 only accepts empty value lists and level 4 only non-empty ones.
		switch (ctx.getModifyLevel()) {
        	    case 0 :
			jndiModOp = DirContext.REPLACE_ATTRIBUTE;
			allowedValueList = KEEP_EMPTY_VALUELISTS | KEEP_NOT_EMPTY_VALUELISTS;
			break;
		    case 1 :
			jndiModOp = DirContext.ADD_ATTRIBUTE;
			allowedValueList = KEEP_EMPTY_VALUELISTS | KEEP_NOT_EMPTY_VALUELISTS;
			break;
		    case 2 :
			jndiModOp = DirContext.REMOVE_ATTRIBUTE;
			allowedValueList = KEEP_EMPTY_VALUELISTS;
			break;
		    case 3 :
		        ctx.setErrorcode(3);
			return true;

		    case 4 :
			jndiModOp = DirContext.REMOVE_ATTRIBUTE;
			allowedValueList = KEEP_NOT_EMPTY_VALUELISTS;
			break;
		    default :
			ctx.setErrorcode(3);
			return true;
		}

		// Ignores case in attribute ids, so put replaces an earlier attribute whose name differs
		// only in case, and only the last one is sent.
		Attributes asadToJndi = new BasicAttributes(true);

		while (attrs.hasMoreElements()) {
			AsadAttribute attr = (AsadAttribute) attrs.nextElement();

			Attribute jndiAttr = new BasicAttribute(attr.name().toUTF8String());

			Enumeration aVs = attr.values().enumerator();
			// For example, level 2 with a value, or level 4 without values, stops below with error
			// code 1 and nothing is sent to the directory.
			if (aVs.hasMoreElements()) {
				if (0 != (allowedValueList & KEEP_NOT_EMPTY_VALUELISTS)) {
					// copy the values of a not empty valuelist
					while (aVs.hasMoreElements()) {
						jndiAttr.add(AsadConvert.mapFromAsadValue((AsadValue) aVs.nextElement()));
					}
					asadToJndi.put(jndiAttr);
				} else {
					ctx.setErrorcode(1);
					return true;
				}
			} else {
				if (0 != (allowedValueList & KEEP_EMPTY_VALUELISTS)) {            // an empty valuelist is passed on as an attribute without values
					asadToJndi.put(jndiAttr);  
				} else {
					ctx.setErrorcode(1);
					return true;
				}

			}
		}
		// Error code 1 here ends the request before doModify is called.
		if (0 == asadToJndi.size()) {
		  ctx.setErrorcode(1);
		  return true;
		}	

		// Reached only when every attribute matched its level; the code returned by doModify
		// becomes the context's error code.
		ctx.setErrorcode(doModify(ctx, FQName, userContext, jndiModOp, asadToJndi));
		return true;
	}


	private final int doModify(IModifyCtx ctx, String FQName, DirContext userContext,
			int jndiModOp, Attributes attrToChange) {
		
		int error = 12;
		try {
			// With no user context nothing is changed and 12 is returned, as for delete.
			if (null != userContext) {
				userContext.modifyAttributes(FQName, jndiModOp, attrToChange);
				audit(userContext, FQName, jndiModOp, attrToChange, null);
				error = 0;
			}
		} catch (NamingException ne) {
			// The failed attempt is audited too, with its exception, before the error is mapped.
			audit(userContext, FQName, jndiModOp, attrToChange, ne);
			log(ne);
			error = AsadConvert.mapToAsadError(ne);
			ctx.setExtendedError(error, ne);
		}
		return error;
	}


    void audit(Context ctx, String fqname, int mod, Attributes attr, Exception ex)
    {
        // Nothing is written unless the policy's modify event test passes; any exception inside
        // the try, such as one from a missing agent, is swallowed, so auditing does not change the
        // error code.
        if (AuditGlueLogPolicy.POLICY.modifyEvent().test() )
        {
            try
            {
                Hashtable env = ctx.getEnvironment();
                // there is always an agent in the environment, so don't test
                String user = ((IAuthAgent) env.get("java.naming.auth.agent")).getNames(env)[0];
                // get string mod
                String modstr;
                // Maps the JNDI operation to the word passed to the audit log; REMOVE_ATTRIBUTE
                // gives "remove" for both level 2 and level 4.
                switch (mod)
                {
                case DirContext.ADD_ATTRIBUTE:
                    modstr = "add";
                    break;
                case DirContext.REPLACE_ATTRIBUTE:
                    modstr = "replace";
                    break;
                case DirContext.REMOVE_ATTRIBUTE:
                    modstr = "remove";
                    break;
                default:
                    modstr = "unknown";
                    break;
                }
                AuditGlueLogPolicy.POLICY.modify(user, fqname, attr, modstr, ex);
            }
            catch (Exception ex2)
            {
                // no logging
            }
        }
    }


}
