/*
 * Stand-in for the tunnelling host's API: the factory a plug-in gives the host for its traffic
 * types. Only the members the plug-in implements.
 */
package com.vmware.vcloud.trafficawareplugin.api;

import io.netty.channel.ChannelHandler;

import java.net.URI;
import java.util.List;
import java.util.Set;

public interface TunnelCloudChannelHandlerFactory {

   /**
    * Handlers for the channel to the cloud, on which the host writes the tunnelled bytes.
    */
   List<ChannelHandler> createToCloudHandlers(String destinationId, URI tenantId);

   /**
    * Handlers for a connection from the cloud, placed before the host's own handler.
    */
   List<ChannelHandler> createFromCloudHandlers(String endpointTag);

   Set<String> getSupportedTrafficTypes();
}
