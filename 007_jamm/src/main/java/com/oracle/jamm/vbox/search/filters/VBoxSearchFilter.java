/*
 * A search stage that filters an input list by patterns, where null input means starting from
 * everything.
 */
package com.oracle.jamm.vbox.search.filters;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.vbox.VBoxMachineService;

import java.util.List;

public interface VBoxSearchFilter<I, O> {

    List<O> evaluate(List<I> input, List<String> regexs, VBoxMachineService vbox) throws JAMMException;
}
