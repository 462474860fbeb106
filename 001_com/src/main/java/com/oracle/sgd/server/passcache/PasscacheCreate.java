package com.oracle.sgd.server.passcache;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.client.common.StringUtils;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheLogPolicy;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheRead;
import com.jalnotor.tta.common.jndi.provider.passcache.StringPair;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.login.Candidate;
import com.jalnotor.tta.server.login.ILoginFeature;

import java.security.ProviderException;
import java.util.Arrays;
import java.util.Iterator;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Background job that writes the password cache entries for one login: one under the array branch,
 * optional Windows domain entries, then one per matching host under ens, or the server's own
 * prefix when no host matched.
 */
public class PasscacheCreate implements Runnable {

    private static final String LIFECYCLE_BEAN_NAME = ".../_service/sco/tta/config/beans/com.oracle.sgd.server.passcache.PasscacheLifecycleHandler.properties";
    DirContext dirContext;
    Candidate candidate;
    PasscacheLifecycleHandler lifecycleHandler;
    AsadBinary credValue;
    int credType;

    public PasscacheCreate(DirContext ctx, int credType, AsadBinary credValue, Candidate candidate) throws NamingException {
        this.candidate = candidate;
        this.dirContext = ctx;
        this.credType = credType;
        this.credValue = credValue;
        // The lifecycle bean is looked up on every construction, so a missing bean makes the
        // constructor throw NamingException and no job is created.
        this.lifecycleHandler = (PasscacheLifecycleHandler) CCContextProvider.resolveToContextInTFN("").lookup(LIFECYCLE_BEAN_NAME);

    }

    @Override
    public void run() {
        IServerPolicy sp = ServerPolicy.getServerPolicy();
        String resource = candidate.getPersistentName();
        String uid = null;
        String Password = null;
        String fqName = candidate.getFqName();

        // Anonymous users should never be written to passcache.
        if (fqName.contains("/_anon/")) {
            return;
        }

        // A password changed during login wins over the credential the login was made with.
        Password = (String) candidate.getExtendedInfo("changed password");
        if (Password == null) {
            switch (credType) {
                case 1:
                    // Only credential type 1 is turned into a password; an empty value of that
                    // type means nothing is cached. Other types leave Password null, and
                    // createEntry then writes it as an empty string.
                    if (credValue.length() != 0) {
                        Password = new AsadBinary(StringUtils.Penc(credValue.toByteArray())).toUTF8String();
                    } else {
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

        try {
            Attributes userAttrs = dirContext.getAttributes(fqName);
            Attribute uidAttr = null;
            // The first configured attribute that exists on the user object supplies the
            // third-tier user id; order in getPropUids is priority order.
            for (String propUid : lifecycleHandler.getPropUids()) {
                uidAttr = userAttrs.get(propUid);
                uid = uidAttr != null ? uidAttr.get().toString() : null;
                if (uid != null) {
                    break;
                }
            }

            if (uid == null) {
                PasscacheLogPolicy.POLICY.logPasscacheCreateUnexpectedNullAttr(Arrays.toString(lifecycleHandler.getPropUids()));
                return;
            }

            String host = sp.getPeerDNSName();

            // 'entry' contains the common passcache entry attributes.
            // Specific entries will be varied in each case below.
            Attributes entry = new BasicAttributes();
            entry.put("scottapasscacheuid", uid);
            // Password may still be null here; BasicAttributes then holds a null value, which
            // createEntry treats the same as a missing attribute.
            entry.put("scottapasscachepassword", Password);
            entry.put("scottapasscacheisdomain", 0);
            entry.put("scottapasscachetype", determinePasscacheType());
            entry.put("scottapasscachescope", PasscacheLifecycleHandler.determineScope(dirContext, fqName, sp));
            entry.put("scottapasscacheresource", resource);

            // 'pc' is the passcache entry under which all entries created by this operation will be held
            // (i.e. for every host enrolled for the user).
            // It is constructed as the resource followed by the entry root name.
            CompositeName pc = new CompositeName(resource);
            pc.addAll(new CompositeName(lifecycleHandler.getEntryRootName()));
            // Throws if the resource has no passcache subtree; the NamingException handler below
            // then logs it and nothing is written.
            DirContext pcCtx = (DirContext) dirContext.lookup(pc);

            String ntdomain = (String) candidate.getExtendedInfo("ntdomain");
            String ntuserid = (String) candidate.getExtendedInfo("ntuid");
            String ntPassword = (String) candidate.getExtendedInfo("ntpassword");
            if (ntdomain != null && ntuserid != null && ntPassword != null) {
                Attributes ntEntry = new BasicAttributes();
                ntEntry.put("scottapasscacheuid", ntuserid);
                ntEntry.put("scottapasscachepassword", ntPassword);
                ntEntry.put("scottapasscacheisdomain", "1");
                ntEntry.put("scottapasscachetype", determinePasscacheType());
                ntEntry.put("scottapasscacheresource", resource);
                createEntry(pcCtx, ".../_wns/" + ntdomain, ntEntry, pc);
                // The uid is changed after the first createEntry has run, so the first entry keeps
                // the plain user id.
                ntEntry.put("scottapasscacheuid", ntdomain + "\\" + ntuserid);
                createEntry(pcCtx, ".../_wns/", ntEntry, pc);
            }

            // Stays true unless the ens search returns at least one host; it also stays true when
            // the ens search is skipped.
            boolean useEnsScan = true;

            // first write the entry to the 'array' branch
            createEntry(pcCtx, ".../_array", entry, pc, true);

            // now write entries under 'ens' for each matching host when host objects are always wanted
            // or the candidate has no external URL
            if ((candidate.getExternalURL() == null || lifecycleHandler.isAlwaysDoHostObjects())
                && lifecycleHandler.isSearchingEns()) {

                NamingEnumeration<SearchResult> searchResults = searchENS(host);
                try {
                    while (searchResults.hasMoreElements()) {
                        // flag that we got at least one search result
                        useEnsScan = false;
                        SearchResult sr = searchResults.nextElement();
                        String name = sr.getName();
                        CompositeName ens = new CompositeName(".../_ens");
                        ens.addAll(new CompositeName(name));
                        createEntry(pcCtx, ens.toString(), entry, pc);
                    }
                } finally {
                    searchResults.close();
                }
            }

            if (useEnsScan) {
                // no /ens entries were written, so fall back to this server's entry
                createEntry(pcCtx, sp.getServerTFNPrefix(), entry, pc);
            }

        } catch (ProviderException pe) {
            // suppress
        } catch (NamingException e) {
            PasscacheLogPolicy.POLICY.logNamingException(e);
        }
    }

    // helper function to ensure we only apply the passcache type if it's valid
    private int determinePasscacheType() {
        Iterator it = candidate.getFeatureList().get("scottapasswordtype");
        int passcacheType = -1;
        while (it.hasNext()) {
            ILoginFeature feature = (ILoginFeature) it.next();
            passcacheType = Integer.valueOf(feature.getValue().toString());
        }
        // if passcache type does not match valid set then return default type 0
        return PasscacheConstants.VALID_TYPES.contains(passcacheType) ? passcacheType : 0;
    }

    private void createEntry(DirContext entryCtx, String relativeName, Attributes attrs, CompositeName pc) throws NamingException {
        createEntry(entryCtx, relativeName, attrs, pc, false);
    }

    /**
     * With array false, an existing host entry is kept if it belongs to a different third-tier
     * user or already has the same password. In every case a missing password is stored as "",
     * unless that would overwrite a non-empty cached one.
     */
    private void createEntry(DirContext entryCtx, String relativeName, Attributes attrs, CompositeName pc, boolean array) throws NamingException {

        CompositeName entryName = new CompositeName();
        entryName.add(relativeName);

        if (!array && pc != null) {
            Attribute attr;
            String oldPassword = null;
            String oldUserName = null;
            String newPassword = null;
            String newUserName = null;
            // (pc > name of existing entry for the same host, if it exists)
            CompositeName pcHost = (CompositeName) pc.clone();
            pcHost.add(relativeName);
            StringPair pair = PasscacheRead.getCachedPassword(pcHost);
            if (pair != null) {
                oldPassword = pair.getPassword();
                oldUserName = pair.getThirdTierUserName();
            }

            attr = attrs.get("scottapasscachepassword");
            if (attr != null) {
                newPassword = (String) attr.get();
            }

            attr = attrs.get("scottapasscacheuid");
            if (attr != null) {
                newUserName = (String) attr.get();
            }

            // leave an existing entry for a different third-tier user alone
            if (oldUserName != null && newUserName != null && !oldUserName.equals(newUserName)) {
                return;
            }

            // nothing to do if the password is unchanged
            if (newPassword != null && newPassword.equals(oldPassword)) {
                return;
            }

        } // if (!array)

        {
            // don't create an entry with an empty password
            Attribute pAttr = attrs.get("scottapasscachepassword");
            if (pAttr == null || pAttr.get() == null) {

                // Cloned so the empty password does not leak into the shared attribute set used
                // for the other entries.
                attrs = (Attributes) attrs.clone();
                attrs.put("scottapasscachepassword", "");

                // but don't overwrite an existing password with an empty one
                CompositeName aname = (CompositeName) pc.clone();
                aname.add(relativeName);
                StringPair existing = PasscacheRead.getCachedPassword(aname);
                if (existing != null && !"".equals(existing.getPassword())) {
                    return;
                }
            }
        }

        // rebind replaces any existing entry with these attributes.
        entryCtx.rebind(entryName, null, attrs);
    }

    /**
     * The host name fills the {0} placeholder in the configured filter. The subtree search goes
     * under the ens root.
     */
    private NamingEnumeration<SearchResult> searchENS(String host) throws NamingException {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        return dirContext.search(lifecycleHandler.getEnsTfnName(),
                                 lifecycleHandler.getEnsSearchFilter(),
                                 new String[]{host},
                                 controls);
    }
}
