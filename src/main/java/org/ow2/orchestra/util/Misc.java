package org.ow2.orchestra.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging and id helpers.
 */
public final class Misc {

  private static final AtomicLong ID_COUNTER = new AtomicLong();

  /**
   * Formats the message only when the level is loggable.
   */
  public static void fastDynamicLog(final Logger logger, final Level level, final String format, final Object... args) {
    if (logger.isLoggable(level)) {
      logger.log(level, String.format(format, args));
    }
  }

  /**
   * The prefix followed by a number that grows for the life of the JVM: unique, and a valid NCName
   * when the prefix is one.
   */
  public static String getHumanReadableId(final String prefix) {
    return prefix + ID_COUNTER.incrementAndGet();
  }
}
