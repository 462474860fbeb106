/*
 * Searches the password cache for entries that match a person, resource and resource user. From
 * each hit it strips the stored password and salt, rewrites the numeric type and scope values as
 * short names, and sets the result's name to a full name. setParams parses a "*configlist"
 * argument array and an optional attribute list; in ldap mode it targets ".../_array" and maps the
 * resource through getServiceResourceMapping. execute then either searches under every shared
 * persistent name (anon) or runs a single search. In both cases the hits collect in the passwords
 * Vector, which becomes the result.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.jndi.search.Filter;
import com.jalnotor.jndi.search.IFilterNode;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.genutils.Code;
import com.jalnotor.tta.common.jndi.provider.passcache.PassprotConstants;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class PasscacheListCommand extends BaseCommand implements PasscacheConstants {
    private Name person;
    private String resource;
    private String resuser;
    private boolean anon;
    private boolean ldap;
    private boolean ldap_pw;
    /**
     * Gathers hits across every search run by this instance; in anon mode it accumulates results
     * from each shared name.
     */
    private Vector passwords = new Vector();

    /**
     * The attributes to return from the search; when left null, SearchControls returns all
     * attributes.
     */
    private String[] sAttributes;

    private static final String SCOPE_PREFIX = "Scope";
    private static final String TYPE_PREFIX = "Type";

    protected void getCommandLineArgs(String args[]) throws NamingException {
        for (int i = 0; i < args.length; i++) {
            String argi = args[i].toLowerCase();
            if (argi.equals("person")) {
                String name = trimIllegalSpace(args[++i]);
                if (name.startsWith("...")) {
                    person = new CompositeName(name);
                } else {
                    CompositeName tcn = new CompositeName(".../_ens");
                    tcn.addAll(new CompositeName(name));
                    person = tcn;
                }
            } else if (argi.equals("resource")) {
                resource = args[++i];
            } else if (argi.equals("resuser")) {
                resuser = args[++i];
            } else if (argi.equals("anon")) {
                anon = true;
            } else if (argi.equals("ldap")) {
                ldap = true;
                // "ldap" and "ldap_pw" both set ldap, and whichever of them comes later in the
                // arguments decides ldap_pw.
                ldap_pw = false;
            } else if (argi.equals("ldap_pw")) {
                ldap = true;
                ldap_pw = true;
            }
        }
        // Same prefixing as for a person: "x" or "/x" becomes ".../_ens/x" unless ldap is set or
        // the resource is already qualified.
        if (!ldap) {
            if (resource != null) {
                if (!resource.startsWith("...") && !resource.startsWith(LDAP_PRE) && !resource.startsWith(AD_PRE)) {
                    resource = (resource.startsWith("/")) ? ".../_ens" + resource : ".../_ens/" + resource;
                }
            }
        }
    }

    /**
     * The search base is the passcache service root with the whole person string appended as one
     * extra component.
     */
    protected Name calculateCorrectSearchName() throws NamingException {
        String tfnparam = "passcache";
        Name tgcn = BasicServerPolicy.getBasicServerPolicy().getTFNGlobalServiceRoot(tfnparam);
        if (person != null) {
            tgcn.add(person.toString());
        }
        return tgcn;
    }

    protected void getAllCachedPasswords(DirContext ctx) throws NamingException {
        // With a person, only entries directly under that person's node are searched; otherwise
        // the whole subtree is. The zero count and time limits mean no limit, and objects and
        // links are not returned or followed.
        SearchControls sc = (person != null) ?
                new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0, sAttributes, false, false) :
                new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, sAttributes, false, false);
        // The objectClass test is always present, and resource and resuser are added as extra AND
        // operands only when given. Their values end up in subvector and are passed to search as
        // separate filter arguments.
        IFilterNode f = new Filter("(&({0}={1}))", new Object[]{"objectClass", "scottapasscacheentry"});
        if (resource != null)
            f.addLogicalOperand(new Filter("({0}={1})", new Object[]{"scottapasscacheresource", resource}));
        if (resuser != null)
            f.addLogicalOperand(new Filter("({0}={1})", new Object[]{"scottapasscacheuid", resuser}));
        Vector subvector = new Vector();

        String filterString = f.formatAsRFC2254Search(subvector);
        Object[] filterArgs = new Object[subvector.size()];
        subvector.copyInto(filterArgs);

        Name cnName = calculateCorrectSearchName();

        NamingEnumeration ne = ctx.search(cnName, filterString, filterArgs, sc);
        addToResults(ne, cnName);
    }

    protected void addToResults(NamingEnumeration ne, Name name) throws NamingException {
        while (ne.hasMore()) {
            SearchResult sr = (SearchResult) ne.next();
            Attributes attrs = sr.getAttributes();
            // The password and salt are removed from every hit. In ldap_pw mode the password value
            // is put back under scottapasscacheldappassword.
            Attribute passwordBinary = attrs.remove("scottapasscachepassword");
            attrs.remove("scottapasscachesalt");
            if (ldap_pw) {
                attrs.put("scottapasscacheldappassword", passwordBinary.get());
            }
            convert(attrs, "scottapasscachetype");
            convert(attrs, "scottapasscachescope");
            // The base is cloned so that each hit's name becomes base plus relative name without
            // changing the base shared across iterations.
            Name cn = (Name) name.clone();
            cn.addAll(new CompositeName(sr.getName()));
            sr.setName(cn.toString());
            passwords.addElement(sr);
        }
    }

    /**
     * Parsing runs before the ldap step, so ldap mode replaces any person given. A resource that
     * has no service mapping fails with InvalidAttributeValueException.
     */
    public void setParams(Object pm[]) throws Exception {
        for (int i = 0; i < pm.length; i++) {
            if (((String) pm[i]).equals("*configlist")) {
                getCommandLineArgs((String[]) pm[++i]);
            } else if (((String) pm[i]).equals("attributes")) {
                sAttributes = (String[]) pm[++i];
            }
        }
        if (ldap) {
            this.person = new CompositeName(".../_array");
            if (resource != null) {
                resource = getServiceResourceMapping(resource);
                if (resource == null)
                    throw new InvalidAttributeValueException("Invalid service name supplied");
            }
        }
    }

    public void execute() throws Exception {
        DirContext ctx = CCContextProvider.resolveToContextInTFN("");
        // For each shared persistent name, person is set to that name and searched. A
        // NamingException for one name is ignored, and person keeps the last name afterwards.
        if (anon) {
            Enumeration names = CCToolkit.getLoginInfo().getSharedPersistentNames(ctx);
            while (names.hasMoreElements()) {
                String nn = (String) names.nextElement();
                person = new CompositeName(nn);
                try {
                    getAllCachedPasswords(ctx);
                } catch (NamingException ne) {
                    // Drop through and try again.
                }
            }
        } else {
            try {
                // On a JServer, the first two parts of the decoded crypt key go into the context
                // environment before the search runs.
                if(CCContextProvider.isJServer()) {
                    String[] ckeys = Code.decode(ServerPolicy.getServerPolicy().getCryptKey());
                    ctx.addToEnvironment("java.naming.passcache.configkey1", ckeys[0]);
                    ctx.addToEnvironment("java.naming.passcache.configkey2", ckeys[1]);
                }
                getAllCachedPasswords(ctx);
            } catch (NameNotFoundException nnfe) {
                // No password entries - just return an empty Vector.
            }
        }
        setResult(passwords);
    }

    // Converts the numeric type or scope value to its shortened name.
    // If the value cannot be converted, the original attribute is put back.
    private void convert(Attributes attributes, String tag) {
        // The attribute is removed first and put back either converted or, through the finally
        // block, in its original form. The original is restored when the value is null, is not a
        // number, or maps to a type name without the "Type" prefix. For example, a type name
        // "TypeX" becomes "X".
        Attribute bindingAttribute = attributes.remove(tag);
        boolean attributeInvalid = true;
        if (bindingAttribute != null) {
            try {
                Object val = bindingAttribute.get();
                if (val != null) {
                    if (tag.equals("scottapasscachescope")) {
                        int scopeId = Integer.valueOf(val.toString());
                        String scope;
                        // only scope 2 is shown by name, every other scope is shown empty
                        if (scopeId == PassprotConstants.ScopeSession) {
                            scope = PassprotConstants.stringOfScopes(scopeId);
                            if (scope.startsWith(SCOPE_PREFIX)) {
                                scope = scope.substring(SCOPE_PREFIX.length());
                            }
                        } else {
                            scope = "";
                        }
                        attributes.put("scottapasscachescope", scope);
                        attributeInvalid = false;
                    } else if (tag.equals("scottapasscachetype")) {
                        String type = PassprotConstants.stringOfTypes(Integer.valueOf(val.toString()));
                        if (type.startsWith(TYPE_PREFIX)) {
                            attributes.put("scottapasscachetype", type.substring(TYPE_PREFIX.length()));
                            attributeInvalid = false;
                        }
                    }
                }
            } catch (NamingException ne) {
            } catch (NumberFormatException nfe) {
            } finally {
                if (attributeInvalid) {
                    // Set the attribute back to the original attribute, with the wrong value.
                    attributes.put(tag, bindingAttribute);
                }
            }
        }
    }
}
