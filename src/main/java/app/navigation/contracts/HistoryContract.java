/*
 * Marker interface joining Contract and Callback, with no members of its own.
 */
package app.navigation.contracts;

import base.Callback;

public interface HistoryContract extends Contract, Callback {

}
