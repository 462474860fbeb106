package com.jalnotor.tta.server.license;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.JServerLogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.net.InetAddress;

/**
 * Logging policy class:  <code>audit/session</code>.
 */
public class SessionLogPolicy extends LogPolicy {


  /**
   * The policy.
   */
  public static final SessionLogPolicy POLICY = new SessionLogPolicy();

  /**
   * The category string of my policy.
   */
  public static final String CATEGORY = "audit/session";


  /**
   * The constructor.
   */
  private SessionLogPolicy() {
    // Every event below is logged under this category.
    super(CATEGORY);
  }


  /**
   * Get the <code>Event</code>.
   * @return the <code>Event</code>
   */
  public final LogEvent sessionStartedDetailsEvent() {
    // The detailed events use the "auditinfo" level and the short variants use "info", so each can
    // be enabled separately.
    return getLogEvent("auditinfo");
  }


  /**
   * Create a <code>Message</code> for <code>sessionStartedDetailsEvent</code>.
   * @param tfn_name__user <code>String</code>
   * @param tfn_name__name <code>String</code>
   * @param tfn_name__host <code>String</code>
   * @param session_id <code>String</code>
   * @param ip_address <code>InetAddress</code>
   * @param security_type <code>String</code>
   * @param host <code>String</code>
   * @return the <code>Message</code>
   */
  public final LogMessage sessionStartedDetailsMessage(final String tfn_name__user, final String tfn_name__name, final String tfn_name__host, final String session_id, final InetAddress ip_address, final String security_type, final String host) {
    // Held in a local so the explanation can read the "localhost" field, which this code never
    // sets, when the text is produced.
    JServerLogMessage msg = getMessage();
    return
      msg.setExplanation(getExplanation(new Object() {
        public String toString() {
          return
            "Started emulator session for "+LogPolicy.toString(tfn_name__user)+".\n"
            +"Application: "+LogPolicy.toString(tfn_name__name)+"\n"
            +"Secure Global Desktop server: "+LogPolicy.toString(msg.getField("localhost"))+"\n"
            +"Application server: "+LogPolicy.toString(tfn_name__host)+"\n"
            +"Client: "+LogPolicy.toString(ip_address)+"\n"
            +"Security method: "+LogPolicy.toString(security_type)+"\n"
            +"PE location: "+LogPolicy.toString(host)+"\n"
            +"Session-id: "+LogPolicy.toString(session_id);
        }
      }))
      .setField("event", "sessionStartedDetails")
      .setField("tfn-name", new String[] {tfn_name__user, tfn_name__name, tfn_name__host})
      .setField("session-id", session_id)
      .setField("ip-address", ip_address)
      .setField("security-type", security_type)
      .setField("host", host)
      .setField("keyword", "sessionStarted");
  }


  /**
   * Conditionally log a message for <code>sessionStartedDetailsEvent</code>.
   * @param tfnNameUser <code>String</code>
   * @param tfnNameName <code>String</code>
   * @param tfnNameHost <code>String</code>
   * @param sessionId <code>String</code>
   * @param ipAddress <code>InetAddress</code>
   * @param securityType <code>String</code>
   * @param host <code>String</code>
   */
  public final void sessionStartedDetails(String tfnNameUser, String tfnNameName, String tfnNameHost, String sessionId, InetAddress ipAddress, String securityType, String host) {
    LogEvent event = sessionStartedDetailsEvent();
    // The message is built only when the event is enabled, which avoids the cost of building it
    // otherwise.
    if(event.test())
      event.log(sessionStartedDetailsMessage(tfnNameUser, tfnNameName, tfnNameHost, sessionId, ipAddress, securityType, host));
  }


  /**
   * Get the <code>Event</code>.
   * @return the <code>Event</code>
   */
  public final LogEvent sessionStartedEvent() {
    return getLogEvent("info");
  }


  /**
   * Create a <code>Message</code> for <code>sessionStartedEvent</code>.
   * @param tfn_name__user <code>String</code>
   * @param tfn_name__name <code>String</code>
   * @return the <code>Message</code>
   */
  public final LogMessage sessionStartedMessage(final String tfn_name__user, final String tfn_name__name) {
    return
      getMessage()
      .setExplanation(getExplanation(new Object() {
        public String toString() {
          return
            "Started emulator session for "+LogPolicy.toString(tfn_name__user)+".\n"
            +"Application: "+LogPolicy.toString(tfn_name__name);
        }
      }))
      .setField("event", "sessionStarted")
      .setField("tfn-name", new String[] {tfn_name__user, tfn_name__name});
  }


  /**
   * Conditionally log a message for <code>sessionStartedEvent</code>.
   * @param tfnNameUser <code>String</code>
   * @param tfnNameName <code>String</code>
   */
  public final void sessionStarted(String tfnNameUser, String tfnNameName) {
    LogEvent event = sessionStartedEvent();
    if(event.test())
      event.log(sessionStartedMessage(tfnNameUser, tfnNameName));
  }


  /**
   * Get the <code>Event</code>.
   * @return the <code>Event</code>
   */
  public final LogEvent sessionEndedDetailsEvent() {
    return getLogEvent("auditinfo");
  }


  /**
   * Create a <code>Message</code> for <code>sessionEndedDetailsEvent</code>.
   * @param tfn_name__user <code>String</code>
   * @param tfn_name__name <code>String</code>
   * @param tfn_name__host <code>String</code>
   * @param session_id <code>String</code>
   * @param ip_address <code>InetAddress</code>
   * @param security_type <code>String</code>
   * @param time_period <code>Long</code>
   * @param host <code>String</code>
   * @return the <code>Message</code>
   */
  public final LogMessage sessionEndedDetailsMessage(final String tfn_name__user, final String tfn_name__name, final String tfn_name__host, final String session_id, final InetAddress ip_address, final String security_type, final Long time_period, final String host) {
    JServerLogMessage msg = getMessage();
    return
      msg.setExplanation(getExplanation(new Object() {
        public String toString() {
          return
            "Ended emulator session for user "+LogPolicy.toString(tfn_name__user)+".\n"
            +"Application: "+LogPolicy.toString(tfn_name__name)+"\n"
            +"Secure Global Desktop server: "+LogPolicy.toString(msg.getField("localhost"))+"\n"
            +"Application server: "+LogPolicy.toString(tfn_name__host)+"\n"
            +"Client: "+LogPolicy.toString(ip_address)+"\n"
            +"Security method: "+LogPolicy.toString(security_type)+"\n"
            +"Time period: "+LogPolicy.toString(time_period)+"\n"
            +"PE location: "+LogPolicy.toString(host)+"\n"
            +"Session-id: "+LogPolicy.toString(session_id);
        }
      }))
      .setField("event", "sessionEndedDetails")
      .setField("tfn-name", new String[] {tfn_name__user, tfn_name__name, tfn_name__host})
      .setField("session-id", session_id)
      .setField("ip-address", ip_address)
      .setField("security-type", security_type)
      .setField("time-period", time_period)
      .setField("host", host)
      .setField("keyword", "sessionEnded");
  }


  /**
   * Conditionally log a message for <code>sessionEndedDetailsEvent</code>.
   * @param tfnNameUser <code>String</code>
   * @param tfnNameName <code>String</code>
   * @param tfnNameHost <code>String</code>
   * @param sessionId <code>String</code>
   * @param ipAddress <code>InetAddress</code>
   * @param securityType <code>String</code>
   * @param timePeriod <code>Long</code>
   * @param host <code>String</code>
   */
  public final void sessionEndedDetails(String tfnNameUser, String tfnNameName, String tfnNameHost, String sessionId, InetAddress ipAddress, String securityType, Long timePeriod, String host) {
    LogEvent event = sessionEndedDetailsEvent();
    if(event.test())
      event.log(sessionEndedDetailsMessage(tfnNameUser, tfnNameName, tfnNameHost, sessionId, ipAddress, securityType, timePeriod, host));
  }


  /**
   * Create a <code>Message</code> for <code>sessionEndedDetailsEvent</code>.
   * @param tfn_name__user <code>String</code>
   * @param tfn_name__name <code>String</code>
   * @param tfn_name__host <code>String</code>
   * @param session_id <code>String</code>
   * @param ip_address <code>InetAddress</code>
   * @param security_type <code>String</code>
   * @param time_period <code>long</code>
   * @param host <code>String</code>
   * @return the <code>Message</code>
   */
  public final LogMessage sessionEndedDetailsMessage(final String tfn_name__user, final String tfn_name__name, final String tfn_name__host, final String session_id, final InetAddress ip_address, final String security_type, final long time_period, final String host) {
    // Primitive overload that boxes the value and delegates to the Long version, so both produce
    // identical messages.
    return sessionEndedDetailsMessage(tfn_name__user, tfn_name__name, tfn_name__host, session_id, ip_address, security_type, Long.valueOf(time_period), host);
  }


  /**
   * Conditionally log a message for <code>sessionEndedDetailsEvent</code>.
   * @param tfnNameUser <code>String</code>
   * @param tfnNameName <code>String</code>
   * @param tfnNameHost <code>String</code>
   * @param sessionId <code>String</code>
   * @param ipAddress <code>InetAddress</code>
   * @param securityType <code>String</code>
   * @param timePeriod <code>long</code>
   * @param host <code>String</code>
   */
  public final void sessionEndedDetails(String tfnNameUser, String tfnNameName, String tfnNameHost, String sessionId, InetAddress ipAddress, String securityType, long timePeriod, String host) {
    // Boxes the value and delegates, so the enabled check happens only once.
    sessionEndedDetails(tfnNameUser, tfnNameName, tfnNameHost, sessionId, ipAddress, securityType, Long.valueOf(timePeriod), host);
  }


  /**
   * Get the <code>Event</code>.
   * @return the <code>Event</code>
   */
  public final LogEvent sessionEndedEvent() {
    return getLogEvent("info");
  }


  /**
   * Create a <code>Message</code> for <code>sessionEndedEvent</code>.
   * @param tfn_name__user <code>String</code>
   * @param tfn_name__name <code>String</code>
   * @return the <code>Message</code>
   */
  public final LogMessage sessionEndedMessage(final String tfn_name__user, final String tfn_name__name) {
    return
      getMessage()
      .setExplanation(getExplanation(new Object() {
        public String toString() {
          return
            "Ended emulator session for "+LogPolicy.toString(tfn_name__user)+".\n"
            +"Application: "+LogPolicy.toString(tfn_name__name);
        }
      }))
      .setField("event", "sessionEnded")
      .setField("tfn-name", new String[] {tfn_name__user, tfn_name__name});
  }


  /**
   * Conditionally log a message for <code>sessionEndedEvent</code>.
   * @param tfnNameUser <code>String</code>
   * @param tfnNameName <code>String</code>
   */
  public final void sessionEnded(String tfnNameUser, String tfnNameName) {
    LogEvent event = sessionEndedEvent();
    if(event.test())
      event.log(sessionEndedMessage(tfnNameUser, tfnNameName));
  }


  /**
   * Get the <code>Event</code>.
   * @return the <code>Event</code>
   */
  public final LogEvent webtopSessionStartedDetailsEvent() {
    return getLogEvent("auditinfo");
  }


  /**
   * Create a <code>Message</code> for <code>webtopSessionStartedDetailsEvent</code>.
   * @param tfn_name <code>String</code>
   * @param session_id <code>String</code>
   * @param ip_address <code>InetAddress</code>
   * @param security_type <code>String</code>
   * @param host <code>String</code>
   * @return the <code>Message</code>
   */
  public final LogMessage webtopSessionStartedDetailsMessage(final String tfn_name, final String session_id, final InetAddress ip_address, final String security_type, final String host) {
    JServerLogMessage msg = getMessage();
    return
      msg.setExplanation(getExplanation(new Object() {
        public String toString() {
          return
            "Started webtop session for user "+LogPolicy.toString(tfn_name)+".\n"
            +"Secure Global Desktop server: "+LogPolicy.toString(msg.getField("localhost"))+"\n"
            +"Client: "+LogPolicy.toString(ip_address)+"\n"
            +"Security method: "+LogPolicy.toString(security_type)+"\n"
            +"Webtop location: "+LogPolicy.toString(host)+"\n"
            +"Session-id: "+LogPolicy.toString(session_id);
        }
      }))
      .setField("event", "webtopSessionStartedDetails")
      .setField("tfn-name", tfn_name)
      .setField("session-id", session_id)
      .setField("ip-address", ip_address)
      .setField("security-type", security_type)
      .setField("host", host)
      .setField("keyword", "loginSuccess");
  }


  /**
   * Conditionally log a message for <code>webtopSessionStartedDetailsEvent</code>.
   * @param tfnName <code>String</code>
   * @param sessionId <code>String</code>
   * @param ipAddress <code>InetAddress</code>
   * @param securityType <code>String</code>
   * @param host <code>String</code>
   */
  public final void webtopSessionStartedDetails(String tfnName, String sessionId, InetAddress ipAddress, String securityType, String host) {
    LogEvent event = webtopSessionStartedDetailsEvent();
    if(event.test())
      event.log(webtopSessionStartedDetailsMessage(tfnName, sessionId, ipAddress, securityType, host));
  }


  /**
   * Get the <code>Event</code>.
   * @return the <code>Event</code>
   */
  public final LogEvent webtopSessionStartedEvent() {
    return getLogEvent("info");
  }


  /**
   * Create a <code>Message</code> for <code>webtopSessionStartedEvent</code>.
   * @param tfn_name <code>String</code>
   * @return the <code>Message</code>
   */
  public final LogMessage webtopSessionStartedMessage(final String tfn_name) {
    return
      getMessage()
      .setExplanation(getExplanation(new Object() {
        public String toString() {
          return
            "Started a webtop session for user "+LogPolicy.toString(tfn_name)+".";
        }
      }))
      .setField("event", "webtopSessionStarted")
      .setField("tfn-name", tfn_name);
  }


  /**
   * Conditionally log a message for <code>webtopSessionStartedEvent</code>.
   * @param tfnName <code>String</code>
   */
  public final void webtopSessionStarted(String tfnName) {
    LogEvent event = webtopSessionStartedEvent();
    if(event.test())
      event.log(webtopSessionStartedMessage(tfnName));
  }


  /**
   * Get the <code>Event</code>.
   * @return the <code>Event</code>
   */
  public final LogEvent webtopSessionEndedDetailsEvent() {
    return getLogEvent("auditinfo");
  }


  /**
   * Create a <code>Message</code> for <code>webtopSessionEndedDetailsEvent</code>.
   * @param tfn_name <code>String</code>
   * @param session_id <code>String</code>
   * @param ip_address <code>InetAddress</code>
   * @param security_type <code>String</code>
   * @param time_period <code>Long</code>
   * @param host <code>String</code>
   * @return the <code>Message</code>
   */
  public final LogMessage webtopSessionEndedDetailsMessage(final String tfn_name, final String session_id, final InetAddress ip_address, final String security_type, final Long time_period, final String host) {
    JServerLogMessage msg = getMessage();
    return
      msg.setExplanation(getExplanation(new Object() {
        public String toString() {
          return
            "Ended webtop session for user "+LogPolicy.toString(tfn_name)+".\n"
            +"Secure Global Desktop server: "+LogPolicy.toString(msg.getField("localhost"))+"\n"
            +"Client: "+LogPolicy.toString(ip_address)+"\n"
            +"Security method: "+LogPolicy.toString(security_type)+"\n"
            +"Time period: "+LogPolicy.toString(time_period)+"\n"
            +"Webtop location: "+LogPolicy.toString(host)+"\n"
            +"Session-id: "+LogPolicy.toString(session_id);
        }
      }))
      .setField("event", "webtopSessionEndedDetails")
      .setField("tfn-name", tfn_name)
      .setField("session-id", session_id)
      .setField("ip-address", ip_address)
      .setField("security-type", security_type)
      .setField("time-period", time_period)
      .setField("host", host)
      .setField("keyword", "logout");
  }


  /**
   * Conditionally log a message for <code>webtopSessionEndedDetailsEvent</code>.
   * @param tfnName <code>String</code>
   * @param sessionId <code>String</code>
   * @param ipAddress <code>InetAddress</code>
   * @param securityType <code>String</code>
   * @param timePeriod <code>Long</code>
   * @param host <code>String</code>
   */
  public final void webtopSessionEndedDetails(String tfnName, String sessionId, InetAddress ipAddress, String securityType, Long timePeriod, String host) {
    LogEvent event = webtopSessionEndedDetailsEvent();
    if(event.test())
      event.log(webtopSessionEndedDetailsMessage(tfnName, sessionId, ipAddress, securityType, timePeriod, host));
  }


  /**
   * Create a <code>Message</code> for <code>webtopSessionEndedDetailsEvent</code>.
   * @param tfn_name <code>String</code>
   * @param session_id <code>String</code>
   * @param ip_address <code>InetAddress</code>
   * @param security_type <code>String</code>
   * @param time_period <code>long</code>
   * @param host <code>String</code>
   * @return the <code>Message</code>
   */
  public final LogMessage webtopSessionEndedDetailsMessage(final String tfn_name, final String session_id, final InetAddress ip_address, final String security_type, final long time_period, final String host) {
    // Boxes the value and delegates to the Long version.
    return webtopSessionEndedDetailsMessage(tfn_name, session_id, ip_address, security_type, Long.valueOf(time_period), host);
  }


  /**
   * Conditionally log a message for <code>webtopSessionEndedDetailsEvent</code>.
   * @param tfnName <code>String</code>
   * @param sessionId <code>String</code>
   * @param ipAddress <code>InetAddress</code>
   * @param securityType <code>String</code>
   * @param timePeriod <code>long</code>
   * @param host <code>String</code>
   */
  public final void webtopSessionEndedDetails(String tfnName, String sessionId, InetAddress ipAddress, String securityType, long timePeriod, String host) {
    // Boxes the value and delegates to the Long version.
    webtopSessionEndedDetails(tfnName, sessionId, ipAddress, securityType, Long.valueOf(timePeriod), host);
  }


  /**
   * Get the <code>Event</code>.
   * @return the <code>Event</code>
   */
  public final LogEvent webtopSessionEndedEvent() {
    return getLogEvent("info");
  }


  /**
   * Create a <code>Message</code> for <code>webtopSessionEndedEvent</code>.
   * @param tfn_name <code>String</code>
   * @return the <code>Message</code>
   */
  public final LogMessage webtopSessionEndedMessage(final String tfn_name) {
    return
      getMessage()
      .setExplanation(getExplanation(new Object() {
        public String toString() {
          return
            "Ended a webtop session for user "+LogPolicy.toString(tfn_name)+".";
        }
      }))
      .setField("event", "webtopSessionEnded")
      .setField("tfn-name", tfn_name);
  }


  /**
   * Conditionally log a message for <code>webtopSessionEndedEvent</code>.
   * @param tfnName <code>String</code>
   */
  public final void webtopSessionEnded(String tfnName) {
    LogEvent event = webtopSessionEndedEvent();
    if(event.test())
      event.log(webtopSessionEndedMessage(tfnName));
  }


  /**
   * Get the <code>Event</code>.
   * @return the <code>Event</code>
   */
  public final LogEvent webtopSessionTransformNameEvent() {
    return getLogEvent("auditinfo");
  }


  /**
   * Create a <code>Message</code> for <code>webtopSessionTransformNameEvent</code>.
   * @param tfn_name__orig <code>String</code>
   * @param tfn_name__new <code>String</code>
   * @return the <code>Message</code>
   */
  public final LogMessage webtopSessionTransformNameMessage(final String tfn_name__orig, final String tfn_name__new) {
    return
      getMessage()
      .setExplanation(getExplanation(new Object() {
        public String toString() {
          return
            "Transformed user from "+LogPolicy.toString(tfn_name__orig)+" to "+LogPolicy.toString(tfn_name__new)+".";
        }
      }))
      .setField("event", "webtopSessionTransformName")
      .setField("tfn-name", new String[] {tfn_name__orig, tfn_name__new});
  }


  /**
   * Conditionally log a message for <code>webtopSessionTransformNameEvent</code>.
   * @param tfnNameOrig <code>String</code>
   * @param tfnNameNew <code>String</code>
   */
  public final void webtopSessionTransformName(String tfnNameOrig, String tfnNameNew) {
    LogEvent event = webtopSessionTransformNameEvent();
    if(event.test())
      event.log(webtopSessionTransformNameMessage(tfnNameOrig, tfnNameNew));
  }


}
