package jp.co.weltalin.android.customlog;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.co.weltalin.customlogpv.YJPvLibrary;

/**
 * Class for transmitting the page view.<br>
 */
@Deprecated
public class CustomLogPvRequest {
    /**
     * True whenever the configured log destination is anything other than "production". It is
     * passed with every request.
     */
    private boolean test = false;
    private Context mContext;
    private final YJPvLibrary yjPvLibrary = YJPvLibrary.getInstance();

    /**
     * Constructor of CustomLogPvRequest.<br>
     * <br>
     * Set the application context.<br>
     * 
     * @param context Context of the application
     */
    @Deprecated
    public CustomLogPvRequest(Context context) {
        // The application context of the argument is preferred, then the context held by
        // CustomLogPrivate. If both are null, mContext stays null.
        try {
            mContext = context;
            if (context != null) {
                context = context.getApplicationContext();
                mContext = context;
            } else if (CustomLogPrivate.getInstance().context != null) {
                context = CustomLogPrivate.getInstance().context;
                mContext = context;
            }
            // If getLogDestination returns null, the exception is caught below, test stays false
            // and the user-agent step is skipped.
            if (!CustomLogPrivate.getInstance().getLogDestination().equals("production")) {
                this.test = true;
            }
            // The extra user-agent string is set only when the configured value is non-empty.
            if (CustomLogUtil.isNotEmpty(CustomLogPrivate.getInstance().getCustomUserAgent())) {
                yjPvLibrary.setExtraUAString(CustomLogPrivate.getInstance().getCustomUserAgent());
            }
        } catch (Throwable th) {
            // The constructor never throws. Any failure is logged as the full stack trace text.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            pw.flush();
            CustomLogUtil.logError(sw.toString());
        }
    }

    /**
     * Issue the pv without batch.<br>
     * 
     * @param pageview URL of the page view
     * @param referer URL of referer
     */
    @Deprecated
    public final void pvRequest(String pageview, String referer) {
        try {
            pvRequest(pageview, referer, false);
        } catch (Throwable th) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            pw.flush();
            CustomLogUtil.logError(sw.toString());
        }
    }

    /**
     * Issue the pv.<br>
     * 
     * @param pageview URL of the page view
     * @param referer URL of referer
     * @param isbacthPost true in the case of batch
     */
    @Deprecated
    public final void pvRequest(String pageview, String referer, boolean isbacthPost) {
        try {
            // Send in test mode unless the destination is "production". The batch flag is passed
            // through unchanged.
            yjPvLibrary.requestPv(mContext, isbacthPost, test);

        } catch (Throwable th) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            pw.flush();
            CustomLogUtil.logError(sw.toString());
        }
    }

    /**
     * Issue the nopv.<br>
     * 
     * @param sd not used
     */
    @Deprecated	
    void generateEICookie(String sd) {
        try {
            yjPvLibrary.requestNopv(mContext, test);
        } catch (Throwable th) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            pw.flush();
            CustomLogUtil.logError(sw.toString());
        }
    }

    /**
     * Retrieve the EI cookie information.<br>
     * Falls back to the shared cookie in the preferences.<br>
     * 
     * @return String information EI cookie
     */
    @Deprecated
    public final String getEICookie() {
        String before_value;
        try {
            before_value = yjPvLibrary.getBCookie();
            // The stored preference is read only when the library returns null. An empty string is
            // returned as is.
            if(before_value == null)
            {
                before_value = yjPvLibrary.getSharedBCookieFromPreferences(mContext);
            }
        } catch (Throwable th) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            pw.flush();
            CustomLogUtil.logError(sw.toString());
            // Any failure gives null, the same result as having no cookie.
            before_value = null;
        }
        return before_value;
    }

    /**
     * Set the listener that states the phase of the pvrequest.<br>
     * 
     * @param listener Listener Implementation
     */
    @Deprecated
    public final void setCustomLogPvRequestListener(CustomLogPvRequestListener listener) {
        try{
            yjPvLibrary.setYJPvRequestListener(listener);
        } catch (Throwable th) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            pw.flush();
            CustomLogUtil.logError(sw.toString());
        }
    }

    /**
     * Start the cookie synchronization.<br>
     */
    @Deprecated
    public final void startEICookieSync() {
        try{
            yjPvLibrary.startBcookieSync(mContext);
        } catch (Throwable th) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            pw.flush();
            CustomLogUtil.logError(sw.toString());
        }
    }

    /**
     * Stop the cookie synchronization.<br>
     */
    @Deprecated
    public final void stopEICookieSync() {
        try {
            yjPvLibrary.stopBcookieSync(mContext);
        } catch (Throwable th) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            pw.flush();
            CustomLogUtil.logError(sw.toString());
        }
    }
}
