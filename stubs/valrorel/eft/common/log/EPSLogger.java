/*
 * Maps debug, info, warn and error onto java.util.logging fine, info, warning, severe.
 */
package valrorel.eft.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the EFT host framework's logger, over java.util.logging.
 */
public final class EPSLogger
{

  private final Logger logger;

  private EPSLogger(Logger logger)
  {
    this.logger = logger;
  }

  public static EPSLogger getEPSLogger(Class<?> type)
  {
    return new EPSLogger(Logger.getLogger(type.getName()));
  }

  public void debug(String message)
  {
    logger.fine(message);
  }

  public void info(String message)
  {
    logger.info(message);
  }

  public void warn(String message)
  {
    logger.warning(message);
  }

  public void error(String message)
  {
    logger.severe(message);
  }

  public void error(String message, Throwable error)
  {
    logger.log(Level.SEVERE, message, error);
  }

  public void error(Throwable error)
  {
    logger.log(Level.SEVERE, String.valueOf(error), error);
  }
}
