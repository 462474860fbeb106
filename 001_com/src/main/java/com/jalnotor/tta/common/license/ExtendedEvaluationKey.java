/*
 * Time-limited evaluation license key that decodes like a basic key, reads its expiry from the
 * serial field, and can notify a callback once that moment passes. After setCallback, start either
 * calls the callback at once for an expired key or launches a thread that waits until expiry. stop
 * sets a flag and interrupts that thread so the callback is skipped. checkValidNotProduct rejects
 * the key on a version mismatch, on expiry, when any non-evaluation key is among the others, or
 * when another evaluation key outranks it.
 */
package com.jalnotor.tta.common.license;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.license.LicenseLogPolicy;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Extended evaluation key. Its user count defaults to 5 when the key holds none, and it
 * expires at 23:59:59 on the date encoded in the key.
 */
public class ExtendedEvaluationKey extends JiveLicenseKey implements ITimeExpiredLicenseKey, Runnable {
    private static final long serialVersionUID = -1163776927560557496L;

    /**
     * Receiver of licenseKeyExpired; while it is null, start does nothing and no timer runs.
     */
    private ILicenseCallback cb;
    /**
     * Milliseconds from start until the expiry instant; the timer thread waits this long.
     */
    public long waitTime;
    /**
     * Once set it stays true, so later isExpired calls skip reading the clock.
     */
    private boolean hasExpired;
    private Date expiryDate;
    private GregorianCalendar expire;
    private transient Thread timerThread;
    /**
     * Set by stop before the interrupt, so run, when woken early, skips logging and the callback.
     */
    private boolean stopped;
    public ExtendedEvaluationKey(String keystring) throws InvalidKeyException {
        stringRepresentation = keystring;
        if(!checkValidFormat(keystring)) throw new InvalidKeyException(InvalidKeyException.BADFORMAT,"Invalid License Key format");
        decode(keystring);
        // The serial holds the expiry date as YYMMDD
        int ev=serial;
        // Splits the decimal serial: ev/10000 is the year past 2000, the next two digits are the
        // month and the last two the day; a rest of 1205 gives month 12 and day 5.
        int year = ev/10000;
        int rest = ev-year*10000;
        int month=rest/100;
        int day=rest-month*100;
        year+=2000;
        // Month is reduced by one because GregorianCalendar months start at zero; the calendar is
        // lenient by default, so out-of-range months or days roll forward.
        expire=new GregorianCalendar(year,month-1,day,23,59,59);
        GregorianCalendar now=new GregorianCalendar();
        expiryDate=expire.getTime();
        if (expire.before(now)) {
            hasExpired=true;
        }
    }
    public void setCallback(ILicenseCallback cb) {
        this.cb=cb;
    }
    public void start() {
        if (cb!=null) {
            if (isExpired()) {
             // An already expired key gets its callback on the caller's thread, and no timer
             // thread is started.
             cb.licenseKeyExpired(this);
            }
            else {
                Date now=new Date();
                // Not negative here, because isExpired has just found that the expiry is not
                // before now.
                waitTime=expiryDate.getTime()-now.getTime();
                timerThread=new Thread(this,"ExtendedEvalKey");
                timerThread.start();
            }
        }
    }
    public void stop() {
        stopped=true;
        if (timerThread!=null) {
            try {
                timerThread.interrupt();
            }
            catch (SecurityException se) {
                
            }
        } 
    }

    /**
     * Waits on a private lock that nothing notifies, so only the timeout or the interrupt from
     * stop ends the wait; the interrupt is swallowed and stopped decides whether to log and call
     * back.
     */
    public void run() {
        Object lock=new Object();
        synchronized(lock) {
            try {
                lock.wait(waitTime);
            }
            catch(InterruptedException ie) {
                
            }
        }
        if (!stopped) {
            LogEvent event=LicenseLogPolicy.POLICY.licenseExpiredEvent();
            if(event.test()) {
                event.log(LicenseLogPolicy.POLICY.licenseExpiredMessage(stringRepresentation,new Date()));
            }
            cb.licenseKeyExpired(this);
        }
    }

    public void checkValidNotProduct(String[] others, int componentCode, IBasicServerPolicy policy) throws InvalidKeyException {
        if (getVersion()!=policy.getVersion()) throw new InvalidKeyException(InvalidKeyException.BADFORMAT,"Incorrect Version");
        else {
            // The version must match before expiry is considered; an expired key passes its expiry
            // date to the exception.
            if (isExpired()) throw new ExpiredKeyException("Extended Evaluation Key expired",expiryDate);
        }
        boolean latestEval=false;
        for (int i=0; i<others.length; i++) {
            LicenseKey other=null;
            try {
                // Strings that parse as no known key type are skipped.
                other=GenericLicenseKey.getKey(others[i]);
            }
            catch (InvalidKeyException ike) {
                other=null;
            }
            if (other!=null) {
                if(other.isEval()) {
                    // Among the types GenericLicenseKey builds, only this class reports isEval
                    // true, so the cast holds for them.
                    ITimeExpiredLicenseKey otherEval=(ITimeExpiredLicenseKey)other;
                    Date ed=otherEval.getExpiryDate();
                    if (ed.after(getExpiryDate())) {
                        latestEval=true;
                    }
                    // On equal expiry the key whose upper-cased string sorts first wins, and the
                    // other throws NEWER_EVAL; this key's own string compares equal and does not
                    // count.
                    if (ed.equals(getExpiryDate())) {
                        if (other.getString().toUpperCase().compareTo(this.getString().toUpperCase())<0) {
                            latestEval=true;
                        }
                    }
                }
                else {
                    // A full key anywhere among the others rejects this evaluation key at once.
                    throw new KeyCombinationException(KeyCombinationException.EVALSANDFULLKEYS,"Not allowed extended evals when real keys are present");
                }
            }
        }
        if (latestEval) {
            throw new KeyCombinationException(KeyCombinationException.NEWER_EVAL,"Newer eval extension key present",toString());
        }
    }
    public boolean isExpired() {
        if (hasExpired) return true;
        GregorianCalendar now=new GregorianCalendar();
        if (expire.before(now)) hasExpired=true;
        return hasExpired;
    }
    public Date getExpiryDate() {
        return expiryDate;
    }
    public boolean isEval() {
        return true;
    }
    public String toString() {
        StringBuilder sb=new StringBuilder("Data is:");
        sb.append(", Version=");
        sb.append(getVersion());
        sb.append(", Product=");
        sb.append(getProductType());
        sb.append(", ExpiryDate=");
        sb.append(getExpiryDate());
        return sb.toString();
    }
    public boolean isUnlimited() {
        return getCount() == 0;
    }
    public int getCount() {
        int users = super.getCount();
        if (users==0) return 5;
        return users;
    }

}
