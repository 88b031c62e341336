/*
 * Provides static helpers for the custom log SDK: reading app and device facts through the context
 * held by the CustomLogPrivate singleton, checking parameter keys, values and strings, writing
 * logcat messages, and finding same-signed packages that offer the data share service. Key and
 * value checks report each rejection through logErrorWithType, with stage PRMCONTEXT, and return
 * false instead of throwing. Most device helpers read CustomLogPrivate.getInstance().context
 * without a null check, so that context must be set before they are called; getNetworkType is the
 * one that tests it. Debug and warning output depends on the singleton's console-log flag at the
 * moment of each call.
 */
package jp.co.weltalin.android.customlog;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import jp.co.weltalin.customlogpv.YJPvLibrary;

/**
 * 汎用的に利用するメソッドを記述したユーティリティークラスです。
 */
final class CustomLogUtil {
	/**
	 * ULTで予約されているパラメータキーです。
	 */
	protected final static String reservedParamKeys[] = new String[]{"ltarget", "_cl_index", "viewtime", "scrnpos", "aid", "appv", "dpr"};

	/**
	 * Reads the versionName of this app's own package. It returns "" when the package manager or
	 * package info is null, and also on NameNotFoundException, which is logged both as a debug
	 * line and as a full stack trace.
	 */
	static String getAppVersion(){
		String versionName = "";
		try {
			// PackageManagerのインスタンスを取得
			PackageManager pm = CustomLogPrivate.getInstance().context.getPackageManager();
			if(pm == null){
				return "";
			}
			// getPackageNameにてアプリパッケージ名を取得
			String packageName = CustomLogPrivate.getInstance().context.getPackageName();
			// 共通ビルドバージョンを取得
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			if(pi == null){
				return "";
			}
			versionName = pi.versionName;
		} catch(PackageManager.NameNotFoundException e) {
			CustomLogUtil.logDebug("パッケージビルドバージョン取得に失敗しました");
			CustomLogUtil.logException("CustomLogULTUtil.getAppVersion", e);
		}
		return versionName;
	}

	/**
	 * Unlike most helpers here, this takes its context as a parameter and does no null checks, so
	 * a missing package manager or label throws.
	 */
	static String getAppName(Context context){
		PackageManager pm =  context.getPackageManager();
		ApplicationInfo ai = context.getApplicationInfo();
		return pm.getApplicationLabel(ai).toString();
	}

	static String toOnOff(boolean state){
		return state ? "on" : "off";
	}

	/**
	 * 入力文字に制御文字が含まれるかどうかを判定する。
	 * @param str 入力文字
	 * @return true 制御文字あり
	 * @return false 制御文字なし
	 */
	static boolean containsControlChar(String str){
		// Character.isISOControl is true for U+0000 to U+001F and U+007F to U+009F, so tab and
		// newline count as control characters. An empty string returns false, and a null str
		// throws NullPointerException.
		for(char c: str.toCharArray()){
			if(Character.isISOControl(c)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Each failed step returns "NA". The permission check comes before reading the active network,
	 * because ConnectivityManager needs ACCESS_NETWORK_STATE to report network state.
	 */
	static String getNetworkType(){
		// コンテキストを取得
		Context mContext = CustomLogPrivate.getInstance().context;
		if(mContext == null){
			return "NA";
		}
		// PackageManagerのインスタンスを取得
		PackageManager pm = CustomLogPrivate.getInstance().context.getPackageManager();
		if(pm == null){
			return "NA";
		}

		int checkNum = pm.checkPermission( android.Manifest.permission.ACCESS_NETWORK_STATE, 
				CustomLogPrivate.getInstance().context.getPackageName() );
		// 許可されてない場合
		if( PackageManager.PERMISSION_DENIED == checkNum ){
			CustomLogUtil.logError("ACCESS_NETWORK_STATE が許可されていません");
			return "NA";
		}

		// コネクティビティマネージャー取得
		ConnectivityManager cm = (ConnectivityManager) CustomLogPrivate.getInstance().context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null){
			return "NA";
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// An empty type name is also mapped to "NA", so the result is never an empty string.
		if(info == null || !info.isConnected() || info.getTypeName().equals("")){
			// ネットワーク接続なし
			return "NA";
		} else {
			return info.getTypeName();
		}
	}

	/**
	 * Formats the integer versionCode as decimal text, so 42 becomes "42". The result stays ""
	 * when the package is not found.
	 */
	static String getAppVersionCode(Context context){
		// getPackageNameにてアプリパッケージ名を取得
		String packageName = context.getPackageName();
		// PackageManagerのインスタンスを取得
		PackageManager pm = context.getPackageManager();
		String versionCode = "";
		try {
			// 共通ビルドバージョンを取得
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			versionCode = Integer.toString(pi.versionCode);
		} catch(PackageManager.NameNotFoundException e) {
			CustomLogUtil.logException("CustomLogULTUtil.getAppVersionCode", e);
		}
		return versionCode;
	}

	/**
	 * The seven fixed underscore keys are accepted before any other rule, so they skip the
	 * 8-character limit: "_cl_position" has 12 characters and still passes. Every other key is
	 * tested in order for a leading underscore, then length, then control characters, and only the
	 * first failure is logged.
	 */
	public static boolean isValidParamKey(String key){
		boolean isValidCommon = false;		
		if(key != null && !key.equals("")){
			if(key.equals("_cl_index") || 
					key.equals("_cl_link") || 
					key.equals("_cl_position") || 
					key.equals("_cl_psid") || 
					key.equals("_ts") || 
					key.equals("_ms") || 
					key.equals("_cl_module")){
				isValidCommon = true;
			}else{
				// "_err_mtd" and "_err_st" escape the underscore rule but still meet the length
				// check, which they pass at 8 and 7 characters.
				if(key.startsWith("_") && !key.equals("_err_mtd") && !key.equals("_err_st")){
					CustomLogUtil.logErrorWithType(CustomLogUtil.CustomLogErrorType.USAGE, CustomLogUtil.CustomLogStage.PRMCONTEXT, "ULTキーとしてアンダーバー「_」で始まる文字列（" + key +"）は設定できません。");
				}else if(key.length() > 8){
					CustomLogUtil.logErrorWithType(CustomLogUtil.CustomLogErrorType.USAGE, CustomLogUtil.CustomLogStage.PRMCONTEXT, "ULTキーとして8文字より大きい文字列（" + key + "）は設定できません。");
				}else if(containsControlChar(key)){
					CustomLogUtil.logErrorWithType(CustomLogUtil.CustomLogErrorType.USAGE, CustomLogUtil.CustomLogStage.PRMCONTEXT, "ULTキーとして制御文字（" + key + "）は設定できません。");
				}else{
					isValidCommon = true;
				}
			}			
		}else{
			CustomLogUtil.logErrorWithType(CustomLogUtil.CustomLogErrorType.USAGE, CustomLogUtil.CustomLogStage.PRMCONTEXT, "ULTキーとしてnullまたは空文字は設定できません。");
		}
		return isValidCommon;
	}

	/**
	 * The display density scale as float text, for example "2.0" or "2.625".
	 */
	static String getDensity(){
		return Float.toString(CustomLogPrivate.getInstance().context.getResources().getDisplayMetrics().density);
	}

	/**
	 * label starts as the null-or-empty message and is replaced only by the "A_" branch or the
	 * reserved branch, so exactly one message is logged for each rejection. There is no
	 * underscore, length or control-character rule here, so "_ts" passes while "ltarget" and "A_x"
	 * fail.
	 */
	static boolean isValidPageParamKey(String key){
		boolean isValidPage = false;		
		String label = "ULTのページパラメータキーとしてnullまたは空文字は設定できません。";
		if(key != null && !key.equals("")){
			if(!key.startsWith("A_")){
				isValidPage = true;
				// Stops at the first reserved key that matches; the list holds seven entries.
				for(String param:reservedParamKeys){
					if(key.equals(param)){
						label = "ULTのページパラメータキーとして " + key + " は予約語に含まれるため、設定できません。";
						isValidPage = false;
						break;
					}
				}
			}else{
				label = "ULTのページパラメータキーとして「A_」で始まる文字列（" + key +"）は予約語に含まれるため、設定できません。";
			}
		}
		if(!isValidPage){
			CustomLogUtil.logErrorWithType(CustomLogUtil.CustomLogErrorType.USAGE, CustomLogUtil.CustomLogStage.PRMCONTEXT, label);
		}
		return isValidPage;
	}

	/**
	 * Keys of link and module params follow the page parameter rules; _cl_position passes.
	 */
	static boolean isValidLinkParamKey(String key){
		// Because && short-circuits, a key that fails the first check is never passed to the
		// second, so at most one error is logged. "_cl_index" passes isValidParamKey but is in
		// reservedParamKeys, so it is rejected here.
		return isValidParamKey(key) && isValidPageParamKey(key);
	}

	/**
	 * Keys of event params may not be reserved names, as for page parameters.
	 */
	static boolean isValidEventKey(String key){
		// Only the reserved-name and "A_" rules apply here, so there is no length or
		// control-character limit on event keys.
		return isValidPageParamKey(key);
	}

	/**
	 * Looks up a fixed package name and returns its versionName. An uninstalled package gives ""
	 * with only a debug line; any other exception also logs a stack trace.
	 */
	static String getGooglePlayVersion(){
		String GP_PACKAGE = "com.android.vending";
		String googleplayVer = "";
		try {
			PackageManager pm = CustomLogPrivate.getInstance().context.getPackageManager();
			if(pm == null){
				return "";
			}

			ApplicationInfo ai = pm.getApplicationInfo(GP_PACKAGE, 0);
			if(ai != null && ai.packageName.equals(GP_PACKAGE)){ // 念のため
				PackageInfo pi = pm.getPackageInfo(GP_PACKAGE, 0);
				if(pi != null){
					googleplayVer = pi.versionName;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			CustomLogUtil.logDebug("GooglePlayのバージョン取得失敗");
		} catch (Exception e) {
			CustomLogUtil.logDebug("GooglePlayのバージョン取得失敗");
			CustomLogUtil.logException("CustomLogULTUtil.getGooglePlayVersion", e);
		}
		return googleplayVer;
	}
	/**
	 * Compared with isValidParamKey, only "_cl_index", "_cl_position", "_err_mtd" and "_err_st"
	 * escape the underscore rule. For example, "_ts" is rejected here but accepted there. The
	 * first two are also exempt from the length limit, at 9 and 12 characters.
	 */
	public static boolean isValidKey(String key){
		boolean isValidCommon = false;
		if(key != null && !key.equals("")){
			if(key.startsWith("_") && !key.equals("_cl_index") && !key.equals("_cl_position") && !key.equals("_err_mtd") && !key.equals("_err_st")){
				CustomLogUtil.logErrorWithType(CustomLogUtil.CustomLogErrorType.USAGE, CustomLogUtil.CustomLogStage.PRMCONTEXT, "ULTキーとしてアンダーバー「_」で始まる文字列（" + key +"）は設定できません。");
			}else if(key.length() > 8 && !(key.equals("_cl_index") || key.equals("_cl_position"))){
				CustomLogUtil.logErrorWithType(CustomLogUtil.CustomLogErrorType.USAGE, CustomLogUtil.CustomLogStage.PRMCONTEXT, "ULTキーとして8文字より大きい文字列（" + key + "）は設定できません。");
			}else if(containsControlChar(key)){
				CustomLogUtil.logErrorWithType(CustomLogUtil.CustomLogErrorType.USAGE, CustomLogUtil.CustomLogStage.PRMCONTEXT, "ULTキーとして制御文字（" + key + "）は設定できません。");
			}else{
				isValidCommon = true;
			}
		}else{
			CustomLogUtil.logErrorWithType(CustomLogUtil.CustomLogErrorType.USAGE, CustomLogUtil.CustomLogStage.PRMCONTEXT, "ULTキーとしてnullまたは空文字は設定できません。");
		}
		return isValidCommon;
	}

	/**
	 * The SIM operator code is the 3-digit MCC followed by a 2- or 3-digit MNC. A code such as
	 * "310260" gives "310", and codes shorter than 5 characters give "".
	 */
	static String getMcc() {
		//MCCの取得
		TelephonyManager tm = (TelephonyManager) CustomLogPrivate.getInstance().context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm == null){
			return "";
		}
		String simOperator = tm.getSimOperator();
		String ret = "";
		if(simOperator != null && !simOperator.equals("") && simOperator.length() >= 5){
			//MCCの取得・変換
			ret = simOperator.substring(0, 3);
		}
		return ret;
	}

	
	/**
	 * The 300 limit counts UTF-16 chars. The whole rejected value is written into the log message,
	 * however long it is.
	 */
	public static boolean isValidVariable(String value){
		boolean isValidCommon = false;		
		if(value != null && !value.equals("")){
			if(value.length() > 300){
				CustomLogUtil.logErrorWithType(CustomLogUtil.CustomLogErrorType.USAGE, CustomLogUtil.CustomLogStage.PRMCONTEXT, "ULTバリューとして300文字より大きい文字列（" + value + "）は設定できません。");
			}else if(containsControlChar(value)){
				CustomLogUtil.logErrorWithType(CustomLogUtil.CustomLogErrorType.USAGE, CustomLogUtil.CustomLogStage.PRMCONTEXT, "ULTバリューとして制御文字（" + value + "）は設定できません。");
			}else{
				isValidCommon = true;
			}
		}else{
			CustomLogUtil.logErrorWithType(CustomLogUtil.CustomLogErrorType.USAGE, CustomLogUtil.CustomLogStage.PRMCONTEXT, "ULTバリューとしてnullまたは空文字は設定できません。");
		}
		return isValidCommon;
	}
	/**
	 * Takes everything after the 3-digit MCC, so "310260" gives "260" and "31026" gives "26".
	 */
	static String getMnc() {
		//MNCの取得
		TelephonyManager tm = (TelephonyManager) CustomLogPrivate.getInstance().context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm == null){
			return "";
		}
		String simOperator = tm.getSimOperator();
		String ret = "";
		if(simOperator != null && !simOperator.equals("") && simOperator.length() >= 5){
			//MNCの取得・変換
			ret = simOperator.substring(3);
		}
		return ret;
	}

	/**
	 * 	電話媒体のタイプを取得します。
	 * @return　CDMA, GSM, SIP, UNKNOWN
	 */
	static String getPhoneTypeName() {
		// PHONE_TYPE_NONE and any other code fall through to "UNKNOWN". "" comes only from a
		// missing telephony service.
		TelephonyManager tManager = (TelephonyManager) CustomLogPrivate.getInstance().context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tManager == null){
			return "";
		}
		// 移動体通信媒体のタイプを取得
		int phoneType = tManager.getPhoneType();

		switch (phoneType) {
		case TelephonyManager.PHONE_TYPE_CDMA:
			return "CDMA";
		case TelephonyManager.PHONE_TYPE_GSM:
			return "GSM";
		case TelephonyManager.PHONE_TYPE_SIP:
			return "SIP";
		default:
			return "UNKNOWN";
		}
	}
	
	/**
	 * Formats pixel width and height from the default display. When getDeviceOrientation() is "0"
	 * the width comes first; otherwise the two are swapped, so metrics of 1080 by 1920 give
	 * "1080x1920" under "0" and "1920x1080" otherwise.
	 */
	static String getScreenSize(){
		// Viewを操作するクラス（WindoｗManager）の取得
		WindowManager wm = (WindowManager) CustomLogPrivate.getInstance().context.getSystemService(Context.WINDOW_SERVICE);
		if(wm == null){
			return "";
		}
		Display disp = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		
		StringBuilder screenSize = new StringBuilder();
		if(CustomLogPrivate.getInstance().getDeviceOrientation().equals("0")){
			screenSize.append(Integer.toString(metrics.widthPixels));
			screenSize.append('x');
			screenSize.append(Integer.toString(metrics.heightPixels));
		}else{
			screenSize.append(Integer.toString(metrics.heightPixels));
			screenSize.append('x');
			screenSize.append(Integer.toString(metrics.widthPixels));
		}
		
		return screenSize.toString();
	}
	

    // Logging, string checks and device helpers shared by the custom log SDK. Errors always go to
    // Log.e under CustomLogger.SDK_NAME; debug and warning lines only when console logging is on.

    /** The kind of an error written by logErrorWithType. */
    enum CustomLogErrorType {
        USAGE
    }

    /** Where an error written by logErrorWithType was found. */
    enum CustomLogStage {
        CONFIG, MSTPARAM, ORDER, PRMCONTEXT
    }

    private CustomLogUtil() {
    }

    /**
     * Reads the flag on every call, so a change to console logging takes effect at the next
     * message.
     */
    private static boolean isConsoleLog() {
        return CustomLogPrivate.getInstance().isConsoleLog();
    }

    static void logDebug(String message) {
        if (isConsoleLog()) {
            // String.valueOf turns a null message into the text "null" before it reaches Log.
            Log.d(CustomLogger.SDK_NAME, String.valueOf(message));
        }
    }

    static void logWarning(String message) {
        if (isConsoleLog()) {
            Log.w(CustomLogger.SDK_NAME, String.valueOf(message));
        }
    }

    static void logError(String message) {
        Log.e(CustomLogger.SDK_NAME, String.valueOf(message));
    }

    /**
     * Same form as CustomLogger's usage messages: "USAGE ORDER message".
     */
    static void logErrorWithType(CustomLogErrorType type, CustomLogStage stage, String message) {
        // Enum constants print their names, giving text such as "USAGE PRMCONTEXT" followed by the
        // message.
        logError(type + " " + stage + " " + message);
    }

    static void logException(String where, Throwable e) {
        // Writes the prefix and the whole multi-line stack trace as a single Log.e entry.
        logError(where + ": " + getStackTraceString(e));
    }

    static String getStackTraceString(Throwable e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        // The flush is needed so that any buffered output reaches the StringWriter before it is
        // read.
        printWriter.flush();
        return writer.toString();
    }

    static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * False only for the NUL char, which stands for "no interval".
     */
    static boolean isNotEmptyLong(char c) {
        return c != '\0';
    }

    /**
     * Accepts an optional leading minus followed by digits. "-12" passes, while "+12", "1.0" and
     * "" fail. There is no range check, so the value may not fit in an int or a long.
     */
    static boolean isIntegerString(String s) {
        return s != null && s.matches("-?[0-9]+");
    }

    /**
     * True for a non-empty string of only '0' and '1'.
     */
    static boolean isBinaryString(String s) {
        return s != null && s.matches("[01]+");
    }

    /**
     * True when s has the length of format and parses under it strictly, e.g. "202401" for
     * "yyyyMM".
     */
    static boolean isValidDateFormat(String s, String format) {
        // DateFormat.parse(String) need not consume the whole text, so the equal-length test stops
        // trailing characters from passing. Non-lenient parsing rejects out-of-range fields, so
        // "202413" fails for "yyyyMM".
        if (s == null || s.length() != format.length()) {
            return false;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        dateFormat.setLenient(false);
        try {
            dateFormat.parse(s);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Each item is appended through its string form, so null becomes "null", and an empty
     * collection gives "". Since the separator depends on the builder already holding text, a
     * first item that renders empty gets no separator after it: "", "a" joined gives "a".
     */
    static String joinWithSeparator(Collection<?> items, char separator) {
        StringBuilder builder = new StringBuilder();
        for (Object item : items) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    static String generateRandomId() {
        // A random type-4 UUID in its 36-character hyphenated form.
        return UUID.randomUUID().toString();
    }

    /**
     * The offset of the default time zone from UTC now, in hours: "9", or "5.5" for a half hour.
     */
    static String getTimeZoneOffsetHours() {
        // The offset includes daylight saving at the current instant. For example, +9:00 gives 540
        // minutes and "9", -3:30 gives -210 and "-3.5" because -210 % 60 is -30, and +5:45 gives
        // 345 and "5.75".
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        if (minutes % 60 == 0) {
            return String.valueOf(minutes / 60);
        }
        return String.valueOf(minutes / 60.0);
    }

    /**
     * The system http.agent, followed by the configured custom user agent when one is set.
     */
    static String getUserAgent() {
        // The http.agent property may be null. A custom agent alone is returned when ua is empty,
        // and with neither set the result is ua itself, possibly null.
        String ua = System.getProperty("http.agent");
        String custom = CustomLogPrivate.getInstance().getCustomUserAgent();
        if (isNotEmpty(custom)) {
            return isNotEmpty(ua) ? ua + " " + custom : custom;
        }
        return ua;
    }

    /**
     * The token set through CustomLogger.setAccessToken, or null.
     */
    static String getAccessToken2() {
        return LogSender.getInstance().getAuthToken();
    }

    /**
     * True only for a non-null, non-empty token.
     */
    static boolean hasAccessToken() {
        return isNotEmpty(getAccessToken2());
    }

    /**
     * The B cookie, from this process or else shared between apps, under key "B"; empty when
     * there is none.
     */
    static Map<String, String> buildSharedBCookieParams() {
        // The preferences are read only when the in-memory cookie is null; an in-memory empty
        // string skips that fallback and leaves the map empty.
        Map<String, String> params = new LinkedHashMap<String, String>();
        YJPvLibrary library = YJPvLibrary.getInstance();
        String bcookie = library.getBCookie();
        if (bcookie == null) {
            bcookie = library.getSharedBCookieFromPreferences(CustomLogPrivate.getInstance().context);
        }
        if (isNotEmpty(bcookie)) {
            params.put("B", bcookie);
        }
        return params;
    }

    /**
     * Takes the B cookie shared between apps into memory when this process has none yet.
     */
    static void ensureSharedBCookie(Context context) {
        YJPvLibrary library = YJPvLibrary.getInstance();
        // The sync starts only while no cookie is held in memory, so an empty one does not trigger
        // it.
        if (library.getBCookie() == null) {
            library.startBcookieSync(context);
        }
    }

    /**
     * When the app was first installed, in seconds since the epoch; 0 when unknown.
     */
    static long getStoredInstallTime(Context context) {
        try {
            // Integer division drops the milliseconds, so 123456789 ms becomes 123456 s. Catching
            // Exception also covers a null context or package manager.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        } catch (Exception e) {
            logException("CustomLogUtil.getStoredInstallTime", e);
            return 0L;
        }
    }

    static boolean haveSameSignature(Context context, String packageName1, String packageName2) {
        // Any result other than SIGNATURE_MATCH, such as a mismatch or an unknown package, gives
        // false.
        return context.getPackageManager().checkSignatures(packageName1, packageName2) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Packages that offer CustomLogDataShareService and are signed like this app.
     */
    static List<String> getSameSignaturePackages(Context context) {
        List<String> packageNames = new ArrayList<String>();
        PackageManager pm = context.getPackageManager();
        // The intent action is the service's fully qualified class name. This app itself appears
        // in the result when it declares the service, since its signature matches its own.
        List<ResolveInfo> services = pm.queryIntentServices(new Intent(CustomLogDataShareService.class.getName()), 0);
        if (services == null) {
            return packageNames;
        }
        for (ResolveInfo info : services) {
            String pkg = info.serviceInfo.packageName;
            // contains() drops a package that offers several matching services, keeping the
            // query's order of first appearance.
            if (!packageNames.contains(pkg) && haveSameSignature(context, pkg, context.getPackageName())) {
                packageNames.add(pkg);
            }
        }
        return packageNames;
    }
}
