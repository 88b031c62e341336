package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import app.customtabs2.ChromeCustomTabs;

/**
 * Opens help, terms and store pages outside the app: in a Chrome Custom Tab when a supported Chrome
 * is installed, otherwise in whatever app handles ACTION_VIEW for the address. All the names below
 * do the same thing.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    public static void open(Context context, String url) {
        open(context, Uri.parse(url));
    }

    /**
     * A context that is not an Activity (e.g. the application context) starts the page in a new
     * task. Nothing happens when no app can show the address.
     */
    public static void open(Context context, Uri uri) {
        String packageName = ChromeCustomTabs.findChromePackage(context);
        try {
            if (packageName != null && ChromeCustomTabs.canUseCustomTabs(context)) {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                customTabsIntent.intent.setPackage(packageName);
                if (!(context instanceof Activity)) {
                    customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                customTabsIntent.launchUrl(context, uri);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No browser can show the page.
        }
    }

    public static void openUrl(Context context, String url) {
        open(context, url);
    }

    public static void openUrl(Context context, Uri uri) {
        open(context, uri);
    }

    public static void openUri(Context context, Uri uri) {
        open(context, uri);
    }

    public static void launch(Context context, String url) {
        open(context, url);
    }

    public static void launch(Context context, Uri uri) {
        open(context, uri);
    }
}
