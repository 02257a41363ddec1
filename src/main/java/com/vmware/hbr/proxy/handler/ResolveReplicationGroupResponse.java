/*
 * Bean that Jackson fills from the JSON reply to a resolve replication group request. Its property
 * names set the JSON field names the reply must use.
 */
package com.vmware.hbr.proxy.handler;

/**
 * Resolved Replication Group Response.
 * {@link ResolveReplicationGroupRequest}
 */
public class ResolveReplicationGroupResponse {

   /**
    * The reply carries the group ID and type, but the resolver reads only tenantId and
    * destinationId.
    */
   private String replicationGroupId;
   private String replicationGroupType;
   private String tenantId;
   private String destinationId;

   public String getReplicationGroupId() {
      return replicationGroupId;
   }

   public void setReplicationGroupId(String replicationGroupId) {
      this.replicationGroupId = replicationGroupId;
   }

   public String getReplicationGroupType() {
      return replicationGroupType;
   }

   public void setReplicationGroupType(String replicationGroupType) {
      this.replicationGroupType = replicationGroupType;
   }

   public String getTenantId() {
      return tenantId;
   }

   public void setTenantId(String tenantId) {
      this.tenantId = tenantId;
   }

   public String getDestinationId() {
      return destinationId;
   }

   public void setDestinationId(String destinationId) {
      this.destinationId = destinationId;
   }
}
