/*
 * Forwards to AlarmManager.set with the given type, trigger time and PendingIntent, adding no
 * logic of its own.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;

/**
 * アラームをスケジュールするクラス
 *
 */
public class AlarmScheduler {

	/**
	 * アラームをスケジュールする。
	 */
	public static void setAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
		alarmManager.set(type, triggerAtMillis, operation);
	}
}
