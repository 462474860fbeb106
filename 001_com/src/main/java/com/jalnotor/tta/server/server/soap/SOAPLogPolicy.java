/*
 * Defines the SOAP subsystem's log events under the category "server/soap", all reached through
 * the single shared POLICY instance. Each event is a group of three members: an ...Event method
 * that picks the LogEvent for a level name, a ...Message method that builds a LogMessage with an
 * explanation and named fields, and a void method that tests the event and builds and logs the
 * message only when the test passes. Events at the moreinfo and info levels wrap their text in an
 * anonymous object whose toString builds the string. Error-level events build their text at once
 * through getErrorExplanation. Callers may also test an event themselves before doing extra work,
 * as SOAPController does around each SOAP call.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

public class SOAPLogPolicy extends LogPolicy
{
	/**
	 * The only instance, created when the class loads; callers share it and its event lookups.
	 */
	public static final SOAPLogPolicy POLICY = new SOAPLogPolicy();

	/* The log category for this policy. */
	public static final String CATEGORY = "server/soap";
	/**
	 * Private, so POLICY stays the only instance and its category is always CATEGORY.
	 */
	private SOAPLogPolicy()
	{
		super(CATEGORY);
	}

	/**
	 * Uses the "moreinfo" level name. SOAPController tests this event once before reading the
	 * search results, and skips the loadedBean call for every bean when it is off.
	 */
	public final LogEvent loadedBeanEvent()
        {
                return getLogEvent("moreinfo");
        }
        public final LogMessage loadedBeanMessage(final String java_class)
        {
                // The anonymous object puts off the concatenation until toString is called, so an
                // explanation that is never rendered never builds its string.
                Object explanation = getExplanation(new Object(){
                public String toString()
                {
                        return ("Loaded a SOAP processor: " + LogPolicy.toString(java_class));
                }});
                // The "java-class" field holds whatever string is passed; SOAPController passes
                // the lower-cased short bean key, not a full class name.
                return getMessage()
                        .setExplanation(explanation)
                        .setField("event", "loadedBean")
                        .setField("java-class", java_class);
        }
        public final void loadedBean(final String java_class)
        {
                LogEvent le = loadedBeanEvent();
                // Testing first means a disabled level creates no LogMessage or explanation
                // object; every void method below repeats this guard.
                if (le.test())
                        le.log(loadedBeanMessage(java_class));
        }



	public final LogEvent failedToLoadBeanEvent()
        {
                // A bean that fails to load is reported at the same moreinfo level as a success,
                // so with that level off the failure is not logged here. SOAPController then
                // leaves that key out of the new table.
                return getLogEvent("moreinfo");
        }
        public final LogMessage failedToLoadBeanMessage(final String java_class, final Throwable java_exception)
        {
                Object explanation = getExplanation(new Object(){
                public String toString()
                {
                        // A newline separates the processor name from the exception text in the
                        // rendered explanation.
                        return ("Failed to load SOAP processor: " + LogPolicy.toString(java_class) + "\n" + LogPolicy.toString(java_exception));
                }});
                return getMessage()
                        .setExplanation(explanation)
                        .setField("event", "failedToLoadBean")
                        .setField("java-class", java_class)
                        .setField("java-exception", java_exception);
        }
        public final void failedToLoadBean(final String java_class, final Throwable java_exception)
        {
                LogEvent le = failedToLoadBeanEvent();
                if (le.test())
                        le.log(failedToLoadBeanMessage(java_class, java_exception));
        }



	/**
	 * Per-method load event, also at moreinfo; its message adds a "service-method" field to
	 * "java-class".
	 */
	public final LogEvent loadedMethodEvent()
        {
                return getLogEvent("moreinfo");
        }
        public final LogMessage loadedMethodMessage(final String java_class, final String service_method)
        {
                Object explanation = getExplanation(new Object(){
                public String toString()
                {
                        // Rendered in the shape class->method(), matching the call notation used
                        // by the started and finished events.
                        return ("Loaded a SOAP method on a processor: " + LogPolicy.toString(java_class) + "->" + LogPolicy.toString(service_method) + "()");
                }});
                return getMessage()
                        .setExplanation(explanation)
                        .setField("event", "loadedMethod")
                        .setField("java-class", java_class)
                        .setField("service-method", service_method);
        }
        public final void loadedMethod(final String java_class, final String service_method)
        {
                LogEvent le = loadedMethodEvent();
                if (le.test())
                        le.log(loadedMethodMessage(java_class, service_method));
        }



	public final LogEvent startedSOAPCallEvent()
        {
                return getLogEvent("moreinfo");
        }
        /**
         * call_count is a boxed Integer so that it can go straight into setField and
         * LogPolicy.toString; the int overloads below box and delegate here.
         */
        public final LogMessage startedSOAPCallMessage(final Integer call_count, final String java_class, final String service_method)
        {
                Object explanation = getExplanation(new Object(){
                public String toString()
                {
                        // The count lets the started entry be matched with the finished entry for
                        // the same call.
                        return ("Started " + LogPolicy.toString(java_class) + "->" + LogPolicy.toString(service_method) + ". Count is " + LogPolicy.toString(call_count) + ". ");
                }});
                return getMessage()
                        .setExplanation(explanation)
                        .setField("event", "startedSOAPCall")
                        .setField("call-count", call_count)
                        .setField("java-class", java_class)
                        .setField("service-method", service_method);
        }
        public final void startedSOAPCall(final Integer call_count, final String java_class, final String service_method)
        {
                LogEvent le = startedSOAPCallEvent();
                if (le.test())
                        le.log(startedSOAPCallMessage(call_count, java_class, service_method));
        }
        /**
         * Int overload, so SOAPController can pass its int counter directly; Integer.valueOf boxes
         * it and the Integer version builds the message.
         */
        public final LogMessage startedSOAPCallMessage(final int call_count, final String java_class, final String service_method)
        {
                return startedSOAPCallMessage(Integer.valueOf(call_count), java_class, service_method);
        }
        /**
         * Boxes and delegates, so the level test runs once, inside the Integer overload.
         */
        public final void startedSOAPCall(final int call_count, final String java_class, final String service_method)
        {
                startedSOAPCall(Integer.valueOf(call_count), java_class, service_method);
        }



	/**
	 * Finished events share the moreinfo level with started ones, so either both appear or neither
	 * does, and the shared count pairs them.
	 */
	public final LogEvent finishedSOAPCallEvent()
        {
                return getLogEvent("moreinfo");
        }
        public final LogMessage finishedSOAPCallMessage(final Integer call_count, final String java_class, final String service_method)
        {
                Object explanation = getExplanation(new Object(){
                public String toString()
                {
                        // The trailing spaces are part of the logged explanation text.
                        return ("Finished " + LogPolicy.toString(java_class) + "->" + LogPolicy.toString(service_method) + ". Count is " + LogPolicy.toString(call_count) + ".   ");
                }});
                return getMessage()
                        .setExplanation(explanation)
                        .setField("event", "finishedSOAPCall")
                        .setField("call-count", call_count)
                        .setField("java-class", java_class)
                        .setField("service-method", service_method);
        }
        public final void finishedSOAPCall(final Integer call_count, final String java_class, final String service_method)
        {
                LogEvent le = finishedSOAPCallEvent();
                if (le.test())
                        le.log(finishedSOAPCallMessage(call_count, java_class, service_method));
        }
        /**
         * Same boxing as the started overloads, for callers holding an int count.
         */
        public final LogMessage finishedSOAPCallMessage(final int call_count, final String java_class, final String service_method)
        {
                return finishedSOAPCallMessage(Integer.valueOf(call_count), java_class, service_method);
        }
        /**
         * Delegates to the Integer overload, which tests the level before building anything.
         */
        public final void finishedSOAPCall(final int call_count, final String java_class, final String service_method)
        {
                finishedSOAPCall(Integer.valueOf(call_count), java_class, service_method);
        }



	public final LogEvent soapCallFailedEvent()
        {
                // Failed calls use the "info" level name, apart from the per-call moreinfo events,
                // so failures can be enabled without start and finish tracing.
                return getLogEvent("info");
        }
        /**
         * The fault code, fault string and exception go both into the lazily built explanation and
         * into three separate fields.
         */
        public final LogMessage soapCallFailedMessage(final String fault_code, final String fault_string, final Throwable java_exception)
        {
                Object explanation = getExplanation(new Object(){
                public String toString()
                {
                        return ("A SOAP request failed.\nFault code : " + LogPolicy.toString(fault_code) + "\nFault details : " + LogPolicy.toString(fault_string) + "\nException was: " + LogPolicy.toString(java_exception));
                }});
                return getMessage()
                        .setExplanation(explanation)
                        .setField("event", "soapCallFailed")
                        .setField("fault-code", fault_code)
                        .setField("fault-string", fault_string)
                        .setField("java-exception", java_exception);
        }
        public final void soapCallFailed(final String fault_code, final String fault_string, final Throwable java_exception)
        {
                LogEvent le = soapCallFailedEvent();
                if (le.test())
                        le.log(soapCallFailedMessage(fault_code, fault_string, java_exception));
        }


	public final LogEvent requestErrorEvent()
        {
                // Uses the "error" level and getErrorMessage. Unlike soapCallFailed, its
                // explanation is built at once inside requestErrorMessage, though only after
                // requestError's test passes.
                return getLogEvent("error");
        }
        public final LogMessage requestErrorMessage(final String fault_code, final String fault_string,final Throwable java_exception)
        {
                // The three strings describe what happened, its effect, and what to do; the clock
                // advice is only guidance text.
                Object explanation = getErrorExplanation("An error occured while handling a SOAP request.\nFault code : " + toString(fault_code) + "\nFault details : " + toString(fault_string) + "\nException was: " + toString(java_exception),
                        "The request has failed.",
                        "Consult the details of the Fault for further information.\nIf using the SGD Gateway, confirm that the SGD server and \nSGD Gateway clocks are synchronized.");
                return getErrorMessage()
                        .setExplanation(explanation)
                        .setField("event", "requestError")
                        .setField("fault-code", fault_code)
                        .setField("fault-string", fault_string)
                        .setField("java-exception", java_exception);
        }
        public final void requestError(final String fault_code, final String fault_string,final Throwable java_exception)
        {
                LogEvent le = requestErrorEvent();
                if (le.test())
                        le.log(requestErrorMessage(fault_code, fault_string, java_exception));
        }


	/**
	 * ignoringPool and usingPool report the same configuration conflict from two sides, one for
	 * each pool dropped and one for the pool kept; both carry only a "pool-name" field.
	 */
	public final LogEvent ignoringPoolEvent()
        {
                return getLogEvent("error");
        }
        public final LogMessage ignoringPoolMessage(final String pool_name)
        {
                // The trailing spaces in the first and third strings are part of the logged text.
                Object explanation = getErrorExplanation("Invalid configuration specifies both dedicated and generic pools. ",
                        "Ignoring pool : " + toString(pool_name),
                        "Modify configuration value.  ");
                return getErrorMessage()
                        .setExplanation(explanation)
                        .setField("event", "ignoringPool")
                        .setField("pool-name", pool_name);
        }
        public final void ignoringPool(final String pool_name)
        {
                LogEvent le = ignoringPoolEvent();
                if (le.test())
                        le.log(ignoringPoolMessage(pool_name));
        }


	public final LogEvent usingPoolEvent()
        {
                return getLogEvent("error");
        }
        public final LogMessage usingPoolMessage(final String pool_name)
        {
                // Unlike ignoringPool, the name here is the pool kept, and the text says every
                // other pool is ignored.
                Object explanation = getErrorExplanation("Invalid configuration specifies both dedicated and generic pools. ",
                        "Using pool : " + toString(pool_name) + ". Ignoring all other pools.",
                        "Modify configuration value.  ");
                return getErrorMessage()
                        .setExplanation(explanation)
                        .setField("event", "usingPool")
                        .setField("pool-name", pool_name);
        }
        public final void usingPool(final String pool_name)
        {
                LogEvent le = usingPoolEvent();
                if (le.test())
                        le.log(usingPoolMessage(pool_name));
        }


	/**
	 * SOAPController.reloadLoginBeans logs this when the "webtopsession" entry is absent or its
	 * beenLoaded call throws. It catches every Exception there and does not rethrow, so this entry
	 * is the only sign of the failure.
	 */
	public final LogEvent reloadLoginBeansFailedEvent()
        {
                return getLogEvent("error");
        }
        public final LogMessage reloadLoginBeansFailedMessage(final Throwable java_exception)
        {
                // Only the exception is recorded; no bean name is passed, because the caller
                // reloads a single fixed entry.
                Object explanation = getErrorExplanation("Failed to reload the login bean properties.\n" + toString(java_exception),
                        "The bean properties may not be up to date on this server.",
                        "Restart the server.");
                return getErrorMessage()
                        .setExplanation(explanation)
                        .setField("event", "reloadLoginBeansFailed")
                        .setField("java-exception", java_exception);
        }
        public final void reloadLoginBeansFailed(final Throwable java_exception)
        {
                LogEvent le = reloadLoginBeansFailedEvent();
                if (le.test())
                        le.log(reloadLoginBeansFailedMessage(java_exception));
        }


	public final LogEvent setupFailureEvent()
        {
                // Setup failures use the "fatalerror" level. SOAPController logs them when the
                // constructor's context lookup fails, and when a cache reload gives up after more
                // than ten failed attempts.
                return getLogEvent("fatalerror");
        }
        public final LogMessage setupFailureMessage(final String tfn_name, final Throwable java_exception)
        {
                // tfn_name is the context path whose lookup or search failed; the explanation
                // warns that the SOAP interface will not function.
                Object explanation = getErrorExplanation("Failed to initialise SOAP controller because name lookup failed: " + toString(tfn_name) + "\nException was: " + toString(java_exception) + ".",
                        "The SOAP interface will not function.",
                        "Make sure the var/serverconfig/global/beans directory is still there.");
                return getErrorMessage()
                        .setExplanation(explanation)
                        .setField("event", "setupFailure")
                        .setField("tfn-name", tfn_name)
                        .setField("java-exception", java_exception);
        }
        /**
         * Same guard as the other events: no message is built unless the fatalerror level passes
         * its test.
         */
        public final void setupFailure(final String tfn_name, final Throwable java_exception)
        {
                LogEvent le = setupFailureEvent();
                if (le.test())
                        le.log(setupFailureMessage(tfn_name, java_exception));
        }

}
