package jp.co.weltalin.customlogpv.lib;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.util.Locale;

/**
 * Builds and caches the user-agent string: WebView UA, then the optional extra string, then the
 * SDK tag. mUAChangedFlg marks the cached value as stale.
 */
public class UserAgent {

    private static final String SDK_VERSION = "1.0.6"; // Version of the UA

    private static final int EXTRA_UA_MAX_LENGTH = 50; // The max length of Extra-UA.
    /**
     * Used with String.matches, so the whole string must consist of these characters. The '+'
     * makes an empty string fail.
     */
    private static final String EXTRA_UA_VALID_CHARACTER = "[0-9a-zA-Z!,\\.\\+\\- _;:\\[\\]/\\(\\)]+"; // The characters allowed as Extra-UA.

    private String mWebViewUA = ""; // The value of WebView-UA.
    private String mExtraUserAgentString; // The extra value of UA.
    private String mUserAgent; // This is the value of UA needed.
    /**
     * Starts true so that the first createUserAgent call always builds a value.
     */
    private boolean mUAChangedFlg = true;

    // Get the default UA.
    private String createDefaultUserAgent() {
        try {
            final StringBuffer result = new StringBuffer();

            String version = Build.VERSION.RELEASE;
            // An empty release string falls back to "1.0".
            result.append(version.length() > 0 ? version : "1.0");

            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            if (language != null) {
                result.append("; ");
                result.append(language.toLowerCase());

                String country = locale.getCountry();
                if (country != null) {
                    result.append("-");
                    result.append(country.toLowerCase());
                }
            } else {
                result.append("; ja-jp");   // fall back locale
            }

            String model = Build.MODEL;
            if (model.length() > 0) {
                result.append("; ");
                result.append(model);
            }
            String id = Build.ID;
            if (id.length() > 0) {
                result.append(" Build/");
                result.append(id);
            }

            // Result shape, e.g. "Mozilla/5.0 (Linux; U; Android 13; en-us; Pixel Build/ABC1)".
            return String.format("Mozilla/5.0 (Linux; U; Android %s)", result);
        } catch (Exception e) {
            // Any failure gives an empty base, so the final UA then begins with a space.
            return "";
        }
    }

    // Create UA to use at API communication.
    private String createUserAgent(final Context c) {
        // Return once created value.
        if (!mUAChangedFlg && mUserAgent != null) {
            return mUserAgent;
        }

        // clearExtraString sets null. Normalising to "" keeps the text "null" out of the
        // concatenation.
        if (null == mExtraUserAgentString) {
            mExtraUserAgentString = "";
        }

        // Concatenate Extra and SDK version for EXTRA-UA.
        mUserAgent = mWebViewUA + " " + mExtraUserAgentString + "YJAd-ANDROID/" + SDK_VERSION;

        PvLibLog.debug("Phone's user-agent is: " + mUserAgent);

        // Return the result.
        mUAChangedFlg = false;
        return mUserAgent;
    }

    // Acquire the value of WebView-UA.
    private void readyWebViewUserAgent(final Context context) {
        // Read once per instance. An empty value means not read yet, or the fallback also gave "",
        // in which case it is tried again.
        if(!"".equals(mWebViewUA)){
            return;
        }
        try {
            // Creating a WebView can throw. Any Throwable leads to the hand-built UA.
            WebView wv = new WebView(context);
            // Use the android system's func.
            mWebViewUA = wv.getSettings().getUserAgentString();
            wv.destroy();
        } catch(Throwable e) {
            // There is an exception to use the android system's func
            mWebViewUA = createDefaultUserAgent();
        }
    }

    // Clear the Extra value of UA.
    public void clearExtraString() {
        mExtraUserAgentString = null;
        mUAChangedFlg = true;
    }

    // Return the UA needed.
    public String getUserAgent() {
        return mUserAgent;
    }

    // Initialize UA to use at API communication.
    public void init(final Context context) {
        readyWebViewUserAgent(context);
        // getUserAgent returns null until this runs. A later setExtraString takes effect only
        // after init is called again.
        setUserAgent(createUserAgent(context));
    }

    // Set the Extra value of UA.
    public void setExtraString(String extraString) {
        if (null == extraString) {
            PvLibLog.warn("Failed to set extra user-agent string. This string is null.");
            return;
        }

        // Check length.
        if (EXTRA_UA_MAX_LENGTH < extraString.length()) {
            PvLibLog.warn("Failed to set extra user-agent string. This string is too long.");
            return;
        }

        // Check for invalid char.
        if (!extraString.matches(EXTRA_UA_VALID_CHARACTER)) {
            PvLibLog.warn("Failed to set extra user-agent string. This string contains wrong characters.");
            return;
        }

        // The trailing space separates the extra text from the SDK tag.
        mExtraUserAgentString = extraString + " ";
        mUAChangedFlg = true;

        PvLibLog.debug("Set extra user-agent string: " + mExtraUserAgentString);
    }

    // Set UA to use at API communication.
    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }
}
