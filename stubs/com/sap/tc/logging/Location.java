/*
 * Stand-in for the outside logging API that the framework traces through, which no registry
 * serves here: only the members the framework calls, handing each trace on to java.util.logging.
 */
package com.sap.tc.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A place in the code that traces, named after its class.
 */
public class Location {

  private Logger logger;

  private Location(Logger logger) {
    this.logger = logger;
  }

  /**
   * @param clazz the class that traces
   * @return the location named after the class
   */
  public static Location getLocation(Class clazz) {
    return (new Location(Logger.getLogger(clazz.getName())));
  }

  /**
   * Traces a throwable as a warning; the severity is not mapped.
   *
   * @param severity  the severity of the trace
   * @param message   what failed
   * @param throwable the cause
   */
  public void traceThrowableT(int severity, String message, Throwable throwable) {
    logger.log(Level.WARNING, message, throwable);
  }
}
