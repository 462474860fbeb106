package com.jalnotor.tta.server.login;

import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.common.JServerComponentBean;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class LoginFailureHandler
        extends JServerComponentBean
        implements ILoginFailureHandler {

    private static final long serialVersionUID = -589207801420727566L;

    public LoginFailureHandler() {}

    private static final int DEFAULT_NOATTEMPTS = 3;

    private int attemptsallowed = DEFAULT_NOATTEMPTS;

    private int attemptsenabled;

    /** getter
     * @return the number of allowed attemps before the account is disabled
     */
    public int getAttemptsallowed() {
        return attemptsallowed;
    }

    /** setter
     * sets the number of attemps
     * - but only if the noattempts parameter is a non-negative number...
     */
    public void setAttemptsallowed(int noattempts) {
        if (noattempts >= 0) {
            attemptsallowed = noattempts;
        }
    }

    public void setAttemptsenabled(int attemps) {
        attemptsenabled = attemps;
    }

    public int getAttemptsenabled() {
        return attemptsenabled;
    }

    /* loginFailureTable
     * a static hash table holding the number of failed logon attempts per ENS name
     */

    protected static final Hashtable loginFailureTable = new Hashtable();

    @Override
    public void loginFailed(
            DirContext ctx, String username, String password,
            String[] justifications, IConnectionInformation conninfo,
            LoginResult result, ILoginFilter errorFilter) {

        if (errorFilter != null) {
            return;
        }

        Enumeration esCandidates = null;
        esCandidates = result.getCandidates();

        Attribute oeAccountEnabled ;
        Attributes e;


        // this will allow login attempts to be filtered by failure counts
        // the table is static and access to it is synchronized

        while (esCandidates.hasMoreElements()) {
            Candidate _candidate = (Candidate) esCandidates.nextElement();

            try {
                oeAccountEnabled = ctx.getAttributes(_candidate.getEnsEquivName()).get("scottaaccountenabled");

                if (_candidate.getFqName().equals(_candidate.getEnsEquivName())) {

                    if (oeAccountEnabled != null) {
                        // the user is known to the Directory service

                        if(Integer.parseInt(oeAccountEnabled.get().toString()) == 0) {
                            // user account is already disabled

                            synchronized (loginFailureTable) {

                                loginFailureTable.remove(_candidate.getEnsEquivName());

                            }
                        }
                        else // user account is enabled: count the failure
                        {
                            synchronized ( loginFailureTable ) {

                                // increment the count for the ENS victim
                                int attempts;
                                Integer x = (Integer)loginFailureTable.get(_candidate.getEnsEquivName());

                                if(x != null) {

                                    attempts = (x.intValue()) + 1;
                                }
                                else {

                                    attempts = 1;
                                }

                                loginFailureTable.put(_candidate.getEnsEquivName() , Integer.valueOf(attempts));

                                if (attempts >=  attemptsallowed ) {

                                    try {
                                    e = new BasicAttributes();
                                    e.put(new BasicAttribute("scottaaccountenabled", "0")); // to disable the account at its ENS

                                    ctx.addToEnvironment("java.naming.diskens.writeable", "true");
                                    // the context must be writeable for the modification

                                    ctx.modifyAttributes(_candidate.getEnsEquivName(), DirContext.REPLACE_ATTRIBUTE, e);
                                    // the account is now disabled because of too many
                                    // unsuccessful logon attempts
                                    loginFailureTable.remove(_candidate.getEnsEquivName());
                                    }

                                    catch(NamingException ntxe) {

                                    }
                                }
                            }
                        }

                    }
                }

            }
            catch(NamingException nntxe) {

            }
        }

    }

}
