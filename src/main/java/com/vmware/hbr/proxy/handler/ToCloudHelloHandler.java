package com.vmware.hbr.proxy.handler;

import com.vmware.hbr.proxy.msg.HelloMsg;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.net.URI;
import java.nio.ByteOrder;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Outbound handler for the conversation towards the cloud.
 * It writes the first 16 bytes (the Hello message) of the first outbound buffer,
 * then replaces itself in the pipeline with a {@link ToCloudInitSessionHandler}.
 */
public class ToCloudHelloHandler extends ChannelOutboundHandlerAdapter implements ApplicationContextAware {
   private static final Logger log = LoggerHelper.getLogger(ToCloudHelloHandler.class);

   private final URI tenantId;
   //Bytes of a Hello split across writes, held until all 16 have come
   private ByteBuf held;
   //Spring specific Application Context
   private ApplicationContext applicationContext;

   public ToCloudHelloHandler(URI tenantId) {
      this.tenantId = tenantId;
   }

   @Override
   public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
      //Declared here as the finally block releases whatever is still held.
      ByteBuf buff = null;
      ByteBuf helloBuff = null;
      try {
         buff = (ByteBuf) msg;
         if (held != null) {
            buff = Unpooled.wrappedBuffer(held, buff);
            held = null;
         }

         // With fewer than 16 bytes nothing is written yet: they are held for the next write, and an
         // empty write completes the promise.
         if (buff.readableBytes() < HelloMsg.SIZE) {
            log.trace("Not enough data for Hello message, so returning");
            held = buff;
            buff = null;
            ctx.write(Unpooled.EMPTY_BUFFER, promise);
            return;
         }

         // readBytes copies the first 16 bytes into a new buffer that this method owns until it is
         // handed to writeAndFlush.
         helloBuff = buff.readBytes(HelloMsg.SIZE)
                         .order(ByteOrder.LITTLE_ENDIAN);

         //Constructed only for its side effects; the result is not used
         new HelloMsg(helloBuff);

         //write helloBuff to the remote
         ctx.writeAndFlush(helloBuff, promise).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
         //Set helloBuff to null so it will not released in finally{} block
         helloBuff = null;

         // This handler is replaced after the hello is written, so later writes go to
         // ToCloudInitSessionHandler.
         final ChannelPipeline p = ctx.pipeline();
         //replace this handler in the current pipeline with the init session handler
         p.replace(this,
                 ToCloudInitSessionHandler.class.getSimpleName(),
                 createInitSessionHandler(tenantId));
      } catch (Exception e) {
         log.error(e, String.format("Error occurred while handling a Hello msg on channel: %s", ctx.channel()));
         // Any failure closes the channel and fails the promise; the finally block still releases
         // the buffers.
         ctx.close();
         promise.tryFailure(e);
         return;
      } finally {
         // The finally block also runs on the early returns, so buffers not held for the next
         // write are released on every path.
         if(helloBuff != null) {
            helloBuff.release();
         }
         if(buff != null) {
            buff.release();
         }
      }
   }

   /**
    * The handler is only autowired, not initialized.
    */
   private ToCloudInitSessionHandler createInitSessionHandler(URI tenantId) {
      final ToCloudInitSessionHandler initSessionHandler = new ToCloudInitSessionHandler(tenantId);
      applicationContext.getAutowireCapableBeanFactory().autowireBean(initSessionHandler);
      return initSessionHandler;
   }

   @Override
   public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
      this.applicationContext = applicationContext;
   }

   @Override
   public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
      //Releases a partial Hello still held when the channel closes
      if (held != null) {
         held.release();
      }
   }

   @Override
   public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
      log.debug(cause, String.format("closing half-open tunnel on channel: %s", ctx.channel()));
      ctx.close();
   }
}
