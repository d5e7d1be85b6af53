/*
 * Callback that ContactSync uses to hand loaded contact data to each waiting caller.
 */
package app.contacts;

public abstract interface ContactSyncListener
{
  public abstract void onLoaded( ContactSyncCallback data);
}
