/*
 * Lists identities through an IdentityDataProvider and lets the user end the webtop sessions of
 * the selected rows. getIdentities creates the provider lazily and reloads it only when
 * mbIsModelLoaded is false. search, reload, endSession and resetOnExit clear that flag, so the
 * next table read fetches fresh data. endSession records how many sessions it asked to end, and
 * the next load uses that count to wait and retry once when the server reports itself busy. Limit
 * numbers returned by a load become an info alert in getLoadIdentities and are cleared again on a
 * later reload.
 */
package com.sun.tta.confmgr.controller.navigation;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.controller.ResetOnExitListener;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.AdminResources;
import com.sun.tta.confmgr.model.navigation.IdentityDataProvider;
import com.sun.tta.confmgr.model.object.WebtopSession;
import com.sun.web.ui.component.TableRowGroup;
import com.lorranix.tta.webservices.TTAException;

import java.util.Vector;

import javax.faces.context.FacesContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IdentitiesBean implements ResetOnExitListener {


    private static Log log = LogFactory.getLog(IdentitiesBean.class);

    private TableRowGroup mTableRowGroup = null;

    private IdentityDataProvider mIdentityProvider = null;
    private TableSelect mSelect = null;
    /**
     * False means the next getIdentities call reloads the provider from the server.
     */
    private boolean mbIsModelLoaded = false;
    private String msSearchText = "";
    private String msEmptyTableMessage = Context.getL10nMessage(
        "com.sun.tta.confmgr.resource.cm", "emptySearchTable_msg");
    /**
     * Number of sessions requested by the last endSession; the next load reads it and resets it to
     * zero.
     */
    private int mnEndedSessions = 0;
    /**
     * Empty until a load returns values; the limit alerts use it only when it has exactly three
     * elements.
     */
    private Integer[] mnLimitNumbers = new Integer[0];

    

    /**
     * Registers with ConfigManagerBean so resetOnExit runs when the user leaves, releasing the
     * provider's list and the selection.
     */
    public IdentitiesBean() {
        ConfigManagerBean.getBean().addResetOnExitListener(this);
    }


    public void resetOnExit() {
        if (mIdentityProvider!=null) { 
            mIdentityProvider.clearObjectList();
            mIdentityProvider = null;
        }
        
        if (mSelect!=null) {
            mSelect.clear();
            mSelect = null;
        }
	
        mbIsModelLoaded = false;
    }
    
    public String search()
        throws java.rmi.RemoteException {
	 
        mbIsModelLoaded = false;
        return "identitySearch";    
    }
    
    public String reload()
        throws java.rmi.RemoteException {
	   
        mbIsModelLoaded = false;
        return "success"; 
    }
    
    public String endSession()
        throws java.rmi.RemoteException {
	    
        // Cleared first, so the table reloads after this request even when nothing was selected.
        mbIsModelLoaded = false;
	    
        String msgtext = null;
        String msgDetail = null;
	    
        RowKey rowKeys[] = getTableRowGroup().getRenderedSelectedRowKeys();
        
        if (rowKeys==null) {
            return "success";
        }
	    
        Vector webtopSessionIds = new Vector();

        for (int i=0; i<rowKeys.length; i++) {
            String webtopSessionId = (String)mIdentityProvider.getValue("webtopSessionId",rowKeys[i]);
            
            // Rows without a session id are skipped, so fewer ids than selected rows may reach
            // endSessions.
            if (webtopSessionId != null && webtopSessionId.length() > 0) {
                webtopSessionIds.add(webtopSessionId);
            }
        }
            
        int result = WebtopSession.endSessions((String[]) webtopSessionIds.toArray(new String[0]));
            
        // A nonzero result goes into a warning together with the number of sessions requested; for
        // example, 2 and 5 are passed into both the label and the detail message.
        if (result != 0) {
            msgtext = 
                Context.getL10nMessage(
                    "com.sun.tta.confmgr.resource.cm", 
		            "webtopSessions_someDelsFailed_label", new Integer(result), 
                        new Integer(webtopSessionIds.size()));
                        msgDetail = 
                            Context.getL10nMessage(
                                "com.sun.tta.confmgr.resource.cm", 
                                "webtopSessions_someDelsFailed_detail",
                                new Integer(result), new Integer(webtopSessionIds.size()));
            
            ConfigManagerBean.getBean().setLazyAlertBinding(
                "warning", msgtext, msgDetail);
        }
        // The requested count, not the number that succeeded, sets the wait before the next load.
        mnEndedSessions = webtopSessionIds.size();
        	    
        return "success";
    }
	


    public void setReadOnly(boolean isReadOnly) {
    }

    /**
     * Read-only state comes from the admin resources entry for "session"; setReadOnly ignores its
     * argument.
     */
    public boolean getReadOnly() {
        return AdminResources.currentResources().isReadOnly("session");
    }


    public String getEmptyTableMsg() {
        return msEmptyTableMessage;
    }
	
    public String getSearchText() {
        return msSearchText;
    }

    public void setSearchText(String searchText) {
        msSearchText = searchText;
    }
	
    public boolean getLoadIdentities()
        throws java.rmi.RemoteException {
            
        getIdentities();
        
        // The info alert needs a three-value limit result from the load just done and a true
        // ConfigManagerBean.canLoad for the current Faces context; the method returns true either
        // way.
        if (mnLimitNumbers.length==3 && ConfigManagerBean.getBean().canLoad(FacesContext.getCurrentInstance())) {
        
            String limitinfo = 
                Context.getL10nMessage(
                    "com.sun.tta.confmgr.resource.cm", 
                    "identities_limitInfo_label", mnLimitNumbers[0], mnLimitNumbers[1], 
                        mnLimitNumbers[2]);
                        
            String limitinfo2 = 
                Context.getL10nMessage(
                    "com.sun.tta.confmgr.resource.cm", 
                    "identities_limitInfo_detail", mnLimitNumbers[0], mnLimitNumbers[1], 
                        mnLimitNumbers[2]);
                        
            ConfigManagerBean.getBean().setLazyAlertBinding("info", limitinfo, limitinfo2);
        }
        
        return true;
    }

    public TableDataProvider getIdentities()
        throws java.rmi.RemoteException {
	    
        if (mIdentityProvider==null) {
            mIdentityProvider = new IdentityDataProvider(
                "com.sun.tta.confmgr.resource.cm");
            mbIsModelLoaded = false;
        }
	
	    
        if (!mbIsModelLoaded) {
            if (log.isTraceEnabled()) {
                log.trace("IdentitiesBean model is reloaded NOW");
            }
            
            // A limit alert left by the previous load is cleared before reloading, but only if the
            // current summary still equals that limit message, so other alerts survive.
            if (mnLimitNumbers.length==3 && ConfigManagerBean.getBean().getAlertBinding()!=null && 
                ConfigManagerBean.getBean().getAlertBinding().getSummary()!=null) {
                
                String limitinfo = 
                    Context.getL10nMessage(
                        "com.sun.tta.confmgr.resource.cm", 
                        "identities_limitInfo_label", mnLimitNumbers[0], 
                            mnLimitNumbers[1], mnLimitNumbers[2]);
                            
                if (ConfigManagerBean.getBean().getAlertBinding().getSummary().equals(limitinfo)) {
                    ConfigManagerBean.getBean().setLazyAlertBinding(null,null,null);
                    mnLimitNumbers = new Integer[0];
                }
            }   
     
            // A new TableSelect on each reload drops the previous row selection.
            mSelect = new TableSelect("#{identities.tableRow}");
            int temp = mnEndedSessions;
            mnEndedSessions = 0;
            try {
                mnLimitNumbers = mIdentityProvider.loadIdentities(getSearchText());
            } catch (TTAException e) {
                // Only a busy fault is handled here; any other fault is rethrown unchecked.
                if (!e.getFaultCode().contains("Server.ServerBusy")) {
                    throw new RuntimeException("rethrow", e);
                }
                // Without a preceding endSession there is no wait or retry, only an info alert.
                if (temp == 0) {
                    ConfigManagerBean.getBean().setLazyAlertBinding("info", 
                        "webtopSessions_serverBusy_label", "webtopSessions_serverBusy_detail");
                } else {
                    // give the server time to finish ending the sessions, then retry once
                    int sleepTime = (temp + 49) / 50;
                    // sleepTime is temp divided by 50, rounded up: 30 ended sessions give 1 second
                    // and 120 give 3. An interrupt just ends the wait early.
                    try {
                        Thread.currentThread().sleep(sleepTime * 1000);
                    } catch (InterruptedException ie) {
                    }
                    try {
                        mnLimitNumbers = mIdentityProvider.loadIdentities(getSearchText());
                    } catch (TTAException e2) {
                        if (!e2.getFaultCode().contains("Server.ServerBusy")) {
                            throw new RuntimeException("rethrow", e2);
                        }
                        ConfigManagerBean.getBean().setLazyAlertBinding("info", 
                            "webtopSessions_serverBusy_label", "webtopSessions_serverBusy_detail");
                    }
                }
            }
            // Set even after a busy failure, so no new attempt is made until search, reload,
            // endSession or resetOnExit clears the flag.
            mbIsModelLoaded = true;
        }	    
        return mIdentityProvider;
    }

    public TableSelect getSelect() 
        throws java.rmi.RemoteException {
	    
        // Created on demand when no load has made one yet.
        if (mSelect==null) {
            mSelect = new TableSelect("#{identities.tableRow}");
        }
	
        return mSelect;
    }

    public com.sun.web.ui.component.TableRowGroup getTableRowGroup() {
        return mTableRowGroup;
    }
	
    public void setTableRowGroup(com.sun.web.ui.component.TableRowGroup trg) {
        mTableRowGroup = trg;
    }
}
