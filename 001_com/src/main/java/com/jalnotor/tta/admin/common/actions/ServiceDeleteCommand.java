/*
 * Deletes one or more service configuration entries and then removes their names from the ordered
 * service list. The names come from the "name" attribute and are separated by whitespace. The
 * array primary is contacted first, and every name is looked up before any unbind, so an unknown
 * name aborts the command with nothing deleted.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.authentication.AuthJNDIOp;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.common.config.BasicServerPolicy;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;

public class ServiceDeleteCommand extends ServiceBaseCommand {

  public void execute() throws Exception {

    makeAttributes();

    // Throws if the primary's service context cannot be looked up, before anything is changed.
    contactPrimary();

    Attribute name = attributes.get(NAME);
    if (name == null) {
      throw new InvalidAttributesException("Missing name");
    }

    // Leading and trailing blanks are trimmed and runs of whitespace split names: " a  b " gives
    // ["a","b"].
    String[] serviceNames = name.get().toString().trim().split("\\s+");

    final String[] dns = new String[serviceNames.length];
    int i = 0;
    for (String serviceName : serviceNames) {
      // Each entry name has the form ".../_service/sco/tta/config/services/a.properties".
      StringBuilder tmpDN = new StringBuilder(".../_service/sco/tta/config/");
      tmpDN.append(SERVICES_DIR);
      tmpDN.append(serviceName);
      tmpDN.append(PROPERTIES_SUFFIX);

      final String dn = tmpDN.toString();
      // The lookup throws for an unknown name before any entry is unbound.
      ctx.lookup(dn);  // Throw exception if entry does not exist
      dns[i++] = dn;
    }

    for (String dn : dns) {
      ctx.unbind(dn); // Unbind existing entry
    }

    // Position -1 removes every deleted name from the ordered list.
    updateServiceObjectOrderedList(ctx, serviceNames, -1);

  }

  protected void contactPrimary() throws Exception {
    String master = getArrayMaster();
    final String lookupName = ".../_dns/" + master + "/_service/sco/tta";

    // When isJServer is false, the lookup runs as an authenticated operation on a root context for
    // the master; otherwise it runs on the server policy's initial context. Either way its result
    // is unused, and only a thrown error matters.
    if (!CCContextProvider.isJServer()) {
      final DirContext rootCtx = getRootContext(master, false);
      CCToolkit.runAuthenticatedJNDIOp(new AuthJNDIOp() {
        public DirContext getContext() { return rootCtx; }

        public void execute() throws NamingException {
          result = rootCtx.lookup(lookupName);
        }
      });
    } else {
      BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext().lookup(lookupName);
    }
    return;
  }

}
