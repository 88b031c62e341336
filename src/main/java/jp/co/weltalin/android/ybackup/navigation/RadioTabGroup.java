/*
 * Works like a radio group over RadioButtons that need not share one parent. It tracks the
 * selected id itself, unchecks the previous button when another is chosen, and reports each new
 * selection to one listener as a NaviSection. Button check changes and clicks on a tab's container
 * view both go through select.
 */
package jp.co.weltalin.android.ybackup.navigation;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import navigation.NaviSection;

public class RadioTabGroup {

    public interface OnTabSelectedListener {
        void onTabSelected(RadioTabGroup group, NaviSection tab);
    }

    private final View container;

    /**
     * -1 means no tab is selected.
     */
    private int selectedId = -1;

    private OnTabSelectedListener listener;

    public static RadioTabGroup wrap(View container) {
        // Calling getClass on a null container throws a NullPointerException at once, instead of
        // failing later in addTab.
        container.getClass();
        return new RadioTabGroup(container);
    }

    private RadioTabGroup(View container) {
        this.container = container;
    }

    public RadioTabGroup addTab(NaviSection tab) {
        final RadioButton radioButton = container.findViewById(tab.radioId);

        bindTab(radioButton, tab.containerId);
        return this;
    }

    /**
     * An id equal to the current selection returns early. Passing -1 clears the selection and
     * still notifies the listener with NaviSection.fromRadioId(-1).
     */
    public void select(int radioId) {
        if (radioId != -1 && radioId == selectedId) {
            return;
        }

        // Unchecking the old button does not re-enter select, because the change listener ignores
        // unchecks.
        if (selectedId != -1) {
            setButtonChecked(selectedId, false);
        }

        // Checking the new button fires its change listener, which re-enters select with the same
        // id. selectedId is updated first, so that call returns at once and the listener is
        // notified only once.
        if (radioId != -1) {
            selectedId = radioId;
            setButtonChecked(radioId, true);
        }

        // Stores the id and notifies the listener, once per new selection.
        setSelectedId(radioId);
    }

    public RadioTabGroup setListener(OnTabSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    private void setSelectedId(final int selectedId) {
        this.selectedId = selectedId;
        final OnTabSelectedListener listener = this.listener;
        if (listener != null) {
            listener.onTabSelected(this, NaviSection.fromRadioId(selectedId));
        }
    }

    /**
     * A button that is already checked when bound becomes the selection at once, through
     * setSelectedId. If the listener is set only after addTab, as BottomNavigationController does,
     * that selection is not reported.
     */
    private void bindButton(final RadioButton radioButton) {
        if (radioButton.isChecked()) {
            if (selectedId != -1) {
                setButtonChecked(selectedId, false);
            }
            setSelectedId(radioButton.getId());
        }

        radioButton.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Only checks are forwarded; unchecks are caused by select itself and are
                    // ignored.
                    if (isChecked) {
                        select(buttonView.getId());
                    }
                }
            }
        );
    }

    /**
     * If the tab has a container view, a click on it also selects the tab, so taps outside the
     * button work. A missing container leaves only the button bound.
     */
    private void bindTab(final RadioButton radioButton, final int containerId) {
        bindButton(radioButton);

        final View container = findView(containerId);
        if (container == null) {
            return;
        }
        container.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Maps the clicked container back to its section to get the radio id to
                    // select.
                    select(NaviSection.fromContainerId(v.getId()).radioId);
                }
            }
        );
    }

    /**
     * Ids that are not found, or that are not RadioButtons, are skipped without effect.
     */
    private void setButtonChecked(int radioId, boolean checked) {
        final View button = findView(radioId);
        if (button == null) {
            return;
        }
        if (button instanceof RadioButton == false) {
            return;
        }
        ((RadioButton)button).setChecked(checked);
    }

    private View findView(final int id) {
        return container.findViewById(id);
    }
}
