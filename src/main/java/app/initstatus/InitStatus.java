package app.initstatus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Collections;

import app.initstatus.model.ApplicationStatus;
import app.initstatus.model.CommandType;
import app.initstatus.model.DockInformation;
import app.initstatus.model.StatusMessage;

/**
 * Status exchange of the initialization activity with the dock that launched it. The dock puts
 * its request, a StatusMessage as XML, into the launch intent; the outcome goes back as a
 * COMMAND_REPORT_APPLICATION_STATUS message.
 */
public final class InitStatus {

    /**
     * Intent extra holding a StatusMessage as XML, both in the launch intent and in the report.
     */
    public static final String EXTRA_STATUS_MESSAGE = "jp.co.weltalin.android.common.autoinitialization.extra.STATUS_MESSAGE";

    private static final String API_VERSION = "010000";

    private InitStatus() {
    }

    /**
     * The dock's request from the launch intent, or null when the activity was not launched by a
     * dock or the XML does not parse.
     */
    public static StatusMessage getParameter(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return null;
        }
        String xml = intent.getStringExtra(EXTRA_STATUS_MESSAGE);
        if (TextUtils.isEmpty(xml)) {
            return null;
        }
        return InitializationStatusXml.fromXml(xml);
    }

    /**
     * Reports the outcome: as the activity result, and to the dock activity when the request
     * named one.
     */
    public static void setDone(Activity activity, boolean done) {
        ApplicationStatus status = new ApplicationStatus();
        status.setId(activity.getPackageName());
        status.setInitializationIsDone(done);

        StatusMessage report = new StatusMessage();
        report.setApiVersion(API_VERSION);
        report.setApiDataKind(CommandType.COMMAND_REPORT_APPLICATION_STATUS);
        report.setPackageStatuses(Collections.singletonList(status));

        Intent data = new Intent();
        data.putExtra(EXTRA_STATUS_MESSAGE, InitializationStatusXml.toXml(report));
        activity.setResult(done ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);

        StatusMessage request = getParameter(activity);
        DockInformation dock = request != null ? request.getDockInformation() : null;
        if (dock == null || TextUtils.isEmpty(dock.getDockPackageName()) || TextUtils.isEmpty(dock.getDockActivityName())) {
            return;
        }
        Intent dockIntent = new Intent(data);
        dockIntent.setClassName(dock.getDockPackageName(), dock.getDockActivityName());
        dockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(dockIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
