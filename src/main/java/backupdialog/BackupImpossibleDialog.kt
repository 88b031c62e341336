/*
 * Shows a dialog listing items that cannot be backed up, in a grid whose columns and spacing
 * depend on how many items there are. onCreateDialog inflates the content view, builds the
 * presenter with this fragment as its view and starts loading. When the presenter calls
 * showFailedItems, the RecyclerView inside that inflated view is filled. The help and close
 * buttons open a support page or dismiss the dialog, and each click is logged through the
 * analytics logger that onCreateDialog also uses to send a page log. When shouldStartBackup is
 * set, dismissal reports back to the target fragment.
 */
package backupdialog

import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsLogger
import app.backup.BackupImpossibleItem
import app.backup.BackupImpossibleItemsPresenter
import app.core.ComponentFactory
import app.dialog.RetainingDialogFragment
import app.info.GridSpacingDecoration
import app.util.BrowserLauncher
import backupitems.BackupImpossibleAdapter
import jp.co.weltalin.android.ybackup.R
import jp.co.weltalin.android.ybackup.backup.status.StatusListener
import jp.co.weltalin.android.ybackup.utils.concurrent.ConcurrentDuplicationChecker
import jp.co.weltalin.android.ybackup.utils.concurrent.TryableChecker

/**
 * shouldStartBackup is read only in onDismiss, where it decides whether the target fragment gets a
 * result.
 */
class BackupImpossibleDialog (private val shouldStartBackup: Boolean = false): RetainingDialogFragment(), View.OnClickListener,
        StatusListener {

    /**
     * Replaced with a new adapter each time setupRecyclerView runs.
     */
    private lateinit var adapter: BackupImpossibleAdapter

    private lateinit var presenter: BackupImpossibleItemsPresenter

    /**
     * Assigned before presenter.load, so showFailedItems can reach the RecyclerView even if items
     * arrive right away.
     */
    private lateinit var dialogContentView: View

    private lateinit var customLoggerClient: AnalyticsLogger

    /**
     * onActivityCreated
     */
    override fun onActivityCreated(arg0: Bundle?) {
        super.onActivityCreated(arg0)
        // Runs after onCreateDialog, so the dialog's window normally exists by the time its size
        // is set.
        setDialogWindowSize()
    }

    /**
     * ダイアログのWindowのサイズを設定する.
     */
    private fun setDialogWindowSize() {
        val dialog = dialog ?: return
        val window = dialog.window ?: return
        // Full screen width, with the height following the content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window.setBackgroundDrawableResource(R.drawable.first_backup_settings_dialog_background)
    }

    /**
     * ダイアログクリックリスナー
     */
    override fun onClick(view: View) {
        val dialog = dialog ?: return
        // Dismisses only a dialog that is showing, so a repeated click does nothing.
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /**
     * onCreateDialog
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        // Inflated without a parent; it is attached by setContentView below.
        dialogContentView = LayoutInflater.from(context).inflate(R.layout.dialog_backup_impossible, null)
        presenter = BackupImpossibleItemsPresenter(this,
            ComponentFactory.provideGetBackupImpossibleItems(requireContext()))
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The fragment itself receives the dismissal, so onDismiss below runs whenever the dialog
        // closes.
        dialog.setOnDismissListener(this)
        // Outside taps cannot close it; only the buttons or the back key can.
        dialog.setCanceledOnTouchOutside(false)
        // Loading starts before setContentView, which is fine because showFailedItems works on
        // dialogContentView rather than on the dialog.
        presenter.load()
        dialog.setContentView(dialogContentView)
        // The buttons are looked up after setContentView; if a view is missing, that button simply
        // gets no handler.
        val helpButton = dialog.findViewById<Button>(R.id.button_confirm_help)
        if (helpButton != null) {
            helpButton.setOnClickListener {
                onHelpClick(it)
            }
        }
        val closeButton = dialog.findViewById<Button>(R.id.button_close)
        if (closeButton != null) {
            closeButton.setOnClickListener {
                onCloseClick(it)
            }
        }
        // Created after load, so it must not be used in showFailedItems; the button handlers and
        // sendPageLog use it.
        customLoggerClient = AnalyticsLogger(requireContext(),AnalyticsLogger.PageData.BACKUP_STATUS)
        sendPageLog()
        return dialog
    }

    /**
     * バックアップできない項目の一覧を表示する.
     */
    override fun showFailedItems(failedItems: List<BackupImpossibleItem>) {
        setupRecyclerView(dialogContentView, failedItems)
    }

    /**
     * アイテム一覧RecyclerViewセットアップ
     *
     * @param itemsList バックアップできない項目のリスト.
     */
    private fun setupRecyclerView(rootView: View, itemsList: List<BackupImpossibleItem>): RecyclerView {
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view)!!
        // Defaults to two columns. For example, five items give three rows, two items give one
        // row, one item gets a single column, and zero items leave two columns with no decoration.
        var columnCounts = 2

        // Recyclerview2行以上表示
        if (itemsList.size > 2) {
            // ScrollViewの高さ固定
            val scrollView = rootView.findViewById<ScrollView>(R.id.scroll_view)!!
            // With three or more items, the scroll view gets a fixed height and a frame, and
            // spacing is applied on every dimension so that the rows scroll inside it.
            scrollView.setBackgroundResource(R.drawable.frame_backup_impossible_recycler_view)
            val params = scrollView.layoutParams
            val fixHeightDimension = resources.getDimensionPixelSize(R.dimen.backup_impossible_scroll_view_fix_height)
            // Uses the fixed pixel height from resources, replacing the height the scroll view had
            // from its layout.
            params.height = fixHeightDimension
            scrollView.bringToFront()
            recyclerView.addItemDecoration(
                GridSpacingDecoration(
                    rootView.context,
                    R.dimen.backup_impossible_grid_space,
                    R.dimen.backup_impossible_grid_space,
                    R.dimen.backup_impossible_grid_space,
                    columnCounts
                )
            )
        }
        // RecyclerView 1行目セット
        else if (itemsList.size == 2) {
            // With exactly two items there is one row, so the third spacing uses grid_zero_space
            // instead of the grid space.
            recyclerView.addItemDecoration(
                GridSpacingDecoration(
                    rootView.context,
                    R.dimen.backup_impossible_grid_space,
                    R.dimen.backup_impossible_grid_space,
                    R.dimen.grid_zero_space,
                    columnCounts
                )
            )
        }
        // RecyclerView 1 列のセット
        else if (itemsList.size == 1) {
            // A single item takes the whole width, with no spacing decoration.
            columnCounts = 1
        }
        val context = rootView.context
        // The adapter also receives the column count, so its item layout can follow the grid.
        adapter = BackupImpossibleAdapter(
            contextType = context,
            items = itemsList,
            checker = ConcurrentDuplicationChecker.create(),
            tryableChecker = TryableChecker.create(),
            colmnCountType = columnCounts
        )

        recyclerView.layoutManager = GridLayoutManager(context, columnCounts)
        recyclerView.adapter = adapter
        return recyclerView
    }

    /**
     * ヘルプボタン押下
     *
     * @param view View
     */
    private fun onHelpClick(view: View) {
        val url = Uri.parse("https://support.example/s/article/H000013912")
        // Opens the support article in a browser; the click is logged with the same names that
        // BackupImpossibleLog declares.
        BrowserLauncher.launch(activity, url)
        customLoggerClient.logClick("bak_imp_dlg", "hlp")
    }

    /**
     * 閉じるボタン押下
     *
     * @param view View
     */
    private fun onCloseClick(view: View) {
        // dismiss triggers onDismiss, so the result for the target fragment may be sent before
        // this click is logged.
        dismiss()
        customLoggerClient.logClick("bak_imp_dlg", "close")
    }

    private fun sendPageLog() {
        // Sends the page view together with the link list, which declares the close and hlp links
        // logged by the button handlers.
        customLoggerClient.logViewListWithStatus(
            linkData = BackupImpossibleLog.buildLogList()
        )
    }

    /**
     * The presenter is built in onCreateDialog, so the one passed here replaces it.
     */
    override fun setPresenter(presenter: BackupImpossibleItemsPresenter) {
        this.presenter = presenter
    }

    /**
     * OnStartBackup Callback
     */
    override fun onBackupStart() {
    }

    /**
     * OnFinishBackup Callback
     */
    override fun onBackupFinish() {
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (shouldStartBackup) {
            // Sends result code 0 with no data; when there is no target fragment, nothing is sent.
            targetFragment?.onActivityResult(targetRequestCode, 0, null)
        }
    }

    companion object
}
