package app.callback;

import base.Callback;

/**
 * Callback that folds three objects into one result; the argument order is passed through as
 * given.
 */
public interface Merger extends Callback {
    Object merge(Object obj1, Object obj2, Object obj3);
}
