/*
 * Delivers dialog results to the host activity or the target fragment, stopping at the first
 * receiver that reports the event as consumed. Each dispatch tries, in order, the activity itself,
 * the listeners the activity provides, the target fragment, then the listeners the target fragment
 * provides. dispatchButton and dispatchEvent follow the same chain and differ only in the listener
 * interface they look for. ListenerSet lets one host register several listeners for different
 * events, with duplicates removed.
 */
package app.dialog4;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;

/**
 * ダイアログイベントを親アクティビティ若しくはターゲットフラグメントへ通知するクラスです。
 */
public class DialogResultDispatcher {

    /** dispatcher対象のフラグメントです。 */
    private final DialogFragment fragment;

    /**
     * The fragment is read again on every dispatch, so the current activity and target are used
     * rather than ones captured at construction.
     */
    public DialogResultDispatcher(DialogFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Any receiver returning true ends the chain. For example, if the activity returns false and
     * the second of its provided listeners returns true, the target fragment is never called.
     */
    public void dispatchButton(final int reqCode, final ButtonType button, Bundle bundle) {
        /** 親アクティビティに通知する */
        final FragmentActivity return_activity = fragment.getActivity();
        // Without an attached activity nothing is delivered, not even to the target fragment.
        if(return_activity == null) {
            return;
        }

        /** 親アクティビティからボタンイベントを取得 */
        if((return_activity instanceof ButtonClickListener) &&
                ((ButtonClickListener)  return_activity).onButtonClick(reqCode, button, bundle)) {
            return;
        }

        /** 親アクティビティが子リスナーを提供する場合 */
        if(return_activity instanceof ListenerProvider) {
            // A for-each loop uses ListenerSet.iterator(), which works. Calling forEach on the set
            // would throw instead.
            for (DialogListener dialogListener : ((ListenerProvider) return_activity).getListeners()) {

                /** ボタンイベントのリスナーの場合 */
                if(dialogListener instanceof ButtonClickListener
                        && ((ButtonClickListener) dialogListener).onButtonClick(reqCode, button, bundle)) {
                    return;
                }
            }
        }

        /** ターゲットフラグメントを通知対象とする */
        final Fragment fragmentTarget = fragment.getTargetFragment();
        // With no target fragment, the chain ends after the activity's side.
        if(fragmentTarget == null) {
            return;
        }

        /** ターゲットフラグメントからイベントリスナーを取得 */
        if((fragmentTarget instanceof ButtonClickListener)
                && ((ButtonClickListener) fragmentTarget).onButtonClick(reqCode, button, bundle)) {
            return;
        }

        /** ターゲットフラグメントが子リスナーを提供している場合 */
        if(fragmentTarget instanceof ListenerProvider) {
            for (DialogListener dialogListener : ((ListenerProvider)  fragmentTarget).getListeners()) {
                if(dialogListener instanceof ButtonClickListener
                        && ((ButtonClickListener) dialogListener).onButtonClick(reqCode, button, bundle)) {
                    return;
                }
            }
        }
    }

    /**
     * Same order and stopping rule as dispatchButton, but it uses DialogEventListener and
     * onDialogEvent. CREATE, DISMISS and LINK_CLICK all arrive here.
     */
    public void dispatchEvent(final int reqCode, final DialogEvent event, Bundle bundle) {
        /** 親アクティビティに通知する */
        final FragmentActivity return_activity = fragment.getActivity();
        if(return_activity == null) {
            return;
        }

        /** 親アクティビティからダイアログイベントを取得 */
        if((return_activity instanceof DialogEventListener) &&
                ((DialogEventListener)  return_activity).onDialogEvent(reqCode, event, bundle)) {
            return;
        }

        /** 親アクティビティが子リスナーを提供する場合 */
        if(return_activity instanceof ListenerProvider) {
            // A provided listener that implements only ButtonClickListener is skipped here by the
            // instanceof check.
            for (DialogListener dialogListener : ((ListenerProvider) return_activity).getListeners()) {

                /** ダイアログイベントのリスナーの場合 */
                if(dialogListener instanceof DialogEventListener
                        && ((DialogEventListener) dialogListener).onDialogEvent(reqCode, event, bundle)) {
                    return;
                }
            }
        }

        /** ターゲットフラグメントを通知対象とする */
        final Fragment fragmentTarget = fragment.getTargetFragment();
        if(fragmentTarget == null) {
            return;
        }

        /** ターゲットフラグメントからイベントリスナーを取得 */
        if((fragmentTarget instanceof DialogEventListener)
                && ((DialogEventListener) fragmentTarget).onDialogEvent(reqCode, event, bundle)) {
            return;
        }

        /** ターゲットフラグメントが子リスナーを提供している場合 */
        if(fragmentTarget instanceof ListenerProvider) {
            for (DialogListener dialogListener : ((ListenerProvider)  fragmentTarget).getListeners()) {
                if(dialogListener instanceof DialogEventListener
                        && ((DialogEventListener) dialogListener).onDialogEvent(reqCode, event, bundle)) {
                    return;
                }
            }
        }
    }

    /**
     * リスナーのマーカーインターフェースです。
     */
    public interface DialogListener {
    }

    /**
     * ボタンイベントを受け取るリスナーです。
     */
    public interface ButtonClickListener extends DialogListener {

        /**
         * ボタンが押された時のダイアログイベントです。
         * @param reqCode 識別コード
         * @param button 押されたボタン
         * @param bundle 追加データ
         * @return 消費フラグ
         */
        boolean onButtonClick(int reqCode, ButtonType button, Bundle bundle);

    }

    /**
     * 子リスナーを提供します。
     *
     */
    public interface ListenerProvider {

        /**
         * リスナーセットを返します。
         *
         * @return リスナーセット
         */
        ListenerSet getListeners();
    }

    /**
     * リスナーセットです。1クラスで多イベントへ対応できるように提供します。
     *
     */
    public static class ListenerSet implements Iterable<DialogListener> {

        /**
         * Because this is a HashSet, the order in which listeners are called follows hashing
         * rather than the order of the list given to the constructor.
         */
        private HashSet<DialogListener> listeners;

        /**
         * リスナーのコレクションから重複を除いた形でListenerSetを作成します。
         *
         * @param listeners リスナー
         */
        public ListenerSet(List<DialogListener> listeners) {
            // The list is copied into the set, so later changes to the caller's list do not affect
            // it. Equal listeners are kept only once.
            this.listeners = new HashSet<>(listeners);
        }

        @Override
        public Iterator<DialogListener> iterator() {
            return listeners.iterator();
        }

        /**
         * Only iterator() is supported, so code using this set must iterate with for-each or an
         * explicit iterator.
         */
        @Override
        public void forEach(Consumer<? super DialogListener> action) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Spliterator<DialogListener> spliterator() {
            throw new UnsupportedOperationException();
        }

    }


    /**
     * ダイアログイベントを受け取るリスナーです。
     */
    public interface DialogEventListener extends DialogListener  {

        /**
         * ダイアログのイベントが発生したときに呼び出されるメソッドです。
         *
         * @param reqCode 識別コード
         * @param event イベントタイプ
         * @param bundle 追加データ
         * @return 消費フラグ
         */
        boolean onDialogEvent(int reqCode, DialogEvent event, Bundle bundle);
    }

    /**
     * ボタンのタイプです。
     *
     */
    public enum ButtonType {
        /** 肯定 */
        POSITIVE,

        /** 否定 */
        NEGATIVE,

        /** 中立 */
        NEUTRAL
    }

    /**
     * ダイアログイベントのタイプです。
     *
     */
    public enum DialogEvent {
        /** 生成 */
        CREATE,

        /** 破棄 */
        DISMISS,

        /** リンクのクリック */
        LINK_CLICK,
    }

    
}
