package com.vmware.hbr.proxy.handler;

import com.vmware.hbr.proxy.decoder.LwdInitSessionDecoder;
import com.vmware.hbr.proxy.msg.HelloMsg;
import com.vmware.hbr.proxy.msg.InitSessionMsg;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Last inbound stage of the from-cloud handshake. It resolves the group's destination, replays the
 * held hello, then hands off to LwdHelloDropHandler.
 */
public class InitSessionHandler extends ChannelInboundHandlerAdapter {
   private static final Logger log = Logger.getLogger(InitSessionHandler.class);

   @Autowired
   private ReplicationGroupResolver groupResolver;

   private final HelloMsg hello;
   /**
    * The minor version already sent to the client in the faked hello response.
    */
   private final int fakedMinorVersion;

   public InitSessionHandler(HelloMsg hello, int fakedMinorVersion) {
      this.hello = hello;
      this.fakedMinorVersion = fakedMinorVersion;
   }

   @Override
   public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
      final InitSessionMsg initSession = (InitSessionMsg)msg;

      log.debug("handling inbound " + initSession);

      final String groupId = initSession.getGid();
      final String destinationId = getDestinationId(groupId);

      // The destination id goes down the pipeline before any protocol bytes, including the
      // replayed hello.
      ctx.fireChannelRead(destinationId);

      // Replay hello since we're done processing it.
      ctx.fireChannelRead(hello.getBuffer());

      final ChannelPipeline p = ctx.pipeline();

      // The response to the replayed hello must not reach the client, so its first 16 bytes
      // are dropped by LwdHelloDropHandler, which removes itself once they have passed.
      p.replace(this, LwdHelloDropHandler.class.getSimpleName(),
                new LwdHelloDropHandler(initSession, fakedMinorVersion));

      // The init session decoder is no longer needed
      p.remove(LwdInitSessionDecoder.class);
   }

   /**
    * Returns the destination ID that the client would like to connect to.
    */
   private String getDestinationId(final String groupId) {
      // Blocks until the resolver replies. A failure throws out of channelRead and reaches
      // exceptionCaught, which closes the channel.
      final ReplicationGroupResolver.ReplicationGroupInfo info = groupResolver
            .resolveFromCloudGroup(groupId);
      return info.getDestinationId();
   }

   @Override
   public void channelInactive(ChannelHandlerContext ctx) throws Exception {
      try {
         log.debug("channelInactive: InitSessionHandler Release hello buffer");
         hello.getBuffer().release();
      } finally {
         super.channelInactive(ctx);
      }
   }

   @Override
   public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
      log.debug("closing half-open tunnel", cause);
      ctx.close();
   }
}
