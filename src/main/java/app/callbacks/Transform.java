/*
 * Callback contract whose apply method turns an object into another object, given a Provider.
 */
package app.callbacks;

import app.navigation.contracts.Provider;

public interface Transform {
   Object apply(Object o, Provider infoprovider);
}
