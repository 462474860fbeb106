package com.jalnotor.tta.server.roles;

import com.jalnotor.tta.server.config.IServerPolicy;

import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Holds the role to permission mappings read from the directory, keyed first by namespace and then
 * by permission.
 */
public class RoleManager {

    private static RoleManager mInstance = null;

    /**
     * Lazy creation without locking; calls from several threads at once could make more than one
     * instance.
     */
    public static RoleManager getInstance() {
        if (mInstance == null) {
            mInstance = new RoleManager();
        }
        return mInstance;
    }

    private HashMap<String, HashMap<String, ArrayList<String>>> mRoleMappings;
    private ArrayList<String> mReadOnlyRoles;
    private HashMap<String, String> mOriginalData;

    private String mSearchFilter;

    private RoleManager() {
        StringBuilder filter = new StringBuilder();
        filter.append("(");
        filter.append("objectClass");
        filter.append("=");
        filter.append("organizationalRole");
        filter.append(")");
        mSearchFilter = filter.toString();

        mRoleMappings = new HashMap<String, HashMap<String, ArrayList<String>>>();
        mReadOnlyRoles = new ArrayList<String>();
        mOriginalData = new HashMap<String, String>();
    }

    /**
     * Adds to the existing maps and never clears them, so each call merges into what earlier calls
     * loaded.
     */
    public void loadRoles(IServerPolicy serverPolicy) {
        try {
            DirContext ldapContext = serverPolicy.getInitialTFNContext();
            SearchControls controls =
                new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false);
            NamingEnumeration results =
                ldapContext.search(
                    ".../_ens/o=Lorranix System Objects",
                    mSearchFilter,
                    controls);

            while (results.hasMore()) {
                SearchResult role = (SearchResult) results.next();
                Attributes attrs = role.getAttributes();

                // Get the name of the role.
                String name = (String) attrs.get("cn").get();
                Attribute permissions = attrs.get("sgdpermissions");

                if (permissions == null) {
                    // This one role needs no permissions attribute and gets read-write on all
                    // namespaces.
                    if (name.equals("Global Administrators")) {
                        // Initialise role with all read-write permissions
                        permissions = new BasicAttribute("sgdpermissions");
                        StringBuilder perm = new StringBuilder(RoleDefinitions.NAMESPACE_ALL);
                        perm.append(RoleDefinitions.DIVIDER);
                        perm.append(RoleDefinitions.PERM_WRITE);
                        permissions.add(perm.toString());
                    } else {
                        RolesLogPolicy.POLICY.invalidRole(name);
                        // Any other role without permissions is logged and skipped.
                        continue;
                    }
                }

                // Only the first value of the permissions attribute is read.
                String permsStr = (String) permissions.get();
                mOriginalData.put(name, permsStr);
                RolesLogPolicy.POLICY.loadRole(name, permsStr);

                // Extract the permission details.
                String[] values = permsStr.split(RoleDefinitions.DELIMITER);
                for (String value : values) {
                    // Each item must be namespace:permission; an item with no colon throws, and
                    // the catch ends the whole load, leaving the roles already handled in place.
                    String[] tokens = value.split(RoleDefinitions.DIVIDER);
                    String key = tokens[0];
                    String perm = tokens[1];

                    // Get the list of roles that correspond to the namespace.
                    HashMap<String, ArrayList<String>> roles = mRoleMappings.get(key);
                    if (roles == null) {
                        roles = new HashMap<String, ArrayList<String>>();
                    }

                    addEntry(roles, perm, name);
                    // If write permission added, add read permission for the same role as well
                    if (perm.equals(RoleDefinitions.PERM_WRITE)) {
                        // A write role is listed under read too, so a read lookup also finds it.
                        addEntry(roles, RoleDefinitions.PERM_READ, name);
                    }

                    mRoleMappings.put(key, roles);
                }

                // Substring test: any mention of read-write in the string keeps the role off the
                // read-only list.
                if (permsStr.indexOf(RoleDefinitions.PERM_WRITE) < 0) {
                    // Any role with no write permissions is listed as a read only role.
                    mReadOnlyRoles.add(name);
                }
            }
        } catch (Exception e) {
            RolesLogPolicy.POLICY.loadRoleFailure(e);
        }
    }

    private void addEntry(
        HashMap<String, ArrayList<String>> roles,
        String permission,
        String roleName) {
        // Keeps each role name at most once per permission.
        ArrayList<String> perms = roles.get(permission);
        if (perms == null) {
            perms = new ArrayList<String>();
            perms.add(roleName);
        } else if (!perms.contains(roleName)) {
            perms.add(roleName);
        }
        roles.put(permission, perms);
    }

    /**
     * Returns a list of all the roles defined for the given namespace that match the given permission.
     *
     * @param namespace the namespace required
     * @param permission the permission required
     * @return a {@code List} of roles that match the given details
     */
    public ArrayList<String> getRoles(String namespace, String permission) {
        ArrayList<String> allRoles = new ArrayList<String>();

        // First add any roles that are appropriate for all namespaces.
        HashMap<String, ArrayList<String>> temp =
            mRoleMappings.get(RoleDefinitions.NAMESPACE_ALL);
        if (temp != null && permission != null && temp.containsKey(permission)) {
            // Add all the roles that match the permission to the list.
            ArrayList<String> roles = temp.get(permission);
            for (String role : roles) {
                allRoles.add(role);
            }
        }

        // Add all roles that match the given details to the list if specified.
        if (namespace != null) {
            temp = mRoleMappings.get(namespace);
            if (temp != null && permission != null) {
                if (temp.containsKey(permission)) {
                    // Add all the roles that match the permission to the list.
                    ArrayList<String> roles = temp.get(permission);
                    for (String role : roles) {
                        allRoles.add(role);
                    }
                }
            }
        }

        return allRoles;
    }

    /**
     * Only roles loaded with no read-write text in their permissions count as read only.
     */
    public boolean isReadOnly(String roleName) {
        return mReadOnlyRoles.contains(roleName);
    }

    /**
     * Returns the details string that was in the directory for the given tfn:name (i.e. role)
     * @param name role name to check for (tfn:name)
     * @return the permission string for that role, or {@code null} if the role does not exist
     */
    public String getAdminDetails(String name) {
        return mOriginalData.get(name);
    }
}
