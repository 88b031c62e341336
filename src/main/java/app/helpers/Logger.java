/*
 * Writes tagged messages to the Android log, dropping any whose level is below the shared static
 * threshold; a null message is logged as an empty string.
 */
package app.helpers;

import android.util.Log;

/**
 * A simple logger implementation.
 */
public class Logger {
  /**
   * Levels are ordered by their number; a message is written only when the threshold's number is
   * not above its own level's number.
   */
  public static final Logger VERBOSE = new Logger(0);
  public static final Logger DEBUG = new Logger(1);
  public static final Logger INFO = new Logger(2);
  public static final Logger WARN = new Logger(3);
  public static final Logger ERROR = new Logger(4);

  // INFO level logging
  private static Logger currentLevel = INFO;

  private int level;

  private Logger(int level) {
    this.level = level;
  }

  /**
   * Discards its arguments whatever the threshold is.
   */
  public static void verbose(String tag, String message) {
    // verbose messages are not written to the log
  }

  public static void error(String tag, String message) {
    if (message == null) {
      message = "";
    }

    if (currentLevel.level > ERROR.level) {
      return;
    }

    Log.e(tag, message);
  }

  public static void info(String tag, String message) {
    if (message == null) {
      message = "";
    }

    if (currentLevel.level > INFO.level) {
      return;
    }

    Log.i(tag, message);
  }

  public static void warn(String tag, String message) {
    if (message == null) {
      message = "";
    }

    if (currentLevel.level > WARN.level) {
      return;
    }

    Log.w(tag, message);
  }
}
