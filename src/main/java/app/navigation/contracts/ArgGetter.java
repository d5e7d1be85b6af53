/*
 * Joins Provider and Mapper; get maps one object argument to a result.
 */
package app.navigation.contracts;

import app.callback.Mapper;

public interface ArgGetter extends Provider, Mapper {
    Object get(Object r);
}
