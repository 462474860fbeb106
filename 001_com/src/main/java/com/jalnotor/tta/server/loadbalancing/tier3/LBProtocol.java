package com.jalnotor.tta.server.loadbalancing.tier3;

/**
 * Description of the tta third tier load balancing protocol.
 * <p>This consists of the keywords, and strings for the protocol,
 * it does not define the procedural format.</p>
 *
 */
interface LBProtocol {

   // Basic protocol definition
   public static final String STR_REQUEST = "ttalbreq";
   public static final String STR_UPDATE = "ttalbdata";
   public static final String STR_REPLY = "ttalbreply";

   // Message types
   public static final String STR_TYPE = "type";
   public static final String STR_CREATE = "create";    // Create/update host load balancer
   public static final String STR_ADMIN = "admin";
   public static final String STR_KILL = "kill";    // Kill load balancer
   public static final String STR_GET = "get";       // Request for information
   public static final String STR_ERROR = "error";

   // Attribute definitions
   public static final String STR_VERSION = "version";
   public static final String STR_ID = "id";
   public static final String STR_HOST = "host";
   public static final String STR_PORT = "port";
   public static final String STR_REPLYFREQUENCY = "replyfreq";
   public static final String STR_PERCENTAGECHANGE = "percentchange";
   public static final String STR_SAMPLERATE = "samplerate";
   public static final String STR_WINDOWSIZE = "windowsize";
   public static final String STR_LIFETIME = "lifetime";
   public static final String STR_STAT = "stat";

   public static final String STR_STATS = "stats";
   public static final String STR_SEQNO = "seqno";

   public static final String STR_VALUE_VERSION = "1.0";
}
