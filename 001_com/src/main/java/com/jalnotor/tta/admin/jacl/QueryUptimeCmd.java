/*
 * Reports uptime for one named server, or for every array member, as an XML document sent through
 * a caller-given pipe spec to standard output. namingCmdProc builds the server list and opens the
 * writer. It writes a query element holding the server count and one shared time stamp, then calls
 * writeUptime for each server in turn. writeUptime writes a server element whose role type and
 * started or stopped state come from the array authority and from the status object under that
 * server's status root.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.server.IServerStatus;

public class QueryUptimeCmd extends BaseNamingCmd
{
  /**
   * Array authority fetched on the first writeUptime call and reused for each later server handled
   * by the same command instance.
   */
  IArrayAuthority arrayAuthority;

  public QueryUptimeCmd()
  {
    super("failed");
  }

  public void namingCmdProc(tcl.lang.Interp interp, tcl.lang.TclObject argv[])
    throws tcl.lang.TclException, javax.naming.NamingException
  {
    // Expects the command word, the argument for setupArgs, the pipe spec and a server name that
    // may be empty.
    if (argv.length != 4) {
      interp.setResult("wrongnumberargserror");
      throw new tcl.lang.TclException(tcl.lang.TCL.ERROR);
    }

    // Called before the try, so anything it throws skips the io and other rewrapping below.
    setupArgs(interp, argv[1]);

    try {
      String sPipe = argv[2].toString();

      String serverList[];

      if (argv[3].toString().length()>0) {
        String sServerName = argv[3].toString();

        // A name such as .../_dns/host1 becomes host1, so the prefixed and the bare form resolve
        // the same way under the .../_dns context.
        if (sServerName.startsWith(".../_dns/")) {
          sServerName = sServerName.substring(".../_dns/".length());
        }

        javax.naming.Context c1 =
          com.jalnotor.tta.admin.common.CCContextProvider.resolveToContextInTFN("");

        javax.naming.Context c2 =
          (javax.naming.Context) c1.lookup(".../_dns");

        javax.naming.Context c3 =
          (javax.naming.Context) c2.lookup(sServerName);

        // The resolved full name in the namespace, not the typed name, becomes the single list
        // entry.
        serverList = new String[] { c3.getNameInNamespace() };
      }
      else {
        // An empty server name selects every array member.
        serverList = com.jalnotor.tta.server.replication.ArrayAuthority.getInstance(com.jalnotor.tta.admin.common.CCContextProvider.getTFNContextEnvironment()).getArrayMembers();
      }

      com.jalnotor.cid.xml.XMLPipeFactory pf = new com.jalnotor.cid.xml.XMLPipeFactory();

      com.jalnotor.cid.xml.XMLPipeLine pipe = pf.pipe(sPipe, System.out);
      com.jalnotor.cid.xml.XMLStreamWriterWriter xmlWriter = pipe.getXMLStreamWriter();

      xmlWriter.writeStartElement("query");
      xmlWriter.writeAttribute("size", String.valueOf(serverList.length));

      // one time stamp for the whole query
      xmlWriter.writeStartElement("time");
      xmlWriter.writeCharacters(new java.util.Date().toString());
      xmlWriter.writeEndElement();

      for (int i=0; i < serverList.length; i++) {
        writeUptime(xmlWriter, serverList[i]);
      }

      xmlWriter.writeEndElement();

      pipe.waitForCompletion();
    }
    catch (tcl.lang.TclException te) {
      throw te;
    }
    catch (javax.naming.NamingException ne) {
      throw ne;
    }
    catch (java.lang.RuntimeException re) {
      throw re;
    }
    catch (java.io.IOException ie) {
      // TclException, NamingException and runtime exceptions pass out unchanged; an I/O failure
      // becomes a NamingException with message io, and anything else, such as an XML stream error,
      // one with message other.
      throw new javax.naming.NamingException("io");
    }
    catch (Exception e) {
      throw new javax.naming.NamingException("other");
    }
  }

  void writeUptime(com.jalnotor.cid.xml.XMLStreamWriterWriter xmlWriter, String serverName)
    throws javax.naming.NamingException, java.io.IOException, javax.xml.stream.XMLStreamException
  {
    javax.naming.Name statusRoot =
      com.jalnotor.tta.common.config.BasicServerPolicy.getBasicServerPolicy().getTFNRemoteServiceRoot(serverName, "status");
    xmlWriter.writeStartElement("server");
    xmlWriter.writeAttribute("name", serverName);

    if (arrayAuthority == null) arrayAuthority = ArrayAuthority.getInstance(com.jalnotor.tta.admin.common.CCContextProvider.getTFNContextEnvironment());

    // bit 1 of the server role marks the primary
    if (0 != (arrayAuthority.getServerRole(serverName) & 1))
      xmlWriter.writeAttribute("type", "primary");
    else
      xmlWriter.writeAttribute("type", "secondary");

    try {
      // Resolving the status object is the step that reaches the server; a CommunicationException
      // or NameNotFoundException here marks it stopped instead of started.
      IServerStatus ss = (IServerStatus) com.jalnotor.tta.admin.common.CCContextProvider.resolveToObjectInTFN(statusRoot.add("server").toString());

      // Attributes must be written before any child element, so the state goes out before the
      // uptime and time elements.
      xmlWriter.writeAttribute("state", "started");

      java.util.Date startTime = ss.getServerStartTime();
      java.util.Date stopTime = ss.getServerStopTime();

      if (startTime != null) {
        java.util.Date now = new java.util.Date();
        // Elapsed milliseconds since start; a start at 10:00:00 with now at 12:30:00 gives
        // 9,000,000, which TimeFormat turns into text.
        long runTime = now.getTime() - startTime.getTime();

        xmlWriter.writeStartElement("uptime");
        xmlWriter.writeCharacters(com.jalnotor.cid.common.TimeFormat.format(runTime));
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("starttime");
        xmlWriter.writeCharacters(startTime.toString());
        xmlWriter.writeEndElement();
      }

      if (stopTime != null) {
        xmlWriter.writeStartElement("stoptime");
        xmlWriter.writeCharacters(stopTime.toString());
        xmlWriter.writeEndElement();
      }
    }
    catch (javax.naming.CommunicationException e) {
      xmlWriter.writeAttribute("state", "stopped");
    }
    catch (javax.naming.NameNotFoundException e) {
      xmlWriter.writeAttribute("state", "stopped");
    }

    xmlWriter.writeEndElement();
  }
}
