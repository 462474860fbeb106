/*
 * Runs a backend search with criteria taken from the --search value and returns the matching
 * machines.
 */
package com.oracle.jamm.jammy.ops;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchOp implements JammyOp<List<Machine>> {

    private static final Logger LOG = Logger.getLogger(SearchOp.class.getName());
    public static final String PARAM_SEARCH = "search";

    private final MachineService service;

    public SearchOp(MachineService service) {
        this.service = service;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Machine> perform(Map<String, Object> params) throws JAMMException {
        Object searchParams = params.get(PARAM_SEARCH);
        // A bare --search or plain text arrives as a String and searches with an empty criteria
        // map; a JSON value arrives as a Map and is used as the criteria.
        if (searchParams instanceof String) {
            return service.search(new HashMap<>());        
        } else {
            LOG.log(Level.FINE, "Searching {0} for {1}", new Object[]{service, searchParams});
            return service.search((Map<String, Object>) params.get(PARAM_SEARCH));
        }
    }
    
}
