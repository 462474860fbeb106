/*
 * Runs Active Directory operations against a single domain, building on ADService. If the service
 * URI has no base DN and IGNORE_DOMAIN_BASE is not set, the constructor derives a base from the
 * host name, rebuilds the URI with it, and runs the generic setup again on the new URI. Domain
 * controllers are found from DNS service records for the host name, optionally limited to one
 * site. A lookup of the empty name can answer namingContexts from the URI's base DN instead of
 * asking the server.
 */
package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.DNSAgent;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class ADDomainService extends ADService {

    /**
     * Control name that, when set, keeps an empty base DN as it is instead of deriving one from
     * the host name.
     */
    public static final String IGNORE_DOMAIN_BASE = "service.ad.IGNORE_DOMAIN_BASE";

    public ADDomainService(DirectoryControls globalControls, ServiceURI serviceUri) throws DirectoryServiceException {
        this(serviceUri.toString(), globalControls, serviceUri);
    }

    public ADDomainService(String id, DirectoryControls globalControls, ServiceURI serviceUri) throws DirectoryServiceException {
        super(id, globalControls, serviceUri);

        // The host name is read as a domain name and turned into a DN by
        // DirectoryServiceUtils.domainNameToDN; the result becomes the URI path, so later calls to
        // getBaseDN return it.
        if (this.serviceUri.getBaseDN().length() == 0 && !getControls().isSet(IGNORE_DOMAIN_BASE)) {
            String domain = this.serviceUri.getHostname();
            String base = DirectoryServiceUtils.domainNameToDN(domain);
            this.serviceUri = new ServiceURI(this.serviceUri.toString() + "/" + base);

            // initGenericService is run after the URI is replaced so the generic setup uses the
            // URI that carries the derived base.
            super.initGenericService();
        }
    }

    @Override
    protected NamingEnumeration getServiceRecords(String siteName) throws DirectoryServiceException {
        // A non-null siteName asks DNS for that site's domain controllers in the host's domain;
        // null asks for all of the domain's controllers. A NamingException is logged and rethrown
        // as the API's exception type.
        NamingEnumeration res = null;
        try {
            DNSAgent dnsAgent = new DNSAgent(getControls());
            if (siteName != null) {
                res = dnsAgent.getSiteDomainControllers(siteName, serviceUri.getHostname()).getAll();
            } else {
                res = dnsAgent.getDomainControllers(serviceUri.getHostname()).getAll();
            }
        } catch (NamingException ne) {
            Logger.throwing(this, "Failed lookup of domain service records site={0} : {1}", new Object[]{siteName, ne});
            throw DirectoryServiceUtils.getAPIException(ne);
        }

        return res;
    }

    /**
     * @inheritDoc
     */
    @Override
    public DirectoryResponse lookup(String name, String[] attrs, DirectoryControls overrides) throws DirectoryServiceException {
        String baseDNAtt = "namingContexts";

        // namingContexts is only handled for the empty (root) name with a non-empty attribute
        // list; a null list or any other name goes to super.lookup unchanged. Example: attrs
        // {"namingContexts", "cn"} sets requireBases, narrows attrs to {"cn"}, runs the server
        // lookup, then adds namingContexts.
        boolean requireBases = false;
        if (name.length() == 0 && attrs != null && attrs.length > 0) {
            //look for namingContexts att requested and remove it
            java.util.ArrayList<String> newAtts = new java.util.ArrayList<String>();
            for (String attr : attrs) {
                if (attr.equalsIgnoreCase(baseDNAtt)) {
                    requireBases = true;
                } else {
                    newAtts.add(attr);
                }
            }

            attrs = newAtts.toArray(new String[newAtts.size()]);
        }

        DirectoryResponse response;

        // if namingContexts was the only attribute requested, skip this lookup and proceed to
        //  add what is required
        if (requireBases && attrs.length == 0) {
            Logger.FINE.log(this, "Skipping lookup of namingContexts, it will be calculated instead");
            response = new DirectoryResponse(getControls().merge(overrides));
        } else {
            response = super.lookup(name, attrs, overrides);
        }

        if (requireBases) {
            Logger.FINE.log(this, "Adding calculated baseDN for {0} of {1}", new Object[]{serviceUri.getHostname(), serviceUri.getBaseDN()});
            Attributes results = (Attributes) response.getResultData("result.LOOKUP");
            // A response with no result.LOOKUP entry gets a new attribute set that holds only the
            // base DN; otherwise the base DN is put into the existing set under namingContexts.
            if (results == null) {
                results = new BasicAttributes(baseDNAtt, serviceUri.getBaseDN());
                response.addResultData("result.LOOKUP", results);
            } else {
                results.put(baseDNAtt, serviceUri.getBaseDN());
            }
        }
        return response;
    }
}
