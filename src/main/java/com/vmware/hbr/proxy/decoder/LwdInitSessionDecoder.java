/*
 * Decodes the inbound stream into InitSessionMsg objects, taking InitSessionMsg.SIZE bytes for
 * each.
 */
package com.vmware.hbr.proxy.decoder;

import com.vmware.hbr.proxy.msg.InitSessionMsg;

import io.netty.buffer.ByteBuf;

public class LwdInitSessionDecoder extends LwdDecoder {

   public LwdInitSessionDecoder() {
      super(InitSessionMsg.SIZE);
   }

   @Override
   protected Object decode(ByteBuf buf) {
      return new InitSessionMsg(buf);
   }
}
