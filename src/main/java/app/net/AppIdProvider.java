package app.net;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import logging.Logger;

/**
 * The app's identities for SMS verification: one 11-character hash per signing certificate, made
 * from the package name and the certificate (the form a verification SMS carries so that the
 * phone hands it to this app).
 */
public class AppIdProvider extends ContextWrapper {

    public AppIdProvider(Context context) {
        super(context);
    }

    /**
     * One entry per readable certificate. The list is empty only if hashing fails.
     */
    public ArrayList getIdentities() {
        ArrayList<String> identities = new ArrayList<String>();
        try {
            String packageName = getPackageName();
            Signature[] signatures = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null) {
                for (Signature signature : signatures) {
                    // The hashed text is the package name, a space and the certificate's
                    // characters.
                    String identity = hash(packageName, signature.toCharsString());
                    if (identity != null) {
                        identities.add(identity);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("APPID", "Unable to find package to obtain hash: " + e.getMessage());
        }
        // A build whose certificate cannot be read (an unsigned build) gets one identity made
        // from its package name alone, so the list is never empty.
        if (identities.isEmpty()) {
            String identity = hash(getPackageName(), "");
            if (identity != null) {
                identities.add(identity);
            }
        }
        return identities;
    }

    private static String hash(String packageName, String signature) {
        try {
            // Every Java platform must provide SHA-256, so the null return is not expected in
            // practice.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update((packageName + " " + signature).getBytes(StandardCharsets.UTF_8));
            // The first 9 bytes give 12 base64 characters, of which 11 are kept.
            byte[] hashSignature = Arrays.copyOfRange(messageDigest.digest(), 0, 9);
            // NO_WRAP keeps a line break out of the result. 9 bytes are 72 bits, and 72 / 6 gives
            // the 12 characters, so no padding is needed.
            return Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 11);
        } catch (NoSuchAlgorithmException e) {
            Logger.error("APPID", "hash: NoSuchAlgorithm " + e.getMessage());
            return null;
        }
    }
}
