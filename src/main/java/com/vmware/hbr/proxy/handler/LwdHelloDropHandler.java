/*
 * Swallows the destination's Hello response on its way out to the client, which has already
 * received a locally built one, and checks it against the minor version that response advertised.
 * Bytes are gathered until HelloMsg.SIZE have come, however many writes that takes, and any extra
 * bytes in the final write are passed on. If the real minor is lower than the advertised one, the
 * connection is closed. Otherwise the held init session message is fired inbound and the handler
 * removes itself.
 */
package com.vmware.hbr.proxy.handler;

import com.vmware.hbr.proxy.msg.HelloMsg;
import com.vmware.hbr.proxy.msg.InitSessionMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.EmptyByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.nio.ByteOrder;

import org.apache.log4j.Logger;

public class LwdHelloDropHandler extends ChannelOutboundHandlerAdapter {
   private static final Logger log = Logger.getLogger(LwdHelloDropHandler.class);

   protected final InitSessionMsg initSessionMsg;

   /**
    * Counts the bytes of the Hello response still to swallow. It drops to zero or below once the
    * response is complete.
    */
   private int pendingCount = HelloMsg.SIZE;
   private final int fakedMinorVersion;
   private HelloMsg receivedHelloMsg;
   /**
    * The hello response as it comes, across as many writes as it takes.
    */
   private final ByteBuf received = Unpooled.buffer(HelloMsg.SIZE).order(ByteOrder.LITTLE_ENDIAN);

   public LwdHelloDropHandler(InitSessionMsg msg, int fakedMinorVersion) {
      this.initSessionMsg = msg;
      this.fakedMinorVersion = fakedMinorVersion;
   }

   @Override
   public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
      final ByteBuf buffer = (ByteBuf)msg;
      final int count = buffer.readableBytes();

      // Example: after a 10-byte write, pendingCount is 6. A 20-byte write then takes 6 bytes to
      // finish the Hello and forwards the other 14, and pendingCount becomes -14.
      if (count >= pendingCount) {
         received.writeBytes(buffer, pendingCount);
         receivedHelloMsg = new HelloMsg(received);
         if (receivedHelloMsg.getMinor() < fakedMinorVersion) {
            final String errMsg = String.format("Received response minor version (%d) not compatible with sent response " +
                    "minor version (%d), on channel=%s, closing connection", receivedHelloMsg.getMinor(),
                    fakedMinorVersion, ctx.channel().toString());
            log.warn(errMsg);
            buffer.release();
            close(ctx, promise);
            return;
         } else if (count > pendingCount) {
            ctx.write(buffer, promise);
         } else {
            // An empty buffer is written so the caller's promise still completes while nothing
            // reaches the client.
            ctx.write(new EmptyByteBuf(buffer.alloc()), promise);
            buffer.release();
         }
      } else {
         received.writeBytes(buffer);
         ctx.write(new EmptyByteBuf(buffer.alloc()), promise);
         buffer.release();
      }

      // Read all pending bytes for `hello` response
      pendingCount -= count;
      if (pendingCount <= 0) {
         received.release();
         // The init session message kept since InitSessionHandler is fired inbound only now, after
         // the Hello response has been checked.
         ctx.fireChannelRead(initSessionMsg.getBuffer());
         ctx.pipeline().remove(this);
      }
   }

   @Override
   public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
      try {
         // If the channel closes before the Hello completes, the init session buffer was never
         // passed on, so it is released here.
         freeQuietly(initSessionMsg.getBuffer());
         if (receivedHelloMsg != null) {
            freeQuietly(receivedHelloMsg.getBuffer());
         }
      } finally {
         super.close(ctx, promise);
      }
   }

   private void freeQuietly(ByteBuf buffer) {
      try {
         buffer.release();
      } catch (Exception e) {
         log.error("Error releasing buffer", e);
      }
   }

   @Override
   public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
      log.error(String.format("closing half-open tunnel, channel=%s", ctx.channel().toString()), cause);
      ctx.close();
   }
}
