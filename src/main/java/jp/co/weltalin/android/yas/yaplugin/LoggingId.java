/*
 * Holds one parsed logging configuration: its id, its token and optional auto-logging switches,
 * all filled in by setters after construction.
 */
package jp.co.weltalin.android.yas.yaplugin;

class LoggingId {
	private String loggingId;
	private String token;
	/**
	 * Stays null when the source JSON has no auto_logging object.
	 */
	private AutoLogging autoLogging;

	LoggingId() {
	}

	AutoLogging getAutoLogging() {
		return autoLogging;
	}

	void setLoggingId(String loggingId) {
		this.loggingId = loggingId;
	}

	void setAutoLogging(AutoLogging autoLogging) {
		this.autoLogging = autoLogging;
	}

	String getLoggingId() {
		return loggingId;
	}

	void setToken(String token) {
		this.token = token;
	}

	String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Loggingid{" +
				"loggingid='" + loggingId + '\'' +
				", token='" + token + '\'' +
				", autoLogging=" + autoLogging +
				'}';
	}
}
