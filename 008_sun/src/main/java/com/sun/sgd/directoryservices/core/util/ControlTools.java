package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.directoryservices.service.DirectoryServiceException;

/**
 * Utility class for controls like query helper.
 * 
 */
public class ControlTools {

    /**
     * control for query helper
     */
    public static final String TOOL_QUERYHELPER = "directoryservices.QUERY_HELPER";

    /**
     * gets the query helper tool from the controls
     * 
     * @param controls
     *            the controls to get the value from
     * @return the query tool class to use
     * @throws DirectoryServiceException
     *             on error
     */
    public static QueryHelper getQueryHelper(DirectoryControls controls) throws DirectoryServiceException {
        // Only the first value of the control is used; the cast fails if the control holds another
        // type.
        return (QueryHelper) controls.getValue(TOOL_QUERYHELPER, 0);
    }
    
    /**
     * helper for adding a tool to a control set
     * @param id the key to use
     * @param tool the object to add
     * @param controls the control set to add to
     */
    public static void addTool(String id, Object tool, DirectoryControls controls) {
        controls.add(id, tool);
    }

}
