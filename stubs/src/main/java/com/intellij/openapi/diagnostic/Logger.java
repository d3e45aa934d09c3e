// Stand-in for the IDE: the IDE's log, written through log4j.
package com.intellij.openapi.diagnostic;

import org.apache.log4j.Level;

/**
 * Passes each call straight to a log4j logger for the category, at the matching level.
 */
public class Logger {
  private final org.apache.log4j.Logger _logger;

  private Logger(org.apache.log4j.Logger logger) {
    _logger = logger;
  }

  public static Logger getInstance(String category) {
    return new Logger(org.apache.log4j.Logger.getLogger(category));
  }

  public void setLevel(Level level) {
    _logger.setLevel(level);
  }

  public void debug(String message) {
    _logger.debug(message);
  }

  public void info(String message) {
    _logger.info(message);
  }

  public void warn(String message) {
    _logger.warn(message);
  }

  public void warn(String message, Throwable t) {
    _logger.warn(message, t);
  }

  public void error(String message) {
    _logger.error(message);
  }

  public void error(Throwable t) {
    _logger.error(t.getMessage(), t);
  }

  public void error(String message, Throwable t) {
    _logger.error(message, t);
  }
}
