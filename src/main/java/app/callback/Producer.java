package app.callback;

import base.Callback;

/**
 * Callback that takes no input and returns one value; the result may be any object, including
 * null.
 */
public interface Producer extends Callback {
    Object produce();
}
