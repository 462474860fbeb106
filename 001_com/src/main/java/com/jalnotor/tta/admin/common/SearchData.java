/*
 * Holds the parameters of one directory search (context, root, filter with its arguments, scope,
 * limits and the results model that receives hits) in mutable fields with plain accessors.
 * getSearchControls builds a new SearchControls from the scope, limits and flags on every call, so
 * a setter called later affects the next search that reads them. The nested AdminSearchControls
 * subclass and the two static helpers only turn these values into readable text for toString.
 * Fields are read and written without synchronization.
 */
package com.jalnotor.tta.admin.common;

import javax.naming.Name;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

public class SearchData implements ISearchData {
   // =======================================================
   //    Instance Variables
   // =======================================================
   private DirContext ctx;
   private IResultsModel resultsModel;
   private String searchRoot = ""; 
   /**
    * Stays null unless setSearchRootName gets a non-null Name; setSearchRoot does not touch it, so
    * after setSearchRoot the two root fields can differ.
    */
   private Name searchRootName;
   private String searchFilter = "";
   /**
    * May be null; passed unchanged with the filter to DirContext.search and to the log call.
    */
   private Object[] filterArgs;
   /**
    * Subtree scope is used unless setSearchScope is called.
    */
   private int searchScope = SearchControls.SUBTREE_SCOPE; // default value
   private boolean returnBoundObjects;
   private boolean dereferenceLinks;
   /**
    * Both limits default to 0, which in JNDI SearchControls means no count limit and no time
    * limit.
    */
   private int  countLimit;
   private int  timeLimit;

   public SearchData() {
   }

   // =======================================================
   //   Methods Implementing ISearchData
   // =======================================================
   public DirContext getContext() {
      return ctx;
   }

   public void setContext(DirContext ctx) {
      this.ctx = ctx;
   }

   public IResultsModel getResultsModel() {
      return resultsModel;
   }

   public void setResultsModel(IResultsModel rm) {
      this.resultsModel = rm;
   }

   public String getSearchRoot() {
      return searchRoot;
   }

   public void setSearchRoot(String root) {
      this.searchRoot = root;
   }

   /**
    * Gets a Name object representing the
    * search root.  This method is never
    * used internally by this class and
    * always returns null unless explicitly set.
    *
    * @return a Name object representing the
    * search root. 
    * @see #getSearchRoot()
    */
   public Name getSearchRootName() {
      return searchRootName;
   }

   /**
    * Sets the Name object representing the
    * search root.  If a non-null value is
    * passed in, this method also sets the
    * search root.  This method need not be
    * called in order to perform a search but
    * must be used if users whish to call this
    * classes getSearchRootName() method.
    *
    * @param root a Name object representing the
    * search root. 
    * @see #setSearchRoot(String)
    */
   public void setSearchRootName(Name root) {
      // A null root is ignored, so both root fields keep their earlier values.
      if (root != null) {
         this.searchRootName = root;
         // Keeps the string root in step, because the search itself reads getSearchRoot, not the
         // Name.
         this.searchRoot = root.toString();
      }
   }

   public String getSearchFilter() {
      return searchFilter;
   }

   public void setSearchFilter(String filter) {
      this.searchFilter = filter;
   }

   public Object[] getFilterArgs() {
      return filterArgs;
   }

   public void setFilterArgs(Object[] args) {
      this.filterArgs = args;
   }

   public int getSearchScope() {
      return searchScope;
   }

   public void setSearchScope(int scope) {
      this.searchScope = scope;
   }

   public boolean getReturnBoundObjects() {
      return returnBoundObjects;
   }

   public void setReturnBoundObjects(boolean returnBound) {
      this.returnBoundObjects = returnBound;
   }

   public int getCountLimit() {
      return countLimit;
   }

   public void setCountLimit(int countLimit) {
      this.countLimit = countLimit;
   }

   public int getTimeLimit() {
      return timeLimit;
   }

   public void setTimeLimit(int timeLimit) {
      this.timeLimit = timeLimit;
   }

   public SearchControls getSearchControls() {
      // The null returning-attributes argument makes JNDI return all attributes; the int count
      // limit is widened to the long the constructor takes.
      return new AdminSearchControls(
         getSearchScope(), 
         getCountLimit(),
         getTimeLimit(),
         null,
         getReturnBoundObjects(), 
         dereferenceLinks);
   }

   // =======================================================
   //   public Helper Methods
   // =======================================================
   public String toString() {
      String newline = System.getProperty("line.separator");
      // Starting the buffer with a line separator puts the first label on its own line when the
      // dump is appended to other text.
      StringBuffer buffer = new StringBuffer(newline);

      buffer.append(">> SEARCH CONTEXT  :" + getContext()).append(newline);
      buffer.append(">> SEARCH ROOT     :" + getSearchRoot()).append(newline);
      buffer.append(">> FILTER EXPR     :" + getSearchFilter()).append(newline);
      buffer.append(">> FILTER ARGS     :" + CCToolkit.arrayToSimpleString(getFilterArgs())).append(newline);
      buffer.append(">> RESULTS MODEL   :" + getResultsModel()).append(newline);
      // This value is an AdminSearchControls, so its own toString gives the one-line summary
      // rather than the default object text.
      buffer.append(">> SEARCH CONTROLS :" + getSearchControls()).append(newline);
      return buffer.toString();
   }

   // =======================================================
   //   static helper methods and variables
   // =======================================================
   private static final String STR_ONELEVEL_SCOPE  = "One level";
   private static final String STR_SUBTREE_SCOPE   = "Subtree";
   private static final String STR_OBJECT_SCOPE    = "Object";
   private static final String STR_SCOPE_ERROR     = "Unknown scope";

   /**
    * Maps the three JNDI scope constants to labels; any other value, for example 5, yields
    * "Unknown scope:5", since the char and int are appended to the string.
    */
   static String getScopeString(int scope)
   {
      Object result = null;
      String ret  = STR_SCOPE_ERROR;

      if (scope == SearchControls.ONELEVEL_SCOPE)
         ret = STR_ONELEVEL_SCOPE;
      else if (scope == SearchControls.SUBTREE_SCOPE)
         ret = STR_SUBTREE_SCOPE;
      else if (scope == SearchControls.OBJECT_SCOPE)
         ret = STR_OBJECT_SCOPE;
      else
         ret = STR_SCOPE_ERROR + ':' + scope;

      return ret;
   }

   static String getAttrString(String[] attrs) {
      return CCToolkit.arrayToSimpleString(attrs);
   }

   /**
    * Adds nothing to SearchControls except a readable toString.
    */
   protected static class AdminSearchControls extends SearchControls { 
      private static final long serialVersionUID = 1864990319227413694L;

      public AdminSearchControls(int scope, long rl, int tl, String[] attr, boolean ro, boolean deref) 
      { 
         super(scope, rl, tl, attr, ro, deref); 
      } 
 
      public String toString() { 
         StringBuffer buf = new StringBuffer(); 
         // The output is one line of parenthesized pairs, for example
         // "(scope:Subtree)(countlimit:0)(timelimit:0)" followed by the attrs, returnobjects and
         // dereferencelinks pairs.
         buf.append("(scope:").append(getScopeString(getSearchScope())).append(")"); 
         buf.append("(countlimit:").append(getCountLimit()).append(")"); 
         buf.append("(timelimit:").append(getTimeLimit()).append(")"); 
         buf.append("(attrs:").append(getAttrString(getReturningAttributes())).append(")"); 
         buf.append("(returnobjects:").append(getReturningObjFlag()).append(")"); 
         buf.append("(dereferencelinks:").append(getDerefLinkFlag()).append(")"); 
         return buf.toString(); 
      } 
   } 
}
