package com.jalnotor.tta.server.license;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a map of applications to the licenses that they need.
 * It's also used to determine which licenses are reusable.
 * <p>
 * Application types are looked up in lower-case.
 */
public class LicenseMapping implements Serializable {
    
    private static final long serialVersionUID = -8530951779849473564L;
    
    /**
     * Both directions are built once in the constructor from the server policy.
     */
    Map<String,List<String>> licToApp;
    Map<String,List<String>> appToLic;
    Map<String,Boolean> reusable;
    
    public LicenseMapping() {
        licToApp = new HashMap<String,List<String>>();
        appToLic = new HashMap<String,List<String>>();
        reusable = new HashMap<String,Boolean>();
        
        IServerPolicy policy = ServerPolicy.getServerPolicy();
            
        // build the mapping here, have to map appType onto LIC array types
        List<String> types = policy.getLicenseMapTypes();  // things that use licenses 
        
        // build the licence to appType mapping
        for (String lt:types) {
            String key = lt;
            boolean re = policy.getLicenseMapReusable(lt);
            // Stored per license type, as the policy reports whether that license can be reused.
            reusable.put(key,re);
            
            List<String> value = new ArrayList<String>();
            String[] apps = policy.getLicenseMapAppTypes(lt);
                
            for (int j=0;j<apps.length;j++)
                value.add(apps[j]);
                
            licToApp.put(key,value);
        }
        
        // build the appType to license mapping
        for (Map.Entry<String,List<String>> licenses:licToApp.entrySet()) {
            String lic = licenses.getKey();
            List<String> apps = licenses.getValue();
            
            for (int i=0;i<apps.size();i++) {
                String app = apps.get(i);
                
                if (appToLic.containsKey(app)) {
                    List<String> lics = appToLic.get(app);
                    
                    lics.add(lic);
                }
                else {
                    List<String> licenses2 = new ArrayList<String>();
                    
                    licenses2.add(lic);
                    appToLic.put(app,licenses2);
                }
            }
        }
    }
    
    /**
     * Licenses required by the given application type.
     * @throws InvalidAppTypeException if the type is null or not mapped.
     */
    public Enumeration requiredLicenses(final String appType,final int count) throws InvalidAppTypeException {
        if (appType == null)
            throw new InvalidAppTypeException();
            
        // Lowercased for the lookup, but the keys are stored as the policy returns them, so
        // mixed-case app types there never match.
        final List<String> tk = appToLic.get(appType.toLowerCase());
        
        if (tk == null)
            throw new InvalidAppTypeException();
            
        return Collections.enumeration(tk);
    }
}
