/*
 * Holds one policy object for the "server/common" log category, with a group of methods per event.
 * In each group the ...Event method picks the LogEvent for a level name. The ...Message method
 * builds a JServerLogMessage with an explanation and named fields. The plain method builds and
 * logs that message only when event.test() returns true. Error explanations are assembled at once
 * from three texts: what happened, its effect and what to do. Info explanations wrap their text in
 * an anonymous object whose toString builds it on demand, and long overloads box their argument
 * and delegate.
 */
package com.jalnotor.tta.common;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.JServerLogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.net.InetAddress;

import javax.naming.directory.Attributes;

/**
 * Declare fields and methods for generating messages in the
 * server/common category (JServerLogMessage).
 * 
 * This policy logs general server errors.
 */

public class GeneralLogPolicy extends LogPolicy
{
	/** The log policy. */
  public static final GeneralLogPolicy POLICY = new GeneralLogPolicy();
  /**
   * Passed to the LogPolicy constructor; each section heading names an event as this category,
   * then its level, then the event name.
   */
  public static final String CATEGORY = ("server/common");
  
	/**
	 * Private, so POLICY is the only instance this class creates.
	 */
	private GeneralLogPolicy()
	{
		super(CATEGORY);
	}

  // ******************* server/common/fatalerror/peerNameLookupFailed *************************
	public final LogEvent peerNameLookupFailedEvent()
	{
		// peerNameLookupFailed is the only event here that uses the "fatalerror" level.
		return getLogEvent("fatalerror");
	}

	public final LogMessage peerNameLookupFailedMessage()
	{
		// The DNS name is read from this message's own "localhost" field rather than from a
		// parameter, so the field must already be present when the explanation is built.
		JServerLogMessage msg = getErrorMessage();
		return msg.
		  setExplanation(getErrorExplanation
		    ("The configured DNS name of the server ("+toString(msg.getField("localhost"))+") couldn't be\n"+
		     "resolved in DNS.", 
		     "The server can't start.",
		     "Check your DNS configuration.")).
		  setField("event", "peerNameLookupFailed");
	}

  /** 
	  The DNS name or short name of this host couldn't be found in DNS.

	  Possible causes:
	  <ol>
	  <li>
        Problem with the DNS server configuration.
	  <li> 
	    Problem with the hosts file.
	  </ol>
	 */
	public final void peerNameLookupFailed()
	{
		LogEvent event = peerNameLookupFailedEvent();
		// The message and its explanation text are built only when test() passes; otherwise the
		// call costs just the event lookup.
		if (event.test()) event.log(peerNameLookupFailedMessage());
	}

	// ************************** server/common/info/peerNameNotResolved ***********************************
	public final LogEvent peerNameNotResolvedEvent()
	{
		return getLogEvent("info");
	}

	public final LogMessage peerNameNotResolvedMessage()
	{
		// Final so the anonymous class in the explanation can capture it.
		final JServerLogMessage msg = getMessage();
		return msg.
		  setExplanation(getExplanation
		    (new Object() {public String toString() {
			// The concatenation runs inside toString, so the text is produced only when the
			// explanation is turned into a string, not when the message is built.
			return ("The configured DNS name of the server ("+LogPolicy.toString(msg.getField("localhost"))+") couldn't be\n"+
			"resolved in DNS."); }})).
		  setField("event", "peerNameNotResolved");
	}

  /** 
	  The DNS name or short name of this host couldn't be found in DNS.

	  Possible causes:
	  <ol><li>Problem with the DNS server configuration<li> Problem with the hosts file</ol>
	 */
	public final void peerNameNotResolved()
	{
		LogEvent event = peerNameNotResolvedEvent();
		// Same guard as peerNameLookupFailed, but at the "info" level with a non-error message.
		if (event.test()) event.log(peerNameNotResolvedMessage());
	}
  // ************************** server/common/error/caseSensitiveDNS **************************************
	public final LogEvent caseSensitiveDNSEvent()
	{
		// caseSensitiveDNS shares the "error" level with the four events after it.
		return getLogEvent("error");
	}

	/** @param host The host name. */
	public final LogMessage caseSensitiveDNSMessage(String host)
	{
		// The host is quoted in the text and also stored separately under the "host" field.
		return getErrorMessage().
		  setExplanation(getErrorExplanation
		    ("Case sensitivity may be a problem for "+toString(host)+".",
		    "DNS lookups for this name are case-sensitive and\n"+
		    "return different numbers of IP addresses in each case.\n"+
       	    "May cause Lorranix to get confused if you have multiple\n"+
       	    "IP addresses associated with it.", 
	        "Check your DNS configuration.  Enable logging of server/common/info\n"+
	        "log messages: then this message will be preceded by logs of the\n"+
	    	"suspect lookups.")).
		  setField("event", "caseSensitiveDNS").setField("host", host);
	}

	public final void caseSensitiveDNS(String host)
	{
		LogEvent event = caseSensitiveDNSEvent();
		if (event.test()) event.log(caseSensitiveDNSMessage(host));
	}
  // ************************** server/common/error/failedDNSlookup **************************************
	public final LogEvent failedDNSlookupEvent()
	{
		return getLogEvent("error");
	}

	/** 
	 * @param host The host name. 
	 * @param java_exception The exception thrown.
	 */
	public final LogMessage failedDNSlookupMessage(String host, Throwable java_exception)
	{
		// The exception appears twice: as text inside the description and as the object itself
		// under "java-exception".
		return getErrorMessage().
		  setExplanation(getErrorExplanation
		    ("Attempt to do a DNS lookup of "+toString(host)+" failed:\n"+
		        toString(java_exception)+".",
		    "The server won't be able to work with "+toString(host)+".", 
		    "Check your DNS configuration.")).
		  setField("event", "failedDNSlookup").setField("host", host).setField("java-exception", java_exception);
	}

	public final void failedDNSlookup(String host, Throwable java_exception)
	{
		LogEvent event = failedDNSlookupEvent();
		// Both arguments are passed straight through; the message is built only if the event is
		// enabled.
		if (event.test()) event.log(failedDNSlookupMessage(host,java_exception));
	}

  // ************************** server/common/error/webtopPoolListenerFailed **************************************
	public final LogEvent webtopPoolListenerFailedEvent()
	{
		return getLogEvent("error");
	}

	/** 
	 * @param java_exception The exception thrown.
	 */
	public final LogMessage webtopPoolListenerFailedMessage(Throwable java_exception)
	{
		// Unlike the DNS events, this message sets no "host" field, only "event" and
		// "java-exception".
		return getErrorMessage().
		  setExplanation(getErrorExplanation
		    ("Attempt to register a naming listener against ENS\n"+
		        "for the webtop pool failed:\n"+
		        toString(java_exception)+".",
		    "The server may use more memory than is necessary.", 
		    "Run lorranix restart --warm. This will cause all clients\n"+
		    "to reconnect and will disconnect anonymous and guest users.")).
		  setField("event", "webtopPoolListenerFailed").setField("java-exception", java_exception);
	}

	public final void webtopPoolListenerFailed(Throwable java_exception)
	{
		LogEvent event = webtopPoolListenerFailedEvent();
		if (event.test()) event.log(webtopPoolListenerFailedMessage(java_exception));
	}

  // ************************** server/common/error/taskFailure **************************************
	public final LogEvent taskFailureEvent()
	{
		return getLogEvent("error");
	}

	/** 
	 * @param java_exception The exception thrown.
	 */
	public final LogMessage taskFailureMessage(Throwable java_exception)
	{
		// The consequence text says only this one request failed, while other requests continue.
		return getErrorMessage().
		  setExplanation(getErrorExplanation
		    ("Attempt to process a request failed:\n"+
		        toString(java_exception)+".",
		    "One request failed, but the server will continue to process\n"+
		    "other requests.", 
		    "Report this error to customer support.")).
		  setField("event", "taskFailure").setField("java-exception", java_exception);
	}

	public final void taskFailure(Throwable java_exception)
	{
		LogEvent event = taskFailureEvent();
		if (event.test()) event.log(taskFailureMessage(java_exception));
	}

  // ************************** server/common/error/negotiateException **************************************
	public final LogEvent negotiateExceptionEvent()
	{
		return getLogEvent("error");
	}

	/** 
	 * @param java_exception The exception thrown.
	 */
	public final LogMessage negotiateExceptionMessage(Throwable java_exception)
	{
		// The description and the "java-exception" field both carry the same Throwable.
		return getErrorMessage().
		  setExplanation(getErrorExplanation
		    ("The server has encountered an exception when trying to negotiate a connection.\n"+
		        "The Exception was: "+toString(java_exception)+".",
		    "This connection and any activity relating to it will fail.", 
		    "If this happens frequently it may indicate a underlying problem with the server.")).
		  setField("event", "negotiateException").setField("java-exception", java_exception);
	}

	public final void negotiateException(Throwable java_exception)
	{
		LogEvent event = negotiateExceptionEvent();
		if (event.test()) event.log(negotiateExceptionMessage(java_exception));
	}



  // ************************** server/common/warningerror/memoryWarning **************************************
	public final LogEvent memoryWarningEvent()
	{
        // Level "warningerror", yet the message is built with getErrorMessage and
        // getErrorExplanation like the error events.
        return getLogEvent("warningerror");
	}
	
	/** 
	 * @param heap_size The current heap size, in Megabytes
	 */
	public final LogMessage memoryWarningMessage(Long heap_size)
	{
		// heap_size here is in megabytes, while memorySample takes bytes, so the two "heap-size"
		// fields carry different units.
		return getErrorMessage().
		  setExplanation(getErrorExplanation
		    ("The JVM is approaching the maximum amount of memory allowed for it. \n"+
		     "It is currently using "+toString(heap_size)+" Mb.",
		    "You may find perfomance is hindered due to lack of memory. ", 
		    "If possible, increase the amount of memory available to the\n"+
		    "Lorranix JServer.")).setField("event", "memoryWarning").setField("heap-size", heap_size);
	}	
	
	public final void memoryWarning(Long heap_size)
	{
		LogEvent event = memoryWarningEvent();
		if (event.test()) event.log(memoryWarningMessage(heap_size));
	}
	
	/**
	 * Boxes with Long.valueOf and delegates; a call with a primitive long resolves to this
	 * overload.
	 */
	public final void memoryWarning(long heap_size)
	{memoryWarning(Long.valueOf(heap_size));}

	/**
	 * Same boxing delegation for callers that want the message without logging it.
	 */
	public final LogMessage memoryWarningMessage(long heap_size)
	{return memoryWarningMessage(Long.valueOf(heap_size));}
	

  // ************************** server/common/moreinfo/memorySample **************************************
	public final LogEvent memorySampleEvent()
	{
        // "moreinfo" level, shared with logExceptionThrownWhenOutputingAttributes.
        return getLogEvent("moreinfo");
	}
	
    /** 
	 * @param heap_size The current heap size, in bytes
	 */
	public final LogMessage memorySampleMessage(final Long heap_size)
	{
		return getMessage().
		  setExplanation(getExplanation
		    (new Object() {public String toString() {
			// heap_size is final so this anonymous class can read it when toString runs.
			return ("The JVM heap size is currently at "+LogPolicy.toString(heap_size)+" bytes (including garbage).");}})).
		  setField("event", "memorySample").setField("heap-size", heap_size);
	}	
	
	public final void memorySample(Long heap_size)
	{
		LogEvent event = memorySampleEvent();
		if (event.test()) event.log(memorySampleMessage(heap_size));
	}

	/**
	 * Boxing overloads mirror the memoryWarning pair.
	 */
	public final void memorySample(long heap_size) {memorySample(Long.valueOf(heap_size));}
	public final LogMessage memorySampleMessage(long heap_size)
	{return memorySampleMessage(Long.valueOf(heap_size));}

  // ************************** server/common/info/dnsLookupResult **************************************
	public final LogEvent dnsLookupResultEvent()
	{
        return getLogEvent("info");
	}
	
    /** 
	 * @param ip_address The result of the DNS lookup
	 */
	public final LogMessage dnsLookupResultMessage(final InetAddress ip_address)
	{
		return getMessage().
		  setExplanation(getExplanation
		    (new Object() {public String toString() {
			// The address is formatted through LogPolicy.toString only when the explanation is
			// rendered.
			return ("Successful DNS lookup ("+LogPolicy.toString(ip_address)+").");}})).
		  setField("event", "dnsLookupResult").setField("ip-address", ip_address);
	}	
	
	public final void dnsLookupResult(InetAddress address)
	{
		LogEvent event = dnsLookupResultEvent();
		// The parameter called address is stored under the "ip-address" field by the message
		// method.
		if (event.test()) event.log(dnsLookupResultMessage(address));
	}

  // ************************** server/common/moreinfo/logExceptionThrownWhenOutputingAttributes **************************************
	public final LogEvent logExceptionThrownWhenOutputingAttributesEvent()
	{ return getLogEvent("moreinfo"); }

	/** 
	 * Logs information when an exception is thrown when trying to output
	 * the attributes of an entity
	 */
	public final LogMessage logExceptionThrownWhenOutputingAttributesMessage
	  (final String tfn_name, 
	   final Attributes attributes,
	   final Throwable java_exception)
	{
		// Sets three fields besides "event", each holding the same object the explanation text
		// describes.
		return getMessage().
		  setExplanation(getExplanation
			(new Object() {public String toString() {
			// The attributes and exception are formatted only when toString runs, so a costly
			// attribute dump happens only if the explanation is rendered.
			return ("An exception was caught when trying to output the attributes for " +
					LogPolicy.toString(tfn_name)+
					"\n\nThe attributes were: \n" +
					LogPolicy.toString(attributes) +
					"\n\nThe exception was: \n" +
					LogPolicy.toString(java_exception));
		}})).
		  setField("event", "logExceptionThrownWhenOutputingAttributes").
		  setField("tfn-name", tfn_name).
		  setField("attributes", attributes).
		  setField("java-exception", java_exception);
	}	
	
	public final void logExceptionThrownWhenOutputingAttributes
	  (String tfn_name, Attributes attributes, Throwable java_exception)
	{
		LogEvent event = logExceptionThrownWhenOutputingAttributesEvent();
		// Same test-then-log guard as the other events; the braces change nothing.
		if (event.test()) 
		{
			event.log(logExceptionThrownWhenOutputingAttributesMessage(tfn_name, attributes, java_exception));
		}
	}

}
