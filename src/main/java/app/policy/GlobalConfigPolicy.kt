/*
 * Enabled exactly when globalConfig.isTutorialShown is true, read again on each isEnabled call.
 */
package app.policy

import app.backup2.GlobalConfig

/**
 * GlobalConfig の設定値に従うポリシー
 */
class GlobalConfigPolicy(
    private val globalConfig: GlobalConfig,
) : Policy {

    override fun isEnabled(): Boolean {
        return globalConfig.isTutorialShown
    }
}
