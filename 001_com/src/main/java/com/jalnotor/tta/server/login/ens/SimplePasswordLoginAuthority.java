package com.jalnotor.tta.server.login.ens;

import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.login.BaseLoginAuthority;
import com.jalnotor.tta.server.login.Candidate;
import com.jalnotor.tta.server.login.LoginLogPolicy;
import com.jalnotor.tta.server.login.LoginResult;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * When only a simple password is used, we can construct the mapping of username to
 * ENS entry simply.  The username is the name of any entry that can be done manually.
 *
 */
public class SimplePasswordLoginAuthority extends BaseLoginAuthority {

    private static final long serialVersionUID = -283301500466750809L; // update whenever the serialising attributes change

    /** The supplied username is the name of the profile, and the given password is ignored. */
    public LoginResult authenticate(DirContext context, String userName, String password,
                                    String[] securityAttributes, IConnectionInformation connectionInfo,
                                    IServerPolicy serverPolicy) {
        LoginResult result = new LoginResult();
        if (userName.startsWith(".../_ens/")) {
            return getAllMatches(context, userName, password, "", connectionInfo, serverPolicy);
        }
        return result;
    }

    public LoginResult getAllMatches(DirContext context, String username, String currentPassword, String profilePrefix,
                                     IConnectionInformation connectionInfo, IServerPolicy serverPolicy) {
        LoginResult result = new LoginResult();
        try {
            if (username.startsWith(".../_ens/")) {
                DirContext serverContext = applyServerPermissions(context, serverPolicy);
                Attributes attributes = ((DirContext)serverContext.lookup(username)).getAttributes("");
                Attribute oc = attributes.get(AttributeNames.LCOBJECTCLASS);
                if (oc != null) {
                    if (oc.contains("person")) {
                        result.add(new Candidate(username, username));
                    }
                }
            }
        } catch (NameNotFoundException nnfe) {
            // unknown profile: no candidates
        } catch (NamingException ne) {
            LoginLogPolicy.POLICY.loginAuthorityError(getName(), ne);
        }
        return result;
    }

    public Enumeration getRegisteredProfileNames(DirContext context) {
        return new Vector<String>(0).elements();
    }

}
