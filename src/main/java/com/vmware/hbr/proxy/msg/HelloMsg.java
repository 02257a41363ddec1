/*
 * Parses a 16-byte handshake hello: an 8-byte magic, then two 4-byte ints for major and minor
 * version, read in the buffer's byte order. A magic other than MAGIC raises a RuntimeException.
 * After a successful parse the reader index is put back, so the same bytes can still be forwarded.
 */
package com.vmware.hbr.proxy.msg;

import io.netty.buffer.ByteBuf;

public class HelloMsg {

   public static final int SIZE = 16;
   public static final long MAGIC = 217045143768870960L;
   public static final int HBR_WIRE_PROTOCOL_SUCCESS = 0;

   protected final long magic;
   protected final int major;
   protected final int minor;
   protected final ByteBuf buffer;

   public HelloMsg(ByteBuf hello) {
      int idx = hello.readerIndex();
      magic = hello.readLong();
      if (magic != MAGIC) {
         throw new RuntimeException("Incorrect magic value in LWD handshake request: "
               + "expected " + MAGIC + " but got " + magic);
      }
      major = hello.readInt();
      minor = hello.readInt();
      // Keeps a reference to the caller's buffer, not a copy.
      this.buffer = hello;

      hello.readerIndex(idx); // reset the index to start;
   }

   public long getMagic() {
      return magic;
   }

   public int getMajor() {
      return major;
   }

   public int getMinor() {
      return minor;
   }

   public ByteBuf getBuffer() {
      return buffer;
   }

   @Override
   public String toString() {
      return "HelloMsg [magic=" + magic + ", major=" + major + ", minor=" + minor + "]";
   }
}
