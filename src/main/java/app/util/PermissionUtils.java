/*
 * Checks and requests Android runtime permissions for an activity. The permission lists come from
 * the client built by ClientFactory.createFidoClient: either all required permissions or its
 * storage permissions. The public methods first drop the permissions already granted, using
 * filterUngrantedPermissions. requestPermissionsIfMissing also looks at the rationale state before
 * deciding whether to request, while requestMissingPermissions requests every ungranted permission
 * directly. Results arrive in the activity's onRequestPermissionsResult under the given request
 * code.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.factory.ClientFactory;

/**
 * 権限チェックと、リクエストを行うユーティリティクラス.
 */
public class PermissionUtils {

    /**
     * 必要な権限を取得する
     *
     * @param context 権限チェック対象のContext
     * @return 権限の一覧
     */
    private static String[] getRequiredPermissions(Context context) {
        // A new client is created on every call only to read its permission list.
        return ClientFactory.createFidoClient(context).getAllRequiredPermissions();
    }

    /**
     * すでに付与されている権限を除外したリストを返す
     *
     * @param activity    Activity
     * @param permissions チェック対象の権限
     * @return 未付与の権限のみ
     */
    private static List<String> filterUngrantedPermissions(final Activity activity,
                                                           final List<String> permissions) {
        List<String> filteredPermissions = new ArrayList<>();

        // The order and any duplicates of the input list are kept; if every permission is granted,
        // the result is empty.
        for (int i = 0; i < permissions.size(); i++) {
            final String permission = permissions.get(i);
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                filteredPermissions.add(permission);
            }
        }
        return filteredPermissions;
    }

    /**
     * 権限付与の事由の説明が必要な権限のみ抽出する
     *
     * @param activity    Activity
     * @param permissions チェック対象の権限リスト
     * @return 権限付与の事由説明を表示する必要のある権限一覧
     */
    private static List<String> filterRationalePermissions(final Activity activity,
                                                           final List<String> permissions) {
        List<String> rationalePermissions = new ArrayList<>();
        for (int i = 0; i < permissions.size(); i++) {
            // Android reports true here after the user has denied the permission before without
            // choosing not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions.get(i))) {
                rationalePermissions.add(permissions.get(i));
            }
        }
        return rationalePermissions;
    }

    /**
     * 動作に必要な権限の付与をリクエストする。付与、または、許可しない(Never ask died)が
     * 選択されて、権限付与されていないときだけ事由を説明する画面を表示する
     * (●● のためにこの権限が必要です･･･の説明)。
     * 事由の説明を表示する場合は、onRequestPermissionsResult のコールバックは呼ばれない.
     *
     * @param activity    権限のリクエストを実行するActivity
     * @param requestCode 権限リクエストの識別コード
     * @return 事由の説明を表示する必要がある場合は true
     */
    public static boolean requestRequiredPermissions(final Activity activity, int requestCode) {
        // The application context, not the activity, is passed to the client factory.
        List<String> requestPermission = Arrays.asList(PermissionUtils.getRequiredPermissions(activity.getApplicationContext()));
        return requestPermissionsIfMissing(activity, requestPermission, requestCode);
    }

    /**
     * 権限付与されていないとき、権限付与の事由を説明し、権限のリクエスト画面を表示する。
     * 選択されて、権限付与されていないときだけ事由を説明する画面を表示する
     * (●● のためにこの権限が必要です･･･の説明)。
     * 事由の説明を表示する場合は、onRequestPermissionsResult のコールバックは呼ばれない.
     *
     * @param activity    権限のリクエストを実行するActivity
     * @param permissions ユーザに付与を要求する権限の一覧
     * @param requestCode 権限リクエストの識別コード
     * @return 事由の説明を表示する必要がある場合は true
     */
    public static boolean requestPermissionsIfMissing(final Activity activity,
                                                      final List<String> permissions,
                                                      int requestCode) {
        List<String> requestPermissions = filterUngrantedPermissions(activity, permissions);
        // When nothing is ungranted, no request is made and false is returned.
        if (requestPermissions.size() <= 0) {
            return false;
        }
        // Only ungranted permissions are checked for a rationale, so granted ones never affect the
        // size comparison below.
        List<String> rationalePermissions = filterRationalePermissions(activity, requestPermissions);
        if (requestPermissions.size() != rationalePermissions.size()) {
            return true;
        }
        // At this point both lists have the same size, so the array holds every ungranted
        // permission.
        ActivityCompat.requestPermissions(activity, rationalePermissions.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * 必要な権限がない場合に権限付与の事由を表示なしで権限付与リクエストを実行する。
     *
     * @see PermissionUtils#requestMissingPermissions(Activity, List, int)
     */
    public static void requestRequiredPermissionsNow(final Activity activity, final int requestCode) {
        // Behaves like requestRequiredPermissions but never looks at the rationale state.
        PermissionUtils.requestMissingPermissions(activity, Arrays.asList(PermissionUtils.getRequiredPermissions(activity.getApplicationContext())), requestCode);
    }

    /**
     * 権限がない場合に権限付与の事由を表示なしで権限付与リクエストを実行する。
     *
     * @param activity    権限のリクエストを実行するActivity
     * @param permissions ユーザに付与を要求する権限の一覧
     * @param requestCode 権限リクエストの識別コード
     */
    public static void requestMissingPermissions(final Activity activity,
                                                 final List<String> permissions,
                                                 final int requestCode) {
        List<String> requestPermissions = filterUngrantedPermissions(activity, permissions);
        // When everything is already granted, no request is made, so onRequestPermissionsResult is
        // not called.
        if (requestPermissions.size() == 0) {
            return;
        }
        ActivityCompat.requestPermissions(activity, requestPermissions.toArray(new String[0]), requestCode);
    }

    /**
     * 任意の権限の付与をリクエストする。
     * 該当する権限のいずれも付与済みの場合と、拒否が選択されて、事由を説明する画面を表示する場合は、
     * onRequestPermissionsResult のコールバックは呼ばれない.
     *
     * @param activity    権限のリクエストを実行するActivity
     * @param requestCode 権限リクエストの識別コード
     */
    public static boolean requestOptionalPermissions(final Activity activity, int requestCode) {
        // Only the client's storage permissions are requested, with the same rationale handling as
        // requestRequiredPermissions.
        List<String> requestPermission = Arrays.asList(ClientFactory.createFidoClient(activity.getApplicationContext()).getStoragePermissions());
        return PermissionUtils.requestPermissionsIfMissing(activity, requestPermission, requestCode);
    }

    /**
     * 指定した権限に対して、ユーザが事由の説明を求めているかの判定.
     *
     * @param activity    権限のリクエストを実行するActivity
     * @param permissions 対象の権限一覧
     */
    public static boolean hasPermissionRationale(final Activity activity, String[] permissions) {
        // Stops at the first permission that calls for a rationale; an empty array gives false.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

}
