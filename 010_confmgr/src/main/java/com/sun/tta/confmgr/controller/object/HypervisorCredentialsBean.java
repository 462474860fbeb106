/*
 * Manages the stored hypervisor login for the current entity by running "passcache" admin commands
 * (list, new, delete) through the web service, each with the entity's local path as the person and
 * the same fixed resource. The Boolean existence flag is shared by every method: credentialsExist
 * fills it on first use, and create and delete set it after they succeed. The title, button and
 * alt-text getters all read that flag to choose between "edit" and "new" message keys.
 * updateCredentials relies on delete running before create so that one stored entry is replaced.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.Entity;
import com.lorranix.tta.webservices.parser.IResponse;

import java.util.ArrayList;

public class HypervisorCredentialsBean {
    
    /**
     * Filled by the form setters and sent by createCredentials as the --resuser and --respass
     * arguments; getLoginName does not read this field.
     */
    private String hypervisorLoginName;
    private String hypervisorLoginPassword;
    /**
     * Three states: null means the service has not been queried yet, so credentialsExist will run
     * "passcache list"; true or false is the cached answer.
     */
    private Boolean hypervisorCredentialsExist;
    
    

    public HypervisorCredentialsBean() {
    }
    
    /**
     * For the open dialog tag in the button component
     *
     * @return edit hypervisor credentials dialog page
     */
    public String openEditCredentialsDialog() {
        // Navigation outcome that opens the edit dialog page.
        return "edithypervisorcredentials";
    }
    
    
    /**
     * Sets the login password for the hypervisor
     * 
     * @param password
     */
    public void setLoginPassword(String password) {
        hypervisorLoginPassword = password;
    }
    
    /**
     * 
     * @return the password for the hypervisor login
     */
    public String getLoginPassword () {
        return hypervisorLoginPassword;
    }
        
    /**
     * Sets the hypervisor login name
     * 
     * @param loginName
     */
    public void setLoginName(String loginName) {
        hypervisorLoginName = loginName;
    }
    
    /**
     * 
     * @return hypervisor login name
     */
    public String getLoginName() {
        
        // The name comes from the service, not from the stored field: "passcache list" is run and
        // the first entry's uid attribute is taken.
        String hypervisorLogin = "";
        
        ArrayList<String> args = new ArrayList<String>();
        String ssaName = Entity.currentEntity().getId().getLocalPath();
        args.add("--person");
        args.add(ssaName);
        args.add("--resource");
        args.add(".../_array");
        
        try {
            IResponse r = TTAWebservice.runAdminCmdWithResponse("passcache", "list", args.toArray(new String[0]));
            
            // An empty listing means nothing is stored, so the empty string is returned before any
            // child is read.
            if (r.getChildCount() == 0)  {
                
                return hypervisorLogin;
                
            }
            
            // Reads only the first child and the first value of its uid attribute; a null or empty
            // value leaves the result as "".
            String pubkey = r.getChildren().nextElement().getAttribute("scottapasscacheuid")[0];
            
                if (pubkey != null && !pubkey.isEmpty()) {
                
                    hypervisorLogin = pubkey;
                    
                }
        } catch (Exception ex) {
        
          // Any failure, including a missing attribute, gives an empty name rather than an error
          // on the page.
          hypervisorLogin = "";
        }
        
        
        
        return hypervisorLogin;
    }
    
    public String getPageTitle() {
        
        
        // Same pattern as the three getters below: an existing entry selects the "edit" key,
        // otherwise the "new" key.
        if (credentialsExist())           
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "hypervisorCredentials_editCredentials_pageTitle");
        else
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "hypervisorCredentials_newCredentials_pageTitle");
       
        
    }
    
    
    public String getWindowTitle() {
        
        if (credentialsExist())           
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "hypervisorCredentials_editCredentials_windowTitle");
        else
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "hypervisorCredentials_newCredentials_windowTitle");
    }
    
    
     public String getButtonText() {
    
        if (credentialsExist())           
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_hypervisor_credentials_edit_button");
        else
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_hypervisor_credentials_new_button");
        
       
        
    }
     
     public String getButtonAltText() {
        
        if (credentialsExist())           
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_hypervisor_credentials_edit_alt");
        else
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_hypervisor_credentials_new_alt");
        
       
        
    }
     
    
    /**
     * Updates the credentials
     * 
     * @return object view page.
     */
    public String updateCredentials() {
    
        if (credentialsExist())
            deleteCredentials();
        if (!credentialsExist())
            createCredentials();
        
        return "objectview";
        
    }
    
    /**
     * Creates new hypervisor credentials.
     */
    private void createCredentials() {
        
        ArrayList<String> args = new ArrayList<String>();
        String ssaName = Entity.currentEntity().getId().getLocalPath();
        args.add("--person");
        args.add(ssaName);
        args.add("--resource");
        args.add(".../_array");
        args.add("--resuser");
        args.add(this.hypervisorLoginName);
        args.add("--respass");
        args.add(this.hypervisorLoginPassword);
        
        
        try {
            // The response is not inspected; success means only that no exception was thrown.
            TTAWebservice.runAdminCmdWithResponse("passcache", "new", args.toArray(new String[0]));
            
            // Caches the new state so later title and button getters show "edit" without another
            // list call.
            hypervisorCredentialsExist = true;
            
            ConfigManagerBean.getBean().setLazyAlertBinding("success",
                    "hypervisorCredentials_create_success_label", null);
            
        } catch (Exception ex) {
            // On failure the flag is left unchanged.
            ConfigManagerBean.getBean().setLazyAlertBinding("error",
                    "hypervisorCredentials_create_error_label", null);
        
        }
        
    }
    
    /**
     * Deletes the hypervior credentials and returns the object view page.
     * 
     * @return ObjectView page.
     */
    public String deleteCredentials() {
    
        // The flag is cleared only when the delete command did not throw.
        if (sendDeleteCredentials()) {
            this.hypervisorCredentialsExist = false;
            ConfigManagerBean.getBean().setLazyAlertBinding("success",
                    "hypervisorCredentials_delete_success_label", null);
        } else {
            ConfigManagerBean.getBean().setLazyAlertBinding("error",
                    "hypervisorCredentials_delete_error_label", null);
        }
        
        return "objectview";
    
    }
    
    /**
     * Sends the command to delete the credentials
     * 
     * @return true is everything was successful
     */
    public static boolean sendDeleteCredentials() {
    
        // Static, so it cannot touch the instance flag; callers must update it themselves, as
        // deleteCredentials does.
        ArrayList<String> args = new ArrayList<String>();
        String ssaName = Entity.currentEntity().getId().getLocalPath();
        args.add("--person");
        args.add(ssaName);
        args.add("--resource");
        args.add(".../_array");
        
        try {
            TTAWebservice.runAdminCmdWithResponse("passcache", "delete", args.toArray(new String[0]));
        } catch (Exception ex) {
            // Any exception from the command counts as a failed delete.
            return false;
        }
        
       return true;
    
    
    }
    
    /**
     * @return if a hypervisor credential exist..
     */
    public boolean getCredentialsExist(){
        return credentialsExist();
    }
    
    /**
     * Lazy loads if the credentials exist
     * 
     * @return 
     */
    public boolean credentialsExist(){
    
        // A cached answer skips the remote call.
        if (this.hypervisorCredentialsExist != null) return this.hypervisorCredentialsExist;
        
        ArrayList<String> args = new ArrayList<String>();
        String ssaName = Entity.currentEntity().getId().getLocalPath();
        args.add("--person");
        args.add(ssaName);
        args.add("--resource");
        args.add(".../_array");
        
        try {
            IResponse r = TTAWebservice.runAdminCmdWithResponse("passcache", "list", args.toArray(new String[0]));
           
           
            // Any child in the listing counts as existing credentials.
            this.hypervisorCredentialsExist = (r.getChildCount() > 0);
            return this.hypervisorCredentialsExist;
            
        } catch (Exception ex) {
        
          // A failure is reported as "no credentials" but is not cached, so the next call queries
          // the service again.
          return false;
        }
    
    }
    
    
    
       

}
