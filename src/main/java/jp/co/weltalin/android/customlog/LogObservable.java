/*
 * Hands each published log object to registered observers. setChanged must come first, or
 * notifyObservers does nothing.
 */
package jp.co.weltalin.android.customlog;

import java.util.Observable;

import org.json.JSONObject;

class LogObservable extends Observable {
    public LogObservable() {
    }

    public void publish(JSONObject log) {
        setChanged();
        notifyObservers(log);
    }
}
