package app.callback;

import base.Callback;

/**
 * Callback that folds two objects into one result; the argument order is passed through as given.
 */
public interface Combiner extends Callback {
    Object combine(Object obj1, Object obj2);
}
