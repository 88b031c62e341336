/*
 * Runs the three-tab bottom navigation of the host activity by wrapping the tab radio buttons in a
 * RadioTabGroup. On each tab selection, it hides the previous tab's fragment, shows or creates the
 * new tab's fragment, animates the indicator and notifies the section listener. Fragments are
 * found by the tag section:<name>, so each is created once and afterwards only shown or hidden. It
 * also keeps a count badge on the backup tab. Nothing is shown until a tab is selected, either
 * through selectTab or by a tap.
 */
package jp.co.weltalin.android.ybackup.navigation;

import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ui.anim.AnimationHelper;

import jp.co.weltalin.android.ybackup.R;

import navigation.NaviSection;

/**
 * 画面下部の BottomNavigation を制御するコントローラです.<br>
 * コンストラクタに渡した Activity の FragmentManager を元に、指定された Tab No. に該当する Fragment を表示します.<br>
 * 各タブ用の Fragment は {@link NaviSection#createFragment(boolean)} で定義されるため、新規タブを追加する際は
 * 必ず {@link NaviSection} で新しい定数を定義して下さい.
 * @see NaviSection
 */
public class BottomNavigationController
{
    private final FragmentActivity host;

    private final RadioTabGroup tabGroup;

    /**
     * Fragment tag of the visible tab, or null before the first selection.
     */
    private String selectedSection;

    private OnSectionChangedListener listener;

    private TextView badgeView;

    /**
     * Maps a tab's radio id to its badge view id. Only the backup tab is registered.
     */
    private SparseIntArray badgeCounts;

    public BottomNavigationController(final FragmentActivity activity, final boolean animated) throws BottomNavigationControllerInitializingException {
        host = activity;

        final FragmentManager fragmentManager = host.getSupportFragmentManager();
        registerBadge(R.id.radio_tab_backup, R.id.badge_backup);

        // showBadgeCount writes to this view directly, while hideBadge looks the badge up through
        // badgeCounts.
        this.badgeView = (TextView) activity.findViewById(R.id.badge_backup);

        try {
            this.tabGroup = RadioTabGroup.wrap(
                    findView(R.id.bottom_navigation_container)
                )
                .addTab(NaviSection.BACKUP)
                .addTab(NaviSection.BACKUP_ITEM)
                .addTab(NaviSection.RESTORE)
                .setListener(new RadioTabGroup.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(RadioTabGroup group, NaviSection section) {
                        NaviSection.checkNotEmpty(section);
                        String key = sectionKey(section.name());

                        // Reselecting the current tab returns early, so no fragment transaction,
                        // animation or callback is repeated.
                        if (selectedSection != null && selectedSection.equals(key)) {
                            return;
                        }

                        if (selectedSection != null) {
                            hideFragment(fragmentManager, selectedSection);
                        }

                        // showFragment returns the key it was given, so selectedSection becomes
                        // this key.
                        selectedSection = showFragment(fragmentManager, key, section.value, animated);
                        animateIndicator(section);

                        notifyListener(section);
                    }
                });
        } catch (NullPointerException _e) {
            throw new BottomNavigationControllerInitializingException();
        }

    }

    private void registerBadge(int tabId, int badgeId) {
        if (this.badgeCounts == null) {
            this.badgeCounts = new SparseIntArray();
        }
        this.badgeCounts.put(tabId, badgeId);
    }

    private View findView(int id) {
        return host.findViewById(id);
    }

    private void hideFragment(FragmentManager fragmentManager, String key) {
        Fragment previousFragment = fragmentManager.findFragmentByTag(key);
        if (previousFragment == null) {
            return;
        }
        // Each transaction is committed on its own. FragmentManager runs them in commit order, so
        // the old fragment is hidden before the new one is shown.
        fragmentManager.beginTransaction()
                .setTransition(4099)
                .hide(previousFragment)
                .commit();
    }

    /**
     * Animates the weight of the indicator spacer to the section's position, with a slight
     * overshoot.
     */
    private void animateIndicator(NaviSection section) {
        AnimationHelper.startWeightAnimation(
                host.findViewById(R.id.tab_indicator_spacer),
                new OvershootInterpolator(1.2f),
                -1.0f,
                section.position);
    }

    private void notifyListener(NaviSection section) {
        OnSectionChangedListener l = listener;
        if (l != null) {
            l.onSectionChanged(section);
        }
    }

    private void showBadgeCount(int count) {
        if (badgeView.getVisibility() != View.VISIBLE) {
            badgeView.setVisibility(View.VISIBLE);
        }

        // Counts above 9999 are capped: 12000 shows as 9999+, while 42 shows as 42.
        String display = count > 9999 ? "9999+" : String.valueOf(count);
        badgeView.setText(display);
    }

    /**
     * A tab with no registered badge gets 0 from SparseIntArray.get, which ends the call. A badge
     * that is already hidden is left alone.
     */
    private void hideBadge(int tabId) {
        if (badgeCounts == null) {
            return;
        }

        int badgeId = badgeCounts.get(tabId);
        if (badgeId <= 0) {
            return;
        }

        View badge = host.findViewById(badgeId);
        if (badge.getVisibility() != View.VISIBLE) {
            return;
        }

        badge.setVisibility(View.GONE);
    }

    /**
     * 指定した Tab No. に対応する Fragment を表示します.<br>
     * なお、既に Fragment が生成済みの場合は、新しく生成せずに再表示します.
     * @param fragmentManager {@link FragmentManager} のインスタンス
     * @param section 表示する Fragment のタグ
     * @return 表示した Fragment に対応する {@link Fragment} のキー
     * @see NaviSection
     */
    private String showFragment(FragmentManager fragmentManager, String section, int sectionIndex, boolean animated) {
        // The fragment is built from the section index only the first time. Later selections show
        // the existing instance, so its state is kept while it is hidden.
        Fragment fragment = fragmentManager.findFragmentByTag(section);
        if (fragment == null) {
            fragmentManager.beginTransaction()
                    .setTransition(4099)
                    .add(R.id.content, NaviSection.fromValue(sectionIndex).createFragment(animated), section)
                    .commit();
        } else {
            fragmentManager.beginTransaction()
                    .setTransition(4099)
                    .show(fragment)
                    .commit();
        }
        return section;
    }

    /**
     * Zero or a negative count hides the backup badge; any positive count shows it with the
     * number.
     */
    public void updateBadge(int backupHistoryCount) {
        if (backupHistoryCount <= 0) {
            hideBadge(NaviSection.BACKUP.radioId);
        } else {
            showBadgeCount(backupHistoryCount);
        }
    }

    /**
     * {@link NaviSection} に対応した Fragment を生成する際のキー文字列.
     */
    public String sectionKey(final String section) {
        // For example, BACKUP gives section:BACKUP, the same tag that showFragment and
        // hideFragment look up.
        return "section:" + section;
    }

    /**
     * Runs through the tab group, so it takes the same path as a tap: the button is checked and
     * the selection listener shows the fragment.
     */
    public void selectTab(NaviSection section) {
        this.tabGroup.select(section.radioId);
    }

    /**
     * タブが選択された時に実行されるイベントのリスナーを登録します.
     * @param listener タブが選択された際に実行するコールバック
     */
    public void setListener(OnSectionChangedListener listener) {
        // Only one listener is held; each call replaces the previous one.
        this.listener = listener;
    }

    /**
     * Thrown by the constructor when the navigation views cannot be found.
     */
    public static class BottomNavigationControllerInitializingException extends Exception {}

    /**
     * タブが選択された時に実行されるリスナーのインターフェースです.
     */
    public interface OnSectionChangedListener {
        /**
         * タブが選択された時に実行されます.
         * @param section 選択されたタブ種別
         */
        void onSectionChanged(NaviSection section);
    }

    public interface VisibilityListener {
        void show();
        void hide();
    }
}
