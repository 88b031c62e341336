/*
 * Runs the delete and undo flow of the media detail pager: confirmation dialog, deletion through
 * the presenter, the removal animation, an undo snackbar, and dialogs for failed deletes and
 * failed undos. Dialog callbacks arrive through onDialogEvent and onButtonClick and are routed by
 * request code (5 confirm, 6 delete error, 7 undo error) to per-dialog handlers. Those handlers
 * log through BackupItemLogger and either call the presenter or open a help page. The presenter
 * reports results back through onDeleted, onUndoDeleteSuccess and the show…Error methods. The
 * nested PageAnimator changes the adapter's file list and animates the pages around each change,
 * using the shared Handler for delays. setPresenter must be called before any delete or undo,
 * because those paths dereference the presenter.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Method;
import java.util.List;

import anim.AnimatorEndAdapter;
import deletion.DeletedItem;
import app.dialog4.BasicDialogFragment;
import app.dialog4.DialogResultDispatcher.ButtonClickListener;
import app.dialog4.DialogResultDispatcher.ButtonType;
import app.dialog4.DialogResultDispatcher.DialogEvent;
import app.dialog4.DialogResultDispatcher.DialogEventListener;
import text.ErrorConsumer;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;
import app.dialog2.ProgressDialogFragment;
import app.util.BrowserLauncher;
import app.util.Preconditions;

/**
 * 詳細画面の表示を担当するクラスです。
 */
public class MediaDetailDeleteView implements BackupDetailPresenter, DialogEventListener, ButtonClickListener {

    /**
     * Used both to show the dialogs and to find the progress dialog again by its tag.
     */
    private final FragmentManager fragmentManager;
    /**
     * 画像ファイルを表示するViewPager
     */
    private final ViewPager viewPager;
    /**
     * ViewPager を介したアニメーションを管理するオブジェクトです。
     */
    private final PageAnimator pageAnimator;
    private final BackupItemLogger logger;
    private final FragmentActivity activity;
    private final View anchorView;
    private final MediaPagerAdapter pagerAdapter;
    /**
     * The undo snackbar currently on screen, or null. It is set in onDeleted, cleared by that
     * snackbar's own dismissal callback, and read by dismissSnackbarOnTouch.
     */
    private Snackbar snackbar;

    /**
     * Called with touches from the screen. On a finger-down outside the visible snackbar's hit
     * rectangle, it dismisses the snackbar, so tapping elsewhere ends the undo offer. Other
     * actions, and touches inside the snackbar, leave it alone.
     */
    public void dismissSnackbarOnTouch(MotionEvent motionEvent) {
        if (MotionEvent.ACTION_DOWN == motionEvent.getAction()) {
            if (snackbar != null && snackbar.isShown()) {
                Rect rect = new Rect();
                snackbar.getView().getHitRect(rect);
                if (!rect.contains((int)motionEvent.getX(), (int)motionEvent.getY())) {
                    snackbar.dismiss();
                }
            }
        }
    }

    /**
     * 削除済みアイテムの数です。
     */
    private int deletedCount;

    /**
     * Null until setPresenter runs; deleteCurrentItem, undoDelete and the snackbar's undo click
     * all call it.
     */
    private BackupItemDetailSource presenter;

    /**
     * Every argument is null-checked here, and the handler goes only to PageAnimator, which uses
     * it to delay steps of its animations.
     */
    MediaDetailDeleteView(FragmentActivity activity,
                          View anchorView,
                          ViewPager viewPager,
                          MediaPagerAdapter pagerAdapter,
                          Handler handler,
                          BackupItemLogger logger) {
        this.activity = Preconditions.checkNotNull(activity);
        this.fragmentManager = activity.getSupportFragmentManager();

        this.logger = Preconditions.checkNotNull(logger);
        this.anchorView = Preconditions.checkNotNull(anchorView);
        this.viewPager = Preconditions.checkNotNull(viewPager);
        this.pagerAdapter = Preconditions.checkNotNull(pagerAdapter);
        this.pageAnimator = new PageAnimator(this.pagerAdapter, this.viewPager, Preconditions.checkNotNull(handler));

        this.deletedCount = 0;
    }

    /**
     * A positive click logs the delete action and then deletes the page in view. A negative click
     * logs cancel and falls through to the empty default, and any other button type does nothing.
     */
    private void onDeleteDialogButton(ButtonType buttonType) {
        switch (buttonType) {
            case POSITIVE:
                logger.logAction("del_dlg", "delete", "0");
                deleteCurrentItem();
                return;
            case NEGATIVE:
                logger.logAction("del_dlg", "cancel", "0");
            default:
        }
    }

    /**
     * CREATE logs the dialog's full link map from DetailLogs. LINK_CLICK logs the help action and
     * opens the help page in a browser. Other events are ignored.
     */
    private void onDeleteDialogEvent(DialogEvent dialogEvent) {
        switch (dialogEvent) {
            case CREATE:
                logger.logCustomMap(DetailLogs.deleteDialogLog());
                return;
            case LINK_CLICK:
                logger.logAction("del_dlg", "hlp", "0");
                BrowserLauncher.openUrl(activity, "https://help.example/article/1001");
            default:
        }
    }

    /**
     * The failed-delete dialog has only a close button, so only NEGATIVE is logged.
     */
    private void onFailDeleteDialogButton(ButtonType buttonType) {
        switch (buttonType) {
            case NEGATIVE:
                logger.logAction("faildel_dlg", "close", "0");
            default:
        }
    }

    private void onFailDeleteDialogEvent(DialogEvent dialogEvent) {
        switch (dialogEvent) {
            case CREATE:
                logger.logCustomMap(DetailLogs.failDeleteDialogLog());
                return;
            case LINK_CLICK:
                logger.logAction("faildel_dlg", "hlp", "0");
                BrowserLauncher.openUrl(activity, "https://help.example/article/1002");
            default:
        }
    }

    /**
     * Retry logs and then replays the undo with the bundle the dialog carried back, which
     * showUndoError filled with the item's index and file.
     */
    private void onFailUndoDialogButton(ButtonType buttonType, Bundle bundle) {
        switch (buttonType) {
            case POSITIVE:
                logger.logAction("failund_dlg", "retry", "0");
                undoDelete(bundle);
                return;
            case NEGATIVE:
                logger.logAction("failund_dlg", "close", "0");
            default:
        }
    }

    private void onFailUndoDialogEvent(DialogEvent dialogEvent) {
        switch (dialogEvent) {
            case CREATE:
                logger.logCustomMap(DetailLogs.failUndoDialogLog());
                return;
            case LINK_CLICK:
                logger.logAction("failund_dlg", "hlp", "0");
                BrowserLauncher.openUrl(activity, "https://help.example/article/1002");
            default:
        }
    }

    /**
     * Decides whether to push the snackbar up by the navigation bar height. From API level 30 (R)
     * it always answers false, so no margin is added there.
     */
    @SuppressLint("PrivateApi")
    private boolean hasNavigationBar(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return false;
        }
        Resources resources = context.getResources();
        int resId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        // When the framework boolean exists, the qemu.hw.mainkeys system property read through
        // reflection overrides it: "1" means hardware keys and so no bar, "0" forces a bar. Any
        // failure leaves an empty string that matches neither, so the resource value decides.
        if (resId != 0) {
            // qemu.hw.mainkeys が設定されている場合はその値を優先します
            String SystemProperties;
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method method = clazz.getDeclaredMethod("get", String.class);
                method.setAccessible(true);
                SystemProperties = (String) method.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
                SystemProperties = "";
            }
            if ("1".equals(SystemProperties)) {
                return false;
            } else if ("0".equals(SystemProperties)) {
                return true;
            }
            return resources.getBoolean(resId);
        }
        // When the framework boolean is absent, a bar is assumed whenever the device has no
        // permanent menu key.
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /**
     * Shared factory for both snackbar kinds; styling, the optional action and the navigation-bar
     * margin are applied before the snackbar is returned unshown.
     */
    private Snackbar makeSnackbar(View view,
                                  String message,
                                  String action,
                                  View.OnClickListener callback,
                                  int duration) {
        Snackbar snackbar = Snackbar.make(view, message, duration);
        styleSnackbar(view.getContext(), snackbar, action, callback);
        return snackbar;
    }

    /**
     * Wraps the current page's position and file in a DeletedItem, so that an undo can reinsert
     * the file at the same position. Nothing happens when the adapter has no file, which is the
     * case when its list is empty.
     */
    private void deleteCurrentItem() {
        int index = viewPager.getCurrentItem();
        BoxMediaFile currentItem = pagerAdapter.getFile(index);
        if (currentItem == null) {
            return;
        }
        if (index < 0) {
            return;
        }
        presenter.deleteItem(new DeletedItem(index, currentItem));
    }

    /**
     * Reads back the keys written by showUndoError. The index stays -1 only when there is no
     * bundle; in that case, or when the file is missing, no undo is requested.
     */
    private void undoDelete(Bundle bundle) {
        BoxMediaFile undeleteItem = null;
        if (bundle != null) {
            undeleteItem = bundle.getParcelable("undo_box_media_file");
        }
        int index = -1;
        if (bundle != null) {
            index = bundle.getInt("undo_index");
        }
        if (undeleteItem != null && index != -1) {
            presenter.undeleteItem(new DeletedItem(index, undeleteItem));
        }
    }

    /**
     * The action and its orange text are set only when both action and callback are non-null, so
     * showSnackbar's null pair gives a message-only snackbar.
     */
    private void styleSnackbar(Context context,
                               Snackbar snackbar,
                               String action,
                               View.OnClickListener callback) {
        if (action != null && callback != null) {
            snackbar.setAction(action, callback);
            snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.orange));
        }
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.navy_opaque_90));
        ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setTextColor(-1);
        if (!hasNavigationBar(context)) {
            return;
        }
        // Adds the navigation bar height to the existing bottom margin so the snackbar is drawn
        // above the bar. For example, a bottom margin of 0 with a 126 px bar becomes 126 px.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + getNavigationBarHeight(context));
        snackbarView.setLayoutParams(params);
    }

    /**
     * Short, action-less confirmation, used after a successful undo.
     */
    private void showSnackbar(View anchorView, String message) {
        Preconditions.checkNotNull(anchorView);
        Preconditions.checkNotNull(message);
        makeSnackbar(anchorView, message, null, null, BaseTransientBottomBar.LENGTH_SHORT).show();
    }

    /**
     * Uses LENGTH_INDEFINITE so that the undo action stays available until the snackbar is
     * dismissed.
     */
    private Snackbar makeSnackbarWithAction(View anchorView,
                                            String message,
                                            String action,
                                            View.OnClickListener callback) {
        Preconditions.checkNotNull(anchorView);
        Preconditions.checkNotNull(message);
        Preconditions.checkNotNull(action);
        Preconditions.checkNotNull(callback);
        return makeSnackbar(anchorView, message, action, callback, BaseTransientBottomBar.LENGTH_INDEFINITE);
    }

    /**
     * Returns 0 when the platform defines no navigation_bar_height dimension, which leaves the
     * margin unchanged.
     */
    private int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private String getString(int stringResId) {
        return activity.getString(stringResId);
    }

    private String getFormattedString(int stringResId, Object... arguments) {
        return activity.getString(stringResId, arguments);
    }

    /**
     * Skipped while the activity is finishing, and skipped when a dialog with the tag already
     * exists, so repeated calls never stack a second progress dialog.
     */
    @Override
    public void showProgressDialog() {
        if (!activity.isFinishing() && fragmentManager.findFragmentByTag("tag_progress_dialog") == null) {
            new ProgressDialogFragment().show(fragmentManager, "tag_progress_dialog");
        }
    }

    /**
     * Reverses onDeleted's count, confirms with a short snackbar, and animates the file back into
     * its old position.
     */
    @Override
    public void onUndoDeleteSuccess(DeletedItem deletedItem) {
        --deletedCount;
        showSnackbar(anchorView, getString(R.string.message_delete_undo_success));
        pageAnimator.restoreItem(deletedItem);
    }

    /**
     * Request code 6 routes this dialog's callbacks to the onFailDelete… handlers. The presenter's
     * errorCode is formatted into the message text.
     */
    @Override
    public void showDeleteError(String errorCode) {
        if (activity.isFinishing()) {
            return;
        }
        new BasicDialogFragment.Builder()
                .setImageResId(R.drawable.ic_ybkup_img_delete_caution)
                .setTitle(getString(R.string.dialog_backup_item_detail_delete_error_title))
                .setMessage(getFormattedString(R.string.dialog_backup_item_detail_delete_error_message, errorCode))
                .setLinkMessage(getString(R.string.dialog_backup_item_detail_delete_error_link_message))
                .setNegativeButtonLabel(getString(R.string.close))
                .setTargetFragment(null, 6)
                .build().showDialog(fragmentManager, "delete_error");
    }

    @Override
    public void setPresenter(BackupItemDetailSource presenter) {
        this.presenter = presenter;
    }

    /**
     * Request code 5 sends the remove button to onDeleteDialogButton, which is where the actual
     * delete starts.
     */
    public void showDeleteConfirm() {
        new BasicDialogFragment.Builder()
                .setImageResId(R.drawable.ic_ybkup_img_delete)
                .setTitle(getString(R.string.dialog_backup_item_detail_delete_title))
                .setMessage(getString(R.string.dialog_backup_item_detail_delete_message))
                .setLinkMessage(getString(R.string.dialog_backup_item_detail_delete_link_message))
                .setPositiveButtonLabel(getString(R.string.remove))
                .setNegativeButtonLabel(getString(R.string.cancel))
                .setTargetFragment(null, 5)
                .build().showDialog(fragmentManager, "delete");
    }

    /**
     * Stores the failed item in the dialog's data, so that retry can rebuild the same DeletedItem.
     * Because it is not cancelable, the dialog can only be left through retry or close.
     */
    @Override
    public void showUndoError(String errorCode, DeletedItem deletedItem) {
        if (activity.isFinishing()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("undo_index", deletedItem.index);
        bundle.putParcelable("undo_box_media_file", deletedItem.file);
        new BasicDialogFragment.Builder()
                .setImageResId(R.drawable.ic_ybkup_img_delete_undo_caution)
                .setTitle(getString(R.string.dialog_backup_item_detail_delete_undo_error_title))
                .setMessage(getFormattedString(R.string.dialog_backup_item_detail_delete_undo_error_message, errorCode))
                .setLinkMessage(getString(R.string.dialog_backup_item_detail_delete_undo_error_link_message))
                .setPositiveButtonLabel(getString(R.string.retry))
                .setNegativeButtonLabel(getString(R.string.close))
                .setData(bundle)
                .setTargetFragment(null, 7)
                .setCancelable(false)
                .build().showDialog(fragmentManager, "delete_undo_error");
    }

    /**
     * Returns true only for this view's three request codes; false lets other listeners handle
     * dialogs that belong to them.
     */
    @Override
    public boolean onDialogEvent(int requestCode, DialogEvent event, Bundle data) {
        if (requestCode == 5) {
            onDeleteDialogEvent(event);
            return true;
        }
        if (requestCode == 6) {
            onFailDeleteDialogEvent(event);
            return true;
        }
        if (requestCode == 7) {
            onFailUndoDialogEvent(event);
            return true;
        }
        return false;
    }

    /**
     * Code 7 is the only dialog whose handler needs the returned data bundle.
     */
    @Override
    public boolean onButtonClick(int requestCode, ButtonType buttonType, Bundle data) {
        if (requestCode == 5) {
            onDeleteDialogButton(buttonType);
            return true;
        }
        if (requestCode == 6) {
            onFailDeleteDialogButton(buttonType);
            return true;
        }
        if (requestCode == 7) {
            onFailUndoDialogButton(buttonType, data);
            return true;
        }
        return false;
    }

    /**
     * Called by the presenter after a successful delete. It counts the item, starts the removal
     * animation, and offers an undo snackbar bound to this exact DeletedItem.
     */
    @Override
    public void onDeleted(final DeletedItem deletedItem) {
        ++deletedCount;
        pageAnimator.removeAndRestore(deletedItem.index);
        Snackbar snackbar = makeSnackbarWithAction(
                anchorView,
                getString(R.string.message_delete_success),
                getString(R.string.text_delete_undo),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.undeleteItem(deletedItem);
                        logger.logAction("del_snb", "undo", "0");
                    }
                });

        // The field is cleared only when the dismissed snackbar is still the current one. A later
        // delete may already have replaced it, and the older one's dismissal must not null out the
        // newer one.
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int data) {
                if (MediaDetailDeleteView.this.snackbar == transientBottomBar) {
                    MediaDetailDeleteView.this.snackbar = null;
                }
            }
        });
        this.snackbar = snackbar;
        snackbar.show();
        // Logged after show(), once for each snackbar that is shown.
        logger.logCustomMap(DetailLogs.deleteSnackbarLog());
    }

    /**
     * 画面から削除したアイテムの数を返します。
     * @return 画面から削除したアイテムの数
     */
    public int getDeletedCount() {
        return deletedCount;
    }

    /**
     * Uses dismissAllowingStateLoss so the call does not fail if it comes after the activity saved
     * its state.
     */
    @Override
    public void dismissProgressDialog() {
        ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) fragmentManager
                .findFragmentByTag(
                        "tag_progress_dialog");
        if (progressDialogFragment != null) {
            progressDialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * ViewPager を介した画面アニメーションを担当するクラスです。
     */
    private static final class PageAnimator {
        private final ViewPager pager;
        private final MediaPagerAdapter adapter;
        private final Handler handler;

        /**
         * Fades the page out and shrinks it over 200 ms, then makes it INVISIBLE and runs the
         * follow-up step. If the page has no view yet, the method returns before the follow-up
         * runs, so the item is not removed from the list.
         */
        private void animateOut(int i, Runnable runnable) {
            View view = this.adapter.getItemView(this.pager, i);
            if (view == null) {
                return;
            }

            AnimatorEndAdapter listener = new AnimatorEndAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    view.setVisibility(4);
                    runnable.run();
                }
            };
            view.animate().alpha(0.0f).scaleXBy(1.0f).scaleYBy(1.0f).scaleX(0.6f).scaleY(0.6f).setDuration(200).setListener(listener);
        }

        /**
         * Undoes hideItemView by making the view VISIBLE again, resets it to transparent at 0.6
         * scale, and grows it back to full size and opacity over 200 ms.
         */
        private void animateIn(int i) {
            View itemView = this.adapter.getItemView(this.pager, i);
            if (itemView == null) {
                return;
            }

            itemView.setVisibility(0);

            itemView.setAlpha(0.0f);
            itemView.setScaleX(0.6f);
            itemView.setScaleY(0.6f);
            itemView.animate().alpha(1.0f).setDuration(200).scaleX(1.0f).scaleY(1.0f);
        }

        /**
         * 復帰したアイテムへスクロールする前に表示しておく隣のページ位置を返します。
         */
        private int resolveTargetIndex(int i) {
            // Restoring index 0 into a one-item list with the pager on 0 has no neighbor to start
            // from, so the page stays at 0.
            boolean isOnlyItem = i == 0 && this.adapter.getCount() == 1 && this.pager.getCurrentItem() == 0;
            if (isOnlyItem) {
                return 0;
            }
            // For example, with the pager on 3, restoring at 4 starts from 3 and restoring at 3
            // starts from 4, so the restored page always slides in from an adjacent page.
            boolean isNextOfCurrent = i == this.pager.getCurrentItem() + 1;
            return i + (isNextOfCurrent ? -1 : 1);
        }

        /**
         * Removes page i visibly in three steps: fade it out, scroll to a neighbor, then drop the
         * file after 200 ms and jump back to i without animation.
         */
        private void removeAndRestore(int i) {

            Runnable onHidden = new Runnable() {
                @Override
                public void run() {
                    // Prefers the next page, then the previous one, and stays on i only when it is
                    // the sole page. For example, of 5 pages, deleting 2 scrolls to 3 and deleting
                    // 4 scrolls to 3.
                    int target = adapter.hasNext(i) ? i + 1 : adapter.hasPrevious(i) ? i - 1 : i;
                    pager.setCurrentItem(target);
                    // The 200 ms wait lets the scroll to the neighbor play before the list changes
                    // under it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.withFiles(
                                    new ErrorConsumer<List<BoxMediaFile>>() {
                                        @Override
                                        public void accept(List<BoxMediaFile> list) {
                                            list.remove(i);
                                        }
                                    });
                            // After list.remove(i), the neighbor that followed now sits at i, so
                            // jumping there without animation keeps the same picture on screen.
                            // For example, deleting 2 of 5 shows old page 3 as the new page 2.
                            pager.setCurrentItem(i, false);
                        }
                    }, 200);

                }
            };
            animateOut(i, onHidden);
        }

        /**
         * アイテムを元の位置に復帰させます。
         *
         * @param deletedItem 直前に削除したアイテム
         */
        private void restoreItem(DeletedItem deletedItem) {
            final int index = deletedItem.index;
            final BoxMediaFile boxMediaFile = deletedItem.file;
            // Reinserting at the old index shifts the later files up by one, and withFiles makes
            // the pager rebuild its pages.
            this.adapter.withFiles(new ErrorConsumer<List<BoxMediaFile>>() {
                @Override
                public void accept(List<BoxMediaFile> list) {
                    list.add(index, boxMediaFile);
                }
            });
            // The page is hidden before the scroll so that animateIn can reveal it with its fade.
            this.adapter.hideItemView(this.pager, index);
            int resolveTargetIndex = resolveTargetIndex(index);
            // Jumps without animation to the neighbor, then smooth-scrolls to the restored index;
            // animateIn runs 200 ms later, once the scroll has played.
            this.pager.setCurrentItem(resolveTargetIndex, false);
            this.pager.setCurrentItem(index);
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateIn(index);
                }
            }, 200);
        }

        /**
         * All three collaborators are required; the pager and adapter are the ones the outer view
         * holds, so both act on the same pages.
         */
        private PageAnimator(MediaPagerAdapter adapter, ViewPager pager, Handler handler) {
            this.pager = Preconditions.checkNotNull(pager);
            this.adapter = Preconditions.checkNotNull(adapter);
            this.handler = Preconditions.checkNotNull(handler);
        }
    }
}
