/*
 * Maps integer area codes to AVAILABLE, GDPR or UNKNOWN.
 */
package app.area

/**
 * GDPRエリアタイプを表す列挙型
 */
enum class AreaType(val code: Int) {
    /**
     * 非GDPR対象エリア
     */
    AVAILABLE(0),

    /**
     * GDPR対象エリア
     */
    GDPR(1),

    /**
     * 未判定、または不明なエリアコード
     */
    UNKNOWN(-1);

    companion object {
        /**
         * コード値からAreaTypeを取得
         *
         * @param code エリアコード
         * @return 対応するAreaType、見つからない場合はUNKNOWN
         */
        fun fromCode(code: Int): AreaType {
            // Linear scan over all entries. For example, fromCode(1) gives GDPR, while fromCode(3)
            // finds no match and falls through to UNKNOWN.
            for (areaType in entries.toTypedArray()) {
                if (areaType.code == code) {
                    return areaType
                }
            }
            return UNKNOWN
        }
    }
}
