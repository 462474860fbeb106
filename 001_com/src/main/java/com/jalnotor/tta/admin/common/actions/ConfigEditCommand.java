package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.ConfigSchemaParser;
import com.jalnotor.tta.admin.common.actions.beans.BeanEditor;
import com.jalnotor.tta.admin.common.actions.beans.BeanModificationException;
import com.jalnotor.tta.admin.common.actions.beans.IllegalModificationException;
import com.jalnotor.tta.admin.common.actions.beans.InvalidIndexException;
import com.jalnotor.tta.admin.common.actions.beans.NoPropSuppliedException;
import com.jalnotor.tta.admin.common.actions.beans.NoValSuppliedException;
import com.jalnotor.tta.admin.common.actions.beans.ServerRunningException;
import com.jalnotor.tta.admin.common.actions.beans.ServerStatusException;
import com.jalnotor.tta.admin.common.actions.beans.TypeConversionException;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * <P>
 * A command to edit config attributes and config bean properties on servers
 * within the TTA infrastructure. If no hosts are supplied, the action is
 * performed on all members of the array.
 * </P>
 * <P>
 * Bean properties are addressed by attribute ids of the form
 * bean-property[-operation][-index].
 * </P>
 * 
 * @see CreateCommand, ArrayBaseCommand
 */
public class ConfigEditCommand extends ArrayBaseCommand
{

    private static String BEANOPER_INSERT_STR = "insert";
    private static String BEANOPER_APPEND_STR = "append";
    private static String BEANOPER_REPLACE_STR = "replace";
    private static String BEANOPER_REMOVE_STR = "remove";


    /**
     * Executes the edit on the supplied hosts. If we haven't got any hosts,
     * then we do it on all hosts in the array.
     */
    public void execute () throws Exception
    {
        // Initialising.
        // ------------
        // Top root of DN.
        DirContext primaryContext = CCContextProvider.resolveToContextInTFN (".../_dns/");
        // contactFailed holds the hosts that could not be reached. resultsVector holds one
        // "name:status" line per host or attribute.
        Vector contactFailed = new Vector ();
        Vector resultsVector = new Vector ();

        // First, make the attributes.
        makeAttributes ();

        // If we haven't got any hosts, get all hosts from the array.
        if (hosts.size () == 0)
        {
            String arrayMembers[] = getArrayMembers ();
            for (int i = 0; i < arrayMembers.length; i++)
            {
                hosts.add (arrayMembers[i]);
            }
        }

        // The config object that was last edited.
        String configObject = null;

        // If we can't get any hosts, then throw and fail.
        if (hosts.size () == 0)
        {
            throw new NoConfigHostsException ("Can't find any hosts to edit.");
        } // if (hosts)

        // do for each specified host (DN is not necessarily supplied)
        for (String hostname : hosts)
        {
            try
            {
                getGlobalContext (hostname, getJServerAuthenticated ());
                hostname = getPeerDNSName ();
            }
            catch (CommunicationException commEx)
            {
                // do nothing, keep the supplied host name
            }

            // get the config container context of the host.
            DirContext configContext = null;

            try
            {
                configContext = (DirContext)primaryContext.lookup (hostname + "/_service/sco/tta/config/");
                
                addAuthToContext (configContext);
            }

            catch (CommunicationException commEx)
            {
                // The name reported is the part after the first slash, or the whole name when it
                // has no slash.
                int idx = hostname.indexOf ('/');
                String hostDN = "";

                if (idx == -1)
                    hostDN = hostname;
                else
                    hostDN = hostname.substring (idx + 1);

                contactFailed.addElement (hostDN);
                resultsVector.addElement (hostDN + ":" + "cantcontact");
                continue;
            }

            catch (NameNotFoundException nameNotFound)
            {
                int idx = hostname.indexOf ('/');
                String hostDN = "";

                if (idx == -1)
                    hostDN = hostname;
                else
                    hostDN = hostname.substring (idx + 1);

                contactFailed.addElement (hostDN);
                resultsVector.addElement (hostDN + ":" + "notexist");

                continue;
            }
            
            // do for each supplied attribute.
            Attributes atts = new BasicAttributes ();
            NamingEnumeration atts2 = attributes.getAll ();

            // Needed for when dealing with config objects.
            DirContext context = null;

            while (atts2.hasMore ())
            {
                context = configContext;
                
                // read-only substitution
                context.addToEnvironment ("java.naming.provider.substitute.readonly", "true");
                
                Attribute att = (Attribute)atts2.next ();
                String beanname = getBeanName (att.getID ());

                // Bean name - new.
                if (beanname != null)
                {

                    // Beans can only be edited while talking to the
                    // on-disc context.

                    try
                    {

                    	//Get FS context
                        DirContext ctx = CCContextProvider.resolveToContextInTFN ("");

                        try
                        {
                            // A bean is edited only through the on-disc context. While the server
                            // is running this throws ServerRunningException; a naming failure
                            // throws ServerStatusException. Neither is a NamingException, so both
                            // reach the caller.
                            if (talkingToDisc (ctx))
                            {
                                editBean (beanname, att, ctx);
                                resultsVector.addElement (beanname + ":" + "beanedited");
                                // This continue goes to the next attribute after a successful
                                // edit. When the root of TFN cannot be found, the failure is
                                // reported and also goes to the next attribute.
                                continue;
                            }
                            throw new ServerRunningException ();
                        }
                        catch (NamingException e)
                        {
                            throw new ServerStatusException ();
                        }
                    }
                    catch (NamingException nameEx)
                    {
                        resultsVector.addElement ("Cannot determine the root of TFN, cannot edit bean.");
                        continue;
                    }
                }

                // split the attribute id into the attribute name and
                // the optional config object name after the first dot

                String attId = att.getID ();
                String tmpDN = null;

                // "name.obj" targets config object "obj". A name with no dot targets every config
                // object that holds the attribute.
                int jj = attId.indexOf ('.');
                if (jj > -1)
                {
                    tmpDN = attId.substring (jj + 1, attId.length ());
                    attId = attId.substring (0, jj);
                }

                Vector coNames = ConfigSchemaParser.getLocalConfigObjectContainingAtt (attId, context);

                if (tmpDN == null)
                {
                    if (coNames.size () > 0)
                    {
                        Enumeration coNamesElems = coNames.elements ();
                        DirContext ctxRestrict = context;
                        
                        // atts is reused for each config object and then reset, so that later
                        // modifications do not carry this attribute.
                        atts.put (att);
                        
                        while (coNamesElems.hasMoreElements ())
                        {
                            String cnName = (String)coNamesElems.nextElement ();
                            configObject = getConfigObject (cnName, ctxRestrict);

                            ctxRestrict.modifyAttributes (configObject, DirContext.REPLACE_ATTRIBUTE, atts);
                            if (coNames.size () == 1)
                            {
                                resultsVector.addElement (hostname + ":" + attId + ":"
                                        + "edited");
                            }
                            else
                            {
                                resultsVector.addElement (hostname + ":" + attId + "." + cnName
                                        + ":" + "edited");
                            }
                        }

                        atts = new BasicAttributes ();

                        continue;
                    }

                    else
                    {
                        configObject = null;
                        // attributes of config host objects
                        if (ConfigSchemaParser.isAttributeOfDesiredType (attId, "scottaconfighost"))
                        {

                        	// find the config host object whose peer dns name is this host
                            DirContext ctxRestrict = CCContextProvider.resolveToContextInTFN (".../_service/sco/tta/config/");
                            addAuthToContext (ctxRestrict);

                            coNames = ConfigSchemaParser.getObjectContainingAtt (attId, ctxRestrict, "scottaconfighost");

                            Enumeration coNamesElems = coNames.elements ();
                            String cnName = null;
                            boolean found = false;

                            // The config host object chosen is the one whose dns peer value equals
                            // this host's name.
                            while (coNamesElems.hasMoreElements ())
                            {
                                cnName = (String)coNamesElems.nextElement ();

                                Attributes attsTmp = ctxRestrict.getAttributes (cnName);

                                Attribute PeerDNS = attsTmp.get ("lorranix-config-host-dns-peer");

                                if (null!= PeerDNS)
                                {
                                    String PeerDnsValue = (String) PeerDNS.get (0);
                                    if (PeerDnsValue.equals (hostname))
                                    {
                                        found = true;
                                        break;
                                    }
                                }
                            }

                            if (found)
                            {
                                configObject = cnName;
                                context = ctxRestrict;
                                atts.put (att);
                                context.addToEnvironment ("java.naming.provider.substitute.readonly", "true");
                                context.modifyAttributes (configObject, DirContext.REPLACE_ATTRIBUTE, atts);

                                resultsVector.addElement (hostname + ":" + attId + ":"
                                        + "edited");

                                atts = new BasicAttributes ();
                            }
                        }

                        // configObject is cleared above, so it is null when no host object
                        // matched.
                        if (coNames.size () < 1 || configObject == null)
                        {
                            resultsVector.addElement (hostname + ":" + attId + ":" + "not found");
                        }

                        continue;
                    }
                }

                // Handle attributes addressed to a named config object
                else
                {
                    if (coNames.contains (tmpDN))
                    {
                        configObject = getConfigObject (tmpDN, context);
                        
                        if (configObject == null)
                        {
                            resultsVector.addElement (hostname + ":" + att.getID () + ":"
                                    + "not found");
                            continue;
                        } // if (configObject)

                        Attribute tmpAtt = new BasicAttribute (attId);

                        NamingEnumeration tmpAttEnum = att.getAll ();

                        while (tmpAttEnum.hasMore ())
                        {
                            tmpAtt.add (tmpAttEnum.next ());
                        }

                        atts.put (tmpAtt);

                        context.modifyAttributes (configObject, DirContext.REPLACE_ATTRIBUTE, atts);
                        resultsVector.addElement (hostname + ":" + att.getID () + ":" + "edited");

                        atts = new BasicAttributes ();

                        continue;
                    }

                    resultsVector.addElement (hostname + ":" + att.getID () + ":" + "not found");
                }
            } // while

            // Whatever is left in atts, normally nothing because each branch resets it, is also
            // replaced on dn.
            if (dn != null)
            {
                // add atts to (h)dn obj, don't allow the substitution either
                configContext.addToEnvironment ("java.naming.provider.substitute.readonly", "true");
                configContext.modifyAttributes (dn, DirContext.REPLACE_ATTRIBUTE, atts);
            }
        } // for

        // set results available (if any)
        setResult (resultsVector);

        // throw if not all hosts were contacted
        if (contactFailed.size () != 0)
        {
            // The results are set before this is thrown, so callers still see the per-host
            // outcomes.
            throw new FailedHostContactException ("Couldn't contact some specified hosts", resultsVector);
        }
    }


    /**
     * Returns the name of a bean if it has the signature com.A.B..., note the
     * min of two dots. Names ending in .properties are also treated as bean
     * names.
     * 
     * @param name the unedited name of an attribute
     */
    private String getBeanName (String name)
    {
        String beanName = null;
        String copyName = name;

        int idx = name.indexOf ("-");
        if (idx > -1)
        {
            copyName = name.substring (0, idx);
        }

        boolean beanNameChk = (copyName.indexOf (".") < copyName.lastIndexOf ("."));
        if (beanNameChk && copyName.startsWith ("com."))
        {
            beanName = copyName;
        }

        // must end file follows this convention if it is to be detected.
        if (copyName.endsWith (".properties"))
        {
            beanName = copyName;
        }
        return beanName;
    }


    /**
     * returns the propertyname from the original string.
     * 
     * @param beanName the original name of the property, in the form bean-propname-idx
     */
    private String getPropertyName (String beanName)
    {

        String prop = null;

        int propStart = beanName.indexOf ("-");
        int propEnd = beanName.indexOf ("-", propStart + 1);
        
        if (propEnd == -1)
        {
            propEnd = beanName.length ();
        } // if (propEnd)

        if (propStart > -1)
        {
            prop = beanName.substring (propStart + 1, propEnd);
        } // if (propStart)

        return prop;

    }


    /**
     * returns the property index from the original string, or -1 if there is none.
     * 
     * @param beanName the original name of the property, in the form bean-propname-idx
     */
    private int getPropIdx (String beanName) throws NumberFormatException
    {

        int propIdx = -1;
        int end = beanName.lastIndexOf ("-");

        if (end > -1)
        {
            int start = beanName.indexOf ("-");

            if (start < end)
            {
                String idx = beanName.substring (end + 1);
                if ((idx.equalsIgnoreCase (ConfigEditCommand.BEANOPER_INSERT_STR))
                        || (idx.equalsIgnoreCase (ConfigEditCommand.BEANOPER_APPEND_STR))
                        || (idx.equalsIgnoreCase (ConfigEditCommand.BEANOPER_REPLACE_STR))
                        || (idx.equalsIgnoreCase (ConfigEditCommand.BEANOPER_REMOVE_STR)))
                {
                    propIdx = -1;
                } // if (ConfigEditCommand.BEANOPER_INSERT_STR
                else
                {
                    propIdx = Integer.parseInt (idx);
                } // else
            } // if (start < end)
        } // if (end > -1)
        
        return propIdx;
    }


    /**
     * returns the operation: 0 set, 1 insert, 2 append, 3 replace, 4 remove,
     * -1 insert without an index.
     */
    private int getOperation (String beanName)
    {

        int oper = 0;

        int end = beanName.lastIndexOf ("-");
        if (end > -1)
        {
            int start = beanName.indexOf ("-");
            if (end > start)
            {
                int start2 = beanName.indexOf ("-", start + 1);
                // When there is a third dash the operation sits between the second and the last
                // dash. Otherwise it is the final segment.
                if (start2 < end)
                {
                    String oper_str = beanName.substring (start2 + 1, end);
                    if (oper_str.equalsIgnoreCase (ConfigEditCommand.BEANOPER_INSERT_STR))
                    {
                        oper = 1;
                    } // if (ConfigEditCommand.BEANOPER_INSERT_STR
                    else if (oper_str.equalsIgnoreCase (ConfigEditCommand.BEANOPER_APPEND_STR))
                    {
                        oper = 2;
                    } // else if (ConfigEditCommand.BEANOPER_APPEND_STR
                    else if (oper_str.equalsIgnoreCase (ConfigEditCommand.BEANOPER_REPLACE_STR))
                    {
                        oper = 3;
                    } // else if (ConfigEditCommand.BEANOPER_REPLACE_STR
                    else if (oper_str.equalsIgnoreCase (ConfigEditCommand.BEANOPER_REMOVE_STR))
                    {
                        oper = 4;
                    } // else if (ConfigEditCommand.BEANOPER_REMOVE_STR
                    else
                    {
                        oper = 0;
                    } // else
                } // if (start2 < end)
                else
                {
                    String oper_str = beanName.substring (start2 + 1);
                    if (oper_str.equalsIgnoreCase (ConfigEditCommand.BEANOPER_APPEND_STR))
                    {
                        oper = 2;
                    } // if (ConfigEditCommand.BEANOPER_APPEND_STR
                    else if (oper_str.equalsIgnoreCase (ConfigEditCommand.BEANOPER_INSERT_STR))
                    {
                        oper = -1;
                    } // else if (ConfigEditCommand.BEANOPER_INSERT_STR
                    else if (oper_str.equalsIgnoreCase (ConfigEditCommand.BEANOPER_REPLACE_STR))
                    {
                        oper = 3;
                    } // ConfigEditCommand.BEANOPER_REPLACE_STR
                    else if (oper_str.equalsIgnoreCase (ConfigEditCommand.BEANOPER_REMOVE_STR))
                    {
                        oper = 4;
                    } // else if (ConfigEditCommand.BEANOPER_REMOVE_STR
                    else
                    {
                        oper = 0;
                    } // else
                } // else
            } // if (end > start)
        } // if (end > -1)
        
        return oper;
    }


    /**
     * Edit the bean specified.
     */
    private void editBean (String beanName, Attribute att, DirContext ctx)
            throws BeanModificationException, TypeConversionException, NumberFormatException, InvalidNameException,
            NameNotFoundException, NamingException
    {
        String propName = getPropertyName (att.getID ());
        int propertyIdx = getPropIdx (att.getID ());
        int operation = getOperation (att.getID ());
        
        // get config beans name. Edit DN
        Name name = new CompositeName (".../_service/sco/tta/config/beans");
        
        // The bean name is added as a single component under the beans container.
        name.add (beanName);
        
        if ((ctx != null) && (name != null))
        {
            BeanEditor beanEdit = new BeanEditor (ctx, name);

            if (propName == null)
            {
                throw new NoPropSuppliedException (beanName);
            } // if (propName)

            int numVals = att.size ();
            if (numVals <= 0)
            {
                throw new NoValSuppliedException (propName, beanName);
            }
            else
            {
                String[] values = new String[numVals];
                Object returnVal = null;

                for (int i = 0; i < numVals; i++)
                {
                    returnVal = att.get (i);
                        
                    // a null value is not allowed
                    if (returnVal == null)
                    {
                        throw new BeanModificationException ("NULL value supplied as command line argument.");
                    }

                    values[i] = returnVal.toString ();
                } // for (int i=0; i<numVals; i++)
                
                switch (operation)
                {
                case -1: // insert without an index
                    throw new IllegalModificationException ();
                case 1: // insert
                    if (propertyIdx > 0)
                    {
                        // The indexes in the attribute id start at 1, so one is subtracted before
                        // the bean call.
                        beanEdit.insertArrayValue (propName, values, propertyIdx - 1);
                    } // if (propertyIdx > -1)
                    else
                    {
                        throw new InvalidIndexException (propName);
                    } // else
                    break;
                case 2: // append
                    beanEdit.appendArrayValues (propName, values);
                    break;
                case 3: // replace
                    if (propertyIdx > 0)
                    {
                        beanEdit.replaceArrayValue (propName, values, propertyIdx - 1);
                    } // if (propertyIdx > -1)
                    else
                    {
                        throw new InvalidIndexException (propName);
                    } // else
                    break;
                case 4: // remove
                    if (propertyIdx > 0)
                    {
                        beanEdit.removeArrayValue (propName, values, propertyIdx - 1);
                    } // if (propertyIdx > -1)
                    else
                    {
                        throw new InvalidIndexException (propName);
                    } // else
                    break;
                default:
                    if (propertyIdx > -1)
                    {
                        // An indexed set uses only the first value.
                        beanEdit.setIndexedProperty (propName, propertyIdx - 1, values[0]);
                    } // if (propertyIdx > -1)
                    else
                    {
                        beanEdit.setProperty (propName, values);
                    } // else
                    break;
                } // switch

                beanEdit.save ();
            } // else
        } // if ((ctx != null) && (name != null))
    }
    
    /**
     * To find out if we are talking to disc or memory context.
     * <P>
     */
    private boolean talkingToDisc (DirContext ctx) throws javax.naming.NamingException
    {
        boolean ret = true;

        String[] ATTRS = { "serverdns" };
        Attributes atts = ctx.getAttributes (".../_service/sco/tta/config", ATTRS);
        
        if (atts.size () != 0)
        {
            ret = false;
        }

        return ret;
    }
} // ConfigEditCommand
