/*
 * Keeps the target request code across recreation by saving it to instance state and restoring it
 * when no target fragment comes back.
 */
package app.dialog;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class RetainingDialogFragment extends DialogFragment {
    public RetainingDialogFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the code with a null target, so the request code is still there for readers.
        if(savedInstanceState != null && this.getTargetFragment() == null && savedInstanceState.containsKey("state_request_code")) {
            this.setTargetFragment(null, savedInstanceState.getInt("state_request_code"));
        }

    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("state_request_code", this.getTargetRequestCode());
        super.onSaveInstanceState(outState);
    }
}
