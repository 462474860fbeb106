package com.jalnotor.tta.server.login.ens;

import com.jalnotor.tta.common.connection.IConnectionInformation;

import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * A 'password equivalent' authority discovers security information from an ENS
 * entry and formats it appropriately for some secondary, password-based authority.
 */
public interface IPasswordEquivalentAuthority {
  /**
   * Get the name of the Principal for password verification.
   * @param userContext DirContext that can be used to obtain additional information for the
   *                    calculated password
   * @param dn Distinguished name of the Profile object containing other possible password
   *           information
   * @param primaryKey The presented search key of the matching profile, for instance, the
   *                   matching common name
   * @param attribs Relevant attributes from the Profile object
   * @param info Additional information related to the calculated password
   * @return A String suitable for a call to an appropriately-typed authority
   */

  String getPrincipal(DirContext userContext, String dn, String primaryKey, Attributes attribs, IConnectionInformation info);

  /**
   * Get an array of String attribute identifiers required by the {@link #getPrincipal} method
   */
  String[] getRequiredAttributes();
}
