/*
 * Stand-in for the host's request channel and the application at its other end, which owns the
 * replication groups. It answers from the host's settings, where each group is a line
 * "group.<group id> = <tenant id>, <destination id>".
 */
package com.vmware.vcloud.trafficawareplugin.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vcloud.trafficawareplugin.api.TunnelingApplicationClient;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.springframework.amqp.core.Message;

public class StandInApplicationClient implements TunnelingApplicationClient {
   private static final Logger log = Logger.getLogger(StandInApplicationClient.class);

   public static final String GROUP_PREFIX = "group.";

   private final ObjectMapper objectMapper = new ObjectMapper();
   private final Properties settings;

   public StandInApplicationClient(Properties settings) {
      this.settings = settings;
   }

   @Override
   public Future<Message> sendRequest(String trafficType, Object request, String requestType) {
      try {
         return CompletableFuture.completedFuture(new Message(answer(trafficType, request, requestType)));
      } catch (Exception e) {
         log.warn("Request failed: " + e.getMessage());
         return CompletableFuture.failedFuture(e);
      }
   }

   private byte[] answer(String trafficType, Object request, String requestType) throws IOException {
      if (!"hbr".equals(trafficType)) {
         throw new IllegalArgumentException("Unknown traffic type: " + trafficType);
      }
      if (!"ResolveReplicationGroupRequest".equals(requestType)) {
         throw new IllegalArgumentException("Unknown request type: " + requestType);
      }
      // The request crosses the channel as JSON.
      final JsonNode json = objectMapper.readTree(objectMapper.writeValueAsBytes(request));
      final String groupId = json.path("replicationGroupId").asText();
      final String group = settings.getProperty(GROUP_PREFIX + groupId);
      if (group == null) {
         throw new IllegalArgumentException("Unknown replication group: " + groupId);
      }
      final String[] ids = group.split(",", 2);

      final ObjectNode response = objectMapper.createObjectNode();
      response.put("replicationGroupId", groupId);
      response.put("replicationGroupType", json.path("replicationGroupType").asText());
      response.put("tenantId", ids[0].trim());
      response.put("destinationId", ids[1].trim());
      return objectMapper.writeValueAsBytes(response);
   }
}
