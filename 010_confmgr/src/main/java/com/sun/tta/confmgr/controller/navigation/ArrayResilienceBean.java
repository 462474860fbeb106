package com.sun.tta.confmgr.controller.navigation;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.Server;
import com.sun.tta.confmgr.model.object.AvailableBackupPrimaryDataProvider;
import com.sun.tta.confmgr.model.object.BackupPrimary;
import com.sun.tta.confmgr.model.object.BackupPrimaryDataProvider;
import com.sun.web.ui.component.TableRowGroup;
import com.sun.web.ui.model.Option;
import com.lorranix.tta.webservices.TTAException;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Backing bean for the array resilience page: failover attributes of the array server and two
 * tables, the ordered backup primaries and the nodes that can be added to them.
 */
public class ArrayResilienceBean {
	private BackupPrimary backupPrimary;
	
    /**
     * Each table keeps a loaded flag and the object id it was loaded for; clearing the flag forces
     * the next getter call to refetch from the backend.
     */
    private static Log log = LogFactory.getLog(ArrayResilienceBean.class);

    // This flag indicates if the backup primary table data model
    // needs to be reloaded from the backend:
    private boolean mIsModelLoaded = false;

    // Table Row Group
    private TableRowGroup mTableRowGroup = null;

    // Selected rows
    private TableSelect mSelect = null;

    // Object id associated with this bean, used to check if we
    // are selecting the same object or a different object of which
    // the objects are of the same type:
    private InterId mLoadedId = null;

    // Data Provider:
    private BackupPrimaryDataProvider mBackupPrimaryProvider = null;
    
    // Available Node: 
    
    
    // Table Row Group
    private TableRowGroup mAvailableRowGroup = null;

    // Selected rows
    private TableSelect mAvailSelect = null;
    
    // Object id associated with this bean, used to check if we
    // are selecting the same object or a different object of which
    // the objects are of the same type:
    private InterId mAvailLoadedId = null;
    
    // This flag indicates if the available node table data model
    // needs to be reloaded from the backend:
    private boolean mAvailIsModelLoaded = false;
    
    // Data Provider:
    private AvailableBackupPrimaryDataProvider mAvailBackupPrimaryProvider = null;

    /**
     * Default constructor.
     */
    public ArrayResilienceBean() {
    } // ArrayResilienceBean

    /**
     * Reloads the model.
     */
    public String reload() throws RemoteException, ParseException {
        if (log.isTraceEnabled()) {
            log.trace("ArrayResilienceBean model is reloaded NOW");
        }
        return "success";
    }

    public boolean isAlert() throws RemoteException, ParseException {

        // Reload only while rendering; the loaded flags are left to the table getters.
        if (((!mIsModelLoaded) || (!mAvailIsModelLoaded))
            && FacesContext.getCurrentInstance().getRenderResponse()) {

            // reload() only logs; the table getters load any stale table and then mark it
            // loaded.
            reload();
        }

        // Access the alert from the CM bean and return:
        return ConfigManagerBean.getBean().isAlert();
    }
    
    public String saveServer() throws RemoteException {
		// Attribute setters only change the array server object; nothing is persisted until this
		// save.
		Server server = Server.arrayServer();
		server.save();
		return "success";
    }

	public void setIsArrayFailoverEnabled(boolean aEnable) {
		// Writes only when the value differs from the stored one, so an unchanged form field
		// leaves the attribute untouched.
		if (aEnable != getIsArrayFailoverEnabled()) {
			Server server = Server.arrayServer();
			server.setAttribute("lorranix-config-array-failoverenabled", TypeConvertor.getStringValue(aEnable));
		}
	}

	public boolean getIsArrayFailoverEnabled() {
		Server server = Server.arrayServer();
		String sval = server.getAttribute("lorranix-config-array-failoverenabled");
		return TypeConvertor.getBooleanValue(sval);
	}
    
	public void setMonitorTime(String aMonitorTime) {
		// Throws NullPointerException if the submitted value is null; the same applies to the
		// other String setters below.
		if (!aMonitorTime.equals(getMonitorTime())) {
			Server server = Server.arrayServer();
			server.setAttribute("lorranix-config-array-peermonitortime", aMonitorTime);
		}
	}

	public String getMonitorTime() {
		Server server = Server.arrayServer();
		return server.getAttribute("lorranix-config-array-peermonitortime");
	}
    
	public void setMaxMonitors(String aMaxMonitors) {
		if (!aMaxMonitors.equals(getMaxMonitors())) {
			Server server = Server.arrayServer();
			server.setAttribute("lorranix-config-array-maxpeermonitorsmissed", aMaxMonitors);
		}
	}

	public String getMaxMonitors() {
		Server server = Server.arrayServer();
		return server.getAttribute("lorranix-config-array-maxpeermonitorsmissed");
	}
    
	public void setPrimaryReturnAction(String aPrimaryReturnAction) {
		if (!aPrimaryReturnAction.equals(getPrimaryReturnAction())) {
			Server server = Server.arrayServer();
			server.setAttribute("lorranix-config-array-primaryreturnaction", aPrimaryReturnAction);
		}
	}

	public String getPrimaryReturnAction() {
		Server server = Server.arrayServer();
		return server.getAttribute("lorranix-config-array-primaryreturnaction");
	}
    
	public void setFindPrimaryWait(String aPrimaryWait) {
		if (!aPrimaryWait.equals(getFindPrimaryWait())) {
			Server server = Server.arrayServer();
			server.setAttribute("lorranix-config-array-resubmit-findprimary-wait", aPrimaryWait);
		}
	}

	public String getFindPrimaryWait() {
		Server server = Server.arrayServer();
		return server.getAttribute("lorranix-config-array-resubmit-findprimary-wait");
	}
    
	public void setFindPrimaryRetries(String aPrimaryRetries) {
		if (!aPrimaryRetries.equals(getFindPrimaryRetries())) {
			Server server = Server.arrayServer();
			server.setAttribute("lorranix-config-array-resubmit-findprimary-max", aPrimaryRetries);
		}
	}

	public String getFindPrimaryRetries() {
		Server server = Server.arrayServer();
		return server.getAttribute("lorranix-config-array-resubmit-findprimary-max");
	}
    
    
	public String newRender() {
		// A fresh BackupPrimary is installed so that setName and getName work on the new entry's
		// form.
		setBackupPrimary(new BackupPrimary());
		return "newbackupprimary";
	}
	
	public void setBackupPrimary(BackupPrimary backupPrimary) {
		this.backupPrimary = backupPrimary;
	}

	public BackupPrimary getBackupPrimary() {
		return backupPrimary;
	}
    
    public String removeBackupPrimary() throws RemoteException {
        String result = "success";
        
        // get the selected rows (rows that are displayed)
        RowKey[] selectedRowKeys = getTableRowGroup().getRenderedSelectedRowKeys();
        
        // No selection counts as success with nothing removed.
        if (selectedRowKeys == null) {
            return result;
        }
        
        String backupPrimaryName;
        
        ArrayList<String> backupPrimaryNameList = new ArrayList<String>();
        int i;
        
        for (i = 0; i < selectedRowKeys.length; i++) {
        	backupPrimaryName = (String) mBackupPrimaryProvider.getValue("server",
            		selectedRowKeys[i]);
            
            // Empty or null server names are skipped, so a selection of only such rows sends an
            // empty list to the provider.
            if (backupPrimaryName != null && backupPrimaryName.length() > 0) {
            	backupPrimaryNameList.add(backupPrimaryName);            	
            }
        }
        if (mBackupPrimaryProvider.removeBackupPrimaries(backupPrimaryNameList)) {
            // Clearing the flags makes the next getter calls reload both lists with the
            // removals applied.
            mIsModelLoaded = false;
            mAvailIsModelLoaded = false;
        } else {
            result = "failure";
        }
        
       return result;
    }
    
    public String moveBackupPrimaryUp() throws RemoteException {
        String result = "success";
        
        // get the selected rows (rows that are displayed)
        RowKey[] selectedRowKeys = getTableRowGroup().getRenderedSelectedRowKeys();
        
        if (selectedRowKeys == null) {
            // Moving up requires exactly one selected row; several selections fail without
            // changing anything.
            return result;
        } else if (selectedRowKeys.length > 1) {
        	// more than one backup primary selected...
        	return "failure";
        }
        
        String backupPrimaryName;
        

        
        // An empty selection array passes the checks above and makes this index throw
        // ArrayIndexOutOfBoundsException.
        backupPrimaryName = (String) mBackupPrimaryProvider.getValue("server",
	           		selectedRowKeys[0]);
           
        

        if (mBackupPrimaryProvider.moveUpBackupPrimary(backupPrimaryName)) {
            mIsModelLoaded = false;
        } else {
            result = "failure";
        }
        
       return result;
    }
    
    public String moveBackupPrimaryDown() throws RemoteException {
        String result = "success";
        
        // get the selected rows (rows that are displayed)
        RowKey[] selectedRowKeys = getTableRowGroup().getRenderedSelectedRowKeys();
        
        if (selectedRowKeys == null) {
            return result;
        } else if (selectedRowKeys.length > 1) {
        	// more than one row selected, error
        	return "failure";
        }
        
        String backupPrimaryName;        
        // As with moving up, an empty non-null selection throws here.
        backupPrimaryName = (String) mBackupPrimaryProvider.getValue("server",
	          selectedRowKeys[0]);       

        
        if (mBackupPrimaryProvider.moveDownBackupPrimary(backupPrimaryName)) {
            mIsModelLoaded = false;
        } else {
            result = "failure";
        }
        
       return result;
    }
    
    public String addBackupPrimary() throws RemoteException {        
    	  String result = "success";

          RowKey[] selectedRowKeys = getAvailableRowGroup().getRenderedSelectedRowKeys();

          if (selectedRowKeys == null) {
              return result;
          }
          
          ArrayList<String> backupPrimaryNameList = new ArrayList<String>();
          
          int i;
          for (i = 0; i < selectedRowKeys.length; i++) {
              String backupPrimaryName =
                  (String)mAvailBackupPrimaryProvider.getValue("server",
                      selectedRowKeys[i]);
              // Unlike removal, null or empty names are not filtered out before the add.
              backupPrimaryNameList.add(backupPrimaryName);
          }

          boolean added = mAvailBackupPrimaryProvider.addBackupPrimaries(backupPrimaryNameList);
          // Both tables are marked stale so the next getter calls reload them, also after a
          // failure, as the servers before the one that failed were added.
          mAvailIsModelLoaded = false;
          mIsModelLoaded = false;
          if (!added) {
              return "failure";
          }
          // Navigates back to the list view once the add succeeded.
          return "backupprimariesview";
    }
    
    public TableRowGroup getTableRowGroup() {
        return mTableRowGroup;
    }

    public void setTableRowGroup(TableRowGroup rg) {
        mTableRowGroup = rg;
    }

    public TableDataProvider getBackupPrimaries() throws RemoteException {
        if (mBackupPrimaryProvider == null) {
        	mBackupPrimaryProvider = new BackupPrimaryDataProvider();
            // A new provider is empty, so it must be loaded on this first call.
            mIsModelLoaded = false;
        }

        // Check if we need to reload the table data model:
        if ((!mIsModelLoaded) || (mLoadedId == null) ||
            (!mLoadedId.equalsPathAndType(ConfigManagerBean.getBean().getSelectedObjectId()))) {
            if (log.isTraceEnabled()) {
                log.trace("ArrayResilienceBean model is reloaded NOW");
            }

            mLoadedId = ConfigManagerBean.getBean().getSelectedObjectId();

            // Reset the selection:
            mSelect = new TableSelect("#{backupprimaries.tableRow}");

            // Load up the object data:
            try {
            	// A backend error is only traced; the table then shows whatever the provider
            	// holds, and the model is still marked loaded.
            	mBackupPrimaryProvider.loadBackupPrimaries();
            } catch (TTAException ex) {
                if (log.isTraceEnabled()) {
                    log.trace("ArrayResilienceBean hit a TTA Ex loading Backup Primaries.",
                        ex);
                }
            }

            // Reset the selection:
            getSelect().clear();

            mIsModelLoaded = true;
        }

        return mBackupPrimaryProvider;
    }

    // This is used by the row group:
    public TableSelect getSelect() {
        // Created lazily because the row group can request it before any data load.
        if (mSelect == null) {
            mSelect = new TableSelect("#{backupprimaries.tableRow}");
        }
        return mSelect;
    }

    public void setName(String name) {
    	// Throws NullPointerException if called before newRender or setBackupPrimary has set an
    	// entry.
    	getBackupPrimary().setServer(name);
    }

    public String getName() {
        if (getBackupPrimary() == null) {
            return "";
        }
        return getBackupPrimary().getServer();
    }
    
    
    public TableRowGroup getAvailableRowGroup() {
        return mAvailableRowGroup;
    }

    public void setAvailableRowGroup(TableRowGroup rg) {
        mAvailableRowGroup = rg;
    }

    public TableSelect getAvailSelect() {
        if (mAvailSelect == null) {
            mAvailSelect = new TableSelect("#{available.tableRow}");
        }
        return mAvailSelect;
    }
    
    
    public TableDataProvider getAvailableNodes() throws RemoteException {
        if (mAvailBackupPrimaryProvider == null) {
        	mAvailBackupPrimaryProvider = new AvailableBackupPrimaryDataProvider();
        	mAvailIsModelLoaded = false;
        }

        // Check if we need to reload the table data model:
        if ((!mAvailIsModelLoaded) || (mAvailLoadedId == null) ||
            (!mAvailLoadedId.equalsPathAndType(ConfigManagerBean.getBean().getSelectedObjectId()))) {
            if (log.isTraceEnabled()) {
                log.trace("ArrayResilienceBean available model is reloaded NOW");
            }

            mAvailLoadedId = ConfigManagerBean.getBean().getSelectedObjectId();

            // Reset the selection:
            mAvailSelect = new TableSelect("#{available.tableRow}");

            // Load up the object data:
            try {
            	// Errors are only traced, as for the backup primary table.
            	mAvailBackupPrimaryProvider.loadAvailableBackupPrimaries();
            } catch (TTAException ex) {
                if (log.isTraceEnabled()) {
                    log.trace("ArrayResilienceBean hit a TTA Ex loading available Backup Primaries.",
                        ex);
                }
            }

            // Reset the selection:
            getAvailSelect().clear();

            mAvailIsModelLoaded = true;
        }

        return mAvailBackupPrimaryProvider;
    }

	
	public Option[] getPrimaryReturnActions() {
		// The option values are the strings stored in the primary return action attribute; the
		// labels come from the resource bundle.
		Option[] primaryReturnActions = {
				new Option("accept", Context
						.getL10nMessage("com.sun.tta.confmgr.resource.cm",
								"array_primaryReturnAction_accept")),
				new Option("ignore", Context
						.getL10nMessage("com.sun.tta.confmgr.resource.cm",
								"array_primaryReturnAction_ignore")),
				new Option("acceptsecondary", Context
						.getL10nMessage("com.sun.tta.confmgr.resource.cm",
								"array_primaryReturnAction_acceptsecondary"))
		};
		return primaryReturnActions;
	}


}
