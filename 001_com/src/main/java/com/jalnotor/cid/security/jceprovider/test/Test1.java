/*
 * Command-line program that looks up the provider registered as "Lorranix" and prints its name,
 * version and info. It then creates an "fks" keystore through that provider and saves it to the
 * file named by the first argument. Checked exceptions end the run with a printed message rather
 * than a stack trace.
 */
package com.jalnotor.cid.security.jceprovider.test;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;

/**
 * Command-line check for the "Lorranix" provider's "fks" keystore type: builds an empty store,
 * adds two raw-byte key entries and writes them to the file named by the first argument.
 */
public class Test1
{

  public static void
  main(String[] av)
  {
    // Without a file argument only the usage text is printed.
    if (av.length < 1) { usage(); return; }

    Provider p = Security.getProvider("Lorranix");

    System.out.println("My provider name is " + p.getName());
    System.out.println("My provider version is " + p.getVersion());
    System.out.println("My provider info is " + p.getInfo());

    String my_key = "My made up key";
    String alias1 = "key1";

    String my_key2 = "blahkeyblahetc";
    String alias2 = "key2";

    try
    {
      KeyStore ks = KeyStore.getInstance("fks", p);

      FileOutputStream fos = null;
      try {
        // Loading with a null stream initialises an empty store, and a KeyStore must be loaded
        // before any entry can be set.
        ks.load(null, null);
        // Stores the raw string bytes with no certificate chain; how they are interpreted is up to
        // the provider.
        ks.setKeyEntry(alias1, my_key.getBytes(), null);
        ks.setKeyEntry(alias2, my_key2.getBytes(), null);

        fos = new FileOutputStream(av[0]);

        System.out.println("Saving keys in " + av[0]);
        
        // Stored with a null password; what that means for the written file is decided by the
        // provider.
        ks.store(fos, null);

      } catch (FileNotFoundException ex) {
        System.out.println("Could not open file");
      } catch (IOException ex) {
        System.out.println("Caught io exception: " + ex.toString());
      } catch (GeneralSecurityException ex) {
        System.out.println("Caught : " + ex);
      } finally {
        // fos stays null when opening the file failed, so there is nothing to close then; an
        // exception from close is ignored.
        if (fos != null) {
          try {
            fos.close();
          } catch (IOException ex) { }
        }
      }

    } catch (KeyStoreException ex) {
      System.out.println("Ex: " + ex);
    }
  }

  static void
  usage()
  {
    System.err.println("Test1 <keyfile>");
    System.err.println(" - Writes a key to <keyfile>");
    System.err.flush();
  }

}
