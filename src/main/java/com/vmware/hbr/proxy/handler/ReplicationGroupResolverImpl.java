/*
 * Resolves a replication group ID to its tenant and destination by sending a request over the
 * tunneling application client and waiting for the reply. Both public methods reject a null ID and
 * differ only in the group type they send, toCloud or fromCloud. The reply body is read as JSON
 * into a ResolveReplicationGroupResponse, and the returned info reads its values from that object.
 * Any failure, whether an interrupt, a failed request or an unreadable reply, surfaces as a
 * RuntimeException.
 */
package com.vmware.hbr.proxy.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.hbr.proxy.Constants;
import com.vmware.vcloud.trafficawareplugin.api.TunnelingApplicationClient;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.springframework.amqp.core.Message;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @see ReplicationGroupResolver
 */
public class ReplicationGroupResolverImpl implements ReplicationGroupResolver {
   private static final Logger logger = Logger.getLogger(ReplicationGroupResolverImpl.class);

   @Autowired
   private TunnelingApplicationClient tunnelingApplicationProxy;
   /**
    * One mapper is shared by all instances; an ObjectMapper can be reused across threads once it
    * is configured.
    */
   private static final ObjectMapper objectMapper = new ObjectMapper();

   @Override
   public ReplicationGroupInfo resolveToCloudGroup(String groupId) {
      return resolveReplicationGroup(Objects.requireNonNull(groupId, "groupId"), ResolveReplicationGroupRequest.TO_CLOUD);
   }

   @Override
   public ReplicationGroupInfo resolveFromCloudGroup(String groupId) {
      return resolveReplicationGroup(Objects.requireNonNull(groupId, "groupId"), ResolveReplicationGroupRequest.FROM_CLOUD);
   }

   private ReplicationGroupInfo resolveReplicationGroup(String groupId, String groupType) {
      //ResolveReplicationGroupRequest - simple java bean to store groupId and groupType
      final ResolveReplicationGroupRequest request = ResolveReplicationGroupRequest.create(groupId, groupType);
      // The request class's simple name is sent along with the traffic type and the request
      // itself.
      Future<Message> future = tunnelingApplicationProxy.sendRequest(Constants.TRAFFIC_TYPE, request, request.getClass().getSimpleName());
      Message responseMessage = null;
      try {
         // Blocks the calling thread until the reply arrives or the request fails.
         responseMessage = future.get();
      } catch (InterruptedException e) {
         // Restores the interrupt flag before throwing, so callers further up the stack can still
         // see it.
         Thread.currentThread().interrupt();
         final String message = formatErrorMessage(groupId, groupType, "interrupted");
         throw new RuntimeException(message, e);
      } catch (ExecutionException e) {
         // Uses the underlying cause's message when there is one. Only that message goes into the
         // new exception.
         final Throwable th = (e.getCause() != null) ? e.getCause() : e;
         final String message = formatErrorMessage(groupId, groupType, th.getMessage());
         throw new RuntimeException(message);
      }
      //response body is parsed with objectMapper into ResolveReplicationGroupResponse
      final ResolveReplicationGroupResponse response;
      try {
         // Jackson maps JSON fields to the response's bean properties by name. With default
         // settings, an unknown field fails the parse.
         response = objectMapper.readValue(responseMessage.getBody(), ResolveReplicationGroupResponse.class);
      } catch (IOException e) {
         logger.error("Failed to parse resolve replication group response", e);
         throw new RuntimeException(e);
      }

      return new ReplicationGroupInfo() {
         @Override public String getTenantId() {
            return response.getTenantId();
         }

         @Override public String getDestinationId() {
            return response.getDestinationId();
         }
      };
   }

   /**
    * Logs the message at warn before returning it. An example is "Failed to resolve gid=g1,
    * type=fromCloud, reason='interrupted'".
    */
   private String formatErrorMessage(final String groupId, final String groupType, final String reason) {
      final String message = String.format(
              "Failed to resolve gid=%s, type=%s, reason='%s'",
              groupId, groupType, reason
      );
      logger.warn(message);
      return message;
   }
}
