/*
 * Builds a client identifier of the form timestamp:random:host, with a random long and the peer
 * DNS name. For example, timestamp 1000, random -42 and host peerhost give 1000:-42:peerhost. The
 * string is built once in the constructor and returned by toString.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.server.sessions.SessionModel;

import java.security.SecureRandom;

public class ClientId {
  private String m_id;
  private String m_timestamp;
  private String m_random;
  private String m_hostName;

  static final String  SEPARATOR = ":";

  public ClientId() {
    this(SessionModel.getInstance().getUniqueTimeStamp());
  }

  public ClientId(long timeStamp) {
      com.jalnotor.tta.common.config.IBasicServerPolicy bssrvpolicy = BasicServerPolicy.getBasicServerPolicy();
        m_hostName = bssrvpolicy.getPeerDNSName();

        SecureRandom rand = new SecureRandom();
        m_random = Long.toString(rand.nextLong());

        m_timestamp = Long.toString(timeStamp);

        StringBuilder sb = new StringBuilder(m_timestamp);
        sb.append(SEPARATOR);
        sb.append(m_random);
        sb.append(SEPARATOR);
        sb.append(m_hostName);
        m_id = sb.toString();
  }

  public String toString() {
      return m_id;
  }

  public long getTimestamp() {
      // The timestamp string came from Long.toString, so it parses back to the same long.
      return (new Long(m_timestamp)).longValue();
  }

  public String getHostName() {
      return m_hostName;
  }
}
