/*
 * Builds the lookup request through RequestBuilder2, executes it on the shared
 * CookieClient.httpClient and returns the raw response, logging the elapsed time in debug mode.
 */
package cookie.client;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import app.cookie.YjaLog;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.net.MalformedURLException;

import okhttp3.Request;
import okhttp3.Response;

public final class CookieFetcher {
    public final Response fetch(Context context, String aCookie, String preId, String gaid, boolean optOut, String accessToken, int type, int priority, boolean isTest, boolean useAppIdInTest) throws MalformedURLException, IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(gaid, "gaid");
        Request request = RequestBuilder2.buildRequest(context, aCookie, preId, gaid, optOut, accessToken, type, priority, isTest, useAppIdInTest);
        // uptimeMillis is monotonic, so the measured duration is not affected by wall-clock
        // changes.
        long startTime = SystemClock.uptimeMillis();
        // execute blocks until headers arrive. I/O errors propagate to the caller, and the body is
        // left open for the caller to read and close.
        Response response = CookieClient.httpClient.newCall(request).execute();
        long elapsedTime = SystemClock.uptimeMillis() - startTime;
        String timeMessage = "Request time: " + elapsedTime + " ms";
        Intrinsics.checkNotNullParameter(timeMessage, "msg");
        if (YjaLog.isDebug) {
            Log.d("YJACookieLibrary", timeMessage);
        }

        return response;
    }

    public CookieFetcher(CookieClient client) {
    }
}
