/*
 * Holds the ordered list of media files shown in the detail pager and builds one page fragment per
 * file: an image fragment for image files and a video fragment for video files. Callers change the
 * list only through withFiles, which runs on the main thread and then notifies the pager. Because
 * getItemPosition always reports POSITION_NONE, each notification makes the pager rebuild its
 * pages, so a removal or insertion never leaves a fragment bound to a shifted position.
 * getItemView and hideItemView reach the fragment views that the delete animation works on, and
 * hasNext and hasPrevious pick which neighbor page to scroll to.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import text.ErrorConsumer;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract;
import app.util.Preconditions;

/**
 * 画像・ビデオファイルを表示する ViewPager 向けのアダプタークラスです。
 */
final class MediaPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * ViewPager の表示対象とするアイテムのリストです。
     */
    private final List<BoxMediaFile> files = new ArrayList<>();

    /**
     * The given files are copied into the adapter's own list, so later changes to the caller's
     * list do not reach the pager.
     */
    MediaPagerAdapter(FragmentManager fragmentManager, List<BoxMediaFile> files) {
        super(fragmentManager);
        this.files.addAll(Preconditions.checkNotNull(files));
    }

    /**
     * ページ配置時に生成・配置するフラグメントを作成します。
     *
     * @param boxMediaFile 写真とビデオ一覧を表示する画面で処理対象とする {@link BoxMediaFile} のインスタンス。
     * @return ViewPager 側に追加するフラグメントのインスタンス。画像アイテムの場合はBackupItemDetailFragment2 を、ビデオアイテムの場合はVideoDetailFragment のインスタンスとなります。
     */
    private Fragment createFragment(BoxMediaFile boxMediaFile) {
        // Only image and video types are accepted; any other type fails the precondition, so the
        // video branch below is reached only for video files.
        Preconditions.checkArgument(boxMediaFile.getFileType() == BoxMediaFileContract.FileType.IMAGE.value || boxMediaFile.getFileType() == BoxMediaFileContract.FileType.VIDEO.value,
                "entity is not image or video");
        if (boxMediaFile.getFileType() == BoxMediaFileContract.FileType.IMAGE.value) {
            return BackupItemDetailFragment2.newInstance(boxMediaFile);
        }
        return VideoDetailFragment.newInstance(boxMediaFile);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed so that notifyDataSetChanged recreates all of them rather
        // than reusing fragments by their old positions.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null on an empty list; a position outside a non-empty list throws from List.get.
        if (files.isEmpty()) {
            return null;
        }
        BoxMediaFile boxMediaFile = files.get(position);
        Preconditions.checkNotNull(boxMediaFile, "ViewPager data is null: index = " + position);
        return createFragment(boxMediaFile);
    }

    /**
     * 指定のアクションに対し、保持している {@link BoxMediaFile} のリストを引数の形で実行します。
     *
     * @param action 実施したい処理
     */
    public void withFiles(ErrorConsumer<List<BoxMediaFile>> action) {
        // Fails unless called on the main thread, and always notifies after the action, even when
        // the action changed nothing.
        Preconditions.checkState(Looper.myLooper() == Looper.getMainLooper());
        Preconditions.checkNotNull(action);
        action.accept(files);
        notifyDataSetChanged();
    }

    /**
     * @param index ViewPager 配下のアイテムを示すインデックス
     * @return 引数が指すインデックス 配下のアイテムの Fragment のインスタンス
     */
    public Fragment getInstantiatedFragment(ViewPager viewPager, int index) {
        // Rejects positions outside 0..count-1, then asks instantiateItem for that position's
        // fragment.
        Preconditions.checkArgument(index >= 0 && index < getCount());
        return (Fragment) instantiateItem(viewPager, index);
    }

    /**
     * @param index ViewPager 配下のアイテムを示すインデックス
     * @return 引数が指すインデックス 配下のアイテムの Fragment の View
     */
    public View getItemView(ViewPager viewPager, int index) {
        // Fragment.getView is null until the fragment has created its view, which is why the
        // callers check for null.
        return getInstantiatedFragment(viewPager, index).getView();
    }

    /**
     * @param index 対象とするアイテムのインデックス
     * @return 対象のアイテムに含まれるファイル
     */
    BoxMediaFile getFile(int index) {
        // Null only for an empty list; an out-of-range index on a non-empty list throws.
        if (files.isEmpty()) {
            return null;
        }
        return files.get(index);
    }

    /**
     * 対象アイテムの表示位置に対する、次のアイテムの有無を返します。
     *
     * @param index 対象アイテムの表示位置
     * @return 次のアイテムの有無を示す真偽値
     */
    public boolean hasNext(int index) {
        // For example, with 5 files, hasNext(3) is true and hasNext(4) is false; hasPrevious is
        // false only for index 0 or below.
        return index < files.size() - 1;
    }

    /**
     * 対象アイテムの表示位置に対する、前のアイテムの有無を返します。
     *
     * @param index 対象アイテムの表示位置
     * @return 前のアイテムの有無を示す真偽値
     */
    public boolean hasPrevious(int index) {
        return index > 0;
    }

    /**
     * 対象のアイテムが描画される表示要素を非表示にします。
     *
     * @param viewPager ViewPager のインスタンス
     * @param index 非表示とする View のインデックス
     */
    public void hideItemView(ViewPager viewPager, int index) {
        // Uses INVISIBLE (4), which keeps the page's layout space; animateIn later makes it
        // visible again.
        View itemView = getItemView(viewPager, index);
        if (itemView == null) {
            return;
        }
        itemView.setVisibility(4);
    }


}
