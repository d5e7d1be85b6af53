/*
 * Gives generic contact code the Android phone-number table's column names and content URI, turns
 * phone type codes into display labels, loads contact photos as bitmaps and registers observers
 * for contact changes. init should run first, because it stores the context twice: in an instance
 * field, which loadPhoto and registerObserver read, and in a static field, which openDisplayPhoto
 * and the permission check read. getTypeLabel also overwrites the static field with whatever
 * context it is given. The photo loaders catch their failures and return null instead of throwing.
 */
package app.net;

import GarleLin.CLock;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import solredor.Frynga.R;

import java.io.IOException;
import java.io.InputStream;

import logging.DebugLog;
import logging.Logger;

public class AndroidContactProvider extends ContactProvider {
    @Override
    public String getStarredColumn() {
        return ContactsContract.CommonDataKinds.Phone.STARRED;
    }

    @Override
    public String getIdColumn() {
        return ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    }

    @Override
    public String getNameColumn() {
        return ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
    }

    @Override
    public String getNumberColumn() {
        return ContactsContract.CommonDataKinds.Phone.NUMBER;
    }

    @Override
    public String getTypeColumn() {
        return ContactsContract.CommonDataKinds.Phone.TYPE;
    }

    @Override
    public String getTypeLabel(int contactType, Context context) {
        // Also stores into the static appContext, which registerObserver and openDisplayPhoto read.
        appContext = context;
        try {
            // The framework maps the numeric type to localized text; the empty string is passed as
            // the custom label, and the contact's own label text lives in the column named by
            // getLabelColumn.
            return ContactsContract.CommonDataKinds.Phone.getTypeLabel(appContext.getResources(), contactType, "").toString();
        } catch (Throwable th) {
            // The lock is held only for the debug log call, and the finally releases it even if
            // logging throws.
            CLock.getInstance().myLock();
            try {
                DebugLog.d(this, "%s", th);
            } finally {
                CLock.getInstance().myUnlock();
            }
            Logger.error("MobileVoip", "", th);
            // Any failure in the lookup falls back to the app's "unspecified" string resource
            // instead of propagating.
            return appContext.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
        }
    }

    @Override
    public String getLabelColumn() {
        return ContactsContract.CommonDataKinds.Phone.LABEL;
    }

    @Override
    public Uri getContentUri() {
        return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    }

    @Override
    public boolean isCustomType(int contactType) {
        return ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM == contactType;
    }

    @Override
    public boolean isGroupedById() {
        // True means rows of one contact are recognised by sharing CONTACT_ID, not by display
        // name.
        return true;
    }

    @Override
    public Bitmap loadPhoto(final String contactId) {
        // A null or empty id returns null at once; a non-numeric id makes parseLong throw, which
        // the catch below logs, so the result is also null.
        if (null == contactId || contactId.isEmpty()) {
            return null;
        }

        try {
            long id = Long.parseLong(contactId);
            // Uses the instance context from init, not the static one; without init this throws
            // and is logged.
            ContentResolver contentResolver = context.getContentResolver();
            // The small photo is read through openContactPhotoInputStream, which gives null when
            // the contact has no photo.
            return loadContactPhoto(contentResolver, id);
        } catch (Throwable e) {
            Logger.error("mobilevoip", "", e);
            return null;
        }
    }

    @Override
    public Bitmap loadLargePhoto(final String contactId) {
        InputStream thumbnailStream = null;
        Bitmap thumbnail = null;
        try {
            // Long.valueOf throws on a null or non-numeric id; the catch below swallows that and
            // the method returns null.
            thumbnailStream = openDisplayPhoto(Long.valueOf(contactId));
            if (thumbnailStream != null) {
                Bitmap fullImage = BitmapFactory.decodeStream(thumbnailStream);
                // The photo is forced to a 256 by 256 square whatever its shape, so a 600 by 800
                // photo loses its 3:4 proportions; false turns off filtering while scaling.
                thumbnail = Bitmap.createScaledBitmap(fullImage, 256, 256, false);
            }
            thumbnailStream.close();
        } catch (Exception ignored) {
        }
        return thumbnail;
    }

    @Override
    public void registerObserver(ContentObserver observer) {
        // From Android M, READ_CONTACTS is a runtime permission, so registration is skipped unless
        // it is granted or when init has not run yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (appContext == null || ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.warn("PERMISSION", "[" + getClass().getName() + "] registerContentObserver() -> We've not been granted the READ_CONTACTS permission");
                return;
            }
        }
        // With notifyForDescendants set to true, a change under any raw-contact URI below this one
        // also reaches the observer.
        context.getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, observer);
    }

    private Bitmap loadContactPhoto(ContentResolver contentResolver, long id) {
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
        if (input == null) {
            return null;
        }
        return BitmapFactory.decodeStream(input);
    }

    private InputStream openDisplayPhoto(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        // The DISPLAY_PHOTO sub-path addresses the full-size photo rather than the thumbnail.
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        try {
            // Depends on init or getTypeLabel having stored appContext; before that no photo is
            // opened.
            if (null != appContext) {
                AssetFileDescriptor fd =
                        appContext.getContentResolver().openAssetFileDescriptor(photoUri, "r");
                if (fd != null) {
                    return fd.createInputStream();
                }
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Shared by every instance and written by both init and getTypeLabel, so the last context
     * passed to either is the one used.
     */
    private static Context appContext;

    @Override
    public void init(Context context) {
        this.context = context;
        appContext = context;
    }

    private Context context;
}
