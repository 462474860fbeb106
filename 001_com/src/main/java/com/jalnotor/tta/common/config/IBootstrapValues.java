package com.jalnotor.tta.common.config;

import com.jalnotor.tta.common.jndi.provider.config.Substitutor;

/**
 * Bootstrap values are node-level settings that are fixed before the configuration tree is read.
 * As a Substitutor, an implementation replaces the "%%NAME%%" tokens below with these values.
 */
public interface IBootstrapValues extends Substitutor {

   // Base scope for bootstrap values
   public static final String BASE_PREFIX = "lorranix.config.placeholder.";

   // create prettyName strings.
   public static final String DELIMITER = "%%";
   /**
    * The pretty names are the bare token names. The PARAM_ forms further down wrap each one in
    * DELIMITER on both sides.
    */
   public static final String PRETTY_EXTERNALPORT = "EXTERNALPORT";
   public static final String PRETTY_SECUREPORT = "SECUREPORT";
   public static final String PRETTY_PEERPORT = "PEERPORT";
   public static final String PRETTY_AUXPORT = "AUXPORT";
   public static final String PRETTY_EXTERNALHOST = "EXTERNALHOST";
   public static final String PRETTY_PEERHOST = "PEERHOST";
   public static final String PRETTY_AUXHOST = "AUXHOST";
   public static final String PRETTY_INSTALLDIR = "INSTALLDIR";
   public static final String PRETTY_PID = "PID";
   public static final String PRETTY_TFNUSER = "TFNUSER";
   public static final String PRETTY_CONTEXTSTART = "CONTEXTSTART";
   public static final String PRETTY_SESSIONTOKENFILE = "SESSIONTOKENFILE";

   //  constants for the parsing, assume always of the form
   //  "%%" + prettyName + "%%".
   public static final String PARAM_EXTERNALPORT = DELIMITER + PRETTY_EXTERNALPORT +
         DELIMITER;
   public static final String PARAM_SECUREPORT = DELIMITER + PRETTY_SECUREPORT +
         DELIMITER;
   public static final String PARAM_PEERPORT = DELIMITER + PRETTY_PEERPORT +
         DELIMITER;
   public static final String PARAM_AUXPORT = DELIMITER + PRETTY_AUXPORT +
         DELIMITER;
   public static final String PARAM_EXTERNALHOST = DELIMITER + PRETTY_EXTERNALHOST +
         DELIMITER;
   public static final String PARAM_PEERHOST = DELIMITER + PRETTY_PEERHOST +
         DELIMITER;
   public static final String PARAM_AUXHOST = DELIMITER + PRETTY_AUXHOST +
         DELIMITER;
   public static final String PARAM_INSTALLDIR = DELIMITER + PRETTY_INSTALLDIR +
         DELIMITER;
   /**
    * PARAM_PID becomes the text "%%PID%%". Every PARAM_ constant has this same "%%" + name + "%%"
    * form, which the parsing relies on.
    */
   public static final String PARAM_PID = DELIMITER + PRETTY_PID + DELIMITER;
   public static final String PARAM_TFNUSER = DELIMITER + PRETTY_TFNUSER +
         DELIMITER;
   public static final String PARAM_CONTEXTSTART = DELIMITER + PRETTY_CONTEXTSTART +
         DELIMITER;
   public static final String PARAM_SESSIONTOKENFILE = DELIMITER + PRETTY_SESSIONTOKENFILE +
         DELIMITER;

   // Some default values.
   public static final int DEFAULT_EXTERNALPORT = 3144;
   public static final int DEFAULT_SECUREPORT = 5307;
   /**
    * A value of zero here marks a port that has not been set. No real listening port is assigned
    * by default for peer or aux connections.
    */
   public static final int DEFAULT_PEERPORT = 0;
   public static final int DEFAULT_AUXPORT = 0;
   /**
    * A process id of zero stands for an id that is not known.
    */
   public static final int DEFAULT_PID = 0;
   /**
    * This default is a path relative to the working directory, so what it resolves to depends on
    * where the process is started.
    */
   public static final String DEFAULT_INSTALLDIR = "..";

   /**
    * Get the external port the server should use for client operations
    * as was set in the node file.
    * @return the port number.
    */
   public int getExternalPort();

   /**
    * Get the secure port the server should use for Netlet proxy
    * as was set in the node file.
    * @return the port number.
    */
   public int getSecurePort();

   /**
    * Get the peer port the server should use for peer operations
    * as was set in the node file.
    * @return the port number.
    */
   public int getPeerPort();

   /**
    * Get the aux port the server should use for special operations
    * as was set in the node file.
    * @return the port number.
    */
   public int getAuxPort();

   /**
    *  Get the base name to use for peer connection configuration entries.
    *  @return the basename to be used for configuration entries, or empty string
    *          if there is no base.
    */
   public String getPeerHost();

   /**
    *  Get the base name to use for aux connection configuration entries.
    *  @return the basename to be used for configuration entries, or empty string
    *          if there is no base.
    */
   public String getAuxHost();

   /**
    *  Get the install directory.
    *  @return the install directory.
    */
   public String getInstallDir();

   /**
    * This returns the process id that PARAM_PID substitutes, or DEFAULT_PID when no id has been
    * set.
    */
   public int getProcessID();
}
