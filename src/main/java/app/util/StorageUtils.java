package app.util;

import android.os.Build;
import android.os.Environment;

public class StorageUtils {
	public static boolean isLegacyExternalStorage() {
		// In Android 10 and up it may be possible to appear in legacy external
		// storage mode.
		if (Build.VERSION.SDK_INT >= 29) {
			return Environment.isExternalStorageLegacy();
		}
		// Below API 29 there is no scoped storage, so legacy is always true.
		return true;
	}
}
