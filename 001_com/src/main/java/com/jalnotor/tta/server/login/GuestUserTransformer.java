package com.jalnotor.tta.server.login;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;
import com.jalnotor.tta.server.license.SessionLogPolicy;

import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Compound names for guest-based accounts.
 * <p>
 * Checks the guest attribute of each candidate and converts the login to the
 * anon user instead. If changing the password is disallowed, a candidate in
 * password state 1 is reset to password state 2 and gets a warning message.
 * </p>
 */
public class GuestUserTransformer extends JServerComponentBean implements ILoginTransformer {
    /**
     * Kept fixed for serialization; the bundle field is transient and is reloaded lazily after
     * deserialization.
     */
    private static final long serialVersionUID = -6479869318949256873L;
   
    /** Guest attribute in the directory. */
    private String guestAttribName = "scottasharedlogin";

    /** Flag to disallow change of guest password. */
    private boolean disallowChangePassword = true;

    /** The message bundle name. */
    private String resourceBundleName = "com.jalnotor.tta.server.login.LoginMessage";

    /** The rbundle. */
    private transient volatile ResourceBundle rb;

    /** Creates an empty guest user transformer. */
    public GuestUserTransformer() {
        // empty
    }

    /**
     * Returns the guest attribute name.
     *
     * @return Returns the guest attribute name.
     */
    public String getGuestAttribName() {
        return guestAttribName;
    }

    /**
     * Sets the guest attribute name. The default is
     * <tt>&quot;scottasharedlogin&quot;</tt>.
     *
     * @param newGuestAttribName
     *            Must not be <code>null</code>.
     */
    public void setGuestAttribName(String newGuestAttribName) {
        guestAttribName = newGuestAttribName;
    }

    /**
     * Indicates if the user is not allowed to change their shared/guest login
     * expired password. The default is <code>true</code>.
     *
     * @return Returns <code>true</code> if the user is not allowed to change
     *         their guest login password.
     */
    public boolean isDisallowChangePassword() {
        return disallowChangePassword;
    }

    /**
     * Indicates if the user is not allowed to change their shared/guest login
     * expired password.
     *
     * @param newAllowChangePassword
     *            <code>true</code> if the user is not allowed to change their
     *            guest login password.
     */
    public void setDisallowChangePassword(boolean newAllowChangePassword) {
        disallowChangePassword = newAllowChangePassword;
    }

    /**
     * Returns the resource bundle name.
     *
     * @return Returns the resource bundle name.
     */
    public String getResourceBundleName() {
        return resourceBundleName;
    }

    /**
     * Sets the resource bundle name.
     *
     * @param newResourceBundleName
     *            The resource bundle name.
     */
    public void setResourceBundleName(String newResourceBundleName) {
        resourceBundleName = newResourceBundleName;
    }

    /**
     * Returns the resource bundle used for messages.
     *
     * @return Returns the rb.
     */
    private ResourceBundle getResourceBundle() {
        // The bundle is loaded once under this object's lock; changing resourceBundleName
        // afterwards has no effect once it is loaded.
        synchronized (this) {
            if (rb == null) {
                rb = ResourceBundle.getBundle(resourceBundleName);
            }
        }
        return rb;
    }

    /**
     * Transforms the login results.
     *
     * @param ctx
     *            Directory context.
     * @param loginCtx
     *            Domain-specific context.
     * @param results
     *            Results of an earlier transformation.
     */
    // javadoc inherited from the ILoginTransformer interface
    public void transform(DirContext ctx, ILoginCtx loginCtx, LoginResult results) {

        // for every candidate...
        Enumeration e = results.getCandidates();
        while (e.hasMoreElements()) {

            // get the candidate and see if the candidate is a guest user
            Candidate candidate = (Candidate)e.nextElement();
            // The guest attribute is read from the mapped ENS name; a candidate with no mapping
            // passes null to getAttributes.
            String fqName = candidate.getEnsEquivName();
            boolean guest = false;
            Object rawData = null;
            try {

                // get the user attributes
                Attributes attr = ctx.getAttributes(fqName);

                // get a number from the attributes
                Attribute attribute = attr.get(guestAttribName);
                // A missing attribute makes attribute null, and the NullPointerException handler
                // below leaves guest false.
                rawData = attribute.get();
                // Any nonzero number means guest; a string value falls into the ClassCastException
                // handler.
                guest = ((Number)rawData).intValue() != 0;
            } catch (NamingException nameException) {
                // attribute not readable - not a guest
                continue;
            } catch (ClassCastException castException) {
                // attribute is (probably) a string; convert at own risk
                if (rawData != null && rawData instanceof String) {

                    // this (probably) works
                    try {
                        guest = Long.valueOf((String)rawData).intValue() != 0;
                    } catch (NumberFormatException numberException) {
                        // not a number - guest is already presumed false
                    }
                }
            } catch (NullPointerException nullPtrException) {

                // null rawData probably means the value is missing
                // ignore it - guest is already presumed false
            }

            // and if we are, in fact, in AN ANON login state,
            // change the login
            if (guest) {
                // Only candidates flagged as guests are changed; a NamingException leaves the
                // candidate unchanged.
                try {

                    // grab the anon user name
                    IServerPolicy policy = ServerPolicy.getServerPolicy();

                    // don't transform an already-derived anon user
                    String loginName = candidate.getFqName();
                    // Skipping names that are already anon users keeps repeated transform passes
                    // from renaming the anon user again.
                    if (!policy.isAnonUser(loginName)) {
                        String userName = policy.getAnonUserModel().getAnonUserName();
                        Name compoundName = policy.getAnonUserBaseName().add(userName);

                        // log the event
                        LogEvent ev = LoginLogPolicy.POLICY.transformerModifiedEvent();
                        // The event is tested before the message is built, so nothing is formatted
                        // when logging is off.
                        if (ev.test())
                            ev.log(LoginLogPolicy.POLICY.transformerModifiedMessage(candidate.getFqName(), compoundName.toString(), this));

                        // record the name change in the session log
                        SessionLogPolicy.POLICY.webtopSessionTransformName(candidate.getFqName(), compoundName.toString());

                        // overwrite the name
                        candidate.setFqName(compoundName.toString());

                        // reset the password state, clear the password
                        // prompt and set the guest warning message
                        if (disallowChangePassword && candidate.getPasswordState() == 1) {
                            // Password state 1 becomes 2 only when password change is disallowed;
                            // the prompt is cleared so no change is offered.
                            candidate.setPasswordState(2);
                            candidate.setPasswordPrompt(null);
                            candidate.setWarningMessage(getResourceBundle().getString("password.guest.expired"));
                        }
                    }
                } catch (NamingException nameException) {
                    // ignored
                }
            }
        }
    }
}
