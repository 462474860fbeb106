package com.jalnotor.tta.server.glue;

import com.jalnotor.jndi.extensions.AttributeWithSyntax;
import com.jalnotor.tta.common.asad.AsadValues;
import com.jalnotor.tta.common.asadutils.AsadConvert;
import com.jalnotor.tta.common.asadutils.JavaConvert;
import com.jalnotor.tta.common.connection.josi.JosiObjectTable;
import com.jalnotor.tta.server.schema.AttributeNames;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/*
 * Base for all object related Asad operations.
 * Converts JNDI objects and attributes into the object context.
 */
public class ObjectAsadOp extends AsadOp
{

    private static final long serialVersionUID = 9197523292163002005L;
    private static final String EN_US = "en-us";

	public ObjectAsadOp(String name) {
	    super(name);
         }



	/**
	 * Sets the atom class and copies the attributes into the context; a context object must
	 * already exist via addObject.
	 */
	final void setClassAndAttribs(IObjectCtx ctx, Object javaObject, Attributes jndiAttribs) {

		if (null == jndiAttribs) jndiAttribs = new BasicAttributes(true);

		int aClass = 0;

		Attribute classAttr = jndiAttribs.get(AttributeNames.LCOBJECTCLASS);

		// The object class is only kept when it has values; it is read again after conversion
		// because the Java object may supply it.
		if (null != classAttr && 0 != classAttr.size()) {
                } else classAttr = null;

		try {
			if (JavaConvert.representableJavaObject(javaObject)) {
				jndiAttribs = JavaConvert.convertFromJavaObject (javaObject, jndiAttribs, ctx.getDesiredAttribNames(), JosiObjectTable.getInstance(), ctx.getSource());
			}
		} catch (NamingException nex) {
		  log(nex);
                }


		classAttr = jndiAttribs.get(AttributeNames.LCOBJECTCLASS);
		if (null != classAttr && 0 == classAttr.size()) classAttr = null;

		String classExtension = null;

		if (null == classAttr && null != javaObject) {
			// make up an extended object class
			classExtension = AsadValues.mimeOfAtomsClass(1009);
		}

		// Peer connections always get atom class 1.
		if (ctx.isPeerConnection()) {
			if (null == classAttr) {
				classAttr = new BasicAttribute(AttributeNames.LCOBJECTCLASS, "unknown");
				classAttr.add("top");
				jndiAttribs.put(classAttr);
			}
			aClass = 1;
		} else {
			if (null != classAttr) {
				aClass = AsadConvert.mapToAtomClass (classAttr);
			}

			// Non-positive classes fall back to the extended class for Java objects, else 0.
			if (0 == aClass || aClass < 0) {
				if (null != classExtension) {
					aClass = AsadValues.mimeOfAtomsClass(classExtension);
				} else {
					aClass = 0;
				}
			}
		}
		ctx.setAtomClass(aClass);
		handleAttributes(jndiAttribs, ctx);
	}

	void handleAttributes(Attributes attrs, IObjectCtx ctx) {
		if (null == attrs) return;

		try {
			NamingEnumeration attrEnum = attrs.getAll();
			String oidSyntax = null;
			Attribute attr = null;
			if (null == attrEnum) return;
			while (attrEnum.hasMore()) {
				attr = (Attribute) attrEnum.next();
				if (null == attr) continue;
				String id = attr.getID();  // the AttributeTypeName

				// Objectclass was only added to the request so the class could be derived;
				// non-peer clients do not get it.
				if (false == ctx.isPeerConnection() && id.equals(AttributeNames.LCOBJECTCLASS) ) {
                    			continue;  // objectclass is only passed on for peer connections
				}
				ctx.addAttribute(id);      // add the attribute for the current object
				NamingEnumeration aVEnum = attr.getAll();
				if (null == aVEnum) continue;
				// get syntax only for peer connections
				if (ctx.isPeerConnection() && (attr instanceof AttributeWithSyntax)) {
                    			oidSyntax = ((AttributeWithSyntax) attr).getSyntaxOID(); // get the syntax-OID from JosiAttribute
				} else oidSyntax = null;

				while (aVEnum.hasMore()) {
					Object aVal = aVEnum.next();
					if (null == aVal) continue;
					ctx.addValue(aVal, EN_US, oidSyntax);
				}
			}
		} catch (NamingException ne) {
                    log(ne);
                } catch (Exception e) {
                    log(e);
                }
	}


	/**
	 * Combines a root name (e.g. the client supplied name)
	 * with a name that maybe somehow related (e.g. given
	 * by a jndi service), return a name that consists the
	 * true name for the object.
	 *
     *@param parentName the parent context full name
	 * @param parser the parser for the relative name
	 * @param parentCtx the parent context supplied by the service
	 * @param rest the relative name supplied by the service
     *@return the combined name
	 */
	public static String fixUpName (Name parentName, NameParser parser, Context parentCtx, String rest) throws NamingException {
    		// JNDI does not compose names
		Name compose = parser.parse(rest);
		Name name_;
		// A trailing empty component of the parent is dropped first, e.g. "a/" plus "cn=x" gives
		// "a/cn=x", whichever parser made the name.
		Name parent = parentName;
		if (!parentName.isEmpty() && parentName.get(parentName.size() - 1).length() == 0) {
			parent = parentName.getPrefix(parentName.size() - 1);
		}
		// Appends the parsed name as one component.
		if (parentName instanceof CompositeName && !(compose instanceof CompositeName)) {
			name_ = (Name) parent.clone();
			name_.add(compose.toString());
		} else {
			// Other name kinds are combined by the parent context itself.
			name_ = parentCtx.composeName(compose, parent);
		}
		return name_.toString();
	}
}
