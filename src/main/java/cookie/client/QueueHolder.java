/*
 * Holds one raw-typed LinkedBlockingQueue created with default capacity; no logic.
 */
package cookie.client;

import java.util.concurrent.LinkedBlockingQueue;

public final class QueueHolder {

    public final LinkedBlockingQueue queue = new LinkedBlockingQueue();
}
