/*
 * Lists the operations LoggerFacade forwards to its single delegate: setup, event and page
 * tracking with an optional hierarchy id and delay flag, service and opt type setters, and four
 * activity lifecycle callbacks.
 */
package app.viewability;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.Properties;

interface LoggerDelegate {

    void initialize(Context context, String yasToken, Properties configs);

    void trackWithHierarchy(Map<String, Object> paramMap, String hierarchyId, boolean delay);

    /**
     * In LoggerImpl, delay becomes the 5000 ms throttle flag of EventParams.send.
     */
    void trackPageWithHierarchy(Map<String, Object> paramMap, String hierarchyId, boolean delay);

    void setOptType(String optType);

    void setService(String service);

    void activityStarted(Activity activity);

    void activityStopped(Activity activity);

    void activityResumed(Activity activity);

    void activityPaused(Activity activity);
}
