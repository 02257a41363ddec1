/*
 * Base for Netty decoders that cut the inbound byte stream into fixed-size, little-endian messages
 * and hand each slice to a subclass, which turns it into a message object.
 */
package com.vmware.hbr.proxy.decoder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.ByteOrder;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Decoder superclass expecting messages of fixed size.
 */
public abstract class LwdDecoder extends ByteToMessageDecoder {
   private static final Logger log = Logger.getLogger(LwdDecoder.class);

   protected final int messageSize;

   public LwdDecoder(int messageSize) {
      this.messageSize = messageSize;
   }

   @Override
   protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
      // With too few bytes, it returns without reading, so ByteToMessageDecoder keeps them and
      // calls again when more arrive.
      if (in.readableBytes() < messageSize) {
         return;
      }

      // readBytes takes exactly one message into a new buffer. A read holding one and a half
      // messages yields one message now and leaves the rest queued.
      final ByteBuf messageBuf = in.readBytes(messageSize).order(ByteOrder.LITTLE_ENDIAN);
      final Object msg = decode(messageBuf);

      out.add(msg);
   }

   @Override
   public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
      log.debug("closing half-open tunnel", cause);
      ctx.close();
   }

   /**
    * Decodes individual messages
    * @param buf the byte buffer to decode from
    * @return a decoded message
    */
   protected abstract Object decode(ByteBuf buf);
}
