package app.callback;

import base.Callback;

/**
 * Callback that turns one input object into one output object of any type.
 */
public interface Mapper extends Callback {
    Object map(Object input);
}
