package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/** SiteAgent class
 *  Helper class to find information about the AD site that the client can be found in.
 */
public class SiteAgent {

    protected GenericDirectoryService service = null;
    protected String currentClientSiteName = null;

    /** Constructor
     * @param service GenericDirectoryService
     */
    public SiteAgent( GenericDirectoryService service ) {
        this.service = service;
    }

    /** Get the current client AD site name
     * @return String AD site name
     */
    public String getClientSiteName() {
        return currentClientSiteName;
    }

    /** Set the current client AD site name
     * @param clientSiteName String AD site name
     */
    public void setClientSiteName(String clientSiteName) {
        this.currentClientSiteName = clientSiteName;
    }

    /** Detect the current client AD site. This is done by querying the
     * AD server for the rootDSE netlogon data, which contains the client
     * AD site name.
     * @param controls DirectoryControls
     * @return String AD site name
     * @throws DirectoryServiceException DSEE
     */
    public String detectClientSiteName( DirectoryControls controls ) throws DirectoryServiceException {

        String clientSiteName = null;

        try {
            Logger.FINEST.log( this, "Starting AD site discovery" );

            // Ignore any base given in the service URL for this search
            DirectoryControls overrides = new DirectoryControls();
            overrides.add("service.IGNORE_URL_BASE", true);

            // search the rootDSE for the netlogon attribute,
            // using an NtVer filter to select the netlogon response version
            String filter = "(&(NtVer=\\14\\00\\00\\00))";
            // The empty base with object scope reads only the rootDSE; the filter carries the
            // NtVer value the server uses to choose the netlogon reply format.
            DirectorySearchResults res =
                    service.search("", SearchControls.OBJECT_SCOPE,
                    filter, new String[]{"netlogon"}, overrides);

            // Only the first result is read; with object scope on the rootDSE at most one entry
            // comes back.
            if( res.hasMore() ) {

                SearchResult result = res.next();

                Attributes attrs = result.getAttributes();
                Object nlObj = attrs.get("netlogon").get();
                byte[] netlogon;

                // A null value becomes an empty array so the parser always gets a non-null input.
                if (nlObj == null) {
                    netlogon = new byte[0];
                } else if (nlObj instanceof byte[]) {
                    netlogon = (byte[])nlObj;
                } else {
                    // A non-binary value is turned into bytes with the platform default charset
                    // before parsing.
                    netlogon = nlObj.toString().getBytes();
                }

                Logger.FINEST.log( this, "Got netlogon str({0})", new String(netlogon) );

                // hand off the byte array to the parser
                NetlogonParser parser = new NetlogonParser();
                NetlogonData resultData = parser.parse( netlogon, controls );

                Logger.FINER.log( this, "Parsed netlogon response (opCode: {0} {1})",
                        new Object[]{ resultData.getOpCode()[0], resultData.getOpCode()[1] } );

                clientSiteName = resultData.getClientSiteName();

                // An empty site name is normalised to null so callers test one value for "no
                // site".
                if( ( clientSiteName == null ) || ( clientSiteName.length() == 0 ) ) {
                    Logger.FINE.log( this, "AD site discovery complete. No site found." );
                    clientSiteName = null;
                } else
                    Logger.FINE.log( this, "AD site discovery complete. Local site is {0}", clientSiteName );

            } else
                Logger.FINE.log( this, "AD site discovery complete. No netlogon result." );

        } catch( NamingException ne ) {
            Logger.throwing(this, "AD Site discovery failed : {0}", new Object[]{ ne });
            throw DirectoryServiceUtils.getAPIException( ne );
        }

        // The cached name is replaced on every successful run, even with null; on a
        // NamingException it keeps its earlier value.
        currentClientSiteName = clientSiteName;
        return clientSiteName;
    }
}
