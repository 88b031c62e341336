/*
 * Declares the contract for an analytics sender. An implementation is set up with a Context,
 * accepts events and errors as four strings each, exposes user and session IDs, and offers reset
 * and flush.
 */
package jp.co.weltalin.android.yas.core;

import android.content.Context;

interface EventSender {
    void initialize(final Context context);

    void sendEvent(
            final String category,
            final String action,
            final String label,
            final String value);

    void sendError(final String errorType,
                   final String errorCode,
                   final String errorName,
                   final String message);

    String getUserId();

    String getSessionId();

    void reset();

    void flush();
}
