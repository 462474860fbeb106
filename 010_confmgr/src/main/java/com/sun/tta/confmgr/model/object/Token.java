/*
 * Wraps one user identity as a token-cache row; deleting sends the tokencache delete admin command
 * for that user's local path, while the getters expose the identity as a string, a UI path or the
 * InterId.
 */
package com.sun.tta.confmgr.model.object;

import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.model.InterId;

@SuppressWarnings({ "unchecked", "serial" })
public class Token {

    private InterId mUser = null;

    public Token(InterId usr) {
        mUser = usr;
    }

    public void delete() throws java.rmi.RemoteException {
        delete(mUser);
    }

    public static void delete(InterId user) throws java.rmi.RemoteException {

        // The cache entry is chosen by the user's local path, not the UI path shown by
        // getUserName.
        TTAWebservice.runAdminCmd("tokencache", "delete",
                new String[] { "--username", user.getLocalPath()});
    }

    public String getId0() { return mUser.toString(); }
    public void setId0(String id) { return; }

    public InterId getInterId() { return mUser; }
    public void setInterId(InterId user) { return; }

    public String getUser() { return mUser.toString(); }

    public String getUserName() {
        return mUser.getUiPath();
    }

}
