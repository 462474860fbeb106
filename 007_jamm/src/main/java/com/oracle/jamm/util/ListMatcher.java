/*
 * Tests a value against a list of candidates and succeeds when the pair matcher accepts the value
 * with any candidate, so an empty list never matches. getStringListMatcher pairs the list with a
 * StringMatcher that keeps case and trims whitespace.
 */
package com.oracle.jamm.util;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

public class ListMatcher<T,L> implements Predicate<T> {
    private final BiPredicate<T,L> entryMatcher;
    private final List<L> list;

    public ListMatcher(BiPredicate<T,L> entryMatcher, List<L> list) {
        this.entryMatcher = entryMatcher;
        this.list = list;
    }

    @Override
    public boolean test(T t) {
        return this.list.stream().anyMatch((e) -> (entryMatcher.test(t, e)));
    }

    public static <T> ListMatcher<T,String> getStringListMatcher( Function<T,String> matcher, List<String> strings ) {
        return new ListMatcher<>(new StringMatcher<T>(matcher, false, true), strings);
    }
}
