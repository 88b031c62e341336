package backupitems

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import app.backup.BackupImpossibleItem
import app.backup.impossible.ImpossibleItemViewHolder
import app.backup.impossible2.BackupListPresenter
import app.backup.impossible2.BackupListView
import app.backup.impossible2.FileKind
import app.model.ThumbData
import jp.co.weltalin.android.ybackup.R
import jp.co.weltalin.android.ybackup.utils.concurrent.ConcurrentDuplicationChecker
import jp.co.weltalin.android.ybackup.utils.concurrent.TryableChecker

/**
 * Grid of the files that cannot be backed up (BackupImpossibleDialog). Each cell is a square of
 * the screen width divided by the column count. A thumbnail that failed to load is not tried again
 * while tryableChecker holds it (12 hours), and the same file is never loaded twice at once.
 */
class BackupImpossibleAdapter(
    private val contextType: Context,
    private val items: List<BackupImpossibleItem>,
    private val checker: ConcurrentDuplicationChecker<String>,
    private val tryableChecker: TryableChecker<String>,
    private val colmnCountType: Int
) : RecyclerView.Adapter<ImpossibleItemViewHolder>() {

    private val handler = Handler(Looper.getMainLooper())

    private val cellSize: Int
        get() = contextType.resources.displayMetrics.widthPixels / colmnCountType.coerceAtLeast(1)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImpossibleItemViewHolder {
        val view = LayoutInflater.from(contextType)
            .inflate(R.layout.item_backup_impossible, parent, false) as FrameLayout
        val holder = ImpossibleItemViewHolder(view, handler)
        holder.setPresenter(ItemPresenter())
        return holder
    }

    override fun onBindViewHolder(holder: ImpossibleItemViewHolder, position: Int) {
        holder.bind(items[position], cellSize, position)
    }

    override fun getItemCount(): Int = items.size

    /**
     * One per view holder: shows the loading art, then the file's date and thumbnail; a failed
     * load is recorded and the cell shows the backup-impossible art.
     */
    private inner class ItemPresenter : BackupListView {
        private var holder: BackupListPresenter? = null

        override fun attachPresenter(presenter: BackupListPresenter) {
            holder = presenter
        }

        override fun showBackupItem(item: BackupImpossibleItem, position: Int) {
            val target = holder ?: return
            val media = item.backupItem
            val kind = FileKind.fromType(media.kind)
            val now = System.currentTimeMillis()
            if (!tryableChecker.isAllowed(media.path, now)) {
                target.onFileLongClicked(kind, position)
                return
            }
            try {
                checker.register(media.path)
            } catch (e: ConcurrentDuplicationChecker.DuplicationException) {
                target.onFileClicked(kind, position)
                return
            }
            target.onFileClicked(kind, position)
            target.onBackupStarted({ _, path, pos ->
                tryableChecker.recordAttempt(path, System.currentTimeMillis())
                checker.unregister(path)
                target.onFileLongClicked(kind, pos)
            }, media.path, media.modifiedTime, media.modifiedTime, media.contentUri ?: "", position)
            checker.unregister(media.path)
        }

        override fun showErrorDialog(thumbData: ThumbData) {
        }
    }
}
