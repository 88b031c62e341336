package app.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import helpers.PackageVerifier;

public class PackageScanner {
  /**
   * Returns the names PackageVerifier.verifier trusts, in package manager order. The list is empty
   * when none pass.
   */
  public static List<String> listPackages(Context context) {
    List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

    List<String> out = new ArrayList<>();

    for (ApplicationInfo info: packages) {
      if (PackageVerifier.verifier.isTrusted(context, info.packageName)) {
        out.add(info.packageName);
      }
    }

    return out;
  }
}
