/*
 * Keeps the input objects whose name, read from their nested "id" object, is accepted by a matcher
 * built from the regular expressions, and preserves input order.
 */
package com.oracle.jamm.ovm.search.filters;

import com.oracle.jamm.ovm.OVMMachineService;
import com.oracle.jamm.util.ListMatcher;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.json.JsonObject;

/**
 * Filter objects based on the supplied regular expressions on
 * the object's name.
 */
public class ObjectNameFilter implements SearchFilter {
    /**
     * Assumes every object has an "id" object holding a string "name"; otherwise javax.json
     * throws.
     */
    private final Function<JsonObject, String> GET_OBJNAME = (obj) -> obj.getJsonObject("id").getString("name");

    @Override
    public List<JsonObject> evaluate(List<JsonObject> input, List<String> regexs, OVMMachineService ovmService) {
        ListMatcher<JsonObject,String> objNameMatcher = ListMatcher.getStringListMatcher(GET_OBJNAME, regexs);
        return input.stream().filter(objNameMatcher).collect(Collectors.toList());
    }
}
