package helpers;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Decides which apps may exchange login data with this one: apps signed with this app's
 * certificate.
 */
public class PackageVerifier {
    public static final PackageVerifier verifier = new PackageVerifier();

    /**
     * True when packageName is installed and signed like this app; this app itself counts.
     */
    public boolean isTrusted(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        String selfPackage = context.getPackageName();
        if (packageName.equals(selfPackage)) {
            return true;
        }
        return context.getPackageManager().checkSignatures(selfPackage, packageName) == PackageManager.SIGNATURE_MATCH;
    }
}
