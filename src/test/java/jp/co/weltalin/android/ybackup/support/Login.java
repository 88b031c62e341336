package jp.co.weltalin.android.ybackup.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.backup2.GlobalConfig;
import app.login4.LoginSession;
import jp.co.weltalin.android.ybackup.setup.login.AccountActionActivity;
import resources.IdRes;
import standin.SignInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Logs a user in through the app's own code, as a test would: the account screen (AccountActionActivity) starts the
 * login SDK's screen, which loads the stand-in's authorization address into its WebView; this class plays that
 * browser (it signs in on the stand-in's login form as the user) and hands the redirect to yj-backup://login to the
 * WebView's client, as the WebView would. The app does the rest: ID token check, code exchange, tokens, user info,
 * the storage account check and the workers.
 */
public final class Login {

    private static final long TIMEOUT_MS = 20_000;
    private static final Pattern INPUT = Pattern.compile("<input[^>]*name=\"([^\"]*)\"(?:[^>]*value=\"([^\"]*)\")?[^>]*>");
    private static final Pattern FORM_ACTION = Pattern.compile("<form[^>]*action=\"([^\"]*)\"");

    private Login() {
    }

    /** Logs the stand-in's default user ({@link SignInServer#DEFAULT_YID}) in; see {@link #logIn(String)}. */
    public static AccountActionActivity logIn() {
        return logIn(SignInServer.DEFAULT_YID);
    }

    /**
     * Logs the default user in and leaves the set-up finished, as the set-up screens do: no update, update info,
     * contacts question or tutorial left.
     */
    public static void logInPastSetUp() {
        logIn();
        GlobalConfig config = GlobalConfig.peekInstance();
        config.markPreviousVersionMigrated();
        config.setFirstLaunchSinceVersionUp(false);
        config.setConfirmRestoreVcf(false);
        config.setTutorialShown(true);
    }

    /**
     * Logs yid in (a user of the sign-in stand-in, password {@link SignInServer#DEFAULT_PASSWORD}) as the login
     * promotion screen's start button does: AccountActionActivity with ACTION_LOGIN_PROMOTION, run to its end.
     * Fails unless the account screen finishes with RESULT_OK holding yid's tokens. Returns the finished screen.
     */
    public static AccountActionActivity logIn(String yid) {
        AccountActionActivity account = runAccountAction(AccountActionActivity.ACTION_LOGIN_PROMOTION, yid);
        int result = shadowOf(account).getResultCode();
        if (result != Activity.RESULT_OK) {
            throw new AssertionError("login of " + yid + " ended with result " + result);
        }
        if (!yid.equals(LoginSession.getYid(RuntimeEnvironment.getApplication()))) {
            throw new AssertionError("LoginSession does not hold " + yid);
        }
        return account;
    }

    /**
     * Starts AccountActionActivity with action and runs it to its end with {@link #runAccountAction(Activity, String)};
     * returns the finished screen.
     */
    public static AccountActionActivity runAccountAction(String action, String yid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActionActivity.class).setAction(action);
        AccountActionActivity account = Robolectric.buildActivity(AccountActionActivity.class, intent).setup().get();
        runAccountAction(account, yid);
        return account;
    }

    /**
     * Runs each SDK screen that the account screen starts for a result (logging yid in where one shows a login
     * page; yid may be null where none is expected), hands its result back, and returns when the account screen
     * has finished.
     */
    public static void runAccountAction(Activity account, String yid) {
        while (true) {
            waitFor(() -> account.isFinishing() || nextForResult(account) != null);
            ShadowActivity.IntentForResult forResult = nextForResult(account);
            if (forResult == null) {
                return;
            }
            shadowOf(account).getNextStartedActivityForResult();
            Activity sdk = open(forResult.intent);
            if (!sdk.isFinishing() && yid != null && findWebView(sdk) != null) {
                playBrowser(sdk, yid);
            }
            waitFor(sdk::isFinishing);
            shadowOf(account).receiveResult(forResult.intent, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
        }
    }

    /** The next activity that account started for a result (plain startActivity calls are passed over). */
    private static ShadowActivity.IntentForResult nextForResult(Activity account) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(account).peekNextStartedActivityForResult()) != null && next.requestCode < 0) {
            shadowOf(account).getNextStartedActivityForResult();
        }
        return next;
    }

    /** Creates an activity from intent; as on Android, one that finishes in onCreate is neither started nor resumed. */
    public static Activity open(Intent intent) {
        try {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            if (!c.get().isFinishing()) {
                c.start().postCreate(null).resume().visible();
            }
            idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Plays the browser of an SDK login screen: reads the address its WebView was told to load, asks the stand-in
     * as yid and hands the redirect to yj-backup://login to the WebView's client.
     */
    public static void playBrowser(Activity sdk, String yid) {
        waitFor(() -> findWebView(sdk) != null && shadowOf(findWebView(sdk)).getLastLoadedUrl() != null);
        WebView webView = findWebView(sdk);
        String redirect = browse(shadowOf(webView).getLastLoadedUrl(), yid);
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect)) {
            throw new AssertionError("the WebView's client did not take " + redirect);
        }
        idle();
    }

    /**
     * A browser without JavaScript: GETs url from the stand-in, follows redirects keeping the cookies it is given,
     * posts the login form as yid (password {@link SignInServer#DEFAULT_PASSWORD}) when it shows one, and returns
     * the first address outside http(s) that it is sent to (the app's redirect).
     */
    public static String browse(String url, String yid) {
        Map<String, String> cookies = new LinkedHashMap<>();
        String body = null;
        for (int hop = 0; hop < 20; hop++) {
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                return url;
            }
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(false);
                if (!cookies.isEmpty()) {
                    StringBuilder h = new StringBuilder();
                    cookies.forEach((k, v) -> h.append(h.length() > 0 ? "; " : "").append(k).append('=').append(v));
                    c.setRequestProperty("Cookie", h.toString());
                }
                if (body != null) {
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    body = null;
                }
                int status = c.getResponseCode();
                for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                        for (String setCookie : header.getValue()) {
                            String pair = setCookie.split(";", 2)[0];
                            int eq = pair.indexOf('=');
                            cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                        }
                    }
                }
                String location = c.getHeaderField("Location");
                String page = read(status >= 400 ? c.getErrorStream() : c.getInputStream());
                if (location != null) {
                    url = URI.create(location).isAbsolute() ? location : URI.create(url).resolve(location).toString();
                    continue;
                }
                Matcher action = FORM_ACTION.matcher(page);
                if (status == 200 && action.find() && page.contains("name=\"passwd\"")) {
                    Map<String, String> form = new LinkedHashMap<>();
                    Matcher input = INPUT.matcher(page);
                    while (input.find()) {
                        form.put(input.group(1), input.group(2) == null ? "" : input.group(2).replace("&amp;", "&"));
                    }
                    form.put("login", yid);
                    form.put("passwd", SignInServer.DEFAULT_PASSWORD);
                    StringBuilder b = new StringBuilder();
                    form.forEach((k, v) -> b.append(b.length() > 0 ? "&" : "").append(enc(k)).append('=').append(enc(v)));
                    url = URI.create(url).resolve(action.group(1)).toString();
                    body = b.toString();
                    continue;
                }
                throw new AssertionError("the stand-in answered " + status + " at " + url + ": " + page);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("too many redirects, last " + url);
    }

    /**
     * Runs the main looper until done holds, moving its clock on with the real one (so delayed tasks such as the
     * SDK's timeouts come due); the app's background work runs on its own threads meanwhile.
     */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static WebView findWebView(Activity activity) {
        return activity.findViewById(IdRes.webView);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            s.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
