package billing

/**
 * A subscription screen that is told when the user closes it from the toolbar.
 */
interface CancellableFragment {
    fun onCloseClicked()
}
