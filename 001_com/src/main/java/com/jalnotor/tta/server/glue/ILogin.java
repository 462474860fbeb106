package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.login.LoginResult;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.DirContext;

/**
 * This is the 'Login' interface for an object that represents application level information
 * regarding the login command on an ASAD interface.
 *
 * The design is such that the login is by default an 'anonymous' login, which is assumed
 * to be "service" providing, eg: resolving service-to-service name resolution.
 * Note however, that the last service context provided through a connection is erased at that
 * time.
 */
public interface ILogin
{
  /**
   * The ASAD command name for this command
   */
  public final static String CMD_STRING = "login";

  // interface methods

  /**
   * Performs a login function.
   * It is assumed that the implementation will have concept of an anonymous
   * as well as an authenticated login. This function is (extendedly) required
   * in order for any other commands to be called.
   *
   * @param   loginctx         the login context object
   * @param server_policy the server policy
   * @return do we have more
   */
  public abstract boolean login(ILoginCtx loginctx, IServerPolicy server_policy);


  /**
   * Gets all the match within the specified repository
   *
   * @param   initialTFNContext   the context object
   * @param tframework the tframework that this context rep exists in
   * @param strategy  the type of strategy to retrieve
   * @param strategyArgs the arguments
   * @return  the matches found
   */
  public LoginResult getAllMatches(DirContext initialTFNContext,
                                  String tframework,
                                  String strategy,
                                  String strategyArgs);


  /**
   * Enumerates all RegisteredProfiles as a vector based on most Recent
   *
   * @param   initialTFNContext the context object
   * @return  a Vector of EnsNames to Most Recent Profiles
   */
  public Vector getRegisteredProfileNames(DirContext initialTFNContext);

  /**
   * Enumeration of the matched GlobalShared Persistent Profiles
   *
   * @param   initialTFNContext the context object
   * @return  an Enumeration of EnsNames
   */
  public Enumeration getSharedPersistentNames(DirContext initialTFNContext);
}
