/*
 * Lists the status code and message pairs that count as a token error; matches is true only when
 * both equal one pair exactly.
 */
package app.api;

public enum ErrorType {
	OB_ERROR(401, "OB_ERROR"),
	INVALID_TOKEN(401, "invalid_token");

	public final int code;
	public final String message;

	private ErrorType(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public static boolean matches(int code, String message) {
		for (ErrorType type : values()) {
			if (type.code == code && type.message.equals(message)) {
				return true;
			}
		}
		return false;
	}
}
