package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

/** Methods implemented by all directory implementations */
public interface CoreDirectoryService {

    /**
     * Connect to this directory service
     *
     * @return DirectoryResponse instance, or one of its subclasses that contains the result of this operation.
     * @throws DirectoryServiceException the base class for all exceptions in the API.
     */
    DirectoryResponse connect() throws DirectoryServiceException;

    /**
     * Disconnect from this directory service
     *
     * @return DirectoryResponse instance, or one of its subclasses that contains the result of this operation.
     * @throws DirectoryServiceException the base class for all exceptions in the API.
     */
    DirectoryResponse disconnect() throws DirectoryServiceException;

    /**
     * Authenticate an individual against this directory.
     * @param credential the {@link Credential} instance to authenticate against this directory service.
     * @return a {@link DirectoryResponse} instance containing the result of this operation.
     * @throws DirectoryServiceException the base class for all exceptions in the API.
     */
    DirectoryResponse authenticate(Credential credential) throws DirectoryServiceException;

    /**
     * Perform the given search on this directory service, and return the required attributes for matching results
     *
     * @param searchBase the domain DN to perform this search under
     * @param scope the appropriate {@link javax.naming.directory.SearchControls} constant
     * @param filter the search filter
     * @param attrs the attributes to be retrieved for the objects matching the search filter passed above
     * @return a {@link DirectorySearchResults} instance representing the results of this query.
     * @throws DirectoryServiceException the base class for all exceptions in the API.
     */
    DirectorySearchResults search(String searchBase, int scope, String filter, String[] attrs) throws DirectoryServiceException;
}
