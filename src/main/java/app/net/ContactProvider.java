/*
 * Describes a contacts source in the abstract: the column names and content URI for phone queries,
 * type-label handling, photo loading and change observation. One shared instance, an
 * AndroidContactProvider, is created when the class loads and is returned by getInstance.
 */
package app.net;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;

public abstract class ContactProvider {

  abstract public String getStarredColumn();

  abstract public String getIdColumn();

  abstract public String getNameColumn();

  abstract public String getNumberColumn();

  abstract public String getTypeColumn();

  abstract public String getTypeLabel(int contactType, Context context);

  abstract public String getLabelColumn();

  abstract public Uri getContentUri();

  abstract public boolean isCustomType(int contactType);

  /**
   * True when the rows of one contact are recognised by the contact id rather than by the name.
   */
  abstract public boolean isGroupedById();

  /**
   * Subclasses report support by default and override this only to opt out.
   */
  public boolean isSupported() {
    return true;
  }

  abstract public Bitmap loadPhoto(final String contactId);

  abstract public Bitmap loadLargePhoto(final String contactId);

  abstract public void registerObserver(ContentObserver observer);

  abstract public void init(Context context);

  /**
   * Created eagerly, so getInstance never returns null, but init still has to be called before the
   * context-dependent methods work.
   */
  private static ContactProvider instance = new AndroidContactProvider();

  public static ContactProvider getInstance() {
    return instance;
  }
}
