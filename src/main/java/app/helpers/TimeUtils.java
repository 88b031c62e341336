package app.helpers;

import java.util.Date;

public class TimeUtils {
  /**
   * Return a Date() for now.
   */
  public static Date now() {
      return new Date();
  }

  /**
   * Return current time in seconds.
   */
  public static long nowSeconds() {
    // Milliseconds are truncated, e.g. 1999 ms gives 1.
    return now().getTime() / 1000;
  }
}
