package com.jalnotor.tta.admin.common;

import javax.naming.Name;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

/**
 * <code>ISearchData</code> provides the interface definition for
 * search information objects.
 */
public interface ISearchData {
    
    /** Get Context object for searching */
    public DirContext getContext();
    
    /** Set Context for performing search */
    public void setContext(DirContext context);
    
    /** Gets the object to which found objects should be returned */
    public IResultsModel getResultsModel();
    
    /** Sets the object to which found objects should be returned */
    public void setResultsModel(IResultsModel resultsModel);
    
    /** Get FTN to search under */
    public String getSearchRoot();
    
    /** Set FTN search base */
    public void setSearchRoot(String root);
    
    /** Get Search Root as a JNDI Name object */
    public Name getSearchRootName();
    
    /** 
    * Get search filter.  See JNDI document 
    * for syntax.  Generally something similar to: (objectclass=x*)
    */
    public String getSearchFilter();
    
    /** Set search filter */
    public void setSearchFilter(String searchFilter);
    
    /** 
    * Returns search arguments that can be inserted into
    * a search filter where there are {#} holes.  For example,
    * a filter of "(objectclass={0})" with args of "organization"
    * would result in: "(objectclass=organization)"
    */
    public Object[] getFilterArgs();
    
    /**
    * Return search scope for this search.  Values include:
    * <li>SearchControls.OBJECT_SCOPE</li>
    * <li>SearchControls.ONELEVEL_SCOPE</li>
    * <li>SearchControls.SUBTREE_SCOPE</li>
    */
    public int getSearchScope();
    
    /**
    * Set search scope.  Valid values are one of SearchControls.OBJECT_SCOPE,
    * SearchControls.ONELEVEL_SCOPE, SearchControls.SUBTREE_SCOPE.
    * @param scope new scope value
    */
    public void setSearchScope(int scope);
    
    /**
    * Whether or not object references should be returned.
    */
    public boolean getReturnBoundObjects();
    
    /**
    * Number of results to return or 0 for no limit.
    */
    public int getCountLimit();
    
    /**
    * Time to wait before terminating the search, or 0 to wait
    * indefinitely or for the time limit set up in the service
    * provider.
    */
    public int getTimeLimit();
    
    /** Get SearchControls object */
    public SearchControls getSearchControls();
}
