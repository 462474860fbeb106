/*
 * Keeps the policy's anonymous-user model in step with anonymous sessions. On login the last path
 * segment of the candidate's name is registered with its ens-equivalent name, and on logout or
 * disconnect that segment is removed. Peer connections and names the policy does not treat as
 * anonymous leave the model unchanged.
 */
package com.jalnotor.tta.server.login;

import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;

import javax.naming.directory.DirContext;

/**
 * This class handles both ILoginHandler and ILogoutHandler
 * for anonymous users.
 *
 */
public class AnonUserLoginHandler extends JServerComponentBean
  implements ILoginHandler, ILogoutHandler {
  private static final long serialVersionUID = -7111125788307662012L;

  public AnonUserLoginHandler() {
  }

  /**
   * ILoginHandler implementation.
   * @param cand a <CODE>Candidate</CODE> object.
   */
  public void login(DirContext ctx, ILoginCtx ctxLoginCtx,
                    Candidate cand, IServerPolicy policy) {
    String username = cand.getFqName();
    IConnectionInformation connectionInformation =
        ctxLoginCtx.getConnectionInformation();

    // Peer connections are skipped, so they never register or remove anonymous names.
    if (connectionInformation.isPeerConnection()) {
      return;
    } // peer connection.
    if  (policy.isAnonUser(username)) {
      // The key is the text after the last '/': "a/b/guest7" gives "guest7", and a name with no
      // '/' is used whole because lastIndexOf returns -1.
      policy.getAnonUserModel().registerAnonUserName(username.substring(username.lastIndexOf('/') +1, username.length()), cand.getEnsEquivName());
    }
  }

  /**
   * ILogoutHandler implementation.
   * @param username a <CODE>java.lang.String</CODE>
   */
  public void logout(DirContext ctx, String username,
                     IConnectionInformation connectionInformation,
                     IServerPolicy policy) {
    if (connectionInformation.isPeerConnection()) {
      return;
    } // peer connection.
    if  (policy.isAnonUser(username)) {
      // Removes the same last-segment key that login registered.
      policy.getAnonUserModel().removeAnonUser(username.substring(username.lastIndexOf('/') + 1, username.length()));
    }
  }

  /**
   * ILogoutHandler implementation.
   * @param username a <CODE>java.lang.String</CODE>
   */
  public void disconnect(DirContext ctx, String username,
                         IConnectionInformation connectionInformation,
                         IServerPolicy policy) {
    if (connectionInformation.isPeerConnection()) {
      return;
    } // peer connection.
    if  (policy.isAnonUser(username)) {
      // Disconnect removes the name exactly as logout does.
      policy.getAnonUserModel().removeAnonUser(username.substring(username.lastIndexOf('/') + 1, username.length()));
    }
  }

}
