/*
 * Backs a token table page with a TokenDataProvider that is loaded lazily. getTokens loads the
 * provider only while mbIsModelLoaded is false, by search string in the navigation view or by the
 * selected object otherwise, and it clears the row selection after each load. The search, reload
 * and deleteToken actions only reset that flag, so the next page render reloads. The constructor
 * registers with ConfigManagerBean so that resetOnExit drops the provider and selection.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.controller.ResetOnExitListener;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.object.Token;
import com.sun.tta.confmgr.model.object.TokenDataProvider;
import com.sun.web.ui.component.TableRowGroup;

import java.rmi.RemoteException;

import javax.faces.context.FacesContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TokensBean implements ResetOnExitListener {
    
    private static Log log = LogFactory.getLog(TokensBean.class);
    
    private TableRowGroup mTableRowGroup = null;
    private TokenDataProvider  mTokenProvider = null;
    private TableSelect mSelect = null;
    private boolean mbIsModelLoaded = false;
    private String msSearchString = "";
    /**
     * False after a navigation-view search returned more rows than the display limit;
     * getLoadTokens then posts an info alert.
     */
    private boolean mbIsWithinThreshold = true;
    
    
    /**
     * <p>Construct a new Page bean instance.</p>
     */
    public TokensBean() {
        ConfigManagerBean.getBean().addResetOnExitListener(this);
    }
    
    public void resetOnExit() {
        if (mTokenProvider != null) {
            
            mTokenProvider.clearObjectList();
            mTokenProvider = null;
        }
        
        if(mSelect != null) {
            mSelect.clear();
            mSelect = null;
        }
        
        mbIsModelLoaded = false;
        mbIsWithinThreshold = true;
    }
    
    public String search() {
        mbIsModelLoaded = false;
        return "success";
    }
    
    public String reload() throws RemoteException {
        mbIsModelLoaded = false;
        return "success";
    }
    
    public String deleteToken() throws RemoteException {
        mbIsModelLoaded = false;
        // In the navigation view or inside the user tree, each selected row is deleted. Otherwise
        // the first token of the loaded list is deleted, so a token must already be loaded.
        if (ConfigManagerBean.getBean().isNavigationView() || ConfigManagerBean.getBean().getSelectedObjectId().isInUserTree()) {
            // Reads the table's selection, so setTableRowGroup must have bound the table, and
            // mTokenProvider must already be loaded by getTokens.
            RowKey[] selectedKeys = getTableRowGroup().getRenderedSelectedRowKeys();
            if(selectedKeys == null)
                return "success";
            
            for (int i=0; i<selectedKeys.length; i++) {
                Token.delete((InterId)mTokenProvider.getValue("interId", selectedKeys[i]));
            }
            
            
        } else {
            Token.delete(((Token)mTokenProvider.getList().get(0)).getInterId());
        }
        return "success";
    }

    public boolean getLoadTokens() throws RemoteException {
        getTokens();
        
        // The limit alert is posted only when canLoad allows it for the current request.
        if (!mbIsWithinThreshold && ConfigManagerBean.getBean().canLoad(FacesContext.getCurrentInstance())) {
            String msg = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "tokens_limitInfo_detail", Context.getDisplayLimit());
            ConfigManagerBean.getBean().setLazyAlertBinding("info","tokens_limitInfo_label", msg);
        }
        return true;
    }
    
    public TableDataProvider getTokens() throws RemoteException {
        if(mTokenProvider == null) {
            mTokenProvider = new TokenDataProvider();
            // A new provider is empty, so the flag is cleared to force a load in the same call.
            mbIsModelLoaded = false;
        }
        
        if (!mbIsModelLoaded) {
            if (log.isTraceEnabled())
                log.trace("TokensBean model is reloaded NOW");
            if (ConfigManagerBean.getBean().isNavigationView()) {
                // Only a search can exceed the display limit; loading the tokens of one object
                // always counts as within it.
                mbIsWithinThreshold = mTokenProvider.loadTokens(getSearchString());
            } else {
                mTokenProvider.loadTokens(ConfigManagerBean.getBean().getSelectedObjectId());
                mbIsWithinThreshold = true;
            }
            // Clears the selection because row keys from the previous load no longer match the new
            // rows.
            getSelect().clear();
            mbIsModelLoaded = true;
        }
        return mTokenProvider;
    }
    
    public void setSearchString(String x) {
        msSearchString = x;
    }
    
    public String getSearchString() {
        return msSearchString;
    }
    
    
    public String getPageHelp() {
        if (ConfigManagerBean.getBean().isIdentitySelected())
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "tokens_tokensIdentity_pageHelp");
        else
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "tokens_tokens_pageHelp");
    }
    
    
    public void setIsTokenAvailable(boolean b) {
        
    }
    
    public boolean getIsTokenAvailable() {
        // Needs mTokenProvider, so getTokens must have run earlier in the request.
        return mTokenProvider.getList().size() > 0 ? true : false;
    }
    
    public void setTokenAvailable(String s) {
        
    }
    
    public String getTokenAvailable() {
        if (getIsTokenAvailable()) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm","tokens_availableYes_value");
        }
        else {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm","tokens_availableNo_value");
        }
    }
    
    public TableSelect getSelect() {
        if (mSelect == null) {
            // Created on first use and bound to the expression "#{tokens.tableRow}"; resetOnExit
            // discards it so the next call starts with an empty selection.
            mSelect = new TableSelect("#{tokens.tableRow}");
        }
        return mSelect;
    }

    public TableRowGroup getTableRowGroup() {
        return mTableRowGroup;
    }

    public void setTableRowGroup(TableRowGroup trg) {
        mTableRowGroup = trg;
    }
}
