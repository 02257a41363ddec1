package com.vmware.hbr.proxy;

/**
 * HBR Constants.
 */
public interface Constants {
   //Traffic type corresponding to HBR Traffic.
   public static final String TRAFFIC_TYPE = "hbr";
}
