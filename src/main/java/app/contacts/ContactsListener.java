/*
 * Callbacks for contact events: state changes carrying a needSync flag, integer errors, index
 * changes, ready number hints and NotiboxMessage notifications with an immediate flag.
 */
package app.contacts;

import GarleLin.Notibox.NotiboxMessage;

import java.util.ArrayList;

public abstract interface ContactsListener
{


  public abstract void onStateChanged( boolean needSync);

  public abstract void onError(int error);


  public abstract void onIndexChanged(int entirePercent);

  public abstract void onNumbersReady( ArrayList hints);

  public abstract void onNotification( NotiboxMessage message, boolean immediate);
}
