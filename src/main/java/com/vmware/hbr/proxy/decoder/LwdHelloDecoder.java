/*
 * Decodes the inbound stream in HelloMsg.SIZE-byte chunks, wrapping each in a HelloMsg.
 */
package com.vmware.hbr.proxy.decoder;

import com.vmware.hbr.proxy.msg.HelloMsg;

import io.netty.buffer.ByteBuf;

public class LwdHelloDecoder extends LwdDecoder {
   public LwdHelloDecoder() {
      super(HelloMsg.SIZE);
   }

   @Override
   protected Object decode(ByteBuf buf) {
      return new HelloMsg(buf);
   }
}
