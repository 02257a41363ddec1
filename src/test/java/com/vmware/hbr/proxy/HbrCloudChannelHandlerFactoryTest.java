/*
 * Tests the handler lists that the plug-in's factory builds for both directions by running them in
 * Netty EmbeddedChannels fed with hand-built little-endian hello and init-session messages. Each
 * test gets a fresh context from setUp that knows two groups, and tearDown closes it. The helpers
 * take a channel through the hello and the init session so that the tests start from the point
 * where the group has been resolved or rejected.
 */
package com.vmware.hbr.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.hbr.proxy.handler.ToCloudInitSessionHandler;
import com.vmware.hbr.proxy.msg.HelloMsg;
import com.vmware.hbr.proxy.msg.InitSessionMsg;
import com.vmware.vcloud.trafficawareplugin.api.Constants;
import com.vmware.vcloud.trafficawareplugin.api.TunnelCloudChannelHandlerFactory;
import com.vmware.vcloud.trafficawareplugin.standin.StandInHost;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Drives the handlers that the plug-in's XML context creates, loaded as the stand-in host loads it
 * under a context that holds the request-channel stand-in.
 */
public class HbrCloudChannelHandlerFactoryTest {

   /**
    * The tenant the to-cloud handlers are built for; it owns GID-a but not GID-b, so only GID-a
    * may pass to the cloud.
    */
   private static final URI TENANT = URI.create("urn:tenant:a");

   private ClassPathXmlApplicationContext plugin;
   private TunnelCloudChannelHandlerFactory factory;

   @Before
   public void setUp() {
      final Properties settings = new Properties();
      settings.setProperty("group.GID-a", "urn:tenant:a, dest-a");
      settings.setProperty("group.GID-b", "urn:tenant:b, dest-b");
      plugin = StandInHost.loadPlugin(settings);
      factory = plugin.getBean(TunnelCloudChannelHandlerFactory.class);
   }

   @After
   public void tearDown() {
      // loadPlugin makes a host context as the parent of the plug-in's context, and closing the
      // child leaves that parent open, so it is closed as well.
      plugin.close();
      ((ConfigurableApplicationContext)plugin.getParent()).close();
   }

   private static ByteBuf hello(long magic, int minor) {
      // Magic as an 8-byte long, then the int 2, then the minor, so the minor sits at offset 12 (8
      // + 4).
      return Unpooled.buffer(HelloMsg.SIZE).writeLongLE(magic).writeIntLE(2).writeIntLE(minor);
   }

   private static ByteBuf initSession(String gid) {
      final byte[] id = gid.getBytes(StandardCharsets.UTF_8);
      // Size int, 52 zero bytes, the group id zero-padded to 64 bytes, a fixed int and 32 zero
      // bytes: 4 + 52 + 64 + 4 + 32 = 156 bytes; an id longer than 64 bytes gives writeZero a
      // negative length.
      return Unpooled.buffer(InitSessionMsg.SIZE).writeIntLE(InitSessionMsg.INIT_SESSION_SIZE).writeZero(52)
            .writeBytes(id).writeZero(64 - id.length).writeIntLE(0x1234abcd).writeZero(32);
   }

   private EmbeddedChannel fromCloud() {
      // "2.5" is a valid major.minor endpoint tag; badEndpointTagsNameTheFormat covers the
      // rejected forms.
      return new EmbeddedChannel(factory.createFromCloudHandlers("2.5").toArray(new ChannelHandler[0]));
   }

   /**
    * A from-cloud channel past the hello and the init session of the group.
    */
   private EmbeddedChannel fromCloudAfterInitSession(String gid) {
      final EmbeddedChannel channel = fromCloud();
      channel.writeInbound(hello(HelloMsg.MAGIC, 7));
      // The handlers answer the cloud's hello themselves, and the reply carries minor 5 rather
      // than the 7 that was sent.
      final ByteBuf faked = channel.readOutbound();
      assertEquals(HelloMsg.MAGIC, faked.getLongLE(0));
      assertEquals(5, faked.getIntLE(12));
      channel.writeInbound(initSession(gid));
      return channel;
   }

   private EmbeddedChannel toCloud() {
      return new EmbeddedChannel(factory.createToCloudHandlers("dest-a", TENANT).toArray(new ChannelHandler[0]));
   }

   private EmbeddedChannel toCloudAfterInitSession(String gid) {
      final EmbeddedChannel channel = toCloud();
      channel.writeOutbound(hello(HelloMsg.MAGIC, 5));
      // On the way to the cloud, the hello goes out whole.
      assertEquals(HelloMsg.SIZE, ((ByteBuf)channel.readOutbound()).readableBytes());
      channel.writeAndFlush(initSession(gid));
      return channel;
   }

   @Test
   public void fromCloudResolvesDestinationAndSwallowsRealHelloResponse() {
      final EmbeddedChannel channel = fromCloudAfterInitSession("GID-a");
      // Once the group resolves, the destination id is passed inbound first, followed by the
      // cloud's held-back hello.
      assertEquals("dest-a", channel.readInbound());
      assertEquals(HelloMsg.MAGIC, ((ByteBuf)channel.readInbound()).getLongLE(0));

      // The destination's real hello response arrives with 3 more bytes in the same buffer: the
      // hello part is dropped and only the 3 trailing bytes reach the cloud.
      channel.writeOutbound(Unpooled.wrappedBuffer(hello(HelloMsg.MAGIC, 5), Unpooled.wrappedBuffer(new byte[3])));
      assertEquals(3, ((ByteBuf)channel.readOutbound()).readableBytes());
      // The held init session is released inbound only after the real response, at full size.
      final ByteBuf init = channel.readInbound();
      assertEquals(InitSessionMsg.SIZE, init.readableBytes());
      assertEquals(100, init.getIntLE(0));
      assertTrue(channel.isOpen());

      final ByteBuf responseAlone = hello(HelloMsg.MAGIC, 5);
      fromCloudAfterInitSession("GID-a").writeOutbound(responseAlone);
      // A response with nothing after it is consumed whole and released, leaving refCnt 0.
      assertEquals(0, responseAlone.refCnt());
   }

   @Test
   public void fromCloudClosesOnLowerMinorOrUnknownGroup() {
      final EmbeddedChannel channel = fromCloudAfterInitSession("GID-a");
      // A response minor of 4 is below the 5 offered to the cloud, so the channel closes.
      channel.writeOutbound(hello(HelloMsg.MAGIC, 4));
      assertFalse(channel.isOpen());

      assertFalse(fromCloudAfterInitSession("GID-unknown").isOpen());
   }

   @Test
   public void toCloudPassesOnlyGroupsOfTheTenant() {
      final EmbeddedChannel channel = toCloudAfterInitSession("GID-a");
      assertEquals(InitSessionMsg.SIZE, ((ByteBuf)channel.readOutbound()).readableBytes());
      // After a group of the tenant passes, the init-session handler has left the pipeline.
      assertNull(channel.pipeline().get(ToCloudInitSessionHandler.class));
      assertTrue(channel.isOpen());

      // A hello and an init session split across writes: each write completes, and the messages
      // go out whole.
      final EmbeddedChannel split = toCloud();
      final ByteBuf hello = hello(HelloMsg.MAGIC, 5);
      // The write of a partial message still reports success even though nothing whole can be sent
      // yet.
      assertTrue(split.writeAndFlush(hello.readRetainedSlice(10)).isSuccess());
      split.writeOutbound(hello);
      final ByteBuf init = initSession("GID-a");
      assertTrue(split.writeAndFlush(init.readRetainedSlice(100)).isSuccess());
      split.writeOutbound(init);
      // Each partial write yields an empty buffer, and each completing write yields the whole
      // message: empty, hello, empty, then the init session with 100 as its first int.
      assertEquals(0, ((ByteBuf)split.readOutbound()).readableBytes());
      assertEquals(HelloMsg.MAGIC, ((ByteBuf)split.readOutbound()).getLongLE(0));
      assertEquals(0, ((ByteBuf)split.readOutbound()).readableBytes());
      assertEquals(100, ((ByteBuf)split.readOutbound()).getIntLE(0));

      // GID-b belongs to urn:tenant:b, not TENANT, so it is refused.
      assertFalse(toCloudAfterInitSession("GID-b").isOpen());

      final EmbeddedChannel unknown = toCloudAfterInitSession("GID-unknown");
      assertFalse(unknown.isOpen());
      // The reason for the close is recorded on the channel under the host's error attribute.
      assertTrue(unknown.attr(Constants.TAP_ERROR_ATTRIBUTE_KEY).get().startsWith("Failed to resolve gid=GID-unknown"));
   }

   @Test
   public void helloWithWrongMagicClosesTheChannel() {
      final EmbeddedChannel from = fromCloud();
      // A magic that is off by one closes the channel in either direction.
      from.writeInbound(hello(HelloMsg.MAGIC + 1, 5));
      assertFalse(from.isOpen());

      final EmbeddedChannel to = toCloud();
      to.writeAndFlush(hello(HelloMsg.MAGIC + 1, 5));
      assertFalse(to.isOpen());
   }

   @Test
   public void badEndpointTagsNameTheFormat() {
      // Null, a tag with no dot, a minor that is not a number and a negative minor must each fail,
      // and the message must name the major.minor form.
      for (String tag : new String[] {null, "25", "2.x", "2.-5"}) {
         try {
            factory.createFromCloudHandlers(tag);
            fail("accepted " + tag);
         } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("major.minor"));
         }
      }
      assertEquals(Collections.singleton("hbr"), factory.getSupportedTrafficTypes());
   }
}
