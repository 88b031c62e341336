/*
 * Static facade over one shared CustomLogAnalyticsImpl that counts automatic visits, opens and
 * closes sessions, and attaches flow and custom parameters. Every public method catches any
 * Exception and hands it to CustomLogUtil.logException with a label naming the method, so no
 * Exception reaches the app. Methods that take a type replace an empty one with "app", and the
 * short overloads fill in "app" with an empty subtype. The type and subtype pair is meant to match
 * across the count, session, flow and data calls, so both push helpers use type "app" with subtype
 * "push".
 */
package jp.co.weltalin.android.customlog;

import android.content.Context;

/**
 * カスタムログライブラリを実装するクラスです。<br/>
 */
public class CustomLogAnalytics {

    /**
     * リクエストの種類（頻度）：TYPE_APP<br/>
     * app : アプリの自動訪問頻度。
     */
    public static final String SENDER_TYPE_APP = "app";
    /**
     * リクエストの種類（頻度）：TYPE_WEAR<br/>
     * wear : ウェアラブル端末の自動訪問頻度。
     */
    public static final String SENDER_TYPE_WEAR = "wear";
    /**
     * リクエストの種類（頻度）：TYPE_WIDGET<br/>
     * widget : ウィジェットの自動訪問頻度。
     */
    public static final String SENDER_TYPE_WIDGET = "widget";
    /**
     * リクエストの種類（頻度）：TYPE_PUSH<br/>
     * push : プッシュ通知の自動訪問頻度。
     */
    public static final String SENDER_TYPE_PUSH = "push";

    /**
     * リクエストの種類（頻度）：TYPE_BGTASK<br/>
     * bgtask : バックグラウンドタスクの自動訪問頻度。
     */
    public static final String SENDER_TYPE_BGTASK = "bgtask";

    /**
     * ユーザーの流入元タイプ: アプリが起動していて操作された場合<br/>
     * app : アプリ起動中 他の連携アプリからの遷移はこちらへ
     */
    public static final String FROM_TYPE_APP = "app";
    /**
     * ユーザーの流入元タイプ: ウェアラブル端末側で起動した場合<br/>
     * wear : ウェアラブル起動
     */
    public static final String FROM_TYPE_WEAR = "wear";
    /**
     * ユーザーの流入元タイプ: プッシュ通知からの流入<br/>
     */
    public static final String FROM_TYPE_PUSH = "push";
    /**
     * ユーザーの流入元タイプ: アイコンランチャーからの流入<br/>
     */
    public static final String FROM_TYPE_ICON = "icon";
    /**
     * ユーザーの流入元タイプ: ウィジェットからの流入<br/>
     */
    public static final String FROM_TYPE_WIDGET = "widget";

    /**
     * ユーザーの流入元タイプ: 詳細ベースのアプリインデキシングの場合<br/>
     */
    public static final String FROM_TYPE_WEB = "web";

    /**
     * ユーザーの流入元タイプ: スキームベースのアプリインデキシングする場合<br/>
     */
    public static final String FROM_TYPE_APP_INDEXING = "appindexing";

    /**
     * ユーザーの流入元タイプ: その他<br/>
     */
    public static final String FROM_TYPE_OTHER = "other";

    /**
     * Created once when the class is initialized and used by every method, so all calls go to the
     * same instance.
     */
    static CustomLogAnalyticsImpl analyticsImple = new CustomLogAnalyticsImpl();

    /**
     * 「自動訪問アプリ数」の計測に加算します。<br/>
     * アプリ起動時に呼び出してください。
     */
    public static void countUser()
    {
        // Passes the "app" type with an empty subtype, which the type check in the overload leaves
        // unchanged.
        countUser(SENDER_TYPE_APP,"");
    }
    /**
     * 「自動訪問アプリ数」の計測に加算します。<br/>
     * @param type "wear" など。空の場合は "app" になります。
     * @param subtype "ウェアラブルのID"
     */
    public static void countUser(String type, String subtype)
    {
        try {
            // Whenever isNotEmpty returns false, the type becomes "app". The subtype is passed on
            // unchecked, even when it is null.
            if(!CustomLogUtil.isNotEmpty(type)){
                type = SENDER_TYPE_APP;
            }

            analyticsImple.sendTypedCount(type, subtype);
        } catch(Exception e) {
            CustomLogUtil.logException("CustomLogAnalytics.countUser(String type, String subtype)", e);
        }
    }

    /**
     * ウィジェット使用時に呼び出すことで、「自動訪問アプリ数」の計測に加算します。<br/>
     * @param subtype ウィジェットのID
     * @param widgetId 　Android側のウィジェットのID
     */
    public static void countWidgetUser(String subtype, int widgetId)
    {
        try {
            // Unlike countUser, this takes no type; the subtype and widget id go straight to
            // sendWidgetCount.
            analyticsImple.sendWidgetCount(subtype, widgetId);
        } catch(Exception e) {
            CustomLogUtil.logException("CustomLogAnalytics.countWidgetUser(String subtype, int widgetId)", e);
        }
    }
    /**
     * ウィジェット使用時に呼び出すことで、「自動訪問アプリ数」の計測に加算します。<br/>
     * @param subtype ウィジェットのID
     * @param widgetIds 　ウィジェットを利用してくれたユーザのウィジェットID配列
     */
    public static void countWidgetUser(String subtype, int[] widgetIds)
    {
        try {
            // The array form reports all given widget ids in a single call to sendWidgetCounts; a
            // null or empty array is passed on unchecked.
            analyticsImple.sendWidgetCounts(subtype, widgetIds);
        } catch(Exception e) {
            CustomLogUtil.logException("CustomLogAnalytics.countWidgetUser(String subtype, int[] widgetIds)", e);
        }
    }

    /**
     * セッション開始処理です。<br/>
     * @param context コンテキスト。ApplicationContextが望ましい。
     */
    public static void sessionActive(Context context)
    {
        // Uses the same "app" type and empty subtype as countUser(), so the forms without
        // arguments pair up.
        sessionActive(context, SENDER_TYPE_APP,"");
    }
    /**
     * セッション開始処理です。<br/>
     * @param context コンテキスト。ApplicationContextが望ましい。
     * @param type type 「自動訪問アプリ数」を計測する時に使用したtypeと同じ値を指定してください。<br/>
     * @param subtype subtype 「自動訪問アプリ数」を計測する時に使用したsubtypeと同じ値を指定してください。<br/>
     *
     */
    public static void sessionActive(Context context,String type, String subtype)
    {
        try {
            if(!CustomLogUtil.isNotEmpty(type)){
                type = SENDER_TYPE_APP;
            }

            analyticsImple.startSession(type, subtype);
        } catch(Exception e) {
            CustomLogUtil.logException("CustomLogAnalytics.sessionActive(String type, String subtype)", e);
        }
    }

    /**
     * 送信するリクエストにパラメータとして流入元を設定します。<br/>
     * @param from 流入元を設定します。<br/>
     */
    public static void sessionFlowFrom(String from)
    {
        // Delegates with type "app" and an empty subtype. The from value is passed as given,
        // including values outside the FROM_TYPE constants.
        sessionFlowFrom(from, SENDER_TYPE_APP,"");
    }

    /**
     * 送信するリクエストにパラメータとしてアプリインデキシングを設定します。<br/>
     */
    public static void sessionFlowFromAppIndexing()
    {
        try {
            // Sets only the from value, fixed to "appindexing", with type "app" and an empty
            // subtype.
            analyticsImple.setFrom(SENDER_TYPE_APP,"",FROM_TYPE_APP_INDEXING);
        } catch(Exception e) {
            CustomLogUtil.logException("CustomLogAnalytics.sessionFlowFromAppIndexing()", e);
        }
    }

    /**
     * 送信するリクエストのパラメータにスキームベースのアプリインデキシングを設定します。<br/>
     * 流入元には FROM_TYPE_APP_INDEXING がセットされます。<br/>
     * @param scheme　アプリ遷移時に使われるスキーム<br/>
     */
    public static void sessionFlowFromAppIndexing(String scheme)
    {
        try {
            // The scheme is set before from, both with type "app" and an empty subtype. If
            // setScheme throws, from is not set.
            analyticsImple.setScheme(SENDER_TYPE_APP,"",scheme);
            analyticsImple.setFrom(SENDER_TYPE_APP,"",FROM_TYPE_APP_INDEXING);
        } catch(Exception e) {
            CustomLogUtil.logException("CustomLogAnalytics.sessionFlowFromAppIndexing(String scheme)", e);
        }
    }

    /**
     * 送信するリクエストのパラメータ to に遷移先連携アプリのIDを設定します。
     * @param to 遷移先連携アプリのIDです。
     * 
     */
    public static void sessionFlowTo(String to)
    {
        sessionFlowTo(to, SENDER_TYPE_APP,"");
    }
    /**
     * セッション終了処理です。
     * @param context コンテキスト。ApplicationContextが望ましい。
     */
    public static void sessionInactive(Context context)
    {
        // Ends the session with the same "app" type and empty subtype that sessionActive(context)
        // uses.
        sessionInactive(context, SENDER_TYPE_APP,"");
    }

    /**
     * プッシュ通知用のセッション終了処理です。<br/>
     * @param context コンテキスト。ApplicationContextが望ましい。
     */
    public static void sessionInactivePush(Context context)
    {
        // Push sessions keep type "app" and put "push" in the subtype, matching sessionActivePush,
        // so the start and the end use the same pair.
        sessionInactive(context, SENDER_TYPE_APP, SENDER_TYPE_PUSH);
    }

    /**
     * セッション終了処理です。
     * @param context コンテキスト。ApplicationContextが望ましい。
     * @param type 「自動訪問アプリ数」を計測する時に使用したtypeと同じ値を指定してください。<br/>
     * @param subtype 「自動訪問アプリ数」を計測する時に使用したsubtypeと同じ値を指定してください。<br/>
     * 
     */
    public static void sessionInactive(Context context,String type, String subtype)
    {
        try {
            if(!CustomLogUtil.isNotEmpty(type)){
                type = SENDER_TYPE_APP;
            }

            // For an empty type, endSession receives "app", the same value sessionActive would
            // have used.
            analyticsImple.endSession(type, subtype);
        } catch(Exception e) {
            CustomLogUtil.logException("CustomLogAnalytics.sessionInactive(String type, String subtype)", e);
        }
    }

    /**
     * 送信するリクエストに流入元を設定します。<br/>
     * icon : アイコンランチャーから起動した。<br/>
     * push : プッシュ通知から起動した。<br/>
     * widget : ウィジェットから起動した。<br/>
     * wear : ウェアラブル端末から起動した。<br/>
     * 上記以外の値：それ以外から起動した。 <br/>
     * @param from 流入元。<br/>
     * @param type 「自動訪問アプリ数」を計測する時に使用したtypeと同じ値を指定してください。<br/>
     * @param subtype 「自動訪問アプリ数」を計測する時に使用したsubtypeと同じ値を指定してください。<br/>
     *
     */
    public static void sessionFlowFrom(String from, String type, String subtype)
    {
        try {
            if(!CustomLogUtil.isNotEmpty(type)){
                type = SENDER_TYPE_APP;
            }

            // setFrom takes the type and subtype first and from last, the reverse of this method's
            // parameter order.
            analyticsImple.setFrom(type,subtype,from);
        } catch(Exception e) {
            CustomLogUtil.logException("CustomLogAnalytics.sessionFlowFrom(String from, String type, String subtype)", e);
        }
    }

    /**
     * カスタムパラメータを設定します。<br/>
     * @param key : ユーザー独自のパラメータのキー
     * @param value : ユーザー独自のパラメータの値
     */
    public static void setSessionData(String key, String value)
    {
        // Custom parameters default to type "app" and an empty subtype, like the session calls.
        setSessionData(key, value,SENDER_TYPE_APP,"");
    }
    /**
     * パラメータを削除します。<br/>
     * @param key : ユーザー独自のパラメータのキー
     */
    public static void unsetSessionData(String key)
    {
        // Passes the same type and subtype as setSessionData(key, value).
        unsetSessionData(key,SENDER_TYPE_APP,"");
    }

    /**
     * 送信するリクエストのパラメータ to に遷移先連携アプリのIDを設定します。<br/>
     * @param to 遷移先連携アプリのIDです。<br/>
     * @param type "wear"<br/>
     * @param subtype "ウェアラブルのID"<br/>
     * 
     */
    public static void sessionFlowTo(String to, String type, String subtype)
    {
        try {
            if(!CustomLogUtil.isNotEmpty(type)){
                type = SENDER_TYPE_APP;
            }

            // setTo takes the type and subtype first and the destination id last.
            analyticsImple.setTo(type,subtype,to);
        } catch(Exception e) {
            CustomLogUtil.logException("CustomLogAnalytics.sessionFlowTo(String from, String type, String subtype)", e);
        }
    }

    /**
     * カスタムパラメータを設定します。<br/>
     * @param key : ユーザー独自のパラメータのキー<br/>
     * @param value : ユーザー独自のパラメータの値<br/>
     * @param subtype : subtype 「自動訪問アプリ数」を計測する時に使用したsubtypeと同じ値を指定してください。<br/>
     */
    public static void setSessionData(String key, String value,String type, String subtype)
    {
        try {
            if(!CustomLogUtil.isNotEmpty(type)){
                type = SENDER_TYPE_APP;
            }

            // The key and value are passed through unchecked; only the type is normalized.
            analyticsImple.addCustomParam(type,subtype,key,value);
        } catch(Exception e) {
            CustomLogUtil.logException("CustomLogAnalytics.setSessionData(String key, String value, String type, String subtype)", e);
        }
    }

    /**
     * パラメータを削除します。
     * @param key : ユーザー独自のパラメータのキー
     * @param subtype : subtype 「自動訪問アプリ数」を計測する時に使用したsubtypeと同じ値を指定してください。
     * 
     */
    public static void unsetSessionData(String key,  String type, String subtype)
    {
        try {
            if(!CustomLogUtil.isNotEmpty(type)){
                type = SENDER_TYPE_APP;
            }

            // The key is passed as given, and removeCustomParam receives the normalized type.
            analyticsImple.removeCustomParam(type,subtype,key);
        } catch(Exception e) {
            CustomLogUtil.logException("CustomLogAnalytics.unsetSessionData(String key, String type, String subtype)", e);
        }
    }
    /**
     * プッシュ通知用のセッション開始処理です。<br/>
     * @param context コンテキスト。ApplicationContextが望ましい。
     *
     */

    public static void sessionActivePush(Context context)
    {
        // Passes "push" as the subtype, not the type, so the type stays "app" after normalization.
        sessionActive(context, SENDER_TYPE_APP, SENDER_TYPE_PUSH);
    }

}
