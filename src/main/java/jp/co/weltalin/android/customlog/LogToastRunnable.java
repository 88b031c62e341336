/*
 * Turns logged page data, events and click link data into readable text and shows a title,
 * hierarchy id and detail text as a long toast. buildLogText takes "linkData" and "pageData" from
 * a page log map. buildLinkText sends each click record through groupLinksByModule and
 * collectPositions, building a map of module to event name to a list of positions. compressRanges
 * then folds runs of consecutive integer positions into ranges. Most helpers catch every exception
 * and return an empty string or an empty container instead.
 */
package jp.co.weltalin.android.customlog;

import android.content.Context;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* ログ内容のトースト表示 */
class LogToastRunnable implements Runnable{
    /**
     * When context is null, run shows nothing; the other three fields only feed the toast text.
     */
    Context context;
    long hierarchyId;
    String title;
    String detail;

    /**
     * ページログの表示用文字列を作成
     */
    static String buildLogMessage(String logMessage, String scaid, String analysisSearch, HashMap<String, String> hashMap){
        // scaid and analysisSearch are appended only when non-empty, e.g. "view", "A", "" gives
        // "view, A". A null for either makes equals throw, and the catch then returns "" for the
        // whole message.
        String message = logMessage;
        try{
            if(!scaid.equals("")){
                message += ", " + scaid;
            }
            if(!analysisSearch.equals("")){
                message += ", " + analysisSearch;
            }
            String mapData = mapToString(hashMap);
            if(!mapData.equals("")){
                message += "\nページパラメータ:\n" + mapData;
            }
        }catch (Exception e){
            return "";
        }
        return message;
    }

    /**
     * イベントの表示用文字列を作成
     */
    static String buildEventMessage(String eventName, HashMap<String, String> eventParams){
        // A null eventName still yields "イベント名: null", because string concatenation does not
        // throw. Parameters are appended only when the map text is non-empty.
        String message = "";
        try {
            message = "イベント名: " + eventName;
            String mapData = mapToString(eventParams);
            if (!mapData.equals("")) {
                message += "\nページパラメータ:\n" + mapData;
            }
        }catch(Exception e){
            return "";
        }
        return message;
    }

    /**
     * 連想配列を文字列に変換する
     */
    static String mapToString(HashMap<String, String> hashMap){
        String mapData = "";

        // A null map and an empty map both give "", which callers use to skip the parameter
        // section.
        if(hashMap == null){
            return mapData;
        }

        try {
            StringBuilder data = new StringBuilder("");
            // Each entry becomes "key = value\n". The order follows HashMap iteration, not
            // insertion order.
            for (Map.Entry<String, String> e : hashMap.entrySet()) {
                data.append(e.getKey());
                data.append(" = ");
                data.append(e.getValue());
                data.append("\n");
            }
            mapData = data.toString();
        }catch(Exception e){
        }
        return mapData;
    }

    /**
     * リンクデータを文字列に変換
     */
    static String buildLinkText(CustomLogList linkData){
        // Works in two passes: it first groups every click record into module, then event, then
        // positions, and then writes one line per event. A line is "module, event, positions", or
        // "module, event" when no position was collected. A module with no events gets a line
        // holding only its name.
        String eventData = "";

        if(linkData == null){
            return eventData;
        }

        try {
            CustomLogMap linksMap = new CustomLogMap();
            for(Object clickData : linkData) {
                // linksMap is filled in place by groupLinksByModule, so it must be created here
                // and passed in.
                groupLinksByModule(clickData, linksMap);
            }

            StringBuilder eventDataBuilder = new StringBuilder("");
            for (Map.Entry<String, Object> moduleData : linksMap.entrySet()) {
                String module = moduleData.getKey();

                // A module whose value is not a non-empty CustomLogMap falls to the else branch
                // and prints only the module name.
                if(moduleData.getValue() instanceof CustomLogMap && ((CustomLogMap)moduleData.getValue()).size() != 0){

                    for (Map.Entry<String, Object> entry : ((CustomLogMap)moduleData.getValue()).entrySet()){
                        String event = entry.getKey();
                        // compressRanges sorts the position list stored in linksMap in place
                        // before joining it.
                        String pages = compressRanges(entry.getValue());
                        if(!pages.equals("")){
                            eventDataBuilder.append(module);
                            eventDataBuilder.append(", ");
                            eventDataBuilder.append(event);
                            eventDataBuilder.append(", ");
                            eventDataBuilder.append(pages);
                        }else{
                            eventDataBuilder.append(module);
                            eventDataBuilder.append(", ");
                            eventDataBuilder.append(event);
                        }
                        eventDataBuilder.append( "\n");
                    }
                }else{
                    eventDataBuilder.append(module);
                    eventDataBuilder.append( "\n");
                }
            }

            eventData = eventDataBuilder.toString();
        }catch(Exception e){

        }
        return eventData;
    }

    /**
     * ページログテキスト作成
     */
    static String buildLogText(CustomLogMap pagelogData){
        // When pagelogData is null, get throws and the catch leaves result as "". Otherwise the
        // text always starts with the link header, even if there are no links.
        String result = "";
        try {
            CustomLogList linkData = toLinkList(pagelogData.get("linkData"));
            HashMap<String, String> pageData = toPageData(pagelogData.get("pageData"));

            result = "リンクデータ:" + "\n" +
                    buildLinkText(linkData);

            String pageDataStr = mapToString(pageData);
            if(!pageDataStr.equals("")){
                result +=
                        "ページパラメータ:" + "\n" +
                                pageDataStr;
            }
        }catch (Exception e){
        }
        return result;
    }

    /**
     * CustomLogList に変換
     */
    static CustomLogList toLinkList(Object object){
        try {
            CustomLogList list = new CustomLogList();
            // Anything that is not a CustomLogList, null included, becomes a new empty list; a
            // matching object is returned as the same reference.
            if (object != null && object instanceof CustomLogList) {
                list = (CustomLogList)object;
            }
            return list;
        } catch(Exception e) {
            return new CustomLogList();
        }
    }

    /**
     * linkData データをモジュールごとにグループ化
     */
    static void groupLinksByModule(Object clickData, CustomLogMap linksMap) {
        try {
            if (linksMap == null) {
                linksMap = new CustomLogMap();
            }

            // Records that are not maps are ignored, but a map without "_cl_module" is grouped
            // under the module name "".
            if (clickData == null || !(clickData instanceof CustomLogMap)) {
                return;
            }

            String module = getModuleName(((CustomLogMap) clickData).get("_cl_module"));
            // The module entry is created before its links are checked, so a module whose clicks
            // have no links still gets a line of its own.
            if (linksMap.get(module) == null) {
                linksMap.put(module, new CustomLogMap());
            }

            Object links = ((CustomLogMap)clickData).get("links");
            CustomLogMap linkMap = (CustomLogMap)linksMap.get(module);
            collectPositions(links, linkMap);

        } catch(Exception e) {
            
        }
    }

    /**
     * ページ位置の取得
     */
    static String getPagePosition(CustomLogMap link){
        // Reads params._cl_position through toString. A missing link, a missing params map or a
        // missing position gives "", which collectPositions skips.
        String position = "";
        try{
            if(link != null){
                Object params = link.get("params");
                if(params != null && params instanceof CustomLogMap && ((CustomLogMap) params).get("_cl_position") != null){
                    position = ((CustomLogMap) params).get("_cl_position").toString();
                }
            }
        }catch (Exception e){
        }
        return position;
    }

    /**
     * 連想配列に変換
     */
    static HashMap<String, String> toPageData(Object pageData){
        try{
            HashMap<String, String> map = new HashMap<>();
            // Only the map type is checked; keys and values are not checked to be Strings.
            if (pageData != null && pageData instanceof HashMap) {
                map = (HashMap<String, String>)pageData;
            }
            return map;
        } catch(Exception e) {
            return new HashMap<String, String>();
        }
    }

    /**
     * リンク名ごとに位置を集計
     */
    static void collectPositions(Object links, CustomLogMap linkMap) {
        // Reassigning the null parameter affects only this call's local variable, so results
        // collected into that new map are not visible to the caller.
        try {
            if (linkMap == null) {
                linkMap = new CustomLogMap();
            }

            // links が正当でなければ処理しない
            if (links == null || !(links instanceof CustomLogList) || ((CustomLogList)links).size() == 0 ) {
                return;
            }

            for (Object link : (CustomLogList)links) {
                if(link == null || !(link instanceof CustomLogMap)){
                    continue;
                }

                String event = getEventName((CustomLogMap) link);
                // イベント名キーがまだ無ければ作成
                if(!event.equals("") && linkMap.get(event) == null) {
                    // An event key is created even when no position follows, which makes
                    // buildLinkText print "module, event" with no positions.
                    linkMap.put(event, new ArrayList<String>());
                }

                // 位置をリストに追加
                if(!event.equals("")){
                    String position = getPagePosition((CustomLogMap) link);
                    if(!position.equals("")) {
                        ((List) linkMap.get(event)).add(position);
                    }
                }
            }
        } catch(Exception e) {

        }
    }

    /**
     * Module 名を抽出
     */
    static String getModuleName(Object module) {
        try {
            // A String module is used as is; a map contributes its "name". Any other value gives
            // "".
            if (module instanceof String) {
                return module.toString();
            } else if (module instanceof CustomLogMap && ((CustomLogMap)module).get("name") != null) {
                return ((CustomLogMap)module).get("name").toString();
            }
        } catch(Exception e) {

        }
        return "";
    }

    /**
     * イベント名を抽出
     */
    static String getEventName(CustomLogMap link) {
        try {
            if(link == null){
                return "";
            }
            // A link without "name" gives "", and collectPositions skips such links entirely.
            return link.get("name") != null ? link.get("name").toString() : "";
        } catch(Exception e) {

        }
        return "";
    }

    /**
     * 連続する数字をまとめる
     */
    static String compressRanges(Object rawList) {
        try {
            // Anything that is not a List gives "". A List that is not an ArrayList fails the
            // cast, and the catch also returns "".
            if(rawList == null || !(rawList instanceof List)){
                return "";
            }
            ArrayList<String> positions = (ArrayList<String>)rawList;
            // Integer positions sort numerically ahead of other values, and the sort changes the
            // caller's list in place. ["9","10","2","3"] sorts to ["2","3","9","10"] and groups as 2..3, 9..10.
            Collections.sort(positions, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return comparePositions(a, b);
                }
            });

            List<String> grouped = new ArrayList<>();
            String start = "";
            String end = "";

            // Integer strings build runs, and any other string closes the open run and is emitted
            // as is. For example, ["1","2","x"] groups as "1..2" then "x".
            for (String p : positions) {
                if (CustomLogUtil.isIntegerString(p)) {
                    if (start.equals("")) {
                        // 初回位置を設定
                        start = p;
                        end = p;
                        continue;
                    }

                    try {
                        // The run ends when p is not end+1. A value that isIntegerString accepts
                        // but Integer.parseInt rejects throws here, and that value is skipped.
                        if (Integer.parseInt(end) + 1 != Integer.parseInt(p)) {
                            // おわり
                            if (start.equals(end)) {
                                grouped.add(start);
                            } else {
                                grouped.add(start + ".." + end);
                            }
                            // The value that broke the run starts a new one-element run.
                            end = p;
                            start = p;
                        } else {
                            // まだ続いている
                            end = p;
                        }
                    }catch(Exception e) {
                        continue;
                    }
                } else {
                    // 整数値以外
                    if (!start.equals("")) {
                        // まだ終わっていない
                        if (start.equals(end)) {
                            grouped.add(start);
                        } else {
                            grouped.add(start + ".." + end);
                        }
                        start = "";
                        end = "";
                    }
                    // 今の値を追加
                    grouped.add(p);
                }
            }

            // 配列の終わり。 リンクが一つもない場合もあるので条件指定
            if(!start.equals("")){
                if (start.equals(end)) {
                    grouped.add(start);
                } else {
                    grouped.add(start + ".." + end);
                }
            }

            return CustomLogUtil.joinWithSeparator(grouped,',');
        }catch(Exception e){
            return "";
        }
    }

    /**
     * 位置の比較（整数は数値順で先、それ以外は文字列順）
     */
    private static int comparePositions(String a, String b) {
        // Two integers compare by BigInteger, so values beyond int or long range still order
        // numerically. Equal numbers written differently, such as "01" and "1", fall back to
        // string order so the order stays total. Any integer sorts before any non-integer.
        boolean aInt = CustomLogUtil.isIntegerString(a);
        boolean bInt = CustomLogUtil.isIntegerString(b);
        if (aInt && bInt) {
            try {
                int c = new BigInteger(a).compareTo(new BigInteger(b));
                if (c != 0) {
                    return c;
                }
            } catch (NumberFormatException e) {
            }
            return a.compareTo(b);
        }
        if (aInt != bInt) {
            return aInt ? -1 : 1;
        }
        return a.compareTo(b);
    }

    /**
     * コンストラクタ
     */
    LogToastRunnable(Context cntx, long hierarchyId, String title, String detailData) {
        // Only stores the values; nothing is shown until run is called.
        this.context = cntx;
        this.hierarchyId = hierarchyId;
        this.title = title;
        detail = detailData;
    }

    /**
     * ログ表示
     */
    @Override
    public void run() {
        if (context != null) {
            // タイトル、HierarchyId と詳細をトーストで表示する
            String logMessage = title + "ログ（HierarchyId: " + hierarchyId + "）" + "\n" + detail;
            Toast toast = Toast.makeText(context, logMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
