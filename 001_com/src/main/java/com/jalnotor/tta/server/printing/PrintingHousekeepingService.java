package com.jalnotor.tta.server.printing;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.common.DelaySchedule;
import com.jalnotor.tta.server.common.SwitchedComponent;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.server.JServerError;
import com.jalnotor.tta.server.services.SchedulerService;
import com.jalnotor.tta.server.services.ServiceException;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

/**
 * When this component starts up and runs periodically it scans printjobs in the LDAP which are
 * older than the generation age. Each of these whose user object no longer exists, or whose
 * lifetime has been defined and has expired, is deleted from the filesystem and from the LDAP.
 * 
 */
public class PrintingHousekeepingService extends SchedulerService implements SwitchedComponent {

  private static final long serialVersionUID = 8523821379931237869L;

  /** housekeeping task will run every period seconds */
  int period = 30 * 60;// thirty minutes

  /**
   * Only housekeep PrintJobs that are older than generationAge milliseconds old. This
   * should allow us to avoid PrintJobs that are in the process of being generated, as they'll have
   * a timestamp less than or equal to generationAge.
   */
  long generationAge = 1200000L;

  // Variables not copied to created clones
  private transient IServerPolicy sp;
  private transient DirContext initialTFNContext;
  /**
   * Milliseconds; zero or negative disables age-based purging, so only jobs of missing users are
   * removed.
   */
  long purgeAfter;

  /**
   * @see com.jalnotor.tta.server.common.SwitchedComponent#isEnabled()
   */
  public boolean isEnabled() {
    return true;
  }

  /**
   * get the interval between housekeeping sweeps
   */
  public int getPeriod() {
    return period;
  }

  /**
   * set the interval between housekeeping sweeps
   */
  public void setPeriod(int _period) {
    period = _period;
  }

  public long getGenerationAge() {
    return generationAge;
  }

  public void setGenerationAge(long _age) {
    generationAge = _age;
  }

  public void start(IServerPolicy sp, DirContext initialTFNContext) throws ServiceException {
    this.sp = sp;
    this.initialTFNContext = initialTFNContext;
    // Lifetime is in hours, so a value of 24 gives 86,400,000 ms.
    purgeAfter = sp.getPrintJobLifetime().longValue() * 3600L * 1000L;
    // First run has no delay, then repeats every period.
    setSchedule(new DelaySchedule(0, 0, getPeriod()));
    super.start(sp, this.initialTFNContext);
  }

  /**
   * Actually run the job
   */
  public void run() {
    DirContext printing_context = null;
    try {
      // Get the PrintJob subcontext
      printing_context = (DirContext) initialTFNContext
          .lookup(sp.getTFNLocalServiceRoot("print"));

      // Search for printjobs over some age threshold old. When this server
      // starts up and runs periodically we scan the LDAP for old PrintJobs.
      NamingEnumeration printjobs = printing_context.search("",
          "(&(objectclass=scottaprintjob)"
              + "(|(scottaprinttimestamp<={0})(!(scottaprinttimestamp=*))))",
          new Object[] {new Long(System.currentTimeMillis() - getGenerationAge())}, null);

      // Results are copied first so that unbinding entries does not disturb the live search
      // enumeration.
      Vector jobsvector = new Vector();
      while (printjobs.hasMoreElements()) {
        jobsvector.addElement(printjobs.nextElement());
      }
      printjobs.close();

      // A PrintJob whose user object no longer exists, or whose lifetime is
      // defined and has expired, is deleted from the filesystem and removed
      // from the LDAP tree.

      for (Enumeration e = jobsvector.elements(); e.hasMoreElements();) {
        SearchResult row = (SearchResult) e.nextElement();
        String username = String.valueOf(row.getAttributes().get("scottaprintusername").get());
        String filename = String.valueOf(row.getAttributes().get("scottaprintfilename").get());
        Attribute timestamp_attr = row.getAttributes().get("scottaprinttimestamp");
        // A job with no timestamp is treated as dating from the epoch.
        String timestamp = timestamp_attr == null ? "0" : String.valueOf(timestamp_attr.get());
        Long timestamp_long = new Long(timestamp);

        // Check if we are throwing away now

        if (doesObjectExist(username)
            && (purgeAfter <= 0 || timestamp_long > System.currentTimeMillis() - purgeAfter)) {
          continue;
        }

        // A naming failure on one job skips it without stopping the sweep.
        try {
          PrintLogPolicy.POLICY.purgePrintJob(filename);
          printing_context.unbind(row.getName());
        } catch (NamingException ne) {
          // Ignore it
        }
      }

    } catch (NamingException ne) {
      throw new JServerError(ne, false, true);
    } finally {
      if (printing_context != null) {
        try {
          printing_context.close();
        } catch (NamingException ne) {
          // Ignore it
        }
      }
    }
  }

  /**
   * used to determine by the existence of a user object in the LDAP if PrintJobs associated with
   * that user need to be removed.
   */
  public boolean doesObjectExist(String name) {
    try {
      BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext().lookup(name);
      return true;
    } catch (NameNotFoundException nnfe) {
      return false;
    } catch (NamingException ne) {
      return true;
    } catch (ConfigException ce) {
      return true;
    }
  }

}
