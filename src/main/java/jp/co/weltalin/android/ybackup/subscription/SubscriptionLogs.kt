/*
 * Builds the link-tracking modules for the subscription screens with CustomLogLinkModuleCreator:
 * each helper names one module and adds its links. The get*Links functions bundle several modules
 * into one CustomLogList for each screen variant. Private helpers are used only inside those
 * bundles, while the public ones, such as the dialog modules, can also be logged on their own.
 * Every get*Links list starts with navCloseLog() and ends with otherInfoLog().
 */
package jp.co.weltalin.android.ybackup.subscription

import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator
import jp.co.weltalin.android.customlog.CustomLogList
import jp.co.weltalin.android.customlog.CustomLogMap

import app.analytics.LogListUtils

class SubscriptionLogs : LogListUtils() {
    companion object {
        private fun configExperimentLog() = CustomLogLinkModuleCreator("cnf_exp").addLinks("lnk").get()
        private fun navCloseLog() = CustomLogLinkModuleCreator("nav").addLinks("close", "0").get()
        fun storeButtonLog() = CustomLogLinkModuleCreator("store").addLinks("btn", "0").get()
        fun supportLinkLog() = CustomLogLinkModuleCreator("support").addLinks("lnk", "0").get()
        private fun planCnButtonLog() = CustomLogLinkModuleCreator("plan_cn").addLinks("btn").get()
        private fun planRsButtonLog() = CustomLogLinkModuleCreator("plan_rs").addLinks("btn").get()
        private fun upsellButtonLog() = CustomLogLinkModuleCreator("upsell").addLinks("btn").get()
        private fun updatePayButtonLog() = CustomLogLinkModuleCreator("upd_pay").addLinks("btn").get()
        /**
         * Both addLinks calls run on the same creator inside apply, so get() produces one module
         * that carries both links.
         */
        fun upFailDialogLog() =
            CustomLogLinkModuleCreator("up_fail_dlg").apply {
                addLinks("hlp", "0")
                addLinks("close", "0")
            }.get()

        fun upAlrDialogLog() =
            CustomLogLinkModuleCreator("up_alr_dlg").apply {
                addLinks("hlp", "0")
                addLinks("close", "0")
            }.get()

        /**
         * All four bundles share this module, so changing its links changes the list of every
         * screen variant.
         */
        private fun otherInfoLog() =
            CustomLogLinkModuleCreator("othinfo").apply {
                addLinks("rule", "0")
                addLinks("pvcyplc", "0")
                addLinks("pvcyctr", "0")
                addLinks("law", "0")
                addLinks("attention", "0")
                addLinks("overseas", "0")
            }.get()

        /**
         * supportLinkLog is public for logging on its own, but among the bundles only getPlanLinks
         * includes it.
         */
        fun getPlanLinks(): CustomLogList<CustomLogMap> = LogListUtils.listOf(navCloseLog(), supportLinkLog(), planCnButtonLog(), otherInfoLog())
        fun getUpsellLinks(): CustomLogList<CustomLogMap> = LogListUtils.listOf(navCloseLog(), upsellButtonLog(), otherInfoLog())
        /**
         * This is the only bundle that includes configExperimentLog.
         */
        fun getPlanRsLinks(): CustomLogList<CustomLogMap> = LogListUtils.listOf(navCloseLog(), configExperimentLog(), planRsButtonLog(), otherInfoLog())
        fun getUpdatePayLinks(): CustomLogList<CustomLogMap> = LogListUtils.listOf(navCloseLog(), updatePayButtonLog(), otherInfoLog())
        fun upCmpDialogLog() = CustomLogLinkModuleCreator("up_cmp_dlg").addLinks("ok", "0").get()
        fun upOterDialogLog() = CustomLogLinkModuleCreator("up_oter_dlg").addLinks("close", "0").get()
        fun qpFailDialogLog() = CustomLogLinkModuleCreator("qp_fail_dlg").addLinks("ok", "0").get()
    }
}
