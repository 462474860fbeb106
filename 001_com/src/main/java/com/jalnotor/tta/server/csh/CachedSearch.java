/*
 * Holds one search's spec and requested attributes, set at construction, plus an id, name filter,
 * time-to-live and attribute map set later, and a growing list of keys already handled. As a
 * CachedObject it can be stored in a Cache, but its add, remove and expiry callbacks do nothing.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.cache.Cache;
import com.jalnotor.cid.cache.CachedObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * Cached state of a search: its spec, desired attributes and the keys already processed.
 */

public class CachedSearch implements CachedObject {

    private String searchId;

    private String searchSpec;

    private String[] desiredAttributes;

    private String nameFilter;

    private List<String> processedKeys;

    private long ttl;

    private HashMap<String,String> attrs;

    public CachedSearch(String searchSpec, String[] desiredAttributes) {
        this.searchSpec=searchSpec;
        this.desiredAttributes = desiredAttributes;
        // Both collections start empty, so isProcessed and getAttribute work before anything is
        // added.
        processedKeys=new ArrayList<String>();
        attrs=new HashMap<String, String>();
    }

    public String getAttribute(String key) {
        return attrs.get(key);
    }

    /**
     * A null list is ignored, and duplicates are kept because keys are appended without a check.
     */
    public void addProcessedKeys(List<String> newProcessedKeys) {
        if (newProcessedKeys != null) {
        	processedKeys.addAll(newProcessedKeys);
        }
    }

    /**
     * A null key returns false; any other key is found by a linear search over every key added so
     * far.
     */
    public boolean isProcessed(String keyToLookFor) {
        if (keyToLookFor != null) {
        	return processedKeys.contains(keyToLookFor);
        }
    	
    	return false;
    }

    public void setTTL(long ttlL) {
        ttl=ttlL;
    }

    public void setId(String s) {
        searchId=s;
    }

    public void setNameFilter(String s) {
        nameFilter=s;
    }

    /**
     * Replaces the whole map rather than merging into it.
     */
    public void setAttributes(HashMap<String,String> a) {
        attrs=a;
    }

    public void objectAdded(Cache cache, Object v) {
    }

    public void objectRemoved(Cache cache, Object v) {
    }

    public void objectExpired(Cache cache, Object v) {
    }

    public long getTTL() {
        return ttl;
    }

    public String getId() {
        return searchId;
    }

    public String getNameFilter() {
        return nameFilter;
    }

    public String getSearchSpec() {
        return searchSpec;
    }

    public String[] getDesiredAttributes() {
        return desiredAttributes;
    }

    public List<String> getProcessedKeys() {
        return processedKeys;
    }
}
