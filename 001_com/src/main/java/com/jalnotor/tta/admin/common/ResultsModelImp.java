package com.jalnotor.tta.admin.common;

import javax.naming.Name;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

/**
 * ResultsModelImp is an implementation of the IResultsModel
 * interface. ResultsModelImp simply ignores all search results.
 */
 public class ResultsModelImp  implements IResultsModel {
 
    /**
     * These methods are intentionally empty, so that a search can run with its results discarded.
     */
    @Override
    public void begin() {
    }

    @Override
    public void end() {
    }

    @Override
    public void newResult(DirContext context, 
                          Name searchRoot,
                          SearchResult result) {
    }
}
