package jp.co.weltalin.android.ybackup.restore.vcf

import app.core.BasePresenter

/**
 * Presenter of the contacts backup list; start loads the list into the view.
 */
interface VcfLoader : BasePresenter {
    fun start()
}
