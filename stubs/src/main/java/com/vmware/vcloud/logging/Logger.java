/*
 * Stand-in for the host's logging API: a logger that hands on to log4j 1.2. Only the members the
 * plug-in calls.
 */
package com.vmware.vcloud.logging;

public class Logger {

   private final org.apache.log4j.Logger log;

   public Logger(org.apache.log4j.Logger log) {
      this.log = log;
   }

   public void trace(String message, Object... args) {
      if (log.isTraceEnabled()) {
         log.trace(format(message, args));
      }
   }

   public void debug(Throwable t, String message, Object... args) {
      if (log.isDebugEnabled()) {
         log.debug(format(message, args), t);
      }
   }

   public void error(Throwable t, String message, Object... args) {
      log.error(format(message, args), t);
   }

   private static String format(String message, Object... args) {
      return args.length == 0 ? message : String.format(message, args);
   }
}
