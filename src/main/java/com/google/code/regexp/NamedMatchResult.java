package com.google.code.regexp;

import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;

/**
 * The result of a match operation.
 * 
 * <p>This interface contains query methods used to determine the results of a match against
 * a regular expression.
 */

public interface NamedMatchResult extends MatchResult {

    /** {@inheritDoc} **/
    String group(String name);

    /** {@inheritDoc} **/
    int start(String name);

    /** {@inheritDoc} **/
    int end(String name);

    /**
     * @return the groups of this match in order
     */
    List<String> orderedGroups();

    /**
     * @return map representation of named capturing groups.  Name->value.
     */
    Map<String, String> namedGroups();
}
