/*
 * Presenter contract for the Box home screen, with start and pause.
 */
package boxhome

import app.core.BasePresenter

interface BoxHomePresenter : BasePresenter {
    fun start()
    fun pause()
}
