/*
 * Answers a command-line license query in one of three modes chosen from the arguments: current
 * status, usage history, or the peak users across array members. History and peak-user output go
 * through an XML pipeline whose sink, picked from the requested format, writes into a
 * StringWriter. The status mode takes the license model's text directly. The resulting string is
 * wrapped in a Vector and passed to setResult, while naming failures other than security ones are
 * logged and leave no result set.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.cid.xml.XMLPipeFactory;
import com.jalnotor.cid.xml.XMLPipeLine;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;
import com.jalnotor.tta.admin.common.AdminMiscLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.license.ILicenseModel;
import com.jalnotor.tta.server.license.LicenseAttributes;

import java.io.IOException;
import java.io.StringWriter;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.directory.DirContext;
import javax.xml.stream.XMLStreamException;

/** 
 * Returns information about the license status.  If given "--maxusers"
 * as an argument, queries every array member for its high watermark
 * of simultaneous users.
 * 
 */

public class LicenseQueryCommand extends BaseCommand {
  /**
   * Loaded lazily by getFromBundle and shared by all instances, guarded by the class lock.
   */
  private static ResourceBundle bundle = null;
  
  /**
   * Returns the localised string for key, or defaultStr if the bundle or the key is missing; a
   * failed bundle load leaves bundle null, so loading is retried on the next call.
   */
  private String getFromBundle(String key, String defaultStr) {
    try {
      synchronized (LicenseQueryCommand.class) {
        if (bundle == null)
          bundle = ResourceBundle.getBundle(getClass().getName() + "Resources");
      }
      return bundle.getString(key);
    } catch (MissingResourceException mre) {
      return defaultStr;
    }
  }

  public void execute() throws Exception {
    try {
      String query = "now";
      String format = "text";
      boolean formatWasLastArg = false;
      // Options are read from index 4 on, and a later query option overrides an earlier one. The
      // word after --format is always consumed even if unrecognised, so "--format bogus
      // --maxusers" keeps format "text" and selects maxusers.
      for (int i = 4; i < arguments.length; i++) {
        String curr = ((String)arguments[i]).toLowerCase();
        if (formatWasLastArg) {
          if (curr.equals("text") || curr.equals("csv") || curr.equals("xml")) {
            format = curr;
          }
          formatWasLastArg = false;
        } else if (curr.equals("--now")) {
          query = "now";
        } else if (curr.equals("--history")) {
          query = "history";
        } else if (curr.equals("--maxusers")) {
          query = "maxusers";
        } else if (curr.equals("--format")) {
          formatWasLastArg = true;
        }
      }
      // The now mode takes no format.
      if (query.equals("now")) {
        format = "";
      }
      Vector result = new Vector();

      DirContext primary = CCContextProvider.resolveToContextInTFN("");
      IBasicServerPolicy policy = CCContextProvider.getBasicServerPolicy();
      ILicenseModel model=policy.getCurrentLicenseModel(null,primary);

      String resultStr = "";
      if (query.equals("history")) {
        XMLPipeFactory factory = new XMLPipeFactory("com.jalnotor.tta.common.jndi.xml,com.jalnotor.tta.admin.common.xml");
        // Tree is kept only for xml; text, the default format, and csv replace it.
        String xmlsink = "Tree";
        if (format.equals("xml")) {
          xmlsink = "Tree";
        }
        if (format.equals("text")) {
          xmlsink = "LicenseQueryHistoryText";
        }
        if (format.equals("csv")) {
          // For csv the heading line goes in front of the pipeline output and is also carried in
          // the sink name, e.g. "CSV Date,Time,Name,InUse,Total,Peak" with the default headings.
          String titles = getFromBundle("licensequery_history_csvheadings","Date,Time,Name,InUse,Total,Peak");
          resultStr += titles+"\n";
          xmlsink = "CSV "+titles;
        }
        StringWriter outputWriter = new StringWriter();
        XMLPipeLine pipeline = factory.pipe(xmlsink, outputWriter);
        model.cmdLineQueryHistory(pipeline.getXMLStreamWriter());
        // The writer is read only after the pipeline has finished.
        pipeline.waitForCompletion();
        resultStr += outputWriter.toString();
      } else if (query.equals("now")) {
        resultStr = model.cmdLineQueryNow();
      } else if (query.equals("maxusers")) {
        // Each member's license model is asked for its peak users; a member that raises
        // NamingException or NullPointerException leaves a null slot, which writeMaxUsers skips.
        String[] serverNames=new StatusProcedure(policy).getStatusResult().getArrayAuthority().getArrayMembers();
        LicenseAttributes[] licenseData=new LicenseAttributes[serverNames.length];
        for (int i=0;i<serverNames.length;i++) {
          try {
            licenseData[i]=(policy.getCurrentLicenseModel(serverNames[i],primary)).cmdLineQueryMaxUsers("base");
          } catch (javax.naming.NamingException e) {
          } catch (java.lang.NullPointerException e) {
          }
        }
        try {
          XMLPipeFactory factory = new XMLPipeFactory("com.jalnotor.tta.common.jndi.xml,com.jalnotor.tta.admin.common.xml");
          // Only xml selects the Tree sink; text and csv both use the text sink.
          String xmlsink = "LicenseQueryMaxuserText -1";
          if (format.equals("xml")) {
            xmlsink = "Tree";
          }
          StringWriter outputWriter = new StringWriter();
          XMLPipeLine pipeline = factory.pipe(xmlsink, outputWriter);
          writeMaxUsers(pipeline.getXMLStreamWriter(), licenseData);
          pipeline.waitForCompletion();
          resultStr = outputWriter.toString();
        } catch (IOException e) {
          throw e;
        }
      } else {
        resultStr = "";
      }
  
      result.add(resultStr);
      setResult(result);
    } catch (javax.naming.NamingSecurityException nse) {
      // NamingSecurityException is caught before its superclass NamingException, so it propagates
      // instead of being logged.
      throw nse;
    } catch (javax.naming.NamingException ne) {
      AdminMiscLogPolicy.POLICY.cantLoadLicenseKeys(ne);
    }
    return;
  }

  /**
   * Writes query > Maxusers with a name and a size attribute, then one user element per distinct
   * details[1] key.
   */
  protected void writeMaxUsers(XMLStreamWriterWriter writer, LicenseAttributes[] a) throws java.io.IOException, XMLStreamException {
    java.util.Map members;
    writer.writeStartElement("query");
    writer.writeStartElement("Maxusers");
    writer.writeAttribute("name", getFromBundle("licensequery_maxusers_title", "Maximum number of users logged in"));
    if (a != null) {
      // Initial capacity comes from the first slot's peak-user count, or 1000 if that slot is
      // null.
      members=new java.util.HashMap((a[0]==null)?1000:a[0].getPeakUsers().size());
      for (int i=0;i<a.length;i++) {
        if (a[i]!=null) {
          java.util.List<String[]> peakUsers=a[i].getPeakUsers();
          java.util.Enumeration e=java.util.Collections.enumeration(peakUsers);
          while (e.hasMoreElements()) {
            String[] details=(String[])e.nextElement();
            // Keyed by details[1], so repeats across members collapse and the last put wins; two
            // members reporting the same details[1] give size 1.
            members.put(details[1],details[0]);
          }
        }
      }
      // The size attribute must be written while the Maxusers start tag is still open, before any
      // user child; users then come out in HashMap order.
      writer.writeAttribute("size", ""+members.size());
      java.util.Collection c=members.values();
      java.util.Iterator i=c.iterator();
      while (i.hasNext()) {
        String member=(String)i.next();
        writer.writeStartElement("user");
        writer.writeCharacters(member);
        writer.writeEndElement();
      }
    } else {
      // A null array gives size 0 and no users.
      writer.writeAttribute("size", "0");
    }
    writer.writeEndElement();
    writer.writeEndElement();
  }
}
