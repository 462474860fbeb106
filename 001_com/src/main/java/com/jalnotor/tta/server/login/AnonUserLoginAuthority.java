/*
 * Decides whether a login belongs on the anonymous profile, and otherwise returns an empty result
 * so that other authorities can be tried. authenticate reads the policy's anonymous-user model and
 * config switch and issues at most one Candidate. A privileged connection under an anonymous
 * username keeps the presented name. A blank login is named from the anonymous base name plus the
 * model's anonymous user name. If the component is off in config, a blank login instead gets a
 * candidate carrying error code 5. getAllMatches reruns authenticate and filters by name prefix,
 * and both profile enumerations yield the one profileName.
 */
package com.jalnotor.tta.server.login;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.common.SwitchedComponent;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class AnonUserLoginAuthority extends BaseLoginAuthority implements ILoginAuthority,
                                                                          SwitchedComponent {
  private static final long serialVersionUID = -2340156792454910238L;

  /**
   * Every candidate this authority creates is bound to this profile, and the enumerations below
   * report it as the only registered name.
   */
  private String profileName = ".../_ens/o=Lorranix System Objects/cn=Anonymous Profile";

  public AnonUserLoginAuthority() {
  }

  public String getAnonymousProfile() {
    return profileName;
  }

  public void setAnonymousProfile(String profileName) {
    this.profileName = profileName;
  }

  public LoginResult authenticate(DirContext ctx, String username,
                                  String password, String[] extendedInfo,
                                  IConnectionInformation connectionInformation,
                                  IServerPolicy policy) {

    LoginResult result = new LoginResult();

    // Stays false for non-anonymous names, so only an anonymous username on a wholly privileged
    // connection can skip the blank-credential check below.
    boolean isConnectionPrivileged = false; // only set for an anonymous username

    if (policy.isAnonUser(username)) {
      isConnectionPrivileged = connectionInformation.getWholeConnectionIsPrivileged();
    } else {
      // Returning the empty result, not vetoing, lets other authorities still match an
      // ens-equivalent name.
      if (username.startsWith(".../")) {
        // Any ens-equiv username cannot match us since
        // we always return an ordinary username for matching username.

        return result;
      }
    }

    // For example, username "" and password "" on an ordinary connection carry on, while "bob"
    // with any password returns the empty result here.
    if (!isConnectionPrivileged &&
          ((username != null && username.length() != 0) ||
            (password != null && password.length() != 0))) {

      // A nonblank username/password is presented; only blank logins are
      // anonymous, so allow other login authorities to be tried.

      return result;
    }

    // A disabled profile account yields no candidate rather than a veto.
    if (!isAccountEnabled(ctx, profileName)) {
      return result;
    }

    if (isConnectionPrivileged) {
      // Allow the login with the presented username on the anonymous profile.

      Candidate c = new Candidate(username, profileName);
      // The persistent name is the shared profile, so all anonymous sessions share one persistent
      // identity.
      c.setPersistentName(profileName);

      result.add(c);
      return result;
    }

    // A ConfigException from the enabled check is swallowed, and the login carries on as if the
    // component were enabled.
    try {
      // just wrapping it here to catch the ConfigException thrown when disabling a component.
      if (policy.isComponentEnabledInConfig(this) == false) { // test if the Anon Authority is disabled in the config file.
        Candidate c = new Candidate(username, profileName);
        c.setErrorcode(5);
        result.add(c);
        return result;
      }
    } catch (ConfigException re) {
      // ignored; the login proceeds
    }

    java.lang.String anonUserName = policy.getAnonUserModel().getAnonUserName();
    Candidate c;
    try {
      Name baseName = policy.getAnonUserBaseName();
      // The candidate name is the base name extended by the model's anonymous user name, not the
      // name the user typed.
      Name userDn = baseName.add(anonUserName);
      c = new Candidate(userDn.toString(), profileName);
    } catch (NamingException ne) {
      // no name for the anon user base name.
      return result;  // have to return nothing,
    }

    c.setPersistentName(profileName);
    result.add(c);

    LogEvent event = LoginLogPolicy.POLICY.passwordCheckedEvent();

    if (event.test()) {
      event.log(LoginLogPolicy.POLICY.passwordCheckedMessage(username,
        this));
    }

    return result;
  }

  public LoginResult getAllMatches(DirContext ctx, String username,
                                   String password,
                                   String filterProc,
                                   IConnectionInformation connectionInformation,
                                   IServerPolicy policy) {

    // extendedInfo is passed as null, so this path never uses extended login data.
    LoginResult result = authenticate(ctx, username, password, null, connectionInformation, policy);
    int errcode = result.getErrorcode();
    Enumeration candidates = result.getCandidates();
    LoginResult filteredResult = new LoginResult();

    // Candidates are kept only when the result's error code is 1; for any other code the filtered
    // result stays empty.
    if (errcode == 1) {
      while (candidates.hasMoreElements()) {
        Candidate candidate = (Candidate) candidates.nextElement();
        // A null filter keeps every candidate; otherwise either the fully-qualified or the
        // ens-equivalent name must start with the filter.
        if (filterProc == null ||
              candidate.getFqName().startsWith(filterProc) ||
              candidate.getEnsEquivName().startsWith(filterProc)) {
          filteredResult.add(candidate);
        }
      }
    }
    return filteredResult;
  }

  public boolean isEnabled() {
    return true;
  }

  public Enumeration getRegisteredProfileNames(DirContext ctx) {
    // Yields profileName exactly once, reading the field when nextElement is called, then throws
    // NoSuchElementException.
    return new Enumeration() {
      boolean hasMoreElements = true;
      public boolean hasMoreElements() {
        return hasMoreElements;
      }

      public Object nextElement() {
        if (hasMoreElements) {
          hasMoreElements = false;
          return profileName;
        } else {
          throw new NoSuchElementException();
        }
      }
    };
  }

  public Enumeration getSharedPersistentNames(DirContext ctx) {
    return getRegisteredProfileNames(ctx);
  }
}
