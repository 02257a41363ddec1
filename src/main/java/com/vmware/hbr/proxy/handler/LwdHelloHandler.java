/*
 * Answers the client's Hello in the from-cloud pipeline with a locally built Hello response, then
 * rearranges the pipeline for the init session step. The response carries major 0 and the minor
 * parsed from the endpoint tag. The Hello decoder is swapped for an init session decoder. This
 * handler is swapped for an InitSessionHandler, which keeps the original Hello for replay and
 * passes the same minor on for the later version check.
 */
package com.vmware.hbr.proxy.handler;

import com.vmware.hbr.proxy.decoder.LwdHelloDecoder;
import com.vmware.hbr.proxy.decoder.LwdInitSessionDecoder;
import com.vmware.hbr.proxy.msg.HelloMsg;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.nio.ByteOrder;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class LwdHelloHandler extends ChannelInboundHandlerAdapter implements ApplicationContextAware {
   private static final Logger log = Logger.getLogger(LwdHelloHandler.class);

   private final int destinationVersionMinor;
   //Spring specific Application Context
   private ApplicationContext applicationContext;

   public LwdHelloHandler(int destinationVersionMinor) {
      this.destinationVersionMinor = destinationVersionMinor;
   }

   @Override
   public void channelActive(ChannelHandlerContext ctx) throws Exception {
      super.channelActive(ctx);

      // With auto-read off, nothing arrives unless asked for, so the first read is requested here
      // to get the client's Hello.
      if (!ctx.channel().config().isAutoRead()) {
         ctx.read();
      }
   }

   @Override
   public void channelRead(final ChannelHandlerContext ctx, Object msg) {
      //HelloMsg - a java class representing Hello message with 16 bytes
      //     - constructor which takes a `ByteBuf` as parameter.
      final HelloMsg hello = (HelloMsg)msg;

      log.debug("received from inbound " + hello);

      //fake response back with 16 bytes.
      final ByteBuf response = ctx.alloc().buffer(HelloMsg.SIZE)
                                      .order(ByteOrder.LITTLE_ENDIAN);

      // NB: We are using 0 as the version major here.
      response.writeLong(HelloMsg.MAGIC);
      // The little-endian layout is an 8-byte MAGIC, a 4-byte major of 0, then a 4-byte minor. For
      // an endpoint tag of "2.7", the minor written is 7.
      response.writeInt(0);
      response.writeInt(destinationVersionMinor);

      //writeAndFlush writes data to the underlying channel
      ctx.writeAndFlush(response)
            .addListener(new ChannelFutureListener() {
               @Override
               public void operationComplete(ChannelFuture future) throws Exception {
                  // A failed write closes both the future's channel and this context's channel,
                  // which ends the tunnel.
                  if (!future.isSuccess()) {
                     log.warn("Fake helloResponse failure", future.cause());
                     future.channel().close();
                     ctx.close();
                  }
               }
            });

      // The hello is not released here. It moves to the InitSessionHandler, which replays it and
      // releases it when the channel goes inactive.
      final ChannelPipeline p = ctx.pipeline();

      // Hello is handled; the next message expected is the init session message

      p.replace(LwdHelloDecoder.class,
                LwdInitSessionDecoder.class.getSimpleName(),
                new LwdInitSessionDecoder());

      // Replacing in place keeps the handler's position, so the next decoded message reaches the
      // InitSessionHandler.
      p.replace(this,
                InitSessionHandler.class.getSimpleName(),
                createInitSessionHandler(hello));

      // With auto-read off, the next message, the init session, must be requested explicitly.
      if (!ctx.channel().config().isAutoRead()) {
         ctx.read();
      }
   }

   /**
    * Only autowiring is needed here, to fill the InitSessionHandler's injected group resolver;
    * that handler takes no application context.
    */
   private InitSessionHandler createInitSessionHandler(HelloMsg hello) {
      final InitSessionHandler initSessionHandler = new InitSessionHandler(hello, destinationVersionMinor);
      applicationContext.getAutowireCapableBeanFactory().autowireBean(initSessionHandler);
      return initSessionHandler;
   }

   @Override
   public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
      this.applicationContext = applicationContext;
   }

   @Override
   public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
      log.debug("closing half-open tunnel", cause);
      ctx.close();
   }
}
