/*
 * Answers queries about login candidates through one shared instance that holds an ILogin bean
 * looked up in the policy's naming context. Each query method asks that bean for all matches and
 * flattens the candidates into a Vector, keeping first-seen order and dropping duplicates. The
 * last two methods delegate to the bean directly.
 */
package com.jalnotor.tta.server.login;

import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.glue.ILogin;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.DirContext;

/**
 * This class returns information about login candidates known to the server
 */

public class LoginInfo {

    public static final String ANON_LOGINTEXT = "";
    public static final String ANON_PREFIX = "";
    public static final String ANON_PASSWORD = "";

    // class variables
    private static LoginInfo loginInfo = null;
    // instance variables
    private ILogin Login = null;

    /** Creates a new instance of LoginInfo */
    protected LoginInfo(IBasicServerPolicy policy) throws Exception {
        // look up the login handler bean used to interrogate login candidates
        Login = (ILogin) policy.getInitialTFNContext().lookup(
                ".../_service/sco/tta/config/beans/login.properties");


    }

    /**
     * Creates the shared instance on the first call; later calls return it and ignore their policy
     * argument. A failed lookup throws and leaves the field null, so the next call tries again.
     */
    public static LoginInfo instance(IBasicServerPolicy policy)
            throws Exception {
        if (loginInfo == null)
            loginInfo = new LoginInfo(policy);

        return loginInfo;
    }

    public Vector getAllFQNames(
            DirContext ctx,
            String _s,
            String username,
            String filter) {

        Vector vector = new Vector();
        String s;
        LoginResult loginresult = null;

        loginresult =  Login.getAllMatches(ctx, _s, username, filter);

        for (Enumeration enumeration =
                loginresult.getCandidates();
                enumeration.hasMoreElements();)
        {

            s = ((Candidate) enumeration.nextElement()).getFqName();

            // A null or empty filter keeps every name. Example: filter "ab" with FQ names "abc",
            // "abc", "xyz" yields just ["abc"].
            if (filter != null && !filter.equals("") && !s.startsWith(filter))
                continue;

            // Vector.contains scans linearly with equals, so de-duplication costs grow with the
            // square of the candidate count.
            if (!vector.contains(s))
                vector.addElement(s);
        }
        return vector;
    }

    /**
     * @param ctx ServerDiContext
     * @return Vector of the distinct ENS-equivalent names of all matching
     * candidates; when filter is given, only names starting with it
     */

    public Vector getAllProfileNames(
            DirContext ctx,
            String _s,
            String username,
            String filter) {

        Vector vector = new Vector();
        String s;
        LoginResult loginresult = null;

        loginresult = Login.getAllMatches(ctx, _s, username, filter);

        for (Enumeration enumeration =
                loginresult.getCandidates();
                enumeration.hasMoreElements();)
        {
            // Same loop as getAllFQNames but over ENS-equivalent names, so candidates with
            // different FQ names but one ENS name give one entry.
            s = ((Candidate) enumeration.nextElement()).getEnsEquivName();

            if (filter != null && !filter.equals("") && !s.startsWith(filter))
                continue;

            if (!vector.contains(s))
                vector.addElement(s);
        }
        return vector;
    }

    /**
     * No prefix check is made in this method; duplicates are whatever Vector.contains finds
     * through Candidate's equals.
     */
    public Vector getAllCandidates(DirContext ctx, String _s,
            String username,
            String filter) {

        Vector vector = new Vector();
        Candidate s;
        LoginResult loginresult = null;

        loginresult = Login.getAllMatches(ctx, _s, username, filter);

        for (Enumeration enumeration = loginresult.getCandidates();
                enumeration.hasMoreElements();)
        {

            s = (Candidate) enumeration.nextElement();

            if (!vector.contains(s))
                vector.addElement(s);
        }

        return vector;
    }

    /**
     * These pass straight through to the login bean, with no filtering or de-duplication.
     */
    public Vector getRegisteredProfileNames(DirContext ctx) {
        return Login.getRegisteredProfileNames(ctx);
    }

    public Enumeration getSharedPersistentNames(DirContext ctx) {
        return Login.getSharedPersistentNames(ctx);
    }
}
