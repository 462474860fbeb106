package com.jalnotor.tta.server.glue;

import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;

/**
 * This interface defines those methods of a 'search' context, used at the application side
 */
public interface ISearchCtx extends IObjectsCtx
{
  // the Raw (unparsed) search types
  public final static int XFN_SPEC = 1;
  /**
   * The value returned by getSearchSyntax is meant to be XFN_SPEC (1) or RFC2254_SPEC (2). It
   * tells how getSearchSpec should be parsed.
   */
  public final static int RFC2254_SPEC = 2;

  /**
   * Gets the ASAD Depth Level.
   *
   * @return the level
   */
  public int getDepth();

  /**
   * Indicates the direction of the search
   *
   * @return the direction: true for downwards
   */
  public boolean isDownwards();

  /**
   * Gets the indicator for the search specification type.
   * APP TYPE option is: XFN_SPEC or RFC2254_SPEC
   *
   * @return  the syntax indicator
   */
  public int getSearchSyntax();

  /**
   * Gets the string based search specification for the command.
   * This method will never return a null value.
   * No other exceptions should have been generated as a result of this call.
   *
   * @return the search Spec unfiltered
   */
  public String getSearchSpec();

  /**
   * Gets an Object list of substitution values if any was provided
   *
   * @return array of Object substitution params
   */
  public Object[] getSearchArgs();


  /**
   * Gets the suspended NamingEnumeration record triggered  from an
   * enumeration exception. For iterating.
   *
   * @return NamingEnumeration
   */
  public NamingEnumeration getSuspendedNamingEnumeration();

  /**
   * Sets the suspended NamingEnumeration record triggered  from an
   * enumeration exception. For iterating.
   *
   * @param dirNameEnumerator the suspended enumeration
   */
  public void setSuspendedNamingEnumeration(NamingEnumeration dirNameEnumerator);

  /**
   * Gets the number of desired results for the command.
   *
   * @return the number desired, or -1 if all
   */
  public int getNumberDesired();


  /**
   * Gets the time out on search.
   *
   * @return the number desired in milliseconds, or -1 if unset
   */
  public int getTimeLimit();

  /**
   * Gets the size limits on returned obs
   *
   * @return the number return, or -1 if unset
   */
  public int getCountLimit();

  /**
   * Gets the Object return flag on returned XFN name list
   *
   * @return true if value has been set, false if not
   */
  public boolean getReturningObjFlag();

  /**
   * Gets the Deref Flag for links
   *
   * @return true if value has been set, false if not
   */
  public boolean getDerefLinkFlag();


  /**
   * retrieves the context needed to perform the search
   *
   * @return root DirContext
   */
  public DirContext getRootContext();


  /**
   * Sets the rootContext that a search will be performed on
   */
  public void setRootContext(DirContext rootContext);
}
