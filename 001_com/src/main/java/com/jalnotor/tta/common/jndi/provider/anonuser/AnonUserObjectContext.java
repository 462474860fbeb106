/*
 * Exposes one registered anonymous user as a terminal directory context whose only resolvable name
 * is the empty name. The AnonUserObject is given at construction and shared by copies, and
 * f_getAttributes turns its name, creation time and webtop equivalent into directory attributes,
 * localizing the common name through getBundle and the environment's language setting.
 */
package com.jalnotor.tta.common.jndi.provider.anonuser;

import com.jalnotor.cid.common.LocaleHelper;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.TerminalContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Terminal context representing a single anonymous user.
 */
public class 
AnonUserObjectContext
extends
    AnonUserContext
    implements
    TerminalContext {

public final static String ANON_OBJECTCLASS					= "scottaanonuser";
public final static String TTA_ANON_CREATE_ATTRIB_NAME		= "scottaanonusercreatetime";



/**
 * Backing user; the copy constructor shares this reference rather than copying the object.
 */
private AnonUserObject anonObject;

public AnonUserObjectContext(
    final Hashtable         home,
    final AnonUserObject    ausu,
    final AnonUserContext   parent,
    final String            name)
throws
    NamingException {
    super(home, parent, name);

	anonObject = ausu;
}

/**
 * Constructs a copy of an existing context.
 */
public
AnonUserObjectContext(
    final AnonUserObjectContext source)
throws
    NamingException {
    super(source);

    anonObject = source.anonObject;
}

/**
 * Returns the attributes of the anonymous user: object class, creation
 * time, a localized common name, user id, webtop equivalent and
 * persistent person.
 *
 * @param name
 * @param attrIds
 * @param cont
 * @return Attributes
 * @throws NamingException
 */
@Override
protected Attributes
f_getAttributes(
    final FlatName      name,
    final String[]      attrIds,
    final Continuation  cont)
throws
    NamingException {

	// Any non-empty name is reported as not found instead of being resolved further.
	if (!isEmpty(name))
	{	throw nameNotFound(name, cont);
	}

    Attributes attrs = new SchemaBasedAttributes(getSchema(""));

    attrs.put(simpleObjectclass(ANON_OBJECTCLASS));
    attrs.put(TTA_ANON_CREATE_ATTRIB_NAME, anonObject.getCreateTime());
    // The bundle's cn pattern receives the user name; with the base pattern, user name 42 yields
    // Guest user 42.
    attrs.put("cn", MessageFormat.format(getBundle().
            getString("cn"), anonObject.getName()));
    attrs.put("uid", anonObject.getName());
    attrs.put("scottawebtopequiv", anonObject.getWebtopEquiv());
	// Both attributes take the webtop equivalent, so they always hold the same value.
	attrs.put("scottapersistentperson", anonObject.getWebtopEquiv());

    return stripAttributes(attrs, attrIds);
}

ResourceBundle
getBundle() throws NamingException {
    String bundleName = "com.jalnotor.tta.common.jndi.provider.anonuser.AnonUserResourceBundle";
    Locale l = Locale.getDefault();
    String lan = (String )getEnvironment().get(Context.LANGUAGE);
    if (lan != null) {

        // Only the first colon-separated tag is parsed, so for de:en only de reaches LocaleHelper;
        // without a language setting the default locale stays.
        StringTokenizer st = new StringTokenizer(lan, ":");
        if (st.hasMoreTokens())
            l = LocaleHelper.parseRFC1766(st.nextToken());
    }
    return ResourceBundle.getBundle(bundleName, l);
}

}
