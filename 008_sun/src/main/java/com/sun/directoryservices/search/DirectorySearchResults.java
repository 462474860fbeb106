/*
 * Declares one search-result stream that can be walked as a Java Iterable, as an Iterator or as a
 * JNDI NamingEnumeration of SearchResult objects. Results are fed in as one or more added
 * enumerations, optionally under a base name, and the stream also carries a DirectoryResponse and
 * a flag for forcing absolute names.
 */
package com.sun.directoryservices.search;

import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

public interface DirectorySearchResults extends Iterable<SearchResult>,
                                         Iterator<SearchResult>,
                                         NamingEnumeration<SearchResult> {

	/**
	 * Adds another enumeration of results, tagged with the given base name.
	 */
	public void addResultEnumeration(String baseName,
			                         NamingEnumeration<SearchResult> results)
      throws InvalidNameException;

	/**
	 * Adds another enumeration of results with no base name supplied.
	 */
	public void addResultEnumeration(NamingEnumeration<SearchResult> results)
      throws InvalidNameException;

	public DirectoryResponse getDirectoryResponse() throws DirectoryServiceException;

	public void setDirectoryResponse(DirectoryResponse directoryResponse);

	public String getBaseName();

	public void setBaseName(String baseName);

	public boolean isForceAbsoluteName();

	public void setForceAbsoluteName(boolean forceAbsoluteName);

  public void close() throws DirectoryServiceException;

  // Iterator, Iterable and NamingEnumeration methods
  @Override
  public boolean hasNext();

  /**
   * next and nextElement declare the unchecked NoSuchElementException for an exhausted stream,
   * while hasMore keeps the JNDI NamingException.
   */
  @Override
  public SearchResult next() throws NoSuchElementException;

  @Override
  public boolean hasMore() throws NamingException;

  @Override
  public SearchResult nextElement() throws NoSuchElementException;

  @Override
  public boolean hasMoreElements();

  @Override
  public Iterator<SearchResult> iterator();

  /**
   * As Iterator allows, remove may refuse with UnsupportedOperationException.
   */
  @Override
  public void remove() throws UnsupportedOperationException, IllegalStateException;

}
