/*
 * Drives a wizard that joins a secondary server to the array whose primary is the server this
 * session is connected to. handleEvent receives the wizard's events: on Next from the "addStep"
 * step it resolves the secondary name through DNS and, when peer SSL is enabled, runs testPeerSSL,
 * which probes a join and keeps the secondary's CA certificate details and SHA-1 fingerprint for
 * the verification step. On Finish, addThreaded builds the join arguments with buildCmd and starts
 * a background ArrayActionThread, then resetOnExit clears the fields. The fields carry wizard
 * state between events, and updateState must run before buildCmd so the primary server and
 * credentials are filled in.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.controller.navigation.SgdServersBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.Server;
import com.sun.web.ui.component.Wizard;
import com.sun.web.ui.event.WizardEvent;
import com.sun.web.ui.event.WizardEventListener;
import com.lorranix.tta.webservices.ServiceLocatorHolder;
import com.lorranix.tta.webservices.parser.IResponse;
import com.lorranix.tta.webservices.parser.PreOrderEnumeration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.FacesContext;
import javax.faces.event.AbortProcessingException;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

public class SgdServerAddWizardBean implements WizardEventListener {

    private Logger logger;
    /**
     * Fallback primary user, used when the session has no user name; it is also the starting and
     * reset value of mPrimaryUser.
     */
    private static final String DUMMY_PUSER = "Default_Administrator";
    private String mServerSecondary = "";
    private String mAdminUser = "";
    /**
     * Passwords are held as char arrays; the getters rebuild a String from them and return ""
     * while they are unset.
     */
    private char[] mAdminPass;
    private String mSecondaryUser = "";
    private char[] mSecondaryPassword;
    /**
     * Alert flag and text shown by the page; handleEvent clears the flag before handling each
     * event, so only the current event's failure shows.
     */
    private boolean mIsAlert = false;
    private String mAlertDetails = "";
    
    // Hides "Verify Certificate" step if we don't get a "peernottrusted" response.
    private boolean mShowCertificateStep = true;


    // Primary server that we're trying to join to.
    private String mPrimaryUser = DUMMY_PUSER;
    private String mPrimaryPass;
    private String mPrimaryServer;
    
    // Certificate Details
    private String mSecondarySHA1FP = "";
    /**
     * Certificate details are filled by testPeerSSL from the secondary's CA certificate and read
     * by the getCertificate getters; they stay null until a probe runs or resetOnExit sets them to
     * "".
     */
    private String mSecondaryExpiry;
    private String mSecondaryOwner;
    private String mSecondaryIssuer;
    private String mSecondarySerial;
    private String mSecondaryFrom;
        
    /**
     * Lookup table indexed by a 4-bit value from 0 to 15, used by getSHA1Fingerprint to turn each
     * byte into two characters.
     */
    private final static char HEXDIGITS[] = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};


    /** Creates a new instance of SgdServerAddWizardBean */
    public SgdServerAddWizardBean() {
        logger = Logger.getLogger(SgdServerAddWizardBean.class.getName());
    }

    /**
     * Builds the join arguments as option/value pairs, so the order of adds matters: each option
     * must come right before its value. The fingerprint approved in the certificate step goes out
     * as --sha1fp, and it is "" when no certificate was captured. A null password field becomes ""
     * through the getter, but mPrimaryServer and mPrimaryPass are taken as they are, so
     * updateState should have run first.
     */
    public Vector<String> buildCmd() {
        Vector<String> args = new Vector<String>();

        args.add("--secondary");
        args.add(mServerSecondary);
        args.add("--suser");
        args.add(getSecondaryUser());
        args.add("--spass");
        args.add(getSecondaryPassword());
        args.add("--primary");
        args.add(mPrimaryServer);
        args.add("--puser");
        args.add(mPrimaryUser); //use logged in user
        args.add("--ppass");
        args.add(mPrimaryPass); //use current password
        args.add("--sha1fp");
        args.add(mSecondarySHA1FP);
        return args;

    }
    
    
    /**
     * Asks the web service for array status and returns a sorted map of each server name to its
     * type. As a side effect it records the primary's name and, when that primary is the server
     * this session is connected to, takes the logged-in user and password as the primary
     * credentials.
     */
    private TreeMap updateState() {
        TreeMap<String, String> arrayMembers = new TreeMap<String, String>();
    	try {
            String tmpPrimaryServer = ConfigManagerBean.getBean().getServer();
            {
                // Drops any port so the host can be compared with server names, e.g. "host1:8080"
                // becomes "host1"; a value without a colon is left unchanged.
                int pos = tmpPrimaryServer.indexOf(":");
                 if (pos > -1) {
                     tmpPrimaryServer = tmpPrimaryServer.substring(0, pos);
                 }
            }

            IResponse response = TTAWebservice.runAdminCmdWithResponse("status", "", new String[]{});
            PreOrderEnumeration en = new PreOrderEnumeration(response);
            while (en.hasMoreElements()) {
                IResponse node = (IResponse) en.nextElement();
                if (node.getElementName().equals("server")) {
                    String serverName = TTAWebservice.getAttributeIgnoreCase(node, "name")[0];
                    String type = TTAWebservice.getAttributeIgnoreCase(node, "type")[0];
                    if (type.equals("primary")) {
                        mPrimaryServer = serverName;

                        // Only when the primary is the connected server are the session
                        // credentials used; otherwise mPrimaryUser keeps its current value.
                        if (serverName.equals(tmpPrimaryServer)) {
                            mPrimaryUser = ConfigManagerBean.getBean().getUser();
                            mPrimaryPass = ConfigManagerBean.getBean().getInnerPassword();
                            // A null or empty session user falls back to DUMMY_PUSER so --puser
                            // still gets a value.
                            if ((mPrimaryUser == null) || (mPrimaryUser.isEmpty())) {
                                mPrimaryUser = DUMMY_PUSER;
                            }
                        }
                    }
                    // Every server node is recorded, the primary included; a repeated name keeps
                    // the type of its last occurrence.
                    arrayMembers.put(serverName,type);
                }
            }

        } catch (RemoteException ex) {
            // On a remote failure the error is logged and the map holds whatever was collected
            // before it, possibly nothing.
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return arrayMembers;
    }

    /**
     * Hashes the certificate's encoded form with SHA-1 and formats it as uppercase hex pairs
     * joined by colons.
     */
    public static String getSHA1Fingerprint(X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException {   
        byte[] bytecert = cert.getEncoded();
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        byte[] output =  digest.digest(bytecert);
        
        // Two characters per byte plus one separator between bytes: for a 20-byte SHA-1 digest
        // that is 40 + 19 = 59 characters.
        char hexouput[] = new char[((output.length * 2) + output.length-1)];
        
        for (int i=0;i<output.length;i++) {
            // The high nibble gives the first digit and the low nibble the second, e.g. byte 0x3C
            // gives '3' then 'C'.
            hexouput[i*3]=HEXDIGITS[(output[i] & 0xF0) >> 4];
            hexouput[(i*3)+1]=HEXDIGITS[(output[i] & 0x0F)];
            // Leaves out the colon after the last byte: for i = 19 the slot would be 59, which
            // equals the array length.
            if ((i*3)+2 < hexouput.length) {
                hexouput[(i*3)+2]=':';
            }
        }
        return new String(hexouput);
    }
    
    /**
     * Runs an "array join" with throwaway secondary credentials to see how the secondary answers.
     * A "peernottrusted" error means its CA must be approved, so the certificate is parsed and its
     * details stored for the verification step. Returns false when the certificate is missing or
     * unparsable, or when the error is something other than "peernottrusted"; it returns true when
     * certificate details were stored, when no error string came back, or after a remote failure.
     */
    public boolean testPeerSSL() {
        logger.entering(SgdServerAddWizardBean.class.toString(), "add");
        updateState();
        
        LinkedList<String> args = new LinkedList<String>();
        
        args.add("--secondary");
        args.add(mServerSecondary);
        
        args.add("--suser");
        // The current time in milliseconds is appended so each probe sends a different user name
        // and password.
        args.add("stestuser"+System.currentTimeMillis());
        
        args.add("--spass");
        args.add("stestpass"+System.currentTimeMillis());
        
        args.add("--primary");
        args.add(mPrimaryServer);
        
        args.add("--puser");
        args.add(mPrimaryUser);
        
        args.add("--ppass");
        args.add(mPrimaryPass);
        
        try {
            // The command runs synchronously here, unlike the real join in addThreaded, because
            // its answer decides which step comes next.
            IResponse response = TTAWebservice.parseXmlResponse(TTAWebservice.runAdminCmd("array", "join", args.toArray(new String[0])));
            
            String errorString[] = TTAWebservice.getAttributeIgnoreCase(response, "errorstring");
            if ((errorString != null) && (errorString.length != 0)) {
                if (errorString[0].contains("peernottrusted")) {
                    mShowCertificateStep = true;
                    String ppCert[] = TTAWebservice.getAttributeIgnoreCase(response, "PEERCACERT");
                    if ((ppCert != null) && (ppCert.length != 0)) {
                    
                        // The certificate text from the PEERCACERT attribute is converted with the
                        // platform default charset before parsing.
                        byte[] certBytes = ppCert[0].getBytes();
                        try {
                            X509Certificate cert = X509Certificate.getInstance(certBytes);
                            mSecondarySHA1FP = getSHA1Fingerprint(cert);
                            mSecondaryOwner = cert.getSubjectDN().toString();
                            mSecondaryIssuer = cert.getIssuerDN().toString();
                            mSecondaryExpiry = DateFormat.getDateInstance().format(cert.getNotAfter());
                            mSecondaryFrom = DateFormat.getDateInstance().format(cert.getNotBefore());
                            mSecondarySerial = cert.getSerialNumber().toString();

                        } catch (CertificateException | NoSuchAlgorithmException ex) {
                            // Any parse or digest failure clears the fingerprint so buildCmd
                            // cannot send a stale value, and raises the alert.
                            Logger.getLogger(SgdServerAddWizardBean.class.getName()).log(Level.SEVERE, null, ex);
                            mSecondarySHA1FP = "";
                            mIsAlert = true;
                            mAlertDetails = "Secondary " + mServerSecondary + " report untrusted CA. but failed to provide a valid CA";
                            return false;
                        }
                        

                    }  else  {
                        mIsAlert = true;
                        mAlertDetails = "Secondary " + mServerSecondary + " report untrusted CA. but failed to provide a valid CA";
                        return false;
                        
                    }
                } else {
                    // We didn't get peernottrusted so there's nothing to approve!!
                    mShowCertificateStep = false;
                    // Any other error means no certificate needs approval, so the verification
                    // step is hidden.
                    return false;

                }
            }
        } catch (RemoteException ex) {
            // A remote failure is only logged and falls through to the true return with the
            // certificate fields unchanged.
            Logger.getLogger(SgdServerAddWizardBean.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }        
        
        logger.exiting(SgdServerAddWizardBean.class.toString(), "add");
        return true;
        
        
    }
    
    /**
     * Finishes the wizard: records the secondary in the member map as "secondary", starts the join
     * on a separate thread and returns the outcome "sgdserversview".
     */
    public String addThreaded() {
        TreeMap<String, String> tm = updateState();
        tm.put(mServerSecondary, "secondary");
        // buildCmd is evaluated here, before resetOnExit below clears the fields it reads.
        Thread arrayThrd = new ArrayActionThread("join",
                buildCmd(),
                "sgdServers_join_error_label",
                tm,
                ServiceLocatorHolder.getLocator(), 
                ConfigManagerBean.getBean(),
                FacesContext.getCurrentInstance(),
                ConfigManagerBean.getBean().getServer());
        arrayThrd.start();
        // The running thread is registered on the session bean.
        ConfigManagerBean.getBean().setArrayThread(arrayThrd);
        


           Context.setSessionAttribute("arrayInfoLabel", "sgdServers_join_info_label");
           Context.setSessionAttribute("arrayInfoDetail", "sgdServers_arrayAction_info_detail");
           // Queues the "join started" info message; the thread reports any failure under
           // "sgdServers_join_error_label".
           ConfigManagerBean.getBean().setLazyAlertBinding("info", "sgdServers_join_info_label", "sgdServers_arrayAction_info_detail");
           ((SgdServersBean) Context.getSessionAttribute("SgdServersBean")).setWizardRefresh(true);
           // Clears the wizard only after the thread has its arguments, so a later run of the
           // wizard starts empty.
           resetOnExit();

        return "sgdserversview";

    }

    public void setServerSecondary(String s) {
        mServerSecondary = s;
    }

    public String getServerSecondary() {
        return mServerSecondary;
    }

    public void setSecondaryUser(String s) {
        mSecondaryUser = s;
    }

    public String getSecondaryUser() {
        return mSecondaryUser;
    }

    public void setSecondaryPassword(String s) {
        // A null argument throws NullPointerException, because toCharArray is called on it.
        mSecondaryPassword = s.toCharArray();
    }

    public String getSecondaryPassword() {
        return mSecondaryPassword != null ? String.valueOf(mSecondaryPassword) : "";
    }

    public void setAdminUser(String s) {
        mAdminUser = s;
    }

    public String getAdminUser() {
        return mAdminUser;
    }

    public void setAdminPass(String s) {
        mAdminPass = s.toCharArray();
    }

    public String getAdminPass() {
        return mAdminPass != null ? String.valueOf(mAdminPass) : "";
    }

    public void setAlert(boolean s) {
        mIsAlert = s;
    }

    public boolean getAlert() {
        return mIsAlert;
    }

    public void setAlertDetails(String s) {
        mAlertDetails = s;
    }

    public String getAlertDetails() {
        return mAlertDetails;
    }

    public String getCertificateFP() {
        return mSecondarySHA1FP;
    }
    public String getCertificateFrom() {
        return mSecondaryFrom;
    }

    public String getCertificateExpiry() {
        return mSecondaryExpiry;
    }
    
    public String getCertificateOwner() {
        return mSecondaryOwner;
    }
    
    public String getCertificateIssuer() {
        return mSecondaryIssuer;
    }
    
    public String getCertificateSerial() {
        return mSecondarySerial;
    }
    
    public boolean getShowCertificateStep() {
        // The certificate step shows only when peer SSL is enabled and the last probe did not rule
        // it out.
        return getIsPeerSSL() && mShowCertificateStep;
    }
    
    public String getVerifyMessage() {
        return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdServerAdd_cert_verify_label", getServerSecondary() );
    }
    
    
    /**
     * Resolves the secondary name and returns true when a lookup succeeds; an empty name or an
     * unresolvable host sets the alert and returns false.
     */
    private boolean validateDNS() {
        if ((getServerSecondary().length() >= 0) && (!getServerSecondary().equals(""))) {
            try {
                // getAllByName throws UnknownHostException when the name has no address, which is
                // handled below.
                InetAddress[] methodInetAddress = InetAddress.getAllByName(getServerSecondary());
                if (methodInetAddress.length < 0) {
                    setAlert(true); 
                    setAlertDetails("No Resolvable Names");
                    return false;
                } else {
                    Logger.getLogger(SgdServerAddWizardBean.class.getName()).log(Level.FINEST, "Validating Hostname returned {0}results.", methodInetAddress.length);
                    Logger.getLogger(SgdServerAddWizardBean.class.getName()).log(Level.FINEST, "Result 0 - {0}", methodInetAddress[0].toString());
                    return true;
                }
            } catch ( UnknownHostException ex) { 
                setAlert(true); 
                setAlertDetails(ex.getMessage()); 
                Logger.getLogger(SgdServerAddWizardBean.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
                return false;
            }
        } else {
            // Empty secondary name is rejected as an invalid value
            
            mIsAlert = true; 
            Logger.getLogger(SgdServerAddWizardBean.class.getName()).severe("Invalid Secondary Name Provided.");
            // The empty-name message comes from the localized resource bundle, while lookup
            // failures show the exception text.
            mAlertDetails = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdServers_join_errorValidateHost_detail");
            return false;
        }
    }
   /**
    * Reads the array server's "lorranix-config-security-peerssl-enabled" attribute as a boolean;
    * it gates both the probe and the certificate step.
    */
   public boolean getIsPeerSSL() {
        return TypeConvertor.getBooleanValue(Server.arrayServer()
                .getAttribute("lorranix-config-security-peerssl-enabled"));
    }
    
    
    
    /**
     * setAlert(false) runs before every event, so an alert shows only for the event that raised
     * it. Only a failed "addStep" validation returns false.
     */
    public boolean handleEvent(WizardEvent wizardEvent) throws AbortProcessingException {
        boolean didEvent = true;
        Wizard w = wizardEvent.getWizard();
        // Assume nothing went wrong

        setAlert(false);
        switch (wizardEvent.getEvent()) {
            case WizardEvent.CANCEL:
                // Reset the wizard
                resetOnExit();
            break;
            case WizardEvent.CLOSE:
                // Reset the wizard
                resetOnExit();
            break;
            case WizardEvent.FINISH:
                // Clears the wizard's child components so it is rebuilt the next time it opens.
                w.getChildren().clear();
                this.addThreaded();
                break;
            case WizardEvent.NEXT:
                // Only the "addStep" step is validated; Next from any other step passes through.
                if (wizardEvent.getStep().getId().equals("addStep")) {
                    if (! validateDNS()) {
                        // The returned value is false here, which keeps the wizard on the current
                        // step.
                        didEvent =  validateDNS();
                    } else {
                    
                        // With peer SSL off no probe runs, the certificate fields keep their
                        // values and getShowCertificateStep reports false.
                        if (getIsPeerSSL()) {
                            testPeerSSL();
                        }
                    }
                }
                break;
            case WizardEvent.COMPLETE:
                w.getChildren().clear();
                break;
            default:
                // do nothing
                break;
        }

        return didEvent;
        
    }
    
    public Object saveState(FacesContext context) {
        return null;
    }
    public void restoreState(FacesContext context, Object state) {
        
    }
    public boolean isTransient() {
        return false;
    }
    public void setTransient(boolean param) {
        
    }
    
    /**
     * Returns every wizard field to its starting value, except that the certificate fields and
     * mPrimaryPass become "" instead of null; handleEvent calls it on Cancel and Close, and
     * addThreaded calls it after starting the join.
     */
    public void resetOnExit() {
        mServerSecondary = "";
        mAdminUser = "";
        mAdminPass = null;
        mSecondaryUser = "";
        mSecondaryPassword = null;
        mIsAlert = false;
        mAlertDetails = "";
        mShowCertificateStep = true;

        // Primary server that we're trying to join to.
        mPrimaryUser = DUMMY_PUSER;
        mPrimaryPass = "";
        mPrimaryServer = "";
        mSecondarySHA1FP = "";
        mSecondaryExpiry = "";
        mSecondaryOwner = "";
        mSecondaryIssuer = "";
        mSecondarySerial = "";
        mSecondaryFrom = "";
        mIsAlert = false;
        mAlertDetails = "";
    }

}
