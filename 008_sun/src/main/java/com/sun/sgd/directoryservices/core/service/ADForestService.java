/*
 * Runs Active Directory operations at forest level, finding global catalog servers through DNS,
 * and can hand work to per-domain ADDomainService instances. Base DNs come from the URI or from a
 * search with DOMAIN_ID_FILTER. The domain of each base goes into supportedDomains, which gates
 * authentication and the creation of domain services. When an operation's overrides set
 * DOMAIN_SCOPE, the object's DN is mapped to a domain name, and that domain's service is fetched
 * or created in the domains map, connected on first use, and given the operation, with any connect
 * response attached. connect, disconnect and extendedOperation also reach the domain services.
 */
package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extensions.ExtendedOp;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.directoryservices.service.ServiceURLFactory;
import com.sun.sgd.directoryservices.core.util.DNSAgent;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class ADForestService extends ADService {

    /**
     * Control to identify whether this forest service operates on the forest level (searching across domains)
     *    or on individual domains (based on domain of the object).
     */
    public static final String DOMAIN_SCOPE = "service.ad.forest.DOMAIN_SCOPE";
    /**
     * Control to identify a list of domains for which the forest service should automatically
     *    create services upon the forest service connect().
     */
    public static final String DOMAIN_INIT_LIST = "service.ad.forest.DOMAIN_INIT_LIST";

    /**
     * Control holding the search filter that initBaseDNs uses to find domain DNs when the URI has
     * no base; only its first value is read, and without it no bases are detected.
     */
    public static final String DOMAIN_ID_FILTER = "service.ad.forest.DOMAIN_ID_FILTER";
    /**
     * This control suppresses the domain detection lookup for creation of individual ADDomainService
     *   instances within the forest service.
     */
    public static final String SKIP_DOMAIN_DETECTION = "service.ad.forest.SKIP_DOMAIN_DETECTION";

    /**
     * Map of domain names to ADDomainService instances related to this forest service.
     */
    protected HashMap<String, ADDomainService> domains = new HashMap<String, ADDomainService>();
    /**
     * Lowercase domain names derived from the detected bases. While this list is empty,
     * authenticate and getDomainService accept any domain.
     */
    protected ArrayList<String> supportedDomains = new ArrayList<String>();

    public ADForestService(DirectoryControls globalControls, ServiceURI serviceUri) throws DirectoryServiceException {
        this(serviceUri.toString(), globalControls, serviceUri);
    }

    public ADForestService(String id, DirectoryControls globalControls, ServiceURI serviceUri) throws DirectoryServiceException {
        super(id, globalControls, serviceUri);
    }

    @Override
    protected void initBaseDNs() throws NamingException {
        Logger.FINE.log(this, "Getting forest bases for {0}", this);
        String fromUrl = this.serviceUri.getBaseDN();
        if (fromUrl.length() > 0) {
            addBaseDN(fromUrl);
            supportedDomains.add(domainFromObjName(fromUrl));
        } else if (!getControls().isSet(SKIP_DOMAIN_DETECTION)) {
            String domainFilter = getControls().getStringValue(DOMAIN_ID_FILTER, 0);
            if (domainFilter != null) {
                Logger.FINER.log(this, "Search for domains with {0}", domainFilter);
                // The search goes through this class's search with new, empty controls, so
                // DOMAIN_SCOPE is unset and the empty base makes it add IGNORE_NAMING_CONTEXTS
                // before calling the superclass search. Only the dn attribute is requested, and
                // its value becomes each base.
                DirectorySearchResults searchResults = search("", SearchControls.SUBTREE_SCOPE, domainFilter, new String[]{"dn"}, new DirectoryControls());

                for (SearchResult result : searchResults) {
                    Attributes attrs = result.getAttributes();
                    String base = (String) attrs.get("dn").get();

                    Logger.FINE.log(this, "Adding {0} as base for {1}", new Object[]{base, this});
                    addBaseDN(base);
                    supportedDomains.add(domainFromObjName(base));
                }
                if (supportedDomains.isEmpty()) {
                    Logger.FINE.log(this, "No supported domains found for {0}", this);
                }
                if (this.baseDNs.size() == 0) {
                    Logger.FINE.log(this, "No result from base lookup for {0}", this);
                }
            } else {
                Logger.FINE.log(this, "No domain id filter for {0}", this);
            }
        } else {
            Logger.FINE.log(this, "Domain detection disabled for {0}", this);
        }
    }

    @Override
    public DirectoryResponse authenticate(Credential credential, DirectoryControls overrides) throws DirectoryServiceException {
        if (!connected) {
            throw notConnected("authenticate",
                    credential);
        }

        // The credential is prepared before its domain is read. The domain is lowercased because
        // supportedDomains holds lowercase names, so with supportedDomains ["sales.example.com"] a
        // domain of "SALES.EXAMPLE.COM" passes.
        userManager.prepareCredential(credential, overrides);
        String userDomain = credential.getDomain();
        if (supportedDomains.size() > 0 && !supportedDomains.contains(userDomain.toLowerCase())) {
            AuthenticationException ae = new AuthenticationException(
                    "Invalid user domain",
                    null,
                    new DirectoryResponse(Codes.AUTH_DOMAIN_NOT_IN_FOREST),
                    credential);
            Logger.throwing(this, "Domain {0} not found in {1} : {2}", new Object[]{userDomain, this, ae});
            throw ae;
        }
        return super.authenticate(credential, overrides);
    }

    /**
     * @inheritDoc
     */
    @Override
    public DirectoryResponse connect(DirectoryControls overrides) throws DirectoryServiceException {
        // The forest connects first. Each domain named in DOMAIN_INIT_LIST then gets a service,
        // and only services not yet connected are connected, so domains that were already
        // connected add no entry to the response.
        DirectoryResponse forestConnect = super.connect(overrides);

        // Each domain's connect response is nested in the forest response under that domain's
        // name.
        String[] domainInitList = getControls(overrides).getStringValues(DOMAIN_INIT_LIST);
        for (String domain : domainInitList) {
            ADDomainService service = getDomainService(domain, overrides);
            if (!service.isConnected()) {
                DirectoryResponse domainConnect = service.connect(overrides);
                forestConnect.addResponse(domain, domainConnect);
            }
        }
        return forestConnect;
    }

    @Override
    public DirectoryResponse disconnect() throws DirectoryServiceException {
        DirectoryResponse domainResponses = new DirectoryResponse(getControls());
        if (!domains.isEmpty()) {
            // Domains are disconnected before the forest. A failing domain's exception response is
            // recorded in place of a result, so the remaining domains are still disconnected; the
            // services stay in the domains map afterwards.
            for (Map.Entry<String, ADDomainService> ent : domains.entrySet()) {
                Logger.FINEST.log(this, "Forest {0} disconnecting domain {1}", new Object[]{this, ent.getKey()});
                // Get the response for each domain

                DirectoryResponse res;
                try {
                    res = ent.getValue().disconnect();
                } catch (DirectoryServiceException dse) {
                    Logger.FINER.log(this, "Forest {0} failed to disconnect from {1}", new Object[]{this, ent.getKey()});
                    res = dse.getDirectoryResponse();
                }
                domainResponses.addResponse(ent.getKey(), res);
            }
        }
        // Get the forest response
        DirectoryResponse response = super.disconnect();

        // The domain responses are nested under response.DISCONNECT only when at least one domain
        // service was ever created.
        if (!domains.isEmpty()) {
            //Add the domain responses to the forest response
            response.addResponse("response.DISCONNECT", domainResponses);
        }
        return response;
    }

    @Override
    public DirectoryResponse lookup(String name, String[] attrs, DirectoryControls overrides)
            throws DirectoryServiceException {

        // overrides must not be null, since isSet is called on it directly. The same DOMAIN_SCOPE
        // routing is used by lookup, search, delete, add and both modify methods: name to domain,
        // domain to service, connect if needed, delegate, and attach the connect response under
        // response.CONNECT.
        if (overrides.isSet(DOMAIN_SCOPE)) {
            String domain = domainFromObjName(name);
            ADDomainService service = getDomainService(domain, overrides);

            DirectoryResponse connectResponse = null;
            if (!service.isConnected()) {
                connectResponse = service.connect(overrides);
            }

            DirectoryResponse opResponse = service.lookup(name, attrs, overrides);
            if (connectResponse != null) {
                opResponse.addResponse("response.CONNECT", connectResponse);
            }

            return opResponse;
        } else {
            return super.lookup(name, attrs, overrides);
        }
    }

    @Override
    public DirectorySearchResults search(String baseDN, int scope, String filter, String[] attrs, DirectoryControls overrides) throws NamingException {
        // With DOMAIN_SCOPE set, the domain comes from baseDN, so an empty base falls back to the
        // forest host name (see domainFromObjName) and the search runs on that domain's service.
        if (overrides.isSet(DOMAIN_SCOPE)) {
            String domain = domainFromObjName(baseDN);
            ADDomainService service = getDomainService(domain, overrides);

            DirectoryResponse connectResponse = null;
            if (!service.isConnected()) {
                connectResponse = service.connect(overrides);
            }

            DirectorySearchResults searchResults = service.search(baseDN, scope, filter, attrs, overrides);
            if (connectResponse != null) {
                searchResults.getDirectoryResponse().addResponse("response.CONNECT", connectResponse);
            }

            return searchResults;
        } else {
            // IGNORE_NAMING_CONTEXTS is added to the caller's overrides object itself, so it stays
            // set for any later use of that object.
            if (baseDN == null || baseDN.length() == 0) {
                overrides.add("service.IGNORE_NAMING_CONTEXTS", true);
            }

            return super.search(baseDN, scope, filter, attrs, overrides);
        }
    }

    @Override
    public DirectoryResponse delete(String name, DirectoryControls overrides) throws DirectoryServiceException {
        if (overrides.isSet(DOMAIN_SCOPE)) {
            String domain = domainFromObjName(name);
            ADDomainService service = getDomainService(domain, overrides);

            DirectoryResponse connectResponse = null;
            if (!service.isConnected()) {
                connectResponse = service.connect(overrides);
            }

            DirectoryResponse opResponse = service.delete(name, overrides);
            if (connectResponse != null) {
                opResponse.addResponse("response.CONNECT", connectResponse);
            }

            return opResponse;
        } else {
            return super.delete(name, overrides);
        }
    }

    @Override
    public DirectoryResponse add(String name, Attributes attrs, DirectoryControls overrides) throws DirectoryServiceException {
        if (overrides.isSet(DOMAIN_SCOPE)) {
            String domain = domainFromObjName(name);
            ADDomainService service = getDomainService(domain, overrides);

            DirectoryResponse connectResponse = null;
            if (!service.isConnected()) {
                connectResponse = service.connect(overrides);
            }

            DirectoryResponse opResponse = service.add(name, attrs, overrides);
            if (connectResponse != null) {
                opResponse.addResponse("response.CONNECT", connectResponse);
            }

            return opResponse;
        } else {
            return super.add(name, attrs, overrides);
        }
    }

    @Override
    public DirectoryResponse modify(String name, int mod_op, Attributes attrs, DirectoryControls overrides) throws DirectoryServiceException {
        if (overrides.isSet(DOMAIN_SCOPE)) {
            String domain = domainFromObjName(name);
            ADDomainService service = getDomainService(domain, overrides);

            DirectoryResponse connectResponse = null;
            if (!service.isConnected()) {
                connectResponse = service.connect(overrides);
            }

            DirectoryResponse opResponse = service.modify(name, mod_op, attrs, overrides);
            if (connectResponse != null) {
                opResponse.addResponse("response.CONNECT", connectResponse);
            }

            return opResponse;
        } else {
            return super.modify(name, mod_op, attrs, overrides);
        }
    }

    @Override
    public DirectoryResponse modify(String name, ModificationItem[] modItems, DirectoryControls overrides) throws DirectoryServiceException {
        if (overrides.isSet(DOMAIN_SCOPE)) {
            String domain = domainFromObjName(name);
            ADDomainService service = getDomainService(domain, overrides);

            DirectoryResponse connectResponse = null;
            if (!service.isConnected()) {
                connectResponse = service.connect(overrides);
            }

            DirectoryResponse opResponse = service.modify(name, modItems, overrides);
            if (connectResponse != null) {
                opResponse.addResponse("response.CONNECT", connectResponse);
            }

            return opResponse;
        } else {
            return super.modify(name, modItems, overrides);
        }
    }

    @Override
    public DirectoryResponse extendedOperation(ExtendedOp operation, DirectoryControls overrides) throws DirectoryServiceException {

        // The operation runs on the forest first, then on every domain service created so far,
        // connected or not, with each result nested under its domain name. An exception from one
        // domain propagates and stops the remaining domains.
        DirectoryResponse response = super.extendedOperation(operation, overrides);

        for (String domainName : domains.keySet()) {
            response.addResponse(domainName, domains.get(domainName).extendedOperation(operation, overrides));
        }

        return response;

    }

    @Override
    public boolean isValidBase(String baseDN) {
        // The empty base is always valid. When the forest URI has a base, a candidate is valid
        // only if DirectoryServiceUtils.isInSameDomain accepts it against that base; otherwise the
        // superclass decides.
        if (baseDN.isEmpty()) {
            return true;
        }
        // Check against the forest base
        if (!getServiceUri().getBaseDN().isEmpty()) {
            return DirectoryServiceUtils.isInSameDomain(getServiceUri().getBaseDN(), baseDN);
        }

        return super.isValidBase(baseDN);
    }

    /**
     * Returns the fully qualified domain name string for the specified name
     *
     * @param objectName Object name whose domain is to be returned
     *
     * @return String domain name for the given name
     */
    public String domainFromObjName(String objectName) {
        // The name is first made absolute, then every dc component is lowercased and joined with
        // dots. Example: "CN=Joe,OU=Users,DC=Sales,DC=Example,DC=com" gives "sales.example.com". A
        // name with no dc component gives the forest host name.
        String absoluteName = getAbsoluteDN(objectName);
        StringBuilder domain = new StringBuilder();
        String[] comps = absoluteName.split(",");

        for (String comp : comps) {
            String[] parts = comp.split("=");
            if (parts[0].equalsIgnoreCase("dc")) {
                domain.append(parts[1].toLowerCase());
                domain.append(".");
            }
        }

        if (domain.length() == 0) {
            return serviceUri.getHostname();
        }

        // The trailing dot added after the last component is removed before the name is returned.
        return domain.deleteCharAt(domain.length() - 1).toString().trim();
    }

    /**
     * Return a domain-specific URI for the specified domain.
     *
     * @param domain FQDN of the component domain
     * @return ServiceURI for the domain; this is based off of the forest URI.
     */
    protected ServiceURI getDomainURI(String domain) {
        // Forest schemes map to their domain counterparts (AD_FOREST to AD_DOMAIN, ADS_FOREST to
        // ADS_DOMAIN), and any other scheme is kept. The host becomes the domain, and port, auth
        // method, base DN, attributes, scope and filter are copied from the forest URI. A copied
        // non-empty base DN therefore stops ADDomainService from deriving one from the host.
        ServiceURI uri = this.serviceUri;
        String domainScheme = uri.getScheme();
        if (domainScheme.equals(ServiceURLFactory.Protocol.AD_FOREST.getProtocolId())) {
            domainScheme = ServiceURLFactory.Protocol.AD_DOMAIN.getProtocolId();
        } else if (domainScheme.equals(ServiceURLFactory.Protocol.ADS_FOREST.getProtocolId())) {

            domainScheme = ServiceURLFactory.Protocol.ADS_DOMAIN.getProtocolId();
        }

        ServiceURI domainUri = new ServiceURI(
                uri.getAuthMethod(),
                domainScheme,
                domain,
                uri.getPort(),
                uri.getBaseDN(),
                uri.getAttributes(),
                uri.getScope(),
                uri.getFilter());

        return domainUri;
    }

    /**
     * Return the related AD domain service for the given domain.
     *
     * @param domain Fully qualified domain name.
     * @return ADDomainService instance for the specified domain.
     * @throws DirectoryServiceException Typically a NameNotFoundException if the specified domain
     * does not relate to the specified forest.
     */
    protected ADDomainService getDomainService(String domain, DirectoryControls overrides) throws DirectoryServiceException {
        // The map is keyed by the domain string exactly as given, not lowercased, so names that
        // differ only in case get separate services. A cached service is returned before any
        // forest membership check.
        synchronized (this) {
            if (this.domains.containsKey(domain)) {
                return this.domains.get(domain);
            }
        }
        // The forest membership check applies only once connected and only when detection found
        // domains; before connect any domain name is accepted and cached.
        if (connected && supportedDomains.size() > 0 && !supportedDomains.contains(domain.toLowerCase())) {
            Logger.FINEST.log(this, "Domain {0} not found in {1}.", new Object[]{domain, this});
            NameNotFoundException nnfe = new NameNotFoundException(domain + " not found in forest", null, domain);
            nnfe.getDirectoryResponse().setCode(Codes.DOMAIN_NOT_IN_FOREST);
            throw nnfe;
        }
        Logger.FINEST.log(this, "Getting AD domain {0}", domain);
        // The check is repeated under the lock so two threads cannot both create a service for one
        // domain. The first containsKey also takes the lock, as the map is a plain HashMap.
        synchronized (this) {
            if (!this.domains.containsKey(domain)) {
                Logger.FINEST.log(this, "Creating service for AD domain {0}", domain);

                // The service id is the forest id, a colon, then the domain. Controls come from
                // getDomainControls, and the forest's site agent is shared with each domain
                // service.
                ADDomainService service = new ADDomainService(this.externalId + ":" + domain, this.getDomainControls(overrides), this.getDomainURI(domain));
                service.setSiteAgent(this.siteAgent);

                this.domains.put(domain, service);
                return service;
            } else {
                return this.domains.get(domain);
            }
        }
    }

    protected DirectoryControls getDomainControls(DirectoryControls overrides) throws DirectoryServiceException {
        // Each domain service created in getDomainService takes its controls from here, so it sees
        // the forest's controls for the call, less the host white list.
        DirectoryControls domainControls = getControls(overrides);
        // Remove the host white list from the controls used for the individual domains
        domainControls.remove("service.HOST_WHITE_LIST");

        return domainControls;
    }

    @Override
    protected NamingEnumeration getServiceRecords(String siteName) throws DirectoryServiceException {
        // Looks up global catalog records instead of domain controllers: one site's catalogs when
        // siteName is non-null, otherwise all catalogs for the host's domain. A NamingException is
        // logged and rethrown as the API's exception type.
        NamingEnumeration res = null;
        try {
            DNSAgent dnsAgent = new DNSAgent(getControls(null));
            if (siteName != null) {
                res = dnsAgent.getSiteGlobalCatalogs(siteName, serviceUri.getHostname()).getAll();
            } else {
                res = dnsAgent.getGlobalCatalogs(serviceUri.getHostname()).getAll();
            }
        } catch (NamingException ne) {
            Logger.throwing(this, "Failed lookup of forest service records site={0} : {1}", new Object[]{siteName, ne});
            throw DirectoryServiceUtils.getAPIException(ne);
        }

        return res;
    }
}
