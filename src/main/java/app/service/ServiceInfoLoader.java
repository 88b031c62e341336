/*
 * Fetches a JSON list of service notices, caches its text, parses it into FileInfo objects, and
 * picks the notices a given user should see. downloadServiceInfo writes the file, saveCache stores
 * its text in ServiceInfoPreference, and loadServiceInfo reads that stored text back and parses
 * it. The FileInfo setters are reused for notice fields: count holds the info type, sizes holds
 * the target-user codes, and path and thumbnailPath hold the notification title and message.
 * buildInfo turns the user's state into an AudienceFilter, which filterActive and filterByAudience
 * use to select notices.
 */
package app.service;

import android.content.Context;

import app.backup2.ServiceInfoPreference;

import app.util.FileDownloader;
import app.util.StreamUtils;

import app.backup.model.FileInfo;

import app.model2.BoxMemberInfo;
import app.model2.BoxUserState;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceInfoLoader {

    private Context context;

    /**
     * An inner class, so it can only be created through a ServiceInfoLoader instance, as buildInfo
     * does.
     */
    public class AudienceFilter {

        /**
         * Holds 0 for a non-service user, 1 for a service user with none of the listed contracts,
         * and 2 for a user with at least one.
         */
        private int userType;
        private boolean flagged;

        public int getUserType() {
            return userType;
        }

        public boolean isFlagged() {
            return flagged;
        }

        public void setUserType(int userType) {
            this.userType = userType;
        }

        public void setFlagged(boolean flagged) {
            this.flagged = flagged;
        }
    }

    public ServiceInfoLoader(Context context) {
        this.context = context;
    }

    public File downloadServiceInfo() throws IOException {
        // Issues a GET to a fixed address and saves the body to a cache file named
        // service_info.json. The stored JSON only changes once saveCache is called with the
        // returned file.
        return FileDownloader.downloadToCache(context, "GET", "https://static.example/dl/box/backup/android/service_info.json",
                "service_info.json");
    }

    public static Date parseDate(String dateString) {
        if (dateString == null) {
            return null;
        }

        // A new formatter is made on each call, so the method holds no shared state. The ZZZZZ
        // zone accepts offsets such as +09:00.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        try {
            return formatter.parse(dateString);
        } catch (ParseException e) {
            // A malformed date is logged and then treated like a null input.
            e.printStackTrace();
        }
        return null;
    }

    public static String formatDate(Date date) {
        if (date == null) {
            // A null date is shown as three dashes.
            return "---";
        }

        return new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5 HH:mm").format(date);
    }

    public List<FileInfo> loadServiceInfo() {
        String json = readCachedJson();
        return parseInfoList(json);
    }

    public String readCachedJson() {

        return new ServiceInfoPreference(context).getJson();
    }

    /**
     * A null input gives an empty list. If the top-level object or its infoList array is missing,
     * the JSONException is caught and an empty list is returned too.
     */
    public List<FileInfo> parseInfoList(String json) {
        final List<FileInfo> list = new ArrayList<FileInfo>();
        if(json == null) {
            return list;
        }

        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONArray infoList = jsonObj.getJSONArray("infoList");
            final int size = infoList.length();
            for (int i = 0; i < size; i++) {
                FileInfo serviceInfo = new FileInfo();
                JSONObject obj = infoList.getJSONObject(i);

                // Missing text fields become empty strings through optString, and a missing
                // infoType becomes 0 through optInt.
                serviceInfo.setTitle(obj.optString("title"));
                serviceInfo.setDateText(obj.optString("date"));
                serviceInfo.setCount(obj.optInt("infoType"));
                serviceInfo.setMimeType(obj.optString("articleUrl"));
                JSONArray targetUsers = obj.optJSONArray("targetUsers");
                if (targetUsers == null || targetUsers.length() == 0) {
                    // 空の場合は対象を全ユーザー(0)とする
                    serviceInfo.setSizes(new int[]{0});
                } else {
                    int targetUsersLen = targetUsers.length();
                    int[] targetUsersarray = new int[targetUsersLen];
                    for (int j = 0; j < targetUsersLen; j++) {
                        // getInt throws on a value that is not a number. The catch below then
                        // returns only the notices added before this one.
                        targetUsersarray[j] = targetUsers.getInt(j);
                    }
                    serviceInfo.setSizes(targetUsersarray);
                }
                serviceInfo.setPath(obj.optString("notificationTitle"));
                serviceInfo.setThumbnailPath(obj.optString("notificationMessage"));

                list.add(serviceInfo);
            }
        } catch (JSONException e) {
            // 解析中にエラーが出たら、それまでの結果を返す
            return list;
        }

        return list;
    }

    public void sortByDateDesc(List<FileInfo> infoList) {
        // Reverses the ascending comparator to put the newest notices first. Dates are compared in
        // whole seconds, so 1500ms and 1999ms count as equal and keep their existing order,
        // because the sort is stable.
        Collections.sort(infoList, Collections.reverseOrder(new DateComparator()));
    }

    private static class DateComparator implements Comparator<FileInfo> {

        @Override
        public int compare(FileInfo left, FileInfo right) {

            int leftDateSec = (int) (left.getDateMillis() / 1000);
            int rightDateSec = (int) (right.getDateMillis() / 1000);

            return leftDateSec - rightDateSec;
        }
    }

    public AudienceFilter buildInfo(BoxUserState userState, BoxMemberInfo memberInfo) {

        int userType;
        // Service membership is checked first, so a non-service user gets type 0 whatever their
        // contracts.
        if (!userState.isServiceUser()) {
            userType = 0;
        } else if (memberInfo.isPremiumUser() || memberInfo.isYbbStandardUser()
                || memberInfo.isYbbPremiumUser() || memberInfo.isTokuhodaiUser()
                || memberInfo.isYmobileUser() || memberInfo.isSmartLoginUser()
                || memberInfo.isIosBackupUser() || memberInfo.isAndroidBackupUser()) {
            // いずれかの契約を持つユーザ
            userType = 2;
        } else {
            // 契約を持たないユーザ
            userType = 1;
        }

        AudienceFilter info = new AudienceFilter();
        info.setUserType(userType);
        // flagged mirrors one of the contract checks above, so such a user has both type 2 and
        // flagged set.
        info.setFlagged(memberInfo.isYmobileUser());

        return info;
    }

    public List<FileInfo> filterActive(List<FileInfo> infoList, AudienceFilter info) {

        final List<FileInfo> list = new ArrayList<FileInfo>();

        for (FileInfo fileInfo : infoList) {
            // Only notices whose info type, stored in count, is exactly 1 are kept, before the
            // audience check runs.
            if (fileInfo.getCount() != 1) {
                continue;
            }

            addIfMatches(list, fileInfo, info);
        }
        return list;
    }

    public List<FileInfo> filterByAudience(List<FileInfo> infoList, AudienceFilter info) {
        List<FileInfo> list = new ArrayList<FileInfo>();

        for (FileInfo fileInfo : infoList) {
            addIfMatches(list, fileInfo, info);
        }
        return list;
    }

    private void addIfMatches(List<FileInfo> list, FileInfo fileInfo, AudienceFilter info) {
        // Adds the notice at most once, at its first matching code. Example: codes {1,3} with
        // userType 2 and flagged true. Code 1 fails because the type is not 1, code 3 matches, and
        // the notice is added once. Codes other than 0 to 3 never match.
        for (int size : fileInfo.getSizes()) {
            if (size == 0) {
                // 全ユーザに対するお知らせ
                list.add(fileInfo);
                break;
            } else if (size == 1 && info.getUserType() == 1) {
                list.add(fileInfo);
                break;
            } else if (size == 2 && info.getUserType() >= 2) {
                list.add(fileInfo);
                break;
            } else if (size == 3 && info.isFlagged()) {
                list.add(fileInfo);
                break;
            }
        }
    }

    public void saveCache(File file) {
        // Stores the downloaded file's text as the cached JSON that readCachedJson returns later.
        new ServiceInfoPreference(context).setJson(StreamUtils.readFileQuietly(file));
    }
}
