package com.jalnotor.tta.server.server;

import com.jalnotor.tta.common.connection.IMessage;

/**
 * Envelopes carry a request message and its response between a client
 * connection and the task processing it.
 */
public class Envelope {
  /** <code>false</code> initially, set true when a request is set and
    * false once it has been answered, cancelled or cleared
    */
  protected boolean isRequest;

  /** the <code>IMessage</code> which has been received by the
    * server. This is <code>null</code> once done
    */
  protected IMessage msg;

  /** used to communicate with the client and get the response
    * back
    */
  protected IResponseToClient responseToClient;

  /** Time at which request was set */
  protected long requestTime;

  /** Time at which response was constructed */
  protected long responseTime;

  /** Time at which message was sent (for calculating failure) */
  protected long writingTime;

  /** Transaction id to which this envelope refers */
  protected int transactionId;


  /** Set to true if the response indicates a failure or the request was
    * cancelled, false otherwise.
    */
  protected boolean hasFailed;

  /** Sets from a message, presumably usually one with an ITTAClientRequest in. */
  public Envelope( IResponseToClient submit, IMessage msg ) {
    this( submit );
    setRequest( msg );
  }


  /** Creates an empty one. */
  public Envelope( IResponseToClient submit ) {
    responseToClient = submit;
  }


  /** make it readable */
  public String toString() {
    final StringBuilder sb = new StringBuilder( "Env: tid#" );
    sb.append( transactionId );
    // Age in whole seconds, truncated. For example, 1999 ms shows as "1s ago".
    sb.append( " got " ).append( ( System.currentTimeMillis()-requestTime )/1000 );
    sb.append( "s ago" );
    if( isRequest ) {
      sb.append( "|not yet processed" );
    }
    else {
      sb.append( "|processed in " ).append( responseTime-requestTime ).append(
          "ms" );
      if( hasFailed ) {
        sb.append( ":failed" );
      }
      else {
        sb.append( ":succeeded" );
      }
      // The writing time is shown only after the message has been cleared, that is, once written
      // or cancelled.
      if( msg == null ) {
        sb.append( "|written in " ).append( writingTime-responseTime ).append(
            "ms" );
      }
    }
    return sb.toString();
  }
  /** sets a request message.
    * After setting this transaction is set as not fulfilled and the
    * responseTime is reset
    * @param m the message to set
    */
  public final void setRequest( IMessage m ) {
    msg = m;
    // m must not be null, because its id is read here.
    transactionId = msg.getId();
    hasFailed = false; // until we start to fill it up
    isRequest = true; // in case we are re-using the envelope
    requestTime = System.currentTimeMillis();
    responseTime = 0L;
    writingTime = 0L;
  }


  /** use this if the item is no longer valid; does the same as clear
    * message but sets hasFailed
    */
  public final void cancelRequest() {
    // writingTime equals responseTime, so toString reports "written in 0ms" for a cancelled
    // request.
    msg = null;
    hasFailed = true;
    isRequest = false;
    responseTime = System.currentTimeMillis();
    writingTime = responseTime;
  }


  /** use this if the item has been sent to the client and is no longer
    * valid. (e.g. after it was written)
    */
  public final void clearMessage() {
    msg = null;
    isRequest = false;
    // An existing response time is kept so that "processed in" still measures until the response.
    // It is set now only if no response was ever made.
    if( responseTime == 0L ) {
      responseTime = System.currentTimeMillis();
    }
    writingTime = System.currentTimeMillis();
  }


  /** sets a response for a client and writes this envelope back
    * to the client.
    * @param msg the message to send
    * @param hasFailed true if the response indicates a failure
    * @return the envelope returned by the client writer
    */
  public final Envelope setResponse( IMessage msg, boolean hasFailed ) {
    this.msg = msg;
    this.hasFailed = hasFailed;
    isRequest = false;
    responseTime = System.currentTimeMillis();
    // responseTime is set before the write so that auditTask already sees the envelope as
    // answered. The returned envelope becomes the calc task's next one.
    return responseToClient.write( this );
  }

  /** same as setResponse with false for success
    * @param msg the message to send back to the submitter
    * @see #setResponse(IMessage,boolean)
    * @return the envelope returned by the client writer
    */
  public final Envelope setResponse( IMessage msg ) {
    return setResponse( msg, false );
  }


  /** Returns the contained message.
    * Returns null once the envelope is done
    * @return the <code>IMessage</code> instance stored in this <code>Envelope</code>
    */
  public final IMessage getMessage() {
    return msg;
  }

  /** returns true if client is still awaiting a response.
    * A response is a message back as a reply.
    * @return true if client is still awaiting a response.
    */
  public final boolean isRequest() {
    return isRequest;
  }

  /** Returns true if the response indicated a failure or the request was
    * cancelled.
    * @return true if hasFailed.
    */
  public final boolean hasFailed() {
    return hasFailed;
  }

  /** An isDone means the envelope no longer holds a message
    * @return true if the request has been already processed
    */
  public final boolean isDone() {
    // Differs from isRequest: after setResponse, msg is still set until clearMessage or
    // cancelRequest runs.
    return msg == null;
  }

  /** An id of the ongoing transaction
    * @return the ongoing transaction id.
    */
  public final int getTransactionId() {
    return transactionId;
  }

  public final long getRequestTime() {
    return requestTime;
  }

  public final long getResponseTime() {
    return responseTime;
  }

  public final long getWritingTime() {
    return writingTime;
  }

  public ISubmissionToClient getSubmissionToClient() {
    return
      responseToClient;
  }
}
