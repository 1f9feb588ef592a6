/*
 * Looks up a message pattern by key in the bundle loaded once when the class initialises, then
 * fills its {0}-style placeholders with the arguments through MessageFormat. An unknown key throws
 * MissingResourceException.
 */
package oracle.pgx.common.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats the messages of the bundle {@code oracle/pgx/common/util/messages.properties}.
 */
public final class ErrorMessages {
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.pgx.common.util.messages");

  private ErrorMessages() {
  }

  public static String getMessage(String key, Object... args) {
    return MessageFormat.format(BUNDLE.getString(key), args);
  }
}
