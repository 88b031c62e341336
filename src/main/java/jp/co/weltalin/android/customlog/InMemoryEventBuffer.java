/*
 * Keeps buffered log entries in memory for AbstractEventBuffer. Entries are keyed by an increasing
 * sequence number in an insertion-ordered map, so iteration runs from oldest to newest. The queue
 * thread calls persist(). prepareToFlush() copies a batch with its keys, and delete() removes
 * those keys once they are sent. A null map means the buffer has been cleaned up, and every
 * operation then does nothing. A failure in any map operation calls cleanup() and recover().
 */
package jp.co.weltalin.android.customlog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

class InMemoryEventBuffer extends AbstractEventBuffer {

	private LinkedHashMap<Integer, LogEntry> map = null;
	private int sequence = 0;
	private int capacity = 0;

	@Override
	public void cleanup() {
		try {
			// Clearing running and queueing a DUMMY entry wakes the thread from its poll, so it
			// exits without waiting for the timeout.
			running = false;
			if (queue != null) {
				queue.clear();
			}
			LogEntry dummy = new LogEntry();
			dummy.populate(LogEntry.EventType.DUMMY, 0, null, null, null, null);
			add(dummy);
			synchronized (this) {
				map = null;
				sequence = 0;
			}
		} catch (Exception e) {
			CustomLogUtil.logException("CustomLogInMemoryEventBuffer.cleanup", e);
		}
	}

	@Override
	public void delete(ArrayList<Integer> idArray) {
		try {
			synchronized (this) {
				if (map == null) {
					return;
				}
				for (Integer id : idArray) {
					map.remove(id);
				}
			}
		} catch (Exception e) {
			cleanup();
			recover();
			CustomLogUtil.logException("CustomLogInMemoryEventBuffer.delete", e);
		}
	}

	@Override
	public void add(LogEntry keyValue) {
		if (queue != null && keyValue != null) {
			queue.offer(keyValue);
		}
	}

	@Override
	public void prepareToFlush(JSONArray bulkblock, ArrayList<Integer> idArray, int requestLength) {
		int cnt = 0;
		try {
			// This check runs without the lock, so it is repeated inside it in case cleanup()
			// nulled the map in between.
			if (map == null || bulkblock == null || idArray == null) {
				flushPending = false;
				return;
			}
			synchronized (this) {
				if (map == null) {
					flushPending = false;
					return;
				}
				for (Map.Entry<Integer, LogEntry> elem : map.entrySet()) {
					bulkblock.put(elem.getValue().toJson());
					idArray.add(elem.getKey());
					cnt++;
					// A batch holds at most 40 entries; with 100 stored, the 40 oldest are taken
					// and their keys go into idArray for delete().
					if (cnt >= 40) {
						break;
					}
				}
			}
		} catch (Exception e) {
			cleanup();
			recover();
			CustomLogUtil.logException("CustomLogInMemoryEventBuffer.prepareToFlush", e);
		}
	}

	@Override
	public void persist(LogEntry value) {
		try {
			synchronized (this) {
				if (map != null && value != null) {
					// The pre-increment makes the first key 1 and gives every later entry a larger
					// key than the one before.
					map.put(++sequence, value);
					flushPending = true;
				}
			}
		} catch (Exception e) {
			cleanup();
			recover();
			CustomLogUtil.logException("CustomLogInMemoryEventBuffer.persist", e);
		}
	}

	@Override
	public boolean isReady() {
		return map != null;
	}

	@Override
	public boolean isFull() {
		// The size is read without the lock.
		if (map != null && map.size() >= capacity) {
			return true;
		}
		return false;
	}

	@Override
	public void recover() {
		config.clearLogQueue();
	}

	@Override
	public void trim() {
		try {
			synchronized (this) {
				if (map == null) {
					return;
				}
				// Only the excess over capacity is removed, oldest first: capacity 5 with 8 stored
				// removes the 3 oldest.
				int removeCount = map.size() - capacity;
				if (removeCount > 0) {
					Iterator<Integer> it = map.keySet().iterator();
					int removedCount = 0;
					while (it.hasNext() && removedCount < removeCount) {
						it.next();
						it.remove();
						removedCount++;
					}
				}
			}
		} catch (Exception e) {
			cleanup();
			recover();
			CustomLogUtil.logException("CustomLogInMemoryEventBuffer.trim", e);
		}
	}

	public InMemoryEventBuffer(int storeSizeMax) {
		try {
			capacity = storeSizeMax;
			// Capacity is kept between 5 and 256: 0 becomes 5 and 1000 becomes 256.
			if (capacity < 5) {
				capacity = 5;
			}
			if (capacity > 256) {
				capacity = 256;
			}
			synchronized (this) {
				map = new LinkedHashMap<Integer, LogEntry>(capacity);
				sequence = 0;
			}
			running = true;
			// The thread starts only after the map exists, so persist() has somewhere to store
			// entries.
			startQueueThread();
		} catch (Exception e) {
			cleanup();
			running = false;
			CustomLogUtil.logException("CustomLogInMemoryEventBuffer", e);
		}
	}

}
