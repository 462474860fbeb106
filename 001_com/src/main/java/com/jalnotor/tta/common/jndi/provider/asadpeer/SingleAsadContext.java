/*
 * Serves JNDI requests over one ASAD peer connection by sending messages through a message
 * acceptor. The two-argument init wires up the connection. It takes the acceptor, reads the
 * protocol version, TFN prefix and privilege flag from negotiation, sets the root object and
 * registers this context for events. Copies share the acceptor and the negotiated values and
 * differ only in their object.
 */
package com.jalnotor.tta.common.jndi.provider.asadpeer;

import com.jalnotor.cid.common.Alarm;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.jndi.provider.asadpeer.AbstractAsadContext;
import com.jalnotor.tta.common.asad.AsadObject;
import com.jalnotor.tta.common.connection.asad.IAsadEventAcceptor;
import com.jalnotor.tta.common.connection.asad.IAsadMessageAcceptorWithNotification;
import com.jalnotor.tta.common.connection.asad.IAsadNegotiateContext;
import com.jalnotor.tta.common.connection.asad.IAsadNegotiateResponseContext;
import com.jalnotor.tta.common.connection.asad.XAsadMessage;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingException;

/**
 * JNDI Context for an ASAD Peer connection, that must be in singularity with
 * the connection.
 */
public class SingleAsadContext extends AbstractAsadContext implements IAsadEventAcceptor {
  /**
   * Null until init runs; copies share the same instances.
   */
  protected IAsadMessageAcceptorWithNotification asadMessageAcceptor = null;
  protected IAsadNegotiateResponseContext negotiateResponse = null;

  /**
   * Set by init from negotiation and returned by the accessors below; they keep these defaults
   * until init runs.
   */
  protected boolean isTTA2 = false;
  protected String tfnHost = null;
  protected boolean isPrivileged = false;

  public SingleAsadContext(Hashtable environment) throws NamingException // @JNDI:impl
  {
    super(environment);

    // page results are zero by default
    addToEnvironment("java.naming.asadsearch.pageresults",0);
  }

  public SingleAsadContext(SingleAsadContext toBeCopied) throws NamingException // @JNDI:pc
  {
    // Copies onto the same object as the source.
    this(toBeCopied, toBeCopied.object);
  }

  public SingleAsadContext(SingleAsadContext toBeCopied, AsadObject newObject) throws NamingException // @JNDI:pc
  {
    super(toBeCopied, newObject);

    this.asadMessageAcceptor = toBeCopied.asadMessageAcceptor;
    this.negotiateResponse = toBeCopied.negotiateResponse;
    this.isTTA2 = toBeCopied.isTTA2;
    this.tfnHost = toBeCopied.tfnHost;
    this.isPrivileged = toBeCopied.isPrivileged;
  } // @JNDI:pc

  public void init(IAsadMessageAcceptorWithNotification asadMessageAcceptor, IAsadNegotiateContext negotiateContext)
      throws NamingException {
    // must be called before the context is used
    this.asadMessageAcceptor = asadMessageAcceptor;
    this.negotiateResponse = negotiateContext.getNegotiateResponseContext();
    // Protocol version 3 or higher counts as TTA2: version 3 gives true, version 2 gives false.
    this.isTTA2 = negotiateResponse.getProtocolVersion() >= 3;
    this.tfnHost = negotiateResponse.getServerTFNPrefix();
    this.isPrivileged = negotiateContext.getConnectionInfo().getWholeConnectionIsPrivileged();

    this.object = getRootObject(negotiateResponse);

    // Registered only after every field is set.
    asadMessageAcceptor.registerEventAcceptor(this);
  }

  @Override
  public final String remoteTFNHost() throws NamingException // @JNDI:pc
  {
    // Null until init has run; getTFNPrefix returns the same value.
    return tfnHost;
  }

  public final String getTFNPrefix() {
    return tfnHost;
  }

  @Override
  public void fireEventMessage(XAsadMessage eventMessage) {
    try {
      // A NamingException raised while forwarding drops the event without any report.
      getAsadEventAcceptor().fireEventMessage(eventMessage);
    } catch (NamingException e) // @JNDI:pc
    {
      // ignored
    }
  }

  @Override
  protected final boolean isTTA2() throws NamingException // @JNDI:pc
  {
    return isTTA2;
  }

  @Override
  public boolean isPrivileged() throws NamingException // @JNDI:pc
  {
    return isPrivileged;
  }

  @Override
  protected IAsadNegotiateResponseContext getNegotiateResponseContext() throws NamingException {
    return negotiateResponse;
  }

  @Override
  protected XAsadMessage submit(XAsadMessage message, TvPacket params, Integer transid) throws NamingException {
    Alarm alarm = null;

    // Rejected before the message is changed in any way.
    if (transid != null)
      // transids cannot be specified from outside
      throw operationNotSupported("Not yet supported: transid");

    message.param(params);
    // The length comes from the packet's own size.
    message.param_length(params.howBig());

    // The default -1, or zero, arms no alarm; a timeout of 5000 arms an alarm of 5000, and the
    // finally block cancels it on every outcome.
    int timeout = getPropertyInteger("timeout", -1);
    if (timeout > 0) {
      alarm = Alarm.setAlarm(timeout);
    }

    try {
      return asadMessageAcceptor.submit(message);
    } catch (InterruptedIOException e) {
      NamingException tba = new InterruptedNamingException(); // @JNDI:pc
      tba.setRootCause(e);
      throw tba;
    } catch (IOException e) {
      NamingException tba = new CommunicationException(); // @JNDI:pc
      tba.setRootCause(e);
      throw tba;
    } finally {
      if (alarm != null) {
        alarm.cancel();
      }
    }
  }
}
