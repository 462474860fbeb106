package com.jalnotor.tta.server.loadbalancing.tier3;

/**
 * This interface specifies the names and values for the various specific load balancing configuration entries, and are
 * used both by the 2nd tier (daemon side) and 3rd tier (server side).
 */
public interface IConfigNames {

   public static final String CONFIGNAME = "lorranix-config-name";
   public static final String CONFIGTYPE = "lorranix-config-type";

   /*
    * HostData, used for reporting load from the daemon.
    */
   public static final String HOSTDATANAME = "lorranix-config-tier3hostdata-name";
   public static final String HOSTDATAWINDOWSIZE = "lorranix-config-tier3hostdata-probe-windowsize";
   public static final String HOSTDATALISTENINGPORT = "lorranix-config-tier3hostdata-probe-listeningport";
   public static final String HOSTDATASAMPLERATE = "lorranix-config-tier3hostdata-probe-samplerate";
   public static final String HOSTDATAREPLYFREQUENCY = "lorranix-config-tier3hostdata-probe-replyfrequency";
   public static final String HOSTDATAPERCENTCHANGE = "lorranix-config-tier3hostdata-probe-percentchange";
   public static final String HOSTDATAWEIGHTING = "lorranix-config-tier3hostdata-weighting";
   public static final String HOSTDATAWINSESSIONCOST = "lorranix-config-tier3hostdata-winsessioncost";
   public static final String HOSTDATAWINSESSIONLIFETIME = "lorranix-config-tier3hostdata-winsessionlifetime";
   public static final String HOSTDATAXSESSIONCOST = "lorranix-config-tier3hostdata-xsessioncost";
   public static final String HOSTDATAXSESSIONLIFETIME = "lorranix-config-tier3hostdata-xsessionlifetime";
   public static final String HOSTDATACHARSESSIONCOST = "lorranix-config-tier3hostdata-charsessioncost";
   public static final String HOSTDATACHARSESSIONLIFETIME = "lorranix-config-tier3hostdata-charsessionlifetime";

   /*
    * HostLaunchData, used for storing host spare capacity as reported by the daemon and used by the tier-3 load
    * balancing.
    */
   public static final String HOSTLOADDATANAME = "lorranix-config-hostloaddata-name";

   public static final String T3LBDATA = "scottat3lbdata";
   public static final String T3LBSTATE = "scottat3lbstate";
   public static final String T3LBTIME = "scottat3lbtime";
   public static final String T3LBVALS = "scottat3lbvals";

   /*
    * The states of a load data entry.
    */
   public static final int T3LBSTATEAVAIL = 0;
   public static final int T3LBSTATENOTAVAIL = 1;
   public static final int T3LBSTATEWITHDRAWN = 2;
   public static final int T3LBSTATEUNKNOWN = 3;

   /**
    * These are used by the HostLaunchGroup to pass additional information to the Java Server on which hosts do NOT have
    * up-to-date Tier-3 availability data. Each (key, value) pair correspond to an entry in the list of available hosts,
    * such that the key is unique, and the value indicates the reason for reporting the host as unavailable.
    */
   public static final String LAUNCH_FAILED_HOST = "w=0";
   public static final String LAUNCH_FAILED_HOST_KEY = "w";

}
