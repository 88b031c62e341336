/*
 * Buffers log entries and sends them from one background thread. Callers hand entries to add(),
 * and the thread takes them from the blocking queue one at a time, stores each with persist(), and
 * asks the shared config to send when the flush interval has passed or the store is full.
 * Subclasses own the storage and set flushPending when something is stored; the thread reads it on
 * idle timeouts. The constructor only creates the queue and fetches config, so a subclass must
 * have its storage ready before it calls startQueueThread().
 */
package jp.co.weltalin.android.customlog;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

abstract class AbstractEventBuffer {

	protected static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;

	protected Thread thread = null;
	protected volatile boolean running = true;
	protected volatile boolean flushing = false;
	protected BlockingQueue<LogEntry> queue = null;
	protected CustomLogPrivate config = null;
	protected boolean flushPending = false;

	/**
	 * Current time is cut to whole seconds before getLastSentTime() is subtracted; with
	 * flushInterval 60, this turns true once 60 or more of those seconds have passed since that
	 * value.
	 */
	private boolean isFlushIntervalElapsed(long flushInterval) {
		return (System.currentTimeMillis() / 1000 - config.getLastSentTime() >= flushInterval);
	}

	public void startQueueThread() {
		thread = new Thread(new Runnable() {

			// Both intervals are read once when the Runnable is built, so later config changes do
			// not reach a running thread.
			private long flushInterval = config.getFlushInterval();
			private long defaultFlushInterval = config.getDefaultFlushInterval();

			@Override
			public void run() {
				try {
					LogEntry poll = null;
					while (running == true) {
						flushing = true;
						try {
							// The wait is at least one second: flushInterval 0 waits 1000 ms, and
							// flushInterval 30 waits 30000 ms.
							poll = queue.poll((flushInterval < 1 ? 1 : flushInterval) * 1000, timeUnit);
						} catch (Exception e) {
							CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
						}
						// A DUMMY entry is never stored; it only wakes the blocked poll so the
						// loop re-checks running.
						if (poll == null || poll.type == LogEntry.EventType.DUMMY) {
							// タイムアウト
						} else {
							persist(poll);
							if (config.isStarted() && isFlushIntervalElapsed(flushInterval)) {
								config.send();
							}
							// When the buffer is full, a started config sends; otherwise the buffer
							// is trimmed.
							if (isFull()) {
								if (config.isStarted()) {
									config.send();
								} else {
									trim();
								}
							}
							// After a real entry the idle check below is skipped, so it runs only
							// when the wait ends with nothing to store.
							continue;
						}
						// タイムアウト時は前回送信からの経過時間を評価する
						if (flushPending && isFlushIntervalElapsed(defaultFlushInterval)) {
							// A send here needs stored entries (flushPending) and both the default
							// and the configured interval to have passed.
							if (isFlushIntervalElapsed(flushInterval)) {
								config.send();
							}
						}
					}
				} catch (Throwable t) {
					// エラーログを吐く
					CustomLogUtil.logException("CustomLogEventBuffer.startQueueThread.thread.run", t);
					// After any Throwable the store is cleared and recover() is called; the loop
					// does not restart.
					cleanup();
					recover();
				}
				// flushing stays true while the loop runs and becomes false only after it exits.
				flushing = false;
			}
		});
		thread.start();
	}

	public AbstractEventBuffer() {
		queue = new LinkedBlockingQueue<LogEntry>();
		config = CustomLogPrivate.getInstance();
	}

	public abstract void prepareToFlush(JSONArray bulkblock, ArrayList<Integer> idArray, int requestLength);

	public abstract void delete(ArrayList<Integer> idArray);

	public abstract boolean isFull();

	public abstract boolean isReady();

	public abstract void trim();

	public abstract void persist(LogEntry entry);

	public abstract void add(LogEntry keyValue);

	public abstract void cleanup();

	public abstract void recover();

}
