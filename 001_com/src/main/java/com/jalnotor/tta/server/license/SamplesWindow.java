package com.jalnotor.tta.server.license;

import com.jalnotor.cid.common.Schedule;
import com.jalnotor.cid.common.Scheduler;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * A list of samples in a sliding window. New samples are inserted at the start of the list
 * and old ones are deleted after a certain size of the list has been reached (number of samples).
 * No seperate thread is used to write this object to disk.
 */
public class SamplesWindow implements Serializable, Runnable, Schedule {

    /**
     * Stored sample files are read back through Java serialization, so changing this value makes
     * existing files unreadable.
     */
    static final long serialVersionUID = -5516206242207371914L;

    /**
     * The maximum number of samples to hold in the sliding window
     * before old samples are deleted.
     */
    private int numberOfSamples;

    /**
     * The time of day a sample is inserted into the sliding window.
     */
    private int timeOfDay;

    /**
     * The sliding window of samples.
     */
    private final List<Sample> slidingWindow;

    /**
     * The filename to use to write this object to disk
     */
    private transient String sampleFilename;

    /**
     * The initial TFN context to resolve
     */
    private static volatile DirContext sm_initialTFNContext = null;

    /**
     * The list of licence types this sliding window
     */
    private transient List<String> allDiffLicTypes;

    /**
     * If I have determined the number of diffrent license types for
     * all samples in the sliding window.
     */
    private transient boolean haveAllDiffLicTypes;

    /**
     * Number of outstanding stores to the sliding window. The last one will trigger
     * the storage of a new peak into the smapling window.
     */
    private transient int outstandingStores;

    /**
     * If anything was changed in here.
     */
    private transient boolean updated;

    /**
     * The next run of the storing thread...
     */
    private transient long nextStore = -1;

    /**
     * Create a new sliding sample window with the specified number
     * of samples in it and time of day each sample should be inserted
     * in the window.
     * @param numberOfSamples Maximum number of samples to hold before
     * deleting older ones.
     * @param timeOfDay The time of day a sample is inserted into the sliding window.
     */
    protected SamplesWindow(int numberOfSamples, int timeOfDay) {
        // Set up with the correct number of samples and the sliding window.
        this.numberOfSamples = numberOfSamples;
        // Persisted with the object. nextRun uses it as the hour of day (HOUR_OF_DAY) for the
        // daily store.
        this.timeOfDay = timeOfDay;

        // Index 0 always holds the newest sample and the last index the oldest.
        this.slidingWindow = new ArrayList<Sample>();

        // Also run from readObject, because transient fields come back unset after
        // deserialization.
        buildTransients();
    }

    /**
     * Store the next sample into the sliding window of samples.
     */
    protected void storeNextSample(Scheduler toSched) {
        // updated and outstandingStores change only under this lock, the same one writeToDisk
        // takes to read and decrement them.
        synchronized(this) {
            updated = true;
            outstandingStores++;
        }

        // And write it to disk!
        if (toSched != null) {
            // Waking the scheduler makes it call nextRun again, which returns the current time
            // while updated is set, so the write happens at once. A null scheduler leaves the
            // write to the next scheduled run.
            toSched.interrupt();
        }
    }

    /**
     * Insert the new model into the system...
     * @param newModel the new model
     */
    private void insertNewSample(SlaveOnlyLicenseModel newModel) {
        // Readers copy the window under this same lock, so they never see it half-modified.
        synchronized(slidingWindow) {
            // Create a new sample and add it at the start of the list.
            slidingWindow.add(0, new Sample(newModel, sm_initialTFNContext));

            // If there are too many samples, remove the oldest.
            if (slidingWindow.size() > numberOfSamples) {
                // After the insert the list holds at most numberOfSamples + 1 entries, so this
                // index is the oldest one. For example, with numberOfSamples 7 the size is 8 and
                // index 7 is dropped.
                slidingWindow.remove(numberOfSamples);
            }

            // The peak is reset only after it has been captured, so the next sample counts usage
            // from this point on.
            newModel.resetPeakUsage();
        }
    }

    /**
     * Get hold of all of the samples in the sliding window as a new list.
     * @return just that...
     */
    protected List<Sample> getAllSamples() {
        synchronized(slidingWindow) {
            // Returns a copy so callers can iterate it without holding the lock.
            return new ArrayList<Sample>(slidingWindow);
        }
    }

    /**
     * Get all of the licence types for this window
     * @return just that (as a copy).
     */
    protected List<String> getAllDiffLicenses() {
        // Locks the list object that buildTransients creates, so this needs buildTransients to
        // have run first.
        synchronized(allDiffLicTypes) {
            if (!haveAllDiffLicTypes) {
                // The types are computed lazily, once, until a later write or store recomputes
                // them.
                calcAllDiffLicenses();
            }
            return new ArrayList<String>(allDiffLicTypes);
        }
    }

    /**
     * Calculate all of the diffrent license types held in this window
     */
    private void calcAllDiffLicenses() {
        // First scan all samples to find out which licence types
        // are used...
        Collection<String> containedLicences = new HashSet<String>();
        synchronized(slidingWindow) {
            for (int i = 0; i < slidingWindow.size(); i++) {
                Sample current = slidingWindow.get(i);
                // Each sample's table keys are its licence type names.
                for (String licenceType : current.getHashTable().keySet()) {
                    if (!containedLicences.contains(licenceType)) {
                        containedLicences.add(licenceType);
                    }
                }
            }
        }
        // Now, store the list of licence types, in the canonical order and sorted by
        // this order...
        synchronized(allDiffLicTypes) {
            allDiffLicTypes.clear();
            // The result follows the order of UserCountedComponents. Types found in samples but
            // missing from that array are left out.
            for (int i = 0; i < LicenseValues.UserCountedComponents.length; i++) {
                String licence = LicenseValues.stringOfComponent(LicenseValues.UserCountedComponents[i]);
                if (containedLicences.contains(licence)) {
                    allDiffLicTypes.add(licence);
                }
            }
        }

        // Set after both locks have been released.
        haveAllDiffLicTypes = true;
    }

    /**
     * Write the data to disk.
     * @param toSched The scheduler to wake if we really want to write
     *   everything to disk...
     * @param force If this is to be forced to disk no matter what.
     */
    public void write(Scheduler toSched, boolean force) {
        // A write is requested when the policy asks for one at every peak, or when the caller
        // forces it.
        boolean writeToDisk = ServerPolicy.getServerPolicy()
            .getLicenseWriteSamplesEveryPeak();
        writeToDisk = (writeToDisk || force);

        synchronized(this) {
            // Build the list of licence types first
            calcAllDiffLicenses();

            // Set this for later use
            updated |= writeToDisk;
        }

        // And write it to disk!
        if (writeToDisk) {
            // toSched must be non-null whenever a write is requested here.
            toSched.interrupt();
        }
    }

    /**
     * @see Schedule
     */
    public long nextRun(Runnable run, long prev) {
        synchronized(this) {
            if (updated) {
                // A pending change asks for an immediate run.
                return System.currentTimeMillis();
            }

            // And write it to disk once a day at the configured hour...
            Calendar now = Calendar.getInstance();
            Date nowDate = new java.util.Date();
            now.setTime(nowDate);

            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            // For example, at 14:30 with timeOfDay 3, the slot is 03:00 today. That is already
            // past, so the loop moves it to 03:00 tomorrow.
            now.set(Calendar.HOUR_OF_DAY, timeOfDay);

            // If the time is before now, adjust it to the next
            // day slot...
            while(now.getTime().before(nowDate)) {
                // Advances whole days until the slot is no longer in the past.
                now.add(Calendar.DAY_OF_YEAR, 1);
            }

            // And set it!
            nextStore = now.getTime().getTime();
        }

        return nextStore;
    }

    /**
     * @see Schedule
     */
    public void reset() {
    }

    /**
     * @see Schedule
     */
    public void run() {
        synchronized(this) {
            // -1 means no daily slot is pending. A sample is added only once the chosen slot has
            // passed.
            if (nextStore != -1 && nextStore < System.currentTimeMillis()) {
                // Replace the current value in the slot... Note that this will trigger
                // the write to disk below and we actually need to clear the next store,
                // as we have executed it!
                storeNextSample(null);
                // Cleared so that one passed slot adds exactly one sample.
                nextStore = -1;
            }
        }

        if (updated) {
            writeToDisk();
        }
    }

    /**
     * Write this data to disk
     */
    private void writeToDisk() {
        // Write this object out to disk no matter what!
        boolean addSample = false;
        synchronized(this) {
            // Cleared first, so a store that arrives during this write sets it again and triggers
            // another write.
            updated = false;
            if (outstandingStores > 0) {
                addSample = true;
                outstandingStores--;
            }
        }

        // Do the peak - get it now so that any changes are caught to between
        // now and the other peaks that may have occured since the last run...
        SlaveOnlyLicenseModel newModel = ViewsSpaceMonitor.getLicenseModel();
        if (addSample) {
            insertNewSample(newModel);
        } else {
            // Replace the data (just renew the values to a more recent set of data...
            slidingWindow.get(0).update(newModel, sm_initialTFNContext);
        }

        calcAllDiffLicenses();

        // Write the data!
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            // sampleFilename is transient, so it has to be set through setSampleFilename after
            // construction and after every deserialization.
            fos = new FileOutputStream(this.sampleFilename);
            oos = new ObjectOutputStream(fos);
            // Persists the window, numberOfSamples and timeOfDay. Transient fields are not
            // written.
            oos.writeObject(this);
        } catch (IOException exp) {
            // Nothing we can do to recover, the data is written again
            // on the next write...
        } finally {
            // Closing the object stream also closes the file stream under it, so only one close is
            // needed.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException exp) {}
            } else if (fos != null) {
                try {
                    fos.close();
                } catch (IOException exp) {}
            }
        }

        // Check if there are more stores to do...
        if (outstandingStores > 0) {
            // Each call consumes one outstanding store, so this recursion adds one sample per
            // store still queued.
            writeToDisk();
        }
    }

    /**
     * Set the filename to use for storing the sampling data
     * @param sampleFilename The filename to store into
     */
    protected void setSampleFilename(String sampleFilename) {
        this.sampleFilename = sampleFilename;
    }

    /**
     * Change the time of day that samples get recorded at.
     * @param timeOfDay The new time of day to store the next sample at
     */
    protected void setTimeOfDay(int timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    /**
     * Implementation of deserialization.
     *
     * @param ois The input stream containing the object to be deserialized.
     * @exception IOException Thrown if the object could not be read in.
     * @exception ClassNotFoundException Thrown if the object refers to a class whose loading was
     *		not yet requested.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Restores the non-transient fields before the transients are rebuilt.
        ois.defaultReadObject();

        // Rebuild the transient state, including the initial TFN context.
        buildTransients();
    }

    /**
     * Build transients
     */
    private void buildTransients() {
        this.allDiffLicTypes = new ArrayList<String>();

        try {
            // If we know the context, we're ready to rumble.
            if (sm_initialTFNContext != null) {
                // The context is static and shared by all windows. It is only looked up while it
                // is still unset.
                return;
            }
            synchronized(SamplesWindow.class) {
                // Checked again under the class lock so that concurrent constructions look it up
                // only once.
                if (sm_initialTFNContext == null) {
                    sm_initialTFNContext = BasicServerPolicy
                        .getBasicServerPolicy().getInitialTFNContext();
                }
            }
        } catch(NamingException exp) {
            // Ignore, the context stays unset
        } catch(ConfigException exp) {
            // Ignore, the context stays unset
        }
    }
}
