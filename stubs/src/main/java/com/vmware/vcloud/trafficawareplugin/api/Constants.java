/*
 * Stand-in for the tunnelling host's API: the constants the plug-in uses.
 */
package com.vmware.vcloud.trafficawareplugin.api;

import io.netty.util.AttributeKey;

public interface Constants {
   //Error a plug-in records on a channel it closes
   public static final AttributeKey<String> TAP_ERROR_ATTRIBUTE_KEY = AttributeKey.valueOf("tapError");
}
