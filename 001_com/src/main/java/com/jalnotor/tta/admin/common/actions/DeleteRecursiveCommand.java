/*
 * Deletes an entry together with everything beneath it. After confirming the entry exists,
 * deleteContents lists one level of children through a TreeWalk, recurses into each child and then
 * unbinds the entry itself, so leaves go first and a parent is removed only after its subtree.
 * Every walk shares searchLogic and a single SearchData, and fb, when set, hears of the start,
 * finish and end.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.IResultsModel;
import com.jalnotor.tta.admin.common.SearchData;
import com.jalnotor.tta.admin.common.SearchLogicImp;
import com.jalnotor.tta.setup.dbconvert.CompleteSearchResult;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class DeleteRecursiveCommand extends BaseCommand {

  SearchLogicImp searchLogic;
  SearchData searchData;
    
  public void execute() throws Exception {

    if ( fb != null ) {
      fb.beginOperation();
    }

    try {
    
      if ( fb != null ) {
        fb.start(dn, null);
      }
      
      searchLogic = new SearchLogicImp();
      getSearchData().setContext( ctx );
      
      // The lookup makes a missing root fail with its naming exception before anything is deleted.
      ctx.lookup( dn.toString() );
        deleteContents(dn);
      
      if ( fb != null ) {
        fb.done(null, null);
      }

    } finally {

      if ( fb != null ) {
        fb.endOperation();
      }

    }
    
  }
  
  /**
   * Each level's child list is gathered in full before recursing, so nested walks that re-point
   * the shared SearchData don't disturb a list already built.
   */
  void deleteContents( Name name ) throws Exception {
   
    TreeWalk tw = new TreeWalk(name);
    Vector v = tw.run();

    
    Enumeration e = v.elements();
    while ( e.hasMoreElements() ) {
      CompleteSearchResult csr = (CompleteSearchResult)e.nextElement();
      Name csrname = csr.getFQName();
      deleteContents(csrname);
    }
    
    try {
      // A name already gone by its turn is skipped silently; any other failure stops the deletion,
      // and entries removed so far stay removed.
      ctx.unbind(name);  
    } catch (NameNotFoundException nnfe) {
      // This happens sometimes, but let's not worry about it 
    }
    
  }

   /**
    * Built once per command with a match-all filter and one-level scope, so each search returns
    * only direct children; context and search root are set for each walk.
    */
   SearchData getSearchData() {
        if ( searchData == null ) {
            searchData = new SearchData();
            searchData.setSearchFilter("(objectclass=*)");
            searchData.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        }
        return searchData;
    }
    
    class TreeWalk implements IResultsModel {
        
        private Name parent;
        private Vector nodecontents;
        
        TreeWalk( Name p ) {
            parent = (Name)p.clone();
            nodecontents = new Vector();
        }
        
        public Vector run() throws Exception {

 
            SearchData sd = getSearchData();
            sd.setContext( ctx );
            sd.setResultsModel( this );
            sd.setSearchRootName(parent);

            searchLogic.search(sd);

            return nodecontents;
        }
        
        public void begin() {
        }

        public void end() {
        }
                
        public void newResult(DirContext ctx, Name parent, SearchResult newresult) {
            // Ignore this result - we come across this result when we search for "", even though
            // "" doesn't appear as a node in the list All it really means is that we've hit the
            // context that represents the domain
            if (newresult.getName().equals("")) {
            	return;
            }
            
            nodecontents.addElement( new CompleteSearchResult( parent, ctx, newresult ));
        }
    }
  
  
}
