/*
 * Runs one directory search described by an ISearchData and hands each hit to that data's results
 * model. The search call is wrapped in an AuthJNDIOp run by CCToolkit.runAuthenticatedJNDIOp, and
 * its result is read back as a NamingEnumeration. Each hit's relative name is parsed and appended
 * to the search root to form a full Name. The model gets begin before the search and end in the
 * finally block, and the whole run holds a per-instance lock, so one instance runs one search at a
 * time.
 */
package com.jalnotor.tta.admin.common;

import com.jalnotor.jndi.toolkit.utils.NameUtils;
import com.jalnotor.tta.admin.authentication.AuthJNDIOp;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

public class SearchLogicImp implements SearchLogic {
   /**
    * Per-instance lock: calls to search on the same object wait for each other, while separate
    * instances can search at once.
    */
   private final Object USE_SEARCH_LOCK = new Object();

   private static int count = 0;
   /**
    * Takes the static counter's value at construction, so the first instance gets 0 and the next
    * 1.
    */
   private int myCountNumber = count++;

   private boolean stop;

   public SearchLogicImp() {
   }

   
   /**
    * Perform the JNDI search action.
    */
   public void search(final ISearchData data) throws Exception {
      synchronized (this.USE_SEARCH_LOCK) {
         // Without a model or context the method returns before begin, so the model gets neither
         // begin nor end.
         if (data.getResultsModel() == null || data.getContext() == null)
            return;
         NamingEnumeration enm = null;
         try {
            // Cleared at the start of every search; the result loop checks it through shouldStop
            // before fetching each entry.
            stop = false;
            data.getResultsModel().begin();
            AuthJNDIOp jndiOp = new AuthJNDIOp() {
               @Override
               public DirContext getContext() {
                  return data.getContext();
               }

               @Override
               public void execute() throws Exception {
                  // Logs the same four arguments that the search below receives.
                  AdminJndiLogPolicy.POLICY.searchC(
                     data.getSearchRoot(),
                     data.getSearchFilter(),
                     data.getFilterArgs(),
                     data.getSearchControls());

                  // The enumeration is stored in result and read back through getResult once the
                  // authenticated run returns.
                  this.result = data.getContext().search(
                     data.getSearchRoot(),
                     data.getSearchFilter(),
                     data.getFilterArgs(),
                     data.getSearchControls());
               }

            };
            CCToolkit.runAuthenticatedJNDIOp(jndiOp);
            enm = (NamingEnumeration) jndiOp.getResult();

            if (shouldStop()){
            }
            // No hits returns early, but the finally block still closes the enumeration and calls
            // end, so the model sees a begin and end with no results between them.
            if(!enm.hasMore()) {
               return;
            }
            SearchResult res = null;
            Name fqName = null;  // fully qualified name (root name + relative name)
            Name rn = null;
            NameParser np = null;
            
            // A Name set through setSearchRootName is preferred; otherwise the string root is
            // parsed with the parser for the empty name.
            if (data.getSearchRootName() != null) {
               rn = data.getSearchRootName();
               np = data.getContext().getNameParser(data.getSearchRootName());
            }
            else {
               rn = data.getContext().getNameParser("").parse(data.getSearchRoot());
               np = data.getContext().getNameParser(data.getSearchRoot());
            }
            String relativeName = null;
            
            IBaseTTAModelObject mo = null;
            IBaseTTAModelObject par = null;
            IBaseTTAModelObject ln = null;
            IResultsModel rm = data.getResultsModel();
            boolean extendedResultsModel = false;
            if (rm instanceof IExtendedResultsModel) {
               extendedResultsModel = true;
            }
            while (enm.hasMore() && !shouldStop()) {
               res = (SearchResult) enm.next();
               relativeName = res.getName();
               fqName = getFQName(rn, np, relativeName);
               // Extended models receive the full name as a string, others receive the Name
               // object; both get the context and the raw SearchResult.
               if (extendedResultsModel) {
                  ((IExtendedResultsModel)data.getResultsModel()).newResult(
                     data.getContext(),
                     fqName.toString(),
                     res);
               }
               else {
                  data.getResultsModel().newResult(data.getContext(), fqName, res);
               }
            }
         }
         finally { if (enm != null) enm.close(); data.getResultsModel().end();}
      } 
   }

   // =======================================================
   //    Protected helper methods
   // =======================================================
   protected synchronized boolean shouldStop() {
      return this.stop;
   }

   /**
    * Clones the root so the shared root Name is not extended on each loop pass; for a root of two
    * components and a relative name of one, the result has three, with empty components removed by
    * NameUtils.
    */
   protected Name getFQName(final Name rn, final NameParser np, final String rvlName)
      throws NamingException {
      Name newNp = null;
      Name rnClone = null;
      newNp = np.parse(rvlName);
      rnClone = (Name) rn.clone();
      rnClone.addAll(newNp);

      NameUtils.removeAllEmptyComponents(rnClone);
      if (rnClone == null)
         return null;
      else
         return rnClone;
   }
}
