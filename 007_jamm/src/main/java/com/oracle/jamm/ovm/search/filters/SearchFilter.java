package com.oracle.jamm.ovm.search.filters;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.ovm.OVMMachineService;

import java.util.List;

import javax.json.JsonObject;

/**
 * Describes a standard contract for the entities participating 
 * in the searching chain.
 */
public interface SearchFilter {
    /**
     * A null input means the filter fetches its own starting set; each implementation decides what
     * that set is.
     */
    List<JsonObject> evaluate(List<JsonObject> input, List<String> regexs, OVMMachineService ovm)
        throws JAMMException;
}
