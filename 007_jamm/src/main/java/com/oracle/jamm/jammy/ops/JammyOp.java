/*
 * Contract for each command: the full parameter map in, a result out.
 */
package com.oracle.jamm.jammy.ops;

import com.oracle.jamm.JAMMException;

import java.util.Map;

@FunctionalInterface
public interface JammyOp<T> {
    public T perform(Map<String, Object> params) throws JAMMException;
}
