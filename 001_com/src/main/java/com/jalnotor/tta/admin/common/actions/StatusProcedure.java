/*
 * Collects the state of a set of array servers and writes it as XML through a pipeline chosen by
 * the format string. execute first settles the array authority, then writes a name map, a summary
 * or a verbose report. Both reports create one ServerQuery per server, run them through
 * runMultipleRunnables, and read the shared results and exceptions arrays, where each query fills
 * only its own index. Session counts then come either from status results that getStatusResult
 * fetched and cached per DNS name, or from directory searches done by performSearch. The setters
 * are only read by execute and the query threads, so they take effect when called before execute.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.cid.common.Alarm;
import com.jalnotor.cid.common.Procedure;
import com.jalnotor.cid.xml.XMLPipeFactory;
import com.jalnotor.cid.xml.XMLPipeLine;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.config.IBootstrapValues;
import com.jalnotor.tta.common.config.IStatusResult;
import com.jalnotor.tta.server.printing.NameMap;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.server.IServerStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.InterruptedNamingException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.xml.stream.XMLStreamException;

/**
  *  The SCO TTA status tool can display a list of running servers, operating
  *    state of the server, security level, etc.  This is the implementation of
  *    displaying that information.  This class also provides a wrapper for
  *    getting status data from remote servers, or from the server
  *    this action is being run from.
  */
public class StatusProcedure implements Procedure {
  
  /**
   * Element names used for the clock-skew section at the end of the verbose report.
   */
  private static final String CLOCKSKEWED = "clockskew";
  private static final String SKEWEDSERVER = "skewedserver";
  private static final String NAME = "name";
  /**
   * Supplies each server's role bits; execute resolves one when no setter provided it, and every
   * ServerQuery.run calls it, so it must be set before queries start.
   */
  IArrayAuthority arrayAuthority = null;
  IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
  /**
   * Keyed by DNS name; a value is either an IStatusResult or one of the two failure markers below,
   * so a name that failed once throws at once on later calls without another remote lookup; worker
   * threads share it through getStatusResult.
   */
  Hashtable statusResults = new Hashtable();
  OutputStream output;

  /**
   * Passed to XMLPipeFactory.pipe in execute; replaced by SimpleText whenever namemap is set.
   */
  String format       = "Status | Simplifying | Tree | StatusHTML";

  /**
   * Each entry must have the form .../_dns/<host>, because ServerQuery.run takes the host from
   * exactly that shape and rejects anything else.
   */
  String[] arrayServers;

  /**
   * Empty by default so writeVerbose skips the application server section.
   */
  String[] appServers = new String[0];

  /**
   * True selects writeVerbose, false selects writeSummary.
   */
  boolean verbose = true;

  boolean namemap;

  /**
   * In summary mode this makes each query skip the status bean and replaces the per-server session
   * counts with one array-wide result.
   */
  boolean global;

  /**
   * Marker objects stored in statusResults and compared by identity, so no real result can be
   * mistaken for them.
   */
  static final Object NOSTATUSRESULT = new Object();
  static final Object TIMEDOUTSTATUSRESULT = new Object();
  static Name DNS_PREFIX_NAME;
  private static final Hashtable TIMEOUT_PROPS = new Hashtable();
  /**
   * Millisecond values; the session timeout defaults to three times the lookup timeout, 21000 with
   * the default of 7000.
   */
  private static int TIMEOUT_TIME = 7000;
  private static int SESSION_TIMEOUT_TIME = TIMEOUT_TIME * 3;

  static {
    // A failure here can only come from the constant name, and it is turned into an unchecked
    // exception that fails class initialization.
    try {
      DNS_PREFIX_NAME = new CompositeName(".../_dns");
    }
    catch(NamingException ex) {
      throw new RuntimeException();
    }
    try {
      String sessionProperty = null;
      // The property is in seconds, so "5" gives 5000 ms; if it is absent, Integer.valueOf(null)
      // throws NumberFormatException and the outer catch restores 7000 and 21000.
      String timeoutProperty = System.getProperty("com.jalnotor.tta.config.notresponding.status.timeout");
      TIMEOUT_TIME = (Integer.valueOf(timeoutProperty).intValue() * 1000);
      sessionProperty = System.getProperty("com.jalnotor.tta.config.getsessions.status.timeout");
      // A bad session property resets only the session timeout, keeping the parsed lookup timeout:
      // "4" with no session value gives 4000 and 12000.
      try {
        SESSION_TIMEOUT_TIME = (Integer.valueOf(sessionProperty).intValue() * 1000);
      }
      catch (Exception e) {
        StatusLogPolicy.POLICY.unableToSetTimeouts(e);
        SESSION_TIMEOUT_TIME = TIMEOUT_TIME * 3;
      }
    }
    catch (Exception e) {
      StatusLogPolicy.POLICY.unableToSetTimeouts(e);
      TIMEOUT_TIME = 7000;
      SESSION_TIMEOUT_TIME = TIMEOUT_TIME * 3;
    }
    // Shared environment passed to most lookups in this class; it carries the lookup timeout under
    // the key read by the naming provider.
    TIMEOUT_PROPS.put("java.naming.asad.timeout", new Integer(TIMEOUT_TIME));
  }

  /**
   * A null policy falls back to the shared policy, and the default server list holds a single
   * entry built from that policy's peer DNS name.
   */
  private StatusProcedure(OutputStream stream, IBasicServerPolicy theServerPolicy ) {
    output = stream;
    if (theServerPolicy != null) {
      policy = theServerPolicy;
    }
    else {
      policy = BasicServerPolicy.getBasicServerPolicy();
    }
    arrayServers = new String[] {".../_dns/" + policy.getPeerDNSName()};
  }

  public StatusProcedure(IBasicServerPolicy theServerPolicy) {
  	this(System.out, theServerPolicy);
  }

  public StatusProcedure() {
  	this(System.out, null);
  }
  
  public StatusProcedure(OutputStream stream) {
  	this(stream, null);
  }

  public void setFormat(String theFormat) {
    format = theFormat;
  }

  public void setArrayServers(String[] theArrayServers) {
    arrayServers = theArrayServers;
  }

  public void setAppServers(String[] theAppServers) {
    appServers = theAppServers;
  }

  public void setVerbose(boolean theVerbose) {
    verbose = theVerbose;
  }

  public void setNameMap(boolean theNamemap) {
    namemap = theNamemap;
  }

  public void setGlobal(boolean theGlobal) {
    global = theGlobal;
  }

  public void setArrayAuthority(IArrayAuthority theArrayAuthority) {
    arrayAuthority = theArrayAuthority;
  }

  public IStatusResult getStatusResult()
  throws NamingException {
    return getStatusResult(null);
  }

  public IStatusResult getStatusResult(String dns)
  throws NamingException {
    return getStatusResult(dns, null);
  }

  public IStatusResult getStatusResult(String dns, String querytype)
  throws NamingException {
    return getStatusResult(dns, querytype, 0);
  }

  /**
   * Null defaults become "summary" and "localhost". A cached result is reused only when its type
   * starts with the requested query type, so a cached "summarylocalsessions3.20" answers
   * "summary", but a cached "summary" does not answer "summarylocalsessions3.20" and is fetched
   * again. A positive sessiontimeout gets its own environment; zero or less uses TIMEOUT_PROPS.
   */
  public IStatusResult getStatusResult(String dns, String querytype, int sessiontimeout)
  throws NamingException {
    if (querytype == null)
      querytype = "summary";
    IStatusResult statusresult = null;
    if (dns == null) {
      IBootstrapValues bootvals = BootstrapValues.instance();
      dns = "localhost";
    }
    Object status = statusResults.get(dns);
    if (status == NOSTATUSRESULT) {
      throw new CommunicationException();
    }
    else if (status == TIMEDOUTSTATUSRESULT) {
      throw new javax.naming.InterruptedNamingException();
    }
    if ((status != null) && (status instanceof IStatusResult)) {
      if (! (((IStatusResult)status).getStatusResultType().startsWith(querytype))) {
        status = null;
      }
    }
    Hashtable timeoutProperties;
    if (sessiontimeout > 0) {
      timeoutProperties = new Hashtable();
      timeoutProperties.put("java.naming.asad.timeout", new Integer(sessiontimeout));
    }
    else {
      timeoutProperties = TIMEOUT_PROPS;
    }
    if (status == null) {
      StringBuffer statusurl = new StringBuffer(constructUrl(dns, ".../_beans/com.jalnotor.tta.server.controls.StatusControl/"));
      statusurl.append(querytype);
      try {
        status = (IStatusResult) CCContextProvider.resolveToObjectWithURL(statusurl.toString(), timeoutProperties);
        statusResults.put(dns, status);
        StatusLogPolicy.POLICY.retrievedStatusResult(dns);
      }
      catch (InterruptedNamingException e) {
        statusResults.put(dns, TIMEDOUTSTATUSRESULT);
        StatusLogPolicy.POLICY.unableToGetStatusResult(e, dns);
        throw e;
      }
      catch (NamingException e) {
        statusResults.put(dns, NOSTATUSRESULT);
        StatusLogPolicy.POLICY.unableToGetStatusResult(e, dns);
        throw e;
      }
    }
    statusresult = (IStatusResult) status;
    return statusresult;
  }

  /**
   * The array authority is settled first because every ServerQuery asks it for the server's role.
   * If the local status result cannot be fetched, the lookup error is dropped and the authority is
   * built from the naming environment instead. After that, exactly one of the name map, summary or
   * verbose bodies is written inside a single root element. In every branch the method waits for
   * the pipeline to finish before it returns null.
   */
  @Override
  public Object execute()
  throws Exception {
    // Find the array authority
    if (arrayAuthority == null) {
      IStatusResult statusResult = null;
      try {
        statusResult = getStatusResult(null);
      }
      catch (NamingException e) {
      }
      if (statusResult != null) {
        arrayAuthority = statusResult.getArrayAuthority();
      }
      else {
        arrayAuthority = ArrayAuthority.getInstance(CCContextProvider.getTFNContextEnvironment());
      }
    }

    // Name maps are written as plain text, whatever format was set.
    if (namemap) {
      setFormat("SimpleText");
    }
    XMLPipeFactory factory = new XMLPipeFactory();
    XMLPipeLine pipe = factory.pipe(format, output);
    XMLStreamWriterWriter writer = pipe.getXMLStreamWriter();
    if (namemap) {
      writer.writeStartElement("namemap");
      writeNameMap(writer, arrayServers);
      writer.writeEndElement();
      pipe.waitForCompletion();
      return null;
    }
    writer.writeStartElement("status");
    if (!verbose) {
      writeSummary(writer, arrayServers);
    }
    else {
      writeVerbose(writer, arrayServers, appServers);
    }
    writer.writeEndElement();
    pipe.waitForCompletion();
    return null;
  }

  /**
   * Appends the name map path to each server name, for example
   * .../_dns/alpha/_service/sco/tta/status/namemap, and dumps each map found to the writer; a
   * server whose lookup fails adds nothing and raises no error.
   */
  void writeNameMap(Writer writer, String[] arrayServers)
    throws NamingException, IOException {
    CompositeName basicNamemapName = new CompositeName("_service/sco/tta/status/namemap");
    for (int i = 0; i < arrayServers.length; i++) {
      Name server = new CompositeName(arrayServers[i]);
      server.addAll(basicNamemapName);
      try {
        NameMap nameMap = (NameMap)CCContextProvider.resolveToObjectInTFN(server.toString(), TIMEOUT_PROPS);
        nameMap.dump(writer);
      }
      catch (NamingException e) {
      }
    }
  }

  /**
   * Writes one array element whose size is the number of servers, queries all servers at once,
   * then writes one server element per entry in the same order as arrayServers.
   */
  void writeSummary(XMLStreamWriterWriter writer, String[] arrayServers)
    throws NamingException, IOException, XMLStreamException {
    StatusLogPolicy.POLICY.outputtingArrayInfo();
    writer.writeStartElement("array");
    writer.writeAttribute("name", "");
    writer.writeAttribute("size", String.valueOf(arrayServers.length));
    ServerQuery[] queries = new ServerQuery[arrayServers.length];
    ServerQueryResult[] results = new ServerQueryResult[arrayServers.length];
    Exception[] exceptions = new Exception[arrayServers.length];
    for (int i = 0; i < arrayServers.length; i++) {
      queries[i] = new ServerQuery(i, arrayServers[i], results, exceptions);
    }
    runMultipleRunnables(queries);
    for (int i = 0; i < arrayServers.length; i++) {
      writer.writeStartElement("server");
      writer.writeAttribute("name", results[i].getDNS());
      // A NamingException recorded by a query stops the summary and propagates out of execute; for
      // a failed server only its name is written.
      if (exceptions[i] != null) {
        if (exceptions[i] instanceof NamingException) {
          throw (NamingException)exceptions[i];
        }
      }
      else {
        // bit 1 of the role marks the primary server
        if (0 != (results[i].getRole() & 1)) {
          writer.writeAttribute("type", "primary");
        }
        else {
          writer.writeAttribute("type", "secondary");
        }
        // The state is one of started, stopped or notresponding, as set by ServerQuery.run.
        writer.writeAttribute("state", results[i].getState());
        String securityLevel = results[i].getSeclevel();
        if (securityLevel != null) {
          writer.writeAttribute("securitylevel", securityLevel);
        }
      }
      writer.writeEndElement();
    }
    writer.writeEndElement();
    // The array section is flushed before the session lookups begin.
    writer.flush();


    StatusLogPolicy.POLICY.outputtingWebtopSesisonInfo();
    if (global) {
      // Keep the DNS of the first server and replace the per-server
      // results with one array-wide session summary.
      String DNS = results[0].getDNS();
      results = new ServerQueryResult[1];
      results[0] = new ServerQueryResult();
      results[0].setDNS(DNS);
      // The array-wide result is fetched for localhost with the longer session timeout; its type
      // starts with "summary", so it can also answer later plain summary requests from the cache.
      results[0].setStatusResult(getStatusResult(null, "summarysessions3.20", SESSION_TIMEOUT_TIME));
    }
    // Both session sections read the same results array, so each server's status result or server
    // status is reused instead of being queried again.
    writeSessionsFromServerResults(writer, "webtopserver", "scottawebtopsession", results, "scottasessionsecurity");
    
    StatusLogPolicy.POLICY.outputtingEmulatorSessionInfo();
    writeSessionsFromServerResults(writer, "emulatorserver", "scottaapplicationsession", results, "scottapename");
  }

  /**
   * Writes onto the element the caller has just opened: on success a size attribute followed by
   * one sessions element per type; on a search failure only an error element, with no size
   * attribute, and the counts are skipped.
   */
  void writeSessionsFromTFN(XMLStreamWriterWriter templateEngine, DirContext context, Name searchBase, String filter, String element)
  throws NamingException, IOException, XMLStreamException {
    Hashtable values = new Hashtable();
    int size = 0;
    try {
      size = performSearch(context, searchBase, filter, element, values);
    }
    catch (NamingException e) {
      StatusLogPolicy.POLICY.outputFailedDuringSearch(e);
      if (e instanceof InterruptedNamingException) {
        templateEngine.writeStartElement("interruptednamingexception");
        templateEngine.writeEndElement();
      }
      else {
        String message = e.getMessage() + " - " + searchBase.toString();
        templateEngine.writeStartElement("namingexception");
        templateEngine.writeCharacters(message);
        templateEngine.writeEndElement();
      }
      return;
    }
    writeSessionsFromValues(templateEngine, size, values);
  }

  /**
   * Counts the entries of class filterClass below searchBase, grouped by the value of their
   * filterElement attribute. Entries without that attribute are counted as "unknown". Three hits
   * with values A, A and none give a size of 3 and the counts {A:[2], unknown:[1]}. The counters
   * are one-element int arrays updated in place, so the caller's dictionary must only hold such
   * arrays. The alarm uses the session timeout and is cancelled in the finally block on every
   * exit.
   */
  int performSearch(DirContext context, Name searchBase, String filterClass, String filterElement, Dictionary values)
    throws NamingException {
    Alarm alarm = Alarm.setAlarm(SESSION_TIMEOUT_TIME);
    try {
      int size = 0;
      // The class name is passed as a filter argument, so the directory search escapes it instead
      // of it being pasted into the filter text.
      String filter = "(objectclass={0})";
      String[] filterArgs = new String[] {filterClass};
      String[] returnAttributes = new String[] {filterElement};
      SearchControls searchControls = new SearchControls();
      searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      searchControls.setReturningAttributes(returnAttributes);
      StatusLogPolicy.POLICY.outputSearchParameters(searchBase.toString(),
    		  filter, filterArgs, searchControls);
      Object resolvedObject = context.lookup(searchBase);
      NamingEnumeration searchEnum = context.search(searchBase, filter, filterArgs, searchControls);
      StatusLogPolicy.POLICY.calculatingSessionTypes();
      while (searchEnum.hasMore()) {
        SearchResult result = (SearchResult)searchEnum.next();
        String typeClass = "unknown";
        Attributes attributes = result.getAttributes();
        Attribute attribute = attributes.get(returnAttributes[0]);
        if (attribute != null) {
          typeClass = String.valueOf(attribute.get()); 
        }
        size++;
        int[] intValue = (int[])values.get(typeClass);
        if (intValue == null) {
          values.put(typeClass, new int[] {1});
        }
        else {
          intValue[0]++;
        }
      }
      return size;
    }
    finally {
      alarm.cancel();
    }
  }


  /**
   * For each array server it writes a server element holding its role and state, its start time
   * when known, and its own webtop and emulator session counts. A clock-skew section follows, and
   * then, when application servers were given, their session counts.
   */
  void writeVerbose(XMLStreamWriterWriter templateEngine, String[] arrayServers, String[] appServers)
    throws NamingException, IOException, XMLStreamException {

    StatusLogPolicy.POLICY.outputtingArrayInfo();

    ServerQuery[] queries = new ServerQuery[arrayServers.length];
    ServerQueryResult[] results = new ServerQueryResult[arrayServers.length];
    Exception[] exceptions = new Exception[arrayServers.length];
    for (int i = 0; i < arrayServers.length; i++) {
      queries[i] = new ServerQuery(i, arrayServers[i], results, exceptions);
    }
    runMultipleRunnables(queries);
    // Maps each server name to its current time as a string; servers without a server status
    // contribute "0".
    HashMap clockskew = new HashMap(results.length);
    String primaryDNS = null;
    for (int i = 0; i < results.length; i++) {
      String name = results[i].getDNS();
      templateEngine.writeStartElement("server");
      templateEngine.writeAttribute("name", name);
      if (exceptions[i] != null) {
        if (exceptions[i] instanceof NamingException) {
          throw (NamingException)exceptions[i];
        }
      }

      templateEngine.writeStartElement("arrayserver");
      templateEngine.writeAttribute("name", "");
      int role = results[i].getRole();
      if (0 != (role & 1)) {
        templateEngine.writeAttribute("type", "primary");
        primaryDNS = name;
      }
      else {
        templateEngine.writeAttribute("type", "secondary");
      }
      StatusLogPolicy.POLICY.outputServerRole(name, ((0 != (role & 1))
    		  ? "primary"
    		  : "secondary"));
      templateEngine.writeAttribute("state", results[i].getState());
      String securityLevel = results[i].getSeclevel();
      if (securityLevel != null) {
        templateEngine.writeAttribute("securitylevel", securityLevel);
      }
      templateEngine.writeEndElement();
      
      // Present only for servers whose status was retrieved, so stopped or unresponsive servers
      // get no starttime element.
      IServerStatus serverStatus = results[i].getServerStatus();
      if (serverStatus != null) {
        templateEngine.writeStartElement("starttime");
        templateEngine.writeAttribute("name", "");
        templateEngine.writeCharacters(serverStatus.getServerStartTime().toString());
        templateEngine.writeEndElement();
        StatusLogPolicy.POLICY.outputLongServerState(name, "up",
        		serverStatus.getServerStartTime(), securityLevel);
      }

      StatusLogPolicy.POLICY.outputtingWebtopSesisonInfo();
      // Passing a one-element array keeps the counts for this server alone instead of summing
      // across the array.
      writeSessionsFromServerResults(templateEngine, "webtopserver",
    		  "scottawebtopsession", new ServerQueryResult[] { results[i] },"scottasessionsecurity");

      StatusLogPolicy.POLICY.outputtingEmulatorSessionInfo();
      writeSessionsFromServerResults(templateEngine, "emulatorserver",
    		  "scottaapplicationsession", new ServerQueryResult[] { results[i] }, "scottapename");

      clockskew.put(name, Long.toString(results[i].getServerTime()));
      templateEngine.writeEndElement();
    }

    // Report servers whose clock differs from the primary's by 30 seconds or more
    if (clockskew.size() > 1) {
      templateEngine.writeStartElement(CLOCKSKEWED);
      // With a primary time of 1000000, a server at 1031000 differs by 31000 and is listed, one at
      // 1029999 is not. Servers reporting 0 are skipped. Without a primary, or with a primary time
      // of 0, the element is written empty.
      long primaryTime = (primaryDNS == null) ? 0 : Long.parseLong((String)clockskew.remove(primaryDNS));
      ArrayList skewedServers = new ArrayList();
      if (primaryTime != 0) {
        for (Iterator dnses = clockskew.keySet().iterator(); dnses.hasNext() ;) {
          String dns = (String)dnses.next();
          String time = (String)clockskew.get(dns);
          long serverTime = Long.parseLong(time);
          if (serverTime != 0) {
            if (Math.abs(primaryTime - serverTime) >= 30000) {
              templateEngine.writeStartElement(SKEWEDSERVER);
              templateEngine.writeCharacters(dns);
              templateEngine.writeEndElement();
            }
          }
        }
      }
      templateEngine.writeEndElement();
    }
    templateEngine.flush();

    // The views context is resolved once for all application servers; if that fails, each
    // appserver element is written with just its name.
    if (appServers.length != 0) {
      DirContext ctx;
      ctx = null;
      try {
        ctx = CCContextProvider.resolveToContextInTFN(".../_service/sco/tta/views", TIMEOUT_PROPS);
      }
      catch (NamingException ne) {
      }

      // begin appservers element:
      templateEngine.writeStartElement("appservers");
      for (int i = 0; i < appServers.length; i++) {
        templateEngine.writeStartElement("appserver");
        templateEngine.writeAttribute("name", appServers[i]);
        if (ctx != null) {
          // Searches under _tier3host/<application server name> inside the views context.
          Name applicationServerName = new CompositeName().add("_tier3host").add(appServers[i]);
          // output application session information:
          StatusLogPolicy.POLICY.outputtingApplicationSessionInfo();
          templateEngine.writeStartElement("applicationserver");
          templateEngine.writeAttribute("name", "");
          writeSessionsFromTFN(templateEngine, ctx, applicationServerName, "scottaapplicationsession", "scottapename");
          templateEngine.writeEndElement();
        }
        templateEngine.writeEndElement();
      }
      // finish appservers element:
      templateEngine.writeEndElement();
    }
    return;
  }

  /**
   * A single query runs on the calling thread. Any other count, including zero, starts one named
   * thread per query and joins them in order while an alarm of one and a half lookup timeouts
   * (10500 ms at the default) is held; an interrupted join is ignored and the loop moves on to the
   * next thread. The alarm is cancelled once all joins return.
   */
  void runMultipleRunnables(ServerQuery[] queryRunnables) {
    int length = queryRunnables.length;
    boolean multi;
    if (length == 1) { 
      multi = false;
    }
    else {
      multi = true;
    }
    Thread[] queryThreads = new Thread[length];

    if (multi) {
      for (int i=0 ; i < length ; i++) {
        queryThreads[i] = new Thread(queryRunnables[i], "status for " + queryRunnables[i].getName());
        queryThreads[i].start();
      }
      Alarm alarm = Alarm.setAlarm(TIMEOUT_TIME * 3 / 2);
      try {
        for (int i=0 ; i < length ; i++) {
          try {
            queryThreads[i].join();
          }
          catch (InterruptedException e) {
          }
        }
      }
      finally {
        alarm.cancel();
      }
    }
    else {
      for (int i=0 ; i < length ; i++) {
        queryRunnables[i].run();
      }
    }
  }
 
  /**
   * For each server, counts come from its cached status result when one exists. Otherwise they
   * come from a search of that server's session context when it answered, and otherwise it adds
   * nothing. Per-type counts are merged by key: {x:2} and {x:1, y:4} give a total of 7 with x=3
   * and y=4. The merged counts are written first, then one error element for each server whose
   * lookup failed.
   */
  void writeSessionsFromServerResults(XMLStreamWriterWriter templateEngine, String type, String fieldName, ServerQueryResult[] serverResults, String attributeName) 
  throws IOException, XMLStreamException {
    ServerQueryResult result;
    IStatusResult statusResult;
    Vector errors = new Vector();
    Vector errorDNSs = new Vector();
    int total = 0;
    Hashtable dTypeValues = new Hashtable();
    DirContext myContext = null;
    CompositeName emptyName = new CompositeName();
    for (int i = 0; i < serverResults.length; i++) {
      int size = 0;
      Dictionary typeValues = new Hashtable();
      result = serverResults[i];
      statusResult = result.getStatusResult();
      try {
        if (statusResult != null) {
        	size = statusResult.getSessionsCount(fieldName);
        	typeValues = statusResult.getSessionsTypes(fieldName);
        } else if (result.getServerStatus() != null) {
        	// The session context is resolved for each server that needs it. If resolving it
        	// fails, the method returns without writing the element.
        	myContext = null;
        	if (myContext == null) {
        		try {
                myContext = CCContextProvider.resolveToContextInTFN(policy.getTFNRemoteServiceRoot(result.getDNS(),
                  "session").toString(), 
                  TIMEOUT_PROPS);
        		}catch (NamingException e){
        			StatusLogPolicy.POLICY.outputFailedDuringSearch(e);
        			return;
        		}
            
          }
          typeValues = new Hashtable();
          // The empty name makes the search start at the root of the resolved session context.
          size = performSearch(myContext, emptyName, fieldName, attributeName, typeValues);
          
        }
      }
      catch (NamingException e) {
        StatusLogPolicy.POLICY.outputFailedDuringSearch(e);
        errors.addElement(e);
        errorDNSs.addElement(result.getDNS());
      }
      total += size;
      for (Enumeration types = typeValues.keys();types.hasMoreElements();) {
        Object next = types.nextElement();
        int[] intValue = (int[])typeValues.get(next);
        int value = intValue[0];
        if (!dTypeValues.containsKey(next)) {
          dTypeValues.put(next, new int[] {value});
        }
        else {
          int[] oldValue = (int[])dTypeValues.get(next);
          oldValue[0] += value;
        }
      }
    }
    templateEngine.writeStartElement(type);
    templateEngine.writeAttribute("name", "");
    writeSessionsFromValues(templateEngine, total, dTypeValues);
    Enumeration errorEnum = errors.elements();
    Enumeration dnsEnum = errorDNSs.elements();
    while (errorEnum.hasMoreElements() && dnsEnum.hasMoreElements()) {
      NamingException e = (NamingException)errorEnum.nextElement();
      String DNS = (String)dnsEnum.nextElement();
      if (e instanceof InterruptedNamingException) {
        templateEngine.writeStartElement("interruptednamingexception");
        templateEngine.writeEndElement();
      }
      else {
        // Falls back to toString when the exception has no message, so the element always has text
        // before the server name.
        String message = e.getMessage();
        if (message == null) {
          message = e.toString();
        }
        templateEngine.writeStartElement("namingexception");
        templateEngine.writeCharacters(message + " - " + DNS);
        templateEngine.writeEndElement();
      }
    }
    templateEngine.writeEndElement();
  }

  /**
   * Writes an attribute first, so it must be called right after the enclosing start element and
   * before any child. The type order follows the dictionary's enumeration, not insertion order,
   * and every key must be a String.
   */
  void writeSessionsFromValues(XMLStreamWriterWriter templateEngine, int size, Dictionary values) throws IOException, XMLStreamException {
    templateEngine.writeAttribute("size", String.valueOf(size));
    for (Enumeration types = values.keys();types.hasMoreElements();) {
      String next = (String)types.nextElement();
      int[] intValue = (int[])values.get(next);
      int value = intValue[0];
      StatusLogPolicy.POLICY.outputConnectionType(next, value);
      templateEngine.writeStartElement("sessions");
      templateEngine.writeAttribute("type", next);
      templateEngine.writeCharacters(String.valueOf(value));
      templateEngine.writeEndElement();
    }
  }

  private String constructUrl(String dns, String path) {
    IBootstrapValues bootvals = BootstrapValues.instance();
    String scheme = "asad";
    StringBuffer url = new StringBuffer(scheme);
    url.append("://");
    url.append(dns);
    url.append(":");
    url.append(bootvals.getPeerPort());
    url.append("/");
    url.append(path);
    return url.toString();
  }
  
  /**
   * Each instance writes only index n of the shared results and exceptions arrays, so parallel
   * queries never touch the same slot. It also reads the outer instance's server list, authority
   * and flags.
   */
  class ServerQuery implements Runnable {

    int n;
    String name;
    ServerQueryResult[] results;
    Exception[] exceptions;

    ServerQuery(int i, String theName, ServerQueryResult[] theResults, Exception[] theExceptions) {
      n = i;
      name = theName;
      results = theResults;
      exceptions = theExceptions;
    }

    public String getName() {
      return name;
    }

    @Override
    public void run() {
      try {
        // The slot is filled and the state preset to notresponding before any remote call, so the
        // caller finds a result even when later steps fail.
        results[n] = new ServerQueryResult();
        CompositeName basicStatusName = new CompositeName("_service/sco/tta/status/server");
        Name server = new CompositeName(arrayServers[n]);
        String dns;
        // ".../_dns" has two components, so ".../_dns/alpha" is accepted with host "alpha", while
        // ".../_dns/a/b" or a name without the prefix throws an InternalError, which none of the
        // catches below handle.
        if (
          server.startsWith(DNS_PREFIX_NAME) &&
          server.size() == DNS_PREFIX_NAME.size() + 1)
          dns = server.get(DNS_PREFIX_NAME.size());
          else throw new InternalError("Invalid server name: " + arrayServers[n]);
        results[n].setDNS(dns);
        results[n].setState("notresponding");
        StatusLogPolicy.POLICY.outputArrayServerName(dns);
        // A failure here reaches the outer catch and is recorded in exceptions, which makes the
        // report methods rethrow it.
        int role = arrayAuthority.getServerRole(dns);
        results[n].setRole(role);
        StatusLogPolicy.POLICY.outputServerRole(dns, ((0 != (role & 1)) ? "primary" : "secondary"));
        server.addAll(basicStatusName);
        try {
          Object status = null;
          IServerStatus serverStatus = null;
          boolean tryURL = false;
          try {
            // A global summary gets its sessions from one array-wide result, so the per-server
            // status bean is skipped and the server status is read directly by URL.
            if (global && (!verbose)) {
              tryURL = true;
            }
            else {
              IStatusResult statusResult = getStatusResult(dns, "summarylocalsessions3.20", SESSION_TIMEOUT_TIME);
              results[n].setStatusResult(statusResult);
              status = statusResult.getServerStatus();
            }
          }
          catch (InterruptedNamingException ine) {
            throw ine;
          }
          catch (ServiceUnavailableException sue) {
            throw sue;
          }
          catch (NamingException e) {
            tryURL = true;
          }
          if (tryURL) {
            status = CCContextProvider.resolveToObjectWithURL(constructUrl(dns, server.toString()), TIMEOUT_PROPS);
          }
          serverStatus = (IServerStatus)status;
          String securityLevel;
          // Value 1 maps to STD, 3 to STD_SSL, and every other value to SSL.
          if (serverStatus.isAcceptingSecureConnections() == 1) {
            securityLevel = "STD";
          }
          else {
            if (serverStatus.isAcceptingSecureConnections() == 3) {
              securityLevel = "STD_SSL";
            }
            else {
              securityLevel = "SSL";
            }
          }
          results[n].setState("started");
          results[n].setSeclevel(securityLevel);
          results[n].setServerStatus(serverStatus);
          StatusLogPolicy.POLICY.outputServerStateAndSecurity(dns, "up", securityLevel);
        }
        catch (NamingException e) {
          if ((e instanceof InterruptedNamingException) || (e instanceof ServiceUnavailableException)) {
            StatusLogPolicy.POLICY.outputServerState(dns, "not responding");
            results[n].setState("notresponding");
          }
          else {
            StatusLogPolicy.POLICY.outputServerState(dns, "stopped");
            results[n].setState("stopped");
          }
          results[n].setSeclevel(null);
          results[n].setNamingException(e);
        }
        catch (Exception e) {
          StatusLogPolicy.POLICY.outputFailedDuringSearch(e);
        }
      }
      catch (NamingException e) {
        StatusLogPolicy.POLICY.outputFailedDuringSearch(e);
        exceptions[n] = e;
      }
    }
  }

  /**
   * Filled by one ServerQuery and read by the report methods after the queries have been joined.
   */
  static class ServerQueryResult {
    String dns;
    int role;
    String state;
    String seclevel;
    IStatusResult statresult;
    IServerStatus serverstatus;
    NamingException ne; 

    String getDNS() {
      return dns;
    }
    
    String getState() {
      return state;
    }
    
    String getSeclevel() {
      return seclevel;
    }
    
    int getRole() {
      return role;
    }
    
    IStatusResult getStatusResult() {
      return statresult;
    }
    
    IServerStatus getServerStatus() {
      return serverstatus;
    }
    
    NamingException getNamingException() {
      return ne;
    }
    
    /**
     * Returns 0 when no server status was retrieved; writeVerbose treats 0 as no known time and
     * leaves that server out of the skew check.
     */
    long getServerTime() {
      if (serverstatus != null) {
        return serverstatus.getCurrentTime();
      }
      return 0;
    }
    
    void setDNS(String d) {
      dns = d;
    }
    
    void setState(String s) {
      state = s;
    }
    
    void setSeclevel(String s) {
      seclevel = s;
    }
    
    void setRole(int r) {
      role = r;
    }
    
    void setStatusResult(IStatusResult r) {
      statresult = r;
    }
    
    void setServerStatus(IServerStatus s) {
      serverstatus = s;
    }
    
    void setNamingException(NamingException n) {
      ne = n;
    }

  }
}
