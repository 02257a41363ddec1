/*
 * Checks the first outbound message on a channel before letting traffic through to the cloud side.
 * Writes are collected until InitSessionMsg.SIZE bytes are present, the group id is parsed from
 * them, and the group is resolved to a tenant through the injected resolver. If that tenant
 * matches the one given at construction, only the init-session bytes are written and flushed, and
 * the handler removes itself so later writes bypass it. On a mismatch or any exception it closes
 * the channel and fails the write's promise; partial bytes held between writes are released in
 * handlerRemoved.
 */
package com.vmware.hbr.proxy.handler;

import com.vmware.hbr.proxy.msg.InitSessionMsg;
import com.vmware.vcloud.trafficawareplugin.api.Constants;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.util.Attribute;

import java.net.URI;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ToCloudInitSessionHandler extends ChannelOutboundHandlerAdapter implements
      ApplicationContextAware {

   private static final Logger log = Logger.getLogger(ToCloudInitSessionHandler.class);

   @Autowired
   private ReplicationGroupResolver groupResolver;

   /**
    * Tenant the channel is associated with; its string form must equal the tenant resolved from
    * the message's group id.
    */
   protected final URI tenantId;

   /**
    * Bytes of an init-session message split across writes, held until the whole message has come.
    */
   private ByteBuf held;

   private ApplicationContext applicationContext;

   public ToCloudInitSessionHandler(URI tenantId) {
      this.tenantId = tenantId;
   }

   /**
    * An exception raised while resolving or reading the result is caught by the catch block in
    * write, which closes the channel.
    */
   private String getTenantId(String groupId) {
      ReplicationGroupResolver.ReplicationGroupInfo info = groupResolver.resolveToCloudGroup(groupId);
      return info.getTenantId();
   }

   @Override
   public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
         throws Exception {
      ByteBuf buff = null;
      ByteBuf initSessionBuff = null;
      try {
         buff = (ByteBuf) msg;
         if (held != null) {
            // Held bytes come first in the composite, so message order is kept; the field is
            // cleared so handlerRemoved does not release them a second time.
            buff = Unpooled.wrappedBuffer(held, buff);
            held = null;
         }
         // Until the whole fixed-size message has come nothing is forwarded: the bytes are held for
         // the next write, and an empty write completes the promise.
         if (buff.readableBytes() < InitSessionMsg.SIZE) {
            log.trace("Not enough data for InitSession message, so returning");
            // For example, 100 bytes are held here, and a following 56-byte write makes 156, which
            // reaches SIZE; buff is nulled so the finally block does not release what is held.
            held = buff;
            buff = null;
            ctx.write(Unpooled.EMPTY_BUFFER, promise);
            return;
         }
         // Copies SIZE bytes into a new buffer and advances buff past them; the little-endian
         // order makes InitSessionMsg's readInt calls little-endian.
         initSessionBuff = buff.readBytes(InitSessionMsg.SIZE).order(ByteOrder.LITTLE_ENDIAN);

         InitSessionMsg initSession = new InitSessionMsg(initSessionBuff);
         String groupId = initSession.getGid();
         String tenantId = getTenantId(groupId);
         log.debug(String.format("Resolution request result; group-id: %s is resolved to "
               + "tenant-id: %s.", groupId, tenantId));

         // verify that TAP header's tenant-id matches with HBR tunnel header
         // tenant-id
         if (!this.tenantId.toString().equals(tenantId)) {
            log.warn(String.format("Mismatch between resolved-tenant-id: %s and "
                  + "associated-tenant-id: %s for group-id: %s, on channel: %s", tenantId,
                  this.tenantId, groupId, ctx.channel()));
            ctx.close();
            promise.setFailure(new IllegalStateException("Tenant mismatch for group-id: " + groupId));
            return;
         }
         log.trace("Successfully matched resolved-tenant-id and associated-tenant-id");
         // The written buffer now belongs to the pipeline, so it is nulled below to keep the
         // finally block from releasing it; a failed write is raised as an exception on the
         // channel.
         ctx.writeAndFlush(initSessionBuff, promise).addListener(
               ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
         initSessionBuff = null;

         // finally, remove ourselves from the pipeline
         ChannelPipeline p = ctx.pipeline();
         // Removal makes the check run once per channel.
         p.remove(this);

      } catch (Exception e) {
         log.warn(String.format("Error occurred while handling a init-session msg on channel: %s",
               ctx.channel()), e);
         // The first error message recorded on the channel is kept; later errors do not overwrite
         // it.
         Attribute<String> attr = ctx.channel().attr(Constants.TAP_ERROR_ATTRIBUTE_KEY);
         // set only if it is not already set
         attr.setIfAbsent(e.getMessage());
         ctx.close();
         // tryFailure is used because the promise may already have been handed to a write that
         // completed it.
         promise.tryFailure(e);
         return;
      } finally {
         if (initSessionBuff != null) {
            initSessionBuff.release();
         }
         // Released on every path, including the mismatch return.
         if (buff != null) {
            buff.release();
         }
      }
   }

   @Override
   public void setApplicationContext(ApplicationContext applicationContext)
         throws BeansException {
      this.applicationContext = applicationContext;
   }

   @Override
   public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
      // Releases a partial message still held when the channel closes.
      if (held != null) {
         held.release();
      }
   }

   @Override
   public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
      // Closes the channel for any exception that reaches this handler.
      log.debug(
            String.format("closing half-open tunnel on channel: %s", ctx.channel()), cause);
      ctx.close();
   }
}
