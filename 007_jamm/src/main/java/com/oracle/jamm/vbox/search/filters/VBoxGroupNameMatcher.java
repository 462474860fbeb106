package com.oracle.jamm.vbox.search.filters;

import java.util.function.BiPredicate;
import java.util.regex.PatternSyntaxException;

/**
 * Compares a VirtualBox group name with one filter string; used by ListMatcher to test every
 * filter string against each group.
 */
public class VBoxGroupNameMatcher
        implements BiPredicate<String, String> {

    /**
     * Matches a group name queried from VirtualBox against a filter string
     * specified by a user. The filter string is trimmed and first compared
     * for an exact match; if the group name begins with a '/' character and
     * the filter string does not, the '/' is ignored for this comparison.
     * Otherwise the filter string is used as a regular expression that has
     * to match the whole group name. An invalid regular expression does not
     * match.
     *
     * Example: the group name '/role-db-cluster' is matched by the filter
     * strings '/role-db-cluster', 'role-db-cluster' and '/role-db.*'.
     *
     * @param vboxGroupName: group name returned from VBox
     * @param regex: user input text filter string using which group names are
     * filtered.
     * @return true if the vboxGroupName qualifies for regex in the filter, else
     * false.
     *
     */
    @Override
    public final boolean test(String vboxGroupName, String regex) {
        // Null only matches null, so a missing group name never matches a real filter.
        if (vboxGroupName == null) {
            return regex == null;
        }
        if (regex == null) {
            return false;
        }
        // Only the filter string is trimmed; the group name is compared as returned.
        regex = regex.trim();
        // compare exact match of the group name
        boolean isEqual = vboxGroupName.startsWith("/") && !regex.startsWith("/")
                // vbox group begins with '/', regex doesn't, so check vboxgroup equals /+regex
                ? vboxGroupName.equals("/" + regex)
                // else compare both as they are
                : vboxGroupName.equals(regex);
        // Exact comparison first, so a literal name with regex metacharacters still matches
        // itself.
        if (isEqual == true) {
            return true;
        }
        try {
            // String.matches needs the pattern to cover the whole name, so 'db' does not match
            // '/role-db-cluster'.
            return vboxGroupName.matches(regex);
        } catch (PatternSyntaxException pse) {
            return false;
        }
    }
}
