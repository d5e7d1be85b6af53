/*
 * combine merges a start value with a mapped one, and nestedMapper exposes a NestedMapper.
 */
package app.navigation.contracts;

import app.callback.Combiner;

public interface PairMapper extends Provider, Combiner {

    Object combine(Object start, Object mapped);

    NestedMapper nestedMapper();

    public interface NestedMapper extends HistoryContract, Combiner {

    }

}
