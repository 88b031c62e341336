/*
 * Builds the Intents that start RequestPermissionActivity, filling the extras read in its
 * onCreate. attachPermissions sets the screen flag and the permission array, and adds the done
 * intent only when it is non-null. attachRequestId layers a request id on top without a done
 * intent, so the activity reports through setResult. Two entry points return an Intent for the
 * caller to launch, and the third starts the activity itself.
 */
package jp.co.weltalin.android.ybackup.setup.requestpermission;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

class RequestPermissionIntentFactory {

    private static Intent attachPermissions(
            Intent intent,
            PendingIntent doneIntent,
            boolean isFirstRequest,
            String[] permissions){

        intent.putExtra(RequestPermissionActivity.EXTRA_REQUEST_SCREEN, isFirstRequest);
        // A null or empty array makes the activity finish immediately with RESULT_OK.
        intent.putExtra(RequestPermissionActivity.EXTRA_REQUEST_PERMISSION, permissions);

        // Leaving the extra out keeps getParcelableExtra null, which selects setResult reporting
        // in finishWithResult.
        if(doneIntent != null){
            intent.putExtra(RequestPermissionActivity.EXTRA_DONE_INTENT, doneIntent);
        }

        return intent;
    }

    private static Intent attachRequestId(
            Intent intent,
            int requestId,
            boolean isFirstRequest,
            String[] permissions){

        // The null done intent forces the setResult path, the only one that returns the request
        // id.
        attachPermissions(intent, null, isFirstRequest, permissions);

        intent.putExtra(RequestPermissionActivity.EXTRA_REQUEST_ID, requestId);

        return intent;
    }

    static Intent createRequestIntent(
            Context context,
            int requestId,
            boolean isFirstRequest,
            String... permissions
    ){
        // For example, a request id of 7 with isFirstRequest true yields an Intent whose finished
        // result carries 7 under EXTRA_REQUEST_ID.
        return attachRequestId(
                new Intent(context, RequestPermissionActivity.class),
                requestId,
                isFirstRequest,
                permissions
        );
    }

    static Intent createPermissionIntent(
            Context context,
            boolean isFirstRequest,
            String... permissions
    ){
        // No request id is attached, so finishWithResult reports -1.
        return attachPermissions(
                new Intent(context, RequestPermissionActivity.class),
                null,
                isFirstRequest,
                permissions
        );
    }

    /**
     * Started without a result launcher, so the caller learns the outcome only from doneIntent. It
     * is sent whatever the grant result, including the early finish when all are already granted.
     */
    static void startPermissionRequest(
            Context context,
            PendingIntent doneIntent,
            boolean isFirstRequest,
            String... permissions
    ){

        context.startActivity(
                attachPermissions(
                        new Intent(context, RequestPermissionActivity.class),
                        doneIntent,
                        isFirstRequest,
                        permissions
                )
        );

    }

}
