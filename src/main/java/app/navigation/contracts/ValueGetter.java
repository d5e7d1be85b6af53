/*
 * Joins Provider and Producer; get takes no argument and returns an object.
 */
package app.navigation.contracts;

import app.callback.Producer;

public interface ValueGetter extends Provider, Producer {
    Object get();
}
