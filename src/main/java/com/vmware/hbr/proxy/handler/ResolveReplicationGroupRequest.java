package com.vmware.hbr.proxy.handler;

/**
 * Resolve Replication Group Request.
 */
public class ResolveReplicationGroupRequest {

   /**
    * Bean for the resolve request; the resolver builds it through create.
    */
   private String replicationGroupId;
   private String replicationGroupType;

   //type for a group resolved on the way to the cloud
   public static final String TO_CLOUD = "toCloud";
   //type for a group resolved on the way from the cloud
   public static final String FROM_CLOUD = "fromCloud";

   /**
    * The type should be TO_CLOUD or FROM_CLOUD, matching the resolver method that sends it.
    */
   public static ResolveReplicationGroupRequest create(String id, String type) {
      final ResolveReplicationGroupRequest request = new ResolveReplicationGroupRequest();
      request.setReplicationGroupId(id);
      request.setReplicationGroupType(type);
      return request;
   }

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
}
