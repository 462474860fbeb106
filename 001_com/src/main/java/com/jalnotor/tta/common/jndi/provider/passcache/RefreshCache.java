/*
 * Re-encrypts every per-user file of a password cache directory from one key to another. The
 * constructor builds two environment tables on the same var/password directory, one carrying the
 * reading key and one the writing key. convert reads each file's entries and hands each entry to a
 * PasscacheUpdate task on one worker thread, bounded by the policy timeout. Converted entries are
 * written to a sibling ".NEW" directory, which is then swapped into place through a timestamped
 * temp directory. Permissions on the resulting tree are reset whether or not the swap happened.
 */
package com.jalnotor.tta.common.jndi.provider.passcache;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.tta.common.genutils.Code;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileVisitOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RefreshCache {
	
	private Hashtable encryptenv;
	private Hashtable decryptenv = new Hashtable();

	private static final String asciiChars = (new StringBuilder())
	.append("\t !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`")
	.append("abcdefghijklmnopqrstuvwxyz{|}~").toString();

	/**
     * Create a new instance of this RefreshCache.
     * @param basePath       base directory holding var/password/
     * @param decryptKey     encoded key used to read the existing entries
     * @param encryptKey     encoded key used to write the converted entries
     * @param upgradeVersion optional upgrade version passed to the decryptor,
     *                       may be null
     */
	
    public RefreshCache(String basePath,
    				String decryptKey,String encryptKey, String upgradeVersion) {
    	decryptenv.put("java.naming.file.provider.url", "file://"+basePath+"/var/password/");
		decryptenv.put("lorranix.config.passcache.cryptkey", decryptKey);
		// The decoded array must hold at least two elements, since indexes 0 and 1 are read
		// without a check; a shorter array throws ArrayIndexOutOfBoundsException from the
		// constructor.
		String [] k = Code.decode(decryptKey);
		decryptenv.put("java.naming.passcache.configkey1", k[0]);
		decryptenv.put("java.naming.passcache.configkey2", k[1]);
		// UpgradeVersion goes only into the decrypting environment, so it can affect reading old
		// entries but not writing new ones.
		if(upgradeVersion != null)
			decryptenv.put("UpgradeVersion",upgradeVersion);
		encryptenv = new Hashtable();
		encryptenv.put("java.naming.file.provider.url", "file://"+basePath+"/var/password/");
		encryptenv.put("lorranix.config.passcache.cryptkey", encryptKey);
		k = Code.decode(encryptKey);
		encryptenv.put("java.naming.passcache.configkey1", k[0]);
		encryptenv.put("java.naming.passcache.configkey2", k[1]);
	}
    
	/**
	 * Returns true only when no checked failure was caught and both renames succeeded.
	 * RuntimeException and Error are rethrown after the finally block has run. For filePath
	 * "/a/cache", output is built in "/a/cache.NEW".
	 */
	public boolean convert(String filePath){
		boolean error=false;
		String newPath=filePath+".NEW";
		File updatedPasscacheDir,oldDir;
		oldDir = new File(filePath);
		updatedPasscacheDir = new File(newPath);
		// A leftover .NEW directory is purged first so its files cannot mix with this run's
		// output.
		if(updatedPasscacheDir.exists()){
			purgeDir(newPath,updatedPasscacheDir);
		}
		updatedPasscacheDir.mkdir();
		// list() returns null if filePath is not a readable directory, which makes userDirs.length
		// throw a NullPointerException that is passed on after the originals are kept.
		String[] userDirs = oldDir.list();
		ExecutorService executorService = null;
		try{
			// The logged count is every directory entry, including files later skipped as invalid.
			PasscacheLogPolicy.POLICY.logPasscacheConvert(userDirs.length);
			long start = System.currentTimeMillis();
			String userFilePath, newUserFilePath;
			File userFile;
			OutputStream userOutFile =null;
			List<PasscacheValues> paArray = null;
			PasscacheValues pa;
			byte[] entry;
			PasscacheCrypto passcacheEncryptor = new PasscacheCrypto(encryptenv,null);
			PasscacheCrypto passcacheDecryptor = new PasscacheCrypto(decryptenv,null);
			// A single thread converts entries one at a time; the Future lets future.get bound
			// each entry by the policy timeout.
			executorService =  Executors.newSingleThreadExecutor();
			Future<PasscacheValues> future = null;
			TvPacket packet;

			for(int i=0; i<userDirs.length;i++){
				printDisplay(i+1,userDirs.length);
				userFilePath = filePath+"/"+userDirs[i];
				paArray = PasscacheFileModel.loadValues(new File(userFilePath));
				// A file yielding no values gets no counterpart in .NEW, so it is absent from the
				// directory that replaces the original.
				if(paArray.isEmpty()){
					PasscacheLogPolicy.POLICY.logPasscacheInvalidFile(userFilePath);
					continue;
				}
				newUserFilePath = newPath+"/"+userDirs[i];
				userFile = new File(newUserFilePath);
				userOutFile = new BufferedOutputStream(new FileOutputStream(userFile));
				try{
					for(Iterator<PasscacheValues> iterator = paArray.iterator();iterator.hasNext();){

						pa = iterator.next();
						// An ExecutionException only drops this entry from the output file. A
						// timeout or interrupt escapes to the outer catch and fails the whole
						// conversion, so the original directory is kept.
						future = executorService.submit( new PasscacheUpdate(pa, passcacheEncryptor, passcacheDecryptor));
						try{
							pa = future.get(ServerPolicy.getServerPolicy().getPasscacheUpgradeTimeout(),TimeUnit.MILLISECONDS);
						}catch(ExecutionException e){
							PasscacheLogPolicy.POLICY.logPasscacheInvalidFile(userFilePath);
							continue;
						}

						// Each record is a 4-byte length packet followed by the entry bytes. For
						// example, a 52-byte entry occupies 56 bytes.
						packet = new TvPacket();
						packet.alloc(4);
						entry = pa.getData();
						packet.byteSetintel32(entry.length);
						userOutFile.write(packet.getData());
						userOutFile.write(entry);
						PasscacheLogPolicy.POLICY.logPasscacheConvertSuccess(userFilePath, pa.resource().toString());
					}
				}finally{
					// Closing in finally releases the handle even when a timeout aborts the file
					// midway.
					userOutFile.close();
				}
			} 
			long totalTime = System.currentTimeMillis() - start;
			PasscacheLogPolicy.POLICY.logPasscacheUpdatedEntries(userDirs.length, totalTime);
		}catch(IOException ex){
			PasscacheLogPolicy.POLICY.logPasscacheUpgradeException(ex,filePath);
			error = true;
		}catch(InterruptedException | TimeoutException ex){
			PasscacheLogPolicy.POLICY.logPasscacheUpgradeTimeoutException(ex, filePath);
			error = true;
		}catch(ProviderException|NoSuchAlgorithmException|NoSuchProviderException|KeyException ex){
			PasscacheLogPolicy.POLICY.logPasscacheUpgradeException(ex, filePath);
			error = true;
		}catch(RuntimeException | Error ex){
			error = true;
			throw ex;
		}finally{
			if(executorService != null){
				// shutdownNow interrupts a task still running after a timeout, so the worker
				// thread does not outlive the call.
				executorService.shutdownNow();
			}
			if(!error){
				// The swap renames original to TMP_<millis>, then .NEW to original. If the second
				// rename fails, the temp directory is renamed back.
				String tmpPath = filePath+".TMP_"+System.currentTimeMillis();
				File tmpDir = new File(tmpPath);
				if (tmpDir.exists())
				{
					purgeDir(tmpPath,tmpDir);//clean up of directory if it exists for some reason
				}
				boolean renamed = oldDir.renameTo(tmpDir);
				if(renamed){
					renamed = updatedPasscacheDir.renameTo(oldDir);
					if(renamed){
						//on a successful rename clean up by deleting the temp dir
						purgeDir(tmpPath,tmpDir);
					}else{
						tmpDir.renameTo(oldDir);
					}
				}
				//error is set when either rename failed
				error = !renamed;
			}
			// After a successful swap nothing remains at newPath, so this removes only the partial
			// output left by a failed run.
			purgeDir(newPath,updatedPasscacheDir);
			
			try{
				// The whole tree gets rwx--x--x on directories and rw------- on regular files.
				// Symbolic links match neither NOFOLLOW_LINKS test and are left alone. A failure
				// on one path is logged and the walk continues.
				Set<PosixFilePermission> execReadWritePermission=PosixFilePermissions.fromString("rwx--x--x");
				Set<PosixFilePermission> readWritePermission=PosixFilePermissions.fromString("rw-------");
				FileVisitOption[] foo = new FileVisitOption[0];
				try(java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(java.nio.file.Paths.get(filePath), foo)){
				walk.forEach(file->{
					try{
						if(java.nio.file.Files.isDirectory(file,java.nio.file.LinkOption.NOFOLLOW_LINKS)){
							java.nio.file.Files.setPosixFilePermissions(file,execReadWritePermission); 
						}else if(java.nio.file.Files.isRegularFile(file,java.nio.file.LinkOption.NOFOLLOW_LINKS)){
							java.nio.file.Files.setPosixFilePermissions(file,readWritePermission); 
						} 
					}catch(IOException e){
						PasscacheLogPolicy.POLICY.logPasscacheException(e);
					}
				});
				}
			}catch(IOException | IllegalArgumentException e){
				PasscacheLogPolicy.POLICY.logPasscacheException(e);
			}
		}
		return !error;
	}
	
	/**
	 * Deletes only direct children. File.delete returns false for a non-empty subdirectory, and
	 * the result is not checked.
	 */
	private void emptyDir(String path,File dir){
		try{
			String filePath;
			if(dir.exists() && dir.isDirectory()){
				String[] files = dir.list();
				for(int i =0;i<files.length;i++){
					filePath = path+"/"+files[i];
					File file = new File(filePath);
					file.delete();
				}
			}
		}catch(Exception ex){
			PasscacheLogPolicy.POLICY.logPasscacheException(ex);
		}
	}
	
	/**
	 * Exceptions are logged rather than thrown, so callers in convert's finally block continue
	 * even if deletion fails.
	 */
	private void purgeDir(String path, File dir){
		try{
			emptyDir(path,dir);
			if(dir.exists())
			dir.delete();
		}catch(Exception ex){
			PasscacheLogPolicy.POLICY.logPasscacheException(ex);
		}
	}
	
	/**
	 * If UTF8 is unsupported, this falls back to the platform default charset and logs the
	 * exception.
	 */
	protected static byte[] toUTF8(String s) {
		try{
			return s.getBytes("UTF8");
		}catch(UnsupportedEncodingException ex){
			PasscacheLogPolicy.POLICY.logPasscacheException(ex);
			return s.getBytes();
		}
	}

	/**
	 * Mirrors toUTF8's fallback to the platform charset but without logging.
	 */
	protected static String fromUTF8(byte data[]) {
		try{
			return new String(data,"UTF8");
		}catch(UnsupportedEncodingException ex){
			return new String(data);
		}
	}

	private void printDisplay(int i,int count){
		// Prints only the first, last and every 1000th position. For count 2500 it prints 1, 1000,
		// 2000 and 2500.
		if(	( i == 1)|| (i == count)|| (i%1000 == 0)){
			System.out.println(String.format("Updating Password Cache Entry %s of %s", i, count));
		}
	}
	
	/**
	 * Converts one entry in place. User and password are decrypted with the old key using the
	 * resource bytes as key material, then re-encrypted with the new key, and the length fields
	 * are updated to match.
	 */
	class PasscacheUpdate implements Callable<PasscacheValues>{

		PasscacheValues passcacheEntry;
		PasscacheCrypto passcacheEncryptor,passcacheDecryptor;
		int saltLength;
		/**
		 * One-element arrays passed to extractResourcePwd as output parameters, one for the user
		 * field and one for the password field.
		 */
		int[] uAlgo = new int[1];
		int[] pAlgo = new int[1];

		PasscacheUpdate(PasscacheValues passcacheEntry, PasscacheCrypto passcacheEncryptor, PasscacheCrypto passcacheDecryptor){
			this.passcacheEncryptor = passcacheEncryptor;
			this.passcacheEntry = passcacheEntry;
			this.passcacheDecryptor=passcacheDecryptor;
			// The salt length is read from server policy once per entry when the task is built.
			this.saltLength = ServerPolicy.getServerPolicy().getPasscacheSaltLength();
		}

		@Override
		public PasscacheValues call() throws Exception{
			String randomSalt, decryptedUser, decryptedPassword, password;

			boolean missingSalt = false;
			randomSalt = fromUTF8 (passcacheEntry.passwdsalt().getData());
			// Any stored salt whose length differs from the policy length counts as missing. For
			// example, with saltLength 16, an empty stored salt triggers a fresh 16-character salt
			// prepended to the decrypted password.
			if(randomSalt.length() != saltLength){
				missingSalt = true;
			}
			decryptedUser = fromUTF8(decrypt(passcacheEntry.resource().getData(),passcacheEntry.user().getData(),uAlgo));
			if(missingSalt){
				decryptedPassword = fromUTF8(decrypt(passcacheEntry.resource().getData(), passcacheEntry.passwd().getData(),pAlgo));
				randomSalt = PasscacheCrypto.getSalt(saltLength);
				password = randomSalt + decryptedPassword;
			}else{
				password = fromUTF8(decrypt(passcacheEntry.resource().getData(), passcacheEntry.passwd().getData(),pAlgo));
			}

			passcacheEntry.user(new TvPacket(encrypt(passcacheEntry.resource().getData(),toUTF8(decryptedUser))));
			passcacheEntry.user_length(passcacheEntry.user().howBig());
			passcacheEntry.passwd(new TvPacket(encrypt(passcacheEntry.resource().getData(),toUTF8(password))));
			passcacheEntry.passwd_length(passcacheEntry.passwd().howBig());
			// The salt field is replaced only when a new salt was generated; otherwise the stored
			// salt stays unchanged.
			if(missingSalt){
				passcacheEntry.passwdsalt(new TvPacket(toUTF8(randomSalt)));
				passcacheEntry.passwdsalt_length(passcacheEntry.passwdsalt().howBig());
			}
			return passcacheEntry;
		}

		/**
		 * Every crypto failure becomes a causeless IOException, which convert sees as an
		 * ExecutionException and answers by skipping the entry.
		 */
		private byte[] encrypt(byte []key, byte []data) throws IOException{
			try{
				return passcacheEncryptor.generateResourcePwdHash(key, data);
			}catch(Exception ex){
				throw new IOException();
			}
		}

		private byte[] decrypt(byte []key, byte []encodedData, int[]algo) throws IOException{
			try{
				return passcacheDecryptor.extractResourcePwd(key, encodedData,algo);
			}catch(Exception ex){
				throw new IOException();
			}
		}
	}

}
