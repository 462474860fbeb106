package com.jalnotor.tta.common.jndi.util;

import com.jalnotor.tta.admin.common.ContentValidationException;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.resources.IServerConstants;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.lorranix.tta.webservices.IFaultCodes;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

/**
 * This class is responsible for ensuring that
 * the content created in ENS trees is of the correct type.<p>
 * Root Container               Permitted Contents
 * ----------------------------------------------------------
 * o=applications               scottaapplication or
 *                              scottahtmldocument or
 *                              scottavirtualapplication
 * o=appservers                 device
 * [user]                       person
 *                              container
 * Groups are permitted in all root containers but groups created
 * in o=applications and o=appservers root containers can only contain
 * members of the same class and root container i.e. if we have an app group
 * and an appserver group, we can't put both groups in a third group.
 * ALSO - for applications/appservers subtrees.<br/>
 * domain, organizationalUnit and groups
 * always permitted.
 */
public class ENSTreeContentValidator
  implements IFaultCodes, IServerConstants {
    // root subtrees
    private static final String USER_TREE_CLASSES    = "user_classes";
    private static final String GENERAL_CLASSES      = "general_classes";

    // validity classes - maps
    private Map<String, Vector<String>> validityMap;

    /**
     * Create an <code>ENSTreeContentValidator</code>
     *
     */
    public ENSTreeContentValidator() {

	// The map must exist before init() fills it.
	validityMap = new HashMap<String, Vector<String>>();

	init();
    }


    /**
     * Initialise the maps with valid trees and valid classes
     */
    private void init() {
	// general classes
	Vector<String> general_classes = new Vector<String>();
	// Class names are lower case because Attribute.contains compares values with equals, so the
	// object class values must be given in lower case too.
	general_classes.add("organizationalunit");
	general_classes.add("groupofnames");
	general_classes.add("scottagroupofnames");
	general_classes.add("domain"); // needed for DC superclass
	// The key is the same string as GENERAL_CLASSES, which findValidClass uses to read it back.
	validityMap.put("general_classes", general_classes);

	Vector<String> app_classes = new Vector<String>();
	app_classes.add("scottaapplication");
	app_classes.add("scottahtmldocument");
	app_classes.add("scottavirtualapplication");
	// The tree keys are the first TFN name component in lower case, e.g. "o=applications".
	validityMap.put("o=applications", app_classes);

	Vector<String> appserver_classes = new Vector<String>();
	appserver_classes.add("device");
	validityMap.put("o=appservers", appserver_classes);

	Vector<String> user_classes = new Vector<String>();
	user_classes.add("person");
	user_classes.add("container");
	validityMap.put(USER_TREE_CLASSES, user_classes);
    }


    /**
     * Is the objectClass <tt>Attribute</tt> contain
     * a type that is valid for the current tree context.
     *
     * @param tree the current TFN tree
     * @param objectClass the <tt>Attribute</tt> object class values
     *                    of the object currently being added.
     *
     * @return true if the current class is valid, else false.
     */
    protected boolean findValidClass(String tree,
				     Attribute objectClass) {
	// if tta system objects
	if (isTTASystemTree(tree)) {
	    return true;
	}

	// if user tree
	if (isUserTree(tree)) {
            // Every tree other than o=applications and o=appservers counts as a user tree, so the
            // lookup at the else branch only ever sees those two keys.
            for (String validName : validityMap.get(USER_TREE_CLASSES)) {
		if (objectClass.contains(validName))
		    return true;
	    }
	}
	else { // regular tree
            for (String validName : validityMap.get(tree.toLowerCase())) {
		if (objectClass.contains(validName))
		    return true;
	    }
	}

	// everyone can create these classes
        for (String validName : validityMap.get(GENERAL_CLASSES)) {
	    // Organizational units, groups and domains are allowed in every tree, after the
	    // tree-specific classes have failed.
	    if (objectClass.contains(validName)) {
		return true;
            }
	}

	return false;
    }


    // ****************************************************
    // Public Methods
    // ****************************************************

    /**
     * Validate an object move. If <tt>destNameInLeaf</tt> is
     * in an o=applications, o=appservers or any 'group' object,
     * then check for contents.
     *
     * @param fromName the objects old TFN name.
     * @param destNameInLeaf the objects old intended
     *                       new TFN name.
     * @param objLeafAttrs the attributes the object
     *                       being moved.
     *
     * @throws NamingException if there was a problem
     *                         with the new names.
     */
    public void validateObjectMove(CompositeName fromName,
				   CompositeName destNameInLeaf,
				   Attributes objLeafAttrs)
	throws NamingException {

	// get various objects
	String treeContext =
	    destNameInLeaf.isEmpty() ? null : destNameInLeaf.get(0);
	// fromName must have at least one component, or get(0) throws.
	String oldTreeContext = fromName.get(0);
	// A missing object class attribute leads to a NullPointerException in the class checks below.
	Attribute objectClass =
	    objLeafAttrs.get(AttributeNames.LCOBJECTCLASS);


	// if move to root or one level of a treeContext
	if (destNameInLeaf.size() == 0) {
	    // new name is the LDAP root - nothing to validate
	    return;
	}
	// new name is directly below the LDAP root
	else if (destNameInLeaf.size() == 1) {
	    // can put in organizations or domains
	    if (!isOrg(objectClass) && !isDomainComponent(objectClass)) {
		// Only organizations and domain components may sit directly under the root; the tree is
		// reported as the quoted empty string.
		throw namingException("Server.ObjectValidationFailed",
				      objectClass.toString(),
				      "\"\"");
		}
	    }
	// two or more components - name must be within a true tree
	// if same tree - no need to proceed
	else if (oldTreeContext.equalsIgnoreCase(treeContext)) {
	    // A move within one tree keeps the object under the same rules, so nothing is rechecked.
	    return;
	}
	// old and new contexts differ
	else {
	    // if both are user trees, then go no further
	    if (isUserTree(treeContext) && isUserTree(oldTreeContext)) {
		return;
	    }

	    // at least one of the trees is not a user tree
	    // if tta system objects
	    if (isTTASystemTree(treeContext)) {
		return;
	    }

	    // no point checking groups:
	    // if old object is not 'check-able' (e.g. groups)
	    // then there cannot be any layout violation
	    if (isGroup(objectClass)) {
		// A group without members has nothing to check; with members, each one is checked against
		// the destination tree.
		if ((objLeafAttrs.get("member") != null) ||
		    (objLeafAttrs.get("member-internalbacklink") != null)) {
		    validateGroupType(destNameInLeaf, objLeafAttrs, null);
		}
	    }
	    // if OU - MUST have no objects in tree branch
	    // under it.
	    else if (isOrgUnit(objectClass)) {
                // A subtree search from the old name for anything that is not an OU; one hit
                // rejects the move, so an OU may only be moved across trees while it holds nothing
                // but OUs.
                String filter = "(!("
                    +AttributeNames.LCOBJECTCLASS
                    +"=organizationalunit))";
		SearchControls c = new SearchControls();
		c.setSearchScope(SearchControls.SUBTREE_SCOPE);
		DirContext rootCtx = null;
		NamingEnumeration checkMove = null;
		try {
		    rootCtx = getENSRootContext();
		    checkMove =
			rootCtx.search(fromName,
						   filter,
						   c);
		    if (checkMove.hasMore()) {
			throw namingException("Server.ObjectValidationFailed",
					      objectClass.toString(),
					      treeContext);
		    }
		}
		catch (ConfigException ce) {
		    // The configuration failure is not chained; only the name reaches the caller.
		    throw new NamingException("Could not search ou '"
					      +fromName+"'");
		}
		finally {
		    if (checkMove != null) {
			checkMove.close();
		    }
		    if (rootCtx != null) {
			rootCtx.close();
		    }
		}
	    }
	    // just a normal object - check class it
	    else {
		validateObjectClass(destNameInLeaf, objLeafAttrs);
	    }
	}
    }


    /**
     * Validate an object class.
     *
     * @param fullDestName full TFN name of leaf.
     * @param attrs <tt>Attributes</tt> for the given
     *              cobject.
     *
     * @throws NamingException if there was a validation
     *                         error.
     */
    public void validateObjectClass(CompositeName fullDestName,
				    Attributes attrs)
	throws NamingException {

	// get current TFN tree
	String treeCtx = fullDestName.isEmpty() ? null : fullDestName.get(0);
	Attribute objectClass =
	    attrs.get(AttributeNames.LCOBJECTCLASS);

	// The size checks mirror validateObjectMove: root, one level, then a tree.
	if (fullDestName.size() == 0) {
	    // new name is the LDAP root - nothing to validate
	    return;
	}
	// new name is directly below the LDAP root
	else if (fullDestName.size() == 1) {
	    // can put in organizations or domains but NO GROUPS
	    if (!isOrg(objectClass) && !isDomainComponent(objectClass)) {
		throw namingException("Server.ObjectValidationFailed",
				      objectClass.toString(),
				      "\"\"");
	    }
	    return; // ok at top of tree
	}
	// two or more components - are inside a valid tree
	else {
	    // if tta system objects
	    if (isTTASystemTree(treeCtx)) {
		return;
	    }

	    // Groups pass the class check through the general classes and then need their members
	    // checked.
	    if (findValidClass(treeCtx, objectClass)) {
		// if a group, also do group check
		if (isGroup(objectClass)) {
		    validateGroupType(fullDestName, attrs, null);
		}
		return;
	    }
	    else {
		// else - illegal class for given tree context
		throw namingException("Server.ObjectValidationFailed",
				      objectClass.toString(),
				      treeCtx);
	    }
	}
    }


    /**
     * Ensure that a newly created group only contains
     * members this tree.
     *
     * @param fullDestName the full TFN name of the newly
     *                     added group.
     * @param objLeafAttrs the newly added objects attributes.
     * @param mods the attributes to add/remove from the
     *             destination group (member attribute)
     *
     * @throws NamingException if there was an error when
     *                         checking the group members or
     *                         the content is not valid.
     */
    public void validateGroupType(CompositeName fullDestName,
				  Attributes objLeafAttrs,
                                  ModificationItem[] mods)
        throws NamingException {

	Attribute objectClass = objLeafAttrs.get(AttributeNames.LCOBJECTCLASS);

	// not a group - return here
	if (!isGroup(objectClass)) {
	    return;
	}

        Attribute memberAttr = null;
        // With modifications, every member item that is not a remove is checked, and
        // removals alone need no check. Without modifications, the stored members are checked.
        if (mods != null) {
            for (int ii=0; ii<mods.length; ii++) {
                if (mods[ii].getAttribute().getID().equalsIgnoreCase("member")
                    && mods[ii].getModificationOp() != DirContext.REMOVE_ATTRIBUTE) {
                    // Cloned so the caller's modification item is not shared.
                    if (memberAttr == null) {
                        memberAttr = (Attribute)mods[ii].getAttribute().clone();
                    }
                    else {
                        for (NamingEnumeration vals = mods[ii].getAttribute().getAll();
                             vals.hasMore();) {
                            memberAttr.add(vals.next());
                        }
                    }
                }
            }
        }
        else {
            memberAttr = objLeafAttrs.get("member");
            }

        if (memberAttr == null) {
            return;
        }

	boolean validCheck = false;
	Attribute invalidOC = null;
	// Members are judged by the rules of the group's own tree.
	String treeContext = fullDestName.get(0);

	// iterate through members
	for (NamingEnumeration groupMembers = memberAttr.getAll();
	     groupMembers.hasMore();) {

	    String groupMember = (String)groupMembers.next();

	    // get member full destination tfn name
	    CompositeName memberTFNName =
		new CompositeName(groupMember);

	    // get objectclasses of object
	    Attribute currObjClass =
		getObjectClassForObject(memberTFNName.toString());

	    // check if object class is valid in this context
	    boolean isValid = false;
	    // Each member needs a lookup of its object class; a member that does not resolve fails
	    // with the lookup's NamingException.
	    if (findValidClass(treeContext, currObjClass)) {
		if (isGroup(currObjClass)) {
		    // member groups must be in the same tree
		    isValid = memberTFNName.get(0).equalsIgnoreCase(treeContext);
		}
		else {
		    // if it is an OU, must fail for certain
		    if (!isOrgUnit(currObjClass)) {
			isValid = true;
		    }
		}
	    }

	    // if not valid
	    if (!isValid) {
		invalidOC = currObjClass;
		validCheck = true;
		// The first invalid member stops the scan and names its classes in the error.
		break;
	    }
	}

	// if validCheck is true
	// then an illegal object was found
	if (validCheck) {
	    throw namingException("Server.GroupValidationFailed",
				  invalidOC.toString(),
				  treeContext);
	}
    }


    // ************************************************************
    // Utility Methods
    // ************************************************************

    /**
     * Build a <tt>NamingException</tt> containing
     * the errorcode of the validation error that
     * has occurred.
     *
     * @param verrorCode the error code which indicates the
     *                   reason for the failure of the validation
     * @param objClass   class of object that was being validated
     * @param treeCtx    the tree in which this object was being
     *                   checked
     *
     * @return a <tt>NamingException</tt> which will contain one
     *         of the ENS name validation error messages
     *         as it's <tt>errorcode</tt>
     */
    protected NamingException namingException(String verrorCode,
					      String objClass,
					      String treeCtx) {
	ContentValidationException ne =
	    new ContentValidationException(verrorCode);
	// The error code is also the message, so it can be read back either way.
	ne.setErrorCode(verrorCode);
	ne.setObjectType(objClass);
	ne.setTree(treeCtx);
	return ne;
    }


    /**
     * Is the supplied tree the TTA system tree context
     */
    protected boolean isTTASystemTree(String tree) {
	// Comparison ignores case (the ENS finds names whatever their case); tree must not be null.
	return tree.equalsIgnoreCase("o=Lorranix System Objects");
    }


    /**
     * Is the supplied tree a user tree context i.e.
     * not (o=applications/o=appservers)
     */
    protected boolean isUserTree(String tree) {
	// Anything but the two fixed trees, the system tree included, counts as a user tree.
	return !(tree.equalsIgnoreCase("o=applications") || tree.equalsIgnoreCase("o=appservers"));
    }


    /**
     * Is the supplied object class an
     * organizationlUnit ?
     */
    protected boolean isOrgUnit(Attribute objClassAttr) {
	return objClassAttr.contains("organizationalunit");
    }


    /**
     * Is the supplied object class an organization ?
     */
    protected boolean isOrg(Attribute objClassAttr) {
	return objClassAttr.contains("organization");
    }


    /**
     * Is the object class supplied a group class ?
     */
    protected boolean isGroup(Attribute objClassAttr) {
        return objClassAttr.contains("groupofnames")
	    || objClassAttr.contains("scottagroupofnames");
    }


    /**
     * Is the supplied object class a domain component ?
     */
    protected boolean isDomainComponent(Attribute objClassAttr) {
	// Also true for objects whose classes include "domain" beside others, since contains checks
	// any value.
	return objClassAttr.contains("domain");
    }


    /**
     * Get the root context for the ENS tree
     */
    protected DirContext getENSRootContext() 
	throws NamingException, ConfigException {

	Context tfnContext = BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext();
	// Each call resolves the ENS root again from the server policy; nothing is cached.
	return (DirContext)tfnContext.lookup(".../_ens");
    }


    /**
     * Return a list of object classes in which an object sits.
     */
    protected Attribute getObjectClassForObject(String destName)     
	throws NamingException {

	DirContext dirCtx = null;
	try {
	    dirCtx = getENSRootContext();
	    final Attributes attrs = dirCtx.getAttributes(destName);
	    // Null when the object has no object class attribute; callers then fail in contains.
	    return attrs.get(AttributeNames.LCOBJECTCLASS);
	}
	catch (ConfigException e) {
	    throw new NamingException("unable to get class for object "+destName);
	}
	finally {
	    if (dirCtx != null) {
		dirCtx.close();
	    }
	}
    }
}
