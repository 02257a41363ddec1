/*
 * Stand-in for the host's logging API: gives the logger of a class.
 */
package com.vmware.vcloud.logging.helper;

import com.vmware.vcloud.logging.Logger;

public class LoggerHelper {

   public static Logger getLogger(Class<?> clazz) {
      return new Logger(org.apache.log4j.Logger.getLogger(clazz));
   }
}
