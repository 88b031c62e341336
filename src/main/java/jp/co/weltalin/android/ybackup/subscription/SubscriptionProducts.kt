/*
 * Picks the subscription product id by build type, where the first check that returns true wins;
 * since isProductionBuild returns true, the production id is always returned.
 */
package jp.co.weltalin.android.ybackup.subscription

class SubscriptionProducts {
    companion object ProductIdsCompanion {
        fun getSubscriptionProductId(): String {
            return when {
                isProductionBuild() -> "prod_ybackup_subscription"
                isStagingBuild() -> "stg_ybackup_subscription"
                else -> "test_ybackup_subscription"
            }
        }

        private fun isProductionBuild(): Boolean {
            return true
        }

        private fun isStagingBuild(): Boolean {
            return false
        }
    }
}
