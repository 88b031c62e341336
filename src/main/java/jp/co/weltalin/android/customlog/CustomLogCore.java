/*
 * Builds view, click, start and custom events and hands them to the shared CustomLogger, tagging
 * each with the hierarchy id and a random asid. Views pass through logViewMap, which filters page
 * keys, normalizes nested module and link structures in validateLinkData and converts them in
 * sendView. Clicks and views share a per-module link registry, so the same module, link and
 * position get the same 1-based index in both. Link view time is kept as start and end markers in
 * a buffer that goes out as l_viewtime events. sendViewTimeEnd closes open links and flushes the
 * logger 500 ms later, and construction starts the logger if it isn't running.
 */
package jp.co.weltalin.android.customlog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

class CustomLogCore {

    @SuppressLint("unused")
    private CustomLogPublishListener publishListener = null;

    private Context context;

    private CustomLogger logger;
    /**
     * Shared CustomLogPrivate instance, whose isStarted and isLogReport flags decide whether
     * report messages are posted.
     */
    private CustomLogPrivate settings;
    /**
     * Map kept by applyConfig until logPageEnd sends it and sets it back to null.
     */
    private CustomLogMap pageData;

    /**
     * Parsed from a decimal string by setHierarchyId and left at 0 when that string is empty; sent
     * with every view, click and event.
     */
    private long hierarchyId;
    private String trackingId;
    /**
     * Random 24-character id from generateAsid, made in init and again in reset, and sent with
     * every view, click and event.
     */
    private String asid;
    /**
     * Link view-time markers waiting to go out together as one l_viewtime event; appendViewTime
     * keeps it within 300 characters unless a single marker alone is longer.
     */
    private String viewTimeBuffer = "";

    /** 送信待ちのスクリーンポジション */
    private HashMap<String, String> scrnPositions = new HashMap<String, String>();

    /** リンクのインデックス管理 */
    private HashMap<String, ArrayList<LinkKey>> linkIndexes = new HashMap<String, ArrayList<LinkKey>>();

    /** 生存時間測定中のリンク一覧 */
    private HashSet<LinkKey> clickedLinks = new HashSet<LinkKey>();

    /**
     * Calling package captured in init when the context is an Activity; logStart sends it as
     * _cl_referer only when no referer argument is given.
     */
    private String referer = "";

    /**
     * リンクのユニークキー
     */
    private class LinkKey {
        /**
         * Keys in clickedLinks carry all three fields, while keys in linkIndexes always have an
         * empty module because the list they sit in is already per module.
         */
        public String module;
        public String link;
        public String position;

        public LinkKey() {
            this.module = "";
            this.link = "";
            this.position = "";
        }

        public LinkKey(String module, String link, String position) {
            this();
            this.module = module;
            this.link = link;
            this.position = position;
        }

        /**
         * Compares the three fields by value, where a null field equals only another null field.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }

            if (null == object) {
                return false;
            }

            if (getClass() != object.getClass()) {
                return false;
            }

            LinkKey another = (LinkKey) object;

            // The first six branches reject a pair where a field is null on just one side; the
            // last three compare fields that are non-null on both sides.
            if (null == this.module && null != another.module) {
                return false;

            } else if (null == this.link && null != another.link) {
                return false;

            } else if (null == this.position && null != another.position) {
                return false;

            } else if (null == another.module && null != this.module) {
                return false;

            } else if (null == another.link && null != this.link) {
                return false;

            } else if (null == another.position && null != this.position) {
                return false;

            } else if (null != this.module && null != another.module && !this.module.equals(another.module)) {
                return false;

            } else if (null != this.link && null != another.link && !this.link.equals(another.link)) {
                return false;

            } else if (null != this.position && null != another.position && !this.position.equals(another.position)) {
                return false;
            }

            return true;
        }

        /**
         * Concatenates the fields, so ("ab", "c", "") and ("a", "bc", "") share a hash yet stay
         * unequal; equal keys always get equal hashes, which the HashSet lookups in clickedLinks
         * rely on.
         */
        @Override
        public int hashCode() {
            return (module + link + position).hashCode();
        }
    }

    /**
     * CustomLogListを検証して送信用のリンク情報を生成して返す
     * @param data リンク情報
     * @return 送信用のリンク情報
     */
    private CustomLogList validateLinkData(Object data) throws CloneNotSupportedException {
        // Returns null only when data is not a CustomLogList, including null; otherwise the result
        // holds one entry per accepted module and is empty when none is accepted.
        CustomLogList parsed = new CustomLogList();

        // 第二階層を処理
        if (!(data instanceof CustomLogList)) {
            CustomLogUtil.logError("CustomLoggerError: Please check linkData.");
            return null;
        }
        // Each element must be a map with a usable _cl_module and a non-empty links list; a bad
        // element is logged and skipped without failing the whole call.
        for (Object item1 : (CustomLogList)data) {
            if (!(item1 instanceof CustomLogMap)) {
                CustomLogUtil.logError("CustomLoggerError: Please check linkData's element.");
                continue;
            }

            // 第一階層を処理
            CustomLogMap map1 = (CustomLogMap)item1;
            Object rawModule = map1.get("_cl_module");

            if (null == rawModule) {
                CustomLogUtil.logError("CustomLoggerError: Please check module key's value.");
                continue;
            }

            // 文字列でない場合はオブジェクトタイプと想定
            String rawModuleString = "";
            final String NO_VALUE = "";

            // リンク名はリンクごとに初期化せず、直前の値を引き継ぐ
            String linkStr = "";

            if (rawModule instanceof String) {
                // 通常条件
                rawModuleString = (String)rawModule;

            } else if (rawModule instanceof CustomLogMap) {
                /*
                 * キー `_cl_module` がオブジェクトタイプの場合
                 *
                 * 1. `name` キーからモジュール名を取得する
                 * 2. `params` キーから連想配列を取得する
                 *     * _cl_module の params が連想配列でない場合は連想配列を空とする
                 * 3. `params` を書き戻す
                 *
                 * `_cl_module` がオブジェクトタイプの場合において `params` が無かった
                 * 場合は以下の同質のモジュールと考えるため許容する
                 *
                 * "_cl_module": {
                 *     "name": "main_navi",
                 * },
                 * "_cl_module": {
                 *     "name": "main_navi",
                 *     "params": {},
                 * },
                 * "_cl_module": "main_navi"
                 *
                 */

                CustomLogMap _cl_module = (CustomLogMap)rawModule;
                Object _cl_module_name = _cl_module.get("name");
                Object _cl_module_params = _cl_module.get("params");

                // module.name を取得
                if (_cl_module_name instanceof String) {
                    rawModuleString = (String)_cl_module_name;
                }

                // module.param を初期化
                CustomLogMap _cl_module_params_val = new CustomLogMap();
                if (_cl_module_params instanceof CustomLogMap) {
                    // コピーしてから送信できないキーを除外する
                    _cl_module_params_val = (CustomLogMap)((CustomLogMap)_cl_module_params).clone();

                    for (Iterator<String> i = _cl_module_params_val.keySet().iterator(); i.hasNext();) {
                        if (!CustomLogUtil.isValidLinkParamKey(i.next())) {
                            i.remove();
                        }
                    }
                }

                // リライト
                _cl_module.put("params", _cl_module_params_val);

            } else {
                // 上記のどちらとも言えない場合は NO_VALUE とみなす（基本、あり得ない）
                rawModuleString = NO_VALUE;

            }

            // An empty module string, a module map without a String name and any other module type
            // all arrive here as empty and skip the element.
            if (rawModuleString.equals(NO_VALUE)) {
                CustomLogUtil.logError("CustomLoggerError: Please check module key's format.");
                continue;
            }

            // モジュールチェック完了

            CustomLogList parsedLinks = new CustomLogList();

            Object listedData = map1.get("links");
            if (!(listedData instanceof CustomLogList)) {
                CustomLogUtil.logError("CustomLoggerError: Please input \"links\" key.");
                continue;
            }

            CustomLogList links = (CustomLogList)listedData;

            // Rejects only an empty list; bad elements inside it are handled one link at a time
            // below.
            if (0 >= links.size()) {
                CustomLogUtil.logError("CustomLoggerError: Please check links key's value.");
                continue;
            }

            // 位置はリンクごとに初期化せず、直前の値を引き継ぐ
            String position = "";

            for (Object slinks: links) {

                /*
                 * モジュール別リンク構造
                 * {
                 *    [module]: [ // リンクが一つだけの場合でもリンク一覧は配列とする
                 *       {"name":"[link name]", "params": [Value Object]}
                 *    ]
                 * }
                 */
                CustomLogMap _p_link = new CustomLogMap();
                CustomLogMap linkParams = new CustomLogMap();

                // A bare string becomes a new map {"name": link} with no params of its own.
                if (slinks instanceof String) {
                    // 文字列の場合は、デフォルトフォーマットで処理を進める
                    linkStr = (String)slinks;
                    _p_link.put("name", linkStr);

                } else if (slinks instanceof CustomLogMap) {
                    // 特殊指定されたリンク構造
                    _p_link = (CustomLogMap)slinks;

                    Object n = _p_link.get("name");
                    if (!(n instanceof String)) {
                        CustomLogUtil.logError("CustomLoggerError: Please input link name with \"name\" key.");
                        continue;
                    }
                    linkStr = (String)n;

                    // リンクからの p= を取得
                    Object rawLinkData = _p_link.get("params");
                    if (rawLinkData instanceof CustomLogMap) {
                        linkParams = (CustomLogMap)((CustomLogMap)rawLinkData).clone();

                        // 送信できないキーを除外する
                        for (Iterator<String> i = linkParams.keySet().iterator(); i.hasNext();) {
                            if (!CustomLogUtil.isValidLinkParamKey(i.next())) {
                                i.remove();
                            }
                        }

                        // The position found here persists for later links in the same module:
                        // with links [{"name": "a", "params": {"_cl_position": "1"}}, "b"], link b
                        // is also registered with position "1". A non-String position is turned
                        // into text with toString.
                        Object rawPosition = linkParams.get("_cl_position");
                        if (rawPosition instanceof String) {
                            position = (String)rawPosition;
                        } else if (null != rawPosition) {
                            position = rawPosition.toString();
                        }
                    }
                }

                // The index is per module and 1-based: registering home, news, then home again in
                // one module yields 1, 2, 1.
                int linkIndex = registerLink(rawModuleString, linkStr, position);
                // Added after the key filtering, so _cl_index always reaches sendView whatever
                // isValidLinkParamKey would say of it.
                linkParams.put("_cl_index", String.valueOf(linkIndex));

                // リライト
                _p_link.put("params", linkParams);

                parsedLinks.add(_p_link);
            }

            // Empty when every link lacked a String name; the module is then left out of the
            // result.
            if (parsedLinks.size() > 0) {
                CustomLogMap _res = new CustomLogMap();
                // Stores the original module object, either the String or the module map whose
                // params were rewritten above.
                _res.put("_cl_module", rawModule);
                _res.put("links", parsedLinks);
                parsed.add(_res);
            }
        }

        return parsed;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private Context getContext() {
        return this.context;
    }

    private void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    private void setHierarchyId(String hierarchyId) {
        // Non-numeric text throws NumberFormatException; neither init nor applyConfig catches it.
        this.hierarchyId = CustomLogger.isEmpty(hierarchyId) ? 0 : Long.parseLong(hierarchyId);
    }

    private long getHierarchyId() {
        return this.hierarchyId;
    }

    private void setViewTimeBuffer(String buffer) {
        this.viewTimeBuffer = buffer;
    }

    private String getViewTimeBuffer() {
        return this.viewTimeBuffer;
    }

    private void setAsid(String asid) {
        this.asid = asid;
    }

    public String getAsid() {
        return this.asid;
    }

    private void setPageData(CustomLogMap pageData) {
        this.pageData = pageData;
    }

    private CustomLogMap getPageData() {
        return this.pageData;
    }

    // 起動イベントを送信する
    public static void trackStart(Context context, String referer, HashMap<String, String> params) {
        // Each call builds a fresh core with no tracking id and the hierarchy id held by
        // CustomLogPrivate, so every start event gets its own asid.
        CustomLogCore core = new CustomLogCore(context, "", CustomLogPrivate.getInstance().getHierarchyId());
        core.logStart(referer, params);
    }

    /**
     * 生存時間情報をバッファに追加する、上限を超える場合は先に送信する
     */
    private synchronized void appendViewTime(String viewTime) {
        // Flushes first when the new marker would push past 300 characters: with 290 buffered and
        // a 20-character marker, the 290 go out as l_viewtime and the buffer restarts with the 20.
        String buffer = getViewTimeBuffer();
        if (buffer.length() + viewTime.length() > 300) {
            flushViewTime();
            // flushViewTime has already emptied the field, so the local copy must be reset too or
            // the flushed markers would be stored again.
            buffer = "";
        }

        setViewTimeBuffer(buffer + viewTime);
    }

    private void postLogEvent(String event, String message) {
        // Runs only when the logger is started and log reporting is on; posting to the main looper
        // runs the runnable on the main thread whatever thread calls this.
        if (this.settings.isStarted() && this.settings.isLogReport()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new LogToastRunnable(this.context, this.hierarchyId, event, message));
        }
    }

    private void sendView(String path, CustomLogMap pageData, CustomLogList linkData) {
        long hierarchyId = getHierarchyId();

        // validateLinkData returns null for link data that is not a list, which is treated here as
        // no links.
        CustomLogList links = (null == linkData) ? new CustomLogList() : linkData;

        CustomLogPageData pageParams = new CustomLogPageData();
        for (Map.Entry<String, Object> pair : pageData.entrySet()) {
            String key = pair.getKey();
            Object value = pair.getValue();
            // Page values are sent as text, with null becoming an empty string.
            pageParams.put(key, (null == value) ? "" : value.toString());
        }

        String asid = getAsid();

        LinkDataList linkDataList = new LinkDataList();

        for (Object rawData : links) {
            if (!(rawData instanceof CustomLogMap)) {
                // 想定しないのでスキップ
                continue;
            }

            CustomLogMap logData = (CustomLogMap)rawData;
            LinkModuleCreator creator = new LinkModuleCreator();

            Object moduleObject = logData.get("_cl_module");
            // A String module is sent by name; a module map with a String name is sent with its
            // params when they are a map, else by name only.
            if (moduleObject instanceof String) {
                // string type
                creator.setModule((String)moduleObject);
            } else{
                // other type

                if (!(moduleObject instanceof CustomLogMap)) {
                    // 通常あり得ないことだが体裁のために一応スキップ
                    continue;
                }

                CustomLogMap moduleData = (CustomLogMap)moduleObject;

                Object rawModuleName = moduleData.get("name");
                Object rawModuleParams = moduleData.get("params");

                if (rawModuleName instanceof String) {
                    if (!(rawModuleParams instanceof CustomLogMap)) {
                        creator.setModule((String)rawModuleName);
                    } else {
                        CustomLogPageData moduleParams = new CustomLogPageData();
                        for (Map.Entry<String, Object> pair : ((CustomLogMap)rawModuleParams).entrySet()) {
                            String key = pair.getKey();
                            Object value = pair.getValue();
                            moduleParams.put(key, value);
                        }
                        creator.setModuleData((String)rawModuleName, moduleParams);
                    }
                }
            }

            Object rawLinks = logData.get("links");
            if (rawLinks instanceof CustomLogList) {

                CustomLogList linkList = (CustomLogList)rawLinks;

                for (Object rawLink : linkList) {

                    // A bare string link carries no params; a map link without a String name is
                    // dropped below.
                    if (rawLink instanceof String) {
                        creator.addLink((String)rawLink, null);

                    } else if(rawLink instanceof CustomLogMap) {
                        CustomLogMap linkMap = (CustomLogMap)rawLink;

                        Object rawLinkName = linkMap.get("name");
                        Object rawLinkParams = linkMap.get("params");

                        // リンク名を含まないのは無効なのでキャンセル
                        if (!(rawLinkName instanceof String)) {
                            continue;
                        }

                        // Stays null when params is not a map, so the link is added without
                        // params.
                        CustomLogPageData linkParams = null;
                        if (rawLinkParams instanceof CustomLogMap) {
                            linkParams = new CustomLogPageData();
                            for (Map.Entry<String, Object> pair : ((CustomLogMap)rawLinkParams).entrySet()) {
                                String key = pair.getKey();
                                Object value = pair.getValue();
                                linkParams.put(key, value);
                            }
                        }

                        creator.addLink((String)rawLinkName, linkParams);
                    }
                }
            }

            // Each module entry becomes one built entry in linkDataList, in input order.
            linkDataList.add(creator.build());
        }

        this.logger.logView(path, hierarchyId, asid, pageParams, linkDataList);
    }

    /**
     * linkParams must be non-null and hold _cl_module, _cl_link and _cl_index; logClick always
     * builds it that way.
     */
    private void sendClick(HashMap<String, String> params, HashMap<String, String> linkParams) {
        long hierarchyId = getHierarchyId();

        CustomLogPageData pageParams = new CustomLogPageData();
        if (null != params) {
            pageParams.putAll(params);
        }

        String asid = getAsid();

        CustomLogParams clickParams = new CustomLogParams();
        clickParams.putModuleInfo(linkParams.get("_cl_module"), linkParams.get("_cl_link"), linkParams.get("_cl_index"));

        // Position is sent only when non-empty; logClick has already turned a null position into
        // "".
        if (null != linkParams.get("_cl_position") && !"".equals(linkParams.get("_cl_position"))) {
            clickParams.put("_cl_position", linkParams.get("_cl_position"));
        }

        this.logger.logClick(hierarchyId, asid, pageParams, clickParams);
    }

    /**
     * ユニークなIDを生成する
     */
    private void generateAsid() {
        // Six rounds each draw a non-negative int below Integer.MAX_VALUE and peel off four
        // base-62 digits, lowest first, giving 24 characters; for example 62 yields "abaa" (digits
        // 0, 1, 0, 0). If anything throws, the id falls back to the current time in milliseconds
        // as decimal text.
        String asid = "";

        try {
            // 日時系で生成されたIDをランダムにしたい
            long seed = (System.nanoTime() * System.currentTimeMillis()) % Long.MAX_VALUE;
            Random rand = new Random();
            rand.setSeed(seed);

            // [a-zA-Z0-9] を 4 文字ずつ 6 回生成する
            final int K = 6;
            final int N = 4;
            final String STR = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

            for (int a = 0; a < K; ++a) {
                int nStr = rand.nextInt(Integer.MAX_VALUE);
                for (int b = 0; b < N; ++b) {
                    int index = nStr % STR.length();
                    nStr /= STR.length();
                    asid += String.valueOf(STR.charAt(index));
                }
            }

        } catch (Exception e) {
            CustomLogUtil.logException("CustomLogSenderImple.genAsid", e);
            asid = String.valueOf(System.currentTimeMillis());
        }

        setAsid(asid);
    }

    /**
     * Sends each pending position as its own scrnpos event, then clears them all.
     */
    private synchronized void flushScreenPositions() {
        Iterator<Map.Entry<String, String>> iter = scrnPositions.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();

            HashMap<String, String> pageData = new HashMap<String, String>();
            pageData.put("scrnpos", entry.getValue());

            // "_global_" adds nothing besides scrnpos; any other key is split at its first colon
            // into an extra name and value, so "tab:news" adds tab=news and a key without a colon
            // adds nothing.
            if (!"_global_".equals(key)) {
                String[] parts = key.split(":", 2);
                if (parts.length == 2) {
                    pageData.put(parts[0], parts[1]);
                }
            }

            logEventWithPageData("scrnpos", pageData);
        }

        scrnPositions.clear();
    }

    /**
     * Static accessor used by the delayed flush runnables to reach this instance's logger.
     */
    static CustomLogger getLogger(CustomLogCore core) {
        return core.logger;
    }

    /**
     * Keeps the application context rather than the given one, and sets tracking id and hierarchy
     * id only when non-empty, so an empty hierarchy id leaves it at 0. Returns -1 when the logger
     * was not running and failed to start, else 0; both constructors discard the result.
     */
    private int init(Context context, String trackingId, String hierarchyId) {
        Context applicationContext = null;
        if (context != null) {
            // カレントの起動アプリ情報を取得
            if (context instanceof Activity) {
                referer = ((Activity)context).getCallingPackage();
            }
            applicationContext = context.getApplicationContext();
        }

        if (null != applicationContext) {
            this.setContext(applicationContext);
        }

        if (!CustomLogger.isEmpty(trackingId)) {
            this.setTrackingId(trackingId);
        }

        if (!CustomLogger.isEmpty(hierarchyId)) {
            this.setHierarchyId(hierarchyId);
        }

        generateAsid();

        /**
         * 各インスタンスの初期化を行う
         */
        this.logger = CustomLogger.getInstance();
        this.settings = CustomLogPrivate.getInstance();

        // 開始状態のチェック
        if (!this.logger.isStarted()) {
            // The logger is started with the stored application context, which is still null when
            // no context was given.
            if (!this.logger.start(this.getContext(), null)) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Looks up the link in the module's list by link and position, with the key's module left
     * empty; a new pair is appended and gets the new list size, a known one gets its list position
     * plus one. Adding ("nav", "home", "2") after home and news gives 3, since a different
     * position counts as a different link.
     */
    private synchronized int registerLink(String module, String link, String position) {
        ArrayList<LinkKey> moduleLinks = this.linkIndexes.get(module);
        LinkKey linkKey = new LinkKey("", link, position);
        int linkIndex = 0;

        if (null == moduleLinks) {
            moduleLinks = new ArrayList<LinkKey>();
        }

        if (moduleLinks.contains(linkKey)) {
            // すでにリンクが登録されている
            linkIndex = moduleLinks.indexOf(linkKey) + 1;
        } else {
            // リンクのインデックスは0番スタートではなく1番からにしたい
            moduleLinks.add(linkKey);
            linkIndex = moduleLinks.size();

            this.linkIndexes.put(module, moduleLinks);
        }

        return linkIndex;
    }

    public CustomLogCore(Context context, String trackingId, String hierarchyId) {
        this.init(context, trackingId, hierarchyId);
    }

    /**
     * This form leaves the hierarchy id at 0, since init skips an empty string.
     */
    public CustomLogCore(Context context, String trackingId) {
        this.init(context, trackingId, "");
    }

    /**
     * ページ表示のログを出す
     * @deprecated
     * @param path 画面名
     * @param linkData リンク情報
     * @param pageData ページ情報
     */
    @Deprecated
    public void logViewDeprecated(String path, CustomLogList linkData, CustomLogPageData pageData)
            throws CloneNotSupportedException {
        // A null pageData becomes empty; values are copied unchanged and sendView later turns null
        // values into empty strings.
        if (null == pageData) {
            pageData = new CustomLogPageData();
        }

        CustomLogMap _cl_pp = new CustomLogMap();
        for (Map.Entry<String, Object> pair : pageData.entrySet()) {
            String key = pair.getKey();
            Object value = pair.getValue();
            _cl_pp.put(key, value);
        }

        CustomLogMap _cl = new CustomLogMap();
        _cl.put("linkData", linkData);
        _cl.put("pageData", _cl_pp);
        logViewMap(path, _cl);
    }

    /**
     *
     * @param path 画面名
     * @param linkData リンク情報
     * @param pageData ページ情報 HashMapである点に注意
     */
    public void logViewWithLinksAndPage(String path, CustomLogList linkData, HashMap<String, String> pageData)
            throws CloneNotSupportedException {
        // For plain HashMap page data; null values become empty strings while copying.
        if (null == pageData) {
            pageData = new HashMap<String, String>();
        }

        CustomLogMap _cl_pp = new CustomLogMap();
        for (Map.Entry<String, String> pair : pageData.entrySet()) {
            String key = pair.getKey();
            Object value = pair.getValue();
            _cl_pp.put(key, (null == value) ? "" : value);
        }

        CustomLogMap _cl = new CustomLogMap();
        _cl.put("linkData", linkData);
        _cl.put("pageData", _cl_pp);
        logViewMap(path, _cl);
    }
    
    /**
     * リンク情報付きでページ表示のログを出す
     * @param path 画面名
     * @param linkData リンク情報
     */
    public void logViewWithLinks(String path, CustomLogList linkData) throws CloneNotSupportedException {
        // Without a pageData key the view goes out with empty page data.
        CustomLogMap _cl = new CustomLogMap();
        _cl.put("linkData", linkData);
        logViewMap(path, _cl);
    }

    /**
     * このメソッドを通してlogViewを行う
     * @param path 画面名
     * @param data CustomLogMap形式の構造、詳細は各機能ごとのMapを参照のこと
     */
    public void logViewMap(String path, CustomLogMap data) throws CloneNotSupportedException {
        // The report text is built from the unfiltered data, before invalid page keys are dropped
        // below.
        if (this.settings.isLogReport()) {
            postLogEvent("View", LogToastRunnable.buildLogText(data));
        }

        CustomLogMap pageParams = new CustomLogMap();

        if (data == null) {
            data = new CustomLogMap();
        }

        String signitureKey = "pageData";
        Object signiture = data.get(signitureKey);
        if(signiture instanceof CustomLogMap) {
            pageParams = (CustomLogMap)signiture;
            // Invalid page keys are removed in place, from the caller's own map.
            for (Iterator<String> i = pageParams.keySet().iterator(); i.hasNext();) {
                if (!CustomLogUtil.isValidParamKey(i.next())) {
                    i.remove();
                }
            }
        }

        signitureKey = "linkData";
        signiture = data.get(signitureKey);
        // validateLinkData can throw CloneNotSupportedException while copying params, and it
        // propagates to the caller.
        CustomLogList linkData = validateLinkData(signiture);

        sendView(path, pageParams, linkData);
    }

    /**
     * クリックログを出す
     * @param path 未使用
     * @param module モジュール名
     * @param link リンク名
     * @param position 座標
     * @param options オプション
     */
    public void logClick(String path, String module, String link, String position, HashMap<String, String> options) {
        // A null module or link logs an error and sends nothing; an empty string still passes.
        if (module == null) {
            CustomLogUtil.logError("CustomLoggerError: Please check module.");
            return;
        }

        if (link == null) {
            CustomLogUtil.logError("CustomLoggerError: Please check link.");
            return;
        }

        if (null == position) {
            position = "";
        }

        // Invalid option keys are removed from the caller's own map.
        if (null != options) {
            Iterator<String> keyIterator = options.keySet().iterator();

            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                if (!CustomLogUtil.isValidParamKey(key)) {
                    keyIterator.remove();
                }
            }
        }

        HashMap<String, String> linkOptions = new HashMap<String, String>();

        linkOptions.put("_cl_module", module);
        linkOptions.put("_cl_link", link);
        linkOptions.put("_cl_position", position);

        // Shares the registry with views, so a click on a module, link and position gets the same
        // index that link had in an earlier view.
        int linkIndex = registerLink(module, link, position);
        linkOptions.put("_cl_index", String.valueOf(linkIndex));

        if (this.settings.isLogReport()) {
            postLogEvent("Click", LogToastRunnable.buildLogMessage(module, link, position, options));
        }

        sendClick(options, linkOptions);
    }

    /**
     * スクリーンビュー生存時間測定を開始する
     */
    public void sendViewTimeStart() {
        // Marks the start of the screen view as "#" followed by seconds and milliseconds, such as
        // "#1000.005".
        String time = currentTimestamp();
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("viewtime", "#" + time);

        logEventWithPageData("p_viewtime", options);
    }

    /**
     * スクリーンビュー生存時間測定を終了する
     */
    public void sendViewTimeEnd() {
        // Collects the open links into a separate list first because removeLinks removes them from
        // clickedLinks, which must not change while it is being iterated.
        if (clickedLinks.size() > 0) {
            ArrayList<HashMap<String, String>> links = new ArrayList<HashMap<String, String>>();
            for (LinkKey linkKey : clickedLinks) {
                HashMap<String, String> linkInfo = new HashMap<String, String>();
                linkInfo.put("_cl_module", linkKey.module);
                linkInfo.put("_cl_link", linkKey.link);
                linkInfo.put("_cl_position", linkKey.position);
                links.add(linkInfo);
            }
            removeLinks(links);
        }

        // Runs after the links are closed so their end markers go out in the l_viewtime event
        // before the screen end marker.
        flushScreenPositions();
        flushViewTime();

        String time = currentTimestamp();
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("viewtime", "~" + time);

        logEventWithPageData("p_viewtime", options);

        // 少し遅らせてログを送信する
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CustomLogCore.getLogger(CustomLogCore.this).flush();
            }
        }, 500);
    }

    /**
     * リンク生存時間測定を終了し、ログを送信する
     */
    public void flush2() {
        // Same closing steps as sendViewTimeEnd, but without sending screen positions or the "~"
        // end marker.
        if (clickedLinks.size() > 0) {
            ArrayList<HashMap<String, String>> links = new ArrayList<HashMap<String, String>>();
            for (LinkKey linkKey : clickedLinks) {
                HashMap<String, String> linkInfo = new HashMap<String, String>();
                linkInfo.put("_cl_module", linkKey.module);
                linkInfo.put("_cl_link", linkKey.link);
                linkInfo.put("_cl_position", linkKey.position);
                links.add(linkInfo);
            }
            removeLinks(links);
        }

        flushViewTime();

        // 少し遅らせてログを送信する
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CustomLogCore.getLogger(CustomLogCore.this).flush();
            }
        }, 500);
    }

    /**
     * 現在の時刻をタイムスタンプ形式で取得する
     */
    String currentTimestamp() {
        // Splits milliseconds into seconds and a zero-padded three-digit remainder: 1000005
        // becomes "1000.005".
        long current = System.currentTimeMillis();
        int sec = (int)(current / 1000);
        int msec = (int)(current % 1000);
        return String.format(Locale.US, "%d.%03d", sec, msec);
    }

    /**
     * asidとリンク情報をリセットし、asidを再生成する
     */
    public void reset() {
        // Clearing the registry restarts link indexes at 1 and forgets open links without sending
        // their end markers; the view-time buffer and stored page data are kept.
        setAsid(null);
        scrnPositions.clear();
        linkIndexes.clear();
        clickedLinks.clear();
        generateAsid(); // AsidもNullから新しく生成
    }

    /**
     * 保持しているページ情報でページ表示のログを出す
     * @param path 画面名
     */
    public void logPageEnd(String path) throws CloneNotSupportedException {

        // Stored page data may be null here, which logViewMap treats as an empty map; it is
        // cleared afterwards, so a second call without applyConfig sends a view with no page data
        // or links.
        logViewMap(path, getPageData());

        // mapは一度使用したのでnullに戻す
        setPageData(null);
    }

    // 任意のイベントログを出す
    public void logEvent(String eventname, HashMap<String, String> pages) {
        // A null name logs and sends nothing; keys must pass both isValidEventKey and
        // isValidParamKey, and failing keys are removed from the caller's map.
        if (eventname == null) {
            CustomLogUtil.logError("eventName is empty. not sent.");
            return;
        }

        if (null != pages) {
            Iterator<String> keyIterator = pages.keySet().iterator();

            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                if (!CustomLogUtil.isValidEventKey(key) || !CustomLogUtil.isValidParamKey(key)) {
                    keyIterator.remove();
                }
            }
        }

        if (this.settings.isLogReport()) {
            postLogEvent("Event", LogToastRunnable.buildEventMessage(eventname, pages));
        }

        logEventWithPageData(eventname, pages);
    }

    // 共通パラメータ指定で任意のイベントログを出す
    private void logEventWithPageData(String eventname, HashMap<String, String> pages ) {
        // Common sender for logEvent, logStart, the view-time events and screen positions; it
        // checks no keys and posts no report, and null pages send empty page data.
        long hierarchyId = getHierarchyId();
        CustomLogPageData pageData = new CustomLogPageData();
        if (null != pages) {
            pageData.putAll(pages);
        }

        String asid = getAsid();
        this.logger.logEvent(eventname, hierarchyId, asid, pageData);
    }

    /**
     * リンクの追加、生存時間測定を開始する
     * @param links リンク情報
     */
    public void addLinks(ArrayList<HashMap<String, String>> links) {
        if (links == null) {
            return;
        }

        String time = currentTimestamp();

        for (HashMap<String, String> link : links) {
            String module = link.get("_cl_module");
            String linkId = link.get("_cl_link");

            if (CustomLogger.isEmpty(module) || CustomLogger.isEmpty(linkId)) {
                CustomLogUtil.logError("Some module(s) or link(s) are empty. not send.");
                continue;
            }

            String position = link.get("_cl_position");
            if (position == null) {
                position = "";
            }

            LinkKey linkKey = new LinkKey(module, linkId, position);
            if (clickedLinks.contains(linkKey)) {
                // 既にaddLinksで登録されている場合、処理しない
                continue;
            }

            clickedLinks.add(linkKey);

            // linkIndex
            int linkIndex = registerLink(module, linkId, position);

            // 生存時間
            String viewTime = String.format(Locale.getDefault(), "+%s:%s%s%s", module, String.valueOf(linkIndex), "#", time);

            appendViewTime(viewTime);
        }
    }

    /**
     * リンクの削除、生存時間測定を終了する
     * @param links リンク情報
     */
    public void removeLinks(ArrayList<HashMap<String, String>> links) {
        if (links == null) {
            return;
        }

        String time = currentTimestamp();

        for (HashMap<String, String> link : links) {
            String module = link.get("_cl_module");
            String linkId = link.get("_cl_link");

            if (CustomLogger.isEmpty(module) || CustomLogger.isEmpty(linkId)) {
                CustomLogUtil.logError("Some module(s) or link(s) are empty. not send.");
                continue;
            }

            String position = link.get("_cl_position");
            if (position == null) {
                position = "";
            }

            LinkKey linkKey = new LinkKey(module, linkId, position);
            if (!clickedLinks.contains(linkKey)) {
                // link(addLinks)されていないのでスキップ
                continue;
            }

            clickedLinks.remove(linkKey);

            // linkIndex
            int linkIndex = registerLink(module, linkId, position);

            // 生存時間
            String viewTime = String.format(Locale.getDefault(), "+%s:%s%s%s", module, String.valueOf(linkIndex), "~", time);

            appendViewTime(viewTime);
        }
    }

    /**
     * スクリーンビュー生存時間測定情報を出力する
     */
    public synchronized void flushViewTime() {
        if (CustomLogger.isEmpty(getViewTimeBuffer())) {
            return;
        }

        HashMap<String, String> options = new HashMap<String, String>();
        options.put("viewtime", this.getViewTimeBuffer());

        logEventWithPageData("l_viewtime", options);
        setViewTimeBuffer("");
    }

    /**
     * ページ情報を保持する
     * @param pageData ページ情報
     */
    public void applyConfig(CustomLogMap pageData) {
        // pageData must not be null. Only a String hierarchyId replaces the current one, under the
        // same parse rule. The whole map is stored, and logPageEnd later reads its pageData and
        // linkData keys.
        Object rawHierId = pageData.get("hierarchyId");
        if (rawHierId instanceof String) {
            this.setHierarchyId(rawHierId.toString());
        }

        setPageData(pageData);
    }

    /**
     * 起動イベントを送出する
     * @param referer リファラ
     * @param pages ページ情報
     */
    public void logStart(String referer, HashMap<String, String> pages) {
        // Null pages becomes a new map; otherwise invalid keys are removed from the caller's own
        // map, and _cl_referer is added to it.
        if(null == pages) {
            pages = new HashMap<String, String>();
        }

        Iterator<String> keyIterator = pages.keySet().iterator();

        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            if (!CustomLogUtil.isValidParamKey(key)) {
                keyIterator.remove();
            }
        }

        // p=に_cl_referer=を加える
        String referPage;
        // The referer argument wins; when it is empty the calling package captured in init is
        // used, and when both are empty no _cl_referer is sent.
        if (CustomLogger.isEmpty(referer)) {
            if(!CustomLogger.isEmpty(this.referer)) {
                referPage = this.referer;
                pages.put("_cl_referer", referPage);
            }
        } else {
            referPage = referer;
            pages.put("_cl_referer", referPage);
        }

        logEventWithPageData("start", pages);
    }

    public void setPublishListener(CustomLogPublishListener listener) {
    }
}
