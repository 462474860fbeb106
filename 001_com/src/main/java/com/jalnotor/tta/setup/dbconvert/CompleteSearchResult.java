/*
 * Keeps a JNDI search result together with the full name of the found entry and the directory
 * context it came from, so later steps can reach it; toString gives the full name.
 */
package com.jalnotor.tta.setup.dbconvert;

import javax.naming.Name;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

public class CompleteSearchResult {

	private DirContext sourceCtx;
	private Name objectName;
	private SearchResult searchResult;
	
	public CompleteSearchResult(Name completeName, DirContext ctx, SearchResult result){
		objectName = completeName;
		sourceCtx = ctx;
		searchResult = result;
	}
	
	public Name getFQName(){
		return objectName;
	}
	
	public String getName(){
		return searchResult.getName();
	}
	
	public  DirContext getDirContext(){
		return sourceCtx;
	}
	
	public SearchResult getSearchResult(){
		return searchResult;
	}
	
	public String toString(){
		return objectName.toString();
	}
}
