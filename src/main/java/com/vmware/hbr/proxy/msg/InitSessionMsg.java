/*
 * Parses the group id and checksum from an init-session message without consuming it. Layout: a
 * 4-byte size that must be 100, 52 skipped bytes, a 64-byte UTF-8 group id and a 4-byte crc32.
 * That is 4 + 52 + 64 + 4 = 124 bytes read of the 156 in SIZE.
 */
package com.vmware.hbr.proxy.msg;

import io.netty.buffer.ByteBuf;

import java.nio.charset.Charset;

public class InitSessionMsg {

   private static final Charset UTF8 = Charset.forName("UTF-8");

   public static final int INIT_SESSION_SIZE = 100;
   public static final int SIZE = 156;

   protected final String gid;
   protected int crc32;
   protected final ByteBuf buffer;

   public InitSessionMsg(ByteBuf buf) {
      int idx = buf.readerIndex();
      // Read in the buffer's byte order; the handler passes a little-endian buffer.
      int initSessionSize = buf.readInt();
      if (initSessionSize != INIT_SESSION_SIZE) {
         throw new RuntimeException(
               "LWD Protocol error initSession request size was " + initSessionSize
                     + ", while expected size was " + INIT_SESSION_SIZE);
      }
      buf.skipBytes(52); // skip the fields preceding the group id
      byte[] gidBuf = new byte[64];
      buf.readBytes(gidBuf, 0, gidBuf.length);
      // trim strips surrounding characters at or below U+0020, which includes NUL padding in the
      // fixed 64-byte field.
      gid = new String(gidBuf, UTF8).trim();
      crc32 = buf.readInt();
      buffer = buf;

      buf.readerIndex(idx); // reset index to start
   }

   public int getCrc32() {
      return crc32;
   }

   /**
    * Changes only this field; the bytes in buffer are left as they are.
    */
   public void setCrc32(int crc32) {
      this.crc32 = crc32;
   }

   public String getGid() {
      return gid;
   }

   public ByteBuf getBuffer() {
      return buffer;
   }

   @Override
   public String toString() {
      return "InitSessionMsg [gid=" + gid + ", crc32=" + crc32 + "]";
   }
}
