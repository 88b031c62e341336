package jp.co.weltalin.android.customlog;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends the custom logs through the internal sender.<br>
 */
public class CustomLogSender {

    /**
     * Stays null if CustomLogCore's constructor threw. Every instance method then fails inside its
     * own try, so calls are logged and otherwise do nothing.
     */
    CustomLogCore mSender;

    /**
     * Send the start log without pvid and parameters.
     */
    static public void logStart(Context context) {
        logStart(context, null, null);
    }

    /**
     * Constructor for CustomLogSender.
     */
    public CustomLogSender() {
        // A null context and an empty tracking ID are handed to CustomLogCore.
        this(null, "");
    }

    /**
     * Constructor for CustomLogSender.
     * 
     * @param trackingId Tracking ID
     */
    @Deprecated
    public CustomLogSender(Context context, String trackingId) {
        // On failure mSender is left null, and the failure is logged instead of thrown.
        try {
            mSender = new CustomLogCore(context, trackingId);            
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.CustomLogSender", e);
        }
    }

    /**
     * Constructor for CustomLogSender.
     * 
     * @param trackingId Tracking ID
     * @param referer Referer
     */
    @Deprecated
    public CustomLogSender(Context context, String trackingId, String referer) {
        try {
            mSender = new CustomLogCore(context, trackingId, referer);            
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.CustomLogSender", e);
        }
    }

    /**
     * Constructor for CustomLogSender.
     * 
     * @param context Application context
     */
    public CustomLogSender(Context context) {
        this(context, "");
    }

    /**
     * Send the start log.
     * 
     * @param pvid page view id
     * @param params parameters to be sent
     */
    static public void logStart(Context context, String pvid, HashMap<String, String> params) {
        try {
            // Needs no instance. It goes straight to CustomLogCore, so it works even when no
            // sender could be built.
            CustomLogCore.trackStart(context, pvid, params);
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.logStart", e);
        }
    }

    /**
     * Send the start log without pvid and parameters.
     */
    public void logStart() {
        // With two arguments this resolves to the instance overload below, not to the static one
        // that takes a Context.
        logStart(null, null);
    }

    /**
     * Send the start log.
     */
    public void logStart(String pvid, HashMap<String, String> params) {
        try {
            mSender.logStart(pvid, params);
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.logStart", e);
        }
    }

    /**
     * Send an event log.
     * 
     * @param key key of the log
     * @param params parameters of the log
     */
    public void logEvent(String key, HashMap<String, String> params) {
        try {
            mSender.logEvent(key, params);
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.logEvent", e);
        }
    }

    /**
     * Log a single link coming into view.
     */
    public void logInView(String module, String link) {
        // Position defaults to an empty string rather than null.
        logInView(module, link, "");
    }

    /**
     * Log a single link coming into view.
     */
    public void logInView(String module, String link, String position) {
        // A single link is wrapped in a one-item list, so single and batch calls share the same
        // addLinks path. Keys: _cl_module, _cl_link, _cl_position.
        HashMap<String, String> map = new HashMap<>();
        map.put("_cl_module", module);
        map.put("_cl_link", link);
        map.put("_cl_position", position);
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        list.add(map);
        logInViews(list);
    }

    /**
     * Log a single link going out of view.
     */
    public void logOutView(String module, String link) {
        logOutView(module, link, "");
    }

    /**
     * Log a single link going out of view.
     */
    public void logOutView(String module, String link, String position) {
        // Same shape as logInView, but the list goes to removeLinks.
        HashMap<String, String> map = new HashMap<>();
        map.put("_cl_module", module);
        map.put("_cl_link", link);
        map.put("_cl_position", position);
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        list.add(map);
        logOutViews(list);
    }

    /**
     * Log the links coming into view.
     * 
     * @param links the links
     */
    public void logInViews(ArrayList<HashMap<String, String>> links) {
        try {
            // Links entering view are added and links leaving view are removed. The two methods
            // must be used as a pair.
            mSender.addLinks(links);
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.logInViews", e);
        }
    }

    /**
     * Log the links going out of view.
     * 
     * @param links the links
     */
    public void logOutViews(ArrayList<HashMap<String, String>> links) {
        try {
            mSender.removeLinks(links);
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.logOutViews", e);
        }
    }

    /**
     * Send the view log with a module.
     * 
     * @param key key of the log
     * @param cl module data
     */
    public void logView(String key, CustomLogMap cl) {
        try {
            mSender.logViewMap(key, cl);
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.logView", e);
        }
    }

    /**
     * Send the view log with a list of modules.
     * 
     * @param key key of the log
     * @param clList list of module data
     */
    public void logView(String key, CustomLogList clList) {
        try {
            mSender.logViewWithLinks(key, clList);
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.logView", e);
        }
    }

    /**
     * Flush the viewable data.<br>
     */
    public void flushViewable() {
        try {
            mSender.flushViewTime();
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.flushViewable", e);
        }
    }

    /**
     * Get the Psid.<br>
     * 
     * @return psid, or null on failure
     */
    public String getPsid() {
        String psid = null;
        try {
            // Returns null when mSender is null or the call throws.
            psid = mSender.getAsid();
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.getPsid", e);
        }
        return psid;
    }

    /**
     * Send all viewable logs and flush the queued logs immediately.<br>
     */
    public void logAllViewableAndFlushImmediately() {
        try {
            mSender.flush2();
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.logAllViewableAndFlushImmediately", e);
        }
    }

    @Deprecated
    public void logPageIn() {
        try {
            mSender.sendViewTimeStart();
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.logPageIn", e);
        }
    }

    @Deprecated
    public void logPageOut() {
        try {
            mSender.sendViewTimeEnd();
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.logPageOut", e);
        }
    }

    /**
     * Set the view data.<br>
     * 
     * @param cl view data
     */
    @Deprecated
    public void setViewDataSsv1(CustomLogMap cl) {
        try {
            mSender.applyConfig(cl);
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.setViewDataSsv1", e);
        }
    }

    /**
     * Set the publish listener.<br>
     * 
     * @param listener callback function
     */
    @Deprecated
    public void setPublishListenerSsv1(CustomLogPublishListener listener) {
        try {
            mSender.setPublishListener(listener);
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.setPublishListenerSsv1", e);
        }
    }

    /**
     * Reset the session.<br>
     */
    @Deprecated
    public void resetSession() {
        try {
            mSender.reset();
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.resetSession", e);
        }
    }

    @Deprecated
    public void logViewSsv1(String key) {
        try {
            mSender.logPageEnd(key);
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.logViewSsv1", e);
        }
    }

    /**
     * Send the click log with an empty npos.
     */
    public void logClick(String fr, String mdl, String cpos) {
        // npos defaults to an empty string and params to null through the next overload.
        logClick(fr, mdl, cpos, "");
    }

    /**
     * Send the click log without parameters.
     * 
     * @param fr from value
     */
    public void logClick(String fr, String mdl, String cpos, String npos) {
        logClick(fr, mdl, cpos, npos, null);
    }

    /**
     * Send the click log asynchronously with an empty npos.
     */
    public void logAsyncClick(String fr, String mdl, String cpos) {
        logAsyncClick(fr, mdl, cpos, "");
    }

    /**
     * Send the click log asynchronously without parameters.
     * 
     * @param fr from value
     * @param mdl mdl value
     * @param cpos cpos value
     * @param npos npos value
     */
    public void logAsyncClick(final String fr, final String mdl, final String cpos, final String npos) {
        logAsyncClick(fr, mdl, cpos, npos, null);
    }

    /**
     * Send the click log.
     * 
     * @param fr from value
     * @param mdl mdl value
     * @param cpos cpos value
     * @param npos npos value
     */
    public void logClick(String fr, String mdl, String cpos, String npos, HashMap<String, String> params) {
        try {
            mSender.logClick(fr, mdl, cpos, npos, params);
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.logClick", e);
        }
    }

    /**
     * Send the click log asynchronously.<br>
     */
    public void logAsyncClick(final String fr, final String mdl, final String cpos, final String npos, final HashMap<String, String> params) {
        // Tasks run one after another on CustomLogExecutor, so async logs keep their call order.
        // The caller's params map is read when the task runs. Changes made after this returns may
        // therefore appear in the log.
        CustomLogExecutor.runSerially(new Runnable() {
            @Override
            public void run() {
                try {
                    // This needs its own try because it calls mSender directly. An exception here
                    // would otherwise escape into the executor.
                    mSender.logClick(fr, mdl, cpos, npos, params);
                } catch(Throwable e) {
                    CustomLogUtil.logException("CustomLogSender.logAsyncClick", e);
                }
            }
        });
    }

    /**
     * Send the view log with a module asynchronously.<br>
     * 
     * @param cl module data
     */
    public void logAsyncView(final String key, final CustomLogMap cl) {
        CustomLogExecutor.runSerially(new Runnable() {
            @Override
            public void run() {
                // logView has its own try/catch, so this task needs none.
                logView(key, cl);
            }
        });
    }

    /**
     * Send the view log with a list of modules asynchronously.<br>
     * 
     * @param key key value
     * @param clList list of module data
     */
    public void logAsyncView(final String key, final CustomLogList clList) {
        CustomLogExecutor.runSerially(new Runnable() {
            @Override
            public void run() {
                logView(key, clList);
            }
        });
    }

    /**
     * Send the view log with a list of modules and page parameters asynchronously.<br>
     * 
     * @param key key value
     * @param clList list of module data
     * @param params page parameters
     */
    public void logAsyncView(final String key, final CustomLogList clList, final HashMap<String, String> params) {
        CustomLogExecutor.runSerially(new Runnable() {
            @Override
            public void run() {
                logView(key, clList, params);
            }
        });
    }

    /**
     * Send the view log with a list of modules and page parameters.<br>
     * 
     * @param key key value
     * @param clList list of module data
     * @param params page parameters
     */
    public void logView(String key, CustomLogList clList, HashMap<String, String> params) {
        try {
            // Page parameters are sent with the modules in one call.
            mSender.logViewWithLinksAndPage(key, clList, params);
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.logView", e);
        }
    }

    /**
     * Send the view log with a list of modules and page data.<br>
     * 
     * @param key key value
     * @param clList list of module data
     * @param cpd page data
     */
    @Deprecated
    public void logView(String key, CustomLogList clList, CustomLogPageData cpd) {
        try {
            // Uses the older page-data form, CustomLogPageData, instead of a parameter map.
            mSender.logViewDeprecated(key, clList, cpd);
        } catch(Throwable e) {
            CustomLogUtil.logException("CustomLogSender.logView", e);
        }
    }
}
