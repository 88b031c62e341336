/*
 * Replaces, one for one, each of nine characters (< > " : * | ? / \) in a name with a caller-given
 * string; the second method also replaces whitespace.
 */
package app.util;

import java.util.regex.Pattern;

public class FileNameSanitizer {
  private final static Pattern ILLEGAL_CHARS_PATTERN = Pattern.compile("<|>|\"|:|\\*|\\||\\?|/|\\\\");
  /**
   * Each whitespace character is replaced on its own, so three spaces give three copies of
   * replaceTo.
   */
  private final static Pattern ILLEGAL_CHARS_WITH_SPACE_PATTERN = Pattern.compile("<|>|\"|:|\\*|\\||\\?|/|\\\\|\\s");

  public static String replaceIllegalChars(String fileName, String replaceTo) {
    return ILLEGAL_CHARS_PATTERN.matcher(fileName).replaceAll(replaceTo);
  }
  
  public static String replaceIllegalCharsAndSpaces(String fileName, String replaceTo) {
    return ILLEGAL_CHARS_WITH_SPACE_PATTERN.matcher(fileName).replaceAll(replaceTo);
  }
}
