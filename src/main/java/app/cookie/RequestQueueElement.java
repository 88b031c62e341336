/*
 * Value for one queued A-Cookie request: the context to use, a request type, and a priority that
 * AcookieClient compares with the one in flight.
 */
package app.cookie;

import android.content.Context;

import java.util.Objects;

public final class RequestQueueElement {
    public final Context context;
    /**
     * ACookieCallback clears cookies on error only for types 1 and 2.
     */
    public final int type;
    public final int priority;

    public RequestQueueElement(Context context, int type, int priority) {
        this.context = context;
        this.type = type;
        this.priority = priority;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RequestQueueElement)) {
            return false;
        }
        RequestQueueElement requestQueueElement = (RequestQueueElement) obj;
        if (!Objects.equals(this.context, requestQueueElement.context)) {
            return false;
        }
        if (this.type != requestQueueElement.type) {
            return false;
        }
        if (this.priority == requestQueueElement.priority) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Calls context.hashCode() directly, so it needs a non-null context, while equals treats
        // two null contexts as equal.
        return (((this.context.hashCode() * 31) + Integer.hashCode(this.type)) * 31) + Integer.hashCode(this.priority);
    }

    @Override
    public String toString() {
        return "RequestQueueElement(context=" + this.context + ", type=" + this.type + ", priority=" + this.priority + ")";
    }
}
