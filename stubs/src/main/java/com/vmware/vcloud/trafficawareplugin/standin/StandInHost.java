/*
 * Stand-in for the traffic-aware tunnelling host: it loads the plug-in's Spring context under one
 * holding the request-channel stand-in, takes the plug-in's factory for the configured traffic
 * type and carries bytes through its handlers over sockets on this machine. Its one argument is
 * the settings file (see stubs/host.properties).
 */
package com.vmware.vcloud.trafficawareplugin.standin;

import com.vmware.vcloud.trafficawareplugin.api.TunnelCloudChannelHandlerFactory;
import com.vmware.vcloud.trafficawareplugin.api.TunnelingApplicationClient;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.ReferenceCountUtil;

import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class StandInHost {
   private static final Logger log = Logger.getLogger(StandInHost.class);

   private final Properties settings;
   private final TunnelCloudChannelHandlerFactory factory;
   private final EventLoopGroup group = new NioEventLoopGroup();

   public StandInHost(Properties settings, ApplicationContext plugin) {
      this.settings = settings;
      final String trafficType = settings.getProperty("trafficType");
      this.factory = plugin.getBeansOfType(TunnelCloudChannelHandlerFactory.class).values().stream()
            .filter(f -> f.getSupportedTrafficTypes().contains(trafficType)).findFirst()
            .orElseThrow(() -> new IllegalStateException("No plug-in for traffic type " + trafficType));
   }

   public static void main(String[] args) throws Exception {
      BasicConfigurator.configure();
      Logger.getLogger("io.netty").setLevel(Level.INFO);

      final Properties settings = new Properties();
      try (Reader in = Files.newBufferedReader(Paths.get(args[0]))) {
         settings.load(in);
      }
      final StandInHost standInHost = new StandInHost(settings, loadPlugin(settings));
      standInHost.listen("fromCloud.port", standInHost::acceptFromCloud);
      standInHost.listen("toCloud.port", standInHost::acceptToCloud);
   }

   /**
    * The plug-in's XML context, as a child of a host context holding the request-channel stand-in.
    */
   public static ClassPathXmlApplicationContext loadPlugin(Properties settings) {
      final GenericApplicationContext host = new GenericApplicationContext();
      host.registerBean(TunnelingApplicationClient.class, () -> new StandInApplicationClient(settings));
      host.refresh();
      return new ClassPathXmlApplicationContext(new String[] {"hbr-proxy-context.xml"}, host);
   }

   private void listen(String portKey, Consumer<SocketChannel> accept) throws InterruptedException {
      final int port = Integer.parseInt(settings.getProperty(portKey).trim());
      new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>() {
               @Override
               protected void initChannel(SocketChannel ch) {
                  accept.accept(ch);
               }
            }).bind(port).sync();
      log.info("Listening on " + portKey + " " + port);
   }

   /**
    * The plug-in's handlers, then a relay that connects to the destination id read first.
    */
   private void acceptFromCloud(SocketChannel ch) {
      final List<ChannelHandler> handlers;
      try {
         handlers = factory.createFromCloudHandlers(settings.getProperty("fromCloud.endpointTag"));
      } catch (RuntimeException e) {
         log.error("Closing " + ch + ": " + e.getMessage());
         ch.close();
         return;
      }
      ch.pipeline().addLast(handlers.toArray(new ChannelHandler[0])).addLast(new Relay(null));
   }

   /**
    * Relays to the configured destination, through the plug-in's handlers on that channel.
    */
   private void acceptToCloud(SocketChannel ch) {
      final String destinationId = settings.getProperty("toCloud.destinationId");
      final URI tenantId = URI.create(settings.getProperty("toCloud.tenantId").trim());
      ch.pipeline().addLast(new Relay(connect(ch, destinationId,
            factory.createToCloudHandlers(destinationId, tenantId))));
   }

   /**
    * Connects to the destination's address; the destination's bytes are written back to the
    * accepted channel. A failure closes the accepted channel.
    */
   private ChannelFuture connect(Channel accepted, String destinationId, List<ChannelHandler> handlers) {
      final String address = settings.getProperty("destination." + destinationId);
      final ChannelFuture future;
      if (address == null) {
         future = accepted.newFailedFuture(new IllegalArgumentException("unknown destination " + destinationId));
      } else {
         final int colon = address.lastIndexOf(':');
         future = new Bootstrap().group(accepted.eventLoop()).channel(NioSocketChannel.class)
               .handler(new ChannelInitializer<Channel>() {
                  @Override
                  protected void initChannel(Channel ch) {
                     ch.pipeline().addLast(handlers.toArray(new ChannelHandler[0]))
                           .addLast(new Relay(accepted.newSucceededFuture()));
                  }
               })
               .connect(address.substring(0, colon).trim(), Integer.parseInt(address.substring(colon + 1).trim()));
      }
      return future.addListener(f -> {
         if (!f.isSuccess()) {
            log.error("Closing " + accepted + ": " + f.cause().getMessage());
            accepted.close();
         }
      });
   }

   /**
    * Writes what its channel reads to the peer once the peer is connected, and closes the peer
    * when its channel closes. With no peer, the first read is the destination id to connect to.
    */
   private class Relay extends ChannelInboundHandlerAdapter {
      private ChannelFuture peer;

      Relay(ChannelFuture peer) {
         this.peer = peer;
      }

      @Override
      public void channelRead(ChannelHandlerContext ctx, Object msg) {
         if (peer == null) {
            log.info(ctx.channel() + " goes to destination " + msg);
            peer = connect(ctx.channel(), (String)msg, List.of());
            return;
         }
         peer.addListener(f -> {
            if (f.isSuccess()) {
               peer.channel().writeAndFlush(msg);
            } else {
               ReferenceCountUtil.release(msg);
            }
         });
      }

      @Override
      public void channelInactive(ChannelHandlerContext ctx) {
         if (peer != null) {
            peer.channel().close();
         }
      }

      @Override
      public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
         log.error("Closing " + ctx.channel(), cause);
         ctx.close();
      }
   }
}
