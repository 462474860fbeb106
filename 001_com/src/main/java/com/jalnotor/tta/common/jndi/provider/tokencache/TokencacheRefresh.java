/*
 * Rotates the key that protects the token cache records under var/password/tokencache. createKey
 * seeds a token key of the same length as the server crypt key. refresh makes a random key the
 * length of the current token key, re-encrypts every record file with it and stores it in the
 * directory configuration. setKeys must run before convert, because encrypt and decrypt read the
 * two environments it fills. convert builds the new files in a sibling .NEW directory and swaps it
 * in through .OLD.
 */
package com.jalnotor.tta.common.jndi.provider.tokencache;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.genutils.Code;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class TokencacheRefresh {

   /**
    * Filled only by setKeys and read on each encrypt and decrypt call, so records are decrypted
    * under the old key and encrypted under the new one.
    */
   private Hashtable encryptenv;
   private Hashtable decryptenv;

   /**
    * The return value of setTokenCryptKey is ignored here, so a failed store is only logged.
    */
   public void createKey() {
      try {
         IServerPolicy policy = ServerPolicy.getServerPolicy();
         String initkey = policy.getCryptKey();
         String newkey = generateKey(initkey);
         setTokenCryptKey(newkey, policy);
      }
      catch ( ConfigException e) {
         TokencacheLogPolicy.POLICY.keyCreationFailed(e);
      }
   }

   public void refresh() {

      IServerPolicy policy = ServerPolicy.getServerPolicy();
      TokencacheLogPolicy.POLICY.tokencacheKeyChanged();
      try {
         String prevkey = policy.getTokenCryptKey();
         String newkey = generateKey(prevkey);
         // Equal keys leave nothing to re-encrypt, so the files are left alone and only the store
         // below runs.
         if ( !(prevkey.equals(newkey))) {
            String installdir = policy.getBootstrapValues().getInstallDir();
            setKeys(installdir, prevkey, newkey);
            convert(installdir + "/var/password/tokencache");
         }
         // If the new key cannot be stored, the converted records go back to the stored key.
         if ( !setTokenCryptKey(newkey, policy) && !(prevkey.equals(newkey)) ) {
            String installdir = policy.getBootstrapValues().getInstallDir();
            setKeys(installdir, newkey, prevkey);
            convert(installdir + "/var/password/tokencache");
         }
      }
      catch ( ConfigException e ) {
         TokencacheLogPolicy.POLICY.keyCreationFailed(e);
      }
   }

   /**
    * Code.decode must yield at least two parts per key; parts 0 and 1 become the two configkey
    * entries, and both environments point at the same password directory.
    */
   private void setKeys( String installdir, String prevkey, String newkey ) {
      decryptenv = new Hashtable();
      decryptenv.put("lorranix.config.passcache.cryptkey",prevkey);
      String[] keys = Code.decode(prevkey);
      decryptenv.put("java.naming.tokencache.configkey1",keys[0]);
      decryptenv.put("java.naming.tokencache.configkey2",keys[1]);
      decryptenv.put("java.naming.file.provider.url", "file://" + installdir + "/var/password/");

      encryptenv = new Hashtable();
      encryptenv.put("lorranix.config.passcache.cryptkey",newkey);
      keys = Code.decode(newkey);
      encryptenv.put("java.naming.tokencache.configkey1",keys[0]);
      encryptenv.put("java.naming.tokencache.configkey2",keys[1]);
      encryptenv.put("java.naming.file.provider.url", "file://" + installdir + "/var/password/");
   }

   /**
    * Failures while replacing the attribute are logged and not rethrown; the result tells a caller
    * such as refresh() whether the new key was saved.
    */
   private boolean setTokenCryptKey( String key, IServerPolicy policy ) throws ConfigException {
      DirContext ldapctx = null;
      try {
         // The outer catch covers failure to resolve the service root; the inner ones cover lookup
         // and modification, with the AttributeModificationException subclass caught before
         // NamingException as Java requires.
         Name tarobject = policy.getTFNLocalServiceRoot("config");
        try {
            Hashtable ldapenv = policy.getServerConfig().getTFNProperties();
            ldapctx = (DirContext) new InitialDirContext(ldapenv).lookup(tarobject);
           ldapctx.modifyAttributes( "tokencachekey.properties",
                                     DirContext.REPLACE_ATTRIBUTE,
                                     new BasicAttributes("lorranix-config-tokencache-cryptkey",key));
           return true;
         }
         catch (AttributeModificationException e) {
            TokencacheLogPolicy.POLICY.attrModifyFailed(e);
         }
         catch ( NamingException e ) {
            TokencacheLogPolicy.POLICY.keyCreationFailed(e);
         }
      }
      catch ( NamingException e ) {
         TokencacheLogPolicy.POLICY.keyCreationFailed(e);
      }
      return false;
   }


   /**
    * Each file is a sequence of records, each a 4-byte length read with byteGetintel32 followed by
    * that many bytes of TokencacheValues; every file is copied under the same name into the .NEW
    * directory with its token re-encrypted.
    */
   private void convert(String tokencache) {

         boolean fail = false;
         String tokencachenew = tokencache + ".NEW";
     String tokencacheold = tokencache + ".OLD";

     File tcdir = new File( tokencache );
         File tcndir = new File( tokencachenew );
     File tcodir = new File( tokencacheold );

     // A .NEW left from an earlier run is removed so its stale files are not swapped in.
     if ( tcndir.exists() ) {
        purgeDir( tokencachenew, tcndir );
         }

         tcndir.mkdir();

     String[] files = tcdir.list();
     // A missing or unreadable directory gives null, treated as no files.
     if ( files == null ) {
        files = new String[0];
     }
         try {

            for ( int i=0; i<files.length; i++ ) {

               String ifile = tokencache+"/"+files[i];
               String ofile = tokencachenew+"/"+files[i];
               File fi = new File( ifile );
               File fo = new File( ofile );
               InputStream in = new BufferedInputStream(new FileInputStream(fi));
               try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(fo));
               try {

               boolean eof = false;
               int len;
               int exlen;
               byte[] readbytes;
               byte[] lenbytes = new byte[4];
               while ( !eof ) {
                  len = in.read(lenbytes);
                  // A short read of the length prefix ends the file, so a truncated trailing
                  // record is not copied.
                  if ( len != lenbytes.length ) break;
                  // For example a prefix decoding to 40 means the next 40 bytes form one record.
                  len = (new TvPacket(lenbytes)).byteGetintel32();
                  readbytes = new byte[len];
                  exlen = in.read(readbytes);
                  if ( exlen != readbytes.length ) break;
                  TokencacheValues tv = new TokencacheValues(new TvPacket(readbytes));

                  byte[] deciphb = decrypt(tv.username().getData(),tv.token().getData());
                  // The token is decrypted with the old key, passed through a UTF-8 string and
                  // encrypted for the same username with the new key.
                  String decip = fromUTF8(decrypt(tv.username().getData(),tv.token().getData()));
                  byte[] bytes = toUTF8(decip);
                  bytes = encrypt(tv.username().getData(),toUTF8(decip));
                  tv.token(new TvPacket(bytes));
                  // Setting the token clears the cached size, so the stored length and the
                  // repacked getData below reflect the new token size.
                  tv.token_length(tv.token().howBig());

                  readbytes = tv.getData();
                  TvPacket lentv = new TvPacket();
                  lentv.alloc(4);
                  // The new prefix uses the repacked size, which can differ from the length that
                  // was read.
                  lentv.byteSetintel32(readbytes.length);
                  out.write(lentv.getData());
                  out.write(readbytes);
               }

               }
               finally {
                  out.close();
               }
               }
               finally {
                  in.close();
               }
            }

            // The live directory moves to .OLD and .NEW takes its name; .OLD is purged in the
            // finally block.
            purgeDir( tokencacheold, tcodir );
            tcdir.renameTo(tcodir);
            tcndir.renameTo(tcdir);
         }
         catch (IOException e) {
            fail=true;
         }
         finally {
            if (fail) {
               // On any read, write or crypto failure the live directory is emptied, so cached
               // tokens are dropped rather than left partly converted.
               emptyDir( tokencache, tcdir );
            }
            purgeDir( tokencachenew, tcndir );
            purgeDir( tokencacheold, tcodir );
            // the directory is handed to the shell as $1, not as part of the script
            String[] permcmds = new String[5];
            permcmds[0] = "/bin/sh";
            permcmds[1] = "-c";
            permcmds[2] = "cd \"$1\";chmod 711 .;find . -type f -print|xargs chmod 600";
            permcmds[3] = "sh";
            permcmds[4] = tokencache;
            try {
               Runtime.getRuntime().exec(permcmds);
            }
            catch (IOException e) {}
         }

   }


   /**
    * Appends hex strings of random ints, up to 8 characters each, until the previous key's length
    * is reached, then truncates; for a 20-character key three ints give up to 24 characters, cut
    * to 20. An empty key gives an empty result.
    */
   private String generateKey(String prevkey) {
         int numBytes = 0;
         SecureRandom ranGen = new SecureRandom();
         StringBuilder sb = new StringBuilder(numBytes);
         int keylen = prevkey.length();
         while (sb.length() < keylen) {
            sb.append(Integer.toHexString(ranGen.nextInt()));
         }
         sb.setLength(keylen);
         return sb.toString();
   }

   /**
    * Deletes only direct children; a null listing or any other exception is swallowed.
    */
   private void emptyDir( String dirname, File dir ) {
      try {
         String[] files = dir.list();
         for ( int i=0; i<files.length; i++ ) {
            String file = dirname+"/"+files[i];
            File victim = new File(file);
            victim.delete();
         }
      }
      catch (Exception e) {}
   }

   /**
    * The directory itself is deleted only once emptied, so non-empty subdirectories keep it in
    * place.
    */
   private void purgeDir( String dirname, File dir ) {
      try {
         emptyDir(dirname,dir);
         dir.delete();
      }
      catch (Exception e) {}
   }

   /**
    * Any crypto failure becomes an IOException, which makes convert stop and empty the cache.
    */
   private byte[] encrypt(byte[] user, byte[] pwd) throws IOException {
      try {
         return new TokencacheCrypto(encryptenv, null).generateUsernamePwdHash(user, pwd);
      }
      catch (Exception e) {
         throw new IOException();
      }
   }

   private byte[] decrypt(byte[] user, byte[] pwd) throws IOException {
      try {
         return new TokencacheCrypto(decryptenv, null).extractUsernamePwd(user, pwd);
      }
      catch (Exception e) {
         throw new IOException();
      }
   }

   /**
    * Falls back to the platform default charset if UTF8 is unsupported.
    */
   private byte[] toUTF8( String str ) {
      try {
         return str.getBytes("UTF8");
      }
      catch (UnsupportedEncodingException e) {
         return str.getBytes();
      }
   }

   private String fromUTF8( byte[] bytes ) {
      try {
         return new String(bytes,"UTF8");
      }
      catch (UnsupportedEncodingException e) {
         return new String(bytes);
      }
   }

}
