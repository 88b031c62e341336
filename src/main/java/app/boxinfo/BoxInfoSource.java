package app.boxinfo;

import app.backup.model.BackupItem;
import app.util.Result;

import app.model2.BoxMemberInfo;
import app.model2.BoxUserState;

import app.result.BoxResult;

import java.util.HashMap;
import java.util.List;

import jp.co.weltalin.android.ybackup.exceptions.BoxInfoException;

/**
 * BOX の情報を取得するための抽象インターフェース。
 * アカウント状態、メンバー情報、アイテムリスト、ユーザー登録などの操作を定義する。
 * 実装クラス（{@link BoxInfoApi}、{@link BoxInfoPreferences}、
 * {@link CachingBoxInfoSource} など）がこのインターフェースを実装する。
 */
public interface BoxInfoSource {

    /** メンバー情報のキャッシュを無効化し、次回取得時にリモートから再取得させる。 */
    void invalidateMemberInfo();

    /** BOX アカウント情報のキャッシュを無効化し、次回取得時にリモートから再取得させる。 */
    void invalidateAccountInfo();

    /** BOX 上のアイテムを作成する。 */
    BoxResult<Integer> createItem(String filename, String mimeType);

    /** BOX ユーザーを新規登録する。 */
    void registerUser() throws BoxInfoException;

    /** パラメータを変換する。 */
    @Deprecated
    HashMap<String, String> convertParams(HashMap<String, String> params);

    /**
     * BOX アカウント情報を取得する。
     *
     * @return アカウントのサービスユーザー状態
     */
    BoxUserState getAccountInfo() throws BoxInfoException;

    /**
     * BOX メンバー情報を取得する。
     *
     * @return メンバーの各種フラグ情報
     */
    BoxMemberInfo getMemberInfo() throws BoxInfoException;

    /**
     * BOX上のアイテム一覧を取得する。
     *
     * @param useCache キャッシュを使用するかどうか
     * @return BOX上のアイテムリスト
     */
    @Deprecated
    Result<List<BackupItem>> getItemList(boolean useCache);

}
