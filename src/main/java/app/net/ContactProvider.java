package app.net;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Column names and lookups used to query phone contacts, behind one shared instance.
 */
public abstract class ContactProvider {

  abstract public String getStarredColumn();

  abstract public String getContactIdColumn();

  abstract public String getDisplayNameColumn();

  abstract public String getNumberColumn();

  abstract public String getNumberTypeColumn();

  abstract public String getTypeLabel(int contactType, Context context);

  abstract public String getLabelColumn();

  abstract public Uri getPhoneUri();

  abstract public boolean isPrimaryType(int contactType);

  /**
   * Subclasses may return false when the backing store cannot be used.
   */
  public boolean isSupported() {
    return true;
  }

  abstract public Bitmap loadPhoto(final String contactId);

  abstract public Bitmap loadThumbnail(final String contactId);

  abstract public void registerObserver(ContentObserver observer);

  abstract public void setContext(Context context);

  /**
   * Created eagerly, so every caller shares the same AndroidContactProvider.
   */
  private static ContactProvider instance = new AndroidContactProvider();

  public static ContactProvider getInstance() {
    return instance;
  }
}
