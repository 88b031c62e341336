package app.boxinfo;

import app.model2.BoxMemberInfo;
import app.model2.BoxUserState;

/**
 * BOX情報の取得結果をキャッシュするための {@link BoxInfoSource} 拡張インターフェース。
 * キャッシュの確認と保存のための API を追加で提供する。
 */
public interface BoxInfoCache extends BoxInfoSource {

    /** アカウント情報をキャッシュ済みかどうかを返す。 */
    boolean isCached();

    /** アカウント情報をキャッシュに保存する。 */
    void saveAccountInfo(BoxUserState boxUserState);

    /** メンバー情報をキャッシュに保存する。 */
    void saveMemberInfo(BoxMemberInfo boxMemberInfo);

    /** メンバー情報をキャッシュ済みかどうかを返す。 */
    boolean isMemberInfoCached();

}
