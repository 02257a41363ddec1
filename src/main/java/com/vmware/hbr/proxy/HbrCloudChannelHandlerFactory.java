/*
 * Builds the Netty handler lists for HBR tunnel traffic in both directions and wires each new
 * handler through the Spring context it holds. The to-cloud list holds a single
 * ToCloudHelloHandler for the tenant. The from-cloud list parses the endpoint tag as a major.minor
 * version and keeps only the minor number. It then pairs a Hello decoder with an LwdHelloHandler
 * that answers using that minor. setApplicationContext must run before either create method,
 * because both use the stored context to autowire and initialize the handlers they make.
 */
package com.vmware.hbr.proxy;

import com.vmware.hbr.proxy.decoder.LwdHelloDecoder;
import com.vmware.hbr.proxy.handler.LwdHelloHandler;
import com.vmware.hbr.proxy.handler.ToCloudHelloHandler;
import com.vmware.vcloud.trafficawareplugin.api.TunnelCloudChannelHandlerFactory;

import io.netty.channel.ChannelHandler;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Implementation of {@link TunnelCloudChannelHandlerFactory} interface, to create Netty Pipeline for a replication group.
 * <p>
 * {@link HbrCloudChannelHandlerFactory} provides an interface to create
 * a Netty pipeline for replication groups, both towards the cloud and from the cloud.
 * </p>
 */
public class HbrCloudChannelHandlerFactory implements TunnelCloudChannelHandlerFactory, ApplicationContextAware {

   private static final Logger logger = Logger.getLogger(HbrCloudChannelHandlerFactory.class);

   /**
    * Holds the major and minor parts of an endpoint tag. Both must be zero or more, so a tag such
    * as "-1.0" fails in the constructor.
    */
   private static class HbrVersion {
      public static final String FORMAT = "major.minor";

      private final int major;
      private final int minor;

      public HbrVersion(final int major, final int minor) {
         if (major < 0 || minor < 0) {
            throw new IllegalArgumentException();
         }

         this.major = major;
         this.minor = minor;
      }

      public int getMajor() {
         return this.major;
      }

      public int getMinor() {
         return this.minor;
      }

      /**
       * Splits on the first dot only and trims each side. " 3 . 10 " gives 3 and 10, and "5" has
       * one part and fails. "1.2.3" leaves "2.3" as the minor, which Integer.parseInt rejects with
       * a NumberFormatException that is logged and rethrown.
       */
      public static HbrVersion parseHbrVersion(final String versionStr) {
         if (versionStr == null) {
            throw new IllegalArgumentException();
         }

         final String[] versionInfo = versionStr.split("\\.", 2);
         if (versionInfo.length != 2) {
            throw new IllegalArgumentException();
         }

         try {
            final int major = Integer.parseInt(versionInfo[0].trim());
            final int minor = Integer.parseInt(versionInfo[1].trim());

            return new HbrVersion(major, minor);
         } catch (NumberFormatException e) {
            logger.debug(e.getMessage());
            throw e;
         }
      }
   }

   private ApplicationContext applicationContext;

   @Override public List<ChannelHandler> createToCloudHandlers(String destinationId, URI tenantId) {
      final List<ChannelHandler> handlers = new ArrayList<>();
      handlers.add(createToCloudHelloHandler(tenantId));
      return Collections.unmodifiableList(handlers);
   }

   @Override public List<ChannelHandler> createFromCloudHandlers(String endpointTag) {
      // The tag is parsed first, so a bad tag throws before any handler is built.
      final int destinationVersionMinor = parseEndpointTag(endpointTag);

      // Order matters: the decoder sits ahead of the hello handler so the handler receives
      // HelloMsg objects rather than raw bytes.
      final List<ChannelHandler> handlers = new ArrayList<>();
      handlers.add(new LwdHelloDecoder()); //Converts the bytes of the Hello msg from the cloud to a HelloMsg
      handlers.add(createHelloHandler(destinationVersionMinor));
      return Collections.unmodifiableList(handlers);
   }

   private LwdHelloHandler createHelloHandler(int destinationVersionMinor) {
      final LwdHelloHandler handler = new LwdHelloHandler(destinationVersionMinor);
      // Autowiring fills the injected fields. initializeBean then runs the context's bean
      // post-processors, which is how the handler, being ApplicationContextAware, gets the context
      // it later needs to build its InitSessionHandler.
      applicationContext.getAutowireCapableBeanFactory().autowireBean(handler);
      //initializeBean(Object existingBean, String beanName)
      //Initialize the given raw bean, applying factory callbacks
      applicationContext.getAutowireCapableBeanFactory()
         .initializeBean(handler, null);
      return handler;
   }

   private ToCloudHelloHandler createToCloudHelloHandler(URI tenantId) {
      ToCloudHelloHandler handler = new ToCloudHelloHandler(tenantId);
      applicationContext.getAutowireCapableBeanFactory().autowireBean(handler);
      applicationContext.getAutowireCapableBeanFactory().initializeBean(handler, null);
      return handler;
   }

   /**
    * Any RuntimeException from parsing, including one from a null tag or a non-numeric part,
    * becomes an IllegalArgumentException that names the expected major.minor format. For the tag
    * "2.7" the result is 7.
    */
   private int parseEndpointTag(String endpointTag) {
      try {
         return HbrVersion.parseHbrVersion(endpointTag).getMinor();
      } catch (RuntimeException e) {
         String errorMessage = "Invalid endpointTag '" + endpointTag + "'. Expected Format is " +
                 HbrVersion.FORMAT;
         logger.error(errorMessage, e);
         throw new IllegalArgumentException(errorMessage, e.getCause());
      }
   }

   @Override
   public Set<String> getSupportedTrafficTypes() {
      // Only the "hbr" traffic type is served by this factory.
      return Collections.singleton(Constants.TRAFFIC_TYPE);
   }

   @Override
   public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
      this.applicationContext = applicationContext;
   }
}
