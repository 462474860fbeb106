package com.jalnotor.tta.admin.common;

/**
 * Interface for different search algorithm
 * implementations, used for the purpose of
 * executing JNDI search operations.
 */
public interface SearchLogic {

   /**
    * Executes the search logic contained in
    * this interface's implementation class.
    *
    * @param data a SearchData object that caches
    * search state data. 
    * @exception Exception if the search cannot
    * be completed. 
    */
   public void search(ISearchData data) throws Exception;

}
