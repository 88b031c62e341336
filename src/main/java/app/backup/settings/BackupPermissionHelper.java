/*
 * Links the settings screen's photo, video and contacts switches to runtime permission handling.
 * Each PermissionKind ties a container view id, a switch id and a request code to a checker. The
 * checker reports whether the permission is held and lists the permission strings to ask for.
 * getPermissionRequester takes a container or switch id and returns a launch action only when the
 * permission is missing. getCheckerFragment takes a request code and returns a switch toggle only
 * when the permission is now held. A null from either means there is nothing to do.
 */
package app.backup.settings;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.factory.ClientFactory;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.setup.requestpermission.RequestPermissionActivity;

import text.ErrorConsumer;
import text.Tokenizer;

public class BackupPermissionHelper {

    /**
     * Request codes need to stay distinct, since getCheckerFragment finds a kind by code alone.
     * VIDEO and PHOTO share the media checker, so both report the same permission state.
     */
    private enum PermissionKind {
        VIDEO(R.id.view_settings_video_container,
                R.id.switch_settings_video, 12291, mediaChecker()),

        PHOTO(R.id.view_settings_photo_container,
                R.id.switch_settings_photo, 12290, mediaChecker()),


        CONTACTS(R.id.view_settings_address_container,
                R.id.switch_settings_address, 12289, contactsChecker());


        public final int containerId;
        public final int switchId;
        public final int requestCode;
        public final Tokenizer<Context> checker;

        PermissionKind(int containerId, int switchId, int requestCode, Tokenizer<Context> checker) {
            this.containerId = containerId;
            this.switchId = switchId;
            this.requestCode = requestCode;
            this.checker = checker;
        }

        public ErrorConsumer<Fragment> createToggleAction() {
            return new ErrorConsumer<Fragment>() {
                @Override
                public void accept(Fragment fragment) {
                    // A fragment without a view is skipped silently, but a view that lacks the
                    // switch throws IllegalArgumentException.
                    if (fragment.getView() == null)
                        return;

                    SwitchCompat controller = fragment.getView().findViewById(switchId);

                    if (controller == null) {
                        throw new IllegalArgumentException("switch is null");
                    }

                    // Flips the switch rather than turning it on, so the result depends on its
                    // state when the action runs.
                    controller.setChecked(!controller.isChecked());
                }
            };
        }

        public ErrorConsumer<ActivityResultLauncher<Intent>> createPermissionAction(Context context) {
            return new ErrorConsumer<ActivityResultLauncher<Intent>>() {
                @Override
                public void accept(ActivityResultLauncher<Intent> intentConsumer) {
                    Context appContext = context;
                    // The intent carries this kind's request code, the same code
                    // getCheckerFragment looks kinds up by, along with the permission list from
                    // its checker.
                    intentConsumer.launch(
                        RequestPermissionActivity.createIntentWithRequestId(
                            appContext, requestCode, false, checker.tokenize(appContext)));
                }
            };
        }
    }

    public static ErrorConsumer<Fragment> getCheckerFragment(Context context, int resultId) {
        PermissionKind kind = null;

        // The loop has no break, so the last kind with a matching code is used; an unknown code
        // returns null.
        for (PermissionKind version : PermissionKind.values()) {
            if (version.requestCode == resultId)
                kind = version;
        }

        if (kind == null)
            return null;

        // A null here also means the permission is still missing, so no toggle is offered.
        if (!kind.checker.canTokenize(context))
            return null;

        return kind.createToggleAction();
    }

    public static ErrorConsumer<ActivityResultLauncher<Intent>> getPermissionRequester(Context context, int elementId) {
        PermissionKind kind = null;

        for (PermissionKind version : PermissionKind.values()) {
            // Either the row container or the switch itself selects the kind, e.g.
            // R.id.switch_settings_photo selects PHOTO with code 12290.
            if (version.containerId == elementId || version.switchId == elementId)
                kind = version;
        }

        if (kind == null)
            return null;

        // A permission that is already held needs no request, so no action is returned.
        if (kind.checker.canTokenize(context)) {
            return null;
        }

        return kind.createPermissionAction(context);
    }

    /**
     * tokenize and canTokenize each build a new client through ClientFactory from the application
     * context on every call, rather than keeping one.
     */
    public static Tokenizer<Context> contactsChecker() {
        return new Tokenizer<Context>() {
            @Override
            public String[] tokenize(Context context) {
                return ClientFactory.createFidoClient(context.getApplicationContext()).getContactsPermissions();
            }

            @Override
            public boolean canTokenize(Context context) {
                return ClientFactory.createFidoClient(context.getApplicationContext()).hasContactsPermission();
            }
        };
    }

    /**
     * Same shape as contactsChecker, but it lists storage permissions and uses the general
     * access-granted check.
     */
    public static Tokenizer<Context> mediaChecker() {
        return new Tokenizer<Context>() {
            @Override
            public String[] tokenize(Context context) {
                return ClientFactory.createFidoClient(context.getApplicationContext()).getStoragePermissions();
            }

            @Override
            public boolean canTokenize(Context context) {
                return ClientFactory.createFidoClient(context.getApplicationContext()).isAccessGranted();
            }
        };
    }
}
