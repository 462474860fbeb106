package com.jalnotor.cid.security.jceprovider.test;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

import javax.crypto.spec.SecretKeySpec;

public class Test2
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
    String alias = "I made this up";

    SecretKeySpec skspec = new SecretKeySpec(my_key.getBytes(), "foo");
    
    try
    {
      KeyStore ks = KeyStore.getInstance("fks", p);

      try {
        // The input stream is closed once loading ends; a missing file ends up in the
        // FileNotFoundException handler.
        try (FileInputStream in = new FileInputStream(av[0])) {
          ks.load(in, null);
        }

        // Reached only after a successful load, so a missing or unreadable file skips both adding
        // and listing.
        ks.setKeyEntry(alias, my_key.getBytes(), null);

        System.out.println("Loaded keys from : " + av[0]);

        System.out.println("Keys are: ");
        
        // Raw Enumeration; each element is an alias String, printed through its toString.
        for (Enumeration e = ks.aliases(); e.hasMoreElements(); )
        {
          System.out.println("Got Key: " + e.nextElement());
        }

      } catch (FileNotFoundException ex) {
        System.out.println("Could not open file");
      } catch (IOException ex) {
        System.out.println("Caught io exception: " + ex.toString());
      } catch (GeneralSecurityException ex) {
        System.out.println("Caught : " + ex);
      }

    } catch (KeyStoreException ex) {
      System.out.println("Ex: " + ex);
    }
  }

  static void
  usage()
  {
    System.err.println("Test2 <keyfile>");
    System.err.println(" - Read a key from <keyfile>");
    System.err.flush();
  }

}
