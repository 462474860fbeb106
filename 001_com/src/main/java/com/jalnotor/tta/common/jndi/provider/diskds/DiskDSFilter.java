package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.search.IFilterNode;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidSearchFilterException;

/**
 * This class recognizes the same correctly-formatted filters as those recognized by LDAP, including those with extensible matching.
 */
public class DiskDSFilter extends EvalFilter {

	  /**
	   * Constructs a new DiskDSFilter instance with the specified <tt>String</tt> representation
	   * of an LDAP filter.
	   */
	  public DiskDSFilter(String filterExpr)
	    throws NamingException {
	    super(filterExpr);
	  }

	  public DiskDSFilter(String filterExpr, Object[] filterValue)
	      throws NamingException {
	      super(filterExpr, filterValue);
	    }

	  /**
	   * Constructs a filter from a set of attributes.
	   */
	  public DiskDSFilter(Attributes matchingAttributes)
	    throws NamingException {
	    super(matchingAttributes);
	  }

	  protected com.jalnotor.jndi.search.IFilterNode newItem(int kind)
	    throws NamingException {
	      switch (kind) {
	      // Filter kind 7 is the extensible match; every other kind is left to EvalFilter.
	      case 7: // extensible match
	          return new DiskDSExtended();
	      default:
	          return super.newItem(kind);
	      }
	    }

	    /**
	     * Extension of <tt>EvalFilter.EvalExtended</tt> that rejects filters with
	     * neither an attribute nor a matching rule.
	     */
	    public class DiskDSExtended
	            extends EvalFilter.EvalExtended {
	    	public DiskDSExtended() throws NamingException {
	            super();
	            String matchingRule = super.getMatchingRule();
	            String attrID = super.getComparisonIdentifier();
	            // A filter like ":=value" has neither an attribute nor a rule and is rejected here
	            // at construction.
	            if (matchingRule.length()==0 && attrID.length()==0) {
	                throw new InvalidSearchFilterException("No attribute or matching rule specified.");
	            }
	        }
	    }
}
