/*
 * Each constant overrides getLabel to give the lowercase string logged under trigger, so WORKER is
 * logged as worker.
 */
package app.update2

/**
 * アップデートチェックトリガーの種別を定義する。
 * アップデートチェックログ出力時の実行コンテキスト記録に使用する。
 */
enum class UpdateCheckTrigger {
    WORKER {
        override fun getLabel(): String {
            return "worker"
        }
    },
    ACTIVITY {
        override fun getLabel(): String {
            return "activity"
        }
    };

    abstract fun getLabel(): String
}
