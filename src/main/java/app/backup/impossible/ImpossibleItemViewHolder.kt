/*
 * Shows one item that cannot be backed up as a square thumbnail with a date line, and reacts to
 * click and long-click states. bind() resets the views and hands the item to the presenter, which
 * calls back into the BackupListPresenter methods here. onDownloadStarted and onBackupStarted set
 * the date text and start a Glide load, and ImageLoadListener finishes it by revealing the overlay
 * or posting an error. Every callback carries the position it was issued for and is ignored when
 * the holder's adapterPosition has changed, so a recycled holder does not take another item's
 * results.
 */
package app.backup.impossible

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.backup.BackupImpossibleItem
import app.backup.impossible2.BackupListPresenter
import app.backup.impossible2.BackupListView
import app.backup.impossible2.FileKind
import app.presenter.DefaultItemPresenter
import app.util.Preconditions
import app.util2.DateFormatCache
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import jp.co.weltalin.android.ybackup.R

/**
 * バックアップできない写真表示用ViewHolder
 * text/imageを含む
 */
class ImpossibleItemViewHolder(v: FrameLayout, handler: Handler) : RecyclerView.ViewHolder(Preconditions.checkNotNull(v)), BackupListPresenter {

    private val imageParent: View = Preconditions.checkNotNull(v.findViewById(R.id.image_parent))
    private val imageChildContainer: View = Preconditions.checkNotNull(v.findViewById(R.id.image_child_container))
    /**
     * The container's original background is kept as a ConstantState so bind() can build a fresh
     * copy, undoing the solid colour that onFileLongClicked puts there.
     */
    private val containerBackgroundState: Drawable.ConstantState? = imageChildContainer.background?.constantState
    private val thumbnailView: ImageView = Preconditions.checkNotNull(v.findViewById(R.id.imageview_thumbnail))
    private val placeholderView: ImageView = Preconditions.checkNotNull(v.findViewById(R.id.imageview_placeholder))
    //動画表示用のマーク
    private val overlayView: View = Preconditions.checkNotNull(v.findViewById(R.id.ic_overlay))
    private val textView: TextView = Preconditions.checkNotNull(v.findViewById(R.id.text))
    private val handler: Handler = Preconditions.checkNotNull(handler)
    private val context: Context = Preconditions.checkNotNull(thumbnailView.context)
    private var highlightColor: Int = context.resources.getColor(R.color.high_light_gray, null)
    private lateinit var presenter: BackupListView
    /**
     * Cleared at each bind and set only by ImageLoadListener when a thumbnail arrives.
     */
    private var imageLoaded = false

    init {
        // Sets a default presenter so the lateinit `presenter` is ready before bind() runs.
        // setPresenter must not use `glide`, because that property is initialized after this
        // block.
        setPresenter(DefaultItemPresenter())
    }

    /**
     * Shared builder that every thumbnail request in bindDateText starts from: no animation,
     * center-crop, and a 100 ms cross-fade.
     */
    private val glide: RequestBuilder<Drawable> = Glide.with(context).setDefaultRequestOptions(RequestOptions.noAnimation().centerCrop()).asDrawable().transition(DrawableTransitionOptions.withCrossFade(100))
    @SuppressLint("CheckResult")
    fun bind(backupImpossibleItem: BackupImpossibleItem, size: Int, position: Int) {
        Preconditions.checkNotNull(backupImpossibleItem)
        // Movie kinds get their icon as the overlay background, while other kinds get 0, which
        // removes any icon left from an earlier item.
        val fileKind: FileKind = FileKind.fromType(backupImpossibleItem.backupItem.kind)
        if (fileKind.isMovie) {
            overlayView.setBackgroundResource(fileKind.iconRes)
        } else {
            overlayView.setBackgroundResource(0)
        }
        // The overlay stays hidden until ImageLoadListener.onResourceReady makes it visible.
        overlayView.visibility = View.INVISIBLE
        imageChildContainer.background = containerBackgroundState?.newDrawable()
        // Width and height both take size, so the thumbnail is always square.
        val params = FrameLayout.LayoutParams(size, size)
        thumbnailView.layoutParams = params
        // Clears the previous bitmap so a recycled holder does not show the old item's image while
        // the new load runs.
        thumbnailView.setImageBitmap(null)
        imageLoaded = false
        presenter.showBackupItem(backupImpossibleItem, position)
    }

    private fun bindDateText(callback: BackupListPresenter.ErrorCallback?, localPath: String, createdDate: Long, modifiedDate: Long, datePrefixRes: Int, contentUri: String, position: Int) {
        // Drops the call when this holder has been rebound to another position since the request
        // was made.
        if (adapterPosition != position) {
            return
        }
        val builder = glide
        // Cache key built by string concatenation, e.g. "/a.jpg", 1000 and 2000 give
        // "/a.jpg10002000", so a changed date forces Glide to reload rather than reuse the cached
        // thumbnail.
        val signature = ObjectKey(localPath + createdDate + modifiedDate)
        // Only the modified-date label shows modifiedDate; any other prefix, such as the
        // shooting-date one, shows createdDate.
        val text = DateFormatCache.getFormatter("yyyy/MM/dd HH:mm").format(if (datePrefixRes == R.string.impossible_data_modified_date) modifiedDate else createdDate)
        val dateTimeText = context.getString(datePrefixRes, text)
        textView.text = dateTimeText
        val options: RequestOptions = RequestOptions.signatureOf(signature)
        loadImage(callback, localPath, contentUri, position, builder.apply(options), thumbnailView)
    }

    private fun loadImage(callback: BackupListPresenter.ErrorCallback?, localPath: String, contentUri: String, position: Int, builder: RequestBuilder<Drawable>, view: ImageView) {
        // A non-empty contentUri takes precedence; an empty one gives null, so the load falls back
        // to localPath.
        val targetUri = if (TextUtils.isEmpty(contentUri)) null else Uri.parse(contentUri)
        builder.load(targetUri ?: localPath).listener(ImageLoadListener(localPath, callback, this, position)).into(view)
    }

    /** Shows the loading drawable on the placeholder view. */
    override fun onFileClicked(listItemDrawables: FileKind, position: Int) {
        // Ignores clicks reported for a position this holder no longer shows.
        if (position != adapterPosition) {
            return
        }
        placeholderView.visibility = View.VISIBLE
        placeholderView.setImageResource(listItemDrawables.loadingThumbRes)
    }

    /** Shows the impossible drawable on the placeholder view and highlights the container. */
    override fun onFileLongClicked(listItemDrawables: FileKind, position: Int) {
        if (position != adapterPosition) {
            return
        }
        overlayView.visibility = View.INVISIBLE
        placeholderView.visibility = View.VISIBLE
        placeholderView.setImageResource(listItemDrawables.impossibleThumbRes)
        // This colour stays until the next bind() restores the saved background.
        imageChildContainer.setBackgroundColor(context.resources.getColor(R.color.high_light_gray))
    }

    /** Puts file date text and loads the thumbnail. */
    override fun onDownloadStarted(callback: BackupListPresenter.ErrorCallback?, localPath: String, createdDate: Long, modifiedDate: Long, contentUri: String, position: Int) {
        // Same flow as onBackupStarted, except that the text uses the shooting-date label and
        // createdDate.
        bindDateText(callback, localPath, createdDate, modifiedDate, R.string.impossible_data_shooting_date, contentUri, position)
    }

    /** Does nothing. */
    @TargetApi(Build.VERSION_CODES.Q)
    override fun showLocalThumb(callback: BackupListPresenter.ErrorCallback?, localPath: String, createdDate: Long, modifiedDate: Long, contentUri: String, position: Int) {}

    /** Puts file date text and loads the thumbnail. */
    override fun onBackupStarted(callback: BackupListPresenter.ErrorCallback?, localPath: String, createdDate: Long, modifiedDate: Long, contentUri: String, position: Int) {
        // Uses the modified-date label, so bindDateText formats modifiedDate.
        bindDateText(callback, localPath, createdDate, modifiedDate, R.string.impossible_data_modified_date, contentUri, position)
    }

    /** Does nothing. */
    override fun showCacheThumb(callback: BackupListPresenter.ErrorCallback?, localPath: String, position: Int) {}

    /**
     * Holds the position of the request so the error callback reports the item the load was
     * started for.
     */
    internal class ImageLoadListener(private val localPath: String, private val callback: BackupListPresenter.ErrorCallback?, private val holder: ImpossibleItemViewHolder, private val position: Int) : RequestListener<Drawable?> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>, isFirstResource: Boolean): Boolean {
            if (callback != null) {
                // Posted through the holder's handler, so onError runs on that handler's thread,
                // not inside Glide's callback.
                holder.handler.post { callback.onError(e, localPath, position) }
            }
            // Returning true tells Glide the failure is handled, so the target's own failure
            // handling is skipped.
            return true
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable?>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            // On success the overlay becomes visible, showing the movie icon for movies or nothing
            // otherwise, and the placeholder is hidden.
            holder.overlayView.visibility = View.VISIBLE
            holder.placeholderView.visibility = View.INVISIBLE
            holder.imageLoaded = true
            // Returning false lets Glide place the drawable into the thumbnail view.
            return false
        }
    }

    override fun setPresenter(presenter: BackupListView) {
        this.presenter = Preconditions.checkNotNull(presenter)
        // Registers this holder as the target of the presenter's callbacks. This runs from init
        // before glide is set, so it must not touch that property.
        this.presenter.attachPresenter(this)
    }

    companion object {
        private val TAG = ImpossibleItemViewHolder::class.java.simpleName
    }
}
