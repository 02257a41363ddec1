package com.vmware.hbr.proxy.handler;

/**
 * Resolver is used to retrieve destination ID associated with the specified
 * replication group.
 */
public interface ReplicationGroupResolver {

   /**
    * Ids resolved for one replication group.
    */
   public static interface ReplicationGroupInfo {
      public String getTenantId();
      public String getDestinationId();
   }

   /**
    * Called when the connection goes to the cloud side.
    */
   public ReplicationGroupInfo resolveToCloudGroup(String groupId);

   /**
    * Called when the connection comes from the cloud side.
    */
   public ReplicationGroupInfo resolveFromCloudGroup(String groupId);
}
