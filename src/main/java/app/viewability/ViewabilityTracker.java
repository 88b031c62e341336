package app.viewability;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Measures for one resumed activity how long the reported contents are on screen. A content
 * reported through reportHierarchy starts (view_content_*_start) while the activity's content view
 * is shown inside the screen rect, and ends (view_content_*_end) when it leaves it or when
 * flushActive is called. The event kind follows the report's view_type: list, digest or detail.
 * LoggerImpl calls everything but attach and detach on its scheduler thread.
 */
class ViewabilityTracker {

    /** A report is a content the app asked to track, with its parameters. */
    private static final class Report {
        final HashMap<String, Object> params;
        final String hierarchyId;
        boolean active;

        Report(HashMap<String, Object> params, String hierarchyId) {
            this.params = params;
            this.hierarchyId = hierarchyId;
        }
    }

    private final EventQueue queue;
    private final View content;
    private final String viewSession;
    private final String service;
    private final String optType;
    private final String pslid;
    private final String appType;
    private final String aid;
    private final String appVersion;

    private final Rect rootRect = new Rect();
    private final List<Report> reports = new ArrayList<>();
    /** When the last throttled report was accepted (milliseconds). */
    private long lastThrottledTime = 0L;

    private WindowManager windowManager;
    private TextView overlay;

    ViewabilityTracker(EventQueue queue, View content, String viewSession, String service, String optType, String pslid,
            String appType, String aid, String appVersion) {
        this.queue = queue;
        this.content = content;
        this.viewSession = viewSession;
        this.service = service;
        this.optType = optType;
        this.pslid = pslid;
        this.appType = appType;
        this.aid = aid;
        this.appVersion = appVersion;
    }

    /**
     * The screen area, in screen coordinates, a content has to be in to count as seen.
     */
    void setRootRect(Rect rect) {
        rootRect.set(rect);
    }

    /**
     * Adds a content to track. With delay, a report within 5 seconds of the last delayed one is
     * dropped, as EventParams does for page views.
     */
    synchronized void reportHierarchy(HashMap<String, Object> params, String hierarchyId, boolean delay) {
        if (delay) {
            long now = System.currentTimeMillis();
            if (5000 > Math.abs(now - lastThrottledTime)) {
                return;
            }
            lastThrottledTime = now;
        }
        reports.add(new Report(params, hierarchyId));
    }

    /**
     * One tick of the scheduler: starts the reports while the content is seen and ends them once
     * it is not.
     */
    synchronized void trackViews() {
        boolean seen = isContentSeen();
        for (Report report : reports) {
            if (seen && !report.active) {
                report.active = true;
                sendStart(report);
            } else if (!seen && report.active) {
                report.active = false;
                sendEnd(report);
            }
        }
        updateOverlay();
    }

    /**
     * Ends every started report, e.g. when the activity pauses.
     */
    synchronized void flushActive() {
        for (Report report : reports) {
            if (report.active) {
                report.active = false;
                sendEnd(report);
            }
        }
        updateOverlay();
    }

    /**
     * Shows a small overlay with the number of contents being seen (debug UI only).
     */
    void attach(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    overlay = new TextView(context);
                    overlay.setBackgroundColor(0x80000000);
                    overlay.setTextColor(0xffffffff);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                            Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                    : WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            PixelFormat.TRANSLUCENT);
                    lp.gravity = Gravity.TOP | Gravity.END;
                    windowManager.addView(overlay, lp);
                } catch (Throwable th) {
                    overlay = null;
                    LogUtils.logException(th);
                }
            }
        });
    }

    void detach() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (overlay != null && windowManager != null) {
                        windowManager.removeView(overlay);
                    }
                } catch (Throwable th) {
                    LogUtils.logException(th);
                }
                overlay = null;
            }
        });
    }

    private boolean isContentSeen() {
        if (content == null || !content.isShown()) {
            return false;
        }
        Rect visible = new Rect();
        if (!content.getGlobalVisibleRect(visible)) {
            return false;
        }
        return rootRect.isEmpty() || Rect.intersects(rootRect, visible);
    }

    private Map<String, Object> buildEvent(Report report) {
        Map<String, Object> map = new HashMap<>(report.params);
        map.put("hierarchy_id", report.hierarchyId);
        map.put("ts", System.currentTimeMillis());
        map.put("view_session", viewSession);
        map.put("service", service);
        map.put("opttype", optType);
        map.put("pslid", pslid);
        map.put("apptype", appType);
        map.put("aid", aid);
        map.put("appv", appVersion);
        return map;
    }

    private void sendStart(Report report) {
        Object viewType = report.params.get("view_type");
        Map<String, Object> event = buildEvent(report);
        if ("list".equals(viewType)) {
            queue.addListStartEvent(event);
        } else if ("digest".equals(viewType)) {
            queue.addDigestStartEvent(event);
        } else if ("detail".equals(viewType)) {
            queue.addDetailStartEvent(event);
        } else {
            queue.addUnspecifiedEvent(event);
        }
    }

    private void sendEnd(Report report) {
        Object viewType = report.params.get("view_type");
        Map<String, Object> event = buildEvent(report);
        if ("list".equals(viewType)) {
            queue.addListEndEvent(event);
        } else if ("digest".equals(viewType)) {
            queue.addDigestEndEvent(event);
        } else if ("detail".equals(viewType)) {
            queue.addDetailEndEvent(event);
        } else {
            queue.addOtherUnspecifiedEvent(event);
        }
    }

    private void updateOverlay() {
        final TextView view = overlay;
        if (view == null) {
            return;
        }
        int seen = 0;
        for (Report report : reports) {
            if (report.active) {
                seen++;
            }
        }
        final String text = "viewable: " + seen + "/" + reports.size();
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }
}
