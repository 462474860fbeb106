/*
 * Deletes stored entries for one user from the naming directory: the whole device subtree, one
 * device, or one device's driver. main reads --user, --device and --driver, resolves the "prefs"
 * service root and looks up the user under it. A subtree search below the chosen base lists the
 * entry names. They are reordered longest first and unbound one by one. Unbind failures are
 * reported and the last one is rethrown after every entry has been tried.
 */
package com.jalnotor.tta.admin.tools;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BootstrapValues;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

public class PruneRDPData
{

  public static final String prefDeviceName = "Devices/16";

  /**
   * Exit status main uses when the user or the search base is not found.
   */
  public static final int EXIT_NAMENOTFOUND = 2;

  public static void main(String args[])
    throws Exception
  {
    String username_string = null;
    String driver_string = null;
    String device_string = null;
    for (int i = 0; i < args.length; i++)
    {
      if (args[i].equals("--user"))
      {
        if (username_string != null)
        {
          throw new IllegalArgumentException("Can only specify one user");
        } else
        {
          // The flag's value is the next argument, consumed by pre-incrementing i, so the loop
          // skips it.
          username_string = args[++i];
          continue;
        }
      }
      if (args[i].equals("--device"))
      {
        if (device_string != null)
        {
          throw new IllegalArgumentException("Can only specify one device");
        } else
        {
          device_string = args[++i];
          continue;
        }
      }
      if (args[i].equals("--driver"))
      {
        if (driver_string != null)
        {
          throw new IllegalArgumentException("Can only specify one driver");
        } else
        {
          driver_string = args[++i];
          continue;
        }
      }
      // Arguments with '=' after the first character are skipped here, since
      // BootstrapValues.instance later receives the whole args array.
      if (args[i].indexOf('=') > 0)
      {
        continue; // a bootstrap value (INSTALLDIR=..., PEERHOST=...), read below
      }
      if (args[i].equals("--help"))
      {
        System.out.println("Usage: --user <tfn username> " + "[--device <device name> [ --driver <driver name>]]\n" + "\n" + "Deletes printer information for the given user (either for that device" + " only\n" + "or for all devices).\n");
        System.exit(0);
        continue;
      } else
      {
        throw new IllegalArgumentException("Unknown argument " + args[i]);
      }
    }

    if (username_string == null)
    {
      throw new IllegalArgumentException("No username supplied");
    }
    // Installs the bootstrap values as a system property before the context is resolved on the
    // next line.
    System.getProperties().put("java.naming.config.substitutor", BootstrapValues.instance(args));
    DirContext ctx = CCContextProvider.resolveToContextInTFN(CCContextProvider.getBasicServerPolicy().getTFNGlobalServiceRoot("prefs").toString());
    Name username_name = new CompositeName();
    username_name.add(username_string);
    Vector remove_items = null;
    // The base grows with each option, e.g. --device lp1 --driver ps gives Devices/16/lp1/ps; a
    // driver given without a device is ignored.
    Name search_name = new CompositeName("Devices/16");
    if (device_string != null)
    {
      search_name.add(device_string);
      if (driver_string != null)
        search_name.add(driver_string);
    }
    try
    {
      // From here ctx is the user's context, so search and unbind names are relative to it.
      ctx = (DirContext)ctx.lookup(username_name);
      SearchControls search_ctrls = new SearchControls();
      search_ctrls.setReturningAttributes(new String[0]);
      // Subtree scope returns the base itself, with an empty relative name, plus every descendant.
      search_ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      NamingEnumeration items = ctx.search(search_name, "(objectclass=*)", search_ctrls);
      remove_items = new Vector();
      while (items.hasMore()) 
        remove_items.addElement(((NameClassPair)items.next()).getName());
    }
    catch (NameNotFoundException nnfe)
    {
      System.out.println("Name not found - " + username_name + "/" + search_name.toString());
      System.exit(2);
    }
    
    // Sort by name length, longest first, so entries are unbound before their parents
    for (int i = 0; i < remove_items.size() - 1; i++)
    {
      String s1 = (String)remove_items.elementAt(i);
      String s2 = (String)remove_items.elementAt(i + 1);
      // Swaps an adjacent pair and restarts, since i = -1 becomes 0 after the increment. E.g.
      // ["lp1", "lp1/ps"] becomes ["lp1/ps", "lp1"], so children go before parents and the
      // empty-named base comes last.
      if (s1.length() < s2.length())
      {
        remove_items.setElementAt(s2, i);
        remove_items.setElementAt(s1, i + 1);
        i = -1;
      }
    }

    // Keeps only the most recent failure; the loop continues so every entry is attempted.
    NamingException failure = null;
    for (Enumeration items = remove_items.elements(); items.hasMoreElements(); )
      try
      {
        // search results are named relative to the search base
        String item = (String)items.nextElement();
        // Cloning keeps search_name unchanged, because Name.addAll modifies the name it is called
        // on. Base Devices/16/lp1 plus item ps gives Devices/16/lp1/ps.
        ctx.unbind(((Name)search_name.clone()).addAll(new CompositeName(item)));
      }
      catch (NamingException ne)
      {
        System.err.println("Could not remove - " + ne);
        failure = ne;
      }
    if (failure != null)
      throw failure;

  }
}
