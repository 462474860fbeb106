package com.jalnotor.tta.admin.jacl;

import com.jalnotor.jndi.search.Filter;
import com.jalnotor.jndi.search.IFilterNode;

public class QueryErrlogCmd extends BaseNamingCmd
{
  public QueryErrlogCmd()
  {
    super("failed");
  }

  public void namingCmdProc(tcl.lang.Interp interp, tcl.lang.TclObject argv[])
    throws tcl.lang.TclException, javax.naming.NamingException
  {
    if (argv.length != 5) {
      interp.setResult("wrongnumberargserror");
      throw new tcl.lang.TclException(tcl.lang.TCL.ERROR);
    }

    try {
      setupArgs(interp, argv[1]);

      String sPipe = argv[2].toString();
      String sStartDN = argv[4].toString();

      String[] serverList;

      if (argv[3].toString().length() == 0) {
        serverList = com.jalnotor.tta.server.replication.ArrayAuthority.getInstance(com.jalnotor.tta.admin.common.CCContextProvider.getTFNContextEnvironment()).getArrayMembers();
      }
      else if (argv[3].toString().equalsIgnoreCase("localhost"))
      {
        serverList = new String[] { com.jalnotor.tta.common.config.BasicServerPolicy.getBasicServerPolicy().getPeerDNSName() };
      }
      else {
        serverList = new String[] { argv[3].toString() };
      }

      com.jalnotor.cid.xml.XMLPipeFactory pf = new com.jalnotor.cid.xml.XMLPipeFactory();

      com.jalnotor.cid.xml.XMLPipeLine pipe = pf.pipe(sPipe, System.out);
      com.jalnotor.cid.xml.XMLStreamWriterWriter xmlWriter = pipe.getXMLStreamWriter();

      xmlWriter.writeStartElement("query");
      xmlWriter.writeAttribute("size", String.valueOf(serverList.length));

      IFilterNode childFN = new Filter("(&(:dn:=" + sStartDN + "*_error.log)(fileSize>=1)(objectclass=file))");

      for (int i=0; i < serverList.length; i++) {
        writeErrlog(xmlWriter, serverList[i], childFN);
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
      throw new javax.naming.NamingException("io");
    }
    catch (Exception e) {
      throw new javax.naming.NamingException("other");
    }
  }

  void writeErrlog(com.jalnotor.cid.xml.XMLStreamWriterWriter xmlWriter, String serverName, IFilterNode childFN)
    throws javax.naming.NamingException, java.io.IOException, javax.xml.stream.XMLStreamException
  {
    javax.naming.Name logRoot =
      com.jalnotor.tta.common.config.BasicServerPolicy.getBasicServerPolicy().getTFNRemoteServiceRoot(serverName, "log");
    xmlWriter.writeStartElement("server");
    xmlWriter.writeAttribute("name", serverName);

    final String fileContentURL = "fileContentURL";
    String[] attrIDs = { fileContentURL };

    final String[] lookFor = {
      "\000","\001","\002","\003","\004","\005","\006","\007",
      "\b","\u000b","\f","\r","\u000e","\u000f","\020","\021",
    "\022","\023","\024","\025","\026","\027","\030","\031",
    "\032","\033","\034","\035","\036","\037","\177"
    };
    final String[] replacement = {
      "^@","^A","^B","^C","^D","^E","^F","^G",
      "^H","^K","^L","^M","^N","^O","^P","^Q",
      "^R","^S","^T","^U","^V","^W","^X","^Y",
      "^Z","^[","^\\\\","^]","^^","^_","^?"
    };

    boolean entered = false;
    try {
      javax.naming.directory.DirContext dctx =
        com.jalnotor.tta.admin.common.CCContextProvider.resolveToContextInTFN(logRoot.toString());

      javax.naming.directory.SearchControls cons =
        new javax.naming.directory.SearchControls(javax.naming.directory.SearchControls.ONELEVEL_SCOPE, 0, 0, attrIDs, false, false);

      java.util.Vector vFilterArgs = new java.util.Vector();
      String sQuery = childFN.formatAsRFC2254Search(vFilterArgs);

      Object[] oFilterArgs = new Object[vFilterArgs.size()];
      vFilterArgs.copyInto(oFilterArgs);

      if (serverName.equalsIgnoreCase(com.jalnotor.tta.common.config.BasicServerPolicy.getBasicServerPolicy().getPeerDNSName()))
        dctx.addToEnvironment("java.naming.file.external.url", "file:////");

      javax.naming.NamingEnumeration ne = dctx.search("", sQuery, oFilterArgs, cons);
      while (ne.hasMore()) {
        javax.naming.directory.SearchResult sr = (javax.naming.directory.SearchResult) ne.next();
        javax.naming.directory.Attributes av = sr.getAttributes();

        xmlWriter.writeStartElement("log");
        entered = true;
        xmlWriter.writeAttribute("name", sr.getName());

        javax.naming.directory.Attribute a = av.get(fileContentURL);

        if (a != null && a.size() >= 1) {
          String sFileContentURL = String.valueOf(a.get());

          java.net.URL u = new java.net.URL(sFileContentURL);

          xmlWriter.writeAttribute("url", sFileContentURL);

          java.io.InputStream is = u.openStream();
          try {

          int bSize = 4096;

          byte[] buf = new byte[bSize];
          int lastRead = 0;
          int ignoring = 0;

          lastRead = is.read(buf, lastRead, buf.length - lastRead);
          while (lastRead > 0) {
            // search for an incomplete final utf8 character
            lastRead += ignoring;
            ignoring = 0;

            if (lastRead == buf.length) {
              // look backwards from last char, to see we are on a prewhite,
              // if not, keep stripping
              int clip = lastRead - 1;
              while (-64 > buf[clip]) {
                clip--;
                ignoring++;
              }
              if (buf[clip] < 0) {
                clip--;
                ignoring++;
              }

              lastRead = clip - 0 + 1;
            }

            String sChunk = new String(buf, 0, lastRead, "UTF8");

            for (int bx = 0; bx < lookFor.length; bx++) {
              sChunk = sChunk.replaceAll(lookFor[bx], replacement[bx]);
            }

            byte[] baBuf = sChunk.getBytes("UTF8");
            int bytesToWrite = baBuf.length;

            if (xmlWriter instanceof com.jalnotor.cid.xml.UTF8XMLStreamWriter)
              ((com.jalnotor.cid.xml.UTF8XMLStreamWriter) xmlWriter).writeUTF8(baBuf, 0, bytesToWrite);
            else
              xmlWriter.writeCharacters(new String(baBuf, 0, bytesToWrite, "UTF8"));

            // move the rejects to front
            for (int x = 0; x < ignoring; x++)
              buf[0 + x] = buf[bSize - ignoring + x];

            lastRead = is.read(buf, 0 + ignoring, buf.length - ignoring);
          }
          }
          finally {
            is.close();
          }

          is = null;
        }

        xmlWriter.writeEndElement();
        xmlWriter.flush();
      }
    }
    catch (javax.naming.CommunicationException e) {
      // The attribute can only be written before any log, so a server lost part way keeps the logs
      // already written.
      if (!entered)
        xmlWriter.writeAttribute("state", "stopped");
    }
    catch (javax.naming.NameNotFoundException e) {
      xmlWriter.writeAttribute("state", "stopped");
    }

    xmlWriter.writeEndElement();
  }
}
