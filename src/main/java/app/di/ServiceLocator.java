/*
 * Builds a fixed graph of cookie-related objects once, in a static initializer, and exposes five
 * of them as public static finals. One instance of each cookie.client dependency is created and
 * passed to every consumer that takes it, so AcookieClient, AcookieWriter and CookieStore2 share
 * the same holders, prefs and providers. The two store objects receive only the context holder and
 * the first CookiePrefs instance. The fields are final and assigned only here, so the graph cannot
 * be swapped after the class loads.
 */
package app.di;

import app.cookie.AccessTokenStore;
import app.cookie.AcookieClient;
import app.cookie.AcookieWriter;
import app.cookie.AppStateStore;
import app.cookie.CookieStore2;

import cookie.client.ContextHolder;
import cookie.client.CookieClient;
import cookie.client.CookiePrefs;
import cookie.client.CookieRemover;
import cookie.client.DeviceIdProvider;
import cookie.client.ErrorCodeHolder;
import cookie.client.FlagHolderOne;
import cookie.client.FlagHolderThree;
import cookie.client.FlagHolderTwo;
import cookie.client.LoginObserver;
import cookie.client.LoginTokenProvider;
import cookie.client.QueueHolder;

public abstract class ServiceLocator {
    public static final AcookieClient contentResolver;
    public static final AcookieWriter mediaRepository;
    public static final CookieStore2 fileAccess;
    public static final AccessTokenStore agreementStore;
    public static final AppStateStore agreementService;

    static {
        ContextHolder contextHolder = new ContextHolder();
        CookieClient cloudStorageHolder = new CookieClient();
        // Two separate CookiePrefs instances are made; the three client objects take them as
        // distinct constructor arguments, while the stores get only this first one.
        CookiePrefs cookiePrefs = new CookiePrefs();
        CookiePrefs preferences = new CookiePrefs();
        CookieRemover cookieRemover = new CookieRemover();
        QueueHolder queueHolder = new QueueHolder();
        DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
        FlagHolderThree flagHolderThree = new FlagHolderThree();
        ErrorCodeHolder errorCodeHolder = new ErrorCodeHolder();
        LoginTokenProvider loginTokenProvider = new LoginTokenProvider();
        LoginObserver loginObserver = new LoginObserver();
        FlagHolderOne flagHolderOne = new FlagHolderOne();
        FlagHolderTwo flagHolderTwo = new FlagHolderTwo();
        // Only AcookieClient receives loginObserver; AcookieWriter and CookieStore2 take the same
        // argument list without it.
        contentResolver = new AcookieClient(contextHolder, cloudStorageHolder, cookiePrefs, preferences, cookieRemover,
            queueHolder, deviceIdProvider, flagHolderThree, errorCodeHolder, loginTokenProvider, loginObserver, flagHolderOne, flagHolderTwo);
        mediaRepository = new AcookieWriter(contextHolder, cloudStorageHolder, cookiePrefs, preferences, cookieRemover,
            queueHolder, deviceIdProvider, flagHolderThree, errorCodeHolder, loginTokenProvider, flagHolderOne, flagHolderTwo);
        fileAccess = new CookieStore2(contextHolder, cloudStorageHolder, cookiePrefs, preferences, cookieRemover,
            queueHolder, deviceIdProvider, flagHolderThree, errorCodeHolder, loginTokenProvider, flagHolderOne, flagHolderTwo);
        agreementStore = new AccessTokenStore(contextHolder, cookiePrefs);
        agreementService = new AppStateStore(contextHolder, cookiePrefs);
    }
}
