/*
 * A function from T to R whose apply may throw JAMMException.
 */
package com.oracle.jamm.util;

import com.oracle.jamm.JAMMException;

@FunctionalInterface
public interface JAMMFunction<T,R> {
    public R apply( T t ) throws JAMMException;
}
