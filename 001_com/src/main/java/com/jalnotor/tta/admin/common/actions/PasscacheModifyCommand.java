/*
 * Writes password-cache entries, each named by a person and a resource and holding a resource
 * user, a password and an optional type. setParams must run before execute. It passes the options
 * array to getCommandLineArgs, which fills the fields and normalises names. It then prompts for a
 * missing password and, in ldap mode, fixes the person and maps the resource. execute calls
 * modifyPassword once, or once per shared persistent name when anon is set, and each entry is
 * bound under the global passcache service root.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.authentication.AdminCommandLineAuthAgent;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheFileModel;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.IOException;
import java.util.Enumeration;

import javax.naming.CompositeName;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.SearchResult;

public class PasscacheModifyCommand extends BaseCommand
    implements PasscacheConstants {

    /**
     * True selects rebind, which creates the entry or replaces an existing one. The "new" option
     * clears it so that bind is used instead, and a JNDI bind fails if the name is already bound.
     */
    private boolean edit  = true;

    private static final String NEW  = "new";

    // command-line options
    private String person, resource, resuser, respass;

    /**
     * The type attribute is written only when this is set, so an omitted type option leaves it out
     * of the stored attributes.
     */
    private boolean haveType = false;

    private int type;

    /**
     * anon writes one entry per shared persistent name; ldap makes setParams replace the person
     * and resolve the resource through the service mapping.
     */
    private boolean anon, ldap;

    protected void getCommandLineArgs (String[] arguments) throws NamingException {
        // these options require a single argument
        //   person
        //   resource
        //   resuser
        //   respass
        //   type
        //
        // and these don't
        //   anon
        //   ldap
        //   new

        for (int i = 0; i < arguments.length; ++i) {
            // Only the option name is lowercased, so "Person" and "PERSON" both match, while
            // values keep their case.
            String arg = arguments[i].toLowerCase();

            if (arg.equals("person")) {
                // Value-taking options consume the next array element, so such an option given
                // last makes arguments[i] throw ArrayIndexOutOfBoundsException.
                ++i;
                String value = trimIllegalSpace(arguments[i]);
                if (value.startsWith("...")) {
                    person = value;
                } else { // value should look like '_ns/mysub/me' or '/_ns/mysub/me'
                    // A relative value such as "mysub/me" becomes ".../_ens/mysub/me"; values
                    // already starting with "..." are kept unchanged above.
                    CompositeName nameprefix = new CompositeName(".../_ens");
                    CompositeName compnm     = new CompositeName(value);
                    nameprefix.addAll(compnm);

                    person = nameprefix.toString();
                }

            } else if (arg.equals("resource")) {
                ++i;
                resource    = arguments[i];

            } else if (arg.equals("resuser")) {
                ++i;
                resuser     = arguments[i];

            } else if (arg.equals("respass")) {
                ++i;
                respass     = arguments[i];

            } else if (arg.equals("anon")) {
                anon        = true;

            } else if (arg.equals("ldap")) {
                ldap        = true;

            } else if (arg.equals(NEW)) {
                edit        = false;

            } else if (arg.equals("type")) {
                ++i;
                String rawValue = arguments[i];
                try {
                    // A numeric value must be in VALID_TYPES, otherwise
                    // InvalidAttributeValueException is thrown. That exception is not a
                    // NumberFormatException, so it propagates out of this method.
                    type    = Integer.valueOf(rawValue);
                    haveType = true;

                    if (!com.oracle.sgd.server.passcache.PasscacheConstants.VALID_TYPES.contains(type)) {
                        throw new InvalidAttributeValueException("type");
                    }

                } catch (NumberFormatException nfe) {
                    // A non-numeric value is treated as a type name and matched without regard to
                    // case; an unknown name surfaces as ArrayIndexOutOfBoundsException and is
                    // reported as an invalid type.
                    try {
                        type = com.oracle.sgd.server.passcache.PasscacheConstants.getTypesFromStringInsensitive(rawValue);
                        haveType = true;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        throw new InvalidAttributeValueException("type");
                    }
                }
            }
        }

        // If the value specified for the resource name starts with ".../"
        // or "ldap://" or "ad://", then leave it untouched. Otherwise,
        // adjust or prefix with absolute URL: use "/_ens" for both cases.
        if (!ldap && resource != null &&
            !resource.startsWith("...") &&
            !resource.startsWith("ldap://") &&
            !resource.startsWith("ad://"))
            resource = resource.startsWith("/") ?
                ".../_ens" + resource : ".../_ens/" + resource;
    }

    /**
     * Needs person, resource and respass set by setParams; resuser stays null if its option was
     * not given.
     */
    private void modifyPassword() throws Exception {

        // configuration objects for a service should be within the jndi replication tree
        String passcache = BasicServerPolicy.getBasicServerPolicy().
                           getTFNGlobalServiceRoot("passcache").toString();
        DirContext passcache_ctx = CCContextProvider.resolveToContextInTFN(passcache);

        // create the name of the new object using the parent and the name of the
        // child RDN w/out escaping and quoting as per JNDI doc's
        CompositeName n = new CompositeName();
        n.add(person);
        n.add(resource);
        BasicAttributes addattrs = new BasicAttributes();

        // The object class attribute carries every class string from the file model, indexes 0 to
        // OBJCLASS_COUNT-1.
        BasicAttribute addobjattr = new BasicAttribute(AttributeNames.LCOBJECTCLASS);
        for (int i = 0; i < PasscacheFileModel.OBJCLASS_COUNT; i++)
            addobjattr.add(PasscacheFileModel.getObjectClassString(i));
        addattrs.put(addobjattr);

        addattrs.put(new BasicAttribute("scottapasscacheuid", resuser));
        addattrs.put(new BasicAttribute("scottapasscachepassword", respass));

        if (haveType)
            addattrs.put(new BasicAttribute("scottapasscachetype", type));

        if (edit)
            passcache_ctx.rebind(n, null, addattrs);
        else
            passcache_ctx.bind(n, null, addattrs);
    }

    /**
     * Options arrive as the String[] element that follows a "*configlist" marker; the marker must
     * not be the last element, and i is advanced past the consumed array.
     */
    public void setParams(Object args[]) throws Exception {
        // get the command line arguments
        for (int i=0; i < args.length; i++) {
            if (((String)args[i]).equals("*configlist")) {
                getCommandLineArgs((String[])(args[i+1]));
                i++;
            }
        }
        // check command line

        if (respass == null) {
            try {
                respass = AdminCommandLineAuthAgent.getPassword("Please enter a password: ");
            } catch (IOException e) {
                throw e;
            }
        }

        // In ldap mode the person option is ignored and entries always go under ".../_array".
        if (ldap) {
            person = ".../_array";
            if (resource != null) {
                resource = getServiceResourceMapping(resource);
                // A resource with no service mapping is rejected rather than stored under its raw
                // name.
                if (resource == null)
                    throw new InvalidAttributeValueException("resource");

            } else {
                resource = getDefaultLdapResource();
            }

            // An empty resource comes from getDefaultLdapResource when no services exist.
            if (resource.equals(""))
                throw new LdapURLNotSetException("No Ldap URL set.");
        }
    }

    /**
     * Counts the existing services, stripping a ".properties" suffix from each name, so a single
     * result "corp.properties" returns the mapping for "corp". Zero services give "" and two or
     * more throw. This also overwrites the inherited ctx field with the initial TFN context.
     */
    private String getDefaultLdapResource ()
        throws NamingException, ConfigException, LdapAmbiguousResourceException {

        String service  = null;
        int cnt = 0;

        ctx = CCContextProvider.getBasicServerPolicy().getInitialTFNContext();
        for (Enumeration e =  getExistingServices(ctx, new String[0]); e.hasMoreElements(); ) {
            SearchResult sr = (SearchResult)e.nextElement();
            service = sr.getName();

            if (service.endsWith(".properties"))
                service = service.substring(0, service.length() - ".properties".length());

            ++cnt;
        }

        if (cnt == 0)
            return "";

        else if (cnt == 1)
            return getServiceResourceMapping(service);

        throw new LdapAmbiguousResourceException("Multiple service objects available");
    }

    /**
     * With anon, person is overwritten on every pass and ends holding the last shared name.
     */
    public void execute() throws Exception {
        if (anon) {
            for (Enumeration e = CCToolkit.getLoginInfo().
                                 getSharedPersistentNames(CCContextProvider.resolveToContextInTFN("")); e.hasMoreElements();) {
                person = (String)e.nextElement();
                modifyPassword();
            }
        } else {
            modifyPassword();
        }
    }
}
