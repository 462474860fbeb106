/*
 * Shared constant values for the array code: key strings, attribute names, numeric operating-mode
 * and service-state codes with their text names, local file paths, action names, a backup-list
 * name prefix and its matching pattern, clock-skew limits and recovery-mode setting names. As an
 * interface it holds no state and runs no code, and an implementing class can use every name
 * unqualified. The values are only grouped by the comments between them, so a new constant should
 * go under the matching heading.
 */
package com.jalnotor.tta.server.array.util;

/**
 * ArrayConstants.java
 *
 * Interface to include the required constants for array.
 *
 */
public interface ArrayConstants {

	// ARRAY constants.
    public static final String ARRAY_ADMIN_SP    = "_arrayadmin";
    /**
     * The three store paths share one prefix and have no leading slash, unlike the absolute file
     * paths further down.
     */
    public static final String CERTS_SP          = "sco/tta/certstore";
    public static final String TRUST_SP          = "sco/tta/truststore";
    public static final String KEYS_SP           = "sco/tta/keystore";
    public static final String ORIGINAL_STATE    = "originalstate";
    public static final String BACKUPLIST_SP     = ".../_arrayadmin/backuplist/";

    /**
     * The key strings from here down to SYNC_TRUSTSTORE are distinct from one another, but CLEAN
     * has the same value as STR_MODE_CLEAN, so a string compared against both matches both.
     */
    public static final String FIND_PRIMARY      = "primary";
    public static final String PRIMARY_AVAILABLE = "primaryavailable";
    public static final String STATE             = "state";
    public static final String CLEAN             = "clean";
    public static final String RESET             = "reset";
    public static final String PRIMARY_RETURN    = "primaryreturn";
    public static final String PRIMARY_FAILED    = "primaryfailed";
    public static final String RESET_SUBARRAY    = "primaryreset";
    public static final String START_RECOVER     = "startrecover";
    public static final String END_RECOVER       = "endrecover";
    public static final String SYNC_TRUSTSTORE   = "synctruststore";

    /**
     * The attribute names are lowercase and hyphenated, and each value appears only once in this
     * group.
     */
    public static final String MASTER_ATTRIBUTE          = "array-master";
    public static final String SLAVES_ATTRIBUTE          = "array-slaves";
    public static final String SLAVES_REMOVED_ATTRIBUTE  = "array-slaves-removed";
    public static final String STATE_ATTRIBUTE           = "array-state";
    public static final String OPMODE_ATTRIBUTE          = "array-operating-mode";
    public static final String PEER_ADMIN_USER           = "peer-admin-user";
    public static final String PEER_ADMIN_PASS           = "peer-admin-pass";
    public static final String PEER_FINGERPRINT          = "peer-fingerprint";
    public static final String ID_ATTRIBUTE              = "array-id";
    public static final String SKIDKEY_ATTRIBUTE         = "skid-key";
    public static final String LOWEST_PRIMARY            = "lowest-primary";
    public static final String PRIMARIES_ONLY            = "primaries-only";
    public static final String BACKUPLIST_SERIAL         = "backuplist-serial";
    public static final String NEW_BACKUP_PRIMARY        = "new-backup-primary";
    public static final String OLD_BACKUP_PRIMARY        = "old-backup-primary";
    public static final String TIME_ATTRIBUTE            = "array-time";
    public static final String FAILED_SERVERS            = "failed-servers";
    public static final String JOIN_ALLOWED              = "join-allowed";
    public static final String PRIMARY_ATTRIBUTE         = "array-primary";
    public static final String SECONDARY_ATTRIBUTE       = "array-secondary";
    public static final String PROMOTE_SUBARRAY          = "promote.subarray.key";
    
    /**
     * These three names share one prefix and differ only in their last hyphenated part.
     */
    public static final String HOST_MASTER      = "lorranix-config-host-master";
    public static final String HOST_NAME        = "lorranix-config-host-dns-peer";	
    public static final String HOST_LICENCES    = "lorranix-config-host-license-keys";

    /**
     * The property name sits in the java.naming namespace that JNDI environment keys use.
     */
    public static final String JNDI_SILENCE = "java.naming.useSilentOperations";

    // ARRAY operating mode numbers
    public static final int MODE_AVAILABLE = 0;
    /**
     * Together with MODE_AVAILABLE (0) above, the mode codes run from 0 to 4 with no gaps.
     */
    public static final int MODE_LOCKED = 1;
    public static final int MODE_REPAIR = 2;
    public static final int MODE_RECOVERY = 3;	
    public static final int MODE_CLEAN	= 4;	

    // ARRAY operating mode text names
    public static final String STR_MODE_AVAILABLE = "available";
    /**
     * Each text name pairs with the mode code of the same suffix, for example MODE_REPAIR (2) with
     * "repair".
     */
    public static final String STR_MODE_LOCKED = "locked";
    public static final String STR_MODE_REPAIR = "repair";
    public static final String STR_MODE_RECOVERY = "recovery";
    public static final String STR_MODE_CLEAN = "clean";
    /**
     * STR_MODE_UNKNOWN is the only text name with no numeric mode code beside it.
     */
    public static final String STR_MODE_UNKNOWN = "unknown";
    
    // ARRAY service states numbers
    public static final int STATE_ACCEPTINGCONNS = 0;
    /**
     * The service-state codes 0 and 1 overlap the mode codes, so a bare int cannot show which of
     * the two sets it comes from.
     */
    public static final int STATE_SUBARRAY       = 1;

	// ARRAY administration files
    public static final String ARRAY_LOCALDATA_FILE   = "/var/info/localarraydata"; 
    /**
     * The array data files are absolute paths that all share one directory.
     */
    public static final String ARRAY_INFO_PRIMARY_FILE = "/var/info/primary";
    public static final String ARRAY_INFO_SECONDARIES_FILE = "/var/info/secondaries"; 
    public static final String FAILOVER_ORIGINAL_ARRAY_FILE   = "/var/info/original-array";
    public static final String FAILOVER_BACKUP_PRIMARIES_FILE = "/var/info/backup-primaries";

    /**
     * The trailing slash lets a file name be appended straight onto this path.
     */
    public static final String ARRAY_GLOBAL_GONFIG_DIR_PATH   = "/var/serverconfig/global/";
    
    // ARRAY actions
    public static final String ACTION_IGNORE = "ignore";
    /**
     * The action names are distinct lowercase words.
     */
    public static final String ACTION_ACCEPT = "accept";
    public static final String ACTION_ACCEPTSECONDARY = "acceptsecondary";

    /**
     * BACKUPLIST_PRIMARY is the literal prefix that BACKUPLIST_PRIMARY_REGEX expects before the
     * digits.
     */
    public static final String BACKUPLIST_PRIMARY = "primary-";
    /**
     * With a whole-string match such as String.matches, "primary-12" matches, while "primary-" and
     * "primary-x" do not, because at least one digit must follow the hyphen.
     */
    public static final String BACKUPLIST_PRIMARY_REGEX = "primary\\-\\d+";

    /**
     * Both limits are in milliseconds: 60000 is 60 s and 30000 is 30 s, so a skew of 45000 ms is
     * past the warning limit but within the failure limit.
     */
    public static final long   FAIL_CLOCK_SKEW = 60000; //  1 minute
    public static final long   WARN_CLOCK_SKEW = 30000; // 30 seconds

    // Recovery mode settings
    public static final String RECOVERY_MODE        = "sgd.recovery.mode";
    /**
     * The three recover names share the "sgd.recover." prefix, which differs from the
     * "sgd.recovery." prefix of RECOVERY_MODE.
     */
    public static final String NO_RECOVER           = "sgd.recover.none";
    public static final String STANDALONE_RECOVER   = "sgd.recover.detach";
    public static final String PRIMARY_RECOVER      = "sgd.recover.primary";	
}
