/*
 * Shows a monthly upload report. A presenter created on attach pushes results into the view
 * callbacks, which switch between success and failure layouts, fill in the id, nickname and date
 * range, and show an error dialog when the summary can't be fetched. When a summary arrives, the
 * count and size views fade in while a CountAnimator runnable posted to the fragment's Handler
 * steps the numbers up to their totals. The hosting activity is told of events through
 * ReportCallbacks and SummaryCallback when it implements them. The lateinit presenter and views
 * are set in onAttach and onCreateView, before onActivityCreated starts the presenter.
 */
package jp.co.weltalin.android.ybackup.report

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.core.BaseListener
import app.core.ComponentFactory
import app.dialog4.ConfirmDialogFragment
import app.dialog4.DialogResultDispatcher
import app.ui.anim.AnimationHelper
import app.ui.anim.FileSizeFormatter
import v4.UploadSummary
import boxhome.UploadSummaryPresenter
import boxhome.UploadSummaryPresenterImpl
import boxhome.UploadSummaryView
import java.util.Calendar
import jp.co.weltalin.android.ybackup.R

class ReportFragment : Fragment(), UploadSummaryView, DialogResultDispatcher.ButtonClickListener {
    /**
     * Assigned in onAttach and replaceable through setPresenter; reading it before onAttach throws
     * because it is lateinit.
     */
    private lateinit var reportPresenter: UploadSummaryPresenter

    /**
     * Created in onCreateView and assigned to every fading view in showUploadSummary, so they all
     * share one animation instance.
     */
    private lateinit var fadeInAnimation: AlphaAnimation
    private lateinit var fileSizeView: TextView
    private lateinit var fileSizeUnitView: TextView
    private lateinit var fileCountView: TextView

    /**
     * Set only when the host activity implements the interface and null otherwise, so every call
     * goes through a safe call.
     */
    private var reportListener: ReportCallbacks? = null
    private var summaryListener: SummaryCallback? = null
    /**
     * Handler() binds to the looper of the thread that constructs the fragment; CountAnimator
     * posts all its ticks here.
     */
    private val handler = Handler()

    companion object {
        private const val REQUEST_CODE_UPLOAD_SUMMARY_ERROR = 1
        private const val TAG_GET_UPLOAD_SUMMARY_ERROR_DIALOG = "tag_get_upload_summary_error_dialog"
        private const val FADE_IN_ANIMATION_MILLIS = 2000L

        // Number of ticks the count-up is spread over when it would otherwise run longer than COUNT_UP_TO_MS
        const val COUNT_ANIMATION_FRAMES = 312L
        // Delay between count-up ticks.
        const val COUNT_ANIMATION_TICK_MS = 16L
        // A count above 5000 / 16 = 312.5, so 313 or more, would run longer than this at one file
        // per tick, which makes CountAnimator spread the count over COUNT_ANIMATION_FRAMES ticks
        // instead.
        const val COUNT_UP_TO_MS = 5000L
    }


    interface ReportCallbacks : BaseListener {
        fun onRetryClicked()
        fun onErrorDialogPositive()
        fun onErrorDialogShown()
        fun onReportFailed()
    }

    interface SummaryCallback {
        fun onSummaryReady(uploadSummary: UploadSummary)
    }

    /**
     * Consumes every button of the upload-summary error dialog but forwards only the positive one;
     * other request codes return false so they are left to other handlers.
     */
    override fun onButtonClick(requestCode: Int, event: DialogResultDispatcher.ButtonType, bundle: Bundle?): Boolean {
        when (requestCode) {
            REQUEST_CODE_UPLOAD_SUMMARY_ERROR -> {
                when (event) {
                    DialogResultDispatcher.ButtonType.POSITIVE -> {
                        reportListener?.onErrorDialogPositive()
                    }
                    else -> {
                    }
                }
                return true
            }
        }
        return false
    }

    override fun showError() {
        val rootView = view
        // Presenter callbacks may arrive while the fragment is detached, being removed or without
        // a view; this and the other view updates return early then.
        if (!isAdded || isRemoving || rootView == null) {
            return
        }

        rootView.findViewById<LinearLayout>(R.id.success_report_linear_layout)?.visibility = View.INVISIBLE
        val linearLayout = rootView.findViewById<LinearLayout>(R.id.failure_report_linear_layout)
        linearLayout?.visibility = View.VISIBLE
        val button = rootView.findViewById<Button>(R.id.button_report_retry_button)
        // Replaces any earlier listener, so repeated errors don't stack handlers; retry asks the
        // presenter to refresh before telling the host.
        button?.setOnClickListener {
            reportPresenter.refresh()
            reportListener?.onRetryClicked()
        }
        reportListener?.onReportFailed()
    }

    override fun showYid(yid: String) {
        val rootView = view
        if (!isAdded || isRemoving || rootView == null) {
            return
        }
        rootView.findViewById<TextView>(R.id.text_yahoo_japan_id)?.text = yid
    }

    override fun showUserName(nickname: String) {
        val rootView = view
        if (!isAdded || isRemoving || rootView == null) {
            return
        }
        rootView.findViewById<TextView>(R.id.text_yahoo_japan_nickname)?.text =
            getString(R.string.backup_report_yahoo_nickname, nickname)
    }

    override fun showUploadSummaryError() {
        // Showing a dialog fragment after state has been saved throws, so the dialog is only shown
        // while resumed.
        if (!isResumed) {
            return
        }
        val builder = ConfirmDialogFragment.Builder()
        builder.setTitle(getString(R.string.backup_report_get_upload_summary_error_dialog_title))
        builder.setMessage(getString(R.string.backup_report_get_upload_summary_error_dialog_message))
        builder.setPositiveButton(getString(R.string.close))
        builder.setCancelable(true)
        // Links the dialog back to this fragment with the request code that onButtonClick matches.
        builder.setTargetFragment2(this, REQUEST_CODE_UPLOAD_SUMMARY_ERROR)
        fragmentManager?.let {
            builder.build().show(it, TAG_GET_UPLOAD_SUMMARY_ERROR_DIALOG)
        }
        reportListener?.onErrorDialogShown()
    }

    override fun showNoYid() {
        val rootView = view
        if (!isAdded || isRemoving || rootView == null) {
            return
        }
        rootView.findViewById<TextView>(R.id.text_yahoo_japan_id)?.visibility = View.GONE
    }

    override fun showNoUserName() {
        val rootView = view
        if (!isAdded || isRemoving || rootView == null) {
            return
        }
        rootView.findViewById<TextView>(R.id.text_yahoo_japan_nickname)?.visibility = View.GONE
    }

    override fun showUploadSummary(uploadSummary: UploadSummary) {
        val rootView = view
        if (!isAdded || isRemoving || rootView == null) {
            return
        }

        rootView.findViewById<LinearLayout>(R.id.success_report_linear_layout)?.visibility = View.VISIBLE
        rootView.findViewById<LinearLayout>(R.id.failure_report_linear_layout)?.visibility = View.INVISIBLE
        fileSizeView.animation = fadeInAnimation
        fileSizeUnitView.animation = fadeInAnimation
        fileCountView.animation = fadeInAnimation
        rootView.findViewById<LinearLayout>(R.id.layout_upload_summary_info)?.visibility = View.VISIBLE
        rootView.findViewById<TextView>(R.id.text_report_upload_media_file_count_prefix)?.animation = fadeInAnimation
        rootView.findViewById<TextView>(R.id.text_report_upload_media_file_count_suffix)?.animation = fadeInAnimation
        showUploadDates(uploadSummary)

        // The first tick runs on a later pass of the message loop rather than inline, and each
        // tick reschedules itself until the totals are reached.
        handler.post(CountAnimator(handler, fileCountView, fileSizeView, fileSizeUnitView, uploadSummary))

        summaryListener?.onSummaryReady(uploadSummary)
    }

    private fun showUploadDates(uploadSummary: UploadSummary) {
        val rootView = view
        if (!isAdded || isRemoving || rootView == null) {
            return
        }

        val start = Calendar.getInstance()
        start.timeInMillis = uploadSummary.period.start
        val end = Calendar.getInstance()
        end.timeInMillis = uploadSummary.period.end

        // Year and month come from the start only, and Calendar.MONTH is zero-based, so March
        // reads 2 and is shown as 3; the end contributes just its day, so a period from the 1st to
        // the 15th gives days 1 and 15.
        val year = start.get(Calendar.YEAR)
        val month = start.get(Calendar.MONTH) + 1
        val startDay = start.get(Calendar.DAY_OF_MONTH)
        val endDay = end.get(Calendar.DAY_OF_MONTH)

        rootView.findViewById<TextView>(R.id.text_report_date)?.text =
            getString(R.string.backup_report_date, year, month)
        rootView.findViewById<TextView>(R.id.text_report_cumulative_date)?.text =
            getString(R.string.backup_report_aggregate_date, year, month, startDay, endDay)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onAttach has built the presenter and onCreateView has bound the views, so the
        // presenter's callbacks can reach them from here on.
        reportPresenter.start()
    }

    override fun setPresenter(t: UploadSummaryPresenter) {
        reportPresenter = t
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity
        if (activity is ReportCallbacks) {
            reportListener = activity
        }
        if (activity is SummaryCallback) {
            summaryListener = activity
        }
        // Builds a new presenter on every attach, overriding any presenter set earlier through
        // setPresenter.
        reportPresenter = UploadSummaryPresenterImpl(this, ComponentFactory.createUploadQueue(context), ComponentFactory.createPhotoFetcher(context))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_report, container, false)
        // アニメーション生成
        fadeInAnimation = AnimationHelper.createFadeInAnimation(FADE_IN_ANIMATION_MILLIS)
        // ビューの取得
        fileSizeView = root.findViewById<TextView>(R.id.text_report_upload_media_file_size)!!
        // The !! makes a layout without these ids fail here rather than later in
        // showUploadSummary.
        fileSizeUnitView = root.findViewById<TextView>(R.id.text_report_upload_media_file_size_unit)!!
        fileCountView = root.findViewById<TextView>(R.id.text_report_upload_media_file_count)!!
        return root
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference on detach so later presenter callbacks reach no report
        // listener.
        if (reportListener != null) {
            reportListener = null
        }
    }

    // Counts the shown file count and size up to the summary's totals, one step per tick
    private class CountAnimator(
        private val handler: Handler,
        private val countView: TextView,
        private val sizeView: TextView,
        private val sizeUnitView: TextView,
        private val uploadSummary: UploadSummary
    ) : Runnable {
        /**
         * Values currently on screen; both start at zero and grow by the steps on each tick.
         */
        private var accumulatedCount = 0
        private var accumulatedSize = 0L

        private val countStep: Int
        private val sizeStep: Long

        /**
         * With count 0 both steps are zero, so the first run ends at once on the totals. With
         * count 1000, 1000 × 16 = 16000 > 5000, so countStep is 1000 / 312 = 3 and sizeStep is
         * size / 312, about 312 ticks. With count 100, 1600 ≤ 5000, so it adds one file and size /
         * 100 per tick over 100 ticks.
         */
        init {
            if (uploadSummary.count == 0) {
                countStep = 0
                sizeStep = 0L
            } else if (COUNT_UP_TO_MS < uploadSummary.count * COUNT_ANIMATION_TICK_MS) {
                countStep = (uploadSummary.count / COUNT_ANIMATION_FRAMES).toInt()
                sizeStep = uploadSummary.size / COUNT_ANIMATION_FRAMES
            } else {
                countStep = 1
                sizeStep = uploadSummary.size / uploadSummary.count
            }
        }

        private fun splitSizeText(size: Long): Pair<String, String> {
            val formatSize = FileSizeFormatter.formatSize(size)
            // Takes the last three characters of the formatted text as the unit and the rest as
            // the number, so the text must be at least three characters long.
            val sizeText: String = formatSize.substring(0, formatSize.length - 3)
            val unitText: String = formatSize.substring(sizeText.length)
            return Pair(sizeText, unitText)
        }

        private fun updateViews(count: Int, size: Long) {
            countView.text = count.toString()
            val (firstText, lastText) = splitSizeText(size)
            sizeView.text = firstText
            sizeUnitView.text = lastText
        }

        override fun run() {
            accumulatedCount += countStep
            accumulatedSize += sizeStep
            // Stops once either total is reached, so a size step of zero still ends when the count
            // catches up; the final update then shows the exact totals, absorbing remainders from
            // integer division.
            if (accumulatedCount < uploadSummary.count && accumulatedSize < uploadSummary.size) {
                updateViews(accumulatedCount, accumulatedSize)
                handler.postDelayed(this, COUNT_ANIMATION_TICK_MS)
            } else {
                updateViews(
                    uploadSummary.count, // 最終的な値を設定する（割り切れない場合等に発生する誤差を無きものにする
                    uploadSummary.size
                )
            }
        }
    }
}
