/*
 * Builds the attribute set for a user. It asks the ServiceProvider for the configured attribute
 * names, or starts from an empty set when that list is empty. It then always adds an objectclass
 * attribute holding a fixed set of values.
 */
package com.jalnotor.tta.server.ldapcache;

import com.jalnotor.tta.common.jndi.provider.customuser.CustomUserModel;
import com.jalnotor.tta.server.common.ServerBean;
import com.jalnotor.tta.server.directoryservices.ServiceProvider;
import com.jalnotor.tta.server.schema.AttributeNames;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

public class LdapCacheUserModel
    extends ServerBean
    implements CustomUserModel
{
	private static final long serialVersionUID = 8069810055064322145L;

	/**
	 * Attribute IDs requested for each lookup; setAttrNames can replace them. An empty array skips
	 * the directory lookup entirely.
	 */
	String[] ATTR_NAMES = {"cn","name","givenName","displayName","userPrincipalName","uid","mail","sn","sAMAccountName","distinguishedName"};
    /**
     * Added as the values of the objectclass attribute on every result.
     */
    String[] SYNTHESISED_OBJECTCLASS_VALUES = {"top", "person", "organizationalperson"};

    public LdapCacheUserModel()
    {
        super();
    }

    public String[] getAttrNames()
    {
        return ATTR_NAMES;
    }

    public void setAttrNames(String[] attrNames)
    {
        ATTR_NAMES = attrNames;
    }

    public Attributes lookup( String userName ) throws NamingException
    {
        // The user name becomes the single component of a composite name, and its string form is
        // what goes to lookupUser.
        Name name = new CompositeName();
        name.add(userName);
        Attributes attrs = null;

        if ( ATTR_NAMES.length > 0 )
            attrs = ServiceProvider.getServiceProvider().lookupUser( name.toString(), ATTR_NAMES );
        else
            attrs = new BasicAttributes();

        // Uses the ID AttributeNames.LCOBJECTCLASS. Putting it into an Attributes set replaces any
        // attribute with the same ID that the lookup returned.
        Attribute oc = new BasicAttribute( AttributeNames.LCOBJECTCLASS );

        for ( int i = 0; i < SYNTHESISED_OBJECTCLASS_VALUES.length; i++ )
            oc.add( SYNTHESISED_OBJECTCLASS_VALUES[i] );

        attrs.put( oc );

        return attrs;
    }
}
